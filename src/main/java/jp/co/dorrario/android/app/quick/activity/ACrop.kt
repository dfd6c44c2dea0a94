/*
 * Loads one image into a CropView on a background dispatcher, lets the user choose one of thirteen
 * crop aspects, then hands off to AEdit. Intent extras pick the image source: galleryType 0 reads
 * a URI saved in PreferenceStore and loads it at once, while 1 and 2 open a picker whose result
 * returns through onActivityResult into prepareCrop, which saves the URI and starts a new load.
 * executeCropFlow shows the loading view and sets loadingInProgress, then attaches the finished
 * view only while cropPending is still true; otherwise it discards the view and reopens the
 * picker. A banner ad is set up only when ConsentState.isConsentRequired returns true and
 * AppUtils.isAdDue allows it, and onDestroy releases the ad, the crop view, the view tree and the
 * coroutine scope.
 */
package jp.co.dorrario.android.app.quick.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.image.AppUtils
import app.image.ConsentState
import app.CropView
import app.image.R
import databinding.ACropBinding
import app.prefs.PreferenceStore
import util.ScaleConverter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity is the single click listener for done, back and every aspect icon and label, all
 * registered in bindViews.
 */
class ACrop : Activity(), View.OnClickListener {

    /**
     * Set true when executeCropFlow starts decoding and false once the view is attached or
     * discarded; while true, onCropTimeout only clears cropPending and leaves the running load to
     * react.
     */
    private var loadingInProgress: Boolean = false
    /**
     * Holds the AppUtils.isAdDue result, then the recordAdShown result after each open, and is
     * forced false once the open count reaches ad_open_limit; onAdClosed removes the banner only
     * when it is false.
     */
    private var adsEnabled: Boolean = true
    /**
     * Id of the icon that highlightAspect tinted last, so the next selection can clear its color
     * filter.
     */
    private var colorFilterIdOld: Int = 0
    private lateinit var binding: ACropBinding

    // 常量定义
    private val requestGallery: Int = 111
    /**
     * onActivityResult accepts both request codes, but launchGalleryPicker only ever sends
     * requestChooser.
     */
    private val requestChooser: Int = 112

    // 数据模型对象
    private var adView: AdView? = null
    /**
     * Counts onAdOpened calls for this activity instance only; it is not persisted.
     */
    private var adOpenCount: Int = 0
    /**
     * Holds the image being loaded; executeCropFlow reads it when constructing the CropView.
     */
    private var selectedUri: Uri? = null
    /**
     * Hosts the CropView and is resized to the view's size; it is looked up in bindViews and
     * nulled in onDestroy.
     */
    private var cropContainer: RelativeLayout? = null
    /**
     * Stays null until a load finishes, so every click branch and the cancel path in
     * onActivityResult test it first.
     */
    private var cropView: CropView? = null

    // 状态管理变量
    private var fromActivity: Int = 0
    /**
     * When true, galleryType is forced to 0 and Back always goes to ATop instead of handleBack.
     */
    private var directToCrop: Boolean = false
    /**
     * 0 loads the saved URI; 1 opens ACTION_GET_CONTENT restricted to one package; 2 or any other
     * value opens ACTION_OPEN_DOCUMENT.
     */
    private var galleryType: Int = 0
    /**
     * Set by each new load (prepareCrop) and cleared by onCropTimeout. A finished load checks it
     * before attaching its view.
     */
    private var cropPending: Boolean = true

