/*
 * Lets the user pick a color, either from fixed swatches or from a ColorPickerDialog, and returns
 * it to the calling activity. Each swatch click reads the color from the swatch's background,
 * stores it in selectedColor and previews it on the OK button. The picker's callback updates the
 * same field and preview. Pressing OK sends the color, the type and the reset flag back with
 * RESULT_OK. The cancel button and the back key return RESULT_CANCELED.
 */
package jp.co.dorrario.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class ASelectColor extends Activity implements View.OnClickListener {
    /**
     * selectedColor holds the current choice, and every branch shown sets colorType to 0; both are
     * sent back by confirmSelection.
     */
    private int selectedColor, colorType;
    /**
     * Sent back unchanged as Key_ResetDefault.
     */
    private boolean resetDefault = false;
    /**
     * This is the OK button itself, so it acts as both the preview and the confirm control.
     */
    private TextView previewView;
    ColorPickerDialog colorPicker;

    private void cancelSelection() {
        // キャンセル処理関係
        Intent newIntent = new Intent();
        // The cancel result carries only this fixed text extra under key.canceledData, not a
        // color.
        newIntent.putExtra("key.canceledData", "キャンセル");
        // 戻り値をセットする
        setResult(RESULT_CANCELED, newIntent);
        // 戻る
        finish();
    }

    /**
     * Only exact white gets black text. For example, 0xFFFFFFFF shows black text, while
     * 0xFFFEFEFE, which is almost white, still gets white text.
     */
    private void showPreviewColor(int selColor) {
        previewView.setBackgroundColor(selColor);

        if (selColor == Color.WHITE) previewView.setTextColor(Color.BLACK);
        else previewView.setTextColor(Color.WHITE);
    }

    /**
     * 選択されたらこのメソッドを呼ぶ
     */
    private void confirmSelection() {
        // The caller reads the result under Key_PathColor, Key_PathType and Key_ResetDefault.
        Intent newIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("Key_PathColor", this.selectedColor);
        bundle.putInt("Key_PathType", colorType);
        bundle.putBoolean("Key_ResetDefault", resetDefault);
        newIntent.putExtras(bundle);
        setResult(RESULT_OK, newIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int _id = v.getId();
        switch (_id) {
            case R.id.other_color:
        /*カラーピッカー表示*/
                this.colorType = 0;
                // The picker's result arrives later through the listener set in onCreate, not
                // here.
                colorPicker.show();
                break;
            case R.id.color_01:
            case R.id.color_02:
            case R.id.color_03:
            case R.id.color_04:
            case R.id.color_05:
            case R.id.color_06:
            case R.id.color_07:
            case R.id.color_08:
            case R.id.color_09:
            case R.id.color_10:

            case R.id.color_d00:
            case R.id.color_d01:
            case R.id.color_d02:
            case R.id.color_d03:
            case R.id.color_d04:
            case R.id.color_d05:
            case R.id.color_d06:
            case R.id.color_d07:
            case R.id.color_d08:
            case R.id.color_d09:
            case R.id.color_d10:
            case R.id.color_d11:

            case R.id.color_b00:
            case R.id.color_b01:
            case R.id.color_b02:
            case R.id.color_b03:
            case R.id.color_b04:
            case R.id.color_b05:
            case R.id.color_b06:
            case R.id.color_b07:
            case R.id.color_b08:
            case R.id.color_b09:
            case R.id.color_b10:
            case R.id.color_b11:

            case R.id.color_c00:
            case R.id.color_c01:
            case R.id.color_32:
            case R.id.color_33:
            case R.id.color_34:
                // Each swatch's background must be a ColorDrawable, or this cast throws
                // ClassCastException.
                ColorDrawable drawable = (ColorDrawable) v.getBackground();
                this.selectedColor = drawable.getColor();
                colorType = 0;
                showPreviewColor(this.selectedColor);
                break;
            case R.id.color_back:    // キャンセルボタン
                this.cancelSelection();
                break;
            case R.id.color_ok:    // 決定ボタンをタッチ
                confirmSelection();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aselect_color);

        // This list must match the swatch cases in onClick. An id listed only here gets a
        // listener, but its clicks are ignored. An id listed only in onClick never receives
        // clicks.
        int views[] = {
                R.id.color_01, R.id.color_02,
                R.id.color_03, R.id.color_04,
                R.id.color_05, R.id.color_06,
                R.id.color_07, R.id.color_08,
                R.id.color_09, R.id.color_10,

                R.id.color_d00, R.id.color_d01,
                R.id.color_d02, R.id.color_d03,
                R.id.color_d04, R.id.color_d05,
                R.id.color_d06, R.id.color_d07,
                R.id.color_d08, R.id.color_d09,
                R.id.color_d10, R.id.color_d11,

                R.id.color_b00, R.id.color_b01,
                R.id.color_b02, R.id.color_b03,
                R.id.color_b04, R.id.color_b05,
                R.id.color_b06, R.id.color_b07,
                R.id.color_b08, R.id.color_b09,
                R.id.color_b10, R.id.color_b11,

                R.id.color_c00, R.id.color_c01,
                R.id.color_32, R.id.color_33,
                R.id.color_34
        };
        for (int id : views) {
            // If an id is missing from the layout, findViewById returns null and the next line
            // throws.
            View vX = findViewById(id);
            vX.setOnClickListener(this);
        }
        findViewById(R.id.other_color).setOnClickListener(this);
        findViewById(R.id.color_back).setOnClickListener(this);
        previewView = (TextView) findViewById(R.id.color_ok);
        previewView.setOnClickListener(this);

        // The starting choice comes from the white color resource. The preview is not updated
        // until the user picks a color, so pressing OK at once returns this value.
        selectedColor = ContextCompat.getColor(this, R.color.white);
        // The dialog is built once and reused on every press of other_color; it starts at white.
        colorPicker = new ColorPickerDialog(this, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                selectedColor = color;
                showPreviewColor(selectedColor);
            }
        }, Color.WHITE);
    }

    @Override
    protected void onDestroy() {
        // Drops the dialog reference so the listener and dialog no longer stay reachable from this
        // activity.
        colorPicker = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back acts as a cancel, so the caller always gets a result; the true return keeps the
            // default back handling from also running.
            cancelSelection();

            return true;
        }

        return false;
    }
}
