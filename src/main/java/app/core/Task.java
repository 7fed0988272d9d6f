/*
 * A unit of work that may throw; TaskDispatcher.runNow catches and logs it.
 */
package app.core;

public interface Task {
    void run() throws Exception;
}
