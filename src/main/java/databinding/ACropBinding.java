/*
 * Inflates or binds the crop layout and holds its RelativeLayout root with the ads space, the ad
 * container and the loading ProgressBar. Binding fails if any of them is absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import app.image.R;

/**
 * The views of activity_crop that ACrop reaches through its binding.
 */
public final class ACropBinding {
   @NonNull
   private final RelativeLayout rootLayout;

   @NonNull
   public final RelativeLayout cropAdsSpace;

   @NonNull
   public final RelativeLayout adViewContainer;

   @NonNull
   public final ProgressBar loadingView;

   private ACropBinding(@NonNull RelativeLayout rootLayout, @NonNull RelativeLayout cropAdsSpace,
         @NonNull RelativeLayout adViewContainer, @NonNull ProgressBar loadingView) {
      this.rootLayout = rootLayout;
      this.cropAdsSpace = cropAdsSpace;
      this.adViewContainer = adViewContainer;
      this.loadingView = loadingView;
   }

   @NonNull
   public RelativeLayout getRoot() {
      return rootLayout;
   }

   @NonNull
   public static ACropBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ACropBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
         boolean attachToParent) {
      // Inflated unattached, then added to parent when asked, so bind always gets the layout's own
      // root; attachToParent true needs a non-null parent.
      View root = inflater.inflate(R.layout.activity_crop, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ACropBinding bind(@NonNull View rootView) {
      // id carries the view being looked up, so the throw below names the first one not found.
      int id;
      missingId: {
        // The lookups run in this order: ads space, ad container, loading view.
        id = R.id.crop_ads_space;
        RelativeLayout cropAdsSpace = ViewBindings.findChildViewById(rootView, id);
        if (cropAdsSpace == null) {
          break missingId;
        }

        id = R.id.crop_ad_view_container;
        RelativeLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
        if (adViewContainer == null) {
          break missingId;
        }

        id = R.id.crop_loading;
        ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
        if (loadingView == null) {
          break missingId;
        }

        // The root is cast only after all three views are found, so a wrong root type shows up
        // here as a ClassCastException.
        return new ACropBinding((RelativeLayout) rootView, cropAdsSpace, adViewContainer, loadingView);
      }
      // Reached only by a break from the block above; the exception message carries the resource
      // name.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
