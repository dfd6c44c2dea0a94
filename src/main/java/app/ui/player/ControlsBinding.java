/*
 * Wraps the controls view as its LinearLayout root, with no child lookups.
 */
package app.ui.player;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * Binding over the player layout's included controls view (the tool tab bar).
 */
public final class ControlsBinding {
   @NonNull
   private final LinearLayout rootLayout;

   private ControlsBinding(@NonNull LinearLayout rootLayout) {
      this.rootLayout = rootLayout;
   }

   @NonNull
   public LinearLayout getRoot() {
      return rootLayout;
   }

   @NonNull
   public static ControlsBinding bind(@NonNull View rootView) {
      // Only a cast: a root that is not a LinearLayout throws ClassCastException, and no child
      // views are checked.
      return new ControlsBinding((LinearLayout) rootView);
   }
}
