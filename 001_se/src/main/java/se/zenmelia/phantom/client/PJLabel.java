/*
 * A JLabel painted through a FontAwareLabelUI built from the given FontManager, which always
 * reports itself as opaque.
 */
package se.zenmelia.phantom.client;

import javax.swing.JLabel;

public class PJLabel extends JLabel
    {

    public PJLabel(FontManager fontManager)
        {
        this(fontManager, "");
        }

    public PJLabel(FontManager fontManager, String text)
        {
        super(text);
        setUI(new FontAwareLabelUI(fontManager));
        }

    @Override
    public boolean isOpaque()
        {
        return true;
        }

    }
