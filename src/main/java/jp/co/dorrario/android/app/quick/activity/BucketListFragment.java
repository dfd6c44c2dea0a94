/*
 * Lists image buckets from MediaStore in the order of their newest image and reports a tapped
 * bucket to the host activity. The query returns every image row sorted by DATE_ADDED descending,
 * and only the first row seen for each bucket id is kept. So each bucket appears once, placed by
 * its most recent image. The lists ids and names stay index-aligned with the adapter positions,
 * which lets the click handler look up both values by position.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.image.R;

/** The MediaStore buckets (albums), newest first; a tap hands the bucket to the activity. */
public class BucketListFragment extends Fragment {

    /**
     * The host activity must implement this interface, because the click handler casts
     * requireActivity() to it.
     */
    public interface BucketSelectListener {
        void onBucketSelected(int bucketId, String name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Integer> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // The query runs synchronously inside onCreateView. A null cursor ends the loop at once
        // and leaves an empty list.
        try (Cursor cursor = requireContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Checking ids keeps only the first and newest row of each bucket. For example,
                // rows with bucket ids 7, 3, 7, 5 give ids [7, 3, 5].
                if (!ids.contains(cursor.getInt(0))) {
                    ids.add(cursor.getInt(0));
                    names.add(cursor.getString(1));
                }
            }
        }
        ListView list = (ListView) inflater.inflate(R.layout.fragment_bucket_list, container, false);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        // The position indexes ids and names directly, since both lists were filled in step with
        // the adapter's data.
        list.setOnItemClickListener((parent, view, position, id) ->
                ((BucketSelectListener) requireActivity())
                        .onBucketSelected(ids.get(position), names.get(position)));
        return list;
    }
}
