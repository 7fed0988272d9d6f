/*
 * A lazily created singleton that records the uptime when it is created. getSessionTime measures
 * from that mark, while getElapsedTime gives wall-clock milliseconds since the epoch.
 */
package app.core;

public class SessionTracker3 {
    public static SessionTracker3 instance;
    public long sessionStart = DeviceInfo.getUptimeMillis();

    public static synchronized SessionTracker3 getInstance() {
        if (instance == null) {
            instance = new SessionTracker3();
        }
        return instance;
    }

    // Milliseconds into the running session
    public long getSessionTime() {
        return DeviceInfo.getUptimeMillis() - sessionStart;
    }

    // The real time
    public long getElapsedTime() {
        return System.currentTimeMillis();
    }
}
