/*
 * Robolectric tests of AEdit's drawing screen: loading, reset, pen and marker drawing, eraser,
 * straight lines, undo and redo, moving, offsets, back handling and stored settings. storeImage
 * puts a white picture in the cache and points preferences at it; open and loaded start the
 * activity and wait until draw_container holds the DrawView, kept in the view field. Tests drive
 * the UI by clicking ids, answering the latest dialog and sending synthetic touches through stroke
 * and two. They read results back as pixels from the view's snapshot through shown. Most tests
 * call openAndReset first, so the canvas sits at its fitted place and view coordinates map
 * predictably onto the picture.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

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
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open; a test that opens a new activity replaces both.
     */
    private AEdit edit;
    private DrawView view;

    /** A white 200x100 image under the image-uri key; a 300x300 content area. */
    public static Uri storeImage(Context c) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        File f = new File(c.getCacheDir(), "edit.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(f);
        // commit, so an activity built afterwards reads the image uri and the 300x300 content area
        // at once.
        PreferenceStore.get(c).edit().putInt(c.getString(ResourceIds.keyContentWidth), 300)
                .putInt(c.getString(ResourceIds.keyContentHeight), 300)
                .putString(c.getString(ResourceIds.imageUriKey), uri.toString()).commit();
        return uri;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep followed by a main-looper idle, about five seconds;
        // the final assert fails the test if done never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The canvas is loaded on Dispatchers.IO. */
    public static AEdit loaded(ActivityController<AEdit> controller) throws Exception {
        // setup runs create, start and resume before the wait for the single child view.
        AEdit a = controller.setup().get();
        await(() -> ((ViewGroup) a.findViewById(R.id.draw_container)).getChildCount() == 1);
        return a;
    }

    public static DrawView canvas(AEdit a) {
        return (DrawView) ((ViewGroup) a.findViewById(R.id.draw_container)).getChildAt(0);
    }

    /** Down at the first point, moves, up at the last. */
    public static void stroke(View v, float... xy) {
        // Takes x,y pairs: the first is ACTION_DOWN, the last ACTION_UP and the rest moves, so
        // 50,75,150,75,250,75 is down, one move, up; all events carry time 0, and a single pair
        // would give only a down.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
    }

    /** A two-finger event (pointer 1 for pointer down/up). */
    public static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1; obtain builds one event with
        // both pointers at these coordinates.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x0; c[0].y = y0; c[1].x = x1; c[1].y = y1;
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The colour shown at a view point (the view's snapshot, no cursor). */
    public static int shown(DrawView v, float x, float y) {
        // Rounds the view coordinates to the nearest pixel of the snapshot.
        return v.getViewSnapshot().getPixel(Math.round(x), Math.round(y));
    }

    private void open(ActivityController<AEdit> controller) throws Exception {
        edit = loaded(controller);
        view = canvas(edit);
    }

    private void openStored() throws Exception {
        storeImage(context);
        open(Robolectric.buildActivity(AEdit.class));
    }

    /** The package check leaves the canvas off its place; Reset brings it back. */
    private void openAndReset() throws Exception {
        openStored();
        // Confirming Reset runs the refit.
        click(R.id.reset_icon);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private void click(int id) {
        find(id).performClick();
    }

    private int shown(float x, float y) {
        return shown(view, x, y);
    }

    private View find(int id) {
        return edit.findViewById(id);
    }

    private CircleIndicatorView slot(int list, int i) {
        return (CircleIndicatorView) ((ViewGroup) find(list)).getChildAt(i);
    }

    private static void answer(int button) {
        // Clicks a button of the latest AlertDialog and idles the main looper so work posted by
        // its handler runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int color(int res) {
        return context.getColor(res);
    }

    private int first() {
        // palette_color_01 is the colour strokes are expected to use when no palette slot has been
        // picked.
        return color(R.color.palette_color_01);
    }

    private boolean visible(int id) {
        return find(id).getVisibility() == View.VISIBLE;
    }

    private boolean enabled(int id) {
        // These tests treat an icon with a colour filter as disabled, and one with none as
        // enabled.
        return ((ImageView) find(id)).getColorFilter() == null;
    }

    private int icon(int id) {
        // The drawable's source resource id tells which icon is shown.
        return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
    }

    private void awaitUndone(int steps) throws InterruptedException {
        // Both must hold: the undo count reached and the empty_layout overlay hidden, so the
        // redrawn canvas is ready to sample.
        await(() -> view.getUndoneCount() == steps && !visible(R.id.empty_layout));
    }

    @Test
    public void opensTheStoredImageOrTheCropResultAndLeavesOnAFailedLoad() throws Exception {
        Uri uri = storeImage(context);
        open(Robolectric.buildActivity(AEdit.class));
        // The container takes the 300 px content width, with its height following the 2:1 picture.
        assertEquals(300, find(R.id.draw_container).getLayoutParams().width);
        assertEquals(149, find(R.id.draw_container).getLayoutParams().height);
        assertFalse(visible(R.id.empty_layout));

        BitmapLoader.loadBitmapScaled(context, uri, 740);
        // With a square 100x100 crop recorded and the cropped flag in the intent, the container is
        // 300 tall, filling the square content area.
        PreferenceStore.get(context).edit().putInt(context.getString(ResourceIds.prefCropWidth), 100)
                .putInt(context.getString(ResourceIds.prefCropHeight), 100).commit();
        open(Robolectric.buildActivity(AEdit.class, new Intent(context, AEdit.class).putExtra("From_ACropActivity_Cropped", true)));
        assertEquals(300, find(R.id.draw_container).getLayoutParams().height);

        // A uri with no file behind it: loading fails, an error toast shows and the activity
        // finishes.
        PreferenceStore.get(context).edit().putString(context.getString(ResourceIds.imageUriKey), "file:///none.png").commit();
        AEdit failed = Robolectric.buildActivity(AEdit.class).setup().get();
        await(failed::isFinishing);
        assertEquals(context.getString(R.string.msg_edit_init_error), ShadowToast.getTextOfLatestToast());

        // With no stored image at all, the editor goes straight to ATop.
        PreferenceStore.get(context).edit().clear().commit();
        AEdit empty = Robolectric.buildActivity(AEdit.class).setup().get();
        assertEquals(ATop.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void resetAsksThenClearsTheStrokesAndRefitsTheCanvas() throws Exception {
        openStored();
        // Freshly opened, the canvas is off its fitted place; confirming Reset clears that.
        assertTrue(view.isTransformed());
        click(R.id.reset_icon);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(view.isTransformed());
        stroke(view, 50, 75, 150, 75, 250, 75);

        // The label acts as a reset button too; declining keeps the one stroke.
        click(R.id.reset_label);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, view.getListSize());
        click(R.id.reset_icon);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, view.getListSize());
        assertEquals(Color.WHITE, shown(150, 75));
        assertFalse(enabled(R.id.undo_icon));
    }

    @Test
    public void penPaletteTapAndSizeBarDrawWhereTheFingerWent() throws Exception {
        openAndReset();
        click(R.id.tab_pen);
        // Slot 3 is the fourth pen colour, palette_color_04.
        slot(R.id.pen_color_list, 3).performClick();
        ((SeekBar) find(R.id.pen_size_seek)).setProgress(40);
        // At size 40 the line along y 75 paints 15 px above it (y 60) but not 35 px above (y 40);
        // x 280 lies past the stroke's end at 250.
        stroke(view, 50, 75, 150, 75, 250, 75);
        int pen = color(R.color.palette_color_04);
        assertEquals(pen, shown(150, 75));
        assertEquals(pen, shown(150, 60));
        assertEquals(Color.WHITE, shown(150, 40));
        assertEquals(Color.WHITE, shown(280, 75));
    }

    @Test
    public void markerTypesPaintDifferentlyAndTheEraserClears() throws Exception {
        openAndReset();
        // Drawn with the starting marker type; its colour at the stroke centre is compared with
        // the second type's below.
        stroke(view, 50, 40, 150, 40, 250, 40);
        int even = shown(150, 40);
        click(R.id.marker_type_button);
        assertTrue(visible(R.id.marker_type_selector));
        click(R.id.marker_type_option_1);
        assertFalse(visible(R.id.marker_type_selector));
        stroke(view, 50, 110, 150, 110, 250, 110);
        int buildUp = shown(150, 110);
        // The second type paints a colour that is not white and has more green than the first
        // type's.
        assertTrue(Color.WHITE != buildUp && Color.green(even) < Color.green(buildUp));

        click(R.id.tab_eraser);
        // The eraser runs over the first line from x 20 to 280 and leaves the second line at y 110
        // as it was.
        stroke(view, 20, 40, 150, 40, 280, 40);
        assertEquals(Color.WHITE, shown(150, 40));
        assertEquals(buildUp, shown(150, 110));
    }

    @Test
    public void straightLineModeDrawsFromTheFirstToTheLastPoint() throws Exception {
        openAndReset();
        click(R.id.straight_line_icon);
        assertEquals(context.getString(R.string.straight_line_on), ((TextView) find(R.id.straight_line_label)).getText());
        click(R.id.tab_pen);
        // A V through (150,120): in straight-line mode only the first and last points count, so
        // the line runs along y 40 and the middle point stays white.
        stroke(view, 50, 40, 150, 120, 250, 40);
        assertEquals(first(), shown(150, 40));
        assertEquals(Color.WHITE, shown(150, 120));
    }

    @Test
    public void undoAndRedoFollowTheirButtonStates() throws Exception {
        openAndReset();
        click(R.id.tab_pen);
        stroke(view, 50, 40, 150, 40, 250, 40);
        stroke(view, 50, 110, 150, 110, 250, 110);
        int pen = first();
        assertTrue(enabled(R.id.undo_icon) && !enabled(R.id.redo_icon));

        // Undo drops the latest stroke, at y 110, first; the labels act like their icons.
        click(R.id.undo_icon);
        awaitUndone(1);
        assertEquals(Color.WHITE, shown(150, 110));
        assertEquals(pen, shown(150, 40));
        assertTrue(enabled(R.id.redo_icon));
        click(R.id.undo_label);
        awaitUndone(2);
        assertEquals(Color.WHITE, shown(150, 40));
        assertFalse(enabled(R.id.undo_icon));

        click(R.id.redo_icon);
        awaitUndone(1);
        assertEquals(pen, shown(150, 40));
        assertTrue(enabled(R.id.undo_icon));
        click(R.id.redo_label);
        awaitUndone(0);
        assertEquals(pen, shown(150, 110));
        assertFalse(enabled(R.id.redo_icon));
    }

    @Test
    public void moveTabZoomsAndRotatesAndStrokesStillLandUnderTheFinger() throws Exception {
        openAndReset();
        click(R.id.tab_move);
        assertTrue(visible(R.id.move_panel));
        // Zoom in and out, a quarter turn right and the rotation lock; the stroke below must still
        // land where the finger went.
        click(R.id.zoom_in_icon);
        click(R.id.zoom_out_label);
        click(R.id.rotate_right_icon);
        click(R.id.lock_rotate_icon);
        assertEquals(R.drawable.ic_lock_rotate_on, icon(R.id.lock_rotate_icon));

        click(R.id.tab_pen);
        stroke(view, 110, 75, 150, 75, 190, 75);
        assertEquals(first(), shown(150, 75));
        assertEquals(Color.WHITE, shown(150, 50));
        click(R.id.tab_move);
        click(R.id.rotate_left_label);
        // a quarter turn back: the horizontal stroke now stands upright
        assertEquals(first(), shown(150, 50));
    }

    @Test
    public void moveTabPansWithOneFingerAndPinchesWithTwo() throws Exception {
        openAndReset();
        click(R.id.tab_pen);
        stroke(view, 100, 75, 150, 75, 200, 75);
        click(R.id.tab_move);
        // In the move tab a one-finger drag 30 px down pans the picture, so the stroke at y 75 now
        // shows at y 105.
        stroke(view, 150, 75, 150, 105, 150, 105);
        assertEquals(first(), shown(150, 105));
        assertEquals(Color.WHITE, shown(150, 75));

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 105, 0));
        // 0x100 puts pointer index 1 into the action's index bits, so this is the second finger
        // going down.
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 105, 200, 105));
        // The fingers spread from 100 px apart to 200 px apart around x 150, a 2x zoom: the stroke
        // from x 100 to 200 now spans 50 to 250, covering 240 but not 280.
        view.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, 50, 105, 250, 105));
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 0x100, 50, 105, 250, 105));
        assertEquals(first(), shown(240, 105));
        assertEquals(Color.WHITE, shown(280, 105));
    }

    @Test
    public void offsetTabMovesTheStrokeAwayFromTheFinger() throws Exception {
        openAndReset();
        click(R.id.tab_offset);
        assertTrue(visible(R.id.offset_panel));
        ((SeekBar) find(R.id.offset_seek)).setProgress(10);
        click(R.id.offset_img_01);
        assertEquals(new PorterDuffColorFilter(color(R.color.tool_selected_tint), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) find(R.id.offset_img_01)).getColorFilter());

        click(R.id.tab_pen);
        stroke(view, 100, 100, 150, 100, 200, 100);
        // 20 px above and 20 px left of the finger
        assertEquals(first(), shown(130, 80));
        // The stroke ends at x 200 - 20 = 180, so x 190 stays white.
        assertEquals(Color.WHITE, shown(190, 80));
    }

    @Test
    public void backClosesTheMarkerTypeSelectorThenAsksToGoToTheTopScreen() throws Exception {
        openStored();
        click(R.id.marker_type_button);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only closes the marker type selector and reports the key as handled.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(visible(R.id.marker_type_selector));

        // The second back asks for confirmation; answering yes goes to ATop and finishes.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void paletteSizesMarkerTypeAndLockAreReadFromLegacyKeysThenStoredOnDestroyAndReadBack() throws Exception {
        storeImage(context);
        // Settings seeded under the keys maker_03, color_03 and type_03 before the first open.
        PreferenceStore.get(context).edit().putBoolean("maker_03", true).putInt("color_03", 0xFF00AA00).putInt("type_03", 1).commit();
        ActivityController<AEdit> first = Robolectric.buildActivity(AEdit.class);
        open(first);
        // color_03 sets pen slot 3, while marker slot 3 keeps its palette default.
        assertEquals(0xFF00AA00, slot(R.id.pen_color_list, 3).color);
        assertEquals(color(R.color.palette_color_04), slot(R.id.marker_color_list, 3).color);
        // A long press on a slot opens ASelectColor; its Key_PathColor result becomes the slot's
        // colour.
        slot(R.id.marker_color_list, 2).performLongClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(ASelectColor.class.getName(), pick.getComponent().getClassName());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Key_PathColor", 0xFF123456));
        ((SeekBar) find(R.id.pen_size_seek)).setProgress(25);
        click(R.id.marker_type_button);
        click(R.id.marker_type_option_1);
        click(R.id.lock_rotate_label);
        // Destroying the first activity stores palette, size, marker type and lock, which the
        // second open reads back.
        first.pause().stop().destroy();

        open(Robolectric.buildActivity(AEdit.class));
        assertEquals(0xFF123456, slot(R.id.marker_color_list, 2).color);
        assertEquals(0xFF00AA00, slot(R.id.pen_color_list, 3).color);
        assertEquals(25, ((SeekBar) find(R.id.pen_size_seek)).getProgress());
        assertEquals(R.drawable.ic_marker_type_alt, icon(R.id.marker_type_button));
        assertEquals(R.drawable.ic_lock_rotate_on, icon(R.id.lock_rotate_icon));
    }

}
