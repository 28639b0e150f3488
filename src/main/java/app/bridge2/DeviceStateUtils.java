/*
 * Static probes of device state: background restriction, enabled accessibility services,
 * power-save mode, the device brand, and whether one fixed package is installed. Most probes catch
 * every Throwable and fall back to a default ("normal", an empty list or null), so callers get a
 * value even when a system service is missing.
 */
package app.bridge2;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import app.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceStateUtils {
    public static String getBackgroundRestriction() {
        try {
            // isBackgroundRestricted exists from API 28 (P); older versions report "normal".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager activityManager = (ActivityManager) NautilusApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager.isBackgroundRestricted()) {
                    return "restricted";
                }
            }
        } catch (final Throwable ex) {
        }

        return "normal";
    }

    public static List<String> getAccessibilityServices() {
        List<String> services = new ArrayList<>();

        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) NautilusApp.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                // Only services whose feedback type includes generic feedback are listed.
                var enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
                if (enabledServices != null) {
                    for (var serviceInfo : enabledServices) {
                        // Service ids have the form package/class, so the part before the first
                        // slash is the package name.
                        var serviceInstalledPkg = serviceInfo.getId().split("/")[0];
                        services.add(serviceInstalledPkg);
                    }
                }
            }
        } catch (final Throwable ex) {
        }

        return services;
    }

    public static String getAccessibilityServiceLabel() {
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) NautilusApp.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                List<AccessibilityServiceInfo> enabledAccessibilityServiceList =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                if (enabledAccessibilityServiceList != null) {
                    if (enabledAccessibilityServiceList.size() > 0) {
                        return NautilusApp.getInstance().getString(R.string.screen_reader);
                    }
                }
            }
        } catch (final Throwable ex) {
        }

        return null;
    }

    public static String getPowerSaveMode() {
        try {
            PowerManager powerManager = (PowerManager) NautilusApp.getInstance().getSystemService(Context.POWER_SERVICE);
            // Power-save mode maps to "low"; anything else, or a failure, yields "normal".
            if (powerManager.isPowerSaveMode()) {
                return "low";
            }
        } catch (final Throwable ex) {
        }

        return "normal";
    }

    public static boolean isAmazonDevice() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }

        // This is an exact, case-sensitive match on the brand; an empty or null brand returns
        // false.
        return brand.equals("Amazon");
    }

    public static boolean isCleanMasterInstalled() {
        boolean installed = false;
        try {
            final String cmPkg = "com.cleanmaster.mguard";
            PackageManager packageManager = NautilusApp.getInstance().getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed. Other exceptions are not caught here.
            packageManager.getPackageInfo(cmPkg, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // app not installed
        }

        return installed;
    }
}
