/*
 * Wraps a JSON payload as a DispatchEvent and adds no behavior.
 */
package app.bridge;

import org.json.JSONObject;

public class ClientEvent extends DispatchEvent {
    public ClientEvent(JSONObject payload){
        super(payload);
    }
}
