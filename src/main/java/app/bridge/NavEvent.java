/*
 * Wraps a JSON payload as a DispatchEvent and adds no behavior.
 */
package app.bridge;

import org.json.JSONObject;

public class NavEvent extends DispatchEvent {
    public NavEvent(JSONObject payload){
        super(payload);
    }
}
