package systems.oblazo.jsystemdata;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** Processor panel: a spec/value sheet on the left (the key/value grid the
 *  other panels use) and the load half on the right — an arc LOAD gauge plus a
 *  per-thread load equalizer. Load, frequency, power and per-thread loads are
 *  eased between samples — see {@link Eased}. */
public class CpuPanelUI extends HmiPanel {

    // CPU bars use fixed Nominal/Warning/Fault bands.
    private static final double WARN_FRAC = 0.75, FAULT_FRAC = 0.90;

    /**
     * Written by update and read while painting; volatile so a paint sees the latest reference.
     */
    private volatile SystemSnapshot.CpuInfo data;
    private volatile SystemSnapshot.LiveMetrics live;  // package power rides here

    // Eased targets for the animated readouts — the overall load, the current
    // frequency, package power, and one per logical thread (grown lazily).
    private final Eased load = new Eased(), freq = new Eased(), power = new Eased();
    /**
     * Replaced wholesale when the thread count changes, never resized in place.
     */
    private Eased[] cores = new Eased[0];

    public CpuPanelUI() {
        super("PROCESSOR");
    }

    @Override public void update(SystemSnapshot s) {
        if (s == null) return;
        SystemSnapshot.CpuInfo c = s.cpu();
        this.data = c;
        SystemSnapshot.LiveMetrics lm = s.live();
        this.live = lm;
        // Power eases toward 0 W when it can't be read; the readout then shows "—".
        power.target(lm != null && lm.hasCpuPower() ? lm.cpuPackagePowerW() : 0);
        if (c != null) {
            // NaN load eases to 0 here, because an Eased with a NaN target would snap the gauge to
            // NaN.
            load.target(Double.isNaN(c.totalLoad()) ? 0 : c.totalLoad());
            freq.target(c.currentFreqHz());
            double[] pc = c.perCoreLoad();
            if (pc != null) {
                if (cores.length != pc.length) {          // thread count changed / first sample
                    Eased[] n = new Eased[pc.length];
                    // Existing entries are kept so surviving bars carry on from their current
                    // height; new threads start at 0.
                    for (int i = 0; i < n.length; i++) n[i] = i < cores.length ? cores[i] : new Eased();
                    cores = n;
                }
                // Same NaN-to-0 rule as the overall load, so one unreadable thread never snaps its
                // bar.
                for (int i = 0; i < pc.length; i++) cores[i].target(Double.isNaN(pc[i]) ? 0 : pc[i]);
            }
        }
        repaint();
    }

    @Override protected void onTick(double dt) {
        // Frequency uses a slower rate (6) than load and power (EASE_RATE), so the clock
        // readout drifts more gently.
        load.tick(dt, EASE_RATE); freq.tick(dt, 6); power.tick(dt, EASE_RATE);
        for (Eased e : cores) e.tick(dt, EASE_RATE);
    }

    @Override protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        SystemSnapshot.CpuInfo c = data;
        int gap = Ui.scale(10);
        // Spec sheet on the left, live load half on the right; the load column is
        // clamped so the spec sheet keeps its room at any panel width.
        int rightW = Math.max(Ui.scale(150), Math.min(Ui.scale(220), (w - gap) * 42 / 100));
        // For example, if Ui.scale(n) returns n, w = 500 gives rightW = 490 * 42 / 100 = 205 and
        // leftW = 285.
        int leftW = w - rightW - gap;
        int rx = x + leftW + gap;

