/*
 * Decides whether the app's dedicated HOME activity alias should be enabled on this device, and
 * writes that component state through the package manager. deveSerHome makes the decision, and
 * aplicar applies it only when the current state differs.
 */
package com.elrarex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Ativa ou desativa o alias HOME conforme a capacidade do aparelho.
 */
final class HomeModePolicy {
    private static final String TAG = "HomeModePolicy";
    private static final String ALIAS = ".DedicatedHomeActivity";

    private HomeModePolicy() {}

    static boolean deveSerHome(Context context) {
        // A true requiresAndroid14Recovery result wins. Otherwise the alias is wanted only on
        // non-television devices at API 29 or higher, so a phone on API 28 or a television on API
        // 30 gets false.
        if (DeviceCapabilities.requiresAndroid14Recovery(context)) return true;
        return !DeviceCapabilities.isTelevision(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    static void aplicar(Context context) {
        if (context == null) return;
        try {
            PackageManager manager = context.getPackageManager();
            ComponentName component = new ComponentName(
                    context.getPackageName(),
                    context.getPackageName() + ALIAS
            );
            int desired = deveSerHome(context)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // A component that was never changed reports the default state, which matches neither
            // target, so the first run always writes. DONT_KILL_APP keeps the app process running
            // after the change.
            if (manager.getComponentEnabledSetting(component) != desired) {
                manager.setComponentEnabledSetting(component, desired, PackageManager.DONT_KILL_APP);
                Log.i(TAG, "Modo HOME "
                        + (desired == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "ativado" : "desativado")
                        + " por capacidade do aparelho.");
            }
        } catch (Exception e) {
            Log.w(TAG, "Não foi possível aplicar o modo HOME: " + e.getMessage());
        }
    }
}
