/*
 * Sets headers on a Google API connection that carry the API key, the app's package name and the
 * hex SHA-1 of the app's signing certificate. apply writes each header only when its value is
 * available, and getSha1Certificate reads the certificate through the package manager.
 */
package com.elrarex.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Adds the API key, app package and SHA-1 signing certificate headers to Google API requests.
 */
public final class GoogleApiRequestSecurity {
    private static final String TAG = "GoogleApiSecurity";

    private GoogleApiRequestSecurity() {}

    /**
     * Must run before the connection is opened, because HttpURLConnection rejects request
     * properties once connected. A null connection is ignored. A null context still lets the
     * trimmed key be sent, and a blank key sends no key header.
     */
    public static void apply(HttpURLConnection connection, Context context, String apiKey) {
        if (connection == null) return;

        if (apiKey != null && !apiKey.trim().isEmpty()) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey.trim());
        }

        if (context == null) return;
        connection.setRequestProperty("X-Android-Package", context.getPackageName());

        String certificate = getSha1Certificate(context);
        // An empty result means the certificate could not be read, so the header is left out.
        if (!certificate.isEmpty()) {
            connection.setRequestProperty("X-Android-Cert", certificate);
        }
    }

    private static String getSha1Certificate(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES
                );
                if (info.signingInfo == null) return "";

                // With several signers the current APK signers are used; otherwise the signing
                // certificate history is used. Only the first entry of either array is hashed
                // below.
                signatures = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                //noinspection deprecation
                PackageInfo info = packageManager.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
                signatures = info.signatures;
            }

            if (signatures == null || signatures.length == 0) return "";

            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sha1 = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Each byte becomes two uppercase hex digits with no separators, so the 20-byte
                // digest yields 40 characters.
                sha1.append(String.format(Locale.US, "%02X", value));
            }
            return sha1.toString();
        } catch (Exception e) {
            Log.w(TAG, "Não foi possível calcular o certificado do app.");
            return "";
        }
    }
}
