// Stand-in: device panel routes of https://www.player-panel.example (v2 device API and legacy v1), answered from the data folder.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every route but v1 activate.php wants "Authorization: Bearer <account.json player_token>" (else 401).
 * Commands in commands.json go out once each through state.php; delivered ids are kept in delivered.txt.
 * ack.php, identify.php and restart-recovery.php calls are appended to calls.log.
 */
final class PanelRoutes {
    private static final String ORIGIN = "https://www.player-panel.example";
    private static final String V1 = ORIGIN + "/player/api/v1/";
    private static final String V2 = ORIGIN + "/player/api/v2/device/";
    /** The playlist_url v1 activate.php hands out. */
    private static final String V1_PLAYLIST_URL = V1 + "playlist.php";

    private PanelRoutes() {}

    static void register() {
        StandInServer.route("POST", V2 + "display.php", e -> { if (authorized(e)) display(e); });
        StandInServer.route("GET", V2 + "playlist.php", e -> { if (authorized(e)) StandInServer.json(e, 200, playlist()); });
        StandInServer.route("GET", V2 + "media.php", e -> { if (authorized(e)) media(e); });
        StandInServer.route("POST", V2 + "state.php", e -> { if (authorized(e)) state(e, true); });
        StandInServer.route("POST", V2 + "ack.php", e -> { if (authorized(e)) ack(e); });
        StandInServer.route("POST", V2 + "restart-recovery.php", e -> { if (authorized(e)) restartRecovery(e); });
        StandInServer.route("POST", V2 + "identify.php", e -> { if (authorized(e)) identify(e); });
        StandInServer.route("POST", V1 + "activate.php", PanelRoutes::activate);
        StandInServer.route("POST", V1 + "display.php", e -> { if (authorized(e)) display(e); });
        StandInServer.route("GET", V1 + "state.php", e -> { if (authorized(e)) state(e, false); });
        StandInServer.route("GET", V1_PLAYLIST_URL, e -> { if (authorized(e)) StandInServer.json(e, 200, playlist()); });
    }

    static JSONObject account() throws Exception {
        return new JSONObject(StandInServer.dataFile("account.json"));
    }

    static boolean authorized(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (("Bearer " + account().getString("player_token")).equals(header)) return true;
        StandInServer.error(exchange, 401, "Token do Player inválido.");
        return false;
    }

    /** playlist.json with media_url and size_bytes (unless given) filled in for each midia whose file is in media/. */
    private static JSONObject playlist() throws Exception {
        String text = StandInServer.dataFile("playlist.json");
        JSONObject playlist = new JSONObject(text == null ? "{\"itens\":[]}" : text);
        JSONArray itens = playlist.getJSONArray("itens");
        for (int i = 0; i < itens.length(); i++) {
            JSONObject midia = itens.getJSONObject(i).optJSONObject("midia");
            if (midia == null) continue;
            Path file = mediaFile(midia);
            if (!Files.isRegularFile(file)) continue;
            midia.put("media_url", V2 + "media.php?id=" + midia.getLong("id"));
            // A size given in playlist.json is what the panel declares; null: the panel sends none.
            if (!midia.has("size_bytes")) midia.put("size_bytes", Files.size(file));
            else if (midia.isNull("size_bytes")) midia.remove("size_bytes");
        }
        // Changes whenever an item, a config or a media file's size changes.
        playlist.put("playlist_state_key", "pl-" + Integer.toHexString(itens.toString().hashCode()));
        return playlist.put("success", true);
    }

    private static Path mediaFile(JSONObject midia) {
        return StandInServer.data().resolve("media").resolve(midia.optString("arquivo", ""));
    }

    private static void media(HttpExchange exchange) throws Exception {
        String id = StandInServer.query(exchange, "id");
        JSONArray itens = playlist().getJSONArray("itens");
        for (int i = 0; i < itens.length(); i++) {
            JSONObject midia = itens.getJSONObject(i).optJSONObject("midia");
            if (midia != null && midia.has("media_url") && id.equals(String.valueOf(midia.getLong("id")))) {
                StandInServer.file(exchange, mediaFile(midia));
                return;
            }
        }
        StandInServer.error(exchange, 404, "Mídia não encontrada.");
    }

    /** display.json, or null when the folder has none. */
    private static JSONObject displayProfile() throws Exception {
        String text = StandInServer.dataFile("display.json");
        return text == null ? null : new JSONObject(text);
    }

