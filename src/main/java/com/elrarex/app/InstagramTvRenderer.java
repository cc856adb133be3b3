package com.elrarex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget "Feed do Instagram": mostra os posts mais recentes do perfil, um de
 * cada vez. Duas diagramações, escolhidas pela orientação da área:
 *  - retrato: foto em cima, painel de legenda embaixo;
 *  - paisagem: foto à esquerda (9/16 da largura), painel de legenda à direita.
 * Sem legenda a foto ocupa a área inteira, com um selo da conta no canto.
 *
 * Fotos e vídeos são baixados para a pasta do app; o feed é buscado no
 * máximo a cada 10 minutos e arquivos fora da lista com mais de 3 dias são
 * apagados. Sem nenhum post, a tela mostra o aviso "publicações
 * indisponíveis".
 */
final class InstagramTvRenderer {
    private static final String TAG = "InstagramTv";
    private static final String PREFS = "ElraRexInstagramTv";
    private static final long REFRESH_MS = 10 * 60 * 1000L;
    private static final long KEEP_FILES_MS = 3 * 24 * 60 * 60 * 1000L;
    private static final int MAX_IMAGE_BYTES = 12 * 1024 * 1024;
    private static final int MAX_VIDEO_BYTES = 60 * 1024 * 1024;
    private static final int MAX_FILES = 40;
    private static final String TAG_RE = "#[\\p{L}\\p{N}_]+";

    private static final int BG = Color.rgb(14, 16, 20);
    private static final int PANEL_TOP = Color.rgb(22, 25, 31);
    private static final int TEXT = Color.rgb(244, 245, 247);
    private static final int MUTED = Color.rgb(169, 176, 187);
    private static final int RED = Color.rgb(214, 31, 44);

    private final Activity activity;
    private final Handler handler;
    private final SharedPreferences prefs;
    private final File dir;
    /**
     * A single thread runs prepare and every decode in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Bumped by stop(); every callback checks it through alive().
     */
    private int generation = 0;
    /**
     * The pending advance, kept so stop() can cancel it.
     */
    private Runnable rotation;

    /** Um post pronto pra mostrar. Imutável: o timer lê sem sincronizar. */
    private static final class Entry {
        final String id;
        final File file;
        final String caption;
        final String permalink; // link público do post
        final File video;
        final long videoMs;

        Entry(String id, File file, String caption, String permalink, File video, long videoMs) {
            this.id = id;
            this.file = file;
            this.caption = caption;
            this.permalink = permalink;
            this.video = video;
            this.videoMs = videoMs;
        }
    }

    /**
     * State of one start() call. Its gen is compared with generation so callbacks from an older
     * session do nothing.
     */
    private static final class Session {
        final int gen;
        final FrameLayout root;
        final int width;
        final int height;
        final boolean portrait;
        final String account;
        final int count;
        final long postMs;
        final Alive alive;
        final Extender extender;
        final boolean light; // tema claro
        final int bg;
        final int panelTop;
        final int textC;
        final int mutedC;
        final int ctaC;
        final int dotOff;
        /**
         * Written on the worker in publish and read on the main thread in advance.
         */
        volatile List<Entry> entries = new ArrayList<>();
        int index = -1;
        boolean showing = false;
        /** Início da sessão (SystemClock.uptimeMillis). */
        final long startedAt = SystemClock.uptimeMillis();
        /** Momento em que o primeiro post foi mostrado; 0 = ainda não. */
        volatile long firstAt = 0L;
        boolean painted = false;
        Runnable onReveal;
        Runnable onShown;

        Session(int gen, FrameLayout root, int width, int height, String account,
                int count, long postMs, Alive alive, Extender extender, boolean light) {
            this.gen = gen;
            this.root = root;
            // Width and height are at least 1 so layout math never divides by zero. A square area
            // counts as landscape.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.portrait = this.height > this.width;
            this.account = account;
            this.count = count;
            this.postMs = postMs;
            this.alive = alive;
            this.extender = extender;
            this.light = light;
            this.bg = light ? Color.WHITE : BG;
            this.panelTop = light ? Color.rgb(243, 244, 247) : PANEL_TOP;
            this.textC = light ? Color.rgb(20, 23, 28) : TEXT;
            this.mutedC = light ? Color.rgb(91, 100, 114) : MUTED;
            this.ctaC = light ? Color.rgb(107, 116, 130) : Color.rgb(143, 152, 166);
            this.dotOff = light ? Color.argb(46, 0, 0, 0) : Color.argb(56, 255, 255, 255);
        }
    }

    /**
     * External condition checked alongside generation before any UI step.
     */
    interface Alive {
        boolean ok();
    }

    /** Avisa quanto tempo o widget precisa na tela e quando o ciclo termina. */
    interface Extender {
        /**
         * Total time, counted from session start, the widget needs to finish one cycle.
         */
        void need(long ms);

        /**
         * Called once the last post is shown, with how long it stays.
         */
        void endIn(long ms);
    }

