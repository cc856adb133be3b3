/*
 * Renders a self-updating full-screen clock in one of five layouts chosen from a JSON config.
 * setConfig parses mode, variant, language, hour format, background colour and world-clock zones
 * into fields, derives a contrasting foreground colour, and invalidates. While the view is
 * attached, a self-reposting Runnable keeps invalidating it. Each onDraw paints the background and
 * runs the style's draw method in two roles: with a null Canvas it only measures and returns the
 * block height, and with the real Canvas it draws at a vertically centred offset. All drawing goes
 * through two shared Paint objects, so style, colour and shader settings carry over between calls.
 */
package com.elrarex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen clock view with five styles: digital, analog, world (clock mode);
 * minimal and calendar (variants of the digital style).
 */
final class RelogioTelaView extends View {

    /**
     * Style ids picked by setConfig and dispatched in block(); ST_MINIMAL and ST_CAL are reached
     * only through the "variant" key, never through "mode".
     */
    private static final int ST_DIGITAL = 0, ST_ANALOG = 1, ST_WORLD = 2, ST_MINIMAL = 3, ST_CAL = 4;
    private static final int RED = 0xFFEB1F2D; // accent colour

    /**
     * Four typefaces created once per view and reused by every draw pass instead of being rebuilt
     * on each frame.
     */
    private final Typeface tfThin = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface tfRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface tfMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Typeface tfBold = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Shared text paint whose typeface, size, letter spacing and features are overwritten by each
     * measure() call, so text() must measure before it draws.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared shape paint; drawBackground sets a shader and must clear it afterwards, or later
     * fills and strokes would paint with the gradient.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Defaults used until setConfig runs: navy background with white foreground, digital style,
     * 24h time with date and seconds shown.
     */
    private int style = ST_DIGITAL, bg = Color.rgb(24, 59, 91), fg = Color.WHITE;
    private boolean showDate = true, showSeconds = true, format12 = false;
    private java.util.Locale loc = new java.util.Locale("pt", "BR");
    private String lang = "pt";
    /**
     * Main zone for the digital, minimal, calendar and analog styles; it is set only here, from
     * the device's default zone ID, and setConfig never changes it.
     */
    private java.util.TimeZone mainTz = Tz.get(null, TimeZone.getDefault().getID());
    /**
     * Four zone IDs in world-card render order; setConfig overwrites valid slots in place and
     * leaves the others as they were.
     */
    private String[] cityIds = new String[]{"America/New_York", "Europe/London", "Asia/Tokyo", "Europe/Paris"};
    /**
     * Cleared on detach so that a ticker run already queued stops instead of reposting itself.
     */
    private boolean running;

