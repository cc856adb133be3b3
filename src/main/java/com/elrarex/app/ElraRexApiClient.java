/*
 * Connects the player to the online panel: it gets and keeps an installation token, fetches the
 * display profile and the playlist, polls remote state and reports remote commands back. A sync
 * runs ensureCredentials, then the display profile if requested, then requestPlaylist. The
 * playlist items become an ordered sequence of widget and media entries plus a de-duplicated set
 * of media files; each file not already valid is downloaded through a temporary file, and the
 * sequence is saved to SharedPreferences for offline playback. Two API contracts coexist: legacy
 * endpoints with a stored playlist URL, and v2 paths under a checked origin, chosen by
 * usesV2Contract on every request. All persistent state lives in one preferences file, which the
 * static loaders read without an instance, and the saved sequence is honoured only while its
 * stored account key matches the current one.
 */
package com.elrarex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Esta peça cuida da comunicação com o painel online.
 *
 * A classe recebe a Playlist, Widgets, ordem de reprodução e regras de agenda
 * quando existirem. As mídias são baixadas antes de serem exibidas, os arquivos
 * que saíram da programação são removidos e a ordem da Playlist é salva no
 * aparelho para uso offline.
 */
public final class ElraRexApiClient {

    /**
     * Random value created once when the class loads, so it changes each time the process starts;
     * the v2 heartbeat and restart confirmations send it, so each carries the identity of the
     * current process.
     */
    public static final String PROCESS_SESSION_ID = UUID.randomUUID().toString();

    /**
     * Callbacks run synchronously from syncInternal: onProgress once per unique media file with a
     * 1-based index and the unique count, onFirstMediaReady at most once per sync, and
     * onDisplayProfile only from sync, and only when a profile was obtained.
     */
    public interface Listener {
        void onProgress(int current, int total, String fileName);
        void onFirstMediaReady(String path);
        /**
         * The default body is empty, so implementations may leave it out.
         */
        default void onDisplayProfile(DisplayProfile profile) {}
    }

    /**
     * Called at most once per command id while delivery succeeds; if the implementation throws,
     * the id is released and the next poll delivers the command again.
     */
    public interface RemoteCommandListener {
        void onRemoteCommand(int id, String command, JSONObject payload);
    }

    private static final String TAG = "ElraRexApi";
    /**
     * Every preference key in this class, including those read by the static helpers, lives in
     * this one private file.
     */
    private static final String PREFS = "ElraRexConfig";

    /**
     * Legacy contract endpoints; under v2 the *_PATH constants are joined to apiOrigin instead.
     */
    private static final String ACTIVATE_URL =
            "https://www.player-panel.example/player/api/v1/activate.php";
    private static final String DISPLAY_URL =
            "https://www.player-panel.example/player/api/v1/display.php";
    private static final String STATE_URL =
            "https://www.player-panel.example/player/api/v1/state.php";
    /**
     * Paths must stay rooted, because absoluteApiPath rejects any value that does not start with a
     * slash.
     */
    private static final String V2_IDENTIFY_PATH = "/player/api/v2/device/identify.php";
    private static final String V2_PLAYLIST_PATH = "/player/api/v2/device/playlist.php";
    private static final String V2_DISPLAY_PATH = "/player/api/v2/device/display.php";
    private static final String V2_STATE_PATH = "/player/api/v2/device/state.php";

    public static final String KEY_API_LAST_SYNC = "api_last_sync";
    public static final String KEY_INSTALLATION_UUID = "player_installation_uuid";
    public static final String KEY_PLAYER_TOKEN = "player_token";
    public static final String KEY_PLAYLIST_URL = "playlist_url";
    /**
     * Written from the activation response; it falls back to elrarex_api when the server omits the
     * field.
     */
    public static final String KEY_MEDIA_DELIVERY = "media_delivery";

    public static final String KEY_DISPLAY_PROFILE_JSON = "display_profile_json";
    /**
     * Last display key accepted from the server; checkRemoteState adopts a new profile only when a
     * non-blank remote key differs from this value.
     */
    public static final String KEY_DISPLAY_STATE_KEY = "display_state_key";
    /**
     * Last playlist key seen; an absent or empty value never equals a remote key, so
     * checkRemoteState then reports a change.
     */
    public static final String KEY_PLAYLIST_STATE_KEY = "playlist_state_key";

    /** Ordem validada da última Playlist baixada para uso offline. */
    public static final String KEY_API_SEQUENCE_JSON = "api_sequence_json";
    /**
     * Set to true by saveSequence; the loaders ignore the JSON while it is false.
     */
    public static final String KEY_API_SEQUENCE_VALID = "api_sequence_valid";
    /**
     * Account identity at save time; the manifest is rejected once accountKey produces a different
     * string, for example after checkRemoteState stores a new device id.
     */
    public static final String KEY_API_SEQUENCE_ACCOUNT = "api_sequence_account";

    /**
     * Number of media entries whose files were absent in the latest successful loadSavedItems
     * call; it is volatile, so a read through lastSavedMissing() from any thread sees the latest
     * write.
     */
    private static volatile int lastSavedMissing = 0;

    /**
     * Result of one state poll. displayProfile is non-null only when the display key changed and
     * the response carried a profile; null keys are stored as empty strings.
     */
    public static final class StateResult {
        public final boolean playlistChanged;
        public final DisplayProfile displayProfile;
        public final String playlistStateKey;
        public final String displayStateKey;

        StateResult(boolean playlistChanged,
                    DisplayProfile displayProfile,
                    String playlistStateKey,
                    String displayStateKey) {
            this.playlistChanged = playlistChanged;
            this.displayProfile = displayProfile;
            this.playlistStateKey = playlistStateKey != null ? playlistStateKey : "";
            this.displayStateKey = displayStateKey != null ? displayStateKey : "";
        }
    }

    /**
     * occurrences counts every accepted playlist position, widgets and repeated media included,
     * and uniqueFiles counts distinct media ids. downloaded counts only files fetched in this run.
     * Example: media A, a widget, A again and media B give occurrences 4 and uniqueFiles 2, and
     * downloaded is 1 if only B was missing. playlistEmpty is true when no item was accepted, even
     * if the server list had entries.
     */
    public static final class SyncResult {
        public final int occurrences;
        public final int uniqueFiles;
        public final int downloaded;
        public final boolean playlistEmpty;
        public final DisplayProfile displayProfile;

