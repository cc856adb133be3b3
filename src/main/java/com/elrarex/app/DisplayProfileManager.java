/*
 * Fits a frame holding a video player and an image view inside its parent according to a
 * DisplayProfile, and measures the screen for automatic profiles. apply stores the profile as
 * currentProfile and runs applyInternal. applyInternal sizes the frame from the content aspect
 * ratio and rotation, gives both children that size, rotates the frame about its centre and
 * translates it to the parent's centre. The fit mode then sets the player's resize mode and, for
 * the image, a scale matrix computed after layout. A layout listener on the parent re-applies
 * currentProfile whenever the parent's size changes.
 */
package com.elrarex.app;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;

/**
 * Aplica o Perfil de Exibição com hierarquia única:
 *
 * 1. Frame centralizado no parent;
 * 2. rotação máxima de 90°, 180° ou 270°;
 * 3. correção automática desligada;
 * 4. Ajustar/Preencher/Esticar no conteúdo interno.
 */
public final class DisplayProfileManager {

    /**
     * Raw screen measurements returned by detect. toJson leaves out non-positive sizes and, if a
     * put throws, returns whatever was added before the failure.
     */
    public static final class Detection {
        public final int outputWidth;
        public final int outputHeight;
        public final String orientation;
        public final int rotation;
        public final String model;

        Detection(
            int outputWidth,
            int outputHeight,
            String orientation,
            int rotation,
            String model
        ) {
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.orientation = orientation;
            this.rotation = rotation;
            this.model = model;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();

            try {
                if (outputWidth > 0) {
                    object.put("output_width", outputWidth);
                }

                if (outputHeight > 0) {
                    object.put("output_height", outputHeight);
                }

                object.put("orientation", orientation);
                object.put("rotation", rotation);
                object.put("model", model);
            } catch (Exception ignored) {
            }

            return object;
        }
    }

    private static final String TAG = "DisplayProfile";

    private final Activity activity;
    private final FrameLayout contentFrame;
    private final PlayerView playerView;
    private final ImageView imageView;
    private final View parent;

    /**
     * Starts as the fallback so the layout listener and refreshImageFit have a profile even before
     * apply is called.
     */
    private DisplayProfile currentProfile = DisplayProfile.fallback();
    /**
     * Last frame size computed by applyInternal and read by normalizeMediaChild; it stays 1 × 1
     * until the parent has a positive size.
     */
    private int mediaLayoutWidth = 1;
    private int mediaLayoutHeight = 1;

    public DisplayProfileManager(
        Activity activity,
        FrameLayout contentFrame,
        PlayerView playerView,
        ImageView imageView
    ) {
        if (activity == null
            || contentFrame == null
            || playerView == null
            || imageView == null) {
            throw new IllegalArgumentException(
                "Views do Perfil de Exibição são obrigatórias."
            );
        }

        this.activity = activity;
        this.contentFrame = contentFrame;
        this.playerView = playerView;
        this.imageView = imageView;
        // Null when the frame has no parent; then no listener is installed and applyInternal does
        // nothing.
        this.parent = (View) contentFrame.getParent();

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            // Clipping is turned off on the parent so the rotated frame, whose drawn area can
            // extend past its unrotated layout box, is not cut off.
            group.setClipChildren(false);
            group.setClipToPadding(false);
        }

