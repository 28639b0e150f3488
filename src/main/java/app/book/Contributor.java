/*
 * Holds a contributor's name and role read from JSON; missing keys give empty strings, and null
 * JSON leaves both null.
 */
package app.book;

import org.json.JSONObject;

public class Contributor {
   public String name;
   public String role;

   public Contributor(JSONObject json) {
      if(json != null) {
         this.name = json.optString("name");
         this.role = json.optString("role");
      }

   }
}
