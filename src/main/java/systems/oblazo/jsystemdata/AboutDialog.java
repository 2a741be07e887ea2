/*
 * Builds and shows a fixed-size, modal About dialog whose content is one panel painted entirely by
 * hand, plus two custom-painted buttons. show() wraps the panel in a JDialog, while previewPanel()
 * returns the same panel on its own; both choose the logomark from the icon list with pick(). The
 * panel's paintComponent stacks each block below the previous one by advancing a single y cursor,
 * so inserting or resizing a block shifts every block beneath it. Only the button bar is a real
 * child component; doLayout() pins it to the bottom, separate from the painted content.
 */
package systems.oblazo.jsystemdata;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Brand-forward About dialog: deep-purple gradient with a faint radial glow,
 * gold-gradient serif wordmark, signature α β mark, and a gradient primary
 * button ("Visit studio.example") alongside a ghost "Close" button. Painted
 * with Java2D.
 */
final class AboutDialog {

    // Brand palette.
    private static final Color PURPLE_1   = new Color(0x3A0E3F);
    private static final Color PURPLE_2   = new Color(0x6D1B5E);
    private static final Color INK        = new Color(0x200B24);
    private static final Color GOLD_1     = new Color(0xFBE9A6);
    private static final Color GOLD_2     = new Color(0xE6C158);
    private static final Color GOLD_3     = new Color(0xB8860B);
    private static final Color CREAM      = new Color(0xF7ECD8);
    private static final Color MUTED      = new Color(0xC2A9C8);

    /**
     * Opened by browse() when the Visit button is pressed.
     */
    private static final String URL = "https://studio.example/jsystemdata/";

    /**
     * Only static entry points are used; the class is never instantiated.
     */
    private AboutDialog() {}

    /** Convenience: show the About dialog modally, centred over {@code owner}. */
    static void show(JFrame owner, List<Image> icons) {
        // Because the dialog is modal, setVisible(true) below blocks until the Close button
        // disposes the window.
        JDialog d = new JDialog(owner, "About JSystemData", true);
        // With a null or empty list the dialog keeps its default window icons.
        if (icons != null && !icons.isEmpty()) d.setIconImages(icons);
        // The requested icon width uses the same size expression paintComponent uses for the
        // logomark box, so the chosen image is usually drawn at or below its natural size.
        BrandPanel panel = new BrandPanel(pick(icons, Ui.scale(96)));
        d.setContentPane(panel);
        // The panel has a null layout, so pack() takes its size from the panel's fixed preferred
        // size; it must run before setLocationRelativeTo so that centring uses the final size.
        d.pack();
        d.setResizable(false);
        d.setLocationRelativeTo(owner);
        d.setVisible(true);
    }

    /** Build the brand panel without showing a dialog. */
    static JPanel previewPanel(List<Image> icons) {
        // Not placed in a window, so the Close button finds no window ancestor and does nothing.
        return new BrandPanel(pick(icons, Ui.scale(96)));
    }

    /** Pick the smallest available icon that's at least {@code want} px, else the largest. */
    private static Image pick(List<Image> icons, int want) {
        // Returning null makes the panel skip the logomark and start the wordmark at the top
        // offset.
        if (icons == null || icons.isEmpty()) return null;
        Image best = icons.get(0);
        int bestW = best.getWidth(null);
        for (Image im : icons) {
            int w = im.getWidth(null);
            // While best is below want, any wider image replaces it; once best reaches want, only
            // a narrower image that still reaches want replaces it. Example with want 96 and
            // widths 16, 32, 128, 256: 16 becomes 32, then 128, and 256 is rejected because it is
            // not below max(128, 96), so 128 is returned.
            if ((bestW < want && w > bestW) || (w >= want && w < Math.max(bestW, want))) {
                best = im; bestW = w;
            }
        }
        return best;
    }

    // ---------------- Panel ----------------

    private static final class BrandPanel extends JPanel {
        private final Image mark;
        private final JPanel buttonBar;