        drawSpecSheet(g, t, x, y, leftW, h, c);
        drawLoadColumn(g, t, rx, y, rightW, h, c);
    }

    // ── Left: spec/value sheet ────────────────────────────────────────────────

    private void drawSpecSheet(Graphics2D g, HmiTheme t, int x, int y, int w, int h, SystemSnapshot.CpuInfo c) {
        drawCell(g, t, x, y, w, h);
        final int pad = Ui.scale(12);
        int ix = x + pad, iy = y + pad;
        int iw = w - 2 * pad;

        // Identity block: model name (big), then the identifier under it.
        g.setFont(Ui.font(Font.BOLD, 14));
        FontMetrics nfm = g.getFontMetrics();
        String model = c == null ? "—" : Fmt.orDash(c.name());
        g.setColor(t.valueText);
        g.drawString(clip(nfm, model, iw), ix, iy + nfm.getAscent());
        int subY = iy + nfm.getAscent() + Ui.scale(4);
        g.setFont(Ui.font(Font.PLAIN, 10));
        FontMetrics ifm = g.getFontMetrics();
        String ident = c == null ? "—" : Fmt.orDash(c.identifier());
        g.setColor(t.labelText);
        drawTrackedText(g, clip(ifm, ident, iw), ix, subY + ifm.getAscent(), Ui.scale(1.0f));

        // Spec rows.
        int rowsTop = subY + ifm.getAscent() + Ui.scale(8);
        g.setColor(HmiTheme.alpha(t.dividerLine, t.isDark() ? 40 : 60));
        g.fillRect(ix, rowsTop - Ui.scale(5), iw, 1);

        // This local string shadows the cores field within this method.
        String cores = c == null ? "—" : c.physicalCores() + " / " + c.logicalCores() + " threads";
        String packages = c == null ? "—" : String.valueOf(c.physicalPackages());
        String arch = c == null ? "—" : (c.cpu64bit() ? "64-bit" : "32-bit");
        // Reads live, not data, because package power comes with the live metrics.
        String powerStr = (live != null && live.hasCpuPower())
                ? Math.round(power.value()) + " W" : "—";

        // Labels and values are paired by index, so both arrays must keep the same length and
        // order.
        String[] labels = {"Vendor", "Microarch", "Cores", "Packages", "Max clock", "Now",
                "Power", "Arch"};
        String[] values = {
                c == null ? "—" : Fmt.orDash(c.vendor()),
                c == null ? "—" : Fmt.orDash(c.microarch()),
                cores, packages,
                c == null ? "—" : Fmt.hz(c.maxFreqHz()),
                // The ticking current frequency, eased toward each poll.
                c == null ? "—" : Fmt.hz(Math.round(freq.value())),
                // Package power — animated; "—" when unreadable.
                powerStr,
                arch };

        // When the identity block already fills the cell, the rows are skipped entirely.
        int rowsH = (y + h - pad) - rowsTop;
        if (rowsH > 0) drawKeyValueRows(g, t, ix, rowsTop, iw, rowsH, labels, values, 12);
    }

    // ── Right: arc LOAD gauge + per-core equalizer ───────────────────────────

    private void drawLoadColumn(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                                 SystemSnapshot.CpuInfo c) {
        boolean has = c != null;
        double loadV = load.value();
        // Guards against a NaN value so the colour lookup and arc always get a number.
        if (Double.isNaN(loadV)) loadV = 0;
        // Square gauge, at least half the column height, centred horizontally.
        int gaugeSize = Math.min(w, Math.max(Ui.scale(96), h / 2));
        int gx = x + (w - gaugeSize) / 2;
        Color loadCol = t.utilColor(loadV, WARN_FRAC, FAULT_FRAC);
        drawArcGauge(g, t, gx, y, gaugeSize, loadV, has ? Fmt.pct(loadV) : "—", "LOAD", loadCol);

        // ── Per-core equalizer fills whatever vertical space remains. ──
        int gridTop = y + gaugeSize + Ui.scale(8);
        int gridH = (y + h) - gridTop;
        // Too little room below the gauge for a header plus bars, so the whole equalizer is
        // dropped.
        if (gridH <= Ui.scale(16)) return;

        g.setFont(Ui.font(Font.BOLD, 10));
        FontMetrics cfm = g.getFontMetrics();
        g.setColor(t.labelText);
        drawTrackedText(g, "PER-CORE", x, gridTop + cfm.getAscent(), Ui.scale(1.5f));
        int barsTop = gridTop + cfm.getAscent() + Ui.scale(6);
        int barsH = (y + h) - barsTop;
        if (barsH <= Ui.scale(6)) return;

        // No per-thread sample has arrived yet.
        if (cores.length == 0) {
            g.setFont(Ui.font(Font.PLAIN, 11));
            g.setColor(t.labelText);
            g.drawString("—", x, barsTop + g.getFontMetrics().getAscent());
            return;
        }

        // "NT" hw-threads badge, right-aligned on the per-core header line.
        String badge = cores.length + "T";
        FontMetrics bfm = g.getFontMetrics(Ui.font(Font.BOLD, 10));
        g.setColor(t.idle);
        g.drawString(badge, x + w - bfm.stringWidth(badge), gridTop + cfm.getAscent());

        // Copies the eased values so the equalizer draws one consistent set this frame.
        double[] vals = new double[cores.length];
        for (int i = 0; i < cores.length; i++) vals[i] = cores[i].value();
        drawCoreEqualizer(g, t, x, barsTop, w, barsH, vals);
    }

    /** Per-thread load as a row of vertical fills (frameless equalizer), one bar per
     *  thread. Each bar carries its own height over a faint track and takes the
     *  semantic tint from {@link HmiTheme#utilColor}. */
    private void drawCoreEqualizer(Graphics2D g, HmiTheme t, int x, int y, int w, int h, double[] cores) {
        int n = cores.length;
        if (n <= 0) return;
        int gap = n > 24 ? Ui.scale(1) : Ui.scale(2);
        // Bars never go below 2 scaled pixels, so with many threads the row can be wider than w.
        int barW = Math.max(Ui.scale(2), (w - gap * (n - 1)) / n);
        int usedW = barW * n + gap * (n - 1);
        // Example at scale 1: n = 8, w = 200 gives gap 2, barW 23, usedW 198, so sx = x + 1. An
        // overflowing row starts at x instead of a negative offset.
        int sx = x + Math.max(0, (w - usedW) / 2);   // centre the row
        // Keeps the corner radius at no more than half the bar width.
        int arc = Math.min(Ui.scale(2), barW / 2);

        for (int i = 0; i < n; i++) {
            double f = cores[i];
            if (Double.isNaN(f)) f = 0;
            // Clamped to 0..1 so the fill never exceeds the track.
            f = Math.max(0, Math.min(1, f));
            int bx = sx + i * (barW + gap);
            g.setColor(t.barTrack);                       // faint full-height track
            g.fillRoundRect(bx, y, barW, h, arc, arc);
            int fh = (int) Math.round(h * f);
            // A zero-height fill is skipped so no stray rounded sliver is drawn.
            if (fh > 0) {
                g.setColor(t.utilColor(f, WARN_FRAC, FAULT_FRAC));
                g.fillRoundRect(bx, y + h - fh, barW, fh, arc, arc);
            }
        }
    }
}
