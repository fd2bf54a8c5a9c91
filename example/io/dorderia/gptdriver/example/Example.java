/*
 * Opens an Android session on a local Appium server, wraps its driver in a GptDriver together with
 * the same server address, and then makes the library's calls once each in order: two execute
 * calls, a bulk assertion, a bulk check and an extraction whose results are printed, and a session
 * status. The API key is read from the GPT_DRIVER_API_KEY environment variable. The Appium driver
 * is quit last, after the status has been set.
 */
package io.dorderia.gptdriver.example;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import io.dorderia.gptdriver.GptDriver;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Calls the library as a caller would, with its own driver; the README says how to run it. */
public class Example {
    public static void main(String[] args) throws Exception {
        // The same address is given both to the RemoteWebDriver and to the GptDriver constructor
        // below.
        String serverUrl = "http://127.0.0.1:4723";
        MutableCapabilities capabilities = new MutableCapabilities();
        capabilities.setCapability("platformName", "Android");
        capabilities.setCapability("appium:deviceName", "Pixel 7");
        capabilities.setCapability("appium:platformVersion", "14");
        capabilities.setCapability("appium:automationName", "UiAutomator2");
        RemoteWebDriver driver = new RemoteWebDriver(new URL(serverUrl), capabilities);

        GptDriver gptDriver = new GptDriver(System.getenv("GPT_DRIVER_API_KEY"), driver, serverUrl);
        // Steps are separated by semicolons; wait takes a number of seconds.
        gptDriver.execute("tap 100 200; wait 1; tap 30 40");
        // Done through the driver itself and logged; should it throw, the model is asked instead.
        gptDriver.execute("tap 200 300", appiumDriver -> {
            // A W3C pointer sequence that moves to viewport point (200, 300) with no delay, then
            // presses and releases, which is a tap at the point the text command names.
            PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
            appiumDriver.perform(List.of(new Sequence(finger, 0)
                    .addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), 200, 300))
                    .addAction(finger.createPointerDown(PointerInput.MouseButton.LEFT.asArg()))
                    .addAction(finger.createPointerUp(PointerInput.MouseButton.LEFT.asArg()))));
        });
        // The three points are the ones tapped by the two execute calls above, so these assertions
        // depend on those calls having run first.
        gptDriver.assertBulk(List.of("marked at 100 200", "marked at 30 40", "marked at 200 300"));
        System.out.println("checkBulk: " + gptDriver.checkBulk(List.of("marked at 200 300", "marked at 10 10")));
        System.out.println("extract: " + gptDriver.extract(List.of("width", "height")));
        gptDriver.setSessionStatus("success");
        driver.quit();
    }
}
