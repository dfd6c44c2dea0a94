/*
 * A custom View that shows one loaded image and lets the user paint, erase and draw straight lines
 * on it, with pinch zoom, panning and optional two-finger rotation. The image is loaded at a size
 * limited by the device memory class and fitted into a content box read from preferences. It is
 * placed on screen by one Matrix built from rotation, scale and offsets, and PointMapper takes
 * touch points back through that transform into bitmap coordinates. Strokes are drawn into a
 * transparent layer the size of the image, with a second layer for in-progress previews, and are
 * recorded as Stroke objects; undoSteps counts how many of the newest are hidden. The base* fields
 * hold the fitted transform that reset, restore and save are measured against, and sizes set from
 * outside are divided by baseScale, so setupBitmaps or rotateImage must have run first.
 */
package app.image;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import app.prefs.PreferenceStore;
import jp.co.dorrario.android.app.quick.activity.AEdit;

public class DrawView extends View implements View.OnTouchListener {

    /**
     * One recorded stroke, kept so the stroke layer can be rebuilt from the list on undo and redo.
     */
    class Stroke {

        /**
         * The pathType in effect when the stroke was finished; 100 makes redraws rebuild the
         * stroke from points instead of path.
         */
        public int type;

        public Path path;

        /**
         * Each stroke keeps the Paint that was current when it was finished; setDrawPaint builds a
         * new Paint each time, so later tool changes do not alter recorded strokes.
         */
        public Paint paint;

        /**
         * Filled only for type 100 strokes; null for all other types.
         */
        public ArrayList<PathPoint> points;

        public Stroke(int type, Path path, Paint paint, ArrayList<PathPoint> points) {
            this.type = type;
            this.path = path;
            this.paint = paint;
            this.points = points;
        }
    }

    // Maps a touch point in view space back into bitmap coordinates, undoing rotation and scale.
    class PointMapper {
        /**
         * Half of the scaled bitmap size, which is the pivot that updateMatrix rotates around.
         */
        float halfWidth;
        float halfHeight;
        /**
         * Result of the last map call, in bitmap pixels and rounded to whole values.
         */
        float mappedX;
        float mappedY;
        float width;
        float height;

        /**
         * Width and height are the unscaled bitmap size.
         */
        PointMapper(float width, float height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Undoes updateMatrix for a point whose offset the caller has already subtracted: rotate
         * by the negative angle about the scaled centre, then divide by scale. Example: a 100x50
         * bitmap at scale 2, degrees 90 and screen point (150, 50) gives half sizes 100 and 50 and
         * relative (50, 0); the angle becomes 270 and then -90, so cos is 0 and sin is -1, and the
         * result is ((0 + 100) / 2, (-50 + 50) / 2) = (50, 0).
         */
        void map(double degrees, float screenX, float screenY, float scale) {
            halfWidth = width * scale / 2f;
            halfHeight = height * scale / 2f;

            double relativeX = screenX - halfWidth;
            double relativeY = screenY - halfHeight;

            // 360 minus the angle is the inverse rotation; zero is left alone so it does not
            // become 360.
            if (degrees != 0) {
                degrees = 360.0 - degrees;
            }

            // Folds the angle into -180..180; degrees that are multiples of 360 give the same sine
            // and cosine either way.
            if (degrees < -180) {
                degrees += 360;
            } else if (degrees > 180) {
                degrees -= 360;
            }

            double rad = Math.toRadians(degrees);
            double cosA = Math.cos(rad);
            double sinA = Math.sin(rad);

            // Math.round yields a long, so the stored coordinates are whole pixels.
            mappedX = (float) Math.round((relativeX * cosA - relativeY * sinA + halfWidth) / (double) scale);
            mappedY = (float) Math.round((relativeX * sinA + relativeY * cosA + halfHeight) / (double) scale);
        }
    }

    /**
     * A stroke point in bitmap pixel coordinates.
     */
    public class PathPoint {
        public int pointX;
        public int pointY;

        public PathPoint(int x, int y) {
            pointX = x;
            pointY = y;
        }
    }

    private Context context;

    /**
     * Default pen widths in screen pixels; setupBitmaps divides them by baseScale to get bitmap
     * pixels.
     */
    private float defaultPenM = 30.0f;
    private float defaultPenP = 10.0f;
    private float defaultPenE = 30.0f;
    /**
     * Current pen widths in bitmap pixels for the tools that setDrawPaint and setCircleSize map to
     * penSizeM, penSizeP and penSizeE.
     */
    private float penSizeM;
    private float penSizeP;
    private float penSizeE;

    /**
     * Current transform: rotation in degrees about the scaled image centre, scale from bitmap to
     * screen pixels, and screen offsets.
     */
    private float rotation = 0.0f;
    private float scale = 1.0f;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    /**
     * Last two-finger angle seen by rotationDelta; zero means no angle is stored yet.
     */
    private float baseAngle;
    private boolean rotateLocked = false;
    /**
     * Fitted transform from setupBitmaps or rotateImage, used by resetTransform, restoreBase and
     * isTransformed.
     */
    private float baseRotation = 0.0f;
    private float baseScale = 1.0f;
    private float baseOffsetX = 0.0f;
    private float baseOffsetY = 0.0f;
    /**
     * The content box read from preferences that the image is fitted into.
     */
    private float maxWidth;
    private float maxHeight;
    /**
     * Size of the fitted image on screen, which onMeasure reports as the view size.
     */
    private float viewWidth;
    private float viewHeight;
    private float bitmapWidth;
    private float bitmapHeight;

