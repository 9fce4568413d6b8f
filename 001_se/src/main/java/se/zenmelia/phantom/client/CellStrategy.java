package se.zenmelia.phantom.client;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * Subclasses paint one chart type; init is called before prepare, and both come before any paint
 * or mouse call.
 */
abstract class CellStrategy {
  GraphSeriesStyle column;
  GraphLabels valueSpec;
  CellComponent owner;
  GraphSeriesData items[];
  GraphChartSettings textSpec;

  /**
   * A method for initializing the basic members of the cell rendering
   * strategy instances.
   *
   * @param owner The owning component instance
   * @param column The column definition instance
   * @param textSpec The cell's text specifications
   * @param valueSpec The cell's value specifications
   */
  final void init(CellComponent owner,
                  GraphSeriesStyle column,
                  GraphChartSettings textSpec,
                  GraphLabels valueSpec) {
    this.owner = owner;
    this.column = column;
    this.textSpec = textSpec;
    this.valueSpec = valueSpec;
    // The series come from the text settings, so they change only when init is called again.
    items = textSpec.series;
  }

  /**
   * Runs once after init; by default it does nothing.
   */
  void prepare() {
  }

  abstract void paintCell(Graphics g, int x, int y, int w, int h);

  String getTooltip(MouseEvent e) {
    return null;
  }

  void handleMouse(MouseEvent e) {
  }
}
