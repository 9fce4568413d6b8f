/*
 * Paints a button by laying out its icon and text itself, then drawing the pressed look, icon,
 * text and focus as the Metal UI does. The text is moved so that its baseline follows the font
 * manager's ascent rather than the font's own. Anti-aliasing is on while painting, and the earlier
 * hint is put back at the end.
 */
package se.zenmelia.phantom.client;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalButtonUI;

// Button UI that lays out text and icon itself and places the text by the font manager's ascent
class PhantomButtonUI extends MetalButtonUI {
  private final FontManager mFontManager;
  /**
   * These scratch rectangles are static, so every instance shares them, and each paint resets them
   * before use.
   */
  private static final Rectangle viewRect = new Rectangle();
  private static final Rectangle textRect = new Rectangle();
  private static final Rectangle iconRect = new Rectangle();

  PhantomButtonUI(FontManager fontManager) {
    mFontManager = fontManager;
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    AbstractButton b = (AbstractButton)c;
    ButtonModel model = b.getModel();

    Insets i = c.getInsets();
    viewRect.x = i.left;
    viewRect.y = i.top;
    // The view area is the button inside its insets. For example, a width of 100 with left and
    // right insets of 3 gives x = 3 and width = 94.
    viewRect.width = b.getWidth() - (i.right + viewRect.x);
    viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

    textRect.x = textRect.y = textRect.width = textRect.height = 0;
    iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;

    g.setFont(c.getFont());
    boolean newHint = Plaf.setTextAntiAlias(g, true);
    FontMetrics fontMetrics = g.getFontMetrics();
    // An empty text is treated as no text
    String text = PJButton.getText2(b);
    if (text != null && text.length() == 0) text = null;

    Icon icon = b.getIcon();
    if (icon != null && icon.getIconWidth() <= 0) icon = null;

    // With no text the gap is 0, so an icon alone is not pushed aside by an unused gap.
    String clippedText = LabelLayoutUtil.layoutLabel(false,this.mFontManager, fontMetrics, text, icon, b.getVerticalAlignment(),
        b.getHorizontalAlignment(), b.getVerticalTextPosition(), b.getHorizontalTextPosition(), viewRect,
        iconRect, textRect, text == null ? 0 : this.getDefaultTextIconGap(b));
    clearTextShiftOffset();
    if(model.isArmed() && model.isPressed()) paintButtonPressed(g,b);
    if (icon != null)
      paintIcon(g,c,iconRect);
    if(clippedText != null) {
      // If the manager's ascent is 14 and the metrics give 12, the text moves down 2 pixels.
      textRect.y += this.mFontManager.getFontAscent(fontMetrics) - fontMetrics.getAscent();
      paintText(g,c,textRect,clippedText);
    }
    if (b.isFocusPainted() && b.hasFocus()) {
      paintFocus(g,b,viewRect,textRect,iconRect);
    }
    // Puts back the hint returned by the earlier call.
    Plaf.setTextAntiAlias(g, newHint);
  }
}
