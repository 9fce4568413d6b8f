/*
 * Shows a modal option dialog like JOptionPane.showOptionDialog, but also applies the
 * application's message-box fixes, default font, window registration and icons. In a parallel run
 * it also raises the dialog and sends its native window handle. Once the dialog closes, the pane's
 * value becomes an option index or an integer choice.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import se.zenmelia.phantom.common.Transaction;

class MessageDialog extends JOptionPane {
    /**
     * Shows an option dialog in the manner of
     * {@link JOptionPane#showOptionDialog(Component, Object, String, int, int, Icon, Object[], Object)}
     * and returns the index of the chosen option, the chosen integer value, or -1.
     */
    static int showDialogAndGetChoice(Phantom phantom, Component parentComponent, Object msg, String title, int optionType,
                             int messageType, Icon icon, Object[] options, Object initialValue) {
        JOptionPane pane = new JOptionPane(msg, messageType, optionType, icon, options, initialValue);
        Phantom.fixMessageBox(pane);
        pane.setInitialValue(initialValue);
        pane.setFont(FontManager.getInstance().DEFAULT);

        // Orientation comes from the parent, or from the shared root frame when there is no
        // parent.
        Component root = parentComponent == null ? JOptionPane.getRootFrame() : parentComponent;
        pane.setComponentOrientation(root.getComponentOrientation());
        JDialog dialog = pane.createDialog(parentComponent, title);
        pane.selectInitialValue();

        phantom.onNewWindow(dialog);

        Plaf.setIconImages(dialog, Phantom.getDefaultIcons());

        if (Phantom.isParallelRun) {
            // Bring the dialog to the front and report its window handle
            EventQueue.invokeLater(() -> {
                // This runs once setVisible's modal loop pumps events, so the dialog already
                // exists; a handle of 0 sends nothing.
                dialog.setAlwaysOnTop(true);
                dialog.toFront();
                dialog.setAlwaysOnTop(false);

                long hwnd = Plaf.getHWND(dialog);
                if (hwnd != 0) {
                    Transaction transaction = new Transaction();
                    transaction.appendByte(53);
                    transaction.appendString(Long.toString(hwnd));
                    phantom.sendTransaction(transaction);
                }
            });
        }

        dialog.invalidate();
        dialog.pack();

        // Blocks until the modal dialog closes.
        dialog.setVisible(true);
        dialog.dispose();

        Object selectedValue = pane.getValue();

        // With options, the result is the index of the first equal option; for example, with
        // {"Save","Discard"}, choosing Discard gives 1. Without options, an Integer value is
        // returned as is, and anything else gives -1.
        if (selectedValue != null) {
            if (options != null) {
                int len = options.length;
                for (int counter = 0; counter < len; counter++) {
                    if (options[counter].equals(selectedValue))
                        return counter;
                }
            } else if (selectedValue instanceof Integer) {
                return (Integer) selectedValue;
            }
        }
        return -1;
    }
}
