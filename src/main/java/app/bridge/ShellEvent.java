/*
 * Wraps a JSON payload as a DispatchEvent and adds no behavior.
 */
package app.bridge;

import org.json.JSONObject;

public class ShellEvent extends DispatchEvent {
    public ShellEvent(JSONObject payload){
        super(payload);
    }
}
