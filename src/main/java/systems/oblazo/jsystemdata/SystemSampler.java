/*
 * Samples hardware and OS data through OSHI on a single daemon thread and hands each result to a
 * Listener as a SystemSnapshot. start schedules sampleSafely with a fixed delay, starting at once.
 * The first run lazily builds the OSHI handles and a ThermalProbe, then captureStatic caches
 * identity data (CPU, board, OS, GPUs, displays, RAM modules) that is reused in every later
 * snapshot. Each sample merges that cache with live values: CPU load from tick deltas, memory,
 * volumes, disk and NIC counters turned into per-second rates against the previous sample, and
 * probe readings. Previous counters and caches are touched only from the one worker thread, and a
 * failed sample is printed without stopping later runs.
 */
package systems.oblazo.jsystemdata;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.PhysicalMemory;
import oshi.hardware.VirtualMemory;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * Collects hardware + OS metrics via OSHI on its own daemon thread and emits
 * a {@link SystemSnapshot}. Disk and NIC throughput are derived as a delta
 * between two consecutive samples.
 */
final class SystemSampler {

    /** Per-sample callback. Called on the sampler's worker thread. */
    interface Listener { void onSnapshot(SystemSnapshot snapshot); }

    /**
     * Gap between the end of one sample and the start of the next, since the task is scheduled
     * with a fixed delay rather than a fixed rate.
     */
    private final long intervalMillis;
    private final Listener listener;

    /**
     * These OSHI handles stay null until initOshi runs on the worker thread during the first
     * sample.
     */
    private SystemInfo si;
    private HardwareAbstractionLayer hal;
    private OperatingSystem os;
    private CentralProcessor cpu;
    private ThermalProbe thermal;

    private ScheduledExecutorService exec;

    // OSHI ticking state
    private long[] prevTicks;
    /**
     * Per-logical-processor tick counters from the previous sample, used as the baseline for the
     * next per-core load delta.
     */
    private long[][] prevProcTicks;
    /**
     * Interface name mapped to {bytesRecv, bytesSent, System.nanoTime} from the last sample.
     */
    private final Map<String, long[]> prevNic = new HashMap<>();
    /**
     * Key "name|model" mapped to {readBytes, writeBytes, System.nanoTime} from the last sample.
     */
    private final Map<String, long[]> prevDisk = new HashMap<>();
    /**
     * May be null, in which case the ThermalProbe is built with a null sensor file.
     */
    private final LhmBridgeManager bridge;

    // Cached static info so we don't re-query per tick
    private SystemSnapshot.OsInfo staticOs;
    /**
     * staticOs also acts as the trigger: captureStatic runs whenever it is still null.
     */
    private SystemSnapshot.BoardInfo staticBoard;
    private SystemSnapshot.CpuInfo staticCpuIdentity;
    private List<SystemSnapshot.GpuInfo> staticGpus;
    private List<SystemSnapshot.DisplayInfo> staticDisplays;
    private List<String> staticModules;

    /**
     * Only stores arguments; no OSHI work happens until the first scheduled sample.
     */
    SystemSampler(long intervalMillis, LhmBridgeManager bridge, Listener listener) {
        this.intervalMillis = intervalMillis;
        this.bridge = bridge;
        this.listener = listener;
    }

    /**
     * Set only as the last step of initOshi, so an exception partway through makes the next sample
     * redo the whole init.
     */
    private boolean oshiReady = false;

    private void initOshi() {
        si = new SystemInfo();
        hal = si.getHardware();
        os = si.getOperatingSystem();
        cpu = hal.getProcessor();
        thermal = new ThermalProbe(hal,
                bridge != null ? bridge.sensorFile() : null);
        // These baselines let the first sample compute a load, though it only covers the short
        // span since init, including captureStatic.
        prevTicks = cpu.getSystemCpuLoadTicks();
        prevProcTicks = cpu.getProcessorCpuLoadTicks();
        oshiReady = true;
    }

