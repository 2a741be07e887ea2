package systems.oblazo.jsystemdata;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed, fully-populated SystemSnapshot modeling a modern desktop:
 * Ryzen 9 7950X / RTX 4080 / 64 GB / dual monitors / two NICs, so the demo
 * exercises all panels at once with realistic values.
 *
 * Sensor temperatures are tuning values for visual iteration, not real
 * readings.
 */
final class SyntheticData {
    /**
     * Static factory only; never instantiated.
     */
    private SyntheticData() {}

    /** The full synthetic snapshot, thermals and live metrics included. */
    static SystemSnapshot snapshot() { return snapshot(true); }

    /**
     * The main synthetic snapshot: two NICs, three volumes, two drives, dual
     * GPUs, two displays, a mix of sensors, and 32 logical cores.
     *
     * @param withThermal true to include thermal sensors, fans and live
     *     metrics; false yields empty thermal info (source "none") and empty
     *     live metrics.
     */
    static SystemSnapshot snapshot(boolean withThermal) {
        SystemSnapshot.OsInfo os = new SystemSnapshot.OsInfo(
                "Microsoft", "Windows 11 Pro", "11", "26200", 64,
                "DEMO-PC", "demo-user", 273_540L, 1_750_000_000L,
                312, 4821,
                "Java HotSpot(TM) 64-Bit Server VM", "26.0.1");

        SystemSnapshot.BoardInfo board = new SystemSnapshot.BoardInfo(
                "ASUSTeK COMPUTER INC.", "System Product Name",
                "ASUSTeK COMPUTER INC.", "ROG STRIX X670E-E GAMING WIFI",
                "Rev 1.xx", "American Megatrends", "2410", "2025-11-03");

        // 16 cores / 32 threads; per-core load is cycled deterministically.
        double[] perCore = new double[32];
        // The eight loads repeat every eight entries, e.g. cores 0, 8, 16 and 24 all read 0.97.
        // The output is the same on every run.
        for (int i = 0; i < perCore.length; i++) {
            perCore[i] = switch (i % 8) {
                case 0 -> 0.97; case 1 -> 0.62; case 2 -> 0.18; case 3 -> 0.44;
                case 4 -> 0.71; case 5 -> 0.09; case 6 -> 0.33; default -> 0.55;
            };
        }
        SystemSnapshot.CpuInfo cpu = new SystemSnapshot.CpuInfo(
                "AMD Ryzen 9 7950X 16-Core Processor", "AuthenticAMD",
                "BFEBFBFF000A0F11", "Zen 4", true,
                1, 16, 32,
                5_700_000_000L, 4_812_000_000L, 0.42, perCore);

        List<String> modules = List.of(
                "32 GiB DDR5 6000 MHz (DIMM 0)", "32 GiB DDR5 6000 MHz (DIMM 2)");
        // Shifts give binary units: 64L << 30 is 64 GiB, 36L << 30 is 36 GiB, and 4L << 10 is
        // 4096.
        SystemSnapshot.MemoryInfo mem = new SystemSnapshot.MemoryInfo(
                64L << 30, 36L << 30, 16L << 30, 2L << 30, 4L << 10, modules);

        // Volumes: low, very low and high fill.
        List<SystemSnapshot.VolumeInfo> volumes = new ArrayList<>();
        volumes.add(new SystemSnapshot.VolumeInfo("C:\\", "Windows", "NTFS",
                2_000_398_934_016L, 1_388_059_934_016L));     // 31% used
        volumes.add(new SystemSnapshot.VolumeInfo("D:\\", "Data", "NTFS",
                4_000_787_030_016L, 3_760_787_030_016L));     // 6% used
        // About 0.88 used, between StoragePanelUI's 0.80 and 0.92 fractions, so this gauge gets
        // the warn colour but not the fault colour.
        volumes.add(new SystemSnapshot.VolumeInfo("E:\\", "Scratch", "exFAT",
                1_000_204_886_016L, 120_204_886_016L));     // 88% used → WARN

        // Disks: two drives.
        List<SystemSnapshot.DiskInfo> disks = new ArrayList<>();
        // (1 << 20) scales the last two values to MiB multiples, e.g. 136.0 × 1,048,576 =
        // 142,606,336.
        disks.add(new SystemSnapshot.DiskInfo("Samsung SSD 990 PRO 2TB",
                2_000_398_934_016L, 8_912_345_600L, 3_456_789_000L, 136.0 * (1 << 20), 45.0 * (1 << 20)));
        // Summed position by position across both drives, the last two values give 141 MiB and 46
        // MiB, far above the 1024 threshold in the storage strip's header.
        disks.add(new SystemSnapshot.DiskInfo("WD Black SN850X 4TB",
                4_000_787_030_016L, 1_234_567_000L, 987_654_000L, 5.0 * (1 << 20), 1.0 * (1 << 20)));

        // GPUs: discrete first.
        List<SystemSnapshot.GpuInfo> gpus = new ArrayList<>();
        gpus.add(new SystemSnapshot.GpuInfo("NVIDIA GeForce RTX 4080", "NVIDIA",
                16L << 30, "0x2704", "32.0.15.6094"));
        gpus.add(new SystemSnapshot.GpuInfo("AMD Radeon Graphics",
                "Advanced Micro Devices, Inc.", 512L << 20, "0x164E", "31.0.21912.14"));

        // Dual monitors: 4K primary + 1440p.
        List<SystemSnapshot.DisplayInfo> displays = new ArrayList<>();
        displays.add(new SystemSnapshot.DisplayInfo("Display 1", 3840, 2160, 144, 32));
        displays.add(new SystemSnapshot.DisplayInfo("Display 2", 2560, 1440, 165, 32));

        // NICs: 2.5 GbE wired with traffic + idle Wi-Fi 6E at 1.2 Gb/s.
        List<SystemSnapshot.NicInfo> nics = new ArrayList<>();
        nics.add(new SystemSnapshot.NicInfo("Ethernet", "Intel(R) Ethernet Controller I225-V",
                "02:00:00:00:00:01", "192.168.1.42", "fe80::1c2d:3e4f:5a6b:7c8d",
                2_500_000_000L, true, 845_002_345_600L, 121_345_678_900L,
                4.375 * (1 << 20), 612340.0));
        nics.add(new SystemSnapshot.NicInfo("Wi-Fi", "Intel(R) Wi-Fi 6E AX211 160MHz",
                "02:00:00:00:00:02", "192.168.1.55", null,
                1_200_000_000L, true, 12_345_678_900L, 2_345_678_900L, 0.0, 0.0));

        // Thermals + fans + live metrics only when requested; otherwise empty
        // sensor lists (source "none") and empty live metrics.
        SystemSnapshot.ThermalInfo thermal;
        SystemSnapshot.LiveMetrics live;
        if (withThermal) {
            List<SystemSnapshot.SensorReading> temps = new ArrayList<>();
            temps.add(new SystemSnapshot.SensorReading("CPU Package", 67.5, "°C"));
            temps.add(new SystemSnapshot.SensorReading("CPU Cores Average", 64.2, "°C"));
            temps.add(new SystemSnapshot.SensorReading("CPU CCD1 (Tdie)", 71.0, "°C"));
            temps.add(new SystemSnapshot.SensorReading("GPU Core", 91.0, "°C"));
            temps.add(new SystemSnapshot.SensorReading("GPU Hot Spot", 84.5, "°C"));
            temps.add(new SystemSnapshot.SensorReading("GPU Memory Junction", 78.0, "°C"));
            temps.add(new SystemSnapshot.SensorReading("Motherboard", 38.0, "°C"));
            temps.add(new SystemSnapshot.SensorReading("VRM MOS", 52.0, "°C"));
            temps.add(new SystemSnapshot.SensorReading("Storage SSD 990 PRO", 46.0, "°C"));
            temps.add(new SystemSnapshot.SensorReading("Storage SN850X", 49.0, "°C"));

            List<SystemSnapshot.SensorReading> fans = new ArrayList<>();
            fans.add(new SystemSnapshot.SensorReading("CPU Fan", 1180.0, "RPM"));
            fans.add(new SystemSnapshot.SensorReading("Chassis #1", 920.0, "RPM"));
            fans.add(new SystemSnapshot.SensorReading("GPU", 1840.0, "RPM"));

            thermal = new SystemSnapshot.ThermalInfo(temps, fans, 1.284, "LibreHardwareMonitor");
            // Live KPIs (tuning values): RTX 4080 mid-load.
            live = new SystemSnapshot.LiveMetrics(
                    88.5, "NVIDIA GeForce RTX 4080", 0.63, 2_610_000_000L, 215.0,
                    6_871_947_674L, 16L << 30);
        } else {
            // Immutable empty lists, so panels see empty, not null, sensor lists.
            thermal = new SystemSnapshot.ThermalInfo(List.of(), List.of(), 0.0, "none");
            live = SystemSnapshot.LiveMetrics.empty();
        }

        // All other inputs are literals, so repeated calls differ only in this wall-clock
        // timestamp.
        return new SystemSnapshot(
                System.currentTimeMillis(),
                os, board, cpu, mem, volumes, disks, gpus, displays, nics, thermal, live);
    }

