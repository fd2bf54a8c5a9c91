/*
 * Drives a mobile app through an Appium server while a remote service decides what to do from
 * screenshots. The constructor checks the settings, builds an AppiumSessionConfig and then starts
 * the session. Starting reuses the given RemoteWebDriver's session or creates one over HTTP,
 * registers a matching session with the service and stores the window size. Commands, assertions
 * and extractions then send a stable screenshot to the service. For commands, the HTTP calls it
 * returns are replayed against the Appium server until the reply's status is no longer
 * "inProgress". appiumSessionConfig and gptDriverSessionId are shared by every request method, and
 * the session must be started before any of them run.
 */
package io.dorderia.gptdriver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.dorderia.gptdriver.types.AppiumHandler;
import io.dorderia.gptdriver.types.AppiumSessionConfig;
import io.dorderia.gptdriver.types.Command;
import io.dorderia.gptdriver.types.DeviceSize;
import io.dorderia.gptdriver.types.ExecuteResponse;
import io.dorderia.gptdriver.types.GptDriverConfig;
import io.dorderia.gptdriver.types.Platform;
import io.dorderia.gptdriver.types.ServerSessionInitConfig;
import io.dorderia.gptdriver.utils.Helpers;
import io.dorderia.gptdriver.utils.HttpHandler;
import io.dorderia.gptdriver.utils.ScreenStabilityDetector;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * One instance holds one Appium session and one service session; all network setup happens inside
 * the constructor, so a constructed object is already connected.
 */
public class GptDriver {
    /**
     * Read once when the class loads, so later changes to the environment variable have no effect;
     * getSessionLink also derives the monitoring link from it.
     */
    private static final String GPT_DRIVER_BASE_URL = Optional.ofNullable(System.getenv("GPT_DRIVER_BASE_URL")).orElse("https://api.dorderia.io");
    private AppiumSessionConfig appiumSessionConfig;
    private final String apiKey;
    /**
     * Set by createGptDriverSession and put into the path of every service request;
     * setSessionStatus resets it to null.
     */
    private String gptDriverSessionId = null;
    /**
     * Stays null when no driver is passed, and in that case execute hands null to any
     * AppiumHandler.
     */
    private RemoteWebDriver driver;
    private final HttpHandler httpHandler;

    /**
     * initializeDriver must run before initializeAppiumConfig so bad settings fail before a URL is
     * built; startSession then performs network calls, so any HTTP failure surfaces as a
     * constructor exception.
     */
    public GptDriver(String apiKey, RemoteWebDriver driver, Platform platform, String deviceName, String platformVersion, String serverUrl) throws Exception {

        // Initialize GPT Driver configuration
        ServerSessionInitConfig deviceConfig = new ServerSessionInitConfig(platform, deviceName, platformVersion);
        GptDriverConfig gptDriverConfig = new GptDriverConfig(apiKey, driver, new GptDriverConfig.ServerConfig(deviceConfig, serverUrl));

        this.apiKey = gptDriverConfig.getApiKey();
        this.httpHandler = new HttpHandler(60);

        // Initialize driver and configuration
        initializeDriver(gptDriverConfig);
        initializeAppiumConfig(gptDriverConfig);

        // Start the session
        startSession();
    }

    /**
     * Without a driver, the platform and server URL are required, and the empty deviceName and
     * platformVersion are sent as-is in the Appium capabilities.
     */
    public GptDriver(String apiKey, Platform platform, String serverUrl) throws Exception {
        this(apiKey, null, platform, "", "", serverUrl);
    }

    /**
     * The platform is left null here; startSession fills platform, version and device name from
     * the driver's capabilities.
     */
    public GptDriver(String apiKey, RemoteWebDriver driver, String serverUrl) throws Exception {
        this(apiKey, driver, null, "", "", serverUrl);
    }


    /**
     * Enforces that a driver always comes with a server URL, and that the no-driver case has both
     * a URL and a platform; otherwise an IllegalArgumentException is thrown.
     */
    private void initializeDriver(GptDriverConfig config) {
        if (config.getDriver() != null) {
            this.driver = config.getDriver();
            if (config.getServerConfig().getUrl() == null) {
                throw new IllegalArgumentException("Server url is missing. Please specify the server url when providing a driver.");
            }
        } else if (config.getServerConfig().getUrl() == null || config.getServerConfig().getDevice().getPlatform() == null) {
            throw new IllegalArgumentException("Either provide a driver or a server url with platform.");
        }
    }

