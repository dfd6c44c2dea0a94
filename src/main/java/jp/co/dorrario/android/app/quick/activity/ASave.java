/*
 * Shows the screen after an image is saved, where the user can close it, confirm with RESULT_OK,
 * or share the image whose URI arrives in the launching intent. onCreate inflates the layout
 * binding and sets up a banner ad, but only when ConsentState reports that consent is required. It
 * then hides the status bar, reads the image URI and rating flag, and adds one to a stored launch
 * counter. If asked, it shows a rating dialog before the click handlers are bound. The ad listener
 * and the static accessors at the end share the adsAllowed and adOpenCount fields.
 */
package jp.co.dorrario.android.app.quick.activity;

import app.prefs.PreferenceStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.image.AppUtils;
import app.image.ConsentState;
import app.image.IntegerIds;
import app.image.ResourceIds;
import app.image.ViewIds;

import app.ui.player.SaveBinding;

import util.ScaleConverter;

/**
 * 保存ダイアログクラス
 */
public final class ASave extends Activity implements View.OnClickListener {

    /** イメージファイルURI */
    private String imageUri;
    /** 星評価ダイアログを表示するかどうか */
    private boolean showRating;
    /** 広告の表示可否 */
    private boolean adsAllowed = true;
    /** 広告を開いた回数 */
    private int adOpenCount;

    // Admob
    /** バナー広告用 */
    private AdView adView;
    /**
     * Assigned in onCreate before setupAds runs, which matters because createAdSize reads
     * binding.adViewContainer.
     */
    private SaveBinding binding;

