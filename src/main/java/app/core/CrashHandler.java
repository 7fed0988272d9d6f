/*
 * Installs a process-wide default uncaught-exception handler that reports a crash and then passes
 * it on to whatever handler was the default before. handleCrash logs the throwable first. It then
 * uses the static handling flag, guarded by lock, so that only one crash is reported at a time. A
 * fatal report goes straight to reportWithTimeout, and a non-fatal one is handed to
 * TaskDispatcher.runOnMainThread. reportWithTimeout submits on a helper thread with a bounded join
 * when it is called on the main thread, and inline otherwise. Submission stops ViewMonitor and
 * starts a session carrying the report.
 */
package app.core;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler that was the default before install; it receives each crash after this class has
     * reported it, and may be null.
     */
    public Thread.UncaughtExceptionHandler delegate;
    /**
     * True while one crash owns reporting; handleCrash reads and writes it only while holding
     * lock, but isHandling reads it without the lock.
     */
    public static boolean handling;
    public static Object lock = new Object();

    public CrashHandler(Thread.UncaughtExceptionHandler delegate) {
        this.delegate = delegate;
    }

    public static void handleCrash(final ErrorReport errorReport) {
        boolean owner = false;
        try {
            // Logged before the lock is taken, so even a crash that ends up waiting is recorded.
            ErrorLog.logException(errorReport.getThrowable(), CanvasHolder.unscramble(""));
            synchronized (CrashHandler.lock) {
                if (!CrashHandler.handling) {
                    CrashHandler.handling = true;
                    owner = true;
                }
                else {
                    // Another crash is already being handled; give it time to finish.
                    AppseeLogger.logDebug(3, TwoFingerGesture.decodeString(""));
                    // wait releases lock while it waits and wakes on the owner's notify or after
                    // 3000 ms; either way this crash returns without being submitted, so the log
                    // call above is its only record.
                    CrashHandler.lock.wait(3000L);
                    return;
                }
            }
            if (errorReport.isFatal()) {
                reportWithTimeout(errorReport);
            }
            else {
                // Non-fatal reports are queued as a Task rather than submitted on the calling
                // thread; the task calls awaitCrash, which is reportWithTimeout.
                TaskDispatcher.runOnMainThread(new Task() {
                    @Override
                    public void run() throws InterruptedException {
                       CrashHandler.awaitCrash(errorReport);
                    }
                });
            }
        }
        catch (Exception ex) {
            ErrorLog.logException(ex, CanvasHolder.unscramble(""));
        }
        finally {
            // only the crash that set the flag clears it; one that waited leaves it to the first
            if (owner) {
                synchronized (CrashHandler.lock) {
                    CrashHandler.handling = false;
                    CrashHandler.lock.notify();
                }
            }
        }
    }

    public static void install() {
        try {
            final Thread.UncaughtExceptionHandler existing = Thread.getDefaultUncaughtExceptionHandler();
            // The instanceof check keeps repeated install calls from wrapping a CrashHandler
            // inside another one, which would report each crash twice.
            if (!(existing instanceof CrashHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(existing));
            }
        }
        catch (Exception ex) {
            ErrorLog.logException(ex, CanvasHolder.unscramble(""));
        }
    }

    public static boolean isHandling() {
        return CrashHandler.handling;
    }

    public static void reportWithTimeout(final ErrorReport errorReport) throws InterruptedException {
        if (TaskDispatcher.isMainThread()) {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    submitReport(errorReport);
                }
            }, CanvasHolder.unscramble(""));
            thread.start();
            // The join timeout bounds how long the main thread blocks; when it expires, the helper
            // thread keeps running and this method returns anyway. A timeout of 0 makes join wait
            // without limit.
            thread.join(AppSettings.getInstance().getTimeout());
        }
        else {
            submitCrash(errorReport);
        }
    }

    public static void submitCrash(final ErrorReport errorReport) {
        try {
            ViewMonitor.getInstance().stop();
            SessionController.getInstance().startSession(errorReport);
        }
        catch (Exception ex) {
            ErrorLog.logException(ex, TwoFingerGesture.decodeString(""));
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // Reporting runs synchronously on the crashing thread before the previous handler gets
        // control, since that handler may end the process.
        CrashHandler.handleCrash(new ErrorReport(throwable));
        try {
            if (this.delegate != null) {
                this.delegate.uncaughtException(thread, throwable);
            }
        }
        catch (Exception ex) {
            ErrorLog.logException(ex, TwoFingerGesture.decodeString(""));
        }
    }

    public static void awaitCrash(final ErrorReport errorReport) throws InterruptedException {
        reportWithTimeout(errorReport);
    }

    public static void submitReport(final ErrorReport errorReport) {
        submitCrash(errorReport);
    }
}
