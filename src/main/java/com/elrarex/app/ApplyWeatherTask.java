/*
 * Packages one call to the static WidgetRenderer.runApplyWeather as a Runnable. The constructor
 * stores a renderer, a long token, a cache flag, two JSON objects (config and fullWeather) and
 * nine target views. run passes them back in the same order. Because run only forwards its fields,
 * every execution of one instance repeats the identical call.
 */
package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that freezes one set of arguments for WidgetRenderer.runApplyWeather so the call
 * can be posted or delayed. Every field is final and set once in the constructor.
 */
public final class ApplyWeatherTask implements Runnable {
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

    /**
     * Nothing is checked here. A null renderer, JSON object or view is stored as given and only
     * reaches runApplyWeather when run executes.
     */
    public ApplyWeatherTask(WidgetRenderer renderer, long token, boolean hasCache, JSONObject config, JSONObject fullWeather, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WidgetRenderer.WeatherIconView art, LinearLayout forecast) {
        this.renderer = renderer;
        this.token = token;
        this.hasCache = hasCache;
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
        // Arguments are forwarded by position. config and fullWeather share a type, as do the
        // seven TextViews, so a swapped pair would still compile and pass the wrong object.
        WidgetRenderer.runApplyWeather(this.renderer, this.token, this.hasCache, this.config, this.fullWeather, this.location, this.city, this.locationMeta, this.temp, this.condition, this.details, this.note, this.art, this.forecast);
    }
}
