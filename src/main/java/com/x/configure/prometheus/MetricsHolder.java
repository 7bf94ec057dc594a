/*
 * Wraps the injected MeterRegistry so counters, timers, distribution summaries and gauges can be
 * looked up by name and optional tags and updated in one call. The increment, record,
 * incrementAndGet and decrementAndGet helpers each resolve their meter through the matching lookup
 * method and then act on it. The registry returns the existing meter for the same name and tags,
 * so a meter is created on first use and reused after that. search builds a registry query from a
 * name and a tag map to read existing meters back.
 */
package com.x.configure.prometheus;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.ImmutableTag;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.search.Search;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class MetricsHolder {

    private static final Logger log = LoggerFactory.getLogger(MetricsHolder.class);

    @Autowired
    private MeterRegistry registry;

    public MeterRegistry registry() {
        return this.registry;
    }

    public Counter counter(String name) {
        return registry.counter(name);
    }

    public Counter counter(String name, String tagKey, String tagValue) {
        return registry.counter(name, tagKey, tagValue);
    }

    /**
     * Tags are passed as alternating key and value strings, e.g. counter("http", "method", "GET",
     * "status", "200"). Micrometer rejects an odd count.
     */
    public Counter counter(String name, String... tags) {
        return registry.counter(name, tags);
    }

    /**
     * The counter is looked up again on every call. The registry hands back the one already
     * registered under this name, so repeated calls add to a single series.
     */
    public void increment(String name) {
        counter(name).increment();
    }

    public void increment(String name, String tagKey, String tagValue) {
        counter(name, tagKey, tagValue).increment();
    }

    public Timer timer(String name) {
        return registry.timer(name);
    }

    public Timer timer(String name, String tagKey, String tagValue) {
        return registry.timer(name, tagKey, tagValue);
    }

    public Timer timer(String name, String... tags) {
        return registry.timer(name, tags);
    }

    /**
     * Runs supplier.get() inside the untagged timer named name and returns the supplier's result
     * unchanged.
     */
    public <T> T record(String name, Supplier<T> supplier) {
        return timer(name).record(supplier);
    }

    public <T> T record(String name, String tagKey, String tagValue, Supplier<T> supplier) {
        return timer(name, tagKey, tagValue).record(supplier);
    }

    /**
     * Records a duration that was already measured, as MetricsAspect does. For example, amount 250
     * with MILLISECONDS adds one 250 ms sample.
     */
    public void record(String name, long amount, TimeUnit unit) {
        timer(name).record(amount, unit);
    }

    public void record(String name, String tagKey, String tagValue, long amount, TimeUnit unit) {
        timer(name, tagKey, tagValue).record(amount, unit);
    }

    public DistributionSummary summary(String name) {
        return registry.summary(name);
    }

    public DistributionSummary summary(String name, String tagKey, String tagValue) {
        return registry.summary(name, tagKey, tagValue);
    }

    public DistributionSummary summary(String name, String... tags) {
        return registry.summary(name, tags);
    }

    /**
     * A double amount selects this summary overload instead of the timer ones: record("size",
     * 512.0) adds 512 to the summary named size.
     */
    public void record(String name, double amount) {
        summary(name).record(amount);
    }

    public void record(String name, String tagKey, String tagValue, double amount) {
        summary(name, tagKey, tagValue).record(amount);
    }

    /**
     * Returns the same number object so callers can keep updating it. Micrometer holds a gauge's
     * object only weakly, so the caller must keep a strong reference or the gauge stops reporting.
     */
    public <T extends Number> T gauge(String name, T number) {
        return registry.gauge(name, number);
    }

    public <T extends Number> T gauge(String name, String tagKey, String tagValue, T number) {
        // The single tag is wrapped in a list because the tagged MeterRegistry.gauge takes an
        // Iterable of Tag.
        return registry.gauge(name, Lists.<Tag>newArrayList(new ImmutableTag(tagKey, tagValue)), number);
    }

    /**
     * Registers the gauge on first use, then changes the caller's AtomicInteger, whose current
     * value the gauge exports. For example, 0 becomes 1, and 1 is returned and exported.
     */
    public int incrementAndGet(String name, AtomicInteger number) {
        return gauge(name, number).incrementAndGet();
    }

    public int decrementAndGet(String name, AtomicInteger number) {
        return gauge(name, number).decrementAndGet();
    }

    public int incrementAndGet(String name, String tagKey, String tagValue, AtomicInteger number) {
        return gauge(name, tagKey, tagValue, number).incrementAndGet();
    }

    public int decrementAndGet(String name, String tagKey, String tagValue, AtomicInteger number) {
        return gauge(name, tagKey, tagValue, number).decrementAndGet();
    }

    public Search search(String name, String tagKey, String tagValue) {
        // Guava's ImmutableMap rejects null keys and values, so a null tagKey or tagValue throws
        // here.
        return search(name, ImmutableMap.<String, String>builder().put(tagKey, tagValue).build());
    }

    public Search search(String name, Map<String, String> tags) {
        Search search = registry.find(name);
        // A null or empty tag map leaves the search matching on the name alone.
        if (!CollectionUtils.isEmpty(tags)) {
            tags.forEach((k, v) -> search.tag(k, v));
        }
        return search;
    }

}
