package com.elrarex.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

/**
 * Perfil de compatibilidade do aparelho: tipo (TV ou não), ABIs e versão do Android.
 */
final class DeviceCapabilities {

    private DeviceCapabilities() {}

    static boolean isTelevision(Context context) {
        if (context == null) return false;
        int tipo = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return tipo == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * From Android 14 a TV no longer lets a background service bring an activity back, so the
     * player has to be the HOME app and probe the foreground itself.
     */
    static boolean requiresAndroid14Recovery(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isTelevision(context);
    }

    /**
     * Devices with only 32-bit ABIs or flagged as low-RAM decode through a SurfaceView, which
     * skips the extra GPU copy of a TextureView. Rotation still needs the TextureView, which the
     * caller decides.
     */
    static boolean useLegacySurfaceView(Context context) {
        if (Build.SUPPORTED_64_BIT_ABIS == null || Build.SUPPORTED_64_BIT_ABIS.length == 0) return true;
        ActivityManager manager = context == null
                ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }

    /** Example: "tv-a14-recovery", "tv-legacy-surface", "tv-standard", "mobile-standard". */
    static String profileId(Context context) {
        String tipo = isTelevision(context) ? "tv" : "mobile";
        if (requiresAndroid14Recovery(context)) return tipo + "-a14-recovery";
        if (useLegacySurfaceView(context)) return tipo + "-legacy-surface";
        return tipo + "-standard";
    }

    static String abiSummary() {
        return Build.SUPPORTED_ABIS == null ? "" : TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    static String summary(Context context) {
        return "profile=" + profileId(context)
                + " sdk=" + Build.VERSION.SDK_INT
                + " abi=" + abiSummary()
                + " tv=" + isTelevision(context)
                + " legacy_surface=" + useLegacySurfaceView(context)
                + " model=" + (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }
}
