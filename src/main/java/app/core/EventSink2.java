package app.core;

import java.io.IOException;

// A video encoder that frames are submitted to
public interface EventSink2 {
    boolean isEnabled();

    void configure(int width, int height, int bitRate, int frameRate, String outputPath, boolean debug) throws Exception;

    void submit(CanvasHolder frame, long timestamp) throws IOException;

    void flush() throws IOException, InterruptedException;
}
