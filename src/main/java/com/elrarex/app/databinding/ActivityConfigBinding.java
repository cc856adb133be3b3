/*
 * Holds typed references to the views of the R.layout.activity_config layout, so callers can reach
 * them without their own findViewById calls. A caller gets an instance in one of two ways: through
 * inflate, which builds the view tree from that layout and passes its root to bind, or through
 * bind directly on a tree that already exists. bind looks up each required child by id and stops
 * at the first one that is absent. Only when all are found does it call the private constructor,
 * which stores each view in a final field. getRoot returns the top FrameLayout, which is the same
 * object held in activationRoot.
 */
package com.elrarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrarex.app.R;

/**
 * Every field is final and set once in the constructor, and no method replaces a view, so a
 * binding stays tied to the one tree it was built from. If the layout is inflated again, call bind
 * again to get a binding for the new tree.
 */
public final class ActivityConfigBinding implements ViewBinding {
    /**
     * bind looks this LinearLayout up below the root by the id activationContent and fails if the
     * layout lacks it.
     */
    @NonNull
    public final LinearLayout activationContent;

    /**
     * Unlike the other fields, this one is not looked up by id: bind casts the root view itself
     * into it, so it is the same object that getRoot returns.
     */
    @NonNull
    public final FrameLayout activationRoot;

    @NonNull
    public final Button btnApagarCodigo;

    /**
     * btnDigit0 through btnDigit9 are ten separate Buttons, one field per id, and bind requires
     * each of them. The class offers no array or list of them, so code that handles them alike
     * must refer to each field in turn.
     */
    @NonNull
    public final Button btnDigit0;

    @NonNull
    public final Button btnDigit1;

    @NonNull
    public final Button btnDigit2;

    @NonNull
    public final Button btnDigit3;

    @NonNull
    public final Button btnDigit4;

    @NonNull
    public final Button btnDigit5;

    @NonNull
    public final Button btnDigit6;

    @NonNull
    public final Button btnDigit7;

    @NonNull
    public final Button btnDigit8;

    @NonNull
    public final Button btnDigit9;

    /**
     * Typed as TextView although its name starts with btn; any view that is a TextView or a
     * subclass of it satisfies the lookup in bind.
     */
    @NonNull
    public final TextView btnFecharAtivacao;

    @NonNull
    public final Button btnLimparCodigo;

    @NonNull
    public final Button btnSalvar;

    @NonNull
    public final ImageView ivLogo;

    @NonNull
    public final ImageView ivPairQr;

    @NonNull
    public final LinearLayout lpPremiumSlots;

    /**
     * lpSlot1 to lpSlot6 are six TextViews looked up one by one. The class does not record how
     * they relate to lpPremiumSlots, so whether they sit inside it depends only on the layout.
     */
    @NonNull
    public final TextView lpSlot1;

    @NonNull
    public final TextView lpSlot2;

    @NonNull
    public final TextView lpSlot3;

    @NonNull
    public final TextView lpSlot4;

    @NonNull
    public final TextView lpSlot5;

    @NonNull
    public final TextView lpSlot6;

    @NonNull
    public final TextView tvActivationUrl;

    @NonNull
    public final TextView tvAlerta;

    @NonNull
    public final TextView tvEsqueciSenha;

    @NonNull
    public final TextView tvPairCode;

    @NonNull
    public final TextView tvPairExpires;

    @NonNull
    public final TextView tvPairInstruction;

    @NonNull
    public final TextView tvStatusConfig;

