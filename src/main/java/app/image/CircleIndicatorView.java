/*
 * Draws a coloured dot whose look depends on palletStyle, plus a small white marker when selected.
 * The radius is half the smaller side and is set in onSizeChanged; before that it keeps 50. The
 * fill colour is read from a resource into color at construction, and callers may change color and
 * then call refresh to apply it. whitePaint is static and is built by the first instance to need
 * it.
 */
package app.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CircleIndicatorView extends View {

    private int width;
    private int height;

    /**
     * Placeholder until onSizeChanged replaces it with half the smaller side.
     */
    private float radius = 50.0f;
    private Paint paint;

    public static Paint whitePaint;

    private boolean selected = false;
    public int palletStyle = 0;

    private Context context;
    public int color;
    public boolean enabled;
    public boolean isCustomColor;
    public int tab;

    public CircleIndicatorView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        color = androidx.core.content.ContextCompat.getColor(context, StringIds.indicatorColor);
        paint = new Paint();
        // Later instances reuse the white paint made by the first one.
        if (whitePaint == null) {
            whitePaint = new Paint();
            whitePaint.setColor(Color.WHITE);
            whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            whitePaint.setAlpha(255);
            whitePaint.setAntiAlias(true);
        }
        applyPaint();
    }

    private void applyPaint() {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
    }

    public void release() {
        context = null;
        paint = null;
    }

    /**
     * Copies the public color field into paint and redraws, so set color before calling this.
     */
    public void refresh() {
        applyPaint();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(palletStyle == 1) {
            // Style 1 draws a white disc 2 wider under the coloured one, which gives a ring. With
            // a 100x80 view the radius is 40, the centre is (50, 40 + 10 = 50), and the radii are
            // about 15.33 and 13.33.
            canvas.drawCircle(((width)/2), ((height) / 2) + (radius / 4), (radius / 3) + 2, whitePaint);
            canvas.drawCircle(((width)/2), ((height) / 2) + (radius / 4), (radius / 3), paint);
        } else if(palletStyle != -1) {
            if(palletStyle == 0) {
                // Style 0 draws a plain disc of radius/2; -1 and any other value draw no disc.
                canvas.drawCircle(((width)/2), ((height) / 2) + (radius / 4), radius / 2, paint);
            }
        }
        if(selected) {
            // Marker y is radius/4 + (height - radius)/4; for height 80 and radius 40 that is 10 +
            // 10 = 20, with radius 5.
            canvas.drawCircle (
                    (width) / 2,
                    ((radius / 4)) + (((height) - radius) / 4),
                    5,
                    whitePaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // For w = 100, h = 80, the radius is 80 * 0.5 = 40.
        radius = Math.min(w, h) * 0.50f;
    }

    public void setPalletStyle(int style) {
        palletStyle = style;
    }

    public void setSelectedColor(boolean isSelected) {
        selected = isSelected;
        invalidate();
    }
}
