/*
 * Inflates or wraps the forgot layout and exposes its six required child views, one of them an
 * EditText, as final fields. Both inflate overloads hand the new root to bind, which checks each
 * id in a fixed order and builds the object only when all six are present. Otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.telredor.iheart.iheart.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telredor.iheart.iheart.R;

public final class ForgotBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button back5;

  @NonNull
  public final Button button3;

  /**
   * Typed EditText, so a layout that gives this id to a plain TextView or any other class makes
   * bind throw ClassCastException at this lookup.
   */
  @NonNull
  public final EditText editTextText3;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button startRecording8;

  @NonNull
  public final TextView textView18;

  private ForgotBinding(@NonNull ConstraintLayout rootView, @NonNull Button back5,
      @NonNull Button button3, @NonNull EditText editTextText3, @NonNull ImageView imageView,
      @NonNull Button startRecording8, @NonNull TextView textView18) {
    this.rootView = rootView;
    this.back5 = back5;
    this.button3 = button3;
    this.editTextText3 = editTextText3;
    this.imageView = imageView;
    this.startRecording8 = startRecording8;
    this.textView18 = textView18;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForgotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForgotBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Returns the inflated root because attachment is false here; parent, if given, only supplies
    // layout params, and addView below needs it non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.forgot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForgotBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // The order is back5, button3, editTextText3, imageView, start_recording8, textView18. If both
    // button3 and imageView are absent, the break after button3 leaves id at R.id.button3, so only
    // that name reaches the message.
    missingId: {
      id = R.id.back5;
      Button back5 = ViewBindings.findChildViewById(rootView, id);
      if (back5 == null) {
        break missingId;
      }

      id = R.id.button3;
      Button button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.editTextText3;
      EditText editTextText3 = ViewBindings.findChildViewById(rootView, id);
      if (editTextText3 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.start_recording8;
      Button startRecording8 = ViewBindings.findChildViewById(rootView, id);
      if (startRecording8 == null) {
        break missingId;
      }

      id = R.id.textView18;
      TextView textView18 = ViewBindings.findChildViewById(rootView, id);
      if (textView18 == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all six lookups succeed, so a wrong root class
      // is reported as ClassCastException, never as a missing view.
      return new ForgotBinding((ConstraintLayout) rootView, back5, button3, editTextText3, imageView,
          startRecording8, textView18);
    }
    // Only a break reaches here, so id holds the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
