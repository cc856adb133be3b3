/*
 * Pairs this device with a server account and stores the credential that results. createSession
 * obtains a session made of a 64-hex token and a 6-digit code, and claimByAccountCode can bind it
 * using a 6-digit code the user typed. poll is then repeated until the server reports "pronto"
 * along with a player token and device id. ack then confirms the pairing, which the server must
 * report as "consumido", and saveCredentials persists the credential. Every request is a JSON POST
 * built by requestJson against an HTTPS origin checked by absolute, and server failures surface as
 * Exceptions carrying the server's "error" text.
 */
package com.elrarex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Pairing state and the device credential are kept in the ElraRexConfig preferences under the
 * keys below.
 */
public final class ElraRexPairingClient {
    private static final String PREFS = "ElraRexConfig";
    /**
     * A contract value of 2 or more marks the stored credential as the v2 device kind;
     * hasV2Credentials upgrades older stores to 2.
     */
    public static final String KEY_API_CONTRACT = "api_contract";
    public static final String KEY_DEVICE_ID = "v2_device_id";
    public static final String KEY_DEVICE_CODE = "v2_device_code";
    public static final String KEY_DEVICE_NAME = "v2_device_name";

    private final Context context;
    private final SharedPreferences prefs;

    public ElraRexPairingClient(Context context) {
        // Keeps the application context, so the client never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Needs a non-blank player_token first. With a token present, the contract flag alone is
     * enough; otherwise a positive device id or a non-blank device code also counts, and the flag
     * is written so later calls take the shorter path. Example: token set, contract 0, id 7
     * returns true and stores contract 2.
     */
    public static boolean hasV2Credentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = preferences.getString("player_token", "");
        if (token == null || token.trim().isEmpty()) return false;
        if (preferences.getInt(KEY_API_CONTRACT, 0) >= 2) return true;
        int id = preferences.getInt(KEY_DEVICE_ID, 0);
        String code = preferences.getString(KEY_DEVICE_CODE, "");
        if (id > 0 || (code != null && !code.trim().isEmpty())) {
            preferences.edit().putInt(KEY_API_CONTRACT, 2).apply();
            return true;
        }
        return false;
    }

    /**
     * Reuses the stored id only if it matches the 8-to-80-character pattern; otherwise a new one
     * replaces it. The new form is "android-" plus a random UUID, 44 characters, which lies inside
     * that range.
     */
    public String installationId() {
        String existing = prefs.getString("player_installation_uuid", "");
        if (existing != null && existing.matches("[A-Za-z0-9._:-]{8,80}")) return existing;
        String fresh = "android-" + UUID.randomUUID().toString();
        prefs.edit().putString("player_installation_uuid", fresh).apply();
        return fresh;
    }

    public void setActivationChannel(String channel) {
        // Only three input values map to gerenciado; anything else, including null or blank input,
        // becomes publico. commit blocks until the value is written to disk.
        String normalized = channel == null ? "" : channel.trim().toLowerCase();
        String safe = "gerenciado".equals(normalized)
            || "londonmidia".equals(normalized)
            || "vip".equals(normalized)
            ? "gerenciado"
            : "publico";

        prefs.edit()
            .putString("activation_channel", safe)
            .commit();
    }


    /**
     * Normalizes the stored value again, so only gerenciado or publico is ever returned, whatever
     * string the preference holds.
     */
    public String getActivationChannel() {
        String stored = prefs.getString("activation_channel", "publico");

        if (stored == null) {
            return "publico";
        }

        return "gerenciado".equals(stored.trim().toLowerCase(Locale.ROOT))
            ? "gerenciado"
            : "publico";
    }

    private String activationChannel() {
        String stored = prefs.getString("activation_channel", "publico");
        if (stored == null) return "publico";
        return "gerenciado".equals(stored.trim().toLowerCase()) ? "gerenciado" : "publico";
    }

