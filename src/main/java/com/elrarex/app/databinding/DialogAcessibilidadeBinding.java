/*
 * Binds the two views of the dialog_acessibilidade layout, a button and an image, under a
 * LinearLayout root. inflate builds the tree and passes it to bind. bind returns a binding only
 * when both ids resolve; otherwise it throws a NullPointerException naming the first missing id.
 */
package com.elrarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrarex.app.R;

public final class DialogAcessibilidadeBinding implements ViewBinding {
  /**
   * Private root; callers reach it through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAcessibilidadeOk;

  @NonNull
  public final ImageView imgLogoPopup;

  private DialogAcessibilidadeBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAcessibilidadeOk, @NonNull ImageView imgLogoPopup) {
    this.rootView = rootView;
    this.btnAcessibilidadeOk = btnAcessibilidadeOk;
    this.imgLogoPopup = imgLogoPopup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAcessibilidadeBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is detached and has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAcessibilidadeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent informs layout params; attaching it with attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_acessibilidade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAcessibilidadeBinding bind(@NonNull View rootView) {
    // The button is checked first, so if both views are absent the message names
    // btnAcessibilidadeOk.
    int id;
    missingId: {
      id = R.id.btnAcessibilidadeOk;
      Button btnAcessibilidadeOk = ViewBindings.findChildViewById(rootView, id);
      if (btnAcessibilidadeOk == null) {
        break missingId;
      }

      id = R.id.imgLogoPopup;
      ImageView imgLogoPopup = ViewBindings.findChildViewById(rootView, id);
      if (imgLogoPopup == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogAcessibilidadeBinding((LinearLayout) rootView, btnAcessibilidadeOk,
          imgLogoPopup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
