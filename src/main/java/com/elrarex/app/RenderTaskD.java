package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable carrying one JSON object plus the target views into WidgetRenderer.runRenderTaskD. All
 * state is fixed at construction.
 */
public final class RenderTaskD implements Runnable {
    public final WidgetRenderer renderer;
    public final JSONObject json;
    public final long time;
    public final boolean flag;
    public final TextView title;
    public final TextView subtitle;
    public final TextView temperature;
    public final TextView humidity;
    public final TextView wind;
    public final TextView pressure;
    public final TextView visibility;
    public final WidgetRenderer.WeatherIconView icon;
    public final LinearLayout container;

    public RenderTaskD(WidgetRenderer renderer, JSONObject json, long time, boolean flag, TextView title, TextView subtitle, TextView temperature, TextView humidity, TextView wind, TextView pressure, TextView visibility, WidgetRenderer.WeatherIconView icon, LinearLayout container) {
        this.renderer = renderer;
        // The JSON object is held by reference, not copied. Later edits to it show up when run
        // executes.
        this.json = json;
        this.time = time;
        this.flag = flag;
        this.title = title;
        this.subtitle = subtitle;
        this.temperature = temperature;
        this.humidity = humidity;
        this.wind = wind;
        this.pressure = pressure;
        this.visibility = visibility;
        this.icon = icon;
        this.container = container;
    }

    @Override
    public final void run() {
        // Here json comes before time and flag, unlike the timed tasks. Keep this order aligned
        // with runRenderTaskD.
        WidgetRenderer.runRenderTaskD(this.renderer, this.json, this.time, this.flag, this.title, this.subtitle, this.temperature, this.humidity, this.wind, this.pressure, this.visibility, this.icon, this.container);
    }
}
