/*
 * A Swing list box control that is built from a server transaction stream, changed by numbered
 * update commands, and reports the user's selection and edited cells back in outgoing
 * transactions. create reads the list settings in a fixed order and then hands the same stream to
 * each Column, which reads its own record and then one record per Cell, so the order of reads must
 * match the stream exactly. update2 reads command bytes until 255 and applies each one to the
 * columns and to the PJListBox view. The event methods fireAction, fireContextEvent,
 * notifyUserEvent, openList, fireCloseEvent and sendSelection set eventPending, and onEvent writes
 * a reply only while that flag is set and ignoreEvents is clear. insertLine sets insertPending,
 * which makes the next onEvent send every cell instead of only the edited ones.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Vector;

import se.zenmelia.phantom.common.Transaction;

/**
 * Keeps the list-wide settings read in create and one Column per column, and mirrors every cell so
 * it can be rewritten from updates and written back to the server.
 */
public class CListBox extends PControl implements FieldCheck {
  /** Controls events. Ignore user events when setting listbox selection from a panel event. */
  private boolean ignoreEvents;
  /** Set while the listbox is being created. */
  private boolean creating;

  /** Visual caption */
  String caption;

  /** Panel event sent by the context event, or -1. */
  private int contextEventId;
  /** Panel event sent for action 10, or -1. */
  private int firstEventId;
  /** Panel event sent for action 11, or -1. */
  private int secondEventId;

  /** Number of columns */
  private int columnCount;
  /** Header height, read in eighths of the default font height and then converted to pixels. **/
  private int headerHeight;
  /** Default header color index. */
  private int headerColorIndex;
  /**
   * Taken from headerColorIndex through toColor, so it is null when that index is 0 or less; used
   * as the header background and the header divider color.
   */
  private Color gridColor;
  /** Default body color index. */
  private int bodyColorIndex;
  /**
   * Taken from bodyColorIndex; the first fallback for a cell that arrives with no background
   * color.
   */
  private Color rowColor;
  /** Font index of the cells, 0 for the default font. **/
  private int fontIndex2;
  /**
   * Cell font resolved from fontIndex2 by toFont.
   */
  private Font font;
  /** Font index of the headers, 0 for the default font. **/
  private int headerFontIndex;
  /**
   * Header font resolved from headerFontIndex by toFont.
   */
  private Font headerFont;

  /** Panel update count. */
  private int updateCount;
  /** Listbox 'look and feel' flags. **/
  private int flags;
  /** Extra listbox flags. */
  private int extraFlags;
  /** Current line count. */
  private int lineCount;

  /** List of columns. **/
  private Vector<Column> columns = new Vector<Column>();

  /**
   * View that draws the list and keeps the selection; this class forwards settings and commands to
   * it.
   */
  private PJListBox listBox;
  /** Set when a line was inserted here; the next event then sends all cells. */
  private boolean insertPending;

  /** Last selection sent, used to check if the selection changed. */
  private Vector<Integer> selectedIndexes;
  /** Set when an event of this listbox is pending. */
  private boolean eventPending;

  /**
   * Supplies fonts, font heights and ratio scaling; set first in create because toFont and the
   * column width code use it.
   */
  private FontManager fontManager;
  /**
   * Fallback font for index 0 when there is no panel.
   */
  private Font defaultFont;

  /**
   * Fallback for the header divider and column header backgrounds when gridColor is null.
   */
  private Color headerBackground;
  /**
   * Last fallback for cell backgrounds, used after rowColor.
   */
  private Color bodyBackground;

  /**
   * Lets openList and fireCloseEvent send one open or close event per change of state.
   */
  private boolean listOpen;

  @Override
  public void create(PPanel panel, int barIndex, Container container, Transaction t, int listIndex) {
    SessionManager sessionManager = panel.getSessionManager();

    int headerBg = sessionManager.getListHeaderBackground();
    int bodyBg = sessionManager.getListBodyBackground();

    create(
      FontManager.getInstance(),
      panel,
      barIndex,
      container,
      t,
      listIndex,
      null,
      headerBg != -1 ? new Color(headerBg) : null,
      bodyBg != -1 ? new Color(bodyBg) : null,
      1.0d);
  }

