package app.book;

import app.store.ConfigEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reading position in a book: spine item (position), offset in that item in ms (endTime), when
 * it was taken in seconds (startTime) and the listening session it belongs to. Stored as
 * "possession:position" and sent in the activity's position list; toJson(false) leaves out scope
 * and base URL.
 */
public class ReadingPosition {
   public String scope;
   public String baseUrl;
   public int position;
   public long endTime;
   public long startTime;
   public long sessionStart;
   public long sessionCount;
   private double percentage;

   public ReadingPosition(JSONObject json) {
      this.scope = json.optString("scope", null);
      this.baseUrl = json.optString("baseUrl", null);
      this.position = json.optInt("spinePosition");
      this.endTime = json.optLong("componentMilliseconds");
      this.percentage = json.optDouble("percentageOfBook", 0.0D);
      this.startTime = json.optLong("timestamp");
      this.sessionStart = json.optLong("sessionStart");
      this.sessionCount = json.optLong("sessionCount");
   }

   public ReadingPosition(ConfigEntry entry) {
      this(parse((String)entry.values.get("possession:position")));
   }

   public ReadingPosition(String scope, String baseUrl, int position, long offsetMillis, int duration, int offset, long totalMillis, long sessionStart, long now) {
      this.scope = scope;
      this.baseUrl = baseUrl;
      this.position = position;
      this.endTime = offsetMillis;
      this.percentage = totalMillis > 0L ? (double)(offset + offsetMillis) / (double)totalMillis : 0.0D;
      this.startTime = now;
      this.sessionStart = sessionStart;
   }

   private static JSONObject parse(String text) {
      try {
         return new JSONObject(text);
      } catch (JSONException e) {
         throw new IllegalArgumentException(e);
      }
   }

   public JSONObject toJson(boolean full) {
      JSONObject json = new JSONObject();
      try {
         if(full) {
            json.putOpt("scope", this.scope);
            json.putOpt("baseUrl", this.baseUrl);
         }
         json.put("spinePosition", this.position);
         json.put("componentMilliseconds", this.endTime);
         json.put("percentageOfBook", this.percentage);
         json.put("timestamp", this.startTime);
         json.put("sessionStart", this.sessionStart);
         json.put("sessionCount", this.sessionCount);
      } catch (Throwable ignored) {
      }
      return json;
   }
}
