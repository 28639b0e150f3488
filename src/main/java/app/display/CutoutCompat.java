package app.display;

import android.view.WindowManager;

/**
 * Sets how a window lays out around a display cutout (API 28+; callers check the version).
 */
public abstract class CutoutCompat {
    public static void setCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
