/*
 * Binds the views of the activity_main_legacy_surface layout to typed fields. It requires the same
 * sixteen ids and exposes the same field set as ActivityMainBinding, so code written against one
 * set of fields fits either layout. An instance comes from inflate, which inflates the layout and
 * hands the root to bind, or from bind on an existing tree. bind checks each required view in turn
 * and builds the binding only when all are present. Otherwise it throws a NullPointerException
 * naming the first id it could not find.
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

public final class ActivityMainLegacySurfaceBinding implements ViewBinding {
  /**
   * Private root of the bound tree, returned unchanged by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The public view fields stay valid for as long as the tree under rootView keeps these views;
   * bind fills each one by searching below the root.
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
   * Reachable only through bind, so the seventeen arguments have all been checked for null before
   * they are stored.
   */
  private ActivityMainLegacySurfaceBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnRecarregar, @NonNull FrameLayout displayContentFrame,
      @NonNull ImageView imageViewOverlay, @NonNull ImageView ivLoading,
      @NonNull RelativeLayout layoutCarregamento,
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
   * Hands back the exact view passed to bind, so the binding and any caller holding the root share
   * one tree.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainLegacySurfaceBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attach; the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainLegacySurfaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout-param creation here; attaching happens afterwards through
    // addView, and only when attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_main_legacy_surface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root in both cases, attached or not.
    return bind(root);
  }

  @NonNull
  public static ActivityMainLegacySurfaceBinding bind(@NonNull View rootView) {
    // Tracks the id under lookup so the throw below can report which view was missing.
    int id;
    // Every failed lookup breaks out of this block to the error path; the return inside is reached
    // only when no lookup broke out.
    missingId: {
      id = R.id.btnRecarregar;
      // A null result means no view with this id exists under the root. A view with the id but of
      // a class other than the declared one fails with ClassCastException at this assignment.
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

      // The root is cast to RelativeLayout, so binding a tree with another kind of root throws
      // ClassCastException even after every child was found.
      return new ActivityMainLegacySurfaceBinding((RelativeLayout) rootView, btnRecarregar,
          displayContentFrame, imageViewOverlay, ivLoading, layoutCarregamento,
          layoutDownloadProgress, playerView, progressDownload, progressInicial,
          progressSpinnerInicial, tvDownloadPercent, tvDownloadStatus, tvPercentInicial,
          tvProgresso, tvProgressoLoading, tvStatus);
    }
    // Example: when all lookups pass up to playerView and playerView is absent, id equals
    // R.id.playerView, and the message carries its full name in the form package:id/playerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
