package com.zoho.platformai.ai.api.image;

/**
 * Family of an image-generation-capable OpenAI model. The families differ in the
 * parameters they accept ({@code style}, {@code response_format}, output format,
 * multiple images), in their default size and in their {@code quality} values.
 */
public enum ImageModelFamily {
    DALLE_2(false, true, false, true, "1024x1024"),
    DALLE_3(true, true, false, false, "1024x1024"),
    GPT_IMAGE(false, false, true, true, "auto"),
    UNKNOWN(false, true, false, false, null);

    private final boolean supportsStyle;
    private final boolean supportsResponseFormat;
    private final boolean supportsOutputFormat;
    private final boolean supportsMultiple;
    private final String defaultSize;

    ImageModelFamily(boolean supportsStyle, boolean supportsResponseFormat,
                     boolean supportsOutputFormat, boolean supportsMultiple,
                     String defaultSize) {
        this.supportsStyle = supportsStyle;
        this.supportsResponseFormat = supportsResponseFormat;
        this.supportsOutputFormat = supportsOutputFormat;
        this.supportsMultiple = supportsMultiple;
        this.defaultSize = defaultSize;
    }

    /**
     * Null maps to UNKNOWN; matching is case-insensitive, so "DALL-E-3" is DALLE_3.
     */
    public static ImageModelFamily of(String model) {
        if (model == null) {
            return UNKNOWN;
        }
        // toLowerCase() uses the default locale, so the exact-match checks below depend on it.
        String m = model.toLowerCase();
        if ("dall-e-2".equals(m)) return DALLE_2;
        if ("dall-e-3".equals(m)) return DALLE_3;
        // Any other model is treated as the gpt-image family.
        return GPT_IMAGE;
    }

    public boolean isGptImage() {
        return this == GPT_IMAGE;
    }

    public boolean isLegacyDallE() {
        return this == DALLE_2 || this == DALLE_3;
    }

    public boolean supportsStyle() { return supportsStyle; }

    public boolean supportsResponseFormat() { return supportsResponseFormat; }

    public boolean supportsOutputFormat() { return supportsOutputFormat; }

    public boolean supportsMultiple() { return supportsMultiple; }

    /** Default size when the caller did not provide one. */
    public String defaultSize() {
        return defaultSize;
    }

    /**
     * Returns {@code requested} if it is non-null; otherwise the family default.
     * The requested value itself is not validated here.
     */
    public String validateSize(String requested) {
        return requested == null ? defaultSize : requested;
    }

    /**
     * Translates values from the legacy DALL·E quality vocabulary into the family's vocabulary.
     * Returns the lowercased value unchanged when the target is not the gpt-image family.
     */
    public static String translateQuality(String legacyQuality, ImageModelFamily target) {
        if (legacyQuality == null) return null;
        String q = legacyQuality.toLowerCase();
        // A null target is treated like a non gpt-image family.
        if (target == null || !target.isGptImage()) {
            // Non gpt-image targets keep the value as given.
            return q;
        }
        // Maps "standard" to "medium" and "hd" to "high"; values already valid pass through, and
        // anything else becomes "auto".
        switch (q) {
            case "standard": return "medium";
            case "hd": return "high";
            case "low":
            case "medium":
            case "high":
            case "auto": return q;
            default: return "auto";
        }
    }
}
