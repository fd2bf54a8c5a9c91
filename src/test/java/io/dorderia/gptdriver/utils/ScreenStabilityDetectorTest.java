/*
 * Feeds ScreenStabilityDetector a fixed series of solid-colour 20 by 20 PNG screenshots through an
 * HttpHandler whose get is overridden to record each URL it is asked for. The test then checks
 * which screenshot comes back and how many were taken.
 */
package io.dorderia.gptdriver.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import io.dorderia.gptdriver.types.AppiumSessionConfig;
import org.junit.jupiter.api.Test;

class ScreenStabilityDetectorTest {
    /**
     * Builds a base64 PNG whose 400 pixels all have the given RGB colour.
     */
    private static String screen(int rgb) throws Exception {
        int[] pixels = new int[400];
        Arrays.fill(pixels, rgb);
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 20, 20, pixels, 0, 20);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @Test
    void returnsOnceTwoScreenshotsInARowAgree() throws Exception {
        // Red, green, then blue twice: the first matching pair is the third and fourth shots, so
        // the fifth, black, is never fetched.
        List<String> screens = List.of(screen(0xFF0000), screen(0x00FF00), screen(0x0000FF), screen(0x0000FF), screen(0));
        List<String> asked = new ArrayList<>();
        HttpHandler changingScreen = new HttpHandler(1) {
            @Override
            public JsonObject get(String url) {
                asked.add(url);
                JsonObject answer = new JsonObject();
                // The n-th call answers with the n-th screen, since asked already holds n URLs at
                // this point.
                answer.addProperty("value", screens.get(asked.size() - 1));
                return answer;
            }
        };
        // The base URL carries a path and ends in a slash; the expected URL below shows that
        // /wd/hub is kept and the slash is not doubled.
        AppiumSessionConfig config = AppiumSessionConfig.builder().serverUrl(new URL("http://127.0.0.1:1/wd/hub/")).build();
        config.setId("s1");

        assertEquals(screens.get(3), new ScreenStabilityDetector(config, changingScreen).getStableScreenshot().getOriginalScreenshotBase64());
        // Four shots mean three comparisons and three 250 ms delays before the loop stops.
        assertEquals(4, asked.size());
        assertEquals("http://127.0.0.1:1/wd/hub/session/s1/screenshot", asked.get(0));
    }
}