        if (parent != null) {
            parent.addOnLayoutChangeListener((
                view,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom
            ) -> {
                // Only size changes trigger a re-apply, since a pure move keeps the same layout.
                // This also catches the first real layout after apply found a zero-sized parent.
                if (right - left != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop) {
                    applyInternal(currentProfile);
                }
            });
        }
    }

    public static Detection detect(Activity activity) {
        int width = 0;
        int height = 0;
        int rotation = 0;

        try {
            // From API 30 the current window bounds are used; older versions read the real metrics
            // of the default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = activity
                    .getWindowManager()
                    .getCurrentWindowMetrics()
                    .getBounds();

                width = Math.max(0, bounds.width());
                height = Math.max(0, bounds.height());
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                activity
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getRealMetrics(metrics);

                width = Math.max(0, metrics.widthPixels);
                height = Math.max(0, metrics.heightPixels);
            }

            Display display =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? activity.getDisplay()
                    : activity.getWindowManager().getDefaultDisplay();

            if (display != null) {
                // Maps the Surface rotation constants to degrees; an unknown value or a null
                // display leaves 0.
                switch (display.getRotation()) {
                    case android.view.Surface.ROTATION_90:
                        rotation = 90;
                        break;
                    case android.view.Surface.ROTATION_180:
                        rotation = 180;
                        break;
                    case android.view.Surface.ROTATION_270:
                        rotation = 270;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
        } catch (Exception error) {
            Log.w(
                TAG,
                "Não foi possível detectar a tela com WindowMetrics.",
                error
            );
        }

        // If measurement threw or gave zero, the resource display metrics are used, each side
        // clamped to at least 1.
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics =
                activity.getResources().getDisplayMetrics();
            width = Math.max(1, metrics.widthPixels);
            height = Math.max(1, metrics.heightPixels);
        }

        String orientation =
            width == height
                ? "square"
                : width > height ? "horizontal" : "vertical";

        // Manufacturer and model joined by a space and trimmed, so a missing part leaves no stray
        // space and both missing give an empty string.
        String model =
            (
                (
                    Build.MANUFACTURER == null
                        ? ""
                        : Build.MANUFACTURER.trim()
                )
                    + " "
                    + (
                        Build.MODEL == null
                            ? ""
                            : Build.MODEL.trim()
                    )
            ).trim();

        return new Detection(
            width,
            height,
            orientation,
            rotation,
            model
        );
    }

    public void apply(DisplayProfile profile) {
        // A null profile is replaced by the fallback, so currentProfile is never null.
        currentProfile = profile == null
            ? DisplayProfile.fallback()
            : profile;

        // Before the parent has a size the work is posted to run later. If the parent is still
        // zero-sized then, applyInternal returns and the layout listener applies the profile once
        // a size arrives.
        if (parent == null
            || parent.getWidth() <= 0
            || parent.getHeight() <= 0) {
            contentFrame.post(
                () -> applyInternal(currentProfile)
            );
            return;
        }

        applyInternal(currentProfile);
    }

    /**
     * Posted so the matrix is computed after pending layout has given the image view its new size,
     * using whichever profile is current when it runs.
     */
    public void refreshImageFit() {
        imageView.post(
            () -> applyImageFitMatrix(currentProfile.fitMode)
        );
    }

    private void applyInternal(DisplayProfile profile) {
        if (parent == null) {
            return;
        }

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        if (parentWidth <= 0 || parentHeight <= 0) {
            return;
        }

        int contentWidth =
            Math.max(1, profile.contentWidth);

        int contentHeight =
            Math.max(1, profile.contentHeight);

        int rotation = profile.rotation % 360;
        boolean sideways = rotation == 90 || rotation == 270;

        // For 90 or 270 degrees the ratio is inverted, since the visible shape is the content
        // turned on its side.
        float contentRatio =
            (float) contentWidth / contentHeight;

        if (sideways) {
            contentRatio = 1f / contentRatio;
        }

        float parentRatio =
            (float) parentWidth / parentHeight;

        // Tamanho visual (já rotacionado) encaixado no parent.
        int visualWidth;
        int visualHeight;

        // Contain-fit of the rotated shape: a shape wider than the parent fills the width,
        // otherwise the height. Example: content 1920 × 1080 at 90 degrees in a 1920 × 1080 parent
        // gives ratio 0.5625, so the visual size is 608 × 1080 (1080 × 0.5625 = 607.5, rounded
        // up).
        if (contentRatio >= parentRatio) {
            visualWidth = parentWidth;
            visualHeight =
                Math.max(1, Math.round(parentWidth / contentRatio));
        } else {
            visualHeight = parentHeight;
            visualWidth =
                Math.max(1, Math.round(parentHeight * contentRatio));
        }

        // The frame is laid out unrotated, so for a sideways profile its sides are the visual size
        // swapped: 1080 × 608 in the example, which the rotation turns into 608 × 1080 on screen.
        int frameWidth = sideways ? visualHeight : visualWidth;
        int frameHeight = sideways ? visualWidth : visualHeight;

        // Stored before normalizeMediaChild runs below, because it sizes both children from these
        // fields.
        mediaLayoutWidth = Math.max(1, frameWidth);
        mediaLayoutHeight = Math.max(1, frameHeight);

        // The new params carry no alignment rules, so placement comes from the translation below.
        RelativeLayout.LayoutParams lp =
            new RelativeLayout.LayoutParams(
                Math.max(1, frameWidth),
                Math.max(1, frameHeight)
            );

        contentFrame.setLayoutParams(lp);
        contentFrame.requestLayout();

        normalizeMediaChild(playerView);
        normalizeMediaChild(imageView);

        // Rotaciona sempre a mídia ao redor do próprio centro.
        contentFrame.setPivotX(frameWidth / 2f);
        contentFrame.setPivotY(frameHeight / 2f);
        contentFrame.setRotation(rotation);

        // The corrections cancel the difference between frame and visual size, so each translation
        // equals (parent − frame) / 2. In the example that is (1920 − 1080) / 2 = 420 and (1080 −
        // 608) / 2 = 236, which puts the frame's centre, and so the rotated picture's centre, at
        // the parent's centre.
        float correctionX =
            sideways ? (frameWidth - frameHeight) / 2f : 0f;

        float correctionY =
            sideways ? (frameHeight - frameWidth) / 2f : 0f;

        float translationX =
            ((parentWidth - visualWidth) / 2f) - correctionX;

        float translationY =
            ((parentHeight - visualHeight) / 2f) - correctionY;

        contentFrame.setTranslationX(translationX);
        contentFrame.setTranslationY(translationY);

        // Clipping on the frame cuts whatever a fill-mode video or image draws beyond the frame's
        // bounds.
        contentFrame.setClipChildren(true);
        contentFrame.setClipToPadding(true);

        applyFitMode(profile.fitMode);
        // Runs after the layout requested above. The children are sized again from the stored
        // frame size and the image matrix is recomputed against the image view's new dimensions,
        // then the real sizes are logged.
        contentFrame.post(() -> {
            normalizeMediaChild(playerView);
            normalizeMediaChild(imageView);
            refreshImageFit();

            Log.d(
                TAG,
                "Canvas real: frame="
                    + contentFrame.getWidth()
                    + "x"
                    + contentFrame.getHeight()
                    + " | image="
                    + imageView.getWidth()
                    + "x"
                    + imageView.getHeight()
                    + " | video="
                    + playerView.getWidth()
                    + "x"
                    + playerView.getHeight()
            );
        });

        Log.i(
            TAG,
            "Perfil aplicado: "
                + profile.label
                + " | conteúdo="
                + contentWidth
                + "x"
                + contentHeight
                + " | saída="
                + parentWidth
                + "x"
                + parentHeight
                + " | rotação perfil="
                + profile.rotation
                + " | rotação automática=desativada"
                + " | rotação total="
                + rotation
                + " | frame="
                + frameWidth
                + "x"
                + frameHeight
                + " | visual="
                + visualWidth
                + "x"
                + visualHeight
                + " | translate="
                + translationX
                + ","
                + translationY
                + " | fit="
                + profile.fitMode
                + " | parentClip=off"
        );
    }

    /**
     * Fill zooms the video and covers the frame with the image matrix. Stretch fills both views
     * with distortion. Any other value fits the video and contains the image.
     */
    private void applyFitMode(String fitMode) {
        normalizeMediaChild(playerView);
        normalizeMediaChild(imageView);

        if (DisplayProfile.FIT_FILL.equals(fitMode)) {
            playerView.setResizeMode(
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            );
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            refreshImageFit();
            return;
        }

        if (DisplayProfile.FIT_STRETCH.equals(fitMode)) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // An identity matrix replaces any scale matrix left by fill or adjust.
            imageView.setImageMatrix(new Matrix());
            playerView.setResizeMode(
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            );
            return;
        }

        playerView.setResizeMode(
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        );
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        refreshImageFit();
    }

    private void normalizeMediaChild(View child) {
        if (child == null) {
            return;
        }

        // Existing FrameLayout params are reused and modified in place; params of any other type
        // are replaced.
        ViewGroup.LayoutParams current = child.getLayoutParams();

        FrameLayout.LayoutParams lp =
            current instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) current
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Children get the exact frame size, not match-parent, and sit at the top-left, so they
        // share the frame's unrotated coordinates.
        lp.width = Math.max(1, mediaLayoutWidth);
        lp.height = Math.max(1, mediaLayoutHeight);
        lp.gravity = Gravity.TOP | Gravity.START;

        child.setLayoutParams(lp);
        child.requestLayout();
        // Any transform on the children is reset so rotation and position come from the frame
        // alone.
        child.setTranslationX(0f);
        child.setTranslationY(0f);
        child.setRotation(0f);
        child.setScaleX(1f);
        child.setScaleY(1f);
    }

    private void applyImageFitMatrix(String fitMode) {
        if (imageView == null) {
            return;
        }

        // Stretch needs no matrix, because FIT_XY scales the image to the view by itself.
        if (DisplayProfile.FIT_STRETCH.equals(fitMode)) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageMatrix(new Matrix());
            return;
        }

        Drawable drawable = imageView.getDrawable();

        // With no drawable, or before the view or drawable has a size, the current matrix is left
        // unchanged.
        if (drawable == null) {
            return;
        }

        int availableWidth =
            imageView.getWidth()
                - imageView.getPaddingLeft()
                - imageView.getPaddingRight();

        int availableHeight =
            imageView.getHeight()
                - imageView.getPaddingTop()
                - imageView.getPaddingBottom();

        int drawableWidth =
            drawable.getIntrinsicWidth();

        int drawableHeight =
            drawable.getIntrinsicHeight();

        if (availableWidth <= 0
            || availableHeight <= 0
            || drawableWidth <= 0
            || drawableHeight <= 0) {
            return;
        }

        float scaleX =
            availableWidth / (float) drawableWidth;

        float scaleY =
            availableHeight / (float) drawableHeight;

        // Fill takes the larger scale so the image covers the area; other modes take the smaller
        // so it fits whole. Example: a 1000 × 1000 image in a 1080 × 608 view scales by 1.08 to
        // 1080 × 1080 for fill, or by 0.608 to 608 × 608 otherwise.
        float scale =
            DisplayProfile.FIT_FILL.equals(fitMode)
                ? Math.max(scaleX, scaleY)
                : Math.min(scaleX, scaleY);

        float scaledWidth =
            drawableWidth * scale;

        float scaledHeight =
            drawableHeight * scale;

        // Centres the scaled image inside the padding. For fill in the example the vertical offset
        // is -236, so equal parts overflow top and bottom; for adjust the horizontal offset is
        // 236.
        float translateX =
            imageView.getPaddingLeft()
                + ((availableWidth - scaledWidth) / 2f);

        float translateY =
            imageView.getPaddingTop()
                + ((availableHeight - scaledHeight) / 2f);

        Matrix matrix = new Matrix();
        // Scale is set first and the translation posted after it, so the offset is in view pixels
        // rather than image pixels.
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
        imageView.invalidate();

        Log.d(
            TAG,
            "Imagem centralizada: view="
                + availableWidth
                + "x"
                + availableHeight
                + " | drawable="
                + drawableWidth
                + "x"
                + drawableHeight
                + " | offset="
                + translateX
                + ","
                + translateY
                + " | fit="
                + fitMode
        );
    }

    /**
     * Returns the profile last passed to apply, or the fallback; never null.
     */
    public DisplayProfile getCurrentProfile() {
        return currentProfile;
    }
}
