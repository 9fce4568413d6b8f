/*
 * Windows button UI that paints text with the baseline shifted to FontManager's ascent.
 * Rollover-enabled buttons with text keep the superclass paint, but for its duration they carry an
 * "html" client property view whose paint draws the text through this UI. Other buttons are laid
 * out by LabelLayoutUtil and painted step by step here. Selected buttons get a translucent white
 * wash with the icon repainted on top.
 */
package se.zenmelia.phantom.client;

import com.sun.java.swing.plaf.windows.WindowsButtonUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

public class PButtonUIWindows extends WindowsButtonUI {

    private final FontManager fontManager;
    /**
     * Preferred size reported by htmlView, set just before each rollover paint.
     */
    private int textWidth;
    private int textHeight;
    /**
     * Button and UI being painted, read by htmlView.paint while the superclass paint runs.
     */
    private PButtonUIWindows currentButtonUI;
    private AbstractButton currentButton;

    /**
     * BasicButtonUI sizes and draws text through the view in the button's "html" client property
     * when one is set. This view therefore lets the superclass paint the rollover background while
     * the text itself goes through paintText.
     */
    private final View htmlView = new View(null) {
        public float getPreferredSpan(int axis) {
            return axis == View.X_AXIS? textWidth : textHeight;
        }
        public Shape modelToView(int pos, Shape shape, Position.Bias bias) {
            return null;
        }
        public void paint(Graphics g, Shape shape) {
            FontMetrics fontMetrics;
            String text;

            Rectangle textRect = (Rectangle)shape;
            fontMetrics = g.getFontMetrics();
            text = currentButton.getText();
            // Shifts the baseline by the difference between FontManager's ascent and the font's
            // own. For ascents of 14 and 12, the text moves down 2 pixels.
            textRect.y += fontManager.getFontAscent(fontMetrics) - fontMetrics.getAscent();
            currentButtonUI.paintText(g, currentButton, textRect, text);
        }
        public int viewToModel(float x, float y, Shape shape, Position.Bias[] biasReturn) {
            return 0;
        }
    };

    /**
     * Scratch rectangles shared by every instance, so paint calls must not run at the same time.
     */
    private static final Rectangle
        contentRect = new Rectangle(),
        textRect = new Rectangle(),
        iconRect = new Rectangle();

    protected PButtonUIWindows(FontManager fontManager) {
        this.fontManager = fontManager;
    }

    public void paint(Graphics g, JComponent c) {

        boolean
            antiAliasing,
            selected;
        AbstractButton
            b;
        ButtonModel
            model;
        Icon
            icon;
        String
            text;
        Font
            font;
        FontMetrics
            fontMetrics;

        // Enables text anti-aliasing and keeps the returned value, which is passed back to Plaf at
        // the end.
        antiAliasing = Plaf.setTextAntiAlias(g, true);

        b = (AbstractButton)c;
        model = b.getModel();
        icon = b.getIcon();
        // When Plaf.isWindowsXPLF() is true, the highlight below is not drawn.
        selected = b.isSelected() && !Plaf.isWindowsXPLF();
        text = b.getText();
        // Empty text is treated as no text, so no text-icon gap is reserved and no text is
        // painted.
        if(text != null && text.length() == 0) {
            text = null;
        }

        font = c.getFont();
        g.setFont(font);
        fontMetrics = g.getFontMetrics();

        if(b.isRolloverEnabled()) {

            if(text == null) {
                super.paint(g, c);
            } else {
                textWidth = Plaf.getFontMetrics(c, font).stringWidth(text);
                textHeight = fontManager.getFontHeight(fontMetrics);
                this.currentButtonUI = this;
                this.currentButton = b;
                // The property is set only around super.paint and cleared right after, so the view
                // is never left on the button.
                b.putClientProperty("html", htmlView);
                super.paint(g, c);
                b.putClientProperty("html", null);
            }

        } else {

            Insets insets = c.getInsets();
            contentRect.x = insets.left;
            contentRect.y = insets.top;
            contentRect.width = b.getWidth() - (insets.right + contentRect.x);
            contentRect.height = b.getHeight() - (insets.bottom + contentRect.y);
    
            textRect.x = textRect.y = textRect.width = textRect.height = 0;
            iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;

            if(icon != null) {
                // An icon with no width is dropped from layout and painting.
                if(icon.getIconWidth() <= 0) {
                    icon = null;
                }
            }
    
            // Fills iconRect and textRect inside contentRect and returns the text that is painted
            // below.
            text = LabelLayoutUtil.layoutLabel(
                    false,
                    fontManager,
                    fontMetrics,
                    text, 
                    icon, 
                    b.getVerticalAlignment(), 
                    b.getHorizontalAlignment(),
                    b.getVerticalTextPosition(), 
                    b.getHorizontalTextPosition(), 
                    contentRect, 
                    iconRect, 
                    textRect, 
                    text == null? 0 : getDefaultTextIconGap(b));
    
            clearTextShiftOffset();
    
            if (model.isArmed() && model.isPressed()) {
                paintButtonPressed(g,b);
            }
    
            if (icon != null) {
                paintIcon(g, c, iconRect); 
            }
    
            if (text != null) {
                textRect.y += fontManager.getFontAscent(fontMetrics) - fontMetrics.getAscent();
                paintText(g, c, textRect, text);
            }
    
            if (b.isFocusPainted() && b.hasFocus()) {
                paintFocus(g, b, contentRect, textRect, iconRect);
            }
        }
        if(selected) {

            Color c2 = g.getColor();
            // Alpha 0xE0 makes the white nearly opaque. Starting at 2 with width and height
            // reduced by 3 leaves two pixels uncovered at the top and left, and one at the right
            // and bottom.
            g.setColor(new Color(0xE0FFFFFF, true));
            g.fillRect(2,2,b.getWidth()-3,b.getHeight()-3);
            g.setColor(c2);

            // Repaint the icon on top of the translucent highlight
            if(icon != null) {
                // The rollover path did not lay out iconRect in this call, so the layout is redone
                // here before the icon is repainted.
                if(b.isRolloverEnabled()) {
                    Insets insets = c.getInsets();
                    contentRect.setBounds(insets.left, insets.top,
                            b.getWidth() - (insets.left + insets.right),
                            b.getHeight() - (insets.top + insets.bottom));
                    textRect.setBounds(0, 0, 0, 0);
                    iconRect.setBounds(0, 0, 0, 0);
                    LabelLayoutUtil.layoutLabel(
                            false,
                            fontManager,
                            fontMetrics,
                            text,
                            icon,
                            b.getVerticalAlignment(),
                            b.getHorizontalAlignment(),
                            b.getVerticalTextPosition(),
                            b.getHorizontalTextPosition(),
                            contentRect,
                            iconRect,
                            textRect,
                            text == null? 0 : getDefaultTextIconGap(b));
                }
                paintIcon(g, c, iconRect);
            }
        }

        Plaf.setTextAntiAlias(g, antiAliasing);
    }

}
