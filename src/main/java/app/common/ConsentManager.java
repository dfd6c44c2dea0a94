/*
 * Fetches the consent info and form for an activity and, when the rules call for it, shows the
 * form. When the form closes, the result is routed to one of two callbacks by the status at that
 * moment. The info and form from the last request stay in fields for the getters.
 */
package app.common;

import android.app.Activity;

import consent.ConsentForm;
import consent.ConsentInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The app's wrapper over the consent SDK. The form is shown when consent is required, or always
 * when asked again; with no form nothing is called back, and the caller's timeout goes on.
 */
public final class ConsentManager {
    private ConsentInfo consentInformation;
    private ConsentForm consentForm;

    public void requestConsent(Activity activity, boolean askAgain, Function0<Unit> onAccepted,
            Function0<Unit> onDismissed) {
        // Both are kept so the getters report what the last request used; they are null before the
        // first call.
        consentInformation = ConsentInfo.getInstance(activity);
        consentForm = consentInformation.getConsentForm();
        if (consentForm == null
                || (!askAgain && consentInformation.getConsentStatus() != ConsentInfo.REQUIRED)) {
            return;
        }
        consentForm.show(activity, () -> {
            // The status is read after the form closes: OBTAINED counts as accepted, and anything
            // else as dismissed.
            if (consentInformation.getConsentStatus() == ConsentInfo.OBTAINED) {
                onAccepted.invoke();
            } else {
                onDismissed.invoke();
            }
        });
    }

    public ConsentForm getConsentForm() {
        return consentForm;
    }

    public ConsentInfo getConsentInformation() {
        return consentInformation;
    }
}
