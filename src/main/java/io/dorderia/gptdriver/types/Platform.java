/*
 * The two platforms a session can target.
 */
package io.dorderia.gptdriver.types;

public enum Platform {
    iOS,
    Android
}
