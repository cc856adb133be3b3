package com.elrarex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetRenderer {
    private final Activity activity;
    private final FrameLayout overlay;
    private final SharedPreferences cachePrefs;

    // Raiz que só fica visível depois do primeiro preenchimento dos dados.
    private View weatherAntiFlashRoot = null;
    private boolean weatherAntiFlashPrepared = false;

    // O token descarta respostas assíncronas de uma renderização já substituída.
    private long renderToken = 0L;
    private boolean destroyed = false;

    /**
     * Returns true once the view is attached, even before any data arrives. false tells the caller
     * to fall back to the previous screen. The fetch runs on its own thread.
     */
    private boolean renderWeatherClimaNova(FrameLayout layout, JSONObject config, long token) {
        try {
            ClimaTelaView climaView = new ClimaTelaView(activity);
            layout.addView(climaView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            JSONObject cachedWeather = selectInitialWeatherData(config);
            boolean hasCache = cachedWeather != null;
            if (hasCache) {
                // Cache com mais de 1h: dia/noite é ajustado pela hora atual.
                long cachedAt = cachedWeather.optLong("_lp_cached_ms", 0L);
                // Only a stamped entry less than 1 hour old (3,600,000 ms) counts as fresh.
                // Math.abs keeps a clock moved backwards within that window. A missing stamp (0)
                // always gets the provisional day/night adjustment.
                boolean freshCache = cachedAt > 0L && Math.abs(System.currentTimeMillis() - cachedAt) < 3600000L;
                climaView.setWeather(freshCache ? cachedWeather : prepareProvisionalWeatherData(cachedWeather), config);
                revealClimaNova(layout);
            }

            // Fixed at render time. If cached data was already shown, the fetched data is only
            // stored and never applied to this view.
            final boolean initialShown = hasCache;
            new Thread(() -> {
                JSONObject fresh = fetchWeather(config);
                if (fresh == null || !fresh.optBoolean("ok", false)) return;
                // The stamp goes in before the cache write so the next render can judge freshness.
                // Entries written by fetchAndApplyWeather carry no stamp and are always treated as
                // stale here.
                try { fresh.put("_lp_cached_ms", System.currentTimeMillis()); } catch (Exception ignored) {}
                writeWeatherCache(config, fresh);
                activity.runOnUiThread(() -> {
                    // Runs on the UI thread after the fetch. It drops the result if the renderer
                    // was destroyed, a newer render bumped renderToken, or the overlay is hidden,
                    // so a slow response never paints over a different screen.
                    if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
                    if (initialShown) {
                        // Não reinicia a animação visível. O dado novo vale na próxima apresentação.
                        return;
                    }
                    climaView.setWeather(fresh, config);
                    revealClimaNova(layout);
                });
            }, "LP-WidgetWeather-Nova").start();
            return true;
        } catch (Throwable t) {
            Log.w("WidgetRenderer", "Clima novo indisponível; usando tela anterior.", t);
            return false;
        }
    }

    private void revealClimaNova(View climaView) {
        // Marks the anti-flash root as prepared, so applyWeatherData will not schedule a second
        // reveal for it.
        if (weatherAntiFlashRoot == climaView && !weatherAntiFlashPrepared) {
            weatherAntiFlashPrepared = true;
        }
        // Posted so it runs after the pending layout pass. The root stays hidden if a newer render
        // replaced weatherAntiFlashRoot in the meantime.
        climaView.post(() -> {
            if (climaView == weatherAntiFlashRoot) climaView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Returns null only when neither source has ok=true.
     */
    private JSONObject selectInitialWeatherData(JSONObject config) {
        JSONObject cached = readWeatherCache(config);
        JSONObject fresh = config != null ? config.optJSONObject("data") : null;
        boolean cachedOk = cached != null && cached.optBoolean("ok", false);
        boolean freshOk = fresh != null && fresh.optBoolean("ok", false);

        // Com os dois válidos, prefere o mais recente segundo updated_at.
        if (cachedOk && freshOk) {
            String cachedUpdated = cached.optString("updated_at", "").trim();
            String freshUpdated = fresh.optString("updated_at", "").trim();
            // Plain string comparison, which orders timestamps correctly only when both use the
            // same zero-padded format. If they are equal or either is empty, the cache wins.
            if (!cachedUpdated.isEmpty() && !freshUpdated.isEmpty() && cachedUpdated.compareTo(freshUpdated) < 0) {
                return fresh;
            }
            return cached;
        }
        if (cachedOk) return cached;
        if (freshOk) return fresh;
        return null;
    }

    private JSONObject prepareProvisionalWeatherData(JSONObject source) {
        if (source == null) return null;
        try {
            // Works on a copy made through toString, so the cached object itself keeps its
            // original is_day and condition.
            JSONObject adjusted = new JSONObject(source.toString());
            int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
            // Device local time: night is before 06:00 or from 18:00 onwards.
            boolean isNight = hour < 6 || hour >= 18;
            adjusted.put("is_day", isNight ? 0 : 1);
            String condition = adjusted.optString("condition", "cloudy").trim().toLowerCase(Locale.US);
            if (isNight && ("clear".equals(condition) || "sunny".equals(condition) || "day".equals(condition))) {
                adjusted.put("condition", "night");
            } else if (!isNight && "night".equals(condition)) {
                adjusted.put("condition", "clear");
            }
            return adjusted;
        } catch (Exception ignored) {
            return source;
        }
    }

    /**
     * Blocks on the network, so it must run off the UI thread. The cache is written even when the
     * render is already obsolete.
     */
    private void fetchAndApplyWeather(
            JSONObject config,
            long token,
            boolean showingCachedWeather,
            TextView labelView,
            TextView locationView,
            TextView metaView,
            TextView currentView,
            TextView conditionView,
            TextView feelsLikeView,
            TextView rangesView,
            WeatherIconView iconView,
            LinearLayout forecastLayout
    ) {
        JSONObject fresh = fetchWeather(config);
        if (fresh == null || !fresh.optBoolean("ok", false)) return;
        writeWeatherCache(config, fresh);
        activity.runOnUiThread(() -> applyWeatherIfCurrent(
                token, showingCachedWeather, config, fresh, labelView, locationView, metaView, currentView,
                conditionView, feelsLikeView, rangesView, iconView, forecastLayout
        ));
    }

    private void applyWeatherIfCurrent(
            long token,
            boolean showingCachedWeather,
            JSONObject config,
            JSONObject freshWeather,
            TextView labelView,
            TextView locationView,
            TextView metaView,
            TextView currentView,
            TextView conditionView,
            TextView feelsLikeView,
            TextView rangesView,
            WeatherIconView iconView,
            LinearLayout forecastLayout
    ) {
        // Same staleness guard as the Nova path. The token captured at render time must still
        // match renderToken, and the overlay must still be visible.
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (showingCachedWeather) {
            // Com o cache já exibido, o dado novo fica salvo para a próxima exibição.
            return;
        }
        applyWeatherData(config, freshWeather, labelView, locationView, metaView, currentView, conditionView, feelsLikeView, rangesView, iconView, forecastLayout);
    }

    private void applyWeatherData(
            JSONObject config,
            JSONObject weather,
            TextView labelView,
            TextView locationView,
            TextView metaView,
            TextView currentView,
            TextView conditionView,
            TextView feelsLikeView,
            TextView rangesView,
            WeatherIconView iconView,
            LinearLayout forecastLayout
    ) {
        // Order of preference: weather response, then config, then the fixed default.
        String city = firstNonEmpty(weather.optString("city", ""), firstNonEmpty(config.optString("city", ""), "São Paulo"));
        String uf = firstNonEmpty(weather.optString("uf", ""), firstNonEmpty(config.optString("uf", ""), "SP"));

        locationView.setText(city);
        metaView.setText(buildLocationMeta(city, uf));
        currentView.setText(weather.optInt("temperature", 0) + "°");
        conditionView.setText(firstNonEmpty(weather.optString("condition_label", ""), "Clima atual"));
        // With no apparent_temperature, the actual temperature is shown.
        feelsLikeView.setText("Sensação " + weather.optInt("apparent_temperature", weather.optInt("temperature", 0)) + "°");

        // isNull is also true for a missing key, so an absent max or min shows a dash instead of
        // 0°.
        rangesView.setText(
                "Máx. " + (weather.isNull("max") ? "—" : weather.optInt("max") + "°")
                + "    Mín. " + (weather.isNull("min") ? "—" : weather.optInt("min") + "°")
                + "    Umidade " + weather.optInt("humidity", 0) + "%"
                + "    Vento " + weather.optInt("wind_speed", 0) + " km/h"
        );

        String condition = weather.optString("condition", "cloudy");
        // An explicit is_day wins. Without it, day is assumed unless the condition is "night".
        boolean isDay = weather.has("is_day") && !weather.isNull("is_day")
                ? weather.optInt("is_day", 1) != 0
                : !"night".equalsIgnoreCase(condition);
        // O fundo usa "night" fora do dia; o ícone mantém a condição original.
        String backgroundCondition = isDay ? condition : "night";
        int backgroundColor = weatherBackground(backgroundCondition);
        boolean darkSurface = isDarkColor(backgroundColor);
        applyWeatherBackground(backgroundCondition);

        int foregroundColor = darkSurface ? Color.WHITE : Color.rgb(37, 52, 68);
        int secondaryColor = darkSurface ? Color.argb(205, 255, 255, 255) : Color.rgb(100, 119, 138);

        labelView.setTextColor(secondaryColor);
        locationView.setTextColor(foregroundColor);
        metaView.setTextColor(secondaryColor);
        currentView.setTextColor(foregroundColor);
        conditionView.setTextColor(darkSurface ? Color.argb(235, 255, 255, 255) : Color.rgb(79, 97, 114));
        feelsLikeView.setTextColor(secondaryColor);
        rangesView.setTextColor(secondaryColor);

        iconView.setDarkSurface(darkSurface);
        iconView.setCondition(condition);

        forecastLayout.setVisibility(View.VISIBLE);
        renderForecastCards(weather.optJSONArray("forecast"), forecastLayout, darkSurface, responsiveSpec());

        // Reveals the anti-flash root once, after the first fill. The posted check skips it if the
        // root was replaced before the task runs.
        View antiFlashRoot = weatherAntiFlashRoot;
        if (antiFlashRoot != null && !weatherAntiFlashPrepared) {
            weatherAntiFlashPrepared = true;
            antiFlashRoot.post(() -> {
                if (antiFlashRoot == weatherAntiFlashRoot) antiFlashRoot.setVisibility(View.VISIBLE);
            });
        }
    }


    private void renderForecastCards(JSONArray forecast, LinearLayout forecastLayout, boolean darkSurface, ResponsiveSpec spec) {
        forecastLayout.removeAllViews();
        // With no forecast entries, the strip is hidden, not left empty.
        if (forecast == null || forecast.length() == 0) {
            forecastLayout.setVisibility(View.GONE);
            return;
        }

        // Shows at most four days.
        int availableCards = Math.min(4, forecast.length());

        // Altura da faixa: a dos parâmetros do layout, com piso responsivo.
        ViewGroup.LayoutParams forecastParams = forecastLayout.getLayoutParams();
        int fromParams = forecastParams == null ? 0 : forecastParams.height;
        // Layout heights may be MATCH_PARENT or WRAP_CONTENT, which are negative, so the
        // percentage floor also covers those cases.
        int barHeight = Math.max(fromParams, pctH(spec, 16));
        int gap = pctW(spec, spec.portrait ? 1.4f : (spec.square ? 1.2f : 0.84f));
        int cardWidth;
        if (spec.portrait || spec.square) {
            int available = pctW(spec, spec.portrait ? 91f : 92f);
            // Splits the row evenly after the gaps. For example, 1000 px available, a 14 px gap
            // and 4 cards give (1000 - 3*14) / 4 = 239 px. The dp(96) floor can push the row past
            // the available width.
            cardWidth = Math.max(dp(96), (available - gap * (availableCards - 1)) / availableCards);
        } else if (spec.ultrawide) {
            cardWidth = Math.max(dp(130), Math.round(dp(153) * spec.areaScale * 1.05f));
        } else if (spec.landscape16x9) {
            int available = pctW(spec, 89.6f);
            // 16:9 replaces the earlier gap with a wider one.
            gap = pctW(spec, 3.2f);
            cardWidth = Math.max(dp(150), (available - gap * (availableCards - 1)) / availableCards);
        } else {
            cardWidth = Math.max(dp(118), Math.round(dp(153) * spec.areaScale));
        }
        int cardHeight;
        if (spec.portrait) {
            cardHeight = Math.round(barHeight * 0.74f);
            // In portrait, the card height is also capped relative to its width, so narrow cards
            // do not stretch.
            cardHeight = Math.min(cardHeight, Math.round(cardWidth * 1.12f));
        } else if (spec.landscape16x9) {
            cardHeight = Math.min(Math.round(pctH(spec, 21f)), Math.round(cardWidth * 0.60f));
        } else {
            cardHeight = Math.round(barHeight * 0.78f);
            cardHeight = Math.min(cardHeight, Math.round(cardWidth * 1.02f));
        }

        for (int i = 0; i < availableCards; i++) {
            JSONObject day = forecast.optJSONObject(i);
            if (day == null) continue;

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(
                    Math.max(dp(6), Math.round(cardWidth * 0.075f)),
                    Math.max(dp(5), Math.round(cardHeight * 0.060f)),
                    Math.max(dp(6), Math.round(cardWidth * 0.075f)),
                    Math.max(dp(5), Math.round(cardHeight * 0.060f))
            );

            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setCornerRadius(Math.max(dp(12), Math.round(cardWidth * 0.12f)));
            if (darkSurface) {
                // In 16:9, the first card is drawn more opaque than the rest.
                cardBackground.setColor(Color.argb(spec.landscape16x9 && i == 0 ? 39 : 27, 255, 255, 255));
                cardBackground.setStroke(dp(1), Color.argb(spec.landscape16x9 && i == 0 ? 48 : 28, 255, 255, 255));
            } else {
                cardBackground.setColor(Color.argb(spec.landscape16x9 && i == 0 ? 178 : 150, 255, 255, 255));
                cardBackground.setStroke(dp(1), Color.argb(spec.landscape16x9 && i == 0 ? 36 : 22, 44, 63, 82));
            }
            card.setBackground(cardBackground);

            int dayColor = darkSurface ? Color.rgb(255, 255, 255) : Color.rgb(52, 69, 86);
            int labelColor = darkSurface ? Color.argb(190, 255, 255, 255) : Color.rgb(102, 119, 135);

            TextView dayView = textView(labelColor, responsiveSp(16, spec, 0.96f, 0.96f, 1.00f), 500);
            dayView.setText(weatherDayLabel(day.optString("date", ""), i));
            dayView.setGravity(Gravity.CENTER);
            card.addView(dayView, fullWrap());

            WeatherIconView icon = new WeatherIconView(activity);
            icon.setCompactForecast(true);
            icon.setDarkSurface(darkSurface);
            icon.setCondition(day.optString("condition", "cloudy"));
            // Ícone proporcional à largura do card, limitado pela altura do card.
            int iconWidth = Math.max(dp(54), Math.round(cardWidth * (spec.landscape16x9 ? 0.32f : 0.45f)));
            int iconHeight = Math.max(dp(42), Math.round(iconWidth * 0.77f));
            int maxIconHeight = Math.round(cardHeight * 0.54f);
            if (iconHeight > maxIconHeight) {
                iconHeight = maxIconHeight;
                iconWidth = Math.round(iconHeight / 0.77f);
            }
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
            iconParams.topMargin = Math.max(dp(2), Math.round(cardHeight * 0.025f));
            card.addView(icon, iconParams);

            TextView maxView = textView(dayColor, responsiveSp(24, spec, 0.96f, 0.96f, 1.00f), 600);
            maxView.setText(day.isNull("max") ? "—" : day.optInt("max") + "°");
            maxView.setGravity(Gravity.CENTER);
            card.addView(maxView, fullWrap());

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    cardWidth,
                    cardHeight
            );
            // Espaçamento apenas entre os cards.
            if (i > 0) cardParams.leftMargin = gap;
            forecastLayout.addView(card, cardParams);
        }

    }

    /**
     * Index 0 is always "HOJE", whatever the date. An unparsable date gives "DIA". Other days show
     * the pt-BR abbreviated weekday, with the period removed and in upper case.
     */
    private String weatherDayLabel(String isoDate, int index) {
        if (index == 0) return "HOJE";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("EEE", new Locale("pt", "BR"));
            Date date = in.parse(isoDate);
            if (date != null) {
                return out.format(date).replace(".", "").toUpperCase(new Locale("pt", "BR"));
            }
        } catch (Exception ignored) {
        }
        return "DIA";
    }

    private void applyWeatherBackground(String condition) {
        // A null condition falls through to the default gradient.
        String c = condition == null ? "cloudy" : condition.trim().toLowerCase(Locale.US);
        int[] colors;
        if ("sunny".equals(c)) {
            colors = new int[]{Color.rgb(255, 246, 218), Color.rgb(228, 243, 255)};
        } else if ("partly-cloudy".equals(c)) {
            colors = new int[]{Color.rgb(222, 240, 252), Color.rgb(246, 249, 252)};
        } else if ("rain".equals(c)) {
            colors = new int[]{Color.rgb(218, 230, 242), Color.rgb(240, 245, 249)};
        } else if ("storm".equals(c)) {
            colors = new int[]{Color.rgb(197, 210, 224), Color.rgb(228, 235, 242)};
        } else if ("night".equals(c)) {
            colors = new int[]{Color.rgb(24, 46, 70), Color.rgb(8, 22, 39)};
        } else if ("fog".equals(c)) {
            colors = new int[]{Color.rgb(230, 235, 239), Color.rgb(247, 249, 250)};
        } else if ("wind".equals(c)) {
            colors = new int[]{Color.rgb(226, 243, 245), Color.rgb(244, 249, 249)};
        } else {
            colors = new int[]{Color.rgb(228, 237, 245), Color.rgb(246, 248, 250)};
        }

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        background.setDither(true);
        overlay.setBackground(background);
    }

    private int weatherBackground(String condition) {
        String c = condition == null ? "cloudy" : condition.trim().toLowerCase(Locale.US);
        if ("sunny".equals(c)) return Color.rgb(255, 247, 223);
        if ("partly-cloudy".equals(c)) return Color.rgb(232, 245, 255);
        if ("rain".equals(c)) return Color.rgb(231, 238, 245);
        if ("storm".equals(c)) return Color.rgb(223, 229, 236);
        if ("night".equals(c)) return Color.rgb(21, 40, 61);
        if ("fog".equals(c)) return Color.rgb(239, 242, 244);
        if ("wind".equals(c)) return Color.rgb(237, 247, 248);
        return Color.rgb(238, 241, 244);
    }

    private JSONObject fetchWeather(JSONObject config) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Coordinates are used only when both are present. Otherwise city and uf are sent with
            // defaults.
            double lat = config.optDouble("lat", Double.NaN);
            double lon = config.optDouble("lon", Double.NaN);
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                appendParam(body, "lat", String.valueOf(lat));
                appendParam(body, "lon", String.valueOf(lon));
            } else {
                appendParam(body, "city", firstNonEmpty(config.optString("city", ""), "São Paulo"));
                appendParam(body, "uf", firstNonEmpty(config.optString("uf", ""), "SP"));
            }
            String lang = config.optString("lang", "auto");
            // Only listed values are sent. "auto" and anything else are omitted.
            if ("pt".equals(lang) || "en".equals(lang) || "es".equals(lang)) appendParam(body, "lang", lang);
            String units = config.optString("units", "auto");
            if ("metric".equals(units) || "imperial".equals(units)) appendParam(body, "units", units);

            URL url = new URL("https://widgets.example/player/sitedemo/widgets/weather-data.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ElraRex-Android-Widget/1.0");

            byte[] requestBytes = body.toString().getBytes("UTF-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBytes);
                os.flush();
            }

            int code = conn.getResponseCode();
            // A non-2xx status returns null, so callers keep what they already show.
            if (code < 200 || code >= 300) return null;
            // The response is capped at 131,072 chars. A truncated body fails to parse and also
            // ends up as null.
            String response = readText(conn.getInputStream(), 131072);
            if (response.trim().isEmpty()) return null;
            return new JSONObject(response);
        } catch (Exception e) {
            Log.w("WidgetRenderer", "Clima indisponível; mantendo cache local.", e);
            return null;
        } finally {
            // The connection is released on every path, including errors.
            if (conn != null) conn.disconnect();
        }
    }

    private void appendParam(StringBuilder sb, String key, String value) throws Exception {
        // The separator goes only between pairs. A null value is sent as an empty value.
        if (sb.length() > 0) sb.append('&');
        sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    private String readText(InputStream inputStream, int maxChars) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            char[] buf = new char[2048];
            int n;
            while ((n = reader.read(buf)) != -1 && out.length() < maxChars) {
                // Appends at most the remaining room, so the result never exceeds maxChars.
                int remaining = maxChars - out.length();
                out.append(buf, 0, Math.min(n, remaining));
            }
        }
        return out.toString();
    }

    private JSONObject readWeatherCache(JSONObject config) {
        String raw = cachePrefs.getString(weatherCacheKey(config), "");
        // A missing, blank or unparsable entry reads as no cache.
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void writeWeatherCache(JSONObject config, JSONObject weather) {
        // apply() writes asynchronously and does not block the caller.
        cachePrefs.edit().putString(weatherCacheKey(config), weather.toString()).apply();
    }

    private String weatherCacheKey(JSONObject config) {
        String signature = config.optString("label", "")
                + "|" + config.optString("city", "")
                + "|" + config.optString("uf", "")
                + "|" + config.optString("lat", "")
                + "|" + config.optString("lon", "")
                + "|" + config.optString("lang", "")
                + "|" + config.optString("units", "");
        // Any change to label, location, lang or units changes the key, so a new configuration
        // starts without cache.
        return "weather_" + Integer.toHexString(signature.hashCode());
    }

    /**
     * Never returns null. Blank or invalid text gives an empty object.
     */
    private static JSONObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
