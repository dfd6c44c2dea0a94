/*
 * Queries MediaStore for image ids in date-added order and shows them in a grid as centre-cropped
 * thumbnails of fixed height, loaded through an ImageFetcher with a thumbnail cache. A tap
 * publishes the list and starts ImageDetailActivity at the tapped position. The fetcher is created
 * in onCreateView and paused, flushed and destroyed by the lifecycle callbacks, so it lives as
 * long as the view. The arguments set in newInstance are read back both to build the grid and to
 * pass on to the detail screen.
 */
package common;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.image.R;
import jp.co.dorrario.android.app.quick.activity.ImageDetailActivity;
import model.ImageItem;
import model.ImageRepository;
import util.ImageCache;
import util.ImageFetcher;

/**
 * Grid of the MediaStore images of one bucket (all buckets for -1), newest first when recent is
 * set; a tap opens the image detail on the tapped image.
 */
public class PickerFragment extends Fragment {
    /**
     * Image ids in query order; the adapter and openDetail both index into this list by grid
     * position.
     */
    private final List<ImageItem> items = new ArrayList<>();
    private ImageFetcher imageFetcher;

    /**
     * bucketId -1 means all buckets; position is the item the grid first scrolls to; fromActivity
     * is only passed through to the detail screen.
     */
    public static PickerFragment newInstance(int bucketId, String bucketName, boolean recent,
                                             int position, int fromActivity) {
        Bundle args = new Bundle();
        args.putInt("bucket_id", bucketId);
        args.putString("bucket_name", bucketName);
        args.putBoolean("recent", recent);
        args.putInt("position_image", position);
        args.putInt("from_activity", fromActivity);
        PickerFragment fragment = new PickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.gallery_thumb_size);
        imageFetcher = new ImageFetcher(requireContext(), thumbSize);
        ImageCache.Builder cacheBuilder = new ImageCache.Builder(requireContext(), "thumbs");
        // The builder is given the cache name thumbs and a percent of 0.25; initialize ties the
        // cache to the child fragment manager.
        cacheBuilder.setPercent(0.25f);
        imageFetcher.initialize(getChildFragmentManager(), cacheBuilder);
        // Runs before the grid is built, so getCount already sees the loaded items.
        loadItems(args.getInt("bucket_id"), args.getBoolean("recent"));

        GridView grid = (GridView) inflater.inflate(R.layout.fragment_picker, container, false);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() { return items.size(); }

            @Override
            public Object getItem(int position) { return items.get(position); }

            @Override
            public long getItemId(int position) { return items.get(position).getId(); }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused as they are; only new cells get the thumbnail height
                // and crop settings.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(parent.getContext());
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, thumbSize));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // The fetcher takes the image's content uri as a string and fills the cell with
                // it.
                imageFetcher.loadImage(uriOf(items.get(position)), view);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> openDetail(position));
        // Scrolls to the position stored in the arguments.
        grid.setSelection(args.getInt("position_image"));
        return grid;
    }

    private void loadItems(int bucketId, boolean recent) {
        // Cleared first so that a repeated load does not append duplicates.
        items.clear();
        String selection = null;
        String[] selectionArgs = null;
        // Only a real bucket id filters the query; -1 queries every image.
        if (bucketId != -1) {
            selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(bucketId)};
        }
        // recent true lists the newest first, false the oldest first.
        String order = MediaStore.Images.Media.DATE_ADDED + (recent ? " DESC" : " ASC");
        try (Cursor cursor = requireContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, selection, selectionArgs, order)) {
            // A null cursor leaves the list empty; otherwise try-with-resources closes the cursor.
            while (cursor != null && cursor.moveToNext()) {
                items.add(new ImageItem(cursor.getLong(0)));
            }
        }
    }

    private static String uriOf(ImageItem item) {
        // Content uri built from the item's id under the external images table.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.getId());
        return uri.toString();
    }

    private void openDetail(int position) {
        Bundle args = requireArguments();
        // Publishes a copy, so a later reload of items does not change the list handed to the
        // detail screen.
        ImageRepository.images = new ArrayList<>(items);
        Intent intent = new Intent(requireContext(), ImageDetailActivity.class);
        // The position goes out both as extra_image and as position_image, beside the bucket and
        // origin taken from this fragment's arguments.
        intent.putExtra("extra_image", position);
        intent.putExtra("bucket_id", args.getInt("bucket_id"));
        intent.putExtra("bucket_name", args.getString("bucket_name"));
        intent.putExtra("position_image", position);
        intent.putExtra("from_activity", args.getInt("from_activity"));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher resume the loads paused in onPause.
        imageFetcher.setPauseWork(false);
    }

    @Override
    public void onPause() {
        // The fetcher is paused and flushed before super.onPause, while the fragment is leaving
        // the screen.
        imageFetcher.setPauseWork(true);
        imageFetcher.flush();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Ends the fetcher created in onCreateView; a new one is made if the view is created
        // again.
        imageFetcher.destroy();
        super.onDestroyView();
    }
}