    /**
     * Private and exposed only through getRoot, which the ViewBinding interface requires; bind
     * fills it with the very view it was passed.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Private, so instances come only from bind, which has already checked that each argument is
     * non-null. The parameter order must match the argument list in bind's return, because many
     * neighbouring parameters share a type and a swap would still compile but wire the wrong view
     * to a field.
     */
    private ActivityConfigBinding(@NonNull FrameLayout rootView,
                                  @NonNull LinearLayout activationContent,
                                  @NonNull FrameLayout activationRoot,
                                  @NonNull Button btnApagarCodigo,
                                  @NonNull Button btnDigit0,
                                  @NonNull Button btnDigit1,
                                  @NonNull Button btnDigit2,
                                  @NonNull Button btnDigit3,
                                  @NonNull Button btnDigit4,
                                  @NonNull Button btnDigit5,
                                  @NonNull Button btnDigit6,
                                  @NonNull Button btnDigit7,
                                  @NonNull Button btnDigit8,
                                  @NonNull Button btnDigit9,
                                  @NonNull TextView btnFecharAtivacao,
                                  @NonNull Button btnLimparCodigo,
                                  @NonNull Button btnSalvar,
                                  @NonNull ImageView ivLogo,
                                  @NonNull ImageView ivPairQr,
                                  @NonNull LinearLayout lpPremiumSlots,
                                  @NonNull TextView lpSlot1,
                                  @NonNull TextView lpSlot2,
                                  @NonNull TextView lpSlot3,
                                  @NonNull TextView lpSlot4,
                                  @NonNull TextView lpSlot5,
                                  @NonNull TextView lpSlot6,
                                  @NonNull TextView tvActivationUrl,
                                  @NonNull TextView tvAlerta,
                                  @NonNull TextView tvEsqueciSenha,
                                  @NonNull TextView tvPairCode,
                                  @NonNull TextView tvPairExpires,
                                  @NonNull TextView tvPairInstruction,
                                  @NonNull TextView tvStatusConfig) {
        this.rootView = rootView;
        this.activationContent = activationContent;
        this.activationRoot = activationRoot;
        this.btnApagarCodigo = btnApagarCodigo;
        this.btnDigit0 = btnDigit0;
        this.btnDigit1 = btnDigit1;
        this.btnDigit2 = btnDigit2;
        this.btnDigit3 = btnDigit3;
        this.btnDigit4 = btnDigit4;
        this.btnDigit5 = btnDigit5;
        this.btnDigit6 = btnDigit6;
        this.btnDigit7 = btnDigit7;
        this.btnDigit8 = btnDigit8;
        this.btnDigit9 = btnDigit9;
        this.btnFecharAtivacao = btnFecharAtivacao;
        this.btnLimparCodigo = btnLimparCodigo;
        this.btnSalvar = btnSalvar;
        this.ivLogo = ivLogo;
        this.ivPairQr = ivPairQr;
        this.lpPremiumSlots = lpPremiumSlots;
        this.lpSlot1 = lpSlot1;
        this.lpSlot2 = lpSlot2;
        this.lpSlot3 = lpSlot3;
        this.lpSlot4 = lpSlot4;
        this.lpSlot5 = lpSlot5;
        this.lpSlot6 = lpSlot6;
        this.tvActivationUrl = tvActivationUrl;
        this.tvAlerta = tvAlerta;
        this.tvEsqueciSenha = tvEsqueciSenha;
        this.tvPairCode = tvPairCode;
        this.tvPairExpires = tvPairExpires;
        this.tvPairInstruction = tvPairInstruction;
        this.tvStatusConfig = tvStatusConfig;
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters from a parent and is attached
     * nowhere; the caller must place getRoot() itself, for example with setContentView.
     */
    @NonNull
    public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // The inflater is always told not to attach. The parent, when given, is used only so that
        // the root's layout attributes become LayoutParams of the parent's type. Attaching is then
        // done by hand below, so this method can return the binding instead of the parent view
        // that an attaching inflate would return.
        View root = inflater.inflate(R.layout.activity_config, parent, false);
        // When attachToParent is true the parent must be non-null, because addView is called on
        // it.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so if bind throws, the root has already been added to the
        // parent.
        return bind(root);
    }

