/*
 * Marks a method whose normal returns MetricsAspect counts. An empty tagKey gives an untagged
 * counter, and tagValue is then ignored.
 */
package com.x.configure.prometheus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CounterMetrics {
    String name();

    String tagKey() default "";

    String tagValue() default "";
}