    /**
     * Asks the server for a new pairing session tied to this installation id and activation
     * channel.
     */
    public PairSession createSession() throws Exception {
        JSONObject body = new JSONObject();
        body.put("installation_id", installationId());
        body.put("activation_channel", activationChannel());

        JSONObject root = requestJson(
            "POST",
            absolute("/player/api/v2/pair/create.php"),
            null,
            body
        );

        JSONObject pairing = root.optJSONObject("pairing");
        if (!root.optBoolean("success", false) || pairing == null) {
            throw new Exception(root.optString("error", "Não foi possível iniciar o pareamento."));
        }

        PairSession session = new PairSession();
        session.pairingToken = pairing.optString("pairing_token", "").trim();
        session.code = pairing.optString("code", "").trim();
        session.expiresAt = pairing.optString("expires_at", "").trim();
        // Missing fields fall back to a 600-second expiry and to the default status and ack paths.
        session.expiresInSeconds = pairing.optInt("expires_in_seconds", 600);
        session.pollPath = pairing.optString("poll_path", "/player/api/v2/pair/status.php").trim();
        session.ackPath = pairing.optString("ack_path", "/player/api/v2/pair/ack.php").trim();
        session.pairPath = pairing.optString("pair_path", "").trim();

        // The signed URL is kept only if it is https with a plain host and an optional port. Any
        // other value clears the stored one, so pairUrl cannot return a link left over from an
        // earlier session.
        String signedPairUrl = pairing.optString("pair_url", "").trim();
        if (signedPairUrl.matches("https://[A-Za-z0-9.-]+(?::\\d+)?/.*")) {
            prefs.edit()
                .putString("last_pair_url", signedPairUrl)
                .apply();
        } else {
            prefs.edit()
                .remove("last_pair_url")
                .apply();
        }

        // The token must be exactly 64 hex characters and the code exactly 6 digits, or the whole
        // session is rejected.
        if (
            !session.pairingToken.matches("[a-fA-F0-9]{64}")
            || !session.code.matches("\\d{6}")
        ) {
            throw new Exception("Sessão de pareamento inválida.");
        }
        // Without a server-supplied path, the pairing page path is built from the token as a query
        // parameter.
        if (session.pairPath.isEmpty()) {
            session.pairPath = "/player/parear/?t=" + session.pairingToken;
        }
        return session;
    }

    public void claimByAccountCode(PairSession session, String typedCode) throws Exception {
        if (
            session == null
            || session.pairingToken == null
            || !session.pairingToken.matches("[a-fA-F0-9]{64}")
        ) {
            throw new Exception("Sessão de ativação inválida.");
        }

        // Non-digits are stripped first, so "123 456" or "123-456" becomes "123456". Anything that
        // is not exactly six digits after that is rejected before any request is sent.
        String codigo = typedCode == null ? "" : typedCode.replaceAll("\\D", "");
        if (!codigo.matches("\\d{6}")) {
            throw new Exception("O código deve possuir 6 dígitos.");
        }

        JSONObject body = new JSONObject();
        body.put("pairing_token", session.pairingToken);
        body.put("codigo_cliente", codigo);
        body.put("nome_amigavel", Build.MANUFACTURER + " " + Build.MODEL);

        JSONObject root = requestJson(
            "POST",
            absolute("/player/api/v2/pair/claim-code.php"),
            null,
            body
        );

        if (!root.optBoolean("success", false)) {
            throw new Exception(root.optString("error", "Não foi possível vincular esta TV."));
        }
    }

    /**
     * Only a "pronto" status fills in the credential fields. For any other status they stay null
     * or 0, so callers must check status before saving.
     */
    public PairStatus poll(PairSession session) throws Exception {
        JSONObject body = new JSONObject();
        body.put("pairing_token", session.pairingToken);
        body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        body.put("app_version_name", "2.9.27");
        body.put("app_version_code", 171);

        JSONObject root = requestJson(
            "POST",
            absolute(session.pollPath),
            null,
            body
        );
        JSONObject pairing = root.optJSONObject("pairing");
        if (!root.optBoolean("success", false) || pairing == null) {
            throw new Exception(root.optString("error", "Falha ao consultar o pareamento."));
        }

        PairStatus status = new PairStatus();
        status.status = pairing.optString("status", "").trim();
        if ("pronto".equals(status.status)) {
            JSONObject player = pairing.optJSONObject("player");
            JSONObject device = pairing.optJSONObject("device");
            status.playerToken = player == null ? "" : player.optString("token", "").trim();
            status.deviceId = device == null ? 0 : device.optInt("id", 0);
            status.deviceCode = device == null ? "" : device.optString("code", "").trim();
            status.deviceName = device == null ? "" : device.optString("name", "").trim();
            // A ready status without a token or without a positive device id is treated as an
            // error instead of being returned half-filled.
            if (status.playerToken.isEmpty() || status.deviceId <= 0) {
                throw new Exception("Credencial do dispositivo incompleta.");
            }
        }
        return status;
    }