  /**
   * Creates a new listbox.
   *
   * @param fontManager The font manager.
   * @param panel The phantom panel, or null.
   * @param barIndex Passed on to the control creation.
   * @param container The swing container.
   * @param t The according transaction object.
   * @param listIndex Passed on to the control creation.
   * @param defaultFont The default font, or null.
   * @param headerBackground The header background color, or null.
   * @param bodyBackground The body background color, or null.
   * @param scale The scale passed to the list box.
   */
  public void create(
    FontManager fontManager,
    PPanel panel,
    int barIndex,
    Container container,
    Transaction t,
    int listIndex,
    Font defaultFont,
    Color headerBackground,
    Color bodyBackground,
    double scale) {

    // These must be set before anything is read, because toFont and the Column constructor read
    // them during creation.
    this.fontManager = fontManager;
    this.defaultFont = defaultFont;
    this.headerBackground = headerBackground;
    this.bodyBackground = bodyBackground;

    // While this is set, sendSelection returns at once and openList ignores reinit calls made by
    // the view during setup.
    creating = true;
    // Without a panel there is no control setup, no event listener, and the selection and focus
    // block further down is not read from the stream.
    if (panel != null) {
      super.create(panel, barIndex, container, t, listIndex);
      // The listbox has no marking mode.
      this.setMarkingAllowed(false);
    }
    // Each read has a fixed type and order; changing one shifts every later field, including the
    // column and cell records.
    caption = t.readString();
    contextEventId = t.readShort();
    firstEventId = t.readShort();
    secondEventId = t.readShort();

    columnCount = t.readByte();
    headerHeight = t.readShort();
    headerColorIndex = t.readByte();
    bodyColorIndex = t.readByte();
    fontIndex2 = t.readUShort();
    headerFontIndex = t.readUShort();
    updateCount = t.readUShort();
    flags = t.readUShort();
    extraFlags = t.readByte();
    lineCount = t.readUShort();

    // Fonts are resolved only after their indexes are read; index 0 falls back to the container or
    // default font.
    font = toFont(fontIndex2);
    headerFont = toFont(headerFontIndex);

    // Map certain parameters
    rowColor = toColor(bodyColorIndex);
    gridColor = toColor(headerColorIndex);

    // Calculate headerHeight given default font.
    int defaultFontHeight = fontManager.getFontHeight(Plaf.getFontMetrics(fontManager.DEFAULT));
    // Converts eighths of the default font height to pixels with integer division, e.g. 24 eighths
    // with a 16 pixel font gives 24 * 16 / 8 = 48.
    headerHeight = (headerHeight * defaultFontHeight) / 8;
    insertPending = false;

    // The view must exist before the columns are read, because each Column adds itself to it.
    listBox = new PJListBox(fontManager, scale);

    if (panel != null) {
      initComponent(listBox);
    }

    listBox.setFont(font);
    listBox.setLineSpacing(fontManager.getFontHeightOffset(fontIndex2));
    listBox.setOwner(this);
    listBox.setRowCount(lineCount);
    listBox.setHeaderHeight(computeHeaderHeight(defaultFontHeight));
    // Bit 0x0001 works inverted: when set it turns selection off, while each other bit turns its
    // feature on.
    listBox.setSelectionEnabled((flags & 0x0001) == 0);
    listBox.setSelectionLocked((flags & 0x0002) != 0);
    listBox.setVerticalScrollVisible((flags & 0x0004) != 0);
    listBox.setHorizontalScrollVisible((flags & 0x0008) != 0);
    listBox.setColumnScrollEnabled((flags & 0x0010) != 0);
    listBox.setGridLinesVisible((flags & 0x0020) != 0);
    listBox.setArrowsVisible((flags & 0x0040) != 0);
    listBox.setScrollAtTop((flags & 0x0080) != 0);

    listBox.setBorderEnabled((flags & 0x0200) != 0);
    // These three two-bit fields switch their feature on for any nonzero value; the loop below
    // shifts the same bits out as style codes.
    listBox.setLayoutPending((flags & 0x0C00) != 0);
    listBox.setHeaderLineEnabled((flags & 0x3000) != 0);
    listBox.setColumnDividersEnabled((flags & 0xC000) != 0);

    // Bit 0x02 of extraFlags is not mapped here; computeHeaderHeight and Column use it to choose
    // the header style.
    listBox.setColumnsResizable((extraFlags & 0x01) != 0);
    listBox.setPageKeysInverted((extraFlags & 0x08) != 0);
    listBox.setEnterKeyHandled((extraFlags & 0x10) != 0);
    listBox.setFillColumnWidth((extraFlags & 0x04) != 0);
    listBox.setRowWrapEnabled((extraFlags & 0x20) != 0);
    listBox.setAutoSelectNext((extraFlags & 0x40) != 0);
    listBox.setRejectWhenEmpty((extraFlags & 0x80) != 0);

    // Every Column reads its record from t in turn; passing columnCount - 1 marks the final one as
    // last, and dividers go only between columns, so 4 columns get 3 of each.
    for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
      columns.addElement(new Column(columnIndex, columnCount - 1, t, listBox));
      if (columnIndex < columnCount - 1) {
        listBox.addColumnDivider((flags >> 14) & 0x03);
        // Falls back to headerBackground when gridColor is null, and may still be null.
        Color headerDividerColor = gridColor;
        if (headerDividerColor == null) {
          headerDividerColor = headerBackground;
        }
        listBox.addHeaderDivider((flags >> 10) & 0x03, headerDividerColor);
      }
    }
    // One header line is added after all the columns.
    listBox.addHeaderLine((flags >> 12) & 0x03);

