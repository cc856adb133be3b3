/*
 * Generates, on a background thread, an EC signing key in the Android key store under the recovery
 * bridge alias. It does so only on devices that need the Android 14 recovery, and only when that
 * alias is not already present. An atomic flag allows one generation thread at a time. Failures
 * are logged and also reported through PlaybackTelemetry.
 */
package com.elrarex.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provisiona, fora da thread principal, a chave da ponte local de recuperação.
 */
final class BridgeAuthorizer {
    private static final String TAG = "BridgeAuthorizer";
    private static final AtomicBoolean emAndamento = new AtomicBoolean(false);

    private BridgeAuthorizer() {}

    /**
     * Only devices that need the Android 14 recovery get a key. A run already in progress makes
     * later calls return at once.
     */
    static void ensureAsync(Context context) {
        if (context == null || !DeviceCapabilities.requiresAndroid14Recovery(context)) return;
        // compareAndSet flips the flag from false to true atomically, so a call arriving while a
        // thread is still running sees true and returns.
        if (!emAndamento.compareAndSet(false, true)) return;
        // The thread keeps only the application context, not the caller's.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                // An existing key ends the run early; the finally block still clears the flag.
                if (LocalRecoveryBridge.hasProvisionedKey(appContext)) return;
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // The key may only sign, and only with SHA-256 digests.
                generator.initialize(new KeyGenParameterSpec.Builder(
                        LocalRecoveryBridge.KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
                generator.generateKeyPair();
                Log.i(TAG, "Chave da ponte provisionada.");
            } catch (Exception e) {
                Log.w(TAG, "Falha ao provisionar a chave da ponte: " + e.getMessage());
                PlaybackTelemetry.avisoPonte("Falha ao provisionar a chave da ponte: " + e.getMessage());
            } finally {
                // Cleared on every path, including the early return and failures, so a later call
                // can try again.
                emAndamento.set(false);
            }
        }, "lp-bridge-authorizer").start();
    }
}
