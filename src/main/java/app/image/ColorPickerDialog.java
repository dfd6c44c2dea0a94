/*
 * Builds a dialog with a preview strip and three 0..255 seek bars seeded from the current colour.
 * Moving any bar repaints the preview from all three bars, and OK stores the colour and reports
 * it. The colour field changes only on OK, so a later show starts from the last accepted colour
 * and Cancel leaves it as it was.
 */
package app.image;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks any colour with red, green and blue bars over a preview; OK hands it to the listener.
 */
public class ColorPickerDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final Context context;
    private final OnColorSelectedListener listener;
    /**
     * The last accepted colour; it seeds the bars on each show.
     */
    private int color;
    private AlertDialog dialog;

    public ColorPickerDialog(Context context, OnColorSelectedListener listener, int initialColor) {
        this.context = context;
        this.listener = listener;
        this.color = initialColor;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(context);
        preview.setBackgroundColor(color);
        // The preview is 120 pixels tall, not scaled for density, and first shows the initial
        // colour as given, alpha included.
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        final SeekBar[] bars = new SeekBar[3];
        // One channel per bar in red, green, blue order, which the listeners and the OK handler
        // rely on.
        final int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(values[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Color.rgb makes an opaque colour, so any alpha in the initial colour is
                    // dropped once a bar moves.
                    preview.setBackgroundColor(Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress()));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[i]);
        }
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The same opaque rebuild as the preview, so the listener only ever receives
                    // fully opaque colours.
                    color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
                    listener.onColorSelected(color);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void dismiss() {
        // Does nothing before the first show.
        if (dialog != null) dialog.dismiss();
    }
}
