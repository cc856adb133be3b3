// Stand-in: OTA routes of https://player.example (update.php offers the release in update.json, update-download.php serves its APK).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Both routes want "Authorization: Bearer <account.json player_token>" (else 401). The release is offered when the
 * app_version_code sent is lower than its version_code; size_bytes and sha256 are computed from the APK file on
 * every request. Both calls are appended to calls.log (update-download.php with {release_id}).
 */
final class UpdateRoutes {
    private static final String V2 = "https://player.example/player/api/v2/device/";

    private UpdateRoutes() {}

    static void register() {
        StandInServer.route("POST", V2 + "update.php", e -> { if (PanelRoutes.authorized(e)) update(e); });
        StandInServer.route("GET", V2 + "update-download.php", e -> { if (PanelRoutes.authorized(e)) download(e); });
    }

    /** update.json, or null when the folder has none. */
    private static JSONObject release() throws Exception {
        String text = StandInServer.dataFile("update.json");
        return text == null ? null : new JSONObject(text);
    }

    /** The release's APK: "apk" of update.json, relative to the working directory (the project folder) or absolute. */
    private static Path apk(JSONObject release) throws Exception {
        return Paths.get(release.getString("apk"));
    }

    private static void update(HttpExchange exchange) throws Exception {
        JSONObject body = StandInServer.body(exchange);
        StandInServer.log(exchange, body);
        int current = body.optInt("app_version_code", 0);
        JSONObject release = release();
        JSONObject update = new JSONObject().put("available", false);
        if (release != null && current < release.getInt("version_code")) {
            Path apk = apk(release);
            String id = release.getString("release_id");
            update.put("available", true)
                    .put("channel", release.optString("channel", ""))
                    .put("version_name", release.getString("version_name"))
                    .put("version_code", release.getInt("version_code"))
                    .put("mandatory", release.optBoolean("mandatory", false))
                    .put("download_enabled", release.optBoolean("download_enabled", true))
                    .put("release_id", id)
                    .put("download_path", "/player/api/v2/device/update-download.php?release_id=" + id)
                    .put("size_bytes", Files.size(apk))
                    .put("sha256", sha256(apk));
        }
        StandInServer.json(exchange, 200, new JSONObject().put("success", true).put("update", update));
    }

    private static void download(HttpExchange exchange) throws Exception {
        String id = StandInServer.query(exchange, "release_id");
        StandInServer.log(exchange, new JSONObject().put("release_id", id));
        JSONObject release = release();
        if (release == null || !release.getString("release_id").equals(id)) {
            StandInServer.error(exchange, 404, "Versão não encontrada.");
            return;
        }
        StandInServer.file(exchange, apk(release));
    }

    private static String sha256(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
