package io.dorderia.gptdriver.types;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.openqa.selenium.remote.RemoteWebDriver;

@AllArgsConstructor
public class GptDriverConfig {
    @Getter
    private final String apiKey;
    @Getter
    private final RemoteWebDriver driver;
    private final ServerConfig serverConfig;

    // Spelled as GptDriver calls it.
    public ServerConfig getSeverConfig() {
        return serverConfig;
    }

    @Getter
    @AllArgsConstructor
    public static class ServerConfig {
        private final ServerSessionInitConfig device;
        private final String url;
    }
}
