/*
 * Gives the info screen the current consent status and a way to show the consent form again
 * through a fresh ConsentManager. Both of the form's outcomes are folded into one closing path.
 */
package helper;

import android.app.Activity;

import app.common.ConsentManager;
import consent.ConsentInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The info screen's access to consent: the live status, and the form shown again on request.
 */
public final class GdprHelper {

    public int getStatus(Activity activity) {
        // Read fresh from the consent info on each call, not cached.
        return ConsentInfo.getInstance(activity).getConsentStatus();
    }

    /** onDismiss runs whenever the form closes or none is shown; onResult after a shown form. */
    public void showForm(Activity activity, Boolean askAgain, Function0<Unit> onDismiss,
            Function0<Unit> onResult) {
        ConsentManager manager = new ConsentManager();
        // Runs onDismiss then onResult and returns onResult's value. It is passed for both
        // accepted and dismissed, so the outcome does not change which callbacks run.
        Function0<Unit> closed = () -> {
            onDismiss.invoke();
            return onResult.invoke();
        };
        // askAgain is unboxed here, so it must not be null. When a form exists but is not shown,
        // because askAgain is false and consent is not REQUIRED, neither callback runs.
        manager.requestConsent(activity, askAgain, closed, closed);
        // With no form, requestConsent returns without calling back, so onDismiss is run here
        // instead; onResult is not run.
        if (manager.getConsentForm() == null) {
            onDismiss.invoke();
        }
    }
}
