/*
 * Holds one label string with its font, palette color and mode, then wraps, measures and paints
 * it. In horizontal mode layout must run before measureHeight, which reads the wrapped lines.
 * Paint draws at the origin and width stored by the last layout.
 */
package se.zenmelia.phantom.client;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

class TextBlock {
  private final Font font;
  private final FontMetrics metrics;
  private final int lineHeight;
  private final String text;
  private final int colorIndex;
  private final int mode; // 2 draws the text vertically, one character per line
  private int originX;
  private int originY;
  private int wrapWidth;
  private String lines[]; // The wrapped lines

  TextBlock(final String text,
            final int fontId,
            final int colorIndex,
            final int mode) {
    this.font =
      FontManager.getInstance().getBGFont(fontId);
    metrics = Plaf.getFontMetrics(font);
    lineHeight = FontManager.getInstance().getFontHeight(metrics);
    this.colorIndex = colorIndex;
    this.mode = mode;
    this.text = text;
  }

  void layout(int x, int y, int w) {
    originX = x;
    originY = y;
    wrapWidth = w;
    PJMuLineLabel label = new PJMuLineLabel(text);
    label.setFont(font);
    lines = label.getLineStrings(w);
  }

  int measureHeight() {
    // Empty text measures zero before any layout, so the lines array is never read for it.
    if (text.length() == 0) {
      return 0;
    }

    if (mode == 2) {
      // Vertical mode stacks one character per line. For example, a 5-character text with 14-pixel
      // lines measures 70, whatever the wrap width.
      return text.length() * lineHeight;
    } else {
      return lines.length * lineHeight;
    }
  }

  void paint(Graphics g) {
    CellComponent.applyColor(colorIndex, g);
    g.setFont(font);
    int x0;
    int y0;

    x0 = originX;
    // Adding the ascent turns the top edge into the first baseline, so the glyphs start at
    // originY.
    y0 = originY + FontManager.getInstance().getFontAscent(metrics);

    if (mode == 2) {
      for (int idx = 0, j = text.length(); idx < j; y0 += lineHeight, ++idx) {
        String s = text.substring(idx, idx + 1);
        // Each character is centred within wrapWidth, so a narrow glyph gets a larger offset.
        int adjust = (wrapWidth - metrics.stringWidth(s)) / 2;
        Plaf.drawString(g, s, x0 + adjust, y0);
      }
    } else {
      int i = 0;
      // If paint runs before any layout, the whole text becomes one unwrapped line.
      if (lines == null) {
        lines = new String[]{
          text
        };
      }
      while (i < lines.length) {
        // And here we center the line as well
        int adjust = (wrapWidth - metrics.stringWidth(lines[i])) / 2;
        Plaf.drawString(g, lines[i], x0 + adjust, y0);
        ++i;
        y0 += lineHeight;
      }
    }
  }

  int getMaxCharWidth() {
    return metrics.getMaxAdvance();
  }

  boolean hasText() {
    return text.length() > 0;
  }
}
