/*
 * Holds direct references to the views of one inflated player layout, so callers reach each widget
 * without repeated lookups. inflate builds the view tree from LayoutIds.player, optionally
 * attaches it to a parent, and hands the root to bind; bind can also be called on a tree built
 * elsewhere. bind looks up every required child by its ViewIds constant and stops at the first one
 * that is absent. Otherwise it passes all of them to the private constructor, which only stores
 * them in final fields, and it wraps the nested controls view in its own ControlsBinding. A failed
 * lookup ends in a NullPointerException that names the missing view's resource.
 */
package app.ui.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import app.image.LayoutIds;
import app.image.ViewIds;

/**
 * Every field is final and set once by the private constructor, so an instance can only come from
 * inflate or bind. Its references keep pointing at the same view objects for its whole life.
 */
public final class PlayerBinding {
   /**
    * Private root of the bound tree: bind passes the view it was given, cast to RelativeLayout,
    * and getRoot is the only way to read it from outside.
    */
   @NonNull
   private final RelativeLayout rootLayout;

   /**
    * Receives bind's local rootLayout, which is the same cast rootView, so this public field and
    * getRoot return one object; it is not a separate child found by id.
    */
   @NonNull
   public final RelativeLayout contentLayout;

   @NonNull
   public final RelativeLayout headerLayout;

   @NonNull
   public final RelativeLayout titleLayout;

   /**
    * Typed LinearLayout, unlike most containers here. The generic lookup result is cast to this
    * type on assignment in bind, so the view under ViewIds.controls_layout must be a LinearLayout
    * or binding fails with ClassCastException.
    */
   @NonNull
   public final LinearLayout controlsLayout;

   @NonNull
   public final RelativeLayout progressLayout;

   @NonNull
   public final LinearLayout leftPanel;

   @NonNull
   public final LinearLayout rightPanel;

   @NonNull
   public final RelativeLayout bottomLayout;

   @NonNull
   public final RelativeLayout overlayLayout;

   /**
    * The view field types come from the locals in bind; changing a type here means changing the
    * matching local and constructor parameter together.
    */
   @NonNull
   public final ImageView coverImage;

   @NonNull
   public final TextView titleText;

   @NonNull
   public final ImageView prevButton;

   @NonNull
   public final ImageView playButton;

   @NonNull
   public final ImageView nextButton;

   @NonNull
   public final ImageView shuffleButton;

   @NonNull
   public final ImageView repeatButton;

   @NonNull
   public final ImageView favoriteButton;

   @NonNull
   public final TextView elapsedText;

   @NonNull
   public final TextView durationText;

   @NonNull
   public final TextView artistText;

   @NonNull
   public final TextView albumText;

   @NonNull
   public final TextView lyricsText;

   @NonNull
   public final TextView queueText;

   @NonNull
   public final RelativeLayout seekLayout;

   @NonNull
   public final RelativeLayout volumeLayout;

   @NonNull
   public final HorizontalScrollView tabScroll;

   /**
    * The five tab icons and five tab labels are separate fields, each with its own id; nothing
    * here groups them into arrays, so code that walks them must name each one.
    */
   @NonNull
   public final ImageView tabIconOne;

   @NonNull
   public final ImageView tabIconTwo;

   @NonNull
   public final ImageView tabIconThree;

   @NonNull
   public final ImageView tabIconFour;

   @NonNull
   public final ImageView tabIconFive;

   @NonNull
   public final TextView tabLabelOne;

   @NonNull
   public final TextView tabLabelTwo;

   @NonNull
   public final TextView tabLabelThree;

   @NonNull
   public final TextView tabLabelFour;

   @NonNull
   public final TextView tabLabelFive;

   @NonNull
   public final ImageView menuIcon;

   @NonNull
   public final ImageView shareButton;

   @NonNull
   public final ImageView downloadButton;

   @NonNull
   public final ImageView moreButton;

   /**
    * One of four SeekBar fields, with brightnessBar, volumeBar and speedBar; each is found through
    * its own ViewIds constant in bind.
    */
   @NonNull
   public final SeekBar seekBar;

   @NonNull
   public final TextView statusText;

