/*
 * Inflates or binds the top layout and keeps its RelativeLayout root with the ads space and the ad
 * container. It throws on the first of the two that is missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import app.image.R;

/**
 * The views of the top screen that ATop reads through the binding.
 */
public final class TopBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final RelativeLayout topAdsSpace;

   @NonNull
   public final RelativeLayout adViewContainer;

   private TopBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout topAdsSpace,
         @NonNull RelativeLayout adViewContainer) {
      this.rootView = rootView;
      this.topAdsSpace = topAdsSpace;
      this.adViewContainer = adViewContainer;
   }

   @NonNull
   public RelativeLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static TopBinding inflate(@NonNull LayoutInflater inflater) {
      // Inflated without a parent; the caller attaches the root.
      return bind(inflater.inflate(R.layout.activity_top, null, false));
   }

   @NonNull
   public static TopBinding bind(@NonNull View rootView) {
      // id tracks the current lookup, so the error names the missing view.
      int id;
      missingId: {
         id = R.id.topAdsSpace;
         RelativeLayout topAdsSpace = ViewBindings.findChildViewById(rootView, id);
         if (topAdsSpace == null) {
            break missingId;
         }
         id = R.id.topAdViewContainer;
         RelativeLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
         if (adViewContainer == null) {
            break missingId;
         }
         // The root is cast only after both lookups succeed.
         return new TopBinding((RelativeLayout) rootView, topAdsSpace, adViewContainer);
      }
      // Reached only by a break; the message carries the full resource name.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
