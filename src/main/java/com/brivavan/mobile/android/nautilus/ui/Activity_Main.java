/*
 * Hosts two retained web view fragments, client and bifocal, plus an authorization fragment
 * created on demand, and decides which one is in front from the bridge's view mode. Web view
 * messages arrive as ShellEvent posts on the default EventBus, which is registered only between
 * onStart and onStop. Each message is moved to the main thread and dispatched by its "name" to
 * handlers for date pickers, location, OAuth through custom tabs, passkeys, the auth modal and
 * system bar styling. Handlers answer by posting ClientEvent or BifocalEvent objects or by routing
 * JSON through the bridge. Screen geometry is converted to dp and pushed to both views, using
 * cutout insets that the insets listener stores on the app singleton. In bifocal mode with a book
 * open, an idle timer keeps the screen on.
 */
package com.brivavan.mobile.android.nautilus.ui;

import app.bridge.BifocalEvent;
import app.bridge.ClientEvent;
import app.bridge.ShellEvent;
import app.bridge.NavEvent;
import app.bridge2.DateFormatter;
import app.bridge2.DeviceStateUtils;
import app.bridge2.DiagnosticLog;
import app.bridge2.PasskeyBridge;
import app.bridge2.ReviewUtils;
import app.bridge2.ShareHelper;
import app.display.CutoutCompat;
import app.nautilus.AuthMode;
import app.nautilus.NautilusApp;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.brivavan.mobile.android.nautilus.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main app activity, hosting the client and bifocal web views.
 */
