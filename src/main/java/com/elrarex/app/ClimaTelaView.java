/*
 * Draws a complete weather screen on a Canvas: a gradient sky for the current scene, translated
 * texts, a grid of facts, hourly and daily forecast blocks, and animated weather art. setWeather
 * turns a JSON payload and a JSON options object into fields: language texts, normalized
 * condition, scene, light or dark colours, fact rows, forecast cells and seeded particles. It then
 * rebuilds the shaders and requests a redraw. onSizeChanged derives the layout unit from the view
 * size. Each onDraw paints the background and effects, then the texts, then the parts that keep
 * moving, and posts the next frame after 33 ms unless animation is off. drawTexts fills dynDot,
 * dynBars and dynBolts as it lays things out, so it must run before drawDynamicExtras in the same
 * frame. One set of Paint, Matrix and Path objects is reused by every drawing method, and each
 * caller sets the paint state it needs before drawing.
 */
package com.elrarex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import androidx.core.graphics.PathParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tela de clima desenhada em Canvas: fundo por cena, textos traduzidos, fatos,
 * blocos de previsão e arte animada do clima.
 *
 * Um único relógio de ciclo de 9 s comanda os relâmpagos por keyframes em
 * PERCENTUAIS. Cada elemento tem um tempo de entrada escalonado (acc).
 *
 * Depois da entrada, os textos são desenhados uma única vez em um bitmap
 * estático; por cima, a cada quadro, só as partes animadas: arte do clima,
 * ponto do aviso de chuva, barras pulsantes e raios dos blocos de previsão.
 */
final class ClimaTelaView extends View {

    // ---------------- paleta ----------------
    private static final int RED = 0xFFD52227;
    private static final int GREEN = 0xFF6FCF97;
    /**
     * Yellow used for every lightning bolt, both in the large art and in the small storm cells of
     * the forecast blocks.
     */
    private static final int BOLT = 0xFFFFD84D;

    // gradientes do plano de fundo por cena
    private static final int[][] BG = {
            {0xFF22395A, 0xFF101F35, 0xFF0A1424},   // noite
            {0xFFFFFFFF, 0xFFEEF0F3, 0xFFD9DDE3},   // ensolarado
            {0xFF56667C, 0xFF2E3B4D, 0xFF1D2633},   // nublado
            {0xFF434957, 0xFF232733, 0xFF12141B},   // tempestade
            {0xFF7A828F, 0xFF4A525F, 0xFF2C313B}    // névoa
    };
    /**
     * Indexed by scene, like BG. Only the cloudy (2) and fog (4) rows are filled. They are read
     * only when light is true and the scene is not S_SUNNY, and setWeather sets light for a
     * non-sunny scene only when it is cloudy or fog, so a null row is never read.
     */
    private static final int[][] LIGHT_BG = {null, null,
            {0xFFF3F5F8, 0xFFDDE2E9, 0xFFC3CBD6},
            null,
            {0xFFF2F3F5, 0xFFDEE0E4, 0xFFC7CAD0}};

    // ---------------- textos traduzidos ----------------
    private static final Map<String, String[]> TR = new HashMap<>();

    static {
        // Every language array keeps the same 29 positions: 0–9 headings, 10 feels-like, 11–14
        // rain alert messages (12 takes the hour through %s), 15 credit, 16–22 condition labels,
        // 23 decimal separator, 24–28 UV levels. Code reads these by index, so an entry added in
        // one language must be added at the same position in all of them.
        TR.put("pt", new String[]{"LOCALIZAÇÃO ATUAL", "MÁX · MÍN", "UMIDADE", "VENTO",
                "ÍNDICE UV", "NASCER · PÔR", "PRÓXIMAS HORAS", "PRÓXIMOS DIAS", "AGORA",
                "HOJE", "Sensação", "Chuva agora", "Chuva a partir das %sh",
                "Chuva forte e raios agora", "Sem chuva prevista hoje", "Dados: MET Norway",
                "Ensolarado", "Céu limpo", "Parcialmente nublado", "Nublado", "Chuva",
                "Tempestade", "Névoa", ",", "Baixo", "Moderado", "Alto", "Muito alto", "Extremo"});
        // English is the only table whose decimal separator (index 23) is a dot. setWeather uses
        // it when it replaces the dot in the UV value.
        TR.put("en", new String[]{"CURRENT LOCATION", "HIGH · LOW", "HUMIDITY", "WIND",
                "UV INDEX", "SUNRISE · SUNSET", "NEXT HOURS", "NEXT DAYS", "NOW", "TODAY",
                "Feels like", "Rain now", "Rain from %s:00", "Heavy rain and lightning now",
                "No rain expected today", "Data: MET Norway", "Sunny", "Clear sky",
                "Partly cloudy", "Cloudy", "Rain", "Thunderstorm", "Fog", ".", "Low",
                "Moderate", "High", "Very high", "Extreme"});
        TR.put("es", new String[]{"UBICACIÓN ACTUAL", "MÁX · MÍN", "HUMEDAD", "VIENTO",
                "ÍNDICE UV", "AMANECER · ATARDECER", "PRÓXIMAS HORAS", "PRÓXIMOS DÍAS",
                "AHORA", "HOY", "Sensación", "Lluvia ahora", "Lluvia desde las %sh",
                "Lluvia fuerte y rayos ahora", "Sin lluvia prevista hoy", "Datos: MET Norway",
                "Soleado", "Cielo despejado", "Parcialmente nublado", "Nublado", "Lluvia",
                "Tormenta", "Niebla", ",", "Bajo", "Moderado", "Alto", "Muy alto", "Extremo"});
        TR.put("fr", new String[]{"POSITION ACTUELLE", "MAX · MIN", "HUMIDITÉ", "VENT",
                "INDICE UV", "LEVER · COUCHER", "PROCHAINES HEURES", "PROCHAINS JOURS",
                "MAINT.", "AUJ.", "Ressenti", "Pluie en ce moment",
                "Pluie à partir de %sh", "Fortes pluies et éclairs en ce moment",
                "Pas de pluie prévue aujourd'hui", "Données : MET Norway", "Ensoleillé",
                "Ciel dégagé", "Partiellement nuageux", "Nuageux", "Pluie", "Orage",
                "Brouillard", ",", "Faible", "Modéré", "Élevé", "Très élevé", "Extrême"});
        TR.put("de", new String[]{"AKTUELLER STANDORT", "HOCH · TIEF", "LUFTFEUCHTE", "WIND",
                "UV-INDEX", "SONNENAUF- · UNTERGANG", "NÄCHSTE STUNDEN", "NÄCHSTE TAGE",
                "JETZT", "HEUTE", "Gefühlt", "Regen jetzt", "Regen ab %s Uhr",
                "Starkregen und Blitze jetzt", "Heute kein Regen erwartet",
                "Daten: MET Norway", "Sonnig", "Klarer Himmel", "Teils bewölkt", "Bewölkt",
                "Regen", "Gewitter", "Nebel", ",", "Niedrig", "Mäßig", "Hoch", "Sehr hoch",
                "Extrem"});
        TR.put("it", new String[]{"POSIZIONE ATTUALE", "MAX · MIN", "UMIDITÀ", "VENTO",
                "INDICE UV", "ALBA · TRAMONTO", "PROSSIME ORE", "PROSSIMI GIORNI", "ORA",
                "OGGI", "Percepita", "Pioggia ora", "Pioggia dalle %s",
                "Forte pioggia e fulmini ora", "Nessuna pioggia prevista oggi",
                "Dati: MET Norway", "Soleggiato", "Cielo sereno", "Parzialmente nuvoloso",
                "Nuvoloso", "Pioggia", "Temporale", "Nebbia", ",", "Basso", "Moderato",
                "Alto", "Molto alto", "Estremo"});
        TR.put("nl", new String[]{"HUIDIGE LOCATIE", "HOOG · LAAG", "VOCHTIGHEID", "WIND",
                "UV-INDEX", "ZONSOPKOMST · ZONSONDERGANG", "KOMENDE UREN", "KOMENDE DAGEN",
                "NU", "VANDAAG", "Voelt als", "Regen nu", "Regen vanaf %s uur",
                "Zware regen en bliksem nu", "Vandaag geen regen verwacht",
                "Gegevens: MET Norway", "Zonnig", "Heldere hemel", "Half bewolkt", "Bewolkt",
                "Regen", "Onweer", "Mist", ",", "Laag", "Matig", "Hoog", "Zeer hoog",
                "Extreem"});
        TR.put("no", new String[]{"NÅVÆRENDE STED", "HØY · LAV", "FUKTIGHET", "VIND",
                "UV-INDEKS", "SOLOPPGANG · SOLNEDGANG", "NESTE TIMER", "NESTE DAGER",
                "NÅ", "I DAG", "Føles som", "Regn nå", "Regn fra kl. %s",
                "Kraftig regn og lyn nå", "Ingen regn ventet i dag", "Data: MET Norway",
                "Solrikt", "Klarvær", "Delvis skyet", "Skyet", "Regn", "Tordenvær",
                "Tåke", ",", "Lav", "Moderat", "Høy", "Svært høy", "Ekstrem"});
    }

    /**
     * Has exactly the same keys as TR. lang is always one of them, so LOC.get(lang) never returns
     * null where it is used for case conversion and weekday names.
     */
    private static final Map<String, Locale> LOC = new HashMap<>();

    static {
        LOC.put("pt", new Locale("pt", "BR"));
        LOC.put("en", Locale.US);
        LOC.put("es", new Locale("es", "ES"));
        LOC.put("fr", Locale.FRANCE);
        LOC.put("de", Locale.GERMANY);
        LOC.put("it", Locale.ITALY);
        LOC.put("nl", new Locale("nl", "NL"));
        LOC.put("no", new Locale("nb", "NO"));
    }

    // ---------------- geometria dos ícones (caminhos SVG) ----------------
    private static final Map<String, Path[]> ICONS = new HashMap<>();

