/*
 * Loads the image from the uri scaled to the stored content size and sizes the view to the fitted
 * image. It keeps a crop frame in view pixels that touch events move or resize, and onDraw paints
 * the frame over a dimmed surround. setCropAspect fixes a ratio that resize then keeps. cropState
 * maps the frame back to the raw image through the stored size and rotation and writes it to the
 * shared preferences. After a failed load or recycle the bitmap is null, so the view draws nothing
 * and cropState returns -1.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import app.image.BitmapLoader;
import app.image.ResourceIds;
import app.prefs.PreferenceStore;
import jp.co.dorrario.android.app.quick.activity.ACrop;

/**
 * Shows the picked image fitted into the stored content size with a crop frame that a finger moves
 * (inside) or resizes (near a corner). The frame never leaves the image. Aspect values are width
 * divided by height; 0 is free.
 */
public class CropView extends View {
    /**
     * Size in pixels of the fitted image, which is also the measured size of the view; the frame,
     * the touch points and the drawn bitmap all use this space. Both stay 0 when the image fails
     * to load.
     */
    public float viewW;
    public float viewH;
    /**
     * The loaded image's own width-to-height ratio, set in the constructor. The other aspectRatio
     * fields are fixed presets in the same width-over-height form, with aspectRatio2 at 0 meaning
     * free.
     */
    public float aspectRatio1;
    public float aspectRatio2 = 0f;
    public float aspectRatio3 = 1f;
    public float aspectRatio4 = 3f / 4f;
    public float aspectRatio5 = 4f / 3f;
    public float aspectRatio6 = 4f / 5f;
    public float aspectRatio7 = 5f / 4f;
    public float aspectRatio8 = 2f / 3f;
    public float aspectRatio9 = 3f / 2f;
    public float aspectRatio10 = 9f / 16f;
    public float aspectRatio11 = 16f / 9f;
    public float aspectRatio12 = 2f;
    public float aspectRatio13 = 1f / 2f;

    private Bitmap bitmap;
    /**
     * Crop rectangle in view pixels; it starts as the whole image, and touch handling keeps it
     * within 0..viewW by 0..viewH.
     */
    private final RectF frame = new RectF();
    /**
     * Ratio that resize keeps; 0 or less leaves both sides free.
     */
    private float aspect = 0f;
    /**
     * Touch slop around the frame's edges in pixels (24 dp). It is also the smallest side resize
     * allows, and three times the corner dot radius.
     */
    private final float handle;
    /**
     * Drag kind chosen on ACTION_DOWN and kept until the gesture ends; onTouchEvent lists the
     * values.
     */
    private int mode;
    /**
     * Previous touch point, used to turn each ACTION_MOVE into a delta for moving the frame.
     */
    private float lastX;
    private float lastY;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CropView(Context context, Uri uri) {
        super(context);
        Resources res = context.getResources();
        SharedPreferences sp = PreferenceStore.get(context.getApplicationContext());
        // Content size caps from the preferences, 300 each when unset.
        float maxW = sp.getInt(res.getString(ResourceIds.keyContentWidth), 300);
        float maxH = sp.getInt(res.getString(ResourceIds.keyContentHeight), 300);
        handle = 24f * res.getDisplayMetrics().density;
        // The loader is given the larger of the two caps; the fit below then brings the result
        // within both.
        bitmap = BitmapLoader.loadBitmapScaled(context, uri, Math.max(maxW, maxH));
        if (bitmap == null) {
            ((ACrop) context).onCropTimeout();
            return;
        }
        // Scale that fits the bitmap inside both caps. For a 600x400 bitmap and 300x300 caps,
        // min(0.5, 0.75) = 0.5 gives a 300x200 view; a bitmap smaller than the caps is scaled up
        // the same way.
        float scale = Math.min(maxW / bitmap.getWidth(), maxH / bitmap.getHeight());
        viewW = bitmap.getWidth() * scale;
        viewH = bitmap.getHeight() * scale;
        aspectRatio1 = (float) bitmap.getWidth() / bitmap.getHeight();
        frame.set(0, 0, viewW, viewH);
    }

