/*
 * Runs ElraRexV3Bridge against StandInServer, with control files in the app's external files
 * folder. The first test opens MainActivity and forces three poll rounds by moving the bridge's
 * static lastAttemptAt back. It then counts the receive and ack calls for two commands in
 * calls.log, and the identify dialogs shown. The second test calls pollInBackground directly with
 * a different origin and checks that lastAttemptAt is left alone.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class V3BridgeTest {
    /**
     * Ack path of the second command; the poll loop waits until it appears in calls.log.
     */
    private static final String ACK = "/api/v3/player/commands/isolated/8900000002/ack";

    /** With the lab's control files: the lifecycle probe and identify run once each, though later polls list them again. */
    @Test
    public void identifyAconteceUmaVezSo() throws Exception {
        Path dados = TvHost.copiarDados(Paths.get("stubs/data"));
        // A single 5-second image makes media items start again and again, and each start is a
        // chance to poll.
        Files.writeString(dados.resolve("playlist.json"),
                "{\"itens\":[{\"tipo\":\"midia\",\"duration_seconds\":5,\"midia\":{\"id\":3,\"arquivo\":\"verde.png\"}}]}");
        // Started on the same directory, after the playlist has been rewritten.
        StandInServer.start(dados);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ElraRexConfig", Context.MODE_PRIVATE).edit()
                .putString("player_token", new JSONObject(Files.readString(dados.resolve("account.json"))).getString("player_token"))
                .putInt("api_contract", 2)
                .commit();
        // The three control files are written before MainActivity opens, so the first poll already
        // sees them.
        File externo = app.getExternalFilesDir(null);
        Files.writeString(new File(externo, "v3-lab-origin.txt").toPath(), "https://www.player-panel.example/\n");
        Files.writeString(new File(externo, "v3-command-lifecycle-lab.txt").toPath(), "ALLOW_LIFECYCLE_PROBE_V1\n");
        Files.writeString(new File(externo, "v3-identify-exactly-once-lab.txt").toPath(), "ALLOW_IDENTIFY_EXACTLY_ONCE_V1\n");

        TvHost tv = new TvHost();
        tv.abrir(new Intent(app, MainActivity.class));
        Path log = dados.resolve("calls.log");
        // The bridge polls when a media item starts, at most once every 30 s of wall-clock time: instead of
        // waiting, each round puts its last attempt 31 s back.
        Field ultimaTentativa = ElraRexV3Bridge.class.getDeclaredField("lastAttemptAt");
        ultimaTentativa.setAccessible(true);
        for (int ciclo = 1; ciclo <= 3; ciclo++) {
            // Each round moves the last attempt 31 s back, so the next media start is free to
            // poll.
            ultimaTentativa.setLong(null, System.currentTimeMillis() - 31_000L);
            // Runs up to 40 steps of 500 ms, 20 s of app time, until this round's poll is logged
            // and the second ack exists. After round one the ack is already there, so only the
            // poll count holds the loop.
            for (int i = 0; i < 40 && (polls() < ciclo || !(Files.isRegularFile(log) && Files.readString(log).contains(ACK))); i++) {
                tv.passar(500, null);
            }
        }
        // One more second lets a repeated receive or ack be logged before counting.
        tv.passar(1000, null);

        String chamadas = Files.readString(log);
        for (String passo : new String[] {"8900000001/receive", "8900000001/ack", "8900000002/receive", "8900000002/ack"}) {
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the
            // count: two occurrences give three pieces. The closing quote keeps one path from
            // matching inside a longer one.
            assertEquals(passo, 1, chamadas.split("/api/v3/player/commands/isolated/" + passo + "\"", -1).length - 1);
        }
        int identificacoes = 0;
        // Every dialog shown so far is counted, whether still open or not, so a second identify
        // card is caught even after the first has closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && contem(d.getWindow().getDecorView(), "IDENTIFICAR TV")) identificacoes++;
        }
        assertEquals(1, identificacoes);
        // At least three successful polls, so the single calls above held despite repeated
        // listings.
        assertTrue("polls: " + polls(), polls() >= 3);
    }

    /** The player token goes to the panel's origin alone: a control file naming another host makes no attempt. */
    @Test
    public void origemForaDoPainelNaoRecebeOToken() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ElraRexConfig", Context.MODE_PRIVATE).edit().putString("player_token", "abc123").commit();
        Files.writeString(new File(app.getExternalFilesDir(null), "v3-lab-origin.txt").toPath(), "https://www.panel.example/\n");
        Field ultimaTentativa = ElraRexV3Bridge.class.getDeclaredField("lastAttemptAt");
        ultimaTentativa.setAccessible(true);
        long antes = System.currentTimeMillis() - 31_000L;
        // Set 31 s back so the time gap alone would not stop an attempt; the value stays the same
        // only if the origin check stops it.
        ultimaTentativa.setLong(null, antes);
        ElraRexV3Bridge.pollInBackground(app);
        assertEquals(antes, ultimaTentativa.getLong(null));
    }

    /** Command lists the bridge has fetched. */
    private static long polls() {
        // One such line is logged for each command poll that returns HTTP 200.
        return ShadowLog.getLogsForTag("LondonPlayerV3").stream().filter(l -> l.msg.startsWith("V3 command poll HTTP=200")).count();
    }

    private static boolean contem(View v, String texto) {
        // Visibility is not checked, so text in hidden views counts too.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contem(((ViewGroup) v).getChildAt(i), texto)) return true;
            }
        }
        return false;
    }
}
