/*
 * Runs tasks either at once or posted to the main looper, logging any Exception a task throws so
 * it reaches neither the caller nor the looper. It also fans a ConfigCallback out to every
 * registered host listener.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskDispatcher {
    // The host's listeners, registered through AppseeCore.addListener
    public static final List<ListenerRegistry> listeners = new CopyOnWriteArrayList<>();

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnMainThread(final Task task) {
        // Posts even when already on the main thread, so the task always runs later, not during
        // this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runNow(task);
            }
        });
    }

    public static void runNow(Task task) {
        try {
            task.run();
        } catch (Exception e) {
            ErrorLog.logException(e, ObfuscatedStrings.decodeString(""));
        }
    }

    public static void notifyListenersMaybeAsync(final ConfigCallback callback, boolean async) {
        // The copy-on-write list is iterated over a snapshot, so listeners added meanwhile are
        // skipped this time.
        for (final ListenerRegistry listener : listeners) {
            Task task = new Task() {
                @Override
                public void run() {
                    callback.apply(listener);
                }
            };
            // Async posts one task per listener to the main thread. Sync calls them in order on
            // the current thread, and one listener's exception is logged without stopping the
            // rest.
            if (async) {
                runOnMainThread(task);
            } else {
                runNow(task);
            }
        }
    }
}
