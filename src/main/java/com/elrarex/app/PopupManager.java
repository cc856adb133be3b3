package com.elrarex.app;

import android.content.Context;

/**
 * Monitor sem comportamento ativo: apenas registra se o monitoramento foi ligado.
 */
public final class PopupManager {

    private boolean monitoring = false;

    /**
     * The context and onPressDetected are ignored, so the callback is never invoked.
     */
    public PopupManager(Context context, Runnable onPressDetected) {
    }

    public void startMonitoring() {
        monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    public boolean isMonitoring() {
        return monitoring;
    }
}
