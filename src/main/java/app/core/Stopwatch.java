/*
 * Adds up timed intervals under a name. start marks a moment, stop adds the time since then and
 * counts one interval, and log reports the average.
 */
package app.core;

public class Stopwatch {
    public final String name;
    /**
     * -1 means not running; a second start before stop restarts the interval.
     */
    public long startedAt = -1;
    public long totalNanos;
    public int count;

    public Stopwatch(String name) {
        this.name = name;
    }

    public synchronized void start() {
        startedAt = System.nanoTime();
    }

    public synchronized void stop() {
        // A stop without a running start is ignored, so nothing is counted.
        if (startedAt < 0) {
            return;
        }
        totalNanos += System.nanoTime() - startedAt;
        count++;
        startedAt = -1;
    }

    public synchronized void reset() {
        startedAt = -1;
        totalNanos = 0;
        count = 0;
    }

    // Milliseconds on average, negative while nothing was timed
    public synchronized int getAverage() {
        // Integer division: 5,500,000 ns over 2 intervals gives 2 ms.
        return count == 0 ? -1 : (int) (totalNanos / count / 1000000L);
    }

    public void log() {
        AppseeLogger.logFormatted(1, TapDetector.decodeString(""), name, getAverage());
    }
}