        BrandPanel(Image mark) {
            this.mark = mark;
            setOpaque(true);
            setPreferredSize(new Dimension(Ui.scale(460), Ui.scale(452)));
            // With no layout manager, the doLayout override below is the only thing that places
            // the button bar.
            setLayout(null);

            JButton visit = brandButton("Visit studio.example", true);
            JButton close = brandButton("Close", false);
            visit.addActionListener(e -> browse());
            close.addActionListener(e -> {
                // Disposing the ancestor closes the modal dialog and lets show() return.
                Window w = SwingUtilities.getWindowAncestor(this);
                if (w != null) w.dispose();
            });

            JPanel bar = new JPanel(new FlowLayout(FlowLayout.CENTER, Ui.scale(12), 0));
            bar.setOpaque(false);
            bar.add(visit);
            bar.add(close);
            add(bar);
            buttonBar = bar;
        }

        @Override
        public void doLayout() {
            int w = getWidth();
            Dimension ps = buttonBar.getPreferredSize();
            int by = getHeight() - ps.height - Ui.scale(22);
            // Centres the bar horizontally and leaves a fixed gap between its bottom edge and the
            // panel's bottom edge, inside the gold border.
            buttonBar.setBounds((w - ps.width) / 2, by, ps.width, ps.height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Clears the background first; the gradient drawn next covers the whole panel anyway.
            super.paintComponent(g0);
            // Works on a copy so that the rendering hints, paints and fonts set here, and the
            // dispose at the end, leave the caller's Graphics untouched.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            int w = getWidth(), h = getHeight();

            // Deep linear gradient card background.
            g.setPaint(new GradientPaint(0, 0, PURPLE_1, 0, h, INK));
            g.fillRect(0, 0, w, h);

            // Faint magenta-rose radial glow near the top-right.
            g.setPaint(new RadialGradientPaint(
                    new Point2D.Float(w * 0.7f, -h * 0.10f), w * 0.8f,
                    new float[]{0f, 1f},
                    new Color[]{new Color(154, 42, 107, 120), new Color(0x9A2A6B, true)}));
            // Both stops use the same RGB, and the outer one has zero alpha, so the glow fades to
            // nothing; its centre sits above the panel at 70% of the width.
            g.fillRect(0, 0, w, h);

            // Inset gold-gradient border with rounded corners.
            int m = Ui.scale(12), arc = Ui.scale(18);
            g.setStroke(new BasicStroke(Ui.scale(1.2f)));
            g.setPaint(new GradientPaint(0, m, GOLD_1, 0, h - m, GOLD_3));
            // The border is inset by m on every side, which is why width and height each shrink by
            // 2 * m.
            g.draw(new RoundRectangle2D.Float(m, m, w - 2 * m, h - 2 * m, arc, arc));

            int cx = w / 2;
            // y is the running vertical cursor; each block below reads it and then advances it.
            int y = Ui.scale(40);

            // Logomark
            if (mark != null) {
                int s = Ui.scale(96);
                g.drawImage(mark, cx - s / 2, y, s, s, null);
                y += s + Ui.scale(16);
            }

            // Wordmark — serif, gold gradient, slight letter spacing.
            Font title = serif(Font.BOLD, Ui.scale(30));
            g.setFont(title);
            FontMetrics tfm = g.getFontMetrics();
            // drawString positions text by its baseline, so the cursor moves down by the ascent
            // before the title is drawn.
            y += tfm.getAscent();
            // The gradient runs from the top of the ascent to the baseline, so every glyph shades
            // from the lightest gold at its top to GOLD_2 at its foot.
            drawTracked(g, "JSystemData", cx, y, Ui.scale(1.5f),
                    new GradientPaint(0, y - tfm.getAscent(), GOLD_1, 0, y, GOLD_2));
            y += Ui.scale(6);

            // Tagline
            g.setFont(serif(Font.PLAIN, Ui.scale(13)));
            FontMetrics sfm = g.getFontMetrics();
            y += sfm.getAscent() + Ui.scale(4);
            g.setColor(MUTED);
            drawCentered(g, "System Information Dashboard", cx, y);
            y += Ui.scale(6);

            // Version pill (translucent gold with outline)
            g.setFont(new Font("SansSerif", Font.BOLD, Ui.scale(11)));
            FontMetrics vfm = g.getFontMetrics();
            String ver = "VERSION 1.0";
            // The pill is the text width plus horizontal padding and the line height plus vertical
            // padding; using vh as the arc at 187 gives it fully round ends.
            int vw = vfm.stringWidth(ver) + Ui.scale(20);
            int vh = vfm.getHeight() + Ui.scale(6);
            int vy = y + Ui.scale(8);
            g.setColor(new Color(230, 193, 88, 28));
            g.fillRoundRect(cx - vw / 2, vy, vw, vh, vh, vh);
            // Keeps GOLD_2's RGB and replaces its alpha with 90, giving a translucent outline.
            g.setColor(new Color((GOLD_2.getRGB() & 0x00FFFFFF) | (90 << 24), true));
            g.setStroke(new BasicStroke(1f));
            g.drawRoundRect(cx - vw / 2, vy, vw, vh, vh, vh);
            g.setColor(GOLD_2);
            // Baseline = pill top + half of the vertical padding + ascent, which centres the text
            // in the pill.
            drawCentered(g, ver, cx, vy + vfm.getAscent() + Ui.scale(3));
            y = vy + vh + Ui.scale(18);

            // Divider — gold hairline fading out towards both ends
            int dw = Ui.scale(220);
            g.setPaint(new GradientPaint(cx - dw / 2f, 0, new Color(230, 193, 88, 0), cx, 0, new Color(230, 193, 88, 150)));
            // The hairline is drawn as two halves whose gradients both peak at the centre, so it
            // fades out towards each end.
            g.fillRect(cx - dw / 2, y, dw / 2, 1);
            g.setPaint(new GradientPaint(cx, 0, new Color(230, 193, 88, 150), cx + dw / 2f, 0, new Color(230, 193, 88, 0)));
            g.fillRect(cx, y, dw / 2, 1);
            y += Ui.scale(20);

            // Description
            g.setFont(new Font("SansSerif", Font.PLAIN, Ui.scale(12)));
            g.setColor(CREAM);
            String[] lines = {
                "A comprehensive HMI-styled hardware dashboard —",
                "live temperatures, CPU/GPU load & power, memory,",
                "storage, network and a full system inventory."
            };
            FontMetrics dfm = g.getFontMetrics();
            for (String ln : lines) {
                // Advancing before each draw turns y into the baseline of that line, one line
                // height per step.
                y += dfm.getHeight();
                drawCentered(g, ln, cx, y);
            }
            y += Ui.scale(16);

            // α β in bold-italic serif + studio name
            g.setFont(serif(Font.BOLD | Font.ITALIC, Ui.scale(16)));
            FontMetrics afm = g.getFontMetrics();
            String ab = "αβ";
            g.setFont(new Font("SansSerif", Font.PLAIN, Ui.scale(12)));
            FontMetrics nfm = g.getFontMetrics();
            String studio = "studio.example";
            // Both strings are measured first, each with its own font, so the whole "αβ · studio"
            // row can be centred as one unit before anything is drawn.
            int abW = afm.stringWidth(ab), nW = nfm.stringWidth(studio);
            int dot = Ui.scale(14);
            int total = abW + dot + nW;
            int sx = cx - total / 2;
            // A shared baseline drawn at the larger of the two ascents keeps both fonts inside the
            // space below y.
            int line = y + Math.max(afm.getAscent(), nfm.getAscent());
            g.setFont(serif(Font.BOLD | Font.ITALIC, Ui.scale(16)));
            g.setColor(GOLD_1);
            g.drawString(ab, sx, line);
            g.setColor(new Color(230, 193, 88, 120));
            // Places a small dot at roughly the middle of the gap between the two strings, raised
            // towards mid-height of the text.
            g.fillOval(sx + abW + dot / 2 - Ui.scale(2), line - Ui.scale(5), Ui.scale(3), Ui.scale(3));
            g.setFont(new Font("SansSerif", Font.PLAIN, Ui.scale(12)));
            g.setColor(MUTED);
            g.drawString(studio, sx + abW + dot, line);

            g.dispose();
        }

        private void drawCentered(Graphics2D g, String s, int cx, int baseline) {
            // Integer halving can leave the text one pixel left of true centre when the width is
            // odd.
            int w = g.getFontMetrics().stringWidth(s);
            g.drawString(s, cx - w / 2, baseline);
        }

        private void drawTracked(Graphics2D g, String s, int cx, int baseline, float tracking, Paint paint) {
            FontMetrics fm = g.getFontMetrics();
            float total = 0f;
            // Total width = sum of char widths + tracking × (length − 1); subtracting once below
            // removes the trailing gap so centring is exact.
            for (int i = 0; i < s.length(); i++) total += fm.charWidth(s.charAt(i)) + tracking;
            total -= tracking;
            float x = cx - total / 2f;
            g.setPaint(paint);
            for (int i = 0; i < s.length(); i++) {
                // x is kept as a float and rounded only when drawing, so rounding errors do not
                // build up across letters.
                g.drawString(String.valueOf(s.charAt(i)), Math.round(x), baseline);
                x += fm.charWidth(s.charAt(i)) + tracking;
            }
        }

        // ---- buttons ----
        private JButton brandButton(String text, boolean filled) {
            return new BrandButton(text, filled);
        }

        private void browse() {
            try {
                // Failures to open the browser are discarded, and on platforms without Desktop
                // support the button does nothing.
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(new URI(URL));
            } catch (Exception ignored) { }
        }
    }

