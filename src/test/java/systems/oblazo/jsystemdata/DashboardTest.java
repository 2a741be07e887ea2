/*
 * Builds a fresh main window on the Swing event thread before each test and disposes it after, so
 * every test starts from the dark theme that setup installs first. The tests read the menu bar,
 * the icon list and the scrolled column of panels. They drive the View theme items by clicking
 * them. They open About from a posted event and poll the open windows until the modal dialog
 * shows. Two helpers find controls by their text: one walks the menu bar for a named menu and
 * item, the other searches a container tree depth first for a button.
 */
package systems.oblazo.jsystemdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main window as the program builds it: menus, panels, theme switch and About. */
class DashboardTest {

    /**
     * Rebuilt for each test by build and released by close, and only touched on the event thread.
     */
    private JSystemDataUI ui;

    @BeforeEach
    void build() throws Exception {
        // main sets the dark theme up before it builds the frame.
        SwingUtilities.invokeAndWait(() -> {
            // Installing the dark look and feel before construction is what makes Dark Theme start
            // selected in viewMenuSwitchesTheme.
            FlatDarkLaf.setup();
            ui = new JSystemDataUI();
        });
    }

    @AfterEach
    void close() throws Exception {
        // Disposing releases the frame so windows from earlier tests do not pile up in
        // Window.getWindows(), which the About test scans.
        SwingUtilities.invokeAndWait(() -> ui.dispose());
    }

    @Test
    void windowHoldsMenusIconsAndPanelsInOrder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar bar = ui.getJMenuBar();
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
            assertEquals(List.of("File", "View", "Help"), menus);
            assertEquals(7, ui.getIconImages().size());

            // The first child of the content pane is cast to a scroll pane whose view is a
            // container that holds the panels directly; a different layout makes these casts throw
            // ClassCastException.
            JScrollPane scroll = (JScrollPane) ui.getContentPane().getComponent(0);
            Component[] panels = ((Container) scroll.getViewport().getView()).getComponents();
            List<Class<?>> order = new ArrayList<>();
            for (Component c : panels) order.add(c.getClass());
            // Compares exact classes in order, so a subclass or a wrapper around any panel fails
            // the assertion.
            assertEquals(List.of(TemperaturesPanelUI.class, CpuPanelUI.class, MemoryPanelUI.class,
                    StoragePanelUI.class, GraphicsPanelUI.class, NetworkPanelUI.class,
                    SystemPanelUI.class, BoardPanelUI.class), order);
        });
    }

    @Test
    void viewMenuSwitchesTheme() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JMenuItem dark = item("View", "Dark Theme"), light = item("View", "Light Theme");
            assertTrue(dark.isSelected());
            assertFalse(light.isSelected());

            // doClick fires the item's action synchronously on this event thread, so the look and
            // feel and the selection can be checked right after it.
            light.doClick();
            assertInstanceOf(FlatLightLaf.class, UIManager.getLookAndFeel());
            assertTrue(light.isSelected());
            assertFalse(dark.isSelected());
            // assertSame requires the shared LIGHT constant itself, not an equal object.
            assertSame(HmiTheme.LIGHT, HmiTheme.current());

            dark.doClick();
            assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
            assertTrue(dark.isSelected());
            assertFalse(light.isSelected());
            assertSame(HmiTheme.DARK, HmiTheme.current());
        });
    }

    @Test
    void aboutOpensModalDialogThatCloseDisposes() throws Exception {
        // The dialog is modal, so the click must not wait for it on this thread.
        SwingUtilities.invokeLater(() -> item("Help", "About").doClick());
        JDialog about = null;
        // Polls up to 100 times at 100 ms, about 10 seconds in all, for a showing JDialog with the
        // About title; if several match in one pass, the last one wins.
        for (int i = 0; i < 100 && about == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && "About JSystemData".equals(d.getTitle())) about = d;
            }
        }
        assertNotNull(about, "About dialog did not open");
        assertTrue(about.isModal());
        // An effectively final copy, so the lambdas below can capture the dialog that was found.
        JDialog shown = about;
        // Carries the button found on the event thread back to this test thread.
        AtomicReference<AbstractButton> close = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> close.set(button(shown.getContentPane(), "Close")));
        assertNotNull(close.get());
        SwingUtilities.invokeAndWait(() -> close.get().doClick());
        // A disposed window is no longer displayable, so this checks that Close disposes the
        // dialog rather than only hiding it.
        SwingUtilities.invokeAndWait(() -> assertFalse(shown.isDisplayable()));
    }

    /**
     * Matches the menu and the item by exact text, skipping the null entries that getItem returns
     * for non-item children. It throws AssertionError instead of returning null, so a missing item
     * fails with its menu path.
     */
    private JMenuItem item(String menu, String text) {
        JMenuBar bar = ui.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            if (!menu.equals(m.getText())) continue;
            for (int j = 0; j < m.getItemCount(); j++) {
                if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) return m.getItem(j);
            }
        }
        throw new AssertionError("no menu item " + menu + " > " + text);
    }

    /**
     * Depth-first search that returns the first AbstractButton whose text equals the given text,
     * or null if there is none. AbstractButton is itself a Container, so a button whose text does
     * not match still has its children searched.
     */
    private static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (c instanceof Container sub) {
                AbstractButton found = button(sub, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
