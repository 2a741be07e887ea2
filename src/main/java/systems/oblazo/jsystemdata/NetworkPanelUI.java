package systems.oblazo.jsystemdata;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Network panel. Up to two NIC cards side by side, each showing interface identity (name, IPv4,
 * IPv6, MAC, link speed) plus live down/up bars; link state reads via a status lamp in the header.
 */
public class NetworkPanelUI extends HmiPanel {

    private static final int MAX_NICS = 2;

    /**
     * Replaced as a whole list on each update; never modified in place.
     */
    private volatile List<SystemSnapshot.NicInfo> nics = List.of();

    // Eased transfer rates keyed by NIC interface name, so each NIC card's DOWN/UP bars ease
    // instead of snapping, and a stale interface drops out.
    private final EasedSet rxEased = new EasedSet();
    private final EasedSet txEased = new EasedSet();

    public NetworkPanelUI() {
        super("NETWORK");
    }

    @Override
    public void update(SystemSnapshot s) {
        if (s == null) return;
        nics = s.nics() != null ? s.nics() : List.of();
        // Retarget the eased per-NIC rates by interface name; a NaN rate targets 0.
        Set<String> live = new HashSet<>();
        for (SystemSnapshot.NicInfo nic : nics) {
            // Entries without a name get no eased rate. They stay in nics and can still be picked
            // for display.
            if (nic == null || nic.name() == null) continue;
            double recv = nic.recvBytesPerSec();
            double sent = nic.sentBytesPerSec();
            // Eased rates are keyed by name, so two entries with the same name share one rate.
            rxEased.target(nic.name(), Double.isNaN(recv) ? 0.0 : recv);
            txEased.target(nic.name(), Double.isNaN(sent) ? 0.0 : sent);
            live.add(nic.name());
        }
        // Drops eased entries for names not in this snapshot.
        rxEased.retain(live);
        txEased.retain(live);
        repaint();
    }

    @Override
    protected void onTick(double dt) {
        rxEased.tick(dt, 5.0);
        txEased.tick(dt, 5.0);
    }

    @Override
    protected void paintBody(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        // Up interfaces with a usable IPv4 first (at most MAX_NICS), otherwise the first
        // listed interface.
        List<SystemSnapshot.NicInfo> shown = pickNics(nics);
        if (shown.isEmpty()) {
            drawEmpty(g, t, x, y, w, h);
            return;
        }
        int n = shown.size();
        int gap = Ui.scale(10);
        // Cells split the width evenly after the gaps. For example, w=500 with two NICs gives
        // (500-10)/2=245.
        int cellW = (w - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            int cx = x + i * (cellW + gap);
            drawNic(g, t, cx, y, cellW, h, shown.get(i));
        }
    }

