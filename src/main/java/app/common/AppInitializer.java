/*
 * Singleton that starts the Mobile Ads SDK and runs the given callback when its initialization
 * completes.
 */
package app.common;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Starts the ads SDK and calls back once it is ready.
 */
public final class AppInitializer {
    public static final AppInitializer INSTANCE = new AppInitializer();

    private AppInitializer() {
    }

    /**
     * The completion status is ignored; onReady runs as soon as the SDK reports that it is done.
     */
    public void initialize(Context context, Function0<Unit> onReady) {
        MobileAds.initialize(context, status -> onReady.invoke());
    }
}
