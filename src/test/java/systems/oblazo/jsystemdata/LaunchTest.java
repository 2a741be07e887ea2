/*
 * Runs the program's entry points in separate JVMs, because they end in System.exit, and checks
 * their exit status and output. Each child uses this JVM's java binary and class path and runs in
 * the per-test temporary directory. Its stderr is merged into stdout, so a failed assertion can
 * print everything the child wrote. The tests check the labelled lines of --sample, the PNG files
 * from --uishot and --aboutshot, and that File > Exit, clicked through ExitByMenu, ends with
 * status zero.
 */
package systems.oblazo.jsystemdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import com.formdev.flatlaf.FlatDarkLaf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start flags and File > Exit, each in a child JVM since they end in System.exit. */
class LaunchTest {

    /**
     * Working directory of each child, so relative outputs such as target/uishots are written here
     * and removed after the test.
     */
    @TempDir Path dir;

    /**
     * Exit status and combined output of one child run.
     */
    private record Run(int status, String out) {}

    private Run run(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin gives the child end of input at once, so it never waits on an open pipe.
        p.getOutputStream().close();
        // Waits up to 90 seconds; a false result means the child was still running.
        assertTrue(p.waitFor(90, TimeUnit.SECONDS), "child JVM did not end");
        return new Run(p.exitValue(), new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void samplePrintsOneLiveSample() throws Exception {
        Run r = run("systems.oblazo.jsystemdata.JSystemData", "--sample");
        // The child's output is the failure message, so a nonzero status shows what it printed.
        assertEquals(0, r.status(), r.out());
        for (String line : new String[]{"OS      : ", "CPU     : ", "Memory  : ", "Volumes : ",
                "Thermal : source=", "Live    : CPU pkg ", "Disk I/O: "}) {
            // Each label only has to start some line; order and values are not checked, since they
            // depend on the machine.
            assertTrue(r.out().lines().anyMatch(l -> l.startsWith(line)), line + " missing in\n" + r.out());
        }
    }

    @Test
    void uishotWritesTenScreenshots() throws Exception {
        File out = dir.resolve("shots").toFile();
        Run r = run("systems.oblazo.jsystemdata.JSystemData", "--uishot", out.getPath());
        assertEquals(0, r.status(), r.out());
        for (String name : new String[]{"01-dark", "02-light", "03-dark-roundtrip", "04-dark-narrow",
                "05-dark-wide", "06-nosignal-light", "07-dark-full", "08-light-full",
                "09-dark-lower", "10-dark-dense"}) {
            // ImageIO.read throws when the file cannot be read and returns null when no reader
            // recognises it, so this checks that each file decodes as an image, not just that it
            // exists.
            assertTrue(ImageIO.read(new File(out, name + ".png")) != null, name);
        }
    }

    @Test
    void aboutshotWritesBothCardsAtCardSize() throws Exception {
        Run r = run("systems.oblazo.jsystemdata.JSystemData", "--aboutshot");
        assertEquals(0, r.status(), r.out());
        Dimension card = new Dimension();
        // The expected card size is computed in this JVM under the same dark theme with an empty
        // list, and both images must match it exactly.
        SwingUtilities.invokeAndWait(() -> {
            FlatDarkLaf.setup();
            card.setSize(AboutDialog.previewPanel(List.of()).getPreferredSize());
        });
        for (String name : new String[]{"about-dark.png", "about-light.png"}) {
            // --aboutshot is given no path, so its images are looked for under target/uishots in
            // the child's working directory.
            BufferedImage img = ImageIO.read(dir.resolve("target/uishots").resolve(name).toFile());
            assertEquals(card, new Dimension(img.getWidth(), img.getHeight()), name);
        }
    }

    @Test
    void fileExitEndsWithStatusZero() throws Exception {
        // ExitByMenu exits with 2 if the window never shows and with 3 if the JVM is still running
        // 20 seconds after the click, so a status of 0 points to the Exit item having ended the
        // program.
        Run r = run("systems.oblazo.jsystemdata.ExitByMenu");
        assertEquals(0, r.status(), r.out());
    }
}
