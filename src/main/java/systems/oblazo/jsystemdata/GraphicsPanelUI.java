/*
 * Turns each SystemSnapshot passed to update into the GRAPHICS panel picture. update stores the
 * snapshot in a volatile field and sets the targets of five Eased values. onTick moves those
 * values toward their targets. paintBody reads the stored snapshot once, splits the height into an
 * adapter grid, an optional live block and a displays strip, then hands each region to its own
 * draw method. Only the live block reads the eased values; the adapter cells and the display rows
 * draw the snapshot's fields directly.
 */
package systems.oblazo.jsystemdata;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

/**
 * GRAPHICS chassis panel.
 *
 * <p>Top region is a grid of per-adapter cells populated from
 * {@code SystemSnapshot.gpus()}. The grid uses 2 columns when there are at
 * least 2 GPUs and the panel is wide enough, otherwise 1 column. Each cell
 * renders: bay-status lamp + adapter name, then a key/value table
 * (Vendor / VRAM / Driver / Device) using the shared
 * {@link #drawKeyValueRows} helper.
 *
 * <p>An optional GPU LIVE block shows eased load, VRAM fill, clock and power
 * when the live metrics report a GPU.
 *
 * <p>Bottom region is a DISPLAYS strip listing each monitor with its current
 * mode (resolution, refresh rate, bit depth) and a green status lamp.
 */
public class GraphicsPanelUI extends HmiPanel {
	/**
	 * Written by update and copied into a local at the start of paintBody, so one paint pass works
	 * from a single snapshot even if update replaces it meanwhile.
	 */
	private volatile SystemSnapshot snap;
	private volatile SystemSnapshot.LiveMetrics live;

	/**
	 * The five eased values share one lifecycle: update sets their targets, onTick advances them,
	 * and drawGpuLive reads them, so the bars and numbers glide between samples instead of
	 * jumping.
	 */
	private final Eased gLoad = new Eased();
	private final Eased gClock = new Eased();
	private final Eased gPower = new Eased();
	private final Eased gMemUsed = new Eased();
	private final Eased gMemFrac = new Eased();

	public GraphicsPanelUI() { super("GRAPHICS"); }

	@Override public void update(SystemSnapshot s) {
		if (s == null) return;
		snap = s;
		SystemSnapshot.LiveMetrics lm = s.live();
		live = lm;
		if (lm != null) {
			// A NaN load or power becomes 0, so the eased value always has a number to move
			// toward; clock and memory targets are passed through unchanged.
			gLoad.target(Double.isNaN(lm.gpuLoad()) ? 0 : lm.gpuLoad());
			gClock.target(lm.gpuClockHz());
			gPower.target(Double.isNaN(lm.gpuPowerW()) ? 0 : lm.gpuPowerW());
			gMemUsed.target(lm.gpuMemUsedBytes());
			gMemFrac.target(lm.gpuMemFraction());
		}
		repaint();
	}

	@Override protected void onTick(double dt) {
		// Every eased value gets the same frame time and the same rate argument, so they all
		// advance in step.
		gLoad.tick(dt, 6); gClock.tick(dt, 6); gPower.tick(dt, 6);
		gMemUsed.tick(dt, 6); gMemFrac.tick(dt, 6);
	}

	@Override protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
		final SystemSnapshot s = snap;
		// A missing snapshot or a null list becomes an empty list, so the draw methods only need
		// isEmpty checks.
		final List<SystemSnapshot.GpuInfo>     gpus = (s == null || s.gpus()     == null) ? List.of() : s.gpus();
		final List<SystemSnapshot.DisplayInfo> displays = (s == null || s.displays() == null) ? List.of() : s.displays();
		final SystemSnapshot.LiveMetrics lm = s == null ? null : s.live();
		final boolean hasLive = lm != null && lm.hasGpu();
		final int gap = Ui.scale(10);

		// Split vertical budget between adapter cell(s), the optional LIVE
		// block (utilization heartbeat), and the DISPLAYS strip below. The
		// LIVE block only renders when the live metrics report a GPU.
		int dispRows = Math.max(1, displays.isEmpty() ? 1 : displays.size());
		int dispRowH = Ui.scale(20);
		int dispHeaderH = Ui.scale(16);
		// The displays strip is capped at 40% of the height. At scale 1 with three displays, the
		// strip wants 16 + 3·20 + 16 = 92 px; with h = 200 the cap gives 80.
		int dispH = Math.min(h * 40 / 100, dispHeaderH + dispRows * dispRowH + Ui.scale(16));
		int liveH = hasLive ? Ui.scale(66) : 0;
		// At scale 1 with live data and h = 150, one display gives dispH = 52 and gpuH = 150 − 52
		// − 10 − 76 = 12. That is under 56, so DISPLAYS is dropped and gpuH becomes 64, which
		// keeps the live block.
		int gpuH = h - dispH - gap - (hasLive ? (liveH + gap) : 0);
		if (gpuH < Ui.scale(56)) {
			// Panel is very short — drop DISPLAYS, then the LIVE block if
			// still needed, so the adapter cell stays readable.
			dispH = 0;
			gpuH = h - gap - (hasLive ? (liveH + gap) : 0);
			if (gpuH < Ui.scale(56)) { liveH = 0; gpuH = h - gap; }
		}

