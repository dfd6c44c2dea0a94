/*
 * Hosts PickerFragment in a plain FragmentActivity. The first test checks that bucket -1 gathers
 * both buckets newest first, that thumbnails are sampled down, and that a tap fills
 * ImageRepository and starts ImageDetailActivity. The second test shows a bucket grid, removes it,
 * takes the image's bytes away from the resolver, and shows the grid again, so the thumbnail can
 * only come from the thumbs disk cache.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import common.PickerFragment;
import model.ImageRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerFragmentTest {

    @Test
    public void allBucketsNewestFirstThumbnailsAtCellSizeTapFromTop() throws Exception {
        FakeMediaStore.install();
        long older = FakeMediaStore.add(11, "A", Color.RED, 40, 30);
        long newer = FakeMediaStore.add(22, "B", Color.BLUE, 800, 600);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Bucket -1 takes images from every bucket, as the count of 2 across buckets 11 and 22
        // shows.
        PickerFragment picker = PickerFragment.newInstance(-1, "", true, 0, 0);
        // commitNow() attaches the fragment before it returns, so requireView() works on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        GridView grid = (GridView) picker.requireView();
        assertEquals(2, grid.getCount());
        // The later add has the larger DATE_ADDED, so it is at position 0.
        assertEquals(newer, grid.getItemIdAtPosition(0));
        assertEquals(older, grid.getItemIdAtPosition(1));

        // Waits until both cells exist and the first holds a decoded bitmap, which arrives from
        // worker threads.
        FakeMediaStore.idleUntil(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(0))
                .getDrawable() instanceof BitmapDrawable);
        // 800 x 600 sampled by 4 keeps both sides at least the 100 px cell size.
        assertEquals(200, ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable())
                .getBitmap().getWidth());

        grid.performItemClick(null, 0, newer);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("extra_image", -1));
        assertEquals(-1, open.getIntExtra("bucket_id", 0));
        assertEquals(0, open.getIntExtra("from_activity", -1));
        // The tap fills ImageRepository with both images in grid order, so index 0 is the newer
        // one.
        assertEquals(newer, ImageRepository.images.get(0).getId());
        assertEquals(2, ImageRepository.images.size());
    }

    /** Shows the grid of one bucket in a new host until its thumbnails are drawn, then leaves it. */
    private static void shownWithThumbnails() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Bucket 11 holds only the one image added by the calling test, so the wait expects
        // exactly one cell.
        PickerFragment picker = PickerFragment.newInstance(11, "A", true, 0, 1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        GridView grid = (GridView) picker.requireView();
        FakeMediaStore.idleUntil(() -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0))
                .getDrawable() instanceof BitmapDrawable);
        // commitNow() ends the fragment at once, before the caller reads the cache folder.
        host.getSupportFragmentManager().beginTransaction().remove(picker).commitNow();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reopenedGridDrawsThumbnailsFromTheDiskCache() throws Exception {
        FakeMediaStore.install();
        long id = FakeMediaStore.add(11, "A", Color.RED, 40, 30);
        shownWithThumbnails();
        // Leaving wrote the thumbnail to the cache folder. Decoding it here, on the main thread,
        // also sets up the host's native file access before a worker needs it: that first set-up
        // aborts the JVM now and then when another thread uses the native runtime at once.
        File[] thumbs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs").listFiles();
        assertEquals(1, thumbs.length);
        assertNotNull(BitmapFactory.decodeFile(thumbs[0].getPath()));
        // The image is gone from the store: a new grid can only draw it from the flushed cache.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(Uri.parse(FakeMediaStore.uri(id)), () -> null);
        // This passes only if the cell is drawn from disk, since otherwise idleUntil throws.
        shownWithThumbnails();
    }
}
