package systems.oblazo.jsystemdata;

import java.util.Locale;

/**
 * Shared formatting for panel readouts.
 */
final class Fmt {
    private Fmt() {}

    private static final String[] BIN = { "B", "KiB", "MiB", "GiB", "TiB", "PiB" };

    /** Binary bytes:  "3.2 GiB", "820 MiB", "42 B". Negative (= UNKNOWN) → em-dash. */
    static String bytes(long b) {
        if (b < 0) return "—";
        double v = b;
        int u = 0;
        // Stops at PiB so the unit index stays inside BIN.
        while (v >= 1024 && u < BIN.length - 1) { v /= 1024; u++; }
        // Plain bytes print as an exact integer with no decimal.
        if (u == 0) return (long) v + " B";
        // Example: 1536 gives "1.5 KiB"; 150 MiB gives "150 MiB" with no decimal.
        return String.format(Locale.ROOT, v >= 100 ? "%.0f %s" : "%.1f %s", v, BIN[u]);
    }

    /** Byte rate: "1.4 MiB/s". Negative or NaN → em-dash. */
    static String bytesPerSec(double bps) {
        if (bps < 0 || Double.isNaN(bps)) return "—";
        double v = bps;
        int u = 0;
        while (v >= 1024 && u < BIN.length - 1) { v /= 1024; u++; }
        // Unlike bytes, small rates keep a decimal: 42 gives "42.0 B/s".
        return String.format(Locale.ROOT, v >= 100 ? "%.0f %s/s" : "%.1f %s/s", v, BIN[u]);
    }

    /** Clock rate: "2.80 GHz" / "160 MHz". 0/negative → em-dash. */
    static String hz(long hz) {
        if (hz <= 0) return "—";
        // Example: 2_800_000_000 gives "2.80 GHz"; anything under 1 MHz prints in plain Hz.
        if (hz >= 1_000_000_000L) return String.format(Locale.ROOT, "%.2f GHz", hz / 1e9);
        if (hz >= 1_000_000L)     return String.format(Locale.ROOT, "%.0f MHz", hz / 1e6);
        return hz + " Hz";
    }

    /** Wire speed in bits/s: "1.0 Gb/s", "100 Mb/s". 0 (unknown/unplugged) → em-dash. */
    static String bitsPerSec(long bps) {
        if (bps <= 0) return "—";
        if (bps >= 1_000_000_000L) return String.format(Locale.ROOT, "%.1f Gb/s", bps / 1e9);
        if (bps >= 1_000_000L)     return String.format(Locale.ROOT, "%.0f Mb/s", bps / 1e6);
        if (bps >= 1_000L)         return String.format(Locale.ROOT, "%.0f Kb/s", bps / 1e3);
        return bps + " b/s";
    }

    /** 0..1 fraction → "42 %". NaN → em-dash. */
    static String pct(double fraction) {
        if (Double.isNaN(fraction)) return "—";
        // Clamped before rounding, so 1.3 shows "100 %" and -0.2 shows "0 %".
        return Math.round(Math.max(0, Math.min(1, fraction)) * 100) + " %";
    }

    /** Seconds → "3d 04h 12m" / "9h 05m" / "12m". Negative → em-dash. */
    static String duration(long seconds) {
        if (seconds < 0) return "—";
        // Seconds are dropped: 274320 gives "3d 04h 12m", and anything under a minute gives "0m".
        long d = seconds / 86400, h = seconds % 86400 / 3600, m = seconds % 3600 / 60;
        if (d > 0) return String.format(Locale.ROOT, "%dd %02dh %02dm", d, h, m);
        if (h > 0) return String.format(Locale.ROOT, "%dh %02dm", h, m);
        return m + "m";
    }

    /** Null/blank/{@code "unknown"} → em-dash, else the trimmed value. */
    static String orDash(String s) {
        // The comparison uses the trimmed text, so " Unknown " also becomes a dash.
        return (s == null || s.isBlank() || "unknown".equalsIgnoreCase(s.trim())) ? "—" : s.trim();
    }
}