    /**
     * Runs on the main dispatcher so the UI steps of executeCropFlow stay on the main thread; it
     * is cancelled in onDestroy.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Clearing cropPending makes a load that is still decoding discard its view through
     * resetCropView; if no load is running, the user is told and sent back to ATop.
     */
    fun onCropTimeout() {
        cropPending = false
        if (loadingInProgress == false) {
            AppUtils.showToast(applicationContext, getString(R.string.msg_crop_timeout))
            openTopAndFinish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes share this path, since any picker result, from either code, is handled the
        // same way.
        if ((requestCode == requestGallery || requestCode == requestChooser)) {
            // When the result carries no data URI, the "pictureUri" value from this activity's
            // private preferences is used.
            if (resultCode == RESULT_OK && data != null) {
                if (data.data != null) {
                    selectedUri = data.data
                } else {
                    selectedUri = getPreferences(MODE_PRIVATE).getString("pictureUri", null)?.let { Uri.parse(it) }
                }
                // With no URI from either source, nothing loads and no picker reopens.
                if (selectedUri == null) return
                prepareCrop(selectedUri)
            } else if (resultCode == RESULT_CANCELED && cropView == null) {
                openTopAndFinish()
            }
        }
    }

    /**
     * Each aspect branch accepts either the icon or the label, applies the matching aspectRatioN
     * on the CropView and tints that icon; taps before the view exists are ignored.
     */
    override fun onClick(view: View) {
        val id: Int = view.id
        if (id == R.id.crop_done) {
            if (cropView == null) return
            // openEditor additionally refuses to leave when cropState() is negative.
            openEditor()
        } else if (id == R.id.crop_back) {
            openTop()
        } else if (id == R.id.aspect_1_icon || id == R.id.aspect_1_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio1)
            highlightAspect(R.id.aspect_1_icon, R.id.aspect_1_label)
        } else if (id == R.id.aspect_2_icon || id == R.id.aspect_2_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio2)
            highlightAspect(R.id.aspect_2_icon, R.id.aspect_2_label)
        } else if (id == R.id.aspect_3_icon || id == R.id.aspect_3_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio3)
            highlightAspect(R.id.aspect_3_icon, R.id.aspect_3_label)
        } else if (id == R.id.aspect_4_icon || id == R.id.aspect_4_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio4)
            highlightAspect(R.id.aspect_4_icon, R.id.aspect_4_label)
        } else if (id == R.id.aspect_5_icon || id == R.id.aspect_5_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio5)
            highlightAspect(R.id.aspect_5_icon, R.id.aspect_5_label)
        } else if (id == R.id.aspect_6_icon || id == R.id.aspect_6_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio6)
            highlightAspect(R.id.aspect_6_icon, R.id.aspect_6_label)
        } else if (id == R.id.aspect_7_icon || id == R.id.aspect_7_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio7)
            highlightAspect(R.id.aspect_7_icon, R.id.aspect_7_label)
        } else if (id == R.id.aspect_8_icon || id == R.id.aspect_8_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio8)
            highlightAspect(R.id.aspect_8_icon, R.id.aspect_8_label)
        } else if (id == R.id.aspect_9_icon || id == R.id.aspect_9_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio9)
            highlightAspect(R.id.aspect_9_icon, R.id.aspect_9_label)
        } else if (id == R.id.aspect_10_icon || id == R.id.aspect_10_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio10)
            highlightAspect(R.id.aspect_10_icon, R.id.aspect_10_label)
        } else if (id == R.id.aspect_11_icon || id == R.id.aspect_11_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio11)
            highlightAspect(R.id.aspect_11_icon, R.id.aspect_11_label)
        } else if (id == R.id.aspect_12_icon || id == R.id.aspect_12_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio12)
            highlightAspect(R.id.aspect_12_icon, R.id.aspect_12_label)
        } else if (id == R.id.aspect_13_icon || id == R.id.aspect_13_label) {
            if (cropView == null) return
            cropView!!.setCropAspect(cropView!!.aspectRatio13)
            highlightAspect(R.id.aspect_13_icon, R.id.aspect_13_label)
        }
    }

    /**
     * The binding must be inflated before setupAdBanner and bindViews read its views, and
     * bindViews must run before the load so cropContainer exists when the view is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ACropBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // API 30 and above hide the status bar through the insets controller; older versions use
        // FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= 30) {
            val controller: WindowInsetsController? = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars())
            }
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // 设置广告横幅
        setupAdBanner(binding.cropAdsSpace, binding.adViewContainer, getString(R.string.ad_crop_banner_id))

        // 初始化状态与控件
        selectedUri = null
        bindViews()

        // 解析 Intent 参数
        try {
            // Defaults to -1 when the extra is absent, which matches neither case in
            // finishPreviousScreens.
            fromActivity = intent.getIntExtra("from_activity", -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            directToCrop = intent.getBooleanExtra("DirectToCropFromTop", false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        galleryType = try {
            intent.getIntExtra("SELECT_GALLERY_TYPE", 0)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

        // A direct entry always loads the saved URI rather than opening a picker.
        if (directToCrop) galleryType = 0

        when (galleryType) {
            0 -> {
                val prefs = PreferenceStore.get(applicationContext)
                try {
                    // When the key is missing, the default string is parsed, and the next check
                    // treats it as "no image saved".
                    selectedUri = Uri.parse(prefs.getString(getString(R.string.pref_key_crop_uri), getString(R.string.pref_default_crop_uri)))
                } catch (ignored: Exception) {
                }

                // If only the default is stored, nothing loads and no picker opens, so the screen
                // stays empty until Back.
                if (selectedUri != null && selectedUri.toString() != getString(R.string.pref_default_crop_uri)) {
                    scope.launch { executeCropFlow() }
                }
            }
            // Picker modes wait for onActivityResult to call prepareCrop.
            1, 2 -> launchGalleryPicker()
        }
    }

    /**
     * The ad and the crop view are released first, then the container and the view tree, and the
     * scope is cancelled last, before super.onDestroy.
     */
    override fun onDestroy() {
        adView?.destroy()
        if (cropView != null) {
            cropView!!.recycle()
            cropView = null
        }
        // cropContainer is assumed to have been set by bindViews in onCreate.
        cropContainer!!.removeAllViews()
        cropContainer = null
        try {
            // The lookup is wrapped so a missing root view is only logged and does not stop the
            // remaining cleanup.
            val root: View = findViewById<View>(R.id.activity_crop)!!
            releaseViewTree(root)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        scope.cancel()
        System.gc()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is always consumed here, whatever handleBack returns.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (directToCrop) {
                openTop()
                return true
            }
            // The return value of handleBack is ignored here.
            handleBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
    }

    private fun activityContext(): Context = this

    /**
     * 初始化主线程的 Crop 裁剪流程
     */
    private suspend fun executeCropFlow() {
        // Only the CropView construction runs on Dispatchers.IO; the visibility changes and the
        // attach happen on the main dispatcher of scope.
        try {
            setLoadingVisible(true)
            loadingInProgress = true
            withContext(Dispatchers.IO) {
                cropView = CropView(activityContext(), selectedUri)
            }
        } catch (ignored: Exception) {
            // 解码失败或其它错误。
            // A view that was still being built when onDestroy cancelled the flow is recycled.
            cropView?.recycle()
            cropView = null
            return
        }

        try {
            // cropPending is false when onCropTimeout fired during decoding, so the finished view
            // is dropped and the user picks again.
            if (!cropPending) {
                resetCropView()
            } else {
                cropContainer?.addView(cropView)
                // The container takes the view's viewW and viewH truncated to Int, so for example
                // a viewW of 720.6 gives a width of 720.
                resizeCropContainer(cropView!!.viewW.toInt(), cropView!!.viewH.toInt())
                cropView?.invalidate()
            }
            // The loading view is hidden only after a successful attach or discard; if the first
            // try fails, the flag stays true and the spinner stays visible.
            loadingInProgress = false
            setLoadingVisible(false)
        } catch (ignored: Exception) {
            // 构建及布局失败
        }
    }

    /**
     * 重置并清除裁剪视图
     */
    private fun resetCropView() {
        // Recycles the view before dropping the reference, then shows the load-failed toast and
        // reopens the picker using the current galleryType.
        if (cropView != null) {
            cropView!!.recycle()
        }
        cropView = null
        AppUtils.showToast(applicationContext, getString(R.string.msg_image_load_failed))
        launchGalleryPicker()
    }

    /**
     * 重新计算裁剪视图容器尺寸，确保处于视图正中央
     */
    private fun resizeCropContainer(width: Int, height: Int) {
        // The existing layout params are edited and reassigned, because the container only picks
        // up new sizes when the params are set again.
        val layoutParams = cropContainer!!.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        cropContainer!!.layoutParams = layoutParams
        cropContainer!!.gravity = Gravity.CENTER
    }

    /**
     * 接收新图片并触发裁切流程
     */
    private fun prepareCrop(uri: Uri?) {
        // Saving the URI first means a later galleryType 0 entry reloads this same image.
        if (uri == null) return
        saveUriPreference(uri)
        // Re-arms the flag that onCropTimeout may have cleared during an earlier load.
        cropPending = true
        try {
            // launch returns immediately, so errors thrown inside executeCropFlow never reach this
            // catch; only a failure to launch does.
            scope.launch { executeCropFlow() }
        } catch (e: Exception) {
            e.printStackTrace()
            AppUtils.showToast(applicationContext, getString(R.string.msg_image_load_failed))
            launchGalleryPicker()
        }
    }

    /**
     * 根据 galleryType 触发外部相册选取 Intent
     */
    private fun launchGalleryPicker() {
        // Both branches filter to image MIME types, and either choice goes through a system
        // chooser.
        val intent = Intent()
        when (galleryType) {
            1 -> {
                intent.action = Intent.ACTION_GET_CONTENT
                intent.type = "image/*"
                intent.setPackage("com.google.android.apps.photos")
            }
            else -> {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.type = "image/*"
            }
        }
        // Every picker result returns with requestChooser, so onActivityResult handles both modes
        // the same way.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestChooser)
    }

    /**
     * 设置 AdMob 横幅广告预留条
     */
    private fun setupAdBanner(adsSpace: RelativeLayout, adContainer: RelativeLayout, adUnitId: String) {
        // The banner space and AdView are created only when isConsentRequired returns true;
        // otherwise adView stays null and onDestroy's destroy call is skipped.
        if (!ConsentState.isConsentRequired(this)) return
        // The reserved strip's height comes from the saved scale converted by ScaleConverter and
        // truncated to Int.
        adsSpace.layoutParams.height = ScaleConverter.convert(AppUtils.getSavedScale(applicationContext)).toInt()
        adView = AdView(this)
        adContainer.addView(adView)
        loadBannerAd(adContainer, adUnitId)
    }

    /**
     * 加载 AdMob 横幅
     */
    private fun loadBannerAd(container: RelativeLayout, adUnitId: String) {
        // Checked once per setup against the current time; when it is false, no unit id, size or
        // request is set.
        adsEnabled = AppUtils.isAdDue(applicationContext, System.currentTimeMillis())
        if (!adsEnabled) return

        adView?.setAdUnitId(adUnitId)
        adView?.setAdSize(buildAdSize())
        val request = AdRequest.Builder().build()

        // Only close and open events change state; clicks and load failures do nothing.
        adView?.setAdListener(object : AdListener() {
            override fun onAdClicked() {}
            override fun onAdClosed() {
                if (!adsEnabled) {
                    adView?.removeAllViews()
                    container.removeAllViews()
                }
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {}
            override fun onAdOpened() {
                // Each open is recorded through AppUtils, and the local count caps how many opens
                // this screen allows before it stops showing the banner.
                adOpenCount++
                adsEnabled = AppUtils.recordAdShown(applicationContext, System.currentTimeMillis())
                if (adOpenCount >= resources.getInteger(R.integer.ad_open_limit)) {
                    adsEnabled = false
                }
            }
        })
        adView?.loadAd(request)
    }

    /**
     * Uses the container width in pixels, falling back to the display width before layout has
     * measured the container; for example, 1080 px at density 2.75 gives an adaptive banner 392 dp
     * wide.
     */
    private fun buildAdSize(): AdSize {
        val metrics = AppUtils.INSTANCE.getRealDisplayMetrics(this)
        val density = metrics.density
        var adWidthPixels = binding.adViewContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = metrics.widthPixels.toFloat()
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (adWidthPixels / density).toInt())
    }

    /**
     * 跳转至主页
     */
    private fun openTop() {
        // Starts ATop without the CALL_TOP extra and without closing earlier screens.
        startActivity(Intent(applicationContext, ATop::class.java))
        finish()
    }

    /**
     * 关闭之前的界面并返回主页
     */
    private fun openTopAndFinish() {
        // Closes the earlier screens before starting ATop with CALL_TOP set, then finishes this
        // activity.
        finishPreviousScreens()
        val intent = Intent(applicationContext, ATop::class.java)
        intent.putExtra("CALL_TOP", true)
        startActivity(intent)
        finish()
    }

    /**
     * 跳转至图片编辑页面
     */
    private fun openEditor() {
        // A negative cropState() keeps the user on this screen with no message.
        if (cropView!!.cropState() < 0) return
        finishPreviousScreens()
        val intent = Intent(applicationContext, AEdit::class.java)
        // AEdit is told through this extra that it was opened from the crop screen.
        intent.putExtra("From_ACropActivity_Cropped", true)
        startActivity(intent)
        finish()
    }

    /**
     * 转场前退出上一组界面
     */
    private fun finishPreviousScreens() {
        // Which screens are closed depends on fromActivity: 0 closes ATop and ImageDetailActivity,
        // and 1 closes ImageDetailActivity and ImageGridActivity; any failure to reach one is
        // swallowed so the others still close.
        if (fromActivity == 0) {
            try {
                ATop.Companion.getTopActivity()!!.finish()
            } catch (e: Exception) {
                e.message
            }
            try {
                ImageDetailActivity.currentActivity.finish()
            } catch (e: Exception) {
                e.message
            }
        }
        if (fromActivity == 1) {
            try {
                ImageDetailActivity.currentActivity.finish()
            } catch (e: Exception) {
                e.message
            }
            try {
                ImageGridActivity.currentActivity.finish()
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /**
     * 返回退出逻辑
     */
    private fun handleBack(): Boolean {
        // Mode 0 just finishes; picker modes go back to ATop with CALL_TOP. Any other galleryType
        // returns false and does nothing, yet onKeyDown still consumes Back.
        when (galleryType) {
            0 -> {
                finish()
                return true
            }
            1, 2 -> {
                openTopAndFinish()
                return true
            }
        }
        return false
    }

    /**
     * 上色显示当前选择高宽比
     */
    private fun highlightAspect(iconId: Int, labelId: Int) {
        // The previous icon's tint is cleared first; a failed lookup raises a
        // NullPointerException, which is ignored so the new tint is still applied.
        try {
            findViewById<ImageView>(colorFilterIdOld)!!.clearColorFilter()
        } catch (ignored: NullPointerException) {
        }
        colorFilterIdOld = iconId
        findViewById<ImageView>(iconId)!!.setColorFilter(ContextCompat.getColor(this, R.color.aspect_selected))
    }

    /**
     * 绑定各视图交互监听
     */
    private fun bindViews() {
        cropContainer = findViewById<RelativeLayout>(R.id.crop_container)
        findViewById<View>(R.id.crop_done)!!.setOnClickListener(this)
        findViewById<View>(R.id.crop_back)!!.setOnClickListener(this)
        // Registration order does not matter, because onClick dispatches by view id.
        val buttons = listOf(
            findViewById<View>(R.id.aspect_2_icon),
            findViewById<View>(R.id.aspect_1_icon),
            findViewById<View>(R.id.aspect_3_icon),
            findViewById<View>(R.id.aspect_4_icon),
            findViewById<View>(R.id.aspect_5_icon),
            findViewById<View>(R.id.aspect_6_icon),
            findViewById<View>(R.id.aspect_7_icon),
            findViewById<View>(R.id.aspect_8_icon),
            findViewById<View>(R.id.aspect_9_icon),
            findViewById<View>(R.id.aspect_10_icon),
            findViewById<View>(R.id.aspect_11_icon),
            findViewById<View>(R.id.aspect_13_icon),
            findViewById<View>(R.id.aspect_12_icon),
            findViewById<View>(R.id.aspect_2_label),
            findViewById<View>(R.id.aspect_1_label),
            findViewById<View>(R.id.aspect_3_label),
            findViewById<View>(R.id.aspect_4_label),
            findViewById<View>(R.id.aspect_5_label),
            findViewById<View>(R.id.aspect_6_label),
            findViewById<View>(R.id.aspect_7_label),
            findViewById<View>(R.id.aspect_8_label),
            findViewById<View>(R.id.aspect_9_label),
            findViewById<View>(R.id.aspect_10_label),
            findViewById<View>(R.id.aspect_11_label),
            findViewById<View>(R.id.aspect_13_label),
            findViewById<View>(R.id.aspect_12_label)
        )

        for (button in buttons) {
            // The !! assumes every aspect icon and label exists in the inflated layout.
            button!!.setOnClickListener(this)
        }

        // Aspect 2 is highlighted at start, but no setCropAspect call is made here, so the
        // CropView keeps its own initial aspect.
        highlightAspect(R.id.aspect_2_icon, R.id.aspect_2_label)
    }

    /**
     * 设定 Loading View
     */
    private fun setLoadingVisible(visible: Boolean) {
        binding.loadingView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * 递归清空 view 树的图片、背景与监听
     */
    private fun releaseViewTree(view: View) {
        // The tree is walked depth first, clearing images, content descriptions and backgrounds on
        // every view before detaching its listeners.
        if (view is ImageView) {
            view.setImageDrawable(null)
            view.contentDescription = null
        }
        view.setBackgroundDrawable(null)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                releaseViewTree(child)
            }
        }
        view.setOnClickListener(null)
        view.setOnLongClickListener(null)
        view.setOnKeyListener(null)
    }

    /**
     * commit writes the key synchronously, so it is stored before prepareCrop launches the load;
     * any failure is ignored and the load still proceeds.
     */
    private fun saveUriPreference(uri: Uri) {
        try {
            val prefs = PreferenceStore.get(applicationContext)
            val editor = prefs.edit()
            editor.putString(resources.getString(R.string.pref_key_crop_uri), uri.toString())
            editor.commit()
        } catch (ignored: Exception) {
        }
    }
}
