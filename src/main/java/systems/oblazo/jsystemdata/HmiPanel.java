package systems.oblazo.jsystemdata;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.HierarchyEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Abstract base for the HMI panels. It draws the shared chrome (rounded
 * backplate, tracked title and a pulsing accent rule) and hands the remaining
 * body area to {@link #paintBody}. Subclasses get a small drawing kit:
 * key/value rows, proportional bars, seven-segment numerals, an arc gauge and
 * a status lamp.
 *
 * Each panel receives snapshots in {@link #update(SystemSnapshot)}. A ~30 fps
 * timer advances the blink/pulse phases and calls {@link #onTick(double)} so
 * subclasses can ease values; it is paused while the panel is not showing.
 */
abstract class HmiPanel extends JPanel {

    // ------------------------------------------------------------- animation

    /** Rate at which eased values chase their target (higher = snappier). */
    protected static final double EASE_RATE = 8.0;

    private final String title;
    private final Timer animator;

    // ---- shared 7-segment topology -------------------------------------
    // Segment flags (indices 0..6)=(a,b,c,d,e,f,g) in standard seven-segment
    // geometry, where
    //      a
    //    f   b
    //      g
    //    e   c
    //      d
    // Anything unmapped lights no segments.
    private static boolean[] segmentMap(char ch) {
        boolean[] s = new boolean[7];
        switch (ch) {
            case '0', 'O' -> { s[0] = s[1] = s[2] = s[3] = s[4] = s[5] = true; }
            case '1' -> { s[1] = s[2] = true; }
            case '2' -> { s[0] = s[1] = s[3] = s[4] = s[6] = true; }
            case '3' -> { s[0] = s[1] = s[2] = s[3] = s[6] = true; }
            case '4' -> { s[1] = s[2] = s[5] = s[6] = true; }
            case '5' -> { s[0] = s[2] = s[3] = s[5] = s[6] = true; }
            case '6' -> { s[0] = s[2] = s[3] = s[4] = s[5] = s[6] = true; }
            case '7' -> { s[0] = s[1] = s[2] = true; }
            case '8' -> { s[0] = s[1] = s[2] = s[3] = s[4] = s[5] = s[6] = true; }
            case '9' -> { s[0] = s[1] = s[2] = s[3] = s[5] = s[6] = true; }
            case '-' -> { s[6] = true; }
            case 'E' -> { s[0] = s[3] = s[4] = s[5] = s[6] = true; }
            case 'C' -> { s[0] = s[3] = s[4] = s[5] = true; }
            case 'L' -> { s[3] = s[4] = s[5] = true; }
            default -> { /* blank/unknown = no segments */ }
        }
        return s;
    }

    // activity drivers, all in radians of a looping phase
    private long lastTick = System.nanoTime();
    private double pulsePhase = 0.0;   // accent rule
    private double faultPhase = 0.0;   // fault blink (fast, 2 Hz)
    private double warnPhase = 0.0;    // warning blink (slow, 0.7 Hz)

    protected HmiPanel(String title) {
        this.title = title;
        setOpaque(false);
        // ~30 fps loop that advances the blink/pulse phases and lets
        // subclasses ease their values.
        this.animator = new Timer(33, e -> tick());
        // Coalescing merges tick events that pile up while the EDT is busy, so a stall yields one
        // long dt instead of a burst of ticks.
        animator.setCoalesce(true);
        animator.start();
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                if (isShowing()) {
                    // Resets the clock so the first tick after reshowing measures only the time
                    // since showing. The hidden time is not counted, though tick() would cap it at
                    // 0.1 s anyway.
                    lastTick = System.nanoTime();
                    animator.start();
                } else {
                    animator.stop();
                }
            }
        });
    }

    /** Stops the animation loop. Call when removing the panel for good. */
    public void dispose() {
        animator.stop();
    }

    // ------------------------------------------------------ animation engine

    private void tick() {
        long now = System.nanoTime();
        double dt = (now - lastTick) / 1.0e9;
        lastTick = now;
        // Capping dt at 0.1 s also bounds each phase step (fault at most 0.1·4π ≈ 1.26 rad, below
        // 2π). That is why the single subtraction below is always enough to keep each phase in [0,
        // 2π].
        if (dt > 0.1) dt = 0.1; // don't jump after a stall

        pulsePhase += dt * 1.8;
        // Faults blink fast (2 Hz), warnings slower (0.7 Hz) so a fault
        // outranks a warning at a glance.
        faultPhase += dt * 2.0 * Math.PI * 2.0;
        warnPhase += dt * 2.0 * Math.PI * 0.7;
        if (pulsePhase > Math.PI * 2) pulsePhase -= Math.PI * 2;
        if (faultPhase > Math.PI * 2) faultPhase -= Math.PI * 2;
        if (warnPhase > Math.PI * 2) warnPhase -= Math.PI * 2;

        onTick(dt);
        repaint();
    }

    /**
     * Runs on the EDT at ~30 fps. Subclasses ease their displayed values
     * toward the latest targets here.
     */
    protected void onTick(double dt) {
        // default: no-op
    }

    /** Snaps all eased values to their targets. */
    public void settle() {
        // A dt far past any real frame makes easing that chases targets finish in one call. This
        // call bypasses tick(), so the 0.1 s cap does not apply and the phases and repaint are
        // left unchanged.
        onTick(1000.0);
    }

    /**
     * A cosine pulse between {@code lo} and 1.0 driven by {@code phase}.
     */
    protected static float pulseMul(double phase, float lo) {
        // At phase 0 this returns 1.0 and at phase π it returns lo. For example, faultBlink at
        // phase π/2 gives 0.25 + 0.75·0.5 = 0.625.
        float wave = (float) ((Math.cos(phase) + 1.0) * 0.5);
        return lo + (1.0f - lo) * wave;
    }

    /** Fault lamp brightness (0.25..1.0), fast 2 Hz blink. */
    protected float faultBlink() {
        return pulseMul(faultPhase, 0.25f);
    }

    /** Warning lamp brightness (0.55..1.0), slower 0.7 Hz blink so a fault outranks it. */
    protected float warnBlink() {
        return pulseMul(warnPhase, 0.55f);
    }

    // ------------------------------------------------ subclass hook (telemetry)

    /**
     * Takes the latest {@link SystemSnapshot}; the panel reads what it needs
     * and repaints.
     */
    public abstract void update(SystemSnapshot snapshot);

    /**
     * Optional override: the total height (px) this panel wants for a given column
     * width, or {@code -1} to keep the default layout.
     */
    int desiredHeight(int panelWidth) {
        return -1;
    }

    // ----------------------------------------------------------------- shell

    @Override
    protected final void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        HmiTheme t = HmiTheme.current();
        // The copy keeps the hints, clip, composite and stroke set here and in paintBody from
        // leaking into the caller's Graphics. It is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        applyHighQualityHints(g);

        int w = getWidth();
        int h = getHeight();
        int m = Ui.scale(8);
        int arc = Ui.scale(14); // rounded chassis
        RoundRectangle2D panel = new RoundRectangle2D.Float(m, m, w - 2 * m, h - 2 * m, arc, arc);

        // Backplate slab with a faint top-lit sheen.
        g.setPaint(new GradientPaint(0, m, t.bgTop, 0, h - m, t.bgBot));
        g.fill(panel);
        Shape oldClip = g.getClip();
        g.setClip(panel);
        // The gradient centre sits 30 px above the panel top, so only its fading edge shows as a
        // top sheen. The clip keeps it inside the rounded backplate.
        g.setPaint(new RadialGradientPaint(
                new Point2D.Float(w * 0.35f, m - 30), w * 0.75f,
                new float[]{0f, 1f},
                new Color[]{new Color(255, 255, 255, 18), new Color(255, 255, 255, 0)}));
        g.fillRect(0, 0, w, h);
        g.setClip(oldClip);
        g.setStroke(new BasicStroke(1f));
        g.setColor(t.bezelHi);
        g.draw(panel);
        g.setColor(new Color(0, 0, 0, 180));
        // The dark rim is 1 px outside the backplate with a 2 px larger arc, so its corners stay
        // concentric with the bezel.
        g.draw(new RoundRectangle2D.Float(m - 1, m - 1, w - 2 * m + 2, h - 2 * m + 2, arc + 2, arc + 2));

        int pad = m + Ui.scale(14);

        // Tracked title.
        g.setFont(Ui.font(Font.BOLD, 12));
        FontMetrics tfm = g.getFontMetrics();
        int headerY = m + Ui.scale(14) + tfm.getAscent();
        g.setColor(t.headerText);
        drawTrackedText(g, title, pad, headerY, Ui.scale(2.4f));

        // Accent rule under the title: a flat accent segment that gently breathes
        // luminance.
        int lineY = headerY + Ui.scale(8);
        // sin(pulsePhase) at 1.8 rad/s repeats about every 3.5 s. The factor spans 0.4..1.0, so
        // the rule alpha runs 88..220 and the halo alpha runs 0.22..0.55.
        float pulse = 0.7f + 0.3f * (float) Math.sin(pulsePhase);
        Color accent = t.accent;
        int accentW = Ui.scale(44);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(),
                (int) (pulse * 220)));
        g.fillRect(pad, lineY, accentW, Ui.scale(2));
        // soft glow halo behind the accent
        Composite oc = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pulse * 0.55f));
        g.setColor(accent);
        g.fillRect(pad - 2, lineY - 1, accentW + 4, Ui.scale(4));
        g.setComposite(oc);
        g.setColor(t.dividerLine);
        // The divider runs from 6 px right of the accent to 6 px short of the right margin. With w
        // = 300, pad = 22 and accentW = 44, it starts at x = 72 and is 214 px wide.
        g.fillRect(pad + accentW + Ui.scale(6), lineY + 1, w - pad - accentW - Ui.scale(6) - m - Ui.scale(6), 1);

        // Body region handed to the subclass.
        int cx = m + Ui.scale(10);
        int cy = lineY + Ui.scale(14);
        // At scale 1 with w = 300: m = 8, so the body starts at x = 18 and cw = 300 − 2·18 = 264.
        int cw = w - 2 * (m + Ui.scale(10));
        int ch = h - m - Ui.scale(10) - cy;
        // A panel too small for any body skips paintBody entirely, so subclasses never see a
        // non-positive width or height.
        if (cw > 0 && ch > 0) {
            // The clip is saved and restored around paintBody because subclasses may narrow it
            // while drawing.
            Shape prev = g.getClip();
            paintBody(g, t, cx, cy, cw, ch);
            g.setClip(prev);
        }
        g.dispose();
    }

    protected abstract void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h);

    // --------------------------------------------------------- drawing kit
    // (low-level primitives and canvas widgets these panels paint into)

    /** Anti-aliasing/quality hints every panel paints with. */
    protected static void applyHighQualityHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }

    /** Draws text with extra letter spacing (used for the header). */
    protected static void drawTrackedText(Graphics2D g, String s, int x, int y, float tracking) {
        FontMetrics fm = g.getFontMetrics();
        float cx = x;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each glyph is placed at a rounded position while cx accumulates in float, so
            // rounding does not drift across the string. Kerning between letters is lost.
            g.drawString(String.valueOf(c), Math.round(cx), y);
            cx += fm.charWidth(c) + tracking;
        }
    }

    protected static int trackedWidth(FontMetrics fm, String s, float tracking) {
        float cx = 0;
        for (int i = 0; i < s.length(); i++) {
            cx += fm.charWidth(s.charAt(i)) + tracking;
        }
        // The tracking after the last character is dropped, so the width covers only the gaps
        // between characters, as drawTrackedText lays them out.
        return Math.round(cx - tracking);
    }

    /**
     * Draws a recessed readout cell (dark inner edge with a light bottom line),
     * the building block for grouped key/value information.
     */
    protected void drawCell(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        int arc = Ui.scale(8);
        RoundRectangle2D cell = new RoundRectangle2D.Float(x, y, w, h, arc, arc);
        g.setPaint(new GradientPaint(0, y, t.cellTop, 0, y + h, t.cellBot));
        g.fill(cell);
        Shape old = g.getClip();
        // Clipping to the cell keeps only the inner half of the 2 px stroke, giving the recessed
        // dark inner edge.
        g.setClip(cell);
        g.setStroke(new BasicStroke(2f));
        g.setColor(t.bezelLo);
        g.draw(new RoundRectangle2D.Float(x, y - 1, w, h + 1, arc, arc));
        g.setStroke(new BasicStroke(1f));
        g.setColor(t.bezelHi);
        // The highlight is inset by the arc radius so it stays off the rounded corners.
        g.drawLine(x + arc, y + h - 1, x + w - arc, y + h - 1);
        g.setClip(old);
    }

    /**
     * Draws key/value rows with bold right-aligned values and soft
     * separators between rows.
     */
    protected void drawKeyValueRows(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                                    String[] labels, String[] values, int fontPt) {
        // Extra labels or values beyond the shorter array are ignored. The early return also
        // avoids a division by zero in h / n.
        int n = Math.min(labels.length, values.length);
        if (n == 0) return;
        Font labelFont = Ui.font(Font.PLAIN, fontPt);
        Font valueFont = Ui.font(Font.BOLD, fontPt);
        FontMetrics lfm = g.getFontMetrics(labelFont);
        // Integer division: h = 100 with 3 rows gives rowH = 33, leaving 1 px unused at the
        // bottom.
        int rowH = h / n;
        int labelColW = 0;
        g.setFont(labelFont);
        for (int i = 0; i < n; i++) {
            labelColW = Math.max(labelColW, lfm.stringWidth(labels[i]));
        }
        // The label column is capped at half the width, and values are clipped to whatever
        // remains.
        labelColW = Math.min(labelColW + Ui.scale(10), w / 2);
        for (int i = 0; i < n; i++) {
            int rowY = y + i * rowH;
            int baseline = rowY + rowH / 2 + lfm.getAscent() / 2 - 2;
            if (i > 0) {
                g.setColor(HmiTheme.alpha(t.dividerLine, t.isDark() ? 14 : 22));
                g.fillRect(x, rowY, w, 1);
            }
            g.setFont(labelFont);
            g.setColor(t.labelText);
            g.drawString(labels[i], x, baseline);

            g.setFont(valueFont);
            FontMetrics vfm = g.getFontMetrics();
            String v = clip(vfm, values[i] == null ? "—" : values[i], w - labelColW);
            int vw = vfm.stringWidth(v);
            g.setColor(t.valueText);
            g.drawString(v, x + w - vw, baseline);
        }
    }

    protected static String clip(FontMetrics fm, String s, int maxW) {
        if (s == null) return "—";
        if (fm.stringWidth(s) <= maxW) return s;
        String ell = "…";
        int ew = fm.stringWidth(ell);
        StringBuilder sb = new StringBuilder(s);
        // Characters are removed from the end until text plus ellipsis fits. If nothing fits, only
        // the ellipsis is returned, even if it is wider than maxW.
        while (sb.length() > 0 && fm.stringWidth(sb.toString()) + ew > maxW) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb + ell;
    }

    /** A caption row (left) plus readout (right) drawn above a proportional bar. */
    protected void drawLabeledBar(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                                  String label, String value, double fraction, Color fill) {
        int capPt = 12;
        Font capFont = Ui.font(Font.BOLD, capPt);
        g.setFont(capFont);
        FontMetrics cfm = g.getFontMetrics();
        int capY = y + cfm.getAscent();
        if (label != null) {
            g.setColor(t.labelText);
            g.drawString(clip(cfm, label, w * 2 / 3), x, capY);
        }
        if (value != null) {
            // Unlike the label, the value is not clipped and can overlap a long label.
            int vw = cfm.stringWidth(value);
            g.setColor(t.valueText);
            g.drawString(value, x + w - vw, capY);
        }
        int barY = capY + Ui.scale(5);
        // The bar keeps a minimum height of 8 scaled px even when that runs past the given box.
        int barH = Math.max(Ui.scale(8), y + h - barY);
        drawBar(g, t, x, barY, w, barH, fraction, fill);
    }

    /**
     * A 3-D proportional bar: recessed trough, a gradient-beveled fill where the
     * top is the catch-light and the bottom the shadow, and a glossy upper third.
     */
    protected void drawBar(Graphics2D g, HmiTheme t, int x, int y, int w, int h, double fraction, Color fill) {
        // NaN is treated as empty, and out-of-range fractions are clamped to [0, 1].
        double f = Double.isNaN(fraction) ? 0 : Math.max(0, Math.min(1, fraction));
        int arc = Math.min(h, Ui.scale(8));
        RoundRectangle2D track = new RoundRectangle2D.Float(x, y, w, h, arc, arc);
        g.setColor(t.barTrack);
        g.fill(track);
        g.setColor(HmiTheme.alpha(Color.BLACK, t.isDark() ? 180 : 60));
        g.setStroke(new BasicStroke(1f));
        g.draw(track);
        int fw = (int) Math.round(w * f);
        if (fw > 0) {
            Shape old = g.getClip();
            // A filled width smaller than the arc is widened to the arc so the rounded end still
            // forms. For example, w = 200 and f = 0.004 gives fw = 1, drawn as arc width.
            g.setClip(new RoundRectangle2D.Float(x, y, Math.max(arc, fw), h, arc, arc));
            g.setPaint(new GradientPaint(0, y, HmiTheme.lerp(fill, Color.WHITE, 0.18f),
                    0, y + h, HmiTheme.lerp(fill, Color.BLACK, 0.25f)));
            g.fillRoundRect(x, y, Math.max(arc, fw), h, arc, arc);
            // soft gloss band across the upper third for a 3-D read
            g.setColor(t.barGloss);
            g.fillRect(x + 1, y + 1, Math.max(arc, fw) - 2, Math.max(1, h / 3));
            g.setClip(old);
        }
    }

    // ----------------------------------------- the seven-segment illuminator

    /**
     * Draws a seven-segment string right-aligned and vertically centered in the
     * given box, scaled down uniformly if it is wider than {@code w}. Lit
     * segments get a glow stroke and a solid fill at {@code blink} opacity;
     * unlit segments stay as faint ghosts. '.' draws a decimal point and ' '
     * leaves a narrow gap.
     */
    protected void drawSevenSegNumber(Graphics2D g, int x, int y, int w, int h, String text, Color on, Color glow,
                                      float blink) {
        float dh = h;
        // With h = 40: dw = 23.2, thin = 9.744 and spacing = 3.248. "12.5" then needs 3·23.2 +
        // 9.744 + 3·3.248 ≈ 89.1 px.
        float dw = dh * 0.58f;
        float thin = dw * 0.42f;      // width of '.' and ' ' cells
        float spacing = dw * 0.14f;
        float total = 0f;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            total += (c != '.' && c != ' ' ? dw : thin) + (i > 0 ? spacing : 0f);
        }
        if (total > w && total > 0f) {
            // One factor scales every dimension, including height, so an over-wide string shrinks
            // uniformly and is recentred vertically. For example, 89.1 px into w = 60 scales by
            // about 0.67.
            float s = w / total;
            dh *= s;
            dw *= s;
            thin *= s;
            spacing *= s;
            total = w;
        }
        // Right-aligned, so numbers of equal length line up on their last digit. Empty text draws
        // nothing.
        float startX = x + (w - total);
        float cy = y + (h - dh) / 2f;
        float cx = startX;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.') {
                drawSegDot(g, cx, cy, thin, dh, on, glow, blink);
                cx += thin + spacing;
            } else if (c == ' ') {
                cx += thin + spacing;
            } else {
                // Characters segmentMap does not know, lowercase included, still take a full digit
                // cell showing only ghost segments.
                drawSegDigit(g, cx, cy, dw, dh, segmentMap(c), on, glow, blink);
                cx += dw + spacing;
            }
        }
    }

    /** One digit at rect (x, y) size (w x h), illumining the {@code seg} set. */
    private void drawSegDigit(Graphics2D g, float x, float y, float w, float h, boolean[] seg, Color on, Color glow, float blink) {
        float t = Math.min(w, h) * 0.13f;       // segment stroke thickness
        float pad = t * 0.55f;                   // inset from digit box
        float midY = y + h / 2f;
        float segH = (h - 2 * pad - t) / 2f;     // vertical segment length

        Path2D.Float a = horizSeg(x + pad, y + pad, w - 2 * pad, t);
        Path2D.Float d = horizSeg(x + pad, y + h - pad - t, w - 2 * pad, t);
        Path2D.Float gSeg = horizSeg(x + pad, midY - t / 2f, w - 2 * pad, t);
        // Vertical segments start half a thickness below the horizontal ones so their pointed ends
        // meet.
        Path2D.Float b = vertSeg(x + w - pad - t, y + pad + t / 2f, t, segH);
        Path2D.Float c = vertSeg(x + w - pad - t, midY, t, segH);
        Path2D.Float f = vertSeg(x + pad, y + pad + t / 2f, t, segH);
        Path2D.Float e = vertSeg(x + pad, midY, t, segH);

        // This order must match the (a..g) index order used by segmentMap, because seg[i] picks
        // segs[i].
        Path2D.Float[] segs = {a, b, c, d, e, f, gSeg};
        // Unlit segments are always painted as faint ghosts. The glow then goes under the solid
        // core, which is drawn last so it stays crisp.
        Color off = HmiTheme.alpha(on, 6);
        g.setColor(off);
        for (Path2D.Float s : segs) {
            g.fill(s);
        }

        Composite oc = g.getComposite();
        // Glow stroke behind each lit segment.
        for (int i = 0; i < 7; i++) {
            if (seg[i]) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f * blink));
                g.setStroke(new BasicStroke(t * 0.75f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(glow);
                g.draw(segs[i]);                       // tight crisp glow, inside the edge
            }
        }
        g.setComposite(oc);
        // Solid core filled on top of the glow.
        for (int i = 0; i < 7; i++) {
            if (seg[i]) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, blink));
                g.setColor(on);
                g.fill(segs[i]);
            }
        }
        g.setComposite(oc);
    }

    /** A decimal point: a small glowing dot at the bottom of its cell. */
    private void drawSegDot(Graphics2D g, float x, float y, float w, float h, Color on, Color glow, float blink) {
        float size = w * 0.7f;
        float cx = x + (w - size) / 2f;
        float cy = y + h - size - h * 0.02f;
        Composite oc = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f * blink));
        g.setColor(glow);
        // The glow is twice the dot's size and offset by half a size, so both share the same
        // centre.
        g.fill(new Ellipse2D.Float(cx - size * 0.5f, cy - size * 0.5f, size * 2f, size * 2f));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, blink));
        g.setColor(on);
        g.fill(new Ellipse2D.Float(cx, cy, size, size));
        g.setComposite(oc);
    }

    /** A horizontal segment: a hexagon so its ends are pointed (true 7-seg bars). */
    private static Path2D.Float horizSeg(float x, float y, float w, float t) {
        Path2D.Float p = new Path2D.Float();
        // Cutting half the thickness gives 45° points. The length must be at least t or the
        // outline crosses itself.
        float cut = t / 2f;
        p.moveTo(x + cut, y);
        p.lineTo(x + w - cut, y);
        p.lineTo(x + w, y + cut);
        p.lineTo(x + w - cut, y + t);
        p.lineTo(x + cut, y + t);
        p.lineTo(x, y + cut);
        p.closePath();
        return p;
    }

    /** A vertical segment: a hexagon so its ends are pointed (true 7-seg bars). */
    private static Path2D.Float vertSeg(float x, float y, float t, float h) {
        Path2D.Float p = new Path2D.Float();
        float cut = t / 2f;
        p.moveTo(x, y + cut);
        p.lineTo(x + cut, y);
        p.lineTo(x + t, y + cut);
        p.lineTo(x + t, y + h - cut);
        p.lineTo(x + cut, y + h);
        p.lineTo(x, y + h - cut);
        p.closePath();
        return p;
    }

    // ------------------------------------------------ arc "tachometer" gauge

    /**
     * A circular tach/gauge: a recessed 270° trough (open at the bottom),
     * sweeping clockwise from the lower-left over the top to the lower-right,
     * with the value swept in as a fat glowing arc, the current reading big in
     * the hub, and a small caption underneath. {@code fraction} in [0,1].
     */
    protected void drawArcGauge(Graphics2D g, HmiTheme t, int x, int y, int size,
                                double fraction, String big, String small, Color color) {
        double f = Double.isNaN(fraction) ? 0 : Math.max(0, Math.min(1, fraction));
        float stroke = size * 0.10f;
        // Half the stroke plus 2 px keeps the track inside the size box. The 1.7× glow can still
        // reach about 0.35·stroke − 2 px past it.
        float pad = stroke / 2f + 2f;
        float d = size - 2 * pad;
        // Arc2D angles run counter-clockwise from 3 o'clock, so 225° is lower-left and a negative
        // extent sweeps clockwise.
        float start = 225f;   // lower-left
        float extent = -270f; // clockwise through the top to lower-right

        Arc2D.Float track = new Arc2D.Float(x + pad, y + pad, d, d, start, extent, Arc2D.OPEN);
        g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(t.barTrack);
        g.draw(track);

        if (f > 0) {
            // The value arc sweeps −270·f degrees. For example, f = 0.5 gives −135°, ending
            // straight up.
            Arc2D.Float val = new Arc2D.Float(x + pad, y + pad, d, d, start, (float) (extent * f), Arc2D.OPEN);
            // outer glow then the solid core
            Composite oc = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
            g.setStroke(new BasicStroke(stroke * 1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(color);
            g.draw(val);
            g.setComposite(oc);
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(color);
            g.draw(val);
        }

        // big readout in the hub
        if (big != null) {
            // The hub text is 20% of the gauge size, never below 11 scaled px. For example, size =
            // 120 gives 24 px.
            Font bf = Ui.fontPx(Font.BOLD, Math.max(Ui.scale(11f), size * 0.20f));
            g.setFont(bf);
            FontMetrics bfm = g.getFontMetrics();
            int bw = bfm.stringWidth(big);
            g.setColor(t.valueText);
            g.drawString(big, x + (size - bw) / 2, y + size / 2 + bfm.getAscent() / 2 - Ui.scale(2));
        }
        if (small != null) {
            Font sf = Ui.font(Font.PLAIN, 11);
            g.setFont(sf);
            FontMetrics sfm = g.getFontMetrics();
            int sw = sfm.stringWidth(small);
            g.setColor(t.labelText);
            g.drawString(small, x + (size - sw) / 2, y + size / 2 + sfm.getAscent() + Ui.scale(12));
        }
    }

    // ------------------------------------------------------- status lamp

    /**
     * A glowing round indicator lamp: bright core, soft halo, and a small white
     * highlight so it reads as a physical bulb rather than a flat dot.
     */
    protected void statusLamp(Graphics2D g, Color color, int cx, int cy, int r, float brightness) {
        Composite oc = g.getComposite();
        // halo
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f * brightness));
        g.setColor(color);
        g.fill(new Ellipse2D.Float(cx - r * 1.6f, cy - r * 1.6f, r * 3.2f, r * 3.2f));
        // core
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0.4f, brightness)));
        g.setColor(color);
        g.fill(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
        g.setComposite(oc);
        // specular dot
        g.setColor(new Color(255, 255, 255, (int) (90 * brightness)));
        g.fill(new Ellipse2D.Float(cx - r * 0.5f, cy - r * 0.6f, r * 0.9f, r * 0.6f));
        g.setColor(new Color(0, 0, 0, 130));
        g.setStroke(new BasicStroke(1f));
        g.draw(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
    }
}
