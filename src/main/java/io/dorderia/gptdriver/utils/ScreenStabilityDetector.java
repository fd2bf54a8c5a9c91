/*
 * Polls the configured session's Appium screenshot endpoint through HttpHandler, waiting
 * INTERVAL_MILLIS between shots. Each consecutive pair of shots is decoded and compared pixel by
 * pixel. Two shots count as the same screen when their sizes match and at most MAX_CHANGED_SHARE
 * of their pixels differ, and the loop stops there. HTTP and image-reading failures surface as
 * UncheckedIOException.
 */
package io.dorderia.gptdriver.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import io.dorderia.gptdriver.types.AppiumSessionConfig;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Takes screenshots until two in a row show the same screen, or until MAX_TRIES have been taken,
 * and returns the last one as the server sent it.
 */
@AllArgsConstructor
public class ScreenStabilityDetector {
    private static final int MAX_TRIES = 10;
    private static final int INTERVAL_MILLIS = 250;
    // Share of pixels that may differ between two screenshots of one screen (noise).
    private static final double MAX_CHANGED_SHARE = 0.001;

    private final AppiumSessionConfig config;
    private final HttpHandler httpHandler;

    public StabilityResult getStableScreenshot() {
        String url = Helpers.buildUrl(config.getServerUrl(), "/session/" + config.getId() + "/screenshot");
        String base64 = takeScreenshot(url);
        // tries counts the screenshots taken, so with MAX_TRIES 10 at most 9 follow the first one,
        // with 9 × 250 = 2250 ms of delays when the screen never settles.
        for (int tries = 1; tries < MAX_TRIES; tries++) {
            Helpers.delay(INTERVAL_MILLIS);
            String next = takeScreenshot(url);
            // Each shot is decoded twice: once here as the newer image, and again in the next
            // round as the older one.
            boolean stable = sameScreen(decode(base64), decode(next));
            // Keeps the newer shot, so the result is the second shot of the matching pair, or the
            // last shot taken if no pair matched.
            base64 = next;
            if (stable) {
                break;
            }
        }
        return new StabilityResult(base64);
    }

    private String takeScreenshot(String url) {
        try {
            // The WebDriver answer carries the base64 PNG in value; if value is absent, get
            // returns null and getAsString throws NullPointerException.
            return httpHandler.get(url).get("value").getAsString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BufferedImage decode(String base64) {
        try {
            // The MIME decoder skips line breaks and any other characters outside the base64
            // alphabet.
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean sameScreen(BufferedImage a, BufferedImage b) {
        // Shots of different sizes always count as different screens, however alike their pixels
        // are.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        long changed = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    changed++;
                }
            }
        }
        // The allowance scales with area: a 360 by 640 shot has 230,400 pixels, so up to 230 of
        // them may differ (0.001 × 230,400 = 230.4).
        return changed <= MAX_CHANGED_SHARE * a.getWidth() * a.getHeight();
    }

    @Getter
    @AllArgsConstructor
    public static class StabilityResult {
        /**
         * The base64 text exactly as the server returned it, not re-encoded from a decoded image.
         */
        private final String originalScreenshotBase64;
    }
}
