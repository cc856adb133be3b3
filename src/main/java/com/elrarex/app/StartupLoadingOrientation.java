/*
 * Reads the display profile JSON stored under display_profile_json in the ElraRexConfig
 * preferences and turns it into decisions about the startup screen. Two query methods report
 * whether the content is vertical (with the rotation to use, or -1) or square, and SplashActivity
 * uses them to pick its opening video. applyFromStoredProfile and rotateToFillScreen both go
 * through applyRotation, which resizes, centres and rotates a view so that it covers the full
 * display. Both the vertical query and applyFromStoredProfile use the same vertical test, and each
 * turns 0 into 90 and 180 into 270 when the screen is wider than it is tall.
 */
package com.elrarex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Aplica o Perfil de Tela salvo no próprio loading inicial.
 */
public final class StartupLoadingOrientation {
    private static final String PREFS = "ElraRexConfig";
    private static final String TAG = "LPStartupOrientation";

    private StartupLoadingOrientation() {
    }

    /**
     * Does nothing when either argument is null; an empty profile resets the view to 0 degrees.
     */
    public static void applyFromStoredProfile(@Nullable Context context, @Nullable View loadingRoot) {
        if (context == null || loadingRoot == null) return;

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = prefs.getString("display_profile_json", "");
            if (raw == null || raw.trim().isEmpty()) {
                applyRotation(context, loadingRoot, 0);
                return;
            }

            JSONObject profile = new JSONObject(raw);
            // optInt tolerates a missing key, and normalizeRotation maps any other angle onto 0,
            // 90, 180 or 270.
            int rotation = normalizeRotation(profile.optInt("rotation", 0));
            String orientation = profile.optString("orientation", "");
            String mode = profile.optString("mode", "");
            int contentWidth = profile.optInt("contentWidth", 0);
            int contentHeight = profile.optInt("contentHeight", 0);
            JSONObject effective = profile.optJSONObject("effective");
            // Example: contentWidth 1080 with contentHeight 1920 counts as vertical even when
            // orientation and mode are empty.
            boolean contentVertical =
                    "vertical".equalsIgnoreCase(orientation)
                            || "vertical".equalsIgnoreCase(mode)
                            || "portrait".equalsIgnoreCase(orientation)
                            || (contentHeight > contentWidth && contentWidth > 0)
                            || (effective != null
                            && effective.optInt("height") > effective.optInt("width")
                            && effective.optInt("width") > 0);

            DisplayMetrics startupDm = context.getResources().getDisplayMetrics();
            // Se o Perfil indica vídeo vertical, mas o loading inicial está em
            // surface horizontal, usa rotação visual de vídeo vertical para o
            // loading ocupar a tela inteira.
            if (contentVertical && startupDm.widthPixels > startupDm.heightPixels) {
                // Only 0 and 180 change; a stored 90 or 270 already turns the content sideways.
                if (rotation == 0) rotation = 90;
                else if (rotation == 180) rotation = 270;
                Log.i(TAG, "Loading vertical no framebuffer horizontal; rotação=" + rotation);
            }
            applyRotation(context, loadingRoot, rotation);
            Log.d(TAG, "Tela inicial alinhada ao Perfil salvo: " + rotation + "°");
        } catch (Exception e) {
            // Malformed JSON lands here and leaves the view untouched.
            Log.w(TAG, "Não foi possível aplicar o Perfil à tela inicial; mantendo orientação atual.", e);
        }
    }

    /**
     * Any exception, including one from a null context, yields -1. On a portrait screen a vertical
     * profile returns its stored rotation unchanged, which may be 0, and the caller still treats
     * that as vertical.
     */
    public static int verticalRotationFromStoredProfile(@Nullable Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = prefs.getString("display_profile_json", "");
            if (raw == null || raw.trim().isEmpty()) return -1;

            JSONObject profile = new JSONObject(raw);
            int rotation = normalizeRotation(profile.optInt("rotation", 0));
            String orientation = profile.optString("orientation", "");
            String mode = profile.optString("mode", "");
            int contentWidth = profile.optInt("contentWidth", 0);
            int contentHeight = profile.optInt("contentHeight", 0);
            JSONObject effective = profile.optJSONObject("effective");
            boolean contentVertical =
                    "vertical".equalsIgnoreCase(orientation)
                            || "vertical".equalsIgnoreCase(mode)
                            || "portrait".equalsIgnoreCase(orientation)
                            || (contentHeight > contentWidth && contentWidth > 0)
                            || (effective != null
                            && effective.optInt("height") > effective.optInt("width")
                            && effective.optInt("width") > 0);
            if (!contentVertical) return -1;

            DisplayMetrics startupDm = context.getResources().getDisplayMetrics();
            // Em framebuffer horizontal, o conteúdo vertical precisa girar 90/270.
            if (startupDm.widthPixels > startupDm.heightPixels) {
                if (rotation == 0) rotation = 90;
                else if (rotation == 180) rotation = 270;
            }
            return rotation;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static boolean isSquareStoredProfile(@Nullable Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = prefs.getString("display_profile_json", "");
            if (raw == null || raw.trim().isEmpty()) return false;
            JSONObject profile = new JSONObject(raw);
            int width = profile.optInt("contentWidth", 0);
            int height = profile.optInt("contentHeight", 0);
            // Example: contentWidth and contentHeight both 1080 count as square; 0x0 does not.
            return "square".equalsIgnoreCase(profile.optString("mode", ""))
                    || "square".equalsIgnoreCase(profile.optString("orientation", ""))
                    || (width > 0 && width == height);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Public entry for callers that already know the angle and have no profile to read.
     */
    public static void rotateToFillScreen(Context context, View view, int rotation) {
        applyRotation(context, view, rotation);
    }

    private static int normalizeRotation(int value) {
        // Example: -90 becomes 270 and 450 becomes 90, while 45 falls through to 0.
        int rotation = ((value % 360) + 360) % 360;
        if (rotation == 90 || rotation == 180 || rotation == 270) return rotation;
        return 0;
    }

    private static void applyRotation(Context context, View view, int rotation) {
        // Medição real da tela, sem reservar as faixas das barras do Android.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = Math.max(1, dm.widthPixels);
        int screenHeight = Math.max(1, dm.heightPixels);

        ViewGroup.LayoutParams originalParams = view.getLayoutParams();
        // The view's own params object is changed in place.
        ViewGroup.LayoutParams finalParams = originalParams != null
                ? originalParams
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        boolean swapFor90Or270 = rotation == 90 || rotation == 270;
        if (swapFor90Or270) {
            // Example: on a 1920x1080 screen the view becomes 1080x1920, which covers 1920x1080
            // once rotated.
            finalParams.width = screenHeight;
            finalParams.height = screenWidth;
        } else {
            finalParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            finalParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Parents with other LayoutParams types get no centring rule; centring then comes only
        // from the posted translation.
        if (finalParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) finalParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        } else if (finalParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) finalParams).gravity = android.view.Gravity.CENTER;
        }

        ViewParent parent = view.getParent();
        // Lets the rotated view draw outside the parent's bounds in the axis where its unrotated
        // size exceeds the parent.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
            ((ViewGroup) parent).setClipToPadding(false);
        }

        view.setLayoutParams(finalParams);
        // Rotação em torno do centro, sem translate nem escala adicionais.
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);

        view.setRotation(rotation);
        view.post(() -> {
            // Runs after layout; if the view was never measured, only the rotation set earlier
            // stays.
            if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
            view.setPivotX(view.getWidth() / 2f);
            view.setPivotY(view.getHeight() / 2f);
            if (swapFor90Or270) {
                // Example: a 1080x1920 view on a 1920x1080 screen targets left 420 and top -420;
                // the translation is the gap from the view's current left and top.
                float targetLeft = (screenWidth - view.getWidth()) / 2f;
                float targetTop = (screenHeight - view.getHeight()) / 2f;
                view.setTranslationX(targetLeft - view.getLeft());
                view.setTranslationY(targetTop - view.getTop());
            }
            // Set again now that the pivot is at the centre of the view's laid-out size.
            view.setRotation(rotation);
            Log.i(TAG, "LOADING_GEOMETRY viewport=" + screenWidth + "x" + screenHeight
                    + " frame=" + view.getWidth() + "x" + view.getHeight()
                    + " rotation=" + rotation);
        });
    }
}
