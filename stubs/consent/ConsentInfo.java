// Stand-in for the consent SDK's consent information (the SDK is not served here). It answers as
// for a user outside the EEA: status 1 (not required) and no form. Only a test's own call sets
// another status or a form.
package consent;

import android.content.Context;

public final class ConsentInfo {
    public static final int UNKNOWN = 0;
    public static final int NOT_REQUIRED = 1;
    public static final int REQUIRED = 2;
    public static final int OBTAINED = 3;

    private static ConsentInfo instance;

    private int consentStatus = NOT_REQUIRED;
    private boolean formAvailable;

    private ConsentInfo() {
    }

    public static synchronized ConsentInfo getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInfo();
        }
        return instance;
    }

    /** For a test's own call only. */
    public static synchronized void setForTest(int consentStatus, boolean formAvailable) {
        getInstance(null).consentStatus = consentStatus;
        instance.formAvailable = formAvailable;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    /** The form, or null when none is available. */
    public ConsentForm getConsentForm() {
        return formAvailable ? new ConsentForm(this) : null;
    }

    void setConsentStatus(int consentStatus) {
        this.consentStatus = consentStatus;
    }
}
