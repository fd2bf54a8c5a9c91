package io.dorderia.gptdriver.types;

import org.openqa.selenium.remote.RemoteWebDriver;

/** A step the caller performs on the driver itself instead of asking the model. */
@FunctionalInterface
public interface AppiumHandler {
    void handle(RemoteWebDriver driver) throws Exception;
}
