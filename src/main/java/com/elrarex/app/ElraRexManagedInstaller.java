/*
 * Installs an APK through a PackageInstaller session, but only when the app is the device owner.
 * installIfDeviceOwner first checks ownership. Below Android 8 it also turns on the legacy
 * unknown-sources setting. It then streams the file into a single session and commits it with a
 * broadcast PendingIntent that carries the target version code. Once the session exists, any
 * failure abandons it and is rethrown wrapped in one Exception, and the streams and session are
 * closed on every exit path.
 */
package com.elrarex.app;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * Instalador PackageInstaller para aparelhos gerenciados
 * em que o app é Device Owner.
 */
public final class ElraRexManagedInstaller {

    private ElraRexManagedInstaller() { }

    /**
     * Returns false rather than throwing when the policy service is unavailable.
     */
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
            Context.DEVICE_POLICY_SERVICE
        );
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    // Abaixo do Android 8 libera a instalação de origem desconhecida via configuração segura.
    @SuppressWarnings("deprecation")
    private static void liberarOrigemNoAndroid7(Context context) {
        // INSTALL_NON_MARKET_APPS was deprecated in API 26, so on Android 8 and later this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }

        // Any failure here, including a null policy manager or a rejected setting, is only logged,
        // so the install attempt goes on regardless.
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE
            );
            ComponentName admin = new ComponentName(context, ElraRexDeviceAdminReceiver.class);
            dpm.setSecureSetting(
                admin,
                Settings.Secure.INSTALL_NON_MARKET_APPS,
                "1"
            );
            Log.i("ElraRexManagedOTA", "MANAGED_INSTALL_ORIGEM_LIBERADA");
        } catch (Throwable t) {
            Log.w(
                "ElraRexManagedOTA",
                "MANAGED_INSTALL_ORIGEM_FALHA "
                    + t.getClass().getSimpleName()
                    + ": "
                    + t.getMessage()
            );
        }
    }

    /**
     * Returns false when the app is not device owner, before the APK is even checked. True means
     * the session was committed, not that the install finished; the outcome arrives by broadcast
     * at ElraRexManagedInstallResultReceiver.
     */
    public static boolean installIfDeviceOwner(
        Context context,
        File apk,
        int targetVersionCode
    ) throws Exception {
        if (!isDeviceOwner(context)) {
            return false;
        }
        // Runs before the file check, so the setting can be changed even when the APK then turns
        // out to be missing.
        liberarOrigemNoAndroid7(context);
        if (apk == null || !apk.isFile()) {
            throw new Exception("APK ausente.");
        }

        PackageInstaller installer = context
            .getPackageManager()
            .getPackageInstaller();

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        // Declares which package this session installs, so the installer expects the APK to carry
        // this same package name.
        params.setAppPackageName("com.elrarex.app");
        params.setSize(apk.length());

        // The session is created outside the try, so a failure here propagates unwrapped and there
        // is nothing to abandon.
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;
        OutputStream out = null;
        FileInputStream inStream = null;

        try {
            session = installer.openSession(sessionId);
            inStream = new FileInputStream(apk);
            // Writes the whole file as a single entry named base.apk and declares its full length
            // up front.
            out = session.openWrite("base.apk", 0, apk.length());

            byte[] buffer = new byte[128 * 1024];
            int read;
            // read returns -1 only at end of file; a zero-length read is skipped instead of ending
            // the loop.
            while ((read = inStream.read(buffer)) >= 0) {
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // fsync makes sure the bytes reach storage before commit. Nulling each reference after
            // closing it keeps the finally block from closing it a second time.
            session.fsync(out);
            out.close();
            out = null;
            inStream.close();
            inStream = null;

            Intent resultIntent = new Intent(
                context,
                ElraRexManagedInstallResultReceiver.class
            );
            resultIntent.setAction("com.elrarex.app.MANAGED_INSTALL_RESULT");
            // The result broadcast carries back the version this install was aimed at, so it can
            // be matched against what actually got installed.
            resultIntent.putExtra("lp_target_version_code", targetVersionCode);

            // From Android 12 the PendingIntent must be mutable because the installer adds status
            // extras to it. Using sessionId as the request code keeps the pending intents of
            // different sessions apart.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                resultIntent,
                flags
            );
            IntentSender intentSender = pending.getIntentSender();
            Log.i("ElraRexManagedOTA", "MANAGED_INSTALL_COMMIT sessionId=" + sessionId);
            session.commit(intentSender);
            return true;
        } catch (Throwable t) {
            // Discards the partially written session. A failure while abandoning is ignored so
            // that the original cause is the one reported.
            if (session != null) {
                try {
                    session.abandon();
                } catch (Throwable ignored) {
                }
            }
            // A null message becomes an empty string, giving for example "Managed install:
            // IOException: ".
            throw new Exception(
                "Managed install: "
                    + t.getClass().getSimpleName()
                    + ": "
                    + (t.getMessage() == null ? "" : t.getMessage()),
                t
            );
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
