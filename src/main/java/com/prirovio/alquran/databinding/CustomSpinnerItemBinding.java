/*
 * Binds the custom_spinner_item layout, which consists of one AppCompatTextView serving as both
 * root and text1. inflate creates that view and passes it to bind, which rejects null and casts
 * it.
 */
package com.prirovio.alquran.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.prirovio.alquran.R;

public final class CustomSpinnerItemBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView text1;

  private CustomSpinnerItemBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only, and attaching waits for the flag check below, so
    // bind always receives the text view itself.
    View root = inflater.inflate(R.layout.custom_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomSpinnerItemBinding bind(@NonNull View rootView) {
    // Fails fast with a named exception, because casting null would succeed and leave both fields
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as text1, so both fields refer to one object; a root that is not an
    // AppCompatTextView fails this cast.
    AppCompatTextView text1 = (AppCompatTextView) rootView;

    return new CustomSpinnerItemBinding((AppCompatTextView) rootView, text1);
  }
}
