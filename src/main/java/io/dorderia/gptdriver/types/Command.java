/*
 * An HTTP request listed in an ExecuteResponse: its URL, method and JSON body.
 */
package io.dorderia.gptdriver.types;

import java.util.Map;

import io.dorderia.gptdriver.utils.HttpHandler;
import lombok.Getter;

@Getter
public class Command {
    private String url;
    private HttpHandler.Method method;
    private Map<String, Object> data;
}
