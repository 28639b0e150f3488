package app.bridge;

import org.json.JSONObject;

/**
 * Adds nothing to DispatchEvent; a null payload is accepted unchanged.
 */
public class DispatchEventA extends DispatchEvent {
    public DispatchEventA(JSONObject payload){
        super(payload);
    }
}
