package com.elrarex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renderizador nativo dos widgets (clima, relógio, notícias RSS e Instagram)
 * exibidos em um overlay sobre o player.
 */
public final class WidgetRenderer {
    private static final String TAG = "WidgetRenderer";
    private static final String NEWS_URL = "https://widgets.example/player/sitedemo/widgets/news-feed.php";
    private static final String WEATHER_URL = "https://widgets.example/player/sitedemo/widgets/weather-data.php";
    private static final String CACHE_PREFS = "ElraRexWidgetCache";

    private final Activity activity;
    private final SharedPreferences cachePrefs;
    private final FrameLayout host;
    private final FrameLayout overlay;
    private View weatherAntiFlashRoot = null;
    private boolean weatherAntiFlashPrepared = false;
    private String weatherActiveConfigKey = "";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable finishRunnable;
    private Runnable clockRunnable;
    private Runnable newsRunnable;
    private Runnable newsFinishGuardRunnable;
    private Runnable newsOnReady;
    private Runnable newsOnFinished;
    private boolean newsDeferredReveal = false;
    private int newsRequestedDurationSeconds = 30;
    /**
     * Every show that draws fresh content, and every hide, bumps this counter. Delayed runnables
     * capture the value they were created with and do nothing once it differs, so callbacks left
     * over from an earlier widget cannot touch the overlay.
     */
    private long renderToken = 0L;
    private boolean destroyed = false;
    private long widgetStartedAt = 0L;
    private long widgetBaseMs = 0L;
    private InstagramTvRenderer instagramRenderer;

    // Cache em memória das imagens das notícias.
    private static final int NEWS_IMAGE_CACHE_MAX_ENTRIES = 6;
    /**
     * sizeOf is not overridden, so the limit counts entries: at most 6 bitmaps, whatever their
     * size.
     */
    private final LruCache<String, Bitmap> newsImageCache = new LruCache<>(NEWS_IMAGE_CACHE_MAX_ENTRIES);

    // Últimas notícias prontas e a configuração usada para elas.
    private JSONArray lastReadyNews = new JSONArray();
    private JSONObject lastReadyNewsConfig = new JSONObject();

    // Dimensões do canvas lógico em que os widgets são desenhados.
    private int logicalCanvasWidth = 0;
    private int logicalCanvasHeight = 0;
    private boolean rotatedVerticalCanvasActive = false;

    // Indica que o overlay continua visível como cobertura até releaseCover().
    private boolean coverPending = false;

    public WidgetRenderer(Activity activity, FrameLayout host) {
        if (activity == null || host == null) {
            throw new IllegalArgumentException("Activity e host são obrigatórios.");
        }
        this.activity = activity;
        this.host = host;
        this.cachePrefs = activity.getSharedPreferences(CACHE_PREFS, Activity.MODE_PRIVATE);

        Log.i(TAG, "WidgetRenderer V18 ativo — Notícias responsivas + resumo compacto + fotos validadas");

        this.overlay = new FrameLayout(activity);
        this.overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // O overlay só aparece quando um widget é exibido.
        this.overlay.setVisibility(View.GONE);

        this.overlay.setBackgroundColor(Color.rgb(238, 241, 244));
        // The overlay takes neither clicks nor focus.
        this.overlay.setClickable(false);
        this.overlay.setFocusable(false);
        this.host.addView(this.overlay);
    }

    /**
     * Lê o display_profile_json salvo e prepara o overlay como canvas lógico:
     * conteúdo horizontal sem rotação de perfil é escalado para caber na tela,
     * conteúdo vertical com rotação 90/270 é rotacionado e escalado, e nos demais
     * casos o overlay ocupa o host inteiro.
     */
    private void prepareOverlayCanvasForProfile() {
        int hostWidth = host.getWidth();
        int hostHeight = host.getHeight();
        // Before the first layout pass the host reports 0x0, so the display metrics are used
        // instead.
        if (hostWidth < 1 || hostHeight < 1) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            hostWidth = Math.max(1, dm.widthPixels);
            hostHeight = Math.max(1, dm.heightPixels);
        }

