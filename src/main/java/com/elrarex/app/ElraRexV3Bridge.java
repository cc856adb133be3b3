/*
 * Polls a lab command API in the background and carries two kinds of reserved commands through a
 * stage machine stored in SharedPreferences, so work resumes after a restart. pollInBackground
 * gates each attempt on an origin file, a 30-second throttle and a running flag. A worker thread
 * then checks identity and OTA, resumes any stored command, fetches pending commands and starts at
 * most one of each kind. Lifecycle probes go receive then ack with no local action. Identify
 * commands go receive, effect_ready, effect_started, effect_completed, then ack, invoking the
 * registered IdentifyListener between effect_started and effect_completed. Each stage is committed
 * synchronously before the network call or side effect that depends on it.
 */
package com.elrarex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElraRexV3Bridge {
  private static final String TAG = "LondonPlayerV3";
  private static final String PREFS = "ElraRexConfig";
  private static final String KEY_LIFECYCLE_ID = "v3_lifecycle_probe_command_id";
  private static final String KEY_LIFECYCLE_STAGE = "v3_lifecycle_probe_stage";
  private static final String KEY_IDENTIFY_ID = "v3_identify_command_id";
  private static final String KEY_IDENTIFY_STAGE = "v3_identify_stage";
  private static final String KEY_IDENTIFY_PAYLOAD = "v3_identify_payload_json";
  private static final String KEY_IDENTIFY_RESULT = "v3_identify_result_json";
  private static final String IDENTIFY_STAGE_RECEIVE = "receive";
  private static final String IDENTIFY_STAGE_EFFECT_READY = "effect_ready";
  private static final String IDENTIFY_STAGE_EFFECT_STARTED = "effect_started";
  private static final String IDENTIFY_STAGE_EFFECT_COMPLETED = "effect_completed";
  private static final String STAGE_RECEIVE = "receive";
  private static final String STAGE_ACK = "ack";
  /**
   * Commands with ids below this are never picked up. A stored id below it counts as no command in
   * progress, and an absent key reads as 0, so a fresh install is idle.
   */
  private static final long RESERVED_COMMAND_MIN_ID = 8_900_000_000L;
  /**
   * Measured from the start of the previous attempt, not its end.
   */
  private static final long MIN_INTERVAL_MS = 30_000L;

  /**
   * onCompleted persists the result and continues to ACK on a new thread. onFailed only clears the
   * in-flight flag and leaves the stage at effect_started, so the command is neither re-run nor
   * acknowledged.
   */
  public interface IdentifyCompletion {
    void onCompleted(JSONObject result);
    void onFailed(String reason);
  }

  // Player-side domain effect hook. The listener must never run ACK code directly;
  // V3 owns receive/ACK around this hook.
  public interface IdentifyListener {
    void onIdentify(long commandId, JSONObject payload, IdentifyCompletion completion);
  }

  private static volatile IdentifyListener identifyListener;
  /**
   * Set after the effect_started commit and cleared when the completion thread ends, on onFailed,
   * or when the listener throws. It is not persisted; after a restart the stored effect_started
   * stage already stops re-execution.
   */
  private static volatile boolean identifyCallbackInFlight;
  private static volatile boolean running;
  /**
   * Read and written by the caller thread for throttling; also set when the attempt is later
   * skipped for a missing token.
   */
  private static volatile long lastAttemptAt;

  private ElraRexV3Bridge() {}

  public static void setIdentifyListener(IdentifyListener listener) {
    identifyListener = listener;
  }

  /**
   * Returns silently on a null context, an empty origin, a poll already running, or an interval
   * under 30 s. Example: last attempt at 100000 ms and a call at 120000 ms gives 20000 < 30000, so
   * it is skipped.
   */
  public static void pollInBackground(Context context) {
    if (context == null) {
      return;
    }
    // The application context is captured so the worker thread does not keep the passed context.
    final Context appContext = context.getApplicationContext();
    final String origin = labOrigin(appContext);
    if (origin.isEmpty()) {
      return;
    }
    final long now = System.currentTimeMillis();
    if (running || (now - lastAttemptAt) < MIN_INTERVAL_MS) {
      return;
    }
    lastAttemptAt = now;
    running = true;
    new Thread(() -> {
      try {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing or blank token skips the whole poll, but the throttle timestamp was already
        // updated.
        String token = prefs.getString("player_token", "");
        if (token == null || token.trim().isEmpty()) {
          Log.d(TAG, "V3 lab ignorado: Player sem token.");
          return;
        }
        token = token.trim();
        logIdentity(origin, token);
        // The OTA response is only logged; its body is never parsed.
        HttpResult ota = request(origin + "/api/v3/player/system/ota-isolated", token, "GET");
        Log.i(TAG, "V3 OTA check HTTP=" + ota.status + " bytes=" + ota.body.length());
        final boolean lifecycleProbeEnabled = lifecycleLabEnabled(appContext);
        final boolean identifyExactOnceEnabled = identifyLabEnabled(appContext);
        // Interrupted commands are resumed before the command list is fetched, so a half-finished
        // command advances before any new one is considered.
        if (lifecycleProbeEnabled) {
          resumeLifecycleIfNeeded(origin, token, prefs);
        }
        if (identifyExactOnceEnabled) {
          resumeIdentifyIfNeeded(origin, token, prefs);
        }
        HttpResult commands = request(origin + "/api/v3/player/commands/isolated", token, "GET");
        Log.i(TAG, "V3 command poll HTTP=" + commands.status + " bytes=" + commands.body.length());
        // A new command starts only on HTTP 200 and only when no command of that kind is stored.
        if (lifecycleProbeEnabled && commands.status == HttpURLConnection.HTTP_OK && lifecycleIdle(prefs)) {
          startOneLifecycleProbe(origin, token, prefs, commands.body);
        }
        if (identifyExactOnceEnabled && commands.status == HttpURLConnection.HTTP_OK && identifyIdle(prefs)) {
          startOneIdentify(origin, token, prefs, commands.body);
        }
      } catch (Exception e) {
        // Any failure, including malformed JSON from the start methods, ends this attempt; stored
        // stages stay as committed, so the next poll resumes them.
        Log.d(TAG, "V3 lab indisponível: " + safe(e));
      } finally {
        // Runs on every exit path, including the missing-token return, so later polls are not
        // blocked forever.
        running = false;
      }
    }, "lp-v3-lab").start();
  }

  /**
   * Best effort: the tenant and device are logged only when both are positive, and every error is
   * swallowed so the poll continues.
   */
  private static void logIdentity(String origin, String token) {
    try {
      HttpResult response = request(origin + "/api/v3/player/auth/check", token, "GET");
      if (response.status != HttpURLConnection.HTTP_OK) {
        Log.i(TAG, "V3 identity HTTP=" + response.status);
        return;
      }
      JSONObject body = new JSONObject(response.body);
      JSONObject data = body.optJSONObject("data");
      if (data == null) return;
      long tenant = data.optLong("tenant_id", 0L);
      long device = data.optLong("device_id", 0L);
      if (tenant > 0L && device > 0L) {
        Log.i(TAG, "V3 identity HTTP=200 tenant_id=" + tenant + " device_id=" + device);
      }
    } catch (Exception e) {
      Log.d(TAG, "V3 identity indisponível: " + safe(e));
    }
  }

  /**
   * Idle when the stored id is below the reserved minimum or the stage is empty.
   */
  private static boolean lifecycleIdle(SharedPreferences prefs) {
    return prefs.getLong(KEY_LIFECYCLE_ID, 0L) < RESERVED_COMMAND_MIN_ID
        || prefs.getString(KEY_LIFECYCLE_STAGE, "").isEmpty();
  }

  private static boolean identifyIdle(SharedPreferences prefs) {
    return prefs.getLong(KEY_IDENTIFY_ID, 0L) < RESERVED_COMMAND_MIN_ID
        || prefs.getString(KEY_IDENTIFY_STAGE, "").isEmpty();
  }

  /**
   * Takes the first entry in array order with a reserved id, type identify and status pendente. A
   * missing payload becomes an empty object, and a malformed body throws to the poll loop.
   */
  private static void startOneIdentify(String origin, String token, SharedPreferences prefs, String body)
      throws Exception {
    JSONObject root = new JSONObject(body);
    JSONArray commands = root.optJSONArray("data");
    if (commands == null) return;
    for (int index = 0; index < commands.length(); index++) {
      JSONObject command = commands.optJSONObject(index);
      if (command == null) continue;
      long id = command.optLong("id", 0L);
      String type = command.optString("command", "");
      String status = command.optString("status", "");
      JSONObject payload = command.optJSONObject("payload");
      if (payload == null) payload = new JSONObject();
      if (id >= RESERVED_COMMAND_MIN_ID && "identify".equals(type) && "pendente".equals(status)) {
        if (!persistIdentify(prefs, id, IDENTIFY_STAGE_RECEIVE, payload.toString(), "")) {
          // Durability before network: never send receive until local stage was committed.
          Log.w(TAG, "V3 identify local RECEIVE commit failed id=" + id);
          return;
        }
        // With the stage at receive, this call sends the receive POST right away.
        resumeIdentifyIfNeeded(origin, token, prefs);
        return;
      }
    }
  }

  /**
   * Moves through as many stages as possible in one call: receive falls into effect_ready, which
   * hands off to the listener. effect_completed is reached on the completion thread, which calls
   * back here.
   */
  private static void resumeIdentifyIfNeeded(
      final String origin, final String token, final SharedPreferences prefs)
      throws Exception {
    long commandId = prefs.getLong(KEY_IDENTIFY_ID, 0L);
    String stage = prefs.getString(KEY_IDENTIFY_STAGE, "");
    if (commandId < RESERVED_COMMAND_MIN_ID || stage == null || stage.isEmpty()) {
      return;
    }
    if (IDENTIFY_STAGE_RECEIVE.equals(stage)) {
      // A non-200 reply leaves the stage at receive, so the receive POST is simply repeated on the
      // next poll.
      HttpResult receive = request(
          commandURL(origin, commandId, STAGE_RECEIVE), token, "POST");
      Log.i(TAG, "V3 identify receive HTTP=" + receive.status + " id=" + commandId);
      if (receive.status != HttpURLConnection.HTTP_OK) return;
      // Payload and result are carried over unchanged, because persistIdentify rewrites all four
      // keys.
      String payload = prefs.getString(KEY_IDENTIFY_PAYLOAD, "{}");
      String completed = prefs.getString(KEY_IDENTIFY_RESULT, "");
      stage = IDENTIFY_STAGE_EFFECT_READY;
      if (!persistIdentify(prefs, commandId, stage, payload, completed)) {
        Log.w(TAG, "V3 identify EFFECT_READY commit failed id=" + commandId);
        return;
      }
    }
    if (IDENTIFY_STAGE_EFFECT_STARTED.equals(stage)) {
      // This state is terminal locally: the durable marker is written immediately before the
      // side effect begins, so its outcome is unknown here. Neither re-run nor ACK; keep the
      // marker and stop.
      Log.e(TAG, "V3 identify UNCERTAIN id=" + commandId + " effect_started persisted; no re-execution/no ACK.");
      return;
    }
    // With no listener or a callback already in flight, the stage stays effect_ready and the next
    // poll tries again.
    if (IDENTIFY_STAGE_EFFECT_READY.equals(stage)) {
      final IdentifyListener listener = identifyListener;
      if (listener == null || identifyCallbackInFlight) {
        // Without a registered hook the side effect cannot run; do not fabricate success
        // or mark a started effect.
        return;
      }
      String payloadText = prefs.getString(KEY_IDENTIFY_PAYLOAD, "{}");
      JSONObject payload;
      try {
        // An unreadable stored payload falls back to an empty object instead of failing the
        // command.
        payload = new JSONObject(payloadText == null ? "{}" : payloadText);
      } catch (Exception ignored) {
        payload = new JSONObject();
      }
      // Commit the explicit before-marker synchronously. If this write fails, no side effect
      // starts.
      if (!persistIdentify(prefs, commandId, IDENTIFY_STAGE_EFFECT_STARTED, payload.toString(),
          prefs.getString(KEY_IDENTIFY_RESULT, ""))) {
        Log.w(TAG, "V3 identify EFFECT_STARTED commit failed id=" + commandId);
        return;
      }
      // Set before the call, so a listener that completes synchronously still reaches the finally
      // block that clears it.
      identifyCallbackInFlight = true;
      try {
        // The listener may call the completion from any thread.
        listener.onIdentify(commandId, payload, new IdentifyCompletion() {
          @Override
          public void onCompleted(JSONObject result) {
            // Durability/network work runs on its own thread, off the caller's thread.
            new Thread(() -> {
              try {
                JSONObject completedResult = result == null ? new JSONObject() : result;
                // The payload is read back from preferences so the completed record keeps the same
                // payload.
                String payloadSnapshot = prefs.getString(KEY_IDENTIFY_PAYLOAD, "{}");
                if (persistIdentify(prefs, commandId, IDENTIFY_STAGE_EFFECT_COMPLETED,
                    payloadSnapshot, completedResult.toString())) {
                  Log.i(TAG, "V3 identify side effect completed id=" + commandId);
                  // Continue immediately only after this terminal fact is durable.
                  resumeIdentifyIfNeeded(origin, token, prefs);
                } else {
                  Log.e(TAG, "V3 identify completed locally but durable completion commit failed id="
                      + commandId + "; no ACK.");
                }
              } catch (Exception e) {
                Log.e(TAG, "V3 identify post-effect persistence/ACK failed id=" + commandId
                    + " " + safe(e));
              } finally {
                // Cleared only after the ACK attempt finishes.
                identifyCallbackInFlight = false;
              }
            }, "lp-v3-identify-complete").start();
          }

          @Override
          public void onFailed(String reason) {
            // The stage is left at effect_started, which later polls treat as terminal.
            identifyCallbackInFlight = false;
            Log.e(TAG, "V3 identify effect callback failed id=" + commandId
                + " reason=" + (reason == null ? "unknown" : reason)
                + "; fail-closed/no re-execution/no ACK.");
          }
        });
      } catch (Exception e) {
        identifyCallbackInFlight = false;
        Log.e(TAG, "V3 identify listener threw id=" + commandId
            + "; fail-closed/no re-execution/no ACK. " + safe(e));
      }
      // The ACK is sent from the completion thread, not from this call.
      return;
    }
    if (IDENTIFY_STAGE_EFFECT_COMPLETED.equals(stage)) {
      // A non-200 reply keeps effect_completed, so later polls resend only the ACK and never
      // repeat the effect.
      HttpResult ack = request(commandURL(origin, commandId, STAGE_ACK), token, "POST");
      Log.i(TAG, "V3 identify ACK HTTP=" + ack.status + " id=" + commandId);
      if (ack.status == HttpURLConnection.HTTP_OK) {
        // If the clear fails, effect_completed remains and the ACK is sent again on a later poll.
        if (clearIdentify(prefs)) {
          Log.i(TAG, "V3 identify exactly-once completed id=" + commandId + " effect_reexecuted=false");
        } else {
          Log.w(TAG, "V3 identify ACK HTTP=200 but local clear commit failed id=" + commandId);
        }
      }
    }
  }

  /**
   * Uses the same selection as startOneIdentify but matches lifecycle_probe and stores no payload.
   */
  private static void startOneLifecycleProbe(String origin, String token, SharedPreferences prefs, String body)
      throws Exception {
    JSONObject root = new JSONObject(body);
    JSONArray commands = root.optJSONArray("data");
    if (commands == null) return;
    for (int index = 0; index < commands.length(); index++) {
      JSONObject command = commands.optJSONObject(index);
      if (command == null) continue;
      long id = command.optLong("id", 0L);
      String type = command.optString("command", "");
      String status = command.optString("status", "");
      if (id >= RESERVED_COMMAND_MIN_ID && "lifecycle_probe".equals(type) && "pendente".equals(status)) {
        if (!persistLifecycle(prefs, id, STAGE_RECEIVE)) {
          Log.w(TAG, "V3 lifecycle probe local RECEIVE stage commit failed id=" + id);
          return;
        }
        resumeLifecycleIfNeeded(origin, token, prefs);
        return;
      }
    }
  }

  /**
   * Receive then ack with no local action. Each network step repeats on later polls until it
   * returns 200.
   */
  private static void resumeLifecycleIfNeeded(String origin, String token, SharedPreferences prefs)
      throws Exception {
    long commandId = prefs.getLong(KEY_LIFECYCLE_ID, 0L);
    String stage = prefs.getString(KEY_LIFECYCLE_STAGE, "");
    if (commandId < RESERVED_COMMAND_MIN_ID || stage == null || stage.isEmpty()) {
      return;
    }
    if (STAGE_RECEIVE.equals(stage)) {
      HttpResult receive = request(
          commandURL(origin, commandId, STAGE_RECEIVE), token, "POST");
      Log.i(TAG, "V3 lifecycle probe receive HTTP=" + receive.status + " id=" + commandId);
      if (receive.status != HttpURLConnection.HTTP_OK) return;
      if (!persistLifecycle(prefs, commandId, STAGE_ACK)) {
        // Never acknowledge before the local stage transition is committed.
        Log.w(TAG, "V3 lifecycle probe receive HTTP=200 but ACK stage commit failed id=" + commandId);
        return;
      }
      stage = STAGE_ACK;
    }
    if (STAGE_ACK.equals(stage)) {
      HttpResult ack = request(
          commandURL(origin, commandId, STAGE_ACK), token, "POST");
      Log.i(TAG, "V3 lifecycle probe ack HTTP=" + ack.status + " id=" + commandId);
      // A non-200 reply keeps the ack stage, so the next poll retries the ACK.
      if (ack.status == HttpURLConnection.HTTP_OK) {
        if (clearLifecycle(prefs)) {
          Log.i(TAG, "V3 lifecycle probe completed id=" + commandId + " action_executed=false");
        } else {
          Log.w(TAG, "V3 lifecycle probe ack HTTP=200 but local state clear commit failed id="
              + commandId);
        }
      }
    }
  }

  /**
   * Example: id 8900000001 with stage ack gives origin +
   * "/api/v3/player/commands/isolated/8900000001/ack".
   */
  private static String commandURL(String origin, long id, String stage) {
    return origin + "/api/v3/player/commands/isolated/" + id + "/" + stage;
  }

  /**
   * commit is synchronous and returns false when the write fails; callers stop before any network
   * step in that case.
   */
  private static boolean persistLifecycle(SharedPreferences prefs, long id, String stage) {
    return prefs.edit()
        .putLong(KEY_LIFECYCLE_ID, id)
        .putString(KEY_LIFECYCLE_STAGE, stage)
        .commit();
  }

  private static boolean clearLifecycle(SharedPreferences prefs) {
    return prefs.edit()
        .remove(KEY_LIFECYCLE_ID)
        .remove(KEY_LIFECYCLE_STAGE)
        .commit();
  }

  /**
   * Nulls are normalized so later reads never see a null stage, payload or result.
   */
  private static boolean persistIdentify(SharedPreferences prefs, long id, String stage,
      String payload, String result) {
    return prefs.edit()
        .putLong(KEY_IDENTIFY_ID, id)
        .putString(KEY_IDENTIFY_STAGE, stage == null ? "" : stage)
        .putString(KEY_IDENTIFY_PAYLOAD, payload == null ? "{}" : payload)
        .putString(KEY_IDENTIFY_RESULT, result == null ? "" : result)
        .commit();
  }

  private static boolean clearIdentify(SharedPreferences prefs) {
    return prefs.edit()
        .remove(KEY_IDENTIFY_ID)
        .remove(KEY_IDENTIFY_STAGE)
        .remove(KEY_IDENTIFY_PAYLOAD)
        .remove(KEY_IDENTIFY_RESULT)
        .commit();
  }

  /**
   * Uses 8-second connect and read timeouts with a bearer token. A POST sends a zero-length body.
   * Statuses 200 to 399 read the input stream and others the error stream. Connection errors
   * propagate as exceptions, and the connection is always disconnected.
   */
  private static HttpResult request(String url, String token, String method) throws Exception {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("X-ElraRex-Lab", "4.9C6B");
      if ("POST".equals(method)) {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(0);
      }
      int status = connection.getResponseCode();
      String body = readBody(status >= 200 && status < 400
          ? connection.getInputStream()
          : connection.getErrorStream());
      return new HttpResult(status, body);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static String labOrigin(Context context) {
    try {
      File directory = context.getExternalFilesDir(null);
      if (directory == null) return "";
      File controlFile = new File(directory, "v3-lab-origin.txt");
      if (!controlFile.isFile()) return "";
      try (BufferedReader reader = new BufferedReader(new FileReader(controlFile))) {
        String value = reader.readLine();
        if (value == null) return "";
        value = value.trim();
        if (!value.startsWith("https://")) {
          Log.w(TAG, "V3 lab origin rejeitada: somente HTTPS.");
          return "";
        }
        // Example: a value ending in "///" loses all three slashes before the comparison.
        while (value.endsWith("/")) {
          value = value.substring(0, value.length() - 1);
        }
        // The player token belongs to the panel, so only the panel's own origin may receive it.
        if (!value.equals("https://www.player-panel.example")) {
          Log.w(TAG, "V3 lab origin rejeitada: somente a origem do painel.");
          return "";
        }
        return value;
      }
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Enabled only when the trimmed first line equals the exact marker; a missing file, no external
   * storage or a read error gives false.
   */
  private static boolean lifecycleLabEnabled(Context context) {
    try {
      File directory = context.getExternalFilesDir(null);
      if (directory == null) return false;
      File controlFile = new File(directory, "v3-command-lifecycle-lab.txt");
      if (!controlFile.isFile()) return false;
      try (BufferedReader reader = new BufferedReader(new FileReader(controlFile))) {
        String value = reader.readLine();
        return "ALLOW_LIFECYCLE_PROBE_V1".equals(value == null ? "" : value.trim());
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Follows the same rules as lifecycleLabEnabled with its own file and marker.
   */
  private static boolean identifyLabEnabled(Context context) {
    try {
      File directory = context.getExternalFilesDir(null);
      if (directory == null) return false;
      File controlFile = new File(directory, "v3-identify-exactly-once-lab.txt");
      if (!controlFile.isFile()) return false;
      try (BufferedReader reader = new BufferedReader(new FileReader(controlFile))) {
        String value = reader.readLine();
        return "ALLOW_IDENTIFY_EXACTLY_ONCE_V1".equals(value == null ? "" : value.trim());
      }
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Lines are joined without separators. The cap is checked before each append, so the result can
   * pass 131072 characters by up to one line: at 131000 characters, a whole 500-character line is
   * still added.
   */
  private static String readBody(InputStream stream) throws Exception {
    if (stream == null) return "";
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null && builder.length() < 128 * 1024) {
        builder.append(line);
      }
    }
    return builder.toString();
  }

  /**
   * Line breaks are replaced so each log entry stays on one line; with no message the class simple
   * name is used.
   */
  private static String safe(Exception e) {
    String message = e.getMessage();
    return message == null ? e.getClass().getSimpleName() : message.replace('\n', ' ').replace('\r', ' ');
  }

  /**
   * body is never null, so callers can call length() on it directly.
   */
  private static final class HttpResult {
    final int status;
    final String body;
    HttpResult(int status, String body) {
      this.status = status;
      this.body = body == null ? "" : body;
    }
  }
}