    private void initializeAppiumConfig(GptDriverConfig config) {
        String defaultHost = Optional.ofNullable(System.getenv("APPIUM_HOST")).orElse("127.0.0.1");
        // Integer.parseInt throws NumberFormatException if APPIUM_PORT is set but not numeric.
        int defaultPort = Integer.parseInt(Optional.ofNullable(System.getenv("APPIUM_PORT")).orElse("4723"));

        String serverUrlStr = config.getServerConfig().getUrl() != null ? config.getServerConfig().getUrl()
                : String.format("http://%s:%d", defaultHost, defaultPort);

        URL serverUrl;
        try {
            serverUrl = new URL(serverUrlStr);
        } catch (Exception e) {
            // The MalformedURLException is wrapped so callers see one exception type for bad
            // settings.
            throw new IllegalArgumentException("Invalid server URL provided: " + serverUrlStr, e);
        }

        this.appiumSessionConfig = AppiumSessionConfig.builder()
                .serverUrl(serverUrl)
                .platform(config.getServerConfig().getDevice().getPlatform())
                .deviceName(config.getServerConfig().getDevice().getDeviceName())
                .platformVersion(config.getServerConfig().getDevice().getPlatformVersion())
                .build();
    }

    private void startSession() throws Exception {
        System.out.println(">> Starting session...");

        String sessionId;
        if (driver != null) {
            // Reusing an existing driver means its session id and capabilities replace the
            // configured device values; both "platformVersion" and "deviceName" must be present,
            // since a missing capability makes toString throw NullPointerException.
            sessionId = driver.getSessionId().toString();
            Capabilities capabilities = driver.getCapabilities();
            // Any platform name other than "ios", compared case-insensitively, is treated as
            // Android.
            Platform platform = capabilities.getPlatformName().toString()
                    .equalsIgnoreCase("ios") ? Platform.iOS : Platform.Android;
            String platformVersion = capabilities.getCapability("platformVersion").toString();
            String deviceName = capabilities.getCapability("deviceName").toString();

            appiumSessionConfig.setPlatform(platform);
            appiumSessionConfig.setPlatformVersion(platformVersion);
            appiumSessionConfig.setDeviceName(deviceName);
        } else {
            // Create a new session
            sessionId = createSession();
        }

        // The id must be stored before createGptDriverSession, which sends it as
        // appium_session_id.
        appiumSessionConfig.setId(sessionId);

        createGptDriverSession();
        System.out.println(">> Driver initialized");

        // Reads the W3C window rect of the session; width and height from its "value" object are
        // kept as the device size.
        String rectUrl = Helpers.buildUrl(appiumSessionConfig.getServerUrl(), "/session/" + appiumSessionConfig.getId() + "/window/rect");
        JsonObject rectJson = httpHandler.get(rectUrl);
        JsonObject valueObject = rectJson.getAsJsonObject("value");
        appiumSessionConfig.setSize(new DeviceSize(
                valueObject.get("width").getAsInt(),
                valueObject.get("height").getAsInt()
        ));

        System.out.println(">> Session created. Monitor execution at: " + getSessionLink());
    }

    /**
     * Creates a W3C session by posting {"capabilities":{"alwaysMatch":{...}}} and returns
     * value.sessionId from the reply. For example, platform iOS gives automationName "XCUITest",
     * and every other platform gives "UiAutomator2".
     */
    private String createSession() throws IOException {
        String url = Helpers.buildUrl(appiumSessionConfig.getServerUrl(), "/session");

        // Prepare capabilities
        HashMap<String, Object> capabilities = new HashMap<>();
        capabilities.put("platformName", appiumSessionConfig.getPlatform());
        capabilities.put("appium:automationName", appiumSessionConfig.getPlatform() == Platform.iOS ? "XCUITest" : "UiAutomator2");
        capabilities.put("appium:deviceName", appiumSessionConfig.getDeviceName());
        capabilities.put("appium:platformVersion", appiumSessionConfig.getPlatformVersion());

        // Send the session creation request
        JsonObject response = httpHandler.post(url, Collections.singletonMap("capabilities",
                Collections.singletonMap("alwaysMatch", capabilities)));


        // Extract and return the session ID
        return response.get("value").getAsJsonObject().get("sessionId").getAsString();
    }

