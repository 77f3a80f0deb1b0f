/*
 * Sends Telescope task and event requests over HTTP, building each path from a versioned
 * application root with the requesting app id filled in. Every call goes through one HttpExecutor
 * bound to a host and an optional port parsed from the host string. Only createEvent runs on the
 * supplied thread pool and returns a Future; the other methods block the caller. Paths are
 * formatted at call time from the current requestingAppId, so setRequestingAppId changes the path
 * of every later request.
 */
package com.jalnelin.columbus.telescope.client;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Task;
import com.jalnelin.columbus.telescope.api.query.EventQuery;
import com.jalnelin.columbus.telescope.api.query.TaskQuery;
import com.jalnelin.columbus.telescope.api.response.MultiEventResponse;
import com.jalnelin.columbus.telescope.api.response.MultiTaskResponse;
import com.jalnelin.columbus.telescope.api.response.SingleEventResponse;
import com.jalnelin.columbus.telescope.api.response.SingleTaskResponse;
import com.jalnelin.columbus.telescope.client.http.HttpExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Telescope client. Should be a singleton really.
 */
public class TelescopeClientImpl implements TelescopeClient {

	/**
	 * Pause in milliseconds between retries of a request that got a server error.
	 */
	private static final int RETRY_TIME = 1000;
	/**
	 * With the check executionCount < RETRY_COUNT, a request runs at most five times in all: one
	 * first try and four retries.
	 */
	private static final int RETRY_COUNT = 5;
    /**
     * Used in every path until setRequestingAppId replaces it.
     */
    private static final String DUMMY_APP_ID = "YOUR_APP_ID";
    /**
     * %s takes the app id, e.g. with app id abc, TASKS_ROOT becomes /2/applications/abc/tasks.
     */
    private static final String API_ROOT = "/2/applications/%s";
    private static final String TASKS_ROOT = API_ROOT + "/tasks";
    private static final String EVENTS_ROOT = API_ROOT + "/events";
    /**
     * Appends an id to a root path with a slash, e.g. /2/applications/abc/tasks and 42 give
     * /2/applications/abc/tasks/42.
     */
    private static final Joiner PATH_JOINER = Joiner.on('/');

    private final HttpExecutor http;
    /**
     * Runs only the createEvent calls; all other requests use the caller's thread.
     */
    private final ThreadPoolExecutor executor;
    private final MetricRegistry metricsRegistry;
    private final String metricsPrefix;
    private String requestingAppId = DUMMY_APP_ID;

	/**
	 * Shared by every client built through the four-argument create.
	 */
	private static final ServiceUnavailableRetryStrategy UNAVAILABLE_RETRY_STRATEGY = 
			new ServiceUnavailableRetryStrategy() {

				@Override
				public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
					int statusCode = response.getStatusLine().getStatusCode();
					// Only status 500 and above are retried, so success and 4xx responses go
					// through on the first try.
					return statusCode >= 500 && executionCount < RETRY_COUNT;
				}

