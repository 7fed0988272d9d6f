/*
 * Touch listener that passes every MotionEvent to WindowInterceptor.dispatchTouchOf through
 * TaskDispatcher.runNow. The target's touch interceptor, if there is one, then decides whether the
 * event is consumed; with none, it returns false so the view handles the touch itself.
 */
package app.core;

import android.view.MotionEvent;
import android.view.View;

import org.json.JSONException;

public class TouchForwarder implements View.OnTouchListener {
    public final WindowInterceptor target;

    public TouchForwarder(WindowInterceptor interceptor) {
        this.target = interceptor;
    }

    @Override
    public boolean onTouch(View view, final MotionEvent event) {
        //noinspection Convert2Lambda
        TaskDispatcher.runNow(new Task() {
            @Override
            public void run() throws JSONException {
                WindowInterceptor.dispatchTouchOf(target, event);
            }
        });

        return (WindowInterceptor.getTouchInterceptor(target) != null) && WindowInterceptor.getTouchInterceptor(target).onTouch(view, event);
    }
}
