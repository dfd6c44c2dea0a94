/*
 * Robolectric tests of AEdit's save flow, run against a local MediaStore images provider whose
 * rows are backed by files in the cache directory. Each test first calls source to store a white
 * picture as a provider row and point the editor's preferences at it. It then calls openEditor to
 * wait for the canvas and confirm Reset, draws with drawStroke, and triggers save, which polls the
 * main looper until ASave is started. checkSaved and strokeRows then read the saved row and decode
 * its bytes to confirm its name, type and folder, and that red stroke pixels survived.
 * Media.failWrites is static shared state, so setUp clears it before each test.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.image.R;
import app.image.ResourceIds;
import app.image.ViewIds;
import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AEditSaveTest {

    /** MediaStore's images table with files behind its rows: Robolectric serves none. */
    public static class Media extends ContentProvider {
        /**
         * Static so a test can switch it while the provider instance made by setupContentProvider
         * is live; when set, insert registers no output stream for the new row, so writing a saved
         * picture into it fails.
         */
        static boolean failWrites;
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create makes an in-memory database, so rows live only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
                    + " relative_path TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI ending in a numeric id selects that one row; any other URI, such as the table
            // URI, lists every row, which is what rows() counts.
            boolean row = uri.getLastPathSegment().matches("\\d+");
            return db.query("images", projection, row ? "_id = ?" : null,
                    row ? new String[]{uri.getLastPathSegment()} : null, null, null, null);
        }

        /** The row's file as plain streams: closing a ParcelFileDescriptor fails on this JVM. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row URI is the given URI with the new id appended; that id also names the
            // backing file, so id 3 uses the cache file media3.
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
            File file = new File(getContext().getCacheDir(), "media" + row.getLastPathSegment());
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Reads are always served, and each supplier call opens a fresh stream on the same
            // file, so a row can be written and then read back.
            resolver.registerInputStreamSupplier(row, () -> unchecked(() -> new FileInputStream(file)));
            if (!failWrites) {
                resolver.registerOutputStreamSupplier(row, () -> unchecked(() -> new FileOutputStream(file)));
            }
            return row;
        }

        /**
         * Turns checked exceptions from opening a file into RuntimeException so the open fits the
         * stream supplier's signature.
         */
        private static <T> T unchecked(Callable<T> open) {
            try {
                return open.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any open that reaches this method fails with FileNotFoundException.
            throw new FileNotFoundException("no space left");
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the row's mime_type column; it is null when no row has the id.
            try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes only the row whose id ends the URI.
            return db.delete("images", "_id = ?", new String[]{uri.getLastPathSegment()});
        }
    }


    /** A white 200x150 picture of the type as a MediaStore row, made the editor's image. */
    static void source(String mime) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers a new provider for the MediaStore authority before the insert below needs it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put("mime_type", mime);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // The bytes match the declared type only for JPEG; any other type, including
            // image/gif, is written as PNG data.
            bitmap.compress(mime.contains("jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        // commit rather than apply, so the editor built next reads these values at once; the
        // 400x300 content area is twice the 200x150 picture on each side.
        PreferenceStore.get(context).edit()
                .putString(context.getString(ResourceIds.imageUriKey), uri.toString())
                .putInt(context.getString(ResourceIds.keyContentWidth), 400)
                .putInt(context.getString(ResourceIds.keyContentHeight), 300)
                .commit();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, about ten seconds in all: each round runs queued main-looper work,
        // checks done, then sleeps 10 ms so background work can post its result.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The editor on the stored image, with its canvas loaded and reset to its fitted place. */
    static AEdit openEditor() throws InterruptedException {
        return editor().get();
    }

    static ActivityController<AEdit> editor() throws InterruptedException {
        // setup runs create, start and resume; the canvas is added to draw_container only once the
        // picture has loaded asynchronously, hence the wait.
        ActivityController<AEdit> controller = Robolectric.buildActivity(AEdit.class).setup();
        AEdit edit = controller.get();
        ViewGroup container = edit.findViewById(R.id.draw_container);
        idleUntil(() -> container.getChildCount() > 0);
        // Reset with its confirmation puts the canvas back to its fitted place, so strokes land at
        // known view coordinates.
        edit.findViewById(R.id.reset_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static View canvas(AEdit edit) {
        return ((ViewGroup) edit.findViewById(R.id.draw_container)).getChildAt(0);
    }

    /** A horizontal stroke across the middle of the canvas. */
    static void drawStroke(AEdit edit) {
        View view = canvas(edit);
        float y = view.getHeight() / 2f;
        // Down at x=20, then 36 moves every 10 px from 30 to 380, then up at 380, all at half the
        // view's height; event times rise with x so each move comes later than the last.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 30; x <= 380; x += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 380, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view, waits for the save and returns the intent that opened the save screen. */
    static Intent save(AEdit edit, int viewId) throws InterruptedException {
        edit.findViewById(viewId).performClick();
        // A one-element array lets the lambda hand the started intent out; polling stops at the
        // first activity start, which must be ASave.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(edit).getNextStartedActivity()) != null);
        assertEquals(ASave.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Before
    public void setUp() {
        // failWrites is static and outlives a test, so it is cleared before each one.
        Media.failWrites = false;
    }

    /** The saved picture: its row's name, type and folder, its bytes' format, its pixels. */
    private static Bitmap checkSaved(Intent toSave, String mime, String extension) throws Exception {
        // The saved row reaches the save screen through the SEND_IMAGE_URI extra.
        Uri saved = Uri.parse(toSave.getStringExtra("SEND_IMAGE_URI"));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(saved,
                new String[]{"_display_name", "mime_type", "relative_path"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The name must be QuickMarker_, anything, an underscore, six digits and the
            // extension; the backslash makes the extension's leading dot literal.
            assertTrue(c.getString(0), c.getString(0).matches("QuickMarker_.*_\\d{6}\\" + extension));
            assertEquals(mime, c.getString(1));
            assertEquals("Pictures/QuickMarker", c.getString(2));
        }
        byte[] bytes;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(saved)) {
            bytes = in.readAllBytes();
        }
        // Decoding the bytes and comparing outMimeType checks the file's actual format, not just
        // the row's declared type.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals(mime, options.outMimeType);
        return bitmap;
    }

    /** Rows of the middle column that hold the (red) stroke; the picture's top row is white. */
    static int strokeRows(Bitmap b) {
        // ORing 0x030303 sets the two low bits of red, green and blue, so an opaque pixel whose
        // channels are each 252 or more, as JPEG rounding may leave, still equals white.
        assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 2, 2) | 0x030303);
        int rows = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            int p = b.getPixel(b.getWidth() / 2, y);
            // A row counts as stroke when red exceeds green by over 40; white and grey pixels have
            // equal channels and never count.
            if (Color.red(p) - Color.green(p) > 40) rows++;
        }
        return rows;
    }

    @Test
    public void savedPictureHoldsStrokesAsPngForPngAndGifElseJpeg() throws Exception {
        // Each case is source type, expected saved type and extension: a GIF source is saved as
        // PNG.
        String[][] cases = {{"image/jpeg", "image/jpeg", ".jpg"}, {"image/png", "image/png", ".png"},
                {"image/gif", "image/png", ".png"}};
        for (String[] c : cases) {
            source(c[0]);
            AEdit edit = openEditor();
            drawStroke(edit);
            assertTrue(c[0], strokeRows(checkSaved(save(edit, R.id.tab_save), c[1], c[2])) > 0);
        }
    }

    @Test
    public void afterMoveSavesWholeImageOrAsShownAndCloseReturnsToEditing() throws Exception {
        source("image/png");
        AEdit edit = openEditor();
        drawStroke(edit);
        // After a zoom in, the save tab opens the save panel instead of saving, so no activity has
        // started yet.
        edit.findViewById(R.id.zoom_in_icon).performClick();
        edit.findViewById(R.id.tab_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.save_panel).getVisibility());
        assertNull(shadowOf(edit).getNextStartedActivity());
        edit.findViewById(R.id.save_close_button).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.save_panel).getVisibility());
        edit.findViewById(R.id.tab_save).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.save_panel).getVisibility());

        // save_alt_button saves the whole image; closing ASave returns a result that leaves the
        // editor open for more editing.
        Intent toSave = save(edit, R.id.save_alt_button);
        int whole = strokeRows(checkSaved(toSave, "image/png", ".png"));
        ASave screen = Robolectric.buildActivity(ASave.class, toSave).setup().get();
        screen.findViewById(ViewIds.save_close_button).performClick();
        // Hands ASave's result back to the editor as if toSave had been started for a result.
        shadowOf(edit).receiveResult(toSave, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertFalse(edit.isFinishing());

        edit.findViewById(R.id.zoom_in_icon).performClick();
        edit.findViewById(R.id.tab_save).performClick();
        // A further zoom and then save_button saves the canvas as shown; magnified, the stroke
        // spans more rows than in the whole-image save.
        int shown = strokeRows(checkSaved(save(edit, R.id.save_button), "image/png", ".png"));
        assertTrue(whole + " " + shown, whole > 0 && shown > whole);
    }

    @Test
    public void failedWriteDeletesItsRowAndToasts() throws Exception {
        source("image/jpeg");
        AEdit edit = openEditor();
        // Set after the source row was written, so only the save's own new row lacks an output
        // stream.
        Media.failWrites = true;
        edit.findViewById(R.id.tab_save).performClick();
        // The failure toast shows that the save attempt has ended.
        idleUntil(() -> "Saving failed.".equals(ShadowToast.getTextOfLatestToast()));
        try (Cursor c = edit.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only the source row remains: the failed save's row is not left behind.
            assertEquals(1, c.getCount());
        }
        assertNull(shadowOf(edit).getNextStartedActivity());
        // the editor is idle again: with room again, the next save goes through
        Media.failWrites = false;
        save(edit, R.id.tab_save);
    }

    @Test
    public void aSaveEndingWhileStoppedLeavesTheEditorIdle() throws Exception {
        source("image/jpeg");
        ActivityController<AEdit> controller = editor();
        AEdit edit = controller.get();
        // Stopped before the save begins, so the save ends while the activity is not visible.
        controller.pause().stop();
        edit.findViewById(R.id.tab_save).performClick();
        View overlay = edit.findViewById(ViewIds.empty_layout);
        // Two rows (source and saved) and a hidden overlay mean the save ended; no ASave may have
        // been started while stopped.
        idleUntil(() -> rows() == 2 && overlay.getVisibility() == View.GONE);
        assertNull(shadowOf(edit).getNextStartedActivity());
        // After resuming, a new save must still reach ASave, showing the editor was left idle.
        controller.start().resume();
        save(edit, R.id.tab_save);
    }

    /**
     * Counts every row through the table URI.
     */
    private static int rows() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** An interstitial that has loaded but cannot be shown. */
    static class Unshowable extends InterstitialAd {
        /**
         * Kept so that show can report failure straight to whatever callback the editor set.
         */
        private FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            // Fails at once, on the calling thread, with error code 0.
            callback.onAdFailedToShowFullScreenContent(new AdError(0, "not shown"));
        }
    }

    @Test
    public void anInterstitialThatCannotShowStillOpensTheSaveScreen() throws Exception {
        source("image/jpeg");
        AEdit edit = openEditor();
        // Replaces the editor's private interstitialAd field, so its next save meets an ad that
        // fails to show.
        Field ad = AEdit.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        ad.set(edit, new Unshowable());
        save(edit, R.id.tab_save);
    }

    @Test
    public void interstitialThenSaveScreenDoneGoesToTopRatingAtFourthLaunchInJapan() throws Exception {
        // Makes interstitials available for this test; the finally block turns that off and
        // restores the default locale, both of which are JVM-wide.
        InterstitialAd.setAvailableForTest(true);
        Locale locale = Locale.getDefault();
        try {
            source("image/jpeg");
            AEdit edit = openEditor();
            Intent toSave = save(edit, R.id.tab_save);
            // With true as the default in getBooleanExtra, this passes only if the extra is
            // present and false.
            assertFalse(toSave.getBooleanExtra("SEND_AKE_RATING", true));
            ASave screen = Robolectric.buildActivity(ASave.class, toSave).setup().get();
            screen.findViewById(ViewIds.save_done_button).performClick();
            shadowOf(edit).receiveResult(toSave, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            // Done on ASave sends the editor to ATop and finishes it.
            assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
            assertTrue(edit.isFinishing());

            Locale.setDefault(Locale.JAPAN);
            Context context = RuntimeEnvironment.getApplication();
            // With a Japan locale, a launch count of 4 and no rating-shown flag, the save asks
            // ASave for a rating.
            PreferenceStore.get(context).edit().putInt(context.getString(ResourceIds.pref_key_launch_count), 4)
                    .remove(context.getString(ResourceIds.pref_key_rating_shown)).commit();
            assertTrue(save(openEditor(), R.id.tab_save).getBooleanExtra("SEND_AKE_RATING", false));
        } finally {
            Locale.setDefault(locale);
            InterstitialAd.setAvailableForTest(false);
        }
    }
}