        SyncResult(int occurrences,
                   int uniqueFiles,
                   int downloaded,
                   boolean playlistEmpty,
                   DisplayProfile displayProfile) {
            this.occurrences = occurrences;
            this.uniqueFiles = uniqueFiles;
            this.downloaded = downloaded;
            this.playlistEmpty = playlistEmpty;
            this.displayProfile = displayProfile;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final VideoManager videoManager;
    /**
     * Latest detected output, replaceable at any time through setDisplayDetection; callers copy it
     * to a local once before use, so a check and its use see the same object.
     */
    private volatile DisplayProfileManager.Detection displayDetection;
    private volatile RemoteCommandListener remoteCommandListener;
    /**
     * Ids already handed to the listener by this instance. An id leaves the set only when delivery
     * or its ACK fails, so a new instance delivers again any command the server still lists.
     */
    private final Set<Integer> remoteCommandsDispatched =
            Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Holds the application context rather than the caller's, so the client does not keep a
     * short-lived component alive.
     */
    public ElraRexApiClient(Context context, VideoManager videoManager) {
        this.context = context.getApplicationContext();
        this.videoManager = videoManager;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasStoredCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_PLAYER_TOKEN, "");
        if (token == null || token.trim().isEmpty()) return false;
        if (prefs.getInt("api_contract", 0) >= 2) return true;
        String playlistUrl = prefs.getString(KEY_PLAYLIST_URL, "");
        return playlistUrl != null
                && playlistUrl.startsWith("https://");
    }

    /** Recupera o contrato v2 a partir da identidade local do aparelho, quando existir. */
    private boolean usesV2Contract() {
        // A positive device id or a non-blank device code, both written by checkRemoteState,
        // promotes the installation and stores the flag, so later checks, hasStoredCredentials
        // included, find api_contract 2 directly.
        if (prefs.getInt("api_contract", 0) >= 2) return true;
        int deviceId = prefs.getInt("v2_device_id", 0);
        String deviceCode = prefs.getString("v2_device_code", "");
        if (deviceId > 0
                || (deviceCode != null && !deviceCode.trim().isEmpty())) {
            prefs.edit().putInt("api_contract", 2).apply();
            Log.i(TAG, "Contrato V2 recuperado automaticamente pela identidade local.");
            return true;
        }
        return false;
    }

    /**
     * The origin is stripped of trailing slashes and must be https with only host characters and
     * an optional port. Any other form throws, and every v2 URL builder then fails instead of
     * producing a URL.
     */
    private String apiOrigin() throws Exception {
        String origin = "https://www.player-panel.example";
        while (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        if (!origin.matches("https://[A-Za-z0-9.-]+(?::\\d+)?")) {
            throw new Exception("Origem da API inválida.");
        }
        return origin;
    }

    /**
     * The path must be rooted and contain no backslash; the result is the origin plus the path, so
     * V2_STATE_PATH becomes the origin followed by /player/api/v2/device/state.php.
     */
    private String absoluteApiPath(String path) throws Exception {
        if (path == null || !path.startsWith("/") || path.contains("\\")) {
            throw new Exception("Caminho da API inválido.");
        }
        return apiOrigin() + path;
    }

    /**
     * Only the v2 media route is accepted. A rooted path must start with that route and gets the
     * origin prefixed; a full URL must already start with the origin plus the route. Anything else
     * throws, and syncInternal then skips the item. Example: /player/api/v2/device/media.php?id=9
     * becomes the origin followed by that path. Blank input returns an empty string instead of
     * throwing.
     */
    private String normalizeMediaUrl(String url) throws Exception {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) return "";
        String origin = apiOrigin();
        if (value.startsWith("/")) {
            if (!value.startsWith("/player/api/v2/device/media.php")) {
                throw new Exception("Rota de mídia v2 não autorizada.");
            }
            return origin + value;
        }
        if (!value.startsWith(origin + "/player/api/v2/device/media.php")) {
            throw new Exception("Origem da mídia v2 inválida.");
        }
        return value;
    }

    /**
     * Returns true at once when credentials exist. Otherwise it trades the stored activation code,
     * which must be exactly six digits, for a token and playlist URL. It never throws: network,
     * HTTP and JSON problems all return false, and nothing is saved unless the body has success, a
     * player object, a non-blank token and an https playlist URL.
     */
    public boolean ensureCredentials() {
        if (hasStoredCredentials(context)) return true;
        String code = prefs.getString("codigo_ativacao", "");
        if (code == null || !code.matches("\\d{6}")) return false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ACTIVATE_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            JSONObject body = new JSONObject();
            body.put("codigo", code);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
            }
            int status = conn.getResponseCode();
            // For non-2xx replies the error stream is read instead; the outcome then depends only
            // on the fields of the parsed body.
            InputStream is = status >= 200 && status < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = readResponse(is);
            if (response.trim().isEmpty()) return false;
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success", false)) return false;
            JSONObject player = json.optJSONObject("player");
            if (player == null) return false;
            String token = player.optString("token", "").trim();
            String playlistUrl = player.optString("playlist_url", "").trim();
            if (token.isEmpty() || !playlistUrl.startsWith("https://")) return false;
            // Token, playlist URL and delivery mode go into one editor and are applied together
            // with the optional folder id below.
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(KEY_PLAYER_TOKEN, token)
                    .putString(KEY_PLAYLIST_URL, playlistUrl)
                    .putString(KEY_MEDIA_DELIVERY,
                            player.optString("media_delivery", "elrarex_api"));
            JSONObject drive = json.optJSONObject("drive");
            if (drive != null) {
                String folderId = drive.optString("folder_id", "").trim();
                // The drive block is optional, and a blank folder id leaves any stored value
                // untouched.
                if (!folderId.isEmpty()) editor.putString("folder_id", folderId);
            }
            editor.apply();
            Log.d(TAG, "Token próprio da instalação obtido.");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Falha ao obter token do Player.", e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Full sync: display profile, playlist, downloads, manifest and cleanup.
     */
    public SyncResult sync(Listener listener) throws Exception {
        return syncInternal(listener, true);
    }

    /**
     * Same steps as sync without the display profile request, so the returned SyncResult has a
     * null displayProfile and the listener gets no onDisplayProfile.
     */
    public SyncResult syncPlaylistOnly(Listener listener) throws Exception {
        return syncInternal(listener, false);
    }

