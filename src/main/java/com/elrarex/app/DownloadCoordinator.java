/*
 * Tracks in-progress downloads by key in one process-wide synchronized set, so a second start for
 * the same key is refused until that key is finished.
 */
package com.elrarex.app;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Coordena downloads em andamento para impedir que o mesmo arquivo seja
 * baixado duas vezes ao mesmo tempo.
 */
public final class DownloadCoordinator {

    private DownloadCoordinator() {
    }

    private static final Set<String> EM_ANDAMENTO =
        Collections.synchronizedSet(new HashSet<>());

    public static boolean tentarIniciar(String chave) {
        String normalizada = normalizar(chave);

        if (normalizada.isEmpty()) {
            return false;
        }

        // The check and the add share one lock, so two threads racing for the same key cannot both
        // get true. The key stays blocked until finalizar removes it.
        synchronized (EM_ANDAMENTO) {
            if (EM_ANDAMENTO.contains(normalizada)) {
                return false;
            }

            EM_ANDAMENTO.add(normalizada);
            return true;
        }
    }

    public static void finalizar(String chave) {
        String normalizada = normalizar(chave);

        if (normalizada.isEmpty()) {
            return;
        }

        synchronized (EM_ANDAMENTO) {
            EM_ANDAMENTO.remove(normalizada);
        }
    }

    public static boolean estaEmAndamento(String chave) {
        String normalizada = normalizar(chave);

        if (normalizada.isEmpty()) {
            return false;
        }

        synchronized (EM_ANDAMENTO) {
            return EM_ANDAMENTO.contains(normalizada);
        }
    }

    private static String normalizar(String chave) {
        // Keys are trimmed and lower-cased, so " Video.MP4" and "video.mp4" count as the same
        // download; null becomes empty and is refused.
        return chave == null ? "" : chave.trim().toLowerCase(Locale.ROOT);
    }
}
