/*
 * Loads a book's manifest JSON, first from the roster resource cache and otherwise over HTTP. It
 * turns the manifest into a spine of timed items and, for audiobooks, a table of contents and a
 * contributor list. The constructor runs the whole load, so every other method sees parsed state.
 * Spine offsets are running totals of durations, which lets a time within one item become a
 * whole-book time. currentSpine, set by seekToHref, drives toGlobalTime, getNextHref and
 * dispatchProgress. Bookmarks and saved positions are read from the app store under bankScope.
 */
package app.book;

import app.bridge2.DiagnosticLog;
import app.bridge2.ErrorInfo;
import app.bridge2.IoUtils;
import app.nautilus.NautilusApp;
import app.roster.CachedResponse;
import app.roster.Roster;
import app.store.ConfigEntry;

import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebResourceResponse;

import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenBook {
   /**
    * The sum of all spine durations, set in load.
    */
   private long accumulatedTime = 0L;
   private String baseUrl;
   public String bankScope;
   public String bonafides;
   public String bookTitle;
   /**
    * Index into toc of the entry around the last reported progress; -1 means there is none.
    */
   public int bookmarkIndex = -1;
   public int currentSpine;
   private List creators;
   private Date expDate = null;
   /**
    * Stays true only when the manifest came from the cache and its roster group is complete.
    */
   private boolean fromCache = false;
   private ErrorInfo error;
   private NautilusApp nautilus;
   public String renditionFormat;
   /**
    * Epoch seconds when playing began; 0 outside a session.
    */
   private long sessionStart = 0L;
   public List<SpineItem> spine = new ArrayList<>();
   public List<TocEntry> toc = new ArrayList<>();
   private String url;

   public OpenBook(String url) {
      this(null, url);
   }

   public OpenBook(String baseUrl, String url) {
      this.url = url;
      if(baseUrl != null) {
         this.baseUrl = baseUrl;
      } else {
         this.baseUrl = baseUrlOf(url);
      }

      this.nautilus = NautilusApp.getInstance();
      // On a cache miss this makes a network request on the calling thread.
      this.load();
   }

   public static String baseUrlOf(String url) {
      Uri uri = Uri.parse(url);
      return String.format("%s://%s/", uri.getScheme(), uri.getHost());
   }

   private void load() {
      JSONObject json = this.fetchJsonFromCache();
      // This is provisional; it is confirmed against the roster group below.
      this.fromCache = json != null;
      if(json == null) {
         json = this.fetchJsonFromNetwork();
      }

      if(json != null) {
         this.parseBook(json);
         int total;
         Iterator iterator;
         SpineItem item;
         if(this.spine != null) {
            iterator = this.spine.iterator();

            // Each offset is the running total of earlier durations: durations 30, 45 and 20 give
            // offsets 0, 30 and 75, and an accumulatedTime of 95.
            for(total = 0; iterator.hasNext(); total += item.duration) {
               item = (SpineItem)iterator.next();
               item.offset = total;
            }

            this.accumulatedTime = total;
         }

         if(this.fromCache) {
            try {
               // The last spine item's URL locates the cached roster group. The book counts as
               // cached only when that group is complete, and as not cached when no group is
               // found.
               Pair<Roster, CachedResponse> entry = this.nautilus.rosterManager.findPlayableEntry(this.baseUrl + this.spine.get(this.spine.size() - 1).href);
               if(entry != null) {
                  Roster group = entry.first;
                  group.entries = this.nautilus.store.getEntries(group.localId);
                  this.fromCache = group.isComplete();
                  return;
               }

               this.fromCache = false;
            } catch (Throwable e) {
               DiagnosticLog.logException(2023, e);
            }
         }
      }

   }

   /**
    * Takes the expiry from the title-list entry whose openbook URL matches. When the list has no
    * value, it uses the current title instead. If neither matches, expDate stays null.
    */
   private void loadExpDate() {
      try {
         String bookUrl = this.getUrl();
         if(this.nautilus.titleList.getValue() != null) {
            Iterator iterator = this.nautilus.titleList.getValue().iterator();

            while(iterator.hasNext()) {
               TitleMetadata metadata = (TitleMetadata)iterator.next();
               if(metadata.openbookUrl.equals(bookUrl)) {
                  this.expDate = metadata.expireDate;
                  return;
               }
            }
         } else {
            TitleMetadata current = this.nautilus.currentTitle;
            if(current != null && bookUrl.equals(this.nautilus.currentTitle.openbookUrl)) {
               this.expDate = this.nautilus.currentTitle.expireDate;
               return;
            }
         }
      } catch (Throwable e) {
         DiagnosticLog.logException(2013, e);
      }

   }

   private JSONObject fetchJsonFromCache() {
      WebResourceResponse response = this.nautilus.rosterResources.getCachedResponse(this.url);
      // Returns null when nothing is cached for this URL.
      return response != null?this.readJson(response.getData()):null;
   }

   /**
    * Reads the stream as UTF-8 and joins its lines without separators before parsing one JSON
    * object. Any read or parse failure yields null. Closing the reader also closes the stream.
    */
   private JSONObject readJson(InputStream stream) {
      BufferedReader reader = null;
      JSONObject json = null;
      if(stream != null) {
         try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder();

            while(true) {
               String line = reader.readLine();
               if(line == null) {
                  json = new JSONObject(builder.toString());
                  break;
               }

               builder.append(line);
            }
         } catch (Throwable e) {
            DiagnosticLog.logException(2012, e);
         } finally {
            if(reader != null) {
               try {
                  reader.close();
               } catch (Throwable e) {
               }
            }

         }
      }

      return json;
   }

   /**
    * Returns null when offline or when the URL is empty. A non-200 response or an exception
    * records an ErrorInfo for getError, with code 0 for exceptions.
    */
   private JSONObject fetchJsonFromNetwork() {
      boolean connected = this.nautilus.isNetworkConnected();
      JSONObject json = null;
      if(connected) {
         String bookUrl = this.url;
         if(bookUrl != null && bookUrl.length() > 0) {
            HttpURLConnection connection = null;

            try {
               connection = (HttpURLConnection)(new URL(this.url)).openConnection();
               // Connect and read each time out after 15 seconds.
               connection.setConnectTimeout(15000);
               connection.setReadTimeout(15000);
               connection.connect();
               int responseCode = connection.getResponseCode();
               if(responseCode == 200) {
                  json = this.readJson(connection.getInputStream());
               } else {
                  this.error = new ErrorInfo("fetching openbook.json", responseCode, null);
               }

               if(NautilusApp.isDebuggable()) {
                  Log.i("nautilus", String.format("%s - %s", responseCode, this.url));
               }
            } catch (Throwable e) {
               this.error = new ErrorInfo("fetching openbook.json", 0, e);
               DiagnosticLog.logException(2011, e);
            } finally {
               IoUtils.disconnect(connection);
            }

            return json;
         }
      }

      return null;
   }

   /**
    * Scans toc for entries of the given spine item. It stops at the first one starting after
    * offsetMillis and returns the index just before it; otherwise it returns the last matching
    * entry, or -1 when none match. With spine-2 entries at toc indexes 4 and 5 starting at 0 and
    * 60000, offset 30000 gives 4 and offset 90000 gives 5.
    */
   private int findBookmarkIndex(int spineIndex, long offsetMillis) {
      int found = -1;

      for(int i = 0; i < this.toc.size(); ++i) {
         TocEntry entry = this.toc.get(i);
         if(entry.spineIndex == spineIndex) {
            if(entry.offsetMillis > offsetMillis) {
               found = i - 1;
               break;
            }

            found = i;
         }
      }

      return found;
   }

   /**
    * Only the first stored record for this book's scope is used; null means no position has been
    * saved.
    */
   public ReadingPosition getPosition() {
      List records = this.nautilus.store.read(this.bankScope, "possession:position");
      ReadingPosition position;
      if(records != null && records.size() > 0) {
         position = new ReadingPosition((ConfigEntry)records.get(0));
      } else {
         position = null;
      }

      return position;
   }

   public String getBaseUrl() {
      return this.baseUrl;
   }

   public List<TocEntry> getBookmarks() {
      ArrayList bookmarks = new ArrayList();

      try {
         List records = this.nautilus.store.read(this.bankScope, "possession:marks");
         if(records != null && records.size() > 0) {
            // The marks record holds a JSON string whose audiomarks array lists the bookmarks.
            JSONArray marks = (new JSONObject((String)((ConfigEntry)records.get(0)).values.get("possession:marks"))).getJSONArray("audiomarks");

            for(int i = 0; i < marks.length(); ++i) {
               JSONObject mark = marks.getJSONObject(i);
               TocEntry bookmark = new TocEntry();
               bookmark.spineIndex = mark.getInt("spinePosition");
               bookmark.offsetMillis = mark.getLong("componentMilliseconds");
               // An out-of-range spinePosition throws and stops the loop; bookmarks already built
               // are still sorted and returned.
               bookmark.path = this.spine.get(bookmark.spineIndex).href;
               bookmark.percent = mark.getDouble("percentageOfBook");
               if(!mark.isNull("note")) {
                  bookmark.note = mark.optString("note");
               }

               // The title comes from the toc entry the mark falls in, or is "Bookmark" when there
               // is none.
               int tocIndex = this.findBookmarkIndex(bookmark.spineIndex, bookmark.offsetMillis);
               if(tocIndex > -1) {
                  bookmark.title = this.toc.get(tocIndex).title;
               } else {
                  bookmark.title = "Bookmark";
               }

               bookmarks.add(bookmark);
            }
         }
      } catch (Throwable e) {
         DiagnosticLog.logException(2019, e);
      }

      // Sorted by spine index, then by offset.
      Collections.sort(bookmarks, new PositionComparator());
      return bookmarks;
   }

   /**
    * Adds the current item's offset, so offset 30000 plus 5000 gives 35000. Returns 0 when
    * currentSpine is past the spine.
    */
   public long toGlobalTime(long millis) {
      if(this.spine != null && this.spine.size() > this.currentSpine) {
         millis += this.spine.get(this.currentSpine).offset;
      } else {
         millis = 0L;
      }

      return millis;
   }

   /**
    * Asks the server's possession endpoint under baseUrl for the saved position. Returns null when
    * offline, on a non-200 response, on failure, or when the reply has no non-null position. The
    * result is tagged with this book's scope.
    */
   public ReadingPosition fetchPosition() {
      ReadingPosition position = null;
      if(this.nautilus.isNetworkConnected()) {
         HttpURLConnection connection = null;

         try {
            connection = (HttpURLConnection)(new URL(this.baseUrl + "_d/possession")).openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            if(connection.getResponseCode() == 200) {
               JSONObject json = this.readJson(connection.getInputStream());
               if(json != null && json.has("position") && !json.isNull("position")) {
                  position = new ReadingPosition(json.getJSONObject("position"));
                  position.scope = this.bankScope;
               }
            }
         } catch (Throwable e) {
            DiagnosticLog.logException(2010, e);
         } finally {
            IoUtils.disconnect(connection);
         }

         return position;
      } else {
         return null;
      }
   }

   public long getAccumulatedTime() {
      return this.accumulatedTime;
   }

   public ErrorInfo getError() {
      return this.error;
   }

   public TocEntry findBookmark(int spineIndex, long offsetMillis) {
      int index = this.findBookmarkIndex(spineIndex, offsetMillis);
      TocEntry entry;
      if(index < 0) {
         entry = null;
      } else {
         entry = this.toc.get(index);
      }

      return entry;
   }

   public String getNextHref() {
      String href = null;
      // Null when the current item is the last one.
      if(this.spine != null && this.currentSpine < this.spine.size() - 1) {
         href = this.spine.get(this.currentSpine + 1).href;
      }

      return href;
   }

   public String getUrl() {
      return this.url;
   }

   public boolean isAudiobook() {
      return this.renditionFormat != null && this.renditionFormat.equalsIgnoreCase("audiobook");
   }

   public boolean isFromCache() {
      return this.fromCache;
   }

   /**
    * The expiry is loaded lazily. A missing or non-positive date never counts as expired.
    */
   public boolean isExpired() {
      if(this.expDate == null) {
         this.loadExpDate();
      }

      Date date = this.expDate;
      return date != null && date.getTime() > 0L && this.expDate.getTime() < System.currentTimeMillis();
   }

   /**
    * A book is usable only with a base URL, a rendition format and no expiry, plus either a
    * complete cached copy or a network connection.
    */
   public boolean isUsable() {
      boolean usable;
      if(this.baseUrl != null && this.renditionFormat != null && !this.isExpired()) {
         if(this.isFromCache()) {
            usable = true;
         } else {
            usable = this.nautilus.isNetworkConnected();
         }
      } else {
         usable = false;
      }

      return usable;
   }

   public void parseBook(JSONObject json) {
      if(json != null) {
         try {
            this.bonafides = json.optString("-odread-bonafides-d");
            if(json.has("baseUrl")) {
               this.baseUrl = json.getString("baseUrl");
            }

            if(json.has("url")) {
               this.url = json.getString("url");
            }

            if(json.has("expDate")) {
               this.expDate = new Date(json.getLong("expDate"));
            }

            this.bankScope = json.optString("-odread-bank-scope");
            this.renditionFormat = json.optString("rendition-format");
            // A missing spine throws and ends parsing; the fields set above it stay set.
            JSONArray spineArray = json.getJSONArray("spine");

            for(int i = 0; i < spineArray.length(); ++i) {
               JSONObject itemJson = spineArray.getJSONObject(i);
               SpineItem item = new SpineItem(itemJson);
               // The spine index is recorded so toc entries can map back to it.
               item.index = i;
               this.spine.add(item);
            }

            if(json.has("title") && !json.isNull("title")) {
               this.bookTitle = json.getJSONObject("title").optString("main");
            }

            if(this.isAudiobook()) {
               try {
                  if(json.has("nav") && !json.isNull("nav")) {
                     // The toc is parsed in its own try block, so a malformed toc does not stop
                     // creators from being read.
                     JSONArray tocArray = json.optJSONObject("nav").getJSONArray("toc");

                     for(int i = 0; i < tocArray.length(); ++i) {
                        JSONObject entryJson = tocArray.getJSONObject(i);
                        TocEntry entry = new TocEntry(entryJson);
                        Iterator iterator = this.spine.iterator();

                        while(iterator.hasNext()) {
                           SpineItem item = (SpineItem)iterator.next();
                           // Toc paths are matched to spine paths and rewritten to the item's
                           // href. Entries with no matching item keep their path and a spineIndex
                           // of 0.
                           if(item.path.equals(entry.path)) {
                              entry.spineIndex = item.index;
                              entry.path = item.href;
                              break;
                           }
                        }

                        this.toc.add(entry);
                     }
                  }
               } catch (Throwable e) {
                  DiagnosticLog.logException(2020, e);
               }

               // creators is filled only for audiobooks and stays null otherwise.
               this.creators = new ArrayList();

               try {
                  if(json.has("creator") && !json.isNull("creator")) {
                     JSONArray creatorArray = json.getJSONArray("creator");

                     for(int i = 0; i < creatorArray.length(); ++i) {
                        Contributor contributor = new Contributor(creatorArray.getJSONObject(i));
                        this.creators.add(contributor);
                     }
                  }
               } catch (Throwable e) {
                  DiagnosticLog.logException(2021, e);
               }
            }
         } catch (Throwable e) {
            DiagnosticLog.logException(2009, e);
         }
      }

   }

   /**
    * Only positive offsets are reported. A session starts at the first report while playing and is
    * reset to 0 by any report while not playing. arg1 is 1 only when neither playing nor paused.
    * dispatchMessage handles the message on the calling thread rather than queueing it.
    */
   public void dispatchProgress(long offsetMillis, boolean playing, boolean paused) {
      if(offsetMillis > 0L) {
         this.bookmarkIndex = this.findBookmarkIndex(this.currentSpine, offsetMillis);
         // Epoch seconds.
         long now = System.currentTimeMillis() / 1000L;
         if(playing && this.sessionStart == 0L) {
            this.sessionStart = now;
         }

         SpineItem item = this.spine.get(this.currentSpine);
         ReadingPosition position = new ReadingPosition(this.bankScope, this.baseUrl, item.index, offsetMillis, item.duration, item.offset, this.accumulatedTime, this.sessionStart, now);
         Message message = new Message();
         message.obj = position;
         message.arg1 = !playing && !paused?1:0;
         this.nautilus.mainHandler.dispatchMessage(message);
         if(!playing) {
            this.sessionStart = 0L;
         }
      }

   }

   /**
    * Selects the first spine item whose href is a suffix of href, so a full URL matches a relative
    * href. No match leaves currentSpine unchanged.
    */
   public void seekToHref(String href) {
      if(href != null) {
         for(int i = 0; i < this.spine.size(); ++i) {
            if(href.endsWith(this.spine.get(i).href)) {
               this.currentSpine = i;
               break;
            }
         }
      }

   }
}
