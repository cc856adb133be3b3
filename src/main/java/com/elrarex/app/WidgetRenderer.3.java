package com.elrarex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws widget content into one overlay. Every delayed or background step re-checks destroyed and
 * renderToken, so work from an earlier render is dropped.
 */
public final class WidgetRenderer {
    private final Activity activity;
    private final FrameLayout overlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable finishRunnable;
    private Runnable newsRunnable;
    private Runnable newsFinishGuardRunnable;
    /**
     * When true, the overlay stays hidden until the first news story is drawn. The visibility
     * guards let work go on while it is hidden.
     */
    private boolean newsDeferredReveal = false;
    /**
     * Stamp of the current render. Callbacks carrying a different token do nothing.
     */
    private long renderToken = 0L;
    private boolean destroyed = false;
    /**
     * Holds up to 6 bitmaps by entry count, since sizeOf is not overridden. startNewsRotation
     * resizes it.
     */
    private final LruCache<String, Bitmap> newsImageCache = new LruCache<>(6);
    /**
     * newsOnReady and newsOnFinished are one-shot. Each is nulled before it runs, so it can't fire
     * twice.
     */
    private Runnable newsOnReady;
    private Runnable newsOnFinished;

    /**
     * Fetches on a worker thread and applies the result on the UI thread. Embedded articles only
     * change the logged origin label and are never shown.
     */
    private void renderNews(ElraRexApiClient.SavedSequenceItem item, long token) {
        final JSONObject safeConfig = parseObject(item.widgetConfigJson);
        final JSONArray embeddedArticles = safeConfig.optJSONArray("articles");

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
                // The render was replaced or torn down while fetching.
                if (destroyed || token != renderToken) return;
                // A visible-only render whose overlay was hidden since. It returns without calling
                // newsOnFinished.
                if (!newsDeferredReveal && overlay.getVisibility() != View.VISIBLE) return;
                // Nothing to show: end the news cycle now, so the caller's finish callback still
                // runs once.
                if (selected == null || selected.length() == 0) {
                    Log.w("WidgetRenderer", "Notícias V5.8: nenhum lote disponível neste ciclo.");
                    newsDeferredReveal = false;
                    newsOnReady = null;
                    Runnable afterEmpty = newsOnFinished;
                    newsOnFinished = null;
                    if (afterEmpty != null) afterEmpty.run();
                    return;
                }
                Log.i("WidgetRenderer", "Notícias V5.8 FRESH-HD-FIRST: origem=" + origin + " | itens=" + selected.length());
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
        overlay.addView(box, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Starts the story rotation. The finish timer and the per-second tick run separately, so total
     * length comes from the timer, not from the last tick.
     */
    private void startNewsRotation(JSONObject config, JSONArray articles, long token) {
        final JSONArray preparedArticles = filterNewsWithImage(articles);
        // No article has an image URL. Only a deferred reveal is ended here; otherwise it returns
        // without any callback.
        if (preparedArticles.length() == 0) {
            Log.w("WidgetRenderer", "Noticias Preload: lote sem URL de foto valida");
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
        // Cancel any earlier rotation and finish timers first, so two rotations never tick on the
        // same overlay.
        if (newsRunnable != null) { handler.removeCallbacks(newsRunnable); newsRunnable = null; }
        if (newsFinishGuardRunnable != null) { handler.removeCallbacks(newsFinishGuardRunnable); newsFinishGuardRunnable = null; }
        if (finishRunnable != null) { handler.removeCallbacks(finishRunnable); finishRunnable = null; }

        // 0 or negative means 3, then it is clamped to 1..10. For example, 25 becomes 10.
        int requestedCount = config.optInt("count", 3);
        if (requestedCount <= 0) requestedCount = 3;
        final int count = Math.max(1, Math.min(10, requestedCount));
        // Clamped to 15..30 seconds. For example, 5 becomes 15 and 60 becomes 30.
        final int storySeconds = Math.max(15, Math.min(30, config.optInt("storySeconds", 15)));
        final String template = normalizeNewsTemplate(config.optString("template", "traditional_photo"));
        // At least 6 entries, or count + 2. For example, count 10 gives 12.
        newsImageCache.resize(Math.max(6, count + 2));

        Log.i("WidgetRenderer", "Noticias Preload: preparando imagens antes da exibicao | "
                + "candidatos=" + preparedArticles.length()
                + " | solicitadas=" + count);

        new Thread(() -> {
            final JSONArray prepared = prepareNewsWithLoadableImages(preparedArticles, count);
            // Checked again on the UI thread, because the token can change after this post.
            if (destroyed || token != renderToken) return;
            activity.runOnUiThread(() -> {
                if (destroyed || token != renderToken) return;
                if (prepared == null || prepared.length() == 0) {
                    Log.w("WidgetRenderer", "Noticias Preload: nenhuma foto carregavel; ciclo descartado");
                    newsDeferredReveal = false;
                    newsOnReady = null;
                    Runnable afterEmpty = newsOnFinished;
                    newsOnFinished = null;
                    if (afterEmpty != null) afterEmpty.run();
                    return;
                }
                // Never more stories than loadable images. For example, 3 requested with 2 ready
                // shows 2.
                final int finalCount = Math.max(1, Math.min(count, prepared.length()));
                Log.i("WidgetRenderer", "Noticias Preload: PRONTO | " + "fotos=" + prepared.length()
                        + " | exibindo=" + finalCount + " | template=" + template
                        + " | storySeconds=" + storySeconds);
                finishRunnable = () -> {
                    if (destroyed || token != renderToken) return;
                    finishRunnable = null;
                    Runnable afterNews = newsOnFinished;
                    newsOnFinished = null;
                    if (afterNews != null) afterNews.run();
                };
                // Total news time in ms, using long math. For example, 3 stories × 15 s = 45000.
                handler.postDelayed(finishRunnable, (long) finalCount * storySeconds * 1000L);
                // Array box so the anonymous runnable can swap in each new story's countdown view.
                final TextView[] countdownRef = new TextView[1];
                newsRunnable = new Runnable() {
                    private int index = 0;
                    // Ticks show storySeconds down to 1, once per second. For example, 15 gives 15
                    // ticks, and then the next story starts.
                    private int remaining = storySeconds;
                    private boolean first = true;

                    private void applyStory() {
                        JSONObject story = prepared.optJSONObject(index);
                        if (story == null) story = new JSONObject();
                        final String imageUrl = newsImageUrl(story);
                        Log.i("WidgetRenderer", "Noticias StoryTrace: " + (index+1) + "/" + finalCount
                                + " | titulo=" + story.optString("title", "")
                                + " | imagem=" + imageUrl);
                        // Looked up only for the trace log. The template starts its own image
                        // load.
                        final Bitmap cachedBitmap = newsImageCache.get(imageUrl);
                        Log.i("WidgetRenderer", "Noticias StoryBitmap: " + (index+1) + "/" + finalCount
                                + " | bitmap=" + (cachedBitmap == null ? "NULL" :
                                System.identityHashCode(cachedBitmap) + " "
                                        + cachedBitmap.getWidth() + "x" + cachedBitmap.getHeight()));
                        countdownRef[0] = renderNewsTemplateStory(config, story, index, finalCount,
                                remaining, template, token);
                    }

                    @Override public void run() {
                        if (destroyed || token != renderToken
                                || (!newsDeferredReveal && overlay.getVisibility() != View.VISIBLE)) return;
                        // On a deferred reveal, the overlay is shown only after the first story is
                        // built, so an empty overlay never appears.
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
                        TextView countdown = countdownRef[0];
                        if (countdown != null) countdown.setText(remaining + "s");
                        remaining--;
                        if (remaining <= 0) {
                            // The last story is not advanced. Its screen stays until
                            // finishRunnable fires.
                            if (index >= finalCount - 1) {
                                newsRunnable = null;
                                return;
                            }
                            index++;
                            remaining = storySeconds;
                            applyStory();
                        }
                        handler.postDelayed(this, 1000L);
                    }
                };
                handler.post(newsRunnable);
            });
        }, "LP-NewsPreload-V1").start();
    }

    private TextView renderNewsTemplateStory(JSONObject config, JSONObject story, int index,
                                             int count, int remaining, String template, long token) {
        // Unrecognized template names fall back to the traditional photo layout.
        if ("g1_clean".equals(template)) return renderNewsG1Clean(config, story, index, count, remaining, token);
        if ("o_globo_dark".equals(template)) return renderNewsOGloboDark(config, story, index, count, remaining, token);
        if ("split_60_40".equals(template)) return renderNewsSplit6040(config, story, index, count, remaining, token);
        if ("overlay_lateral".equals(template)) return renderNewsOverlayLateral(config, story, index, count, remaining, token);
        return renderNewsTraditionalPhoto(config, story, index, count, remaining, token);
    }

    /**
     * Full-bleed photo with a translucent text panel at the bottom. Rebuilds the whole overlay on
     * each story.
     */
    private TextView renderNewsTraditionalPhoto(JSONObject config, JSONObject story, int index,
                                                int count, int remaining, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.rgb(12, 28, 41));
        FrameLayout story169 = new FrameLayout(activity);
        overlay.addView(story169, new FrameLayout.LayoutParams(-1, -1));
        TextView fallback = textView(Color.argb(155, 255, 255, 255), responsiveSp(34.0f, spec, 0.88f, 0.92f, 1.02f), 600);
        fallback.setText("ELRAREX  •  NOTÍCIAS");
        fallback.setGravity(Gravity.CENTER);
        // Label under the photo, seen while the image view has nothing shown.
        story169.addView(fallback, new FrameLayout.LayoutParams(-1, -1));

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Starts hidden, so the fallback label shows through until the image view is made visible.
        image.setVisibility(View.INVISIBLE);
        story169.addView(image, new FrameLayout.LayoutParams(-1, -1));
        loadNewsImage(newsImageUrl(story), newsArticleUrl(story), image, token);

        // Panel share of height by shape: portrait 50, square 47, ultrawide 41, other 46.
        int panelHeight = pctH(spec, spec.portrait ? 50.0f : spec.square ? 47.0f : spec.ultrawide ? 41.0f : 46.0f);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(pctW(spec, spec.portrait ? 6.0f : spec.square ? 3.0f : spec.ultrawide ? 2.0f : 1.5f),
                pctH(spec, spec.portrait ? 2.8f : 2.0f),
                pctW(spec, spec.portrait ? 6.0f : spec.square ? 3.0f : spec.ultrawide ? 2.0f : 1.5f),
                pctH(spec, spec.portrait ? 2.8f : 2.0f));
        panel.setBackgroundColor(Color.argb(166, 0, 0, 0));
        story169.addView(panel, new FrameLayout.LayoutParams(-1, panelHeight, Gravity.BOTTOM));

        String title = firstNonEmpty(story.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.WHITE, responsiveSp(58.0f, spec, 0.83f, 0.91f, 1.04f), 600);
        titleView.setGravity(Gravity.START);
        // The max-lines argument is 9 in portrait, 7 for square, 4 otherwise.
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
        // Width 0 with weight 1 lets the source take the spare width, pushing pagination and
        // countdown to the right.
        footer.addView(sourceView, new LinearLayout.LayoutParams(0, -2, 1));

        TextView paginationView = textView(Color.argb(180, 255, 255, 255), responsiveSp(17.0f, spec, 0.90f, 0.94f, 1.00f), 500);
        // Story numbers are 1-based, e.g. "2/3".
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
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        badgeParams.leftMargin = pctW(spec, spec.portrait ? 6.0f : spec.square ? 3.0f : spec.ultrawide ? 2.0f : 1.5f);
        // Puts the badge's bottom 1% below the panel top, so it overlaps the panel edge. It is
        // never less than dp(4).
        badgeParams.bottomMargin = Math.max(dp(4), panelHeight - pctH(spec, 1.0f));
        story169.addView(badge, badgeParams);
        configureNewsCategoryResponsive(badge);
        configureNewsFooterResponsive(sourceView);
        // Returned so the rotation can update the seconds text without rebuilding the story.
        return countdown;
    }

    /**
     * Image and text panel, stacked for portrait and square, side by side otherwise.
     */
    private TextView renderNewsSplit6040(JSONObject config, JSONObject story, int index,
                                         int count, int remaining, long token) {
        ResponsiveSpec spec = responsiveSpec();
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.WHITE);
        LinearLayout root = new LinearLayout(activity);
        // Square screens use the stacked layout.
        boolean portrait = spec.portrait || spec.square;
        root.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        overlay.addView(root, new FrameLayout.LayoutParams(-1, -1));

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.INVISIBLE);
        // Stacked layout splits height 52/48, side by side splits width 60/40.
        root.addView(image, portrait
                ? new LinearLayout.LayoutParams(-1, 0, 0.52f)
                : new LinearLayout.LayoutParams(0, -1, 0.60f));
        loadNewsImage(newsImageUrl(story), newsArticleUrl(story), image, token);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(pctW(spec, portrait ? 5.5f : 3.0f), pctH(spec, portrait ? 2.6f : 4.0f),
                pctW(spec, portrait ? 5.5f : 3.0f), pctH(spec, portrait ? 2.6f : 3.2f));
        root.addView(panel, portrait
                ? new LinearLayout.LayoutParams(-1, 0, 0.48f)
                : new LinearLayout.LayoutParams(0, -1, 0.40f));

        TextView badge = textView(Color.WHITE, responsiveSp(17.0f, spec, 0.92f, 0.95f, 1.0f), 650);
        badge.setText("NOTÍCIAS");
        badge.setPadding(dp(10), dp(4), dp(10), dp(4));
        badge.setBackground(newsRoundedBackground(Color.rgb(227, 25, 36), dp(4)));
        panel.addView(badge, new LinearLayout.LayoutParams(-2, -2));

        String title = firstNonEmpty(story.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.rgb(17, 24, 34), responsiveSp(47.0f, spec, 0.83f, 0.91f, 1.02f), 650);
        titleView.setGravity(Gravity.START);
        configureNewsTitle(titleView, title, spec, responsiveSp(47.0f, spec, 0.83f, 0.91f, 1.02f),
                portrait ? 7 : 6);
        if (!portrait) {
            // Landscape title size in px comes from the 40% panel width and overrides what
            // configureNewsTitle set, so it must come after that call. For example, width 1920
            // gives a 768 panel, 67.6 px, and 56.8 px for a title over 120 chars.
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
        // Landscape passes the summary through newsCompleteSentenceExcerpt with a 390 limit.
        // Portrait keeps it whole.
        String typographicText = portrait
                ? summary
                : newsCompleteSentenceExcerpt(summary, 390);
        TextView summaryView = textView(Color.rgb(52, 62, 75), responsiveSp(38.0f, spec, 0.90f, 0.95f, 1.0f), 400);
        summaryView.setGravity(Gravity.START);
        configureNewsSummary(summaryView, typographicText, title, spec, portrait ? 5 : 7);
        if (!portrait) {
            float panelWidth = spec.width * 0.40f;
            // For example, a 768 panel gives 41.5 px, and 35.7 px for over 360 chars.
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

        // Weight-1 spacer pushes the divider and footer to the panel bottom.
        panel.addView(new View(activity), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(226, 229, 233));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.bottomMargin = pctH(spec, 0.8f);
        panel.addView(divider, dividerParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(footer, fullWrap());
        TextView sourceView = textView(Color.rgb(105, 115, 128), responsiveSp(16.0f, spec, 0.92f, 0.96f, 1.0f), 500);
        sourceView.setText(firstNonEmpty(story.optString("source_name", ""), "NOTÍCIAS"));
        footer.addView(sourceView, new LinearLayout.LayoutParams(0, -2, 1));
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
}
