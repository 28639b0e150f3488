package app.bridge;

import org.json.JSONObject;

/**
 * Adds nothing to DispatchEvent; a null payload is accepted unchanged.
 */
public class DispatchEventF extends DispatchEvent {
    public DispatchEventF(JSONObject payload){
        super(payload);
    }
}
