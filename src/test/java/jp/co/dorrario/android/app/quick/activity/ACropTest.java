/*
 * Robolectric tests of the ACrop screen flow. A stored uri or a picked result is decoded off the
 * main thread into a CropView inside crop_container. Choosing an aspect, dragging and tapping done
 * stores the crop and starts AEdit. A failed load reopens the picker, whose cancel opens ATop.
 * Back either finishes or opens ATop, depending on how the screen was started. await drives the
 * main looper so asynchronous results can arrive.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.CropView;
import app.CropViewTest;
import app.image.BitmapLoader;
import app.image.R;
import app.image.ResourceIds;
import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ACropTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void storeUri(Uri uri) {
        // Committed before the activity is built, so ACrop finds the uri during setup.
        PreferenceStore.get(context).edit().putString(context.getString(ResourceIds.imageUriKey), uri.toString()).commit();
    }

    /** The image is decoded on Dispatchers.IO: run the main looper until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep followed by draining the main looper, about 5 seconds
        // in all. The final assert fails the test if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ViewGroup container(Activity a) {
        return a.findViewById(R.id.crop_container);
    }

    @Test
    public void storedImageCroppedToAChosenAspectOpensTheEditorOnThatRegion() throws Exception {
        // Four stripes of 100 px each: red, green, blue and yellow.
        storeUri(CropViewTest.image(context, "stripes.png", 400, 200, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW));
        ACrop crop = Robolectric.buildActivity(ACrop.class).setup().get();
        await(() -> container(crop).getChildCount() == 1);
        CropView view = (CropView) container(crop).getChildAt(0);

        // The aspect 3 label marks its own icon with a colour filter and clears the filter on
        // aspect 2's icon.
        crop.findViewById(R.id.aspect_3_label).performClick();
        assertNotNull(((ImageView) crop.findViewById(R.id.aspect_3_icon)).getColorFilter());
        assertNull(((ImageView) crop.findViewById(R.id.aspect_2_icon)).getColorFilter());
        // The content box fits the image at 300x150, so (150,75) is the centre of the square at
        // raw left 100. Dragging to x 0 moves it to raw left 0.
        CropViewTest.drag(view, 150, 75, 0, 75);
        crop.findViewById(R.id.crop_done).performClick();

        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("From_ACropActivity_Cropped", false));
        assertTrue(crop.isFinishing());
        assertArrayEquals(new int[]{0, 0, 200, 200}, CropViewTest.stored(context));
        // The editor opens on a square canvas, loaded (BitmapLoader) as the red and green stripes,
        // the left half of the image. (Its pixels on screen are shifted by DrawView's package branch.)
        AEdit edit = Robolectric.buildActivity(AEdit.class, next).setup().get();
        ViewGroup drawContainer = edit.findViewById(R.id.draw_container);
        // Waits both for the view and for layout to give it a width.
        await(() -> drawContainer.getChildCount() == 1 && drawContainer.getChildAt(0).getWidth() > 0);
        assertEquals(drawContainer.getChildAt(0).getWidth(), drawContainer.getChildAt(0).getHeight());
        Bitmap region = BitmapLoader.loadCroppedBitmap(context, 740);
        assertEquals(200, region.getWidth());
        // At x 50 and 150 the region shows the first two stripes.
        assertEquals(Color.RED, region.getPixel(50, 100));
        assertEquals(Color.GREEN, region.getPixel(150, 100));
    }

    @Test
    public void pickerTypeLoadsThePickedImageAndStoresItsUri() throws Exception {
        Uri picked = CropViewTest.image(context, "picked.png", 100, 100, Color.RED);
        // Type 2 starts a chooser that wraps an ACTION_OPEN_DOCUMENT intent in EXTRA_INTENT.
        Intent start = new Intent(context, ACrop.class).putExtra("SELECT_GALLERY_TYPE", 2);
        ACrop crop = Robolectric.buildActivity(ACrop.class, start).setup().get();
        Intent chooser = shadowOf(crop).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // The result is delivered against the chooser intent, and the picked uri replaces the
        // stored one.
        shadowOf(crop).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> container(crop).getChildCount() == 1);
        assertEquals(picked.toString(), PreferenceStore.get(context).getString(context.getString(ResourceIds.imageUriKey), null));
    }

    /** ACrop on an image that cannot be loaded: it asks the picker, and shows no crop view. */
    private ACrop failedLoad() throws Exception {
        storeUri(Uri.fromFile(new File(context.getCacheDir(), "missing.png")));
        ACrop crop = Robolectric.buildActivity(ACrop.class).setup().get();
        // The failure arrives asynchronously. peek leaves the chooser intent in place for the
        // caller to consume.
        await(() -> shadowOf(crop).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(crop).peekNextStartedActivity().getAction());
        assertEquals(0, container(crop).getChildCount());
        return crop;
    }

    @Test
    public void failedLoadReopensThePickerWhosePickLoadsAndWhoseCancelGoesToTheTopScreen() throws Exception {
        ACrop crop = failedLoad();
        Uri picked = CropViewTest.image(context, "picked.png", 100, 100, Color.RED);
        // Consuming the chooser intent here means the assert further down sees that nothing else
        // was started.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> container(crop).getChildCount() == 1);
        assertTrue(container(crop).getChildAt(0) instanceof CropView);
        assertNull(shadowOf(crop).getNextStartedActivity());

        ACrop cancelled = failedLoad();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Intent top = shadowOf(cancelled).getNextStartedActivity();
        assertEquals(ATop.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra("CALL_TOP", false));
    }

    @Test
    public void backFinishesForTheStoredImageAndOpensTheTopScreenFromAPicker() {
        ACrop stored = Robolectric.buildActivity(ACrop.class).setup().get();
        // 4 is the platform's back key code. With no uri stored, back finishes and starts nothing.
        stored.onKeyDown(4, null);
        assertTrue(stored.isFinishing());
        assertNull(shadowOf(stored).getNextStartedActivity());

        Intent start = new Intent(context, ACrop.class).putExtra("SELECT_GALLERY_TYPE", 1);
        ACrop picker = Robolectric.buildActivity(ACrop.class, start).setup().get();
        // Consumes the chooser started during setup, so the next started activity is the one back
        // opens.
        shadowOf(picker).getNextStartedActivity();
        picker.onKeyDown(4, null);
        assertEquals(ATop.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }
}
