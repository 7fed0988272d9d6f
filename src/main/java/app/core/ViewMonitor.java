/*
 * Keeps a list of WindowInterceptor objects, one per activity window, added on resume and dropped
 * on destroy, and remembers which activity is resumed. start registers this object for the
 * Application's lifecycle callbacks, and stop unregisters it. Lookups match a window, or a view's
 * root view, by identity.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Follows the host's activities and wraps each resumed activity's window once
public class ViewMonitor implements Application.ActivityLifecycleCallbacks {
    public static ViewMonitor instance;
    /**
     * Copy-on-write, so readers such as the example's loop can iterate while lifecycle callbacks
     * add or remove entries.
     */
    public final List<WindowInterceptor> windows = new CopyOnWriteArrayList<>();
    public Application application;
    public Activity resumedActivity;
    /**
     * Counts every resume, repeated ones included.
     */
    public int pollCount;

    public static synchronized ViewMonitor getInstance() {
        if (instance == null) {
            instance = new ViewMonitor();
        }
        return instance;
    }

    public synchronized void start(Application app) {
        // Unregistering first keeps a second start from registering twice or leaving the old
        // application registered.
        stop();
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    public synchronized void stop() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
        }
    }

    public int getPollCount() {
        return pollCount;
    }

    public boolean isInMultiWindow() {
        Activity activity = resumedActivity;
        // Multi-window mode exists from API 24, so older devices, or no resumed activity, give
        // false.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    // The interceptor whose window holds the view's root
    public WindowInterceptor findWindowForView(View view) {
        View root = view.getRootView();
        for (WindowInterceptor interceptor : windows) {
            if (interceptor.getAnchorView() == root) {
                return interceptor;
            }
        }
        return null;
    }

    public WindowInterceptor findInterceptor(Window window) {
        for (WindowInterceptor interceptor : windows) {
            if (interceptor.getWindow() == window) {
                return interceptor;
            }
        }
        return null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        pollCount++;
        // A window already tracked, as when an activity resumes again, is not wrapped a second
        // time.
        if (findInterceptor(activity.getWindow()) == null) {
            windows.add(new WindowInterceptor(activity.getWindow()));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is the current one, so an activity that resumed
        // before this pause keeps its place.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        WindowInterceptor interceptor = findInterceptor(activity.getWindow());
        if (interceptor != null) {
            // Dropping the interceptor on destroy keeps the list from holding the windows of
            // destroyed activities.
            windows.remove(interceptor);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
