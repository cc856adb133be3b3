/*
 * Handles the broadcast that carries a PackageInstaller session status and ignores every other
 * action. A success is only logged. A pending user action starts the installer's confirmation
 * screen. Any other status, a missing confirmation intent, or a confirmation that fails to open is
 * logged as a failure. That failure is then recorded through ElraRexUpdateClient with the status
 * and message.
 */
package com.elrarex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Recebe o resultado da sessão do PackageInstaller aberta por ElraRexManagedInstaller.
 */
public class ElraRexManagedInstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "ElraRexManagedOTA";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null
                || !"com.elrarex.app.MANAGED_INSTALL_RESULT".equals(intent.getAction())) {
            return;
        }
        // Without the status extra, the default STATUS_FAILURE makes the broadcast count as a
        // failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Becomes 0 when the extra is absent and is passed as-is to the failure record.
        int targetVersionCode = intent.getIntExtra("lp_target_version_code", 0);
        String mensagem = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(TAG, "MANAGED_INSTALL_SUCESSO code=" + targetVersionCode);
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer asks for a confirmation screen; the session stays open until it is
            // answered.
            Intent confirmacao = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmacao != null) {
                // Needed because the activity is started from a receiver context rather than from
                // an activity.
                confirmacao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirmacao);
                    // A successful launch skips the failure record below.
                    return;
                } catch (Exception e) {
                    // Replaces the installer message so the recorded failure says why the screen
                    // did not open.
                    mensagem = "Confirmação não abriu: " + e.getMessage();
                }
            }
        }
        // Reached for any status other than success, for a pending action with no confirmation
        // intent, and when that intent fails to start.
        Log.w(TAG, "MANAGED_INSTALL_FALHA status=" + status + " code=" + targetVersionCode
                + " mensagem=" + mensagem);
        // Example: status 1 with a null message is recorded as "status=1".
        ElraRexUpdateClient.registrarFalhaInstalacao(context, targetVersionCode,
                "status=" + status + (mensagem == null ? "" : " " + mensagem));
    }
}
