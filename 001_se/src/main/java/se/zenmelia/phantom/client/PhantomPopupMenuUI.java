/*
 * Replaces the popup-menu look on Windows so that keys go to MenuNavigationUI and focus returns to
 * a remembered target after the popup closes. rememberFocusTarget stores the target component and
 * its PControl. A hide or cancel event then queues run, which focuses that target and clears both
 * fields.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicPopupMenuUI;

class PhantomPopupMenuUI extends BasicPopupMenuUI implements KeyListener, Runnable, PopupMenuListener {
    private PControl pendingControl;
    private JComponent pendingComponent;
    private final PPanel panel;

    static void install(PPanel panel, JPopupMenu menu) {
        // Nothing is installed on non-Windows systems, under Nimbus, without a panel, or in the
        // editor. The instanceof check below stops a second call from replacing an installed
        // instance.
        if (!Plaf.isWindows || Plaf.isNimbusLF() || panel == null || panel.getPhantomApplet().isEditor()) {
            // Only used on Windows outside Nimbus and outside the editor.
            return;
        }
        if (!(menu.getUI() instanceof PhantomPopupMenuUI)) {
            menu.setUI(new PhantomPopupMenuUI(panel, menu));
        }
    }

    PhantomPopupMenuUI(PPanel panel, JPopupMenu menu) {
        this.panel = panel;
        if (Plaf.isWindows) {
            // Use the menu font and give all submenus the navigation UI.
            Font menuFont = null;
            // If the look-and-feel lookup throws or returns null, the application default font is
            // used.
            try {
                menuFont = UIManager.getDefaults().getFont("MenuItem.font");
            } catch (Throwable ex) {
                // Ignore.
            }
            if (menuFont == null) {
                menuFont = FontManager.getInstance().DEFAULT;
            }
            menu.setFont(menuFont);

            for (MenuElement elem : menu.getSubElements()) {
                Component apa = elem.getComponent();
                if (apa instanceof JMenu) {
                    JMenu submenu = (JMenu) apa;
                    submenu.setUI(new MenuNavigationUI(panel, submenu, menuFont));
                }
            }
        }
    }

    @Override
    protected void installKeyboardActions() {
        // On Windows the basic key bindings are neither installed nor removed, which leaves key
        // handling to the KeyListener methods below.
        if (!Plaf.isWindows) {
            super.installKeyboardActions();
        }
    }

    @Override
    protected void uninstallKeyboardActions() {
        if (!Plaf.isWindows) {
            super.uninstallKeyboardActions();
        }
    }

    void rememberFocusTarget(Component trigger) {
        if (trigger instanceof JComponent) {
            pendingComponent = (JComponent) trigger;
        }
        // The control is null when the trigger has no PControl; run then falls back to
        // pendingComponent.
        pendingControl = PFocusManager.getPControl(trigger);
    }

    @Override
    public void run() {
        // A control regains focus only while it is focus-traversable, enabled and visible;
        // otherwise its panel resets to its default focus.
        if (pendingControl != null) {
            JComponent c = (JComponent) pendingControl.getComponent();
            if (c.isFocusTraversable() && c.isEnabled() && c.isVisible()) {
                PFocusManager.focusControl(pendingControl);
            } else {
                pendingControl.getPPanel().resetDefaultFocus();
            }
            pendingControl = null;
        } else if (pendingComponent != null) {
            PPanel p = PPanel.getPanelFromComponent(pendingComponent);
            if (p != null) {
                p.resetDefaultFocus();
            } else {
                if (pendingComponent.isVisible() && pendingComponent.isEnabled()) {
                    Plaf.setFocus(pendingComponent);
                }
            }
        }
        pendingComponent = null;
    }

    private void scheduleFocusRestore() {
        // Deferring to the event queue lets the current hide finish before focus moves. When both
        // cancel and hide fire, the second queued run finds both fields null and does nothing.
        if (pendingComponent != null || pendingControl != null) {
            EventQueue.invokeLater(this);
        }
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent evt) {
        scheduleFocusRestore();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        scheduleFocusRestore();
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent ev) {
        MenuNavigationUI.handleKeyEvent(panel, ev);
    }

    @Override
    public void keyTyped(KeyEvent ev) {
        ev.consume();
    }

    @Override
    public void keyReleased(KeyEvent ev) {
        ev.consume();
    }
}
