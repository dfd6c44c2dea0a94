/*
 * Inflates or binds the save layout and keeps its RelativeLayout root together with the ads space
 * and the ad container. Binding fails if either view is absent.
 */
package app.ui.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import app.image.LayoutIds;
import app.image.ViewIds;

/**
 * Holds direct references to the views of the save layout.
 */
public final class SaveBinding {
   @NonNull
   private final RelativeLayout rootLayout;

   @NonNull
   public final RelativeLayout saveAdsSpace;

   @NonNull
   public final RelativeLayout adViewContainer;

   private SaveBinding(@NonNull RelativeLayout rootLayout, @NonNull RelativeLayout saveAdsSpace,
         @NonNull RelativeLayout adViewContainer) {
      this.rootLayout = rootLayout;
      this.saveAdsSpace = saveAdsSpace;
      this.adViewContainer = adViewContainer;
   }

   @NonNull
   public RelativeLayout getRoot() {
      return rootLayout;
   }

   @NonNull
   public static SaveBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static SaveBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
         boolean attachToParent) {
      // Inflated unattached and added afterwards, so bind always receives the layout's own root
      // rather than the parent; attachToParent true needs a non-null parent.
      View root = inflater.inflate(LayoutIds.save, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static SaveBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        // The root cast comes first, so a wrong root type throws ClassCastException before any
        // child lookup.
        RelativeLayout rootLayout = (RelativeLayout) rootView;

        // id is set before each lookup so that, on a break, the message below names the first
        // missing view.
        id = ViewIds.save_ads_space;
        RelativeLayout saveAdsSpace = ViewBindings.findChildViewById(rootView, id);
        if (saveAdsSpace == null) {
          break missingId;
        }

        id = ViewIds.save_ad_container;
        RelativeLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
        if (adViewContainer == null) {
          break missingId;
        }

        return new SaveBinding(rootLayout, saveAdsSpace, adViewContainer);
      }
      // Reached only through a break; the thrown NullPointerException carries the resource name of
      // that id.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
