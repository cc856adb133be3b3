package com.elrarex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Path;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: the app on its TV host against the stand-in servers. Run by `mvn -Pstart test` (README):
 * -Dcode=account code typed on the activation keypad, -Dkeys=remote keys (0-9, OK, OK:ms held, BACK, HOME, DPAD_UP...,
 * wait:ms), -Dseconds=time the app runs (on its main looper), -Dshots=screenshot folder, -Ddata=stand-in data folder,
 * -Downer=true: the app is the TV's device owner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {TvHost.LeitorDeMidia.class, TvHost.GerenciadorDePacotes.class,
        TvHost.SessaoDeInstalacao.class})
public class StartExample {
    private final TvHost tv = new TvHost();
    private final File shots = new File(System.getProperty("shots", "target/shots"));
    private final boolean png = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
    private int telas = 0;
    private String ultimaArvore = "";
    private String ultimoItem = "";
    private long itemDesde = -1;

    @Test
    public void start() throws Exception {
        Path data = TvHost.ligar(System.getProperty("data", "stubs/data"));
        TvHost.instalarPacotes();
        if (Boolean.getBoolean("owner")) TvHost.tornarDonoDoAparelho();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        System.out.println("== stand-in data: " + data + (png ? "" : " (no native graphics here: no PNG screenshots)"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        mostrar(tv.abrir(launcher));
        long fim = SystemClock.uptimeMillis() + 1000L * Long.getLong("seconds", 60);

        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            for (int i = 0; i < 200 && !(tv.atual() instanceof ConfigActivity); i++) passar(100);
            for (char c : code.toCharArray()) apertar(idDoDigito(c));
            apertar(R.id.btnSalvar);
        }
        for (String k : System.getProperty("keys", "").split("[,\\s]+")) {
            if (k.isEmpty()) continue;
            if (k.startsWith("wait:")) passar(Long.parseLong(k.substring(5)));
            else if (k.startsWith("OK:")) tv.tecla(KeyEvent.KEYCODE_DPAD_CENTER, Long.parseLong(k.substring(3)), this::mostrar);
            else if (k.equals("OK")) tv.tecla(KeyEvent.KEYCODE_DPAD_CENTER, 0, this::mostrar);
            else if (k.equals("BACK")) tv.tecla(KeyEvent.KEYCODE_BACK, 0, this::mostrar);
            else tv.tecla(KeyEvent.keyCodeFromString("KEYCODE_" + k), 0, this::mostrar);
            verSeMudou();
        }
        passar(fim - SystemClock.uptimeMillis());

        for (Intent outra : tv.outrasTelas) System.out.println("== started outside the app: " + outra);
        System.out.println("== app log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("LifecycleMonitor".equals(item.tag)) continue;
            System.out.println("VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg
                    + (item.throwable == null ? "" : " (" + item.throwable + ")"));
        }
    }

    private static int idDoDigito(char c) {
        int[] ids = {R.id.btnDigit0, R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit3, R.id.btnDigit4,
                R.id.btnDigit5, R.id.btnDigit6, R.id.btnDigit7, R.id.btnDigit8, R.id.btnDigit9};
        return ids[c - '0'];
    }

    /** Moves the remote's focus to a keypad button and presses OK on it. */
    private void apertar(int id) {
        View v = tv.atual().findViewById(id);
        v.requestFocus();
        tv.tecla(KeyEvent.KEYCODE_DPAD_CENTER, 0, this::mostrar);
        verSeMudou();
    }

    /** Lets time pass, a quarter of a second at a time, showing each change of the screen. */
    private void passar(long ms) {
        for (long feito = 0; feito < ms; feito += 250) {
            tv.passar(Math.min(250, ms - feito), this::mostrar);
            verSeMudou();
        }
    }

    /**
     * A new screen (activity), a new state of the screen shown (a dialog, an alert, other views), or another playlist
     * item, shown two seconds after it starts (PlaybackTelemetry), once it has had time to draw.
     */
    private void verSeMudou() {
        Activity a = tv.atual();
        if (a == null || a.isFinishing() || !tv.appNaFrente()) return;
        String item = PlaybackTelemetry.toJson().optInt("index") + PlaybackTelemetry.toJson().optString("item");
        if (!item.equals(ultimoItem)) {
            ultimoItem = item;
            itemDesde = SystemClock.uptimeMillis();
        }
        boolean itemDesenhado = itemDesde >= 0 && SystemClock.uptimeMillis() - itemDesde >= 2000;
        if (itemDesenhado || !arvore(a).equals(ultimaArvore)) {
            itemDesde = -1;
            mostrar(a);
        }
    }

    /** The screen's windows: the activity's, then each dialog shown over it. */
    private static java.util.List<View> janelas(Activity a) {
        java.util.List<View> janelas = new java.util.ArrayList<>();
        janelas.add(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) janelas.add(d.getWindow().getDecorView());
        }
        return janelas;
    }

    private String arvore(Activity a) {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        for (View janela : janelas(a)) TvHost.imprimirArvore(janela, "", new java.io.PrintStream(buf, true));
        return buf.toString().replaceAll("\\d", "#");
    }

    private void mostrar(Activity a) {
        ultimaArvore = arvore(a);
        telas++;
        String nome = String.format("%02d-%s", telas, a.getClass().getSimpleName());
        System.out.println("== screen " + nome);
        java.util.List<View> janelas = janelas(a);
        for (int i = 0; i < janelas.size(); i++) {
            if (i > 0) System.out.println("  -- dialog");
            TvHost.imprimirArvore(janelas.get(i), "  ", System.out);
            if (!png) continue;
            try {
                TvHost.capturar(janelas.get(i), new File(shots, nome + (i > 0 ? "-dialog" + i : "") + ".png"));
            } catch (Exception e) {
                System.out.println("   (no screenshot: " + e + ")");
            }
        }
    }
}