		// Regions are drawn top to bottom, and yy moves past each one that was given height,
		// together with its gap.
		drawGpuRegion(g, t, x, y, w, gpuH, gpus);

		int yy = y + gpuH + gap;
		if (liveH > 0) { drawGpuLive(g, t, x, yy, w, liveH, lm); yy += liveH + gap; }
		if (dispH > 0) drawDisplays(g, t, x, yy, w, dispH, displays);
	}

	/* ======================= GPU LIVE heartbeat ======================= */

	private void drawGpuLive(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
	                                SystemSnapshot.LiveMetrics lm) {
		drawCell(g, t, x, y, w, h);

		int pad = Ui.scale(12);
		int ix = x + pad, iw = w - pad * 2;

		g.setFont(Ui.font(Font.BOLD, 10));
		FontMetrics cf = g.getFontMetrics();
		int capY = y + Ui.scale(9) + cf.getAscent();
		g.setColor(t.labelText);
		drawTrackedText(g, "GPU LIVE", ix, capY, Ui.scale(1.6f));

		// Right-aligned: clock + power. Each part only shown when it is real.
		StringBuilder cp = new StringBuilder();
		// The clock appears only above 1e6 Hz, so a zero or unknown eased clock leaves no text
		// behind.
		if (gClock.value() > 1e6) cp.append(Fmt.hz(Math.round(gClock.value())));
		// Whether power is shown depends on the raw sample being a number, while the figure
		// printed is the eased value.
		if (lm != null && !Double.isNaN(lm.gpuPowerW())) {
			if (cp.length() > 0) cp.append("   ·   ");
			cp.append(Math.round(gPower.value())).append(" W");
		}
		if (cp.length() > 0) {
			g.setColor(t.valueText);
			// The text is right-aligned by subtracting its measured width from the inner right
			// edge.
			g.drawString(cp.toString(), ix + iw - cf.stringWidth(cp.toString()), capY);
		}

		int barsY = capY + Ui.scale(6);
		// Bars fill whatever height is left below the caption; if nothing is left, only the
		// caption and the clock/power text are drawn.
		int barsH = (y + h - pad) - barsY;
		if (barsH <= 0) return;
		int colGap = Ui.scale(16);
		// Two equal columns split the inner width after one column gap: LOAD on the left, VRAM on
		// the right.
		int colW = (iw - colGap) / 2;
		double loadV = gLoad.value(); if (Double.isNaN(loadV)) loadV = 0;
		drawLabeledBar(g, t, ix, barsY, colW, barsH,
				"LOAD", Fmt.pct(loadV), loadV,
				t.utilColor(loadV, 0.75, 0.90));

		double memFrac = gMemFrac.value(); if (Double.isNaN(memFrac)) memFrac = 0;
		// The used/total label needs a positive total. Otherwise a dash is shown, but the bar
		// still draws the eased fraction.
		String vram = (lm != null && lm.gpuMemTotalBytes() > 0)
				? Fmt.bytes((long) gMemUsed.value()) + " / " + Fmt.bytes(lm.gpuMemTotalBytes())
				: "—";
		drawLabeledBar(g, t, ix + colW + colGap, barsY, colW, barsH,
				"VRAM", vram, memFrac, t.info);
	}

	/* ======================= GPU adapters ======================= */

	private void drawGpuRegion(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
	                                  List<SystemSnapshot.GpuInfo> gpus) {
		if (gpus.isEmpty()) {
			drawCell(g, t, x, y, w, h);
			drawEmpty(g, t, x, y, w, h, "NO GRAPHICS ADAPTER DETECTED");
			return;
		}

		int n = gpus.size();
		int gap = Ui.scale(10);
		// Two columns require both at least two adapters and at least 520 scaled pixels of width.
		// With 3 adapters and 2 columns, rows = ceil(3/2) = 2, and adapter index 2 lands at c = 0,
		// r = 1.
		int cols = (n >= 2 && w >= Ui.scale(520)) ? 2 : 1;
		int rows = (int) Math.ceil((double) n / cols);
		int cellW = (w - gap * (cols - 1)) / cols;
		int cellH = (h - gap * (rows - 1)) / rows;

		for (int i = 0; i < n; i++) {
			int c = i % cols, r = i / cols;
			int cx = x + c * (cellW + gap);
			int cy = y + r * (cellH + gap);
			drawGpuCell(g, t, cx, cy, cellW, cellH, gpus.get(i));
		}
	}

	private void drawGpuCell(Graphics2D g, HmiTheme t, int x, int y, int w, int h, SystemSnapshot.GpuInfo gpu) {
		drawCell(g, t, x, y, w, h);

		int pad = Ui.scale(12);
		int innerX = x + pad;
		int innerW = w - pad * 2;

		// Header row: lamp bay + adapter name (truncated to fit).
		g.setFont(Ui.font(Font.BOLD, 12));
		FontMetrics nfm = g.getFontMetrics();
		int nameY = y + pad + nfm.getAscent();
		int lampR = Ui.scale(4);
		int lampX = innerX + lampR;
		// The lamp's centre sits half an ascent above the baseline, which lines it up with the
		// middle of the name text.
		statusLamp(g, t.info, lampX, nameY - nfm.getAscent() / 2, lampR, 1f);

		int nameX = lampX + lampR + Ui.scale(8);
		String name = Fmt.orDash(gpu == null ? null : gpu.name());
		g.setColor(t.headerText);
		// The name is clipped to the space from its start to the cell's inner right edge.
		drawTrackedText(g, clip(nfm, name, (x + w - pad) - nameX), nameX, nameY, Ui.scale(0.5f));

		int lineY = nameY + Ui.scale(6);
		// The divider uses a lower alpha on dark themes than on light ones.
		g.setColor(HmiTheme.alpha(t.dividerLine, t.isDark() ? 40 : 60));
		g.fillRect(innerX, lineY, innerW, 1);

		// Build the key/value list with sensible defaults so missing fields
		// still display an em-dash.
		String vendor = gpu == null ? null : gpu.vendor();
		// A VRAM size of zero or less counts as unknown and shows a dash, like the other missing
		// fields.
		String vram   = (gpu != null && gpu.vramBytes() > 0) ? Fmt.bytes(gpu.vramBytes()) : "—";
		String driver = gpu == null ? null : gpu.versionInfo();
		String device = gpu == null ? null : gpu.deviceId();
		String[] labels = { "Vendor", "VRAM", "Driver", "Device" };
		String[] values = {
				Fmt.orDash(vendor), vram, Fmt.orDash(driver), Fmt.orDash(device)
		};

		int rowsY = lineY + Ui.scale(8);
		int rowsH = (y + h - pad) - rowsY;
		if (rowsH <= 0) return;
		int fontPt = (w >= Ui.scale(300)) ? 12 : 11;
		// One row is allowed per 17 scaled pixels, limited to 1–4 rows. With rowsH = 60 at scale 1
		// that gives 3 rows: Vendor, VRAM and Driver. At least one row is drawn even when none
		// fits.
		int show = Math.max(1, Math.min(labels.length, rowsH / Ui.scale(17)));
		drawKeyValueRows(g, t, innerX, rowsY, innerW, rowsH,
				Arrays.copyOf(labels, show),
				Arrays.copyOf(values, show),
				fontPt);
	}

	/* ======================= DISPLAYS ======================= */

	private void drawDisplays(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
	                                 List<SystemSnapshot.DisplayInfo> displays) {
		drawCell(g, t, x, y, w, h);

		int pad = Ui.scale(12);
		int innerX = x + pad;
		int innerW = w - pad * 2;

		g.setFont(Ui.font(Font.BOLD, 11));
		FontMetrics hfm = g.getFontMetrics();
		int headY = y + Ui.scale(10) + hfm.getAscent();
		g.setColor(t.labelText);
		drawTrackedText(g, "DISPLAYS", innerX, headY, Ui.scale(2.0f));

		// "N OUTPUTS" tally on the right of the header.
		if (!displays.isEmpty()) {
			// The count takes the singular form only for exactly one display.
			String cnt = displays.size() + (displays.size() == 1 ? " OUTPUT" : " OUTPUTS");
			// The tracked width is measured with the same tracking used to draw the count, so the
			// count ends exactly at the inner right edge.
			int cw = trackedWidth(hfm, cnt, Ui.scale(1.5f));
			g.setColor(t.valueText);
			drawTrackedText(g, cnt, innerX + innerW - cw, headY, Ui.scale(1.5f));
		}

		int listY = headY + Ui.scale(8);
		int rowH = Ui.scale(20);
		if (displays.isEmpty()) {
			g.setFont(Ui.font(Font.PLAIN, 12));
			g.setColor(t.labelText);
			int by = listY + g.getFontMetrics().getAscent();
			// With no displays, a dimmed idle lamp and a placeholder line take the place of the
			// list.
			statusLamp(g, t.idle, innerX + Ui.scale(4), listY + rowH / 2 - Ui.scale(2), Ui.scale(4), 0.7f);
			g.drawString("—  no display attached", innerX + Ui.scale(16), by);
			return;
		}

		g.setFont(Ui.font(Font.BOLD, 12));
		FontMetrics rfm = g.getFontMetrics();
		Font labelFont = Ui.font(Font.PLAIN, 12);
		FontMetrics lfm = g.getFontMetrics(labelFont);

		int lampR = Ui.scale(4);
		// Rows start after the lamp's full diameter plus 8 scaled pixels.
		int rowX = innerX + lampR * 2 + Ui.scale(8);
		int rowW = (innerX + innerW) - rowX;

		for (int i = 0; i < displays.size(); i++) {
			int ry = listY + i * rowH;
			// Rows that would cross the cell's bottom edge stop the loop, so some displays can go
			// undrawn while the header count still includes them.
			if (ry + rowH > y + h) break;
			// This baseline roughly centres the bold text vertically within the row.
			int baseline = ry + rowH / 2 + rfm.getAscent() / 2 - Ui.scale(2);

			if (i > 0) {
				g.setColor(HmiTheme.alpha(t.dividerLine, t.isDark() ? 14 : 22));
				g.fillRect(innerX, ry, innerW, 1);
			}

			SystemSnapshot.DisplayInfo d = displays.get(i);
			statusLamp(g, t.ok, innerX + lampR, ry + rowH / 2, lampR, 1f);

			String dn = Fmt.orDash(d == null ? null : d.name());
			// The name gets 45% of the row width, but never less than 40 scaled pixels. The mode
			// gets the rest minus an 8-pixel gap and is right-aligned.
			int nameMaxW = Math.max(Ui.scale(40), rowW * 9 / 20);
			g.setFont(labelFont);
			g.setColor(t.labelText);
			g.drawString(clip(lfm, dn, nameMaxW), rowX, baseline);

			String mode = formatMode(d);
			g.setFont(rfm.getFont());
			String mClip = clip(rfm, mode, rowW - nameMaxW - Ui.scale(8));
			int mw = rfm.stringWidth(mClip);
			g.setColor(t.valueText);
			g.drawString(mClip, innerX + innerW - mw, baseline);
		}
	}

	/**
	 * Joins only the parts that are positive, adding separators only between parts that are
	 * present. For example, 2560, 1440, 144 and 10 give "2560x1440 @ 144 Hz  10-bit", while a
	 * refresh rate alone gives "144 Hz". If no part is present, the result is a dash.
	 */
	private static String formatMode(SystemSnapshot.DisplayInfo d) {
		if (d == null) return "—";
		StringBuilder sb = new StringBuilder();
		if (d.widthPx() > 0 && d.heightPx() > 0) {
			sb.append(d.widthPx()).append('x').append(d.heightPx());
		}
		if (d.refreshHz() > 0) {
			if (sb.length() > 0) sb.append(" @ ");
			sb.append(d.refreshHz()).append(" Hz");
		}
		if (d.bitDepth() > 0) {
			if (sb.length() > 0) sb.append("  ");
			sb.append(d.bitDepth()).append("-bit");
		}
		return sb.length() == 0 ? "—" : sb.toString();
	}

	/**
	 * Centres an idle lamp and a bold message vertically in the given box, clipping the message at
	 * the right padding.
	 */
	private void drawEmpty(Graphics2D g, HmiTheme t, int x, int y, int w, int h, String msg) {
		int pad = Ui.scale(16);
		int lampR = Ui.scale(5);
		int cy = y + h / 2;
		statusLamp(g, t.idle, x + pad + lampR, cy, lampR, 0.7f);
		g.setFont(Ui.font(Font.BOLD, 12));
		FontMetrics fm = g.getFontMetrics();
		g.setColor(t.labelText);
		int tx = x + pad + lampR * 2 + Ui.scale(10);
		g.drawString(clip(fm, msg, (x + w - pad) - tx), tx, cy + fm.getAscent() / 2 - Ui.scale(1));
	}
}
