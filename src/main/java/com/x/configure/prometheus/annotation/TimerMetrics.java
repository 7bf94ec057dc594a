/*
 * Marks a method whose execution time MetricsAspect records in a timer. unit sets both the
 * truncation and the recorded unit, and an empty tagKey means no tag.
 */
package com.x.configure.prometheus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TimerMetrics {

    String name();

    String tagKey() default "";

    String tagValue() default "";

    TimeUnit unit() default TimeUnit.MILLISECONDS;

}
