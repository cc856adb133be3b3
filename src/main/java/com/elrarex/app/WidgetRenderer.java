/*
 * Builds native views for the weather, clock, news (type "rss") and instagram widgets inside one
 * overlay FrameLayout. The constructor attaches the overlay to the host, and
 * prepareOverlayCanvasForProfile may move it into the activity's content view, then resize, scale
 * and rotate it to a logical canvas. show() normalizes the type, cancels the previous widget's
 * timers, sizes the canvas, calls a type builder and schedules onFinished; hide, hideKeepCover
 * with releaseCover, and destroy tear it down. Builders size their views from a ResponsiveSpec
 * through pctW, pctH and responsiveSp. Feed, photo and weather requests run on plain threads and
 * return through runOnUiThread, and every timer runs on a main-looper Handler.
 */
package com.elrarex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renderizador nativo dos widgets (clima, relógio, notícias RSS e Instagram)
 * exibidos em um overlay sobre o player.
 *
 * Draws widget content into one overlay. Every delayed or background step re-checks destroyed and
 * renderToken, so work from an earlier render is dropped.
 *
 * Builds the weather widget inside the shared overlay. There are three layouts: portrait, 16:9
 * landscape and a generic row for the other aspect profiles. Each render captures a token so that
 * late network results from an older render can be told apart from the current one.
 */
public final class WidgetRenderer {
    private static final String TAG = "WidgetRenderer";
    private static final String NEWS_URL = "https://widgets.example/player/sitedemo/widgets/news-feed.php";
    /**
     * Endpoint that fetchWeather posts form-encoded location, language and unit fields to. A
     * response is used only when it parses as JSON and carries "ok" set to true.
     */
    private static final String WEATHER_URL = "https://widgets.example/player/sitedemo/widgets/weather-data.php";
    /**
     * Name of the private SharedPreferences file that holds weather responses under the keys built
     * by weatherCacheKey. It is opened once in the constructor and shared by every read and write.
     */
    private static final String CACHE_PREFS = "ElraRexWidgetCache";

    /**
     * Serves as the Context for every view created here, as the target of runOnUiThread for
     * results from worker threads, and as the source of display metrics and preferences.
     */
    private final Activity activity;
    private final SharedPreferences cachePrefs;
    /**
     * Container supplied by the caller. The overlay starts here and is moved back here by the
     * fallback branch of prepareOverlayCanvasForProfile whenever the display profile asks for no
     * scaled canvas.
     */
    private final FrameLayout host;
    /**
     * The single FrameLayout every widget draws into. Builders clear and refill it, and many late
     * callbacks check its visibility before changing anything, so hiding it also silences them.
     */
    private final FrameLayout overlay;
    // Raiz que só fica visível depois do primeiro preenchimento dos dados.
    private View weatherAntiFlashRoot = null;
    /**
     * Turns true once the current weather root has been filled and its reveal posted. show reuses
     * a weather screen in place only when this is set, and applyWeatherData posts the reveal only
     * while it is still false.
     */
    private boolean weatherAntiFlashPrepared = false;
    /**
     * Raw config text of the weather widget now on screen. Every non-weather type resets it to
     * empty, so the in-place reuse test in show can match only when weather directly follows the
     * same weather config.
     */
    private String weatherActiveConfigKey = "";
    /**
     * Bound to the main looper, so every posted runnable here runs on the UI thread. destroy
     * removes all of its pending messages in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Pending callback that ends the current widget, or a news rotation once its photos are ready.
     * extendInstagramDuration and endInstagramIn reschedule this same object instead of creating a
     * new one.
     */
    private Runnable finishRunnable;
    /**
     * Repeating clock update. Each tick writes itself back here before reposting, so
     * cancelActiveWidgetCallbacks always holds the instance whose next run is queued.
     */
    private Runnable clockRunnable;
    /**
     * Per-second story ticker of the news rotation. It sets this field to null itself after the
     * last story, and cancelActiveWidgetCallbacks removes it when another widget starts.
     */
    private Runnable newsRunnable;
    /**
     * Safety timer posted by show for news items; startNewsRotation removes it and installs
     * finishRunnable once photos are being prepared.
     */
    private Runnable newsFinishGuardRunnable;
    /**
     * Caller's onReady for a deferred news reveal. Every path clears the field before running the
     * stored callback, so it fires at most once.
     */
    private Runnable newsOnReady;
    /**
     * Caller's onFinished for the news item. Whichever of the guard, finishRunnable or an
     * empty-result path gets it first clears the field before running it, so the others find null.
     */
    private Runnable newsOnFinished;
    /**
     * True while a news item with onReady waits for its first story. While set, the visibility
     * checks that would drop news results are skipped, because the overlay is deliberately not
     * shown yet.
     */
    private boolean newsDeferredReveal = false;
    private int newsRequestedDurationSeconds = 30;
    /**
     * Incremented by each non-reused render and by hideKeepCover and hideInternal. A reused
     * weather screen keeps the current value, so the fetch threads of that screen stay valid.
     */
    private long renderToken = 0L;
    /**
     * Set only by destroy and never reset, so after destroy show returns false and every callback
     * and worker thread result is ignored.
     */
    private boolean destroyed = false;
    /**
     * Uptime in ms when the current finish timer was first posted. extendInstagramDuration
     * subtracts it to turn an absolute target into the delay still left.
     */
    private long widgetStartedAt = 0L;
    /**
     * Duration first given to the finish timer, in ms. Extension requests at or below it are
     * ignored, so an extension can only push the end later than the base time.
     */
    private long widgetBaseMs = 0L;
    /**
     * Created on the first instagram render and then reused. cancelActiveWidgetCallbacks stops it,
     * and destroy destroys it and drops the reference.
     */
    private InstagramTvRenderer instagramRenderer;

    // Cache em memória das imagens das notícias.
    private static final int NEWS_IMAGE_CACHE_MAX_ENTRIES = 6;
    /**
     * sizeOf is not overridden, so the limit counts entries, whatever their size: 6 at first,
     * resized to the news list's count + 2 when that is more.
     */
    private final LruCache<String, Bitmap> newsImageCache = new LruCache<>(NEWS_IMAGE_CACHE_MAX_ENTRIES);

    // Últimas notícias prontas e a configuração usada para elas.
    private JSONArray lastReadyNews = new JSONArray();
    private JSONObject lastReadyNewsConfig = new JSONObject();

    // Dimensões do canvas lógico em que os widgets são desenhados.
    private int logicalCanvasWidth = 0;
    /**
     * Width and height both stay 0 until prepareOverlayCanvasForProfile first runs. Until then
     * responsiveSpec falls back to the overlay, host and display sizes in that order.
     */
    private int logicalCanvasHeight = 0;
    private boolean rotatedVerticalCanvasActive = false;

    // Indica que o overlay continua visível como cobertura até releaseCover().
    private boolean coverPending = false;

    /**
     * Both arguments are required. The overlay is built once, hidden and full-size, and attached
     * to host, so later shows only reparent, resize and refill this one container.
     */
    public WidgetRenderer(Activity activity, FrameLayout host) {
        if (activity == null || host == null) {
            throw new IllegalArgumentException("Activity e host são obrigatórios.");
        }
        this.activity = activity;
        this.host = host;
        // Opened here once so the weather cache reads and writes all go through the same
        // SharedPreferences instance.
        this.cachePrefs = activity.getSharedPreferences(CACHE_PREFS, Activity.MODE_PRIVATE);

        Log.i(TAG, "WidgetRenderer V18 ativo — Notícias responsivas + resumo compacto + fotos validadas");

        this.overlay = new FrameLayout(activity);
        this.overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // O overlay só aparece quando um widget é exibido.
        this.overlay.setVisibility(View.GONE);

        // Neutral light tone seen until a builder sets its own background. It equals the fallback
        // color weatherBackground returns for unknown conditions.
        this.overlay.setBackgroundColor(Color.rgb(238, 241, 244));
        // Left non-clickable and non-focusable, so the overlay does not claim clicks or focus on
        // its own account.
        this.overlay.setClickable(false);
        this.overlay.setFocusable(false);
        // addView appends, so the overlay is drawn above every child the host already had.
        this.host.addView(this.overlay);
    }

    /**
     * Lê o display_profile_json salvo e prepara o overlay como canvas lógico:
     * conteúdo horizontal sem rotação de perfil é escalado para caber na tela,
     * conteúdo vertical com rotação 90/270 é rotacionado e escalado, e nos demais
     * casos o overlay ocupa o host inteiro.
     */
    private void prepareOverlayCanvasForProfile() {
        // The host reports 0 before its first layout pass. The display metrics are then used so
        // the fallback branch below still gets a positive canvas size.
        int hostWidth = host.getWidth();
        int hostHeight = host.getHeight();
        if (hostWidth < 1 || hostHeight < 1) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            hostWidth = Math.max(1, dm.widthPixels);
            hostHeight = Math.max(1, dm.heightPixels);
        }

        // A missing or unreadable profile gives null. Every derived value below is then empty or
        // zero, neither special branch matches, and the overlay falls back to filling the host.
        JSONObject profile = readActiveDisplayProfile();
        String mode = profile != null ? profile.optString("mode", "").trim().toLowerCase(Locale.US) : "";
        String label = profile != null ? profile.optString("label", "").trim().toLowerCase(Locale.US) : "";
        String fitMode = profile != null ? profile.optString("fitMode", "").trim().toLowerCase(Locale.US) : "";
        int contentWidth = profile != null ? profile.optInt("contentWidth", 0) : 0;
        int contentHeight = profile != null ? profile.optInt("contentHeight", 0) : 0;
        int outputWidth = profile != null ? profile.optInt("outputWidth", 0) : 0;
        int outputHeight = profile != null ? profile.optInt("outputHeight", 0) : 0;
        // Rotation is wrapped into [0, 360) before the tests below, so a stored -90 is compared as
        // 270 and a stored 450 as 90.
        float profileRotation = profile != null ? normalizeRotation((float) profile.optDouble("rotation", 0d)) : 0f;

        // Vertical content is recognized by mode, by label text, or by taller-than-wide content
        // with a quarter turn. For example 1080x1920 with rotation 90 qualifies even when mode and
        // label are empty.
        boolean contentVertical = "vertical".equals(mode)
                || label.contains("vertical 9:16")
                || label.contains("vertical 9x16")
                || (contentWidth > 0 && contentHeight > contentWidth && (Math.abs(profileRotation - 90f) < 1f
                || Math.abs(profileRotation - 270f) < 1f));

        // Only quarter turns, within 1 degree of 90 or 270, count as applied. A 180 turn does not
        // swap width and height, so it stays with the unrotated horizontal branch.
        boolean profileRotationApplied = Math.abs(profileRotation - 90f) < 1f
                || Math.abs(profileRotation - 270f) < 1f;

        // The size test accepts ratios from 1.55 to 1.90 with rotation near 0 or 180. 1920x1080
        // gives 1.78 and passes; 2560x1080 gives 2.37 and fails unless mode or label say
        // horizontal.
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
            // The canvas is placed in the activity's content view, so its scale is measured
            // against the whole content area rather than the host. If that view is not a
            // FrameLayout, the code falls through to the later branches.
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

                // Profile dimensions define the canvas when present; otherwise the screen size is
                // used. The swap forces landscape, so 1080x1920 content becomes a 1920x1080
                // canvas.
                int logicalWidth = contentWidth > 0 ? contentWidth : physicalWidth;
                int logicalHeight = contentHeight > 0 ? contentHeight : physicalHeight;
                if (logicalWidth < logicalHeight) {
                    int swap = logicalWidth;
                    logicalWidth = logicalHeight;
                    logicalHeight = swap;
                }

                // Uniform fit. A 1920x1080 canvas on a 1080x1920 screen gives scaleX 0.5625 and
                // scaleY about 1.78, so 0.5625 is used and the whole canvas shows, with empty
                // bands above and below.
                float scaleX = physicalWidth / (float) Math.max(1, logicalWidth);
                float scaleY = physicalHeight / (float) Math.max(1, logicalHeight);
                float previewScale = Math.min(scaleX, scaleY);
                // Defensive: both sizes are forced to at least 1, so a zero or negative scale
                // cannot normally occur, but a zero scale would make the overlay vanish.
                if (previewScale <= 0f) previewScale = 1f;

