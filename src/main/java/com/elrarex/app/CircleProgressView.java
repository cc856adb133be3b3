/*
 * Draws a faint full ring with a 90-degree white arc on top. The arc's start angle is taken from
 * the uptime clock, so it turns once every VOLTA_MS with no animator state kept between frames.
 * Each draw requests the next frame while the view is shown.
 */
package com.elrarex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Círculo de carregamento de layout_loading_circle: um anel discreto com um arco que gira
 * enquanto a view está visível.
 */
public class CircleProgressView extends View {
    /** One full turn of the arc takes this long. */
    private static final long VOLTA_MS = 1_200L;

    private final Paint trilho = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arco = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 4 dp to pixels: a density of 2 gives an 8 px stroke for both paints.
        float espessura = 4f * getResources().getDisplayMetrics().density;
        trilho.setStyle(Paint.Style.STROKE);
        trilho.setStrokeWidth(espessura);
        // White at low alpha keeps the track dim under the arc.
        trilho.setColor(0x33FFFFFF);
        arco.setStyle(Paint.Style.STROKE);
        arco.setStrokeWidth(espessura);
        arco.setStrokeCap(Paint.Cap.ROUND);
        arco.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float metade = arco.getStrokeWidth() / 2f;
        // Side of the largest square in the padded area, less one full stroke width, so the half
        // stroke on each edge stays in bounds. Example: a 100x60 area with an 8 px stroke gives 60
        // - 8 = 52.
        float lado = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2f * metade;
        // A view this small draws nothing and posts no next frame, so the spinning stops until
        // something else invalidates it.
        if (lado <= 0f) return;
        // Centres the square in the padded area: width 100, no padding and side 52 give a left
        // edge of 24.
        float esquerda = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - lado) / 2f;
        float topo = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - lado) / 2f;
        area.set(esquerda, topo, esquerda + lado, topo + lado);
        canvas.drawOval(area, trilho);
        // Example: uptime 1,500 ms gives 1500 % 1200 = 300, and 300 * 360 / 1200 = 90 degrees.
        float inicio = (SystemClock.uptimeMillis() % VOLTA_MS) * 360f / VOLTA_MS;
        canvas.drawArc(area, inicio, 90f, false, arco);
        // Keeps turning only while it is on screen.
        if (isShown()) postInvalidateOnAnimation();
    }
}
