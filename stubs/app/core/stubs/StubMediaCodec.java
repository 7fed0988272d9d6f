/*
 * Eight output buffers have their indexes cycle from freeBuffers through pendingOutput or the
 * callback and back; output blocks while all eight are held.
 */
package app.core.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for a device's video encoder, which is not rebuilt here: a Robolectric shadow of MediaCodec that the video tests
 * name in {@code @Config(shadows = StubMediaCodec.class)}. Robolectric's own MediaCodec has no input surface.
 * This one's input surface draws on a bitmap of the configured width and height; each frame posted on it comes out as one
 * output buffer holding that bitmap's bytes (synchronous or, with a callback, asynchronous mode), and the end of input
 * gives the end-of-stream buffer.
 */
@Implements(MediaCodec.class)
public class StubMediaCodec {
    public static final int BUFFER_COUNT = 8;

    @RealObject
    public MediaCodec realCodec;
    public MediaFormat format;
    public MediaCodec.Callback callback;
    public Handler handler;
    public boolean formatReported;
    public ByteBuffer[] outputBuffers;
    public MediaCodec.BufferInfo[] outputInfos;
    public final BlockingQueue<Integer> freeBuffers = new LinkedBlockingQueue<>();
    public final Queue<Integer> pendingOutput = new ConcurrentLinkedQueue<>();
    public long frameCount;

    @Implementation
    protected void setCallback(MediaCodec.Callback callback, Handler handler) {
        this.callback = callback;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = handler != null ? handler : new Handler(looper);
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
        int frameBytes = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 4;
        outputBuffers = new ByteBuffer[BUFFER_COUNT];
        outputInfos = new MediaCodec.BufferInfo[BUFFER_COUNT];
        freeBuffers.clear();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            outputBuffers[i] = ByteBuffer.allocate(frameBytes);
            freeBuffers.add(i);
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        return new InputSurface(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Implementation
    protected void start() {
        if (callback != null) {
            formatReported = true;
            final MediaCodec.Callback target = callback;
            handler.post(() -> target.onOutputFormatChanged(realCodec, format));
        }
    }

    /**
     * Returns the buffer array even when a callback is set, whereas MediaCodec throws
     * IllegalStateException in asynchronous mode.
     */
    @Implementation
    protected ByteBuffer[] getOutputBuffers() {
        return outputBuffers;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return outputBuffers[index];
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return format;
    }

    /**
     * timeoutUs is ignored and the call never waits, whereas MediaCodec waits up to that timeout
     * for a buffer.
     */
    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!formatReported) {
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Integer index = pendingOutput.poll();
        if (index == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        MediaCodec.BufferInfo out = outputInfos[index];
        info.set(out.offset, out.size, out.presentationTimeUs, out.flags);
        return index;
    }

    /**
     * render is ignored; in MediaCodec, true renders the buffer to the output surface.
     */
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        freeBuffers.add(index);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        output(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void reset() {
        callback = null;
        formatReported = false;
        pendingOutput.clear();
    }

    /**
     * Only drops pending output; MediaCodec's stop also returns the codec to the uninitialized
     * state, so it must be configured again.
     */
    @Implementation
    protected void stop() {
        pendingOutput.clear();
    }

    @Implementation
    protected void release() {
        reset();
    }

    // One output buffer holding the data, handed to the callback or left for dequeueOutputBuffer
    public void output(byte[] data, int flags) {
        final int index;
        try {
            index = freeBuffers.take();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer buffer = outputBuffers[index];
        buffer.clear();
        buffer.put(data);
        buffer.flip();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, frameCount++, flags);
        outputInfos[index] = info;
        final MediaCodec.Callback target = callback;
        if (target != null) {
            handler.post(() -> target.onOutputBufferAvailable(realCodec, index, info));
        } else {
            pendingOutput.add(index);
        }
    }

    // The encoder's input surface: a canvas on a bitmap, each posted frame encoded as it is
    public class InputSurface extends Surface {
        public final Bitmap bitmap;
        public boolean released;

        public InputSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public boolean isValid() {
            return !released;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(pixels);
            output(pixels.array(), 0);
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
