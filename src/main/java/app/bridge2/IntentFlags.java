package app.bridge2;

import android.app.PendingIntent;

/**
 * Both flag sets include FLAG_IMMUTABLE. Primary cancels the existing PendingIntent, while
 * secondary updates it.
 */
public abstract class IntentFlags {

    public static int getIntentFlagsPrimary() {
        return PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;
    }

    public static int getIntentFlagsSecondary() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
