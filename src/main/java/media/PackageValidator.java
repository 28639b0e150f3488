package media;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

/**
 * Decides which callers may browse the media library: this app, the system, and the known media
 * hosts (Android Auto, the assistant, system UI, Bluetooth).
 */
public class PackageValidator {
    private static final List<String> KNOWN_PACKAGES = Arrays.asList(
        "com.google.android.projection.gearhead",
        "com.google.android.googlequicksearchbox",
        "com.android.systemui",
        "com.android.bluetooth");

    public PackageValidator(Context context) {
    }

    public boolean isKnownCaller(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        return KNOWN_PACKAGES.contains(callingPackage);
    }
}
