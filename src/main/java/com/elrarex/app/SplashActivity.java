/*
 * Plays an opening video at most once per process, then sends the app on to MainActivity or
 * ConfigActivity depending on which credentials are stored. A square stored profile plays the
 * square video in a TextureView. A vertical profile plays the vertical video in a TextureView,
 * rotated by the angle from StartupLoadingOrientation. A landscape screen plays the standard video
 * in the VideoView. In any other case no video plays. Video completion, a playback error, a setup
 * failure and a 10-second timeout all end in irParaProximaTela, and the isFinishing flag makes
 * only the first of these navigate. onDestroy cancels the timeout and releases the player and
 * surface.
 */
package com.elrarex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Tela 1 - Vídeo de abertura.
 * Esta Activity NÃO tem barra de progresso e NÃO promete tempo.
 * Ela apenas executa o vídeo/animação de abertura e encaminha o app para a próxima etapa.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Used only on the landscape path; the texture path hides it and uses textureSplash instead.
     */
    private VideoView videoSplash;
    private TextureView textureSplash;
    /**
     * Created only once the TextureView's surface is available, and released in onDestroy.
     */
    private MediaPlayer playerSplash;
    private Surface surfaceSplash;
    /**
     * Posts the safety timeout, which is cleared in onDestroy so it cannot fire after the activity
     * is gone.
     */
    private final Handler handler = new Handler();
    // Segurança: evita que a Splash fique presa se o vídeo não disparar onCompletion/onError.
    private static final long SPLASH_TIMEOUT = 10_000L;
    /**
     * Set by the first call to irParaProximaTela, so later completion, error or timeout callbacks
     * do nothing.
     */
    private boolean isFinishing = false;

    /**
     * Static, so it outlives a recreated activity in the same process; a second splash in that
     * process skips the video.
     */
    private static boolean aberturaJaExecutada = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveModeManager.aplicar(this);
        setContentView(R.layout.activity_splash);

        videoSplash = findViewById(R.id.videoSplash);

        Intent intent = getIntent();
        boolean skipAbertura = intent.getBooleanExtra("skip_abertura", false);
        boolean landscape = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Returns -1 when the stored profile is not vertical; otherwise one of 0, 90, 180 or 270.
        int startupVerticalRotation = StartupLoadingOrientation.verticalRotationFromStoredProfile(this);
        boolean startupVertical = startupVerticalRotation >= 0;
        boolean startupSquare = StartupLoadingOrientation.isSquareStoredProfile(this);
        // Example: a portrait screen with no stored profile gives -1, false and false, so nothing
        // plays and the app moves straight on.
        boolean playAbertura = startupSquare || landscape || startupVertical;

        // A abertura roda uma única vez por processo; skip_abertura pula direto para a próxima tela.
        if (!playAbertura || skipAbertura || aberturaJaExecutada) {
            irParaProximaTela();
        } else {
            // Set before playback is tried, so even a failed attempt counts as the one run.
            aberturaJaExecutada = true;

            // Square wins over vertical when both apply.
            String videoAbertura = startupSquare
                    ? "abertura_quadrada"
                    : (startupVertical ? "abertura_vertical" : "abertura");

            if (startupSquare || startupVertical) {
                // A false return means the video resource was missing or setup threw, so the app
                // moves on at once.
                if (!reproduzirComTexture(videoAbertura, startupSquare ? 0 : startupVerticalRotation, startupSquare)) {
                    irParaProximaTela();
                }
            } else if (!reproduzirVideoAbertura(videoAbertura)) {
                // Se o vídeo não puder ser reproduzido, ainda assim encaminha o app.
                irParaProximaTela();
            }
        }

        // Limite de segurança (não mostra contagem; nem depende de progresso)
        handler.postDelayed(() -> {
            // After 10 s the app moves on even if the video is still playing.
            if (!isFinishing) {
                irParaProximaTela();
            }
        }, SPLASH_TIMEOUT);
    }

    private boolean reproduzirVideoAbertura(@NonNull String nomeVideo) {
        try {
            // getIdentifier returns 0 when no raw resource has that name, and the caller then
            // navigates.
            int videoId = getResources().getIdentifier(nomeVideo, "raw", getPackageName());
            if (videoId == 0) return false;

            String caminhoVideo = "android.resource://" + getPackageName() + "/" + videoId;
            videoSplash.setVideoPath(caminhoVideo);

            videoSplash.setOnCompletionListener(mp -> irParaProximaTela());
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            videoSplash.setOnErrorListener((mp, what, extra) -> {
                irParaProximaTela();
                return true;
            });

            // True only means playback started; navigation then waits for completion, an error or
            // the timeout.
            videoSplash.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean reproduzirComTexture(@NonNull String nomeVideo, int rotation, boolean square) {
        try {
            int videoId = getResources().getIdentifier(nomeVideo, "raw", getPackageName());
            if (videoId == 0) return false;

            // Hides the VideoView so only the texture is visible.
            videoSplash.setVisibility(View.GONE);
            textureSplash = findViewById(R.id.textureSplash);
            textureSplash.setVisibility(View.VISIBLE);
            // Mede a tela real e posiciona a textura como viewport de largura x altura,
            // para que a rotação de 90/270 aconteça dentro da própria área final.
            DisplayMetrics videoDisplayMetrics = getResources().getDisplayMetrics();
            int videoDisplayWidth = Math.max(1, videoDisplayMetrics.widthPixels);
            int videoDisplayHeight = Math.max(1, videoDisplayMetrics.heightPixels);

            RelativeLayout.LayoutParams params;
            if (square) {
                // Example: on a 1920x1080 screen the square viewport is 1080x1080, centred.
                int side = Math.min(videoDisplayWidth, videoDisplayHeight);
                params = new RelativeLayout.LayoutParams(side, side);
            } else {
                params = new RelativeLayout.LayoutParams(videoDisplayWidth, videoDisplayHeight);
            }
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            textureSplash.setLayoutParams(params);

            final int finalRotation = square ? 0 : rotation;
            final Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + videoId);

            textureSplash.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    try {
                        if (finalRotation != 0) {
                            float cx = width / 2f;
                            float cy = height / 2f;

                            Matrix matrix = new Matrix();
                            if (finalRotation == 90 || finalRotation == 270) {
                                // For 90 or 270 the content is first scaled to the swapped aspect,
                                // so that it fills the view after rotation. Example: a 1920x1080
                                // view scales x by 0.5625 and y by about 1.778, giving a 1080x1920
                                // box that becomes 1920x1080 once turned.
                                matrix.setScale(height / (float)width, width / (float)height, cx, cy);
                            }
                            // postRotate applies after the scale, around the same centre; at 180
                            // only this rotation applies.
                            matrix.postRotate(finalRotation, cx, cy);
                            textureSplash.setTransform(matrix);
                        }

                        playerSplash = new MediaPlayer();
                        playerSplash.setDataSource(SplashActivity.this, videoUri);
                        // Kept in a field so that onDestroy can release it.
                        surfaceSplash = new Surface(surface);
                        playerSplash.setSurface(surfaceSplash);

                        // prepareAsync keeps preparation off the UI thread; playback starts only
                        // when preparation is done.
                        playerSplash.setOnPreparedListener(mp -> mp.start());
                        playerSplash.setOnCompletionListener(mp -> irParaProximaTela());
                        playerSplash.setOnErrorListener((mp, what, extra) -> {
                            irParaProximaTela();
                            return true;
                        });

                        playerSplash.prepareAsync();

                    } catch (Exception e) {
                        // Any failure while building the player moves the app on instead of
                        // leaving a blank screen.
                        irParaProximaTela();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {}

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) { return true; }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {}
            });
            // Only the listener is registered at this point; if the surface never becomes
            // available, the timeout still navigates.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Encaminha para a próxima tela sem mostrar tempo/etapa ao usuário.
     */
    private void irParaProximaTela() {
        if (isFinishing) return;
        isFinishing = true;

        SharedPreferences prefs = getSharedPreferences("ElraRexConfig", MODE_PRIVATE);
        // Stored web-account credentials are enough on their own to go to MainActivity.
        boolean temContaWeb = ElraRexPairingClient.hasV2Credentials(this);
        String codigoAtivacao = prefs.getString("codigo_ativacao", "");
        String folderId = prefs.getString("folder_id", "");
        String playerToken = prefs.getString("player_token", "");
        String playlistUrlApp = prefs.getString("playlist_url", "");

        // The value must be exactly six digits: "123456" passes, while "12345" and "12a456" fail.
        boolean temCodigoAtivacao =
                codigoAtivacao != null && codigoAtivacao.matches("\\d{6}");
        boolean temFolderIdAutorizado =
                folderId != null && !folderId.trim().isEmpty();
        boolean temAcessoServidorComun =
                playerToken != null && !playerToken.trim().isEmpty() &&
                        playlistUrlApp != null && playlistUrlApp.startsWith("https://");
        // Example: code "123456", empty token, folder "abc" gives a complete registration, so the
        // app opens MainActivity.
        boolean temRegistroCompleto =
                temCodigoAtivacao && (temAcessoServidorComun || temFolderIdAutorizado);

        Intent intent;
        if (temContaWeb || temRegistroCompleto) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, ConfigActivity.class);
        }

        // Clears any instances above the target in the task, so the splash is not left behind in
        // the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Must follow startActivity to replace the default transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout so it cannot call irParaProximaTela on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (playerSplash != null) {
            try { playerSplash.release(); } catch (Exception ignored) {}
            playerSplash = null;
        }
        if (surfaceSplash != null) {
            // Released after the player that draws into it.
            surfaceSplash.release();
            surfaceSplash = null;
        }
        if (videoSplash != null) {
            try { videoSplash.stopPlayback(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again because the system bars can return after the activity is paused.
        ImmersiveModeManager.aplicar(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveModeManager.aplicar(this);
    }
}