    /**
     * Pinch state captured on ACTION_POINTER_DOWN: finger span, scale, midpoint and the offset
     * relative to that midpoint.
     */
    private float startSpan;
    private float startScale;
    private float lastTouchX;
    private float lastTouchY;
    private float anchorX;
    private float anchorY;
    private float dragOffsetX;
    private float dragOffsetY;

    private Paint strokePaint;
    private Path currentPath;
    private Paint bitmapPaint;
    private Paint overlayPaint;

    private Bitmap baseBitmap;
    private Bitmap strokeBitmap;
    /**
     * Layer for previews that are cleared and redrawn while a finger moves; it is never written
     * into the strokes list.
     */
    private Bitmap previewBitmap;
    private Canvas strokeCanvas;
    private Canvas previewCanvas;

    /**
     * Last mapped point of a freehand stroke and the first point of the current stroke, used for
     * straight lines.
     */
    private float prevX;
    private float prevY;
    private float firstX;
    private float firstY;

    private ArrayList<Stroke> strokes;
    /**
     * How many of the newest strokes are hidden by undo; strokes.size() - undoSteps are visible.
     */
    private int undoSteps = 0;

    /**
     * Tool code: -1 erases, 100 and 101 use penSizeM, 200 uses penSizeP.
     */
    private int pathType = 101;
    private int pathColor;
    /**
     * Cleared when a second finger lands, so the stroke under way is dropped instead of being
     * committed on ACTION_UP.
     */
    private boolean touchActive = true;
    private boolean straightLine = false;

    /**
     * Cursor size in bitmap pixels, taken from the pen size of the current tool.
     */
    private float circleSize;

    private ArrayList<PathPoint> currentPoints;
    private Matrix matrix;
    private Matrix inverseMatrix;
    float[] matrixPoints;

    private PointMapper mapper;
    /**
     * Set to true here and not changed anywhere in this class.
     */
    private boolean flagSelectedImg = true;
    private boolean saving = false;
    /**
     * When set, a single finger pans the image instead of drawing.
     */
    private boolean touchMove = false;
    private Bitmap cacheBitmap;
    /**
     * Set while getViewSnapshot captures the view so onDraw leaves out the cursor overlay.
     */
    private boolean capturing = false;
    private Bitmap snapshotBitmap;

    /**
     * 0 shifts the cursor only vertically, 1 shifts it diagonally left, any other value shifts it
     * diagonally right.
     */
    private int offsetType = 0;
    /**
     * Last finger position in view pixels, where the cursor overlay is anchored.
     */
    float drawX;
    float drawY;
    /**
     * Cursor shift from the finger in bitmap pixels: offsetDistance vertical, offsetValue
     * horizontal.
     */
    private float offsetDistance = 0.0f;
    private float offsetValue = 0.0f;

    /**
     * The content-width and content-height preferences (default 300) seed both the fit box and the
     * view size. initDefaults must come before loadImage, because setupBitmaps uses the matrix,
     * the paints and the strokes list that it creates.
     */
    public DrawView(Context ctx, Uri img, boolean bCrop) {
        super(ctx);
        context = ctx;
        Resources res = ctx.getResources();
        SharedPreferences sp = PreferenceStore.get(context.getApplicationContext());
        maxWidth = sp.getInt(res.getString(ResourceIds.keyContentWidth), 300);
        maxHeight = sp.getInt(res.getString(ResourceIds.keyContentHeight), 300);
        viewWidth = sp.getInt(res.getString(ResourceIds.keyContentWidth), 300);
        viewHeight = sp.getInt(res.getString(ResourceIds.keyContentHeight), 300);
        initDefaults();
        loadImage(img, bCrop);
        setOnTouchListener(this);
    }

    /**
     * Returns how far the line between the first two pointers has turned since the last call, in
     * whole degrees within -180..180. Example: a stored angle of 170 and a new angle of -175 give
     * -345, which folds to 15. Because baseAngle is overwritten each time, repeated calls give
     * step-by-step deltas that the caller adds up.
     */
    private float rotationDelta(MotionEvent e) {
        float x0 = e.getX(0);
        float y0 = e.getY(0);
        float x1 = e.getX(1);
        float y1 = e.getY(1);
        float angle = Math.round(Math.toDegrees(Math.atan2(y1 - y0, x1 - x0)));
        // An angle of exactly zero is treated as no stored angle, so the first move after a reset
        // returns zero.
        if (baseAngle == 0) {
            baseAngle = angle;
        }
        float delta = angle - baseAngle;
        if (delta < -180) {
            delta += 360;
        } else if (delta > 180) {
            delta -= 360;
        }
        baseAngle = angle;
        return delta;
    }

    /**
     * On a multiple of 90 this adds a quarter turn. Otherwise it removes the remainder: a positive
     * remainder over 45 rounds up (100 becomes 180 only if above 135; 130 becomes 90, 140 becomes
     * 180). With a negative angle the remainder is negative, so it moves toward zero (-100 becomes
     * -90).
     */
    public void rotate90() {
        // A full turn is reset to zero so the angle does not keep growing.
        if (rotation % 360 == 0) {
            rotation = 0;
        }
        if (!isAxisAligned()) {
            float remainder = rotation % 90.0f;
            if (remainder > 45.0f) {
                rotation += 90.0f - remainder;
            } else {
                rotation -= remainder;
            }
        } else {
            rotation += 90.0f;
        }
        updateMatrix();
        invalidate();
    }

