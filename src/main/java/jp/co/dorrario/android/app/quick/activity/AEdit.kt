/*
 * Runs the drawing editor screen: it loads an image URI from preferences or from a picker result
 * into a DrawView built off the main thread, lets the user draw on it with marker, pen and eraser
 * tools coloured from two 39-slot rows, and saves the result through MediaStore or to a file
 * before handing off to the save screen. Taps arrive in onClick, which routes them by view id and
 * by the state field (idle, save confirm, saving). Canvas setup, undo/redo and saving run as
 * coroutines on launchScope; they switch to the IO dispatcher for heavy work and come back to Main
 * for view changes. Palette colours, tool sizes, marker type and rotate lock are read from
 * PreferenceStore in loadColorPrefs during onCreate and written back by saveColorPrefs in
 * onDestroy. A banner and an interstitial ad are requested in onCreate, and a loaded interstitial
 * can be shown in front of the save screen after a successful save.
 */
package jp.co.dorrario.android.app.quick.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import app.image.AppUtils
import app.image.CircleIndicatorView
import app.image.ConsentState
import app.image.DrawView
import app.image.R
import app.prefs.PreferenceStore
import util.ScaleConverter
import app.ui.player.PlayerBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Registered as the click listener for the tool tabs, the actions and the save controls in
 * findViewsAndListeners; the colour indicator views use their own lambdas instead.
 */
class AEdit : Activity(), View.OnClickListener {

    /**
     * Content URI of the image being edited. onCreate fills it from the crop URI preference, and
     * loadFromMediaUri replaces it with a picked image before setupCanvas hands it to the DrawView
     * constructor.
     */
    private var imageUri: Uri? = null
    /**
     * Location of the last save: a MediaStore content URI string on API 29+ and an absolute file
     * path below that. updateSavedPath sets it from both save routes, and onSaveFinished reads it
     * to scan the media and build shareUri.
     */
    private var savedPath: String? = null
    /**
     * String passed to ASave as SEND_IMAGE_URI; onSaveFinished derives it from savedPath in a form
     * that depends on the API level.
     */
    private var shareUri: String? = null

    /**
     * Indices into markerViews and penViews of the highlighted slot. Both start at 0, which
     * matches the slots that loadColorPrefs marks as selected, and launchColorPicker sets them
     * before the picker opens so that onActivityResult knows which slot to update.
     */
    private var selectedMarkerColorIndex = 0
    private var selectedPenColorIndex = 0
    /**
     * Default colour used when loadColorPrefs reads the legacy color_ keys.
     */
    private var defaultMarkerColor = 0

    // 選択中のタブボタンとそのラベルのID
    private var selectedButtonId = 0
    private var selectedSubButtonId = 0

    // 表示中のツールパネルのID
    private var activePanelId = 0
    /**
     * Id of the highlighted offset image. findViewsAndListeners starts it at offset_img_00, and
     * updateOffsetImage compares against it so the images are recoloured only when the selection
     * changes.
     */
    private var offsetViewId = 0
    /**
     * Straight-line mode, toggled in onClick and passed to DrawView; while it is true,
     * setMarkerTypeButtonVisibility keeps the marker type button hidden.
     */
    private var isStraightLine = false

    /**
     * Slot counts of the two rows; initPaletteViews sets both to paletteColors.size, which is 39.
     */
    private var markerViewCount = 0
    private var penViewCount = 0
    /**
     * Created empty in loadColorPrefs before initPaletteViews appends to them, and nulled in
     * onDestroy. selectColorSlot does nothing while either list is null or empty.
     */
    private var markerViews: ArrayList<CircleIndicatorView>? = null
    private var penViews: ArrayList<CircleIndicatorView>? = null

    /**
     * Read from the From_ACropActivity_Cropped intent extra in onCreate, passed to the DrawView
     * constructor, and cleared by openImagePicker before a new pick.
     */
    @JvmField
    var isFromCrop = false

    /**
     * Id of the marker type option row that currently looks selected; setMarkerTypeTab uses it to
     * reset that row's colours before it highlights a new one.
     */
    private var markerTypeTabId = 0
    /**
     * Rotate lock restored from PREF_LOCK_ROTATE and passed to DrawView in setupCanvas. Each
     * toggle replaces it with the value returned by DrawView.toggleRotateLock, and onDestroy saves
     * it again.
     */
    private var lockRotate = false
    /**
     * Colours of the 39 default slots. saveColorPrefs also compares each slot against this array
     * to decide which slots to mark as changed.
     */
    private lateinit var paletteColors: IntArray
    /**
     * Guards startAsyncSave against starting a second save while one is running. resetSaveState
     * clears it; cancelSave leaves it as it is.
     */
    private var isSaving = false
    private var adView: AdView? = null
    /**
     * True while undoRedo runs; onClick and runUndoRedo drop input while it is set.
     */
    private var isUndoRedoRunning = false
    /**
     * Banner opens counted for this activity instance; onAdOpened compares the count with the
     * ad_open_limit integer resource.
     */
    private var adPlayedCount = 0
    /**
     * View binding inflated in onCreate. It provides the status overlay (emptyLayout, emptyText)
     * and the two ad containers.
     */
    private lateinit var binding: PlayerBinding
    /**
     * Set while an interstitial request is in flight so that onCreate does not start a second one;
     * both load callbacks clear it.
     */
    private var isInterstitialLoading = false
    private var interstitialAd: InterstitialAd? = null
    /**
     * Checked in onInitFailed: while it is false, that callback also shows a toast and returns to
     * the top screen.
     */
    private var isOnce = false
    /**
     * Set as soon as loadInterstitialAd issues a request. onSaveFinished shows the interstitial
     * only when this flag is set and an ad object is loaded.
     */
    private var interstitialPending = false
    /**
     * Launch count read from preferences in onCreate and again after ASave returns; onSaveFinished
     * asks for a rating only when it equals 4.
     */
    private var launchCount = 0
    /**
     * The canvas. It is null until setupCanvas finishes building it, and again after
     * releaseCanvasAndReopenPicker or onDestroy, so most callers check it before use.
     */
    private var drawView: DrawView? = null
    /**
     * Parent of the DrawView; setDrawContainerSize sizes it to the view's own width and height.
     */
    private var drawContainer: RelativeLayout? = null
    /**
     * Panel holding the save choices. It is shown when tab_save finds the canvas transformed, and
     * hidden by startAsyncSave and cancelSave.
     */
    private var savePanel: LinearLayout? = null
    /**
     * Bitmap taken for the last save, kept so that recycleSaveBitmap can free it before the next
     * one; the isInitialized check covers the first save.
     */
    private lateinit var saveBitmap: Bitmap
    /**
     * Whether banners may be shown. loadBanner recomputes it from AppUtils.isAdDue, and each
     * banner open recomputes it from AppUtils.recordAdShown.
     */
    private var adPlayAllowed = true
    /**
     * Cleared in onStop and set in onResume. A save that finishes while it is false skips the save
     * screen and only resets the save state.
     */
    private var isForeground = true
    /**
     * Read from preferences in onCreate and turned off there outside the ja_JP locale.
     */
    private var ratingEnabled = true

    /**
     * Save states. Idle allows editing taps; confirm shows savePanel and waits for a save choice;
     * saving means a save has been started. onClick and onKeyDown both branch on these values.
     */
    private val STATE_IDLE = 12
    private val STATE_SAVING = 13
    private val STATE_SAVE_CONFIRM = 14
    private var state = STATE_IDLE
    /**
     * Ids passed to showConfirmDialog to choose the message and the positive action.
     */
    private val DIALOG_BACK_TO_TOP = 22
    private val DIALOG_RESET = 23
    private val DIALOG_CANCEL_SAVE = 24
    /**
     * Request codes for ASelectColor; onActivityResult uses them to tell which row gets the
     * returned colour.
     */
    private val REQUEST_MARKER_COLOR = 123
    private val REQUEST_PEN_COLOR = 124

    // Drawing parameters
    private var markerSize = 30
    /**
     * Defaults used until loadColorPrefs reads the stored sizes. The seek bar listeners map a
     * progress of 0 to 1 before storing into these fields.
     */
    private var penSize = 10
    private var eraserSize = 30

    /**
     * REQUEST_SAVE marks the ASave result. onActivityResult handles REQUEST_PICK_IMAGE and
     * REQUEST_GET_CONTENT alike, as image picks.
     */
    private val REQUEST_SAVE = 222
    private val REQUEST_PICK_IMAGE = 111
    private val REQUEST_GET_CONTENT = 112
    /**
     * Path type passed to DrawView for marker strokes. It is loaded from PREF_SET_MARKER_TYPE
     * (default 101), set to 100 or 101 by the two marker type options, and saved again by
     * saveColorPrefs.
     */
    private var pathType = 101
    /**
     * Main-dispatcher scope for canvas setup, undo/redo and saving. onDestroy cancels its children
     * and then the scope, so work still pending when the screen goes is cancelled.
     */
    private val launchScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Format, MIME type and extension used for saves. They default to JPEG, and detectImageFormat
     * switches all three to PNG when the source is PNG or GIF.
     */
    private var resolvedSaveFormat: Bitmap.CompressFormat = JPEG_FORMAT
    private var resolvedMimeType: String = "image/jpeg"
    private var resolvedFileExtension: String = ".jpg"
    /**
     * Starts true. onInitFailed clears it, and setupCanvas checks it after the DrawView is built.
     */
    private var isActivityInitialized = true

    /**
     * Sends the offset type to DrawView and moves the highlight to the matching image, whose id is
     * found by building its resource name: offset 1 is padded to "offset_img_01", which
     * getIdentifier resolves to R.id.offset_img_01.
     */
    private fun updateOffsetImage(offset: Int) {
        if (drawView != null) {
            drawView!!.setOffsetType(offset)
        }

        val strOffset = if (offset < 10) "0$offset" else offset.toString()

        val offsetImgId = "offset_img_$strOffset"
        val newViewId = resources.getIdentifier(offsetImgId, "id", packageName)

        // Recolours only when the id changes: the old image gets tool_unselected and the new one
        // tool_selected_tint, so tapping the image already selected changes nothing on screen.
        if (offsetViewId != newViewId) {
            val unSelectedImage = findViewById<ImageView>(offsetViewId)!!
            unSelectedImage.setColorFilter(ContextCompat.getColor(this, R.color.tool_unselected))
            val selectedImage = findViewById<ImageView>(newViewId)!!
            selectedImage.setColorFilter(ContextCompat.getColor(this, R.color.tool_selected_tint))
            offsetViewId = newViewId
        }
    }

    /**
     * Records the URI and starts setupCanvas on launchScope; a null URI does nothing. setupCanvas
     * reports its own load failures with a toast and reopens the picker.
     */
    private fun loadFromMediaUri(baseUri: Uri?) {
        if (baseUri != null) {
            imageUri = baseUri
            try {
                launchScope.launch {
                    setupCanvas()
                }
            } catch (e: Exception) {
                AppUtils.showToast(applicationContext, getString(R.string.msg_image_load_error))
                openImagePicker()
            }
        }
    }