    private void drawNic(Graphics2D g, HmiTheme t, int x, int y, int w, int h,
                         SystemSnapshot.NicInfo nic) {
        drawCell(g, t, x, y, w, h);
        int pad = Ui.scale(12);
        int ix = x + pad, iw = w - 2 * pad;

        boolean up = nic.up();
        // Header: status lamp (ok when up, idle when down) + human interface name.
        g.setFont(Ui.font(Font.BOLD, 12));
        FontMetrics hfm = g.getFontMetrics();
        int lampR = Ui.scale(5);
        int headBase = y + pad + hfm.getAscent();
        statusLamp(g, up ? t.ok : t.idle,
                ix + lampR, y + pad + hfm.getAscent() / 2, lampR, up ? 1.0f : 0.7f);
        int nameX = ix + lampR * 2 + Ui.scale(8);
        String dn = nic.displayName();
        if (dn == null || dn.isBlank()) dn = nic.name();
        g.setColor(t.headerText);
        drawTrackedText(g, clip(hfm, dn != null ? dn : "—", (ix + iw) - nameX), nameX, headBase,
                Ui.scale(0.6f));

        // Key/value rows: interface id, addressing, MAC, link speed.
        int rowsY = headBase + Ui.scale(8);
        int barBlockH = Ui.scale(58); // two bars + spacing
        // Rows keep at least 40 scaled pixels even if that overlaps the bar block.
        int rowsH = Math.max(Ui.scale(40), (y + h) - pad - rowsY - barBlockH - Ui.scale(8));
        String[] labels = {"Name", "IPv4", "IPv6", "MAC", "Link"};
        String[] values = {
                Fmt.orDash(nic.name()),
                Fmt.orDash(nic.ipv4()),
                Fmt.orDash(nic.ipv6()),
                Fmt.orDash(nic.mac()),
                Fmt.bitsPerSec(nic.speedBitsPerSec())
        };
        drawKeyValueRows(g, t, ix, rowsY, iw, rowsH, labels, values, 12);

        // Down / up throughput bars pinned to the card bottom. The fraction is relative to the
        // link speed; an unreported speed (0) draws an empty bar.
        int barsY = (y + h) - pad - barBlockH;
        int barH = (barBlockH - Ui.scale(10)) / 2;
        // Link speed is converted from bits to bytes. For example, 1 Gbit/s is 125,000,000 B/s, so
        // receiving 12.5 MB/s fills 0.1 of the bar.
        double linkBytes = nic.speedBitsPerSec() > 0 ? nic.speedBitsPerSec() / 8.0 : 0.0;
        double recv = rxEased.value(nic.name());
        double sent = txEased.value(nic.name());
        double downFrac = (linkBytes <= 0 || Double.isNaN(recv)) ? 0.0 : recv / linkBytes;
        double upFrac = (linkBytes <= 0 || Double.isNaN(sent)) ? 0.0 : sent / linkBytes;
        // A rate above link speed fills the bar completely rather than overflowing it.
        downFrac = clampFrac(downFrac);
        upFrac = clampFrac(upFrac);
        drawLabeledBar(g, t, ix, barsY, iw, barH,
                "DOWN", Fmt.bytesPerSec(recv), downFrac, t.info);
        drawLabeledBar(g, t, ix, barsY + barH + Ui.scale(10), iw, barH,
                "UP", Fmt.bytesPerSec(sent), upFrac, t.ok);
    }

    /**
     * Empty state — no active interface: a framed cell with an idle status lamp and a
     * placeholder line.
     */
    private void drawEmpty(Graphics2D g, HmiTheme t, int x, int y, int w, int h) {
        drawCell(g, t, x, y, w, h);
        int pad = Ui.scale(14);
        int lampR = Ui.scale(5);
        int cy = y + h / 2;
        statusLamp(g, t.idle, x + pad + lampR, cy, lampR, 0.6f);
        g.setFont(Ui.font(Font.BOLD, 13));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(t.labelText);
        int tx = x + pad + lampR * 2 + Ui.scale(10);
        String msg = clip(fm, "No active interface", (x + w - pad) - tx);
        g.drawString(msg, tx, cy + fm.getAscent() / 2 - Ui.scale(1));
    }

    /**
     * Choose the NICs to render: up to {@link #MAX_NICS} interfaces that are up with a non-blank
     * IPv4; if there are none, the first non-null interface alone.
     */
    private static List<SystemSnapshot.NicInfo> pickNics(List<SystemSnapshot.NicInfo> all) {
        if (all == null || all.isEmpty()) return List.of();
        List<SystemSnapshot.NicInfo> preferred = new ArrayList<>(MAX_NICS);
        for (SystemSnapshot.NicInfo nic : all) {
            if (nic != null && nic.up() && nic.ipv4() != null && !nic.ipv4().isBlank()) {
                preferred.add(nic);
                // Keeps list order and stops at the first MAX_NICS matches.
                if (preferred.size() >= MAX_NICS) return preferred;
            }
        }
        if (!preferred.isEmpty()) return preferred;
        for (SystemSnapshot.NicInfo nic : all) {
            // The fallback may be a down interface or one with no IPv4.
            if (nic != null) return List.of(nic);
        }
        return List.of();
    }

    private static double clampFrac(double f) {
        // NaN and negative fractions map to 0, and anything above 1 caps at 1.
        if (Double.isNaN(f) || f < 0) return 0.0;
        return Math.min(1.0, f);
    }
}
