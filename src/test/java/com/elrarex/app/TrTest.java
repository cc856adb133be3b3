/*
 * Checks Tr's lookups. t uses the language stored by setAccountLang, tIn takes the language on
 * each call, {n} placeholders take the extra arguments in order, and unknown keys or pt return the
 * base text.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The account language (as display.php's account_lang stores it) turns the base texts into that language. */
    @Test
    public void textoNoIdiomaDaConta() {
        assertTrue(Tr.setAccountLang(app, "de"));
        assertEquals("Inhalte werden geladen...", Tr.t(app, "Carregando conteúdo..."));
        // {0}, {1} and {2} take 2, 5 and azul.mp4 in that order.
        assertEquals("Download 2 von 5 • azul.mp4", Tr.t(app, "Baixando {0} de {1} • {2}", 2, 5, "azul.mp4"));
        assertEquals("IDENTIFIER LA TV", Tr.tIn(app, "fr", "IDENTIFICAR TV"));
        for (String lang : new String[] {"en", "es", "fr", "de", "it", "nl", "no"}) {
            // Each of the seven languages must translate this text rather than echo it.
            assertTrue(lang, !Tr.tIn(app, lang, "Programação sem conteúdo publicado").equals("Programação sem conteúdo publicado"));
        }
    }

    @Test
    public void chaveDesconhecidaDevolveOTextoBase() {
        Tr.setAccountLang(app, "it");
        assertEquals("Texto que nenhum idioma traduz", Tr.t(app, "Texto que nenhum idioma traduz"));
        assertEquals("Carregando conteúdo...", Tr.tIn(app, "pt", "Carregando conteúdo..."));
    }
}
