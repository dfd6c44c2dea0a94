/*
 * Tests the ad timing in AppUtils, with every time passed in explicitly in milliseconds. isAdDue
 * and recordAdShown share one three-slot history of shown times plus an allowed flag in the
 * preferences. The wait length comes from an integer resource, so the boundary checks are written
 * relative to it.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private static final long MINUTE = 60_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallIsDueAndAShownAdWaitsMoreThanTheInterval() {
        // A fixed clock value; no real time is read.
        long t0 = 1_000_000_000L;
        assertTrue(AppUtils.isAdDue(context, t0));

        // The first shows pass: the history is empty.
        assertTrue(AppUtils.recordAdShown(context, t0));
        assertTrue(AppUtils.recordAdShown(context, t0 + MINUTE));
        // The show before the last one was a minute ago: not allowed, and no ad is due ...
        assertFalse(AppUtils.recordAdShown(context, t0 + 2 * MINUTE));
        long last = t0 + 2 * MINUTE;
        int interval = context.getResources().getInteger(IntegerIds.adIntervalMinutes);
        // ... until more whole seconds than the interval have passed since the last show.
        assertFalse(AppUtils.isAdDue(context, last + interval * MINUTE + 999));
        assertTrue(AppUtils.isAdDue(context, last + interval * MINUTE + 1000));
        // Once due, the flag is stored again.
        assertTrue(AppUtils.isAdDue(context, last));
    }

    @Test
    public void historyShiftsThreeSlots() {
        // Three shows ten minutes apart fill the older, previous and last slots in that order.
        AppUtils.recordAdShown(context, 10 * MINUTE);
        AppUtils.recordAdShown(context, 20 * MINUTE);
        AppUtils.recordAdShown(context, 30 * MINUTE);
        android.content.SharedPreferences prefs = PreferenceStore.get(context);
        assertEquals(10 * MINUTE, prefs.getLong(context.getString(ResourceIds.keyOlderShownTime), 0));
        assertEquals(20 * MINUTE, prefs.getLong(context.getString(ResourceIds.keyPreviousShownTime), 0));
        // Each slot holds the time passed to recordAdShown, unchanged.
        assertEquals(30 * MINUTE, prefs.getLong(context.getString(ResourceIds.keyLastShownTime), 0));
        // 30 - 10 minutes is past the interval, so this third show is still allowed.
        assertTrue(prefs.getBoolean(context.getString(ResourceIds.keyAdAllowed), false));
    }
}
