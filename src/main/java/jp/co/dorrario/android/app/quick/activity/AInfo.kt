/*
 * Shows an app info and settings screen. onCreate inflates the binding, may place a banner ad,
 * then setupViews registers this activity as the click listener for the screen's buttons. onClick
 * dispatches by view id to helpers that open the store page, share a text link, show the privacy
 * policy, reset colors or show the consent form. The state field records whether a WebView was
 * pushed into webViewContainer, and handleBack either removes that WebView or finishes with
 * RESULT_OK. The toggle and the mode chooser persist their values through PreferenceStore, AdsGate
 * and AppUtils, while showAds and adOpenCount limit ad display inside the ad listener.
 */
package jp.co.dorrario.android.app.quick.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.image.AppUtils
import app.image.ConsentState
import app.image.IntegerIds
import app.image.ResourceIds
import app.image.ViewIds
import databinding.InfoBinding
import helper.GdprHelper
import util.ScaleConverter
import util.AdsGate
import app.prefs.PreferenceStore

/**
 * Implements View.OnClickListener, so the single onClick below serves every button that setupViews
 * registers with this activity.
 */
class AInfo : Activity(), View.OnClickListener {
    /**
     * Stays null when setupAd returns early. Later calls use ?., so they do nothing if no ad view
     * was created.
     */
    private var adView: AdView? = null
    /**
     * Set by loadBannerAd from AppUtils.isAdDue and updated in onAdOpened. onAdClosed reads it to
     * decide whether to clear the ad views.
     */
    private var showAds = true
    /**
     * Counts ad overlays opened during this activity instance. It is compared against the
     * maxAdOpenCount integer resource.
     */
    private var adOpenCount = 0

    /**
     * Only equality with these two values matters. handleBack does nothing when state holds any
     * other value.
     */
    private val stateExpanded = 222
    private val stateCollapsed = 221
    private var state: Int = stateCollapsed

    // UI部品
    private lateinit var binding: InfoBinding
    /**
     * Assigned in setupViews. openPrivacyPolicy relies on a NullPointerException from its !! to
     * fall back to an external viewer.
     */
    private var webViewContainer: FrameLayout? = null
    /**
     * lateinit, created at the start of setupViews. Every use (getStatus, showForm) must therefore
     * happen after onCreate has run setupViews.
     */
    private lateinit var gdprHelper: GdprHelper

    // 広告ビューを設定
    private fun setupAd(
        adsSpace: RelativeLayout,
        adViewContainer: RelativeLayout,
        adUnitId: String,
    ) {
        // When ConsentState.isConsentRequired returns false, no AdView is created and adView stays
        // null.
        if (!ConsentState.isConsentRequired(this)) return
        val layoutParams = adsSpace.layoutParams
        // The ad space height is the saved scale passed through ScaleConverter, truncated to whole
        // pixels.
        layoutParams.height = ScaleConverter.convert(
            AppUtils.getSavedScale(
                applicationContext
            )
        ).toInt()
        // The AdView is attached to the container before loading, so getAdSize can measure the
        // container's width.
        adView = AdView(this)
        adViewContainer.addView(adView)
        loadBannerAd(adViewContainer, adUnitId)
    }


    /*
     * UI変更系メソッド
     */
    // 現在のモードを画面に表示
    private fun setModeLabel(currentMode: Int) {
        // Modes 1 and 2 get their own labels. Every other value, including 0, shows the default
        // label, which matches index 0 in showModeChooser.
        val modeString = getString(
            when (currentMode) {
                1 -> ResourceIds.modeOneLabel
                2 -> ResourceIds.modeTwoLabel
                else -> ResourceIds.modeDefaultLabel
            }
        )
        binding.modeLabel.text = modeString
    }

