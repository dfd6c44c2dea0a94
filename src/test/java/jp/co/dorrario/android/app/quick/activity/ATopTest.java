/*
 * Tests ATop, whose controls route to the image grid, ACrop, the camera and AInfo. Intents it
 * starts are popped from the activity shadow and checked for target and extras. Results are
 * delivered back with receiveResult or callOnActivityResult under the request codes the test
 * expects: 10003 for the camera and 10004 for AInfo. FakeMediaStore supplies images for the grid,
 * and AppUtils sets the stored gallery mode. The camera tests follow the content row ATop creates
 * as the capture target, which is stored on success and deleted on cancel.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.image.AppUtils;
import app.image.ColorIds;
import app.image.R;
import app.image.ResourceIds;
import app.image.ViewIds;
import app.prefs.PreferenceStore;
import model.ImageRepository;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and resumes ATop, then drains the looper so the fragment placed in fragmentContainer
     * and any posted loading have run.
     */
    private ATop open() {
        ATop activity = Robolectric.buildActivity(ATop.class, new Intent(app, ATop.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void gridTapOpensImageDetail() throws Exception {
        // FakeMediaStore is installed before launch so the grid lists the two added images.
        FakeMediaStore.install();
        long older = FakeMediaStore.add(1, "a", 0xFFFF0000, 40, 30);
        FakeMediaStore.add(2, "b", 0xFF00FF00, 40, 30);
        ATop activity = open();
        GridView grid = (GridView) ((ViewGroup) activity.findViewById(ViewIds.fragmentContainer)).getChildAt(0);
        // The image added first is expected at position 1 of both the grid and
        // ImageRepository.images, so the click passes its id.
        grid.performItemClick(null, 1, older);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // extra_image and position_image both carry 1, the bucket extras carry -1 and an empty
        // name, and from_activity carries 0.
        assertEquals(1, detail.getIntExtra("extra_image", -1));
        assertEquals(1, detail.getIntExtra("position_image", -1));
        assertEquals(-1, detail.getIntExtra("bucket_id", 0));
        assertEquals("", detail.getStringExtra("bucket_name"));
        assertEquals(0, detail.getIntExtra("from_activity", -1));
        assertEquals(2, ImageRepository.images.size());
        assertEquals(older, ImageRepository.images.get(1).getId());
    }

    @Test
    public void galleryButtonFollowsStoredMode() {
        // With no stored mode, the gallery button opens ImageGridActivity and ATop finishes. Modes
        // 1 and 2 instead send the gallery label's click to ACrop, carrying the mode under
        // SELECT_GALLERY_TYPE.
        ATop album = open();
        album.findViewById(ViewIds.galleryButton).performClick();
        assertEquals(ImageGridActivity.class.getName(),
                shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertTrue(album.isFinishing());
        for (int mode = 1; mode <= 2; mode++) {
            AppUtils.INSTANCE.setGalleryMode(app, mode);
            ATop top = open();
            top.findViewById(ViewIds.galleryLabel).performClick();
            Intent crop = shadowOf(top).getNextStartedActivity();
            assertEquals(ACrop.class.getName(), crop.getComponent().getClassName());
            assertEquals(mode, crop.getIntExtra("SELECT_GALLERY_TYPE", -1));
        }
    }

    /**
     * Clicks the camera button, which must start the capture for result with request code 10003.
     * The same intent also heads the plain started queue; popping it here means later
     * getNextStartedActivity calls see only what follows.
     */
    private Intent takePhoto(ATop activity) {
        activity.findViewById(ViewIds.cameraButton).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(10003, capture.requestCode);
        assertEquals(capture.intent, shadowOf(activity).getNextStartedActivity());
        return capture.intent;
    }

    @Test
    public void cameraOkSavesUriAndOpensCrop() {
        ATop activity = open();
        Intent capture = takePhoto(activity);
        // EXTRA_OUTPUT is a content row created before the camera starts. On RESULT_OK its URI is
        // stored under imageUriKey, ACrop starts with DirectToCropFromTop, and ATop finishes.
        Uri row = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(row.toString().startsWith("content://media/"));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(row.toString(), PreferenceStore.get(app).getString(app.getString(ResourceIds.imageUriKey), null));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getBooleanExtra("DirectToCropFromTop", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedWhileTheCameraIsOutKeepsItsTargetAndItsPicker() {
        // The activity is recreated while the camera request is out. The result then goes to the
        // new instance under 10003 and must still store the same row, so the target outlives the
        // recreation.
        ActivityController<ATop> controller = Robolectric.buildActivity(ATop.class, new Intent(app, ATop.class)).setup();
        Uri row = takePhoto(controller.get()).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ATop activity = controller.recreate().get();
        // the restored picker stays; no second one replaces it
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertSame(fragments.findFragmentById(ViewIds.fragmentContainer), fragments.findFragmentByTag("ATop"));
        shadowOf(activity).callOnActivityResult(10003, Activity.RESULT_OK, null);
        assertEquals(row.toString(), PreferenceStore.get(app).getString(app.getString(ResourceIds.imageUriKey), null));
        assertEquals(ACrop.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraCancelledDeletesTheRow() {
        ATop activity = open();
        Intent capture = takePhoto(activity);
        Uri row = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Cancelling must delete the row through the content resolver and start nothing, leaving
        // ATop open.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(row));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void infoResultOtherThanOkClosesTop() {
        ATop activity = open();
        // The info icon starts AInfo for result under 10004. RESULT_OK keeps ATop open, while any
        // other code, here RESULT_CANCELED after the info button, closes it.
        activity.findViewById(ViewIds.infoIcon).performClick();
        ShadowActivity.IntentForResult info = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AInfo.class.getName(), info.intent.getComponent().getClassName());
        assertEquals(10004, info.requestCode);
        shadowOf(activity).receiveResult(info.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        activity.findViewById(ViewIds.infoButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusBarBannerAndLayoutMetricsOnFirstPause() {
        // Only create, start, resume and pause are run. By then the status bar colour is set, an
        // AdView is the banner container's first child, and a positive content width has been
        // stored.
        ATop activity = Robolectric.buildActivity(ATop.class, new Intent(app, ATop.class)).setup().pause().get();
        assertEquals(ContextCompat.getColor(app, ColorIds.statusBar), activity.getWindow().getStatusBarColor());
        assertTrue(((ViewGroup) activity.findViewById(R.id.topAdViewContainer)).getChildAt(0) instanceof AdView);
        assertTrue(PreferenceStore.get(app).getInt(app.getString(ResourceIds.keyContentWidth), 0) > 0);
    }
}
