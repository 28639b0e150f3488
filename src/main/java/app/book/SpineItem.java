package app.book;

import org.json.JSONObject;

/**
 * One part of a book's spine. href is the part's address under the book's base URL, path the key
 * that table-of-contents entries name (href when the item gives none); duration and offset are in
 * milliseconds, the JSON duration in seconds.
 */
public class SpineItem {
   public int index;
   public String href;
   public String path;
   public int duration;
   public int offset;

   public SpineItem(JSONObject json) {
      this.href = json.optString("href");
      this.path = json.optString("path", this.href);
      this.duration = (int)(json.optDouble("duration", 0.0D) * 1000.0D);
   }
}
