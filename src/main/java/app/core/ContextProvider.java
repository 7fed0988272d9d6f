/*
 * Holds the host Application in a static field that AppseeCore.start sets; it is null until then.
 */
package app.core;

import android.app.Application;

public class ContextProvider {
    public static Application application;

    public static Application getApplication() {
        return application;
    }
}