    if (panel != null) {
      // The listbox listens to its view only when one of internal flags 1, 2 or 4 is set.
      if (hasInternalFlag(1) || hasInternalFlag(2) || hasInternalFlag(4)) {
        listBox.setEventListener(this);
      }

      // A count and then one byte per row: 1 selects that row and any other value deselects it.
      int count = t.readShort();
      int selectedIndex = 0;
      for (int i = 0; i < count; i++) {
        if (t.readByte() == 1) {
          listBox.setRowSelected(i, true);
          selectedIndex++;
        } else {
          listBox.setRowSelected(i, false);
        }
      }

      // With no row selected, cell focus is restored instead.
      if (selectedIndex == 0) {
        listBox.restoreCellFocus();
      }

      // Focus row comes as a byte and focus column as a short.
      int focusRowIndex = t.readByte();
      int focusColumnIndex = t.readShort();
      listBox.focusCell(focusRowIndex, focusColumnIndex);
      listBox.setBounds(bounds.x, bounds.y, bounds.cx, bounds.cy);
    }

    // Each column gets computeWidth plus columnGap * (ratioX - 1), because l keeps the untruncated
    // widths: with ratioX 1.5 and widths 60 and 90, the first gets 61.5 and the second 91.5,
    // stored as 61 and 91.
    if (fontManager.isRatioScaling()) {
      double ratioX = fontManager.getRatioX();
      if (ratioX != 1.0d) {
        double w = 0;
        double l = 0;
        int columnGap = 3;
        for (Column column : columns) {
          w += column.computeWidth() / ratioX + columnGap;
          double width = w * ratioX - l - columnGap;
          // This replaces the stream value and reaches the view through refreshCells below, since
          // getVisualWidth returns pixelWidth under ratio scaling.
          column.pixelWidth = (int) width;
          l += width + columnGap;
        }
      }
    }

    listBox.invalidate();

