package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

/** Activation and playback through the stand-in panel, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = TvHost.LeitorDeMidia.class)
public class PlayerFlowTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own TvHost.
     */
    private final TvHost tv = new TvHost();
    private Path data;

    @Before
    public void setUp() throws Exception {
        data = TvHost.ligar("stubs/data");
    }

    private void iniciarAteAtivacao() {
        tv.abrir(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Up to 150 steps of 100 ms for the splash to hand over to activation; the assert fails
        // here rather than at a later findViewById.
        for (int i = 0; i < 150 && !(tv.atual() instanceof ConfigActivity); i++) tv.passar(100, null);
        assertTrue(tv.atual() instanceof ConfigActivity);
    }

    private void digitar(String codigo) {
        for (char c : codigo.toCharArray()) {
            // The button id is btnDigit0 plus the digit, so this relies on btnDigit0 to btnDigit9
            // being consecutive ids; both branches give offset 0 for '0', and a non-digit
            // character would pick a wrong id.
            tv.atual().findViewById(R.id.btnDigit0 + (c == '0' ? 0 : c - '0')).performClick();
        }
        tv.atual().findViewById(R.id.btnSalvar).performClick();
    }

    /**
     * By remote: the arrows follow the keypad's D-pad map; Delete takes the last digit, Clear empties the code and
     * Close leaves the activation.
     */
    @Test
    public void tecladoDeAtivacaoPeloControle() {
        iniciarAteAtivacao();
        // Leaves touch mode so the requestFocus below takes hold and the D-pad keys move focus
        // between buttons.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        digitar("4829");
        tv.atual().findViewById(R.id.btnDigit9).requestFocus();
        // Down then centre from digit 9 must act as Delete: 4829 becomes 482 in the slots.
        teclas(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("482", slots());
        // Two steps left then centre must land on Clear, emptying every slot.
        teclas(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("", slots());
        // Four steps up from there must end on the Close button.
        teclas(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tv.atual().findViewById(R.id.btnFecharAtivacao).isFocused());
        teclas(KeyEvent.KEYCODE_DPAD_CENTER);
        // Close must take the activation screen all the way to destroyed.
        assertTrue(tv.atual().isDestroyed());
    }

    private void teclas(int... codigos) {
        for (int codigo : codigos) tv.tecla(codigo, 0, null);
    }

    private String slots() {
        StringBuilder digitos = new StringBuilder();
        // Joins the six slots' text in order; a slot with empty text adds nothing, which is how
        // "482" and "" come out.
        for (int id : new int[] {R.id.lpSlot1, R.id.lpSlot2, R.id.lpSlot3, R.id.lpSlot4, R.id.lpSlot5, R.id.lpSlot6}) {
            digitos.append(((TextView) tv.atual().findViewById(id)).getText());
        }
        return digitos.toString();
    }

    private void esperarPlayer() {
        // Up to 200 steps of 100 ms, enough for the pairing call and the switch to the player.
        for (int i = 0; i < 200 && !(tv.atual() instanceof MainActivity); i++) tv.passar(100, null);
        assertTrue(tv.atual() instanceof MainActivity);
    }

    @Test
    public void codigoDaContaAtivaATvEAbreOPlayer() {
        iniciarAteAtivacao();
        // Five digits: the save must be refused with the six-digit hint, the screen must stay, and
        // no V2 credentials may be stored.
        digitar("12345");
        tv.passar(3000, null);
        TextView status = tv.atual().findViewById(R.id.tvStatusConfig);
        assertEquals(Tr.t(tv.atual(), "Digite os 6 números do código de ativação."), status.getText().toString());
        assertTrue(tv.atual() instanceof ConfigActivity);
        assertFalse(ElraRexPairingClient.hasV2Credentials(tv.atual()));

        // Empties the digits left from the refused try before the valid code is typed.
        tv.atual().findViewById(R.id.btnLimparCodigo).performClick();
        digitar("123456");
        esperarPlayer();
        Activity main = tv.atual();
        assertTrue(ElraRexPairingClient.hasV2Credentials(main));
        assertEquals("TV-0015", main.getSharedPreferences("ElraRexConfig", 0).getString("v2_device_code", ""));
    }

    @Test
    public void sincronizaETocaAPlaylistNaOrdemPulandoItemForaDaAgenda() throws Exception {
        Path playlist = data.resolve("playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlist), "UTF-8"));
        // Index 1 becomes an image whose schedule has already ended, so it must never play;
        // indexes 2 to 4 become a video, a 5-second image and a 10-second clock widget.
        json.getJSONArray("itens").put(1, new JSONObject("{\"tipo\":\"midia\",\"midia\":{\"id\":9,\"arquivo\":\"verde.png\","
                + "\"download_name\":\"vencido.png\",\"schedule\":{\"start_date\":\"2020-01-01\",\"end_date\":\"2020-01-31\"}}}"));
        json.getJSONArray("itens").put(2, new JSONObject("{\"tipo\":\"midia\",\"midia\":{\"id\":2,\"arquivo\":\"azul_com_audio.mp4\"}}"));
        json.getJSONArray("itens").put(3, new JSONObject("{\"tipo\":\"midia\",\"duration_seconds\":5,\"midia\":{\"id\":3,\"arquivo\":\"verde.png\"}}"));
        json.getJSONArray("itens").put(4, new JSONObject("{\"tipo\":\"widget\",\"duration_seconds\":10,\"widget\":{\"tipo\":\"relogio\",\"nome\":\"Relógio\",\"config\":{\"mode\":\"digital\"}}}"));
        Files.write(playlist, json.toString().getBytes("UTF-8"));

        iniciarAteAtivacao();
        digitar("123456");
        esperarPlayer();
        List<String> tocados = new ArrayList<>();
        // The list is rebuilt from the whole log at each step, so it always holds every play seen
        // so far in order; the loop ends at five plays or after 600 steps.
        for (int i = 0; i < 600 && tocados.size() < 5; i++) {
            tv.passar(100, null);
            tocados.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ElraRex")) {
                // Only media lines counting out of 4 are taken, the playable items left once the
                // expired one is dropped; the greedy regex keeps the text after the last " - ",
                // the file name, and widget lines keep the text before " |".
                if (item.msg.startsWith("▶️ Reproduzindo (") && item.msg.contains("/4)")) tocados.add(item.msg.replaceAll(".* - ", ""));
                if (item.msg.startsWith("Widget exibido: ")) tocados.add(item.msg.replaceAll(" \\|.*", ""));
            }
        }
        // The loop may join the playlist anywhere (the first file plays while the rest downloads); from there it
        // follows the playlist's order, round and round, and never plays the item whose schedule ended.
        List<String> ordem = List.of("vermelho.mp4", "azul_com_audio.mp4", "verde.png", "Widget exibido: relogio");
        // Example: if verde.png played first, inicio is 2 and the five plays must be verde,
        // widget, vermelho, azul, verde, wrapping with modulo 4.
        int inicio = ordem.indexOf(tocados.get(0));
        assertTrue(inicio >= 0);
        for (int i = 0; i < 5; i++) assertEquals(ordem.get((inicio + i) % 4), tocados.get(i));
        String pasta = new VideoManager(tv.atual()).getPastaVideos();
        assertEquals(Files.size(data.resolve("media/azul_com_audio.mp4")), new File(pasta, "azul_com_audio.mp4").length());
    }

    private void escreverPlaylist(String itens) throws Exception {
        Files.write(data.resolve("playlist.json"), ("{\"itens\":" + itens + "}").getBytes("UTF-8"));
    }

    private static int posicaoNoLog(String trecho, int depois) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ElraRex");
        // Starts at depois clamped to 0, so a start of -1 searches from the top; returns -1 when
        // the text is not found.
        for (int i = Math.max(0, depois); i < logs.size(); i++) if (logs.get(i).msg.contains(trecho)) return i;
        return -1;
    }

    @Test
    public void imagemQueNaoDecodificaPassaAoProximoItem() throws Exception {
        // Makes the shadow BitmapFactory reject undecodable bytes, so the 2048-byte file of zeros
        // below fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Files.write(data.resolve("media/quebrada.png"), new byte[2048]);
        escreverPlaylist("[{\"tipo\":\"midia\",\"midia\":{\"id\":5,\"arquivo\":\"quebrada.png\"}},"
                + "{\"tipo\":\"midia\",\"midia\":{\"id\":1,\"arquivo\":\"vermelho.mp4\"}}]");
        iniciarAteAtivacao();
        digitar("123456");
        esperarPlayer();
        // One task at a time: an image that asked again for itself would otherwise spin the looper for ever.
        int falha = -1;
        // Up to 20000 single tasks, each followed by a 1 ms sleep, until a decode failure is
        // logged and the video start appears after it.
        for (int i = 0; i < 20000 && (falha < 0 || posicaoNoLog("Reproduzindo vídeo: vermelho.mp4", falha) < 0); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
            falha = posicaoNoLog("Falha ao decodificar imagem", 0);
        }
        assertTrue(falha >= 0);
        // The video line must come after the failure, proving the player moved on from the bad
        // image.
        assertTrue(posicaoNoLog("Reproduzindo vídeo: vermelho.mp4", falha) > falha);
    }

    @Test
    public void midiaSemTamanhoInformadoEBaixadaETocada() throws Exception {
        // size_bytes is an explicit JSON null, so the download cannot rely on a declared size.
        escreverPlaylist("[{\"tipo\":\"midia\",\"midia\":{\"id\":1,\"arquivo\":\"vermelho.mp4\",\"size_bytes\":null}}]");
        iniciarAteAtivacao();
        digitar("123456");
        esperarPlayer();
        for (int i = 0; i < 300 && posicaoNoLog("Reproduzindo vídeo: vermelho.mp4", 0) < 0; i++) tv.passar(100, null);
        assertTrue(posicaoNoLog("Reproduzindo vídeo: vermelho.mp4", 0) >= 0);
    }
}
