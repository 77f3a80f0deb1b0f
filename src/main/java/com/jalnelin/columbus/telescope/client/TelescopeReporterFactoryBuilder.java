/*
 * Collects the settings for a TelescopeReporterFactory through chained setters and passes them
 * unchecked to its constructor, which checks them when createTelescopeReporterFactory is called.
 */
package com.jalnelin.columbus.telescope.client;

import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.ThreadPoolExecutor;

public class TelescopeReporterFactoryBuilder {

    private String env;
    private String host;
    private ThreadPoolExecutor executor;
    private MetricRegistry metricsRegistry;
    private String metricsPrefix;

    public TelescopeReporterFactoryBuilder setEnv(String env) {
        this.env = env;
        return this;
    }

    public TelescopeReporterFactoryBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public TelescopeReporterFactoryBuilder setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
        return this;
    }

    public TelescopeReporterFactoryBuilder setMetricsRegistry(MetricRegistry metricsRegistry) {
        this.metricsRegistry = metricsRegistry;
        return this;
    }

    public TelescopeReporterFactoryBuilder setMetricsPrefix(String metricsPrefix) {
        this.metricsPrefix = metricsPrefix;
        return this;
    }

    /**
     * A missing env, host or executor is not rejected here; the factory logs the problem and
     * yields reporters that never report.
     */
    public TelescopeReporterFactory createTelescopeReporterFactory() {
        return new TelescopeReporterFactory(env, host, executor, metricsRegistry, metricsPrefix);
    }

}
