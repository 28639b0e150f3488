package app.settings;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.nautilus.NautilusApp;

/**
 * Watches the system and secure settings (font scale, inversion, animation scale, ...) and resends
 * platform:traits to both views, as a power-save change does, while the app is in the foreground.
 */
public class SettingsObserver extends ContentObserver {
    private final Context context;

    public SettingsObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        NautilusApp app = (NautilusApp) context.getApplicationContext();
        if (!app.inBackground) {
            app.bridge.sendPlatformTraits(null, "client", null);
            app.bridge.sendPlatformTraits(null, "bifocal", null);
        }
    }
}
