/*
 * Shows a full-screen, non-cancelable alert dialog over an activity in one of two looks, a red
 * emergency screen or a dark welcome screen, and keeps it up until a deadline. showFromCommand
 * cleans a JSON payload, saves it to a private preferences file and then builds the dialog.
 * restoreIfActive rebuilds the same dialog from that file while the deadline is still ahead. A
 * main-thread Handler runs a timer that clears the saved alert and dismisses the dialog at the
 * deadline; hide, clear and destroy cancel that timer.
 */
package com.elrarex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class EmergencyAlertOverlay {
    private static final String PREFS = "lp_emergency_alert";
    private static final String TAG = "EmergencyAlert";

    private final Activity activity;
    /**
     * Bound to the main looper so the expiry callback touches the dialog and its views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private Runnable hideRunnable;

    public EmergencyAlertOverlay(Activity activity) {
        this.activity = activity;
    }

    public void showFromCommand(JSONObject content) {
        JSONObject data = content == null ? new JSONObject() : content;
        // Duration is clamped to 60..7200 seconds, with 1800 as the default: 30 becomes 60, 10000
        // becomes 7200, and a missing key gives 1800, which puts the deadline 1,800,000 ms after
        // now.
        int seconds = Math.max(60, Math.min(7200, data.optInt("duration_seconds", 1800)));
        long endsAt = System.currentTimeMillis() + (seconds * 1000L);
        String alertId = data.optString("alert_id", "");
        // Any style other than exactly "welcome", including a missing one, falls back to the
        // emergency look.
        String style = "welcome".equals(data.optString("style", "")) ? "welcome" : "emergency";
        String title = clean(data.optString("title", ""), 40);
        String message = clean(data.optString("message", ""), 240);
        String brand = clean(data.optString("brand_name", ""), 60);
        // Five characters is the length of an HH:mm label, so a longer supplied label is cut to
        // its first five.
        String endLabel = clean(data.optString("ends_at_label", ""), 5);
        if (title.isEmpty()) title = "welcome".equals(style) ? "Seja bem-vindo(a)" : "ALERTA DE EMERGÊNCIA";
        // Without a supplied label, the end time is formatted from the clamped deadline.
        if (endLabel.isEmpty()) endLabel = brazilTime(endsAt);

        // Values are saved before the dialog is shown, so restoreIfActive redraws the
        // already-cleaned text with the same absolute deadline; apply writes asynchronously.
        prefs().edit()
                .putString("alert_id", alertId)
                .putString("style", style)
                .putString("title", title)
                .putString("message", message)
                .putString("brand", brand)
                .putString("ends_label", endLabel)
                .putLong("ends_at", endsAt)
                .apply();
        show(style, title, message, brand, endLabel, endsAt);
    }

    public void restoreIfActive() {
        SharedPreferences p = prefs();
        long endsAt = p.getLong("ends_at", 0);
        // A stored deadline of 0 means nothing was saved, so the file is cleared only when a real
        // deadline has passed.
        if (endsAt <= System.currentTimeMillis()) {
            if (endsAt > 0) p.edit().clear().apply();
            return;
        }
        // Skips the rebuild while this instance's dialog is still on screen, because show would
        // otherwise replace it.
        if (dialog != null && dialog.isShowing()) return;
        show(p.getString("style", "emergency"), p.getString("title", "ALERTA DE EMERGÊNCIA"),
                p.getString("message", ""), p.getString("brand", ""), p.getString("ends_label", brazilTime(endsAt)), endsAt);
    }

    public boolean clear(String alertId) {
        String current = prefs().getString("alert_id", "");
        // A null or empty id clears whatever alert is stored. A non-empty id must match the stored
        // one: with "a1" stored, clear("a2") returns false and changes nothing.
        if (alertId != null && !alertId.isEmpty() && !alertId.equals(current)) return false;
        prefs().edit().clear().apply();
        hide();
        return true;
    }

    public void destroy() {
        hide();
        // After hide has cancelled the expiry timer, this also drops any other pending message on
        // this handler.
        handler.removeCallbacksAndMessages(null);
    }

    private void show(String style, String title, String message, String brand, String endLabel, long endsAt) {
        // Removes any previous dialog and its timer first, so only one alert is on screen and only
        // one expiry callback is pending.
        hide();
        boolean welcome = "welcome".equals(style);
        int background = welcome ? Color.rgb(15, 30, 51) : Color.rgb(198, 40, 40);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = dp(48);
        root.setPadding(pad, pad, pad, pad);
        if (welcome) {
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Color.rgb(15, 30, 51), Color.rgb(30, 58, 95)}));
            int gold = Color.rgb(201, 162, 39);
            View line = new View(activity);
            line.setBackgroundColor(gold);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dp(120), dp(3));
            lineParams.gravity = Gravity.CENTER_HORIZONTAL;
            root.addView(line, lineParams);
            TextView label = text(title, 58, true);
            label.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            TextView body = text(message, 38, false);
            body.setLineSpacing(0, 1.15f);
            root.addView(label, wrap(dp(28)));
            root.addView(body, wrap(dp(24)));
            if (!brand.isEmpty()) {
                TextView company = text(brand.toUpperCase(Locale.ROOT), 22, true);
                company.setTextColor(gold);
                company.setLetterSpacing(0.25f);
                root.addView(company, wrap(dp(48)));
            }
        } else {
            root.setBackgroundColor(background);
            TextView icon = text("⚠", 72, true);
            TextView alert = text(title.toUpperCase(Locale.ROOT), 52, true);
            alert.setLetterSpacing(0.04f);
            TextView body = text(message, 40, false);
            body.setLineSpacing(0, 1.15f);
            TextView until = text(Tr.t(activity,
                    "Alerta enviado pelo painel ElraRex · até {0}", endLabel), 18, false);
            until.setAlpha(0.85f);
            root.addView(icon, wrap(0));
            root.addView(alert, wrap(dp(12)));
            root.addView(body, wrap(dp(28)));
            root.addView(until, wrap(dp(40)));
        }

        View content = root;
        float rotation = activeRotation();
        // A nonzero profile rotation is handled by rotating the content view inside a wrapper
        // filled with the same background color.
        if (rotation != 0f) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int displayWidth = Math.max(1, metrics.widthPixels);
            int displayHeight = Math.max(1, metrics.heightPixels);
            // For 90 or 270 degrees, width and height are swapped before rotating. On a 1920x1080
            // display the content is laid out at 1080x1920 and, once turned about its centre,
            // covers the screen.
            boolean sideways = Math.abs(rotation - 90f) < 1f || Math.abs(rotation - 270f) < 1f;
            int contentWidth = sideways ? displayHeight : displayWidth;
            int contentHeight = sideways ? displayWidth : displayHeight;
            FrameLayout wrapper = new FrameLayout(activity);
            wrapper.setBackgroundColor(background);
            root.setRotation(rotation);
            wrapper.addView(root, new FrameLayout.LayoutParams(contentWidth, contentHeight, Gravity.CENTER));
            content = wrapper;
        }

        Dialog criticalDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        // Neither back nor an outside touch dismisses the alert; it ends only through hide, which
        // is reached from the timer, clear, destroy or a new show.
        criticalDialog.setCancelable(false);
        criticalDialog.setCanceledOnTouchOutside(false);
        criticalDialog.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = criticalDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(background));
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setWindowAnimations(0);
        }
        // If showing throws, no timer is scheduled and the saved alert stays in preferences, so a
        // later restoreIfActive can try again while the alert is still active.
        try {
            criticalDialog.show();
        } catch (Throwable t) {
            Log.w(TAG, "EMERGENCY_ALERT_SHOW_FAILED", t);
            return;
        }
        // Full-screen sizing is set on the window once it is showing.
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Mantém o mesmo modo de interface do sistema que a Activity usa.
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        }
        dialog = criticalDialog;
        Log.i(TAG, "EMERGENCY_ALERT_SHOWN style=" + style + " until=" + endLabel);

        // On expiry the saved alert is cleared as well, so restoreIfActive will not bring it back.
        hideRunnable = () -> {
            prefs().edit().clear().apply();
            hide();
        };
        // The delay is measured from now, with a one-second floor: a restored alert due in 300 ms
        // still waits 1000 ms.
        handler.postDelayed(hideRunnable, Math.max(1000, endsAt - System.currentTimeMillis()));
    }

    /**
     * Reads the rotation from a JSON display profile in another preferences file and snaps it to
     * 0, 90, 180 or 270. A blank profile, unparsable JSON or any other error gives 0.
     */
    private float activeRotation() {
        try {
            SharedPreferences values = activity.getSharedPreferences("ElraRexConfig", Activity.MODE_PRIVATE);
            String raw = values.getString("display_profile_json", "");
            if (raw == null || raw.trim().isEmpty()) return 0f;
            float rotation = (float) new JSONObject(raw).optDouble("rotation", 0);
            // Normalises the value into 0..360, so -90 becomes 270 and 450 becomes 90. Values
            // within one degree of a right angle snap to it: 89.5 gives 90, while 45 gives 0.
            rotation = ((rotation % 360f) + 360f) % 360f;
            if (Math.abs(rotation - 90f) < 1f) return 90f;
            if (Math.abs(rotation - 180f) < 1f) return 180f;
            if (Math.abs(rotation - 270f) < 1f) return 270f;
            return 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * Does nothing when there is no timer and no dialog. The field is nulled before dismissing,
     * and any error from dismiss is swallowed so the method still finishes.
     */
    private void hide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        Dialog current = dialog;
        dialog = null;
        if (current != null) {
            try { if (current.isShowing()) current.dismiss(); } catch (Throwable ignored) {}
            Log.i(TAG, "EMERGENCY_ALERT_HIDDEN");
        }
    }

    /**
     * Formats a millisecond instant as a 24-hour HH:mm string in the time zone set on the
     * formatter.
     */
    private static String brazilTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
        format.setTimeZone(Tz.get(null, "America/Sao_Paulo"));
        return format.format(new Date(millis));
    }

    private TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private LinearLayout.LayoutParams wrap(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = top;
        return params;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private static String clean(String value, int maxLength) {
        // Collapses every run of whitespace, line breaks included, to one space, trims, then cuts
        // to maxLength characters. For example, "  Fire\n\n exit " becomes "Fire exit".
        String sanitized = (value == null ? "" : value).replaceAll("\\s+", " ").trim();
        return sanitized.length() > maxLength ? sanitized.substring(0, maxLength) : sanitized;
    }

    /**
     * Converts density-independent pixels to rounded pixels: 48 at density 1.5 gives 72.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
