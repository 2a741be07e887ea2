/*
 * Draws three captioned groups of key-value rows (system, baseboard, BIOS) from the latest
 * snapshot, splitting the panel's inner height evenly among all rows once the caption strips and
 * the gaps between groups are subtracted. update() stores the board part of a snapshot and
 * requests a repaint, and paintBody() reads it back.
 */
package systems.oblazo.jsystemdata;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Mainboard panel — System / Baseboard / BIOS key-value groups filling the
 * available space. When height is tight the group rows compress
 * proportionally: each group gets a caption strip followed by its rows, and
 * the three groups share whatever height remains.
 */
public class BoardPanelUI extends HmiPanel {
    /**
     * Written by update() and read during painting; volatile makes a new snapshot visible to the
     * painting thread.
     */
    private volatile SystemSnapshot.BoardInfo data;

    public BoardPanelUI() { super("MAINBOARD"); }

    @Override public void update(SystemSnapshot s) {
        // A null snapshot is ignored, so the panel keeps showing the last board data it received.
        if (s != null) { data = s.board(); repaint(); }
    }

    @Override protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        // Read once into a local so all rows in one paint come from the same snapshot, even if
        // update() runs meanwhile.
        SystemSnapshot.BoardInfo b = data;
        // Background cell behind the rows.
        drawCell(g, t, x, y, w, h);
        int padX = Ui.scale(14), padY = Ui.scale(12);
        int ix = x + padX, iw = w - 2 * padX;
        int iy = y + padY, ih = h - 2 * padY;

        String[] sysL = {"Manufacturer", "Model"};
        // Before any data arrives, b is null and every value is sent to Fmt.orDash as null.
        String[] sysV = {Fmt.orDash(b == null ? null : b.systemManufacturer()),
                Fmt.orDash(b == null ? null : b.systemModel())};
        String[] baseL = {"Manufacturer", "Model", "Version"};
        String[] baseV = {Fmt.orDash(b == null ? null : b.boardManufacturer()),
                Fmt.orDash(b == null ? null : b.boardModel()),
                Fmt.orDash(b == null ? null : b.boardVersion())};
        String[] biosL = {"Vendor", "Version", "Release date"};
        String[] biosV = {Fmt.orDash(b == null ? null : b.biosVendor()),
                Fmt.orDash(b == null ? null : b.biosVersion()),
                Fmt.orDash(b == null ? null : b.biosReleaseDate())};

        int totalRows = sysL.length + baseL.length + biosL.length;
        int captionH = Ui.scale(16);
        int groupGap = Ui.scale(8);
        int fixed = 3 * captionH + 2 * groupGap;
        int rowsArea = Math.max(0, ih - fixed);
        // Every row gets the same height and the remainder is left unused at the bottom. Example:
        // ih 200, captionH 16, groupGap 8 → fixed 64, rowsArea 136, 8 rows → rowH 17. If ih is
        // below fixed, rowH becomes 0 and only the captions are drawn.
        int rowH = totalRows > 0 ? rowsArea / totalRows : 0;

        int cy = iy;
        cy = drawGroup(g, t, ix, cy, iw, captionH, rowH, "SYSTEM", sysL, sysV);
        cy += groupGap;
        cy = drawGroup(g, t, ix, cy, iw, captionH, rowH, "BASEBOARD", baseL, baseV);
        cy += groupGap;
        drawGroup(g, t, ix, cy, iw, captionH, rowH, "BIOS", biosL, biosV);
    }

    /** Draw a "CAPTION ————" strip then its rows; returns the y after the group. */
    private int drawGroup(Graphics2D g, HmiTheme t, int x, int y, int w, int captionH, int rowH,
                          String caption, String[] labels, String[] values) {
        g.setFont(Ui.font(Font.BOLD, 10));
        FontMetrics cfm = g.getFontMetrics();
        // The caption is drawn from the top of its strip; the divider is drawn at half the ascent
        // above the baseline, level with the middle of the letters.
        int capBaseline = y + cfm.getAscent();
        g.setColor(t.labelText);
        drawTrackedText(g, caption, x, capBaseline, Ui.scale(1.8f));
        int capW = trackedWidth(cfm, caption, Ui.scale(1.8f));
        int divX = x + capW + Ui.scale(8);
        g.setColor(HmiTheme.alpha(t.dividerLine, t.isDark() ? 22 : 34));
        // The divider width is clamped at zero when the caption is wider than the row.
        g.fillRect(divX, capBaseline - cfm.getAscent() / 2, Math.max(0, x + w - divX), 1);

        int rowsY = y + captionH;
        int rowsH = rowH * labels.length;
        // Skipped when rowH is 0, so there is no call to draw rows with no height.
        if (rowsH > 0) drawKeyValueRows(g, t, x, rowsY, w, rowsH, labels, values, 12);
        return rowsY + rowsH;
    }
}
