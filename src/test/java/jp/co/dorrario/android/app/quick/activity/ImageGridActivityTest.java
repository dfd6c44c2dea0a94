/*
 * Walks ImageGridActivity's two levels in the album_fragment slot, BucketListFragment for albums
 * and PickerFragment for one bucket's grid, with album_top_title following the level shown. setUp
 * adds Holiday images (bucket 11) first and third and a Cats image (bucket 22) between them, which
 * fixes the order of the list and the grid. The tests go from ATop through the list, grid and
 * detail to AEdit; check the top button, the back key and recreation; and check that a new grid
 * reopens the last bucket only after a detail opened with from_activity 1. The static repository
 * and currentActivity fields are reset so no state carries over between tests.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.image.R;
import app.image.ResourceIds;
import app.prefs.PreferenceStore;
import common.PickerFragment;
import model.ImageRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {
    /**
     * Row ids of the two Holiday images; the Cats id is not kept.
     */
    private long holiday1, holiday2;

    @Before
    public void setUp() throws Exception {
        ImageRepository.images = new ArrayList<>();
        ImageGridActivity.currentActivity = null;
        ImageDetailActivity.currentActivity = null;
        FakeMediaStore.install();
        holiday1 = FakeMediaStore.add(11, "Holiday", Color.RED, 40, 30);
        FakeMediaStore.add(22, "Cats", Color.BLUE, 40, 30);
        holiday2 = FakeMediaStore.add(11, "Holiday", Color.GREEN, 60, 30);
    }

    private static Fragment shown(ImageGridActivity a) {
        // Idles first so that pending fragment transactions commit before the lookup.
        shadowOf(getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.album_fragment);
    }

    private static String title(ImageGridActivity a) {
        return ((TextView) a.findViewById(R.id.album_top_title)).getText().toString();
    }

    private static void back(ImageGridActivity a) {
        // Only a down event is sent, with no matching up event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void fromTopThroughBucketsGridAndDetailToEditor() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.galleryButton).performClick();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        ListView list = (ListView) shown(grid).requireView();
        assertEquals("Albums", title(grid));
        assertEquals(2, list.getCount());
        // Holiday is expected first although its second image is the newest add.
        assertEquals("Holiday", list.getItemAtPosition(0));
        assertEquals("Cats", list.getItemAtPosition(1));

        list.performItemClick(null, 0, 0);
        GridView images = (GridView) shown(grid).requireView();
        assertEquals("Holiday", title(grid));
        assertEquals(2, images.getCount());
        // Within the bucket the grid runs oldest first, holiday1 before holiday2, unlike the
        // all-bucket picker, which puts the newest first.
        assertEquals(holiday1, images.getItemIdAtPosition(0));
        assertEquals(holiday2, images.getItemIdAtPosition(1));

        // Tapping position 1 sends that position twice with from_activity 1, and leaves
        // ImageRepository holding the bucket's images in grid order.
        images.performItemClick(null, 1, holiday2);
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("extra_image", -1));
        assertEquals(11, open.getIntExtra("bucket_id", -1));
        assertEquals("Holiday", open.getStringExtra("bucket_name"));
        assertEquals(1, open.getIntExtra("position_image", -1));
        assertEquals(1, open.getIntExtra("from_activity", -1));
        assertEquals(holiday2, ImageRepository.images.get(1).getId());

        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(FakeMediaStore.uri(holiday2), PreferenceStore.get(detail)
                .getString(detail.getString(ResourceIds.imageUriKey), null));
        // Opening the editor finishes both the detail and the grid behind it.
        assertTrue(detail.isFinishing());
        assertTrue(grid.isFinishing());
    }

    @Test
    public void topButtonAndBackGoFromGridToListToTop() {
        ImageGridActivity a = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        ((ListView) shown(a).requireView()).performItemClick(null, 1, 0);
        // Position 1 of the list is Cats, so the grid now shows that bucket.
        assertTrue(shown(a) instanceof PickerFragment);
        a.findViewById(R.id.album_top_totop).performClick();
        assertTrue(shown(a) instanceof BucketListFragment);
        assertEquals("Albums", title(a));
        // Back on the list starts ATop and finishes the grid.
        back(a);
        assertEquals(ATop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        ((ListView) shown(a).requireView()).performItemClick(null, 1, 0);
        // Back on a grid returns to the list without finishing; the top button there then starts
        // ATop.
        back(a);
        assertTrue(shown(a) instanceof BucketListFragment);
        assertTrue(!a.isFinishing());
        a.findViewById(R.id.album_top_totop).performClick();
        assertEquals(ATop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // turned while a bucket's grid shows: back still returns to the list
        ActivityController<ImageGridActivity> turned = Robolectric.buildActivity(ImageGridActivity.class).setup();
        ((ListView) shown(turned.get()).requireView()).performItemClick(null, 1, 0);
        // recreate() destroys the activity and builds it again from its saved state; the grid must
        // come back, and back must still lead to the list.
        a = turned.recreate().get();
        assertTrue(shown(a) instanceof PickerFragment);
        back(a);
        assertTrue(shown(a) instanceof BucketListFragment);
        assertTrue(!a.isFinishing());
    }

    @Test
    public void reopensLastBucketOnlyWhenDetailCameFromGrid() {
        Intent fromGrid = new Intent().putExtra("bucket_id", 11).putExtra("bucket_name", "Holiday")
                .putExtra("position_image", 1).putExtra("from_activity", 1);
        // Once a detail opened with from_activity 1 has been destroyed, a new grid opens straight
        // on Holiday with position_image 1.
        Robolectric.buildActivity(ImageDetailActivity.class, fromGrid).setup().pause().stop().destroy();
        ImageGridActivity a = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        GridView images = (GridView) shown(a).requireView();
        assertEquals("Holiday", title(a));
        assertEquals(2, images.getCount());
        assertEquals(1, shown(a).requireArguments().getInt("position_image"));
        back(a);
        assertTrue(shown(a) instanceof BucketListFragment);

        // After a detail opened with from_activity 0, the next grid starts on the album list
        // again.
        Robolectric.buildActivity(ImageDetailActivity.class, new Intent().putExtra("from_activity", 0))
                .setup().pause().stop().destroy();
        a = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        assertTrue(shown(a) instanceof BucketListFragment);
        assertEquals("Albums", title(a));
    }
}
