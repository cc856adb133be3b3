/*
 * Keeps a process-wide table of manual UTC offsets, in seconds, keyed by time zone id, loaded
 * lazily once from preferences. get turns an id into a fixed-offset zone from that table, a fixed
 * UTC−3 zone for America/Sao_Paulo, or else the platform zone. update merges new offsets, stores
 * the whole table, then has applyDefault replace the JVM default zone when its current offset
 * differs.
 */
package com.elrarex.app;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Aplica ajustes manuais de fuso (offsets em segundos por id), persistidos localmente. */
final class Tz {
    private static final String PREFS = "ElraRexTz";
    private static final String KEY = "offsets";
    private static final Map<String,Integer> OFFSETS = new ConcurrentHashMap<>();
    /**
     * Double-checked with the class lock in load, so the preferences are read at most once per
     * process, even when reading fails.
     */
    private static volatile boolean loaded = false;
    /**
     * Last applied "id:offsetMillis" token; it lets repeated applyDefault calls return early.
     */
    private static volatile String lastApplied = "";

    private Tz() {}

    private static void load(Context ctx) {
        if (loaded || ctx == null) return;
        synchronized (Tz.class) {
            if (loaded) return;
            try {
                String raw = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "");
                if (raw != null && !raw.isEmpty()) put(new JSONObject(raw));
            } catch (Throwable ignored) {}
            loaded = true;
        }
    }

    private static void put(JSONObject source) {
        if (source == null) return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            if (!source.has(id) || source.isNull(id)) continue;
            int offset = source.optInt(id, Integer.MIN_VALUE);
            // Keeps only offsets within ±18 h (64800 s). Values that are not numbers fall back to
            // MIN_VALUE and are skipped. Existing entries are overwritten but never removed.
            if (offset != Integer.MIN_VALUE && Math.abs(offset) <= 18 * 60 * 60) {
                OFFSETS.put(id, offset);
            }
        }
    }

    static TimeZone get(Context ctx, String id) {
        load(ctx);
        if (id == null || id.isEmpty()) return TimeZone.getDefault();
        Integer manual = OFFSETS.get(id);
        // Fixed offset with no daylight-saving rules. For example, -10800 s gives UTC−3 all year.
        if (manual != null) return new SimpleTimeZone(manual * 1000, id);
        if ("America/Sao_Paulo".equals(id)) {
            return new SimpleTimeZone(-3 * 60 * 60 * 1000, id);
        }
        return TimeZone.getTimeZone(id);
    }

    static void update(Context ctx, JSONObject offsets) {
        if (ctx == null || offsets == null) return;
        try {
            load(ctx);
            put(offsets);
            JSONObject out = new JSONObject();
            for (Map.Entry<String,Integer> e : OFFSETS.entrySet()) out.put(e.getKey(), e.getValue());
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString(KEY, out.toString()).apply();
            applyDefault(ctx);
        } catch (Throwable ignored) {}
    }

    static void applyDefault(Context ctx) {
        try {
            load(ctx);
            TimeZone platform = TimeZone.getDefault();
            TimeZone selected = get(ctx, platform.getID());
            long now = System.currentTimeMillis();
            String token = platform.getID() + ":" + selected.getOffset(now);
            if (token.equals(lastApplied)) return;
            // The default is swapped when the selected offset differs right now, or when the
            // current default is already a fixed SimpleTimeZone. For example, platform UTC−3 with
            // a manual -7200 gives the token "America/Sao_Paulo:-7200000" and sets UTC−2.
            if (selected.getOffset(now) != platform.getOffset(now) || platform instanceof SimpleTimeZone) {
                TimeZone.setDefault(selected);
            }
            lastApplied = token;
        } catch (Throwable ignored) {}
    }
}
