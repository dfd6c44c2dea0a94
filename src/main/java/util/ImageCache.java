/*
 * Two-level thumbnail cache: an LruCache in memory, and one file per key in a folder under the
 * cache dir. put() stores a bitmap in memory and marks its key unflushed. flush() later writes
 * those keys as JPEG files, and getFromDisk() decodes such a file and puts it back into memory.
 * find() keeps one instance per folder name inside a retained headless fragment, so the memory
 * cache survives activity recreation. put and flush are synchronized with each other over the
 * unflushed set.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thumbnails in memory (an LruCache of the given share of the heap), written to a folder of the
 * cache dir on flush and read back from it. Kept in a retained fragment across recreation.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memory;
    private final File dir;
    private final Set<String> unflushed = new LinkedHashSet<>();

    private ImageCache(Builder builder) {
        // The capacity is counted in KB as a share of the maximum heap. For example, 0.1 of a 256
        // MB heap gives 268435456 × 0.1 / 1024 ≈ 26214 KB. Math.max keeps the size at least 1,
        // because LruCache rejects a size of zero.
        int kb = (int) (builder.percent * Runtime.getRuntime().maxMemory() / 1024);
        memory = new LruCache<String, Bitmap>(Math.max(kb, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are also counted in KB, so they match the capacity's unit. A 100x100
                // ARGB_8888 bitmap is 40000 bytes, which counts as 39. The minimum of 1 makes even
                // tiny bitmaps count against the limit.
                return Math.max(value.getByteCount() / 1024, 1);
            }
        };
        dir = new File(builder.context.getCacheDir(), builder.dirName);
    }

    /**
     * The fragment tag is built from dirName, so each folder gets its own holder and cache.
     * commitAllowingStateLoss lets this run after the activity's state has been saved.
     */
    static ImageCache find(FragmentManager fm, Builder builder) {
        String tag = "ImageCache_" + builder.dirName;
        Holder holder = (Holder) fm.findFragmentByTag(tag);
        if (holder == null) {
            holder = new Holder();
            fm.beginTransaction().add(holder, tag).commitAllowingStateLoss();
        }
        // A holder that exists but has no cache, as well as a new one, gets a fresh cache.
        if (holder.cache == null) {
            holder.cache = new ImageCache(builder);
        }
        return holder.cache;
    }

    /**
     * Memory only; a miss here does not look at the disk.
     */
    Bitmap get(String key) {
        return memory.get(key);
    }

    /**
     * Does file I/O and decoding, so it belongs off the main thread. A hit goes back into memory
     * but not into unflushed, so it is not written again.
     */
    Bitmap getFromDisk(String key) {
        File file = file(key);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) memory.put(key, bitmap);
        return bitmap;
    }

    /**
     * Synchronized with flush, so the set is never changed while flush iterates over it. The
     * LinkedHashSet drops duplicate keys and keeps insertion order.
     */
    synchronized void put(String key, Bitmap bitmap) {
        memory.put(key, bitmap);
        unflushed.add(key);
    }

    /** Writes the thumbnails added since the last flush that are still in memory. */
    synchronized void flush() {
        dir.mkdirs();
        for (String key : unflushed) {
            Bitmap bitmap = memory.get(key);
            // A key evicted from memory since its put is skipped. It is still cleared below, so
            // that thumbnail is never written.
            if (bitmap == null) continue;
            try (FileOutputStream out = new FileOutputStream(file(key))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) { }
        }
        unflushed.clear();
    }

    private File file(String key) {
        return new File(dir, key.replaceAll("[^A-Za-z0-9]", "_"));
    }

    public static class Builder {
        private final Context context;
        private final String dirName;
        /**
         * Used as a plain fraction of the heap: 0.1 is a tenth, not a tenth of a percent.
         */
        private float percent = 0.1f;

        public Builder(Context context, String dirName) {
            // Holding the application context keeps the builder from referencing an activity.
            this.context = context.getApplicationContext();
            this.dirName = dirName;
        }

        public void setPercent(float percent) {
            this.percent = percent;
        }
    }

    public static class Holder extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps this holder, and with it the cache field, across
            // configuration changes.
            setRetainInstance(true);
        }
    }
}
