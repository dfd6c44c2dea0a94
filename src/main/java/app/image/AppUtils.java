/*
 * Static and singleton helpers that keep app state in the preferences returned by PreferenceStore
 * and measure the screen. Ad pacing works as a pair: recordAdShown shifts a three-slot history of
 * show times and sets an allowed flag, and isAdDue later reads that flag and turns it back on once
 * the ad interval has passed since the last show. saveScreenSize measures the usable window, and
 * storeLayoutMetrics subtracts a reserved height, saves the sizes and marks setup done, which
 * isSetupDone reads. Instance methods are reached through INSTANCE, since the constructor is
 * private.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Toast;
import app.prefs.PreferenceStore;

public final class AppUtils {

    /**
     * The only instance; the static isPhotoPackage uses it to call the instance method
     * getShortPackageName.
     */
    public static final AppUtils INSTANCE = new AppUtils();

    private AppUtils() {
    }

    /**
     * Returns the stored allowed flag, which is true when it was never written. When it is false,
     * the ad becomes due only after more than the configured minutes have passed since the last
     * show, and the flag is then written back as true.
     */
    public static boolean isAdDue(Context context, long currentTime) {
        SharedPreferences prefs = PreferenceStore.get(context);
        boolean storedAllowed = prefs.getBoolean(context.getString(ResourceIds.keyAdAllowed), true);
        int intervalInSeconds = context.getResources().getInteger(IntegerIds.adIntervalMinutes) * 60;

        boolean allowed = storedAllowed;
        if (!storedAllowed) {
            long savedTime = prefs.getLong(context.getString(ResourceIds.keyLastShownTime), 0);
            // Millisecond times become whole seconds. With a 5 minute interval (300 s), a gap of
            // 300999 ms gives 300 and is not due, while 301000 ms gives 301 and is due.
            long timeDiffSeconds = (currentTime - savedTime) / 1000;
            
            if (timeDiffSeconds > intervalInSeconds) {
                allowed = true;
                // Interval ho gaya, toh flag wapas true mark kar do
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(context.getString(ResourceIds.keyAdAllowed), true);
                editor.apply();
            } else {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Converts Density Independent Pixels to Physical Pixels
     */
    public static float dpToPx(Context context, float dp) {
        // For example, 16 dp at a density of 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Gets the saved scaling size
     */
    public static float getSavedScale(android.content.Context context) {
        SharedPreferences prefs = PreferenceStore.get(context);
        // This is the fallback used when no scale has been saved through saveDimensions.
        float defaultValue = context.getResources().getDimension(DimenIds.defaultScale);
        return prefs.getFloat(context.getString(ResourceIds.keyScale), defaultValue);
    }

    /**
     * Checks if the short package name is "photo"
     */
    public static boolean isPhotoPackage(android.content.Context con) {
        // Compares against the five characters that getShortPackageName cuts out, so it throws for
        // the same short names that method does.
        return "photo".equals(INSTANCE.getShortPackageName(con));
    }

    public static void showToast(Context context, String text) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Centres the toast on screen instead of the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Records a show at currentTime and decides whether the next ad may be shown. The allowed flag
     * is true only if more than the shown interval has passed since the previous show (the one
     * before the last), read before the history shifts.
     */
    public static boolean recordAdShown(Context context, long currentTime) {
        SharedPreferences prefs = PreferenceStore.get(context);
        long storedPrev = prefs.getLong(context.getString(ResourceIds.keyPreviousShownTime), 0);
        long storedTime = prefs.getLong(context.getString(ResourceIds.keyLastShownTime), 0);
        int intervalInSeconds = context.getResources().getInteger(IntegerIds.shownIntervalMinutes) * 60;
        
        // With a 10 minute interval (600 s) and the previous show 700 s ago, 700 > 600 gives true.
        // At 500 s ago the flag is stored as false, and isAdDue then waits on the ad interval.
        boolean isAllowed = (currentTime - storedPrev) / 1000 > intervalInSeconds;
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(ResourceIds.keyAdAllowed), isAllowed); 
        // Each time moves down one slot: previous to older, last to previous, and now to last.
        // These puts use the values loaded above, not values already in the editor.
        editor.putLong(context.getString(ResourceIds.keyOlderShownTime), storedPrev);
        editor.putLong(context.getString(ResourceIds.keyPreviousShownTime), storedTime);
        editor.putLong(context.getString(ResourceIds.keyLastShownTime), currentTime);
        editor.apply();
        
        return isAllowed;
    }

    /**
     * gif detect
     */
    public final boolean isGifType(String mimeType) {
        // A null mimeType throws here, and an empty one gives false. The match is a case-sensitive
        // substring test, so image/gif gives true.
        boolean isEmpty = mimeType.length() == 0;
        boolean result = false;
        if (!isEmpty) {
            result = mimeType.contains("gif");
        }
        return result;
    }

    /**
     * PNG detect
     */
    public final boolean isPngType(String mimeType) {
        // Same test as isGifType, with png as the substring.
        boolean isEmpty = mimeType.length() == 0;
        boolean result = false;
        if (!isEmpty) {
            result = mimeType.contains("png");
        }
        return result;
    }

    public final int incrementLaunchCount(Context context) {
        SharedPreferences prefs = PreferenceStore.get(context);
        SharedPreferences.Editor editor = prefs.edit();
        int currentCount = prefs.getInt(context.getString(ResourceIds.keyLaunchCount), 0);
        editor.putInt(context.getString(ResourceIds.keyLaunchCount), currentCount + 1);
        editor.apply();
        // apply updates the in-memory preferences at once, so this read returns currentCount + 1,
        // which is 1 on the first launch.
        return prefs.getInt(context.getString(ResourceIds.keyLaunchCount), currentCount);
    }

    public final DisplayMetrics getRealDisplayMetrics(final Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();

        // From API 30 the activity's own display is used; if it is null, the metrics come back
        // with their constructed defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null) {
                display.getRealMetrics(metrics);
            }
        } else { 
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics); 
        }
        return metrics;
    }

    public final int getGalleryMode(Context context) {
        // Reads the key that setGalleryMode writes, giving 0 when none was stored.
        return PreferenceStore.get(context).getInt(context.getString(ResourceIds.keyStoredCount), 0);
    }

    /**
     * Usable window height, without the system bars on API 30 and above
     */
    public final int getUsableHeight(Activity activity) {
        // System bar insets are taken even while the bars are hidden, so the result stays the same
        // as they show or hide. For example, a bounds height of 2400 with insets of 80 top and 48
        // bottom gives 2272.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().height()
                    - insets.top
                    - insets.bottom;
        } else {
            // Older versions return the display height from getMetrics, with no inset subtraction
            // here.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        }
    }

    public final int getUsableWidth(Activity activity) {
        // Same as getUsableHeight on the horizontal axis, subtracting the left and right bar
        // insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width()
                    - insets.left
                    - insets.right;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        }
    }

    public final String getShortPackageName(android.content.Context con) {
        String packageName = con.getPackageName();
        // Takes the characters at indices 6 to 10, so the result is always five long. A package
        // name shorter than 11 characters throws StringIndexOutOfBoundsException.
        String newPackageName = packageName.substring(6, 11);
        return newPackageName;
    }

    public final boolean isSetupDone(android.content.Context mContext) {
        android.content.res.Resources resources = mContext.getResources();
        android.content.Context applicationContext = mContext.getApplicationContext();
        // Reads through the application context; the flag stays false until storeLayoutMetrics has
        // committed.
        return PreferenceStore.get(applicationContext)
                .getBoolean(resources.getString(ResourceIds.keySetupDone), false); 
    }

    public final void saveDimensions(android.content.Context context, Float scale, Float  maxDimension) {
        SharedPreferences prefs = PreferenceStore.get(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The Float arguments are unboxed here, so a null throws NullPointerException.
        editor.putFloat(context.getString(ResourceIds.keyScale), scale);
        editor.putFloat(context.getString(ResourceIds.keyMaxDimension), maxDimension);
        // commit writes synchronously, unlike the apply used elsewhere.
        editor.commit();
    }

    public final void saveScreenSize(Activity activity) {
        // Width and height are measured on the activity's window, then stored through the
        // application context.
        storeLayoutMetrics(activity.getApplicationContext(), getUsableWidth(activity), getUsableHeight(activity));
    }

    public final void storeLayoutMetrics(android.content.Context mContext, int width, int height) {
        android.content.res.Resources resources = mContext.getResources();
        float reservedHeight;
        try {
            // Reserved height is the saved scale run through dpToPx, plus two dimension resources.
            // A scale of 50 at density 2 with dimensions of 120 and 80 px gives 300, so a height
            // of 2000 leaves 1700.
            reservedHeight = dpToPx(mContext.getApplicationContext(), getSavedScale(mContext.getApplicationContext())) +
                    resources.getDimension(DimenIds.reservedHeightPrimary) + resources.getDimension(DimenIds.reservedHeightSecondary);
        } catch (Resources.NotFoundException e) {
            // If any of those resources is missing, 300 px is used instead.
            reservedHeight = 300;
        }
        // Not clamped, so a height below the reserved amount gives a negative value; the int casts
        // below drop the fraction.
        float availableHeight = height - reservedHeight;
        float availableWidth = width;
        try {
            SharedPreferences prefs = PreferenceStore.get(mContext.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(resources.getString(ResourceIds.keyScreenWidth), width);
            editor.putInt(resources.getString(ResourceIds.keyScreenHeight), height);
            // The same available height is saved under both this key and the content height key.
            editor.putInt(resources.getString(ResourceIds.keyAvailableHeight), (int) availableHeight);
            editor.putInt(resources.getString(ResourceIds.keyContentWidth), (int) availableWidth);
            editor.putInt(resources.getString(ResourceIds.keyContentHeight), (int) availableHeight);
            // Setup is marked done in the same batch as the sizes, so isSetupDone turns true only
            // when everything here is committed.
            editor.putBoolean(resources.getString(ResourceIds.keySetupDone), true);
            // If getShortPackageName throws, the catch below is reached before commit, and nothing
            // from this batch is saved.
            editor.putString(resources.getString(ResourceIds.keyShortPackageName), getShortPackageName(mContext.getApplicationContext()));
            editor.commit();
        } catch (Exception e) {
        }
    }

    public final void setGalleryMode(Context context, int mode) {
        SharedPreferences prefs = PreferenceStore.get(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(ResourceIds.keyStoredCount), mode);
        // apply saves in the background; getGalleryMode reads the value back under the same key.
        editor.apply();
    }
}
