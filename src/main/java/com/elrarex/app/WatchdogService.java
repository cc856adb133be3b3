package com.elrarex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Serviço em primeiro plano que traz o player de volta quando ele para de dar sinal de vida.
 * O heartbeat e a visibilidade valem só para este processo: depois de o processo morrer, os dois
 * recomeçam zerados e o player é trazido de volta. A saída voluntária fica gravada.
 */
public class WatchdogService extends Service {

    private static final String TAG = "ElraRexWatchdog";
    private static final String PREFS = "ElraRexWatchdog";
    private static final String KEY_SAIDA_VOLUNTARIA = "saida_voluntaria";
    private static final String CHANNEL_ID = "ElraRexWatchdogChannel";
    private static final int NOTIFICATION_ID = 7301;
    /**
     * MainActivity beats every 30 s while resumed. Three minutes, like its playback stall timeout,
     * also leaves time to answer the system installer that the OTA opens over the player.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 180_000L;
    private static final long CHECK_INTERVAL_MS = 30_000L;

    private static volatile long ultimoHeartbeat = 0L;
    private static volatile boolean aplicativoVisivel = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable verificacao = new Runnable() {
        @Override
        public void run() {
            verificar();
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    /**
     * A beat counts only while the player is in front: playback goes on behind another app's screen (the system
     * installer), and its beats there would keep the player from ever being brought back.
     */
    public static void updateHeartbeat(Context context) {
        if (aplicativoVisivel) ultimoHeartbeat = SystemClock.elapsedRealtime();
    }

    public static void marcarAplicativoVisivel(Context context, boolean visivel) {
        aplicativoVisivel = visivel;
    }

    public static void marcarSaidaVoluntaria(Context context, boolean saiu) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SAIDA_VOLUNTARIA, saiu).apply();
    }

    public static boolean houveSaidaVoluntaria(Context context) {
        return context != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SAIDA_VOLUNTARIA, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HomeModePolicy.aplicar(this);
        // The guardian job restarts this service if it dies, and reschedules itself on every run.
        GuardianJobService.agendar(this);
        handler.postDelayed(verificacao, CHECK_INTERVAL_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered by startForeground.
        iniciarPrimeiroPlano();
        boolean guardiao = intent != null && intent.getBooleanExtra("elrarex_guardian_check", false);
        boolean posAtualizacao = intent != null
                && intent.getBooleanExtra("elrarex_package_replaced_recovery", false);
        if (guardiao || posAtualizacao) {
            Log.i(TAG, "Verificação imediata | guardiao=" + guardiao + " posAtualizacao=" + posAtualizacao);
            verificar();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(verificacao);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void verificar() {
        long parado = SystemClock.elapsedRealtime() - ultimoHeartbeat;
        if (parado < HEARTBEAT_TIMEOUT_MS || aplicativoVisivel || houveSaidaVoluntaria(this)) return;
        Log.w(TAG, "Heartbeat parado há " + (parado / 1000L) + "s. Trazendo o player de volta.");
        try {
            Intent splash = new Intent(this, SplashActivity.class);
            splash.putExtra("skip_abertura", true);
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(splash);
        } catch (Exception e) {
            Log.e(TAG, "Falha ao trazer o player de volta: " + e.getMessage());
        }
        // Counts the attempt as a beat, so the next one waits a full timeout for the player.
        ultimoHeartbeat = SystemClock.elapsedRealtime();
    }

    private void iniciarPrimeiroPlano() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "ElraRex Watchdog", NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ElraRex")
                .setContentText("Player em execução")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
