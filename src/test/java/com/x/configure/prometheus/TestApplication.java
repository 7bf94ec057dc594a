/*
 * Boots a test context from inside com.x.configure.prometheus, so component scanning finds the
 * library's beans along with Annotated. Annotated's four methods put counter and timer
 * annotations, with and without a tag, around one shared body that sleeps and then either returns
 * or throws.
 */
package com.x.configure.prometheus;

import com.x.configure.prometheus.annotation.CounterMetrics;
import com.x.configure.prometheus.annotation.TimerMetrics;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/**
 * An application that joins the library by scanning its package.
 */
@SpringBootApplication
public class TestApplication {

    /**
     * A bean whose methods carry the annotations.
     */
    @Component
    public static class Annotated {

        /**
         * kind=tagged is the tag MetricsAspectTest uses to look this meter up.
         */
        @CounterMetrics(name = "aspect.count.tagged", tagKey = "kind", tagValue = "tagged")
        public String countTagged(boolean fail) throws InterruptedException {
            return call(fail);
        }

        @CounterMetrics(name = "aspect.count")
        public String count(boolean fail) throws InterruptedException {
            return call(fail);
        }

        /**
         * With a nanosecond unit, MetricsAspectTest can check that the recorded time still reads
         * as at least 20 ms.
         */
        @TimerMetrics(name = "aspect.time.tagged", tagKey = "kind", tagValue = "tagged", unit = TimeUnit.NANOSECONDS)
        public String timeTagged(boolean fail) throws InterruptedException {
            return call(fail);
        }

        @TimerMetrics(name = "aspect.time")
        public String time(boolean fail) throws InterruptedException {
            return call(fail);
        }

        private String call(boolean fail) throws InterruptedException {
            // The 20 ms sleep gives timed calls the lower bound that MetricsAspectTest asserts.
            Thread.sleep(20);
            if (fail) {
                // The exception comes after the sleep, so failed calls last as long as good ones
                // and only the outcome differs.
                throw new IllegalStateException("failed");
            }
            return "done";
        }
    }

}
