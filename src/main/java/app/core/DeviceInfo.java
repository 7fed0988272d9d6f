/*
 * Reads display and package facts through the Application held by ContextProvider, so every
 * instance method and most static ones need AppseeCore.start to have run first. A lazily created
 * shared instance serves the display queries. The default display gives the rotation and sizes,
 * and getScreenSize backs getRealScreenSize and both size-pair methods.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

public class DeviceInfo {
    public static DeviceInfo sharedState;

    public static synchronized DeviceInfo getSharedState() {
        if (sharedState == null) {
            sharedState = new DeviceInfo();
        }
        return sharedState;
    }

    public Display getDisplay() {
        // With no application set, getApplication returns null and this call throws a
        // NullPointerException.
        WindowManager windowManager = (WindowManager) ContextProvider.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    public Orientation getOrientation() {
        // The rotation, 0 to 3, indexes the enum directly: Surface.ROTATION_90 is 1 and gives
        // ROTATION_90.
        return Orientation.values()[getDisplay().getRotation()];
    }

    // The whole display when real, else the area the app may use
    public ImageSize getScreenSize(boolean real) {
        Point size = new Point();
        if (real) {
            getDisplay().getRealSize(size);
        } else {
            getDisplay().getSize(size);
        }
        return new ImageSize(size.x, size.y);
    }

    public ImageSize getRealScreenSize() {
        return getScreenSize(true);
    }

    // As rectFromSizes reads them: [0] the area the app may use, [1] the display
    public ImageSize[] getDisplaySizes(boolean real) {
        // [0] is always the usable area; real only picks what [1] holds, so getDisplaySizes(false)
        // returns the usable size twice.
        return new ImageSize[] {getScreenSize(false), getScreenSize(real)};
    }

    public ImageSize[] getUsableDisplaySizes() {
        // Passes true, so the pair is the usable area, then the whole display.
        return getDisplaySizes(true);
    }

    public static long getUptimeMillis() {
        // Uptime since boot, not counting deep sleep; SessionTracker3 measures sessions with it.
        return SystemClock.uptimeMillis();
    }

    public static boolean isTabletDevice() {
        // Example: a phone 411dp wide gives false, and a screen 600dp or wider gives true. The
        // value is the smaller screen dimension, so rotation does not change it.
        return ContextProvider.getApplication().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getPackageName() {
        return ContextProvider.getApplication().getPackageName();
    }

    public static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        // NameNotFoundException passes through to the callers of the version getters.
        return ContextProvider.getApplication().getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    public static String getVersionName() throws PackageManager.NameNotFoundException {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() throws PackageManager.NameNotFoundException {
        return getPackageInfo().versionCode;
    }
}
