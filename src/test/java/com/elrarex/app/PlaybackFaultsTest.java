/*
 * Regression tests that reach into ConfigActivity, MainActivity and their helpers through
 * reflection, each pinning one rule. On the keypad, Delete drops one digit without closing the
 * screen. A failed video start clears the pending-switch flag. Each rejected file reports its own
 * error id. Buffering counts as playback expected to advance, and an empty playlist sets telemetry
 * to idle. The helpers campo, definir and chamar use getDeclaredField or getDeclaredMethod on the
 * object's own runtime class, so a member declared in a superclass is not found and a rename
 * breaks a test only at run time.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The rules playback and activation rest on, each where a slip stopped a job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = TvHost.LeitorDeMidia.class)
public class PlaybackFaultsTest {

    private static Object campo(Object dono, String nome) throws Exception {
        Field f = dono.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(dono);
    }

    private static void definir(Object dono, String nome, Object valor) throws Exception {
        Field f = dono.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        f.set(dono, valor);
    }

    private static void chamar(Object dono, String nome, Class<?>[] tipos, Object... args) throws Exception {
        Method m = dono.getClass().getDeclaredMethod(nome, tipos);
        m.setAccessible(true);
        m.invoke(dono, args);
    }

    private static boolean logou(String trecho) {
        return ShadowLog.getLogsForTag("ElraRex").stream().anyMatch(l -> l.msg.contains(trecho));
    }

    @Test
    public void apagarRemoveOUltimoDigitoSemSairDaAtivacao() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.btnDigit1).performClick();
        config.findViewById(R.id.btnDigit2).performClick();
        config.findViewById(R.id.btnDigit3).performClick();
        config.findViewById(R.id.btnApagarCodigo).performClick();
        assertEquals("12", ((TextView) config.findViewById(R.id.tvPairCode)).getText().toString());
        assertFalse(config.isFinishing());
    }

    @Test
    public void videoQueNaoIniciaLiberaATrocaParaOProximoItem() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Marks a media switch as already pending; the bad path must release it, and the test
        // passes only if running the queued work afterwards never logs the duplicate-request
        // message.
        definir(main, "trocaMidiaPendente", true);
        chamar(main, "reproduzirVideo", new Class<?>[] {String.class}, "/nao/existe.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logou("Pedido de reprodução duplicado ignorado."));
    }

    @Test
    public void cadaArquivoRecusadoAvisaOSeuProprioErro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Long> erros = new ArrayList<>();
        // A separate manager whose listener records only the ids passed to onVideoError, in call
        // order.
        Media3PlayerManager manager = new Media3PlayerManager(main, new PlayerView(main), null,
                new Media3PlayerManager.VideoListener() {
                    @Override public void onVideoPrepared(long id) { }
                    @Override public void onVideoFirstFrame(long id) { }
                    @Override public void onVideoEnded(long id) { }
                    @Override public void onVideoError(long id, String mensagem) { erros.add(id); }
                });
        manager.reproduzirVideo("/nao/existe.mp4", 1L);
        manager.reproduzirVideo("/nao/existe-tambem.mp4", 2L);
        // Both ids in order: the second refused file must report id 2, neither repeating nor
        // dropping the first.
        assertEquals(List.of(1L, 2L), erros);
    }

    @Test
    public void watchdogContaOBufferingComoReproducaoQueDeveAvancar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A dynamic proxy stands in for ExoPlayer, answering playWhenReady true, state BUFFERING
        // and isPlaying false. Any other method gets null, which throws when unboxed for a
        // primitive return type, so the check below may only use these three calls.
        ExoPlayer buffering = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(),
                new Class<?>[] {ExoPlayer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPlayWhenReady": return true;
                        case "getPlaybackState": return Player.STATE_BUFFERING;
                        case "isPlaying": return false;
                        default: return null;
                    }
                });
        // Swaps the player field inside the activity's Media3PlayerManager, so the watchdog's
        // provider reads the proxy.
        definir(campo(main, "media3PlayerManager"), "player", buffering);
        PlaybackWatchdog watchdog = (PlaybackWatchdog) campo(main, "playbackWatchdog");
        assertTrue(((PlaybackWatchdog.ActivePlaybackProvider) campo(watchdog, "activePlaybackProvider"))
                .isPlaybackExpectedToAdvance());
    }

    @Test
    public void playlistVaziaDeixaOPlayerOcioso() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An item is marked as started first, so reaching idle after the empty-playlist call shows
        // a real change of state.
        PlaybackTelemetry.itemIniciado("a.mp4", 0, 1);
        chamar(main, "entrarEstadoPlaylistVazia", new Class<?>[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackTelemetry.STATE_IDLE, PlaybackTelemetry.toJson().getString("state"));
    }
}
