package systems.oblazo.jsystemdata;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JScrollPane;

/**
 * Temperatures panel: a left column with the CPU PACKAGE and GPU headlines,
 * beside a right area listing every temperature sensor (a flat list when few,
 * grouped by subsystem and scrollable when many) above a source/fan strip,
 * built on the shared {@link HmiPanel}/{@link Ui}/{@link HmiTheme} primitives.
 */
@SuppressWarnings("serial")
public class TemperaturesPanelUI extends HmiPanel {

    /**
     * These thresholds are inclusive and shared by the headlines, rows, bars and alarm border.
     */
    private static final double WARN_C = 80.0;
    private static final double FAULT_C = 90.0;
    private static final double SCALE_C = 100.0; // bar full-scale

    /** Up to this many sensors are drawn as a flat list of full-detail rows;
     * above it the sensors are grouped into compact columns and scroll. */
    private static final int GROUP_THRESHOLD = 12;

    /**
     * This starts non-null with empty lists and source "none", so painting before the first update
     * has data to read.
     */
    private volatile SystemSnapshot.ThermalInfo thermal =
            new SystemSnapshot.ThermalInfo(List.of(), List.of(), 0.0, "none");

    /** Smoothly-eased temperature (°C) per sensor and fan RPM per fan. Each tick
     * eases every current value toward its live target; the map keys are retained
     * to the live sensor set so a vanished reading can't reappear. */
    private final EasedSet tempEased = new EasedSet();
    private final EasedSet fanEased = new EasedSet();
    /** Last sensor count — detects when the layout actually changed (not every
     * poll) so relayout is rare. */
    private int lastTempCount = -1;

    /** Sensors grouped by subsystem, rebuilt once per poll. */
    private volatile List<Section> sections = List.of();

    /** Scroll position of the grouped layout (0 = top). */
    private int scrollY = 0;
    /** Last computed scroll extent — read by the mouse-wheel scroll + draw. */
    private int maxScroll = 0;
    /**
     * contentH holds the grouped content height from the last draw. At 0 or below, thumbHeight
     * returns 0.
     */
    private int contentH = 0;
    /** The grouped-view scroll viewport, needed only by the UI thread for
     * hit-testing — never written off it, so plainly published. */
    private Rectangle sensorRegion = null;
    /** Scrollbar geometry + drag state — computed and drawn on the EDT and read
     * by the EDT mouse handlers, all within one thread, so plain fields. */
    private int barX = 0, barW = 0;
    private boolean draggingThumb = false;
    private int dragOffset = 0;

