package io.dorderia.gptdriver.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the stand-ins AppiumStub and ServiceStub: a loopback HTTP server that hands each request's
 * method, path segments (the first one empty) and JSON body to answer(). main starts both.
 */
public abstract class StubServer {
    protected static final Gson GSON = new GsonBuilder().serializeNulls().create();

    protected StubServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    protected record Reply(int status, String type, String body) {
        static Reply json(int status, Object body) {
            return new Reply(status, "application/json", GSON.toJson(body));
        }
    }

    protected abstract Reply answer(String method, String[] path, JsonObject body) throws IOException;

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), body);
        } catch (RuntimeException | IOException e) {
            // Any exception raised while answering, not only an unreadable body, becomes 400
            // invalid argument here; a WebDriver server such as Appium answers unexpected failures
            // with 500 unknown error.
            reply = Reply.json(400, Map.of("value", Map.of("error", "invalid argument", "message", e.toString())));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        new AppiumStub(4723);
        new ServiceStub(4724);
        System.out.println("Appium stand-in:  http://127.0.0.1:4723");
        System.out.println("Service stand-in: http://127.0.0.1:4724 (GPT_DRIVER_BASE_URL)");
        Thread.currentThread().join();
    }
}
