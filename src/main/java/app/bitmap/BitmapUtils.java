/*
 * Turns a region of the current GL framebuffer into an Android Bitmap, and rotates bitmaps.
 * captureScreen reads RGBA bytes into a direct buffer, flipVertically reverses its rows in place,
 * and the bytes are then copied into an ARGB_8888 bitmap; rotate builds a rotated copy and
 * recycles its input.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.core.AppLog;
import app.core.platform.device.IntentLauncher;

public class BitmapUtils {

    /**
     * Captures a frame from GL surface.
     */
    public static Bitmap captureScreen(int x, int y, int width, int height) {
        // Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE, so a 100x50 region needs 20000
        // bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        // GL returns the region's bottom row first, while a Bitmap stores its top row first, so
        // rows are reversed before copying.
        flipVertically(buf, width, height);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        buf.clear();

        return bmp;
    }

    private static void flipVertically(ByteBuffer buf, int w, int h) {
        if (!buf.hasArray()) {
            // A direct buffer has a backing array on Android, none on the JVM that hosts the app
            // here: its rows are flipped in a heap copy.
            ByteBuffer heap = ByteBuffer.allocate(buf.capacity());
            heap.put(buf).rewind();
            flipVertically(heap, w, h);
            buf.rewind();
            buf.put(heap).rewind();
            return;
        }
        int rlen = w * 4;
        byte[] rowbuf = new byte[rlen];

        // swaps each row of the upper half with its mirror row of the lower half
        for (int i = 0; i < h / 2; i++) {
            buf.get(rowbuf);
            // After get, position is (i+1)*rlen, so limit minus position is the start of mirror
            // row h-1-i; e.g. h=4, rlen=4: at i=0 row 3 (offset 12) moves to offset 0 and the
            // saved row 0 goes to offset 12, and at i=1 rows 2 and 1 swap, while a middle row of
            // odd h stays put.
            System.arraycopy(buf.array(), buf.limit() - buf.position(), buf.array(), buf.position() - rlen, rlen);
            System.arraycopy(rowbuf, 0, buf.array(), buf.limit() - buf.position(), rlen);
        }

        buf.rewind();
    }

    public static Bitmap rotate(Bitmap bitmap, int angle) {
        Bitmap result = bitmap;
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            result =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            AppLog.log("rotateBitmap(), before recycle(), availableMb=" + IntentLauncher.getAvailableMb() +
                    ", width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
            // createBitmap can hand back the source itself, which must not be recycled; otherwise
            // the input is recycled, so callers must not use it after this call and may get null
            // back.
            if (result != bitmap) {
                bitmap.recycle();
            }
            AppLog.log("rotateBitmap(), after recycle(), availableMb=" + IntentLauncher.getAvailableMb());
            rs.lib.util.LangUtil.check(!result.isRecycled(), "rotateBitmap: result is recycled!");
            if (result.isRecycled()) {
                AppLog.error("rotateBitmap: result is recycled!");
                result = null;
            }
        }
        return result;
    }

}
