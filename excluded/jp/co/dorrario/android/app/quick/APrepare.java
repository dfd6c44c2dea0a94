/*
 * Startup screen that decides where the app goes next once ad consent and storage permission are
 * settled. onCreate reads the storage permission state and any shared image URI, sets the banner
 * position, asks the consent SDK for the user's status and posts a 3-second timeout. Either a
 * consent outcome (through setConsentHandled) or the timeout calls proceedOnce, which opens the
 * crop screen or the top screen if permission is held, or otherwise requests it. Permission
 * results, the deny-layout buttons and the return from the settings app all re-enter through
 * continueAfterPermission or requestStoragePermission. The flags canNavigate, consentHandled and
 * consentFormPending, shared between the consent callbacks and the timeout, keep navigation from
 * running twice.
 */
package jp.co.dorrario.android.app.quick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Prepareクラス
 */
public final class APrepare extends Activity implements View.OnClickListener {

    // ************************************
    // #region constant
    // ************************************
    private static final String[] writePermissions
        = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Requested and checked on API levels above P (29 and later); writePermissions is used below
     * that. Each array holds a single permission.
     */
    private static final String[] readPermissions
        = { Manifest.permission.READ_EXTERNAL_STORAGE };
    /**
     * Request code for the app-details settings screen opened by openAppSettings; onActivityResult
     * matches it to know the user is back from settings.
     */
    private final int settingsRequestCode = 2222;

    // #endregion constant

    // ************************************
    // #region field
    // ************************************
    private boolean hasPermission;
    /**
     * Filled by readImageUriFromIntent in onCreate and saved to preferences just before the crop
     * screen starts.
     */
    private Uri imageUri;
    /**
     * Chooses the destination in continueAfterPermission: true goes to the crop screen, false goes
     * to the top screen.
     */
    private boolean hasImageUri;
    /**
     * One-shot guard: proceedOnce clears it on its first call and nothing sets it back, so a
     * consent result that arrives after the timeout has already proceeded is ignored.
     */
    private boolean canNavigate = true;

    /**
     * Held so onConsentFormLoaded can show the form and the timeout can see whether it is on
     * screen.
     */
    private ConsentForm consentForm;

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable timeoutRunnable;
    /**
     * Set only by the timeout when consent was still unresolved; once set, a later UNKNOWN consent
     * status no longer builds a form.
     */
    private boolean consentFormPending;
    /**
     * Set by setConsentHandled; the timeout checks it so it does not proceed a second time.
     */
    private boolean consentHandled;

    /**
     * Defaults to true, so if the location lookup throws, the user is treated as in the EEA or
     * unknown.
     */
    private boolean isEeaLocation = true;

    /**
     * Raw map from boxed view id to View, created on first use in findCachedView.
     */
    private HashMap viewCache;
    // #endregion field

    // ************************************
    // #region methods
    // ************************************

    private void proceedOnce() {

        // Called from both setConsentHandled and the timeout; whichever arrives first navigates
        // and every later call returns here.
        if (!canNavigate) {
            return;
        }
        canNavigate = false;

        // 写真一覧表示のパーミッションチェック
        if (hasPermission) {
            // Permission was already granted in onCreate, so navigation starts at once.
            continueAfterPermission();
            return;
        } else {
            // Without permission the flow pauses here; it resumes in onRequestPermissionsResult.
            requestStoragePermission();
        }
    }

    /**
     * Both destinations call finish(), so this screen leaves the back stack.
     */
    private void continueAfterPermission() {
        // パーミッションがあれば遷移
        // （遷移先は画像のURIを受け取ったかどうかで変化）
        if (hasImageUri) {
            proceedToCrop();
        } else {
            startTopActivity();
        }
    }

    /**
     * Hides the progress view so the deny layouts shown after a refusal are visible.
     */
    private void requestStoragePermission() {

        // パーミッションを要求
        findCachedView(ViewIds.PREPARE_PROGRESS).setVisibility(View.GONE);

        // Android 10（API Level 29）以降は
        // スコープ化されたストレージが必須となるため
        // Android 10以降の場合は読み込み権限のみ要求する
        String[] requiredPermissions = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                                       ? readPermissions
                                       : writePermissions;
        // For example, on API 30 only READ_EXTERNAL_STORAGE is requested. Request code 10 is the
        // only code onRequestPermissionsResult accepts.
        ActivityCompat.requestPermissions(APrepare.this,
            requiredPermissions, 10);
    }

