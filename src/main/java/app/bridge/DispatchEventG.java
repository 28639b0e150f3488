package app.bridge;

import org.json.JSONObject;

/**
 * Adds nothing to DispatchEvent; a null payload is accepted unchanged.
 */
public class DispatchEventG extends DispatchEvent {
    public DispatchEventG(JSONObject payload){
        super(payload);
    }
}
