package se.zenmelia.phantom.client;

import javax.swing.JPopupMenu;

/**
 * A separator line between menu items; PMenu.updateSeparators shows it only between visible items.
 */
class MenuSeparator extends JPopupMenu.Separator {
}
