/*
 * Keeps a local folder of video and image files for playback, and decides which of them may be
 * listed, downloaded again, hidden or deleted. State lives in sidecar files beside each media
 * file: name plus ".download" is an unfinished download, ".ready" means the media passed a decode
 * check, and ".blocked" hides it from the listing. The constructor creates the folder, deletes
 * leftover downloads, purges expired scheduled files and validates the rest; listarMidiasLocais
 * then filters by size, date window, block and ready markers. Date windows come from an
 * _INI_/_FIM_ pair in the file name, and expiry deletion only happens after a server time is
 * supplied through atualizarHoraConfiavelDoServidor. faxinaForaDaProgramacao keeps a properties
 * registry that records when each unscheduled file was first seen, and deletes such files after
 * seven days, or sooner when free space is low.
 */
package com.elrarex.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoManager {

    private static final String TAG = "VideoManager";

    /**
     * A download in progress is written as name plus this suffix; the constructor deletes every
     * such file, and the listing skips them.
     */
    private static final String DOWNLOAD_SUFFIX = ".download";

    /**
     * When name plus this suffix exists, the listing trusts the media without decoding it again;
     * it is written only after validarVideo or validarImagem succeeds.
     */
    private static final String READY_SUFFIX =
            ".ready";

    /**
     * Written by desativarMidia: the media stays on disk but is skipped by the listing and by
     * startup validation, and arquivoFinalValido still reports it as valid, so it is not
     * downloaded again.
     */
    private static final String BLOCKED_SUFFIX =
            ".blocked";

    /**
     * 60 MiB, i.e. 62,914,560 bytes, compared with <= in isTamanhoPermitido, so a video of exactly
     * this size is accepted.
     */
    public static final long MAX_VIDEO_BYTES =
            60L * 1024L * 1024L;

    /**
     * 5 MiB, i.e. 5,242,880 bytes, the inclusive ceiling for image files.
     */
    public static final long MAX_IMAGE_BYTES =
            5L * 1024L * 1024L;

    private final String pastaVideos;

    /**
     * Shared parser for both dates of the name pattern; the constructor makes it strict, so an
     * impossible day or month causes a ParseException instead of rolling over into the next month.
     */
    private final SimpleDateFormat formatoData =
            new SimpleDateFormat(
                    "dd-MM-yyyy",
                    Locale.getDefault()
            );

    /**
     * Searched with find(), so the pair may appear anywhere in the name, and CASE_INSENSITIVE lets
     * "_ini_" and "_fim_" match too; group 1 is the start date and group 2 the end date, each in
     * dd-MM-yyyy form.
     */
    private static final Pattern PADRAO_AGENDAMENTO =
            Pattern.compile(
                    "_INI_" +
                            "(\\d{2}-\\d{2}-\\d{4})" +
                            "_FIM_" +
                            "(\\d{2}-\\d{2}-\\d{4})",
                    Pattern.CASE_INSENSITIVE
            );

    /*
     * Âncora "tempo do servidor + elapsedRealtime":
     * não depende da data/hora do aparelho.
     */
    private static volatile TrustedTimeAnchor trustedTimeAnchor;

    /**
     * Non-positive values are ignored and the previous anchor stays in place; otherwise the
     * volatile field is replaced with a single new object, so readers never see a server time
     * paired with the wrong elapsed value.
     */
    public static void atualizarHoraConfiavelDoServidor(
            long serverTimeMillis
    ) {
        if (serverTimeMillis <= 0) return;
        trustedTimeAnchor =
                new TrustedTimeAnchor(
                        serverTimeMillis,
                        SystemClock.elapsedRealtime()
                );
    }

    /**
     * Computes "now" as the server time plus the milliseconds elapsed since the anchor was taken.
     * Example: an anchor with server time 1,000,000 taken at elapsed 50,000, read again at elapsed
     * 110,000, gives 1,060,000. Returns null when no anchor exists.
     */
    private static Date agoraConfiavelOuNull() {
        TrustedTimeAnchor anchor = trustedTimeAnchor;
        if (anchor == null) return null;

        long elapsed =
                SystemClock.elapsedRealtime();

        if (elapsed < anchor.elapsedRealtimeMs) {
            /*
             * O aparelho reiniciou desde a âncora: o tempo monotônico
             * zerou e não podemos medir os minutos transcorridos.
             */
            trustedTimeAnchor = null;
            // Because the anchor is cleared, every later call returns null until a new server time
            // arrives, so expiry deletion and the orphan timer pause in the meantime.
            return null;
        }

        return new Date(
                anchor.serverTimeMs +
                        (elapsed - anchor.elapsedRealtimeMs)
        );
    }

    public VideoManager(Context context) {
        // Must run before any date parsing; extrairPeriodo depends on strict parsing to reject
        // malformed dates.
        formatoData.setLenient(false);

        File baseExterna =
                context.getExternalFilesDir(
                        Environment.DIRECTORY_MOVIES
                );

        // getExternalFilesDir returns null when external storage is unavailable, so media then
        // goes to internal app storage.
        if (baseExterna == null) {
            baseExterna = context.getFilesDir();
        }

        File midiaDir = new File(
                baseExterna,
                "ElraRex/media"
        );

        // A failure is only logged; listFiles on the missing folder then returns null, and the
        // listing and cleanup methods fall back to empty results or 0.
        if (
                !midiaDir.exists() &&
                        !midiaDir.mkdirs()
        ) {
            Log.e(
                    TAG,
                    "Não foi possível criar " +
                            midiaDir.getAbsolutePath()
            );
        }

        pastaVideos = midiaDir.getAbsolutePath();

        // Order matters: partial downloads go first, then expired files, so the validation step
        // that follows does not decode files that are about to be deleted.
        limparDownloadsTemporarios();
        removerArquivosAgendadosVencidos();
        validarArquivosExistentes();
    }

    /**
     * Returns absolute paths of media that may be shown now; this can delete files as a side
     * effect, both expired ones and those above the size limit.
     */
    public List<String> listarMidiasLocais() {

        // Runs the expiry purge on every call, so files whose retention ended while the app was
        // running disappear from the next listing.
        removerArquivosAgendadosVencidos();

        List<String> lista = new ArrayList<>();

        File[] arquivos =
                new File(pastaVideos).listFiles();



        if (arquivos == null) return lista;

        for (File arquivo : arquivos) {

            String nome =
                    arquivo.getName();

            // Marker files and temp downloads share the folder with media, so they are skipped by
            // suffix before the extension checks.
            if (
                    !arquivo.isFile() ||
                            nome.endsWith(DOWNLOAD_SUFFIX) ||
                            nome.endsWith(READY_SUFFIX) ||
                            nome.endsWith(BLOCKED_SUFFIX)
            ) {
                continue;
            }

            if (
                    !isVideo(nome) &&
                            !isImagem(nome)
            ) {
                continue;
            }

            // An oversized file is deleted together with its temp file and markers, not just
            // skipped.
            if (
                    !isTamanhoPermitido(
                            nome,
                            arquivo.length()
                    )
            ) {
                Log.w(
                        TAG,
                        "Arquivo rejeitado por tamanho: " +
                                nome +
                                " (" +
                                arquivo.length() +
                                " bytes)"
                );
                removerArquivoCompleto(nome);
                continue;
            }

            // This window check uses the device clock through new Date(); files outside the window
            // stay on disk and only drop out of the list.
            if (!estaDentroDoPeriodo(nome)) {
                continue;
            }

            if (estaBloqueado(nome)) continue;

            // A file without a ready marker is decoded now with -1, meaning no expected size; if
            // that fails, the file is skipped but kept, so it is tried again on the next listing.
            if (
                    !temMarcadorReady(nome) &&
                            !validarECriarReady(
                                    arquivo,
                                    -1
                            )
            ) {
                continue;
            }

            lista.add(arquivo.getAbsolutePath());
        }

        // Sorted by file name in lower case with Locale.ROOT, so the playback order ignores letter
        // case and the device language.
        Collections.sort(
                lista,
                Comparator.comparing(
                        path ->
                                new File(path)
                                        .getName()
                                        .toLowerCase(Locale.ROOT)
                )
        );

        return lista;
    }

    /**
     * The same filtered and sorted list, keeping only paths whose extension marks a video.
     */
    public List<String> listarVideosLocais() {
        List<String> lista = new ArrayList<>();

        for (String path : listarMidiasLocais()) {

            if (isArquivoVideo(path)) {
                lista.add(path);
            }
        }

        return lista;
    }

    /**
     * A file is downloaded as new exactly when the local copy fails arquivoFinalValido, which may
     * already have deleted a bad copy.
     */
    public boolean deveBaixarComoNovo(
            String nomeArquivo,
            long tamanhoEsperado
    ) {
        return !arquivoFinalValido(
                nomeArquivo,
                tamanhoEsperado
        );
    }

    /**
     * Checks run from cheapest to most costly, and several failures delete local state, so a false
     * result also means the slot is clear for a fresh download. A tamanhoEsperado of 0 or less
     * skips every comparison with the expected size.
     */
    public boolean arquivoFinalValido(
            String nomeArquivo,
            long tamanhoEsperado
    ) {
        // A name ending in the temp suffix is never treated as a finished file.
        if (
                nomeArquivo == null ||
                        nomeArquivo.trim().isEmpty() ||
                        nomeArquivo.endsWith(DOWNLOAD_SUFFIX)
        ) {
            return false;
        }

        File finalFile =
                new File(pastaVideos, nomeArquivo);

        // A missing or empty file cannot back a ready or blocked marker, so stale markers are
        // removed.
        if (
                !finalFile.exists() ||
                        !finalFile.isFile() ||
                        finalFile.length() <= 0
        ) {
            removerMarcadores(nomeArquivo);
            return false;
        }

        if (
                !isTamanhoPermitido(
                        nomeArquivo,
                        finalFile.length()
                )
        ) {
            Log.w(
                    TAG,
                    "Arquivo local acima do limite: " +
                            nomeArquivo
            );
            removerArquivoCompleto(nomeArquivo);
            return false;
        }

        // If the server announces a size above the limit, the local copy is deleted even when it
        // fits, because a complete file could not be accepted anyway.
        if (
                tamanhoEsperado > 0 &&
                        !isTamanhoPermitido(
                                nomeArquivo,
                                tamanhoEsperado
                        )
        ) {
            removerArquivoCompleto(nomeArquivo);
            return false;
        }

        // Example: expected 1,000,000 bytes, local 999,000 bytes: the file and its markers are
        // deleted, false is returned, and deveBaixarComoNovo answers true.
        if (
                tamanhoEsperado > 0 &&
                        finalFile.length() !=
                                tamanhoEsperado
        ) {
            finalFile.delete();
            removerMarcadores(nomeArquivo);
            return false;
        }

        // Blocked media counts as present without decoding, which stops the same file from being
        // downloaded again.
        if (estaBloqueado(nomeArquivo)) {
            return true;
        }

        return validarECriarReady(
                finalFile,
                tamanhoEsperado
        );
    }

    /**
     * Repeats the size checks for callers that come directly from a directory scan, then decodes
     * the media and writes the ready marker. On a size mismatch it returns false and leaves the
     * file and its markers unchanged.
     */
    private boolean validarECriarReady(
            File arquivo,
            long tamanhoEsperado
    ) {
        if (
                arquivo == null ||
                        !arquivo.exists() ||
                        !arquivo.isFile() ||
                        arquivo.length() <= 0
        ) {
            return false;
        }

        if (
                !isTamanhoPermitido(
                        arquivo.getName(),
                        arquivo.length()
                )
        ) {
            removerArquivoCompleto(
                    arquivo.getName()
            );
            return false;
        }

        if (
                tamanhoEsperado > 0 &&
                        !isTamanhoPermitido(
                                arquivo.getName(),
                                tamanhoEsperado
                        )
        ) {
            removerArquivoCompleto(
                    arquivo.getName()
            );
            return false;
        }

        if (
                tamanhoEsperado > 0 &&
                        arquivo.length() != tamanhoEsperado
        ) {
            return false;
        }

        boolean midiaValida;

        // The extension picks the decoder; a name that is neither video nor image loses its
        // markers and fails.
        if (isVideo(arquivo.getName())) {
            midiaValida =
                    validarVideo(arquivo);

        } else if (isImagem(arquivo.getName())) {
            midiaValida =
                    validarImagem(arquivo);

        } else {
            removerMarcadores(
                    arquivo.getName()
            );
            return false;
        }

        if (!midiaValida) {
            removerMarcadores(
                    arquivo.getName()
            );
            return false;
        }

        // If the marker already exists, criarMarcador returns true without rewriting it.
        return criarMarcador(
                arquivo.getName() + READY_SUFFIX
        );
    }

    /**
     * A video counts as valid only when the retriever opens it and reports a duration above 500
     * ms. A value such as "400" fails, and a non-numeric value throws NumberFormatException, which
     * the catch turns into false.
     */
    private boolean validarVideo(
            File arquivo
    ) {
        MediaMetadataRetriever retriever =
                new MediaMetadataRetriever();

        try {
            retriever.setDataSource(
                    arquivo.getAbsolutePath()
            );

            String duracao =
                    retriever.extractMetadata(
                            MediaMetadataRetriever
                                    .METADATA_KEY_DURATION
                    );

            if (duracao == null) {
                return false;
            }

            return Long.parseLong(duracao) > 500;

        } catch (Exception e) {
            Log.e(
                    TAG,
                    "Vídeo inválido: " +
                            arquivo.getName(),
                    e
            );
            return false;
        } finally {
            // Released in finally so the native retriever is freed on every path, and an error
            // from release itself is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. On failure the
     * outWidth and outHeight fields hold -1 and the first test rejects the file. Each side must be
     * at most 4096 and the area at most 9,000,000 pixels, so 3840x2160 (8,294,400) passes and
     * 4096x2304 (9,437,184) fails.
     */
    private boolean validarImagem(
            File arquivo
    ) {
        BitmapFactory.Options options =
                new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(
                arquivo.getAbsolutePath(),
                options
        );

        if (
                options.outWidth <= 0 ||
                        options.outHeight <= 0
        ) {
            return false;
        }

        // The cast to long before multiplying keeps the area from overflowing int when a header
        // reports very large dimensions.
        long pixels =
                (long) options.outWidth *
                        options.outHeight;

        return options.outWidth <= 4096 &&
                options.outHeight <= 4096 &&
                pixels <= 9_000_000L;
    }

    /**
     * Accepts either a full path or a bare name, because only the last path segment is used. The
     * media file stays on disk; the ready marker is removed and a blocked marker is written, so
     * the file stops being listed but is not downloaded again.
     */
    public void desativarMidia(
            String caminhoArquivo
    ) {
        if (
                caminhoArquivo == null ||
                        caminhoArquivo.trim().isEmpty()
        ) {
            return;
        }

        String nomeArquivo =
                new File(caminhoArquivo).getName();

        File ready =
                new File(
                        pastaVideos,
                        nomeArquivo + READY_SUFFIX
                );

        if (ready.exists()) {
            ready.delete();
        }

        criarMarcador(
                nomeArquivo + BLOCKED_SUFFIX
        );

        Log.e(
                TAG,
                "Mídia removida da programação: " +
                        nomeArquivo
        );
    }

    /**
     * Downloads follow the same date window as the listing: a file with a valid window is fetched
     * only while today falls inside it.
     */
    public boolean deveBaixarAgora(
            String nomeArquivo
    ) {
        return estaDentroDoPeriodo(nomeArquivo);
    }

    /**
     * The start of today is compared with the start 00:00:00.000 and end 23:59:59.999 of the
     * window, so both end days are included; on the end day itself the result is still true. A
     * name without a window, or with an invalid one, is always in period.
     */
    public boolean estaDentroDoPeriodo(
            String nomeArquivo
    ) {
        Periodo periodo =
                extrairPeriodo(nomeArquivo);

        /*
         * Sem período no nome, não existe janela para validar.
         */
        if (periodo == null) {
            return true;
        }

        Date hoje =
                inicioDoDia(new Date());

        return !hoje.before(periodo.inicio) &&
                !hoje.after(periodo.fim);
    }

    /*
     * Encerrada quando o período já acabou; a remoção local só ocorre
     * depois do vencimento (estaVencido).
     */
    public boolean campanhaEncerrada(String nomeArquivo) {
        Periodo periodo = extrairPeriodo(nomeArquivo);
        if (periodo == null) return false;
        // This uses the device clock, unlike estaVencido, which needs the server anchor.
        Date hoje = inicioDoDia(new Date());
        return hoje.after(periodo.fim);
    }

    /**
     * Expiry is based on trusted time only. The limit is the end day plus RETENCAO_APOS_FIM_DIAS,
     * taken to 23:59:59.999, and a file expires once the trusted day begins after that. With an
     * end day D, the file is kept through D+30 and expires from D+31. Without an anchor, or
     * without a window in the name, the answer is false.
     */
    public boolean estaVencido(
            String nomeArquivo
    ) {
        Periodo periodo =
                extrairPeriodo(nomeArquivo);

        if (periodo == null) {
            return false;
        }

        Date hojeConfiavel =
                agoraConfiavelOuNull();

        /*
         * Não temos hora confiável do servidor: jamais deletar por
         * hipótese.
         */
        if (hojeConfiavel == null) {
            return false;
        }

        Calendar limite =
                Calendar.getInstance();

        limite.setTime(periodo.fim);

        limite.add(
                Calendar.DAY_OF_MONTH,
                RETENCAO_APOS_FIM_DIAS
        );

        return inicioDoDia(hojeConfiavel)
                .after(fimDoDia(limite.getTime()));
    }

    /**
     * Only names with a media extension are checked; removerArquivoCompleto then also deletes
     * their temp file and both markers.
     */
    public void removerArquivosAgendadosVencidos() {

        File pasta =
                new File(pastaVideos);

        File[] arquivos =
                pasta.listFiles();

        if (arquivos == null) return;

        for (File arquivo : arquivos) {

            String nome =
                    arquivo.getName();

            if (
                    isVideo(nome) ||
                            isImagem(nome)
            ) {

                if (estaVencido(nome)) {
                    removerArquivoCompleto(nome);
                }
            }
        }
    }

    public void removerArquivoLocal(
            String nomeArquivo
    ) {
        removerArquivoCompleto(nomeArquivo);
    }

    /**
     * Deletes only the partial download; the finished file and its markers stay in place.
     */
    public void removerDownloadTemporario(
            String nomeArquivo
    ) {

        File temp =
                new File(
                        pastaVideos,
                        nomeArquivo + DOWNLOAD_SUFFIX
                );

        apagarSeExistir(temp);
    }

    // =================================================
    // COMPATIBILIDADE
    // =================================================

    public boolean videoJaExiste(
            String nomeArquivo
    ) {
        // -1 skips every comparison with an expected size, so this answers whether a usable local
        // copy exists at all.
        return arquivoFinalValido(
                nomeArquivo,
                -1
        );
    }

    public boolean isArquivoImagem(
            String nomeArquivo
    ) {
        return isImagem(nomeArquivo);
    }

    public boolean isArquivoVideo(
            String nomeArquivo
    ) {
        return isVideo(nomeArquivo);
    }

    /**
     * Builds the path only and does not check that the file exists.
     */
    public String getCaminhoVideo(
            String nomeArquivo
    ) {
        return new File(
                pastaVideos,
                nomeArquivo
        ).getAbsolutePath();
    }

    public boolean isArquivoExpirado(
            String nomeArquivo
    ) {
        return estaVencido(nomeArquivo);
    }

    /**
     * Returns the drop in media count around the purge; a file deleted by another call during the
     * same interval would also be counted, and Math.max keeps the result from going below zero.
     */
    public int deletarArquivosExpirados() {
        int antes =
                contarMidias();

        removerArquivosAgendadosVencidos();

        int depois =
                contarMidias();

        return Math.max(
                0,
                antes - depois
        );
    }

    /**
     * Deletes every entry in the media folder, markers and temp files included. The orphan
     * registry lives in the parent folder and survives this; a non-empty subfolder cannot be
     * deleted and is only logged.
     */
    public void limparVideos() {

        File pasta =
                new File(pastaVideos);

        File[] arquivos =
                pasta.listFiles();

        if (arquivos == null) return;

        for (File arquivo : arquivos) {
            apagarSeExistir(arquivo);
        }
    }

    // =================================================
    // AUXILIARES
    // =================================================

    private void validarArquivosExistentes() {

        // Runs at startup. Unlike the listing, it decodes every non-blocked media file again, even
        // one that already has a ready marker, because validarECriarReady never checks for that
        // marker.
        File pasta =
                new File(pastaVideos);

        File[] arquivos =
                pasta.listFiles();

        if (arquivos == null) return;

        for (File arquivo : arquivos) {

            if (
                    !isVideo(arquivo.getName()) &&
                            !isImagem(arquivo.getName())
            ) {
                continue;
            }

            if (
                    estaBloqueado(arquivo.getName())
            ) {
                continue;
            }

            // Valida a mídia e cria o marcador .ready se ainda não existir.
            validarECriarReady(arquivo, -1);
        }
    }

    /**
     * Only the existence of the marker matters; its content is never read.
     */
    private boolean temMarcadorReady(
            String nomeArquivo
    ) {
        return new File(
                pastaVideos,
                nomeArquivo + READY_SUFFIX
        ).exists();
    }

    private boolean estaBloqueado(
            String nomeArquivo
    ) {
        return new File(
                pastaVideos,
                nomeArquivo + BLOCKED_SUFFIX
        ).exists();
    }

    /**
     * Writes a small marker and syncs its descriptor, so the marker reaches storage before true is
     * returned. An existing marker returns true untouched, and a write failure is logged and
     * returns false.
     */
    private boolean criarMarcador(
            String nomeMarcador
    ) {
        File marcador =
                new File(
                        pastaVideos,
                        nomeMarcador
                );

        if (marcador.exists()) return true;

        try (
                FileOutputStream fos =
                        new FileOutputStream(marcador)
        ) {
            fos.write("ok".getBytes());
            fos.flush();
            fos.getFD().sync();
            return true;

        } catch (Exception e) {
            Log.e(
                    TAG,
                    "Não foi possível criar marcador " +
                            nomeMarcador,
                    e
            );
            return false;
        }
    }

    /**
     * Clears both ready and blocked markers, so a file re-downloaded later starts unvalidated and
     * unblocked.
     */
    private void removerMarcadores(
            String nomeArquivo
    ) {
        apagarSeExistir(
                new File(
                        pastaVideos,
                        nomeArquivo + READY_SUFFIX
                )
        );

        apagarSeExistir(
                new File(
                        pastaVideos,
                        nomeArquivo +
                                BLOCKED_SUFFIX
                )
        );
    }

    /**
     * Deletes the media, its temp download and both markers, so no stray marker outlives the file
     * it describes.
     */
    private void removerArquivoCompleto(
            String nomeArquivo
    ) {
        apagarSeExistir(
                new File(
                        pastaVideos,
                        nomeArquivo
                )
        );

        removerDownloadTemporario(
                nomeArquivo
        );

        removerMarcadores(
                nomeArquivo
        );
    }

    /**
     * Any temp file present at construction is treated as an interrupted download and discarded,
     * so each download restarts from zero.
     */
    private void limparDownloadsTemporarios() {

        File pasta =
                new File(pastaVideos);

        File[] arquivos =
                pasta.listFiles();

        if (arquivos == null) return;

        for (File arquivo : arquivos) {

            if (
                    arquivo.getName()
                            .endsWith(
                                    DOWNLOAD_SUFFIX
                            )
            ) {
                apagarSeExistir(
                        arquivo
                );
            }
        }
    }

    /**
     * Counts entries by extension only; markers end in their own suffixes and are therefore not
     * counted.
     */
    private int contarMidias() {

        File[] arquivos =
                new File(pastaVideos).listFiles();

        if (arquivos == null) return 0;

        int total = 0;

        for (File arquivo : arquivos) {

            if (
                    isVideo(arquivo.getName()) ||
                            isImagem(arquivo.getName())
            ) {
                total++;
            }
        }

        return total;
    }

    /**
     * A failed delete is logged and otherwise ignored, so callers keep going through the rest of
     * their work.
     */
    private void apagarSeExistir(
            File arquivo
    ) {
        if (
                arquivo.exists() &&
                        !arquivo.delete()
        ) {
            Log.w(
                    TAG,
                    "Não foi possível apagar " +
                            arquivo.getName()
            );
        }
    }

    /**
     * Uses only the first _INI_/_FIM_ match. The start is moved to 00:00 and the end to
     * 23:59:59.999 of their days. A malformed date, or a start after the end, yields null, and
     * such a file is then treated as having no window: always in period and never expiring.
     */
    private Periodo extrairPeriodo(
            String nomeArquivo
    ) {
        if (nomeArquivo == null) {
            return null;
        }

        Matcher matcher =
                PADRAO_AGENDAMENTO.matcher(
                        nomeArquivo
                );

        if (!matcher.find()) {
            return null;
        }

        try {
            Date inicio =
                    inicioDoDia(
                            formatoData.parse(
                                    matcher.group(1)
                            )
                    );

            Date fim =
                    fimDoDia(
                            formatoData.parse(
                                    matcher.group(2)
                            )
                    );

            if (inicio.after(fim)) {
                return null;
            }

            return new Periodo(
                    inicio,
                    fim
            );

        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Uses the device's default time zone through Calendar.getInstance(), so day boundaries follow
     * local time.
     */
    private Date inicioDoDia(
            Date data
    ) {
        Calendar calendar =
                Calendar.getInstance();

        calendar.setTime(data);

        calendar.set(
                Calendar.HOUR_OF_DAY,
                0
        );
        calendar.set(
                Calendar.MINUTE,
                0
        );
        calendar.set(
                Calendar.SECOND,
                0
        );
        calendar.set(
                Calendar.MILLISECOND,
                0
        );

        return calendar.getTime();
    }

    /**
     * Last millisecond of the same local day, used so the end date counts as a full day.
     */
    private Date fimDoDia(
            Date data
    ) {
        Calendar calendar =
                Calendar.getInstance();

        calendar.setTime(data);

        calendar.set(
                Calendar.HOUR_OF_DAY,
                23
        );
        calendar.set(
                Calendar.MINUTE,
                59
        );
        calendar.set(
                Calendar.SECOND,
                59
        );
        calendar.set(
                Calendar.MILLISECOND,
                999
        );

        return calendar.getTime();
    }

    /**
     * Zero bytes passes, while a negative size or a name with no known extension fails, so a file
     * with any other extension never counts as within the limit.
     */
    public boolean isTamanhoPermitido(
            String nomeArquivo,
            long tamanhoBytes
    ) {
        if (
                nomeArquivo == null ||
                        tamanhoBytes < 0
        ) {
            return false;
        }

        if (isVideo(nomeArquivo)) {
            return tamanhoBytes <=
                    MAX_VIDEO_BYTES;
        }

        if (isImagem(nomeArquivo)) {
            return tamanhoBytes <=
                    MAX_IMAGE_BYTES;
        }

        return false;
    }

    /**
     * Returns 0 for names that are neither video nor image.
     */
    public long getLimiteBytes(
            String nomeArquivo
    ) {
        if (isVideo(nomeArquivo)) {
            return MAX_VIDEO_BYTES;
        }

        if (isImagem(nomeArquivo)) {
            return MAX_IMAGE_BYTES;
        }

        return 0;
    }

    /**
     * Holds the two parsed bounds, the start at start of day and the end at end of day.
     */
    private static final class Periodo {

        final Date inicio;
        final Date fim;

        Periodo(
                Date inicio,
                Date fim
        ) {
            this.inicio = inicio;
            this.fim = fim;
        }
    }

    /**
     * A server time paired with the elapsedRealtime reading taken when that time arrived; both
     * values are in milliseconds.
     */
    private static final class TrustedTimeAnchor {
        final long serverTimeMs;
        final long elapsedRealtimeMs;

        TrustedTimeAnchor(
                long serverTimeMs,
                long elapsedRealtimeMs
        ) {
            this.serverTimeMs = serverTimeMs;
            this.elapsedRealtimeMs =
                    elapsedRealtimeMs;
        }
    }

    /**
     * Checks the extension in lower case with Locale.ROOT, so ".MP4" counts as well; a null name
     * is false.
     */
    private boolean isVideo(
            String nomeArquivo
    ) {
        if (nomeArquivo == null) return false;

        String nome =
                nomeArquivo.toLowerCase(
                        Locale.ROOT
                );

        return nome.endsWith(".mp4") ||
                nome.endsWith(".mkv") ||
                nome.endsWith(".webm") ||
                nome.endsWith(".3gp") ||
                nome.endsWith(".avi") ||
                nome.endsWith(".mov");
    }

    private boolean isImagem(
            String nomeArquivo
    ) {
        if (nomeArquivo == null) return false;

        String nome =
                nomeArquivo.toLowerCase(
                        Locale.ROOT
                );

        return nome.endsWith(".jpg") ||
                nome.endsWith(".jpeg") ||
                nome.endsWith(".png") ||
                nome.endsWith(".webp");
    }

    public String getPastaVideos() {
        return pastaVideos;
    }

    /**
     * 300 MiB, the floor for the free-space threshold used by faltaEspaco.
     */
    private static final long ESPACO_MINIMO_BYTES = 300L * 1024 * 1024;

    /*
     * Espaço livre mínimo: o maior entre ESPACO_MINIMO_BYTES e
     * esta fração do armazenamento total.
     */
    private static final double ESPACO_MINIMO_FRACAO = 0.10;

    /**
     * The registry lives in the parent of the media folder, so folder scans never see it and
     * limparVideos does not delete it; when there is no parent, it falls back to the media folder
     * itself.
     */
    private File arquivoOrfaos() {
        File pai = new File(pastaVideos).getParentFile();
        return new File(pai == null ? new File(pastaVideos) : pai, ARQUIVO_ORFAOS);
    }

    /**
     * If the registry cannot be read, it starts empty, which restarts every orphan timer.
     */
    private Properties lerOrfaos() {
        Properties p = new Properties();
        File f = arquivoOrfaos();
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                Log.w(TAG, "Faxina: registro de órfãos ilegível; recomeçando.", e);
                p.clear();
            }
        }
        return p;
    }

    /**
     * A failed write is only logged; the stamps recorded in this run are then lost, and their
     * timers restart on the next run.
     */
    private void gravarOrfaos(Properties p) {
        try (FileOutputStream out = new FileOutputStream(arquivoOrfaos())) {
            p.store(out, null);
        } catch (Exception e) {
            Log.w(TAG, "Faxina: não foi possível gravar o registro de órfãos.", e);
        }
    }

    /**
     * The threshold is the larger of 300 MiB and 10% of the total. A 64 GB volume needs about 6.4
     * GB free, while a 2 GiB volume needs 300 MiB, because 10% would be only 204.8 MiB. Any StatFs
     * error counts as enough space, so it never triggers deletion.
     */
    private boolean faltaEspaco() {
        try {
            StatFs fs = new StatFs(pastaVideos);
            long total = fs.getTotalBytes();
            long livre = fs.getAvailableBytes();
            return livre < Math.max(ESPACO_MINIMO_BYTES,
                    (long) (total * ESPACO_MINIMO_FRACAO));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes media that is not in the current schedule. A null or empty schedule returns 0 and
     * leaves the registry untouched, so an empty list never clears the folder. Names are matched
     * exactly against file names, and each file's first absence is stamped in the registry.
     */
    public int faxinaForaDaProgramacao(Set<String> programacaoAtual) {
        try {
            if (programacaoAtual == null || programacaoAtual.isEmpty()) return 0;

            File[] arquivos = new File(pastaVideos).listFiles();
            if (arquivos == null) return 0;

            // Without a trusted time, unscheduled files are still collected for the low-space
            // step, but they are not stamped or aged.
            Date hoje = agoraConfiavelOuNull();
            long agoraMs = hoje != null ? hoje.getTime() : -1;

            Properties orfaos = lerOrfaos();
            Set<String> foraDaProgramacao = new HashSet<>();
            int removidas = 0;

            for (File a : arquivos) {
                String nome = a.getName();
                if (!a.isFile()) continue;
                if (!isVideo(nome) && !isImagem(nome)) continue;

                // A file that is back in the schedule loses its stamp, so a later absence starts a
                // new seven-day count.
                if (programacaoAtual.contains(nome)) {
                    orfaos.remove(nome);
                    continue;
                }

                /*
                 * Arquivos com período no nome (_INI_/_FIM_) ficam fora
                 * desta faxina; seguem as regras de vencimento.
                 */
                if (extrairPeriodo(nome) != null) continue;

                foraDaProgramacao.add(nome);
                if (agoraMs < 0) continue;

                // First absence writes the current trusted time. Example: stamped at T, the file
                // is removed on the first run where agoraMs - T is at least 604,800,000 ms.
                String carimbo = orfaos.getProperty(nome);
                if (carimbo == null) {
                    orfaos.setProperty(nome, String.valueOf(agoraMs));
                    continue;
                }
                long desde;
                try {
                    desde = Long.parseLong(carimbo);
                    if (agoraMs - desde < ORFAO_CARENCIA_MS) continue;
                } catch (NumberFormatException invalido) {
                    // Carimbo ilegível no registro local: recomeça a contagem.
                    orfaos.setProperty(nome, String.valueOf(agoraMs));
                    continue;
                }

                removerArquivoCompleto(nome);
                orfaos.remove(nome);
                foraDaProgramacao.remove(nome);
                removidas++;
                Log.d(TAG, "Faxina: removida (fora da programação há 7+ dias): " + nome);
            }

            // Under low space, candidates are deleted oldest stamp first, and space is checked
            // again before each removal, so it stops as soon as the threshold is met. A file
            // stamped earlier in this same run is already eligible.
            if (faltaEspaco()) {
                List<String> candidatas = new ArrayList<>(foraDaProgramacao);
                Collections.sort(candidatas, new Comparator<String>() {
                    @Override public int compare(String a, String b) {
                        return Long.compare(valorLong(orfaos, a), valorLong(orfaos, b));
                    }
                });
                for (String nome : candidatas) {
                    if (!faltaEspaco()) break;
                    // A file without a stamp, for example when no trusted time exists and no
                    // earlier run recorded it, is never removed for space.
                    if (orfaos.getProperty(nome) == null) continue;
                    removerArquivoCompleto(nome);
                    orfaos.remove(nome);
                    removidas++;
                    Log.w(TAG, "Faxina (pouco espaço): removida " + nome);
                }
            }

            // Keys are copied first so the loop can remove entries, and stamps for files no longer
            // on disk are dropped so the registry does not grow without limit.
            for (String chave : new ArrayList<>(orfaos.stringPropertyNames())) {
                if (!new File(pastaVideos, chave).exists()) orfaos.remove(chave);
            }
            gravarOrfaos(orfaos);
            return removidas;
        } catch (Exception e) {
            Log.w(TAG, "Faxina ignorada por erro; reprodução segue normal.", e);
            return 0;
        }
    }

    /**
     * A missing or unreadable stamp becomes 0, which sorts it as the oldest candidate.
     */
    private static long valorLong(Properties p, String nome) {
        try { return Long.parseLong(p.getProperty(nome, "0")); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Seven days in milliseconds: 604,800,000.
     */
    private static final long ORFAO_CARENCIA_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Days kept after a window ends before estaVencido reports expiry.
     */
    private static final int RETENCAO_APOS_FIM_DIAS = 30;
    private static final String ARQUIVO_ORFAOS = "orfaos.properties";
}