        JSONObject profile = readActiveDisplayProfile();
        // Locale.US keeps the lowercasing independent of the device language.
        String mode = profile != null ? profile.optString("mode", "").trim().toLowerCase(Locale.US) : "";
        String label = profile != null ? profile.optString("label", "").trim().toLowerCase(Locale.US) : "";
        String fitMode = profile != null ? profile.optString("fitMode", "").trim().toLowerCase(Locale.US) : "";
        int contentWidth = profile != null ? profile.optInt("contentWidth", 0) : 0;
        int contentHeight = profile != null ? profile.optInt("contentHeight", 0) : 0;
        int outputWidth = profile != null ? profile.optInt("outputWidth", 0) : 0;
        int outputHeight = profile != null ? profile.optInt("outputHeight", 0) : 0;
        float profileRotation = profile != null ? normalizeRotation((float) profile.optDouble("rotation", 0d)) : 0f;

        // Vertical is detected by mode, by label, or by a portrait content size combined with a
        // 90/270 rotation.
        boolean contentVertical = "vertical".equals(mode)
                || label.contains("vertical 9:16")
                || label.contains("vertical 9x16")
                || (contentWidth > 0 && contentHeight > contentWidth && (Math.abs(profileRotation - 90f) < 1f
                || Math.abs(profileRotation - 270f) < 1f));

        boolean profileRotationApplied = Math.abs(profileRotation - 90f) < 1f
                || Math.abs(profileRotation - 270f) < 1f;

        // The ratio window 1.55..1.90 accepts 16:9 content; for example, 1920x1080 gives about
        // 1.778. It also requires a rotation near 0 or 180.
        boolean contentHorizontal = "horizontal".equals(mode)
                || label.contains("horizontal 16:9")
                || label.contains("horizontal 16x9")
                || (contentWidth > contentHeight
                    && contentHeight > 0
                    && (contentWidth / (float) contentHeight) >= 1.55f
                    && (contentWidth / (float) contentHeight) <= 1.90f
                    && (profileRotation < 1f || Math.abs(profileRotation - 180f) < 1f));

