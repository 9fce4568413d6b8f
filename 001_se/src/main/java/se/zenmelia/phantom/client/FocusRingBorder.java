package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * A focus-aware border. This border paints nothing unless the component or
 * one of the components inside it has the keyboard focus. Then a rounded ring
 * is painted around the component.
 */
class FocusRingBorder implements Border {
  /**
   * The shapes are shared by all instances and reused on every paint, so painting must stay on one
   * thread, as Swing painting does.
   */
  private static final RoundRectangle2D roundRect =
      new RoundRectangle2D.Float();
  private static final Area clipArea = new Area();
  private static Color focusColor = new Color(115, 164, 209);

  private final float innerArc;
  private final float outerArc;

  FocusRingBorder() {
    outerArc = 0.0f;
    innerArc = 0.0f;
  }

  /**
   * True if the component or some component in the component hierarchy has the
   * keyboard focus.
   */
  private boolean hasFocusWithin(Component comp) {
    boolean withinFocus;

    // A focused container counts without checking its children; otherwise every descendant is
    // searched, depth first.
    if (comp.isFocusOwner()) {
      withinFocus = true;
    } else if (comp instanceof Container) {
      withinFocus = false;
      for (Component child : ((Container) comp).getComponents()) {
        if (hasFocusWithin(child)) {
          withinFocus = true;
          break;
        }
      }
    } else {
      withinFocus = false;
    }
    return withinFocus;
  }

  @Override
  public void paintBorder(final Component comp, final Graphics g, final int x, final int y, final int width, final int height) {
    if (!hasFocusWithin(comp)) {
      return;
    }

    final Graphics2D g2d = (Graphics2D) g;

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setColor(focusColor);
    // The outer ring is inset by 0.6 on each side so the antialiased edge stays inside the border
    // area.
    roundRect.setRoundRect(
      x + 0.6,
      y + 0.6,
      width - 1.2,
      height -1.2,
      outerArc, outerArc);

    clipArea.reset();
    clipArea.add(new Area(roundRect));

    // Subtracting a shape inset by 2 leaves a ring about 1.4 pixels wide; for width 100 the outer
    // shape is 98.8 wide and the inner one 96.
    roundRect.setRoundRect(x + 2, y + 2, width - 4, height - 4, innerArc, innerArc);
    clipArea.subtract(new Area(roundRect));
    g2d.fill(clipArea);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    // Left and right get 3 pixels and top and bottom 2, so the ring of 2 fits with room to spare
    // horizontally.
    return new Insets(2, 3, 2, 3);
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }
}
