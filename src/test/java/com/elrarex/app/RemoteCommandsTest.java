/*
 * Drives MainActivity through remote commands: it appends entries to commands.json in the data
 * directory, advances the app through TvHost, and reads back the request bodies the app logged in
 * calls.log. Most tests open the player first and wait for the log line that marks the current
 * activity session's first media. They then queue commands and check both the ack body and the
 * text drawn in the activity or its open dialogs. Preferences written in setUp and the default
 * time zone, restored in tearDown, are state kept outside the data directory.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Remote commands from the state poll, the OK-held identify and the empty playlist screen, against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RemoteCommandsTest {
    private final TvHost tv = new TvHost();
    /**
     * Captured when JUnit builds the instance for each test, before that test or the app changes
     * the default zone, so tearDown can put it back for the tests that follow.
     */
    private final TimeZone fusoOriginal = TimeZone.getDefault();
    /**
     * Directory returned by TvHost.ligar; account.json, playlist.json and commands.json are edited
     * there, and calls.log is read back from it.
     */
    private Path data;

    @Before
    public void setUp() throws Exception {
        data = TvHost.ligar("stubs/data");
        // commit writes synchronously, so the token from account.json and contract 2 are stored
        // before any test opens MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("ElraRexConfig", Context.MODE_PRIVATE).edit()
                .putString("player_token", conta().getString("player_token"))
                .putInt("api_contract", 2)
                .commit();
    }

    @After
    public void tearDown() {
        // fusoEIdiomaDaConta sets the default zone and expects the app to change it again; without
        // this the JVM-wide default would leak into later tests.
        TimeZone.setDefault(fusoOriginal);
    }

    @Test
    public void alertaDeEmergenciaApareceESaiSoComOAlertaCerto() throws Exception {
        abrirPlayer();
        // The title comes back upper-cased on screen, while the message keeps its case.
        JSONObject ack = comando(11, "emergency_alert", "{\"alert_id\":\"a1\",\"title\":\"Incêndio\",\"message\":\"Saia pela escada\"}");
        assertEquals("concluido", ack.getString("status"));
        assertTrue(ack.getJSONObject("result").getBoolean("displayed"));
        assertTrue(naTela("INCÊNDIO") && naTela("Saia pela escada"));

        // A clear naming a different alert_id is acknowledged with cleared false and leaves the
        // alert up, while the matching id removes it.
        ack = comando(12, "emergency_clear", "{\"alert_id\":\"outro\"}");
        assertFalse(ack.getJSONObject("result").getBoolean("cleared"));
        assertTrue(naTela("Saia pela escada"));
        ack = comando(13, "emergency_clear", "{\"alert_id\":\"a1\"}");
        assertEquals("concluido", ack.getString("status"));
        assertTrue(ack.getJSONObject("result").getBoolean("cleared"));
        assertFalse(naTela("Saia pela escada"));
    }

    @Test
    public void identificarMostraOCartaoDaTv() throws Exception {
        abrirPlayer();
        JSONObject ack = comando(21, "identify", "{\"device_code\":\"TV-0015\",\"device_name\":\"Recepção\",\"duration_seconds\":20}");
        assertEquals("concluido", ack.getString("status"));
        assertEquals(20, ack.getJSONObject("result").getInt("duration_seconds"));
        assertTrue(naTela("IDENTIFICAR TV") && naTela("Recepção") && naTela("TV-0015"));
    }

    @Test
    public void okSeguradoTresSegundosIdentificaEAvisaOPainel() throws Exception {
        abrirPlayer();
        // The press given 1000 must not open the identify card, even after 3000 more of app time;
        // the press given 3200 must open it.
        tv.tecla(KeyEvent.KEYCODE_DPAD_CENTER, 1000, null);
        tv.passar(3000, null);
        assertFalse(naTela("IDENTIFICAR TV"));

        tv.tecla(KeyEvent.KEYCODE_DPAD_CENTER, 3200, null);
        // The wait is on the identify.php request; the card is checked once that request has been
        // sent.
        ate(() -> chamadas("/player/api/v2/device/identify.php").length() > 0);
        assertTrue(naTela("IDENTIFICAR TV") && naTela(conta().getJSONObject("device").getString("name")));
        JSONArray identificacoes = chamadas("/player/api/v2/device/identify.php");
        // A single call tagged ok_3s shows the hold is reported once, together with its source.
        assertEquals(1, identificacoes.length());
        assertEquals("ok_3s", identificacoes.getJSONObject(0).getString("source"));
    }

    @Test
    public void reiniciarAppEPlayerVoltamATocarEConfirmam() throws Exception {
        abrirPlayer();
        int id = 41;
        // Both restart kinds run in order against the same player, with ids 41 and 42.
        for (String tipo : new String[] {"restart_app", "restart_player"}) {
            JSONObject ack = comando(id, tipo, "{}").getJSONObject("result");
            assertTrue(ack.getBoolean("accepted"));
            // The lambda needs an effectively final local, while id keeps changing in the loop.
            int comandoId = id;
            ate(() -> recuperacao(comandoId) != null);
            assertTrue(tv.atual() instanceof MainActivity);
            // The ack's session belongs to the activity that received the command, so a different
            // activity_session_id in the recovery call shows a new MainActivity took over.
            assertNotEquals(ack.getString("origin_activity_session"), recuperacao(id).getString("activity_session_id"));
            id++;
        }
    }

    @Test
    public void diagnosticoRespondeComOEstadoDoAparelho() throws Exception {
        abrirPlayer();
        JSONObject ack = comando(51, "diagnostic_status", "{}");
        assertEquals("concluido", ack.getString("status"));
        JSONObject resultado = ack.getJSONObject("result");
        assertEquals("diagnostic_status", resultado.getString("action"));
        assertEquals(171, resultado.getInt("app_code"));
        assertTrue(resultado.getBoolean("app_visible"));
    }

    /** tz_offsets come with every state reply; account_lang with display.php, at the sync that starts the player. */
    @Test
    public void fusoEIdiomaDaConta() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Manaus"));
        // account_lang is written before the player opens, so the start-up sync already picks
        // English.
        JSONObject conta = conta().put("account_lang", "en");
        Files.writeString(data.resolve("account.json"), conta.toString());
        abrirPlayer();
        // conta still holds account_lang, so the rewrite adds tz_offsets without dropping the
        // language.
        conta.put("tz_offsets", new JSONObject().put("America/Manaus", -2 * 3600));
        Files.writeString(data.resolve("account.json"), conta.toString());
        // Six seconds of app time let a state reply carry the new offsets.
        tv.passar(6000, null);
        // -2 × 3600 s is -7200 s; getOffset returns milliseconds, so the default zone must now sit
        // at -7,200,000 ms.
        assertEquals(-2 * 3600 * 1000, TimeZone.getDefault().getOffset(System.currentTimeMillis()));

        // An empty payload still opens the card, and its title shows in the account language.
        comando(61, "identify", "{}");
        assertTrue(naTela("IDENTIFY TV"));
    }

    @Test
    public void playlistVaziaMostraATelaDeEsperaAteAProgramacaoVoltar() throws Exception {
        Path playlist = data.resolve("playlist.json");
        String programacao = Files.readString(playlist);
        // An empty itens array leaves the player with nothing to show; the activity is opened
        // directly because abrirPlayer would wait for media that never comes.
        Files.writeString(playlist, "{\"itens\":[]}");
        tv.abrir(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ate(() -> naTela("Programação sem conteúdo publicado"));
        assertTrue(naTela("Programação sem conteúdo publicado"));

        // Restoring the saved playlist must bring media back without reopening the activity.
        Files.writeString(playlist, programacao);
        ate(this::tocando);
        assertTrue(tocando());
        assertFalse(naTela("Programação sem conteúdo publicado"));
    }

    private JSONObject conta() throws Exception {
        return new JSONObject(Files.readString(data.resolve("account.json")));
    }

    private void abrirPlayer() {
        tv.abrir(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // ate only waits, so the assertion after it turns a timeout into a failure here.
        ate(this::tocando);
        assertTrue(tocando());
    }

    /** The screen shown has shown its first media (an earlier test's player may still log its own). */
    private boolean tocando() {
        try {
            // The session id is private, so it is read by reflection from the current activity; a
            // renamed field ends in IllegalStateException.
            Field sessao = MainActivity.class.getDeclaredField("activitySessionId");
            sessao.setAccessible(true);
            String evento = "INITIAL_MEDIA_VISIBLE activity_session=" + sessao.get(tv.atual());
            return ShadowLog.getLogsForTag("ElraRex").stream().anyMatch(l -> l.msg.startsWith(evento));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run (at most 60 s of its clock) until the condition holds. */
    private void ate(BooleanSupplier condicao) {
        // The condition is checked before each step, so one that already holds advances nothing.
        // 600 steps of 100 ms set the limit, and no failure is raised here, which leaves callers
        // to assert.
        for (int i = 0; i < 600 && !condicao.getAsBoolean(); i++) tv.passar(100, null);
    }

    /** Queues a command in commands.json and waits for its ack.php call; returns the ack body. */
    private JSONObject comando(int id, String tipo, String payload) throws Exception {
        // The entry is appended, so earlier commands stay in the file.
        enfileirar(data, id, tipo, payload);
        ate(() -> ack(id) != null);
        // 200 ms more after the first ack gives a repeated ack for the same id time to appear
        // before the count below.
        tv.passar(200, null);
        JSONObject ack = ack(id);
        assertEquals(1, contar(chamadas("/player/api/v2/device/ack.php"), id));
        return ack;
    }

    static void enfileirar(Path data, int id, String tipo, String payload) throws Exception {
        Path arquivo = data.resolve("commands.json");
        // commands.json must already hold a JSON array, and payload must parse as a JSON object,
        // or a JSONException is thrown.
        JSONArray comandos = new JSONArray(Files.readString(arquivo));
        comandos.put(new JSONObject().put("id", id).put("command", tipo).put("payload", new JSONObject(payload)));
        Files.writeString(arquivo, comandos.toString());
    }

    private JSONObject ack(int id) {
        return com(chamadas("/player/api/v2/device/ack.php"), id);
    }

    private JSONObject recuperacao(int id) {
        return com(chamadas("/player/api/v2/device/restart-recovery.php"), id);
    }

    static JSONObject com(JSONArray corpos, int id) {
        for (int i = 0; i < corpos.length(); i++) {
            // optInt yields 0 when command_id is missing; the first matching body wins, and null
            // means none matched.
            if (corpos.optJSONObject(i).optInt("command_id") == id) return corpos.optJSONObject(i);
        }
        return null;
    }

    private static int contar(JSONArray corpos, int id) {
        int n = 0;
        // Counts every body carrying the id, unlike com, which stops at the first.
        for (int i = 0; i < corpos.length(); i++) if (corpos.optJSONObject(i).optInt("command_id") == id) n++;
        return n;
    }

    private JSONArray chamadas(String caminho) {
        return chamadas(data, caminho);
    }

    /** Bodies of the calls.log lines for this path. */
    static JSONArray chamadas(Path data, String caminho) {
        JSONArray corpos = new JSONArray();
        try {
            Path log = data.resolve("calls.log");
            // Before the app has made any call there is no log, which reads as an empty list.
            if (!Files.isRegularFile(log)) return corpos;
            for (String linha : Files.readAllLines(log)) {
                // Each line must be a JSON object with path and body; a bad line or a read error
                // becomes IllegalStateException.
                JSONObject chamada = new JSONObject(linha);
                if (caminho.equals(chamada.getString("path"))) corpos.put(chamada.getJSONObject("body"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return corpos;
    }

    private boolean naTela(String texto) {
        return naTela(tv.atual(), texto);
    }

    /** A visible text on the screen shown or in one of the open dialogs. */
    static boolean naTela(Activity tela, String texto) {
        if (tem(tela.getWindow().getDecorView(), texto)) return true;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog that has been shown may since have closed, so each must still be showing
            // and have a window.
            if (d.isShowing() && d.getWindow() != null && tem(d.getWindow().getDecorView(), texto)) return true;
        }
        return false;
    }

    private static boolean tem(View v, String texto) {
        // INVISIBLE or GONE hides the whole subtree, so its text does not count.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tem(((ViewGroup) v).getChildAt(i), texto)) return true;
            }
        }
        return false;
    }
}