    /**
     * Succeeds only when the server reports the pairing as "consumido"; a success flag alone is
     * not enough.
     */
    public void ack(PairSession session) throws Exception {
        JSONObject body = new JSONObject();
        body.put("pairing_token", session.pairingToken);
        JSONObject root = requestJson(
            "POST",
            absolute(session.ackPath),
            null,
            body
        );
        JSONObject pairing = root.optJSONObject("pairing");
        String consumedStatus = pairing == null ? "" : pairing.optString("status", "");
        if (!root.optBoolean("success", false) || !"consumido".equals(consumedStatus)) {
            throw new Exception(root.optString("error", "Não foi possível confirmar o pareamento."));
        }
    }

    /**
     * Writes the credential and contract 2 in one commit and clears activation and playlist state
     * left over from before pairing. A false result from commit becomes an exception, so a failed
     * write is not silent.
     */
    public void saveCredentials(PairStatus status) {
        boolean saved = prefs.edit()
            .putString("player_token", status.playerToken)
            .putInt(KEY_API_CONTRACT, 2)
            .putInt(KEY_DEVICE_ID, status.deviceId)
            .putString(KEY_DEVICE_CODE, status.deviceCode)
            .putString(KEY_DEVICE_NAME, status.deviceName)
            .remove("codigo_ativacao_pendente")
            .remove("folder_id")
            .remove("playlist_url")
            .remove("media_delivery")
            .commit();
        if (!saved) {
            throw new IllegalStateException("Não foi possível persistir a credencial permanente do Player.");
        }
    }

    /**
     * Prefers the stored signed URL only while it still passes the https check and contains this
     * session's token, which ties it to the current session. Otherwise the URL is built from
     * pairPath.
     */
    public String pairUrl(PairSession session) throws Exception {
        String signedPairUrl = prefs.getString("last_pair_url", "");
        if (
            signedPairUrl != null
            && signedPairUrl.trim().matches("https://[A-Za-z0-9.-]+(?::\\d+)?/.*")
            && session != null
            && session.pairingToken != null
            && signedPairUrl.trim().contains(session.pairingToken)
        ) {
            return signedPairUrl.trim();
        }
        return absolute(session.pairPath);
    }

    /**
     * Strips trailing slashes from the origin and requires https with only a host and an optional
     * port. The path must start with "/" and must not contain a double backslash; it is then
     * appended directly, for example "/player/api/v2/pair/ack.php".
     */
    private String absolute(String path) throws Exception {
        String origin = "https://www.player-api.example";
        while (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        if (!origin.matches("https://[A-Za-z0-9.-]+(?::\\d+)?")) {
            throw new Exception("Origem da API inválida.");
        }
        if (path == null || !path.startsWith("/") || path.contains("\\\\")) {
            throw new Exception("Caminho da API inválido.");
        }
        return origin + path;
    }

    /**
     * The bearer header is sent only for a non-blank token. The body of a 2xx reply and the body
     * of an error reply must both be non-empty JSON. A non-2xx status throws with the body's
     * "error" field, or with a message such as "API HTTP 500". The connection is disconnected on
     * every exit path.
     */
    private static JSONObject requestJson(
        String method,
        String url,
        String bearerToken,
        JSONObject body
    ) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null && !bearerToken.trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken.trim());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    output.flush();
                }
            }
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // The error stream can be null; readResponse then yields "", which raises the
            // empty-response exception.
            InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            String text = readResponse(stream);
            if (text.trim().isEmpty()) throw new Exception("Resposta vazia da API.");
            JSONObject root = new JSONObject(text);
            if (code < 200 || code >= 300) {
                throw new Exception(root.optString("error", "API HTTP " + code));
            }
            return root;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Joins lines without separators. This is enough for JSON, because raw newlines there can only
     * be whitespace between tokens.
     */
    private static String readResponse(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * The fields are package-private and filled in by createSession; poll, ack and pairUrl read
     * the token and paths from them.
     */
    public static final class PairSession {
        String pairingToken;
        String code;
        String expiresAt;
        int expiresInSeconds;
        String pollPath;
        String ackPath;
        String pairPath;
    }

    /**
     * Filled in by poll; the credential fields are set only when status is "pronto".
     */
    public static final class PairStatus {
        String status;
        String playerToken;
        int deviceId;
        String deviceCode;
        String deviceName;
    }
}
