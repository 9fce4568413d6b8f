/*
 * Implements a multi-column Swing list box with a sortable, resizable header, in-place cell
 * editing, row selection, a rectangular copy range and drag-out copying. PJListBox lays out a
 * ContentPane whose grid panel holds the columns, header labels, dividers and header line, and the
 * horizontal scroll value shifts that panel; each column moves its own cell panel by the vertical
 * scroll value. FocusController owns the focused row and column, opens and commits CellEditor
 * instances and scrolls rows into view, while SelectionModel holds the selected row indexes and
 * the copy range. Both report to the owning CListBox through sendSelection, which packs focus,
 * selection and edited text into a Transaction. Once sortByColumn has run (sortDirection nonzero),
 * cells keep their model rowIndex while displayRow and the CollationSorter map between model and
 * display order, so navigation and range code convert between the two.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.undo.UndoManager;

import se.zenmelia.phantom.common.Transaction;

/**
 * All inner classes except ScrollBarPanel and TextSegment are non-static and read the fields below
 * directly, so one setter call changes the behaviour of every column, cell and divider at once.
 */
public class PJListBox extends JComponent {

	/**
	 * Receives the style of the most recent addColumnDivider call, whether or not a divider was
	 * created.
	 */
	int dividerColumn;
	/**
	 * sendSelection returns early while this is null; set it with setOwner before user input
	 * reaches the list.
	 */
	CListBox owner;
	/**
	 * Alias of this, used by inner classes where an unqualified name would resolve to one of their
	 * own members.
	 */
	PJListBox self;
	UserEventListener eventListener;
	FocusController focusController;
	SelectionModel selectionModel;
	/**
	 * Maps between model rows and display rows once sortByColumn has run.
	 */
	CollationSorter columnSorter;
	/**
	 * Non-null when a border is wanted; paint draws it by hand and ContentPane.doLayout insets the
	 * content by one pixel, while the Swing border stays null.
	 */
	LineBorder border;
	ContentPane contentPane;
	/**
	 * Columns in index order; getColumn returns element i only when its columnIndex is i, and
	 * getColumnX sums widths in this order.
	 */
	Vector<PJListBoxColumn> columns = new Vector<PJListBoxColumn>();
	boolean layoutPending;
	/**
	 * Header dividers; element i is drawn at the right edge of column i.
	 */
	Vector<HeaderDivider> headerDividers = new Vector<HeaderDivider>();
	boolean columnDividersEnabled;
	/**
	 * getColumnX adds 3 pixels after column i for each i below this vector's size, so the divider
	 * count changes every column position.
	 */
	Vector<ColumnDivider> columnDividers = new Vector<ColumnDivider>();
	boolean headerLineEnabled;
	HeaderLine headerLine;
	/**
	 * Pixel height of the header labels; the cell area starts at headerHeight + headerLineHeight.
	 */
	int headerHeight;
	/**
	 * Set by the HeaderLine constructor to 1 or 3 for styles 1 and 2; it stays 0 without a header
	 * line or when the header had no height at that time.
	 */
	int headerLineHeight;
	/**
	 * Extra pixels added to every row by getRowHeight and between wrapped header lines.
	 */
	int lineSpacing;
	/**
	 * Both bars are created by their set...Visible methods even when hidden, because layout and
	 * scrolling code reads them without a null check.
	 */
	ScrollBarPanel horizontalScroll;
	ScrollBarPanel verticalScroll;
	ScrollBarPanel upArrow;
	ScrollBarPanel downArrow;
	boolean verticalScrollVisible;
	boolean horizontalScrollVisible;
	boolean columnScrollEnabled;
	boolean arrowsVisible;
	/**
	 * When true the vertical bar and the up arrow start at the top edge instead of below the
	 * header.
	 */
	boolean scrollAtTop;
	/**
	 * Without it, keyboard and mouse moves change only the focus, and sendSelection leaves out the
	 * row list.
	 */
	boolean selectionEnabled;
	/**
	 * In locked mode selectRow toggles rows in and out of a multi-row selection; otherwise a new
	 * selection replaces the single selected row.
	 */
	boolean selectionLocked;
	/**
	 * Swaps which of plain and Ctrl+PageUp/PageDown pages through rows and which fires the owner
	 * action.
	 */
	boolean pageKeysInverted;
	boolean gridLinesVisible;
	boolean columnsResizable;
	/**
	 * When false a plain Enter goes to default processing; Ctrl+Enter always moves to the next
	 * editable cell.
	 */
	boolean enterKeyHandled;

	/** New rows may be requested from the owner when moving past the last row */
	boolean rowWrapEnabled;
	/**
	 * Makes addStateListener report false while no row is selected.
	 */
	boolean rejectWhenEmpty;
	/**
	 * Lets the first filling column span the full width even without alignment 1, and changes how
	 * header labels of filling columns are sized.
	 */
	boolean fillColumnWidth;
	Vector<PanelFieldListener> stateListeners = new Vector<PanelFieldListener>();
	/**
	 * Column last sorted by; only meaningful while sortDirection is nonzero.
	 */
	int sortColumn;
	/**
	 * 0 while never sorted; +1 after the first sort of a column and flipped between +1 and -1 by
	 * repeated sorts of the same column, passed to CollationSorter.sortOrder.
	 */
	int sortDirection;
	/**
	 * One-shot flag set before a programmatic focus move: the cell losing focus consumes it
	 * instead of calling clearFocus, and focusCell does not reopen an editor it had to close.
	 */
	boolean suppressFocusAction;
	/**
	 * Set when an editor collapses after a temporary focus loss, so a following focus loss does
	 * not commit it; cleared when an editor expands again on focus gain.
	 */
	boolean editorFocusSuppressed;
	/**
	 * Set once focus is moved by keyboard or click handling; from then on focusCell always counts
	 * as a change and sendSelection reports the real row instead of -1.
	 */
	boolean focusMoved;
	/**
	 * Set when a full auto-tabbing editor dispatches a synthetic Tab; handleTabKey consumes it
	 * once and keeps focus in the list.
	 */
	boolean tabDispatched;
	/**
	 * True until the first paint; editors ignore focus losses before that.
	 */
	boolean initialPaint = true;
	/**
	 * True while a list scroll bar processes a mouse event, during which invalidate does nothing.
	 */
	private boolean mouseOnScrollBar = false;
	/**
	 * Scroll bar thickness after scaling, also used for the arrow buttons and the column scroll
	 * bars.
	 */
	private int verticalScrollWidth;
	private int horizontalScrollHeight;
	/**
	 * Cell whose committed edit has not been sent yet; the next sendSelection sends and clears it.
	 */
	private PJListBoxColumn.CellView editingCell;
	/**
	 * With row wrapping, lets moveDown request a new row in row focus mode too, and makes a press
	 * below the rows start from the row above the press.
	 */
	private boolean autoSelectNext = false;
	/**
	 * While set, activateCell does nothing.
	 */
	boolean focusLocked;
	/**
	 * Supplies ascent and descent for getRowHeight, including its ratio scaling.
	 */
	private final FontManager fontManager;

	/**
	 * Header labels of filling columns are one pixel wider under these two look-and-feels.
	 */
	static boolean isWindowsXpOrNimbus() {
		return Plaf.isWindowsXPLF() || Plaf.isNimbusLF();
	}

	/**
	 * Bar thickness is a fresh JScrollBar's preferred size, plus one pixel on Mac, times scale and
	 * truncated: preferred width 17 with scale 1.5 gives 25.
	 */
	PJListBox(FontManager fontManager, double scale) {
		this.fontManager = fontManager;

		int offset = Plaf.isMacLF() ? 1 : 0;
		verticalScrollWidth = (int)((new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width + offset) * scale);
		horizontalScrollHeight = (int)((new JScrollBar(JScrollBar.HORIZONTAL).getPreferredSize().height + offset) * scale);

		self = this;
		focusController = new FocusController();
		// Enabling the masks delivers focus, key and mouse events to the process methods without
		// registered listeners.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		selectionModel = new SelectionModel(this);
		columnSorter = new CollationSorter();
		// The content pane is the first child; scroll bars and arrow buttons added later lie over
		// it.
		contentPane = new ContentPane();
		add(contentPane);
	}

	/**
	 * @return The listbox column header height
	 */
	public int getHeaderHeight() {
		return headerHeight;
	}

	/**
	 * @return All the dividers on the listbox for specifying column borders
	 */
	public JComponent[] getColumnDividers() {
		// Copies the dividers into a new array, so later additions are not reflected in it.
		JComponent[] dividers = new JComponent[columnDividers.size()];
		for(int i=dividers.length; --i>=0;) {
			dividers[i] = columnDividers.get(i);
		}
		return dividers;
	}

	/**
	 * Adds text to the listbox (one line, splits on horizontal tabs '\t')
	 * @param text The text to add
	 */
	public void addLine(String text) {
		// Adds one cell per column at row index rowCount; tokens fill columns left to right,
		// missing ones become empty and surplus ones are dropped. StringTokenizer treats
		// consecutive tabs as one separator, so "a\t\tb" fills the first two columns with a and b.
		int i = 0;
		PJListBoxColumn.CellView cell;
		// Requires at least one column; elementAt(0) throws on an empty list.
		PJListBoxColumn col = columns.elementAt(0);
		int row = focusController.rowCount;
		StringTokenizer st = new StringTokenizer(text, "\t");
		int j = columns.size();
		while(--j >= 0) {
			col = columns.elementAt(i++);
			cell = col.addCell(row);
			cell.setText(st.hasMoreTokens() ? st.nextToken() : "");
			cell.setForeground(col.getForeground());
			cell.setBackground(col.getBackground());
			cell.setFont(col.getFont());
		}
		// The row count grows only after every column has its cell.
		focusController.rowCount++;
	}

	/**
	 * Starts a copy drag of the range when the press is a bare left-button press (no modifier, no
	 * other button), the window has a focus owner, drag and drop is enabled and a range is active.
	 * The pressed cell must lie inside the range: a range from column 3 row 5 to column 1 row 2
	 * accepts a press at column 2 row 4. Returns true when the drag was exported, so callers
	 * consume the press.
	 */
	private boolean tryStartDrag(MouseEvent e, int cellColumn, int cellRow){
		int buttonsAndModifiers = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK
			| InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
		if(e.getID() == MouseEvent.MOUSE_PRESSED
			&& (e.getModifiersEx() & buttonsAndModifiers) == InputEvent.BUTTON1_DOWN_MASK
			&& Plaf.findFocusOwner(owner.getPPanel().getFrame()) != null
			&& owner.getPhantomApplet().isDragDropEnabled()
			&& selectionModel.rangeActive) {
			int f = Math.min(selectionModel.anchorColumn, selectionModel.endColumn);
			int h = Math.max(selectionModel.anchorColumn, selectionModel.endColumn);
			int s = Math.min(selectionModel.startRow, selectionModel.endRow);
			int t = Math.max(selectionModel.startRow, selectionModel.endRow);
			if(cellColumn < f || cellColumn > h)
				return false;
			// A header press (row -1) can only start a drag when the range's lowest row is
			// negative as well.
			if(cellRow < 0){
				if(s >= 0)
					return false;
			}
			if(cellRow < s || cellRow > t)
				return false;

			// The handler is installed just for this drag and removes itself in exportDone.
			installDragHandler().exportAsDrag(this, e, TransferHandler.COPY);
			return true;
		}

		return false;
	}