				@Override
				public long getRetryInterval() {
					return RETRY_TIME;
				}
			};
    
    private TelescopeClientImpl(String telescopeHost, ThreadPoolExecutor executor,
                                @Nullable MetricRegistry metricsRegistry, @Nullable String metricsPrefix, CloseableHttpClient httpClient) {
        String host;
        Integer port;

        // Splits host:port on colons, e.g. telescope.local:8080 gives host telescope.local and
        // port 8080; without a colon the port stays null for HttpExecutor. A port that is not a
        // number makes parseInt throw NumberFormatException.
        if (Preconditions.checkNotNull(telescopeHost).contains(":")) {
            String[] parts = telescopeHost.split(":");
            host = parts[0];
            port = Integer.parseInt(parts[1]);
        } else {
            host = telescopeHost;
            port = null;
        }
        http = HttpExecutor.create(httpClient, host, port);
        this.executor = executor;
        this.metricsRegistry = metricsRegistry;
        this.metricsPrefix = metricsPrefix;
    }

    @Deprecated
    public static TelescopeClientImpl create(String telescopeHost) {
        // Builds its own pool of one to two threads with room for 100 queued tasks, whose
        // rejections RejectedExecutionHandlerImpl only counts and logs, and sets no metrics.
        return create(telescopeHost, new ThreadPoolExecutor(1, 2, 500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(100),
                new TelescopeReporterFactory.RejectedExecutionHandlerImpl()), null, null); //for backwards compatibility
    }

    public static TelescopeClientImpl create(String telescopeHost, ThreadPoolExecutor executor,
                                             @Nullable MetricRegistry metricsRegistry, @Nullable String metricsPrefix) {
        // Uses an HTTP client that retries server errors with the strategy above.
        return create(telescopeHost, executor, metricsRegistry, metricsPrefix, HttpClients.custom()
				.setServiceUnavailableRetryStrategy(UNAVAILABLE_RETRY_STRATEGY)
				.build());
    }
    
    /**
     * The caller's HTTP client is used as given, so its own retry settings apply instead of the
     * strategy above.
     */
    public static TelescopeClientImpl create(String telescopeHost, ThreadPoolExecutor executor,
			@Nullable MetricRegistry metricsRegistry, @Nullable String metricsPrefix, CloseableHttpClient httpClient) {

		return new TelescopeClientImpl(telescopeHost, executor, metricsRegistry, metricsPrefix, httpClient);
	}

    public void setRequestingAppId(String appId) {
        this.requestingAppId = Preconditions.checkNotNull(appId);
    }

    /**
     * The returned task carries the id the server assigned, which callers read to make later
     * updates and events.
     */
    public SingleTaskResponse createTask(Task task) {
        return http
                .post(task)
                .to(String.format(TASKS_ROOT, requestingAppId))
                .execute(SingleTaskResponse.class);
    }

    /**
     * The task must carry an id, since getId().get() fails on an empty one; the parsed response is
     * discarded.
     */
    public void updateTask(Task task) {
        http
                .put(task)
                .to(PATH_JOINER.join(String.format(TASKS_ROOT, requestingAppId), task.getId().get()))
                .execute(SingleTaskResponse.class);
    }

    @Override
    public SingleTaskResponse getTask(String id) {
        return http
                .get(PATH_JOINER.join(String.format(TASKS_ROOT, requestingAppId), id))
                .execute(SingleTaskResponse.class);
    }


    @Override
    public MultiTaskResponse getAllTasks(int limit, int offset) {
        // Only limit and offset are set, so findTasks sends no from or to.
        return findTasks(TaskQuery.builder()
                        .withLimit(limit)
                        .withOffset(offset)
                        .build()
        );
    }

    @Override
    public MultiTaskResponse findTasks(TaskQuery query) {
        // limit and offset are always sent and toString is called on both, so the query must have
        // both set; from and to are added only when present.
        HttpExecutor.GetRequest get = http
                .get(String.format(TASKS_ROOT, requestingAppId))
                .addParameter("limit", query.getLimit().toString())
                .addParameter("offset", query.getOffset().toString());
        if (query.getFrom().isPresent()) {
            get.addParameter("from", query.getFrom().get().toString());
        }
        if (query.getTo().isPresent()) {
            get.addParameter("to", query.getTo().get().toString());
        }
        return get.execute(MultiTaskResponse.class);
    }


    public SingleEventResponse createEventSync(Event event) {
        return http
                .post(event)
                .to(String.format(EVENTS_ROOT, requestingAppId))
                .execute(SingleEventResponse.class);
    }

    public Future<SingleEventResponse> createEvent(final Event event) {
        // The lambda reads requestingAppId when the pool runs it, not when createEvent is called.
        Callable<SingleEventResponse> callable = () -> http
                .post(event)
                .to(String.format(EVENTS_ROOT, requestingAppId))
                .execute(SingleEventResponse.class);
        // If the pool's queue is full, its rejection handler decides; with
        // RejectedExecutionHandlerImpl the rejection is only counted and logged, and the task
        // never runs.
        return executor.submit(callable);
    }

    @Override
    public SingleEventResponse getEvent(String id) {
        // The payload is not requested.
        return getEvent(id, false);
    }

    @Override
    public SingleEventResponse getEvent(String id, boolean joinPayload) {
        HttpExecutor.GetRequest request = http.get(PATH_JOINER.join(String.format(EVENTS_ROOT, requestingAppId), id));
        if (joinPayload) {
            // Adds annotations=payload to the query string.
            request.addParameter("annotations", "payload");
        }
        return request.execute(SingleEventResponse.class);
    }

    public MultiEventResponse findEvents(EventQuery query) {
        HttpExecutor.GetRequest get = http
                .get(String.format(EVENTS_ROOT, requestingAppId))
                .addParameter("limit", query.getLimit().toString())
                .addParameter("offset", query.getOffset().toString());
        if (query.getType().isPresent()) {
            // The event type is sent by its name().
            get.addParameter("type", query.getType().get().name());
        }
        if (!query.getTaskIds().isEmpty()) {
            // Each task id becomes its own taskId parameter, so two ids add two taskId parameters.
            query.getTaskIds().forEach(tid -> get.addParameter("taskId", tid));
        }
        return get.execute(MultiEventResponse.class);
    }


}
