package com.elrarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The TV that hosts the app on Robolectric: its video decoders (pass-through H.264 and AAC), its media retriever
 * (LeitorDeMidia, listed in @Config(shadows)), its package manager (GerenciadorDePacotes, listed there too, with
 * instalarPacotes, and its installer sessions, SessaoDeInstalacao), its display (a Surface for the player that PlayerView
 * shows), its remote control, its screen and the passing of time. It starts the activities the app asks for, one screen at
 * a time, as the launcher would, and the app's services and scheduled jobs, as the system would; what it does of its own
 * (services, jobs, other apps' screens, installs) it prints as "== " lines.
 */
public final class TvHost {
    private ActivityController<? extends Activity> tela;
    /** Activities the app started in other packages (the system installer), in order. */
    public final List<Intent> outrasTelas = new ArrayList<>();
    /** Another app's screen in front of the app's (the system installer, the TV's home), or null. */
    private Intent naFrente;
    private final Map<String, ServiceController<? extends Service>> servicos = new LinkedHashMap<>();
    private int ultimoStartId;
    private final Map<Integer, JobInfo> jobs = new HashMap<>();
    private final Map<Integer, Long> jobsDesde = new HashMap<>();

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

    /** The TV switched on: the stand-in servers on a copy of the given data folder, and the TV's decoders. */
    public static Path ligar(String pastaDeDados) throws Exception {
        Path dados = copiarDados(Paths.get(pastaDeDados));
        StandInServer.start(dados);
        instalarDecodificadores();
        return dados;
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

    /**
     * The TV's packages: the app installed signed with its release key (the keystore the build made, -Dtv.release.keystore)
     * and the system's package installer, which opens an APK given as a content:// URI.
     */
    public static void instalarPacotes() throws Exception {
        assinarApp(System.getProperty("tv.release.keystore"));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName instalador = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(pm).addActivityIfNotPresent(instalador);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addAction(Intent.ACTION_INSTALL_PACKAGE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("content");
        filtro.addDataType("application/vnd.android.package-archive");
        shadowOf(pm).addIntentFilterForActivity(instalador, filtro);
    }

    /** Makes the installed app's signer the certificate of the (PKCS12, password changeit) keystore given. */
    public static void assinarApp(String keystore) throws Exception {
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            chaves.load(in, "changeit".toCharArray());
        }
        Certificate certificado = chaves.getCertificate(chaves.aliases().nextElement());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signingInfo =
                assinatura(new Signature[] {new Signature(certificado.getEncoded())});
    }

    private static SigningInfo assinatura(Signature[] assinantes) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(assinantes);
        return info;
    }

    /** The app becomes the TV's device owner, with ElraRexDeviceAdminReceiver as its admin. */
    public static void tornarDonoDoAparelho() {
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(RuntimeEnvironment.getApplication(), ElraRexDeviceAdminReceiver.class));
    }

    /** The TV's installer sessions: what the app writes goes into a file; a commit waits for the host to install it. */
    @Implements(PackageInstaller.Session.class)
    public static class SessaoDeInstalacao extends ShadowPackageInstaller.ShadowSession {
        static final List<SessaoDeInstalacao> confirmadas = new ArrayList<>();
        private File apk;
        private IntentSender resposta;

        @Implementation
        @Override
        protected OutputStream openWrite(String nome, long offset, long tamanho) throws IOException {
            apk = File.createTempFile("session", ".apk");
            return new FileOutputStream(apk);
        }

        @Implementation
        @Override
        protected void fsync(OutputStream out) { }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            resposta = statusReceiver;
            synchronized (confirmadas) {
                confirmadas.add(this);
            }
        }
    }

    /** Installs each committed session, as a device owner's TV does without asking, and sends the status to the app. */
    private void instalarSessoes() {
        List<SessaoDeInstalacao> sessoes;
        synchronized (SessaoDeInstalacao.confirmadas) {
            sessoes = new ArrayList<>(SessaoDeInstalacao.confirmadas);
            SessaoDeInstalacao.confirmadas.clear();
        }
        for (SessaoDeInstalacao sessao : sessoes) {
            String erro = instalar(sessao.apk);
            System.out.println("== installer session: " + (erro == null ? "installed" : "failed: " + erro));
            Intent status = new Intent()
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, (int) ReflectionHelpers.getField(sessao, "sessionId"))
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(PackageInstaller.EXTRA_STATUS, erro == null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, erro == null ? "INSTALL_SUCCEEDED" : erro);
            try {
                sessao.resposta.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
            } catch (IntentSender.SendIntentException e) {
                System.out.println("== installer session: no status receiver (" + e + ")");
            }
            if (erro == null) pacoteSubstituido();
        }
    }

    /**
     * Installs an APK over the app, as Android does: it must be this package, with a higher versionCode, signed by the
     * app's signers. Returns null when installed, else why not.
     */
    private static String instalar(File apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pacote = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo novo = apk == null ? null : pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (novo == null) return "INSTALL_FAILED_INVALID_APK: unreadable or unsigned";
        if (!pacote.equals(novo.packageName)) return "INSTALL_FAILED_INVALID_APK: package " + novo.packageName;
        PackageInfo instalado = shadowOf(pm).getInternalMutablePackageInfo(pacote);
        if (novo.getLongVersionCode() <= instalado.getLongVersionCode()) return "INSTALL_FAILED_VERSION_DOWNGRADE";
        if (instalado.signingInfo == null || !Arrays.equals(novo.signingInfo.getApkContentsSigners(),
                instalado.signingInfo.getApkContentsSigners())) {
            return "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures do not match";
        }
        instalado.setLongVersionCode(novo.getLongVersionCode());
        instalado.versionName = novo.versionName;
        return null;
    }

    /** After an update, Android tells the app's manifest receivers that its package was replaced. */
    private static void pacoteSubstituido() {
        System.out.println("== package replaced: MY_PACKAGE_REPLACED sent");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * The TV's package manager: what Robolectric reads of an APK, plus, for GET_SIGNING_CERTIFICATES, the APK's signers
     * read from its JAR signature (null, as Android gives, when an entry is unsigned or does not match its signature).
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class GerenciadorDePacotes extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String arquivo, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(arquivo, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            Set<Certificate> certificados = new LinkedHashSet<>();
            try (JarFile jar = new JarFile(arquivo, true)) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    try (InputStream in = jar.getInputStream(e)) {
                        in.readAllBytes();
                    }
                    if (e.getCodeSigners() == null) return null;
                    for (CodeSigner s : e.getCodeSigners()) certificados.add(s.getSignerCertPath().getCertificates().get(0));
                }
                List<Signature> assinantes = new ArrayList<>();
                for (Certificate c : certificados) assinantes.add(new Signature(c.getEncoded()));
                if (assinantes.isEmpty()) return null;
                info.signingInfo = assinatura(assinantes.toArray(new Signature[0]));
                return info;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Launches an activity as the launcher does, and makes it the screen shown. */
    public Activity abrir(Intent intent) {
        tela = Robolectric.buildActivity(classe(intent.getComponent().getClassName(), Activity.class), intent).setup();
        return tela.get();
    }

    public Activity atual() {
        return tela == null ? null : tela.get();
    }

    /** False while another app's screen (the system installer, the TV's home) is in front of the app's. */
    public boolean appNaFrente() {
        return naFrente == null;
    }

    /**
     * Lets the given milliseconds pass on the main looper, a few at a time with the real clock running beside it, so the
     * app's worker threads (network, ExoPlayer) go on. When the app starts an activity, the old screen goes and the new
     * one comes; ouvinte hears of each new screen. Another app's screen comes in front of the app's (paused, stopped).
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
            servicos();
            jobs();
            instalarSessoes();
            Intent proxima = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (proxima != null && proxima.getComponent() != null
                    && proxima.getComponent().getClassName().startsWith("com.elrarex.app.")) {
                ActivityController<? extends Activity> anterior = tela;
                if (anterior != null && !anterior.get().isDestroyed()) {
                    if (naFrente == null) anterior.pause().stop();
                    anterior.destroy();
                }
                naFrente = null;
                abrir(proxima);
                if (ouvinte != null) ouvinte.accept(tela.get());
            } else if (proxima != null) {
                outrasTelas.add(proxima);
                System.out.println("== in front: another app's screen, " + proxima);
                if (tela != null && naFrente == null) tela.pause().stop();
                naFrente = proxima;
            } else if (tela != null && naFrente == null && tela.get().isFinishing() && !tela.get().isDestroyed()) {
                System.out.println("== screen closed: " + tela.get().getClass().getSimpleName());
                tela.pause().stop().destroy();
            }
        }
    }

    /**
     * The app's services, as Android runs them: one started (startService, startForegroundService) is created once and
     * gets onStartCommand with each start's intent; stopService and stopSelf destroy it.
     */
    private void servicos() {
        ShadowApplication sistema = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = sistema.getNextStartedService()) != null; ) {
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
            String nome = i.getComponent().getClassName();
            ServiceController<? extends Service> servico = servicos.get(nome);
            if (servico == null) {
                servico = Robolectric.buildService(classe(nome, Service.class), i).create();
                servicos.put(nome, servico);
                System.out.println("== service created: " + i.getComponent().getShortClassName());
            }
            servico.withIntent(i).startCommand(0, ++ultimoStartId);
            Notification aviso = shadowOf(servico.get()).getLastForegroundNotification();
            System.out.println("== service started: " + i.getComponent().getShortClassName()
                    + (i.getExtras() == null ? "" : " " + new java.util.TreeSet<>(i.getExtras().keySet()))
                    + (aviso == null ? "" : ", in the foreground: \"" + aviso.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + aviso.extras.getCharSequence(Notification.EXTRA_TEXT) + "\""));
        }
        for (Intent i; (i = sistema.getNextStoppedService()) != null; ) {
            if (i.getComponent() != null) pararServico(i.getComponent().getClassName());
        }
        for (String nome : new ArrayList<>(servicos.keySet())) {
            if (shadowOf(servicos.get(nome).get()).isStoppedBySelf()) pararServico(nome);
        }
    }

    private void pararServico(String nome) {
        ServiceController<? extends Service> servico = servicos.remove(nome);
        if (servico != null) servico.destroy();
        System.out.println("== service " + (servico == null ? "stopped, not running: " : "destroyed: ")
                + nome.substring(nome.lastIndexOf('.') + 1));
    }

    /**
     * The app's scheduled jobs: each runs once its minimum latency has passed on the app's clock (the host creates the
     * JobService and calls onStartJob); scheduling the same id again starts the wait again.
     */
    private void jobs() {
        JobScheduler agenda = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        long agora = SystemClock.elapsedRealtime();
        for (JobInfo job : agenda.getAllPendingJobs()) {
            if (jobs.get(job.getId()) != job) {
                jobs.put(job.getId(), job);
                jobsDesde.put(job.getId(), agora);
            }
            if (agora - jobsDesde.get(job.getId()) < job.getMinLatencyMillis()) continue;
            agenda.cancel(job.getId());
            jobs.remove(job.getId());
            ServiceController<? extends JobService> servico =
                    Robolectric.buildService(classe(job.getService().getClassName(), JobService.class)).create();
            JobParameters parametros = Shadow.newInstanceOf(JobParameters.class);
            ReflectionHelpers.setField(parametros, "jobId", job.getId());
            System.out.println("== job runs: " + job.getService().getShortClassName() + " #" + job.getId());
            if (!servico.get().onStartJob(parametros)) servico.destroy();
        }
    }

    private static <T> Class<? extends T> classe(String nome, Class<T> tipo) {
        try {
            return Class.forName(nome).asSubclass(tipo);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A key of the remote: pressed and let go, or held for holdMs. HOME brings the TV's home in front; while another app's
     * screen is in front, the keys go to it.
     */
    public void tecla(int keyCode, long holdMs, java.util.function.Consumer<Activity> ouvinte) {
        if (keyCode == KeyEvent.KEYCODE_HOME || naFrente != null) {
            teclaDoSistema(keyCode);
            passar(Math.max(holdMs, 50) + 50, ouvinte);
            return;
        }
        // The key goes to the window in front: the last dialog still showing, else the screen.
        Window.Callback alvo = atual();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) alvo = d;
        }
        long agora = SystemClock.uptimeMillis();
        if (!alvo.dispatchKeyEvent(new KeyEvent(agora, agora, KeyEvent.ACTION_DOWN, keyCode, 0))) {
            moverFoco(alvo instanceof Dialog ? ((Dialog) alvo).getWindow() : atual().getWindow(), keyCode);
        }
        passar(Math.max(holdMs, 50), ouvinte);
        alvo.dispatchKeyEvent(new KeyEvent(agora, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        passar(50, ouvinte);
    }

    /**
     * HOME: the TV's home comes in front (the app's screen hears onUserLeaveHint, pauses and stops). With another app's
     * screen in front: BACK closes it (not the home) and the app's screen resumes; OK on the system installer installs its
     * APK, and the app's package is replaced.
     */
    private void teclaDoSistema(int keyCode) {
        boolean casa = naFrente != null && naFrente.hasCategory(Intent.CATEGORY_HOME);
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            if (casa) return;
            if (tela != null && naFrente == null) tela.userLeaving().pause().stop();
            naFrente = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            System.out.println("== in front: the TV's home");
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !casa) {
            voltarAoApp();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && "application/vnd.android.package-archive".equals(naFrente.getType())) {
            String erro;
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(naFrente.getData())) {
                File apk = File.createTempFile("installer", ".apk");
                Files.copy(in, apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                erro = instalar(apk);
            } catch (Exception e) {
                erro = "INSTALL_FAILED_INVALID_URI: " + e;
            }
            System.out.println("== system installer: " + (erro == null ? "App installed" : "App not installed, " + erro));
            if (erro != null) return;
            voltarAoApp();
            pacoteSubstituido();
        }
    }

    private void voltarAoApp() {
        naFrente = null;
        if (tela == null || tela.get().isDestroyed()) return;
        tela.restart().resume();
        System.out.println("== in front: the app's screen again, " + tela.get().getClass().getSimpleName());
    }

    /**
     * As Android does with an arrow key that the window did not use: the focus goes from the focused view to the next
     * focusable one in that direction (the views' nextFocus ids first), or, with nothing focused, to the default one.
     */
    private static void moverFoco(Window janela, int keyCode) {
        int direcao;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: direcao = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direcao = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direcao = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direcao = View.FOCUS_RIGHT; break;
            default: return;
        }
        View focado = janela.getCurrentFocus();
        if (focado == null) {
            janela.getDecorView().restoreDefaultFocus();
            return;
        }
        View proximo = focado.focusSearch(direcao);
        if (proximo != null && proximo != focado) proximo.requestFocus(direcao);
    }

    /** The visible view tree of the screen shown: class, id, text and the focus, one view a line. */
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
        out.println(recuo + v.getClass().getSimpleName() + id + texto + (v.isFocused() ? " [focus]" : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) imprimirArvore(g.getChildAt(i), recuo + "  ", out);
        }
    }

    /** Draws a window of the screen shown into a PNG file. */
    public static void capturar(View decor, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
