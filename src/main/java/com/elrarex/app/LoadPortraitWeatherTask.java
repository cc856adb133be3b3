/*
 * Defers one call to the static WidgetRenderer.runLoadPortraitWeather. The constructor captures a
 * renderer, one JSON config, a long token, a cache flag and nine target views, and run hands them
 * over unchanged. Only one JSON object is carried, unlike the apply tasks, which also take
 * fullWeather. Nothing is computed here, so each run of one instance makes the same call.
 */
package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that keeps the arguments for WidgetRenderer.runLoadPortraitWeather until it runs. Its fields
 * are set once and never reassigned.
 */
public final class LoadPortraitWeatherTask implements Runnable {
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
     * Fields are plain references with no null checks or copies. The config object and the views
     * stay shared with the caller, so any edit to them before run executes reaches the call.
     */
    public LoadPortraitWeatherTask(WidgetRenderer renderer, JSONObject config, long token, boolean hasCache, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WidgetRenderer.WeatherIconView art, LinearLayout forecast) {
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
        // Same argument order as the constructor. It must stay in step with runLoadPortraitWeather's
        // parameters.
        WidgetRenderer.runLoadPortraitWeather(this.renderer, this.config, this.token, this.hasCache, this.location, this.city, this.locationMeta, this.temp, this.condition, this.details, this.note, this.art, this.forecast);
    }
}
