/*
 * Encodes captured screen bitmaps into an MP4 file using MediaCodec and MediaMuxer on Lollipop and
 * later. configure stores the size, rates and output path, resets the counters and starts a
 * FrameFeeder. The static helpers expose the private setup methods and fields to other classes.
 * submit draws each bitmap onto the encoder's input surface and records its timestamp under a
 * frame number. flush signals end of stream, waits on the drain latch and releases the codec,
 * muxer, surface and feeder. After six consecutive canvas failures, releaseResources stops the
 * recorder and deletes the output file.
 */
package app.core;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder2 implements EventSink2 {

    public int bitRate;
    public int height;
    public boolean debug;
    public int frameRate;
    public boolean stopped;
    public int width;
    /**
     * The track index returned by addTrack in startMuxer; each sample written to the muxer must
     * name it.
     */
    public int muxerTrackIndex;
    /**
     * The full-frame dirty rectangle passed to lockCanvas in software mode; it is rebuilt on each
     * configure.
     */
    public Rect previewBounds;
    /**
     * Counts frames that passed the surface-validity check since configure, whether or not drawing
     * succeeded; it serves as the key into frameTimestamps.
     */
    public long frameCount;
    public long sampleIndex;
    /**
     * Number of submit calls in a row that got no canvas; any successful post resets it to 0.
     */
    public long consecutiveFailures;
    public FrameFeeder feeder;
    public MediaCodec encoder;
    public MediaMuxer muxer;
    public Surface inputSurface;
    /**
     * Created with a count of 1 once the encoder starts; flush waits up to 10 s for something else
     * to count it down.
     */
    public CountDownLatch drainLatch;
    public EncoderCallback callback;
    public String outputPath;
    /**
     * Maps each frame number to the timestamp the caller passed for that frame.
     */
    public HashMap<Long, Long> frameTimestamps;
    public Stopwatch drawTimer, frameTimer, drainTimer;

    public ScreenRecorder2() {
        this.frameTimer = CounterRegistry.getInstance().getCounter(NamedTagSet.decodeString(""));
        this.drawTimer = CounterRegistry.getInstance().getCounter(TwoFingerGesture.decodeString(""));
        this.drainTimer = CounterRegistry.getInstance().getCounter(NamedTagSet.decodeString(""));
        this.frameTimestamps = new HashMap<Long, Long>();
        this.stopped = false;
    }

    // Returns the index of the next output sample and advances it.
    public static long nextSampleIndex(final ScreenRecorder2 recorder) {
        return recorder.sampleIndex++;
    }

    public static long currentSampleIndex(final ScreenRecorder2 recorder) {
        return recorder.sampleIndex;
    }

    public static MediaCodec getEncoder(final ScreenRecorder2 recorder) {
        return recorder.encoder;
    }

    public static MediaMuxer getMuxer(final ScreenRecorder2 recorder) {
        return recorder.muxer;
    }

    public static Stopwatch getDrainTimer(final ScreenRecorder2 recorder) {
        return recorder.drainTimer;
    }

    public static boolean isStopped(final ScreenRecorder2 recorder) {
        return recorder.stopped;
    }

    public static boolean isDebug(final ScreenRecorder2 recorder) {
        return recorder.debug;
    }

    public static HashMap<Long, Long> getFrameTimestamps(final ScreenRecorder2 recorder) {
        return recorder.frameTimestamps;
    }

    public static CountDownLatch getDrainLatch(final ScreenRecorder2 recorder) {
        return recorder.drainLatch;
    }

    public static int getMuxerTrackIndex(final ScreenRecorder2 recorder) {
        return recorder.muxerTrackIndex;
    }

    public static void abort(final ScreenRecorder2 recorder) {
        recorder.releaseResources();
    }

    public static void prepareEncoder(final ScreenRecorder2 recorder) {
        recorder.startEncoder();
    }

    public static void prepareMuxer(final ScreenRecorder2 recorder, final MediaFormat mediaFormat) throws IOException {
        recorder.startMuxer(mediaFormat);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void configure(final int width, final int height, final int bitRate, final int frameRate, final String outputPath, final boolean debug) throws Exception {
        AppseeLogger.logDebug(1, NamedTagSet.decodeString(""));
        // MediaCodec.setCallback needs API 21, so older devices are refused before any field
        // changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new InvalidObjectException(TwoFingerGesture.decodeString(""));
        }
        this.width = width;
        this.height = height;
        this.previewBounds = new Rect(0, 0, this.width, this.height);
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.outputPath = outputPath;
        this.debug = debug;
        this.frameTimestamps.clear();
        this.consecutiveFailures = 0L;
        this.sampleIndex = 0L;
        this.frameCount = 0L;
        // The feeder is created and started only after every field above is set, so it sees the
        // new size and the reset counters.
        this.feeder = new FrameFeeder(this);
        this.feeder.start();
        this.feeder.feedFrames();
    }

    private void startEncoder() {
        try {
            try {
                final MediaFormat videoFormat = MediaFormat.createVideoFormat("", this.width, this.height);
                videoFormat.setInteger(TwoFingerGesture.decodeString(""), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                videoFormat.setInteger(NamedTagSet.decodeString(""), this.bitRate);
                videoFormat.setInteger(TwoFingerGesture.decodeString(""), this.frameRate);
                videoFormat.setInteger(NamedTagSet.decodeString(""), 1);
                // Two frame periods in microseconds, computed as 1000000 / frameRate * 2: at 30
                // fps, 1000000 / 30 = 33333, and times 2 gives 66666. The integer division happens
                // first, and a frameRate of 0 throws ArithmeticException.
                videoFormat.setInteger(TwoFingerGesture.decodeString(""), 1000000 / this.frameRate * 2);
                this.encoder = MediaCodec.createEncoderByType("");
                if (this.encoder == null) {
                    throw new Exception(NamedTagSet.decodeString(""));
                }
                // reset returns the new codec to its uninitialized state before setCallback and
                // configure; the same setting gates reset in flush and releaseResources.
                if (!AppSettings.getInstance().getSkipCodecReset()) {
                    this.encoder.reset();
                }
                // The callback must be set before configure for asynchronous mode, and it is kept
                // in a field so that flush can stop it.
                this.encoder.setCallback(this.callback = new EncoderCallback(this));
                this.encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // createInputSurface is only valid between configure and start.
                this.inputSurface = this.encoder.createInputSurface();
                this.encoder.start();
                this.drainLatch = new CountDownLatch(1);
            } catch (LinkageError linkageError) {
                ErrorLog.logMessage(TwoFingerGesture.decodeString(""));
                // throw null raises a NullPointerException, which the outer catch passes through
                // unchanged.
                throw null;
            }
        } catch (Throwable throwable) {
            // sneakyThrow lets checked exceptions from codec setup escape this method, which
            // declares none, so callers of prepareEncoder see them as thrown.
            throw sneakyThrow(throwable);
        }
    }

    private void startMuxer(final MediaFormat mediaFormat) throws IOException {
        // A muxer left over from an earlier format is stopped and released before a new one is
        // opened on the same output path.
        if (this.muxer != null) {
            AppseeLogger.logDebug(2, NamedTagSet.decodeString(""));
            this.muxer.stop();
            this.muxer.release();
            this.muxer = null;
        }
        AppseeLogger.logFormatted(1, TwoFingerGesture.decodeString(""), this.outputPath, mediaFormat.toString());
        this.muxer = new MediaMuxer(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Only one track is added, and the muxer must be started after addTrack and before any
        // sample is written.
        this.muxerTrackIndex = this.muxer.addTrack(mediaFormat);
        this.muxer.start();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void submit(final CanvasHolder canvasHolder, final long frameTimestamp) {
        // Once releaseResources has set stopped, frames are dropped without any logging.
        if (this.stopped) {
            return;
        }
        this.frameTimer.start();
        if (this.debug) {
            AppseeLogger.logDebug(1, TwoFingerGesture.decodeString(""));
        }
        // An invalid surface returns before frameCount advances, so that frame gets no timestamp
        // entry and does not count as a failure.
        if (!this.inputSurface.isValid()) {
            return;
        }
        Canvas canvas = null;
        boolean hardwareCanvas = false;
        try {
            // lockHardwareCanvas needs API 23; below that, or when the setting is off, the
            // software lockCanvas with previewBounds is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppSettings.getInstance().getHardwareCanvas()) {
                hardwareCanvas = true;
            }
            if (hardwareCanvas) {
                canvas = this.inputSurface.lockHardwareCanvas();
            } else {
                canvas = this.inputSurface.lockCanvas(this.previewBounds);
            }
            if (this.debug) {
                AppseeLogger.logFormatted(1, NamedTagSet.decodeString(""), hardwareCanvas ? TwoFingerGesture.decodeString("") : NamedTagSet.decodeString(""));
            }
            this.drawTimer.start();
            // The black fill goes first, so any area the bitmap does not cover shows black rather
            // than older surface content.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(canvasHolder.getBitmap(), 0.0f, 0.0f, null);
            this.drawTimer.stop();
        } finally {
            // This runs even when locking or drawing throws, so every frame past the validity
            // check gets a number and a timestamp.
            this.frameTimestamps.put(this.frameCount++, frameTimestamp);
            if (canvas != null) {
                this.inputSurface.unlockCanvasAndPost(canvas);
                this.consecutiveFailures = 0L;
            } else {
                AppseeLogger.logFormatted(2, TwoFingerGesture.decodeString(""), this.consecutiveFailures);
                // The post-increment compares the old count: failures with counts 0 through 4 only
                // log, and the sixth consecutive failure (count 5) releases everything and sets
                // stopped.
                if (this.consecutiveFailures++ >= 5L) {
                    this.releaseResources();
                }
            }
        }
        this.frameTimer.stop();
    }

    @Override
    public void flush() throws InterruptedException {
        if (this.stopped) {
            return;
        }
        this.drawTimer.log();
        this.drainTimer.log();
        this.frameTimer.log();
        if (this.encoder != null) {
            AppseeLogger.logDebug(1, TwoFingerGesture.decodeString(""));
            // Ends input from the surface; the encoder's remaining output drains asynchronously,
            // and the latch marks when that is done.
            this.encoder.signalEndOfInputStream();
            // A timeout here is logged, but cleanup still continues.
            if (!this.drainLatch.await(10L, TimeUnit.SECONDS)) {
                AppseeLogger.logError(2, NamedTagSet.decodeString(""));
            }
            AppseeLogger.logFormatted(1, TwoFingerGesture.decodeString(""), this.frameTimestamps.size());
            if (!AppSettings.getInstance().getSkipCodecReset()) {
                this.callback.stop();
                this.encoder.reset();
            }
            this.encoder.stop();
            this.encoder.release();
            this.callback = null;
        }
        // Stopping the muxer finalizes the MP4; it comes after the encoder has drained so that
        // late samples can still be written.
        if (this.muxer != null) {
            this.muxer.stop();
            this.muxer.release();
        }
        if (this.inputSurface != null) {
            this.inputSurface.release();
        }
        if (this.feeder != null) {
            this.feeder.stopFeeding();
            this.feeder = null;
        }
        // The fields are cleared last; stopped stays false, so a later configure can reuse this
        // object.
        this.encoder = null;
        this.inputSurface = null;
        this.muxer = null;
    }

    private void releaseResources() {
        // Set first, so that later submit and flush calls return at once.
        this.stopped = true;
        try {
            // Each release step has its own try block, so one failure does not skip the steps
            // after it.
            if (this.encoder != null) {
                if (!AppSettings.getInstance().getSkipCodecReset()) {
                    this.encoder.reset();
                }
                this.encoder.stop();
                this.encoder.release();
                this.callback = null;
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.muxer != null) {
                this.muxer.stop();
                this.muxer.release();
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.inputSurface != null) {
                this.inputSurface.release();
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.feeder != null) {
                this.feeder.stopFeeding();
                this.feeder = null;
            }
        }
        catch (Exception ignored) {}
        this.encoder = null;
        this.inputSurface = null;
        this.muxer = null;
        try {
            // The partial recording at outputPath is deleted rather than kept after an abort.
            FileCache.deleteContent(new File(this.outputPath));
        }
        catch (Exception ignored) {}
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
