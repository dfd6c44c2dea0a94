/*
 * Drives the information screen and checks that each control's effect shows up where other screens
 * or the preference store can see it. The gallery mode chosen in a list dialog is read back by
 * ATop's gallery button. The original-colours confirmation changes the palette AEdit loads, and
 * the toggle survives a fresh launch. The privacy page is a WebView added to a container, and the
 * first back press removes it. Most steps idle the main looper so posted work, such as dialog
 * dismissal, runs before the assertions. The consent test changes global ConsentInfo state and
 * restores it in a finally block.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.image.CircleIndicatorView;
import app.image.R;
import app.image.ResourceIds;
import app.image.ViewIds;
import app.prefs.PreferenceStore;
import consent.ConsentInfo;

@RunWith(RobolectricTestRunner.class)
public class AInfoTest {
    /**
     * Shared application context; preferences written through PreferenceStore.get(app) in one step
     * are visible to activities launched later in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs create, start and resume, then drains queued main-looper tasks so views set up by
     * posted work exist before the caller looks them up.
     */
    private AInfo open() {
        AInfo activity = Robolectric.buildActivity(AInfo.class, new Intent(app, AInfo.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs pending looper work first because a dialog shown from a click handler may be posted. It
     * returns the most recent dialog shown, so callers must click the control that shows it just
     * before.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void modeChooserSetsTheTopScreensGalleryRoute() {
        AInfo info = open();
        info.findViewById(R.id.infoModeButton).performClick();
        AlertDialog chooser = latestDialog();
        // Clicking list row 2 picks the third mode, and the id passed equals the position. The
        // chooser must dismiss itself on selection, which the following idle lets complete.
        chooser.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isShowing());
        assertEquals(app.getString(ResourceIds.modeTwoLabel),
                ((TextView) info.findViewById(R.id.infoModeLabel)).getText().toString());
        // Reopening the chooser checks that the stored choice comes back as the checked row.
        info.findViewById(R.id.infoModeButton).performClick();
        assertEquals(2, latestDialog().getListView().getCheckedItemPosition());
        // A separate ATop proves the mode is persisted rather than held by AInfo: its gallery
        // button must route to ACrop carrying 2 under SELECT_GALLERY_TYPE.
        ATop top = Robolectric.buildActivity(ATop.class, new Intent(app, ATop.class)).setup().get();
        top.findViewById(ViewIds.galleryButton).performClick();
        Intent crop = shadowOf(top).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), crop.getComponent().getClassName());
        assertEquals(2, crop.getIntExtra("SELECT_GALLERY_TYPE", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void originalColoursLeaveTheEditorsPaletteAtItsDefaults() throws Exception {
        // Loads AEdit with a stored image, so this test runs in native graphics mode.
        AInfo info = open();
        info.findViewById(ViewIds.originalColorsButton).performClick();
        // Confirming with the positive button is what stores OriginalColors as true; the idle lets
        // the click handler finish.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceStore.get(app).getBoolean("OriginalColors", false));
        AEditTest.storeImage(app);
        // Slot 3 is given a stored custom colour and type. With OriginalColors set, AEdit must
        // ignore them, so pen slot 3 shows palette_color_04 and isCustomColor stays false.
        PreferenceStore.get(app).edit().putBoolean("maker_03", true).putInt("color_03", 0xFF00AA00)
                .putInt("type_03", 1).commit();
        AEdit edit = AEditTest.loaded(Robolectric.buildActivity(AEdit.class));
        CircleIndicatorView pen = (CircleIndicatorView) ((ViewGroup) edit.findViewById(R.id.pen_color_list)).getChildAt(3);
        assertEquals(ContextCompat.getColor(app, R.color.palette_color_04), pen.color);
        assertFalse(pen.isCustomColor);
    }

    @Test
    public void adsSwitchIsStoredAndShownAgain() {
        // The toggle starts unchecked on a clean store. One click must write true under the
        // toggleSettingKey key, and a second, fresh AInfo must read that value back into the
        // switch.
        Switch toggle = open().findViewById(R.id.infoToggle);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(PreferenceStore.get(app).getBoolean(app.getString(ResourceIds.toggleSettingKey), false));
        assertTrue(((Switch) open().findViewById(R.id.infoToggle)).isChecked());
    }

    @Test
    public void privacyPageOpensInsideAndBackRemovesItFirst() {
        AInfo info = open();
        info.findViewById(ViewIds.privacyPolicyButton).performClick();
        // The privacy page does not open a new activity: the click adds a WebView as child 0 of
        // this container and loads the privacyPolicyUrlJa resource into it.
        ViewGroup container = info.findViewById(ViewIds.webViewContainer);
        WebView page = (WebView) container.getChildAt(0);
        assertEquals(app.getString(ResourceIds.privacyPolicyUrlJa), shadowOf(page).getLastLoadedUrl());
        // The same ACTION_DOWN event is sent twice. The first back press only removes the WebView
        // and keeps the activity alive; the second finishes it with RESULT_OK, the code ATop
        // treats as staying open.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        info.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, container.getChildCount());
        assertFalse(info.isFinishing());
        info.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void versionStoreShareAndLink() {
        AInfo info = open();
        assertEquals("1.0", ((TextView) info.findViewById(ViewIds.versionText)).getText().toString());
        // Each button starts one activity, popped from the shadow in order. They are a VIEW intent
        // to this package's market page, a SEND intent whose text contains the package name, and a
        // VIEW intent to the linkUrl resource.
        info.findViewById(ViewIds.marketButton).performClick();
        Intent market = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        info.findViewById(ViewIds.shareButton).performClick();
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        info.findViewById(ViewIds.linkButton).performClick();
        assertEquals(app.getString(ResourceIds.linkUrl), shadowOf(info).getNextStartedActivity().getDataString());
    }

    @Test
    public void consentFormButtonShowsTheFormAndItsResult() {
        // This launch happens before setForTest, so it sees the default consent state, in which
        // the button is hidden.
        assertEquals(View.GONE, open().findViewById(ViewIds.gdprButton).getVisibility());
        // Every AInfo opened inside the try block sees consent as REQUIRED.
        ConsentInfo.setForTest(ConsentInfo.REQUIRED, true);
        try {
            AInfo info = open();
            View button = info.findViewById(ViewIds.gdprButton);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            // After the click the form result is shown in a dialog, the status becomes OBTAINED
            // and the ad layout is hidden.
            AlertDialog result = latestDialog();
            assertTrue(result.isShowing());
            assertEquals(ConsentInfo.OBTAINED, ConsentInfo.getInstance(app).getConsentStatus());
            assertEquals(View.GONE, info.findViewById(R.id.infoAdLayout).getVisibility());
        } finally {
            // Restores the default consent state so later tests are unaffected.
            ConsentInfo.setForTest(ConsentInfo.NOT_REQUIRED, false);
        }
    }
}
