/*
 * An action applied to one host listener, which TaskDispatcher runs once for each listener.
 */
package app.core;

public interface ConfigCallback {
    void apply(ListenerRegistry listener);
}