    /**
     * 同意フォームを生成する.
     */
    private ConsentForm buildConsentForm() {

        // Hides the progress view before the consent form appears.
        findCachedView(ViewIds.PREPARE_PROGRESS).setVisibility(View.GONE);

        URL privacyUrl = null;
        try {
            // If the string is not a valid URL, the stack trace is printed and the builder
            // receives null.
            privacyUrl = new URL(getString(R.string.addquick_url_pp_gdpr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // consentForm is assigned before load() is called, so it is normally set
                        // by the time this fires. A finishing screen has moved on, so no form shows.
                        if (consentForm != null && !isFinishing()) {
                            consentForm.show();
                        }
                    }
                    @Override
                    public void onConsentFormOpened() {}

                    // Maps PERSONALIZED to code 10 and NON_PERSONALIZED to 11, the same codes
                    // requestConsentUpdate stores. Any other status, such as choosing the ad-free
                    // option, finishes the screen without navigating.
                    public void handleConsentStatus(
                            ConsentStatus consentStatus, boolean userPrefersAdFree) {
                        int consentStatusCode = 0;
                        switch (consentStatus) {
                            case PERSONALIZED:
                                consentStatusCode = 10;
                                break;
                            case NON_PERSONALIZED:
                                consentStatusCode = 11;
                                break;
                            default:
                                finishActivity();
                                return;
                        }
                        AdConsent.setConsentStatus(
                            getApplicationContext(), consentStatusCode);
                        setConsentHandled();
                    }
                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // userPrefersAdFree is passed through but never read; only the status
                        // decides the outcome.
                        handleConsentStatus(consentStatus, userPrefersAdFree);
                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // finishActivity also cancels the pending timeout, so proceedOnce does not
                        // run after the screen closes.
                        finishActivity();
                        return;
                    }
        })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    /**
     * バナー広告の位置を設定する.
     */
    private void loadBannerAd() {

        // createBannerAdSize falls back to the full screen width when the placeholder view has no
        // width yet.
        AdSize adSize = createBannerAdSize();

        // 現時点でのAdSizeでの広告位置の設定（バナーの高さに余白15を加える）
        float bannerHeight = adSize.getHeight();
        // The first argument is the banner height plus a 15 margin. For example, a 50-high banner
        // gives 65 and 50.
        AdHelper.INSTANCE.setBannerPosition(getApplicationContext(),
                15 + bannerHeight, bannerHeight);
    }

    // ************************************
    // #region Property
    // ************************************
    public final boolean isEeaLocation() {
        // Set by onConsentInfoUpdated from the consent SDK's location check.
        return isEeaLocation;
    }

    public final void setEeaLocation(final boolean eeaLocation) {
        isEeaLocation = eeaLocation;
    }

    // #endregion  Property

