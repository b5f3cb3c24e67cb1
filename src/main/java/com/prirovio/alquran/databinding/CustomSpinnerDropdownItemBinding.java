/*
 * Binds the custom_spinner_dropdown_item layout, whose root is itself an AppCompatCheckedTextView.
 * The single field text1 and getRoot therefore return the same view, and bind only checks and
 * casts the root.
 */
package com.prirovio.alquran.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.viewbinding.ViewBinding;

import com.prirovio.alquran.R;

public final class CustomSpinnerDropdownItemBinding implements ViewBinding {
  @NonNull
  private final AppCompatCheckedTextView rootView;

  @NonNull
  public final AppCompatCheckedTextView text1;

  private CustomSpinnerDropdownItemBinding(@NonNull AppCompatCheckedTextView rootView,
      @NonNull AppCompatCheckedTextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public AppCompatCheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomSpinnerDropdownItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomSpinnerDropdownItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params; attaching is a separate step, so the root
    // is what gets bound.
    View root = inflater.inflate(R.layout.custom_spinner_dropdown_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomSpinnerDropdownItemBinding bind(@NonNull View rootView) {
    // The annotation does not stop a null at run time, so this check throws with the parameter
    // name instead of building a binding that holds null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is needed because the root is the checked text view itself. A root of any
    // other type throws ClassCastException here.
    AppCompatCheckedTextView text1 = (AppCompatCheckedTextView) rootView;

    return new CustomSpinnerDropdownItemBinding((AppCompatCheckedTextView) rootView, text1);
  }
}
