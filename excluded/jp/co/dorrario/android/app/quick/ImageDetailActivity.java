/*
 * Pages through ImageStore.images full screen, each page an ImageDetailFragment built from the
 * MediaStore content URI of that image's id. onCreate sets up an ImageWorker with a cache, fixes
 * the page count, opens on the page given by the intent and stores the grid state in preferences.
 * Enter stores the current image's URI, finishes the top or grid activity according to
 * ImageGridFragment.gridMode, starts AEdit and finishes this one. The pause, resume and destroy
 * callbacks keep the worker and the banner ad in step with the activity.
 */
package jp.co.dorrario.android.app.quick;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.co.dorrario.android.app.quick.model.ImageStore;
import jp.co.dorrario.android.app.quick.util.ImageCache;
import jp.co.dorrario.android.app.quick.util.ImageWorker;

/**
 * Full-screen pager over ImageStore.images. Enter opens the editor on the current image; cancel
 * closes the pager.
 */
public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Stays null if loadBannerAd throws before the assignment, which is why the lifecycle methods
     * check it.
     */
    private AdView adView;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageWorker imageWorker;

    //フルスクリーン表示物
    private final boolean fullscreen_Enabled = true;
    private final boolean savePosition_Enabled = false;

    /**
     * 各種ボタン設定
     */
    private void bindClickListeners() {
        // Only these two buttons are bound; any tap on them also toggles low-profile mode in
        // onClick.
        View view = findViewById(R.id.detail_image_enter);
        view.setOnClickListener(this);

        view = findViewById(R.id.detail_image_cancel);
        view.setOnClickListener(this);
    }

    /**
     * 次の画面を呼び出す
     */
    private void openEditor() {
        // Saves the current image's URI before the editor starts.
        this.saveLastImageUri();
        Intent intent = new Intent(this, AEdit.class);

        //Top画面
        if (ImageGridFragment.gridMode == 0) {
            // currentActivity is a static reference that may be null or already finished; any
            // exception is swallowed so the editor still opens.
            try {
                ATop.currentActivity.finish();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        //ImageGrid画面
        if (ImageGridFragment.gridMode == 1) {
            try {
                ImageGridActivity.currentActivity.finish();
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // The editor is started before this activity finishes, so it replaces the pager rather
        // than revealing the screen beneath.
        startActivity(intent);
        finish();
    }

    /**
     * 画像のURIを保存する
     */
    private void saveLastImageUri() {
        int position = viewPager.getCurrentItem();
        // The pager position indexes ImageStore.images directly, so the list must not shrink while
        // the pager is open.
        Long origin = ImageStore.images.get(position).getId();
        String uri_str = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                origin).toString();
        try {
            Resources res = getResources();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor ed = pref.edit();
            // On any failure the earlier stored URI is kept.
            ed.putString(res.getString(R.string.set_img_uri), uri_str);
            ed.apply();
        } catch (Exception ignored) {

        }
    }

    /***
     * GridStateを保存する
     */
    private void saveGridState() {
        // Unlike the other preference writes, this one has no try block, so an exception here
        // reaches onCreate.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor ed = pref.edit();
        //ALLフラグ
        if (ImageGridFragment.gridMode == 0) {
            // In mode 0 only the flag is written. Bucket keys from an earlier session stay in
            // storage.
            ed.putBoolean(getString(R.string.set_last_Grid_set), false);
        } else {
            ed.putBoolean(getString(R.string.set_last_Grid_set), true);
            // The bucket id, name and image id come from ImageGridFragment's static fields as they
            // are when the pager opens.
            ed.putInt(getString(R.string.set_last_BucketId), ImageGridFragment.bucketId);
            ed.putString(getString(R.string.set_last_BucketName), ImageGridFragment.bucketName);
            ed.putInt(getString(R.string.set_last_ImageId), ImageGridFragment.imageId);
        }
        ed.apply();
    }


    /**
     * 広告入れる場合本メソッドを使う
     */
    private void loadBannerAd() {
        // The layout's view must be an AdView, or the cast throws in onCreate.
        adView = (AdView) findViewById(R.id.detail_adView_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    //
    // external manager
    //

    public ImageWorker getImageWorker() {
        // Returns null before onCreate has built the worker.
        return this.imageWorker;
    }


    //
    // overridden methods
    //

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {

        if (fullscreen_Enabled) {
            // Any tap, enter and cancel included, toggles low-profile mode.
            if ((viewPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag on the pager.
                viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

        final int id = v.getId();
        switch (id) {
            case R.id.detail_image_enter:
                openEditor();
                break;
            case R.id.detail_image_cancel:
                finish();
                break;
            // Taps on other views only toggle low-profile mode.
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_detail_pager);
        loadBannerAd();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Half of the longer screen side. For example, 1920x1080 gives 960.
        final int size = Math.max(dm.heightPixels, dm.widthPixels) / 2;

        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, "images");
        // The value 0.25 is handed to setMemCacheSizePercent before addImageCache receives the
        // parameters.
        cacheParams.setMemCacheSizePercent(0.25f);
        this.imageWorker = new ImageWorker(this, size);
        this.imageWorker.addImageCache(this.getSupportFragmentManager(), cacheParams);
        // Fade-in is turned off, so pages show their image without a transition.
        this.imageWorker.setImageFadeIn(false);

        // The page count is fixed here. Later changes to ImageStore.images are not reflected.
        this.pagerAdapter = new ImagePagerAdapter(this.getSupportFragmentManager(), ImageStore.images.size());
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // A margin of 0 leaves no gap between pages while swiping.
        this.viewPager.setPageMargin(0);
        // Keeps two pages on each side of the current one loaded.
        this.viewPager.setOffscreenPageLimit(2);

        //全画面表示
        if (fullscreen_Enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // -1 means no extra was given, and the pager stays on the first page.
        final int extraCurrentItem = this.getIntent().getIntExtra("extra_image", -1);
        if (extraCurrentItem != -1) {
            // A value from the extra is passed unchanged, so the caller's index must refer to the
            // same ImageStore.images order.
            this.viewPager.setCurrentItem(extraCurrentItem);
        }

        this.bindClickListeners();

        //GridState を保存する（アプリ再起動時状態を復元するため）
        this.saveGridState();
    }

    @Override
    protected void onDestroy() {
        // The ad is destroyed before super.onDestroy, while the activity's views still exist.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
        // The cache is cleared before it is closed, so nothing from this screen is kept after it
        // ends.
        this.imageWorker.clearCache();
        this.imageWorker.closeCache();
    }

    //
    // System managements
    //

    @Override
    protected void onPause() {
        super.onPause();
        // Lets pending image work end early while paused. onResume clears this.
        this.imageWorker.setExitTasksEarly(true);
        // Flushing on every pause writes cached data out before the activity may be killed.
        this.imageWorker.flushCache();
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.imageWorker.setExitTasksEarly(false);
        if (adView != null)
            adView.resume();
    }

    //
    // inner classes
    //

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction, so the adapter reports the same number of pages however
         * ImageStore.images changes later.
         */
        private final int count;

        public ImagePagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public Fragment getItem(int position) {
            // A null id throws when it is unboxed below.
            Long origin = ImageStore.images.get(position).getId();
            // Builds the same content URI as saveLastImageUri, so the page shown and the URI saved
            // for the editor match.
            String uri_str = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    origin.longValue()).toString();
            return ImageDetailFragment.newInstance(uri_str);
        }
    }
}
