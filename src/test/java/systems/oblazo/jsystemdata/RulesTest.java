/*
 * Checks the value rules the panels use without opening a window: text formats and their dash
 * placeholder, fractions and presence checks on snapshot records, the easing types, and the colour
 * bands of HmiTheme. Most tests build values directly and compare exact results. The theme test
 * also switches the global look and feel and leaves dark installed when it ends. The last test
 * reads the fixed synthetic volumes.
 */
package systems.oblazo.jsystemdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the panels rest on: formats, fractions, easing, colour bands and synthetic data. */
class RulesTest {

    @Test
    void formatsAndTheirDashCases() {
        // Negative sizes print as the em dash placeholder rather than as a number.
        assertEquals("—", Fmt.bytes(-1));
        assertEquals("42 B", Fmt.bytes(42));
        // 1536 / 1024 gives 1.5 KiB with one decimal, while 150 << 20 prints as 150 MiB with none.
        assertEquals("1.5 KiB", Fmt.bytes(1536));
        assertEquals("150 MiB", Fmt.bytes(150L << 20));
        // 1L << 60 prints as 1024 PiB, so this value stays in PiB instead of moving to a larger
        // unit.
        assertEquals("1024 PiB", Fmt.bytes(1L << 60));

        assertEquals("—", Fmt.bytesPerSec(Double.NaN));
        assertEquals("—", Fmt.bytesPerSec(-1));
        assertEquals("42.0 B/s", Fmt.bytesPerSec(42));
        // 1.4 × 2^20 bytes per second prints as 1.4 MiB/s, so rates use the same binary units as
        // sizes.
        assertEquals("1.4 MiB/s", Fmt.bytesPerSec(1.4 * (1 << 20)));

        assertEquals("—", Fmt.hz(0));
        // Frequencies use decimal units: 2.8e9 gets two decimals in GHz, and 1.6e8 gets none in
        // MHz. Zero prints as a dash, not 0 Hz.
        assertEquals("2.80 GHz", Fmt.hz(2_800_000_000L));
        assertEquals("160 MHz", Fmt.hz(160_000_000L));
        assertEquals("999 Hz", Fmt.hz(999));

        assertEquals("—", Fmt.bitsPerSec(0));
        // Link speeds are decimal too: 2.5e9 is 2.5 Gb/s, and the kilo prefix is written as a
        // capital K.
        assertEquals("2.5 Gb/s", Fmt.bitsPerSec(2_500_000_000L));
        assertEquals("100 Mb/s", Fmt.bitsPerSec(100_000_000L));
        assertEquals("56 Kb/s", Fmt.bitsPerSec(56_000L));
        assertEquals("300 b/s", Fmt.bitsPerSec(300));

        assertEquals("—", Fmt.pct(Double.NaN));
        assertEquals("42 %", Fmt.pct(0.42));
        // Fractions are clamped to 0..1 before printing, so 1.3 shows as 100 % and -0.2 as 0 %.
        assertEquals("100 %", Fmt.pct(1.3));
        assertEquals("0 %", Fmt.pct(-0.2));

        assertEquals("—", Fmt.duration(-1));
        // 274320 s is 3 days (259200 s) plus 4 h (14400 s) plus 12 min (720 s), and hours and
        // minutes are padded to two digits.
        assertEquals("3d 04h 12m", Fmt.duration(274_320));
        // Leftover seconds are dropped, not rounded: 9 h 5 min 59 s prints as 9h 05m, and 59 s
        // prints as 0m.
        assertEquals("9h 05m", Fmt.duration(9 * 3600 + 5 * 60 + 59));
        assertEquals("0m", Fmt.duration(59));

        assertEquals("—", Fmt.orDash(null));
        assertEquals("—", Fmt.orDash("  "));
        // Once trimmed, blank text and "Unknown" become the dash; any other text comes back
        // trimmed.
        assertEquals("—", Fmt.orDash(" Unknown "));
        assertEquals("NTFS", Fmt.orDash(" NTFS "));
    }

