package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A small internal component whose only function is to paint a graph box:
 * its title, axis labels and the chart itself.
 */
class CellComponent extends JComponent {
  private final PPanel panel; // The parent panel instance
  private boolean needsLayout = true;
  final GraphControl control; // The graph settings
  MenuRenderer header; // The mark/menu symbol renderer
  TextBlock secondaryText; // Vertical axis label
  TextBlock primaryText; // Horizontal axis label
  TextBlock titleText; // The chart title
  final int charWidth;
  CellStrategy style;

  CellComponent(final GraphControl control,
                final PPanel panel,
                final GraphSeriesStyle seriesStyle,
                final GraphDecoration decoration,
                final GraphChartSettings textSpec,
                final GraphLabels valueSpec) {
    this.control = control;
    this.panel = panel;
    charWidth = panel.getAverageCharWidth();
    // Mouse events are enabled so processEvent receives clicks without any listener being added.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    build(seriesStyle, decoration, textSpec, valueSpec);
  }

  void rebuild(final GraphSeriesStyle column,
               final GraphDecoration flags,
               final GraphChartSettings textSpec,
               final GraphLabels valueSpec) {
    build(column, flags, textSpec, valueSpec);
  }


  void invalidateLayout() {
    needsLayout = true;
    repaint();
  }

  @Override
  public boolean isFocusTraversable() {
    return false; /* Never give this component the focus */
  }

  private void build(final GraphSeriesStyle column,
                     final GraphDecoration flags,
                     final GraphChartSettings tText,
                     final GraphLabels valText) {
    // A type outside 1, 2, 3, 5 and 6 leaves style unchanged, and with no earlier style init
    // throws.
    final int graphType = column.type;

    header = new MenuRenderer(this, control, flags);
    titleText = new TextBlock(column.fontName, column.color, column.fontSize, 1);

    // Prepare a strategy instance for spacing and painting
    switch (graphType) {
      case 1:
        style = new HorizontalBarChart();
        break;

      case 2:
        style = new BarChartPainter();
        break;

      case 3:
        style = new LinePainter();
        break;

      case 5:
        style = new PieChartPainter();
        break;

      case 6:
        style = new XYPlotPainter();
        break;
    }

    // Set up layout handlers for the text parts of the graph box; mode 2
    // draws the text vertically
    switch (graphType) {
    case 2:
    case 3:
    case 6:
        primaryText = new TextBlock(valText.title, valText.flags, valText.chartIndex, 1);
        secondaryText = new TextBlock(tText.title, tText.flags, tText.kind, 2);
        break;

    case 1:
        primaryText = new TextBlock(tText.title, tText.flags, tText.kind, 1);
        secondaryText = new TextBlock(valText.title, valText.flags, valText.chartIndex, 2);
        break;
    }

    style.init(this, column, tText, valText);
    style.prepare();
    // Layout is cleared only after the strategy is ready, so tooltips and painting wait for a
    // complete build.
    needsLayout = false; // No more layout than this will be needed
  }

  @Override
  public String getToolTipText(MouseEvent e) {
    return needsLayout || (style == null) ? null : style.getTooltip(e);
  }

  /**
   * Paints the content of the graph box inside a fixed margin of 20 pixels.
   *
   * @param g The graphics context to render into
   * @param width The total width of the graph box
   * @param height The total height of the graph box
   */
  void paintWithin(final Graphics g, final int width, final int height) {
    // Locks on the control so painting never sees the graph settings half changed.
    synchronized (control) {
      paintContent(g, 20, 20, width - 40, height - 40);
    }
  }

  /**
   * Fills the component's bounds with the background color, draws the outer
   * and inner borders if they are enabled and then calls paintContent to do
   * the rest of the work.
   */
  @Override
  public void paintComponent(final Graphics g) {
    synchronized (control) {
      int x = 0;
      int y = 0;
      int h;
      int w;
      final int b = control.chartVariant;

      // Variants 16 and 99 take the parent's background; other values are palette indexes.
      if ((b != 16) && (b != 99)) {
        applyColor(b, g);
      } else {
        g.setColor(getParent().getBackground());
      }

      w = getWidth();
      h = getHeight();
      g.fillRect(0, 0, w, h);

      // Draw outer and inner border.
      if (control.seriesStyle.underline) {
        g.setColor(Color.gray); // Outer border
        // The outer border is 1 pixel up and left of the inner one; content then begins 2 pixels
        // in and is 4 smaller.
        g.drawRect(x, y, w - 2, h - 2);

        g.setColor(Color.white); // Inner border
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        w -= 4;
        h -= 4;
        y = x += 2;
      }
      paintContent(g, x, y, w, h);
    }
  }

