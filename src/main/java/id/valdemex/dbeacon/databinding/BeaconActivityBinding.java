/*
 * Holds typed references to the views of the beacon_activity layout so callers can reach them
 * without repeated id lookups. Either inflate overload builds the layout and passes its root to
 * bind. bind looks up all fifteen required child ids in a fixed order, stops at the first one that
 * is absent, and throws with that id's resource name. Only when every view is found does it call
 * the private constructor. The resulting object never changes, and getRoot returns the
 * CoordinatorLayout that bind was given.
 */
package id.valdemex.dbeacon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import id.valdemex.dbeacon.R;

public final class BeaconActivityBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and exposed only through getRoot, whose return type fixes it
   * as a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button btnLoadMore;

  @NonNull
  public final CardView btnMapCard;

  @NonNull
  public final CardView btnNearCard;

  @NonNull
  public final CardView btnPlayCard;

  @NonNull
  public final ImageView btnPlayIcon;

  @NonNull
  public final CardView btnSettingCard;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView ivProfile;

  @NonNull
  public final ProgressBar newsProgressBar;

  @NonNull
  public final RecyclerView rvNews;

  @NonNull
  public final Spinner spinnerCategory;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtNoNews;

  @NonNull
  public final TextView txtPlay;

  @NonNull
  public final TextView txtVersion;

  /**
   * Private, so instances come only from bind, which has already proven every argument non-null
   * before calling here.
   */
  private BeaconActivityBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnLoadMore,
      @NonNull CardView btnMapCard, @NonNull CardView btnNearCard, @NonNull CardView btnPlayCard,
      @NonNull ImageView btnPlayIcon, @NonNull CardView btnSettingCard, @NonNull ImageView imgLogo,
      @NonNull ImageView ivProfile, @NonNull ProgressBar newsProgressBar,
      @NonNull RecyclerView rvNews, @NonNull Spinner spinnerCategory, @NonNull Toolbar toolbar,
      @NonNull TextView txtNoNews, @NonNull TextView txtPlay, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnLoadMore = btnLoadMore;
    this.btnMapCard = btnMapCard;
    this.btnNearCard = btnNearCard;
    this.btnPlayCard = btnPlayCard;
    this.btnPlayIcon = btnPlayIcon;
    this.btnSettingCard = btnSettingCard;
    this.imgLogo = imgLogo;
    this.ivProfile = ivProfile;
    this.newsProgressBar = newsProgressBar;
    this.rvNews = rvNews;
    this.spinnerCategory = spinnerCategory;
    this.toolbar = toolbar;
    this.txtNoNews = txtNoNews;
    this.txtPlay = txtPlay;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached; the caller must place getRoot somewhere itself.
   */
  @NonNull
  public static BeaconActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is handed to the inflater only so it can derive layout params, always with attach
   * false, and the root is added here when attachToParent is true. In that case parent must be
   * non-null or addView throws a NullPointerException.
   */
  @NonNull
  public static BeaconActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.beacon_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already inflated view tree whose root is a CoordinatorLayout holding these ids. A
   * root of another type fails the cast with a ClassCastException, but only after all lookups
   * succeed.
   */
  @NonNull
  public static BeaconActivityBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // The labeled block works as a jump: each failed lookup breaks past the return to the throw
    // below, with id still holding the view that was missing. Example: btnLoadMore is found,
    // btn_map_card returns null, so id equals R.id.btn_map_card, the message names it, and
    // btn_near_card onward are never searched. Only the first missing view is reported.
    missingId: {
      id = R.id.btnLoadMore;
      Button btnLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadMore == null) {
        break missingId;
      }

      id = R.id.btn_map_card;
      CardView btnMapCard = ViewBindings.findChildViewById(rootView, id);
      if (btnMapCard == null) {
        break missingId;
      }

      id = R.id.btn_near_card;
      CardView btnNearCard = ViewBindings.findChildViewById(rootView, id);
      if (btnNearCard == null) {
        break missingId;
      }

      id = R.id.btn_play_card;
      CardView btnPlayCard = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayCard == null) {
        break missingId;
      }

      id = R.id.btn_play_icon;
      ImageView btnPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayIcon == null) {
        break missingId;
      }

      id = R.id.btn_setting_card;
      CardView btnSettingCard = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingCard == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.ivProfile;
      ImageView ivProfile = ViewBindings.findChildViewById(rootView, id);
      if (ivProfile == null) {
        break missingId;
      }

      id = R.id.newsProgressBar;
      ProgressBar newsProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (newsProgressBar == null) {
        break missingId;
      }

      id = R.id.rvNews;
      RecyclerView rvNews = ViewBindings.findChildViewById(rootView, id);
      if (rvNews == null) {
        break missingId;
      }

      id = R.id.spinnerCategory;
      Spinner spinnerCategory = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCategory == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtNoNews;
      TextView txtNoNews = ViewBindings.findChildViewById(rootView, id);
      if (txtNoNews == null) {
        break missingId;
      }

      id = R.id.txt_play;
      TextView txtPlay = ViewBindings.findChildViewById(rootView, id);
      if (txtPlay == null) {
        break missingId;
      }

      id = R.id.txt_version;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // This cast is the only check on the root's type.
      return new BeaconActivityBinding((CoordinatorLayout) rootView, btnLoadMore, btnMapCard,
          btnNearCard, btnPlayCard, btnPlayIcon, btnSettingCard, imgLogo, ivProfile,
          newsProgressBar, rvNews, spinnerCategory, toolbar, txtNoNews, txtPlay, txtVersion);
    }
    // Reached only through a break. getResourceName turns the int id into its package:type/entry
    // name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
