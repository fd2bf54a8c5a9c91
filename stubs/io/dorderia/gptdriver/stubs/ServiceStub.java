package io.dorderia.gptdriver.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in for the remote service at GPT_DRIVER_BASE_URL, a model that reads screenshots, which
 * can't be had here. It reads an execute command as steps ("tap X Y", "wait N") separated by ";" and
 * answers one step per call, judges "marked at X Y" by the screenshot's pixel there, extracts the
 * screenshot's width and height, and shows each session's status and log on its monitor page.
 */
public class ServiceStub extends StubServer {
    private static final Pattern TAP = Pattern.compile("tap (\\d+) (\\d+)");
    private static final Pattern WAIT = Pattern.compile("wait (\\d+)");
    private static final Pattern MARKED = Pattern.compile("marked at (\\d+) (\\d+)");

    private static class Session {
        String appiumSessionId;
        String status = "running";
        final List<String> log = new ArrayList<>();
        String command; // the one being executed, and its next step
        int next;
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public ServiceStub(int port) throws IOException {
        super(port);
    }

    @Override
    protected Reply answer(String method, String[] path, JsonObject body) throws IOException {
        if ("GET".equals(method) && path.length == 4 && "gpt-driver".equals(path[1]) && sessions.containsKey(path[3])) {
            Session session = sessions.get(path[3]);
            return new Reply(200, "text/plain", "status: " + session.status + "\n" + String.join("\n", session.log) + "\n");
        }
        JsonElement apiKey = body.get("api_key");
        if (!"POST".equals(method) || path.length < 3 || !"sessions".equals(path[1])) {
            return Reply.json(404, Map.of("error", "unknown route"));
        } else if (apiKey == null || !apiKey.isJsonPrimitive() || apiKey.getAsString().isEmpty()) {
            return Reply.json(401, Map.of("error", "api_key is missing"));
        } else if (path.length == 3 && "create".equals(path[2])) {
            Session session = new Session();
            session.appiumSessionId = body.get("appium_session_id").getAsString();
            session.log.add("device: " + body.get("device_config"));
            String id = UUID.randomUUID().toString();
            sessions.put(id, session);
            return Reply.json(200, Map.of("sessionId", id));
        }
        Session session = sessions.get(path[2]);
        String route = session == null || path.length != 4 ? "" : path[3];
        JsonObject results = new JsonObject();
        switch (route) {
            case "execute":
                return execute(session, body.get("command").getAsString());
            case "assert":
                BufferedImage screen = decode(body);
                for (JsonElement assertion : body.getAsJsonArray("assertions")) {
                    Matcher marked = MARKED.matcher(assertion.getAsString());
                    results.addProperty(assertion.getAsString(), marked.matches()
                            && isBlack(screen, Integer.parseInt(marked.group(1)), Integer.parseInt(marked.group(2))));
                }
                break;
            case "extract":
                BufferedImage image = decode(body);
                for (JsonElement extraction : body.getAsJsonArray("extractions")) {
                    results.add(extraction.getAsString(), switch (extraction.getAsString()) {
                        case "width" -> new JsonPrimitive(image.getWidth());
                        case "height" -> new JsonPrimitive(image.getHeight());
                        default -> JsonNull.INSTANCE;
                    });
                }
                break;
            case "log_code_execution":
                session.log.add("code: " + body.get("command").getAsString());
                return Reply.json(200, Map.of());
            case "stop":
                session.status = body.get("status").getAsString();
                session.log.add("stop: " + session.status);
                return Reply.json(200, Map.of());
            default:
                return Reply.json(404, Map.of("error", "unknown session or route"));
        }
        session.log.add(route + ": " + results);
        return Reply.json(200, Map.of("results", results));
    }

    private static Reply execute(Session session, String command) {
        if (!command.equals(session.command)) {
            session.command = command;
            session.next = 0;
        }
        String[] steps = command.split(";");
        String step = steps[session.next++].trim();
        boolean last = session.next == steps.length;
        Matcher tap = TAP.matcher(step);
        Matcher wait = WAIT.matcher(step);
        Object action;
        if (tap.matches()) {
            action = Map.of("type", "pointer", "id", "finger1", "parameters", Map.of("pointerType", "touch"), "actions", List.of(
                    Map.of("type", "pointerMove", "duration", 0, "origin", "viewport",
                            "x", Integer.parseInt(tap.group(1)), "y", Integer.parseInt(tap.group(2))),
                    Map.of("type", "pointerDown", "button", 0), Map.of("type", "pointerUp", "button", 0)));
        } else if (wait.matches()) {
            action = Map.of("type", "pause", "duration", Integer.parseInt(wait.group(1)));
        } else {
            session.command = null;
            session.log.add("failed: " + step);
            return Reply.json(200, Map.of("status", "failed", "commands", List.of(Map.of("data", "Cannot read the step: " + step))));
        }
        session.command = last ? null : command;
        session.log.add("execute: " + step);
        Map<String, Object> appiumCommand = Map.of("url", "http://appium/session/" + session.appiumSessionId + "/actions",
                "method", "POST", "data", Map.of("actions", List.of(action)));
        return Reply.json(200, Map.of("status", last ? "success" : "inProgress",
                "commands", List.of(appiumCommand), "gptCommands", List.of(step)));
    }

    private static BufferedImage decode(JsonObject body) throws IOException {
        byte[] png = Base64.getMimeDecoder().decode(body.get("base64_screenshot").getAsString());
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    private static boolean isBlack(BufferedImage screen, int x, int y) {
        return x < screen.getWidth() && y < screen.getHeight() && (screen.getRGB(x, y) & 0xFFFFFF) == 0;
    }
}
