/*
 * Robolectric tests of CropView with native graphics. They cover fitting the image into the
 * content box, refitting the frame per aspect, moving and resizing the frame inside the image,
 * storing the crop in raw pixels for an EXIF-rotated JPEG, and a failed load. The static helpers
 * image, stored and drag build striped test images, read the stored crop, and simulate a
 * one-finger drag. BitmapLoaderTest and ACropTest reuse them.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.image.BitmapLoader;
import app.image.ResourceIds;
import app.prefs.PreferenceStore;
import jp.co.dorrario.android.app.quick.activity.ACrop;
import jp.co.dorrario.android.app.quick.activity.ATop;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropViewTest {
    private ACrop crop;

    @Before
    public void setUp() {
        // No image stored: the crop screen waits without a CropView of its own.
        crop = Robolectric.buildActivity(ACrop.class).setup().get();
    }

    /** Vertical stripes of equal width; a .jpg name makes a JPEG whose EXIF turns it a quarter (90). */
    public static Uri image(Context c, String name, int w, int h, int... colours) throws Exception {
        SharedPreferences.Editor e = PreferenceStore.get(c).edit();
        // Every call fixes the content box at 300x300, so the expected view sizes can be worked
        // out. For example, 400x200 scales by 0.75.
        e.putInt(c.getString(ResourceIds.keyContentWidth), 300).putInt(c.getString(ResourceIds.keyContentHeight), 300).commit();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        for (int i = 0; i < colours.length; i++) {
            p.setColor(colours[i]);
            // Stripe edges use integer division. With w = 400, two colours give 0–200 and 200–400,
            // and four colours give 100 px each.
            new Canvas(b).drawRect(i * w / colours.length, 0, (i + 1) * w / colours.length, h, p);
        }
        File f = new File(c.getCacheDir(), name);
        boolean jpeg = name.endsWith(".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 100 keeps JPEG colours close enough for the threshold checks on the cropped
            // pixels.
            b.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        if (jpeg) {
            // The orientation tag is added to the saved file after compression, so the raw pixels
            // stay as drawn.
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        return Uri.fromFile(f);
    }

    /** The stored crop: left, top, width, height. */
    public static int[] stored(Context c) {
        SharedPreferences sp = PreferenceStore.get(c);
        // -9 is the default returned for any key that was never written.
        return new int[]{sp.getInt(c.getString(ResourceIds.prefCropLeft), -9), sp.getInt(c.getString(ResourceIds.prefCropTop), -9),
                sp.getInt(c.getString(ResourceIds.prefCropWidth), -9), sp.getInt(c.getString(ResourceIds.prefCropHeight), -9)};
    }

    public static void drag(View v, float x0, float y0, float x1, float y1) {
        // Down, one move and up at times 0, 10 and 20 ms; the single move jumps straight to the
        // end point.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private int[] state(CropView v) {
        // Each stored crop read also asserts that the view reports state 0.
        assertEquals(0, v.cropState());
        return stored(crop);
    }

    @Test
    public void aspectRefitsTheLargestCentredFrameAndFreeKeepsIt() throws Exception {
        // 400x200 fits the 300x300 content as 300x150, a quarter smaller than the raw pixels.
        CropView v = new CropView(crop, image(crop, "wide.png", 400, 200, Color.RED, Color.BLUE));
        assertEquals(300f, v.viewW, 0.01f);
        assertEquals(150f, v.viewH, 0.01f);
        assertArrayEquals(new int[]{0, 0, 400, 200}, state(v));
        v.setCropAspect(v.aspectRatio3);
        // The largest square in 400x200 is 200x200, centred at left (400 − 200) / 2 = 100.
        assertArrayEquals(new int[]{100, 0, 200, 200}, state(v));
        v.setCropAspect(v.aspectRatio4);
        // 150x200 is width to height 3:4, centred at left (400 − 150) / 2 = 125.
        assertArrayEquals(new int[]{125, 0, 150, 200}, state(v));
        v.setCropAspect(v.aspectRatio2);
        // aspectRatio2 keeps the frame it finds, unchanged.
        assertArrayEquals(new int[]{125, 0, 150, 200}, state(v));
        v.setCropAspect(v.aspectRatio1);
        assertArrayEquals(new int[]{0, 0, 400, 200}, state(v));
    }

    @Test
    public void frameMovesAndResizesOnlyInsideTheImageKeepingItsRatio() throws Exception {
        CropView v = new CropView(crop, image(crop, "wide.png", 400, 200, Color.RED, Color.BLUE));
        v.setCropAspect(v.aspectRatio3);
        // The centre of the view-space square (75,0,150,150) is dragged far right. The frame stops
        // at the right edge, raw left 400 − 200 = 200.
        drag(v, 150, 75, 1000, 75);
        assertArrayEquals(new int[]{200, 0, 200, 200}, state(v));
        // Free: the top-left corner dragged past the left edge stops there.
        v.setCropAspect(v.aspectRatio2);
        drag(v, 150, 0, -50, 100);
        // The frame now sits at view (150,0) to (300,150), so the drag takes its top-left corner.
        // x clamps to 0, and y 100 becomes raw 100 / 0.75 ≈ 133. The bottom-right corner stays at
        // raw (400,200), giving a height of 200 − 133 = 67.
        assertArrayEquals(new int[]{0, 133, 400, 67}, state(v));
        // 1:1: the bottom-right corner follows the shorter side.
        v.setCropAspect(v.aspectRatio3);
        drag(v, 225, 150, 290, 60);
        // After the refit the frame is view (75,0) to (225,150). The drag spans 215 by 60 view px;
        // the shorter side, 60, becomes 60 / 0.75 = 80 raw on both sides.
        assertArrayEquals(new int[]{100, 0, 80, 80}, state(v));
    }

    @Test
    public void rotatedImageStoresTheFrameInRawPixels() throws Exception {
        // Raw 200x100, red left half; EXIF turns it upright to 100x200 with red on top.
        CropView v = new CropView(crop, image(crop, "turned.jpg", 200, 100, Color.RED, Color.BLUE));
        // Upright, the image is 100x200, scaled by 1.5 into 150x300.
        assertEquals(150f, v.viewW, 0.01f);
        assertEquals(300f, v.viewH, 0.01f);
        v.setCropAspect(v.aspectRatio3);
        // The centred upright square, from y 50 to 150, is dragged up and clamps at the top onto
        // the red half. The quarter turn maps that half to the raw left half, (0,0,100,100).
        drag(v, 75, 150, 75, -100);
        assertArrayEquals(new int[]{0, 0, 100, 100}, state(v));
        Bitmap out = BitmapLoader.loadCroppedBitmap(crop, 740);
        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        for (int[] xy : new int[][]{{5, 5}, {95, 5}, {5, 95}, {95, 95}}) {
            int px = out.getPixel(xy[0], xy[1]);
            // Thresholds rather than exact colours, because the JPEG is lossy.
            assertTrue(Color.red(px) > 200 && Color.blue(px) < 60);
        }
    }

    @Test
    public void failedLoadIsNegativeAndLeavesForTheTopScreen() {
        // The missing file makes loading fail, which starts ATop and finishes the activity.
        CropView v = new CropView(crop, Uri.fromFile(new File(crop.getCacheDir(), "missing.png")));
        assertTrue(v.cropState() < 0);
        assertEquals(ATop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crop.isFinishing());
    }
}
