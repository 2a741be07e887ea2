package systems.oblazo.jsystemdata;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.List;

/**
 * Memory panel. Physical-RAM and swap utilization bars ("<used> / <total>") over a spec table
 * (available, page size) and a module list. Both bars tint by load and blink at warn/fault levels.
 */
public class MemoryPanelUI extends HmiPanel {

    private static final double WARN_FRAC = 0.75;
    private static final double FAULT_FRAC = 0.90;
    private static final int MAX_MODULE_ROWS = 4;

    /**
     * Every field starts at zero, so the total is zero and the bars show "—" until the first
     * update.
     */
    private volatile SystemSnapshot.MemoryInfo data =
            new SystemSnapshot.MemoryInfo(0, 0, 0, 0, 0, List.of());

    private final Eased physFrac = new Eased();
    private final Eased physUsed = new Eased();
    private final Eased swapFrac = new Eased();
    private final Eased swapUsed = new Eased();

    public MemoryPanelUI() {
        super("MEMORY");
    }

    @Override
    public void update(SystemSnapshot s) {
        // A null snapshot or null memory section keeps the last data on screen.
        if (s == null || s.memory() == null) return;
        data = s.memory();
        SystemSnapshot.MemoryInfo m = data;
        physFrac.target(m.usedFraction());
        physUsed.target(m.usedBytes());
        // Without a reported swap total the swap fraction is pinned to 0.
        swapFrac.target(m.swapTotalBytes() > 0 ? m.swapFraction() : 0.0);
        swapUsed.target(m.swapUsedBytes());
        repaint();
    }

    @Override
    protected void onTick(double dt) {
        // Values converge on the targets set in update() so the bars slide rather than jump.
        physFrac.tick(dt, EASE_RATE);
        physUsed.tick(dt, EASE_RATE);
        swapFrac.tick(dt, EASE_RATE);
        swapUsed.tick(dt, EASE_RATE);
    }

    @Override
    protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        // Read the volatile field once so the whole frame paints from one snapshot.
        SystemSnapshot.MemoryInfo m = data;
        int gap = Ui.scale(10);

        // ── Top: physical + swap utility bars (framed cell) ─────────────────────────────
        int barsH = Math.min(Math.max(Ui.scale(86), h * 40 / 100), h - Ui.scale(96));
        // When height is short the bars take almost everything. For example, h=150 gives
        // min(86,54)=54, which is below 70, so barsH becomes max(70,140)=140. specH is then 0, and
        // the lower cell is skipped.
        if (barsH < Ui.scale(70)) barsH = Math.max(Ui.scale(70), h - gap);
        drawCell(g, t, x, y, w, barsH);
        {
            int px = x + Ui.scale(14), py = y + Ui.scale(12);
            int pw = w - Ui.scale(28);
            int ph = barsH - Ui.scale(24);
            drawUtilBars(g, t, px, py, pw, ph, m);
        }