    RelogioTelaView(Context ctx) {
        super(ctx);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Parses the JSON config into the drawing fields. Unknown or missing keys fall back to
     * defaults, so this never fails on partial input.
     */
    void setConfig(JSONObject o) {
        String mode = o.optString("mode", "").trim();
        // The mode is read from "mode", then "style", then "clockMode"; the first non-blank value
        // wins.
        if (mode.isEmpty()) mode = o.optString("style", "").trim();
        if (mode.isEmpty()) mode = o.optString("clockMode", "").trim();
        String m = mode.toLowerCase(Locale.ROOT);
        String variant = o.optString("variant", "").trim().toLowerCase(Locale.ROOT);
        // Mode decides first: a mode starting with "analog" (e.g. "analog_x") or one of the four
        // world names wins over any variant. Otherwise variant "minimal" or "calendar" selects
        // those styles, and anything else is digital.
        if (m.startsWith("analog")) style = ST_ANALOG;
        else if (m.equals("world") || m.equals("global") || m.equals("mundial") || m.equals("world_clock")) style = ST_WORLD;
        else if ("minimal".equals(variant)) style = ST_MINIMAL;
        else if ("calendar".equals(variant)) style = ST_CAL;
        else style = ST_DIGITAL;
        lang = Tr.resolve(getContext(), o.optString("lang", "auto"));
        loc = Tr.localeFor(lang);
        // showDate / showSeconds (default "yes")
        showDate = !"no".equalsIgnoreCase(o.optString("showDate", "yes"));
        // Any value other than "no" (case-insensitive), including "false" or "0", keeps the flag
        // on.
        showSeconds = !"no".equalsIgnoreCase(o.optString("showSeconds", "yes"));
        // 12h/24h format: "format", falling back to "hourFormat". Default 24h.
        String fmt = o.optString("format", o.optString("hourFormat", "24"));
        // Only "12", or "12h" in any case, selects 12-hour time; every other value gives 24-hour.
        format12 = "12".equals(fmt) || "12h".equalsIgnoreCase(fmt);
        // Background color: hex takes precedence over the legacy theme key
        String hex = o.optString("themeColor", "").trim();
        // Only a literal '#' followed by exactly six hex digits is accepted; "#fff" or an alpha
        // form like "#ff183b5b" falls back to the theme lookup.
        if (!hex.matches("#[0-9a-fA-F]{6}")) {
            String theme = o.optString("theme", "navy").trim().toLowerCase(Locale.ROOT);
            hex = LEGADO.get(theme);
            // An unknown theme name uses the navy hex, the same colour as the field default.
            if (hex == null) hex = "#183b5b";
        }
        bg = Color.parseColor(hex);
        // Weighted channel sum in 0..1. For navy (24,59,91): (5.10 + 42.20 + 6.57)/255 ≈ 0.21,
        // below 0.48, so white text is used. A light background like sand gives a value above 0.48
        // and selects the dark slate foreground.
        double lum = (Color.red(bg) * 0.2126 + Color.green(bg) * 0.7152 + Color.blue(bg) * 0.0722) / 255.0;
        fg = lum < 0.48 ? Color.WHITE : Color.rgb(37, 52, 68);
        // 4 cities (world style): optional `cities` array (4
        // world zone IDs, render order); invalid/absent => defaults.
        JSONArray cities = o.optJSONArray("cities");
        if (cities != null) {
            // At most the first four entries are read; a shorter array replaces only the leading
            // slots.
            for (int i = 0; i < 4 && i < cities.length(); i++) {
                String tz = cities.optString(i, "");
                // Unknown IDs make TimeZone.getTimeZone return GMT, whose ID differs from the
                // input, so the equality test rejects misspelled zones and leaves that slot
                // unchanged.
                if (!tz.isEmpty() && java.util.TimeZone.getTimeZone(tz).getID().equals(tz)) {
                    cityIds[i] = tz;
                }
            }
        }
        // Redraws with the new settings even if the ticker is not running.
        invalidate();
    }

    /**
     * Starts the redraw loop only while attached; post() runs the ticker on the UI thread.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); running = true; post(ticker); }

    /**
     * Stops the loop before the superclass detaches: the flag covers a run that is already
     * executing, and removeCallbacks drops queued ones.
     */
    @Override protected void onDetachedFromWindow() { running = false; removeCallbacks(ticker); super.onDetachedFromWindow(); }

    /**
     * Self-rescheduling redraw loop; each run invalidates and then queues its next run.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!running) return;
            invalidate();
            // The sweep second hand (analog/world) redraws every 100ms;
            // the other styles redraw on each new second.
            boolean sweep = (style == ST_ANALOG || style == ST_WORLD) && showSeconds;
            long now = System.currentTimeMillis();
            // Non-sweep styles wait until the next whole second. At now%1000 = 200 the delay is
            // 800ms. At now%1000 = 950 the raw 50ms is raised to the 80ms floor, so the wakeup
            // lands just after the second boundary and no tight loop occurs.
            long delay = sweep ? 100L : Math.max(80L, 1000L - (now % 1000L));
            postDelayed(this, delay);
        }
    };

    // ---- Helpers ----

    // Legacy theme names mapped to their background hex.
    private static final Map<String, String> LEGADO = new HashMap<>();
    static {
        LEGADO.put("light", "#f7f8fa");
        LEGADO.put("dark", "#11151c");
        LEGADO.put("navy", "#183b5b");
        LEGADO.put("gray", "#69737f");
        LEGADO.put("sand", "#e8dfcf");
        LEGADO.put("red", "#c62828");
        LEGADO.put("orange", "#f28a3b");
        LEGADO.put("green", "#2e7d32");
        LEGADO.put("blue", "#1769aa");
    }

    /**
     * Zone IDs mapped to display names; cityName passes these names to Tr.tIn and falls back to
     * the ID's last path segment for unmapped zones.
     */
    private static final Map<String, String> CIDADES = new HashMap<>();
    static {
        CIDADES.put("America/New_York", "Nova York");
        CIDADES.put("Europe/London", "Londres");
        CIDADES.put("Asia/Tokyo", "Tóquio");
        CIDADES.put("Europe/Paris", "Paris");
        CIDADES.put("America/Los_Angeles", "Los Angeles");
        CIDADES.put("Europe/Lisbon", "Lisboa");
        CIDADES.put("Europe/Madrid", "Madri");
        CIDADES.put("Europe/Berlin", "Berlim");
        CIDADES.put("Asia/Dubai", "Dubai");
        CIDADES.put("Asia/Shanghai", "Xangai");
        CIDADES.put("Australia/Sydney", "Sydney");
        CIDADES.put("America/Argentina/Buenos_Aires", "Buenos Aires");
        // Note that the São Paulo zone is labelled with the capital's name rather than the zone's
        // own city.
        CIDADES.put("America/Sao_Paulo", "Brasília");
    }

    /**
     * Scales the colour's existing alpha by a, clamped to 0..1, and keeps RGB. Example: opaque
     * white with a = .92 gives alpha round(255 × .92) = 235.
     */
    private static int alpha(int c, float a) {
        a = Math.max(0f, Math.min(1f, a));
        return Color.argb(Math.round(Color.alpha(c) * a), Color.red(c), Color.green(c), Color.blue(c));
    }

    /**
     * Per-channel linear blend from a (t = 0) to b (t = 1); the result is always opaque, so any
     * alpha on the inputs is dropped.
     */
    private static int mix(int a, int b, float t) {
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** letterSpacing in em; tnum for tabular figures. */
    private float measure(String text, float size, Typeface tf, float emLs) {
        textPaint.setTypeface(tf);
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(emLs);
        // Tabular figures give every digit the same advance, so centred times keep the same width
        // and do not shift as digits change each second.
        textPaint.setFontFeatureSettings("tnum");
        return textPaint.measureText(text);
    }

    /** Draws text with a position anchor; returns the width. align: 0 left, 1 center, 2 right. */
    private float text(Canvas c, String text, float x, float y, float size, Typeface tf, int color, float emLs, int align) {
        // Measuring always happens, even with a null canvas; this lets the same layout code serve
        // both the measuring pass and the drawing pass.
        float w = measure(text, size, tf, emLs);
        if (c != null && text != null && !text.isEmpty()) {
            textPaint.setColor(color);
            // Example: with w = 200 and x = 500, centre alignment draws from 400, right alignment
            // from 300, and left alignment from 500.
            float dx = x + (align == 1 ? -w / 2f : align == 2 ? -w : 0f);
            c.drawText(text, dx, y, textPaint);
        }
        return w;
    }

    /** Word wrap by measured width. */
    private List<String> wrap(String text, float size, Typeface tf, float emLs, float maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String test = line.length() == 0 ? word : line + " " + word;
            // A word is pushed to a new line only when the line already holds text, so a single
            // word wider than maxWidth still gets its own line instead of being dropped.
            if (line.length() > 0 && measure(test, size, tf, emLs) > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        // Widow fix ("…, 2026" / "de 2026") only for 2-line blocks.
        if (lines.size() == 2) {
            String[] words0 = lines.get(0).split(" ");
            String[] words1 = lines.get(1).split(" ");
            if (words1.length == 1 && words0.length > 2) {
                String moved = words0[words0.length - 1];
                // Cuts the moved word and the single space before it; this relies on words being
                // joined with exactly one space above.
                String newLine0 = lines.get(0).substring(0, lines.get(0).length() - moved.length() - 1);
                String newLine1 = moved + " " + lines.get(1);
                if (measure(newLine1, size, tf, emLs) <= maxWidth) {
                    lines.set(0, newLine0);
                    lines.set(1, newLine1);
                }
            }
        }
        return lines;
    }

    /**
     * Builds the time from the given zone's current calendar. In 12h mode, hour 0 becomes 12 and
     * hour 13 becomes 1. No AM/PM marker is added, and Locale.US keeps the digits ASCII whatever
     * the display locale.
     */
    private String hhmm(java.util.TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        int h = c.get(Calendar.HOUR_OF_DAY);
        if (format12) {
            h = h % 12;
            if (h == 0) h = 12;
        }
        // Zero-padded to two digits each, so the string is always five characters, e.g. "07:05".
        return String.format(java.util.Locale.US, "%02d:%02d", h, c.get(Calendar.MINUTE));
    }

    private String secondsText(java.util.TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        return String.format(java.util.Locale.US, "%02d", c.get(Calendar.SECOND));
    }

    /**
     * Formats the current instant in the given zone with the display locale; a new formatter is
     * built on each call.
     */
    private String fmt(String skeleton, java.util.TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(skeleton, loc);
        f.setTimeZone(tz);
        return f.format(new Date());
    }

    private String dateFull() { return dateFull(mainTz); }

    /** Long date for the date line (weekday, DD de month de YYYY in Portuguese). */
    private String dateFull(java.util.TimeZone tz) {
        String s;
        // Portuguese uses a fixed long pattern; other languages ask Android for the locale's best
        // ordering of weekday, day, month and year.
        if ("pt".equals(lang)) s = fmt("EEEE, dd 'de' MMMM 'de' yyyy", tz);
        else s = fmt(DateFormat.getBestDateTimePattern(loc, "EEEEddMMMMyyyy"), tz);
        // The result is lower-cased in the display locale except when lang is "de".
        return "de".equals(lang) ? s : s.toLowerCase(loc);
    }

    /** Label above the main time: the zone's city, or the Brazil label. */
    private String eyebrowMain() {
        // Label above the main time, built from the main zone's ID.
        String tz = mainTz.getID();
        // Brazilian IANA zones (America/Sao_Paulo, America/Fortaleza,
        // America/Bahia, America/Manaus, America/Recife, etc.) all show
        // "BRASÍLIA · BRASIL".
        boolean isBrz = tz.equals("America/Sao_Paulo")
            || tz.startsWith("America/Fortaleza")
            || tz.equals("America/Bahia")
            || tz.equals("America/Manaus")
            || tz.equals("America/Recife")
            || tz.equals("America/Belem")
            || tz.equals("America/Cuiaba")
            || tz.equals("America/Campo_Grande")
            || tz.equals("America/Maceio")
            || tz.equals("America/Porto_Velho")
            || tz.equals("America/Rio_Branco")
            || tz.equals("America/Araguaina");
        // Every listed Brazilian zone shares one label, passed through Tr.tIn with the current
        // lang.
        if (isBrz) return Tr.tIn(getContext(), lang, "BRASÍLIA · BRASIL");
        int s = tz.lastIndexOf('/');
        // Other zones show their last path segment upper-cased: "America/New_York" gives "NEW
        // YORK", and an ID with no slash is used whole.
        return (s >= 0 ? tz.substring(s + 1) : tz).replace('_', ' ').toUpperCase(loc);
    }

    private String cityName(String tz) {
        String name = CIDADES.get(tz);
        // A mapped zone's name goes through Tr.tIn; an unmapped one keeps its English segment,
        // e.g. "Asia/Kolkata" gives "Kolkata", not upper-cased.
        if (name != null) return Tr.tIn(getContext(), lang, name);
        int s = tz.lastIndexOf('/');
        String base = s >= 0 ? tz.substring(s + 1) : tz;
        return base.replace('_', ' ');
    }

    // ---- Draw ----

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Skips drawing before layout has given the view a size.
        if (w <= 0 || h <= 0) return;
        float r = (float) w / h;
        // A ratio between 0.89 and 0.90 is neither tall nor square, so it uses the wide layout.
        boolean square = r >= 0.90f && r <= 1.10f;
        // Aspect below 0.89 counts as portrait ("tall"); 0.9-1.1 as square.
        boolean tall = r < 0.89f;
        float refH = tall ? 158f : 56.25f; // reference height per 100 width units
        // Scale is pixels per design unit, fitting 100 units across and refH units down. At
        // 1920×1080 (wide) this is min(19.2, 19.2) = 19.2. At 1080×1920 (tall) it is min(10.8,
        // 12.15) = 10.8.
        float scale = Math.min(w / 100f, h / refH);

        drawBackground(canvas, w, h);
        // Measuring pass: a null canvas makes text() and the shape calls draw nothing while
        // heights still add up.
        float contentH = block(null, w, h, scale, tall, square, 0);
        // If the block exceeds the visual safe area (94% of the height),
        // uniform downscale.
        float safe = h * 0.94f;
        // Example: content 1100px on a 1080px screen exceeds the safe 1015.2px, so scale is
        // multiplied by about 0.923. Text widths do not scale exactly linearly, so the block is
        // measured again below.
        if (contentH > safe && contentH > 0) scale *= safe / contentH;
        contentH = block(null, w, h, scale, tall, square, 0);
        // The drawing pass uses the re-measured height to centre the block vertically.
        block(canvas, w, h, scale, tall, square, (h - contentH) / 2f);
    }

    private void drawBackground(Canvas c, int w, int h) {
        // Clears any shader left from the last frame before the flat fill.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bg);
        c.drawRect(0, 0, w, h, paint);
        if (style == ST_MINIMAL) {
            // Minimal style overlays a radial glow centred up and to the left; it runs from a
            // lightened background through the base colour to a darkened edge.
            paint.setShader(new RadialGradient(w * 0.3f, h * 0.2f, Math.max(w, h) * 1.2f,
                    new int[]{mix(bg, Color.WHITE, 0.2f), bg, mix(bg, Color.BLACK, 0.22f)},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            // Resetting here matters because later fills share this Paint.
            paint.setShader(null);
        } else if (style == ST_CAL) {
            // Calendar style overlays a diagonal gradient from a lighter to a darker shade of the
            // background.
            paint.setShader(new LinearGradient(0, 0, w, h,
                    mix(bg, Color.WHITE, 0.14f), mix(bg, Color.BLACK, 0.2f), Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
    }

    /** Draws/measures the block of centered lines. Returns height. */
    private float block(Canvas c, int cw, int ch, float s, boolean tall, boolean square, float y) {
        switch (style) {
            case ST_ANALOG:  return drawAnalog(c, cw, s, square, tall, y);
            case ST_WORLD:   return drawWorld(c, cw, s, square, tall, y);
            case ST_MINIMAL: return drawMinimal(c, cw, s, square, tall, y);
            case ST_CAL:     return drawCalendar(c, cw, s, square, tall, y);
            default:         return drawDigital(c, cw, s, square, tall, y);
        }
    }

    // ---- Estilo Digital ----

    private float drawDigital(Canvas c, int w, float s, boolean square, boolean tall, float y) {
        // pick() takes sizes in wide, square, tall order; every font size is in design units times
        // the scale s.
        float eyebrow = pick(square, tall, 1.6f, 2.1f, 3.0f) * s;
        float dateFs = pick(square, tall, 2.5f, 3.1f, 4.2f) * s;
        float timeFs = pick(square, tall, 16f, 21f, 29f) * s;
        float cx = w / 2f, yy = y;
        float lineEb = eyebrow * 1.2f;
        // The baseline is set at the middle of a 1.2×size line plus 0.36×size, which roughly
        // centres the glyphs in that line. The same pattern recurs in all styles.
        text(c, eyebrowMain(), cx, yy + lineEb / 2f + eyebrow * 0.36f, eyebrow, tfBold, alpha(fg, .92f), .16f, 1);
        yy += lineEb + 0.22f * timeFs;
        float lineH = timeFs * 0.72f;
        String hhmm = hhmm(mainTz), sec = secondsText(mainTz);
        // Negative letter spacing tightens the large digits; the width must be measured with the
        // same spacing used to draw, or the pair centring drifts.
        float wHh = measure(hhmm, timeFs, tfMedium, -.055f);
        float secFs = timeFs * 0.30f;
        float wSec = showSeconds ? measure(sec, secFs, tfRegular, 0f) : 0f;
        // hh:mm and seconds are centered together as one pair.
        float gap = showSeconds ? timeFs * 0.05f : 0f;
        float tw = wHh + gap + wSec, x0 = cx - tw / 2f;
        text(c, hhmm, x0, yy + lineH, timeFs, tfMedium, fg, -.055f, 0);
        if (showSeconds)
            text(c, sec, x0 + wHh + gap, yy + lineH - timeFs * 0.05f, secFs, tfRegular, fg, 0f, 0);
        yy += lineH + 0.26f * timeFs;
        // The red rule is at least 2px tall so it stays visible at small scales, and it is
        // 1.3×timeFs wide.
        float rh = Math.max(2f, 0.03f * timeFs), rw = timeFs * 1.3f;
        if (c != null) { paint.setColor(RED); c.drawRect(cx - rw / 2f, yy, cx + rw / 2f, yy + rh, paint); }
        yy += rh;
        if (showDate) {
            yy += timeFs * 0.20f;
            float lineD = dateFs * 1.3f;
            // The date wraps at 86% of the view width and each line is centred; the wrapped line
            // count feeds into the returned height.
            for (String ln : wrap(dateFull(), dateFs, tfRegular, 0f, w * 0.86f)) {
                text(c, ln, cx, yy + lineD / 2f + dateFs * 0.36f, dateFs, tfRegular, alpha(fg, .86f), 0f, 1);
                yy += lineD;
            }
        }
        // Height is the total advance from the starting y, matching what onDraw centres.
        return yy - y;
    }

    // ---- Estilo Minimal ----

    private float drawMinimal(Canvas c, int w, float s, boolean square, boolean tall, float y) {
        float eyebrow = pick(square, tall, 1.6f, 2.1f, 3.0f) * s;
        float dateFs = pick(square, tall, 2.5f, 3.1f, 4.2f) * s;
        float timeFs = pick(square, tall, 21f, 24f, 30f) * s;
        float cx = w / 2f, yy = y;
        float lineEb = eyebrow * 1.2f;
        // Unlike digital, the eyebrow here uses wider letter spacing and sits closer to the time.
        text(c, eyebrowMain(), cx, yy + lineEb / 2f + eyebrow * 0.36f, eyebrow, tfBold, alpha(fg, .92f), .34f, 1);
        yy += lineEb + 0.08f * timeFs;
        float lineH = timeFs * 0.72f;
        String hhmm = hhmm(mainTz), sec = secondsText(mainTz);
        float wHh = measure(hhmm, timeFs, tfThin, -.03f);
        float secFs = timeFs * 0.24f;
        float wSec = showSeconds ? measure(sec, secFs, tfThin, 0f) : 0f;
        float gap = showSeconds ? timeFs * 0.05f : 0f;
        float tw = wHh + gap + wSec, x0 = cx - tw / 2f;
        text(c, hhmm, x0, yy + lineH, timeFs, tfThin, fg, -.03f, 0);
        if (showSeconds)
            text(c, sec, x0 + wHh + gap, yy + lineH - timeFs * 0.12f, secFs, tfThin, alpha(fg, .8f), 0f, 0);
        yy += lineH + 0.10f * timeFs;
        if (showDate) {
            float lineD = dateFs * 1.3f;
            // The date is wrapped and drawn with the same thin face and .04 spacing, so wrapped
            // widths match what is drawn.
            for (String ln : wrap(dateFull(), dateFs, tfThin, .04f, w * 0.86f)) {
                text(c, ln, cx, yy + lineD / 2f + dateFs * 0.36f, dateFs, tfThin, alpha(fg, .9f), .04f, 1);
                yy += lineD;
            }
        }
        return yy - y;
    }

    // ---- Estilo Calendar ----

    private float drawCalendar(Canvas c, int w, float s, boolean square, boolean tall, float y) {
        // Calendar layout: a large day number beside (wide or square) or above (tall) a red rule
        // and an info block. Without the date it shows only a big time.
        float eyebrow = pick(square, tall, 1.6f, 2.1f, 3.0f) * s;
        float dayFs = pick(square, tall, 30f, 27f, 52f) * s;
        float monthFs = pick(square, tall, 5.0f, 4.6f, 8.0f) * s;
        float wkdFs = pick(square, tall, 2.8f, 2.6f, 4.2f) * s;
        float timeFs = pick(square, tall, 9.0f, 8.5f, 15f) * s;
        float gap = pick(square, tall, 6.0f, 6.0f, 5.0f) * s;
        float cx = w / 2f;
        String day = fmt("d", mainTz);
        String month = fmt("MMMM", mainTz).toUpperCase(loc);
        String wkd = fmt("EEEE", mainTz).toUpperCase(loc);
        String hhmm = hhmm(mainTz), sec = secondsText(mainTz);
        String eb = eyebrowMain();

        // Info block hh:mm/seconds/date/wkd/month/eyebrow (shared vertically/horizontally)
        float calH = 0f, calW = 0f;
        float wHh = measure(hhmm, timeFs, tfThin, -.02f);
        // The seconds width includes its 0.08×timeFs gap, so wTime covers the whole pair.
        float wSecCal = showSeconds ? measure(sec, timeFs * 0.30f, tfThin, 0f) + timeFs * 0.08f : 0f;
        float wTime = wHh + wSecCal;
        if (showDate) {
            // calH must equal the advances made inside drawCalInfo: month line, 0.14 month,
            // weekday line, 0.5 month, time line, 0.22 time, eyebrow line. Changing the spacing
            // there requires the same change here and in the tall branch.
            calH = monthFs * 1.05f + .14f * monthFs + wkdFs * 1.2f + .5f * monthFs + timeFs * 0.72f
                    + .22f * timeFs + eyebrow * 1.2f;
            // The info block is as wide as its widest line among month, weekday, time pair and
            // eyebrow.
            calW = Math.max(Math.max(measure(month, monthFs, tfBold, .12f), measure(wkd, wkdFs, tfRegular, .08f)),
                    Math.max(wTime, measure(eb, eyebrow, tfBold, .16f)));
        } else {
            // Without the date, only a larger hh:mm/seconds pair is drawn,
            // centered on its own width, with the eyebrow below it.
            float bigTimeFs = timeFs * 1.9f;
            float bigLineH = bigTimeFs * 0.72f;
            float secSz = bigTimeFs * 0.30f;
            float bigWHh = measure(hhmm, bigTimeFs, tfThin, -.02f);
            float bigWSec = showSeconds
                    ? measure(sec, secSz, tfThin, 0f) + bigTimeFs * 0.08f : 0f;
            float tw = bigWHh + bigWSec, x0 = cx - tw / 2f;
            text(c, hhmm, x0, y + bigLineH, bigTimeFs, tfThin, fg, -.02f, 0);
            if (showSeconds)
                text(c, sec, x0 + bigWHh + bigWSec - measure(sec, secSz, tfThin, 0f),
                        y + bigLineH - bigTimeFs * 0.08f, secSz, tfThin, alpha(fg, .8f), 0f, 0);
            // Eyebrow ("BRASÍLIA · BRASIL") below the hh:mm.
            float bigEb = y + bigLineH + timeFs * 0.40f;
            text(c, eb, cx, bigEb + eyebrow * 1.2f / 2f + eyebrow * 0.36f, eyebrow, tfBold, alpha(fg, .92f), .16f, 1);
            // Returns early: none of the rule, day number or info block is drawn in this case.
            return bigEb + eyebrow * 1.2f - y;
        }
        // The rule is at least 2px thick and otherwise scales with the day size.
        float ruleH = Math.max(2f, 0.008f * dayFs * 2f);
        float total;
        if (!tall) {
            float gapD = 0.13f * dayFs, gapLine = 0.17f * dayFs;
            // Row width: day number, gap, rule, gap, info block; x0 centres this whole row.
            float totalW = measure(day, dayFs, tfThin, -.04f) + gapLine + ruleH + gapD + calW;
            float x0 = cx - totalW / 2f;
            // The day glyph height (0.72×dayFs) and the info height are each centred within the
            // taller of the two.
            float rowH = Math.max(dayFs * 0.72f, calH);
            text(c, day, x0, y + (rowH - dayFs * 0.72f) / 2f + dayFs * 0.72f, dayFs, tfThin, fg, -.04f, 0);
            float lx = x0 + measure(day, dayFs, tfThin, -.04f) + gapLine;
            float ly = y + (rowH - calH) / 2f;
            if (c != null) { paint.setColor(RED); c.drawRect(lx, ly, lx + ruleH, ly + calH, paint); }
            // The info block starts right after the rule and is left-aligned (align 0).
            drawCalInfo(c, lx + ruleH + gapD, ly, 0, month, wkd, hhmm, sec, eb, monthFs, wkdFs, timeFs, eyebrow, tfBold);
            total = rowH;
        } else {
            // Stacked: day number centered on top, then the rule, then the info block.
            float dayAdv = dayFs * 0.72f;
            float lineM = monthFs * 1.05f, lineW = wkdFs * 1.2f, lineT = timeFs * 0.72f, lineE = eyebrow * 1.2f;
            // This height repeats calH's sum so the returned total covers the info block drawn
            // below.
            float h = lineM + .14f * monthFs + lineW + .5f * monthFs + lineT + .22f * timeFs + lineE;
            float topGap = gap * 1.2f, midGap = gap * 1.1f;
            text(c, day, cx, y + dayAdv, dayFs, tfThin, fg, -.04f, 1);
            float ruleY = y + dayAdv + topGap;
            float ruleW = Math.max(calW, w * 0f);
            if (c != null) { paint.setColor(RED); c.drawRect(cx - ruleW / 2f, ruleY, cx + ruleW / 2f, ruleY + ruleH, paint); }
            float infoTop = ruleY + ruleH + midGap;
            drawCalInfo(c, cx, infoTop, 1, month, wkd, hhmm, sec, eb, monthFs, wkdFs, timeFs, eyebrow, tfBold);
            // Total runs from y to the bottom of the info block, which includes the day, both gaps
            // and the rule.
            total = infoTop + h - y;
        }
        return total;
    }

    /** Calendar info block: month/wkd/eyebrow + pair hh:mm/seconds. */
    private void drawCalInfo(Canvas c, float cx, float top, int align, String month, String wkd, String hhmm,
                             String sec, String eb, float monthFs, float wkdFs, float timeFs, float eyebrow,
                             Typeface tfB) {
        // cx is the left edge when align is 0 and the centre when align is 1; month, weekday and
        // eyebrow pass align straight to text().
        float lineM = monthFs * 1.05f, lineW = wkdFs * 1.2f, lineT = timeFs * 0.72f, lineE = eyebrow * 1.2f;
        text(c, month, cx, top + lineM / 2f + monthFs * 0.36f, monthFs, tfB, fg, .12f, align);
        top += lineM + .14f * monthFs;
        text(c, wkd, cx, top + lineW / 2f + wkdFs * 0.36f, wkdFs, tfRegular, alpha(fg, .82f), .08f, align);
        top += lineW + .5f * monthFs;
        // hh:mm and seconds are laid out as one pair; when centered,
        // the whole pair is centered.
        float secSz = timeFs * 0.30f;
        float wHh = measure(hhmm, timeFs, tfThin, -.02f);
        float wSec = showSeconds ? measure(sec, secSz, tfThin, 0f) : 0f;
        float gap = showSeconds ? timeFs * 0.08f : 0f;
        // The time pair is always drawn left-aligned from tx0, so centring is done here by
        // shifting by half the pair's width.
        float tx0 = (align == 1) ? cx - (wHh + gap + wSec) / 2f : cx;
        float base = top + lineT;
        text(c, hhmm, tx0, base, timeFs, tfThin, fg, -.02f, 0);
        if (showSeconds)
            text(c, sec, tx0 + wHh + gap, base - timeFs * 0.08f, secSz, tfThin, alpha(fg, .8f), 0f, 0);
        top += lineT + .22f * timeFs;
        text(c, eb, cx, top + lineE / 2f + eyebrow * 0.36f, eyebrow, tfB, alpha(fg, .92f), .16f, align);
    }

    // ---- Estilo Analog ----

    private float drawAnalog(Canvas c, int w, float s, boolean square, boolean tall, float y) {
        float eyebrow = pick(square, tall, 1.6f, 2.1f, 3.0f) * s;
        float dateFs = pick(square, tall, 2.5f, 3.1f, 4.2f) * s;
        float timeFs = pick(square, tall, 10.5f, 13f, 21f) * s;
        // Dial diameter in design units, scaled like the fonts.
        float dialD = pick(square, tall, 34f, 32f, 62f) * s;
        float gap = pick(square, tall, 6.0f, 6.0f, 5.0f) * s;
        float cx = w / 2f, yy = y;
        // The seconds line gets a trailing " s" suffix, unlike the other styles.
        String hhmm = hhmm(mainTz), sec = secondsText(mainTz) + " s";
        float lineT = timeFs * 0.72f;
        // Wide layouts give the text column 3.2×timeFs beside the dial; tall layouts use 92% of
        // the width under it.
        float infoW = tall ? w * 0.92f : timeFs * 3.2f;
        List<String> lines = showDate ? wrap(dateFull(), dateFs, tfRegular, 0f, infoW) : new ArrayList<String>();
        // infoH must repeat drawAnalogCopy's advances (eyebrow, time, optional seconds line,
        // optional rule and date lines), or the block is mis-centred and mis-measured.
        float infoH = eyebrow * 1.2f + .16f * timeFs + lineT;
        if (showSeconds) infoH += .08f * timeFs + .32f * timeFs * 1.2f;
        if (showDate) infoH += .30f * timeFs + Math.max(2f, .03f * timeFs) + .24f * timeFs + lines.size() * dateFs * 1.3f;

        if (!tall) {
            float gapCol = gap * 1.3f;
            float totalH = Math.max(dialD, infoH);
            float startX = cx - (dialD + gapCol + infoW) / 2f;
            // The dial and the text column are each vertically centred within the taller of the
            // two.
            float dcx = startX + dialD / 2f, dcy = y + (totalH - dialD) / 2f + dialD / 2f;
            drawFace(c, dcx, dcy, dialD / 2f, mainTz, true);
            drawAnalogCopy(c, startX + dialD + gapCol, y + (totalH - infoH) / 2f, 0, hhmm, sec, lines, eyebrow, dateFs, timeFs, infoW);
            return totalH;
        }
        float hR = dialD / 2f;
        drawFace(c, cx, y + hR, hR, mainTz, true);
        yy += dialD + gap * 1.2f;
        drawAnalogCopy(c, cx, yy, 1, hhmm, sec, lines, eyebrow, dateFs, timeFs, infoW);
        // Tall height: dial, gap of 1.2×gap, then the text column.
        return yy + infoH - y;
    }

    private void drawAnalogCopy(Canvas c, float cx, float top, int align, String hhmm, String sec, List<String> lines,
                                float eyebrow, float dateFs, float timeFs, float infoW) {
        float lineEb = eyebrow * 1.2f, lineT = timeFs * 0.72f;
        text(c, eyebrowMain(), cx, top + lineEb / 2f + eyebrow * 0.36f, eyebrow, tfBold, alpha(fg, .92f), .16f, align);
        // The time baseline sits one time-line height below the eyebrow plus 0.16×timeFs.
        top += lineEb + .16f * timeFs;
        top += lineT;
        text(c, hhmm, cx, top, timeFs, tfMedium, fg, -.055f, align);
        if (showSeconds) {
            top += .08f * timeFs;
            float secFs = timeFs * 0.32f, lineS = secFs * 1.2f;
            text(c, sec, cx, top + lineS / 2f + secFs * 0.36f, secFs, tfRegular, alpha(fg, .86f), 0f, align);
            top += lineS;
        }
        if (showDate) {
            top += .30f * timeFs;
            float ruleH = Math.max(2f, .03f * timeFs), ruleW = 1.1f * timeFs;
            if (c != null) {
                paint.setColor(RED);
                // A centred block centres the rule on cx; otherwise the rule starts at cx as a
                // left edge.
                float lx = (align == 1) ? cx - ruleW / 2f : cx;
                c.drawRect(lx, top, lx + ruleW, top + ruleH, paint);
            }
            top += ruleH + .24f * timeFs;
            float lineD = dateFs * 1.3f;
            for (String ln : lines) {
                text(c, ln, cx, top + lineD / 2f + dateFs * 0.36f, dateFs, tfRegular, alpha(fg, .86f), 0f, align);
                top += lineD;
            }
        }
    }

    /** Analog clock face: ticks, hands and sweep second hand. */
    private void drawFace(Canvas c, float cx, float cy, float r, java.util.TimeZone tz, boolean second) {
        // Nothing is drawn during the measuring pass; callers account for the dial size
        // themselves.
        if (c == null) return;
        float sw = Math.max(1.5f, 0.012f * r);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(alpha(fg, .04f));
        c.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        paint.setColor(alpha(fg, .55f));
        c.drawCircle(cx, cy, r, paint);
        // cardinal ticks
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(alpha(fg, .6f));
        paint.setStrokeWidth(Math.max(2f, 0.024f * r));
        for (int i = 0; i < 4; i++) {
            // Four ticks at 12, 3, 6 and 9 o'clock; -90° puts the first at the top because canvas
            // y grows downward.
            double ang = Math.toRadians(-90 + i * 90);
            c.drawLine(cx + (float) Math.cos(ang) * r * .82f, cy + (float) Math.sin(ang) * r * .82f,
                    cx + (float) Math.cos(ang) * r * .90f, cy + (float) Math.sin(ang) * r * .90f, paint);
        }
        Calendar cal = Calendar.getInstance(tz);
        float ms = cal.get(Calendar.MILLISECOND) / 1000f;
        // Milliseconds are added only when seconds are shown, which makes the second hand sweep;
        // otherwise it jumps once per second.
        float sec = cal.get(Calendar.SECOND) + (showSeconds ? ms : 0f);
        float min = cal.get(Calendar.MINUTE) + sec / 60f;
        // Each hand includes the fraction of the next unit. At 3:30:00 the minute is 30.0 and the
        // hour 3.5, giving 105° for the hour hand and 180° for the minute hand.
        float hr = cal.get(Calendar.HOUR) % 12 + min / 60f;
        hand(c, cx, cy, r * .50f, hr * 30f, Math.max(3f, 0.034f * r), alpha(fg, 1f));
        hand(c, cx, cy, r * .68f, min * 6f, Math.max(2.4f, 0.021f * r), alpha(fg, .92f));
        // All callers in this view pass true, so the red second hand is drawn even when
        // showSeconds is off; it then moves in whole-second steps.
        if (second) hand(c, cx, cy, r * .76f, sec * 6f, Math.max(1.8f, 0.013f * r), RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RED);
        // The red hub is drawn last so it covers the joined ends of the hands.
        c.drawCircle(cx, cy, Math.max(3f, 0.035f * r), paint);
    }

    private void hand(Canvas c, float cx, float cy, float len, float deg, float sw, int color) {
        // Clock degrees run clockwise from 12, so 90 is subtracted: 0° gives cos 0 and sin -1, a
        // line straight up.
        double a = Math.toRadians(deg - 90);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(sw);
        paint.setColor(color);
        c.drawLine(cx, cy, cx + (float) Math.cos(a) * len, cy + (float) Math.sin(a) * len, paint);
    }

    // ---- Estilo World (4 cidades) ----

    private float drawWorld(Canvas c, int w, float s, boolean square, boolean tall, float y) {
        float eyebrow = pick(square, tall, 1.6f, 2.1f, 3.0f) * s;
        float dateFs = pick(square, tall, 2.5f, 3.1f, 4.2f) * s;
        float timeFs = pick(square, tall, 8.2f, 10f, 22f) * s;
        float dialD = pick(square, tall, 11.5f, 11f, 28f) * s;
        float cityFs = pick(square, tall, 1.9f, 2.3f, 3.6f) * s;
        float timeCFs = pick(square, tall, 2.2f, 2.6f, 4.3f) * s;
        float gap = pick(square, tall, 6.0f, 6.0f, 5.0f) * s;
        float cx = w / 2f, yy = y;
        // Cards fill the width minus a 0.85×gap padding on each side.
        float pad = gap * .85f, innerW = w - pad * 2;
        // Square and tall screens use a 2×2 grid; wide screens put all four cards in one row.
        int cols = (square || tall) ? 2 : 4;
        float colGap = gap * (cols == 2 ? .6f : .4f);
        float cardW = (innerW - (cols - 1) * colGap) / cols;

        float lineEb = eyebrow * 1.2f;
        // The reference label is fixed; it is passed through Tr.tIn like the other labels.
        text(c, Tr.tIn(getContext(), lang, "BRASIL · REFERÊNCIA"), cx, yy + lineEb / 2f + eyebrow * 0.36f, eyebrow, tfBold, alpha(fg, .92f), .16f, 1);
        // Reference city just below the eyebrow, above the main hh:mm.
        float refFs = timeFs * 0.42f, refTop = yy + lineEb + timeFs * 0.08f, lineRef = refFs * 1.2f;
        text(c, Tr.tIn(getContext(), lang, "Brasília"), cx, refTop + lineRef / 2f + refFs * 0.36f, refFs, tfRegular, fg, 0f, 1);
        // hh:mm + seconds pair, centered on the pair's own width, in the Brasília reference zone.
        yy = refTop + lineRef + timeFs * 0.12f;
        float lineT = timeFs * 0.72f;
        // The large time uses the São Paulo zone, looked up via Tz.get, regardless of mainTz.
        java.util.TimeZone refTz = Tz.get(getContext(), "America/Sao_Paulo");
        String hhmm = hhmm(refTz), sec = secondsText(refTz);
        float wHh = measure(hhmm, timeFs, tfMedium, -.055f);
        float secFs = timeFs * 0.30f;
        float wSec = showSeconds ? measure(sec, secFs, tfRegular, 0f) : 0f;
        float gap2 = showSeconds ? timeFs * 0.05f : 0f;
        float tx = cx - (wHh + gap2 + wSec) / 2f;
        text(c, hhmm, tx, yy + lineT, timeFs, tfMedium, fg, -.055f, 0);
        if (showSeconds)
            text(c, sec, tx + wHh + gap2, yy + lineT - timeFs * 0.06f, secFs, tfRegular, fg, 0f, 0);
        yy += lineT;
        // Date below the hh:mm, wrapped at the full inner width.
        if (showDate) {
            yy += timeFs * 0.12f;
            float lineD = dateFs * 1.3f;
            // The date is built for the reference zone, so it matches the large time rather than
            // the device zone.
            for (String ln : wrap(dateFull(refTz), dateFs, tfRegular, 0f, innerW)) {
                text(c, ln, cx, yy + lineD / 2f + dateFs * 0.36f, dateFs, tfRegular, alpha(fg, .86f), 0f, 1);
                yy += lineD;
            }
        }
        yy += gap * .5f; // space before the divider
        // The divider is at least 1px tall.
        float lineH = Math.max(1f, s * .12f);
        if (c != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(alpha(fg, .16f));
            c.drawRect(pad, yy, w - pad, yy + lineH, paint);
        }
        // space between divider and cards
        yy += gap * .5f;

        // Card height: padding above and below, dial, city name and time.
        float cellH = dialD * .12f * 2f + dialD + 0.08f * dialD
                    + cityFs * 1.2f + 0.08f * dialD + timeCFs * 1.2f;
        for (int i = 0; i < 4; i++) {
            // Example with cols = 2: card 3 gets col 1 and row 1. With cols = 4 every card stays
            // in row 0.
            int col = i % cols, row = i / cols;
            float cardX = pad + col * (cardW + colGap);
            // Rows are separated by the same gap as columns.
            float cardY = yy + row * (cellH + colGap);
            if (c != null) {
                // card background
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(alpha(fg, .07f));
                rect.set(cardX, cardY, cardX + cardW, cardY + cellH);
                float rad = dialD * .12f;
                c.drawRoundRect(rect, rad, rad, paint);
            }
            java.util.TimeZone ctz = Tz.get(getContext(), cityIds[i]);
            float ccx = cardX + cardW / 2f, dcy = cardY + dialD * .12f + dialD / 2f;
            // The dial's top sits 0.12×dialD below the card top, matching the padding counted in
            // cellH.
            drawFace(c, ccx, dcy, dialD / 2f, ctz, true);
            // city name and time below the dial, each separated by 0.08*dialD
            float nameTop = dcy + dialD / 2f + 0.08f * dialD;
            text(c, cityName(cityIds[i]), ccx, nameTop + cityFs * 1.2f / 2f + cityFs * 0.36f, cityFs, tfRegular, fg, 0f, 1);
            text(c, hhmm(ctz), ccx, nameTop + cityFs * 1.2f + 0.08f * dialD + timeCFs * 1.2f / 2f + timeCFs * 0.36f,
                    timeCFs, tfRegular, alpha(fg, .86f), 0f, 1);
        }
        // Ceiling of 4/cols: 1 row for 4 columns, 2 rows for 2 columns.
        int rows = (4 + cols - 1) / cols;
        // Height covers the header and divider, every card row, and the gaps between rows.
        return (yy - y) + rows * cellH + (rows - 1) * colGap;
    }

    /**
     * Tall wins over square; a wide layout is used only when neither flag is set.
     */
    private float pick(boolean square, boolean tall, float wide, float squareSize, float tallSize) {
        return tall ? tallSize : (square ? squareSize : wide);
    }
}