	/**
	 * The text is built at press time, so the dragged data is fixed before the drag can change the
	 * selection. Every import method refuses data, so the list never acts as a drop target.
	 */
	private TransferHandler installDragHandler()
	{
		final String text = selectionModel.buildClipboardText();
		TransferHandler th = new TransferHandler()
		{
			@Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors){
				return false;
			}

			@Override
			public boolean canImport(TransferSupport support){
				return false;
			}

			@Override
			public boolean importData(JComponent comp, Transferable t){
				return false;
			}

			@Override
			public boolean importData(TransferSupport support){
				return false;
			}

			@Override
			protected Transferable createTransferable(JComponent c){
				return Plaf.createTransferable(text, null);
			}

			// Clears the range, repaints to drop its inverted highlight and uninstalls the handler
			// when the drag ends.
			@Override
			protected void exportDone(JComponent source, Transferable data, int action){
				selectionModel.resetRange();
				repaint();
				setTransferHandler(null);
			}

			@Override
			public int getSourceActions(JComponent c){
				return TransferHandler.COPY;
			}
		};
		setTransferHandler(th);
		return th;
	}

	/**
	 * Returns the list to its starting state: scrolled to the top, unfocused at row 0 column 0,
	 * with no selection and no range. No message goes to the owner.
	 */
	void resetSelection(){
		if(verticalScroll != null) {
			verticalScroll.setScrollValue(0);
		}
		focusController.focused = false;
		focusController.focusedRow = 0;
		focusController.setFocusedColumn(0);
		selectionModel.clearSelection();
		selectionModel.resetRange();
	}

	/**
	 * Puts keyboard focus back into the list after its panel regains it. An empty list in cell
	 * focus mode with row wrapping asks for a first row through moveDown; otherwise an unfocused
	 * list, or one without a focused cell, is refocused. Focus ends in the open editor of the
	 * focused cell, or in the cell itself.
	 */
	void restoreCellFocus(){
		PPanel p = owner.panel;
		// The panel restores its own remembered focus first, so the cell focus set below is not
		// overwritten by it.
		if(p.getMostRecentFocusOwner() == self){
			p.restoreFocus();
		}
		if(focusController.focused || focusController.hasEditorFocus()) {
			if(rowWrapEnabled && isCellFocusMode() && getMaxColumnRows() == 0){
				focusController.moveDown(true);
			} else if(!focusController.focused || focusController.getFocusedCell() == null) {
				focusController.focusCurrent(false, false);
			}
			PJListBoxColumn.CellView c = focusController.getFocusedCell();
			if(c != null){
				PFocusManager.setFocus(c.editor != null ? c.editor : c);
			}
		}
	}

	/**
	 * Longest column counted in cells, 0 without columns; it can differ from
	 * focusController.rowCount, which counts rows announced through addLine or setRowCount.
	 */
	int getMaxColumnRows(){
		int f = 0;
		for(int i=columns.size() -1; i >= 0; i--){
			f = Math.max(columns.elementAt(i).getCellCount(), f);
		}
		return f;
	}

	/**
	 * After the flag byte the message holds, in this order: for an edit, the row as short, column
	 * as byte and the text; for focus, the column as byte and the row as short; for selection, a
	 * short count and one short per selected row. Focus writes column before row, while the edit
	 * part writes row first.
	 */
	void sendSelection(boolean focus, boolean select){
		Vector selectedRows = null;
		// Nothing is sent without an owner, and an edit waiting in editingCell stays pending.
		if(owner == null)
			return;
		// b2 (4) = content in edit field
		// b1 (2) = rows are selected
		// b0 (1) = focused position
		boolean shouldSelect = select && selectionEnabled;
		int b = 0;
		if(focus){
			b = 1;
		}
		if(shouldSelect){
			b |= 2;
		}
		if(editingCell != null){
			b |= 4;
		}
		Transaction t = new Transaction();
		t.appendByte(b);
		// Sending the edit clears editingCell and the cell's editing flag, so each committed edit
		// is sent once.
		if(editingCell != null){
			int row = editingCell.rowIndex;
			int col = editingCell.column.columnIndex;
			t.appendShort(row);
			t.appendByte(col);
			t.appendString(editingCell.text);
			editingCell.editing = false;
			editingCell = null;
		}
		if(focus){
			int focusedRow;
			// Before any focus move and while the list is unfocused, the row is sent as -1.
			if(!focusMoved && !focusController.focused) {
				focusedRow = -1;
			} else {
				focusedRow = focusController.focusedRow;
			}
			t.appendByte(focusController.getFocusedColumn());
			t.appendShort(focusedRow);
		}
		if(shouldSelect) {
			// The selection model's own vector goes to the owner as well, not a copy.
			selectedRows = selectionModel.getSelectedRows();
			int n = selectedRows.size();
			t.appendShort(n);
			for(int i=0; i<n; i++){
				t.appendShort(((Integer)selectedRows.elementAt(i)).intValue());
			}
		}
		owner.sendSelection(t, selectedRows);
	}

	/**
	 * Used to handle a keyEvent from one of the content components. Performs
	 * selection and focus operations.
	 * @param e The event to handle
	 */
	void handleKeyEvent(KeyEvent e){
		// Handled keys are consumed at the end; unhandled ones are passed to the inherited
		// processKeyEvent of the list itself, whichever child received them.
		boolean consumed = false;
		boolean keyPressed = e.getID() == KeyEvent.KEY_PRESSED;
		boolean ctrl = e.isControlDown();
		boolean shift = e.isShiftDown();
		boolean meta = e.isMetaDown();
		boolean alt = e.isAltDown();
		// Movement keys set suppressFocusAction first, so the cell losing keyboard focus during
		// the move does not clear the list's focus.
		switch(e.getKeyCode()) {
			// Tab drops the internal focus mark and is passed on so focus traversal decides where
			// focus goes; it is consumed afterwards.
			case KeyEvent.VK_TAB:
				if(keyPressed){
					focusController.focused = false;
					repaint();
				}
				super.processKeyEvent(e);
				consumed = true;
				break;
			// Plain Enter goes to default processing unless enterKeyHandled; otherwise, and always
			// with Ctrl, focus moves to the next editable cell after the focused display row.
			case KeyEvent.VK_ENTER:
				if(keyPressed){
					if(!enterKeyHandled && !e.isControlDown()){
						super.processKeyEvent(e);
					} else {
						focusController.moveToRow(focusController.getDisplayRow());
						moveFocusAndRefresh(false, true, false);
					}
					consumed = true;
				}
				break;
			// Space acts only in locked mode, where selectSingleRow toggles the focused row; it is
			// consumed either way.
			case KeyEvent.VK_SPACE:
				if(keyPressed){
					if(selectionEnabled && isSelectionLocked()) {
						selectionModel.selectSingleRow(focusController.focusedRow);
						moveFocusAndRefresh(false, true, false);
					}
					consumed = true;
				}
				break;
			case KeyEvent.VK_PAGE_UP:
				if(keyPressed){
					// One combination fires owner action 10: Ctrl alone normally, no modifiers
					// when pageKeysInverted. The other combination pages up, and any other
					// modifier mix goes to default processing.
					if((ctrl && !meta && !shift && !alt && !pageKeysInverted) || (!ctrl && !meta && !shift && !alt && pageKeysInverted)) {
						if(owner != null) {
							owner.fireAction(10);
							consumed = true;
						}
						break;
					}
					if((ctrl && !meta && !shift && !alt && pageKeysInverted) || (!ctrl && !meta && !shift && !alt && !pageKeysInverted)) {
						// Paging up from the first display row fires the owner action instead.
						if(focusController.getDisplayRow() == 0) {
							if(owner != null) {
								owner.fireAction(10);
								consumed = true;
							}
							break;
						}
						suppressFocusAction = true;
						focusController.pageUp();
						moveFocusAndRefresh(false, true, false);
						consumed = true;
						break;
					}
					super.processKeyEvent(e);
				}
				break;
			case KeyEvent.VK_PAGE_DOWN:
				if(keyPressed){
					if((ctrl && !meta && !shift && !alt && !pageKeysInverted) || (!ctrl && !meta && !shift && !alt && pageKeysInverted)) {
						if(owner != null) {
							owner.fireAction(11);
							consumed = true;
						}
						break;
					}
					if((ctrl && !meta && !shift && !alt && pageKeysInverted) || (!ctrl && !meta && !shift && !alt && !pageKeysInverted)) {
						// Paging down from the last display row fires owner action 11 instead;
						// with 30 rows that is display row 29.
						if(focusController.getDisplayRow() == focusController.getRowCount() - 1) {
							if(owner != null) {
								owner.fireAction(11);
								consumed = true;
							}
							break;
						}
						suppressFocusAction = true;
						focusController.pageDown();
						moveFocusAndRefresh(false, true, false);
						consumed = true;
						break;
					}
					super.processKeyEvent(e);
				}
				break;
			case KeyEvent.VK_END:
				if(keyPressed){
					// Only an unmodified End or Home jumps, in display order; modified ones go to
					// default processing.
					if(!ctrl && !meta && !shift && !alt) {
						suppressFocusAction = true;
						focusController.moveToLastCell();
						moveFocusAndRefresh(false, true, false);
						consumed = true;
						break;
					}
					super.processKeyEvent(e);
				}
				break;
			case KeyEvent.VK_HOME:
				if(keyPressed){
					if(!ctrl && !meta && !shift && !alt) {
						suppressFocusAction = true;
						focusController.moveToFirstCell();
						moveFocusAndRefresh(false, true, false);
						consumed = true;
						break;
					}
					super.processKeyEvent(e);
				}
				break;
			case KeyEvent.VK_LEFT:
				if(keyPressed){
					suppressFocusAction = true;
					focusController.moveLeft();
					moveFocusAndRefresh(false, true, false);
					consumed = true;
				}
				break;
			case KeyEvent.VK_UP:
				if(keyPressed){
					suppressFocusAction = true;
					focusController.moveUp(true);
					moveFocusAndRefresh(false, true, false);
					consumed = true;
				}
				break;
			case KeyEvent.VK_RIGHT:
				if(keyPressed){
					suppressFocusAction = true;
					focusController.moveRight();
					moveFocusAndRefresh(false, true, false);
					consumed = true;
				}
				break;
			case KeyEvent.VK_DOWN:
				if(keyPressed){
					suppressFocusAction = true;
					focusController.moveDown(true);
					moveFocusAndRefresh(false, true, false);
					consumed = true;
				}
				break;
			case KeyEvent.VK_INSERT:
				if(keyPressed){
					// Ctrl+Insert copies like Ctrl+C.
					if(ctrl && !meta && !shift && !alt){
						selectionModel.copySelection();
						consumed = true;
						break;
					}
					super.processKeyEvent(e);
				}
				break;
			default:
				if(keyPressed){
					if(e.getKeyCode() == KeyEvent.VK_C && ctrl && !meta && !shift && !alt){
						selectionModel.copySelection();
						consumed = true;
					} else if(e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && !meta && !alt && !ctrl) {
						PJListBoxColumn.CellView focusedCell = focusController.getFocusedCell();
						FocusManager.getCurrentManager().processKeyEvent(focusedCell, e);
						if(!e.isConsumed())
						{
							suppressFocusAction = true;
							char[] c = new char[1];
							c[0] = e.getKeyChar();
							consumed = focusController.findCellByPrefix(focusController.getDisplayRow(), new String(c));
							moveFocusAndRefresh(false, true, false);
							if(focusController != null && focusController.activeEditor != null){
								focusController.activeEditor.setText(new String(c));
								// These column flags stay false afterwards, so later editors in
								// this column also get the caret at the end without select-all.
								focusController.activeEditor.cell.column.caretAtStart = false;
								focusController.activeEditor.cell.column.selectAllOnFocus = false;
							}
						}
					}
				}
				// Keys not handled above, including releases and typed events, go to default
				// processing.
				if(!consumed) {
					super.processKeyEvent(e);
				}
				break;
		}
		if(consumed){
			e.consume();
		}
	}

	/**
	 * Moves the focus to the current cell and marks the listbox as focused.
	 */
	void moveFocusAndRefresh(boolean sendEvent, boolean closeEditor, boolean force){
		// Marks that focus has moved so later selection messages report the real row, then sets
		// the internal focus flag after the move has run.
		focusMoved = true;
		focusController.focusOnCurrentCell(sendEvent, closeEditor, force);
		focusController.focused = true;
	}

	/**
	 * Moves the focus to a cell. Column 255 with row -1 only clears the focus.
	 * @param column Column to focus
	 * @param row Row to focus
	 */
	void focusCell(int column, int row){
		if(column == 255 && row == -1){
			focusController.focused = false;
		} else {
			focusController.selectCell(column, row);
		}
	}

	/**
	 * @return true if this listbox has focus; otherwise false;
	 */
	public boolean hasFocus(){
		return focusController.focused;
	}

	/**
	 * Clears the internal focus, repaints the cells of the focused row
	 * and notifies the owner. Leaves the selection intact.
	 */
	void clearFocus(){
		// Only cells of the focused row are repainted, since only they draw the focus rectangle.
		focusController.focused = false;
		PJListBoxColumn.CellView cell;
		int n = columns.size();
		for(int i=0; i<n; i++){
			cell = focusController.getCellAt(i, focusController.focusedRow, 0);
			if(cell != null){
				cell.repaint();
			}
		}
		owner.fireCloseEvent();
	}

	void setOwner(CListBox owner) {
		this.owner = owner;
	}

	void setEventListener(UserEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Takes the number of rows from the columns, after lines were added or removed.
	 */
	void insertLine(){
		setRowCount(getMaxColumnRows());
	}

	/**
	 * Sets the number of rows in the listbox.
	 * @param rows Number of rows
	 */
	void setRowCount(int rows){
		focusController.setRowCount(rows);
	}

	void setLineSpacing(int spacing){
		lineSpacing = spacing;
	}

	int getLineSpacing(){
		return lineSpacing;
	}

	/**
	 * Columns must be added in index order: a column whose index is not the next free one is still
	 * added to the content pane but not to columns, so getColumn and layout never find it.
	 */
	PJListBoxColumn addColumn(int columnIndex, boolean fill){
		PJListBoxColumn c = new PJListBoxColumn(columnIndex, fill, contentPane, this, focusController.getRowCount());
		if(columns.size() == columnIndex) {
			columns.addElement(c);
		}
		// The column is a child of the grid panel, so it moves with horizontal scrolling.
		contentPane.addComponent(c);
		return c;
	}

	/**
	 * @param index Column index
	 * @return The column, or null if there is no column with that index
	 */
	public PJListBoxColumn getColumn(int index) {
		// Returns null outside the range and when the element at that position carries another
		// index.
		if(index >= 0 && index < columns.size()) {
			PJListBoxColumn c = columns.elementAt(index);
			if(c.getIndex() == index) {
				return c;
			}
		}
		return null;
	}

	int getFocusedColumnIndex() {
		if(columns.size() > 0) {
			return focusController.getFocusedColumn();
		}
		return -1;
	}

	int getColumnCount() {
		return columns.size();
	}

	void addColumnDivider(int style){
		// Dividers are created only when setColumnDividersEnabled(true) came first; each new
		// divider follows the column with the same index.
		dividerColumn = style;
		if(columnDividersEnabled){
			ColumnDivider cd = new ColumnDivider(columnDividers.size(), contentPane, style);
			columnDividers.addElement(cd);
			contentPane.addComponent(cd);
		}
	}

	void addHeaderLine(int style){
		// setHeaderHeight must come first: HeaderLine reads headerHeight in its constructor to set
		// headerLineHeight.
		if(headerLineEnabled){
			headerLine = new HeaderLine(style);
			contentPane.addComponent(headerLine);
		}
	}

	/**
	 * Set height of listbox column header
	 * @param height Height in pixels
	 */
	public void setHeaderHeight(int height){
		headerHeight = height;
	}

	void setBorderEnabled(boolean enabled){
		// The border is drawn by paint and read by ContentPane.doLayout; no Swing border is
		// installed, so the insets stay zero.
		border = enabled ? new LineBorder(Color.black) : null;
		setBorder(null);
	}

	void addHeaderDivider(int style, Color color){
		// Header divider i sits at the right edge of column i, indexed by creation order.
		HeaderDivider hd = new HeaderDivider(headerDividers.size(), contentPane, style, color);
		headerDividers.addElement(hd);
		contentPane.addComponent(hd);
	}

	void setVerticalScrollVisible(boolean visible){
		verticalScrollVisible = visible;

		// Created even when hidden: ContentPane.doLayout, scrolling and getListBoxInfo read the
		// vertical bar, so this must run before the first layout.
		verticalScroll = new ScrollBarPanel(new ListScrollBar(this, JScrollBar.VERTICAL));
		verticalScroll.setUnitIncrement(4);
		verticalScroll.addAdjustmentListener(contentPane);
		if(Plaf.isMacLF()) {
			verticalScroll.setMargin(new Insets(1, 1, 1, 2));
		}
		if(Plaf.isWindowsXPLF() && !Plaf.isWin7) {
			// Margins and offset shift the bar under the panel's gray border; the values differ
			// per look-and-feel.
			verticalScroll.setMargin(new Insets(0, 1, 1, 1));
			verticalScroll.setOffset(new Point(0, -1));
		}

		if(visible) {
			add(verticalScroll);
		}
	}

	void setHorizontalScrollVisible(boolean enabled){
		horizontalScrollVisible = enabled;
		// Created even when hidden, because ContentPane.doLayout reads its value.
		horizontalScroll = new ScrollBarPanel(new ListScrollBar(this, JScrollBar.HORIZONTAL));
		horizontalScroll.setUnitIncrement(4);
		horizontalScroll.addAdjustmentListener(contentPane);
		if(Plaf.isMacLF()) {
			horizontalScroll.setMargin(new Insets(2, 1, 1, 1));
		}
		if(Plaf.isWindowsXPLF() && !Plaf.isWin7) {
			horizontalScroll.setMargin(new Insets(1, 0, 1, 1));
			horizontalScroll.setOffset(new Point(-1, 0));
		}

		if(enabled) {
			add(horizontalScroll);
		}
	}

	void setColumnScrollEnabled(boolean enabled){
		columnScrollEnabled = enabled;
	}

	void setArrowsVisible(boolean enabled){
		arrowsVisible = enabled;
		if(enabled){
			// When smallSize holds (any look-and-feel but Metal, or Windows without the XP look),
			// the arrows get a fixed 32 by 32 size inside their panels.
			boolean smallSize = !Plaf.isMetalLF() || (Plaf.isWindowsLF() && !Plaf.isWindowsXPLF());

			upArrow = new ScrollBarPanel(new ArrowButton(true));
			if(smallSize) {
				upArrow.setFixedSize(32, 32);
			}
			add(upArrow);

			downArrow = new ScrollBarPanel(new ArrowButton(false));
			if(smallSize) {
				downArrow.setFixedSize(32, 32);
			}
			add(downArrow);
		}
	}

	void setSelectionEnabled(boolean enabled){
		selectionEnabled = enabled;
	}

	boolean isSelectionEnabled(){
		return selectionEnabled;
	}

	void setSelectionLocked(boolean locked){
		selectionLocked = locked;
	}

	boolean isSelectionLocked(){
		return selectionLocked;
	}

	void setLayoutPending(boolean pending){
		layoutPending = pending;
	}

	void setHeaderLineEnabled(boolean enabled){
		headerLineEnabled = enabled;
	}

	void setColumnDividersEnabled(boolean enabled){
		columnDividersEnabled = enabled;
	}

	void setColumnsResizable(boolean resizable){
		columnsResizable = resizable;
	}

	boolean isColumnsResizable(){
		return columnsResizable;
	}

	void setPageKeysInverted(boolean pageKeysInverted){
		this.pageKeysInverted = pageKeysInverted;
	}

	void setEnterKeyHandled(boolean handled){
		enterKeyHandled = handled;
	}

	void setRowWrapEnabled(boolean enabled){
		rowWrapEnabled = enabled;
	}

	void setAutoSelectNext(boolean enabled)
	{
		autoSelectNext = enabled;
	}

	void setRejectWhenEmpty(boolean enabled){
		rejectWhenEmpty = enabled;
	}

	void setFillColumnWidth(boolean enabled){
		fillColumnWidth = enabled;
	}

	void setScrollAtTop(boolean enabled){
		scrollAtTop = enabled;
	}

	void setGridLinesVisible(boolean enabled){
		gridLinesVisible = enabled;
	}

	/**
	 * Adding moves the focus to the row in the focused column before selecting it; removing only
	 * deselects and, in locked mode, sends the new selection.
	 */
	void setRowSelected(int row, boolean addToSelection){
		if(addToSelection) {
			focusController.focusCell(focusController.getFocusedColumn(), row, false);
			selectionModel.selectRow(row, true);
		} else {
			selectionModel.deselectRow(row, true);
		}
	}

	SelectionModel getSelectionModel(){
		return selectionModel;
	}

	void clearSelection(){
		selectionModel.clearSelection();
	}

	/**
	 * Calculates the x-position of a column, including the dividers before it.
	 */
	int getColumnX(int n){
		int x = 0;

		final int cc = columnDividers.size();
		for(int i=n-1; i>=0; i--){
			x += columns.elementAt(i).getWidth();
			if(cc > i) {
				x += 3;
			}
		}
		return x;
	}

	/**
	 * Scroll bars and arrows lie over the content pane, so Swing must not assume the children tile
	 * the area.
	 */
	public boolean isOptimizedDrawingEnabled(){
		return false;
	}

	/**
	 * Places only the scroll bars and arrow buttons; the content pane computes its own bounds in
	 * ContentPane.doLayout from this list's size.
	 */
	public void doLayout(){
		int w = getWidth();
		int h = getHeight();
		// Nothing is placed before the list has a real size.
		if(w <= 0 || h <= 0) {
			return;
		}

		if(horizontalScrollVisible){
			horizontalScroll.setBounds(0, h-horizontalScrollHeight, w-(verticalScrollVisible ? horizontalScrollHeight-1 : 0), horizontalScrollHeight);
		}
		if(verticalScrollVisible){
			int scrollX = w;
			int scrollHeight = headerHeight + headerLineHeight;
			if(arrowsVisible){
				// The up arrow takes the top of the bar column and the down arrow the bottom, and
				// the bar fills the gap with one pixel of overlap at each end: for h 200, 17-pixel
				// arrows and scrollAtTop, the bar runs from y 16 to 184 and the down arrow starts
				// at 183.
				upArrow.setBounds(scrollX - verticalScrollWidth, scrollAtTop ? 0 : scrollHeight, verticalScrollWidth,horizontalScrollHeight);
				downArrow.setBounds(scrollX - verticalScrollWidth, h-horizontalScrollHeight, verticalScrollWidth,horizontalScrollHeight);
				if(scrollAtTop) {
					verticalScroll.setBounds(scrollX - verticalScrollWidth, horizontalScrollHeight-1, verticalScrollWidth, h - horizontalScrollHeight * 2+2);
				} else {
					verticalScroll.setBounds(scrollX - verticalScrollWidth, horizontalScrollHeight-1 + scrollHeight, verticalScrollWidth, h - scrollHeight - horizontalScrollHeight * 2+2);
				}
			} else {
				// Without arrows the bar starts below the header unless scrollAtTop, and ends one
				// pixel into the horizontal bar when that is shown.
				verticalScroll.setBounds(scrollX - verticalScrollWidth, scrollAtTop ? 0 : scrollHeight, verticalScrollWidth, h - (scrollAtTop ? 0 : scrollHeight) - (horizontalScrollVisible ? horizontalScrollHeight-1 : 0));
			}
		}
	}

	public void setBounds(int x, int y, int w, int h){
		// Skipping unchanged bounds avoids an invalidation and a new layout pass on every parent
		// layout.
		if(x == getX() && y == getY() && w == getWidth() && h == getHeight()) {
			return;
		}
		super.setBounds(x, y, w, h);
	}

	public void setSize(int w, int h){
		if(w == getWidth() && h == getHeight()) {
			return;
		}
		super.setSize(w, h);
	}

	public void invalidate(){
		// While a scroll bar handles a mouse event, invalidation is skipped so scrolling does not
		// relayout the list; otherwise every grid child is invalidated too.
		if(!mouseOnScrollBar) {
			super.invalidate();
			contentPane.invalidateChildren();
		}
	}

	/**
	 * Children paint first; the border is drawn over them in gray.
	 */
	public void paint(Graphics g){
		super.paint(g);
		initialPaint = false;
		if(border != null){
			Color prevColor = g.getColor();

			int x2 = getWidth()-1;
			int y2 = getHeight()-1;
			g.setColor(Color.gray);
			if(verticalScrollVisible){
				if(scrollAtTop){
					g.drawLine(0, 0, x2, 0);
					g.drawLine(0, 0, 0, y2);

					g.drawLine(0, y2, x2, y2);
					g.drawLine(x2, 0, x2, y2);
				} else {
					// With the bar below the header, the outline runs left of the bar beside the
					// header, steps right at the header bottom, and then encloses the bar down to
					// the bottom.
					x2 = x2 - (verticalScrollWidth-1);
					int headerHeight = this.headerHeight + headerLineHeight;

					g.drawLine(0, 0, x2, 0);
					g.drawLine(x2, 0, x2, headerHeight);
					g.drawLine(x2, headerHeight, getWidth()-1, headerHeight);

					g.drawLine(x2+verticalScrollWidth-1, headerHeight, x2+verticalScrollWidth-1, getHeight()-1);
					g.drawLine(0, 0, 0, y2);
					g.drawLine(0, y2, x2+verticalScrollWidth-1, y2);
				}
			} else {
				g.drawLine(0, 0, x2, 0);
				g.drawLine(0, 0, 0, y2);

				g.drawLine(0, y2, x2, y2);
				g.drawLine(x2, 0, x2, y2);
			}

			g.setColor(prevColor);
		}
	}

	boolean hasBorder() {
		return border != null;
	}

	/**
	 * Row height is ascent plus descent plus line spacing, with one extra pixel for the grid line.
	 * Under ratio scaling with ratioY other than 1, the pixel is added in unscaled units and the
	 * result truncated: h 20 with ratioY 1.25 gives (16 + 1) * 1.25 = 21.25, so 21.
	 */
	int getRowHeight() {
		FontMetrics metrics = getFontMetrics(getFont());
		int h = fontManager.getFontAscent(metrics) + fontManager.getFontDescent(metrics) + getLineSpacing();
		if(gridLinesVisible) {
			if (fontManager.isRatioScaling()) {
				double ratioY = fontManager.getRatioY();
				if(ratioY == 1.0) {
					h += 1;
				} else {
					h = (int)((h / ratioY + 1) * ratioY);
				}
			} else {
				h += 1;
			}
		}
		return h;
	}

	/**
	 * Cell focus mode can only be switched on; FocusController.setCellFocusMode ignores false.
	 */
	void setCellFocusMode(boolean enable){
		focusController.setCellFocusMode(enable);
	}

	boolean isCellFocusMode(){
		return focusController.getFocusMode() == 1;
	}

	/**
	 * A first sort or a new column starts with direction +1, and a repeat on the same column flips
	 * it. Texts are taken in model order, the sorter returns a display row per model row, and
	 * every column moves its cells there, so rows stay aligned across columns. The list then keeps
	 * the focused row in view and lays out again.
	 */
	void sortByColumn(int column){
		if(sortDirection == 0){
			sortDirection = +1;
			sortColumn = column;
		} else if(column == sortColumn){
			sortDirection = -sortDirection;
		} else {
			sortDirection = +1;
			sortColumn = column;
		}
		sortColumn = column;
		// column must be an existing index; getColumn returns null otherwise.
		Vector c = getColumn(column).getCellTexts();
		int[] order = columnSorter.sortOrder(c, sortDirection);
		int n = columns.size();
		for(int i=0; i<n; i++){
			getColumn(i).applySortOrder(order);
		}
		focusController.scrollToRow(focusController.focusedRow);
		invalidate();
		validate();
	}

	void reapplySortOrder(){
		// If the list has never been sorted, there is nothing to re-apply. Otherwise sortByColumn
		// flips the direction back, so the rows are sorted anew in the same order.
		if(sortDirection == 0){
			// never sorted before
		} else {
			sortDirection = -sortDirection;
			sortByColumn(sortColumn);
		}
	}

	// ----------------------------------------------------------------------
	// Focus-awareness
	// ----------------------------------------------------------------------
	public Component getNextFocusableComponent() {
		// Together with isManagingFocus, keeps Tab and Shift+Tab delivered to the list as key
		// events instead of moving focus automatically.
		return this;
	}

	public boolean isFocusTraversable(){
		return true;
	}

	public boolean isManagingFocus() {
		return true;
	}

	/**
	 * The listener is registered even when false is returned; false only reports that nothing is
	 * selected while rejectWhenEmpty is on.
	 */
	boolean addStateListener(PanelFieldListener listener){
		stateListeners.addElement(listener);
		if(selectionModel.getSelectedCount() <= 0 && rejectWhenEmpty) {
			return false;
		}
		return true;
	}

	/**
	 * handleTabKey returns true when Tab leaves the list, and the internal focus mark is cleared
	 * then.
	 */
	boolean handleFocusKey(KeyEvent e){
		boolean consumed = focusController.handleTabKey(e);
		if(consumed) {
			focusController.focused = false;
		}
		return consumed;
	}

	/**
	 * Constructs a ListBoxInfo-record with the current contents of this listbox.
	 * @return ListBoxInfo-record with current contents
	 */
	ListBoxInfo getListBoxInfo(){
		int n = columns.size();
		ListBoxInfo info = new ListBoxInfo(n);
		// First visible line is the scroll offset in whole rows: 95 pixels with 20-pixel rows
		// gives 4.
		info.firstVisibleLine = (verticalScroll.getScrollValue() / getRowHeight());
		for(int i=0; i<n; i++){
			ListBoxInfo.ListBoxInfoColumn ic;
			PJListBoxColumn col = columns.elementAt(i);
			ic = info.addColumn();
			ic.width = col.getColumnWidth();

			if(col.headerLabel != null){
				String text = col.headerLabel.text;
				// CR+LF is replaced first so one line break becomes one space, not two.
				text = text.replace("\r\n", " ");
				text = text.replace('\r', ' ');
				text = text.replace('\n', ' ');

				ListBoxInfo.ListBoxInfoCell cell = ic.createHeader();
				cell.text = text;
				cell.font = col.headerLabel.getFont();
				cell.adjust = col.headerLabel.alignment;
			}
			{
				int rn = col.cells.size();
				for(int r=0; r<rn; r++){
					PJListBoxColumn.CellView cellView;
					if(sortDirection == 0){
						cellView = col.cells.elementAt(r);
					} else {
						// Under a sort, cells are listed in display order, and isSelected uses
						// the cell's model row.
						cellView = col.cells.elementAt(columnSorter.modelRowAt(r));
					}
					ListBoxInfo.ListBoxInfoCell cell = ic.addCell();
					cell.text = cellView.getText();
					cell.font = cellView.getFont();
					cell.isSelected = selectionModel.isSelected(cellView.getRowIndex());
					cell.adjust = cellView.alignment;
				}
			}
		}
		return info;
	}

	/**
	 * A column component below the header at getColumnX. Its cellPanel holds one CellView per
	 * model row and is moved by panelOffsetX for the column's own bar and panelOffsetY for the
	 * list's vertical bar, so cells scroll by moving one panel. The header label and dividers are
	 * separate children of the grid panel.
	 */
	public class PJListBoxColumn extends JComponent
		implements AdjustmentListener,
		MouseListener,
		MouseWheelListener

	{
		int columnIndex;
		/**
		 * Stretches the column to the right edge of the content pane during layout.
		 */
		boolean fillsRemainder;
		ContentPane contentPane;
		PJListBox listBox;
		JPanel cellPanel;
		CellLabel headerLabel;
		Vector<CellView> cells = new Vector<CellView>();
		ScrollBarPanel scrollBar;

		/**
		 * Cell panel offsets: the negated values of the column bar and of the vertical bar.
		 */
		int panelOffsetX;
		int panelOffsetY;

		int alignment;
		boolean editable;
		boolean caretAtStart;
		boolean selectAllOnFocus;
		int editorType;
		int maxLength;
		int charWidth;
		int minWidth;
		boolean selectable;
		/**
		 * Pixels left out of the width before centering text in cells with alignment 3.
		 */
		int centerOffset;
		/**
		 * Row limit of this column: a new row may be requested only while the list's row count is
		 * below every column's limit.
		 */
		int rowCount;
		/**
		 * Widest content in pixels, used as the column bar maximum and as the least cell panel
		 * width.
		 */
		int contentWidth;
		/**
		 * Set when the user scrolls the column bar away from its end and cleared when it reaches
		 * the end; right-aligned columns are pinned to the end only while it is false.
		 */
		boolean scrolledToEnd;
		PopupMenuController popupHandler;
		boolean autoTab;
		/**
		 * Set after a divider drag, so setColumnWidth(width, true) leaves the user's width alone.
		 */
		boolean userResized;
		int lastRowIndex = -1;
		/**
		 * True during layoutColumn, so scroll changes made by the layout do not set scrolledToEnd.
		 */
		private boolean layingOut = false;

		PJListBoxColumn(int columnIndex, boolean fillsRemainder, ContentPane contentPane, PJListBox listBox, int rowCount){
			this.columnIndex = columnIndex;
			this.fillsRemainder = fillsRemainder;
			this.contentPane = contentPane;
			this.listBox = listBox;
			this.rowCount = rowCount;
			setLayout(null);

			cellPanel = new ColumnBackground();
			add(cellPanel);
			addMouseListener(this);
			contentWidth = 0;
			// columnScrollEnabled must be set before the column is created for it to get its own
			// horizontal bar.
			if(columnScrollEnabled){
				createScrollBar();
			}
			addMouseWheelListener(this);
		}

		/**
		 * A notch scrolls a quarter of the bar's length in whole units, clamped to 1..3 units: a
		 * 200-pixel vertical bar with 20-pixel rows gives 200/20/4 = 2, so one notch moves 40
		 * pixels. Shift scrolls horizontally with the column's own bar, or the list's when the
		 * column has none, using the bar thickness as unit.
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {
			int rotation = e.getWheelRotation();
			if(rotation == 0) return;

			ScrollBarPanel sb;
			int h, a;
			if(!e.isShiftDown()){
				sb = verticalScroll;
				if(verticalScroll == null) return;
				h = verticalScroll.getHeight();
				a = getRowHeight();
			} else {
				sb = scrollBar;
				if(sb == null){
					sb = horizontalScroll;
					if(sb == null) return;
				}
				h = sb.getWidth();
				a = horizontalScrollHeight;
			}
			if(a <= 0) return;
			int n = h/a/4;
			if(n < 1)
				n = 1;
			else if (n > 3)
				n = 3;
			sb.setScrollValue(sb.getScrollValue() + rotation * n * a);

			e.consume();
		}

		int getIndex(){
			return columnIndex;
		}

		/**
		 * Empties the column: resizes the cell panel, rewinds the column bar and detaches every
		 * cell; clearAllCells also sets the list's row count to 0.
		 */
		void resetColumn(){
			setColumnWidth(getColumnWidth());
			if(scrollBar != null){
				scrollBar.setScrollValue(0);
			}
			clearAllCells();
			cells.removeAllElements();
		}

		/**
		 * Every column also recolors the shared content pane and grid panel, so the column set
		 * last decides their color.
		 */
		public void setBackground(Color bg )
		{
			super.setBackground(bg);
			cellPanel.setBackground(bg);
			contentPane.setBackground(bg);
			contentPane.gridPanel.setBackground(bg);
		}

		/** Sizes the cell panel of this column */
		void setColumnWidth(int columnWidth){
			// An empty column gets height 0 and width 0, or the width to the right edge when it
			// fills the remainder with alignment 1. Otherwise the panel is columnWidth wide and
			// one row height per cell tall: 5 cells of 18 pixels give 90.
			int s = cells.size();
			int w, h;
			if(s == 0){
				w = (fillsRemainder && alignment == 1)
					? (contentPane.getWidth()-listBox.getColumnX(columnIndex))
					: 0;
				h = 0;
			} else {
				w = columnWidth;
				h = s * getRowHeight();
			}
			cellPanel.setSize(w, h);
		}

		/**
		 * Unlike setColumnWidth(width, true) this ignores userResized, which divider drags rely
		 * on.
		 */
		public void setVisualWidth(int columnWidth)
		{
			setColumnWidth(columnWidth, false);
		}

		/**
		 * Set the size of this column.
		 * @param columnWidth new width of column
		 * @param leaveIfUserChanged leave the column if the user has changed the width
		 */
		void setColumnWidth(int columnWidth, boolean leaveIfUserChanged){
			if(userResized && leaveIfUserChanged) {
				return;
			}
			// The column reaches from below the header to the bottom of the content pane.
			setSize(columnWidth, contentPane.getHeight()-headerHeight);
		}

		int getColumnWidth(){
			return getWidth();
		}

		/**
		 * Returns the width of the cell panel.
		 */
		int getPanelWidth(){
			return cellPanel.getWidth();
		}

		void setEditorType(int type){
			editorType = type;
		}

		int getEditorType(){
			return editorType;
		}

		void setMaxLength(int length){
			maxLength = length;
		}

		/** The average character width of the column's font, in pixels */
		void updatePanelSize(int charWidth){
			this.charWidth = charWidth;
			setColumnWidth(getColumnWidth());
		}

		void setMinWidth(int width){
			minWidth = width;
		}

		/** Cells of the column take the focus one by one */
		void setSelectable(boolean selectable){
			this.selectable = selectable;
		}

		int getMaxLength(){
			return maxLength;
		}

		void setRowCount(int count) {
			rowCount = count;
		}

		int getRowCount() {
			return rowCount;
		}

		void setPopupMenuIndex(int index){
			// A negative index keeps the current popup handler.
			if(index >= 0){
				popupHandler = owner.getPPanel().getPopupMenu(index);
			}
		}

		/**
		 * The sortable flag becomes the label's isHeader flag, which enables the pressed look and
		 * sorting on click.
		 */
		CellLabel addHeaderLabel(int style, int index, boolean sortable, boolean fillsWidth){
			headerLabel = new CellLabel(index, sortable, PJListBox.this.contentPane, listBox, fillsWidth);
			contentPane.addComponent(headerLabel);
			return headerLabel;
		}

		void setAlignment(int alignment) {
			this.alignment = alignment;
		}

		void setEditable(boolean editable) {
			this.editable = editable;
		}

		boolean isEditable() {
			return editable;
		}

		void setAutoTab(boolean autoTab) {
			this.autoTab = autoTab;
		}

		boolean isAutoTab() {
			return autoTab;
		}

		void setCaretAtStart(boolean atStart) {
			caretAtStart = atStart;
		}

		void setSelectAllOnFocus(boolean value) {
			selectAllOnFocus = value;
		}

		/**
		 * Adds a new cell at the specified position. Inserts it
		 * if not last and renumbers the cells after it.
		 * @param index Resulting index of inserted cell
		 * @return The new cell
		 */
		CellView addCell(int index){
			// Only an index up to the current size stores the cell in cells. Inserting renumbers
			// the later cells, and setRowIndex also resets their display rows: inserting at 1 into
			// cells 0..3 turns the old 1..3 into 2..4.
			CellView c = new CellView(index, alignment, editable, this, cellPanel, listBox);
			int cn = cells.size();
			if(index < cn){
				cells.insertElementAt(c, index);
				cn++;
				for(int i=index+1; i<cn; i++){
					cells.elementAt(i).setRowIndex(i);
				}
			} else if(index == cn){
				cells.addElement(c);
			}
			cellPanel.add(c);
			return c;
		}

		/**
		 * Gets the cell with the specified index.
		 * @param index Index of required cell
		 * @param mode Lookup mode
		 * @return The cell or null if there is no cell with specified index
		 */
		CellView getCell(int index, int mode){
			CellView cell;
			if(index >= 0 && index < cells.size()) {
				if (mode == 0)
					cell = cells.elementAt(index);
				else
					cell = cells.elementAt(index);
			} else {
				cell = null;
			}
			return cell;
		}

		/**
		 * Removes the cell with the specified index and renumbers
		 * the cells after it.
		 * @param index Index of required cell
		 */
		void removeCell(int index){
			// A focused cell leaves its panel only when it loses focus, see detach.
			cells.elementAt(index).detach();
			cells.removeElementAt(index);
			int cn = cells.size();
			for(int i=index; i<cn; i++){
				cells.elementAt(i).setRowIndex(i);
			}
		}

		/**
		 * Removes all cells and resets the row count of the listbox.
		 */
		void clearAllCells(){
			// The cells vector is replaced rather than emptied; the list's row count is reset to 0
			// and any exception from that is ignored.
			int n = cells.size();
			for(int i=0; i<n; i++){
				cells.elementAt(i).detach();
			}
			cells = new Vector<CellView>();
			try {
				PJListBox.this.setRowCount(0);
			} catch(Exception ex) {
				// Ignore
			}
		}

		/**
		 * The column listens to its own bar for adjustments; the bar sits in the grid panel and
		 * layoutColumn places it at the column's bottom.
		 */
		void createScrollBar(){
			scrollBar = new ScrollBarPanel(new JScrollBar(JScrollBar.HORIZONTAL));
			scrollBar.setUnitIncrement(4);
			scrollBar.addAdjustmentListener(this);
			scrollBar.addMouseListener(this);
			contentPane.addComponent(scrollBar);
		}

		/**
		 * Returns a vector containing the texts of the cells in their original order.
		 * @return Text vector
		 */
		Vector<String> getCellTexts(){
			// Cells stay in model order in the vector; sorting only changes their displayRow.
			Vector t = new Vector<String>();
			int n = cells.size();
			for(int i=0; i<n; i++){
				t.addElement(cells.elementAt(i).getText());
			}
			return t;
		}

		/**
		 * Applies a sort-order to the cells.
		 * @param displayRows The display row of each cell
		 */
		void applySortOrder(int[] displayRows){
			// displayRows[i] is the display row of model row i; an array of another length is
			// ignored.
			if(displayRows.length == cells.size()) {
				for(int i=0; i<displayRows.length; i++){
					cells.elementAt(i).setDisplayRow(displayRows[i]);
				}
			}
		}

		/**
		 * Widest text plus 2 pixels measured with this column's font, 0 for an empty column.
		 */
		int getMaxTextWidth() {
			int w = 0;
			Graphics g = Plaf.getGraphics(this);
			FontMetrics metrics = getFontMetrics(getFont());
			for (CellView cell : cells) {
				w = Math.max(w, metrics.stringWidth(cell.getText())+2);
			}
			g.dispose();
			return w;
		}

		public void doLayout(){
			layoutColumn(false);
		}

		/**
		 * Positions the column, sizes its cell panel, lays out every cell and syncs the column
		 * bar. Width stays as set except for filling columns: the first one spans the whole
		 * content pane without horizontal scrolling (when fillColumnWidth or alignment 1) or the
		 * grid panel with it, and later ones take the remaining width, at least contentWidth when
		 * scrolling horizontally.
		 */
		void layoutColumn(boolean ignoreFocus){
			// Tells adjustmentValueChanged whether the scroll change is made by the layout
			layingOut = true;

			int columnLeftX = listBox.getColumnX(columnIndex);
			int top = headerHeight + headerLineHeight;
			int parentWidth = contentPane.getWidth();
			int parentHeight = contentPane.getHeight();
			int stretchColumnWidth = parentWidth - columnLeftX;

			int preferredWidth = getWidth();
			Rectangle currentBounds = getBounds();

			if(columnIndex == 0 && fillsRemainder){
				if(!horizontalScrollVisible){
					if(fillColumnWidth || alignment == 1){
						// Span remaining width
						preferredWidth = parentWidth;
					}
				} else {
					preferredWidth = contentPane.gridPanel.getWidth();
				}
			} else if(fillsRemainder){
				if(horizontalScrollVisible){
					preferredWidth = Math.max(contentWidth, stretchColumnWidth);
				} else {
					preferredWidth = stretchColumnWidth;
				}
			}

			Rectangle localBounds = new Rectangle(columnLeftX, top, preferredWidth, parentHeight);
			boolean equalBounds = true;
			if(!(localBounds.equals(currentBounds))){
				equalBounds = false;
				setBounds(localBounds);
			}

			int cellCount = cells.size();

			// The cell panel is never narrower than the content, so wide text can be scrolled into
			// view.
			int width = (preferredWidth > contentWidth) ? preferredWidth : contentWidth;

			cellPanel.setBounds(panelOffsetX, panelOffsetY, width, cellCount * getRowHeight());

			for(int i=0; i<cellCount; i++){
				cells.elementAt(i).doLayout();
			}
			if(scrollBar != null) {
				// The bar reaches one or two pixels past the column on each side so it lines up
				// with the dividers.
				scrollBar.setBounds(columnLeftX-(columnIndex==0 ? 1 : 2),
					parentHeight-horizontalScrollHeight+1,
					preferredWidth+3-(fillsRemainder ? 1 : 0) + (columnIndex == 0 ? 0 : 1),
					horizontalScrollHeight);
				scrollBar.setScrollMaximum(contentWidth);
				scrollBar.setVisibleAmount(preferredWidth);
				int sv = scrollBar.getScrollValue();

				// Right-aligned columns (alignment 2) are pinned to the end until the user scrolls
				// away; other columns are only pulled back when the view passes the end: content
				// 300, width 120 and value 250 give 180.
				if(alignment == 2){
					if(scrolledToEnd){
						if(sv + preferredWidth >= contentWidth){
							scrollBar.setScrollValue(contentWidth - preferredWidth);
						}
					} else {
						scrollBar.setScrollValue(contentWidth - preferredWidth);
					}
				} else if(sv > 0 && sv + preferredWidth > contentWidth){
					scrollBar.setScrollValue(contentWidth - preferredWidth);
				}
				scrollBar.setVisibleAmount(preferredWidth);
				// A bar with nothing to scroll is disabled, except under Nimbus.
				if(contentWidth <= preferredWidth && !Plaf.isNimbusLF())
					scrollBar.setEnabled(false);
				else
					scrollBar.setEnabled(true);
				scrollBar.validate();
			}

			// The focused row is brought back into view only after a real bounds change, and not
			// when the layout comes from a scroll event.
			if(!ignoreFocus && listBox.focusController.focusedRow > 0 && !equalBounds){
				listBox.focusController.scrollToRow(listBox.focusController.focusedRow);
			}

			CellView activeCell = listBox.focusController.activeCell;
			// An open editor in a filling editable column follows the new width.
			if(fillsRemainder && editable && activeCell != null && activeCell.editor != null && activeCell.getOwnerColumn() == this){
				activeCell.editor.setSize(getWidth(), activeCell.getHeight());
			}

			layingOut = false;
		}

		/**
		 * Grid lines are shifted by the part of a row scrolled out of view: 20-pixel rows scrolled
		 * by 45 put the first line at 19 - 5 = 14. At most as many lines as column 0 has cells are
		 * drawn.
		 */
		public void paint(Graphics g){
			super.paint(g);
			if(gridLinesVisible){
				Color prevColor = g.getColor();
				g.setColor(Color.gray);
				int y = getRowHeight()-1;
				int width = getWidth();
				int height = getHeight();
				int rowHeight = getRowHeight();

				if(verticalScroll != null){
					y -= verticalScroll.getScrollValue() % rowHeight;
				}
				for(int i=0, n=PJListBox.this.getColumn(0).cells.size(); i<n && y < height; i++){
					g.drawLine(0, y, width, y);
					y += rowHeight;
				}
				g.setColor(prevColor);
			}

			// Columns inside the header selection range get inverted colors below the cells
			if(selectionModel.isColumnInRange(columnIndex)){
				Color prevColor = g.getColor();
				int hg = getRowHeight() - (gridLinesVisible ? 1 : 0);
				int wd = getWidth();
				int ht = getHeight();
				// The inverted area starts below the last row of column 0.
				int y = hg * PJListBox.this.getColumn(0).cells.size();
				Color color = getBackground();

				g.setColor(new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue()));
				g.fillRect(0, y, wd, ht);

				g.setColor(prevColor);
			}
		}

		/**
		 * Handles both the column's own bar and, forwarded by ContentPane, the list's vertical
		 * bar.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e){
			if(e.getSource() == (scrollBar != null ? scrollBar.getScrollComponent() : null)){
				int val = scrollBar.getScrollValue();
				// A negative value disables the bar and rewinds it.
				if(val >= 0){
					scrollBar.setEnabled(true);
					panelOffsetX = -val;
					cellPanel.setLocation(panelOffsetX, panelOffsetY);
					// Reaching the end clears scrolledToEnd; a user scroll elsewhere sets it,
					// while changes made during layout leave it alone.
					if((val + scrollBar.getVisibleAmount()) >= scrollBar.getScrollMaximum()) {
						scrolledToEnd = false;
					} else if(!layingOut){
						scrolledToEnd = true;
					}
				} else {
					scrollBar.setEnabled(false);
					scrollBar.setScrollValue(0);
				}
			} else if(e.getSource() == verticalScroll.getScrollComponent()){
				panelOffsetY = -verticalScroll.getScrollValue();
				// Vertical scrolling only moves the cell panel; ignoreFocus keeps the layout from
				// scrolling back to the focused row.
				layoutColumn(true);
			}
		}

		public void mouseClicked(MouseEvent e){
		}

		public void mousePressed(MouseEvent e){
			if(e.getSource() == scrollBar){
				scrolledToEnd = true;
			} else if(e.getSource() == this){
				if(!listBox.hasFocus()){
					focusController.focused = true;
				} else {
					suppressFocusAction = true;
				}
				int r = e.getY() / listBox.getRowHeight();
				if(tryStartDrag(e, columnIndex, r)){
					e.consume();
					return;
				}
				int rc = focusController.getRowCount();
				// With row wrapping the press first focuses the last row, or with autoSelectNext
				// the row above the press, then moveDown runs once per row from the current count
				// up to the pressed row, capped by this column's limit, so new rows can be
				// requested; the last row's cell in this column is then activated.
				if(rowWrapEnabled){
					if(autoSelectNext) {
						focusController.selectCell(columnIndex, r - 1);
					} else {
						focusController.selectCell(columnIndex, rc - 1);
					}
					if(r >= rowCount) {
						r = rowCount - 1;
					}
					for(int i=rc; i<=r; i++){
						focusController.moveDown(false);
					}
					if(focusController.getRowCount() > 0) {
						CellView c = getCell(focusController.getRowCount()-1, 1);
						if(c != null) {
							focusController.activateCell(c, true, false);
						} else {
							focusController.navigateTo(columnIndex, r, true, false);
						}
					}
				} else {
					focusController.navigateTo(columnIndex, r, true, false);
				}
				// A plain press ends any copy range.
				selectionModel.resetRange();
				PJListBox.this.contentPane.repaint();
			}
		}

		public void mouseReleased(MouseEvent e){
		}

		public void mouseEntered(MouseEvent e){
		}

		public void mouseExited(MouseEvent e){
		}

		public boolean isFocusTraversable(){
			return false;
		}

		int getCellCount(){
			return cells.size();
		}

		/**
		 * One cell: rowIndex is its position in the column's cells (the model row) and displayRow
		 * its position on screen, which differ only under a sort. It may hold one CellEditor
		 * child, tracks mouse selection and shift-drag ranges, and runs a 50 ms timer that keeps
		 * scrolling while a drag is outside the view.
		 */
		class CellView extends JComponent
			implements ActionListener
		{
			int rowIndex;
			int displayRow;
			int alignment;
			PJListBoxColumn column;
			JPanel cellPanel;
			PJListBox listBox;
			String text = "";
			boolean readOnly;
			int maxLength;
			CellEditor editor;
			boolean editing;
			Timer repeatTimer;
			/**
			 * Set by a shift-drag, so the release neither extends the range again nor activates
			 * the drag anchor.
			 */
			boolean suppressClick;
			boolean editLocked;
			boolean pressed;
			/**
			 * Cell reached at the end of a cell-mode drag, activated on release.
			 */
			CellView dragAnchorCell;
			/**
			 * Model row reached by the current drag, -1 while no button is held.
			 */
			int lastSelectedRow = -1;
			int rowDirection;
			/**
			 * Autoscroll directions while dragging, each -1, 0 or +1, read by the timer.
			 */
			int scrollVertical;
			int scrollHorizontal;
			/**
			 * Set by a double click; drags are ignored until the button is released.
			 */
			boolean editRequested;
			/**
			 * Set when the cell was detached while focused; removal completes on focus loss.
			 */
			boolean removePending;
			boolean editableCell;
			/**
			 * Column under the pointer during a drag, used to extend ranges across columns.
			 */
			int dragColumn;

			CellView(int rowIndex, int alignment, boolean editable, PJListBoxColumn column, JPanel cellPanel, PJListBox listBox){
				this.rowIndex = rowIndex;
				this.displayRow = rowIndex;
				this.alignment = alignment;
				this.editableCell = editable;
				this.column = column;
				this.cellPanel = cellPanel;
				this.listBox = listBox;
				editing = false;
				setLayout(null);
				enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			}

			/**
			 * A single click activates the cell replacing the selection; a double click adds to
			 * it, marks an edit request and fires the owner's context event. suppressFocusAction
			 * covers only the activation and is cleared right after.
			 */
			void handleClick(MouseEvent e){
				selectionModel.resetRange();
				if(!listBox.hasFocus()){
					focusController.focused = true;
				} else {
					suppressFocusAction = true;
				}
				if(e.getClickCount() == 1) {
					focusController.activateCell(this, false, false);
				} else {
					focusController.activateCell(this, true, false);
				}
				suppressFocusAction = false;
				if(e.getClickCount() > 1){
					editRequested = true;
					owner.fireContextEvent();
				} else {
					editRequested = false;
				}
			}

			PJListBoxColumn getOwnerColumn() {
				return column;
			}

			int getRowIndex() {
				return rowIndex;
			}

			/**
			 * The editor takes the cell's font and becomes its child.
			 */
			void setEditor(CellEditor editor){
				editor.setFont(getFont());
				add(editor);
				this.editor = editor;
			}

			/**
			 * Detaches the editor from the cell and the focus controller; a focused editor is only
			 * marked and removes itself on focus loss.
			 */
			void removeEditor(CellEditor editor){
				if(editor.hasFocus()){
					// Removed when the editor loses focus
					editor.closeRequested = true;
				} else {
					editor.setVisible(false);
					remove(editor);
				}
				this.editor = null;
				focusController.clearEditor();
			}

			void closeEditor(){
				removeEditor(editor);
			}

			boolean hasEditor(){
				return (editor != null);
			}

			CellEditor getEditor(){
				return editor;
			}

			/**
			 * A left press first tries a drag using the display row, since ranges are kept in
			 * display rows. Shift+press activates the cell and starts or extends a range instead
			 * of the normal click selection.
			 */
			public void processMouseEvent(MouseEvent e) {
				if(e.getID() == MouseEvent.MOUSE_PRESSED && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
					if(tryStartDrag(e, column.columnIndex, displayRow))
					{
						e.consume();
						return;
					}
					pressed = true;
					if(e.isShiftDown()) {
						if(!listBox.hasFocus()){
							focusController.focused = true;
						} else {
							suppressFocusAction = true;
						}
						focusController.activateCell(this, false, false);
						if(selectionModel.dragging) {
							selectionModel.extendRange(column.getIndex(), rowIndex);
						} else {
							selectionModel.startRange(column.getIndex(), rowIndex);
						}
						suppressClick = false;
					} else {
						handleClick(e);
					}
					lastSelectedRow = rowIndex;
				} else if(Plaf.isContextMenu(e)){
					if(!listBox.hasFocus()){
						focusController.focused = true;
					} else {
						suppressFocusAction = true;
					}
					focusController.activateCell(this, true, false);
					showContextMenu(e);
				} else if(e.getID() == MouseEvent.MOUSE_RELEASED && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
					editRequested = false;
					pressed = false;
					lastSelectedRow = -1;
					rowDirection = 0;
					scrollVertical = 0;
					if(repeatTimer != null){
						repeatTimer.stop();
						repeatTimer = null;
					}
					if(e.isShiftDown() && !suppressClick){
						selectionModel.extendRange(column.getIndex(), sortDirection == 0 ? rowIndex : columnSorter.displayRowOf(rowIndex));
					}
					if(dragAnchorCell != null && !suppressClick){
						focusController.activateCell(dragAnchorCell, true, false);
						dragAnchorCell = null;
					}
				} else if(e.getID() == MouseEvent.MOUSE_ENTERED && e.isShiftDown() && selectionModel.rangeExtended) {
					selectionModel.extendRange(column.getIndex(), rowIndex);
				}
				if(!e.isConsumed()){
					super.processMouseEvent(e);
				}
			}

			/**
			 * Without a column popup the owner handles the press; otherwise the column's menu
			 * opens at the press position.
			 */
			void showContextMenu(MouseEvent e){
				if(!e.isConsumed()){
					if(popupHandler == null){
						owner.mousePressed(e);
					} else {
						e.consume();
						popupHandler.showPopupFrom(this, e.getX(), e.getY(), owner.getPopupMenu(), owner.getIndex(), columnIndex);
					}
				}
			}

			/**
			 * Swing sends all drag events to the pressed cell, so coordinates are relative to it.
			 * The method finds the row and column under the pointer, decides whether to
			 * autoscroll, extends a shift range and moves the row focus or the cell focus.
			 */
			public void processMouseMotionEvent(MouseEvent e) {
				if(e.getID() == MouseEvent.MOUSE_DRAGGED && pressed && !editRequested){
					if(repeatTimer == null){
						repeatTimer = new Timer(50, this);
					}
					int colTop = column.panelOffsetY;
					int top = getY();
					int y = e.getY();
					int bottom = PJListBox.this.contentPane.getHeight() - headerHeight;
					if(columnScrollEnabled) {
						bottom -= column.scrollBar.getHeight();
					}
					// Position in the visible cell area is cell top plus panel offset plus pointer
					// y; above 0 or past bottom turns on vertical autoscroll.
					int pos = colTop + y + top;
					if(pos < 0){
						scrollVertical = -1;
					} else if(pos >= bottom){
						scrollVertical = +1;
					} else {
						scrollVertical = 0;
					}

					ContentPane pane = PJListBox.this.contentPane;
					// x in grid panel coordinates, compared with the window the content pane
					// shows.
					int x = e.getX()+column.getLocation().x;
					if(x < -pane.scrollOffsetX){
						scrollHorizontal = -1;
					} else if(x >= pane.getWidth() - pane.scrollOffsetX){
						scrollHorizontal = +1;
					} else {
						scrollHorizontal = 0;
					}

					// Row offset from this cell, can be zero or negative
					int r = e.getY()/listBox.getRowHeight();
					// Division truncates toward zero, so -5 pixels gives 0 and must become -1, and
					// -25 with 20-pixel rows gives -1 and must become -2.
					if(r == 0 && e.getY() < 0){
						r = -1;
						rowDirection = -1;
					} else if(r < 0){
						r--;
						rowDirection = -1;
					} else {
						rowDirection = +1;
					}
					dragColumn = column.getIndex();
					// Walks dragColumn to the column containing x: with column starts 0, 100 and
					// 200 and x 150, the loop stops at 2 and the decrement leaves 1.
					if(x >= getColumnX(dragColumn)) {
						while (x >= getColumnX(dragColumn) && dragColumn < getColumnCount())
							dragColumn++;
					} else if(x < getColumnX(dragColumn)) {
						dragColumn++;
						while (x < getColumnX(dragColumn-1) && dragColumn > 0)
							dragColumn--;
					}
					dragColumn--;
					int cr = rowIndex+r;
					if(cr >= focusController.rowCount) {
						cr = focusController.rowCount-1;
					}

					// Inside the view the timer stops. Under a sort the target follows display
					// order and moves at most one display row from the last selected row per
					// event.
					if(scrollVertical == 0 && scrollHorizontal == 0){
						repeatTimer.stop();
						if(sortDirection != 0){
							cr = columnSorter.modelRowAt(columnSorter.displayRowOf(rowIndex)+r);
							if(columnSorter.displayRowOf(rowIndex)+r >= focusController.rowCount)
								cr = columnSorter.modelRowAt(focusController.rowCount-1);
							if(columnSorter.displayRowOf(cr) > columnSorter.displayRowOf(lastSelectedRow)+1)
								cr = columnSorter.modelRowAt(columnSorter.displayRowOf(lastSelectedRow)+1);
							else if(columnSorter.displayRowOf(cr) < columnSorter.displayRowOf(lastSelectedRow)-1)
								cr = columnSorter.modelRowAt(columnSorter.displayRowOf(lastSelectedRow)-1);
						}
					} else {
						// Outside the view the timer keeps scrolling through actionPerformed.
						repeatTimer.start();
					}
					if(e.isShiftDown() && selectionModel.rangeStarted){
						// Ranges use display rows, so the pressed cell's display row plus the
						// offset is passed.
						int r2 = (sortDirection != 0)
							? columnSorter.displayRowOf(rowIndex)
							: rowIndex;
						selectionModel.extendRange(dragColumn, r2+r);
						suppressClick = true;
					}
					// Row focus mode follows the pointer in this cell's column and selects the row
					// under it; cell focus mode follows the pointer column and keeps the cell to
					// activate on release.
					if(focusController.getFocusMode() == 0){
						focusController.focusCell(column.getIndex(), cr, false);
						// While the list lacks the internal focus, keyboard focus goes to the
						// content pane first and selection waits for a later event.
						if(!listBox.hasFocus()){
							PFocusManager.setFocus(PJListBox.this.contentPane);
						} else {
							if (!e.isShiftDown() && selectionEnabled && cr != lastSelectedRow && !selectionLocked){
								selectionModel.selectSingleRow(cr);
							}
							focusController.scrollToRow(cr);
						}
					} else {
						focusController.focusCell(dragColumn, cr, false);
						if(!listBox.hasFocus()){
							PFocusManager.setFocus(PJListBox.this.contentPane);
						} else {
							focusController.scrollToRow(cr);
							focusController.ensurePixelVisible(x);
							dragAnchorCell = focusController.getFocusedCell();
						}
					}
					lastSelectedRow = cr;
				}
				super.processMouseMotionEvent(e);
			}

			public void processKeyEvent(KeyEvent e){
				handleKeyEvent(e);
			}

			/**
			 * A pending removal completes when the cell loses focus. Otherwise a focus loss clears
			 * the list's focus unless a programmatic move set suppressFocusAction, which is
			 * consumed here.
			 */
			public void processFocusEvent(FocusEvent e){
				boolean passOn = true;
				if(e.getID() == FocusEvent.FOCUS_LOST){
					if(removePending){
						Container parent = getParent();
						if(parent != null) {
							parent.remove(this);
						}
						stopTimer();
					} else {
						if(suppressFocusAction){
							suppressFocusAction = false;
						} else {
							clearFocus();
						}
						repaint();
					}
				} else if(e.getID() == FocusEvent.FOCUS_GAINED && !suppressFocusAction && !focusController.focused){
					focusController.focused = true;
					PJListBox.this.contentPane.repaint();
					if(editor != null){
						editor.setExpanded(true);
						PFocusManager.setFocus(editor);
						passOn = false;
					}
				}
				if(passOn) {
					super.processFocusEvent(e);
				}
			}

			void stopTimer(){
				if(repeatTimer != null){
					repeatTimer.stop();
					repeatTimer = null;
				}
			}

			/**
			 * A focused cell cannot be removed at once: it shrinks to nothing and is removed in
			 * processFocusEvent when it loses focus.
			 */
			void detach(){
				if(hasFocus()){
					removePending = true;
					setBounds(0, 0, 0, 0);
				} else {
					Container parent = getParent();
					if(parent != null) {
						parent.remove(this);
					}
					stopTimer();
				}
			}

			/**
			 * Timer tick during a drag outside the view. Vertically it moves one row from the last
			 * selected row in the scroll direction, clamped to the first and last row (display
			 * order under a sort); horizontally it moves the list's bar by 10 pixels, clamped:
			 * value 95 with maximum 100 goes to 100.
			 */
			public void actionPerformed(ActionEvent e){
				if(scrollHorizontal == 0){
					int r;
					if(sortDirection != 0){
						int sr = columnSorter.displayRowOf(lastSelectedRow) + scrollVertical;
						r = columnSorter.modelRowAt(sr);
						if(sr < 0)
							r = columnSorter.modelRowAt(0);
						else if(sr >= focusController.rowCount)
							r = columnSorter.modelRowAt(focusController.rowCount-1);
					} else {
						r = lastSelectedRow + scrollVertical;
						if(r < 0) {
							r = 0;
						} else if(r >= focusController.rowCount) {
							r = focusController.rowCount-1;
						}
					}
					// Row focus mode also selects the new row and extends a started range; cell
					// mode keeps the reached cell as anchor for the release.
					if(focusController.getFocusMode() == 0 && !suppressClick){
						focusController.focusCell(column.getIndex(), r, false);
						if(!listBox.hasFocus()){
							PFocusManager.setFocus(PJListBox.this.contentPane);
						} else {
							if (selectionEnabled && r != lastSelectedRow && !selectionLocked) {
								selectionModel.selectSingleRow(r);
							}
							if(selectionModel.rangeStarted){
								selectionModel.extendRange(dragColumn, r);
							}
							focusController.scrollToRow(r);
						}
					} else {
						focusController.focusCell(column.getIndex(), r, false);
						if(!listBox.hasFocus()){
							PFocusManager.setFocus(PJListBox.this.contentPane);
						} else {
							focusController.scrollToRow(r);
							dragAnchorCell = focusController.getFocusedCell();
						}
					}
					lastSelectedRow = r;
				} else if (listBox.horizontalScrollVisible) {
					int pos = horizontalScroll.getScrollValue();
					int max = horizontalScroll.getScrollMaximum();
					if(scrollHorizontal > 0){
						horizontalScroll.setScrollValue(pos < max - 10 ? pos + 10 : max);
					} else {
						horizontalScroll.setScrollValue(pos > 10 ? pos - 10 : 0);
					}
				}
			}

			/**
			 * A new model index also resets the display row, which stays so until applySortOrder
			 * runs.
			 */
			void setRowIndex(int rowIndex){
				this.rowIndex = rowIndex;
				this.displayRow = rowIndex;
			}

			void setDisplayRow(int displayRow){
				this.displayRow = displayRow;
			}

			/**
			 * Text set on an open editor does not count as an edit: editing and textChanged are
			 * cleared.
			 */
			void setText(String text){
				if(editor != null){
					editing = false;
					editor.textChanged = false;
					editor.setText(text);
				}
				this.text = text;
				// The column's widest text is measured again on every call. With column scrolling
				// the column and its content take that width; in a filling column with horizontal
				// scrolling the content width follows it while right-aligned columns keep their
				// visible width; otherwise the content width is the column width.
				int maxTextWidth = column.getMaxTextWidth();
				if (columnScrollEnabled) {
					column.setColumnWidth(maxTextWidth);
					column.contentWidth = maxTextWidth;
					column.doLayout();
				} else if (horizontalScrollVisible && column.fillsRemainder) {
					column.setColumnWidth(maxTextWidth);
					column.contentWidth = maxTextWidth;
					column.setVisualWidth(column.alignment == 2 ? column.getColumnWidth() : maxTextWidth);
					PJListBox.this.contentPane.doLayout();
				} else {
					column.contentWidth = column.getColumnWidth();
				}
			}

			String getText(){
				return text;
			}

			/**
			 * Copies the editor's text into the cell when it changed and clears the change flag,
			 * so it returns true once per change.
			 */
			boolean isEditing(){
				if(editor != null && editor.textChanged){
					text = editor.getText();
					editor.textChanged = false;
					return true;
				}
				return editing;
			}

			void clearEditingFlag(){
				editing = false;
				if(editingCell == this) {
					editingCell = null;
				}
			}

			void setReadOnly(boolean readOnly){
				this.readOnly = readOnly;
			}

			boolean isReadOnly(){
				return readOnly;
			}

			void setMaxLength(int length){
				maxLength = length;
			}

			int getMaxLength(){
				return maxLength;
			}

			/**
			 * Only the cell's current editor is committed, and only when its text differs or was
			 * edited and editLocked is off; the commit marks the cell as editingCell so the next
			 * sendSelection carries the text. The editor is removed whenever it is still attached.
			 */
			void commitEditor(CellEditor editor){
				if(editor == this.editor && (!editor.getText().equals(text) || editor.isTextChanged()) && !editLocked){
					setText(editor.getText());
					editing = true;
					editingCell = this;
				}
				if(editor.getParent() != null) {
					removeEditor(editor);
				}
			}

			/**
			 * Places the cell at displayRow times the row height, one pixel shorter with grid
			 * lines so the line below stays visible: row height 20 at display row 3 gives y 60 and
			 * height 19. With column scrolling the cell spans the wider cell panel.
			 */
			public void doLayout(){
				int rowHeight = listBox.getRowHeight();
				if(rowHeight > 0){
					int w = columnScrollEnabled ? column.cellPanel.getWidth() : column.getColumnWidth();
					// With grid lines a one-pixel row leaves no room, so the cell is not placed.
					if(gridLinesVisible && --rowHeight == 0)
						return;
					setBounds(0, displayRow * listBox.getRowHeight(), w, rowHeight);
				}
			}

			public void paint(Graphics g){
				super.paint(g);

				// The open editor draws the cell content
				if(editor != null && editor.getHeight() > 2) {
					return;
				}

				boolean selected = false;
				Color prevColor = g.getColor();
				int width = getWidth();
				int height = getHeight();

				// Selected rows use the system highlight colors; cells in the copy range use the
				// inverse of the colors they would have.
				if(!selectionModel.isCellInRange(column.getIndex(), rowIndex)){
					if(selectionModel.isSelected(rowIndex)) {
						g.setColor(SystemColor.textHighlight);
						selected = true;
					} else {
						g.setColor(getBackground());
					}
					g.fillRect(0, 0, width+20, height);
					g.setColor(selected ? SystemColor.textHighlightText : getForeground());
				} else {
					// Cells inside the copy range are drawn with inverted colors
					Color color;
					if(selectionModel.isSelected(rowIndex)) {
						color = SystemColor.textHighlight;
						selected = true;
					} else {
						color = getBackground();
					}
					g.setColor(new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue()));
					g.fillRect(0, 0, width, height);

					color = selected ? SystemColor.textHighlightText : getForeground();
					g.setColor(new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue()));
				}
				int x2 = width-1;
				Font font = getFont();
				g.setFont(font);
				boolean hasText = !text.isEmpty();
				boolean antiAliasing = Plaf.setTextAntiAlias(g, true);
				FontMetrics metrics = getFontMetrics(font);
				double ascent = FontManager.getInstance().getFontAscent(metrics);
				// The text starts at x 1 unless the alignment below moves it.
				double x3 = 1;
				double wordWidth = hasText ? metrics.getStringBounds(text, g).getWidth() : 0.0;
				switch(alignment){
					case 2: // right
						x3 = x2 - wordWidth;
						break;
					case 3: // center
						x3 = (width - column.centerOffset - wordWidth) / 2.0;
						break;
					default:
						break;
				}
				// The baseline centers the font height in the cell: ascent 12, font height 16 and
				// cell height 19 give 13.5.
				double baseline = ascent + (height - FontManager.getInstance().getFontHeight(metrics)) / 2.0;
				if(hasText) {
					// Graphics2D.drawString supports fractional positions
					((Graphics2D) g).drawString(text, (float) x3, (float) baseline);
				}

				Plaf.setTextAntiAlias(g, antiAliasing);

				int focusIndicator = focusController.getFocusIndicator(column.columnIndex, rowIndex);
				// Focus rectangles appear only when selection or cell focus is on and the list
				// holds the internal focus; the color contrasts with the row background.
				if(selectionEnabled || listBox.isCellFocusMode()){
					g.setColor(selected ? Color.white : Color.black);
					if(focusController.focused){
						if(focusIndicator == 0){
							// Row focus: the rectangle joins the neighbouring cells
							int x1 = 0;
							int w = width;
							if(columnIndex > 0){
								x1 = -1;
								w++;
							}
							if(columnIndex < getColumnCount() - 1) {
								w++;
							}
							BasicGraphicsUtils.drawDashedRect(g, x1, 0, w, height);
						} else if(focusIndicator == 1){
							BasicGraphicsUtils.drawDashedRect(g, 0, 0, width, height);
						}
					}
				}
				g.setColor(prevColor);
				// Show the text as tooltip when it is cut off
				int absoluteX = -column.panelOffsetX;
				// The full text becomes the tooltip only when it is cut off at either edge of the
				// column's visible part.
				boolean cut = absoluteX > x3 || (absoluteX + column.getWidth()) < (x3 + wordWidth);
				setToolTipText(cut ? text : null);
			}

			/**
			 * null lets Swing place the tooltip at its default position.
			 */
			public Point getToolTipLocation(MouseEvent event) {
				return null;
			}

			public boolean isFocusTraversable(){
				return true;
			}
		}

		/**
		 * Background of a cell panel; draws a grid line at each row bottom, at most one per cell
		 * of column 0.
		 */
		class ColumnBackground extends JPanel {
			ColumnBackground() {
				super((LayoutManager) null);
				setBackground(contentPane.getPanelBackground());
			}

			public void paint(Graphics g) {
				super.paint(g);
				if(gridLinesVisible){
					Color prevColor = g.getColor();
					g.setColor(Color.gray);
					int y = getRowHeight()-1;
					int rowHeight = getRowHeight();
					int width = getWidth();
					int height = getHeight();
					for(int i=0, n=PJListBox.this.getColumn(0).cells.size(); i<n && y < height; i++){
						g.drawLine(0, y, width, y);
						y += rowHeight;
					}
					g.setColor(prevColor);
				}
			}
		}
	}

	/**
	 * Frames a scroll bar or arrow button in a gray line border. The component sits inside
	 * innerPanel, shifted by the negative margin so its own edges hide under the frame, and offset
	 * grows it further; a fixed size instead keeps it at that size inside the panel. The scroll
	 * methods act only on a JScrollBar and return -1 otherwise.
	 */
	static class ScrollBarPanel extends JComponent {
		private final JComponent scrollComponent;
		private JPanel innerPanel;
		private ArrowButton topArrow;
		private ArrowButton bottomArrow;
		private Insets margin = new Insets(1, 1, 1, 1);
		private Point offset = new Point(0, 0);
		private Rectangle fixedSize;

		private ScrollBarPanel(JComponent scroll)
		{
			scrollComponent = scroll;
			setSize(scrollComponent.getWidth(), scrollComponent.getHeight());
			setLayout(null);
			innerPanel = new JPanel();
			innerPanel.setLayout(null);
			add(innerPanel);
			innerPanel.setLocation(margin.left, margin.top);
			innerPanel.add(scrollComponent);
			scrollComponent.setLocation(-margin.left, -margin.top);
			setBorder(new LineBorder(Color.gray));
		}

		private void setMargin(Insets margin)
		{
			this.margin = margin;
		}

		private void setOffset(Point offset)
		{
			this.offset = offset;
		}

		private JComponent getScrollComponent()
		{
			return scrollComponent;
		}

		/**
		 * Without a fixed size the component and inner panel follow the panel's size; with one,
		 * the component keeps the fixed size at the bottom-right corner.
		 */
		public void setSize(int width, int height)
		{
			super.setSize(width, height);
			if(fixedSize == null) {
				if(scrollComponent != null)
					scrollComponent.setSize(width, height);
				if(innerPanel != null)
					innerPanel.setSize(width-margin.left-margin.right, height-margin.top-margin.bottom);
			} else {
				if(scrollComponent != null)
					scrollComponent.setBounds(getWidth()-fixedSize.width, getHeight()-fixedSize.height,
						fixedSize.width+offset.x, fixedSize.height+offset.y);
				if(innerPanel != null)
					innerPanel.setSize(fixedSize.height-margin.left-margin.right, fixedSize.width-margin.top-margin.bottom);
			}
		}

		private void setFixedSize(int width, int height)
		{
			fixedSize = new Rectangle(width, height);
		}

		/**
		 * Without a fixed size the component fills the panel between any top and bottom arrow;
		 * with one it is centered.
		 */
		public void setBounds(int x, int y, int width, int height)
		{
			super.setBounds(x, y, width, height);
			if(fixedSize == null)
			{
				if(scrollComponent != null) {
					scrollComponent.setLocation(-margin.left, -margin.top+(topArrow != null ? topArrow.getHeight() : 0));
					scrollComponent.setSize(width+offset.x, height-(topArrow != null ? topArrow.getHeight() : 0)-(bottomArrow != null ? bottomArrow.getHeight() : 0)+offset.y);
				}
			} else if(scrollComponent != null) {
				scrollComponent.setBounds((getWidth()-fixedSize.width)/2, (getHeight()-fixedSize.height)/2,
					fixedSize.width, fixedSize.height);
			}
			if(innerPanel != null)
				innerPanel.setSize(width-margin.left-margin.right, height-margin.top-margin.bottom);
		}

		private void addAdjustmentListener(AdjustmentListener listener){
			if(scrollComponent instanceof JScrollBar)
				((JScrollBar)scrollComponent).addAdjustmentListener(listener);
		}

		/**
		 * Overrides Component.addMouseListener: listeners reach only a wrapped JScrollBar, never
		 * the panel itself.
		 */
		public void addMouseListener(MouseListener listener){
			if(scrollComponent instanceof JScrollBar)
				scrollComponent.addMouseListener(listener);
		}

		void setScrollValue(int value){
			if(scrollComponent instanceof JScrollBar)
				((JScrollBar)scrollComponent).setValue(value);
		}

		private int getScrollValue()
		{
			if(scrollComponent instanceof JScrollBar)
				return ((JScrollBar)scrollComponent).getValue();
			return -1;
		}

		private void setScrollMaximum(int value)
		{
			if(scrollComponent instanceof JScrollBar)
				((JScrollBar)scrollComponent).setMaximum(value);
		}

		private int getScrollMaximum(){
			if(scrollComponent instanceof JScrollBar)
				return ((JScrollBar)scrollComponent).getMaximum();
			return -1;
		}

		private void setUnitIncrement(int unitIncrement)
		{
			if(scrollComponent instanceof JScrollBar)
				((JScrollBar)scrollComponent).setUnitIncrement(unitIncrement);
		}

		private int getUnitIncrement() {
			if(scrollComponent instanceof JScrollBar)
				return ((JScrollBar)scrollComponent).getUnitIncrement();
			return -1;
		}

		private void setBlockIncrement(int blockIncrement) {
			if(scrollComponent instanceof JScrollBar)
				((JScrollBar)scrollComponent).setBlockIncrement(blockIncrement);
		}

		private void setVisibleAmount(int visibleAmount) {
			if(scrollComponent instanceof JScrollBar)
				((JScrollBar)scrollComponent).setVisibleAmount(visibleAmount);
		}

		private int getVisibleAmount() {
			if(scrollComponent instanceof JScrollBar)
				return ((JScrollBar)scrollComponent).getVisibleAmount();
			return -1;
		}

		public void setEnabled(boolean value) {
			if(scrollComponent instanceof JScrollBar)
				((JScrollBar)scrollComponent).setEnabled(value);
		}
	}

	/**
	 * A word or space of a header text, positioned by the header layout.
	 */
	static class TextSegment {
		/** The string that this segment draws */
		final String text;
		final int width;
		final int height;
		/** Ascent of the underlying font */
		final int ascent;

		/** If ended by a line break */
		boolean lineBreakFlag;

		int x;
		int y;

		/**
		 * Width comes from the given metrics; ascent and descent come from the shared FontManager.
		 */
		TextSegment(String text, FontMetrics metrics) {
			this.text = text;
			width = metrics.stringWidth(text);
			ascent = FontManager.getInstance().getFontAscent(metrics);
			height = ascent + FontManager.getInstance().getFontDescent(metrics);
		}

		/**
		 * Offset above 0 shifts the text right by offset and down by offset plus 2; headers draw
		 * at offset 1, or 2 while pressed, so offset 1 puts the baseline 3 pixels lower.
		 */
		void draw(Graphics g, int offset) {
			if(offset > 0) {
				Plaf.drawString(g, text, x+offset, y+ascent+offset+2);
			} else {
				Plaf.drawString(g, text, x, y+ascent);
			}
		}
	}

	/**
	 * Covers the list inside the border and beside the vertical bar. Its gridPanel holds columns,
	 * header labels, dividers and the header line and moves left by the horizontal scroll value,
	 * while vertical scrolling is handled per column. It also takes keyboard focus when no cell
	 * holds it.
	 */
	class ContentPane extends JComponent
		implements
			AdjustmentListener
	{
		/**
		 * Negated horizontal scroll value; the vertical one stays 0.
		 */
		int scrollOffsetX, scrollOffsetY;
		JPanel gridPanel;

		ContentPane() {
			setLayout(null);
			gridPanel = new RowGridPanel();
			add(gridPanel);
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		/**
		 * Every column part goes into the grid panel so it scrolls horizontally as one.
		 */
		void addComponent(JComponent component){
			gridPanel.add(component);
		}

		Color getPanelBackground(){
			return gridPanel.getBackground();
		}

		void invalidateChildren(){
			for(int i=0, n=gridPanel.getComponentCount(); i<n; i++){
				gridPanel.getComponent(i).invalidate();
			}
		}

		/**
		 * Sizes itself from the outer list, minus one pixel per side for a border and the vertical
		 * bar's width less a small overlap: width 300 with a border and a 17-pixel bar gives 298 -
		 * 15 = 283, and 282 for the bounds.
		 */
		public void doLayout(){
			int width = self.getWidth();
			int height = self.getHeight();
			if(width <= 0 || height <= 0) {
				return;
			}

			int x = 0;
			int y = 0;
			scrollOffsetX = -horizontalScroll.getScrollValue();
			scrollOffsetY = 0;
			Rectangle currentBounds = getBounds();

			if(self.hasBorder()) {
				x++;
				y++;
				width -= 2;
				height -= 2;
			}
			if(verticalScrollVisible){
				width -= verticalScrollWidth-2;
			}
			if(horizontalScrollVisible) {
				height -= horizontalScrollHeight-1;
			}

			Rectangle localBounds = new Rectangle(x,y, width - (self.verticalScrollVisible ? 1 : 0), height);

			boolean equalBounds = true;
			if(!(localBounds.equals(currentBounds))){
				equalBounds = false;
				setBounds(localBounds);
			}

			// The last column is laid out first because its panel width decides the content width;
			// with no columns n is -1 and getColumn gives null.
			int n = columns.size()-1;
			if(getColumn(n) != null) {
				getColumn(n).doLayout();
			}

			int lastCellPanelWidth = getColumn(n) != null
				? getColumn(n).getPanelWidth() : 0;
			// Content is at least as wide as the view; a view running past the end is pulled back.
			int contentWidth = Math.max(getColumnX(n) + lastCellPanelWidth, width);
			if(horizontalScrollVisible && (-scrollOffsetX + width) > contentWidth){
				scrollOffsetX = contentWidth - width;
				horizontalScroll.setScrollValue(scrollOffsetX);
			}
			gridPanel.setBounds(scrollOffsetX, scrollOffsetY, contentWidth, height);
			horizontalScroll.setScrollMaximum(contentWidth);
			horizontalScroll.setVisibleAmount(width);

			int visibleHeight = height - headerHeight - headerLineHeight;
			if(columnScrollEnabled){
				visibleHeight -= horizontalScrollHeight-1;
			}

			int rowHeight = getRowHeight();
			if(rowHeight == 0) {
				return;
			}
			// Scroll maximum is all rows plus the leftover part of a row in the visible height, so
			// the last row can reach the bottom edge: 10 rows of 20 with 110 visible pixels give
			// 210.
			int rcal = focusController.getRowCount() * rowHeight;
			if(visibleHeight % rowHeight > 0){
				rcal += visibleHeight % rowHeight;
			}

			verticalScroll.setScrollMaximum(rcal);
			verticalScroll.setUnitIncrement(rowHeight);
			// Block increment is the grid panel's rows minus two: a 200-pixel panel with 20-pixel
			// rows pages by 160.
			int blockIncrement = ((gridPanel.getHeight() / rowHeight) - 2 ) * rowHeight;
			verticalScroll.setBlockIncrement(blockIncrement);
			verticalScroll.setVisibleAmount(visibleHeight);

			// After a size change the focused row is scrolled back into view.
			if(!equalBounds){
				focusController.scrollToRow(focusController.getDisplayRow());
			}
		}

		/**
		 * The horizontal bar moves the grid panel; the vertical bar is forwarded to every column,
		 * each moving its own cell panel.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e) {
			if(e.getSource() == horizontalScroll.getScrollComponent()) {
				int val = horizontalScroll.getScrollValue();
				if(val >= 0) {
					horizontalScroll.setEnabled(true);
					scrollOffsetX = -val;
					if(gridPanel != null) {
						gridPanel.setLocation(scrollOffsetX, scrollOffsetY);
					}
				} else {
					horizontalScroll.setEnabled(false);
					horizontalScroll.setScrollValue(0);
				}
			} else if(e.getSource() == verticalScroll.getScrollComponent()) {
				for(int i=0, n=getColumnCount(); i<n; i++){
					getColumn(i).adjustmentValueChanged(e);
				}
				repaint();
			}
		}

		public boolean isFocusTraversable(){
			return true;
		}

		public void processKeyEvent(KeyEvent e){
			handleKeyEvent(e);
		}

		/**
		 * The pane drives the internal focus flag directly: losing focus clears it and notifies
		 * the owner.
		 */
		public void processFocusEvent(FocusEvent e){
			if(e.getID() == FocusEvent.FOCUS_LOST){
				clearFocus();
			} else if(e.getID() == FocusEvent.FOCUS_GAINED){
				focusController.focused = true;
			}
			repaint();
			super.processFocusEvent(e);
		}

		/**
		 * White background for the whole grid; draws grid lines across all columns below the
		 * header down to the column scroll bar, including empty rows, and a dashed first-row box
		 * for an empty focused list.
		 */
		class RowGridPanel extends JPanel {
			RowGridPanel() {
				super((LayoutManager) null);
				setBackground(Color.white);
			}

			public void paint(Graphics g) {
				super.paint(g);
				Color prevColor = g.getColor();
				if(gridLinesVisible){
					g.setColor(Color.gray);
					int rowHeight = getRowHeight();
					int width = getWidth();
					int y = headerHeight+headerLineHeight + rowHeight-1;
					int height = getHeight();
					// The bar height of column 0 stands for every column.
					int scrollBarHeight = columnScrollEnabled ? getColumn(0).scrollBar.getHeight() : 0;

					if(verticalScroll!=null){
						y -= verticalScroll.getScrollValue() % rowHeight;
					}

					for(; y < height - scrollBarHeight; y += rowHeight){
						g.drawLine(0, y, width, y);
					}
				}
				int columnCount = columns.size();
				if(columnCount > 0)	{
					int rowCount = 0;
					for(int i=0; i<columnCount; i++){
						rowCount = Math.max(rowCount, columns.elementAt(i).cells.size());
					}
					// An empty focused list shows the focus on the first row
					if(rowCount == 0 && focusController.focused){
						g.setColor(Color.black);
						int height = getRowHeight();
						if(gridLinesVisible){
							height--;
						}
						int width = getWidth();
						BasicGraphicsUtils.drawDashedRect(g, 0,
							headerHeight + headerLineHeight,
							width, height);
					}
				}
				g.setColor(prevColor);
			}
		}
	}

	/** Divider line between two columns in the cell area */
	class ColumnDivider extends JComponent implements MouseListener, MouseMotionListener {

		/**
		 * Index of the column to the left of this divider.
		 */
		final int columnIndex;

		final ContentPane container;

		final int dividerStyle;

		ColumnDivider(int columnIndex, ContentPane container, int dividerStyle) {
			this.columnIndex = columnIndex;
			this.container = container;
			this.dividerStyle = dividerStyle;
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		public void doLayout(){
			// Three pixels wide, ending where the next column starts; getColumnX(columnIndex + 1)
			// already includes these 3 pixels.
			setBounds(getColumnX(columnIndex+1)-3, headerHeight + headerLineHeight, 3, container.getHeight());
		}

		public void paint(Graphics g){
			Color prevColor = g.getColor();
			int height = getHeight();

			g.setColor(container.getPanelBackground());
			g.setColor(Color.gray);
			// Style 1 draws one middle line; style 2 draws the outer two, and with column
			// scrolling the right one stops at the bar top while a middle line continues beside
			// the bar.
			if(dividerStyle == 1){
				g.drawLine(1, 0, 1, height);
			} else if(dividerStyle == 2) {
				int scrollTop = height - headerHeight - headerLineHeight - horizontalScrollHeight;
				g.drawLine(0, 0, 0, height);
				g.drawLine(2, 0, 2, columnScrollEnabled ? scrollTop+1 : height);
				if(columnScrollEnabled){
					g.drawLine(1, scrollTop + 1, 1, height);
				}
			}
			// Short grid stubs carry the row lines across the divider.
			if(gridLinesVisible && !columnScrollEnabled){
				g.setColor(Color.gray);
				int y = self.getRowHeight()-1;
				int rowHeight = getRowHeight();
				if(verticalScroll!=null) {
					y -= verticalScroll.getScrollValue() % rowHeight;
				}
				int bottom = height - horizontalScrollHeight;
				for(int i=0, n=getColumn(0).cells.size(); i<n && y < bottom; i++){
					g.drawLine(0, y, 2, y);
					y += rowHeight;
				}
			}
			g.setColor(prevColor);
		}

		public void mouseClicked(MouseEvent e){
		}

		/**
		 * A middle or right press activates the cell of this column in the row under the pointer,
		 * scroll offset included.
		 */
		public void mousePressed(MouseEvent e){
			if((e.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0){
				if(!self.hasFocus()){
					focusController.focused = true;
				} else {
					suppressFocusAction = true;
				}
				if(e.getClickCount() == 1){
					int r = (e.getY()+verticalScroll.getScrollValue())/getRowHeight();
					PJListBoxColumn.CellView c = getColumn(columnIndex).getCell(r, 0);
					if(c != null) {
						focusController.activateCell(c, true, false);
					}
				}
				suppressFocusAction = false;
			}
		}

		public void mouseReleased(MouseEvent e){
		}

		public void mouseEntered(MouseEvent e){
			if(isColumnsResizable()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}
		}

		public void mouseExited(MouseEvent e){
			if(isColumnsResizable()) {
				setCursor(Cursor.getDefaultCursor());
			}
		}

		/**
		 * x is the pointer offset from the divider, so the column grows by x, limited to the pane
		 * width minus 4 and to 0: width 80 dragged by 15 becomes 95.
		 */
		public void mouseDragged(MouseEvent e){
			int x = e.getX();
			PJListBoxColumn column = self.getColumn(columnIndex);
			PJListBoxColumn lastColumn = self.getColumn(getColumnCount()-1);
			int w = column.getColumnWidth();
			if(isColumnsResizable()){
				if(x+w > container.getWidth()){
					column.setVisualWidth(container.getWidth() - 4);
				} else if(x > w*(-1)) {
					column.setVisualWidth(w+x);
					if(!horizontalScrollVisible) {
						// Without horizontal scrolling the last column gives up the width
						lastColumn.setVisualWidth(lastColumn.getColumnWidth() - x);
					}
				} else {
					column.setVisualWidth(0);
				}
				// Marks the width as user-chosen so setColumnWidth(width, true) keeps it.
				column.userResized = true;
				self.validate();
			}
		}

		public void mouseMoved(MouseEvent e){
		}

		public boolean isFocusTraversable(){
			return false;
		}
	}

	/** Divider line between two column headers */
	class HeaderDivider extends JComponent implements MouseListener, MouseMotionListener {
		final ContentPane container;
		final int columnIndex;
		final int style;

		HeaderDivider(int columnIndex, ContentPane container, int style, Color color) {
			this.container = container;
			this.columnIndex = columnIndex;
			this.style = style;
			setBackground(color);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		public void doLayout(){
			// Same geometry as ColumnDivider, but only across the header height.
			setBounds(getColumnX(columnIndex+1)-3, 0, 3, headerHeight);
		}

		public void paint(Graphics g){
			Color prevColor = g.getColor();
			int height = getHeight();
			g.setColor(getBackground());
			g.setColor(Color.gray);
			g.drawLine(1, 0, 1, height);
			g.setColor(prevColor);
		}

		public void mouseClicked(MouseEvent e){
		}

		public void mousePressed(MouseEvent e){
		}

		public void mouseReleased(MouseEvent e){
		}

		public void mouseEntered(MouseEvent e){
			if(isColumnsResizable()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}
		}

		public void mouseExited(MouseEvent e){
			if(isColumnsResizable()) {
				setCursor(Cursor.getDefaultCursor());
			}
		}

		/**
		 * Like ColumnDivider.mouseDragged without shrinking the last column; the grid children are
		 * invalidated so header labels relayout with the new width.
		 */
		public void mouseDragged(MouseEvent e){
			int x = e.getX();
			PJListBoxColumn column = getColumn(columnIndex);
			int w = column.getColumnWidth();
			if(isColumnsResizable()){
				if(x+w > container.getWidth()){
					column.setVisualWidth(container.getWidth() - 4);
				} else if(x > -w) {
					column.setVisualWidth(w+x);
				} else {
					column.setVisualWidth(0);
				}
				column.userResized = true;
				container.invalidateChildren();
				self.validate();
			}
		}

		public void mouseMoved(MouseEvent e){
		}

		public boolean isFocusTraversable(){
			return false;
		}
	}

	/** Header label of a listbox column */
	class CellLabel extends JComponent {
		final int columnIndex;
		/**
		 * Set from the sortable flag: enables the pressed look, sorting on click and the header
		 * background.
		 */
		final boolean isHeader;
		final ContentPane contentPane;
		final PJListBox owner;
		boolean pressed;
		/**
		 * Set by a press, so re-entering the label while the button is held shows the pressed look
		 * again.
		 */
		boolean dragPending;
		String text;
		int alignment;

		/**
		 * Text segments in reading order, built by setText and positioned by doLayout.
		 */
		Vector<TextSegment> lines = new Vector<TextSegment>();

		final boolean fillsWidth;

		CellLabel(int columnIndex, boolean isHeader, ContentPane contentPane, PJListBox owner, boolean fillsWidth) {
			this.columnIndex = columnIndex;
			this.isHeader = isHeader;
			this.contentPane = contentPane;
			this.owner = owner;
			this.fillsWidth = fillsWidth;
			setBackground(isHeader ? ColorMapper.createColor(23) : ColorMapper.createColor(22));
			setForeground(ColorMapper.createColor(17));
			setRequestFocusEnabled(false);
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		/**
		 * Acts on left-button events only; everything goes on to default processing afterwards.
		 */
		public void processMouseEvent(MouseEvent e){
			if((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
				if(e.getID() == MouseEvent.MOUSE_PRESSED){
					// A press on an unfocused list only marks it focused; on a focused list it may
					// start a drag of the range.
					if(!owner.hasFocus()){
						focusController.focused = true;
					} else if(tryStartDrag(e, columnIndex, -1)){
						e.consume();
					}
					// Shift+press starts a whole-column range; a plain press on a sortable header
					// shows it pressed.
					if(e.isShiftDown()){
						selectionModel.startRange(columnIndex, -1);
					} else if(isHeader){
						pressed = true;
						dragPending = true;
						repaint();
						e.consume();
					}
					// With no rows the press still moves focus into the list.
					if(getMaxColumnRows() < 1)
						owner.moveFocusAndRefresh(false, true, true);
				} else if(e.getID() == MouseEvent.MOUSE_RELEASED){
					if(e.isShiftDown()){
						selectionModel.rangeExtended = false;
					} else {
						// The release point is turned into parent coordinates to compare with
						// getBounds, so sorting happens only when released over this label.
						Point p = e.getPoint();
						p.translate(getX(), getY());
						if(isHeader && getBounds().contains(p)){
							dragPending = false;
							if(pressed){
								owner.sortByColumn(columnIndex);
								pressed = false;
								repaint();
								e.consume();
							}
						}
					}
					// After a release the focus moves quietly to row 0 of this column, unless it
					// is already there.
					if(focusController.getRowCount() > 0){
						PJListBoxColumn column = owner.getColumn(columnIndex);
						PJListBoxColumn.CellView cell = column.getCell(0, 0);
						PJListBoxColumn.CellView focusedCell = focusController.getFocusedCell();
						if(focusedCell != null && !focusedCell.equals(cell)){
							focusController.focusCellQuiet(cell);
							PFocusManager.setFocus(column);
						}
					}
				} else if(e.getID() == MouseEvent.MOUSE_ENTERED && e.isShiftDown()){
					selectionModel.extendRange(columnIndex, -1);
				}
				// Leaving while pressed restores the raised look; coming back while the press is
				// pending shows it pressed again.
				if(e.getID() == MouseEvent.MOUSE_EXITED){
					if(isHeader && pressed){
						pressed = false;
						repaint();
						e.consume();
					}
				} else if(e.getID() == MouseEvent.MOUSE_ENTERED && isHeader && !pressed && dragPending){
					pressed = true;
					repaint();
					e.consume();
				}
			}
			super.processMouseEvent(e);
		}

		/**
		 * During a header-range drag the column under the pointer becomes the range end, found by
		 * walking right or left from this column with getColumnX.
		 */
		public void processMouseMotionEvent(MouseEvent e){
			if(e.getID() == MouseEvent.MOUSE_DRAGGED && selectionModel.rangeExtended && selectionModel.rangeStarted){
				int realWithHeader = e.getX() + getColumnX(columnIndex);
				int tmpColumn = columnIndex;
				if(realWithHeader >= getColumnX(tmpColumn)){
					for (; tmpColumn<getColumnCount() && realWithHeader>=getColumnX(tmpColumn+1); tmpColumn++) {}
				} else if(realWithHeader < getColumnX(tmpColumn)) {
					for (; tmpColumn>0 && realWithHeader<getColumnX(tmpColumn); tmpColumn--) {}
				}
				selectionModel.extendRange(tmpColumn, -1);
			}
		}

		/**
		 * Each word and each single space becomes its own segment, and a CR or LF ends the current
		 * one with lineBreakFlag set: "Total amount\r\nEUR" gives Total, a space, amount with a
		 * break, and EUR.
		 */
		void setText(String text){
			this.text = text;
			lines.removeAllElements();
			int startIndex = 0;
			int endIndex = text.length();

			FontMetrics metrics = getFontMetrics(getFont());

			int i;
			char s;
			for (i=0; i<endIndex; i++){
				s = text.charAt(i);
				if(s == ' '){
					lines.addElement(new TextSegment(text.substring(startIndex, i), metrics));
					lines.addElement(new TextSegment(text.substring(i, i+1), metrics));
					startIndex = i+1;
				} else if((s == '\n' || s == '\r') && i >= startIndex){
					lines.addElement(new TextSegment(text.substring(startIndex, i), metrics));
					lines.elementAt(lines.size()-1).lineBreakFlag = true;
					startIndex = i+1;
					char second = startIndex < endIndex ? text.charAt(startIndex) : '\0';
					// CR+LF and LF+CR count as one line break
					if((second == '\r' || second == '\n') && second != s){
						startIndex++;
					}
				}
			}
			// The rest after the last separator becomes a final segment.
			if(i > startIndex){
				lines.addElement(new TextSegment(text.substring(startIndex, i), metrics));
			}
			doLayout();
			repaint();
		}

		TextSegment getLine(int index){
			return (index >= 0 && index < lines.size()) ? lines.elementAt(index) : null;
		}

		void setAlignment(int alignment) {
			this.alignment = alignment;
		}

		/**
		 * The label is one pixel wider than its column on each side except for the first column,
		 * so neighbouring borders overlap.
		 */
		public void doLayout(){
			int containerX = 0;
			int x = owner.getColumnX(columnIndex);
			int preferredWidth;
			if(fillsWidth) {
				preferredWidth = owner.getColumn(columnIndex).getColumnWidth() + (PJListBox.isWindowsXpOrNimbus() ? 1 : 0);
				if (!fillColumnWidth) {
					containerX = preferredWidth - owner.getColumn(columnIndex).getColumnWidth() - 3;
				}
			}
			else
				preferredWidth = owner.getColumn(columnIndex).getColumnWidth();
			setBounds(x-(columnIndex==0 ? 0 : 1), 0, preferredWidth + (columnIndex==0 ? 1 : 2) - (fillsWidth && !fillColumnWidth ? 1 : 0), owner.headerHeight);
			Insets margin = getInsets();
			int width = preferredWidth - (margin.left + margin.right)-2;

			int n = lines.size();
			int lineWidth = 0;
			int y = margin.top;
			int lineAscent = 0;
			int fromIndex = 0;
			boolean lineBreak = false;
			for(int i=0; i<n; i++){
				TextSegment item = getLine(i);
				int itemWidth = item.width;
				// A segment joins the line when the line is empty, it fits, or it is a space, so
				// spaces never start a new line; a break flag forces the next segment onto a new
				// line. With width 60, Total (35) and a space (4) fit at 39, but amount (45)
				// wraps.
				if(!lineBreak && (lineWidth == 0 || lineWidth + itemWidth <= width || item.text.equals(" "))){
					lineWidth += itemWidth;
					lineAscent = Math.max(lineAscent, item.ascent);
				} else {
					layout(margin.left, y, width-lineWidth, lineAscent, fromIndex, i, containerX);
					lineWidth = itemWidth;
					// The next line starts below the tallest part of the previous one plus line
					// spacing.
					y += Math.max(lineAscent, item.height)+owner.getLineSpacing();
					fromIndex = i;
				}
				lineBreak = item.lineBreakFlag;
			}
			// The last line is positioned after the loop.
			layout(margin.left, y, width-lineWidth, lineAscent, fromIndex, n, containerX);
		}

		/** Positions the segments of one header line */
		void layout(int x, int y, int width, int height, int startRow, int endRow, int containerX){
			// width is the free space on the line. Alignment 1 indents by one pixel, 3 centers and
			// 2 right-aligns with 2 pixels spare minus containerX; a trailing space is pushed past
			// the edge so it does not shift the visible text.
			if(endRow > startRow){
				if(alignment == 1){
					x++;
				} else if(alignment == 3){
					x += width/2;
					TextSegment last = getLine(endRow-1);
					if(last.text.equals(" ")){
						x += last.width/2;
					}
				} else if(alignment == 2){
					x += width - 2 - containerX;
					TextSegment last = getLine(endRow-1);
					if(last.text.equals(" ")){
						x += last.width;
					}
				}
				for(int i=startRow; i<endRow; i++){
					TextSegment item = getLine(i);
					item.x = x;
					item.y = y;
					x += item.width;
				}
			}
		}

		public void paint(Graphics g){
			Color prevColor = g.getColor();
			// Columns in a header range get a highlight color.
			g.setColor(selectionModel.isColumnInRange(columnIndex) ? ColorMapper.createColor(15) : getBackground());
			int height = getHeight();
			int width = getWidth();

			g.fillRect(0, 0, width, height);
			g.setColor(getForeground());
			g.setFont(getFont());

			int margin = isHeader ? (pressed ? 2 : 1) : 0;
			for(TextSegment line : lines){
				line.draw(g, margin);
			}

			if(isHeader){
				int bottom = height-1;
				int fullRight = width-1;
				// The raised edge swaps its two colors while pressed, giving a sunken look.
				if(!pressed){
					g.setColor(ColorMapper.createColor(22));
					g.drawLine(0, 0, width, 0);
					g.drawLine(0, 0, 0, height);

					g.setColor(ColorMapper.createColor(24));
					g.drawLine(1, bottom, width, bottom);
					g.drawLine(fullRight, 1, fullRight, bottom);
				} else {
					g.setColor(ColorMapper.createColor(24));
					g.drawLine(0, 0, width, 0);
					g.drawLine(0, 0, 0, height);

					g.setColor(ColorMapper.createColor(22));
					g.drawLine(1, bottom, width, bottom);
					g.drawLine(fullRight, 1, fullRight, bottom);
				}
			}
			g.setColor(prevColor);
		}

		public boolean isFocusTraversable(){
			return false;
		}
	}

	/** Line between the header and the cells */
	class HeaderLine extends JComponent {
		final int lineStyle;

		/**
		 * headerHeight must already be set: without a header the line keeps height 0.
		 */
		HeaderLine(int lineStyle) {
			this.lineStyle = lineStyle;
			if(headerHeight > 0){
				if(lineStyle == 1) {
					headerLineHeight = 1;
				} else if(lineStyle == 2){
					headerLineHeight = 3;
				}
			}
		}

		public void doLayout(){
			setBounds(0, headerHeight, self.contentPane.gridPanel.getWidth(), headerLineHeight);
		}

		public void paint(Graphics g){
			Color prevColor = g.getColor();
			int width = getWidth();
			g.setColor(self.contentPane.getPanelBackground());
			g.fillRect(0, 0, width, 3);
			g.setColor(Color.gray);
			if(lineStyle == 1){
				g.drawLine(0, 0, width, 0);
			} else if(lineStyle == 2) {
				g.drawLine(0, 0, width, 0);
				g.drawLine(0, 2, width, 2);
			}
			g.setColor(prevColor);
		}
	}

	/**
	 * A text field placed over a cell for editing. Document changes set textChanged, which
	 * CellView.isEditing and commitEditor read, and with editMode 2 an UndoManager collects edits.
	 * It collapses to height 0 on a temporary focus loss and commits on a permanent loss or a
	 * navigation key.
	 */
	class CellEditor extends JTextField implements DocumentListener {
		PJListBoxColumn.CellView cell;
		ComboKeyHandler keyHandler;
		boolean textChanged;
		int maxLength;
		boolean clicked;
		int expandedHeight;
		boolean closeRequested;
		final UndoManager undoManager;
		boolean repaintPending;

		CellEditor(PJListBoxColumn.CellView cell, int editorType, int maxLength) {
			// super(maxLength) sets the column count used for the preferred width; the key handler
			// receives the editor type plus 128.
			super(maxLength);
			this.cell = cell;
			this.maxLength = maxLength;
			WideCaret.installOn(this);
			setBorder(new EmptyBorder(0, 0, 0, 0));
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			keyHandler = new ComboKeyHandler(this, editorType + 128, maxLength);
			addKeyListener(keyHandler);
			textChanged = false;
			if(cell.column.caretAtStart) {
				setCaretPosition(0);
			}
			getDocument().addDocumentListener(this);
			UndoManager manager = null;
			if(owner.getPhantomApplet().editMode == 2) {
				manager = new UndoManager();
				getDocument().addUndoableEditListener(manager);
			}
			undoManager = manager;
		}

		public void changedUpdate(DocumentEvent e) {
			textChanged = true;
		}

		public void insertUpdate(DocumentEvent e) {
			textChanged = true;
		}

		public void removeUpdate(DocumentEvent e) {
			textChanged = true;
		}

		/**
		 * Programmatic text is neither undoable nor an edit: undo history is dropped before and
		 * after, and textChanged is cleared after the listener set it.
		 */
		public void setText(String text) {
			if(undoManager != null) {
				undoManager.discardAllEdits();
			}
			super.setText(text);
			if(hasFocus()) {
				positionCaret();
			}
			textChanged = false;
			if(undoManager != null) {
				undoManager.discardAllEdits();
			}
		}

		/**
		 * With caretAtStart, select-all selects backwards from the end so the caret ends at 0;
		 * without it, select-all selects normally, else the caret goes to the end.
		 */
		private void positionCaret() {
			boolean selectAll = cell.column.selectAllOnFocus;
			int length = getText().length();
			if(cell.column.caretAtStart) {
				if(selectAll) {
					setCaretPosition(length);
					moveCaretPosition(0);
				} else {
					setCaretPosition(0);
				}
			} else if(selectAll) {
				selectAll();
			} else {
				setCaretPosition(length);
			}
		}

		public void paste() {
			PJEntryField.pasteClipboard(this);
		}

		/** Shows the editor with its last height, or collapses it to zero height */
		void setExpanded(boolean expanded) {
			// expandedHeight keeps the last nonzero height so a collapsed editor comes back at it.
			int height = getHeight();
			if(expanded) {
				if(height == 0) {
					setSize(getWidth(), expandedHeight);
					WideCaret.installOn(this);
				} else {
					expandedHeight = height;
				}
				invalidate();
			} else {
				setSize(getWidth(), 0);
				if(height > 0) {
					expandedHeight = height;
				}
			}
		}

		boolean isExpanded() {
			if(!isVisible()) {
				return false;
			}
			return getHeight() > 0;
		}

		PJListBoxColumn.CellView getCell() {
			return cell;
		}

		boolean isTextChanged() {
			return textChanged;
		}

		public boolean isFocusTraversable() {
			return true;
		}

		public void processFocusEvent(FocusEvent e) {
			super.processFocusEvent(e);
			if(e.getID() == FocusEvent.FOCUS_LOST) {
				// Focus losses before the list's first paint are ignored.
				if(initialPaint) {
					return;
				}
				if(isExpanded()) {
					// A permanent loss commits the edit; a temporary one, or any loss after it,
					// only collapses the editor and keeps its text.
					if(!e.isTemporary() && !editorFocusSuppressed) {
						suppressFocusAction = false;
						cell.commitEditor(this);
						clearFocus();
					} else {
						editorFocusSuppressed = true;
						setExpanded(false);
						clearFocus();
						cell.repaint();
						owner.fireCloseEvent();
					}
					// An editor marked for removal while focused removes itself now, committing
					// first.
					if(closeRequested) {
						closeRequested = false;
						suppressFocusAction = false;
						setVisible(false);
						Container parent = getParent();
						if(parent != null) {
							cell.commitEditor(this);
							parent.remove(this);
						}
						return;
					}
				}
			}
			// On gain a collapsed editor expands and the owner is notified; the caret is placed on
			// every gain.
			if(e.getID() == FocusEvent.FOCUS_GAINED) {
				if(!isExpanded()) {
					setExpanded(true);
					invalidate();
					repaint();
					editorFocusSuppressed = false;
					owner.openList(true);
				}
				positionCaret();
				owner.open();
			}
		}

		public void processKeyEvent(KeyEvent e) {
			// Every key is dropped while the session is locked.
			if(owner.getSessionManager().isSessionLocked()) {
				return;
			}
			boolean keyPressed = e.getID() == KeyEvent.KEY_PRESSED;
			boolean keyTyped = e.getID() == KeyEvent.KEY_TYPED;
			boolean shift = e.isShiftDown();
			boolean alt = e.isAltDown();
			boolean ctrl = e.isControlDown();
			boolean meta = e.isMetaDown();
			switch(e.getKeyCode()) {
				// Tab, End and Home stay with the text field, from where Tab reaches focus
				// traversal.
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_END:
				case KeyEvent.VK_HOME:
					super.processKeyEvent(e);
					break;
				case KeyEvent.VK_ENTER:
					if(keyPressed) {
						if(!enterKeyHandled && !e.isControlDown()) {
							super.processKeyEvent(e);
							break;
						}
						// Enter commits, then moves to the next editable cell after this row.
						cell.commitEditor(this);
						e.consume();
						focusController.moveToRow(cell.getRowIndex());
					}
					break;
				case KeyEvent.VK_PAGE_UP:
					if(keyPressed) {
						// Page keys commit first, then fire the owner action or page like
						// handleKeyEvent; other modifier mixes only commit.
						cell.commitEditor(this);
						if((ctrl && !meta && !shift && !alt && !pageKeysInverted) || (!ctrl && !meta && !shift && !alt && pageKeysInverted)) {
							e.consume();
							focusController.focusCurrent(false, false);
							if(owner != null) {
								owner.fireAction(10);
							}
							break;
						}
						if((ctrl && !meta && !shift && !alt && pageKeysInverted) || (!ctrl && !meta && !shift && !alt && !pageKeysInverted)) {
							e.consume();
							focusController.pageUp();
						}
					}
					break;
				case KeyEvent.VK_PAGE_DOWN:
					if(keyPressed) {
						cell.commitEditor(this);
						if((ctrl && !meta && !shift && !alt && !pageKeysInverted) || (!ctrl && !meta && !shift && !alt && pageKeysInverted)) {
							e.consume();
							focusController.focusCurrent(false, false);
							if(owner != null) {
								owner.fireAction(11);
							}
							break;
						}
						if((ctrl && !meta && !shift && !alt && pageKeysInverted) || (!ctrl && !meta && !shift && !alt && !pageKeysInverted)) {
							e.consume();
							focusController.pageDown();
						}
					}
					break;
				case KeyEvent.VK_UP:
					// Up leaves the editor only below the first display row.
					if(keyPressed && cell.displayRow > 0) {
						cell.commitEditor(this);
						e.consume();
						focusController.moveUp(true);
					}
					break;
				case KeyEvent.VK_DOWN:
					if(keyPressed) {
						int rows = focusController.rowCount;
						// On the last display row Down stays in the editor unless every column's
						// limit allows another row.
						if(cell.displayRow >= rows - 1) {
							int cc = getColumnCount();
							for(int i=0; i<cc; i++) {
								if(rows >= getColumn(i).getRowCount()) {
									return;
								}
							}
						}
						cell.commitEditor(this);
						e.consume();
						focusController.moveDown(true);
					}
					break;
				default:
					super.processKeyEvent(e);
					// After a typed character, a field that reached maxLength moves on by a
					// synthetic Tab when the column auto-tabs: maxLength 4 with "1234" and nothing
					// selected gives 4 >= 4. Selected text counts as free because typing replaces
					// it.
					if(keyTyped && e.getKeyCode() == 0) {
						String selectedText = getSelectedText();
						int selected = 0;
						if(selectedText != null) {
							selected = selectedText.length();
						}
						// A full field moves on to the next cell
						if(getText().length() - selected >= maxLength && cell.getOwnerColumn().isAutoTab()) {
							e.consume();
							tabDispatched = true;
							dispatchEvent(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_TAB, '\t'));
						}
					}
					break;
			}
		}

		/**
		 * Expands before taking focus; repaintPending makes the next paint mark the whole editor
		 * dirty.
		 */
		public void grabFocus() {
			setExpanded(true);
			super.grabFocus();
			repaintPending = true;
			repaint();
		}

		public void requestFocus() {
			setExpanded(true);
			super.requestFocus();
			repaintPending = true;
			repaint();
		}

		public void paint(Graphics g) {
			if(repaintPending) {
				repaintPending = false;
				RepaintManager.currentManager(this).markCompletelyDirty(this);
			}
			super.paint(g);
		}

		/**
		 * A double click reattaches the editor if needed and runs the cell's click handling; a
		 * single click only records clicked.
		 */
		protected void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);
			if(cell != null && e.getID() == MouseEvent.MOUSE_PRESSED && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && !e.isShiftDown()) {
				if(e.getClickCount() > 1) {
					clicked = true;
					if(!cell.hasEditor()) {
						cell.setEditor(this);
					}
					cell.handleClick(e);
				} else {
					clicked = true;
				}
			}
		}
	}

	/**
	 * Tracks the focused cell and moves the focus.
	 */
	class FocusController {
		boolean focused;
		/**
		 * Model row of the focused cell.
		 */
		int focusedRow;
		int focusedColumn;
		/** 0 = row focus, 1 = cell focus */
		int focusMode;
		/**
		 * Rows the list reports, kept apart from the cell counts; addLine, setRowCount and
		 * insertLine change it.
		 */
		int rowCount;
		int lastRow = -1;
		/**
		 * Editor opened by openEditor, cleared when its cell removes it.
		 */
		CellEditor activeEditor;
		boolean editorPending;
		/**
		 * Cell last activated; activateCell compares against it to decide whether to commit the
		 * open editor.
		 */
		PJListBoxColumn.CellView activeCell;
		/** Guards against re-entrant notification */
		private volatile boolean notifying;

		FocusController() {
			focusMode = 0;
			focused = false;
			focusedRow = 0;
			setFocusedColumn(0);
			editorPending = false;
		}

		void setFocusedColumn(int column) {
			focusedColumn = column;
		}

		int getFocusedColumn() {
			return focusedColumn;
		}

		boolean hasEditorFocus() {
			CellEditor editor = activeEditor;
			return editor != null && editor.hasFocus();
		}

		/**
		 * Moves the focus mark to a cell and tells the owner. Leaving the cell of an open editor
		 * removes that editor, and an editor is reopened at the target unless suppressFocusAction
		 * is set.
		 */
		void focusCell(int column, int row, boolean force) {
			boolean refocus = false;
			if((row != focusedRow || column != getFocusedColumn()) && activeEditor != null) {
				refocus = !suppressFocusAction;
				activeEditor.getCell().removeEditor(activeEditor);
			}
			int n = getRowCount();
			// A row past the end is clamped, or with row wrapping owner.insertLine is called once
			// per missing row while every column's limit allows: 5 rows and target 7 allow up to 3
			// calls.
			if(row >= n) {
				if(!rowWrapEnabled) {
					row = n - 1;
				} else {
					for(int r=n; r<=row; r++) {
						boolean addRow = true;
						int cc = getColumnCount();
						for(int c=0; c<cc; c++) {
							if(rowCount >= getColumn(c).rowCount) {
								addRow = false;
								break;
							}
						}
						if(addRow) {
							owner.insertLine();
						}
					}
				}
			}
			// A column without that row falls back to the first column that has it, or to 0.
			if(!hasCell(column, row)) {
				column = 0;
				int size = columns.size();
				for(; !hasCell(column, row) && column < size; column++) {}
				if(column >= size) {
					column = 0;
				}
			}
			boolean changed = focusMoved || row != focusedRow || column != getFocusedColumn();
			setFocusedColumn(column);
			focusedRow = row;
			scrollToRow(row);
			contentPane.repaint();
			// Notification is skipped on re-entry, since activateCell calls back into focusCell.
			if(!notifying) {
				notifying = true;
				if(refocus) {
					PJListBoxColumn.CellView cell = getCellAt(column, row, -1);
					if(cell != null && activeCell != cell) {
						activateCell(cell, true, force);
					}
				}
				// The owner gets the focus position whenever it changed or no programmatic move is
				// in progress.
				if(changed || !suppressFocusAction) {
					sendSelection(true, false);
					owner.openList(true);
				}
				notifying = false;
			}
		}

		boolean hasCell(int column, int row) {
			PJListBoxColumn c = getColumn(column);
			if(c != null) {
				return c.cells.size() > row;
			}
			return false;
		}

		/**
		 * Selects the target row (the last row when it lies past the end) unless selection is off
		 * or locked, then focuses: a negative row refocuses the current cell and an unknown column
		 * uses column 0.
		 */
		void navigateTo(int column, int row, boolean addToSelection, boolean force) {
			if(selectionEnabled && !isSelectionLocked()) {
				if(row >= 0 && row < rowCount) {
					selectionModel.selectRow(row, addToSelection);
				} else if(row >= rowCount) {
					selectionModel.selectRow(rowCount - 1, addToSelection);
				}
			}
			if(column >= 0 && column < getColumnCount()) {
				if(row >= 0) {
					if(row < rowCount) {
						focusCell(column, row, force);
					} else {
						focusCell(column, row, force);
					}
				} else {
					focusOnCurrentCell(false, true, true);
				}
			} else if(row >= 0 && row < rowCount) {
				focusCell(0, row, force);
			} else if(row == -1 && focusedRow > -1) {
				focusCell(0, focusedRow, force);
			}
		}

		void selectCell(int column, int row) {
			navigateTo(column, row, false, false);
		}

		/**
		 * Position of the focused row on screen; under a sort this is the sorter's display row.
		 */
		int getDisplayRow() {
			if(sortDirection == 0) {
				return focusedRow;
			}
			return columnSorter.displayRowOf(focusedRow);
		}

		PJListBoxColumn.CellView getFocusedCell() {
			PJListBoxColumn column = getColumn(getFocusedColumn());
			if(column != null) {
				PJListBoxColumn.CellView cell = column.getCell(focusedRow, 0);
				if(cell != null) {
					return cell;
				}
			}
			return null;
		}

		void setCellFocusMode(boolean enable) {
			if(enable) {
				focusMode = 1;
			}
		}

		int getFocusMode() {
			return focusMode;
		}

		/** @return 0 for row focus, 1 for cell focus, -1 if the cell shows no focus */
		int getFocusIndicator(int column, int row) {
			if(!focused) {
				return -1;
			}
			if(focusMode == 0 && focusedRow == row) {
				return 0;
			}
			if(focusMode == 1 && getFocusedColumn() == column && focusedRow == row) {
				return 1;
			}
			return -1;
		}

		void setRowCount(int rows) {
			rowCount = rows;
		}

		int getRowCount() {
			return rowCount;
		}

		/**
		 * At the last row, in cell focus mode or with autoSelectNext, and with row wrapping, a new
		 * row is requested first when every column's limit allows. The move then replaces the
		 * selection with the next row, or at the end only scrolls to the bottom, and activates the
		 * cell in the focused column.
		 */
		void moveDown(boolean activate) {
			int row = focusedRow;
			if(focusedRow + 1 >= getMaxColumnRows() && (isCellFocusMode() || autoSelectNext) && rowWrapEnabled) {
				boolean addRow = true;
				int cc = getColumnCount();
				for(int c=0; c<cc; c++) {
					if(addRow && rowCount >= getColumn(c).getRowCount()) {
						addRow = false;
					}
				}
				if(addRow) {
					owner.insertLine();
				}
			}
			if(sortDirection == 0) {
				if(focusedRow < rowCount - 1) {
					row = focusedRow + 1;
					if(selectionEnabled && !isSelectionLocked()) {
						selectionModel.deselectRow(focusedRow, true);
						selectionModel.selectSingleRow(row);
					}
					scrollToRow(row);
				} else if(verticalScrollVisible) {
					verticalScroll.setScrollValue(verticalScroll.getScrollMaximum());
				}
			} else {
				// Under a sort, the move follows display order and modelRowAt turns it back into
				// a model row.
				int position = columnSorter.displayRowOf(focusedRow);
				if(position < rowCount - 1) {
					position++;
					row = columnSorter.modelRowAt(position);
					if(selectionEnabled && !isSelectionLocked()) {
						selectionModel.deselectRow(focusedRow, true);
						selectionModel.selectSingleRow(row);
					}
				} else if(verticalScrollVisible) {
					verticalScroll.setScrollValue(verticalScroll.getScrollMaximum());
				}
			}
			contentPane.repaint();
			PJListBoxColumn.CellView cell = getCellAt(getFocusedColumn(), row, 1);
			if(cell != null && activate) {
				activateCell(cell, false, true);
			}
		}

		/**
		 * Mirror of moveDown without requesting rows; at the top it scrolls to 0.
		 */
		void moveUp(boolean activate) {
			int row = focusedRow;
			if(sortDirection == 0) {
				if(focusedRow > 0) {
					row = focusedRow - 1;
					if(selectionEnabled && !isSelectionLocked()) {
						selectionModel.deselectRow(focusedRow, true);
						selectionModel.selectSingleRow(row);
					}
					scrollToRow(row);
				} else if(verticalScrollVisible) {
					verticalScroll.setScrollValue(0);
				}
			} else {
				int position = columnSorter.displayRowOf(focusedRow);
				if(position > 0) {
					position--;
					row = columnSorter.modelRowAt(position);
					if(selectionEnabled && !isSelectionLocked()) {
						selectionModel.deselectRow(focusedRow, true);
						selectionModel.selectSingleRow(row);
					}
					scrollToRow(row);
				} else if(verticalScrollVisible) {
					verticalScroll.setScrollValue(0);
				}
			}
			contentPane.repaint();
			PJListBoxColumn.CellView cell = getCellAt(getFocusedColumn(), row, 1);
			if(cell != null && activate) {
				activateCell(cell, false, true);
			}
		}

		/**
		 * Moves one column right and stays put when that column has no cell in this row. From the
		 * last column it wraps to column 0 of the next row by moveDown, then activates the cell
		 * there.
		 */
		void moveRight() {
			int row = focusedRow;
			int column = getFocusedColumn();
			if(column < columns.size() - 1) {
				column++;
				if(!hasCell(column, row)) {
					column = getFocusedColumn();
					row = focusedRow;
				}
			} else if(row < rowCount - 1) {
				column = 0;
				row++;
				if(hasCell(column, row)) {
					moveDown(true);
				} else {
					column = getFocusedColumn();
				}
				row = focusedRow;
			}
			scrollToColumn(column);
			contentPane.repaint();
			PJListBoxColumn.CellView cell = getCellAt(column, row, 1);
			if(cell != null) {
				activateCell(cell, false, true);
			}
		}

		/**
		 * From the first column it wraps to the last column of the previous row via moveUp.
		 */
		void moveLeft() {
			int row = focusedRow;
			int column = getFocusedColumn();
			if(column > 0) {
				column--;
				if(!hasCell(column, row)) {
					column = getFocusedColumn();
					row = focusedRow;
				}
			} else if(row > 0) {
				column = columns.size() - 1;
				row--;
				if(hasCell(column, row)) {
					moveUp(true);
				} else {
					column = getFocusedColumn();
				}
				row = focusedRow;
			}
			scrollToColumn(column);
			contentPane.repaint();
			PJListBoxColumn.CellView cell = getCellAt(column, row, 1);
			if(cell != null) {
				activateCell(cell, false, true);
			}
		}

		/**
		 * Scans forward row by row from the focused cell for an editable column whose cell is not
		 * read-only, returning null after the last row and also at the first position without a
		 * cell. From column 2 of 3 on row 4, the first candidate is column 0 of row 5.
		 */
		PJListBoxColumn.CellView nextEditableCell() {
			int column = getFocusedColumn();
			int row = focusedRow;
			int cc = getColumnCount();
			PJListBoxColumn.CellView cell;
			PJListBoxColumn col;
			do {
				if(column < cc - 1) {
					column++;
				} else {
					if(row >= rowCount - 1) {
						return null;
					}
					column = 0;
					row++;
				}
				col = getColumn(column);
				cell = col.getCell(row, 1);
			} while(cell != null && (!col.isEditable() || cell.isReadOnly()));
			return cell;
		}

		/**
		 * Backward version of nextEditableCell, returning null before row 0.
		 */
		PJListBoxColumn.CellView previousEditableCell() {
			int column = getFocusedColumn();
			int row = focusedRow;
			int cc = getColumnCount();
			PJListBoxColumn.CellView cell;
			PJListBoxColumn col;
			do {
				if(column > 0) {
					column--;
				} else {
					if(row <= 0) {
						return null;
					}
					column = cc - 1;
					row--;
				}
				col = getColumn(column);
				cell = col.getCell(row, 1);
			} while(cell != null && (!col.editable || cell.isReadOnly()));
			return cell;
		}

		/**
		 * Replaces any open editor. The length limit comes from the cell, or from the column when
		 * the cell has none and is writable. The editor sits at -panelOffsetX so it covers the
		 * visible part of the column, one pixel shorter with grid lines, and takes focus.
		 */
		void openEditor(PJListBoxColumn.CellView cell) {
			if(cell.hasEditor()) {
				cell.closeEditor();
			}
			int maxLength = cell.getMaxLength();
			if(maxLength == 0 && !cell.isReadOnly()) {
				maxLength = cell.getOwnerColumn().getMaxLength();
			}
			CellEditor editor = new CellEditor(cell, cell.getOwnerColumn().getEditorType(), maxLength);
			editor.setText(cell.text);
			int rowHeight = getRowHeight();
			if(self.gridLinesVisible) {
				rowHeight--;
			}
			editor.setBounds(-cell.column.panelOffsetX, 0, cell.column.getWidth(), rowHeight);
			cell.setEditor(editor);
			PFocusManager.setFocus(editor);
			activeEditor = editor;
			cell.repaint();
			activeCell = cell;
		}

		void clearEditor() {
			if(activeEditor != null) {
				activeEditor = null;
			}
		}

		void focusCurrent(boolean sendEvent, boolean force) {
			focusOnCurrentCell(sendEvent, true, force);
		}

		/**
		 * Keyboard focus goes to the row's cell in the focused column, or to the content pane when
		 * there is none.
		 */
		private void focusRow(int row) {
			boolean focusSet = false;
			focusCell(getFocusedColumn(), row, false);
			PJListBoxColumn column = columns.elementAt(getFocusedColumn());
			int size = column.cells.size();
			if(size > 0 && row >= 0 && row < size) {
				PJListBoxColumn.CellView cell = column.cells.elementAt(row);
				if(Plaf.findFocusOwner(cell) != cell) {
					PFocusManager.setFocus(cell);
				} else {
					PFocusManager.setFocus(column.cells.elementAt(row));
				}
				focusSet = true;
			}
			if(!focusSet) {
				PFocusManager.setFocus(contentPane);
			}
			self.repaint();
		}

		/**
		 * Brings keyboard focus back to the focused cell after clamping column and row into range.
		 * An empty list requests a row when possible and otherwise focuses the content pane. Any
		 * exception is logged and focus goes to the content pane.
		 */
		void focusOnCurrentCell(boolean sendEvent, boolean closeEditor, boolean force) {
			try {
				int columnIndex = getFocusedColumn();
				if(columnIndex < 0 || columnIndex >= columns.size()) {
					setFocusedColumn(0);
					columnIndex = getFocusedColumn();
				}
				PJListBoxColumn column = columns.elementAt(columnIndex);
				PJListBoxColumn.CellView cell = null;
				if(rowCount == 0) {
					if(canAddRow()) {
						moveDown(true);
						return;
					}
					PFocusManager.setFocus(contentPane);
					return;
				}
				if(focusedRow >= rowCount) {
					focusedRow = rowCount - 1;
				}
				int size = column.cells.size();
				if(focusedRow >= size) {
					focusedRow = size - 1;
				}
				// Row focus mode selects the row when not yet selected and focuses its cell.
				if(focusMode == 0) {
					if(selectionEnabled) {
						if(focusedRow >= 0 && !isSelectionLocked() && !selectionModel.isSelected(focusedRow)) {
							selectionModel.selectSingleRow(focusedRow);
						}
						focusCell(getFocusedColumn(), focusedRow, force);
					}
					focusRow(focusedRow);
				} else {
					if(column.isEditable()) {
						if(focusedRow >= 0) {
							// A forced call without send but with closeEditor restarts at the
							// first editable cell: row -1 and a column past the end make
							// nextEditableCell begin at column 0 of row 0.
							if(!sendEvent && closeEditor && force) {
								focusedRow = -1;
								setFocusedColumn(columns.size());
								cell = nextEditableCell();
							} else {
								cell = column.cells.elementAt(focusedRow);
							}
						}
					} else {
						// For a read-only column the same restart is tried, and the old position
						// comes back when nothing editable exists.
						if(closeEditor) {
							if(!sendEvent && force) {
								int savedRow = focusedRow;
								int savedColumn = focusedColumn;
								focusedRow = -1;
								setFocusedColumn(columns.size());
								cell = nextEditableCell();
								if(cell == null) {
									focusedRow = savedRow;
									focusedColumn = savedColumn;
								}
							} else {
								cell = column.cells.elementAt(focusedRow);
							}
						}
						if(cell == null) {
							int cellCount = column.cells.size();
							if(focusedRow < cellCount && focusedRow >= 0) {
								cell = column.cells.elementAt(focusedRow);
							}
						}
					}
					if(cell != null) {
						activateCell(cell, false, true);
						JComponent component = cell.editor != null ? cell.editor : cell;
						if(Plaf.findFocusOwner(component) != component) {
							PFocusManager.setFocus(component);
						}
					} else {
						PFocusManager.setFocus(contentPane);
					}
				}
			} catch(Exception e) {
				PFocusManager.setFocus(contentPane);
				owner.getPhantomApplet()
					.logInternalProgramError("PJListBox$PJListBoxFocusManager.focusOnCurrentCell", e);
			}
		}

		void focusCellQuiet(PJListBoxColumn.CellView cell) {
			activateCell(cell, false, false);
		}

		/**
		 * Main route for user-driven focus changes. Moving to another cell commits the open
		 * editor; staying on the same cell with addToSelection reuses its editor. The row is
		 * selected unless the call is forced in locked mode, the focus mark moves, and an editable
		 * writable cell gets an editor while others get keyboard focus.
		 */
		void activateCell(PJListBoxColumn.CellView cell, boolean addToSelection, boolean force) {
			if(focusLocked) {
				return;
			}
			boolean changed = activeCell != cell;
			if(activeEditor != null && changed) {
				activeEditor.getCell().commitEditor(activeEditor);
			}
			if(addToSelection && !changed) {
				activeEditor = activeCell.getEditor();
			}
			int column = cell.getOwnerColumn().getIndex();
			int row = cell.getRowIndex();
			if(selectionEnabled && (!force || !isSelectionLocked())) {
				selectionModel.selectRow(row, addToSelection);
			}
			contentPane.repaint();
			focusCell(column, row, force);
			if(cell.getOwnerColumn().isEditable() && !cell.isReadOnly()) {
				if(!changed && activeEditor != null) {
					if(activeEditor != null) {
						PFocusManager.setFocus(activeEditor);
					}
				} else {
					openEditor(cell);
				}
			} else {
				PFocusManager.setFocus(cell);
			}
			activeCell = cell;
		}

		/**
		 * Starting at the last column of the row makes nextEditableCell try column 0 of the next
		 * row first: row 3 with 4 columns starts at (3, 3) and tries (0, 4). Without row wrapping
		 * a failed search returns to the saved column on the saved row; with it the owner is asked
		 * for rows while canAddRow holds.
		 */
		void moveToRow(int row) {
			int savedRow = focusedRow;
			int savedColumn = getFocusedColumn();
			focusedRow = row;
			setFocusedColumn(getColumnCount() - 1);
			boolean searching = true;
			while(searching) {
				PJListBoxColumn.CellView cell = nextEditableCell();
				if(cell != null) {
					focusCellQuiet(cell);
					break;
				}
				if(!rowWrapEnabled) {
					setFocusedColumn(savedColumn);
					focusCellQuiet(getCellAt(getFocusedColumn(), savedRow, 1));
					break;
				}
				searching = canAddRow();
				if(searching) {
					owner.insertLine();
				}
			}
		}

		/**
		 * First and last cells follow display order, so under a sort they are the sorter's first
		 * and last rows.
		 */
		void moveToFirstCell() {
			int row;
			if(sortDirection == 0) {
				row = 0;
			} else {
				row = columnSorter.modelRowAt(0);
			}
			if(selectionEnabled && focusMode == 0 && !isSelectionLocked()) {
				selectionModel.selectSingleRow(row);
			}
			focusCell(getFocusedColumn(), row, false);
		}

		void moveToLastCell() {
			int row;
			if(sortDirection == 0) {
				row = rowCount - 1;
			} else {
				row = columnSorter.modelRowAt(rowCount - 1);
			}
			if(selectionEnabled && focusMode == 0 && !isSelectionLocked()) {
				selectionModel.selectSingleRow(row);
			}
			focusCell(getFocusedColumn(), row, false);
		}

		/**
		 * A page is the visible rows minus one: 200 visible pixels with 20-pixel rows give 9, so
		 * row 12 goes to 3 and row 5 to 0. In cell mode an editor opens at the target when it is
		 * editable.
		 */
		void pageUp() {
			int visibleHeight = contentPane.getHeight() - headerHeight - headerLineHeight;
			if(columnScrollEnabled) {
				visibleHeight -= horizontalScrollHeight - 1;
			}
			int page = visibleHeight / getRowHeight() - 1;
			int row;
			if(sortDirection == 0) {
				if(focusedRow - page > 0) {
					row = focusedRow - page;
				} else {
					row = 0;
				}
			} else {
				int position = columnSorter.displayRowOf(focusedRow);
				int target;
				if(position - page > 0) {
					target = position - page;
				} else {
					target = 0;
				}
				row = columnSorter.modelRowAt(target);
			}
			if(focusMode == 0) {
				if(selectionEnabled && !isSelectionLocked()) {
					selectionModel.selectSingleRow(row);
				}
				focusCell(getFocusedColumn(), row, false);
			} else {
				focusCell(getFocusedColumn(), row, false);
				PJListBoxColumn.CellView cell = getFocusedCell();
				if(cell.getOwnerColumn().isEditable() && !cell.isReadOnly()) {
					openEditor(cell);
				}
			}
		}

		/**
		 * Stops at the last row: 30 rows, row 25 and a page of 9 give 29.
		 */
		void pageDown() {
			int visibleHeight = contentPane.getHeight() - headerHeight - headerLineHeight;
			if(columnScrollEnabled) {
				visibleHeight -= horizontalScrollHeight - 1;
			}
			int page = visibleHeight / getRowHeight() - 1;
			int row;
			if(sortDirection == 0) {
				if(rowCount > page + focusedRow) {
					row = page + focusedRow;
				} else {
					row = rowCount - 1;
				}
			} else {
				int position = columnSorter.displayRowOf(focusedRow);
				int target;
				if(rowCount > page + position) {
					target = page + position;
				} else {
					target = rowCount - 1;
				}
				row = columnSorter.modelRowAt(target);
			}
			if(focusMode == 0) {
				if(selectionEnabled && !isSelectionLocked()) {
					selectionModel.selectSingleRow(row);
				}
				focusCell(getFocusedColumn(), row, false);
			} else {
				focusCell(getFocusedColumn(), row, false);
				PJListBoxColumn.CellView cell = getFocusedCell();
				if(cell.getOwnerColumn().isEditable() && !cell.isReadOnly()) {
					openEditor(cell);
				}
			}
		}

		/** Focuses the next row whose text in the focused column starts with the given prefix */
		boolean findCellByPrefix(int startRow, String prefix) {
			// Only the first character of each text is compared, ignoring case; rows after
			// startRow are searched first, then from row 0 up to startRow.
			String upper = prefix.toUpperCase();
			for(int r=startRow+1; r<rowCount; r++) {
				PJListBoxColumn.CellView cell = getColumn(getFocusedColumn()).getCell(r, 1);
				if(cell != null) {
					String text = cell.getText();
					if(text != null && text.length() > 0 && text.substring(0, 1).toUpperCase().equals(upper)) {
						int row = cell.getRowIndex();
						if(self.selectionEnabled) {
							selectionModel.selectSingleRow(row);
						}
						focusCellQuiet(cell);
						scrollToRow(row);
						return true;
					}
				}
			}
			for(int r=0; r<=startRow; r++) {
				if(rowCount > 0) {
					PJListBoxColumn.CellView cell = getColumn(getFocusedColumn()).getCell(r, 1);
					if(cell != null) {
						String text = cell.getText();
						if(text != null && text.length() > 0 && text.substring(0, 1).toUpperCase().equals(upper)) {
							int row = cell.getRowIndex();
							selectionModel.selectSingleRow(row);
							focusCellQuiet(cell);
							scrollToRow(row);
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Scrolls just enough to show the row, in display order. Below the view it scrolls by
		 * whole rows until the row bottom fits: 20-pixel rows, 100 visible pixels at top 0, row 6
		 * spans 120..139 and gives ((139-100-1)/20+1)*20 = 40. Above the view the row top becomes
		 * the new top, and near the end the value shrinks when the maximum is below the view
		 * bottom.
		 */
		void scrollToRow(int row) {
			if(!verticalScrollVisible) {
				return;
			}
			if(sortDirection != 0) {
				row = columnSorter.displayRowOf(row);
			}
			int rowHeight = getRowHeight();
			int rowTop = row * rowHeight;
			int rowBottom = rowTop + rowHeight - 1;
			int visibleHeight = getColumn(0).getHeight() - headerHeight - headerLineHeight;
			if(columnScrollEnabled) {
				visibleHeight -= horizontalScrollHeight - 1;
			}
			int viewTop = -getColumn(0).cellPanel.getY();
			int viewBottom = visibleHeight + viewTop;
			int maximum = verticalScroll.getScrollMaximum();
			if(viewBottom <= 0) {
				return;
			}
			int value;
			if(rowBottom >= viewBottom) {
				value = ((rowBottom - viewBottom - 1) / rowHeight + 1) * rowHeight + viewTop;
				if(maximum < viewBottom) {
					value = Math.max(0, value - (viewBottom - maximum));
				}
			} else if(rowTop < viewTop) {
				value = rowTop;
			} else {
				value = verticalScroll.getScrollValue();
				if(maximum < viewBottom) {
					value = Math.max(0, value - (viewBottom - maximum));
				}
			}
			if(value != verticalScroll.getScrollValue() || verticalScroll.getVisibleAmount() != visibleHeight) {
				// Setting value - 1 first makes the bar fire a change even when the value is
				// unchanged, so the columns re-read the offset.
				verticalScroll.setScrollValue(value - 1);
				verticalScroll.setScrollValue(value);
				verticalScroll.setVisibleAmount(visibleHeight);
			}
		}

		void scrollToColumn(int column) {
			if(!horizontalScrollVisible) {
				return;
			}
			int width = contentPane.getSize().width;
			int viewLeft = contentPane.scrollOffsetX * -1;
			// A column cut off on the right is scrolled so that its right edge is visible. One
			// starting left of the view is scrolled so that the view begins at its start.
			if(getColumnX(column) > viewLeft && getColumnX(column + 1) > viewLeft + width) {
				horizontalScroll.setScrollValue(getColumnX(column + 1) - horizontalScroll.getVisibleAmount());
			} else if(getColumnX(column) < viewLeft) {
				horizontalScroll.setScrollValue(getColumnX(column));
			}
		}

		/**
		 * Steps the horizontal bar by its unit increment until the column boundary past x is in
		 * view, or back until the view starts at the boundary before x.
		 */
		void ensurePixelVisible(int x) {
			if(!horizontalScrollVisible) {
				return;
			}
			int width = contentPane.getSize().width;
			int size = columns.size();
			int columnX = 0;
			int value = horizontalScroll.getScrollValue();
			int unit = horizontalScroll.getUnitIncrement();
			int visible = horizontalScroll.getVisibleAmount();
			if(x > value + width) {
				for(int i=0; i<=size; i++) {
					columnX = getColumnX(i);
					if(columnX > x) {
						break;
					}
				}
				for(; value < columnX - visible; value = horizontalScroll.getScrollValue()) {
					horizontalScroll.setScrollValue(value + unit);
				}
				return;
			}
			if(x < value) {
				for(int i=size; i>=0; i--) {
					columnX = getColumnX(i);
					if(columnX < x) {
						break;
					}
				}
				for(; value > columnX; value = horizontalScroll.getScrollValue()) {
					horizontalScroll.setScrollValue(value - unit);
				}
			}
		}

		/** @return true if the tab key leaves the listbox */
		boolean handleTabKey(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_TAB) {
				PJListBoxColumn.CellView cell;
				if(e.isShiftDown()) {
					cell = previousEditableCell();
				} else {
					cell = nextEditableCell();
				}
				// A next or previous editable cell keeps Tab inside the list.
				if(cell != null) {
					suppressFocusAction = true;
					if(selectionEnabled && !selectionLocked) {
						activateCell(cell, true, true);
					} else {
						activateCell(cell, false, true);
					}
					return false;
				}
				// Past the last editable cell, Tab asks the owner for a new row when allowed and
				// moves into it.
				if(!e.isShiftDown() && canAddRow()) {
					owner.insertLine();
					PJListBoxColumn.CellView next = nextEditableCell();
					if(next == null) {
						if(activeEditor != null) {
							activeEditor.getCell().commitEditor(activeEditor);
						} else {
							focusedRow = 0;
							setFocusedColumn(0);
						}
						return true;
					}
					suppressFocusAction = true;
					if(selectionEnabled && !selectionLocked) {
						activateCell(next, true, true);
					} else {
						activateCell(next, false, true);
					}
					return false;
				}
				// A synthetic Tab from an auto-tabbing editor stays in the list once.
				if(tabDispatched) {
					tabDispatched = false;
					return false;
				}
				// Otherwise focus leaves: an open edit is committed, or the position rewinds to
				// the first cell.
				if(activeEditor != null) {
					activeEditor.getCell().commitEditor(activeEditor);
				} else {
					focusedRow = 0;
					setFocusedColumn(0);
				}
				return true;
			}
			return false;
		}

		PJListBoxColumn.CellView getCellAt(int column, int row, int mode) {
			PJListBoxColumn c = getColumn(column);
			return c == null ? null : c.getCell(row, mode);
		}

		/**
		 * A row may be added only with row wrapping, while the owner reports the current line as
		 * selected and every column's limit exceeds the row count.
		 */
		boolean canAddRow() {
			if(rowWrapEnabled && owner.isCurrentLineSelected()) {
				for(int i=getColumnCount()-1; i>=0; i--) {
					if(rowCount >= getColumn(i).getRowCount()) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Button that fires owner action 10 (up) or 11 (down), the same codes as the page keys.
	 */
	class ArrowButton extends PJButton
		implements ActionListener, Runnable
	{
		final boolean up;

		ArrowButton(boolean up) {
			super(null, null, true);
			this.up = up;

			addActionListener(this);
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		public void paint(Graphics g){
			super.paint(g);
			Color initialColor = g.getColor();
			g.setColor(new Color(96, 96, 96));
			// The glyph is centered in the button and nudged per look-and-feel code.
			int x = (getWidth()-7)/2;
			int y = (getHeight()-9)/2;
			int yOffset = 0;
			switch(Plaf.getLAF()){
				case 1:
					x -= 1;
					y -= 1;
					break;
				case 2:
					y -= 1;
					if(!Plaf.isWin7) {
						x -= 1;
					}
					break;
				case 5:
					x -= 1;
					y -= 2;
					yOffset++;
					break;
				case 6:
					x -= 1;
					y -= 1;
					break;
				case 7:
					y -= 1;
					x -= 1;
					break;
				default:
					break;
			}

			// Up draws a triangle above a small box, down a box above a triangle.
			if(up){
				g.drawLine(x+3, y+yOffset, x+3, y+yOffset);
				g.drawLine(x+2, y+yOffset+1, x+4, y+yOffset+1);
				g.drawLine(x+1, y+yOffset+2, x+5, y+yOffset+2);
				g.drawLine(x, y+yOffset+3, x+6, y+yOffset+3);
				g.drawRect(x, y+yOffset+5, 6, 4);
			} else {
				g.drawLine(x+3, y+9, x+3, y+9);
				g.drawLine(x+2, y+8, x+4, y+8);
				g.drawLine(x+1, y+7, x+5, y+7);
				g.drawLine(x, y+6, x+6, y+6);
				g.drawRect(x, y, 6, 4);
			}
			g.setColor(initialColor);
		}

		/**
		 * The owner control gets focus and any open edit is committed first; invokeLater lets the
		 * focus and commit events run before the action.
		 */
		public void actionPerformed(ActionEvent e){
			selectionModel.resetRange();
			PFocusManager.focusControl(owner);
			PJListBoxColumn.CellView cell = focusController.getFocusedCell();
			if(cell != null && cell.hasEditor()){
				cell.commitEditor(cell.getEditor());
			}
			EventQueue.invokeLater(this);
		}

		public void run(){
			owner.fireAction(up ? 10 : 11);
		}

		/**
		 * Focus moves to the owner control on press, before the button reacts.
		 */
		public void processMouseEvent(MouseEvent e){
			if(e.getID() == MouseEvent.MOUSE_PRESSED){
				PFocusManager.focusControl(owner);
			}
			super.processMouseEvent(e);
		}
	}

	/**
	 * List scroll bar that stops list invalidation while pressed and returns focus to the cells on
	 * release.
	 */
	class ListScrollBar
		extends JScrollBar
	{
		final PJListBox owner;

		ListScrollBar(PJListBox owner, int orientation) {
			super(orientation);
			this.owner = owner;
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		public void processMouseEvent(MouseEvent e){
			if(e.getID() == MouseEvent.MOUSE_PRESSED){
				mouseOnScrollBar = true;
			} else if(e.getID() == MouseEvent.MOUSE_RELEASED){
				// On release an unfocused list gets keyboard focus back on its focused cell, or on
				// the content pane when it has none.
				JComponent c;
				if(focusController.getRowCount() > 0){
					PJListBoxColumn.CellView cell = focusController.getFocusedCell();
					c = cell != null ? cell : contentPane;
				} else {
					c = contentPane;
				}
				if(!focusController.focused) {
					PFocusManager.setFocus(c);
				}
			}
			super.processMouseEvent(e);
			// Cleared after every mouse event, so the flag covers only the event being processed.
			mouseOnScrollBar = false;
		}

		/**
		 * The bar is enabled only when the content exceeds the visible amount.
		 */
		public void setVisibleAmount(int amount) {
			super.setVisibleAmount(amount);
			setEnabled(amount < getMaximum());
		}

		/**
		 * Nimbus bars always stay enabled.
		 */
		public void setEnabled(boolean value) {
			if(Plaf.isNimbusLF()) {
				super.setEnabled(true);
			} else {
				super.setEnabled(value);
			}
		}
	}

	/**
	 * Tracks the selected rows and the range used for copying.
	 */
	class SelectionModel {
		PJListBox owner;
		/** Holds the row-indexes of the selected rows */
		Vector<Integer> selectedRows = new Vector<Integer>();
		/**
		 * Copy range corners: columns as indexes and rows as display rows, where -1 stands for the
		 * header row in buildClipboardText.
		 */
		int anchorColumn;
		int startRow;
		int endColumn;
		int endRow;
		/**
		 * rangeStarted: a shift press fixed the anchor; rangeActive: the range is painted and
		 * copied; rangeExtended and dragging: a header drag selects whole columns.
		 */
		boolean rangeStarted;
		boolean rangeActive;
		boolean rangeExtended;
		boolean dragging;

		SelectionModel(PJListBox owner) {
			this.owner = owner;
			resetRange();
		}

		boolean isSelected(int row){
			for(Integer i: selectedRows){
				if(i.intValue() == row) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Unlocked, a single selected row is replaced (a negative row only clears it) and
		 * otherwise the row is appended; locked, rows toggle unless keepSelected. Unlocked [3]
		 * then row 5 gives [5]; locked [3] then row 5 twice gives [3, 5] and then [3]. Every call
		 * notifies listeners, sends the selection and repaints.
		 */
		void selectRow(int row, boolean keepSelected){
			if(!isSelectionLocked()){
				if(selectedRows.size() == 1){
					int singleRow = selectedRows.elementAt(0).intValue();
					if(singleRow != row){
						deselectRow(singleRow, false);
						if(row >= 0){
							selectedRows.addElement(row);
						}
					}
				} else {
					selectedRows.addElement(row);
				}
			} else if(isSelected(row)) {
				if(!keepSelected){
					deselectRow(row, false);
				}
			} else {
				selectedRows.addElement(row);
			}
			notifyListeners();
			sendSelection(false, true);
			owner.repaint();
		}

		void selectSingleRow(int row){
			selectRow(row, false);
		}

		/**
		 * Removes the first matching entry; the owner is told only in locked mode and when asked.
		 */
		void deselectRow(int row, boolean fireDeselectEvent){
			int index = -1;
			int n = selectedRows.size();
			for(int i=0; i<n; i++){
				if(selectedRows.elementAt(i).intValue() == row){
					index = i;
					break;
				}
			}
			if(index != -1){
				selectedRows.removeElementAt(index);
			}
			notifyListeners();
			if(selectionLocked && fireDeselectEvent) {
				sendSelection(false, true);
			}
			owner.repaint();
		}

		int getSelectedCount(){
			return selectedRows.size();
		}

		/**
		 * Returns the rows which are selected.
		 * @return vector of Integer with index on every selected row
		 */
		Vector<Integer> getSelectedRows(){
			// The live vector is returned, so callers see later changes.
			return selectedRows;
		}

		/**
		 * Clears without notifying listeners or the owner.
		 */
		void clearSelection(){
			selectedRows.removeAllElements();
		}

		void resetRange(){
			rangeStarted = false;
			rangeActive = false;
			rangeExtended = false;
			dragging = false;
		}

		/**
		 * Only true during a header drag.
		 */
		boolean isColumnInRange(int column){
			return dragging && column >= Math.min(anchorColumn, endColumn) &&
				column <= Math.max(anchorColumn, endColumn);
		}

		/**
		 * Row -1 starts or extends a whole-column range over all rows of column 0, keeping the
		 * anchor column while dragging. A cell range fixes its anchor, in display rows, on the
		 * first shift press only.
		 */
		void startRange(int columnIndex, int rowIndex){
			if(rowIndex == -1)
			{
				// Header range: whole columns
				if(!dragging){
					dragging = true;
					anchorColumn = columnIndex;
				}
				endColumn = columnIndex;
				rangeExtended = true;
				startRow = 0;
				endRow = columns.get(0).cells.size() - 1;
				rangeStarted = true;
				rangeActive = true;
				contentPane.repaint();
				return;
			}
			if(!rangeStarted){
				anchorColumn = columnIndex;
				if(sortDirection == 0){
					startRow = rowIndex;
				} else {
					startRow = columnSorter.displayRowOf(rowIndex);
				}
				rangeStarted = true;
			}
		}

		/**
		 * Outside a header drag a started range gets its end cell and becomes active; during a
		 * header drag only the end column moves.
		 */
		void extendRange(int columnIndex, int rowIndex){
			if(!dragging && !rangeExtended){
				if(rangeStarted){
					endColumn = columnIndex;
					endRow = rowIndex;
					rangeActive = true;
					contentPane.repaint();
				}
				return;
			}
			endColumn = columnIndex;
			contentPane.repaint();
		}

		/**
		 * Tests the rectangle between anchor and end in either direction, comparing display rows.
		 */
		boolean isCellInRange(int columnIndex, int rowIndex)
		{
			if(rangeActive){
				int row = rowIndex;
				if(sortDirection != 0){
					row = columnSorter.displayRowOf(rowIndex);
				}
				if(anchorColumn <= endColumn && anchorColumn <= columnIndex && columnIndex <= endColumn){
					if(startRow <= endRow && startRow <= row && row <= endRow){
						return true;
					}
					if(endRow < startRow && endRow <= row && row <= startRow){
						return true;
					}
				} else if(endColumn < anchorColumn && endColumn <= columnIndex && columnIndex <= anchorColumn){
					if(startRow <= endRow && startRow <= row && row <= endRow){
						return true;
					}
					if(endRow < startRow && endRow <= row && row <= startRow){
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Copies the current range to the system clipboard.
		 * CR+LF separates rows, tabs separate columns.
		 * Without a range all contents including the headers are copied.
		 */
		void copySelection(){
			Plaf.setClipboard(buildClipboardText());
		}

		/**
		 * Without an active range the whole table is copied, header row included. Corners are put
		 * in ascending order, which also updates the stored range. The header row always ends with
		 * CR+LF and the last data row does not: columns 0..1 and rows -1..1 give H1 tab H2, a tab
		 * b and c tab d on three lines.
		 */
		private String buildClipboardText()
		{
			StringBuilder sb = new StringBuilder();
			String rowSep = "\r\n";

			if(!rangeActive){
				anchorColumn = 0;
				endColumn = columns.size() - 1;
				startRow = -1; // header row
				endRow = getMaxColumnRows()-1;
			}
			int tmp;
			if(startRow > endRow) {
				tmp = startRow;
				startRow = endRow;
				endRow = tmp;
			}
			if(anchorColumn > endColumn) {
				tmp = anchorColumn;
				anchorColumn = endColumn;
				endColumn = tmp;
			}

			for(int r=startRow; r<=endRow; r++){
				if(r == -1){
					for(int c=anchorColumn; c<=endColumn; c++){
						CellLabel headerCell = columns.elementAt(c).headerLabel;
						if(headerCell != null) {
							sb.append(headerCell.text);
						}
						if(c < endColumn) {
							sb.append('\t');
						}
					}
					sb.append(rowSep);
				} else {
					for(int c=anchorColumn; c<=endColumn; c++){
						appendCell(sb, r, c, endColumn);
					}
					if(r < endRow) {
						sb.append(rowSep);
					}
				}
			}

			return sb.toString();
		}

		/**
		 * Appends a trimmed cell and a tab unless it is the last column; a row past this column's
		 * cells adds nothing. Text made only of digits, dots, commas, plus signs and a minus at
		 * the first or last position counts as a number.
		 */
		private void appendCell(StringBuilder sb, int row, int column, int endColumn)
		{
			PJListBoxColumn columnObj = owner.getColumn(column);
			if(row >= columnObj.cells.size()) {
				return;
			}
			String text = columnObj.getCell(row, 1).getText().trim();

			boolean hadMinusSign = false;
			int length = text.length();
			int i = 0;
			for(; i<length; i++){
				char c = text.charAt(i);
				if(c == '-'){
					if(i != 0 && i != length-1) {
						break;
					}
					hadMinusSign = true;
				} else if((c < '0' || c > '9') && c != '.' && c != ',' && c != '+'){
					break;
				}
			}
			// A number with a trailing minus sign gets the sign moved to the front
			if(i == length && hadMinusSign && text.charAt(0) != '-'){
				// For example "12,50-" becomes "-12,50".
				text = '-' + text.substring(0, length-1);
			}
			sb.append(text);
			if(column < endColumn) {
				sb.append('\t');
			}
		}

		/**
		 * Listeners are enabled when any selected row is 0 or more.
		 */
		void notifyListeners(){
			boolean enable = false;
			Enumeration e = selectedRows.elements();
			while(e.hasMoreElements()){
				if(((Integer)e.nextElement()).intValue() >= 0){
					enable = true;
					break;
				}
			}
			for(int i=0, n=stateListeners.size(); i<n; i++){
				stateListeners.elementAt(i).setComponentEnabled(enable);
			}
		}
	}
}