    private static String displayStateKey(JSONObject profile) {
        return profile == null ? "" : "dp-" + Integer.toHexString(profile.toString().hashCode());
    }

    private static void display(HttpExchange exchange) throws Exception {
        JSONObject profile = displayProfile();
        if (profile == null) {
            StandInServer.error(exchange, 404, "Perfil de Exibição não configurado.");
            return;
        }
        StandInServer.json(exchange, 200, new JSONObject().put("success", true)
                .put("display_profile", profile)
                .put("display_state_key", displayStateKey(profile))
                .put("account_lang", account().optString("account_lang", "")));
    }

    /** v2 puts the state under "state"; v1 at the root. */
    private static void state(HttpExchange exchange, boolean v2) throws Exception {
        JSONObject account = account();
        JSONObject profile = displayProfile();
        JSONObject state = new JSONObject()
                .put("tz_offsets", account.optJSONObject("tz_offsets"))
                .put("commands", undeliveredCommands())
                .put("device", account.getJSONObject("device"))
                .put("playlist_state_key", playlist().getString("playlist_state_key"))
                .put("display_state_key", displayStateKey(profile))
                .put("display_profile", profile);
        StandInServer.json(exchange, 200, v2
                ? new JSONObject().put("success", true).put("state", state)
                : state.put("success", true));
    }

    private static JSONArray commands() throws Exception {
        String text = StandInServer.dataFile("commands.json");
        return new JSONArray(text == null ? "[]" : text);
    }

    /** Commands whose id is not yet in delivered.txt; they are added to it now. */
    private static synchronized JSONArray undeliveredCommands() throws Exception {
        Path delivered = StandInServer.data().resolve("delivered.txt");
        List<String> done = Files.isRegularFile(delivered) ? Files.readAllLines(delivered) : List.of();
        JSONArray all = commands();
        JSONArray fresh = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject command = all.getJSONObject(i);
            String id = String.valueOf(command.getInt("id"));
            if (done.contains(id)) continue;
            fresh.put(command);
            Files.writeString(delivered, id + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return fresh;
    }

    /** The command with this id in commands.json, or null. */
    private static JSONObject command(int id) throws Exception {
        JSONArray all = commands();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    private static void ack(HttpExchange exchange) throws Exception {
        JSONObject body = StandInServer.body(exchange);
        String status = body.optString("status", "");
        if (!"concluido".equals(status) && !"falhou".equals(status)) {
            StandInServer.error(exchange, 400, "Status de ACK inválido.");
            return;
        }
        if (command(body.optInt("command_id", 0)) == null) {
            StandInServer.error(exchange, 404, "Comando não encontrado.");
            return;
        }
        StandInServer.log(exchange, body);
        StandInServer.json(exchange, 200, new JSONObject().put("success", true));
    }

    private static void restartRecovery(HttpExchange exchange) throws Exception {
        JSONObject body = StandInServer.body(exchange);
        JSONObject command = command(body.optInt("command_id", 0));
        String type = command == null ? "" : command.optString("command", "");
        if (!"restart_app".equals(type) && !"restart_player".equals(type)) {
            StandInServer.error(exchange, 404, "Comando de reinício não encontrado.");
            return;
        }
        StandInServer.log(exchange, body);
        StandInServer.json(exchange, 200, new JSONObject().put("success", true));
    }

    private static void identify(HttpExchange exchange) throws Exception {
        StandInServer.log(exchange, StandInServer.body(exchange));
        StandInServer.json(exchange, 200, new JSONObject().put("success", true));
    }

    /** Legacy activation: {codigo} equal to the account's codigo_cliente gets the token and playlist_url. */
    private static void activate(HttpExchange exchange) throws Exception {
        JSONObject account = account();
        if (!StandInServer.body(exchange).optString("codigo", "").equals(account.optString("codigo_cliente", ""))) {
            StandInServer.error(exchange, 404, "Código de ativação inválido.");
            return;
        }
        JSONObject reply = new JSONObject().put("success", true).put("player", new JSONObject()
                .put("token", account.getString("player_token"))
                .put("playlist_url", V1_PLAYLIST_URL)
                .put("media_delivery", "elrarex_api"));
        String folder = account.optString("drive_folder_id", "");
        if (!folder.isEmpty()) reply.put("drive", new JSONObject().put("folder_id", folder));
        StandInServer.json(exchange, 200, reply);
    }
}
