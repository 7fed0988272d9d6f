/*
 * Routes diagnostic messages to Android logcat under the tag "appsee" and drops those below the
 * threshold held in AppseeCore.LOG_LEVEL. When debugEnabled is set, it also appends them to a log
 * file through FileCache. logError, logDebug and logFormatted all pass through writeLog, which
 * calls isLoggable, adds the thread id and chooses error or debug output. Separately,
 * dumpLogcatIfEnabled runs an external process when the LOGCAT_DUMP flag is set and copies its
 * output lines into a cached file through writeToFile. The static bytesWritten counter caps that
 * file at 1 MiB.
 */
package app.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

public class AppseeLogger {
    /**
     * When true, writeLog also appends every message it emits to FileCache; it is toggled by
     * setDebugEnabled.
     */
    public static boolean debugEnabled = false;
    /**
     * Running byte total for the logcat copy; dumpLogcat seeds it with the existing file length,
     * so the cap in writeToFile applies to the whole file and not just this run.
     */
    public static long bytesWritten = 0;

    /**
     * Runs the dump only when the feature flag is present, and reports any exception to ErrorLog
     * instead of throwing it to the caller.
     */
    public static void dumpLogcatIfEnabled() {
        if (!AppSettings.getInstance().getFlags().contains(Feature.LOGCAT_DUMP)) {
            return;
        }

        try {
            dumpLogcat();
        } catch (Exception e) {
            ErrorLog.logException(e, TwoFingerGesture.decodeString(""));
        }
    }

    public static void logError(int logType, String msg) {
        writeLog(msg, null, logType, true);
    }

    public static int getLogLevel() {
        return AppseeCore.LOG_LEVEL;
    }

    public static void dumpLogcat() throws IOException {
        Process process = Runtime.getRuntime().exec(TwoFingerGesture.decodeString(""));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        FileOutputStream fos = null;

        // A marker line holding the current date is logged just before reading, so reaching it in
        // the output means everything logged before this call has been copied.
        String endLine = String.format(CanvasHolder.unscramble(""), new Date().toString());
        Log.d("appsee", endLine);
        long start = DeviceInfo.getUptimeMillis();

        try {
            // Reset first, then replaced by the file's current size once the file is actually
            // opened.
            bytesWritten = 0;
            String line;
            // Copy for at most one second, up to the marker line written above
            while (DeviceInfo.getUptimeMillis() - start <= 1000 && (line = reader.readLine()) != null) {
                if (line.contains(endLine)) {
                    break;
                }

                // The file is opened lazily on the first line to copy, so when the marker is read
                // first no file is created and no header line is written.
                if (fos == null) {
                    File file = FileCache.getFile(TwoFingerGesture.decodeString(""));
                    if (file.exists()) {
                        bytesWritten = file.length();
                    }

                    fos = new FileOutputStream(file, true);
                    // A false result means the size cap was reached; returning still runs the
                    // finally block, which closes the stream and reader and destroys the process.
                    if (!writeToFile(fos, CanvasHolder.unscramble(""))) {
                        return;
                    }
                }

                if (!writeToFile(fos, line)) {
                    return;
                }
            }
        } finally {
            if (fos != null) {
                fos.close();
            }

            reader.close();
            process.destroy();
        }
    }

    public static void setLogLevel(int value) {
        AppseeCore.LOG_LEVEL = value;
    }

    public static void logDebug(int logType, String msg) {
        writeLog(msg, null, logType, false);
    }

    /**
     * The level is checked before String.format, so filtered messages skip the formatting cost;
     * writeLog checks the level again.
     */
    public static void logFormatted(int logType, String format, Object... args) {
        if (!isLoggable(logType)) {
            return;
        }

        String msg = String.format(format, args);
        writeLog(msg, null, logType, false);
    }

    /**
     * Goes straight to Log.i, bypassing the level threshold and the file mirror.
     */
    public static void logPlain(String msg) {
        Log.i("appsee", msg);
    }

    public static void writeLog(String msg, Exception e, int logType, boolean isError) {
        try {
            if (!isLoggable(logType)) {
                return;
            }

            // A null message is replaced by an empty string before it is formatted.
            if (msg == null) {
                msg = "";
            }

            // With an exception given, its stack trace is merged into the message; logError,
            // logDebug and logFormatted all pass null here.
            if (e != null) {
                msg = String.format(TwoFingerGesture.decodeString(""), msg, Log.getStackTraceString(e));
            }

            msg = String.format(Locale.US, CanvasHolder.unscramble(""), Thread.currentThread().getId(), msg);
            // Error output is used for logError calls or any level of 3 or more, so logDebug(3,
            // ...) still goes to Log.e.
            if (isError || logType >= 3) {
                Log.e("appsee", msg);
            } else {
                Log.d("appsee", msg);
            }

            if (debugEnabled) {
                FileCache.appendLog(msg);
            }
        } catch (Exception ex) {
            // If anything above fails, one Log.e line is written with the failure's stack trace
            // and the message as it stood; if even the stack trace can't be produced, a fixed text
            // replaces it.
            String stackTrace;
            try {
                stackTrace = Log.getStackTraceString(ex);
            } catch (Exception ex2) {
                stackTrace = TwoFingerGesture.decodeString("");
            }

            Log.e("appsee", String.format(CanvasHolder.unscramble(""), stackTrace, msg));
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Levels below the threshold are dropped and levels other than 0 pass. Level 0 passes unless
     * the SAMPLED_VERBOSE_LOGGING flag is set, in which case the poll count decides: with
     * threshold 0, poll count 7 drops the message and 10 lets it through.
     */
    public static boolean isLoggable(int logType) {
        try {
            if (logType < getLogLevel()) {
                return false;
            }

            if (logType != 0) {
                return true;
            }

            if (!AppSettings.getInstance().getFlags().contains(Feature.SAMPLED_VERBOSE_LOGGING)) {
                return true;
            }

            // Only every fifth poll emits verbose messages
            return ViewMonitor.getInstance().getPollCount() % 5 == 0;
        } catch (Exception ex) {
            Log.e("appsee", String.format(TwoFingerGesture.decodeString(""), Log.getStackTraceString(ex)));
            // If the check itself throws, the failure is logged and the message is allowed
            // through.
            return true;
        }
    }

    /**
     * The size is added before the check, so a line that would reach 1048576 bytes is counted but
     * not written: at 1048000, a 600-byte line gives 1048600 and returns false.
     */
    public static boolean writeToFile(FileOutputStream outputStream, String line) throws IOException {
        line = String.format(CanvasHolder.unscramble(""), line);
        byte[] data = TextUtils2.toBytes(line);

        bytesWritten += data.length;
        if (bytesWritten >= 1048576L) {
            return false;
        }

        outputStream.write(data);
        return true;
    }
}
