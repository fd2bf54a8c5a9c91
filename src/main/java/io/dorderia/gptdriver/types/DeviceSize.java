/*
 * A fixed width and height, set by the constructor; it has no getters.
 */
package io.dorderia.gptdriver.types;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DeviceSize {
    private final int width;
    private final int height;
}
