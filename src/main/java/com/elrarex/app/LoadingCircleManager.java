/*
 * Drives a full-screen loading overlay inside the given root view by looking up a status label, a
 * detail label, a percentage label, a linear bar and a spinner once by id. The constructor already
 * shows the overlay on a black background, with the bar at 0% and the spinner visible. Progress
 * values are clamped to 0..100, and the spinner stays visible only below 100. After
 * hidePermanently, the show, update, status, hide and isShowing methods become no-ops, so late
 * progress calls cannot bring the overlay back.
 */
package com.elrarex.app;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class LoadingCircleManager {

    private final ViewGroup rootView;
    private final Context ctx;

    private final RelativeLayout layoutCarregamento;

    private final TextView tvStatus;
    private final TextView tvProgresso;
    private final TextView tvPercentInicial;

    /**
     * Set only by hidePermanently and never cleared; once true, the guarded methods return at once
     * and isShowing reports false.
     */
    private boolean encerradoDefinitivamente = false;

    // Barra linear (0% a 100%).
    private final ProgressBar progressInicial;

    // Spinner. Fica visível até a barra chegar em 100%.
    private final ProgressBar progressSpinnerInicial;

    public LoadingCircleManager(Context ctx, ViewGroup rootView) {
        this.rootView = rootView;
        this.ctx = ctx;

        // Each lookup may return null if the id is absent from rootView, so every use below is
        // null-checked.
        layoutCarregamento = rootView.findViewById(R.id.layoutCarregamento);

        tvStatus = rootView.findViewById(R.id.tvStatus);
        tvProgresso = rootView.findViewById(R.id.tvProgresso);
        tvPercentInicial = rootView.findViewById(R.id.tvPercentInicial);

        progressInicial = rootView.findViewById(R.id.progressInicial);
        progressSpinnerInicial =
                rootView.findViewById(R.id.progressSpinnerInicial);

        if (progressInicial != null) {
            // Fixing the maximum at 100 lets the clamped percent go straight into setProgress.
            progressInicial.setMax(100);
            progressInicial.setProgress(0);
        }

        // Cria a tela preta e já deixa a barra 0% com spinner visível.
        mostrarAnimacao(true);
        // The black background is set on rootView itself, so it stays behind whatever remains
        // after the overlay is hidden.
        rootView.setBackgroundColor(Color.BLACK);

        if (layoutCarregamento != null) {
            layoutCarregamento.setVisibility(View.VISIBLE);
            // bringToFront raises the overlay above its siblings so it covers content added
            // earlier.
            layoutCarregamento.bringToFront();
        }
    }

    /**
     * Leaves the bar untouched, so the last progress value stays while the texts change.
     */
    public void show(String status, String detail) {
        if (encerradoDefinitivamente) return;

        if (tvStatus != null) {
            tvStatus.setText(Tr.t(ctx, status));
            tvStatus.setVisibility(View.VISIBLE);
        }

        if (tvProgresso != null) {
            tvProgresso.setText(Tr.t(ctx, detail));
            tvProgresso.setVisibility(View.VISIBLE);
        }

        mostrarAnimacao(true);
        rootView.setBackgroundColor(Color.BLACK);

        if (layoutCarregamento != null) {
            layoutCarregamento.setVisibility(View.VISIBLE);
            layoutCarregamento.bringToFront();
        }
    }

    public void show() {
        show("Preparando seus arquivos...", "Aguarde alguns instantes.");
    }

    public void updateProgress(int currentProgress, String status, String detail) {
        if (encerradoDefinitivamente) return;

        int percent = currentProgress;
        percent = Math.min(100, percent);
        // The clamp turns 130 into 100 via min and -5 into 0 via max.
        percent = Math.max(0, percent);

        // show turns the spinner on, so the mostrarAnimacao call below must come after it to hide
        // the spinner again at 100.
        show(status, detail);

        if (progressInicial != null) {
            progressInicial.setProgress(percent);
            progressInicial.setVisibility(View.VISIBLE);
        }

        if (tvPercentInicial != null) {
            tvPercentInicial.setText(percent + "%");
            tvPercentInicial.setVisibility(View.VISIBLE);
        }

        // O spinner fica visível até 100%; aos 100% só a barra linear fica.
        mostrarAnimacao(percent < 100);
    }

    /**
     * Updates the bar and label like the other overload but skips show, so the texts and the
     * overlay's visibility are left as they are.
     */
    public void updateProgress(int currentProgress) {
        if (encerradoDefinitivamente) return;

        int percent = currentProgress;
        percent = Math.min(100, percent);
        percent = Math.max(0, percent);

        if (progressInicial != null) {
            progressInicial.setProgress(percent);
            progressInicial.setVisibility(View.VISIBLE);
        }

        if (tvPercentInicial != null) {
            tvPercentInicial.setText(percent + "%");
            tvPercentInicial.setVisibility(View.VISIBLE);
        }

        mostrarAnimacao(percent < 100);
    }

    public void setStatus(String status) {
        if (encerradoDefinitivamente) return;
        if (tvStatus != null) tvStatus.setText(Tr.t(ctx, status));
    }

    public void setDetail(String detail) {
        if (encerradoDefinitivamente) return;
        if (tvProgresso != null) tvProgresso.setText(Tr.t(ctx, detail));
    }

    /**
     * Going through the three-argument overload at 100 also hides the spinner.
     */
    public void setCompleted() {
        if (encerradoDefinitivamente) return;

        updateProgress(
                100,
                "Arquivos preparados com sucesso",
                "Iniciando o ElraRex..."
        );
    }

    /**
     * GONE frees the overlay's layout space, but the spinner's own visibility is left unchanged.
     */
    public void hide() {
        if (encerradoDefinitivamente) return;

        if (layoutCarregamento != null) {
            layoutCarregamento.setVisibility(View.GONE);
            rootView.setBackgroundColor(Color.BLACK);
        }
    }

    public void hideWithDelay(long delayMillis) {
        if (encerradoDefinitivamente) return;

        if (layoutCarregamento != null) {
            // The posted hide re-checks the flag when it runs, but it is not cancelled by a later
            // show, which it can undo.
            layoutCarregamento.postDelayed(this::hide, delayMillis);
        }
    }

    public void hidePermanently() {
        encerradoDefinitivamente = true;
        mostrarAnimacao(false);

        if (layoutCarregamento != null) {
            layoutCarregamento.setVisibility(View.GONE);
            rootView.setBackgroundColor(Color.BLACK);
        }
    }

    public boolean isShowing() {
        if (encerradoDefinitivamente) return false;

        // Reads only the overlay's own visibility, not that of its parents.
        return layoutCarregamento != null &&
                layoutCarregamento.getVisibility() == View.VISIBLE;
    }

    /**
     * Not guarded by the flag, so tinting still works after hidePermanently.
     */
    public void setCircleColor(int color) {
        if (progressSpinnerInicial != null &&
                progressSpinnerInicial.getIndeterminateDrawable() != null) {
            progressSpinnerInicial.getIndeterminateDrawable().setTint(color);
        }

        if (progressInicial != null &&
                progressInicial.getProgressDrawable() != null) {
            progressInicial.getProgressDrawable().setTint(color);
        }
    }

    public void setTextColor(int color) {
        if (tvStatus != null) tvStatus.setTextColor(color);
        if (tvProgresso != null) tvProgresso.setTextColor(color);
        if (tvPercentInicial != null) tvPercentInicial.setTextColor(color);
    }

    // Mostra ou esconde o spinner.
    private void mostrarAnimacao(boolean mostrar) {
        if (progressSpinnerInicial != null) {
            // INVISIBLE rather than GONE keeps the spinner's space, so nearby views don't shift
            // when it toggles at 100%.
            progressSpinnerInicial.setVisibility(mostrar ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
