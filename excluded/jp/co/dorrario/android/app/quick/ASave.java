/*
 * Shows the screen after an image is saved, reading the image's URI string and a rating flag from
 * the launching intent's extras. onCreate adds one to a stored save count, may open the rating
 * dialog, loads a native ad and then binds the buttons. The share buttons send that URI either to
 * the first installed activity whose class name contains a keyword or as a plain implicit send.
 * The top buttons finish with RESULT_OK and every other exit finishes with the default result.
 * Both rating dialog buttons that act write the same ask-ratings preference to false.
 */
package jp.co.dorrario.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * Screen shown after an image is saved. From here the user shares it, goes back, or returns to the
 * top screen. It also counts saves and may ask for a rating.
 */
public class ASave extends Activity implements View.OnClickListener {
    /**
     * クイック保存の場合作成された画像のpath
     */
    private String image_save_path;

    // ポップアップまたは広告を有効化する
    private final boolean display_at_save_end_enabled = true;
    private final boolean display_at_share_end_enabled = false;

    /**
     * シェアアプ限定
     */
    private void setPref_intentWithExtras(Intent intent) {
        intent.setType("text/plain");
        String strText = getString(R.string.app_name_to_send);
        intent.putExtra(Intent.EXTRA_TEXT, strText);

        intent.setType("image/*");
        // EXTRA_STREAM carries the path given by the launching intent, so onCreate must have set
        // image_save_path before any share button is pressed.
        intent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse(image_save_path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Every id bound here has a matching case in onClick. A view bound here without a case would
     * do nothing when tapped.
     */
    private void Init_Layout() {
        findViewById(R.id.saved_top_t).setOnClickListener(this);
        findViewById(R.id.saved_back_t).setOnClickListener(this);
        findViewById(R.id.save_twitter).setOnClickListener(this);
        findViewById(R.id.save_face).setOnClickListener(this);
        findViewById(R.id.save_line).setOnClickListener(this);
        findViewById(R.id.save_insta).setOnClickListener(this);
        findViewById(R.id.save_more).setOnClickListener(this);
        findViewById(R.id.save_back).setOnClickListener(this);
        findViewById(R.id.save_to_top).setOnClickListener(this);
    }

    /**
     * 設定変更
     */
    private void setAskRatings(boolean askRating) {
        // Any failure is swallowed, so the preference is simply left as it was.
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor ed = pref.edit();

            // Writing false stops the rating dialog from being asked for again. Both "now" and
            // "never" do this.
            ed.putBoolean(getString(R.string.set_ask_ratings), askRating);
            ed.apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * ラインなどのshareIntent
     */
    private void shareToApp(String app) {
        // Both the package query and the started intent use the extras from
        // setPref_intentWithExtras, so only image-capable targets are found.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        setPref_intentWithExtras(shareIntent);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(
                shareIntent, 0);
        boolean existApp = false;
        final int resized = resInfo.size();
        for (int i = 0; i < resized; i++) {
            ResolveInfo ri = resInfo.get(i);
            String Pname = ri.activityInfo.name;
            // Matches a substring of the activity class name, e.g. "line". The first match that
            // starts without throwing wins, and any later matches are skipped.
            if (Pname.contains(app)) {
                ActivityInfo aInfo = ri.activityInfo;
                // Naming the component makes the intent explicit, so only the matched activity
                // receives the share.
                ComponentName name = new ComponentName(
                        aInfo.applicationInfo.packageName, aInfo.name);
                shareIntent.setComponent(name);
                try {
                    startActivity(shareIntent);
                    existApp = true;
                    break;
                } catch (Exception ignore) {

                }
            }
        }
        // Reached when nothing matched, or when every match threw on start.
        if (!existApp) {
            Toast.makeText(this, this.getString(R.string.instorllapp), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * その他画像の共有
     */
    private void shareImage() {
        // Unlike shareToApp, no target is picked here, so the platform resolves the implicit
        // intent.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image_save_path));
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "by " + getString(R.string.app_name_to_send) + " (Android App)");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(sendIntent);
        } catch (Exception exc) {
            Toast.makeText(this, this.getString(R.string.sendError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * レーティング質問ダイアログ表示
     */
    private void show_ask_Rating() {
        AlertDialog.Builder alertDlg;
        // The device-default dialog theme exists only from API 14, so older devices build the
        // dialog with the activity's own theme.
        if (Build.VERSION.SDK_INT >= 14) {
            alertDlg = new AlertDialog.Builder(
                    new ContextThemeWrapper(this,
                            android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            alertDlg = new AlertDialog.Builder(this);
        }

        alertDlg.setTitle(getString(R.string.dialog_ask_rate_title));
        alertDlg.setMessage(getString(R.string.dialog_ask_rate_text1));
        // The flag is written before the store opens, so it is stored even when no app handles the
        // market link.
        alertDlg.setPositiveButton(getString(R.string.dialog_ask_rate_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //評価した場合　ダイアログ非表示
                        setAskRatings(false);
                        //マーケット表示
                        openMarketRating();
                    }
                });
        // "Later" changes nothing, so the flag stays as it was.
        alertDlg.setNeutralButton(getString(R.string.dialog_ask_rate_later), null);

        // "Never" writes the same false as "now", so afterwards both states look the same in
        // storage.
        alertDlg.setNegativeButton(getString(R.string.dialog_ask_rate_never),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //ダイアログ非表示
                        setAskRatings(false);
                    }
                });

        alertDlg.create();
        alertDlg.show();
    }

    //保存数をインクリメントする
    private void countUp() {
        // Read and write go through the same preferences. For example, a stored 4 becomes 5; a
        // failure leaves the count unchanged.
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor ed = pref.edit();

            // A missing key counts from 0, so the first save stores 1.
            int count_saved = pref.getInt(getString(R.string.set_saved_count), 0);
            ed.putInt(getString(R.string.set_saved_count), ++count_saved);
            ed.apply();
        } catch (Exception ignore) {

        }
    }

    /**
     * レーティングマーケット
     */
    private boolean openMarketRating() {
        // Returns false if starting the intent throws, for example when nothing handles market:
        // links. The dialog caller ignores the result.
        try {
            final String packageName = getPackageName();
            final Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 広告を表示する
     */
    private void load_NativeAd() {
        // Any failure, such as the view being absent or not of the cast type, is swallowed, so the
        // screen works without an ad.
        try {
            NativeExpressAdView adView_native = (NativeExpressAdView) findViewById(R.id.save_adView_native);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView_native.loadAd(adRequest);
        }catch (Exception ignore){

        }
    }

    /**
     * Filled from the launching intent in onCreate; false when the extra is absent.
     */
    private boolean askRating = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saved_top_t:
            case R.id.save_to_top: {
                // The result intent carries no data; only the RESULT_OK code tells the caller
                // which button was used.
                Intent newIntent = new Intent();
                // RESULT_OK tells the caller to go to the top. Plain back finishes with the
                // default RESULT_CANCELED.
                setResult(Activity.RESULT_OK, newIntent);
                finish();
            }
            break;
            case R.id.saved_back_t:
            case R.id.save_back: {
                // No setResult here, so the caller gets the default RESULT_CANCELED, the same as
                // the top buttons' opposite.
                finish();
            }
            break;
            case R.id.save_more: {
                shareImage();
            }
            break;
            // Each keyword is matched against activity class names in shareToApp, not against
            // package names.
            case R.id.save_line: {
                shareToApp("line");
            }
            break;
            case R.id.save_twitter: {
                shareToApp("twitter");
            }
            break;
            case R.id.save_face: {
                shareToApp("facebook");
            }
            break;
            case R.id.save_insta: {
                shareToApp("instagram");
            }
            break;
        }
    }

    /**
     * The fullscreen flag is added before setContentView, so the layout is inflated into a window
     * that already hides the status bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 全画面表示させる
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //継承元呼び出し
        super.onCreate(savedInstanceState);

        // The layout must be set before load_NativeAd and Init_Layout, which both look up views in
        // it.
        setContentView(R.layout.activity_asave);

        //保存パス取得
        Bundle data = this.getIntent().getExtras();
        // The launching intent must carry extras. getExtras() returns null when there are none.
        image_save_path = data.getString("SEND_IMAGE_URI");

        //askRating取得
        askRating = this.getIntent().getBooleanExtra("SEND_AKE_RATING", false);

        //保存数をインクリメントする
        countUp();

        // The dialog is shown on each creation while the extra is true.
        if (this.askRating) {
            // The dialog opens after countUp has run, so the count already includes this save.
            this.show_ask_Rating();
        }

        // This constant is true, so the native ad is always requested.
        if(display_at_save_end_enabled){
            load_NativeAd();
        }

        //メニュー
        Init_Layout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the back buttons: it finishes with no result set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return false;
    }

    //
    // System managements
    //

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests a garbage collection after destruction; the VM may ignore the request.
        System.gc();
    }
}
