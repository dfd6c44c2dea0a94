/*
 * Shows the images of ImageRepository.images in a swipeable pager, one ViewerFragment per item
 * loaded from its MediaStore content URI, with edit, crop and close buttons and an optional banner
 * ad. Launch extras name the starting image, the bucket and the screen it came from, and saveState
 * records that origin in preferences. Edit and crop first store the current image's URI under
 * imageUriKey. Edit then closes the originating screen and this one, while crop leaves this one
 * open and registers it in currentActivity. A shared ImageFetcher, sized from the screen, is
 * paused on pause, resumed on resume and stopped on destroy.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.image.AppUtils;
import app.image.ConsentState;
import app.image.IntegerIds;
import app.image.LayoutIds;
import app.image.ResourceIds;
import app.image.ViewIds;
import common.ViewerFragment;

import model.ImageItem;
import model.ImageRepository;

import app.prefs.PreferenceStore;

import util.ImageCache;
import util.ImageFetcher;

public class ImageDetailActivity extends FragmentActivity
        implements View.OnClickListener {

    /**
     * These are the values of the from_activity extra. Anything other than originTop, including
     * the missing-extra default -1, takes the grid branch in saveState.
     */
    private final int originTop  = 0;
    private final int originGrid = 1;
    private int bucketId;
    private String bucketName;
    private int position;
    private int fromActivity;

    /**
     * Set by openCrop so that this instance stays reachable while ACrop runs; onDestroy clears it
     * only if it still points here.
     */
    public static Activity currentActivity;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageFetcher imageFetcher;
    /**
     * Uses the same banner limits as the top screen: adAllowed drops to false when no ad is due or
     * the open cap is reached.
     */
    private boolean adAllowed; private int adOpenCount;
    private AdView adView;

    public ImageDetailActivity() {
        this.adAllowed   = true;
        this.adOpenCount = 0;
    }

    /**
     * Unlike the top screen, the banner width always comes from the full display width; for
     * example, 1440 px at density 3.5 gives 411 dp.
     */
    private AdSize getAdSize() {
        DisplayMetrics metrics = AppUtils.INSTANCE.getRealDisplayMetrics(this);
        int adWidth = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Passes the origin on to ACrop and registers this instance in currentActivity; unlike
     * openEdit, it does not finish this screen.
     */
    private void openCrop() {
        Intent intent = new Intent(getApplicationContext(), ACrop.class);
        intent.putExtra("from_activity", fromActivity);
        currentActivity = this;
        startActivity(intent);
    }

    /**
     * Closes the screen the user came from through its static reference, then starts AEdit and
     * finishes this one. A null reference throws inside the try and is ignored, so a missing
     * origin does not stop the edit screen from opening.
     */
    private void openEdit() {
        Intent intent = new Intent(getApplicationContext(), AEdit.class);
        if (fromActivity == originTop) {
            try { ATop.topActivity.finish(); }
            catch (Exception e) { e.getMessage(); }
        }
        if (fromActivity == originGrid) {
            try {
                ImageGridActivity.currentActivity.finish();
            } catch (Exception e) { }
        }
        startActivity(intent);
        finish();
    }

    private void loadBannerAd(RelativeLayout adHolder, String adUnitId) {
        adAllowed = AppUtils.isAdDue(
                getApplicationContext(), System.currentTimeMillis());
        if (!adAllowed) { return; }
        // adView is non-null here because setupBanner creates it just before calling this method.
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdSize());

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() { }

            @Override
            public void onAdClosed() {
                // When ads are no longer allowed, the close removes the banner and drops adView,
                // so onDestroy skips destroying it.
                if (!adAllowed) {
                    if (adView != null) {
                        adView.removeAllViews();
                        adView = null;
                    }
                    adHolder.removeAllViews();
                }
            }
            @Override
            public void onAdFailedToLoad(LoadAdError error) { super.onAdFailedToLoad(error); }

            @Override
            public void onAdOpened() {
                ++adOpenCount;
                adAllowed = AppUtils.recordAdShown(getApplicationContext(), System.currentTimeMillis());
                int cap = getResources()
                        .getInteger(IntegerIds.maxAdOpens);
                if (adOpenCount >= cap) { adAllowed = false; }
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Runs only when isConsentRequired returns true. The ad area's height is the saved scale times
     * the display density, truncated; for example, a saved 50 at density 2.0 gives 100 px.
     */
    private void setupBanner(RelativeLayout adsSpace, RelativeLayout adHolder, String bannerAdUnitId) {
        if (!ConsentState.isConsentRequired(this)) { return; }
        DisplayMetrics displayMetrics =
                this.getResources().getDisplayMetrics();
        float savedScale = AppUtils.getSavedScale(getApplicationContext());
        float density = displayMetrics.density;
        float heightScale = savedScale * density;
        ViewGroup.LayoutParams adsSpaceLayout = adsSpace.getLayoutParams();
        adsSpaceLayout.height = (int) heightScale;
        adsSpace.setLayoutParams(adsSpaceLayout);
        adView = new AdView(this);
        adHolder.addView(adView);
        loadBannerAd(adHolder, bannerAdUnitId);
    }

    /**
     * From the top screen, only the fromGrid flag is written, as false. Otherwise fromGrid is true
     * and the bucket id, bucket name and position from the launch extras are also stored. apply
     * writes in the background.
     */
    private void saveState() {
        SharedPreferences pref = PreferenceStore.get(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        if (fromActivity == originTop) {
            editor.putBoolean(getString(ResourceIds.fromGridKey), false);
        } else {
            editor.putBoolean(getString(ResourceIds.fromGridKey), true);
            editor.putInt(getString(ResourceIds.bucketIdKey), bucketId);
            editor.putString(getString(ResourceIds.bucketNameKey), bucketName);
            editor.putInt(getString(ResourceIds.positionKey), position);
        }
        editor.apply();
    }

    /**
     * Builds the current page's content URI from the image id; for example, id 42 gives the
     * external images URI ending in /42. It stores the URI under imageUriKey with commit, so the
     * value is written before the next screen starts. Action 0 then opens the editor, and any
     * other value opens ACrop.
     */
    private void onActionSelected(int action) {
        int index = viewPager.getCurrentItem();
        // The pager index maps straight onto ImageRepository.images, so the list must keep the
        // same order and size as when the adapter was built.
        ImageItem model = ImageRepository.images.get(index);
        long itemId = model.getId();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, itemId);
        String uriStr = uri.toString();
        try {
            SharedPreferences pref = PreferenceStore.get(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(getResources().getString(ResourceIds.imageUriKey), uriStr);
            editor.commit();
        } catch (Exception e) { }
        switch (action) {
            case 0: openEdit(); break;
            default: openCrop(); break;
        }
    }

    private void bindClickListeners() {
        findViewById(ViewIds.editButton).setOnClickListener(this);
        findViewById(ViewIds.closeButton).setOnClickListener(this);
        findViewById(ViewIds.cropButton).setOnClickListener(this);
    }

    public ImageFetcher getImageFetcher() { return imageFetcher; }

    /**
     * Edit and crop differ only in the action passed to onActionSelected; close just finishes this
     * screen.
     */
    @Override
    @TargetApi(11)
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.editButton) {
            onActionSelected(0);
        } else if (id == ViewIds.closeButton) {
            finish();
        } else if (id == ViewIds.cropButton) {
            onActionSelected(1);
        }
    }

    /**
     * The banner is set up first, then the fetcher and pager, and setCurrentItem runs only after
     * setAdapter. Worked height: 1080x1920 has a shorter side above 720, so the height is 1920/2 =
     * 960. 720x1280 falls in the medium range, so the height is 1280/3*2 = 852, with the integer
     * division done first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.imageDetail);

        RelativeLayout adsSpace = findViewById(ViewIds.detailAdsSpace);
        RelativeLayout adHolder = findViewById(ViewIds.detailAdHolder);
        String bannerAdUnitId = getString(ResourceIds.adDetailBannerId);
        setupBanner(adsSpace, adHolder, bannerAdUnitId);

        int deviceWidth  = AppUtils.INSTANCE.getUsableWidth(this);
        int deviceHeight = AppUtils.INSTANCE.getUsableHeight(this);

        // 1) target height: half of the longer side
        int height = Math.max(deviceWidth, deviceHeight) / 2;
        // 2) for medium screens (shorter side 481...720) use two thirds of the longer side
        if (Math.min(deviceWidth, deviceHeight) > 480
                && Math.min(deviceWidth, deviceHeight) <= 720) {
            height =Math.max(deviceWidth, deviceHeight)/3 * 2;
        }

        ImageCache.Builder cacheBuilder = new ImageCache.Builder(this, "images");
        cacheBuilder.setPercent(0.25F);

        imageFetcher = new ImageFetcher(this, height);
        imageFetcher.initialize(getSupportFragmentManager(), cacheBuilder);

        imageFetcher.setExitTasksEarly(false);
        pagerAdapter = new ImagePagerAdapter(
                getSupportFragmentManager(), ImageRepository.images.size());
        viewPager = findViewById(ViewIds.imagePager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        // Keeps two pages alive on each side of the current one; the adapter's behavior flag
        // resumes only the visible fragment.
        viewPager.setOffscreenPageLimit(2);

        int imageIndex = getIntent().getIntExtra("extra_image", -1);
        bucketId = getIntent().getIntExtra("bucket_id", -1);
        bucketName = getIntent().getStringExtra("bucket_name");
        position = getIntent().getIntExtra("position_image", -1);
        fromActivity = getIntent().getIntExtra("from_activity", -1);

        // Without the extra, the pager stays on its first page.
        if (imageIndex != -1) { viewPager.setCurrentItem(imageIndex); }
        bindClickListeners();
        saveState();
    }

    @Override
    protected void onDestroy() {
        // The fetcher is stopped before it is destroyed. Then currentActivity is finished and
        // cleared if it is this instance; a newer detail screen that registered since stays.
        if (adView != null) { adView.destroy(); }
        imageFetcher.stop();
        imageFetcher.destroy();
        try {
            if (currentActivity == this) {
                currentActivity.finish();
                currentActivity = null;
            }
        } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses image work and flushes the fetcher while the screen is not in the foreground;
        // onResume lifts the pause.
        imageFetcher.setPauseWork(true);
        imageFetcher.flush();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setPauseWork(false);
    }

    /**
     * The adapter that backs the ViewPager, creating one viewer fragment per image.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction from ImageRepository.images.size(), so later changes to the list
         * do not change the page count.
         */
        private final int itemCount;

        public ImagePagerAdapter(FragmentManager manager, int itemSize) {
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            itemCount = itemSize;
        }

        @Override
        public int getCount() { return itemCount; }

        /**
         * Each page gets a new ViewerFragment built from the item's content URI string.
         * FragmentStatePagerAdapter may destroy and recreate pages as the user swipes, so a page
         * can be built more than once.
         */
        @Override
        public Fragment getItem(int position) {
            ImageItem model = ImageRepository.images.get(position);
            long id = model.getId();
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            return ViewerFragment.newInstance(uri.toString());
        }
    }
}
