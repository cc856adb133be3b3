/*
 * Binds the views of the layout_loading_circle layout: a CircleProgressView and two TextViews
 * under a RelativeLayout root. The root also fills the layoutLoadingCircle field, so that field
 * and getRoot return the same object. inflate builds the tree and calls bind, and bind either
 * returns a full binding or throws a NullPointerException naming the first missing id.
 */
package com.elrarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrarex.app.CircleProgressView;
import com.elrarex.app.R;

public final class LayoutLoadingCircleBinding implements ViewBinding {
  /**
   * Private root; the same object is stored in layoutLoadingCircle.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircleProgressView circleProgress;

  /**
   * Not searched for under the root; bind assigns the root itself here.
   */
  @NonNull
  public final RelativeLayout layoutLoadingCircle;

  @NonNull
  public final TextView tvLoadingCircleDetail;

  @NonNull
  public final TextView tvLoadingCircleStatus;

  private LayoutLoadingCircleBinding(@NonNull RelativeLayout rootView,
      @NonNull CircleProgressView circleProgress, @NonNull RelativeLayout layoutLoadingCircle,
      @NonNull TextView tvLoadingCircleDetail, @NonNull TextView tvLoadingCircleStatus) {
    this.rootView = rootView;
    this.circleProgress = circleProgress;
    this.layoutLoadingCircle = layoutLoadingCircle;
    this.tvLoadingCircleDetail = tvLoadingCircleDetail;
    this.tvLoadingCircleStatus = tvLoadingCircleStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLoadingCircleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLoadingCircleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes layout params only; attaching with attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.layout_loading_circle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLoadingCircleBinding bind(@NonNull View rootView) {
    // After a break, it names the lookup that failed.
    int id;
    missingId: {
      id = R.id.circleProgress;
      CircleProgressView circleProgress = ViewBindings.findChildViewById(rootView, id);
      if (circleProgress == null) {
        break missingId;
      }

      // This field names the layout's root view itself, so bind takes it by casting the root
      // rather than searching among the root's children. It cannot be missing, and no id is set
      // for it.
      RelativeLayout layoutLoadingCircle = (RelativeLayout) rootView;

      id = R.id.tvLoadingCircleDetail;
      TextView tvLoadingCircleDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingCircleDetail == null) {
        break missingId;
      }

      id = R.id.tvLoadingCircleStatus;
      TextView tvLoadingCircleStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingCircleStatus == null) {
        break missingId;
      }

      return new LayoutLoadingCircleBinding((RelativeLayout) rootView, circleProgress,
          layoutLoadingCircle, tvLoadingCircleDetail, tvLoadingCircleStatus);
    }
    // Example: if circleProgress is found but tvLoadingCircleDetail is not, id holds
    // R.id.tvLoadingCircleDetail and the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
