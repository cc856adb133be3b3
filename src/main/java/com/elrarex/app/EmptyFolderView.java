/*
 * Shows a full-screen placeholder over a given container when no content is published, with a live
 * clock, the date and waiting messages. show builds the view once, attaches it to the container
 * and starts a one-second tick on the main thread that rewrites the time and date labels. hide
 * stops the tick and only hides the view. destroy also detaches the view and drops the labels, so
 * a later show builds a new one.
 */
package com.elrarex.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EmptyFolderView {
    private final Activity activity;
    private final ViewGroup root;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView tvHora;
    private TextView tvData;
    private LinearLayout overlay;

    /**
     * Refreshes the labels and reposts itself every 1000 ms; the loop stops only when a caller
     * removes it from the handler.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            atualizarRelogio();
            handler.postDelayed(this, 1000);
        }
    };

    public EmptyFolderView(Activity activity, ViewGroup root) {
        // Both arguments are required, so a null one fails at construction rather than on the
        // first show.
        if (activity == null || root == null) {
            throw new IllegalArgumentException("Activity e área principal são obrigatórias.");
        }

        this.activity = activity;
        this.root = root;
    }

    public void show() {
        // Não exibe a tela quando a Activity está finalizando ou já foi destruída.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // The view is built and added only once; later calls reuse it.
        if (overlay == null) {
            overlay = criarTela();
            root.addView(
                    overlay,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
        }

        overlay.setVisibility(View.VISIBLE);
        // Raises the overlay above the container's other children, including any added after it.
        overlay.bringToFront();

        // Removing the callback before running it keeps a single tick loop when show is called
        // while already visible. run updates the labels at once and schedules the next tick.
        handler.removeCallbacks(clockTick);
        clockTick.run();
    }

    public void hide() {
        handler.removeCallbacks(clockTick);

        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    public void destroy() {
        handler.removeCallbacks(clockTick);

        if (overlay != null) {
            // With the labels nulled below, atualizarRelogio returns early, and the next show
            // creates and attaches a fresh view.
            root.removeView(overlay);
            overlay = null;
        }

        tvHora = null;
        tvData = null;
    }

    private LinearLayout criarTela() {
        int pad = dp(44);

        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setPadding(pad, pad, pad, pad);
        wrapper.setBackgroundColor(Color.rgb(10, 24, 46));
        // Being clickable and focusable, the backdrop takes touches and focus instead of the views
        // beneath it.
        wrapper.setClickable(true);
        wrapper.setFocusable(true);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(52), dp(38), dp(52), dp(36));

        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.argb(235, 16, 37, 68));
        cardBackground.setCornerRadius(dp(22));
        cardBackground.setStroke(dp(1), Color.argb(90, 255, 255, 255));
        card.setBackground(cardBackground);

        // Card width is the screen width less 80 dp, capped at 820 dp: at density 1, a 1920 px
        // screen gives 820 px and a 720 px screen gives 640 px.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(80), dp(820)),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo_london_transparente);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setContentDescription("ElraRex");

        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(150), dp(78));
        logoParams.bottomMargin = dp(18);
        card.addView(logo, logoParams);

        // The "--:--" placeholder shows only until the first clock update.
        tvHora = criarTexto("--:--", 66, Color.WHITE, Typeface.BOLD);
        card.addView(tvHora);

        tvData = criarTexto("", 20, Color.rgb(210, 218, 230), Typeface.NORMAL);
        card.addView(tvData, paramsTexto(dp(2), dp(26)));

        View divider = new View(activity);
        divider.setBackgroundColor(Color.argb(70, 255, 255, 255));

        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(1)
                );

        dividerParams.bottomMargin = dp(24);
        card.addView(divider, dividerParams);

        TextView title = criarTexto(
                Tr.t(activity, "Programação sem conteúdo publicado"),
                26,
                Color.WHITE,
                Typeface.BOLD
        );
        card.addView(title);

        TextView description = criarTexto(
                Tr.t(
                        activity,
                        "Adicione conteúdo à Playlist e publique a programação pelo painel."
                ),
                18,
                Color.rgb(210, 218, 230),
                Typeface.NORMAL
        );

        card.addView(description, paramsTexto(dp(10), dp(18)));

        TextView aguardando = criarTexto(
                Tr.t(activity, "Aguardando atualização automática..."),
                16,
                Color.rgb(255, 202, 91),
                Typeface.BOLD
        );
        card.addView(aguardando);

        TextView app = criarTexto(
                "ElraRex",
                14,
                Color.rgb(155, 171, 194),
                Typeface.NORMAL
        );
        card.addView(app, paramsTexto(dp(22), 0));

        wrapper.addView(card, cardParams);
        // Fills in the time and date at once, so the view is correct even before the first tick.
        atualizarRelogio();
        return wrapper;
    }

    /**
     * Returns early when the view has not been built or was destroyed. New formatters are created
     * on every tick; the time uses the device default locale, while the date uses
     * Tr.locale(activity).
     */
    private void atualizarRelogio() {
        if (tvHora == null || tvData == null) {
            return;
        }

        Date now = new Date();
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat dateFormat;
        // For "pt", a fixed weekday-day-month pattern with a literal "de" is used. Other languages
        // get the platform's best pattern for the skeleton "EEEEddMMMM", which orders those fields
        // as that locale expects.
        if ("pt".equals(Tr.lang(activity))) {
            dateFormat = new SimpleDateFormat("EEEE, dd 'de' MMMM", Tr.locale(activity));
        } else {
            dateFormat = new SimpleDateFormat(
                    DateFormat.getBestDateTimePattern(
                            Tr.locale(activity),
                            "EEEEddMMMM"
                    ),
                    Tr.locale(activity)
            );
        }

        tvHora.setText(hourFormat.format(now));

        String date = dateFormat.format(now);
        // Capitalises only the first character, so a lower-case weekday such as "segunda-feira"
        // starts with a capital.
        if (!date.isEmpty()) {
            date = Character.toUpperCase(date.charAt(0)) + date.substring(1);
        }

        tvData.setText(date);
    }

    private TextView criarTexto(String text, int sp, int color, int style) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        // The one-argument setTextSize uses scaled pixels, so the size follows the user's
        // font-scale setting.
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.create("sans-serif", style));
        textView.setGravity(Gravity.CENTER);
        textView.setLineSpacing(0, 1.15f);
        return textView;
    }

    /**
     * Full-width, wrap-height params with top and bottom margins in pixels.
     */
    private LinearLayout.LayoutParams paramsTexto(int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * Rounds dp to pixels for the current density: 44 at density 2 gives 88.
     */
    private int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
