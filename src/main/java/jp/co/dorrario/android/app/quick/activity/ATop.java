/*
 * Runs the app's start screen, which sends the user to a gallery picker, the camera or an info
 * screen, and hosts a picker fragment and an optional banner ad. Gallery taps go to
 * ImageGridActivity or ACrop according to the stored gallery mode, and each of these hand-offs
 * finishes this screen. A camera capture writes to outputUri, and also to photoFile before Android
 * 10. onActivityResult then stores the resulting URI in preferences and opens ACrop, so both
 * fields are kept across recreation through onSaveInstanceState. The banner is built either
 * directly in onCreate or after MobileAds initialization, and the static topActivity lets other
 * screens finish this one.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import app.image.AppUtils;
import app.image.ColorIds;
import app.image.ConsentState;
import app.image.IntegerIds;
import common.PickerFragment;
import app.image.ResourceIds;
import app.image.ViewIds;
import databinding.TopBinding;
import app.prefs.PreferenceStore;
import util.AdsGate;
import util.ScaleConverter;

import java.io.File;
import java.util.Objects;

/**
 * Handles clicks for its own views; every view wired in bindClickListeners is routed through
 * onClick.
 */
public final class ATop extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Holds the most recent ATop, set in onCreate. ImageDetailActivity finishes the top screen
     * through this reference, and onDestroy clears it only while it still points to the instance
     * being destroyed.
     */
    public static Activity topActivity;
    /**
     * The single instance of the accessor pair over topActivity, used by onCreate and onDestroy.
     */
    public static final Companion2 Companion = new Companion2();
    private AdView adView = null;
    /**
     * Becomes false when isAdDue says no ad is due, when recordAdShown returns false, or when the
     * open count reaches maxAdOpens; onAdClosed then tears the banner down.
     */
    private boolean adAllowed = true;
    /**
     * Counts onAdOpened callbacks for this instance only and starts at zero each time the screen
     * is created.
     */
    private int adOpenCount = 0;

    /**
     * The capture target the camera app writes to. On Android 10 and later it is a MediaStore row;
     * before that it is a FileProvider or file URI. It is kept across recreation and set to null
     * after a capture whose result is not OK.
     */
    private Uri outputUri;
    /**
     * The DCIM file target, used only on the pre-Android 10 path; request 10002 turns it back into
     * a file URI.
     */
    private File photoFile;
    /**
     * True until recordLayoutSize runs on the first onPause, so the layout size is stored once per
     * instance.
     */
    private boolean layoutPending = true;
    private TopBinding binding;

    public ATop() { }

    private void setupStatusBar() {
        Window window = getWindow();
        window.setStatusBarColor(
                ContextCompat.getColor(this, ColorIds.statusBar));
    }

    /**
     * Inserts an image row with the given display name into the primary external volume under DCIM
     * and passes its content URI as the capture target, so the camera app writes straight into
     * MediaStore without a file path. The inserted URI is kept in outputUri so a capture that is
     * not OK can delete the row under request 10003.
     */
    private void launchCameraWithMediaStore(String photoFileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, photoFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        Uri collectionUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        outputUri = getContentResolver().insert(collectionUri, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, 10003);
    }

    /**
     * Computes the anchored adaptive banner size from the container's width in dp. Before layout
     * the container reports 0, so the full screen width is used instead; for example, 1080 px at
     * density 2.625 gives 411 dp.
     */
    private AdSize getAdSize() {
        DisplayMetrics metrics = AppUtils.INSTANCE.getRealDisplayMetrics(this);
        float density   = metrics.density;
        float adWidthPx = binding.adViewContainer.getWidth();
        if (adWidthPx == 0) {
            adWidthPx = metrics.widthPixels;
        }
        int adWidthDp = (int) (adWidthPx / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidthDp);
    }

    private void bindClickListeners() {
        findViewById(ViewIds.galleryButton).setOnClickListener(this);
        findViewById(ViewIds.galleryIcon).setOnClickListener(this);
        findViewById(ViewIds.galleryLabel).setOnClickListener(this);
        findViewById(ViewIds.cameraButton).setOnClickListener(this);
        findViewById(ViewIds.cameraIcon).setOnClickListener(this);
        findViewById(ViewIds.infoButton).setOnClickListener(this);
        findViewById(ViewIds.infoIcon).setOnClickListener(this);
    }

    /**
     * Chooses the capture path by API level. Above Android 9 (API 28) it takes the MediaStore
     * route with request 10003; otherwise it uses a file in the public DCIM directory with request
     * 10002. The file name is the current time in milliseconds plus .jpg.
     */
    private void launchCamera() {
        String photoFileName = System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            launchCameraWithMediaStore(photoFileName);
        } else {
            @SuppressWarnings("deprecation")
            File photoDirectory = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            photoFile = new File(photoDirectory, photoFileName);
            Uri localUri;
            // From Android 7 (API 24) a file URI may not be handed to another app. The file is
            // therefore wrapped by the FileProvider whose authority is the package name plus this
            // suffix; older versions pass the plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = getApplicationContext().getPackageName()
                        + ".jp.co.dorrario.android.app.quick.provider";
                localUri = FileProvider.getUriForFile(this, authority, photoFile);
            } else {
                localUri = Uri.fromFile(photoFile);
            }
            outputUri = localUri;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The flag lets the camera app write to the FileProvider URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 10002);
        }
    }

    /**
     * Opens ACrop with DirectToCropFromTop set. It is used after a capture, once the URI is in
     * preferences, and it finishes this screen.
     */
    private void openCropDirect() {
        Intent intent = new Intent(getApplicationContext(), ACrop.class);
        intent.putExtra("DirectToCropFromTop", true);
        startActivity(intent);
        finish();
    }

    /**
     * Passes the gallery mode chosen in onClick (1 or 2) to ACrop as SELECT_GALLERY_TYPE, then
     * finishes this screen.
     */
    private void openCrop(int preference) {
        Intent intent = new Intent(getApplicationContext(), ACrop.class);
        intent.putExtra("SELECT_GALLERY_TYPE", preference);
        startActivity(intent);
        finish();
    }

    /**
     * Gallery mode 0 leads here; this screen is finished once the grid starts.
     */
    private void openImageGrid() {
        Intent intent = new Intent(getApplicationContext(), ImageGridActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns early when isAdDue says no ad is due. Otherwise it sets the unit and size, installs
     * a listener that counts opens, and loads the ad. Each open calls recordAdShown and can turn
     * adAllowed off; while it is off, the next close removes the ad views from the holder so no
     * further banner shows.
     */
    private void loadBannerAd(RelativeLayout adHolder, String adUnitId) {
        adAllowed = AppUtils.isAdDue(
                getApplicationContext(), System.currentTimeMillis());
        if (!adAllowed) { return; }
        if (adView != null) {
            adView.setAdUnitId(adUnitId);
        }
        if (adView != null) {
            adView.setAdSize(getAdSize());
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() { }

                @Override
                public void onAdClosed() {
                    if (!adAllowed) {
                        if (adView != null) { adView.removeAllViews(); }
                        adHolder.removeAllViews();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) { }

                @Override
                public void onAdOpened() {
                    adOpenCount += 1;
                    adAllowed = AppUtils.recordAdShown(
                            getApplicationContext(),
                            System.currentTimeMillis());
                    // Example: with a maxAdOpens of 3, the third open sets adAllowed to false even
                    // if recordAdShown returned true.
                    if (adOpenCount >= getResources()
                            .getInteger(IntegerIds.maxAdOpens)) {
                        adAllowed = false;
                    }
                }
            });
        }
        if (adView != null) { adView.loadAd(adRequest); }
    }

    /**
     * Runs only when ConsentState.isConsentRequired returns true; otherwise no AdView is created
     * and adView stays null, which the null checks in loadBannerAd and onDestroy allow for. The ad
     * area's height is the saved scale passed through ScaleConverter, truncated to whole pixels.
     */
    private void setupBanner(RelativeLayout adsSpace, RelativeLayout adHolder, String adUnitId) {
        if (!ConsentState.isConsentRequired(this)) { return; }
        ViewGroup.LayoutParams adsSpaceLayout = adsSpace.getLayoutParams();
        float savedScale = AppUtils.getSavedScale(getApplicationContext());
        float heightScale = ScaleConverter.convert(savedScale);
        adsSpaceLayout.height = (int) heightScale;
        adView = new AdView(this);
        adHolder.addView(adView);
        loadBannerAd(adHolder, adUnitId);
    }

    /**
     * Stores the base layout size when both sides are positive. If the layout has not been
     * measured yet (0 width or height), the screen size is saved instead. Either way it runs at
     * most once, because layoutPending is cleared.
     */
    private void recordLayoutSize() {
        RelativeLayout baseLayout = findViewById(ViewIds.baseLayout);
        int width  = baseLayout.getWidth();
        int height = baseLayout.getHeight();
        if (height > 0 && width > 0) {
            AppUtils.INSTANCE.storeLayoutMetrics(
                    getApplicationContext(), width, height);
        } else {
            AppUtils.INSTANCE.saveScreenSize(this);
        }
        layoutPending = false;
    }

    /**
     * Writes the capture URI under the imageUriKey preference with commit, which writes
     * synchronously, so the value is stored before openCropDirect starts ACrop.
     */
    private void saveImageUri(Uri uri) {
        try {
            SharedPreferences prefs =
                    PreferenceStore.get(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            String key = getResources().getString(ResourceIds.imageUriKey);
            editor.putString(key, uri.toString());
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Adds the picker fragment only when none tagged ATop exists. After recreation the fragment
     * manager restores the earlier fragment, so that one is kept rather than replaced.
     */
    private void addFragment() {
        try {
            Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("ATop");
            if (existingFragment == null) {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                PickerFragment pickerFragment =
                        PickerFragment.newInstance(-1, "", true, 0, 0);
                fragmentTransaction.replace(ViewIds.fragmentContainer, pickerFragment, "ATop");
                fragmentTransaction.commit();
            }
        } catch (Exception e) { }
    }

    /**
     * Handles the two capture requests and the info screen. A capture that is not OK deletes the
     * MediaStore row (10003 only) and clears outputUri. An OK capture picks a URI: for 10002, the
     * file URI of photoFile, falling back to outputUri if that throws or comes out null or without
     * text; for 10003, outputUri itself. A usable URI is stored and ACrop opened; otherwise an
     * error toast is shown and the screen stays.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10002:
            case 10003:
                if (resultCode != RESULT_OK) {
                    // The MediaStore entry inserted for the capture is removed when nothing was taken
                    switch (requestCode) {
                        case 10003:
                            if (outputUri != null) {
                                getContentResolver().delete(outputUri, null, null);
                            }
                            break;
                    }
                    outputUri = null;
                    break;
                }
                if (resultCode != RESULT_CANCELED) {
                    Uri result = Uri.parse("");
                    switch (requestCode) {
                        case 10002:
                            try {
                                // photoFile is restored from saved state when the activity was
                                // recreated during capture; if it is still null the call throws
                                // and outputUri is used.
                                result = Uri.fromFile(photoFile);
                            } catch (Exception e) {
                                result = outputUri;
                            }
                            if (result == null || Objects.equals(result.toString(), "")) {
                                result = outputUri;
                            } else {
                                CharSequence s = result.toString();
                                int len = s.length();
                                if (len == 0) {
                                    result = outputUri;
                                }
                            }
                            break;
                        case 10003:
                            result = outputUri;
                            break;
                    }
                    if (result != null
                            && !Objects.equals(result.toString(), "")) {
                        CharSequence s = result.toString();
                        int len = s.length();
                        if (len != 0) {
                            saveImageUri(result);
                            openCropDirect();
                            // Leaves the switch so the error toast below is skipped.
                            break;
                        }
                    }
                    Context ctx     = getApplicationContext();
                    String message  = getString(ResourceIds.photoErrorMessage);
                    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                }
                break;
            // Request 10004 is the info screen started from onClick; coming back with anything but
            // RESULT_OK closes this screen as well.
            case 10004:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    /**
     * Gallery views branch on the stored gallery mode: 0 opens the image grid, 1 and 2 open ACrop
     * with that mode, and any other value does nothing. Camera views start a capture, and info
     * views open AInfo under request 10004.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.galleryButton
                || viewId == ViewIds.galleryIcon
                || viewId == ViewIds.galleryLabel) {
            int preference =
                    AppUtils.INSTANCE.getGalleryMode(this);
            switch (preference) {
                case 0:
                    openImageGrid();
                    break;
                case 1:
                    openCrop(1);
                    break;
                case 2:
                    openCrop(2);
                    break;
            }
        } else if (viewId == ViewIds.cameraButton
                || viewId == ViewIds.cameraIcon) {
            launchCamera();
        } else if (viewId == ViewIds.infoButton
                || viewId == ViewIds.infoIcon) {
            Context ctx = getApplicationContext();
            Intent intent = new Intent(ctx, AInfo.class);
            startActivityForResult(intent, 10004);
        }
    }

    /**
     * The binding is inflated before setupBanner or initAds touch its ad containers, and the
     * static top reference is set last. With request_by_prepare the banner waits for MobileAds
     * initialization; without it the banner is built at once.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The camera may outlive the instance that started it: its target comes back here.
        if (bundle != null) {
            outputUri = bundle.getParcelable("outputUri");
            photoFile = (File) bundle.getSerializable("photoFile");
        }
        binding = TopBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupStatusBar();
        boolean requestedByPrepare = false;
        try {
            requestedByPrepare = getIntent().getBooleanExtra("request_by_prepare", false);
        } catch (Exception e) {
        }

        if (requestedByPrepare) {
            initAds();
        } else {
            RelativeLayout adSpaceRelativeLayout =
                    binding.topAdsSpace;
            RelativeLayout adViewContainerRelativeLayout =
                    binding.adViewContainer;
            String bannerAdUnitId =
                    getString(ResourceIds.adTopBannerId);
            setupBanner(adSpaceRelativeLayout, adViewContainerRelativeLayout, bannerAdUnitId);
        }
        bindClickListeners();
        addFragment();
        Companion.setTopActivity(this);
    }

    /**
     * Saves the capture target so onActivityResult can still find the photo if the system
     * recreated this screen while the camera was open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("outputUri", outputUri);
        outState.putSerializable("photoFile", photoFile);
    }

    /**
     * Destroys the AdView first, when one was created, so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) { adView.destroy(); }
        // Only this instance's own registration is finished and cleared; a newer top screen that
        // registered since stays.
        Activity registeredTop =
                Companion.getTopActivity();
        if (registeredTop == this) {
            registeredTop.finish();
            Companion.setTopActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Records the layout size on the first pause only; recordLayoutSize handles the case where the
     * layout is still unmeasured.
     */
    @Override
    protected void onPause() {
        if (layoutPending) { recordLayoutSize(); }
        super.onPause();
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    protected void onStart() { super.onStart(); }

    /**
     * Initializes the Mobile Ads SDK. In its completion callback it builds the banner and passes
     * the stored ads-enabled flag to AdsGate; the flag is false when it is absent or the read
     * throws.
     */
    private void initAds() {
        MobileAds.initialize(this, initializationStatus -> {
            // 1) Banner
            RelativeLayout adsSpace = binding.topAdsSpace;
            RelativeLayout adHolder = binding.adViewContainer;
            String bannerAdUnitId =
                    getString(ResourceIds.adTopBannerId);
            setupBanner(adsSpace, adHolder, bannerAdUnitId);
            // 2) Pass the stored ads setting on to the gate
            boolean allowAds = false;
            try {
                SharedPreferences preferences =
                        PreferenceStore.get(this);
                allowAds = preferences.getBoolean(
                        getString(ResourceIds.adsEnabledKey),
                        false);
            } catch (Exception e) { }
            AdsGate gate = AdsGate.INSTANCE;
            gate.setEnabled(allowAds);
        });
    }

    /**
     * Accessors over the static topActivity; the private constructor leaves Companion as the only
     * instance.
     */
    public static final class Companion2 {
        private Companion2() { }

        public final Activity getTopActivity() {
            return topActivity;
        }

        public final void setTopActivity(Activity activity) {
            topActivity = activity;
        }
    }
}
