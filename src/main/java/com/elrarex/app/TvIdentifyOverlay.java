/*
 * Shows a temporary identification card for a device. show reads the payload and sizes a red
 * border and a text card from the current viewport and system insets. It puts both in a
 * full-screen translucent dialog and schedules hide on the main-looper handler after the clamped
 * number of seconds. The dialog window takes no focus and no touches, so the activity underneath
 * keeps receiving input. Each show first calls hide, so one instance holds at most one dialog and
 * one pending auto-hide.
 */
package com.elrarex.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class TvIdentifyOverlay {
    private static final String TAG = "TvIdentifyOverlay";
    /**
     * Bound to the main looper, so the delayed auto-hide runs on the UI thread, where the dialog
     * was shown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final ViewGroup parent;
    /**
     * Root view of the current dialog; set by show and cleared by hide.
     */
    private FrameLayout overlay;
    private Dialog identifyDialog;
    /**
     * The pending auto-hide task, kept so that hide or a later show can cancel it before it fires.
     */
    private Runnable hideRunnable;

    /**
     * System window insets in pixels; all four stay 0 when the insets cannot be read.
     */
    private static final class InsetsSnapshot {
        int left;
        int top;
        int right;
        int bottom;
    }

    public TvIdentifyOverlay(Activity activity, ViewGroup parent) {
        this.activity = activity;
        this.parent = parent;
    }

    /**
     * Returns the effective duration. duration_seconds is clamped to 10..30 (5 becomes 10, 60
     * becomes 30, and a missing value gives 30). An empty code shows as "TV" and an empty name as
     * "ElraRex".
     */
    public int show(JSONObject payload) {
        JSONObject req = payload == null ? new JSONObject() : payload;
        int seconds = clamp(req.optInt("duration_seconds", 30), 10, 30);
        String code = clean(req.optString("device_code", ""));
        String name = clean(req.optString("device_name", ""));
        String company = clean(req.optString("company_name", ""));
        String unit = clean(req.optString("unit", ""));
        String floor = clean(req.optString("floor", ""));
        String location = clean(req.optString("location", ""));
        if (code.isEmpty()) code = "TV";
        if (name.isEmpty()) name = "ElraRex";

        // Dismisses any earlier dialog and cancels its timer, so repeated identify requests
        // replace the card instead of stacking windows.
        hide();

        int viewportWidth = viewportWidthPx();
        int viewportHeight = viewportHeightPx();
        InsetsSnapshot insets = readInsets();
        // The margin is 3% of the shorter viewport side, clamped to 18..36 dp. For example,
        // 1920x1080 at density 1 gives 32 px, while at density 2 the same 32 px rises to the 36 px
        // floor.
        int safeMargin = clamp(Math.round(Math.min(Math.max(1, viewportWidth), Math.max(1, viewportHeight)) * 0.030f), dp(18), dp(36));
        int left = insets.left + safeMargin;
        int top = insets.top + safeMargin;
        int right = insets.right + safeMargin;
        int bottom = insets.bottom + safeMargin;
        // Width left between the inset margins, never below 240 dp even when insets and margins
        // would leave less.
        int safeWidth = Math.max(dp(240), viewportWidth - left - right);

        float density = Math.max(1f, activity.getResources().getDisplayMetrics().density);
        boolean portrait = viewportHeight > viewportWidth;
        // Compact is decided in dp units. For example, 1856 px usable at density 1 is 1856 dp, so
        // the larger sizes are used, while 1000 px at density 2 is 500 dp and counts as compact.
        boolean compact = (safeWidth / density) < 720f;

        FrameLayout root = new FrameLayout(activity);
        root.setClickable(false);
        root.setFocusable(false);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        View border = new View(activity);
        border.setClickable(false);
        border.setFocusable(false);
        GradientDrawable borderBg = new GradientDrawable();
        borderBg.setColor(Color.TRANSPARENT);
        // The border fills the root minus the same left, top, right and bottom margins, so it
        // outlines the usable screen area.
        borderBg.setStroke(dp(compact ? 4 : 5), Color.rgb(208, 15, 20));
        borderBg.setCornerRadius(dp(compact ? 8 : 10));
        border.setBackground(borderBg);
        FrameLayout.LayoutParams borderLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        borderLp.leftMargin = left;
        borderLp.topMargin = top;
        borderLp.rightMargin = right;
        borderLp.bottomMargin = bottom;
        root.addView(border, borderLp);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(false);
        panel.setFocusable(false);
        int padW = dp(compact ? 18 : 24);
        int padH = dp(compact ? 16 : 20);
        panel.setPadding(padW, padH, padW, padH);
        GradientDrawable panelBg = new GradientDrawable();
        // Dark, semi-transparent card background (alpha 166 of 255), so content behind stays
        // faintly visible.
        panelBg.setColor(Color.argb(166, 23, 24, 26));
        panelBg.setCornerRadius(dp(compact ? 12 : 14));
        panel.setBackground(panelBg);

        String title = Tr.t(activity, "IDENTIFICAR TV");
        // The translated title gets the company name appended after a dash when one is given, kept
        // to one ellipsized line.
        TextView titleView = text(company.isEmpty() ? title : title + " — " + company, compact ? 13f : 15f, Color.rgb(235, 80, 80));
        titleView.setLetterSpacing(0.06f);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(titleView);

        TextView nameView = text(name, compact ? 26f : 32f, Color.WHITE);
        nameView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = wrap();
        nameLp.topMargin = dp(compact ? 8 : 10);
        panel.addView(nameView, nameLp);

        // The location line is added only when at least one of unit, floor or location is
        // non-empty.
        String place = place(unit, floor, location);
        if (!place.isEmpty()) {
            TextView placeView = text(place, compact ? 16f : 18f, Color.rgb(230, 230, 230));
            placeView.setAlpha(0.95f);
            placeView.setMaxLines(2);
            placeView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams placeLp = wrap();
            placeLp.topMargin = dp(compact ? 8 : 10);
            panel.addView(placeView, placeLp);
        }

        TextView codeView = text("ID: " + code, compact ? 20f : 24f, Color.rgb(205, 205, 205));
        codeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        codeView.setAlpha(0.88f);
        codeView.setMaxLines(1);
        codeView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams codeLp = wrap();
        codeLp.topMargin = dp(compact ? 10 : 12);
        panel.addView(codeView, codeLp);

        // Card width is half the usable width in landscape and 62% in portrait, clamped to a
        // minimum and maximum that never exceed the usable width. For example, a usable width of
        // 1856 px at density 1 in landscape targets 928 and is capped at 560.
        int widthTarget = Math.round(safeWidth * (portrait ? 0.62f : 0.50f));
        int cardMin = Math.min(safeWidth, dp(compact ? 210 : 250));
        int cardMax = Math.max(cardMin, Math.min(safeWidth, dp(compact ? 360 : 560)));
        int cardWidth = clamp(widthTarget, cardMin, cardMax);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        panelLp.leftMargin = left + dp(compact ? 12 : 16);
        panelLp.topMargin = top + dp(compact ? 12 : 16);
        root.addView(panel, panelLp);

        // Not cancelable, so back presses and outside touches cannot close it; only hide does.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // NOT_FOCUSABLE keeps key and remote events with the activity, NOT_TOUCHABLE lets
            // touches pass through, and LAYOUT_IN_SCREEN lets the window extend over the whole
            // screen.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setWindowAnimations(0);
        }
        dialog.show();

        // Sizing and gravity are applied after show so the window fills the screen. Copying the
        // activity's system UI flags keeps the same system-bar visibility as the screen below.
        Window shownWindow = dialog.getWindow();
        if (shownWindow != null) {
            shownWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            shownWindow.setGravity(Gravity.FILL);
            shownWindow.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        }
        root.bringToFront();
        overlay = root;
        identifyDialog = dialog;
        Log.i(TAG, "IDENTIFY_DIALOG_SHOWN viewport=" + viewportWidth + "x" + viewportHeight
                + " cardWidth=" + cardWidth + " safe=" + left + "," + top + "," + right + "," + bottom);
        hideRunnable = this::hide;
        // Delay in milliseconds; at most 30 s given the clamp in show.
        handler.postDelayed(hideRunnable, seconds * 1000L);
        return seconds;
    }

    public void hide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        // The field is cleared before dismissing, so a second hide call finds nothing to dismiss.
        // A failing dismiss is swallowed, so the state is still reset and the hide is logged.
        Dialog dialog = identifyDialog;
        identifyDialog = null;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Throwable ignored) {}
        }
        overlay = null;
        Log.i(TAG, "IDENTIFY_DIALOG_HIDDEN");
    }

    public void destroy() {
        hide();
        // Drops every message and callback still queued on this handler, not only the auto-hide.
        handler.removeCallbacksAndMessages(null);
    }

    private TextView text(String value, float sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setIncludeFontPadding(false);
        return view;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Prefers the laid-out parent, then the activity's decor view, then the display width, because
     * views report 0 before their first layout. Never returns less than 1.
     */
    private int viewportWidthPx() {
        if (parent.getWidth() > 0) return parent.getWidth();
        if (activity.getWindow().getDecorView().getWidth() > 0) return activity.getWindow().getDecorView().getWidth();
        return Math.max(1, activity.getResources().getDisplayMetrics().widthPixels);
    }

    private int viewportHeightPx() {
        if (parent.getHeight() > 0) return parent.getHeight();
        if (activity.getWindow().getDecorView().getHeight() > 0) return activity.getWindow().getDecorView().getHeight();
        return Math.max(1, activity.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * getRootWindowInsets gives null while the parent is not attached to a window; the snapshot
     * then stays all zeros.
     */
    private InsetsSnapshot readInsets() {
        InsetsSnapshot out = new InsetsSnapshot();
        try {
            WindowInsets insets = parent.getRootWindowInsets();
            if (insets == null) return out;
            out.left = Math.max(0, insets.getSystemWindowInsetLeft());
            out.top = Math.max(0, insets.getSystemWindowInsetTop());
            out.right = Math.max(0, insets.getSystemWindowInsetRight());
            out.bottom = Math.max(0, insets.getSystemWindowInsetBottom());
        } catch (Throwable ignored) {}
        return out;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * When max is below min, min wins, so a lower bound larger than the upper one still gives a
     * defined result.
     */
    private static int clamp(int value, int min, int max) {
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Line breaks become spaces before trimming, so a multi-line value shows on one line.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Joins location (after the translated "Local: " label), unit and floor in that order with
     * bullet separators, skipping empty parts. For example, location "Hall", unit "" and floor "2"
     * give the label, then "Hall  •  2".
     */
    private String place(String unit, String floor, String location) {
        StringBuilder out = new StringBuilder();
        if (!location.isEmpty()) out.append(Tr.t(activity, "Local: ")).append(location);
        if (!unit.isEmpty()) {
            if (out.length() > 0) out.append("  •  ");
            out.append(unit);
        }
        if (!floor.isEmpty()) {
            if (out.length() > 0) out.append("  •  ");
            out.append(floor);
        }
        return out.toString();
    }
}
