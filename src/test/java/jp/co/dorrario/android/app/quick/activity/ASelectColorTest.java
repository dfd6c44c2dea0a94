package jp.co.dorrario.android.app.quick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.image.R;
import app.image.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ASelectColorTest {

    private ASelectColor open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASelectColor.class)
                .putExtra("CurrentColor", Color.BLACK);
        return Robolectric.buildActivity(ASelectColor.class, intent).setup().get();
    }

    private static int previewColor(Activity a) {
        return ((ColorDrawable) a.findViewById(ViewIds.select_color_preview).getBackground()).getColor();
    }

    private static Intent confirm(Activity a) {
        a.findViewById(ViewIds.select_color_preview).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void paletteTapSetsPreviewAndPreviewReturnsIt() {
        ASelectColor a = open();
        int expected = ContextCompat.getColor(a, R.color.palette_color_27);
        a.findViewById(ViewIds.select_color_palette_27).performClick();
        assertEquals(expected, previewColor(a));
        Intent result = confirm(a);
        assertEquals(expected, result.getIntExtra("Key_PathColor", 0));
        assertEquals(0, result.getIntExtra("Key_PathType", -1));
        assertFalse(result.getBooleanExtra("Key_ResetDefault", true));
    }

    @Test
    public void customPickerSetsPreviewAndPreviewReturnsIt() {
        ASelectColor a = open();
        a.findViewById(ViewIds.select_color_custom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup bars = (ViewGroup) shadowOf(dialog).getView();
        int[] rgb = {10, 200, 30};
        for (int i = 0; i < 3; i++) {
            ((SeekBar) bars.getChildAt(i + 1)).setProgress(rgb[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(10, 200, 30), previewColor(a));
        assertEquals(Color.rgb(10, 200, 30), confirm(a).getIntExtra("Key_PathColor", 0));
    }

    @Test
    public void pickerCancelKeepsPreviewCancelAndBackReturnNothing() {
        ASelectColor a = open();
        int before = previewColor(a);
        a.findViewById(ViewIds.select_color_custom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setProgress(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, previewColor(a));
        a.findViewById(ViewIds.select_color_cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        ASelectColor b = open();
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }
}
