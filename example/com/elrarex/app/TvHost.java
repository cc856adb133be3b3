package com.elrarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The TV that hosts the app on Robolectric: its video decoders (pass-through H.264 and AAC), its media retriever
 * (LeitorDeMidia, listed in @Config(shadows)), its display (a Surface for the player that PlayerView shows), its remote control, its screen and the passing of time. It starts the activities
 * the app asks for, one screen at a time, as the launcher would.
 */
public final class TvHost {
    private ActivityController<? extends Activity> tela;

    /** Registers the decoders the TV offers; ExoPlayer then plays the H.264/AAC files on the host. */
    public static void instalarDecodificadores() {
        adicionarDecodificador("host.video.avc", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        adicionarDecodificador("host.audio.aac", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void adicionarDecodificador(String nome, String mime, boolean video) {
        MediaFormat formato = new MediaFormat();
        formato.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capacidades =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(formato);
        if (video) {
            int nivel = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
            capacidades.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {
                    perfil(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, nivel),
                    perfil(MediaCodecInfo.CodecProfileLevel.AVCProfileMain, nivel),
                    perfil(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, nivel)});
            capacidades.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        } else {
            capacidades.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {
                    perfil(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(nome).setCapabilities(capacidades.build()).build());
        ShadowMediaCodec.addDecoder(nome, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    private static MediaCodecInfo.CodecProfileLevel perfil(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel p = new MediaCodecInfo.CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }

    /** The TV's display: one valid Surface, handed to each new player that PlayerView shows. */
    private static Surface display;
    private Object playerComTela;

    private void entregarTela() {
        View v = atual() == null ? null : atual().findViewById(R.id.playerView);
        if (!(v instanceof PlayerView) || !(((PlayerView) v).getPlayer() instanceof ExoPlayer)) return;
        ExoPlayer player = (ExoPlayer) ((PlayerView) v).getPlayer();
        if (player == playerComTela) return;
        if (display == null) display = new Surface(new SurfaceTexture(1));
        player.setVideoSurface(display);
        playerComTela = player;
    }

    /** A copy of a stand-in data folder in a new temporary folder: the stand-in writes its logs into the folder it serves. */
    public static Path copiarDados(Path origem) throws Exception {
        Path destino = Files.createTempDirectory("standin-data");
        try (Stream<Path> arquivos = Files.walk(origem)) {
            for (Path p : (Iterable<Path>) arquivos::iterator) {
                Path alvo = destino.resolve(origem.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(alvo);
                else Files.copy(p, alvo);
            }
        }
        return destino;
    }

    /** The TV's media retriever: a video's duration, read from its MP4 header (the mvhd box). */
    @Implements(MediaMetadataRetriever.class)
    public static class LeitorDeMidia extends ShadowMediaMetadataRetriever {
        private String caminho;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            caminho = path;
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            if (key != MediaMetadataRetriever.METADATA_KEY_DURATION || caminho == null) return null;
            try {
                byte[] b = Files.readAllBytes(Paths.get(caminho));
                for (int i = 0; i + 8 <= b.length; i++) {
                    if (b[i] != 'm' || b[i + 1] != 'v' || b[i + 2] != 'h' || b[i + 3] != 'd') continue;
                    ByteBuffer mvhd = ByteBuffer.wrap(b, i + 4, b.length - i - 4);
                    boolean longo = mvhd.getInt() >>> 24 == 1;
                    mvhd.position(mvhd.position() + (longo ? 16 : 8));
                    long escala = mvhd.getInt();
                    long duracao = longo ? mvhd.getLong() : mvhd.getInt() & 0xFFFFFFFFL;
                    return String.valueOf(duracao * 1000 / escala);
                }
            } catch (Exception ignored) { }
            return null;
        }
    }

    /** Launches an activity as the launcher does, and makes it the screen shown. */
    public Activity abrir(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            tela = Robolectric.buildActivity(classe, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return tela.get();
    }

    public Activity atual() {
        return tela == null ? null : tela.get();
    }

    /**
     * Lets the given milliseconds pass on the main looper, a few at a time with the real clock running beside it, so the
     * app's worker threads (network, ExoPlayer) go on. When the app starts an activity, the old screen goes and the new
     * one comes; ouvinte hears of each new screen.
     */
    public void passar(long ms, java.util.function.Consumer<Activity> ouvinte) {
        long fim = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < fim) {
            entregarTela();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Intent proxima = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (proxima != null && proxima.getComponent() != null
                    && proxima.getComponent().getClassName().startsWith("com.elrarex.app.")) {
                ActivityController<? extends Activity> anterior = tela;
                if (anterior != null) {
                    anterior.pause().stop().destroy();
                }
                abrir(proxima);
                if (ouvinte != null) ouvinte.accept(tela.get());
            }
        }
    }

    /** A key of the remote: pressed and let go, or held for holdMs. */
    public void tecla(int keyCode, long holdMs, java.util.function.Consumer<Activity> ouvinte) {
        Activity a = atual();
        long agora = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(agora, agora, KeyEvent.ACTION_DOWN, keyCode, 0));
        passar(Math.max(holdMs, 50), ouvinte);
        a.dispatchKeyEvent(new KeyEvent(agora, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        passar(50, ouvinte);
    }

    /** The visible view tree of the screen shown: class, id and text, one view a line. */
    public static void imprimirArvore(View v, String recuo, PrintStream out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) { }
        }
        String texto = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        out.println(recuo + v.getClass().getSimpleName() + id + texto);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) imprimirArvore(g.getChildAt(i), recuo + "  ", out);
        }
    }

    /** Draws the screen shown into a PNG file. */
    public static void capturar(Activity a, File png) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
