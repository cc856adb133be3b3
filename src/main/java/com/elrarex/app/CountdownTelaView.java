/*
 * Renders a full-screen countdown to a configured moment and redraws it about once per second.
 * setConfig copies a JSON object into fields (style, texts, target time, language, colours) and
 * invalidates. Attaching starts a self-rescheduling ticker aligned to wall-clock second
 * boundaries, and detaching stops it. Each onDraw runs layout twice: a measuring pass with a null
 * canvas returns the natural content height, then a drawing pass scales everything to fit 94% of
 * the height. layout picks one of three countdown styles, or the end screen once the target has
 * passed or is missing; each style helper draws only when given a canvas and always returns the
 * bottom y it reached.
 */
package com.elrarex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Contagem regressiva desenhada em Canvas. */
final class CountdownTelaView extends View {
    /**
     * Colour of the short separator bar drawn only by the min style.
     */
    private static final int RED = 0xFFEB1F2D;

    private final Typeface tfThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    private final Typeface tfLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface tfRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface tfMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Shared by every measure and text call; measure resets typeface, size, spacing and font
     * features each time, so no call depends on the state a previous one left.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle overwritten by each drawBox and drawRing call before use.
     */
    private final RectF bounds = new RectF();

    /**
     * Set on attach and cleared on detach; the ticker checks it, so a tick that was already queued
     * does nothing after detach.
     */
    private boolean running;
    private String style = "blocks";
    private String title = "";
    private String finalMessage = "";
    private boolean showDate = true;
    /**
     * Zero means no usable target; layout then shows the end screen and dateLineText returns an
     * empty line.
     */
    private long targetMs = 0;
    private int bg = Color.rgb(24, 59, 91);
    private int fg = Color.WHITE;
    private int accent = 0xFF9BE7B0;
    private String lang = "pt";
    private Locale loc = new Locale("pt", "BR");

    CountdownTelaView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    void setConfig(JSONObject c) {
        // Any value other than "min" or "rings" after lowercasing falls back to blocks, e.g.
        // "RINGS" becomes rings and "grid" becomes blocks.
        String s = c.optString("style", "blocks").toLowerCase(Locale.ROOT);
        style = s.equals("min") || s.equals("rings") ? s : "blocks";
        title = c.optString("title", "").trim();
        finalMessage = c.optString("finalMessage", "").trim();
        // Only "no", in any case, hides the date; a missing or other value keeps it.
        showDate = !"no".equalsIgnoreCase(c.optString("showDate", "yes"));
        // An unparseable or empty target yields 0, which draws the end screen.
        targetMs = parseTarget(c.optString("target", ""));
        lang = Tr.resolve(getContext(), c.optString("lang", "auto"));
        loc = Tr.localeFor(lang);
        String hex = c.optString("themeColor", "").trim();
        // The pattern demands '#' plus exactly six hex digits, so a short form such as "#fff" or a
        // missing value falls back to the same colour bg starts with, and parseColor never sees
        // malformed input.
        if (!hex.matches("#[0-9a-fA-F]{6}")) hex = "#183b5b";
        bg = Color.parseColor(hex);
        // Weighted luminance of the gamma-encoded channels, in 0..1. For the default rgb(24, 59,
        // 91): 5.10 + 42.20 + 6.57 = 53.87, / 255 = 0.21, below 0.5, so text is white with the
        // lighter accent; pure white gives 1.0 and picks the dark text colour and darker accent.
        double lum = (0.2126 * Color.red(bg) + 0.7152 * Color.green(bg) + 0.0722 * Color.blue(bg)) / 255.0;
        fg = lum < 0.5 ? Color.WHITE : Color.rgb(0x25, 0x34, 0x44);
        accent = lum < 0.5 ? 0xFF9BE7B0 : 0xFF1B6E3A;
        // Redraws at once instead of waiting up to a second for the next tick.
        invalidate();
    }

    private static long parseTarget(String raw) {
        long t = 0;
        try {
            // Non-lenient parsing rejects out-of-range fields such as month 13 or minute 60; the
            // time is read in the formatter's default time zone. parse(String) may stop before the
            // end of the text, so trailing characters after the minutes are not rejected.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            fmt.setLenient(false);
            Date d = fmt.parse(raw.trim());
            if (d != null) t = d.getTime();
        } catch (Exception ignored) { }
        return t;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        // The first tick runs right away, so the view draws the current time without waiting a
        // second.
        post(ticker);
    }

