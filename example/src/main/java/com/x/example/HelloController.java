/*
 * Serves GET /hello and greets the name parameter. The annotations count and time each normal
 * return, the counter under path=hello. The body also adds one to a counter tagged with the
 * caller's name.
 */
package com.x.example;

import com.x.configure.prometheus.MetricsHolder;
import com.x.configure.prometheus.annotation.CounterMetrics;
import com.x.configure.prometheus.annotation.TimerMetrics;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HelloController {

    @Autowired
    private MetricsHolder metricsHolder;

    /**
     * Counted under the tag, timed without one, and counted again per name.
     */
    @GetMapping("/hello")
    @CounterMetrics(name = "hello.count", tagKey = "path", tagValue = "hello")
    @TimerMetrics(name = "hello.time")
    public String hello(@RequestParam String name) {
        // There is one counter per distinct name value, so each new name adds another meter.
        metricsHolder.increment("hello.name", "name", name);
        return "Hello, " + name;
    }

}
