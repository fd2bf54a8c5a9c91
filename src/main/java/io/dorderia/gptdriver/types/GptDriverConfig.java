/*
 * Bundles the API key, the Appium driver and a ServerConfig that pairs a device description with a
 * URL; every field is set once, by a constructor.
 */
package io.dorderia.gptdriver.types;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.openqa.selenium.remote.RemoteWebDriver;

@Getter
@AllArgsConstructor
public class GptDriverConfig {
    private final String apiKey;
    private final RemoteWebDriver driver;
    private final ServerConfig serverConfig;

    @Getter
    @AllArgsConstructor
    public static class ServerConfig {
        private final ServerSessionInitConfig device;
        private final String url;
    }
}
