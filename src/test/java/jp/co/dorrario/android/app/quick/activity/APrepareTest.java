/*
 * Exercises APrepare, which waits for the media-images permission and then starts exactly one next
 * screen and finishes. It goes to ACrop for a shared image, or to ATop after a delay or at once
 * once consent is answered. Tests either pre-grant the permission through the application shadow
 * or answer the request by hand with answer(). Time is advanced with idleFor on the main looper,
 * so the delayed start can be observed before and after it fires. The twelve seconds used in
 * launch() is past that delay.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;


import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.image.ResourceIds;
import app.image.ViewIds;
import app.prefs.PreferenceStore;
import consent.ConsentInfo;

@RunWith(RobolectricTestRunner.class)
public class APrepareTest {
    /**
     * The permission APrepare requests; granting it up front skips the request-and-answer path.
     */
    private static final String MEDIA = "android.permission.READ_MEDIA_IMAGES";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Retargets the intent to APrepare while keeping its action and extras. It then advances the
     * looper twelve seconds so any delayed start has already happened when the test looks.
     */
    private APrepare launch(Intent intent) {
        APrepare activity = Robolectric.buildActivity(APrepare.class, intent.setClass(app, APrepare.class))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        return activity;
    }

    /**
     * Feeds one result code to the last permission request as if the user answered it: 0 grants
     * and -1 denies. It returns the request so callers can check that a new one was made
     * afterwards.
     */
    private static ShadowActivity.PermissionsRequest answer(APrepare activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MEDIA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        return asked;
    }

    /**
     * Pops the next started intent, checks its target class, and checks that the screen finished
     * itself after starting it.
     */
    private static void assertStarted(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedImageIsSavedAndOpensCrop() {
        shadowOf(app).grantPermissions(MEDIA);
        // A SEND intent with EXTRA_STREAM takes the crop route. The URI is stored under
        // imageUriKey, setup is marked done, and analytics collection is enabled.
        Uri image = Uri.parse("content://media/external/images/media/5");
        APrepare activity = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, image));
        assertStarted(activity, ACrop.class);
        assertEquals(image.toString(), PreferenceStore.get(app).getString(app.getString(ResourceIds.imageUriKey), null));
        assertTrue(PreferenceStore.get(app).getBoolean(app.getString(ResourceIds.keySetupDone), false));
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
    }

    @Test
    public void noImageOpensTopAfterTheTimeout() {
        shadowOf(app).grantPermissions(MEDIA);
        // Analytics is switched off first so the final assertion proves APrepare turns it back on.
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(false);
        APrepare activity = Robolectric.buildActivity(APrepare.class, new Intent(app, APrepare.class)).setup().get();
        // Eleven seconds is not enough and one more second is, so the start of ATop, with
        // request_by_prepare set, fires between the two idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ATop.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("request_by_prepare", false));
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        // The stored maximum dimension must be at least 50, and keyScale must be exactly 15 more.
        // With a delta of 0, a stored 60.0 must give 75.0.
        float height = PreferenceStore.get(app).getFloat(app.getString(ResourceIds.keyMaxDimension), 0);
        assertTrue(height >= 50);
        assertEquals(height + 15, PreferenceStore.get(app).getFloat(app.getString(ResourceIds.keyScale), 0), 0);
    }

    @Test
    public void backBeforeTheTimeoutStartsNothingLater() {
        shadowOf(app).grantPermissions(MEDIA);
        ActivityController<APrepare> controller = Robolectric.buildActivity(APrepare.class, new Intent(app, APrepare.class)).setup();
        APrepare activity = controller.get();
        // Back is dispatched before the timer fires. The activity finishes and is destroyed, and
        // the later idle checks that the pending start never runs afterwards.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void consentFormAnswerStartsOnceWithoutWaiting() {
        shadowOf(app).grantPermissions(MEDIA);
        ConsentInfo.setForTest(ConsentInfo.REQUIRED, true);
        try {
            APrepare activity = Robolectric.buildActivity(APrepare.class, new Intent(app, APrepare.class)).setup().get();
            // With consent required, one idle is enough for ATop to start. The later twelve-second
            // idle proves the timer does not start it a second time.
            shadowOf(Looper.getMainLooper()).idle();
            assertStarted(activity, ATop.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            ConsentInfo.setForTest(ConsentInfo.NOT_REQUIRED, false);
        }
    }

    @Test
    public void deniedWithRationaleThenGranted() {
        APrepare activity = launch(new Intent(Intent.ACTION_MAIN));
        // With the rationale flag set, a denial shows the rationale layout. Its OK button hides
        // the layout and issues a fresh request, a different object from the first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA, true);
        ShadowActivity.PermissionsRequest first = answer(activity, -1);
        View rationale = activity.findViewById(ViewIds.rationaleLayout);
        assertEquals(View.VISIBLE, rationale.getVisibility());
        activity.findViewById(ViewIds.rationaleOkButton).performClick();
        assertEquals(View.GONE, rationale.getVisibility());
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        // Granting before answering 0 lets the second answer lead to ATop.
        shadowOf(app).grantPermissions(MEDIA);
        answer(activity, 0);
        assertStarted(activity, ATop.class);
    }

    @Test
    public void deniedForGoodOpensSettingsWhoseResultAsksAgain() {
        APrepare activity = launch(new Intent(Intent.ACTION_MAIN));
        // Without the rationale flag a denial shows the denied layout, whose button opens this
        // package's details page in system settings.
        ShadowActivity.PermissionsRequest first = answer(activity, -1);
        View denied = activity.findViewById(ViewIds.deniedLayout);
        assertEquals(View.VISIBLE, denied.getVisibility());
        activity.findViewById(ViewIds.openSettingsButton).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        // Any result from settings, even RESULT_CANCELED, hides the layout and asks again. Denying
        // once more brings the layout back, and the close button finishes the activity.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, denied.getVisibility());
        assertNotSame(first, answer(activity, -1));
        assertEquals(View.VISIBLE, denied.getVisibility());
        activity.findViewById(ViewIds.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
