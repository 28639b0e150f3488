/*
 * Collects reading positions per scope and delivers them to each scope's activity URL. Handler
 * messages and dispatch events add positions to a per-scope cache, which loadScope fills from the
 * store's "shell" group. persistOrSend then posts the data on one background thread when the
 * network is up, or writes it to the store otherwise. removeScope clears a delivered or
 * 4xx-rejected scope from both cache and store. flushPending can resend stored scopes, and a
 * pending event can report them to another page. The synchronized methods guard the cache shared
 * between callers and the sender thread.
 */
package app.nautilus;

import app.book.ActivityPositions;
import app.book.ReadingPosition;

import app.bridge2.DiagnosticLog;
import app.bridge2.IoUtils;

import app.store.ConfigEntry;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NautilusHandler extends Handler {
    private NautilusApp app = NautilusApp.getInstance();
    /**
     * One thread, so queued sends run one at a time in submission order, off the handler thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Both timestamps start at construction, so unforced positions neither save nor send until the
     * first delay has passed.
     */
    private long lastSaveMillis = System.currentTimeMillis();
    private long lastSendMillis = System.currentTimeMillis();
    /**
     * Throttle windows: shortDelayMs gates savePossession and longDelayMs gates persistOrSend.
     * Example: an unforced position 30 s after the last send is only cached; one at 61 s is sent
     * or stored.
     */
    private int shortDelayMs = 5000;
    private int longDelayMs = 60000;
    /**
     * Positions by scope; loadScope fills it, removeScope clears both it and the stored copy. The
     * synchronized methods share it with the executor.
     */
    private HashMap<String, ActivityPositions> pendingScopes = new HashMap<>();

    public NautilusHandler(Looper looper) {
        super(looper);
    }

    // Positions that came in after the body was sent keep the scope for the next send.
    private synchronized void removeScope(String scope, String sent) {
        ActivityPositions cached = this.pendingScopes.get(scope);
        // A missing cache entry counts as a match, so resending a stored copy still clears it. A
        // changed serialization means new positions arrived, and both copies stay.
        if (cached != null && !cached.toJson(false).toString().equals(sent)) {
            return;
        }
        this.pendingScopes.remove(scope);
        // Removing the stored copy too keeps a later loadScope from reloading positions already
        // delivered.
        this.app.store.remove("shell", scope);
    }

    /**
     * Returns the cached instance itself, so callers change the cache directly. On a miss it
     * parses the first stored entry's value under the scope key. An unreadable value is logged as
     * 2021 and replaced by an empty ActivityPositions. Either way the result is cached, so the
     * store is read once per scope until removeScope clears it. Called only from synchronized
     * methods.
     */
    private ActivityPositions loadScope(String scope) {
        ActivityPositions loaded = null;
        if (this.pendingScopes.containsKey(scope)) {
            return this.pendingScopes.get(scope);
        }
        List<ConfigEntry> entries = this.app.store.read("shell", scope);
        if (entries != null && entries.size() > 0) {
            try {
                loaded = new ActivityPositions(new JSONObject((String) entries.get(0).values.get(scope)));
            } catch (Throwable e) {
                DiagnosticLog.logException(2021, e);
            }
        }
        ActivityPositions result = loaded;
        if (loaded == null) {
            result = new ActivityPositions();
        }
        this.pendingScopes.put(scope, result);
        return result;
    }

    // Sends or stores the positions when forced or once the send interval has passed
    private void persistOrSend(ActivityPositions activityPositions, boolean force) {
        if (force || this.lastSendMillis + this.longDelayMs < System.currentTimeMillis()) {
            // Both branches update lastSendMillis, so an offline save also restarts the 60 s
            // window.
            if (this.app.isNetworkConnected()) {
                sendToServer(activityPositions);
            } else {
                saveLocally(activityPositions);
            }
        }
    }

    /**
     * Dispatched positions are merged into the scope's cached copy and always sent with force,
     * bypassing the send interval. A null argument is only logged as 2017, as is any exception.
     */
    private synchronized void handleDispatch(ActivityPositions activityPositions) {
        try {
            if (activityPositions != null) {
                ActivityPositions scopePositions = loadScope(activityPositions.getScope());
                scopePositions.merge(activityPositions);
                // Stored under the merged object's own scope; when loadScope returned the cached
                // instance, this puts the same object back.
                this.pendingScopes.put(scopePositions.getScope(), scopePositions);
                persistOrSend(scopePositions, true);
            } else {
                DiagnosticLog.logMessage(2017, "dervish data is null");
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(2017, e);
        }
    }

    /**
     * Two separate throttles apply. The single position is saved through savePossession at most
     * every 5 s, but it is always added to the scope's cache, and persistOrSend decides whether
     * the whole set goes out. force bypasses both; a null position is ignored.
     */
    private synchronized void handlePosition(ReadingPosition position, boolean force) {
        if (position != null) {
            if (force || this.lastSaveMillis + this.shortDelayMs < System.currentTimeMillis()) {
                savePossession(position);
            }
            ActivityPositions scopePositions = loadScope(position.scope);
            scopePositions.addPosition(position);
            persistOrSend(scopePositions, force);
        }
    }

    private void sendToServer(ActivityPositions activityPositions) {
        if (NautilusApp.isDebuggable()) {
            Log.i("nautilus", "send Dervish activity");
        }
        // Stamped before the request runs, so a failing or unreachable server still counts against
        // the send interval.
        this.lastSendMillis = System.currentTimeMillis();
        // Serialized on the caller's thread, before positions can be added to it.
        final String body = activityPositions.toJson(false).toString();
        // The request runs on the executor, where activityPositions is still read for the URL, the
        // decree header and the log counts; only the body was fixed beforehand.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream outputStream = null;
                HttpURLConnection connection = null;
                try {
                    if (activityPositions != null) {
                        String activityUrl = activityPositions.getActivityUrl();
                        // Only URLs starting with http, which includes https, are posted; anything
                        // else sends nothing and leaves cache and store as they are.
                        if (activityUrl != null && activityUrl.startsWith("http")) {
                            // Encoded first so the length given to setFixedLengthStreamingMode
                            // counts bytes, not characters.
                            byte[] bytes = body.getBytes("UTF-8");
                            connection = (HttpURLConnection) new URL(activityUrl).openConnection();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            String decree = activityPositions.getDecree();
                            if (decree != null) {
                                connection.setRequestProperty("X-Dervish-Decree", decree);
                            }
                            connection.setDoOutput(true);
                            // Streams with a known Content-Length instead of buffering the whole
                            // body.
                            connection.setFixedLengthStreamingMode(bytes.length);
                            // Connect and read each time out after 15 s; a timeout throws into the
                            // catch below, which stores the positions.
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(15000);
                            outputStream = connection.getOutputStream();
                            outputStream.write(bytes);
                            outputStream.flush();
                            outputStream.close();
                            // Waits for the server's reply; an IOException here is handled by the
                            // catch.
                            int responseCode = connection.getResponseCode();
                            // 2xx and 304 count as delivered; the scope is dropped from the cache
                            // and the store unless positions came in since.
                            if ((responseCode >= 200 && responseCode < 300) || responseCode == 304) {
                                if (NautilusApp.isDebuggable()) {
                                    Log.i("nautilus", "Dervish activity sent.");
                                }
                                DiagnosticLog.logMessage(2014, String.format("sync position success. response: %s, scope: %s, activityCount: %s, positionCount: %s, lastTimestamp: %s, lastSpinePosition %s, lastComponentMs %s ", responseCode, activityPositions.getScope(), activityPositions.getActivityMap().size(), activityPositions.getPositions().size(), activityPositions.getLastStartTime(), activityPositions.getLastPosition(), activityPositions.getLastEndTime()));
                                if (NautilusApp.isDebuggable()) {
                                    DiagnosticLog.logMessage(2014, body);
                                }
                                NautilusHandler.this.removeScope(activityPositions.getScope(), body);
                                closeAll(outputStream, connection);
                                return;
                            }
                            // Every code outside the success set is reported with its URL before
                            // the 4xx check.
                            NautilusHandler.this.reportDeliveryFailure(activityUrl, responseCode);
                            DiagnosticLog.logMessage(2014, String.format("sync position fail. response: %s %s", responseCode, body));
                            // Client errors will not succeed on retry, so the scope is dropped
                            if (responseCode >= 400 && responseCode < 500) {
                                NautilusHandler.this.removeScope(activityPositions.getScope(), body);
                            }
                            // Other codes, such as 5xx, keep the cached and stored positions, so
                            // the next send includes them again.
                            closeAll(outputStream, connection);
                            return;
                        }
                        closeAll(outputStream, null);
                        return;
                    }
                    closeAll(outputStream, null);
                } catch (Throwable e) {
                    try {
                        NautilusHandler.this.saveLocally(activityPositions);
                        DiagnosticLog.logMessage(2014, "sync position error.");
                        DiagnosticLog.logException(2014, e);
                    } finally {
                        closeAll(outputStream, connection);
                    }
                }
            }

            // Called on every exit from run, so the stream and connection are released on each
            // path.
            private void closeAll(OutputStream outputStream, HttpURLConnection connection) {
                IoUtils.closeQuietly(outputStream);
                IoUtils.disconnect(connection);
            }
        });
    }

    /**
     * Builds {url, statusCode} details for the diagnostic log; errors while building or logging go
     * to code 2018.
     */
    private void reportDeliveryFailure(String url, int statusCode) {
        try {
            JSONObject details = new JSONObject();
            details.accumulate("url", url);
            details.accumulate("statusCode", statusCode);
            DiagnosticLog.logDiagnosticError("NautilusHandler sendDervishActivity", "Failed to deliver to Dervish.", false, details);
        } catch (Throwable e) {
            DiagnosticLog.logException(2018, e);
        }
    }

    /**
     * Reads every entry in the "shell" group. With a null source, each stored scope is resent
     * through sendToServer. Otherwise the stored "activities" are collected by activity URL,
     * narrowed to activityNames when given, and routed to source as a "dervish:activity:pending"
     * event. accumulate turns a repeated URL into an array, so two stored scopes sharing a URL
     * give that key a two-element array. An unreadable entry is logged as 2019 and skipped.
     */
    private void collectPending(String source, List<String> activityNames) {
        try {
            JSONObject pending = new JSONObject();
            List<ConfigEntry> entries = this.app.store.read("shell", null);
            if (entries != null && entries.size() > 0) {
                for (ConfigEntry entry : entries) {
                    for (Object key : entry.values.keySet().toArray()) {
                        try {
                            ActivityPositions activityPositions = new ActivityPositions(new JSONObject((String) entry.values.get(key)));
                            // onEvent passes optString, which never returns null, so only
                            // flushPending takes this resend branch.
                            if (source == null) {
                                sendToServer(activityPositions);
                            } else {
                                JSONObject activities = activityPositions.toJson(false).getJSONObject("activities");
                                if (activityNames == null || activityNames.isEmpty()) {
                                    pending.accumulate(activityPositions.getActivityUrl(), activities);
                                } else {
                                    JSONObject selected = new JSONObject();
                                    for (String name : activityNames) {
                                        selected.accumulate(name, activities.optJSONArray(name));
                                    }
                                    pending.accumulate(activityPositions.getActivityUrl(), selected);
                                }
                            }
                        } catch (Throwable e) {
                            DiagnosticLog.logException(2019, e);
                        }
                    }
                }
            }
            if (source != null) {
                JSONObject event = new JSONObject();
                event.accumulate("name", "dervish:activity:pending");
                event.accumulate("dest", source);
                event.accumulate("activity", pending);
                this.app.bridge.routeMessage(event);
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(2120, e);
        }
    }

    /**
     * Writes the toJson(true) form under the scope key in the "shell" group, where loadScope and
     * collectPending read it back. An empty scope is skipped with a 2015 log. lastSendMillis
     * changes only after a save, resetting the send window.
     */
    private synchronized void saveLocally(ActivityPositions activityPositions) {
        try {
            if (!TextUtils.isEmpty(activityPositions.getScope())) {
                HashMap map = new HashMap();
                map.put(activityPositions.getScope(), activityPositions.toJson(true).toString());
                ConfigEntry configEntry = new ConfigEntry();
                configEntry.scope = "shell";
                configEntry.values = map;
                this.app.store.save(configEntry);
                this.lastSendMillis = System.currentTimeMillis();
            } else {
                DiagnosticLog.logMessage(2015, "Saving local position skipped; empty scope.");
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(2015, e);
        }
    }

    /**
     * Resends every stored scope only when flush is true; false does nothing.
     */
    public void flushPending(boolean flush) {
        if (flush) {
            collectPending(null, null);
        }
    }

    /**
     * message.obj must be a ReadingPosition; any other type throws ClassCastException, which is
     * logged as 2013. arg1 == 1 forces the save and send; any other value leaves both throttled.
     */
    @Override
    public void handleMessage(Message message) {
        if (message == null) {
            return;
        }
        try {
            Object obj = message.obj;
            if (obj != null) {
                ReadingPosition position = (ReadingPosition) obj;
                boolean force = message.arg1 == 1;
                if (position != null) {
                    handlePosition(position, force);
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(2013, e);
        }
    }

    /**
     * name must be non-null. Dispatch events build positions from data and force a send, and
     * pending events collect stored activities for the requester; other names are ignored.
     */
    public void onEvent(String name, JSONObject data) {
        if (NautilusApp.isDebuggable()) {
            DiagnosticLog.logMessage(2020, data.toString());
        }
        if (name.equals("dervish:activity:dispatch")) {
            ActivityPositions activityPositions = new ActivityPositions(data);
            activityPositions.loadFromSettings();
            handleDispatch(activityPositions);
            return;
        }
        if (name.equals("dervish:activity:pending")) {
            ArrayList<String> activityNames = new ArrayList<>();
            try {
                // A missing or malformed "activities" array leaves the list empty, which
                // collectPending treats as all activities.
                JSONArray activities = data.getJSONArray("activities");
                for (int i = 0; i < activities.length(); i++) {
                    activityNames.add(activities.optString(i));
                }
            } catch (Throwable ignored) {
            }
            collectPending(data.optString("source"), activityNames);
        }
    }

    /**
     * Stores the position under "possession:position" in a group named by its scope, apart from the
     * "shell" positions.
     */
    public void savePossession(ReadingPosition position) {
        if (position != null) {
            try {
                HashMap map = new HashMap();
                map.put("possession:position", position.toJson(true).toString());
                ConfigEntry configEntry = new ConfigEntry();
                configEntry.scope = position.scope;
                configEntry.values = map;
                this.app.store.save(configEntry);
                // Stamped only after a successful save, so a failed save does not restart the 5 s
                // throttle; failures are logged as 2016.
                this.lastSaveMillis = System.currentTimeMillis();
            } catch (Throwable e) {
                DiagnosticLog.logException(2016, e);
            }
        }
    }
}