    static {
        // Each icon is a list of SVG path strings in a 24×24 viewBox. drawPaths scales them by
        // size/24 and fills or strokes every path in order, so a multi-part icon such as the sun
        // is a disc plus a path of rays.
        ICONS.put("sun", makePaths(
                "M7.8 12a4.2 4.2 0 1 0 8.4 0a4.2 4.2 0 1 0 -8.4 0",
                "M12 2.5v2.2M12 19.3v2.2M2.5 12h2.2M19.3 12h2.2M5.3 5.3l1.6 1.6M17.1 17.1l1.6 1.6M18.7 5.3l-1.6 1.6M6.9 17.1l-1.6 1.6"));
        ICONS.put("moon", makePaths(
                "M20 14.2A8.2 8.2 0 0 1 9.8 4a8.2 8.2 0 1 0 10.2 10.2z"));
        ICONS.put("cloud", makePaths(
                "M7 18.5h10a4 4 0 0 0 .6-7.95A5.5 5.5 0 0 0 7.1 9.2 4.7 4.7 0 0 0 7 18.5z"));
        ICONS.put("partly", makePaths(
                "M8.5 5.2a3.7 3.7 0 0 1 6 2.7",
                "M3.6 8.8l1.5.7M8.4 3.2l.4 1.6M5.2 5.4l1.1 1.1",
                "M8 19h9.4a3.6 3.6 0 0 0 .5-7.15 5 5 0 0 0-9.6.9A3.6 3.6 0 0 0 8 19z"));
        ICONS.put("rain", makePaths(
                "M7 14.5h10a3.6 3.6 0 0 0 .5-7.2 5 5 0 0 0-9.6.7A3.7 3.7 0 0 0 7 14.5z",
                "M8.5 17.5l-1 2.2M12.5 17.5l-1 2.2M16.5 17.5l-1 2.2"));
        ICONS.put("raincloud", makePaths(
                "M7 14.5h10a3.6 3.6 0 0 0 .5-7.2 5 5 0 0 0-9.6.7A3.7 3.7 0 0 0 7 14.5z"));
        ICONS.put("storm", makePaths(
                "M7 14.5h10a3.6 3.6 0 0 0 .5-7.2 5 5 0 0 0-9.6.7A3.7 3.7 0 0 0 7 14.5z",
                "M12.9 12.6l-2.5 3.5h2.7l-1.7 3.8"));
        ICONS.put("bolt", makePaths("M13.4 11.2l-3.3 5h3.2l-2 5.2"));
        ICONS.put("bolt2", makePaths("M9.2 11.4l3.2 4.4H9.6l2.2 5"));
        ICONS.put("fogtop", makePaths(
                "M7 11.2h10a3.6 3.6 0 0 0 .5-7.1 5 5 0 0 0-9.6.7A3.7 3.7 0 0 0 7 11.2z"));
        ICONS.put("fog", makePaths(
                "M7 10.2h10a3.6 3.6 0 0 0 .5-7.1 5 5 0 0 0-9.6.7A3.7 3.7 0 0 0 7 10.2z",
                "M4 14h13M7 17.2h13M4 20.4h10"));
    }

    /**
     * Parses each path string independently, so the result always has one Path per argument. A
     * string that PathParser rejects or returns null for becomes an empty Path, and the icon
     * simply draws that part as nothing.
     */
    private static Path[] makePaths(String... ds) {
        Path[] out = new Path[ds.length];
        for (int i = 0; i < ds.length; i++) {
            Path p = null;
            try {
                p = PathParser.createPathFromPathData(ds[i]);
            } catch (Exception ignored) {
                // caminho malformado: o ícone fica em branco (nunca derruba a view)
            }
            out[i] = (p != null) ? p : new Path();
        }
        return out;
    }

    // ---------------- cenas ----------------
    private static final int S_NIGHT = 0, S_SUNNY = 1, S_CLOUDY = 2, S_STORM = 3, S_FOGGY = 4;

    // ---------------- estado dos dados ----------------
    private String lang = "pt";
    /**
     * Starts as the Portuguese table so that texts is never null. setWeather replaces it with the
     * table for the chosen language.
     */
    private String[] texts = TR.get("pt");
    /**
     * After setWeather this holds only one of seven values: night, sunny, cloudy, partly-cloudy,
     * rain, storm or fog. The art branches and the storm effects switch on it.
     */
    private String cond = "cloudy";
    private boolean day = true;
    private int scene = S_CLOUDY;
    /**
     * True when the condition is night but the label shown is the translated partly-cloudy text.
     * drawArt then slides a cloud in front of the moon.
     */
    private boolean nightPartly = false;
    /**
     * Nothing is drawn and no shader is built until the first setWeather call. The first call also
     * fixes startMs for the entrance animation.
     */
    private boolean hasData = false;

    private String label = "", place = "", temp = "—", feelsTxt = "—";
    private String alertMsg = "";
    private boolean alertOk = false;
    /**
     * Options can hide the rain alert card. drawDynamicExtras checks it as well, so the dot is not
     * drawn even if dynDot was left from an earlier layout.
     */
    private boolean showAlert = true;
    /**
     * "off" freezes everything at its final state and stops the frame loop. "reduced" skips only
     * the full-screen effects of drawFx. Any other value animates fully.
     */
    private String animMode = "normal";

    // blocos de dados
    private final ArrayList<String[]> facts = new ArrayList<>();       // label, vNum, vSuf, kind(wide|hi|"")
    /**
     * The first cell is always the NOW cell with the current condition and temperature. Up to four
     * hourly entries follow, so there are at most five cells.
     */
    private final ArrayList<String[]> hourCells = new ArrayList<>();   // hora, cond, tempNum
    /**
     * Same layout as hourCells: label, condition and temperature, here the day's maximum. It holds
     * at most four days, and the first is labelled TODAY.
     */
    private final ArrayList<String[]> dayCells = new ArrayList<>();

    // partículas precomputadas (semente fixa)
    private final ArrayList<Drop> drops = new ArrayList<>();
    /**
     * x is a fraction of the view width, period and delay are in seconds, and alpha multiplies the
     * drop's stroke opacity.
     */
    private static final class Drop {
        float x, period, delay, alpha;
    }

    private final ArrayList<Star> stars = new ArrayList<>();
    /**
     * x and y are fractions of the view size. The twinkle phase is shifted by delay seconds.
     */
    private static final class Star {
        float x, y, period, delay;
    }

    // pinturas reutilizáveis (evita alocação por quadro)
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Round caps and joins are the default that icons and lines expect. drawFx switches to BUTT
     * caps for rain and switches back before leaving.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rectF = new RectF();
    /**
     * Each gradient has radius 1 and is centred on the origin. Every draw call positions and
     * stretches it through setLocalMatrix, so the shaders only need rebuilding when the colours
     * change.
     */
    private RadialGradient bgShader, glowShader, haloShader, fogShader;

    private final Typeface tfLight, tfMedium, tfRegular;

    // bitmap estático das palavras
    private Bitmap staticLayer;
    /**
     * Set before the bitmap is first allocated, so a failed allocation is not retried every frame.
     * It is cleared again on new data, on resize and on detach.
     */
    private boolean staticTried = false;

    private long startMs = 0L;
    /**
     * All three start at 1 so no layout value divides by zero before the first onSizeChanged. unit
     * is the size of one design unit in pixels.
     */
    private float vw = 1f, vh = 1f, unit = 1f;
    private boolean port = false, light = false;
    /**
     * Text and icon colour: dark on light backgrounds, white otherwise. setWeather sets it
     * together with light.
     */
    private int fg = 0xFFFFFFFF;

    // cor de preenchimento forçada para os ícones (0 = nenhuma)
    private int fillOverride = 0;
    // partes animadas registradas durante drawTexts
    private final ArrayList<float[]> dynBars = new ArrayList<>();   // x1,x2,y,acc
    private final ArrayList<float[]> dynBolts = new ArrayList<>();  // cx,y,size,variação,acc
    /**
     * The dot's y is stored without the entrance offset. drawDynamicExtras adds that offset itself
     * from the stored acc, which is what the existing note on the dot's entrance rise refers to.
     */
    private float[] dynDot = null;                                  // cx,cy,r,ok,acc,rr

    private final Path tmpPath = new Path();
    private final Matrix tmpMx = new Matrix();

    // keyframes (percentuais) do ciclo de 9 s
    private static final float[] KF_T_A = {0, 24, 25, 26.5f, 28, 31, 100};
    private static final float[] KF_V_A = {0, 0, 1, 0.1f, 1, 0, 0};
    /**
     * Bolt B has the same double-flash shape moved to 72–79% of the cycle, so the two bolts never
     * light at the same time.
     */
    private static final float[] KF_T_B = {0, 72, 73, 74.5f, 76, 79, 100};
    private static final float[] KF_V_B = {0, 0, 1, 0.15f, 1, 0, 0};
    /**
     * Sky flash for the storm scene. It peaks at only 0.14 and 0.1 at the same moments as bolts A
     * and B. Each time array must start at 0, end at 100 and have as many entries as its value
     * array.
     */
    private static final float[] KF_T_F = {0, 24, 25, 26.5f, 28, 31, 72, 73, 74.5f, 76, 79, 100};
    private static final float[] KF_V_F = {0, 0, 0.14f, 0, 0.1f, 0, 0, 0.14f, 0, 0.1f, 0, 0};

    /**
     * Seconds after which the text entrance is over. The latest text step, the fourth day cell,
     * starts at 1.8 + 3 × 0.07 = 2.01 s and lasts 0.7 s, ending at 2.71 s. So from 3.4 s a t=99
     * rendering looks identical and can be cached in a bitmap.
     */
    private static final float ENTRANCE_END = 3.4f;

