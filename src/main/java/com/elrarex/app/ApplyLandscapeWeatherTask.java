package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable holding one fixed argument set for WidgetRenderer.runApplyLandscapeWeather. The fields
 * cannot change after construction, so one instance always replays the same call.
 */
public final class ApplyLandscapeWeatherTask implements Runnable {
    public final WidgetRenderer renderer;
    public final long token;
    public final boolean hasCache;
    public final JSONObject config;
    public final JSONObject fullWeather;
    public final TextView location;
    public final TextView city;
    public final TextView locationMeta;
    public final TextView temp;
    public final TextView condition;
    public final TextView details;
    public final TextView note;
    public final WidgetRenderer.WeatherIconView art;
    public final LinearLayout forecast;

    public ApplyLandscapeWeatherTask(WidgetRenderer renderer, long token, boolean hasCache, JSONObject config, JSONObject fullWeather, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WidgetRenderer.WeatherIconView art, LinearLayout forecast) {
        this.renderer = renderer;
        this.token = token;
        this.hasCache = hasCache;
        // Only references are stored here. Edits to config, fullWeather or the views before run
        // executes are visible to the call.
        this.config = config;
        this.fullWeather = fullWeather;
        this.location = location;
        this.city = city;
        this.locationMeta = locationMeta;
        this.temp = temp;
        this.condition = condition;
        this.details = details;
        this.note = note;
        this.art = art;
        this.forecast = forecast;
    }

    @Override
    public final void run() {
        // The order must match runApplyLandscapeWeather exactly. Swapping config and fullWeather still
        // compiles but passes them wrong.
        WidgetRenderer.runApplyLandscapeWeather(this.renderer, this.token, this.hasCache, this.config, this.fullWeather, this.location, this.city, this.locationMeta, this.temp, this.condition, this.details, this.note, this.art, this.forecast);
    }
}
