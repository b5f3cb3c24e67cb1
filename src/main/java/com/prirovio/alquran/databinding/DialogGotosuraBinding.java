/*
 * Binds the dialog_gotosura layout: a RelativeLayout root holding an AppCompatEditText, an
 * AppCompatTextView and an AppCompatSpinner, exposed as editAya, infoAyaGoto and spinnerSura.
 * inflate creates the tree and passes it to bind. bind finds the three children by id and
 * constructs the binding only when all of them are present, so the fields are never null on an
 * instance.
 */
package com.prirovio.alquran.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prirovio.alquran.R;

public final class DialogGotosuraBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatEditText editAya;

  @NonNull
  public final AppCompatTextView infoAyaGoto;

  @NonNull
  public final AppCompatSpinner spinnerSura;

  private DialogGotosuraBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatEditText editAya, @NonNull AppCompatTextView infoAyaGoto,
      @NonNull AppCompatSpinner spinnerSura) {
    this.rootView = rootView;
    this.editAya = editAya;
    this.infoAyaGoto = infoAyaGoto;
    this.spinnerSura = spinnerSura;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGotosuraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGotosuraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params, and false stops the inflater from attaching, so the
    // RelativeLayout root is what bind receives.
    View root = inflater.inflate(R.layout.dialog_gotosura, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGotosuraBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing child view can be reported below.
    int id;
    // Children are searched in order edit_aya, info_aya_goto, spinner_sura, and the first one not
    // found breaks out with id still set to it. For example, a layout lacking info_aya_goto
    // reports that id even if spinner_sura is missing as well.
    missingId: {
      id = R.id.edit_aya;
      AppCompatEditText editAya = ViewBindings.findChildViewById(rootView, id);
      if (editAya == null) {
        break missingId;
      }

      id = R.id.info_aya_goto;
      AppCompatTextView infoAyaGoto = ViewBindings.findChildViewById(rootView, id);
      if (infoAyaGoto == null) {
        break missingId;
      }

      id = R.id.spinner_sura;
      AppCompatSpinner spinnerSura = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSura == null) {
        break missingId;
      }

      // The layout's root must be a RelativeLayout, or this cast throws ClassCastException.
      return new DialogGotosuraBinding((RelativeLayout) rootView, editAya, infoAyaGoto,
          spinnerSura);
    }
    // Converts the numeric id into its resource name so that the exception identifies the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
