/*
 * Downloads the media in one Google Drive folder into local storage as an Android service, and
 * reports progress through notifications. onStartCommand starts a worker thread. The worker lists
 * the folder through the Drive v3 API, keeps the files whose name-encoded date window includes
 * today, and streams each one through a temporary file into the folder from VideoManager. A cancel
 * action from the progress notification sets a volatile flag, and the worker checks it between
 * files and between buffer reads. The worker thread updates videosBaixados and totalVideos, and
 * the notification and broadcast builders read them.
 */
package com.elrarex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveDownloadService extends Service {

    private static final String TAG = "DriveDownloadService";

    /**
     * Set in onCreate and handed to GoogleApiRequestSecurity.apply for the folder listing request
     * only. The per-file download connections are opened without it.
     */
    private String API_KEY;

    private static final String CHANNEL_ID = "ElraRexChannel";
    /**
     * Only the ongoing progress notification uses this ID, so each atualizarProgresso call
     * replaces the previous one and onDestroy can cancel it. The done, error, info and cancelled
     * notices use IDs 2 to 5, so they appear beside it instead of overwriting it.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Read once in onCreate, so a folder ID saved to the preferences later only takes effect in a
     * new service instance.
     */
    private String folderId;

    private VideoManager videoManager;

    /**
     * Counts files that end up present and valid, including ones skipped because a valid copy
     * already existed, not only fresh transfers. Together with totalVideos it drives the progress
     * bar and the broadcast extras.
     */
    private int videosBaixados = 0;
    private int totalVideos = 0;
    /**
     * Set in iniciarDownload and reset in onDestroy, so a second start command reaching the same
     * live instance returns early instead of spawning another worker thread.
     */
    private boolean isRunning = false;  // ✅ Flag para evitar execução dupla
    /**
     * Written on the main thread by onStartCommand and onDestroy and polled by the worker thread,
     * so volatile is needed for the worker to see the change without other synchronization.
     */
    private volatile boolean isCancelled = false;  // ✅ Flag para cancelamento

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any download work, because both the listing and the per-file download use
        // it for size limits, the target folder and validation.
        videoManager = new VideoManager(this);
        API_KEY = "YOUR_GOOGLE_API_KEY";
        if (API_KEY.isEmpty()) {
            Log.e(TAG, "Google API Key não configurada no build.");
        }
        
        // The channel must exist before any notify call on API 26 and later, so it is created
        // here, ahead of the first start command.
        criarCanalNotificacao();

        // An absent key yields an empty string rather than null, which onStartCommand treats as
        // "not configured".
        SharedPreferences prefs = getSharedPreferences("ElraRexConfig", MODE_PRIVATE);
        folderId = prefs.getString("folder_id", "");

        Log.d(TAG, "📥 DriveDownloadService criado!");
        Log.d(TAG, !folderId.isEmpty() ? "Folder ID carregado." : "Folder ID ausente.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ✅ Verificar se é para cancelar
        if (intent != null && "CANCEL_DOWNLOAD".equals(intent.getAction())) {
            Log.d(TAG, "🛑 Download cancelado pelo usuário!");
            isCancelled = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        
        Log.d(TAG, "📥 Iniciando serviço de download...");

        // Stops before spawning a thread, so an unconfigured folder produces one error notice and
        // no network call.
        if (folderId == null || folderId.isEmpty()) {
            Log.e(TAG, "❌ Folder ID não encontrado");
            mostrarNotificacaoErro("Folder ID não encontrado");
            stopSelf();
            return START_NOT_STICKY;
        }

        // START_STICKY is still returned so the service is kept alive for the download already
        // running.
        if (isRunning) {
            Log.d(TAG, "⏳ Download já está em andamento");
            return START_STICKY;
        }

        iniciarDownload();

        // With START_STICKY the system may recreate the service and call this with a null intent.
        // That skips the cancel branch and starts a fresh download if a folder ID is stored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // A destroyed service stops its worker thread, and its ongoing progress note goes with it.
        isCancelled = true;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        Log.d(TAG, "🛑 DriveDownloadService destruído!");
    }

    private void iniciarDownload() {
        isRunning = true;
        // Cleared so a previous cancellation in this instance does not stop the new run at its
        // first check.
        isCancelled = false;

        // All network and file I/O runs here, off the main thread, because blocking network calls
        // on the main thread are rejected on Android. Any exception escaping the steps below ends
        // in an error notice and stopSelf.
        new Thread(() -> {
            try {
                Log.d(TAG, "🔄 Iniciando thread de download...");

                // An empty list covers both an empty folder and a failed listing, because
                // buscarVideosDoDrive logs its errors and returns what it has. Either way the user
                // sees "Nenhum vídeo encontrado".
                List<VideoInfo> videos = buscarVideosDoDrive();

                if (videos.isEmpty()) {
                    Log.d(TAG, "📭 Nenhum vídeo encontrado no Drive");
                    mostrarNotificacaoInfo("Nenhum vídeo encontrado");
                    stopSelf();
                    return;
                }

                List<VideoInfo> videosAtivos = new ArrayList<>();
                // Filters by the date window embedded in each name before anything is downloaded.
                // Cancellation is checked here as well, so a cancel during a long listing stops
                // without a final notice.
                for (VideoInfo video : videos) {
                    if (isCancelled) {
                        Log.d(TAG, "🛑 Download cancelado!");
                        stopSelf();
                        return;
                    }
                    if (isVideoAtivo(video.nome)) {
                        videosAtivos.add(video);
                        Log.d(TAG, "🎬 Vídeo ativo: " + video.nome);
                    } else {
                        Log.d(TAG, "⏳ Vídeo inativo/expirado: " + video.nome);
                    }
                }

                if (videosAtivos.isEmpty()) {
                    Log.d(TAG, "📭 Nenhum vídeo ativo encontrado");
                    mostrarNotificacaoInfo("Nenhum vídeo ativo disponível");
                    stopSelf();
                    return;
                }

                // totalVideos counts only active files, so the progress bar's maximum matches the
                // number of baixarVideo calls that follow.
                totalVideos = videosAtivos.size();
                videosBaixados = 0;

                Log.d(TAG, "📥 Total de vídeos para baixar: " + totalVideos);
                // Shows an indeterminate bar until the first file finishes, when
                // atualizarProgresso switches it to a determinate count.
                mostrarNotificacaoProgresso();

                for (VideoInfo video : videosAtivos) {
                    // Checked between files. A cancel in the middle of a file is caught inside the
                    // read loop of baixarVideoInterno.
                    if (isCancelled) {
                        Log.d(TAG, "🛑 Download cancelado!");
                        break;
                    }
                    baixarVideo(video);
                }

                // The flag is read again because the loop can also finish normally after a cancel
                // that arrived during the last file. In that case baixarVideoInterno returned
                // early, and this branch reports the cancellation instead of completion.
                if (isCancelled) {
                    Log.d(TAG, "🛑 Download cancelado pelo usuário");
                    mostrarNotificacaoCancelado();
                } else {
                    Log.d(TAG, "✅ Download concluído: " + videosBaixados + "/" + totalVideos);
                    // The broadcast goes out before the completion notice, carrying the final
                    // counts.
                    enviarBroadcast("DOWNLOAD_CONCLUIDO");
                    mostrarNotificacaoConcluido();
                }
                stopSelf();

            } catch (Exception e) {
                Log.e(TAG, "❌ Erro no download: " + e.getMessage(), e);
                mostrarNotificacaoErro("Erro: " + e.getMessage());
                stopSelf();
            }
        }).start();
    }

    /**
     * Lists the non-trashed video and image files directly inside folderId and turns each
     * size-permitted entry into a VideoInfo. The method never throws: a non-200 status or any
     * exception is logged, and whatever list was built so far is returned, possibly empty.
     */
    private List<VideoInfo> buscarVideosDoDrive() {
        List<VideoInfo> videos = new ArrayList<>();

        HttpURLConnection conn = null;

        try {
            // The Drive query language needs the folder ID in single quotes. The image MIME types
            // are included along with video, so still images are downloaded too.
            String query = "'" + folderId + "' in parents and trashed = false and (mimeType contains 'video/' or mimeType contains 'image/')";
            // URLEncoder produces form encoding, turning spaces into '+' and quotes into %27,
            // which the query string of this endpoint accepts.
            String encodedQuery = URLEncoder.encode(query, "UTF-8");

            // The fields parameter limits each entry to the six properties read below. pageSize
            // asks for up to 1000 entries in the response.
            String urlString = "https://www.googleapis.com/drive/v3/files?" +
                    "q=" + encodedQuery +
                    "&spaces=drive" +
                    "&pageSize=1000" +
                    "&fields=files(id,name,size,mimeType,createdTime,modifiedTime)";

            Log.d(TAG, "📡 Buscando vídeos no Drive...");

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Attaches the API key and any request headers defined by GoogleApiRequestSecurity. It
            // must run before getResponseCode, because that call sends the request.
            GoogleApiRequestSecurity.apply(conn, this, API_KEY);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "📡 Código de resposta: " + responseCode);

            // The body is read only on 200. For other codes it is read through getErrorStream,
            // because getInputStream throws on error statuses.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                conn.disconnect();

                Log.d(TAG, "📡 Resposta recebida: " + response.length() + " caracteres");

                // A response without a "files" array makes getJSONArray throw, which the outer
                // catch logs, and an empty list is returned.
                JSONObject json = new JSONObject(response.toString());
                JSONArray filesArray = json.getJSONArray("files");

                Log.d(TAG, "📡 Vídeos encontrados: " + filesArray.length());

                for (int i = 0; i < filesArray.length(); i++) {
                    JSONObject file = filesArray.getJSONObject(i);

                    String id = file.getString("id");
                    String nome = file.getString("name");
                    // Drive may omit size for some entries, so a missing size becomes 0. Later
                    // code reads 0 as "unknown" and skips the exact-length check for that file.
                    long size = file.optLong("size", 0);
                    String mimeType = file.optString("mimeType", "");
                    String createdTime = file.optString("createdTime", "");
                    String modifiedTime = file.optString("modifiedTime", "");

                    // Rejected files are also removed locally by name, so a copy kept from an
                    // earlier run is dropped once it falls outside the limit.
                    if (!videoManager.isTamanhoPermitido(nome, size)) {
                        Log.w(TAG, "Arquivo rejeitado por tamanho: " + nome + " (" + size + " bytes)");
                        videoManager.removerArquivoLocal(nome);
                        continue;
                    }

                    // Uses the public uc download endpoint, not the API media endpoint, so the
                    // request in baixarVideoInterno is sent without the API key.
                    String downloadUrl = "https://drive.google.com/uc?export=download&id=" + id;

                    VideoInfo video = new VideoInfo(id, nome, downloadUrl, size, mimeType, createdTime, modifiedTime);
                    videos.add(video);

                    Log.d(TAG, "  📄 " + nome + " (" + (size / 1024 / 1024) + "MB)");
                }

            } else {
                Log.e(TAG, "❌ Erro na API do Drive: " + responseCode);

                try {
                    // getErrorStream can be null when the server sent no body. The resulting
                    // exception is caught here so the listing still returns normally.
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder errorResponse = new StringBuilder();
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                    errorReader.close();
                    Log.e(TAG, "❌ Resposta de erro: " + errorResponse.toString());
                } catch (Exception e) {
                    Log.e(TAG, "❌ Erro ao ler mensagem de erro: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao buscar vídeos: " + e.getMessage(), e);
        } finally {
            // Runs after the explicit disconnect in the success path as well. The second call is
            // wrapped so it cannot replace the result with an exception.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "❌ Erro ao desconectar: " + e.getMessage());
                }
            }
        }

        return videos;
    }

    /**
     * Guards one file so the same name is not downloaded twice at once through
     * DownloadCoordinator. A file already claimed there is skipped without changing the progress
     * count.
     */
    private void baixarVideo(VideoInfo video) {

        if (video == null || video.nome == null) {
            return;
        }

        if (!DownloadCoordinator.tentarIniciar(video.nome)) {
            Log.w(TAG, "Download já está em andamento: " + video.nome);
            return;
        }

        // finalizar sits in finally, so it runs after every tentarIniciar that returned true, even
        // when baixarVideoInterno throws.
        try {
            baixarVideoInterno(video);
        } finally {
            DownloadCoordinator.finalizar(video.nome);
        }
    }

    /**
     * Downloads one file into "<name>.download", checks its length, swaps it into place under the
     * final name and re-validates it. It increments videosBaixados and refreshes the notification
     * only when a valid final file exists. Every failure path logs and returns without throwing,
     * so the loop in iniciarDownload moves on to the next file.
     */
    private void baixarVideoInterno(VideoInfo video) {

        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;

        try {
            // Checked again here because this method is entered per file after the listing. The
            // same call in the listing filtered on the reported size only.
            if (!videoManager.isTamanhoPermitido(video.nome, video.size)) {
                Log.w(TAG, "Download rejeitado por tamanho: " + video.nome);
                return;
            }

            String nomeArquivoValidado = video.nome == null
                    ? ""
                    : video.nome.trim();

            // Rejecting path separators keeps a Drive name such as "a/b.mp4" or "..\\x" from being
            // joined into a path outside getPastaVideos(). An all-whitespace name trims to empty
            // and is rejected too.
            if (nomeArquivoValidado.isEmpty()
                    || nomeArquivoValidado.contains("/")
                    || nomeArquivoValidado.contains("\\")) {

                Log.e(
                        TAG,
                        "Nome de arquivo inválido no Google Drive: " + video.nome
                );

                return;
            }

            File arquivoFinal = new File(
                    videoManager.getPastaVideos(),
                    nomeArquivoValidado
            );

            // An existing file that already passes validation counts as done without a network
            // request, so re-running the service over the same folder only fetches missing or
            // changed files.
            if (videoManager.arquivoFinalValido(
                    nomeArquivoValidado,
                    video.size
            )) {

                Log.d(
                        TAG,
                        "⏭️ Vídeo já existe e está válido: " + video.nome
                );

                videosBaixados++;

                atualizarProgresso();

                return;
            }

            // A local file that failed validation is removed before the new transfer, so a stale
            // or partial copy cannot be taken as valid if this download fails.
            videoManager.removerArquivoLocal(
                    nomeArquivoValidado
            );

            Log.d(
                    TAG,
                    "📥 Baixando: "
                            + video.nome
                            + " ("
                            + video.size / 1024 / 1024
                            + "MB)"
            );

            URL url = new URL(video.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            // HttpURLConnection follows redirects within the same protocol but not between http
            // and https, so the manual 301/302 handling below covers that case with one extra hop.
            conn.setInstanceFollowRedirects(true);

            int responseCode = conn.getResponseCode();

            Log.d(TAG, "📡 Resposta HTTP: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {

                String newUrl = conn.getHeaderField("Location");
                conn.disconnect();

                // Without a Location header the original 3xx code is kept and rejected by the
                // non-200 check below.
                if (newUrl != null) {
                    Log.d(TAG, "🔄 Redirecionando para: " + newUrl);

                    conn = (HttpURLConnection) new URL(newUrl).openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");

                    responseCode = conn.getResponseCode();
                    Log.d(
                            TAG,
                            "📡 Resposta após redirecionamento: "
                                    + responseCode
                    );
                }
            }

            // Any final status other than 200, including a further redirect after the manual hop,
            // leaves no temporary file behind, because it has not been created yet.
            if (responseCode != HttpURLConnection.HTTP_OK) {

                Log.e(
                        TAG,
                        "❌ Erro ao baixar: "
                                + video.nome
                                + " - Código: "
                                + responseCode
                );

                try {

                    BufferedReader errorReader =
                            new BufferedReader(
                                    new InputStreamReader(
                                            conn.getErrorStream()
                                    )
                            );

                    StringBuilder errorResponse =
                            new StringBuilder();

                    String line;

                    while ((line = errorReader.readLine()) != null) {
                        errorResponse.append(line);
                    }

                    errorReader.close();

                    Log.e(
                            TAG,
                            "❌ Mensagem de erro: "
                                    + errorResponse.toString()
                    );

                } catch (Exception e) {

                    Log.e(
                            TAG,
                            "❌ Erro ao ler erro: "
                                    + e.getMessage()
                    );

                }

                return;
            }

            // Writing under a separate name means the final name only appears after a complete,
            // length-checked transfer. A half-written file is never found by arquivoFinalValido.
            File arquivoTemporario = new File(
                    videoManager.getPastaVideos(),
                    nomeArquivoValidado + ".download"
            );

            // Clears a leftover from an interrupted earlier run before the stream opens it.
            if (arquivoTemporario.exists()) {
                arquivoTemporario.delete();
            }

            input = conn.getInputStream();

            output = new FileOutputStream(arquivoTemporario);

            byte[] buffer = new byte[8192];

            int bytesRead;

            long totalBytesRead = 0;

            long lastLogTime = System.currentTimeMillis();

            while ((bytesRead = input.read(buffer)) != -1) {

                // Cancellation is checked after each read, at most one 8 KiB buffer apart. The
                // streams are closed and the partial temp file is deleted here, and the finally
                // block runs on the way out.
                if (isCancelled) {

                    Log.d(
                            TAG,
                            "🛑 Download cancelado durante o download: "
                                    + video.nome
                    );

                    output.close();

                    input.close();

                    conn.disconnect();

                    if (arquivoTemporario.exists()) {
                        arquivoTemporario.delete();
                    }

                    return;
                }

                totalBytesRead += bytesRead;

                // The limit is read again on every buffer, and the chunk that would cross it is
                // dropped before being written. A limit of 0 or less aborts on the first chunk, so
                // such a file is never stored.
                long limiteBytes =
                        videoManager.getLimiteBytes(
                                video.nome
                        );

                if (limiteBytes <= 0
                        || totalBytesRead > limiteBytes) {

                    Log.w(
                            TAG,
                            "Download interrompido por tamanho: "
                                    + video.nome
                    );

                    if (arquivoTemporario.exists()) {
                        arquivoTemporario.delete();
                    }

                    return;
                }

                // Only bytesRead bytes are written because the last read usually fills just part
                // of the buffer.
                output.write(
                        buffer,
                        0,
                        bytesRead
                );

                long currentTime =
                        System.currentTimeMillis();

                // Logging is throttled to one line per two seconds. The percentage multiplies
                // before dividing to keep integer precision, for example 13,107,200 read of
                // 52,428,800 gives 1,310,720,000 / 52,428,800 = 25.
                if (currentTime - lastLogTime > 2000) {

                    // Tamanho 0 significa tamanho desconhecido
                    int progresso = video.size > 0
                            ? (int)
                            (
                                    (totalBytesRead * 100)
                                            / video.size
                            )
                            : 0;

                    Log.d(
                            TAG,
                            "📥 Baixando: "
                                    + video.nome
                                    + " - "
                                    + totalBytesRead / 1024 / 1024
                                    + "MB / "
                                    + video.size / 1024 / 1024
                                    + "MB ("
                                    + progresso
                                    + "%)"
                    );

                    lastLogTime = currentTime;
                }

            }

            output.flush();

            // sync forces the data to storage before the rename, so after a power loss the final
            // name does not point at a file whose data was never written.
            output.getFD().sync();

            output.close();

            input.close();

            conn.disconnect();

            // When Drive reported a size, the byte count must match exactly, which catches a
            // stream that ended early. With size 0 this check is skipped and the final validation
            // is the only check.
            if (video.size > 0
                    && totalBytesRead != video.size) {

                Log.e(
                        TAG,
                        "Download incompleto: "
                                + video.nome
                                + " — esperado "
                                + video.size
                                + " bytes, recebido "
                                + totalBytesRead
                );

                if (arquivoTemporario.exists()) {
                    arquivoTemporario.delete();
                }

                return;
            }

            // The old file is deleted before renaming. If it cannot be deleted, the new copy is
            // discarded and the existing file stays.
            if (arquivoFinal.exists()
                    && !arquivoFinal.delete()) {

                Log.e(
                        TAG,
                        "Não foi possível substituir o arquivo local: "
                                + nomeArquivoValidado
                );

                if (arquivoTemporario.exists()) {
                    arquivoTemporario.delete();
                }

                return;
            }

            if (!arquivoTemporario.renameTo(arquivoFinal)) {

                Log.e(
                        TAG,
                        "Não foi possível concluir o arquivo: "
                                + nomeArquivoValidado
                );

                if (arquivoTemporario.exists()) {
                    arquivoTemporario.delete();
                }

                return;
            }

            // Validation runs again on the renamed file. A file that fails is removed, so only
            // validated files stay under the final name.
            if (!videoManager.arquivoFinalValido(
                    nomeArquivoValidado,
                    video.size
            )) {

                Log.e(
                        TAG,
                        "Arquivo baixado, mas rejeitado na validação: "
                                + nomeArquivoValidado
                );

                videoManager.removerArquivoLocal(
                        nomeArquivoValidado
                );

                return;
            }

            // Incremented only on this success path and on the skip of a valid existing file.
            // Failed files leave the count below totalVideos.
            videosBaixados++;

            Log.d(
                    TAG,
                    "✅ Vídeo baixado: "
                            + video.nome
                            + " ("
                            + totalBytesRead / 1024 / 1024
                            + "MB)"
            );

            atualizarProgresso();

        } catch (Exception e) {

            Log.e(
                    TAG,
                    "❌ Erro ao baixar vídeo: "
                            + video.nome
                            + " - "
                            + e.getMessage(),
                    e
            );

        } finally {

            // Closes whatever the early returns and the exception path left open. After the normal
            // path or a cancellation these objects may already be closed, and the close calls are
            // made again.
            try {

                if (output != null) {
                    output.close();
                }

                if (input != null) {
                    input.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

            } catch (Exception e) {

                Log.e(
                        TAG,
                        "❌ Erro ao fechar recursos: "
                                + e.getMessage()
                );

            }

        }
    }
    /**
     * Rebuilds the whole progress notification after each finished file, because a notify call
     * with the same ID replaces the earlier one. The Cancelar action is attached again each time
     * so it stays available.
     */
    private void atualizarProgresso() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent cancelIntent = new Intent(this, DriveDownloadService.class);
        cancelIntent.setAction("CANCEL_DOWNLOAD");
        // getService delivers the CANCEL_DOWNLOAD action to onStartCommand of this service.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE is
        // required when targeting Android 12 and later.
        PendingIntent cancelPending = PendingIntent.getService(
                this,
                0,
                cancelIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("📥 Baixando vídeos")
                .setContentText("Progresso: " + videosBaixados + "/" + totalVideos)
                .setProgress(totalVideos, videosBaixados, false)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Baixando " + totalVideos + " vídeos\n" +
                                "Progresso: " + videosBaixados + "/" + totalVideos + "\n" +
                                "🔴 Clique em Cancelar para interromper"));

        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancelar", cancelPending);

        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The first progress notice, shown before any file completes. Its indeterminate bar (0, 0,
     * true) is replaced by atualizarProgresso after the first file.
     */
    private void mostrarNotificacaoProgresso() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent cancelIntent = new Intent(this, DriveDownloadService.class);
        cancelIntent.setAction("CANCEL_DOWNLOAD");
        PendingIntent cancelPending = PendingIntent.getService(
                this,
                0,
                cancelIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("📥 Baixando vídeos")
                .setContentText("Iniciando download...")
                .setProgress(0, 0, true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Preparando para baixar os vídeos..."));

        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancelar", cancelPending);

        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void mostrarNotificacaoConcluido() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tapping the completion notice opens MainActivity. FLAG_ACTIVITY_NEW_TASK is needed when
        // an activity is started from outside an activity context.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // setProgress(0, 0, false) clears the bar. Because this uses ID 2, the ongoing ID 1 notice
        // is removed only by onDestroy.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("✅ Download concluído")
                .setContentText("Todos os " + totalVideos + " vídeos foram baixados!")
                .setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(false)
                .setColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // A separate ID keeps this notice from being overwritten by a later progress update.
        manager.notify(2, builder.build());
    }

    /**
     * Used both before any thread starts (missing folder) and from the worker's catch, so it can
     * run on either thread. Notification posting does not require the main thread.
     */
    private void mostrarNotificacaoErro(String mensagem) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("❌ Erro no download")
                .setContentText(mensagem)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setOngoing(false)
                .setColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        manager.notify(3, builder.build());
    }

    private void mostrarNotificacaoInfo(String mensagem) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ℹ️ DriveDownload")
                .setContentText(mensagem)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(false)
                .setColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        manager.notify(4, builder.build());
    }

    private void mostrarNotificacaoCancelado() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🛑 Download cancelado")
                .setContentText("O download foi interrompido pelo usuário")
                .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setOngoing(false)
                .setColor(ContextCompat.getColor(this, android.R.color.holo_orange_dark))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        manager.notify(5, builder.build());
    }

    private void criarCanalNotificacao() {
        // Notification channels exist only on API 26 and later. On older versions
        // NotificationCompat ignores the channel ID passed to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notices without sound. On Android 8 and later, the
            // channel's importance takes precedence over the per-notification priority set in the
            // builders.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "London Player Downloads",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Notificações de download de vídeos");
            channel.setShowBadge(false);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Calling this with an existing channel ID on every onCreate does not create a
                // duplicate channel.
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "✅ Canal de notificação criado!");
            }
        }
    }

    /**
     * Sends an implicit broadcast carrying the final counts under the extras "total" and
     * "baixados", for any receiver registered for the action.
     */
    private void enviarBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("total", totalVideos);
        intent.putExtra("baixados", videosBaixados);
        sendBroadcast(intent);
        Log.d(TAG, "📡 Broadcast enviado: " + action);
    }

    /**
     * Decides from the file name alone whether today falls in a start and end window written as
     * "_INI_<start>_FIM_<end>" with dates in dd-MM-yyyy. A name without both markers, or one whose
     * dates fail to parse, counts as active.
     */
    private boolean isVideoAtivo(String nomeArquivo) {
        try {
            if (!nomeArquivo.contains("_INI_") || !nomeArquivo.contains("_FIM_")) {
                return true;
            }

            // For "clip_INI_<start>_FIM_<end>.mp4", splitting on "_INI_" gives ["clip",
            // "<start>_FIM_<end>.mp4"], and cutting at "_FIM_" leaves "<start>".
            String[] partesIni = nomeArquivo.split("_INI_");
            if (partesIni.length < 2) return true;
            String dataInicio = partesIni[1].split("_FIM_")[0];

            String[] partesFim = nomeArquivo.split("_FIM_");
            if (partesFim.length < 2) return true;
            // Splitting on "_FIM_" gives [..., "<end>.mp4"], and cutting at the first dot leaves
            // "<end>". The dot is escaped because split takes a regular expression.
            String dataFim = partesFim[1].split("\\.")[0];

            // A new formatter per call avoids sharing SimpleDateFormat across threads. Parsed
            // dates fall at midnight in the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            Date hoje = new Date();
            Date inicio = sdf.parse(dataInicio);
            Date fim = sdf.parse(dataFim);

            // Active when the current instant is neither before the parsed start nor after the
            // parsed end.
            boolean ativo = !hoje.before(inicio) && !hoje.after(fim);

            if (!ativo) {
                Log.d(TAG, "📅 Vídeo expirado: " + nomeArquivo + " (até " + dataFim + ")");
            }

            return ativo;

        } catch (Exception e) {
            Log.e(TAG, "❌ Erro ao verificar datas do vídeo: " + e.getMessage());
            // Treating an unparsable name as active means a malformed date never blocks a
            // download.
            return true;
        }
    }

    /**
     * Holds one listed Drive entry as the listing built it. Only nome, url and size are read
     * during the download. Size 0 means Drive gave no size.
     */
    private static class VideoInfo {
        String id;
        String nome;
        String url;
        long size;
        String mimeType;
        String createdTime;
        String modifiedTime;

        VideoInfo(String id, String nome, String url, long size, String mimeType, String createdTime, String modifiedTime) {
            this.id = id;
            this.nome = nome;
            this.url = url;
            this.size = size;
            this.mimeType = mimeType;
            this.createdTime = createdTime;
            this.modifiedTime = modifiedTime;
        }
    }
}