    /**
     * Frees the previous save bitmap before a new one is taken, except when the save mode
     * preference is "photo"; the default value "save" does recycle.
     */
    private fun recycleSaveBitmap() {
        val store = PreferenceStore.get(applicationContext)
        if (store.getString(resources.getString(R.string.pref_key_save_mode), "save") != "photo") {
            // isInitialized keeps the lateinit field from being read before the first save has
            // assigned it.
            if (::saveBitmap.isInitialized) {
                saveBitmap.recycle()
            }
        }
    }

    /**
     * Asks the content resolver for the source MIME type, treating an unknown type as image/jpeg.
     * PNG and GIF sources switch saves to PNG with a .png extension; any other type, or an
     * exception, keeps the JPEG defaults.
     */
    private fun detectImageFormat(uri: Uri) {
        try {
            val mime = contentResolver.getType(uri) ?: "image/jpeg"
            if (AppUtils.INSTANCE.isPngType(mime) || AppUtils.INSTANCE.isGifType(mime)) {
                resolvedSaveFormat = PNG_FORMAT
                resolvedMimeType = "image/png"
                resolvedFileExtension = ".png"
            }
        } catch (e: Exception) {
            // default to JPEG
        }
    }

    /**
     * Requests an interstitial for adUnitId, and runs only when ConsentState.isConsentRequired
     * returns true. The callbacks either store the loaded ad or clear it, and both clear
     * isInterstitialLoading; interstitialPending is set when the request is issued, before any
     * result arrives.
     */
    private fun loadInterstitialAd(adUnitId: String) {
        if (!ConsentState.isConsentRequired(this)) {
            return
        }
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
                isInterstitialLoading = false
            }

