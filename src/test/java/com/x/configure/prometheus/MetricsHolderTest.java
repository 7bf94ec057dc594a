/*
 * Exercises each MetricsHolder helper against the shared MeterRegistry: counters, timers,
 * summaries, gauges and tag search. Each kind is tried with no tag, one tag pair and several
 * pairs, and the registry confirms what the holder wrote. Every meter name begins with holder and
 * is unique to its test, so values stay exact when the context is shared.
 */
package com.x.configure.prometheus;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class MetricsHolderTest {

    @Autowired
    private MetricsHolder holder;

    @Autowired
    private MeterRegistry registry;

    @Test
    public void countsWithoutTagWithOneTagAndWithTagPairs() {
        // The three styles are no tag, one key-value pair, and a builder taking alternating keys
        // and values.
        holder.increment("holder.count");
        holder.increment("holder.count.tagged", "kind", "a");
        holder.counter("holder.count.pairs", "kind", "a", "zone", "b").increment();

        assertEquals(1, registry.get("holder.count").counter().count(), 0);
        assertEquals(1, registry.get("holder.count.tagged").tag("kind", "a").counter().count(), 0);
        assertEquals(1, registry.get("holder.count.pairs").tags("kind", "a", "zone", "b").counter().count(), 0);
    }

    @Test
    public void timesWithoutTagWithOneTagAndWithTagPairs() {
        // record with a supplier returns the supplier's value while timing it. Its near-zero
        // duration plus the 3 s recorded next gives a count of 2 and about 3 s in total, which
        // assertTimed checks within 0.1 s.
        assertEquals("value", holder.record("holder.time", () -> "value"));
        holder.record("holder.time", 3, TimeUnit.SECONDS);
        assertEquals(7, (int) holder.record("holder.time.tagged", "kind", "a", () -> 7));
        holder.record("holder.time.tagged", "kind", "a", 3, TimeUnit.SECONDS);
        holder.timer("holder.time.pairs", "kind", "a", "zone", "b").record(3, TimeUnit.SECONDS);

        assertTimed(2, registry.get("holder.time").timer());
        assertTimed(2, registry.get("holder.time.tagged").tag("kind", "a").timer());
        assertTimed(1, registry.get("holder.time.pairs").tags("kind", "a", "zone", "b").timer());
    }

    @Test
    public void summarisesWithoutTagWithOneTagAndWithTagPairs() {
        holder.record("holder.size", 2.0);
        holder.record("holder.size.tagged", "kind", "a", 4.0);
        holder.summary("holder.size.pairs", "kind", "a", "zone", "b").record(6.0);

        // Each summary received one sample, so its total equals that sample.
        assertEquals(2, registry.get("holder.size").summary().totalAmount(), 0);
        assertEquals(4, registry.get("holder.size.tagged").tag("kind", "a").summary().totalAmount(), 0);
        assertEquals(6, registry.get("holder.size.pairs").tags("kind", "a", "zone", "b").summary().totalAmount(), 0);
    }

    @Test
    public void gaugesFollowTheirNumber() {
        AtomicInteger plain = new AtomicInteger();
        // The gauge reads the AtomicInteger itself. The plain one goes from 0 to 1, 2 and back to
        // 1, and the tagged one from 5 to 6 to 5; the gauges report these final values.
        assertEquals(1, holder.incrementAndGet("holder.gauge", plain));
        assertEquals(2, holder.incrementAndGet("holder.gauge", plain));
        assertEquals(1, holder.decrementAndGet("holder.gauge", plain));
        AtomicInteger tagged = new AtomicInteger(5);
        assertEquals(6, holder.incrementAndGet("holder.gauge.tagged", "kind", "a", tagged));
        assertEquals(5, holder.decrementAndGet("holder.gauge.tagged", "kind", "a", tagged));

        assertEquals(1, registry.get("holder.gauge").gauge().value(), 0);
        assertEquals(5, registry.get("holder.gauge.tagged").tag("kind", "a").gauge().value(), 0);
    }

    @Test
    public void searchFiltersByTagsAndNullMatchesEveryMeterOfTheName() {
        holder.increment("holder.find", "kind", "a");
        // increment(2) makes the kind=b total 2, which tells it apart from kind=a.
        holder.counter("holder.find", "kind", "b").increment(2);

        assertEquals(1, holder.search("holder.find", "kind", "a").counter().count(), 0);
        assertEquals(2, holder.search("holder.find", Collections.singletonMap("kind", "b")).counter().count(), 0);
        // A null tag map matches both the kind=a and kind=b meters. An unknown value matches none
        // and gives an empty list rather than an error.
        assertEquals(2, holder.search("holder.find", null).counters().size());
        assertEquals(0, holder.search("holder.find", "kind", "c").counters().size());
    }

    /**
     * Each timer here gets one 3 s record plus at most one near-instant supplier call.
     */
    private void assertTimed(long count, Timer timer) {
        assertEquals(count, timer.count());
        assertEquals(3, timer.totalTime(TimeUnit.SECONDS), 0.1);
    }

}