    private void createGptDriverSession() throws IOException {
        System.out.println(">> Connecting to the Appium server...");

        // Map.of throws NullPointerException on null values, so the session id, platform, device
        // name and version must all be non-null here.
        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", apiKey,
                "appium_session_id", appiumSessionConfig.getId(),
                "device_config", new HashMap<>(Map.of(
                        "platform", appiumSessionConfig.getPlatform(),
                        "device", appiumSessionConfig.getDeviceName(),
                        "osVersion", appiumSessionConfig.getPlatformVersion()
                ))
        ));

        JsonObject response = httpHandler.post(GPT_DRIVER_BASE_URL + "/sessions/create", requestBodyMap);

        this.gptDriverSessionId = response.get("sessionId").getAsString();
    }

    private String getSessionLink() {
        return GPT_DRIVER_BASE_URL.replace("api", "app") + "/gpt-driver/sessions/" + gptDriverSessionId;
    }

    /**
     * Posts the given status to the session's stop endpoint and then clears the session id, so
     * later service calls no longer carry this session.
     */
    public void setSessionStatus(String status) throws IOException {
        System.out.println(">> Stopping session...");

        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", apiKey,
                "status", status
        ));

        httpHandler.post(GPT_DRIVER_BASE_URL + "/sessions/" + gptDriverSessionId + "/stop", requestBodyMap);

        this.gptDriverSessionId = null;
        System.out.println(">> Session stopped.");
    }


    /**
     * Runs the caller's handler first and logs it with a screenshot under the handler's toString.
     * If the handler or the logging throws anything, the command falls back to the service-driven
     * loop.
     */
    public void execute(String command, AppiumHandler appiumHandler) throws Exception {
        System.out.println(">> Executing command: " + command);

        if (appiumHandler != null) {
            try {
                appiumHandler.handle(driver);
                String screenshot = getScreenshot();
                logCodeExecution(appiumHandler.toString(), screenshot);
            } catch (Exception e) {
                gptHandler(command);
            }
        } else {
            gptHandler(command);
        }
    }

    public void execute(String command) throws Exception {
        System.out.println(">> Executing command: " + command);
        gptHandler(command);
    }

    /**
     * A missing key in the results counts as a failure, the same as false.
     */
    public void assertCondition(String assertion) throws IOException {
        System.out.println(">> Asserting: " + assertion);

        Map<String, Boolean> results = checkBulk(Collections.singletonList(assertion));

        if (!results.getOrDefault(assertion, false)) {
            throw new AssertionError("Failed assertion: " + assertion);
        }
    }

    /**
     * All assertions are checked against one screenshot, and every failing one is listed in a
     * single AssertionError rather than stopping at the first.
     */
    public void assertBulk(List<String> assertions) throws IOException {
        System.out.println(">> Asserting: " + assertions);

        Map<String, Boolean> results = checkBulk(assertions);

        List<String> failedAssertions = new ArrayList<>();

        for (String assertion : assertions) {
            if (!results.getOrDefault(assertion, false)) {
                failedAssertions.add(assertion);
            }
        }

        if(!failedAssertions.isEmpty()){
            throw new AssertionError("Failed assertions: " + String.join(", ", failedAssertions));
        }
    }

    /**
     * Results are keyed by whatever names the service returns. getAsBoolean throws if a value is
     * not a boolean, and a reply without "results" makes the loop throw NullPointerException.
     */
    public Map<String, Boolean> checkBulk(List<String> conditions) throws IOException {
        System.out.println(">> Checking conditions: " + conditions);

        String screenshot = getScreenshot();

        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", apiKey,
                "base64_screenshot", screenshot,
                "assertions", conditions,
                "command", "Assert: " + conditions
        ));

        JsonObject jsonObject = httpHandler.post(GPT_DRIVER_BASE_URL + "/sessions/" + gptDriverSessionId + "/assert", requestBodyMap);
        JsonObject resultsObject = jsonObject.getAsJsonObject("results");

        Map<String, Boolean> results = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : resultsObject.entrySet()) {
            results.put(entry.getKey(), entry.getValue().getAsBoolean());
        }

        return results;
    }

    /**
     * Values stay as raw JsonElement objects, so callers must convert them to the type they
     * expect.
     */
    public Map<String, Object> extract(List<String> extractions) throws IOException {
        System.out.println(">> Extracting: " + extractions);

        String screenshot = getScreenshot();

        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", apiKey,
                "base64_screenshot", screenshot,
                "extractions", extractions,
                "command", "Extract: " + extractions
        ));

        JsonObject jsonObject = httpHandler.post(GPT_DRIVER_BASE_URL + "/sessions/" + gptDriverSessionId + "/extract", requestBodyMap);
        JsonObject resultsObject = jsonObject.getAsJsonObject("results");

        Map<String, Object> results = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : resultsObject.entrySet()) {
            results.put(entry.getKey(), entry.getValue());
        }

        return results;
    }

    /**
     * Each pass takes a fresh stable screenshot, asks the service for the next actions and replays
     * them. The loop runs until the status is not "inProgress" or an exception occurs. Any
     * exception marks the session "failed", which also clears the session id, and is rethrown
     * wrapped in a RuntimeException.
     */
    private void gptHandler(String command) throws IOException {
        try {
            boolean conditionSucceeded = false;
            while (!conditionSucceeded) {
                String screenshot = getScreenshot();

                System.out.println(">> Asking GPT Driver for next action...");
                HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                        "api_key", apiKey,
                        "base64_screenshot", screenshot,
                        "command", command
                ));

                JsonObject jsonObject = httpHandler.post(GPT_DRIVER_BASE_URL + "/sessions/" + gptDriverSessionId + "/execute", requestBodyMap);

                String executeStatus = jsonObject.get("status").getAsString();
                if ("failed".equals(executeStatus)) {
                    // On failure the message is the "data" of the first returned command, if any
                    // commands are present.
                    String errorMessage = jsonObject.has("commands") ?
                            jsonObject.getAsJsonArray("commands").get(0).getAsJsonObject().get("data").getAsString() :
                            "Execution failed";
                    throw new RuntimeException(errorMessage);
                }

                // For example, "inProgress" keeps looping, while any other status ends the loop
                // only after this batch of commands has run.
                conditionSucceeded = !"inProgress".equals(executeStatus);
                ExecuteResponse executeResponse = new Gson().fromJson(jsonObject, ExecuteResponse.class);

                // commands and gptCommands are paired by index, so gptCommands must be at least as
                // long as commands.
                for (int i = 0; i < executeResponse.getCommands().size(); i++) {
                    Command cmd = executeResponse.getCommands().get(i);
                    String gptCmdDescription = executeResponse.getGptCommands().get(i);

                    System.out.println(">> Performing action: " + gptCmdDescription);
                    executeCommand(cmd);
                }

                // The 1500 ms pause also runs after the final batch, before the method returns.
                Helpers.delay(1500); // Delay before the next iteration
            }
        } catch (Exception e) {
            setSessionStatus("failed");
            throw new RuntimeException(e);
        }
    }

    /**
     * A leading "pause" action becomes a local sleep. Any other command is re-sent to the Appium
     * server, keeping the command URL's path but the server's protocol, host, port and base path.
     */
    private void executeCommand(Command command) throws IOException {
        Map<String, Object> firstAction = null;
        if (command.getData() != null) {
            // The cast is unchecked, so a non-list "actions" value fails only when an element is
            // read.
            List<Map<String, Object>> actions = (List<Map<String, Object>>) command.getData().getOrDefault("actions", new ArrayList<>());
            if (actions != null && !actions.isEmpty()) {
                firstAction = actions.get(0);
            }
        }

        if (firstAction != null && "pause".equals(firstAction.get("type")) && firstAction.get("duration") != null) {
            int duration = ((Number) firstAction.get("duration")).intValue();
            // duration is in seconds; for example, 2 becomes a 2000 ms delay.
            Helpers.delay(duration * 1000);
        } else {
            URL commandUrl = new URL(command.getUrl());
            URL serverUrl = appiumSessionConfig.getServerUrl();
            String protocol = serverUrl.getProtocol();
            String host = serverUrl.getHost();
            int port = serverUrl.getPort();
            String pathName = Objects.equals(serverUrl.getPath(), "/")
                    ? commandUrl.getPath() : serverUrl.getPath() + commandUrl.getPath();

            // getPort returns -1 when the server URL has no explicit port, and this URL
            // constructor then uses the protocol default.
            URL executeUrl = new URL(protocol, host, port, pathName);

            // Methods other than POST and GET send nothing.
            if (command.getMethod() == HttpHandler.Method.POST) {
                httpHandler.post(executeUrl.toString(), command.getData());
            } else if (command.getMethod() == HttpHandler.Method.GET) {
                httpHandler.get(executeUrl.toString());
            }
        }
    }

    private String getScreenshot() {
        // A new detector is created per call, so no screenshot history carries over between calls.
        ScreenStabilityDetector detector = new ScreenStabilityDetector(appiumSessionConfig, httpHandler);
        return detector.getStableScreenshot().getOriginalScreenshotBase64();
    }

    /**
     * Records code that the caller ran directly, with the screenshot taken afterwards, in the same
     * session on the service.
     */
    private void logCodeExecution(String command, String screenshot) throws IOException {
        HashMap<String, Object> requestBodyMap = new HashMap<>(Map.of(
                "api_key", apiKey,
                "base64_screenshot", screenshot,
                "command", command
        ));

        httpHandler.post(GPT_DRIVER_BASE_URL + "/sessions/" + gptDriverSessionId + "/log_code_execution", requestBodyMap);
    }
}
