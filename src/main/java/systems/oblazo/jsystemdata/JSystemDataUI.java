package systems.oblazo.jsystemdata;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main window — a scrollable dashboard: the Temperatures headline on top and
 * the group {@link HmiPanel}s laid out in auto-columns below. The
 * LibreHardwareMonitor bridge is constructed here and launched when sampling
 * starts on Windows; every tick the fresh snapshot is distributed to ALL panels.
 */
public class JSystemDataUI extends JFrame {

    private static final Logger LOG = Logger.getLogger(JSystemDataUI.class.getName());

    private final TemperaturesPanelUI temps = new TemperaturesPanelUI();
    private final List<HmiPanel> groups = new ArrayList<>();
    private final List<HmiPanel> all = new ArrayList<>(); // headline first, updated by every tick
    private Dashboard dashboard; // headline on top, group tiles below, scrollable

    /** Background sensor service bridge for Windows temperatures. */
    private final LhmBridgeManager bridge = new LhmBridgeManager();

    /** App icon set, reused by the About dialog + native window icon. */
    private final List<Image> appIcons = loadAppIcons();

    /**
     * Stays null until startSampling; the screenshot harness never starts it, hence the null check
     * in shutdown.
     */
    private SystemSampler sampler;

    private JCheckBoxMenuItem darkItem;
    private JCheckBoxMenuItem lightItem;

