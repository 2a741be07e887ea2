package systems.oblazo.jsystemdata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * Extracts the bundled lhm-bridge.exe, its libraries and smartctl.exe from the jar into a
 * per-user directory and launches the bridge elevated (via UAC). Windows only — no-op elsewhere.
 */
final class LhmBridgeManager {

    /**
     * Extracted in this order into the same directory; each name is also the resource path under
     * /lhm/ in the jar.
     */
    private static final String[] RESOURCES = {"lhm-bridge.exe", "LibreHardwareMonitorLib.dll", "HidSharp.dll", "smartctl.exe"};

    private final boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    private final File dir;
    private final File sensorFile;
    private volatile boolean launched = false;

    LhmBridgeManager() {
        String base = System.getenv("LOCALAPPDATA");
        // Falls back to the JVM temp directory when LOCALAPPDATA is unset or blank.
        if (base == null || base.isBlank()) base = System.getProperty("java.io.tmpdir");
        this.dir = new File(base, "JSystemData" + File.separator + "bridge");
        this.sensorFile = new File(dir, "sensors.txt");
    }

    boolean isWindows() { return windows; }
    boolean isLaunched() { return launched; }
    File sensorFile() { return sensorFile; }

    /** Extract the bridge and start it elevated; returns false if not on Windows or on any failure. */
    synchronized boolean launch() {
        if (!windows) return false;
        try {
            extract();
            String exe = new File(dir, "lhm-bridge.exe").getAbsolutePath();
            long pid = ProcessHandle.current().pid();
            // Arguments are passed as PowerShell single-quoted strings, so paths are escaped with
            // psQuote. Start-Process joins the list with spaces, so the sensor path is also wrapped
            // in double quotes to stay one argument, written \" so that powershell's own command
            // line keeps them. This JVM's pid goes along as the second argument.
            String ps = "Start-Process -FilePath '" + psQuote(exe) + "' -ArgumentList '\\\""
                    + psQuote(sensorFile.getAbsolutePath()) + "\\\"','" + pid + "','1000' -Verb RunAs -WindowStyle Hidden";
            new ProcessBuilder("powershell", "-NoProfile", "-WindowStyle", "Hidden", "-Command", ps)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Set as soon as PowerShell starts. It does not show that the UAC prompt was accepted
            // or that the bridge is running.
            launched = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void extract() throws IOException {
        Files.createDirectories(dir.toPath());
        for (String name : RESOURCES) {
            File target = new File(dir, name);
            byte[] data;
            try (InputStream in = LhmBridgeManager.class.getResourceAsStream("/lhm/" + name)) {
                if (in == null) throw new IOException("missing bundled resource /lhm/" + name);
                data = in.readAllBytes();
            }
            // Rewrites only missing or differing files, so repeat launches leave matching files
            // untouched.
            if (!target.exists() || !sameContent(target, data)) {
                // The file on disk must match the bundled copy; if it can't be overwritten, the launch fails.
                Files.write(target.toPath(), data);
            }
        }
    }

    private static boolean sameContent(File file, byte[] expected) {
        try {
            // The length check comes first, so a size mismatch skips reading the whole file.
            return file.length() == expected.length && Arrays.equals(Files.readAllBytes(file.toPath()), expected);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Inside a PowerShell single-quoted string, a doubled quote is a literal quote, e.g. O'Neil
     * becomes O''Neil.
     */
    private static String psQuote(String s) { return s.replace("'", "''"); }
}
