/*
 * Checks that the DisableMetricsForward annotation keeps the Prometheus scrape at /prometheus and
 * leaves Boot's own JSON at /metrics. This is the reverse of what MetricsConfigTest expects when
 * the annotation is absent. The scrape helper is shared from MetricsConfigTest.
 */
package com.x.configure.prometheus;

import com.x.configure.prometheus.forward.DisableMetricsForward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = {TestApplication.class, DisableMetricsForwardTest.Disabled.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class DisableMetricsForwardTest {

    // Adding this configuration class to the context is what switches the forward off.
    @DisableMetricsForward
    @Configuration
    static class Disabled {
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void scrapeStaysAtPrometheusAndBootKeepsMetrics() {
        ResponseEntity<String> prometheus = MetricsConfigTest.scrape(rest, "/prometheus");
        ResponseEntity<String> metrics = MetricsConfigTest.scrape(rest, "/metrics");

        assertEquals(HttpStatus.OK, prometheus.getStatusCode());
        // A Prometheus text body holds TYPE comment lines, which tells it apart from JSON.
        assertTrue(prometheus.getBody().contains("# TYPE "));
        assertEquals(HttpStatus.OK, metrics.getStatusCode());
        // A JSON body beginning with mem shows Boot's own endpoint answered, not the Prometheus
        // text.
        assertTrue(metrics.getBody().startsWith("{\"mem\":"));
    }

}