    void start() {
        // The thread is a daemon so the sampler never keeps the JVM alive on its own.
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "jsystemdata-sampler");
            th.setDaemon(true);
            return th;
        });
        // An initial delay of 0 makes the first sample run immediately.
        exec.scheduleWithFixedDelay(this::sampleSafely, 0, intervalMillis, TimeUnit.MILLISECONDS);
    }

    void stop() {
        // Does nothing if start was never called; shutdownNow also interrupts a sample in
        // progress.
        if (exec != null) exec.shutdownNow();
    }

    /**
     * Catching Throwable here matters because a scheduled task that throws is never run again;
     * listener exceptions are caught too.
     */
    private void sampleSafely() {
        try {
            SystemSnapshot snap = sample();
            listener.onSnapshot(snap);
        } catch (Throwable t) {
            System.err.println("[sampler] " + t);
        }
    }

    private SystemSnapshot sample() {
        if (!oshiReady) initOshi();
        if (staticOs == null) captureStatic();

        // --- CPU usage (delta vs previous) ---
        double totalLoad = cpu.getSystemCpuLoadBetweenTicks(prevTicks);
        double[] perCore = cpu.getProcessorCpuLoadBetweenTicks(prevProcTicks);
        prevTicks = cpu.getSystemCpuLoadTicks();
        prevProcTicks = cpu.getProcessorCpuLoadTicks();

        // Averages only positive per-core frequencies, e.g. {3000, 0, 3400} MHz in Hz gives 3200
        // MHz, and 0 when none are positive.
        long curFreq = avg(cpu.getCurrentFreq());
        // Identity fields come from the cache; only frequency and load are live, with NaN loads
        // becoming 0 and the rest clamped to 0..1.
        SystemSnapshot.CpuInfo cpuInfo = new SystemSnapshot.CpuInfo(
                staticCpuIdentity.name(), staticCpuIdentity.vendor(), staticCpuIdentity.identifier(),
                staticCpuIdentity.microarch(), staticCpuIdentity.cpu64bit(),
                staticCpuIdentity.physicalPackages(), staticCpuIdentity.physicalCores(),
                staticCpuIdentity.logicalCores(), staticCpuIdentity.maxFreqHz(),
                curFreq, clamp01(totalLoad), clampArr(perCore));

        // --- Memory ---
        GlobalMemory gm = hal.getMemory();
        VirtualMemory vm = gm.getVirtualMemory();
        SystemSnapshot.MemoryInfo memInfo = new SystemSnapshot.MemoryInfo(
                gm.getTotal(), gm.getAvailable(),
                vm.getSwapTotal(), vm.getSwapUsed(),
                gm.getPageSize(), staticModules);

        // --- Volumes ---
        List<SystemSnapshot.VolumeInfo> volumes = new ArrayList<>();
        for (OSFileStore fs : os.getFileSystem().getFileStores()) {
            long total = fs.getTotalSpace();
            // Stores reporting no total size are left out of the snapshot.
            if (total <= 0) continue;
            // Uses the mount point, else the store name, else a dash.
            String mount = pick(fs.getMount(), fs.getName());
            volumes.add(new SystemSnapshot.VolumeInfo(
                    mount, Fmt.orDash(fs.getLabel()), fs.getType(),
                    total, fs.getUsableSpace()));
        }

        // --- Disks (with throughput deltas) ---
        List<SystemSnapshot.DiskInfo> disks = new ArrayList<>();
        // One timestamp is shared by all disks in this pass, and it is also what the next pass
        // measures elapsed time against.
        long dnow = System.nanoTime();
        Set<String> currentDisks = new HashSet<>();
        for (HWDiskStore d : hal.getDiskStores()) {
            // Refreshes the byte counters before they are read.
            d.updateAttributes();
            // Name and model together identify a disk across samples.
            String key = d.getName() + "|" + d.getModel();
            currentDisks.add(key);
            long rb = d.getReadBytes();
            long wb = d.getWriteBytes();
            double rRate = 0d, wRate = 0d;
            long[] prev = prevDisk.get(key);
            if (prev != null) {
                // Example: read counter going from 1,000,000 to 5,000,000 over dt = 2 s gives
                // 2,000,000 B/s; a counter that went down clamps to 0.
                double dt = (dnow - prev[2]) / 1_000_000_000d;
                if (dt > 0) {
                    rRate = Math.max(0, (rb - prev[0]) / dt);
                    wRate = Math.max(0, (wb - prev[1]) / dt);
                }
            }
            // Stored even on first sight, so a new disk reports rate 0 once and real rates from
            // the next sample.
            prevDisk.put(key, new long[]{rb, wb, dnow});
            disks.add(new SystemSnapshot.DiskInfo(
                    cleanModel(d.getModel()), d.getSize(), rb, wb, rRate, wRate));
        }
        // Drops entries for disks that vanished, so the map only holds devices seen this pass.
        prevDisk.keySet().retainAll(currentDisks);

        // --- NICs (with throughput deltas) ---
        List<SystemSnapshot.NicInfo> nics = new ArrayList<>();
        Set<String> currentNics = new HashSet<>();
        long now = System.nanoTime();
        for (NetworkIF nif : hal.getNetworkIFs(false)) {
            nif.updateAttributes();
            // Keyed by name alone, so interfaces sharing a name would share one previous-counter
            // entry.
            currentNics.add(nif.getName());
            long recv = nif.getBytesRecv();
            long sent = nif.getBytesSent();
            double rRate = 0d, sRate = 0d;
            long[] prev = prevNic.get(nif.getName());
            if (prev != null) {
                double dt = (now - prev[2]) / 1_000_000_000d;
                if (dt > 0) {
                    rRate = Math.max(0, (recv - prev[0]) / dt);
                    sRate = Math.max(0, (sent - prev[1]) / dt);
                }
            }
            prevNic.put(nif.getName(), new long[]{recv, sent, now});
            // Only the first address of each family is kept; null when the interface has none.
            String v4 = nif.getIPv4addr().length > 0 ? nif.getIPv4addr()[0] : null;
            String v6 = nif.getIPv6addr().length > 0 ? nif.getIPv6addr()[0] : null;
            nics.add(new SystemSnapshot.NicInfo(
                    nif.getName(), nif.getDisplayName(), nif.getMacaddr(),
                    v4, v6, nif.getSpeed(),
                    nif.getIfOperStatus() == NetworkIF.IfOperStatus.UP,
                    recv, sent, rRate, sRate));
        }
        prevNic.keySet().retainAll(currentNics);

        // --- OS live values (uptime, processCount) ---
        SystemSnapshot.OsInfo osInfo = new SystemSnapshot.OsInfo(
                staticOs.manufacturer(), staticOs.family(), staticOs.version(),
                staticOs.build(), staticOs.bitness(), staticOs.hostName(), staticOs.loggedInUser(),
                os.getSystemUptime(), staticOs.bootEpochSeconds(),
                os.getProcessCount(), os.getThreadCount(),
                staticOs.jvmName(), staticOs.jvmVersion());

        SystemSnapshot.ThermalInfo th = thermal.read();
        SystemSnapshot.LiveMetrics pl = thermal.liveMetrics();
        // Graft primary GPU identity onto the probe-derived live block.
        String gpuName = (staticGpus != null && !staticGpus.isEmpty())
                ? staticGpus.get(0).name() : "GPU";
        SystemSnapshot.LiveMetrics live = new SystemSnapshot.LiveMetrics(
                pl.cpuPackagePowerW(),
                gpuName, pl.gpuLoad(), pl.gpuClockHz(), pl.gpuPowerW(),
                pl.gpuMemUsedBytes(), pl.gpuMemTotalBytes());

        // Stamped with wall-clock time, while the rate math above uses nanoTime.
        return new SystemSnapshot(
                System.currentTimeMillis(),
                osInfo, staticBoard, cpuInfo, memInfo, volumes, disks,
                staticGpus, staticDisplays, nics, th, live);
    }

    /**
     * Gathers values assumed not to change while running; it runs once unless it fails before
     * staticOs is assigned.
     */
    private void captureStatic() {
        // CPU identity
        CentralProcessor.ProcessorIdentifier id = cpu.getProcessorIdentifier();
        // Live fields are zero placeholders here; sample copies only the identity fields out of
        // this record.
        staticCpuIdentity = new SystemSnapshot.CpuInfo(
                id.getName().trim(), id.getVendor(), id.getProcessorID(),
                id.getMicroarchitecture(), id.isCpu64bit(),
                cpu.getPhysicalPackageCount(), cpu.getPhysicalProcessorCount(),
                cpu.getLogicalProcessorCount(), cpu.getMaxFreq(),
                0L, 0d, new double[0]);

        // Board
        ComputerSystem cs = hal.getComputerSystem();
        staticBoard = new SystemSnapshot.BoardInfo(
                Fmt.orDash(cs.getManufacturer()), Fmt.orDash(cs.getModel()),
                Fmt.orDash(cs.getBaseboard().getManufacturer()),
                Fmt.orDash(cs.getBaseboard().getModel()),
                Fmt.orDash(cs.getBaseboard().getVersion()),
                Fmt.orDash(cs.getFirmware().getManufacturer()),
                Fmt.orDash(cs.getFirmware().getVersion()),
                Fmt.orDash(cs.getFirmware().getReleaseDate()));

        // OS static (hostname, user, bitness, bootTime, JVM)
        String host;
        // Any failure getting the host name falls back to the COMPUTERNAME environment variable,
        // then to a dash.
        try { host = os.getNetworkParams().getHostName(); }
        catch (Throwable t) { host = System.getenv().getOrDefault("COMPUTERNAME", "—"); }
        // Uptime, process count and thread count are zero here and filled per sample.
        staticOs = new SystemSnapshot.OsInfo(
                Fmt.orDash(os.getManufacturer()), Fmt.orDash(os.getFamily()),
                Fmt.orDash(os.getVersionInfo().getVersion()),
                Fmt.orDash(os.getVersionInfo().getBuildNumber()),
                os.getBitness(), host,
                System.getProperty("user.name", "—"),
                0L, os.getSystemBootTime(),
                0, 0,
                System.getProperty("java.vm.name", "JVM"),
                System.getProperty("java.version", ""));

        // GPUs
        staticGpus = new ArrayList<>();
        for (GraphicsCard gc : hal.getGraphicsCards()) {
            staticGpus.add(new SystemSnapshot.GpuInfo(
                    Fmt.orDash(gc.getName()), Fmt.orDash(gc.getVendor()),
                    gc.getVRam(), Fmt.orDash(gc.getDeviceId()),
                    Fmt.orDash(gc.getVersionInfo())));
        }

        // Displays
        staticDisplays = captureDisplays();

        // RAM modules (from OSHI physical memory)
        staticModules = new ArrayList<>();
        // Builds one line per module, e.g. capacity, then type, then a clock of 3,200,000,000 Hz
        // shown as "3200 MHz", then the bank label in parentheses; unknown or blank parts are
        // skipped.
        for (PhysicalMemory pm : hal.getMemory().getPhysicalMemory()) {
            StringBuilder sb = new StringBuilder();
            sb.append(Fmt.bytes(pm.getCapacity()));
            String type = pm.getMemoryType();
            if (type != null && !type.isBlank() && !"unknown".equalsIgnoreCase(type))
                sb.append(' ').append(type);
            long clk = pm.getClockSpeed();
            if (clk > 0) sb.append(' ').append(Math.round(clk / 1_000_000d)).append(" MHz");
            String bank = pm.getBankLabel();
            if (bank != null && !bank.isBlank() && !"unknown".equalsIgnoreCase(bank))
                sb.append(" (").append(bank.trim()).append(')');
            staticModules.add(sb.toString());
        }
    }

    /**
     * Returns an empty list when headless or on any error; screens are named "Display 1", "Display
     * 2" and so on in device order.
     */
    private static List<SystemSnapshot.DisplayInfo> captureDisplays() {
        List<SystemSnapshot.DisplayInfo> out = new ArrayList<>();
        try {
            if (GraphicsEnvironment.isHeadless()) return out;
            GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            int i = 1;
            for (GraphicsDevice gd : devs) {
                DisplayMode dm = gd.getDisplayMode();
                // An unknown refresh rate is reported as 0, and a multi-depth mode as 32 bits.
                int refresh = dm.getRefreshRate() == DisplayMode.REFRESH_RATE_UNKNOWN
                        ? 0 : dm.getRefreshRate();
                int depth = dm.getBitDepth() == DisplayMode.BIT_DEPTH_MULTI
                        ? 32 : dm.getBitDepth();
                out.add(new SystemSnapshot.DisplayInfo(
                        "Display " + (i++), dm.getWidth(), dm.getHeight(), refresh, depth));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    // ---- small helpers ----

    private static long avg(long[] a) {
        if (a == null || a.length == 0) return 0L;
        long s = 0; int n = 0;
        for (long v : a) if (v > 0) { s += v; n++; }
        return n == 0 ? 0 : s / n;
    }

    private static double clamp01(double v) {
        // NaN becomes 0; other values are clamped, e.g. 1.02 to 1.0 and -0.1 to 0.0.
        if (Double.isNaN(v)) return 0d;
        return Math.max(0d, Math.min(1d, v));
    }

    private static double[] clampArr(double[] a) {
        // A null array becomes empty, so per-core load is never null.
        if (a == null) return new double[0];
        double[] out = new double[a.length];
        for (int i = 0; i < a.length; i++) out[i] = clamp01(a[i]);
        return out;
    }

    private static String pick(String a, String b) {
        return (a != null && !a.isBlank()) ? a : (b == null ? "—" : b);
    }

    /**
     * Strips fixed driver suffixes from the model string; null or a result that ends up empty goes
     * to Fmt.orDash or a dash.
     */
    private static String cleanModel(String m) {
        if (m == null) return "—";
        m = m.replace(" (Standard disk drives)", "")
             .replace(" SCSI Disk Device", "")
             .replace(" ATA Device", "")
             .trim();
        return Fmt.orDash(m);
    }

    @SuppressWarnings("unused")
    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
}
