/*
 * Wraps a JSON payload as a DispatchEvent and adds no behavior.
 */
package app.bridge;

import org.json.JSONObject;

public class AudioProxyEvent extends DispatchEvent {
    public AudioProxyEvent(JSONObject payload){
        super(payload);
    }
}
