/*
 * Shows a palette of 39 fixed swatches and a custom color picker, then returns the chosen color to
 * the caller. Tapping a swatch copies its background color into pathColor and repaints the
 * preview. The custom button opens a ColorPickerDialog whose callback does the same. Tapping the
 * preview confirms and returns pathColor, pathType and resetDefault as RESULT_OK, while the cancel
 * button or Back returns RESULT_CANCELED. pathColor starts at the default_path_color resource, so
 * confirming without picking returns that color.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.image.ColorPickerDialog;
import app.image.LayoutIds;
import app.image.StringIds;
import app.image.ViewIds;

/**
 * カラーパレットダイアログクラス
 */
public class ASelectColor extends Activity implements View.OnClickListener {

    /**
     * Holds the color returned on confirm; only a swatch tap or the picker callback changes it
     * after onCreate.
     */
    private int pathColor;
    /**
     * Every assignment in this class writes 0 and the field starts at 0, so 0 is always the value
     * returned.
     */
    private int pathType;
    /**
     * Returned as Key_ResetDefault; nothing in this class changes it, so every result carries
     * false.
     */
    private boolean resetDefault = false;
    private TextView previewView;
    /**
     * Created in onCreate, then dismissed and set to null in onDestroy, so it is non-null only
     * between the two.
     */
    ColorPickerDialog colorPicker;