    /**
     * rotate90's step the other way: an aligned angle goes back a half turn and then forward
     * rotate90's quarter turn. Other angles snap as in rotate90.
     */
    public void rotateLeft() {
        if (isAxisAligned()) {
            rotation -= 180.0f;
        }
        rotate90();
    }

    /**
     * True only for whole multiples of 90, including negative ones.
     */
    private boolean isAxisAligned() {
        return rotation % 90.0f == 0;
    }

    /**
     * The preview flag is unused; every stroke is drawn with the current strokePaint.
     */
    private void drawStroke(Canvas canvas, Path path, boolean preview) {
        canvas.drawPath(path, strokePaint);
    }

    /**
     * setCircleSize runs here while the pen sizes are still zero; setupBitmaps sets them and calls
     * it again.
     */
    private void initDefaults() {
        matrix = new Matrix();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);
        strokes = new ArrayList<>();
        setCircleSize(pathType);
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.WHITE);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setAlpha(255);
        overlayPaint.setAntiAlias(true);
        pathColor = ContextCompat.getColor(context, ColorIds.defaultPathColor);
    }

    /**
     * Draws only the stroke that redo has just made visible, on top of the layer as it stands. For
     * type 100 it rebuilds a polyline from the points and draws each growing prefix, so the
     * overlapping low-alpha passes add up the way they did while drawing live.
     */
    private void redrawTopStroke() {
        Stroke top = strokes.get((strokes.size() - undoSteps) - 1);
        if (top.type == 100) {
            ArrayList<PathPoint> pts = top.points;
            Path path = null;
            for (int i = 0; i < pts.size(); i++) {
                if (path == null) {
                    path = new Path();
                }
                int px = pts.get(i).pointX;
                int py = pts.get(i).pointY;
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
                strokeCanvas.drawPath(path, top.paint);
            }
        } else {
            strokeCanvas.drawPath(top.path, top.paint);
        }
    }

    /**
     * Rebuilds the stroke layer from nothing by replaying every visible stroke in order. The layer
     * is erased either when none are visible or before the first stroke is replayed.
     */
    private void redrawStrokes() {
        if (undoSteps == strokes.size()) {
            strokeBitmap.eraseColor(Color.TRANSPARENT);
        }
        for (int i = 0; i < strokes.size() - undoSteps; i++) {
            if (i == 0) {
                strokeBitmap.eraseColor(Color.TRANSPARENT);
            }
            Stroke s = strokes.get(i);
            if (s.type == 100) {
                ArrayList<PathPoint> pts = s.points;
                Path path = null;
                for (int j = 0; j < pts.size(); j++) {
                    if (path == null) {
                        path = new Path();
                    }
                    int px = pts.get(j).pointX;
                    int py = pts.get(j).pointY;
                    if (j == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                    strokeCanvas.drawPath(path, s.paint);
                }
            } else {
                strokeCanvas.drawPath(s.path, s.paint);
            }
        }
    }

    /**
     * Null and already-recycled bitmaps are skipped.
     */
    private void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        System.gc();
    }

    /**
     * Picks a load size from the memory class, loads the bitmap, makes it at least a minimum size
     * and ARGB_8888, then hands it to setupBitmaps. If loading returns null, the host activity is
     * told and nothing else is set up.
     */
    private void loadImage(Uri uri, Boolean isCrop) {
        // The memory class is in megabytes. Example: 256 MB gives a budget of 2684354 * 35 bytes,
        // so targetSize shrinks from 3000 by 0.9 steps until its square times 32 fits, ending near
        // 1594 after six steps.
        int memoryClass = ((ActivityManager) context.getSystemService("activity")).getMemoryClass();
        float targetSize;
        // Shrink the target size until the estimated buffer fits in 35% of the memory class
        for (targetSize = 3000.0f; targetSize * targetSize * 4.0f * 8.0f > memoryClass * 1024 * 1024 / 100 * 35; targetSize *= 0.9f) {
        }

        recycleBitmap(baseBitmap);
        System.gc();
        // The current rotation becomes the stored two-finger angle so rotationDelta has a starting
        // value.
        baseAngle = rotation;

        if (matrixPoints != null) {
            matrixPoints = null;
        }
        matrixPoints = new float[]{0, 0};
        inverseMatrix = null;
        inverseMatrix = new Matrix();

        // Crop mode loads the bitmap without the uri; otherwise the uri is loaded scaled to
        // targetSize.
        if (isCrop.booleanValue()) {
            baseBitmap = BitmapLoader.loadCroppedBitmap(context, targetSize);
        } else {
            baseBitmap = BitmapLoader.loadBitmapScaled(context, uri, targetSize);
        }

        // AEdit.onInitFailed is called on the context; none of the bitmaps or sizes are set up.
        if (baseBitmap == null) {
            ((AEdit) context).onInitFailed();
            return;
        }

        if (baseBitmap != null) {
            bitmapWidth = baseBitmap.getWidth();
            bitmapHeight = baseBitmap.getHeight();

            // 740 is the minimum size an image is scaled up to; larger load targets are not used
            // for upscaling.
            if (targetSize > 740.0f) {
                targetSize = 740.0f;
            }

            // When the longer side is under the target, the larger of the two ratios is used,
            // which makes the shorter side reach the target. Example: 400x300 with target 740 uses
            // 740/300 = 2.47 and becomes 987x740.
            if (Math.max(bitmapWidth, bitmapHeight) < targetSize) {
                float scale = Math.max(targetSize / Math.max(bitmapWidth, bitmapHeight), targetSize / Math.min(bitmapWidth, bitmapHeight));
                baseBitmap = Bitmap.createScaledBitmap(baseBitmap, Math.round(bitmapWidth * scale), Math.round(bitmapHeight * scale), true);
            }

            // Layers and saving assume ARGB_8888; copy(..., true) also yields a mutable bitmap.
            if (baseBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                baseBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            setupBitmaps();
        }
    }

    /**
     * Points are scaled first, then rotated about the centre of the scaled image, then moved by
     * the offsets, because preRotate and preScale apply before the postTranslate. PointMapper
     * reverses these steps in the opposite order.
     */
    private void updateMatrix() {
        if (matrix != null) {
            matrix.reset();
            matrix.preRotate(rotation, (bitmapWidth * scale) / 2f, (bitmapHeight * scale) / 2f);
            matrix.preScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
        }
    }

    /**
     * Builds a new Paint for the current tool, so Paints already stored in strokes are not
     * changed. Straight lines get square caps and freehand strokes get round ones. An unknown tool
     * code returns before a colour or width is set.
     */
    private void setDrawPaint(boolean preview) {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        if (straightLine) {
            strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        float w;
        if (pathType == -1) {
            // A straight-line eraser preview is drawn as translucent black because a CLEAR stroke
            // on the empty preview layer would not show; the real CLEAR paint is built on
            // ACTION_UP.
            if (preview && straightLine) {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                strokePaint.setColor(Color.argb(100, 0, 0, 0));
                strokePaint.setAlpha(100);
            } else {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            w = penSizeE;
        } else if (pathType == 200) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            strokePaint.setColor(pathColor);
            strokePaint.setAlpha(255);
            w = penSizeP;
        } else if (pathType == 100) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            strokePaint.setColor(pathColor);
            if (straightLine) {
                strokePaint.setAlpha(88);
            } else {
                strokePaint.setAlpha(5);
            }
            w = penSizeM;
        } else if (pathType == 101) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            strokePaint.setColor(pathColor);
            strokePaint.setAlpha(88);
            w = penSizeM;
        } else {
            return;
        }
        strokePaint.setStrokeWidth(w);
    }

    /**
     * An unknown code leaves circleSize unchanged.
     */
    private void setCircleSize(int type) {
        if (type == -1) {
            circleSize = penSizeE;
        } else if (type == 200) {
            circleSize = penSizeP;
        } else if (type == 100 || type == 101) {
            circleSize = penSizeM;
        }
    }

    /**
     * Fits the bitmap into the preference box, saves that as the base transform, converts the
     * default pens into bitmap pixels and creates both layers at the bitmap size.
     */
    private void setupBitmaps() {
        bitmapWidth = baseBitmap.getWidth();
        bitmapHeight = baseBitmap.getHeight();
        mapper = new PointMapper(bitmapWidth, bitmapHeight);

        rotation = 0.0f;

        // Example: a 1000x500 bitmap in a 300x300 box gives min(0.3, 0.6) = 0.3 and a view of
        // 300x150.
        scale = Math.min(maxWidth / bitmapWidth, maxHeight / bitmapHeight);

        viewWidth = bitmapWidth * scale;
        viewHeight = bitmapHeight * scale;
        // viewWidth was just set to bitmapWidth * scale, so both offsets come out as zero here.
        offsetX = (viewWidth - (bitmapWidth * scale)) / 2.0f;
        offsetY = (viewHeight - (bitmapHeight * scale)) / 2.0f;

        // The base values are saved before the adjustment below, so resetTransform returns to the
        // centred fit.
        baseRotation = rotation;
        baseScale = scale;
        baseOffsetX = offsetX;
        baseOffsetY = offsetY;

        if (!AppUtils.isPhotoPackage(context)) {
            offsetX = (viewWidth - (bitmapWidth * scale)
                    * maxWidth) / 2.0f;
            offsetY = (viewHeight - (bitmapHeight * scale)
                    * maxHeight) / 2.0f;
        }
        updateMatrix();

        // Dividing by the fit scale keeps the pen at its default screen width at the fitted zoom:
        // with scale 0.3, 30 becomes 100 bitmap pixels, which draw as 30 screen pixels.
        if (baseScale != 0.0f) {
            penSizeM = defaultPenM / baseScale;
            penSizeP = defaultPenP / baseScale;
        } else {
            penSizeM = defaultPenM;
            penSizeP = defaultPenP;
        }
        penSizeE = defaultPenE / baseScale;
        setCircleSize(pathType);

        recycleBitmap(strokeBitmap);
        // If the layer cannot be allocated, scaleImage shrinks the image to 80% and calls
        // setupBitmaps again.
        try {
            strokeBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            scaleImage(bitmapWidth * 0.8f, bitmapHeight * 0.8f);
        }

        strokeCanvas = null;
        strokeCanvas = new Canvas(strokeBitmap);
        strokeCanvas.drawColor(Color.argb(0, 0, 0, 0));

        // The cursor starts centred horizontally and a third of the way down the view, with width
        // and height swapped when the base is rotated.
        drawX = (baseRotation == 0 ? bitmapWidth : bitmapHeight) * scale / 2f;
        drawY = (baseRotation == 0 ? bitmapHeight : bitmapWidth) * scale / 3f;

        previewBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(previewBitmap);

        invalidate();
    }


    /**
     * Removes all strokes and undo history, empties the layer and returns to the fitted transform.
     */
    public void clear() {
        strokes.clear();
        undoSteps = 0;
        strokeBitmap.eraseColor(Color.TRANSPARENT);
        resetTransform();
        invalidate();
    }

    /**
     * Returns 40 when nothing was hidden or nothing is hidden any more after this step, and 30
     * while more strokes can still be redone.
     */
    public int redo() {
        if (undoSteps <= 0) {
            return 40;
        }
        undoSteps--;
        redrawTopStroke();
        return undoSteps == 0 ? 40 : 30;
    }

    /**
     * Returns 10 after hiding a stroke, 21 when that hid the last visible one, and 20 when nothing
     * was left to hide.
     */
    public int undo() {
        if (undoSteps < strokes.size()) {
            undoSteps++;
            redrawStrokes();
            return undoSteps == strokes.size() ? 21 : 10;
        }
        return 20;
    }


    public boolean getFlagSelectedImg() {
        return flagSelectedImg;
    }



    public int getListSize() {
        return strokes.size();
    }

    /**
     * Composes the image and the visible strokes into a new bitmap. If allocation fails, it falls
     * back to a screen-resolution capture of the view.
     */
    public Bitmap getSaveImg() {
        Bitmap result;
        try {
            // When unchanged from the fit (so scale equals baseScale) and not rotated, the output
            // is the bitmap at its own resolution.
            if (!isTransformed() && scale <= 1.0f && rotation == 0.0f) {
                System.gc();
                result = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(baseBitmap, new Matrix(), bitmapPaint);
                canvas.drawBitmap(strokeBitmap, new Matrix(), bitmapPaint);
            } else {
                // The output covers the view box in bitmap pixels, and the screen transform is
                // divided by baseScale. Example: baseScale 0.3, scale 0.6 and a 300x150 view give
                // a 1000x500 result with the image drawn at ratio 2.
                result = Bitmap.createBitmap(Math.round(viewWidth / baseScale), Math.round(viewHeight / baseScale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Matrix mtx = new Matrix();
                float ratio = scale / baseScale;
                mtx.preRotate(rotation, (bitmapWidth * ratio) / 2f, (bitmapHeight * ratio) / 2f);
                mtx.preScale(ratio, ratio);
                mtx.postTranslate(offsetX / baseScale, offsetY / baseScale);
                canvas.drawBitmap(baseBitmap, mtx, bitmapPaint);
                canvas.drawBitmap(strokeBitmap, mtx, bitmapPaint);
            }
            return result;
        } catch (OutOfMemoryError oom) {
            return getViewSnapshot();
        }
    }

    public float getViewH() {
        return viewHeight;
    }

    /**
     * The drawing cache is built by drawing the view, so onDraw sees capturing and leaves out the
     * cursor. Returns null if no cache could be made. The result is kept in snapshotBitmap so
     * release can recycle it.
     */
    public Bitmap getViewSnapshot() {
        capturing = true;
        invalidate();
        recycleBitmap(cacheBitmap);
        setDrawingCacheEnabled(true);
        cacheBitmap = getDrawingCache();
        if (cacheBitmap == null) {
            setDrawingCacheEnabled(false);
            capturing = false;
            return null;
        }
        snapshotBitmap = Bitmap.createBitmap(cacheBitmap);
        setDrawingCacheEnabled(false);
        capturing = false;
        return snapshotBitmap;
    }


    public float getViewW() {
        return viewWidth;
    }

    public int getUndoneCount() {
        return undoSteps;
    }

    /**
     * True when any part of the transform differs from the base values saved by setupBitmaps or
     * rotateImage.
     */
    public boolean isTransformed() {
        return (rotation == baseRotation && scale == baseScale && offsetX == baseOffsetX && offsetY == baseOffsetY) ? false : true;
    }

    /**
     * Recycles every bitmap this view holds and drops the context; the view cannot draw or save
     * after this.
     */
    public void release() {
        recycleBitmap(strokeBitmap);
        strokeBitmap = null;
        recycleBitmap(previewBitmap);
        previewBitmap = null;
        recycleBitmap(baseBitmap);
        baseBitmap = null;
        recycleBitmap(snapshotBitmap);
        snapshotBitmap = null;
        recycleBitmap(cacheBitmap);
        cacheBitmap = null;
        strokeCanvas = null;
        previewCanvas = null;
        context = null;
    }

    public void resetTransform() {
        rotation = baseRotation;
        scale = baseScale;
        offsetX = baseOffsetX;
        offsetY = baseOffsetY;
        updateMatrix();
        invalidate();
    }

    /**
     * Turns the base orientation by a quarter and refits the image with width and height swapped,
     * resizing the host container and making the result the new base. A square bitmap only goes
     * through rotate90, without changing the base.
     */
    public void rotateImage() {
        bitmapWidth = baseBitmap.getWidth();
        bitmapHeight = baseBitmap.getHeight();
        if (bitmapWidth == bitmapHeight) {
            rotate90();
            updateMatrix();
            invalidate();
            return;
        }
        mapper = new PointMapper(bitmapWidth, bitmapHeight);
        // Example: 1000x500 in a 300x300 box at base 0 becomes rotation 90 with scale
        // min(300/1000, 300/500) = 0.3, viewHeight 300 and viewWidth 150.
        if (baseRotation == 0.0f || baseRotation == 180.0f) {
            rotation = baseRotation + 90;
            if (rotation == 360.0f) {
                rotation = 0.0f;
            }
            scale = Math.min(maxHeight / bitmapWidth, maxWidth / bitmapHeight);
            viewHeight = bitmapWidth * scale;
            viewWidth = bitmapHeight * scale;
            offsetX = (viewWidth - (bitmapWidth * scale)) / 2.0f;
            offsetY = (viewHeight - (bitmapHeight * scale)) / 2.0f;
        } else {
            // From 90 or 270 the turn returns the image to its unrotated proportions, so the fit
            // uses the normal width and height; 270 + 90 wraps to 0.
            rotation = baseRotation + 90;
            if (rotation == 360.0f) {
                rotation = 0.0f;
            }
            scale = Math.min(maxWidth / bitmapWidth, maxHeight / bitmapHeight);
            viewWidth = bitmapWidth * scale;
            viewHeight = bitmapHeight * scale;
            offsetX = (viewWidth - (bitmapWidth * scale)) / 2.0f;
            offsetY = (viewHeight - (bitmapHeight * scale)) / 2.0f;
        }
        ((AEdit) context).setDrawContainerSize((int) viewWidth, (int) viewHeight);
        // Saving these as the new base makes reset, restore and saving use the rotated fit.
        baseRotation = rotation;
        baseScale = scale;
        baseOffsetX = offsetX;
        baseOffsetY = offsetY;
        updateMatrix();
        setCircleSize(pathType);
    }

    /**
     * Draws the image, the stroke layer and the preview layer with the same matrix so they stay
     * aligned. Unless capturing or panning, it then draws the cursor at the finger position minus
     * the shift: filled for the eraser, square for straight lines, with size scale times
     * circleSize. When a shift is set it also marks the finger with a ring and a dot joined to the
     * cursor by a line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(baseBitmap, matrix, bitmapPaint);
        if (strokeBitmap != null) {
            canvas.drawBitmap(strokeBitmap, matrix, null);
        }
        if (previewBitmap != null) {
            canvas.drawBitmap(previewBitmap, matrix, null);
        }
        if (!capturing && !touchMove) {
            overlayPaint.setStyle(pathType == -1 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            overlayPaint.setColor(0xffffffff);
            overlayPaint.setAlpha(130);
            overlayPaint.setStrokeWidth(2.0f);
            if (straightLine) {
                float x = drawX - offsetValue * scale;
                float y = drawY - offsetDistance * scale;
                float hs = scale * (circleSize / 2f);
                canvas.drawRect(x - hs, y - hs, x + hs, y + hs, overlayPaint);
            } else {
                canvas.drawCircle(drawX - offsetValue * scale, drawY - offsetDistance * scale, scale * (circleSize / 2f), overlayPaint);
            }

            if (offsetDistance != 0.0f) {
                overlayPaint.setStyle(Paint.Style.STROKE);
                overlayPaint.setAlpha(100);
                overlayPaint.setStrokeWidth(3.0f);
                float ringRadius = scale * (defaultPenP / baseScale) * 2.0f;
                canvas.drawCircle(drawX, drawY, ringRadius, overlayPaint);
                overlayPaint.setStyle(Paint.Style.STROKE);
                overlayPaint.setColor(0xffff00ff);
                overlayPaint.setAlpha(80);
                // The line runs from the finger to the shifted cursor where strokes actually land.
                canvas.drawLine(drawX, drawY, drawX - offsetValue * scale, drawY - offsetDistance * scale, overlayPaint);
                overlayPaint.setStyle(Paint.Style.FILL);
                float dotRadius = scale * (defaultPenP / baseScale) * 2.0f;
                canvas.drawCircle(drawX, drawY, dotRadius, overlayPaint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * The view always measures to the fitted image size, whatever the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }



    /**
     * Two pointers zoom, pan and, while rotateLocked is set, rotate. One pointer draws, or pans
     * when touchMove is set. More than two pointers and any input while saving are ignored. Most
     * paths return false after invalidate.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (saving) {
            return false;
        }
        int actionMasked = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        int actionIndex = event.getActionIndex();
        if (pointerCount != 1) {
            if (pointerCount != 2) {
                return false;
            }
            // Dropping touchActive stops a single-finger stroke in progress from being committed
            // when the fingers lift.
            touchActive = false;
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            float span = (float) Math.sqrt((dx * dx) + (dy * dy));
            lastTouchX = (event.getX(0) + event.getX(1)) / 2.0f;
            lastTouchY = (event.getY(0) + event.getY(1)) / 2.0f;
            switch (actionMasked) {
                case MotionEvent.ACTION_MOVE:
                    if (span > 0.0f && startSpan > 0.0f) {
                        float ratio = span / startSpan;
                        scale = startScale * ratio;
                        // This is the midpoint plus the saved offset scaled by the pinch ratio, so
                        // the image point under the first midpoint follows the fingers. Example:
                        // anchor 100 and offset 40 save -60; a ratio of 2 at midpoint 110 gives
                        // 110 - 120 = -10.
                        offsetX = anchorX - (anchorX - lastTouchX) + (dragOffsetX * ratio);
                        offsetY = anchorY - (anchorY - lastTouchY) + (dragOffsetY * ratio);
                    }
                    // Rotation follows the fingers only while rotateLocked is true.
                    if (rotateLocked) {
                        rotation += rotationDelta(event);
                    }
                    updateMatrix();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The saved offset is relative to the midpoint so the move case can scale it
                    // by the pinch ratio.
                    anchorX = (event.getX(0) + event.getX(1)) / 2.0f;
                    anchorY = (event.getY(0) + event.getY(1)) / 2.0f;
                    startScale = scale;
                    startSpan = span;
                    dragOffsetX = offsetX - anchorX;
                    dragOffsetY = offsetY - anchorY;
                    return false;
                case MotionEvent.ACTION_POINTER_UP:
                    // Zooming out below the fit snaps back to the fitted transform; otherwise the
                    // angle base is cleared so the next two-finger gesture starts a new rotation.
                    if (scale < baseScale) {
                        baseAngle = 0.0f;
                        matrix.invert(inverseMatrix);
                        inverseMatrix.mapPoints(matrixPoints);
                        restoreBase();
                    } else {
                        // With two pointers, 1 - actionIndex is the finger that stays down.
                        int remaining = 1 - actionIndex;
                        anchorX = event.getX(remaining) - offsetX;
                        anchorY = event.getY(remaining) - offsetY;
                        baseAngle = 0.0f;
                        matrix.invert(inverseMatrix);
                        inverseMatrix.mapPoints(matrixPoints);
                    }
                    break;
                default:
                    return false;
            }
        } else {
            // In draw mode the finger minus the offset and minus the cursor shift is mapped into
            // bitmap pixels, so strokes land under the cursor rather than under the finger.
            int action = event.getAction();
            if (!touchMove) {
                drawX = event.getX();
                drawY = event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchActive = true;
                    currentPath = new Path();
                    mapper.map(rotation, (drawX - offsetX) - (offsetValue * scale), (drawY - offsetY) - (offsetDistance * scale), scale);
                    prevX = firstX = (float) ((int) mapper.mappedX);
                    prevY = firstY = (float) ((int) mapper.mappedY);
                    currentPath.moveTo((float) ((int) mapper.mappedX), (float) ((int) mapper.mappedY));
                    // Only type 100 records points, which redraws need to rebuild its layered
                    // passes.
                    currentPoints = pathType == 100 ? new ArrayList<>() : null;
                    if (currentPoints != null) {
                        currentPoints.add(new PathPoint((int) mapper.mappedX, (int) mapper.mappedY));
                    }
                    // The preview paint is chosen at the start; the eraser gets its CLEAR paint
                    // again at the end.
                    setDrawPaint(true);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    // A straight line is rebuilt from the first point to the lift point; a
                    // freehand stroke gets a final segment to the lift point.
                    if (touchActive) {
                        mapper.map(rotation, (drawX - offsetX) - (offsetValue * scale), (drawY - offsetY) - (offsetDistance * scale), scale);
                        if (straightLine) {
                            currentPath.reset();
                            previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            currentPath.moveTo(firstX, firstY);
                            currentPath.lineTo(mapper.mappedX, mapper.mappedY);
                        } else {
                            previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            currentPath.lineTo((float) ((int) mapper.mappedX), (float) ((int) mapper.mappedY));
                        }
                        if (currentPoints != null) {
                            currentPoints.add(new PathPoint((int) mapper.mappedX, (int) mapper.mappedY));
                        }
                        // Starting a new stroke drops every hidden stroke, so redo cannot bring
                        // them back after this.
                        if (undoSteps != 0) {
                            int originalSize = strokes.size();
                            while (strokes.size() > originalSize - undoSteps && strokes.size() != 0) {
                                strokes.remove(strokes.size() - 1);
                            }
                            undoSteps = 0;
                        }
                        if (pathType == -1) {
                            setDrawPaint(false);
                        }
                        ((AEdit) context).refreshUndoRedoButtons(false);
                        drawStroke(strokeCanvas, currentPath, false);
                        invalidate();
                        // The stroke is recorded after it is drawn, with the Paint used for that
                        // final draw.
                        strokes.add(new Stroke(pathType, currentPath, strokePaint, currentPoints));
                        return false;
                    }
                    // The stroke was cancelled by a second finger, so its path is discarded and
                    // nothing is recorded.
                    currentPath.reset();
                    return false;
                } else if (action != MotionEvent.ACTION_MOVE) {
                    return false;
                } else if (touchActive) {
                    mapper.map(rotation, (drawX - offsetX) - (offsetValue * scale), (drawY - offsetY) - (offsetDistance * scale), scale);
                    if (straightLine) {
                        currentPath.reset();
                        previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        currentPath.moveTo(firstX, firstY);
                        currentPath.lineTo(mapper.mappedX, mapper.mappedY);
                        drawStroke(previewCanvas, currentPath, true);
                    } else {
                        // Each move adds a quadratic curve that uses the previous point as control
                        // and ends halfway to the new point, which smooths the line.
                        currentPath.quadTo(prevX, prevY, (prevX + mapper.mappedX) / 2.0f, (prevY + mapper.mappedY) / 2.0f);
                        prevX = (float) ((int) mapper.mappedX);
                        prevY = (float) ((int) mapper.mappedY);
                        if (currentPoints != null) {
                            currentPoints.add(new PathPoint((int) prevX, (int) prevY));
                        }
                        // Erasing and type 100 go straight into the stroke layer so the effect
                        // shows at once; other tools redraw the whole path on a cleared preview
                        // layer.
                        if (pathType == -1 || pathType == 100) {
                            drawStroke(strokeCanvas, currentPath, false);
                        } else {
                            previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            drawStroke(previewCanvas, currentPath, true);
                        }
                    }
                }
            } else {
                // In pan mode the offset follows one finger, kept relative to where the finger
                // first landed.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchActive = true;
                    anchorX = event.getX();
                    anchorY = event.getY();
                    // Stores the offset relative to the finger so a move can re-add it: the new
                    // offset is the finger position plus this value.
                    dragOffsetX = offsetX - anchorX;
                    dragOffsetY = offsetY - anchorY;
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    if (touchActive) {
                        anchorX = event.getX() - offsetX;
                        anchorY = event.getY() - offsetY;
                    }
                    return false;
                } else if (action != MotionEvent.ACTION_MOVE || !touchActive) {
                    return false;
                }
                offsetX = anchorX - (anchorX - lastTouchX) + dragOffsetX;
                offsetY = anchorY - (anchorY - lastTouchY) + dragOffsetY;
                updateMatrix();
            }
        }
        invalidate();
        return false;
    }

    /**
     * Unlocking returns the rotation to the base angle. Returns the new state.
     */
    public boolean toggleRotateLock() {
        rotateLocked = !rotateLocked;
        if (!rotateLocked) {
            rotation = baseRotation;
        }
        updateMatrix();
        invalidate();
        return rotateLocked;
    }

    /**
     * Quarter-turn angles are kept; any other angle goes back to the base angle, and scale and
     * offsets always go back to the fit.
     */
    public void restoreBase() {
        if (!isAxisAligned()) {
            rotation = baseRotation;
        }
        scale = baseScale;
        offsetX = baseOffsetX;
        offsetY = baseOffsetY;
        updateMatrix();
        invalidate();
    }

    public void setFlagStraightLine(boolean flag) {
        straightLine = flag;
        invalidate();
    }

    /**
     * Same as toggleRotateLock, but with the state given.
     */
    public void setLockRotate(boolean flag) {
        rotateLocked = flag;
        if (!rotateLocked) {
            rotation = baseRotation;
        }
        updateMatrix();
        invalidate();
    }

    /**
     * Zooms about the image centre by moving the offset back by half the growth. Example: 1000
     * pixels wide going from 0.3 to 0.6 grows from 300 to 600, so offsetX drops by 150.
     */
    public void setMoveZoom(float zoom) {
        float oldScale = scale;
        scale *= zoom;
        offsetX -= ((bitmapWidth * scale) - (bitmapWidth * oldScale)) / 2.0f;
        offsetY -= ((bitmapHeight * scale) - (bitmapHeight * oldScale)) / 2.0f;
        updateMatrix();
        invalidate();
    }

    /**
     * The shift is given in screen pixels and stored in bitmap pixels; a positive value puts the
     * cursor above the finger.
     */
    public void setOffset(int offset) {
        offsetDistance = offset / baseScale;
        // Type 0 gives no sideways shift, type 1 shifts left by the same amount, and any other
        // type shifts right.
        offsetValue = offsetType == 0 ? 0.0f : offsetType == 1 ? offsetDistance : offsetDistance * -1.0f;
        invalidate();
    }

    public void setOffsetType(int type) {
        offsetType = type;
        offsetValue = offsetType == 0 ? 0.0f : offsetType == 1 ? offsetDistance : offsetDistance * -1.0f;
        invalidate();
    }

    public void setPathColor(int color) {
        pathColor = color;
        invalidate();
    }

    /**
     * Pen sizes arrive in screen pixels at the fitted zoom and are stored in bitmap pixels.
     */
    public void setPathSizeE(int size) {
        penSizeE = size / baseScale;
        setCircleSize(pathType);
        invalidate();
    }

    public void setPathSizeM(int size) {
        penSizeM = size / baseScale;
        setCircleSize(pathType);
        invalidate();
    }

    public void setPathSizeP(int size) {
        penSizeP = size / baseScale;
        setCircleSize(pathType);
        invalidate();
    }

    /**
     * Only the cursor size changes now; the paint for the new tool is built on the next
     * ACTION_DOWN.
     */
    public void setPathType(int type) {
        pathType = type;
        setCircleSize(pathType);
        invalidate();
    }

    /**
     * While set, onTouch ignores all input.
     */
    public void setSaving(boolean flag) {
        saving = flag;
    }

    public void setTouchMove(boolean flag) {
        touchMove = flag;
    }

    public void setPenSizes(int m, int p, int e) {
        penSizeM = m / baseScale;
        penSizeP = p / baseScale;
        penSizeE = e / baseScale;
        setCircleSize(pathType);
        invalidate();
    }

    /**
     * Replaces the image with a scaled copy and reruns setupBitmaps, which resets the transform
     * and pen sizes and creates new layers. It then resizes the host container.
     */
    public void scaleImage(float newW, float newH) {
        try {
            recycleBitmap(strokeBitmap);
            System.gc();
            baseBitmap = Bitmap.createScaledBitmap(baseBitmap, (int) newW, (int) newH, true);
            if (baseBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                baseBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            setupBitmaps();
            ((AEdit) context).setDrawContainerSize((int) viewWidth, (int) viewHeight);
        } catch (OutOfMemoryError oom) {
            // On allocation failure it tries again at 80% of the requested size, repeating until
            // an attempt succeeds.
            scaleImage(newW * 0.8f, newH * 0.8f);
        }
    }
}
