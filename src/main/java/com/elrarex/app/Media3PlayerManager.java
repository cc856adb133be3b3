/*
 * Drives one ExoPlayer attached to a PlayerView to play one local video file at a time, reporting
 * prepared, first-frame, ended and error events to a VideoListener under the id passed to
 * reproduzirVideo. reproduzirVideo checks the file, makes that id current and clears the
 * per-playback flags; the player listener reads that id and those flags, so each event fires at
 * most once per playback and late events for an older id are dropped. An optional ImageView
 * overlay covers the surface while items switch and is cleared on the first rendered frame.
 */
package com.elrarex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;

public final class Media3PlayerManager {
    private static final String TAG = "Media3PlayerManager";

    public interface VideoListener {
        void onVideoPrepared(long playbackId);
        void onVideoFirstFrame(long playbackId);
        void onVideoEnded(long playbackId);
        void onVideoError(long playbackId, String mensagem);
    }

    private final PlayerView playerView;
    private final ImageView imageViewOverlay;
    private ExoPlayer player;
    private final VideoListener listener;

    /**
     * Id that player callbacks report under; -1 means no playback, and every callback returns
     * early while it is negative.
     */
    private long playbackIdAtual = -1L;
    /**
     * Per-playback guards reset together in reproduzirVideo and parar: prepared and ended are each
     * reported at most once, and an ended state is ignored once an error was reported.
     */
    private boolean preparadoNotificado;
    private boolean encerradoNotificado;
    private boolean erroNotificado;
    private boolean liberado;

