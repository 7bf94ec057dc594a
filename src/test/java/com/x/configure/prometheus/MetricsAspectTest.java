/*
 * Drives the annotated methods of TestApplication through their Spring proxy and reads the results
 * back from the shared MeterRegistry. Each method runs once normally and once failing. Only the
 * normal run may appear in the counters and timers.
 */
package com.x.configure.prometheus;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class MetricsAspectTest {

    @Autowired
    private TestApplication.Annotated annotated;

    @Autowired
    private MeterRegistry registry;

    @Test
    public void counterMetricsCountsNormalReturnsOnly() throws Exception {
        assertEquals("done", annotated.count(false));
        assertEquals("done", annotated.countTagged(false));
        // Each failing call sleeps and then throws IllegalStateException, and it must leave the
        // meters untouched, so the counts asserted below are 1, not 2.
        assertFails(() -> annotated.count(true));
        assertFails(() -> annotated.countTagged(true));

        // No other test uses these meter names, so the counts stay exact when the cached context
        // and its registry are reused across test classes.
        assertEquals(1, registry.get("aspect.count").counter().count(), 0);
        assertEquals(1, registry.get("aspect.count.tagged").tag("kind", "tagged").counter().count(), 0);
    }

    @Test
    public void timerMetricsRecordsNormalReturnsInTheirUnit() throws Exception {
        assertEquals("done", annotated.time(false));
        assertEquals("done", annotated.timeTagged(false));
        assertFails(() -> annotated.time(true));
        assertFails(() -> annotated.timeTagged(true));

        assertRecordedOnce(registry.get("aspect.time").timer());
        assertRecordedOnce(registry.get("aspect.time.tagged").tag("kind", "tagged").timer());
    }

    /**
     * Only IllegalStateException is the expected failure. A normal return reaches fail, and its
     * AssertionError escapes the catch.
     */
    private void assertFails(Callable<String> call) throws Exception {
        try {
            call.call();
            fail("the method returned");
        } catch (IllegalStateException expected) {
        }
    }

    private void assertRecordedOnce(Timer timer) {
        assertEquals(1, timer.count());
        double millis = timer.totalTime(TimeUnit.MILLISECONDS);
        // Each call sleeps 20 ms, so one recorded call totals at least 20 ms even for the
        // nanosecond timer; the 2000 ms bound leaves room for slow machines.
        assertTrue("recorded " + millis + " ms", millis >= 20 && millis < 2000);
    }

}
