/*
 * Binds the views of the activity_near layout to typed fields, so callers look each one up only
 * once. Both inflate overloads inflate the layout and pass its root to bind. bind finds each of
 * the five required views by id and builds the binding only when all of them are present.
 * Otherwise it throws, naming the first id it did not find. The fields are final and set once in
 * the private constructor, so a binding always refers to views of one inflated tree.
 */
package id.valdemex.dbeacon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.button.MaterialButton;

import id.valdemex.dbeacon.R;

/**
 * Holds the views of the activity_near layout, each looked up once in bind.
 */
public final class ActivityNearBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given view to LinearLayout, so the layout's root must be
   * one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnStartScan;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final ListView listView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtStatus;

  private ActivityNearBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnStartScan,
      @NonNull TextView emptyState, @NonNull ListView listView, @NonNull Toolbar toolbar,
      @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnStartScan = btnStartScan;
    this.emptyState = emptyState;
    this.listView = listView;
    this.toolbar = toolbar;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNearBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no LayoutParams from a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNearBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes become LayoutParams, but attachment is
    // always false here and done by hand below; attachToParent true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.activity_near, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNearBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // A break leaves this block, skips the constructor and reaches the throw with id holding the
    // view not found; lookups run in field order, so the first missing view is the one reported.
    missingId: {
      id = R.id.btnStartScan;
      MaterialButton btnStartScan = ViewBindings.findChildViewById(rootView, id);
      if (btnStartScan == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityNearBinding((LinearLayout) rootView, btnStartScan, emptyState, listView,
          toolbar, txtStatus);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
