/*
 * Loads content-uri images into ImageViews through ImageCache and a two-thread pool. loadImage
 * keys each request as uri plus "_" plus size, and shows a memory hit at once. Otherwise it queues
 * a task that waits while paused, tries the disk cache, and then decodes a sampled bitmap and
 * caches it. The result is posted to the main thread and applied only if the view still carries
 * the same key. initialize must come before loadImage, since cache is otherwise null.
 * setPauseWork, setExitTasksEarly, stop and destroy steer the queued and running tasks through
 * pauseLock and the exitTasksEarly flag.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images from content uris into ImageViews: decoded off the main thread, sampled down to
 * the fetcher's size (both sides kept at least that large), kept in the ImageCache.
 */
public class ImageFetcher {
    private final Context context;
    private final int size;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two fixed threads over an unbounded queue, so further loads wait in arrival order.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final Object pauseLock = new Object();
    private ImageCache cache;
    private boolean pauseWork;
    private volatile boolean exitTasksEarly;

    public ImageFetcher(Context context, int size) {
        this.context = context.getApplicationContext();
        this.size = size;
    }

    public void initialize(FragmentManager fm, ImageCache.Builder builder) {
        cache = ImageCache.find(fm, builder);
    }

    /** Shows the image of the uri in the view, at once when cached, else when decoded. */
    public void loadImage(String uri, ImageView view) {
        // Including size in the key keeps fetchers built with different sizes from sharing
        // entries.
        String key = uri + "_" + size;
        // The tag is what the posted result is checked against, so a recycled view never shows an
        // earlier uri's image.
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clears whatever a reused view showed before, for as long as this load takes.
        view.setImageDrawable(null);
        executor.execute(() -> {
            synchronized (pauseLock) {
                // The loop rechecks the flags after every wake-up. An interrupt from shutdownNow
                // ends the task without loading.
                while (pauseWork && !exitTasksEarly) {
                    try { pauseLock.wait(); } catch (InterruptedException e) { return; }
                }
            }
            if (exitTasksEarly) return;
            Bitmap bitmap = cache.getFromDisk(key);
            if (bitmap == null) {
                bitmap = decode(Uri.parse(uri));
                // A failed decode leaves the view empty and caches nothing.
                if (bitmap == null) return;
                cache.put(key, bitmap);
            }
            Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (!exitTasksEarly && key.equals(view.getTag())) view.setImageBitmap(result);
            });
        });
    }

    private Bitmap decode(Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Doubles the sample size while both halved sides still reach size. For example,
            // 4000x3000 with size 500 passes at 2 (2000x1500) and at 4 (1000x750), then stops
            // because 3000/8 = 375 < 500. The decode therefore runs at sample 4 and gives
            // 1000x750.
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // The stream is opened a second time because the bounds pass has already read the
            // first one.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Wakes any paused worker so it sees the exit flag and returns.
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            // Only resuming needs a wake-up; pausing takes effect when the next task checks the
            // flag.
            if (!pauseWork) pauseLock.notifyAll();
        }
    }

    public void flush() {
        if (cache != null) cache.flush();
    }

    /** Drops the loads not yet started and ends the running ones without a result. */
    public void stop() {
        // Clearing the queue first keeps queued tasks from starting. Running tasks drop their
        // result through the flag. Loads made afterwards also end without a result, until
        // setExitTasksEarly(false) is called.
        executor.getQueue().clear();
        setExitTasksEarly(true);
    }

    public void destroy() {
        stop();
        // shutdownNow interrupts workers waiting on pauseLock.
        executor.shutdownNow();
    }
}