    public TemperaturesPanelUI() {
        super("TEMPERATURES");
        // Mouse wheel scrolls the grouped sensor list when it applies; otherwise
        // the event bubbles up to the page scroller (HmiPanel listeners don't consume).
        addMouseWheelListener(e -> {
            Rectangle r = sensorRegion;                       // snapshot once
            int rot = e.getWheelRotation();
            // Wheel scrolling applies only over the grouped viewport, and only when the list can
            // still move in the wheel's direction. At either end the event passes to the page
            // instead.
            boolean canScroll = r != null && maxScroll > 0 && r.contains(e.getPoint())
                    && ((rot > 0 && scrollY < maxScroll) || (rot < 0 && scrollY > 0));   // capture once
            if (canScroll) {
                // Fixed scaled step per wheel notch.
                scrollY = clamp(scrollY + rot * Ui.scale(34), 0, maxScroll);
                repaint();
            } else {
                // Page can scroll (or nothing here): hand the event to the
                // enclosing JScrollPane so the whole dashboard still scrolls.
                Container p = getParent();
                while (p != null && !(p instanceof JScrollPane)) p = p.getParent();
                if (p != null) p.dispatchEvent(e);
            }
        });
        // Drag the scrollbar thumb to scroll (HmiPanel listeners don't consume, so
        // clicks elsewhere still pass through to the page).
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                Rectangle thumb = thumbRect();
                if (thumb != null && thumb.contains(e.getPoint())) {
                    draggingThumb = true;
                    // The grab offset keeps the point under the pointer fixed on the thumb while
                    // dragging.
                    dragOffset = e.getY() - thumb.y;
                }
            }
            @Override public void mouseDragged(MouseEvent e) {
                Rectangle r = sensorRegion;                   // snapshot once
                if (draggingThumb && r != null && maxScroll > 0) {
                    int th = thumbHeight();
                    // This inverts thumbRect's mapping. The thumb top is the pointer minus the
                    // grab offset, clamped to the track. With track 200, thumb 50 and ty 75,
                    // scrollY = 75 / 150 * 600 = 300.
                    int ty = clamp(e.getY() - dragOffset - r.y, 0, r.height - th);
                    scrollY = (r.height - th) <= 0 ? 0
                            : (int) Math.round(ty / (double) (r.height - th) * maxScroll);
                    repaint();
                }
            }
            @Override public void mouseReleased(MouseEvent e) { draggingThumb = false; }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    @Override
    public void update(SystemSnapshot s) {
        // A null snapshot or thermal block keeps the previous data, so thermal is never null after
        // construction.
        if (s == null || s.thermal() == null) return;
        thermal = s.thermal();
        // The volatile field is read once here, so the rest of the update works on one snapshot.
        SystemSnapshot.ThermalInfo th = thermal;

        Set<String> tempKeys = new HashSet<>();
        List<SystemSnapshot.SensorReading> temps = th.temperatures();
        // A null temperature list leaves tempKeys empty, so retain clears every eased value.
        if (temps != null) for (SystemSnapshot.SensorReading r : temps) { tempEased.target(r.name(), r.value()); tempKeys.add(r.name()); }
        tempEased.retain(tempKeys);

        Set<String> fanKeys = new HashSet<>();
        List<SystemSnapshot.SensorReading> fans = th.fans();
        if (fans != null) for (SystemSnapshot.SensorReading f : fans) { fanEased.target(f.name(), f.value()); fanKeys.add(f.name()); }
        fanEased.retain(fanKeys);

        sections = buildSections(temps, s.disks());

        int count = temps != null ? temps.size() : 0;
        // lastTempCount starts at -1, so the first update always revalidates, even with zero
        // sensors. A count change also resets the scroll to the top.
        if (count != lastTempCount) {       // layout changed — re-evaluate the preferred height
            lastTempCount = count;
            scrollY = 0;
            revalidate();
        }
        repaint();
    }

    @Override
    protected void onTick(double dt) {
        tempEased.tick(dt, 5.0);     // temperature/fan eased toward live targets
        fanEased.tick(dt, 5.0);
    }

    /**
     * Preferred height. With no data or the flat list (few sensors) the width
     * modes drive the height (-1); with the grouped layout the height is the
     * grouped column's measured height plus the source strip, at least the
     * headline column's minimum.
     */
    @Override
    int desiredHeight(int panelWidth) {
        SystemSnapshot.ThermalInfo th = thermal;
        // -1 lets the width-based height modes decide.
        if (th == null || !th.hasData()) return -1;               // no-signal card → width modes
        int n = th.temperatures().size();
        if (n <= GROUP_THRESHOLD) return -1;                      // flat list → width modes
        int gap = Ui.scale(10);
        int contentW = panelWidth - Ui.scale(36);                 // inset(12)*2 + stroke
        int headlineW = Math.min(Ui.scale(250), (contentW - gap) * 35 / 100);
        // This must match the inner width paintBody hands to drawSensorArea (rw minus 12 px on
        // each side). Otherwise the preferred height and the drawn layout disagree.
        int rw = contentW - headlineW - gap - Ui.scale(24);       // right inner width
        int colGap = Ui.scale(16), minColW = Ui.scale(150);
        // This uses the same column rule as drawGroupedScroll. For example, rw 500 gives (500 +
        // 16) / (150 + 16) = 3 columns. It is never fewer than 1, so measureGroups never divides
        // by zero.
        int cols = Math.max(1, (rw + colGap) / (minColW + colGap));
        // This measures the sections built by the last update, so it reflects the latest poll.
        int gh = measureGroups(sections, cols);                   // grouped sections
        int rightCol = gh + Ui.scale(20) + Ui.scale(40) + gap;    // + inner inset + source strip + gap
        int bodyH = Math.max(Ui.scale(152), rightCol);
        return bodyH + Ui.scale(78);
    }

    @Override
    protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        SystemSnapshot.ThermalInfo th = thermal;
        boolean noSignal = th == null || !th.hasData();

