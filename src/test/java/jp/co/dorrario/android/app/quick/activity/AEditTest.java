package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.image.BitmapLoader;
import app.image.CircleIndicatorView;
import app.image.DrawView;
import app.image.R;
import app.image.ResourceIds;
import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AEditTest {
    static {
        // the banner sizes itself from the activity's display, as on a device
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** A white 200x100 image stored under the image-uri key; the content area is 300x300. */
    public static Uri storeImage(Context c) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        File f = new File(c.getCacheDir(), "edit.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(f);
        PreferenceStore.get(c).edit().putInt(c.getString(ResourceIds.keyContentWidth), 300)
                .putInt(c.getString(ResourceIds.keyContentHeight), 300)
                .putString(c.getString(ResourceIds.imageUriKey), uri.toString()).commit();
        return uri;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The editor once its canvas is loaded (on Dispatchers.IO). */
    public static AEdit loaded(ActivityController<AEdit> controller) throws Exception {
        AEdit edit = controller.setup().get();
        await(() -> ((ViewGroup) edit.findViewById(R.id.draw_container)).getChildCount() == 1);
        return edit;
    }

    public static DrawView canvas(AEdit a) {
        return (DrawView) ((ViewGroup) a.findViewById(R.id.draw_container)).getChildAt(0);
    }

    /** Down at the first point, moves, up at the last. */
    public static void stroke(View v, float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
    }

    /** A two-finger event (action with pointer index 1 for the pointer down/up). */
    public static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x0; c[0].y = y0; c[1].x = x1; c[1].y = y1;
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The colour shown at a view point: the "as shown" save renders the view at image resolution. */
    public static int shown(DrawView v, float x, float y) {
        Bitmap b = v.getSaveImg();
        float k = b.getWidth() / v.getViewW();
        return b.getPixel(Math.round(x * k), Math.round(y * k));
    }

    private AEdit open() throws Exception {
        storeImage(context);
        return loaded(Robolectric.buildActivity(AEdit.class));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void answer(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The package check leaves the canvas off its place; Reset brings it back (GAPS 8). */
    private AEdit openAndReset() throws Exception {
        AEdit edit = open();
        click(edit, R.id.reset_icon);
        answer(AlertDialog.BUTTON_POSITIVE);
        return edit;
    }

    private int color(int res) {
        return context.getColor(res);
    }

    private static boolean enabled(Activity a, int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter() == null;
    }

    @Test
    public void opensTheStoredImageFittedIntoItsContainer() throws Exception {
        AEdit edit = open();
        ViewGroup.LayoutParams lp = edit.findViewById(R.id.draw_container).getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(149, lp.height);
        assertEquals(View.GONE, edit.findViewById(R.id.empty_layout).getVisibility());
        assertFalse(enabled(edit, R.id.undo_icon));
        assertFalse(enabled(edit, R.id.redo_icon));
    }

    @Test
    public void opensTheCropResultAndWithoutAnImageGoesToTheTopScreen() throws Exception {
        Uri uri = storeImage(context);
        BitmapLoader.loadBitmapScaled(context, uri, 740);
        PreferenceStore.get(context).edit().putInt(context.getString(ResourceIds.prefCropLeft), 0)
                .putInt(context.getString(ResourceIds.prefCropTop), 0).putInt(context.getString(ResourceIds.prefCropWidth), 100)
                .putInt(context.getString(ResourceIds.prefCropHeight), 100).commit();
        Intent crop = new Intent(context, AEdit.class).putExtra("From_ACropActivity_Cropped", true);
        AEdit edit = loaded(Robolectric.buildActivity(AEdit.class, crop));
        assertEquals(300, edit.findViewById(R.id.draw_container).getLayoutParams().height);

        PreferenceStore.get(context).edit().clear().commit();
        AEdit empty = Robolectric.buildActivity(AEdit.class).setup().get();
        assertEquals(ATop.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void resetAsksThenClearsTheStrokesAndRefitsTheCanvas() throws Exception {
        AEdit edit = open();
        DrawView view = canvas(edit);
        assertTrue(view.isTransformed());
        click(edit, R.id.reset_icon);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(view.isTransformed());
        stroke(view, 50, 75, 150, 75, 250, 75);
        assertTrue(enabled(edit, R.id.undo_icon));

        click(edit, R.id.reset_label);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, view.getListSize());
        click(edit, R.id.reset_icon);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, view.getListSize());
        assertEquals(Color.WHITE, shown(view, 150, 75));
        assertFalse(enabled(edit, R.id.undo_icon));
    }

    @Test
    public void penPaletteTapAndSizeBarDrawWhereTheFingerWent() throws Exception {
        AEdit edit = openAndReset();
        DrawView view = canvas(edit);
        click(edit, R.id.tab_pen);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.pen_size_layout).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.marker_type_button).getVisibility());
        ((ViewGroup) edit.findViewById(R.id.pen_color_list)).getChildAt(3).performClick();
        ((SeekBar) edit.findViewById(R.id.pen_size_seek)).setProgress(40);
        stroke(view, 50, 75, 150, 75, 250, 75);
        int pen = color(R.color.palette_color_04);
        assertEquals(pen, shown(view, 150, 75));
        assertEquals(pen, shown(view, 150, 60));
        assertEquals(Color.WHITE, shown(view, 150, 40));
        assertEquals(Color.WHITE, shown(view, 280, 75));
    }

    @Test
    public void markerTypesPaintDifferentlyAndTheEraserClears() throws Exception {
        AEdit edit = openAndReset();
        DrawView view = canvas(edit);
        stroke(view, 50, 40, 150, 40, 250, 40);
        int even = shown(view, 150, 40);
        click(edit, R.id.marker_type_button);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.marker_type_selector).getVisibility());
        click(edit, R.id.marker_type_option_1);
        assertEquals(View.GONE, edit.findViewById(R.id.marker_type_selector).getVisibility());
        stroke(view, 50, 110, 150, 110, 250, 110);
        int buildUp = shown(view, 150, 110);
        assertTrue(Color.red(even) + Color.green(even) + Color.blue(even) < Color.red(buildUp) + Color.green(buildUp) + Color.blue(buildUp));
        assertNotEquals(Color.WHITE, buildUp);

        click(edit, R.id.tab_eraser);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.eraser_size_layout).getVisibility());
        stroke(view, 20, 40, 150, 40, 280, 40);
        assertEquals(Color.WHITE, shown(view, 150, 40));
        assertEquals(buildUp, shown(view, 150, 110));
    }

    @Test
    public void straightLineModeDrawsFromTheFirstToTheLastPoint() throws Exception {
        AEdit edit = openAndReset();
        DrawView view = canvas(edit);
        click(edit, R.id.straight_line_icon);
        assertEquals(context.getString(R.string.straight_line_on), ((TextView) edit.findViewById(R.id.straight_line_label)).getText());
        assertEquals(View.GONE, edit.findViewById(R.id.marker_type_button).getVisibility());
        click(edit, R.id.tab_pen);
        stroke(view, 50, 40, 150, 120, 250, 40);
        assertEquals(color(R.color.palette_color_01), shown(view, 150, 40));
        assertEquals(Color.WHITE, shown(view, 150, 120));
    }

    @Test
    public void undoAndRedoFollowTheirButtonStates() throws Exception {
        AEdit edit = openAndReset();
        DrawView view = canvas(edit);
        click(edit, R.id.tab_pen);
        stroke(view, 50, 40, 150, 40, 250, 40);
        stroke(view, 50, 110, 150, 110, 250, 110);
        int pen = color(R.color.palette_color_01);
        assertTrue(enabled(edit, R.id.undo_icon));
        assertFalse(enabled(edit, R.id.redo_icon));

        click(edit, R.id.undo_icon);
        await(() -> view.getbackSize() == 1 && edit.findViewById(R.id.empty_layout).getVisibility() == View.GONE);
        assertEquals(Color.WHITE, shown(view, 150, 110));
        assertEquals(pen, shown(view, 150, 40));
        assertTrue(enabled(edit, R.id.redo_icon));
        click(edit, R.id.undo_label);
        await(() -> view.getbackSize() == 2 && edit.findViewById(R.id.empty_layout).getVisibility() == View.GONE);
        assertEquals(Color.WHITE, shown(view, 150, 40));
        assertFalse(enabled(edit, R.id.undo_icon));

        click(edit, R.id.redo_icon);
        await(() -> view.getbackSize() == 1 && edit.findViewById(R.id.empty_layout).getVisibility() == View.GONE);
        assertEquals(pen, shown(view, 150, 40));
        assertTrue(enabled(edit, R.id.undo_icon));
        click(edit, R.id.redo_label);
        await(() -> view.getbackSize() == 0 && edit.findViewById(R.id.empty_layout).getVisibility() == View.GONE);
        assertEquals(pen, shown(view, 150, 110));
        assertFalse(enabled(edit, R.id.redo_icon));
    }

    @Test
    public void moveTabZoomsAndRotatesAndStrokesStillLandUnderTheFinger() throws Exception {
        AEdit edit = openAndReset();
        DrawView view = canvas(edit);
        click(edit, R.id.tab_move);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.move_panel).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.draw_panel).getVisibility());
        click(edit, R.id.zoom_in_icon);
        click(edit, R.id.zoom_out_label);
        click(edit, R.id.rotate_right_icon);
        assertTrue(view.isTransformed());
        click(edit, R.id.lock_rotate_icon);
        assertEquals(R.drawable.ic_lock_rotate_on,
                shadowOf(((ImageView) edit.findViewById(R.id.lock_rotate_icon)).getDrawable()).getCreatedFromResId());

        click(edit, R.id.tab_pen);
        stroke(view, 110, 75, 150, 75, 190, 75);
        assertEquals(color(R.color.palette_color_01), shown(view, 150, 75));
        assertEquals(Color.WHITE, shown(view, 150, 50));
        click(edit, R.id.tab_move);
        click(edit, R.id.rotate_left_label);
        // a quarter turn back: the horizontal stroke now stands upright
        assertEquals(color(R.color.palette_color_01), shown(view, 150, 50));
    }

    @Test
    public void moveTabPansWithOneFingerAndPinchesWithTwo() throws Exception {
        AEdit edit = openAndReset();
        DrawView view = canvas(edit);
        click(edit, R.id.tab_pen);
        stroke(view, 100, 75, 150, 75, 200, 75);
        click(edit, R.id.tab_move);
        stroke(view, 150, 75, 150, 105, 150, 105);
        assertEquals(color(R.color.palette_color_01), shown(view, 150, 105));
        assertEquals(Color.WHITE, shown(view, 150, 75));

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 105, 0));
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 105, 200, 105));
        view.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, 50, 105, 250, 105));
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 0x100, 50, 105, 250, 105));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 105, 0));
        assertEquals(color(R.color.palette_color_01), shown(view, 240, 105));
        assertEquals(Color.WHITE, shown(view, 280, 105));
    }

    @Test
    public void offsetTabMovesTheStrokeAwayFromTheFinger() throws Exception {
        AEdit edit = openAndReset();
        DrawView view = canvas(edit);
        click(edit, R.id.tab_offset);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.offset_panel).getVisibility());
        ((SeekBar) edit.findViewById(R.id.offset_seek)).setProgress(10);
        click(edit, R.id.offset_img_01);
        PorterDuff.Mode atop = PorterDuff.Mode.SRC_ATOP;
        assertEquals(new PorterDuffColorFilter(color(R.color.tool_selected_tint), atop),
                ((ImageView) edit.findViewById(R.id.offset_img_01)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(color(R.color.tool_unselected), atop),
                ((ImageView) edit.findViewById(R.id.offset_img_00)).getColorFilter());

        click(edit, R.id.tab_pen);
        stroke(view, 100, 100, 150, 100, 200, 100);
        // 20 px above and 20 px left of the finger
        assertEquals(color(R.color.palette_color_01), shown(view, 130, 80));
        assertEquals(Color.WHITE, shown(view, 190, 80));
        assertEquals(Color.WHITE, shown(view, 150, 100));
    }

    @Test
    public void backClosesTheMarkerTypeSelectorThenAsksToGoToTheTopScreen() throws Exception {
        AEdit edit = open();
        click(edit, R.id.marker_type_button);
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, edit.findViewById(R.id.marker_type_selector).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void paletteSizesMarkerTypeAndLockAreStoredOnDestroyAndReadOnTheNextOpen() throws Exception {
        ActivityController<AEdit> first = Robolectric.buildActivity(AEdit.class);
        storeImage(context);
        AEdit edit = loaded(first);
        ((ViewGroup) edit.findViewById(R.id.marker_color_list)).getChildAt(2).performLongClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(ASelectColor.class.getName(), pick.getComponent().getClassName());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Key_PathColor", 0xFF123456));
        ((SeekBar) edit.findViewById(R.id.pen_size_seek)).setProgress(25);
        click(edit, R.id.marker_type_button);
        click(edit, R.id.marker_type_option_1);
        click(edit, R.id.lock_rotate_label);
        first.pause().stop().destroy();

        AEdit next = loaded(Robolectric.buildActivity(AEdit.class));
        assertEquals(0xFF123456, ((CircleIndicatorView) ((ViewGroup) next.findViewById(R.id.marker_color_list)).getChildAt(2)).color);
        assertEquals(25, ((SeekBar) next.findViewById(R.id.pen_size_seek)).getProgress());
        assertEquals(R.drawable.ic_marker_type_alt,
                shadowOf(((ImageView) next.findViewById(R.id.marker_type_button)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_lock_rotate_on,
                shadowOf(((ImageView) next.findViewById(R.id.lock_rotate_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void legacyPaletteKeysAreReadOnTheFirstRun() throws Exception {
        storeImage(context);
        PreferenceStore.get(context).edit().putBoolean("maker_03", true).putInt("color_03", 0xFF00AA00)
                .putInt("type_03", 1).commit();
        AEdit edit = loaded(Robolectric.buildActivity(AEdit.class));
        CircleIndicatorView pen = (CircleIndicatorView) ((ViewGroup) edit.findViewById(R.id.pen_color_list)).getChildAt(3);
        assertEquals(0xFF00AA00, pen.color);
        assertTrue(pen.isCustomColor);
        assertEquals(color(R.color.palette_color_04),
                ((CircleIndicatorView) ((ViewGroup) edit.findViewById(R.id.marker_color_list)).getChildAt(3)).color);
    }
}
