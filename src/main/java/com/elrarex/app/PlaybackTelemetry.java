/*
 * Holds a process-wide snapshot of playback status in static volatile fields that the update
 * methods overwrite and toJson copies into a JSON object. Each field is written separately, so one
 * snapshot can mix values from two concurrent updates. Stored text is cut to 160 characters and
 * null becomes an empty string.
 */
package com.elrarex.app;

import org.json.JSONObject;

final class PlaybackTelemetry {
    static final String STATE_IDLE = "idle";
    static final String STATE_PLAYING = "playing";
    static final String STATE_ERROR = "error";
    private static final int MAX_TEXT = 160;

    private static volatile String state = STATE_IDLE;
    private static volatile String item = "";
    private static volatile int index = -1;
    private static volatile int total = 0;
    private static volatile long lastAdvanceAt = 0L;
    private static volatile String lastError = "";
    private static volatile long lastErrorAt = 0L;
    private static volatile String avisoPonte = "";

    private PlaybackTelemetry() {
    }

    static void itemIniciado(String nomeItem, int itemAtual, int totalItens) {
        item = limitar(nomeItem);
        index = itemAtual;
        total = totalItens;
        state = STATE_PLAYING;
        lastAdvanceAt = System.currentTimeMillis();
    }

    /**
     * Only the state changes; item, counters and the last error keep their values.
     */
    static void ocioso() {
        state = STATE_IDLE;
    }

    static void progresso() {
        state = STATE_PLAYING;
        lastAdvanceAt = System.currentTimeMillis();
    }

    /**
     * The error text and time persist until the next erro; progresso and itemIniciado switch the
     * state back but leave them.
     */
    static void erro(String mensagem) {
        state = STATE_ERROR;
        lastError = limitar(mensagem);
        lastErrorAt = System.currentTimeMillis();
    }

    static void avisoPonte(String mensagem) {
        avisoPonte = limitar(mensagem);
    }

    static JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            long agora = System.currentTimeMillis();
            // Read once so the timestamp and the elapsed seconds agree: an advance 12,500 ms ago
            // gives 12, a never-set 0 gives −1, and a clock set backwards gives 0.
            long ultimo = lastAdvanceAt;
            json.put("state", state);
            json.put("item", item);
            json.put("index", index);
            json.put("total", total);
            json.put("last_advance_at_ms", ultimo);
            json.put("seconds_since_advance", ultimo > 0L ? Math.max(0L, (agora - ultimo) / 1000L) : -1L);
            json.put("last_error", lastError);
            json.put("last_error_at_ms", lastErrorAt);
            json.put("recovery_warning", avisoPonte);
        } catch (Exception ignored) {
        }
        return json;
    }

    private static String limitar(String valor) {
        if (valor == null) {
            return "";
        }
        return valor.length() > MAX_TEXT ? valor.substring(0, MAX_TEXT) : valor;
    }
}