        int gap = Ui.scale(10);
        // The left headlines take at most 35 % of the width, the right panel gets
        // the rest; the stacked headlines split the column height.
        int headlineW = Math.min(Ui.scale(250), (w - gap) * 35 / 100);
        // The two headlines split the column height equally, with one gap between them.
        int hlH = (h - gap) / 2;
        SystemSnapshot.SensorReading cpu = noSignal ? null : pickCpu(th.temperatures());
        SystemSnapshot.SensorReading gpu = noSignal ? null : pickGpu(th.temperatures());
        drawHeadline(g, t, x, y, headlineW, hlH, "CPU PACKAGE", cpu);
        drawHeadline(g, t, x, y + hlH + gap, headlineW, hlH, "GPU", gpu);

        int rx = x + headlineW + gap;
        int rw = w - headlineW - gap;

        int stripH = Ui.scale(40);
        // The sensor cell takes the height left after the source strip and its gap.
        int gridH = h - stripH - gap;
        // The sensor area starts at the panel's top-left, not vertically centered.
        drawCell(g, t, rx, y, rw, gridH);
        // No signal → keep the bare placeholder. Otherwise draw the sensor area:
        // a plain list when only a few sensors are present, a grouped +
        // scrollable list when there are many (see drawSensorArea/drawGroupedScroll).
        if (noSignal) {
            sensorRegion = null;                    // not draggable in the placeholder state
            maxScroll = 0;
            drawNoSignal(g, t, rx, y, rw, gridH);
        } else {
            drawSensorArea(g, t, rx + Ui.scale(12), y + Ui.scale(10),
                    rw - Ui.scale(24), gridH - Ui.scale(20), th.temperatures());
        }

