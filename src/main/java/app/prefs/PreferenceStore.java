/*
 * Static-only holder whose get returns the default shared preferences of the given context; the
 * private constructor prevents instances.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preference file: every screen reads what another wrote, so all of them go
 * through the default shared preferences.
 */
public final class PreferenceStore {
    private PreferenceStore() {
    }

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
