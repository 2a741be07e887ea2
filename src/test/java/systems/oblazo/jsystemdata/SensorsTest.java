/*
 * Covers the parts that read hardware: the sampler on the real machine, the thermal probe reading
 * a tab-separated sensor file as it does on Windows, and the bridge launcher. It also covers the
 * temperature panel's scrolling. The probe test fakes Windows by changing os.name only while the
 * probe is built. The panel test paints into off-screen images and compares the raw pixel arrays,
 * so any pixel change after a wheel event counts as a scroll.
 */
package systems.oblazo.jsystemdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/** Sampling this machine, the Windows sensor file, and the grouped temperature list. */
class SensorsTest {

    /**
     * Holds the sensor file written by the probe test.
     */
    @TempDir Path dir;

    @Test
    void samplerDeliversSnapshotsOfThisMachine() throws Exception {
        CompletableFuture<SystemSnapshot> first = new CompletableFuture<>();
        // Samples every 1000 ms and completes the future with the first snapshot; later calls to
        // complete on an already completed future change nothing.
        SystemSampler sampler = new SystemSampler(1000L, new LhmBridgeManager(), first::complete);
        sampler.start();
        SystemSnapshot s;
        try {
            // Waits up to 30 seconds; the finally block stops the sampler even on a timeout.
            s = first.get(30, TimeUnit.SECONDS);
        } finally {
            sampler.stop();
        }
        assertTrue(s.cpu().logicalCores() > 0);
        // One load entry for each logical core.
        assertEquals(s.cpu().logicalCores(), s.cpu().perCoreLoad().length);
        assertTrue(s.memory().totalBytes() > 0);
        assertNotEquals("—", s.os().family());
        assertFalse(s.volumes().isEmpty());
        assertNotNull(s.thermal().source());
    }

    @Test
    void windowsProbeReadsFreshBridgeFile() throws Exception {
        // OSHI picks its platform once, so the hardware layer is made before os.name changes.
        HardwareAbstractionLayer hal = new SystemInfo().getHardware();
        // Each line holds a one-letter kind, a sensor name and a value, separated by tabs.
        File sensors = dir.resolve("sensors.txt").toFile();
        Files.write(sensors.toPath(), List.of(
                "T\tMotherboard\t38", "T\tCore #1\t55", "T\tGPU Core\t65", "T\tCPU Package\t60",
                "T\tDiode Hot\t250", "T\tDiode Cold\t0",
                "F\tCPU Fan\t1200",
                "V\tGPU Core\t0.9", "V\tCPU Core\t1.25",
                "P\tCPU Package\t88.5", "P\tGPU Core\t215",
                "L\tGPU Core\t63", "C\tGPU Core\t2610",
                "M\tGPU Memory Used\t8192", "M\tGPU Memory Total\t16384"));
        String os = System.getProperty("os.name");
        ThermalProbe probe;
        try {
            System.setProperty("os.name", "Windows 11");
            // The probe is built while os.name reads as Windows, and the finally block restores
            // the real name for the rest of the JVM.
            probe = new ThermalProbe(hal, sensors);
        } finally {
            System.setProperty("os.name", os);
        }

        SystemSnapshot.ThermalInfo th = probe.read();
        assertEquals("LibreHardwareMonitor", th.source());
        // The readings of 250 and 0 are missing from the list, and the rest come in this order
        // rather than file order.
        assertEquals(List.of("CPU Package", "GPU Core", "Core #1", "Motherboard"),
                th.temperatures().stream().map(SystemSnapshot.SensorReading::name).toList());
        assertEquals(1, th.fans().size());
        // Of the two voltage rows, only the one named CPU Core becomes cpuVoltage.
        assertEquals(1.25, th.cpuVoltage());
        SystemSnapshot.LiveMetrics live = probe.liveMetrics();
        // A load of 63 becomes the fraction 0.63, and a clock of 2610 becomes 2.61e9 Hz, so the
        // file gives clocks in MHz.
        assertEquals(0.63, live.gpuLoad(), 1e-9);
        assertEquals(2_610_000_000L, live.gpuClockHz());
        assertEquals(88.5, live.cpuPackagePowerW());
        assertEquals(215.0, live.gpuPowerW());
        // 8192 and 16384 become 8 GiB and 16 GiB, so the file gives memory in MiB.
        assertEquals(8L << 30, live.gpuMemUsedBytes());
        assertEquals(16L << 30, live.gpuMemTotalBytes());

        // A file the bridge stopped writing more than 8 s ago is not used.
        assertTrue(sensors.setLastModified(System.currentTimeMillis() - 9_000));
        assertNotEquals("LibreHardwareMonitor", probe.read().source());
        assertFalse(probe.liveMetrics().hasGpu());
    }

    @Test
    void bridgeDoesNotLaunchOffWindows() {
        // Expects launch to return false on the host that runs the tests.
        assertFalse(new LhmBridgeManager().launch());
    }

    @Test
    void groupedTemperatureListScrollsUnderTheWheel() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            TemperaturesPanelUI panel = new TemperaturesPanelUI();
            panel.update(SyntheticData.snapshot());
            // At a width of 1200 scaled, the normal snapshot asks for no height of its own (-1),
            // and the dense one asks for a positive height.
            assertEquals(-1, panel.desiredHeight(Ui.scale(1200)));
            panel.update(SyntheticData.snapshotDense());
            assertTrue(panel.desiredHeight(Ui.scale(1200)) > 0);

            // Stopped and settled, so only the scroll can change what it paints.
            panel.dispose();
            panel.settle();
            // At its own preferred height the grouped list fits, so the wheel finds nothing to
            // scroll.
            panel.setSize(Ui.scale(1200), panel.desiredHeight(Ui.scale(1200)));
            int[] fitted = paint(panel);
            wheelDown(panel);
            assertTrue(Arrays.equals(fitted, paint(panel)));

            // At 230 scaled pixels the list overflows, so two paints match until a wheel notch
            // moves it.
            panel.setSize(Ui.scale(1200), Ui.scale(230));
            int[] before = paint(panel);
            assertTrue(Arrays.equals(before, paint(panel)));
            wheelDown(panel);
            assertFalse(Arrays.equals(before, paint(panel)));
        });
    }

    private static void wheelDown(TemperaturesPanelUI panel) {
        // A one-unit downward wheel event at (700, 110) scaled, delivered straight to the panel by
        // dispatchEvent.
        panel.dispatchEvent(new MouseWheelEvent(panel, MouseWheelEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, Ui.scale(700), Ui.scale(110), 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
    }

    private static int[] paint(TemperaturesPanelUI panel) {
        // Paints at the panel's current size, and the pixel array is cloned so later paints cannot
        // change it.
        BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var g = img.createGraphics();
        panel.paint(g);
        g.dispose();
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData().clone();
    }
}