        // Qualquer perfil de conteúdo horizontal sem rotação de perfil usa o canvas 16:9
        // lógico e escala o conteúdo para caber na tela física, seja ela 16:9 ou 9:16.
        if (contentHorizontal && !profileRotationApplied) {
            // The profile canvas is used only when the content root is a FrameLayout. Otherwise
            // control falls through to the next branch or to the host fallback.
            View contentView = activity.findViewById(android.R.id.content);
            FrameLayout content = contentView instanceof FrameLayout ? (FrameLayout) contentView : null;
            if (content != null) {
                int physicalWidth = content.getWidth();
                int physicalHeight = content.getHeight();
                if (physicalWidth < 1 || physicalHeight < 1) {
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    physicalWidth = Math.max(1, dm.widthPixels);
                    physicalHeight = Math.max(1, dm.heightPixels);
                }

                int logicalWidth = contentWidth > 0 ? contentWidth : physicalWidth;
                int logicalHeight = contentHeight > 0 ? contentHeight : physicalHeight;
                // The logical canvas is forced to landscape. For example, a 1080x1920 fallback
                // becomes 1920x1080.
                if (logicalWidth < logicalHeight) {
                    int swap = logicalWidth;
                    logicalWidth = logicalHeight;
                    logicalHeight = swap;
                }

                // The smaller of the two scales fits the whole canvas on screen. For example,
                // logical 1920x1080 on a 1080x1920 screen gives 0.5625 and 1.778, so the scale is
                // 0.5625.
                float scaleX = physicalWidth / (float) Math.max(1, logicalWidth);
                float scaleY = physicalHeight / (float) Math.max(1, logicalHeight);
                float previewScale = Math.min(scaleX, scaleY);
                if (previewScale <= 0f) previewScale = 1f;

                reparentOverlay(content);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        logicalWidth,
                        logicalHeight,
                        Gravity.CENTER
                );
                overlay.setLayoutParams(lp);
                overlay.setPivotX(logicalWidth / 2f);
                overlay.setPivotY(logicalHeight / 2f);
                overlay.setRotation(profileRotation);
                overlay.setScaleX(previewScale);
                overlay.setScaleY(previewScale);
                overlay.setTranslationX(0f);
                overlay.setTranslationY(0f);

                logicalCanvasWidth = logicalWidth;
                logicalCanvasHeight = logicalHeight;
                rotatedVerticalCanvasActive = false;
                Log.i(TAG, "Widget V5.0 HORIZONTAL PROFILE CANVAS: mode=" + mode
                        + ", label=" + label
                        + ", content=" + logicalWidth + "x" + logicalHeight
                        + ", profileRotation=" + profileRotation
                        + ", output=" + outputWidth + "x" + outputHeight
                        + ", screen=" + physicalWidth + "x" + physicalHeight
                        + ", fit=" + fitMode
                        + ", scale=" + String.format(Locale.US, "%.3f", previewScale));
                return;
            }
        }

        if (contentVertical && profileRotationApplied) {
            // O widget será desenhado no espaço lógico final do perfil vertical.
            // Depois, esse canvas lógico é rotacionado e escalado para caber na tela.
            View contentView = activity.findViewById(android.R.id.content);
            FrameLayout content = contentView instanceof FrameLayout ? (FrameLayout) contentView : null;
            if (content != null) {
                int physicalWidth = content.getWidth();
                int physicalHeight = content.getHeight();
                if (physicalWidth < 1 || physicalHeight < 1) {
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    physicalWidth = Math.max(1, dm.widthPixels);
                    physicalHeight = Math.max(1, dm.heightPixels);
                }

                // Without a content size, the shorter screen side becomes the width and the longer
                // side becomes the height.
                int logicalWidth = contentWidth > 0 ? contentWidth : Math.min(physicalWidth, physicalHeight);
                int logicalHeight = contentHeight > 0 ? contentHeight : Math.max(physicalWidth, physicalHeight);
                if (logicalWidth > logicalHeight) {
                    // Em vertical, o espaço lógico sempre deve ter altura > largura.
                    int swap = logicalWidth;
                    logicalWidth = logicalHeight;
                    logicalHeight = swap;
                }

                // Após rotacionar 90/270, largura/altura visuais ficam invertidas.
                float visualWidth = logicalHeight;
                float visualHeight = logicalWidth;
                float scaleToFill = Math.min(physicalWidth / Math.max(1f, visualWidth), physicalHeight / Math.max(1f, visualHeight));
                if (scaleToFill <= 0f) scaleToFill = 1f;

                reparentOverlay(content);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        logicalWidth,
                        logicalHeight,
                        Gravity.CENTER
                );
                overlay.setLayoutParams(lp);
                // visualHeight equals logicalWidth, so this pivot is the centre of the logical
                // box.
                overlay.setPivotX(visualHeight / 2f);
                overlay.setPivotY(visualWidth / 2f);
                overlay.setRotation(profileRotation);
                overlay.setScaleX(scaleToFill);
                overlay.setScaleY(scaleToFill);
                overlay.setTranslationX(0f);
                overlay.setTranslationY(0f);

                logicalCanvasWidth = logicalWidth;
                logicalCanvasHeight = logicalHeight;
                rotatedVerticalCanvasActive = true;
                Log.i(TAG, "Widget V5.0 FULL CANVAS PROFILE: mode=" + mode
                        + ", label=" + label
                        + ", content=" + logicalWidth + "x" + logicalHeight
                        + ", profileRotation=" + profileRotation
                        + ", output=" + outputWidth + "x" + outputHeight
                        + ", screen=" + physicalWidth + "x" + physicalHeight
                        + ", fit=" + fitMode
                        + ", scale=" + String.format(Locale.US, "%.3f", scaleToFill));
                return;
            }
        }

        // All transforms are reset here so that a rotation or scale from an earlier profile does
        // not carry over to the host-sized overlay.
        reparentOverlay(host);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        overlay.setRotation(0f);
        overlay.setScaleX(1f);
        overlay.setScaleY(1f);
        overlay.setTranslationX(0f);
        overlay.setTranslationY(0f);
        logicalCanvasWidth = Math.max(1, hostWidth);
        logicalCanvasHeight = Math.max(1, hostHeight);
        rotatedVerticalCanvasActive = false;
        Log.i(TAG, "Widget V5.0 PROFILE FALLBACK: mode=" + mode
                + ", content=" + contentWidth + "x" + contentHeight
                + ", profileRotation=" + profileRotation
                + ", host=" + hostWidth + "x" + hostHeight);
    }

    /**
     * Returns null when the key is missing or blank, or when the JSON does not parse. Callers then
     * treat every profile field as its default.
     */
    private JSONObject readActiveDisplayProfile() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("ElraRexConfig", Activity.MODE_PRIVATE);
            String raw = prefs.getString("display_profile_json", "");
            if (raw == null || raw.trim().isEmpty()) return null;
            return new JSONObject(raw);
        } catch (Exception e) {
            Log.w(TAG, "Widget V5.0: falha ao ler display_profile_json", e);
            return null;
        }
    }

    /**
     * A view can have only one parent, so it is removed from the old parent before it is added to
     * the new one.
     */
    private void reparentOverlay(FrameLayout parent) {
        ViewGroup currentParent = (ViewGroup) overlay.getParent();
        if (currentParent == parent) return;
        if (currentParent != null) {
            currentParent.removeView(overlay);
        }
        parent.addView(overlay);
    }

    public static boolean supportsType(String widgetType) {
        String type = normalizeType(widgetType);
        return "weather".equals(type) || "clock".equals(type) || "rss".equals(type) || "instagram".equals(type);
    }

    public static boolean isNewsType(String widgetType) {
        return "rss".equals(normalizeType(widgetType));
    }

    public boolean show(ElraRexApiClient.SavedSequenceItem item, Runnable onFinished) {
        return show(item, null, onFinished);
    }

    // Notícias e Instagram com onReady ficam ocultos até o conteúdo estar pronto.
    public boolean show(ElraRexApiClient.SavedSequenceItem item, Runnable onReady, Runnable onFinished) {
        // Returns false for unsupported or non-widget items, and after destroy. In those cases
        // nothing is shown and no callback is scheduled.
        if (destroyed || item == null || !item.isWidget()) return false;
        final String type = normalizeType(item.widgetType);
        if (!supportsType(type)) return false;

        final boolean deferNewsReveal = "rss".equals(type) && onReady != null;
        final boolean deferInstagramReveal = "instagram".equals(type) && onReady != null;

        // Clima com a mesma configuração já visível é reaproveitado sem redesenhar.
        boolean reuseWeatherInPlace = "weather".equals(type)
                && !newsDeferredReveal
                && weatherAntiFlashRoot != null
                && weatherAntiFlashPrepared
                && weatherAntiFlashRoot.getParent() == overlay
                && overlay.getVisibility() == View.VISIBLE
                && String.valueOf(item.widgetConfigJson).equals(weatherActiveConfigKey);

        // Clears the previous finish, clock, news and guard timers and stops Instagram, so the
        // previous widget's onFinished can never fire after this point.
        cancelActiveWidgetCallbacks();

        // Prepara o canvas do perfil de tela antes de desenhar o widget.
        prepareOverlayCanvasForProfile();

        final long renderToken;
        if (reuseWeatherInPlace) {
            renderToken = this.renderToken;
            overlay.setAlpha(1f);
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            Log.d(TAG, "Clima V5.15 ZERO-FLASH: mesma instância reutilizada; sem removeAllViews");
        } else {
            renderToken = ++this.renderToken;
            // For deferred news and Instagram the old views stay in place and the overlay is
            // neither cleared nor forced visible. The reveal callbacks take over that step once
            // the content is ready.
            if (!deferNewsReveal && !deferInstagramReveal) {
                overlay.setAlpha(1f);
                overlay.setVisibility(View.VISIBLE);
                overlay.bringToFront();
                overlay.removeAllViews();
            }

            if ("clock".equals(type)) {
                weatherActiveConfigKey = "";
                renderClock(item, renderToken);
            } else if ("rss".equals(type)) {
                weatherActiveConfigKey = "";
                newsOnReady = onReady;
                newsDeferredReveal = deferNewsReveal;
            } else if ("instagram".equals(type)) {
                weatherActiveConfigKey = "";
                renderInstagram(item, renderToken, deferInstagramReveal ? onReady : null);
            } else {
                weatherActiveConfigKey = String.valueOf(item.widgetConfigJson);
                renderWeather(item, renderToken);
            }
        }

        // A positive duration is clamped to 5..300 s, and zero or a negative value becomes 30 s.
        // For example, 2 gives 5, 600 gives 300 and 0 gives 30.
        int duration = item.durationSeconds > 0 ? Math.max(5, Math.min(300, item.durationSeconds)) : 30;

        // News does not use finishRunnable or widgetStartedAt, so extendInstagramDuration and
        // endInstagramIn have nothing to reschedule here.
        if ("rss".equals(type)) {
            this.newsOnFinished = onFinished;
            this.newsRequestedDurationSeconds = duration;

            // Guarda de segurança: encerra as notícias mesmo que o fluxo normal não termine.
            final long guardToken = renderToken;
            // News state is cleared before onFinished runs, so a later cancel or guard cannot call
            // it a second time.
            this.newsFinishGuardRunnable = () -> {
                if (destroyed || guardToken != this.renderToken) return;
                this.newsFinishGuardRunnable = null;
                this.newsDeferredReveal = false;
                this.newsOnReady = null;
                Runnable pendingFinish = this.newsOnFinished;
                this.newsOnFinished = null;
                if (pendingFinish != null) pendingFinish.run();
            };
            // The news guard fires 25 s after max(30, duration). For example, duration 10 gives 55
            // s and duration 120 gives 145 s, which leaves room for the normal news flow to finish
            // first.
            handler.postDelayed(newsFinishGuardRunnable, (Math.max(30, duration) + 25L) * 1000L);
            renderNews(item, renderToken);
        } else {
            finishRunnable = () -> {
                if (destroyed || renderToken != this.renderToken) return;
                finishRunnable = null;
                if (onFinished != null) onFinished.run();
            };
            widgetStartedAt = SystemClock.uptimeMillis();
            widgetBaseMs = (long) duration * 1000L;
            handler.postDelayed(finishRunnable, (long) duration * 1000L);
        }
        return true;
    }

    public void hide() {
        coverPending = false;
        hideInternal(true);
    }

    /**
     * The token is bumped so callbacks of the hidden widget stop, but its views stay on screen
     * until releaseCover. If the overlay is not visible, this behaves like hide().
     */
    public void hideKeepCover() {
        if (overlay.getVisibility() != View.VISIBLE) {
            hideInternal(true);
            coverPending = false;
            return;
        }
        renderToken++;
        cancelActiveWidgetCallbacks();
        coverPending = true;
    }

    public void releaseCover() {
        if (!coverPending) return;
        coverPending = false;
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    /**
     * destroyed is set first so that any runnable already queued returns early.
     * removeCallbacksAndMessages(null) also drops timers that no field tracks.
     */
    public void destroy() {
        destroyed = true;
        hideInternal(true);

        if (instagramRenderer != null) {
            instagramRenderer.destroy();
            instagramRenderer = null;
        }
        handler.removeCallbacksAndMessages(null);
        try {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
        } catch (Exception ignored) {
        }
    }

    private void cancelActiveWidgetCallbacks() {
        if (finishRunnable != null) {
            handler.removeCallbacks(finishRunnable);
            finishRunnable = null;
        }
        if (clockRunnable != null) {
            handler.removeCallbacks(clockRunnable);
            clockRunnable = null;
        }
        if (newsRunnable != null) {
            handler.removeCallbacks(newsRunnable);
            newsRunnable = null;
        }
        if (newsFinishGuardRunnable != null) {
            handler.removeCallbacks(newsFinishGuardRunnable);
            newsFinishGuardRunnable = null;
        }
        newsOnFinished = null;
        newsOnReady = null;
        newsDeferredReveal = false;
        if (instagramRenderer != null) instagramRenderer.stop();
    }

    private void renderInstagram(ElraRexApiClient.SavedSequenceItem item, long renderToken, Runnable onReady) {
        if (instagramRenderer == null) instagramRenderer = new InstagramTvRenderer(activity, handler);
        ResponsiveSpec spec = responsiveSpec();
        JSONObject config = parseObject(item.widgetConfigJson);
        // Com onReady, a revelação ocorre em duas etapas: primeiro o overlay aparece,
        // depois o conteúdo é confirmado e onReady é chamado.
        final Runnable[] revealCoverRef = new Runnable[]{null};
        final Runnable[] revealContentRef = new Runnable[]{null};
        if (onReady != null) {
            // One-element arrays let the lambdas change their flags. Each reveal runs at most
            // once, whether the renderer signal or the 4 s fallback arrives first.
            final boolean[] coverRevealedOnce = new boolean[]{false};
            final boolean[] contentRevealedOnce = new boolean[]{false};
            final int stableCoverBg = InstagramTvRenderer.backgroundFor(config);
            final Runnable revealCover = () -> {
                if (coverRevealedOnce[0] || destroyed || renderToken != this.renderToken) return;
                coverRevealedOnce[0] = true;
                // The cover step makes the background transparent. The content step then sets the
                // configured background.
                overlay.setBackgroundColor(Color.TRANSPARENT);
                overlay.setAlpha(1f);
                overlay.setVisibility(View.VISIBLE);
                overlay.bringToFront();
            };
            final Runnable revealContent = () -> {
                if (contentRevealedOnce[0] || destroyed || renderToken != this.renderToken) return;
                contentRevealedOnce[0] = true;
                // Mantém apenas a view mais recente no overlay.
                while (overlay.getChildCount() > 1) overlay.removeViewAt(0);
                overlay.setBackgroundColor(stableCoverBg);
                onReady.run();
            };
            revealCoverRef[0] = revealCover;
            revealContentRef[0] = revealContent;
            // Revela de qualquer forma se o renderizador não sinalizar a tempo.
            handler.postDelayed(() -> {
                if (destroyed || renderToken != this.renderToken) return;
                revealCover.run();
                revealContent.run();
            }, 4000L);
        }
        // The supplier lets the renderer check whether this render is still current before it
        // touches the overlay.
        instagramRenderer.start(overlay, spec.width, spec.height, config, () -> !destroyed && renderToken == this.renderToken, new InstagramTvRenderer.Extender() {
            @Override
            public void need(long absoluteElapsedMs) {
                extendInstagramDuration(renderToken, absoluteElapsedMs);
            }

            @Override
            public void endIn(long delayMs) {
                endInstagramIn(renderToken, delayMs);
            }
        }, revealCoverRef[0], revealContentRef[0]);
    }

    private void extendInstagramDuration(long renderToken, long absoluteElapsedMs) {
        // finishRunnable is null once the widget has finished or been cancelled. In that case
        // there is no timer to move.
        if (destroyed || renderToken != this.renderToken || finishRunnable == null) return;
        // The total is capped at 360000 ms, and a request at or below the base duration is
        // ignored. The remaining delay is measured from widgetStartedAt. For example, base 30000,
        // requested 45000 and elapsed 20000 reposts the finish in 25000 ms.
        long requested = Math.min(absoluteElapsedMs, 360_000L);
        if (requested <= widgetBaseMs) return;
        long elapsed = SystemClock.uptimeMillis() - widgetStartedAt;
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, Math.max(0L, requested - elapsed));
    }

    private void endInstagramIn(long renderToken, long delayMs) {
        if (destroyed || renderToken != this.renderToken || finishRunnable == null) return;
        handler.removeCallbacks(finishRunnable);
        // The delay is clamped to 500..90000 ms. For example, 0 becomes 500 and 120000 becomes
        // 90000.
        handler.postDelayed(finishRunnable, Math.max(500L, Math.min(delayMs, 90_000L)));
    }

    private void hideInternal(boolean incrementToken) {
        coverPending = false;
        if (incrementToken) renderToken++;
        cancelActiveWidgetCallbacks();
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    private void renderClock(ElraRexApiClient.SavedSequenceItem item, long renderToken) {
        JSONObject cfg = parseObject(item.widgetConfigJson);

        Log.i(TAG, "CLOCK_DIAG | mode=" + cfg.optString("mode", "<VAZIO>")
                + " | style=" + cfg.optString("style", "<VAZIO>")
                + " | clockMode=" + cfg.optString("clockMode", "<VAZIO>")
                + " | hourFormat=" + cfg.optString("hourFormat", "<VAZIO>")
                + " | themeColor=" + cfg.optString("themeColor", "<VAZIO>")
                + " | config=" + cfg.toString());

        // A countdown that fails to render, and then renderClockNovo, both fall through to the
        // mode-based legacy clocks.
        if ("countdown".equalsIgnoreCase(cfg.optString("mode", ""))) {
            if (renderCountdown(cfg)) return;
        }
        if (renderClockNovo(cfg)) return;

        // The keys are checked in order: mode, style, clockMode. If none is set, the clock is
        // digital.
        String mode = cfg.optString("mode", "").trim();
        if (mode.isEmpty()) mode = cfg.optString("style", "").trim();
        if (mode.isEmpty()) mode = cfg.optString("clockMode", "").trim();
        if (mode.isEmpty()) mode = "digital";
        mode = mode.toLowerCase(Locale.ROOT);

        if ("analog".equals(mode) || "analógico".equals(mode) || "analogico".equals(mode)) {
            renderClockAnalog(item, cfg, renderToken);
        } else if ("world".equals(mode) || "global".equals(mode) || "mundial".equals(mode)) {
            renderClockWorld(item, cfg, renderToken);
        } else {
            renderClockDigital(item, renderToken);
        }
    }
}
