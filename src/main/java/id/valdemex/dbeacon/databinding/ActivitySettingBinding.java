/*
 * Binds the views of the activity_setting layout to typed final fields, so callers need no
 * repeated lookups. Both inflate overloads inflate the layout and pass its root to bind. bind
 * finds each of the twelve required views by id and calls the private constructor only when every
 * one is present. Otherwise it throws, naming the first id it did not find. A binding therefore
 * never holds a null view, and all its fields come from one inflated tree.
 */
package id.valdemex.dbeacon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import id.valdemex.dbeacon.R;

/**
 * Holds the views of the activity_setting layout, each looked up once in bind.
 */
public final class ActivitySettingBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given view to LinearLayout, so the layout's root must be
   * one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnOpenTts;

  @NonNull
  public final Button btnPreview;

  @NonNull
  public final Button btnSave;

  /**
   * lHujan, lKeluar and lMasuk are separate required views from txtHujan, txtKeluar and txtMasuk;
   * each of the six is looked up and checked on its own.
   */
  @NonNull
  public final TextInputLayout lHujan;

  @NonNull
  public final TextInputLayout lKeluar;

  @NonNull
  public final TextInputLayout lMasuk;

  @NonNull
  public final Spinner spinnerVoices;

  @NonNull
  public final SwitchCompat swWeather;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextInputEditText txtHujan;

  @NonNull
  public final TextInputEditText txtKeluar;

  @NonNull
  public final TextInputEditText txtMasuk;

  private ActivitySettingBinding(@NonNull LinearLayout rootView, @NonNull Button btnOpenTts,
      @NonNull Button btnPreview, @NonNull Button btnSave, @NonNull TextInputLayout lHujan,
      @NonNull TextInputLayout lKeluar, @NonNull TextInputLayout lMasuk,
      @NonNull Spinner spinnerVoices, @NonNull SwitchCompat swWeather, @NonNull Toolbar toolbar,
      @NonNull TextInputEditText txtHujan, @NonNull TextInputEditText txtKeluar,
      @NonNull TextInputEditText txtMasuk) {
    this.rootView = rootView;
    this.btnOpenTts = btnOpenTts;
    this.btnPreview = btnPreview;
    this.btnSave = btnSave;
    this.lHujan = lHujan;
    this.lKeluar = lKeluar;
    this.lMasuk = lMasuk;
    this.spinnerVoices = spinnerVoices;
    this.swWeather = swWeather;
    this.toolbar = toolbar;
    this.txtHujan = txtHujan;
    this.txtKeluar = txtKeluar;
    this.txtMasuk = txtMasuk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no LayoutParams from a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes become LayoutParams; attachment is
    // always false here and done by hand below, and attachToParent true with a null parent throws
    // at addView.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this block to the throw below, with id still set to the
    // view not found. Lookups run in field order, so if both btnSave and txtMasuk are missing,
    // btnSave is reported.
    missingId: {
      id = R.id.btnOpenTts;
      Button btnOpenTts = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenTts == null) {
        break missingId;
      }

      id = R.id.btnPreview;
      Button btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // Each lookup's variable type must match the view in the layout; findChildViewById returns
      // it without a check here, so a mismatch fails with a ClassCastException at this assignment.
      id = R.id.lHujan;
      TextInputLayout lHujan = ViewBindings.findChildViewById(rootView, id);
      if (lHujan == null) {
        break missingId;
      }

      id = R.id.lKeluar;
      TextInputLayout lKeluar = ViewBindings.findChildViewById(rootView, id);
      if (lKeluar == null) {
        break missingId;
      }

      id = R.id.lMasuk;
      TextInputLayout lMasuk = ViewBindings.findChildViewById(rootView, id);
      if (lMasuk == null) {
        break missingId;
      }

      id = R.id.spinnerVoices;
      Spinner spinnerVoices = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVoices == null) {
        break missingId;
      }

      id = R.id.swWeather;
      SwitchCompat swWeather = ViewBindings.findChildViewById(rootView, id);
      if (swWeather == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The three text fields come last, so a missing one is reported only when all nine earlier
      // views were found.
      id = R.id.txtHujan;
      TextInputEditText txtHujan = ViewBindings.findChildViewById(rootView, id);
      if (txtHujan == null) {
        break missingId;
      }

      id = R.id.txtKeluar;
      TextInputEditText txtKeluar = ViewBindings.findChildViewById(rootView, id);
      if (txtKeluar == null) {
        break missingId;
      }

      id = R.id.txtMasuk;
      TextInputEditText txtMasuk = ViewBindings.findChildViewById(rootView, id);
      if (txtMasuk == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned a view; a root that is not a LinearLayout
      // throws ClassCastException at this cast.
      return new ActivitySettingBinding((LinearLayout) rootView, btnOpenTts, btnPreview, btnSave,
          lHujan, lKeluar, lMasuk, spinnerVoices, swWeather, toolbar, txtHujan, txtKeluar,
          txtMasuk);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
