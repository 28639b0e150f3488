/*
 * Wraps a JSON payload as a DispatchEvent and adds no behavior.
 */
package app.bridge;

import org.json.JSONObject;

public class ScreenshotStateEvent extends DispatchEvent {
    public ScreenshotStateEvent(JSONObject payload){
        super(payload);
    }
}
