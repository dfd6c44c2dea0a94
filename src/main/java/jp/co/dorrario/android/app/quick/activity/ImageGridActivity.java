/*
 * Shows image buckets (albums) as a list and, once one is picked, that bucket's images as a grid,
 * swapping fragments inside one container. The viewMode field records which of the two is showing,
 * and both the top button and the back key read it: in list mode they leave for the top screen, in
 * grid mode they pop back to the list. On a fresh start the activity reads saved preferences and,
 * if the restore flag is set, reopens the last bucket's grid at the saved image position; going
 * back to the list clears that flag. A banner ad follows the activity lifecycle, and the activity
 * publishes itself in a static field.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.image.R;
import app.prefs.PreferenceStore;
import common.PickerFragment;

/**
 * 画像一覧表示画面
 * 
 */
public class ImageGridActivity extends FragmentActivity implements View.OnClickListener,
        BucketListFragment.BucketSelectListener {
    /** メニューモード */
    private final int listMode = 1;
    private final int gridMode = 2;
    /**
     * Starts in list mode because the bucket list is the first fragment shown; only a chosen or
     * restored grid switches it to gridMode.
     */
    private int viewMode = listMode;
    // 前回の状態を復帰させる場合、TRUE
    private final boolean restoreLastGrid = true;
    private final boolean defaultGridOff = false;
    // 再利用画像の位置
    private int lastImagePosition = 0;
    /** 広告表示 */
    private AdView adView;
    /** 前回の表示バケット名 */
    private String lastBucketName;
    /**
     * Acts as its own default in restoreLastState, so a missing preference leaves the current
     * value, which is 0 on a new instance.
     */
    private int lastBucketId;
    /** 現在表示アクティビティ */
    public static Activity currentActivity = null;

    /**
     * 上部表示ボタン
     */
    private void initTopButton() {
        View btnBarBack = findViewById(R.id.album_top_totop);
        btnBarBack.setOnClickListener(this);
    }

    /**
     * 広告表示
     */
    private void initAdBanner() {
        adView = findViewById(R.id.gall_adView_banner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * 前回の表示状態を読み込み、復帰指示の有無を返す
     */
    private boolean restoreLastState() {
        // Starts false so that a failure before the flag is read leaves the list showing.
        boolean isRestore = false;
        try {
            // 前回の表示画像取得
            SharedPreferences pref = PreferenceStore.get(this);
            // 前回の復帰指示
            isRestore = pref.getBoolean(
                    getString(R.string.set_last_Grid_set), false);
            // 前回のバケットデータを取得する
            lastBucketId = pref.getInt(
                    getString(R.string.set_last_BucketId),
                    lastBucketId);
            // A missing name gives an empty title, and a missing image position falls back to 0.
            lastBucketName = pref.getString(
                    getString(R.string.set_last_BucketName), "");
            lastImagePosition = pref.getInt(
                    getString(R.string.set_last_ImageId),
                    0);
        } catch (Exception ex) {
            String message = ex.getMessage();
        }
        
        // For example, a true flag with id 5, name "Trip" and position 12 makes onCreate open
        // bucket 5's grid at image 12 under the title "Trip".
        return isRestore;
    }

    /**
     * Top画面へ移動する
     */
    public void openAlbumTop() {
        Intent intent = new Intent(ImageGridActivity.this,ATop.class);
        this.startActivity(intent);
        // Finishing removes this screen, so back from the top screen does not return here.
        this.finish();
    }

    /**
     * バケット(アルバム)選択時
     */
    @Override
    public void onBucketSelected(int bucketId, String name) {
        // Set before the swap so the next top-button press or back key pops to the list instead of
        // leaving the screen.
        viewMode = gridMode;
        // Topのタイトル変更
        TextView tv = findViewById(R.id.album_top_title);
        tv.setText(name);

        // バケットの選択
        Fragment newFragment = PickerFragment.newInstance(
                bucketId, name, false, 0, 1);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.album_fragment, newFragment);
        // The back-stack entry is what lets popBackStack in backToBucketList bring the bucket list
        // back.
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    /**
     * バケット(アルバム)選択に戻る
     */
    public void backToBucketList() {
        viewMode = listMode;
        // Topのタイトル変更
        TextView tv = findViewById(R.id.album_top_title);
        tv.setText(getString(R.string.select_bucket));

        // 前に戻る
        FragmentManager fm = getSupportFragmentManager();
        // Pops the grid transaction pushed by onBucketSelected or by the restore path in onCreate.
        fm.popBackStack();
        // 復帰指示を解除
        SharedPreferences pref = PreferenceStore.get(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(
                getString(R.string.set_last_Grid_set), false);
        // With the flag cleared, the next fresh launch shows the list instead of reopening this
        // grid.
        editor.apply();
    }

    // ボタンクリック
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The same button id means different things in each mode, so the mode is checked before
        // the id.
        if (viewMode == listMode) {
            switch (id) {
                // ATOPへ戻る
                case R.id.album_top_totop:
                    // ATOPへ戻る
                    openAlbumTop();
                    break;

                default:
                    break;
            }
        } else if (viewMode == gridMode) {
            switch (id) {
                // BackToList
                case R.id.album_top_totop:
                    // リストに戻す
                    backToBucketList();
                    break;

                default:
                    break;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aalbum);

        // バケット一覧Fragment設定
        if (getSupportFragmentManager().findFragmentByTag("ImageGridActivity") == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.album_fragment, new BucketListFragment(), "ImageGridActivity");
            // The list is committed first and the saved grid replaces it in a second, back-stacked
            // transaction, so popping the grid shows the list.
            transaction.commit();

            // 前回の表示指定チェック
            if (restoreLastState() == true) {
                // grid画面を表示する
                viewMode = gridMode;
                // Topのタイトル変更
                TextView tv = findViewById(R.id.album_top_title);
                tv.setText(lastBucketName);

                // 前回のバケットと画像でグリッドを表示
                Fragment newFragment = PickerFragment.newInstance(
                        lastBucketId,
                        lastBucketName,
                        false,
                        lastImagePosition,
                        1);
                FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
                transaction2.replace(R.id.album_fragment, newFragment);
                transaction2.addToBackStack(null);
                transaction2.commit();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Restored (after a rotation, say) with a bucket's grid on the back stack: it is the
            // grid that shows, so back and the top button return to the list.
            viewMode = gridMode;
        }
        initTopButton();
        
        // クイック追加ボタン
        View btnAdd = findViewById(R.id.gall_to_addquick);
        btnAdd.setOnClickListener(this);
        // adBanner 初期表示
        initAdBanner();

        // 現在画面指定
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Only this instance's own registration: a grid reopened meanwhile stays.
        if (ImageGridActivity.currentActivity == this) {
            ImageGridActivity.currentActivity.finish();
            ImageGridActivity.currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            switch (viewMode) {
            case listMode:
                openAlbumTop();
                break;
            case gridMode:
                backToBucketList();
                break;
                default:
                    break;
            }
            // Back is always consumed here, so the framework's default back handling does not run;
            // any other key returns false as unhandled.
            return true;
        }

        return false;
    }
    @Override
    protected void onPause() {
        if (adView != null) {
            // The banner is paused before the superclass call here and resumed after it in
            // onResume.
            adView.pause();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
