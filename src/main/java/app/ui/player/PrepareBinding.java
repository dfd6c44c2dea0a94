/*
 * Inflates or binds the launch layout, checks that its ad container exists, and keeps the
 * container with the RelativeLayout root.
 */
package app.ui.player;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import app.image.R;

/**
 * The views of the launch screen that APrepare reads through the binding.
 */
public final class PrepareBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final FrameLayout adContainer;

   private PrepareBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout adContainer) {
      this.rootView = rootView;
      this.adContainer = adContainer;
   }

   @NonNull
   public RelativeLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static PrepareBinding inflate(@NonNull LayoutInflater inflater) {
      // Inflated with no parent, so the root's layout params are not resolved against a container;
      // the caller attaches the root.
      return bind(inflater.inflate(R.layout.activity_prepare, null, false));
   }

   @NonNull
   public static PrepareBinding bind(@NonNull View rootView) {
      int id = R.id.prepareAdContainer;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      // A missing container fails at once with its resource name, rather than later at first use.
      if (adContainer == null) {
         String missingId = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
      // The root must be a RelativeLayout, or the cast throws.
      return new PrepareBinding((RelativeLayout) rootView, adContainer);
   }
}
