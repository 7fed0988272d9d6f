/*
 * Formats a message when a format is given and sends it to AppseeLogger at level 3, with the
 * throwable wrapped as an Exception when it is not one.
 */
package app.core;

public class ErrorLog {

    public static void logException(Throwable e, String format, Object... args) {
        String msg = format == null ? null : String.format(format, args);
        Exception ex = e == null || e instanceof Exception ? (Exception) e : new Exception(e);
        AppseeLogger.writeLog(msg, ex, 3, true);
    }

    public static void logMessage(String msg) {
        AppseeLogger.writeLog(msg, null, 3, true);
    }

    public static String getSuffix(String str) {
        return str;
    }
}
