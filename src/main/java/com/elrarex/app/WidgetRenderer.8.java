package com.elrarex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WidgetRenderer {

    private final Activity activity;
    private final FrameLayout host;
    private final FrameLayout overlay;

    /**
     * 0 means unset, and responsiveSpec() then uses measured view sizes.
     */
    private int logicalCanvasWidth = 0;
    private int logicalCanvasHeight = 0;

    /**
     * Falls back from the logical canvas to the overlay, then the host, then the display. Views
     * report 0 before layout, so the result is never below 1×1 and callers can divide by it.
     */
    private ResponsiveSpec responsiveSpec() {
        int w = logicalCanvasWidth, h = logicalCanvasHeight;
        if (w < 1 || h < 1) { w = overlay.getWidth(); h = overlay.getHeight(); }
        if (w < 1 || h < 1) { w = host.getWidth(); h = host.getHeight(); }
        if (w < 1 || h < 1) {
            final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w = Math.max(1, dm.widthPixels);
            h = Math.max(1, dm.heightPixels);
        }
        return new ResponsiveSpec(w, h);
    }

    /**
     * Example: 1920 wide at 25% gives 480 px. Negative percentages give 0.
     */
    private int pctW(ResponsiveSpec s, float pct) { return Math.max(0, Math.round(s.width * pct / 100f)); }
    private int pctH(ResponsiveSpec s, float pct) { return Math.max(0, Math.round(s.height * pct / 100f)); }

    private float responsiveSp(float base, ResponsiveSpec s, float portraitFactor, float squareFactor, float ultrawideFactor) {
        float r = 1f;
        if (s.portrait) r = portraitFactor; else if (s.square) r = squareFactor; else if (s.ultrawide) r = ultrawideFactor;
        // Only the first matching shape factor applies, checked as portrait, square, then
        // ultrawide. The result stays between 0.58× and 1.55× of base.
        return clampFloat(base * s.areaScale * r, base * 0.58f, base * 1.55f);
    }

    private static float clampFloat(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }

    private String newsCompleteSentenceExcerpt(String text, int maxChars) {
        if (text == null) return "";
        final String cleaned = text.trim().replaceAll("\\s+", " ");
        if (cleaned.isEmpty()) return "";
        // A terminator counts only when followed by whitespace or the end of the text, so "3.5" or
        // "v1.2" does not split a sentence. Any trailing fragment after the last terminator is
        // dropped.
        final Matcher matcher = Pattern.compile(".+?[.!?](?=\\s|$)").matcher(cleaned);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final String sentence = matcher.group().trim();
            if (sentence.isEmpty()) continue;
            // The first sentence is always kept, even when it alone exceeds maxChars. Later
            // sentences are added only if they fit with their joining space. Example: "A b. C d."
            // with maxChars 8 gives "A b.", because 4 + 1 + 4 = 9.
            if (out.length() == 0) {
                out.append(sentence);
                if (out.length() >= maxChars) break;
                continue;
            }
            if (out.length() + 1 + sentence.length() <= maxChars) out.append(" ").append(sentence);
            else break;
        }
        // No terminator anywhere means no match, so the whole cleaned text is returned without
        // applying maxChars.
        if (out.length() == 0) return cleaned;
        return out.toString().trim();
    }

    private void configureNewsCategoryResponsive(TextView view) {
        if (view == null) return;
        final ResponsiveSpec s = responsiveSpec();
        // Uses the shorter edge. For 1080 in the default shape, text is 1080 × 0.0295 = 31.9 px,
        // clamped to 20–42 px, and horizontal padding is 23 px.
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float categoryScale = s.portrait ? 0.92f : s.square ? 0.96f : s.ultrawide ? 1.06f : 1f;
        final float textPx = Math.max(20f, Math.min(42f, side * 0.0295f * categoryScale));
        final int padX = Math.max(14, Math.round(side * 0.021f * categoryScale));
        final int padY = Math.max(7, Math.round(side * 0.009f * categoryScale));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        view.setMaxLines(1);
        view.setEllipsize(null);
        view.setIncludeFontPadding(false);
        view.setPadding(padX, padY, padX, padY);
    }

    private void configureNewsFooterResponsive(TextView view) {
        if (view == null) return;
        final ResponsiveSpec s = responsiveSpec();
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float footerScale = s.portrait ? 0.94f : s.square ? 0.97f : s.ultrawide ? 1.04f : 1f;
        // Example: a 1080 side gives 17.1 px, kept within 12–23 px.
        final float textPx = Math.max(12f, Math.min(23f, side * 0.0158f * footerScale));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
    }

    private float newsAdaptiveTitleSp(String title, ResponsiveSpec s, float baseSp) {
        final int length = title == null ? 0 : title.trim().length();
        float factor = length >= 180 ? 0.80f : length >= 150 ? 0.84f : length >= 120 ? 0.87f : 0.90f;
        // The default shape, none of portrait, square or ultrawide, gets the largest factor.
        // Example: a 130-character title with base 40 gives 40 × 0.87 × 1.30 = 45.2.
        final float ambientFactor = s.portrait ? 0.94f : s.square ? 0.97f : s.ultrawide ? 1.04f : 1.30f;
        return Math.max(20f, baseSp * (factor * ambientFactor));
    }

    /**
     * The default shape hides the summary at the shortest title length, 64 characters.
     */
    private boolean newsShouldHideSummary(String title, ResponsiveSpec s) {
        final int length = title == null ? 0 : title.trim().length();
        if (s.portrait) return length >= 70;
        if (s.square) return length >= 82;
        if (s.ultrawide) return length >= 125;
        return length >= 64;
    }

    private void configureNewsTitle(TextView view, String text, ResponsiveSpec s, float baseArea, int paddingDp) {
        if (view == null) return;
        final String cleaned = text == null ? "" : text.trim();
        view.setText(cleaned);
        view.setVisibility(cleaned.isEmpty() ? View.GONE : View.VISIBLE);
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float base = s.portrait ? 0.84f : s.square ? 0.88f : s.ultrawide ? 1.00f : 0.96f;
        float textPx = Math.max(42f, Math.min(90f, side * 0.079f * base));
        final int length = cleaned.length();
        if (length > 220) textPx *= 0.58f;
        else if (length > 180) textPx *= 0.64f;
        else if (length > 150) textPx *= 0.70f;
        else if (length > 120) textPx *= 0.74f;
        else if (length > 95) textPx *= 0.79f;
        else if (length > 72) textPx *= 0.84f;
        textPx = Math.max(34f, textPx);
        // Autosizing is turned off so it cannot override the fixed pixel size set next.
        if (Build.VERSION.SDK_INT >= 26) view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        int maxLines = s.portrait ? 8 : s.square ? 7 : s.ultrawide ? 4 : 5;
        view.setSingleLine(false);
        view.setMaxLines(maxLines);
        // With no ellipsis, text past maxLines is cut off without a marker.
        view.setEllipsize(null);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 0.95f);
        view.setHorizontallyScrolling(false);
    }

    private void configureNewsSummary(TextView view, String text, String channel, ResponsiveSpec s, int paddingDp) {
        if (view == null) return;
        // The typeface and text are applied before the empty check, so an empty summary still
        // clears earlier text.
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        final String cleaned = text == null ? "" : text.trim();
        view.setText(cleaned);
        if (cleaned.isEmpty()) { view.setVisibility(View.GONE); return; }
        view.setVisibility(View.VISIBLE);
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float base = s.portrait ? 1.00f : s.square ? 0.92f : s.ultrawide ? 1.02f : 1.00f;
        float textPx = side * 0.039f * base;
        // Portrait allows up to 52 px, other shapes 45 px. Example: square with side 1080 gives
        // 1080 × 0.039 × 0.92 = 38.8 px, and 300 characters then scales it × 0.90 to 34.9 px.
        textPx = Math.max(24f, Math.min(s.portrait ? 52f : 45f, textPx));
        final int length = cleaned.length();
        if (length > 360) textPx *= 0.84f;
        else if (length > 280) textPx *= 0.90f;
        else if (length > 210) textPx *= 0.95f;
        textPx = Math.max(22f, textPx);
        if (Build.VERSION.SDK_INT >= 26) view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        int maxLines = s.portrait ? 8 : s.square ? 7 : s.ultrawide ? 6 : 8;
        view.setSingleLine(false);
        view.setMaxLines(maxLines);
        view.setEllipsize(null);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 1.0f);
        view.setHorizontallyScrolling(false);
    }

    private TextView textView(int color, float sp, int weight) {
        TextView view = new TextView(activity);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 28) view.setTypeface(view.getTypeface(), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        else view.setTypeface(view.getTypeface(), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private LinearLayout.LayoutParams fullWrap() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }

    /**
     * Example: 12 dp at density 2.75 rounds to 33 px.
     */
    private int dp(int dp) { return Math.round(dp * activity.getResources().getDisplayMetrics().density); }

    /**
     * Matching ignores case and surrounding spaces. Null and unknown names both get the navy
     * default.
     */
    private int clockThemeBackground(String theme) {
        final String t = theme == null ? "navy" : theme.trim().toLowerCase(Locale.US);
        if ("light".equals(t)) return Color.rgb(247, 248, 250);
        if ("dark".equals(t)) return Color.rgb(17, 21, 28);
        if ("gray".equals(t)) return Color.rgb(105, 115, 127);
        if ("sand".equals(t)) return Color.rgb(232, 223, 207);
        if ("red".equals(t)) return Color.rgb(167, 25, 34);
        if ("orange".equals(t)) return Color.rgb(201, 95, 16);
        if ("green".equals(t)) return Color.rgb(31, 113, 56);
        if ("blue".equals(t)) return Color.rgb(31, 94, 154);
        return Color.rgb(16, 36, 58);
    }

    private boolean isDarkColor(int color) {
        // Weights channels by Rec. 709 luma on the stored values. Example: the "gray" theme scores
        // about 0.446, under 0.48, so it counts as dark.
        double l = (Color.red(color) / 255.0 * 0.2126) + (Color.green(color) / 255.0 * 0.7152) + (Color.blue(color) / 255.0 * 0.0722);
        return l < 0.48;
    }

    /**
     * Portuguese aliases map to "weather", "clock" and "rss". Any other value passes through
     * lower-cased, and null becomes "".
     */
    private static String normalizeType(String t) {
        final String value = t == null ? "" : t.trim().toLowerCase(Locale.US);
        if ("clima".equals(value)) return "weather";
        if ("relogio".equals(value) || "relógio".equals(value)) return "clock";
        if ("noticias".equals(value) || "notícias".equals(value) || "news".equals(value)) return "rss";
        return value;
    }

    private static String buildCityLabel(String city, String state) {
        final String cityText = city == null ? "" : city.trim();
        final String stateText = state == null ? "" : state.trim();
        // An empty city gives "Clima" even when a state is present.
        if (cityText.isEmpty()) return "Clima";
        return !stateText.isEmpty() ? cityText + " – " + stateText : cityText;
    }

    private static String buildLocationMeta(String city, String state) {
        final String cityText = city == null ? "" : city.trim();
        final String stateText = state == null ? "" : state.trim().toUpperCase(Locale.US);
        // Without a state the meta is empty, whatever the city.
        if (stateText.isEmpty()) return "";
        return isStateCapital(cityText, stateText) ? stateText + " · Capital" : stateText;
    }

    private static boolean isStateCapital(String city, String state) {
        if (city == null || state == null) return false;
        final String c = city.trim();
        final String s = state.trim().toUpperCase(Locale.US);
        // City names must match including accents. Only case is ignored, so "Sao Paulo" is not a
        // capital here.
        switch (s) {
            case "AC": return "Rio Branco".equalsIgnoreCase(c);
            case "AL": return "Maceió".equalsIgnoreCase(c);
            case "AM": return "Manaus".equalsIgnoreCase(c);
            case "AP": return "Macapá".equalsIgnoreCase(c);
            case "BA": return "Salvador".equalsIgnoreCase(c);
            case "CE": return "Fortaleza".equalsIgnoreCase(c);
            case "DF": return "Brasília".equalsIgnoreCase(c);
            case "ES": return "Vitória".equalsIgnoreCase(c);
            case "GO": return "Goiânia".equalsIgnoreCase(c);
            case "MA": return "São Luís".equalsIgnoreCase(c);
            case "MG": return "Belo Horizonte".equalsIgnoreCase(c);
            case "MS": return "Campo Grande".equalsIgnoreCase(c);
            case "MT": return "Cuiabá".equalsIgnoreCase(c);
            case "PA": return "Belém".equalsIgnoreCase(c);
            case "PB": return "João Pessoa".equalsIgnoreCase(c);
            case "PE": return "Recife".equalsIgnoreCase(c);
            case "PI": return "Teresina".equalsIgnoreCase(c);
            case "PR": return "Curitiba".equalsIgnoreCase(c);
            case "RJ": return "Rio de Janeiro".equalsIgnoreCase(c);
            case "RN": return "Natal".equalsIgnoreCase(c);
            case "RO": return "Porto Velho".equalsIgnoreCase(c);
            case "RR": return "Boa Vista".equalsIgnoreCase(c);
            case "RS": return "Porto Alegre".equalsIgnoreCase(c);
            case "SC": return "Florianópolis".equalsIgnoreCase(c);
            case "SE": return "Aracaju".equalsIgnoreCase(c);
            case "SP": return "São Paulo".equalsIgnoreCase(c);
            case "TO": return "Palmas".equalsIgnoreCase(c);
            default: return false;
        }
    }

    /**
     * A whitespace-only first value counts as empty. The fallback is trimmed and may itself be "".
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.trim().isEmpty()) return a.trim();
        return b == null ? "" : b.trim();
    }

    // Wraps an angle in degrees into [0, 360).
    private static float normalizeRotation(float degrees) {
        // Java's % keeps the sign of the dividend, so −90 gives −90 and becomes 270.
        final float r = degrees % 360f;
        return r < 0f ? r + 360f : r;
    }

    private static class WorldMiniClockView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String timezoneId;
        private final int dialColor;
        private final int handColor;
        private final int secondColor;

        WorldMiniClockView(Context context, String timezoneId, int dialColor, int handColor, int secondColor) {
            super(context);
            this.timezoneId = timezoneId;
            this.dialColor = dialColor;
            this.handColor = handColor;
            this.secondColor = secondColor;
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int w = getWidth();
            final int h = getHeight();
            final float cx = w / 2f;
            final float cy = h / 2f;
            final float r = Math.min(w, h) * 0.42f;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // setColor also replaces alpha, so setAlpha must come after it. The same applies
            // wherever the shared paint is recoloured.
            paint.setColor(dialColor);
            paint.setAlpha(125);
            paint.setStrokeWidth(Math.max(2f, r * 0.026f));
            canvas.drawCircle(cx, cy, r, paint);

            paint.setAlpha(70);
            paint.setStrokeWidth(Math.max(1.5f, r * 0.015f));
            canvas.drawCircle(cx, cy, r * 0.82f, paint);

            paint.setAlpha(220);
            for (int i = 0; i < 12; i++) {
                final double a = Math.toRadians(i * 30 - 90);
                // Every third tick (12, 3, 6, 9) starts further in and is drawn thicker.
                final float inner = i % 3 == 0 ? r * 0.83f : r * 0.90f;
                final float sx = cx + (float) Math.cos(a) * inner;
                final float sy = cy + (float) Math.sin(a) * inner;
                final float ex = cx + (float) Math.cos(a) * r;
                final float ey = cy + (float) Math.sin(a) * r;
                paint.setStrokeWidth(Math.max(1.3f, r * (i % 3 == 0 ? 0.022f : 0.012f)));
                canvas.drawLine(sx, sy, ex, ey, paint);
            }

            // An unknown zone ID yields GMT rather than failing, so a bad ID draws GMT time.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            final float seconds = calendar.get(Calendar.SECOND);
            final float minutes = calendar.get(Calendar.MINUTE) + seconds / 60f;
            // The hour hand advances with the minutes. At 3:30, 3.5 × 30 − 90 = 15°, halfway
            // between 3 and 4. The −90 puts 0 at twelve o'clock, because canvas angles start at
            // three o'clock.
            final float hours = (calendar.get(Calendar.HOUR) % 12) + minutes / 60f;

            drawHand(canvas, cx, cy, r * 0.48f, hours * 30f - 90f, Math.max(3f, r * 0.030f), handColor);
            drawHand(canvas, cx, cy, r * 0.69f, minutes * 6f - 90f, Math.max(2.4f, r * 0.021f), handColor);
            drawHand(canvas, cx, cy, r * 0.77f, seconds * 6f - 90f, Math.max(1.5f, r * 0.010f), secondColor);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(secondColor);
            paint.setAlpha(255);
            canvas.drawCircle(cx, cy, Math.max(3f, r * 0.035f), paint);
        }

        /**
         * Sets style, cap, colour and alpha on every call, because the paint is shared with the
         * dial drawing and keeps earlier state.
         */
        private void drawHand(Canvas canvas, float cx, float cy, float len, float angleDeg, float width, int color) {
            final double a = Math.toRadians(angleDeg);
            final float ex = cx + (float) Math.cos(a) * len;
            final float ey = cy + (float) Math.sin(a) * len;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            paint.setAlpha(255);
            canvas.drawLine(cx, cy, ex, ey, paint);
        }
    }
}