    /**
     * Credentials come first because every request needs the token. The playlist key is stored as
     * soon as the playlist arrives, before any download, so a later checkRemoteState compares
     * against this playlist even if downloads fail. The method throws when credentials or the
     * playlist request fail; a failing media file only skips that file.
     */
    private SyncResult syncInternal(Listener listener, boolean syncDisplayProfile)
            throws Exception {
        if (!ensureCredentials()) {
            throw new Exception("Credencial da API indisponível.");
        }
        // The profile is fetched before the playlist and passed to the listener only when
        // non-null; syncDisplayProfileSafely never throws, so a profile failure never stops the
        // playlist sync.
        DisplayProfile displayProfile = syncDisplayProfile
                ? syncDisplayProfileSafely() : null;
        if (syncDisplayProfile && listener != null && displayProfile != null) {
            listener.onDisplayProfile(displayProfile);
        }
        JSONObject playlist = requestPlaylist();
        prefs.edit()
                .putString(KEY_PLAYLIST_STATE_KEY, playlistStateKey(playlist))
                .apply();
        // A missing itens array is treated as empty, which gives an empty sequence and skips
        // cleanup.
        JSONArray itens = playlist.optJSONArray("itens");
        if (itens == null) itens = new JSONArray();

        // sequence keeps every accepted position in server order; unique keeps one MediaEntry per
        // media id in first-seen order, so a file repeated in the playlist is downloaded once but
        // played at each position.
        List<SequenceEntry> sequence = new ArrayList<>();
        Map<Long, MediaEntry> unique = new LinkedHashMap<>();
        for (int i = 0; i < itens.length(); i++) {
            JSONObject item = itens.optJSONObject(i);
            if (item == null) continue;
            String itemType = item.optString("tipo", "").trim();
            // A widget needs a nested widget object with a non-blank type. duration_seconds wins
            // when positive, else duracao_exibicao with a default of 30, and the result is clamped
            // to 5..300. Example: duration_seconds 0 and duracao_exibicao 2 give 5; 900 gives 300.
            if ("widget".equals(itemType)) {
                JSONObject widget = item.optJSONObject("widget");
                if (widget == null) continue;
                String widgetType = widget.optString("tipo", "").trim();
                if (widgetType.isEmpty()) continue;
                int duration = item.optInt("duration_seconds", 0);
                if (duration <= 0) duration = item.optInt("duracao_exibicao", 30);
                duration = Math.max(5, Math.min(300, duration));
                JSONObject config = widget.optJSONObject("config");
                SequenceEntry entry = new SequenceEntry();
                entry.kind = "widget";
                entry.durationSeconds = duration;
                entry.widgetType = widgetType;
                entry.widgetName = widget.optString("nome", "Widget").trim();
                // The config is carried as a JSON string, with {} when the widget has none.
                entry.widgetConfigJson = config != null ? config.toString() : "{}";
                sequence.add(entry);
                continue;
            }
            // Item types other than widget and midia are ignored, as are media without a positive
            // id.
            if (!"midia".equals(itemType)) continue;
            JSONObject media = item.optJSONObject("midia");
            if (media == null) continue;
            long id = media.optLong("id", 0);
            if (id <= 0) continue;
            JSONObject mediaSchedule = media.optJSONObject("schedule");
            // download_name is preferred over arquivo, and the result is reduced to a bare name;
            // only names VideoManager recognises as video or image pass.
            String fileName = sanitizeFileName(firstNonEmpty(
                    media.optString("download_name", ""), media.optString("arquivo", "")));
            if (fileName.isEmpty()
                    || (!videoManager.isArquivoVideo(fileName)
                    && !videoManager.isArquivoImagem(fileName))) continue;
            String mediaUrl = media.optString("media_url", "").trim();
            // Under v2 the URL must pass normalizeMediaUrl; under legacy it must start with the
            // panel origin. A rejected item leaves both the sequence and the download set.
            if (usesV2Contract()) {
                try {
                    mediaUrl = normalizeMediaUrl(mediaUrl);
                } catch (Exception invalidRoute) {
                    Log.w(TAG, "Mídia v2 recusada por rota inválida.", invalidRoute);
                    continue;
                }
            } else if (!mediaUrl.startsWith("https://www.player-panel.example/")) {
                continue;
            }
            // The first occurrence of an id fixes its file name, URL and expected size, and later
            // occurrences reuse it even if their fields differ. size_bytes -1 marks an unknown
            // size.
            MediaEntry existing = unique.get(id);
            if (existing == null) {
                existing = new MediaEntry();
                existing.id = id;
                existing.fileName = fileName;
                existing.mediaUrl = mediaUrl;
                existing.sizeBytes = media.optLong("size_bytes", -1);
                unique.put(id, existing);
            }
            // Only images get a duration: duration_seconds, then duracao_exibicao, then the
            // media's duracao with a default of 15, clamped to 1..300. Videos keep 0. Example:
            // item fields 0 and 0 with no duracao give 15.
            int imageDuration = 0;
            if (videoManager.isArquivoImagem(fileName)) {
                imageDuration = item.optInt("duration_seconds", 0);
                if (imageDuration <= 0) imageDuration = item.optInt("duracao_exibicao", 0);
                if (imageDuration <= 0) imageDuration = media.optInt("duracao", 15);
                imageDuration = Math.max(1, Math.min(300, imageDuration));
            }
            SequenceEntry entry = new SequenceEntry();
            entry.kind = "media";
            entry.fileName = fileName;
            entry.durationSeconds = imageDuration;
            // The schedule is kept as raw JSON and judged only at playback through
            // SavedSequenceItem.isScheduleActiveNow; an empty string means no restriction.
            entry.scheduleJson = mediaSchedule != null ? mediaSchedule.toString() : "";
            sequence.add(entry);
        }

        // Files are processed in first-seen order. A file that arquivoFinalValido already accepts
        // is not fetched again and does not count as downloaded.
        int downloaded = 0;
        boolean firstReady = false;
        int index = 0;
        for (MediaEntry entry : unique.values()) {
            index++;
            if (listener != null) listener.onProgress(index, unique.size(), entry.fileName);
            boolean alreadyValid = videoManager.arquivoFinalValido(entry.fileName, entry.sizeBytes);
            if (!alreadyValid) {
                if (!download(entry)) {
                    // A falha de uma mídia não interrompe a preparação das demais.
                    Log.w(TAG, "Mídia isolada após falha de download; sincronização seguirá: "
                            + entry.fileName);
                    continue;
                }
                downloaded++;
            }
            File file = new File(videoManager.getPastaVideos(), entry.fileName);
            // Fires for the first unique file that is present and non-empty when its turn ends, so
            // playback can begin while later files are still downloading; if no file ends up on
            // disk it never fires.
            if (!firstReady && file.exists() && file.length() > 0) {
                firstReady = true;
                if (listener != null) listener.onFirstMediaReady(file.getAbsolutePath());
            }
        }

        // The manifest is saved even when some downloads failed; loadSavedItems later counts those
        // entries as missing.
        saveSequence(sequence);
        // Cleanup runs only when the playlist has media, so an empty or widget-only playlist
        // leaves the files already on disk. The set holds file names, and the return value of
        // faxinaForaDaProgramacao is logged as the removed count.
        if (!unique.isEmpty()) {
            Set<String> expected = new HashSet<>();
            for (MediaEntry entry : unique.values()) expected.add(entry.fileName);
            int removed = videoManager.faxinaForaDaProgramacao(expected);
            if (removed > 0) {
                Log.i(TAG, "Faxina removeu " + removed
                        + " arquivo(s) fora da programação.");
            }
        }
        // The sync time is written only when every step above finished without throwing.
        prefs.edit().putLong(KEY_API_LAST_SYNC, System.currentTimeMillis()).apply();
        return new SyncResult(sequence.size(), unique.size(), downloaded, sequence.isEmpty(),
                displayProfile);
    }