            override fun onAdFailedToLoad(err: LoadAdError) {
                interstitialAd = null
                isInterstitialLoading = false
            }
        })
        interstitialPending = true
    }

    /**
     * Shows the on or off lock icon on lock_rotate_icon for the given state.
     */
    private fun updateLockRotateIcon(withLock: Boolean) {
        val iconResId = if (withLock) R.drawable.ic_lock_rotate_on else R.drawable.ic_lock_rotate_off
        val icon = ContextCompat.getDrawable(asContext(), iconResId)
        findViewById<ImageView>(R.id.lock_rotate_icon)!!.setImageDrawable(icon)
    }

    /**
     * Both rows take their colours from paletteColors, so marker and pen each get 39 slots.
     * Each slot's view id is its index, which the click handlers read back as the palette index.
     */
    private fun initPaletteViews() {
        // The order of this array fixes the slot order: slot i in both rows starts with
        // palette_color_(i+1).
        paletteColors = intArrayOf(
            ContextCompat.getColor(this, R.color.palette_color_01),
            ContextCompat.getColor(this, R.color.palette_color_02),
            ContextCompat.getColor(this, R.color.palette_color_03),
            ContextCompat.getColor(this, R.color.palette_color_04),
            ContextCompat.getColor(this, R.color.palette_color_05),
            ContextCompat.getColor(this, R.color.palette_color_06),
            ContextCompat.getColor(this, R.color.palette_color_07),
            ContextCompat.getColor(this, R.color.palette_color_08),
            ContextCompat.getColor(this, R.color.palette_color_09),
            ContextCompat.getColor(this, R.color.palette_color_10),
            ContextCompat.getColor(this, R.color.palette_color_11),
            ContextCompat.getColor(this, R.color.palette_color_12),
            ContextCompat.getColor(this, R.color.palette_color_13),
            ContextCompat.getColor(this, R.color.palette_color_14),
            ContextCompat.getColor(this, R.color.palette_color_15),
            ContextCompat.getColor(this, R.color.palette_color_16),
            ContextCompat.getColor(this, R.color.palette_color_17),
            ContextCompat.getColor(this, R.color.palette_color_18),
            ContextCompat.getColor(this, R.color.palette_color_19),
            ContextCompat.getColor(this, R.color.palette_color_20),
            ContextCompat.getColor(this, R.color.palette_color_21),
            ContextCompat.getColor(this, R.color.palette_color_22),
            ContextCompat.getColor(this, R.color.palette_color_23),
            ContextCompat.getColor(this, R.color.palette_color_24),
            ContextCompat.getColor(this, R.color.palette_color_25),
            ContextCompat.getColor(this, R.color.palette_color_26),
            ContextCompat.getColor(this, R.color.palette_color_27),
            ContextCompat.getColor(this, R.color.palette_color_28),
            ContextCompat.getColor(this, R.color.palette_color_29),
            ContextCompat.getColor(this, R.color.palette_color_30),
            ContextCompat.getColor(this, R.color.palette_color_31),
            ContextCompat.getColor(this, R.color.palette_color_32),
            ContextCompat.getColor(this, R.color.palette_color_33),
            ContextCompat.getColor(this, R.color.palette_color_34),
            ContextCompat.getColor(this, R.color.palette_color_35),
            ContextCompat.getColor(this, R.color.palette_color_36),
            ContextCompat.getColor(this, R.color.palette_color_37),
            ContextCompat.getColor(this, R.color.palette_color_38),
            ContextCompat.getColor(this, R.color.palette_color_39))

        // markerViews must already exist (loadColorPrefs creates it), because each new view is
        // appended to it.
        markerViewCount = paletteColors.size
        // マーカー色表示領域
        val markerColorArea = findViewById<LinearLayout>(R.id.marker_color_list)!!
        for (i in 0..<markerViewCount) {
            val indicatorView = CircleIndicatorView(this)
            indicatorView.setLayoutParams(
                ViewGroup.LayoutParams(
                    resources.getDimension(R.dimen.color_view_width).toInt(),
                    resources.getDimension(R.dimen.color_view_height).toInt()
                )
            )
            // Ids 0..38 repeat in both rows. The listeners read the id back from the captured view
            // itself, never through findViewById, so the repeats do not collide.
            indicatorView.setId(i)
            indicatorView.setOnClickListener { v: View? ->
                selectColorSlot(PALETTE_MARKER, indicatorView.getId())
            }
            // A long press selects the slot and opens ASelectColor for it through
            // launchColorPicker.
            indicatorView.setOnLongClickListener { v: View? ->
                launchColorPicker(
                    PALETTE_MARKER,
                    indicatorView.getId()
                )
                false
            }
            // Each slot starts as a non-custom palette colour; loadColorPrefs may later override
            // it with a stored colour.
            indicatorView.isCustomColor = false
            indicatorView.color = paletteColors[i]
            indicatorView.tab = PALETTE_MARKER
            indicatorView.refresh()
            markerColorArea.addView(indicatorView)
            markerViews!!.add(indicatorView)
        }

        // The pen row is built like the marker row and differs only in PALETTE_PEN, its container
        // and penViews.
        penViewCount = paletteColors.size
        // ペン色表示領域
        val penColorArea = findViewById<LinearLayout>(R.id.pen_color_list)!!
        for (i in 0..<penViewCount) {
            val indicatorView = CircleIndicatorView(this)
            indicatorView.setLayoutParams(
                ViewGroup.LayoutParams(
                    resources.getDimension(R.dimen.color_view_width).toInt(),
                    resources.getDimension(R.dimen.color_view_height).toInt()
                )
            )
            indicatorView.setId(i)
            indicatorView.setOnClickListener { v: View? ->
                selectColorSlot(PALETTE_PEN, indicatorView.getId())
            }
            indicatorView.setOnLongClickListener { v: View? ->
                launchColorPicker(
                    PALETTE_PEN,
                    indicatorView.getId()
                )
                false
            }
            indicatorView.isCustomColor = false
            indicatorView.color = paletteColors[i]
            indicatorView.tab = PALETTE_PEN
            indicatorView.refresh()
            penColorArea.addView(indicatorView)
            penViews!!.add(indicatorView)
        }
    }

    /**
     * Drives the loading overlay. Visible with text shows the layout and that text; visible with
     * an empty string shows the layout but hides the text; not visible hides the whole layout,
     * whatever text is passed.
     */
    private fun showStatusMessage(visible: Boolean, text: String) {
        val targetView: View
        if (visible) {
            if (binding.emptyLayout.visibility == View.GONE) {
                binding.emptyLayout.visibility = View.VISIBLE
            }
            if (text != "") {
                binding.emptyText.visibility = View.VISIBLE
                binding.emptyText.text = text
                return
            } else {
                targetView = binding.emptyText
            }
        } else {
            targetView = binding.emptyLayout
        }
        targetView.visibility = View.GONE
    }

    /**
     * Sets the previous tab's label (child 0, a TextView) and icon (child 1, an ImageView) to the
     * normal colour and the new tab's to the selected colour, then updates the marker type button
     * icon. Passing the current tab only re-applies the selected colours.
     */
    private fun setMarkerTypeTab(tabId: Int) {
        if (markerTypeTabId != tabId) {
            val previousTab = findViewById<RelativeLayout>(markerTypeTabId)!!
            (previousTab.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this, R.color.marker_type_normal))
            (previousTab.getChildAt(1) as ImageView).setColorFilter(ContextCompat.getColor(this, R.color.marker_type_normal))
        }
        markerTypeTabId = tabId
        val currentTab = findViewById<RelativeLayout>(tabId)!!
        (currentTab.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this, R.color.marker_type_selected))
        (currentTab.getChildAt(1) as ImageView).setColorFilter(ContextCompat.getColor(this, R.color.marker_type_selected))
        updateMarkerIcon()
    }

    /**
     * パレットの色を選択する
     */
    private fun selectColorSlot(paletteId: Int, selectIndex: Int) {
        // Needs both rows built and a canvas present; otherwise the call returns early and the
        // highlight does not change either.
        if (markerViews == null || markerViews!!.size == 0) {
            return
        }
        if (penViews == null || penViews!!.size == 0) {
            return
        }

        if (drawView == null) {
            return
        }
        when (paletteId) {
            // The eraser has no slot, so only the path type changes and both row highlights stay
            // as they are.
            PALETTE_ERASER -> drawView?.setPathType(-1)
            PALETTE_MARKER -> {
                // The old slot is unhighlighted before the index moves, so only the new slot ends
                // up highlighted in the marker row.
                markerViews!![selectedMarkerColorIndex].setSelectedColor(false)
                selectedMarkerColorIndex = selectIndex
                markerViews!![selectedMarkerColorIndex].setSelectedColor(true)

                // The colour is read back from the slot view, so a colour set by the picker or
                // loaded from preferences reaches the canvas.
                drawView?.setPathColor(markerViews!![selectIndex].color)
                if (drawView == null) {
                    return
                }
                // Markers use the chosen marker type in pathType; the pen below always sets path
                // type 200.
                drawView!!.setPathType(pathType)
            }

            PALETTE_PEN -> {
                // Same highlight move as the marker row, applied to the pen row and its own index.
                penViews!![selectedPenColorIndex].setSelectedColor(false)
                selectedPenColorIndex = selectIndex
                penViews!![selectedPenColorIndex].setSelectedColor(true)
                drawView?.setPathColor(penViews!![selectIndex].color)
                if (drawView == null) {
                    return
                }
                drawView!!.setPathType(200)
            }

            else -> {}
        }
    }

    private fun updateSavedPath(path: String) {
        savedPath = path
    }

    /**
     * Shows the default icon for pathType 101 and the alternate icon for any other value.
     */
    private fun updateMarkerIcon() {
        val iconResId = if (pathType == 101) R.drawable.ic_marker_type_default else R.drawable.ic_marker_type_alt
        findViewById<ImageView>(R.id.marker_type_button)!!.setImageResource(iconResId)
    }

    /**
     * Only leaving the move tab turns off DrawView touch moving; a previous tab of any other kind
     * needs nothing here.
     */
    private fun disableTouchMove(viewId: Int) {
        if (viewId == R.id.tab_move && drawView != null) {
            drawView!!.setTouchMove(false)
        }
    }

    /**
     * Asks for confirmation only when there is a canvas to clear.
     */
    private fun confirmReset() {
        if (drawView != null) {
            showConfirmDialog(DIALOG_RESET)
        }
    }

    /**
     * Chooses where a pre-API-29 save goes: the Pictures subfolder if it exists, otherwise the
     * legacy folder under the external storage root if that exists, otherwise the Pictures
     * subfolder created with mkdir, which creates only the last level of the path.
     */
    private fun saveFileFor(fileName: String): File {
        val picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path +
                "/" + getString(R.string.pictures_folder_name)
        val dir = File(picturesPath)
        if (dir.exists()) return File(picturesPath, fileName)
        val legacyPath = Environment.getExternalStorageDirectory().path + "/" + getString(R.string.app_folder_name)
        if (File(legacyPath).exists()) return File(legacyPath, fileName)
        if (!dir.exists()) dir.mkdir()
        return File(dir, fileName)
    }

    /**
     * Sizes the toolbar from the stored screen width, which defaults to 200 when unset and stays 0
     * if the read throws. With a width of 1080: tabs and labels get 180, the small icons 108, the
     * size rows 1080 - 3*108 = 756, the reset and move-panel buttons 216, the eraser bar 756 - 216
     * = 540, the offset items 154 and the offset bar 1080 - 4*154 = 464.
     */
    private fun setUpDefaultDimensions() {
        var screenWidth = 0
        try {
            screenWidth = PreferenceStore.get(applicationContext).getInt(resources.getString(R.string.pref_key_screen_width), 200)
        } catch (e: Exception) {
        }

        // A fifth of the width, used for reset and for the zoom, rotate and lock controls.
        val buttonWidth = screenWidth / 5
        val viewsTw = ArrayList<Int>()

        viewsTw.clear()
        viewsTw.add(R.id.tab_marker)
        viewsTw.add(R.id.tab_pen)
        viewsTw.add(R.id.tab_eraser)
        viewsTw.add(R.id.tab_move)
        viewsTw.add(R.id.tab_offset)
        viewsTw.add(R.id.tab_save)
        viewsTw.add(R.id.tab_marker_label)
        viewsTw.add(R.id.tab_pen_label)
        viewsTw.add(R.id.tab_eraser_label)
        viewsTw.add(R.id.tab_move_label)
        viewsTw.add(R.id.tab_offset_label)
        viewsTw.add(R.id.tab_save_label)

        // The six main tabs and their labels each get a sixth of the width.
        setViewsWidth(viewsTw, screenWidth / 6)
        viewsTw.clear()
        viewsTw.add(R.id.undo_icon)
        viewsTw.add(R.id.redo_icon)
        viewsTw.add(R.id.straight_line_icon)
        viewsTw.add(R.id.undo_label)
        viewsTw.add(R.id.redo_label)
        viewsTw.add(R.id.straight_line_label)
        viewsTw.add(R.id.marker_type_button)
        // Clamped to 66..120: a width of 500 gives 50, raised to 66, and a width of 2000 gives
        // 200, cut to 120.
        var iconWidth = screenWidth / 10
        if (iconWidth > 120) {
            iconWidth = 120
        } else if (iconWidth < 66) {
            iconWidth = 66
        }

        setViewsWidth(viewsTw, iconWidth)
        val markerTypeButton = findViewById<ImageView>(R.id.marker_type_button)!!
        val markerTypeParams = markerTypeButton.layoutParams as ViewGroup.MarginLayoutParams
        // Left margin of one icon width and a bottom margin of minus half of it, e.g. -54 for an
        // icon width of 108.
        markerTypeParams.setMargins(iconWidth, 0, 0, iconWidth / 2 * -1)
        markerTypeButton.layoutParams = markerTypeParams

        // 3つのサイズ調整レイアウトで同じLayoutParamsを使う
        var seekBarLayout: View = findViewById(R.id.pen_size_layout)!!
        val params = seekBarLayout.layoutParams
        // The row width leaves room for the three icons sized above: undo, redo and straight line.
        val layoutWidth = screenWidth - (iconWidth * 3)
        params.width = layoutWidth
        seekBarLayout.layoutParams = params

        seekBarLayout = findViewById(R.id.eraser_size_layout)!!
        params.width = layoutWidth
        seekBarLayout.layoutParams = params

        seekBarLayout = findViewById(R.id.marker_size_layout)!!
        params.width = layoutWidth
        seekBarLayout.layoutParams = params

        viewsTw.clear()
        viewsTw.add(R.id.reset_icon)
        viewsTw.add(R.id.reset_label)

        setViewsWidth(viewsTw, buttonWidth)

        seekBarLayout = findViewById(R.id.eraser_size_seek)!!
        // The seek bar has its own LayoutParams, so narrowing it by buttonWidth leaves the shared row
        // width at layoutWidth.
        val eraserParams = seekBarLayout.layoutParams
        eraserParams.width = params.width - buttonWidth
        seekBarLayout.layoutParams = eraserParams

        viewsTw.clear()
        viewsTw.add(R.id.offset_reset)
        viewsTw.add(R.id.offset_img_00)
        viewsTw.add(R.id.offset_img_01)
        viewsTw.add(R.id.offset_img_02)
        viewsTw.add(R.id.offset_label)
        viewsTw.add(R.id.offset_label)
        viewsTw.add(R.id.offset_label)
        viewsTw.add(R.id.offset_label)

        // The offset row divides the width into sevenths.
        val offsetItemWidth = screenWidth / 7
        setViewsWidth(viewsTw, offsetItemWidth)

        seekBarLayout = findViewById(R.id.offset_seek)!!
        val offsetParams = seekBarLayout.layoutParams
        // The seek bar takes what is left after four slots of offsetItemWidth, for offset_reset and the
        // three offset images.
        offsetParams.width = screenWidth - offsetItemWidth * 4
        seekBarLayout.layoutParams = offsetParams

        viewsTw.clear()
        viewsTw.add(R.id.zoom_in_icon)
        viewsTw.add(R.id.zoom_out_icon)
        viewsTw.add(R.id.rotate_left_icon)
        viewsTw.add(R.id.rotate_right_icon)
        viewsTw.add(R.id.lock_rotate_icon)
        viewsTw.add(R.id.zoom_in_label)
        viewsTw.add(R.id.zoom_out_label)
        viewsTw.add(R.id.rotate_left_label)
        viewsTw.add(R.id.rotate_right_label)
        viewsTw.add(R.id.lock_rotate_label)

        setViewsWidth(viewsTw, buttonWidth)
    }

    /**
     * Sets each view's width by fetching, changing and reassigning its layout params; the
     * reassignment makes the view request a new layout.
     */
    private fun setViewsWidth(viewIds: ArrayList<Int>, viewWidth: Int) {
        for (viewId in viewIds) {
            val params = findViewById<View>(viewId)!!.layoutParams
            params.width = viewWidth
            findViewById<View>(viewId)!!.layoutParams = params
        }
    }

    private fun showSaveFailedToast() {
        Toast.makeText(applicationContext, getString(R.string.msg_save_failed), Toast.LENGTH_SHORT).show()
    }

    /**
     * A request to show is turned into GONE in straight-line mode or when the marker tab is not
     * the selected tab; GONE and any other value are applied as given.
     */
    private fun setMarkerTypeButtonVisibility(action: Int) {
        var action = action
        if (action == View.VISIBLE) {
            if (isStraightLine) {
                action = View.GONE
            }
            if (selectedButtonId != R.id.tab_marker) {
                action = View.GONE
            }
        }

        findViewById<View>(R.id.marker_type_button)!!.visibility = action
    }

    private fun asContext(): Context {
        return this
    }

    /**
     * Adaptive anchored banner size for the container width in dp. Before the container is laid
     * out its width is 0, so the full display width is used instead: 1080 px at density 2.625
     * gives 411 dp.
     */
    private val adSize: AdSize
        get() {
            val display = AppUtils.INSTANCE.getRealDisplayMetrics(this)

            val density = display.density
            val parentLayout = binding.adViewContainer
            var layoutWidth = parentLayout.width.toFloat()
            if (layoutWidth == 0f) {
                layoutWidth = display.widthPixels.toFloat()
            }

            val dp = (layoutWidth / density)
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, dp.toInt())
        }

    /**
     * Shows the loaded interstitial and does nothing when none is loaded. If it is dismissed or
     * fails to show, the save screen opens without the rating flag, and a dismissal also requests
     * a new interstitial. Each of the three callbacks drops the ad reference.
     */
    private fun showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    openSaveScreen(false)
                    interstitialAd = null
                    loadInterstitialAd(getString(R.string.ad_edit_inter_id))
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    openSaveScreen(false)
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            })
            interstitialAd?.show(this)
        }
    }

    /**
     * Builds both rows, highlights slot 0 in each, then applies stored colours, sizes, marker type
     * and rotate lock. An exception while reading preferences is printed and leaves the remaining
     * values at their defaults; the seek bars and the lock icon are updated afterwards in either
     * case.
     */
    private fun loadColorPrefs() {
        markerViews = ArrayList()
        penViews = ArrayList()
        initPaletteViews()
        markerViews!![0].setSelectedColor(true)
        penViews!![0].setSelectedColor(true)

        try {
            val store = PreferenceStore.get(applicationContext)
            val isFirstTimeRun = store.getBoolean(PREF_FIRST_TIME_RUN, true)
            val ver8current = store.getBoolean(PREF_VER8_CURRENT, true)
            val isOriginalColors = store.getBoolean(PREF_ORIGINAL_COLORS, false)
            pathType = store.getInt(PREF_SET_MARKER_TYPE, 101)
            val selectedTypeTabId: Int
            // markerTypeTabId is first set to the row that should look unselected, so
            // setMarkerTypeTab resets that row and highlights the other one: pathType 101 ends
            // with option 2 highlighted, and any other value with option 1.
            if (pathType == 101) {
                markerTypeTabId = R.id.marker_type_option_1
                selectedTypeTabId = R.id.marker_type_option_2
            } else {
                markerTypeTabId = R.id.marker_type_option_2
                selectedTypeTabId = R.id.marker_type_option_1
            }
            setMarkerTypeTab(selectedTypeTabId)
            // Nine colours, matched slot for slot with the legacy keys 0..8; a stored colour equal
            // to its entry here counts as unchanged.
            val pastColors = intArrayOf(
                ContextCompat.getColor(this, R.color.palette_color_01),
                ContextCompat.getColor(this, R.color.palette_color_02),
                ContextCompat.getColor(this, R.color.palette_color_04),
                ContextCompat.getColor(this, R.color.palette_color_05),
                ContextCompat.getColor(this, R.color.palette_color_09),
                ContextCompat.getColor(this, R.color.palette_color_08),
                ContextCompat.getColor(this, R.color.palette_color_37),
                ContextCompat.getColor(this, R.color.palette_color_legacy),
                ContextCompat.getColor(this, R.color.palette_color_39)
            )

            // When PREF_ORIGINAL_COLORS is set, both rows keep their palette defaults.
            if (!isOriginalColors) {
                // On first run the legacy keys are read, e.g. maker_03, color_03 and type_03 for
                // slot 3. A marker slot takes the stored colour only when it differs from
                // pastColors; a pen slot takes it whenever the stored type is PALETTE_PEN.
                if (isFirstTimeRun) {
                    for (i in 0..8) {
                        if (store.getBoolean(PREF_PREFIX_MARKER + "0" + i, false)) {
                            val newColor = store.getInt(PREF_PREFIX_COLOR + "0" + i,
                                defaultMarkerColor)
                            val selectedType = store.getInt(PREF_PREFIX_TYPE + "0" + i, 0)

                            if (selectedType == PALETTE_MARKER && newColor != pastColors[i]) {
                                val markerView = markerViews!![i]
                                markerView.isCustomColor = true
                                markerView.color = newColor
                                markerView.tab = PALETTE_MARKER
                                markerView.refresh()
                            } else if (selectedType == PALETTE_PEN) {
                                val penView = penViews!![i]
                                penView.isCustomColor = true
                                penView.color = newColor
                                penView.tab = PALETTE_PEN
                                penView.refresh()
                            }
                        }
                    }
                } else {
                    // Later runs read, for every slot, the keys written by saveColorPrefs. The
                    // index is appended after a fixed "0", so slot 12 reads new_marker_setting_012
                    // rather than new_marker_setting_12.
                    val slotCount = markerViews!!.size
                    for (i in 0..<slotCount) {
                        // マーカーの表示設定を取得
                        val markerSetting = store.getBoolean(PREF_NEW_MARKER_SETTING
                                + "0" + i, false)
                        // マーカーの色情報を取得
                        val markerColor = store.getInt(PREF_NEW_MARKER_COLOR
                                + "0" + i, paletteColors[i])
                        if (markerSetting) {
                            // マーカーを表示して色をセットする
                            val markerView = markerViews!![i]
                            markerView.isCustomColor = true
                            markerView.color = markerColor
                            markerView.tab = PALETTE_MARKER
                            markerView.refresh()
                        }

                        // ペンの表示設定を取得
                        val penSetting = store.getBoolean(PREF_NEW_PEN_SETTING
                                + "0" + i, false)
                        // ペンの色情報を取得
                        val penColor = store.getInt(PREF_NEW_PEN_COLOR
                                + "0" + i, paletteColors[i])
                        if (penSetting) {
                            // ペンを表示して色をセットする
                            val penView = penViews!![i]
                            penView.isCustomColor = true
                            penView.color = penColor
                            // While PREF_VER8_CURRENT is still true, a pen colour in slots 0..8
                            // that equals its pastColors entry is reset to the current palette
                            // colour and marked non-custom.
                            if (i < 9 && ver8current && penColor == pastColors[i]) {
                                penViews!![i].isCustomColor = false
                                penViews!![i].color = paletteColors[i]
                            }
                            penView.tab = PALETTE_PEN
                            penView.refresh()
                        }
                    }
                }
            }
            // Each size and the lock state fall back to the current field value when nothing is
            // stored.
            markerSize = store.getInt(PREF_SIZE_MAKER, markerSize)
            penSize = store.getInt(PREF_SIZE_PEN, penSize)
            eraserSize = store.getInt(PREF_SIZE_ERASER, eraserSize)
            lockRotate = store.getBoolean(PREF_LOCK_ROTATE, lockRotate)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // findViewsAndListeners has already attached the bar listeners, so setting progress here
        // can pass through them; they copy the value back and map 0 to 1.
        val markerSeekBar = findViewById<SeekBar>(R.id.marker_size_seek)!!
        markerSeekBar.progress = markerSize
        val penSeekBar = findViewById<SeekBar>(R.id.pen_size_seek)!!
        penSeekBar.progress = penSize
        val eraserSeekBar = findViewById<SeekBar>(R.id.eraser_size_seek)!!
        eraserSeekBar.progress = eraserSize
        updateLockRotateIcon(lockRotate)
    }

    /**
     * Selects the slot first so the canvas uses it, then opens ASelectColor with the slot's colour
     * under CurrentColor. The request code tells onActivityResult which row to update, at the
     * index stored here. PALETTE_ERASER or any other id returns without opening the picker.
     */
    private fun launchColorPicker(tabId: Int, selectIndex: Int) {
        selectColorSlot(tabId, selectIndex)
        val intent = Intent(applicationContext, ASelectColor::class.java)
        val reqId: Int
        when (tabId) {
            PALETTE_MARKER -> {
                selectedMarkerColorIndex = selectIndex
                intent.putExtra("CurrentColor", markerViews!![selectIndex].color)
                reqId = REQUEST_MARKER_COLOR
            }

            PALETTE_PEN -> {
                selectedPenColorIndex = selectIndex
                intent.putExtra("CurrentColor", penViews!![selectIndex].color)
                reqId = REQUEST_PEN_COLOR
            }

            else -> return
        }
        startActivityForResult(intent, reqId)
    }

    /**
     * The state becomes saving before the isSaving check, so a second tap during a save still
     * hides the panel but starts nothing new.
     */
    private fun startAsyncSave() {
        savePanel!!.visibility = View.GONE
        state = STATE_SAVING
        if (isSaving) {
            return
        }
        isSaving = true
        try {
            launchScope.launch {
                saveBitmapAsync()
            }
        } catch (e: Exception) {
            state = STATE_IDLE
            isSaving = false
        }
    }

    /**
     * Looks up the container and the save panel, registers this activity for the tool and save
     * controls, starts the offset highlight on offset_img_00, and attaches the seek bar listeners.
     * It runs before loadColorPrefs, so restoring the seek bar progress there goes through these
     * listeners.
     */
    private fun findViewsAndListeners() {
        drawContainer = findViewById<RelativeLayout>(R.id.draw_container)!!
        savePanel = findViewById<LinearLayout>(R.id.save_panel)!!

        // 各種ボタンのリスナー
        findViewById<View>(R.id.tab_marker)!!.setOnClickListener(this)
        findViewById<View>(R.id.tab_pen)!!.setOnClickListener(this)
        findViewById<View>(R.id.tab_eraser)!!.setOnClickListener(this)
        findViewById<View>(R.id.tab_move)!!.setOnClickListener(this)
        findViewById<View>(R.id.tab_offset)!!.setOnClickListener(this)
        findViewById<View>(R.id.tab_save)!!.setOnClickListener(this)
        findViewById<View>(R.id.straight_line_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.straight_line_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.reset_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.undo_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.redo_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.reset_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.undo_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.redo_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.offset_reset)!!.setOnClickListener(this)
        findViewById<View>(R.id.offset_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.offset_img_00)!!.setOnClickListener(this)
        findViewById<View>(R.id.offset_img_01)!!.setOnClickListener(this)
        findViewById<View>(R.id.offset_img_02)!!.setOnClickListener(this)

        // Starting state of the offset images: the first highlighted and the other two dimmed, in
        // line with offsetViewId.
        offsetViewId = R.id.offset_img_00
        val offsetImage1 = findViewById<ImageView>(R.id.offset_img_00)!!
        offsetImage1.setColorFilter(ContextCompat.getColor(this, R.color.tool_selected_tint))

        val offsetImage2 = findViewById<ImageView>(R.id.offset_img_01)!!
        offsetImage2.setColorFilter(ContextCompat.getColor(this, R.color.tool_unselected))

        val offsetImage3 = findViewById<ImageView>(R.id.offset_img_02)!!
        offsetImage3.setColorFilter(ContextCompat.getColor(this, R.color.tool_unselected))

        findViewById<View>(R.id.save_button)!!.setOnClickListener(this)
        findViewById<View>(R.id.save_alt_button)!!.setOnClickListener(this)
        findViewById<View>(R.id.save_close_button)!!.setOnClickListener(this)
        findViewById<View>(R.id.save_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.save_alt_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.save_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.save_alt_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.zoom_in_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.zoom_out_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.rotate_right_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.rotate_left_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.lock_rotate_icon)!!.setOnClickListener(this)
        findViewById<View>(R.id.zoom_in_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.zoom_out_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.rotate_left_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.rotate_right_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.lock_rotate_label)!!.setOnClickListener(this)
        findViewById<View>(R.id.marker_type_button)!!.setOnClickListener(this)
        findViewById<View>(R.id.marker_type_selector)!!.findViewById<View>(R.id.marker_type_close)!!.setOnClickListener(this)
        findViewById<View>(R.id.marker_type_selector)!!.findViewById<View>(R.id.marker_type_outside)!!.setOnClickListener(this)
        findViewById<View>(R.id.marker_type_selector)!!.findViewById<View>(R.id.marker_type_title)!!.setOnClickListener(this)
        findViewById<View>(R.id.marker_type_selector)!!.findViewById<View>(R.id.marker_type_option_1)!!.setOnClickListener(this)
        findViewById<View>(R.id.marker_type_selector)!!.findViewById<View>(R.id.marker_type_option_2)!!.setOnClickListener(this)

        // SeekBarにリスナーをセット
        val markerSeekBar = findViewById<SeekBar>(R.id.marker_size_seek)!!
        // Each size bar maps progress 0 to 1, so a size set from a bar is at least 1, and it
        // forwards the size to DrawView when a canvas exists.
        val markerBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (progress == 0) {
                    markerSize = 1
                } else {
                    markerSize = progress
                }
                if (drawView != null) {
                    drawView!!.setPathSizeM(markerSize)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        }
        markerSeekBar.setOnSeekBarChangeListener(markerBarChangeListener)

        val penSeekBar = findViewById<SeekBar>(R.id.pen_size_seek)!!
        val penBarMoveListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (progress == 0) {
                    penSize = 1
                } else {
                    penSize = progress
                }
                if (drawView != null) {
                    drawView!!.setPathSizeP(penSize)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        }
        penSeekBar.setOnSeekBarChangeListener(penBarMoveListener)

        val eraserSeekBar = findViewById<SeekBar>(R.id.eraser_size_seek)!!
        eraserSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (progress == 0) {
                    eraserSize = 1
                } else {
                    eraserSize = progress
                }
                if (drawView != null) {
                    drawView!!.setPathSizeE(eraserSize)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        val offsetSeekBar = findViewById<SeekBar>(R.id.offset_seek)!!
        offsetSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Last offset sent, kept so that onStopTrackingTouch can send it again.
            private var offsets = 0

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is doubled: a progress of 7 sends an offset of 14.
                offsets = progress * 2
                if (drawView != null) {
                    drawView!!.setOffset(offsets)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (drawView != null) {
                    drawView!!.setOffset(offsets)
                }
            }
        })
    }

    /**
     * Hides the overlay and opens ASave with shareUri and the rating flag; the result comes back
     * under REQUEST_SAVE.
     */
    private fun openSaveScreen(showRating: Boolean) {
        showStatusMessage(false, "")
        val intent = Intent(applicationContext, ASave::class.java)
        intent.putExtra("SEND_IMAGE_URI", shareUri)
        intent.putExtra("SEND_AKE_RATING", showRating)
        startActivityForResult(intent, REQUEST_SAVE)
        overridePendingTransition(R.anim.save_enter, R.anim.save_exit)
    }

    /**
     * Loads the banner only while AppUtils.isAdDue allows it for the current time. Each open
     * counts toward ad_open_limit and updates adPlayAllowed through AppUtils.recordAdShown; once
     * that flag is false, the next close removes the banner from both layouts.
     */
    private fun loadBanner(adLayout: RelativeLayout, adUnitId: String) {
        // 広告配信可否を判定
        adPlayAllowed = AppUtils.isAdDue(applicationContext, System.currentTimeMillis())

        // 広告配信停止中なら取得しない
        if (!adPlayAllowed) {
            return
        }

        adView?.adUnitId = adUnitId
        adView?.setAdSize(adSize)
        val request = AdRequest.Builder().build()
        adView?.adListener = object : AdListener() {
            override fun onAdClicked() {
            }

            override fun onAdClosed() {
                if (!adPlayAllowed) {
                    adView?.removeAllViews()
                    adLayout.removeAllViews()
                }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
            }

            override fun onAdOpened() {
                // 広告が開かれたタイミングでカウントを行う
                adPlayedCount++
                adPlayAllowed = AppUtils.recordAdShown(applicationContext, System.currentTimeMillis())

                // 設定された上限回数まで表示し、上限に達したら配信を停止する
                if (adPlayedCount >= resources.getInteger(R.integer.ad_open_limit)) {
                    adPlayAllowed = false
                }
            }
        }
        adView?.loadAd(request)
    }

    /**
     * Opens ATop with CALL_TOP set and finishes this screen.
     */
    private fun goToTop() {
        val intent = Intent(applicationContext, ATop::class.java)
        intent.putExtra("CALL_TOP", true)
        startActivity(intent)
        finish()
    }

    /**
     * DrawView is built on the IO dispatcher; all view changes happen back on Main. If
     * onInitFailed cleared isActivityInitialized during construction, the new view is released and
     * the picker reopens. An exception hides the overlay, shows the error toast and reopens the
     * picker.
     */
    private suspend fun setupCanvas() {
        try {
            val loadMsg = getString(R.string.loading)
            showStatusMessage(true, loadMsg)

            withContext(Dispatchers.IO) {
                drawView = DrawView(asContext(), imageUri, isFromCrop)
            }

            val doneMsg = getString(R.string.loading)
            // Passing false hides the whole overlay, so the text passed here has no effect.
            showStatusMessage(false, doneMsg)

            if (!isActivityInitialized) {
                releaseCanvasAndReopenPicker()
            } else {
                // Colour and sizes are applied before the view is added, and the container is then
                // sized to the view's own dimensions.
                drawView!!.setPathColor(markerViews!![selectedMarkerColorIndex].color)
                drawView!!.setPenSizes(markerSize, penSize, eraserSize)
                drawContainer!!.addView(drawView)

                val finalWidth = drawView!!.getViewW().toInt()
                val finalHeight = drawView!!.getViewH().toInt()
                setDrawContainerSize(finalWidth, finalHeight)

                // Marker type and rotate lock come from loadColorPrefs, which onCreate runs before
                // the load starts.
                drawView!!.setPathType(pathType)
                drawView!!.setLockRotate(lockRotate)
            }
            drawView?.invalidate()
        } catch (e: Exception) {
            // A failed build is reported as loadFromMediaUri reports one; a cancelled one (the
            // screen is gone) is not.
            if (e is CancellationException) return
            showStatusMessage(false, "")
            AppUtils.showToast(applicationContext, getString(R.string.msg_image_load_error))
            openImagePicker()
        }
    }

    /**
     * Mode 0 is undo and mode 1 is redo. Undo runs only while getUndoneCount is below getListSize;
     * redo runs only while getUndoneCount is above 0. Repeated taps during a run are dropped.
     */
    private fun runUndoRedo(mode: Int) {
        val view = drawView ?: return
        if (isUndoRedoRunning) {
            return
        }
        if (mode == 0) {
            if (view.getUndoneCount() >= drawView!!.getListSize() || isUndoRedoRunning) {
                return
            }
            // undoRedo sets isUndoRedoRunning when it starts, which blocks further taps until it
            // finishes.
            launchScope.launch {
                undoRedo(mode)
            }
        } else if (mode == 1) {
            if (view.getUndoneCount() <= 0) {
                return
            }
            launchScope.launch {
                undoRedo(mode)
            }
        }
    }

    /**
     * Builds a Material-themed yes/no dialog for one of the DIALOG_ ids. Yes on back-to-top starts
     * ATop without the CALL_TOP extra that goToTop adds, then finishes; yes on reset clears the
     * canvas and greys both undo and redo; yes on cancel-save runs cancelSave. No only closes the
     * dialog.
     */
    private fun showConfirmDialog(id: Int) {
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
        when (id) {
            DIALOG_BACK_TO_TOP -> {
                builder.setMessage(getString(R.string.msg_confirm_back_to_top))
                builder.setPositiveButton(getString(R.string.dialog_yes)
                ) { dialog, which ->
                    startActivity(Intent(getBaseContext(), ATop::class.java))
                    finish()
                }
                builder.setNegativeButton(getString(R.string.dialog_no), null)
            }

            DIALOG_RESET -> {
                builder.setMessage(getString(R.string.msg_confirm_reset))
                builder.setPositiveButton(getString(R.string.dialog_yes)
                ) { dialog, which ->
                    if (drawView != null) {
                        drawView!!.clear()
                    }

                    showButtonEnabled(R.id.redo_icon, false)
                    showButtonEnabled(R.id.undo_icon, false)
                }
                builder.setNegativeButton(getString(R.string.dialog_no), null)
            }

            DIALOG_CANCEL_SAVE -> {
                builder.setMessage(getString(R.string.msg_confirm_cancel_save))
                builder.setPositiveButton(getString(R.string.dialog_yes)
                ) { dialog, which ->
                    cancelSave()
                }
                builder.setNegativeButton(getString(R.string.dialog_no), null)
            }

            else -> {}
        }

        builder.create()

        builder.show()
    }

    /**
     * Runs one undo (mode 0) or redo (mode 1) on the IO dispatcher with the overlay shown, then
     * sets the button looks from DrawView's result code. An exception from undo or redo leaves the
     * result at 0, which changes no button.
     */
    private suspend fun undoRedo(mode: Int) {
        try {
            showStatusMessage(true, "")
            isUndoRedoRunning = true
            var result = 0
            withContext(Dispatchers.IO) {
                // An empty action list skips the call, so the result stays 0.
                if (drawView!!.getListSize() != 0) {
                    try {
                        if (mode == 0) {
                            result = drawView!!.undo()
                        } else if (mode == 1) {
                            result = drawView!!.redo()
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            if (drawView != null && drawView!!.getListSize() == 0) {
                return
            }
            showStatusMessage(false, "")
            // 結果コードに応じて元に戻す・やり直すボタンの有効状態を切り替える
            when (result) {
                // 10 enables redo; 30 enables undo; 40 enables undo and greys redo; 20 greys undo;
                // 21 enables redo and greys undo; any other code leaves both as they are.
                10 -> showButtonEnabled(R.id.redo_icon, true)
                30 -> showButtonEnabled(R.id.undo_icon, true)
                40 -> {
                    showButtonEnabled(R.id.redo_icon, false)
                    showButtonEnabled(R.id.undo_icon, true)
                }

                20 -> showButtonEnabled(R.id.undo_icon, false)
                21 -> {
                    showButtonEnabled(R.id.redo_icon, true)
                    showButtonEnabled(R.id.undo_icon, false)
                }

                else -> {}
            }
            isUndoRedoRunning = false
            drawView?.invalidate()
        } catch (e: Exception) {
        }
    }

    /**
     * Shown when a pick returns no usable URI. Yes, or cancelling the dialog, reopens the picker;
     * the other button goes to the top screen.
     */
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
        builder.setMessage(getString(R.string.msg_image_load_error))
        builder.setPositiveButton(getString(R.string.dialog_yes)
        ) { dialog, which -> openImagePicker() }
        builder.setNegativeButton(getString(R.string.dialog_back_to_top)
        ) { dialog, which -> goToTop() }
        builder.setOnCancelListener { dialog -> openImagePicker() }
        builder.create()
        builder.show()
    }

    /**
     * Builds a file name from app_folder_name, a time stamp and the extension. The stamp uses
     * yyyyMMdd_HHmmss in the exact ja_JP locale and MMMddyyyy_HHmmss with US month names
     * everywhere else.
     */
    private fun buildSaveFileName(fileExtension: String): String {
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        val dateFormat: DateFormat
        if (Locale.getDefault() == Locale.JAPAN) {
            dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
        } else {
            dateFormat = SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US)
        }
        return getString(R.string.app_folder_name) + "_" + dateFormat.format(calendar.getTime()) + fileExtension
    }

    /**
     * Asks the media scanner to index the saved item with the resolved MIME type; any exception is
     * ignored.
     */
    private fun scanMedia(path: String) {
        try {
            MediaScannerConnection.scanFile(this, arrayOf(path), arrayOf(resolvedMimeType), null)
        } catch (e: Exception) {
        }
    }

    /**
     * Used after onInitFailed has fired during construction: frees the new view, drops the
     * reference, shows the init error and sends the user back to the picker.
     */
    private fun releaseCanvasAndReopenPicker() {
        if (drawView != null) {
            drawView!!.release()
        }
        drawView = null
        AppUtils.showToast(applicationContext, getString(R.string.msg_edit_init_error))
        openImagePicker()
    }

    /**
     * Ends a save: the state returns to idle, DrawView leaves saving mode, and isSaving is cleared
     * so that a new save can start.
     */
    private fun resetSaveState() {
        state = STATE_IDLE
        if (drawView != null) {
            drawView!!.setSaving(false)
        }
        isSaving = false
    }

    /**
     * Leaves the confirm state without saving: back to idle, panel hidden, DrawView out of saving
     * mode; isSaving is left as it is.
     */
    private fun cancelSave() {
        state = STATE_IDLE
        savePanel!!.visibility = View.GONE
        if (drawView != null) {
            drawView!!.setSaving(false)
        }
    }

    /**
     * Inserts a MediaStore image row with display name, MIME type and, on API 29+, a
     * Pictures/<app_folder_name> relative path, then writes the compressed bitmap into it at
     * quality 100. On success savedPath becomes the row's content URI; a failed write deletes the
     * row so that no empty entry remains. Synchronized on the activity, like saveBitmapToFile.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun saveBitmapToMediaStore(
        context: Context,
        bitmap: Bitmap,
        format: Bitmap.CompressFormat,
        mimeType: String,
        displayName: String
    ): Boolean {
        val relativePath = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_folder_name)
        val values = ContentValues()
        values.put("_display_name", displayName)
        values.put("mime_type", mimeType)
        if (Build.VERSION.SDK_INT >= 29) {
            values.put("relative_path", relativePath)
        }
        val resolver = context.contentResolver
        var uri: Uri? = null
        var stream: OutputStream? = null
        try {
            // A null insert or a null stream is turned into an IOException, so that both reach the
            // cleanup below.
            val insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            uri = insertedUri
            if (insertedUri == null) {
                throw IOException("Failed to create new MediaStore record.")
            }
            stream = resolver.openOutputStream(insertedUri)
            if (stream == null) {
                throw IOException("Failed to get output stream.")
            }
            val compressed = bitmap.compress(format, 100, stream)
            if (!compressed) {
                throw IOException("Failed to save bitmap.")
            }
            updateSavedPath(insertedUri.toString())
            return compressed
        } catch (e: NullPointerException) {
            return false
        } catch (e: IOException) {
            // 作成途中のレコードを削除する
            if (uri != null) {
                resolver.delete(uri, null, null)
            }
            return false
        } finally {
            // The stream is closed on every exit, including after the delete.
            stream?.close()
        }
    }

    /**
     * Writes the bitmap at quality 100 to the file chosen by saveFileFor; a recycled bitmap
     * returns false before any file is touched. Success means the stream was opened, written and
     * closed without an exception, and savedPath is set to the file's absolute path after the
     * attempt.
     */
    @Synchronized
    private fun saveBitmapToFile(bitmap: Bitmap, format: Bitmap.CompressFormat, fileName: String): Boolean {
        if (bitmap.isRecycled()) {
            return false
        }

        var isSuccess = false
        val file = saveFileFor(fileName)
        var fileOutput: FileOutputStream? = null
        try {
            fileOutput = FileOutputStream(file)
            bitmap.compress(format, 100, fileOutput)
            fileOutput.close()
            isSuccess = true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (fileOutput != null) {
                    fileOutput.close()
                }
            } catch (e: Exception) {
            }
        }

        updateSavedPath(file.absolutePath)

        return isSuccess
    }

    /**
     * Gets the bitmap from DrawView and writes it on the IO dispatcher. On API 29+ it goes through
     * MediaStore, below that to a file. A success while in the foreground hands off to
     * onSaveFinished and leaves isSaving true until resetSaveState runs. A failure, or a success
     * while stopped, hides the overlay and returns to idle; a failure also shows a toast.
     */
    private suspend fun saveBitmapAsync() {
        if (drawView == null) {
            return
        }
        var isSaved = false
        try {
            showStatusMessage(true, getString(R.string.saving))
            withContext(Dispatchers.IO) {
                // The previous save bitmap is freed before the field is reassigned, since after
                // that it could no longer be reached to recycle.
                recycleSaveBitmap()
                isSaved = false
                saveBitmap = drawView!!.getSaveImg()
                var result = false
                // From API 29 the MediaStore route is used, and an IOException from it counts as a
                // failed save; older versions write to a file.
                if (Build.VERSION.SDK_INT >= 29) {
                    var saved = false
                    try {
                        saved = saveBitmapToMediaStore(
                            applicationContext,
                            saveBitmap,
                            resolvedSaveFormat,
                            resolvedMimeType,
                            buildSaveFileName(resolvedFileExtension)
                        )
                    } catch (e: IOException) {
                    }
                    if (saved) {
                        result = true
                    }
                } else {
                    result = saveBitmapToFile(saveBitmap, resolvedSaveFormat, buildSaveFileName(resolvedFileExtension))
                }
                isSaved = result
            }
        } catch (e: Exception) {
            showStatusMessage(false, "")
            resetSaveState()
            return
        }
        try {
            showStatusMessage(true, "")
            // isSaved is read only after withContext returns, so it holds the value set on the IO
            // dispatcher.
            if (isSaved) {
                if (isForeground) {
                    onSaveFinished(isSaved)
                    return
                }
                showStatusMessage(false, "")
            } else {
                showStatusMessage(false, "")
                // A failure hides the overlay, shows the failure toast, and falls through to
                // resetSaveState.
                showSaveFailedToast()
            }
            resetSaveState()
        } catch (e: Exception) {
            isSaving = false
        }
    }

    /**
     * Stores both rows under the new_ keys for every slot. The setting flag is true when the slot
     * colour differs from paletteColors, while colour and tab are written regardless. Clearing
     * PREF_FIRST_TIME_RUN and PREF_VER8_CURRENT makes the next loadColorPrefs read these keys
     * without the pen colour reset. Sizes, marker type and rotate lock are saved too, and apply
     * writes them in the background.
     */
    private fun saveColorPrefs() {
        val editor = PreferenceStore.get(applicationContext).edit()
        editor.putBoolean(PREF_ORIGINAL_COLORS, false)
        for (i in 0..<markerViews!!.size) {
            val markerView = markerViews!![i]
            editor.putBoolean(PREF_NEW_MARKER_SETTING + "0" + i, markerView.color != paletteColors[i])
            editor.putInt(PREF_NEW_MARKER_COLOR + "0" + i, markerViews!![i].color)
            editor.putInt(PREF_NEW_MARKER_TYPE + "0" + i, markerViews!![i].tab)
        }
        for (i in 0..<penViews!!.size) {
            val penView = penViews!![i]
            editor.putBoolean(PREF_NEW_PEN_SETTING + "0" + i, penView.color != paletteColors[i])
            editor.putInt(PREF_NEW_PEN_COLOR + "0" + i, penViews!![i].color)
            editor.putInt(PREF_NEW_PEN_TYPE + "0" + i, penViews!![i].tab)
        }
        editor.putBoolean(PREF_FIRST_TIME_RUN, false)
        editor.putBoolean(PREF_VER8_CURRENT, false)
        editor.putInt(PREF_SIZE_MAKER, markerSize)
        editor.putInt(PREF_SIZE_PEN, penSize)
        editor.putInt(PREF_SIZE_ERASER, eraserSize)
        editor.putInt(PREF_SET_MARKER_TYPE, pathType)
        editor.putBoolean(PREF_LOCK_ROTATE, lockRotate)
        editor.apply()
    }

    private fun onSaveFinished(isSaved: Boolean) {
        if (savedPath != null) {
            scanMedia(savedPath!!)
        }
        val sdkInt = Build.VERSION.SDK_INT
        shareUri = if (sdkInt >= 29) {
            savedPath
        } else if (sdkInt >= 24) {
            FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".jp.co.dorrario.android.app.quick.provider",
                File(savedPath!!)
            ).toString()
        } else {
            "file://" + Uri.parse(savedPath!!)
        }
        // On success in the foreground, isSaving stays set; a non-OK return from ASave clears it
        // through resetSaveState.
        if (isSaved) {
            if (!isForeground) {
                resetSaveState()
            } else {
                val showRating: Boolean
                // When ratingEnabled is set and launchCount is exactly 4, the save screen opens with
                // the rating flag and the interstitial is skipped.
                if (ratingEnabled && launchCount == 4) {
                    showRating = true
                } else {
                    // When the interstitial is shown, the save screen opens later from its dismiss
                    // or failure callback, and the completion toast is not shown.
                    if (interstitialPending && interstitialAd != null) {
                        showInterstitial()
                        state = STATE_IDLE
                        return
                    }
                    showRating = false
                }
                openSaveScreen(showRating)
                AppUtils.showToast(applicationContext, getString(R.string.msg_save_completed))
            }
        } else {
            AppUtils.showToast(applicationContext, getString(R.string.msg_save_failed))
        }
        state = STATE_IDLE
    }

    /**
     * Opens the system content picker for any image type; the result arrives as
     * REQUEST_GET_CONTENT and leads to loadFromMediaUri.
     */
    private fun openImagePicker() {
        isFromCrop = false
        System.gc()
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"

        startActivityForResult(intent, REQUEST_GET_CONTENT)
    }

    /**
     * Runs only when ConsentState.isConsentRequired returns true. It sets the ad space height from
     * the saved scale, adds a new AdView to the container, and loads the banner into it.
     */
    private fun setupBannerAd(baseAds: RelativeLayout, adLayout: RelativeLayout, adUnitId: String) {
        if (!ConsentState.isConsentRequired(this)) {
            return
        }
        val layoutParams = baseAds.layoutParams
        layoutParams.height = ScaleConverter.convert(
            AppUtils.getSavedScale(applicationContext)
        ).toInt()

        adView = AdView(this)
        adLayout.addView(adView)
        loadBanner(adLayout, adUnitId)
    }

    /**
     * Fades a view in or out, but only when it is in the opposite state, so a repeated call does
     * not restart the animation.
     */
    private fun playAlphaAnimation(viewId: Int, mode: Int) {
        val mainContent = findViewById<View>(viewId)!!
        when (mode) {
            View.VISIBLE -> if (mainContent.visibility == View.GONE) {
                mainContent.animation = AnimationUtils.loadAnimation(this, R.anim.panel_show)
                mainContent.visibility = View.VISIBLE
            }

            View.GONE -> if (mainContent.visibility == View.VISIBLE) {
                mainContent.animation = AnimationUtils.loadAnimation(this, R.anim.panel_fade_out)
                mainContent.visibility = View.GONE
            }

            else -> {}
        }
    }

    /**
     * Same as playAlphaAnimation, except that hiding uses the slide-out animation.
     */
    private fun playSlideAnimation(viewId: Int, mode: Int) {
        val mainContent = findViewById<View>(viewId)!!
        when (mode) {
            View.VISIBLE -> if (mainContent.visibility == View.GONE) {
                mainContent.animation = AnimationUtils.loadAnimation(this, R.anim.panel_show)
                mainContent.visibility = View.VISIBLE
            }

            View.GONE -> if (mainContent.visibility == View.VISIBLE) {
                mainContent.animation = AnimationUtils.loadAnimation(this, R.anim.panel_slide_out)
                mainContent.visibility = View.GONE
            }

            else -> {}
        }
    }

    /**
     * Enabled clears the tint and disabled greys the icon with button_disabled. Only the look
     * changes; the click listener stays attached.
     */
    private fun showButtonEnabled(viewId: Int, enabled: Boolean) {
        val img = findViewById<ImageView>(viewId)!!
        if (enabled) {
            img.clearColorFilter()
        } else {
            img.setColorFilter(ContextCompat.getColor(this, R.color.button_disabled))
        }
    }

    /**
     * Removes the highlight from the current tab and its label, records the new pair, and
     * highlights it; calling with the current pair leaves that pair highlighted.
     */
    private fun updateHighlightedTools(newId: Int, newSubId: Int) {
        findViewById<View>(selectedButtonId)!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tool_unselected))
        findViewById<View>(selectedSubButtonId)!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tool_unselected))

        selectedButtonId = newId
        selectedSubButtonId = newSubId

        findViewById<View>(newId)!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tool_selected_background))
        findViewById<View>(selectedSubButtonId)!!.setBackgroundColor(ContextCompat.getColor(this, R.color.tool_selected_background))
    }

    /**
     * Called from setupCanvas with the DrawView's width and height.
     */
    fun setDrawContainerSize(width: Int, height: Int) {
        val imgLp = drawContainer!!.layoutParams
        imgLp.width = width
        imgLp.height = height
        drawContainer!!.layoutParams = imgLp
    }

    /**
     * Clearing isActivityInitialized makes setupCanvas release the new view and reopen the picker.
     * DrawView calls this on the IO dispatcher, so the toast and the screen change go to the UI
     * thread.
     */
    fun onInitFailed() {
        isActivityInitialized = false
        if (!isOnce) runOnUiThread {
            AppUtils.showToast(applicationContext, getString(R.string.msg_edit_init_error))
            goToTop()
        }
    }

    /**
     * Hiding slides the marker type selector out; any other value shows it at once, without
     * animation.
     */
    fun setBottomBarVisibility(action: Int) {
        if (action == View.GONE) {
            playSlideAnimation(R.id.marker_type_selector, View.GONE)
        } else {
            findViewById<View>(R.id.marker_type_selector)!!.visibility = View.VISIBLE
        }
    }

    fun getBottomBarVisibility(): Int {
        return findViewById<View>(R.id.marker_type_selector)!!.visibility
    }

    /**
     * Walks the view tree depth first, dropping images, backgrounds and listeners so the views
     * stop holding drawables and listeners; onDestroy runs it on activity_aedit.
     */
    fun cleanupView(view: View) {
        // 画像を解放
        if (view is ImageView) {
            view.setImageDrawable(null)
            view.contentDescription = null
        }

        // 背景を解放
        view.background = null

        // 子Viewの再帰的処理
        if (view is ViewGroup) {
            val viewCount = view.childCount
            for (i in 0..<viewCount) {
                val child = view.getChildAt(i)
                cleanupView(child)
            }
        }

        // リスナーの解放
        view.setOnClickListener(null)
        view.setOnLongClickListener(null)
        view.setOnKeyListener(null)
    }

    /**
     * A colour result writes the returned Key_PathColor into the slot stored by launchColorPicker,
     * reselects that slot so DrawView takes the new colour, then marks it custom and redraws it. A
     * colour pick that does not return RESULT_OK changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_MARKER_COLOR) {
            if (resultCode != RESULT_OK) {
                return
            }
            val extras = data?.extras
            markerViews!![selectedMarkerColorIndex].color = extras!!.getInt("Key_PathColor")
            selectColorSlot(PALETTE_MARKER, selectedMarkerColorIndex)
            markerViews!![selectedMarkerColorIndex].isCustomColor = true
            markerViews!![selectedMarkerColorIndex].refresh()
        } else if (requestCode == REQUEST_PEN_COLOR) {
            if (resultCode != RESULT_OK) {
                return
            }
            val extras = data?.extras
            penViews!![selectedPenColorIndex].color = extras!!.getInt("Key_PathColor")
            selectColorSlot(PALETTE_PEN, selectedPenColorIndex)
            penViews!![selectedPenColorIndex].isCustomColor = true
            penViews!![selectedPenColorIndex].refresh()
        } else if (requestCode == REQUEST_SAVE) {
            // Returning from ASave without RESULT_OK reloads the launch count and rating flag and
            // resets the save; RESULT_OK goes to the top screen.
            if (resultCode != RESULT_OK) {
                val store = PreferenceStore.get(applicationContext)
                try {
                    launchCount = store.getInt(getString(R.string.pref_key_launch_count), 0)
                    ratingEnabled = store.getBoolean(getString(R.string.pref_key_rating_enabled), true)
                } catch (e: Exception) {
                }
                resetSaveState()
                return
            }
            goToTop()
        } else if (requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_GET_CONTENT) {
            if (resultCode == RESULT_OK && data != null) {
                // When the result carries no data URI, the URI stored under pictureUri in this
                // activity's own private preferences is tried instead.
                val uri: Uri? = if (data.data != null) {
                    data.data
                } else {
                    getPreferences(0).getString("pictureUri", null)?.let { Uri.parse(it) }
                }
                if (uri == null) {
                    showExitDialog()
                    return
                }
                loadFromMediaUri(uri)
                return
            }
            // A cancelled pick with no canvas yet leaves nothing to edit, so the screen returns to
            // the top; with a canvas already built, editing continues.
            if (resultCode != RESULT_CANCELED || drawView != null) {
                return
            }
            goToTop()
        }
    }

    /**
     * All taps are ignored while undo or redo runs. In the idle state the tool tabs and actions
     * are handled, and tab_save falls through to the code below. In the confirm and saving states
     * only the save buttons reach startAsyncSave; the alt buttons apply the save option first, and
     * Close in the confirm state returns to idle.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (isUndoRedoRunning) {
            return
        }
        if (state != STATE_SAVE_CONFIRM && state != STATE_SAVING) {
            // Marker, pen and eraser share the draw panel. Each reapplies its slot (the eraser its
            // fixed path type), shows only its own size row, and highlights its tab when switching
            // from another draw tool or when coming from the move or offset panel.
            if (id == R.id.tab_marker) {
                selectColorSlot(PALETTE_MARKER, selectedMarkerColorIndex)
                if (selectedButtonId == R.id.tab_eraser || selectedButtonId == R.id.tab_pen) {
                    updateHighlightedTools(R.id.tab_marker, R.id.tab_marker_label)
                }
                // Coming from another panel: stop touch moving if that panel was the move tab,
                // fade the old panel out and the draw panel in.
                if (activePanelId != R.id.draw_panel) {
                    disableTouchMove(selectedButtonId)
                    playAlphaAnimation(activePanelId, View.GONE)
                    activePanelId = R.id.draw_panel
                    playAlphaAnimation(activePanelId, View.VISIBLE)
                    updateHighlightedTools(R.id.tab_marker, R.id.tab_marker_label)
                }
                findViewById<View>(R.id.marker_size_layout)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.pen_size_layout)!!.visibility = View.GONE
                findViewById<View>(R.id.eraser_size_layout)!!.visibility = View.GONE
                setMarkerTypeButtonVisibility(View.VISIBLE)
                return
            }
            if (id == R.id.tab_pen) {
                selectColorSlot(PALETTE_PEN, selectedPenColorIndex)
                if (selectedButtonId == R.id.tab_eraser || selectedButtonId == R.id.tab_marker) {
                    updateHighlightedTools(R.id.tab_pen, R.id.tab_pen_label)
                }
                if (activePanelId != R.id.draw_panel) {
                    disableTouchMove(selectedButtonId)
                    playAlphaAnimation(activePanelId, View.GONE)
                    activePanelId = R.id.draw_panel
                    playAlphaAnimation(activePanelId, View.VISIBLE)
                    updateHighlightedTools(R.id.tab_pen, R.id.tab_pen_label)
                }
                findViewById<View>(R.id.pen_size_layout)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.marker_size_layout)!!.visibility = View.GONE
                findViewById<View>(R.id.eraser_size_layout)!!.visibility = View.GONE
                setMarkerTypeButtonVisibility(View.GONE)
                return
            }
            if (id == R.id.tab_eraser) {
                selectColorSlot(PALETTE_ERASER, 0)
                if (selectedButtonId == R.id.tab_pen || selectedButtonId == R.id.tab_marker) {
                    updateHighlightedTools(R.id.tab_eraser, R.id.tab_eraser_label)
                }
                if (activePanelId != R.id.draw_panel) {
                    disableTouchMove(selectedButtonId)
                    playAlphaAnimation(activePanelId, View.GONE)
                    activePanelId = R.id.draw_panel
                    playAlphaAnimation(activePanelId, View.VISIBLE)
                    updateHighlightedTools(R.id.tab_eraser, R.id.tab_eraser_label)
                }
                findViewById<View>(R.id.eraser_size_layout)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.marker_size_layout)!!.visibility = View.GONE
                findViewById<View>(R.id.pen_size_layout)!!.visibility = View.GONE
                setMarkerTypeButtonVisibility(View.GONE)
                return
            }
            // Move turns on DrawView touch moving; leaving it through another tab turns it off
            // again via disableTouchMove.
            if (id == R.id.tab_move) {
                if (activePanelId == R.id.move_panel) {
                    return
                }
                disableTouchMove(selectedButtonId)
                if (drawView != null) {
                    drawView!!.setTouchMove(true)
                }
                playAlphaAnimation(activePanelId, View.GONE)
                activePanelId = R.id.move_panel
                playAlphaAnimation(activePanelId, View.VISIBLE)
                updateHighlightedTools(R.id.tab_move, R.id.tab_move_label)
                setMarkerTypeButtonVisibility(View.GONE)
                return
            }
            if (id == R.id.tab_offset) {
                if (activePanelId == R.id.offset_panel) {
                    return
                }
                disableTouchMove(selectedButtonId)
                playAlphaAnimation(activePanelId, View.GONE)
                activePanelId = R.id.offset_panel
                playAlphaAnimation(activePanelId, View.VISIBLE)
                updateHighlightedTools(R.id.tab_offset, R.id.tab_offset_label)
                setMarkerTypeButtonVisibility(View.GONE)
                return
            }
            // tab_save skips this block and reaches the save code after it.
            if (id != R.id.tab_save) {
                if (id == R.id.reset_icon || id == R.id.reset_label) {
                    confirmReset()
                    return
                }
                if (id == R.id.straight_line_label || id == R.id.straight_line_icon) {
                    val view = drawView ?: return
                    // While straight-line mode is on, the marker type button is hidden; turning it
                    // off asks for the button again, which setMarkerTypeButtonVisibility grants
                    // only on the marker tab.
                    isStraightLine = !isStraightLine
                    view.setFlagStraightLine(isStraightLine)
                    val iconResId: Int
                    val textResId: Int
                    if (isStraightLine) {
                        iconResId = R.drawable.ic_straight_line_on
                        textResId = R.string.straight_line_on
                        setMarkerTypeButtonVisibility(View.GONE)
                    } else {
                        iconResId = R.drawable.ic_straight_line_off
                        textResId = R.string.straight_line_off
                        setMarkerTypeButtonVisibility(View.VISIBLE)
                    }
                    findViewById<ImageView>(R.id.straight_line_icon)!!.setImageDrawable(ContextCompat.getDrawable(asContext(), iconResId))
                    findViewById<TextView>(R.id.straight_line_label)!!.setText(textResId)
                    return
                }
                if (id == R.id.undo_icon || id == R.id.undo_label) {
                    if (drawView == null) {
                        return
                    }
                    runUndoRedo(0)
                    return
                }
                if (id == R.id.redo_icon || id == R.id.redo_label) {
                    if (drawView == null) {
                        return
                    }
                    runUndoRedo(1)
                    return
                }
                // Zoom passes a factor of 1.2 in and 0.8 out to DrawView.
                if (id == R.id.zoom_in_icon || id == R.id.zoom_in_label) {
                    drawView?.setMoveZoom(1.2f)
                    return
                }
                if (id == R.id.zoom_out_icon || id == R.id.zoom_out_label) {
                    drawView?.setMoveZoom(0.8f)
                    return
                }
                if (id == R.id.rotate_left_icon || id == R.id.rotate_left_label) {
                    drawView?.rotateLeft()
                    return
                }
                if (id == R.id.rotate_right_icon || id == R.id.rotate_right_label) {
                    drawView?.rotate90()
                    return
                }
                if (id == R.id.lock_rotate_icon || id == R.id.lock_rotate_label) {
                    if (drawView != null) {
                        // The field takes the state DrawView returns, so the icon and the saved
                        // preference follow it; without a canvas only the icon is refreshed.
                        lockRotate = drawView!!.toggleRotateLock()
                    }
                    updateLockRotateIcon(lockRotate)
                    return
                }
                // Resets the bar to 0 and sends offset 0 directly as well, so the canvas is reset
                // even when the bar is already at 0.
                if (id == R.id.offset_reset) {
                    findViewById<SeekBar>(R.id.offset_seek)!!.progress = 0
                    drawView?.setOffset(0)
                    return
                }
                // The three offset images select offset types 0, 1 and 2.
                if (id == R.id.offset_img_00) {
                    updateOffsetImage(0)
                    return
                }
                if (id == R.id.offset_img_01) {
                    updateOffsetImage(1)
                    return
                }
                if (id == R.id.offset_img_02) {
                    updateOffsetImage(2)
                    return
                }
                if (id == R.id.marker_type_button) {
                    setBottomBarVisibility(View.VISIBLE)
                    return
                }
                if (id == R.id.marker_type_title) {
                    return
                }
                // Tapping outside the selector or its close control hides it; a tap on the title
                // is swallowed just above so it does not close it.
                if (id == R.id.marker_type_outside || id == R.id.marker_type_close) {
                    setBottomBarVisibility(View.GONE)
                    return
                }
                // Option 1 sets path type 100 and option 2 sets 101; the selector then closes and
                // the chosen row is highlighted. Any other id ends here.
                val newType: Int
                if (id == R.id.marker_type_option_1) {
                    newType = 100
                } else if (id == R.id.marker_type_option_2) {
                    newType = 101
                } else {
                    return
                }
                pathType = newType
                drawView!!.setPathType(pathType)
                setBottomBarVisibility(View.GONE)
                setMarkerTypeTab(id)
                return
            }
            // Saving from the tab: without a canvas nothing happens; a transformed canvas first
            // shows savePanel in the confirm state, and an untransformed one is saved at once.
            val view = drawView ?: return
            if (view.isTransformed()) {
                state = STATE_SAVE_CONFIRM
                savePanel!!.visibility = View.VISIBLE
                drawView!!.setSaving(true)
                return
            }
        } else if (id != R.id.save_button && id != R.id.save_label && id != R.id.save_icon) {
            if (id != R.id.save_alt_button && id != R.id.save_alt_label && id != R.id.save_alt_icon) {
                if (id == R.id.save_close_button && state == STATE_SAVE_CONFIRM) cancelSave()
                return
            }
            // Alt saves reset the transform before saving.
            drawView?.resetTransform()
        }
        startAsyncSave()
    }

    /**
     * Sets the screen up in order: binding and full screen, ads, the crop flag and the image URI
     * from the intent and preferences, launch count and rating flag, views and colours, layout
     * sizes, and then either the canvas load or a return to the top when no image URI is stored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PlayerBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // API 30+ hides the status bar through the insets controller; older versions use the
        // full-screen window flag.
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        imageUri = null
        val baseAds = binding.editAdsSpace
        val adLayout = binding.adViewContainer

        val adUnitIdEdit = getString(R.string.ad_edit_banner_id)
        setupBannerAd(baseAds, adLayout, adUnitIdEdit)

        if (!isInterstitialLoading && interstitialAd == null) {
            isInterstitialLoading = true
            val adUnitId = getString(R.string.ad_edit_inter_id)
            loadInterstitialAd(adUnitId)
        }

        try {
            isFromCrop = intent.getBooleanExtra("From_ACropActivity_Cropped", false)
        } catch (e: Exception) {
        }

        val store = PreferenceStore.get(applicationContext)

        try {
            // The stored crop URI defaults to the no_image_uri string, which the check below
            // treats as having no image.
            imageUri = Uri.parse(store.getString(getString(R.string.pref_key_crop_uri),
                getString(R.string.no_image_uri))!!)
        } catch (e: Exception) {
        }

        try {
            launchCount = store.getInt(getString(R.string.pref_key_launch_count), 0)
            ratingEnabled = store.getBoolean(getString(R.string.pref_key_rating_enabled), true)
        } catch (e: Exception) {
        }

        // Outside the exact ja_JP locale ratingEnabled is turned off and persisted, so the rating
        // prompt in onSaveFinished never fires there.
        if (ratingEnabled && Locale.getDefault() != Locale.JAPAN) {
            ratingEnabled = false
            try {
                val editor = store.edit()
                editor.putBoolean(getString(R.string.pref_key_rating_enabled), ratingEnabled)
                editor.apply()
            } catch (e: Exception) {
            }
        }

        // Listeners come before loadColorPrefs so that restored seek bar values flow through them,
        // and both come before setUpDefaultDimensions and the load, which use the views and lists
        // they set up.
        findViewsAndListeners()
        loadColorPrefs()

        // Initial tool: the marker tab on the draw panel, which updateHighlightedTools later reads
        // as the previous selection.
        activePanelId = R.id.draw_panel
        selectedButtonId = R.id.tab_marker
        selectedSubButtonId = R.id.tab_marker_label
        defaultMarkerColor = ContextCompat.getColor(this, R.color.palette_color_01)

        setUpDefaultDimensions()
        if (imageUri != null && imageUri.toString() != getString(R.string.no_image_uri)) {
            loadFromMediaUri(imageUri)
        } else {
            goToTop()
        }

        // Format detection only decides how the edited image will be saved.
        if (imageUri != null) {
            detectImageFormat(imageUri!!)
        }

        // Nothing to undo or redo yet, so both start greyed.
        showButtonEnabled(R.id.redo_icon, false)
        showButtonEnabled(R.id.undo_icon, false)
    }

    /**
     * Order matters here: colours are saved while markerViews and penViews still exist, then the
     * ad, the canvas, the coroutines, the indicator views and the view tree are released.
     */
    override fun onDestroy() {
        adView?.destroy()
        saveColorPrefs()
        if (drawView != null) {
            drawView!!.release()
            drawView = null
        }
        launchScope.coroutineContext.cancelChildren()
        launchScope.cancel()
        for (markerView in markerViews!!) {
            markerView.release()
        }
        markerViews!!.clear()
        markerViews = null
        for (penView in penViews!!) {
            penView.release()
        }
        penViews!!.clear()
        penViews = null
        try {
            val view = findViewById<View>(R.id.activity_aedit)!!
            cleanupView(view)
        } catch (e: Exception) {
        }
        System.gc()
        super.onDestroy()
    }

    /**
     * In the idle state, back closes the marker type selector if it is open and otherwise asks
     * about returning to the top. During a save it resets the save state, and in the confirm state
     * it asks whether to cancel. Back is consumed in every state; other keys return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val dialogId: Int
            if (state == STATE_IDLE) {
                if (getBottomBarVisibility() == View.VISIBLE) {
                    setBottomBarVisibility(View.GONE)
                    return true
                }
                dialogId = DIALOG_BACK_TO_TOP
            } else {
                if (state == STATE_SAVING) {
                    resetSaveState()
                    return true
                }
                if (state != STATE_SAVE_CONFIRM) {
                    return true
                }
                dialogId = DIALOG_CANCEL_SAVE
            }
            showConfirmDialog(dialogId)
            return true
        }
        return false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Marks the screen as stopped so that a save finishing now skips the save screen.
     */
    override fun onStop() {
        isForeground = false
        super.onStop()
    }

    /**
     * true greys undo only; false enables undo and greys redo.
     */
    fun refreshUndoRedoButtons(undoDisabled: Boolean) {
        val buttonId: Int
        if (undoDisabled) {
            buttonId = R.id.undo_icon
        } else {
            showButtonEnabled(R.id.undo_icon, true)
            buttonId = R.id.redo_icon
        }
        showButtonEnabled(buttonId, false)
    }

    /**
     * PALETTE_ values are the row ids passed to selectColorSlot and stored as each indicator's
     * tab. PREF_ values are preference keys, and the prefixed ones are completed with "0" plus a
     * slot index.
     */
    companion object {
        private val JPEG_FORMAT = Bitmap.CompressFormat.JPEG
        private val PNG_FORMAT = Bitmap.CompressFormat.PNG
        private const val PALETTE_ERASER = -1
        private const val PALETTE_MARKER = 0
        private const val PALETTE_PEN = 1

        /**
         * Flags that decide which colour keys loadColorPrefs reads; saveColorPrefs clears the
         * first two and PREF_ORIGINAL_COLORS.
         */
        private const val PREF_FIRST_TIME_RUN = "FirstTime"
        private const val PREF_VER8_CURRENT = "FirstTime_ver8"
        private const val PREF_ORIGINAL_COLORS = "OriginalColors"
        private const val PREF_PREFIX_MARKER = "maker_"
        private const val PREF_PREFIX_COLOR = "color_"
        private const val PREF_PREFIX_TYPE = "type_"
        private const val PREF_SET_MARKER_TYPE = "set_marker_type"
        private const val PREF_LOCK_ROTATE = "move_rotate_lock"
        private const val PREF_SIZE_MAKER = "size_maker"
        private const val PREF_NEW_MARKER_SETTING = "new_marker_setting_"
        private const val PREF_NEW_MARKER_COLOR = "new_marker_color_"
        private const val PREF_NEW_MARKER_TYPE = "new_marker_type_"
        private const val PREF_SIZE_PEN = "size_pen"
        private const val PREF_NEW_PEN_SETTING = "new_pen_setting_"
        private const val PREF_NEW_PEN_COLOR = "new_pen_color_"
        private const val PREF_NEW_PEN_TYPE = "new_pen_type_"
        private const val PREF_SIZE_ERASER = "size_eraser"
    }
}
