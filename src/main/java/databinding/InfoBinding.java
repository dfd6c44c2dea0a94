/*
 * Inflates or binds the info layout and keeps its RelativeLayout root with six required views: the
 * ads space, the ad container, the ad frame, the switch, the mode button and its label. bind looks
 * them up in that order and throws on the first one missing, so a layout change that drops any of
 * them fails as soon as the screen binds.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import app.image.R;

/**
 * The views of the info screen that AInfo reads through the binding.
 */
public final class InfoBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final RelativeLayout infoAdsSpace;

   @NonNull
   public final RelativeLayout adViewContainer;

   @NonNull
   public final FrameLayout adLayout;

   /**
    * A view of another type under this id would fail the cast when bind assigns it.
    */
   @NonNull
   public final Switch toggle;

   @NonNull
   public final Button modeButton;

   @NonNull
   public final TextView modeLabel;

   private InfoBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout infoAdsSpace,
         @NonNull RelativeLayout adViewContainer, @NonNull FrameLayout adLayout,
         @NonNull Switch toggle, @NonNull Button modeButton, @NonNull TextView modeLabel) {
      this.rootView = rootView;
      this.infoAdsSpace = infoAdsSpace;
      this.adViewContainer = adViewContainer;
      this.adLayout = adLayout;
      this.toggle = toggle;
      this.modeButton = modeButton;
      this.modeLabel = modeLabel;
   }

   @NonNull
   public RelativeLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static InfoBinding inflate(@NonNull LayoutInflater inflater) {
      // Inflated with no parent and not attached; the caller places the root.
      return bind(inflater.inflate(R.layout.activity_info, null, false));
   }

   @NonNull
   public static InfoBinding bind(@NonNull View rootView) {
      // id holds the view being looked up, so the throw below can name it.
      int id;
      missingId: {
         id = R.id.infoAdsSpace;
         RelativeLayout infoAdsSpace = ViewBindings.findChildViewById(rootView, id);
         if (infoAdsSpace == null) {
            break missingId;
         }
         id = R.id.infoAdViewContainer;
         RelativeLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
         if (adViewContainer == null) {
            break missingId;
         }
         id = R.id.infoAdLayout;
         FrameLayout adLayout = ViewBindings.findChildViewById(rootView, id);
         if (adLayout == null) {
            break missingId;
         }
         id = R.id.infoToggle;
         Switch toggle = ViewBindings.findChildViewById(rootView, id);
         if (toggle == null) {
            break missingId;
         }
         id = R.id.infoModeButton;
         Button modeButton = ViewBindings.findChildViewById(rootView, id);
         if (modeButton == null) {
            break missingId;
         }
         id = R.id.infoModeLabel;
         TextView modeLabel = ViewBindings.findChildViewById(rootView, id);
         if (modeLabel == null) {
            break missingId;
         }
         // The root cast comes after all lookups, so a root that is not a RelativeLayout throws
         // ClassCastException only once every child has been found.
         return new InfoBinding((RelativeLayout) rootView, infoAdsSpace, adViewContainer, adLayout,
               toggle, modeButton, modeLabel);
      }
      // Reached only by a break; getResourceName turns the id into its full resource name for the
      // message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