  /**
   * Paints the content of the cell for both
   * {@link CellComponent#paintComponent(Graphics)} and
   * {@link CellComponent#paintWithin(Graphics, int, int)}. Determines where
   * the marking symbol, axis labels and so on should be rendered and
   * dispatches this information to their respective handler instances.
   */
  private void paintContent(final Graphics g, final int x, final int y, final int w, final int h) {
    int marginX;
    int marginY;
    int titleW; // Title label's dimension
    int headerW;
    int chartY; // The chart itself
    int chartW;
    int chartH;
    int w_secondary;
    int titleY; // The vertical label

    // Unless we're in a state that prohibits painting don't do anything.
    if (needsLayout || (style == null) || (control.chartSettings.series.length == 0)) {
      return;
    }

    marginX = marginY = control.seriesStyle.pattern;

    // The pattern value is used as the margin on both sides, so 5 removes 10 from width and
    // height.
    chartW = w - (marginX << 1);
    chartH = h - (marginY << 1);
    chartW = Math.max(0, chartW);
    chartH = Math.max(0, chartH);

    // A preferred width greater than zero will produce the header.
    headerW = header.getPreferredWidth();
    // The header takes 8 pixels beyond its width; zero width means no header and no space.
    titleW = (headerW > 0) ? headerW + 8 : 0;

    // A marked header sits on the left and pushes the content right; otherwise it sits at the
    // right edge of the chart area.
    if (header.isMarked()) {
      header.setPosition(x + marginX + 2, y + marginY);
      marginX += titleW;
    } else {
      header.setPosition(x + marginX + chartW - headerW - 2, y + marginY);
    }
    chartW = chartW - titleW;
    chartW = Math.max(0, chartW);

    titleText.layout(x + marginX, y + marginY, chartW);
    // titleW is reused here to hold the title height.
    titleW = titleText.measureHeight();
    chartY = y + marginY + titleW;
    chartH -= titleW;
    chartH = Math.max(0, chartH);
    header.paint(g);
    titleText.paint(g);

    if (control.seriesStyle.type != 5 /* chart_type_pie */) {
      if (primaryText.hasText()) {
        // The primary label is laid out first only to learn its height, and laid out again at its
        // final place below the chart.
        primaryText.layout(0, 0, chartW);
        chartH -= primaryText.measureHeight();
        chartH = Math.max(0, chartH);
      }

      if (secondaryText.hasText()) {
        // The vertical label column is twice the widest character wide.
        w_secondary = secondaryText.getMaxCharWidth() * 2;
        titleY = chartY + Math.max(0, (chartH - secondaryText.measureHeight()) / 2);

        secondaryText.layout(x + marginX, titleY, w_secondary);
        secondaryText.paint(g);
        marginX += w_secondary;
        chartW -= w_secondary;
        chartW = Math.max(0, chartW);
      }

      if (primaryText.hasText()) {
        primaryText.layout(x + marginX, chartY + chartH, chartW);
        primaryText.paint(g);
      }
    }
    style.paintCell(g, x + marginX, chartY, chartW, chartH);
  }


  static void applyColor(final int paletteIndex, final Graphics graphics) {
    Color color;

    color = colorFor(paletteIndex);
    if (color != null) {
      graphics.setColor(color);
    }
  }

  static Color colorFor(final int paletteIndex) {
    Color color = null;

    switch (paletteIndex) {
    case 0:
        color = Color.red;
        break;

    case 1:
        color = Color.green;
        break;

    case 2:
        color = Color.yellow;
        break;

    case 3:
        color = Color.blue;
        break;

    case 4:
        color = new Color(255, 0, 255);
        break;

    case 5:
        color = Color.cyan;
        break;

    case 6:
        color = Color.black;
        break;

    case 7:
        color = Color.lightGray;
        break;

    case 8:
        color = new Color(0, 0, 128);
        break;

    case 9:
        color = new Color(128, 0, 0);
        break;

    case 10:
        color = new Color(0, 128, 0);
        break;

    case 11:
        color = new Color(128, 128, 0);
        break;

    case 12:
        color = new Color(128, 0, 128);
        break;

    case 13:
        color = new Color(128, 128, 128);
        break;

    case 14:
        color = new Color(0, 128, 128);
        break;

    case 15:
        color = Color.white;
        break;
    }
    return color;
  }

  Color colorOrDefault(final int index) {
    Color col;

    col = CellComponent.colorFor(index);
    if (col == null) {
      col = getParent().getBackground();
    }
    return col;
  }

  @Override
  protected void processEvent(final AWTEvent event) {
    final CellStrategy strategy;

    strategy = style;
    // Only clicks without the middle or right button reach the strategy, and all events still go
    // to the superclass.
    if (event.getID() == MouseEvent.MOUSE_CLICKED) {
      if ((event instanceof MouseEvent) && (strategy != null)) {
        final MouseEvent e = (MouseEvent) event;

        if ((e.getModifiers() & (MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK)) == 0) {
          synchronized (control) {
            strategy.handleMouse((MouseEvent) event);
          }
        }
      }
    }
    super.processEvent(event);
  }

  /*
   * Color handling, we start at zero and step until we reach the last color
   * index. Then we return to zero and once again step forward. However, when
   * yellow is not permitted we never return index two, representing the
   * color yellow, since that color is hard to see on a light background.
   */
  static int nextColorIndex(final int index,
                            final boolean yellowPermitted) {
    int nextIndex;

    nextIndex = index + 1;
    // Indexes run from 0 to 14; 15 is white and is never produced.
    if (nextIndex >= 15) {
      nextIndex = 0;
    } else if (!yellowPermitted && (nextIndex == 2)) { // I.e. yellow
      nextIndex = 3; /* blue */
    }

    return nextIndex;
  }

  static int nextIndex(final int index) {
    int nextIndex;

    nextIndex = index + 1;
    if (nextIndex >= 15) {
      nextIndex = 0;
    } else if (nextIndex == 6) {
      nextIndex = 7; /* skip black */
    }

    return nextIndex;
  }
}
