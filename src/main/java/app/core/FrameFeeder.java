package app.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;

// ScreenRecorder2's encoder thread: the encoder is prepared here, so that MediaCodec's callbacks come to this thread
public class FrameFeeder extends HandlerThread {
    public final ScreenRecorder2 recorder;

    public FrameFeeder(ScreenRecorder2 recorder) {
        super(CanvasHolder.unscramble(""));
        this.recorder = recorder;
    }

    // Returns once the encoder is prepared, so that submit finds its input surface
    public void feedFrames() throws Exception {
        final CountDownLatch prepared = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        new Handler(getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ScreenRecorder2.prepareEncoder(recorder);
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    prepared.countDown();
                }
            }
        });
        prepared.await();
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw new Exception(failure[0]);
        }
    }

    public void stopFeeding() {
        quitSafely();
    }
}
