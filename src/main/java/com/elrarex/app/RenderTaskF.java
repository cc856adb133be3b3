package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that keeps the arguments for WidgetRenderer.runRenderTaskF until it runs. Its fields
 * are set once and never reassigned.
 */
public final class RenderTaskF implements Runnable {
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

    public RenderTaskF(WidgetRenderer renderer, JSONObject json, long time, boolean flag, TextView title, TextView subtitle, TextView temperature, TextView humidity, TextView wind, TextView pressure, TextView visibility, WidgetRenderer.WeatherIconView icon, LinearLayout container) {
        this.renderer = renderer;
        // The JSON object and views are stored by reference. What run sees is their state at
        // execution time.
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
        // Same argument order as the constructor. It must stay in step with runRenderTaskF's
        // parameters.
        WidgetRenderer.runRenderTaskF(this.renderer, this.json, this.time, this.flag, this.title, this.subtitle, this.temperature, this.humidity, this.wind, this.pressure, this.visibility, this.icon, this.container);
    }
}