    @Override protected void onDetachedFromWindow() {
        running = false;
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!running) return;
            invalidate();
            // Waits until the next whole second, e.g. 730 ms past the second waits 270 ms. Near
            // the boundary the wait is raised to 80 ms: at 950 ms past, the next tick lands about
            // 30 ms into the following second.
            long wait = 1000 - (System.currentTimeMillis() % 1000);
            postDelayed(this, Math.max(80, wait));
        }
    };

    /**
     * Scales the colour's existing alpha by a factor clamped to 0..1; opaque white at 0.75 gives
     * alpha round(191.25) = 191.
     */
    private static int alpha(int color, float a) {
        return Color.argb(Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, a))),
            Color.red(color), Color.green(color), Color.blue(color));
    }

    private String tr(String s) { return Tr.tIn(getContext(), lang, s); }

    private float measure(String s, float size, Typeface tf, float spacing) {
        textPaint.setTypeface(tf);
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(spacing);
        // "tnum" asks for tabular figures, so every digit has the same advance and ticking numbers
        // do not shift sideways.
        textPaint.setFontFeatureSettings("tnum");
        return textPaint.measureText(s);
    }

    /**
     * align 0 = left edge at x, 1 = centred on x, 2 = right edge at x. The width is returned even
     * when nothing is drawn, so the measuring pass gets the same advances as the drawing pass;
     * paint state other than colour comes from the measure call.
     */
    private float text(Canvas canvas, String s, float x, float y, float size, Typeface tf, int color, float spacing, int align) {
        float w = measure(s, size, tf, spacing);
        if (canvas == null || s == null || s.isEmpty()) return w;
        textPaint.setColor(color);
        float dx = x + (align == 1 ? -w / 2f : align == 2 ? -w : 0f);
        canvas.drawText(s, dx, y, textPaint);
        return w;
    }

    /**
     * Greedy word wrap on single spaces. A word wider than maxW is never split and just gets its
     * own line. Lines beyond maxLines are folded back into the last kept one, so with maxLines 2
     * and three lines the third is appended to the second and that line may exceed maxW. An empty
     * string yields no lines.
     */
    private List<String> wrap(String s, float size, Typeface tf, float spacing, float maxW, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : s.split(" ")) {
            String test = cur.length() == 0 ? word : cur + " " + word;
            if (cur.length() > 0 && measure(test, size, tf, spacing) > maxW) {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(test);
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        while (lines.size() > maxLines) {
            String last = lines.remove(lines.size() - 1);
            lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + last);
        }
        return lines;
    }

    /**
     * Zero-pads to two digits; values of 10 and above are returned unchanged.
     */
    private String two(long n) { return n < 10 ? "0" + n : String.valueOf(n); }

    private String eventTitleFor() { return title.isEmpty() ? tr("Seu evento") : title; }

    private String dateLineText() {
        // An empty result tells callers to drop the date line and undo the gap reserved before it.
        if (!showDate || targetMs <= 0) return "";
        // Portuguese uses a fixed long pattern; other languages ask the platform for the best
        // pattern in loc for a weekday, day, month name, year, hours and minutes skeleton.
        String pattern = "pt".equals(lang) ? "EEEE, dd 'de' MMMM 'de' yyyy · HH:mm"
            : android.text.format.DateFormat.getBestDateTimePattern(loc, "EEEEddMMMMyyyyHHmm");
        String s = new SimpleDateFormat(pattern, loc).format(new Date(targetMs));
        // German output keeps the case the formatter produced; every other language is lowercased
        // with its own locale rules.
        return "de".equals(lang) ? s : s.toLowerCase(loc);
    }

    @Override protected void onDraw(Canvas canvas) {
        float W = getWidth(), H = getHeight();
        if (W < 10 || H < 10) return;
        canvas.drawColor(bg);
        // Measuring pass: no canvas, scale 1, returns the natural content height.
        float natural = layout(null, W, H, 1f);
        float budget = H * 0.94f;
        // E.g. H = 1000 gives a budget of 940; a natural height of 1175 gives a scale of 0.8,
        // while 900 keeps 1. Shrunk text can wrap differently, so the final height only
        // approximates the budget.
        float scale = natural > budget ? (budget / natural) : 1f;
        layout(canvas, W, H, scale);
    }

    /**
     * Sizes use vw/vh, one percent of width/height. Portrait means width/height below 0.8; ultra
     * means wider than 16:9 × 1.25 ≈ 2.22, e.g. 2560×1080 at 2.37. Each style is called once
     * without a canvas to get its height h, then again with a top offset that centres it.
     */
    private float layout(Canvas canvas, float W, float H, float k) {
        float vw = W / 100f, vh = H / 100f;
        boolean portrait = W / H < 0.8f;
        boolean ultra = W / H > (16f / 9f) * 1.25f;
        long left = targetMs - System.currentTimeMillis();
        // A missing target (0) and an elapsed one both lead to the end screen.
        boolean ended = targetMs <= 0 || left <= 0;
        float h;
        if (ended) {
            h = drawEnd(null, W, H, vw, vh, portrait, k, 0);
        } else if ("min".equals(style)) {
            h = drawMin(null, W, H, vw, vh, portrait, ultra, k, 0, left);
        } else if ("rings".equals(style)) {
            h = drawRings(null, W, H, vw, vh, portrait, ultra, k, 0, left);
        } else {
            h = drawBlocks(null, W, H, vw, vh, portrait, ultra, k, 0, left);
        }
        if (canvas != null) {
            // Centres the content vertically; if it is taller than the view it starts at the top
            // edge instead of going negative.
            float top = Math.max(0, (H - h) / 2f);
            if (ended) drawEnd(canvas, W, H, vw, vh, portrait, k, top);
            else if ("min".equals(style)) drawMin(canvas, W, H, vw, vh, portrait, ultra, k, top, left);
            else if ("rings".equals(style)) drawRings(canvas, W, H, vw, vh, portrait, ultra, k, top, left);
            else drawBlocks(canvas, W, H, vw, vh, portrait, ultra, k, top, left);
        }
        return h;
    }

    /**
     * Splits the remaining time into days, hours, minutes and seconds, clamping negatives to zero.
     * E.g. 90061000 ms → 90061 s → {1, 1, 1, 1}. The divisions are done on longs before widening
     * to float.
     */
    private float[] cdParts(long left) {
        long s = Math.max(0, left / 1000);
        return new float[]{ s / 86400, (s % 86400) / 3600, (s % 3600) / 60, s % 60 };
    }

    /**
     * Each wrapped line is centred on cx, with its baseline 0.86 × size below the line top and a
     * line height of 1.12 × size. The return value is the block height: line count × 1.12 × size.
     */
    private float para(Canvas canvas, String s, float cx, float y, float size, Typeface tf, int color, float spacing, float maxW, int maxLines) {
        List<String> lines = wrap(s, size, tf, spacing, maxW, maxLines);
        float lh = size * 1.12f;
        float yy = y;
        for (String l : lines) {
            text(canvas, l, cx, yy + size * 0.86f, size, tf, color, spacing, 1);
            yy += lh;
        }
        return yy - y;
    }

    // --- estilo blocks -----------------------------------------------
    private float drawBlocks(Canvas canvas, float W, float H, float vw, float vh, boolean portrait, boolean ultra, float k, float top, long left) {
        float cx = W / 2f;
        // Each size takes the smaller of a width-based and a height-based value so it fits both
        // axes, then is multiplied by the fit scale k.
        float gap = Math.min(3.2f * vw, 5f * vh) * k;
        float small = (portrait ? minOf(3.4f * vw, 1.6f * vh) : minOf(2f * vw, 3f * vh)) * k;
        float title = (portrait ? minOf(10f * vw, 5.2f * vh) : ultra ? minOf(4.8f * vw, 11f * vh) : minOf(6.5f * vw, 9f * vh)) * k;
        float date = (portrait ? minOf(5f * vw, 2.4f * vh) : minOf(2.8f * vw, 4f * vh)) * k;
        float big = (portrait ? minOf(17f * vw, 10f * vh) : ultra ? minOf(8.5f * vw, 19f * vh) : minOf(10.5f * vw, 15f * vh)) * k;
        float label = (portrait ? minOf(3.6f * vw, 1.7f * vh) : minOf(1.9f * vw, 2.7f * vh)) * k;
        float pad = (portrait ? 2.4f * vw : minOf(2f * vw, 3f * vh)) * k;
        float padX = (portrait ? 3f * vw : minOf(2.6f * vw, 4f * vh)) * k;
        float boxGap = (portrait ? minOf(3f * vw, 1.6f * vh) : minOf(2f * vw, 3f * vh)) * k;
        float minBw = (portrait ? minOf(60f * vw, 40f * vh) : ultra ? minOf(11f * vw, 24f * vh) : minOf(14f * vw, 20f * vh)) * k;

        // The "Faltam" eyebrow line is left out on ultra-wide screens.
        if (!ultra) {
            String eyebrow = tr("Faltam").toUpperCase(loc);
            text(canvas, eyebrow, cx, top + small * 0.86f, small, tfMedium, alpha(fg, 0.75f), 0.2f, 1);
            top += small * 1.2f + gap;
        }
        String ttl = eventTitleFor();
        float tBottom = top + para(canvas, ttl, cx, top, title, tfMedium, fg, 0f, W * 0.92f, 2) + gap;

        String[] values = new String[4];
        float[] parts = cdParts(left);
        values[0] = String.valueOf((long) parts[0]);
        values[1] = two((long) parts[1]);
        values[2] = two((long) parts[2]);
        values[3] = two((long) parts[3]);
        String[] labels = {tr("Dias"), tr("Horas"), tr("Min"), tr("Seg")};

        // Box height = top and bottom padding + digit height + a gap of 0.6 × label + one label
        // height.
        float boxH = pad * 2 + big * 0.95f + label * 0.6f + label * 1.0f;
        float[] boxW = new float[4];
        float total = 0;
        for (int i = 0; i < 4; i++) {
            // Values of one or two digits are measured as "00", so box widths stay fixed as days
            // fall from 10 to 9; three or more digits use their own width.
            String probe = values[i].length() > 2 ? values[i] : "00";
            float w = Math.max(minBw, measure(probe, big, tfLight, 0f) + padX * 2);
            // In portrait the measured width is ignored and every stacked box gets min(minBw, 90%
            // of W).
            if (portrait) w = Math.min(minBw, W * 0.9f);
            boxW[i] = w;
            total += w;
        }
        float radius = minOf(1.6f * vw, 2.4f * vh) * k;
        if (!portrait) {
            float rowW = total + boxGap * 3;
            float maxRow = W * 0.94f;
            // Only box widths and gaps shrink, not the text; e.g. a 1100 px row with a 940 px
            // limit is scaled by about 0.855.
            if (rowW > maxRow) {
                float kk = maxRow / rowW;
                for (int i = 0; i < 4; i++) boxW[i] *= kk;
                boxGap *= kk;
                rowW = maxRow;
            }
            float bx = cx - rowW / 2f;
            for (int i = 0; i < 4; i++) {
                drawBox(canvas, bx, tBottom, boxW[i], boxH, radius, values[i], labels[i], big, label, pad);
                bx += boxW[i] + boxGap;
            }
            tBottom += boxH + gap;
        } else {
            for (int i = 0; i < 4; i++) {
                drawBox(canvas, cx - boxW[i] / 2f, tBottom, boxW[i], boxH, radius, values[i], labels[i], big, label, pad);
                tBottom += boxH + (i < 3 ? boxGap : 0);
            }
            tBottom += gap;
        }
        String line = dateLineText();
        if (!line.isEmpty()) tBottom += para(canvas, line, cx, tBottom, date, tfRegular, alpha(fg, 0.75f), 0f, W * 0.92f, 2);
        else tBottom -= gap;
        return tBottom;
    }

    private void drawBox(Canvas canvas, float x, float y, float w, float h, float radius, String value, String label, float big, float labelSize, float pad) {
        // In the measuring pass boxes add no height of their own; drawBlocks accounts for boxH
        // itself.
        if (canvas == null) return;
        bounds.set(x, y, x + w, y + h);
        fillPaint.setColor(alpha(fg, 0.12f));
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        strokePaint.setColor(alpha(fg, 0.18f));
        // The border grows with box height but never drops below 1 px.
        strokePaint.setStrokeWidth(Math.max(1f, h * 0.012f));
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
        float cx = x + w / 2f;
        text(canvas, value, cx, y + pad + big * 0.78f, big, tfLight, fg, 0f, 1);
        // The label baseline sits below the digit band (pad + 0.95 × big), after a 0.6 × label
        // gap, at 0.85 of the label height.
        text(canvas, label.toUpperCase(loc), cx, y + pad + big * 0.95f + labelSize * 0.6f + labelSize * 0.85f, labelSize, tfMedium, alpha(fg, 0.8f), 0.2f, 1);
    }

    // --- estilo min ----------------------------------------------------
    private float drawMin(Canvas canvas, float W, float H, float vw, float vh, boolean portrait, boolean ultra, float k, float top, long left) {
        float cx = W / 2f;
        float gap = minOf(2f * vw, 3.4f * vh) * k;
        float title = (portrait ? minOf(10f * vw, 5f * vh) : ultra ? minOf(3.8f * vw, 10f * vh) : minOf(5.5f * vw, 8f * vh)) * k;
        float days = (portrait ? minOf(46f * vw, 22f * vh) : ultra ? minOf(20f * vw, 60f * vh) : minOf(30f * vw, 46f * vh)) * k;
        float daysLabel = (portrait ? minOf(6f * vw, 2.6f * vh) : minOf(4f * vw, 6f * vh)) * k;
        float time = (portrait ? minOf(12f * vw, 5.4f * vh) : ultra ? minOf(5f * vw, 12f * vh) : minOf(7f * vw, 10f * vh)) * k;
        float date = (portrait ? minOf(5f * vw, 2.3f * vh) : minOf(2.8f * vw, 4f * vh)) * k;
        String ttl = eventTitleFor();
        top += para(canvas, ttl, cx, top, title, tfMedium, fg, 0f, W * 0.92f, 2) + gap;

        float[] parts = cdParts(left);
        String num = String.valueOf((long) parts[0]);
        String word = tr("Dias").toUpperCase(loc);
        float dgap = minOf(1.6f * vw, 2.4f * vh) * k;
        float n = measure(num, days, tfLight, 0f);
        float wl = measure(word, daysLabel, tfMedium, 0.2f);
        float rowW = n + dgap + wl;
        // If the day number plus its label is wider than 92% of W, both font sizes and the gap
        // shrink by the same ratio, e.g. 1200 px on a 1000 px wide view gives k2 = 920 / 1200 ≈
        // 0.77.
        float k2 = rowW > W * 0.92f ? (W * 0.92f) / rowW : 1f;
        days *= k2; daysLabel *= k2; n *= k2; dgap *= k2;
        float tRow = rowW * k2;
        // Number and word share one baseline at 0.8 × the days size below the row top.
        float by = top + days * 0.8f;
        float rx = cx - tRow / 2f;
        text(canvas, num, rx, by, days, tfLight, fg, 0f, 0);
        text(canvas, word, rx + n + dgap, by, daysLabel, tfMedium, fg, 0.2f, 0);
        top += days * 0.95f + gap;

        // linha vermelha
        float lineW = minOf(10f * vw, 14f * vh) * k;
        // The bar height follows the view height but is never below 2 px.
        float lineH = Math.max(2f, 0.5f * vh * k);
        if (canvas != null) {
            fillPaint.setColor(RED);
            canvas.drawRect(cx - lineW / 2f, top, cx + lineW / 2f, top + lineH, fillPaint);
        }
        top += lineH + gap;

        String[] tv = {two((long) parts[1]), two((long) parts[2]), two((long) parts[3])};
        // Unit suffixes are fixed strings rather than translated ones, apart from "u" for hours in
        // Dutch.
        String[] tl = {"nl".equals(lang) ? "u" : "h", "min", "s"};
        float tlab = time * 0.45f;
        float tSeg = 0;
        for (int i = 0; i < 3; i++) {
            // Row width = for each unit: value + 0.2 × time gap + suffix + 0.6 × time gap; the
            // next line removes the trailing gap after the last suffix.
            tSeg += measure(tv[i], time, tfLight, 0.04f) + time * 0.2f + measure(tl[i], tlab, tfRegular, 0.15f) + time * 0.6f;
        }
        tSeg -= time * 0.6f;
        // Widths measured at the base size are scaled linearly, so the fitted row is centred from
        // the scaled total.
        float tk = tSeg > W * 0.92f ? (W * 0.92f) / tSeg : 1f;
        float timeS = time * tk, tlabS = tlab * tk;
        float tx = cx - (tSeg * tk) / 2f;
        for (int i = 0; i < 3; i++) {
            // text returns the drawn width, so tx moves from value to suffix to the next value
            // along one baseline.
            tx += text(canvas, tv[i], tx, top + timeS * 0.82f, timeS, tfLight, fg, 0.04f, 0) + timeS * 0.2f;
            tx += text(canvas, tl[i], tx, top + timeS * 0.82f, tlabS, tfRegular, alpha(fg, 0.75f), 0.15f, 0) + timeS * 0.6f;
        }
        top += timeS + gap;
        String line = dateLineText();
        if (!line.isEmpty()) top += para(canvas, line, cx, top, date, tfRegular, alpha(fg, 0.75f), 0f, W * 0.92f, 2);
        else top -= gap;
        return top;
    }

    // --- estilo rings --------------------------------------------------
    private float drawRings(Canvas canvas, float W, float H, float vw, float vh, boolean portrait, boolean ultra, float k, float top, long left) {
        float cx = W / 2f;
        float gap = minOf(3f * vw, 5f * vh) * k;
        float title = (portrait ? minOf(10f * vw, 5f * vh) : ultra ? minOf(4.4f * vw, 10f * vh) : minOf(6f * vw, 9f * vh)) * k;
        float outer = (portrait ? minOf(36f * vw, 16f * vh) : ultra ? minOf(14f * vw, 34f * vh) : minOf(17f * vw, 28f * vh)) * k;
        float gapR = minOf(3f * vw, portrait ? 1.6f * vh : 4f * vh) * k;
        float val = (portrait ? minOf(10f * vw, 4.6f * vh) : ultra ? minOf(4.2f * vw, 10f * vh) : minOf(5f * vw, 8f * vh)) * k;
        float lab = (portrait ? minOf(3f * vw, 1.4f * vh) : minOf(1.5f * vw, 2.3f * vh)) * k;
        float date = (portrait ? minOf(5f * vw, 2.3f * vh) : minOf(2.8f * vw, 4f * vh)) * k;

        String ttl = eventTitleFor();
        top += para(canvas, ttl, cx, top, title, tfMedium, fg, 0f, W * 0.92f, 2) + gap;

        String[] values = new String[4];
        float[] parts = cdParts(left);
        values[0] = String.valueOf((long) parts[0]);
        values[1] = two((long) parts[1]);
        values[2] = two((long) parts[2]);
        values[3] = two((long) parts[3]);
        String[] labels = {tr("Dias"), tr("Horas"), tr("Min"), tr("Seg")};
        // Ring fill maxima: hours out of 24, minutes and seconds out of 60, days out of 30 until
        // the count reaches 30, after which the days ring is always full. E.g. 12 days fills 0.4
        // and 59 s fills about 0.98.
        float[] maxs = {Math.max(30f, parts[0]), 24f, 60f, 60f};

        if (!portrait) {
            float size = outer;
            float rowW = size * 4 + gapR * 3;
            if (rowW > W * 0.94f) {
                float kk = (W * 0.94f) / rowW;
                // Unlike in portrait, the landscape fit also scales the value and label text along
                // with the rings.
                size *= kk; gapR *= kk; val *= kk; lab *= kk;
                rowW = W * 0.94f;
            }
            // x is the centre of the first ring, half a ring in from the left edge of the row.
            float x = cx - rowW / 2f + size / 2f;
            for (int i = 0; i < 4; i++) {
                drawRing(canvas, x, top + size / 2f, size, parts[i], maxs[i], values[i], labels[i], val, lab);
                x += size + gapR;
            }
            top += size + gap;
        } else {
            for (int i = 0; i < 4; i++) {
                drawRing(canvas, cx, top + outer / 2f, outer, parts[i], maxs[i], values[i], labels[i], val, lab);
                top += outer + (i < 3 ? gapR : 0);
            }
            top += gap;
        }
        String line = dateLineText();
        if (!line.isEmpty()) top += para(canvas, line, cx, top, date, tfRegular, alpha(fg, 0.75f), 0f, W * 0.92f, 2);
        else top -= gap;
        return top;
    }

    private void drawRing(Canvas canvas, float cx, float cy, float size, float value, float max, String num, String label, float val, float lab) {
        if (canvas == null) return;
        // Radius 0.42 × size plus half of a 0.07 × size stroke keeps the ring within its size-wide
        // slot.
        float r = size * 0.42f;
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        strokePaint.setStrokeWidth(size * 0.07f);
        strokePaint.setColor(alpha(fg, 0.16f));
        canvas.drawArc(bounds, 0, 360, false, strokePaint);
        strokePaint.setColor(accent);
        float pct = Math.min(1f, value / max);
        // The progress arc starts at 12 o'clock (−90°) and sweeps clockwise over the full-circle
        // track.
        canvas.drawArc(bounds, -90, 360 * pct, false, strokePaint);
        // The number's baseline sits just below the ring centre, and the label goes 1.9 label
        // heights below that.
        float by = cy + val * 0.1f;
        text(canvas, num, cx, by, val, tfLight, fg, 0f, 1);
        text(canvas, label.toUpperCase(loc), cx, by + lab * 1.9f, lab, tfMedium, alpha(fg, 0.8f), 0.14f, 1);
    }

    // --- fim -----------------------------------------------------------
    private float drawEnd(Canvas canvas, float W, float H, float vw, float vh, boolean portrait, float k, float top) {
        float cx = W / 2f;
        float gap = (portrait ? 3f * vh : minOf(2f * vw, 3f * vh)) * k;
        float big = (portrait ? minOf(30f * vw, 12f * vh) : minOf(14f * vw, 22f * vh)) * k;
        float title = (portrait ? minOf(14f * vw, 6f * vh) : minOf(9f * vw, 13f * vh)) * k;
        float date = (portrait ? minOf(6f * vw, 2.4f * vh) : minOf(3f * vw, 4.4f * vh)) * k;
        if (canvas != null) {
            // One large star in the accent colour centred on the top band, with two smaller faded
            // stars to its lower left and upper right.
            float cy = top + big * 0.5f;
            star(canvas, cx, cy, big * 0.5f, accent);
            star(canvas, cx - big * 0.85f, top + big * 0.72f, big * 0.22f, alpha(fg, 0.85f));
            star(canvas, cx + big * 0.85f, top + big * 0.30f, big * 0.26f, alpha(fg, 0.85f));
        }
        top += big * 1.0f + gap;
        // An empty final message falls back to the translated default; at most three lines are
        // kept.
        String msg = finalMessage.isEmpty() ? tr("Chegou o dia!") : finalMessage;
        top += para(canvas, msg, cx, top, title, tfMedium, fg, 0f, W * 0.9f, 3) + gap;
        String line = dateLineText();
        // Joins the event title and date line with " · " only when a date line exists.
        String sub = line.isEmpty() ? eventTitleFor() : eventTitleFor() + " · " + line;
        top += para(canvas, sub, cx, top, date, tfRegular, alpha(fg, 0.75f), 0f, W * 0.9f, 2);
        return top;
    }

    /**
     * Eight vertices 45° apart starting at the top, alternating between radius r and 0.28 × r,
     * give a four-pointed star; a new Path is built on every call.
     */
    private void star(Canvas canvas, float cx, float cy, float r, int color) {
        Path p = new Path();
        for (int i = 0; i < 8; i++) {
            double ang = Math.toRadians(i * 45 - 90);
            double rr = i % 2 == 0 ? r : r * 0.28f;
            float x = (float) (cx + Math.cos(ang) * rr);
            float y = (float) (cy + Math.sin(ang) * rr);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        fillPaint.setColor(color);
        canvas.drawPath(p, fillPaint);
    }

    private static float minOf(float a, float b) { return Math.min(a, b); }
}