    @Test
    void snapshotFractionsAndChecks() {
        // First arguments of 16 GiB and 4 GiB give (16 − 4) / 16 = 0.75 used, and a third argument
        // of 0 gives a swap fraction of 0 rather than NaN.
        var mem = new SystemSnapshot.MemoryInfo(16L << 30, 4L << 30, 0, 5, 4096, List.of());
        assertEquals(0.75, mem.usedFraction());
        assertEquals(0.0, mem.swapFraction());
        // A second argument of 2 above a first of 1 clamps used bytes at 0, and swap uses 2 of 8,
        // which is 0.25.
        var overfull = new SystemSnapshot.MemoryInfo(1, 2, 8, 2, 4096, List.of());
        assertEquals(0, overfull.usedBytes());
        assertEquals(0.25, overfull.swapFraction());
        // All-zero sizes give 0.0 used instead of dividing by zero.
        assertEquals(0.0, new SystemSnapshot.MemoryInfo(0, 0, 0, 0, 0, List.of()).usedFraction());

        // 500 with 125 free is 375 / 500 = 0.75 used; a zero-size volume gives 0.
        assertEquals(0.75, new SystemSnapshot.VolumeInfo("/", "-", "ext4", 500, 125).usedFraction());
        assertEquals(0.0, new SystemSnapshot.VolumeInfo("/", "-", "ext4", 0, 0).usedFraction());

        var empty = SystemSnapshot.LiveMetrics.empty();
        assertFalse(empty.hasCpuPower());
        assertFalse(empty.hasGpu());
        assertEquals(0.0, empty.gpuMemFraction());
        // A power reading of 0 counts as absent, just as NaN does in the empty metrics.
        assertFalse(new SystemSnapshot.LiveMetrics(0, null, Double.NaN, 0, Double.NaN, 0, 0).hasCpuPower());
        // GPU memory figures alone make hasGpu true, and 1 GiB of 4 GiB gives 0.25.
        var vram = new SystemSnapshot.LiveMetrics(Double.NaN, null, Double.NaN, 0, Double.NaN, 1L << 30, 4L << 30);
        assertTrue(vram.hasGpu());
        assertEquals(0.25, vram.gpuMemFraction());

        var fansOnly = new SystemSnapshot.ThermalInfo(List.of(),
                List.of(new SystemSnapshot.SensorReading("Fan 1", 900, "RPM")), 1.2, "ACPI");
        // Fan readings and a voltage alone leave hasData false; temperatures are needed.
        assertFalse(fansOnly.hasData());
    }

    @Test
    void easedApproachesSnapsOnNaNAndRecovers() {
        Eased e = new Eased();
        e.target(1.0);
        // One 1/60 s step at rate 8 is expected to close about 12.5 % of the gap from 0 to 1.
        e.tick(1 / 60.0, 8);
        assertTrue(e.value() > 0.1 && e.value() < 0.15, "one frame closes about 12.5 %: " + e.value());
        // A very large step lands exactly on the target, not just near it.
        e.tick(1000, 8);
        assertEquals(1.0, e.value());

        e.target(Double.NaN);
        // A NaN target is taken at once instead of being approached.
        e.tick(1 / 60.0, 8);
        assertTrue(Double.isNaN(e.value()));
        e.target(0.4);
        // Leaving NaN also snaps: after one frame the value already equals 0.4.
        e.tick(1 / 60.0, 8);
        assertEquals(0.4, e.value());
    }

    @Test
    void easedSetStartsAtZeroAndRetainDropsLabels() {
        EasedSet set = new EasedSet();
        // A label that was never targeted reads NaN.
        assertTrue(Double.isNaN(set.value("C:")));
        set.target("C:", 0.5);
        set.target("D:", 0.9);
        // New labels start at 0 and only reach their targets through easing or snap; snap sets
        // them to their targets at once.
        assertEquals(0.0, set.value("C:"));
        set.snap();
        assertEquals(0.5, set.value("C:"));

        // retain forgets every label not in the set, so C: reads NaN again and, once targeted
        // anew, restarts from 0.
        set.retain(Set.of("D:"));
        assertTrue(Double.isNaN(set.value("C:")));
        assertEquals(0.9, set.value("D:"));
        set.target("C:", 0.5);
        assertEquals(0.0, set.value("C:"));
    }

    @Test
    void utilColorBandsAndCurrentTheme() throws Exception {
        HmiTheme t = HmiTheme.DARK;
        // With warn at 0.8 and fault at 0.92, NaN maps to the ok colour.
        assertEquals(t.ok, t.utilColor(Double.NaN, 0.8, 0.92));
        // Below warn the colour moves from ok toward warn with weight 0.85 × (value / warn): 0.4 /
        // 0.8 = 0.5 gives 0.425.
        assertEquals(HmiTheme.lerp(t.ok, t.warn, 0.85f * 0.5f), t.utilColor(0.4, 0.8, 0.92));
        assertEquals(t.warn, t.utilColor(0.8, 0.8, 0.92));
        // 0.86 lies halfway between 0.8 and 0.92, so the warn-to-fault blend weight is 0.5.
        assertEquals(HmiTheme.lerp(t.warn, t.fault, 0.5f), t.utilColor(0.86, 0.8, 0.92));
        assertEquals(t.fault, t.utilColor(0.92, 0.8, 0.92));
        // Values past fault stay at the fault colour.
        assertEquals(t.fault, t.utilColor(1.5, 0.8, 0.92));

        // HmiTheme.current() follows whichever FlatLaf theme is installed in UIManager.
        FlatLightLaf.setup();
        assertSame(HmiTheme.LIGHT, HmiTheme.current());
        FlatDarkLaf.setup();
        assertSame(HmiTheme.DARK, HmiTheme.current());
    }

    @Test
    void syntheticVolumesLandInTheirBands() {
        List<SystemSnapshot.VolumeInfo> vols = SyntheticData.snapshot().volumes();
        // The first two synthetic volumes sit below warn, and the third falls between warn and
        // fault.
        assertEquals(0.31, vols.get(0).usedFraction(), 0.01);
        assertEquals(0.06, vols.get(1).usedFraction(), 0.01);
        double e = vols.get(2).usedFraction();
        assertEquals(0.88, e, 0.01);
        // StoragePanelUI's warn (0.80) and fault (0.92) fractions.
        assertTrue(e >= 0.80 && e < 0.92);
    }
}
