/*
 * The device a session starts on: its platform, device name and platform version, all fixed at
 * construction.
 */
package io.dorderia.gptdriver.types;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerSessionInitConfig {
    private final Platform platform;
    private final String deviceName;
    private final String platformVersion;
}
