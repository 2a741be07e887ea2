/*
 * Immutable records for one sample of the host, with one nested record per subsystem that
 * SystemSampler fills. Most fields are raw values; the helper methods derive used amounts,
 * fractions and presence flags, guarding against zero or negative totals so they never divide by
 * zero. Lists and arrays are held as given.
 */
package systems.oblazo.jsystemdata;

import java.util.List;

/**
 * One complete observation of the host system, as collected by
 * {@link SystemSampler}.
 */
public record SystemSnapshot(
        long timestampMillis,
        OsInfo os,
        BoardInfo board,
        CpuInfo cpu,
        MemoryInfo memory,
        List<VolumeInfo> volumes,
        List<DiskInfo> disks,
        List<GpuInfo> gpus,
        List<DisplayInfo> displays,
        List<NicInfo> nics,
        ThermalInfo thermal,
        LiveMetrics live
) {

    /**
     * In the sampler, uptimeSeconds, processCount and threadCount change per sample; the other
     * fields come from a one-time capture.
     */
    public record OsInfo(
            String manufacturer,
            String family,
            String version,
            String build,
            int bitness,
            String hostName,
            String loggedInUser,
            long uptimeSeconds,
            long bootEpochSeconds,
            int processCount,
            int threadCount,
            String jvmName,
            String jvmVersion
    ) {}

    public record BoardInfo(
            String systemManufacturer,
            String systemModel,
            String boardManufacturer,
            String boardModel,
            String boardVersion,
            String biosVendor,
            String biosVersion,
            String biosReleaseDate
    ) {}

    /** totalLoad is 0..1. perCoreLoad has one entry per logical processor. */
    public record CpuInfo(
            String name,
            String vendor,
            String identifier,
            String microarch,
            boolean cpu64bit,
            int physicalPackages,
            int physicalCores,
            int logicalCores,
            long maxFreqHz,
            long currentFreqHz,
            double totalLoad,
            double[] perCoreLoad
    ) {}

    /**
     * modules holds preformatted text lines, one per memory module.
     */
    public record MemoryInfo(
            long totalBytes,
            long availableBytes,
            long swapTotalBytes,
            long swapUsedBytes,
            long pageSizeBytes,
            List<String> modules
    ) {
        /**
         * Used memory is clamped at 0; e.g. total 16 GiB with 4 GiB available gives 12 GiB and a
         * fraction of 0.75.
         */
        public long usedBytes() { return Math.max(0, totalBytes - availableBytes); }
        public double usedFraction() {
            return totalBytes <= 0 ? 0 : (double) usedBytes() / totalBytes;
        }
        public double swapFraction() {
            // Returns 0 when there is no swap rather than dividing by zero.
            return swapTotalBytes <= 0 ? 0 : (double) swapUsedBytes / swapTotalBytes;
        }
    }

    public record VolumeInfo(
            String mount,
            String label,
            String fsType,
            long totalBytes,
            long usableBytes
    ) {
        /**
         * Used is total minus usable space; e.g. 500 GB total with 200 GB usable gives 300 GB and
         * 0.6.
         */
        public long usedBytes() { return Math.max(0, totalBytes - usableBytes); }
        public double usedFraction() {
            return totalBytes <= 0 ? 0 : (double) usedBytes() / totalBytes;
        }
    }

    /**
     * Per-second rates are deltas between two samples and are 0 the first time a disk is seen.
     */
    public record DiskInfo(
            String model,
            long sizeBytes,
            long readBytes,
            long writeBytes,
            double readBytesPerSec,
            double writeBytesPerSec
    ) {}

    public record GpuInfo(
            String name,
            String vendor,
            long vramBytes,
            String deviceId,
            String versionInfo
    ) {}

    public record DisplayInfo(
            String name,
            int widthPx,
            int heightPx,
            int refreshHz,
            int bitDepth
    ) {}

    /**
     * ipv4 and ipv6 may be null when the interface has no address of that family.
     */
    public record NicInfo(
            String name,
            String displayName,
            String mac,
            String ipv4,
            String ipv6,
            long speedBitsPerSec,
            boolean up,
            long bytesRecv,
            long bytesSent,
            double recvBytesPerSec,
            double sentBytesPerSec
    ) {}

    public record ThermalInfo(
            List<SensorReading> temperatures,
            List<SensorReading> fans,
            double cpuVoltage,
            String source
    ) {
        /**
         * Only temperatures count; fan readings alone do not make this true.
         */
        public boolean hasData() {
            return temperatures != null && !temperatures.isEmpty();
        }
    }

    public record SensorReading(String name, double value, String unit) {}

    /**
     * Live, continuously-updating performance metrics (CPU package power and
     * GPU load, clock, power and memory).
     * Fields are {@link Double#NaN} / {@code 0} when unsupported on the host.
     */
    public record LiveMetrics(
            double cpuPackagePowerW,
            String gpuName,
            double gpuLoad,
            long gpuClockHz,
            double gpuPowerW,
            long gpuMemUsedBytes,
            long gpuMemTotalBytes
    ) {
        /**
         * Doubles are NaN, longs 0 and the name null, so every has* check is false and
         * gpuMemFraction is 0.
         */
        public static LiveMetrics empty() {
            return new LiveMetrics(Double.NaN, null,
                    Double.NaN, 0L, Double.NaN, 0L, 0L);
        }

        public boolean hasCpuPower() {
            // A reading of exactly 0 W is treated as absent, like NaN.
            return !Double.isNaN(cpuPackagePowerW) && cpuPackagePowerW > 0;
        }

        public boolean hasGpu() {
            // Any single supported GPU signal is enough; the name is not checked.
            return !Double.isNaN(gpuLoad) || gpuClockHz > 0
                    || !Double.isNaN(gpuPowerW) || gpuMemTotalBytes > 0;
        }

        public double gpuMemFraction() {
            // Returns 0 when the total is unknown, even if a used value is present.
            return gpuMemTotalBytes > 0
                    ? (double) gpuMemUsedBytes / gpuMemTotalBytes : 0;
        }
    }
}