    /**
     * A sensor-heavy variant of {@link #snapshot()}: same baseline, but the
     * temperature list grows to 16 per-core CPU sensors, 8 VRM MOS sensors
     * and several storage sensors, to stress the thermal layout.
     */
    static SystemSnapshot snapshotDense() {
        // Every part except thermal is reused from the base snapshot.
        SystemSnapshot base = snapshot(true);
        List<SystemSnapshot.SensorReading> temps = new ArrayList<>();
        temps.add(new SystemSnapshot.SensorReading("CPU Package", 72.0, "°C"));
        for (int i = 1; i <= 16; i++)
            temps.add(new SystemSnapshot.SensorReading("CPU Core #" + i, 58 + (i * 9) % 26, "°C"));
        temps.add(new SystemSnapshot.SensorReading("CPU CCD1 (Tdie)", 71.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("CPU CCD2 (Tdie)", 69.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("GPU Core", 91.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("GPU Hot Spot", 96.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("GPU Memory Junction", 84.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("GPU VRM", 73.0, "°C"));
        for (int i = 1; i <= 8; i++)
            temps.add(new SystemSnapshot.SensorReading("VRM MOS #" + i, 48 + (i * 6) % 28, "°C"));
        temps.add(new SystemSnapshot.SensorReading("Chipset", 56.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("PCH", 51.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("Motherboard", 38.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("Samsung SSD 990 PRO 4TB", 46.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("Samsung SSD 980 PRO 2TB", 49.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("WD Black SN850X", 51.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("CT1000P3 PSSD8", 41.0, "°C"));
        temps.add(new SystemSnapshot.SensorReading("Crucial T700 2TB", 58.0, "°C"));
        SystemSnapshot.ThermalInfo dense = new SystemSnapshot.ThermalInfo(
                temps, base.thermal().fans(), 1.28, "LibreHardwareMonitor");
        // The base timestamp is reused, so the dense variant carries the same time as its base.
        return new SystemSnapshot(base.timestampMillis(), base.os(), base.board(),
                base.cpu(), base.memory(), base.volumes(), base.disks(),
                base.gpus(), base.displays(), base.nics(), dense, base.live());
    }
}
