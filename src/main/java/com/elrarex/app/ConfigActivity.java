/*
 * Runs the TV activation screen: the user types a six-digit account code on an on-screen keypad,
 * by touch or D-pad, and the activity trades it for stored credentials before opening
 * MainActivity. Network calls run on short-lived worker threads, and each result comes back
 * through runOnUiThread to tratarStatus. tratarStatus then finalizes, resets, or schedules another
 * pollRunnable run on the main handler. The fields session, busy and destroyed are the shared
 * state: session names the only pairing whose results count, busy blocks a second request and any
 * code edits while one runs, and destroyed stops late callbacks after onDestroy. A ready status
 * saves the credentials, checks them, acknowledges to the server, then opens the player.
 */
package com.elrarex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class ConfigActivity extends AppCompatActivity {
    /**
     * Delay before each normal poll and before retrying after a failed finalization; a failed poll
     * request waits 4000 ms instead.
     */
    private static final long POLL_INTERVAL_MS = 2500L;

    private ImageView ivPairQr;
    private ImageView ivLogo;
    private TextView tvPairCode;
    private TextView tvPairExpires;
    private TextView tvActivationUrl;
    private TextView tvStatusConfig;
    private TextView tvAlerta;
    private TextView tvEsqueciCodigo;
    private Button btnNovoCodigo;

    private ElraRexPairingClient pairingClient;
    private ElraRexPairingClient.PairSession session;
    /**
     * Carries only the delayed pollRunnable posts, so onDestroy can drop every pending poll with
     * one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once in onDestroy; UI-thread callbacks coming back from worker threads check it before
     * touching views or state.
     */
    private volatile boolean destroyed = false;
    private volatile boolean busy = false;

    /**
     * Runs on the main looper whenever a poll is due. It skips when there is no session, the
     * activity is gone or a request holds busy, and after a skip nothing reschedules it until
     * another flow posts it again.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed || session == null || busy) return;
            consultarPareamento();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen capture of the window that shows the code;
        // KEEP_SCREEN_ON keeps the display awake while the user waits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ImmersiveModeManager.aplicar(this);
        setContentView(R.layout.activity_config);
        Tr.tree(this, findViewById(android.R.id.content));

        pairingClient = new ElraRexPairingClient(this);
        // Optional extra; a null, empty or whitespace-only value is ignored and the client is left
        // unchanged.
        String activationChannel = getIntent() == null ? null : getIntent().getStringExtra("activation_channel");
        if (activationChannel != null && !activationChannel.trim().isEmpty()) {
            pairingClient.setActivationChannel(activationChannel);
        }

        ivPairQr = findViewById(R.id.ivPairQr);
        ivLogo = findViewById(R.id.ivLogo);
        tvPairCode = findViewById(R.id.tvPairCode);
        tvPairExpires = findViewById(R.id.tvPairExpires);
        tvActivationUrl = findViewById(R.id.tvActivationUrl);
        if (tvActivationUrl != null) {
            tvActivationUrl.setText("");
            tvActivationUrl.setVisibility(View.GONE);
        }
        if (ivLogo != null) ivLogo.setContentDescription(tr("Símbolo"));
        tvStatusConfig = findViewById(R.id.tvStatusConfig);
        tvAlerta = findViewById(R.id.tvAlerta);
        tvEsqueciCodigo = findViewById(R.id.tvEsqueciSenha);
        btnNovoCodigo = findViewById(R.id.btnSalvar);

        View root = findViewById(R.id.activationRoot);
        if (root != null) {
            // Posted so it runs after the first layout pass, when root has a nonzero size; called
            // earlier, the method returns at its size check.
            root.post(this::ajustarLayoutResponsivo);
        }

        if (btnNovoCodigo != null) btnNovoCodigo.setOnClickListener(v -> ativarComCodigoDaConta());

        if (tvEsqueciCodigo != null) tvEsqueciCodigo.setOnClickListener(v -> mostrarAjudaCodigo());

        // A ativação inicial usa somente o código; QR, URL e validade ficam ocultos.
        if (ivPairQr != null) ivPairQr.setVisibility(View.GONE);
        if (tvActivationUrl != null) tvActivationUrl.setVisibility(View.GONE);
        if (tvPairExpires != null) tvPairExpires.setVisibility(View.GONE);
        if (tvEsqueciCodigo != null) tvEsqueciCodigo.setVisibility(View.GONE);
        if (btnNovoCodigo != null) {
            btnNovoCodigo.setVisibility(View.VISIBLE);
            btnNovoCodigo.setEnabled(true);
        }
        if (tvPairCode != null) {
            tvPairCode.setText("");
            tvPairCode.setFocusable(true);
            tvPairCode.setFocusableInTouchMode(true);
        }
        configurarTecladoAtivacao();
        hideStatus();

        // Six digit boxes mirror the entered code; a null entry, from an id with no view, is
        // skipped by both loops below.
        TextView[] lpPremiumSlots = new TextView[] {
                findViewById(R.id.lpSlot1), findViewById(R.id.lpSlot2), findViewById(R.id.lpSlot3),
                findViewById(R.id.lpSlot4), findViewById(R.id.lpSlot5), findViewById(R.id.lpSlot6)
        };
        if (tvPairCode != null) {
            tvPairCode.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Non-digits are stripped before mapping: text "123" puts 1, 2 and 3 in slots
                    // one to three and blanks slots four to six.
                    String digits = s == null ? "" : s.toString().replaceAll("\\D", "");
                    for (int i = 0; i < lpPremiumSlots.length; i++) {
                        if (lpPremiumSlots[i] != null) {
                            lpPremiumSlots[i].setText(i < digits.length() ? String.valueOf(digits.charAt(i)) : "");
                        }
                    }
                }
            });
            // Syncs the slots once with the current text, because the watcher fires only on later
            // changes.
            String initialDigits = tvPairCode.getText() == null ? "" : tvPairCode.getText().toString().replaceAll("\\D", "");
            for (int i = 0; i < lpPremiumSlots.length; i++) {
                if (lpPremiumSlots[i] != null) lpPremiumSlots[i].setText(i < initialDigits.length() ? String.valueOf(initialDigits.charAt(i)) : "");
            }
        }

        View closeActivation = findViewById(R.id.btnFecharAtivacao);
        // The close button leaves activation entirely instead of going back.
        if (closeActivation != null) closeActivation.setOnClickListener(v -> sairDaAtivacao());
    }

    /**
     * Any exception from stopService is swallowed so finishAffinity still runs and closes this
     * activity along with the activities below it that share its affinity.
     */
    private void sairDaAtivacao() {
        try { stopService(new Intent(this, WatchdogService.class)); } catch (Exception ignored) {}
        finishAffinity();
    }

    // Teclado numérico interno; não depende do teclado do sistema.
    private void configurarTecladoAtivacao() {
        int[] digitIds = new int[] {
                R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit3, R.id.btnDigit4, R.id.btnDigit5,
                R.id.btnDigit6, R.id.btnDigit7, R.id.btnDigit8, R.id.btnDigit9, R.id.btnDigit0
        };
        String[] digitValues = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
        for (int i = 0; i < digitIds.length; i++) {
            View btn = findViewById(digitIds[i]);
            String value = digitValues[i];
            // value is a new local on each pass, so each lambda captures its own digit.
            if (btn != null) btn.setOnClickListener(v -> adicionarDigitoCodigo(value));
        }
        View clear = findViewById(R.id.btnLimparCodigo);
        if (clear != null) clear.setOnClickListener(v -> limparCodigoAtivacao());
        View delete = findViewById(R.id.btnApagarCodigo);
        if (delete != null) delete.setOnClickListener(v -> apagarDigitoCodigo());
        configurarNavegacaoDpad();
        // Initial focus on digit 1 gives a D-pad remote a starting point without touching the
        // screen.
        View firstDigit = findViewById(R.id.btnDigit1);
        if (firstDigit != null) firstDigit.requestFocus();
    }

    /**
     * Arguments are id, left, right, up, down. Keys form a 3x3 grid, then a row of clear, 0 and
     * delete, then the save button. Edge moves point back at the same view so focus stops instead
     * of leaving the keypad, and up from the top row reaches the close button, e.g. up from 2 goes
     * to btnFecharAtivacao and down from it returns to 3.
     */
    private void configurarNavegacaoDpad() {
        definirNavegacaoDpad(R.id.btnDigit1, R.id.btnDigit1, R.id.btnDigit2, R.id.btnFecharAtivacao, R.id.btnDigit4);
        definirNavegacaoDpad(R.id.btnDigit2, R.id.btnDigit1, R.id.btnDigit3, R.id.btnFecharAtivacao, R.id.btnDigit5);
        definirNavegacaoDpad(R.id.btnDigit3, R.id.btnDigit2, R.id.btnFecharAtivacao, R.id.btnFecharAtivacao, R.id.btnDigit6);
        definirNavegacaoDpad(R.id.btnDigit4, R.id.btnDigit4, R.id.btnDigit5, R.id.btnDigit1, R.id.btnDigit7);
        definirNavegacaoDpad(R.id.btnDigit5, R.id.btnDigit4, R.id.btnDigit6, R.id.btnDigit2, R.id.btnDigit8);
        definirNavegacaoDpad(R.id.btnDigit6, R.id.btnDigit5, R.id.btnDigit6, R.id.btnDigit3, R.id.btnDigit9);
        definirNavegacaoDpad(R.id.btnDigit7, R.id.btnDigit7, R.id.btnDigit8, R.id.btnDigit4, R.id.btnLimparCodigo);
        definirNavegacaoDpad(R.id.btnDigit8, R.id.btnDigit7, R.id.btnDigit9, R.id.btnDigit5, R.id.btnDigit0);
        definirNavegacaoDpad(R.id.btnDigit9, R.id.btnDigit8, R.id.btnDigit9, R.id.btnDigit6, R.id.btnApagarCodigo);
        definirNavegacaoDpad(R.id.btnLimparCodigo, R.id.btnLimparCodigo, R.id.btnDigit0, R.id.btnDigit7, R.id.btnSalvar);
        definirNavegacaoDpad(R.id.btnDigit0, R.id.btnLimparCodigo, R.id.btnApagarCodigo, R.id.btnDigit8, R.id.btnSalvar);
        definirNavegacaoDpad(R.id.btnApagarCodigo, R.id.btnDigit0, R.id.btnApagarCodigo, R.id.btnDigit9, R.id.btnSalvar);
        definirNavegacaoDpad(R.id.btnSalvar, R.id.btnSalvar, R.id.btnSalvar, R.id.btnDigit0, R.id.btnSalvar);
        definirNavegacaoDpad(R.id.btnFecharAtivacao, R.id.btnDigit3, R.id.btnFecharAtivacao, R.id.btnFecharAtivacao, R.id.btnDigit3);
    }

    /**
     * Views missing from the layout are skipped; a target id given for an absent view is still set
     * as is.
     */
    private void definirNavegacaoDpad(int id, int left, int right, int up, int down) {
        View view = findViewById(id);
        if (view == null) return;
        view.setFocusable(true);
        view.setNextFocusLeftId(left);
        view.setNextFocusRightId(right);
        view.setNextFocusUpId(up);
        view.setNextFocusDownId(down);
    }

    private void adicionarDigitoCodigo(String digit) {
        // Guarded by busy so the code cannot change while a request is using it.
        if (busy || tvPairCode == null || digit == null) return;
        String current = tvPairCode.getText() == null ? "" : tvPairCode.getText().toString().replaceAll("\\D", "");
        // Caps entry at six digits: with "12345", pressing 6 gives "123456" and any further press
        // is ignored; hideStatus clears an earlier error once the user edits.
        if (current.length() >= 6) return;
        tvPairCode.setText(current + digit);
        hideStatus();
    }

    private void limparCodigoAtivacao() {
        if (busy || tvPairCode == null) return;
        tvPairCode.setText("");
        hideStatus();
    }

    private void apagarDigitoCodigo() {
        if (busy || tvPairCode == null) return;
        // Removes only the last digit; on empty text nothing changes, but the status is still
        // hidden.
        String current = tvPairCode.getText() == null ? "" : tvPairCode.getText().toString().replaceAll("\\D", "");
        if (!current.isEmpty()) {
            tvPairCode.setText(current.substring(0, current.length() - 1));
        }
        hideStatus();
    }

    /**
     * Reads the code, then on a worker thread creates a session, claims it with that code and
     * polls once, handing the result to tratarStatus on the UI thread; busy stays set from start
     * until that handoff.
     */
    private void ativarComCodigoDaConta() {
        if (busy || destroyed) return;

        String code = tvPairCode == null ? "" : tvPairCode.getText().toString().replaceAll("\\D", "");
        // Requires exactly six digits after stripping; "12 34 5" becomes "12345" and is rejected
        // with a message, without any network call.
        if (!code.matches("\\d{6}")) {
            setStatus(tr("Digite os 6 números do código de ativação."), true);
            return;
        }

        busy = true;
        // Clearing session and pending polls first means no result from an earlier session can
        // pass tratarStatus, which drops any session but the current one.
        session = null;
        handler.removeCallbacks(pollRunnable);
        if (btnNovoCodigo != null) btnNovoCodigo.setEnabled(false);
        setStatus(tr("Ativando esta TV..."), false);

        new Thread(() -> {
            try {
                // The three calls run in order; an exception in create, claim or the first poll
                // skips the rest and lands in the catch.
                ElraRexPairingClient.PairSession created = pairingClient.createSession();
                pairingClient.claimByAccountCode(created, code);
                ElraRexPairingClient.PairStatus result = pairingClient.poll(created);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // session must be set before tratarStatus runs, because it drops results whose
                    // session is not the current one.
                    session = created;
                    busy = false;
                    tratarStatus(created, result);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    busy = false;
                    session = null;
                    if (btnNovoCodigo != null) {
                        btnNovoCodigo.setEnabled(true);
                        btnNovoCodigo.setVisibility(View.VISIBLE);
                    }
                    // The exception's own message is shown when it has text; otherwise the
                    // fallback.
                    setStatus(mensagem(e, tr("Código inválido, conta indisponível ou limite de TVs atingido.")), true);
                });
            }
        }, "lp-activate-account-code").start();
    }

    /**
     * Second flow: creates a session, renders its pair URL as a 420-pixel QR, shows the formatted
     * code and a displayed address chosen by whether the activation channel equals "gerenciado"
     * ignoring case, then starts polling.
     */
    private void iniciarPareamento() {
        if (busy || destroyed) return;
        busy = true;
        session = null;
        handler.removeCallbacks(pollRunnable);
        setStatus(tr("Gerando código seguro para esta TV..."), false);
        if (btnNovoCodigo != null) btnNovoCodigo.setEnabled(false);
        // These dashes match what formatCode returns for a missing or malformed code.
        if (tvPairCode != null) tvPairCode.setText("------");
        if (tvPairExpires != null) tvPairExpires.setText("");
        if (ivPairQr != null) ivPairQr.setImageDrawable(null);

        new Thread(() -> {
            try {
                ElraRexPairingClient.PairSession created = pairingClient.createSession();
                String url = pairingClient.pairUrl(created);
                Bitmap qr = gerarQr(url, 420);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    session = created;
                    busy = false;
                    if (ivPairQr != null) ivPairQr.setImageBitmap(qr);
                    if (tvPairCode != null) tvPairCode.setText(formatCode(created.code));
                    if (tvActivationUrl != null) {
                        String visibleUrl = "gerenciado".equalsIgnoreCase(pairingClient.getActivationChannel())
                                ? "www.managed-tv.example/player/tv"
                                : "www.tv-activation.example/player/tv";
                        tvActivationUrl.setText(visibleUrl);
                        tvActivationUrl.setVisibility(View.VISIBLE);
                    }
                    if (tvPairExpires != null) tvPairExpires.setText("");
                    if (btnNovoCodigo != null) btnNovoCodigo.setVisibility(View.GONE);
                    if (tvEsqueciCodigo != null) tvEsqueciCodigo.setVisibility(View.GONE);
                    hideStatus();
                    // The first poll waits one interval; later ones are scheduled by tratarStatus
                    // or by the poll error path.
                    handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (btnNovoCodigo != null) btnNovoCodigo.setEnabled(true);
                    setStatus(mensagem(e, tr("Não foi possível gerar o código. Verifique a internet e tente novamente.")), true);
                });
            }
        }, "lp-pair-create").start();
    }

    private void consultarPareamento() {
        // Captured into a local so the result stays tied to the session it was requested for, even
        // if session changes while the request runs.
        ElraRexPairingClient.PairSession current = session;
        if (current == null || busy || destroyed) return;
        busy = true;

        new Thread(() -> {
            try {
                ElraRexPairingClient.PairStatus result = pairingClient.poll(current);
                // tratarStatus clears busy when the session is still current and picks the next
                // step.
                runOnUiThread(() -> tratarStatus(current, result));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (destroyed) return;
                    setStatus(tr("Aguardando vínculo... conexão temporariamente indisponível."), false);
                    // On a network error the session is kept and polling resumes after 4000 ms,
                    // longer than the normal interval.
                    handler.postDelayed(pollRunnable, 4000L);
                });
            }
        }, "lp-pair-poll").start();
    }

    /**
     * Dispatches on the status string: "pronto" finalizes, three final statuses reset the screen,
     * and anything else, including a null result or status, schedules another poll.
     */
    private void tratarStatus(@NonNull ElraRexPairingClient.PairSession current, @Nullable ElraRexPairingClient.PairStatus result) {
        if (destroyed || current != session) return;
        busy = false;
        // A null result or status becomes "", which falls through to the keep-polling branch.
        String status = result == null || result.status == null ? "" : result.status;

        if ("pronto".equals(status)) {
            // busy is set again so code edits and polls stay blocked while credentials are being
            // saved.
            busy = true;
            setStatus(tr("TV vinculada. Finalizando ativação..."), false);
            new Thread(() -> {
                try {
                    // Primeiro persistimos a credencial recebida e validamos.
                    // Somente depois disso confirmamos a entrega ao servidor.
                    pairingClient.saveCredentials(result);
                    // Confirms the saved credential can be read back before acknowledging; if it
                    // is missing, the throw routes to the catch below.
                    if (!ElraRexPairingClient.hasV2Credentials(ConfigActivity.this)) {
                        throw new IllegalStateException("Credencial V2 não persistida após o pareamento.");
                    }
                    try {
                        pairingClient.ack(current);
                    } catch (Exception ackError) {
                        // A credencial local já está persistida; a falha do ACK remoto é apenas registrada.
                        Log.w("ElraRexPairing", "ACK remoto falhou após a credencial local já ter sido persistida.", ackError);
                    }
                    // The player opens whether or not the ack succeeded.
                    runOnUiThread(this::abrirPlayer);
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        busy = false;
                        setStatus(mensagem(e, tr("Falha ao concluir a ativação. Tente novamente.")), true);
                        // Polling resumes on the same session, so a later "pronto" repeats the
                        // save and the check.
                        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
                    });
                }
            }, "lp-pair-ack").start();
            return;
        }

        // These statuses end the session: the code is emptied and the button re-enabled, and since
        // nothing is posted, polling stops.
        if ("expirado".equals(status) || "consumido".equals(status) || "substituido".equals(status)) {
            session = null;
            busy = false;
            hideStatus();
            if (btnNovoCodigo != null) {
                btnNovoCodigo.setEnabled(true);
                btnNovoCodigo.setVisibility(View.VISIBLE);
            }
            if (tvPairCode != null) tvPairCode.setText("");
            return;
        }

        hideStatus();
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    private void abrirPlayer() {
        if (destroyed) return;
        Intent intent = new Intent(this, MainActivity.class);
        // finish removes this screen after MainActivity starts, so back does not return to
        // activation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void hideStatus() {
        if (tvStatusConfig != null) {
            tvStatusConfig.setText("");
            tvStatusConfig.setVisibility(View.GONE);
        }
        if (tvAlerta != null) tvAlerta.setVisibility(View.GONE);
    }

    /**
     * Errors use a warm yellow, rgb(255, 220, 120), other messages white; tvAlerta is hidden
     * either way.
     */
    private void setStatus(String message, boolean error) {
        if (tvStatusConfig != null) {
            tvStatusConfig.setVisibility(View.VISIBLE);
            tvStatusConfig.setText(message);
            tvStatusConfig.setTextColor(error ? Color.rgb(255, 220, 120) : Color.WHITE);
        }
        if (tvAlerta != null) tvAlerta.setVisibility(View.GONE);
    }

    /**
     * Shows a help dialog built in code; OK only dismisses it.
     */
    private void mostrarAjudaCodigo() {
        TextView help = new TextView(this);
        help.setText(tr("Digite o código de 6 dígitos fornecido para sua conta. Cada TV será registrada individualmente no painel."));
        help.setTextSize(17f);
        help.setTextColor(Color.DKGRAY);
        help.setGravity(Gravity.CENTER);
        help.setPadding(32, 24, 32, 24);
        new AlertDialog.Builder(this)
                .setTitle(tr("Esqueci meu código?"))
                .setView(help)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * scale is fixed at 1, so this resets any scale or vertical offset on the content, then sets
     * padding and QR size from the measured root size.
     */
    private void ajustarLayoutResponsivo() {
        View root = findViewById(R.id.activationRoot);
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        int width = root.getWidth();
        int height = root.getHeight();
        float scale = 1f;

        View content = findViewById(R.id.activationContent);
        if (content != null) {
            content.setScaleX(scale);
            content.setScaleY(scale);
            content.setTranslationY(0f);
        }

        // Each padding is a screen fraction clamped to a dp range; at 1920x1080 px and density 2,
        // horizontal is min(56, 58) = 56 and vertical is max(16, min(28, 19)) = 19.
        int horizontalPadding = Math.max(dp(16), Math.min(dp(28), Math.round(width * 0.030f)));
        int verticalPadding = Math.max(dp(8), Math.min(dp(14), Math.round(height * 0.018f)));
        root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // Same clamp for the QR: at 1920x1080 px and density 2, min(360, min(384, 281)) = 281,
        // then max(260, 281) = 281 px.
        int qrSize = Math.min(dp(180), Math.min(Math.round(width * 0.200f), Math.round(height * 0.260f)));
        qrSize = Math.max(dp(130), qrSize);
        aplicarTamanho(ivPairQr, qrSize, qrSize);
    }

    /**
     * Expects the view to already have layout params, which views inflated from a layout do.
     */
    private void aplicarTamanho(View view, int width, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, dp(16) is 24.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Encodes with error correction level M and a one-module margin, then copies the matrix
     * row-major into a size-by-size ARGB bitmap; size 420 needs 176400 ints, index y*size+x.
     * Encoding errors surface as WriterException.
     */
    private static Bitmap gerarQr(String text, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int offset = y * size;
            for (int x = 0; x < size; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    private String activationUrl() {
        String base = "https://www.tv-activation.example";
        // Drops a trailing slash before the path is appended, so the result never has a double
        // slash there.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/player/ativar/";
    }

    private String displayActivationUrl(String raw) {
        if (raw == null) return "";
        return raw.replaceFirst("^https?://", "");
    }

    private static String formatCode(String code) {
        // "123456" becomes "123  456" with two spaces; null or anything other than exactly six
        // digits gives "------".
        if (code == null || !code.matches("\\d{6}")) return "------";
        return code.substring(0, 3) + "  " + code.substring(3);
    }

    /**
     * A null or blank message returns the fallback unchanged; otherwise the trimmed message is
     * passed through tr.
     */
    private String mensagem(Exception e, String fallback) {
        String raw = e == null ? null : e.getMessage();
        return raw == null || raw.trim().isEmpty() ? fallback : tr(raw.trim());
    }

    private String tr(String text) {
        return Tr.t(this, text);
    }

    @Override
    protected void onDestroy() {
        // Set before clearing: lambdas posted with runOnUiThread do not go through this handler
        // and cannot be removed here, so they rely on the flag, while
        // removeCallbacksAndMessages(null) drops every pending poll.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume.
        ImmersiveModeManager.aplicar(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Also reapplied each time the window regains focus, for example after the help dialog
        // closes.
        if (hasFocus) ImmersiveModeManager.aplicar(this);
    }
}
