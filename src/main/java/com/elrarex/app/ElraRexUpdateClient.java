/*
 * Checks a remote endpoint for a newer build of this app, downloads the APK, verifies it and hands
 * it to an installer. startAutoManagedOta and checkInBackground run checkNow on a worker thread.
 * When checkNow returns an UpdateInfo, a device owner goes straight to iniciarDownloadEInstalacao
 * unless a recent install failure is recorded; other devices show a confirmation dialog on an
 * Activity unless the user deferred that version. The download thread writes a .part file, checks
 * its size, SHA-256, package name, versionCode and signer set, then calls abrirInstaladorOficial.
 * Static volatile flags gate the dialog and the download, and SharedPreferences pairs hold
 * six-hour windows keyed by remote versionCode.
 */
package com.elrarex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElraRexUpdateClient {
    private static final String TAG = "ElraRexOTA";
    private static final String PREFS = "ElraRexConfig";
    private static final String UPDATE_PATH = "/player/api/v2/device/update.php";

    // Validamos integridade por SHA-256 e assinatura comparada com o APK atualmente instalado.
    private static final int TIMEOUT_MS = 20000;
    /**
     * Six hours, 6 × 60 × 60 × 1000 = 21,600,000 ms, used both for user deferral and for the wait
     * after a failed install.
     */
    private static final long DEFER_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * The deferral code and its expiry are always written and removed together. Tying the window
     * to one remote versionCode means a newer release is not held back by a deferral of an older
     * one.
     */
    private static final String PREF_OTA_DEFER_CODE = "ota_defer_version_code";
    private static final String PREF_OTA_DEFER_UNTIL = "ota_defer_until_ms";
    /**
     * The install-failure pair is written only by registrarFalhaInstalacao and is never removed
     * here. It stops blocking once its time passes or once the server offers a different
     * versionCode.
     */
    private static final String PREF_OTA_INSTALL_FAIL_CODE = "ota_install_fail_version_code";
    private static final String PREF_OTA_INSTALL_FAIL_UNTIL = "ota_install_fail_until_ms";
    /**
     * A download lock older than 30 minutes is treated as stale, and reservarDownload may take it
     * over.
     */
    private static final long DOWNLOAD_LOCK_MAX_MS = 30L * 60L * 1000L;
    private static final long PROMPT_AUTO_DISMISS_MS = 30_000L;
    /**
     * Set while a confirmation dialog is open, so a second check cannot stack another dialog on
     * top of it.
     */
    private static volatile boolean promptShowing = false;
    /**
     * Together with downloadStartedAt this forms the download lock. It is taken inside the
     * synchronized reservarDownload but released in the download thread's finally without the
     * monitor, so it is volatile for cross-thread visibility.
     */
    private static volatile boolean downloadInProgress = false;
    private static volatile long downloadStartedAt = 0;
    private static final long AUTO_OTA_INTERVAL_MS = 5L * 60L * 1000L;
    /**
     * Bound to the main looper, so the periodic runnable runs on the UI thread, but it only starts
     * a background check thread.
     */
    private static final android.os.Handler AUTO_OTA_HANDLER =
        new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Ensures the periodic loop is scheduled once per process.
     */
    private static volatile boolean autoOtaStarted = false;

    /**
     * Static members only; the private constructor prevents instances.
     */
    private ElraRexUpdateClient() {}

    /**
     * Runs an immediate check on every call but schedules the repeating five-minute loop only on
     * the first call; synchronized so two concurrent first calls cannot both schedule it. The loop
     * keeps the application context rather than the caller, so periodic checks have no Activity,
     * and on a device that is not device owner they can only log that an update exists.
     */
    public static synchronized void startAutoManagedOta(final Context context) {
        if (context == null) return;
        android.util.Log.i(TAG, "OTA_AUTOMATION_START");
        checkInBackground(context);
        if (autoOtaStarted) return;
        autoOtaStarted = true;
        final Context appContext = context.getApplicationContext();
        AUTO_OTA_HANDLER.postDelayed(new Runnable() {
            @Override public void run() {
                android.util.Log.i(TAG, "OTA_PERIODIC_CHECK");
                checkInBackground(appContext);
                // Reposts itself after each run; nothing in this class removes it, so the loop
                // lasts for the life of the process.
                AUTO_OTA_HANDLER.postDelayed(this, AUTO_OTA_INTERVAL_MS);
            }
        }, AUTO_OTA_INTERVAL_MS);
    }

    /**
     * Keeps the Activity only when the given context is one, and does the network work on the
     * thread named "lp-ota-check". Every Throwable, including validation failures thrown by
     * checkNow, is caught and logged, so a failed check ends the thread quietly.
     */
    public static void checkInBackground(final Context context) {
        if (context == null) return;
        final Activity activity = context instanceof Activity ? (Activity) context : null;
        final Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                android.util.Log.i(TAG, "OTA_CHECK_START | atual=2.9.27 (171)");
                UpdateInfo info = checkNow(applicationContext);
                if (info == null) return;

                // The device-owner path skips the user deferral check and the dialog; only the
                // install-failure window can stop it.
                if (ElraRexManagedInstaller.isDeviceOwner(applicationContext)) {
                    if (aguardandoAposFalhaDeInstalacao(applicationContext, info)) return;
                    android.util.Log.i(TAG, "AUTO_MANAGED_OTA_START | alvo=" + info.remoteName + " (" + info.remoteCode + ")");
                    iniciarDownloadEInstalacao(activity, applicationContext, info);
                    return;
                }

                // The deferral check comes before the Activity test, so a deferred version stays
                // silent even when an Activity is available.
                if (deveAguardarNovoAviso(applicationContext, info)) return;
                if (activity == null) {
                    android.util.Log.w(TAG, "Atualização disponível, mas não há Activity para confirmação do usuário.");
                    return;
                }
                // The dialog has to be built and shown on the UI thread.
                activity.runOnUiThread(() -> mostrarConfirmacao(activity, applicationContext, info));
            } catch (Throwable error) {
                android.util.Log.w(TAG, "OTA_CHECK_FALHA | " + error.getClass().getSimpleName() + ": " + safeMessage(error));
            }
        }, "lp-ota-check").start();
    }

    /**
     * Returns null when there is no token, nothing newer, or the server has not enabled the
     * download. It throws when the server reports failure or a field is malformed. The stored
     * token is trimmed and sent as a Bearer credential.
     */
    private static UpdateInfo checkNow(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("player_token", "");
        if (token == null || token.trim().isEmpty()) {
            android.util.Log.d(TAG, "Consulta OTA ignorada: TV sem token V2.");
            return null;
        }
        token = token.trim();

        String origin = normalizedOrigin();
        JSONObject body = new JSONObject();
        // The reported version is fixed here; the same code, 171, is the threshold compared below.
        body.put("app_version_name", "2.9.27");
        body.put("app_version_code", 171);
        body.put("android_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        body.put("android_sdk", Build.VERSION.SDK_INT);
        body.put("device_model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        body.put("supported_abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));

        JSONObject response = requestJson(origin + UPDATE_PATH, token, body);
        // A response without success true fails with the server's "error" text, or a default
        // message.
        if (!response.optBoolean("success", false)) {
            throw new Exception(response.optString("error", "Falha ao consultar atualização."));
        }
        JSONObject update = response.optJSONObject("update");
        if (update == null) throw new Exception("Resposta OTA sem bloco update.");

        boolean available = update.optBoolean("available", false);
        String channel = update.optString("channel", "").trim().toLowerCase();
        String remoteName = update.optString("version_name", "").trim();
        int remoteCode = update.optInt("version_code", 0);
        boolean mandatory = update.optBoolean("mandatory", false);
        boolean downloadEnabled = update.optBoolean("download_enabled", false);
        // For example, a remote code of 171 or lower returns null, while 172 with available true
        // goes on.
        if (!available || remoteCode <= 171) {
            android.util.Log.i(TAG, "Sem atualização | atual=2.9.27 (171) | remota=" + remoteName + " (" + remoteCode + ") | canal=" + channel);
            return null;
        }
        android.util.Log.i(TAG, "Atualização disponível | atual=2.9.27 (171) | remota=" + remoteName + " (" + remoteCode + ") | canal=" + channel + " | obrigatória=" + mandatory + " | download=" + downloadEnabled);
        if (!downloadEnabled) {
            android.util.Log.i(TAG, "Download não liberado pelo servidor.");
            return null;
        }

        String releaseId = update.optString("release_id", "").trim();
        String downloadPath = update.optString("download_path", "").trim();
        long size = update.optLong("size_bytes", -1);
        String sha = update.optString("sha256", "").trim().toLowerCase();
        // Checks release_id for 8 to 120 letters, digits, dots, underscores or hyphens. The
        // download path must start with the fixed update-download prefix because it is appended
        // directly to the origin. A missing size defaults to -1 and is rejected. The SHA-256 must
        // be 64 hex digits, and since it was lowercased above, an uppercase value from the server
        // is accepted.
        if (!releaseId.matches("[A-Za-z0-9._-]{8,120}")) throw new Exception("release_id inválido.");
        if (!downloadPath.startsWith("/player/api/v2/device/update-download.php?release_id=")) throw new Exception("Caminho de download inválido.");
        if (!remoteName.matches("[A-Za-z0-9._-]{1,64}")) throw new Exception("Nome da versão inválido.");
        if (remoteCode <= 171) throw new Exception("versionCode remoto inválido.");
        if (size <= 0) throw new Exception("Tamanho esperado inválido.");
        if (!sha.matches("[a-f0-9]{64}")) throw new Exception("SHA-256 esperado inválido.");
        return new UpdateInfo(origin, token, releaseId, downloadPath, size, sha, remoteName, remoteCode, channel, mandatory);
    }

    /**
     * Returns true only while a deferral for this exact remote code is unexpired. Otherwise it
     * removes any leftover pair and returns false, so the next deferral starts from a clean state.
     */
    private static boolean deveAguardarNovoAviso(Context context, UpdateInfo info) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int deferredCode = prefs.getInt(PREF_OTA_DEFER_CODE, 0);
        long deferredUntil = prefs.getLong(PREF_OTA_DEFER_UNTIL, 0L);
        long now = System.currentTimeMillis();
        if (deferredCode != info.remoteCode || deferredUntil <= now) {
            if (deferredCode != 0 || deferredUntil != 0L) {
                prefs.edit().remove(PREF_OTA_DEFER_CODE).remove(PREF_OTA_DEFER_UNTIL).apply();
            }
            return false;
        }
        // Remaining minutes are rounded up with a minimum of one. For example, 90,001 ms gives
        // (90,001 + 59,999) / 60,000 = 2.
        long minutes = Math.max(1L, (deferredUntil - now + 59999L) / 60000L);
        android.util.Log.i(TAG, "Aviso OTA adiado | versão=" + info.remoteName + " | code=" + info.remoteCode + " | restante~=" + minutes + "min");
        return true;
    }

    /**
     * Overwrites any earlier deferral with this version and a fresh six-hour window; the reason is
     * only logged.
     */
    private static void adiarAtualizacao(Context context, UpdateInfo info, String reason) {
        long deferredUntil = System.currentTimeMillis() + DEFER_INTERVAL_MS;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(PREF_OTA_DEFER_CODE, info.remoteCode)
            .putLong(PREF_OTA_DEFER_UNTIL, deferredUntil)
            .apply();
        android.util.Log.i(TAG, "Atualização adiada por 6h | motivo=" + reason + " | versão=" + info.remoteName + " | code=" + info.remoteCode);
    }

    /**
     * Unlike deveAguardarNovoAviso, leaves an expired entry in place. The logged minutes are
     * rounded down with a floor of one, so 90,000 ms left shows as 1.
     */
    private static boolean aguardandoAposFalhaDeInstalacao(Context context, UpdateInfo info) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long until = prefs.getLong(PREF_OTA_INSTALL_FAIL_UNTIL, 0);
        if (prefs.getInt(PREF_OTA_INSTALL_FAIL_CODE, 0) != info.remoteCode
            || until <= System.currentTimeMillis()) {
            return false;
        }
        android.util.Log.i(TAG, "OTA_AGUARDANDO_APOS_FALHA | code=" + info.remoteCode
            + " | restante~=" + Math.max(1L, (until - System.currentTimeMillis()) / 60000L) + "min");
        return true;
    }

    /**
     * Ignores a null context or a non-positive code, and logs a null reason as empty text.
     */
    static void registrarFalhaInstalacao(Context context, int remoteCode, String reason) {
        if (context == null || remoteCode <= 0) return;
        long until = System.currentTimeMillis() + DEFER_INTERVAL_MS;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(PREF_OTA_INSTALL_FAIL_CODE, remoteCode)
            .putLong(PREF_OTA_INSTALL_FAIL_UNTIL, until)
            .apply();
        android.util.Log.w(TAG, "OTA_INSTALL_FALHA | nova tentativa em 6h | code="
            + remoteCode + " | motivo=" + (reason == null ? "" : reason));
    }

    /**
     * Called when the user accepts, so the accepted version is not treated as deferred on a later
     * check.
     */
    private static void limparAdiamento(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_OTA_DEFER_CODE)
            .remove(PREF_OTA_DEFER_UNTIL)
            .apply();
    }

    /**
     * Must run on the UI thread. It returns without showing anything when the Activity is
     * finishing or destroyed, a prompt is already open, or a download is running. "Depois", cancel
     * and the 30-second timeout each defer for six hours; the positive button clears the deferral
     * and starts the download.
     */
    private static void mostrarConfirmacao(Activity activity, Context context, UpdateInfo info) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || promptShowing || downloadInProgress) return;
        promptShowing = true;
        StringBuilder msg = new StringBuilder();
        msg.append(Tr.t(activity, "Nova versão {0} disponível.", info.remoteName));
        msg.append("\n\n").append(Tr.t(activity, "A programação continuará normalmente se você escolher Depois."));
        msg.append("\n\n").append(Tr.t(activity, "Sem ação, este aviso fecha em 30 segundos e volta em 6 horas."));
        // Local to this dialog, so removeCallbacksAndMessages(null) clears only this dialog's
        // timeout.
        android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(Tr.t(activity, "Atualização do ElraRex"))
            .setIcon(R.drawable.lp_ota_helmet_white)
            .setMessage(msg.toString())
            .setPositiveButton(Tr.t(activity, "Atualizar agora"), (d, w) -> {
                uiHandler.removeCallbacksAndMessages(null);
                limparAdiamento(context);
                promptShowing = false;
                iniciarDownloadEInstalacao(activity, context, info);
            })
            .setNegativeButton(Tr.t(activity, "Depois"), (d, w) -> {
                uiHandler.removeCallbacksAndMessages(null);
                adiarAtualizacao(context, info, "usuario");
                promptShowing = false;
            })
            .setOnCancelListener(d -> {
                uiHandler.removeCallbacksAndMessages(null);
                adiarAtualizacao(context, info, "cancelado");
                promptShowing = false;
            })
            .create();
        // Rechecks the state before acting, so it does nothing once the dialog has closed or a
        // download has started.
        final Runnable timeout = () -> {
            if (!dialog.isShowing() || !promptShowing || downloadInProgress) return;
            adiarAtualizacao(context, info, "timeout_30s");
            promptShowing = false;
            android.util.Log.i(TAG, "Aviso OTA fechado automaticamente após 30s | versão=" + info.remoteName);
            dialog.dismiss();
        };
        // The dismiss listener fires on every way the dialog closes, including button clicks. It
        // removes the timeout so a late timer cannot defer a choice the user already made.
        dialog.setOnDismissListener(d -> {
            uiHandler.removeCallbacks(timeout);
            promptShowing = false;
        });
        // The 30-second timer starts when the dialog appears, not when it is created. Focus moves
        // to the positive button so key navigation starts there.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_ota_dialog);
            Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (confirm != null) {
                confirm.setFocusable(true);
                confirm.requestFocus();
            }
            uiHandler.postDelayed(timeout, PROMPT_AUTO_DISMISS_MS);
        });
        dialog.show();
    }

    /**
     * Synchronized test-and-set of the download lock. For example, with a download started at t, a
     * call at t+10 min returns false, while a call at t+31 min logs the expiry and takes over.
     */
    private static synchronized boolean reservarDownload() {
        long now = System.currentTimeMillis();
        if (downloadInProgress && now - downloadStartedAt < DOWNLOAD_LOCK_MAX_MS) return false;
        if (downloadInProgress) android.util.Log.w(TAG, "OTA_DOWNLOAD_LOCK_EXPIRADO | liberando trava antiga");
        downloadInProgress = true;
        downloadStartedAt = now;
        return true;
    }

    /**
     * May be called from the dialog on the UI thread or from the check thread; the download and
     * install always run on a new thread. The Activity may be null, and toasts are shown only when
     * it is present and not finishing.
     */
    private static void iniciarDownloadEInstalacao(
        Activity activity,
        Context context,
        UpdateInfo info
    ) {
        if (!reservarDownload()) {
            android.util.Log.i(TAG, "OTA_DOWNLOAD_JA_EM_ANDAMENTO | alvo=" + info.remoteName + " (" + info.remoteCode + ")");
            return;
        }
        android.util.Log.i(TAG, "OTA_DOWNLOAD_START | alvo=" + info.remoteName + " (" + info.remoteCode + ")");
        try {
            // The toast is wrapped so that a UI failure cannot stop the download after the lock
            // has been reserved.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> Toast.makeText(
                    activity,
                    Tr.t(activity, "Baixando atualização..."),
                    Toast.LENGTH_SHORT
                ).show());
            }
        } catch (Throwable error) {
            android.util.Log.w(TAG, "Aviso visual de download indisponível: " + error.getClass().getSimpleName());
        }

        new Thread(() -> {
            try {
                File apk = baixarEValidar(context, info);
                android.util.Log.i(TAG, "OTA_DOWNLOAD_OK | instalando");
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> Toast.makeText(
                        activity,
                        Tr.t(activity, "Atualização pronta para instalar."),
                        Toast.LENGTH_SHORT
                    ).show());
                }
                // Installation starts on the download thread, so installer errors fall into the
                // same catch and log.
                abrirInstaladorOficial(context, apk, info.remoteCode);
            } catch (Throwable error) {
                android.util.Log.e(
                    TAG,
                    "OTA_DOWNLOAD_FALHA | " + safeMessage(error),
                    error
                );
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> Toast.makeText(
                        activity,
                        Tr.t(activity, "Não foi possível preparar a atualização."),
                        Toast.LENGTH_LONG
                    ).show());
                }
            } finally {
                // Releases the lock after success or failure, including after the installer has
                // been launched.
                downloadInProgress = false;
            }
        }, "lp-ota-download").start();
    }

    /**
     * Prefers the app's external downloads folder and falls back to internal storage when none is
     * available. It writes to a .part file and renames it to .apk only after the size and hash
     * match, so an interrupted download never leaves a file under the .apk name.
     */
    private static File baixarEValidar(Context context, UpdateInfo info) throws Exception {
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) baseDir = context.getFilesDir();
        File dir = new File(baseDir, "ElraRex/updates");
        // mkdirs can return false if the folder appeared meanwhile, hence the isDirectory recheck.
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) throw new Exception("Não foi possível preparar pasta OTA.");
        File part = new File(dir, "ElraRex-" + info.remoteName + ".apk.part");
        File apk = new File(dir, "ElraRex-" + info.remoteName + ".apk");
        // A .part file left by an earlier failed download is removed here before writing again.
        if (part.exists() && !part.delete()) throw new Exception("Não foi possível limpar download parcial anterior.");

        downloadToFile(info.origin + info.downloadPath, info.token, part, info.expectedSize);
        long actualSize = part.length();
        // This catches short downloads, since downloadToFile rejects only responses larger than
        // expected.
        if (actualSize != info.expectedSize) {
            part.delete();
            throw new Exception("Tamanho divergente: recebido=" + actualSize + " esperado=" + info.expectedSize);
        }
        String actualSha = sha256(part);
        if (!info.expectedSha.equals(actualSha)) {
            part.delete();
            throw new Exception("SHA-256 divergente.");
        }
        // Any earlier APK with this name is removed first so the rename or copy below writes the
        // new build.
        if (apk.exists() && !apk.delete()) {
            part.delete();
            throw new Exception("Não foi possível substituir APK OTA anterior.");
        }
        // When renaming fails, the file is copied instead; a .part file that cannot be deleted
        // afterwards is only logged.
        if (!part.renameTo(apk)) {
            copyFile(part, apk);
            if (!part.delete()) android.util.Log.d(TAG, "Aviso: arquivo parcial permaneceu após cópia.");
        }

        // Package and signature are checked on the final file, and a rejected APK is deleted
        // before the error is rethrown.
        try {
            validarPacoteEAssinatura(context, apk, info.remoteCode);
        } catch (Exception error) {
            if (!apk.delete()) android.util.Log.w(TAG, "APK rejeitado permaneceu no armazenamento temporário.");
            throw error;
        }
        android.util.Log.i(
            TAG,
            "APK OTA pronto | versão=" + info.remoteName + " (" + info.remoteCode + ")"
            + " | bytes=" + apk.length() + " | sha256=" + actualSha + " | assinatura=compatível | arquivo=" + apk.getAbsolutePath()
            + " | instalação=assistida"
        );
        return apk;
    }

    /**
     * On API 28 and up it uses GET_SIGNING_CERTIFICATES and getLongVersionCode; below that it uses
     * GET_SIGNATURES and versionCode. The downloaded archive must have this app's package name and
     * exactly the expected versionCode, and its signer set must equal the installed app's.
     */
    private static void validarPacoteEAssinatura(Context context, File apk, int expectedCode) throws Exception {
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (downloaded == null) throw new Exception("APK baixado não pôde ser lido pelo Android.");
        if (!"com.elrarex.app".equals(downloaded.packageName)) {
            throw new Exception("Package do APK divergente.");
        }
        long downloadedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? downloaded.getLongVersionCode() : downloaded.versionCode;
        if (downloadedCode != expectedCode) {
            throw new Exception("versionCode do APK divergente: " + downloadedCode);
        }
        PackageInfo installed = pm.getPackageInfo("com.elrarex.app", flags);
        byte[][] installedSigners = signerDigests(installed);
        byte[][] downloadedSigners = signerDigests(downloaded);
        if (!sameSignerSet(installedSigners, downloadedSigners)) {
            throw new Exception("Assinatura do APK não corresponde ao ElraRex instalado.");
        }
    }

    /**
     * Hashes each signer certificate with SHA-256 into a 32-byte value for comparison, and throws
     * when there are no signers. On API 28 and up it reads getApkContentsSigners.
     */
    private static byte[][] signerDigests(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) throw new Exception("Informação de assinatura ausente.");
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) throw new Exception("APK sem assinatura reconhecida.");
        byte[][] out = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) {
            out[i] = MessageDigest.getInstance("SHA-256").digest(signatures[i].toByteArray());
        }
        return out;
    }

    /**
     * Compares the two lists as multisets regardless of order. The used array lets each actual
     * entry match only once, so expected [A, A] against actual [A, B] fails. Lists of different
     * length fail at once.
     */
    private static boolean sameSignerSet(byte[][] expected, byte[][] actual) {
        if (expected == null || actual == null || expected.length != actual.length) return false;
        boolean[] used = new boolean[actual.length];
        for (byte[] signer : expected) {
            boolean found = false;
            for (int i = 0; i < actual.length; i++) {
                if (!used[i] && Arrays.equals(signer, actual[i])) {
                    used[i] = true;
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Offers the file to ElraRexManagedInstaller.installIfDeviceOwner first and stops if that
     * returns true. Otherwise it opens the system package installer through a FileProvider content
     * URI, whose authority must match a provider covering the updates folder. The read grant lets
     * the installer open the file, and FLAG_ACTIVITY_NEW_TASK is needed because the context may
     * not be an Activity.
     */
    private static void abrirInstaladorOficial(Context context, File apk, int remoteCode) throws Exception {
        if (ElraRexManagedInstaller.installIfDeviceOwner(context, apk, remoteCode)) {
            android.util.Log.i(TAG, "Instalacao enviada ao PackageInstaller em modo Device Owner.");
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, "com.elrarex.app.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws before any state is changed when no installer Activity exists.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new Exception("Instalador Android não disponível neste dispositivo.");
        }
        // Called only once an installer is known to exist, right before it is launched.
        WatchdogService.marcarSaidaVoluntaria(context, false);
        android.util.Log.i(TAG, "Abrindo instalador Android para confirmação do usuário.");
        context.startActivity(intent);
    }

    private static String normalizedOrigin() throws Exception {
        String origin = "https://player.example";
        while (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        if (!origin.matches("https://[A-Za-z0-9.-]+(?::\\d+)?")) {
            throw new Exception("Origem da API inválida.");
        }
        return origin;
    }

    /**
     * Sends the body as UTF-8 JSON with the Bearer token. It reads the normal stream on 2xx and
     * the error stream otherwise. An empty body throws, a non-JSON body throws from the JSONObject
     * parser, and a non-2xx JSON reply throws with its "error" text or "API HTTP" plus the code.
     * The connection is always disconnected.
     */
    private static JSONObject requestJson(String url, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = conn.getOutputStream()) {
                output.write(bytes); output.flush();
            }
            int code = conn.getResponseCode();
            String text = readResponse(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (text.trim().isEmpty()) throw new Exception("Resposta vazia da API.");
            JSONObject json = new JSONObject(text);
            if (code < 200 || code >= 300) throw new Exception(json.optString("error", "API HTTP " + code));
            return json;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * GET with a 20 s connect timeout and a 60 s timeout per read. On non-2xx the error body, cut
     * to 300 characters, becomes part of the exception. Content-Length is checked only when the
     * server sends a positive value. The output file is truncated rather than appended.
     */
    private static void downloadToFile(
        String url,
        String token,
        File output,
        long expected
    ) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(60_000);
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                String text = readResponse(conn.getErrorStream());
                if (text.length() > 300) text = text.substring(0, 300);
                throw new Exception("Download HTTP " + code + (text.isEmpty() ? "" : ": " + text));
            }
            long contentLength = conn.getContentLengthLong();
            if (contentLength > 0 && contentLength != expected) {
                throw new Exception("Content-Length divergente.");
            }
            long total = 0;
            byte[] buffer = new byte[65536];
            try (
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(output, false)
            ) {
                int read;
                // Aborts as soon as the running total passes the expected size, before that chunk
                // is written. For example, with 1,000,000 expected, a total of 1,048,576 throws,
                // so an oversized response stops early.
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (total > expected) throw new Exception("Download excedeu o tamanho esperado.");
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex digits, matching the
     * lowercased value checkNow stores.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        byte[] raw = digest.digest();
        StringBuilder hex = new StringBuilder(raw.length * 2);
        // Masking with 0xff makes a negative byte such as -1 print as "ff" instead of a
        // sign-extended value.
        for (byte b : raw) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Overwrites the destination and leaves the source in place; the caller deletes it.
     */
    private static void copyFile(File source, File destination) throws Exception {
        byte[] buffer = new byte[65536];
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(destination, false)) {
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            output.flush();
        }
    }

    /**
     * A null stream, as getErrorStream can return, gives an empty string. Line breaks are dropped,
     * which is harmless for JSON bodies.
     */
    private static String readResponse(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Falls back to a fixed text when the message is null or blank, so log lines always carry a
     * reason.
     */
    private static String safeMessage(Throwable error) {
        if (error == null || error.getMessage() == null || error.getMessage().trim().isEmpty()) {
            return "falha desconhecida";
        }
        return error.getMessage().trim();
    }

    /**
     * Immutable carrier of the values checkNow validated. It keeps the origin and token so the
     * download goes to the same server with the same credential as the check.
     */
    private static final class UpdateInfo {
        final String origin;
        final String token;
        final String releaseId;
        final String downloadPath;
        final long expectedSize;
        final String expectedSha;
        final String remoteName;
        final int remoteCode;
        final String channel;
        final boolean mandatory;

        UpdateInfo(
            String origin,
            String token,
            String releaseId,
            String downloadPath,
            long expectedSize,
            String expectedSha,
            String remoteName,
            int remoteCode,
            String channel,
            boolean mandatory
        ) {
            this.origin = origin;
            this.token = token;
            this.releaseId = releaseId;
            this.downloadPath = downloadPath;
            this.expectedSize = expectedSize;
            this.expectedSha = expectedSha;
            this.remoteName = remoteName;
            this.remoteCode = remoteCode;
            this.channel = channel;
            this.mandatory = mandatory;
        }
    }
}
