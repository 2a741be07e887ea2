package systems.oblazo.jsystemdata;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Font;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UI primitives for the app's own Swing surfaces. Sizes are authored in 96-DPI units and scaled
 * to the display via {@code UIScale}.
 */
final class Ui {
    private Ui() { }

    /** 96-DPI px → device px (UIScale, honouring the FlatLaf scale factor). */
    static int scale(int v) { return UIScale.scale(v); }
    static float scale(float v) { return UIScale.scale(v); }

    // Cache one Font instance per distinct (style,size) instead of creating one per call.
    private static final ConcurrentHashMap<Long, Font> FONT_CACHE = new ConcurrentHashMap<>();

    /** A Segoe UI font of {@code sizePt} (96-DPI point) in {@code style}, scaled to the display DPI. */
    static Font font(int style, int sizePt) {
        int scaled = scale(sizePt);
        // The style sits in the upper 32 bits and the scaled size in the lower 32. For example,
        // style 1 at size 12 gives key 0x1_0000000C.
        long key = ((long) style << 32) | (scaled & 0xffffffffL);
        return FONT_CACHE.computeIfAbsent(key, k -> new Font(FAMILY, style, scaled));
    }

    /** A {@link #font}-equivalent that takes an absolute device-pixel size (for glyph-fill sizing). */
    static Font fontPx(int style, float devicePx) {
        // The size is rounded and clamped to at least 1 px, so 0.3 becomes 1.
        int px = Math.max(1, Math.round(devicePx));
        // Bit 48 keeps pixel-sized keys apart from point-sized keys with the same style and
        // number.
        long key = (1L << 48) | ((long) style << 32) | (px & 0xffffffffL);
        return FONT_CACHE.computeIfAbsent(key, k -> new Font(FAMILY, style, px));
    }

    static final String FAMILY = "Segoe UI";
}
