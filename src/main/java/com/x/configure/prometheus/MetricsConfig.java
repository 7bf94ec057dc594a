/*
 * Adds an application tag to every meter and decides whether the Prometheus scrape endpoint is
 * renamed to the id metrics. Two beans share the name isMetricsForward under opposite conditions:
 * the value is false when some bean carries DisableMetricsForward and true otherwise. After
 * injection, setMetricsForward reads that bean by name and renames the endpoint only when it is
 * true.
 */
package com.x.configure.prometheus;

import com.x.configure.prometheus.forward.DisableMetricsForward;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.spring.autoconfigure.MeterRegistryCustomizer;
import io.micrometer.spring.export.prometheus.PrometheusScrapeEndpoint;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class MetricsConfig {

    private static final Logger log = LoggerFactory.getLogger(MetricsConfig.class);

    @Autowired
    private ApplicationContext context;

    @Autowired
    private MeterRegistry registry;

    @Autowired
    private PrometheusScrapeEndpoint prometheusScrapeEndpoint;

    @Bean
    public MeterRegistryCustomizer<MeterRegistry> configurer(@Value("${spring.application.name}") String applicationName) {
        // Each meter registered in the customized registry gets the tag application set to the
        // value of spring.application.name, e.g. application=orders on every counter and timer.
        return (registry) -> registry.config().commonTags("application", applicationName);
    }

    @Bean("isMetricsForward")
    @ConditionalOnBean(annotation = DisableMetricsForward.class)
    public Boolean disableMetricsForward() {
        return false;
    }

    @Bean("isMetricsForward")
    @ConditionalOnMissingBean(annotation = DisableMetricsForward.class)
    public Boolean enableMetricsForward() {
        return true;
    }

    @PostConstruct
    public void setMetricsForward() {
        // The flag is fetched from the context by name rather than injected. Boolean.TRUE.equals
        // treats any value other than a true Boolean as no forward.
        if (Boolean.TRUE.equals(context.getBean("isMetricsForward"))) {
            log.info("prometheus endpoint forward to /metrics.");
            // Renaming the endpoint id is what the log line above reports as forwarding to
            // /metrics.
            prometheusScrapeEndpoint.setId("metrics");
        }
    }

}
