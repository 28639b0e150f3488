package app.bridge;

import org.json.JSONObject;

/**
 * Adds nothing to DispatchEvent; a null payload is accepted unchanged.
 */
public class DispatchEventE extends DispatchEvent {
    public DispatchEventE(JSONObject payload){
        super(payload);
    }
}
