/*
 * Runs the image-cropping screen. It gets an image URI, either from a saved preference or from the
 * system content picker, and builds a CropView for it inside a layout sized to match. The user
 * picks a crop aspect from a row of icons and labels, and on confirm the image is cropped and the
 * app moves on to AEdit. onCreate builds the CropView in a main-thread coroutine that constructs
 * it on the IO dispatcher, and picker results arrive through onActivityResult and loadCropView.
 * Failures send the user back to the picker, while cancel, Back and invalid URIs go to ATop,
 * sometimes finishing the screens that launched this one. An adaptive banner ad is loaded at start
 * when AdHelper and the consent status allow it.
 */
package jp.co.dorrario.android.app.quick

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import jp.co.dorrario.android.app.quick.util.DimensionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ACrop : Activity(), View.OnClickListener
{
    private var adView: AdView? = null
    // Counts how often a banner ad was opened while this screen was alive; loadAd compares it with
    // the admob_limit_number_each integer resource.
    private var adOpenCount = 0

    private var imageUri: Uri? = null
    private var cropImageLayout: RelativeLayout? = null
    private var cropView: CropView? = null
    // Resource id of the aspect icon that is currently tinted. It is 0 until initViews selects the
    // free aspect.
    private var selectedAspectId = 0
    // Taken from the from_activity extra, or -1 when that extra is absent.
    // finishPreviousActivities acts only on 0 and 1.
    private var fromActivity = 0
    // Set when a picker or capture result produced a URI, so that the next onRestart skips its URI
    // validity check once.
    private var imagePicked = false
    // Taken from the DirectToCropFromTop extra. When true, cancel and Back start ATop again before
    // this screen finishes.
    private var directToCrop = false
    // True while makeCropViewScope is building the CropView. onSetupComplete reads it to decide
    // whether to leave at once or let the coroutine discard the result.
    private var cropInProgress = false
    private var showAds = true

    // Both request codes are handled the same way in onActivityResult; only pickImage actually
    // launches with one of them here.
    private val captureRequestCode = 111
    private val pickImageRequestCode = 112

    // Main-dispatcher scope that runs makeCropViewScope. onDestroy cancels it, so a load still in
    // progress stops at its next suspension point.
    private val scope = CoroutineScope(Dispatchers.Main)
    // Cleared by onSetupComplete. makeCropViewScope checks it after construction and throws the
    // new view away when it is false.
    private var pendingLoad = true

    // textId is not used; only the icon is tinted. The previous icon is untinted first so that
    // only one aspect is highlighted at a time.
    private fun setSelectedAspect(aspectId: Int, textId: Int) {
        try {
            // If no view has the stored id, as when selectedAspectId is still 0 on the first call,
            // the resulting NullPointerException is ignored.
            findViewById<ImageView>(selectedAspectId).clearColorFilter()
        } catch (ignore: NullPointerException) {
        }

        selectedAspectId = aspectId
        findViewById<ImageView>(selectedAspectId).setColorFilter(ContextCompat.getColor(this@ACrop, R.color.crop_selected_color))
    }

    private fun setProgressVisible(visible: Boolean) {
        findViewById<RelativeLayout>(R.id.crop_progress).visibility = if (visible) View.VISIBLE else View.GONE
    }

    // Stores the URI under the set_img_uri key, which onCreate reads back so a later launch
    // reopens the same image. A null uri is stored as the text "null".
    private fun saveImageUri(uri: Uri?) {
        try {
            resources
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            var sharedPref_editor = sharedPref.edit()
            sharedPref_editor.putString(resources.getString(R.string.set_img_uri), uri.toString())
            // commit writes synchronously, so the value is on disk before any screen that is
            // started afterwards reads it.
            sharedPref_editor.commit()
        } catch (ignore: java.lang.Exception) {
        }
    }


    // Sizes the crop container to the pixel size CropView reports (viewW and viewH), so the
    // container wraps the displayed image exactly. Gravity.CENTER centers the children of the
    // RelativeLayout.
    private fun resizeCropLayout(Wpx: Int, Hpx: Int) {
        val layout = cropImageLayout!!
        val params = layout.layoutParams
        params.width = Wpx
        params.height = Hpx
        layout.layoutParams = params
        layout.gravity = Gravity.CENTER
    }

    // Unlike finishToTop, this always starts ATop with CALL_TOP and first closes the screens
    // picked by fromActivity.
    private fun openTopActivity() {
        finishPreviousActivities()
        val intent = Intent(applicationContext, ATop::class.java)
        intent.putExtra("CALL_TOP", true)
        startActivity(intent)
        finish()
    }

    // Cancel and Back path. A new ATop is started only when the crop screen was opened directly
    // from it; otherwise this screen just finishes.
    private fun finishToTop() {
        if (directToCrop) {
            val intent = Intent(applicationContext, ATop::class.java)
            intent.putExtra("FromCropAndSelectImg", true)
            startActivity(intent)
        }
        finish()
    }

    private fun finishPreviousActivities() {
        // 前に呼び出したアクティビティを閉じる（Topから呼び出されたらTopも閉じる）
        if (fromActivity == 0) {
            // Each finish is wrapped in its own try, so a missing or null instance of one screen
            // does not stop the other from being closed.
            try {
                ATop.instance!!.finish()
            } catch (e: java.lang.Exception) {
                e.message
            }
            try {
                ImageDetailActivity.instance.finish()
            } catch (e: java.lang.Exception) {
                e.message
            }
        }
        if (fromActivity == 1) {
            try {
                ImageDetailActivity.instance.finish()
            } catch (e: java.lang.Exception) {
                e.message
            }
            try {
                ImageGridActivity.instance.finish()
            } catch (e: java.lang.Exception) {
                e.message
            }
        }
    }

    // Viewのメモリ開放メソッド-------------------------------------------------------------------------------------------------------------------------------
    private fun releaseView(v: View) {
        // Recursively strips drawables and listeners from the whole view tree. onDestroy calls it
        // on the activity_crop root.
        if (v is ImageView) {
            v.setImageDrawable(null)
            v.contentDescription = null
        }
        v.setBackgroundDrawable(null)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                releaseView(v.getChildAt(i))
            }
        }
        v.setOnClickListener(null)
        v.setOnLongClickListener(null)
        v.setOnKeyListener(null)
    }
    // Viewのメモリ開放メソッド-------------------------------------------------------------------------------------------------------------------------------


    fun onSetupComplete() {
        pendingLoad = false
        if (!cropInProgress) {
            AdHelper.showToast(applicationContext, getString(R.string.error_load_img_for_top))
            openTopActivity()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == captureRequestCode || requestCode == pickImageRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Some providers return no data URI. In that case the URI is read from the
                // pictureUri entry in this activity's private preferences.
                val uri = when {
                    data.data != null -> data.data
                    else -> Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""))
                }

                if (uri == null) {
                    showLoadErrorDialog()
                } else {
                    // imagePicked is set after loading, so the onRestart that follows the return
                    // from the picker does not send the user to ATop.
                    loadCropView(uri!!)
                    imagePicked = true
                }
            } else if (resultCode == Activity.RESULT_CANCELED && cropView == null) {
                // A cancelled picker sends the user to ATop only when no image is loaded yet. If a
                // crop view already exists, it stays as it is.
                openTopActivity()
            }
        }
    }

    override fun onClick(view: View) {
        // Each aspect has an icon and a text label that both map to the same branch. Each branch
        // returns without changes while no CropView exists yet.
        when (view.id) {
            R.id.crop_aspect_free, R.id.crop_aspect_free_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspectFree)
                setSelectedAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt)
            }
            R.id.crop_aspect_original, R.id.crop_aspect_original_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspectOriginal)
                setSelectedAspect(R.id.crop_aspect_original, R.id.crop_aspect_original_txt)
            }

            R.id.crop_aspect_1_1, R.id.crop_aspect_1_1_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect1x1)
                setSelectedAspect(R.id.crop_aspect_1_1, R.id.crop_aspect_1_1_txt)
            }
            R.id.crop_aspect_3_4, R.id.crop_aspect_3_4_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect3x4)
                setSelectedAspect(R.id.crop_aspect_3_4, R.id.crop_aspect_3_4_txt)
            }
            R.id.crop_aspect_4_3, R.id.crop_aspect_4_3_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect4x3)
                setSelectedAspect(R.id.crop_aspect_4_3, R.id.crop_aspect_4_3_txt)
            }
            R.id.crop_aspect_4_5, R.id.crop_aspect_4_5_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect4x5)
                setSelectedAspect(R.id.crop_aspect_4_5, R.id.crop_aspect_4_5_txt)
            }
            R.id.crop_aspect_5_4, R.id.crop_aspect_5_4_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect5x4)
                setSelectedAspect(R.id.crop_aspect_5_4, R.id.crop_aspect_5_4_txt)
            }
            R.id.crop_aspect_3_2, R.id.crop_aspect_3_2_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect3x2)
                setSelectedAspect(R.id.crop_aspect_3_2, R.id.crop_aspect_3_2_txt)
            }
            R.id.crop_aspect_2_3, R.id.crop_aspect_2_3_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect2x3)
                setSelectedAspect(R.id.crop_aspect_2_3, R.id.crop_aspect_2_3_txt)
            }
            R.id.crop_aspect_9_16, R.id.crop_aspect_9_16_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect9x16)
                setSelectedAspect(R.id.crop_aspect_9_16, R.id.crop_aspect_9_16_txt)
            }
            R.id.crop_aspect_16_9, R.id.crop_aspect_16_9_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect16x9)
                setSelectedAspect(R.id.crop_aspect_16_9, R.id.crop_aspect_16_9_txt)
            }
            R.id.crop_aspect_1_2, R.id.crop_aspect_1_2_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect1x2)
                setSelectedAspect(R.id.crop_aspect_1_2, R.id.crop_aspect_1_2_txt)
            }
            R.id.crop_aspect_2_1, R.id.crop_aspect_2_1_txt -> {
                val crop = cropView ?: return
                crop.setCropAspect(crop.aspect2x1)
                setSelectedAspect(R.id.crop_aspect_2_1, R.id.crop_aspect_2_1_txt)
            }

            R.id.crop_image_enter -> {
                if (cropView == null)
                    return
                openEditor()
            }
            R.id.crop_image_cancel -> finishToTop()
        }
    }

    private fun openEditor() {
        // A result of 0 or more counts as success. On a negative result the user stays on this
        // screen with the current crop.
        if (cropView!!.cropImage() >= 0) {
            finishPreviousActivities()
            // The earlier screens are finished before AEdit starts, so going back from the editor
            // does not land on them.
            val intent = Intent(applicationContext, AEdit::class.java)
            intent.putExtra("From_ACropActivity_Cropped", true)
            startActivity(intent)
            finish()
        }
    }

    private fun initViews() {
        // Every aspect icon and its label share this activity as their click listener; onClick
        // tells them apart by view id.
        cropImageLayout = findViewById<View>(R.id.crop_image_layout) as RelativeLayout

        findViewById<View>(R.id.crop_image_enter).setOnClickListener(this)
        findViewById<View>(R.id.crop_image_cancel).setOnClickListener(this)

        findViewById<View>(R.id.crop_aspect_free).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_original).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_1_1).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_3_4).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_4_3).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_4_5).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_5_4).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_2_3).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_3_2).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_9_16).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_16_9).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_1_2).setOnClickListener(this)
        findViewById<View>(R.id.crop_aspect_2_1).setOnClickListener(this);

        findViewById<View>(R.id.crop_aspect_free_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_original_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_1_1_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_3_4_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_4_3_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_4_5_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_5_4_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_2_3_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_3_2_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_9_16_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_16_9_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_1_2_txt).setOnClickListener(this);
        findViewById<View>(R.id.crop_aspect_2_1_txt).setOnClickListener(this);

        // Free aspect is highlighted at start. This is also the first setSelectedAspect call,
        // where the lookup of the old id fails.
        setSelectedAspect(R.id.crop_aspect_free, R.id.crop_aspect_free_txt)
    }

    private fun loadAd(container: RelativeLayout, adUnitId: String) {
        // showAds is refreshed from AdHelper on every load. When it is false, no AdView request is
        // made and the banner stays empty.
        showAds = AdHelper.canShowAd(applicationContext, System.currentTimeMillis())
        if (!showAds) {
            return
        }

        val consentState = AdConsent.getConsentStatus(applicationContext)
        // A consent status of -10 means no request is sent. A status of 10 gets a plain request;
        // any other value sends npa=1 through the AdMob adapter extras.
        if (consentState == -10) {
            return
        }

        adView?.adUnitId = adUnitId
        // The ad size must be set before loadAd; buildAdSize computes the adaptive width from the
        // container.
        adView?.adSize = buildAdSize()
        val adRequest: AdRequest = if (consentState == 10) {
            AdRequest.Builder().build()
        } else {
            val bundle = Bundle()
            bundle.putString("npa", "1")
            AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                .build()
        }

        adView?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
            }

            override fun onAdOpened() {
                // Once the count reaches admob_limit_number_each, showAds is forced off. For
                // example, with a limit of 3 the third open turns it off, and the banner is
                // removed when that ad closes.
                adOpenCount += 1
                showAds = AdHelper.recordAdOpened(applicationContext, System.currentTimeMillis())
                if (adOpenCount >= resources.getInteger(R.integer.admob_limit_number_each)) {
                    showAds = false
                }
            }

            override fun onAdClicked() {
            }

            // The banner is removed only after the opened ad is closed, never while it is on
            // screen.
            override fun onAdClosed() {
                if (!showAds) {
                    adView?.removeAllViews()
                    container.removeAllViews()
                }
            }
        }
        adView?.loadAd(adRequest)
    }

    private fun buildAdSize(): AdSize {
        val displayMetric = AdHelper.getDisplayMetrics(this)
        val dpWidth = displayMetric.density
        val adsLayout = findViewById<RelativeLayout>(R.id.ad_view_container)
        // During onCreate the container has not been laid out yet and its width is 0, so the full
        // screen width in pixels is used instead.
        var adWidthPixels = adsLayout.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = displayMetric.widthPixels.toFloat()
        }
        // Pixels are divided by the display density to get dp. For example, 1080 px at a density
        // of 2.625 gives 411 dp.
        val adWidth = (adWidthPixels / dpWidth).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun showLoadErrorDialog() {
        val alertDialog =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
            else AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog))

        alertDialog.setMessage(getString(R.string.error_load_img_for_select))
        // Yes and dismissing the dialog both reopen the picker; only the cancel button leaves for
        // ATop.
        alertDialog.setPositiveButton(getString(R.string.yes)) { dialog, which -> pickImage() }
        alertDialog.setNegativeButton(getString(R.string.cancel)) { dialog, which -> openTopActivity() }
        alertDialog.setOnCancelListener { pickImage() }
        alertDialog.create()
        alertDialog.show()
    }

    // Releases and drops the current CropView before reopening the picker, so the next result
    // builds a fresh view.
    private fun handleLoadFailure() {
        cropView?.release()
        cropView = null
        AdHelper.showToast(applicationContext, getString(R.string.error_load_img_for_select))
        pickImage()
    }

    // Builds the CropView synchronously on the main thread for a picker result. On success, the
    // URI is remembered in imageUri and in preferences.
    private fun loadCropView(uri: Uri?) {
        if (uri != null) {
            try {
                cropView = CropView(this@ACrop, uri)
                cropImageLayout!!.addView(cropView)
                val view = cropView
                view?.run { resizeCropLayout(viewW.toInt(), viewH.toInt()) }
                imageUri = uri
                saveImageUri(uri)
            } catch (e: java.lang.Exception) {
                // Any construction or layout error shows a toast and reopens the picker, so the
                // user stays on this screen until an image loads or the picker is cancelled.
                e.printStackTrace()
                AdHelper.showToast(applicationContext, getString(R.string.error_load_img_for_select))
                pickImage()
            }
        }
    }

    private fun pickImage() {
        // Asks for garbage collection before the picker opens, since a previous CropView may just
        // have been released.
        System.gc()
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        // The picked image comes back through onActivityResult with pickImageRequestCode.
        startActivityForResult(intent, pickImageRequestCode)
    }

    private fun setupAdBanner(adsLayout: RelativeLayout, adsContainer: RelativeLayout, adUnitId: String) {
        // The ad space height comes from AdHelper.getAdHeight, converted by
        // DimensionUtils.toPixels.
        val height = DimensionUtils.toPixels(AdHelper.getAdHeight(applicationContext)).toInt()
        val p = adsLayout.layoutParams
        p.height = height

        // The AdView is added to the container before loadAd, which reads the container size in
        // buildAdSize.
        adView = AdView(this)
        adsContainer.addView(adView)
        loadAd(adsContainer, adUnitId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_acrop)

        // From API level R the status bar is hidden through the insets controller; older versions
        // use the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // The views and ads are set up before the URI is read, because loadCropView and
        // makeCropViewScope need cropImageLayout to exist.
        imageUri = null
        initViews()

        // Ads
        val adsLayout = findViewById<RelativeLayout>(R.id.crop_ads_space)
        val adsContainer = findViewById<RelativeLayout>(R.id.ad_view_container)
        val adUnitId = getString(R.string.ad_crop_banner_id)
        setupAdBanner(adsLayout, adsContainer, adUnitId)

        try {
            directToCrop = intent.getBooleanExtra("DirectToCropFromTop", false)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            fromActivity = intent.getIntExtra("from_activity", -1)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Captured URI
        try {
            // If the key is missing, the setvalue_no_uri default is parsed, and the next check
            // treats that value as having no saved image.
            imageUri = Uri.parse(sharedPref.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)))
        } catch (ignore: java.lang.Exception) {
        }

        // No saved image opens the picker. A saved URI is loaded in the coroutine, so the heavy
        // CropView construction runs off the main thread.
        if (imageUri == null || imageUri.toString() == getString(R.string.setvalue_no_uri))
            pickImage()
        else
            scope.launch { makeCropViewScope() }
    }

    override fun onDestroy() {
        // The crop view is released before the layout is emptied, and the scope is cancelled last.
        // A running makeCropViewScope then ends in its catch block, where it sees isDestroyed.
        if (cropView != null) {
            cropView!!.release()
            cropView = null
        }
        cropImageLayout!!.removeAllViews()
        cropImageLayout = null
        try {
            val view: View? = findViewById(R.id.activity_crop)
            releaseView(view!!)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        scope.cancel()
        System.gc()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back follows the same route as the cancel button and is always consumed.
            KeyEvent.KEYCODE_BACK -> {
                finishToTop()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        // When returning without a fresh pick, for example from the background, a saved URI that
        // UriUtils no longer accepts sends the user to ATop.
        if (!imagePicked) {
            if (!UriUtils.isValid(imageUri)) {
                openTopActivity()
            }
        }
        // The flag is reset every time, so it covers only the single restart that follows a pick.
        imagePicked = false
    }

    private suspend fun makeCropViewScope() {
        try {
            setProgressVisible(true)
            cropInProgress = true
            // Only the CropView constructor runs on the IO dispatcher. Adding it to the layout and
            // resizing resume on the main dispatcher after withContext returns.
            withContext(Dispatchers.IO) {
                cropView = CropView(this@ACrop, imageUri)
            }

            // pendingLoad was cleared by onSetupComplete during construction, so the finished view
            // is released and the picker opened again.
            if (!pendingLoad) {
                handleLoadFailure()
            } else {
                cropImageLayout?.addView(cropView)
                // viewW and viewH are the display size CropView computed for the image, and the
                // container is resized to them.
                val width = cropView!!.viewW.toInt()
                val height = cropView!!.viewH.toInt()
                resizeCropLayout(width, height)
                cropView?.invalidate()
            }

            cropInProgress = false
            setProgressVisible(false)
        } catch (e: java.lang.Exception) {
            // After onDestroy the cancelled scope lands here too; only a live screen retries.
            if (isDestroyed) return
            // Any other failure during construction or layout resets the progress state and falls
            // back to the picker through handleLoadFailure.
            cropInProgress = false
            setProgressVisible(false)
            handleLoadFailure()
        }
    }
}
