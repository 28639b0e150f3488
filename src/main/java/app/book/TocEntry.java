/*
 * Describes a point in a book, used for toc entries and bookmarks. From JSON, a path such as
 * "part.mp3#12.5" splits into the path "part.mp3" and an offset of 12500 milliseconds. A missing
 * fragment or an unparsable number leaves the offset at 0.
 */
package app.book;

import org.json.JSONObject;

public class TocEntry {
   public String note;
   public long offsetMillis;
   public double percent;
   public String path;
   public int spineIndex;
   public String title;

   public TocEntry() {
      this.offsetMillis = 0L;
      this.percent = 0.0D;
   }

   public TocEntry(JSONObject json) {
      this.offsetMillis = 0L;
      this.percent = 0.0D;
      if(json != null) {
         this.path = json.optString("path");
         this.title = json.optString("title");
         if(this.path.contains("#")) {
            String[] parts = this.path.split("#");
            this.path = parts[0];
            if(parts.length > 1) {
               try {
                  this.offsetMillis = (long)(Double.parseDouble(parts[1]) * 1000.0D);
               } catch (Throwable e) {
               }
            }
         }
      }

   }
}
