/*
 * Tests BitmapLoader.loadCroppedBitmap on crops written straight into the preferences. A PNG goes
 * through the region decoder, which must sample by the region's own size. A hand-built BMP goes
 * through the fallback, which scales the whole image, maps the region onto it and applies the
 * stored rotation. In each test, loadBitmapScaled runs on the image before the crop is stored.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.IntBinaryOperator;

import app.CropViewTest;
import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The crop (left, top, width, height, raw pixels) and rotation, as CropView and the loader store them. */
    private void storeCrop(int left, int top, int width, int height, int rotation) {
        // commit writes synchronously, so the loader reads these values on the same thread.
        PreferenceStore.get(context).edit()
                .putInt(context.getString(ResourceIds.prefCropLeft), left)
                .putInt(context.getString(ResourceIds.prefCropTop), top)
                .putInt(context.getString(ResourceIds.prefCropWidth), width)
                .putInt(context.getString(ResourceIds.prefCropHeight), height)
                .putInt(context.getString(ResourceIds.prefImageRotation), rotation).commit();
    }

    /** A 24-bit BMP: a format the region decoder does not read, so the crop takes its fallback. */
    private Uri bmp(String name, int w, int h, IntBinaryOperator colour) throws Exception {
        // Each BMP row is padded to a multiple of 4 bytes. For example, w = 5 gives 15 bytes,
        // rounded up to 16.
        int row = (w * 3 + 3) & ~3;
        ByteBuffer b = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(54 + row * h).putInt(0).putInt(54)
                .putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        // A positive height in the header means rows are stored bottom-up, so writing starts at y
        // = h − 1.
        for (int y = h - 1; y >= 0; y--) {
            int start = b.position();
            for (int x = 0; x < w; x++) {
                int c = colour.applyAsInt(x, y);
                // Each pixel is written as blue, green, red.
                b.put((byte) Color.blue(c)).put((byte) Color.green(c)).put((byte) Color.red(c));
            }
            // Skips to the next padded row; the buffer is zero-filled, so the padding is 0.
            b.position(start + row);
        }
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return Uri.fromFile(f);
    }

    @Test
    public void cropRegionIsSampledByItsOwnSizeNotTheWholeImage() throws Exception {
        // A 600x600 corner of a 2000x1000 image, for a 396 px box (adjustSize(360)): the whole
        // image would allow sampling by 2, which leaves the region at 300, below its box.
        assertNotNull(BitmapLoader.loadBitmapScaled(context,
                CropViewTest.image(context, "wide.png", 2000, 1000, Color.RED, Color.BLUE), 360));
        // storeCrop comes after loadBitmapScaled, so these are the last values written before the
        // crop is loaded.
        storeCrop(0, 0, 600, 600, 0);
        Bitmap out = BitmapLoader.loadCroppedBitmap(context, 360);
        // The region stays at 600x600, because sampling by 2 would give 300, smaller than the 396
        // box.
        assertEquals(600, out.getWidth());
        assertEquals(600, out.getHeight());
    }

    @Test
    public void fallbackCropMapsTheRegionOntoTheRescaledImageAndTurnsIt() throws Exception {
        // 2000x1500: the right quarter is blue above and yellow below. The fallback decodes the
        // whole image for a 1224 px box at sample 1 and scales it to 1632x1224.
        Uri image = bmp("large.bmp", 2000, 1500,
                (x, y) -> x < 1500 ? Color.GREEN : y < 750 ? Color.BLUE : Color.YELLOW);
        assertNotNull(BitmapLoader.loadBitmapScaled(context, image, 1200));
        // The crop is exactly the right quarter, 500x1500 raw, with a quarter turn.
        storeCrop(1500, 0, 500, 1500, 90);
        Bitmap out = BitmapLoader.loadCroppedBitmap(context, 1200);
        // The quarter turn puts the top (blue) on the right.
        assertEquals(1224, out.getWidth());
        // Scaling 2000x1500 to 1632x1224 is a factor of 0.816, so the region becomes 408x1224. The
        // turn makes it 1224 wide and 408 high.
        assertEquals(408, out.getHeight());
        // y 204 is mid-height. The yellow lower half ends up on the left and the blue on the
        // right.
        assertEquals(Color.YELLOW, out.getPixel(100, 204));
        assertEquals(Color.BLUE, out.getPixel(1124, 204));
    }
}
