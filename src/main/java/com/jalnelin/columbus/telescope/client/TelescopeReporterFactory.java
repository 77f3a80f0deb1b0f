/*
 * Builds one TelescopeClientImpl and Environment from configuration and hands both to every
 * TelescopeReporter it creates. Setup failures are logged instead of thrown; whichever shared
 * value was not built stays null, and reporters then cannot start and stay silent. When a metric
 * registry is given, the executor's queue length is published as a gauge.
 * RejectedExecutionHandlerImpl is a handler for executors whose event queue fills up: it counts
 * dropped tasks and logs at most about once a minute.
 */
package com.jalnelin.columbus.telescope.client;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.jalnelin.columbus.telescope.api.Environment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TelescopeReporterFactory creates telescope Reporters that share one telescope client and environment.
 */
public class TelescopeReporterFactory {
    private static final Logger log = LoggerFactory.getLogger(TelescopeReporterFactory.class);

    private final Environment environment;
    private final TelescopeClientImpl client;

    protected TelescopeReporterFactory(@Nonnull String env, @Nonnull String host, @Nonnull ThreadPoolExecutor executor,
                                       @Nullable MetricRegistry metricsRegistry, @Nullable String metricsPrefix) {
        Environment environment = null;
        TelescopeClientImpl client = null;
        try {
            // A null executor or a blank env or host is raised as a NullPointerException so it
            // reaches the same catch as other setup failures.
            if (executor == null || StringUtils.isBlank(env) || StringUtils.isBlank(host)) {
                throw new NullPointerException("executor=" + executor + ", environment=" + env + ", host=" + host);
            }
            client = TelescopeClientImpl.create(host, executor, metricsRegistry, metricsPrefix);
            // If valueOf throws, the client built above is still kept by the finally block, but
            // environment stays null, which keeps every reporter from starting.
            environment = Environment.valueOf(env);

            if (metricsRegistry != null) {
                // A null or blank prefix becomes unnamed, giving the metric name
                // unnamed-telescope-reporter.current-queue-size.
                if (metricsPrefix == null || metricsPrefix.trim().isEmpty()) {
                    metricsPrefix = "unnamed";
                }
                Gauge<Integer> currentQueueSizeGauge = () -> executor.getQueue().size();
                // register throws if that name is already taken in the registry, e.g. by a second
                // factory with the same prefix; the catch then logs an error, although client and
                // environment are both already set and are kept.
                metricsRegistry.register(MetricRegistry.name(metricsPrefix + "-telescope-reporter", "current-queue-size"), currentQueueSizeGauge);
            }

        } catch (Exception e) {
            log.error("Failed to initialize TelescopeReporterFactory. \n"
                    + "You were protected from this error by getting a working factory that will produce non working reporters.", e);
        } finally {
            this.client = client;
            this.environment = environment;
        }
    }

    public static class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {
        private final AtomicInteger rejectedCount = new AtomicInteger();
        /**
         * Starts one minute in the past so the first rejection is logged right away.
         */
        private AtomicReference<Instant> lastReport = new AtomicReference<>(Instant.now().minus(1, ChronoUnit.MINUTES));

        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            // Every rejection is counted, logged or not, so the logged total includes the unlogged
            // ones.
            rejectedCount.incrementAndGet();
            Instant now = Instant.now();
            Instant lastReportTmp = lastReport.get();
            // Logs only when more than a minute has passed since the last log; compareAndSet lets
            // just one of several racing threads win and log.
            if (lastReportTmp.plus(1, ChronoUnit.MINUTES).isBefore(now)) {
                if (lastReport.compareAndSet(lastReportTmp, now)) {
                    log.error(
                            "An event did not fit in the queue and was rejected (and thus not reported to telescope)."
                                    + " Total rejected={}", rejectedCount.toString());
                }
            }
        }
    }

    public TelescopeReporter getTelescopeReporter(TelescopeReporterName reporterName) {
        // Each call makes a new reporter sharing the factory's client and environment; if either
        // is null the reporter is built without a process.
        return new TelescopeReporter(reporterName, environment, client);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public TelescopeClientImpl getClient() {
        return client;
    }
}