public class Activity_Main extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Request code matched in onRequestPermissionsResult to send the location permission answer
     * either to requestLocation or to an "authorization denied" message.
     */
    private final int LOCATION_PERMISSION_REQUEST = 2782;
    /**
     * Request code for the notification permission prompt; its result clears
     * postNotificationsRequired and reports the token whether or not permission was granted.
     */
    private final int NOTIFIER_PERMISSION_REQUEST = 2783;

    /**
     * Application singleton shared with the rest of the app: cutout insets, the pending OAuth
     * flag, the background flag and the media service are all read and written through it.
     */
    private final NautilusApp app = NautilusApp.getInstance();
    private EventBus eventBus;
    /**
     * Found by id in the layout in onCreate; showClientView and showBifocalView make one active
     * and pause the other.
     */
    private Fragment_WebView _clientFragment, _bifocalFragment;
    /**
     * The bounds of _safeAreaView define the "safeArea" rect and the dimensions sent to the
     * bifocal view; _rootView supplies the screen and immersive rects.
     */
    private View _rootView, _safeAreaView;
    private View _clientContainer, _bifocalContainer;
    /**
     * Kept so that a second date request arriving while the dialog is showing updates that dialog
     * instead of stacking a new one.
     */
    private DatePickerDialog _pickerDialog;
    /**
     * Created lazily by openAuthView under the tag "fragAuth", so after recreation onCreate can
     * find the retained instance again.
     */
    private AuthFragment _authFragment;
    /**
     * Ten-minute countdown that keeps the screen on in bifocal book mode; null whenever no
     * countdown is running.
     */
    private CountDownTimer _idleTimer;
    /**
     * Created on the first passkey request and then reused for every later one.
     */
    private PasskeyBridge _passkeyHandler = null;
    /**
     * Power save mode captured in onStop; onResume compares the current mode against it to decide
     * whether safe areas must be recomputed.
     */
    private String _powerSaveModeAtStop = "";
    /**
     * Field id from the most recent date picker request, echoed back in onDateSet; a newer request
     * overwrites it before the user picks.
     */
    private String _fieldId;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Back presses go through handleBack rather than the default finish, because the callback
        // is created enabled.
        getOnBackPressedDispatcher().addCallback(backCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, the cutout mode is NEVER when the forceTextLight resource is set;
            // otherwise it is SHORT_EDGES, which lets content extend into cutouts on the short
            // screen edges.
            CutoutCompat.setCutoutMode(getWindow().getAttributes(), getResources().getBoolean(R.bool.forceTextLight) ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        _rootView = this.findViewById(R.id.main);
        _bifocalContainer = this.findViewById(R.id.bifocalFragment);
        _clientContainer = this.findViewById(R.id.clientFragment);
        _safeAreaView = this.findViewById(R.id.safeAreaView);
        // setRetainInstance keeps each fragment instance, and the web view it holds, across
        // activity recreation.
        _clientFragment = (Fragment_WebView) this.getSupportFragmentManager().findFragmentById(R.id.clientView);
        if (_clientFragment != null) _clientFragment.setRetainInstance(true);
        _bifocalFragment = (Fragment_WebView) this.getSupportFragmentManager().findFragmentById(R.id.bifocalView);
        if (_bifocalFragment != null) _bifocalFragment.setRetainInstance(true);
        // Only a recreated activity can have a previous auth fragment to recover; on a first
        // launch the field stays null until openAuthView makes one.
        if (savedInstanceState != null) {
            _authFragment = (AuthFragment) this.getSupportFragmentManager().findFragmentByTag("fragAuth");
        }
        eventBus = EventBus.getDefault();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The listener has to be in place before the first layout so that the app insets are
            // filled in when sendSafeAreas runs; the display cutout API it uses exists only from
            // API 28.
            installInsetsListener();
        }
        // Posted to the view queue so that it runs after the first layout pass, when the root and
        // safe area views have real bounds instead of zeros.
        _rootView.post(this::sendSafeAreas);
    }


    @Override
    protected void onResume() {
        super.onResume();
        String powerSave = DeviceStateUtils.getPowerSaveMode();
        // Safe areas are re-sent when isPlainTraits holds or when power save mode changed while
        // stopped; the receiver for that change is registered only while the activity is started.
        if (app.bridge.isPlainTraits() || !powerSave.equals(_powerSaveModeAtStop)) {
            sendSafeAreas();
        }
        // If a custom tab was closed without a callback, hasPendingWork is still set and the
        // client gets "ui:oauth:canceled". An OAuth callback delivered through onNewIntent, which
        // runs before onResume, has already cleared the flag, so no cancel is sent in that case.
        cancelOAuth(true);
        app.onNetworkChanged(false);
        // Layout is republished to the media service only while media is playing.
        if (app.isMediaPlaying()) app.mediaService.publishLayout();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a fresh start handles the launch intent; on recreation the same intent would
        // otherwise be replayed, for example a shortcut navigation.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Intents delivered to an already running instance are handled here instead of through
        // onPostCreate.
        handleIntent(newIntent);
    }

    /**
     * Checks the action first, then the data URI, then the extras; each branch sends at most one
     * navigation message to the client.
     */
    private void handleIntent(@Nullable Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            String pushAction = intent.getAction();
            String intentShortcut = null;
            boolean isCustomActivation = false;

            if (pushAction != null && pushAction.equals("com.google.android.gms.actions.SEARCH_ACTION")) {
                // handle search actions
                String searchQuery = intent.getStringExtra(SearchManager.QUERY);
                // A search action without a query extra falls through and does nothing.
                if (searchQuery != null) {
                    app.bridge.sendToClient("nav:search", new Pair<String, String>("query", searchQuery));
                    return;
                }
            } else if (pushAction != null && pushAction.equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
                // handle Assistant play actions (cars, BT devices, etc.)
                if (app.mediaService != null) {
                    // Forwarded to the media service only when it is bound; otherwise the play
                    // request is dropped. The query extra may be null.
                    String playQuery = intent.getStringExtra(SearchManager.QUERY);
                    app.mediaService.playFromQuery(playQuery);
                    return;
                }
            } else {
                if (uri != null) {
                    String intentScheme = uri.getScheme();
                    String intentHost = uri.getHost();
                    // A scheme equal to oauth_scheme_id marks the browser returning from OAuth; a
                    // host equal to app_scheme_id marks a deep link into the client.
                    if (intentScheme != null && intentScheme.equals(getString(R.string.oauth_scheme_id))) {
                        handleOAuthCallback(uri);
                    } else if (intentHost != null && intentHost.equals(getString(R.string.app_scheme_id))) {
                        try {
                            String[] parts = uri.toString().split(intentHost);
                            intentShortcut = parts.length > 1 ? parts[1] : "/";
                            app.bridge.sendToClient("nav:go", new Pair<String, String>("path", intentShortcut));
                            return;
                        } catch (Throwable e) {
                            // eat error; no shortcut invoked
                        }
                    }
                } else {
                    // launched from a shortcut, widget or notification
                    intentShortcut = intent.getStringExtra("shortcut");
                    // A widget or notification extra marks a custom activation, which defaults to
                    // the title view when no shortcut extra is given.
                    isCustomActivation = (intent.hasExtra("widget") || intent.hasExtra("notification"));

                    // widget and notification launches default to the title view
                    if (intentShortcut == null && isCustomActivation) intentShortcut = "nav:title";

                    // invoke view
                    if (intentShortcut != null && intentShortcut.startsWith("nav:"))
                        app.bridge.sendToClient(intentShortcut, null);
                }
            }
        }
    }

    /**
     * An open auth modal takes back presses first. Otherwise the URL of the web view that is in
     * front is checked (the bifocal one in BIFOCAL mode). No URL, or a file: or data: page,
     * finishes the activity; any other page asks the client to go back.
     */
    private void handleBack() {
        if (_authFragment != null && _authFragment.isVisible()) {
            _authFragment.goBack();
        } else {
            String clientURL = _clientFragment.getCurrentUrl();
            if (NautilusApp.getInstance().bridge.getViewMode() == AuthMode.BIFOCAL) {
                clientURL = _bifocalFragment.getCurrentUrl();
            }
            if (clientURL == null || clientURL.startsWith("file:") || clientURL.startsWith("data:")) {
                this.finish();
            } else {
                // The client may answer "nav:back:noop" when it has no history, and the NavEvent
                // handler then finishes the activity.
                app.bridge.sendToClient("nav:back", null);
            }
        }
    }

    /**
     * Restart the idle timer on key release
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release counts as user activity and restarts the screen-on window.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            resetIdleTimer();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handle back navigation or exit based on AuthMode
     */
    final private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        // Created enabled, so every back press reaches handleBack while the activity is active.
        @Override
        public void handleOnBackPressed() {
            handleBack();
        }
    };

    /**
     * Convert device px to dp
     */
    private int toDp(int px) {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Divides by display density and rounds up, so a fraction never shrinks a value. With
        // density 2.75, 100 px gives 36.36, which becomes 37 dp.
        return (int) Math.ceil(px / metrics.density);
    }

    /**
     * Determine safe areas and notify client and bifocal views
     */
    @SuppressWarnings("deprecation")
    private void sendSafeAreas() {
        try {
            if (_rootView != null) {
                // Three rects in dp, keyed by name, describe the full root view, the root minus
                // cutout insets, and the safe area view's bounds.
                HashMap<String, Rect> areas = new HashMap<String, Rect>();
                Rect screenRect = new Rect();
                // The drawing rect is in the root view's own coordinates, so left and top include
                // only the scroll offset and not the position on screen.
                _rootView.getDrawingRect(screenRect);
                areas.put("screenArea", new Rect(toDp(screenRect.left), toDp(screenRect.top), toDp(screenRect.right), toDp(screenRect.bottom)));

                // Example with density 2.5, a root 2400 px high, insetTop 80 and insetBottom 0:
                // top is 32 dp and bottom is 960 dp.
                areas.put("immersiveArea", new Rect(toDp(app.insetLeft), toDp(app.insetTop), toDp(_rootView.getRight() - app.insetRight), toDp(_rootView.getHeight() - app.insetBottom)));   // (root view minus display cutout insets)
                // getLeft, getTop, getRight and getBottom are relative to the safe area view's
                // parent.
                areas.put("safeArea", new Rect(toDp(_safeAreaView.getLeft()), toDp(_safeAreaView.getTop()), toDp(_safeAreaView.getRight()), toDp(_safeAreaView.getBottom())));

                // The same map goes to both web views, so each one lays out against identical
                // geometry.
                NautilusApp.getInstance().bridge.sendPlatformTraits(this, "client", areas);
                NautilusApp.getInstance().bridge.sendPlatformTraits(this, "bifocal", areas);

                // In bifocal mode the media layout is refreshed too, since its placement depends
                // on the same bounds.
                if (app.bridge.getViewMode() == AuthMode.BIFOCAL) {
                    app.mediaService.publishLayout();
                }
            }

        } catch (Throwable e) {
            // Failures are logged and swallowed, so callers such as onResume and the receivers
            // continue normally.
            DiagnosticLog.logException(5007, e);
        }
    }

    /**
     * Cancel a pending OAuth request, optionally notifying the client
     */
    private void cancelOAuth(boolean sendCancelation) {
        // A cancel message is sent only when an OAuth request was actually started and the caller
        // asks for one.
        if (app.hasPendingWork) {
            if (sendCancelation) try {
                JSONObject cancelM = new JSONObject();
                cancelM.accumulate("name", "ui:oauth:canceled");
                cancelM.accumulate("dest", "client");
                app.bridge.routeMessage(cancelM);
            } catch (Throwable e) {
                DiagnosticLog.logException(5005, e);
            }
        }
        // The flag is cleared in every case, even when nothing was pending or sending the cancel
        // failed, so the next onResume sends nothing.
        app.hasPendingWork = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for the configuration changes the activity declares it handles, since other
        // changes recreate it. Dark mode and view bounds can both change here.
        NautilusApp.getInstance().applyDarkModeToWebViews();
        sendSafeAreas();
    }

    private void applyImmersiveSystemBars() {
        // Below API 35 the window is told not to fit system windows, so content is laid out behind
        // the bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        }
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(this.getWindow(), _rootView);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars reappear briefly after a swipe from the edge and then hide again.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Shows the system bars and lays content out edge to edge, as the immersive variant does; tint
     * is applied separately by applyStatusTint.
     */
    private void applySystemBarsForState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        }
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(this.getWindow(), _rootView);
        if (app == null || !app.isLoaded()) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        } else {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    @SuppressWarnings("deprecation")
    private void applyStatusTint(@Nullable JSONObject tintSettings) {
        // Does nothing when there are no settings or when the forceTextLight resource fixes the
        // bar text color.
        if (tintSettings != null && !getResources().getBoolean(R.bool.forceTextLight)) {
            Window window = getWindow();
            // A "dark" tint sets lightStatus, which asks for light icons. Example:
            // {"tint":"dark","top":{"tint":"light"}} gives dark status icons and light navigation
            // icons.
            boolean lightStatus = tintSettings.optString("tint").equals("dark");
            boolean lightNav = lightStatus;
            try {
                if (tintSettings.has("top")) {
                    lightStatus = tintSettings.getJSONObject("top").optString("tint").equals("dark");
                }
            } catch (JSONException e) {
                // silently handle invalid input
            }
            // From API 30 the insets controller sets icon appearance; on this path the navigation
            // bar follows the top-level tint, and "bottom" is read only in the older branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
                windowInsetsController.setAppearanceLightStatusBars(!lightStatus);
                windowInsetsController.setAppearanceLightNavigationBars(!lightNav);
                // From API 35 only the navigation contrast scrim is turned off; on API 30 to 34
                // both bars are also made transparent.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    window.setNavigationBarContrastEnforced(false);
                } else {
                    window.setNavigationBarColor(Color.TRANSPARENT);
                    window.setStatusBarColor(Color.TRANSPARENT);
                }
            } else {
                View decorView = window.getDecorView();
                // Before API 30 appearance is set through system UI flags; clearing a LIGHT flag
                // gives light icons, and setting it gives dark icons.
                int uiFlags = decorView.getSystemUiVisibility();
                window.setStatusBarColor(Color.TRANSPARENT);
                uiFlags = lightStatus ? uiFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : uiFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(uiFlags);
                try {
                    if (tintSettings.has("bottom")) {
                        lightNav = tintSettings.getJSONObject("bottom").optString("tint").equals("dark");
                    }
                } catch (JSONException e) {
                    // silently handle invalid input
                }
                window.setNavigationBarColor(Color.TRANSPARENT);
                // The same rule applies to the navigation bar, on the flags value already updated
                // for the status bar.
                uiFlags = lightNav ? uiFlags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : uiFlags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                decorView.setSystemUiVisibility(uiFlags);
            }
        }
    }

    /**
     * Apply system bar settings based on the currently active view mode
     */
    private void applySystemBarsForMode() {
        // Immersive bars are used only in bifocal mode when the bridge reports immersive; every
        // other case shows the bars.
        if (NautilusApp.getInstance().bridge.getViewMode() == AuthMode.BIFOCAL) {
            if (NautilusApp.getInstance().bridge.isImmersive()) {
                this.applyImmersiveSystemBars();
            } else {
                this.applySystemBarsForState(); // (changes based on AppState)
            }
        } else {
            this.applySystemBarsForState();  // (changes based on AppState)
        }
    }

    private void applyOrientation() {
        // The bridge supplies an ActivityInfo orientation constant for the current content.
        setRequestedOrientation(NautilusApp.getInstance().bridge.getOrientation());
    }

    /**
     * Set active view mode (model tells view what to do), then apply orientation, system bars, idle timer and tint.
     */
    private void applyViewMode() {
        // The bridge model decides which surface is in front. CLIENT also clears the auth modal;
        // AUTH with no fragment yet only calls AuthFragment.reset, because the fragment itself
        // appears later through "auth:view:open".
        switch (NautilusApp.getInstance().bridge.getViewMode()) {
            case CLIENT:
                showClientView();
                clearAuthView();
                break;
            case BIFOCAL:
                showBifocalView();
                break;
            case AUTH:
                if (_authFragment == null) AuthFragment.reset();
                break;
        }
        // Orientation, bars, idle timer and tint are applied after the view switch; resetIdleTimer
        // reads the mode again and acts only in bifocal book mode.
        applyOrientation();
        applySystemBarsForMode();
        resetIdleTimer();
        applyStatusTint(NautilusApp.getInstance().bridge.getTintSettings());
    }

    /**
     * Look up the device location and send it to the client
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private void requestLocation() {
        // Three paths lead to a location message. Without coarse permission the client is told
        // authorization is required. With Play services available, the fused provider's last
        // location is returned asynchronously. Otherwise the LocationManager's last known location
        // is read synchronously.
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                sendLocation(null, true, null);
            } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.app) == ConnectionResult.SUCCESS) {
                // handle location with Google play services
                LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, this::onLocationResult)
                    .addOnFailureListener(this, this::onLocationFailure);
            } else {
                // handle location with system location manager
                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                // When no location service is returned, this path sends no message.
                if (locationManager != null) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    String bestLocationProvider = locationManager.getBestProvider(criteria, true);
                    // getBestProvider with enabledOnly true returns null when every matching
                    // provider is disabled.
                    if (bestLocationProvider == null) {
                        sendLocation(null, false, "location services disabled");
                    } else {
                        // Last-known values can be stale or absent; absence is reported to the
                        // client as a failure.
                        Location location = locationManager.getLastKnownLocation(bestLocationProvider);
                        if (location != null) {
                            sendLocation(location, false, null);
                        } else {
                            sendLocation(null, false, "error retrieving location");
                        }
                    }
                }

            }
        } catch (Throwable e) {
            // Any exception, such as a security exception if permission is revoked mid-call,
            // becomes a generic failure message.
            sendLocation(null, false, "error retrieving location");
            DiagnosticLog.logException(5001, e);
        }
    }

    private void onLocationFailure(Exception e) {
        // The exception detail is not forwarded; the client receives a fixed failure text.
        sendLocation(null, false, "location services disabled");
    }

    private void onLocationResult(Location location) {
        // The fused provider can succeed with a null location when no fix is cached; that case is
        // reported like disabled services.
        sendLocation(location, false, location == null ? "location services disabled" : null);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so bridge and nav events reach this activity
        // only while it is visible.
        this.eventBus.register(this);
        // The background flag is cleared before applyViewMode runs.
        app.inBackground = false;
        // The mode is applied on every start, because the bridge may have changed it while the
        // activity was stopped.
        applyViewMode();

        // register download complete receiver (not exported)
        ContextCompat.registerReceiver(this, downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_NOT_EXPORTED);

        // register power save mode receiver (not exported)
        ContextCompat.registerReceiver(this, powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        // Saved so that onResume can detect a power save change that happened while the receiver
        // was unregistered.
        _powerSaveModeAtStop = DeviceStateUtils.getPowerSaveMode();
        app.inBackground = true;
        clearIdleTimer();
        this.eventBus.unregister(this);

        // Only the web view of the current mode is paused; in AUTH mode neither fragment is paused
        // here.
        switch (app.bridge.getViewMode()) {
            case CLIENT:
                _clientFragment.setActive(false); // pause active web view
                break;
            case BIFOCAL:
                _bifocalFragment.setActive(false); // pause active web view
                break;
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so failures are ignored.
            unregisterReceiver(downloadReceiver);
        } catch (Throwable e) {
            // eat error when not registered
        }

        try {
            unregisterReceiver(powerSaveReceiver);
        } catch (Throwable e) {
            // eat error when not registered
        }

        // super.onStop runs last, after all of this activity's cleanup.
        super.onStop();
    }

    /**
     * Monitor background downloads
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delegates to ShareHelper with the DownloadManager completion intent, which
            // identifies the finished download.
            ShareHelper.openDownloadedFile(Activity_Main.this, intent);
        }
    };

    /**
     * Monitor changes to power save mode
     */
    private final BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Power save mode changes can change what is reported to the web views, so safe areas
            // are recomputed.
            sendSafeAreas();
        }
    };

    private void handleNotifierPermission(boolean showPrompt) {
        // A request prompts only from API 33 while the permission is missing; the answer is
        // reported from onRequestPermissionsResult. Otherwise the current state is reported.
        if (showPrompt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFIER_PERMISSION_REQUEST);
        } else {
            app.notificationReporter.reportOrFetchToken();
        }
    }

    // noinspection deprecation
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location grant triggers the lookup right away; a denial reports "authorization
        // denied".
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults array, which occurs when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                sendLocation(null, false, "authorization denied");
            }
        } else if (requestCode == NOTIFIER_PERMISSION_REQUEST) {
            // The required flag is cleared whatever the user chose, and the token is then
            // reported.
            app.notificationReporter.postNotificationsRequired = Boolean.FALSE;
            app.notificationReporter.reportOrFetchToken();
        }
    }

    private void openAuthView(JSONObject openAuthM) {
        // Created once and kept; it is added hidden so that open can load its content before
        // "auth:view:reveal" shows it.
        if (!isFinishing() && !isDestroyed() && _authFragment == null) {
            _authFragment = new AuthFragment();
            _authFragment.setRetainInstance(true);                               // (reuse between orientation changes)
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.authFragment, _authFragment, "fragAuth").hide(_authFragment).commit();
            // Executing pending transactions attaches the fragment now, so open runs on an added
            // fragment rather than one still queued.
            fragmentManager.executePendingTransactions();
        }
        if (_authFragment == null) return;                                   // finishing or destroyed before any auth view was made
        // Reset so that a modal reused after clearAuthView is not marked for removal.
        _authFragment.removeOnPause = false;
        _authFragment.open(this, openAuthM);         // open authorization view
    }
    private void revealAuthView() {
        if (!isFinishing() && !isDestroyed()) {                              // ignore events after the activity is finishing or destroyed
            // isAdded guards against a fragment that exists but was never attached.
            if (_authFragment != null && _authFragment.isAdded()) {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                fragmentManager.beginTransaction().setCustomAnimations(R.animator.auth_enter, R.animator.auth_exit).show(_authFragment).commit();
                fragmentManager.executePendingTransactions();
                // The client web view is paused while the modal covers it, and resumed in
                // concealAuthView.
                _clientFragment.setActive(false);                              // pause client web view
            }
        }
    }
    private void concealAuthView() {
        if (!isFinishing() && !isDestroyed()) {                              // ignore events after the activity is finishing or destroyed
            if (_authFragment != null) {
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                fragmentManager.beginTransaction().setCustomAnimations(R.animator.auth_enter, R.animator.auth_exit).hide(_authFragment).commit();
                fragmentManager.executePendingTransactions();
                // Resumes the client view even when the bifocal view is the one in front.
                _clientFragment.setActive(true);                               // resume client web view
            }
        }
    }
    private void clearAuthView() {
        if (!isFinishing() && !isDestroyed()) {                              // ignore events after the activity is finishing or destroyed
            if (_authFragment != null) {
                // Marks the modal for removal on pause, then hides it with the normal conceal
                // animation.
                _authFragment.removeOnPause = true;
                concealAuthView();
            }
        }
    }

    /**
     * Show troubleshooting in the client view after a client view failure.
     */
    private void reportClientError(JSONObject errorM) {
        // Troubleshooting is shown in the client fragment, so the bifocal view and the auth modal
        // are moved out of the way first.
        if (_bifocalFragment != null && _bifocalFragment.isVisible()) {
            showClientView();
        }
        if (_authFragment != null && _authFragment.isVisible()) {
            concealAuthView();
        }
        try {
            String errD = "Client view error";
            if (errorM != null) {
                // The generic "Client view error" text is kept when the message has no "error"
                // key.
                if (errorM.has("error")) errD = errorM.optString("error");
            }
            // Records connectivity, client roster, error, current URL and cache path; a failure
            // while building this line is ignored so troubleshooting still appears.
            DiagnosticLog.logMessage(5009, String.format("Troubleshooting displayed. Connected: %s; Client: %s; Error: %s; URL: %s; cacheDir: %s", app.isNetworkConnected(), app.rosterManager.describeClientRoster(), errD == null ? "" : errD, _clientFragment.getCurrentUrl(), app.rosterManager.getResponseDirPath()));
        } catch (Throwable e2) {
            // suppress logging error
        }
        _clientFragment.showTroubleshooting();
    }

    /**
     * Show date selection dialog
     */
    private void showDatePicker(JSONObject pickerM) {
        try {
            // A missing "field" gives an empty string, which is echoed back in the response.
            _fieldId = pickerM.optString("field");
            String sourceD = pickerM.optString("date");
            Date selected = DateFormatter.parseDate(sourceD);
            // An unparseable or missing date opens the picker on today.
            if (selected == null) selected = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selected);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // Calendar months are zero-based (January is 0), which is what DatePickerDialog and
            // updateDate expect.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // An open dialog is moved to the new date instead of being replaced.
            if (_pickerDialog != null && _pickerDialog.isShowing()) {
                _pickerDialog.updateDate(year, month, day);                         // update current dialog when open
            } else {
                _pickerDialog = new DatePickerDialog(this, this, year, month, day);  // create new date picker dialog
                _pickerDialog.show();
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(5014, e);
        }
    }

    /**
     * Handle date selection from modal dialog
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            JSONObject valueM = new JSONObject();
            valueM.accumulate("name", "ui:datepicker:response");
            valueM.accumulate("dest", "client");
            // Uses the field id from the most recent request, which may differ from the one the
            // dialog was opened for.
            valueM.accumulate("field", _fieldId);
            // The month is zero-based as DatePicker gives it; converting it is left to
            // DateFormatter.formatDate.
            valueM.accumulate("date", DateFormatter.formatDate(year, month, day));
            // Posted through EventBus as a ClientEvent instead of the bridge routing used for
            // OAuth messages.
            eventBus.post(new ClientEvent(valueM));
        } catch (Throwable e) {
            DiagnosticLog.logException(5015, e);
        }
    }

    /**
     * Start an external authorization request (from HTML JS context).
     */
    private void startOAuthRequest(JSONObject requestM) {
        // optString returns an empty string for a missing url, which is canceled like no url.
        String url = requestM.optString("url");
        // optString gives "" for a missing url, which is canceled like no url.
        if (!url.isEmpty()) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
            // Set after launching the tab; either the callback in handleIntent or the next
            // onResume clears it.
            app.hasPendingWork = true;
        } else {
            cancelOAuth(true);
        }
    }

    /**
     * Handle OAuth callback return
     */
    private void handleOAuthCallback(Uri uri) {
        try {
            // The flag is cleared without sending a cancel, so the onResume that follows the
            // browser return stays silent.
            cancelOAuth(false);
            JSONObject returnM = new JSONObject();
            returnM.accumulate("name", "ui:oauth:callback");
            returnM.accumulate("dest", "client");
            // The full callback URI, query included, is handed to the client to complete the
            // exchange.
            returnM.accumulate("url", uri.toString());
            app.bridge.routeMessage(returnM);
        } catch (Throwable e) {
            DiagnosticLog.logException(5002, e);
        }
    }

    /**
     * Handle passkey registration or authentication request (from HTML JS context)
     */
    private void handlePasskey(String name, JSONObject optionsM) {
        // Created lazily and kept for later passkey requests.
        if (_passkeyHandler == null) _passkeyHandler = new PasskeyBridge();
        // Names other than these two are ignored; the dispatcher sends only these two.
        switch (name) {
            case "ui:passkey:authenticate":
                _passkeyHandler.authenticate(this, optionsM);
                break;
            case "ui:passkey:register":
                _passkeyHandler.register(this, optionsM);
                break;
        }
    }

    /**
     * Request location permission, or the location itself (see {@link #onLocationResult} and {@link #onLocationFailure})
     */
    private void onGeolocationRequest(JSONObject configM) {
        // "authorize" true shows the permission prompt, and the lookup follows from
        // onRequestPermissionsResult; otherwise the lookup runs at once and reports "required" if
        // permission is missing.
        if (configM.optBoolean("authorize", false)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        } else {
            requestLocation();
        }
    }

    /**
     * When active, switch to the client view and reset bifocal state; otherwise notify the client view.
     */
    public void setBifocalActive(boolean clientActive) {
        try {
            // With true, the client view comes to front, the bridge conceals the bifocal view, a
            // bifocal failure is posted with no details, and the bifocal fragment is notified;
            // with false only the client fragment is notified.
            if (clientActive) {
                showClientView();                                  // switch to client view
                app.bridge.conceal();

                app.postViewFailure("bifocal", null, null);

                _bifocalFragment.notifyActivation(true);
            } else {
                _clientFragment.notifyActivation(false);
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(5008, e);
        }
    }

    /**
     * Load the environment page in the client view.
     */
    private void launchEnvironment() {
        // The environment page always loads in the client fragment, so any other surface in front
        // is dismissed first.
        if (_bifocalFragment != null && _bifocalFragment.isVisible()) showClientView();
        if (_authFragment != null && _authFragment.isVisible()) concealAuthView();
        _clientFragment.loadUrl(getString(R.string.environment_url));
    }

    /**
     * Send the safe area dimensions to the bifocal view.
     */
    private void sendClientDimensions() {
        try {
            JSONObject traitsM = new JSONObject();
            traitsM.accumulate("name", "client:dimensions");
            traitsM.accumulate("dest", "bifocal");
            // The safe area size is sent in dp; for example, 1080 px wide at density 3 gives 360.
            traitsM.accumulate("width", toDp(_safeAreaView.getWidth()));
            traitsM.accumulate("height", toDp(_safeAreaView.getHeight()));
            eventBus.post(new BifocalEvent(traitsM));
        } catch (Throwable e) {
            DiagnosticLog.logException(5004, e);
        }
    }

    /**
     * Send current location to the client web view
     */
    private void sendLocation(@Nullable Location location, boolean authRequired, @Nullable String clientError) {
        try {
            JSONObject locationM = new JSONObject();
            locationM.accumulate("name", "geolocation:coordinates");
            locationM.accumulate("dest", "client");
            // Exactly one outcome is sent: "authorization" required, coordinates, or a "failure"
            // text.
            if (authRequired) {
                locationM.accumulate("authorization", "required");
            } else if (location != null) {
                locationM.accumulate("latitude", location.getLatitude());
                locationM.accumulate("longitude", location.getLongitude());
            } else {
                locationM.accumulate("failure", clientError);
            }
            // Posted as a ClientEvent; a failure while building it is only logged, and the client
            // gets nothing.
            eventBus.post(new ClientEvent(locationM));
        } catch (Throwable e) {
            DiagnosticLog.logException(5002, e);
        }
    }

    /**
     * Stop idle timer and allow the screen to turn off
     */
    @SuppressWarnings("deprecation")
    private void clearIdleTimer() {
        // Re-fetches the root view when it is null, since onStop can call this independently of
        // other setup.
        if (_rootView == null) _rootView = this.findViewById(R.id.main);   // ensure valid reference (else crash)
        // Turns keep-screen-on off before cancelling, so even a timer that has already expired
        // leaves the screen free to sleep.
        _rootView.setKeepScreenOn(false);
        if (_idleTimer != null) {
            _idleTimer.cancel();
            _idleTimer = null;
        }
    }

    /**
     * Restart idle timer (bifocal mode, when configured): keep the screen on for ten minutes after the last interaction
     */
    @SuppressWarnings("deprecation")
    private void resetIdleTimer() {
        boolean isBookFormat = NautilusApp.getInstance().bridge.isBookFormat();
        AuthMode mode = NautilusApp.getInstance().bridge.getViewMode();
        // Acts only in bifocal mode with a book open; otherwise it returns without touching
        // the timer or the screen-on flag. Switching to the client view clears the timer through
        // showClientView.
        if (!isBookFormat || !mode.equals(AuthMode.BIFOCAL)) return;
        if (_rootView == null) _rootView = this.findViewById(R.id.main);   // ensure valid reference (else crash)
        // keep-screen-on applies while this view is attached, and clearIdleTimer later turns it
        // off.
        _rootView.setKeepScreenOn(true);
        // The previous countdown is cancelled so that only one timer runs at a time.
        if (_idleTimer != null) _idleTimer.cancel();
        // 1000 × 60 × 10 is 600000 ms, which is ten minutes.
        long ms = (1000 * 60 * 10);
        // With the interval equal to the duration, onTick does nothing, and onFinish turns
        // keep-screen-on off once the ten minutes pass with no interaction.
        _idleTimer = new CountDownTimer(ms, ms) {
            public void onTick(long millisUntilFinished) { /* do nothing */ }
            public void onFinish() {
                clearIdleTimer();
            }
        }.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any child view sees the touch, so every finger lift anywhere restarts the
        // countdown.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            resetIdleTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void installInsetsListener() {
        _rootView.setOnApplyWindowInsetsListener((v, windowInsets) -> {
            // getDisplayCutout is null when the display has no cutout or the window does not
            // extend into one.
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null) {
                app.insetTop = cutout.getSafeInsetTop();
                app.insetBottom = cutout.getSafeInsetBottom();
                app.insetLeft = cutout.getSafeInsetLeft();
                app.insetRight = cutout.getSafeInsetRight();
            } else {
                // With no cutout the insets are reset to zero, so the immersive area matches the
                // full root view.
                app.insetTop = 0;
                app.insetBottom = 0;
                app.insetRight = 0;
                app.insetLeft = 0;
            }
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
    }

    /**
     * Show the client web view and pause the bifocal web view.
     */
    private void showClientView() {
        try {
            if (!isFinishing() && !isDestroyed()) {                              // ignore events after the activity is finishing or destroyed
                // INVISIBLE keeps both containers laid out, so their sizes stay valid while
                // hidden.
                _bifocalContainer.setVisibility(View.INVISIBLE);
                _clientContainer.setVisibility(View.VISIBLE);
                // Leaving bifocal mode drops keep-screen-on and any running countdown.
                clearIdleTimer();
                _clientFragment.setActive(true);    // resume client web view
                _bifocalFragment.setActive(false);           // pause bifocal web view
            }
        } catch (Throwable e) {
            DiagnosticLog.logException(5006, e);
        }
    }

    private void showBifocalView() {
        try {
            // Returns early on a finishing or destroyed activity, so the log below is skipped as
            // well.
            if (isFinishing() || isDestroyed()) {                              // ignore events after the activity is finishing or destroyed
                return;
            }
            _bifocalContainer.setVisibility(View.VISIBLE);
            _clientContainer.setVisibility(View.INVISIBLE);
            // The timer checks the bridge mode and the book flag, not container visibility, so it
            // acts only when the bridge already reports BIFOCAL.
            resetIdleTimer();
            _clientFragment.setActive(false);    // pause client web view
            _bifocalFragment.setActive(true);           // resume bifocal web view
        } catch (Throwable e) {
            DiagnosticLog.logException(5005, e);
            // After a failed switch the diagnostic log is skipped as well.
            return;
        }
        try {
            if (app.currentRequest != null) {
                // Background restriction is added to the log only for audiobooks.
                String bgSetting = (app.currentRequest.isAudiobook()) ? String.format(" bg setting: %s;", DeviceStateUtils.getBackgroundRestriction()) : "";
                String sampleFlag = (app.currentTitle == null) ? "n/a" : String.valueOf(app.currentTitle.isSample);
                String openPath = (app.currentTitle == null) ? "n/a" : app.currentTitle.openPath;
                DiagnosticLog.logMessage(0, String.format("open %s; downloaded: %s;%s isSample: %s; openPath: %s", app.currentRequest.renditionFormat, app.currentRequest.isFromCache(), bgSetting, sampleFlag, openPath));
            }
        } catch (Throwable e) {
            // suppress logging error
        }
    }

    /**
     * Dispatch a message from the web views on the main thread.
     */
    @Subscribe
    public void onEvent(ShellEvent msg) {
        // EventBus delivers on the poster's thread by default, and messages can come from web view
        // threads, so UI work is moved to the main thread.
        runOnUiThread(() -> dispatchBridgeMessage(msg));
    }

    /**
     * Finish on a no-op back navigation, or share content on request.
     */
    @Subscribe
    public void onEvent(NavEvent event) {
        // Runs on the posting thread. "nav:back:noop" finishes the activity only if it is not
        // already finishing; commands starting with "nav:share:" go to ShareHelper.
        if (event != null) {
            String command = event.getName();
            if (command.equals("nav:back:noop") && !isFinishing()) {
                finish();
                return;
            }
            if (command.startsWith("nav:share:")) {
                ShareHelper.handleShareAction(this, event);
            }
        }
    }

    private void dispatchBridgeMessage(ShellEvent msg) {
        if (msg != null) {
            JSONObject eventM = msg.getPayload();
            // A missing name becomes an empty string, which matches no case, so the message is
            // ignored.
            String name = eventM.optString("name");
            switch (name) {
                case "ui:datepicker:request":
                    showDatePicker(eventM);                     // open or update UI date picker modal
                    break;
                case "geolocation:coordinates":
                    onGeolocationMessage(eventM);
                    break;
                case "client:dimensions":
                    sendClientDimensions();                         // send safe area dimensions to the bifocal view
                    break;
                case "feedback:store:rate":
                    ReviewUtils.requestReview(Activity_Main.this);
                    break;
                case "feedback:store:review":
                    ReviewUtils.openStoreListing(Activity_Main.this);
                    break;
                case "surface:tint":
                    // Bars are reset for the mode first, so the custom tint applied next wins.
                    applySystemBarsForMode();        // apply appState-based settings
                    applyStatusTint(eventM);         // apply custom status tint
                    break;
                case "client:view:failure":
                    reportClientError(eventM); // show troubleshooting view
                    break;
                case "environment:launch":
                    launchEnvironment();
                    break;
                case "notifier:permission:check":
                    handleNotifierPermission(false);
                    break;
                case "notifier:permission:request":
                    handleNotifierPermission(true);
                    break;
                case "ui:passkey:authenticate":
                case "ui:passkey:register":
                    handlePasskey(name, eventM);
                    break;
                case "ui:oauth:request":
                    startOAuthRequest(eventM);
                    break;
                case "auth:view:open":
                    openAuthView(eventM);           // open authorization view (if closed)
                    break;
                case "auth:view:reveal":
                    revealAuthView();           // (show authorization modal)
                    break;
                case "auth:view:conceal":
                    concealAuthView();          // (hide authorization modal)
                    break;
                case "auth:view:clear":
                    clearAuthView();            // (remove authorization modal; clean up)
                    break;
                case "auth:view:failure":
                    // Auth failures are passed to the client unchanged.
                    NautilusApp.getInstance().postToClient(eventM);
                    break;
                case "bifocal:view:reveal":
                    showBifocalView();          // show bifocal web view
                    // Refreshed after the bifocal view is shown, once the media service is bound.
                    if (app.mediaService != null) app.mediaService.publishLayout();
                    break;
                case "bifocal:view:conceal":
                    showClientView();           // show client web view (hiding _bifocalFragment)
                    break;
                case "bifocal:view:clear":
                    clearBifocalView();         // load a blank page in the bifocal web view
                    break;
                case "bifocal:view:failure":
                    // Bifocal failures are also passed to the client, which decides how to
                    // recover.
                    NautilusApp.getInstance().postToClient(eventM);
                    break;
                case "platform:traits":
                    sendSafeAreas();                      // refresh safe areas, notify client and bifocal views
                    break;
                case "surface:orientation":
                    applyOrientation();                     // apply supported orientations
                    break;
            }
        }
    }

    private void clearBifocalView() {
        // clear bifocal view by loading blank page
        _bifocalFragment.loadUrl("about:blank");
    }

    /**
     * Handle geolocation messages (main thread)
     */
    private void onGeolocationMessage(JSONObject eventM) {
        // The dispatcher already matched this name; runOnUiThread runs the block at once because
        // dispatch happens on the main thread.
        String name = eventM.optString("name");
        if (name.equals("geolocation:coordinates")) {
            runOnUiThread(() -> {
                onGeolocationRequest(eventM); // results arrive via onLocationResult/onLocationFailure
            });
        }
    }

}