    /** A pill-shaped gradient (primary) or ghost (outline) button that repaints on hover. */
    private static final class BrandButton extends JButton {
        private final boolean filled;

        BrandButton(String text, boolean filled) {
            super(text);
            this.filled = filled;
            // Turns off the look-and-feel background, border and focus ring so that only this
            // class's paintComponent draws the button's shape.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setOpaque(false);
            setForeground(filled ? new Color(0x241026) : GOLD_1);
            setFont(new Font("SansSerif", Font.BOLD, Ui.scale(12)));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(Ui.scale(9), Ui.scale(20), Ui.scale(9), Ui.scale(20)));
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // An arc equal to the height gives the button semicircular ends.
            int w = getWidth(), h = getHeight(), arc = h;
            boolean hover = getModel().isRollover();
            boolean press = getModel().isPressed();
            if (filled) {
                // The pressed state takes precedence over hover; both lighten or darken only the
                // top stop, while the bottom stays GOLD_3.
                Color top = press ? new Color(0xD9B040) : (hover ? GOLD_1 : new Color(0xF4D784));
                g.setPaint(new GradientPaint(0, 0, top, 0, h, GOLD_3));
                g.fillRoundRect(0, 0, w, h, arc, arc);
            } else {
                if (hover) {
                    g.setColor(new Color(230, 193, 88, 30));
                    g.fillRoundRect(0, 0, w, h, arc, arc);
                }
                g.setStroke(new BasicStroke(Ui.scale(1.3f)));
                g.setColor(hover ? GOLD_2 : new Color(230, 193, 88, 150));
                // Shrinking by one pixel keeps the right and bottom edges of the stroke inside the
                // component bounds.
                g.drawRoundRect(0, 0, w - 1, h - 1, arc - 1, arc - 1);
            }
            g.dispose();
            // Called last, so the label text is drawn over the custom background.
            super.paintComponent(g0);
        }
    }

    /** Prefer a brand/display serif, fall back to the platform serif. */
    private static Font serif(int style, int size) {
        // The first family in this list that is installed wins; if none is, the logical "Serif"
        // font is used.
        String[] prefer = {"Cinzel", "Trajan Pro", "Optima", "Palatino Linotype", "Georgia"};
        Set<String> have = new HashSet<>();
        // The list of installed families is rebuilt on every call, and paintComponent calls this
        // several times per repaint.
        for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) have.add(f);
        for (String f : prefer) if (have.contains(f)) return new Font(f, style, size);
        return new Font("Serif", style, size);
    }
}
