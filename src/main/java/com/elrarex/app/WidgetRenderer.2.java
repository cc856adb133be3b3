package com.elrarex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetRenderer {

    private final Activity activity;
    private final FrameLayout overlay;
    /**
     * Bound to the main looper so every clock tick runs on the UI thread, where it may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences cachePrefs;

    /**
     * Each clock loop captures this value when it is built. Once it changes, that loop's next tick
     * returns without re-posting, so old loops end by themselves.
     */
    private long renderToken = 0L;
    private Runnable clockRunnable;

    private boolean destroyed = false;

    /** Renderiza a contagem regressiva; devolve false para cair no relógio. */
    private boolean renderCountdown(JSONObject cfg) {
        try {
            overlay.removeAllViews();
            CountdownTelaView cv = new CountdownTelaView(activity);
            cv.setConfig(cfg);
            overlay.setBackgroundColor(0xFF000000);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = android.view.Gravity.CENTER;
            overlay.addView(cv, lp);
            return true;
        } catch (Throwable t) {
            Log.w("WidgetRenderer", "Contagem regressiva indisponível; usando o relógio.", t);
            overlay.removeAllViews();
            return false;
        }
    }

    /** Renderiza o relógio novo; devolve false para cair na tela anterior. */
    private boolean renderClockNovo(JSONObject cfg) {
        try {
            overlay.removeAllViews();
            RelogioTelaView rv = new RelogioTelaView(activity);
            rv.setConfig(cfg);
            overlay.setBackgroundColor(0xFF000000);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = android.view.Gravity.CENTER;
            overlay.addView(rv, lp);
            return true;
        } catch (Throwable t) {
            Log.w("WidgetRenderer", "Relógio novo indisponível; usando tela anterior.", t);
            overlay.removeAllViews();
            return false;
        }
    }

    /**
     * In portrait the dial sits above the text; otherwise the two sit side by side.
     */
    private void renderClockAnalog(ElraRexApiClient.SavedSequenceItem item, JSONObject cfg, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        int themeColor = clockThemeColor(cfg);
        overlay.setBackgroundColor(themeColor);

        FrameLayout wrapper = new FrameLayout(activity);
        overlay.addView(wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(spec.portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pctW(spec, 5f), pctH(spec, 5f), pctW(spec, 5f), pctH(spec, 5f));
        wrapper.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        AnalogClockView clock = new AnalogClockView(activity, clockForegroundColor(themeColor));
        // Taking the smaller of the two bounds keeps the square dial inside both the width and the
        // height limits.
        int clockSize = spec.portrait ? Math.min(pctW(spec, 76f), pctH(spec, 42f)) : Math.min(pctW(spec, 36f), pctH(spec, 70f));
        LinearLayout.LayoutParams clockLp = new LinearLayout.LayoutParams(clockSize, clockSize);
        if (!spec.portrait) clockLp.rightMargin = pctW(spec, 4f); else clockLp.bottomMargin = pctH(spec, 3f);
        content.addView(clock, clockLp);

        LinearLayout textArea = new LinearLayout(activity);
        textArea.setOrientation(LinearLayout.VERTICAL);
        textArea.setGravity(Gravity.CENTER_VERTICAL);
        // In landscape, zero width with weight 1 lets the text column take whatever width the dial
        // leaves.
        content.addView(textArea, spec.portrait ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1f));

        TextView time = textView(clockForegroundColor(themeColor), responsiveSp(54f, spec, 0.88f, 0.95f, 1.02f), 650);
        time.setGravity(spec.portrait ? Gravity.CENTER : Gravity.START);
        textArea.addView(time, fullWrap());

        TextView date = textView(clockSecondaryColor(themeColor), responsiveSp(24f, spec, 0.90f, 0.96f, 1.0f), 450);
        date.setGravity(spec.portrait ? Gravity.CENTER : Gravity.START);
        LinearLayout.LayoutParams dateLp = fullWrap();
        dateLp.topMargin = pctH(spec, 1f);
        textArea.addView(date, dateLp);

        clockRunnable = new Runnable() {
            @Override public void run() {
                // Ends the loop after destroy or after a newer render; returning here also skips
                // the re-post below.
                if (destroyed || token != renderToken) return;
                Calendar now = Calendar.getInstance();
                now.get(Calendar.HOUR_OF_DAY);
                now.get(Calendar.MINUTE);
                // Only "12" or "12h" (the latter in any case) selects 12-hour time. Any other
                // value, or a missing key, gives 24-hour.
                boolean use24h = !"12".equals(cfg.optString("hourFormat", "24")) && !"12h".equalsIgnoreCase(cfg.optString("hourFormat", "24"));
                SimpleDateFormat timeFmt = new SimpleDateFormat(use24h ? "HH:mm" : "hh:mm a", new Locale("pt", "BR"));
                SimpleDateFormat dateFmt = new SimpleDateFormat("EEEE, d 'de' MMMM", new Locale("pt", "BR"));
                time.setText(timeFmt.format(now.getTime()));
                String d = dateFmt.format(now.getTime());
                // Uppercases only the first character. The empty check keeps substring from
                // failing on an empty string.
                if (!d.isEmpty()) d = d.substring(0,1).toUpperCase(new Locale("pt", "BR")) + d.substring(1);
                date.setText(d);
                clock.invalidate();
                // Keeps the field pointing at the loop that is actually running.
                clockRunnable = this;
                handler.postDelayed(this, 1000L);
            }
        };
        // The first tick runs at once; later ticks follow 1000 ms after each run and are not
        // aligned to the second boundary.
        handler.post(clockRunnable);
    }

    private void renderClockWorld(ElraRexApiClient.SavedSequenceItem item, JSONObject cfg, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        int cardBg = Color.rgb(18, 40, 61);
        overlay.setBackgroundColor(Color.rgb(5, 13, 20));

        FrameLayout card = new FrameLayout(activity);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(-1, -1);
        int pad = pctW(spec, 1.4f);
        cardLp.setMargins(pad, pad, pad, pad);
        card.setBackground(newsRoundedBackground(cardBg, dp(18)));
        overlay.addView(card, cardLp);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(pctW(spec, 5.5f), pctH(spec, 8.8f), pctW(spec, 5.5f), pctH(spec, 3.0f));
        card.addView(content, new FrameLayout.LayoutParams(-1, -1));

        TextView label = textView(Color.rgb(174, 185, 199), responsiveSp(14f, spec, 0.94f, 0.98f, 1.0f), 600);
        label.setText("BRASIL · REFERÊNCIA");
        label.setLetterSpacing(0.16f);
        label.setGravity(Gravity.CENTER);
        content.addView(label, new LinearLayout.LayoutParams(-1, -2));

        TextView place = textView(Color.rgb(40, 48, 58), responsiveSp(24f, spec, 0.92f, 0.97f, 1.0f), 500);
        place.setText("Brasília");
        place.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams placeLp = new LinearLayout.LayoutParams(-1, -2);
        placeLp.topMargin = pctH(spec, 0.5f);
        content.addView(place, placeLp);

        LinearLayout timeRow = new LinearLayout(activity);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams timeRowLp = new LinearLayout.LayoutParams(-1, -2);
        timeRowLp.topMargin = pctH(spec, 0.4f);
        content.addView(timeRow, timeRowLp);

        TextView hm = textView(Color.WHITE, responsiveSp(84f, spec, 0.80f, 0.91f, 1.06f), 500);
        hm.setGravity(Gravity.CENTER);
        timeRow.addView(hm, new LinearLayout.LayoutParams(-2, -2));

        TextView sec = textView(Color.WHITE, responsiveSp(30f, spec, 0.88f, 0.95f, 1.0f), 400);
        LinearLayout.LayoutParams secLp = new LinearLayout.LayoutParams(-2, -2);
        secLp.leftMargin = pctW(spec, 0.45f);
        secLp.topMargin = pctH(spec, 3.0f);
        timeRow.addView(sec, secLp);

        TextView dateText = textView(Color.rgb(177, 189, 203), responsiveSp(18f, spec, 0.94f, 0.98f, 1.0f), 400);
        dateText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(-1, -2);
        dateLp.topMargin = pctH(spec, 0.4f);
        content.addView(dateText, dateLp);

        View line = new View(activity);
        line.setBackgroundColor(Color.rgb(75, 96, 117));
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(-1, dp(1));
        lineLp.topMargin = pctH(spec, 2.2f);
        lineLp.bottomMargin = pctH(spec, 1.6f);
        content.addView(line, lineLp);

        LinearLayout cities = new LinearLayout(activity);
        cities.setOrientation(spec.portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        cities.setGravity(Gravity.CENTER);
        // Zero height with weight 1 gives the city row all vertical space left under the header.
        content.addView(cities, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Index i links names, zones and both view arrays. The loop count is fixed at 4, so these
        // two arrays must stay the same length and order.
        String[] names = {"Nova York", "Londres", "Tóquio", "Paris"};
        String[] zones = {"America/New_York", "Europe/London", "Asia/Tokyo", "Europe/Paris"};
        TextView[] cityTimes = new TextView[4];
        WorldMiniClockView[] cityClocks = new WorldMiniClockView[4];
        for (int i = 0; i < 4; i++) {
            LinearLayout cityCol = new LinearLayout(activity);
            cityCol.setOrientation(LinearLayout.VERTICAL);
            cityCol.setGravity(Gravity.CENTER);
            // The smaller of the two bounds keeps each mini dial square and inside its cell.
            int mini = spec.portrait ? Math.min(pctW(spec, 24f), pctH(spec, 12f)) : Math.min(pctW(spec, 12.5f), pctH(spec, 25f));
            WorldMiniClockView miniClock = new WorldMiniClockView(
                activity, zones[i], Color.rgb(167, 181, 196), Color.WHITE, Color.rgb(227, 25, 36)
            );
            cityClocks[i] = miniClock;
            cityCol.addView(miniClock, new LinearLayout.LayoutParams(mini, mini));

            TextView cn = textView(Color.WHITE, responsiveSp(17f, spec, 0.94f, 0.98f, 1.0f), 500);
            cn.setText(names[i]);
            cn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cnLp = new LinearLayout.LayoutParams(-1, -2);
            cnLp.topMargin = pctH(spec, 1.0f);
            cityCol.addView(cn, cnLp);

            TextView ct = textView(Color.rgb(190, 201, 214), responsiveSp(18f, spec, 0.94f, 0.98f, 1.0f), 400);
            ct.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ctLp = new LinearLayout.LayoutParams(-1, -2);
            ctLp.topMargin = pctH(spec, 0.35f);
            cityCol.addView(ct, ctLp);
            cityTimes[i] = ct;

            cities.addView(cityCol, spec.portrait ? new LinearLayout.LayoutParams(-1, 0, 1f) : new LinearLayout.LayoutParams(0, -1, 1f));
        }

        clockRunnable = new Runnable() {
            @Override public void run() {
                if (destroyed || token != renderToken) return;
                // Same rule as the analog clock: only "12" or "12h" turns off 24-hour time. This
                // pattern has no AM/PM marker.
                boolean use24 = !"12".equals(cfg.optString("hourFormat", "24")) && !"12h".equalsIgnoreCase(cfg.optString("hourFormat", "24"));
                Date date = new Date();
                SimpleDateFormat hmm = new SimpleDateFormat(use24 ? "HH:mm" : "hh:mm", new Locale("pt", "BR"));
                hmm.setTimeZone(Tz.get(null, "America/Sao_Paulo"));
                hm.setText(hmm.format(date));
                SimpleDateFormat ss = new SimpleDateFormat("ss", Locale.US);
                ss.setTimeZone(Tz.get(null, "America/Sao_Paulo"));
                sec.setText(ss.format(date));
                SimpleDateFormat df = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy", new Locale("pt", "BR"));
                df.setTimeZone(Tz.get(null, "America/Sao_Paulo"));
                dateText.setText(df.format(date));
                // A separate formatter is built for each city because each one needs its own time
                // zone.
                for (int i = 0; i < cityTimes.length; i++) {
                    SimpleDateFormat f = new SimpleDateFormat(use24 ? "HH:mm" : "hh:mm", Locale.US);
                    f.setTimeZone(Tz.get(null, zones[i]));
                    cityTimes[i].setText(f.format(date));
                    cityClocks[i].invalidate();
                }
                clockRunnable = this;
                handler.postDelayed(this, 1000L);
            }
        };
        handler.post(clockRunnable);
    }

    /**
     * Looks up "themeColor", then "color", then a built-in default. An unparsable value falls back
     * to rgb(18, 32, 51), the same colour as the default "#122033".
     */
    private int clockThemeColor(JSONObject cfg) {
        String color = cfg.optString("themeColor", "").trim();
        if (color.isEmpty()) color = cfg.optString("color", "").trim();
        if (color.isEmpty()) color = "#122033";
        try { return Color.parseColor(color); } catch (Exception ignored) { return Color.rgb(18, 32, 51); }
    }

    /**
     * Weighted brightness from 0 to 255. For the default #122033: 0.299*18 + 0.587*32 + 0.114*51 ≈
     * 30, so the text is white. A white background scores 255 and gets dark text.
     */
    private int clockForegroundColor(int bg) {
        int r = Color.red(bg), g = Color.green(bg), b = Color.blue(bg);
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
        return luminance > 175 ? Color.rgb(24, 31, 41) : Color.WHITE;
    }

    /**
     * The secondary, divider and card colours all key off the foreground choice, so one theme
     * flips them together. The equality test depends on clockForegroundColor returning exactly
     * Color.WHITE.
     */
    private int clockSecondaryColor(int bg) {
        int fg = clockForegroundColor(bg);
        return fg == Color.WHITE ? Color.argb(210, 255, 255, 255) : Color.rgb(93, 103, 116);
    }

    private int clockDividerColor(int bg) {
        return clockForegroundColor(bg) == Color.WHITE ? Color.argb(55, 255, 255, 255) : Color.argb(38, 0, 0, 0);
    }

    private int clockCardColor(int bg) {
        return clockForegroundColor(bg) == Color.WHITE ? Color.argb(34, 255, 255, 255) : Color.argb(18, 0, 0, 0);
    }

    /**
     * This clock reads its own keys. "format" must be exactly "12" for 12-hour time, unlike
     * "hourFormat" elsewhere. Date and seconds are hidden only by "no", in any case.
     */
    private void renderClockDigital(ElraRexApiClient.SavedSequenceItem item, long token) {
        JSONObject cfg = parseObject(item.widgetConfigJson);
        ResponsiveSpec spec = responsiveSpec();
        String theme = cfg.optString("theme", "navy");
        boolean showDate = !"no".equalsIgnoreCase(cfg.optString("showDate", "yes"));
        boolean showSeconds = !"no".equalsIgnoreCase(cfg.optString("showSeconds", "yes"));
        boolean format12 = "12".equals(cfg.optString("format", "24"));
        int bg = clockThemeBackground(theme);
        // When isDarkColor(bg) holds, the text is white with a translucent subtitle; otherwise it
        // uses fixed slate tones.
        boolean light = isDarkColor(bg);
        int fg = light ? Color.WHITE : Color.rgb(37, 52, 68);
        int sub = light ? Color.argb(205, 255, 255, 255) : Color.rgb(100, 115, 130);

        overlay.setBackgroundColor(bg);

        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER);
        int mainPadX = pctW(spec, spec.portrait ? 6.0f : 2.2f);
        int mainPadY = pctH(spec, spec.portrait ? 4.0f : 2.2f);
        main.setPadding(mainPadX, mainPadY, mainPadX, mainPadY);
        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(
            spec.portrait ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        overlay.addView(main, mainLp);

        LinearLayout lineBox = new LinearLayout(activity);
        lineBox.setOrientation(LinearLayout.HORIZONTAL);
        lineBox.setGravity(Gravity.CENTER_VERTICAL);
        main.addView(lineBox, new LinearLayout.LayoutParams(-2, -2));

        TextView hhmm = textView(fg, responsiveSp(138f, spec, 0.90f, 0.95f, 1.05f), 500);
        hhmm.setSingleLine(true);
        lineBox.addView(hhmm);

        TextView sec = textView(fg, responsiveSp(48f, spec, 0.92f, 0.95f, 1.05f), 400);
        sec.setSingleLine(true);
        LinearLayout.LayoutParams secLp = new LinearLayout.LayoutParams(-2, -2);
        secLp.leftMargin = pctW(spec, spec.portrait ? 1.0f : 0.55f);
        secLp.gravity = Gravity.BOTTOM;
        secLp.bottomMargin = pctH(spec, spec.portrait ? 0.8f : 1.45f);
        lineBox.addView(sec, secLp);

        TextView date = textView(sub, responsiveSp(30f, spec, 1.0f, 0.95f, 1.02f), 400);
        date.setGravity(Gravity.CENTER);
        date.setMaxLines(spec.portrait ? 4 : 3);
        // Without ellipsizing, a long date wraps onto up to three or four lines instead of being
        // cut.
        date.setEllipsize(null);
        // Auto-size exists only from API 26. The maximum is kept at 13 or above so it always
        // exceeds the 12 minimum. The last argument, 2, is TypedValue.COMPLEX_UNIT_SP.
        if (Build.VERSION.SDK_INT >= 26) {
            date.setAutoSizeTextTypeUniformWithConfiguration(12, Math.max(13, Math.round(responsiveSp(30f, spec, 1.0f, 0.95f, 1.02f))), 1, 2);
        }
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(spec.portrait ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dateLp.topMargin = pctH(spec, spec.portrait ? 2.4f : 2.6f);
        main.addView(date, dateLp);
        date.setVisibility(showDate ? View.VISIBLE : View.GONE);

        View accent = new View(activity);
        accent.setBackgroundColor(Color.rgb(235, 31, 45));
        int accentWidth = pctW(spec, spec.portrait ? 17.0f : spec.square ? 11.0f : spec.ultrawide ? 4.8f : 5.84f);
        // The floors of 56dp wide and 3dp tall keep the bar visible on small screens. The bar
        // hangs off the overlay's bottom edge, not inside the text column.
        FrameLayout.LayoutParams accentLp = new FrameLayout.LayoutParams(Math.max(dp(56), accentWidth), Math.max(dp(3), pctH(spec, 0.37f)), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        accentLp.bottomMargin = pctH(spec, spec.portrait ? 8.0f : 7.0f);
        overlay.addView(accent, accentLp);

        // Built once per render and reused on every tick. The 12-hour pattern has no AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat(format12 ? "hh:mm" : "HH:mm", new Locale("pt", "BR"));
        SimpleDateFormat ss = new SimpleDateFormat("ss", new Locale("pt", "BR"));
        SimpleDateFormat ld = new SimpleDateFormat("EEEE · d 'de' MMMM 'de' yyyy", new Locale("pt", "BR"));

        clockRunnable = new Runnable() {
            @Override public void run() {
                // A hidden overlay also ends the loop, and nothing here re-posts it, so only a new
                // render restarts the ticks.
                if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
                Date now = new Date();
                hhmm.setText(sdf.format(now));
                sec.setText(showSeconds ? ss.format(now) : "");
                sec.setVisibility(showSeconds ? View.VISIBLE : View.GONE);
                date.setText(ld.format(now).toLowerCase(new Locale("pt", "BR")));
                // Alinha o próximo tique à virada do segundo.
                long delay = 1000L - (System.currentTimeMillis() % 1000L);
                // The delay is always between 1 and 1000 ms. At 995 ms past the second it would be
                // 5 ms; the 80 ms floor pushes that tick to about 75 ms into the next second
                // instead.
                handler.postDelayed(this, Math.max(80L, delay));
            }
        };
        handler.post(clockRunnable);
    }


    /**
     * A null config is treated as empty. Every field that changes which news is shown goes into
     * the fingerprint, so any change there selects a different cache entry.
     */
    private String lpNewsCacheKey(JSONObject cfg) {
        if (cfg == null) cfg = new JSONObject();
        JSONArray sources = cfg.optJSONArray("sources");
        JSONArray categories = cfg.optJSONArray("categories");
        String fp = cfg.optString("source","")
            + "|" + (sources != null ? sources.toString() : "")
            + "|" + cfg.optString("category","")
            + "|" + (categories != null ? categories.toString() : "")
            + "|" + cfg.optString("template","")
            + "|" + cfg.optString("mode","")
            + "|" + cfg.optInt("count",0);
        // Entries under any other prefix are simply never read. The timestamp is kept beside each
        // entry under this key plus "_ts".
        return "news_ready_v14_" + Integer.toHexString(fp.hashCode());
    }
    /**
     * Returns null, never an empty array, when the entry is missing, blank or unparsable, or when
     * no item survives filterNewsWithImage. Freshness is not checked here.
     */
    private JSONArray lpReadNewsPersistent(JSONObject cfg) {
        try {
            String cached = cachePrefs.getString(lpNewsCacheKey(cfg), "");
            if (cached != null && !cached.trim().isEmpty()) {
                JSONArray arr = filterNewsWithImage(new JSONArray(cached));
                if (arr != null && arr.length() > 0) return arr;
            }
        } catch (Exception ignored) {}
        return null;
    }
    private boolean lpNewsCacheFresh(JSONObject cfg) {
        long ts = cachePrefs.getLong(lpNewsCacheKey(cfg) + "_ts", 0L);
        // An entry counts as fresh only if a timestamp exists and is under one hour old (3,600,000
        // ms). A missing timestamp reads as 0 and is therefore stale.
        return ts > 0L && (System.currentTimeMillis() - ts) < 60L * 60L * 1000L;
    }
    private void lpWriteNewsPersistent(JSONObject cfg, JSONArray arr) {
        // Null or empty results are never stored, so the last non-empty list stays cached.
        if (arr == null || arr.length() == 0) return;
        // Data and timestamp go into one edit, so they are committed together; apply() writes to
        // disk asynchronously.
        cachePrefs.edit().putString(lpNewsCacheKey(cfg), arr.toString()).putLong(lpNewsCacheKey(cfg) + "_ts", System.currentTimeMillis()).apply();
    }
}
