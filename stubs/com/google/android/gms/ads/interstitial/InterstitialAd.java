// Stand-in for the Google Mobile Ads SDK's interstitial (the SDK is not served here). A load
// reports no ad unless a test has called setAvailableForTest(true); a shown ad is closed at once,
// as a user who dismisses it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static boolean availableForTest;

    private FullScreenContentCallback callback;

    /** For a test's own call only: whether the next loads find an ad. */
    public static void setAvailableForTest(boolean available) {
        availableForTest = available;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        // The context, ad unit ID and request are ignored, whereas the SDK sends the request for
        // that ad unit.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (availableForTest) {
                loadCallback.onAdLoaded(new InterstitialAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * With no callback set, nothing happens here, whereas the SDK still displays the ad.
     */
    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
