/*
 * Declares the callbacks an event receiver must take beyond OverlayListener: session start,
 * orientation events, attaching a touch source and text messages.
 */
package app.core;

import java.lang.reflect.InvocationTargetException;

public interface EventSink extends OverlayListener {
    void startSession() throws Exception;

    void recordEvent(Orientation orientation) throws IllegalAccessException, NoSuchFieldException;

    void attachTouchTarget(WindowInterceptor touchSource) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;

    void logMessage(String message);
}
