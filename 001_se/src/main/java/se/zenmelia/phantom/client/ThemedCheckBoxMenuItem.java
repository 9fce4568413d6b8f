/*
 * A check-box menu item that changes its UI delegate unless Plaf.getLAF() returns 1 or 2. In that
 * case it uses a plain JMenuItem delegate while unselected and its own check-box delegate once
 * selected. It also reports a zero preferred size while hidden.
 */
package se.zenmelia.phantom.client;

import java.awt.Dimension;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.MenuItemUI;

class ThemedCheckBoxMenuItem extends JCheckBoxMenuItem
{
    /**
     * This shared item serves only to look up the plain menu-item delegate from UIManager.
     */
    private static final JMenuItem placeholderItem = new JMenuItem();
    private int lookAndFeel;

    ThemedCheckBoxMenuItem(String label)
    {
        super(label);
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        lookAndFeel = Plaf.getLAF();
    }

    @Override
    public void setUI(MenuItemUI ui)
    {
        lookAndFeel = Plaf.getLAF();
        if (!isSelected() && lookAndFeel != 1 && lookAndFeel != 2)
            ui = (MenuItemUI)UIManager.getUI(placeholderItem);
        super.setUI(ui);
    }

    @Override
    public void setSelected(boolean b)
    {
        // The delegate is swapped before the selection changes.
        if (lookAndFeel != 1 && lookAndFeel != 2)
            super.setUI(UIManager.getUI(b? this : placeholderItem));
        super.setSelected(b);
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (!isVisible()) return new Dimension(0, 0);
        return super.getPreferredSize();
    }
}
