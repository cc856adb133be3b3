/*
 * Checks the player's Drive fallback under Robolectric, with TvHost's media shadow in place of
 * real decoding. The first test stores an activation code and a folder_id, then opens
 * MainActivity. It polls in 500 ms steps until the blue file exists and the player is playing,
 * then compares the downloaded sizes with the stub Drive folder. The second test drives
 * DriveDownloadService directly: a start followed at once by CANCEL_DOWNLOAD must leave no file,
 * and a later uninterrupted start must download the folder and leave notification 2 but not
 * notification 1.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvHost.LeitorDeMidia.class)
public class DriveFallbackTest {
    /**
     * Shared by both tests: it is the stored folder_id and also the subfolder under the stub
     * data's drive directory that holds the expected files.
     */
    private static final String PASTA = "1PastaDemoElraRexRecepcao_0001";

    /** Legacy device (activation code the panel does not know, folder_id): lists the Drive folder, downloads it, plays the first. */
    @Test
    public void pastaDoDriveEBaixadaETocada() throws Exception {
        Path dados = TvHost.ligar("stubs/data");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ElraRexConfig", Context.MODE_PRIVATE).edit()
                .putString("codigo_ativacao", "654321")
                .putString("folder_id", PASTA)
                .commit();
        // Local folder where VideoManager keeps media, read before the activity starts so the wait
        // loop and the size checks look in the same place.
        File pasta = new File(new VideoManager(app).getPastaVideos());

        TvHost tv = new TvHost();
        // Only the PlayerView is kept; its player is read again on each check because it may not
        // be set yet at this point.
        PlayerView playerView = tv.abrir(new Intent(app, MainActivity.class)).findViewById(R.id.playerView);
        File azul = new File(pasta, "azul_com_audio.mp4");
        // At most 60 steps of 500 ms, about 30 seconds of scheduler time; the loop stops early
        // once the blue file exists and playback runs, so the asserts below show what a timeout
        // left behind.
        for (int i = 0; i < 60 && !(azul.isFile() && playerView.getPlayer() != null && playerView.getPlayer().isPlaying()); i++) {
            tv.passar(500, null);
        }

        Path drive = dados.resolve("drive").resolve(PASTA);
        // Equal lengths mean each download finished, not merely that a partial file exists.
        assertEquals(Files.size(drive.resolve("vermelho.mp4")), new File(pasta, "vermelho.mp4").length());
        assertEquals(Files.size(drive.resolve("azul_com_audio.mp4")), azul.length());
        Player player = playerView.getPlayer();
        assertTrue(player.isPlaying());
        // The smallest file comes down first and plays first.
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/vermelho.mp4"));
    }

    /** DriveDownloadService: Cancel stops its worker; a whole run downloads the folder and its progress note goes with the service. */
    @Test
    public void servicoDoDriveParaAoCancelarETiraOAvisoDeProgresso() throws Exception {
        TvHost.ligar("stubs/data");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ElraRexConfig", Context.MODE_PRIVATE).edit().putString("folder_id", PASTA).commit();
        File pasta = new File(new VideoManager(app).getPastaVideos());
        File azul = new File(pasta, "azul_com_audio.mp4");
        TvHost tv = new TvHost();

        app.startService(new Intent(app, DriveDownloadService.class));
        // Sent right after the start, before any time passes, so the cancel reaches the service
        // while its worker has had no scheduler time to write a file.
        app.startService(new Intent(app, DriveDownloadService.class).setAction("CANCEL_DOWNLOAD"));
        tv.passar(3000, null);
        assertFalse(new File(pasta, "vermelho.mp4").exists());
        assertFalse(azul.exists());

        app.startService(new Intent(app, DriveDownloadService.class));
        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        // Waits up to 20 steps of 500 ms for notification id 2; the extra 100 ms lets work queued
        // after it run before the checks.
        for (int i = 0; i < 20 && shadowOf(avisos).getNotification(2) == null; i++) tv.passar(500, null);
        tv.passar(100, null);
        assertTrue(azul.isFile());
        assertNotNull(shadowOf(avisos).getNotification(2));
        assertNull(shadowOf(avisos).getNotification(1));
    }
}
