/*
 * Helpers for app store interaction: finding an installed store app, naming the store the app came
 * from, opening the app's store listing, and starting the in-app review flow. openStoreListing
 * relies on findStoreResolveInfo to target the store activity explicitly, and getStoreName builds
 * on getInstallerPackage. Each public method catches every Throwable and logs it with its own
 * diagnostic code instead of throwing.
 */
package app.bridge2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.android.gms.tasks.Task;

import java.util.List;

public abstract class ReviewUtils {
    public static ResolveInfo findStoreResolveInfo(PackageManager packageManager) {
        ResolveInfo resolveInfo = null;
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // A search URI with the market scheme is used only to discover which installed
            // activities handle that scheme.
            intent.setData(Uri.parse("market://search?q=foo"));
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo activity : activities) {
                final String pkgName = activity.activityInfo.packageName;
                // The first activity from the platform store package or the listed package prefix
                // wins; null means none matched.
                if (pkgName.equalsIgnoreCase("com.android.vending") || pkgName.startsWith("com.amazon")) {
                    resolveInfo = activity;
                    break;
                }
            }

        } catch (final Throwable ex) {
            DiagnosticLog.logException(8200, ex);
        }

        return resolveInfo;
    }

    public static String getStoreName(boolean returnNullForUnknownSource) {
        final Context context = NautilusApp.getInstance();

        String result = null;
        try {
            final String installSource = getInstallerPackage();
            // Known installer packages map to localized store names; any other value falls to the
            // default branch.
            switch (installSource) {
                case "com.android.vending":
                    result = context.getString(R.string.play_store);
                    break;
                case "com.amazon.venezia":
                    result = context.getString(R.string.amazon_appstore);
                    break;
                default:
                    // An unrecognized installer yields its raw package name, or "unknown" when
                    // none is recorded, unless the flag asks for null.
                    if (!returnNullForUnknownSource) {
                        result = installSource;
                    }
                    break;
            }

        } catch (final Throwable ex) {
            DiagnosticLog.logException(8204, ex);
        }

        return result;
    }

    public static String getInstallerPackage() {
        String result = null;
        try {
            final Context context = NautilusApp.getInstance();
            PackageManager packageManager = context.getPackageManager();
            // Below API 30 (R) the older getInstallerPackageName call is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                result = packageManager.getInstallerPackageName(context.getPackageName());
            } else {
                // For Android 11+ use the updated API.
                InstallSourceInfo installInfo = packageManager.getInstallSourceInfo(context.getPackageName());
                result = installInfo.getInstallingPackageName();
            }

        } catch (final Throwable ex) {
            DiagnosticLog.logException(8203, ex);
            // On failure the method returns null rather than "unknown".
            return result;
        }

        // An app with no recorded installer yields "unknown".
        return result == null ? "unknown" : result;
    }

    // Opens the store's app listing for this app
    public static void openStoreListing(Activity activity) {
        try {
            final Context context = NautilusApp.getInstance();
            ResolveInfo rinfo = findStoreResolveInfo(context.getPackageManager());
            // Without a matching store activity, the method returns and nothing is opened.
            if (rinfo == null || rinfo.activityInfo == null) {
                return;
            }

            final String pkgName = context.getPackageName();
            Uri uri = Uri.parse("market://details?id=" + pkgName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is started from the application context rather than an Activity, which
            // requires FLAG_ACTIVITY_NEW_TASK.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Setting the component sends the intent to that store activity alone instead of
            // letting the system choose.
            goToMarket.setComponent(new ComponentName(rinfo.activityInfo.applicationInfo.packageName, rinfo.activityInfo.name));
            context.startActivity(goToMarket);

        } catch (final Throwable ex) {
            DiagnosticLog.logException(8201, ex);
        }
    }

    // Dispatches the native in-app rating API request.
    public static void requestReview(Activity activity) {
        try {
            final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
            // requestReviewFlow completes asynchronously. The listener launches the flow only when
            // the request succeeded, and a failed request is dropped without logging.
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    // Completion is logged only in debuggable builds.
                    if (NautilusApp.isDebuggable()) {
                        flow.addOnCompleteListener(completed -> Log.i("nautilus", "In-app review flow completed."));
                    }
                }
            });

        } catch (final Throwable ex) {
            DiagnosticLog.logException(8202, ex);
        }
    }
}
