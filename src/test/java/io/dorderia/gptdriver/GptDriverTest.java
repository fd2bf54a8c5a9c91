/*
 * Checks GptDriver end to end against two local HTTP servers started once for the class: an
 * AppiumStub on port 4733, subclassed so every request it receives is recorded, and a ServiceStub
 * on port 4734. Each test builds drivers, then inspects the recorded Appium requests and the
 * session's monitor page, whose link is read from standard output captured for the whole class.
 * The recorded requests are cleared before each test, but the captured output is not, so monitor()
 * always follows the latest printed link.
 */
package io.dorderia.gptdriver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import io.dorderia.gptdriver.stubs.AppiumStub;
import io.dorderia.gptdriver.stubs.ServiceStub;
import io.dorderia.gptdriver.types.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Runs against the stand-ins; surefire points GPT_DRIVER_BASE_URL at port 4734. */
class GptDriverTest {
    private static final String APPIUM = "http://127.0.0.1:4733";
    private static final String KEY = "test-key";
    // Method, path and body of each request the Appium stand-in got.
    private static final List<String> appiumRequests = new CopyOnWriteArrayList<>();
    /**
     * Only ever grows, so monitor() searches it from the end.
     */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    @BeforeAll
    static void startStandIns() throws IOException {
        // The servers are never stopped here, so they live for the rest of the JVM.
        new AppiumStub(4733) {
            @Override
            protected Reply answer(String method, String[] path, JsonObject body) throws IOException {
                appiumRequests.add(method + " " + String.join("/", path) + " " + body);
                return super.answer(method, path, body);
            }
        };
        new ServiceStub(4734);
        // Autoflush makes each println reach PRINTED immediately, before monitor() reads it.
        System.setOut(new PrintStream(PRINTED, true));
    }

    @BeforeEach
    void clearRequests() {
        appiumRequests.clear();
    }

    private static String monitor() throws IOException {
        String printed = PRINTED.toString();
        // 22 is the length of "Monitor execution at: ", so the link is the rest of the last line
        // that contains it.
        String link = printed.substring(printed.lastIndexOf("Monitor execution at: ") + 22).split("\n")[0];
        return new String(new URL(link).openStream().readAllBytes());
    }

    private static List<String> requests(String prefix) {
        // The prefix includes the method and leading path, so "POST /session/" matches per-session
        // calls such as actions, while "POST /session " (followed by a space, then the body)
        // matches only session creation.
        return appiumRequests.stream().filter(request -> request.startsWith(prefix)).toList();
    }

    private static boolean tapsAt(String request, int x, int y) {
        // Expects coordinates written as doubles: a tap at (100, 200) must appear in the recorded
        // body as "x":100.0 and "y":200.0.
        return request.contains("\"x\":" + x + ".0") && request.contains("\"y\":" + y + ".0");
    }

    @Test
    void startWithDriverTakesDeviceFromItsCapabilities() throws Exception {
        // Lower-case "ios" must still come out as iOS in the device config.
        for (String platform : List.of("ios", "Android")) {
            RemoteWebDriver driver = new RemoteWebDriver(new URL(APPIUM), new MutableCapabilities(Map.of(
                    "platformName", platform, "appium:deviceName", "Phone", "appium:platformVersion", "17")));
            new GptDriver(KEY, driver, APPIUM);
            assertTrue(monitor().contains("device: {\"osVersion\":\"17\",\"device\":\"Phone\",\"platform\":\""
                    + (platform.equals("ios") ? "iOS" : "Android") + "\"}"));
            // Counted per session id, because both loop rounds add to the same recorded list.
            assertEquals(1, requests("GET /session/" + driver.getSessionId() + "/window/rect").size());
        }
    }

    @Test
    void startWithPlatformOpensAppiumSession() throws Exception {
        new GptDriver(KEY, Platform.iOS, APPIUM);
        new GptDriver(KEY, Platform.Android, APPIUM);
        List<String> sessions = requests("POST /session ");
        assertEquals(2, sessions.size());
        // The iOS session places its capabilities under alwaysMatch and asks for XCUITest; the
        // Android session asks for UiAutomator2.
        assertTrue(sessions.get(0).contains("\"alwaysMatch\":{") && sessions.get(0).contains("\"appium:automationName\":\"XCUITest\""));
        assertTrue(sessions.get(1).contains("\"appium:automationName\":\"UiAutomator2\""));
        // monitor() follows the last printed link, which belongs to the Android driver built
        // second.
        assertTrue(monitor().contains("\"platform\":\"Android\""));
    }

