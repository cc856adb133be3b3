package com.elrarex.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import java.security.KeyStore;

/**
 * Ponte local de recuperação do Android 14: diz qual app está em primeiro plano, pelas
 * estatísticas de uso do próprio Android.
 */
final class LocalRecoveryBridge {
    private static final String TAG = "LocalRecoveryBridge";
    static final String KEY_ALIAS = "elrarex_recovery_bridge";
    /**
     * Only apps brought to the foreground in this window count; an older switch reports null.
     */
    private static final long JANELA_MS = 60_000L;

    private LocalRecoveryBridge() {}

    /** True once BridgeAuthorizer has stored the bridge key in the Android key store. */
    static boolean hasProvisionedKey(Context context) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            return store.containsAlias(KEY_ALIAS);
        } catch (Exception e) {
            Log.w(TAG, "Chave da ponte indisponível: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the package of the last activity brought to the foreground, or null when none was in
     * the window. Throws SecurityException when usage access has not been granted.
     */
    static String getTopPackage(Context context, String motivo) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int modo = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // MODE_DEFAULT defers to the permission itself, as granted by pm grant.
        boolean permitido = modo == AppOpsManager.MODE_ALLOWED
                || (modo == AppOpsManager.MODE_DEFAULT
                && context.checkPermission(Manifest.permission.PACKAGE_USAGE_STATS,
                Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
        if (!permitido) {
            PlaybackTelemetry.avisoPonte("Ponte sem acesso de uso (" + motivo + ").");
            throw new SecurityException("Acesso de uso não concedido.");
        }
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long agora = System.currentTimeMillis();
        UsageEvents eventos = usage.queryEvents(agora - JANELA_MS, agora);
        UsageEvents.Event evento = new UsageEvents.Event();
        String topo = null;
        while (eventos.hasNextEvent()) {
            eventos.getNextEvent(evento);
            if (evento.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topo = evento.getPackageName();
            }
        }
        return topo;
    }
}
