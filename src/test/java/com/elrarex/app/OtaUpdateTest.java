package com.elrarex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** OTA: update.php offers release 2.9.28 (172), the prompt, the download and its checks, against the update stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {TvHost.GerenciadorDePacotes.class,
        TvHost.SessaoDeInstalacao.class})
public class OtaUpdateTest {
    private static final String UPDATE = "/player/api/v2/device/update.php";
    private final TvHost tv = new TvHost();
    private Path data;
    private Path apk;

    @Before
    public void setUp() throws Exception {
        data = TvHost.copiarDados(Paths.get("stubs/data"));
        // The release's APK (made by the build) copied into this folder, so that a test may tamper with it.
        JSONObject release = new JSONObject(Files.readString(data.resolve("update.json")));
        apk = Files.copy(Paths.get(release.getString("apk")), data.resolve("release.apk"));
        Files.writeString(data.resolve("update.json"), release.put("apk", apk.toString()).toString());
        StandInServer.start(data);
        TvHost.instalarDecodificadores();
        TvHost.instalarPacotes();
        RuntimeEnvironment.getApplication().getSharedPreferences("ElraRexConfig", Context.MODE_PRIVATE).edit()
                .putString("player_token", new JSONObject(Files.readString(data.resolve("account.json"))).getString("player_token"))
                .putInt("api_contract", 2)
                .commit();
        // Robolectric keeps static fields from test to test (a TV's process would not): a prompt left open by an
        // earlier test's activity would hold back every later one.
        Field aviso = ElraRexUpdateClient.class.getDeclaredField("promptShowing");
        aviso.setAccessible(true);
        aviso.setBoolean(null, false);
        esquecerPastasDoFileProvider();
    }

    /** FileProvider keeps the folders of the first test that used it in a static map; a TV's process starts without. */
    @After
    public void esquecerPastasDoFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Size, SHA-256, package, versionCode and signers (the build signs the release with the app's release key) pass;
     * not device owner, the app hands the file to the system installer through its FileProvider.
     */
    @Test
    public void ofereceBaixaEEntregaAoInstalador() throws Exception {
        AlertDialog aviso = abrirAteOAviso();
        JSONObject consulta = RemoteCommandsTest.chamadas(data, UPDATE).getJSONObject(0);
        assertEquals(171, consulta.getInt("app_version_code"));
        assertTrue(RemoteCommandsTest.naTela(tv.atual(), "2.9.28"));

        assertEquals("", atualizarAgora(aviso));
        JSONArray downloads = RemoteCommandsTest.chamadas(data, "/player/api/v2/device/update-download.php");
        assertEquals("rel-2.9.28-172", downloads.getJSONObject(0).getString("release_id"));
        ate(() -> !tv.outrasTelas.isEmpty());
        Intent instalar = tv.outrasTelas.get(0);
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertEquals("com.elrarex.app.fileprovider", instalar.getData().getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(instalar.getData())) {
            assertArrayEquals(Files.readAllBytes(apk), in.readAllBytes());
        }
    }

    /**
     * The system installer left in front: the player's screen stops behind it, its playback beats no longer count, and
     * three minutes on the watchdog the player started brings it back through SplashActivity.
     */
    @Test
    public void instaladorEsquecidoNaFrenteDevolveOPlayer() {
        assertEquals("", atualizarAgora(abrirAteOAviso()));
        ate(() -> !tv.appNaFrente());
        assertFalse(tv.appNaFrente());
        for (int i = 0; i < 24 && !tv.appNaFrente(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            tv.passar(300, null);
        }
        assertTrue(tv.appNaFrente());
        assertTrue(ShadowLog.getLogsForTag("ElraRexWatchdog").stream().anyMatch(l -> l.msg.startsWith("Heartbeat parado")));
    }

    /**
     * A device-owner TV: no prompt; the app's installer session is installed, its result reaches the app, and
     * MY_PACKAGE_REPLACED starts the watchdog's post-update check.
     */
    @Test
    public void donoDoAparelhoInstalaSemPerguntar() throws Exception {
        TvHost.tornarDonoDoAparelho();
        tv.abrir(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ate(() -> ShadowLog.getLogsForTag("ElraRexWatchdog").stream().anyMatch(l -> l.msg.endsWith("posAtualizacao=true")));
        assertTrue(ShadowLog.getLogsForTag("ElraRexManagedOTA").stream()
                .anyMatch(l -> l.msg.equals("MANAGED_INSTALL_SUCESSO code=172")));
        assertEquals(172, RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).getLongVersionCode());
        assertNull(aviso());
        assertTrue(tv.outrasTelas.isEmpty());
    }

    /** The installed app signed with another key (the stand-in server's): the release is refused, no installer opens. */
    @Test
    public void assinaturaDeOutraChaveERecusada() throws Exception {
        TvHost.assinarApp(System.getProperty("standin.keystore"));
        assertEquals("Assinatura do APK não corresponde ao ElraRex instalado.", atualizarAgora(abrirAteOAviso()));
        assertTrue(tv.outrasTelas.isEmpty());
    }

    @Test
    public void downloadAdulteradoERecusado() throws Exception {
        AlertDialog aviso = abrirAteOAviso();
        byte[] bytes = Files.readAllBytes(apk);
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk, bytes);
        assertEquals("SHA-256 divergente.", atualizarAgora(aviso));
        assertEquals(Tr.t(tv.atual(), "Não foi possível preparar a atualização."), ShadowToast.getTextOfLatestToast());

        // force_update_check: a new check and a new prompt; then the file grows after the offer.
        RemoteCommandsTest.enfileirar(data, 71, "force_update_check", "{}");
        ate(() -> RemoteCommandsTest.com(RemoteCommandsTest.chamadas(data, "/player/api/v2/device/ack.php"), 71) != null
                && aviso() != null);
        JSONObject ack = RemoteCommandsTest.com(RemoteCommandsTest.chamadas(data, "/player/api/v2/device/ack.php"), 71);
        assertEquals("concluido", ack.getString("status"));
        assertTrue(ack.getJSONObject("result").getBoolean("check_requested"));
        assertEquals(2, RemoteCommandsTest.chamadas(data, UPDATE).length());
        Files.write(apk, new byte[] {0}, java.nio.file.StandardOpenOption.APPEND);
        assertEquals("Content-Length divergente.", atualizarAgora(aviso()));
    }

    private AlertDialog abrirAteOAviso() {
        tv.abrir(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ate(() -> aviso() != null);
        assertNotNull(aviso());
        return aviso();
    }

    /** The OTA prompt shown, or null. */
    private static AlertDialog aviso() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    /** Presses "Atualizar agora" and returns why the download was refused ("" when it went to the installer). */
    private String atualizarAgora(AlertDialog aviso) {
        int antes = falhas().length();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ate(() -> falhas().length() > antes || ShadowLog.getLogsForTag("ElraRexOTA").stream()
                .anyMatch(l -> l.msg.startsWith("OTA_DOWNLOAD_OK")));
        tv.passar(200, null);
        return falhas().length() > antes ? falhas().optString(antes) : "";
    }

    private static JSONArray falhas() {
        JSONArray motivos = new JSONArray();
        ShadowLog.getLogsForTag("ElraRexOTA").stream().filter(l -> l.msg.startsWith("OTA_DOWNLOAD_FALHA | "))
                .forEach(l -> motivos.put(l.msg.substring("OTA_DOWNLOAD_FALHA | ".length())));
        return motivos;
    }

    private void ate(BooleanSupplier condicao) {
        for (int i = 0; i < 300 && !condicao.getAsBoolean(); i++) tv.passar(100, null);
    }
}
