package systems.oblazo.jsystemdata;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * SYSTEM panel: the operating-system identity — a headline block
 * (kicker + dominant family + manufacturer + host/user lines) beside a
 * key–value detail list (version + build, bitness, uptime, process/thread
 * counts, runtime + VM version). Missing values show as em-dashes via
 * Fmt.orDash.
 *
 * paintBody only draws and reads the last snapshot; there is no eased state.
 * The snapshot arrives via {@link #update}; one volatile read per frame.
 */
public class SystemPanelUI extends HmiPanel {

    private volatile SystemSnapshot.OsInfo data;

    public SystemPanelUI() {
        super("SYSTEM");
    }

    @Override
    public void update(SystemSnapshot s) {
        // A null snapshot is ignored, so the last OS info stays on screen.
        if (s == null) return;
        data = s.os();
        repaint();
    }

    @Override
    protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        // Stays null until the first update; both groups then draw placeholders.
        SystemSnapshot.OsInfo os = data;
        int gap = Ui.scale(10);

        // Two columns only when each stays readable — the HEADLINE (dominant
        // family name) is the panel's point, so it takes the wider share.
        int headW = Math.min(Ui.scale(230), Math.max(Ui.scale(150), w * 38 / 100));
        // At w = 200, 150 > 140, so the headline takes the full width; detailW then becomes −10
        // and the details are skipped.
        if (headW > w - Ui.scale(60)) headW = w;   // too narrow: headline alone
        int detailX = x + headW + gap;
        int detailW = w - headW - gap;

        drawHeadline(g, t, os, x, y, headW, h);
        if (detailW > Ui.scale(40)) drawDetails(g, t, os, detailX, y, detailW, h);
    }

    // -------------------------------------------------------------------------
    // Headline group — kicker, dominant family, manufacturer, identity lines
    // -------------------------------------------------------------------------

    private void drawHeadline(Graphics2D g, HmiTheme t, SystemSnapshot.OsInfo os,
                              int x, int y, int w, int h) {
        drawCell(g, t, x, y, w, h);
        int pad = Ui.scale(14);
        int innerW = w - 2 * pad;
        boolean online = os != null;

        // Section capsule: status lamp + tracked kicker.
        g.setFont(Ui.font(Font.BOLD, 11));
        FontMetrics cfm = g.getFontMetrics();
        int capBaseline = y + pad + cfm.getAscent();
        int lampR = Ui.scale(5);
        int lampX = x + pad + lampR;
        statusLamp(g, online ? t.ok : t.idle, lampX,
                capBaseline - cfm.getAscent() / 2, lampR, online ? 1f : 0.7f);
        g.setColor(t.labelText);
        int capX = lampX + lampR + Ui.scale(8);
        drawTrackedText(g, "OPERATING SYSTEM", capX, capBaseline, Ui.scale(1.5f));

        // The dominant element: the family name, sized down on narrow columns;
        // the manufacturer sits beneath in a quieter weight.
        String family = orText(os == null ? null : os.family(), "NO DATA");
        // 26 pt when the inner width exceeds 180 scaled px, else 20 pt.
        int familyPt = innerW > Ui.scale(180) ? 26 : 20;
        Font familyFont = Ui.font(Font.BOLD, familyPt);
        g.setFont(familyFont);
        FontMetrics ffm = g.getFontMetrics();
        int familyBaseline = capBaseline + Ui.scale(14) + ffm.getAscent();
        g.setColor(online ? t.valueText : t.labelText);
        g.drawString(clip(ffm, family, innerW), x + pad, familyBaseline);

        String mfr = os == null ? "—" : Fmt.orDash(os.manufacturer());
        // Fmt.orDash's em-dash marks a missing manufacturer; the line is then left out instead of
        // showing a dash.
        if (!"—".equals(mfr)) {
            g.setFont(Ui.font(Font.PLAIN, 12));
            FontMetrics mfm = g.getFontMetrics();
            g.setColor(t.labelText);
            int mfrBaseline = familyBaseline + Ui.scale(4) + mfm.getAscent();
            g.drawString(clip(mfm, mfr, innerW), x + pad, mfrBaseline);
        }

        // Identity block pinned to the card's bottom: host + logged-in user.
        String host = os == null ? "—" : Fmt.orDash(os.hostName());
        String user = os == null ? "—" : Fmt.orDash(os.loggedInUser());
        g.setFont(Ui.font(Font.PLAIN, 11));
        FontMetrics ifm = g.getFontMetrics();
        int lineH = ifm.getHeight();
        // Laid out upward from the bottom pad: user on the last line, host one font height above
        // it.
        int userBaseline = y + h - pad - ifm.getDescent();
        int hostBaseline = userBaseline - lineH;
        drawIdentityLine(g, t, ifm, "HOST", host, x + pad, hostBaseline, innerW);
        drawIdentityLine(g, t, ifm, "USER", user, x + pad, userBaseline, innerW);
    }

    /** One identity key–value line: labelText key + 2 spaces + valueText value. */
    private void drawIdentityLine(Graphics2D g, HmiTheme t, FontMetrics fm,
                                  String key, String value, int x, int baseline, int maxW) {
        g.setColor(t.labelText);
        String tag = key + "  ";
        g.drawString(tag, x, baseline);
        int tagW = fm.stringWidth(tag);
        g.setColor(t.valueText);
        // The value gets only the width left after the key tag.
        g.drawString(clip(fm, value, maxW - tagW), x + tagW, baseline);
    }

    // -------------------------------------------------------------------------
    // Detail group — bordered key–value rows
    // -------------------------------------------------------------------------

    private void drawDetails(Graphics2D g, HmiTheme t, SystemSnapshot.OsInfo os,
                             int x, int y, int w, int h) {
        drawCell(g, t, x, y, w, h);
        int pad = Ui.scale(14);

        String[] labels;
        String[] values;
        if (os == null) {
            labels = new String[]{"Version", "Architecture", "Uptime",
                    "Processes", "Threads", "Runtime", "Java"};
            values = new String[]{"—", "—", "—", "—", "—", "—", "—"};
        } else {
            String ver = Fmt.orDash(os.version());
            String build = Fmt.orDash(os.build());
            // The build suffix is omitted when the build is missing.
            String version = "—".equals(build) ? ver : ver + " (build " + build + ")";
            // Zero or negative numbers show as a dash rather than as 0.
            String arch = os.bitness() > 0 ? os.bitness() + "-bit" : "—";
            String uptime = os.uptimeSeconds() > 0 ? Fmt.duration(os.uptimeSeconds()) : "—";
            String procs = os.processCount() > 0 ? String.valueOf(os.processCount()) : "—";
            String threads = os.threadCount() > 0 ? String.valueOf(os.threadCount()) : "—";
            labels = new String[]{"Version", "Architecture", "Uptime",
                    "Processes", "Threads", "Runtime", "Java"};
            values = new String[]{version, arch, uptime, procs, threads,
                    Fmt.orDash(os.jvmName()), Fmt.orDash(os.jvmVersion())};
        }

        int rowsPt = w > Ui.scale(260) ? 13 : 12;
        drawKeyValueRows(g, t, x + pad, y + pad, w - 2 * pad, h - 2 * pad,
                labels, values, rowsPt);
    }

    /** Blank, placeholder-token ("unknown") and whitespace values collapse to fallback. */
    private static String orText(String s, String fallback) {
        // The check runs on the trimmed text, so " Unknown " also falls back; a kept value is
        // returned trimmed.
        if (s == null || s.isBlank() || "unknown".equalsIgnoreCase(s.trim())) return fallback;
        return s.trim();
    }
}
