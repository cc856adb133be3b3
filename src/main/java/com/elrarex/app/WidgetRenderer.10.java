package com.elrarex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import java.util.Calendar;

public final class WidgetRenderer {

    /** View that draws an analog clock face with tick marks and hands. */
    private static class AnalogClockView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int fg;

        AnalogClockView(Context c, int fg) {
            super(c);
            this.fg = fg;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            final int w = getWidth();
            final int h = getHeight();
            final float cx = w / 2f;
            final float cy = h / 2f;
            final float r = Math.min(w, h) * 0.43f;

            // Outer ring
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, r * 0.018f));
            paint.setColor(fg);
            // Alpha must follow setColor, which replaces the whole ARGB value including alpha.
            paint.setAlpha(230);
            canvas.drawCircle(cx, cy, r, paint);

            // Tick marks (12)
            for (int i = 0; i < 12; i++) {
                // Subtracting 90° moves angle zero from 3 o'clock to 12 o'clock, since Canvas y
                // grows downward; i = 3 gives 0° and points right.
                double a = Math.toRadians((i * 30) - 90);
                // Ticks at 12, 3, 6 and 9 are longer and thicker.
                boolean major = (i % 3 == 0);
                float r1 = r * (major ? 0.82f : 0.88f);
                float r2 = r;
                float x1 = cx + (float) Math.cos(a) * r1;
                float y1 = cy + (float) Math.sin(a) * r1;
                float x2 = cx + (float) Math.cos(a) * r2;
                float y2 = cy + (float) Math.sin(a) * r2;
                paint.setStrokeWidth(Math.max(2f, r * (major ? 0.025f : 0.012f)));
                canvas.drawLine(x1, y1, x2, y2, paint);
            }

            // Hands
            Calendar cal = Calendar.getInstance();
            // The time is read once per draw, so the hands move only when the view is redrawn;
            // whole seconds make the second hand step.
            float sec = cal.get(Calendar.SECOND);
            float min = cal.get(Calendar.MINUTE) + sec / 60f;
            // HOUR is 0–11; adding the minute fraction makes the hour hand creep, e.g. 3:30 gives
            // hr = 3.5 and 3.5 * 30 − 90 = 15°.
            float hr = (cal.get(Calendar.HOUR) % 12) + min / 60f;

            drawHand(canvas, cx, cy, r * 0.52f, (hr * 30f) - 90f, Math.max(4f, r * 0.035f), fg);   // hour
            drawHand(canvas, cx, cy, r * 0.72f, (min * 6f) - 90f, Math.max(3f, r * 0.024f), fg);   // minute
            // Red second hand
            final int red = Color.rgb(0xE3, 0x19, 0x24);
            paint.setColor(red);
            paint.setStrokeWidth(Math.max(2f, r * 0.010f));
            drawHand(canvas, cx, cy, r * 0.78f, (sec * 6f) - 90f, Math.max(2f, r * 0.010f), red);

            // Center cap
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fg);
            canvas.drawCircle(cx, cy, Math.max(4f, r * 0.045f), paint);
        }

        private void drawHand(Canvas c, float cx, float cy, float len, float angleDeg, float w, int color) {
            double a = Math.toRadians(angleDeg);
            float x2 = cx + (float) Math.cos(a) * len;
            float y2 = cy + (float) Math.sin(a) * len;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(w);
            paint.setColor(color);
            // The hands are drawn fully opaque, unlike the ring and ticks at alpha 230.
            paint.setAlpha(255);
            c.drawLine(cx, cy, x2, y2, paint);
        }
    }
}
