/*
 * Each test stores a preference with commit() before openTop builds ATop, so the screen reads that
 * value when it is created. The first test checks that a saved scale of 60 sets the ad space
 * height through ScaleConverter.convert, and that the banner leaves its holder only on the last of
 * ad_open_limit open-and-close rounds. The second test checks that a consent status of 2 leaves
 * the holder empty and gives the space no positive height.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.image.R;
import app.image.ResourceIds;
import app.prefs.PreferenceStore;
import util.ScaleConverter;

/** The top screen's banner through the ads stand-in: sized from the saved scale, capped, removed. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens ATop with the request_by_prepare extra set to true.
     */
    private ATop openTop() {
        Intent intent = new Intent(app, ATop.class).putExtra("request_by_prepare", true);
        ATop top = Robolectric.buildActivity(ATop.class, intent).setup().get();
        // Idling the main looper runs everything posted during setup, so the views are read only
        // after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        return top;
    }

    @Test
    public void bannerIsSizedFromTheSavedScaleAndRemovedAfterTheOpenCap() {
        // commit() writes before it returns, so ATop reads 60 when it is built on the next line.
        PreferenceStore.get(app).edit().putFloat(app.getString(ResourceIds.keyScale), 60f).commit();
        ATop top = openTop();
        ViewGroup space = top.findViewById(R.id.topAdsSpace);
        ViewGroup holder = top.findViewById(R.id.topAdViewContainer);
        assertEquals((int) ScaleConverter.convert(60f), space.getLayoutParams().height);
        // The banner is the holder's first child, and the loop below drives it by calling its
        // listener's open and close callbacks directly.
        AdView banner = (AdView) holder.getChildAt(0);

        int cap = app.getResources().getInteger(R.integer.ad_open_limit);
        // Take a cap of 3: after rounds 1 and 2, i + 1 < cap holds and the holder keeps its one
        // child; after round 3 it must have none.
        for (int i = 0; i < cap; i++) {
            banner.getAdListener().onAdOpened();
            banner.getAdListener().onAdClosed();
            assertEquals(i + 1 < cap ? 1 : 0, holder.getChildCount());
        }
    }

    @Test
    public void noBannerWithoutConsent() {
        PreferenceStore.get(app).edit().putInt(app.getString(ResourceIds.keyConsentStatus), 2).commit();
        ATop top = openTop();
        ViewGroup space = top.findViewById(R.id.topAdsSpace);
        assertEquals(0, ((ViewGroup) top.findViewById(R.id.topAdViewContainer)).getChildCount());
        // A height of at most 0 accepts 0 and also the negative MATCH_PARENT and WRAP_CONTENT
        // constants.
        assertTrue(space.getLayoutParams().height <= 0);
    }
}
