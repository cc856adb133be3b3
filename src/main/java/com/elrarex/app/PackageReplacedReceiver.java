/*
 * Handles only the broadcast sent after this app's own package is replaced by an update: it asks
 * WatchdogService to start with a recovery extra, and only if that start throws does it open
 * SplashActivity directly, unless WatchdogService reports that the user left voluntarily. Both
 * failures are logged and caught inside onReceive.
 */
package com.elrarex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Recupera o watchdog quando a própria APK é substituída por uma atualização.
 */
public final class PackageReplacedReceiver extends BroadcastReceiver {

    private static final String TAG = "PackageReplacedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        Log.e(TAG, "MY_PACKAGE_REPLACED recebido. Iniciando recuperação pós-atualização.");

        Intent recuperacao = new Intent(context, WatchdogService.class);
        recuperacao.putExtra("elrarex_package_replaced_recovery", true);
        try {
            // From Android 8.0, a service started while the app is in the background must be
            // started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(recuperacao);
            } else {
                context.startService(recuperacao);
            }
            Log.e(TAG, "Watchdog solicitado após MY_PACKAGE_REPLACED.");
        } catch (Exception erroInicio) {
            Log.e(TAG, "Falha ao iniciar Watchdog após atualização.", erroInicio);

            if (WatchdogService.houveSaidaVoluntaria(context)) {
                Log.w(TAG, "Fallback cancelado: usuário saiu voluntariamente.");
                return;
            }

            try {
                Intent splash = new Intent(context, SplashActivity.class);
                splash.putExtra("skip_abertura", true);
                // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
                // with SINGLE_TOP reuses an existing SplashActivity in the task instead of
                // stacking a new one.
                splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(splash);
                Log.e(TAG, "Fallback pós-atualização: Splash solicitada diretamente.");
            } catch (Exception erroFallback) {
                Log.e(TAG, "Fallback pós-atualização também falhou.", erroFallback);
            }
        }
    }
}
