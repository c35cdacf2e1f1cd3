/*
 * Gives typed access to the six child views of the synchronization layout, either by inflating
 * that layout or by wrapping a root view that is already inflated. Both inflate overloads end in
 * bind, which looks up each view by id in a fixed order and throws as soon as one is missing. The
 * root has to be a ConstraintLayout, because bind casts it to that type.
 */
package com.telredor.iheart.iheart.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telredor.iheart.iheart.R;

/**
 * Holds one final reference per required child view, plus the root that getRoot returns.
 */
public final class SynchronzationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button button5;

  @NonNull
  public final Button button6;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView synchProgress;

  @NonNull
  public final TextView textView20;

  private SynchronzationBinding(@NonNull ConstraintLayout rootView, @NonNull Button button5,
      @NonNull Button button6, @NonNull ImageView imageView, @NonNull ProgressBar progressBar,
      @NonNull TextView synchProgress, @NonNull TextView textView20) {
    this.rootView = rootView;
    this.button5 = button5;
    this.button6 = button6;
    this.imageView = imageView;
    this.progressBar = progressBar;
    this.synchProgress = synchProgress;
    this.textView20 = textView20;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SynchronzationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against a container, and the
    // view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SynchronzationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached, so the result is the inflated root and not the
    // parent. Attaching is done by hand just below, and a true attachToParent with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.synchronzation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SynchronzationBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name below.
    int id;
    // Any break jumps over the return to the error path below. Checks run in declaration order, so
    // only the first absent view is named: if button6 and textView20 are both missing, the message
    // names button6.
    missingId: {
      id = R.id.button5;
      Button button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = R.id.button6;
      Button button6 = ViewBindings.findChildViewById(rootView, id);
      if (button6 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.synch_progress;
      TextView synchProgress = ViewBindings.findChildViewById(rootView, id);
      if (synchProgress == null) {
        break missingId;
      }

      id = R.id.textView20;
      TextView textView20 = ViewBindings.findChildViewById(rootView, id);
      if (textView20 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when all
      // six children were found.
      return new SynchronzationBinding((ConstraintLayout) rootView, button5, button6, imageView,
          progressBar, synchProgress, textView20);
    }
    // Turns the numeric id into its "package:type/name" form so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
