package systems.oblazo.jsystemdata;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Dark/light color bundle for the HMI panel + the widgets that render on it.
 *
 * Bundles the LCD panel colors (two-stop background gradient, recessed cell,
 * digit colors, bezels) together with the LED/state colors so a single
 * {@link #current()} call picks the variant matching the active
 * Look-and-Feel.
 *
 * Dark mode is a near-black industrial LCD look; light mode is a
 * desaturated daylight variant.
 */
final class HmiTheme {

    /* LCD panel base (top→bottom gradient stops). */
    final Color bgTop;
    final Color bgBot;
    /* Recessed inset cell background. */
    final Color cellTop;
    final Color cellBot;
    /* Beveled-LCD frame edges (translucent). */
    final Color bezelHi;
    final Color bezelLo;
    /* Header text. */
    final Color headerText;
    /* In-cell labels. */
    final Color labelText;
    /* Value text. */
    final Color valueText;
    /* Auxiliary readout text. */
    final Color unitText;
    /* Fine hairline between panel sections. */
    final Color dividerLine;
    /* Accent red. */
    final Color accent;
    /* LCD digit color and its translucent glow. */
    final Color digitOn;
    final Color digitGlow;

    /* State colors (ok/warn/fault/idle/info). */
    final Color ok;
    final Color warn;
    final Color fault;
    final Color idle;
    final Color info;

    /* Bar track fill and translucent gloss overlay. */
    final Color barTrack;
    final Color barGloss;

    /**
     * Arguments are positional and all of type Color, so a swapped pair still compiles. DARK and
     * LIGHT label each slot to keep the order checkable.
     */
    HmiTheme(
            Color bgTop, Color bgBot,
            Color cellTop, Color cellBot,
            Color bezelHi, Color bezelLo,
            Color headerText, Color labelText, Color valueText, Color unitText,
            Color dividerLine, Color accent, Color digitOn, Color digitGlow,
            Color ok, Color warn, Color fault, Color idle, Color info,
            Color barTrack, Color barGloss) {
        this.bgTop = bgTop;
        this.bgBot = bgBot;
        this.cellTop = cellTop;
        this.cellBot = cellBot;
        this.bezelHi = bezelHi;
        this.bezelLo = bezelLo;
        this.headerText = headerText;
        this.labelText = labelText;
        this.valueText = valueText;
        this.unitText = unitText;
        this.dividerLine = dividerLine;
        this.accent = accent;
        this.digitOn = digitOn;
        this.digitGlow = digitGlow;
        this.ok = ok;
        this.warn = warn;
        this.fault = fault;
        this.idle = idle;
        this.info = info;
        this.barTrack = barTrack;
        this.barGloss = barGloss;
    }

    /* ───────────────────────── Dark (industrial) ───────────────────── */
    static final HmiTheme DARK = new HmiTheme(
            /* bgTop    */ new Color( 54,  54,  54),
            /* bgBot    */ new Color( 28,  28,  28),
            /* cellTop  */ new Color( 21,  21,  21),
            /* cellBot  */ new Color( 36,  36,  36),
            /* bezelHi  */ new Color(255, 255, 255,  22),
            /* bezelLo  */ new Color(  0,   0,   0, 150),
            /* header   */ new Color(228, 228, 228),
            /* label    */ new Color(154, 154, 154),
            /* value    */ new Color(236, 236, 236),
            /* unit     */ new Color(207, 207, 207),
            /* divider  */ new Color(255, 255, 255,  18),
            /* accent   */ new Color(198,  40,  40),
            /* digitOn  */ new Color( 77, 208, 225),
            /* digitGlow*/ new Color( 77, 208, 225,  90),
            /* ok       */ new Color( 76, 175,  80),
            /* warn     */ new Color(255, 179,   0),
            /* fault    */ new Color(255,  41,  41),
            /* idle     */ new Color(117, 117, 117),
            /* info     */ new Color( 66, 165, 245),
            /* barTrack */ new Color( 14,  14,  14),
            /* barGloss */ new Color(255, 255, 255,  30));

    /* ───────────────────────── Light (daylight desaturated) ─────────── */
    static final HmiTheme LIGHT = new HmiTheme(
            /* bgTop    */ new Color(245, 245, 245),
            /* bgBot    */ new Color(224, 224, 224),
            /* cellTop  */ new Color(250, 250, 250),
            /* cellBot  */ new Color(240, 240, 240),
            /* bezelHi  */ new Color(255, 255, 255, 150),
            /* bezelLo  */ new Color(  0,   0,   0,  80),
            /* header   */ new Color( 33,  33,  33),
            /* label    */ new Color(106, 106, 106),
            /* value    */ new Color( 22,  22,  22),
            /* unit     */ new Color( 66,  66,  66),
            /* divider  */ new Color(  0,   0,   0,  30),
            /* accent   */ new Color(198,  40,  40),
            /* digitOn  */ new Color(  0, 131, 155),
            /* digitGlow*/ new Color(  0, 131, 155,  40),
            /* ok       */ new Color( 46, 125,  50),
            /* warn     */ new Color(230,  81,   0),
            /* fault    */ new Color(198,  40,  40),
            /* idle     */ new Color(158, 158, 158),
            /* info     */ new Color( 21, 101, 192),
            /* barTrack */ new Color(216, 216, 216),
            /* barGloss */ new Color(255, 255, 255, 120));

    /** Returns the theme matching the active L&F background luminance. */
    static HmiTheme current() {
        Color bg = UIManager.getColor("Panel.background");
        // With no Panel.background set, the dark variant is the fallback.
        if (bg == null) return DARK;
        // Integer mean of the three channels, e.g. (60, 63, 65) gives 62, which picks DARK. A mean
        // of 128 or more picks LIGHT.
        int avg = (bg.getRed() + bg.getGreen() + bg.getBlue()) / 3;
        return avg < 128 ? DARK : LIGHT;
    }

    /** True when this is the dark variant. */
    boolean isDark() { return this == DARK; }

    /** Linear interpolation of two colors, t in [0,1]. */
    static Color lerp(Color a, Color b, float t) {
        // Out-of-range t is clamped, so callers may pass unbounded ratios.
        t = Math.max(0f, Math.min(1f, t));
        // The alpha of both inputs is dropped, so the result is always opaque. Each channel is
        // rounded, e.g. 0→255 at t=0.5 gives 128.
        return new Color(
                Math.round(a.getRed()   + (b.getRed()   - a.getRed())   * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue()  + (b.getBlue()  - a.getBlue())  * t));
    }

    /** {@code c} with its alpha replaced (clamped to [0,255]). */
    static Color alpha(Color c, int a) {
        // Out-of-range alpha is clamped rather than rejected, e.g. 300 becomes 255 and -5 becomes
        // 0.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.max(0, Math.min(255, a)));
    }

    /**
     * Utility-driven LCD value color: ok→warn below the warn threshold,
     * warn→fault between the warn and fault thresholds, fault at or above
     * the fault threshold. Lerped so a climbing value fades gradually
     * instead of snapping between color stops.
     */
    Color utilColor(double fraction, double warnFrac, double faultFrac) {
        // NaN counts as zero, so it renders as ok instead of failing.
        double f = Double.isNaN(fraction) ? 0
                : Math.max(0, Math.min(1, fraction));
        // This check runs first, so if faultFrac is at or below warnFrac the warn blend is never
        // reached.
        if (f >= faultFrac) return fault;
        if (f >= warnFrac) {
            // E.g. warnFrac 0.6, faultFrac 0.9 and f 0.75 give t 0.5, halfway from warn to fault.
            // The 1e-6 floor avoids dividing by zero when the two thresholds are equal.
            float t = (float) ((f - warnFrac)
                    / Math.max(1e-6, (faultFrac - warnFrac)));
            return lerp(warn, fault, t);
        }
        float t = (float) (f / Math.max(1e-6, warnFrac));
        // Scaled by 0.85 so the ok band never fully reaches warn. Just below warnFrac the color is
        // 85% of the way there, then it jumps to pure warn at the threshold. E.g. f 0.3 with
        // warnFrac 0.6 gives 0.425.
        return lerp(ok, warn, t * 0.85f);
    }
}
