// Stand-in for the consent SDK's form (the SDK is not served here). Shown, it is answered at once
// as a user who gives consent, and then dismissed.
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentForm {
    public interface OnDismissedListener {
        void onConsentFormDismissed();
    }

    private final ConsentInfo info;

    ConsentForm(ConsentInfo info) {
        this.info = info;
    }

    public void show(Activity activity, OnDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            info.setConsentStatus(ConsentInfo.OBTAINED);
            listener.onConsentFormDismissed();
        });
    }
}
