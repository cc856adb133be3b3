// Stand-in: pairing routes of https://www.player-api.example (create, claim-code, status, ack), sessions kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A session goes pendente -> pronto (claim-code with the account's codigo_cliente) -> consumido (ack);
 * it becomes expirado after expires_in_seconds and substituido when the same installation creates another.
 */
final class PairingRoutes {
    private static final String ORIGIN = "https://www.player-api.example";
    private static final int EXPIRES_IN_SECONDS = 600;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final class Session {
        String installationId;
        String status = "pendente";
        long expiresAt;
    }

    private PairingRoutes() {}

    static void register() {
        StandInServer.route("POST", ORIGIN + "/player/api/v2/pair/create.php", PairingRoutes::create);
        StandInServer.route("POST", ORIGIN + "/player/api/v2/pair/claim-code.php", PairingRoutes::claimCode);
        StandInServer.route("POST", ORIGIN + "/player/api/v2/pair/status.php", PairingRoutes::status);
        StandInServer.route("POST", ORIGIN + "/player/api/v2/pair/ack.php", PairingRoutes::ack);
    }

    private static void create(HttpExchange exchange) throws Exception {
        String installationId = StandInServer.body(exchange).optString("installation_id", "");
        if (!installationId.matches("[A-Za-z0-9._:-]{8,80}")) {
            StandInServer.error(exchange, 400, "installation_id inválido.");
            return;
        }
        for (Session old : SESSIONS.values()) {
            if (old.installationId.equals(installationId) && "pendente".equals(old.status)) old.status = "substituido";
        }
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b));
        Session session = new Session();
        session.installationId = installationId;
        session.expiresAt = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000L;
        SESSIONS.put(token.toString(), session);
        String pairPath = "/player/parear/?t=" + token;
        StandInServer.json(exchange, 200, new JSONObject().put("success", true).put("pairing", new JSONObject()
                .put("pairing_token", token.toString())
                .put("code", String.format("%06d", RANDOM.nextInt(1_000_000)))
                .put("expires_in_seconds", EXPIRES_IN_SECONDS)
                .put("poll_path", "/player/api/v2/pair/status.php")
                .put("ack_path", "/player/api/v2/pair/ack.php")
                .put("pair_path", pairPath)
                .put("pair_url", ORIGIN + pairPath)));
    }

    /** The session named by pairing_token, its expiry applied; null after a 404 reply. */
    private static Session session(HttpExchange exchange, JSONObject body) throws Exception {
        Session session = SESSIONS.get(body.optString("pairing_token", ""));
        if (session == null) {
            StandInServer.error(exchange, 404, "Sessão de pareamento não encontrada.");
            return null;
        }
        if ("pendente".equals(session.status) && System.currentTimeMillis() > session.expiresAt) {
            session.status = "expirado";
        }
        return session;
    }

    private static void claimCode(HttpExchange exchange) throws Exception {
        JSONObject body = StandInServer.body(exchange);
        Session session = session(exchange, body);
        if (session == null) return;
        if (!"pendente".equals(session.status)) {
            StandInServer.error(exchange, 409, "Sessão de pareamento " + session.status + ".");
            return;
        }
        JSONObject account = PanelRoutes.account();
        if (!body.optString("codigo_cliente", "").equals(account.optString("codigo_cliente", ""))) {
            StandInServer.error(exchange, 404, "Código de cliente não encontrado.");
            return;
        }
        session.status = "pronto";
        StandInServer.json(exchange, 200, new JSONObject().put("success", true));
    }

    private static void status(HttpExchange exchange) throws Exception {
        Session session = session(exchange, StandInServer.body(exchange));
        if (session == null) return;
        JSONObject pairing = new JSONObject().put("status", session.status);
        if ("pronto".equals(session.status)) {
            JSONObject account = PanelRoutes.account();
            pairing.put("player", new JSONObject().put("token", account.getString("player_token")));
            pairing.put("device", account.getJSONObject("device"));
        }
        StandInServer.json(exchange, 200, new JSONObject().put("success", true).put("pairing", pairing));
    }

    private static void ack(HttpExchange exchange) throws Exception {
        Session session = session(exchange, StandInServer.body(exchange));
        if (session == null) return;
        if (!"pronto".equals(session.status) && !"consumido".equals(session.status)) {
            StandInServer.error(exchange, 409, "Sessão de pareamento " + session.status + ".");
            return;
        }
        session.status = "consumido";
        StandInServer.json(exchange, 200, new JSONObject().put("success", true)
                .put("pairing", new JSONObject().put("status", "consumido")));
    }
}
