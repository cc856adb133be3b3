package com.elrarex.app;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetRenderer {
    private final Activity activity;
    private final FrameLayout overlay;

    /**
     * Lateral layout: a full-bleed photo with a translucent text panel over it. The panel sits at
     * the bottom on portrait or square screens and on the left otherwise. Returns the countdown
     * label, which holds secondsLeft followed by "s".
     */
    private TextView renderNewsOverlayLateral(JSONObject config, JSONObject item, int index, int loadedCount, int secondsLeft, long loadToken) {
        ResponsiveSpec rs = responsiveSpec();
        // The overlay is cleared first so the views of the previous item never stack under the new
        // ones.
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.rgb(3, 8, 14));

        FrameLayout root = new FrameLayout(activity);
        overlay.addView(root, new FrameLayout.LayoutParams(-1, -1));

        ImageView photo = new ImageView(activity);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The photo starts invisible and is the only view under the panel. Until it is shown, the
        // dark overlay colour is what appears behind the text.
        photo.setVisibility(View.INVISIBLE);
        root.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        loadNewsImage(newsImageUrl(item), newsArticleUrl(item), photo, loadToken);

        // Square screens count as vertical here, while the G1 and Globo layouts treat only
        // portrait as vertical.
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
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The panel takes either the bottom 50% of
        // the height or the left 48% of the width.
        FrameLayout.LayoutParams panelParams = vertical
            ? new FrameLayout.LayoutParams(-1, pctH(rs, 50.0f), Gravity.BOTTOM)
            : new FrameLayout.LayoutParams(pctW(rs, 48.0f), -1, Gravity.START);
        root.addView(panel, panelParams);

        TextView category = textView(Color.WHITE, responsiveSp(17f, rs, 0.92f, 0.95f, 1.0f), 650);
        category.setText("NOTÍCIAS");
        category.setPadding(dp(10), dp(4), dp(10), dp(4));
        category.setBackground(newsRoundedBackground(Color.rgb(227, 25, 36), dp(4)));
        panel.addView(category, new LinearLayout.LayoutParams(-2, -2));

        String title = firstNonEmpty(item.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.WHITE, responsiveSp(50f, rs, 0.84f, 0.92f, 1.03f), 650);
        titleView.setGravity(Gravity.START);
        configureNewsTitle(titleView, title, rs, responsiveSp(50f, rs, 0.84f, 0.92f, 1.03f), vertical ? 7 : 6);
        // These size and line limits are set after configureNewsTitle on purpose, so they replace
        // what it set. Moving them above it would lose them.
        if (!vertical) {
            // This is a pixel size tied to the panel's 48% width. At width 1920 it is 1920 * 0.48
            // * 0.075 = 69.1 px, and a 110-character title scales that by 0.91 to 62.9 px. The
            // result is always clamped to 41..72 px before scaling.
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
        // Only the side panel trims the summary to complete sentences of at most 430 characters.
        // The bottom panel passes it whole.
        String modeloNoticiaLateral = vertical ? resumo : newsCompleteSentenceExcerpt(resumo, 430);
        TextView summary = textView(Color.argb(220, 255, 255, 255), responsiveSp(38f, rs, 0.90f, 0.95f, 1.0f), 400);
        summary.setGravity(Gravity.START);
        configureNewsSummary(summary, modeloNoticiaLateral, title, rs, vertical ? 5 : 8);
        if (!vertical) {
            // At width 1920 this gives 1920 * 0.48 * 0.046 = 42.4 px, clamped to 42. A summary
            // longer than 360 characters then drops it to 36.96 px.
            float summarySize = Math.max(28f, Math.min(42f, rs.width * 0.48f * 0.046f));
            if (modeloNoticiaLateral.length() > 360) summarySize *= 0.88f;
            else if (modeloNoticiaLateral.length() > 280) summarySize *= 0.94f;
            summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, summarySize);
            // This raises the line limit from the 8 passed to configureNewsSummary to 11.
            summary.setMaxLines(11);
        }
        LinearLayout.LayoutParams summaryParams = fullWrap();
        summaryParams.topMargin = pctH(rs, 0.8f);
        panel.addView(summary, summaryParams);

        View spacer = new View(activity);
        // The zero-height, weight-1 spacer takes all leftover height. That pins the divider and
        // footer to the bottom of the panel.
        panel.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1f));

        View divider = new View(activity);
        divider.setBackgroundColor(Color.argb(65, 255, 255, 255));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.bottomMargin = pctH(rs, 0.8f);
        panel.addView(divider, dividerParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(footer, fullWrap());

        TextView source = textView(Color.argb(205, 255, 255, 255), responsiveSp(16f, rs, 0.92f, 0.96f, 1.0f), 500);
        source.setText(firstNonEmpty(item.optString("source_name", ""), "NOTÍCIAS"));
        footer.addView(source, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView counter = textView(Color.argb(195, 255, 255, 255), responsiveSp(16f, rs, 0.92f, 0.96f, 1.0f), 500);
        // index is zero-based, so index 0 of 5 loaded items shows "1/5".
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
     * Light G1-style page: a header row, a red rule, then a photo and text body. Returns the
     * countdown label from the header.
     */
    private TextView renderNewsG1Clean(JSONObject config, JSONObject item, int index, int loadedCount, int secondsLeft, long loadToken) {
        ResponsiveSpec rs = responsiveSpec();
        // Only portrait stacks photo over text. Square screens use the side-by-side body with a
        // 7-line title.
        boolean vertical = rs.portrait;
        overlay.removeAllViews();
        overlay.setBackgroundColor(Color.WHITE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pctW(rs, vertical ? 7f : 5f), pctH(rs, vertical ? 5f : 4f), pctW(rs, vertical ? 7f : 5f), pctH(rs, vertical ? 5f : 4f));
        overlay.addView(root, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, fullWrap());
        TextView logo = textView(Color.rgb(198, 21, 31), responsiveSp(23f, rs, 0.90f, 0.94f, 1.0f), 700);
        logo.setText("g1  |  Notícias");
        header.addView(logo, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView counter = textView(Color.rgb(105, 116, 127), responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 500);
        counter.setText((index + 1) + "/" + loadedCount + "  •  Próxima em ");
        header.addView(counter);
        TextView countdown = textView(Color.rgb(55, 65, 75), responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 600);
        countdown.setText(secondsLeft + "s");
        header.addView(countdown);

        View red = new View(activity);
        red.setBackgroundColor(Color.rgb(204, 27, 37));
        // The rule is 0.2% of the height but never thinner than 2 dp.
        LinearLayout.LayoutParams redParams = new LinearLayout.LayoutParams(-1, Math.max(dp(2), pctH(rs, 0.2f)));
        redParams.topMargin = pctH(rs, 1.2f);
        root.addView(red, redParams);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER);
        // Zero height with weight 1 lets the body fill whatever height the header and rule leave.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        bodyParams.topMargin = pctH(rs, 2.4f);
        bodyParams.bottomMargin = pctH(rs, 1.2f);
        root.addView(body, bodyParams);

        FrameLayout photo = new FrameLayout(activity);
        photo.setBackgroundColor(Color.rgb(222, 228, 233));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        if (vertical) {
            // Portrait splits the body height 43/57 between photo and text. Landscape splits the
            // width 42/58, with a gap before the text.
            body.addView(photo, new LinearLayout.LayoutParams(-1, 0, 0.43f));
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, 0, 0.57f);
            contentParams.topMargin = pctH(rs, 2.0f);
            body.addView(content, contentParams);
        } else {
            LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(0, -1, 0.42f);
            photoParams.rightMargin = pctW(rs, 3.5f);
            body.addView(photo, photoParams);
            body.addView(content, new LinearLayout.LayoutParams(0, -1, 0.58f));
        }

        TextView photoLabel = textView(Color.rgb(100, 116, 130), responsiveSp(24f, rs, 0.90f, 0.95f, 1.0f), 600);
        photoLabel.setText("FOTO DA MATÉRIA");
        photoLabel.setGravity(Gravity.CENTER);
        // The label is added before the image in the same frame, so the label shows until the
        // image becomes visible on top of it.
        photo.addView(photoLabel, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.INVISIBLE);
        photo.addView(image, new FrameLayout.LayoutParams(-1, -1));
        loadNewsImage(newsImageUrl(item), newsArticleUrl(item), image, loadToken);

        TextView category = textView(Color.rgb(198, 21, 31), responsiveSp(18f, rs, 0.90f, 0.94f, 1.0f), 600);
        category.setText("NOTÍCIAS");
        content.addView(category, fullWrap());

        String title = firstNonEmpty(item.optString("title", ""), "Notícia");
        TextView titleView = textView(Color.rgb(25, 29, 34), responsiveSp(54f, rs, 0.86f, 0.92f, 1.02f), 650);
        titleView.setGravity(Gravity.START);
        // Title line limits are 9 in portrait, 7 on square screens and 6 otherwise.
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
        source.setText(firstNonEmpty(item.optString("source_name", ""), "G1"));
        LinearLayout.LayoutParams sourceParams = fullWrap();
        sourceParams.topMargin = pctH(rs, 1.4f);
        content.addView(source, sourceParams);
        configureNewsCategoryResponsive(category);
        configureNewsFooterResponsive(source);
        return countdown;
    }

    /**
     * Dark Globo-style page. Unlike G1, the text comes before the photo in landscape, the source
     * name sits in the header, and the counter moves to a footer row under the body.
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
        overlay.addView(root, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, fullWrap());
        TextView logo = textView(Color.WHITE, responsiveSp(22f, rs, 0.90f, 0.94f, 1.0f), 650);
        logo.setText("O GLOBO  |  Notícias");
        header.addView(logo, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView source = textView(Color.argb(185, 255, 255, 255), responsiveSp(15f, rs, 0.92f, 0.95f, 1.0f), 500);
        source.setText(firstNonEmpty(item.optString("source_name", ""), "Notícias"));
        header.addView(source);

        View slash = new View(activity);
        slash.setBackgroundColor(Color.rgb(45, 121, 199));
        LinearLayout.LayoutParams slashParams = new LinearLayout.LayoutParams(-1, Math.max(dp(2), pctH(rs, 0.2f)));
        slashParams.topMargin = pctH(rs, 1.2f);
        root.addView(slash, slashParams);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        bodyParams.topMargin = pctH(rs, 2.5f);
        bodyParams.bottomMargin = pctH(rs, 1.5f);
        root.addView(body, bodyParams);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout photo = new FrameLayout(activity);
        photo.setBackgroundColor(Color.rgb(34, 55, 73));

        if (vertical) {
            body.addView(photo, new LinearLayout.LayoutParams(-1, 0, 0.43f));
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, 0, 0.57f);
            contentParams.topMargin = pctH(rs, 2.0f);
            body.addView(content, contentParams);
        } else {
            // Content is added first here, so it sits left of the photo. The right margin spaces
            // it from the photo.
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, -1, 0.59f);
            contentParams.rightMargin = pctW(rs, 3.5f);
            body.addView(content, contentParams);
            body.addView(photo, new LinearLayout.LayoutParams(0, -1, 0.41f));
        }

        TextView photoLabel = textView(Color.argb(155, 255, 255, 255), responsiveSp(23f, rs, 0.90f, 0.95f, 1.0f), 600);
        photoLabel.setText("FOTO DA MATÉRIA");
        photoLabel.setGravity(Gravity.CENTER);
        photo.addView(photoLabel, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setVisibility(View.INVISIBLE);
        photo.addView(image, new FrameLayout.LayoutParams(-1, -1));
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
        // The line takes all footer width not used by the counter and countdown, and is at least 2
        // dp tall.
        footer.addView(progressLine, new LinearLayout.LayoutParams(0, Math.max(dp(2), pctH(rs, 0.18f)), 1f));
        TextView counter = textView(Color.argb(165, 255, 255, 255), responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 500);
        // The leading spaces keep the counter text off the end of the line.
        counter.setText("   " + (index + 1) + "/" + loadedCount + "  •  Próxima em ");
        footer.addView(counter);
        TextView countdown = textView(Color.WHITE, responsiveSp(16f, rs, 0.92f, 0.95f, 1.0f), 600);
        countdown.setText(secondsLeft + "s");
        footer.addView(countdown);
        configureNewsCategoryResponsive(category);
        // Here source is the header label, since this layout has no footer source.
        configureNewsFooterResponsive(source);
        return countdown;
    }

    /**
     * Posts the source and category filters to the feed and returns its "items" array. Returns
     * null on a non-2xx status, a blank body, "ok" not true, or any exception. It can also return
     * null when "items" is absent.
     */
    private JSONArray fetchNews(JSONObject config) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            appendParam(form, "sources", jsonArrayCsv(config.optJSONArray("sources"), "g1"));
            appendParam(form, "categories", jsonArrayCsv(config.optJSONArray("categories"), "geral"));
            Log.i("WidgetRenderer", "Noticias ConfigDiag: sources=" + jsonArrayCsv(config.optJSONArray("sources"), "g1") + " | categories=" + jsonArrayCsv(config.optJSONArray("categories"), "geral") + " | template=" + config.optString("template", "") + " | count=" + config.optInt("count", 3));
            // count is clamped to 3..10, and two extra items are asked for, with at least 5. For
            // example, count 3 requests 5, count 9 would give 11 and is capped to 10, and a
            // missing count requests 5. The log line above shows the raw value.
            int requested = Math.max(3, Math.min(10, config.optInt("count", 3)));
            int loadTarget = Math.max(requested + 2, 5);
            appendParam(form, "count", String.valueOf(Math.min(10, loadTarget)));

            URL url = new URL("https://www.newsfeed.example/player/sitedemo/widgets/news-feed.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Timeouts are in milliseconds: 6 s to connect, 9 s to read.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(9000);
            // Output must be enabled before getOutputStream, or no request body can be written.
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
                Log.w("WidgetRenderer", "Notícias HTTP " + code);
                return null;
            }

            // The response text is read with a limit of 262144.
            String body = readText(connection.getInputStream(), 262144);
            if (body.trim().isEmpty()) return null;

            JSONObject json = new JSONObject(body);
            if (!json.optBoolean("ok", false)) return null;

            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                // Relative image paths are resolved against the feed host.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    String image = item.optString("image", "").trim();
                    if (image.startsWith("/")) {
                        // If put fails, the item keeps its relative path.
                        try { item.put("image", "https://www.newsfeed.example" + image); } catch (Exception ignored) {}
                    }
                }
            }
            return items;
        } catch (Exception ex) {
            Log.w("WidgetRenderer", "Notícias indisponíveis neste ciclo.", ex);
            return null;
        } finally {
            // The connection is released on every path, including the early null returns.
            if (connection != null) connection.disconnect();
        }
    }
}