    /** The largest frame of the ratio, centred in the image; free keeps the frame. */
    public void setCropAspect(float ratio) {
        // Stored even when it is not positive, so resize then treats the frame as free.
        aspect = ratio;
        if (ratio > 0) {
            // Widest frame of the ratio that fits both sides. With a 300x200 view and ratio 1, w =
            // min(300, 200) = 200 and h = 200, so the frame becomes (50, 0, 250, 200).
            float w = Math.min(viewW, viewH * ratio);
            float h = w / ratio;
            frame.set((viewW - w) / 2, (viewH - h) / 2, (viewW + w) / 2, (viewH + h) / 2);
        }
        invalidate();
    }

    /**
     * Stores the frame in raw pixels of the private copy (before its EXIF rotation). Returns -1 when
     * there is no image or the frame covers no pixel, else 0.
     */
    public int cropState() {
        // A zero view size means the load failed; the check also avoids dividing by zero below.
        if (bitmap == null || viewW <= 0 || viewH <= 0) return -1;
        Resources res = getResources();
        SharedPreferences sp = PreferenceStore.get(getContext().getApplicationContext());
        // Raw size and EXIF rotation of the private copy, read from the shared preferences.
        // Missing keys give 0, which makes width and height 0 and the call return -1.
        int rawW = sp.getInt(res.getString(ResourceIds.prefImageWidth), 0);
        int rawH = sp.getInt(res.getString(ResourceIds.prefImageHeight), 0);
        int rotation = sp.getInt(res.getString(ResourceIds.prefImageRotation), 0);
        // The frame as fractions 0..1 of the shown image, so the raw size can differ from the view
        // size.
        float l = frame.left / viewW, t = frame.top / viewH, r = frame.right / viewW, b = frame.bottom / viewH;
        // Fractions of the upright image turned back into fractions of the raw file.
        float[] n;
        // Example for 90: a frame over the upright left half, (0, 0, 0.5, 1), becomes (0, 0.5, 1,
        // 1). With a raw 4000x3000 file that gives left 0, top 1500, width 4000 and height 1500.
        // Any rotation other than 90, 180 or 270 is taken as none.
        if (rotation == 90) n = new float[]{t, 1 - r, b, 1 - l};
        else if (rotation == 180) n = new float[]{1 - r, 1 - b, 1 - l, 1 - t};
        else if (rotation == 270) n = new float[]{1 - b, l, 1 - t, r};
        else n = new float[]{l, t, r, b};
        int left = Math.round(n[0] * rawW);
        int top = Math.round(n[1] * rawH);
        // Both edges are rounded before subtracting, so a frame thinner than about one raw pixel
        // can give 0 and is rejected below.
        int width = Math.round(n[2] * rawW) - left;
        int height = Math.round(n[3] * rawH) - top;
        if (width <= 0 || height <= 0) return -1;
        // commit writes synchronously, so all four values are stored before 0 is returned.
        sp.edit().putInt(res.getString(ResourceIds.prefCropLeft), left)
                .putInt(res.getString(ResourceIds.prefCropTop), top)
                .putInt(res.getString(ResourceIds.prefCropWidth), width)
                .putInt(res.getString(ResourceIds.prefCropHeight), height)
                .commit();
        return 0;
    }