    InstagramTvRenderer(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.dir = new File(activity.getFilesDir(), "instagram_tv");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    void stop() {
        // Bumping first makes callbacks already posted for the old session no-ops.
        generation++;
        releaseVideo();
        if (rotation != null) {
            handler.removeCallbacks(rotation);
            rotation = null;
        }
    }

    void destroy() {
        stop();
        worker.shutdownNow();
    }

    void start(FrameLayout root, int width, int height, JSONObject instagramTv,
               Alive alive, Extender extender) {
        start(root, width, height, instagramTv, alive, extender, null, null);
    }

    /** Fundo deste widget: branco no tema claro, antracite no escuro. */
    static int backgroundFor(JSONObject instagramTv) {
        // Same "mode" check as start(): only "light" selects the light theme.
        return instagramTv != null && "light".equals(instagramTv.optString("mode", "dark"))
                ? Color.WHITE : BG;
    }

    /**
     * @param onReveal roda quando o primeiro post (ou o aviso) é pintado,
     *                 antes do fade. Sem ele a camada já nasce com a cor de
     *                 fundo do tema.
     * @param onShown  roda uma vez, ao fim do fade do primeiro post (ou logo
     *                 no aviso), depois de a camada receber a cor de fundo.
     */
    void start(FrameLayout root, int width, int height, JSONObject instagramTv,
               Alive alive, Extender extender, Runnable onReveal, Runnable onShown) {
        // Any previous session is stopped before the new one captures generation.
        stop();
        final int gen = generation;
        JSONObject cfg = instagramTv != null ? instagramTv : new JSONObject();
        // A single leading "@" is dropped, so "@loja" and "loja" give the same label "@loja".
        String username = cfg.optString("username", "").trim().replaceFirst("^@", "");
        String accountLabel = cfg.optString("account", "").trim();
        if (accountLabel.isEmpty()) accountLabel = username.isEmpty() ? "@instagram" : "@" + username;
        // An account label without "@" gets one, so "Loja" becomes "@Loja".
        if (!accountLabel.startsWith("@")) accountLabel = "@" + accountLabel;
        // Clamped to 1..10 posts, default 3.
        int count = Math.max(1, Math.min(10, cfg.optInt("count", 3)));
        // Clamped to 5..300 s per photo, default 15 s, stored in ms.
        long postMs = 1000L * Math.max(5, Math.min(300, cfg.optInt("postSeconds", 15)));
        boolean light = "light".equals(cfg.optString("mode", "dark"));

        // Camada própria do widget: cada post pintado entra por fade e os
        // anteriores são removidos atrás dele.
        FrameLayout layer = new FrameLayout(activity);
        // With onReveal the layer stays transparent until the first card fades in.
        if (onReveal == null) layer.setBackgroundColor(light ? Color.WHITE : BG);
        root.addView(layer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Session session = new Session(gen, layer, width, height, accountLabel, count,
                postMs, alive, extender, light);
        session.onReveal = onReveal;
        session.onShown = onShown;

        String feedKey = feedKey(cfg.optString("feed_url", ""));
        JSONArray embedded = cfg.optJSONArray("posts");
        worker.execute(() -> prepare(session, feedKey, embedded));
    }

    private boolean alive(Session session) {
        return session.gen == generation && session.alive.ok();
    }

    private void prepare(Session session, String feedKey, JSONArray embedded) {
        try {
            // The prefs key is "feed_" plus the first 16 hex digits of the key's SHA-1. An empty
            // key means no cache and no fetch.
            String keyHash = feedKey.isEmpty() ? "" :
                    "feed_" + sha1(feedKey).substring(0, 16);
            JSONArray posts = null;
            if (!keyHash.isEmpty()) {
                String cached = prefs.getString(keyHash, "");
                if (!cached.isEmpty()) posts = new JSONArray(cached);
            }
            // An empty or missing cache falls back to the posts embedded in the config.
            if (posts == null || posts.length() == 0) posts = embedded;

            // 1) Só o que já está em disco, sem baixar nada.
            publish(session, entriesFrom(posts, session.count, false, false));

            // 2) Feed novo, no máximo a cada REFRESH_MS. Só substitui o
            //    guardado se trouxe algo.
            long lastFetch = keyHash.isEmpty() ? 0L : prefs.getLong(keyHash + "_at", 0L);
            // lastFetch is 0 when never fetched, so the first run always fetches.
            if (!feedKey.isEmpty() && System.currentTimeMillis() - lastFetch > REFRESH_MS) {
                JSONArray fresh = fetchFeed(feedKey);
                if (fresh != null && fresh.length() > 0) {
                    prefs.edit()
                            .putString(keyHash, fresh.toString())
                            .putLong(keyHash + "_at", System.currentTimeMillis())
                            .apply();
                    posts = fresh;
                    Log.i(TAG, "Instagram TV: feed atualizado, " + fresh.length() + " posts");
                } else {
                    Log.w(TAG, "Instagram TV: feed indisponível; usando posts guardados");
                }
            }
            // The fetch can take seconds; a session stopped meanwhile must not publish or touch
            // files.
            if (!alive(session)) return;

            // 3) Baixa as fotos que faltam e publica; depois também os vídeos.
            publish(session, entriesFrom(posts, session.count, true, false));
            // This final list includes videos and is the one cleanup keeps, so every file it names
            // survives.
            List<Entry> applied = entriesFrom(posts, session.count, true, true);
            publish(session, applied);
            cleanup(applied);
            // The notice appears only when nothing was ever shown; earlier publishes with content
            // win.
            if (applied.isEmpty()) {
                handler.post(() -> {
                    if (alive(session) && !session.showing) showEmpty(session);
                });
            }
        } catch (Exception error) {
            Log.w(TAG, "Instagram TV: falha ao preparar", error);
            handler.post(() -> {
                if (alive(session) && !session.showing) showEmpty(session);
            });
        }
    }

    /** Publica a lista nova, pede ao extender o tempo de um ciclo inteiro e,
     *  se nada está na tela ainda, mostra o primeiro post. */
    private void publish(Session session, List<Entry> entries) {
        if (entries.isEmpty()) return;
        session.entries = entries;
        // The time asked for is what has already passed since the session began (up to the first
        // post, or up to now if nothing has shown yet) plus one full cycle. For example, 3 photos
        // at 15 s with 2 s gone gives 2000 + 45000 + 1500 = 48500 ms.
        long need = Math.max(0L, (session.firstAt > 0L
                ? session.firstAt : SystemClock.uptimeMillis()) - session.startedAt)
                + plannedMs(session, entries);
        handler.post(() -> {
            if (!alive(session)) return;
            if (session.extender != null) session.extender.need(need);
            // Only the first non-empty publish starts the rotation. Later ones just swap entries,
            // and advance() picks up the new list on its next step.
            if (!alive(session) || session.showing) return;
            session.showing = true;
            advance(session);
        });
    }

    /** Monta as entradas na ordem do feed, limitadas a [count]. Só entra post
     *  com a foto em disco; com [download] baixa as fotos que faltam, com
     *  [downloadVideo] também os vídeos. */
    private List<Entry> entriesFrom(JSONArray posts, int count, boolean download, boolean downloadVideo) {
        List<Entry> entries = new ArrayList<>();
        if (posts == null) return entries;
        for (int i = 0; i < posts.length() && entries.size() < count; i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post == null) continue;
            String url = post.optString("image", "").trim();
            if (!url.startsWith("https://")) continue;
            // Only letters, digits and underscore remain, so the id cannot add path separators to
            // the file name. If none remain, 20 hex digits of the URL's SHA-1 are used.
            String id = post.optString("id", "").replaceAll("[^A-Za-z0-9_]", "");
            if (id.isEmpty()) id = sha1(url).substring(0, 20);
            File file = new File(dir, id + ".jpg");
            // A zero-length file counts as missing.
            boolean cached = file.isFile() && file.length() != 0;
            if (cached) {
                // Touching the file keeps it at the front of cleanup's newest-first order and
                // inside KEEP_FILES_MS.
                file.setLastModified(System.currentTimeMillis()); // mais-recente = mais usado
            } else if (!download || !downloadTo(url, file)) {
                continue; // sem imagem pronta não tem o que mostrar
            }
            // Falls back to caption_display, then to empty. Capped at 320 code points.
            String caption = cleanCaption(post.optString("caption", post.optString("caption_display", "")), 320);
            String permalink = post.optString("permalink", "").trim();
            // Only https permalinks are kept; anything else becomes empty.
            if (!permalink.startsWith("https://")) permalink = "";
            String videoUrl = post.optString("video", "").trim();
            File video = null;
            long videoMs = 0L;
            if (videoUrl.startsWith("https://")) {
                video = new File(dir, id + ".mp4");
                if (video.isFile() && video.length() > 0L) {
                    video.setLastModified(System.currentTimeMillis());
                } else if (!downloadVideo || !downloadVideoTo(videoUrl, video)) {
                    video = null;
                }
                if (video != null) {
                    videoMs = videoDuration(video);
                    // A video with no readable duration is deleted and the post shows as a photo.
                    if (videoMs <= 0L) {
                        //noinspection ResultOfMethodCallIgnored
                        video.delete();
                        video = null;
                    }
                }
            }
            entries.add(new Entry(id, file, caption, permalink, video, videoMs));
        }
        return entries;
    }

    private JSONArray fetchFeed(String feedKey) {
        HttpURLConnection connection = null;
        try {
            String base = "https://www.panel.example";
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            if (!base.startsWith("https://")) return null;
            URL url = new URL(base + "/player/api/v2/device/instagram-feed.php?key="
                    + URLEncoder.encode(feedKey, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ElraRex-Android-Widget/1.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Instagram TV: feed HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                // The feed body is capped at 1 MiB by readAll.
                String body = new String(readAll(stream, 1024 * 1024), "UTF-8");
                JSONObject json = new JSONObject(body);
                // Anything other than "ok": true yields null, which leaves the stored feed in
                // place.
                return json.optBoolean("ok", false) ? json.optJSONArray("items") : null;
            }
        } catch (Exception error) {
            Log.w(TAG, "Instagram TV: feed sem resposta (" + error.getClass().getSimpleName() + ")");
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean downloadTo(String url, File target) {
        // The download goes to ".part" and is renamed to the final name only after the size and
        // decode checks pass. After a successful rename the ".part" path no longer exists, so the
        // delete in finally only removes leftovers from failures.
        File tmp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "ElraRex-Android-Widget/1.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16384];
                int total = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // Going over the cap returns false; finally then deletes the partial file.
                    if (total > MAX_IMAGE_BYTES) return false;
                    out.write(buffer, 0, read);
                }
            }
            // decodifica o cabeçalho: arquivo corrompido não vira post preto.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tmp.getPath(), options);
            // Only the header is decoded here; any size below 1 means the format was not
            // recognised.
            if (options.outWidth < 1 || options.outHeight < 1) return false;
            return tmp.renameTo(target);
        } catch (Exception error) {
            Log.w(TAG, "Instagram TV: foto não baixada (" + error.getClass().getSimpleName() + ")");
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            tmp.delete();
        }
    }

    private boolean downloadVideoTo(String url, File target) {
        File tmp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "ElraRex-Android-Widget/1.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // getContentLength() is -1 when the length is unknown, so such responses pass here and
            // only the byte count in the loop limits them.
            if (connection.getContentLength() > MAX_VIDEO_BYTES) {
                Log.w(TAG, "Instagram TV: vídeo grande demais; mostrando a capa");
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[32768];
                long total = 0L;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > MAX_VIDEO_BYTES) return false;
                    out.write(buffer, 0, read);
                }
            }
            // vídeo sem duração legível não é aproveitado
            if (videoDuration(tmp) <= 0L) return false;
            return tmp.renameTo(target);
        } catch (Exception error) {
            Log.w(TAG, "Instagram TV: vídeo não baixado (" + error.getClass().getSimpleName() + ")");
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            tmp.delete();
        }
    }

    private static final Pattern ONLY_TAGS =
            Pattern.compile("^[\\s\\p{P}]*(?:#[\\p{L}\\p{N}_]+[\\s\\p{P}]*)*$");
    private static final Pattern TAG_RUN =
            Pattern.compile("(?:\\s*#[\\p{L}\\p{N}_]+){2,}");
    private static final Pattern TAG_AFTER_SENTENCE =
            Pattern.compile("([.!?\u2026)])\\s*#[\\p{L}\\p{N}_]+\\s*$");
    private static final Pattern TAG_WORD = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private static final Pattern SENTENCE_END =
            Pattern.compile("[.!?\u2026](?=\\s)|\\n");

    /** Devolve a legenda pronta pra tela, por linha:
     *  - linha que é SÓ hashtags vira linha vazia;
     *  - sequência de duas ou mais tags some;
     *  - uma tag no fim da linha depois da pontuação some, a pontuação fica;
     *  - as demais tags perdem o "#" e ficam como palavra.
     *  As quebras de parágrafo são preservadas (três ou mais viram duas).
     *  Acima de [maxChars] codepoints corta no fim da última frase, se ela
     *  passar de 45% do limite; senão na última palavra, se passar de 60%;
     *  senão no próprio limite. O corte ganha reticências. */
    static String cleanCaption(String raw, int maxChars) {
        if (raw == null) return "";
        // HTML-like tags are removed, and CR/CRLF become LF before splitting. The -1 limit keeps
        // trailing empty lines, so paragraph breaks survive.
        String text = raw.replaceAll("<[^>]*>", "").replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder body = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String keep;
            // For example, "#a #b" or ". #a, #b" becomes an empty line.
            if (ONLY_TAGS.matcher(line).matches()) {
                keep = "";
            } else {
                // For example, "Bom dia #cafe #manha" becomes "Bom dia".
                keep = TAG_RUN.matcher(line).replaceAll("");        // corpo #tag #mais
                // For example, "Chegou! #novidade" becomes "Chegou!".
                keep = TAG_AFTER_SENTENCE.matcher(keep).replaceAll("$1"); // frase. #tag (mantém o ponto)
                // For example, "Amo #cafe quente" becomes "Amo cafe quente".
                keep = TAG_WORD.matcher(keep).replaceAll("$1");     // #tag -> tag
                // Runs of spaces, tabs and NBSP collapse to one space, and a space before
                // punctuation is dropped ("oi ," becomes "oi,").
                keep = keep.replaceAll("[ \\t\\u00A0]+", " ")
                        .replaceAll(" +([,.;:!?])", "$1")
                        .trim();
            }
            if (i > 0) body.append('\n');
            body.append(keep);
        }
        String cleaned = body.toString().replaceAll("\n{3,}", "\n\n").trim();
        int length = cleaned.codePointCount(0, cleaned.length());
        if (cleaned.isEmpty() || length <= maxChars) return cleaned;
        // The cut is made by code points so a surrogate pair is never split.
        String head = cleaned.substring(0, cleaned.offsetByCodePoints(0, maxChars));
        // preferência: fim da última frase inteira na janela (quebra de linha
        // conta como fronteira).
        int cut = -1;
        Matcher end = SENTENCE_END.matcher(head);
        while (end.find()) cut = end.end();
        // With maxChars 320, the sentence cut is used only if it keeps at least 144 code points.
        // Otherwise the last space is used if it keeps more than 192. Otherwise the text is cut
        // hard at 320.
        if (cut < 0 || head.codePointCount(0, cut) < maxChars * 0.45f) {
            int space = head.lastIndexOf(' ');
            cut = space > 0 && head.codePointCount(0, space) > maxChars * 0.6f
                    ? space : head.length();
        }
        // cut is a char index in head, which is a prefix of cleaned, so it is valid here.
        String out = cleaned.substring(0, cut);
        // tira espaços e pontuação do fim antes das reticências
        out = out.replaceAll("[\\s,;:\\-\u2014.]+$", "");
        return out + "\u2026";
    }

    private void cleanup(List<Entry> entries) {
        Set<String> wanted = new HashSet<>();
        for (Entry entry : entries) {
            wanted.add(entry.file.getName());
            if (entry.video != null) wanted.add(entry.video.getName());
        }
        File[] children = dir.listFiles();
        if (children == null) return;
        long now = System.currentTimeMillis();
        // Mais recentes primeiro: fora da lista ativa, caem os que passam dos
        // MAX_FILES primeiros, os antigos e os .part que sobraram.
        Arrays.sort(children,
                (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < children.length; i++) {
            File child = children[i];
            // Positions count every file, active ones included. Only files outside the active list
            // are ever deleted.
            if (wanted.contains(child.getName())) continue;
            // A file goes if it is a ".part" leftover, lies past the 40 newest, or is older than 3
            // days.
            boolean discard = child.getName().endsWith(".part")
                    || i >= MAX_FILES
                    || now - child.lastModified() > KEEP_FILES_MS;
            if (discard) //noinspection ResultOfMethodCallIgnored
                child.delete();
        }
    }

    /** Exposição de uma entrada: vídeo toca inteiro (até VIDEO_MAX_MS) com
     *  uma folga, foto usa o tempo configurado. */
    private static long showMsOf(Session session, Entry entry) {
        // For example, a 90 s video shows for 60000 + 600 = 60600 ms, and a 20 s video for 20600
        // ms.
        if (entry.video != null) return Math.min(entry.videoMs, VIDEO_MAX_MS) + 600L;
        return session.postMs;
    }

    /** Teto de exibição de um vídeo. */
    private static final long VIDEO_MAX_MS = 60_000L;

    /** Duração declarada no arquivo, em ms; 0 = não deu pra ler. */
    private static long videoDuration(File file) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.getPath());
            String duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0L : Long.parseLong(duration.trim());
        } catch (Throwable throwable) {
            return 0L;
        } finally {
            try {
                r.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Duração de um ciclo inteiro da lista, mais uma folga de 1,5 s. */
    private static long plannedMs(Session session, List<Entry> entries) {
        long ms = 0L;
        for (Entry entry : entries) ms += showMsOf(session, entry);
        return ms + 1500L;
    }

    private void advance(Session session) {
        if (!alive(session)) return;
        List<Entry> entries = session.entries;
        if (entries.isEmpty()) return;
        if (session.firstAt == 0L) session.firstAt = SystemClock.uptimeMillis();
        // The modulo keeps the index in range even after publish swaps in a list of a different
        // size.
        session.index = (session.index + 1) % entries.size();
        final int index = session.index;
        final Entry entry = entries.get(index);
        final int total = entries.size();
        worker.execute(() -> {
            // decodifica no tamanho da caixa da foto
            int boxW = session.portrait
                    ? session.width
                    : Math.round(session.width * (9f / 16f));
            Bitmap[] bitmaps = decode(entry.file, boxW, session.height);
            handler.post(() -> {
                if (!alive(session)) return;
                if (bitmaps == null) {
                    Log.w(TAG, "Instagram TV: foto ilegível, pulando " + entry.id);
                } else {
                    paint(session, entry, bitmaps[0], bitmaps[1], index, total);
                    Log.i(TAG, "Instagram TV: post " + (index + 1) + "/" + total
                            + (session.portrait ? " (em pé)" : " (deitada)"));
                }
                // No último post mostrado o ciclo termina: avisa o extender em
                // vez de agendar o próximo. Foto ilegível pula logo.
                boolean last = index >= session.entries.size() - 1;
                // An unreadable photo moves on after 300 ms. A readable one that is not last is
                // scheduled for its own display time. The last one, readable or not, stops the
                // rotation and tells the extender when the cycle ends.
                if (!last) {
                    rotation = () -> advance(session);
                    handler.postDelayed(rotation, bitmaps != null
                            ? showMsOf(session, entry) : 300L);
                } else if (session.extender != null) {
                    session.extender.endIn(bitmaps != null ? showMsOf(session, entry) + 300L : 300L);
                }
            });
        });
    }

    /** {nítida, miniatura de 24px de largura} no tamanho da caixa, ou null se ilegível. */
    private static Bitmap[] decode(File file, int boxWidth, int boxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (options.outWidth < 1 || options.outHeight < 1) return null;
            // amostragem por potência de 2 sem ficar menor que a caixa
            int sample = 1;
            // For example, a 4000x3000 file in a 1080x1000 box: halving once gives 2000x1500,
            // still at least the box. Halving again would make the width 1000, below 1080, so the
            // sample stays 2.
            while (options.outWidth / (sample * 2) >= boxWidth
                    && options.outHeight / (sample * 2) >= boxHeight) {
                sample *= 2;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap sharp = BitmapFactory.decodeFile(file.getPath(), decode);
            if (sharp == null) return null;
            int small = 24;
            // The thumbnail is 24 px wide with the same aspect; 2000x1500 gives 24x18. Height is
            // at least 1.
            Bitmap soft = Bitmap.createScaledBitmap(sharp, small,
                    Math.max(1, Math.round(sharp.getHeight() * small / (float) sharp.getWidth())), true);
            return new Bitmap[]{sharp, soft};
        } catch (Throwable error) {
            return null;
        }
    }

    /** Fade do post novo por cima do anterior; ao terminar, os anteriores
     *  saem todos juntos. */
    private void paint(Session session, Entry entry, Bitmap sharp, Bitmap soft,
                       int index, int total) {
        // Any video from the previous card stops before the new card is added.
        releaseVideo(); // um vídeo por vez
        View view = buildPost(session, entry, sharp, soft, index, total);
        view.setAlpha(0f);
        session.root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Only the first card painted in a session counts as the reveal.
        boolean reveal = !session.painted;
        session.painted = true;
        if (reveal && session.onReveal != null) session.onReveal.run();
        // The first card fades in faster when the caller handles the reveal.
        int fade = reveal && session.onReveal != null ? 450 : 700;
        view.animate().alpha(1f).setDuration(fade).withEndAction(() -> {
            // The new card was added last, so removing index 0 until one child remains drops every
            // older card, including the notice.
            while (session.root.getChildCount() > 1) {
                session.root.removeViewAt(0);
            }
            if (reveal && session.onShown != null) {
                // The layer gets its background only after the first card is opaque, so it never
                // shows through the fade.
                session.root.setBackgroundColor(session.bg);
                session.onShown.run();
            }
        }).start();
    }

    private void showEmpty(Session session) {
        // If nothing was painted yet, the notice counts as the reveal; onShown runs at once since
        // there is no fade.
        if (!session.painted) {
            session.painted = true;
            if (session.onReveal != null) session.onReveal.run();
            if (session.onShown != null) {
                session.root.setBackgroundColor(session.bg);
                session.onShown.run();
            }
        }
        // unit is 1% of the shorter side: width in portrait, height otherwise.
        float ref = session.portrait ? session.width : session.height;
        float unit = ref / 100f;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.addView(new IconView(activity, session.mutedC),
                new LinearLayout.LayoutParams(px(unit * 7f), px(unit * 7f)));
        TextView handle = text(session.account, session.textC, unit * (session.portrait ? 5.4f : 4f), true);
        handle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap.topMargin = px(unit * 2f);
        box.addView(handle, gap);
        TextView note = text("Publicações indisponíveis no momento.", session.mutedC,
                unit * (session.portrait ? 3.6f : 2.6f), false);
        note.setGravity(Gravity.CENTER);
        box.addView(note, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The notice replaces whatever the layer holds.
        session.root.removeAllViews();
        session.root.addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Log.i(TAG, "Instagram TV: sem posts para mostrar (" + session.account + ")");
    }

    /** Um cartão completo. A foto entra inteira na caixa dela, sobre a
     *  miniatura esticada e escurecida (ou clareada no tema claro). Com
     *  legenda: retrato = caixa em cima do painel de texto, paisagem = 9:16
     *  à esquerda com o painel à direita. Sem legenda: a foto ocupa a área
     *  inteira e um selo da conta fica no canto inferior esquerdo. */
    private View buildPost(Session session, Entry entry, Bitmap sharp, Bitmap soft,
                           int index, int total) {
        int width = session.width;
        int height = session.height;
        boolean portrait = session.portrait;
        boolean hasCaption = !entry.caption.isEmpty();
        float ref = portrait ? width : height;
        float unit = ref / 100f;

        FrameLayout stage = new FrameLayout(activity);
        stage.setBackgroundColor(session.bg);

        // Caixa da foto: com legenda, retrato usa 58% da altura e paisagem
        // 9/16 da largura; sem legenda, a área inteira.
        int boxW = width;
        int boxH = height;
        if (hasCaption) {
            // With a caption, the photo gets the top 58% in portrait and the left 9/16 in
            // landscape; the panel takes the rest.
            if (portrait) boxH = Math.round(height * 0.58f);
            else boxW = Math.round(width * (9f / 16f));
        }
        FrameLayout photoBox = new FrameLayout(activity);
        photoBox.setBackgroundColor(session.light ? Color.rgb(238, 240, 243) : Color.BLACK);
        // fundo = a miniatura da mesma foto esticada sob a caixa inteira
        ImageView blurFill = new ImageView(activity);
        blurFill.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blurFill.setImageBitmap(soft);
        // SRC_ATOP tints only the bitmap's own pixels: darker in the dark theme, lighter in the
        // light one.
        blurFill.setColorFilter(session.light
                        ? Color.argb(120, 255, 255, 255) : Color.argb(130, 0, 0, 0),
                PorterDuff.Mode.SRC_ATOP);
        photoBox.addView(blurFill, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView photo = new ImageView(activity);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setImageBitmap(sharp);
        photoBox.addView(photo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The cover photo stays in front until the video's first frame renders.
        if (entry.video != null) attachVideo(session, entry, photoBox, photo, boxW, boxH);
        stage.addView(photoBox, new FrameLayout.LayoutParams(boxW, boxH, Gravity.TOP | Gravity.START));

        if (!hasCaption) {
            // foto sem legenda: selo da conta no canto inferior esquerdo
            LinearLayout chip = new LinearLayout(activity);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(px(unit * (portrait ? 3f : 2f)), px(unit * (portrait ? 1.8f : 1.2f)),
                    px(unit * (portrait ? 3f : 2f)), px(unit * (portrait ? 1.8f : 1.2f)));
            GradientDrawable chipBg = new GradientDrawable();
            chipBg.setColor(Color.argb(150, 10, 12, 16));
            chipBg.setCornerRadius(unit * 10f);
            chip.setBackground(chipBg);
            // o selo é sempre escuro: ícone e nome claros nos dois temas
            chip.addView(new IconView(activity, TEXT),
                    new LinearLayout.LayoutParams(px(unit * (portrait ? 3.6f : 2.6f)),
                            px(unit * (portrait ? 3.6f : 2.6f))));
            TextView chipName = text(session.account, TEXT, unit * (portrait ? 3.2f : 2.4f), false);
            LinearLayout.LayoutParams nameGap = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nameGap.leftMargin = px(unit * (portrait ? 2f : 1.4f));
            chip.addView(chipName, nameGap);
            View chipDots = dots(total, index, unit, portrait, Color.argb(56, 255, 255, 255));
            if (chipDots != null) {
                LinearLayout.LayoutParams dotsGap = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                dotsGap.leftMargin = px(unit * (portrait ? 2f : 1.4f));
                chip.addView(chipDots, dotsGap);
            }
            FrameLayout.LayoutParams chipPos = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.START);
            chipPos.leftMargin = px(unit * (portrait ? 4f : 3f));
            chipPos.bottomMargin = px(unit * (portrait ? 4f : 3f));
            stage.addView(chip, chipPos);
            return stage;
        }

        // painel de texto no lado livre (portrait: embaixo; landscape: direita)
        int panelW = portrait ? width : width - boxW;
        int panelH = portrait ? height - boxH : height;
        FrameLayout panel = new FrameLayout(activity);
        panel.setBackground(new GradientDrawable(
                portrait ? GradientDrawable.Orientation.TOP_BOTTOM : GradientDrawable.Orientation.TL_BR,
                new int[]{session.panelTop, session.bg}));
        FrameLayout.LayoutParams panelPos = new FrameLayout.LayoutParams(
                panelW, panelH, Gravity.TOP | Gravity.START);
        if (portrait) panelPos.topMargin = boxH;
        else panelPos.leftMargin = boxW;
        stage.addView(panel, panelPos);

        int padTop = px(unit * (portrait ? 6f : 8f));
        int padX = px(unit * (portrait ? 7f : 6.2f));
        int padBottom = px(unit * (portrait ? 11f : 9f));

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(portrait ? Gravity.TOP | Gravity.START : Gravity.START | Gravity.CENTER_VERTICAL);
        column.setPadding(padX, padTop, padX, padBottom);
        panel.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        float bodySize = unit * (portrait ? 3.3f : 2.6f);
        float handleSize = unit * (portrait ? 3.6f : 2.8f);

        // ícone + nome da conta
        LinearLayout author = new LinearLayout(activity);
        author.setOrientation(LinearLayout.HORIZONTAL);
        author.setGravity(Gravity.CENTER_VERTICAL);
        author.addView(new IconView(activity, session.mutedC),
                new LinearLayout.LayoutParams(px(handleSize), px(handleSize)));
        TextView authorName = text(session.account, session.mutedC, bodySize, false);
        LinearLayout.LayoutParams authorGap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        authorGap.leftMargin = px(unit * (portrait ? 1.6f : 1.1f));
        author.addView(authorName, authorGap);
        column.addView(author, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // tracinho vermelho entre o nome e a legenda
        View divider = new View(activity);
        GradientDrawable dividerBg = new GradientDrawable();
        dividerBg.setColor(RED);
        dividerBg.setCornerRadius(unit);
        divider.setBackground(dividerBg);
        LinearLayout.LayoutParams dividerPos = new LinearLayout.LayoutParams(
                px(unit * (portrait ? 9f : 7f)), Math.max(2, px(unit * (portrait ? 0.7f : 0.5f))));
        dividerPos.topMargin = px(unit * (portrait ? 3f : 2.4f));
        dividerPos.bottomMargin = px(unit * (portrait ? 4f : 3.2f));
        column.addView(divider, dividerPos);

        // a legenda fica com a altura que sobra na coluna
        TextView caption = new TextView(activity);
        caption.setTextColor(session.textC);
        caption.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        caption.setIncludeFontPadding(false);
        caption.setLineSpacing(0f, 1.24f);
        // Caption height is the panel minus the paddings, the author row (estimated as the larger
        // of the icon and 1.3 times the body size), the divider thickness and its two margins.
        // These must match the sizes used above.
        int columnContent = panelH - padTop - padBottom
                - Math.round(Math.max(handleSize, bodySize * 1.3f))
                - Math.max(2, px(unit * (portrait ? 0.7f : 0.5f)))
                - px(unit * (portrait ? 3f : 2.4f))
                - px(unit * (portrait ? 4f : 3.2f));
        fitCaption(caption, entry.caption,
                panelW - padX * 2, columnContent, unit, portrait);
        column.addView(caption, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // chamada no canto inferior direito do painel
        TextView cta = text("Veja o post completo no Instagram", session.ctaC,
                unit * (portrait ? 3f : 2.2f), false);
        cta.setGravity(Gravity.END);
        FrameLayout.LayoutParams ctaPos = new FrameLayout.LayoutParams(
                Math.round(panelW * 0.62f), FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        ctaPos.rightMargin = padX;
        ctaPos.bottomMargin = px(unit * (portrait ? 5.4f : 5.2f));
        panel.addView(cta, ctaPos);

        // paginação
        View dots = dots(total, index, unit, portrait, session.dotOff);
        if (dots != null) {
            FrameLayout.LayoutParams dotsPos = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.START);
            dotsPos.leftMargin = padX;
            dotsPos.bottomMargin = px(unit * (portrait ? 6f : 5.5f));
            panel.addView(dots, dotsPos);
        }
        return stage;
    }

    private void attachVideo(final Session session, final Entry entry, FrameLayout photoBox,
                             final ImageView front, final int boxW, final int boxH) {
        // TextureView centrado na caixa; fitVideo acerta a proporção quando o
        // tamanho do vídeo chega.
        final TextureView tv = new TextureView(activity);
        photoBox.addView(tv, new FrameLayout.LayoutParams(
                boxW, boxH, Gravity.CENTER));
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                // The surface can appear after the session is stopped; then nothing plays.
                if (!alive(session)) return; // sessão encerrada: não toca
                try {
                    // um vídeo por vez
                    releaseVideo();
                    MediaPlayer player = new MediaPlayer();
                    // The field is set before setup, so releaseVideo() can free this player even
                    // if a later step throws.
                    InstagramTvRenderer.this.player = player;
                    player.setDataSource(entry.video.getPath());
                    videoSurface = new Surface(surface);
                    player.setSurface(videoSurface);
                    player.setVolume(0f, 0f);
                    player.setLooping(false);
                    player.setOnVideoSizeChangedListener((mp, vw, vh) ->
                            fitVideo(tv, vw, vh, boxW, boxH));
                    // a capa só some quando o primeiro quadro aparece
                    player.setOnInfoListener((mp, what, extra) -> {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // Returning false leaves other info events to default handling.
                            front.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    });
                    player.setOnErrorListener((mp, what, extra) -> {
                        Log.w(TAG, "Instagram TV: erro no vídeo (" + what + "/" + extra
                                + "); fica a capa");
                        releaseVideo();
                        return true; // a capa continua na tela
                    });
                    player.setOnPreparedListener(MediaPlayer::start);
                    player.prepareAsync();
                    Log.i(TAG, "Instagram TV: tocando vídeo " + entry.id
                            + " (" + entry.videoMs + " ms)");
                } catch (Exception error) {
                    Log.w(TAG, "Instagram TV: vídeo não iniciou ("
                            + error.getClass().getSimpleName() + ")");
                    releaseVideo();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release its SurfaceTexture itself.
                return true; // quem solta o player é releaseVideo()
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /** Encaixa o TextureView inteiro na caixa mantendo a proporção do vídeo. */
    private static void fitVideo(TextureView tv, int videoW, int videoH, int boxW, int boxH) {
        if (videoW < 1 || videoH < 1) return;
        // The scale fits the whole frame inside the box. For example, a 1920x1080 video in a
        // 608x1080 box gives a scale of about 0.317 and a 608x342 view.
        float scale = Math.min(boxW / (float) videoW, boxH / (float) videoH);
        tv.setLayoutParams(new FrameLayout.LayoutParams(
                Math.max(1, Math.round(videoW * scale)),
                Math.max(1, Math.round(videoH * scale)), Gravity.CENTER));
    }

    /** Player do vídeo em exibição; um por vez. */
    private MediaPlayer player;
    /** The Surface the player draws on, released with it. */
    private Surface videoSurface;

    private void releaseVideo() {
        // The field is cleared before stop/release, so a nested call (from the error listener)
        // finds null and returns.
        MediaPlayer old = player;
        player = null;
        if (old == null) return;
        // stop() throws in some player states; release() is still attempted.
        try {
            old.setOnCompletionListener(null);
            old.stop();
        } catch (Throwable ignored) {
        }
        try {
            old.release();
        } catch (Throwable ignored) {
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    private static LinearLayout.LayoutParams spaced(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /** Escolhe a maior fonte da escada em que a legenda cabe na altura;
     *  legendas longas começam mais abaixo na escada. No último degrau, se
     *  ainda não couber, limita as linhas e corta com reticências. */
    private void fitCaption(TextView caption, String text, int maxWidth, int maxHeight,
                            float unit, boolean portrait) {
        float[] steps;
        if (portrait) {
            steps = new float[]{6.6f, 5.6f, 4.8f, 4.2f, 3.6f};
        } else {
            steps = new float[]{5.6f, 4.6f, 3.8f, 3.2f, 2.7f};
        }
        // peso da legenda: caracteres + 18 por quebra de linha
        int weight = text.length() + (text.split("\n").length - 1) * 18;
        // Weight is characters plus 18 per line break. For example, 70 characters on two lines
        // weighs 88, which starts at step 1.
        int step;
        if (weight <= 80) step = 0;
        else if (weight <= 160) step = 1;
        else if (weight <= 260) step = 2;
        else step = 3;
        CharSequence flow = paragraphs(text);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        for (int i = step; i < steps.length; i++) {
            float sizePx = steps[i] * unit;
            paint.setTextSize(sizePx);
            StaticLayout layout = StaticLayout.Builder
                    .obtain(flow, 0, flow.length(), paint, Math.max(1, maxWidth))
                    .setLineSpacing(0f, 1.24f)
                    .setIncludePad(false)
                    .build();
            boolean last = i == steps.length - 1;
            // Larger sizes that overflow are skipped; the last size is always used.
            if (layout.getHeight() > maxHeight && !last) continue;
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            // Only the largest size is bold.
            if (i == 0) caption.setTypeface(
                    Typeface.create("sans-serif-medium", Typeface.BOLD));
            // ainda não cabe: quantas linhas cabem na altura, e reticências
            if (layout.getHeight() > maxHeight) {
                // Fallback for the last size step only: the average line height is the layout
                // height divided by its line count, and the line limit is how many of those fit.
                // For example, a height of 600 over 10 lines gives 60 px per line, so a maxHeight
                // of 400 allows 6 lines, cut with an ellipsis.
                caption.setMaxLines(Math.max(1, maxHeight
                        / Math.max(1, layout.getHeight() / Math.max(1, layout.getLineCount()))));
                caption.setEllipsize(TextUtils.TruncateAt.END);
            }
            // Text is set after size and line limits so the ellipsis applies.
            caption.setText(flow);
            return;
        }
    }

    /** Parágrafos = blocos separados por linha em branco. Entre eles entra
     *  uma linha só com um caractere de largura zero a 45% do tamanho, que
     *  dá um espaço menor que uma linha inteira. */
    private static CharSequence paragraphs(String text) {
        // Two or more newlines separate paragraphs; a single newline stays a line break inside the
        // block.
        String[] blocks = text.split("\n{2,}");
        SpannableStringBuilder out = new SpannableStringBuilder();
        for (int i = 0; i < blocks.length; i++) {
            if (i > 0) {
                out.append('\n');
                int at = out.length();
                // The zero-width character at 45% size makes the blank line between paragraphs
                // shorter than a full text line.
                out.append('\u200B');
                out.setSpan(new RelativeSizeSpan(0.45f), at, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.append('\n');
            }
            out.append(blocks[i]);
        }
        return out;
    }

    /** Pontos de paginação: cápsula vermelha no post da vez, bolinhas nos
     *  outros; null com menos de dois posts.
     *  @param inactive cor das bolinhas apagadas */
    private View dots(int total, int index, float unit, boolean portrait, int inactive) {
        // A single post gets no pagination.
        if (total < 2) return null;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int gap = px(unit * (portrait ? 1.3f : 0.9f));
        int thickness = Math.max(3, px(unit * (portrait ? 0.8f : 0.55f)));
        for (int i = 0; i < total; i++) {
            View dot = new View(activity);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setColor(i == index ? RED : inactive);
            dotBg.setCornerRadius(unit);
            dot.setBackground(dotBg);
            boolean current = i == index;
            int width = px(unit * (current ? (portrait ? 6f : 4.2f) : (portrait ? 2.2f : 1.6f)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, thickness);
            if (i > 0) params.leftMargin = gap;
            row.addView(dot, params);
        }
        return row;
    }

    private TextView text(String value, int color, float size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Single line, ending in an ellipsis when too long.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    /** Ícone do Instagram desenhado: contorno arredondado, lente e flash. */
    private static final class IconView extends View {
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF body = new RectF();

        IconView(Context context, int color) {
            super(context);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(color);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawn in a square of the smaller side from the top-left corner.
            float size = Math.min(getWidth(), getHeight());
            float width = Math.max(1.5f, size * 0.075f);
            stroke.setStrokeWidth(width);
            float inset = size * 0.125f + width / 2f;
            body.set(inset, inset, size - inset, size - inset);
            canvas.drawRoundRect(body, size * 0.21f, size * 0.21f, stroke);
            canvas.drawCircle(size / 2f, size / 2f, size * 0.175f, stroke);
            canvas.drawCircle(size * 0.72f, size * 0.28f, size * 0.042f, fill);
        }
    }

    private static int px(float value) {
        // Negative sizes become 0.
        return Math.max(0, Math.round(value));
    }

    private static String feedKey(String feedUrl) {
        if (feedUrl == null) return "";
        Matcher matcher = Pattern
                .compile("[?&]key=([A-Fa-f0-9]{16,128})").matcher(feedUrl);
        return matcher.find() ? matcher.group(1).toLowerCase(Locale.US) : "";
    }

    private static String sha1(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            // Always 40 hex characters; callers take substrings of 16 and 20.
            for (byte b : bytes) result.append(String.format(Locale.US, "%02x", b));
            return result.toString();
        } catch (Exception error) {
            // hashCode gives 1 to 8 hex digits plus 22 zeros, so the result has at least 23
            // characters and substring(0, 20) still works.
            return Integer.toHexString(text.hashCode()) + "0000000000000000000000";
        }
    }

    private static byte[] readAll(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            // The check comes after the write, so up to limit + 8191 bytes are held before the
            // throw.
            if (out.size() > limit) throw new Exception("resposta grande demais");
        }
        return out.toByteArray();
    }
}
