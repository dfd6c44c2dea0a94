/*
 * Checks ASave, opened with an image URI and a SEND_AKE_RATING flag that decides whether a rating
 * dialog appears. Share must go through a chooser wrapping a SEND intent for the URI without
 * closing the screen. Done returns RESULT_OK, while the close area and back return
 * RESULT_CANCELED. Every open increments a launch count. The rating dialog's three buttons differ
 * in whether they write the rating-shown key.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.image.ResourceIds;
import app.image.ViewIds;
import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class ASaveTest {
    /**
     * Image URI passed in the intent; share must forward it unchanged as EXTRA_STREAM.
     */
    private static final String URI = "content://media/external/images/media/7";

    /**
     * Both extras are set on every launch, and the idle lets a rating dialog shown by posted work
     * appear before the test looks for it.
     */
    private ASave open(boolean rating) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASave.class)
                .putExtra("SEND_IMAGE_URI", URI).putExtra("SEND_AKE_RATING", rating);
        ASave activity = Robolectric.buildActivity(ASave.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private SharedPreferences prefs() {
        return PreferenceStore.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void shareSendsPictureThroughChooser() {
        ASave activity = open(false);
        activity.findViewById(ViewIds.save_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT, so the stream URI is checked on
        // the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(URI), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doneReturnsOkCloseAndBackReturnToEditingEachOpenCounted() {
        ASave done = open(false);
        done.findViewById(ViewIds.save_done_text).performClick();
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());

        ASave close = open(false);
        close.findViewById(ViewIds.save_close_area).performClick();
        assertTrue(close.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(close).getResultCode());

        ASave back = open(false);
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        // The three opens in this test leave the launch count at 3. With the rating flag false, no
        // dialog was shown at all.
        String key = RuntimeEnvironment.getApplication().getString(ResourceIds.pref_key_launch_count);
        assertEquals(3, prefs().getInt(key, 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingDialogRateLaterNever() {
        String key = RuntimeEnvironment.getApplication().getString(ResourceIds.pref_key_rating_shown);
        ASave later = open(true);
        // The neutral button must leave the key unwritten, so the dialog can appear on a later
        // launch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains(key));

        open(true);
        // The negative button stores false under the key.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean(key, true));

        // Clearing the preferences removes that stored false, so the third launch shows the dialog
        // again. Its positive button also stores false and opens this package's market page.
        prefs().edit().clear().commit();
        ASave rate = open(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean(key, true));
        Intent market = shadowOf(rate).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + rate.getPackageName()), market.getData());
        // The first screen, whose dialog was dismissed with the neutral button, is still open.
        assertFalse(later.isFinishing());
    }
}
