/*
 * Holds one immutable set of display settings and normalizes every value in the private
 * constructor, which all three factories go through. Blank strings become defaults, non-positive
 * sizes become 1920 × 1080 or the content size, unknown rotations become 0 and unknown fit modes
 * become adjust. fallback and automaticFromDetection build profiles from fixed values or a
 * measured screen size. fromJson reads a profile object and derives the effective size by swapping
 * content width and height for 90 and 270 degree rotations. Ratio and orientation labels left
 * blank are computed from the effective size.
 */
package com.elrarex.app;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Snapshot imutável do Perfil de Exibição aplicado na mídia atual.
 *
 * Valores ausentes ou inválidos caem num fallback de 16:9 (1920 × 1080).
 */
public final class DisplayProfile {

    /**
     * Fit modes accepted by normalizeFit; any other value, including null, is stored as
     * FIT_ADJUST.
     */
    public static final String FIT_ADJUST = "adjust";
    public static final String FIT_FILL = "fill";
    public static final String FIT_STRETCH = "stretch";

    public final long id;
    public final String mode;
    public final String label;

    public final int outputWidth;
    public final int outputHeight;

    public final int contentWidth;
    public final int contentHeight;
    public final int rotation;
    public final String fitMode;

    /**
     * Size after rotation. When zero or negative it falls back to the content size, and a blank
     * ratio or orientation is derived from it.
     */
    public final int effectiveWidth;
    public final int effectiveHeight;
    public final String ratio;
    public final String orientation;

    private DisplayProfile(
        long id,
        String mode,
        String label,
        int outputWidth,
        int outputHeight,
        int contentWidth,
        int contentHeight,
        int rotation,
        String fitMode,
        int effectiveWidth,
        int effectiveHeight,
        String ratio,
        String orientation
    ) {
        this.id = id;
        this.mode = safe(mode, "automatic");
        this.label = safe(label, "Automático · fallback 16:9");
        this.outputWidth = positive(outputWidth, 1920);
        this.outputHeight = positive(outputHeight, 1080);
        this.contentWidth = positive(contentWidth, 1920);
        this.contentHeight = positive(contentHeight, 1080);
        this.rotation = normalizeRotation(rotation);
        this.fitMode = normalizeFit(fitMode);
        // Reads this.contentWidth rather than the argument, so the already corrected content size
        // is the fallback; that is why these assignments come after the content fields.
        this.effectiveWidth = positive(effectiveWidth, this.contentWidth);
        this.effectiveHeight = positive(effectiveHeight, this.contentHeight);
        this.ratio = safe(ratio, ratioLabel(this.effectiveWidth, this.effectiveHeight));
        this.orientation = safe(orientation, orientationFor(this.effectiveWidth, this.effectiveHeight));
    }

    public static DisplayProfile fallback() {
        return new DisplayProfile(
            0L,
            "automatic",
            "Automático · fallback 16:9",
            1920,
            1080,
            1920,
            1080,
            0,
            FIT_ADJUST,
            1920,
            1080,
            "16:9",
            "horizontal"
        );
    }

    /**
     * Output, content and effective sizes all equal the detected size, so 1080 × 1920 gives ratio
     * 9:16 and orientation vertical; a non-positive side becomes 1920 or 1080.
     */
    public static DisplayProfile automaticFromDetection(int width, int height) {
        int safeWidth = positive(width, 1920);
        int safeHeight = positive(height, 1080);

        return new DisplayProfile(
            0L,
            "automatic",
            "Automático · " + safeWidth + " × " + safeHeight,
            safeWidth,
            safeHeight,
            safeWidth,
            safeHeight,
            0,
            FIT_ADJUST,
            safeWidth,
            safeHeight,
            ratioLabel(safeWidth, safeHeight),
            orientationFor(safeWidth, safeHeight)
        );
    }

    /**
     * A null object yields the fallback profile. Missing keys take the defaults below, and numbers
     * that are present but non-positive are corrected by the constructor.
     */
    public static DisplayProfile fromJson(JSONObject json) {
        if (json == null) {
            return fallback();
        }

        JSONObject effective = json.optJSONObject("effective");
        int contentWidth = json.optInt("contentWidth", 1920);
        int contentHeight = json.optInt("contentHeight", 1080);
        // Rotation is normalized before the swap below, so a value such as 45 or -90 counts as 0
        // and leaves width and height unswapped.
        int rotation = normalizeRotation(json.optInt("rotation", 0));

        // For 90 or 270 the sides trade places: content 1920 × 1080 at 90 degrees gives an
        // effective 1080 × 1920, unless the effective object supplies its own size.
        int rotatedOutputWidth = (rotation == 90 || rotation == 270)
            ? contentHeight
            : contentWidth;

        int rotatedOutputHeight = (rotation == 90 || rotation == 270)
            ? contentWidth
            : contentHeight;

        int effectiveWidth = effective != null
            ? effective.optInt("width", rotatedOutputWidth)
            : rotatedOutputWidth;

        int effectiveHeight = effective != null
            ? effective.optInt("height", rotatedOutputHeight)
            : rotatedOutputHeight;

        // Empty strings, not null, when absent. The constructor treats blanks as missing and
        // derives these labels from the effective size.
        String orientation = effective != null
            ? effective.optString("orientation", "")
            : "";

        String ratio = effective != null
            ? effective.optString("ratio", "")
            : "";

        return new DisplayProfile(
            json.optLong("id", 0L),
            json.optString("mode", "automatic"),
            json.optString("label", "Automático"),
            json.optInt("outputWidth", effectiveWidth),
            json.optInt("outputHeight", effectiveHeight),
            contentWidth,
            contentHeight,
            rotation,
            json.optString("fitMode", FIT_ADJUST),
            effectiveWidth,
            effectiveHeight,
            ratio,
            orientation
        );
    }

    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty()
            ? fallback
            : value.trim();
    }

    private static String normalizeFit(String value) {
        if (FIT_FILL.equals(value) || FIT_STRETCH.equals(value)) {
            return value;
        }

        return FIT_ADJUST;
    }

    private static int gcd(int a, int b) {
        int x = Math.abs(a);
        int y = Math.abs(b);

        while (y != 0) {
            int z = x % y;
            x = y;
            y = z;
        }

        // Clamped to 1 so that gcd(0, 0) does not return 0 and make ratioLabel divide by zero.
        return Math.max(1, x);
    }

    private static String ratioLabel(int width, int height) {
        int divisor = gcd(width, height);

        int ratioWidth = Math.max(1, width / divisor);
        int ratioHeight = Math.max(1, height / divisor);

        // Ratios whose reduced terms exceed 100 are shown as a decimal: 1366 × 768 reduces to
        // 683:384 and is printed as 1.78:1, with Locale.US keeping the dot as separator.
        if (ratioWidth > 100 || ratioHeight > 100) {
            double decimal =
                height > 0 ? (double) width / height : 1.0;

            return String.format(Locale.US, "%.2f:1", decimal);
        }

        return ratioWidth + ":" + ratioHeight;
    }

    private static int normalizeRotation(int rotation) {
        // Only the exact right angles survive; 360, -90 or 45 all become 0.
        return rotation == 90 || rotation == 180 || rotation == 270
            ? rotation
            : 0;
    }

    private static String orientationFor(int width, int height) {
        if (width == height) {
            return "square";
        }

        return width > height ? "horizontal" : "vertical";
    }

    private static int positive(int value, int fallback) {
        return value <= 0 ? fallback : value;
    }
}