    /**
     * A plain View skips onDraw by default, so setWillNotDraw(false) is needed. The three
     * typefaces are created once here and reused on every frame.
     */
    ClimaTelaView(Context context) {
        super(context);
        setWillNotDraw(false);
        tfLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        tfMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        tfRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns d for a missing, JSON-null or blank value. A whole Double drops its decimal part, so
     * 21.0 becomes "21" while 21.5 stays "21.5". Anything else is converted with String.valueOf
     * and trimmed.
     */
    private static String optText(JSONObject o, String k, String d) {
        if (o == null || !o.has(k) || o.isNull(k)) return d;
        Object v = o.opt(k);
        if (v == null) return d;
        if (v instanceof Double) {
            double dv = (Double) v;
            if (dv == Math.rint(dv)) return String.valueOf((long) dv);
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? d : s;
    }

    /** Atualiza a tela com os dados do clima (d) e as opções de exibição (o). */
    void setWeather(JSONObject d, JSONObject o) {
        // The order matters: language and texts come first because condLabel, the alert messages
        // and the fact labels all read texts. Scene and light come before rebuildShaders, which
        // depends on them.
        if (d == null) return;
        if (o == null) o = new JSONObject();
        // An unknown or "auto" language falls back to Tr.lang, and if that result is not a key of
        // TR either, to Portuguese.
        String reqLang = o.optString("lang", "auto");
        if (!TR.containsKey(reqLang)) reqLang = Tr.lang(getContext());
        if (!TR.containsKey(reqLang)) reqLang = "pt";
        lang = reqLang;
        texts = TR.get(lang);

        animMode = o.optString("anim", "normal");

        // Lower-casing with Locale.US keeps letters such as "I" from mapping to a different lower
        // case under some device locales.
        String c = d.optString("condition", "cloudy").trim().toLowerCase(Locale.US);
        // is_day can arrive as a boolean, or as a number or string read through optInt, where
        // anything but 0 means day. If it is absent or null, day is inferred: true unless the
        // condition is "night".
        Object idObj = d.opt("is_day");
        if (idObj instanceof Boolean) {
            day = (Boolean) idObj;
        } else if (idObj != null && !JSONObject.NULL.equals(idObj)) {
            day = d.optInt("is_day", 1) != 0;
        } else {
            day = !"night".equals(c);
        }
        // "clear" and "day" become sunny by day and night after dark. Any value outside the seven
        // supported ones becomes cloudy.
        if ("clear".equals(c) || "day".equals(c)) c = day ? "sunny" : "night";
        if ("sunny".equals(c) && !day) c = "night";
        if (!("night".equals(c) || "sunny".equals(c) || "cloudy".equals(c)
                || "partly-cloudy".equals(c) || "rain".equals(c) || "storm".equals(c)
                || "fog".equals(c))) c = "cloudy";
        cond = c;

        // Maps the condition to a background scene. Rain uses the cloudy sky by day and the night
        // sky after dark. Partly-cloudy picks S_SUNNY first, then the next check moves it to
        // S_NIGHT after dark, while cond stays partly-cloudy so drawArt still draws the sun behind
        // a cloud.
        scene = S_CLOUDY;
        if ("storm".equals(cond)) scene = S_STORM;
        else if ("fog".equals(cond)) scene = S_FOGGY;
        else if ("sunny".equals(cond) || "partly-cloudy".equals(cond)) scene = S_SUNNY;
        else if ("night".equals(cond)) scene = S_NIGHT;
        else scene = day ? S_CLOUDY : S_NIGHT;
        if ("partly-cloudy".equals(cond) && !day) scene = S_NIGHT;

        // Light colours are used for the sunny scene and for daytime cloudy or fog. Night, storm
        // and night rain always get the dark background with white text.
        light = (scene == S_SUNNY) || (day && (scene == S_CLOUDY || scene == S_FOGGY));
        fg = light ? 0xFF1D2430 : 0xFFFFFFFF;

        // A supplied condition_label wins over the translated one. nightPartly compares against
        // the translated partly-cloudy text, index 18.
        label = optText(d, "condition_label", condLabel(cond));
        nightPartly = "night".equals(cond) && label.equals(texts[18]);

        // City and state come from the data first, then from the options. Without a city, the
        // options' label is shown; for example, city "Recife" with uf "PE" gives "Recife · PE".
        String city = optText(d, "city", optText(o, "city", ""));
        String uf = optText(d, "uf", optText(o, "uf", ""));
        if (!city.isEmpty()) place = uf.isEmpty() ? city : (city + " · " + uf);
        else place = optText(o, "label", "");

        temp = optText(d, "temperature", "—");
        // Feels-like falls back to the main temperature, which itself falls back to a dash.
        feelsTxt = optText(d, "apparent_temperature", temp);

        showAlert = o.optBoolean("show_rain", true);
        alertOk = false;
        // Only one message is shown, checked in this order: storm, rain now, next rain hour, no
        // rain. Only the last sets alertOk, which turns the dot green.
        if ("storm".equals(cond)) {
            alertMsg = texts[13];
        } else if (d.optBoolean("rain_now", false)) {
            alertMsg = texts[11];
        } else if (digits(optText(d, "rain_next", "")) != null) {
            // For example, rain_next "07:00" gives "7", because digits drops the leading zero, and
            // in Portuguese the message reads "Chuva a partir das 7h". Locale.US keeps the
            // formatting independent of the device.
            alertMsg = String.format(Locale.US, texts[12], digits(optText(d, "rain_next", "")));
        } else {
            alertMsg = texts[14];
            alertOk = true;
        }

        facts.clear();
        // The wind unit follows the data's units field. Only "imperial" switches it to mph.
        String wu = "imperial".equals(d.optString("units", "")) ? "mph" : "km/h";
        // Each fact is label, main value, suffix and kind. Max 30 and min 20 give "30° " drawn
        // large and "/ 20°" drawn smaller right after it.
        facts.add(new String[]{texts[1], optText(d, "max", "—") + "° ", "/ " + optText(d, "min", "—") + "°", ""});
        facts.add(new String[]{texts[2], optText(d, "humidity", "0"), "%", ""});
        facts.add(new String[]{texts[3], optText(d, "wind_speed", "0"), wu, ""});
        // The UV fact appears only when uv_max is present and allowed. For example, 6.5 becomes
        // "6,5" in Portuguese, uvLevel gives 2, the suffix is the lower-cased "alto", and since
        // 6.5 ≥ 6 the kind "hi" adds a red dot.
        if (o.optBoolean("show_uv", true) && d.has("uv_max") && !d.isNull("uv_max")) {
            String uvT = optText(d, "uv_max", "0");
            boolean hi = d.optDouble("uv_max", 0) >= 6;
            facts.add(new String[]{texts[4], uvT.replace(".", texts[23]),
                    texts[24 + uvLevel(d.optDouble("uv_max", 0))].toLowerCase(LOC.get(lang)),
                    hi ? "hi" : ""});
        }
        // The sunrise and sunset fact needs both times. It is marked "wide" so in portrait it
        // takes 60% of a row.
        if (o.optBoolean("show_sun", true) && !optText(d, "sunrise_time", "").isEmpty()
                && !optText(d, "sunset_time", "").isEmpty()) {
            facts.add(new String[]{texts[5], optText(d, "sunrise_time", "") + " ",
                    "/ " + optText(d, "sunset_time", ""), "wide"});
        }

        hourCells.clear();
        JSONArray hourly = d.optJSONArray("hourly");
        // Only the first four hourly entries are considered, and null entries are skipped, so a
        // gap gives fewer cells. Only the first two characters of the time are kept, so "14:00" is
        // shown as "14H".
        if (o.optBoolean("show_hours", true) && hourly != null && hourly.length() > 0) {
            hourCells.add(new String[]{texts[8], cond, temp});
            for (int i = 0; i < Math.min(4, hourly.length()); i++) {
                JSONObject h = hourly.optJSONObject(i);
                if (h == null) continue;
                String tm = optText(h, "time", "");
                hourCells.add(new String[]{(tm.length() >= 2 ? tm.substring(0, 2) : tm) + "H",
                        h.optString("condition", "cloudy"), optText(h, "temp", "—")});
            }
        }

        dayCells.clear();
        JSONArray forecast = d.optJSONArray("forecast");
        // Days are hidden in "current" mode as well as when show_days is false. The first entry is
        // labelled TODAY whatever its date.
        if (o.optBoolean("show_days", true) && !"current".equals(o.optString("mode", ""))
                && forecast != null && forecast.length() > 0) {
            for (int i = 0; i < Math.min(4, forecast.length()); i++) {
                JSONObject f = forecast.optJSONObject(i);
                if (f == null) continue;
                dayCells.add(new String[]{dayLabel(f.optString("date", ""), i),
                        f.optString("condition", "cloudy"), optText(f, "max", "—")});
            }
        }

        // partículas com semente fixa: o mesmo desenho a cada atualização
        Random rnd = new Random(42);
        drops.clear();
        stars.clear();
        if ("rain".equals(cond) || "storm".equals(cond)) {
            // Storm rain uses 46 faster drops with a 0.9–1.7 s fall, and plain rain uses 22 drops
            // with a 1.6–3.0 s fall.
            int count = "storm".equals(cond) ? 46 : 22;
            for (int i = 0; i < count; i++) {
                Drop dr = new Drop();
                dr.x = rnd.nextFloat();
                dr.period = "storm".equals(cond) ? 0.9f + rnd.nextFloat() * 0.8f : 1.6f + rnd.nextFloat() * 1.4f;
                dr.delay = rnd.nextFloat() * 3f;
                dr.alpha = 0.25f + rnd.nextFloat() * 0.50f;
                drops.add(dr);
            }
        }
        // Stars draw from the same random sequence after the drops. So rain at night places the
        // nine stars differently from a dry night, though each case is the same on every update.
        // They land in the upper-left area: x 8–60%, y 6–40%.
        if (scene == S_NIGHT) {
            for (int i = 0; i < 9; i++) {
                Star st = new Star();
                st.x = 0.08f + rnd.nextFloat() * 0.52f;
                st.y = 0.06f + rnd.nextFloat() * 0.34f;
                st.period = 3f + rnd.nextFloat() * 3f;
                st.delay = rnd.nextFloat() * 4f;
                stars.add(st);
            }
        }

        // The cached text layer shows the old data, so it is dropped and will be rendered again
        // after the next frame past ENTRANCE_END.
        if (staticLayer != null) {
            staticLayer.recycle();
            staticLayer = null;
        }
        staticTried = false;
        // startMs is set only on the first data, so later updates redraw at once in their final
        // state instead of replaying the entrance.
        if (!hasData) startMs = SystemClock.uptimeMillis();
        hasData = true;
        rebuildShaders();
        invalidate();
    }

    /**
     * Keeps only the run of digits at the start of s and normalizes it through Integer.parseInt.
     * "09:30" gives "9", while "abc", an empty string and null give null.
     */
    private static String digits(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') break;
            b.append(ch);
        }
        return b.length() > 0 ? String.valueOf(Integer.parseInt(b.toString())) : null;
    }

    /**
     * Condition labels use texts 16–22. Night uses the clear-sky text, and anything unmatched
     * falls to cloudy.
     */
    private String condLabel(String c) {
        switch (c) {
            case "storm":
                return texts[21];
            case "fog":
                return texts[22];
            case "rain":
                return texts[20];
            case "night":
                return texts[17];
            case "sunny":
                return texts[16];
            case "partly-cloudy":
                return texts[18];
            default:
                return texts[19];
        }
    }

    /**
     * Index 0 always reads TODAY. Other days parse the ISO date and format its short weekday in
     * the language's locale, with any dot removed and the result upper-cased. A date that fails to
     * parse shows a dash.
     */
    private String dayLabel(String iso, int idx) {
        if (idx == 0) return texts[9];
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso);
            return new SimpleDateFormat("EEE", LOC.get(lang)).format(date)
                    .replace(".", "").toUpperCase(LOC.get(lang));
        } catch (Exception e) {
            return "—";
        }
    }

    /**
     * The design grid is 100 units wide by 158 tall in portrait and 100 by 56.25 in landscape, and
     * unit is the largest size that fits both. For example, 1080×1920 gives min(10.8, 12.15) =
     * 10.8 px, and 1920×1080 gives 19.2 px. The cached bitmap had the old size, so it is dropped.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        vw = Math.max(1, w);
        vh = Math.max(1, h);
        port = vw <= vh;
        if (port) unit = Math.min(vw / 100f, vh / 158f);
        else unit = Math.min(vw / 100f, vh / 56.25f);
        if (staticLayer != null) {
            staticLayer.recycle();
            staticLayer = null;
        }
        staticTried = false;
        rebuildShaders();
    }

    /**
     * The background uses the light palette only for a light, non-sunny scene, matching the rows
     * that LIGHT_BG fills. Before any data there is no scene to choose, so nothing is built.
     */
    private void rebuildShaders() {
        if (!hasData) return;
        int[] cols = (light && scene != S_SUNNY) ? LIGHT_BG[scene] : BG[scene];
        bgShader = new RadialGradient(0, 0, 1f, cols, new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);
        glowShader = new RadialGradient(0, 0, 1f, new int[]{0xE6FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.65f}, Shader.TileMode.CLAMP);
        haloShader = new RadialGradient(0, 0, 1f, new int[]{0x42BED2FF, 0x00BED2FF},
                new float[]{0f, 0.62f}, Shader.TileMode.CLAMP);
        fogShader = new RadialGradient(0, 0, 1f, new int[]{0x2EFFFFFF, 0x00FFFFFF},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP);
    }

    // ---------------- temporização e curvas de animação ----------------
    private static float ease(float t) {          // easeOutCubic
        // easeOutCubic: fast start, slow finish. For example, t = 0.5 gives 1 − 0.5³ = 0.875.
        float m = 1f - t;
        return 1f - m * m * m;
    }

    /**
     * Eased progress of a step that starts at start seconds and lasts dur seconds, clamped to 0–1.
     * For example, t = 1.0, start 0.6 and dur 0.8 give v = 0.5, so the result is 0.875.
     */
    private static float prog(float t, float start, float dur) {
        float v = (t - start) / dur;
        if (v <= 0f) return 0f;
        if (v >= 1f) return 1f;
        return ease(v);
    }

    // oscilação contínua: senoide 0→1→0 a cada período, a partir de delay
    private static float pulse(float t, float period, float delay) {
        // It is 0 before delay, 0 again at delay, 1 half a period later and back to 0 after a full
        // period. Callers often pass delay 0 and add their own phase to t instead.
        if (t < delay) return 0f;
        return (float) (0.5 - 0.5 * Math.cos(((t - delay) * 2.0 * Math.PI) / period));
    }

    // interpolação linear entre keyframes em PERCENTUAIS explícitos
    private static float keyframe(float pct, float[] kt, float[] kv) {
        // Finds the first keyframe at or after pct and interpolates linearly from the one before
        // it. A zero-length span jumps straight to its end value, and a pct past the last time
        // returns the last value.
        for (int i = 1; i < kt.length; i++) {
            if (pct <= kt[i]) {
                float span = kt[i] - kt[i - 1];
                float p = (span <= 0f) ? 1f : (pct - kt[i - 1]) / span;
                return kv[i - 1] + (kv[i] - kv[i - 1]) * p;
            }
        }
        return kv[kv.length - 1];
    }

    // ---------------- primitivas com alfa e tipos dedicados ----------------
    private static int withAlpha(int color, float a) {
        // Scales the colour's own alpha rather than replacing it, with the factor clamped to 0–1.
        // For example, alpha 0x3D (61) at 0.5 gives a rounded 31.
        float clamped = a < 0f ? 0f : (a > 1f ? 1f : a);
        int na = Math.round(Color.alpha(color) * clamped);
        return Color.argb(na, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Sets the same paint state that text uses, so a measured width can be used to lay out the
     * text drawn later.
     */
    private float measure(String s, float size, Typeface tf, float ls) {
        textPaint.setTypeface(tf);
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(ls);
        return textPaint.measureText(s);
    }

    /** Desenha texto e devolve sua largura. align: 0 esq, 1 centro, 2 direita. */
    private float text(Canvas c, String s, float x, float baseline, float size, Typeface tf,
                       int color, float opacity, float ls, int align) {
        // Nothing is drawn for null, empty or fully transparent text, and the method returns 0.
        // Centre and right alignment shift the start point by the measured width.
        if (s == null || s.isEmpty() || opacity <= 0f) return 0f;
        textPaint.setTypeface(tf);
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(ls);
        textPaint.setColor(withAlpha(color, opacity));
        float w = textPaint.measureText(s);
        float sx = x;
        if (align == 1) sx = x - w / 2f;
        else if (align == 2) sx = x - w;
        c.drawText(s, sx, baseline, textPaint);
        return w;
    }

    /** Redução só quando o rótulo NÃO cabe; jamais ampliar (layout estável). */
    private float fitTextSize(String s, float size, Typeface tf, float ls, float avail) {
        // Text width grows roughly in proportion to size, so one scale step is enough. For
        // example, width 200 for an avail of 150 at size 20 gives 15. Callers keep their line
        // heights from the unscaled size so the layout does not move.
        float w = measure(s, size, tf, ls);
        if (w > avail && w > 0f) return size * avail / w;
        return size;
    }

    /** Desenha um ícone (caminhos em viewBox 24) escalado para size em (x, y),
     *  com contorno e, opcionalmente, preenchimento translúcido. */
    private void drawPaths(Canvas c, String key, float cx, float y, float size, float sw,
                           int color, float opacity, boolean doFill) {
        // The matrix scales first and then translates, so (cx, y) is the top-left corner of the
        // icon box, not its centre. Stroke width is in viewBox units and scales too: size 48 gives
        // s = 2, so a width of 1.4 draws 2.8 px. Fill is drawn under the stroke, and the source
        // paths stay untouched because each one is transformed into tmpPath.
        Path[] paths = ICONS.get(key);
        if (paths == null || opacity <= 0f) return;
        float s = size / 24f;
        tmpMx.reset();
        tmpMx.setScale(s, s);
        tmpMx.postTranslate(cx, y);
        if (fillOverride != 0 || doFill) {
            if (fillOverride != 0) fillPaint.setColor(withAlpha(fillOverride, opacity));
            else fillPaint.setColor(Color.argb(Math.round(13f * opacity), 255, 255, 255));
            for (Path p : paths) {
                tmpPath.reset();
                p.transform(tmpMx, tmpPath);
                c.drawPath(tmpPath, fillPaint);
            }
        }
        strokePaint.setStrokeWidth(sw * s);
        strokePaint.setColor(withAlpha(color, opacity));
        for (Path p : paths) {
            tmpPath.reset();
            p.transform(tmpMx, tmpPath);
            c.drawPath(tmpPath, strokePaint);
        }
    }

    /**
     * Storm cells in the forecast blocks do not use this result. drawBlock draws a plain cloud for
     * them and animates the bolt separately.
     */
    private static String iconFor(String c) {
        switch (c) {
            case "sunny":
                return "sun";
            case "night":
                return "moon";
            case "rain":
                return "rain";
            case "storm":
                return "storm";
            case "fog":
                return "fog";
            case "partly-cloudy":
                return "partly";
            default:
                return "cloud";
        }
    }

    // ---------------- desenho ----------------
    @Override
    protected void onDraw(Canvas c) {
        // With animation off, t is fixed at 99 s so every entrance and pulse shows its final
        // state. Layers are drawn in order: sky, effects, credit, texts, moving extras and art, so
        // the art always sits above the text.
        if (!hasData) return;
        boolean stat = "off".equals(animMode);
        float t = stat ? 99f : (SystemClock.uptimeMillis() - startMs) / 1000f;
        boolean low = "reduced".equals(animMode);

        drawBackground(c, t, stat);
        if (!stat && !low) drawFx(c, t);
        drawCredit(c);

        // During the entrance, texts are drawn live each frame. After it, one full-size ARGB
        // bitmap holds the finished text and is blitted every frame. Catching Throwable covers an
        // OutOfMemoryError from allocation, in which case texts keep being drawn live.
        if (t >= ENTRANCE_END) {
            if (staticLayer == null && !staticTried) {
                staticTried = true;
                try {
                    Bitmap bmp = Bitmap.createBitmap((int) vw, (int) vh, Bitmap.Config.ARGB_8888);
                    drawTexts(new Canvas(bmp), 99f);
                    staticLayer = bmp;
                } catch (Throwable oom) {
                    staticLayer = null;   // memória apertada: desenha ao vivo
                }
            }
            if (staticLayer != null) c.drawBitmap(staticLayer, 0, 0, null);
            else drawTexts(c, 99f);
        } else {
            drawTexts(c, t);
        }

        drawDynamicExtras(c, t, stat);
        drawArt(c, t, stat);
        // The frame loop works by re-posting itself, and in "off" mode it stops after one frame,
        // so later changes come only from setWeather, resizes or other invalidations.
        if (!stat) postInvalidateDelayed(33);   // ~30 fps
    }

    /**
     * Without a shader the sky falls back to the middle colour of the palette. Otherwise the
     * gradient centre sits at 1.53 vw, outside the right edge, and over a 40 s pulse drifts up to
     * 0.8 vw left and 0.48 vh up, so at full drift it is at (0.73 vw, −0.48 vh).
     */
    private void drawBackground(Canvas c, float t, boolean stat) {
        if (bgShader == null) {
            int base = (light && scene != S_SUNNY) ? LIGHT_BG[scene][1] : BG[scene][1];
            c.drawColor(base);
            return;
        }
        float drift = stat ? 0f : pulse(t, 40f, 0f);
        float bw = vw * 2.16f, bh = vh * 1.62f;
        float bx = vw * 1.53f - 0.80f * drift * vw;
        float by = -0.48f * drift * vh;
        matrix.reset();
        matrix.setScale(bw, bh);
        matrix.postTranslate(bx, by);
        bgShader.setLocalMatrix(matrix);
        bgPaint.setShader(bgShader);
        c.drawRect(0, 0, vw, vh, bgPaint);
    }

    /**
     * Full-screen effects. Each one draws only for its own scene or condition, and onDraw skips
     * this method entirely in "off" and "reduced" modes.
     */
    private void drawFx(Canvas c, float t) {
        // brilho do sol no canto superior direito (opacidade .82→1, ciclo de 8 s)
        if (scene == S_SUNNY && glowShader != null) {
            float op = 0.82f + pulse(t, 8f, 0f) * 0.18f;
            // The glow disc has a radius of 23 units and its centre is at (vw − 15u, 11u), so only
            // part of it reaches into the top-right corner.
            float r = 46f * unit / 2f;
            float gx = vw + 8f * unit - r, gy = -12f * unit + r;
            matrix.reset();
            matrix.setScale(r, r);
            matrix.postTranslate(gx, gy);
            glowShader.setLocalMatrix(matrix);
            bgPaint.setShader(glowShader);
            bgPaint.setAlpha(Math.round(op * 255f));
            c.drawCircle(gx, gy, r, bgPaint);
            bgPaint.setAlpha(255);
        }

        // estrelas (cintilação, opacidade .15↔.95)
        if (scene == S_NIGHT) {
            for (Star st : stars) {
                // Each star's delay shifts its twinkle phase. Radius grows from 0.2u at opacity
                // 0.15 to about 0.29u at opacity 0.95.
                float tw = pulse(t + st.delay, st.period, 0f);
                fillPaint.setColor(withAlpha(0xFFFFFFFF, 0.15f + 0.80f * tw));
                float rad = 0.25f * unit * (0.8f + 0.35f * tw);
                c.drawCircle(st.x * vw, st.y * vh, rad, fillPaint);
            }
        }

        // faixas largas de névoa que flutuam na horizontal
        if (scene == S_FOGGY && fogShader != null) {
            float[] layers = {0.08f, 0.30f, 0.52f, 0.72f};
            float lh = 22f * unit;
            for (int i = 0; i < layers.length; i++) {
                // Layer i swings ±0.12 over a period of 22, 27, 32 or 37 s. That moves its left
                // edge between −0.49 and −0.11 vw, so the 1.6 vw band always covers the view
                // width. Lower layers are more opaque.
                float wob = pulse(t + i * 6f, 5f * i + 22f, 0f) * 0.24f - 0.12f;
                float lx = -0.30f * vw + wob * vw * 1.6f;
                float ly = layers[i] * vh;
                float lw = vw * 1.6f;
                matrix.reset();
                matrix.setScale(lw / 2f, lh / 2f);
                matrix.postTranslate(lx + lw / 2f, ly + lh / 2f);
                fogShader.setLocalMatrix(matrix);
                bgPaint.setShader(fogShader);
                bgPaint.setAlpha(Math.round((0.7f + 0.1f * i) * 255f));
                c.drawRect(lx, ly, lx + lw, ly + lh, bgPaint);
            }
            bgPaint.setAlpha(255);
        }

        // gotas de chuva caindo (espessura proporcional à largura da tela)
        if (!drops.isEmpty()) {
            float len = port ? 10f * unit : 6f * unit;
            // A 1920 px wide view gives strokes of 1.5 px, and anything under about 1280 px stays
            // at the 1 px minimum.
            float sw = Math.max(1f, vw / 1920f * 1.5f);
            strokePaint.setStrokeWidth(sw);
            strokePaint.setStrokeCap(Paint.Cap.BUTT);
            for (Drop dr : drops) {
                // frac is the drop's position in its own cycle. At 0 the drop sits just above the
                // top edge, and at 1 it has just left the bottom, where it wraps back to the top.
                float frac = ((t + dr.delay) / dr.period) % 1f;
                float y1 = -len + frac * (vh + len);
                float x = dr.x * vw;
                // três segmentos, cada um mais opaco que o anterior
                for (int s = 0; s < 3; s++) {
                    float segTop = y1 + len * s / 3f;
                    float segOp = (light ? 0.45f : 0.35f) * 255f * dr.alpha;
                    // The three segments get 1/3, 2/3 and the full segOp, so the lowest end of
                    // each drop is the brightest. BUTT caps keep the segments from overlapping,
                    // and ROUND is restored afterwards for the other strokes.
                    strokePaint.setColor(Color.argb(Math.round(segOp * (s + 1) / 3f),
                            light ? 0x46 : 0xBE, light ? 0x5F : 0xD7, light ? 0x82 : 0xFF));
                    c.drawLine(x, segTop, x, segTop + len / 3f, strokePaint);
                }
            }
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        // relâmpago do céu: flash branco breve em dois pontos do ciclo de 9 s
        if ("storm".equals(cond)) {
            // The 9 s cycle as a percentage. The sky flashes at 25% and 73%, that is 2.25 s and
            // 6.57 s into each cycle, in step with the two bolts, and near-zero values draw
            // nothing.
            float tp = ((t % 9f) / 9f) * 100f;
            float op = keyframe(tp, KF_T_F, KF_V_F);
            if (op > 0.003f) {
                fillPaint.setColor(Color.argb(Math.round(op * 255f), 255, 255, 255));
                c.drawRect(0, 0, vw, vh, fillPaint);
            }
        }
    }

    private void drawCredit(Canvas c) {
        // In portrait the credit sits at the bottom left, and in landscape it is right-aligned at
        // the top right, at a smaller relative size. It has no entrance animation.
        float size = port ? 2.3f * unit : 1.05f * unit;
        if (port) {
            // rodapé, à esquerda
            text(c, texts[15], 7f * unit, vh - 1.4f * unit - size * 0.2f, size, tfRegular, fg,
                    0.55f, 0.04f, 0);
        } else {
            // canto superior direito
            text(c, texts[15], vw - 1.6f * unit, 1.2f * unit + size, size, tfRegular, fg,
                    0.55f, 0.04f, 2);
        }
    }

    /** Entrada escalonada (acc): fade-in + subida de 2.2u, com a curva ease. */
    private float entranceAlpha(float t, float acc) {
        // Fades in over 0.8 s starting at acc seconds.
        return prog(t, acc, 0.8f);
    }

    /**
     * Starts 2.2 units below the final position and eases up to 0 over the same 0.8 s, so each
     * element rises into place while it fades in.
     */
    private float entranceOffset(float t, float acc) {
        return (1f - prog(t, acc, 0.8f)) * 2.2f * unit;
    }

    /** Textos e blocos de dados, de cima para baixo. Em t=99 a animação de
     *  entrada terminou e tudo fica em estado final (vai para bitmap estático). */
    private void drawTexts(Canvas c, float t) {
        // y is the running top of the next line. Each element adds its line height to it, and
        // baseFor centres the text inside that line. Portrait and landscape use separate sizes
        // throughout.
        dynBars.clear();
        dynBolts.clear();
        dynDot = null;

        float pad = port ? 7f * unit : 4.6f * unit;
        float y = port ? 6f * unit : 3.6f * unit;
        float gap = port ? 7f * unit : 2.6f * unit;
        float inner = vw - pad - pad;

        // LOCALIZAÇÃO ATUAL
        float fEye = port ? 2.9f * unit : 1.2f * unit;
        text(c, texts[0], pad, baseFor(y, fEye * 1.2f, fEye) + entranceOffset(t, 0.00f), fEye, tfMedium, fg,
                entranceAlpha(t, 0.00f) * 0.75f, 0.20f, 0);
        y += fEye * 1.2f;

        // CIDADE
        float fCity = port ? 8f * unit : 2.9f * unit;
        y += port ? 1.4f * unit : 0.7f * unit;
        float cityMax = port ? inner * 0.62f : vw * 0.55f;
        // The city shrinks only when wider than its limit, but y still advances by the unscaled
        // line height, so the lines below never move.
        float slCity = fitTextSize(place, fCity, tfMedium, 0.01f, cityMax);
        text(c, place, pad, baseFor(y, fCity * 1.2f, slCity) + entranceOffset(t, 0.12f), slCity,
                tfMedium, fg, entranceAlpha(t, 0.12f), 0.01f, 0);
        y += fCity * 1.2f;

        // TEMPERATURA grande + "º"
        float fBig = port ? 29f * unit : 12f * unit;
        y += port ? 1.4f * unit : 1.2f * unit;
        // The width returned for the big temperature places the degree sign just after it, at 42%
        // of the size and slightly lower.
        float wBig = text(c, temp, pad, baseFor(y, fBig * 0.92f, fBig) + entranceOffset(t, 0.24f),
                fBig, tfLight, fg, entranceAlpha(t, 0.24f), -0.045f, 0);
        float fDeg = fBig * 0.42f;
        text(c, "°", pad + wBig + fDeg * 0.04f,
                baseFor(y + fDeg * 0.12f + entranceOffset(t, 0.24f), fDeg * 0.92f, fDeg), fDeg,
                tfLight, fg, entranceAlpha(t, 0.24f) * 0.85f, 0, 0);
        y += fBig * 0.92f;

        // CONDIÇÃO
        float fCond = port ? 6.4f * unit : 2.5f * unit;
        y += port ? 1.4f * unit : 0.7f * unit;
        float slCond = fitTextSize(label, fCond, tfMedium, 0.00f,
                port ? inner * 0.62f : vw * 0.55f);
        text(c, label, pad, baseFor(y, fCond * 1.2f, slCond) + entranceOffset(t, 0.36f), slCond,
                tfMedium, fg, entranceAlpha(t, 0.36f), 0, 0);
        y += fCond * 1.2f;

        // SENSAÇÃO
        float fFeel = port ? 4f * unit : 1.6f * unit;
        y += 0.2f * unit;
        text(c, texts[10] + " " + feelsTxt + "°", pad,
                baseFor(y, fFeel * 1.2f, fFeel) + entranceOffset(t, 0.48f), fFeel, tfRegular, fg,
                entranceAlpha(t, 0.48f) * 0.8f, 0, 0);
        y += fFeel * 1.2f;

        // BLOCO DE CHUVA (cartão arredondado)
        if (showAlert) {
            float fAl = port ? 4.3f * unit : 1.75f * unit;
            float boxY = y + (port ? 3.0f * unit : 1.5f * unit);
            float bx = pad;
            float padY = port ? 1.4f * unit : 0.55f * unit;
            float padX = port ? 2.6f * unit : 1.0f * unit;
            float iconW = port ? 3.2f * unit : 1.3f * unit;
            float textGap = port ? 2.0f * unit : 0.8f * unit;
            float dotOff = port ? 2.7f * unit : 1.05f * unit;
            float dotR = port ? 0.9f * unit : 0.35f * unit;
            float lh = fAl * 1.2f;
            float boxH = lh + padY * 2f;
            float msgMax = port ? inner * 0.68f : vw * 0.50f;
            float slAl = fitTextSize(alertMsg, fAl, tfRegular, 0.01f,
                    msgMax - padX - iconW - textGap - dotOff);
            float msgW = measure(alertMsg, slAl, tfRegular, 0.01f);
            float boxW = padX + dotOff + textGap + msgW + iconW;
            float acc = 0.60f;
            float charsIn = entranceAlpha(t, acc);
            float off = entranceOffset(t, acc);
            // fundo do cartão
            fillPaint.setColor(light ? Color.argb(Math.round(0.06f * 255f * charsIn), 0x1D, 0x24, 0x30)
                    : Color.argb(Math.round(0.09f * 255f * charsIn), 255, 255, 255));
            rectF.set(bx, boxY + off, bx + boxW, boxY + off + boxH);
            // A corner radius of half the height gives pill-shaped ends. The border rectangle is
            // inset by half the stroke so the line stays inside the filled shape.
            c.drawRoundRect(rectF, boxH / 2f, boxH / 2f, fillPaint);
            // borda do cartão
            strokePaint.setStrokeWidth(Math.max(1f, vw / 1920f * 1.5f));
            strokePaint.setColor(light ? Color.argb(Math.round(0.30f * 255f * charsIn), 0x1D, 0x24, 0x30)
                    : Color.argb(Math.round(0.40f * 255f * charsIn), 255, 255, 255));
            rectF.inset(strokePaint.getStrokeWidth() / 2f, strokePaint.getStrokeWidth() / 2f);
            c.drawRoundRect(rectF, boxH / 2f, boxH / 2f, strokePaint);
            // texto do aviso (à esquerda, após o ponto)
            float tx = bx + padX + dotOff + textGap;
            text(c, alertMsg, tx, baseFor(boxY + off + padY, lh, slAl), slAl, tfRegular, fg,
                    charsIn, 0.01f, 0);
            // ponto piscando (verde "ok" / vermelho "alerta"); a subida de entrada
            // é aplicada ao desenhá-lo
            float dx = bx + padX + dotOff / 2f;
            float dyDot = boxY + boxH / 2f;
            // Stores centre, radius, ok flag, entrance start and the dot size used to scale the
            // halo. y moves to the card's bottom edge so the grid starts below it.
            dynDot = new float[]{dx, dyDot, dotOff / 2f, alertOk ? 1f : 0f, acc, dotR};
            y = boxY + boxH;
        }

        // BLOCOS DE FATOS (grelha com divisórias verticais)
        float iconS = port ? 2.7f * unit : 1.2f * unit;
        float fFact = port ? 5.2f * unit : 2.3f * unit;
        float iconLabelGap = port ? 0.4f * unit : 0.15f * unit;
        float factGridPad = port ? 2.0f * unit : 0.9f * unit;
        float factRowSpacing = port ? 2.4f * unit : 0f;
        float factBlockH = iconS * 1.2f + iconLabelGap + fFact * 1.2f;

        // retrato: itens de 30% (60% os "wide"), nova linha ao passar de 100%;
        // paisagem = uma linha só
        ArrayList<ArrayList<Integer>> rows = new ArrayList<>();
        if (port) {
            float acum = 0f;
            ArrayList<Integer> row = new ArrayList<>();
            for (int i = 0; i < facts.size(); i++) {
                float share = "wide".equals(facts.get(i)[3]) ? 60f : 30f;
                if (!row.isEmpty() && acum + share > 100.001f) {
                    rows.add(row);
                    row = new ArrayList<>();
                    acum = 0f;
                }
                row.add(i);
                acum += share;
            }
            if (!row.isEmpty()) rows.add(row);
        } else {
            ArrayList<Integer> row = new ArrayList<>();
            for (int i = 0; i < facts.size(); i++) row.add(i);
            rows.add(row);
        }

        // factGridPad pads above and below the grid. factRowSpacing is the vertical space between rows.
        float factsH = factGridPad * 2f + rows.size() * factBlockH
                + Math.max(0, rows.size() - 1) * factRowSpacing;

        // BLOCOS: portrait = lista vertical dividida (hora acima, dia abaixo);
        // paisagem = blocos lado a lado, alinhados ao final.
        boolean hasHours = !hourCells.isEmpty();
        boolean hasDays = !dayCells.isEmpty();
        float labelSize = port ? 2.7f * unit : 1.15f * unit;
        float labelToItem = port ? 0.6f * unit : 0.4f * unit;
        float itemLabel = port ? 2.8f * unit : 1.25f * unit;
        float itemIcon = port ? 6.0f * unit : 2.7f * unit;
        float iconToTemp = port ? 0.4f * unit : 0.2f * unit;
        float itemTemp = port ? 5.0f * unit : 2.15f * unit;
        float itemH = 0.3f * unit + itemLabel * 1.2f + iconToTemp + itemIcon + iconToTemp
                + itemTemp * 1.2f + 0.5f * unit;
        float blockH = labelSize * 1.2f + labelToItem + itemH;
        int nBlocks = (hasHours ? 1 : 0) + (hasDays ? 1 : 0);
        float blocksGap = 2.0f * unit;
        // Portrait stacks the blocks with a 2u gap between them. Landscape puts them side by side,
        // so the area is one block tall.
        float blocksH = nBlocks == 0 ? 0f : (port ? nBlocks * blockH + (nBlocks - 1) * blocksGap : blockH);
        float footerPad = 1.1f * unit;
        float footerGap = port ? 0f : footerPad;
        float footerTop = vh - gap - blocksH;

        // In portrait the grid starts 3 units below the last text. In landscape it is anchored at
        // the bottom, right above the footer blocks, so texts and grid can end up far apart on
        // tall screens.
        float contentH = port ? (y + 3.0f * unit) : footerTop - (nBlocks > 0 ? footerGap : 0f) - factsH;

        // divisórias horizontais nas bordas da grelha
        int cellLine = light ? 0x331D2430 : 0x3DFFFFFF;
        float ds = Math.max(1f, vw / 1920f * 1.5f);
        float dAcc = 0.90f;
        strokePaint.setStrokeWidth(ds);
        // Both grid border lines fade in together over 0.9 s starting at 0.9 s.
        strokePaint.setColor(withAlpha(cellLine, prog(t, dAcc, 0.9f)));
        c.drawLine(pad, contentH, pad + inner, contentH, strokePaint);
        c.drawLine(pad, contentH + factsH, pad + inner, contentH + factsH, strokePaint);
        // divisórias verticais entre células
        int divColor = light ? 0x241D2430 : 0x1FFFFFFF;
        float rowTop = contentH + factGridPad;
        float colGap = port ? 3.0f * unit : 1.6f * unit;   // padding lateral do item
        int cellIndex = 0;
        for (int r = 0; r < rows.size(); r++) {
            ArrayList<Integer> row = rows.get(r);
            float[] weights = new float[row.size()];
            float rowTotal = 0f;
            for (int i = 0; i < row.size(); i++) {
                weights[i] = port ? ("wide".equals(facts.get(row.get(i))[3]) ? 60f : 30f) : 1f;
                rowTotal += weights[i];
            }
            // sobra da linha repartida igualmente entre as células
            float spare = port ? Math.max(0f, 100f - rowTotal) / row.size() : 0f;
            float cx = pad;
            for (int i = 0; i < row.size(); i++) {
                String[] f = facts.get(row.get(i));
                float cellW = port ? inner * ((weights[i] + spare) / 100f) : inner / row.size();
                // Cells enter 0.09 s apart in reading order, and the count carries over from one
                // row to the next.
                float acc = 1.0f + cellIndex * 0.09f;
                float charsIn = prog(t, acc, 0.7f);
                float off = (1f - charsIn) * 2.2f * unit;
                if (i > 0) {
                    strokePaint.setStrokeWidth(ds);
                    strokePaint.setColor(withAlpha(divColor, charsIn));
                    c.drawLine(cx, rowTop + off, cx, rowTop + factBlockH + off, strokePaint);
                }
                // padding à esquerda exceto na primeira célula, à direita exceto na última
                boolean cellFirst = i == 0;
                float lpad = cellFirst ? 0f : colGap;
                float rpad = i == row.size() - 1 ? 0f : colGap;
                float cellInner = cellW - lpad - rpad;
                String lab = f[0];
                float slLab = fitTextSize(lab, iconS, tfMedium, 0.12f, cellInner);
                text(c, lab, cx + lpad, baseFor(rowTop + off, iconS * 1.2f, slLab),
                        slLab, tfMedium, fg, prog(t, acc, 0.7f) * 0.78f, 0.12f, 0);
                float vy = rowTop + iconS * 1.2f + iconLabelGap + off;
                // valor com encolhimento coordenado quando a célula é estreita
                float dotDiam = 0f;
                // The "hi" space covers the red dot plus a gap: 3.4u in portrait and 1.4u in
                // landscape.
                if ("hi".equals(f[3])) {
                    dotDiam = (port ? 2.2f * unit : 0.9f * unit) + (port ? 1.2f * unit : 0.5f * unit);
                }
                float vMain = fFact, vSuf = fFact * 0.6f;
                float w1 = measure(f[1], vMain, tfMedium, 0f);
                float w2 = f[2].isEmpty() ? 0f : measure(f[2], vSuf, tfRegular, 0f);
                float totalW = w1 + dotDiam + (f[2].isEmpty() ? 0f : w2 + vSuf * 0.2f);
                // Dot space, value and suffix shrink by the same factor k. For example, 25 units
                // of content in a 20 unit cell gives k = 0.8, so everything is drawn at 80%.
                if (totalW > cellInner && totalW > 0f) {
                    float k = cellInner / totalW;
                    dotDiam *= k;
                    vMain = fFact * k;
                    vSuf *= k;
                }
                float vBase = baseFor(vy, vMain * 1.2f, vMain);
                float vx = cx + lpad;
                if (dotDiam > 0f) {
                    // ponto vermelho "hi" à esquerda do valor
                    float dSize = port ? 2.2f * unit : 0.9f * unit;
                    // The dot is centred 0.32 of the value size above the baseline, and the gap
                    // set by dotDiam follows it.
                    dSize *= vMain / fFact;   // escala com o valor na célula estreita
                    fillPaint.setColor(withAlpha(RED, charsIn));
                    c.drawCircle(vx + dSize / 2f, vBase - vMain * 0.32f, dSize / 2f, fillPaint);
                    vx += dotDiam;
                }
                float mw = text(c, f[1], vx, vBase, vMain, tfMedium, fg,
                        charsIn, 0, 0);
                if (!f[2].isEmpty()) {
                    text(c, f[2], vx + mw + vSuf * 0.2f, vBase, vSuf, tfRegular, fg,
                            charsIn * 0.8f, 0, 0);
                }
                cx += cellW;
                cellIndex++;
            }
            rowTop += factBlockH + factRowSpacing;
        }

        // blocos do rodapé: portrait = lista vertical dividida; paisagem = lado a lado
        if (nBlocks > 0) {
            if (port) {
                float bt = footerTop;
                if (hasHours) {
                    drawBlock(c, t, pad, bt, inner, texts[6], hourCells, 1.5f, labelSize, labelToItem, itemLabel, itemIcon, iconToTemp, itemTemp, itemH);
                    bt += blockH + blocksGap;
                }
                if (hasDays) {
                    drawBlock(c, t, pad, bt, inner, texts[7], dayCells, 1.8f, labelSize, labelToItem, itemLabel, itemIcon, iconToTemp, itemTemp, itemH);
                }
            } else {
                float bw = inner;
                float bgp = 3.0f * unit;
                // With both blocks in landscape, each gets half the inner width minus a 3 unit gap
                // between them.
                if (nBlocks == 2) bw = (inner - bgp) / 2f;
                float bx = pad;
                if (hasHours) {
                    drawBlock(c, t, bx, footerTop, bw, texts[6], hourCells, 1.5f, labelSize, labelToItem, itemLabel, itemIcon, iconToTemp, itemTemp, itemH);
                    bx += bw + bgp;
                }
                if (hasDays) {
                    drawBlock(c, t, bx, footerTop, bw, texts[7], dayCells, 1.8f, labelSize, labelToItem, itemLabel, itemIcon, iconToTemp, itemTemp, itemH);
                }
            }
        }
    }

    /**
     * The title enters 0.3 s before the cells, and the cells follow 0.07 s apart. The block's
     * width is split equally among its cells; callers pass only non-empty lists, so n is at least
     * 1. Each cell stacks a centred label, icon and temperature.
     */
    private void drawBlock(Canvas c, float t, float bx, float y, float bw, String title,
                           ArrayList<String[]> cells, float acc, float labelSize, float labelToItem, float itemLabel,
                           float itemIcon, float iconToTemp, float itemTemp, float itemH) {
        float ds = Math.max(1f, vw / 1920f * 1.5f);
        float charsIn = prog(t, acc - 0.3f, 0.7f);
        float slT = fitTextSize(title, labelSize, tfMedium, 0.16f, bw);
        text(c, title, bx, baseFor(y, labelSize * 1.2f, slT), slT, tfMedium, fg,
                charsIn * 0.75f, 0.16f, 0);
        float itemsTop = y + labelSize * 1.2f + labelToItem;
        int n = cells.size();
        float cw = bw / n;
        int lineK = light ? 0x1F1D2430 : 0x1AFFFFFF;
        for (int i = 0; i < n; i++) {
            String[] cell = cells.get(i);
            float itemAcc = acc + i * 0.07f;
            float itemIn = prog(t, itemAcc, 0.7f);
            float off = (1f - itemIn) * 2.2f * unit;
            float ix = bx + i * cw;
            float cxCenter = ix + cw / 2f;
            if (i > 0) {
                strokePaint.setStrokeWidth(ds);
                strokePaint.setColor(withAlpha(lineK, itemIn));
                // Cell dividers cover the middle 76% of the item height in portrait and 64% in
                // landscape.
                c.drawLine(ix, itemsTop + (port ? 0.12f : 0.18f) * itemH + off, ix,
                        itemsTop + (port ? 0.88f : 0.82f) * itemH + off, strokePaint);
            }
            float innerW = cw - unit * 0.6f;
            String hm = cell[0];
            float slTm = fitTextSize(hm, itemLabel, tfMedium, 0.10f, innerW);
            float labelTop = unit * 0.3f + itemsTop + off;
            text(c, hm, cxCenter, baseFor(labelTop, itemLabel * 1.2f, slTm), slTm,
                    tfMedium, fg, itemIn * 0.80f, 0.10f, 1);
            float iy = labelTop + (itemLabel * 1.2f + iconToTemp);
            String ck = cell[1];
            String icKey = iconFor(ck);
            if ("storm".equals(ck)) {
                // For a storm, only the cloud goes into the text layer. The bolt is registered for
                // drawDynamicExtras so it can flash over the cached bitmap, alternating variants
                // between neighbouring cells.
                drawPaths(c, "cloud", cxCenter - itemIcon / 2f, iy, itemIcon, 1.4f, fg, itemIn, false);
                dynBolts.add(new float[]{cxCenter, iy, itemIcon, i % 2, itemAcc});
            } else {
                drawPaths(c, icKey, cxCenter - itemIcon / 2f, iy, itemIcon, 1.4f, fg, itemIn, false);
            }
            String te = cell[2] + "°";
            float slTe = fitTextSize(te, itemTemp, tfMedium, 0f, innerW);
            text(c, te, cxCenter, baseFor(iy + (itemIcon + iconToTemp), itemTemp * 1.2f, slTe), slTe,
                    tfMedium, fg, itemIn, 0f, 1);
            if (i == 0) {
                // barra pulsante sob a primeira célula
                float barX1 = bx + cw * 0.28f, barX2 = bx + cw * 0.72f;
                // The bar spans the middle 44% of the first cell, one pixel above its bottom. The
                // entrance offset at this moment is stored with it.
                float barY = itemsTop + itemH + off - 1;
                dynBars.add(new float[]{barX1, barX2, barY, itemAcc});
            }
        }
    }

    /** Partes animadas desenhadas sobre os textos: ponto do aviso de chuva,
     *  barras pulsantes e raios das células de tempestade. */
    private void drawDynamicExtras(Canvas c, float t, boolean stat) {
        // ponto do aviso: verde com halo fixo, ou vermelho com halo pulsante
        if (dynDot != null && showAlert) {
            // The dot redoes its own entrance rise from the stored start time. A green dot gets a
            // fixed halo 0.35u larger than its radius.
            float charsIn = prog(t, dynDot[4], 0.8f);
            boolean ok = dynDot[3] > 0.5f;
            float cx = dynDot[0], cy = dynDot[1] + (1f - charsIn) * 2.2f * unit;
            float dr = dynDot[2], rr = dynDot[5];
            if (ok) {
                fillPaint.setColor(Color.argb(Math.round(0.22f * 255f * charsIn), 0x6F, 0xCF, 0x97));
                c.drawCircle(cx, cy, dr + 0.35f * unit, fillPaint);
                fillPaint.setColor(withAlpha(GREEN, charsIn));
            } else {
                // The red halo grows from 0.35 to 0.95 units over a 2.4 s pulse and fades to
                // nothing as it reaches full size. The rr ratio is 1 in landscape and about 2.57
                // in portrait, so the halo scales with the larger portrait dot.
                float wob = stat ? 0f : pulse(t, 2.4f, 0f);
                float grow = 0.35f + 0.6f * wob;
                fillPaint.setColor(Color.argb(Math.round((1f - wob) * 0.28f * 255f * charsIn),
                        0xD5, 0x22, 0x27));
                c.drawCircle(cx, cy, grow * unit * (rr / (unit * 0.35f)) + dr, fillPaint);
                fillPaint.setColor(withAlpha(RED, charsIn));
            }
            c.drawCircle(cx, cy, dr, fillPaint);
        }

        // barras pulsantes dos blocos de previsão
        for (float[] b : dynBars) {
            float charsIn = prog(t, b[3], 0.7f);
            // With animation off, the bar stays at its brightest: (0.35 + 0.6) × 0.8 = 0.76.
            float sc = stat ? 1f : pulse(t, 3f, 0f);
            float op = (0.35f + 0.6f * sc) * 0.8f * charsIn;
            strokePaint.setStrokeWidth(Math.max(2f, vw / 1920f * 2f));
            strokePaint.setColor(withAlpha(fg, op));
            c.drawLine(b[0], b[2], b[1], b[2], strokePaint);
        }

        // raios nas células de tempestade, alternando entre as duas variantes
        for (float[] b : dynBolts) {
            // Each bolt uses the sky-flash cycle: variant B follows keyframes B and the other
            // follows A. With animation off, both show fully lit.
            float charsIn = prog(t, b[4], 0.7f);
            boolean variant = b[3] > 0.5f;
            float op;
            if (stat) {
                op = 1f;
            } else {
                float tp = ((t % 9f) / 9f) * 100f;
                op = keyframe(tp, variant ? KF_T_B : KF_T_A, variant ? KF_V_B : KF_V_A);
            }
            drawPaths(c, variant ? "bolt2" : "bolt", b[0] - b[2] / 2f, b[1], b[2], 1.9f,
                    BOLT, op * charsIn, false);
        }
    }

    /** Gotas que caem em diagonal da nuvem de chuva/tempestade, surgindo e
     *  sumindo a cada ciclo de 1.5 s. */
    private void drawCloudDrops(Canvas c, float vx, float vy, float s, float t, boolean stat,
                                int count, float startP, float baseOp) {
        // Drops are spread evenly from 30% to 70% of the icon width, with a phase offset of 0.43 s
        // each. Each fades in over the first 15% of its 1.5 s cycle and out over the rest; with
        // animation off it is fixed at phase 0.35, giving 1 − 0.2/0.85 ≈ 0.76. count must be at
        // least 2, and callers pass 6 and 5.
        float sw = (s / 24f) * 0.48f;
        strokePaint.setStrokeWidth(sw);
        for (int i = 0; i < count; i++) {
            float cx = vx + (0.3f + 0.4f * i / (count - 1)) * s;
            float period = 1.5f;
            float tt = stat ? 0.35f : ((t + i * 0.43f) % period) / period;
            float op = tt < 0.15f ? tt / 0.15f : 1f - (tt - 0.15f) / 0.85f;
            // A start point below 0.7 of the icon, as for rain, gives a 0.3 fall, while the
            // storm's lower start gives 0.17. Drops drift left by 0.45 of their fall, which makes
            // the path diagonal.
            float fall = tt * (startP > 0.7f ? 0.17f : 0.3f) * s;
            float slant = -0.45f * fall;
            float dy = vy + startP * s + fall;
            strokePaint.setColor(withAlpha(fg, op * 0.9f * baseOp));
            float lx = cx + slant;
            c.drawLine(lx, dy, lx - 0.04f * s, dy + 0.09f * s, strokePaint);
        }
    }

    /**
     * The art sits in an s×s box: in portrait its right edge is 4 units from the view's edge, and
     * in landscape it is centred at 68% of the width. It fades in from 0.72 s, and the outer
     * save/restore keeps the scene's scale or float from reaching anything drawn after it.
     */
    private void drawArt(Canvas c, float t, boolean stat) {
        float s = port ? 38f * unit : 29f * unit;
        float ax;
        float ay;
        if (port) {
            float cardY = 6f * unit;
            ax = vw - 7f * unit + 3f * unit - s;   // na margem direita
            ay = cardY + 8f * unit;
        } else {
            ax = 0.68f * vw - s / 2f;
            ay = 1.5f * unit;
        }
        float op = prog(t, 0.72f, 0.9f) * 0.97f;
        float cx = ax + s / 2f, cy = ay + s / 2f;

        c.save();

        if (scene == S_SUNNY && !stat) {
            // pulsação leve (7 s, a partir de 1.6 s)
            float sc = 1f + pulse(t, 7f, 1.6f) * 0.035f;
            c.scale(sc, sc, cx, cy);
        } else if (scene == S_NIGHT && !stat) {
            // flutuação vertical (8 s, a partir de 1.6 s)
            float fy = -1.1f * unit * pulse(t, 8f, 1.6f);
            c.translate(0f, fy);
        }

        if ("sunny".equals(cond)) {
            c.save();
            // One full turn every 120 s around the box centre. The modulo keeps the angle small as
            // t grows.
            if (!stat) c.rotate((t / 120f) * 360f % 360f, cx, cy);   // rotação contínua
            drawPaths(c, "sun", ax, ay, s, 0.48f, fg, op, false);
            c.restore();
        } else if ("night".equals(cond)) {
            // halo pulsante em volta da lua
            if (haloShader != null) {
                // The halo's radius is 0.72 s, wider than the moon box. Its opacity also follows
                // op, so it fades in with the art.
                float r = 1.44f * s / 2f;
                float haloOp = stat ? 0.65f : 0.35f + 0.60f * pulse(t, 6f, 0f);
                matrix.reset();
                matrix.setScale(r, r);
                matrix.postTranslate(cx, cy);
                haloShader.setLocalMatrix(matrix);
                bgPaint.setShader(haloShader);
                bgPaint.setAlpha(Math.round(haloOp * 255f * op));
                c.drawCircle(cx, cy, r, bgPaint);
                bgPaint.setAlpha(255);
            }
            c.save();
            if (!stat) {
                // balanço pendular de ±3.5° (10 s)
                float rock = -3.5f + 7f * pulse(t, 10f, 0f);
                // The moon rocks between −3.5° and +3.5° around a point just below the box centre.
                c.rotate(rock, ax + s * 0.50f, ay + s * 0.55f);
            }
            drawPaths(c, "moon", ax, ay, s, 0.48f, fg, op, false);
            c.restore();
            if (nightPartly) {
                // nuvem à frente da lua, deslizando −7%↔13% em 15 s
                float dx = stat ? 0f : (-0.07f + 0.20f * pulse(t, 15f, 0f)) * s;
                float cs = s * 0.62f;
                // The cloud over the moon is 62% of the art size, shifted left and down so it
                // covers the moon's lower edge, with the faint default fill.
                drawPaths(c, "cloud", ax - 0.20f * s + dx, ay + s + 0.10f * s - cs, cs, 0.48f,
                        fg, op, true);
            }
        } else if ("partly-cloudy".equals(cond)) {
            // sol girando atrás da nuvem (uma volta a cada 90 s)
            float ss = s * 0.62f;
            c.save();
            // The small sun sits in the top-right corner of the box and turns around its own
            // centre every 90 s.
            if (!stat) c.rotate((t / 90f) * 360f % 360f, ax + s - ss / 2f, ay + ss / 2f);
            drawPaths(c, "sun", ax + s - ss, ay, ss, 0.48f, fg, op, false);
            c.restore();
            float dx = stat ? 0f : (-0.07f + 0.20f * pulse(t, 15f, 0f)) * s;   // deslize da nuvem
            // The opaque fill hides the part of the sun behind the cloud. It must be reset to 0
            // right after, or every later icon would be filled too.
            fillOverride = 0xFFF6F7F9;   // nuvem preenchida, cobrindo o sol
            drawPaths(c, "cloud", ax + dx, ay + 0.16f * s, s * 0.76f, 0.48f, fg, op, false);
            fillOverride = 0;
        } else if ("cloudy".equals(cond)) {
            // nuvem principal: desliza −7%↔13% em 15 s
            float dx = stat ? 0f : (-0.07f + 0.20f * pulse(t, 15f, 0f)) * s;
            drawPaths(c, "cloud", ax + dx, ay, s, 0.48f, fg, op, false);
            // nuvem secundária: deslize oposto (10%↔−10%) em 19 s
            float s2 = s * 0.42f;
            float dx2 = stat ? 0f : (0.10f - 0.20f * pulse(t, 19f, 0f)) * s;
            // The smaller cloud sits at the top right, drifts against the main cloud and is drawn
            // at 80% opacity with a faint fill.
            drawPaths(c, "cloud", ax + s + 0.12f * s - s2 + dx2, ay - 0.02f * s, s2, 0.48f,
                    fg, op * 0.8f, true);
        } else if ("rain".equals(cond)) {
            drawPaths(c, "raincloud", ax, ay, s, 0.48f, fg, op, false);
            drawCloudDrops(c, ax, ay, s, t, stat, 6, 0.62f, op);
        } else if ("storm".equals(cond)) {
            float dx = stat ? 0f : (-0.07f + 0.20f * pulse(t, 15f, 0f)) * s;
            drawPaths(c, "cloud", ax + dx, ay, s, 0.48f, fg, op, false);
            float tp = ((t % 9f) / 9f) * 100f;
            // With animation off, only bolt A is shown fully lit and bolt B stays hidden. Each
            // bolt is drawn twice: a wide stroke at 22% opacity as glow, then a thin stroke at
            // full strength.
            float relA = stat ? 1f : keyframe(tp, KF_T_A, KF_V_A);
            float relB = stat ? 0f : keyframe(tp, KF_T_B, KF_V_B);
            drawCloudDrops(c, ax, ay, s, t, stat, 5, 0.78f, op);
            // campo de luz do relâmpago: halo grosso por trás + raio marcado na frente
            float haloW = 2.9f, coreW = 0.96f;
            drawPaths(c, "bolt", ax, ay, s, haloW, BOLT, relA * op * 0.22f, false);
            drawPaths(c, "bolt2", ax, ay, s, haloW, BOLT, relB * op * 0.22f, false);
            drawPaths(c, "bolt", ax, ay, s, coreW, BOLT, relA * op, false);
            drawPaths(c, "bolt2", ax, ay, s, coreW, BOLT, relB * op, false);
        } else if ("fog".equals(cond)) {
            float topS = s * 0.62f;
            drawPaths(c, "fogtop", ax + 0.19f * s, ay, topS, 0.48f, fg, op, false);
            // faixas de névoa deslizando: x, y, largura, período, sentido
            float[][] lines = {{0.12f, 0.58f, 0.62f, 9f, 1f}, {0.22f, 0.73f, 0.62f, 11f, -1f},
                    {0.12f, 0.88f, 0.42f, 13f, 1f}};
            float lh = 0.36f * unit;
            for (float[] l : lines) {
                // Each fog bar slides ±0.9 units on its own period. The second bar runs the
                // opposite way, and with animation off all three rest at the midpoint.
                float shift = stat ? 0.5f : pulse(t, l[3], 0f);
                if (!(l[4] > 0f)) shift = 1f - shift;   // sentido inverso
                float dx = (-0.9f + 1.8f * shift) * unit;
                float ly = ay + l[1] * 0.62f * s;
                rectF.set(l[0] * s + ax + dx, ly, (l[0] + l[2]) * s + ax + dx, ly + lh);
                fillPaint.setColor(withAlpha(fg, 0.92f * op));
                float r = lh / 2f;
                c.drawRoundRect(rectF, r, r, fillPaint);
            }
        } else {
            drawPaths(c, "cloud", ax, ay, s, 0.48f, fg, op, false);
        }

        c.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The cached bitmap is released when the view leaves the window. staticTried is cleared so
        // it will be rendered again if the view comes back.
        super.onDetachedFromWindow();
        if (staticLayer != null) {
            staticLayer.recycle();
            staticLayer = null;
            staticTried = false;
        }
    }

    /** Linha de base de um texto de tamanho size centrado numa linha de altura lh que começa em y. */
    private static float baseFor(float y, float lh, float size) {
        // Puts the baseline of text of the given size at the middle of the line, plus 0.36 of the
        // size. For example, y = 100, lh = 24 and size 20 give 100 + 12 + 7.2 = 119.2.
        return y + lh / 2f + size * 0.36f;
    }

    /**
     * Lower bounds are inclusive: 2.9 gives 0, 3 gives 1, 6 gives 2, 8 gives 3 and 11 gives 4.
     * setWeather adds 24 to read the matching label.
     */
    private static int uvLevel(double uv) {
        // 0 baixo, 1 moderado, 2 alto, 3 muito alto, 4 extremo
        return uv < 3 ? 0 : uv < 6 ? 1 : uv < 8 ? 2 : uv < 11 ? 3 : 4;
    }
}
