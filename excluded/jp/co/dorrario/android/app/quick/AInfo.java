/*
 * Shows the app's information menu and carries out the chosen action: rating the app in the store,
 * sharing it, opening the website, showing the privacy policy or resetting colors. onCreate sets
 * the layout, then init_view wires every menu item to onClick and fills in the version text. The
 * state field is shared between show_privacy, which adds a WebView over the menu and switches to
 * the web state, and back_clicked, which either closes the screen or removes that WebView. The
 * close button and the hardware back key both go through back_clicked.
 */
package jp.co.dorrario.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AInfo extends Activity implements View.OnClickListener {
    private FrameLayout web;
    /**
     * These two values only mark the screen state; being final ints with constant initializers
     * lets them serve as case labels in back_clicked.
     */
    private final int state_web = 222;
    private final int state_main = 221;
    /**
     * Starting in the main state means the first back press closes the activity.
     */
    private int state = state_main;

    /**
     * Must run after setContentView, because every findViewById here would return null otherwise
     * and setOnClickListener would throw.
     */
    private void init_view() {
        View close = findViewById(R.id.info_menu_close);
        close.setOnClickListener(this);

        View rating = findViewById(R.id.info_menu_rating);
        rating.setOnClickListener(this);

        View shares = findViewById(R.id.info_menu_shares);
        shares.setOnClickListener(this);

        View webs = findViewById(R.id.info_menu_webs);
        webs.setOnClickListener(this);

        View privacy = findViewById(R.id.info_menu_privacy_policy);
        privacy.setOnClickListener(this);

        View reset_color = findViewById(R.id.info_menu_setting_color);
        reset_color.setOnClickListener(this);

        // Holds the WebView added by show_privacy; back_clicked later removes it from here.
        web = (FrameLayout) findViewById(R.id.info_FrameLayout);

        // バージョン取得
        show_version();
    }

    //
    // Generic action
    //

    /**
     * アプリ詳細画面：マーケット
     */
    private boolean openMarketRating() {
        // Returns false when no app can handle the market scheme, since startActivity then throws;
        // onClick ignores the result.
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
     * アプリバージョン表示（メニュー用）
     */
    private void show_version() {
        String version;

        // If the package lookup fails, the version text is set to an empty string instead.
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            version = "";
            e.printStackTrace();
        }

        TextView tv = (TextView) findViewById(R.id.info_menu_version);
        tv.setText(version);
    }

    /**
     * アプリ共有
     */
    private void share_App() {
        final String packageName = getPackageName();
        final Uri url = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text is the app name, the tag "(Android App)", a newline, then the store page
        // address built from this package name.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "(Android App)" + "\n" + url);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app can receive the share, a sendError toast is shown instead of letting the
        // exception end the activity.
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.sendError), Toast.LENGTH_LONG).show();
        }
    }

    private void show_privacy() {
        // A new full-size WebView is appended on top of the frame's children each time, and its
        // page comes from the addquick_url_pp string resource.
        WebView myWebView = new WebView(this);
        ViewGroup.LayoutParams _lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web.addView(myWebView, _lp);
        myWebView.loadUrl(Uri.parse(getString(R.string.addquick_url_pp)).toString());
        // Switching to the web state makes the next back press close the page instead of the
        // activity.
        state = state_web;
    }

    private void back_clicked() {
        switch (state) {
            case state_main: {
                finish();
            }
            break;
            case state_web: {
                state = state_main;
                // addView appends at the end, so the last child is the WebView most recently added
                // by show_privacy.
                web.removeViewAt(web.getChildCount() - 1);
            }
            break;
        }
    }

    private void showResetColorDialog() {
        AlertDialog.Builder alertDlg;
        // Theme_DeviceDefault_Dialog exists from API level 14, so older devices fall back to the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= 14) {
            alertDlg = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            alertDlg = new AlertDialog.Builder(this);
        }

        alertDlg.setMessage(getString(R.string.reset_color_message));
        alertDlg.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resetColors();
                    }
                });

        // A null listener means this button only dismisses the dialog.
        alertDlg.setNeutralButton(getString(R.string.back), null);
        alertDlg.create();
        alertDlg.show();
    }

    /**
     * Changes no color values itself: it stores true under OriginalColors in the default
     * preferences, then confirms with a toast. Any exception is swallowed, so the user then sees
     * no toast.
     */
    private void resetColors() {
        try {
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = pre.edit();

            ed.putBoolean("OriginalColors", true);
            // apply() writes the change to disk in the background and does not report failure.
            ed.apply();

            Toast.makeText(this, this.getString(R.string.reset_color_toast), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {

        }
    }

    //
    // Overridden method
    //

    @Override
    public void onClick(View v) {
        // Each menu id maps to one action; ids not listed fall through and do nothing.
        switch (v.getId()) {
            case R.id.info_menu_rating: {
                openMarketRating();
            }
            break;
            case R.id.info_menu_webs: {
                // The website address comes from the addquick_url resource; if no app can open it,
                // the click does nothing.
                Uri uri = Uri.parse(getString(R.string.addquick_url));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(it);
                } catch (Exception ignored) {
                }
            }
            break;
            case R.id.info_menu_shares: {
                share_App();
            }
            break;
            case R.id.info_menu_close: {
                back_clicked();
            }
            break;
            case R.id.info_menu_privacy_policy: {
                show_privacy();
            }
            break;
            case R.id.info_menu_setting_color: {
                showResetColorDialog();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ainfo);
        // init_view must come after setContentView so that its view lookups find the layout's
        // views.
        this.init_view();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handled like the close button; every other key returns false, so
        // the activity does not handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back_clicked();

            return true;
        }

        return false;
    }
}
