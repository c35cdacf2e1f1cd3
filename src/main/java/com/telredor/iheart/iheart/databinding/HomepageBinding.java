/*
 * Inflates or wraps the homepage layout and exposes its six required views, four buttons, an image
 * and a text view, as final fields. Both inflate overloads send the root to bind, which checks the
 * ids in order and builds the binding only when all six exist. Otherwise it throws with the name
 * of the first missing id.
 */
package com.telredor.iheart.iheart.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telredor.iheart.iheart.R;

public final class HomepageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final Button button2;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button startRecording;

  @NonNull
  public final TextView textView;

  @NonNull
  public final Button viewHistory;

  private HomepageBinding(@NonNull ConstraintLayout rootView, @NonNull Button button,
      @NonNull Button button2, @NonNull ImageView imageView, @NonNull Button startRecording,
      @NonNull TextView textView, @NonNull Button viewHistory) {
    this.rootView = rootView;
    this.button = button;
    this.button2 = button2;
    this.imageView = imageView;
    this.startRecording = startRecording;
    this.textView = textView;
    this.viewHistory = viewHistory;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomepageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomepageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is false in this call, so it returns the inflated root; the parent, if any, only
    // shapes layout params, and addView below requires it non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.homepage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomepageBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // Lookups run button, button2, imageView, start_recording, textView, view_history. Example:
    // with imageView absent, the break leaves id at R.id.imageView, the last three ids are not
    // searched, and the message names imageView.
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.start_recording;
      Button startRecording = ViewBindings.findChildViewById(rootView, id);
      if (startRecording == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.view_history;
      Button viewHistory = ViewBindings.findChildViewById(rootView, id);
      if (viewHistory == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all six lookups pass, so a wrong root
      // class raises ClassCastException rather than the missing-view exception.
      return new HomepageBinding((ConstraintLayout) rootView, button, button2, imageView,
          startRecording, textView, viewHistory);
    }
    // Reached only through a break, so id holds the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
