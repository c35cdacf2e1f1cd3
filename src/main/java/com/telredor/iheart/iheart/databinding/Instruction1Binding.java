/*
 * Inflates or wraps the instruction1 layout and exposes four required views as final fields. The
 * inflate overloads feed the root to bind, which checks back4, graph_instruction1,
 * start_recording2 and textView8 in that order and throws with the first missing id's name, else
 * builds the binding. It shares every id but graph_instruction1 with Instruction2Binding.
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

public final class Instruction1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button back4;

  @NonNull
  public final ImageView graphInstruction1;

  @NonNull
  public final Button startRecording2;

  @NonNull
  public final TextView textView8;

  private Instruction1Binding(@NonNull ConstraintLayout rootView, @NonNull Button back4,
      @NonNull ImageView graphInstruction1, @NonNull Button startRecording2,
      @NonNull TextView textView8) {
    this.rootView = rootView;
    this.back4 = back4;
    this.graphInstruction1 = graphInstruction1;
    this.startRecording2 = startRecording2;
    this.textView8 = textView8;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Instruction1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Instruction1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the root itself is returned; addView below needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.instruction1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Instruction1Binding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // Example: if back4 is present but graph_instruction1 is not, the break leaves id at
    // R.id.graph_instruction1 and the two later ids are never searched.
    missingId: {
      id = R.id.back4;
      Button back4 = ViewBindings.findChildViewById(rootView, id);
      if (back4 == null) {
        break missingId;
      }

      id = R.id.graph_instruction1;
      ImageView graphInstruction1 = ViewBindings.findChildViewById(rootView, id);
      if (graphInstruction1 == null) {
        break missingId;
      }

      id = R.id.start_recording2;
      Button startRecording2 = ViewBindings.findChildViewById(rootView, id);
      if (startRecording2 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only after all four lookups pass, so a wrong root class
      // throws ClassCastException, not the missing-view exception.
      return new Instruction1Binding((ConstraintLayout) rootView, back4, graphInstruction1,
          startRecording2, textView8);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