    @Test
    void configurationMistakesThrowBeforeAnyRequest() {
        // The cast selects the Platform constructor; a bare null would be ambiguous with the
        // RemoteWebDriver constructor.
        assertThrows(IllegalArgumentException.class, () -> new GptDriver(KEY, (Platform) null, APPIUM));
        IllegalArgumentException badUrl = assertThrows(IllegalArgumentException.class,
                () -> new GptDriver(KEY, Platform.Android, "no url"));
        assertTrue(badUrl.getMessage().contains("no url"));
        assertEquals(List.of(), appiumRequests);
    }

    @Test
    void executeSendsEveryStepToTheDeviceInOrderAndPausesOnWait() throws Exception {
        GptDriver gptDriver = new GptDriver(KEY, Platform.Android, APPIUM);
        long started = System.currentTimeMillis();
        gptDriver.execute("tap 100 200; wait 2; tap 30 40");
        List<String> actions = requests("POST /session/");
        // The wait step adds no actions request; only the two taps reach the device.
        assertEquals(2, actions.size());
        assertTrue(tapsAt(actions.get(0), 100, 200) && tapsAt(actions.get(1), 30, 40), actions.toString());
        // Three rounds of 1500 ms, and the two seconds of the wait step.
        assertTrue(System.currentTimeMillis() - started >= 6500);
        // ServiceStub hands out and logs one step per call, so three entries mean the driver asked
        // three times, in order.
        assertTrue(monitor().contains("execute: tap 100 200\nexecute: wait 2\nexecute: tap 30 40\n"));
    }

    @Test
    void failedAnswerMarksSessionFailedAndThrowsItsMessage() throws Exception {
        GptDriver gptDriver = new GptDriver(KEY, Platform.Android, APPIUM);
        RuntimeException failure = assertThrows(RuntimeException.class, () -> gptDriver.execute("jump"));
        assertEquals("Cannot read the step: jump", failure.getCause().getMessage());
        // In ServiceStub, only the stop route changes the status shown, so this expects the driver
        // itself to report failed.
        assertTrue(monitor().startsWith("status: failed\n"));
    }

    @Test
    void executeWithHandlerLogsItOrFallsBackToTheModel() throws Exception {
        GptDriver gptDriver = new GptDriver(KEY, Platform.Android, APPIUM);
        // An array lets the lambda set the flag, since captured locals must be effectively final.
        boolean[] ran = {false};
        gptDriver.execute("tap 1 1", driver -> ran[0] = true);
        assertTrue(ran[0]);
        // A handler that succeeds is reported through log_code_execution, which ServiceStub
        // records as a "code:" line, and no actions are sent for that step.
        assertTrue(monitor().contains("\ncode: "));
        assertEquals(List.of(), requests("POST /session/"));

        gptDriver.execute("tap 5 6", driver -> {
            throw new IllegalStateException("no such element");
        });
        // Once the handler throws, the step goes to the model, whose tap reaches the device; the
        // exception does not escape execute.
        assertTrue(tapsAt(requests("POST /session/").get(0), 5, 6));
        assertTrue(monitor().contains("execute: tap 5 6"));
    }

    @Test
    void assertionsChecksAndExtractionsAnswerFromTheScreen() throws Exception {
        GptDriver gptDriver = new GptDriver(KEY, Platform.Android, APPIUM);
        gptDriver.execute("tap 100 200");
        gptDriver.assertCondition("marked at 100 200");
        assertThrows(AssertionError.class, () -> gptDriver.assertCondition("marked at 40 40"));
        AssertionError failure = assertThrows(AssertionError.class,
                () -> gptDriver.assertBulk(List.of("marked at 9 9", "marked at 100 200", "marked at 3 3")));
        // Only the failing conditions are named, in the order given, joined by a comma and a
        // space.
        assertEquals("Failed assertions: marked at 9 9, marked at 3 3", failure.getMessage());
        // (200, 100) swaps the tapped coordinates, so the pixel there is still white.
        assertEquals(Map.of("marked at 100 200", true, "marked at 200 100", false),
                gptDriver.checkBulk(List.of("marked at 100 200", "marked at 200 100")));
        // A name with no known value comes back as JSON null rather than being left out.
        assertEquals(Map.of("width", new JsonPrimitive(360), "height", new JsonPrimitive(640), "title", JsonNull.INSTANCE),
                gptDriver.extract(List.of("width", "height", "title")));
    }

    @Test
    void setSessionStatusIsRecordedAndLeavesTheSession() throws Exception {
        GptDriver gptDriver = new GptDriver(KEY, Platform.Android, APPIUM);
        gptDriver.setSessionStatus("success");
        assertTrue(monitor().startsWith("status: success\n"));
        // Once the status is set, further checks through this driver fail with IOException.
        assertThrows(IOException.class, () -> gptDriver.checkBulk(List.of("marked at 1 1")));
        assertTrue(monitor().endsWith("stop: success\n"));
    }
}
