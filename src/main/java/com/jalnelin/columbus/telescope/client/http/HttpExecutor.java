/*
 * Turns calls into HTTP requests against one root URL and maps the answers to response classes
 * with one shared Jackson mapper. post and put serialize the body at once and wait for to to set
 * the path, while get builds the URI up front and collects query parameters. Both paths end in
 * send, which runs the request on the given client and closes the response. send turns a non-2xx
 * status or an I/O failure into an unchecked exception.
 */
package com.jalnelin.columbus.telescope.client.http;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends JSON requests to one Telescope host and reads the JSON answers. Any retry is left to the
 * given HTTP client.
 */
public class HttpExecutor {

    /**
     * Reads and writes Optional and java.time values, and writes instants as ISO-8601 text instead
     * of numbers. It ignores answer fields that have no Java field, and leaves null or empty
     * Optional fields out of request bodies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setSerializationInclusion(JsonInclude.Include.NON_ABSENT);

    private final CloseableHttpClient client;
    /**
     * http://host[:port], to which each request's path is appended.
     */
    private final String root;

    private HttpExecutor(CloseableHttpClient client, String root) {
        this.client = Preconditions.checkNotNull(client);
        this.root = root;
    }

    /**
     * A null port means the scheme's default.
     */
    public static HttpExecutor create(CloseableHttpClient client, String host, @Nullable Integer port) {
        return new HttpExecutor(client, "http://" + Preconditions.checkNotNull(host) + (port == null ? "" : ":" + port));
    }

    public BodyRequest post(Object body) {
        return new BodyRequest(new HttpPost(), body);
    }

    public BodyRequest put(Object body) {
        return new BodyRequest(new HttpPut(), body);
    }

    public GetRequest get(String path) {
        try {
            return new GetRequest(new URIBuilder(root + path));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads a 2xx answer into the given class. Any other status throws IllegalStateException
     * naming the status and the body; an I/O failure throws UncheckedIOException.
     */
    private <T> T send(HttpUriRequest request, Class<T> responseClass) {
        try (CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so the error message can quote it; an
            // answer with no entity counts as empty.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status / 100 != 2) {
                throw new IllegalStateException(request.getMethod() + " " + request.getURI() + " answered " + status + ": " + body);
            }
            // The IllegalStateException above is not an IOException, so it passes the catch below
            // unchanged.
            return MAPPER.readValue(body, responseClass);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public class BodyRequest {
        private final HttpEntityEnclosingRequestBase request;

        private BodyRequest(HttpEntityEnclosingRequestBase request, Object body) {
            this.request = request;
            try {
                // Serializing here means a body Jackson cannot write fails at post or put with
                // IllegalArgumentException, before any request is made.
                request.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public BodyRequest to(String path) {
            // to must run before execute, since the request has no URI until then; a path that
            // URI.create cannot parse throws IllegalArgumentException.
            request.setURI(URI.create(root + path));
            return this;
        }

        public <T> T execute(Class<T> responseClass) {
            return send(request, responseClass);
        }
    }

    public class GetRequest {
        private final URIBuilder uri;

        private GetRequest(URIBuilder uri) {
            this.uri = uri;
        }

        /**
         * A name may repeat, e.g. taskId=a&taskId=b.
         */
        public GetRequest addParameter(String name, String value) {
            uri.addParameter(name, value);
            return this;
        }

        public <T> T execute(Class<T> responseClass) {
            try {
                // Each execute builds a new HttpGet from the parameters added so far, so one
                // GetRequest can be sent more than once.
                return send(new HttpGet(uri.build()), responseClass);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
