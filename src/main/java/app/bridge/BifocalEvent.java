/*
 * Wraps a JSON payload as a DispatchEvent and adds no behavior.
 */
package app.bridge;

import org.json.JSONObject;

public class BifocalEvent extends DispatchEvent {
    public BifocalEvent(JSONObject payload){
        super(payload);
    }
}
