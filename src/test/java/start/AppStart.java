/*
 * Follows one chain of activities in a single test run. Each pass of the loop settles the looper,
 * then either answers a new permission request or builds the activity that the current screen
 * started, and stops when nothing is started or after ten passes. The screen reached last is
 * measured, laid out and drawn into a bitmap, which is saved as a PNG named after its class.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.co.dorrario.android.app.quick.activity.APrepare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: Robolectric as the host. Launches APrepare (with -Dstart.image=FILE shared to it as
 * ACTION_SEND does), answers the permission prompt as a user who allows it, runs the main looper,
 * starts each screen the app asks for, then prints the screen showing and saves its picture under
 * target/. Run: mvn test -Dtest=AppStart [-Dstart.image=photo.jpg]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone: the size the picture is drawn at
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // An empty default keeps a plain ACTION_MAIN launch; a path instead sends a file: uri of
        // its absolute form.
        String image = System.getProperty("start.image", "");
        if (!image.isEmpty()) {
            launch = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
        }
        // The component is set after the choice of intent, so both kinds of launch reach APrepare.
        launch.setClass(app, APrepare.class);
        Activity screen = Robolectric.buildActivity(APrepare.class, launch).setup().get();
        // getLastRequestedPermission() keeps returning the last request, so comparing identities
        // against answered stops one prompt from being answered twice.
        ShadowActivity.PermissionsRequest answered = null;
        // The cap of ten passes ends a chain of screens that never stops starting new ones.
        for (int step = 0; step < 10; step++) {
            settle();
            ShadowActivity shadow = shadowOf(screen);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission
                // is reported as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                // The next pass settles first, giving the app time to act on the grant before any
                // started activity is looked for.
                continue;
            }
            Intent next = shadow.getNextStartedActivity();
            // Nothing started, or an intent with no component, ends the chain; the current screen
            // is the one drawn.
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Only the newest screen is followed; the one before it is left as it is.
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        settle();
        String name = screen.getClass().getSimpleName();
        View root = screen.getWindow().getDecorView();
        // EXACTLY forces the decor view to the bitmap's size, whatever its own layout asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory and target/ must already exist. A later
        // run overwrites the file for the same screen class.
        File out = new File("target/start-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Showing: " + name + " (picture: " + out.getAbsolutePath() + ")");
    }

    /** Runs the main looper past the app's timeouts, giving its background loads real time. */
    private static void settle() throws InterruptedException {
        // Eight rounds advance 16 s of posted delays and add about 1.2 s of real time for other
        // threads.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(150);
        }
    }
}
