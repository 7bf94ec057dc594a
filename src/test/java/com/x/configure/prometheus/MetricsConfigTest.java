/*
 * Checks the default setup over real HTTP. The Prometheus scrape is served at /metrics, every
 * sample carries the application tag, and /prometheus is not mapped. Startup must fail when
 * spring.application.name is missing. The static scrape helper is reused by
 * DisableMetricsForwardTest.
 */
package com.x.configure.prometheus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class MetricsConfigTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MetricsHolder holder;

    /**
     * Sends GET as curl and Prometheus do, accepting any type.
     */
    static ResponseEntity<String> scrape(TestRestTemplate rest, String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(MediaType.parseMediaTypes("*/*"));
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    public void scrapeIsServedAtMetricsWithTheApplicationTagOnEveryMeter() {
        holder.increment("config.count", "kind", "a");
        ResponseEntity<String> metrics = scrape(rest, "/metrics");

        assertEquals(HttpStatus.OK, metrics.getStatusCode());
        // Prometheus naming turns config.count into config_count_total. The application tag sorts
        // before kind, and the trailing comma belongs to the text format.
        assertTrue(metrics.getBody().contains("config_count_total{application=\"test\",kind=\"a\",} 1.0"));
        for (String line : metrics.getBody().split("\n")) {
            // Lines starting with # are HELP and TYPE comments. Every other line is a sample and
            // must carry the common tag.
            assertTrue(line, line.startsWith("#") || line.contains("application=\"test\""));
        }
        // Without the disable annotation the scrape moves to /metrics, leaving /prometheus
        // unmapped.
        assertEquals(HttpStatus.NOT_FOUND, scrape(rest, "/prometheus").getStatusCode());
    }

    @Test
    public void startupFailsWithoutApplicationName() {
        try {
            // With spring.config.name=none, Boot reads files named none instead of the default
            // application files, so their properties are not loaded. web(false) skips the server,
            // and close runs only if startup wrongly succeeds.
            new SpringApplicationBuilder(TestApplication.class).web(false).run("--spring.config.name=none").close();
            fail("started without spring.application.name");
        } catch (RuntimeException e) {
            // Startup errors arrive wrapped, so the deepest cause is the one that must name the
            // missing property.
            assertTrue(e.toString(), NestedExceptionUtils.getMostSpecificCause(e).getMessage().contains("spring.application.name"));
        }
    }

}