    // Cleared before refreshCells so that callbacks from the relayout are handled normally.
    creating = false;
    refreshCells();
  }

  public Font getHeaderFont() {
    return headerFont;
  }

  public PJListBox getListBox() {
    return listBox;
  }

  /**
   * Returns 0 for no header; otherwise the larger of the header font height and the scaled header
   * height.
   */
  private int computeHeaderHeight(int defaultFontHeight) {
    if (headerHeight == 0) {
      return 0;
    }
    FontMetrics headerFontMetrics = listBox.getFontMetrics(headerFont);
    int headerFontHeight = fontManager.getFontHeight(headerFontMetrics);
    int calculatedHeaderHeight = Math.max(headerFontHeight, (int) (headerHeight * fontManager.getRatioY()));
    // With extraFlags 0x02 the height is cut down to a whole number of eighths of the default font
    // height and kept at least 6 above the header font height, e.g. 45 with a 16 pixel font gives
    // 360 / 16 = 22, then 352 / 8 = 44.
    if ((extraFlags & 0x02) != 0) {
      calculatedHeaderHeight *= 8;
      calculatedHeaderHeight /= defaultFontHeight;
      calculatedHeaderHeight *= defaultFontHeight;
      calculatedHeaderHeight /= 8;
      if (calculatedHeaderHeight < (headerFontHeight + 6)) {
        calculatedHeaderHeight = headerFontHeight + 6;
      }
    }
    return calculatedHeaderHeight;
  }

  /** Start the update handling. */
  @Override
  void update2(Transaction t) {
    super.update2(t);

    updateCount = t.readUShort();
    int cmd;

    for (cmd = t.readByte(); cmd != 255; cmd = t.readByte()) {
      switch (cmd) {
        case 8: // LBM_CLEARALL 0x08
          // Clears all cells and sets lineCount to 0, so the LBM_CHANGE code that follows treats
          // any nonzero count as changed.
          clearAll();
          // Falls through to reload the lines.
        case 0: // LBM_CHANGE
          // A changed count makes every column rebuild its cells from the stream; an equal count
          // rewrites the existing cells in place. The row count is set only after the columns are
          // rebuilt.
          int c = t.readUShort();
          boolean lineCountChanged = c != lineCount;
          if (lineCountChanged) {
            lineCount = c;
            int size = columns.size();
            for (int i = 0; i < size; i++) {
              columns.elementAt(i).updateCells(t, true);
            }
            listBox.setRowCount(lineCount);
          } else {
            int size = columns.size();
            for (int i = 0; i < size; i++) {
              columns.elementAt(i).updateCells(t, false);
            }
          }
          // Same selection block layout as in create.
          c = t.readShort();
          int selected = 0;
          for (int i = 0; i < c; i++) {
            if (t.readByte() == 1) {
              listBox.setRowSelected(i, true);
              selected++;
            } else {
              listBox.setRowSelected(i, false);
            }
          }
          // With nothing selected focus is restored, and a changed line count also scrolls back to
          // the top.
          if (selected == 0) {
            listBox.restoreCellFocus();
            if (lineCountChanged && listBox.verticalScroll != null) {
              listBox.verticalScroll.setScrollValue(0);
            }
          }
          // Sorting is applied again after every change to cell data.
          listBox.reapplySortOrder();
          c = t.readByte();
          int c2 = t.readShort();
          if (lineCountChanged) {
            listBox.focusCell(c, c2);
          } else {
            // Same line count: the list box is flagged as updating while the focus moves.
            listBox.setSelectionLocked(true);
            listBox.focusCell(c, c2);
            listBox.setSelectionLocked(false);
          }
          // Listeners are told once, after the whole change is applied.
          listBox.getSelectionModel().notifyListeners();
          break;
        case 1: // LBM_UPDATECELL
          // Row index; each column then reads one cell record for that row, in column order.
          c = t.readUShort();
          int size = columns.size();
          for (int i = 0; i < size; i++) {
            columns.elementAt(i).updateCell(t, c);
          }
          listBox.reapplySortOrder();
          break;
        case 2: // LBM_INSERTLINE
          // Every column gets a blank cell at row c, which is then filled from the stream; a
          // failing column is logged and the rest still run.
          lineCount++;
          c = t.readUShort();
          size = columns.size();
          for (int i = 0; i < size; i++) {
            Column column = columns.elementAt(i);
            try {
              column.insertCell(c);
              column.updateCell(t, c);
            } catch (Exception e) {
              getPhantomApplet().logInternalProgramError("Listbox insert line", e);
            }
          }
          listBox.setRowCount(lineCount);
          listBox.reapplySortOrder();
          break;
        case 3: // LBM_DELETELINE
          // The row count drops first; if the deleted row was selected and was the last one, the
          // new last row is selected, e.g. deleting selected row 4 of 5 selects row 3, and the
          // selection is then sent.
          lineCount--;
          listBox.setRowCount(lineCount);
          c = t.readUShort();
          size = columns.size();
          for (int i = 0; i < size; i++) {
            try {
              columns.elementAt(i).deleteCell(c);
            } catch (Exception e) {
              getPhantomApplet().logInternalProgramError("Listbox delete line", e);
            }
          }
          if (listBox.getSelectionModel().isSelected(c)) {
            if (c >= lineCount) {
              listBox.setRowSelected(lineCount - 1, true);
            }
            listBox.sendSelection(true, true);
          }
          listBox.reapplySortOrder();
          // An empty list has its selection reset.
          if (lineCount == 0) {
            listBox.resetSelection();
          }
          listBox.getSelectionModel().notifyListeners();
          break;
        case 4: // LBM_SELECT
          // Selects or deselects one row without telling the selection listeners.
          c = t.readUShort();
          listBox.setRowSelected(c, true);
          break;
        case 5: // LBM_DESELECT
          c = t.readUShort();
          listBox.setRowSelected(c, false);
          break;
        case 6: // LBM_UPDATETITLE 0x06
          // Each column reads one title string; updateTitle needs the header label, which exists
          // only when headerHeight is above 0.
          size = columns.size();
          for (int i = 0; i < size; i++) {
            columns.elementAt(i).updateTitle(t);
          }
          break;
        case 17: // LBM_SYNCHRONIZE 0x11
          // Moves the focus to the given row and column and tells the listeners.
          c = t.readByte();
          c2 = t.readShort();
          listBox.focusCell(c, c2);
          listBox.getSelectionModel().notifyListeners();
          break;

      }
    }

    // Any local insert is dropped after a server update, so the next onEvent sends only edited
    // cells.
    insertPending = false;
    listBox.invalidate();
    listBox.validate();
    listBox.insertLine();
  }

  @Override
  public String getText(Rectangle region) {
    StringBuilder builder = new StringBuilder();
    ListBoxInfo listBoxInfo = listBox.getListBoxInfo();

    ListBoxInfo.ListBoxInfoColumn firstColumn = listBoxInfo.columns.get(0);
    int rowCount = firstColumn.cells.size();

    if (firstColumn.header != null) {
      boolean hasText = false;
      for (ListBoxInfo.ListBoxInfoColumn column : listBoxInfo.columns) {
        if (hasText) {
          builder.append('\t');
        }
        builder.append(column.header.text);
        hasText = true;
      }
      builder.append("\r\n");
    }

    for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
      boolean hasText = false;
      for (ListBoxInfo.ListBoxInfoColumn column : listBoxInfo.columns) {
        if (hasText) {
          builder.append('\t');
        }
        builder.append(column.getCellText(rowIndex));
        hasText = true;
      }
      builder.append("\r\n");
    }

    return builder.toString();
  }

  @Override
  protected void showPopupMenu(PopupMenuController controller, Component component, int x, int y, int triggerX, int triggerY) {
    // Passes the focused column index in place of triggerY.
    super.showPopupMenu(controller, component, x, y, triggerX, listBox.getFocusedColumnIndex());
  }

  /**
   * Looks at the row at index lineCount and returns true if any column in row focus mode
   * (specialCase 0x10) has a selectable cell there.
   */
  boolean isCurrentLineSelected() {
    for (int columnIndex = columnCount - 1; columnIndex >= 0; columnIndex--) {
      Column column = columns.elementAt(columnIndex);
      if (column.isLineSelectable(lineCount)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds a row locally: lineCount grows, insertPending makes the next onEvent send all cells, and
   * each column rebinds its cell at the new last row if one exists. Failures are dropped.
   */
  void insertLine() {
    lineCount++;
    insertPending = true;
    for (int rowIndex = columnCount - 1; rowIndex >= 0; rowIndex--) {
      Column column = columns.elementAt(rowIndex);
      try {
        column.resetCell(lineCount -  1);
        listBox.setRowCount(lineCount);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Index 0 or less gives null, which callers take as a sign to use a fallback color.
   */
  private Color toColor(int index) {
    return index > 0 ? ColorMapper.createColor(index) : null;
  }

  /**
   * Index 0 uses the panel container's font, or defaultFont when there is no panel.
   */
  private Font toFont(int index) {
    return index != 0 ? fontManager.getFont(index) : (panel != null ? panel.getContainer().getFont() : defaultFont);
  }

  @Override
  void onEvent(Transaction transaction, AEvent event) {
    if (ignoreEvents || !eventPending) {
      return;
    }

    eventPending = false;

    transaction.appendShort(getIndex());
    transaction.appendUShort(updateCount);

    int size;
    Vector selectedIndexes = listBox.getSelectionModel().getSelectedRows();
    boolean select = false;
    // The selection is sent when selection is enabled and nothing was sent before, or the size or
    // any element differs; e.g. [1, 3] after [1] writes 2, 1, 3, and otherwise -1 is written.
    if (listBox.isSelectionEnabled()) {
      if (this.selectedIndexes == null) {
        select = true;
      } else {
        size = selectedIndexes.size();
        if (size == this.selectedIndexes.size()) {
          for (int i = 0; i < size; i++) {
            if (selectedIndexes.elementAt(i) != this.selectedIndexes.elementAt(i)) {
              select = true;
              break;
            }
          }
        } else {
          select = true;
        }
      }
    }

    if (select == true) {
      transaction.appendShort(selectedIndexes.size());
      size = selectedIndexes.size();
      for (int i = 0; i < size; i++) {
        transaction.appendShort(((Integer)selectedIndexes.elementAt(i)).intValue());
      }
      // Remembered so that the next call can tell whether the selection changed.
      this.selectedIndexes = selectedIndexes;
    } else {
      transaction.appendShort(-1);
    }

    // Cell data is sent only in cell focus mode; otherwise only the -1 terminator is written.
    if (listBox.isCellFocusMode()) {
      int columnSize = columns.size();
      int flag;
      if (insertPending) {
        // Action 0 is a full dump: the line count, then each column's index and one text per row.
        flag = 0;
        transaction.appendUShort(flag);
        transaction.appendUShort(lineCount);

        for (int i = 0; i < columnSize; i++) {
          Column column = columns.elementAt(i);
          column.writeCells(transaction, lineCount, flag);
        }
        transaction.appendShort(-1);
      } else {
        // Action 16 writes only edited cells, each as column, row and text.
        flag = 16;
        transaction.appendUShort(flag);
        for (int i = 0; i < columnSize; i++) {
          Column column = columns.elementAt(i);
          column.writeCells(transaction, lineCount, flag);
        }
        transaction.appendShort(-1);
      }
    } else {
      transaction.appendShort(-1);
    }
    // Cleared so that a later event sends only edited cells again.
    insertPending = false;
  }

  /**
   * Actions 10 and 11 become panel events when their ids are set; any other case sends a control
   * event carrying the action id. eventPending is set first so that the reply gets written.
   */
  void fireAction(int actionId) {
    PPanel panel = getPPanel();

    eventPending = true;
    if (actionId == 10 && firstEventId != -1) {
      AEvent.sendPanelEvent(panel, firstEventId);
    } else if (actionId == 11 && secondEventId != -1) {
      AEvent.sendPanelEvent(panel, secondEventId);
    } else {
      AEvent.sendControlEvent(this, 0, actionId);
    }
  }

  /**
   * Does nothing when no context event is configured (-1).
   */
  void fireContextEvent() {
    if (contextEventId != -1) {
      eventPending = true;
      AEvent.sendPanelEvent(getPPanel(), contextEventId);
    }
  }

  @Override
  public void notifyUserEvent(int flags) {
    if (flags == 1) {
      eventPending = true;
      AEvent.sendControlEvent(this, 1, 1);
    }
  }

  /**
   * Ignored during creation. The selection is stored as already sent, so a later onEvent writes -1
   * for it unless it changes again.
   */
  void sendSelection(Transaction transaction, Vector<Integer> selectedIndexes) {
    if (creating) {
      return;
    }
    eventPending = true;
    this.selectedIndexes = selectedIndexes;
    // Held only while issueEvent runs, so any onEvent call made during it writes nothing.
    ignoreEvents = true;

    AEvent event = AEvent.createControlEvent(this, 0, 1);
    if (event != null) {
      event.transaction = transaction;
      event.issueEvent();
    }
    ignoreEvents = false;
  }

  @Override
  public boolean isDeFocusAllowed(KeyEvent keyEvent, PControl newFocusControl) {
    if (keyEvent == null) {
      return true;
    }
    if (listBox.isCellFocusMode()) {
      return listBox.handleFocusKey(keyEvent);
    }
    return true;
  }

  /**
   * Resets the selection and empties each column's cells and view; the view's row count is left
   * for the next command to set.
   */
  private void clearAll() {
    listBox.resetSelection();
    for (int columnIndex = columnCount - 1; columnIndex >= 0; columnIndex--) {
      Column column = columns.elementAt(columnIndex);
      column.clearCells();
    }
    lineCount = 0;
  }

  /**
   * Recomputes each column's width and lays out its cells again.
   */
  private void refreshCells() {
    for (int columnIndex = columnCount - 1; columnIndex >= 0; columnIndex--) {
      Column column = columns.elementAt(columnIndex);
      column.relayout();
    }
  }

  @Override
  boolean isKeyConsumed(KeyEvent keyEvent) {
    if (keyEvent != null) {
      listBox.moveFocusAndRefresh(keyEvent.isShiftDown(), true, keyEvent.getKeyChar() == '\t');
    } else {
      listBox.moveFocusAndRefresh(false, false, false);
    }
    return true;
  }

  /**
   * Sends close event 4, 3 only when the list is open.
   */
  void fireCloseEvent() {
    if (listOpen) {
      eventPending = true;
      listOpen = false;
      AEvent.sendControlEvent(this, 4, 3);
    }
  }

  void open() {
    openList(false);
  }

  /**
   * A reinit call made during creation is ignored; otherwise the view is recorded as the most
   * recent focus and open event 2, 2 is sent once until the list is closed.
   */
  void openList(boolean reinit) {
    if (creating) {
      if (reinit) {
        return;
      }
    }

    panel.setMostRecentFocus(listBox);
    if (!listOpen) {
      eventPending = true;
      listOpen = true;
      AEvent.sendControlEvent(this, 2, 2);
    }
  }

  @Override
  void onSelect(int flags) {
    switch (flags) {
      case 0:
      case 1:
        listBox.getSelectionModel().clearSelection();
        break;
    }
  }

  @Override
  boolean handleEvent(PanelFieldListener panelFieldListener) {
    if (listBox.isSelectionEnabled()) {
      panelFieldListener.setComponentEnabled(listBox.addStateListener(panelFieldListener));
      return true;
    }
    return false;
  }

  /** One column of the list box with its header and cells. */
  private class Column {

    /**
     * Position of this column, written in cell update records.
     */
    private int index;
    private boolean isLast;

    private PJListBox.PJListBoxColumn listColumn;

    // Header label.
    private PJListBox.CellLabel header;
    // Cell wrapper.
    private Vector<Cell> cells = new Vector<Cell>();

    private String title;
    private Color foreground;
    private Color background;
    private Color foregroundTextColor;
    private Color backgroundTextColor;
    /**
     * Used as the width in characters and the view's maximum length, and taken as the maximum
     * length of inserted cells.
     */
    private int charWidth;
    /**
     * Stream value, replaced in create when ratio scaling is on and ratioX is not 1.
     */
    private int pixelWidth;
    private int padding;
    /**
     * Bits 0x03 header alignment, 0x0C cell alignment, 0x10 row focus mode, 0x20 caret at start,
     * 0x40 select all on focus, 0x80 editable.
     */
    private int specialCase;
    private int cellCount;
    /**
     * Passed to setPopupMenuIndex, not used as a width.
     */
    private int minWidth;

    private Column(int columnIndex, int columnCount, Transaction transaction, PJListBox listBox) {
      index = columnIndex;

      // Two fields are read and dropped to keep the stream aligned.
      transaction.readString();
      transaction.readUShort();

      // Column title.
      title = transaction.readString();

      // Column header and cell text colors
      int colorIndex;
      colorIndex = transaction.readByte();

      // Header text color; null until the header defaults below.
      foreground = toColor(colorIndex);
      foregroundTextColor = toColor(transaction.readByte());
      backgroundTextColor = toColor(transaction.readByte());
      if (backgroundTextColor == null) { // Implicit default color.
        backgroundTextColor = rowColor;
        if (backgroundTextColor == null) {
          backgroundTextColor = bodyBackground;
        }
      }

      charWidth = transaction.readUShort();
      pixelWidth = transaction.readShort();
      padding = transaction.readUShort();
      specialCase = transaction.readUShort();
      cellCount = transaction.readShort();
      minWidth = transaction.readShort();

      // Header background.
      background = gridColor;
      // The caller passes the last index, so this is true only for the final column.
      if (columnIndex == columnCount) {
        isLast = true;
      } else {
        isLast = false;
      }

      listColumn = listBox.addColumn(columnIndex, isLast);
      listColumn.setFont(font);
      // Cell alignment comes from bits 2 and 3, header alignment from bits 0 and 1.
      listColumn.setAlignment((int) ((specialCase >> 2) & 0x03));
      listColumn.setBackground(backgroundTextColor);
      listColumn.updatePanelSize(measureCharWidth());
      listColumn.setVisualWidth(getVisualWidth());
      listColumn.setMaxLength(charWidth);
      listColumn.setMinWidth(padding);

      // A header label exists only when the converted header height is above 0; missing colors get
      // fixed defaults whose choice depends on extraFlags 0x02.
      if (headerHeight > 0) {
        header = listColumn.addHeaderLabel(headerHeight, columnIndex, (extraFlags & 0x02) != 0, isLast);
        if (foreground == null) {
          if ((extraFlags & 0x02) != 0) {
            foreground = ColorMapper.createColor(1);
          } else {
            foreground = ColorMapper.createColor(17);
          }
        }
        header.setForeground(foreground);

        if (background == null) {
          if ((extraFlags & 0x02) != 0) {
            background = ColorMapper.createColor(29);
          } else {
            // Without 0x02 and with no headerBackground, the background stays null.
            if (headerBackground != null) {
              background = headerBackground;
            }
          }
        }
        header.setBackground(background);
        header.setAlignment((int) (specialCase & 0x03));
        header.setFont(headerFont);
        header.setText(title);
      }
      boolean isRowFocusMode = false;
      if ((specialCase & 0x10) != 0) {
        isRowFocusMode = true;
      }
      // The mode is set list-wide by each column in turn, so the last column's bit decides.
      listBox.setCellFocusMode(isRowFocusMode);
      listColumn.setSelectable(isRowFocusMode);
      listColumn.setCaretAtStart((specialCase & 0x20) != 0);
      listColumn.setSelectAllOnFocus((specialCase & 0x40) != 0);
      // Covers both the cells in this record and the list's line count.
      listColumn.setRowCount(Math.max(cellCount, lineCount));
      listColumn.setEditable((specialCase & 0x80) != 0);
      listColumn.setPopupMenuIndex(minWidth);

      // Create cell wrappers.
      for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
        // Each Cell reads its own record from the stream, in row order.
        cells.addElement(new Cell(cellIndex, transaction, this, true));
      }
    }

    /**
     * A new line count clears the view and builds every cell from the stream; otherwise each
     * record updates the cell at its index.
     */
    private void updateCells(Transaction transaction, boolean newLineCount) {
      // Line count.
      cellCount = transaction.readShort();
      if (newLineCount) {
        listColumn.clearAllCells();
        cells = new Vector<Cell>();
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
          cells.addElement(new Cell(cellIndex, transaction, this, true));
        }
      } else {
        // Only update.
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
          updateCell(transaction, cellIndex);
        }
      }
    }

    /**
     * An index outside the cells still reads the four bytes and the string, so the stream stays
     * aligned.
     */
    private void updateCell(Transaction transaction, int index) {
      if (index < 0 || index >= cells.size()) {
        // Skip the cell data in the update stream.
        transaction.readByte();
        transaction.readByte();
        transaction.readByte();
        transaction.readByte();
        transaction.readString();
        return;
      }
      Cell cell = cells.elementAt(index);
      cell.readUpdate(transaction);
    }

    /**
     * Recomputes the width before emptying the cells and the view.
     */
    private void clearCells() {
      listColumn.updatePanelSize(measureCharWidth());
      listColumn.setColumnWidth(getVisualWidth(), true);

      listColumn.clearAllCells();
      cells.removeAllElements();
      cellCount = 0;
    }

    private void relayout() {
      listColumn.updatePanelSize(measureCharWidth());
      listColumn.setColumnWidth(getVisualWidth(), true);

      for (Cell cell : cells) {
        cell.layout();
      }
    }

    /**
     * Average lowercase width of the cell font times ratioX, truncated, e.g. 7 * 1.25 = 8.75 gives
     * 8.
     */
    private int measureCharWidth() {
      int widthToFit = fontManager.getLowerCaseAverageCharWidth(listColumn.getFontMetrics(font));
      return (int) (widthToFit * fontManager.getRatioX());
    }

    /**
     * A positive pixelWidth counts quarters of the default font's average char width (40 and 7
     * give 70); otherwise charWidth characters of the cell font (10 and 7 give 70).
     */
    private int computeWidth() {
      int r;
      if (pixelWidth > 0) {
        r = (pixelWidth * (fontManager.getLowerCaseAverageCharWidth(listColumn.getFontMetrics(fontManager.DEFAULT)))) / 4;
      } else {
        r = fontManager.getLowerCaseAverageCharWidth(listColumn.getFontMetrics(font)) * charWidth;
      }
      return r;
    }

    /**
     * Under active ratio scaling, the width computed in create is used.
     */
    private int getVisualWidth() {
      if (fontManager.isRatioScaling() && fontManager.getRatioX() != 1.0d) {
        return pixelWidth;
      } else {
        return computeWidth();
      }
    }

    /**
     * Insert a new cell.
     */
    private void insertCell(int index) throws Exception {
      try {
        int size = cells.size();
        cells.insertElementAt(new Cell(index, null, this, false), index);
        // Update child cell index.
        if (index < size) {
          Cell cell;
          size = cells.size();
          for (int i = index + 1; i < size; i++) {
            cell = cells.elementAt(i);
            cell.setIndex(i);
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new Exception("Listbox exception! Insert line number > max lines.");
      }
    }

    /**
     * Delete a cell.
     */
    private void deleteCell(int index) throws Exception {
      try {
        cells.removeElementAt(index);
        // Update child cell index.
        if (index < cells.size()) {
          Cell cell;
          int size = cells.size();
          for (int i = index; i < size; i++) {
            cell = cells.elementAt(i);
            cell.setIndex(i);
          }
        }
        listColumn.removeCell(index);
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new Exception("Listbox exception! Delete line number > max lines.");
      }
    }

    /**
     * Needs the header label, which exists only when headerHeight is above 0.
     */
    private void updateTitle(Transaction transaction) {
      // Column header title.
      String headerTitle = transaction.readString();
      header.setText(headerTitle);
      header.validate();
    }

    /**
     * Action 0 writes the column index and one text per line, with an empty string for rows past
     * the cells; any other action writes only edited cells. Hidden cells write nothing in either
     * case.
     */
    private void writeCells(Transaction transaction, int lineCount, int action) {
      int size = cells.size();
      if (action == 0) {
        transaction.appendShort(index);
        for (int rowIndex = 0; rowIndex < lineCount; rowIndex++) {
          if (rowIndex < size) {
            Cell cell = cells.elementAt(rowIndex);
            cell.writeUpdate(transaction, action, 0);
          } else {
            transaction.appendString("");
          }
        }
      } else {
        for (int animalIndex = 0; animalIndex < lineCount; animalIndex++) {
          if (animalIndex < size) {
            Cell cell = cells.elementAt(animalIndex);
            cell.writeUpdate(transaction, action, index);
          }
        }
      }
    }

    /**
     * True only in row focus mode and for an existing cell that is selectable.
     */
    private boolean isLineSelectable(int row) {
      if (row < cells.size() && (specialCase & 0x0010) != 0) { // Row focus mode.
        Cell cell = cells.elementAt(row);
        if (cell != null) {
          return cell.isSelectable();
        }
      }
      return false;
    }

    /**
     * Rebinds an existing cell to a new view; an index past the end does nothing.
     */
    private void resetCell(int index) {
      if (index < cells.size()) {
        Cell cell = cells.elementAt(index);
        if (cell != null) {
          cell.rebind();
        }
      }
    }

    /** One cell of a column and its view. */
    private class Cell {

      private int index;
      private Color foreground;
      private Color background;
      private int align;
      private int flags;
      private String text;

      /**
       * Null while the cell is hidden.
       */
      private PJListBox.PJListBoxColumn.CellView cell;
      private boolean hidden;

      /**
       * With a transaction, reads the same five fields that updateCell skips: foreground,
       * background, align, flags and text; without one, the cell starts blank.
       */
      private Cell(int index, Transaction transaction, Column column, boolean useTransaction) {
        this.index = index;
        PJListBox.PJListBoxColumn listColumn = column.listColumn;
        if (useTransaction) {
          foreground = toColor(transaction.readByte());
          background = toColor(transaction.readByte());
          if (background == null) { // Implicit default color.
            background = rowColor;
            if (background == null) {
              background = bodyBackground;
            }
          }
          align = transaction.readByte();
          flags = transaction.readByte();
          text = transaction.readString();
        } else {
          // The column's charWidth becomes the maximum length of the new cell.
          this.align = column.charWidth;
          this.flags = 0;
          this.text = "";
        }
        // Flag 4 marks an inactive cell, which gets no view.
        if ((flags & 4) == 4) {
          hidden = true;
        } else {
          hidden = false;
          cell = listColumn.addCell(index);
          // A null foreground falls back to the column's text color.
          cell.setForeground(foreground == null ? Column.this.foregroundTextColor : foreground);
          cell.setBackground(background);
          cell.setMaxLength(align);
          cell.setReadOnly((flags & 2) != 0);
          cell.setFont(font);
          cell.setText(text);
        }
      }

      /**
       * The hidden state set at construction is kept; a null background falls back to rowColor
       * only.
       */
      private void readUpdate(Transaction transaction) {
        // Read color index to be able to change cell color.
        foreground = toColor(transaction.readByte());
        background = toColor(transaction.readByte());
        align = transaction.readByte();
        flags = transaction.readByte();
        text = transaction.readString();

        if (!hidden) {
          // Update GUI wrapper.
          cell.setForeground(foreground == null ? Column.this.foregroundTextColor : foreground);
          cell.setBackground(
            background == null
              ? rowColor
              : background);
          cell.setReadOnly((flags & 2) != 0);
          cell.setMaxLength(align);
          cell.setText(text);
        }
      }

      private void setIndex(int index) {
        this.index = index;
      }

      /**
       * Hidden cells have no view and are skipped.
       */
      private void layout() {
        if (cell != null) {
          cell.doLayout();
        }
      }

      /**
       * Hidden cells write nothing, so a full dump writes no text for them.
       */
      private void writeUpdate(Transaction transaction, int action, int columnIndex) {
        if (!hidden) {
          if (action == 0) {
            // Write the cell text.
            transaction.appendString(cell.getText());
            // Reset dirty flag.
            cell.clearEditingFlag();
          } else {
            // Only edited cells are written, and each is marked clean after writing.
            if (cell.isEditing()) {
              transaction.appendShort(columnIndex);
              transaction.appendShort(index);
              transaction.appendString(cell.getText());
              cell.clearEditingFlag();
            }
          }
        }
      }

      /**
       * Read-only flag 2 makes a cell unselectable.
       */
      private boolean isSelectable() {
        return ((flags & 2) == 0);
      }

      /**
       * Shows the cell again with a new view at its current index, using the stored colors, flags
       * and text.
       */
      private void rebind() {
        hidden = false;
        cell = listColumn.addCell(index);
        cell.setForeground(foreground == null ? Column.this.foregroundTextColor : foreground);
        cell.setBackground(background);
        cell.setMaxLength(align);
        cell.setReadOnly((flags & 2) != 0);
        cell.setFont(font);
        cell.setText(text);
      }
    }
  }
}