                reparentOverlay(content);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        logicalWidth,
                        logicalHeight,
                        Gravity.CENTER
                );
                overlay.setLayoutParams(lp);
                // The pivot at the canvas center keeps the scaled canvas centered by
                // Gravity.CENTER. Rotation here is 0 or 180, so the laid-out width and height
                // match the visual ones.
                overlay.setPivotX(logicalWidth / 2f);
                overlay.setPivotY(logicalHeight / 2f);
                overlay.setRotation(profileRotation);
                overlay.setScaleX(previewScale);
                overlay.setScaleY(previewScale);
                overlay.setTranslationX(0f);
                overlay.setTranslationY(0f);

                // Builders read these through responsiveSpec, so every percentage and text size is
                // computed against the logical canvas, not the physical screen.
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
                // Returning here skips the vertical and fallback branches, which would otherwise
                // reset the transform just applied.
                return;
            }
        }

        if (contentVertical && profileRotationApplied) {
            // O widget será desenhado no espaço lógico final do perfil vertical.
            // Depois, esse canvas lógico é rotacionado e escalado para caber na tela.
            View contentView = activity.findViewById(android.R.id.content);
            // As in the horizontal branch, a content view that is not a FrameLayout drops through
            // to the fallback that fills the host.
            FrameLayout content = contentView instanceof FrameLayout ? (FrameLayout) contentView : null;
            if (content != null) {
                int physicalWidth = content.getWidth();
                int physicalHeight = content.getHeight();
                if (physicalWidth < 1 || physicalHeight < 1) {
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    physicalWidth = Math.max(1, dm.widthPixels);
                    physicalHeight = Math.max(1, dm.heightPixels);
                }

                // Without profile dimensions the canvas takes the screen's short side as width and
                // its long side as height, for example 1080x1920 from a 1920x1080 screen.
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
                // The rotated footprint is logicalHeight wide and logicalWidth tall. 1080x1920
                // content on a 1920x1080 screen gives 1 on both axes, so nothing is scaled; on a
                // 1280x720 screen the scale is about 0.667.
                float scaleToFill = Math.min(physicalWidth / Math.max(1f, visualWidth), physicalHeight / Math.max(1f, visualHeight));
                if (scaleToFill <= 0f) scaleToFill = 1f;

                reparentOverlay(content);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        logicalWidth,
                        logicalHeight,
                        Gravity.CENTER
                );
                overlay.setLayoutParams(lp);
                // visualHeight/2 and visualWidth/2 equal logicalWidth/2 and logicalHeight/2, so
                // the pivot is the canvas center, for example (540, 960) for a 1080x1920 canvas,
                // and the rotation happens in place.
                overlay.setPivotX(visualHeight / 2f);
                overlay.setPivotY(visualWidth / 2f);
                overlay.setRotation(profileRotation);
                overlay.setScaleX(scaleToFill);
                overlay.setScaleY(scaleToFill);
                overlay.setTranslationX(0f);
                overlay.setTranslationY(0f);

                logicalCanvasWidth = logicalWidth;
                logicalCanvasHeight = logicalHeight;
                // Records that the last canvas prepared was the rotated vertical one. Both other
                // branches set this back to false.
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

        // The fallback returns the overlay to host and clears any rotation, scale and offset left
        // by an earlier profile branch. Without this reset, a transform from a previous show would
        // persist into this widget.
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
        // With no special profile the logical canvas is the host size, so builders lay out against
        // exactly what is on screen.
        logicalCanvasWidth = Math.max(1, hostWidth);
        logicalCanvasHeight = Math.max(1, hostHeight);
        rotatedVerticalCanvasActive = false;
        Log.i(TAG, "Widget V5.0 PROFILE FALLBACK: mode=" + mode
                + ", content=" + contentWidth + "x" + contentHeight
                + ", profileRotation=" + profileRotation
                + ", host=" + hostWidth + "x" + hostHeight);
    }

    /**
     * Reads the saved profile JSON from the app's config preferences. Empty text or any parse
     * failure returns null, which the caller treats as having no profile.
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
     * Moves the overlay under parent unless it is already there. A view may have only one parent,
     * so it is removed from the old one before addView, which would otherwise throw.
     */
    private void reparentOverlay(FrameLayout parent) {
        ViewGroup currentParent = (ViewGroup) overlay.getParent();
        if (currentParent == parent) return;
        if (currentParent != null) {
            currentParent.removeView(overlay);
        }
        // addView appends, so after a move the overlay is the top child of its new parent.
        parent.addView(overlay);
    }

    /**
     * Accepts the four canonical types after normalizeType, so aliases such as "clima" or
     * "notícias" also pass. Any other value makes show return false.
     */
    public static boolean supportsType(String widgetType) {
        String type = normalizeType(widgetType);
        return "weather".equals(type) || "clock".equals(type) || "rss".equals(type) || "instagram".equals(type);
    }

    /**
     * True for "rss" and for its aliases "news", "noticias" and "notícias", because normalizeType
     * maps all of them to "rss".
     */
    public static boolean isNewsType(String widgetType) {
        return "rss".equals(normalizeType(widgetType));
    }

    /**
     * Shows the item without a deferred reveal, so news and instagram content become visible at
     * once instead of waiting for a ready signal.
     */
    public boolean show(ElraRexApiClient.SavedSequenceItem item, Runnable onFinished) {
        return show(item, null, onFinished);
    }

    // Notícias e Instagram com onReady ficam ocultos até o conteúdo estar pronto.
    public boolean show(ElraRexApiClient.SavedSequenceItem item, Runnable onReady, Runnable onFinished) {
        // Returns false without touching any state after destroy, for a null item, for an item
        // whose isWidget() is false, and for an unsupported type. A true result means the item was
        // taken and onFinished will be scheduled.
        if (destroyed || item == null || !item.isWidget()) return false;
        final String type = normalizeType(item.widgetType);
        if (!supportsType(type)) return false;

        // Deferral needs a non-null onReady and applies only to news and instagram. The other
        // types always show the overlay at once.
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

        // The old timers go first, so a previous finish, clock tick or news guard cannot fire
        // against the new content. Any pending news callbacks are dropped here without being run.
        cancelActiveWidgetCallbacks();

        // Prepara o canvas do perfil de tela antes de desenhar o widget.
        prepareOverlayCanvasForProfile();

        final long renderToken;
        // The reused weather path keeps the current token, so fetch threads of the screen already
        // shown stay current and can still apply their data.
        if (reuseWeatherInPlace) {
            renderToken = this.renderToken;
            overlay.setAlpha(1f);
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            Log.d(TAG, "Clima V5.15 ZERO-FLASH: mesma instância reutilizada; sem removeAllViews");
        } else {
            // Any other path takes a new token, which invalidates every pending callback and
            // worker result of the previous widget in one step.
            renderToken = ++this.renderToken;
            // With a deferred reveal the previous content and visibility are left as they are. For
            // news the ticker reveals and clears the overlay on the first story; for instagram the
            // reveal callbacks do it.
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
                // For news only the callbacks are stored here. The fetch starts further down,
                // after the finish guard exists, so the guard is in place before any network
                // result can arrive.
                weatherActiveConfigKey = "";
                newsOnReady = onReady;
                newsDeferredReveal = deferNewsReveal;
            } else if ("instagram".equals(type)) {
                weatherActiveConfigKey = "";
                renderInstagram(item, renderToken, deferInstagramReveal ? onReady : null);
            } else {
                // Stores the raw config text as the reuse key before building, so a later show
                // with the same text can keep this screen.
                weatherActiveConfigKey = String.valueOf(item.widgetConfigJson);
                renderWeather(item, renderToken);
            }
        }

        // Duration is clamped to 5..300 seconds when positive, and 0 or less means 30. So 0 gives
        // 30 s, 3 gives 5 s and 600 gives 300 s.
        int duration = item.durationSeconds > 0 ? Math.max(5, Math.min(300, item.durationSeconds)) : 30;

        // News never sets widgetStartedAt or widgetBaseMs; extendInstagramDuration and
        // endInstagramIn serve the Instagram widget only.
        if ("rss".equals(type)) {
            // News ends through startNewsRotation's finishRunnable, the guard, or an empty-result
            // path, so its callbacks live in fields that all of them can read and clear.
            this.newsOnFinished = onFinished;
            this.newsRequestedDurationSeconds = duration;

            // Guarda de segurança: encerra as notícias mesmo que o fluxo normal não termine.
            // News state is cleared before onFinished runs, so a later cancel or guard cannot call
            // it a second time.
            this.newsFinishGuardRunnable = () -> {
                // Ignored after destroy or a newer render. Otherwise it resets all deferred-news
                // state so nothing waits on a reveal that will not come.
                if (destroyed || renderToken != this.renderToken) return;
                this.newsFinishGuardRunnable = null;
                this.newsDeferredReveal = false;
                this.newsOnReady = null;
                Runnable pendingFinish = this.newsOnFinished;
                this.newsOnFinished = null;
                if (pendingFinish != null) pendingFinish.run();
            };
            // The guard waits at least 55 s. Duration 30 gives (30 + 25) s = 55 s, duration 120
            // gives 145 s, and any duration under 30 still gives 55 s.
            handler.postDelayed(newsFinishGuardRunnable, (Math.max(30, duration) + 25L) * 1000L);
            // Fetching starts only after the guard is posted, so even a fetch thread that never
            // returns leaves a timer that ends the item.
            renderNews(item, renderToken);
        } else {
            // Checks the captured token, so a timer of an older widget that escaped cancellation
            // cannot end the new one.
            finishRunnable = () -> {
                if (destroyed || renderToken != this.renderToken) return;
                finishRunnable = null;
                if (onFinished != null) onFinished.run();
            };
            // widgetStartedAt and widgetBaseMs are set only for non-news widgets. The instagram
            // extension methods rely on both values.
            widgetStartedAt = SystemClock.uptimeMillis();
            widgetBaseMs = duration * 1000L;
            handler.postDelayed(finishRunnable, duration * 1000L);
        }
        return true;
    }

    /**
     * Clears content and hides at once. It also drops a pending cover, so a later releaseCover
     * does nothing.
     */
    public void hide() {
        coverPending = false;
        hideInternal(true);
    }

    /**
     * Stops the current widget but leaves its last frame visible as a cover until releaseCover. If
     * nothing is visible there is nothing to cover, so it hides outright.
     */
    public void hideKeepCover() {
        if (overlay.getVisibility() != View.VISIBLE) {
            hideInternal(true);
            coverPending = false;
            return;
        }
        // Bumping the token makes in-flight fetches and reveals discard their results while the
        // frozen views stay on screen.
        renderToken++;
        cancelActiveWidgetCallbacks();
        coverPending = true;
    }

    /**
     * Does nothing unless hideKeepCover left a cover. hide, hideInternal and hideKeepCover's
     * hidden-overlay path all clear the flag first, so each cover is released at most once.
     */
    public void releaseCover() {
        if (!coverPending) return;
        coverPending = false;
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    /**
     * Final teardown. Afterwards show returns false and every guarded callback or worker result
     * returns early.
     */
    public void destroy() {
        destroyed = true;
        // Runs before the instagram renderer is destroyed, so its stop() in
        // cancelActiveWidgetCallbacks is called first.
        hideInternal(true);

        if (instagramRenderer != null) {
            instagramRenderer.destroy();
            instagramRenderer = null;
        }
        // Removes every pending message on the handler, including the untracked 4-second instagram
        // reveal fallback and any reposted clock or story tick.
        handler.removeCallbacksAndMessages(null);
        try {
            // Detaches the overlay from whichever parent it ended up in, host or content view. Any
            // failure is swallowed so destroy always completes.
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the tracked handler callbacks and forgets news callbacks without running them. The
     * 4-second instagram fallback is not tracked here; the caller's token change disables it
     * instead.
     */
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
        // Stops the instagram renderer on every cancel, even when the previous widget was another
        // type.
        if (instagramRenderer != null) instagramRenderer.stop();
    }

    /**
     * Starts the instagram renderer on the overlay at the logical canvas size. The supplier tells
     * it whether this render is still current, and the Extender forwards to
     * extendInstagramDuration and endInstagramIn with this render's token.
     */
    private void renderInstagram(ElraRexApiClient.SavedSequenceItem item, long renderToken, Runnable onReady) {
        // Created once and kept, so later instagram items reuse the same renderer instance.
        if (instagramRenderer == null) instagramRenderer = new InstagramTvRenderer(activity, handler);
        ResponsiveSpec spec = responsiveSpec();
        JSONObject config = parseObject(item.widgetConfigJson);
        // Com onReady, a revelação ocorre em duas etapas: primeiro o overlay aparece,
        // depois o conteúdo é confirmado e onReady é chamado.
        final Runnable[] revealCoverRef = new Runnable[]{null};
        final Runnable[] revealContentRef = new Runnable[]{null};
        // With onReady, two once-only reveal steps are built and handed to the renderer. Without
        // it, both references stay null and the overlay was already shown by show.
        if (onReady != null) {
            final boolean[] coverRevealedOnce = new boolean[]{false};
            final boolean[] contentRevealedOnce = new boolean[]{false};
            // The config background is computed up front, so revealContent can set exactly this
            // color after the cover step made the overlay transparent.
            final int stableCoverBg = InstagramTvRenderer.backgroundFor(config);
            // Shows the overlay with a transparent background. The flag and the token check make
            // extra or stale calls harmless.
            final Runnable revealCover = () -> {
                if (coverRevealedOnce[0] || destroyed || renderToken != this.renderToken) return;
                coverRevealedOnce[0] = true;
                overlay.setBackgroundColor(Color.TRANSPARENT);
                overlay.setAlpha(1f);
                overlay.setVisibility(View.VISIBLE);
                overlay.bringToFront();
            };
            // Completes the reveal once: it trims older children, restores the config background
            // and then runs the caller's onReady.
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
        // The supplier captures this render's token, so the renderer sees false as soon as a new
        // render, a hide or destroy changes the token.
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

    /**
     * Only lengthens the timer. The target is absolute ms since the widget start, capped at
     * 360000. With base 30000, target 45000 and 20000 ms elapsed, finish is rescheduled 25000 ms
     * from now; targets at or below the base are ignored.
     */
    private void extendInstagramDuration(long renderToken, long absoluteElapsedMs) {
        if (destroyed || renderToken != this.renderToken || finishRunnable == null) return;
        long requested = Math.min(absoluteElapsedMs, 360_000L);
        if (requested <= widgetBaseMs) return;
        long elapsed = SystemClock.uptimeMillis() - widgetStartedAt;
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, Math.max(0L, requested - elapsed));
    }

    /**
     * Replaces the finish time with delayMs from now, clamped to 500..90000 ms, so it can shorten
     * as well as lengthen. A request of 100 becomes 500 and one of 120000 becomes 90000.
     */
    private void endInstagramIn(long renderToken, long delayMs) {
        if (destroyed || renderToken != this.renderToken || finishRunnable == null) return;
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, Math.max(500L, Math.min(delayMs, 90_000L)));
    }

    /**
     * Shared teardown: token bump when asked, callback cancel, clearing and hiding. Its three
     * callers, hide, hideKeepCover and destroy, all pass true.
     */
    private void hideInternal(boolean incrementToken) {
        coverPending = false;
        if (incrementToken) renderToken++;
        cancelActiveWidgetCallbacks();
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    /**
     * Picks a clock screen: the countdown when mode is "countdown", otherwise the RelogioTelaView
     * screen. The analog, world and digital builders below run only when building those views
     * throws.
     */
    private void renderClock(ElraRexApiClient.SavedSequenceItem item, long renderToken) {
        JSONObject cfg = parseObject(item.widgetConfigJson);

        // Logs every clock key with "<VAZIO>" for an absent one, which shows which of the
        // alternative key names a config actually uses.
        Log.i(TAG, "CLOCK_DIAG | mode=" + cfg.optString("mode", "<VAZIO>")
                + " | style=" + cfg.optString("style", "<VAZIO>")
                + " | clockMode=" + cfg.optString("clockMode", "<VAZIO>")
                + " | hourFormat=" + cfg.optString("hourFormat", "<VAZIO>")
                + " | themeColor=" + cfg.optString("themeColor", "<VAZIO>")
                + " | config=" + cfg.toString());

        if ("countdown".equalsIgnoreCase(cfg.optString("mode", ""))) {
            // A failed countdown falls through to renderClockNovo, not straight to the fallback
            // builders.
            if (renderCountdown(cfg)) return;
        }
        if (renderClockNovo(cfg)) return;

        // Mode comes from "mode", then "style", then "clockMode", defaulting to digital. A style
        // of "Analógico" lower-cases to "analógico" and picks the analog builder.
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

    /** Renderiza a contagem regressiva; devolve false para cair no relógio. */
    private boolean renderCountdown(JSONObject cfg) {
        try {
            // Clears first so the new view replaces whatever the previous widget left behind.
            overlay.removeAllViews();
            CountdownTelaView cv = new CountdownTelaView(activity);
            cv.setConfig(cfg);
            // Black fill behind the full-size view.
            overlay.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = android.view.Gravity.CENTER;
            overlay.addView(cv, lp);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Contagem regressiva indisponível; usando o relógio.", t);
            overlay.removeAllViews();
            return false;
        }
    }

    /** Renderiza o relógio novo; devolve false para cair na tela anterior. */
    private boolean renderClockNovo(JSONObject cfg) {
        try {
            // Same pattern as renderCountdown: clear, add one full-size view on black, and on any
            // Throwable clear again and report false.
            overlay.removeAllViews();
            RelogioTelaView rv = new RelogioTelaView(activity);
            rv.setConfig(cfg);
            overlay.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = android.view.Gravity.CENTER;
            overlay.addView(rv, lp);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Relógio novo indisponível; usando tela anterior.", t);
            overlay.removeAllViews();
            return false;
        }
    }

    /**
     * Analog layout: a drawn dial beside (landscape) or above (portrait) a time-and-date column,
     * colored from the theme color with text chosen for contrast, refreshed every second.
     */
    private void renderClockAnalog(ElraRexApiClient.SavedSequenceItem item, JSONObject cfg, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        // Background and text colors both come from this one value, so a light theme color gives
        // dark text through clockForegroundColor.
        int themeColor = clockThemeColor(cfg);
        overlay.setBackgroundColor(themeColor);

        FrameLayout wrapper = new FrameLayout(activity);
        overlay.addView(wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(spec.portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pctW(spec, 5f), pctH(spec, 5f), pctW(spec, 5f), pctH(spec, 5f));
        wrapper.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        AnalogClockView clock = new AnalogClockView(activity, clockForegroundColor(themeColor));
        // Dial size is the smaller of two percentages. At 1080x1920 it is min(821, 806) = 806 px;
        // at 1920x1080 it is min(691, 756) = 691 px.
        int clockSize = spec.portrait ? Math.min(pctW(spec, 76f), pctH(spec, 42f)) : Math.min(pctW(spec, 36f), pctH(spec, 70f));
        LinearLayout.LayoutParams clockLp = new LinearLayout.LayoutParams(clockSize, clockSize);
        if (!spec.portrait) clockLp.rightMargin = pctW(spec, 4f); else clockLp.bottomMargin = pctH(spec, 3f);
        content.addView(clock, clockLp);

        LinearLayout textArea = new LinearLayout(activity);
        textArea.setOrientation(LinearLayout.VERTICAL);
        textArea.setGravity(Gravity.CENTER_VERTICAL);
        // In portrait the text column spans the full width; in landscape it takes all width left
        // beside the dial through weight 1.
        content.addView(textArea, spec.portrait ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView time = textView(clockForegroundColor(themeColor), responsiveSp(54f, spec, 0.88f, 0.95f, 1.02f), 650);
        time.setGravity(spec.portrait ? Gravity.CENTER : Gravity.START);
        textArea.addView(time, fullWrap());

        TextView date = textView(clockSecondaryColor(themeColor), responsiveSp(24f, spec, 0.90f, 0.96f, 1.0f), 450);
        date.setGravity(spec.portrait ? Gravity.CENTER : Gravity.START);
        LinearLayout.LayoutParams dateLp = fullWrap();
        dateLp.topMargin = pctH(spec, 1f);
        textArea.addView(date, dateLp);

        clockRunnable = new Runnable() {
            @Override public void run() {
                // The token check stops the repeating chain as soon as another render or hide
                // changes the token.
                if (destroyed || token != renderToken) return;
                Calendar now = Calendar.getInstance();
                // 24-hour unless hourFormat is "12" or "12h" (any case for "12h"), re-read on
                // every tick. Any other value, including "24" or a missing key, gives HH:mm.
                boolean use24h = !"12".equals(cfg.optString("hourFormat", "24")) && !"12h".equalsIgnoreCase(cfg.optString("hourFormat", "24"));
                SimpleDateFormat timeFmt = new SimpleDateFormat(use24h ? "HH:mm" : "hh:mm a", new Locale("pt", "BR"));
                SimpleDateFormat dateFmt = new SimpleDateFormat("EEEE, d 'de' MMMM", new Locale("pt", "BR"));
                time.setText(timeFmt.format(now.getTime()));
                String d = dateFmt.format(now.getTime());
                // Upper-cases only the first letter of the weekday produced in Brazilian
                // Portuguese; the empty check guards the substring calls.
                if (!d.isEmpty()) d = d.substring(0,1).toUpperCase(new Locale("pt", "BR")) + d.substring(1);
                date.setText(d);
                // The dial reads the current time in onDraw, so an invalidate each second moves
                // its hands.
                clock.invalidate();
                // Points the field at this instance before reposting, so
                // cancelActiveWidgetCallbacks removes the queued run.
                clockRunnable = this;
                handler.postDelayed(this, 1000L);
            }
        };
        // The first tick runs at once, so no blank time is shown for a second.
        handler.post(clockRunnable);
    }

    /**
     * World layout: a card with the main time in large digits plus seconds and a full date, then
     * four city blocks, each a mini dial, name and digital time, in a row (landscape) or column
     * (portrait).
     */
    private void renderClockWorld(ElraRexApiClient.SavedSequenceItem item, JSONObject cfg, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        int cardBg = Color.rgb(18, 40, 61);
        overlay.setBackgroundColor(Color.rgb(5, 13, 20));

        FrameLayout card = new FrameLayout(activity);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // One margin value, taken from the width, is used on all four sides so the card's border
        // is even.
        int pad = pctW(spec, 1.4f);
        cardLp.setMargins(pad, pad, pad, pad);
        card.setBackground(newsRoundedBackground(cardBg, dp(18)));
        overlay.addView(card, cardLp);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(pctW(spec, 5.5f), pctH(spec, 8.8f), pctW(spec, 5.5f), pctH(spec, 3.0f));
        card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView label = textView(Color.rgb(174, 185, 199), responsiveSp(14f, spec, 0.94f, 0.98f, 1.0f), 600);
        label.setText("BRASIL · REFERÊNCIA");
        label.setLetterSpacing(0.16f);
        label.setGravity(Gravity.CENTER);
        content.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView place = textView(Color.WHITE, responsiveSp(24f, spec, 0.92f, 0.97f, 1.0f), 500);
        place.setText("Brasília");
        place.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams placeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        placeLp.topMargin = pctH(spec, 0.5f);
        content.addView(place, placeLp);

        LinearLayout timeRow = new LinearLayout(activity);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams timeRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeRowLp.topMargin = pctH(spec, 0.4f);
        content.addView(timeRow, timeRowLp);

        TextView hm = textView(Color.WHITE, responsiveSp(84f, spec, 0.80f, 0.91f, 1.06f), 500);
        hm.setGravity(Gravity.CENTER);
        timeRow.addView(hm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView sec = textView(Color.WHITE, responsiveSp(30f, spec, 0.88f, 0.95f, 1.0f), 400);
        LinearLayout.LayoutParams secLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secLp.leftMargin = pctW(spec, 0.45f);
        secLp.topMargin = pctH(spec, 3.0f);
        timeRow.addView(sec, secLp);

        TextView dateText = textView(Color.rgb(177, 189, 203), responsiveSp(18f, spec, 0.94f, 0.98f, 1.0f), 400);
        dateText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateLp.topMargin = pctH(spec, 0.4f);
        content.addView(dateText, dateLp);

        View line = new View(activity);
        line.setBackgroundColor(Color.rgb(75, 96, 117));
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lineLp.topMargin = pctH(spec, 2.2f);
        lineLp.bottomMargin = pctH(spec, 1.6f);
        content.addView(line, lineLp);

        LinearLayout cities = new LinearLayout(activity);
        cities.setOrientation(spec.portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        cities.setGravity(Gravity.CENTER);
        content.addView(cities, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // names and zones are index-aligned, and the loop bound and both arrays of views are fixed
        // at 4, so changing the city list means changing all of these together.
        String[] names = {"Nova York", "Londres", "Tóquio", "Paris"};
        String[] zones = {"America/New_York", "Europe/London", "Asia/Tokyo", "Europe/Paris"};
        TextView[] cityTimes = new TextView[4];
        WorldMiniClockView[] cityClocks = new WorldMiniClockView[4];
        for (int i = 0; i < 4; i++) {
            LinearLayout cityCol = new LinearLayout(activity);
            cityCol.setOrientation(LinearLayout.VERTICAL);
            cityCol.setGravity(Gravity.CENTER);
            // Mini dial size: portrait min(24% width, 12% height), landscape min(12.5% width, 25%
            // height). At 1920x1080 that is min(240, 270) = 240 px.
            int mini = spec.portrait ? Math.min(pctW(spec, 24f), pctH(spec, 12f)) : Math.min(pctW(spec, 12.5f), pctH(spec, 25f));
            WorldMiniClockView miniClock = new WorldMiniClockView(
                activity, zones[i], Color.rgb(167, 181, 196), Color.WHITE, Color.rgb(227, 25, 36)
            );
            cityClocks[i] = miniClock;
            cityCol.addView(miniClock, new LinearLayout.LayoutParams(mini, mini));

            TextView cn = textView(Color.WHITE, responsiveSp(17f, spec, 0.94f, 0.98f, 1.0f), 500);
            cn.setText(names[i]);
            cn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cnLp.topMargin = pctH(spec, 1.0f);
            cityCol.addView(cn, cnLp);

            TextView ct = textView(Color.rgb(190, 201, 214), responsiveSp(18f, spec, 0.94f, 0.98f, 1.0f), 400);
            ct.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ctLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ctLp.topMargin = pctH(spec, 0.35f);
            cityCol.addView(ct, ctLp);
            cityTimes[i] = ct;

            // Portrait blocks split the height equally and landscape blocks split the width, each
            // through weight 1.
            cities.addView(cityCol, spec.portrait ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        clockRunnable = new Runnable() {
            @Override public void run() {
                if (destroyed || token != renderToken) return;
                // Same 12/24-hour rule as the analog clock, with "hh:mm" without an AM/PM marker
                // in 12-hour mode.
                boolean use24 = !"12".equals(cfg.optString("hourFormat", "24")) && !"12h".equalsIgnoreCase(cfg.optString("hourFormat", "24"));
                Date date = new Date();
                SimpleDateFormat hmm = new SimpleDateFormat(use24 ? "HH:mm" : "hh:mm", new Locale("pt", "BR"));
                hmm.setTimeZone(Tz.get(null, "America/Sao_Paulo"));
                hm.setText(hmm.format(date));
                SimpleDateFormat ss = new SimpleDateFormat("ss", Locale.US);
                ss.setTimeZone(Tz.get(null, "America/Sao_Paulo"));
                sec.setText(ss.format(date));
                SimpleDateFormat df = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy", new Locale("pt", "BR"));
                df.setTimeZone(Tz.get(null, "America/Sao_Paulo"));
                dateText.setText(df.format(date));
                for (int i = 0; i < cityTimes.length; i++) {
                    // City times use Locale.US digits and each city's own zone id; a new formatter
                    // is built per city on each tick.
                    SimpleDateFormat f = new SimpleDateFormat(use24 ? "HH:mm" : "hh:mm", Locale.US);
                    f.setTimeZone(Tz.get(null, zones[i]));
                    cityTimes[i].setText(f.format(date));
                    // Each mini dial computes its own hands from its zone in onDraw, so
                    // invalidating it each second is enough.
                    cityClocks[i].invalidate();
                }
                clockRunnable = this;
                handler.postDelayed(this, 1000L);
            }
        };
        handler.post(clockRunnable);
    }

    /**
     * Theme color from "themeColor", then "color", then a default. An unparseable string falls
     * back to rgb(18, 32, 51), the same color as that default.
     */
    private int clockThemeColor(JSONObject cfg) {
        String color = cfg.optString("themeColor", "").trim();
        if (color.isEmpty()) color = cfg.optString("color", "").trim();
        if (color.isEmpty()) color = "#122033";
        try { return Color.parseColor(color); } catch (Exception ignored) { return Color.rgb(18, 32, 51); }
    }

    /**
     * Weighted luminance on a 0..255 scale. The default theme gives 0.299·18 + 0.587·32 + 0.114·51
     * ≈ 30, so the text is white; pure white gives 255 > 175, so the text is dark slate.
     */
    private int clockForegroundColor(int bg) {
        int r = Color.red(bg), g = Color.green(bg), b = Color.blue(bg);
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
        return luminance > 175 ? Color.rgb(24, 31, 41) : Color.WHITE;
    }

    /**
     * Secondary text follows the primary choice: translucent white on dark themes, mid slate on
     * light ones.
     */
    private int clockSecondaryColor(int bg) {
        int fg = clockForegroundColor(bg);
        return fg == Color.WHITE ? Color.argb(210, 255, 255, 255) : Color.rgb(93, 103, 116);
    }

    private int clockDividerColor(int bg) {
        return clockForegroundColor(bg) == Color.WHITE ? Color.argb(55, 255, 255, 255) : Color.argb(38, 0, 0, 0);
    }

    private int clockCardColor(int bg) {
        return clockForegroundColor(bg) == Color.WHITE ? Color.argb(34, 255, 255, 255) : Color.argb(18, 0, 0, 0);
    }

    /**
     * Digital layout: large HH:mm with smaller seconds on one row, an optional date line, and a
     * red accent bar near the bottom. showDate and showSeconds default to yes and only "no" turns
     * them off.
     */
    private void renderClockDigital(ElraRexApiClient.SavedSequenceItem item, long token) {
        JSONObject cfg = parseObject(item.widgetConfigJson);
        ResponsiveSpec spec = responsiveSpec();
        String theme = cfg.optString("theme", "navy");
        boolean showDate = !"no".equalsIgnoreCase(cfg.optString("showDate", "yes"));
        boolean showSeconds = !"no".equalsIgnoreCase(cfg.optString("showSeconds", "yes"));
        // Reads "format", not "hourFormat" as the other clocks do, and only the exact value "12"
        // gives 12-hour time.
        boolean format12 = "12".equals(cfg.optString("format", "24"));
        // isDarkColor decides text color. The default navy rgb(16, 36, 58) gives luminance ≈ 0.13,
        // dark, so white text; "sand" gives ≈ 0.88, light; "gray" gives ≈ 0.45, still under 0.48
        // and so dark.
        int bg = clockThemeBackground(theme);
        // On a dark background the text is white with a translucent subtitle; otherwise it uses
        // fixed slate tones.
        boolean darkBackground = isDarkColor(bg);
        int fg = darkBackground ? Color.WHITE : Color.rgb(37, 52, 68);
        int sub = darkBackground ? Color.argb(205, 255, 255, 255) : Color.rgb(100, 115, 130);

        overlay.setBackgroundColor(bg);

        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER);
        int mainPadX = pctW(spec, spec.portrait ? 6.0f : 2.2f);
        int mainPadY = pctH(spec, spec.portrait ? 4.0f : 2.2f);
        main.setPadding(mainPadX, mainPadY, mainPadX, mainPadY);
        // Portrait fills the width; landscape wraps its content and centers it, so the time row is
        // not stretched on wide screens.
        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(
            spec.portrait ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        overlay.addView(main, mainLp);

        LinearLayout lineBox = new LinearLayout(activity);
        lineBox.setOrientation(LinearLayout.HORIZONTAL);
        lineBox.setGravity(Gravity.CENTER_VERTICAL);
        main.addView(lineBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hhmm = textView(fg, responsiveSp(138f, spec, 0.90f, 0.95f, 1.05f), 500);
        hhmm.setSingleLine(true);
        lineBox.addView(hhmm);

        TextView sec = textView(fg, responsiveSp(48f, spec, 0.92f, 0.95f, 1.05f), 400);
        sec.setSingleLine(true);
        LinearLayout.LayoutParams secLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secLp.leftMargin = pctW(spec, spec.portrait ? 1.0f : 0.55f);
        // Seconds sit at the bottom of the row, lifted by a margin so they line up near the
        // baseline of the larger digits.
        secLp.gravity = Gravity.BOTTOM;
        secLp.bottomMargin = pctH(spec, spec.portrait ? 0.8f : 1.45f);
        lineBox.addView(sec, secLp);

        TextView date = textView(sub, responsiveSp(30f, spec, 1.0f, 0.95f, 1.02f), 400);
        date.setGravity(Gravity.CENTER);
        // Long dates may wrap to 3 lines (4 in portrait) rather than being cut with an ellipsis.
        date.setMaxLines(spec.portrait ? 4 : 3);
        date.setEllipsize(null);
        // Auto-size exists only from API 26. The maximum is kept at 13 or above so it always
        // exceeds the 12 minimum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The auto-size range runs from 12 sp up to the responsive size, raised to at least 13
            // sp.
            date.setAutoSizeTextTypeUniformWithConfiguration(12, Math.max(13, Math.round(responsiveSp(30f, spec, 1.0f, 0.95f, 1.02f))), 1, TypedValue.COMPLEX_UNIT_SP);
        }
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(spec.portrait ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dateLp.topMargin = pctH(spec, spec.portrait ? 2.4f : 2.6f);
        main.addView(date, dateLp);
        date.setVisibility(showDate ? View.VISIBLE : View.GONE);

        View accent = new View(activity);
        accent.setBackgroundColor(Color.rgb(235, 31, 45));
        // Accent width by profile: 17% of width in portrait, 11% square, 4.8% ultrawide, 5.84%
        // otherwise, never below 56 dp. At 1920 px wide that is 112 px.
        int accentWidth = pctW(spec, spec.portrait ? 17.0f : spec.square ? 11.0f : spec.ultrawide ? 4.8f : 5.84f);
        FrameLayout.LayoutParams accentLp = new FrameLayout.LayoutParams(Math.max(dp(56), accentWidth), Math.max(dp(3), pctH(spec, 0.37f)), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        accentLp.bottomMargin = pctH(spec, spec.portrait ? 8.0f : 7.0f);
        overlay.addView(accent, accentLp);

        // Formatters are created once per render and used only on the main thread by the ticker.
        SimpleDateFormat sdf = new SimpleDateFormat(format12 ? "hh:mm" : "HH:mm", new Locale("pt", "BR"));
        SimpleDateFormat ss = new SimpleDateFormat("ss", new Locale("pt", "BR"));
        SimpleDateFormat ld = new SimpleDateFormat("EEEE · d 'de' MMMM 'de' yyyy", new Locale("pt", "BR"));

        clockRunnable = new Runnable() {
            @Override public void run() {
                // Unlike the other tickers this one also stops when the overlay is hidden, and it
                // does not restart until a new render.
                if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
                Date now = new Date();
                hhmm.setText(sdf.format(now));
                sec.setText(showSeconds ? ss.format(now) : "");
                sec.setVisibility(showSeconds ? View.VISIBLE : View.GONE);
                // The whole date line is lower-cased, weekday and month alike.
                date.setText(ld.format(now).toLowerCase(new Locale("pt", "BR")));
                // Alinha o próximo tique à virada do segundo.
                long delay = 1000L - (System.currentTimeMillis() % 1000L);
                // At 950 ms into a second the delay is 50, raised to the 80 ms floor so a tick
                // landing near the boundary does not repeat at once; at 300 ms the delay is 700.
                handler.postDelayed(this, Math.max(80L, delay));
            }
        };
        handler.post(clockRunnable);
    }


    private String lpNewsCacheKey(JSONObject cfg) {
        if (cfg == null) cfg = new JSONObject();
        JSONArray sources = cfg.optJSONArray("sources");
        JSONArray categories = cfg.optJSONArray("categories");
        String fp = cfg.optString("source","")
            + "|" + (sources != null ? sources.toString() : "")
            + "|" + cfg.optString("category","")
            + "|" + (categories != null ? categories.toString() : "")
            + "|" + cfg.optString("template","")
            + "|" + cfg.optString("mode","")
            + "|" + cfg.optInt("count",0);
        return "news_ready_v14_" + Integer.toHexString(fp.hashCode());
    }
    private JSONArray lpReadNewsPersistent(JSONObject cfg) {
        try {
            String cached = cachePrefs.getString(lpNewsCacheKey(cfg), "");
            if (cached != null && !cached.trim().isEmpty()) {
                JSONArray arr = filterNewsWithImage(new JSONArray(cached));
                if (arr != null && arr.length() > 0) return arr;
            }
        } catch (Exception ignored) {}
        return null;
    }
    private boolean lpNewsCacheFresh(JSONObject cfg) {
        long ts = cachePrefs.getLong(lpNewsCacheKey(cfg) + "_ts", 0L);
        return ts > 0L && (System.currentTimeMillis() - ts) < 60L * 60L * 1000L;
    }
    private void lpWriteNewsPersistent(JSONObject cfg, JSONArray arr) {
        if (arr == null || arr.length() == 0) return;
        cachePrefs.edit().putString(lpNewsCacheKey(cfg), arr.toString()).putLong(lpNewsCacheKey(cfg) + "_ts", System.currentTimeMillis()).apply();
    }

    /**
     * Fetches the feed on a worker thread, then on the UI thread either starts the rotation or,
     * when nothing came back, ends the item through newsOnFinished. Articles embedded in the
     * config only change the logged origin label.
     */
    private void renderNews(ElraRexApiClient.SavedSequenceItem item, long token) {
        // parseObject never returns null, so the worker thread can read the config without checks.
        final JSONObject safeConfig = parseObject(item.widgetConfigJson);
        final JSONArray embeddedArticles = safeConfig.optJSONArray("articles");

        // Each render starts its own thread; an older one that finishes late is discarded by the
        // token check below.
        new Thread(() -> {
            final JSONArray freshArticles = fetchNews(safeConfig);
            final String origin;
            final JSONArray selected;
            if (freshArticles != null && freshArticles.length() > 0) {
                origin = "fresh";
                selected = freshArticles;
            } else {
                origin = (embeddedArticles != null && embeddedArticles.length() > 0)
                        ? "fresh-unavailable-stale-embedded-rejected"
                        : "fresh-unavailable";
                selected = null;
            }

            activity.runOnUiThread(() -> {
                // The token check drops a feed that arrives after another render, a hide or
                // destroy.
                if (destroyed || token != renderToken) return;
                // Without deferral a hidden overlay means the item is no longer shown, so the feed
                // is dropped; with deferral the overlay is hidden on purpose and the check is
                // skipped.
                if (!newsDeferredReveal && overlay.getVisibility() != View.VISIBLE) return;
                // The empty path clears deferral state and runs onFinished once. The guard from
                // show stays posted but then finds newsOnFinished null and does nothing.
                if (selected == null || selected.length() == 0) {
                    Log.w(TAG, "Notícias V5.8: nenhum lote disponível neste ciclo.");
                    newsDeferredReveal = false;
                    newsOnReady = null;
                    Runnable afterEmpty = newsOnFinished;
                    newsOnFinished = null;
                    if (afterEmpty != null) afterEmpty.run();
                    return;
                }
                Log.i(TAG, "Notícias V5.8 FRESH-HD-FIRST: origem=" + origin + " | itens=" + selected.length());
                // Runs on the UI thread, so startNewsRotation may touch the overlay and handler
                // state directly.
                startNewsRotation(safeConfig, selected, token);
            });
        }, "ElraRex-News-Fresh").start();
    }

    private void renderNewsLoading(String text) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.rgb(245, 247, 249));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pctW(spec, 6.0f), pctH(spec, 5.0f),
                pctW(spec, 6.0f), pctH(spec, 5.0f));
        TextView title = textView(Color.rgb(37, 52, 68), responsiveSp(42.0f, spec, 0.92f, 0.95f, 1.05f), 600);
        title.setText(text);
        title.setGravity(Gravity.CENTER);
        box.addView(title, fullWrap());
        TextView brand = textView(Color.rgb(105, 119, 133), responsiveSp(22.0f, spec, 1.0f, 0.95f, 1.02f), 400);
        brand.setText("ElraRex");
        brand.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = fullWrap();
        params.topMargin = pctH(spec, 1.2f);
        box.addView(brand, params);
        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Two-stage start: keep articles that have an image URL, then download and check photos on a
     * worker thread, then on the UI thread schedule the overall finish and start the per-second
     * story ticker.
     */
    private void startNewsRotation(JSONObject config, JSONArray articles, long token) {
        final JSONArray preparedArticles = filterNewsWithImage(articles);
        // An empty candidate list ends a deferred item at once. Without deferral it returns
        // quietly and the guard posted by show ends the item later.
        if (preparedArticles.length() == 0) {
            Log.w(TAG, "Noticias Preload: lote sem URL de foto valida");
            if (newsDeferredReveal) {
                newsDeferredReveal = false;
                newsOnReady = null;
                if (newsFinishGuardRunnable != null) {
                    handler.removeCallbacks(newsFinishGuardRunnable);
                    newsFinishGuardRunnable = null;
                }
                Runnable afterEmpty = newsOnFinished;
                newsOnFinished = null;
                if (afterEmpty != null) afterEmpty.run();
            }
            return;
        }
        // From here on exactly one ticker and one finish timer may exist. The guard is replaced
        // because the real finish time is known only once the story count is.
        if (newsRunnable != null) { handler.removeCallbacks(newsRunnable); newsRunnable = null; }
        if (newsFinishGuardRunnable != null) { handler.removeCallbacks(newsFinishGuardRunnable); newsFinishGuardRunnable = null; }
        if (finishRunnable != null) { handler.removeCallbacks(finishRunnable); finishRunnable = null; }

        // Story count: a missing, zero or negative value means 3, the rest is clamped to 1..10, so
        // 0 gives 3 and 12 gives 10.
        int requestedCount = config.optInt("count", 3);
        if (requestedCount <= 0) requestedCount = 3;
        final int count = Math.max(1, Math.min(10, requestedCount));
        // Seconds per story are clamped to 15..30, so 10 gives 15 and 45 gives 30.
        final int storySeconds = Math.max(15, Math.min(30, config.optInt("storySeconds", 15)));
        final String template = normalizeNewsTemplate(config.optString("template", "traditional_photo"));
        // The bitmap cache grows to count + 2 entries when that exceeds 6, so every prepared photo
        // fits; count 8 gives 10 entries, count 3 keeps 6.
        newsImageCache.resize(Math.max(NEWS_IMAGE_CACHE_MAX_ENTRIES, count + 2));

        Log.i(TAG, "Noticias Preload: preparando imagens antes da exibicao | "
                + "candidatos=" + preparedArticles.length()
                + " | solicitadas=" + count);

        new Thread(() -> {
            // Downloads run one after another here and can take many seconds. The token is checked
            // afterwards, so a render that became stale meanwhile posts nothing.
            final JSONArray prepared = prepareNewsWithLoadableImages(preparedArticles, count);
            if (destroyed || token != renderToken) return;
            activity.runOnUiThread(() -> {
                if (destroyed || token != renderToken) return;
                // Photos failing their checks end the item the same way as an empty feed, clearing
                // deferral state before running onFinished.
                if (prepared == null || prepared.length() == 0) {
                    Log.w(TAG, "Noticias Preload: nenhuma foto carregavel; ciclo descartado");
                    newsDeferredReveal = false;
                    newsOnReady = null;
                    Runnable afterEmpty = newsOnFinished;
                    newsOnFinished = null;
                    if (afterEmpty != null) afterEmpty.run();
                    return;
                }
                // Only photos that passed are shown, so 5 requested with 3 prepared gives 3
                // stories.
                final int finalCount = Math.max(1, Math.min(count, prepared.length()));
                Log.i(TAG, "Noticias Preload: PRONTO | " + "fotos=" + prepared.length()
                        + " | exibindo=" + finalCount + " | template=" + template
                        + " | storySeconds=" + storySeconds);
                finishRunnable = () -> {
                    if (destroyed || token != renderToken) return;
                    finishRunnable = null;
                    Runnable afterNews = newsOnFinished;
                    newsOnFinished = null;
                    if (afterNews != null) afterNews.run();
                };
                // Total length is stories × seconds, for example 3 × 15 = 45 s. This timer, not
                // the ticker, calls onFinished.
                handler.postDelayed(finishRunnable, (long) finalCount * storySeconds * 1000L);
                // Holds the countdown view of the story now shown; each applyStory rebuilds the
                // overlay and replaces it.
                final TextView[] countdownRef = new TextView[1];
                newsRunnable = new Runnable() {
                    // Ticker state lives in the anonymous class, so each rotation starts at story
                    // 0 with a full countdown.
                    private int index = 0;
                    private int remaining = storySeconds;
                    private boolean first = true;

                    // Rebuilds the whole overlay through the chosen template for the current index
                    // and keeps the countdown view it returns.
                    private void applyStory() {
                        JSONObject story = prepared.optJSONObject(index);
                        if (story == null) story = new JSONObject();
                        final String imageUrl = newsImageUrl(story);
                        Log.i(TAG, "Noticias StoryTrace: " + (index+1) + "/" + finalCount
                                + " | titulo=" + story.optString("title", "")
                                + " | imagem=" + imageUrl);
                        // The cache lookup feeds only the log line; the template shows the photo
                        // through loadNewsImage, which reads the same cache.
                        final Bitmap cachedBitmap = newsImageCache.get(imageUrl);
                        Log.i(TAG, "Noticias StoryBitmap: " + (index+1) + "/" + finalCount
                                + " | bitmap=" + (cachedBitmap == null ? "NULL" :
                                System.identityHashCode(cachedBitmap) + " "
                                        + cachedBitmap.getWidth() + "x" + cachedBitmap.getHeight()));
                        // The countdown view is captured so later ticks update its text without
                        // rebuilding the story.
                        countdownRef[0] = renderNewsTemplateStory(config, story, index, finalCount,
                                remaining, template, token);
                    }

                    @Override public void run() {
                        // Stops when the render is stale, or when an already revealed overlay was
                        // hidden.
                        if (destroyed || token != renderToken
                                || (!newsDeferredReveal && overlay.getVisibility() != View.VISIBLE)) return;
                        // The first tick draws story 0 and, when deferred, reveals the overlay and
                        // runs onReady once, so the caller sees it only with content in place.
                        if (first) {
                            first = false;
                            applyStory();
                            if (newsDeferredReveal) {
                                overlay.setAlpha(1.0f);
                                overlay.setVisibility(View.VISIBLE);
                                overlay.bringToFront();
                                newsDeferredReveal = false;
                                Runnable ready = newsOnReady;
                                newsOnReady = null;
                                if (ready != null) ready.run();
                            }
                        }
                        // A story moves on at the tick after the one showing "1s".
                        if (remaining <= 0) {
                            // With 15 s stories and 3 stories, stories start at ticks 0, 15 and
                            // 30. At tick 45 the last story stops ticking, and finishRunnable,
                            // posted for 45 s, ends the item.
                            if (index >= finalCount - 1) {
                                newsRunnable = null;
                                return;
                            }
                            index++;
                            remaining = storySeconds;
                            applyStory();
                        }
                        TextView countdown = countdownRef[0];
                        // Shows the value before the decrement, so a 15 s story shows 15s down to
                        // 1s.
                        if (countdown != null) countdown.setText(remaining + "s");
                        remaining--;
                        // Fixed 1 s steps, not aligned to the clock, so the ticker and the finish
                        // timer can drift apart by a few milliseconds.
                        handler.postDelayed(this, 1000L);
                    }
                };
                handler.post(newsRunnable);
            });
        }, "LP-NewsPreload-V1").start();
    }

    /**
     * Picks a layout by the normalized template name. normalizeNewsTemplate yields only these five
     * names, so the last return serves "traditional_photo".
     */
    private TextView renderNewsTemplateStory(JSONObject config, JSONObject story, int index,
                                             int count, int remaining, String template, long token) {
        if ("g1_clean".equals(template)) return renderNewsG1Clean(config, story, index, count, remaining, token);
        if ("o_globo_dark".equals(template)) return renderNewsOGloboDark(config, story, index, count, remaining, token);
        if ("split_60_40".equals(template)) return renderNewsSplit6040(config, story, index, count, remaining, token);
        if ("overlay_lateral".equals(template)) return renderNewsOverlayLateral(config, story, index, count, remaining, token);
        return renderNewsTraditionalPhoto(config, story, index, count, remaining, token);
    }

    /**
     * Full-bleed photo with a translucent bottom panel holding title, summary and a footer
     * (source, page counter, countdown), plus a blue badge over the panel's top edge. Returns the
     * countdown view the ticker updates.
     */
    private TextView renderNewsTraditionalPhoto(JSONObject config, JSONObject story, int index,
                                                int count, int remaining, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.rgb(12, 28, 41));
        FrameLayout storyFrame = new FrameLayout(activity);
        overlay.addView(storyFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Dim fallback label that stays visible behind the image until the photo loads; the image
        // view starts INVISIBLE.
        TextView fallback = textView(Color.argb(155, 255, 255, 255), responsiveSp(34.0f, spec, 0.88f, 0.92f, 1.02f), 600);
        fallback.setText("ELRAREX  •  NOTÍCIAS");
        fallback.setGravity(Gravity.CENTER);
        storyFrame.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.INVISIBLE);
        storyFrame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With the preparation step the photo is normally in the cache already, so it appears in
        // the same frame.
        loadNewsImage(newsImageUrl(story), newsArticleUrl(story), image, token);

        // Panel height by profile: 50% portrait, 47% square, 41% ultrawide, 46% otherwise. At 1080
        // px high that is 497 px.
        int panelHeight = pctH(spec, spec.portrait ? 50.0f : spec.square ? 47.0f : spec.ultrawide ? 41.0f : 46.0f);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(pctW(spec, spec.portrait ? 6.0f : spec.square ? 3.0f : spec.ultrawide ? 2.0f : 1.5f),
                pctH(spec, spec.portrait ? 2.8f : 2.0f),
                pctW(spec, spec.portrait ? 6.0f : spec.square ? 3.0f : spec.ultrawide ? 2.0f : 1.5f),
                pctH(spec, spec.portrait ? 2.8f : 2.0f));
        panel.setBackgroundColor(Color.argb(166, 0, 0, 0));
        storyFrame.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight, Gravity.BOTTOM));

        String title = firstNonEmpty(story.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.WHITE, responsiveSp(58.0f, spec, 0.83f, 0.91f, 1.04f), 600);
        titleView.setGravity(Gravity.START);
        configureNewsTitle(titleView, title, spec, responsiveSp(58.0f, spec, 0.83f, 0.91f, 1.04f),
                spec.portrait ? 9 : (spec.square ? 7 : 4));
        panel.addView(titleView, fullWrap());

        String summary = firstNonEmpty(story.optString("summary_display", "").trim(),
                story.optString("summary", "").trim());
        TextView summaryView = textView(Color.argb(205, 255, 255, 255), responsiveSp(21.0f, spec, 0.88f, 0.94f, 1.00f), 400);
        summaryView.setGravity(Gravity.START);
        configureNewsSummary(summaryView, summary, title, spec, spec.portrait ? 4 : 3);
        LinearLayout.LayoutParams summaryParams = fullWrap();
        summaryParams.topMargin = pctH(spec, 1.0f);
        panel.addView(summaryView, summaryParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams footerParams = fullWrap();
        footerParams.topMargin = pctH(spec, 1.25f);
        panel.addView(footer, footerParams);

        TextView sourceView = textView(Color.argb(190, 255, 255, 255), responsiveSp(17.0f, spec, 0.90f, 0.94f, 1.00f), 500);
        sourceView.setText(firstNonEmpty(story.optString("source_name", ""), "NOTÍCIAS"));
        // Weight 1 lets the source take the free width and pushes the counter and countdown to the
        // right edge.
        footer.addView(sourceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView paginationView = textView(Color.argb(180, 255, 255, 255), responsiveSp(17.0f, spec, 0.90f, 0.94f, 1.00f), 500);
        paginationView.setText((index + 1) + "/" + count + "  •  Próxima em ");
        footer.addView(paginationView);
        TextView countdown = textView(Color.WHITE, responsiveSp(17.0f, spec, 0.90f, 0.94f, 1.00f), 600);
        countdown.setText(remaining + "s");
        footer.addView(countdown);

        TextView badge = textView(Color.WHITE, responsiveSp(19.0f, spec, 0.90f, 0.94f, 1.00f), 600);
        badge.setText("NOTÍCIAS");
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(pctW(spec, 1.2f), pctH(spec, 0.45f), pctW(spec, 1.2f), pctH(spec, 0.45f));
        badge.setBackground(newsRoundedBackground(Color.rgb(19, 121, 180), dp(4)));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        badgeParams.leftMargin = pctW(spec, spec.portrait ? 6.0f : spec.square ? 3.0f : spec.ultrawide ? 2.0f : 1.5f);
        // The badge's bottom edge sits 1% of the height below the panel top, so it overlaps the
        // edge. At 1080 px high: 497 − 11 = 486 px from the bottom.
        badgeParams.bottomMargin = Math.max(dp(4), panelHeight - pctH(spec, 1.0f));
        storyFrame.addView(badge, badgeParams);
        // Runs after setPadding above and replaces that padding and the text size with sizes taken
        // from the canvas's short side.
        configureNewsCategoryResponsive(badge);
        configureNewsFooterResponsive(sourceView);
        return countdown;
    }

    /**
     * Photo and text panel side by side at 60/40 in landscape, or stacked at 52/48 in portrait and
     * square, on white, with a red badge and a footer row.
     */
    private TextView renderNewsSplit6040(JSONObject config, JSONObject story, int index,
                                         int count, int remaining, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.WHITE);
        LinearLayout root = new LinearLayout(activity);
        // Square canvases use the stacked layout too.
        boolean portrait = spec.portrait || spec.square;
        root.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        overlay.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.INVISIBLE);
        root.addView(image, portrait
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.52f)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.60f));
        loadNewsImage(newsImageUrl(story), newsArticleUrl(story), image, token);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(pctW(spec, portrait ? 5.5f : 3.0f), pctH(spec, portrait ? 2.6f : 4.0f),
                pctW(spec, portrait ? 5.5f : 3.0f), pctH(spec, portrait ? 2.6f : 3.2f));
        root.addView(panel, portrait
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.48f)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.40f));

        TextView badge = textView(Color.WHITE, responsiveSp(17.0f, spec, 0.92f, 0.95f, 1.0f), 650);
        badge.setText("NOTÍCIAS");
        badge.setPadding(dp(10), dp(4), dp(10), dp(4));
        badge.setBackground(newsRoundedBackground(Color.rgb(227, 25, 36), dp(4)));
        panel.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String title = firstNonEmpty(story.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.rgb(17, 24, 34), responsiveSp(47.0f, spec, 0.83f, 0.91f, 1.02f), 650);
        titleView.setGravity(Gravity.START);
        configureNewsTitle(titleView, title, spec, responsiveSp(47.0f, spec, 0.83f, 0.91f, 1.02f),
                portrait ? 7 : 6);
        // Landscape overrides the shared sizing with one based on panel width. At 1920 px: 768 ×
        // 0.088 ≈ 67.6 px, within 38..68; a 100-character title scales it by 0.90 to about 60.8
        // px.
        if (!portrait) {
            float panelWidth = spec.width * 0.40f;
            float titleSize = Math.max(38.0f, Math.min(68.0f, panelWidth * 0.088f));
            int titleLength = title.length();
            if (titleLength > 120) titleSize *= 0.84f;
            else if (titleLength > 95) titleSize *= 0.90f;
            else if (titleLength > 72) titleSize *= 0.95f;
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            titleView.setMaxLines(6);
        }
        LinearLayout.LayoutParams titleParams = fullWrap();
        titleParams.topMargin = pctH(spec, 1.0f);
        panel.addView(titleView, titleParams);

        String summary = firstNonEmpty(story.optString("summary_display", "").trim(),
                story.optString("summary", "").trim());
        // Landscape uses only whole sentences up to 390 characters, so the summary does not stop
        // mid-sentence; portrait shows the full text.
        String typographicText = portrait
                ? summary
                : newsCompleteSentenceExcerpt(summary, 390);
        TextView summaryView = textView(Color.rgb(52, 62, 75), responsiveSp(38.0f, spec, 0.90f, 0.95f, 1.0f), 400);
        summaryView.setGravity(Gravity.START);
        configureNewsSummary(summaryView, typographicText, title, spec, portrait ? 5 : 7);
        if (!portrait) {
            float panelWidth = spec.width * 0.40f;
            // At 1920 px: 768 × 0.054 ≈ 41.5 px, within 26..42; a 300-character excerpt scales it
            // by 0.92 to about 38.2 px.
            float summarySize = Math.max(26.0f, Math.min(42.0f, panelWidth * 0.054f));
            int summaryLength = typographicText.length();
            if (summaryLength > 360) summarySize *= 0.86f;
            else if (summaryLength > 280) summarySize *= 0.92f;
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);
            summaryView.setMaxLines(11);
        }
        LinearLayout.LayoutParams summaryParams = fullWrap();
        summaryParams.topMargin = pctH(spec, 0.8f);
        panel.addView(summaryView, summaryParams);

        // A weighted empty view takes the leftover height and pushes the divider and footer to the
        // bottom of the panel.
        panel.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(226, 229, 233));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.bottomMargin = pctH(spec, 0.8f);
        panel.addView(divider, dividerParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(footer, fullWrap());
        TextView sourceView = textView(Color.rgb(105, 115, 128), responsiveSp(16.0f, spec, 0.92f, 0.96f, 1.0f), 500);
        sourceView.setText(firstNonEmpty(story.optString("source_name", ""), "NOTÍCIAS"));
        footer.addView(sourceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView paginationView = textView(Color.rgb(105, 115, 128), responsiveSp(16.0f, spec, 0.92f, 0.96f, 1.0f), 500);
        paginationView.setText((index + 1) + "/" + count + "  •  Próxima em ");
        footer.addView(paginationView);
        TextView countdown = textView(Color.rgb(227, 25, 36), responsiveSp(16.0f, spec, 0.92f, 0.96f, 1.0f), 650);
        countdown.setText(remaining + "s");
        footer.addView(countdown);
        configureNewsCategoryResponsive(badge);
        configureNewsFooterResponsive(sourceView);
        return countdown;
    }

    /**
     * Full-bleed photo under a translucent dark panel, either at the bottom (portrait and square)
     * or on the left (landscape), with category badge, title, summary and footer.
     */
    private TextView renderNewsOverlayLateral(JSONObject config, JSONObject item, int index, int loadedCount, int secondsLeft, long loadToken) {
        ResponsiveSpec rs = responsiveSpec();
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.rgb(3, 8, 14));

        FrameLayout root = new FrameLayout(activity);
        overlay.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView photo = new ImageView(activity);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setVisibility(View.INVISIBLE);
        root.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadNewsImage(newsImageUrl(item), newsArticleUrl(item), photo, loadToken);

        boolean vertical = rs.portrait || rs.square;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(
            pctW(rs, vertical ? 5.5f : 4.0f),
            pctH(rs, vertical ? 3.0f : 5.0f),
            pctW(rs, vertical ? 5.5f : 3.2f),
            pctH(rs, vertical ? 3.0f : 4.0f)
        );
        panel.setBackgroundColor(Color.argb(166, 3, 8, 14));
        // The panel takes either the bottom 50% of the height or the left 48% of the width.
        FrameLayout.LayoutParams panelParams = vertical
            ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pctH(rs, 50.0f), Gravity.BOTTOM)
            : new FrameLayout.LayoutParams(pctW(rs, 48.0f), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        // The panel is added after the photo so it draws on top of it.
        root.addView(panel, panelParams);

        TextView category = textView(Color.WHITE, responsiveSp(17f, rs, 0.92f, 0.95f, 1.0f), 650);
        category.setText("NOTÍCIAS");
        category.setPadding(dp(10), dp(4), dp(10), dp(4));
        category.setBackground(newsRoundedBackground(Color.rgb(227, 25, 36), dp(4)));
        panel.addView(category, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String title = firstNonEmpty(item.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.WHITE, responsiveSp(50f, rs, 0.84f, 0.92f, 1.03f), 650);
        titleView.setGravity(Gravity.START);
        configureNewsTitle(titleView, title, rs, responsiveSp(50f, rs, 0.84f, 0.92f, 1.03f), vertical ? 7 : 6);
        if (!vertical) {
            // At 1920 px: 1920 × 0.48 × 0.075 ≈ 69.1 px, within 41..72. A title over 100
            // characters scales it by 0.91 to about 62.9 px.
            float leftTitleSize = Math.max(41f, Math.min(72f, rs.width * 0.48f * 0.075f));
            if (title.length() > 130) leftTitleSize *= 0.86f;
            else if (title.length() > 100) leftTitleSize *= 0.91f;
            else if (title.length() > 75) leftTitleSize *= 0.96f;
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTitleSize);
            titleView.setMaxLines(6);
        }
        LinearLayout.LayoutParams titleParams = fullWrap();
        titleParams.topMargin = pctH(rs, 1.0f);
        panel.addView(titleView, titleParams);

        String resumo = firstNonEmpty(item.optString("summary_display", "").trim(), item.optString("summary", "").trim());
        // Landscape keeps whole sentences up to 430 characters; vertical shows the full summary.
        String resumoLateral = vertical ? resumo : newsCompleteSentenceExcerpt(resumo, 430);
        TextView summary = textView(Color.argb(220, 255, 255, 255), responsiveSp(38f, rs, 0.90f, 0.95f, 1.0f), 400);
        summary.setGravity(Gravity.START);
        configureNewsSummary(summary, resumoLateral, title, rs, vertical ? 5 : 8);
        if (!vertical) {
            // At 1920 px: 1920 × 0.48 × 0.046 ≈ 42.4 px, clamped to 42; a 300-character excerpt
            // gives 42 × 0.94 ≈ 39.5 px.
            float summarySize = Math.max(28f, Math.min(42f, rs.width * 0.48f * 0.046f));
            if (resumoLateral.length() > 360) summarySize *= 0.88f;
            else if (resumoLateral.length() > 280) summarySize *= 0.94f;
            summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);
            summary.setMaxLines(11);
        }
        LinearLayout.LayoutParams summaryParams = fullWrap();
        summaryParams.topMargin = pctH(rs, 0.8f);
        panel.addView(summary, summaryParams);

        View spacer = new View(activity);
        panel.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        View divider = new View(activity);
        divider.setBackgroundColor(Color.argb(65, 255, 255, 255));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.bottomMargin = pctH(rs, 0.8f);
        panel.addView(divider, dividerParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(footer, fullWrap());

        TextView source = textView(Color.argb(205, 255, 255, 255), responsiveSp(16f, rs, 0.92f, 0.96f, 1.0f), 500);
        source.setText(firstNonEmpty(item.optString("source_name", ""), "NOTÍCIAS"));
        footer.addView(source, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView counter = textView(Color.argb(195, 255, 255, 255), responsiveSp(16f, rs, 0.92f, 0.96f, 1.0f), 500);
        counter.setText((index + 1) + "/" + loadedCount + "  •  Próxima em ");
        footer.addView(counter);

        TextView countdown = textView(Color.WHITE, responsiveSp(16f, rs, 0.92f, 0.96f, 1.0f), 650);
        countdown.setText(secondsLeft + "s");
        footer.addView(countdown);
        configureNewsCategoryResponsive(category);
        configureNewsFooterResponsive(source);
        return countdown;
    }

    /**
     * White layout: a header with logo text, counter and countdown, a red rule, then a body with
     * the photo and a text column. The countdown lives in the header here.
     */
    private TextView renderNewsG1Clean(JSONObject config, JSONObject item, int index, int loadedCount, int secondsLeft, long loadToken) {
        ResponsiveSpec rs = responsiveSpec();
        boolean vertical = rs.portrait;
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.WHITE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pctW(rs, vertical ? 7f : 5f), pctH(rs, vertical ? 5f : 4f), pctW(rs, vertical ? 7f : 5f), pctH(rs, vertical ? 5f : 4f));
        overlay.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, fullWrap());
        TextView logo = textView(Color.rgb(198, 21, 31), responsiveSp(23f, rs, 0.90f, 0.94f, 1.0f), 700);
        logo.setText("g1  |  Notícias");
        header.addView(logo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView counter = textView(Color.rgb(105, 116, 127), responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 500);
        counter.setText((index + 1) + "/" + loadedCount + "  •  Próxima em ");
        header.addView(counter);
        TextView countdown = textView(Color.rgb(55, 65, 75), responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 600);
        countdown.setText(secondsLeft + "s");
        header.addView(countdown);

        View red = new View(activity);
        red.setBackgroundColor(Color.rgb(204, 27, 37));
        LinearLayout.LayoutParams redParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(dp(2), pctH(rs, 0.2f)));
        redParams.topMargin = pctH(rs, 1.2f);
        root.addView(red, redParams);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        bodyParams.topMargin = pctH(rs, 2.4f);
        bodyParams.bottomMargin = pctH(rs, 1.2f);
        root.addView(body, bodyParams);

        FrameLayout photo = new FrameLayout(activity);
        photo.setBackgroundColor(Color.rgb(222, 228, 233));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Portrait stacks photo and text at 43/57 of the body height; other profiles place the
        // photo left at 42% of the width with a gap.
        if (vertical) {
            body.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.43f));
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.57f);
            contentParams.topMargin = pctH(rs, 2.0f);
            body.addView(content, contentParams);
        } else {
            LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.42f);
            photoParams.rightMargin = pctW(rs, 3.5f);
            body.addView(photo, photoParams);
            body.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.58f));
        }

        // The grey label stays visible until the photo loads over it.
        TextView photoLabel = textView(Color.rgb(100, 116, 130), responsiveSp(24f, rs, 0.90f, 0.95f, 1.0f), 600);
        photoLabel.setText("FOTO DA MATÉRIA");
        photoLabel.setGravity(Gravity.CENTER);
        photo.addView(photoLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.INVISIBLE);
        photo.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadNewsImage(newsImageUrl(item), newsArticleUrl(item), image, loadToken);

        TextView category = textView(Color.rgb(198, 21, 31), responsiveSp(18f, rs, 0.90f, 0.94f, 1.0f), 600);
        category.setText("NOTÍCIAS");
        content.addView(category, fullWrap());

        String title = firstNonEmpty(item.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.rgb(25, 29, 34), responsiveSp(54f, rs, 0.86f, 0.92f, 1.02f), 650);
        titleView.setGravity(Gravity.START);
        // Requested lines: 9 portrait, 7 square, 6 otherwise. configureNewsTitle then sets the
        // size and line limit from the canvas.
        configureNewsTitle(titleView, title, rs, responsiveSp(54f, rs, 0.86f, 0.92f, 1.02f), vertical ? 9 : rs.square ? 7 : 6);
        LinearLayout.LayoutParams titleParams = fullWrap();
        titleParams.topMargin = pctH(rs, 1.4f);
        content.addView(titleView, titleParams);

        String summaryText = firstNonEmpty(item.optString("summary_display", "").trim(), item.optString("summary", "").trim());
        TextView summary = textView(Color.rgb(52, 62, 75), responsiveSp(22f, rs, 0.90f, 0.95f, 1.0f), 400);
        summary.setGravity(Gravity.START);
        configureNewsSummary(summary, summaryText, title, rs, vertical ? 4 : 3);
        LinearLayout.LayoutParams summaryParams = fullWrap();
        summaryParams.topMargin = pctH(rs, 1.4f);
        content.addView(summary, summaryParams);

        TextView source = textView(Color.rgb(103, 116, 130), responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 500);
        // The source line falls back to a fixed label when the story has no source_name.
        source.setText(firstNonEmpty(item.optString("source_name", ""), "G1"));
        LinearLayout.LayoutParams sourceParams = fullWrap();
        sourceParams.topMargin = pctH(rs, 1.4f);
        content.addView(source, sourceParams);
        configureNewsCategoryResponsive(category);
        configureNewsFooterResponsive(source);
        return countdown;
    }

    /**
     * Dark layout: a header with logo text and source, a blue rule, a body with text and photo,
     * and a footer holding the counter, countdown and a blue line filling the free width.
     */
    private TextView renderNewsOGloboDark(JSONObject config, JSONObject item, int index, int loadedCount, int secondsLeft, long loadToken) {
        ResponsiveSpec rs = responsiveSpec();
        boolean vertical = rs.portrait;
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.rgb(8, 23, 36));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pctW(rs, vertical ? 7f : 5.5f), pctH(rs, vertical ? 5.5f : 4.2f), pctW(rs, vertical ? 7f : 5.5f), pctH(rs, vertical ? 5.5f : 4.2f));
        overlay.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, fullWrap());
        TextView logo = textView(Color.WHITE, responsiveSp(22f, rs, 0.90f, 0.94f, 1.0f), 650);
        logo.setText("O GLOBO  |  Notícias");
        header.addView(logo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView source = textView(Color.argb(185, 255, 255, 255), responsiveSp(15f, rs, 0.92f, 0.95f, 1.0f), 500);
        source.setText(firstNonEmpty(item.optString("source_name", ""), "Notícias"));
        header.addView(source);

        View slash = new View(activity);
        slash.setBackgroundColor(Color.rgb(45, 121, 199));
        LinearLayout.LayoutParams slashParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(dp(2), pctH(rs, 0.2f)));
        slashParams.topMargin = pctH(rs, 1.2f);
        root.addView(slash, slashParams);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        bodyParams.topMargin = pctH(rs, 2.5f);
        bodyParams.bottomMargin = pctH(rs, 1.5f);
        root.addView(body, bodyParams);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout photo = new FrameLayout(activity);
        photo.setBackgroundColor(Color.rgb(34, 55, 73));

        if (vertical) {
            body.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.43f));
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.57f);
            contentParams.topMargin = pctH(rs, 2.0f);
            body.addView(content, contentParams);
        } else {
            // Landscape puts the text column on the left at 59% and the photo on the right at 41%,
            // the reverse of "g1_clean".
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.59f);
            contentParams.rightMargin = pctW(rs, 3.5f);
            body.addView(content, contentParams);
            body.addView(photo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.41f));
        }

        TextView photoLabel = textView(Color.argb(155, 255, 255, 255), responsiveSp(23f, rs, 0.90f, 0.95f, 1.0f), 600);
        photoLabel.setText("FOTO DA MATÉRIA");
        photoLabel.setGravity(Gravity.CENTER);
        photo.addView(photoLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.INVISIBLE);
        photo.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadNewsImage(newsImageUrl(item), newsArticleUrl(item), image, loadToken);

        TextView category = textView(Color.rgb(90, 167, 239), responsiveSp(18f, rs, 0.90f, 0.94f, 1.0f), 600);
        category.setText("NOTÍCIAS");
        content.addView(category, fullWrap());

        String title = firstNonEmpty(item.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.WHITE, responsiveSp(55f, rs, 0.84f, 0.91f, 1.03f), 650);
        titleView.setGravity(Gravity.START);
        configureNewsTitle(titleView, title, rs, responsiveSp(55f, rs, 0.84f, 0.91f, 1.03f), vertical ? 9 : rs.square ? 7 : 6);
        LinearLayout.LayoutParams titleParams = fullWrap();
        titleParams.topMargin = pctH(rs, 1.5f);
        content.addView(titleView, titleParams);

        String summaryText = firstNonEmpty(item.optString("summary_display", "").trim(), item.optString("summary", "").trim());
        TextView summary = textView(Color.argb(190, 255, 255, 255), responsiveSp(22f, rs, 0.90f, 0.95f, 1.0f), 400);
        summary.setGravity(Gravity.START);
        configureNewsSummary(summary, summaryText, title, rs, vertical ? 4 : 3);
        LinearLayout.LayoutParams summaryParams = fullWrap();
        summaryParams.topMargin = pctH(rs, 1.5f);
        content.addView(summary, summaryParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(footer, fullWrap());
        View progressLine = new View(activity);
        progressLine.setBackgroundColor(Color.rgb(45, 121, 199));
        // The blue line takes all free width through weight 1, pushing counter and countdown to
        // the right.
        footer.addView(progressLine, new LinearLayout.LayoutParams(0, Math.max(dp(2), pctH(rs, 0.18f)), 1f));
        TextView counter = textView(Color.argb(165, 255, 255, 255), responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 500);
        counter.setText("   " + (index + 1) + "/" + loadedCount + "  •  Próxima em ");
        footer.addView(counter);
        TextView countdown = textView(Color.WHITE, responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 600);
        countdown.setText(secondsLeft + "s");
        footer.addView(countdown);
        configureNewsCategoryResponsive(category);
        configureNewsFooterResponsive(source);
        return countdown;
    }

    /**
     * POSTs sources, categories and count as form fields and returns the "items" array. An HTTP
     * error, an empty body, ok=false or any exception returns null, which renderNews treats as
     * nothing available.
     */
    private JSONArray fetchNews(JSONObject config) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Empty or missing arrays fall back to the source "g1" and the category "geral".
            appendParam(form, "sources", jsonArrayCsv(config.optJSONArray("sources"), "g1"));
            appendParam(form, "categories", jsonArrayCsv(config.optJSONArray("categories"), "geral"));
            Log.i(TAG, "Noticias ConfigDiag: sources=" + jsonArrayCsv(config.optJSONArray("sources"), "g1") + " | categories=" + jsonArrayCsv(config.optJSONArray("categories"), "geral") + " | template=" + config.optString("template", "") + " | count=" + config.optInt("count", 3));
            // The server is asked for spare items, since some will fail the photo checks. Count 3
            // asks for max(5, 5) = 5, count 8 asks for 10, count 1 is raised to 3 and so asks for
            // 5.
            int requested = Math.max(3, Math.min(10, config.optInt("count", 3)));
            int loadTarget = Math.max(requested + 2, 5);
            appendParam(form, "count", String.valueOf(Math.min(10, loadTarget)));

            URL url = new URL("https://www.newsfeed.example/player/sitedemo/widgets/news-feed.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // 6 s to connect and 9 s per read, so a stalled feed ends the worker thread well
            // before the 55 s minimum of the guard.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(9000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ElraRex-Android-Widget/1.0");

            byte[] postBytes = form.toString().getBytes("UTF-8");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(postBytes);
                stream.flush();
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Notícias HTTP " + code);
                return null;
            }

            // At most 262144 characters are read; a longer body is cut and then fails JSON parsing
            // below, which returns null.
            String body = readText(connection.getInputStream(), 262144);
            if (body.trim().isEmpty()) return null;

            JSONObject json = new JSONObject(body);
            // A well-formed body without "ok" true is treated as no feed.
            if (!json.optBoolean("ok", false)) return null;

            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                // Relative image paths are resolved against the feed host.
                for (int i = 0; i < items.length(); i++) {
                    // Non-object entries are skipped here and again in filterNewsWithImage.
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    String image = item.optString("image", "").trim();
                    if (image.startsWith("/")) {
                        try { item.put("image", "https://www.newsfeed.example" + image); } catch (Exception ignored) {}
                    }
                }
            }
            // May be null when the response has no "items" array; renderNews treats that as empty.
            return items;
        } catch (Exception ex) {
            Log.w(TAG, "Notícias indisponíveis neste ciclo.", ex);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Keeps objects whose image URL, under any of newsImageUrl's keys, is non-empty. Null input
     * gives an empty array, never null, so callers can read length() directly.
     */
    private JSONArray filterNewsWithImage(JSONArray items) {

        JSONArray filtered = new JSONArray();

        if (items == null) {

            return filtered;

        }

        for (int i = 0; i < items.length(); i++) {

            JSONObject item = items.optJSONObject(i);

            if (item == null) {

                continue;

            }

            if (!newsImageUrl(item).isEmpty()) {

                filtered.put(item);

            }

        }

        return filtered;

    }

    /**
     * Walks the candidates in order, downloading or reusing each photo and dropping repeats, until
     * limit items are ready. Accepted bitmaps go into newsImageCache so the templates show them
     * immediately.
     */
    private JSONArray prepareNewsWithLoadableImages(JSONArray items, int limit) {

        JSONArray prepared = new JSONArray();

        if (items == null) {

            return prepared;

        }

        // limit is clamped to 1..10 again, so this method holds its own bounds whatever the caller
        // passes.
        int safeLimit = Math.max(1, Math.min(10, limit));
        HashSet<String> seenUrls = new HashSet<>();
        HashSet<String> seenImages = new HashSet<>();
        // Only the first 10 entries are considered; with 12 candidates, entries 10 and 11 are
        // never tried.
        int maxScan = Math.min(10, items.length());

        for (int i = 0; i < maxScan; i++) {

            JSONObject item = items.optJSONObject(i);

            if (item == null) {

                continue;

            }

            String imageUrl = newsImageUrl(item);

            if (imageUrl == null || imageUrl.trim().isEmpty()) {

                continue;

            }

            // Canonical form trims, drops the fragment and lower-cases: "IMG.jpg?v=2#top" becomes
            // "img.jpg?v=2". The query is kept, so different query strings count as different
            // photos.
            String canonical = imageUrl.trim();

            int hash = canonical.indexOf('#');

            if (hash >= 0) {
                canonical = canonical.substring(0, hash);
            }
            canonical = canonical.toLowerCase(Locale.US);

            if (seenUrls.contains(canonical)) {
                Log.i(TAG, "Noticias UniquePreload: URL de foto repetida descartada | host=" + newsHost(imageUrl));
                continue;
            }

            // A cached, unrecycled bitmap skips the download; otherwise the photo is fetched and
            // checked now.
            Bitmap cached = newsImageCache.get(imageUrl);
            Bitmap bitmap = (cached == null || cached.isRecycled()) ? downloadNewsBitmap(imageUrl, newsArticleUrl(item)) : cached;

            if (bitmap == null) {
                Log.w(TAG, "Noticias UniquePreload: foto invalida; materia descartada | host=" + newsHost(imageUrl));
                continue;
            }

            // Size plus a coarse 5x5 color sample, used to spot visually identical photos.
            StringBuilder signature = new StringBuilder();
            // The signature starts with the bitmap size, so two images match only when their
            // decoded dimensions are equal too.
            signature.append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
            // Samples at 10%, 30%, 50%, 70% and 90% of each axis. On a 1280x720 bitmap the x
            // positions are 128, 384, 640, 896 and 1152.
            int[] grid = new int[] {1, 3, 5, 7, 9};
            for (int gy : grid) {
                for (int gx : grid) {
                    int px = Math.min(bitmap.getWidth() - 1, Math.max(0, bitmap.getWidth() * gx / 10));
                    int py = Math.min(bitmap.getHeight() - 1, Math.max(0, bitmap.getHeight() * gy / 10));
                    int c = bitmap.getPixel(px, py);
                    // A shift by 4 keeps the top 4 bits of each channel, so 200 becomes 12, and
                    // small changes from recompression still give the same signature.
                    int r = (Color.red(c) >> 4) & 15;
                    int g = (Color.green(c) >> 4) & 15;
                    int b = (Color.blue(c) >> 4) & 15;
                    signature.append('-').append(r).append(g).append(b);
                }
            }

            String visualSignature = signature.toString();
            if (seenImages.contains(visualSignature)) {
                Log.i(TAG, "Noticias UniquePreload: imagem visualmente repetida descartada | host=" + newsHost(imageUrl));
                continue;
            }

            // URL and signature are recorded only for accepted items, so a photo dropped as a
            // visual repeat does not block a later item with the same URL text.
            seenUrls.add(canonical);
            seenImages.add(visualSignature);
            // Cached under the untrimmed URL, the same key the templates use through newsImageUrl,
            // so loadNewsImage hits the cache at once.
            newsImageCache.put(imageUrl, bitmap);
            prepared.put(item);
            Log.i(TAG, "Noticias UniquePreload: materia pronta " + prepared.length() + "/" + safeLimit);
            if (prepared.length() >= safeLimit) {
                break;
            }

        }

        Log.i(TAG, "Noticias UniquePreload: FINAL | prontas=" + prepared.length() + " | solicitadas=" + safeLimit);
        return prepared;

    }

    /**
     * Maps aliases to five template names after trimming and lower-casing, for example "Editorial"
     * to "traditional_photo" and "headline_bar" to "g1_clean". Empty or unknown values give
     * "split_60_40".
     */
    private String normalizeNewsTemplate(String template) {

        String normalized = template == null ? "" : template.trim().toLowerCase(Locale.US);

        if ("g1_clean".equals(normalized) || "headline_bar".equals(normalized) || "clean".equals(normalized) || "white".equals(normalized)) {

            return "g1_clean";

        }

        if ("o_globo_dark".equals(normalized) || "minimal_premium".equals(normalized) || "dark".equals(normalized) || "black".equals(normalized)) {

            return "o_globo_dark";

        }

        if ("traditional_photo".equals(normalized) || "editorial".equals(normalized) || "traditional".equals(normalized)) {

            return "traditional_photo";

        }

        if ("split_60_40".equals(normalized) || "split".equals(normalized) || "split60".equals(normalized)) {

            return "split_60_40";

        }

        if ("overlay_lateral".equals(normalized) || "overlay".equals(normalized) || "lateral_overlay".equals(normalized)) {

            return "overlay_lateral";

        }

        return "split_60_40";

    }

    /**
     * Returns the first non-empty value among image, image_url, thumbnail, thumbnail_url and
     * media_url. A protocol-relative value starting with "//" gets "https:" prepended; null or
     * none found gives "".
     */
    private String newsImageUrl(JSONObject item) {

        if (item == null) {

            return "";

        }

        String[] keys = new String[]{"image", "image_url", "thumbnail", "thumbnail_url", "media_url"};

        for (String key : keys) {

            String value = item.optString(key, "").trim();

            if (!value.isEmpty()) {

                if (value.startsWith("//")) {

                    return "https:" + value;

                }

                return value;

            }

        }

        return "";

    }

    /**
     * Same lookup over url, link, article_url and source_url. The result is sent as the Referer
     * when downloading the photo.
     */
    private String newsArticleUrl(JSONObject item) {

        if (item == null) {

            return "";

        }

        String[] keys = new String[]{"url", "link", "article_url", "source_url"};

        for (String key : keys) {

            String value = item.optString(key, "").trim();

            if (!value.isEmpty()) {

                if (value.startsWith("//")) {

                    return "https:" + value;

                }

                return value;

            }

        }

        return "";

    }

    /**
     * Used only in log lines. A URL that cannot be parsed gives "desconhecido" instead of
     * throwing.
     */
    private String newsHost(String url) {

        try {

            return new URL(url).getHost();

        } catch (Exception ignored) {

            return "desconhecido";

        }

    }

    private String newsCategoryDisplay(JSONObject item) {

        JSONArray categories = item.optJSONArray("categories");

        String first = categories != null && categories.length() > 0 ? categories.optString(0, "geral").trim().toLowerCase(Locale.US) : "geral";

        if ("futebol".equals(first) || "esportes".equals(first)) {

            return "FUTEBOL";

        }

        if ("economia".equals(first) || "negocios".equals(first) || "negócios".equals(first)) {

            return "ECONOMIA";

        }

        if ("tecnologia".equals(first)) {

            return "TECNOLOGIA";

        }

        if ("politica".equals(first) || "política".equals(first)) {

            return "POLÍTICA";

        }

        if ("mundo".equals(first) || "internacional".equals(first)) {

            return "MUNDO";

        }

        if ("saude".equals(first) || "saúde".equals(first)) {

            return "SAÚDE";

        }

        if ("educacao".equals(first) || "educação".equals(first)) {

            return "EDUCAÇÃO";

        }

        return "NOTÍCIAS";

    }

    /**
     * Builds a new drawable on every call, so no two views share a mutable background.
     */
    private GradientDrawable newsRoundedBackground(int color, float radiusPx) {

        GradientDrawable background = new GradientDrawable();

        background.setColor(color);

        background.setCornerRadius(radiusPx);

        return background;

    }

    /**
     * Shows a photo in target: synchronously from the cache, or from a background download. Late
     * results are dropped when the render changed, the view was detached, or the view now expects
     * another URL.
     */
    private void loadNewsImage(String imageUrl, String articleUrl, ImageView target, long loadToken) {

        if (target == null || imageUrl == null || imageUrl.trim().isEmpty()) {

            return;

        }

        final String finalUrl = imageUrl.trim();
        // The tag records which URL this view expects, checked again when a download completes.
        target.setTag(finalUrl);
        Bitmap cached = newsImageCache.get(finalUrl);
        // A cache hit shows immediately and starts no thread, which is the usual case after the
        // preparation step.
        if (cached != null) {
            target.setImageBitmap(cached);
            target.setVisibility(View.VISIBLE);
            return;
        }

        new Thread(() -> {

            Bitmap bitmap = downloadNewsBitmap(finalUrl, articleUrl);

            if (bitmap == null) {

                return;

            }

            // The bitmap is cached even if the view is gone by now, so a later story with the same
            // photo finds it.
            newsImageCache.put(finalUrl, bitmap);

            activity.runOnUiThread(() -> {

                // Skip stale loads: renderer gone, newer render, detached view or reused view.
                if (destroyed || loadToken != renderToken || target.getParent() == null) {

                    return;

                }

                // String.valueOf guards a null tag; a mismatch means the view was reused for
                // another URL.
                if (!finalUrl.equals(String.valueOf(target.getTag()))) {

                    return;

                }

                // Making the view visible also hides the fallback label or grey box placed
                // underneath it.
                target.setImageBitmap(bitmap);

                target.setVisibility(View.VISIBLE);

            });

        }, "LP-NewsImage-V57").start();

    }

    /**
     * Downloads and decodes one photo, following up to 5 redirects by hand. Any HTTP error,
     * oversize body, low resolution or decode failure returns null; only Errors escape, through
     * sneakyThrow.
     */
    private Bitmap downloadNewsBitmap(String imageUrl, String articleUrl) {

        try {

            if (imageUrl == null || imageUrl.trim().isEmpty()) {

                return null;

            }

            String current = imageUrl.trim();

            if (current.startsWith("//")) {

                current = "https:" + current;

            }

            // Redirects are followed by hand, at most 5 hops.
            for (int redirects = 0; redirects < 5; redirects++) {

                // One connection per hop, always disconnected in the finally block, including on
                // redirect and early return.
                HttpURLConnection connection = null;

                try {

                    URL url = new URL(current);

                    connection = (HttpURLConnection) url.openConnection();

                    connection.setConnectTimeout(6500);

                    connection.setReadTimeout(10000);

                    // Redirects are handled here, so the headers and Referer are sent on every
                    // hop, including an http-to-https redirect that HttpURLConnection would not
                    // follow by itself.
                    connection.setInstanceFollowRedirects(false);

                    connection.setUseCaches(true);

                    connection.setRequestProperty(

                            "User-Agent",

                            "Mozilla/5.0 (Linux; Android 13; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

                    );

                    connection.setRequestProperty("Accept", "image/jpeg,image/png,image/*;q=0.8,*/*;q=0.3");

                    connection.setRequestProperty("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.7");

                    connection.setRequestProperty("Connection", "close");

                    // Sent only when the article URL is known.
                    if (articleUrl != null && !articleUrl.trim().isEmpty()) {

                        connection.setRequestProperty("Referer", articleUrl.trim());

                    }

                    int status = connection.getResponseCode();

                    if (status >= 300 && status < 400) {

                        String location = connection.getHeaderField("Location");

                        if (location == null || location.trim().isEmpty()) {

                            return null;

                        }

                        // Location may be relative, so it is resolved against the current URL
                        // before the next hop.
                        current = new URL(url, location.trim()).toString();

                        continue;

                    }

                    if (status < 200 || status >= 300) {

                        Log.w(TAG, "Notícias V5.7: foto HTTP " + status + " | host=" + url.getHost());

                        return null;

                    }

                    String contentType = connection.getContentType();

                    int contentLength = connection.getContentLength();

                    // A length of −1 means unknown and passes this check; the stream loop below
                    // enforces the same 12 MiB limit while reading.
                    if (contentLength > 12 * 1024 * 1024) {

                        Log.w(TAG, "Notícias V5.7: foto ignorada por tamanho excessivo | " + contentLength);

                        return null;

                    }

                    try (InputStream in = connection.getInputStream();

                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {

                        byte[] buffer = new byte[16384];

                        int read;

                        int total = 0;

                        while ((read = in.read(buffer)) != -1) {

                            total += read;

                            // Stops as soon as the running total passes 12 MiB, so an unbounded
                            // stream cannot grow the buffer further.
                            if (total > 12 * 1024 * 1024) {

                                return null;

                            }

                            out.write(buffer, 0, read);

                        }

                        byte[] bytes = out.toByteArray();

                        Bitmap bitmap = decodeNewsBitmap(bytes);

                        // Photos under 960x500 after decoding are rejected and freed: 1200x480
                        // fails on height, 1280x720 passes.
                        if (bitmap != null && (bitmap.getWidth() < 960 || bitmap.getHeight() < 500)) {
                            Log.w(TAG, "Notícias HD Guard: foto rejeitada por baixa resolução | " + bitmap.getWidth() + "x" + bitmap.getHeight());
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            bitmap = null;
                        }

                        if (bitmap == null) {

                            Log.w(TAG, "Notícias V5.7: BitmapFactory não decodificou | type=" + contentType + " | bytes=" + bytes.length + " | host=" + url.getHost());

                            return null;

                        }

                        Log.i(TAG, "Notícias V5.7: foto OK | " + bitmap.getWidth() + "x" + bitmap.getHeight() + " | host=" + url.getHost());

                        return bitmap;

                    }

                } catch (Exception e) {

                    Log.w(TAG, "Notícias V5.7: falha ao baixar foto | host=" + newsHost(current) + " | " + e.getClass().getSimpleName());

                    return null;

                } finally {

                    if (connection != null) {

                        connection.disconnect();

                    }

                }

            }

            // Reached only after 5 redirect hops without a final image.
            return null;

        } catch (Throwable thrown) {

            // The per-hop catch takes only Exceptions, so an Error raised while downloading
            // reaches here and is rethrown unchanged.
            throw sneakyThrow(thrown);

        }

    }

    /**
     * Decodes with downsampling and the RGB_565 format to limit memory. Empty input, unreadable
     * headers, decode failure or running out of memory all return null.
     */
    private Bitmap decodeNewsBitmap(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {

            return null;

        }

        try {

            BitmapFactory.Options bounds = new BitmapFactory.Options();

            // The first pass reads only the dimensions, without allocating pixels.
            bounds.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.w(TAG, "Noticias SafeBitmap: dimensoes invalidas");
                return null;
            }

            // Halve the sample size while the result stays at least 1280x720.
            int sampleSize = 1;
            // Doubles the sample size while the result stays at least 1280x720. 4000x3000 gives
            // sample 2, decoding to 2000x1500; 1920x1080 stays at 1, because 960 is under 1280.
            while ((bounds.outWidth / (sampleSize * 2)) >= 1280 && (bounds.outHeight / (sampleSize * 2)) >= 720) {
                sampleSize *= 2;
            }

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = Math.max(1, sampleSize);
            // RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha; dithering softens
            // its banding.
            decode.inPreferredConfig = Bitmap.Config.RGB_565;
            decode.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (bitmap == null) {
                Log.w(TAG, "Noticias SafeBitmap: decode retornou null | " + bounds.outWidth + "x" + bounds.outHeight + " | sample=" + sampleSize);
                return null;
            }

            Log.i(TAG, "Noticias SafeBitmap: OK | original=" + bounds.outWidth + "x" + bounds.outHeight + " | final=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " | sample=" + sampleSize);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Noticias SafeBitmap: memoria insuficiente; materia descartada");
            return null;
        } catch (Throwable e) {
            Log.w(TAG, "Noticias SafeBitmap: falha " + e.getClass().getSimpleName());
            return null;
        }

    }

    /**
     * Joins the trimmed, non-empty values with commas: ["g1", " ", "x"] gives "g1,x". A null,
     * empty or all-blank array gives fallback.
     */
    private String jsonArrayCsv(JSONArray array, String fallback) {

        if (array == null || array.length() == 0) {

            return fallback;

        }

        StringBuilder out = new StringBuilder();

        for (int i = 0; i < array.length(); i++) {

            String value = array.optString(i, "").trim();

            if (value.isEmpty()) continue;

            if (out.length() > 0) out.append(',');

            out.append(value);

        }

        return out.length() > 0 ? out.toString() : fallback;

    }

    // Relança o Throwable sem alterá-lo; o tipo genérico dispensa declarar exceções checadas.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


    /**
     * Adds an invisible root for this render, then tries the ClimaTelaView screen. Only if that
     * throws does it build the portrait, 16:9 or generic row layout.
     */
    private void renderWeather(ElraRexApiClient.SavedSequenceItem item, long token) {
        JSONObject config = parseObject(item.widgetConfigJson);
        ResponsiveSpec spec = responsiveSpec();
        Log.d(TAG, "Clima V5.3 Multiformato: profile="
                + (spec.portrait ? "vertical_9_16" : spec.square ? "quadrado_1_1" : spec.ultrawide ? "ultrawide_21_9" : spec.landscape16x9 ? "horizontal_16_9" : "personalizado_led")
                + ", logical=" + spec.width + "x" + spec.height
                + ", ratio=" + String.format(Locale.US, "%.2f", spec.ratio)
                + ", cards=4, antiDistortion=true, sharedPremium=true");

        FrameLayout weatherRoot = new FrameLayout(activity);
        // The root stays invisible until data has been applied, so placeholder text is never
        // shown.
        weatherRoot.setVisibility(View.INVISIBLE);
        weatherAntiFlashRoot = weatherRoot;
        weatherAntiFlashPrepared = false;
        weatherRoot.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        overlay.addView(weatherRoot);

        // renderWeatherClimaNova returns true unless building its view throws, so the layouts
        // below are a fallback.
        if (renderWeatherClimaNova(weatherRoot, config, token)) return;

        if (spec.portrait) {
            renderWeatherPortraitFullHeight(weatherRoot, config, true, spec, token);
            return;
        }

        if (spec.landscape16x9) {
            renderWeatherLandscape16x9Premium(weatherRoot, config, true, spec, token);
            return;
        }

        // Generic layout for square, ultrawide and other ratios: an info column on the left, art
        // on the right, and a forecast strip along the bottom.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(spec.portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // With a weight sum of 100 the weights read as percentages: square 55/45, ultrawide 52/48,
        // others 58/42.
        row.setWeightSum(100f);
        float leftPad = spec.portrait ? 7.2f : spec.square ? 6.0f : spec.ultrawide ? 5.0f : 4.8f;
        float rightPad = spec.portrait ? 7.2f : spec.square ? 5.5f : spec.ultrawide ? 4.2f : 3.75f;
        float topPad = spec.portrait ? 6.2f : spec.square ? 6.0f : spec.ultrawide ? 3.5f : 5.0f;
        // The large bottom padding keeps the row's content clear of the forecast strip, which is a
        // separate child of the root anchored to the bottom.
        float bottomPad = spec.portrait ? 29.0f : spec.square ? 25.0f : spec.ultrawide ? 17.0f : 18.0f;
        row.setPadding(pctW(spec, leftPad), pctH(spec, topPad), pctW(spec, rightPad), pctH(spec, bottomPad));
        weatherRoot.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity((spec.portrait ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);
        row.addView(left, new LinearLayout.LayoutParams(
                spec.portrait ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                spec.portrait ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                spec.portrait ? 54f : spec.ultrawide ? 52f : spec.square ? 55f : 58f
        ));

        int leftGravity = spec.portrait ? Gravity.CENTER : Gravity.START;
        TextView location = textView(Color.rgb(100, 119, 138), responsiveSp(16f, spec, 1f, 0.98f, 1.02f), 600);
        location.setText("LOCALIZAÇÃO ATUAL");
        location.setGravity(leftGravity);
        location.setSingleLine(true);
        left.addView(location, fullWrap());

        TextView city = textView(Color.rgb(37, 52, 68), responsiveSp(36f, spec, 1.02f, 0.98f, 1.02f), 600);
        city.setGravity(leftGravity);
        city.setMaxLines(2);
        LinearLayout.LayoutParams cityLp = fullWrap();
        cityLp.topMargin = pctH(spec, 0.90f);
        left.addView(city, cityLp);

        TextView locationMeta = textView(Color.rgb(100, 119, 138), responsiveSp(18f, spec, 1.02f, 0.98f, 1.02f), 500);
        locationMeta.setGravity(leftGravity);
        locationMeta.setSingleLine(true);
        LinearLayout.LayoutParams locLp = fullWrap();
        locLp.topMargin = pctH(spec, 0.35f);
        left.addView(locationMeta, locLp);

        TextView temp = textView(Color.rgb(37, 52, 68), responsiveSp(116f, spec, 0.94f, 0.92f, 1.05f), 500);
        temp.setGravity(leftGravity);
        LinearLayout.LayoutParams tempLp = fullWrap();
        tempLp.topMargin = pctH(spec, spec.portrait ? 1.40f : 1.85f);
        left.addView(temp, tempLp);

        TextView condition = textView(Color.rgb(37, 52, 68), responsiveSp(30f, spec, 1.02f, 0.98f, 1.03f), 600);
        condition.setGravity(leftGravity);
        left.addView(condition, fullWrap());

        TextView details = textView(Color.rgb(100, 119, 138), responsiveSp(22f, spec, 1.02f, 0.98f, 1.02f), 400);
        details.setGravity(leftGravity);
        LinearLayout.LayoutParams detailLp = fullWrap();
        detailLp.topMargin = pctH(spec, 0.80f);
        left.addView(details, detailLp);

        TextView note = textView(Color.rgb(100, 119, 138), responsiveSp(21f, spec, 1.00f, 0.96f, 1.02f), 400);
        note.setGravity(leftGravity);
        note.setMaxLines(spec.portrait ? 3 : 2);
        LinearLayout.LayoutParams noteLp = fullWrap();
        noteLp.topMargin = pctH(spec, spec.portrait ? 1.70f : 3.00f);
        left.addView(note, noteLp);

        FrameLayout artHolder = new FrameLayout(activity);
        row.addView(artHolder, new LinearLayout.LayoutParams(
                spec.portrait ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                spec.portrait ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                spec.portrait ? 46f : spec.ultrawide ? 48f : spec.square ? 45f : 42f
        ));

        final WeatherIconView art = new WeatherIconView(activity);
        // Art width is capped by a share of the canvas and floored at 300 dp. At 1280x1024
        // (areaScale ≈ 0.795, density 1): min(410, max(300, 342)) = 342 px wide, 263 px high.
        int artW = spec.portrait
                ? Math.min(pctW(spec, 68f), Math.max(dp(260), Math.round(dp(390) * spec.areaScale)))
                : Math.min(pctW(spec, spec.ultrawide ? 30f : spec.square ? 38f : 32f), Math.max(dp(300), Math.round(dp(spec.ultrawide ? 520 : 430) * spec.areaScale)));
        int artH = Math.round(artW * 0.77f);
        artHolder.addView(art, new FrameLayout.LayoutParams(artW, artH, Gravity.CENTER));

        LinearLayout forecast = new LinearLayout(activity);
        forecast.setOrientation(LinearLayout.HORIZONTAL);
        forecast.setGravity(spec.portrait || spec.square ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
        forecast.setPadding(
                pctW(spec, spec.portrait ? 4.5f : spec.square ? 4.0f : 3.65f),
                pctH(spec, 1.00f),
                pctW(spec, spec.portrait ? 4.5f : spec.square ? 4.0f : 3.65f),
                pctH(spec, spec.portrait ? 3.0f : 1.45f)
        );
        int forecastH = pctH(spec, spec.portrait ? 27.0f : spec.square ? 23.0f : spec.ultrawide ? 16.0f : 17.05f);
        weatherRoot.addView(forecast, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, forecastH, Gravity.BOTTOM));
        forecast.setVisibility(View.VISIBLE);

        // Placeholders from the config; the temperature shows "--°" until data arrives.
        String cityName = firstNonEmpty(config.optString("city", ""), "São Paulo");
        String uf = firstNonEmpty(config.optString("uf", ""), "SP");
        city.setText(cityName);
        locationMeta.setText(buildLocationMeta(cityName, uf));
        temp.setText("--°");
        condition.setText(Tr.t(activity, "Atualizando clima"));
        details.setText("");
        note.setText("");
        art.setCondition("cloudy");

        // Cached or embedded data is shown at once, adjusted for day or night by
        // prepareProvisionalWeatherData.
        JSONObject cached = selectInitialWeatherData(config);
        boolean hasCache = cached != null;
        if (hasCache) {
            applyWeatherData(config, prepareProvisionalWeatherData(cached), location, city, locationMeta, temp, condition, details, note, art, forecast);
        }
        // Busca o clima em segundo plano; os dados novos só são aplicados se não havia cache.
        new Thread(new LoadWeatherTask(this, config, token, hasCache, location, city, locationMeta, temp, condition, details, note, art, forecast), "LP-WidgetWeather").start();
    }

    /**
     * Runs on the worker thread. The cache is written whenever a valid result arrives, even when
     * it will not be applied, so the next render starts from it.
     */
    private void loadWeatherInBackground(JSONObject config, long token, boolean hasCache,
                                         TextView location, TextView city, TextView locationMeta,
                                         TextView temp, TextView condition, TextView details,
                                         TextView note, WeatherIconView art, LinearLayout forecast) {
        JSONObject fullWeather = fetchWeather(config);
        if (fullWeather == null || !fullWeather.optBoolean("ok", false)) return;
        writeWeatherCache(config, fullWeather);
        activity.runOnUiThread(new ApplyWeatherTask(this, token, hasCache, config, fullWeather, location, city, locationMeta, temp, condition, details, note, art, forecast));
    }

    /**
     * Runs on the UI thread and drops the result after destroy, after a newer render, or once the
     * overlay is hidden.
     */
    private void applyWeatherOnUi(long token, boolean hasCache, JSONObject config, JSONObject fullWeather,
                                  TextView location, TextView city, TextView locationMeta,
                                  TextView temp, TextView condition, TextView details,
                                  TextView note, WeatherIconView art, LinearLayout forecast) {
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (hasCache) return;
        applyWeatherData(config, fullWeather, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }

    /**
     * 16:9 layout: an info block top-left at 40% width, art top-right, and four forecast cards
     * across 89.6% of the width at the bottom.
     */
    private void renderWeatherLandscape16x9Premium(FrameLayout weatherRoot, JSONObject config, boolean onlineWeather, ResponsiveSpec spec, long token) {
        Log.d(TAG, "Clima V5.5 horizontal 16:9: cards=4, left=5.2%, right=5.2%, groupW=89.6%, gaps=3.20%, cardsHeight=+10%, stars=5, antiFlash=true");

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // With online data the info block is 69% of the height, leaving room for the forecast row
        // below.
        FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(pctW(spec, 40.0f), pctH(spec, onlineWeather ? 69.0f : 88.0f), Gravity.TOP | Gravity.START);
        infoLp.leftMargin = pctW(spec, 5.2f);
        infoLp.topMargin = pctH(spec, onlineWeather ? 3.5f : 6.0f);
        weatherRoot.addView(info, infoLp);

        TextView location = textView(Color.rgb(100, 119, 138), responsiveSp(17f, spec, 1.00f, 1.0f, 1.0f), 600);
        location.setText("LOCALIZAÇÃO ATUAL");
        location.setGravity(Gravity.START);
        location.setSingleLine(true);
        info.addView(location, fullWrap());

        TextView city = textView(Color.rgb(37, 52, 68), responsiveSp(40f, spec, 1.00f, 1.0f, 1.0f), 600);
        city.setGravity(Gravity.START);
        city.setMaxLines(2);
        LinearLayout.LayoutParams cityLp = fullWrap();
        cityLp.topMargin = pctH(spec, 0.75f);
        info.addView(city, cityLp);

        TextView locationMeta = textView(Color.rgb(100, 119, 138), responsiveSp(19f, spec, 1.00f, 1.0f, 1.0f), 500);
        locationMeta.setGravity(Gravity.START);
        locationMeta.setSingleLine(true);
        LinearLayout.LayoutParams locLp = fullWrap();
        locLp.topMargin = pctH(spec, 0.25f);
        info.addView(locationMeta, locLp);

        TextView temp = textView(Color.rgb(37, 52, 68), responsiveSp(92f, spec, 1.0f, 1.0f, 1.0f), 500);
        temp.setGravity(Gravity.START);
        LinearLayout.LayoutParams tempLp = fullWrap();
        tempLp.topMargin = pctH(spec, onlineWeather ? 0.80f : 1.00f);
        info.addView(temp, tempLp);

        TextView condition = textView(Color.rgb(37, 52, 68), responsiveSp(25f, spec, 1.0f, 1.0f, 1.0f), 600);
        condition.setGravity(Gravity.START);
        info.addView(condition, fullWrap());

        TextView details = textView(Color.rgb(100, 119, 138), responsiveSp(18.5f, spec, 1.0f, 1.0f, 1.0f), 400);
        details.setGravity(Gravity.START);
        LinearLayout.LayoutParams detailLp = fullWrap();
        detailLp.topMargin = pctH(spec, 0.45f);
        info.addView(details, detailLp);

        TextView note = textView(Color.rgb(100, 119, 138), responsiveSp(17f, spec, 1.0f, 1.0f, 1.0f), 400);
        note.setGravity(Gravity.START);
        note.setMaxLines(2);
        note.setLineSpacing(0f, 1.18f);
        LinearLayout.LayoutParams noteLp = fullWrap();
        noteLp.topMargin = pctH(spec, onlineWeather ? 1.20f : 1.80f);
        info.addView(note, noteLp);

        FrameLayout art = new FrameLayout(activity);
        FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(pctW(spec, 52.5f), pctH(spec, onlineWeather ? 72.0f : 88.0f), Gravity.TOP | Gravity.END);
        artLp.rightMargin = pctW(spec, 1.5f);
        artLp.topMargin = pctH(spec, onlineWeather ? 3.0f : 5.0f);
        weatherRoot.addView(art, artLp);

        final WeatherIconView icon = new WeatherIconView(activity);
        int artMaxByHeight = Math.round(pctH(spec, onlineWeather ? 58.0f : 68.0f) / 0.77f);
        int artMaxByWidth = pctW(spec, 42.0f);
        // A arte é ampliada em 20% sobre o menor dos limites, sem passar de 50,5% da largura.
        int artW = Math.round(Math.min(artMaxByWidth, artMaxByHeight) * 1.20f);
        // Art is limited by height and width and then enlarged by 20%. At 1920x1080: min(806, 813)
        // × 1.2 ≈ 967 px wide, under the 970 px cap, and 745 px high.
        artW = Math.min(pctW(spec, 50.5f), artW);
        int artH = Math.round(artW * 0.77f);
        art.addView(icon, new FrameLayout.LayoutParams(artW, artH, Gravity.CENTER));

        LinearLayout forecast = new LinearLayout(activity);
        forecast.setOrientation(LinearLayout.HORIZONTAL);
        forecast.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // 89.6% wide with a 5.2% left margin leaves 5.2% on the right as well, so the card row is
        // centered.
        FrameLayout.LayoutParams forecastLp = new FrameLayout.LayoutParams(
                pctW(spec, 89.6f), pctH(spec, 25.2f), Gravity.BOTTOM | Gravity.START);
        forecastLp.leftMargin = pctW(spec, 5.2f);
        forecastLp.bottomMargin = pctH(spec, 1.35f);
        forecast.setPadding(0, pctH(spec, 0.35f), 0, pctH(spec, 0.35f));
        weatherRoot.addView(forecast, forecastLp);
        forecast.setVisibility(View.VISIBLE);

        String cityName = firstNonEmpty(config.optString("city", ""), "São Paulo");
        String uf = firstNonEmpty(config.optString("uf", ""), "SP");
        city.setText(cityName);
        locationMeta.setText(buildLocationMeta(cityName, uf));
        temp.setText("--°");
        condition.setText(Tr.t(activity, "Atualizando clima"));
        details.setText("");
        note.setText("");
        icon.setCondition("cloudy");

        JSONObject cached = selectInitialWeatherData(config);
        boolean hasCache = cached != null;
        if (hasCache) {
            applyWeatherData(config, prepareProvisionalWeatherData(cached), location, city, locationMeta, temp, condition, details, note, icon, forecast);
        }

        new Thread(new LoadLandscapeWeatherTask(this, config, token, hasCache, location, city, locationMeta, temp, condition, details, note, icon, forecast), "LP-WidgetWeather-Horizontal169").start();
    }

    /**
     * Worker-thread side of the 16:9 layout: same fetch, cache write and hand-off as the generic
     * layout.
     */
    private void loadLandscapeWeatherInBackground(JSONObject config, long token, boolean hasCache,
                                                  TextView location, TextView city, TextView locationMeta,
                                                  TextView temp, TextView condition, TextView details,
                                                  TextView note, WeatherIconView icon, LinearLayout forecast) {
        JSONObject fullWeather = fetchWeather(config);
        if (fullWeather == null || !fullWeather.optBoolean("ok", false)) return;
        writeWeatherCache(config, fullWeather);
        activity.runOnUiThread(new ApplyLandscapeWeatherTask(this, token, hasCache, config, fullWeather, location, city, locationMeta, temp, condition, details, note, icon, forecast));
    }

    /**
     * UI-thread side of the 16:9 layout, with the same token, visibility and cache checks.
     */
    private void applyLandscapeWeatherOnUi(long token, boolean hasCache, JSONObject config, JSONObject fullWeather,
                                           TextView location, TextView city, TextView locationMeta,
                                           TextView temp, TextView condition, TextView details,
                                           TextView note, WeatherIconView icon, LinearLayout forecast) {
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (hasCache) return;
        applyWeatherData(config, fullWeather, location, city, locationMeta, temp, condition, details, note, icon, forecast);
    }

    /**
     * Portrait layout: location top-left, temperature and condition top-right, a centered note,
     * large art in the middle and a forecast strip at the bottom.
     */
    private void renderWeatherPortraitFullHeight(FrameLayout weatherRoot, JSONObject config, boolean onlineWeather, ResponsiveSpec spec, long token) {
        Log.d(TAG, "Clima V5.3 vertical 9:16: full-canvas=profile, responsive=true, height=100%, artWidth=80%, forecastBottom=true, cards=4, sharedPremium=true");

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.START);
        // The two top blocks take 50% and 39% of the width with side margins of 6% and 5.5%.
        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(pctW(spec, 50.0f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        leftLp.leftMargin = pctW(spec, 6.0f);
        leftLp.topMargin = pctH(spec, 5.0f);
        weatherRoot.addView(info, leftLp);

        TextView location = textView(Color.rgb(100, 119, 138), responsiveSp(17f, spec, 1.04f, 1.0f, 1.0f), 600);
        location.setText("LOCALIZAÇÃO ATUAL");
        location.setGravity(Gravity.START);
        location.setSingleLine(true);
        info.addView(location, fullWrap());

        TextView city = textView(Color.rgb(37, 52, 68), responsiveSp(34f, spec, 1.02f, 1.0f, 1.0f), 600);
        city.setGravity(Gravity.START);
        city.setMaxLines(2);
        LinearLayout.LayoutParams cityLp = fullWrap();
        cityLp.topMargin = pctH(spec, 0.80f);
        info.addView(city, cityLp);

        TextView locationMeta = textView(Color.rgb(100, 119, 138), responsiveSp(18f, spec, 1.00f, 1.0f, 1.0f), 500);
        locationMeta.setGravity(Gravity.START);
        locationMeta.setSingleLine(true);
        LinearLayout.LayoutParams locLp = fullWrap();
        locLp.topMargin = pctH(spec, 0.35f);
        info.addView(locationMeta, locLp);

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(pctW(spec, 39.0f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        rightLp.rightMargin = pctW(spec, 5.5f);
        rightLp.topMargin = pctH(spec, 3.8f);
        weatherRoot.addView(right, rightLp);

        TextView temp = textView(Color.rgb(37, 52, 68), responsiveSp(112f, spec, 0.96f, 1.0f, 1.0f), 500);
        temp.setGravity(Gravity.END);
        temp.setSingleLine(true);
        right.addView(temp, fullWrap());

        TextView condition = textView(Color.rgb(37, 52, 68), responsiveSp(30f, spec, 1.0f, 1.0f, 1.0f), 600);
        condition.setGravity(Gravity.END);
        condition.setMaxLines(2);
        right.addView(condition, fullWrap());

        TextView details = textView(Color.rgb(100, 119, 138), responsiveSp(21f, spec, 1.0f, 1.0f, 1.0f), 400);
        details.setGravity(Gravity.END);
        LinearLayout.LayoutParams dLp = fullWrap();
        dLp.topMargin = pctH(spec, 0.55f);
        right.addView(details, dLp);

        TextView note = textView(Color.rgb(100, 119, 138), responsiveSp(19f, spec, 1.0f, 1.0f, 1.0f), 400);
        note.setGravity(Gravity.CENTER);
        note.setMaxLines(2);
        FrameLayout.LayoutParams noteLp = new FrameLayout.LayoutParams(pctW(spec, 90.0f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The note sits 21.5% down, between the top blocks and the art.
        noteLp.topMargin = pctH(spec, 21.5f);
        weatherRoot.addView(note, noteLp);

        FrameLayout artHolder = new FrameLayout(activity);
        FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pctH(spec, onlineWeather ? 49.0f : 60.0f), Gravity.TOP);
        // The art area starts 28.5% down and is 49% of the height tall with online data.
        artLp.topMargin = pctH(spec, 28.5f);
        weatherRoot.addView(artHolder, artLp);

        WeatherIconView art = new WeatherIconView(activity);
        int artW = pctW(spec, 80.0f);
        // At 1080x1920 the art is 864 px wide and min(845, 907) = 845 px tall.
        int artH = Math.min(pctH(spec, onlineWeather ? 44.0f : 55.0f), Math.round(artW * 1.05f));
        artHolder.addView(art, new FrameLayout.LayoutParams(artW, artH, Gravity.CENTER));

        LinearLayout forecast = new LinearLayout(activity);
        forecast.setOrientation(LinearLayout.HORIZONTAL);
        forecast.setGravity(Gravity.CENTER);
        // The forecast strip takes the bottom 21.5%, which is the height renderForecastCards reads
        // as its bar height.
        FrameLayout.LayoutParams forecastLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pctH(spec, 21.5f), Gravity.BOTTOM);
        forecast.setPadding(pctW(spec, 4.0f), pctH(spec, 0.70f), pctW(spec, 4.0f), pctH(spec, 1.70f));
        weatherRoot.addView(forecast, forecastLp);
        forecast.setVisibility(onlineWeather ? View.VISIBLE : View.GONE);

        String cityName = firstNonEmpty(config.optString("city", ""), "São Paulo");
        String uf = firstNonEmpty(config.optString("uf", ""), "SP");
        city.setText(cityName);
        locationMeta.setText(buildLocationMeta(cityName, uf));
        temp.setText("--°");
        condition.setText(Tr.t(activity, "Atualizando clima"));
        details.setText("");
        note.setText("");
        art.setCondition("cloudy");

        JSONObject cached = selectInitialWeatherData(config);
        boolean hasCache = cached != null;
        if (hasCache) {
            applyWeatherData(config, prepareProvisionalWeatherData(cached), location, city, locationMeta, temp, condition, details, note, art, forecast);
        }

        new Thread(new LoadPortraitWeatherTask(this, config, token, hasCache, location, city, locationMeta, temp, condition, details, note, art, forecast), "LP-WidgetWeather-Vertical916").start();
    }

    /**
     * Worker-thread side of the portrait layout.
     */
    private void loadPortraitWeatherInBackground(JSONObject config, long token, boolean hasCache,
                                                 TextView location, TextView city, TextView locationMeta,
                                                 TextView temp, TextView condition, TextView details,
                                                 TextView note, WeatherIconView art, LinearLayout forecast) {
        JSONObject fullWeather = fetchWeather(config);
        if (fullWeather == null || !fullWeather.optBoolean("ok", false)) return;
        writeWeatherCache(config, fullWeather);
        activity.runOnUiThread(new ApplyPortraitWeatherTask(this, token, hasCache, config, fullWeather, location, city, locationMeta, temp, condition, details, note, art, forecast));
    }

    /**
     * UI-thread side of the portrait layout, with the same checks as the others.
     */
    private void applyPortraitWeatherOnUi(long token, boolean hasCache, JSONObject config, JSONObject fullWeather,
                                          TextView location, TextView city, TextView locationMeta,
                                          TextView temp, TextView condition, TextView details,
                                          TextView note, WeatherIconView art, LinearLayout forecast) {
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (hasCache) return;
        applyWeatherData(config, fullWeather, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }

    // Pontos de entrada das tarefas Load*WeatherTask (busca) e Apply*WeatherTask (aplicação na UI).
    static void runLoadWeather(WidgetRenderer renderer, JSONObject config, long token, boolean hasCache, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WeatherIconView art, LinearLayout forecast) {
        renderer.loadWeatherInBackground(config, token, hasCache, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }

    static void runLoadLandscapeWeather(WidgetRenderer renderer, JSONObject config, long token, boolean hasCache, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WeatherIconView art, LinearLayout forecast) {
        renderer.loadLandscapeWeatherInBackground(config, token, hasCache, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }

    static void runLoadPortraitWeather(WidgetRenderer renderer, JSONObject config, long token, boolean hasCache, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WeatherIconView art, LinearLayout forecast) {
        renderer.loadPortraitWeatherInBackground(config, token, hasCache, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }

    static void runApplyWeather(WidgetRenderer renderer, long token, boolean hasCache, JSONObject config, JSONObject fullWeather, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WeatherIconView art, LinearLayout forecast) {
        renderer.applyWeatherOnUi(token, hasCache, config, fullWeather, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }

    static void runApplyLandscapeWeather(WidgetRenderer renderer, long token, boolean hasCache, JSONObject config, JSONObject fullWeather, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WeatherIconView art, LinearLayout forecast) {
        renderer.applyLandscapeWeatherOnUi(token, hasCache, config, fullWeather, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }

    static void runApplyPortraitWeather(WidgetRenderer renderer, long token, boolean hasCache, JSONObject config, JSONObject fullWeather, TextView location, TextView city, TextView locationMeta, TextView temp, TextView condition, TextView details, TextView note, WeatherIconView art, LinearLayout forecast) {
        renderer.applyPortraitWeatherOnUi(token, hasCache, config, fullWeather, location, city, locationMeta, temp, condition, details, note, art, forecast);
    }


    /**
     * Adds a ClimaTelaView, fills it from cache or embedded data when available, and starts a
     * fetch. Returns true unless building the view throws, in which case the caller builds a
     * fallback layout.
     */
    private boolean renderWeatherClimaNova(FrameLayout layout, JSONObject config, long token) {
        try {
            ClimaTelaView climaView = new ClimaTelaView(activity);
            layout.addView(climaView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            JSONObject cachedWeather = selectInitialWeatherData(config);
            boolean hasCache = cachedWeather != null;
            if (hasCache) {
                // Cache com mais de 1h: dia/noite é ajustado pela hora atual.
                long cachedAt = cachedWeather.optLong("_lp_cached_ms", 0L);
                // A cache stamped within the last hour is used as is; an older one, or one without
                // a stamp, has day or night recomputed. Math.abs also treats a stamp in the future
                // as fresh when it is less than an hour away.
                boolean freshCache = cachedAt > 0L && Math.abs(System.currentTimeMillis() - cachedAt) < 3600000L;
                climaView.setWeather(freshCache ? cachedWeather : prepareProvisionalWeatherData(cachedWeather), config);
                // With cached data the root is revealed at once; otherwise it stays invisible
                // until the fetch completes.
                revealClimaNova(layout);
            }

            // Copied into a final local so the lambda can read it.
            final boolean initialShown = hasCache;
            new Thread(() -> {
                JSONObject fresh = fetchWeather(config);
                // A failed or not-ok fetch leaves the view as it is, invisible when there was no
                // cache.
                if (fresh == null || !fresh.optBoolean("ok", false)) return;
                // The stamp goes in before the cache write so the next render can judge freshness.
                // Entries written by the other weather layouts carry no stamp and are always treated
                // as stale here.
                try { fresh.put("_lp_cached_ms", System.currentTimeMillis()); } catch (Exception ignored) {}
                // The stamped result is cached even when it is not shown now.
                writeWeatherCache(config, fresh);
                activity.runOnUiThread(() -> {
                    // Dropped after destroy, after a newer render, or once the overlay is hidden.
                    if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
                    if (initialShown) {
                        // Não reinicia a animação visível. O dado novo vale na próxima apresentação.
                        return;
                    }
                    climaView.setWeather(fresh, config);
                    revealClimaNova(layout);
                });
            }, "LP-WidgetWeather-Nova").start();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Clima novo indisponível; usando tela anterior.", t);
            return false;
        }
    }

    /**
     * Marks the current root as prepared, which makes it eligible for in-place reuse in show, and
     * makes it visible on its next message-loop turn.
     */
    private void revealClimaNova(View weatherRoot) {
        if (weatherAntiFlashRoot == weatherRoot && !weatherAntiFlashPrepared) {
            weatherAntiFlashPrepared = true;
        }
        // Visibility changes only if this root is still the current one, so a late post from an
        // older render cannot reveal a replaced screen.
        weatherRoot.post(() -> {
            if (weatherRoot == weatherAntiFlashRoot) weatherRoot.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Chooses the starting data: cached response or the config's embedded "data", each only when
     * its "ok" is true; null when neither is valid.
     */
    private JSONObject selectInitialWeatherData(JSONObject config) {
        JSONObject cached = readWeatherCache(config);
        JSONObject fresh = config != null ? config.optJSONObject("data") : null;
        boolean cachedOk = cached != null && cached.optBoolean("ok", false);
        boolean freshOk = fresh != null && fresh.optBoolean("ok", false);

        // Com os dois válidos, prefere o mais recente segundo updated_at.
        if (cachedOk && freshOk) {
            // When both are valid the embedded data wins only if both stamps are non-empty and the
            // cache's stamp sorts lower as a string; equal or missing stamps keep the cache.
            String cachedUpdated = cached.optString("updated_at", "").trim();
            String freshUpdated = fresh.optString("updated_at", "").trim();
            if (!cachedUpdated.isEmpty() && !freshUpdated.isEmpty() && cachedUpdated.compareTo(freshUpdated) < 0) {
                return fresh;
            }
            return cached;
        }
        if (cachedOk) return cached;
        if (freshOk) return fresh;
        return null;
    }

    /**
     * Returns a copy with day or night set from the device clock, so old data is not shown with
     * the wrong icon or background. A null source gives null; a failed copy returns the source
     * unchanged.
     */
    private JSONObject prepareProvisionalWeatherData(JSONObject source) {
        if (source == null) return null;
        try {
            // The round trip through text gives a deep copy, so the cached object is not modified.
            JSONObject adjusted = new JSONObject(source.toString());
            int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
            // Night is from 18:00 to 05:59: hour 19 gives is_day 0, hour 10 gives 1.
            boolean isNight = hour < 6 || hour >= 18;
            adjusted.put("is_day", isNight ? 0 : 1);
            String condition = adjusted.optString("condition", "cloudy").trim().toLowerCase(Locale.US);
            // At night a clear, sunny or "day" condition becomes "night"; by day "night" becomes
            // "clear". Any other condition is kept.
            if (isNight && ("clear".equals(condition) || "sunny".equals(condition) || "day".equals(condition))) {
                adjusted.put("condition", "night");
            } else if (!isNight && "night".equals(condition)) {
                adjusted.put("condition", "clear");
            }
            return adjusted;
        } catch (Exception ignored) {
            return source;
        }
    }

    private void fetchAndApplyWeather(
            JSONObject config,
            long token,
            boolean showingCachedWeather,
            TextView labelView,
            TextView locationView,
            TextView metaView,
            TextView currentView,
            TextView conditionView,
            TextView feelsLikeView,
            TextView rangesView,
            WeatherIconView iconView,
            LinearLayout forecastLayout
    ) {
        JSONObject fresh = fetchWeather(config);
        if (fresh == null || !fresh.optBoolean("ok", false)) return;
        writeWeatherCache(config, fresh);
        activity.runOnUiThread(() -> applyWeatherIfCurrent(
                token, showingCachedWeather, config, fresh, labelView, locationView, metaView, currentView,
                conditionView, feelsLikeView, rangesView, iconView, forecastLayout
        ));
    }

    private void applyWeatherIfCurrent(
            long token,
            boolean showingCachedWeather,
            JSONObject config,
            JSONObject freshWeather,
            TextView labelView,
            TextView locationView,
            TextView metaView,
            TextView currentView,
            TextView conditionView,
            TextView feelsLikeView,
            TextView rangesView,
            WeatherIconView iconView,
            LinearLayout forecastLayout
    ) {
        if (destroyed || token != renderToken || overlay.getVisibility() != View.VISIBLE) return;
        if (showingCachedWeather) {
            // Com o cache já exibido, o dado novo fica salvo para a próxima exibição.
            return;
        }
        applyWeatherData(config, freshWeather, labelView, locationView, metaView, currentView, conditionView, feelsLikeView, rangesView, iconView, forecastLayout);
    }

    /**
     * Fills every text view from one weather object, picks the background and contrast colors from
     * the condition and day flag, redraws the forecast cards, and reveals the root the first time
     * data is applied.
     */
    private void applyWeatherData(
            JSONObject config,
            JSONObject weather,
            TextView labelView,
            TextView locationView,
            TextView metaView,
            TextView currentView,
            TextView conditionView,
            TextView feelsLikeView,
            TextView rangesView,
            WeatherIconView iconView,
            LinearLayout forecastLayout
    ) {
        // City and state come from the response first, then the config, then the defaults "São
        // Paulo" and "SP".
        String city = firstNonEmpty(weather.optString("city", ""), firstNonEmpty(config.optString("city", ""), "São Paulo"));
        String uf = firstNonEmpty(weather.optString("uf", ""), firstNonEmpty(config.optString("uf", ""), "SP"));

        locationView.setText(city);
        metaView.setText(buildLocationMeta(city, uf));
        // A missing temperature shows 0°, not a dash.
        currentView.setText(weather.optInt("temperature", 0) + "°");
        conditionView.setText(firstNonEmpty(weather.optString("condition_label", ""), "Clima atual"));
        // Apparent temperature falls back to the temperature, then to 0.
        feelsLikeView.setText("Sensação " + weather.optInt("apparent_temperature", weather.optInt("temperature", 0)) + "°");

        // A null max or min shows a dash. For example max 31, min null, humidity 60 and wind 12
        // give "Máx. 31°    Mín. —    Umidade 60%    Vento 12 km/h".
        rangesView.setText(
                "Máx. " + (weather.isNull("max") ? "—" : weather.optInt("max") + "°")
                + "    Mín. " + (weather.isNull("min") ? "—" : weather.optInt("min") + "°")
                + "    Umidade " + weather.optInt("humidity", 0) + "%"
                + "    Vento " + weather.optInt("wind_speed", 0) + " km/h"
        );

        String condition = weather.optString("condition", "cloudy");
        // An explicit non-null is_day wins; otherwise only the "night" condition counts as night.
        boolean isDay = weather.has("is_day") && !weather.isNull("is_day")
                ? weather.optInt("is_day", 1) != 0
                : !"night".equalsIgnoreCase(condition);
        // O fundo usa "night" fora do dia; o ícone mantém a condição original.
        String backgroundCondition = isDay ? condition : "night";
        // Of the colors weatherBackground returns, only the night color is dark under isDarkColor,
        // so dark text styling appears only for night.
        int backgroundColor = weatherBackground(backgroundCondition);
        boolean darkSurface = isDarkColor(backgroundColor);
        applyWeatherBackground(backgroundCondition);

        int foregroundColor = darkSurface ? Color.WHITE : Color.rgb(37, 52, 68);
        int secondaryColor = darkSurface ? Color.argb(205, 255, 255, 255) : Color.rgb(100, 119, 138);

        labelView.setTextColor(secondaryColor);
        locationView.setTextColor(foregroundColor);
        metaView.setTextColor(secondaryColor);
        currentView.setTextColor(foregroundColor);
        conditionView.setTextColor(darkSurface ? Color.argb(235, 255, 255, 255) : Color.rgb(79, 97, 114));
        feelsLikeView.setTextColor(secondaryColor);
        rangesView.setTextColor(secondaryColor);

        // The icon gets both the surface flag and the original condition, so a sunny forecast at
        // night keeps its sun while the surface turns dark.
        iconView.setDarkSurface(darkSurface);
        iconView.setCondition(condition);

        forecastLayout.setVisibility(View.VISIBLE);
        // A fresh spec is computed, so the card sizes use the current canvas.
        renderForecastCards(weather.optJSONArray("forecast"), forecastLayout, darkSurface, responsiveSpec());

        // The reveal is posted once per root; later calls on the same root do not post again.
        View antiFlashRoot = weatherAntiFlashRoot;
        if (antiFlashRoot != null && !weatherAntiFlashPrepared) {
            weatherAntiFlashPrepared = true;
            antiFlashRoot.post(() -> {
                if (antiFlashRoot == weatherAntiFlashRoot) antiFlashRoot.setVisibility(View.VISIBLE);
            });
        }
    }


    /**
     * Builds up to 4 cards, each showing a day label, icon and maximum temperature. Card width and
     * height depend on the profile and the strip height; an empty or null forecast hides the
     * strip.
     */
    private void renderForecastCards(JSONArray forecast, LinearLayout forecastLayout, boolean darkSurface, ResponsiveSpec spec) {
        forecastLayout.removeAllViews();
        if (forecast == null || forecast.length() == 0) {
            forecastLayout.setVisibility(View.GONE);
            return;
        }

        int availableCards = Math.min(4, forecast.length());

        // Altura da faixa: a dos parâmetros do layout, com piso responsivo.
        ViewGroup.LayoutParams forecastParams = forecastLayout.getLayoutParams();
        // The strip's layout height is used when it is a fixed value; MATCH_PARENT (−1) or
        // WRAP_CONTENT (−2) fall to the 16% floor.
        int fromParams = forecastParams == null ? 0 : forecastParams.height;
        int barHeight = Math.max(fromParams, pctH(spec, 16));
        int gap = pctW(spec, spec.portrait ? 1.4f : (spec.square ? 1.2f : 0.84f));
        int cardWidth;
        // Portrait at 1080 px wide: gap 15 px, available 983 px, so each card is (983 − 45) / 4 =
        // 234 px, not below 96 dp.
        if (spec.portrait || spec.square) {
            int available = pctW(spec, spec.portrait ? 91f : 92f);
            cardWidth = Math.max(dp(96), (available - gap * (availableCards - 1)) / availableCards);
        } else if (spec.ultrawide) {
            cardWidth = Math.max(dp(130), Math.round(dp(153) * spec.areaScale * 1.05f));
        } else if (spec.landscape16x9) {
            // 16:9 at 1920 px wide: available 1720 px, gap 61 px, so each card is (1720 − 183) / 4
            // = 384 px.
            int available = pctW(spec, 89.6f);
            gap = pctW(spec, 3.2f);
            cardWidth = Math.max(dp(150), (available - gap * (availableCards - 1)) / availableCards);
        } else {
            cardWidth = Math.max(dp(118), Math.round(dp(153) * spec.areaScale));
        }
        int cardHeight;
        if (spec.portrait) {
            cardHeight = Math.round(barHeight * 0.74f);
            cardHeight = Math.min(cardHeight, Math.round(cardWidth * 1.12f));
        } else if (spec.landscape16x9) {
            // 16:9 card height is min(21% height, 60% width): at 1080 px high, min(227, 230) = 227
            // px.
            cardHeight = Math.min(pctH(spec, 21f), Math.round(cardWidth * 0.60f));
        } else {
            // Other profiles use 78% of the bar height, capped at 1.02 × the card width.
            cardHeight = Math.round(barHeight * 0.78f);
            cardHeight = Math.min(cardHeight, Math.round(cardWidth * 1.02f));
        }

        for (int i = 0; i < availableCards; i++) {
            JSONObject day = forecast.optJSONObject(i);
            // A non-object entry leaves a gap in the count, so fewer than 4 cards may appear.
            if (day == null) continue;

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(
                    Math.max(dp(6), Math.round(cardWidth * 0.075f)),
                    Math.max(dp(5), Math.round(cardHeight * 0.060f)),
                    Math.max(dp(6), Math.round(cardWidth * 0.075f)),
                    Math.max(dp(5), Math.round(cardHeight * 0.060f))
            );

            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setCornerRadius(Math.max(dp(12), Math.round(cardWidth * 0.12f)));
            if (darkSurface) {
                // In 16:9 the first card, today, gets a stronger fill and stroke than the others.
                cardBackground.setColor(Color.argb(spec.landscape16x9 && i == 0 ? 39 : 27, 255, 255, 255));
                cardBackground.setStroke(dp(1), Color.argb(spec.landscape16x9 && i == 0 ? 48 : 28, 255, 255, 255));
            } else {
                cardBackground.setColor(Color.argb(spec.landscape16x9 && i == 0 ? 178 : 150, 255, 255, 255));
                cardBackground.setStroke(dp(1), Color.argb(spec.landscape16x9 && i == 0 ? 36 : 22, 44, 63, 82));
            }
            card.setBackground(cardBackground);

            int dayColor = darkSurface ? Color.WHITE : Color.rgb(52, 69, 86);
            int labelColor = darkSurface ? Color.argb(190, 255, 255, 255) : Color.rgb(102, 119, 135);

            TextView dayView = textView(labelColor, responsiveSp(16, spec, 0.96f, 0.96f, 1.00f), 500);
            dayView.setText(weatherDayLabel(day.optString("date", ""), i));
            dayView.setGravity(Gravity.CENTER);
            card.addView(dayView, fullWrap());

            WeatherIconView icon = new WeatherIconView(activity);
            icon.setCompactForecast(true);
            icon.setDarkSurface(darkSurface);
            icon.setCondition(day.optString("condition", "cloudy"));
            // Ícone proporcional à largura do card, limitado pela altura do card.
            int iconWidth = Math.max(dp(54), Math.round(cardWidth * (spec.landscape16x9 ? 0.32f : 0.45f)));
            // The icon keeps a 0.77 height-to-width ratio and is capped at 54% of the card height.
            // A 384x227 card gives a 123 px wide icon, 95 px high, under the 123 px cap.
            int iconHeight = Math.max(dp(42), Math.round(iconWidth * 0.77f));
            int maxIconHeight = Math.round(cardHeight * 0.54f);
            if (iconHeight > maxIconHeight) {
                iconHeight = maxIconHeight;
                iconWidth = Math.round(iconHeight / 0.77f);
            }
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
            iconParams.topMargin = Math.max(dp(2), Math.round(cardHeight * 0.025f));
            card.addView(icon, iconParams);

            TextView maxView = textView(dayColor, responsiveSp(24, spec, 0.96f, 0.96f, 1.00f), 600);
            maxView.setText(day.isNull("max") ? "—" : day.optInt("max") + "°");
            maxView.setGravity(Gravity.CENTER);
            card.addView(maxView, fullWrap());

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    cardWidth,
                    cardHeight
            );
            // Espaçamento apenas entre os cards.
            if (i > 0) cardParams.leftMargin = gap;
            forecastLayout.addView(card, cardParams);
        }

    }

    /**
     * Index 0 is always "HOJE". Other days show the pt-BR short weekday without dots, upper-cased,
     * so "seg." becomes "SEG"; an unparseable date gives "DIA".
     */
    private String weatherDayLabel(String isoDate, int index) {
        if (index == 0) return "HOJE";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("EEE", new Locale("pt", "BR"));
            Date date = in.parse(isoDate);
            if (date != null) {
                return out.format(date).replace(".", "").toUpperCase(new Locale("pt", "BR"));
            }
        } catch (Exception ignored) {
        }
        return "DIA";
    }

    /**
     * Paints a top-left to bottom-right gradient for the condition, replacing any background an
     * earlier widget set on the overlay.
     */
    private void applyWeatherBackground(String condition) {
        String c = condition == null ? "cloudy" : condition.trim().toLowerCase(Locale.US);
        int[] colors;
        if ("sunny".equals(c)) {
            colors = new int[]{Color.rgb(255, 246, 218), Color.rgb(228, 243, 255)};
        } else if ("partly-cloudy".equals(c)) {
            colors = new int[]{Color.rgb(222, 240, 252), Color.rgb(246, 249, 252)};
        } else if ("rain".equals(c)) {
            colors = new int[]{Color.rgb(218, 230, 242), Color.rgb(240, 245, 249)};
        } else if ("storm".equals(c)) {
            colors = new int[]{Color.rgb(197, 210, 224), Color.rgb(228, 235, 242)};
        } else if ("night".equals(c)) {
            colors = new int[]{Color.rgb(24, 46, 70), Color.rgb(8, 22, 39)};
        } else if ("fog".equals(c)) {
            colors = new int[]{Color.rgb(230, 235, 239), Color.rgb(247, 249, 250)};
        } else if ("wind".equals(c)) {
            colors = new int[]{Color.rgb(226, 243, 245), Color.rgb(244, 249, 249)};
        } else {
            colors = new int[]{Color.rgb(228, 237, 245), Color.rgb(246, 248, 250)};
        }

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        background.setDither(true);
        overlay.setBackground(background);
    }

    /**
     * A single representative color per condition, used only to choose text and card contrast,
     * matched to the gradient of applyWeatherBackground.
     */
    private int weatherBackground(String condition) {
        String c = condition == null ? "cloudy" : condition.trim().toLowerCase(Locale.US);
        if ("sunny".equals(c)) return Color.rgb(255, 247, 223);
        if ("partly-cloudy".equals(c)) return Color.rgb(232, 245, 255);
        if ("rain".equals(c)) return Color.rgb(231, 238, 245);
        if ("storm".equals(c)) return Color.rgb(223, 229, 236);
        if ("night".equals(c)) return Color.rgb(21, 40, 61);
        if ("fog".equals(c)) return Color.rgb(239, 242, 244);
        if ("wind".equals(c)) return Color.rgb(237, 247, 248);
        return Color.rgb(238, 241, 244);
    }

    /**
     * POSTs location, language and units and returns the parsed JSON, or null on any HTTP error,
     * empty body or exception; callers also require "ok" true.
     */
    private JSONObject fetchWeather(JSONObject config) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Coordinates are sent only when both are present and numeric; otherwise city and
            // state are sent with their defaults.
            double lat = config.optDouble("lat", Double.NaN);
            double lon = config.optDouble("lon", Double.NaN);
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                appendParam(body, "lat", String.valueOf(lat));
                appendParam(body, "lon", String.valueOf(lon));
            } else {
                appendParam(body, "city", firstNonEmpty(config.optString("city", ""), "São Paulo"));
                appendParam(body, "uf", firstNonEmpty(config.optString("uf", ""), "SP"));
            }
            // "auto" and any value other than these three omit the field, so the server's default
            // applies.
            String lang = config.optString("lang", "auto");
            if ("pt".equals(lang) || "en".equals(lang) || "es".equals(lang)) appendParam(body, "lang", lang);
            String units = config.optString("units", "auto");
            if ("metric".equals(units) || "imperial".equals(units)) appendParam(body, "units", units);

            URL url = new URL(WEATHER_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            // 6 s to connect and 8 s per read bound how long the worker thread waits.
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ElraRex-Android-Widget/1.0");

            byte[] requestBytes = body.toString().getBytes("UTF-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBytes);
                os.flush();
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            // At most 131072 characters are read; a longer body fails JSON parsing and returns
            // null.
            String response = readText(conn.getInputStream(), 131072);
            if (response.trim().isEmpty()) return null;
            return new JSONObject(response);
        } catch (Exception e) {
            Log.w(TAG, "Clima indisponível; mantendo cache local.", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * URL-encodes key and value and adds '&' between pairs; a null value is sent as an empty
     * string. "São Paulo" becomes "S%C3%A3o+Paulo".
     */
    private void appendParam(StringBuilder sb, String key, String value) throws Exception {
        if (sb.length() > 0) sb.append('&');
        sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    /**
     * Reads UTF-8 text up to maxChars. The last chunk is cut to fit, and the loop stops once the
     * limit is reached, so the rest of the stream is never read.
     */
    private String readText(InputStream inputStream, int maxChars) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            char[] buf = new char[2048];
            int n;
            while ((n = reader.read(buf)) != -1 && out.length() < maxChars) {
                int remaining = maxChars - out.length();
                out.append(buf, 0, Math.min(n, remaining));
            }
        }
        return out.toString();
    }

    /**
     * Returns null for a missing, empty or invalid entry, which selectInitialWeatherData treats as
     * no cache.
     */
    private JSONObject readWeatherCache(JSONObject config) {
        String raw = cachePrefs.getString(weatherCacheKey(config), "");
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * apply() writes asynchronously, so a read right after may briefly see the old value; this
     * runs on worker threads.
     */
    private void writeWeatherCache(JSONObject config, JSONObject weather) {
        cachePrefs.edit().putString(weatherCacheKey(config), weather.toString()).apply();
    }

    /**
     * Configs that agree on label, city, state, coordinates, language and units share one entry;
     * any other keys do not affect it.
     */
    private String weatherCacheKey(JSONObject config) {
        String signature = config.optString("label", "")
                + "|" + config.optString("city", "")
                + "|" + config.optString("uf", "")
                + "|" + config.optString("lat", "")
                + "|" + config.optString("lon", "")
                + "|" + config.optString("lang", "")
                + "|" + config.optString("units", "");
        return "weather_" + Integer.toHexString(signature.hashCode());
    }

    /**
     * Null, blank or invalid text gives an empty object, so callers never need a null check.
     */
    private static JSONObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The logical canvas comes first; before it is set, the overlay size, then the host size, then
     * the display metrics are tried.
     */
    private ResponsiveSpec responsiveSpec() {
        int w = logicalCanvasWidth, h = logicalCanvasHeight;
        if (w < 1 || h < 1) { w = overlay.getWidth(); h = overlay.getHeight(); }
        if (w < 1 || h < 1) { w = host.getWidth(); h = host.getHeight(); }
        if (w < 1 || h < 1) {
            final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w = Math.max(1, dm.widthPixels);
            h = Math.max(1, dm.heightPixels);
        }
        return new ResponsiveSpec(w, h);
    }

    /**
     * Percent of width or height, rounded and never negative: 5.2% of 1920 gives 100, 1% of 1080
     * gives 11.
     */
    private int pctW(ResponsiveSpec s, float pct) { return Math.max(0, Math.round(s.width * pct / 100f)); }
    private int pctH(ResponsiveSpec s, float pct) { return Math.max(0, Math.round(s.height * pct / 100f)); }

    /**
     * Scales a base size by area and profile factor, kept within 0.58× to 1.55× of base. At
     * 1920x1080 it returns base; at 3840x2160 areaScale caps at 1.45; at 1280x720 it is about
     * 0.667.
     */
    private float responsiveSp(float base, ResponsiveSpec s, float portraitFactor, float squareFactor, float ultrawideFactor) {
        float r = 1f;
        if (s.portrait) r = portraitFactor; else if (s.square) r = squareFactor; else if (s.ultrawide) r = ultrawideFactor;
        return clampFloat(base * s.areaScale * r, base * 0.58f, base * 1.55f);
    }

    private static float clampFloat(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }

    /**
     * Joins whole sentences while they fit in maxChars. With 390 and sentences of 200, 150 and 100
     * characters, it keeps 351 characters. The first sentence is always kept, even when longer
     * than the limit.
     */
    private String newsCompleteSentenceExcerpt(String text, int maxChars) {
        if (text == null) return "";
        final String cleaned = text.trim().replaceAll("\\s+", " ");
        if (cleaned.isEmpty()) return "";
        // Each match is the shortest run ending in '.', '!' or '?' followed by whitespace or the
        // end, so "3.5" inside a sentence does not split it.
        final Matcher matcher = Pattern.compile(".+?[.!?](?=\\s|$)").matcher(cleaned);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final String sentence = matcher.group().trim();
            if (sentence.isEmpty()) continue;
            if (out.length() == 0) {
                out.append(sentence);
                if (out.length() >= maxChars) break;
                continue;
            }
            if (out.length() + 1 + sentence.length() <= maxChars) out.append(" ").append(sentence);
            else break;
        }
        // Text without sentence-ending punctuation comes back whole, after whitespace is
        // collapsed.
        if (out.length() == 0) return cleaned;
        return out.toString().trim();
    }

    /**
     * Sizes the category badge from the canvas's short side. At 1080: 1080 × 0.0295 ≈ 31.9 px
     * text, padding 23 px across and 10 px down. It overrides padding set earlier by the template.
     */
    private void configureNewsCategoryResponsive(TextView view) {
        if (view == null) return;
        final ResponsiveSpec s = responsiveSpec();
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float categoryScale = s.portrait ? 0.92f : s.square ? 0.96f : s.ultrawide ? 1.06f : 1f;
        final float textPx = Math.max(20f, Math.min(42f, side * 0.0295f * categoryScale));
        final int padX = Math.max(14, Math.round(side * 0.021f * categoryScale));
        final int padY = Math.max(7, Math.round(side * 0.009f * categoryScale));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        view.setMaxLines(1);
        view.setEllipsize(null);
        view.setIncludeFontPadding(false);
        view.setPadding(padX, padY, padX, padY);
    }

    /**
     * Footer text from the short side: 1080 × 0.0158 ≈ 17.1 px, within 12..23, on one line ending
     * in an ellipsis.
     */
    private void configureNewsFooterResponsive(TextView view) {
        if (view == null) return;
        final ResponsiveSpec s = responsiveSpec();
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float footerScale = s.portrait ? 0.94f : s.square ? 0.97f : s.ultrawide ? 1.04f : 1f;
        final float textPx = Math.max(12f, Math.min(23f, side * 0.0158f * footerScale));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
    }

    private float newsAdaptiveTitleSp(String title, ResponsiveSpec s, float baseSp) {
        final int length = title == null ? 0 : title.trim().length();
        float factor = length >= 180 ? 0.80f : length >= 150 ? 0.84f : length >= 120 ? 0.87f : 0.90f;
        final float ambientFactor = s.portrait ? 0.94f : s.square ? 0.97f : s.ultrawide ? 1.04f : 1.30f;
        return Math.max(20f, baseSp * (factor * ambientFactor));
    }

    private boolean newsShouldHideSummary(String title, ResponsiveSpec s) {
        final int length = title == null ? 0 : title.trim().length();
        if (s.portrait) return length >= 70;
        if (s.square) return length >= 82;
        if (s.ultrawide) return length >= 125;
        return length >= 64;
    }

    /**
     * Sets the title text and size from the short side and length. At 1080 and 16:9: 1080 × 0.079
     * × 0.96 ≈ 81.9 px; a 100-character title gives × 0.79 ≈ 64.7 px, never under 34 px.
     */
    private void configureNewsTitle(TextView view, String text, ResponsiveSpec s, float baseSp, int requestedMaxLines) {
        if (view == null) return;
        final String cleaned = text == null ? "" : text.trim();
        view.setText(cleaned);
        // An empty title hides the view, so the layout collapses its space.
        view.setVisibility(cleaned.isEmpty() ? View.GONE : View.VISIBLE);
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float base = s.portrait ? 0.84f : s.square ? 0.88f : s.ultrawide ? 1.00f : 0.96f;
        float textPx = Math.max(42f, Math.min(90f, side * 0.079f * base));
        final int length = cleaned.length();
        if (length > 220) textPx *= 0.58f;
        else if (length > 180) textPx *= 0.64f;
        else if (length > 150) textPx *= 0.70f;
        else if (length > 120) textPx *= 0.74f;
        else if (length > 95) textPx *= 0.79f;
        else if (length > 72) textPx *= 0.84f;
        textPx = Math.max(34f, textPx);
        // Auto-size is switched off so the pixel size computed here is the one used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        // Lines shown: 8 portrait, 7 square, 4 ultrawide, 5 otherwise; extra text is cut without
        // an ellipsis.
        int maxLines = s.portrait ? 8 : s.square ? 7 : s.ultrawide ? 4 : 5;
        view.setSingleLine(false);
        view.setMaxLines(maxLines);
        view.setEllipsize(null);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 0.95f);
        view.setHorizontallyScrolling(false);
    }

    /**
     * Sets the summary text and size from the short side and length. At 1080 and 16:9 the base is
     * 42.1 px; a 300-character summary gives × 0.90 ≈ 37.9 px, never under 22 px. Empty text hides
     * the view.
     */
    private void configureNewsSummary(TextView view, String text, String title, ResponsiveSpec s, int requestedMaxLines) {
        if (view == null) return;
        // The medium sans-serif face is forced here, replacing the bold or normal style textView
        // set.
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        final String cleaned = text == null ? "" : text.trim();
        view.setText(cleaned);
        if (cleaned.isEmpty()) { view.setVisibility(View.GONE); return; }
        view.setVisibility(View.VISIBLE);
        final float side = Math.max(1f, Math.min(s.width, s.height));
        final float base = s.portrait ? 1.00f : s.square ? 0.92f : s.ultrawide ? 1.02f : 1.00f;
        float textPx = side * 0.039f * base;
        textPx = Math.max(24f, Math.min(s.portrait ? 52f : 45f, textPx));
        final int length = cleaned.length();
        if (length > 360) textPx *= 0.84f;
        else if (length > 280) textPx *= 0.90f;
        else if (length > 210) textPx *= 0.95f;
        textPx = Math.max(22f, textPx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
        int maxLines = s.portrait ? 8 : s.square ? 7 : s.ultrawide ? 6 : 8;
        view.setSingleLine(false);
        view.setMaxLines(maxLines);
        view.setEllipsize(null);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 1.0f);
        view.setHorizontallyScrolling(false);
    }

    /**
     * Builds a centered TextView in sp units without font padding. Weights of 600 or more are
     * bold, so 650 is bold and 500 is normal.
     */
    private TextView textView(int color, float sp, int weight) {
        TextView view = new TextView(activity);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(view.getTypeface(), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Shared params for rows that fill the parent's width and wrap their height; a new object each
     * call, so margins set on one do not leak to another.
     */
    private LinearLayout.LayoutParams fullWrap() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }

    /**
     * Converts dp to pixels and rounds; at density 2, dp(18) is 36.
     */
    private int dp(int dp) { return Math.round(dp * activity.getResources().getDisplayMetrics().density); }

    /**
     * Maps theme names to colors after trimming and lower-casing; null or unknown names give the
     * default navy.
     */
    private int clockThemeBackground(String theme) {
        final String t = theme == null ? "navy" : theme.trim().toLowerCase(Locale.US);
        if ("light".equals(t)) return Color.rgb(247, 248, 250);
        if ("dark".equals(t)) return Color.rgb(17, 21, 28);
        if ("gray".equals(t)) return Color.rgb(105, 115, 127);
        if ("sand".equals(t)) return Color.rgb(232, 223, 207);
        if ("red".equals(t)) return Color.rgb(167, 25, 34);
        if ("orange".equals(t)) return Color.rgb(201, 95, 16);
        if ("green".equals(t)) return Color.rgb(31, 113, 56);
        if ("blue".equals(t)) return Color.rgb(31, 94, 154);
        return Color.rgb(16, 36, 58);
    }

    /**
     * Luminance with weights 0.2126, 0.7152 and 0.0722 on a 0..1 scale, dark below 0.48. Navy
     * rgb(16, 36, 58) gives ≈ 0.13 and counts as dark.
     */
    private boolean isDarkColor(int color) {
        double l = (Color.red(color) / 255.0 * 0.2126) + (Color.green(color) / 255.0 * 0.7152) + (Color.blue(color) / 255.0 * 0.0722);
        return l < 0.48;
    }

    /**
     * Trims and lower-cases, then maps aliases: "Clima" to "weather", "relógio" to "clock",
     * "Notícias" to "rss". Other values pass through, so "Instagram " becomes "instagram".
     */
    private static String normalizeType(String t) {
        final String value = t == null ? "" : t.trim().toLowerCase(Locale.US);
        if ("clima".equals(value)) return "weather";
        if ("relogio".equals(value) || "relógio".equals(value)) return "clock";
        if ("noticias".equals(value) || "notícias".equals(value) || "news".equals(value)) return "rss";
        return value;
    }

    private static String buildCityLabel(String city, String state) {
        final String cityText = city == null ? "" : city.trim();
        final String stateText = state == null ? "" : state.trim();
        if (cityText.isEmpty()) return "Clima";
        return !stateText.isEmpty() ? cityText + " – " + stateText : cityText;
    }

    /**
     * Returns the upper-cased state, with " · Capital" when the city is that state's capital:
     * ("são paulo", "sp") gives "SP · Capital", ("Campinas", "SP") gives "SP", and an empty state
     * gives "".
     */
    private static String buildLocationMeta(String city, String state) {
        final String cityText = city == null ? "" : city.trim();
        final String stateText = state == null ? "" : state.trim().toUpperCase(Locale.US);
        if (stateText.isEmpty()) return "";
        return isStateCapital(cityText, stateText) ? stateText + " · Capital" : stateText;
    }

    /**
     * One case per state code, 27 in all, comparing the city name ignoring case; an unknown code
     * is never a capital.
     */
    private static boolean isStateCapital(String city, String state) {
        if (city == null || state == null) return false;
        final String c = city.trim();
        final String s = state.trim().toUpperCase(Locale.US);
        switch (s) {
            case "AC": return "Rio Branco".equalsIgnoreCase(c);
            case "AL": return "Maceió".equalsIgnoreCase(c);
            case "AM": return "Manaus".equalsIgnoreCase(c);
            case "AP": return "Macapá".equalsIgnoreCase(c);
            case "BA": return "Salvador".equalsIgnoreCase(c);
            case "CE": return "Fortaleza".equalsIgnoreCase(c);
            case "DF": return "Brasília".equalsIgnoreCase(c);
            case "ES": return "Vitória".equalsIgnoreCase(c);
            case "GO": return "Goiânia".equalsIgnoreCase(c);
            case "MA": return "São Luís".equalsIgnoreCase(c);
            case "MG": return "Belo Horizonte".equalsIgnoreCase(c);
            case "MS": return "Campo Grande".equalsIgnoreCase(c);
            case "MT": return "Cuiabá".equalsIgnoreCase(c);
            case "PA": return "Belém".equalsIgnoreCase(c);
            case "PB": return "João Pessoa".equalsIgnoreCase(c);
            case "PE": return "Recife".equalsIgnoreCase(c);
            case "PI": return "Teresina".equalsIgnoreCase(c);
            case "PR": return "Curitiba".equalsIgnoreCase(c);
            case "RJ": return "Rio de Janeiro".equalsIgnoreCase(c);
            case "RN": return "Natal".equalsIgnoreCase(c);
            case "RO": return "Porto Velho".equalsIgnoreCase(c);
            case "RR": return "Boa Vista".equalsIgnoreCase(c);
            case "RS": return "Porto Alegre".equalsIgnoreCase(c);
            case "SC": return "Florianópolis".equalsIgnoreCase(c);
            case "SE": return "Aracaju".equalsIgnoreCase(c);
            case "SP": return "São Paulo".equalsIgnoreCase(c);
            case "TO": return "Palmas".equalsIgnoreCase(c);
            default: return false;
        }
    }

    /**
     * Returns a trimmed a when it has text, otherwise a trimmed b, or "" when b is null.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.trim().isEmpty()) return a.trim();
        return b == null ? "" : b.trim();
    }

    // Wraps an angle in degrees into [0, 360).
    private static float normalizeRotation(float degrees) {
        // Java's % keeps the sign, so −90 gives −90 and is then moved to 270; 450 gives 90.
        final float r = degrees % 360f;
        return r < 0f ? r + 360f : r;
    }

    /**
     * Small analog dial for one time zone: outer ring, inner ring, 12 ticks and three hands, drawn
     * from the current time in that zone on every draw.
     */
    private static class WorldMiniClockView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String timezoneId;
        private final int dialColor;
        private final int handColor;
        private final int secondColor;

        WorldMiniClockView(Context context, String timezoneId, int dialColor, int handColor, int secondColor) {
            super(context);
            this.timezoneId = timezoneId;
            this.dialColor = dialColor;
            this.handColor = handColor;
            this.secondColor = secondColor;
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int w = getWidth();
            final int h = getHeight();
            final float cx = w / 2f;
            final float cy = h / 2f;
            // The radius is 42% of the smaller side, leaving a margin for the stroke.
            final float r = Math.min(w, h) * 0.42f;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(dialColor);
            paint.setAlpha(125);
            paint.setStrokeWidth(Math.max(2f, r * 0.026f));
            canvas.drawCircle(cx, cy, r, paint);

            paint.setAlpha(70);
            paint.setStrokeWidth(Math.max(1.5f, r * 0.015f));
            canvas.drawCircle(cx, cy, r * 0.82f, paint);

            paint.setAlpha(220);
            // Every third tick, at 12, 3, 6 and 9, is longer and thicker.
            for (int i = 0; i < 12; i++) {
                final double a = Math.toRadians(i * 30 - 90);
                final float inner = i % 3 == 0 ? r * 0.83f : r * 0.90f;
                final float sx = cx + (float) Math.cos(a) * inner;
                final float sy = cy + (float) Math.sin(a) * inner;
                final float ex = cx + (float) Math.cos(a) * r;
                final float ey = cy + (float) Math.sin(a) * r;
                paint.setStrokeWidth(Math.max(1.3f, r * (i % 3 == 0 ? 0.022f : 0.012f)));
                canvas.drawLine(sx, sy, ex, ey, paint);
            }

            // The time is read per draw in this dial's zone, so an invalidate each second moves
            // the hands.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            final float seconds = calendar.get(Calendar.SECOND);
            final float minutes = calendar.get(Calendar.MINUTE) + seconds / 60f;
            final float hours = (calendar.get(Calendar.HOUR) % 12) + minutes / 60f;

            // Angles start at 3 o'clock and grow clockwise, so −90 points 0 to 12 o'clock. At
            // 3:30:00 the hour hand is at 3.5 × 30 − 90 = 15°, just past 3.
            drawHand(canvas, cx, cy, r * 0.48f, hours * 30f - 90f, Math.max(3f, r * 0.030f), handColor);
            drawHand(canvas, cx, cy, r * 0.69f, minutes * 6f - 90f, Math.max(2.4f, r * 0.021f), handColor);
            drawHand(canvas, cx, cy, r * 0.77f, seconds * 6f - 90f, Math.max(1.5f, r * 0.010f), secondColor);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(secondColor);
            paint.setAlpha(255);
            canvas.drawCircle(cx, cy, Math.max(3f, r * 0.035f), paint);
        }

        /**
         * Draws one rounded hand from the center at the given angle, length, width and color.
         */
        private void drawHand(Canvas canvas, float cx, float cy, float len, float angleDeg, float width, int color) {
            final double a = Math.toRadians(angleDeg);
            final float ex = cx + (float) Math.cos(a) * len;
            final float ey = cy + (float) Math.sin(a) * len;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            paint.setAlpha(255);
            canvas.drawLine(cx, cy, ex, ey, paint);
        }
    }

    /**
     * Animated condition icon. It redraws itself about every 33 ms while shown, drawing a sun,
     * moon, stars, tinted cloud bitmaps, rain and lightning. The compact mode draws a simpler
     * version for forecast cards.
     */
    static final class WeatherIconView extends View {
        /**
         * 33 ms gives about 30 frames per second.
         */
        private static final long FRAME_DELAY_MS = 33L;
        private final Paint stroke;
        private final Paint sun;
        private final Paint halo;
        private final Paint moonFill;
        private final Paint moonStroke;
        private String condition = "cloudy";
        private boolean darkSurface = false;
        private boolean compactForecast = false;
        /**
         * Cloud bitmaps are decoded on first use and kept for the life of this view.
         */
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
            // Stroke widths are in dp, converted with the view's display density.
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

        /**
         * Stores the condition lower-cased, with null meaning "cloudy". Unknown values draw the
         * plain cloud.
         */
        void setCondition(String condition) {
            this.condition = condition == null ? "cloudy" : condition.toLowerCase(java.util.Locale.US);
            invalidate();
        }

        /**
         * Compact mode thins the strokes, 3 dp instead of 5 and 2.2 dp for the moon, and switches
         * drawCloud to the card cloud images.
         */
        void setCompactForecast(boolean compactForecast) {
            this.compactForecast = compactForecast;
            float strokeWidth = compactForecast ? dpStatic(getContext(), 3) : dpStatic(getContext(), 5);
            stroke.setStrokeWidth(strokeWidth);
            sun.setStrokeWidth(strokeWidth);
            moonStroke.setStrokeWidth(compactForecast ? dpStatic(getContext(), 2.2f) : dpStatic(getContext(), 4.2f));
            invalidate();
        }

        /**
         * The flag also picks the cloud tint in drawCloudAsset, light on dark surfaces and slate
         * otherwise.
         */
        void setDarkSurface(boolean darkSurface) {
            this.darkSurface = darkSurface;
            stroke.setColor(darkSurface ? Color.rgb(242, 246, 250) : Color.rgb(98, 119, 148));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            // Redrawing is requested only while the view is shown, so a detached or hidden icon
            // stops animating.
            if (isShown()) {
                postInvalidateDelayed(FRAME_DELAY_MS);
            }
            long now = SystemClock.uptimeMillis();
            // Three animation cycles: drift and twinkle every 6 s, sun rotation every 9 s, rain
            // every 1.6 s, each a 0..1 fraction of its cycle.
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
                // The drawing is fitted into a 1.3:1 box centered in the view. A 120x80 view gives
                // a 104x80 box shifted 8 px to the right.
                canvas.translate((w - compactW) * 0.5f, (h - compactH) * 0.5f);
                drawCompactCondition(canvas, compactW, compactH, now, phase, orbit, rain, drift);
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
                // Lightning shows during the first 16% of each 2.6 s cycle, about 416 ms.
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

        /**
         * Compact drawing for forecast cards: one cloud bitmap per condition instead of the
         * three-layer cluster, with smaller drift.
         */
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

        /**
         * A pulsing sun with a soft halo and two faint clouds drifting in opposite directions; the
         * pulse is ±2.5% in compact mode and ±4% otherwise.
         */
        private void drawDayClearPremium(Canvas canvas, float w, float h, float orbit, float phase, float drift, boolean compact) {
            float scale = Math.min(w, h);
            float pulse = 1f + (compact ? 0.025f : 0.040f) * (float) Math.sin(orbit * Math.PI * 2.0);
            float x = w * (compact ? 0.50f : 0.53f);
            float y = h * (compact ? 0.44f : 0.43f);
            float r = scale * (compact ? 0.205f : 0.225f) * pulse;
            canvas.drawCircle(x, y, r * 1.45f, halo);
            float shift = drift * w;
            drawCloudAlpha(canvas, w * 0.25f + shift * 0.018f, h * 0.67f, w * (compact ? 0.25f : 0.29f), h * (compact ? 0.14f : 0.16f), compact ? 58 : 68);
            drawSun(canvas, x, y, r, orbit * 360f);
            drawCloudAlpha(canvas, w * 0.78f - shift * 0.022f, h * 0.69f, w * (compact ? 0.22f : 0.26f), h * (compact ? 0.13f : 0.15f), compact ? 82 : 96);
        }

        /**
         * Twinkling stars, a crescent moon and two drifting clouds, one behind the moon and a
         * denser one in front.
         */
        private void drawNightPremium(Canvas canvas, float w, float h, float phase, float drift, boolean compact) {
            float scale = Math.min(w, h);
            float shift = drift * w;
            float x = w * (compact ? 0.51f : 0.54f) + shift * 0.012f;
            float y = h * (compact ? 0.43f : 0.41f) + drift * h * 0.014f;
            float r = scale * (compact ? 0.205f : 0.235f);
            drawTwinkleStars(canvas, w, h, scale, phase, compact);
            drawCloudAlpha(canvas, x - w * 0.18f + shift * 0.016f, y + h * 0.08f, w * (compact ? 0.30f : 0.34f), h * (compact ? 0.15f : 0.18f), compact ? 72 : 88);
            drawMoonCrescent(canvas, x, y, r);
            drawCloudAlpha(canvas, x + w * 0.10f - shift * 0.026f, y + h * 0.20f, w * (compact ? 0.38f : 0.46f), h * (compact ? 0.18f : 0.21f), compact ? 150 : 178);
        }

        /**
         * Each star row holds x and y as fractions, the radius as a fraction of the smaller side,
         * a phase offset and a speed factor.
         */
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
                float k = 0.5f + 0.5f * (float) Math.sin((phase * star[4] + star[3]) * Math.PI * 2f);
                // The alpha runs from 54 to 166 over the sine, inside the 44..172 clamp, so each
                // star fades without going dark.
                int alpha = Math.max(44, Math.min(172, Math.round(54f + k * 112f)));
                moonFill.setAlpha(alpha);
                canvas.drawCircle(star[0] * w, star[1] * h, Math.max(compact ? 1.0f : 1.35f, star[2] * scale), moonFill);
            }
            // moonFill also fills the moon, so its alpha is restored after the stars.
            moonFill.setAlpha(old);
        }

        /**
         * The crescent is a circle minus a shifted circle 0.9 times its size, filled and then
         * outlined.
         */
        private void drawMoonCrescent(Canvas canvas, float x, float y, float r) {
            android.graphics.Path moon = new android.graphics.Path();
            moon.addCircle(x, y, r, android.graphics.Path.Direction.CW);
            android.graphics.Path cut = new android.graphics.Path();
            cut.addCircle(x + r * 0.42f, y - r * 0.10f, r * 0.90f, android.graphics.Path.Direction.CW);
            moon.op(cut, android.graphics.Path.Op.DIFFERENCE);
            canvas.drawPath(moon, moonFill);
            canvas.drawPath(moon, moonStroke);
        }

        /**
         * Three cloud layers, back, main and front, with their own 5 s drift and alphas 72, 255
         * and 118 for depth.
         */
        private void drawCloudCluster(Canvas canvas, float w, float h, float phase, float cx, float cy, float scaleW, float scaleH) {
            float drift = (float) Math.sin(((SystemClock.uptimeMillis() % 5000L) / 5000f) * Math.PI * 2.0);
            float bigW = w * scaleW * 1.18f;
            float bigH = h * scaleH * 1.18f;
            drawCloudAsset(canvas, R.drawable.lp_cloud_back, cx - w * 0.17f + drift * w * 0.03f, cy - h * 0.10f, bigW * 0.58f, bigH * 0.58f, 72);
            drawCloudAsset(canvas, R.drawable.lp_cloud_main_thin20, cx - drift * w * 0.01f, cy, bigW, bigH, 255);
            drawCloudAsset(canvas, R.drawable.lp_cloud_front, cx + w * 0.20f - drift * w * 0.038f, cy + h * 0.12f, bigW * 0.55f, bigH * 0.55f, 118);
        }

        /**
         * drawCloud passes the stroke alpha to the bitmap paint, so the alpha is set on the stroke
         * for the call and restored afterwards.
         */
        private void drawCloudAlpha(Canvas canvas, float cx, float cy, float cloudW, float cloudH, int alpha) {
            int oldAlpha = stroke.getAlpha();
            stroke.setAlpha(Math.max(0, Math.min(255, alpha)));
            drawCloud(canvas, cx, cy, cloudW, cloudH);
            stroke.setAlpha(oldAlpha);
        }

        /**
         * The sun body has radius 0.58r, and 8 rays run from 0.85r to 1.18r, rotated together by
         * the orbit angle.
         */
        private void drawSun(Canvas canvas, float cx, float cy, float r, float rotation) {
            canvas.drawCircle(cx, cy, r * 0.58f, sun);
            int save = canvas.save();
            canvas.rotate(rotation, cx, cy);
            for (int i = 0; i < 8; i += 1) {
                double a = i * Math.PI * 2.0 / 8.0;
                canvas.drawLine(cx + (float) Math.cos(a) * r * 0.85f, cy + (float) Math.sin(a) * r * 0.85f,
                        cx + (float) Math.cos(a) * r * 1.18f, cy + (float) Math.sin(a) * r * 1.18f, sun);
            }
            canvas.restoreToCount(save);
        }

        /**
         * Three drops offset by 0.31 of the cycle each, falling from 62% to 85% of the height as
         * slanted lines.
         */
        private void drawRain(Canvas canvas, float cx, float w, float h, float phase) {
            for (int i = -1; i <= 1; i += 1) {
                float p = (phase + 0.31f * (i + 1)) % 1f;
                float x = cx + i * w * 0.14f;
                float y = h * 0.62f + p * h * 0.23f;
                canvas.drawLine(x, y, x - w * 0.025f, y + h * 0.075f, stroke);
            }
        }

        /**
         * A copy of the sun paint, so the new color and width do not change the sun.
         */
        private void drawLightning(Canvas canvas, float cx, float w, float h) {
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
         * Decodes each cloud drawable on first request and returns the same bitmap afterwards; any
         * id not matched returns the main cloud.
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

        /**
         * Fits the bitmap into the box without distortion, tints it and centers it. A 400x200
         * source in a 300x300 box scales by min(0.75, 1.5) and draws 300x150.
         */
        private void drawCloudAsset(Canvas canvas, int resId, float cx, float cy, float cloudW, float cloudH, int alpha) {
            Bitmap bitmap = getCloudBitmap(resId);
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }

            float sourceW = bitmap.getWidth();
            float sourceH = bitmap.getHeight();
            if (sourceW <= 0 || sourceH <= 0 || cloudW <= 0 || cloudH <= 0) {
                return;
            }

            float scale = Math.min(cloudW / sourceW, cloudH / sourceH);
            float drawW = sourceW * scale;
            float drawH = sourceH * scale;

            RectF dst = new RectF(cx - drawW / 2f, cy - drawH / 2f, cx + drawW / 2f, cy + drawH / 2f);
            Paint assetPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            assetPaint.setAlpha(Math.max(0, Math.min(255, alpha)));

            int tintColor = darkSurface ? Color.rgb(242, 246, 250) : Color.rgb(98, 119, 148);
            // SRC_IN keeps the bitmap's shape and alpha but replaces its colors with the tint.
            assetPaint.setColorFilter(new android.graphics.PorterDuffColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, null, dst, assetPaint);
        }

        /**
         * The image depends on mode: the main cloud normally; in compact mode the card image, a
         * back variant for partly cloudy and a front variant for rain or storm.
         */
        private void drawCloud(Canvas canvas, float cx, float cy, float w, float h) {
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

        /**
         * Integer overload that forwards to the float version.
         */
        private static float dpStatic(Context context, int value) {
            return dpStatic(context, (float) value);
        }

        private static float dpStatic(Context context, float value) {
            return value * context.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Profile of a canvas: 1920x1080 gives ratio 1.78, so 16:9; 1080x1920 gives 0.56, portrait;
     * 2560x1080 gives 2.37, ultrawide; 1280x1024 gives 1.25, which is none of the flags.
     */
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
            this.width = Math.max(1, widthPx);
            this.height = Math.max(1, heightPx);
            this.ratio = (float) width / height;
            // The checks are exclusive and ordered: ultrawide above 2.0, portrait below 0.86,
            // square up to 1.16, 16:9 between 1.55 and 1.90; anything else has no flag set.
            this.ultrawide = ratio > 2.0f;
            this.portrait = ratio < 0.86f;
            this.square = !portrait && !ultrawide && ratio <= 1.16f;
            this.landscape16x9 = !portrait && !square && !ultrawide && ratio >= 1.55f && ratio <= 1.90f;
            // Area relative to 1920x1080, square-rooted and clamped to 0.66..1.45: 3840x2160 gives
            // 2, capped at 1.45.
            this.areaScale = clampFloat((float) Math.sqrt((double) width * height / 1920.0 / 1080.0), 0.66f, 1.45f);
        }
    }


    /** View that draws an analog clock face with tick marks and hands. */
    private static class AnalogClockView extends View {
        /**
         * One Paint is shared by every drawing step, so each step sets style, width, color and
         * alpha before it draws.
         */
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
            // The radius is 43% of the smaller side.
            final float r = Math.min(w, h) * 0.43f;

            // Outer ring
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, r * 0.018f));
            paint.setColor(fg);
            paint.setAlpha(230);
            canvas.drawCircle(cx, cy, r, paint);

            // Tick marks (12)
            for (int i = 0; i < 12; i++) {
                // Angles start at 3 o'clock, so −90 puts index 0 at 12; every third tick is a
                // longer major tick.
                double a = Math.toRadians((i * 30) - 90);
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
            // Minutes include the seconds' fraction and hours include the minutes', so the hands
            // move smoothly rather than jumping each minute.
            float sec = cal.get(Calendar.SECOND);
            float min = cal.get(Calendar.MINUTE) + sec / 60f;
            float hr = (cal.get(Calendar.HOUR) % 12) + min / 60f;

            drawHand(canvas, cx, cy, r * 0.52f, (hr * 30f) - 90f, Math.max(4f, r * 0.035f), fg);   // hour
            drawHand(canvas, cx, cy, r * 0.72f, (min * 6f) - 90f, Math.max(3f, r * 0.024f), fg);   // minute
            // Red second hand
            final int red = Color.rgb(0xE3, 0x19, 0x24);
            // drawHand sets its own color and width, so these two lines do not change how the
            // second hand looks.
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
            paint.setAlpha(255);
            c.drawLine(cx, cy, x2, y2, paint);
        }
    }
}
