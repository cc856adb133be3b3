package com.elrarex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "ElraRex";

    // Views
    private PlayerView playerView;
    private ImageView imageViewOverlay;
    private TextView tvStatus, tvProgresso, tvProgressoLoading;
    private Button btnRecarregar;
    private RelativeLayout layoutCarregamento;
    private LinearLayout layoutDownloadProgress;
    private TextView tvDownloadStatus, tvDownloadPercent;
    private ProgressBar progressDownload;
    private ImageView ivLoading;
    private RotateAnimation rotateAnimation;
    private FrameLayout displayContentFrame;
    /**
     * Applies the display profile (from detection, from storage or from the server) to the content
     * frame, the player view and the image overlay. It is also asked to refit each new image in
     * exibirImagem.
     */
    private DisplayProfileManager displayProfileManager;
    /**
     * Draws widget items into displayContentFrame. It can keep a cover over the frame while a
     * video or image loads (hideKeepCover) and drop that cover later (releaseCover). onDestroy
     * destroys it and sets it to null, so every caller checks for null.
     */
    private WidgetRenderer widgetRenderer;
    
    /**
     * Owns the local media folder and the per-file rules used here: whether a name is an image or
     * a video, size limits, download decisions, expiry and deactivation. The same instance is
     * passed to the API client so both agree on paths.
     */
    private VideoManager videoManager;
    private Media3PlayerManager media3PlayerManager;
    private ElraRexApiClient elraRexApiClient;
    
    // ✅ LOADING CIRCLE MANAGER
    private LoadingCircleManager loadingManager;
    
    /**
     * folderId is read from the ElraRexConfig preferences in onCreate. It builds the Drive queries
     * and, through PREF_CACHE_FOLDER_ID, marks which folder the local cache belongs to.
     */
    private String API_KEY, folderId;
    
    /**
     * The playlist that is actually played, rebuilt by carregarMidiasLocais as a copy of
     * midiasValidas. In API mode it is index-aligned with duracoesMidiasLocaisSegundos and
     * itensPlaylistLocais. Entries removed after a bad item come back on the next reload, which
     * runs first in every reproduzirMidiaInterno call.
     */
    private List<String> midiasLocais = new ArrayList<>();
    private List<String> midiasValidas = new ArrayList<>();
    /**
     * Duration in seconds for each playlist slot, at the same index as midiasLocais. A value of 0
     * means the default (IMAGE_DURATION for images). Drive mode fills every slot with 0.
     */
    private List<Integer> duracoesMidiasLocaisSegundos = new ArrayList<>();
    /**
     * The API items behind each slot, in playlist order. This list stays empty in Drive mode, so
     * reproduzirMidiaInterno then treats every entry as a plain file.
     */
    private List<ElraRexApiClient.SavedSequenceItem> itensPlaylistLocais = new ArrayList<>();
    /**
     * Position in midiasLocais. reproduzirMidiaInterno wraps it to 0 once it reaches or passes the
     * list size, so it can be advanced past the end without a check.
     */
    private int midiaIndex = 0;
    
    /**
     * Guards the full Drive download path. When background downloads are queued it stays true
     * until baixarVideosEmBackground finishes its whole list.
     */
    private boolean isDownloading = false;
    /**
     * Set by onVideoStarted and cleared by onVideoStopped. The popup timer, the heartbeat log and
     * the 30-second stall check all read it.
     */
    private boolean isVideoPlaying = false;
    
    /**
     * The bitmap currently shown on the overlay. exibirImagem recycles the previous one after
     * swapping it out, and onDestroy recycles the last one.
     */
    private Bitmap ultimaImagem = null;
    
    /**
     * Field initializers run on the thread that builds the activity (the main thread), so this
     * handler and the others below post to the main looper. This one carries all playback
     * scheduling, and reiniciarTudo and onDestroy clear it completely.
     */
    private Handler handler = new Handler();
    private Handler timeoutHandler = new Handler();
    /**
     * Restarts everything once it has waited TIMEOUT_DURATION (180000 ms, three minutes) on
     * timeoutHandler. resetarTimeout posts it again from scratch, and cancelarTimeout removes it.
     */
    private Runnable timeoutRunnable = () -> {
        Log.e(TAG, "⚠️ PLAYER TRAVADO POR 3 MINUTOS! REINICIANDO...");
        reiniciarTudo();
    };
    private static final long TIMEOUT_DURATION = 180000L;
    
    private Handler popupHandler = new Handler();
    /**
     * Wall-clock start of the current no-video period. onVideoStarted and verificarStatusVideo
     * reset it to now.
     */
    private long popupTimerStart = 0;
    private boolean popupTimerRunning = false;
    /**
     * Restarts only if no video is playing and at least POPUP_TIMEOUT (180000 ms) has passed since
     * popupTimerStart. For example, if it fires 170 s after the start it does nothing. It always
     * clears popupTimerRunning.
     */
    private Runnable popupTimeoutRunnable = () -> {
        if (!isVideoPlaying && System.currentTimeMillis() - popupTimerStart >= POPUP_TIMEOUT) {
            Log.e(TAG, "⚠️ VÍDEO PARADO POR 3 MINUTOS! REINICIANDO...");
            reiniciarTudo();
        }
        popupTimerRunning = false;
    };
    /**
     * Becomes true once PopupManager.startMonitoring succeeds, and false again in onDestroy.
     */
    private boolean popupMonitoringStarted = false;
    
    /**
     * Period of the loop in iniciarVerificacaoPeriodica: every 30 s it restarts playback if
     * nothing is on screen or pending.
     */
    private static final long CHECK_INTERVAL = 30000;
    /**
     * Default image time, 15 s, used when the slot duration is 0.
     */
    private static final long IMAGE_DURATION = 15000;
    private static final long POPUP_TIMEOUT = 180000;
    /**
     * Period of the remote state poll: 5 s between calls of verificarEstadoRemoto.
     */
    private static final long REMOTE_STATE_INTERVAL = 5_000L;
    /**
     * How long OK or Enter must be held (3 s) before the local identify overlay appears.
     */
    private static final long LOCAL_IDENTIFY_HOLD_MS = 3000L;
    
    // ✅ UI MANAGERS
    private PopupManager popupManager;
    /**
     * Built with iniciarPlayerAposAcessibilidade as its callback, and forwarded onResume.
     * onDestroy destroys it.
     */
    private PopupAcessibilidade popupAcessibilidade;
    /**
     * Screen shown when the playlist is known to be empty. It is shown and hidden only through
     * runOnUiThread wrappers or from UI-thread code.
     */
    private EmptyFolderView emptyFolderView;
    /**
     * Random id for this activity instance. The restart command stores it together with the
     * pending command id, so the next instance can tell in reportInitialMediaVisible that it is a
     * new one.
     */
    private final String activitySessionId = UUID.randomUUID().toString();
    /**
     * Makes reportInitialMediaVisible run its body only once per activity instance.
     */
    private boolean initialMediaVisibleReported = false;
    
    /**
     * Set while an API or Drive listing is in progress. Sync entry points and the self-healing
     * request skip work while it is true.
     */
    private boolean isScanning = false;
    /**
     * Volatile because the worker thread clears it in finally while the main thread reads it. It
     * stops the 5-second poll from starting a second check while one is still running.
     */
    private volatile boolean remoteStateCheckInFlight = false;
    private int novosArquivosEncontrados = 0;
    
    /**
     * File names from the last Drive listing. Once estadoDriveConhecido is true, Drive mode plays
     * only local files whose names appear here.
     */
    private List<String> arquivosNoDrive = new ArrayList<>();
    private boolean estadoDriveConhecido = false;
    /**
     * True when the last Drive listing came back empty. With estadoDriveConhecido it lets
     * carregarMidiasLocais show the empty-folder screen.
     */
    private boolean pastaDriveVazia = false;
    /**
     * Runs the delayed local identify check armed by a long OK press.
     */
    private final Handler localIdentifyHandler = new Handler();
    private Runnable localIdentifyRunnable;
    private boolean localIdentifyKeyDown = false;
    /**
     * True after a saved API playlist was loaded or an API sync succeeded, and false after an API
     * failure or when falling back to the folder scan.
     */
    private boolean estadoApiConhecido = false;
    /**
     * True from the moment reproduzirVideo hands a file to the player until it is prepared, fails
     * or is stopped. While it is true, no other start is accepted.
     */
    private boolean isVideoLoading = false;
    private String videoCarregando = "";
    /**
     * Increased on each video start and also when playback state is reset (Drive change, empty
     * playlist). Player callbacks and delayed tasks carrying an older id are ignored.
     */
    private long reproducaoAtualId = 0;
    private final Handler playbackWatchdogHandler = new Handler();
    private long ultimaPosicaoObservada = -1;
    private long ultimoAvancoEm = 0;
    /**
     * Consecutive failure count per video path. It is cleared when the video ends normally, and at
     * the second failure the media is deactivated.
     */
    private final Map<String, Integer> falhasPorVideo = new HashMap<>();
    /**
     * Path of the video being prepared or played. The failure handler reads it to count failures
     * and clears it.
     */
    private String videoAtualPath = null;
    /**
     * Set before an item switch is processed and cleared by liberarTrocaMidia once the item is
     * shown or skipped. While it is set, duplicate reproduzirMidia and solicitarProximaMidia
     * requests are dropped.
     */
    private boolean trocaMidiaPendente = false;
    /**
     * True while an image, a widget or a prepared video is on screen. It blocks a new start until
     * the item ends and asks for the next one.
     */
    private boolean midiaAtiva = false;
    /**
     * The pending 10-second preparation timeout for the current video. It is kept so it can be
     * removed once the video is prepared, ends or fails.
     */
    private Runnable timeoutPreparacaoAtual;
    /**
     * Built in onCreate over the main handler. It is started per playback id when a video is
     * prepared and calls tratarTravamentoDoVideoAtual when the position stops moving.
     */
    private PlaybackWatchdog playbackWatchdog;
    
    /**
     * Chosen once in onCreate to pick the layout. If a later display profile needs the other
     * choice, recriarSeCamadaDeVideoMudou recreates the activity.
     */
    private boolean usingLegacySurface;
    private boolean isFirstVideoReady = false;
    /**
     * Path of the first Drive file made ready by forcarSincronizacaoDriveComReproducao, set
     * whether it was downloaded or already present.
     */
    private String primeiroVideoPath = "";
    /**
     * Drive queue entries encoded as fileId|name|size, sorted smallest first. Index 0 is
     * downloaded in the foreground and the rest in baixarVideosEmBackground.
     */
    private List<String> videosParaBaixar = new ArrayList<>();
    private int videosBaixadosEmBackground = 0;
    /**
     * Volatile because the download thread writes these fields while
     * atualizarProgressoArquivoInicial reads them to decide whether to post progress for the first
     * file.
     */
    private volatile String arquivoInicialEmDownload = "";
    private volatile int totalArquivosPreparacao = 0;
    private volatile int ultimoPercentualDownloadInicial = -1;
    /**
     * Number of API playlist files with no valid local copy in the last reload. It feeds the
     * self-healing request.
     */
    private int arquivosFaltantesNaPlaylist = 0;
    private long ultimaAutoCuraMidia = 0L;
    /**
     * Five minutes (300000 ms) must pass between two self-healing syncs.
     */
    private static final long AUTOCURA_MIDIA_INTERVALO_MS = 5L * 60_000L;
    private static final long PLAYBACK_STALL_TIMEOUT = 180000;
    private static final long PLAYBACK_CHECK_INTERVAL = 5000;
    /**
     * Preference key recording which folder id the local media cache was filled for. iniciarPlayer
     * refuses cached media tagged with another folder.
     */
    private static final String PREF_CACHE_FOLDER_ID = "cache_folder_id";

    // ✅ HEARTBEAT
    private final Handler watchdogHeartbeatHandler = new Handler();
    /**
     * Last player position sent as progress telemetry, so a paused or stalled player does not
     * report progress.
     */
    private long ultimaPosicaoTelemetria = -1L;
    /**
     * Every 30 s it refreshes the watchdog heartbeat, reports progress only when the position
     * moved since the last tick, logs a health line and posts itself again. onResume starts it
     * through iniciarHeartbeatDoWatchdog and onPause stops it.
     */
    private final Runnable watchdogHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            WatchdogService.updateHeartbeat(MainActivity.this);
            boolean playing = media3PlayerManager != null && media3PlayerManager.isPlaying();
            if (playing) {
                long position = media3PlayerManager.getCurrentPosition();
                if (position != ultimaPosicaoTelemetria) {
                    ultimaPosicaoTelemetria = position;
                    PlaybackTelemetry.progresso();
                }
            }
            Log.i("LP_HEALTH_DIAG", "activity_active=" + (!isFinishing())
                    + " window_focus=" + hasWindowFocus()
                    + " video_playing=" + playing
                    + " image_mode=" + !isVideoPlaying
                    + " playlist_items=" + midiasLocais.size());
            watchdogHeartbeatHandler.postDelayed(this, 30_000L);
        }
    };

    /**
     * Startup order matters: window mode and layout come first, then the watchdog visibility flag,
     * the managers and the listeners, then the player manager and the initial loading screen. Only
     * after the activation checks pass are the watchdog service, popup monitoring, iniciarPlayer
     * and OTA started. A failed check sends the user to ConfigActivity and returns early, so
     * nothing is played.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tz.applyDefault(this);
        ImmersiveModeManager.aplicar(this);

        int boundRotation = ElraRexApiClient.storedRotation(this);
        // The legacy layout is used only when the device profile asks for it and the stored
        // rotation is 0. For example, a stored rotation of 90 always selects the regular layout.
        usingLegacySurface = DeviceCapabilities.useLegacySurfaceView(this) && boundRotation == 0;
        setContentView(usingLegacySurface ? R.layout.activity_main_legacy_surface : R.layout.activity_main);
        Tr.tree(this, findViewById(android.R.id.content));
        Log.i(TAG, "CompatibilityProfile " + DeviceCapabilities.summary(this));
        
        // ✅ CARREGAR API KEY
        API_KEY = "YOUR_GOOGLE_API_KEY";
        
        if (API_KEY.isEmpty()) {
            Log.e(TAG, "Google API Key não configurada no build.");
        }
        
        // Keeps the display awake for unattended playback and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        // ✅ MARCAR COMO ATIVO NO WATCHDOG
        WatchdogService.marcarAplicativoVisivel(this, true);
        // Records an initial heartbeat so the watchdog sees the app as alive before playback
        // begins.
        WatchdogService.updateHeartbeat(this);

        layoutCarregamento = findViewById(R.id.layoutCarregamento);
        StartupLoadingOrientation.applyFromStoredProfile(this, layoutCarregamento);
        // The loading circle and the empty-folder view both draw into the root content view.
        loadingManager = new LoadingCircleManager(this, findViewById(android.R.id.content));
        emptyFolderView = new EmptyFolderView(this, findViewById(android.R.id.content));

        // Once accessibility is enabled, iniciarPlayerAposAcessibilidade resumes or starts
        // playback.
        popupAcessibilidade = new PopupAcessibilidade(
                this,
                this::iniciarPlayerAposAcessibilidade);

        videoManager = new VideoManager(this);
        elraRexApiClient = new ElraRexApiClient(this, videoManager);
        tvIdentifyOverlay = new TvIdentifyOverlay(this,
            findViewById(android.R.id.content));
        emergencyAlertOverlay = new EmergencyAlertOverlay(this);
        // Commands are matched in this order: emergency alert or clear, forced update check,
        // restart, diagnostic, identify. Any other command returns without an acknowledgment. UI
        // work goes through runOnUiThread and each acknowledgment is sent on its own named thread
        // so the network call stays off the main thread.
        elraRexApiClient.setRemoteCommandListener((commandId, command, payload) -> {
            if ("emergency_alert".equals(command) || "emergency_clear".equals(command)) {
                boolean isAlert = "emergency_alert".equals(command);
                runOnUiThread(() -> {
                    boolean displayed;
                    // With no overlay nothing is shown. For an alert this is reported below as a
                    // failure.
                    if (emergencyAlertOverlay == null) {
                        displayed = false;
                    } else if (isAlert) {
                        emergencyAlertOverlay.showFromCommand(payload);
                        displayed = true;
                    } else {
                        // A clear names the alert to remove through alert_id, and displayed
                        // becomes whatever clear returns.
                        displayed = emergencyAlertOverlay.clear(payload.optString("alert_id", ""));
                    }
                    JSONObject details = new JSONObject();
                    try {
                        details.put(isAlert ? "displayed" : "cleared", displayed);
                        details.put("app_version_code", 171);
                    } catch (Exception ignored) { }
                    new Thread(() -> {
                        try {
                            if (elraRexApiClient != null) {
                                // Only an alert that could not be shown is acknowledged as falhou.
                                // A clear that found nothing is still concluido with
                                // cleared=false.
                                String status = (!displayed && isAlert) ? "falhou" : "concluido";
                                elraRexApiClient.ackRemoteCommand(commandId, status, details);
                            }
                        } catch (Exception e) {
                            // The command stays unacknowledged here, and the log notes that the
                            // server may send it again.
                            Log.w(TAG, "Falha ao confirmar alerta de emergência; o servidor poderá reenviar.", e);
                        }
                    }, "lp-emergency-ack").start();
                });
                return;
            }
            if ("force_update_check".equals(command)) {
                // The update check runs in the background and the command is acknowledged at once
                // with the fixed version fields, without waiting for the result.
                ElraRexUpdateClient.checkInBackground(this);
                JSONObject details = new JSONObject();
                try {
                    details.put("check_requested", true);
                    details.put("app_version_name", "2.9.27");
                    details.put("app_version_code", 171);
                } catch (Exception ignored) { }
                new Thread(() -> {
                    try {
                        if (elraRexApiClient != null) {
                            elraRexApiClient.ackRemoteCommand(commandId, "concluido", details);
                        }
                    } catch (Exception error) {
                        Log.w(TAG, "Falha ao confirmar verificação OTA remota; o servidor poderá reenviar.", error);
                    }
                }, "lp-force-ota-check-ack").start();
                return;
            }
            // A restart is acknowledged before anything is torn down. If the acknowledgment
            // throws, the thread returns and no restart happens.
            if ("restart_app".equals(command) || "restart_player".equals(command)) {
                new Thread(() -> {
                    try {
                        JSONObject accepted = new JSONObject();
                        accepted.put("accepted", true);
                        accepted.put("restart_verified", false);
                        accepted.put("origin_session_id", ElraRexApiClient.PROCESS_SESSION_ID);
                        accepted.put("origin_activity_session", activitySessionId);
                        accepted.put("action", "restart_requested");
                        AlarmManager preflight = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // Before Android 12 (S) no exact-alarm permission is needed. From S on,
                        // canScheduleExactAlarms decides whether the process itself can be
                        // relaunched or only the activity stack.
                        boolean processScope = preflight != null
                                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || preflight.canScheduleExactAlarms());
                        accepted.put("restart_scope", processScope ? "process" : "activity_only");
                        accepted.put("recovery_strategy", processScope ? "exact_alarm" : "safe_activity_fallback");
                        accepted.put("playback_verified", false);
                        // commit writes synchronously, so the pending command id and the origin
                        // session are on disk before the process is killed below.
                        // reportInitialMediaVisible in the next instance reads them.
                        getSharedPreferences("lp_restart_telemetry", Context.MODE_PRIVATE)
                                .edit()
                                .putInt("pending_command_id", commandId)
                                .putString("origin_activity_session", activitySessionId)
                                .commit();
                        accepted.put("compatibility_profile", DeviceCapabilities.profileId(this));
                        if (elraRexApiClient != null) {
                            elraRexApiClient.ackRemoteCommand(commandId, "concluido", accepted);
                        }
                    } catch (Exception error) {
                        Log.w(TAG, "Falha ao confirmar aceite do reinício remoto.", error);
                        return;
                    }
                    runOnUiThread(() -> {
                        try {
                            Intent intent = new Intent(this, SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Relaunches SplashActivity in a fresh task. The fixed request code
                            // identifies this PendingIntent, and FLAG_UPDATE_CURRENT replaces the
                            // extras of an earlier one with the same code.
                            PendingIntent pending = PendingIntent.getActivity(
                                    this, 4071, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (alarm == null) throw new IllegalStateException("AlarmManager ausente");
                            // Without exact alarms the process is kept alive and only the task is
                            // restarted at SplashActivity.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                                Log.w(TAG, "REMOTE_RESTART_GUARD: exact alarm not allowed; keeping process alive");
                                Intent fallback = new Intent(this, SplashActivity.class);
                                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fallback);
                                return;
                            }
                            // The alarm fires 2.5 s later on the elapsed-time clock, waking the
                            // device if needed. The process is killed after 400 ms, so the alarm
                            // starts SplashActivity in a new process.
                            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + 2500L, pending);
                            Log.i(TAG, "REMOTE_PROCESS_RESTART exact alarm scheduled pid=" + android.os.Process.myPid());
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 400L);
                        } catch (Exception restartError) {
                            Log.e(TAG, "Falha ao iniciar reinício remoto após aceite.", restartError);
                        }
                    });
                }, "lp-remote-restart-player").start();
                return;
            }
            // Replies with a snapshot of version, SDK, ABI, profile, uptime, visibility and heap
            // use inside the acknowledgment itself.
            if ("diagnostic_status".equals(command)) {
                new Thread(() -> {
                    JSONObject diagnostic = new JSONObject();
                    try {
                        diagnostic.put("action", "diagnostic_status");
                        diagnostic.put("app_version", "2.9.27");
                        diagnostic.put("app_code", 171);
                        diagnostic.put("android_sdk", Build.VERSION.SDK_INT);
                        diagnostic.put("android_version", Build.VERSION.RELEASE);
                        diagnostic.put("abi", DeviceCapabilities.abiSummary());
                        diagnostic.put("profile", DeviceCapabilities.profileId(this));
                        diagnostic.put("uptime_ms", SystemClock.elapsedRealtime());
                        diagnostic.put("app_visible", !isFinishing() && !isDestroyed());
                        Runtime runtime = Runtime.getRuntime();
                        // Heap in use, rounded down to MiB: for example, 96 MiB total with 40 MiB
                        // free reports 56.
                        diagnostic.put("java_heap_used_mb",
                                (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L));
                        if (elraRexApiClient != null) {
                            elraRexApiClient.ackRemoteCommand(commandId, "concluido", diagnostic);
                        }
                    } catch (Exception error) {
                        Log.w(TAG, "Diagnóstico remoto não confirmado.", error);
                    }
                }, "lp-remote-diagnostic").start();
                return;
            }
            // Every remaining command other than identify is ignored and never acknowledged.
            if (!"identify".equals(command)) return;
            runOnUiThread(() -> {
                if (tvIdentifyOverlay == null) return;
                // show returns the duration it actually used, and that value is echoed in the
                // acknowledgment.
                int seconds = tvIdentifyOverlay.show(payload);
                JSONObject details = new JSONObject();
                try {
                    details.put("displayed", true);
                    details.put("duration_seconds", seconds);
                    details.put("surface", "main_activity_overlay");
                } catch (Exception ignored) { }
                new Thread(() -> {
                    try {
                        if (elraRexApiClient != null) {
                            elraRexApiClient.ackRemoteCommand(commandId, "concluido", details);
                        }
                    } catch (Exception ackError) {
                        Log.w(TAG, "Falha ao confirmar Identificar TV; o servidor poderá reenviar.", ackError);
                    }
                }, "lp-identify-ack").start();
            });
        });

        // The v3 bridge uses the same overlay but reports through its completion callback instead
        // of ackRemoteCommand. Any display error is reported by the exception's simple class name.
        ElraRexV3Bridge.setIdentifyListener((commandId, payload, completion) -> runOnUiThread(() -> {
            try {
                if (tvIdentifyOverlay == null) {
                    completion.onFailed("overlay_unavailable");
                    return;
                }
                int seconds = tvIdentifyOverlay.show(payload);
                JSONObject evidence = new JSONObject();
                try {
                    evidence.put("displayed", true);
                    evidence.put("duration_seconds", seconds);
                    evidence.put("surface", "main_activity_overlay");
                } catch (Exception ignored) { }
                Log.i(TAG, "V3 identify visual executed command_id=" + commandId
                    + " duration_seconds=" + seconds);
                completion.onCompleted(evidence);
            } catch (Exception displayError) {
                completion.onFailed(displayError.getClass().getSimpleName());
            }
        }));

        // The watchdog reads the position and whether playback should be advancing, both returning
        // neutral values before the player manager exists. It calls tratarTravamentoDoVideoAtual
        // when the position stops advancing.
        playbackWatchdog = new PlaybackWatchdog(
            handler,
            () -> media3PlayerManager != null ? media3PlayerManager.getCurrentPosition() : 0L,
            () -> media3PlayerManager != null && media3PlayerManager.isPlaybackExpectedToAdvance(),
            this::tratarTravamentoDoVideoAtual);
        
        criarPastaVideos();
        
        displayContentFrame = findViewById(R.id.displayContentFrame);
        playerView = findViewById(R.id.playerView);
        imageViewOverlay = findViewById(R.id.imageViewOverlay);
        // The detected display is passed to the API client and the stored profile is applied
        // before any media, so the first item already uses the saved layout.
        displayProfileManager = new DisplayProfileManager(
                this,
                displayContentFrame,
                playerView,
                imageViewOverlay);
        elraRexApiClient.setDisplayDetection(
                DisplayProfileManager.detect(this));
        displayProfileManager.apply(
                elraRexApiClient.getStoredDisplayProfile());
        widgetRenderer = new WidgetRenderer(this, displayContentFrame);
        ivLoading = findViewById(R.id.ivLoading);
        tvProgressoLoading = findViewById(R.id.tvProgressoLoading);
        tvStatus = findViewById(R.id.tvStatus);
        tvProgresso = findViewById(R.id.tvProgresso);
        btnRecarregar = findViewById(R.id.btnRecarregar);
        layoutCarregamento = findViewById(R.id.layoutCarregamento);
        
        // Every callback compares its playbackId with reproducaoAtualId, so events from a video
        // that was replaced or reset cannot change the current state.
        media3PlayerManager = new Media3PlayerManager(this, playerView, imageViewOverlay, new Media3PlayerManager.VideoListener() {
            @Override
            public void onVideoEnded(long playbackId) {
                if (playbackId != reproducaoAtualId) {
                    Log.w(TAG, "Callback antigo ignorado: fim " + playbackId);
                    return;
                }
                // A finished video cancels its preparation timeout and stall watch, clears its
                // failure count, and asks for the next index.
                cancelarTimeoutPreparacao();
                pararMonitoramentoPosicao();
                Log.d(TAG, "✅ VÍDEO TERMINOU POR COMPLETO!");
                if (videoAtualPath != null) {
                    falhasPorVideo.remove(videoAtualPath);
                }
                onVideoStopped();
                isVideoLoading = false;
                midiaAtiva = false;
                videoAtualPath = null;
                solicitarProximaMidia(true);
            }
            
            @Override
            public void onVideoError(long playbackId, String error) {
                if (playbackId != reproducaoAtualId) {
                    Log.w(TAG, "Callback antigo ignorado: erro " + playbackId);
                    return;
                }
                // Errors are reported to telemetry and then counted by tratarFalhaDoVideoAtual,
                // which decides whether to retry later or deactivate the file.
                PlaybackTelemetry.erro(error);
                cancelarTimeoutPreparacao();
                pararMonitoramentoPosicao();
                Log.e(TAG, "❌ Erro Media3: " + error);
                tratarFalhaDoVideoAtual(error);
            }
            
            @Override
            public void onVideoFirstFrame(long playbackId) {
                // The first rendered frame drops the widget cover and counts as the first visible
                // media for restart confirmation.
                if (playbackId == reproducaoAtualId) {
                    if (widgetRenderer != null) {
                        widgetRenderer.releaseCover();
                    }
                    reportInitialMediaVisible("video_first_frame");
                }
            }

            @Override
            public void onVideoPrepared(long playbackId) {
                if (playbackId != reproducaoAtualId) {
                    Log.w(TAG, "Callback antigo ignorado: preparado " + playbackId);
                    return;
                }
                // Preparation marks the video active, releases the switch lock, starts the popup
                // timer state and the stall watchdog for this id, and removes every loading layer.
                cancelarTimeoutPreparacao();
                Log.d(TAG, "✅ VÍDEO PREPARADO!");
                isVideoLoading = false;
                midiaAtiva = true;
                liberarTrocaMidia();
                onVideoStarted();
                atualizarHeartbeat();
                if (playbackWatchdog != null) {
                    playbackWatchdog.iniciar(playbackId);
                }
                
                // ✅ REMOVE O CÍRCULO DE LOADING E MOSTRA O VÍDEO
                loadingManager.hidePermanently();
                layoutCarregamento.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvProgresso.setVisibility(View.GONE);
            }
            
        });
        
        layoutDownloadProgress = findViewById(R.id.layoutDownloadProgress);
        tvDownloadStatus = findViewById(R.id.tvDownloadStatus);
        progressDownload = findViewById(R.id.progressDownload);
        tvDownloadPercent = findViewById(R.id.tvDownloadPercent);
        
        if (layoutDownloadProgress != null) {
            layoutDownloadProgress.setVisibility(View.GONE);
        }
        
        // The loading overlay is brought to the front so it covers the player until the first
        // media is prepared.
        layoutCarregamento.setVisibility(View.VISIBLE);
        layoutCarregamento.bringToFront();
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(Tr.t(this, "Carregando conteúdo..."));
        tvProgresso.setVisibility(View.VISIBLE);
        tvProgresso.setText(Tr.t(this, "Preparando o primeiro arquivo..."));
        btnRecarregar.setVisibility(View.GONE);
        
        loadingManager.show("Carregando conteúdo...", "Preparando o primeiro arquivo...");
        
        btnRecarregar.setOnClickListener(v -> reiniciarTudo());
        
        SharedPreferences prefs = getSharedPreferences("ElraRexConfig", MODE_PRIVATE);
        String codigoAtivacao = prefs.getString("codigo_ativacao", "");
        folderId = prefs.getString("folder_id", "");
        
        Log.d(TAG, "========== DIAGNÓSTICO ==========");
        Log.d(TAG, "Código de ativação carregado.");
        Log.d(TAG, "Folder ID carregado.");
        Log.d(TAG, "📂 Pasta local: " + videoManager.getPastaVideos());
        Log.d(TAG, "==================================");
        
        boolean temCredencialV2 = ElraRexPairingClient.hasV2Credentials(this);
        // Activation needs either v2 credentials or a six-digit code. For example, 12345 fails and
        // 123456 passes. Otherwise configuration opens after 1 s.
        boolean configAtivacaoValida = codigoAtivacao != null && codigoAtivacao.matches("\\d{6}");
        if (!temCredencialV2 && !configAtivacaoValida) {
            Log.w(TAG, "Player ainda não ativado.");
            tvStatus.setText(Tr.t(this, "Ative o ElraRex."));
            tvStatus.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
            handler.postDelayed(this::abrirConfiguracao, 1000);
            return;
        }
        
        // Without v2 credentials, stored API credentials or a valid folder id, no content source
        // exists, so configuration opens after 1.5 s.
        if (!temCredencialV2
                && !ElraRexApiClient.hasStoredCredentials(this)
                && !isFolderIdValido(folderId)) {
            Log.e(TAG, "API própria e fallback Drive indisponíveis.");
            tvStatus.setText("Configuração da conta incompleta.");
            tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            handler.postDelayed(this::abrirConfiguracao, 1500);
            return;
        }
        
        iniciarWatchdogService();
        iniciarPopupManager();
        iniciarPlayer();
        ElraRexUpdateClient.startAutoManagedOta(this);
    }
    
    /**
     * Creates the local media folder if absent. Failures are only logged, and iniciarPlayer calls
     * it again when the folder is gone.
     */
    private void criarPastaVideos() {
        try {
            File pasta = new File(videoManager.getPastaVideos());
            if (!pasta.exists() && !pasta.mkdirs()) {
                Log.e(TAG, "Não foi possível criar a pasta local de mídias.");
                return;
            }
            Log.d(TAG, "Pasta local de mídias pronta.");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao preparar a pasta local de mídias.", e);
        }
    }
    
    /**
     * Removes all whitespace, then accepts only letters, digits, underscore and hyphen, with at
     * least 10 characters. For example, abc def-ghi_j becomes abcdef-ghi_j (12 characters) and
     * passes, while abc123 fails as too short.
     */
    private boolean isFolderIdValido(String folderId) {
        if (folderId == null || folderId.isEmpty()) {
            Log.e(TAG, "❌ Folder ID é nulo ou vazio!");
            return false;
        }
        
        String folderIdLimpo = folderId.trim().replaceAll("\\s+", "");
        
        if (!folderIdLimpo.matches("^[a-zA-Z0-9_-]+$")) {
            Log.e(TAG, "❌ Folder ID contém caracteres inválidos: '" + folderIdLimpo + "'");
            return false;
        }
        
        if (folderIdLimpo.length() < 10) {
            Log.e(TAG, "❌ Folder ID muito curto: " + folderIdLimpo.length() + " caracteres");
            return false;
        }
        
        Log.d(TAG, "Folder ID validado.");
        return true;
    }
    
    /**
     * A path counts as playable only if it is an existing regular file whose lowercase name
     * videoManager classes as image or video. Images need at least one byte and videos at least
     * 10240 bytes. Any other name or an exception gives false.
     */
    private boolean isArquivoValido(String caminhoArquivo) {
        try {
            File arquivo = new File(caminhoArquivo);
            
            if (!arquivo.exists() || !arquivo.isFile()) {
                return false;
            }
            
            String nomeArquivo = arquivo.getName().toLowerCase();
            
            if (videoManager.isArquivoImagem(nomeArquivo)) {
                if (arquivo.length() <= 0) {
                    Log.d(TAG, "❌ Imagem vazia: " + arquivo.getName());
                    return false;
                }
                return true;
            }
            
            if (videoManager.isArquivoVideo(nomeArquivo)) {
                if (arquivo.length() < 10240) {
                    Log.d(TAG, "❌ Vídeo muito pequeno: " + arquivo.getName());
                    return false;
                }
                return true;
            }
            
            return false;
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao validar arquivo: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Rebuilds the playlist in one of two modes. If the API client returns a saved item list, that
     * list is used in its order with schedules, widgets and durations. Otherwise every valid file
     * in the media folder is used, sorted by name. It is called before each item plays, so it must
     * stay cheap and free of side effects beyond the lists and the empty screen.
     */
    private void carregarMidiasLocais() {
        List<ElraRexApiClient.SavedSequenceItem> itensApi = ElraRexApiClient.loadSavedItems(this, videoManager);
        if (itensApi != null) {
            estadoApiConhecido = true;
            midiasLocais.clear();
            midiasValidas.clear();
            duracoesMidiasLocaisSegundos.clear();
            itensPlaylistLocais.clear();
            arquivosFaltantesNaPlaylist = 0;
            int widgetIndex = 0;
            for (ElraRexApiClient.SavedSequenceItem item : itensApi) {
                // Items whose schedule is not active now are left out entirely and do not count as
                // missing.
                if (item == null || !item.isScheduleActiveNow()) continue;
                if (item.isWidget()) {
                    if (!WidgetRenderer.supportsType(item.widgetType)) {
                        Log.w(TAG, "Widget ainda não suportado no Player: " + item.widgetType);
                        continue;
                    }
                    widgetIndex++;
                    // Widgets have no file, so each gets a numbered virtual path that keeps slots
                    // unique and aligned. The second supported widget of type W becomes
                    // __LP_WIDGET__2__W.
                    String virtualPath = "__LP_WIDGET__"
                            + widgetIndex + "__" + item.widgetType;
                    midiasValidas.add(virtualPath);
                    // Widgets last at least 5 seconds, so a duration of 0 or 3 becomes 5.
                    duracoesMidiasLocaisSegundos.add(Math.max(5, item.durationSeconds));
                    itensPlaylistLocais.add(item);
                    continue;
                }
                String caminhoLocal = item.localPath;
                if (caminhoLocal != null && isArquivoValido(caminhoLocal)) {
                    midiasValidas.add(caminhoLocal);
                    // Negative file durations become 0, which later means the default image time.
                    duracoesMidiasLocaisSegundos.add(Math.max(0, item.durationSeconds));
                    itensPlaylistLocais.add(item);
                } else {
                    arquivosFaltantesNaPlaylist++;
                }
            }
            midiasLocais = new ArrayList<>(midiasValidas);
            Log.d(TAG, "Playlist API local: " + midiasLocais.size()
                    + " ocorrências (mídias + Widgets).");
            // Adds the files the client itself reported as missing in its last saved manifest to
            // the ones found missing here. Any positive total triggers a throttled self-healing
            // sync.
            int faltantes = arquivosFaltantesNaPlaylist + ElraRexApiClient.lastSavedMissing();
            if (faltantes > 0) {
                solicitarAutoCuraMidia(faltantes);
            }
            if (!midiasLocais.isEmpty()) {
                pastaDriveVazia = false;
                ocultarTelaPastaVazia();
            } else if (ElraRexApiClient.hasValidSavedManifest(this)) {
                mostrarTelaPastaVazia();
            }
            return;
        }

        estadoApiConhecido = false;
        List<String> todosArquivos = videoManager.listarMidiasLocais();
        midiasLocais.clear();
        midiasValidas.clear();
        duracoesMidiasLocaisSegundos.clear();
        itensPlaylistLocais.clear();
        Log.d(TAG, "Total de arquivos na pasta: " + todosArquivos.size());
        
        for (String caminho : todosArquivos) {
            if (isArquivoValido(caminho)) {
                String nomeArquivo = new File(caminho).getName();
                // Before the first Drive listing, every valid local file plays. After it, files
                // not present in the folder are skipped even if still on disk.
                if (!estadoDriveConhecido || arquivosNoDrive.contains(nomeArquivo)) {
                    midiasValidas.add(caminho);
                }
            }
        }
        
        midiasLocais = new ArrayList<>(midiasValidas);
        // The folder scan is ordered by file name, ignoring case, so the play order is stable
        // between reloads.
        Collections.sort(midiasLocais, new Comparator<String>() {
            @Override
            public int compare(String path1, String path2) {
                File f1 = new File(path1);
                File f2 = new File(path2);
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        for (int i = 0; i < midiasLocais.size(); i++) {
            duracoesMidiasLocaisSegundos.add(0);
        }
        
        Log.d(TAG, "Mídias válidas: " + midiasLocais.size() + " de " + todosArquivos.size());
        
        // Shows the empty screen only when Drive is known to be empty. A merely unknown state
        // leaves it hidden.
        if (!midiasLocais.isEmpty()) {
            pastaDriveVazia = false;
            ocultarTelaPastaVazia();
        } else if (estadoDriveConhecido && pastaDriveVazia) {
            mostrarTelaPastaVazia();
        } else {
            ocultarTelaPastaVazia();
        }
    }
    
    /**
     * Loads the local playlist, checks that the cache belongs to the configured folder, then
     * either plays at once with a later background sync or syncs first. Without internet it waits
     * for local storage. It also starts the remote state poll and the periodic stall check, and
     * reiniciarTudo clears the handler before calling it again.
     */
    private void iniciarPlayer() {
        String pastaVideos = videoManager.getPastaVideos();

        loadingManager.show("CARREGANDO CONTEÚDO", "Verificando arquivos locais...");
        loadingManager.updateProgress(0);

        File pasta = new File(pastaVideos);
        if (!pasta.exists()) {
            criarPastaVideos();
        }

        verificarEdeletarArquivosExpirados();

        SharedPreferences prefs = getSharedPreferences("ElraRexConfig", MODE_PRIVATE);
        String cacheFolderId = prefs.getString(PREF_CACHE_FOLDER_ID, "");

        carregarMidiasLocais();

        // A cache with no recorded owner is adopted by the configured folder if it has media. For
        // example, an empty stored id, a set folderId and three files leads to the id being saved.
        // A different stored id leaves cacheDaPastaAtual false and the lists are cleared below.
        boolean cacheDaPastaAtual = folderId != null && folderId.equals(cacheFolderId);
        if (!cacheDaPastaAtual && (cacheFolderId == null || cacheFolderId.trim().isEmpty())
            && folderId != null && !folderId.trim().isEmpty() && !midiasLocais.isEmpty()) {
            prefs.edit().putString(PREF_CACHE_FOLDER_ID, folderId).apply();
            cacheDaPastaAtual = true;
            Log.w(TAG, "Cache local existente associado à pasta configurada.");
        }
        if (!cacheDaPastaAtual && !midiasLocais.isEmpty()) {
            Log.w(TAG, "Cache local pertence a outro cliente. Reprodução bloqueada.");
            midiasLocais.clear();
            midiasValidas.clear();
            duracoesMidiasLocaisSegundos.clear();
        }

        // Cached media starts after 300 ms. With internet a background sync follows 3 s later;
        // without it the connection is checked again after 5 s.
        if (cacheDaPastaAtual && !midiasLocais.isEmpty()) {
            Log.d(TAG, "Conteúdo local válido encontrado. Iniciando imediatamente.");
            loadingManager.updateProgress(100,
                temInternet() ? "REPRODUZINDO" : "MODO OFFLINE",
                temInternet() ? "Conteúdo local iniciado. Atualizando em segundo plano..."
                    : "Reproduzindo conteúdo armazenado.");
            loadingManager.setCompleted();
            midiaIndex = 0;
            handler.postDelayed(this::reproduzirMidia, 300);

            if (temInternet()) {
                handler.postDelayed(() -> sincronizarPreferencial(false), 3000);
            } else {
                handler.postDelayed(this::verificarInternetEAssistir, 5000);
            }
        } else {
            // Nothing playable yet: with internet it syncs and plays the first file as soon as one
            // is ready, otherwise it retries the local cache.
            if (temInternet()) {
                loadingManager.updateProgress(10, "BAIXANDO CONTEÚDO", "Conectando à programação da conta...");
                handler.postDelayed(() -> sincronizarPreferencial(true), 500);
            } else {
                loadingManager.setStatus("VERIFICANDO CONTEÚDO LOCAL");
                loadingManager.setDetail("Aguardando o armazenamento da TV Box...");
                tentarIniciarCacheOffline(1);
            }
        }
        
        iniciarMonitoramentoEstadoRemoto();
        iniciarVerificacaoPeriodica();
    }

    /**
     * Retries the cache six times, 2 s apart (five waits, about 10 s), in case storage is not
     * ready yet. It hands over to verificarInternetEAssistir as soon as a connection exists, and
     * after the last try it polls every 5 s.
     */
    private void tentarIniciarCacheOffline(int tentativa) {
        if (temInternet()) {
            verificarInternetEAssistir();
            return;
        }

        carregarMidiasLocais();

        SharedPreferences prefs = getSharedPreferences("ElraRexConfig", MODE_PRIVATE);
        String cacheFolderId = prefs.getString(PREF_CACHE_FOLDER_ID, "");
        boolean cacheDaPastaAtual = folderId != null && folderId.equals(cacheFolderId);
        // Same owner adoption as in iniciarPlayer, so a cache first seen offline can still be
        // played.
        if (!cacheDaPastaAtual && (cacheFolderId == null || cacheFolderId.trim().isEmpty())
            && folderId != null && !folderId.trim().isEmpty() && !midiasLocais.isEmpty()) {
            prefs.edit().putString(PREF_CACHE_FOLDER_ID, folderId).apply();
            cacheDaPastaAtual = true;
        }

        if (cacheDaPastaAtual && !midiasLocais.isEmpty()) {
            loadingManager.updateProgress(100, "MODO OFFLINE", "Reproduzindo conteúdo armazenado.");
            loadingManager.setCompleted();
            midiaIndex = 0;
            handler.postDelayed(this::reproduzirMidia, 200);
            handler.postDelayed(this::verificarInternetEAssistir, 5000);
            return;
        }

        if (tentativa < 6) {
            loadingManager.setDetail(Tr.t(this,
                "Verificando arquivos locais... tentativa {0} de 6", tentativa));
            handler.postDelayed(() -> tentarIniciarCacheOffline(tentativa + 1), 2000);
            return;
        }

        loadingManager.setStatus("SEM INTERNET");
        loadingManager.setDetail("Não foi encontrado conteúdo local válido.");
        handler.postDelayed(this::verificarInternetEAssistir, 5000);
    }
    
    /**
     * With internet: if something is already playing or loading it only syncs, if media exists but
     * is idle it plays it and syncs 2 s later, and with no media it syncs while playing the first
     * file. Without internet it checks again in 5 s.
     */
    private void verificarInternetEAssistir() {
        if (temInternet()) {
            Log.d(TAG, "Internet disponível. Sincronizando em segundo plano.");
            carregarMidiasLocais();
            if (!midiasLocais.isEmpty() && (isVideoPlaying || isVideoLoading || midiaAtiva)) {
                sincronizarPreferencial(false);
            } else if (!midiasLocais.isEmpty()) {
                midiaIndex = 0;
                reproduzirMidia();
                handler.postDelayed(() -> sincronizarPreferencial(false), 2000);
            } else {
                sincronizarPreferencial(true);
            }
        } else {
            Log.d(TAG, "Sem internet. Mantendo o conteúdo local.");
            handler.postDelayed(this::verificarInternetEAssistir, 5000);
        }
    }

    /**
     * Throttled with elapsed time: for example, a request at 100000 ms followed by one at 250000
     * ms is dropped because only 150000 of 300000 ms have passed. The sync runs 3 s later, and if
     * a download or scan is then busy the timestamp is reset so the next request is not throttled.
     */
    private void solicitarAutoCuraMidia(int faltantes) {
        long agora = SystemClock.elapsedRealtime();
        if (ultimaAutoCuraMidia > 0L
                && agora - ultimaAutoCuraMidia < AUTOCURA_MIDIA_INTERVALO_MS) {
            return;
        }
        ultimaAutoCuraMidia = agora;
        Log.w(TAG, "AUTOCURA_MIDIA: " + faltantes
                + " arquivo(s) da playlist ausentes; sincronizando.");
        handler.postDelayed(() -> {
            if (isDownloading || isScanning) {
                ultimaAutoCuraMidia = 0L;
                return;
            }
            sincronizarPreferencial(false, true);
        }, 3000L);
    }
    
    private void sincronizarPreferencial(boolean forcarPrimeiroArquivo) {
        sincronizarPreferencial(forcarPrimeiroArquivo, false);
    }

    /**
     * Does nothing offline or while another download or scan runs. With no API client it goes
     * straight to the Drive fallback, otherwise to the API sync.
     */
    private void sincronizarPreferencial(boolean forcarPrimeiroArquivo,
            boolean somentePlaylist) {
        if (!temInternet() || isDownloading || isScanning) return;

        if (elraRexApiClient == null) {
            usarFallbackDrive(forcarPrimeiroArquivo, "Cliente API não inicializado.");
            return;
        }

        sincronizarComApi(forcarPrimeiroArquivo, somentePlaylist);
    }

    /**
     * Runs a full sync or a playlist-only sync on a new thread. The listener shows download
     * progress and starts the first ready file only when forcarPrimeiroArquivo is set, while
     * profile changes apply in either case. On failure, devices with v2 credentials keep their
     * last valid state and others fall back to Drive.
     */
    private void sincronizarComApi(boolean forcarPrimeiroArquivo,
            boolean somentePlaylist) {
        isScanning = true;
        if (forcarPrimeiroArquivo) {
            loadingManager.show("PREPARANDO SEUS ARQUIVOS", "Conectando ao ElraRex...");
            loadingManager.updateProgress(5);
        }
        if (elraRexApiClient != null) {
            elraRexApiClient.setDisplayDetection(DisplayProfileManager.detect(this));
        }
        new Thread(() -> {
            try {
                ElraRexApiClient.Listener listener =
                        new ElraRexApiClient.Listener() {
                            @Override
                            public void onProgress(int baixados, int total,
                                    String arquivo) {
                                if (!forcarPrimeiroArquivo) return;
                                // Maps download progress into 10–95 percent. For example, 3 of 8
                                // files gives 10 + 240/8 = 40, and 8 of 8 gives 90. With an
                                // unknown total (0) it shows 20.
                                int percentual = total > 0
                                        ? Math.min(95, 10 + ((baixados * 80) / total))
                                        : 20;
                                runOnUiThread(() -> loadingManager.updateProgress(
                                        percentual,
                                        "PREPARANDO SEUS ARQUIVOS",
                                        Tr.t(MainActivity.this,
                                                "Baixando {0} de {1} • {2}",
                                                baixados, Math.max(1, total), arquivo)));
                            }

                            @Override
                            public void onDisplayProfile(DisplayProfile displayProfile) {
                                runOnUiThread(() -> {
                                    if (displayProfileManager != null && displayProfile != null) {
                                        displayProfileManager.apply(displayProfile);
                                        // A profile change may need the other video layout, which
                                        // recreates the activity. The loading screen is reoriented
                                        // only while it is visible.
                                        recriarSeCamadaDeVideoMudou(displayProfile);
                                        if (layoutCarregamento != null && loadingManager != null
                                                && loadingManager.isShowing()) {
                                            StartupLoadingOrientation.applyFromStoredProfile(
                                                    MainActivity.this, layoutCarregamento);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFirstMediaReady(String caminhoLocal) {
                                if (!forcarPrimeiroArquivo) return;
                                runOnUiThread(() -> {
                                    carregarMidiasLocais();
                                    // Plays the first ready file only if nothing is playing,
                                    // loading or active, so a running item is not interrupted.
                                    if (!midiasLocais.isEmpty() && !isVideoPlaying
                                            && !isVideoLoading && !midiaAtiva) {
                                        loadingManager.updateProgress(100,
                                                "REPRODUZINDO", "Conteúdo pronto.");
                                        loadingManager.setCompleted();
                                        midiaIndex = 0;
                                        reproduzirMidia();
                                    }
                                });
                            }
                        };

                ElraRexApiClient.SyncResult resultado = somentePlaylist
                        ? elraRexApiClient.syncPlaylistOnly(listener)
                        : elraRexApiClient.sync(listener);
                estadoApiConhecido = true;
                runOnUiThread(() -> {
                    carregarMidiasLocais();
                    // An empty server playlist stops the current item and shows the empty state.
                    // Otherwise, when asked, it starts playback if idle.
                    if (resultado.playlistEmpty) {
                        entrarEstadoPlaylistVazia();
                    } else if (forcarPrimeiroArquivo && !midiasLocais.isEmpty()
                            && !isVideoPlaying && !isVideoLoading && !midiaAtiva) {
                        loadingManager.updateProgress(100,
                                "REPRODUZINDO", "Programação atualizada.");
                        loadingManager.setCompleted();
                        midiaIndex = 0;
                        reproduzirMidia();
                    }
                    Log.d(TAG, "API sincronizada: " + resultado.occurrences
                            + " ocorrências, " + resultado.uniqueFiles
                            + " arquivos físicos.");
                });
                // isScanning is cleared right after posting the UI update, so the posted reload
                // may run after the next sync has been allowed to start.
                isScanning = false;
            } catch (Exception e) {
                estadoApiConhecido = false;
                Log.w(TAG, "Falha na API ElraRex.", e);
                isScanning = false;
                String motivo = e.getMessage() != null ? e.getMessage() : "Falha desconhecida.";
                if (ElraRexPairingClient.hasV2Credentials(this)) {
                    // Devices paired with v2 credentials never fall back to Drive. They keep
                    // playing what is stored.
                    runOnUiThread(() -> preservarUltimoEstadoValidoV2(forcarPrimeiroArquivo, motivo));
                } else {
                    runOnUiThread(() -> usarFallbackDrive(forcarPrimeiroArquivo, motivo));
                }
            }
        }).start();
    }

    /**
     * Keeps whatever the stored playlist still allows. An empty list with a valid saved manifest
     * means an empty schedule; with no manifest it waits for the first valid state. With media, it
     * hides the screens and plays only if asked and nothing is active.
     */
    private void preservarUltimoEstadoValidoV2(boolean forcarPrimeiroArquivo,
            String motivo) {
        Log.w(TAG, "API v2 indisponível; preservando último estado válido: " + motivo);
        carregarMidiasLocais();

        if (midiasLocais.isEmpty()) {
            if (ElraRexApiClient.hasValidSavedManifest(this)) {
                entrarEstadoPlaylistVazia();
            } else {
                loadingManager.setStatus("SEM CONEXÃO COM A PROGRAMAÇÃO");
                loadingManager.setDetail("Aguardando o primeiro estado válido desta TV.");
                loadingManager.hideWithDelay(3000);
            }
            return;
        }

        ocultarTelaPastaVazia();
        loadingManager.hideWithDelay(1500);
        if (forcarPrimeiroArquivo && !isVideoPlaying && !isVideoLoading && !midiaAtiva
                && !trocaMidiaPendente) {
            // Keeps the index inside the reloaded list. For example, index 7 with 5 items becomes
            // 4. The empty case returned above, so size minus one is never negative.
            midiaIndex = Math.max(0, Math.min(midiaIndex, midiasLocais.size() - 1));
            reproduzirMidia();
        }
    }

    /**
     * With no folder configured there is nothing to list, so only local media remains. Otherwise a
     * forced sync downloads the first file before playing, and a plain one only fetches new files.
     */
    private void usarFallbackDrive(boolean forcarPrimeiroArquivo, String motivo) {
        Log.w(TAG, "Fallback Google Drive temporário: " + motivo);
        if (folderId == null || folderId.trim().isEmpty()) {
            carregarMidiasLocais();
            if (midiasLocais.isEmpty()) {
                loadingManager.setStatus("SEM CONEXÃO COM A PROGRAMAÇÃO");
                loadingManager.setDetail("Mantendo somente o conteúdo local disponível.");
                loadingManager.hideWithDelay(3000);
            }
        } else if (forcarPrimeiroArquivo) {
            forcarSincronizacaoDriveComReproducao();
        } else {
            sincronizarComDrive();
        }
    }
    
    /**
     * Lists the Drive folder, records it as the official state, queues the wanted files smallest
     * first, downloads the first one on this thread and plays it, then leaves the rest to
     * baixarVideosEmBackground. Finally it deletes local media no longer in the folder unless a
     * recently ended campaign keeps it.
     */
    private void forcarSincronizacaoDriveComReproducao() {
        if (isDownloading) return;
        
        isDownloading = true;
        isFirstVideoReady = false;
        videosBaixadosEmBackground = 0;
        videosParaBaixar.clear();
        
        loadingManager.show("PREPARANDO SEUS ARQUIVOS", "Conectando ao Google Drive...");
        loadingManager.updateProgress(5);
        
        new Thread(() -> {
            HttpURLConnection conn = null;
            boolean downloadsEmSegundoPlano = false;
            try {
                Log.d(TAG, "🔍 BUSCANDO VÍDEOS NO DRIVE...");
                
                // Asks for files in the folder that are not trashed and whose MIME type is video
                // or image. Only one page of up to 1000 entries is requested.
                String query = "'" + folderId + "' in parents and trashed = false and (mimeType contains 'video/' or mimeType contains 'image/')";
                String urlString = "https://www.googleapis.com/drive/v3/files?q=" +
                        URLEncoder.encode(query, "UTF-8") +
                        "&spaces=drive&pageSize=1000&fields=files(id,name,mimeType,size,createdTime,modifiedTime)";
                
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                GoogleApiRequestSecurity.apply(conn, MainActivity.this, API_KEY);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                
                int responseCode = conn.getResponseCode();
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                    reader.close();
                    conn.disconnect();
                    
                    JSONObject json = new JSONObject(response.toString());
                    JSONArray files = json.getJSONArray("files");
                    int totalArquivos = files.length();
                    Log.d(TAG, "📄 Arquivos no Drive: " + totalArquivos);
                    
                    List<String> cloudNames = new ArrayList<>();
                    for (int i = 0; i < files.length(); i++) {
                        cloudNames.add(files.getJSONObject(i).getString("name"));
                    }
                    // The official state is updated before any download, so playback filtering and
                    // the cache owner follow this listing even if downloads fail.
                    atualizarEstadoOficialDoDrive(cloudNames);
                    
                    if (totalArquivos == 0) {
                        // An empty folder releases the download guard here, because the return
                        // skips the release after the try.
                        isDownloading = false;
                        return;
                    }
                    
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.getJSONObject(i);
                        String fileName = file.getString("name");
                        String fileId = file.getString("id");
                        long expectedSize = file.optLong("size", -1);

                        // Files above videoManager's size limit are removed locally and never
                        // queued. An unknown size (-1) is checked as 0.
                        if (!videoManager.isTamanhoPermitido(fileName, Math.max(0, expectedSize))) {
                            Log.w(TAG, "Arquivo rejeitado por tamanho: " + fileName
                                    + " (" + expectedSize + " bytes)");
                            videoManager.removerArquivoLocal(fileName);
                            continue;
                        }
                        
                        if (videoManager.deveBaixarAgora(fileName)) {
                            videosParaBaixar.add(fileId + "|" + fileName + "|" + expectedSize);
                        }
                    }
                    
                    // Sorts by declared size with unknown or non-positive sizes last, then by name
                    // ignoring case. For example, sizes 5 MB, -1 and 2 MB come out as 2 MB, 5 MB,
                    // unknown, so the first file to play is the quickest to fetch.
                    Collections.sort(videosParaBaixar, (first, second) -> {
                        String[] firstMeta = first.split("\\|", 3);
                        String[] secondMeta = second.split("\\|", 3);

                        long firstSize = firstMeta.length >= 3 ? parseLongSeguro(firstMeta[2]) : Long.MAX_VALUE;
                        long secondSize = secondMeta.length >= 3 ? parseLongSeguro(secondMeta[2]) : Long.MAX_VALUE;
                        if (firstSize <= 0) firstSize = Long.MAX_VALUE;
                        if (secondSize <= 0) secondSize = Long.MAX_VALUE;

                        int sizeComparison = Long.compare(firstSize, secondSize);
                        if (sizeComparison != 0) {
                            return sizeComparison;
                        }

                        String firstName = firstMeta.length >= 2 ? firstMeta[1] : "";
                        String secondName = secondMeta.length >= 2 ? secondMeta[1] : "";
                        return firstName.compareToIgnoreCase(secondName);
                    });
                    totalArquivosPreparacao = videosParaBaixar.size();
                    
                    if (!videosParaBaixar.isEmpty()) {
                        String[] firstVideo = videosParaBaixar.get(0).split("\\|", 3);
                        String fileId = firstVideo[0];
                        String fileName = firstVideo[1];
                        long expectedSize = firstVideo.length >= 3 ? parseLongSeguro(firstVideo[2]) : -1;
                        
                        // The first file is downloaded here only when videoManager says it needs a
                        // fresh copy. Otherwise the existing copy is played.
                        if (videoManager.deveBaixarComoNovo(fileName, expectedSize)) {
                            arquivoInicialEmDownload = fileName;
                            ultimoPercentualDownloadInicial = -1;
                            runOnUiThread(() -> loadingManager.updateProgress(0,
                                    "PREPARANDO SEUS ARQUIVOS",
                                    Tr.t(MainActivity.this,
                                            "Baixando {0} de {1} • {2}",
                                            1,
                                            totalArquivosPreparacao,
                                            fileName)));
                            // This call keeps retrying until the file is valid, no longer wanted
                            // or the thread is interrupted. If it returns false nothing is played
                            // from here, but background downloads still start.
                            if (baixarMidiaDriveAteConcluir(fileId, fileName, expectedSize)) {
                                videosBaixadosEmBackground++;
                                isFirstVideoReady = true;
                                primeiroVideoPath = videoManager.getPastaVideos() + "/" + fileName;

                                runOnUiThread(() -> {
                                    loadingManager.updateProgress(100, "ARQUIVO PRONTO", "Iniciando o ElraRex...");
                                    loadingManager.setStatus("REPRODUZINDO");
                                    loadingManager.setDetail(fileName);
                                    
                                    handler.postDelayed(() -> {
                                        carregarMidiasLocais();
                                        midiaIndex = 0;
                                        reproduzirMidia();
                                    }, 500);
                                });
                            }
                        } else {
                            isFirstVideoReady = true;
                            primeiroVideoPath = videoManager.getPastaVideos() + "/" + fileName;
                            runOnUiThread(() -> {
                                loadingManager.updateProgress(100, "ARQUIVO JÁ DISPONÍVEL", "Iniciando o ElraRex...");
                                handler.postDelayed(() -> {
                                    carregarMidiasLocais();
                                    midiaIndex = 0;
                                    reproduzirMidia();
                                }, 500);
                            });
                        }
                        
                        // The background downloads go on with the shared list, so the guard
                        // stays taken until they end.
                        downloadsEmSegundoPlano = true;
                        handler.postDelayed(() -> baixarVideosEmBackground(), 2000);
                    }
                    
                    // Each local media file not in the listing gets exactly one outcome: kept if
                    // its campaign has ended but it has not expired, otherwise deleted because it
                    // is expired or its campaign has not ended.
                    File cacheDir = new File(videoManager.getPastaVideos());
                    if (cacheDir.exists()) {
                        File[] cacheFiles = cacheDir.listFiles();
                        if (cacheFiles != null) {
                            for (File cacheFile : cacheFiles) {
                                String cacheName = cacheFile.getName();
                                if (!cloudNames.contains(cacheName) && 
                                    (videoManager.isArquivoVideo(cacheName) || videoManager.isArquivoImagem(cacheName))) {
                                    if (videoManager.campanhaEncerrada(cacheName)
                                            && !videoManager.estaVencido(cacheName)) {
                                        Log.d(TAG, "📦 Mantido por 30 dias após o FIM: " + cacheName);
                                    } else if (videoManager.estaVencido(cacheName)
                                            || !videoManager.campanhaEncerrada(cacheName)) {
                                        videoManager.removerArquivoLocal(cacheName);
                                        Log.d(TAG, "🗑️ REMOVIDO: " + cacheName);
                                    }
                                }
                            }
                        }
                    }
                    
                } else {
                    // Non-200 responses show the status code on the loading screen for 3 s. No
                    // retry is scheduled from here.
                    Log.e(TAG, "❌ Erro " + responseCode);
                    runOnUiThread(() -> {
                        loadingManager.setStatus("❌ ERRO " + responseCode);
                        loadingManager.setDetail("Verifique sua conexão e API Key");
                        loadingManager.hideWithDelay(3000);
                    });
                }
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro na sincronização: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    loadingManager.setStatus("❌ ERRO");
                    loadingManager.setDetail(e.getMessage());
                    loadingManager.hideWithDelay(3000);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
            
            // The guard is released here only when no background downloads were queued. Otherwise
            // baixarVideosEmBackground releases it.
            if (!downloadsEmSegundoPlano) isDownloading = false;
        }).start();
    }
    
    /**
     * Walks the queue from index 1, since index 0 was handled in the foreground, and skips files
     * that already have a valid copy. Each download blocks this thread until done and then reloads
     * the playlist on the UI thread. The guard is released only after the whole list.
     */
    private void baixarVideosEmBackground() {
        new Thread(() -> {
            int baixados = 0;
            for (int i = 1; i < videosParaBaixar.size(); i++) {
                String[] videoData = videosParaBaixar.get(i).split("\\|", 3);
                String fileId = videoData[0];
                String fileName = videoData[1];
                long expectedSize = videoData.length >= 3 ? parseLongSeguro(videoData[2]) : -1;
                
                if (!videoManager.deveBaixarComoNovo(fileName, expectedSize)) {
                    continue;
                }
                
                Log.d(TAG, "📥 BAIXANDO EM BG: " + fileName);
                runOnUiThread(() -> Toast.makeText(this, Tr.t(this, "📥 Baixando: {0}", fileName), Toast.LENGTH_SHORT).show());
                
                if (baixarMidiaDriveAteConcluir(fileId, fileName, expectedSize)) {
                    baixados++;
                    videosBaixadosEmBackground++;
                    Log.d(TAG, "✅ BG Download concluído: " + fileName);
                    runOnUiThread(() -> {
                        carregarMidiasLocais();
                        Toast.makeText(this, Tr.t(this, "✅ {0} baixado!", fileName), Toast.LENGTH_SHORT).show();
                    });
                }
            }
            
            Log.d(TAG, "✅ TODOS OS VÍDEOS BAIXADOS EM BACKGROUND!");
            isDownloading = false;
            final int totalBaixados = baixados;
            runOnUiThread(() -> {
                carregarMidiasLocais();
                Toast.makeText(this, Tr.t(this,
                        "📥 {0} vídeos baixados em segundo plano!",
                        totalBaixados), Toast.LENGTH_LONG).show();
            });
        }).start();
    }
    
    
    /**
     * Starts 1.5 s after launch and repeats every 5 s. Each run skips itself if offline or if a
     * check is still in flight.
     */
    private void iniciarMonitoramentoEstadoRemoto() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verificarEstadoRemoto();
                handler.postDelayed(this, REMOTE_STATE_INTERVAL);
            }
        }, 1500);
    }

    /**
     * Applies any display profile from the server and, when the playlist changed, removes expired
     * files and runs a playlist-only sync on the UI thread. Failures are only logged at debug
     * level and the next tick tries again.
     */
    private void verificarEstadoRemoto() {
        if (!temInternet() || remoteStateCheckInFlight || elraRexApiClient == null) {
            return;
        }
        remoteStateCheckInFlight = true;
        new Thread(() -> {
            try {
                ElraRexApiClient.StateResult state =
                        elraRexApiClient.checkRemoteState();
                if (state.displayProfile != null) {
                    runOnUiThread(() -> {
                        if (displayProfileManager != null) {
                            displayProfileManager.apply(state.displayProfile);
                            recriarSeCamadaDeVideoMudou(state.displayProfile);
                        }
                    });
                }
                if (state.playlistChanged) {
                    Log.d(TAG, "Programação alterada no servidor; sincronizando.");
                    runOnUiThread(() -> {
                        verificarEdeletarArquivosExpirados();
                        sincronizarPreferencial(false, true);
                    });
                }
            } catch (Exception e) {
                Log.d(TAG, "Estado remoto temporariamente indisponível: " + e.getMessage());
            } finally {
                remoteStateCheckInFlight = false;
            }
        }).start();
    }
    
    /**
     * Incremental Drive sync: lists the folder, updates the official state, then downloads every
     * allowed file that needs a fresh copy, one after another on this thread. The playlist is
     * reloaded once at the end.
     */
    private void sincronizarComDrive() {
        if (isDownloading || isScanning || !temInternet()) return;
        if (folderId == null || folderId.isEmpty()) {
            Log.e(TAG, "❌ Folder ID vazio!");
            return;
        }
        
        isScanning = true;
        
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                Log.d(TAG, "🔍 SINCRONIZANDO COM O DRIVE...");
                
                String query = "'" + folderId + "' in parents and trashed = false and (mimeType contains 'video/' or mimeType contains 'image/')";
                String urlString = "https://www.googleapis.com/drive/v3/files?q=" +
                        URLEncoder.encode(query, "UTF-8") +
                        "&spaces=drive&pageSize=1000&fields=files(id,name,mimeType,size,createdTime,modifiedTime)";
                
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                GoogleApiRequestSecurity.apply(conn, MainActivity.this, API_KEY);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                
                int responseCode = conn.getResponseCode();
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                    reader.close();
                    conn.disconnect();
                    
                    JSONObject json = new JSONObject(response.toString());
                    JSONArray files = json.getJSONArray("files");
                    int totalArquivos = files.length();
                    Log.d(TAG, "📄 Arquivos no Drive: " + totalArquivos);
                    
                    List<String> cloudNames = new ArrayList<>();
                    for (int i = 0; i < files.length(); i++) {
                        cloudNames.add(files.getJSONObject(i).getString("name"));
                    }
                    atualizarEstadoOficialDoDrive(cloudNames);
                    
                    if (totalArquivos == 0) {
                        isScanning = false;
                        return;
                    }
                    
                    int arquivosBaixados = 0;
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.getJSONObject(i);
                        String fileId = file.getString("id");
                        String fileName = file.getString("name");
                        long expectedSize = file.optLong("size", -1);

                        if (!videoManager.isTamanhoPermitido(fileName, Math.max(0, expectedSize))) {
                            Log.w(TAG, "Arquivo rejeitado por tamanho: " + fileName
                                    + " (" + expectedSize + " bytes)");
                            videoManager.removerArquivoLocal(fileName);
                            continue;
                        }
                        
                        if (!videoManager.deveBaixarAgora(fileName)) {
                            continue;
                        }
                        
                        if (videoManager.deveBaixarComoNovo(fileName, expectedSize)) {
                            Log.d(TAG, "📥 NOVO ARQUIVO: " + fileName);
                            if (baixarMidiaDriveAteConcluir(fileId, fileName, expectedSize)) {
                                arquivosBaixados++;
                            }
                        }
                    }
                    
                    final int totalBaixados = arquivosBaixados;
                    runOnUiThread(() -> {
                        carregarMidiasLocais();
                        if (totalBaixados > 0) {
                            Toast.makeText(MainActivity.this, Tr.t(this, "📥 {0} novos vídeos!", totalBaixados), Toast.LENGTH_LONG).show();
                        }
                        // On success the scan flag is cleared inside the posted UI task, after the
                        // playlist reload.
                        isScanning = false;
                    });
                    
                } else {
                    Log.e(TAG, "❌ Erro " + responseCode);
                    isScanning = false;
                }
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro na sincronização: " + e.getMessage(), e);
                isScanning = false;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
    
    /**
     * Blocks its thread until the file is done. Each pass stops if the file is no longer wanted,
     * returns true if a valid final copy exists, otherwise tries once and, after removing the
     * partial file, waits 10 s. It returns false only for an oversized file, a file no longer
     * wanted, or an interrupt, which is restored before returning.
     */
    private boolean baixarMidiaDriveAteConcluir(String fileId, String nome,
            long tamanhoEsperado) {
        if (!videoManager.isTamanhoPermitido(nome, Math.max(0, tamanhoEsperado))) {
            Log.w(TAG, "Download rejeitado por tamanho: " + nome);
            videoManager.removerArquivoLocal(nome);
            return false;
        }
        while (!Thread.currentThread().isInterrupted()) {
            if (!videoManager.deveBaixarAgora(nome)) {
                videoManager.removerDownloadTemporario(nome);
                return false;
            }
            if (videoManager.arquivoFinalValido(nome, tamanhoEsperado)) {
                return true;
            }
            if (baixarMidiaDriveUmaTentativa(fileId, nome, tamanhoEsperado)) {
                return true;
            }
            videoManager.removerDownloadTemporario(nome);
            try {
                Thread.sleep(10_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * One download into name.download, then a rename to the final name, so the player never sees a
     * partial file under the real name. Every failure deletes the temporary file and returns
     * false.
     */
    private boolean baixarMidiaDriveUmaTentativa(String fileId, String nome,
            long tamanhoEsperado) {
        File arquivoFinal = new File(videoManager.getPastaVideos(), nome);
        File arquivoTemporario = new File(videoManager.getPastaVideos(), nome + ".download");
        HttpURLConnection connection = null;
        try {
            videoManager.removerDownloadTemporario(nome);

            String endpoint = "https://drive.google.com/uc?export=download&id=" + fileId;
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);

            int status = connection.getResponseCode();
            // One redirect hop is also followed by hand, since HttpURLConnection does not follow
            // redirects that change protocol. 307 and 308 have no named constants in
            // HttpURLConnection.
            if (status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307
                    || status == 308) {
                String redirect = connection.getHeaderField("Location");
                connection.disconnect();
                if (redirect == null || redirect.trim().isEmpty()) {
                    return false;
                }
                connection = (HttpURLConnection) new URL(redirect).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);
                status = connection.getResponseCode();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return false;
            }

            long baixados = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(arquivoTemporario)) {
                // Reads in 64 KiB chunks. The running byte count is checked against videoManager's
                // limit before each chunk is written.
                byte[] buffer = new byte[65536];
                int read;
                long limite = videoManager.getLimiteBytes(nome);
                while ((read = input.read(buffer)) != -1) {
                    baixados += read;
                    // Sem limite conhecido (<= 0) o download também é interrompido.
                    if (limite <= 0L || baixados > limite) {
                        Log.w(TAG, "Download interrompido: arquivo acima do limite. " + nome);
                        videoManager.removerDownloadTemporario(nome);
                        return false;
                    }
                    output.write(buffer, 0, read);
                    atualizarProgressoArquivoInicial(nome, baixados, tamanhoEsperado);
                }
                // Flushes and syncs to storage before the size checks and the rename, so the
                // renamed file holds all the counted bytes.
                output.flush();
                output.getFD().sync();
            }

            long tamanhoBaixado = arquivoTemporario.length();
            // The written file must match the byte count and, when a size was declared, that size
            // exactly. For example, a 1000-byte declaration with 998 bytes on disk is rejected.
            if (tamanhoBaixado <= 0 || baixados != tamanhoBaixado) {
                videoManager.removerDownloadTemporario(nome);
                return false;
            }
            if (tamanhoEsperado > 0 && tamanhoBaixado != tamanhoEsperado) {
                videoManager.removerDownloadTemporario(nome);
                return false;
            }

            // Any old final copy is deleted first, because renameTo may fail when the target
            // exists.
            if (arquivoFinal.exists() && !arquivoFinal.delete()) {
                videoManager.removerDownloadTemporario(nome);
                return false;
            }
            if (!arquivoTemporario.renameTo(arquivoFinal)) {
                videoManager.removerDownloadTemporario(nome);
                return false;
            }
            return videoManager.arquivoFinalValido(nome, tamanhoEsperado);
        } catch (Exception e) {
            Log.e(TAG, "❌ Download incompleto: " + nome, e);
            videoManager.removerDownloadTemporario(nome);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * Reports progress only for the first file of a forced Drive sync with a known size, capped at
     * 99 until it is ready. For example, 30 MB of 120 MB gives 25. A repeated percentage is not
     * posted again, so the UI thread gets at most about 100 updates.
     */
    private void atualizarProgressoArquivoInicial(String nomeArquivo,
            long bytesBaixados, long tamanhoTotal) {
        if (isFirstVideoReady || arquivoInicialEmDownload == null
            || !arquivoInicialEmDownload.equals(nomeArquivo) || tamanhoTotal <= 0) {
            return;
        }

        int percentual = (int) Math.min(99, Math.max(0, bytesBaixados * 100 / tamanhoTotal));
        if (percentual == ultimoPercentualDownloadInicial) return;
        ultimoPercentualDownloadInicial = percentual;

        runOnUiThread(() -> loadingManager.updateProgress(percentual,
                "PREPARANDO SEUS ARQUIVOS",
                Tr.t(MainActivity.this,
                        "Baixando {0} de {1} • {2}",
                        1,
                        Math.max(1, totalArquivosPreparacao),
                        nomeArquivo)));
    }

    /**
     * Returns -1 for any text Long.parseLong rejects, including null. Callers treat -1 as an
     * unknown size.
     */
    private long parseLongSeguro(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return -1;
        }
    }
    
    private void forcarSincronizacaoDrive() {
        if (isDownloading) return;
        isDownloading = true;
        sincronizarComDrive();
        isDownloading = false;
    }
    
    /**
     * Entry point for starting the current index. It is refused while a switch is pending, a video
     * is loading or an item is active, and otherwise locks the switch and posts the real work.
     */
    private void reproduzirMidia() {
        if (trocaMidiaPendente || isVideoLoading || midiaAtiva) {
            Log.w(TAG, "Pedido de reprodução duplicado ignorado.");
            return;
        }
        trocaMidiaPendente = true;
        handler.post(this::reproduzirMidiaInterno);
    }

    /**
     * Posts a switch to the next item, optionally advancing the index first. A switch already
     * pending makes it a no-op, so one item end cannot advance the index twice.
     */
    private void solicitarProximaMidia(boolean avancarIndice) {
        handler.post(() -> {
            if (trocaMidiaPendente) {
                Log.w(TAG, "Troca de mídia duplicada ignorada.");
                return;
            }
            trocaMidiaPendente = true;
            midiaAtiva = false;
            if (avancarIndice) {
                midiaIndex++;
            }
            reproduzirMidiaInterno();
        });
    }

    /**
     * Runs with trocaMidiaPendente set. It reloads the playlist, wraps the index, then sends
     * widgets, images and videos to their handlers, each of which must clear the flag. Any
     * exception clears the state and moves on to the next index.
     */
    private void reproduzirMidiaInterno() {
        try {
            carregarMidiasLocais();
            if (midiasLocais.isEmpty()) {
                Log.d(TAG, "📭 Nenhuma mídia válida encontrada.");
                if (temInternet()) {
                    // An empty playlist leaves the switch lock set, so reproduzirMidia stays
                    // blocked until something clears it. With internet it schedules a sync that
                    // plays the first file.
                    handler.postDelayed(() -> sincronizarPreferencial(true), 3000);
                }
                return;
            }
            
            if (midiaIndex >= midiasLocais.size()) {
                midiaIndex = 0;
            }

            // Only API mode fills itensPlaylistLocais, so in Drive mode itemAtual is always null
            // and the slot is handled as a file.
            ElraRexApiClient.SavedSequenceItem itemAtual =
                    midiaIndex >= 0 && midiaIndex < itensPlaylistLocais.size()
                    ? itensPlaylistLocais.get(midiaIndex) : null;
            if (itemAtual != null && itemAtual.isWidget()) {
                exibirWidget(itemAtual);
                return;
            }
            
            String caminho = midiasLocais.get(midiaIndex);
            File arquivo = new File(caminho);
            // The index is not advanced because removing the entry moves the next item into this
            // slot.
            if (!isArquivoValido(caminho)) {
                Log.e(TAG, "❌ Arquivo inválido, pulando: " + arquivo.getName());
                midiasLocais.remove(midiaIndex);
                liberarTrocaMidia();
                solicitarProximaMidia(false);
                return;
            }
            
            String tipo = videoManager.isArquivoImagem(caminho) ? "🖼️ IMAGEM" : "🎬 VÍDEO";
            Log.d(TAG, "▶️ Reproduzindo (" + (midiaIndex + 1) + "/" + midiasLocais.size() + "): " + tipo + " - " + arquivo.getName());
            PlaybackTelemetry.itemIniciado(arquivo.getName(), midiaIndex, midiasLocais.size());
            
            if (videoManager.isArquivoImagem(caminho)) {
                // Reads the slot duration only if the index exists in the duration list, otherwise
                // 0 (the default).
                int duracaoImagem = midiaIndex >= 0
                    && midiaIndex < duracoesMidiasLocaisSegundos.size()
                    ? duracoesMidiasLocaisSegundos.get(midiaIndex) : 0;
                exibirImagem(caminho, duracaoImagem);
            } else {
                // Guards against a video start while another is loading or active, releasing the
                // lock without scheduling anything.
                if (isVideoLoading || midiaAtiva) {
                    Log.w(TAG, "Pedido duplicado ignorado: já existe mídia ativa.");
                    liberarTrocaMidia();
                    return;
                }
                reproduzirVideo(caminho);
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao reproduzir: " + e.getMessage());
            midiaAtiva = false;
            liberarTrocaMidia();
            solicitarProximaMidia(true);
        }
    }


    /**
     * Shows one widget slot. News and instagram widgets are overlays: a playing video is paused
     * and only stopped when the renderer runs hideBackground. Other widgets stop the video and
     * clear the image at once. When the renderer calls the finish callback, the next index is
     * requested.
     */
    private void exibirWidget(ElraRexApiClient.SavedSequenceItem item) {
        try {
            if (item == null || !item.isWidget() || widgetRenderer == null
                    || !WidgetRenderer.supportsType(item.widgetType)) {
                Log.w(TAG, "Widget inválido ou não suportado; pulando.");
                liberarTrocaMidia();
                solicitarProximaMidia(true);
                return;
            }

            cancelarTimeoutPreparacao();
            pararMonitoramentoPosicao();
            // A pending image advance would otherwise cut the widget short.
            if (proximaMidiaImagemRunnable != null) {
                handler.removeCallbacks(proximaMidiaImagemRunnable);
                proximaMidiaImagemRunnable = null;
            }

            boolean overlay = WidgetRenderer.isNewsType(item.widgetType)
                    || "instagram".equals(String.valueOf(item.widgetType)
                    .trim().toLowerCase(Locale.ROOT));
            if (overlay) {
                if (isVideoPlaying && media3PlayerManager != null) {
                    media3PlayerManager.pausar();
                }
            } else {
                if (media3PlayerManager != null) media3PlayerManager.parar();
                onVideoStopped();
                isVideoLoading = false;
                videoAtualPath = null;
            }
            // Clamped for the log line: 600 becomes 300, 2 becomes 5, and 0 or less becomes 30.
            int duracao = item.durationSeconds > 0
                    ? Math.max(5, Math.min(300, item.durationSeconds)) : 30;
            Runnable hideBackground = overlay ? () -> {
                if (media3PlayerManager != null) media3PlayerManager.parar();
                onVideoStopped();
                isVideoLoading = false;
                videoAtualPath = null;
                imageViewOverlay.clearAnimation();
                imageViewOverlay.setImageDrawable(null);
                imageViewOverlay.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
                imageViewOverlay.setVisibility(View.GONE);
            } : null;
            if (!widgetRenderer.show(item, hideBackground, () -> {
                midiaAtiva = false;
                solicitarProximaMidia(true);
            })) {
                Log.w(TAG, "Widget não pôde ser renderizado: " + item.widgetType);
                liberarTrocaMidia();
                solicitarProximaMidia(true);
                return;
            }
            if (!overlay) {
                imageViewOverlay.clearAnimation();
                imageViewOverlay.setImageDrawable(null);
                imageViewOverlay.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
                imageViewOverlay.setVisibility(View.GONE);
            }
            // The widget now holds the screen. The switch lock is released and every loading layer
            // is hidden.
            midiaAtiva = true;
            liberarTrocaMidia();
            loadingManager.hidePermanently();
            layoutCarregamento.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            tvProgresso.setVisibility(View.GONE);
            Log.d(TAG, "Widget exibido: " + item.widgetType
                    + " | duração=" + duracao + "s");
            PlaybackTelemetry.itemIniciado("widget:" + item.widgetType, midiaIndex,
                    midiasLocais.size());
            atualizarHeartbeat();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao exibir Widget.", e);
            if (widgetRenderer != null) widgetRenderer.hide();
            midiaAtiva = false;
            liberarTrocaMidia();
            solicitarProximaMidia(true);
        }
    }

    /**
     * Starts the video at videoAtualPath under a new playback id and arms a 10-second preparation
     * timeout. Missing, absent or too-small files advance the index and post reproduzirMidia
     * again. The widget cover is kept until the first frame, or dropped after 5 s if this id is
     * still current.
     */
    private void reproduzirVideo(String caminhoVideo) {
        try {
            if (widgetRenderer != null) widgetRenderer.hideKeepCover();
            if (media3PlayerManager == null) {
                Log.e(TAG, "❌ Media3PlayerManager não inicializado.");
                midiaIndex++;
                liberarTrocaMidia();
                handler.post(this::reproduzirMidia);
                return;
            }
            
            File arquivo = new File(caminhoVideo);
            
            if (!arquivo.exists() || !arquivo.isFile()) {
                Log.e(TAG, "❌ Arquivo não encontrado: " + caminhoVideo);
                midiaIndex++;
                liberarTrocaMidia();
                handler.post(this::reproduzirMidia);
                return;
            }
            
            // Files under 10240 bytes are dropped from this playlist copy and skipped.
            if (arquivo.length() < 10240) {
                Log.e(TAG, "❌ Arquivo muito pequeno: " + arquivo.getName());
                midiasLocais.remove(caminhoVideo);
                midiaIndex++;
                liberarTrocaMidia();
                handler.post(this::reproduzirMidia);
                return;
            }
            
            Log.d(TAG, "▶️ Reproduzindo vídeo: " + arquivo.getName());
            
            videoAtualPath = caminhoVideo;
            cancelarTimeoutPreparacao();
            pararMonitoramentoPosicao();
            isVideoLoading = true;
            // Bumping the id before the player starts invalidates every callback and delayed task
            // of the previous video.
            long idReproducao = ++reproducaoAtualId;
            
            // A visible image stays above the player view while the new video prepares.
            if (imageViewOverlay.getVisibility() == View.VISIBLE) {
                imageViewOverlay.clearAnimation();
                imageViewOverlay.bringToFront();
            }
            
            media3PlayerManager.reproduzirVideo(caminhoVideo, idReproducao);
            handler.postDelayed(() -> {
                if (idReproducao == reproducaoAtualId && widgetRenderer != null) {
                    widgetRenderer.releaseCover();
                }
            }, 5000);
            
            // If this same video is still loading after 10 s, it counts as a failure.
            timeoutPreparacaoAtual = () -> {
                if (idReproducao == reproducaoAtualId && isVideoLoading) {
                    Log.e(TAG, "⏰ Vídeo não ficou pronto: " + arquivo.getName());
                    tratarFalhaDoVideoAtual("O vídeo não ficou pronto dentro do tempo limite.");
                }
            };
            handler.postDelayed(timeoutPreparacaoAtual, 10000);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro no vídeo: " + e.getMessage(), e);
            cancelarTimeoutPreparacao();
            pararMonitoramentoPosicao();
            isVideoLoading = false;
            onVideoStopped();
            midiaIndex++;
            liberarTrocaMidia();
            handler.post(this::reproduzirMidia);
        }
    }
    
    /**
     * Removes the pending preparation timeout and forgets it, so a later call does nothing.
     */
    private void cancelarTimeoutPreparacao() {
        if (timeoutPreparacaoAtual != null) {
            handler.removeCallbacks(timeoutPreparacaoAtual);
            timeoutPreparacaoAtual = null;
        }
    }
    
    private void iniciarMonitoramentoPosicao(long idReproducao) {
        if (playbackWatchdog != null) {
            playbackWatchdog.iniciar(idReproducao);
        }
    }
    
    private void pararMonitoramentoPosicao() {
        if (playbackWatchdog != null) {
            playbackWatchdog.parar();
        }
    }
    
    /**
     * Called by the playback watchdog when the position stops advancing.
     */
    private void tratarTravamentoDoVideoAtual() {
        tratarFalhaDoVideoAtual("A posição do vídeo deixou de avançar.");
    }
    
    /**
     * Stops the player and clears all active state, then counts failures for the current path. The
     * first failure simply moves to the next index. The second deactivates the file through
     * videoManager, reloads and plays the same index, which now holds the next item. For example,
     * a video that fails twice in a row is never tried again after the second failure.
     */
    private void tratarFalhaDoVideoAtual(String motivo) {
        cancelarTimeoutPreparacao();
        pararMonitoramentoPosicao();
        
        if (media3PlayerManager != null) {
            media3PlayerManager.parar();
        }
        onVideoStopped();
        isVideoLoading = false;
        midiaAtiva = false;
        liberarTrocaMidia();
        
        String caminho = videoAtualPath;
        videoAtualPath = null;
        
        // With no path known there is nothing to count, so it just moves on.
        if (caminho == null || caminho.trim().isEmpty()) {
            solicitarProximaMidia(true);
            return;
        }
        
        int falhas = falhasPorVideo.containsKey(caminho)
                ? falhasPorVideo.get(caminho) + 1 : 1;
        falhasPorVideo.put(caminho, falhas);
        
        Log.e(TAG, "Falha " + falhas + "/2 em " + new File(caminho).getName() + ": " + motivo);
        
        if (falhas >= 2) {
            videoManager.desativarMidia(caminho);
            falhasPorVideo.remove(caminho);
            carregarMidiasLocais();
            
            // The reload may shorten the list, so the index wraps to the start when it falls past
            // the end.
            if (midiaIndex >= midiasLocais.size()) {
                midiaIndex = 0;
            }
            
            solicitarProximaMidia(false);
            return;
        }
        
        solicitarProximaMidia(true);
    }


    // Animação de entrada de avisos (Aviso-XX.ext) — slide-up + fade-in
    // + zoom suave. Aplicada somente quando o nome bate com o padrão, para não
    // afetar mídias comuns.
    private void animarEntradaAviso(String nomeArquivo, int duracaoImagemSegundos) {
        try {
            // Clears any leftover animation state first, so images whose names do not match show
            // at full size and opacity.
            imageViewOverlay.animate().cancel();
            imageViewOverlay.setAlpha(1f);
            imageViewOverlay.setScaleX(1f);
            imageViewOverlay.setScaleY(1f);
            imageViewOverlay.setTranslationY(0f);

            if (nomeArquivo == null ||
                    !nomeArquivo.matches("(?i)^Aviso-\\d+.*")) {
                return;
            }

            long slideMs = 700L;
            // Zoom time is the image time minus the 700 ms slide, at least 2000 ms. For example,
            // 10 s gives 9300 ms, 0 gives 15000 − 700 = 14300 ms, and 2 s gives 1300, raised to
            // 2000.
            final long zoomMs = Math.max(2000L, (duracaoImagemSegundos > 0
                    ? duracaoImagemSegundos * 1000L
                    : IMAGE_DURATION) - slideMs);

            // Before layout the height is 0, so 1080 is assumed. The start offset is 4 percent of
            // the height, for example 43.2 px for 1080.
            float overlayH = imageViewOverlay.getHeight() > 0
                    ? imageViewOverlay.getHeight()
                    : 1080f;
            float offset = overlayH * 0.04f;

            imageViewOverlay.setAlpha(0f);
            imageViewOverlay.setScaleX(0.94f);
            imageViewOverlay.setScaleY(0.94f);
            imageViewOverlay.setTranslationY(offset);

            imageViewOverlay.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationY(0f)
                    .setDuration(slideMs)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        // The slow zoom starts only if the overlay is still visible when the slide
                        // ends.
                        if (imageViewOverlay.getVisibility() != View.VISIBLE) return;
                        imageViewOverlay.animate()
                                .scaleX(1.04f)
                                .scaleY(1.04f)
                                .setDuration(zoomMs)
                                .setInterpolator(new LinearInterpolator())
                                .start();
                    })
                    .start();
        } catch (Throwable t) {
            Log.w(TAG, "Animação de aviso ignorada: " + t.getMessage());
        }
    }

    /**
     * Decodes and shows one image, stops any video under it, then schedules the next index after
     * the slot duration or 15 s. Empty or undecodable files are removed from this playlist copy
     * and skipped.
     */
    private void exibirImagem(String caminhoImagem, int duracaoSegundos) {
        try {
            if (widgetRenderer != null) widgetRenderer.hideKeepCover();
            File arquivoImagem = new File(caminhoImagem);
            if (!arquivoImagem.exists() || !arquivoImagem.isFile()
                    || arquivoImagem.length() <= 0) {
                Log.e(TAG, "❌ Imagem inválida ou vazia: "
                        + arquivoImagem.getName());
                midiasLocais.remove(caminhoImagem);
                midiaAtiva = false;
                liberarTrocaMidia();
                // The index is not advanced because removing the entry moves the next item into
                // this slot.
                solicitarProximaMidia(false);
                return;
            }
            Bitmap novaImagem = BitmapFactory.decodeFile(caminhoImagem);
            if (novaImagem == null || novaImagem.getWidth() <= 0
                    || novaImagem.getHeight() <= 0) {
                Log.e(TAG, "❌ Falha ao decodificar imagem: " + caminhoImagem);
                midiasLocais.remove(caminhoImagem);
                midiaAtiva = false;
                liberarTrocaMidia();
                solicitarProximaMidia(true);
                return;
            }

            // The old bitmap is recycled only after the new one is set on the view, and never when
            // both are the same object.
            Bitmap imagemAntiga = ultimaImagem;
            ultimaImagem = novaImagem;
            imageViewOverlay.clearAnimation();
            imageViewOverlay.setBackgroundColor(
                    getResources().getColor(android.R.color.transparent));
            imageViewOverlay.setImageBitmap(novaImagem);
            if (displayProfileManager != null) {
                displayProfileManager.refreshImageFit();
            }
            imageViewOverlay.setVisibility(View.VISIBLE);
            imageViewOverlay.bringToFront();

            animarEntradaAviso(arquivoImagem.getName(), duracaoSegundos);
            if (widgetRenderer != null) widgetRenderer.releaseCover();
            reportInitialMediaVisible("image_visible");
            // The player is stopped only once the image covers the screen, so there is no blank
            // gap.
            if (media3PlayerManager != null) media3PlayerManager.parar();

            if (imagemAntiga != null
                    && imagemAntiga != novaImagem
                    && !imagemAntiga.isRecycled()) {
                imagemAntiga.recycle();
            }

            midiaAtiva = true;
            liberarTrocaMidia();
            loadingManager.hidePermanently();
            layoutCarregamento.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            tvProgresso.setVisibility(View.GONE);

            // Slot seconds become milliseconds, so 8 gives 8000. 0 or less uses IMAGE_DURATION.
            long duracao = duracaoSegundos > 0
                    ? duracaoSegundos * 1000L : IMAGE_DURATION;
            Log.d(TAG, "Imagem exibida: " + arquivoImagem.getName()
                    + " | duracao=" + (duracao / 1000) + "s");

            onVideoStopped();
            atualizarHeartbeat();

            // Only one pending image advance may exist, so an earlier one is removed before the
            // new one is stored and posted.
            if (proximaMidiaImagemRunnable != null) {
                handler.removeCallbacks(proximaMidiaImagemRunnable);
            }
            proximaMidiaImagemRunnable = () -> {
                proximaMidiaImagemRunnable = null;
                midiaAtiva = false;
                solicitarProximaMidia(true);
            };
            handler.postDelayed(proximaMidiaImagemRunnable, duracao);
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao exibir imagem: " + e.getMessage(), e);
            midiaAtiva = false;
            liberarTrocaMidia();
            solicitarProximaMidia(true);
        }
    }
    
    /**
     * Removes expired files on a background thread and logs how many went.
     */
    private void verificarEdeletarArquivosExpirados() {
        new Thread(() -> {
            try {
                int deletados = videoManager.deletarArquivosExpirados();
                if (deletados > 0) {
                    Log.d(TAG, "🗑️ " + deletados + " arquivos expirados removidos!");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Erro ao verificar arquivos expirados: " + e.getMessage());
            }
        }).start();
    }
    
    /**
     * Every 30 s it refreshes the popup state and restarts playback if nothing is playing,
     * loading, active or pending while the playlist has items.
     */
    private void iniciarVerificacaoPeriodica() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verificarStatusVideo();
                if (!isVideoPlaying && !midiasLocais.isEmpty() && !isVideoLoading && !midiaAtiva && !trocaMidiaPendente) {
                    Log.d(TAG, "⚠️ Player parado, reiniciando...");
                    handler.post(() -> reproduzirMidia());
                }
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }, CHECK_INTERVAL);
    }

    /**
     * Runs once per activity. If a restart command is pending and was stored by a different
     * activity session, this instance confirms the recovery with its evidence. The pending keys
     * are removed only after the confirmation succeeds, so a failed send is retried by a later
     * instance.
     */
    private void reportInitialMediaVisible(String evidence) {
        if (initialMediaVisibleReported) return;
        initialMediaVisibleReported = true;
        SharedPreferences telemetry = getSharedPreferences("lp_restart_telemetry", MODE_PRIVATE);
        int commandId = telemetry.getInt("pending_command_id", 0);
        String originActivity = telemetry.getString("origin_activity_session", "");
        if (commandId > 0 && !activitySessionId.equals(originActivity)
                && elraRexApiClient != null) {
            new Thread(() -> {
                try {
                    elraRexApiClient.confirmRemoteRestartPlayback(
                            commandId, activitySessionId, evidence);
                    telemetry.edit().remove("pending_command_id").remove("origin_activity_session").apply();
                } catch (Exception error) {
                    Log.w(TAG, "Recuperação local comprovada; telemetria pendente: " + commandId, error);
                }
            }, "lp-restart-recovery-confirm").start();
        }
        Log.i(TAG, "INITIAL_MEDIA_VISIBLE activity_session=" + activitySessionId
                + " process_session=" + ElraRexApiClient.PROCESS_SESSION_ID
                + " evidence=" + evidence);
    }
    
    /**
     * Marks a video as playing and resets the no-video timer to now, removing any pending popup
     * timeout.
     */
    private void onVideoStarted() {
        isVideoPlaying = true;
        isVideoLoading = false;
        popupTimerStart = System.currentTimeMillis();
        popupTimerRunning = false;
        popupHandler.removeCallbacks(popupTimeoutRunnable);
    }
    
    /**
     * Marks video as stopped and removes any pending popup timeout.
     */
    private void onVideoStopped() {
        if (isVideoPlaying) isVideoPlaying = false;
        popupTimerRunning = false;
        popupHandler.removeCallbacks(popupTimeoutRunnable);
    }
    
    /**
     * While a video plays, the no-video timer keeps being reset. Otherwise the stopped state is
     * applied again unless a timer is marked as running.
     */
    private void verificarStatusVideo() {
        if (isVideoPlaying) {
            popupTimerStart = System.currentTimeMillis();
            popupHandler.removeCallbacks(popupTimeoutRunnable);
            popupTimerRunning = false;
        } else if (!popupTimerRunning) {
            onVideoStopped();
        }
    }
    
    /**
     * Replaces any pending three-minute restart with a fresh one.
     */
    private void resetarTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_DURATION);
    }

    private void cancelarTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }
    
    /**
     * Clears every playback flag and download or scan guard, stops the player, removes all pending
     * tasks on the three handlers (including the poll and check loops), then calls iniciarPlayer
     * after 1.5 s, which starts those loops again. If anything throws, the activity is recreated.
     */
    private void reiniciarTudo() {
        try {
            Log.d(TAG, "🔄 REINICIANDO PLAYER...");
            midiaIndex = 0;
            isDownloading = false;
            isScanning = false;
            isVideoLoading = false;
            midiaAtiva = false;
            trocaMidiaPendente = false;
            if (media3PlayerManager != null) {
                media3PlayerManager.parar();
            }
            cancelarTimeout();
            cancelarTimeoutPreparacao();
            pararMonitoramentoPosicao();
            if (proximaMidiaImagemRunnable != null) {
                handler.removeCallbacks(proximaMidiaImagemRunnable);
                proximaMidiaImagemRunnable = null;
            }
            handler.removeCallbacksAndMessages(null);
            timeoutHandler.removeCallbacksAndMessages(null);
            popupHandler.removeCallbacksAndMessages(null);
            handler.postDelayed(this::iniciarPlayer, 1500);
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao reiniciar: " + e.getMessage());
            recreate();
        }
    }
    
    /**
     * Polls the v3 bridge in the background, stores the last playback time in the preferences and
     * refreshes the watchdog heartbeat. It is called each time a video is prepared or an image or
     * widget is shown.
     */
    private void atualizarHeartbeat() {
        ElraRexV3Bridge.pollInBackground(this);
        try {
            getSharedPreferences("ElraRexConfig", MODE_PRIVATE)
                .edit()
                .putLong("last_playback_time", System.currentTimeMillis())
                .apply();
            WatchdogService.updateHeartbeat(this);
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro heartbeat: " + e.getMessage());
        }
    }

    /**
     * Removes the runnable before posting it, so repeated onResume calls keep a single 30-second
     * loop.
     */
    private void iniciarHeartbeatDoWatchdog() {
        watchdogHeartbeatHandler.removeCallbacks(watchdogHeartbeatRunnable);
        WatchdogService.updateHeartbeat(this);
        watchdogHeartbeatHandler.postDelayed(watchdogHeartbeatRunnable, 30_000L);
    }

    private void pararHeartbeatDoWatchdog() {
        watchdogHeartbeatHandler.removeCallbacks(watchdogHeartbeatRunnable);
    }
    
    /**
     * True when the active network reports connected. It is checked on the main thread before each
     * sync and retry.
     */
    private boolean temInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
    
    /**
     * Only clears the animation and shows the icon with a transparent background; no rotation is
     * started here.
     */
    private void iniciarAnimacaoLoading() {
        if (ivLoading != null) {
            ivLoading.clearAnimation();
            ivLoading.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            ivLoading.setVisibility(View.VISIBLE);
        }
    }
    
    private void pararAnimacaoLoading() {
        if (ivLoading != null) {
            ivLoading.clearAnimation();
        }
    }
    
    /**
     * Refreshes the heartbeat, then starts the watchdog service, as a foreground service from
     * Android 8 (O) on. Failures are only logged.
     */
    private void iniciarWatchdogService() {
        try {
            WatchdogService.updateHeartbeat(this);
            Intent intent = new Intent(this, WatchdogService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro Watchdog: " + e.getMessage());
        }
    }
    
    /**
     * The popup manager calls reiniciarTudo when it reports a popup lasting three minutes.
     */
    private void iniciarPopupManager() {
        try {
            popupManager = new PopupManager(this, () -> {
                Log.e(TAG, "⚠️ POPUP POR 3 MINUTOS! REINICIANDO...");
                reiniciarTudo();
            });
            popupManager.startMonitoring();
            popupMonitoringStarted = true;
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro PopupManager: " + e.getMessage());
        }
    }
    
    /**
     * Does nothing if a video is already playing or loading. Otherwise it plays cached media from
     * the start, or runs the full startup when there is none.
     */
    private void iniciarPlayerAposAcessibilidade() {
        Log.d(TAG, "✅ Acessibilidade ativada. Iniciando o player automaticamente.");
        carregarMidiasLocais();
        if (isVideoPlaying || isVideoLoading) {
            return;
        }
        if (!midiasLocais.isEmpty()) {
            midiaIndex = 0;
            reproduzirMidia();
        } else {
            iniciarPlayer();
        }
    }

    private TvIdentifyOverlay tvIdentifyOverlay;
    private EmergencyAlertOverlay emergencyAlertOverlay;

    /**
     * Only OK, Enter and numpad Enter are tracked: the first down press arms the 3-second
     * identify, and releasing cancels it. Every event, tracked or not, still goes to super, so
     * normal key handling is unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) return false;
        int keyCode = event.getKeyCode();
        boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (!select) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                iniciarIdentificacaoPorOkLongo();
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            cancelarEsperaIdentificacaoPorOkLongo();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears any earlier wait, then posts a check that shows the overlay only if the key is still
     * down and the activity is alive.
     */
    private void iniciarIdentificacaoPorOkLongo() {
        cancelarEsperaIdentificacaoPorOkLongo();
        localIdentifyKeyDown = true;
        localIdentifyRunnable = () -> {
            if (localIdentifyKeyDown && !isFinishing() && !isDestroyed()
                    && tvIdentifyOverlay != null) {
                mostrarIdentificacaoLocalPorOk();
            }
        };
        localIdentifyHandler.postDelayed(localIdentifyRunnable, LOCAL_IDENTIFY_HOLD_MS);
        Log.d(TAG, "LOCAL_IDENTIFY_OK3S armado.");
    }

    private void cancelarEsperaIdentificacaoPorOkLongo() {
        if (localIdentifyRunnable != null) {
            localIdentifyHandler.removeCallbacks(localIdentifyRunnable);
            localIdentifyRunnable = null;
        }
        localIdentifyKeyDown = false;
    }

    /**
     * Builds the overlay details from the stored v2 device fields. An empty code falls back to the
     * numeric id and an empty name to manufacturer and model. The overlay is asked for 15 s, and
     * the panel is notified on a background thread.
     */
    private void mostrarIdentificacaoLocalPorOk() {
        try {
            SharedPreferences prefs = getSharedPreferences("ElraRexConfig", MODE_PRIVATE);
            int deviceId = prefs.getInt("v2_device_id", 0);
            String deviceCode = prefs.getString("v2_device_code", "");
            String deviceName = prefs.getString("v2_device_name", "");
            if (deviceCode == null) deviceCode = "";
            if (deviceName == null) deviceName = "";
            deviceCode = deviceCode.trim();
            deviceName = deviceName.trim();
            if (deviceCode.isEmpty() && deviceId > 0) deviceCode = String.valueOf(deviceId);
            if (deviceName.isEmpty()) {
                deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            }

            JSONObject details = new JSONObject();
            details.put("device_code", deviceCode);
            details.put("device_name", deviceName);
            details.put("duration_seconds", 15);
            int shown = tvIdentifyOverlay.show(details);
            Log.i(TAG, "LOCAL_IDENTIFY_OK3S_TRIGGERED device_id="
                    + deviceId + " duration_seconds=" + shown);

            if (elraRexApiClient != null) {
                new Thread(() -> {
                    try {
                        elraRexApiClient.notifyPhysicalIdentify("ok_3s");
                        Log.i(TAG, "LOCAL_IDENTIFY_PANEL_EVENT_SENT device_id=" + deviceId);
                    } catch (Exception error) {
                        Log.w(TAG, "LOCAL_IDENTIFY_PANEL_EVENT_FAIL device_id="
                                + deviceId + " " + error.getMessage());
                    }
                }, "lp-identify-panel").start();
            }
        } catch (Exception e) {
            Log.e(TAG, "LOCAL_IDENTIFY_OK3S_FAIL", e);
        }
    }

    // Recria a Activity quando a camada de vídeo adequada (SurfaceView legada ou não)
    // muda após aplicar um novo perfil de exibição.
    private void recriarSeCamadaDeVideoMudou(DisplayProfile displayProfile) {
        if (displayProfile == null || isFinishing() || isDestroyed()) {
            return;
        }
        // The same rule as in onCreate: legacy surface only when the device wants it and the new
        // rotation is 0. For example, switching from rotation 0 to 90 on such a device recreates
        // the screen.
        boolean deveUsarSuperficieLegada = DeviceCapabilities.useLegacySurfaceView(this)
            && displayProfile.rotation == 0;
        if (deveUsarSuperficieLegada == usingLegacySurface) {
            return;
        }
        Log.i(TAG, "VIDEO_SURFACE_SWITCH rotation=" + displayProfile.rotation
                + " legacy=" + usingLegacySurface + "->" + deveUsarSuperficieLegada
                + " (recriando a tela)");
        // Recreation waits 500 ms and is skipped if the activity is finishing or destroyed by
        // then.
        handler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                recreate();
            }
        }, 500);
    }
    
    
    /**
     * Each return to the foreground records the visible state for boot diagnostics, marks the app
     * visible and not voluntarily left, restarts the heartbeat loop, and restores an active
     * emergency alert.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveModeManager.aplicar(this);
        getSharedPreferences("ElraRexBootDiagnostic", MODE_PRIVATE)
                .edit()
                .putString("last_status", "PLAYER_VISIBLE")
                .putLong("last_visible_elapsed", SystemClock.elapsedRealtime())
                .apply();
        WatchdogService.marcarAplicativoVisivel(this, true);
        WatchdogService.marcarSaidaVoluntaria(this, false);
        BridgeAuthorizer.ensureAsync(this);
        iniciarHeartbeatDoWatchdog();
        if (popupAcessibilidade != null) {
            popupAcessibilidade.onResume();
        }
        if (emergencyAlertOverlay != null) {
            emergencyAlertOverlay.restoreIfActive();
        }
    }

    /**
     * On devices needing the Android 14 recovery that have a provisioned key, the exit is first
     * marked voluntary. After 900 ms the top package is checked: TV settings on top means
     * maintenance, so the exit is marked not voluntary. Any error keeps it voluntary. Other
     * devices always mark a voluntary exit.
     */
    @Override
    public void onUserLeaveHint() {
        if (DeviceCapabilities.requiresAndroid14Recovery(this)
                && LocalRecoveryBridge.hasProvisionedKey(this)) {
            Context appContext = getApplicationContext();
            WatchdogService.marcarSaidaVoluntaria(this, true);
            new Thread(() -> {
                try {
                    Thread.sleep(900L);
                    String top = LocalRecoveryBridge.getTopPackage(
                            appContext, "LEAVE_HINT");
                    boolean settings = top != null
                            && top.startsWith("com.android.tv.settings");
                    WatchdogService.marcarSaidaVoluntaria(appContext, !settings);
                    Log.i(TAG, "CODE105 LEAVE_HINT top=" + top
                            + " maintenance=" + settings);
                } catch (Throwable error) {
                    WatchdogService.marcarSaidaVoluntaria(appContext, true);
                    Log.w(TAG,
                            "CODE105 LEAVE_HINT probe falhou; "
                                    + "saída voluntária preservada.",
                            error);
                }
            }, "lp-leave-hint-probe").start();
        } else {
            WatchdogService.marcarSaidaVoluntaria(this, true);
        }
        super.onUserLeaveHint();
    }

    /**
     * Cancels the identify wait, stops the heartbeat loop and marks the app as not visible.
     */
    @Override
    protected void onPause() {
        cancelarEsperaIdentificacaoPorOkLongo();
        pararHeartbeatDoWatchdog();
        WatchdogService.marcarAplicativoVisivel(this, false);
        super.onPause();
    }
    
    
    /**
     * Runs on the UI thread. It stores the listing, marks the folder as the cache owner, and
     * compares names as sets, so order and duplicates do not count. Only a real change resets
     * playback: the id is bumped, the player stopped, flags cleared and the playlist reloaded.
     * Then it shows the empty screen, a download screen or the first item.
     */
    private void atualizarEstadoOficialDoDrive(List<String> cloudFileNames) {
        runOnUiThread(() -> {
            List<String> nomesAtualizados =
                cloudFileNames != null ? new ArrayList<>(cloudFileNames) : new ArrayList<>();
            boolean mudou = !estadoDriveConhecido
                || !new HashSet<>(arquivosNoDrive).equals(new HashSet<>(nomesAtualizados));

            estadoDriveConhecido = true;
            arquivosNoDrive.clear();
            arquivosNoDrive.addAll(nomesAtualizados);
            pastaDriveVazia = arquivosNoDrive.isEmpty();

            SharedPreferences prefs = getSharedPreferences("ElraRexConfig", MODE_PRIVATE);
            prefs.edit().putString(PREF_CACHE_FOLDER_ID, folderId).apply();
            if (!mudou) {
                return;
            }

            Log.d(TAG, "Google Drive atualizado. Arquivos oficiais: " + arquivosNoDrive.size());
            // O callback do player pertence ao estado anterior da pasta.
            cancelarTimeoutPreparacao();
            pararMonitoramentoPosicao();
            if (proximaMidiaImagemRunnable != null) {
                handler.removeCallbacks(proximaMidiaImagemRunnable);
                proximaMidiaImagemRunnable = null;
            }
            // Bumping the id makes callbacks from the video that was playing before the change
            // harmless.
            reproducaoAtualId++;
            if (media3PlayerManager != null) {
                media3PlayerManager.parar();
            }
            isVideoPlaying = false;
            isVideoLoading = false;
            midiaAtiva = false;
            trocaMidiaPendente = false;
            videoAtualPath = null;
            midiaIndex = 0;
            carregarMidiasLocais();

            if (pastaDriveVazia) {
                mostrarTelaPastaVazia();
                loadingManager.hidePermanently();
                layoutCarregamento.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvProgresso.setVisibility(View.GONE);
                return;
            }

            // The folder has files but none is local yet, so the download progress screen is shown
            // instead of the empty one.
            if (midiasLocais.isEmpty()) {
                ocultarTelaPastaVazia();
                loadingManager.show("BAIXANDO CONTEÚDO", "Preparando os arquivos da pasta do cliente...");
                loadingManager.updateProgress(10);
                layoutCarregamento.setVisibility(View.VISIBLE);
                layoutCarregamento.bringToFront();
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(Tr.t(this, "Baixando conteúdo..."));
                tvProgresso.setVisibility(View.VISIBLE);
                tvProgresso.setText(Tr.t(this, "Aguarde enquanto os arquivos são preparados."));
            } else {
                ocultarTelaPastaVazia();
                handler.postDelayed(this::reproduzirMidia, 300);
            }
        });
    }
    
    /**
     * Ends whatever is on screen and shows the empty-folder view. Bumping the id and clearing
     * every flag ensures no old callback or delayed advance brings playback back.
     */
    private void  entrarEstadoPlaylistVazia() {
        runOnUiThread(() -> {
            cancelarTimeoutPreparacao();
            pararMonitoramentoPosicao();
            if (proximaMidiaImagemRunnable != null) {
                handler.removeCallbacks(proximaMidiaImagemRunnable);
                proximaMidiaImagemRunnable = null;
            }
            reproducaoAtualId++;

            if (widgetRenderer != null) widgetRenderer.hide();
            if (media3PlayerManager != null) media3PlayerManager.parar();
            isVideoPlaying = false;
            isVideoLoading = false;
            midiaAtiva = false;
            trocaMidiaPendente = false;
            videoAtualPath = null;
            midiaIndex = 0;
            if (imageViewOverlay != null) {
                imageViewOverlay.setImageDrawable(null);
                imageViewOverlay.setVisibility(View.GONE);
            }
            if (emptyFolderView != null) {
                emptyFolderView.show();
            }
            PlaybackTelemetry.ocioso();
            loadingManager.hidePermanently();
            layoutCarregamento.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            tvProgresso.setVisibility(View.GONE);
            Log.d(TAG, "Playlist v2 vazia: reprodução anterior encerrada; fallback ativo.");
        });
    }

    private void mostrarTelaPastaVazia() {
        runOnUiThread(() -> {
            if (emptyFolderView != null) {
                emptyFolderView.show();
            }
        });
    }
    
    private void ocultarTelaPastaVazia() {
        runOnUiThread(() -> {
            if (emptyFolderView != null) {
                emptyFolderView.hide();
            }
        });
    }
    
    /**
     * Opens configuration in a new task and finishes this activity.
     */
    private void abrirConfiguracao() {
        Intent intent = new Intent(MainActivity.this, ConfigActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    
    /**
     * Removes every listener and overlay this activity registered with shared objects, stops
     * timers and handler tasks, releases the player and recycles the last bitmap.
     */
    @Override
    protected void onDestroy() {
        cancelarEsperaIdentificacaoPorOkLongo();
        localIdentifyHandler.removeCallbacksAndMessages(null);
        pararHeartbeatDoWatchdog();
        if (popupManager != null) {
            popupManager.stopMonitoring();
            popupManager = null;
            popupMonitoringStarted = false;
        }
        if (popupAcessibilidade != null) {
            popupAcessibilidade.destruir();
            popupAcessibilidade = null;
        }
        if (emptyFolderView != null) {
            emptyFolderView.destroy();
            emptyFolderView = null;
        }
        if (widgetRenderer != null) {
            widgetRenderer.destroy();
            widgetRenderer = null;
        }
        if (elraRexApiClient != null) {
            elraRexApiClient.setRemoteCommandListener(null);
        }
        ElraRexV3Bridge.setIdentifyListener(null);
        if (tvIdentifyOverlay != null) {
            tvIdentifyOverlay.destroy();
            tvIdentifyOverlay = null;
        }
        if (emergencyAlertOverlay != null) {
            emergencyAlertOverlay.destroy();
            emergencyAlertOverlay = null;
        }
        super.onDestroy();
        cancelarTimeout();
        cancelarTimeoutPreparacao();
        pararMonitoramentoPosicao();
        if (playbackWatchdog != null) {
            playbackWatchdog.parar();
            playbackWatchdog = null;
        }
        if (proximaMidiaImagemRunnable != null) {
            handler.removeCallbacks(proximaMidiaImagemRunnable);
            proximaMidiaImagemRunnable = null;
        }
        handler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        popupHandler.removeCallbacksAndMessages(null);
        if (media3PlayerManager != null) {
            media3PlayerManager.liberar();
        }
        if (ultimaImagem != null && !ultimaImagem.isRecycled()) {
            ultimaImagem.recycle();
            ultimaImagem = null;
        }
        pararAnimacaoLoading();
    }
    
    /**
     * Immersive mode is applied again whenever focus returns, since dialogs and other windows can
     * undo it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ImmersiveModeManager.aplicar(this);
        }
    }
    
    /**
     * Clears the switch lock. Every path that shows or skips an item calls it.
     */
    private void liberarTrocaMidia() {
        trocaMidiaPendente = false;
    }

    /**
     * The pending advance after an image. Widgets, resets, Drive changes, the empty state and
     * onDestroy cancel it, and the runnable clears the field itself when it runs.
     */
    private Runnable proximaMidiaImagemRunnable;
}