    /**
     * Never throws: a missing token, a non-2xx status, a blank body, success false, a missing
     * display_profile or any exception all return getStoredDisplayProfile. On success it stores
     * the profile JSON and, when present, the display key, so checkRemoteState does not adopt the
     * same profile again.
     */
    private DisplayProfile syncDisplayProfileSafely() {
        try {
            String token = prefs.getString(KEY_PLAYER_TOKEN, "");
            if (token == null || token.trim().isEmpty()) return getStoredDisplayProfile();
            HttpURLConnection conn = null;
            try {
                // v2 posts to the fixed display path under the checked origin; legacy uses the
                // fixed display endpoint.
                String endpoint = usesV2Contract()
                        ? absoluteApiPath(V2_DISPLAY_PATH) : DISPLAY_URL;
                conn = (HttpURLConnection) new URL(endpoint).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");                
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                JSONObject body = new JSONObject();
                body.put("installation_id", installationUuid());
                DisplayProfileManager.Detection detection = displayDetection;
                // The server receives the detected output only after setDisplayDetection has
                // supplied one.
                if (detection != null) body.put("detected", detection.toJson());
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                    os.flush();
                }
                int status = conn.getResponseCode();
                InputStream is = status >= 200 && status < 300
                        ? conn.getInputStream() : conn.getErrorStream();
                String response = readResponse(is);
                if (status < 200 || status >= 300 || response.trim().isEmpty()) {
                    Log.w(TAG, "Perfil de Exibição HTTP " + status
                            + "; mantendo perfil local.");
                    return getStoredDisplayProfile();
                }
                JSONObject json = new JSONObject(response);
                JSONObject profileJson = json.optJSONObject("display_profile");
                if (!json.optBoolean("success", false) || profileJson == null) {
                    return getStoredDisplayProfile();
                }
                SharedPreferences.Editor editor = prefs.edit()
                        .putString(KEY_DISPLAY_PROFILE_JSON, profileJson.toString());
                String stateKey = json.optString("display_state_key", "").trim();
                if (!stateKey.isEmpty()) editor.putString(KEY_DISPLAY_STATE_KEY, stateKey);
                editor.apply();
                Tr.setAccountLang(context,
                        json.optString("account_lang", ""));
                return DisplayProfile.fromJson(profileJson);
            } finally {
                if (conn != null) conn.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "Perfil de Exibição indisponível; mantendo configuração local.", e);
            return getStoredDisplayProfile();
        }
    }

