package app.store;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The values a DataStore scope holds: one entry per scope, its keys in values.
 */
public class ConfigEntry {
    public String scope;
    public Map<String, Object> values = new HashMap<>();

    public ConfigEntry() {
    }

    // The reply body of bank:read; a null value is sent as JSON null
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            try {
                json.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
            } catch (Throwable ignored) {
            }
        }
        return json;
    }
}
