/*
 * Hosts the photo editor: it loads one image into a DrawView, lets the user draw on it with
 * marker, pen or eraser, and writes the result as a JPEG. onCreate gets the image URI, either from
 * the "FromGallery" intent extra or from preferences, and then builds the views. restoreSettings
 * then rebuilds the two color palettes and stroke sizes from preferences, and loadImage creates
 * the DrawView. Every button goes through onClick, which branches on the state field (idle,
 * confirm, saving). Saving runs saveImage, then SaveTask, writeImageFile and onSaved, and ends in
 * the ASave screen, sometimes after an interstitial ad. Palette colors and sizes are written back
 * by savePreferences in onDestroy.
 */
package jp.co.dorrario.android.app.quick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity that edits a photo with marker, pen and eraser; its layout has a Google ad banner.
 */
public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Checked before loading, pausing, resuming and destroying the banner; nothing in this class
     * assigns it another value.
     */
    private boolean adsEnabled = true;     // Are ads enabled?
    /**
     * Selects the ad request that registers the emulator and the listed test device ids, in both
     * loadBannerAd and loadInterstitialAd.
     */
    private boolean testMode = false;      // Are we running in test mode?
    /**
     * Cleared in onPause and set in onResume; onSaved reads it so that no screen is launched and
     * no ad is shown while the activity is in the background.
     */
    private boolean resumed = true;        // Is activity resumed?
    /**
     * Only read in onSaved, where it decides whether a loaded interstitial may be shown instead of
     * going straight to the save screen.
     */
    private boolean interstitialEnabled = true;  // Is interstitial enabled?
    /**
     * Loaded from preferences only when no intent URI was passed, and again after the save screen
     * returns without RESULT_OK; forced to false and stored when the default locale is not Japan.
     */
    private boolean askRatings = true;    // Is Ask ratings enabled?

    /**
     * The three state constants are only compared with each other. state leaves idle while the
     * save-type layout is shown (confirm) or while SaveTask runs (saving), and both onKeyDown and
     * onClick branch on it.
     */
    private final int idleState = 12;            // Edit activity's Idle State  
    private final int savingState = 13;          // Edit activity's Saving State
    private final int confirmState = 14;         // Edit activity's Confirm Save State
    private int state = idleState;            // Current state
    /**
     * Read from preferences and never incremented here; onSaved asks for a rating when it is
     * nonzero and savedCount % 4 == 3, e.g. 3, 7 or 11.
     */
    private int savedCount;    // Saved count

    /**
     * Either the intent extra or a URI string parsed from preferences; stays null when neither is
     * available, which sends the user back to the top screen.
     */
    private Uri sourceUri;   // Bitmap image source URI
    private Uri saveUri;     // Save image URI
    /**
     * Filled from drawView.getSaveImg() in SaveTask.onPreExecute on the UI thread, compressed on
     * the worker thread, then possibly recycled by releaseBitmap; saveImage and onDestroy recycle
     * any leftover one.
     */
    private Bitmap bitmap;   // Work bitmap, Shared

    /**
     * Created lazily by loadImage, so it stays null when the image cannot be decoded; most
     * handlers check it for null for that reason.
     */
    private DrawView drawView;               // Draw view canvas
    /**
     * The DrawView is added to this layout, and setEditSize changes its width and height.
     */
    private RelativeLayout editLayout;       // Edit activity's Layout
    /**
     * The save-type chooser; visible only in confirmState and hidden again by saveImage or
     * cancelSave.
     */
    private RelativeLayout saveLayout;       // Save Select Layout

    /**
     * Passed to showConfirmDialog, whose switch picks the message and the YES action for each id.
     */
    private final int finishDialogId = 22;   // Finish dialog ID
    private final int clearDialogId = 23;    // Clear dialog ID 

    // Colors
    private final int markerColorRequest = 123;  // ColorPicker request code(marker)
    /**
     * Request codes 123, 124 and 222 are distinct so that onActivityResult can tell the marker
     * picker, the pen picker and the save screen apart.
     */
    private final int penColorRequest = 124;     // ColorPicker request code(pen)
    /**
     * Built by initColorPalettes with one button per palette color; a button's list index, its
     * view id and its palette index are all the same number.
     */
    private ArrayList<ColorButton> markerButtons;  // color buttons
    private ArrayList<ColorButton> penButtons;     // color buttons
    /**
     * 39 default colors shared by both palettes; savePreferences counts a button as customized
     * when its color differs from the entry at its own index.
     */
    private int[] paletteColors;                   // Palette colors
    /**
     * Index of the highlighted marker button; setActiveColor moves the highlight and
     * openColorPicker sets it so that the picked color returns to the same button.
     */
    private int selectedMarkerIndex = 0;     // Selected color index(marker)
    private int selectedPenIndex = 0;        // Selected color index(pen)
    /**
     * Both counts equal paletteColors.length once initColorPalettes has run.
     */
    private int markerCount;                 // Marker color button's count 
    private int penCount;                    // Pen color button's count 
    private int defaultColor;                // Default Color

    // Type
    private int markerSize = 30;        // Marker size
    /**
     * Each seek bar listener maps progress 0 to size 1; the three sizes are saved as "size_maker",
     * "size_pen" and "size_eraser".
     */
    private int penSize = 10;           // Pen size
    private int eraserSize = 30;        // Selected eraser size
    /**
     * The image/text pair of the highlighted main-menu button; highlightMenuButtons repaints the
     * old pair before replacing it, and leaveMenu is given the old image id.
     */
    private int selectedImageId;        // SelectedImage button ID(No text)
    private int selectedTextId;         // SelectedText ID
    /**
     * Resource id of the highlighted offset image, compared in selectOffset so the highlight is
     * swapped only on a real change.
     */
    private int selectedOffsetId = 0;   // Last selected Offset ID

    // -----  Sub Menu ID -----
    private int currentSubMenuId; // Current sub menu's ID
    /**
     * Toggled by the line-type buttons and passed to DrawView, which then draws straight or
     * freehand strokes.
     */
    private boolean straightLine = false;              // Is it Straight Line?

    /**
     * The save screen is opened with this code, so onActivityResult can decide whether to return
     * to the top screen.
     */
    private final int saveRequest = 222;    // Save callback request code
    /**
     * Created in onStart if missing; its onAdClosed requests the next ad and then opens the save
     * screen.
     */
    private InterstitialAd interstitialAd;  // Interstitial(Full screen banner)
    private AdView bannerAd;                // Banner


    // -----------  Type ID  -----------
    public final int typeMarker = 0;        // Marker
    /**
     * These values match ColorButton.type (0 marker, 1 pen) and the argument given to
     * DrawView.setPathType.
     */
    public final int typePen = 1;        // Pen
    public final int typeEraser = 2;    // Eraser


    // -----------  Activity LifeCycle  -----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The full-screen flag is added to the window before the content view exists, so the first
        // layout already runs without the status bar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);

        // Get image URI from the intent
        sourceUri = null;
        try {
            // getExtras() returns null when the intent carries no extras; that exception and a
            // failed cast are both swallowed, leaving sourceUri null for the fallback below.
            sourceUri = (Uri) getIntent().getExtras().get("FromGallery");
        } catch (Exception ee) {
            // nothing
        }
        // Get bitmap image from saved
        if (sourceUri == null) {
            // Falls back to the URI stored in preferences; the default is the "no uri" marker
            // string, which the check further down turns into an error toast.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                sourceUri = Uri.parse(settings.getString(this.getString(R.string.set_img_uri),
                        this.getString(R.string.setvalue_no_uri)));
            } catch (Exception ee) {
                // nothing
            }

            try {

                // These two values are only read on this fallback path; when a URI arrives in the
                // intent, savedCount stays 0 and askRatings stays true until a save screen
                // returns.
                savedCount = settings.getInt(this.getString(R.string.set_saved_count), 0);
                askRatings = settings.getBoolean(this.getString(R.string.set_ask_ratings), true);
            } catch (Exception ee) {
                // nothing
            }

            // Outside the Japan locale the rating prompt is turned off permanently by writing
            // false back, so later launches read false.
            if (askRatings && !Locale.getDefault().equals(Locale.JAPAN)) {
                askRatings = false;
                try {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(this.getString(R.string.set_ask_ratings), askRatings);
                    editor.apply();
                } catch (Exception ee) {
                    // nothing
                }
            }
        }
        // initViews must run before restoreSettings, because restoreSettings calls setProgress and
        // the listeners registered here copy sizes into the fields. restoreSettings must run
        // before loadImage, which reads markerButtons.
        initViews();
        restoreSettings();
        // At startup the marker tool is current: the pen sub-menu is shown and the marker
        // image/text pair is treated as highlighted, so the first highlightMenuButtons call
        // repaints that pair.
        currentSubMenuId = R.id.sub_pen_menu;
        selectedImageId = R.id.m_img_marker;
        selectedTextId = R.id.m_txt_marker;
        defaultColor = ContextCompat.getColor(this, R.color.pink);
        // Uses the display width stored in preferences, so widths are set before the first layout
        // pass.
        resizeToolbar();

        // Three outcomes: null URI or the stored "no uri" marker shows an error and goes back to
        // the top screen; any other URI is handed to loadImage.
        if (sourceUri != null) {
            if (sourceUri.toString().equals(this.getString(R.string.setvalue_no_uri))) {
                Toast.makeText(this, getResources().getString(R.string.error_img_pick),
                        Toast.LENGTH_LONG).show();
                returnToTop();
            } else {
                loadImage(sourceUri);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_img_pick),
                    Toast.LENGTH_LONG).show();
            returnToTop();
        }
        // No strokes exist yet, so both undo and redo start dimmed; the undo/redo tasks update
        // them from DrawView result codes.
        setButtonEnabled(R.id.pen_img_redo, false);
        setButtonEnabled(R.id.pen_img_undo, false);
    }

    @Override
    protected void onDestroy() {
        // savePreferences runs first because it reads markerButtons and penButtons, which are
        // released and set to null below.
        savePreferences();
        // recycleBitmap ignores null and already recycled bitmaps, so this is fine after SaveTask
        // has already released the bitmap.
        recycleBitmap(bitmap);
        if (drawView != null) {
            drawView.release();
        }
        drawView = null;
        if (adsEnabled) {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }
            if (interstitialAd != null) {
                interstitialAd = null;
            }
        }
        // Each color button is released before the list is cleared and set to null; the lists were
        // filled in onCreate, so they exist by the time onDestroy runs.
        for (ColorButton btn : markerButtons) {
            btn.release();
        }
        markerButtons.clear();
        markerButtons = null;
        for (ColorButton btn : penButtons) {
            btn.release();
        }
        penButtons.clear();
        penButtons = null;
        try { 
            // Recursively drops drawables, backgrounds and listeners from the root view so the
            // tree stops referring to bitmaps and this activity; any exception is ignored.
            cleanupView(findViewById(R.id.activity_aedit));
        } catch (Exception ee) {
            // nothing
        }
        // Only a request to the VM to collect garbage, issued after all bitmaps and views have
        // been released.
        System.gc();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // The banner is paused with the activity and resumed in onResume, guarded in case it was
        // never loaded.
        if (adsEnabled && bannerAd != null) {
            bannerAd.pause();
        }
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adsEnabled && bannerAd != null) {
            bannerAd.resume();
        }
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ad objects are created once and reused on later onStart calls, because the fields stay
        // set until onDestroy.
        if (bannerAd == null) {
            loadBannerAd();
        }
        if (interstitialAd == null) {
            initInterstitial();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle result;

        switch (requestCode) {

            case markerColorRequest:    // Color select at marker
                if (resultCode == Activity.RESULT_OK) {
                    // The color picker returns its choice under "Key_PathColor". The color is
                    // stored on the button chosen when the picker opened, applied to DrawView via
                    // setActiveColor, and the button is then flagged custom and redrawn.
                    result = data.getExtras();
                    markerButtons.get(selectedMarkerIndex).color = (result.getInt("Key_PathColor"));
                    // Set Marker color
                    setActiveColor(typeMarker, selectedMarkerIndex);
                    markerButtons.get(selectedMarkerIndex).customColor = true;
                    markerButtons.get(selectedMarkerIndex).refresh();
                }
                break;

            case penColorRequest:       // Color select and pen
                if (resultCode == Activity.RESULT_OK) {
                    result = data.getExtras();
                    penButtons.get(selectedPenIndex).color = (result.getInt("Key_PathColor"));
                    // Set pen color
                    setActiveColor(typePen, selectedPenIndex);
                    penButtons.get(selectedPenIndex).customColor = true;
                    penButtons.get(selectedPenIndex).refresh();
                }
                break;

            // RESULT_OK from the save screen leaves the editor for the top screen. Any other
            // result stays here and reloads savedCount and askRatings, so the next onSaved
            // decision uses the stored values.
            case saveRequest:           // Save step
                if (resultCode == Activity.RESULT_OK) {
                    returnToTop();
                } else {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    try {

                        savedCount = settings.getInt(this.getString(R.string.set_saved_count), 0);
                        askRatings = settings.getBoolean(this.getString(R.string.set_ask_ratings), true);
                    } catch (Exception ee) {
                        // nothing
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Every back press is consumed and returns true, whatever the state; other keys return
        // false so normal key handling continues.
        boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (state) {

                // Idle: ask before leaving. Confirm: close the save-type chooser. Saving: ignore,
                // so the back key cannot leave the screen while the file is being written.
                case (idleState):
                    showConfirmDialog(finishDialogId);
                    break;

                case (confirmState):
                    // Ends save confirm mode 
                    cancelSave();
                    break;

                // Save, Doing nothing 
                case savingState:
                    break;

                default:
                    break;
            } // Switch end
            processed = true;
        }
        return processed;
    }


    // -----------  Call Back  -----------

    @Override
    public void onClick(final View v) {
        // Image and text views of each control share one case, so tapping the icon or its label
        // does the same thing.
        int id = 0;
        id = v.getId();

        // While confirming or saving, only the save type buttons respond
        if ((state == confirmState) || (state == savingState)) {
            switch (id) {
                // Outside selection --- cancel
                case R.id.save_type_back:
                case R.id.t_save_type_back:
                    cancelSave();
                    break;

                // Type 01 saves the image as it is; type 02 first tells DrawView to use its second
                // save type, then runs the same saveImage path.
                case R.id.save_type01:
                case R.id.t_save_type01:
                case R.id.t_save_type01_d:
                    saveImage();
                    break;

                case R.id.save_type02:
                case R.id.t_save_type02:
                case R.id.t_save_type02_d:
                    if (drawView != null) {
                        drawView.useSecondSaveType();
                    }
                    saveImage();
                    break;

                default:
                    break;
            }
        } else {
            switch (id) {

                //  -----------  Pen Type  -----------
                case R.id.line_img_type:
                case R.id.line_txt_type:
                    if (drawView != null) {
                        // Flips the flag and swaps the icon and label to match, e.g. freehand
                        // becomes straight and the icon becomes btn_line_stra.
                        straightLine = straightLine ? false : true;
                        drawView.setFlagStraightLine(straightLine);
                        int drawId;
                        int strId;
                        if (straightLine) {
                            drawId = R.drawable.btn_line_stra;
                            strId = R.string.line_stra;
                        } else {
                            drawId = R.drawable.btn_line_free;
                            strId = R.string.line_free;
                        }
                        ((ImageView) findViewById(R.id.line_img_type)).setImageDrawable(getResources()
                                .getDrawable(drawId));
                        ((TextView) findViewById(R.id.line_txt_type)).setText(strId);
                    }
                    break;

                case R.id.pen_img_clear:
                case R.id.pen_txt_clear:
                    askClearAll();
                    break;

                case R.id.pen_img_undo:
                case R.id.pen_txt_undo:
                    if (drawView != null) {
                        // Undo is allowed while some strokes are not yet undone, e.g. 5 strokes
                        // with 2 undone gives 2 < 5, so undo runs. Argument 0 selects undo in
                        // UndoRedoTask.doInBackground.
                        if (drawView.getUndoneCount() < drawView.getListSize()) {
                                // Start undo by AsyncTask
                                new UndoRedoTask(this).execute(0);
                        }
                    }
                    break;

                case R.id.pen_img_redo:
                case R.id.pen_txt_redo:
                    if (drawView != null) {
                        // Redo needs at least one undone stroke; argument 1 selects redo in the
                        // task.
                        if (drawView.getUndoneCount() > 0) {
                            // Start redo by AsyncTask
                                new UndoRedoTask(this).execute(1);
                        }
                    }
                    break;

                //  -----------  Change Color  -----------
                case R.id.m_img_marker:
                case R.id.m_txt_marker:
                    // Start set maker color
                    setActiveColor(typeMarker, selectedMarkerIndex);
                    // When from Eraser or Pen button, change button state
                    if ((selectedImageId == R.id.m_img_eraser) || (selectedImageId == R.id.m_img_pen)) {
                        highlightMenuButtons(R.id.m_img_marker, R.id.m_txt_marker);
                    }
                    // leaveMenu must receive selectedImageId before highlightMenuButtons
                    // overwrites it, otherwise leaving the photo menu would not turn touch-move
                    // off.
                    if (currentSubMenuId != R.id.sub_pen_menu) {
                        // Do leave process
                        leaveMenu(selectedImageId);
                        // Hide old sub menu
                        animateVisibility(currentSubMenuId, View.GONE);
                        // Change sub menu
                        currentSubMenuId = R.id.sub_pen_menu;
                        // Show new sub menu
                        animateVisibility(currentSubMenuId, View.VISIBLE);
                        // Update button state
                        highlightMenuButtons(R.id.m_img_marker, R.id.m_txt_marker);
                    }
                    // Inside the pen sub-menu exactly one of the marker colors, pen colors and
                    // eraser size panels is left visible.
                    findViewById(R.id.marker_color_menu).setVisibility(View.VISIBLE);
                    findViewById(R.id.pen_color_menu).setVisibility(View.GONE);
                    findViewById(R.id.pen_eraser_menu).setVisibility(View.GONE);
                    break;

                case R.id.m_img_pen:
                case R.id.m_txt_pen:
                    // Start set pen color
                    setActiveColor(typePen, selectedPenIndex);
                    // When from Eraser or Marker, change button state
                    if ((selectedImageId == R.id.m_img_eraser) || (selectedImageId == R.id.m_img_marker)) {
                        highlightMenuButtons(R.id.m_img_pen, R.id.m_txt_pen);
                    }
                    if (currentSubMenuId != R.id.sub_pen_menu) {
                        // Do leave process
                        leaveMenu(selectedImageId);
                        // Hide old sub menu
                        animateVisibility(currentSubMenuId, View.GONE);
                        // Change sub menu
                        currentSubMenuId = R.id.sub_pen_menu;
                        // Show new sub menu
                        animateVisibility(currentSubMenuId, View.VISIBLE);
                        // Update button state
                        highlightMenuButtons(R.id.m_img_pen, R.id.m_txt_pen);
                    }
                    findViewById(R.id.pen_color_menu).setVisibility(View.VISIBLE);
                    findViewById(R.id.marker_color_menu).setVisibility(View.GONE);
                    findViewById(R.id.pen_eraser_menu).setVisibility(View.GONE);
                    break;

                case R.id.m_img_eraser:
                case R.id.m_txt_eraser:
                    // The index 0 is ignored for the eraser; setActiveColor only changes the path
                    // type, so DrawView keeps the last color.
                    setActiveColor(typeEraser, 0);
                    // When from Pen or Marker button, change button state
                    if ((selectedImageId == R.id.m_img_pen) || (selectedImageId == R.id.m_img_marker)) {
                        highlightMenuButtons(R.id.m_img_eraser, R.id.m_txt_eraser);
                    }
                    if (currentSubMenuId != R.id.sub_pen_menu) {
                        // Do leave process
                        leaveMenu(selectedImageId);
                        // Hide old sub menu
                        animateVisibility(currentSubMenuId, View.GONE);
                        // Change sub menu
                        currentSubMenuId = R.id.sub_pen_menu;
                        // Show new sub menu
                        animateVisibility(currentSubMenuId, View.VISIBLE);
                        // Update button state
                        highlightMenuButtons(R.id.m_img_eraser, R.id.m_txt_eraser);
                    }
                    findViewById(R.id.pen_eraser_menu).setVisibility(View.VISIBLE);
                    findViewById(R.id.marker_color_menu).setVisibility(View.GONE);
                    findViewById(R.id.pen_color_menu).setVisibility(View.GONE);
                    break;

                case R.id.m_img_photo:
                case R.id.m_txt_photo:
                    // Switching to photo mode turns on touch-move so gestures move the image
                    // instead of drawing; leaveMenu turns it off when another menu is chosen.
                    if (currentSubMenuId != R.id.sub_photo_menu) {
                        // Do leave process
                        leaveMenu(selectedImageId);
                        if (drawView != null) {
                            drawView.setTouchMove(true);
                        }
                        // Hide old sub menu
                        animateVisibility(currentSubMenuId, View.GONE);
                        // Change sub menu
                        currentSubMenuId = R.id.sub_photo_menu;
                        // Show new sub menu
                        animateVisibility(currentSubMenuId, View.VISIBLE);
                        // Update button state
                        highlightMenuButtons(R.id.m_img_photo, R.id.m_txt_photo);
                    }
                    break;

                //  -----------  Offset  -----------
                case R.id.m_img_offset:
                case R.id.m_txt_offset:
                    // Only changes the visible sub-menu and highlight; the offset itself is set by
                    // the seek bar and the offset buttons.
                    if (currentSubMenuId != R.id.sub_offset_menu) {
                        // Do leave process
                        leaveMenu(selectedImageId);
                        // Hide old sub menu
                        animateVisibility(currentSubMenuId, View.GONE);
                        // Change sub menu
                        currentSubMenuId = R.id.sub_offset_menu;
                        // Show new sub menu
                        animateVisibility(currentSubMenuId, View.VISIBLE);
                        // Update button state
                        highlightMenuButtons(R.id.m_img_offset, R.id.m_txt_offset);
                    }
                    break;


                //  -----------  Save  -----------
                case R.id.m_img_save:
                case R.id.m_txt_save:
                    // If DrawView reports save options, the chooser is shown and DrawView enters
                    // its saving mode; otherwise the image is saved at once with no choice.
                    if (drawView != null) {
                        if (drawView.hasSaveOptions()) {
                            state = confirmState;
                            saveLayout.setVisibility(View.VISIBLE);
                            drawView.setSaving(true);
                        } else {
                            saveImage();
                        }
                    }
                    break;

                //  -----------  Move  -----------
                case R.id.move_btn_zoom_in:
                case R.id.move_txt_zoom_in:
                    if (drawView != null) {
                        // 1.2 and 0.8 are passed as zoom factors to DrawView.
                        drawView.setMoveZoom(1.2f);
                    }
                    break;

                case R.id.move_btn_zoom_out:
                case R.id.move_txt_zoom_out:
                    if (drawView != null) {
                        drawView.setMoveZoom(0.8f);
                    }
                    break;

                case R.id.move_btn_center_up:
                case R.id.move_txt_center_up:
                    if (drawView != null) {
                        drawView.centerUp();
                    }
                    break;

                case R.id.move_btn_angle:
                case R.id.move_txt_angle:
                    if (drawView != null) {
                        drawView.rotate();
                    }
                    break;

                //  -----------  Make offset  -----------
                case R.id.offset_img_off:
                case R.id.offset_txt_off:
                    ((SeekBar) findViewById(R.id.offset_seekbar)).setProgress(0);
                    if (drawView != null) {
                        drawView.setOffset(0);
                    }
                    break;

                case R.id.offset_img_00:
                    // Offset types 0 to 2 map to the views offset_img_00 to offset_img_02 through
                    // the name built in selectOffset.
                    selectOffset(0);
                    break;

                case R.id.offset_img_01:
                    selectOffset(1);
                    break;

                case R.id.offset_img_02:
                    selectOffset(2);
                    break;

                case R.id.edit_to_addquick:
                    System.gc();
                    try {
                        // Opens the URL from the addquick_url resource with ACTION_VIEW; if no app
                        // can handle it, the exception is ignored and the editor stays open.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.addquick_url))));
                    } catch (Exception ee) {
                        // nothing
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // No view id is handled, so every long press returns false and is left unconsumed.
        boolean processed = false;
        int id = v.getId();

        switch (id) {
            default:
                processed = false;
        } 
        return processed;
    }

    // -----------  Methods  -----------
    // Initialize View 
    private void initViews() {
        // ------ Layout ------
        editLayout = (RelativeLayout) findViewById(R.id.layout_edit);
        // Both layouts are looked up once and kept: editLayout receives the DrawView and
        // saveLayout is toggled by the save flow.
        saveLayout = (RelativeLayout) findViewById(R.id.edit_select_save);

        // ------ Button ------
        // Menu
        findViewById(R.id.m_img_marker).setOnClickListener(this);
        // Each image and its text label get this activity as click listener, and onClick
        // dispatches on the view id.
        findViewById(R.id.m_img_pen).setOnClickListener(this);
        findViewById(R.id.m_img_eraser).setOnClickListener(this);
        findViewById(R.id.m_img_photo).setOnClickListener(this);
        findViewById(R.id.m_img_offset).setOnClickListener(this);
        findViewById(R.id.m_img_save).setOnClickListener(this);
        findViewById(R.id.m_txt_marker).setOnClickListener(this);
        findViewById(R.id.m_txt_pen).setOnClickListener(this);
        findViewById(R.id.m_txt_eraser).setOnClickListener(this);
        findViewById(R.id.m_txt_photo).setOnClickListener(this);
        findViewById(R.id.m_txt_offset).setOnClickListener(this);
        findViewById(R.id.m_txt_save).setOnClickListener(this);

        // Sub Pen
        findViewById(R.id.line_txt_type).setOnClickListener(this);
        findViewById(R.id.line_img_type).setOnClickListener(this);
        findViewById(R.id.pen_img_clear).setOnClickListener(this);
        findViewById(R.id.pen_img_undo).setOnClickListener(this);
        findViewById(R.id.pen_img_redo).setOnClickListener(this);
        findViewById(R.id.pen_txt_clear).setOnClickListener(this);
        findViewById(R.id.pen_txt_undo).setOnClickListener(this);
        findViewById(R.id.pen_txt_redo).setOnClickListener(this);

        // Offset
        findViewById(R.id.offset_img_off).setOnClickListener(this);
        findViewById(R.id.offset_txt_off).setOnClickListener(this);
        findViewById(R.id.offset_img_00).setOnClickListener(this);
        findViewById(R.id.offset_img_01).setOnClickListener(this);
        findViewById(R.id.offset_img_02).setOnClickListener(this);

        // Offset type 0 starts highlighted and the other two start in the base color, matching a
        // DrawView that has not been given another offset type.
        selectedOffsetId = R.id.offset_img_00;
        ((ImageView) findViewById(selectedOffsetId)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
        ((ImageView) findViewById(R.id.offset_img_01)).setColorFilter(ContextCompat.getColor(this, R.color.btn_base_color));
        ((ImageView) findViewById(R.id.offset_img_02)).setColorFilter(ContextCompat.getColor(this, R.color.btn_base_color));

        // Save type
        findViewById(R.id.save_type01).setOnClickListener(this);
        findViewById(R.id.save_type02).setOnClickListener(this);
        findViewById(R.id.save_type_back).setOnClickListener(this);
        findViewById(R.id.t_save_type01).setOnClickListener(this);
        findViewById(R.id.t_save_type02).setOnClickListener(this);
        findViewById(R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(R.id.t_save_type02_d).setOnClickListener(this);

        // Move
        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);
        findViewById(R.id.move_btn_angle).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_txt_angle).setOnClickListener(this);
        findViewById(R.id.move_txt_center_up).setOnClickListener(this);

        // ------ Seekbar ------
        ((SeekBar) findViewById(R.id.setting_seekbar_pathsize_marker)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar sb, final int progress, final boolean fromUser) {
                        // Progress 0 becomes size 1 so a stroke never has zero width, e.g. 0 gives
                        // 1 and 25 gives 25. During restoreSettings drawView is still null, so
                        // only the field changes, and loadImage later passes it on.
                        if (progress == 0) {
                            markerSize = 1;
                        } else {
                            markerSize = progress;
                        }
                        if (drawView != null) {
                            drawView.setPathSizeM(markerSize);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar sb) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar sb) {
                        // Nothing

                    }
                } );

        ((SeekBar) findViewById(R.id.setting_seekbar_pathsize_pen)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar sb, final int progress, final boolean fromUser) {
                        // Same mapping as the marker bar: progress 0 gives pen size 1, any other
                        // progress is used unchanged.
                        if (progress == 0) {
                            penSize = 1;
                        } else {
                            penSize = progress;
                        }
                        if (drawView != null) {
                            drawView.setPathSizeP(penSize);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar sb) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar sb) {
                        // Nothing
                    }
                } );

        ((SeekBar) findViewById(R.id.setting_seekbar_pathsize_eraser)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar sb, final int progress, final boolean fromUser) {
                        // Same mapping for the eraser: a progress of 0 still erases with width 1.
                        if (progress == 0) {
                            eraserSize = 1;
                        } else {
                            eraserSize = progress;
                        }
                        if (drawView != null) {
                            drawView.setPathSizeE(eraserSize);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar sb) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar sb) {
                        // Nothing
                    }
                } );


        ((SeekBar) findViewById(R.id.offset_seekbar)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Holds the last doubled progress, e.g. progress 7 gives offset 14; it is sent
                    // on each change and once more when the drag ends.
                    int offsetValue = 0;

                    @Override
                    public void onProgressChanged(final SeekBar sb, final int progress, final boolean fromUser) {
                        offsetValue = progress * 2;
                        if (drawView != null) {
                            drawView.setOffset(progress * 2);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar sb) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar sb) {
                        if (drawView != null) {
                            drawView.setOffset(offsetValue);
                        }
                    }
                } );

        // Registered last; this button is handled in the editing branch of onClick only.
        findViewById(R.id.edit_to_addquick).setOnClickListener(this);
    }

    public String buildSavePath() {
        // Builds a timestamped path under a folder named after the app in external storage, shaped
        // like <app>/<app>_yyyyMMdd_HHmmss.jpg in the Japan locale and
        // <app>/<app>_MMMddyyyy_HHmmss.jpg with US month names otherwise.
        long dateTaken = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTaken);

        SimpleDateFormat dateformat = (Locale.getDefault().equals(Locale.JAPAN))
                ? (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN))
                    : (new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US));
        String dir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name);
        String filename
            = getString(R.string.app_name) + "_" + dateformat.format(cal.getTime()) + ".jpg";
        String path = dir + "/" + filename;
        File file = new File(dir);
        // mkdir creates only the last folder level; failure is only logged, and writeImageFile
        // then fails to open the file and reports the save as failed.
        if (!file.exists()) {
            if (!file.mkdir()) {
                Log.e("Debug", "Make Dir Error");
            }
        }
        return path;
    }

    // Confirm ダイアログ生成メソッド
    @SuppressLint("InlinedApi")
    private void showConfirmDialog(final int type) {
        AlertDialog.Builder alertDialogBuilder;
        // From API 14 the dialog uses the device-default light dialog theme through a themed
        // context; older devices use the activity theme.
        if (Build.VERSION.SDK_INT >= 14) {
            ContextThemeWrapper cw
                = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            alertDialogBuilder = new AlertDialog.Builder(cw);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        // ダイアログの種類別に設定情報を変え、レスポンスに応じた処理を実行させる
        switch (type) {
            // YES opens the top screen without the CALL_TOP extra that returnToTop adds and
            // finishes this activity; NO only closes the dialog.
            case finishDialogId:
                alertDialogBuilder.setMessage(getString(R.string.really_tfinish));
                alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                        @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // 「YES」がクリックされたら・・・
                        startActivity(new Intent(getBaseContext(), ATop.class));
                        finish();
                    }
                } );
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
                break;

            // YES clears every stroke in DrawView and dims both undo and redo, since nothing is
            // left to undo or redo.
            case clearDialogId:
                alertDialogBuilder.setMessage(getString(R.string.really_clearall));
                alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // 「YES」をクリックした場合は・・・
                        if (drawView != null) {
                            drawView.clearAll();
                        }
                        setButtonEnabled(R.id.pen_img_redo, false);
                        setButtonEnabled(R.id.pen_img_undo, false);
                    }
                } );
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
                break;
            default:
                break;
        }
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Runs an undo (argument 0) or a redo (argument 1) on a worker thread behind a modal spinner.
     * DrawView returns a code that onPostExecute turns into undo/redo button dimming.
     */
    public class UndoRedoTask extends AsyncTask<Integer, Integer, Long> {
        Context context;
        ProgressDialog progressDialog;
        /**
         * Stays 0 when there are no strokes or when undo/redo throws, and 0 falls to the default
         * case, which leaves the buttons unchanged.
         */
        int resultCode = 0;

        public UndoRedoTask(final Context context) {
            this.context = context;
        }

        @Override
        protected Long doInBackground(final Integer... params) {
            // processing
            if (drawView.getListSize() != 0) {
                try {
                // params[0] comes from execute(0) or execute(1) in onClick; any other value does
                // nothing.
                switch (params[0]) {
                    case 0:
                        resultCode = drawView.undo();
                        break;

                    case 1:
                        resultCode = drawView.redo();
                        break;

                    default:
                        break;
                    } // switch
                } catch (Exception ee) {
                    // nothing
                }
            }
            return null;
        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPreExecute() {
            // Call preparation
            if (drawView.getListSize() != 0) {
                // The spinner is only created when strokes exist; onPostExecute repeats the same
                // check before dismissing it. From API 11 it uses the Holo light theme.
                if (Build.VERSION.SDK_INT >= 11) {
                    progressDialog = new ProgressDialog(this.context, ProgressDialog.THEME_HOLO_LIGHT);
                } else {
                    progressDialog = new ProgressDialog(this.context);
                }
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onPostExecute(final Long result) {
            // Finish process
            if (drawView.getListSize() != 0) {
                // 10 enables redo; 20 dims undo; 21 enables redo and dims undo; 30 enables undo;
                // 40 dims redo and enables undo; any other code leaves both as they are.
                switch (resultCode) {
                    case (10):
                        setButtonEnabled(R.id.pen_img_redo, true);
                        break;

                    case (20):
                        setButtonEnabled(R.id.pen_img_undo, false);
                        break;

                    case 21:
                        setButtonEnabled(R.id.pen_img_redo, true);
                        setButtonEnabled(R.id.pen_img_undo, false);
                        break;

                    case (30):
                    setButtonEnabled(R.id.pen_img_undo, true);
                    break;

                case (40):
                    setButtonEnabled(R.id.pen_img_redo, false);
                    setButtonEnabled(R.id.pen_img_undo, true);

                    break;

                default:
                    break;
                }

                // Runs on the UI thread, so the spinner can be dismissed and DrawView redrawn with
                // its changed stroke list.
                progressDialog.dismiss();
                drawView.invalidate();
            }
        }
    }


    /**
     * Splits saving across threads: onPreExecute captures the image on the UI thread,
     * doInBackground writes it, and onPostExecute passes the outcome to onSaved on the UI thread.
     */
    public class SaveTask extends AsyncTask<Integer, Integer, Long> {
        Context context;
        ProgressDialog progressDialog;
        boolean saved;

        public SaveTask(final Context context) {
            this.context = context;
        }

        @Override
        protected Long doInBackground(final Integer... params) {
            // saved is kept in a field because doInBackground returns null; onPostExecute reads it
            // afterwards.
            saved = writeImageFile();
            // release bitmap
            releaseBitmap();
            return null;
        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPreExecute() {
            // Call preparation
            try {
                // Building the dialog is wrapped in try so that a failure still lets the bitmap
                // capture below run.
                if (Build.VERSION.SDK_INT >= 11) {
                    progressDialog = new ProgressDialog(this.context, ProgressDialog.THEME_HOLO_LIGHT);
                } else {
                    progressDialog = new ProgressDialog(this.context);
                }
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if ((progressDialog != null) && (!progressDialog.isShowing())) {
                    progressDialog.show();
                }
            } catch (Exception ee) {
                // nothing
            }
            // The bitmap has to be taken here, on the UI thread, before doInBackground compresses
            // it.
            bitmap = drawView.getSaveImg();
        }

        @Override
        protected void onPostExecute(final Long result) {
            // Finish process
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            onSaved(saved);
            // Dropped after use so the finished task no longer holds the activity.
            context = null;
        }
    }

    // Release Bitmap, when unnecessary.
    private void recycleBitmap(final Bitmap bitmap2) {
        // Null and already recycled bitmaps are skipped, so a second call on the same bitmap does
        // nothing more.
        if (bitmap2 != null) {
            if (!bitmap2.isRecycled()) {
                bitmap2.recycle();
            }
        }
    }

    // Save Bitmap URI
    private void setSaveUri(final Uri saveUri2) {
        this.saveUri = saveUri2;
    }

    // Leave the previous menu
    private void leaveMenu(final int beforeMenu) {
        // Only the photo menu needs undoing on exit: touch-move is turned off so touches draw
        // again. Every other menu needs nothing.
        switch (beforeMenu) {
            case R.id.m_img_photo:
                if (drawView != null) {
                    drawView.setTouchMove(false);
                }
                break;

            default:
        }
    }

    // Set width of the views
    private void setViewWidths(final ArrayList<Integer> viewList, final int width) {
        // For each id the existing layout params get the new width and are set again so the view
        // is laid out anew; heights are not changed.
        View tmpView;
        ViewGroup.LayoutParams params;
        for (Integer aViewList : viewList) {
            tmpView = findViewById(aViewList);
            params = tmpView.getLayoutParams();
            params.width = width;
            findViewById(aViewList).setLayoutParams(params);
        }
    }

    private void initColorPalettes() {
        paletteColors = new int[]{ContextCompat.getColor(this, R.color.pink),
                ContextCompat.getColor(this, R.color.liteblue),
                ContextCompat.getColor(this, R.color.green),
                ContextCompat.getColor(this, R.color.ygreen),
                ContextCompat.getColor(this, R.color.yellow),
                ContextCompat.getColor(this, R.color.orange),
                ContextCompat.getColor(this, R.color.red),
                ContextCompat.getColor(this, R.color.purple),
                ContextCompat.getColor(this, R.color.dblue),
                ContextCompat.getColor(this, R.color.blue),
                ContextCompat.getColor(this, R.color.color_d00),
                ContextCompat.getColor(this, R.color.color_d01),
                ContextCompat.getColor(this, R.color.color_d02),
                ContextCompat.getColor(this, R.color.color_d03),
                ContextCompat.getColor(this, R.color.color_d04),
                ContextCompat.getColor(this, R.color.color_d05),
                ContextCompat.getColor(this, R.color.color_d06),
                ContextCompat.getColor(this, R.color.color_d07),
                ContextCompat.getColor(this, R.color.color_d08),
                ContextCompat.getColor(this, R.color.color_d09),
                ContextCompat.getColor(this, R.color.color_d10),
                ContextCompat.getColor(this, R.color.color_d11),
                ContextCompat.getColor(this, R.color.color_b00),
                ContextCompat.getColor(this, R.color.color_b01),
                ContextCompat.getColor(this, R.color.color_b02),
                ContextCompat.getColor(this, R.color.color_b03),
                ContextCompat.getColor(this, R.color.color_b04),
                ContextCompat.getColor(this, R.color.color_b05),
                ContextCompat.getColor(this, R.color.color_b06),
                ContextCompat.getColor(this, R.color.color_b07),
                ContextCompat.getColor(this, R.color.color_b08),
                ContextCompat.getColor(this, R.color.color_b09),
                ContextCompat.getColor(this, R.color.color_b10),
                ContextCompat.getColor(this, R.color.color_b11),
                ContextCompat.getColor(this, R.color.color_c00),
                ContextCompat.getColor(this, R.color.color_c01),
                ContextCompat.getColor(this, R.color.white),
                ContextCompat.getColor(this, R.color.gray),
                ContextCompat.getColor(this, R.color.black)};
        // One marker button per palette color. Its view id is set to the index i, and the click
        // listeners read it back with getId() to index markerButtons, so ids 0 to 38 are used in
        // both palettes.
        markerCount = paletteColors.length;
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_marker);
        ColorButton button;
        for (int i = 0; i < markerCount; i++) {
            final ColorButton btn = button = new ColorButton(this);
            button.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) getResources().getDimension(R.dimen.colorbtn_size),
                    (int) getResources().getDimension(R.dimen.color_pallet_height)));
            button.setId(i);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setActiveColor(typeMarker, btn.getId());
                }
            } );

            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    openColorPicker(typeMarker, btn.getId());
                    // The long press opens the color picker for that button and returns false, so
                    // the event is not consumed.
                    return false;
                }
            } );
            // New buttons start as non-custom with the palette color at their index; type 0 marks
            // them as marker buttons, matching typeMarker.
            button.customColor = false;
            button.color = (paletteColors[i]);
            button.type = (0);
            button.refresh();
            layout.addView(button);
            markerButtons.add(button);
        }
        // The pen palette repeats the marker loop into its own layout, with type 1 matching
        // typePen.
        penCount = paletteColors.length;
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout_pen);

        for (int i = 0; i < penCount; i++) {
            final ColorButton btn = button = new ColorButton(this);
            button.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) getResources().getDimension(R.dimen.colorbtn_size),
                    (int) getResources().getDimension(R.dimen.color_pallet_height)));
            button.setId(i);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setActiveColor(typePen, btn.getId());
                }
            } );

            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    openColorPicker(typePen, btn.getId());
                    return false;
                }
            } );
            button.customColor = false;
            button.color = (paletteColors[i]);
            button.type = (1);
            button.refresh();
            layout1.addView(button);
            penButtons.add(button);
        }
    }

    // Dim the image button, or clear the dim
    private void setButtonEnabled(final int buttonId, final boolean enabled) {
        // Only changes the look: the view keeps its click listener, so the undo/redo handlers
        // check DrawView's counts again themselves.
        if (enabled) {
            ((ImageView) findViewById(buttonId)).clearColorFilter();
        } else {
            ((ImageView) findViewById(buttonId)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        }
    }

    // Pen color select
    private void setActiveColor(final int type, final int btnId) {
        // Requires drawView to exist. Moves the selection highlight from the old index to btnId,
        // then sends that button's color and the path type to DrawView.
        switch (type) {
            case typeMarker:
                markerButtons.get(selectedMarkerIndex).setSelectedColor(false);
                selectedMarkerIndex = btnId;
                markerButtons.get(selectedMarkerIndex).setSelectedColor(true);
                drawView.setPathColor(markerButtons.get(btnId).color);
                drawView.setPathType(typeMarker);
                break;

            case typePen:
                penButtons.get(selectedPenIndex).setSelectedColor(false);
                selectedPenIndex = btnId;
                penButtons.get(selectedPenIndex).setSelectedColor(true);
                drawView.setPathColor(penButtons.get(btnId).color);
                drawView.setPathType(typePen);
                break;

            // Only the path type changes, so the marker or pen color stays set in DrawView for
            // when the tool is switched back.
            case typeEraser:
                drawView.setPathType(typeEraser);
                break;

            default:
                break;
        }
    }

    // View resize
    private void resizeToolbar() {
        Resources resources = getResources();
        int dispWidth = 0;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // Uses the display width stored in preferences, 200 if the key is missing, 0 if
            // reading throws. All widths below are fractions of it.
            dispWidth = settings.getInt(resources.getString(R.string.set_disp_width), 200);
        } catch (Exception ee) {
            // nothing
        }
        int toolWidth = dispWidth / 5;
        ArrayList<Integer> tmpList = new ArrayList<Integer>();

        // Sub Menu Button width
        tmpList.clear();
        tmpList.add(R.id.m_img_marker);
        tmpList.add(R.id.m_img_pen);
        tmpList.add(R.id.m_img_eraser);
        tmpList.add(R.id.m_img_photo);
        tmpList.add(R.id.m_img_offset);
        tmpList.add(R.id.m_img_save);
        tmpList.add(R.id.m_txt_marker);
        tmpList.add(R.id.m_txt_pen);
        tmpList.add(R.id.m_txt_eraser);
        tmpList.add(R.id.m_txt_photo);
        tmpList.add(R.id.m_txt_offset);
        tmpList.add(R.id.m_txt_save);

        // Six main-menu buttons share the width, e.g. 1080 / 6 = 180 pixels each.
        int menuBtn = dispWidth / 6; 
        setViewWidths(tmpList, menuBtn);

        tmpList.clear();
        tmpList.add(R.id.pen_img_undo);
        tmpList.add(R.id.pen_img_redo);
        tmpList.add(R.id.line_img_type);
        tmpList.add(R.id.pen_txt_undo);
        tmpList.add(R.id.pen_txt_redo);
        tmpList.add(R.id.line_txt_type);

        // Keep the sub button width between 66 and 120
        int subBtn = dispWidth / 10;
        if (subBtn  > 120) {
            subBtn = 120;
        } else if (subBtn  < 66) {
            subBtn = 66;
        }
        setViewWidths(tmpList, subBtn);

        RelativeLayout penColorMenu = (RelativeLayout) findViewById(R.id.pen_color_menu);
        ViewGroup.LayoutParams param = penColorMenu.getLayoutParams();
        // Each color or eraser panel takes what is left beside the three sub buttons, e.g. 1080 -
        // 3 * 108 = 756.
        param.width = dispWidth - (subBtn * 3);
        penColorMenu.setLayoutParams(param);

        RelativeLayout penEraserMenu = (RelativeLayout) findViewById(R.id.pen_eraser_menu);
        param.width = dispWidth - (subBtn * 3);
        penEraserMenu.setLayoutParams(param);

        RelativeLayout markerColorMenu = (RelativeLayout) findViewById(R.id.marker_color_menu);
        param.width = dispWidth - (subBtn * 3);
        markerColorMenu.setLayoutParams(param);

        tmpList.clear();
        tmpList.add(R.id.pen_img_clear);
        tmpList.add(R.id.pen_txt_clear);

        subBtn = dispWidth / 5;
        setViewWidths(tmpList, subBtn);
        SeekBar seekBar = (SeekBar) findViewById(R.id.setting_seekbar_pathsize_eraser);
        ViewGroup.LayoutParams seekParam = seekBar.getLayoutParams();
        // The eraser seek bar fills the panel minus the clear button, e.g. 756 - 1080 / 5 (216) =
        // 540.
        seekParam.width = (param.width) - subBtn;
        seekBar.setLayoutParams(seekParam);

        // Offset Button's width
        tmpList.clear();
        tmpList.add(R.id.offset_img_off);
        tmpList.add(R.id.offset_img_00);
        tmpList.add(R.id.offset_img_01);
        tmpList.add(R.id.offset_img_02);
        tmpList.add(R.id.offset_txt_off);
        tmpList.add(R.id.offset_txt_off);
        tmpList.add(R.id.offset_txt_off);
        tmpList.add(R.id.offset_txt_off);

        subBtn = dispWidth / 7;
        setViewWidths(tmpList, subBtn);
        seekBar = (SeekBar) findViewById(R.id.offset_seekbar);
        param = seekBar.getLayoutParams();
        // Four offset buttons at width / 7 each, and the offset seek bar gets the rest, e.g. 1080
        // - 4 * 154 = 464.
        param.width = dispWidth - (subBtn * 4);
        seekBar.setLayoutParams(param);

        // Move and zoom
        tmpList.clear();
        tmpList.add(R.id.move_btn_zoom_in);
        tmpList.add(R.id.move_btn_zoom_out);
        tmpList.add(R.id.move_btn_angle);
        tmpList.add(R.id.move_btn_center_up);
        tmpList.add(R.id.move_txt_zoom_in);
        tmpList.add(R.id.move_txt_zoom_out);
        tmpList.add(R.id.move_txt_angle);
        tmpList.add(R.id.move_txt_center_up);

        // The four move controls split the full width, e.g. 1080 / 4 = 270 each.
        subBtn = dispWidth / 4;
        setViewWidths(tmpList, subBtn);
    }


    // Activity restore
    private void restoreSettings() {
        // The lists must exist before initColorPalettes fills them; index 0 of each palette is
        // then highlighted, matching selectedMarkerIndex and selectedPenIndex of 0.
        markerButtons = new ArrayList<ColorButton>();
        penButtons = new ArrayList<ColorButton>();

        // Initialize pen and marker ↑here

        initColorPalettes();
        markerButtons.get(0).setSelectedColor(true);
        penButtons.get(0).setSelectedColor(true);

        try {
            int buttonCount = 0;
            SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
            // "OriginalColors" true skips color restoring. Otherwise "FirstTime" true reads the
            // older per-button keys, and false reads the newer per-button keys. savePreferences
            // writes both flags as false, so after one save the newer keys are used.
            boolean isFirst = mSettings.getBoolean("FirstTime", true);
            boolean isFirstVer8 = mSettings.getBoolean("FirstTime_ver8", true);
            boolean isOriginalColors = mSettings.getBoolean("OriginalColors", false);
            // Nine reference colors for the older key format; an older marker entry counts as
            // custom only when it differs from this list at the same index.
            int[] originalColor = {ContextCompat.getColor(this, R.color.pink),
                        ContextCompat.getColor(this, R.color.liteblue),
                        ContextCompat.getColor(this, R.color.ygreen),
                        ContextCompat.getColor(this, R.color.yellow),
                        ContextCompat.getColor(this, R.color.dblue),
                        ContextCompat.getColor(this, R.color.purple),
                        ContextCompat.getColor(this, R.color.white),
                        ContextCompat.getColor(this, R.color.red_f),
                        ContextCompat.getColor(this, R.color.black)
                        };
            // Old save data
            if (!isOriginalColors) {
                if (isFirst) {
                    buttonCount = originalColor.length;
                    for (int i = 0; i < buttonCount; i++) {
                        // Old saved setting
                        if (mSettings.getBoolean(
                                "maker_0" + i, false)) {
                            // Older format: only entries flagged under "maker_0" + i are applied,
                            // to the first nine buttons, as a custom marker color or, for type 1,
                            // as a custom pen color.
                            int color = mSettings.getInt("color_0" + i, defaultColor);
                            int type = mSettings.getInt("type_0" + i, 0);
                            if ((type == 0) && (color != originalColor[i])) {
                                // Marker
                                markerButtons.get(i).customColor = true;
                                markerButtons.get(i).color = color;
                                markerButtons.get(i).type = 0;
                                markerButtons.get(i).refresh();
                            } else {
                                // Pen, 今回チェックなし
                                if (type == 1) {
                                    penButtons.get(i).customColor = true;
                                    penButtons.get(i).color = color;
                                    penButtons.get(i).type = 1;
                                    penButtons.get(i).refresh();
                                }
                            }
                        }
                    }
                } else {
                // New save data marker
                    int buttonsCount = markerButtons.size();
                    boolean isChanged;
                    int color;

                    // Newer format: each button index has its own marker and pen flag and color; a
                    // button flagged as changed takes the stored color as custom.
                    for (int i = 0; i < buttonsCount; i++) {
                        isChanged  = mSettings.getBoolean(
                                "new_marker_setting_0" + i, false);

                        color = mSettings.getInt("new_marker_color_0" + i, paletteColors[i]);
                        if (isChanged) {
                            markerButtons.get(i).customColor = true;
                            markerButtons.get(i).color = color;
                            markerButtons.get(i).type = 0;
                            markerButtons.get(i).refresh();
                        }
                        //Pen
                        isChanged = mSettings.getBoolean("new_pen_setting_0" + i, false);
                        color = mSettings.getInt("new_pen_color_0" + i, paletteColors[i]);
                        if (isChanged) {
                            penButtons.get(i).customColor = true;
                            penButtons.get(i).color = color;
                            // Once per upgrade, while "FirstTime_ver8" is true, a pen color equal
                            // to the older default at its index is reset to the new palette color.
                            // Example: index 2 stored ygreen equals originalColor[2], so it
                            // becomes paletteColors[2], green.
                            if ((i < originalColor.length
                                    && isFirstVer8
                                    && (color == originalColor[i]))) {
                                penButtons.get(i).customColor = false;
                                penButtons.get(i).color = paletteColors[i];
                            }
                            penButtons.get(i).type = 1;
                            penButtons.get(i).refresh();
                        }
                    }
                }
            }
            // Line Size
            markerSize = mSettings.getInt("size_maker", markerSize);
            penSize = mSettings.getInt("size_pen", penSize);
            eraserSize = mSettings.getInt("size_eraser", eraserSize);

        } catch (Exception ee) {
            // Any failure while reading leaves the buttons and sizes as they are at that point;
            // the seek bars are still set afterwards.
            ee.printStackTrace();
        }
        ((SeekBar) findViewById(R.id.setting_seekbar_pathsize_marker)).setProgress(markerSize);
        ((SeekBar) findViewById(R.id.setting_seekbar_pathsize_pen)).setProgress(penSize);
        ((SeekBar) findViewById(R.id.setting_seekbar_pathsize_eraser)).setProgress(eraserSize);
    }

    // Offset select, reselect
    private void selectOffset(final int idNumber) {
        // Builds a two-digit resource name, e.g. 1 gives "offset_img_01" and 12 gives
        // "offset_img_12", looks it up with getIdentifier, and moves the highlight only if it
        // names another view.
        if (drawView != null) {
            drawView.setOffsetType(idNumber);
        }

        int intId = 0;
        String strId = "offset_img_";
        if (idNumber < 10) {
            strId += "0" + idNumber;
        } else {
            strId += String.valueOf(idNumber);
        }
        intId = getResources().getIdentifier(strId, "id", getPackageName());
        if (selectedOffsetId != intId) {
            ((ImageView) findViewById(selectedOffsetId)).setColorFilter(ContextCompat.getColor(this, R.color.btn_base_color));
            ((ImageView) findViewById(intId)).setColorFilter(ContextCompat.getColor(this, R.color.btn_save_color));
            selectedOffsetId = intId;
        }
    }

    // Display color palette when long tap
    private void openColorPicker(final int mode, final int btnIdnum) {
        // Selects the button first so DrawView already draws with it, records the index so
        // onActivityResult writes the result to the same button, and passes the current color as
        // "CurrentColor".
        setActiveColor(mode, btnIdnum);
        Intent intent = new Intent(AEdit.this, ASelectColor.class);
        switch (mode) {
            case typeMarker:
                selectedMarkerIndex = btnIdnum;
                intent.putExtra("CurrentColor", markerButtons.get(btnIdnum).color);
                startActivityForResult(intent, markerColorRequest);
                break;

            case typePen:
                selectedPenIndex = btnIdnum;
                intent.putExtra("CurrentColor", penButtons.get(btnIdnum).color);
                startActivityForResult(intent, penColorRequest);
                break;

            default:
                break;
        }
    }

    // After save process, start save activity
    private void startSaveActivity(final boolean isRating) {
        Intent intent = new Intent(this, ASave.class);
        intent.putExtra("SEND_IMAGE_URI", "file://" + saveUri);
        intent.putExtra("SEND_AKE_RATING", isRating);
        startActivityForResult(intent, saveRequest);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    // Wrtite File
    private boolean writeImageFile() {
        // Compresses to JPEG at quality 100 in memory and then writes the bytes. saveUri is set
        // before writing, so it points at the path even if the write fails; any exception makes
        // the result false.
        boolean saved = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String path = buildSavePath();
        setSaveUri(Uri.parse(path));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(baos.toByteArray());
            fos.close();
            scanMediaFile(path);
        } catch (Exception e) {
            saved = false;
        } finally {
            // The finally block closes the stream when an exception happened before the explicit
            // close; closing an already closed FileOutputStream has no effect.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignore) {
            }
        }
        return saved;
    }

    // Media Scan
    public void scanMediaFile(final String path) {
        // Registers the new file with the media scanner as image/jpeg so gallery apps can find it;
        // no completion callback is used.
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"image/jpeg"}, null);
    }

    // On finshed save process
    private void onSaved(final boolean saved) {
        // On success in the foreground: the rating screen when the count rule matches, e.g.
        // savedCount 3 or 7; else a loaded interstitial, whose close callback opens the save
        // screen; else the save screen directly. In the background only the save state is reset.
        if (saved) {
            if (resumed) {
                if ((askRatings)
                        && (savedCount != 0)
                        && (savedCount % 4 == 3)) {
                    startSaveActivity(true);
                    Toast.makeText(AEdit.this, getString(R.string.saved),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if ((interstitialEnabled)
                            && (interstitialAd != null)
                            && interstitialAd.isLoaded()) {
                        // Display full size advertisement
                        interstitialAd.show();
                    } else {
                        startSaveActivity(false);
                        Toast.makeText(AEdit.this, getString(R.string.saved),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                resetSaveState();
            }
        } else {
            Toast.makeText(AEdit.this, getString(R.string.error_saved),
                    Toast.LENGTH_LONG).show();
        }
        // Reached on every outcome, so the editor accepts edits again once SaveTask has finished.
        state = idleState;
    }

    // 保存作業時終了後に個々の状態を戻す
    private void resetSaveState() {
        // 保存作業の途中かどうかを識別可能な状態変数の値を戻す。
        state = idleState;
        // Also takes DrawView out of saving mode, which saveImage leaves on when the save-type
        // chooser was used.
        if (drawView != null) {
            drawView.setSaving(false);
        }
    }

    // Display advertisement
    private void loadBannerAd() {
        // Uses the banner declared in the layout; the test-mode request registers the emulator and
        // the listed test devices.
        if (adsEnabled) {
            bannerAd = (AdView) findViewById(R.id.edit_adView_banner);
            AdRequest adRequest = (testMode
                    ? (new AdRequest.Builder())
                            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                            .addTestDevice("BAA66F9CEB55B37E279028632827F880")
                            .addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72") 
                            .addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33")
                            .addTestDevice("99C3CC4B955E0B31901FFE8EF960080D")
                            .addTestDevice("16A450239C9881749638B76E06E057B6") 
                            .build()
                    : (new AdRequest.Builder()).build());
            bannerAd.loadAd(adRequest);
        }
    }

    // Initialize full size advertisement
    private void initInterstitial() {
        // The ad unit id comes from a string resource and the first ad is requested at once, so
        // one can be loaded by the first save.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // 次回のインタースティシャル広告のリクエスト
                loadInterstitialAd();
                // The next ad is requested before the save screen opens, so a fresh ad can load
                // for the next save.
                startSaveActivity(false);
            }
        });
        loadInterstitialAd();
    }

    private void returnToTop() {
        // CALL_TOP tells the top screen how it was reached, and finish() removes the editor from
        // the back stack.
        Intent intent = new Intent(this, ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    // Loading full size advertisement
    private void loadInterstitialAd() {
        AdRequest adRequest = (testMode
                ? (new AdRequest.Builder())
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("BAA66F9CEB55B37E279028632827F880")
                        .addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72") 
                        .addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33")
                        .addTestDevice("99C3CC4B955E0B31901FFE8EF960080D")
                        .addTestDevice("16A450239C9881749638B76E06E057B6") 
                        .build()
                : (new AdRequest.Builder()).build());
        interstitialAd.loadAd(adRequest);
    }

    // Save bitmap
    private void saveImage() {
        // Hides the chooser, enters savingState and recycles any bitmap left from an earlier save
        // before SaveTask captures a new one; if starting the task throws, the state goes back to
        // idle.
        saveLayout.setVisibility(View.GONE);
        state = savingState;
        try {
            recycleBitmap(bitmap);
            new SaveTask(this).execute(0);
        } catch (Exception e) {
            state = idleState;
        }
    }

    // Cancel save and return to edit layout
    private void cancelSave() {
        // Undoes what the save button set up: idle state, hidden chooser, and DrawView out of
        // saving mode.
        state = idleState;
        saveLayout.setVisibility(View.GONE);
        if (drawView != null) {
            drawView.setSaving(false);
        }
    }

    private void loadImage(final Uri uri) {
        try {
            if (uri != null) {
                // The bitmap is only decoded to check that the URI can be read (200f is passed to
                // BitmapUtils) and is recycled afterwards; DrawView receives the URI itself.
                Bitmap bitmap3 = BitmapUtils.loadBitmap(this, uri, 200f);
                if (bitmap3 != null) {
                    if (drawView != null) {
                        drawView.setImageUri(uri);
                        drawView.setPathSizes(markerSize, penSize, eraserSize);
                    } else {
                        // A new DrawView takes the color and type of the selected marker button,
                        // which is type 0 (marker), and the sizes restored earlier.
                        drawView = new DrawView(this, uri);
                        drawView.setPathColor(markerButtons.get(selectedMarkerIndex).color);
                        drawView.setPathType(markerButtons.get(selectedMarkerIndex).type);
                        drawView.setPathSizes(markerSize, penSize, eraserSize);
                        editLayout.addView(drawView);
                    }
                } else {
                    // A URI that cannot be decoded shows the error toast and leaves the editor.
                    Toast.makeText(this, getResources().getString(R.string.error_img_pick),
                            Toast.LENGTH_SHORT).show();
                    returnToTop();
                }

                if (bitmap3 != null && !bitmap3.isRecycled()) {
                    bitmap3.recycle();
                }

            }
        } catch (Exception ee) {
            // nothing
        }
    }

    // Save Preferences setting
    private void savePreferences() {
        // Writes flags "OriginalColors", "FirstTime" and "FirstTime_ver8" as false, so the next
        // restoreSettings reads the newer keys and skips the one-time pen color reset.
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mSettings.edit();

        // New save, Color setting
        boolean isOriginalColor;
        editor.putBoolean("OriginalColors", false);

        int buttonCount = markerButtons.size();
        for (int i = 0; i < buttonCount; i++) {
            // Marker
            isOriginalColor = (markerButtons.get(i).color == paletteColors[i]) ? false : true;
            editor.putBoolean("new_marker_setting_0" + i, isOriginalColor);
            editor.putInt("new_marker_color_0" + i, markerButtons.get(i).color);
            editor.putInt("new_marker_type_0" + i, markerButtons.get(i).type);

        }
        buttonCount = penButtons.size();
        for (int i = 0; i < buttonCount; i++) {
            // Pen
            isOriginalColor = (penButtons.get(i).color == paletteColors[i]) ? false : true;
            editor.putBoolean("new_pen_setting_0" + i, isOriginalColor);
            editor.putInt("new_pen_color_0" + i, penButtons.get(i).color);
            editor.putInt("new_pen_type_0" + i, penButtons.get(i).type);
        }
        editor.putBoolean("FirstTime", false);
        editor.putBoolean("FirstTime_ver8", false);
        editor.putInt("size_maker", markerSize);
        editor.putInt("size_pen", penSize);
        editor.putInt("size_eraser", eraserSize);
        editor.apply();
    }

    // Recycle bitmap unless the stored image setting is "photo"
    private void releaseBitmap() {
        // Runs on SaveTask's worker thread. The bitmap is recycled unless the string stored under
        // the get_img_uri key is "photo"; when the key is missing the default "save" also leads to
        // recycling.
        SharedPreferences sharedPref
            = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPref.getString(this.getResources()
                .getString(R.string.get_img_uri), "save").equals("photo")) {
            bitmap.recycle();
        }
    }

    // To edit draw view size
    public void setEditSize(final int width, final int height) {
        // Sets both the width and the height of the layout that contains the DrawView.
        ViewGroup.LayoutParams param = editLayout.getLayoutParams();
        param.width = width;
        param.height = height;
        editLayout.setLayoutParams(param);
    }

    /**
     * true dims undo and leaves redo unchanged; false enables undo and dims redo.
     */
    public void setUndoRedoEnabled(final boolean undoFlag) {
        if (undoFlag) {
            setButtonEnabled(R.id.pen_img_undo, false);
        } else {
            setButtonEnabled(R.id.pen_img_undo, true);
            setButtonEnabled(R.id.pen_img_redo, false);
        }
    }

    /**
     * Walks the tree depth-first, clearing image drawables, backgrounds and listeners, so detached
     * views stop referring to bitmaps and to this activity.
     */
    public static final void cleanupView(View view) {
        if (view instanceof ImageView) {
          ImageView imageView = (ImageView) view;
          imageView.setImageDrawable(null);
          imageView.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
          ViewGroup viewGroup = (ViewGroup) view;
          int childCount = viewGroup.getChildCount();
          for (int i = 0; i < childCount; i++) {
            cleanupView(viewGroup.getChildAt(i));
          }
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    /**
     * Repaints the old pair in the base color, stores the new ids, and paints the new pair as
     * selected; passing the current pair just repaints it.
     */
    private void highlightMenuButtons(final int buttonId, final int textId) {
        findViewById(selectedImageId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        findViewById(selectedTextId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_base_color));
        selectedImageId = buttonId;
        selectedTextId = textId;
        findViewById(selectedImageId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
        findViewById(selectedTextId).setBackgroundColor(ContextCompat.getColor(this, R.color.btn_selected_color));
    }


    /**
     * Acts only when visibility really changes, so repeated calls do not replay the slide
     * animation; values other than VISIBLE and GONE are ignored.
     */
    private void animateVisibility(final int viewID, final int visibility) {
        View tmpView = findViewById(viewID);
        if (visibility == View.VISIBLE) {
            if (tmpView.getVisibility() == View.GONE) {
                tmpView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                tmpView.setVisibility(View.VISIBLE);
            }
        } else if (visibility == View.GONE) {
            if (tmpView.getVisibility() == View.VISIBLE) {
                tmpView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
                tmpView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The clear dialog is shown only when a DrawView exists, since its YES action clears
     * DrawView's strokes.
     */
    private void askClearAll() {
        if (drawView != null) {
            showConfirmDialog(clearDialogId);
        }
    }

}
