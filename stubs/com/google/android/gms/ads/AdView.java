// Stand-in for the Google Mobile Ads SDK's banner view: the SDK is not served here. An empty
// view group (inflatable from XML) that keeps its listener; a load reports no ad through it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Nothing is loading here, so pause, resume and destroy have nothing to do. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    /** No ad is served here: the listener hears "no fill" on the main thread. */
    public void loadAd(AdRequest request) {
        // Unlike the SDK, this makes no request at all, so every load fails the same way.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad"));
            }
        });
    }
}
