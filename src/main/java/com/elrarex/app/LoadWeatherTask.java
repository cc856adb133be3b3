/*
 * Wraps one call to the static WidgetRenderer.runLoadWeather in a Runnable, so the call can happen
 * later, from wherever the Runnable is executed. The constructor fixes a renderer, a config JSON,
 * a long token, a cache flag and nine views, and run forwards them in that order. It takes no
 * fullWeather, unlike ApplyWeatherTask.
 */
package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable carrying one JSON object plus the target views into WidgetRenderer.runLoadWeather. All
 * state is fixed at construction.
 */
public final class LoadWeatherTask implements Runnable {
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

    /**
     * token and hasCache are primitives and are copied by value at construction. config and the
     * views are kept as references, so only their contents can change between construction and
     * run.
     */
    public LoadWeatherTask(WidgetRenderer renderer, JSONObject config, long token, boolean hasCache, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WidgetRenderer.WeatherIconView art, LinearLayout forecast) {
        this.renderer = renderer;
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
        // Here config comes before token and hasCache, unlike the apply tasks. Keep this order aligned
        // with runLoadWeather.
        WidgetRenderer.runLoadWeather(this.renderer, this.config, this.token, this.hasCache, this.location, this.city, this.locationMeta, this.temp, this.condition, this.details, this.note, this.art, this.forecast);
    }
}
