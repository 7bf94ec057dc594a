/*
 * Loaded only when no bean carries DisableMetricsForward. It renames the Prometheus scrape
 * endpoint's id to metrics, the same change MetricsConfig makes when its isMetricsForward bean is
 * true.
 */
package com.x.configure.prometheus.forward;

import io.micrometer.spring.export.prometheus.PrometheusScrapeEndpoint;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnMissingBean(annotation = DisableMetricsForward.class)
public class MetricsForwardConfig {

    private static final Logger log = LoggerFactory.getLogger(MetricsForwardConfig.class);

    @Autowired
    private PrometheusScrapeEndpoint prometheusScrapeEndpoint;

    /**
     * Runs after field injection, so prometheusScrapeEndpoint is already set when its id is
     * changed.
     */
    @PostConstruct
    public void setMetricsForward() {
        log.info("prometheus endpoint forward to /metrics.");
        prometheusScrapeEndpoint.setId("metrics");
    }

}
