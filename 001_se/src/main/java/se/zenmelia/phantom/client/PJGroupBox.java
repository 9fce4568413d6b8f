/*
 * Paints a titled group frame by hand on a JComponent. Flags choose between a single etched border
 * with the caption set into its top line and a separate header strip above a body frame. They also
 * place the caption at the left, right or center. The caption is drawn with its mnemonic
 * underlined, and with an offset white copy when the component is disabled.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Painting group box.
 */
public class PJGroupBox extends JComponent
    {

    private int flags;
    private int colorIndex;
    private String text;
    private int mnemonicIndex;

    public PJGroupBox(FontManager fontManager, int flags, int colorIndex, String text, int mnemonicIndex)
        {
        this.flags = flags;
        this.colorIndex = colorIndex;
        this.text = text;
        this.mnemonicIndex = mnemonicIndex;
        setFont(fontManager.DEFAULT);
        }

    @Override
    public boolean isFocusTraversable()
        {
        return false;
        }

    void setTextAndMnemonic(String text, int mnemonicIndex)
        {
        this.text = text;
        this.mnemonicIndex = mnemonicIndex;
        repaint();
        }

    public String getText()
        {
        return text;
        }

    @Override
    public void paint(Graphics g)
        {
        // Antialiasing is switched on for the caption, and the saved setting is restored at the
        // end.
        boolean savedAA = Plaf.setTextAntiAlias(g, true);
        final String text = this.text;
        Font font = this.getFont();
        g.setFont(font);
        FontMetrics fm = getFontMetrics(font);
        int w = 0;
        int h = 0;
        // Without text, w and h stay 0, so the frame top sits at y 0 and no gap is cut.
        final boolean hasText = text != null && !text.isEmpty();
        if(hasText)
            {
            Rectangle2D r = fm.getStringBounds(text, g);
            w = (int)Math.ceil(r.getWidth());
            h = (int)Math.ceil(r.getHeight());
            }
        // em is half the width of 'O', rounded up; iy is the caption baseline.
        int em = (fm.charWidth('O') + 1) / 2;
        int iy = fm.getLeading() + fm.getAscent();
        int W = getWidth();
        int H = getHeight();
        g.setColor(getBackground());
        g.fillRect(0, 0, W, H);
        Color shadow = ColorMapper.createColor(22);
        Color highlight = ColorMapper.createColor(24);
        final int ix;
        // Caption x for W 200, w 50 and em 4: right alignment gives 142, centering gives 75, and
        // the default gives 7.
        if((flags & 2) != 0) // caption at the right
            ix = W - 1 - w - em - 3;
        else if((flags & 4) != 0)
            ix = (W - w) / 2;
        else
            ix = 3 + em; // unless centrating, always start with half a char's indent
        // draw frame sides, remove text crossing line
        if((flags & 1) == 0)
            {
            int iuh = h / 2; // this will actually cause an odd number to have bottom closest to text
            g.setColor(shadow);
            // Two rectangles offset by one pixel, first in shadow and then in the frame color
            // (colorIndex when positive, else highlight), start at half the caption height so the
            // top line runs through the text. The fill below erases that line behind the caption.
            g.drawRect(1, iuh + 1, W - 2, H - iuh - 2);
            g.setColor(colorIndex > 0 ? ColorMapper.createColor(colorIndex) : highlight);
            g.drawRect(0, iuh, W - 2, H - iuh - 2);
            g.setColor(getBackground());
            g.fillRect(ix - 1, 0, w + 2, h);
            }
        else
            {
            // draw header frame and body frame
            iy ++; // add 1px
            // The header strip is h + 1 pixels high, with shadow on the top and left and highlight
            // on the right and bottom, and is filled with colorIndex when positive. The body frame
            // below uses the colors the other way round.
            int x1 = 0;
            int x2 = W - 1;
            int y1 = 0;
            int y2 = h + 1;
            g.setColor(shadow);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x1, y1 + 1, x1, y2);
            g.setColor(highlight);
            g.drawLine(x2, y1 + 1, x2, y2);
            g.drawLine(x1 + 1, y2, x2 - 1, y2);
            if(colorIndex > 0) // draw header box
                {
                g.setColor(ColorMapper.createColor(colorIndex));
                g.fillRect(1, 1, x2 - 1, y2 - 1);
                }
            y1 = y2 + 1;
            y2 = H - 1;
            g.setColor(highlight);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x1, y1 + 1, x1, y2);
            g.setColor(shadow);
            g.drawLine(x2, y1 + 1, x2, y2);
            g.drawLine(x1 + 1, y2, x2 - 1, y2);
            }
        // draw text
        g.setColor(getForeground());
        if (hasText)
            {
            if(!isEnabled()) // disabled, draw white offset copy first
                {
                g.setColor(Color.white);
                Plaf.drawStringUnderlineCharAt(g, text, mnemonicIndex, ix + 1, iy + 1);
                // The main copy is then drawn in the highlight color instead of the foreground.
                g.setColor(ColorMapper.createColor(24));
                }
            Plaf.drawStringUnderlineCharAt(g, text, mnemonicIndex, ix, iy);
            }
        Plaf.setTextAntiAlias(g, savedAA);
        }

    }
