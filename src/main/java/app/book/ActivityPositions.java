/*
 * Holds a reading-activity report: a list of ReadingPosition records, other named JSON arrays of
 * activity, and decree, scope and base URL strings. It can be built empty, built from JSON shaped
 * like the output of toJson(true), or filled from the current request through loadFromSettings.
 * merge folds in another report by taking its strings and appending its positions and arrays.
 * toJson rebuilds the same shape with an environment block added. The getters fall back to the
 * first position when scope or base URL are empty, and read times from the last position.
 */
package app.book;

import app.bridge2.DiagnosticLog;
import app.nautilus.NautilusApp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPositions {
   /**
    * The path has no leading slash, so the base URL must end in one, as the output of
    * OpenBook.baseUrlOf does.
    */
   private final String ACTIVITY_PATH = "_d/activity";
   private String baseUrl;
   private String decree;
   private String scope;
   /**
    * Holds every key under activities except position; mergeActivity appends into these arrays in
    * place.
    */
   private HashMap<String, JSONArray> activities;
   /**
    * Kept in arrival order; the getLast methods read the last element as the most recent position.
    */
   private List<ReadingPosition> positions;

   public ActivityPositions() {
      this.decree = "";
      this.scope = "";
      this.baseUrl = "";
      this.positions = new ArrayList();
      this.activities = new HashMap();
   }

   public ActivityPositions(JSONObject json) {
      this.decree = "";
      this.scope = "";
      this.baseUrl = "";
      this.positions = new ArrayList();
      this.activities = new HashMap();
      if(json != null) {
         try {
            // optString gives an empty string for a missing key, so these strings never become
            // null here.
            this.decree = json.optString("decree");
            this.scope = json.optString("scope");
            this.baseUrl = json.optString("baseUrl");
            // json is reused for the nested activities object; if it is missing or not an object,
            // positions and activities stay empty.
            json = json.optJSONObject("activities");
            if(json != null) {
               JSONArray positionArray = json.optJSONArray("position");
               if(positionArray != null) {
                  this.positions = new ArrayList();

                  for(int i = 0; i < positionArray.length(); ++i) {
                     // A non-object element throws and ends parsing; positions added before it are
                     // kept, but activities are not loaded.
                     this.positions.add(new ReadingPosition(positionArray.getJSONObject(i)));
                  }
               }

               Iterator keys = json.keys();

               while(keys.hasNext()) {
                  String key = (String)keys.next();
                  // position was handled above, so every other key must hold an array; a non-array
                  // value throws and the remaining keys are not read.
                  if(!key.equals("position")) {
                     this.activities.put(key, json.getJSONArray(key));
                  }
               }
            }
         } catch (Throwable e) {
            DiagnosticLog.logException(2027, e);
         }
      }

   }

   public String getActivityUrl() {
      String base;
      if(!TextUtils.isEmpty(this.baseUrl)) {
         base = this.baseUrl;
      } else if(this.positions.isEmpty()) {
         base = null;
      } else {
         base = this.positions.get(0).baseUrl;
      }

      StringBuilder builder = new StringBuilder();
      builder.append(base);
      builder.append(ACTIVITY_PATH);
      return builder.toString();
   }

   /**
    * Uses the same fallback order as getActivityUrl and returns null when neither source has a
    * scope.
    */
   public String getScope() {
      if(!TextUtils.isEmpty(this.scope)) {
         return this.scope;
      }

      if(this.positions.isEmpty()) {
         return null;
      }

      return this.positions.get(0).scope;
   }

   /**
    * Returns 0 when there are no positions.
    */
   public long getLastEndTime() {
      long endTime;
      if(this.positions.isEmpty()) {
         endTime = 0L;
      } else {
         endTime = this.positions.get(this.positions.size() - 1).endTime;
      }

      return endTime;
   }

   public String getDecree() {
      return this.decree;
   }

   /**
    * full adds the three top-level strings and is passed on to each position's toJson. The
    * environment block is added whether or not full is set.
    */
   public JSONObject toJson(boolean full) {
      JSONObject json = null;

      try {
         json = new JSONObject();
         if(full) {
            json.accumulate("decree", this.decree);
            json.accumulate("scope", this.scope);
            json.accumulate("baseUrl", this.baseUrl);
         }

         JSONObject environment = new JSONObject();
         environment.accumulate("deviceId", NautilusApp.getInstance().getChipId());
         // The default time zone's offset at this instant, in seconds, including any daylight
         // saving in effect; UTC+2 gives 7200.
         environment.accumulate("timezoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
         json.accumulate("environment", environment);
         JSONObject activitiesJson = new JSONObject();
         // The position key is left out entirely when there are no positions.
         if(!this.positions.isEmpty()) {
            JSONArray positionArray = new JSONArray();
            Iterator iterator = this.positions.iterator();

            while(iterator.hasNext()) {
               positionArray.put(((ReadingPosition)iterator.next()).toJson(full));
            }

            activitiesJson.accumulate("position", positionArray);
         }

         Iterator keys = this.activities.keySet().iterator();

         while(keys.hasNext()) {
            String key = (String)keys.next();
            activitiesJson.accumulate(key, this.activities.get(key));
         }

         json.accumulate("activities", activitiesJson);
         return json;
      } catch (Throwable e) {
         DiagnosticLog.logException(2102, e);
         // Returns whatever was filled in before the failure; it is null only if the object itself
         // was never created.
         return json;
      }
   }

   public HashMap getActivityMap() {
      return this.activities;
   }

   public List getPositions() {
      return this.positions;
   }

   public int getLastPosition() {
      int position;
      if(this.positions.isEmpty()) {
         position = 0;
      } else {
         position = this.positions.get(this.positions.size() - 1).position;
      }

      return position;
   }

   public long getLastStartTime() {
      long startTime;
      if(this.positions.isEmpty()) {
         startTime = 0L;
      } else {
         startTime = this.positions.get(this.positions.size() - 1).startTime;
      }

      return startTime;
   }

   /**
    * The other report's strings overwrite these even when they are empty. Positions go through
    * addPosition, so session collapsing applies, and arrays under keys that already exist are
    * appended to.
    */
   public void merge(ActivityPositions other) {
      this.scope = other.scope;
      this.baseUrl = other.baseUrl;
      this.decree = other.decree;
      Iterator iterator = other.getPositions().iterator();

      while(iterator.hasNext()) {
         this.addPosition((ReadingPosition)iterator.next());
      }

      HashMap otherActivities = other.getActivityMap();
      Iterator keys = otherActivities.keySet().iterator();

      while(keys.hasNext()) {
         String key = (String)keys.next();
         this.mergeActivity(key, (JSONArray)otherActivities.get(key));
      }

   }

   /**
    * A failure partway through leaves the fields that were already read set.
    */
   public void loadFromSettings() {
      try {
         this.scope = NautilusApp.getInstance().currentRequest.bankScope;
         this.baseUrl = NautilusApp.getInstance().currentRequest.getBaseUrl();
         this.decree = NautilusApp.getInstance().currentRequest.bonafides;
      } catch (Throwable e) {
         DiagnosticLog.logException(2103, e);
      }

   }

   /**
    * An existing array grows in place with the elements of values. A new key stores values itself,
    * so later merges into that key also change the caller's array.
    */
   public void mergeActivity(String key, JSONArray values) {
      JSONArray existing;
      try {
         if(this.activities.containsKey(key)) {
            existing = this.activities.get(key);

            for(int i = 0; i < values.length(); ++i) {
               existing.put(values.get(i));
            }

            return;
         }

         this.activities.put(key, values);
      } catch (Throwable e) {
         DiagnosticLog.logException(2101, e);
      }

   }

   // Consecutive positions of the same session replace the previous one and carry its count forward.
   public void addPosition(ReadingPosition position) {
      // Scope, base URL and decree are loaded from the current request when this report has no
      // scope yet and the position's scope matches the request's bank scope.
      if(TextUtils.isEmpty(this.scope) && !TextUtils.isEmpty(position.scope) && position.scope.equals(NautilusApp.getInstance().currentRequest.bankScope)) {
         this.loadFromSettings();
      }

      if(this.positions.isEmpty()) {
         this.positions.add(position);
      } else {
         ReadingPosition last = this.positions.get(this.positions.size() - 1);
         // A position with the same start time as the last one is dropped, as is any position
         // whose session start is zero or negative.
         if(last.startTime != position.startTime) {
            long session = position.sessionStart;
            if(session > 0L) {
               if(last.sessionStart != session) {
                  this.positions.add(position);
               } else {
                  // A count of zero stands for one new sample, so a last count of 3 gives 4. A
                  // nonzero count is added instead, so a last count of 3 and an incoming 2 give 5.
                  if(position.sessionCount == 0L) {
                     position.sessionCount = last.sessionCount + 1L;
                  } else {
                     long count = position.sessionCount;
                     position.sessionCount = last.sessionCount + count;
                  }

                  // If the last entry's count is zero, it is kept and the new position is
                  // appended; otherwise the new position replaces it, carrying the summed count.
                  if(last.sessionCount == 0L) {
                     this.positions.add(position);
                  } else {
                     this.positions.set(this.positions.size() - 1, position);
                  }
               }
            }
         }
      }

   }
}
