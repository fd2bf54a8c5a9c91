/*
 * Describes one Appium session; ScreenStabilityDetector builds its screenshot URL from serverUrl
 * and id. serverUrl is fixed at build time, while id can be set later.
 */
package io.dorderia.gptdriver.types;

import java.net.URL;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
public class AppiumSessionConfig {
    @Getter @Setter
    private String id;
    @Getter
    private final URL serverUrl;
    @Getter @Setter
    private Platform platform;
    @Getter @Setter
    private String deviceName;
    @Getter @Setter
    private String platformVersion;
    @Setter
    private DeviceSize size;
}
