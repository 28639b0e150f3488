/*
 * Holds a JSON payload and turns it into a JavaScript line that fires a window CustomEvent with
 * the payload as detail. The accessors fall back to empty values when the payload is null.
 */
package app.bridge;

import app.nautilus.NautilusApp;
import org.json.JSONObject;

public abstract class DispatchEvent {

    private JSONObject payload;

    public DispatchEvent(JSONObject payload){
        this.payload = payload;
    }
    // U+2028 and U+2029 are line terminators in JavaScript and would break the generated script
    private String escapeLineSeparators(String str) {
        if (str == null) {
            return null;
        }
        return str
                .replace(String.valueOf('\u2028'), "\\u2028")
                .replace(String.valueOf('\u2029'), "\\u2029");
    }
    public String getDest(){
        if(payload != null){
            // optString yields an empty string when the key is absent.
            return payload.optString("dest");
        }
        return "";
    }

    public JSONObject getPayload(){
        // A fresh object is returned for a null payload, so changes to it are not stored.
        return payload == null ? new JSONObject() : payload;
    }

    public String getName(){
        if(payload != null){
            return payload.optString("name");
        }
        return "";
    }

    // Builds a script that dispatches the payload as a CustomEvent on window
    public String toScript(){
        // Stays null for a null payload, and escapeLineSeparators passes null through, so the
        // method returns null.
        String script = null;
        try{
            if(payload != null){
                // The event type string comes from an app resource, and the detail is the
                // payload's JSON text.
                script = String.format(
                        "window.dispatchEvent(new CustomEvent(\'%s\', { detail: %s }));",
                        NautilusApp.getInstance().getString(2131886137),
                        payload.toString()
                );
            }
        }catch (Throwable e){
            // Any failure, including fetching the app instance, is printed and leaves script null.
            e.printStackTrace();
        }
        return escapeLineSeparators(script);
    }
}
