package app.core;

import android.app.Application;
import android.content.Context;

// The library's start: a host app calls start() once, from its application or first activity
public class AppseeCore {
    public static int LOG_LEVEL = 1;
    public static String API_KEY;

    public static void start(Context context, String apiKey) {
        ContextProvider.application = (Application) context.getApplicationContext();
        API_KEY = apiKey;
        CrashHandler.install();
        ViewMonitor.getInstance().start(ContextProvider.getApplication());
    }

    public static void addListener(ListenerRegistry listener) {
        TaskDispatcher.listeners.add(listener);
    }
}