    /**
     * 読み込んだ画像のUriを取得する.
     */
    private boolean readImageUriFromIntent() {

        // Cleared first so the method returns false when neither the stream extra nor the data
        // yields a URI.
        imageUri = null;
        final Intent intent = this.getIntent();

        // 編集したい画像のURIを保持する
        try {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // A share intent carries the image in EXTRA_STREAM; its string form is re-parsed
                // into a Uri.
                final Object extra_stream = extras.get(Intent.EXTRA_STREAM);
                if (extra_stream != null) {
                    imageUri = Uri.parse(extra_stream.toString());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageUri == null) {
            try {
                // Falls back to the intent data URI, as with a view intent, when there was no
                // stream extra.
                imageUri = intent.getData();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return imageUri != null;
    }

    /**
     * ストレージの書き込み権限があるかチェックする.
     */
    private boolean hasWriteStorageGranted() {

        // パーミッション状態を取得
        return ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 端末に書き込み権限があるかどうか
     */
    private boolean hasStoragePermissions() {

        // 端末のバージョン
        int currentapiVersion = Build.VERSION.SDK_INT;

        // Android 10（Q / API Level 29）以上は書き込み権限はないが読み込み権限が基本となるため
        if (currentapiVersion <= Build.VERSION_CODES.P) {
            // Android 9まで
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                // API 23 to 28 use runtime permissions, so the write permission must be granted.
                return hasWritePermissions();
            }
            // Below API 23 permissions are granted at install time; for example, API 21 returns
            // true without a check.
            return true;
        } else {
            // Android 10以上
            return hasReadPermissions();
        }
    }

    /**
     * Write系パーミッションがあるかの確認.
     */
    private boolean hasWritePermissions() {

        // Every listed permission must be granted; the first missing one returns false.
        for (String permission : writePermissions) {
            if (ContextCompat.checkSelfPermission(
                    getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Read系パーミッションがあるかの確認.
     */
    private boolean hasReadPermissions() {

        // Every listed permission must be granted; the first missing one returns false.
        for (String permission : readPermissions) {
            if (ContextCompat.checkSelfPermission(
                getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * 必要に応じて広告同意状態をリセットする.
     */
    private void prepareStorage() {

        // Resets the stored ad consent when AdHelper says it needs it. Exceptions are swallowed so
        // startup continues either way.
        try {
            AdHelper adHelper = AdHelper.INSTANCE;
            if (adHelper.needsAdConsentReset(getApplicationContext())) {
                adHelper.resetAdConsent(getApplicationContext());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 現在のActivityを終了させる.
     */
    private void finishActivity() {
        // Cancels the pending timeout so it cannot call proceedOnce after the screen is gone.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        finish();
    }

    /**
     * 適切なとりあえずのバナーサイズのインスタンスの生成.
     */
    private AdSize createBannerAdSize() {

        AdHelper adHelper = AdHelper.INSTANCE;
        DisplayMetrics outMetrics = adHelper.getDisplayMetrics(this);
        float density = outMetrics.density;
        // The width is in pixels. It is read during onCreate, before layout, so it is usually 0
        // there.
        float adWidthPixels = findCachedView(ViewIds.PREPARE_SIZE).getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            // Example: a width of 0 on a 1080-pixel screen with density 3.0 gives 1080 / 3.0 = 360
            // dp below.
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);

        // Here, an anchored adaptive size is used.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * 各ボタンのリスナー登録.
     */
    private void bindButtons() {
        // パーミッションに応じた各ボタンの登録
        findViewById(R.id.permission_back_btn).setOnClickListener(this);
        findViewById(R.id.permission_setting_btn).setOnClickListener(this);
        findViewById(R.id.permission_finish_btn).setOnClickListener(this);
    }

    private void createTimeoutRunnable() {

        // Posted by onCreate to run 3000 ms later.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {

                // 同意の処理が指定時間内に終わらなかった場合は同意の取得を休眠して
                // プライバシーポリシーを表示せずそのまま処理する
                if (consentForm != null && consentForm.isShowing()) {
                    // While the form is on screen the timeout yields; the user's choice later
                    // reaches onConsentFormClosed, which navigates.
                    return;
                }

                // Example: no consent reply within 3000 ms sets consentFormPending and proceeds,
                // so an UNKNOWN reply that arrives later builds no form.
                if (!consentHandled) {
                    consentFormPending = true;
                    proceedOnce();
                }
            }
        };
    }

    private void requestConsentUpdate() {
        // Asks for the consent status that applies to the app's publisher id. The reply arrives
        // later in one of the two callbacks below.
        ConsentInformation.getInstance(getApplicationContext()).requestConsentInfoUpdate(
                new String[]{ getString(R.string.admob_pub_id) },
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        try {
                            final ConsentInformation consentInformation
                                = ConsentInformation.getInstance(getApplicationContext());
                            // If this throws, isEeaLocation keeps its previous value, which starts
                            // as true.
                            isEeaLocation = consentInformation.isRequestLocationInEeaOrUnknown();
                        } catch (Exception e) {
                        }
                        // EEA or unknown: consent mode 0 and analytics collection turned off.
                        if (isEeaLocation) {
                            // EEA域内または不明
                            AdConsent.setConsentMode(getApplicationContext(), 0);

                            // GDPR下ではFirbeseを起動しない.
                            FirebaseAnalytics
                                .getInstance(getApplicationContext())
                                .setAnalyticsCollectionEnabled(false);

                            // A known choice is stored and navigation proceeds. UNKNOWN and any
                            // other status load the form instead, unless the timeout has already
                            // moved on.
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    AdConsent.setConsentStatus(getApplicationContext(), 10);
                                    setConsentHandled();
                                    break;
                                case NON_PERSONALIZED:
                                    AdConsent.setConsentStatus(getApplicationContext(), 11);
                                    setConsentHandled();
                                    break;
                                case UNKNOWN:
                                    if (!consentFormPending) {
                                        consentForm = buildConsentForm();
                                        // Loading is asynchronous; onConsentFormLoaded shows the
                                        // form once it is ready.
                                        consentForm.load();
                                    }
                                    break;
                                default:
                                    if (!consentFormPending) {
                                        consentForm = buildConsentForm();
                                        consentForm.load();
                                    }
                                    break;
                            }
                        } else {
                            // EEA域外
                            AdConsent.setConsentMode(getApplicationContext(), 1);
                            // Outside the EEA: consent mode 1 and status 10 (personalized) with no
                            // form, and analytics turned on.
                            AdConsent.setConsentStatus(getApplicationContext(), 10);

                            FirebaseAnalytics
                                .getInstance(getApplicationContext())
                                .setAnalyticsCollectionEnabled(true);
                            setConsentHandled();
                        }
                        // コンセントがとれている場合は初期化
                        AdConsent.setConsentFailed(getApplicationContext(), false);
                    }
                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.
                        // コンセントの取得に失敗した場合は、取得失敗ステータスを保持する
                        AdConsent.setConsentFailed(getApplicationContext(), true);
                        // On failure the failed flag is stored and navigation proceeds anyway.
                        setConsentHandled();
                    }
                });
    }

    /**
     * The timeout is not removed here; when it fires it sees consentHandled is true and does
     * nothing.
     */
    private void setConsentHandled() {
        consentHandled = true;
        proceedOnce();
    }

    private void proceedToCrop() {

        AdHelper adHelper = AdHelper.INSTANCE;
        // ストレージにアクセスできない場合はアクセスを要求する
        if (!adHelper.isStorageReady(getApplicationContext())) {
            // Access is requested, but the method does not wait for it; the crop screen starts
            // straight after.
            adHelper.requestStorageAccess(this);
        }

        // 読み込んだ画像を編集するActivityへ移動する
        saveImageUri(imageUri);
        // saveImageUri writes the URI first so the crop screen can read it from default
        // preferences under set_img_uri.
        startCropActivity();
    }

    private void startCropActivity() {

        Intent _intent = new Intent(
                getApplicationContext(), jp.co.dorrario.android.app.quick.ACrop.class);
        startActivity(_intent);
        finish();
    }

    private void startTopActivity() {

        Intent _intent = new Intent(
                getApplicationContext(), jp.co.dorrario.android.app.quick.ATop.class);
        // Tells the top screen it was opened from this preparation flow.
        _intent.putExtra("request_by_prepare", true);
        startActivity(_intent);
        finish();
    }

    private void saveImageUri(final Uri uri) {

        try {
            SharedPreferences sp
                    = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(getResources().getString(
                R.string.set_img_uri), uri.toString());
            // commit writes synchronously, so the URI is stored before startCropActivity runs. Any
            // exception is swallowed.
            editor.commit();
        } catch (Exception igonore) {
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1-1. [Yes]で設定アプリからの場合
        if (requestCode == settingsRequestCode) {
            // Only API 23 and later re-check and continue; on older versions the settings layout
            // is just hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = this.hasWriteStorageGranted();
                if (hasPermission) {
                    continueAfterPermission();
                } else {
                    requestStoragePermission();
                }
            }
            // Androidのバージョンが古い場合はそもそもパーミッションチェックのしようがない
            findViewById(R.id.permission_ever_deny_layout).setVisibility(View.GONE);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Drops the form reference when the screen is destroyed.
        if (consentForm != null) {
            consentForm = null;
        }

        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back finishes through finishActivity so the timeout is cancelled. Other keys return
        // false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return false;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before the view lookups in prepareStorage's followers: loadBannerAd and
        // bindButtons find views in this layout.
        setContentView(R.layout.activity_prepare);

        prepareStorage();
        // パーミッションチェック
        hasPermission = hasStoragePermissions();

        // Read before any navigation, since continueAfterPermission branches on it.
        hasImageUri = readImageUriFromIntent();

        // バナー広告の設定
        loadBannerAd();

        // 各ボタンのリスナー登録
        bindButtons();

        /**
         * コンセントの更新に時間がかかる場合は
         * そのまま処理を進める.
         */
        requestConsentUpdate();
        // Created after the consent request is sent; the runnable only runs once the delay below
        // has passed.
        createTimeoutRunnable();

        // After 3000 ms the flow proceeds even if the consent reply has not arrived.
        timeoutHandler.postDelayed(timeoutRunnable, 3000L);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {

        // パーミッションリクエストコードと一致しない場合はこのActivityで管理しない
        if (requestCode != 10) {
            // Only request code 10 from requestStoragePermission is handled here.
            return;
        }

        // ユーザーがOKを押したか
        boolean isAssigned = true;
        // Any denied entry counts as a refusal. An empty grantResults array leaves isAssigned
        // true, so it is treated as granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAssigned = false;
                break;
            }
        }

        // 画像を編集するためにパーミッションが必要
        // ユーザーがOKを押していたら次の処理へ遷移
        if (isAssigned) {
            // Goes straight to continueAfterPermission; canNavigate was already cleared by
            // proceedOnce.
            hasPermission = true;
            continueAfterPermission();

        } else {

            // 「許可しない」にチェックがついているか
            // Android 10（Q / API Level 29）以上の場合は読み込み権限で判定する
            String requestPermmsion =
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                        ? Manifest.permission.READ_EXTERNAL_STORAGE
                        : Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // shouldShowRequestPermissionRationale returns false once the user picked "don't ask
            // again", which leads to the settings layout. A first refusal returns true and shows
            // the retry layout.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(APrepare.this,
                    requestPermmsion)) {
                // 「許可しない」にチェックあり
                // 注意文章と端末の設定ボタンを表示
                findViewById(R.id.permission_ever_deny_layout).setVisibility(View.VISIBLE);

            } else {
                // 「許可しない」の後、はじめはこちらが実行される
                // 注意表示と再度許可するボタンを表示
                findViewById(R.id.permission_deny_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(final View v) {

        // The three ids handled here are the buttons registered in bindButtons.
        switch (v.getId()) {
            case R.id.permission_finish_btn:
                finish();
                break;

            case R.id.permission_back_btn:
                // Hides the retry layout, then re-checks the permission with the same version
                // rules used in onCreate.
                findViewById(R.id.permission_deny_layout).setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasPermission = hasStoragePermissions();
                    if (hasPermission) {
                        continueAfterPermission();
                    } else {
                        requestStoragePermission();
                    }
                }
                break;

            case R.id.permission_setting_btn:
                // The result comes back to onActivityResult with settingsRequestCode.
                openAppSettings();
                break;

            // リスナーがないボタンなので処理なし
            default:
                break;
        }
    }

    private void openAppSettings() {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details page for this app.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, settingsRequestCode);
    }

    // #endregion

    public View findCachedView(int id) {
        // Created lazily on the first lookup.
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View viewCacheElement = (View) viewCache.get(id);
        // A null from findViewById is stored but still counts as a miss, so the next call looks
        // the id up again.
        if (viewCacheElement == null) {
            viewCacheElement = this.findViewById(id);
            viewCache.put(id, viewCacheElement);
        }
        return viewCacheElement;
    }
}
