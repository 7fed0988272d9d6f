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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoMuxEncoder implements EventSink2 {
    public MediaCodec codec;
    public MediaFormat format;
    public MediaCodec.BufferInfo bufferInfo;
    public ByteBuffer[] outputBuffers;
    public Surface inputSurface;
    public MediaMuxer muxer;
    public Rect drawArea;
    public int bitRate;
    public int frameRate;
    public int width;
    public int height;
    public boolean debugLogging;
    public int trackIndex;
    public String outputPath;

    // instrumentation counters
    public Stopwatch frameTimer = CounterRegistry.getInstance().getCounter(TwoFingerGesture.decodeString(""));
    public Stopwatch drawTimer = CounterRegistry.getInstance().getCounter(FramePool.decodeString(""));
    public Stopwatch encodeTimer = CounterRegistry.getInstance().getCounter(TwoFingerGesture.decodeString(""));

    // frame counters
    public long frameIndex;
    public long sampleIndex;

    // frame index to presentation time, consumed when muxing
    public HashMap<Long, Long> pendingTimestamps = new HashMap<>();

    @Override
    public boolean isEnabled() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureCodec() throws Exception {
        // set up encoder
        format = MediaFormat.createVideoFormat("", width, height);
        format.setInteger(FramePool.decodeString(""), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(TwoFingerGesture.decodeString(""), bitRate);
        format.setInteger(FramePool.decodeString(""), frameRate);
        format.setInteger(TwoFingerGesture.decodeString(""), 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            format.setInteger(FramePool.decodeString(""), 1000000 / frameRate * 2);
        }

        codec = MediaCodec.createEncoderByType("");

        if (codec == null) {
            throw new Exception(TwoFingerGesture.decodeString(""));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppSettings.getInstance().getSkipCodecReset()) {
            codec.reset();
        }

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();

        outputBuffers = codec.getOutputBuffers();
    }

    private void startMuxer() throws IOException {
        if (muxer != null) {
            AppseeLogger.logDebug(2, FramePool.decodeString(""));

            muxer.stop();

            muxer.release();
            muxer = null;
        }

        AppseeLogger.logFormatted(1, TwoFingerGesture.decodeString(""), outputPath, codec.getOutputFormat().toString());

        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        trackIndex = muxer.addTrack(codec.getOutputFormat());
        muxer.start();
    }

    private void drainCodec(boolean force) throws IOException {
        int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
        if (debugLogging) AppseeLogger.logFormatted(1, FramePool.decodeString(""), encoderStatus);

        while (true) {
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!force) {
                    break;      // out of while
                }

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus < 0) {
                // let's ignore it
            } else {
                ByteBuffer encodedData = outputBuffers[encoderStatus].duplicate();

                if (encodedData.position() != bufferInfo.offset) {
                    AppseeLogger.logDebug(1, TwoFingerGesture.decodeString(""));

                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (debugLogging) AppseeLogger.logDebug(1, FramePool.decodeString(""));
                    bufferInfo.size = 0;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (debugLogging) AppseeLogger.logDebug(1, TwoFingerGesture.decodeString(""));
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (muxer == null) {
                        AppseeLogger.logDebug(1, FramePool.decodeString(""));
                        startMuxer();
                    }

                    long index = sampleIndex++;
                    if (pendingTimestamps.containsKey(index)) {
                        long time = pendingTimestamps.get(index);

                        if (debugLogging) AppseeLogger.logFormatted(1, TwoFingerGesture.decodeString(""), time);

                        bufferInfo.presentationTimeUs = time;

                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);

                        pendingTimestamps.remove(index);
                    } else {
                        AppseeLogger.logFormatted(1, FramePool.decodeString(""), sampleIndex - 1);
                    }
                }

                codec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }

            encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (debugLogging) AppseeLogger.logFormatted(1, TwoFingerGesture.decodeString(""), encoderStatus);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void flush() throws IOException {
        drawTimer.log();
        encodeTimer.log();
        frameTimer.log();

        if (codec != null) {
            AppseeLogger.logDebug(1, FramePool.decodeString(""));

            codec.signalEndOfInputStream();
            drainCodec(true);

            AppseeLogger.logFormatted(1, TwoFingerGesture.decodeString(""), pendingTimestamps.size());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppSettings.getInstance().getSkipCodecReset()) {
                codec.reset();
            }

            codec.stop();
            codec.release();
        }

        if (muxer != null) {
            muxer.stop();
            muxer.release();
        }

        if (inputSurface != null) {
            inputSurface.release();
        }

        // nullify everything
        outputBuffers = null;
        codec = null;
        format = null;
        inputSurface = null;
        muxer = null;
        bufferInfo = null;
    }

    @Override
    public void configure(int width, int height, int bitRate, int frameRate, String outputPath, boolean debug) throws Exception {
        AppseeLogger.logDebug(1, FramePool.decodeString(""));

        this.width = width;
        this.height = height;
        this.drawArea = new Rect(0, 0, this.width, this.height);
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.outputPath = outputPath;
        this.debugLogging = debug;

        bufferInfo = new MediaCodec.BufferInfo();
        pendingTimestamps.clear();
        sampleIndex = 0;
        frameIndex = 0;

        configureCodec();
    }

    @Override
    public void submit(CanvasHolder frame, long timestamp) throws IOException {
        frameTimer.start();

        if (debugLogging) AppseeLogger.logDebug(1, FramePool.decodeString(""));

        Canvas canvas = null;

        if (!inputSurface.isValid()) {
            return;
        }

        try {
            canvas = inputSurface.lockCanvas(drawArea);

            if (debugLogging) AppseeLogger.logDebug(1, TwoFingerGesture.decodeString(""));

            drawTimer.start();

            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame.getBitmap(), 0f, 0f, null);

            drawTimer.stop();

        } finally {
            pendingTimestamps.put(frameIndex++, timestamp);

            inputSurface.unlockCanvasAndPost(canvas);
        }

        if (debugLogging) AppseeLogger.logDebug(1, FramePool.decodeString(""));

        encodeTimer.start();

        drainCodec(false);

        encodeTimer.stop();

        frameTimer.stop();
    }
}