    public Media3PlayerManager(
            Context context,
            PlayerView playerView,
            ImageView imageViewOverlay,
            VideoListener listener
    ) {
        if (context == null || playerView == null) {
            throw new IllegalArgumentException("Contexto e superfície são obrigatórios.");
        }

        this.playerView = playerView;
        this.imageViewOverlay = imageViewOverlay;
        this.listener = listener;

        player = new ExoPlayer.Builder(context.getApplicationContext()).build();
        playerView.setUseController(false);
        playerView.setPlayer(player);

        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // This also filters the transitions that parar and liberar trigger with stop,
                // because both clear playbackIdAtual before stopping.
                if (liberado || playbackIdAtual < 0) {
                    return;
                }

                final long id = playbackIdAtual;

                // READY can recur after each rebuffer, so the flag limits onVideoPrepared to the
                // first one of this playback.
                if (playbackState == Player.STATE_READY && !preparadoNotificado) {
                    preparadoNotificado = true;
                    if (listener != null) {
                        listener.onVideoPrepared(id);
                    }
                } else if (playbackState == Player.STATE_ENDED
                        && !encerradoNotificado
                        && !erroNotificado) {
                    validarTermino(id);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (liberado || playbackIdAtual < 0) {
                    return;
                }

                final long id = playbackIdAtual;
                // The id is captured before posting; if reproduzirVideo or parar changes the
                // current id before the runnable runs, the check inside drops this stale frame
                // event.
                playerView.post(() -> {
                    if (liberado || playbackIdAtual < 0 || id != playbackIdAtual) {
                        return;
                    }

                    playerView.setAlpha(1.0f);
                    if (listener != null) {
                        listener.onVideoFirstFrame(id);
                    }

                    // A imagem congelada só sai quando há um quadro real do vídeo na superfície.
                    if (imageViewOverlay != null) {
                        imageViewOverlay.clearAnimation();
                        imageViewOverlay.setAlpha(1.0f);
                        imageViewOverlay.setImageDrawable(null);
                        imageViewOverlay.setBackgroundColor(Color.TRANSPARENT);
                        imageViewOverlay.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (liberado || playbackIdAtual < 0) {
                    return;
                }
                notificarErro(playbackIdAtual, error.getMessage() != null
                        ? error.getMessage()
                        : "Erro desconhecido no Media3.");
            }
        });
    }

    /**
     * Turns an ended state into onVideoEnded or an error. The tolerance is the larger of 1,500 ms
     * and 2 % of the duration: for 60,000 ms, 2 % is 1,200, so the tolerance is 1,500 and the
     * position must be at least 58,500; for 300,000 ms the tolerance is 6,000 and the threshold
     * 294,000.
     */
    private void validarTermino(long id) {
        if (player == null) {
            notificarErro(id, "O player ficou indisponível no término.");
            return;
        }

        long duration = player.getDuration();
        long position = player.getCurrentPosition();

        // An unknown or non-positive duration cannot be checked, so the end is reported as an
        // error.
        if (duration == C.TIME_UNSET || duration <= 0) {
            notificarErro(id, "Não foi possível confirmar a duração do vídeo.");
            return;
        }

        long tolerance = Math.max(1_500L, Math.round(duration * 0.02));
        // The floor at zero covers clips shorter than the tolerance: 1,000 ms gives 1,000 − 1,500
        // = −500, clamped to 0, so any position counts as a full end.
        if (position < Math.max(0L, duration - tolerance)) {
            notificarErro(
                    id,
                    "Término prematuro: posição " + position + " ms de " + duration + " ms."
            );
            return;
        }

        encerradoNotificado = true;
        if (listener != null) {
            listener.onVideoEnded(id);
        }
    }

    /**
     * A missing, non-file or empty path is reported under the new id before it becomes current, so
     * the running playback continues and its error flag is untouched; a null path throws inside
     * the try and is reported by the catch.
     */
    public void reproduzirVideo(String caminho, long playbackId) {
        if (liberado || player == null) {
            notificarErro(playbackId, "O Media3 não está disponível.");
            return;
        }

        try {
            File arquivo = new File(caminho);
            if (!arquivo.exists() || !arquivo.isFile() || arquivo.length() <= 0) {
                notificarErro(playbackId, "Arquivo de vídeo inválido.");
                return;
            }

            // The id and flags must change before setMediaItem and prepare so that callbacks for
            // the new item see the new id and fresh flags.
            playbackIdAtual = playbackId;
            preparadoNotificado = false;
            encerradoNotificado = false;
            erroNotificado = false;

            // O overlay permanece visível sobre o vídeo durante a troca.
            playerView.setVisibility(View.VISIBLE);
            playerView.setAlpha(1.0f);
            // Only an overlay that is already visible is touched; it stays above the surface until
            // onRenderedFirstFrame hides it.
            if (imageViewOverlay != null && imageViewOverlay.getVisibility() == View.VISIBLE) {
                imageViewOverlay.setBackgroundColor(Color.BLACK);
                imageViewOverlay.bringToFront();
            }

            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(arquivo)), true);
            player.prepare();
            player.play();
        } catch (Exception e) {
            notificarErro(playbackId, e.getMessage() != null
                    ? e.getMessage()
                    : "Erro ao iniciar o vídeo.");
        }
    }

    /**
     * Returns a copy of the current frame only when the PlayerView renders into a TextureView that
     * is available and laid out; with a SurfaceView, before layout, after liberar or on a failed
     * copy it returns null.
     */
    public Bitmap capturarFrameAtual() {
        if (playerView == null || liberado) {
            return null;
        }

        View video = playerView.getVideoSurfaceView();
        if (!(video instanceof TextureView)) {
            return null;
        }

        TextureView textureView = (TextureView) video;
        if (!textureView.isAvailable()
                || textureView.getWidth() <= 0
                || textureView.getHeight() <= 0) {
            return null;
        }

        try {
            return textureView.getBitmap();
        } catch (Exception e) {
            Log.w(TAG, "Não foi possível capturar o quadro atual.", e);
            return null;
        }
    }

    public long getCurrentPosition() { return player == null || liberado ? 0L : player.getCurrentPosition(); }
    public long getDuration() { return player == null || liberado ? 0L : player.getDuration(); }
    /**
     * True only with play intent set and the player READY or BUFFERING, so paused, idle and ended
     * playbacks count as not expected to move; the signature matches
     * PlaybackWatchdog.ActivePlaybackProvider.
     */
    public boolean isPlaybackExpectedToAdvance() {
        if (player == null || liberado || !player.getPlayWhenReady()) {
            return false;
        }
        int state = player.getPlaybackState();
        return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
    }
    public boolean isPlaying() { return player != null && !liberado && player.isPlaying(); }

    public void pausar() {
        if (player != null && !liberado) {
            player.pause();
        }
    }

    public void continuar() {
        if (player != null && !liberado) {
            player.play();
        }
    }

    /**
     * Clearing the id first makes the listener ignore the transitions caused by stop; the view is
     * hidden even after liberar.
     */
    public void parar() {
        playbackIdAtual = -1L;
        preparadoNotificado = false;
        encerradoNotificado = false;
        erroNotificado = false;
        if (player != null && !liberado) {
            player.stop();
            player.clearMediaItems();
        }
        playerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Repeated calls return at once. liberado and the id are set before stop so the resulting
     * callbacks are ignored, and the view is detached before release; getPlayer returns null
     * afterwards.
     */
    public void liberar() {
        if (liberado) {
            return;
        }

        liberado = true;
        playbackIdAtual = -1L;
        if (player != null) {
            player.stop();
            playerView.setPlayer(null);
            player.clearMediaItems();
            player.release();
            player = null;
        }
    }

    public ExoPlayer getPlayer() { return player; }

    /**
     * Only the first error per playback is reported. The flag is reset only in reproduzirVideo and
     * parar. An error for an id that never became current (a file rejected before it starts) is
     * always reported and leaves the current playback's flag alone.
     */
    private void notificarErro(long playbackId, String mensagem) {
        boolean atual = playbackId == playbackIdAtual;
        if (atual && erroNotificado) {
            return;
        }
        if (atual) erroNotificado = true;
        Log.e(TAG, mensagem);
        if (listener != null) {
            listener.onVideoError(playbackId, mensagem);
        }
    }
}
