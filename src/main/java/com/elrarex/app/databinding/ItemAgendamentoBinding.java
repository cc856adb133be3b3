/*
 * Binds the views of the item_agendamento layout under a LinearLayout root. It holds two EditText
 * fields, etDataInicio and etDataFim, and one TextView, tvNomeVideo. Instances come from inflate,
 * which builds the tree and calls bind, or from bind on an existing tree. A missing id stops bind
 * with a NullPointerException that carries the id's resource name.
 */
package com.elrarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrarex.app.R;

public final class ItemAgendamentoBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etDataFim;

  @NonNull
  public final EditText etDataInicio;

  @NonNull
  public final TextView tvNomeVideo;

  private ItemAgendamentoBinding(@NonNull LinearLayout rootView, @NonNull EditText etDataFim,
      @NonNull EditText etDataInicio, @NonNull TextView tvNomeVideo) {
    this.rootView = rootView;
    this.etDataFim = etDataFim;
    this.etDataInicio = etDataInicio;
    this.tvNomeVideo = tvNomeVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAgendamentoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAgendamentoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; attaching with attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_agendamento, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAgendamentoBinding bind(@NonNull View rootView) {
    // Set before each lookup in the order etDataFim, etDataInicio, tvNomeVideo; if etDataInicio is
    // the first one missing, the message names it.
    int id;
    missingId: {
      id = R.id.etDataFim;
      EditText etDataFim = ViewBindings.findChildViewById(rootView, id);
      if (etDataFim == null) {
        break missingId;
      }

      id = R.id.etDataInicio;
      EditText etDataInicio = ViewBindings.findChildViewById(rootView, id);
      if (etDataInicio == null) {
        break missingId;
      }

      id = R.id.tvNomeVideo;
      TextView tvNomeVideo = ViewBindings.findChildViewById(rootView, id);
      if (tvNomeVideo == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemAgendamentoBinding((LinearLayout) rootView, etDataFim, etDataInicio,
          tvNomeVideo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
