package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

// One frame: a bitmap and a canvas that draws on it
public class CanvasHolder {
    public final Bitmap bitmap;
    public final Canvas canvas;
    public final int initialSaveCount;

    public CanvasHolder(int height, int width) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        initialSaveCount = canvas.getSaveCount();
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    // The canvas back to its first state for the next user
    public void endUse() {
        canvas.restoreToCount(initialSaveCount);
    }

    public void release() {
        bitmap.recycle();
    }

    public static String unscramble(String str) {
        return str;
    }
}
