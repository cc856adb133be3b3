package com.elrarex.app;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class WidgetRenderer {

    /**
     * This is an animated weather icon drawn entirely in onDraw. It has a full layout and a
     * compact layout, selected by setCompactForecast.
     */
    static final class WeatherIconView extends View {
        private static final long FRAME_DELAY_MS = 33L;
        private final Paint stroke;
        private final Paint sun;
        private final Paint halo;
        private final Paint moonFill;
        private final Paint moonStroke;
        private String condition = "cloudy";
        private boolean darkSurface = false;
        private boolean compactForecast = false;
        private Bitmap cloudMainBitmap;
        private Bitmap cloudFrontBitmap;
        private Bitmap cloudBackBitmap;
        private Bitmap cloudMainThinBitmap;
        private Bitmap cloudMainCard25Bitmap;
        private Bitmap cloudFrontCard25Bitmap;
        private Bitmap cloudBackCard25Bitmap;
        private Bitmap cloudMainCard2xBitmap;
        private Bitmap cloudFrontCard2xBitmap;
        private Bitmap cloudBackCard2xBitmap;

        WeatherIconView(Context context) {
            super(context);
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setColor(Color.rgb(98, 119, 148));
            stroke.setStrokeWidth(dpStatic(context, 5));
            sun = new Paint(Paint.ANTI_ALIAS_FLAG);
            sun.setStyle(Paint.Style.STROKE);
            sun.setStrokeCap(Paint.Cap.ROUND);
            sun.setStrokeJoin(Paint.Join.ROUND);
            sun.setColor(Color.rgb(245, 170, 20));
            sun.setStrokeWidth(dpStatic(context, 5));
            halo = new Paint(Paint.ANTI_ALIAS_FLAG);
            halo.setStyle(Paint.Style.FILL);
            halo.setColor(Color.argb(34, 255, 190, 72));
            moonFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            moonFill.setStyle(Paint.Style.FILL);
            moonFill.setColor(Color.rgb(250, 246, 218));
            moonStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            moonStroke.setStyle(Paint.Style.STROKE);
            moonStroke.setStrokeCap(Paint.Cap.ROUND);
            moonStroke.setStrokeJoin(Paint.Join.ROUND);
            moonStroke.setColor(Color.rgb(250, 246, 218));
            moonStroke.setStrokeWidth(dpStatic(context, 4.2f));
        }

        void setCondition(String condition) {
            // Lower-casing with a fixed locale lets values such as "Sunny" match the comparisons
            // in onDraw. Null becomes "cloudy", and any unrecognised value draws the plain cloud.
            this.condition = condition == null ? "cloudy" : condition.toLowerCase(java.util.Locale.US);
            invalidate();
        }

        void setCompactForecast(boolean compactForecast) {
            this.compactForecast = compactForecast;
            // The sun shares the stroke width, so both thin together in compact mode.
            float strokeWidth = compactForecast ? dpStatic(getContext(), 3) : dpStatic(getContext(), 5);
            stroke.setStrokeWidth(strokeWidth);
            sun.setStrokeWidth(strokeWidth);
            moonStroke.setStrokeWidth(compactForecast ? dpStatic(getContext(), 2.2f) : dpStatic(getContext(), 4.2f));
            invalidate();
        }

        void setDarkSurface(boolean darkSurface) {
            this.darkSurface = darkSurface;
            // Only the stroke colour changes here. Cloud bitmaps read darkSurface directly when
            // they are tinted.
            stroke.setColor(darkSurface ? Color.rgb(242, 246, 250) : Color.rgb(98, 119, 148));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            // Drawing is skipped before layout gives the view a size. No next frame is posted in
            // that case either.
            if (w <= 0 || h <= 0) {
                return;
            }
            // While the view is shown, each frame schedules the next one about 33 ms later
            // (roughly 30 fps). Once it is hidden, no further frame is posted, and animation
            // resumes only when something invalidates the view again.
            if (isShown()) {
                postInvalidateDelayed(FRAME_DELAY_MS);
            }
            long now = SystemClock.uptimeMillis();
            // The three clocks loop every 6 s, 9 s and 1.6 s. For example, at uptime 7500 ms,
            // phase is 1500/6000 = 0.25, so drift is sin(π/2) = 1.
            float phase = (now % 6000L) / 6000f;
            float orbit = (now % 9000L) / 9000f;
            float rain = (now % 1600L) / 1600f;
            float drift = (float) Math.sin(phase * Math.PI * 2.0);
            float cx = w * 0.52f;
            if (compactForecast) {
                // Fit a 1.3:1 box centered in the view
                float side = Math.min(w, h * 1.30f);
                float compactW = side;
                float compactH = side / 1.30f;
                int save = canvas.save();
                canvas.translate((w - compactW) * 0.5f, (h - compactH) * 0.5f);
                drawCompactCondition(canvas, compactW, compactH, now, phase, orbit, rain, drift);
                // Restoring here stops the translate from leaking into later drawing on the same
                // canvas.
                canvas.restoreToCount(save);
                return;
            }
            if ("sunny".equals(condition)) {
                drawDayClearPremium(canvas, w, h, orbit, phase, drift, false);
                return;
            }
            if ("partly-cloudy".equals(condition)) {
                drawSun(canvas, w * 0.37f, h * 0.34f, Math.min(w, h) * 0.14f, orbit * 360f);
                drawCloudCluster(canvas, w, h, phase, cx, h * 0.56f, 0.58f, 0.30f);
                return;
            }
            if ("rain".equals(condition) || "storm".equals(condition)) {
                float rainCx = w * 0.5f;
                float cloudX = rainCx + drift * w * 0.035f;
                drawCloudCluster(canvas, w, h, phase, rainCx, h * 0.43f, 0.62f, 0.29f);
                drawRain(canvas, cloudX, w, h, rain);
                // The flash shows only in the first 16% of each 2.6 s cycle, which is about 416
                // ms.
                if ("storm".equals(condition) && (now % 2600L) / 2600f < 0.16f) {
                    drawLightning(canvas, cloudX, w, h);
                }
                return;
            }
            if ("fog".equals(condition)) {
                drawCloudCluster(canvas, w, h, phase, w * 0.5f, h * 0.40f, 0.60f, 0.27f);
                float fogShift = drift * w * 0.055f;
                canvas.drawLine(w * 0.23f + fogShift, h * 0.72f, w * 0.73f + fogShift, h * 0.72f, stroke);
                canvas.drawLine(w * 0.32f - fogShift, h * 0.82f, w * 0.68f - fogShift, h * 0.82f, stroke);
                return;
            }
            if ("night".equals(condition)) {
                drawNightPremium(canvas, w, h, phase, drift, false);
                return;
            }
            drawCloudCluster(canvas, w, h, phase, w * 0.5f, h * 0.52f, 0.62f, 0.30f);
        }

        private void drawCompactCondition(Canvas canvas, float w, float h, long now, float phase, float orbit, float rain, float drift) {
            float cx = w * 0.50f;
            float cy = h * 0.48f;
            if ("sunny".equals(condition)) {
                drawDayClearPremium(canvas, w, h, orbit, phase, drift, true);
                return;
            } else if ("partly-cloudy".equals(condition)) {
                drawSun(canvas, w * 0.36f, h * 0.34f, Math.min(w, h) * 0.14f, orbit * 360f);
                drawCloud(canvas, cx + drift * w * 0.025f, h * 0.57f, w * 0.68f, h * 0.35f);
            } else if ("rain".equals(condition) || "storm".equals(condition)) {
                float cloudX = cx + drift * w * 0.018f;
                drawCloud(canvas, cloudX, h * 0.43f, w * 0.72f, h * 0.34f);
                drawRain(canvas, cloudX, w, h, rain);
                if ("storm".equals(condition) && (now % 2600L) / 2600f < 0.16f) {
                    drawLightning(canvas, cloudX, w, h);
                }
            } else if ("night".equals(condition)) {
                drawNightPremium(canvas, w, h, phase, drift, true);
            } else if ("fog".equals(condition)) {
                drawCloud(canvas, cx + drift * w * 0.018f, h * 0.40f, w * 0.70f, h * 0.32f);
                float fogShift = drift * w * 0.035f;
                canvas.drawLine(w * 0.23f + fogShift, h * 0.72f, w * 0.73f + fogShift, h * 0.72f, stroke);
                canvas.drawLine(w * 0.32f - fogShift, h * 0.82f, w * 0.68f - fogShift, h * 0.82f, stroke);
            } else {
                drawCloud(canvas, cx + drift * w * 0.025f, cy, w * 0.72f, h * 0.35f);
            }
        }

        private void drawDayClearPremium(Canvas canvas, float w, float h, float orbit, float phase, float drift, boolean compact) {
            float scale = Math.min(w, h);
            float pulse = 1f + (compact ? 0.025f : 0.040f) * (float) Math.sin(orbit * Math.PI * 2.0);
            float x = w * (compact ? 0.50f : 0.53f);
            float y = h * (compact ? 0.44f : 0.43f);
            float r = scale * (compact ? 0.205f : 0.225f) * pulse;
            // The translucent halo is drawn first at 1.45× the sun radius, so the back cloud, sun
            // and front cloud all sit over it.
            canvas.drawCircle(x, y, r * 1.45f, halo);
            float shift = drift * w;
            drawCloudAlpha(canvas, w * 0.25f + shift * 0.018f, h * 0.67f, w * (compact ? 0.25f : 0.29f), h * (compact ? 0.14f : 0.16f), compact ? 58 : 68);
            drawSun(canvas, x, y, r, orbit * 360f);
            drawCloudAlpha(canvas, w * 0.78f - shift * 0.022f, h * 0.69f, w * (compact ? 0.22f : 0.26f), h * (compact ? 0.13f : 0.15f), compact ? 82 : 96);
        }

        private void drawNightPremium(Canvas canvas, float w, float h, float phase, float drift, boolean compact) {
            float scale = Math.min(w, h);
            float shift = drift * w;
            float x = w * (compact ? 0.51f : 0.54f) + shift * 0.012f;
            float y = h * (compact ? 0.43f : 0.41f) + drift * h * 0.014f;
            float r = scale * (compact ? 0.205f : 0.235f);
            // The drawing order of stars, back cloud, moon and front cloud sets which layers
            // overlap.
            drawTwinkleStars(canvas, w, h, scale, phase, compact);
            drawCloudAlpha(canvas, x - w * 0.18f + shift * 0.016f, y + h * 0.08f, w * (compact ? 0.30f : 0.34f), h * (compact ? 0.15f : 0.18f), compact ? 72 : 88);
            drawMoonCrescent(canvas, x, y, r);
            drawCloudAlpha(canvas, x + w * 0.10f - shift * 0.026f, y + h * 0.20f, w * (compact ? 0.38f : 0.46f), h * (compact ? 0.18f : 0.21f), compact ? 150 : 178);
        }

        private void drawTwinkleStars(Canvas canvas, float w, float h, float scale, float phase, boolean compact) {
            float[][] stars = compact
                    ? new float[][]{
                    {0.24f, 0.22f, 0.0060f, 0.10f, 1.0f},
                    {0.76f, 0.20f, 0.0070f, 0.43f, 1.35f},
                    {0.82f, 0.39f, 0.0055f, 0.71f, 1.70f}
            }
                    : new float[][]{
                    {0.18f, 0.18f, 0.0060f, 0.06f, 1.0f},
                    {0.31f, 0.30f, 0.0080f, 0.28f, 1.35f},
                    {0.70f, 0.16f, 0.0065f, 0.51f, 1.65f},
                    {0.83f, 0.34f, 0.0075f, 0.76f, 1.20f},
                    {0.65f, 0.29f, 0.0055f, 0.91f, 1.85f}
            };
            int old = moonFill.getAlpha();
            for (float[] star : stars) {
                // Each star row holds an x fraction, a y fraction, a radius as a fraction of
                // scale, a phase offset and a speed multiplier. k swings from 0 to 1, so the alpha
                // before clamping runs from 54 to 166.
                float k = 0.5f + 0.5f * (float) Math.sin((phase * star[4] + star[3]) * Math.PI * 2f);
                int alpha = Math.max(44, Math.min(172, Math.round(54f + k * 112f)));
                moonFill.setAlpha(alpha);
                canvas.drawCircle(star[0] * w, star[1] * h, Math.max(compact ? 1.0f : 1.35f, star[2] * scale), moonFill);
            }
            // moonFill is shared with the crescent, which drawNightPremium draws after the stars.
            // Without this restore, the moon would inherit the last star's alpha.
            moonFill.setAlpha(old);
        }

        private void drawMoonCrescent(Canvas canvas, float x, float y, float r) {
            android.graphics.Path moon = new android.graphics.Path();
            moon.addCircle(x, y, r, android.graphics.Path.Direction.CW);
            android.graphics.Path cut = new android.graphics.Path();
            cut.addCircle(x + r * 0.42f, y - r * 0.10f, r * 0.90f, android.graphics.Path.Direction.CW);
            // Subtracting a slightly smaller circle shifted right and up leaves a crescent. The
            // shape is filled first and then outlined.
            moon.op(cut, android.graphics.Path.Op.DIFFERENCE);
            canvas.drawPath(moon, moonFill);
            canvas.drawPath(moon, moonStroke);
        }

        private void drawCloudCluster(Canvas canvas, float w, float h, float phase, float cx, float cy, float scaleW, float scaleH) {
            // This uses its own 5 s drift cycle rather than the phase argument, so the cluster
            // layers move out of step with other animated parts.
            float drift = (float) Math.sin(((SystemClock.uptimeMillis() % 5000L) / 5000f) * Math.PI * 2.0);
            float bigW = w * scaleW * 1.18f;
            float bigH = h * scaleH * 1.18f;
            // The layers are drawn back to front, with the faint back puff first, the full-alpha
            // main cloud next and the front puff last, so later layers overlap earlier ones.
            drawCloudAsset(canvas, R.drawable.lp_cloud_back, cx - w * 0.17f + drift * w * 0.03f, cy - h * 0.10f, bigW * 0.58f, bigH * 0.58f, 72);
            drawCloudAsset(canvas, R.drawable.lp_cloud_main_thin20, cx - drift * w * 0.01f, cy, bigW, bigH, 255);
            drawCloudAsset(canvas, R.drawable.lp_cloud_front, cx + w * 0.20f - drift * w * 0.038f, cy + h * 0.12f, bigW * 0.55f, bigH * 0.55f, 118);
        }

        private void drawCloudAlpha(Canvas canvas, float cx, float cy, float cloudW, float cloudH, int alpha) {
            // drawCloud forwards stroke's alpha to the bitmap. Restoring it afterwards keeps later
            // rain and fog lines at their own opacity.
            int oldAlpha = stroke.getAlpha();
            stroke.setAlpha(Math.max(0, Math.min(255, alpha)));
            drawCloud(canvas, cx, cy, cloudW, cloudH);
            stroke.setAlpha(oldAlpha);
        }

        private void drawSun(Canvas canvas, float cx, float cy, float r, float rotation) {
            canvas.drawCircle(cx, cy, r * 0.58f, sun);
            int save = canvas.save();
            // The rotation is applied around the sun's centre and removed at restore. Each of the
            // 8 rays, spaced 45° apart, runs from 0.85r to 1.18r.
            canvas.rotate(rotation, cx, cy);
            for (int i = 0; i < 8; i += 1) {
                double a = i * Math.PI * 2.0 / 8.0;
                canvas.drawLine(cx + (float) Math.cos(a) * r * 0.85f, cy + (float) Math.sin(a) * r * 0.85f,
                        cx + (float) Math.cos(a) * r * 1.18f, cy + (float) Math.sin(a) * r * 1.18f, sun);
            }
            canvas.restoreToCount(save);
        }

        private void drawRain(Canvas canvas, float cx, float w, float h, float phase) {
            for (int i = -1; i <= 1; i += 1) {
                // The three drops are offset by 0.31 of a cycle each and wrap at 1. Each one falls
                // from 0.62h to 0.85h of the view.
                float p = (phase + 0.31f * (i + 1)) % 1f;
                float x = cx + i * w * 0.14f;
                float y = h * 0.62f + p * h * 0.23f;
                canvas.drawLine(x, y, x - w * 0.025f, y + h * 0.075f, stroke);
            }
        }

        private void drawLightning(Canvas canvas, float cx, float w, float h) {
            // Copying sun keeps its round cap, join and stroke style without changing the sun
            // paint itself.
            Paint lightning = new Paint(sun);
            lightning.setColor(Color.rgb(236, 174, 38));
            lightning.setStrokeWidth(dpStatic(getContext(), 4));
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(cx + w * 0.015f, h * 0.62f);
            path.lineTo(cx - w * 0.035f, h * 0.74f);
            path.lineTo(cx + w * 0.015f, h * 0.74f);
            path.lineTo(cx - w * 0.025f, h * 0.88f);
            canvas.drawPath(path, lightning);
        }

        /**
         * Each bitmap is decoded once, on first use, and cached on this view. Any id not matched
         * below falls back to lp_cloud_main.
         */
        private Bitmap getCloudBitmap(int resId) {
            if (resId == R.drawable.lp_cloud_main_card2x) {
                if (cloudMainCard2xBitmap == null) {
                    cloudMainCard2xBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_main_card2x);
                }
                return cloudMainCard2xBitmap;
            }
            if (resId == R.drawable.lp_cloud_front_card2x) {
                if (cloudFrontCard2xBitmap == null) {
                    cloudFrontCard2xBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_front_card2x);
                }
                return cloudFrontCard2xBitmap;
            }
            if (resId == R.drawable.lp_cloud_back_card2x) {
                if (cloudBackCard2xBitmap == null) {
                    cloudBackCard2xBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_back_card2x);
                }
                return cloudBackCard2xBitmap;
            }

            if (resId == R.drawable.lp_cloud_main_card25) {
                if (cloudMainCard25Bitmap == null) {
                    cloudMainCard25Bitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_main_card25);
                }
                return cloudMainCard25Bitmap;
            }
            if (resId == R.drawable.lp_cloud_front_card25) {
                if (cloudFrontCard25Bitmap == null) {
                    cloudFrontCard25Bitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_front_card25);
                }
                return cloudFrontCard25Bitmap;
            }
            if (resId == R.drawable.lp_cloud_back_card25) {
                if (cloudBackCard25Bitmap == null) {
                    cloudBackCard25Bitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_back_card25);
                }
                return cloudBackCard25Bitmap;
            }

            if (resId == R.drawable.lp_cloud_main_thin20) {
                if (cloudMainThinBitmap == null) {
                    cloudMainThinBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_main_thin20);
                }
                return cloudMainThinBitmap;
            }
            if (resId == R.drawable.lp_cloud_front) {
                if (cloudFrontBitmap == null) {
                    cloudFrontBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_front);
                }
                return cloudFrontBitmap;
            }
            if (resId == R.drawable.lp_cloud_back) {
                if (cloudBackBitmap == null) {
                    cloudBackBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_back);
                }
                return cloudBackBitmap;
            }
            if (cloudMainBitmap == null) {
                cloudMainBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.lp_cloud_main);
            }
            return cloudMainBitmap;
        }

        private void drawCloudAsset(Canvas canvas, int resId, float cx, float cy, float cloudW, float cloudH, int alpha) {
            Bitmap bitmap = getCloudBitmap(resId);
            // Decoding can yield null. In that case this cloud layer is skipped instead of failing
            // the frame.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }

            float sourceW = bitmap.getWidth();
            float sourceH = bitmap.getHeight();
            if (sourceW <= 0 || sourceH <= 0 || cloudW <= 0 || cloudH <= 0) {
                return;
            }

            // This is an aspect-preserving fit inside the requested box. Example: a 200×100 bitmap
            // in a 120×90 box gives scale min(0.6, 0.9) = 0.6, which draws it at 120×60, centred
            // on (cx, cy).
            float scale = Math.min(cloudW / sourceW, cloudH / sourceH);
            float drawW = sourceW * scale;
            float drawH = sourceH * scale;

            RectF dst = new RectF(cx - drawW / 2f, cy - drawH / 2f, cx + drawW / 2f, cy + drawH / 2f);
            Paint assetPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            assetPaint.setAlpha(Math.max(0, Math.min(255, alpha)));

            int tintColor = darkSurface ? Color.rgb(242, 246, 250) : Color.rgb(98, 119, 148);
            // SRC_IN keeps each bitmap pixel's alpha but replaces its colour with the tint. This
            // lets the cloud assets follow the same light and dark colours as the stroke paint.
            assetPaint.setColorFilter(new android.graphics.PorterDuffColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, null, dst, assetPaint);
        }

        private void drawCloud(Canvas canvas, float cx, float cy, float w, float h) {
            // In compact mode, the card2x assets are used, chosen by condition. Otherwise the
            // plain main cloud is used.
            int resId = R.drawable.lp_cloud_main;
            if (compactForecast) {
                resId = R.drawable.lp_cloud_main_card2x;
                if ("partly-cloudy".equals(condition)) {
                    resId = R.drawable.lp_cloud_back_card2x;
                } else if ("rain".equals(condition) || "storm".equals(condition)) {
                    resId = R.drawable.lp_cloud_front_card2x;
                }
            }
            drawCloudAsset(canvas, resId, cx, cy, w, h, stroke.getAlpha());
        }

        private static float dpStatic(Context context, int value) {
            return dpStatic(context, (float) value);
        }

        private static float dpStatic(Context context, float value) {
            // Converts dp to pixels. For example, 5 dp at density 3.0 is 15 px.
            return value * context.getResources().getDisplayMetrics().density;
        }
    }

    private static final class ResponsiveSpec {
        final int width;
        final int height;
        final float ratio;
        final float areaScale;
        final boolean portrait;
        final boolean square;
        final boolean ultrawide;
        final boolean landscape16x9;

        ResponsiveSpec(int widthPx, int heightPx) {
            // Width and height are kept at 1 or more, so the ratio never divides by zero.
            this.width = Math.max(1, widthPx);
            this.height = Math.max(1, heightPx);
            this.ratio = (float) width / (float) height;
            this.ultrawide = ratio > 2.0f;
            this.portrait = ratio < 0.86f;
            // Square covers ratios from 0.86 to 1.16. Landscape16x9 covers 1.55 to 1.90, which
            // includes 16:9 at about 1.78. Ratios between those bands, and above 2.0 (ultrawide),
            // fall outside both.
            this.square = !portrait && !ultrawide && ratio <= 1.16f;
            this.landscape16x9 = !portrait && !square && !ultrawide && ratio >= 1.55f && ratio <= 1.90f;
            // This is the square root of the area relative to 1920×1080. Example: 960×540 gives
            // sqrt(0.25) = 0.5 before clampFloat is applied with the 0.66 and 1.45 bounds.
            this.areaScale = clampFloat((float) Math.sqrt((double) width * height / 1920.0 / 1080.0), 0.66f, 1.45f);
        }
    }

}