    public JSystemDataUI() {
        super("JSystemData — System Information");

        buildGroupPanels();
        // Order of this list is the update order; the headline goes first.
        all.add(temps); // headline first, to mirror its position in the dashboard
        all.addAll(groups);

        dashboard = new Dashboard(temps, groups);
        JScrollPane scroll = new JScrollPane(dashboard, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(Ui.scale(24));
        // Opaque viewport behind the panels.
        scroll.getViewport().setOpaque(true);

        setJMenuBar(buildMenuBar());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);

        // With no icons found, the platform default icon is kept.
        if (!appIcons.isEmpty()) setIconImages(appIcons);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Listeners run before the EXIT_ON_CLOSE default action, so the sampler is stopped and
        // panels disposed before the VM exits.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { shutdown(); }
        });

        setMinimumSize(new Dimension(Ui.scale(720), Ui.scale(540)));
        setPreferredSize(new Dimension(Ui.scale(1240), Ui.scale(860)));
        // Pack first to get the preferred size, then clamp it to the work area, then center, so
        // centering uses the final size.
        pack();
        clampToScreen();
        setLocationRelativeTo(null);
    }

    private void buildGroupPanels() {
        groups.add(new CpuPanelUI());
        groups.add(new MemoryPanelUI());
        groups.add(new StoragePanelUI());
        groups.add(new GraphicsPanelUI());
        groups.add(new NetworkPanelUI());
        groups.add(new SystemPanelUI());
        groups.add(new BoardPanelUI());
    }

    private void startSampling() {
        try {
            // The sampler callback hands off through invokeLater, so distribute and every panel
            // update run on the event thread.
            sampler = new SystemSampler(1000L, bridge, snap -> SwingUtilities.invokeLater(() -> distribute(snap)));
            sampler.start();
            // One bridge, managed here, serves the Temperatures panel.
            if (bridge.isWindows()) bridge.launch();
        } catch (Throwable t) {
            // Fall back to synthetic data so the UI still shows something.
            LOG.log(Level.WARNING, "Sampler init failed; using synthetic data", t);
            // startSampling is only called from the event thread, so this direct call stays on it.
            distribute(SyntheticData.snapshot());
        }
    }

    /** Hand the one fresh snapshot to EVERY panel (each keeps only what it needs). */
    private void distribute(SystemSnapshot snap) {
        for (HmiPanel p : all) {
            try {
                // Only Exception is caught, so one failing panel does not stop the later ones from
                // updating; an Error still propagates.
                p.update(snap);
            } catch (Exception ex) {
                // isolate a broken panel from the rest of the HMI
            }
        }
    }

    private void settleAll() {
        for (HmiPanel p : all) {
            try {
                // Same per-panel isolation as distribute.
                p.settle();
            } catch (Exception ex) {
                // isolate a broken panel from the rest of the HMI
            }
        }
    }

    private void shutdown() {
        if (sampler != null) sampler.stop();
        for (HmiPanel p : all) p.dispose();
    }

    // ---------------- Menu ----------------

    private JMenuBar buildMenuBar() {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu("File");
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> {
            // dispose() does not fire windowClosing, so shutdown must be called explicitly before
            // exiting.
            shutdown();
            dispose();
            System.exit(0);
        });
        file.add(exit);

        // View — FlatLaf Dark/Light toggle
        JMenu view = new JMenu("View");
        darkItem = new JCheckBoxMenuItem("Dark Theme");
        lightItem = new JCheckBoxMenuItem("Light Theme");
        // Reflects the look and feel that main set up before the frame was built. If the dark
        // setup failed, Light starts checked.
        boolean isDark = UIManager.getLookAndFeel() instanceof FlatDarkLaf;
        darkItem.setSelected(isDark);
        lightItem.setSelected(!isDark);
        // applyTheme re-selects both boxes, so clicking an already checked item cannot leave both
        // unchecked.
        darkItem.addActionListener(e -> applyTheme(true));
        lightItem.addActionListener(e -> applyTheme(false));
        view.add(darkItem);
        view.add(lightItem);

        // Help (contains About) — placed last
        JMenu help = new JMenu("Help");
        JMenuItem about = new JMenuItem("About");
        about.addActionListener(e -> AboutDialog.show(this, appIcons));
        help.add(about);

        bar.add(file);
        bar.add(view);
        // The Sensors menu exists only on Windows, matching where the bridge is launched.
        if (bridge.isWindows()) bar.add(buildSensorsMenu());
        bar.add(help);
        return bar;
    }

    /** Sensors menu: a clear, admin-explaining way to (re)start the temperature service. */
    private JMenu buildSensorsMenu() {
        JMenu sensors = new JMenu("Sensors");
        JMenuItem enable = new JMenuItem("Enable Temperatures (admin)…");
        enable.addActionListener(e -> {
            // Runs on the event thread; a false result is reported in a warning dialog.
            boolean ok = bridge.launch();
            if (!ok) {
                JOptionPane.showMessageDialog(this,
                        "Could not start the temperature sensor service.",
                        "Temperatures", JOptionPane.WARNING_MESSAGE);
            }
        });
        JMenuItem why = new JMenuItem("Why does it need admin?");
        why.addActionListener(e -> JOptionPane.showMessageDialog(this,
                "Windows only exposes CPU / GPU / SSD temperatures to a driver running with\n"
                        + "administrator rights. JSystemData bundles a small sensor service\n"
                        + "(LibreHardwareMonitor library) and launches it elevated — one UAC prompt —\n"
                        + "then reads every sensor. Decline and the Temperatures panel stays at ----.",
                "Temperatures need administrator", JOptionPane.INFORMATION_MESSAGE));
        sensors.add(enable);
        sensors.add(why);
        return sensors;
    }

    /**
     * Switch the FlatLaf theme at runtime: run setup() for the new LAF and
     * call updateComponentTreeUI across every window.
     */
    private void applyTheme(boolean dark) {
        try {
            if (dark) {
                FlatDarkLaf.setup();
            } else {
                FlatLightLaf.setup();
            }
            // Re-skins every open window, including any About dialog, not just this frame.
            for (Window w : Window.getWindows()) SwingUtilities.updateComponentTreeUI(w);
            if (darkItem != null) darkItem.setSelected(dark);
            if (lightItem != null) lightItem.setSelected(!dark);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Theme switch failed", ex);
        }
    }

    /** Load all app icons from the classpath for the About dialog + native icon. */
    private static List<Image> loadAppIcons() {
        List<Image> out = new ArrayList<>();
        // A size whose resource is absent or fails to read is skipped, so the list may be shorter
        // or empty.
        for (int s : new int[]{16, 24, 32, 48, 64, 128, 256}) {
            try (InputStream in = JSystemDataUI.class.getResourceAsStream("/icon/jsd-" + s + ".png")) {
                if (in != null) out.add(ImageIO.read(in));
            } catch (Exception ignored) { /* skip size */ }
        }
        return out;
    }

    /** Shrink to the work area if the default size overflows a smaller screen. */
    private void clampToScreen() {
        // Bounds exclude areas such as the taskbar, not just the raw screen size.
        Rectangle max = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension s = getSize();
        setSize(Math.min(s.width, max.width), Math.min(s.height, max.height));
    }

    // ---------------- Dashboard container ----------------

    /** Top = full-width headline; below = a 1/2/3-column grid of group tiles. */
    private static final class Dashboard extends JPanel implements Scrollable {
        private final HmiPanel headline;
        private final List<HmiPanel> grid;

        Dashboard(HmiPanel headline, List<HmiPanel> grid) {
            this.headline = headline;
            this.grid = grid;
            // With a null layout, doLayout below sets every child's bounds by hand.
            setLayout(null);
            setOpaque(true);
            add(headline);
            for (HmiPanel p : grid) add(p);
        }

        private int pad() { return Ui.scale(12); }
        private int gap() { return Ui.scale(12); }
        private int groupH() { return Ui.scale(312); }
        /** Headline height = its multi-line need at this width, floored at the design
         *  height and capped at a maximum. */
        private int tempsH(int width) {
            int base = Ui.scale(230);
            int d = headline.desiredHeight(Math.max(0, width - 2 * pad()));
            // A non-positive desired height falls back to the base. Otherwise the result is
            // clamped to the range from base to 392: a need of 100 gives 230, 300 stays 300, and
            // 500 gives 392.
            return d <= 0 ? base : Math.max(base, Math.min(Ui.scale(392), d));
        }
        /** Target width of a grid column; the real count adapts so tiles stay wide. */
        private int colTarget() { return Ui.scale(470); }

        /** How many columns at this width — grows with the window so tiles don't get
         *  narrow. Capped at 3. */
        private int columnsFor(int width) {
            // One extra gap is added because n columns need only n-1 gaps between them. Taking pad
            // and gap as 12 and the target as 470: width 1240 gives 1228 / 482 = 2 columns, 1460
            // gives 1448 / 482 = 3, and 900 gives 1.
            int usable = width - 2 * pad() + gap();
            int cols = Math.max(1, usable / (colTarget() + gap()));
            return Math.min(3, cols);
        }

        @Override public void doLayout() {
            int width = getWidth();
            int pad = pad(), gap = gap();
            int tempsH = tempsH(width);
            // Math.max keeps the width non-negative when the panel is narrower than the padding.
            headline.setBounds(pad, pad, Math.max(0, width - 2 * pad), tempsH);

            int y = pad + tempsH + gap;
            if (!grid.isEmpty()) {
                int cols = columnsFor(width);
                // Integer division leaves up to cols-1 spare pixels at the right edge. For
                // example, 1240 wide with 2 columns gives (1240 - 24 - 12) / 2 = 602.
                int colW = (width - 2 * pad - gap * (cols - 1)) / cols;
                for (int i = 0; i < grid.size(); i++) {
                    // Tiles fill row-major, in the order of the groups list.
                    int c = i % cols, r = i / cols;
                    int x = pad + c * (colW + gap);
                    int gy = y + r * (groupH() + gap);
                    grid.get(i).setBounds(x, gy, colW, groupH());
                }
            }
        }

        /**
         * Must repeat doLayout's arithmetic exactly, or the scroll height and the laid-out tiles
         * disagree. Taking pad and gap as 12, the base headline as 230 and a tile as 312, seven
         * groups in 2 columns give 4 rows: 12 + 230 + 12 + 4*312 + 3*12 + 12 = 1550.
         */
        private int contentHeight(int width) {
            int h = pad() + tempsH(width) + gap();
            if (!grid.isEmpty()) {
                int cols = columnsFor(width);
                int rows = (int) Math.ceil(grid.size() / (double) cols);
                h += rows * groupH() + (rows - 1) * gap();
            } else {
                h -= gap(); // no grid -> no gap under the headline
            }
            return h + pad();
        }

        @Override public Dimension getPreferredSize() {
            // Before the first layout the width is 0, so a fixed width stands in for choosing
            // columns. The preferred width only feeds pack(), since the viewport width is tracked.
            int width = getWidth() > 0 ? getWidth() : Ui.scale(1200);
            return new Dimension(Ui.scale(760), contentHeight(width));
        }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return Ui.scale(24); }
        @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
            // Page scrolling keeps 48 of overlap with the previous view, but never moves less than
            // 48.
            return Math.max(Ui.scale(48), r.height - Ui.scale(48));
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }   // fit width; scroll down for full height
        /**
         * Height is not tracked, so a tall dashboard scrolls vertically instead of being squeezed.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    // ---------------- Main ----------------

    public static void main(String[] args) {
        boolean uishot = false;
        String outDir = "target/uishots";
        for (int i = 0; i < args.length; i++) {
            if ("--uishot".equals(args[i])) {
                uishot = true;
                // The value after --uishot is taken as the output folder only when it is present
                // and not another flag.
                if (i + 1 < args.length && !args[i + 1].startsWith("--")) outDir = args[i + 1];
            }
        }

        // Sampling smoke-test: real sampler one-shot, prints a summary, no GUI.
        for (String a : args) {
            // --sample wins over --aboutshot and --uishot, and runs before any look and feel is
            // set up.
            if ("--sample".equals(a)) {
                runSample();
                return;
            }
        }

        // About-panel screenshot test: dark + light, no GUI loop.
        for (String a : args) {
            if ("--aboutshot".equals(a)) {
                try { FlatDarkLaf.setup(); } catch (Exception ignored) {}
                runAboutShot();
                return;
            }
        }

        try {
            FlatDarkLaf.setup(); // dark theme by default
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "FlatLaf init failed", ex);
        }

        if (uishot) {
            runUiShots(outDir); // off-screen render + capture, no GUI loop
            return;
        }

        // The frame is built and shown on the event thread, and sampling starts only once it is
        // visible.
        EventQueue.invokeLater(() -> {
            JSystemDataUI ui = new JSystemDataUI();
            ui.setVisible(true);
            ui.startSampling();
        });
    }

    /**
     * Rendered-screenshot harness: shows the frame off-screen, settles the
     * readouts, varies LAF / size / data, and captures with Component.printAll.
     * UI work runs on the EDT via invokeAndWait; exits when done.
     */
    private static void runUiShots(String outDir) {
        try {
            File dir = new File(outDir);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Holder so the frame created inside the lambda can be used afterwards.
            final JSystemDataUI[] ref = new JSystemDataUI[1];
            // invokeAndWait blocks until the frame exists, so ref[0] is set before the loop reads
            // it.
            SwingUtilities.invokeAndWait(() -> {
                JSystemDataUI fresh = new JSystemDataUI();
                fresh.distribute(SyntheticData.snapshot());
                fresh.settleAll();
                fresh.pack();
                fresh.setSize(Ui.scale(1280), Ui.scale(840));
                fresh.setLocation(-Ui.scale(4000), 0); // off any real screen
                fresh.setVisible(true); // hierarchy now showing so animations advance
                ref[0] = fresh;
            });
            final JSystemDataUI ui = ref[0];

            int[][] sizes = {{1280, 840}, {1024, 760}, {1600, 900}};
            String[][] plan = {
                {"01-dark", "dark", "1280", "840"},
                {"02-light", "light", "1280", "840"},
                {"03-dark-roundtrip", "dark", "1280", "840"},
                {"04-dark-narrow", "dark", "1024", "760"},
                {"05-dark-wide", "dark", "1600", "900"},
                {"06-nosignal-light", "light", "1280", "840"},
            };
            for (String[] step : plan) {
                String name = step[0];
                boolean dark = "dark".equals(step[1]);
                int w = Ui.scale(Integer.parseInt(step[2])), h = Ui.scale(Integer.parseInt(step[3]));
                // Steps whose name contains "nosignal" get a snapshot built with false.
                boolean noSignal = name.contains("nosignal");
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        if (dark) FlatDarkLaf.setup(); else FlatLightLaf.setup();
                    } catch (Exception ignored) {}
                    // re-skin every window with the newly set LAF
                    for (Window win : Window.getWindows()) SwingUtilities.updateComponentTreeUI(win);
                    ui.distribute(SyntheticData.snapshot(!noSignal));
                    ui.settleAll();
                    ui.setSize(w, h);
                    ui.validate();
                    ui.dashboard.doLayout(); // re-layout panels before capture
                });
                // Gives the showing hierarchy time to progress before the capture on the next
                // event-thread turn.
                Thread.sleep(120);
                File out = new File(dir, name + ".png");
                SwingUtilities.invokeAndWait(() -> capture(ui.getRootPane(), out));
                System.out.println("wrote " + out.getAbsolutePath());
            }
            // Full-height captures of the whole dashboard: tall size so nothing clips.
            String[][] full = {{"07-dark-full", "dark"}, {"08-light-full", "light"}};
            for (String[] fs : full) {
                boolean isDark = "dark".equals(fs[1]);
                File out = new File(dir, fs[0] + ".png");
                SwingUtilities.invokeAndWait(() -> {
                    try { if (isDark) FlatDarkLaf.setup(); else FlatLightLaf.setup(); } catch (Exception ignored) {}
                    for (Window win : Window.getWindows()) SwingUtilities.updateComponentTreeUI(win);
                    ui.distribute(SyntheticData.snapshot());
                    ui.settleAll();
                    int width = Ui.scale(1180);
                    // Without a width, getPreferredSize would fall back to its fixed default width
                    // and pick the wrong column count.
                    ui.dashboard.setSize(width, Ui.scale(100));     // set width first so the preferred height uses it
                    int fullH = ui.dashboard.getPreferredSize().height;
                    ui.dashboard.setSize(width, fullH);
                    ui.dashboard.doLayout();
                });
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> capture(ui.dashboard, out));
                System.out.println("wrote " + out.getAbsolutePath());
            }
            // Lower region of the dashboard: lay out at full height and crop the
            // lower band, full width.
            File out = new File(dir, "09-dark-lower.png");
            SwingUtilities.invokeAndWait(() -> {
                try { FlatDarkLaf.setup(); } catch (Exception ignored) {}
                for (Window win : Window.getWindows()) SwingUtilities.updateComponentTreeUI(win);
                ui.distribute(SyntheticData.snapshot());
                ui.settleAll();
                int width = Ui.scale(1180);
                ui.dashboard.setSize(width, Ui.scale(100));
                int fullH = ui.dashboard.getPreferredSize().height;
                ui.dashboard.setSize(width, fullH);
                ui.dashboard.doLayout();
                // crop from below the headline and the first two grid rows down
                int rowY = Ui.scale(12) + Ui.scale(230) + Ui.scale(12) + 2 * (Ui.scale(312) + Ui.scale(12));
                captureRegion(ui.dashboard, 0, rowY, width, fullH - rowY, out);
            });
            System.out.println("wrote " + out.getAbsolutePath());

            // Dense-data stress capture, so a clipped row / over-budget card shows up.
            File denseOut = new File(dir, "10-dark-dense.png");
            SwingUtilities.invokeAndWait(() -> {
                try { FlatDarkLaf.setup(); } catch (Exception ignored) {}
                for (Window win : Window.getWindows()) SwingUtilities.updateComponentTreeUI(win);
                ui.distribute(SyntheticData.snapshotDense());
                ui.settleAll();
                ui.setSize(Ui.scale(1300), Ui.scale(920));
                ui.validate();
                ui.dashboard.doLayout();
            });
            Thread.sleep(80);
            // Crops the top band of the root pane only.
            SwingUtilities.invokeAndWait(() ->
                    captureRegion(ui.getRootPane(), 0, 0, Ui.scale(1300), Ui.scale(470), denseOut));
            System.out.println("wrote " + denseOut.getAbsolutePath());
            SwingUtilities.invokeAndWait(() -> { ref[0].shutdown(); ref[0].dispose(); });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Exits even after a failure, which also ends the event thread the shown frame keeps
        // alive.
        System.exit(0);
    }

    /** One-shot live-sampler smoke test (real data, no GUI). */
    private static void runSample() {
        LhmBridgeManager bridge = new LhmBridgeManager();
        final SystemSnapshot[] latest = new SystemSnapshot[1];
        // Each tick overwrites latest, so after the wait only the last snapshot is printed.
        SystemSampler s = new SystemSampler(800L, bridge, sample -> latest[0] = sample);
        s.start();
        try { Thread.sleep(2500); } catch (InterruptedException ignored) { }
        s.stop();
        SystemSnapshot snap = latest[0];
        // Exit code 1 signals that no tick arrived within the wait.
        if (snap == null) { System.out.println("no snapshot produced"); System.exit(1); }
        SystemSnapshot.OsInfo os = snap.os();
        SystemSnapshot.CpuInfo cpu = snap.cpu();
        SystemSnapshot.MemoryInfo mem = snap.memory();
        SystemSnapshot.ThermalInfo th = snap.thermal();
        System.out.println("OS      : " + os.family() + " " + os.version()
                + " (build " + os.build() + ", " + os.bitness() + "-bit), host "
                + os.hostName() + ", uptime " + Fmt.duration(os.uptimeSeconds()));
        System.out.println("CPU     : " + cpu.name() + "  [" + cpu.physicalCores() + "C/"
                + cpu.logicalCores() + "T " + cpu.microarch() + "]  load "
                + Fmt.pct(cpu.totalLoad()) + "  @ " + Fmt.hz(cpu.currentFreqHz()));
        System.out.println("Memory  : " + Fmt.bytes(mem.usedBytes()) + " / "
                + Fmt.bytes(mem.totalBytes()) + " (" + Fmt.pct(mem.usedFraction()) + "), "
                + mem.modules().size() + " modules");
        System.out.println("Volumes : " + snap.volumes().size() + "   Disks: "
                + snap.disks().size() + "   GPUs: " + snap.gpus().size()
                + "   Displays: " + snap.displays().size() + "   NICs: " + snap.nics().size());
        System.out.println("Thermal : source=" + th.source() + ", "
                + th.temperatures().size() + " temp sensors, " + th.fans().size()
                + " fans" + (th.hasData() ? "  first=" + th.temperatures().get(0).name()
                + " " + th.temperatures().get(0).value() + "°C" : ""));
        SystemSnapshot.LiveMetrics live = snap.live();
        // A null live block prints as a dash instead of failing.
        String gpu = live != null && live.hasGpu()
                ? Fmt.pct(live.gpuLoad()) + " @ " + Fmt.hz(live.gpuClockHz()) + ", "
                        + Math.round(live.gpuPowerW()) + " W, VRAM "
                        + Fmt.bytes(live.gpuMemUsedBytes()) + " / "
                        + Fmt.bytes(live.gpuMemTotalBytes())
                : "—";
        System.out.println("Live    : CPU pkg " + (live != null && live.hasCpuPower()
                ? Math.round(live.cpuPackagePowerW()) + " W" : "—")
                + "   GPU " + gpu);
        StringBuilder io = new StringBuilder();
        for (SystemSnapshot.DiskInfo d : snap.disks()) {
            io.append(d.model()).append(" ↓").append(Fmt.bytesPerSec(d.readBytesPerSec()))
                    .append(" ↑").append(Fmt.bytesPerSec(d.writeBytesPerSec())).append("   ");
        }
        System.out.println("Disk I/O: " + (io.length() == 0 ? "—" : io.toString().trim()));
        System.exit(0);
    }

    /** Dark/light About-panel capture (no GUI loop). */
    private static void runAboutShot() {
        try {
            File dir = new File("target/uishots");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            SwingUtilities.invokeAndWait(() -> {
                JPanel p = AboutDialog.previewPanel(loadAppIcons());
                JFrame f = new JFrame();
                // Captured without a shown title bar, off-screen; the dark render comes first,
                // then the same frame is re-skinned light.
                f.setUndecorated(true);
                f.setContentPane(p);
                f.pack();
                f.setLocation(-Ui.scale(4000), 0);
                f.setVisible(true);
                capture(p, new File(dir, "about-dark.png"));
                try { FlatLightLaf.setup(); } catch (Exception ignored) {}
                SwingUtilities.updateComponentTreeUI(f);
                capture(p, new File(dir, "about-light.png"));
                f.dispose();
            });
            System.out.println("wrote about-dark.png + about-light.png (toggle ok)");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.exit(0);
    }

    /** Paints comp to a PNG via printAll, on a dark gray background that fills
     *  any area the component leaves unpainted. */
    private static void capture(JComponent comp, File out) {
        // BufferedImage rejects zero dimensions, so an unsized component still yields a 1x1 image.
        int w = Math.max(1, comp.getWidth()), h = Math.max(1, comp.getHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        comp.printAll(g);
        g.dispose();
        try {
            ImageIO.write(img, "png", out);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Paints only comp's given rectangle (comp-local coords) into a PNG of that size. */
    private static void captureRegion(JComponent comp, int rx, int ry, int rw, int rh, File out) {
        rw = Math.max(1, rw);
        rh = Math.max(1, rh);
        BufferedImage img = new BufferedImage(rw, rh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, rw, rh);
        // Shifts the region's top-left to the image origin; parts outside the component stay dark
        // gray.
        g.translate(-rx, -ry);
        comp.printAll(g);
        g.dispose();
        try {
            ImageIO.write(img, "png", out);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
