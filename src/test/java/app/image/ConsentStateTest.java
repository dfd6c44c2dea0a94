/*
 * Tests how ConsentState chooses between a stored status code and the live status of ConsentInfo.
 * setForTest sets the live status, and the stored values are written straight into the
 * preferences. The @After hook puts ConsentInfo back to NOT_REQUIRED and false, so its static
 * state does not carry over to the next test.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.PreferenceStore;
import consent.ConsentInfo;

@RunWith(RobolectricTestRunner.class)
public class ConsentStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetConsent() {
        ConsentInfo.setForTest(ConsentInfo.NOT_REQUIRED, false);
    }

    private void putInt(int keyId, int value) {
        PreferenceStore.get(context).edit().putInt(context.getString(keyId), value).commit();
    }

    @Test
    public void liveStatusOneOrThreeIsStoredAndAllowsAds() {
        // With no stored code, the live status yields code 1, which is stored, and consent counts
        // as required.
        assertTrue(ConsentState.isConsentRequired(context));
        assertEquals(1, ConsentState.getConsentStatusCode(context));

        ConsentInfo.setForTest(ConsentInfo.REQUIRED, true);
        // The stored 1 now decides without asking again.
        assertTrue(ConsentState.isConsentRequired(context));
    }

    @Test
    public void storedStatusDecidesBeforeTheLiveOne() {
        // A stored 2 answers false, and a stored 3 answers true even when the live status is
        // REQUIRED.
        putInt(ResourceIds.keyConsentStatus, 2);
        assertFalse(ConsentState.isConsentRequired(context));
        putInt(ResourceIds.keyConsentStatus, 3);
        ConsentInfo.setForTest(ConsentInfo.REQUIRED, true);
        assertTrue(ConsentState.isConsentRequired(context));
    }

    @Test
    public void liveStatusRequiredIsNotStoredUnlessLimitAndRegionAllow() {
        ConsentInfo.setForTest(ConsentInfo.REQUIRED, true);
        // A live REQUIRED alone answers false and leaves code −24.
        assertFalse(ConsentState.isConsentRequired(context));
        assertEquals(-24, ConsentState.getConsentStatusCode(context));

        putInt(ResourceIds.keyAdLimit, 10);
        putInt(ResourceIds.keyRegionType, 1);
        // Once keyAdLimit and keyRegionType are stored, the answer turns true, but the code stays
        // −24 because nothing is stored.
        assertTrue(ConsentState.isConsentRequired(context));
        assertEquals(-24, ConsentState.getConsentStatusCode(context));
    }
}
