/*
 * Renders widgets from a copy of stubs/data-widgets through WidgetRenderer into a FrameLayout of a
 * bare Activity, with StandInServer serving that copy. show builds a SavedSequenceItem from the
 * named playlist entry. texts gathers what is visible, both from TextViews and from text drawn
 * onto a Canvas. waitFor turns the main looper in small steps until the expected texts appear or
 * 20 s of wall time pass, and the clock and calendar tests format their expected strings
 * themselves.
 */
package com.elrarex.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class WidgetsTest {
    /**
     * A fresh folder per test, removed afterwards, so a file deleted in one test is still there
     * for the others.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Path data;
    private FrameLayout host;
    private WidgetRenderer renderer;

    @Before
    public void setUp() throws Exception {
        data = tmp.getRoot().toPath();
        Path source = Paths.get("stubs/data-widgets");
        // Files.walk lists a directory before its contents, so each folder exists before files are
        // copied into it.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // relativize, then resolve by string, rebuilds the same relative path under the
                // temporary folder.
                Path target = data.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target); else Files.copy(p, target);
            }
        }
        // Started on the copy, so tests may delete files there.
        StandInServer.start(data);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FrameLayout(activity);
        activity.setContentView(host);
        renderer = new WidgetRenderer(activity, host);
    }

    /** Mostra o item de stubs/data-widgets/playlist.json com este nome como MainActivity.exibirWidget. */
    private void show(String nome) throws Exception {
        // Read as UTF-8 so that accented names, such as Relógio digital, match.
        JSONArray itens = new JSONObject(new String(Files.readAllBytes(data.resolve("playlist.json")), "UTF-8"))
                .getJSONArray("itens");
        for (int i = 0; i < itens.length(); i++) {
            JSONObject widget = itens.getJSONObject(i).getJSONObject("widget");
            if (!nome.equals(widget.getString("nome"))) continue;
            // Built from the entry's fields: kind widget, no media, the duration, the widget type,
            // the name and the config as a JSON string.
            ElraRexApiClient.SavedSequenceItem item = new ElraRexApiClient.SavedSequenceItem("widget", null,
                    itens.getJSONObject(i).getInt("duration_seconds"), widget.getString("tipo"), nome,
                    widget.getJSONObject("config").toString());
            // News types and the feed type get a non-null first callback; all other types get
            // null.
            boolean overlay = WidgetRenderer.isNewsType(item.widgetType) || "instagram".equals(item.widgetType);
            assertTrue(renderer.show(item, overlay ? () -> { } : null, () -> { }));
            return;
        }
        // A name missing from the playlist fails at once, with the name as the message.
        throw new AssertionError(nome);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Wall-clock deadline. Each round runs 10 ms of main-looper time and sleeps 2 ms of real
        // time, so work off the main thread also gets time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // On timeout the message lists every text collected.
            assertTrue("tempo esgotado; na tela: " + texts(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(10, MILLISECONDS);
            Thread.sleep(2);
        }
    }

    /** Textos na tela: os dos TextViews e os que as telas desenhadas em Canvas pintam. */
    private List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(host, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Hidden views and their children are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        } else if (view.getWidth() > 0) {
            // A fresh bitmap per view; the canvas's shadow records each drawn text, and those
            // records are read back below.
            Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            if (view instanceof ClimaTelaView) {
                // Passada a entrada, a tela de clima pinta os textos de um bitmap guardado.
                try {
                    Method drawTexts = ClimaTelaView.class.getDeclaredMethod("drawTexts", Canvas.class, float.class);
                    drawTexts.setAccessible(true);
                    drawTexts.invoke(view, canvas, 99f);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                view.draw(canvas);
            }
            ShadowCanvas shadow = shadowOf(canvas);
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) out.add(shadow.getDrawnTextEvent(i).text);
        }
    }

    private void waitForTexts(String... expected) throws Exception {
        waitFor(() -> texts().containsAll(Arrays.asList(expected)));
    }

    @Test
    public void climaPorCidadeEPorCoordenadasNasUnidadesENoIdiomaPedidos() throws Exception {
        show("Clima São Paulo");
        waitForTexts("São Paulo · SP", "22", "Nublado", "HOJE");
        // lat/lon perto do Rio, em inglês e Fahrenheit: 31 °C = 88 °F, 9 km/h = 6 mph; os dias contam de hoje.
        show("Weather near Rio");
        // Expected next day in the São Paulo calendar, as an upper-case US abbreviation: a Monday
        // there gives TUE.
        String amanha = new SimpleDateFormat("EEE", Locale.US).format(java.sql.Date.valueOf(
                LocalDate.now(ZoneId.of("America/Sao_Paulo")).plusDays(1))).toUpperCase(Locale.US);
        waitForTexts("Rio de Janeiro · RJ", "88", "Sunny", "6", "TODAY", amanha);
    }

    @Test
    public void climaSemRespostaMostraOUltimoGuardado() throws Exception {
        show("Clima São Paulo");
        waitForTexts("São Paulo · SP", "22");
        renderer.hide();
        // With the weather file gone, the second show must keep the last good reply.
        Files.delete(data.resolve("widgets/weather.json"));
        show("Clima São Paulo");
        // 1.5 s of wall time is spent turning the looper before checking that the old texts are
        // still there.
        long fim = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > fim);
        assertTrue(texts().containsAll(Arrays.asList("São Paulo · SP", "22", "Nublado")));
    }

    @Test
    public void relogioEmCadaEstilo() throws Exception {
        Date agora = new Date();
        show("Relógio digital");
        // The digital style must show the full date in Brazilian Portuguese, built here from the
        // same pattern.
        waitForTexts(new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy", new Locale("pt", "BR")).format(agora));
        show("Relógio analógico");
        // The analog style shows seconds as two digits and " s", e.g. 07 s.
        waitFor(() -> texts().stream().anyMatch(t -> t.matches("\\d\\d s")));
        // The main clock is the Brasília reference, whatever the TV's own zone: its hh:mm shows twice with São Paulo's card.
        java.util.TimeZone zonaDaTv = java.util.TimeZone.getDefault();
        // A device zone far from Brasília shows that the main clock does not follow the TV's zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            show("Relógio mundial");
            waitForTexts("Brasília", "Lisboa", "Tóquio", "Nova York");
            SimpleDateFormat brasilia = new SimpleDateFormat("HH:mm", Locale.US);
            SimpleDateFormat dia = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy", new Locale("pt", "BR"));
            // GMT-03:00 is a fixed offset, so the expected time does not shift with daylight
            // rules.
            brasilia.setTimeZone(java.util.TimeZone.getTimeZone("GMT-03:00"));
            dia.setTimeZone(brasilia.getTimeZone());
            // The strings are recomputed on every check, so a minute turning over during the wait
            // does not break the match.
            waitFor(() -> java.util.Collections.frequency(texts(), brasilia.format(new Date())) == 2
                    && texts().contains(dia.format(new Date())));
        } finally {
            // Restored in finally, so a failure here does not leave Tokyo as the zone for later
            // tests.
            java.util.TimeZone.setDefault(zonaDaTv);
        }
        show("Relógio minimalista");
        waitFor(() -> texts().stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d")));
        // No text made of two digits alone may show, so no seconds field is drawn.
        assertTrue(texts().stream().noneMatch(t -> t.matches("\\d\\d"))); // showSeconds "no"
        show("Calendário");
        Locale es = new Locale("es", "ES");
        // Month and weekday in Spanish, upper-cased with the Spanish locale.
        waitForTexts(new SimpleDateFormat("MMMM", es).format(agora).toUpperCase(es),
                new SimpleDateFormat("EEEE", es).format(agora).toUpperCase(es));
    }

    @Test
    public void contagemRegressivaAteOAlvo() throws Exception {
        show("Contagem regressiva");
        // Whole days from now to the target, parsed in the default zone; integer division drops
        // the remainder, so 36 hours left gives 1.
        long dias = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse("2030-01-01T09:00").getTime()
                - System.currentTimeMillis()) / 86_400_000L;
        waitForTexts("Inauguração da loja", String.valueOf(dias), "DIAS");
    }

    @Test
    public void noticiasNosCincoModelosComAsFontesECategoriasPedidas() throws Exception {
        String[][] casos = {
                {"Notícias foto", "Prefeitura amplia horário dos postos de saúde no fim de semana"},
                {"Notícias dividida", "Inflação desacelera pelo terceiro mês seguido"},
                {"Notícias lateral", "Seleção feminina vence amistoso e mantém invencibilidade"},
                {"Notícias clara", "Cúpula do clima termina com acordo sobre financiamento"},
                {"Notícias escura", "Nova rede de fibra chega a mais 40 cidades do interior"}};
        // Each layout, shown in turn, must show its own headline.
        for (String[] caso : casos) {
            show(caso[0]);
            waitForTexts(caso[1]);
        }
    }

    @Test
    public void instagramMostraOsPostsDoFeedDaChave() throws Exception {
        show("Instagram da loja");
        // The account handle and the post caption must both be on screen.
        waitForTexts("@cafedaesquina", "Café fresquinho todas as manhãs, das 7h às 10h. Venha provar!");
    }
}
