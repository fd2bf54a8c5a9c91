package io.dorderia.gptdriver.utils;

import java.net.URL;

public final class Helpers {
    private Helpers() {
    }

    /** Joins base and path with exactly one slash between them; the base may carry a path. */
    public static String buildUrl(URL base, String path) {
        return base.toString().replaceAll("/+$", "") + (path.startsWith("/") ? path : "/" + path);
    }

    /** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
    public static void delay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
