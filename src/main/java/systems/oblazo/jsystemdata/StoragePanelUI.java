package systems.oblazo.jsystemdata;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STORAGE panel: the mounted volumes as stacked fill gauges
 * (mount · label · fs type, value text = used / total), plus the physical
 * drives as a compact strip with aggregate read/write throughput.
 *
 * An empty or absent volume list renders a neutral empty cell; if the disk
 * list is absent or empty the strip simply omits itself.
 *
 * paintBody only draws and reads the last snapshot; the gauges ease on the
 * shared clock. The snapshot arrives via {@link #update}; one volatile read
 * per frame.
 */
public class StoragePanelUI extends HmiPanel {

    /** Fill-gauge severity fractions. */
    private static final double WARN_FRAC = 0.80;
    private static final double FAULT_FRAC = 0.92;

    private volatile SystemSnapshot snap;

    // Eased targets: volume fill fraction + used bytes (each keyed by mount),
    // and aggregate read/write throughput (one count-up each).
    private final EasedSet volFrac = new EasedSet();
    private final EasedSet volUsed = new EasedSet();
    private final Eased rxAgg = new Eased();
    private final Eased txAgg = new Eased();

    public StoragePanelUI() {
        super("STORAGE");
    }

    @Override
    public void update(SystemSnapshot s) {
        // A null snapshot is ignored, so the panel keeps showing the last one it received.
        if (s == null) return;
        snap = s;
        List<SystemSnapshot.VolumeInfo> vols = s.volumes();
        if (vols != null) {
            Set<String> mounts = new HashSet<>();
            for (SystemSnapshot.VolumeInfo v : vols) {
                String mount = v.mount();
                mounts.add(mount);
                double frac = v.usedFraction();
                // A NaN fill fraction is eased toward 0 so the gauge and its colour ramp never
                // take a NaN.
                volFrac.target(mount, Double.isNaN(frac) ? 0.0 : frac);
                volUsed.target(mount, v.usedBytes());
            }
            // Eased entries for mounts missing from this snapshot are dropped. When the volume
            // list is null, both sets keep their previous targets.
            volFrac.retain(mounts);
            volUsed.retain(mounts);
        }
        List<SystemSnapshot.DiskInfo> disks = s.disks();
        // Throughput is recomputed from zero on each update, so an absent disk list eases both
        // counters back to 0.
        double rd = 0, wr = 0;
        if (disks != null) {
            for (SystemSnapshot.DiskInfo d : disks) {
                rd += Math.max(0, d.readBytesPerSec());   // negative rates
                wr += Math.max(0, d.writeBytesPerSec());  // count as zero
            }
        }
        rxAgg.target(rd);
        txAgg.target(wr);
        repaint();
    }

    @Override
    protected void onTick(double dt) {
        // Both gauge sets share one rate so the bar fill and its used-bytes text move in step.
        volFrac.tick(dt, EASE_RATE);
        volUsed.tick(dt, EASE_RATE);
        rxAgg.tick(dt, 5);
        txAgg.tick(dt, 5);
    }

    @Override
    protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        // One read of the volatile field, so an update arriving mid-frame cannot mix two
        // snapshots.
        SystemSnapshot s = snap;
        List<SystemSnapshot.VolumeInfo> vols = s == null ? null : s.volumes();
        List<SystemSnapshot.DiskInfo> disks = s == null ? null : s.disks();

        int gap = Ui.scale(10);
        boolean hasDisks = disks != null && !disks.isEmpty();

        // Disks strip height: header (20) + one row per disk (16) + a pad
        // (10), capped at half the panel.
        int diskRows = hasDisks ? Math.min(disks.size(), 4) : 0;
        int diskStripH = hasDisks ? Ui.scale(20) + diskRows * Ui.scale(16) + Ui.scale(10) : 0;
        // For two disks at scale 1: 20 + 2 × 16 + 10 = 62 px of strip, plus the 10 px gap gives
        // 72.
        int stripBlock = hasDisks ? diskStripH + gap : 0;
        // After this cap the strip can be shorter than its rows need; drawDiskStrip fits its rows
        // to the height it is actually given.
        if (stripBlock > h / 2) stripBlock = h / 2;

        int volsH = h - stripBlock;
        drawVolumes(g, t, x, y, w, volsH, vols);
        if (hasDisks) {
            int sy = y + volsH + gap;
            // This height equals stripBlock minus gap, so it can be zero or less after the cap;
            // drawDiskStrip returns early in that case.
            drawDiskStrip(g, t, x, sy, w, h - volsH - gap, disks);
        }
    }

    // -------------------------------------------------------------------------
    // Volumes — stacked fill-gauge rows
    // -------------------------------------------------------------------------

    /**
     * One row per volume: the name line ({@code mount  label (fs)}, collapsing
     * to just {@code mount (fs)} when the label is a dash) plus a value line,
     * on a fill bar whose colour is the theme's ramp of the fill fraction.
     */
    private void drawVolumes(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                             List<SystemSnapshot.VolumeInfo> vols) {
        if (vols == null || vols.isEmpty()) {
            drawEmpty(g, t, x, y, w, h, "No volumes");
            return;
        }
        int rowGap = Ui.scale(8);
        int barBlock = Ui.scale(34);
        int rowH = barBlock + rowGap;

        // Overflow-aware: reserve a row for the "+N more" note whenever the
        // block does not fit.
        int capacity = Math.max(1, (h + rowGap) / rowH);
        // Capacity adds one rowGap back because the last row needs none. At scale 1 with h = 200:
        // (200 + 8) / 42 = 4 rows.
        int n = vols.size();
        boolean overflow = n > capacity;
        // With 6 volumes and a capacity of 4, three rows are drawn and the note reads "+ 3 more
        // volumes". At least one row is always attempted.
        int shown = overflow ? Math.max(1, capacity - 1) : Math.min(n, capacity);

        int cy = y;
        for (int i = 0; i < shown; i++) {
            SystemSnapshot.VolumeInfo v = vols.get(i);
            // Stops before a bar would cross the bottom edge of the block.
            if (cy + barBlock > y + h) break;
            String mount = Fmt.orDash(v.mount());
            String label = Fmt.orDash(v.label());
            String fs = Fmt.orDash(v.fsType());
            StringBuilder lab = new StringBuilder(mount);
            if (!"—".equals(label)) lab.append("  ").append(label);
            lab.append(" (").append(fs).append(")");

            // Eased values are keyed by the raw mount, as set in update, not by its dashed display
            // form.
            double frac = volFrac.value(v.mount());
            if (Double.isNaN(frac)) frac = 0.0;
            // Used bytes count up through easing, while the total is taken straight from the
            // snapshot.
            String value = Fmt.bytes((long) volUsed.value(v.mount())) + " / "
                    + Fmt.bytes(v.totalBytes());

            Color fill = t.utilColor(frac, WARN_FRAC, FAULT_FRAC);
            drawLabeledBar(g, t, x, cy, w, barBlock, lab.toString(), value, frac, fill);
            cy += rowH;
        }

        if (overflow) {
            int more = n - shown;
            g.setFont(Ui.font(Font.PLAIN, 11));
            g.setColor(t.labelText);
            FontMetrics fm = g.getFontMetrics();
            String cap = "+ " + more + " more volume" + (more == 1 ? "" : "s");
            // The note's baseline is clamped so it never drops below the block's bottom edge.
            int by = Math.min(y + h, cy + fm.getAscent());
            g.drawString(clip(fm, cap, w), x, by);
        }
    }

    // -------------------------------------------------------------------------
    // Disks strip — physical drives + aggregate throughput
    // -------------------------------------------------------------------------

    /**
     * The physical-drives strip: a header with the two eased aggregate
     * read/write throughput values on the right, then one
     * model-left / capacity-right row per drive (capped at four).
     *
     * While neither aggregate exceeds 1024 B/s the header shows the drive
     * count instead of the throughput.
     */
    private void drawDiskStrip(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                               List<SystemSnapshot.DiskInfo> disks) {
        // Reached when the half-panel cap leaves no room below the gap.
        if (h <= 0) return;
        drawCell(g, t, x, y, w, h);

        int pad = Ui.scale(12);
        int ix = x + pad;
        int iw = w - 2 * pad;

        // Header: caption left, throughput (or drive count) right.
        g.setFont(Ui.font(Font.BOLD, 10));
        g.setColor(t.labelText);
        FontMetrics hfm = g.getFontMetrics();
        int hy = y + Ui.scale(8) + hfm.getAscent();
        drawTrackedText(g, "PHYSICAL DRIVES", ix, hy, Ui.scale(1.6f));

        double rd = rxAgg.value(), wr = txAgg.value();
        // The header shows throughput once either aggregate passes 1024 B/s; at or below that on
        // both, it shows the drive count.
        if (rd > 1024 || wr > 1024) {
            String io = "↓ " + Fmt.bytesPerSec(rd) + "    ↑ " + Fmt.bytesPerSec(wr);
            g.setColor(t.valueText);
            g.drawString(io, x + w - pad - g.getFontMetrics().stringWidth(io), hy);
        } else {
            String badge = disks.size() + (disks.size() == 1 ? " DRIVE" : " DRIVES");
            // The tracked width is measured so the right alignment includes the letter spacing.
            int bw = trackedWidth(hfm, badge, Ui.scale(1.6f));
            g.setColor(t.idle);
            drawTrackedText(g, badge, x + w - pad - bw, hy, Ui.scale(1.6f));
        }

        // Drive rows: model left, capacity in bold value colour right.
        Font modelFont = Ui.font(Font.PLAIN, 11);
        Font sizeFont = Ui.font(Font.BOLD, 11);
        FontMetrics sfm = g.getFontMetrics(sizeFont);
        int lineH = Ui.scale(16);
        int ly = hy + Ui.scale(6) + g.getFontMetrics(modelFont).getAscent();
        // Rows fit between the header and a 4 px bottom pad.
        int maxLines = Math.max(0, (y + h - (hy + Ui.scale(6)) - Ui.scale(4)) / lineH);
        // The cap of four matches the row count paintBody reserves.
        int shown = Math.min(disks.size(), Math.min(maxLines, 4));
        for (int i = 0; i < shown; i++) {
            SystemSnapshot.DiskInfo d = disks.get(i);
            String model = Fmt.orDash(d.model());
            String size = d.sizeBytes() > 0 ? Fmt.bytes(d.sizeBytes()) : "—";
            // The size is measured first so the model text can be clipped to whatever width
            // remains, less a 10 px gap.
            int szw = sfm.stringWidth(size);
            g.setFont(sizeFont);
            g.setColor(t.valueText);
            g.drawString(size, ix + iw - szw, ly);
            g.setFont(modelFont);
            g.setColor(t.labelText);
            FontMetrics mfm = g.getFontMetrics();
            g.drawString(clip(mfm, model, iw - szw - Ui.scale(10)), ix, ly);
            ly += lineH;
        }
        // The overflow note is drawn only when at least one drive row fits above it.
        if (disks.size() > shown && shown > 0) {
            int more = disks.size() - shown;
            g.setFont(Ui.font(Font.PLAIN, 10));
            g.setColor(t.idle);
            g.drawString("+ " + more + " more", ix, ly);
        }
    }

    /** Neutral empty-state cell: centred message with an idle lamp. */
    private void drawEmpty(Graphics2D g, HmiTheme t, int x, int y, int w, int h, String msg) {
        drawCell(g, t, x, y, w, h);
        g.setFont(Ui.font(Font.BOLD, 12));
        g.setColor(t.labelText);
        FontMetrics fm = g.getFontMetrics();
        String m = clip(fm, msg, w - Ui.scale(24));
        int tw = fm.stringWidth(m);
        g.drawString(m, x + (w - tw) / 2, y + h / 2 + fm.getAscent() / 2);
        // The lamp sits 16 px left of the centred text, so it tracks the text's start as the
        // message width changes.
        statusLamp(g, t.idle, x + (w - tw) / 2 - Ui.scale(16), y + h / 2,
                Ui.scale(4), 0.7f);
    }
}