   @NonNull
   public final RelativeLayout chipHolder;

   @NonNull
   public final RelativeLayout extraLayout;

   @NonNull
   public final HorizontalScrollView chipScroll;

   @NonNull
   public final RelativeLayout chipLayout;

   @NonNull
   public final ImageView thumbOne;

   @NonNull
   public final ImageView thumbTwo;

   @NonNull
   public final ImageView thumbThree;

   @NonNull
   public final TextView subtitleText;

   @NonNull
   public final TextView captionText;

   @NonNull
   public final TextView hintText;

   @NonNull
   public final RelativeLayout emptyLayout;

   @NonNull
   public final TextView emptyText;

   /**
    * The only ProgressBar field; its lookup follows the same first-missing-wins rule as every
    * other view.
    */
   @NonNull
   public final ProgressBar loadingSpinner;

   @NonNull
   public final ImageView iconOne;

   @NonNull
   public final ImageView iconTwo;

   @NonNull
   public final ImageView iconThree;

   @NonNull
   public final ImageView iconFour;

   @NonNull
   public final SeekBar brightnessBar;

   @NonNull
   public final SeekBar volumeBar;

   @NonNull
   public final SeekBar speedBar;

   /**
    * Not a view but a nested binding: bind finds the child under ViewIds.controls as a plain View
    * and passes it to ControlsBinding.bind, keeping that call's result here.
    */
   @NonNull
   public final ControlsBinding controlsBinding;

   @NonNull
   public final RelativeLayout bottomSheetLayout;

   @NonNull
   public final RelativeLayout sheetLayout;

   @NonNull
   public final RelativeLayout panelLayout;

   @NonNull
   public final RelativeLayout drawerLayout;

   @NonNull
   public final TextView labelOne;

   @NonNull
   public final TextView labelTwo;

   @NonNull
   public final TextView labelThree;

   @NonNull
   public final TextView labelFour;

   @NonNull
   public final TextView labelFive;

   @NonNull
   public final RelativeLayout editAdsSpace;

   /**
    * Found under ViewIds.edit_ad_container, an id whose name differs from this field's, so search
    * the layout for that id when changing it.
    */
   @NonNull
   public final RelativeLayout adViewContainer;

