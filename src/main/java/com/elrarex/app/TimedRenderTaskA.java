package com.elrarex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that freezes one set of arguments for WidgetRenderer.runTimedRenderTaskA so the call
 * can be posted or delayed. Every field is final and set once in the constructor.
 */
public final class TimedRenderTaskA implements Runnable {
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

    public TimedRenderTaskA(WidgetRenderer renderer, long time, boolean flag, JSONObject current, JSONObject forecast, TextView title, TextView subtitle, TextView temperature, TextView humidity, TextView wind, TextView pressure, TextView visibility, WidgetRenderer.WeatherIconView icon, LinearLayout container) {
        this.renderer = renderer;
        this.time = time;
        this.flag = flag;
        // The JSON objects and views are kept by reference, so run sees any change made to them
        // after construction.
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
        // Arguments are positional. Keep this order matching both the fields and the static
        // method's parameters.
        WidgetRenderer.runTimedRenderTaskA(this.renderer, this.time, this.flag, this.current, this.forecast, this.title, this.subtitle, this.temperature, this.humidity, this.wind, this.pressure, this.visibility, this.icon, this.container);
    }
}