    /**
     * Admob広告サイズの設定
     */
    private AdSize createAdSize() {
        DisplayMetrics displayMetrics = AppUtils.INSTANCE.getRealDisplayMetrics(this);
        float density = displayMetrics.density;
        // A container that has not been laid out yet reports width 0, as it does during onCreate,
        // so the full screen width is used instead; pixels are divided by density to get dp, e.g.
        // 1080 px at density 3.0 gives 360 dp.
        int adWidth = (int) ((binding.adViewContainer.getWidth() == 0 ? displayMetrics.widthPixels : binding.adViewContainer.getWidth()) / density);
        // The anchored adaptive size picks a banner height suited to that dp width in the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * リスナーを設定する
     *
     */
    private void bindClickListeners() {
        // Every ID bound here is matched in onClick, where the area, button and text of one action
        // fall into the same branch.
        findViewById(ViewIds.save_done_area).setOnClickListener(this);
        findViewById(ViewIds.save_close_area).setOnClickListener(this);

        findViewById(ViewIds.save_share_button).setOnClickListener(this);
        findViewById(ViewIds.save_close_button).setOnClickListener(this);

        findViewById(ViewIds.save_done_button).setOnClickListener(this);
        findViewById(ViewIds.save_share_text).setOnClickListener(this);
        findViewById(ViewIds.save_close_text).setOnClickListener(this);
        findViewById(ViewIds.save_done_text).setOnClickListener(this);
    }


    /**
     * 市場を起動する
     */
    private boolean openMarketPage() {
        boolean success = false;
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * バナー広告を読み込む
     */
    private void loadBannerAd(RelativeLayout adViewContainer, String adUnitId) {
        // Asks AppUtils whether an ad is due at the current time; when it is not, no request is
        // made and the AdView that setupAds added stays empty.
        adsAllowed = AppUtils.isAdDue(getApplicationContext(), System.currentTimeMillis());
        if (!adsAllowed) {
            return;
        }

        if (adView != null) {
            adView.setAdUnitId(adUnitId);
        }

        if (adView != null) {
            // The size is computed at this moment, so it uses whatever width the container has
            // when loading starts.
            adView.setAdSize(createAdSize());
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        if (adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {
                    // While adsAllowed is still true the banner is kept; once onAdOpened has
                    // cleared the flag, closing the ad removes the banner's views from both the
                    // AdView and its container.
                    if (isAdsAllowed(ASave.this)) {
                        return;
                    }

                    if (adView != null) {
                        adView.removeAllViews();
                    }
                    adViewContainer.removeAllViews();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                }

                @Override
                public void onAdOpened() {
                    // Each open is recorded through AppUtils.recordAdShown, and its result becomes
                    // adsAllowed; reaching the ad_max_open_count value forces the flag false
                    // anyway, e.g. with a limit of 3 the third open disables ads.
                    adOpenCount++;
                    adsAllowed = AppUtils.recordAdShown(getApplicationContext(), System.currentTimeMillis());
                    if (adOpenCount >= getResources().getInteger(IntegerIds.ad_max_open_count)) {
                        adsAllowed = false;
                    }
                }

            });
        }

        if (adView != null) {
            // The request is sent only after the unit ID, size and listener are set, so all
            // callbacks from this load reach the listener above.
            adView.loadAd(adRequest);
        }
    }

    /**
     * 星評価ダイアログを表示する
     */
    private void showRatingDialog() {
        // The dialog uses the Material dialog theme through a wrapper, whatever theme the activity
        // itself has.
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog));
        adb.setTitle(getString(ResourceIds.rating_dialog_title));
        adb.setMessage(getString(ResourceIds.rating_dialog_message));
        adb.setPositiveButton(getString(ResourceIds.rating_dialog_rate), (dialog, which) -> {
            // 星評価に進む
            saveRatingShown(false);
            openMarketPage();
        });
        // "Later" has no listener, so it only closes the dialog and leaves the preference
        // untouched.
        adb.setNeutralButton(getString(ResourceIds.rating_dialog_later), null);
        // "Never" stores the same false value as rating does, but does not open the store.
        adb.setNegativeButton(getString(ResourceIds.rating_dialog_never), (dialog, which) -> saveRatingShown(false));
        adb.create();
        adb.show();
    }

    /**
     * 広告をセットアップ
     */
    private void setupAds(RelativeLayout adViewSpace, RelativeLayout adViewContainer, String adUnitId) {
        // With no consent required, no AdView is created and adView stays null, which the null
        // check in onDestroy relies on.
        if (!ConsentState.isConsentRequired(this)) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = adViewSpace.getLayoutParams();
        // The params are changed in place while still in onCreate, so the saved scale, converted
        // by ScaleConverter, sets the height of the reserved space at its first layout.
        layoutParams.height = (int) ScaleConverter.convert(AppUtils.getSavedScale(getApplicationContext()));

        adView = new AdView(this);
        // The AdView is attached to its container before loading, so createAdSize reads the width
        // of that container.
        adViewContainer.addView(adView);
        loadBannerAd(adViewContainer, adUnitId);
    }

    /**
     * 星評価ダイアログが既に表示されたのかを保存する
     *
     * @param isShown 状態
     */
    private void saveRatingShown(boolean isShown) {
        try {
            // Any failure in reading or writing preferences is swallowed; apply() saves
            // asynchronously.
            SharedPreferences sp = PreferenceStore.get(getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(getString(ResourceIds.pref_key_rating_shown), isShown);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * 起動回数を1加算する
     */
    private void incrementLaunchCount() {
        try {
            SharedPreferences sp = PreferenceStore.get(getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            // Missing values read as 0, so the first launch stores 1.
            int launchCount = sp.getInt(getString(ResourceIds.pref_key_launch_count), 0);
            launchCount++;
            editor.putInt(getString(ResourceIds.pref_key_launch_count), launchCount);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * イメージをシェアする
     */
    private void shareImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        intent.putExtra(Intent.EXTRA_TEXT, "by " + getString(ResourceIds.app_name) + " (Android App)");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Wrapping the intent in a chooser always shows the share_chooser_title picker; if
            // starting it throws, a share_failed_message toast is shown and the screen stays open.
            startActivity(Intent.createChooser(intent, getResources().getText(ResourceIds.share_chooser_title)));
        } catch (Exception e) {
            AppUtils.showToast(getApplicationContext(), getString(ResourceIds.share_failed_message));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = SaveBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 広告を表示する
        setupAds(binding.saveAdsSpace, binding.adViewContainer, getString(ResourceIds.ad_save_banner_id));

        // 全画面表示
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the status bar is hidden through the insets controller; older versions
            // use FLAG_FULLSCREEN.
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Intent情報を取得
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because the result of getExtras() is used
        // without a check.
        imageUri = extras.getString("SEND_IMAGE_URI");
        showRating = getIntent().getBooleanExtra("SEND_AKE_RATING", false);

        // Runs on every onCreate, so an activity that is recreated counts as another launch.
        incrementLaunchCount();

        if (showRating) {
            showRatingDialog();
        }

        bindClickListeners();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The AdView is destroyed before super.onDestroy; the check is needed because setupAds may
        // have returned before creating it.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        System.gc();
    }

    /**
     * {@inheritDoc}
     * ボタン押下判定。
     */
    @Override
    public void onClick(View v) {
        // The close paths finish without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        if (v.getId() == ViewIds.save_close_button || v.getId() == ViewIds.save_close_text || v.getId() == ViewIds.save_close_area) {
            finish();
        } else if (v.getId() == ViewIds.save_done_button || v.getId() == ViewIds.save_done_text || v.getId() == ViewIds.save_done_area) {
            Intent intent = new Intent();
            // Done returns RESULT_OK with an empty intent, so no data goes back to the caller.
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == ViewIds.save_share_button || v.getId() == ViewIds.save_share_text) {
            // Sharing leaves this screen open.
            shareImage();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like close; other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * These static accessors read and write the per-instance ad state; the banner's onAdClosed
     * reads the flag through isAdsAllowed.
     */
    public static final AdView getAdView(ASave activity) {
        return activity.adView;
    }

    public static final int getAdOpenCount(ASave activity) {
        return activity.adOpenCount;
    }

    public static final boolean isAdsAllowed(ASave activity) {
        return activity.adsAllowed;
    }

    public static final void setAdsAllowed(ASave activity, boolean adsAllowed) {
        activity.adsAllowed = adsAllowed;
    }

    public static final void setAdOpenCount(ASave activity, int adOpenCount) {
        activity.adOpenCount = adOpenCount;
    }
}