        // Strip below the sensor area: source + fans.
        drawStrip(g, t, rx, y + gridH + gap, rw, stripH, th);
    }

    // ---- sensor area: plain list when few, grouped + scrollable when many ------

    /** Up to {@link #GROUP_THRESHOLD} sensors: a plain, flat, full-detail list in
     * one to three columns depending on the width, with no scrolling. Beyond
     * that, group into titled sections and scroll. */
    private void drawSensorArea(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                                List<SystemSnapshot.SensorReading> temps) {
        // This returns before any division by the column or row count. It also clears the viewport
        // so wheel and drag do nothing.
        if (temps.isEmpty() || w <= 0 || h <= 0) { sensorRegion = null; maxScroll = 0; return; }
        int n = temps.size();
        int colGap = Ui.scale(16);
        // Column count follows the available width, at any sensor count.
        int richCols = w > Ui.scale(620) ? 3 : (w > Ui.scale(360) ? 2 : 1);
        // Rows are the ceiling of sensors over columns. Filling is column-major, so for 7 sensors
        // in 3 columns, 3 rows, sensor index 4 lands in column 1, row 1.
        int richRows = (int) Math.ceil(n / (double) richCols);
        if (n <= GROUP_THRESHOLD) {
            // The flat list never scrolls, so the scroll state is cleared. The handlers then treat
            // the area as not scrollable.
            sensorRegion = null;
            maxScroll = 0;
            scrollY = 0;
            // Fill column by column so each column holds consecutive sensors.
            int rowH = Math.min(Ui.scale(46), h / Math.max(1, richRows));
            int cellW = (w - colGap * (richCols - 1)) / richCols;
            for (int i = 0; i < n; i++) {
                int cx = x + (i / richRows) * (cellW + colGap);
                int cy = y + (i % richRows) * rowH;
                SystemSnapshot.SensorReading sr = temps.get(i);
                double sv = tempEased.value(sr.name());
                // A NaN eased value is drawn as 0 °C, which gives the ok colour and an empty bar.
                if (Double.isNaN(sv)) sv = 0;
                double frac = sv / SCALE_C;
                Color col = sevColor(t, sv);
                float blink = sv >= FAULT_C ? faultBlink() : sv >= WARN_C ? warnBlink() : 1f;
                // The blink fades the fill by scaling the colour's own alpha.
                Color fill = blink < 1f ? HmiTheme.alpha(col, (int) (col.getAlpha() * blink)) : col;
                String val = String.format(Locale.ROOT, "%.0f \u00b0C", sv);
                drawLabeledBar(g, t, cx, cy, cellW, rowH - Ui.scale(8),
                        shortName(sr.name()), val, frac, fill);
            }
            return;
        }
        drawGroupedScroll(g, t, x, y, w, h);
    }

    // ---- grouped + scrollable sensor list (many sensors) -----------------------

    /** Sensors grouped into titled sections, each laid out in an auto-fit
     * multi-column grid of compact rows; when they don't fit, the area scrolls via
     * the mouse wheel (and a draggable thumb). The wheel scrolls this list while
     * the pointer is over it and otherwise passes through to the page. */
    private void drawGroupedScroll(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        List<Section> secs = sections;
        int colGap = Ui.scale(16), minColW = Ui.scale(150);
        int colsFull = Math.max(1, (w + colGap) / (minColW + colGap));
        // The layout is first measured at full width to decide whether a scrollbar is needed. The
        // columns are then recomputed for the narrower view, which can drop one column and make
        // the content taller.
        boolean scroll = measureGroups(secs, colsFull) > h;
        // The scrollbar width is reserved only when the content overflows, so a non-scrolling list
        // uses the full width.
        barW = scroll ? Ui.scale(7) : 0;                 // reserve a bar only when scrolling
        int viewW = w - barW;
        // A column count n fits when n * minColW + (n - 1) * colGap <= viewW, which is why colGap
        // is added to both sides. For example, 500 px gives 516 / 166 = 3 columns.
        int cols = Math.max(1, (viewW + colGap) / (minColW + colGap));
        int cellW = (viewW - colGap * (cols - 1)) / cols;
        int headerH = Ui.scale(20);                            // room for the larger header label
        int rowH = Ui.scale(20);
        int secGap = Ui.scale(10);
        contentH = measureGroups(secs, cols);
        // The scroll range is the overflow of the content past the viewport. For example, 640 px
        // of content in a 400 px area gives maxScroll 240. It is 0 when everything fits.
        maxScroll = Math.max(0, contentH - h);
        // The content can shrink between polls, so the stored position is pulled back into range
        // before drawing.
        scrollY = clamp(scrollY, 0, maxScroll);
        sensorRegion = new Rectangle(x, y, w, h);
        barX = x + w - barW;

        Shape oldClip = g.getClip();
        g.clipRect(x, y, viewW, h);
        g.translate(x, y - scrollY);                     // content y=0 is the scrolled top
        int yy = 0;
        for (Section s : secs) {
            int rows = (int) Math.ceil(s.sensors().size() / (double) cols);
            int blockH = headerH + rows * rowH;
            // A section is drawn only if its block overlaps the window [scrollY, scrollY + h] in
            // content coordinates.
            if (yy + blockH >= scrollY && yy <= scrollY + h) {     // only draw what's visible
                drawGroupHeader(g, t, 0, yy, viewW, s.label(), s.sensors().size());
                for (int i = 0; i < s.sensors().size(); i++) {
                    int cx = (i % cols) * (cellW + colGap);
                    int cy = yy + headerH + (i / cols) * rowH;
                    // Rows fully outside the window are skipped, even inside a visible section.
                    if (cy + rowH < scrollY || cy > scrollY + h) continue;   // off-screen sensor
                    drawCompactRow(g, t, cx, cy, cellW, rowH, s.sensors().get(i));
                }
            }
            yy += blockH + secGap;
        }
        // This undoes the translate exactly before restoring the clip, so later painting uses
        // panel coordinates.
        g.translate(-x, -(y - scrollY));
        g.setClip(oldClip);
        if (scroll) drawScrollbar(g, t);
    }

    /** Total content height for a grouped layout at a given column count — mirrors
     * the walk in {@link #drawGroupedScroll} so the preferred page height matches
     * what's drawn. */
    private static int measureGroups(List<Section> secs, int cols) {
        int headerH = Ui.scale(20), rowH = Ui.scale(20), secGap = Ui.scale(10);
        int total = 0;
        for (Section s : secs) {
            int rows = (int) Math.ceil(s.sensors().size() / (double) cols);
            total += headerH + rows * rowH + secGap;
        }
        // Each section adds a trailing gap, but only gaps between sections count, so the last one
        // is removed. An empty list yields 0, not a negative height.
        return Math.max(total - secGap, 0);
    }

    /** Section header — a tracked all-caps label, a sensor count and a faint
     * divider line filling the rest of the width. */
    private void drawGroupHeader(Graphics2D g, HmiTheme t, int x, int y, int w, String label, int count) {
        g.setFont(Ui.font(Font.BOLD, 10));
        FontMetrics fm = g.getFontMetrics();
        int baseline = y + Ui.scale(13);
        // Tracked (letter-spaced) caps; the count sits after it.
        g.setColor(t.headerText);
        drawTrackedText(g, label, x, baseline, Ui.scale(1.6f));
        int lw = trackedWidth(fm, label, Ui.scale(1.6f));
        String cnt = String.valueOf(count);
        g.setFont(Ui.font(Font.PLAIN, 10));
        FontMetrics cfm = g.getFontMetrics();
        g.setColor(t.labelText);
        g.drawString(cnt, x + lw + Ui.scale(8), baseline);
        int divX = x + lw + Ui.scale(8) + cfm.stringWidth(cnt) + Ui.scale(10);
        g.setColor(HmiTheme.alpha(t.dividerLine, t.isDark() ? 26 : 40));   // faint divider
        // The divider width is clamped at 0 when the label and count already fill the row.
        g.fillRect(divX, y + Ui.scale(10), Math.max(0, x + w - divX), 1);
    }

    /** Slim themed scrollbar on the grouped list's right edge — a subtle,
     * always-visible track with a brighter draggable thumb (stronger while being
     * dragged). */
    private void drawScrollbar(Graphics2D g, HmiTheme t) {
        Rectangle r = sensorRegion;
        if (r == null || barW <= 0) return;
        int tx = barX + Ui.scale(1);                                       // small inset from the edge
        int tw = barW - Ui.scale(2);
        int arc = tw;
        g.setColor(HmiTheme.alpha(t.barTrack, t.isDark() ? 160 : 90));        // faint track
        g.fillRoundRect(tx, r.y, tw, r.height, arc, arc);
        Rectangle thumb = thumbRect();
        if (thumb != null) {
            g.setColor(HmiTheme.alpha(t.headerText, draggingThumb ? 150 : 95)); // subtle thumb
            // The thumb's x is shifted by the same 1 px inset as the track, so both line up.
            g.fillRoundRect(thumb.x + Ui.scale(1), thumb.y, tw, thumb.height, arc, arc);
        }
    }

    private int thumbHeight() {
        Rectangle r = sensorRegion;
        if (r == null || contentH <= 0) return 0;
        // The thumb is proportional to the visible share of the content, but never shorter than 26
        // scaled pixels. For example, a 200 px viewport over 800 px of content gives 200 * 200 /
        // 800 = 50 px. The long product keeps height squared from overflowing int.
        return Math.max(Ui.scale(26), (int) ((long) r.height * r.height / contentH));
    }

    private Rectangle thumbRect() {
        Rectangle r = sensorRegion;
        if (r == null || maxScroll <= 0 || barW <= 0) return null;
        int th = thumbHeight();
        // This maps scrollY 0..maxScroll onto r.y..r.y + (r.height - th), so the thumb's bottom
        // meets the viewport bottom at maxScroll. For example, height 200, thumb 50, scrollY 300
        // of 600 gives ty = r.y + 75.
        int ty = r.y + (int) ((long) (r.height - th) * scrollY / maxScroll);
        return new Rectangle(barX, ty, barW, th);
    }

    /** Compact sensor row: short name + coloured value on one line, a label-less
     * severity bar, and a severity blink. */
    private void drawCompactRow(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                                SystemSnapshot.SensorReading sr) {
        double sv = tempEased.value(sr.name());
        if (Double.isNaN(sv)) sv = 0;
        double frac = sv / SCALE_C;
        Color col = sevColor(t, sv);
        float blink = sv >= FAULT_C ? faultBlink() : sv >= WARN_C ? warnBlink() : 1f;
        drawCompactSensor(g, t, x, y, w, h, sr.name(), sv, frac, col, blink);
    }

    /** Compact sensor row: the name on the left and the live value flush right —
     * baseline-aligned on one line — with the severity bar full-width beneath it;
     * value and bar fade with the blink on warn/fault readings. */
    private void drawCompactSensor(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                                   String name, double sv, double frac, Color col, float blink) {
        // A warn/fault reading blinks the value by fading its severity colour.
        Color vcol = blink < 1f ? HmiTheme.alpha(col, (int) (255 * blink)) : col;

        // The value is drawn in the severity colour; the name is clipped so a long
        // sensor name never collides with it.
        g.setFont(Ui.font(Font.BOLD, 11));
        FontMetrics vfm = g.getFontMetrics();
        int nh = h - Ui.scale(4);
        // This centres the text's ascent vertically in the row minus the 4 px reserved for the
        // bar.
        int baseline = y + nh / 2 + vfm.getAscent() / 2 - 1;                // one line, mid of the top band
        String val = String.format(Locale.ROOT, "%.0f\u00b0", sv);                  // bare degree sign
        int vw = vfm.stringWidth(val);
        g.setColor(vcol);
        g.drawString(val, x + w - vw, baseline);

        g.setFont(Ui.font(Font.PLAIN, 11));
        FontMetrics nfm = g.getFontMetrics();
        g.setColor(t.labelText);
        // The name gets only the width left of the value plus an 8 px gap.
        g.drawString(clip(nfm, shortName(name), w - vw - Ui.scale(8)), x, baseline);

        // Severity bar at the row bottom (blinked in step with the value).
        int by = y + h - Ui.scale(3);
        // The bar fraction is clamped to 0..1, so readings above SCALE_C draw a full bar and
        // negatives draw none.
        double fc = Double.isNaN(frac) ? 0 : Math.max(0, Math.min(1, frac));
        g.setColor(t.barTrack);
        g.fillRect(x, by, w, Ui.scale(2));
        if (fc > 0) {
            g.setColor(vcol);
            g.fillRect(x, by, (int) (w * fc), Ui.scale(2));
        }
    }

    private record Section(String label, List<SystemSnapshot.SensorReading> sensors) {}

    private enum Cat {
        CPU("CPU"), GPU("GPU"), STORAGE("STORAGE"), MEMORY("MEMORY"), BOARD("MOTHERBOARD"), OTHER("OTHER");
        final String label;
        Cat(String l) { this.label = l; }
    }

    /** Bucket every temperature reading by subsystem using its sensor name,
     * matching drives by model tokens for STORAGE. */
    private static List<Section> buildSections(List<SystemSnapshot.SensorReading> temps,
                                               List<SystemSnapshot.DiskInfo> disks) {
        if (temps == null || temps.isEmpty()) return List.of();
        Set<String> diskTokens = new HashSet<>();
        if (disks != null) for (SystemSnapshot.DiskInfo d : disks) {
            if (d.model() == null) continue;
            // The disk model is split on non-alphanumerics. Only tokens of four or more characters
            // are kept, and each is later matched as a substring of the lower-cased sensor name.
            for (String tok : d.model().toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
                if (tok.length() >= 4) diskTokens.add(tok);
        }
        Map<Cat, List<SystemSnapshot.SensorReading>> map = new LinkedHashMap<>();
        for (Cat c : Cat.values()) map.put(c, new ArrayList<>());
        // Every category was pre-filled above, so map.get never returns null here.
        for (SystemSnapshot.SensorReading r : temps) map.get(classify(r.name(), diskTokens)).add(r);
        List<Section> out = new ArrayList<>();
        // Sections come out in Cat declaration order and empty categories are dropped. Within a
        // section, sensors keep their input order.
        for (Cat c : Cat.values()) {
            List<SystemSnapshot.SensorReading> list = map.get(c);
            if (!list.isEmpty()) out.add(new Section(c.label, list));
        }
        return out;
    }

    /** Classify by the LibreHardwareMonitor sensor-name convention (e.g.
     * "CPU Package", "GPU Hot Spot", "SSD", "VRM MOS", "DIMM"). */
    private static Cat classify(String name, Set<String> diskTokens) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // The first match wins, so the order decides ties. A name containing both "gpu" and "cpu"
        // is GPU. Storage is tested before board and memory, and board before memory, so a name
        // with both "board" and "memory" is BOARD.
        if (n.contains("gpu")) return Cat.GPU;
        if (n.contains("cpu") || n.contains("ccd") || n.contains("tctl") || n.contains("tdie")) return Cat.CPU;
        if (n.contains("ssd") || n.contains("nvme") || n.contains("hdd") || n.contains("disk") || n.contains("drive")) return Cat.STORAGE;
        for (String tok : diskTokens) if (n.contains(tok)) return Cat.STORAGE;
        if (n.contains("vrm") || n.contains("mos") || n.contains("chipset") || n.contains("pch")
                || n.contains("board") || n.contains("socket") || n.contains("vcore")) return Cat.BOARD;
        if (n.contains("memory") || n.contains("dimm") || n.contains("dram")) return Cat.MEMORY;
        return Cat.OTHER;
    }

    /** Tall left headline: label, the big °C number ({@link #drawSevenSegNumber})
     * with a faint ghost colour, the unit flush right, and an alarm border at
     * warning temperature. */
    private void drawHeadline(Graphics2D g, HmiTheme t, int x, int y, int w, int h, String label,
                              SystemSnapshot.SensorReading r) {
        drawCell(g, t, x, y, w, h);
        int pad = Ui.scale(12);
        g.setFont(Ui.font(Font.BOLD, 11));
        g.setColor(t.labelText);
        // Wide-tracked caps — the big number is the point.
        drawTrackedText(g, label, x + pad, y + pad + g.getFontMetrics().getAscent(), Ui.scale(2.0f));

        // Show the eased temperature (no snap on resample).
        double ev = r == null ? Double.NaN : tempEased.value(r.name());
        boolean has = r != null && !Double.isNaN(ev);
        double v = has ? ev : Double.NaN;
        Color col = has ? sevColor(t, v) : t.fault;
        // Blink on warn/fault severity.
        float blink = !has ? 1f : v >= FAULT_C ? faultBlink() : v >= WARN_C ? warnBlink() : 1f;

        int numY = y + pad + Ui.scale(14);
        int numH = (y + h) - numY - pad;
        int unitW = Ui.scale(34);
        // Values are clamped to 0..999.9 for the segmented display. For example, 45.27 shows as
        // "45.3".
        String text = has ? String.format(Locale.ROOT, "%4.1f", clampDisp(v)) : "----";
        drawSevenSegNumber(g, x + pad, numY, w - 2 * pad - unitW, numH, text,
                col, HmiTheme.alpha(col, 90), blink);

        g.setFont(Ui.font(Font.BOLD, 18));
        g.setColor(t.unitText);
        FontMetrics ufm = g.getFontMetrics();
        g.drawString("\u00b0C", x + w - pad - ufm.stringWidth("\u00b0C"),
                numY + numH / 2 + ufm.getAscent() / 2);

        // The alarm border appears only at or above WARN_C, and never for a missing reading.
        if (has && v >= WARN_C) drawAlarmBorder(g, x, y, w, h, col, blink);
    }

    /** Footer strip: the fans on the left, the source lamp and text on the
     * right. */
    private void drawStrip(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                           SystemSnapshot.ThermalInfo th) {
        drawCell(g, t, x, y, w, h);
        int pad = Ui.scale(12);
        g.setFont(Ui.font(Font.BOLD, 12));
        FontMetrics fm = g.getFontMetrics();
        int baseline = y + h / 2 + fm.getAscent() / 2 - 1;

        String src = th.source() == null ? "none" : th.source();
        // The source "none", in any case, or a null source shows the idle lamp and "NO SENSOR
        // SOURCE".
        boolean live = !"none".equalsIgnoreCase(src);
        String txt = live ? ("SOURCE: " + src.toUpperCase(Locale.ROOT)) : "NO SENSOR SOURCE";
        int tw = fm.stringWidth(txt);
        // Source lamp + text on the right.
        int lampX = x + w - pad - tw - Ui.scale(16);
        statusLamp(g, live ? t.ok : t.idle, lampX, y + h / 2, Ui.scale(5), live ? 1f : 0.7f);
        g.setColor(live ? t.valueText : t.labelText);
        g.drawString(txt, x + w - pad - tw, baseline);

        int fanRight = lampX - Ui.scale(12);        // fans fill up to the source on the right
        int cx = x + pad;
        g.setColor(t.labelText);
        g.drawString("FANS  ", cx, baseline);
        cx += fm.stringWidth("FANS  ");
        List<SystemSnapshot.SensorReading> fans = th.fans();
        if (fans == null || fans.isEmpty()) {
            // An em dash marks no fans, drawn only if space remains before the lamp.
            if (cx < fanRight) g.drawString("\u2014", cx, baseline);
            return;
        }
        int shown = 0;
        for (SystemSnapshot.SensorReading f : fans) {
            // At most four fans are drawn, because the post-increment lets indices 0 to 3 through.
            // Drawing also stops once the cursor reaches the source area.
            if (shown++ >= 4 || cx >= fanRight) break;
            String s = clip(fm, String.format(Locale.ROOT, "%s %.0f rpm",
                    shortName(f.name()), fanEased.value(f.name())), fanRight - cx);
            g.setColor(t.valueText);
            g.drawString(s, cx, baseline);
            cx += fm.stringWidth(s) + Ui.scale(18);
        }
    }

    /** Error/empty state: blinking "----" and a hint naming what to start. */
    private void drawNoSignal(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        int pad = Ui.scale(24);
        // The segmented "----" uses 60 % of the inner height, leaving the bottom for the hint
        // line.
        drawSevenSegNumber(g, x + pad, y + pad, w - 2 * pad, (h - 2 * pad) * 6 / 10, "----",
                t.fault, HmiTheme.alpha(t.fault, 90), faultBlink());
        g.setFont(Ui.font(Font.PLAIN, 12));
        g.setColor(t.labelText);
        String hint = "No temperature source \u2014 start LibreHardwareMonitor for full per-component sensors";
        FontMetrics fm = g.getFontMetrics();
        g.drawString(clip(fm, hint, w - 2 * pad), x + pad, y + h - pad);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Alarm border on warn/fault cells — a wide faint glow plus a crisp line,
     * both blinking in the severity colour. */
    private void drawAlarmBorder(Graphics2D g, int x, int y, int w, int h, Color col, float blink) {
        Composite oc = g.getComposite();
        int arc = Ui.scale(10);
        // The outer glow is drawn 2 px outside the cell at 40 % of the blink alpha, and the crisp
        // line at the full blink alpha.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, blink * 0.4f));
        g.setStroke(new BasicStroke(Ui.scale(4.0f)));
        g.setColor(col);
        g.draw(new RoundRectangle2D.Float(x - 2, y - 2, w + 4, h + 4, arc + 2, arc + 2));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, blink));
        g.setStroke(new BasicStroke(Ui.scale(1.5f)));
        g.draw(new RoundRectangle2D.Float(x, y, w, h, arc, arc));
        // This restores the caller's composite so later drawing is not faded.
        g.setComposite(oc);
    }

    /**
     * Both thresholds are inclusive: 80.0 is warn and 90.0 is fault. NaN counts as fault.
     */
    private static Color sevColor(HmiTheme t, double c) {
        if (Double.isNaN(c)) return t.fault;
        if (c >= FAULT_C) return t.fault;
        if (c >= WARN_C) return t.warn;
        return t.ok;
    }

    /** Keep the displayed value within the 4-character segmented display's
     * range. */
    private static double clampDisp(double v) {
        if (v < 0) return 0;
        if (v > 999.9) return 999.9;
        return v;
    }

    private static SystemSnapshot.SensorReading pickCpu(List<SystemSnapshot.SensorReading> temps) {
        SystemSnapshot.SensorReading best = null;
        for (SystemSnapshot.SensorReading r : temps) {
            String n = r.name() == null ? "" : r.name().toLowerCase(Locale.ROOT);
            // A "package", "tctl", exact "cpu" or "cpu " name wins at once. Otherwise the first
            // name containing "cpu" is used, and failing that the first sensor of any kind. An
            // empty list gives null.
            if (n.contains("package") || n.contains("tctl") || n.equals("cpu") || n.startsWith("cpu ")) return r;
            if (best == null && n.contains("cpu")) best = r;
        }
        if (best != null) return best;
        return temps.isEmpty() ? null : temps.get(0);
    }

    private static SystemSnapshot.SensorReading pickGpu(List<SystemSnapshot.SensorReading> temps) {
        for (SystemSnapshot.SensorReading r : temps) {
            String n = r.name() == null ? "" : r.name().toLowerCase(Locale.ROOT);
            // The first name containing "gpu" is used. Null makes the headline show "----" in the
            // fault colour.
            if (n.contains("gpu")) return r;
        }
        return null;
    }

    private static String shortName(String name) {
        if (name == null) return "\u2014";
        // Only the exact-case word "Temperature" is removed, and one pass of double-space
        // collapsing runs. If nothing remains, the full name is returned, so a sensor named
        // "Temperature" keeps its name.
        String s = name.replace("Temperature", "").replace("  ", " ").trim();
        return s.isEmpty() ? name : s;
    }
}
