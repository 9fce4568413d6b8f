/*
 * Replaces a text component's caret with a wider one that keeps the old blink rate. It paints the
 * default caret, then fills a bar of the chosen width starting one pixel to the right of the dot's
 * position.
 */
package se.zenmelia.phantom.client;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

// This class will install a wide caret on a text field.
class WideCaret extends DefaultCaret {
  private static int caretWidth;
  
  private WideCaret(JTextComponent c) {
    // The width is 3 when effective scaling is above 2, otherwise 2. It is set once and used by
    // every later caret.
    if( caretWidth == 0 ) caretWidth = Plaf.getEffectiveScaling() > 2 ? 3 : 2;
    width = caretWidth;
    setBlinkRate(c.getCaret().getBlinkRate());
    c.setCaret(this);
  }
  
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (isVisible()) {
      try {
        JTextComponent c = getComponent();
        g.setColor(c.getCaretColor());
        Rectangle r = c.getUI().modelToView(c, getDot());
        g.fillRect(r.x + 1, r.y, caretWidth, r.height);
      } catch (BadLocationException e) {}
    }
  }

  static void installOn( JTextComponent c ) {
    new WideCaret(c);
  }
}
