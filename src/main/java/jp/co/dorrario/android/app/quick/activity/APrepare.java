/*
 * Launch screen that waits for consent and a storage permission, then forwards to the crop screen
 * if it was opened with an image uri, or to the top screen otherwise. onCreate starts a consent
 * request and a delayed timeout. Either consent callback calls markReady, and onTimeout may call
 * tryStart when no consent form is available; startPending lets only the first call act. tryStart
 * either proceeds or asks for the permission that fits the API level. The permission result, the
 * rationale button and the return from app settings each lead back to proceed or to another
 * request. The screen finishes itself after launching the next one.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.AppInitializer;
import app.common.ConsentManager;
import app.image.AppUtils;
import app.image.ResourceIds;
import app.image.ViewIds;

import app.ui.player.PrepareBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public final class APrepare extends Activity implements View.OnClickListener {

    public static final Companion Companion = new Companion(null);

    private static final String[] writeStoragePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] readStoragePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] mediaImagesPermissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};

    private PrepareBinding binding;
    private ConsentManager consentManager;
    private boolean firstRun = true;
    private boolean permissionsGranted;
    private boolean ready;
    /**
     * One-shot flag that is true until tryStart first runs, so consent and the timeout cannot both
     * start the app.
     */
    private boolean startPending = true;
    private boolean skipped;
    private Uri imageUri;
    /**
     * Result of readIntentUri, cached in onCreate; proceed reads it to choose between the crop and
     * top screens.
     */
    private boolean hasImageUri;
    private Runnable timeoutRunnable;
    /**
     * Main-looper handler, so the timeout runs on the UI thread and can be cancelled in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Request code for the settings screen; onActivityResult matches on it.
     */
    private final int settingsRequestCode = 2222;

    /**
     * Called from both consent callbacks. Setting ready also stops a later onTimeout from calling
     * tryStart.
     */
    private final void markReady() {
        ready = true;
        tryStart();
    }

    private final void tryStart() {
        if (!startPending) {
            return;
        }
        // Cleared before any work, so a later call from another path returns at the guard above.
        startPending = false;
        // Analytics collection is switched on here, once the consent step has ended or timed out.
        FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);
        if (permissionsGranted) {
            proceed();
        } else {
            requestPermissions();
        }
    }

    /**
     * Resets imageUri, then tries EXTRA_STREAM from the extras and falls back to the intent's data
     * uri. An exception in either step is logged and leaves the uri null for that step. Returns
     * true when either source gave a uri.
     */
    private final boolean readIntentUri() {
        imageUri = null;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Object stream = extras.get("android.intent.extra.STREAM");
                // The extra is parsed from its toString form, so a Uri extra goes through its
                // string representation.
                if (stream != null) imageUri = Uri.parse(stream.toString());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imageUri == null) {
            try {
                imageUri = getIntent().getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imageUri != null;
    }

    private final void bindClickListeners() {
        View rationaleOkButton = findViewById(ViewIds.rationaleOkButton);
        rationaleOkButton.setOnClickListener(this);
        View openSettingsButton = findViewById(ViewIds.openSettingsButton);
        openSettingsButton.setOnClickListener(this);
        View closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this);
    }

    private final void createTimeoutRunnable() {
        // Stored in a field so that onDestroy can remove this same instance.
        timeoutRunnable = () -> onTimeout(this);
    }

    // Starts without waiting for consent unless a consent form is available.
    private static final void onTimeout(APrepare self) {
        // A form counts as available only when a form object exists and the consent information
        // also reports one.
        boolean formAvailable = false;
        if (self.consentManager.getConsentForm() != null) {
            formAvailable = self.consentManager.getConsentInformation().isConsentFormAvailable();
        }
        if (!formAvailable) {
            // When consent has already finished, tryStart has already run and nothing is left to
            // do.
            if(!self.ready) {
                self.skipped = true;
                self.tryStart();
            }
        }
    }

    private final void openCrop() {
        AppUtils appUtils = AppUtils.INSTANCE;
        // Screen size is saved only while isSetupDone reports false.
        if(!appUtils.isSetupDone(getApplicationContext())) {
            appUtils.saveScreenSize(this);
        }
        try {
            // Initialisation failures are swallowed, so the crop screen still opens.
            AppInitializer.INSTANCE.initialize(this, NoOpCallback.instance);
        } catch (Exception ignored) { }
        // launchCrop adds no extras to its intent; the uri is handed on through this preference.
        saveImageUri(imageUri);
        launchCrop();
    }

    private final void launchCrop() {
        Intent intent = new Intent(getApplicationContext(), ACrop.class);
        startActivity(intent);
        finish();
    }

    private final void launchTop() {
        Intent intent = new Intent(getApplicationContext(), ATop.class);
        intent.putExtra("request_by_prepare", true);
        startActivity(intent);
        finish();
    }

    private final void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // A package uri for this app opens its own details page; the result returns with
        // settingsRequestCode.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, settingsRequestCode);
    }

    private final void requestPermissions() {
        // API 33 and up asks for READ_MEDIA_IMAGES, API 29 to 32 for READ_EXTERNAL_STORAGE, and
        // older levels for WRITE_EXTERNAL_STORAGE. Request code 10 is matched in
        // onRequestPermissionsResult.
        String[] permissions = Build.VERSION.SDK_INT >= 33 ? mediaImagesPermissions : Build.VERSION.SDK_INT > 28 ? readStoragePermissions : writeStoragePermissions;
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 10);
    }

    /**
     * Uses the same API split as requestPermissions, except that API 22 and below always counts as
     * granted. A checkSelfPermission result of 0 is PERMISSION_GRANTED, and each loop stops at the
     * first missing permission.
     */
    private final boolean hasStoragePermission() {
        boolean allOk = true;
        String[] permissions;

        if (Build.VERSION.SDK_INT >= 33) {
            permissions = mediaImagesPermissions;
            for (String perm : permissions) {
                allOk = androidx.core.content.ContextCompat.checkSelfPermission(getBaseContext(), perm) == 0;
                if (!allOk) {
                    break;
                }
            }
        } else if (Build.VERSION.SDK_INT > 28) {
            permissions = readStoragePermissions;
            for (String perm : permissions) {
                allOk = androidx.core.content.ContextCompat.checkSelfPermission(getBaseContext(), perm) == 0;
                if (!allOk) {
                    break;
                }
            }
        } else if (Build.VERSION.SDK_INT < 23) {
            // Permissions are granted at install time before API 23.
        } else {
            permissions = writeStoragePermissions;
            for (String perm : permissions) {
                allOk = androidx.core.content.ContextCompat.checkSelfPermission(getBaseContext(), perm) == 0;
                if (!allOk) {
                    break;
                }
            }
        }
        return allOk;
    }

    private final void saveAdDimensions() {
        // Stores the banner height plus 15 and the bare height; a banner 60 high gives 75 and 60.
        AppUtils.INSTANCE.saveDimensions(getApplicationContext(), getAdSize().getHeight() + 15f, (float) getAdSize().getHeight());
    }

    private final AdSize getAdSize() {
        DisplayMetrics metrics = AppUtils.INSTANCE.getRealDisplayMetrics(this);
        float density = metrics.density;
        float adWidthPixels = binding.adContainer.getWidth();
        // During onCreate the container has not been laid out, so its width is 0 and the screen
        // width is used instead.
        if(adWidthPixels == 0.0f) {
            adWidthPixels = metrics.widthPixels;
        }
        // Converts pixels to dp: 1080 px at density 2.625 gives 411, truncated from 411.43. That
        // is the width the adaptive banner call takes.
        int adWidth = (int) (adWidthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        return adSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PrepareBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        consentManager = new ConsentManager();
        // Accepted and dismissed consent both end in markReady, so either outcome starts the app.
        class OnConsentAccepted extends Lambda implements Function0 {
            OnConsentAccepted() { super(0); }
            public final void onConsent() { markReady(); }
            @Override
            public Object invoke() {
                onConsent();
                return Unit.INSTANCE;
            }
        }
        class OnConsentDismissed extends Lambda implements Function0 {
            OnConsentDismissed() { super(0); }
            public final void onConsent() { markReady(); }
            @Override
            public Object invoke() {
                onConsent();
                return Unit.INSTANCE;
            }
        }
        consentManager.requestConsent(this, false,
                        new OnConsentAccepted(),
                        new OnConsentDismissed());

        permissionsGranted = hasStoragePermission();
        hasImageUri = readIntentUri();
        saveAdDimensions();
        bindClickListeners();
        createTimeoutRunnable();

        // When the gallery mode is 0 the wait for consent is 12 s; otherwise it is 5 s.
        int timeoutSec = AppUtils.INSTANCE.getGalleryMode(this) == 0 ? 12 : 5;
        // If the screen is still waiting when this fires, onTimeout decides whether to start
        // without consent. Gallery mode 0 gives 12 * 1000 = 12000 ms.
        handler.postDelayed(timeoutRunnable, timeoutSec * 1000L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Permission is rechecked here because the user may have changed it in settings.
        if (requestCode == settingsRequestCode) {
            if (Build.VERSION.SDK_INT >= 23) {
                permissionsGranted = hasStoragePermission();
                if (permissionsGranted) {
                    proceed();
                } else {
                    requestPermissions();
                }
            }
            // The denied layout is hidden whatever the new permission state, including below API
            // 23, where nothing is rechecked.
            View deniedLayout = findViewById(ViewIds.deniedLayout);
            deniedLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            // Every entry must be 0 (granted). An empty array leaves allOk true and is treated as
            // granted.
            int length = grantResults.length;
            boolean allOk = true;
            for (int i = 0; i < length; i++) {
                allOk = grantResults[i] == 0;
                if (!allOk) {
                    break;
                }
            }
            if (allOk) {
                permissionsGranted = true;
                proceed();
            } else {
                // Picks the same permission that requestPermissions asked for on this API level.
                int perms = Build.VERSION.SDK_INT >= 33 ? 1 :Build.VERSION.SDK_INT > 28?2:3;
                String applyPerms = perms == 1 ? "android.permission.READ_MEDIA_IMAGES" : perms == 2 ? "android.permission.READ_EXTERNAL_STORAGE" : "android.permission.WRITE_EXTERNAL_STORAGE";
                allOk = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, applyPerms);
                // A true rationale answer shows the explanation layout; false shows the denied
                // layout.
                findViewById(allOk? ViewIds.rationaleLayout : ViewIds.deniedLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.rationaleOkButton) {
            findViewById(ViewIds.rationaleLayout).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 23) {
                // Rechecks before asking, so a grant made in the meantime skips the system dialog.
                permissionsGranted = hasStoragePermission();
                if (permissionsGranted) {
                    proceed();
                } else {
                    requestPermissions();
                }
            }
        } else if (id == ViewIds.openSettingsButton) {
            openAppSettings();
        } else if (id == ViewIds.closeButton) {
            exitApp();

        }
    }

    private final void proceed() {
        // Uses the value that readIntentUri cached in onCreate.
        if(this.hasImageUri) {
            openCrop();
        } else {
            launchTop();
        }
    }

    private final void saveImageUri(Uri uri) {
        try {
            SharedPreferences prefs = app.prefs.PreferenceStore.get(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            Resources resources = getResources();
            String key = resources.getString(ResourceIds.imageUriKey);
            editor.putString(key, String.valueOf(uri));
            // commit writes synchronously, so the value is stored before launchCrop starts the
            // next screen; any failure is ignored.
            editor.commit();
        } catch (Exception ignored) { }
    }

    @Override
    protected void onDestroy() {
        // A timeout still waiting would start the next screen after the user has left.
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false without calling super.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        exitApp();
        return true;
    }

    private final void exitApp() {
        finish();
    }

    /**
     * Empty companion holder; the marker constructor only delegates to the private one.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
