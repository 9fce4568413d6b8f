/*
 * Shows one colour swatch. Each transaction carries the colour as a decimal string, which becomes
 * the background of an opaque label that fills the window.
 */
package zenterix;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;

import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.common.Transaction;

public class RCONSOLE_LISTHEADERCOLOR extends PJUserWindow {
    private JLabel colorLabel = new JLabel();
    
    public RCONSOLE_LISTHEADERCOLOR(CUserWindow userWindow, byte[] settings) {
        super(userWindow, settings);
    }

    @Override
    public void create(Transaction p_transaction) {
        // A JLabel paints its background only when opaque.
        colorLabel.setOpaque(true);
        update(p_transaction);
        setLayout(new BorderLayout());
        add("Center", colorLabel);
    }
    
    @Override
    public void update(Transaction p_transaction) {
        // For example, "16711680" is 0xFF0000, which is red. Color(int) ignores the top byte, so
        // the result is always fully opaque. A non-numeric string throws NumberFormatException.
        int colorRGB = Integer.parseInt(p_transaction.readString());
        colorLabel.setBackground(new Color(colorRGB));
    }
}