   /**
    * Stores its arguments in order with no checks of its own. Argument order must match the call
    * at the end of bind exactly: many parameters share a type, so a swapped pair would still
    * compile and bind the wrong view to a field.
    */
   private PlayerBinding(@NonNull RelativeLayout rootLayout,
         @NonNull RelativeLayout contentLayout, @NonNull RelativeLayout headerLayout,
         @NonNull RelativeLayout titleLayout, @NonNull LinearLayout controlsLayout,
         @NonNull RelativeLayout progressLayout, @NonNull LinearLayout leftPanel,
         @NonNull LinearLayout rightPanel, @NonNull RelativeLayout bottomLayout,
         @NonNull RelativeLayout overlayLayout, @NonNull ImageView coverImage,
         @NonNull TextView titleText, @NonNull ImageView prevButton, @NonNull ImageView playButton,
         @NonNull ImageView nextButton, @NonNull ImageView shuffleButton,
         @NonNull ImageView repeatButton, @NonNull ImageView favoriteButton,
         @NonNull TextView elapsedText, @NonNull TextView durationText, @NonNull TextView artistText,
         @NonNull TextView albumText, @NonNull TextView lyricsText, @NonNull TextView queueText,
         @NonNull RelativeLayout seekLayout, @NonNull RelativeLayout volumeLayout,
         @NonNull HorizontalScrollView tabScroll, @NonNull ImageView tabIconOne,
         @NonNull ImageView tabIconTwo, @NonNull ImageView tabIconThree,
         @NonNull ImageView tabIconFour, @NonNull ImageView tabIconFive, @NonNull TextView tabLabelOne,
         @NonNull TextView tabLabelTwo, @NonNull TextView tabLabelThree,
         @NonNull TextView tabLabelFour, @NonNull TextView tabLabelFive, @NonNull ImageView menuIcon,
         @NonNull ImageView shareButton, @NonNull ImageView downloadButton,
         @NonNull ImageView moreButton, @NonNull SeekBar seekBar, @NonNull TextView statusText,
         @NonNull RelativeLayout chipHolder, @NonNull RelativeLayout extraLayout,
         @NonNull HorizontalScrollView chipScroll, @NonNull RelativeLayout chipLayout,
         @NonNull ImageView thumbOne, @NonNull ImageView thumbTwo, @NonNull ImageView thumbThree,
         @NonNull TextView subtitleText, @NonNull TextView captionText, @NonNull TextView hintText,
         @NonNull RelativeLayout emptyLayout, @NonNull TextView emptyText,
         @NonNull ProgressBar loadingSpinner, @NonNull ImageView iconOne, @NonNull ImageView iconTwo,
         @NonNull ImageView iconThree, @NonNull ImageView iconFour, @NonNull SeekBar brightnessBar,
         @NonNull SeekBar volumeBar, @NonNull SeekBar speedBar,
         @NonNull ControlsBinding controlsBinding, @NonNull RelativeLayout bottomSheetLayout,
         @NonNull RelativeLayout sheetLayout, @NonNull RelativeLayout panelLayout,
         @NonNull RelativeLayout drawerLayout, @NonNull TextView labelOne,
         @NonNull TextView labelTwo, @NonNull TextView labelThree, @NonNull TextView labelFour,
         @NonNull TextView labelFive, @NonNull RelativeLayout editAdsSpace,
         @NonNull RelativeLayout adViewContainer) {
      this.rootLayout = rootLayout;
      this.contentLayout = contentLayout;
      this.headerLayout = headerLayout;
      this.titleLayout = titleLayout;
      this.controlsLayout = controlsLayout;
      this.progressLayout = progressLayout;
      this.leftPanel = leftPanel;
      this.rightPanel = rightPanel;
      this.bottomLayout = bottomLayout;
      this.overlayLayout = overlayLayout;
      this.coverImage = coverImage;
      this.titleText = titleText;
      this.prevButton = prevButton;
      this.playButton = playButton;
      this.nextButton = nextButton;
      this.shuffleButton = shuffleButton;
      this.repeatButton = repeatButton;
      this.favoriteButton = favoriteButton;
      this.elapsedText = elapsedText;
      this.durationText = durationText;
      this.artistText = artistText;
      this.albumText = albumText;
      this.lyricsText = lyricsText;
      this.queueText = queueText;
      this.seekLayout = seekLayout;
      this.volumeLayout = volumeLayout;
      this.tabScroll = tabScroll;
      this.tabIconOne = tabIconOne;
      this.tabIconTwo = tabIconTwo;
      this.tabIconThree = tabIconThree;
      this.tabIconFour = tabIconFour;
      this.tabIconFive = tabIconFive;
      this.tabLabelOne = tabLabelOne;
      this.tabLabelTwo = tabLabelTwo;
      this.tabLabelThree = tabLabelThree;
      this.tabLabelFour = tabLabelFour;
      this.tabLabelFive = tabLabelFive;
      this.menuIcon = menuIcon;
      this.shareButton = shareButton;
      this.downloadButton = downloadButton;
      this.moreButton = moreButton;
      this.seekBar = seekBar;
      this.statusText = statusText;
      this.chipHolder = chipHolder;
      this.extraLayout = extraLayout;
      this.chipScroll = chipScroll;
      this.chipLayout = chipLayout;
      this.thumbOne = thumbOne;
      this.thumbTwo = thumbTwo;
      this.thumbThree = thumbThree;
      this.subtitleText = subtitleText;
      this.captionText = captionText;
      this.hintText = hintText;
      this.emptyLayout = emptyLayout;
      this.emptyText = emptyText;
      this.loadingSpinner = loadingSpinner;
      this.iconOne = iconOne;
      this.iconTwo = iconTwo;
      this.iconThree = iconThree;
      this.iconFour = iconFour;
      this.brightnessBar = brightnessBar;
      this.volumeBar = volumeBar;
      this.speedBar = speedBar;
      this.controlsBinding = controlsBinding;
      this.bottomSheetLayout = bottomSheetLayout;
      this.sheetLayout = sheetLayout;
      this.panelLayout = panelLayout;
      this.drawerLayout = drawerLayout;
      this.labelOne = labelOne;
      this.labelTwo = labelTwo;
      this.labelThree = labelThree;
      this.labelFour = labelFour;
      this.labelFive = labelFive;
      this.editAdsSpace = editAdsSpace;
      this.adViewContainer = adViewContainer;
   }

