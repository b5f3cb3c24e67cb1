/*
 * Binds the bottom_action_aya_light layout to typed fields: a LinearLayout root, five LinearLayout
 * children and one TextView. inflate creates the tree and passes it to bind, and bind can also be
 * called on an existing tree. Children are found by id before the private constructor runs, so an
 * instance never holds a null field.
 */
package com.prirovio.alquran.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prirovio.alquran.R;

public final class BottomActionAyaLightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actBookmark;

  @NonNull
  public final LinearLayout actCopy;

  @NonNull
  public final LinearLayout actLastRead;

  @NonNull
  public final LinearLayout actPlay;

  @NonNull
  public final LinearLayout actShare;

  @NonNull
  public final TextView actTitle;

  private BottomActionAyaLightBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actBookmark, @NonNull LinearLayout actCopy,
      @NonNull LinearLayout actLastRead, @NonNull LinearLayout actPlay,
      @NonNull LinearLayout actShare, @NonNull TextView actTitle) {
    this.rootView = rootView;
    this.actBookmark = actBookmark;
    this.actCopy = actCopy;
    this.actLastRead = actLastRead;
    this.actPlay = actPlay;
    this.actShare = actShare;
    this.actTitle = actTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomActionAyaLightBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there are no container layout params, and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomActionAyaLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root its layout params, while false leaves attaching to the step
    // below. That keeps the bound view the layout root rather than the container the inflater
    // would otherwise return.
    View root = inflater.inflate(R.layout.bottom_action_aya_light, parent, false);
    // Setting attachToParent to true with a null parent throws here, since addView is called on
    // the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomActionAyaLightBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing child view can be reported below.
    int id;
    // Each failed lookup jumps past the return to the error code. Because id is set before each
    // search, it names the first child that was not found. If actPlay and actShare are both
    // missing, only actPlay is reported.
    missingId: {
      id = R.id.actBookmark;
      LinearLayout actBookmark = ViewBindings.findChildViewById(rootView, id);
      if (actBookmark == null) {
        break missingId;
      }

      id = R.id.actCopy;
      LinearLayout actCopy = ViewBindings.findChildViewById(rootView, id);
      if (actCopy == null) {
        break missingId;
      }

      id = R.id.actLastRead;
      LinearLayout actLastRead = ViewBindings.findChildViewById(rootView, id);
      if (actLastRead == null) {
        break missingId;
      }

      id = R.id.actPlay;
      LinearLayout actPlay = ViewBindings.findChildViewById(rootView, id);
      if (actPlay == null) {
        break missingId;
      }

      id = R.id.actShare;
      LinearLayout actShare = ViewBindings.findChildViewById(rootView, id);
      if (actShare == null) {
        break missingId;
      }

      id = R.id.actTitle;
      TextView actTitle = ViewBindings.findChildViewById(rootView, id);
      if (actTitle == null) {
        break missingId;
      }

      // This cast requires a LinearLayout at the layout's root and throws ClassCastException for
      // any other view type.
      return new BottomActionAyaLightBinding((LinearLayout) rootView, actBookmark, actCopy,
          actLastRead, actPlay, actShare, actTitle);
    }
    // Resolves the numeric id to its resource name so that the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