        // ── Bottom: spec table over the module list, in their own framed cell ───────────
        int specY = y + barsH + gap;
        int specH = h - barsH - gap;
        // The lower cell is drawn only if it has more than 24 scaled pixels.
        if (specH > Ui.scale(24)) {
            drawCell(g, t, x, specY, w, specH);
            drawSpecAndModules(g, t, x + Ui.scale(14), specY + Ui.scale(10), w - Ui.scale(28), specH - Ui.scale(20), m);
        }
    }

    /** Physical-RAM utilization bar (the headline number) plus a compact swap bar under it. */
    private void drawUtilBars(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                              SystemSnapshot.MemoryInfo m) {
        // A zero total (no RAM figure, or no swap) draws an empty bar with a "—" value.
        boolean hasMem = m != null && m.totalBytes() > 0;
        int barGap = Ui.scale(12);
        // The physical bar gets 58% of the space left after the gap, and swap gets the rest. For
        // example, h=96 gives physH=(84*58)/100=48 and swapH=36.
        int physH = Math.max(Ui.scale(30), (h - barGap) * 58 / 100);
        int swapH = Math.max(Ui.scale(22), h - barGap - physH);

        // Physical RAM — main bar.
        double physFracV = hasMem ? physFrac.value() : 0.0;
        // The used figure is the eased value, so it slides with the bar; the total is the raw
        // snapshot value.
        String physVal = hasMem
                ? Fmt.bytes((long) physUsed.value()) + " / " + Fmt.bytes(m.totalBytes())
                : "—";
        Color physFill = t.utilColor(physFracV, WARN_FRAC, FAULT_FRAC);
        // The fault level is tested before warn, so a fraction of 0.90 or more always uses
        // faultBlink.
        float physBlink = !hasMem ? 1.0f
                : physFracV >= FAULT_FRAC ? faultBlink()
                : physFracV >= WARN_FRAC  ? warnBlink() : 1.0f;
        // The fill alpha is scaled by the blink factor. A factor of 1.0 leaves the color as it is.
        Color physTint = physBlink < 1.0f
                ? HmiTheme.alpha(physFill, (int) (physFill.getAlpha() * physBlink))
                : physFill;
        drawLabeledBar(g, t, x, y, w, physH, "PHYSICAL", physVal, physFracV, physTint);

        // Swap — secondary bar.
        boolean hasSwap = m != null && m.swapTotalBytes() > 0;
        double swapFracV = hasSwap ? swapFrac.value() : 0.0;
        String swapVal = hasSwap
                ? Fmt.bytes((long) swapUsed.value()) + " / " + Fmt.bytes(m.swapTotalBytes())
                : "—";
        // Same thresholds as the physical bar so the color meaning is consistent.
        Color swapFill = t.utilColor(swapFracV, WARN_FRAC, FAULT_FRAC);
        float swapBlink = !hasSwap ? 1.0f
                : swapFracV >= FAULT_FRAC ? faultBlink()
                : swapFracV >= WARN_FRAC  ? warnBlink() : 1.0f;
        Color swapTint = swapBlink < 1.0f
                ? HmiTheme.alpha(swapFill, (int) (swapFill.getAlpha() * swapBlink))
                : swapFill;
        drawLabeledBar(g, t, x, y + physH + barGap, w, swapH, "SWAP", swapVal, swapFracV, swapTint);
    }

    /** Spec table (available / page size) with the module list below it. */
    private void drawSpecAndModules(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                                    SystemSnapshot.MemoryInfo m) {
        boolean hasMem = m != null;
        List<String> mods = hasMem && m.modules() != null ? m.modules() : List.of();

        // Key/value rows on top, then a "MODULES" sub-header and the module list.
        String[] labels = {"Available", "Page size"};
        String[] values = {
                hasMem && m.availableBytes() > 0 ? Fmt.bytes(m.availableBytes()) : "—",
                hasMem && m.pageSizeBytes() > 0 ? Fmt.bytes(m.pageSizeBytes()) : "—"
        };
        int specRowH = Ui.scale(18);
        // Two rows at 18 each, clamped so the band never exceeds the available height.
        int specBandH = Math.min(specRowH * labels.length, h);
        drawKeyValueRows(g, t, x, y, w, specBandH, labels, values, 12);

        int listY = y + specBandH + Ui.scale(8);
        int listH = (y + h) - listY;
        // Below 17 scaled pixels there is no room for the sub-header, so the module block is
        // skipped.
        if (listH <= Ui.scale(16)) return;

        // "MODULES" sub-header (small caps + module count) so the module block reads clearly.
        g.setFont(Ui.font(Font.BOLD, 10));
        FontMetrics hfm = g.getFontMetrics();
        g.setColor(t.labelText);
        drawTrackedText(g, "MODULES", x, listY + hfm.getAscent(), Ui.scale(1.6f));
        String badge = mods.isEmpty() ? "—" : mods.size() + (mods.size() == 1 ? " DIMM" : " DIMMS");
        int badgeW = trackedWidth(hfm, badge, Ui.scale(1.6f));
        g.setColor(t.idle);
        drawTrackedText(g, badge, x + w - badgeW, listY + hfm.getAscent(), Ui.scale(1.6f));
        // Faint rule across the sub-header between caption and badge.
        int capW = trackedWidth(hfm, "MODULES", Ui.scale(1.6f));
        int divX = x + capW + Ui.scale(8);
        int divEnd = x + w - badgeW - Ui.scale(8);
        // The rule is drawn only when caption and badge leave a gap between them.
        if (divEnd > divX) {
            g.setColor(HmiTheme.alpha(t.dividerLine, t.isDark() ? 22 : 34));
            g.fillRect(divX, listY + hfm.getAscent() / 2, divEnd - divX, 1);
        }

        int rowsTop = listY + hfm.getHeight() + Ui.scale(2);
        int rowsH = (y + h) - rowsTop;
        if (rowsH <= 0) return;

        Font rowFont = Ui.font(Font.PLAIN, 11);
        g.setFont(rowFont);
        FontMetrics rfm = g.getFontMetrics();
        int rowH = rfm.getHeight() + Ui.scale(2);
        // At least one row, even if rowsH is smaller than a row height.
        int maxRows = Math.max(1, rowsH / rowH);

        if (mods.isEmpty()) {
            g.setColor(t.labelText);
            g.drawString("—", x, rowsTop + rfm.getAscent());
            return;
        }

        // No more than MAX_MODULE_ROWS rows, and fewer if the height allows fewer.
        int budget = Math.min(maxRows, MAX_MODULE_ROWS);
        boolean overflow = mods.size() > budget;
        // On overflow the last row is kept for "+N more". For example, 6 modules with a budget of
        // 4 show 3 modules and "+3 more". With a budget of 1, only "+6 more" is shown.
        int shown = overflow ? Math.max(0, budget - 1) : Math.min(mods.size(), budget);
        int ry = rowsTop;
        int dotR = Ui.scale(2);
        for (int i = 0; i < shown; i++) {
            int baseline = ry + rfm.getAscent();
            // Small info-blue bullet before each module string.
            g.setColor(HmiTheme.alpha(t.info, t.isDark() ? 200 : 220));
            g.fillOval(x, baseline - rfm.getAscent() / 2 - dotR, dotR * 2, dotR * 2);
            g.setColor(t.valueText);
            String s = Fmt.orDash(mods.get(i));
            int textX = x + dotR * 2 + Ui.scale(6);
            g.drawString(clip(rfm, s, (x + w) - textX), textX, baseline);
            ry += rowH;
        }
        if (overflow) {
            int remaining = mods.size() - shown;
            g.setColor(t.labelText);
            int moreX = x + dotR * 2 + Ui.scale(6);
            g.drawString(clip(rfm, "+" + remaining + " more", (x + w) - moreX),
                    moreX, ry + rfm.getAscent());
        }
    }
}