    /**
     * カラーパレット画面を終了する
     */
    private void cancelAndFinish() {// キャンセル時のDialog復帰
        Intent intent = new Intent();
        // A cancel result carries a fixed text under key.canceledData and no color.
        intent.putExtra("key.canceledData", "キャンセル");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * カラーパレット画面を終了して選択する内容を返す
     */
    private void confirmSelection() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // These three keys are the contract with the caller that reads the RESULT_OK bundle.
        bundle.putInt("Key_PathColor", this.pathColor);
        bundle.putInt("Key_PathType", this.pathType);
        bundle.putBoolean("Key_ResetDefault", this.resetDefault);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * カラーのプレビューを変更する
     *
     * @param color 色
     */
    private void updateColorPreview(int color) {
        previewView.setBackgroundColor(color);
        // Only exact opaque white gets black text; any other color, even a near-white such as
        // 0xFFFEFEFE, gets white text.
        if (color == Color.WHITE) {
            previewView.setTextColor(Color.BLACK);
        } else {
            previewView.setTextColor(Color.WHITE);
        }
    }

    /**
     * イベント実装
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ViewIds.select_color_custom) {
            // pathColor changes only when onColorSelected fires, so dismissing the picker without
            // choosing keeps the previous color.
            pathType = 0;
            this.colorPicker.show();
            return;
        }
        if (viewId == ViewIds.select_color_cancel) {
            cancelAndFinish();
            return;
        }
        if (viewId == ViewIds.select_color_preview) {
            confirmSelection();
            return;
        }
        // The base_color value is overwritten inside the swatch branch; for an ID not listed
        // below, nothing changes.
        int color = ContextCompat.getColor(this, StringIds.base_color);
        if (viewId == ViewIds.select_color_palette_01 || viewId == ViewIds.select_color_palette_02 || viewId == ViewIds.select_color_palette_03 || viewId == ViewIds.select_color_palette_04 || viewId == ViewIds.select_color_palette_05 ||
                viewId == ViewIds.select_color_palette_06 || viewId == ViewIds.select_color_palette_07 || viewId == ViewIds.select_color_palette_08 || viewId == ViewIds.select_color_palette_09 || viewId == ViewIds.select_color_palette_10 ||
                viewId == ViewIds.select_color_palette_11 || viewId == ViewIds.select_color_palette_12 || viewId == ViewIds.select_color_palette_13 || viewId == ViewIds.select_color_palette_14 || viewId == ViewIds.select_color_palette_15 ||
                viewId == ViewIds.select_color_palette_16 || viewId == ViewIds.select_color_palette_17 || viewId == ViewIds.select_color_palette_18 || viewId == ViewIds.select_color_palette_19 || viewId == ViewIds.select_color_palette_20 ||
                viewId == ViewIds.select_color_palette_21 || viewId == ViewIds.select_color_palette_22 || viewId == ViewIds.select_color_palette_23 || viewId == ViewIds.select_color_palette_24 || viewId == ViewIds.select_color_palette_25 ||
                viewId == ViewIds.select_color_palette_26 || viewId == ViewIds.select_color_palette_27 || viewId == ViewIds.select_color_palette_28 || viewId == ViewIds.select_color_palette_29 || viewId == ViewIds.select_color_palette_30 ||
                viewId == ViewIds.select_color_palette_31 || viewId == ViewIds.select_color_palette_32 || viewId == ViewIds.select_color_palette_33 || viewId == ViewIds.select_color_palette_34 || viewId == ViewIds.select_color_palette_35 ||
                viewId == ViewIds.select_color_palette_36 || viewId == ViewIds.select_color_palette_37 || viewId == ViewIds.select_color_palette_38 || viewId == ViewIds.select_color_palette_39) {
            // Each swatch background must be a ColorDrawable, or this cast throws
            // ClassCastException.
            color = ((ColorDrawable) v.getBackground()).getColor();
            pathColor = color;
            pathType = 0;
            updateColorPreview(color);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_select_color);

        // 全画面表示
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // This list must match the IDs in onClick: a swatch listed only here is clickable but
        // ignored, and one listed only there never receives clicks.
        int[] viewIds = new int[]{
                ViewIds.select_color_palette_01, ViewIds.select_color_palette_02, ViewIds.select_color_palette_03, ViewIds.select_color_palette_04, ViewIds.select_color_palette_05, 
                ViewIds.select_color_palette_06, ViewIds.select_color_palette_07, ViewIds.select_color_palette_08, ViewIds.select_color_palette_09, ViewIds.select_color_palette_10, 
                ViewIds.select_color_palette_11, ViewIds.select_color_palette_12, ViewIds.select_color_palette_13, ViewIds.select_color_palette_14, 
                ViewIds.select_color_palette_15, ViewIds.select_color_palette_16, ViewIds.select_color_palette_17, ViewIds.select_color_palette_18, 
                ViewIds.select_color_palette_19, ViewIds.select_color_palette_20, ViewIds.select_color_palette_21, ViewIds.select_color_palette_22, 
                ViewIds.select_color_palette_23, ViewIds.select_color_palette_24, ViewIds.select_color_palette_25, ViewIds.select_color_palette_26, ViewIds.select_color_palette_27, 
                ViewIds.select_color_palette_28, ViewIds.select_color_palette_29, ViewIds.select_color_palette_30, ViewIds.select_color_palette_31, 
                ViewIds.select_color_palette_32, ViewIds.select_color_palette_33, ViewIds.select_color_palette_34, ViewIds.select_color_palette_35, 
                ViewIds.select_color_palette_36, ViewIds.select_color_palette_37, ViewIds.select_color_palette_38, ViewIds.select_color_palette_39
        };

        for (int viewId : viewIds) {
            // Each ID must exist in activity_select_color, because findViewById's result is used
            // directly.
            findViewById(viewId).setOnClickListener(this);
        }
        findViewById(ViewIds.select_color_custom).setOnClickListener(this);
        findViewById(ViewIds.select_color_cancel).setOnClickListener(this);
        previewView = findViewById(ViewIds.select_color_preview);
        previewView.setOnClickListener(this);
        // This start value is what a confirm returns when no swatch or custom color was picked.
        pathColor = ContextCompat.getColor(this, StringIds.default_path_color);
        // The picker always opens starting from white, not from the current pathColor.
        colorPicker = new ColorPickerDialog(this, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                pathColor = color;
                updateColorPreview(pathColor);
            }
        }, Color.WHITE);
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed and its reference dropped before super.onDestroy, so neither
        // outlives the activity.
        colorPicker.dismiss();
        colorPicker = null;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike ASave, Back here goes through the same cancel result as the cancel button.
            cancelAndFinish();
            return true;
        }
        return false;
    }
}
