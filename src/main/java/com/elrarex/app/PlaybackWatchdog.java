/*
 * Polls the position every 2 s on the given Handler and calls the listener once when, while the
 * active provider says playback should advance, the position has not moved more than 250 ms past
 * the last accepted position for at least 8 s. iniciar arms it for a playback id after cancelling
 * any pending check, and parar cancels it. After a stall is reported no check is rescheduled until
 * iniciar runs again.
 */
package com.elrarex.app;

import android.os.Handler;
import android.util.Log;

/**
 * Monitora o progresso real da reprodução do Media3.
 * Uma falha só é notificada quando houver intenção de reproduzir
 * e a posição permanecer congelada pelo tempo configurado.
 */
public final class PlaybackWatchdog {
    private static final String TAG = "PlaybackWatchdog";

    private static final long CHECK_INTERVAL_MS = 2_000L;
    private static final long STALL_TIMEOUT_MS = 8_000L;
    private static final long MIN_PROGRESS_MS = 250L;

    public interface PositionProvider {
        long getCurrentPosition();
    }

    public interface ActivePlaybackProvider {
        boolean isPlaybackExpectedToAdvance();
    }

    public interface Listener {
        void onPlaybackStalled();
    }

    private final Handler handler;
    private final PositionProvider positionProvider;
    private final ActivePlaybackProvider activePlaybackProvider;
    private final Listener listener;

    private long playbackId = -1L;
    /**
     * Starts at −1, so the first accepted advance must exceed 249 ms; a playback stuck at 0 from
     * the start is reported on the check at about 8 s.
     */
    private long ultimaPosicao = -1L;
    private long ultimoAvancoEm = 0L;
    private boolean ativo;
    private boolean falhaNotificada;

    private final Runnable verificador = new Runnable() {
        @Override
        public void run() {
            if (!ativo || falhaNotificada) {
                return;
            }

            long agora = System.currentTimeMillis();
            long posicao;
            try {
                posicao = Math.max(0L, positionProvider.getCurrentPosition());
            } catch (Exception e) {
                Log.w(TAG, "Não foi possível consultar a posição.", e);
                handler.postDelayed(this, CHECK_INTERVAL_MS);
                return;
            }

            // Small steps accumulate against the last accepted position: from 10,000, a reading of
            // 10,200 is not progress, but 10,400 on a later check is, since it is still compared
            // with 10,000.
            if (posicao > ultimaPosicao + MIN_PROGRESS_MS) {
                ultimaPosicao = posicao;
                ultimoAvancoEm = agora;
            } else if (activePlaybackProvider.isPlaybackExpectedToAdvance()
                    && agora - ultimoAvancoEm >= STALL_TIMEOUT_MS) {
                falhaNotificada = true;
                ativo = false;
                Log.e(TAG, "Reprodução travada no playback " + playbackId);
                if (listener != null) {
                    listener.onPlaybackStalled();
                }
                return;
            }

            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public PlaybackWatchdog(
            Handler handler,
            PositionProvider positionProvider,
            ActivePlaybackProvider activePlaybackProvider,
            Listener listener
    ) {
        if (handler == null || positionProvider == null || activePlaybackProvider == null) {
            throw new IllegalArgumentException("Handler e provedores são obrigatórios.");
        }

        this.handler = handler;
        this.positionProvider = positionProvider;
        this.activePlaybackProvider = activePlaybackProvider;
        this.listener = listener;
    }

    public void iniciar(long novoPlaybackId) {
        parar();

        playbackId = novoPlaybackId;
        ultimaPosicao = -1L;
        ultimoAvancoEm = System.currentTimeMillis();
        ativo = true;
        falhaNotificada = false;
        handler.postDelayed(verificador, CHECK_INTERVAL_MS);
    }

    public void parar() {
        ativo = false;
        playbackId = -1L;
        handler.removeCallbacks(verificador);
    }
}
