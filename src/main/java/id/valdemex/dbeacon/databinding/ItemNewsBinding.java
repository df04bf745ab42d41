/*
 * Binds the four views of the item_news layout, an image and three text views under a CardView
 * root, to typed final fields. inflate creates the layout and calls bind, which checks each id in
 * order and throws on the first absent one. Otherwise it builds a binding whose fields never
 * change.
 */
package id.valdemex.dbeacon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import id.valdemex.dbeacon.R;

public final class ItemNewsBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivNewsImage;

  @NonNull
  public final TextView tvNewsExcerpt;

  @NonNull
  public final TextView tvNewsMeta;

  @NonNull
  public final TextView tvNewsTitle;

  /**
   * Private, so every instance has passed the null checks in bind.
   */
  private ItemNewsBinding(@NonNull CardView rootView, @NonNull ImageView ivNewsImage,
      @NonNull TextView tvNewsExcerpt, @NonNull TextView tvNewsMeta,
      @NonNull TextView tvNewsTitle) {
    this.rootView = rootView;
    this.ivNewsImage = ivNewsImage;
    this.tvNewsExcerpt = tvNewsExcerpt;
    this.tvNewsMeta = tvNewsMeta;
    this.tvNewsTitle = tvNewsTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is added with addView
   * here rather than by the inflater.
   */
  @NonNull
  public static ItemNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNewsBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // Breaking out leaves id set to the view that failed. Example: a layout lacking tvNewsMeta
    // stops here with that id, and tvNewsTitle is never looked up.
    missingId: {
      id = R.id.ivNewsImage;
      ImageView ivNewsImage = ViewBindings.findChildViewById(rootView, id);
      if (ivNewsImage == null) {
        break missingId;
      }

      id = R.id.tvNewsExcerpt;
      TextView tvNewsExcerpt = ViewBindings.findChildViewById(rootView, id);
      if (tvNewsExcerpt == null) {
        break missingId;
      }

      id = R.id.tvNewsMeta;
      TextView tvNewsMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvNewsMeta == null) {
        break missingId;
      }

      id = R.id.tvNewsTitle;
      TextView tvNewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNewsTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CardView.
      return new ItemNewsBinding((CardView) rootView, ivNewsImage, tvNewsExcerpt, tvNewsMeta,
          tvNewsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
