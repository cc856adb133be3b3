package com.elrarex.app;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Builds the weather widget inside the shared overlay. There are three layouts: portrait, 16:9
 * landscape and a generic row for the other aspect profiles. Each render captures a token so that
 * late network results from an older render can be told apart from the current one.
 */
public final class WidgetRenderer {

    private final Activity activity;
    private final FrameLayout overlay;

    /**
     * Root of the weather render currently being built. It is added invisible, and the prepared
     * flag is reset for each new render; nothing in this class makes it visible.
     */
    private View weatherAntiFlashRoot = null;
    private boolean weatherAntiFlashPrepared = false;

    /**
     * A background result is applied only if the token it was started with still equals this
     * value.
     */
    private long renderToken = 0;
    /**
     * Once set, pending background results are dropped instead of touching views.
     */
    private boolean destroyed = false;

    /**
     * The root is attached to the overlay before any layout is chosen, so the Clima Nova path and
     * every fallback layout draw into the same invisible root.
     */
    private void renderWeather(ElraRexApiClient.SavedSequenceItem item, long token) {
        JSONObject config = parseObject(item.widgetConfigJson);
        ResponsiveSpec spec = responsiveSpec();
        Log.d("WidgetRenderer", "Clima V5.3 Multiformato: profile="
                + (spec.portrait ? "vertical_9_16" : spec.square ? "quadrado_1_1" : spec.ultrawide ? "ultrawide_21_9" : spec.landscape16x9 ? "horizontal_16_9" : "personalizado_led")
                + ", logical=" + spec.width + "x" + spec.height
                + ", ratio=" + String.format(Locale.US, "%.2f", spec.ratio)
                + ", cards=4, antiDistortion=true, sharedPremium=true");

        // Starts invisible so the placeholder and provisional values can be filled in without
        // showing a half-built frame.
        FrameLayout weatherRoot = new FrameLayout(activity);
        weatherRoot.setVisibility(View.INVISIBLE);
        weatherAntiFlashRoot = weatherRoot;
        weatherAntiFlashPrepared = false;
        weatherRoot.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        overlay.addView(weatherRoot);

        // When this returns true it owns the whole render, and the layouts below are skipped.
        if (renderWeatherClimaNova(weatherRoot, config, token)) return;

        if (spec.portrait) {
            renderWeatherPortraitFullHeight(weatherRoot, config, true, spec, token);
            return;
        }

        if (spec.landscape16x9) {
            renderWeatherLandscape16x9Premium(weatherRoot, config, true, spec, token);
            return;
        }

        // The two children's weights add up to the weight sum of 100 in every profile: 54+46,
        // 52+48, 55+45 and 58+42. Changing one weight without the other leaves empty space or
        // squeezes the art.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(spec.portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.setWeightSum(100f);
        float leftPad = spec.portrait ? 7.2f : spec.square ? 6.0f : spec.ultrawide ? 5.0f : 4.8f;
        float rightPad = spec.portrait ? 7.2f : spec.square ? 5.5f : spec.ultrawide ? 4.2f : 3.75f;
        float topPad = spec.portrait ? 6.2f : spec.square ? 6.0f : spec.ultrawide ? 3.5f : 5.0f;
        // The bottom padding is a little larger than the forecast strip's height (forecastH
        // below), so the text column and the art end above the strip. For example, 16:9 uses 18%
        // against 17.05%, square 25% against 23%, and ultrawide 17% against 16%.
        float bottomPad = spec.portrait ? 29.0f : spec.square ? 25.0f : spec.ultrawide ? 17.0f : 18.0f;
        row.setPadding(pctW(spec, leftPad), pctH(spec, topPad), pctW(spec, rightPad), pctH(spec, bottomPad));
        weatherRoot.addView(row, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity((spec.portrait ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);
        row.addView(left, new LinearLayout.LayoutParams(
                spec.portrait ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                spec.portrait ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                spec.portrait ? 54f : spec.ultrawide ? 52f : spec.square ? 55f : 58f
        ));

        int leftGravity = spec.portrait ? Gravity.CENTER : Gravity.START;
        TextView location = textView(Color.rgb(100, 119, 138), responsiveSp(16f, spec, 1f, 0.98f, 1.02f), 600);
        location.setText("LOCALIZAÇÃO ATUAL");
        location.setGravity(leftGravity);
        location.setSingleLine(true);
        left.addView(location, fullWrap());

        TextView city = textView(Color.rgb(37, 52, 68), responsiveSp(36f, spec, 1.02f, 0.98f, 1.02f), 600);
        city.setGravity(leftGravity);
        city.setMaxLines(2);
        LinearLayout.LayoutParams cityLp = fullWrap();
        cityLp.topMargin = pctH(spec, 0.90f);
        left.addView(city, cityLp);

        TextView location2 = textView(Color.rgb(100, 119, 138), responsiveSp(18f, spec, 1.02f, 0.98f, 1.02f), 500);
        location2.setGravity(leftGravity);
        location2.setSingleLine(true);
        LinearLayout.LayoutParams locLp = fullWrap();
        locLp.topMargin = pctH(spec, 0.35f);
        left.addView(location2, locLp);

        TextView temp = textView(Color.rgb(37, 52, 68), responsiveSp(116f, spec, 0.94f, 0.92f, 1.05f), 500);
        temp.setGravity(leftGravity);
        LinearLayout.LayoutParams tempLp = fullWrap();
        tempLp.topMargin = pctH(spec, spec.portrait ? 1.40f : 1.85f);
        left.addView(temp, tempLp);

        TextView condition = textView(Color.rgb(37, 52, 68), responsiveSp(30f, spec, 1.02f, 0.98f, 1.03f), 600);
        condition.setGravity(leftGravity);
        left.addView(condition, fullWrap());

        TextView details = textView(Color.rgb(100, 119, 138), responsiveSp(22f, spec, 1.02f, 0.98f, 1.02f), 400);
        details.setGravity(leftGravity);
        LinearLayout.LayoutParams detailLp = fullWrap();
        detailLp.topMargin = pctH(spec, 0.80f);
        left.addView(details, detailLp);

        TextView note = textView(Color.rgb(100, 119, 138), responsiveSp(21f, spec, 1.00f, 0.96f, 1.02f), 400);
        note.setGravity(leftGravity);
        note.setMaxLines(spec.portrait ? 3 : 2);
        LinearLayout.LayoutParams noteLp = fullWrap();
        noteLp.topMargin = pctH(spec, spec.portrait ? 1.70f : 3.00f);
        left.addView(note, noteLp);

        FrameLayout artHolder = new FrameLayout(activity);
        row.addView(artHolder, new LinearLayout.LayoutParams(
                spec.portrait ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                spec.portrait ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                spec.portrait ? 46f : spec.ultrawide ? 48f : spec.square ? 45f : 42f
        ));

        final WeatherIconView art = new WeatherIconView(activity);
        // The art scales with areaScale but never drops below the dp floor, unless the outer min
        // with the width share is smaller; the width cap always wins. For example, on a 16:9
        // screen with areaScale 1.0 the width is min(pctW 32%, dp(430)).
        int artW = spec.portrait
                ? Math.min(pctW(spec, 68f), Math.max(dp(260), Math.round(dp(390) * spec.areaScale)))
                : Math.min(pctW(spec, spec.ultrawide ? 30f : spec.square ? 38f : 32f), Math.max(dp(300), Math.round(dp(spec.ultrawide ? 520 : 430) * spec.areaScale)));
        // The art keeps a fixed 0.77 height-to-width ratio, so 1000 px wide gives 770 px tall.
        int artH = Math.round(artW * 0.77f);
        artHolder.addView(art, new FrameLayout.LayoutParams(artW, artH, Gravity.CENTER));

        LinearLayout forecast = new LinearLayout(activity);
        forecast.setOrientation(LinearLayout.HORIZONTAL);
        forecast.setGravity(spec.portrait || spec.square ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
        forecast.setPadding(
                pctW(spec, spec.portrait ? 4.5f : spec.square ? 4.0f : 3.65f),
                pctH(spec, 1.00f),
                pctW(spec, spec.portrait ? 4.5f : spec.square ? 4.0f : 3.65f),
                pctH(spec, spec.portrait ? 3.0f : 1.45f)
        );
        int forecastH = pctH(spec, spec.portrait ? 27.0f : spec.square ? 23.0f : spec.ultrawide ? 16.0f : 17.05f);
        // The forecast strip overlays the bottom of the root rather than being part of the row,
        // which is why the row reserves bottom padding for it.
        weatherRoot.addView(forecast, new FrameLayout.LayoutParams(-1, forecastH, Gravity.BOTTOM));
        forecast.setVisibility(View.VISIBLE);

        // optString with an empty default turns a missing key into "". firstNonEmpty then supplies
        // the São Paulo / SP fallback for the labels.
        String cityName = firstNonEmpty(config.optString("city", ""), "São Paulo");
        String uf = firstNonEmpty(config.optString("uf", ""), "SP");
        city.setText(cityName);
        location2.setText(buildLocationMeta(cityName, uf));
        // These placeholders stay on screen if there is no cache and the fetch fails or returns
        // ok=false.
        temp.setText("--°");
        condition.setText(Tr.t(activity, "Atualizando clima"));
        details.setText("");
        note.setText("");
        art.setCondition("cloudy");

        // Cached data is passed through prepareProvisionalWeatherData before it is shown. When it
        // exists, hasCache also stops the later fetch result from replacing it on screen.
        JSONObject cached = selectInitialWeatherData(config);
        boolean hasCache = cached != null;
        if (hasCache) {
            applyWeatherData(config, prepareProvisionalWeatherData(cached), location, city, location2, temp, condition, details, note, art, forecast);
        }
        // Busca o clima em segundo plano; os dados novos só são aplicados se não havia cache.
        new Thread(() -> loadWeatherInBackground(config, token, hasCache, location, city, location2, temp, condition, details, note, art, forecast), "LP-WidgetWeather").start();
    }

    /**
     * Runs off the UI thread and does no view work here. A null result or ok=false ends the load
     * silently, without writing the cache.
     */
    private void loadWeatherInBackground(JSONObject config, long token, boolean hasCache,
                                         TextView location, TextView city, TextView location2,
                                         TextView temp, TextView condition, TextView details,
                                         TextView note, WeatherIconView art, LinearLayout forecast) {
        JSONObject fullWeather = fetchWeather(config);
        if (fullWeather == null || !fullWeather.optBoolean("ok", false)) return;
        // The cache is written even when the UI will ignore the result because a cache was already
        // shown, so the next render starts from this data.
        writeWeatherCache(config, fullWeather);
        activity.runOnUiThread(() -> applyWeatherOnUi(token, hasCache, config, fullWeather, location, city, location2, temp, condition, details, note, art, forecast));
    }

    private void applyWeatherOnUi(long token, boolean hasCache, JSONObject config, JSONObject fullWeather,
                                  TextView location, TextView city, TextView location2,
                                  TextView temp, TextView condition, TextView details,
                                  TextView note, WeatherIconView art, LinearLayout forecast) {
        // These checks drop results for a destroyed renderer, a superseded render (token changed)
        // or a hidden overlay. This keeps late threads from writing into views that are no longer
        // shown.
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (hasCache) return;
        applyWeatherData(config, fullWeather, location, city, location2, temp, condition, details, note, art, forecast);
    }

    private void renderWeatherLandscape16x9Premium(FrameLayout weatherRoot, JSONObject config, boolean onlineWeather, ResponsiveSpec spec, long token) {
        Log.d("WidgetRenderer", "Clima V5.5 horizontal 16:9: cards=4, left=5.2%, right=5.2%, groupW=89.6%, gaps=3.20%, cardsHeight=+10%, stars=5, antiFlash=true");

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The info column is 40% wide at a 5.2% left margin. In pctH units it runs from 3.5% to
        // 72.5% when online. The forecast strip takes the bottom 26.55% (25.2% plus a 1.35%
        // margin), so the two do not overlap.
        FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(pctW(spec, 40.0f), pctH(spec, onlineWeather ? 69.0f : 88.0f), Gravity.TOP | Gravity.START);
        infoLp.leftMargin = pctW(spec, 5.2f);
        infoLp.topMargin = pctH(spec, onlineWeather ? 3.5f : 6.0f);
        weatherRoot.addView(info, infoLp);

        TextView location = textView(Color.rgb(100, 119, 138), responsiveSp(17f, spec, 1.00f, 1.0f, 1.0f), 600);
        location.setText("LOCALIZAÇÃO ATUAL");
        location.setGravity(Gravity.START);
        location.setSingleLine(true);
        info.addView(location, fullWrap());

        TextView city = textView(Color.rgb(37, 52, 68), responsiveSp(40f, spec, 1.00f, 1.0f, 1.0f), 600);
        city.setGravity(Gravity.START);
        city.setMaxLines(2);
        LinearLayout.LayoutParams cityLp = fullWrap();
        cityLp.topMargin = pctH(spec, 0.75f);
        info.addView(city, cityLp);

        TextView location2 = textView(Color.rgb(100, 119, 138), responsiveSp(19f, spec, 1.00f, 1.0f, 1.0f), 500);
        location2.setGravity(Gravity.START);
        location2.setSingleLine(true);
        LinearLayout.LayoutParams locLp = fullWrap();
        locLp.topMargin = pctH(spec, 0.25f);
        info.addView(location2, locLp);

        TextView temp = textView(Color.rgb(37, 52, 68), responsiveSp(92f, spec, 1.0f, 1.0f, 1.0f), 500);
        temp.setGravity(Gravity.START);
        LinearLayout.LayoutParams tempLp = fullWrap();
        tempLp.topMargin = pctH(spec, onlineWeather ? 0.80f : 1.00f);
        info.addView(temp, tempLp);

        TextView condition = textView(Color.rgb(37, 52, 68), responsiveSp(25f, spec, 1.0f, 1.0f, 1.0f), 600);
        condition.setGravity(Gravity.START);
        info.addView(condition, fullWrap());

        TextView details = textView(Color.rgb(100, 119, 138), responsiveSp(18.5f, spec, 1.0f, 1.0f, 1.0f), 400);
        details.setGravity(Gravity.START);
        LinearLayout.LayoutParams detailLp = fullWrap();
        detailLp.topMargin = pctH(spec, 0.45f);
        info.addView(details, detailLp);

        TextView note = textView(Color.rgb(100, 119, 138), responsiveSp(17f, spec, 1.0f, 1.0f, 1.0f), 400);
        note.setGravity(Gravity.START);
        note.setMaxLines(2);
        note.setLineSpacing(0f, 1.18f);
        LinearLayout.LayoutParams noteLp = fullWrap();
        noteLp.topMargin = pctH(spec, onlineWeather ? 1.20f : 1.80f);
        info.addView(note, noteLp);

        FrameLayout art = new FrameLayout(activity);
        FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(pctW(spec, 52.5f), pctH(spec, onlineWeather ? 72.0f : 88.0f), Gravity.TOP | Gravity.END);
        artLp.rightMargin = pctW(spec, 1.5f);
        artLp.topMargin = pctH(spec, onlineWeather ? 3.0f : 5.0f);
        weatherRoot.addView(art, artLp);

        final WeatherIconView icon = new WeatherIconView(activity);
        // Dividing by 0.77 turns the height limit into a width whose 0.77-ratio height exactly
        // fills that limit. For example, a 616 px limit gives 800 px wide.
        int artMaxByHeight = Math.round(pctH(spec, onlineWeather ? 58.0f : 68.0f) / 0.77f);
        int artMaxByWidth = pctW(spec, 42.0f);
        // A arte é ampliada em 20% sobre o menor dos limites, sem passar de 50,5% da largura.
        int artW = Math.round(Math.min(artMaxByWidth, artMaxByHeight) * 1.20f);
        // After the 20% enlargement, the art can be up to 1.2 times the height limit tall, so it
        // can exceed the 58% budget. The 50.5% width cap is the only hard bound on it.
        artW = Math.min(pctW(spec, 50.5f), artW);
        int artH = Math.round(artW * 0.77f);
        art.addView(icon, new FrameLayout.LayoutParams(artW, artH, Gravity.CENTER));

        LinearLayout forecast = new LinearLayout(activity);
        forecast.setOrientation(LinearLayout.HORIZONTAL);
        forecast.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // 5.2% left margin plus 89.6% width leaves a matching 5.2% on the right, so the cards line
        // up with the info column's left edge.
        FrameLayout.LayoutParams forecastLp = new FrameLayout.LayoutParams(
                pctW(spec, 89.6f), pctH(spec, 25.2f), Gravity.BOTTOM | Gravity.START);
        forecastLp.leftMargin = pctW(spec, 5.2f);
        forecastLp.bottomMargin = pctH(spec, 1.35f);
        forecast.setPadding(0, pctH(spec, 0.35f), 0, pctH(spec, 0.35f));
        weatherRoot.addView(forecast, forecastLp);
        forecast.setVisibility(View.VISIBLE);

        String cityName = firstNonEmpty(config.optString("city", ""), "São Paulo");
        String uf = firstNonEmpty(config.optString("uf", ""), "SP");
        city.setText(cityName);
        location2.setText(buildLocationMeta(cityName, uf));
        temp.setText("--°");
        condition.setText(Tr.t(activity, "Atualizando clima"));
        details.setText("");
        note.setText("");
        icon.setCondition("cloudy");

        JSONObject cached = selectInitialWeatherData(config);
        boolean hasCache = cached != null;
        if (hasCache) {
            applyWeatherData(config, prepareProvisionalWeatherData(cached), location, city, location2, temp, condition, details, note, icon, forecast);
        }

        new Thread(() -> loadLandscapeWeatherInBackground(config, token, hasCache, location, city, location2, temp, condition, details, note, icon, forecast), "LP-WidgetWeather-Horizontal169").start();
    }

    /**
     * Same contract as loadWeatherInBackground: fetch, cache only a result with ok=true, then hand
     * it to the UI thread for the token check.
     */
    private void loadLandscapeWeatherInBackground(JSONObject config, long token, boolean hasCache,
                                                  TextView location, TextView city, TextView location2,
                                                  TextView temp, TextView condition, TextView details,
                                                  TextView note, WeatherIconView icon, LinearLayout forecast) {
        JSONObject fullWeather = fetchWeather(config);
        if (fullWeather == null || !fullWeather.optBoolean("ok", false)) return;
        writeWeatherCache(config, fullWeather);
        activity.runOnUiThread(() -> applyLandscapeWeatherOnUi(token, hasCache, config, fullWeather, location, city, location2, temp, condition, details, note, icon, forecast));
    }

    /**
     * Same guards as applyWeatherOnUi; a shown cache is never replaced by the fresh result.
     */
    private void applyLandscapeWeatherOnUi(long token, boolean hasCache, JSONObject config, JSONObject fullWeather,
                                           TextView location, TextView city, TextView location2,
                                           TextView temp, TextView condition, TextView details,
                                           TextView note, WeatherIconView icon, LinearLayout forecast) {
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (hasCache) return;
        applyWeatherData(config, fullWeather, location, city, location2, temp, condition, details, note, icon, forecast);
    }

    /**
     * The info column and the temperature column are pinned to the top corners. The note, art and
     * forecast are stacked by top margin as percentages of pctH. Online, the art holder spans
     * 28.5% to 77.5% and the forecast starts at 78.5%, leaving a 1% gap.
     */
    private void renderWeatherPortraitFullHeight(FrameLayout weatherRoot, JSONObject config, boolean onlineWeather, ResponsiveSpec spec, long token) {
        Log.d("WidgetRenderer", "Clima V5.3 vertical 9:16: full-canvas=profile, responsive=true, height=100%, artWidth=80%, forecastBottom=true, cards=4, sharedPremium=true");

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.START);
        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(pctW(spec, 50.0f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        leftLp.leftMargin = pctW(spec, 6.0f);
        leftLp.topMargin = pctH(spec, 5.0f);
        weatherRoot.addView(info, leftLp);

        TextView location = textView(Color.rgb(100, 119, 138), responsiveSp(17f, spec, 1.04f, 1.0f, 1.0f), 600);
        location.setText("LOCALIZAÇÃO ATUAL");
        location.setGravity(Gravity.START);
        location.setSingleLine(true);
        info.addView(location, fullWrap());

        TextView city = textView(Color.rgb(37, 52, 68), responsiveSp(34f, spec, 1.02f, 1.0f, 1.0f), 600);
        city.setGravity(Gravity.START);
        city.setMaxLines(2);
        LinearLayout.LayoutParams cityLp = fullWrap();
        cityLp.topMargin = pctH(spec, 0.80f);
        info.addView(city, cityLp);

        TextView location2 = textView(Color.rgb(100, 119, 138), responsiveSp(18f, spec, 1.00f, 1.0f, 1.0f), 500);
        location2.setGravity(Gravity.START);
        location2.setSingleLine(true);
        LinearLayout.LayoutParams locLp = fullWrap();
        locLp.topMargin = pctH(spec, 0.35f);
        info.addView(location2, locLp);

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(pctW(spec, 39.0f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        rightLp.rightMargin = pctW(spec, 5.5f);
        rightLp.topMargin = pctH(spec, 3.8f);
        weatherRoot.addView(right, rightLp);

        TextView temp = textView(Color.rgb(37, 52, 68), responsiveSp(112f, spec, 0.96f, 1.0f, 1.0f), 500);
        temp.setGravity(Gravity.END);
        temp.setSingleLine(true);
        right.addView(temp, fullWrap());

        TextView condition = textView(Color.rgb(37, 52, 68), responsiveSp(30f, spec, 1.0f, 1.0f, 1.0f), 600);
        condition.setGravity(Gravity.END);
        condition.setMaxLines(2);
        right.addView(condition, fullWrap());

        TextView details = textView(Color.rgb(100, 119, 138), responsiveSp(21f, spec, 1.0f, 1.0f, 1.0f), 400);
        details.setGravity(Gravity.END);
        LinearLayout.LayoutParams dLp = fullWrap();
        dLp.topMargin = pctH(spec, 0.55f);
        right.addView(details, dLp);

        TextView note = textView(Color.rgb(100, 119, 138), responsiveSp(19f, spec, 1.0f, 1.0f, 1.0f), 400);
        note.setGravity(Gravity.CENTER);
        note.setMaxLines(2);
        // The note is attached to the root, not to a column, so it can span 90% of the width
        // between the top block and the art.
        FrameLayout.LayoutParams noteLp = new FrameLayout.LayoutParams(pctW(spec, 90.0f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        noteLp.topMargin = pctH(spec, 21.5f);
        weatherRoot.addView(note, noteLp);

        FrameLayout artHolder = new FrameLayout(activity);
        // Without online weather the forecast is GONE, and the art holder grows to 60% so it fills
        // the freed space.
        FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pctH(spec, onlineWeather ? 49.0f : 60.0f), Gravity.TOP);
        artLp.topMargin = pctH(spec, 28.5f);
        weatherRoot.addView(artHolder, artLp);

        WeatherIconView art = new WeatherIconView(activity);
        int artW = pctW(spec, 80.0f);
        // The art height is the smaller of the percentage budget and 1.05 × the width. For
        // example, an 800 px wide art is at most 840 px tall.
        int artH = Math.min(pctH(spec, onlineWeather ? 44.0f : 55.0f), Math.round(artW * 1.05f));
        artHolder.addView(art, new FrameLayout.LayoutParams(artW, artH, Gravity.CENTER));

        LinearLayout forecast = new LinearLayout(activity);
        forecast.setOrientation(LinearLayout.HORIZONTAL);
        forecast.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams forecastLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pctH(spec, 21.5f), Gravity.BOTTOM);
        forecast.setPadding(pctW(spec, 4.0f), pctH(spec, 0.70f), pctW(spec, 4.0f), pctH(spec, 1.70f));
        weatherRoot.addView(forecast, forecastLp);
        forecast.setVisibility(onlineWeather ? View.VISIBLE : View.GONE);

        String cityName = firstNonEmpty(config.optString("city", ""), "São Paulo");
        String uf = firstNonEmpty(config.optString("uf", ""), "SP");
        city.setText(cityName);
        location2.setText(buildLocationMeta(cityName, uf));
        temp.setText("--°");
        condition.setText(Tr.t(activity, "Atualizando clima"));
        details.setText("");
        note.setText("");
        art.setCondition("cloudy");

        JSONObject cached = selectInitialWeatherData(config);
        boolean hasCache = cached != null;
        if (hasCache) {
            applyWeatherData(config, prepareProvisionalWeatherData(cached), location, city, location2, temp, condition, details, note, art, forecast);
        }

        new Thread(() -> loadPortraitWeatherInBackground(config, token, hasCache, location, city, location2, temp, condition, details, note, art, forecast), "LP-WidgetWeather-Vertical916").start();
    }

    /**
     * Same contract as the other background loaders: nothing is cached or applied on a failed
     * fetch.
     */
    private void loadPortraitWeatherInBackground(JSONObject config, long token, boolean hasCache,
                                                 TextView location, TextView city, TextView location2,
                                                 TextView temp, TextView condition, TextView details,
                                                 TextView note, WeatherIconView art, LinearLayout forecast) {
        JSONObject fullWeather = fetchWeather(config);
        if (fullWeather == null || !fullWeather.optBoolean("ok", false)) return;
        writeWeatherCache(config, fullWeather);
        activity.runOnUiThread(() -> applyPortraitWeatherOnUi(token, hasCache, config, fullWeather, location, city, location2, temp, condition, details, note, art, forecast));
    }

    /**
     * The token, destroyed and visibility checks must run on the UI thread, where renderToken and
     * the views are read consistently.
     */
    private void applyPortraitWeatherOnUi(long token, boolean hasCache, JSONObject config, JSONObject fullWeather,
                                          TextView location, TextView city, TextView location2,
                                          TextView temp, TextView condition, TextView details,
                                          TextView note, WeatherIconView art, LinearLayout forecast) {
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (hasCache) return;
        applyWeatherData(config, fullWeather, location, city, location2, temp, condition, details, note, art, forecast);
    }

}
