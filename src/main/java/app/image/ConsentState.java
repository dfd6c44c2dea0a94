/*
 * Stores consent-related integers in PreferenceStore preferences and combines them in
 * isConsentRequired. Each getter supplies its own default when the key is absent: 12 for the ad
 * limit, 2 for the region and -24 for the consent status. A status of -24 therefore marks one that
 * was never stored.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import app.prefs.PreferenceStore;
import consent.ConsentInfo;

public abstract class ConsentState {

    public static int getAdLimit(Context context) {
        int defaultCount = 12;
        return PreferenceStore.get(context).getInt(context.getString(ResourceIds.keyAdLimit), defaultCount);
    }

    public static int getRegionType(Context context) {
        int defaultRegion = 2;
        return PreferenceStore.get(context).getInt(context.getString(ResourceIds.keyRegionType), defaultRegion);
    }

    public static int getConsentStatusCode(Context context) {
        int defaultStatus = -24;
        return PreferenceStore.get(context).getInt(context.getString(ResourceIds.keyConsentStatus), defaultStatus);
    }

    public static void setConsentStatusCode(Context context, int code) {
        SharedPreferences prefs = PreferenceStore.get(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(ResourceIds.keyConsentStatus), code);
        editor.apply();
    }

    /**
     * Decides from the stored status, then the saved limit and region,
     * and last from the live consent status (which is stored when it is 1 or 3).
     */
    public static boolean isConsentRequired(Context context) {
        boolean isRequired;
        int status = getConsentStatusCode(context);

        // -24 and 0 fall through to the later checks. 1 and 3 return true and 2 returns false at
        // once. Any other code sets required and skips the checks below, so it returns true.
        switch (status) {
            case -24:
            case 0:
                isRequired = false;
                break;
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return true;
            default:
                isRequired = true;
                break;
        }

        if (!isRequired) {
            int count = getAdLimit(context);
            int region = getRegionType(context);
            // Only limit 10 paired with region 1 forces true; the defaults 12 and 2 never do.
            if (count == 10 && region == 1) {
                return true;
            }
        }

        if (!isRequired) {
            try {
                // Storing 1 or 3 makes later calls return true from the switch without asking
                // ConsentInfo again.
                int serverStatus = ConsentInfo.getInstance(context).getConsentStatus();
                if (serverStatus == 1 || serverStatus == 3) {
                    setConsentStatusCode(context, serverStatus);
                    isRequired = true;
                }
            } catch (Exception e) {
                // If the live lookup throws, consent is reported as not required.
                return false;
            }
        }
        return isRequired;
    }
}
