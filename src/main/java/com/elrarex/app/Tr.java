package com.elrarex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Internacionalizador compartilhado.
 *
 * Conteúdo: assets/i18n/<lang>.json (chave = texto-base em português).
 * Chave MESTRA = pt → o próprio texto. Mapas carregados preguiçosamente por idioma e cacheados.
 *
 * Lookups SÍNCRONOS: use t(ctx, base) para traduzir no idioma da CONTA.
 * Use tIn(ctx, lang, base) quando o idioma vem explicitamente de fora.
 * Sempre devolve um fallback válido (o próprio texto base).
 */
public final class Tr {

    private static final String TAG = "ElraRexTr";
    private static final String PREFS = "ElraRexConfig";
    private static final String KEY_ACCOUNT_LANG = "account_lang";
    private static final String[] LANGS = {"pt","en","es","fr","de","it","nl","no"};

    // lang -> (base -> traduzido). Mapa vazio marca "já tentei e falhou" (fallback barato depois).
    private static final Map<String, Map<String, String>> CACHE = new HashMap<String, Map<String, String>>();

    private Tr() {}

    /**
     * Normalizes to one of LANGS or returns "" for null and unsupported codes. "nb" and "nn" both
     * map to "no"; the whole trimmed string is compared, so " EN " gives "en" but "pt-BR" gives
     * "".
     */
    private static String valid(String code) {
        if (code == null) return "";
        String c = code.trim().toLowerCase(Locale.ROOT);
        if (c.equals("nb") || c.equals("nn")) c = "no";
        for (String l : LANGS) if (l.equals(c)) return c;
        return "";
    }

    /** Idioma resolvido da CONTA (cache local). Sem dado válido cai no idioma do aparelho e, por fim, 'en'. */
    public static String lang(Context ctx) {
        // Any failure reading the prefs falls through to the device language and then to "en", so
        // this never returns an empty code.
        try {
            String v = valid(ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACCOUNT_LANG, ""));
            if (!v.isEmpty()) return v;
        } catch (Exception ignored) {}
        String sys = valid(Locale.getDefault().getLanguage());
        return sys.isEmpty() ? "en" : sys;
    }

    /** Grava o idioma oficial da conta. Retorna true se mudou de fato. */
    public static boolean setAccountLang(Context ctx, String language) {
        String v = valid(language);
        if (v.isEmpty()) return false;
        try {
            SharedPreferences p =
                ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Compared before writing so that true means the stored value really changed; apply()
            // persists asynchronously.
            if (v.equals(p.getString(KEY_ACCOUNT_LANG, ""))) return false;
            p.edit().putString(KEY_ACCOUNT_LANG, v).apply();
            return true;
        } catch (Exception ignored) { return false; }
    }

    /** Idioma priorizado: o explícito ou, sem ele, o da conta. */
    public static String resolve(Context ctx, String preferred) {
        String v = valid(preferred);
        return v.isEmpty() ? lang(ctx) : v;
    }

    /** Locale do idioma resolvido. pt-BR explícito, fallback en-US. */
    public static Locale locale(Context ctx) { return localeFor(lang(ctx)); }

    /**
     * Expects a code already passed through valid(). A null lang throws NullPointerException from
     * the String switch, and unknown codes fall back to en-US.
     */
    public static Locale localeFor(String lang) {
        switch (lang) {
            case "pt": return new Locale("pt", "BR");
            case "en": return Locale.US;
            case "es": return new Locale("es", "ES");
            case "fr": return Locale.FRANCE;
            case "de": return Locale.GERMANY;
            case "it": return Locale.ITALY;
            case "nl": return new Locale("nl", "NL");
            case "no": return new Locale("nb", "NO");
            default:   return Locale.US;
        }
    }

    /** Carrega e cacheia o dicionário do idioma. Vazio em erro (o fallback devolve o texto base). */
    private static Map<String, String> dict(Context ctx, String lang) {
        // pt is the key language, so it never touches the cache or assets and every lookup falls
        // back to the base text.
        if (lang.equals("pt")) return Collections.emptyMap(); // pt é a chave mestra
        // A single lock covers check, load and put, so each language file is read at most once
        // even with concurrent callers on the plain HashMap.
        synchronized (Tr.class) {
            Map<String, String> cached = CACHE.get(lang);
            if (cached != null) return cached;
            Map<String, String> map = new HashMap<String, String>();
            try {
                AssetManager am = ctx.getApplicationContext().getAssets();
                try (InputStream is = am.open("i18n/" + lang + ".json")) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    JSONObject root = new JSONObject(bo.toString("UTF-8"));
                    Iterator<String> it = root.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        // Keys are the pt base texts. A value that is not a string is stored as
                        // its string form.
                        map.put(k, root.optString(k, k));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Dicionário " + lang + " indisponível: " + e.getMessage());
                // map vazio cacheado evita reler a cada chamada e serve de fallback no texto base.
            }
            // The map is cached even when loading failed, so a missing or broken file is not
            // retried until the process restarts.
            CACHE.put(lang, map);
            return map;
        }
    }

    /** Traduz o texto BASE (chave mestra = pt). Usa o idioma da CONTA. Fallback = texto base. */
    public static String t(Context ctx, String base) {
        if (base == null || base.isEmpty() || ctx == null) return base;
        String hit = dict(ctx, lang(ctx)).get(base);
        return hit != null ? hit : base;
    }

    /** Traduz o texto BASE num idioma EXPLÍCITO. */
    public static String tIn(Context ctx, String lang, String base) {
        if (base == null || base.isEmpty() || ctx == null) return base;
        // lang is not validated here. An unsupported code makes one failed asset read and then
        // caches an empty map; a null lang throws inside dict().
        String hit = dict(ctx, lang).get(base);
        return hit != null ? hit : base;
    }

    /**
     * Substitui {0},{1}… em strings com argumentos (formatação por posição). Não usa
     * String.format (que é dependente de locale).
     */
    public static String t(Context ctx, String base, Object... args) {
        // Placeholders are filled after translation, so each language can move {0} and {1} around.
        // For example, "{0} de {1}" with (3, 5) gives "3 de 5".
        String s = t(ctx, base);
        if (args == null) return s;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }

    /**
     * Traduz, por substituição in-place, o texto, o hint e o contentDescription de uma árvore
     * de views. O texto de EditText não é tocado.
     */
    public static void tree(Context ctx, View v) {
        if (v == null) return;
        try {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                CharSequence cs = tv.getText();
                // EditText content is user input, so only its hint and description are translated.
                if (cs != null && cs.length() > 0 && !(v instanceof EditText)) {
                    String tr = t(ctx, cs.toString());
                    if (!tr.contentEquals(cs)) tv.setText(tr);
                }
                CharSequence hint = tv.getHint();
                if (hint != null && hint.length() > 0) {
                    String th = t(ctx, hint.toString());
                    if (!th.contentEquals(hint)) tv.setHint(th);
                }
            }
            CharSequence desc = v.getContentDescription();
            if (desc != null && desc.length() > 0) {
                String td = t(ctx, desc.toString());
                if (!td.contentEquals(desc)) v.setContentDescription(td);
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                // Each child runs in its own try, so an exception in one child stops only that
                // child's subtree.
                for (int i = 0, n = vg.getChildCount(); i < n; i++) tree(ctx, vg.getChildAt(i));
            }
        } catch (Exception e) {
            Log.w(TAG, "tree: " + e.getMessage());
        }
    }
}