    @NonNull
    public static ActivityConfigBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that, after a break, it still holds the resource
        // id of the lookup that failed.
        int id;
        // Each lookup writes id first and breaks out of this block when the view is null. Control
        // therefore reaches the code after the block only when a view is missing; the normal path
        // returns from inside the block.
        missingId: {
        id = R.id.activationContent;
        // ViewBindings.findChildViewById searches the descendants of rootView, and its generic
        // result is cast to the declared type. A view with this id but an unrelated class
        // therefore fails with a ClassCastException instead of taking the null break.
        LinearLayout activationContent = ViewBindings.findChildViewById(rootView, id);
        if (activationContent == null) {
            break missingId;
        }
        // The root is cast, not looked up, so bind requires a FrameLayout root. Any other view
        // class throws a ClassCastException here, after activationContent has already been found.
        FrameLayout activationRoot = (FrameLayout) rootView;
        id = R.id.btnApagarCodigo;
        Button btnApagarCodigo = ViewBindings.findChildViewById(rootView, id);
        if (btnApagarCodigo == null) {
            break missingId;
        }
        // Lookups run in field order, and only the first absent view is reported: a layout lacking
        // both btnDigit3 and tvAlerta reports btnDigit3.
        id = R.id.btnDigit0;
        Button btnDigit0 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit0 == null) {
            break missingId;
        }
        id = R.id.btnDigit1;
        Button btnDigit1 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit1 == null) {
            break missingId;
        }
        id = R.id.btnDigit2;
        Button btnDigit2 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit2 == null) {
            break missingId;
        }
        id = R.id.btnDigit3;
        Button btnDigit3 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit3 == null) {
            break missingId;
        }
        id = R.id.btnDigit4;
        Button btnDigit4 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit4 == null) {
            break missingId;
        }
        id = R.id.btnDigit5;
        Button btnDigit5 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit5 == null) {
            break missingId;
        }
        id = R.id.btnDigit6;
        Button btnDigit6 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit6 == null) {
            break missingId;
        }
        id = R.id.btnDigit7;
        Button btnDigit7 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit7 == null) {
            break missingId;
        }
        id = R.id.btnDigit8;
        Button btnDigit8 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit8 == null) {
            break missingId;
        }
        id = R.id.btnDigit9;
        Button btnDigit9 = ViewBindings.findChildViewById(rootView, id);
        if (btnDigit9 == null) {
            break missingId;
        }
        id = R.id.btnFecharAtivacao;
        TextView btnFecharAtivacao = ViewBindings.findChildViewById(rootView, id);
        if (btnFecharAtivacao == null) {
            break missingId;
        }
        id = R.id.btnLimparCodigo;
        Button btnLimparCodigo = ViewBindings.findChildViewById(rootView, id);
        if (btnLimparCodigo == null) {
            break missingId;
        }
        id = R.id.btnSalvar;
        Button btnSalvar = ViewBindings.findChildViewById(rootView, id);
        if (btnSalvar == null) {
            break missingId;
        }
        id = R.id.ivLogo;
        ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
        if (ivLogo == null) {
            break missingId;
        }
        id = R.id.ivPairQr;
        ImageView ivPairQr = ViewBindings.findChildViewById(rootView, id);
        if (ivPairQr == null) {
            break missingId;
        }
        id = R.id.lpPremiumSlots;
        LinearLayout lpPremiumSlots = ViewBindings.findChildViewById(rootView, id);
        if (lpPremiumSlots == null) {
            break missingId;
        }
        id = R.id.lpSlot1;
        TextView lpSlot1 = ViewBindings.findChildViewById(rootView, id);
        if (lpSlot1 == null) {
            break missingId;
        }
        id = R.id.lpSlot2;
        TextView lpSlot2 = ViewBindings.findChildViewById(rootView, id);
        if (lpSlot2 == null) {
            break missingId;
        }
        id = R.id.lpSlot3;
        TextView lpSlot3 = ViewBindings.findChildViewById(rootView, id);
        if (lpSlot3 == null) {
            break missingId;
        }
        id = R.id.lpSlot4;
        TextView lpSlot4 = ViewBindings.findChildViewById(rootView, id);
        if (lpSlot4 == null) {
            break missingId;
        }
        id = R.id.lpSlot5;
        TextView lpSlot5 = ViewBindings.findChildViewById(rootView, id);
        if (lpSlot5 == null) {
            break missingId;
        }
        id = R.id.lpSlot6;
        TextView lpSlot6 = ViewBindings.findChildViewById(rootView, id);
        if (lpSlot6 == null) {
            break missingId;
        }
        id = R.id.tvActivationUrl;
        TextView tvActivationUrl = ViewBindings.findChildViewById(rootView, id);
        if (tvActivationUrl == null) {
            break missingId;
        }
        id = R.id.tvAlerta;
        TextView tvAlerta = ViewBindings.findChildViewById(rootView, id);
        if (tvAlerta == null) {
            break missingId;
        }
        id = R.id.tvEsqueciSenha;
        TextView tvEsqueciSenha = ViewBindings.findChildViewById(rootView, id);
        if (tvEsqueciSenha == null) {
            break missingId;
        }
        id = R.id.tvPairCode;
        TextView tvPairCode = ViewBindings.findChildViewById(rootView, id);
        if (tvPairCode == null) {
            break missingId;
        }
        id = R.id.tvPairExpires;
        TextView tvPairExpires = ViewBindings.findChildViewById(rootView, id);
        if (tvPairExpires == null) {
            break missingId;
        }
        id = R.id.tvPairInstruction;
        TextView tvPairInstruction = ViewBindings.findChildViewById(rootView, id);
        if (tvPairInstruction == null) {
            break missingId;
        }
        id = R.id.tvStatusConfig;
        TextView tvStatusConfig = ViewBindings.findChildViewById(rootView, id);
        if (tvStatusConfig == null) {
            break missingId;
        }

        // Reached only after all 31 lookups have returned non-null views. The root is cast again
        // for the rootView parameter, and that same object also fills activationRoot.
        return new ActivityConfigBinding((FrameLayout) rootView, activationContent, activationRoot,
                btnApagarCodigo, btnDigit0, btnDigit1, btnDigit2, btnDigit3, btnDigit4, btnDigit5,
                btnDigit6, btnDigit7, btnDigit8, btnDigit9, btnFecharAtivacao, btnLimparCodigo,
                btnSalvar, ivLogo, ivPairQr, lpPremiumSlots, lpSlot1, lpSlot2, lpSlot3, lpSlot4,
                lpSlot5, lpSlot6, tvActivationUrl, tvAlerta, tvEsqueciSenha, tvPairCode,
                tvPairExpires, tvPairInstruction, tvStatusConfig);
        }
        // Turns the failing id into its full resource name through the root's Resources, so the
        // message names the view; when tvAlerta is absent, for example, the message carries the
        // resource name of R.id.tvAlerta.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException here signals that the layout lacks a required view, meaning this
        // class and the layout no longer match; it does not mean a null argument was passed.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        // Returns the same FrameLayout that was passed to bind and is also held in activationRoot.
        return rootView;
    }
}
