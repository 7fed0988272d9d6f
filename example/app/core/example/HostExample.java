/*
 * Drives the library from a host activity under Robolectric. The activity starts the library,
 * registers a listener that renames the "Home" screen, and logs a "Home" event. The test then
 * builds that activity and prints what the library recorded.
 */
package app.core.example;

import android.app.Activity;
import android.os.Bundle;

import app.core.AppseeCore;
import app.core.EventPriority;
import app.core.EventQueue;
import app.core.WindowInterceptor;
import app.core.ViewMonitor;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host app's part, run under Robolectric by the README's example command
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before the listener and the event, since start stores the application and
            // key and registers the activity callbacks.
            AppseeCore.start(this, "example-api-key");
            AppseeCore.addListener(token -> {
                if ("Home".equals(token.getValue())) {
                    token.value = "Home screen";
                }
            });
            try {
                EventQueue.getInstance().logEvent("Home", EventPriority.NORMAL, true);
            } catch (JSONException e) {
                // Wrapped because onCreate cannot throw the checked JSONException.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() {
        // setup runs the activity through create and resume, so ViewMonitor, registered during
        // onCreate, sees the resume and tracks the window.
        Robolectric.buildActivity(HostActivity.class).setup();
        System.out.println("Latest screen: " + EventQueue.getInstance().getLatest().getName());
        for (WindowInterceptor window : ViewMonitor.getInstance().windows) {
            System.out.println("Tracked window: " + window.getWindow().getAttributes().getTitle()
                    + ", its view " + window.getAnchorView().getClass().getSimpleName());
        }
    }
}
