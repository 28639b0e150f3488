/*
 * Reports notification permission state and the messaging token to the client over the app bridge
 * as a "notifier:permission" JSON message. The constructor records whether the device runs API 33
 * or later and creates the app's own low-importance channel. reportOrFetchToken reports at once
 * with a cached token, or fetches one from FirebaseMessaging when Play services is available. Both
 * the success path and the failure path of that fetch end in a report. reportPermission builds an
 * overall permit, the token credentials and a permit for each channel except the app's own, then
 * sends the message or stores it until flushPending.
 */
package notifications;

import app.bridge2.DiagnosticLog;
import app.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPermissionReporter {
    private final NautilusApp app;
    private final NotificationManager notificationManager;

    public final String notifierAction;
    public Boolean postNotificationsRequired;
    private String token;

    private JSONObject pendingPayload;

    public NotificationPermissionReporter(NautilusApp app) {
        this.notifierAction = String.format("%s.ACTION_NOTIFIER", NautilusApp.getInstance().getPackageName());
        // True on API 33 (TIRAMISU) and later; there a missing grant is reported as "required"
        // instead of "denied".
        this.postNotificationsRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        this.app = app;

        // May be null, in which case channel creation and the per-channel report are skipped.
        notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel();
    }

    private void createChannel() {
        try {
            if (notificationManager != null) {
                String siteDataNotificationChannelId = this.app.getString(R.string.siteData_notification_channel_id);
                String siteDataNotificationChannelName = this.app.getString(R.string.siteData_notification_channel_name);
                String siteDataNotificationChannelDescription = this.app.getString(R.string.siteData_notification_channel_description);

                // This channel's id is the one left out of the categories in reportPermission.
                NotificationChannel notificationChannel = new NotificationChannel(siteDataNotificationChannelId, siteDataNotificationChannelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(siteDataNotificationChannelDescription);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setShowBadge(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Throwable err) {
            // Any failure, including a resource lookup, is logged with code 3008 and the
            // constructor still completes.
            DiagnosticLog.logException(3008, err);
        }
    }

    public static Boolean getDefaultPermission() {
        return false;
    }

    private void onTokenFailure(Exception error) {
        // Reports with whatever token is cached, which is null on a first fetch, so the overall
        // permit cannot be "granted".
        reportPermission();
    }

    private void onTokenComplete(Task<String> task) {
        // A failed fetch is reported by onTokenFailure.
        if (!task.isSuccessful()) {
            return;
        }
        try {
            // If getResult throws, the error is swallowed and the report still goes out with the
            // previous token.
            if (task.getResult() != null) {
                this.token = task.getResult();
            }
        } catch (Throwable ignore) {
        }
        reportPermission();
    }

    private void reportPermission() {
        try {
            // Granted needs both a token and notifications enabled in the system; for example,
            // notifications on with no token gives "required" on API 33+ and "denied" below.
            boolean isEnabled = this.token != null && NotificationManagerCompat.from(app).areNotificationsEnabled();

            JSONObject payload = new JSONObject();
            payload.accumulate("name", "notifier:permission");
            payload.accumulate("dest", "client");
            payload.accumulate("permit", isEnabled ? "granted" : (this.postNotificationsRequired ? "required" : "denied"));

            // Provider and credentials appear only when a token is known.
            if (this.token != null) {
                payload.accumulate("provider", "FCM");
                JSONObject credentials = new JSONObject();
                credentials.accumulate("token", this.token);
                payload.accumulate("credentials", credentials);
            }

            if (notificationManager != null) {
                List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                if (notificationChannels != null && notificationChannels.size() > 0) {
                    JSONArray categories = new JSONArray();
                    for (int i = 0; i < notificationChannels.size(); i++) {
                        NotificationChannel notificationChannel = notificationChannels.get(i);
                        // A channel can only be granted when the overall permit is granted and its
                        // importance is not NONE.
                        boolean isChannelEnabled = isEnabled && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                        if (!notificationChannel.getId().equals(this.app.getString(R.string.siteData_notification_channel_id))) {
                            boolean isGroupEnabled = true;

                            // Group state is read only on API 29+ (Q); below that, or for a
                            // channel with no group, the group counts as enabled, while a group id
                            // that resolves to nothing counts as blocked.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                String groupId = notificationChannel.getGroup();
                                if (groupId != null) {
                                    NotificationChannelGroup notificationChannelGroup = notificationManager.getNotificationChannelGroup(groupId);
                                    isGroupEnabled = notificationChannelGroup != null && !notificationChannelGroup.isBlocked();
                                }
                            }

                            JSONObject category = new JSONObject();
                            category.accumulate("id", notificationChannel.getId());
                            // Example: overall granted, default importance, blocked group gives
                            // "denied".
                            category.accumulate("permit", isGroupEnabled && isChannelEnabled ? "granted" : "denied");
                            categories.put(category);
                        }
                    }

                    // Categories are omitted when no channel other than the app's own exists.
                    if (categories.length() > 0) {
                        payload.accumulate("categories", categories);
                    }
                }
            }

            // Held until the client is ready; flushPending then sends it.
            if (this.app.bridge.isReady()) {
                this.app.bridge.routeMessage(payload);
            } else {
                // Only the latest payload is held; a later report replaces an unsent one.
                this.pendingPayload = payload;
            }
        } catch (Throwable err) {
            // On any error the report is logged with code 3007 and nothing is sent or stored.
            DiagnosticLog.logException(3007, err);
        }
    }

    public void reportOrFetchToken() {
        // A cached token skips the fetch entirely.
        if (this.token != null) {
            reportPermission();
        } else {
            // Ensure google play services
            try {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this.app);
                // Without Play services, or if this setup throws, the report goes out with no
                // token.
                if (resultCode == ConnectionResult.SUCCESS) {
                    FirebaseMessaging.getInstance()
                            .getToken()
                            .addOnFailureListener(this::onTokenFailure)
                            .addOnCompleteListener(this::onTokenComplete);
                } else {
                    reportPermission();
                }
            } catch (Throwable error) {
                reportPermission();
            }
        }
    }

    public void flushPending() {
        if (this.pendingPayload != null) {
            // The payload is cleared after routing so it is not sent twice; with nothing pending
            // the call does nothing.
            this.app.bridge.routeMessage(this.pendingPayload);
            this.pendingPayload = null;
        }
    }
}
