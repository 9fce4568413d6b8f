/*
 * Extends JTabbedPane with look-and-feel tweaks, mostly for Nimbus. Static UIDefaults overrides
 * shrink the tab and content margins. doLayout records the tab viewport bounds and resizes the
 * pages for a scaled indicator strip. paint then draws that strip and an outline that stays open
 * where the selected tab meets the content. Under the Mac look the controller is dropped, so
 * updateUI and setForeground skip it there.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.TabbedPaneUI;

public class PJTabbedPane extends JTabbedPane {
    private static final Color COLOR_1 = new Color(0x070B1D);
    private static final Color COLOR_2 = new Color(0xACC1D4);
    /**
     * Matches the tab contentMargins override below; paint grows the tab component's bounds by
     * these to recover the whole tab.
     */
    private static final Insets TAB_INSETS = new Insets(2, 8, 3, 8);
    /**
     * Shared by every instance and applied through the Nimbus.Overrides client property in setUI.
     */
    private static final UIDefaults overrideDefaults = new UIDefaults();
    private final INotebookController m_controller;
    /**
     * 4 pixels at image scale 1; rescaled in doLayout.
     */
    private int m_indicatorThickness;
    /**
     * Bounds of the tab viewport or tab container found in doLayout; paint reads them for left and
     * right placements.
     */
    private Rectangle m_viewportBounds;

    static {
        overrideDefaults.put("TabbedPane:TabbedPaneContent.contentMargins", new InsetsUIResource(1, 1, 1, 1));
        overrideDefaults.put("TabbedPane:TabbedPaneTab.contentMargins", new InsetsUIResource(2, 8, 3, 8));
        overrideDefaults.put("TabbedPane:TabbedPaneTabArea.contentMargins", new InsetsUIResource(3, 10, 4, 10));
    }

    public PJTabbedPane(INotebookController controller, int tabPlacement, int tabLayoutPolicy) {
        super(tabPlacement, tabLayoutPolicy);
        m_indicatorThickness = 4;
        m_controller = Plaf.isMacLF() ? null : controller;
    }

    @Override
    public void setUI(TabbedPaneUI ui) {
        super.setUI(ui);
        putClientProperty("Nimbus.Overrides", overrideDefaults);
        if (!Plaf.isMacLF()) {
            int i = getTabCount();
            while (--i >= 0) {
                setBackgroundAt(i, null);
            }
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (m_controller != null) {
            m_controller.updateTabsLook();
        }
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (!Plaf.isNimbusLF()) {
            return;
        }
        // Cleared first so stale bounds are not kept when no inner class with either name suffix
        // is present.
        m_viewportBounds = null;
        int count = getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = getComponent(i);
            String name = c.getClass().getName();
            if (name.endsWith("$ScrollableTabViewport") || name.endsWith("$TabContainer")) {
                m_viewportBounds = c.getBounds();
                break;
            }
        }
        // At image scale 1.5 the strip becomes 6 pixels, so diff is 2. With top tabs the pages
        // lose 2 pixels of height and move down by 2. Left tabs shift the pages right, and bottom
        // or right tabs only shrink them. Every page gets the selected page's adjusted bounds.
        m_indicatorThickness = (int) (4.0 * m_controller.getFontManager().getImageScale());
        int diff = m_indicatorThickness - 4;
        if (diff != 0) {
            Component selected = getSelectedComponent();
            if (selected != null) {
                Rectangle r = selected.getBounds();
                switch (getTabPlacement()) {
                    case 2:
                        r.width -= diff;
                        r.x += diff;
                        break;
                    case 3:
                        r.height -= diff;
                        break;
                    case 4:
                        r.width -= diff;
                        break;
                    default:
                        r.height -= diff;
                        r.y += diff;
                        break;
                }
                int i = getTabCount();
                while (--i >= 0) {
                    Component panel = getComponentAt(i);
                    panel.setBounds(r);
                    panel.validate();
                }
            }
        }
    }

    /**
     * In scroll layout (policy 1) a visible JButton child under the point is returned first. A
     * point outside the viewport then gives null even if a scrolled-away tab's bounds contain it.
     * Otherwise it returns the boxed index of the tab under the point, or null.
     */
    public Object getPageIndexOrButton(int x, int y) {
        Point p = new Point(x, y);
        if (getTabLayoutPolicy() == 1) {
            Component[] components = getComponents();
            for (Component kid : components) {
                if (kid instanceof JButton && kid.isVisible() && kid.getBounds().contains(p)) {
                    return kid;
                }
            }
            for (Component kid : components) {
                if (kid.getClass().getName().endsWith("Viewport")) {
                    if (!kid.getBounds().contains(p)) {
                        return null;
                    }
                    break;
                }
            }
        }
        int i = getTabCount();
        while (--i >= 0) {
            Rectangle bounds = getBoundsAt(i);
            if (bounds != null && bounds.contains(p)) {
                return i;
            }
        }
        return null;
    }

    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        if (m_controller != null) {
            m_controller.setForeground(c);
        }
    }

    /**
     * If the superclass throws NullPointerException, falls back to the tab component's bounds
     * converted into this pane's coordinates; with no tab component the result is null.
     */
    @Override
    public Rectangle getBoundsAt(int index) {
        Rectangle bounds = null;
        try {
            bounds = super.getBoundsAt(index);
        } catch (NullPointerException m) {
            Component panelCmp = getTabComponentAt(index);
            if (panelCmp != null) {
                bounds = SwingUtilities.convertRectangle(panelCmp.getParent(), panelCmp.getBounds(), this);
            }
        }
        return bounds;
    }

    @Override
    public void paint(Graphics g) {
        // The selected index is read before painting so the overlay matches the tab just drawn.
        int index = getSelectedIndex();
        super.paint(g);
        if (index < 0 || !Plaf.isNimbusLF()) {
            return;
        }
        boolean isScrollLayout = getTabLayoutPolicy() == 1;
        Component panelCmp = getTabComponentAt(index);
        // Grows the tab component's bounds back to the full tab plus one pixel: a 50×16 component
        // at (10,5) becomes 67×22 at (2,3). In scroll layout the result is clipped to the viewport
        // that holds the tab row.
        Rectangle tabBounds = panelCmp.getBounds();
        tabBounds.x -= TAB_INSETS.left;
        tabBounds.y -= TAB_INSETS.top;
        tabBounds.width += TAB_INSETS.left + TAB_INSETS.right + 1;
        tabBounds.height += TAB_INSETS.top + TAB_INSETS.bottom + 1;
        Container parent = panelCmp.getParent();
        Rectangle cmpBounds = SwingUtilities.convertRectangle(parent, tabBounds, this);
        if (isScrollLayout) {
            cmpBounds = cmpBounds.intersection(parent.getParent().getParent().getBounds());
        }
        int width = getWidth();
        int height = getHeight();
        Area clip = new Area(new Rectangle(0, 0, width, height));
        g.setColor(COLOR_2);
        // Each case fills the strip in COLOR_2 with a COLOR_1 line along its far edge. It then
        // clips out a one-pixel slit where the selected tab meets the content and draws the
        // outline. Outside scroll layout the slit spans all but 11 pixels at each end, on left and
        // right only with several tab runs.
        switch (getTabPlacement()) {
            case 2: {
                int line = m_viewportBounds.width - 4 - 3;
                cmpBounds.x = line;
                cmpBounds.width = 1;
                if (!isScrollLayout && getTabRunCount() > 1) {
                    cmpBounds.y = 11;
                    cmpBounds.height = height - 22;
                }
                g.fillRect(line + 1, 1, m_indicatorThickness, height - 2);
                g.setColor(COLOR_1);
                g.drawLine(line + m_indicatorThickness, 1, line + m_indicatorThickness, height);
                clip.subtract(new Area(cmpBounds));
                g.setClip(clip);
                g.drawRect(line, 0, width - line - 1, height - 1);
                break;
            }
            case 3: {
                int line = cmpBounds.y - 1;
                cmpBounds.y = line;
                cmpBounds.height = 1;
                if (!isScrollLayout) {
                    cmpBounds.x = 11;
                    cmpBounds.width = width - 22;
                    cmpBounds.height = 1;
                }
                g.fillRect(1, line - m_indicatorThickness, width - 2, m_indicatorThickness);
                g.setColor(COLOR_1);
                g.drawLine(1, line - m_indicatorThickness, width, line - m_indicatorThickness);
                clip.subtract(new Area(cmpBounds));
                g.setClip(clip);
                g.drawRect(0, 0, width - 1, line);
                break;
            }
            case 4: {
                int line = m_viewportBounds.x + 4;
                cmpBounds.width = 1;
                if (!isScrollLayout) {
                    if (getTabRunCount() > 1) {
                        cmpBounds.y = 11;
                        cmpBounds.height = height - 22;
                    }
                    line += 2;
                }
                cmpBounds.x = line;
                g.fillRect(line - m_indicatorThickness, 1, m_indicatorThickness, height - 2);
                g.setColor(COLOR_1);
                g.drawLine(line - m_indicatorThickness - 1, 1, line - m_indicatorThickness - 1, height);
                clip.subtract(new Area(cmpBounds));
                g.setClip(clip);
                g.drawRect(0, 0, line, height - 1);
                break;
            }
            default: {
                int line = cmpBounds.y + cmpBounds.height - 1;
                cmpBounds.y = line;
                cmpBounds.height = 1;
                if (!isScrollLayout) {
                    cmpBounds.x = 11;
                    cmpBounds.width = width - 22;
                    cmpBounds.height = 1;
                }
                g.fillRect(1, line + 1, width - 2, m_indicatorThickness);
                g.setColor(COLOR_1);
                g.drawLine(1, line + m_indicatorThickness, width, line + m_indicatorThickness);
                clip.subtract(new Area(cmpBounds));
                g.setClip(clip);
                g.drawRect(0, line, width - 1, height - line - 1);
                break;
            }
        }
    }
}
