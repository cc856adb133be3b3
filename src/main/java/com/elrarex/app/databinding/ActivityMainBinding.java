/*
 * Binds the views of the activity_main layout to typed fields so callers reach them without
 * repeated id lookups. Callers get an instance from either inflate overload or by calling bind
 * directly on a view tree they already have; each inflate overload builds the view tree and then
 * passes its root to bind. bind looks up sixteen required views in a fixed order and either
 * returns a binding holding all of them or throws. As a result, no instance ever has a null field.
 * All fields are final and are set once, in the private constructor.
 */
package com.elrarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrarex.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public view field is a descendant of the root, found by its id in bind; callers read and
   * change these views directly.
   */
  @NonNull
  public final Button btnRecarregar;

  @NonNull
  public final FrameLayout displayContentFrame;

  @NonNull
  public final ImageView imageViewOverlay;

  @NonNull
  public final ImageView ivLoading;

  @NonNull
  public final RelativeLayout layoutCarregamento;

  @NonNull
  public final LinearLayout layoutDownloadProgress;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final ProgressBar progressInicial;

  @NonNull
  public final ProgressBar progressSpinnerInicial;

  @NonNull
  public final TextView tvDownloadPercent;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView tvPercentInicial;

  @NonNull
  public final TextView tvProgresso;

  @NonNull
  public final TextView tvProgressoLoading;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so every instance comes from bind, which has already rejected null for each argument.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull Button btnRecarregar,
      @NonNull FrameLayout displayContentFrame, @NonNull ImageView imageViewOverlay,
      @NonNull ImageView ivLoading, @NonNull RelativeLayout layoutCarregamento,
      @NonNull LinearLayout layoutDownloadProgress, @NonNull PlayerView playerView,
      @NonNull ProgressBar progressDownload, @NonNull ProgressBar progressInicial,
      @NonNull ProgressBar progressSpinnerInicial, @NonNull TextView tvDownloadPercent,
      @NonNull TextView tvDownloadStatus, @NonNull TextView tvPercentInicial,
      @NonNull TextView tvProgresso, @NonNull TextView tvProgressoLoading,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnRecarregar = btnRecarregar;
    this.displayContentFrame = displayContentFrame;
    this.imageViewOverlay = imageViewOverlay;
    this.ivLoading = ivLoading;
    this.layoutCarregamento = layoutCarregamento;
    this.layoutDownloadProgress = layoutDownloadProgress;
    this.playerView = playerView;
    this.progressDownload = progressDownload;
    this.progressInicial = progressInicial;
    this.progressSpinnerInicial = progressSpinnerInicial;
    this.tvDownloadPercent = tvDownloadPercent;
    this.tvDownloadStatus = tvDownloadStatus;
    this.tvPercentInicial = tvPercentInicial;
    this.tvProgresso = tvProgresso;
    this.tvProgressoLoading = tvProgressoLoading;
    this.tvStatus = tvStatus;
  }

  /**
   * Returns the root that bind received, the view to show or attach when the whole layout is
   * wanted.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot turn the root's parent-dependent layout attributes into
    // layout params until someone adds the root to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater build layout params suited to
    // that parent, while the attach step stays with the check below; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after a break it still names the view that was not found.
    int id;
    // Any break leaves this labelled block and falls through to the throw; reaching the return
    // inside means every lookup succeeded.
    missingId: {
      id = R.id.btnRecarregar;
      // findChildViewById returns null when no view with the id exists under the root; a view with
      // the id but of another class raises ClassCastException on this assignment instead.
      Button btnRecarregar = ViewBindings.findChildViewById(rootView, id);
      if (btnRecarregar == null) {
        break missingId;
      }

      id = R.id.displayContentFrame;
      FrameLayout displayContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (displayContentFrame == null) {
        break missingId;
      }

      id = R.id.imageViewOverlay;
      ImageView imageViewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (imageViewOverlay == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.layoutCarregamento;
      RelativeLayout layoutCarregamento = ViewBindings.findChildViewById(rootView, id);
      if (layoutCarregamento == null) {
        break missingId;
      }

      id = R.id.layoutDownloadProgress;
      LinearLayout layoutDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutDownloadProgress == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressDownload;
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.progressInicial;
      ProgressBar progressInicial = ViewBindings.findChildViewById(rootView, id);
      if (progressInicial == null) {
        break missingId;
      }

      id = R.id.progressSpinnerInicial;
      ProgressBar progressSpinnerInicial = ViewBindings.findChildViewById(rootView, id);
      if (progressSpinnerInicial == null) {
        break missingId;
      }

      id = R.id.tvDownloadPercent;
      TextView tvDownloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadPercent == null) {
        break missingId;
      }

      id = R.id.tvDownloadStatus;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      id = R.id.tvPercentInicial;
      TextView tvPercentInicial = ViewBindings.findChildViewById(rootView, id);
      if (tvPercentInicial == null) {
        break missingId;
      }

      id = R.id.tvProgresso;
      TextView tvProgresso = ViewBindings.findChildViewById(rootView, id);
      if (tvProgresso == null) {
        break missingId;
      }

      id = R.id.tvProgressoLoading;
      TextView tvProgressoLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressoLoading == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // This cast ties the binding to a RelativeLayout root. It runs only after all sixteen
      // lookups pass, and a root of another type throws ClassCastException here.
      return new ActivityMainBinding((RelativeLayout) rootView, btnRecarregar, displayContentFrame,
          imageViewOverlay, ivLoading, layoutCarregamento, layoutDownloadProgress, playerView,
          progressDownload, progressInicial, progressSpinnerInicial, tvDownloadPercent,
          tvDownloadStatus, tvPercentInicial, tvProgresso, tvProgressoLoading, tvStatus);
    }
    // For example, if the first fifteen lookups succeed and tvStatus is absent, id still holds
    // R.id.tvStatus and getResourceName turns it into a name of the form package:id/tvStatus. Only
    // the first absent view is reported, even when several are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