    // 色をもとに戻す確認ダイアログを表示
    private fun showOriginalColorsDialog() {
        // The OK button runs applyOriginalColors. The cancel button has a null listener, so it
        // only dismisses the dialog.
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog)
        )
        builder.setMessage(getString(ResourceIds.originalColorsConfirmMessage))
        builder.setPositiveButton(
            getString(ResourceIds.okLabel)
        ) { _, _ ->
            applyOriginalColors()
        }
        builder.setNeutralButton(
            getString(ResourceIds.cancelLabel),
            null
        )
        builder.create()
        builder.show()
    }

    // 実際に色をもとに戻す
    @SuppressLint("CommitPrefEdits")
    private fun applyOriginalColors() {
        // Any exception from the preference write or the toast is swallowed. In that case the user
        // sees no message.
        try {
            val prefs = PreferenceStore.get(applicationContext)
            prefs.edit().apply {
                putBoolean("OriginalColors", true)
                apply()
            }
            AppUtils.showToast(
                applicationContext, getString(ResourceIds.originalColorsAppliedMessage)
            )
        } catch (_: Exception) {
        }
    }

    // バージョン表示
    private fun showVersion() {
        // ver stays empty if the package lookup fails or versionName is null, because the !!
        // throws inside the try. The version text is then blank.
        var ver = ""
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            ver = pi.versionName!!
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<TextView>(ViewIds.versionText)!!.text = ver
    }

    // WebViewでプライバシーポリシーを表示。
    private fun openPrivacyPolicy() {
        // The first path adds a full-size WebView to webViewContainer and loads the policy there.
        // If the container is null, the !! throws a NullPointerException that is caught below, and
        // the same URL choice is opened through an ACTION_VIEW intent instead.
        try {
            val webView = WebView(this)
            val params = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
            webViewContainer!!.addView(
                webView,
                params
            )
            var url = Uri.parse(getString(ResourceIds.privacyPolicyUrlJa)).toString()
            try {
                // A status of 1 selects the Ja URL and any other status selects the Other URL. If
                // getStatus throws, the Ja URL set above is kept.
                val status = gdprHelper.getStatus(this)
                if (status == 1) {
                    url = Uri.parse(getString(ResourceIds.privacyPolicyUrlJa)).toString()
                } else {
                    url = Uri.parse(getString(ResourceIds.privacyPolicyUrlOther)).toString()
                }
            } catch (_: Exception) {}
            webView.loadUrl(url)
            // Marks the WebView as shown so the next back press removes it. The return skips the
            // external-viewer fallback.
            state = stateExpanded
            return
        } catch (_: NullPointerException) {}
        var uri = Uri.parse(getString(ResourceIds.privacyPolicyUrlJa))
        try {
            val status = gdprHelper.getStatus(this)
            if (status == 1) {
                uri =
                    Uri.parse(getString(ResourceIds.privacyPolicyUrlJa))
            } else {
                uri =
                    Uri.parse(getString(ResourceIds.privacyPolicyUrlOther))
            }
        } catch (_: Exception) {}
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    // スイッチの設定をAdsGateと設定に保存
    @SuppressLint("CommitPrefEdits")
    private fun saveCheckedSetting(isChecked: Boolean) {
        // AdsGate is updated before the preferences write, so the flag changes even if
        // writing to storage throws.
        AdsGate.INSTANCE.setEnabled(
            isChecked
        )
        // Writes under the same resource key that setupViews reads. If the write throws, AdsGate
        // keeps the new value but nothing is persisted.
        try {
            val prefs = PreferenceStore.get(this)
            val editor = prefs.edit()
            val key = getString(ResourceIds.toggleSettingKey)
            editor.putBoolean(key, isChecked)
            editor.apply()
        } catch (_: Exception) { }
    }

    // このアプリの共有
    private fun shareApp() {
        // The shared text has two lines after trimIndent: the app name followed by "(Android
        // App)", then this store URL built from the package name.
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                """
                ${getString(ResourceIds.appName)}(Android App)
                $uri
                """.trimIndent()
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // If no activity can take the share intent, a toast reports the failure instead of
        // crashing.
        try {
            startActivity(shareIntent)
        } catch (e: Exception) {
            AppUtils.showToast(
                applicationContext,
                getString(ResourceIds.shareFailedMessage)
            )

        }
    }

    // バックキーの処理
    private fun handleBack() {
        // From collapsed, back finishes the screen. From expanded, back returns to collapsed and
        // removes the container's last child, which is the WebView added most recently.
        when (state) {
            stateCollapsed -> {
                finishWithResult()
            }

            stateExpanded -> {
                state = stateCollapsed
                webViewContainer!!.removeViewAt(webViewContainer!!.childCount - 1)
            }
        }
    }

    // GDPRの設定
    private fun showGdprForm() {
        // Proceeds only while adLayout is GONE, so a second tap during the form does not open it
        // again. adLayout stays visible while the form is up; one callback hides it, and the other
        // shows showRemoveAdsDialog, which also hides it.
        if (binding.adLayout.visibility != View.GONE) return
        binding.adLayout.visibility = View.VISIBLE
        gdprHelper.showForm(this, true, {
            binding.adLayout.visibility = View.GONE
        }) { showRemoveAdsDialog() }
    }

    // 終了
    private fun finishWithResult() {
        // Returns RESULT_OK with an intent naming ATop to whichever activity started this one for
        // a result.
        val intent = Intent(applicationContext, ATop::class.java)
        setResult(
            RESULT_OK, intent
        )
        finish()
    }

    // 画面サイズに応じた広告サイズを取得
    private fun getAdSize(): AdSize {
        // The container is 0 px wide before layout, for example when called from onCreate, so the
        // full display width is used instead. The width is then converted to dp; for example, 1080
        // px at density 2.75 gives 392 dp.
        val outMetrics = AppUtils.INSTANCE.getRealDisplayMetrics(this)
        val density = outMetrics.density
        var adWidthPixels = binding.adViewContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }



    /*
     * イベントリスナー系メッソド
     */
    // 画面コンポーネント類の初期化
    private fun setupViews() {
        // Must be created before the getStatus call just below and before any click reaches
        // openPrivacyPolicy or showGdprForm.
        gdprHelper = GdprHelper()

        // 設定変更・広告リンク
        val status = gdprHelper.getStatus(this)
        // The GDPR button is shown and wired when status is not 1. The region check further down
        // does the same when the region type is 0, so either condition reveals the button.
        if (status != 1) {
            findViewById<View>(ViewIds.gdprButton)!!.apply {
                visibility = View.VISIBLE
                setOnClickListener(
                    this@AInfo
                )
            }
        }

        findViewById<View>(ViewIds.unhandledButton)!!.setOnClickListener(this)

        // 戻る
        findViewById<View>(ViewIds.backButton)!!.setOnClickListener(this)

        // マーケット
        findViewById<View>(ViewIds.marketButton)!!.setOnClickListener(this)

        // 共有
        findViewById<View>(ViewIds.shareButton)!!.setOnClickListener(this)

        // リンク
        findViewById<View>(ViewIds.linkButton)!!.setOnClickListener(this)

        // プライバシーポリシー
        findViewById<View>(ViewIds.privacyPolicyButton)!!.setOnClickListener(this)

        // 色のリセット
        findViewById<View>(ViewIds.originalColorsButton)!!.setOnClickListener(this)

        // 現在地域を取得
        if (ConsentState.getRegionType(applicationContext) == 0) {
            findViewById<View>(ViewIds.gdprButton)!!.apply {
                visibility = View.VISIBLE
                setOnClickListener(
                    this@AInfo
                )
            }
        }

        // WebViewを表示するコンテナ
        webViewContainer = findViewById<FrameLayout>(ViewIds.webViewContainer)

        // バージョン表示
        showVersion()

        // スイッチ
        val isChecked: Boolean = try {
            // A missing key or any read error leaves the toggle unchecked.
            val prefs = PreferenceStore.get(applicationContext)
            prefs.getBoolean(getString(ResourceIds.toggleSettingKey), false)
        } catch (e: Exception) {
            false
        }
        // The checked state is set before the listener is attached, so restoring the saved value
        // does not call saveCheckedSetting.
        binding.toggle.isChecked = isChecked
        binding.toggle.setOnCheckedChangeListener { _, isChecked ->
            saveCheckedSetting(isChecked)
        }

        // モードの表示設定
        val currentMode = AppUtils.INSTANCE.getGalleryMode(this)
        setModeLabel(currentMode)
        binding.modeButton.setOnClickListener {
            // Reads the mode again on each click rather than reusing currentMode. This way the
            // chooser preselects the latest saved mode.
            showModeChooser(AppUtils.INSTANCE.getGalleryMode(this))
        }
    }

    // Google Play(マーケット)を開く
    private fun openMarketPage(): Boolean {
        // Returns whether the store activity started, but onClick ignores the result. Failures,
        // such as having no app for market: URIs, are swallowed.
        var opened = false
        try {
            val uri = Uri.parse("market://details?id=" + getPackageName())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            opened = true
        } catch (e: Exception) {
        }
        return opened
    }

    // 広告をロード
    private fun loadBannerAd(adViewContainer: RelativeLayout, adUnitId: String) {
        // adの表示条件を確認
        showAds = AppUtils.isAdDue(applicationContext, System.currentTimeMillis())
        // When no ad is due, the AdView stays in the container with no unit id, size or request.
        if (!showAds) return
        adView?.adUnitId = adUnitId
        adView?.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView?.adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            // The ad views are cleared only if onAdOpened turned showAds off while the overlay was
            // open.
            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                if (!showAds) {
                    adView?.removeAllViews()
                    adViewContainer.removeAllViews()
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                ++adOpenCount
                // The result of recordAdShown replaces showAds, and then the cap can force it off.
                // For example, with a maxAdOpenCount of 2, the second open sets showAds to false
                // whatever recordAdShown returned.
                showAds = AppUtils.recordAdShown(applicationContext, System.currentTimeMillis())
                if (adOpenCount >= resources.getInteger(IntegerIds.maxAdOpenCount)) {
                    showAds = false
                }
            }
        }
        adView?.loadAd(adRequest)
    }

    // GDPR設定ダイアログを表示
    private fun showRemoveAdsDialog() {
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                android.R.style.Theme_Material_Dialog
            )
        )
        builder.setMessage(getString(ResourceIds.gdprResultMessage))
        builder.setPositiveButton(
            getString(ResourceIds.okLabel)
        ) { _, _ ->
        }
        builder.create()
        builder.show()
        // Hides the ad layout as soon as the dialog is shown; the OK handler has nothing left to
        // do.
        binding.adLayout.visibility = View.GONE
    }


    /*
     * Activityのライフサイクル系メソッド
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // binding must be assigned before setupAd and setupViews, because both read views through
        // it.
        binding = InfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupAd(
            binding.infoAdsSpace,
            binding.adViewContainer,
            getString(ResourceIds.adInfoBannerId)
        )
        setupViews()
    }

    override fun onDestroy() {
        // Releases the AdView before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * No-op handler for the close button; the dialog dismisses itself when a positive button is
     * pressed.
     */
    private fun ignoreDialog(di: DialogInterface, i: Int) {
    }

    override fun onClick(v: View) {
        val id = v.id
        // Only the ids listed here have a branch; clicks from any other registered view do
        // nothing.
        if (id == ViewIds.backButton) handleBack()
        else if (id == ViewIds.marketButton) openMarketPage() // マーケット
        else if (id == ViewIds.shareButton) shareApp() // 共有
        else if (id == ViewIds.linkButton) { // リンク先をブラウザで開く
            var uri = Uri.parse(getString(ResourceIds.linkUrl))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else if (id == ViewIds.privacyPolicyButton) openPrivacyPolicy() // プライバシーポリシー
        else if (id == ViewIds.originalColorsButton) showOriginalColorsDialog() // 元の色に戻す
        else if (id == ViewIds.gdprButton) showGdprForm()
    }

    /**
     * The item order (default, one, two) makes each index equal the mode number that setModeLabel
     * expects. This lets currentMode serve directly as the checked item.
     */
    private fun showModeChooser(currentMode: Int) {
        AlertDialog.Builder(
            this@AInfo
        )
            .setTitle(
                getString(ResourceIds.modeDialogTitle)
            )
            .setSingleChoiceItems(
                arrayOf(
                    getString(ResourceIds.modeDefaultLabel),
                    getString(ResourceIds.modeOneLabel),
                    getString(ResourceIds.modeTwoLabel)
                ),
                currentMode
            ) { di, i ->
                onModeSelected(di, i)
            }
            .setPositiveButton(
                getString(ResourceIds.closeLabel)
            ) { di, i -> ignoreDialog(di, i) }
            .show()
    }

    /**
     * The tapped index is saved as the new gallery mode right away. The label is then updated and
     * the dialog closed, without waiting for the close button.
     */
    private fun onModeSelected(di: DialogInterface, i: Int) {
        AppUtils.INSTANCE.setGalleryMode(
            this,
            i
        )
        setModeLabel(i)
        di.cancel()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed and routed through handleBack. Other keys return false without
        // calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }
        return false
    }
}
