/*
 * Receives the encoder's output on the codec's callback thread and writes each encoded sample to
 * ScreenRecorder2's muxer, with the timestamp saved for that frame. onOutputFormatChanged prepares
 * the muxer before samples flow, and onOutputBufferAvailable filters and writes them. The
 * end-of-stream buffer releases the recorder's drain latch. A failure is logged and aborts the
 * recorder, and once stop() is called each callback returns at once.
 */
package app.core;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.HashMap;

// ScreenRecorder2's MediaCodec.Callback: muxes what the encoder puts out
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class EncoderCallback extends MediaCodec.Callback {
    public final ScreenRecorder2 recorder;
    /**
     * Volatile, so a stop() from another thread is seen by the callback thread without locking.
     */
    public volatile boolean stopped;

    public EncoderCallback(ScreenRecorder2 recorder) {
        this.recorder = recorder;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // frames come through the input surface
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        if (stopped || ScreenRecorder2.isStopped(recorder)) {
            return;
        }
        try {
            // Codec-config and end-of-stream buffers carry no sample to mux, so their size is
            // zeroed and only the release below runs.
            if ((info.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_END_OF_STREAM)) != 0) {
                info.size = 0;
            }
            if (info.size != 0) {
                writeSample(codec.getOutputBuffer(index), info);
            }
            // Released without rendering, which returns the buffer to the codec; this runs alike
            // for written, skipped and empty buffers.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Counting down on end of stream lets a thread waiting on the drain latch go on.
                ScreenRecorder2.getDrainLatch(recorder).countDown();
            }
        } catch (Exception e) {
            ErrorLog.logException(e, CanvasHolder.unscramble(""));
            ScreenRecorder2.abort(recorder);
        }
    }

    public void writeSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        HashMap<Long, Long> timestamps = ScreenRecorder2.getFrameTimestamps(recorder);
        long index = ScreenRecorder2.nextSampleIndex(recorder);
        // Samples are matched to frames by order: the recorder's next sample index looks up the
        // timestamp saved for it, and remove keeps the map from growing. A missing entry drops the
        // sample with a log line, though the caller still releases the buffer.
        Long timestamp = timestamps.remove(index);
        if (timestamp == null) {
            AppseeLogger.logFormatted(1, CanvasHolder.unscramble(""), index);
            return;
        }
        if (ScreenRecorder2.isDebug(recorder)) {
            AppseeLogger.logFormatted(1, CanvasHolder.unscramble(""), timestamp);
        }
        // The drain timer measures only the muxer write.
        ScreenRecorder2.getDrainTimer(recorder).start();
        // Position and limit bound the buffer to the valid bytes: with offset 0 and size 4096,
        // bytes 0 to 4095 are written.
        data.position(info.offset);
        data.limit(info.offset + info.size);
        // The codec's own time is replaced by the saved frame timestamp.
        info.presentationTimeUs = timestamp;
        ScreenRecorder2.getMuxer(recorder).writeSampleData(ScreenRecorder2.getMuxerTrackIndex(recorder), data, info);
        ScreenRecorder2.getDrainTimer(recorder).stop();
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        if (stopped) {
            return;
        }
        ErrorLog.logException(e, CanvasHolder.unscramble(""));
        ScreenRecorder2.abort(recorder);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        if (stopped) {
            return;
        }
        try {
            // The format change arrives before the first sample, so the muxer and its track are
            // ready for writeSample.
            ScreenRecorder2.prepareMuxer(recorder, format);
        } catch (Exception e) {
            ErrorLog.logException(e, CanvasHolder.unscramble(""));
            ScreenRecorder2.abort(recorder);
        }
    }
}
