package app.bridge;

import org.json.JSONObject;

/**
 * Adds nothing to DispatchEvent; a null payload is accepted unchanged.
 */
public class DispatchEventC extends DispatchEvent {
    public DispatchEventC(JSONObject payload){
        super(payload);
    }
}
