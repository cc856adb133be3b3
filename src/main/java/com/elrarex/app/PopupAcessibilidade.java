/*
 * Whichever of verificarEMostrar or onResume runs first posts onAcessibilidadeAtivada to the
 * activity's UI thread; later calls, and all calls after destruir, do nothing. isAtivada always
 * returns true and fechar has no effect.
 */
package com.elrarex.app;

import android.app.Activity;

/**
 * Não cria overlay nem consulta estado de acessibilidade;
 * apenas notifica o fluxo normal uma única vez.
 */
public final class PopupAcessibilidade {

    public interface Listener {
        void onAcessibilidadeAtivada();
    }

    private final Activity activity;
    private final Listener listener;
    private boolean destruido = false;
    private boolean callbackEnviado = false;

    public PopupAcessibilidade(Activity activity, Listener listener) {
        if (activity == null) {
            throw new IllegalArgumentException("A Activity nao pode ser nula.");
        }
        this.activity = activity;
        this.listener = listener;
    }

    public void verificarEMostrar() {
        notificarFluxoNormal();
    }

    public void onResume() {
        notificarFluxoNormal();
    }

    public void fechar() {
    }

    public void destruir() {
        destruido = true;
        callbackEnviado = true;
    }

    public boolean isAtivada() {
        return true;
    }

    private void notificarFluxoNormal() {
        if (destruido || callbackEnviado) {
            return;
        }
        // The flag is set before posting and even without a listener, so repeated calls cannot
        // queue a second callback; destruir does not cancel one already queued.
        callbackEnviado = true;
        if (listener != null) {
            activity.runOnUiThread(listener::onAcessibilidadeAtivada);
        }
    }
}
