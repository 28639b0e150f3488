package app.bridge2;

import android.app.PendingIntent;

/**
 * Both flag sets include FLAG_IMMUTABLE. One cancels the existing PendingIntent, the other
 * updates it.
 */
public abstract class IntentFlags {

    public static int cancelCurrentFlags() {
        return PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;
    }

    public static int updateCurrentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
