package systems.oblazo.jsystemdata;

import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.Sensors;
import oshi.util.platform.windows.WmiQueryHandler;

/**
 * Collects temperatures, fan RPMs, and voltages from the strongest source available, in order of
 * preference:
 *
 * <ol>
 *   <li>On Windows, the sensor file written by the LHM/OHM bridge, if it is fresh.
 *   <li>On Windows, a running <b>LibreHardwareMonitor</b> instance, queried through its WMI
 *       {@code Sensor} class.
 *   <li>On Windows, a running <b>OpenHardwareMonitor</b> instance, same mechanism and {@code Sensor} schema.
 *   <li><b>OSHI's {@code Sensors}</b> (CPU temperature, fans, voltage) as a degraded fallback; the
 *       source is reported as {@code "none"} when it yields no readings.
 * </ol>
 */
final class ThermalProbe {

    private final HardwareAbstractionLayer hal;
    private final File bridgeFile;
    private SystemSnapshot.LiveMetrics lastLive = SystemSnapshot.LiveMetrics.empty();

    ThermalProbe(HardwareAbstractionLayer hal, File bridgeFile) {
        this.hal = hal;
        this.bridgeFile = bridgeFile;
        this.windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** Live per-refresh metrics (CPU package power, GPU load/clock/power/VRAM) from the bridge. */
    SystemSnapshot.LiveMetrics liveMetrics() { return lastLive; }

    /** Enum mapped to the WMI {@code Sensor} properties used by the LHM/OHM schema. */
    enum SensorProperty {IDENTIFIER, PARENT, NAME, SENSORTYPE, VALUE}

    private final WmiQueryHandler wmi = WmiQueryHandler.createInstance();

    private final boolean windows;

    /** Probe order result: "LibreHardwareMonitor", "Open Hardware Monitor", "ACPI", "none". */
    SystemSnapshot.ThermalInfo read() {
        // Cleared first so that a WMI or OSHI result never carries GPU or power metrics from an
        // earlier bridge read.
        lastLive = SystemSnapshot.LiveMetrics.empty();
        if (windows) {
            // The bridge file carries temps + GPU load/clock/power/VRAM.
            SystemSnapshot.ThermalInfo bridge = readBridgeFile();
            if (bridge != null) return bridge;
            // Externally-running LHM/OHM that exposes a WMI namespace.
            SystemSnapshot.ThermalInfo lhm = readNamespace("ROOT\\LibreHardwareMonitor", "LibreHardwareMonitor");
            if (lhm != null) return lhm;
            SystemSnapshot.ThermalInfo ohm = readNamespace("ROOT\\OpenHardwareMonitor", "Open Hardware Monitor");
            if (ohm != null) return ohm;
        }
        return readOshiFallback();
    }

    /**
     * Reads the file written by the LHM/OHM bridge. One line per
     * sensor: {@code T<TAB>name<TAB>value} (°C), {@code F<TAB>name<TAB>rpm}, {@code V<TAB>name<TAB>volt},
     * {@code P<TAB>name<TAB>watts} (CPU package / GPU power), {@code L<TAB>name<TAB>pct} (GPU core load),
     * {@code C<TAB>name<TAB>MHz} (GPU core clock → Hz), {@code M<TAB>name<TAB>MB} (GPU VRAM used/total → bytes).
     * Live GPU/CPU-power metrics are stashed in {@link #lastLive} for the snapshot builder.
     */
    private SystemSnapshot.ThermalInfo readBridgeFile() {
        File f = bridgeFile;
        if (f == null || !f.isFile()) return null;
        // A file last written more than 8 seconds ago is ignored. For example, a file 9 s old
        // falls through to the WMI probes.
        if (System.currentTimeMillis() - f.lastModified() > 8_000) return null; // stale; bridge not writing
        try {
            List<SystemSnapshot.SensorReading> temps = new ArrayList<>();
            List<SystemSnapshot.SensorReading> fans = new ArrayList<>();
            double cpuVoltage = 0.0;
            double cpuPower = Double.NaN, gpuLoad = Double.NaN, gpuPower = Double.NaN;
            long gpuClockHz = 0L, gpuMemUsed = 0L, gpuMemTotal = 0L;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty()) continue;
                // The -1 limit keeps trailing empty fields, so "T\tname\t" gives three parts.
                // parseD("") then yields NaN, and NaN fails every range test below.
                String[] p = line.split("\t", -1);
                if (p.length < 2) continue;
                String n = p.length >= 2 ? p[1].toLowerCase(Locale.ROOT) : "";
                double v = p.length >= 3 ? parseD(p[2]) : Double.NaN;
                switch (p[0]) {
                    // Temperatures count only in the open range 0 to 200 °C. A NaN value adds
                    // nothing because every comparison with NaN is false.
                    case "T" -> { if (v > 0 && v < 200) temps.add(new SystemSnapshot.SensorReading(p[1], v, "°C")); }
                    case "F" -> { if (v > 0) fans.add(new SystemSnapshot.SensorReading(p[1], v, "RPM")); }
                    // The first name containing both cpu and core wins. If that value is NaN,
                    // later lines no longer match 0.0, and the return below reports it as 0.0.
                    case "V" -> { if (cpuVoltage == 0.0 && n.contains("cpu") && n.contains("core")) cpuVoltage = v; }
                    // Percent becomes a fraction, so 42 becomes 0.42. Only the first gpu core line
                    // is used.
                    case "L" -> { if (Double.isNaN(gpuLoad) && isGpuCore(n) && !Double.isNaN(v)) gpuLoad = v / 100.0; }
                    // MHz becomes Hz, so 1850 MHz becomes 1_850_000_000 Hz.
                    case "C" -> { if (gpuClockHz == 0 && isGpuCore(n) && v > 0) gpuClockHz = Math.round(v * 1_000_000d); }
                    case "P" -> {
                        if (Double.isNaN(cpuPower) && n.contains("cpu") && n.contains("package")) cpuPower = v;
                        else if (Double.isNaN(gpuPower) && n.contains("gpu") && (n.contains("core") || n.contains("package"))) gpuPower = v;
                    }
                    case "M" -> {
                        // MB becomes bytes, with any fraction truncated. For example, 8192 MB
                        // becomes 8_589_934_592 bytes.
                        if (gpuMemUsed == 0 && n.contains("gpu") && n.contains("memory") && n.contains("used") && v > 0) gpuMemUsed = (long) (v * 1024d * 1024d);
                        else if (gpuMemTotal == 0 && n.contains("gpu") && n.contains("memory") && n.contains("total") && v > 0) gpuMemTotal = (long) (v * 1024d * 1024d);
                    }
                }
            }
            // Stored before the empty check, so liveMetrics() can hold bridge GPU data even when
            // read() goes on to WMI or OSHI for temperatures.
            lastLive = new SystemSnapshot.LiveMetrics(cpuPower, null, gpuLoad, gpuClockHz, gpuPower, gpuMemUsed, gpuMemTotal);
            if (temps.isEmpty() && fans.isEmpty()) return null;
            temps.sort(SENSOR_ORDER);
            return new SystemSnapshot.ThermalInfo(temps, fans, Double.isNaN(cpuVoltage) ? 0.0 : cpuVoltage, "LibreHardwareMonitor");
        } catch (Exception e) {
            // Any read or parse failure drops partially collected live metrics.
            lastLive = SystemSnapshot.LiveMetrics.empty();
            return null;
        }
    }

    private static boolean isGpuCore(String nameLower) { return nameLower.contains("gpu") && nameLower.contains("core"); }

    private static double parseD(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return Double.NaN; }
    }

    private SystemSnapshot.ThermalInfo readNamespace(String namespace, String label) {
        try {
            WbemcliUtil.WmiQuery<SensorProperty> q = new WbemcliUtil.WmiQuery<>(namespace, "Sensor", SensorProperty.class);
            WbemcliUtil.WmiResult<SensorProperty> res = wmi.queryWMI(q);
            int n = res.getResultCount();
            if (n == 0) return null;                // namespace missing or no sensors published yet

            List<SystemSnapshot.SensorReading> temps = new ArrayList<>();
            List<SystemSnapshot.SensorReading> fans = new ArrayList<>();
            double cpuVoltage = 0.0;

            for (int i = 0; i < n; i++) {
                String type = str(res, SensorProperty.SENSORTYPE, i);
                String name = str(res, SensorProperty.NAME, i);
                double val = dbl(res, SensorProperty.VALUE, i);
                if (type == null) continue;
                switch (type.toLowerCase(Locale.ROOT)) {
                    // This path also accepts sub-zero readings down to -50 °C, while the bridge
                    // path needs values above 0.
                    case "temperature" -> { if (!Double.isNaN(val) && val > -50 && val < 200) temps.add(new SystemSnapshot.SensorReading(name, val, "°C")); }
                    case "fan" -> { if (val > 0) fans.add(new SystemSnapshot.SensorReading(name, val, "RPM")); }
                    // The first voltage whose name contains cpu is kept. A reading of exactly 0.0
                    // leaves the slot open for a later one.
                    case "voltage" -> { if (cpuVoltage == 0.0 && name != null && name.toLowerCase(Locale.ROOT).contains("cpu")) cpuVoltage = val; }
                    default -> { /* other sensor types are ignored */ }
                }
            }

            if (temps.isEmpty() && fans.isEmpty()) return null;
            temps.sort(SENSOR_ORDER);
            return new SystemSnapshot.ThermalInfo(temps, fans, cpuVoltage, label);
        } catch (Throwable t) {
            return null;                            // WMI provider absent / namespace missing — caller falls back
        }
    }

    private SystemSnapshot.ThermalInfo readOshiFallback() {
        List<SystemSnapshot.SensorReading> temps = new ArrayList<>();
        List<SystemSnapshot.SensorReading> fans = new ArrayList<>();
        double cpuVoltage = 0.0;
        try {
            Sensors s = hal.getSensors();
            double cpuTemp = s.getCpuTemperature();
            // Only a positive reading is kept. A 0 or NaN value adds no entry.
            if (cpuTemp > 0 && !Double.isNaN(cpuTemp)) temps.add(new SystemSnapshot.SensorReading("CPU Package", cpuTemp, "°C"));
            int[] fanArr = s.getFanSpeeds();
            if (fanArr != null) {
                for (int i = 0; i < fanArr.length; i++) {
                    // Fans are named by array position, starting from 1, so index 0 becomes "Fan
                    // 1".
                    if (fanArr[i] > 0) fans.add(new SystemSnapshot.SensorReading("Fan " + (i + 1), fanArr[i], "RPM"));
                }
            }
            cpuVoltage = s.getCpuVoltage();
        } catch (Throwable ignored) {
            // Sensor probes vary by platform; silently degrade to whatever was collected.
        }
        // A voltage alone does not count as a reading, so the source is "none" when both lists are
        // empty.
        String source = temps.isEmpty() && fans.isEmpty() ? "none" : "ACPI";
        return new SystemSnapshot.ThermalInfo(temps, fans, cpuVoltage, source);
    }

    private static String str(WbemcliUtil.WmiResult<SensorProperty> res, SensorProperty p, int i) {
        Object o = res.getValue(p, i);
        return o == null ? null : o.toString();
    }

    private static double dbl(WbemcliUtil.WmiResult<SensorProperty> res, SensorProperty p, int i) {
        Object o = res.getValue(p, i);
        // The value may arrive as a Number or as a String. Any other type, or null, gives NaN.
        if (o instanceof Number num) return num.doubleValue();
        if (o instanceof String s) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) { return Double.NaN; }
        }
        return Double.NaN;
    }

    /** Order sensors so CPU/package temps come first, then GPU, then the rest, ties broken by name. */
    private static final Comparator<SystemSnapshot.SensorReading> SENSOR_ORDER =
            Comparator.comparingInt((SystemSnapshot.SensorReading r) -> priority(r.name())).thenComparing(r -> r.name() == null ? "" : r.name());

    /**
     * Lower ranks sort first and null names sort last. Checks run in order, so "CPU Core #2" ranks
     * 0 through its "cpu " prefix. "GPU Core" ranks 2 and "Core #1" ranks 3.
     */
    private static int priority(String name) {
        if (name == null) return 9;
        String n = name.toLowerCase(Locale.ROOT);
        if (n.contains("package") || n.contains("tctl") || n.equals("cpu") || n.startsWith("cpu ")) return 0;
        if (n.contains("cpu")) return 1;
        if (n.contains("gpu")) return 2;
        if (n.contains("core")) return 3;                 // per-core temps
        return 5;
    }
}
