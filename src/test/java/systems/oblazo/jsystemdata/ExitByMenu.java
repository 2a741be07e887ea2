package systems.oblazo.jsystemdata;

import java.awt.Frame;
import java.awt.EventQueue;

import javax.swing.JMenu;

/** Child-JVM helper for LaunchTest: starts the dashboard as main does, then clicks File > Exit. */
public final class ExitByMenu {

    public static void main(String[] args) throws Exception {
        JSystemDataUI.main(new String[0]);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JSystemDataUI ui && ui.isShowing()) {
                    EventQueue.invokeLater(() -> {
                        JMenu file = ui.getJMenuBar().getMenu(0);
                        file.getItem(0).doClick();
                    });
                    Thread.sleep(20_000);
                    System.exit(3); // Exit did not end the program
                }
            }
        }
        System.exit(2); // the dashboard never showed
    }
}
