package app.core;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

// Wraps one window: its decor view's own touch listener is kept and a TouchForwarder set in its place
public class WindowInterceptor {
    public final Window window;
    public final View anchorView;
    public View.OnTouchListener touchInterceptor;
    public View lastTouchedView;

    public WindowInterceptor(Window window) {
        this.window = window;
        this.anchorView = window.getDecorView();
        try {
            Object listenerInfo = Reflect.getFieldValueDeclaredIn(anchorView, View.class, "mListenerInfo");
            if (listenerInfo != null) {
                touchInterceptor = (View.OnTouchListener) Reflect.getFieldValue(listenerInfo, "mOnTouchListener");
            }
        } catch (Exception e) {
            ErrorLog.logException(e, ObfuscatedStrings.decodeString(""));
        }
        anchorView.setOnTouchListener(new TouchForwarder(this));
    }

    public Window getWindow() {
        return window;
    }

    public View getAnchorView() {
        return anchorView;
    }

    public static View.OnTouchListener getTouchInterceptor(WindowInterceptor interceptor) {
        return interceptor.touchInterceptor;
    }

    // Keeps the view under the touch as the window's last touched view
    public static void dispatchTouchOf(WindowInterceptor interceptor, MotionEvent event) {
        interceptor.lastTouchedView = ViewUtils.findViewAtEvent(event, interceptor.getAnchorView());
    }
}
