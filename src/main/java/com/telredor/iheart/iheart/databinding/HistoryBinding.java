/*
 * Inflates or wraps the history layout and exposes eight required views as final fields, among
 * them a GraphView and a HorizontalScrollView. Each inflate overload passes its root to bind,
 * which looks the ids up one after another, stops at the first absent one and throws with its
 * resource name. Otherwise bind builds the binding around the root cast to ConstraintLayout.
 * Several id constants here also appear in AnalysisBinding, where horizon2 is a LinearLayout; each
 * binding's declared types decide what class a view must have in its own layout.
 */
package com.telredor.iheart.iheart.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telredor.iheart.iheart.R;
import com.jjoe64.graphview.GraphView;

public final class HistoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button back4;

  @NonNull
  public final LinearLayout horizon1;

  /**
   * A view with this id that is not a HorizontalScrollView makes bind throw ClassCastException at
   * its lookup, not the missing-view exception.
   */
  @NonNull
  public final HorizontalScrollView horizon2;

  @NonNull
  public final LinearLayout horizon3;

  @NonNull
  public final Button startRecording4;

  @NonNull
  public final Button startRecording5;

  @NonNull
  public final Button startRecording6;

  /**
   * Checked last in bind, so it is reported missing only when the seven views before it were all
   * found.
   */
  @NonNull
  public final GraphView trendingGraph;

  private HistoryBinding(@NonNull ConstraintLayout rootView, @NonNull Button back4,
      @NonNull LinearLayout horizon1, @NonNull HorizontalScrollView horizon2,
      @NonNull LinearLayout horizon3, @NonNull Button startRecording4,
      @NonNull Button startRecording5, @NonNull Button startRecording6,
      @NonNull GraphView trendingGraph) {
    this.rootView = rootView;
    this.back4 = back4;
    this.horizon1 = horizon1;
    this.horizon2 = horizon2;
    this.horizon3 = horizon3;
    this.startRecording4 = startRecording4;
    this.startRecording5 = startRecording5;
    this.startRecording6 = startRecording6;
    this.trendingGraph = trendingGraph;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view as the inflated root rather than the parent; addView below
    // then needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id still in "id".
    int id;
    // Example: with back4 and horizon1 present but horizon2 absent, the break leaves id at
    // R.id.horizon2, and the five later ids, from horizon3 to trending_graph, are never searched.
    missingId: {
      id = R.id.back4;
      Button back4 = ViewBindings.findChildViewById(rootView, id);
      if (back4 == null) {
        break missingId;
      }

      id = R.id.horizon1;
      LinearLayout horizon1 = ViewBindings.findChildViewById(rootView, id);
      if (horizon1 == null) {
        break missingId;
      }

      id = R.id.horizon2;
      // The lookup result is cast to HorizontalScrollView at this assignment; a null still passes
      // and is caught by the check below.
      HorizontalScrollView horizon2 = ViewBindings.findChildViewById(rootView, id);
      if (horizon2 == null) {
        break missingId;
      }

      id = R.id.horizon3;
      LinearLayout horizon3 = ViewBindings.findChildViewById(rootView, id);
      if (horizon3 == null) {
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

      id = R.id.trending_graph;
      GraphView trendingGraph = ViewBindings.findChildViewById(rootView, id);
      if (trendingGraph == null) {
        break missingId;
      }

      // All eight lookups succeeded; the root cast comes only now, so a root of another class
      // fails with ClassCastException after the lookups.
      return new HistoryBinding((ConstraintLayout) rootView, back4, horizon1, horizon2, horizon3,
          startRecording4, startRecording5, startRecording6, trendingGraph);
    }
    // Reached only through a break, so id is the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
