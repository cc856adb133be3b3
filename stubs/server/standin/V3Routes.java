// Stand-in: the isolated V3 player endpoints of https://www.player-panel.example (lab bridge), commands from v3/lab.json.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every route wants "Authorization: Bearer <account.json player_token>" (else 401). A command stays "pendente"
 * until it is acknowledged, then it is "concluido" (at-least-once delivery); receive and ack calls are appended
 * to calls.log, which is also where the state of each command is read from.
 */
final class V3Routes {
    private static final String V3 = "https://www.player-panel.example/api/v3/player/";

    private V3Routes() {}

    static void register() {
        StandInServer.route("GET", V3 + "auth/check", e -> { if (PanelRoutes.authorized(e)) authCheck(e); });
        StandInServer.route("GET", V3 + "commands/isolated", e -> { if (PanelRoutes.authorized(e)) commands(e); });
        StandInServer.route("POST", V3 + "commands/isolated/{id}/receive", e -> { if (PanelRoutes.authorized(e)) step(e, false); });
        StandInServer.route("POST", V3 + "commands/isolated/{id}/ack", e -> { if (PanelRoutes.authorized(e)) step(e, true); });
    }

    private static JSONObject lab() throws Exception {
        String text = StandInServer.dataFile("v3/lab.json");
        return new JSONObject(text == null ? "{\"commands\":[]}" : text);
    }

    private static void authCheck(HttpExchange exchange) throws Exception {
        StandInServer.json(exchange, 200, new JSONObject().put("success", true).put("data", new JSONObject()
                .put("tenant_id", lab().optLong("tenant_id", 0L))
                .put("device_id", PanelRoutes.account().getJSONObject("device").getLong("id"))));
    }

    /** True when calls.log holds a call to .../isolated/{id}/{stage}. */
    private static boolean called(long id, String stage) throws Exception {
        Path log = StandInServer.data().resolve("calls.log");
        List<String> lines = Files.isRegularFile(log) ? Files.readAllLines(log) : List.of();
        String path = "/api/v3/player/commands/isolated/" + id + "/" + stage;
        for (String line : lines) {
            if (new JSONObject(line).optString("path").equals(path)) return true;
        }
        return false;
    }

    private static void commands(HttpExchange exchange) throws Exception {
        JSONArray all = lab().getJSONArray("commands");
        JSONArray data = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject command = all.getJSONObject(i);
            data.put(new JSONObject(command.toString())
                    .put("status", called(command.getLong("id"), "ack") ? "concluido" : "pendente"));
        }
        StandInServer.json(exchange, 200, new JSONObject().put("success", true).put("data", data));
    }

    /** receive: a known command not yet acknowledged; ack: a received one (again is fine). */
    private static void step(HttpExchange exchange, boolean ack) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        long id = Long.parseLong(parts[parts.length - 2]);
        JSONArray all = lab().getJSONArray("commands");
        boolean known = false;
        for (int i = 0; i < all.length(); i++) known |= all.getJSONObject(i).getLong("id") == id;
        if (!known) {
            StandInServer.error(exchange, 404, "Comando não encontrado.");
            return;
        }
        if (ack ? !called(id, "receive") : called(id, "ack")) {
            StandInServer.error(exchange, 409, ack ? "Comando ainda não recebido." : "Comando já concluído.");
            return;
        }
        StandInServer.log(exchange, new JSONObject());
        StandInServer.json(exchange, 200, new JSONObject().put("success", true).put("data", new JSONObject()
                .put("id", id).put("status", ack ? "concluido" : "recebido")));
    }
}
