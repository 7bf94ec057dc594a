/*
 * Turns the TimerMetrics and CounterMetrics method annotations into metrics through MetricsHolder.
 * around times each annotated call and records it in the annotation's timer, while after
 * increments the annotation's counter once per normal return. Both use the tagged meter only when
 * tagKey is not empty.
 */
package com.x.configure.prometheus.aspect;

import com.x.configure.prometheus.MetricsHolder;
import com.x.configure.prometheus.annotation.CounterMetrics;
import com.x.configure.prometheus.annotation.TimerMetrics;

import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class MetricsAspect {

    private static final Logger log = LoggerFactory.getLogger(MetricsAspect.class);

    @Autowired
    private MetricsHolder metricsHolder;

    @Around("@annotation(com.x.configure.prometheus.annotation.TimerMetrics) && @annotation(timer)")
    public Object around(ProceedingJoinPoint point, TimerMetrics timer) throws Throwable {
        long begin = System.nanoTime();
        // If proceed throws, the exception propagates before anything is recorded, so failed calls
        // are not timed.
        Object result = point.proceed(point.getArgs());
        if (timer.tagKey().isEmpty()) {
            metricsHolder.record(timer.name(), cost(begin, timer.unit()), timer.unit());
        } else {
            metricsHolder.record(timer.name(), timer.tagKey(), timer.tagValue(), cost(begin, timer.unit()), timer.unit());
        }
        return result;
    }

    /**
     * AfterReturning fires only when the method returns normally, so calls that throw are not
     * counted.
     */
    @AfterReturning(pointcut = "@annotation(com.x.configure.prometheus.annotation.CounterMetrics) && @annotation(counter)", returning = "result")
    public void after(CounterMetrics counter, Object result) {
        if (counter.tagKey().isEmpty()) {
            metricsHolder.increment(counter.name());
        } else {
            metricsHolder.increment(counter.name(), counter.tagKey(), counter.tagValue());
        }
    }

    private long cost(long begin, TimeUnit unit) {
        // The conversion truncates, e.g. 2,700,000 ns in MILLISECONDS gives 2, so calls shorter
        // than one unit are recorded as 0.
        return unit.convert(System.nanoTime() - begin, TimeUnit.NANOSECONDS);
    }

}
