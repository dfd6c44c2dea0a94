/*
 * Decodes an image given by a Uri into bitmaps of bounded size, keeping a private copy of the file
 * and facts about it in shared preferences. loadBitmapScaled starts the first pass.
 * copyUriAndDecode copies the Uri's bytes into the file named by selectedImageFile and reads its
 * EXIF rotation into the orientation field. decodeSelectedImage then records the raw width and
 * height and decodes a subsampled bitmap, which is rotated and whose rotation is saved.
 * loadCroppedBitmap later reads that saved size and rotation, plus a crop rectangle, from the same
 * preferences and decodes just that region from the private file, so it needs a prior copy.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import app.prefs.PreferenceStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapLoader {
    /**
     * Degrees from the copied file's EXIF data, set by copyUriAndDecode (0 after a failed copy)
     * and applied by loadBitmapScaled; it keeps its old value when the resolver yields no stream.
     */
    private static int orientation;
    /**
     * Set together with selectedImagePath after each successful copy.
     */
    private static Uri selectedUri;
    private static String selectedImagePath;
    /**
     * Subsample factor of the most recent decode.
     */
    public static int sampleSize = 1;
    /**
     * Name of the private app file holding the copied image, which both the full decode and the
     * region decoder read.
     */
    private static String selectedImageFile = "selected.image";

    // Largest power of two that keeps the decoded image at least as big as the requested size.
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Example: a 4000x3000 image for a 1333x1000 target gives ratios 3.0 and 3.0; the loop
        // doubles 1 to 2 and stops since 4 > 3, returning 2.
        double min_ratio = Math.min((double) width / reqWidth, (double) height / reqHeight);
        float inSampleSize = 1.0F;

        while (2.0F * inSampleSize <= min_ratio)
            inSampleSize = 2.0F * inSampleSize;

        return (int) inSampleSize;
    }

    // Snaps the size to a multiple of 36.
    private static float adjustSize(float size) {
        // Rounds up to the next multiple only when the remainder is under 4% of the size,
        // otherwise down: 1000 has remainder 28, under 40, and becomes 1008; 500 has remainder 32,
        // over 20, and becomes 468; an exact multiple such as 720 moves up to 756.
        int round_size = Math.round(size);
        int diff = round_size % 36;
        float new_size = round_size;
        float diff_float = 0.04F * new_size;

        if (diff < diff_float)
            new_size = new_size + (36 - diff);
        else
            new_size = new_size - diff;

        return new_size;
    }

    /**
     * Decodes the private copy in two passes, first only the bounds to save the raw size and pick
     * a sample size, then the pixels, and finally trims the result with scaleDownBitmap.
     */
    public static Bitmap decodeSelectedImage(Context context, int reqWidth, int reqHeight) throws IOException {
        Uri uri = Uri.fromFile(context.getFileStreamPath(selectedImageFile));
        InputStream stream = null;
        Bitmap res = null;

        // If opening fails, the exception reaches the caller before any size is saved.
        stream = context.getContentResolver().openInputStream(uri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; it consumes
        // the stream, so the stream is reopened for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);

        if (stream != null)
            stream.close();

        int width = options.outWidth;
        int height = options.outHeight;

        // Saved before sampling, so the preferences hold the file's full-resolution size, which
        // loadCroppedBitmap maps crops against, not the decoded size.
        saveImageSize(context, width, height);

        // Each target covers the requested box at the image's aspect ratio: 4000x3000 for
        // 1000x1000 gives 1333x1000.
        int target_width = computeTargetDimension(reqWidth, reqHeight, width, height);
        int target_height = computeTargetDimension(reqHeight, reqWidth, height, width);

        options.inJustDecodeBounds = false;
        sampleSize = calculateInSampleSize(width, height, target_width, target_height);

        // Caps a coarse subsample at 2 for requests wider than 320 when the longer side is under
        // 3400: 3000x2000 for 360x360 targets 540x360, computes 4, and decodes at 2.
        if (reqWidth > 320 && Math.max(width, height) < 3400 && sampleSize >= 4)
            sampleSize = 2;

        options.inSampleSize = sampleSize;

        try {
            stream = context.getContentResolver().openInputStream(uri);
        } catch (Exception ignored) {
        }

        res = BitmapFactory.decodeStream(stream, null, options);

        if (stream != null)
            stream.close();

        return scaleDownBitmap(res, target_width, target_height);
    }

    /**
     * Decodes only the saved crop rectangle, given in the file's unrotated coordinates, then
     * rotates it and fits it to a box of the adjusted size.
     */
    public static Bitmap loadCroppedBitmap(Context context, float reqSize) {
        float size = adjustSize(reqSize);
        Rect region;
        int left;
        int top;
        int width;
        int height;
        int rotation;
        float size_region_width;
        float size_region_height;
        BitmapRegionDecoder rdecoder = null;
        Bitmap res = null;

        try {
            Resources resources = context.getResources();
            SharedPreferences prefs = PreferenceStore.get(context);
            String image_width_key = resources.getString(ResourceIds.prefImageWidth);
            String image_height_key = resources.getString(ResourceIds.prefImageHeight);
            String orientation_key = resources.getString(ResourceIds.prefImageRotation);
            int[] image_size = new int[]{100, 100};

            rotation = prefs.getInt(orientation_key, 100);

            // width and height swap places for images turned by a quarter
            if (rotation != 90 && rotation != 270) {
                image_size[0] = prefs.getInt(image_width_key, 100);
                image_size[1] = prefs.getInt(image_height_key, 100);
            } else {
                image_size[0] = prefs.getInt(image_height_key, 100);
                image_size[1] = prefs.getInt(image_width_key, 100);
            }

            left = prefs.getInt(resources.getString(ResourceIds.prefCropLeft), 0);
            top = prefs.getInt(resources.getString(ResourceIds.prefCropTop), 0);
            int w = prefs.getInt(resources.getString(ResourceIds.prefCropWidth), 0);
            int h = prefs.getInt(resources.getString(ResourceIds.prefCropHeight), 0);
            // The crop is stored as left, top, width and height; missing keys give an empty
            // rectangle at 0,0.
            region = new Rect(left, top, w + left, h + top);
            width = image_size[0];
            height = image_size[1];
            size_region_width = region.width();
            size_region_height = region.height();
            // Example: a 3000x2000 region with size 1008 gets targets 1512x1008.
            int target_width = computeTargetDimension(Math.round(size), Math.round(size), Math.round(size_region_width), Math.round(size_region_height));
            int target_height = computeTargetDimension(Math.round(size), Math.round(size), Math.round(size_region_height), Math.round(size_region_width));
            BitmapFactory.Options options = new BitmapFactory.Options();
            sampleSize = 1;

            // A crop whose area is no larger than size x size is decoded at full resolution.
            // Otherwise the region's own size decides, since only the region is decoded.
            if (size_region_width * size_region_height > size * size) {
                // For that region, 6,000,000 pixels exceed 1008 squared, and the ratios 1.98 and
                // 1.98 keep the sample at 1.
                sampleSize = calculateInSampleSize(Math.round(size_region_width), Math.round(size_region_height), target_width, target_height);
            }

            // Same cap as in decodeSelectedImage, but the longer side comes from the saved full
            // image, not the region.
            if (size > 320.0F && Math.max(width, height) < 3400.0F && sampleSize >= 4) {
                sampleSize = 2;
            }

            options.inSampleSize = sampleSize;

            try {
                // The decoder reads the private file path, so the file must already have been
                // copied; the decoder is recycled in finally on both paths.
                rdecoder = BitmapRegionDecoder.newInstance(context.getFileStreamPath(selectedImageFile).getAbsolutePath(), false);
                res = rotateBitmap(rdecoder.decodeRegion(region, options), rotation);
            } catch (IOException e) {
                e.printStackTrace();
                // fall back to decoding the whole image and cutting the region out of it
                int src_width = Math.round(size);
                int src_height = Math.round(size);
                res = decodeSelectedImage(context, src_width, src_height);
                // decodeSelectedImage has just rewritten the saved raw size, and its bitmap is
                // sampled and may be scaled down as well, so the crop is mapped by the ratio of the
                // two. Example: left 1500 of a 2000 px wide file in a 1632 px bitmap becomes 1224.
                // The cut is then rotated like the decoded region above.
                float ratio_x = (float) res.getWidth() / prefs.getInt(image_width_key, 100);
                float ratio_y = (float) res.getHeight() / prefs.getInt(image_height_key, 100);
                int cut_left = Math.round(left * ratio_x);
                int cut_top = Math.round(top * ratio_y);
                res = rotateBitmap(Bitmap.createBitmap(res, cut_left, cut_top,
                        Math.round((left + size_region_width) * ratio_x) - cut_left,
                        Math.round((top + size_region_height) * ratio_y) - cut_top), rotation);
            } finally {
                if (rdecoder != null) {
                    rdecoder.recycle();
                }
            }

            int dst_width = target_width;
            int dst_height = target_height;

            // A quarter-turned result has swapped sides, so the targets are swapped to match; the
            // unrotated 3000x2000 example ends at 1512x1008.
            if (rotation == 0 || rotation == 180) {
                res = scaleDownBitmap(res, Math.round(dst_width), Math.round(dst_height));
            } else {
                res = scaleDownBitmap(res, Math.round(dst_height), Math.round(dst_width));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; an unreadable file, a missing tag
     * or any other tag value yields 0.
     */
    public static int readExifRotation(String file) {
        ExifInterface ei = null;

        try {
            ei = new ExifInterface(file);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ei != null) {
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                if (orientation != -1) {
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        return 90;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                        return 180;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                        return 270;
                }
            }
        }

        return 0;
    }

    public static Bitmap loadBitmapScaled(Context context, Uri uri, float reqSize) {
        float size = adjustSize(reqSize);
        Bitmap res = null;

        try {
            int width = Math.round(size);
            int height = Math.round(size);

            res = copyUriAndDecode(context, uri, width, height);
            res = rotateBitmap(res, orientation);
            // The rotation is saved only after a successful decode, for loadCroppedBitmap to read.
            saveRotation(context, orientation);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();

            if (res != null && !res.isRecycled())
                res.recycle();

            // Each OutOfMemoryError repeats the whole copy and decode at half the size, which
            // adjustSize snaps again: 1008 retries with 504, which becomes 540.
            res = loadBitmapScaled(context, uri, size / 2);
        } catch (Exception e) {
            e.getMessage();
            res = null;
        }

        return res;
    }

    /**
     * Returns the width needed for a width x height image to cover req_width x req_height at its
     * own aspect ratio; callers swap the argument pairs to get the height. When both requests are
     * zero the width is kept, a zero req_width scales from the height, and a zero req_height
     * returns req_width.
     */
    private static int computeTargetDimension(int req_width, int req_height, int width, int height) {
        if (req_width == 0 && req_height == 0)
            return width;
        if (req_width == 0)
            return (int)(width * ((double) req_height / height));
        if (req_height == 0)
            return req_width;

        double ratio = (double) height / width;
        double req_ratio = (double) req_width * ratio;

        return req_ratio < req_height ? Math.round((float)Math.round((double)req_height/ratio)) : req_width;
    }

    /**
     * Rotates about the centre into a new bitmap and recycles the input, so callers use only the
     * return value; on OutOfMemoryError the input comes back unrotated.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int degrees) {
        if (degrees == 0 || bmp == null)
            return bmp;

        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bmp.getWidth() / 2.0F, bmp.getHeight() / 2.0F);

        try {
            Bitmap new_bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            if (bmp != new_bmp) {
                bmp.recycle();
                bmp = new_bmp;
            }
        } catch (OutOfMemoryError ignored) {
        }

        return bmp;
    }

    private static void saveImageSize(Context context, int width, int height) {
        Resources resources = context.getResources();
        SharedPreferences prefs = PreferenceStore.get(context);
        SharedPreferences.Editor editor = prefs.edit();
        String image_width_key = resources.getString(ResourceIds.prefImageWidth);
        String image_height_key = resources.getString(ResourceIds.prefImageHeight);

        editor.putInt(image_width_key, width);
        editor.putInt(image_height_key, height);
        // commit writes synchronously, so the size is stored before decoding continues.
        editor.commit();
    }

    public static void saveRotation(Context context, int rotation) {
        Resources resources = context.getResources();
        SharedPreferences prefs = PreferenceStore.get(context);
        SharedPreferences.Editor editor = prefs.edit();
        String orientation_key = resources.getString(ResourceIds.prefImageRotation);

        editor.putInt(orientation_key, rotation);
        editor.commit();
    }

    /**
     * Copies the Uri's bytes in 4096-byte chunks, records the path, the Uri and the EXIF rotation,
     * then decodes the copy for the requested box.
     */
    public static Bitmap copyUriAndDecode(Context context, Uri uri, int reqWidth, int reqHeight) {
        InputStream stream;

        try {
            stream = context.getContentResolver().openInputStream(uri);

            // A null stream skips the copy, so the decode below reads whatever file an earlier
            // call left.
            if (stream != null) {
                FileOutputStream ostream = null;
                try {
                    ostream = context.openFileOutput(selectedImageFile, Context.MODE_PRIVATE);
                    byte[] bytes = new byte[4096];
                    int n = 0;

                    while ((n = stream.read(bytes)) != -1)
                        ostream.write(bytes, 0, n);

                    ostream.flush();
                    ostream.close();

                    String image_path = context.getFileStreamPath(selectedImageFile).getAbsolutePath();
                    selectedImagePath = image_path;
                    orientation = readExifRotation(image_path);
                    selectedUri = uri;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed copy resets the rotation to 0 and reaches the caller: the partial
                    // copy is not decoded.
                    orientation = 0;
                    throw e;
                } finally {
                    // Closes both streams on success and failure.
                    stream.close();
                    if (ostream != null)
                        ostream.close();
                }
            }

            return decodeSelectedImage(context, reqWidth, reqHeight);
        } catch (IOException e) {
            // I/O failures reach the caller without being declared
            throw sneakyThrow(e);
        }
    }

    /**
     * Bitmaps within the request, or of at most 1,587,600 pixels, come back untouched; others are
     * replaced by a resized bitmap and recycled. Requests of at most 1,440,000 pixels keep any
     * bitmap of up to 6,000,000 pixels as it is.
     */
    public static Bitmap scaleDownBitmap(Bitmap bmp, int req_width, int req_height) {
        if (bmp != null &&
                (bmp.getWidth() > req_width || bmp.getHeight() > req_height) &&
                bmp.getHeight() * bmp.getWidth() > 1587600) {
            if (req_width * req_height <= 1440000) {
                if (bmp.getWidth() * bmp.getHeight() <= 6000000)
                    return bmp;

                // small targets are enlarged so that a side reaches 1200 px
                float ratio = Math.max(1200.0F / req_width, 1200.0F / req_height);

                // Example: a 1333x1000 request with a 4000x3000 bitmap gives ratio max(0.90, 1.2)
                // = 1.2, so 1600x1200; a request more than twice as long as it is wide takes the
                // smaller factor instead.
                if ((float) Math.max(req_width, req_height) / (float) Math.min(req_width, req_height) > 2.0F)
                    ratio = Math.min(1200.0F / req_width, 1200.0F / req_height);

                req_width = Math.round(req_width * ratio);
                req_height = Math.round(req_height * ratio);
            }

            // Scales to exactly these sides, so the result takes the request's aspect ratio.
            Bitmap new_bmp = Bitmap.createScaledBitmap(bmp, req_width, req_height, true);
            bmp.recycle();
            bmp = new_bmp;
        }

        return bmp;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
