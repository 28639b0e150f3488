package app.bridge;

import org.json.JSONObject;

/**
 * Adds nothing to DispatchEvent; a null payload is accepted unchanged.
 */
public class DispatchEventB extends DispatchEvent {
    public DispatchEventB(JSONObject payload){
        super(payload);
    }
}
