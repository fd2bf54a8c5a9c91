/*
 * Wraps one java.net.http client. get and post each build a request and pass it to send, which
 * applies the shared timeout and sends it. send then throws an IOException carrying the URI and
 * body for any status outside 200–299, and otherwise parses the body as a JSON object. post
 * serializes its body with Gson and marks it as JSON.
 */
package io.dorderia.gptdriver.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Sends JSON and reads JSON; an answer outside 2xx is thrown with its status and body. */
public class HttpHandler {
    /** A method name that is not one of these reads as null. */
    public enum Method {
        GET,
        POST
    }

    private static final Gson GSON = new Gson();
    /**
     * One client per handler, reused for every request this handler sends.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    private final Duration timeout;

    /**
     * A zero or negative value is accepted here, but HttpRequest.Builder.timeout rejects it with
     * IllegalArgumentException on the first send.
     */
    public HttpHandler(int timeoutSeconds) {
        this.timeout = Duration.ofSeconds(timeoutSeconds);
    }

    public JsonObject get(String url) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    public JsonObject post(String url, Object body) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))));
    }

    private JsonObject send(HttpRequest.Builder builder) throws IOException {
        HttpRequest request = builder.timeout(timeout).build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping the exception, so callers further up
            // can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // Integer division gives the status class: 204 / 100 is 2 and passes, while 301 / 100 is 3
        // and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " from " + request.uri() + ": " + response.body());
        }
        // A 2xx body that is not a JSON object, such as an array, fails here with an unchecked
        // Gson or state exception rather than an IOException.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
