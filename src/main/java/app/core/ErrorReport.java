package app.core;

public class ErrorReport {
    public final Throwable throwable;

    // A report of an uncaught throwable
    public ErrorReport(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    // Every report is made from an uncaught throwable: fatal
    public boolean isFatal() {
        return true;
    }
}
