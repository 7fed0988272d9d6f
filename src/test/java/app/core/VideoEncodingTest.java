/*
 * Checks that frames drawn on pooled canvases and submitted to either encoder reach the output
 * file, and that FramePool lends, recycles, closes and resizes its canvases. With StubMediaCodec
 * shadowing MediaCodec, each frame posted to the encoder's input surface becomes one output buffer
 * of that frame's raw pixels. The file can therefore be compared byte for byte with the bitmaps'
 * own pixels, collected in the same order the frames were submitted.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import app.core.stubs.StubMediaCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubMediaCodec.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEncodingTest {
    private static final int WIDTH = 4;
    private static final int HEIGHT = 2;
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Three frames of different colours go in; the file holds the same frames' bytes, in order
    private void assertEncodesFrames(EventSink2 encoder) throws Exception {
        File out = folder.newFile("video.mp4");
        FramePool pool = new FramePool(3, HEIGHT, WIDTH);
        // FramePool takes the height before the width, while configure takes the width then the
        // height; both describe the same 4x2 frame.
        encoder.configure(WIDTH, HEIGHT, 1000, 10, out.getAbsolutePath(), true);
        byte[] expected = new byte[0];
        for (int i = 0; i < COLORS.length; i++) {
            CanvasHolder frame = pool.acquire();
            frame.getCanvas().drawColor(COLORS[i]);
            // Each 4x2 ARGB_8888 frame is 4 * 2 * 4 = 32 bytes, so after the loop expected holds
            // 96 bytes: red, green, then blue.
            ByteBuffer pixels = ByteBuffer.allocate(frame.getBitmap().getByteCount());
            frame.getBitmap().copyPixelsToBuffer(pixels);
            expected = concat(expected, pixels.array());
            encoder.submit(frame, 1000L * i);
        }
        // The file is read only after flush returns, so every frame submitted above must be
        // written by then for the bytes to match.
        encoder.flush();
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    @Test
    public void videoMuxEncoderMuxesEachFrame() throws Exception {
        assertEncodesFrames(new VideoMuxEncoder());
    }

    @Test
    public void screenRecorderMuxesEachFrameThroughItsCallback() throws Exception {
        assertEncodesFrames(new ScreenRecorder2());
    }

    @Test
    public void framePoolHandsOutRecyclesAndCloses() {
        FramePool pool = new FramePool(2, HEIGHT, WIDTH);
        CanvasHolder first = pool.acquire();
        assertNotNull(first);
        assertNotNull(pool.acquire());
        // A pool made for two frames hands out two and then null, rather than allocating a third.
        assertNull(pool.acquire());

        first.getCanvas().drawColor(Color.RED);
        pool.recycle(first);
        assertSame(first, pool.acquire());
        // Drawn red before recycle, the same frame reads black once lent again, so recycling
        // clears its pixels.
        assertEquals(Color.BLACK, first.getBitmap().getPixel(0, 0));

        pool.close();
        assertNull(pool.acquire());
    }

    @Test
    public void framePoolResizes() {
        FramePool pool = new FramePool(2, HEIGHT, WIDTH);
        pool.resize(3, HEIGHT, WIDTH);
        // resize sets pool.all to exactly the requested count, growing it from two to three and
        // shrinking it to none, after which nothing can be acquired.
        assertEquals(3, pool.all.size());
        pool.resize(0, HEIGHT, WIDTH);
        assertEquals(0, pool.all.size());
        assertNull(pool.acquire());

        // Resizing with a new height gives frames of that height, 4 instead of 2.
        pool.resize(1, HEIGHT * 2, WIDTH);
        assertEquals(HEIGHT * 2, pool.acquire().getBitmap().getHeight());
    }
}
