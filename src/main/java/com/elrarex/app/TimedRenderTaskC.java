package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that freezes a time, a flag, two JSON objects and the target views for
 * WidgetRenderer.runTimedRenderTaskC. All fields are final.
 */
public final class TimedRenderTaskC implements Runnable {
    public final WidgetRenderer renderer;
    public final long time;
    public final boolean flag;
    public final JSONObject current;
    public final JSONObject forecast;
    public final TextView title;
    public final TextView subtitle;
    public final TextView temperature;
    public final TextView humidity;
    public final TextView wind;
    public final TextView pressure;
    public final TextView visibility;
    public final WidgetRenderer.WeatherIconView icon;
    public final LinearLayout container;

    public TimedRenderTaskC(WidgetRenderer renderer, long time, boolean flag, JSONObject current, JSONObject forecast, TextView title, TextView subtitle, TextView temperature, TextView humidity, TextView wind, TextView pressure, TextView visibility, WidgetRenderer.WeatherIconView icon, LinearLayout container) {
        this.renderer = renderer;
        this.time = time;
        this.flag = flag;
        // Only references are stored. Changes to current, forecast or the views before run
        // executes reach the call.
        this.current = current;
        this.forecast = forecast;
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
        // Arguments are positional, so this list must follow runTimedRenderTaskC's parameter
        // order. Swapping current and forecast still compiles.
        WidgetRenderer.runTimedRenderTaskC(this.renderer, this.time, this.flag, this.current, this.forecast, this.title, this.subtitle, this.temperature, this.humidity, this.wind, this.pressure, this.visibility, this.icon, this.container);
    }
}
