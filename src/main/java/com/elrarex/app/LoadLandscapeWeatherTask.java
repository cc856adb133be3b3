package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that binds a JSON object and the view set to WidgetRenderer.runLoadLandscapeWeather for later
 * execution. Every field is final.
 */
public final class LoadLandscapeWeatherTask implements Runnable {
    public final WidgetRenderer renderer;
    public final JSONObject config;
    public final long token;
    public final boolean hasCache;
    public final TextView location;
    public final TextView city;
    public final TextView locationMeta;
    public final TextView temp;
    public final TextView condition;
    public final TextView details;
    public final TextView note;
    public final WidgetRenderer.WeatherIconView art;
    public final LinearLayout forecast;

    public LoadLandscapeWeatherTask(WidgetRenderer renderer, JSONObject config, long token, boolean hasCache, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WidgetRenderer.WeatherIconView art, LinearLayout forecast) {
        this.renderer = renderer;
        // The stored config and views are the caller's own objects. Nothing here snapshots their
        // contents.
        this.config = config;
        this.token = token;
        this.hasCache = hasCache;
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
        // This forwards every field positionally. A reordered parameter list in runLoadLandscapeWeather
        // must be mirrored here.
        WidgetRenderer.runLoadLandscapeWeather(this.renderer, this.config, this.token, this.hasCache, this.location, this.city, this.locationMeta, this.temp, this.condition, this.details, this.note, this.art, this.forecast);
    }
}