    /**
     * Polls the server for change keys. v2 sends a POST heartbeat describing the device, the app
     * and playback; legacy sends a plain GET. It throws on missing credentials, any non-2xx
     * status, a blank body or success false, so an exception carries no change information.
     */
    public StateResult checkRemoteState() throws Exception {
        if (!ensureCredentials()) throw new Exception("Credencial da API indisponível.");
        String token = prefs.getString(KEY_PLAYER_TOKEN, "");
        if (token == null || token.trim().isEmpty()) {
            throw new Exception("Token da API indisponível.");
        }
        HttpURLConnection conn = null;
        try {
            boolean v2 = usesV2Contract();
            String endpoint = v2 ? absoluteApiPath(V2_STATE_PATH) : STATE_URL;
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod(v2 ? "POST" : "GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            if (v2) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                JSONObject heartbeat = new JSONObject();
                heartbeat.put("process_session_id", PROCESS_SESSION_ID);
                heartbeat.put("installation_uuid", installationUuid());
                heartbeat.put("device_model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                heartbeat.put("android_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
                heartbeat.put("android_sdk", Build.VERSION.SDK_INT);
                heartbeat.put("supported_abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
                heartbeat.put("app_version_name", "2.9.27");
                heartbeat.put("app_version_code", 171);
                heartbeat.put("compatibility_profile", DeviceCapabilities.profileId(context));
                heartbeat.put("timezone_id", TimeZone.getDefault().getID());
                heartbeat.put("playback", PlaybackTelemetry.toJson());
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(heartbeat.toString().getBytes("UTF-8"));
                    os.flush();
                }
            }
            int status = conn.getResponseCode();
            // The server Date header is passed on only for 2xx replies; -1 is passed when the
            // header is missing or unreadable.
            if (status >= 200 && status < 300) {
                VideoManager.atualizarHoraConfiavelDoServidor(
                        conn.getHeaderFieldDate("Date", -1));
            }
            InputStream is = status >= 200 && status < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = readResponse(is);
            // Unlike requestPlaylist, a 401 here keeps the stored token.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) throw new Exception("Token da API recusado pelo estado remoto.");
            if (status < 200 || status >= 300 || response.trim().isEmpty()) {
                throw new Exception("Estado remoto HTTP " + status);
            }
            JSONObject root = new JSONObject(response);
            if (!root.optBoolean("success", false)) {
                throw new Exception(root.optString("error",
                        "Estado remoto recusou a solicitação."));
            }
            // v2 nests the state in a state object, while legacy uses the root itself.
            JSONObject json = usesV2Contract() ? root.optJSONObject("state") : root;
            if (json == null) {
                throw new Exception("Estado remoto v2 sem payload de estado.");
            }
            Tz.update(context, json.optJSONObject("tz_offsets"));
            // The root is passed because dispatchRemoteCommands looks under state on its own;
            // commands are delivered before any change key is compared.
            dispatchRemoteCommands(root);
            // Device identity stored here drives usesV2Contract's promotion to v2 and accountKey's
            // tag for the saved manifest; only a positive id and non-blank fields overwrite stored
            // values.
            JSONObject device = json.optJSONObject("device");
            if (device != null) {
                SharedPreferences.Editor identity = prefs.edit();
                int id = device.optInt("id", 0);
                String code = device.optString("code", "").trim();
                String publicName = device.optString("name", "").trim();
                if (id > 0) identity.putInt("v2_device_id", id);
                if (!code.isEmpty()) identity.putString("v2_device_code", code);
                if (!publicName.isEmpty()) identity.putString("v2_device_name", publicName);
                identity.apply();
            }
            // A missing or blank remote key becomes none. A never-synced installation has an empty
            // local key, so its first poll always reports playlistChanged. Example: remote 12:3:
            // against local 12:2: gives true.
            String remotePlaylistKey = json.optString(
                    "playlist_state_key", "none").trim();
            if (remotePlaylistKey.isEmpty()) remotePlaylistKey = "none";
            String localPlaylistKey = prefs.getString(KEY_PLAYLIST_STATE_KEY, "");
            boolean playlistChanged = !remotePlaylistKey.equals(
                    localPlaylistKey != null ? localPlaylistKey : "");

            // The profile is adopted only when the remote key is non-blank, differs from the
            // stored one and the response carries the profile. A differing key without a profile
            // leaves both stored values as they were, so the next poll sees the same difference.
            String remoteDisplayKey = json.optString("display_state_key", "").trim();
            String localDisplayKey = prefs.getString(KEY_DISPLAY_STATE_KEY, "");
            if (localDisplayKey == null) localDisplayKey = "";
            DisplayProfile displayProfile = null;
            if (!remoteDisplayKey.isEmpty() && !remoteDisplayKey.equals(localDisplayKey)) {
                JSONObject profileJson = json.optJSONObject("display_profile");
                if (profileJson != null) {
                    displayProfile = DisplayProfile.fromJson(profileJson);
                    prefs.edit()
                            .putString(KEY_DISPLAY_PROFILE_JSON, profileJson.toString())
                            .putString(KEY_DISPLAY_STATE_KEY, remoteDisplayKey)
                            .apply();
                }
            }
            return new StateResult(playlistChanged, displayProfile,
                    remotePlaylistKey, remoteDisplayKey);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Commands are read from state when present, else from the root. Each needs a positive id and
     * a non-blank command name, and a missing payload becomes an empty object. With no listener
     * set the method returns before recording anything.
     */
    private void dispatchRemoteCommands(JSONObject root) {
        if (root == null) return;
        JSONObject scoped = root.optJSONObject("state");
        JSONArray commands = (scoped != null ? scoped : root).optJSONArray("commands");
        if (commands == null || commands.length() == 0) return;
        RemoteCommandListener listener = remoteCommandListener;
        if (listener == null) return;
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command == null) continue;
            int id = command.optInt("id", 0);
            String type = command.optString("command", "").trim();
            JSONObject payload = command.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            // Set.add returns false for an id already recorded, so repeated polls skip it.
            // Example: ids 5 and 6 are delivered once, and a later poll listing both delivers
            // neither.
            if (id <= 0 || type.isEmpty() || !remoteCommandsDispatched.add(id)) continue;
            try {
                listener.onRemoteCommand(id, type, payload);
            } catch (Exception e) {
                // Releasing the id lets the next poll deliver this command again.
                remoteCommandsDispatched.remove(id);
                Log.w(TAG, "Falha ao entregar comando remoto ao Player.", e);
            }
        }
    }

    /**
     * v2 only; it throws before any request when the contract or the token is missing, and it does
     * not call ensureCredentials. A null source becomes ok_3s.
     */
    public void notifyPhysicalIdentify(String source) throws Exception {
        if (!usesV2Contract()) {
            throw new Exception("Identificação física requer contrato v2.");
        }
        String token = prefs.getString(KEY_PLAYER_TOKEN, "");
        if (token == null || token.trim().isEmpty()) {
            throw new Exception("Token da API indisponível para identificação física.");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(absoluteApiPath(V2_IDENTIFY_PATH)).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            JSONObject body = new JSONObject();
            body.put("source", source == null ? "ok_3s" : source.trim());
            body.put("installation_id", installationUuid());
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
            }
            int status = conn.getResponseCode();
            InputStream is = status >= 200 && status < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = readResponse(is);
            // A non-2xx reply throws after the error body has been read; a 2xx body that is not
            // JSON makes the parser throw.
            if (status < 200 || status >= 300) {
                throw new Exception("Identificação física HTTP " + status);
            }
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success", false)) {
                throw new Exception(json.optString("error", "Identificação física recusada."));
            }
            Log.i(TAG, "Identificação física enviada ao painel.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Does nothing for a non-positive id or the legacy contract. The body carries both the
     * caller's activity session id and this process's PROCESS_SESSION_ID.
     */
    public void confirmRemoteRestartPlayback(int commandId, String activitySessionId, String evidence)
            throws Exception {
        if (commandId <= 0 || !usesV2Contract()) return;        
        String token = prefs.getString(KEY_PLAYER_TOKEN, "");
        if (token == null || token.trim().isEmpty()) throw new Exception("Token indisponível");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                    absoluteApiPath("/player/api/v2/device/restart-recovery.php")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            JSONObject body = new JSONObject();
            body.put("command_id", commandId);
            body.put("activity_session_id", activitySessionId);
            body.put("process_session_id", PROCESS_SESSION_ID);
            body.put("evidence", evidence);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
            }
            int status = conn.getResponseCode();
            // Only the success stream is read, after this check, so any non-2xx ends in an
            // exception carrying the status.
            if (status < 200 || status >= 300) throw new Exception("Recovery HTTP " + status);
            JSONObject response = new JSONObject(readResponse(conn.getInputStream()));
            if (!response.optBoolean("success", false)) {
                throw new Exception("Recuperação não validada pelo servidor");
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Input is checked before any network work: a positive id, the v2 contract and a status of
     * concluido or falhou. These checks throw outside the try, so they leave the id recorded in
     * remoteCommandsDispatched; only failures of the request itself release it.
     */
    public void ackRemoteCommand(int commandId, String status, JSONObject result)
            throws Exception {
        if (commandId <= 0) throw new Exception("Comando remoto inválido.");
        if (!usesV2Contract()) throw new Exception("ACK remoto requer contrato v2.");
        if (!"concluido".equals(status) && !"falhou".equals(status)) {
            throw new Exception("Status de ACK inválido.");
        }
        String token = prefs.getString(KEY_PLAYER_TOKEN, "");
        if (token == null || token.trim().isEmpty()) {
            throw new Exception("Token da API indisponível para ACK.");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(absoluteApiPath("/player/api/v2/device/ack.php")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            JSONObject body = new JSONObject();
            body.put("command_id", commandId);
            body.put("status", status);
            // A null result is sent as an empty object.
            body.put("result", result == null ? new JSONObject() : result);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
            }         
            int httpStatus = conn.getResponseCode();
            InputStream is = httpStatus >= 200 && httpStatus < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = readResponse(is);            
            if (httpStatus < 200 || httpStatus >= 300) {
                throw new Exception("ACK remoto HTTP " + httpStatus);
            }
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success", false)) {
                throw new Exception(json.optString("error", "ACK remoto recusado."));
            }
        } catch (Exception e) {
            // Permite que o comando seja entregue de novo numa próxima consulta.
            remoteCommandsDispatched.remove(commandId);
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Prefers the server's playlist_state_key. Otherwise it builds id:versao:publicada_em from the
     * nested playlist object, or none when neither exists. Example: id 12, versao 3 and a blank
     * publicada_em give 12:3:. checkRemoteState compares this string for exact equality with the
     * key it receives.
     */
    private static String playlistStateKey(JSONObject playlist) {
        if (playlist == null) return "none";
        String direct = playlist.optString("playlist_state_key", "").trim();
        if (!direct.isEmpty()) return direct;
        JSONObject object = playlist.optJSONObject("playlist");
        if (object == null) return "none";
        return object.optLong("id", 0) + ":"
                + object.optLong("versao", 0) + ":"
                + object.optString("publicada_em", "").trim();
    }

    /**
     * v2 uses the fixed playlist path; legacy uses the stored playlist URL, which must be https.
     * The whole response object comes back only after the success check.
     */
    private JSONObject requestPlaylist() throws Exception {
        String token = prefs.getString(KEY_PLAYER_TOKEN, "");
        if (token == null || token.trim().isEmpty()) {
            throw new Exception("Configuração da API incompleta.");
        }
        String endpoint;
        if (usesV2Contract()) {
            endpoint = absoluteApiPath(V2_PLAYLIST_PATH);
        } else {
            endpoint = prefs.getString(KEY_PLAYLIST_URL, "");
            if (endpoint == null || !endpoint.startsWith("https://")) {
                throw new Exception("Configuração da API legada incompleta.");
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            int status = conn.getResponseCode();
            if (status >= 200 && status < 300) {
                VideoManager.atualizarHoraConfiavelDoServidor(
                        conn.getHeaderFieldDate("Date", -1));
            }
            InputStream is = status >= 200 && status < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = readResponse(is);
            // A 401 removes the token, and under legacy also the playlist URL, so
            // hasStoredCredentials turns false and the next ensureCredentials tries activation
            // again with the stored code.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                SharedPreferences.Editor invalid = prefs.edit()
                        .remove(KEY_PLAYER_TOKEN);
                if (!usesV2Contract()) invalid.remove(KEY_PLAYLIST_URL);
                invalid.apply();
                throw new Exception("Token da API recusado.");
            }
            if (status < 200 || status >= 300) throw new Exception("Playlist API HTTP " + status);
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success", false)) {
                throw new Exception(json.optString("error", "Playlist API recusou a solicitação."));
            }
            return json;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Streams into name.download and renames it only after every check passes, so this method
     * leaves no partial file under the final name. Every failure returns false; it never throws.
     */
    private boolean download(MediaEntry entry) {
        // An unknown size of -1 is checked as 0.
        if (!videoManager.isTamanhoPermitido(entry.fileName, Math.max(0, entry.sizeBytes))) return false;
        String token = prefs.getString(KEY_PLAYER_TOKEN, "");
        if (token == null || token.trim().isEmpty()) return false;
        File destination = new File(videoManager.getPastaVideos(), entry.fileName);
        File part = new File(videoManager.getPastaVideos(), entry.fileName + ".download");
        HttpURLConnection conn = null;
        try {
            // Clears any temporary file left from an earlier attempt before writing a new one.
            videoManager.removerDownloadTemporario(entry.fileName);
            conn = (HttpURLConnection) new URL(entry.mediaUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "*/*");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);            
            // Redirects are not followed and only 200 counts as success, so a 3xx, 206 or any
            // other status fails.
            conn.setInstanceFollowRedirects(false);            
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "media_url HTTP " + status + " • " + entry.fileName);
                return false;
            }
            long limit = videoManager.getLimiteBytes(entry.fileName);
            long total = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Each chunk is counted before it is written. A limit of 0 or less rejects any
                    // body, and passing the limit stops the transfer at once. Example: with a 100
                    // MB limit, a 150 MB body stops at the chunk that crosses 100 MB.
                    if (limit <= 0 || total > limit) return false;
                    out.write(buffer, 0, read);
                }
                out.flush();
                // The data is synced to storage before the rename, so it is on disk before it
                // appears under the final name.
                out.getFD().sync();
            }            
            // An empty body or a short write fails.
            if (total <= 0 || part.length() != total) return false;
            // Com tamanho informado pelo servidor, o arquivo baixado precisa coincidir exatamente.
            if (entry.sizeBytes > 0 && part.length() != entry.sizeBytes) return false;
            // The old file is deleted first because File.renameTo onto an existing file is
            // platform dependent; if deletion fails the old file stays and the download counts as
            // failed.
            if (destination.exists()) {
                if (!destination.delete()) return false;
            }
            if (!part.renameTo(destination)) return false;
            return videoManager.arquivoFinalValido(entry.fileName, entry.sizeBytes);
        } catch (Exception e) {
            Log.w(TAG, "Falha em media_url: " + entry.fileName, e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
            // Removes the temporary file when no final file exists; after a successful rename
            // there is nothing left to remove.
            if (part.exists() && !destination.exists()) part.delete();
        }
    }

    /**
     * Widget entries store type, name, duration and parsed config; media entries store name,
     * duration and an optional schedule. A stored config that fails to parse becomes {}, a bad
     * schedule is dropped, and an entry that fails to serialize is skipped. The valid flag and the
     * current account key are written in the same apply as the array.
     */
    private void saveSequence(List<SequenceEntry> sequence) {
        JSONArray array = new JSONArray();
        for (SequenceEntry entry : sequence) {
            if (entry == null) continue;
            try {
                JSONObject object = new JSONObject();
                if ("widget".equals(entry.kind)) {
                    object.put("kind", "widget");
                    object.put("duration_seconds", entry.durationSeconds);
                    object.put("widget_type", entry.widgetType != null ? entry.widgetType : "");
                    object.put("widget_name", entry.widgetName != null ? entry.widgetName : "Widget");                
                    JSONObject config;
                    try { config = new JSONObject(entry.widgetConfigJson != null ? entry.widgetConfigJson : "{}"); }
                    catch (Exception ignored) { config = new JSONObject(); }
                    object.put("widget_config", config);
                    array.put(object);
                    continue;
                }
                if (entry.fileName == null) continue;
                object.put("kind", "media");
                object.put("name", entry.fileName);                
                object.put("duration_seconds", entry.durationSeconds);
                if (entry.scheduleJson != null && !entry.scheduleJson.trim().isEmpty()) {
                    try { object.put("schedule", new JSONObject(entry.scheduleJson)); }
                    catch (Exception ignored) { Log.w(TAG, "Agenda local inválida; salvando mídia sem restrição."); }
                }
                array.put(object);
            } catch (Exception e) {
                Log.w(TAG, "Falha ao salvar ocorrência da Playlist.", e);
            }
        }
        prefs.edit()
                .putString(KEY_API_SEQUENCE_JSON, array.toString())
                .putBoolean(KEY_API_SEQUENCE_VALID, true)
                .putString(KEY_API_SEQUENCE_ACCOUNT, currentAccountKey())
                .apply();
    }

    /**
     * Returns null when no valid manifest exists, when it belongs to another account or when the
     * JSON fails to parse; otherwise a list in saved order, which may be empty. Widgets are
     * clamped to 5..300 seconds with a default of 30. A media entry survives only when its file
     * exists, is a regular file and is non-empty; each that does not adds to the missing count.
     * Plain string entries are read as media names with duration 0 and no schedule.
     */
    public static List<SavedSequenceItem> loadSavedItems(Context context, VideoManager vm) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.getBoolean(KEY_API_SEQUENCE_VALID, false)) return null;
        String account = p.getString(KEY_API_SEQUENCE_ACCOUNT, "");
        if (account == null || !account.equals(accountKey(p))) return null;
        try {
            JSONArray array = new JSONArray(p.getString(KEY_API_SEQUENCE_JSON, "[]"));
            List<SavedSequenceItem> items = new ArrayList<>();
            int missing = 0;
            for (int i = 0; i < array.length(); i++) {
                Object raw = array.opt(i);
                if (raw instanceof JSONObject) {
                    JSONObject object = (JSONObject) raw;
                    if ("widget".equals(object.optString("kind", "media").trim())) {
                        int duration = Math.max(5, Math.min(300, object.optInt("duration_seconds", 30)));
                        JSONObject config = object.optJSONObject("widget_config");
                        items.add(new SavedSequenceItem("widget", null, duration,
                                object.optString("widget_type", ""), object.optString("widget_name", "Widget"),
                                config != null ? config.toString() : "{}"));
                        continue;                        
                    }
                    // Names go through sanitizeFileName again, so only bare names inside the video
                    // folder are resolved.
                    String name = sanitizeFileName(object.optString("name", ""));
                    int duration = Math.max(0, object.optInt("duration_seconds", 0));
                    // A blank name is skipped without counting as missing.
                    if (name.isEmpty()) continue;
                    File file = new File(vm.getPastaVideos(), name);
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        JSONObject schedule = object.optJSONObject("schedule");
                        items.add(new SavedSequenceItem("media", file.getAbsolutePath(), duration,
                                "", "", "{}", schedule != null ? schedule.toString() : ""));
                        continue;
                    }
                } else {
                    String name = sanitizeFileName(array.optString(i, ""));
                    if (name.isEmpty()) continue;
                    File file = new File(vm.getPastaVideos(), name);
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        items.add(new SavedSequenceItem(file.getAbsolutePath(), 0));
                        continue;
                    }
                }
                missing++;
            }
            // Written only after a full parse; a null return keeps the previous count.
            lastSavedMissing = missing;
            return items;
        } catch (Exception e) {
            Log.w(TAG, "Manifesto API local invalido.", e);
            return null;
        }
    }

    /**
     * Keeps only media paths, so widgets, durations and schedules are dropped and the caller gets
     * no schedule filtering.
     */
    public static List<String> loadSavedSequence(Context context, VideoManager vm) {
        List<SavedSequenceItem> items = loadSavedItems(context, vm);
        if (items == null) return null;
        List<String> paths = new ArrayList<>();
        for (SavedSequenceItem item : items) {
            if (item != null && !item.isWidget() && item.localPath != null) paths.add(item.localPath);
        }
        return paths;
    }

    /**
     * Same guard as loadSavedItems without checking files, so it can be true while every saved
     * file is missing.
     */
    public static boolean hasValidSavedManifest(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.getBoolean(KEY_API_SEQUENCE_VALID, false)) return false;
        String account = p.getString(KEY_API_SEQUENCE_ACCOUNT, "");
        return account != null && account.equals(accountKey(p));
    }

    public static int lastSavedMissing() { return lastSavedMissing; }

    private String currentAccountKey() { return accountKey(prefs); }

    /**
     * Priority: v2 device id, then cliente_id, then the activation code. Example: device id 42
     * gives device:42 whatever the cliente_id; with no positive id, code 123456 gives
     * codigo:123456. A change in whichever value is chosen makes the saved manifest invalid.
     */
    private static String accountKey(SharedPreferences p) {
        int device = p.getInt("v2_device_id", 0);
        if (device > 0) return "device:" + device;
        int client = p.getInt("cliente_id", 0);
        if (client > 0) return "cliente:" + client;
        String code = p.getString("codigo_ativacao", "");
        return "codigo:" + (code != null ? code : "");
    }

    /**
     * Fallback chain: the stored profile JSON, then an automatic profile from the detected output
     * when both dimensions are positive, then DisplayProfile.fallback(). A stored JSON that fails
     * to parse is logged and kept, not cleared.
     */
    public DisplayProfile getStoredDisplayProfile() {
        String raw = prefs.getString(KEY_DISPLAY_PROFILE_JSON, "");
        if (raw != null && !raw.trim().isEmpty()) {
            try {
                return DisplayProfile.fromJson(new JSONObject(raw));
            } catch (Exception e) {
                Log.w(TAG, "Perfil de Exibição local inválido; usando fallback.", e);
            }
        }
        DisplayProfileManager.Detection detection = displayDetection;
        if (detection != null && detection.outputWidth > 0 && detection.outputHeight > 0) {
            return DisplayProfile.automaticFromDetection(detection.outputWidth, detection.outputHeight);
        }
        return DisplayProfile.fallback();
    }

    /**
     * Reuses a stored id of 8 to 80 letters, digits or ._:- characters. Otherwise it stores and
     * returns android- plus a random UUID, 44 characters in all. Example: a stored 5-character
     * value is replaced.
     */
    private String installationUuid() {
        String existing = prefs.getString(KEY_INSTALLATION_UUID, "");
        if (existing != null && existing.matches("[A-Za-z0-9._:-]{8,80}")) return existing;
        String value = "android-" + UUID.randomUUID();
        prefs.edit().putString(KEY_INSTALLATION_UUID, value).apply();
        return value;
    }

    /**
     * The new detection is used by the next display request body and by the profile fallback.
     */
    public void setDisplayDetection(DisplayProfileManager.Detection detection) {
        this.displayDetection = detection;
    }

    /**
     * With a null listener, dispatchRemoteCommands returns without recording any ids.
     */
    public void setRemoteCommandListener(RemoteCommandListener listener) {
        this.remoteCommandListener = listener;
    }

    /** Rotação do Perfil de Exibição salvo; 0 quando não houver perfil válido. */
    public static int storedRotation(Context context) {
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = prefs.getString(KEY_DISPLAY_PROFILE_JSON, "");
            if (raw == null || raw.trim().isEmpty()) return 0;
            return DisplayProfile.fromJson(new JSONObject(raw)).rotation;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Fails open: a null schedule, one with no rules, an unparsable date and any exception all
     * count as active. Dates are inclusive and compared by day in the device's default time zone.
     * With only dates, the result is the date check. With windows, each window is checked against
     * the date range of the day it starts on, and the result is true when no window was valid.
     */
    private static boolean isScheduleActive(JSONObject schedule) {
        if (schedule == null) return true;
        String startDate = schedule.optString("start_date", "").trim();
        String endDate = schedule.optString("end_date", "").trim();
        JSONArray windows = schedule.optJSONArray("weekly_windows");
        boolean hasDateRule = !startDate.isEmpty() || !endDate.isEmpty();
        boolean hasWindowRule = windows != null && windows.length() > 0;
        if (!hasDateRule && !hasWindowRule) return true;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormat.setLenient(false);
            Calendar now = Calendar.getInstance();
            // Formatting and parsing again drops the time of day, so today equals a start date on
            // the same day.
            Date today = dateFormat.parse(dateFormat.format(now.getTime()));
            Date start = startDate.isEmpty() ? null : dateFormat.parse(startDate);
            Date end = endDate.isEmpty() ? null : dateFormat.parse(endDate);
            if (today == null || (!startDate.isEmpty() && start == null)
                    || (!endDate.isEmpty() && end == null)) return true;
            if (!hasWindowRule) return dateWithinSchedule(today, start, end);
            // Minutes since midnight; for example 01:30 gives 90.
            int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int currentDay = scheduleDayBit(now);
            // Yesterday matters for windows that cross midnight, whose early hours belong to the
            // previous day's window and date range.
            Calendar yesterdayCalendar = (Calendar) now.clone();
            yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
            int yesterdayDay = scheduleDayBit(yesterdayCalendar);
            Date yesterday = dateFormat.parse(dateFormat.format(yesterdayCalendar.getTime()));
            boolean todayInEnvelope = dateWithinSchedule(today, start, end);
            boolean yesterdayInEnvelope = dateWithinSchedule(yesterday, start, end);
            int evaluatedWindows = 0;
            for (int i = 0; i < windows.length(); i++) {
                JSONObject window = windows.optJSONObject(i);
                if (window == null) continue;
                int dayMask = window.optInt("days_mask", 0);
                int startMinutes = parseScheduleTimeMinutes(window.optString("start_time", ""));
                int endMinutes = parseScheduleTimeMinutes(window.optString("end_time", ""));
                // Windows are skipped when the mask is outside 1..127, one bit per weekday, when
                // either time fails to parse, or when start equals end.
                if (dayMask < 1 || dayMask > 127
                        || startMinutes < 0 || endMinutes < 0
                        || startMinutes == endMinutes) continue;
                evaluatedWindows++;
                // Same-day windows include their start minute but not their end: with 08:00 to
                // 18:00, 18:00 is already outside.
                if (startMinutes < endMinutes) {
                    if (todayInEnvelope && (dayMask & currentDay) != 0
                            && nowMinutes >= startMinutes && nowMinutes < endMinutes) return true;
                } else {
                    // Janela que atravessa a meia-noite: vale no fim do dia e no começo do seguinte.
                    if (todayInEnvelope && (dayMask & currentDay) != 0
                            && nowMinutes >= startMinutes) return true;
                    // Example: a 22:00 to 02:00 window with Monday's bit 2; on Tuesday at 01:30,
                    // 90 is below 120 and yesterday was Monday, so it is active when Monday lies
                    // in the date range.
                    if (yesterdayInEnvelope && (dayMask & yesterdayDay) != 0
                            && nowMinutes < endMinutes) return true;
                }
            }
            // Reached when no window matched: false if at least one window was valid, true if
            // every window was skipped.
            return evaluatedWindows == 0;
        } catch (Exception e) {
            Log.w(TAG, "Falha ao avaliar agenda local; mantendo mídia elegível.", e);
            return true;
        }
    }

    /**
     * Accepts only HH:MM from 00:00 to 23:59 and returns minutes since midnight, or -1. Example:
     * 08:30 gives 510, and 24:00 gives -1.
     */
    private static int parseScheduleTimeMinutes(String value) {
        if (value == null) return -1;
        String text = value.trim();
        if (!text.matches("^(?:[01]\\d|2[0-3]):[0-5]\\d$")) return -1;
        try {
            int hour = Integer.parseInt(text.substring(0, 2));
            int minute = Integer.parseInt(text.substring(3, 5));
            return hour * 60 + minute;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Sunday maps to bit 1, Monday to 2 and so on up to Saturday at 64, matching days_mask, where
     * 127 means every day.
     */
    private static int scheduleDayBit(Calendar calendar) {
        if (calendar == null) return 0;
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY
                ? 1 << (dayOfWeek - Calendar.SUNDAY) : 0;
    }

    /**
     * Both bounds are inclusive, and a null bound leaves that side open.
     */
    private static boolean dateWithinSchedule(Date day, Date start, Date end) {
        return day != null
                && (start == null || !day.before(start))
                && (end == null || !day.after(end));
    }

    /**
     * Playback entry rebuilt from the saved manifest. kind is media or widget, localPath is null
     * for widgets, and null strings become empty, or {} for the config.
     */
    public static final class SavedSequenceItem {
        public final String kind;        
        public final String localPath;
        public final int durationSeconds;
        public final String widgetType;
        public final String widgetName;
        public final String widgetConfigJson;
        public final String scheduleJson;
        SavedSequenceItem(String localPath, int durationSeconds) {
            this("media", localPath, durationSeconds, "", "", "{}", "");
        }
        SavedSequenceItem(String kind, String localPath, int durationSeconds, String widgetType,
                          String widgetName, String widgetConfigJson) {
            this(kind, localPath, durationSeconds, widgetType, widgetName, widgetConfigJson, "");
        }
        SavedSequenceItem(String kind, String localPath, int durationSeconds, String widgetType,
                          String widgetName, String widgetConfigJson, String scheduleJson) {
            this.kind = kind == null ? "media" : kind;
            this.localPath = localPath;
            this.durationSeconds = durationSeconds;
            this.widgetType = widgetType == null ? "" : widgetType;
            this.widgetName = widgetName == null ? "" : widgetName;
            this.widgetConfigJson = widgetConfigJson == null ? "{}" : widgetConfigJson;
            this.scheduleJson = scheduleJson == null ? "" : scheduleJson;
        }
        public boolean isWidget() { return "widget".equals(kind); }
        /**
         * Checks the stored schedule against the current clock on every call; a blank schedule or
         * one that fails to parse counts as always active.
         */
        public boolean isScheduleActiveNow() {
            if (scheduleJson == null || scheduleJson.trim().isEmpty()) return true;
            try { return isScheduleActive(new JSONObject(scheduleJson)); }
            catch (Exception ignored) { return true; }
        }
    }

    /**
     * Reduces a value to a bare file name: line breaks become _, getName keeps the part after the
     * last separator, the characters \ / : * ? " < > | become _, and . or .. become empty.
     * Example: ../videos/a:b.mp4 gives a_b.mp4.
     */
    private static String sanitizeFileName(String value) {
        if (value == null) return "";
        String clean = value.replace('\r', '_').replace('\n', '_').trim();
        clean = new File(clean).getName();
        clean = clean.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (".".equals(clean) || "..".equals(clean)) return "";
        return clean;
    }

    /**
     * Returns the trimmed left value when it is non-blank, else the trimmed right value, else
     * empty.
     */
    private static String firstNonEmpty(String left, String right) {
        if (left != null && !left.trim().isEmpty()) return left.trim();
        return right != null ? right.trim() : "";
    }

    /**
     * Reads UTF-8 lines and joins them without line breaks, which is enough for the JSON bodies
     * parsed here; a null stream gives an empty string.
     */
    private static String readResponse(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        return text.toString();
    }

    /**
     * One download per distinct media id; sizeBytes is -1 when the server gave no size.
     */
    private static final class MediaEntry {
        long id;
        String fileName;
        String mediaUrl;
        long sizeBytes;
    }

    /**
     * One playlist position before it is saved; durationSeconds is 0 for videos, and an empty
     * scheduleJson means no schedule.
     */
    private static final class SequenceEntry {
        String kind = "media";
        String fileName;
        int durationSeconds;
        String widgetType;
        String widgetName;
        String widgetConfigJson;
        String scheduleJson;
    }
}