   /**
    * Returns the view bind was called with, already typed as RelativeLayout; for inflate callers
    * that is the freshly inflated root.
    */
   @NonNull
   public RelativeLayout getRoot() {
      return rootLayout;
   }

   @NonNull
   public static PlayerBinding inflate(@NonNull LayoutInflater inflater) {
      // With no parent the inflater has no container to build layout params from, so the root's
      // own layout attributes are not turned into params until the caller places it somewhere.
      return inflate(inflater, null, false);
   }

   /**
    * parent may be null only when attachToParent is false, because the attach step calls addView
    * on parent directly.
    */
   @NonNull
   public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
         boolean attachToParent) {
      // Inflates with attachToRoot false even when attaching is wanted. A non-null parent still
      // lets the inflater build layout params from it, and the return value is the new root rather
      // than the parent, which is what bind needs.
      View root = inflater.inflate(LayoutIds.player, parent, false);
      if (attachToParent) {
        // Attaching happens before bind, so if bind then throws, the inflated tree stays attached
        // to parent.
        parent.addView(root);
      }
      // The tree is handed to the same bind that external callers use, so both paths apply the
      // same lookup rules.
      return bind(root);
   }

   /**
    * rootView must be a RelativeLayout, and each child must have the type its local expects.
    * Example: if header_layout and title_layout exist but controls_layout does not, id holds
    * ViewIds.controls_layout when the block exits, and the message names that resource.
    */
   @NonNull
   public static PlayerBinding bind(@NonNull View rootView) {
      // Each required child is looked up in turn; the first missing one is reported by its resource name.
      int id;
      // The labeled block gives one exit: every failed check breaks to the code after it, and id,
      // set just before each lookup, still holds the value that failed. The success path returns
      // from inside the block, so the throw below runs only after a break.
      missingId: {
        // The cast comes first, so a root of another type fails here with ClassCastException
        // before any child is looked up.
        RelativeLayout rootLayout = (RelativeLayout) rootView;

        id = ViewIds.header_layout;
        // findChildViewById searches the descendants of rootView, not rootView itself, so a root
        // carrying this id would not satisfy the lookup.
        RelativeLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
        if (headerLayout == null) {
          break missingId;
        }

        id = ViewIds.title_layout;
        RelativeLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
        if (titleLayout == null) {
          break missingId;
        }

        id = ViewIds.controls_layout;
        LinearLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
        if (controlsLayout == null) {
          break missingId;
        }

        id = ViewIds.progress_layout;
        RelativeLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
        if (progressLayout == null) {
          break missingId;
        }

        id = ViewIds.left_panel;
        LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
        if (leftPanel == null) {
          break missingId;
        }

        id = ViewIds.right_panel;
        LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
        if (rightPanel == null) {
          break missingId;
        }

        id = ViewIds.bottom_layout;
        RelativeLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
        if (bottomLayout == null) {
          break missingId;
        }

        id = ViewIds.overlay_layout;
        RelativeLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
        if (overlayLayout == null) {
          break missingId;
        }

        id = ViewIds.cover_image;
        ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
        if (coverImage == null) {
          break missingId;
        }

        id = ViewIds.title_text;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
          break missingId;
        }

        id = ViewIds.prev_button;
        ImageView prevButton = ViewBindings.findChildViewById(rootView, id);
        if (prevButton == null) {
          break missingId;
        }

        id = ViewIds.play_button;
        ImageView playButton = ViewBindings.findChildViewById(rootView, id);
        if (playButton == null) {
          break missingId;
        }

        id = ViewIds.next_button;
        ImageView nextButton = ViewBindings.findChildViewById(rootView, id);
        if (nextButton == null) {
          break missingId;
        }

        id = ViewIds.shuffle_button;
        ImageView shuffleButton = ViewBindings.findChildViewById(rootView, id);
        if (shuffleButton == null) {
          break missingId;
        }

        id = ViewIds.repeat_button;
        ImageView repeatButton = ViewBindings.findChildViewById(rootView, id);
        if (repeatButton == null) {
          break missingId;
        }

        id = ViewIds.favorite_button;
        ImageView favoriteButton = ViewBindings.findChildViewById(rootView, id);
        if (favoriteButton == null) {
          break missingId;
        }

        id = ViewIds.elapsed_text;
        TextView elapsedText = ViewBindings.findChildViewById(rootView, id);
        if (elapsedText == null) {
          break missingId;
        }

        id = ViewIds.duration_text;
        TextView durationText = ViewBindings.findChildViewById(rootView, id);
        if (durationText == null) {
          break missingId;
        }

        id = ViewIds.artist_text;
        TextView artistText = ViewBindings.findChildViewById(rootView, id);
        if (artistText == null) {
          break missingId;
        }

        id = ViewIds.album_text;
        TextView albumText = ViewBindings.findChildViewById(rootView, id);
        if (albumText == null) {
          break missingId;
        }

        id = ViewIds.lyrics_text;
        TextView lyricsText = ViewBindings.findChildViewById(rootView, id);
        if (lyricsText == null) {
          break missingId;
        }

        id = ViewIds.queue_text;
        TextView queueText = ViewBindings.findChildViewById(rootView, id);
        if (queueText == null) {
          break missingId;
        }

        id = ViewIds.seek_layout;
        RelativeLayout seekLayout = ViewBindings.findChildViewById(rootView, id);
        if (seekLayout == null) {
          break missingId;
        }

        id = ViewIds.volume_layout;
        RelativeLayout volumeLayout = ViewBindings.findChildViewById(rootView, id);
        if (volumeLayout == null) {
          break missingId;
        }

        id = ViewIds.tab_scroll;
        HorizontalScrollView tabScroll = ViewBindings.findChildViewById(rootView, id);
        if (tabScroll == null) {
          break missingId;
        }

        // Lookups run in the same order as the constructor parameters. When several views are
        // missing, only the earliest in this sequence is reported, so supplying one may reveal the
        // next.
        id = ViewIds.tab_icon_one;
        ImageView tabIconOne = ViewBindings.findChildViewById(rootView, id);
        if (tabIconOne == null) {
          break missingId;
        }

        id = ViewIds.tab_icon_two;
        ImageView tabIconTwo = ViewBindings.findChildViewById(rootView, id);
        if (tabIconTwo == null) {
          break missingId;
        }

        id = ViewIds.tab_icon_three;
        ImageView tabIconThree = ViewBindings.findChildViewById(rootView, id);
        if (tabIconThree == null) {
          break missingId;
        }

        id = ViewIds.tab_icon_four;
        ImageView tabIconFour = ViewBindings.findChildViewById(rootView, id);
        if (tabIconFour == null) {
          break missingId;
        }

        id = ViewIds.tab_icon_five;
        ImageView tabIconFive = ViewBindings.findChildViewById(rootView, id);
        if (tabIconFive == null) {
          break missingId;
        }

        id = ViewIds.tab_label_one;
        TextView tabLabelOne = ViewBindings.findChildViewById(rootView, id);
        if (tabLabelOne == null) {
          break missingId;
        }

        id = ViewIds.tab_label_two;
        TextView tabLabelTwo = ViewBindings.findChildViewById(rootView, id);
        if (tabLabelTwo == null) {
          break missingId;
        }

        id = ViewIds.tab_label_three;
        TextView tabLabelThree = ViewBindings.findChildViewById(rootView, id);
        if (tabLabelThree == null) {
          break missingId;
        }

        id = ViewIds.tab_label_four;
        TextView tabLabelFour = ViewBindings.findChildViewById(rootView, id);
        if (tabLabelFour == null) {
          break missingId;
        }

        id = ViewIds.tab_label_five;
        TextView tabLabelFive = ViewBindings.findChildViewById(rootView, id);
        if (tabLabelFive == null) {
          break missingId;
        }

        id = ViewIds.menu_icon;
        ImageView menuIcon = ViewBindings.findChildViewById(rootView, id);
        if (menuIcon == null) {
          break missingId;
        }

        id = ViewIds.share_button;
        ImageView shareButton = ViewBindings.findChildViewById(rootView, id);
        if (shareButton == null) {
          break missingId;
        }

        id = ViewIds.download_button;
        ImageView downloadButton = ViewBindings.findChildViewById(rootView, id);
        if (downloadButton == null) {
          break missingId;
        }

        id = ViewIds.more_button;
        ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
        if (moreButton == null) {
          break missingId;
        }

        id = ViewIds.seek_bar;
        // The search covers the whole subtree, so this SeekBar may sit inside any of the
        // containers found above; nesting does not affect the lookup.
        SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
        if (seekBar == null) {
          break missingId;
        }

        id = ViewIds.status_text;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) {
          break missingId;
        }

        id = ViewIds.chip_holder;
        RelativeLayout chipHolder = ViewBindings.findChildViewById(rootView, id);
        if (chipHolder == null) {
          break missingId;
        }

        id = ViewIds.extra_layout;
        RelativeLayout extraLayout = ViewBindings.findChildViewById(rootView, id);
        if (extraLayout == null) {
          break missingId;
        }

        id = ViewIds.chip_scroll;
        HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
        if (chipScroll == null) {
          break missingId;
        }

        id = ViewIds.chip_layout;
        RelativeLayout chipLayout = ViewBindings.findChildViewById(rootView, id);
        if (chipLayout == null) {
          break missingId;
        }

        id = ViewIds.thumb_one;
        ImageView thumbOne = ViewBindings.findChildViewById(rootView, id);
        if (thumbOne == null) {
          break missingId;
        }

        id = ViewIds.thumb_two;
        ImageView thumbTwo = ViewBindings.findChildViewById(rootView, id);
        if (thumbTwo == null) {
          break missingId;
        }

        id = ViewIds.thumb_three;
        ImageView thumbThree = ViewBindings.findChildViewById(rootView, id);
        if (thumbThree == null) {
          break missingId;
        }

        id = ViewIds.subtitle_text;
        TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
        if (subtitleText == null) {
          break missingId;
        }

        id = ViewIds.caption_text;
        TextView captionText = ViewBindings.findChildViewById(rootView, id);
        if (captionText == null) {
          break missingId;
        }

        id = ViewIds.hint_text;
        TextView hintText = ViewBindings.findChildViewById(rootView, id);
        if (hintText == null) {
          break missingId;
        }

        id = ViewIds.empty_layout;
        RelativeLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
        if (emptyLayout == null) {
          break missingId;
        }

        id = ViewIds.empty_text;
        TextView emptyText = ViewBindings.findChildViewById(rootView, id);
        if (emptyText == null) {
          break missingId;
        }

        id = ViewIds.loading_spinner;
        ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
        if (loadingSpinner == null) {
          break missingId;
        }

        id = ViewIds.icon_one;
        ImageView iconOne = ViewBindings.findChildViewById(rootView, id);
        if (iconOne == null) {
          break missingId;
        }

        id = ViewIds.icon_two;
        ImageView iconTwo = ViewBindings.findChildViewById(rootView, id);
        if (iconTwo == null) {
          break missingId;
        }

        id = ViewIds.icon_three;
        ImageView iconThree = ViewBindings.findChildViewById(rootView, id);
        if (iconThree == null) {
          break missingId;
        }

        id = ViewIds.icon_four;
        ImageView iconFour = ViewBindings.findChildViewById(rootView, id);
        if (iconFour == null) {
          break missingId;
        }

        id = ViewIds.brightness_bar;
        SeekBar brightnessBar = ViewBindings.findChildViewById(rootView, id);
        if (brightnessBar == null) {
          break missingId;
        }

        id = ViewIds.volume_bar;
        SeekBar volumeBar = ViewBindings.findChildViewById(rootView, id);
        if (volumeBar == null) {
          break missingId;
        }

        id = ViewIds.speed_bar;
        SeekBar speedBar = ViewBindings.findChildViewById(rootView, id);
        if (speedBar == null) {
          break missingId;
        }

        id = ViewIds.controls;
        // Looked up as a plain View because only ControlsBinding.bind needs its concrete type. The
        // null check runs first, so a missing controls view is reported here by name.
        View controlsView = ViewBindings.findChildViewById(rootView, id);
        if (controlsView == null) {
          break missingId;
        }
        // Any exception from the nested bind passes straight out of this method; the labeled block
        // reacts only to break, not to thrown exceptions.
        ControlsBinding controlsBinding = ControlsBinding.bind(controlsView);

        id = ViewIds.bottom_sheet_layout;
        RelativeLayout bottomSheetLayout = ViewBindings.findChildViewById(rootView, id);
        if (bottomSheetLayout == null) {
          break missingId;
        }

        id = ViewIds.sheet_layout;
        RelativeLayout sheetLayout = ViewBindings.findChildViewById(rootView, id);
        if (sheetLayout == null) {
          break missingId;
        }

        id = ViewIds.panel_layout;
        RelativeLayout panelLayout = ViewBindings.findChildViewById(rootView, id);
        if (panelLayout == null) {
          break missingId;
        }

        id = ViewIds.drawer_layout;
        RelativeLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
        if (drawerLayout == null) {
          break missingId;
        }

        id = ViewIds.label_one;
        TextView labelOne = ViewBindings.findChildViewById(rootView, id);
        if (labelOne == null) {
          break missingId;
        }

        id = ViewIds.label_two;
        TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
        if (labelTwo == null) {
          break missingId;
        }

        id = ViewIds.label_three;
        TextView labelThree = ViewBindings.findChildViewById(rootView, id);
        if (labelThree == null) {
          break missingId;
        }

        id = ViewIds.label_four;
        TextView labelFour = ViewBindings.findChildViewById(rootView, id);
        if (labelFour == null) {
          break missingId;
        }

        id = ViewIds.label_five;
        TextView labelFive = ViewBindings.findChildViewById(rootView, id);
        if (labelFive == null) {
          break missingId;
        }

        id = ViewIds.edit_ads_space;
        RelativeLayout editAdsSpace = ViewBindings.findChildViewById(rootView, id);
        if (editAdsSpace == null) {
          break missingId;
        }

        // The id constant and the field name differ here; the constructor still receives this
        // local as adViewContainer.
        id = ViewIds.edit_ad_container;
        RelativeLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
        if (adViewContainer == null) {
          break missingId;
        }

        // Reached only when every lookup succeeded. The first two arguments are the same object:
        // the cast rootView fills the private root and the local rootLayout fills contentLayout.
        return new PlayerBinding((RelativeLayout) rootView, rootLayout, headerLayout, titleLayout,
            controlsLayout, progressLayout, leftPanel, rightPanel, bottomLayout, overlayLayout,
            coverImage, titleText, prevButton, playButton, nextButton, shuffleButton, repeatButton,
            favoriteButton, elapsedText, durationText, artistText, albumText, lyricsText, queueText,
            seekLayout, volumeLayout, tabScroll, tabIconOne, tabIconTwo, tabIconThree, tabIconFour,
            tabIconFive, tabLabelOne, tabLabelTwo, tabLabelThree, tabLabelFour, tabLabelFive,
            menuIcon, shareButton, downloadButton, moreButton, seekBar, statusText, chipHolder,
            extraLayout, chipScroll, chipLayout, thumbOne, thumbTwo, thumbThree, subtitleText,
            captionText, hintText, emptyLayout, emptyText, loadingSpinner, iconOne, iconTwo,
            iconThree, iconFour, brightnessBar, volumeBar, speedBar, controlsBinding,
            bottomSheetLayout, sheetLayout, panelLayout, drawerLayout, labelOne, labelTwo,
            labelThree, labelFour, labelFive, editAdsSpace, adViewContainer);
      }
      // getResourceName turns the numeric id into its package:type/name form for the message; it
      // throws Resources.NotFoundException if these resources do not know the id.
      String missingId = rootView.getResources().getResourceName(id);
      // A missing view surfaces as NullPointerException, so callers that want to handle it must
      // catch that class; the message carries the resource name, not the number.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
