/*
 * setUp adds three images to bucket 11, 40, 60 and 80 px wide and all 30 px high, and puts them in
 * ImageRepository.images in the same order, so pager index i shows image i. The tests check that
 * the pager opens on the extra_image page and loads it, what the crop and close buttons do, and
 * ImageFetcher on its own: pausing, sampling, memory-cache reuse and flushing to disk. The static
 * currentActivity fields are cleared first, since otherwise they would carry over from an earlier
 * test.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.image.R;
import app.image.ResourceIds;
import app.prefs.PreferenceStore;
import common.ViewerFragment;
import model.ImageItem;
import model.ImageRepository;
import util.ImageCache;
import util.ImageFetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Row ids of the three images, in the order they were added.
     */
    private long[] ids;

    @Before
    public void setUp() throws Exception {
        ImageGridActivity.currentActivity = null;
        ImageDetailActivity.currentActivity = null;
        FakeMediaStore.install();
        ids = new long[]{FakeMediaStore.add(11, "A", Color.RED, 40, 30),
                FakeMediaStore.add(11, "A", Color.GREEN, 60, 30),
                FakeMediaStore.add(11, "A", Color.BLUE, 80, 30)};
        ImageRepository.images = new ArrayList<>(Arrays.asList(
                new ImageItem(ids[0]), new ImageItem(ids[1]), new ImageItem(ids[2])));
    }

    /**
     * The image index is sent as both extra_image and position_image, and from is sent as
     * from_activity.
     */
    private ImageDetailActivity open(int image, int from) {
        Intent intent = new Intent(context, ImageDetailActivity.class).putExtra("extra_image", image)
                .putExtra("bucket_id", 11).putExtra("bucket_name", "A")
                .putExtra("position_image", image).putExtra("from_activity", from);
        return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
    }

    /**
     * Finds the page by its uri argument rather than by its place in the fragment manager's list.
     * It throws if the pager has not yet made that page.
     */
    private static ImageView page(FragmentActivity a, String uri) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ViewerFragment && uri.equals(f.requireArguments().getString("uri"))) {
                return (ImageView) f.requireView();
            }
        }
        throw new AssertionError("no page for " + uri);
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null until the fetcher sets a drawable; the cast expects that drawable to be a
        // BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pagerOpensOnExtraImageAndLoadsIt() throws Exception {
        ImageDetailActivity a = open(2, 1);
        ViewPager pager = a.findViewById(R.id.imagePager);
        // There is one page per ImageRepository entry.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        ImageView view = page(a, FakeMediaStore.uri(ids[2]));
        FakeMediaStore.idleUntil(() -> bitmap(view) != null);
        assertEquals(80, bitmap(view).getWidth());
        // Page 0 is two away from page 2, beyond ViewPager's default of one offscreen page, so it
        // is looked up only after the pager has moved there.
        pager.setCurrentItem(0);
        ImageView first = page(a, FakeMediaStore.uri(ids[0]));
        FakeMediaStore.idleUntil(() -> bitmap(first) != null);
        assertEquals(40, bitmap(first).getWidth());
    }

    @Test
    public void cropSavesThePageAndOpensCropOverTheDetail() {
        ImageDetailActivity a = open(1, 1);
        a.findViewById(R.id.cropButton).performClick();
        // Crop opens on top of the detail: the detail neither finishes nor stops being
        // currentActivity, unlike Edit in the grid test, which finishes both the detail and the
        // grid.
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("from_activity", -1));
        // The shown page's uri is saved under imageUriKey before the crop screen starts.
        assertEquals(FakeMediaStore.uri(ids[1]), PreferenceStore.get(a)
                .getString(a.getString(ResourceIds.imageUriKey), null));
        assertFalse(a.isFinishing());
        assertSame(a, ImageDetailActivity.currentActivity);
    }

    @Test
    public void closeFinishes() {
        ImageDetailActivity a = open(0, 0);
        a.findViewById(R.id.closeButton).performClick();
        assertTrue(a.isFinishing());
        // Close only finishes; no other screen is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void fetcherPausesSamplesToItsSizeCachesAndFlushes() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageFetcher fetcher = new ImageFetcher(host, 10);
        // The disk cache folder is named "t" under the host's cache directory, which the file
        // count below relies on.
        fetcher.initialize(host.getSupportFragmentManager(), new ImageCache.Builder(host, "t"));
        ImageView view = new ImageView(host);
        // While work is paused, the load must leave the view empty. The 200 ms sleep gives the
        // worker threads time to act, so an empty view shows that they waited.
        fetcher.setPauseWork(true);
        fetcher.loadImage(FakeMediaStore.uri(ids[2]), view);
        Thread.sleep(200);
        shadowOf(host.getMainLooper()).idle();
        assertNull(bitmap(view));

        fetcher.setPauseWork(false);
        FakeMediaStore.idleUntil(() -> bitmap(view) != null);
        // The 80 x 30 source comes back as 40 x 15, halved on each side.
        assertEquals(40, bitmap(view).getWidth());
        assertEquals(15, bitmap(view).getHeight());
        ImageView again = new ImageView(host);
        fetcher.loadImage(FakeMediaStore.uri(ids[2]), again);
        // The second load gets the very same Bitmap object, with no idle in between, so it came
        // from the memory cache.
        assertSame(bitmap(view), bitmap(again));

        fetcher.flush();
        // After flush, the "t" folder must hold exactly one entry, for the one decoded image.
        assertEquals(1, new File(host.getCacheDir(), "t").list().length);
        fetcher.destroy();
    }
}
