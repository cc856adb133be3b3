package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that binds a JSON object and the view set to WidgetRenderer.runRenderTaskE for later
 * execution. Every field is final.
 */
public final class RenderTaskE implements Runnable {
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

    public RenderTaskE(WidgetRenderer renderer, JSONObject json, long time, boolean flag, TextView title, TextView subtitle, TextView temperature, TextView humidity, TextView wind, TextView pressure, TextView visibility, WidgetRenderer.WeatherIconView icon, LinearLayout container) {
        this.renderer = renderer;
        // The stored json and views are the caller's own objects. Nothing here snapshots their
        // contents.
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
        // This forwards every field positionally. A reordered parameter list in runRenderTaskE
        // must be mirrored here.
        WidgetRenderer.runRenderTaskE(this.renderer, this.json, this.time, this.flag, this.title, this.subtitle, this.temperature, this.humidity, this.wind, this.pressure, this.visibility, this.icon, this.container);
    }
}
