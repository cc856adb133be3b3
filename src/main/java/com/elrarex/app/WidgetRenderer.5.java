package com.elrarex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetRenderer {

    /**
     * loadNewsImage captures this token, and its UI-thread callback compares it with the current
     * value. A mismatch drops a late image.
     */
    private long renderToken = 0L;

    private boolean destroyed = false;

    /**
     * LruCache counts entries here, so it holds at most 6 bitmaps. When more than 6 stories are
     * prepared, the earliest may be evicted and downloaded again.
     */
    private final LruCache<String, Bitmap> newsImageCache = new LruCache<>(6);

    private final Activity activity;



    /**
     * Keeps items with a non-blank image URL, in order. Nothing is downloaded, and null input
     * gives an empty array.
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
     * Keeps items in their original order, dropping those with no image, a failed download, or an
     * image that repeats by URL or by look. Downloads happen here, so this must run off the UI
     * thread.
     */
    private JSONArray prepareNewsWithLoadableImages(JSONArray items, int limit) {

        JSONArray prepared = new JSONArray();

        if (items == null) {

            return prepared;

        }

        // The limit is clamped to 1..10, so 0 becomes 1 and 25 becomes 10.
        int safeLimit = Math.max(1, Math.min(10, limit));
        HashSet<String> seenUrls = new HashSet<>();
        HashSet<String> seenImages = new HashSet<>();
        // Only the first 10 items are scanned. Rejected items are not replaced from later ones, so
        // fewer than safeLimit may be returned.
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

            // Dedup key: the URL is trimmed, any #fragment is dropped, and it is lowercased. The
            // query string is kept, so the same photo at different sizes still counts as distinct
            // here.
            String canonical = imageUrl.trim();

            int hash = canonical.indexOf('#');

            if (hash >= 0) {
                canonical = canonical.substring(0, hash);
            }
            canonical = canonical.toLowerCase(Locale.US);

            if (seenUrls.contains(canonical)) {
                Log.i("WidgetRenderer", "Noticias UniquePreload: URL de foto repetida descartada | host=" + newsHost(imageUrl));
                continue;
            }

            Bitmap cached = newsImageCache.get(imageUrl);
            // A recycled cached bitmap cannot be drawn or sampled, so it is downloaded again.
            Bitmap bitmap = (cached == null || cached.isRecycled()) ? downloadNewsBitmap(imageUrl, newsArticleUrl(item)) : cached;

            if (bitmap == null) {
                Log.w("WidgetRenderer", "Noticias UniquePreload: foto invalida; materia descartada | host=" + newsHost(imageUrl));
                continue;
            }

            // Size plus a coarse 5x5 color sample, used to spot visually identical photos.
            StringBuilder signature = new StringBuilder();
            signature.append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
            int[] grid = new int[] {1, 3, 5, 7, 9};
            for (int gy : grid) {
                for (int gx : grid) {
                    // Samples sit at 10%, 30%, ... 90% of each side, clamped into the bitmap. A
                    // 1280x720 photo with gx=3 and gy=7 gives pixel (384, 504).
                    int px = Math.min(bitmap.getWidth() - 1, Math.max(0, bitmap.getWidth() * gx / 10));
                    int py = Math.min(bitmap.getHeight() - 1, Math.max(0, bitmap.getHeight() * gy / 10));
                    int c = bitmap.getPixel(px, py);
                    // Each channel keeps only its top 4 bits, so red 200 becomes 12. Small
                    // recompression noise then yields the same signature.
                    int r = (Color.red(c) >> 4) & 15;
                    int g = (Color.green(c) >> 4) & 15;
                    int b = (Color.blue(c) >> 4) & 15;
                    signature.append('-').append(r).append(g).append(b);
                }
            }

            String visualSignature = signature.toString();
            if (seenImages.contains(visualSignature)) {
                Log.i("WidgetRenderer", "Noticias UniquePreload: imagem visualmente repetida descartada | host=" + newsHost(imageUrl));
                continue;
            }

            // Keys are recorded only for accepted stories. A rejected image never blocks a later
            // one.
            seenUrls.add(canonical);
            seenImages.add(visualSignature);
            // Put here so that loadNewsImage finds the bitmap in the cache instead of downloading
            // it again.
            newsImageCache.put(imageUrl, bitmap);
            prepared.put(item);
            Log.i("WidgetRenderer", "Noticias UniquePreload: materia pronta " + prepared.length() + "/" + safeLimit);
            if (prepared.length() >= safeLimit) {
                break;
            }

        }

        Log.i("WidgetRenderer", "Noticias UniquePreload: FINAL | prontas=" + prepared.length() + " | solicitadas=" + safeLimit);
        return prepared;

    }

    /**
     * Maps aliases to one of five template names. Null, blank or unknown values fall back to
     * split_60_40.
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
     * Returns the first non-blank key in this order. Protocol-relative URLs get https, and an
     * empty string means there is no image.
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
     * Used only for logging. A malformed URL yields the placeholder instead of throwing.
     */
    private String newsHost(String url) {

        try {

            return new URL(url).getHost();

        } catch (Exception ignored) {

            return "desconhecido";

        }

    }

    /**
     * Only the first category is considered, and item must not be null. Missing or unknown
     * categories give NOTÍCIAS.
     */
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

    private GradientDrawable newsRoundedBackground(int color, float radiusPx) {

        GradientDrawable background = new GradientDrawable();

        background.setColor(color);

        background.setCornerRadius(radiusPx);

        return background;

    }

    private void loadNewsImage(String imageUrl, String articleUrl, ImageView target, long loadToken) {

        if (target == null || imageUrl == null || imageUrl.trim().isEmpty()) {

            return;

        }

        final String finalUrl = imageUrl.trim();
        // The tag is set before the cache check. A background load for a URL this view held
        // earlier then sees a different tag and is dropped.
        target.setTag(finalUrl);
        // A cache hit is applied synchronously, with no token check.
        Bitmap cached = newsImageCache.get(finalUrl);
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

            // The bitmap is cached even if the view no longer wants it, so a later render gets a
            // cache hit.
            newsImageCache.put(finalUrl, bitmap);

            activity.runOnUiThread(() -> {

                // Skip stale loads: renderer gone, newer render, detached view or reused view.
                if (destroyed || loadToken != renderToken || target.getParent() == null) {

                    return;

                }

                if (!finalUrl.equals(String.valueOf(target.getTag()))) {

                    return;

                }

                target.setImageBitmap(bitmap);

                target.setVisibility(View.VISIBLE);

            });

        }, "LP-NewsImage-V57").start();

    }

    /**
     * This makes blocking network calls, so callers must run it off the UI thread. Any failure
     * returns null instead of throwing an Exception.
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

                HttpURLConnection connection = null;

                try {

                    URL url = new URL(current);

                    connection = (HttpURLConnection) url.openConnection();

                    connection.setConnectTimeout(6500);

                    connection.setReadTimeout(10000);

                    // Redirects are resolved by hand so that each hop is counted.
                    // HttpURLConnection would not follow a redirect that switches between http and
                    // https.
                    connection.setInstanceFollowRedirects(false);

                    connection.setUseCaches(true);

                    connection.setRequestProperty(

                            "User-Agent",

                            "Mozilla/5.0 (Linux; Android 13; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

                    );

                    connection.setRequestProperty("Accept", "image/jpeg,image/png,image/*;q=0.8,*/*;q=0.3");

                    connection.setRequestProperty("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.7");

                    connection.setRequestProperty("Connection", "close");

                    if (articleUrl != null && !articleUrl.trim().isEmpty()) {

                        connection.setRequestProperty("Referer", articleUrl.trim());

                    }

                    int status = connection.getResponseCode();

                    if (status >= 300 && status < 400) {

                        String location = connection.getHeaderField("Location");

                        if (location == null || location.trim().isEmpty()) {

                            return null;

                        }

                        // A relative Location is resolved against the URL that returned it.
                        current = new URL(url, location.trim()).toString();

                        continue;

                    }

                    if (status < 200 || status >= 300) {

                        Log.w("WidgetRenderer", "Notícias V5.7: foto HTTP " + status + " | host=" + url.getHost());

                        return null;

                    }

                    String contentType = connection.getContentType();

                    int contentLength = connection.getContentLength();

                    // getContentLength returns -1 when the size is not declared, so this only
                    // catches declared sizes. The counting loop below enforces the same 12 MiB
                    // (12,582,912 bytes) on the actual stream.
                    if (contentLength > 12 * 1024 * 1024) {

                        Log.w("WidgetRenderer", "Notícias V5.7: foto ignorada por tamanho excessivo | " + contentLength);

                        return null;

                    }

                    try (InputStream in = connection.getInputStream();

                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {

                        byte[] buffer = new byte[16384];

                        int read;

                        int total = 0;

                        while ((read = in.read(buffer)) != -1) {

                            total += read;

                            if (total > 12 * 1024 * 1024) {

                                return null;

                            }

                            out.write(buffer, 0, read);

                        }

                        byte[] bytes = out.toByteArray();

                        Bitmap bitmap = decodeNewsBitmap(bytes);

                        // This check runs after sampling. Sampling never takes a side below
                        // 1280x720, so only the source size can cause a rejection here. A 900x1600
                        // portrait fails on width.
                        if (bitmap != null && (bitmap.getWidth() < 960 || bitmap.getHeight() < 500)) {
                            Log.w("WidgetRenderer", "Notícias HD Guard: foto rejeitada por baixa resolução | " + bitmap.getWidth() + "x" + bitmap.getHeight());
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            bitmap = null;
                        }

                        if (bitmap == null) {

                            Log.w("WidgetRenderer", "Notícias V5.7: BitmapFactory não decodificou | type=" + contentType + " | bytes=" + bytes.length + " | host=" + url.getHost());

                            return null;

                        }

                        Log.i("WidgetRenderer", "Notícias V5.7: foto OK | " + bitmap.getWidth() + "x" + bitmap.getHeight() + " | host=" + url.getHost());

                        return bitmap;

                    }

                } catch (Exception e) {

                    Log.w("WidgetRenderer", "Notícias V5.7: falha ao baixar foto | host=" + newsHost(current) + " | " + e.getClass().getSimpleName());

                    return null;

                } finally {

                    if (connection != null) {

                        connection.disconnect();

                    }

                }

            }

            // Reached only after 5 redirect hops without a final response.
            return null;

        } catch (Throwable thrown) {

            throw rethrow$(thrown);

        }

    }

    private Bitmap decodeNewsBitmap(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {

            return null;

        }

        try {

            BitmapFactory.Options bounds = new BitmapFactory.Options();

            // The bounds pass reads only the dimensions and allocates no pixels. Corrupt or
            // non-image data is rejected here.
            bounds.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.w("WidgetRenderer", "Noticias SafeBitmap: dimensoes invalidas");
                return null;
            }

            // Halve the sample size while the result stays at least 1280x720.
            int sampleSize = 1;
            // For example, 4000x3000 gives sample 2 and a 2000x1500 result, because sample 4 would
            // make the width 1000, below 1280. Images under 2560x1440 are never sampled.
            while ((bounds.outWidth / (sampleSize * 2)) >= 1280 && (bounds.outHeight / (sampleSize * 2)) >= 720) {
                sampleSize *= 2;
            }

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = Math.max(1, sampleSize);
            // RGB_565 uses 2 bytes per pixel and has no alpha, so a 2000x1500 result takes
            // 6,000,000 bytes.
            decode.inPreferredConfig = Bitmap.Config.RGB_565;
            decode.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (bitmap == null) {
                Log.w("WidgetRenderer", "Noticias SafeBitmap: decode retornou null | " + bounds.outWidth + "x" + bounds.outHeight + " | sample=" + sampleSize);
                return null;
            }

            Log.i("WidgetRenderer", "Noticias SafeBitmap: OK | original=" + bounds.outWidth + "x" + bounds.outHeight + " | final=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " | sample=" + sampleSize);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e("WidgetRenderer", "Noticias SafeBitmap: memoria insuficiente; materia descartada");
            return null;
        } catch (Throwable e) {
            Log.w("WidgetRenderer", "Noticias SafeBitmap: falha " + e.getClass().getSimpleName());
            return null;
        }

    }

    /**
     * Blank entries are skipped and nothing is escaped, so a value containing a comma cannot be
     * split back out. Null, empty or all-blank arrays return the fallback.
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

}
