package app.core;

public class ErrorReport {
    public final Throwable throwable;
    public final boolean fatal;

    // A report of an uncaught throwable
    public ErrorReport(Throwable throwable) {
        this.throwable = throwable;
        this.fatal = true;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isFatal() {
        return fatal;
    }
}
