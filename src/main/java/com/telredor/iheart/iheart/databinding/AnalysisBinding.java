/*
 * Inflates or wraps the analysis layout and pulls 24 required child views out of it, so callers
 * reach each one through a final field instead of repeated id lookups. Both inflate overloads end
 * in bind, which looks up every id in a fixed order and calls the private constructor only when
 * all of them were found. Otherwise it throws with the name of the first missing id. The binding
 * holds nothing but these references and the root, and never reassigns them.
 */
package com.telredor.iheart.iheart.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telredor.iheart.iheart.R;

/**
 * Only bind can create instances, because the constructor is private, so any instance a caller
 * holds has all 24 fields set to views inside the tree from getRoot.
 */
public final class AnalysisBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts the incoming view to ConstraintLayout only after all
   * lookups pass, so a root of another class fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button back4;

  /**
   * The six horizon fields are typed LinearLayout here; because bind assigns each lookup result to
   * a typed local, a view with one of these ids but of another class throws ClassCastException in
   * bind rather than being reported missing.
   */
  @NonNull
  public final LinearLayout horizon1;

  @NonNull
  public final LinearLayout horizon2;

  @NonNull
  public final LinearLayout horizon3;

  @NonNull
  public final LinearLayout horizon4;

  @NonNull
  public final LinearLayout horizon5;

  @NonNull
  public final LinearLayout horizon6;

  @NonNull
  public final ImageView imageView10;

  @NonNull
  public final Button startRecording4;

  @NonNull
  public final Button startRecording5;

  @NonNull
  public final Button startRecording6;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView161;

  @NonNull
  public final TextView textView162;

  @NonNull
  public final TextView textView163;

  @NonNull
  public final TextView textView164;

  @NonNull
  public final TextView textView171;

  @NonNull
  public final TextView textView172;

  @NonNull
  public final TextView textView173;

  @NonNull
  public final TextView textView174;

  private AnalysisBinding(@NonNull ConstraintLayout rootView, @NonNull Button back4,
      @NonNull LinearLayout horizon1, @NonNull LinearLayout horizon2,
      @NonNull LinearLayout horizon3, @NonNull LinearLayout horizon4,
      @NonNull LinearLayout horizon5, @NonNull LinearLayout horizon6,
      @NonNull ImageView imageView10, @NonNull Button startRecording4,
      @NonNull Button startRecording5, @NonNull Button startRecording6,
      @NonNull TextView textView11, @NonNull TextView textView12, @NonNull TextView textView13,
      @NonNull TextView textView14, @NonNull TextView textView15, @NonNull TextView textView161,
      @NonNull TextView textView162, @NonNull TextView textView163, @NonNull TextView textView164,
      @NonNull TextView textView171, @NonNull TextView textView172, @NonNull TextView textView173,
      @NonNull TextView textView174) {
    this.rootView = rootView;
    this.back4 = back4;
    this.horizon1 = horizon1;
    this.horizon2 = horizon2;
    this.horizon3 = horizon3;
    this.horizon4 = horizon4;
    this.horizon5 = horizon5;
    this.horizon6 = horizon6;
    this.imageView10 = imageView10;
    this.startRecording4 = startRecording4;
    this.startRecording5 = startRecording5;
    this.startRecording6 = startRecording6;
    this.textView11 = textView11;
    this.textView12 = textView12;
    this.textView13 = textView13;
    this.textView14 = textView14;
    this.textView15 = textView15;
    this.textView161 = textView161;
    this.textView162 = textView162;
    this.textView163 = textView163;
    this.textView164 = textView164;
    this.textView171 = textView171;
    this.textView172 = textView172;
    this.textView173 = textView173;
    this.textView174 = textView174;
  }

  /**
   * Returns the stored root itself; every bound field refers to a view below it.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and no attach, so the caller must add getRoot to a container itself.
   */
  @NonNull
  public static AnalysisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnalysisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes this call return the inflated root itself; with true it would return the
    // parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.analysis, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly;
    // with false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    // A layout lacking any required id therefore throws here, at inflation, rather than later at
    // the first use of a field.
    return bind(root);
  }

  @NonNull
  public static AnalysisBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // The block ends in a return, so the code after it runs only through a break. Example: if
    // back4 and horizon1 are found but horizon2 is not, the break leaves id at R.id.horizon2, no
    // later view is searched, and the message names horizon2.
    missingId: {
      id = R.id.back4;
      // ViewBindings.findChildViewById looks for the id beneath rootView and returns null when
      // nothing matches; a null passes the typed assignment and is caught by the check that
      // follows.
      Button back4 = ViewBindings.findChildViewById(rootView, id);
      if (back4 == null) {
        break missingId;
      }

      // The horizon ids are checked from 1 to 6, so when several are absent the error names the
      // lowest-numbered one.
      id = R.id.horizon1;
      LinearLayout horizon1 = ViewBindings.findChildViewById(rootView, id);
      if (horizon1 == null) {
        break missingId;
      }

      id = R.id.horizon2;
      LinearLayout horizon2 = ViewBindings.findChildViewById(rootView, id);
      if (horizon2 == null) {
        break missingId;
      }

      id = R.id.horizon3;
      LinearLayout horizon3 = ViewBindings.findChildViewById(rootView, id);
      if (horizon3 == null) {
        break missingId;
      }

      id = R.id.horizon4;
      LinearLayout horizon4 = ViewBindings.findChildViewById(rootView, id);
      if (horizon4 == null) {
        break missingId;
      }

      id = R.id.horizon5;
      LinearLayout horizon5 = ViewBindings.findChildViewById(rootView, id);
      if (horizon5 == null) {
        break missingId;
      }

      id = R.id.horizon6;
      LinearLayout horizon6 = ViewBindings.findChildViewById(rootView, id);
      if (horizon6 == null) {
        break missingId;
      }

      id = R.id.imageView10;
      ImageView imageView10 = ViewBindings.findChildViewById(rootView, id);
      if (imageView10 == null) {
        break missingId;
      }

      id = R.id.start_recording4;
      Button startRecording4 = ViewBindings.findChildViewById(rootView, id);
      if (startRecording4 == null) {
        break missingId;
      }

      id = R.id.start_recording5;
      Button startRecording5 = ViewBindings.findChildViewById(rootView, id);
      if (startRecording5 == null) {
        break missingId;
      }

      id = R.id.start_recording6;
      Button startRecording6 = ViewBindings.findChildViewById(rootView, id);
      if (startRecording6 == null) {
        break missingId;
      }

      // Text views come after all three buttons; a missing text view is reported only if every
      // view before it in this order was found.
      id = R.id.textView11;
      TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = R.id.textView12;
      TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = R.id.textView13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = R.id.textView14;
      TextView textView14 = ViewBindings.findChildViewById(rootView, id);
      if (textView14 == null) {
        break missingId;
      }

      id = R.id.textView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = R.id.textView161;
      TextView textView161 = ViewBindings.findChildViewById(rootView, id);
      if (textView161 == null) {
        break missingId;
      }

      id = R.id.textView162;
      TextView textView162 = ViewBindings.findChildViewById(rootView, id);
      if (textView162 == null) {
        break missingId;
      }

      id = R.id.textView163;
      TextView textView163 = ViewBindings.findChildViewById(rootView, id);
      if (textView163 == null) {
        break missingId;
      }

      id = R.id.textView164;
      TextView textView164 = ViewBindings.findChildViewById(rootView, id);
      if (textView164 == null) {
        break missingId;
      }

      id = R.id.textView171;
      TextView textView171 = ViewBindings.findChildViewById(rootView, id);
      if (textView171 == null) {
        break missingId;
      }

      id = R.id.textView172;
      TextView textView172 = ViewBindings.findChildViewById(rootView, id);
      if (textView172 == null) {
        break missingId;
      }

      id = R.id.textView173;
      TextView textView173 = ViewBindings.findChildViewById(rootView, id);
      if (textView173 == null) {
        break missingId;
      }

      id = R.id.textView174;
      TextView textView174 = ViewBindings.findChildViewById(rootView, id);
      if (textView174 == null) {
        break missingId;
      }

      // Every local is non-null at this point. The cast runs only now, so with all ids present a
      // root that is not a ConstraintLayout throws ClassCastException instead of the missing-view
      // exception.
      return new AnalysisBinding((ConstraintLayout) rootView, back4, horizon1, horizon2, horizon3,
          horizon4, horizon5, horizon6, imageView10, startRecording4, startRecording5,
          startRecording6, textView11, textView12, textView13, textView14, textView15, textView161,
          textView162, textView163, textView164, textView171, textView172, textView173,
          textView174);
    }
    // Reached only after a break, so id is the first id whose lookup returned null;
    // getResourceName turns that integer into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as an unchecked NullPointerException, so no binding with a null field
    // is ever built.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
