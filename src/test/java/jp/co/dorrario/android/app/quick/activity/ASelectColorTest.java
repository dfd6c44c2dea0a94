/*
 * Follows a colour from the editor's palette into ASelectColor and back. A long press on a slot
 * starts the picker with the slot's colour, and the preview shows the chosen colour. Tapping the
 * preview returns it to AEdit, and a stroke drawn afterwards must use it. The editor setup and
 * drawing helpers come from AEditSaveTest, so these tests rely on its stored source image. Native
 * graphics mode is set on the class so drawn pixels can be read back.
 */
package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.image.CircleIndicatorView;
import app.image.DrawView;
import app.image.R;
import app.image.ViewIds;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ASelectColorTest {

    /**
     * Casts the preview background to ColorDrawable and returns its colour; any other background
     * type would throw ClassCastException.
     */
    private static int previewColor(Activity a) {
        return ((ColorDrawable) a.findViewById(ViewIds.select_color_preview).getBackground()).getColor();
    }

    /**
     * Returns child i of the palette list whose view id is given, such as R.id.marker_color_list.
     */
    private static CircleIndicatorView slot(AEdit edit, int list, int i) {
        return (CircleIndicatorView) ((ViewGroup) edit.findViewById(list)).getChildAt(i);
    }

    /** Long-presses a slot of the editor's palette; returns the colour screen it opens. */
    private static ASelectColor longPress(AEdit edit, int list, int i) {
        slot(edit, list, i).performLongClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        // The started intent must carry the slot's current colour under CurrentColor. The same
        // intent then builds the picker, as the system would.
        assertEquals(slot(edit, list, i).color, intent.getIntExtra("CurrentColor", 0));
        return Robolectric.buildActivity(ASelectColor.class, intent).setup().get();
    }

    /** Taps the preview, hands the result to the editor, draws; returns the canvas pixel under the stroke. */
    private static int returnAndDraw(AEdit edit, ASelectColor a) {
        a.findViewById(ViewIds.select_color_preview).performClick();
        assertTrue(a.isFinishing());
        // Passes the picker's own intent as the request and its result code and data as the reply,
        // so AEdit's result handling runs as if the picker had returned.
        shadowOf(edit).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        AEditSaveTest.drawStroke(edit);
        Bitmap picture = ((DrawView) AEditSaveTest.canvas(edit)).getSaveImg();
        // Integer halves pick the centre, for example (50, 40) on a 101 by 81 image.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void paletteRouteFromEditor() throws Exception {
        AEditSaveTest.source("image/png");
        AEdit edit = AEditSaveTest.openEditor();
        ASelectColor a = longPress(edit, R.id.marker_color_list, 3);
        // The expected colour is read from the same resource the palette_22 button uses, through
        // the picker's context.
        int blue = ContextCompat.getColor(a, R.color.palette_color_22);
        a.findViewById(ViewIds.select_color_palette_22).performClick();
        assertEquals(blue, previewColor(a));
        int drawn = returnAndDraw(edit, a);
        assertEquals(blue, slot(edit, R.id.marker_color_list, 3).color);
        assertTrue(slot(edit, R.id.marker_color_list, 3).isCustomColor);
        // The drawn pixel is not compared exactly; blue need only exceed red by more than 40, and
        // the message shows the pixel in hex on failure.
        assertTrue(Integer.toHexString(drawn), Color.blue(drawn) - Color.red(drawn) > 40);
        // The result also carries Key_PathType 0 and Key_ResetDefault false.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("Key_PathType", -1));
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("Key_ResetDefault", true));
    }

    @Test
    public void customPickerRouteFromEditorKeepsSlotAfterReopen() throws Exception {
        AEditSaveTest.source("image/png");
        ActivityController<AEdit> editor = AEditSaveTest.editor();
        ASelectColor a = longPress(editor.get(), R.id.pen_color_list, 5);
        a.findViewById(ViewIds.select_color_custom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The loop addresses the three SeekBars as children 1 to 3 of the dialog view, skipping
        // child 0. Their progress values become red 10, green 200 and blue 30.
        ViewGroup bars = (ViewGroup) shadowOf(dialog).getView();
        int[] rgb = {10, 200, 30};
        for (int i = 0; i < 3; i++) {
            ((SeekBar) bars.getChildAt(i + 1)).setProgress(rgb[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(10, 200, 30), previewColor(a));
        // Here the drawn pixel must equal the picked colour exactly.
        assertEquals(Color.rgb(10, 200, 30), returnAndDraw(editor.get(), a));

        // Destroying the editor and opening a new one checks that pen slot 5 keeps the custom
        // colour afterwards.
        editor.pause().stop().destroy();
        assertEquals(Color.rgb(10, 200, 30), slot(AEditSaveTest.openEditor(), R.id.pen_color_list, 5).color);
    }

    @Test
    public void cancelAndBackReturnNothing() {
        // Launched without a CurrentColor extra; cancel and back must both finish with
        // RESULT_CANCELED.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASelectColor.class);
        ASelectColor a = Robolectric.buildActivity(ASelectColor.class, intent).setup().get();
        a.findViewById(ViewIds.select_color_cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        ASelectColor b = Robolectric.buildActivity(ASelectColor.class, intent).setup().get();
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }
}
