/*
 * A pager page that keeps its image uri in its arguments, so the uri survives recreation, and
 * loads it into an inflated ImageView through the hosting detail activity's fetcher.
 */
package common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.image.R;
import jp.co.dorrario.android.app.quick.activity.ImageDetailActivity;

/** One page of the detail pager: the image of a uri, loaded through the activity's fetcher. */
public class ViewerFragment extends Fragment {

    /**
     * The uri is stored as a string argument.
     */
    public static ViewerFragment newInstance(String uri) {
        Bundle args = new Bundle();
        args.putString("uri", uri);
        ViewerFragment fragment = new ViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an ImageDetailActivity or the cast in the next statement throws;
        // loading through its fetcher lets all pages share one fetcher.
        ImageView view = (ImageView) inflater.inflate(R.layout.fragment_viewer, container, false);
        ((ImageDetailActivity) requireActivity()).getImageFetcher()
                .loadImage(requireArguments().getString("uri"), view);
        return view;
    }
}
