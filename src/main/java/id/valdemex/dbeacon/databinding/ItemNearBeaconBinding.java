/*
 * Binds the seven views of the item_near_beacon layout, whose root is a MaterialCardView, to typed
 * final fields. The inflate overloads create the layout and delegate to bind. bind searches each
 * required id in turn, throws at the first missing one, and otherwise builds an immutable binding
 * whose getRoot returns the card.
 */
package id.valdemex.dbeacon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import id.valdemex.dbeacon.R;

public final class ItemNearBeaconBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView imgRssi;

  @NonNull
  public final ImageView imgSaved;

  @NonNull
  public final TextView txtMac;

  @NonNull
  public final TextView txtMajorMinor;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtRssi;

  @NonNull
  public final TextView txtUuid;

  /**
   * Reachable only from bind, after every view lookup has returned non-null.
   */
  private ItemNearBeaconBinding(@NonNull MaterialCardView rootView, @NonNull ImageView imgRssi,
      @NonNull ImageView imgSaved, @NonNull TextView txtMac, @NonNull TextView txtMajorMinor,
      @NonNull TextView txtName, @NonNull TextView txtRssi, @NonNull TextView txtUuid) {
    this.rootView = rootView;
    this.imgRssi = imgRssi;
    this.imgSaved = imgSaved;
    this.txtMac = txtMac;
    this.txtMajorMinor = txtMajorMinor;
    this.txtName = txtName;
    this.txtRssi = txtRssi;
    this.txtUuid = txtUuid;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNearBeaconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then calls addView itself only when attachToParent is true; a true
   * flag with a null parent fails with a NullPointerException.
   */
  @NonNull
  public static ItemNearBeaconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_near_beacon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root view must be a MaterialCardView, or the cast before the constructor throws a
   * ClassCastException.
   */
  @NonNull
  public static ItemNearBeaconBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block, skipping the return. Example: if imgRssi and
    // imgSaved are found but txtMac is null, id is left at R.id.txtMac, txtMajorMinor and the rest
    // are not searched, and the exception names txtMac.
    missingId: {
      id = R.id.imgRssi;
      ImageView imgRssi = ViewBindings.findChildViewById(rootView, id);
      if (imgRssi == null) {
        break missingId;
      }

      id = R.id.imgSaved;
      ImageView imgSaved = ViewBindings.findChildViewById(rootView, id);
      if (imgSaved == null) {
        break missingId;
      }

      id = R.id.txtMac;
      TextView txtMac = ViewBindings.findChildViewById(rootView, id);
      if (txtMac == null) {
        break missingId;
      }

      id = R.id.txtMajorMinor;
      TextView txtMajorMinor = ViewBindings.findChildViewById(rootView, id);
      if (txtMajorMinor == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txtRssi;
      TextView txtRssi = ViewBindings.findChildViewById(rootView, id);
      if (txtRssi == null) {
        break missingId;
      }

      id = R.id.txtUuid;
      TextView txtUuid = ViewBindings.findChildViewById(rootView, id);
      if (txtUuid == null) {
        break missingId;
      }

      return new ItemNearBeaconBinding((MaterialCardView) rootView, imgRssi, imgSaved, txtMac,
          txtMajorMinor, txtName, txtRssi, txtUuid);
    }
    // Only reached by a break; the id's resource name makes the message point at the exact missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