    /**
     * Frees the bitmap; afterwards onDraw draws nothing and cropState returns -1. A second call
     * does nothing more, because the field is already null.
     */
    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 1..4: the corner (left-top, right-top, left-bottom, right-bottom) being dragged;
                // 5: moving the whole frame; 0: nothing.
                boolean nearL = Math.abs(x - frame.left) < handle, nearR = Math.abs(x - frame.right) < handle;
                boolean nearT = Math.abs(y - frame.top) < handle, nearB = Math.abs(y - frame.bottom) < handle;
                // Corner test: mode = (right ? 2 : 1) + (bottom ? 2 : 0), so a touch near the
                // right and bottom edges gives 4. When the frame is narrower than two handles both
                // sides count as near and the right one wins; likewise bottom wins over top.
                if ((nearL || nearR) && (nearT || nearB)) mode = (nearR ? 2 : 1) + (nearB ? 2 : 0);
                else mode = frame.contains(x, y) ? 5 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 5) {
                    // The delta is clamped so the frame stops at the view's edges: with frame.left
                    // at 10, a drag of -30 moves it only -10. The frame keeps its size.
                    float dx = Math.max(-frame.left, Math.min(viewW - frame.right, x - lastX));
                    float dy = Math.max(-frame.top, Math.min(viewH - frame.bottom, y - lastY));
                    frame.offset(dx, dy);
                } else if (mode > 0) {
                    // The finger is clamped to the view before resizing, so the dragged corner
                    // cannot leave the image.
                    resize(Math.max(0, Math.min(viewW, x)), Math.max(0, Math.min(viewH, y)));
                }
                invalidate();
                break;
            default:
                // Up, cancel and any other action end the drag.
                mode = 0;
        }
        // Updated on every event, down included, so the first move is measured from the down
        // point.
        lastX = x;
        lastY = y;
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Moves the dragged corner to (x, y), the opposite corner staying put, keeping the ratio. */
    private void resize(float x, float y) {
        // Modes 2 and 4 drag a right corner and modes 3 and 4 a bottom one; fx, fy is the opposite
        // corner, which stays fixed.
        boolean right = mode == 2 || mode == 4, bottom = mode >= 3;
        float fx = right ? frame.left : frame.right;
        float fy = bottom ? frame.top : frame.bottom;
        // Each side is the finger's distance from the fixed corner. It is at least handle, even
        // when the finger crosses past that corner, and is then capped by the room left to the
        // view's edge.
        float w = Math.max(handle, right ? x - fx : fx - x);
        float h = Math.max(handle, bottom ? y - fy : fy - y);
        w = Math.min(w, right ? viewW - fx : fx);
        h = Math.min(h, bottom ? viewH - fy : fy);
        // With a ratio set, the longer side is shortened, so the frame only shrinks to match.
        // Example with ratio 1, dragging the right-bottom corner from a fixed corner at (50, 0) to
        // (300, 150): w = 250, h = 150, and since w/h > 1, w becomes 150, giving (50, 0, 200,
        // 150).
        if (aspect > 0) {
            if (w / h > aspect) w = h * aspect;
            else h = w / aspect;
        }
        frame.set(right ? fx : fx - w, bottom ? fy : fy - h, right ? fx + w : fx, bottom ? fy + h : fy);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the view is always the fitted image size, truncated to
        // whole pixels.
        setMeasuredDimension((int) viewW, (int) viewH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        // The whole bitmap is stretched into the fitted size; viewW and viewH come from one scale,
        // so they share the bitmap's ratio and nothing distorts.
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, viewW, viewH), paint);
        Paint p = new Paint();
        p.setColor(0x99000000);
        // Four translucent black bands cover what lies outside the frame. The left and right bands
        // span only the frame's height, so they don't overlap the top and bottom ones.
        canvas.drawRect(0, 0, viewW, frame.top, p);
        canvas.drawRect(0, frame.bottom, viewW, viewH, p);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, p);
        canvas.drawRect(frame.right, frame.top, viewW, frame.bottom, p);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        canvas.drawRect(frame, p);
        p.setStyle(Paint.Style.FILL);
        // Dots at the four corners mark where a drag resizes the frame.
        for (float cx : new float[]{frame.left, frame.right})
            for (float cy : new float[]{frame.top, frame.bottom})
                canvas.drawCircle(cx, cy, handle / 3, p);
    }
}
