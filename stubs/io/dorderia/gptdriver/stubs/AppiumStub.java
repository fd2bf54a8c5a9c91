package io.dorderia.gptdriver.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for an Appium server with one phone behind it, which can't be had here (W3C WebDriver
 * JSON). Each session's screen starts white; every pointerDown of an actions request marks it with
 * a small black square at the pointer, so the next screenshot shows the tap.
 */
public class AppiumStub extends StubServer {
    private final Map<String, BufferedImage> screens = new ConcurrentHashMap<>();

    public AppiumStub(int port) throws IOException {
        super(port);
    }

    @Override
    protected Reply answer(String method, String[] path, JsonObject body) throws IOException {
        if (path.length == 2 && "session".equals(path[1]) && "POST".equals(method)) {
            return newSession(body.getAsJsonObject("capabilities"));
        }
        BufferedImage screen = path.length > 2 && "session".equals(path[1]) ? screens.get(path[2]) : null;
        String route = method + " " + (path.length > 3 ? path[3] : "") + (path.length > 4 ? "/" + path[4] : "");
        if (screen == null) {
            return error("invalid session id", route);
        } else if (route.equals("DELETE ")) {
            screens.remove(path[2]);
            return value(null);
        } else if (route.equals("GET window/rect")) {
            // Always reports a 360 by 640 window at the origin, whatever device the capabilities
            // name; a real Appium server reports the device's own window.
            return value(Map.of("x", 0, "y", 0, "width", screen.getWidth(), "height", screen.getHeight()));
        } else if (route.equals("GET screenshot")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(screen, "png", png);
            return value(Base64.getEncoder().encodeToString(png.toByteArray()));
        } else if (route.equals("POST actions")) {
            Graphics2D graphics = screen.createGraphics();
            graphics.setColor(Color.BLACK);
            for (JsonElement source : body.getAsJsonArray("actions")) {
                int x = 0;
                int y = 0;
                for (JsonElement element : source.getAsJsonObject().getAsJsonArray("actions")) {
                    JsonObject action = element.getAsJsonObject();
                    if (action.get("type").getAsString().equals("pointerMove")) {
                        x = action.get("x").getAsInt();
                        y = action.get("y").getAsInt();
                    } else if (action.get("type").getAsString().equals("pointerDown")) {
                        // Draws at the last move point even when it lies off-screen, and ignores
                        // origin and duration; a real server resolves coordinates against the
                        // origin and rejects points outside the viewport with move target out of
                        // bounds.
                        graphics.fillRect(x - 4, y - 4, 8, 8);
                    }
                }
            }
            return value(null);
        }
        return error("unknown command", route);
    }

    /** Merges alwaysMatch with the first firstMatch entry and drops the "appium:" prefixes. */
    private Reply newSession(JsonObject requested) {
        JsonObject capabilities = new JsonObject();
        for (String part : new String[] {"alwaysMatch", "firstMatch"}) {
            JsonElement match = requested.get(part);
            if (match != null) {
                JsonObject entries = match.isJsonArray() ? match.getAsJsonArray().get(0).getAsJsonObject() : match.getAsJsonObject();
                entries.entrySet().forEach(entry -> capabilities.add(entry.getKey().replaceFirst("^appium:", ""), entry.getValue()));
            }
        }
        BufferedImage screen = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = screen.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 360, 640);
        String id = UUID.randomUUID().toString();
        screens.put(id, screen);
        return value(Map.of("sessionId", id, "capabilities", capabilities));
    }

    private static Reply value(Object value) {
        return Reply.json(200, Collections.singletonMap("value", value));
    }

    private static Reply error(String error, String message) {
        return Reply.json(404, Map.of("value", Map.of("error", error, "message", message, "stacktrace", "")));
    }
}
