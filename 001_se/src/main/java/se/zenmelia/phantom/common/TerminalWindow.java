/*
 * Renders a character-cell terminal screen as a Swing component: a char array and a parallel int
 * array of colour attributes are painted cell by cell inside a scroll pane, and the text stored
 * after the last screen row is parsed into a status line of labels below it. Keyboard and mouse
 * input is filtered here and passed to a TerminalWindowListener, which sends keys and characters,
 * accepts cursor moves, opens menus and receives selection changes. Optional paint and mouse
 * handlers must be registered through the static setPaintExit and setMouseExit before the
 * constructor runs, which takes and clears them. Font and cursor options come from one of the
 * setup methods, after which fitFont derives the cell size from the component size. Painting,
 * mouse mapping and cursor repaint all depend on that cell size and on the margins paintScreen
 * computes, while a Swing timer toggles the cursor as long as the component has focus.
 */
package se.zenmelia.phantom.common;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.MenuSelectionManager;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import se.zenmelia.phantom.client.Plaf;

/**
 * The component is the scroll pane's view. It listens to its own status button and blink timer as
 * an ActionListener, to the enclosing frame being hidden, to key events for the lock indicators,
 * and to internal-frame selection.
 */
public class TerminalWindow extends JComponent implements ActionListener, ComponentListener, KeyListener, PropertyChangeListener
{
    /**
     * Shared by every window; set by initializeFonts and replaced by either setup method when the
     * requested family exists.
     */
    private static String fontFamily; // Platform-dependent default. Initialized on demand.

    /**
     * Pixel distance from a cell's top to the text baseline of the current font; paintScreen draws
     * each glyph at cy + ascent.
     */
    private int ascent;

    /**
     * Attribute bit that makes paintScreen draw a line along the bottom glyph row of the cell.
     */
    public static final int ATTR_UNDERLINE = 1024;
    /**
     * Loaded on first use by repaintStatusLine and then shared by every window.
     */
    private static Icon sslIcon;

    /**
     * Fires every 300 ms while the cursor blinks; each tick goes to actionPerformed, which flips
     * cursorShown.
     */
    private final Timer blinkTimer = new Timer(300, this);
    /**
     * cursorBlinking means the blink cycle is active (focus held, frame visible); cursorShown is
     * the current on or off phase that paintScreen uses to draw the block cursor.
     */
    private boolean cursorBlinking, cursorShown;

    /**
     * Palette indexed by the 4-bit foreground and background fields of each attribute, so it needs
     * 16 entries; entry 0 is the window background and entry 1 the outline colour.
     */
    public Color[] cgaColors;
    /**
     * lastRow counts screen rows only: the constructor and setScreenSize store the passed row
     * count minus one, and chars from index columns * lastRow onward hold the status-line text.
     * Cursor positions are zero-based.
     */
    private int columns, lastRow, cursorColumn, cursorRow, charWidth, charHeight;

    /**
     * The glyph size comes from the font, while the char size is the cell pitch; fitFont stretches
     * the cell to fill the component when there is room.
     */
    private int glyphWidth, glyphHeight; // May be less than charWidth and charHeight.

    /**
     * Row-major screen buffer in which cell (x, y) sits at index x + y * columns; attributes uses
     * the same indexing.
     */
    private char[] chars;
    private int[] attributes; // Bits 0..3: foreground, 4..7: background, 0x400: underline.

    private final JScrollPane scrollPane;
    private final JLabel infoLabel = new JLabel();
    private final JButton actionButton = new JButton();
    private final JLabel prefixLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel cursorPosLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel capsLockLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel numLockLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel insertLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel hostLabel = new JLabel("", SwingConstants.CENTER);

    /**
     * The container passed as f; when it is a JInternalFrame, its selection and this component's
     * focus are kept in step.
     */
    private final Container frame;
    /**
     * Status-line metrics computed by measureStatus and used by TerminalLayout.
     */
    private int statusHeight, buttonWidth, positionWidth;
    private TerminalWindowListener listener;
    /**
     * Offsets that centre the grid in the component, recomputed on every paintScreen; mouse
     * mapping, getCursorPoint and repaintCursor use the values from the last paint.
     */
    private int leftMargin, topMargin;
    /**
     * Character from the most recent keypad + or - press, so the KEY_TYPED event with the same
     * character is not sent again; reset to 0 on every other key press.
     */
    private char lastKeyChar;
    /**
     * Static slots set by setPaintExit and setMouseExit. The next window constructed takes the
     * handler and clears the slot, so each registration applies to one window only.
     */
    private static PaintInterface pendingPaintHandler;
    private PaintInterface paintHandler;
    private static MouseInterface pendingMouseHandler;
    private MouseInterface mouseHandler;

    /**
     * With autoSize set, the font is derived from scalableFont to fit the cells; a charBoundsWidth
     * of 0.0 marks the measured 'W' bounds as not cached yet.
     */
    private boolean autoSize;
    private Font scalableFont;
    private double charBoundsWidth, charBoundsHeight;

    private boolean cursorNonBlinking;
    /**
     * Cursor heights as a percentage of the glyph height, for overwrite and insert mode; 100 is a
     * full block.
     */
    private int cursorHeight = 100, cursorHeightInsert = 100;

    private boolean dontOutlineSpace;
    private boolean doRuleCursor;
    private int ruleCursorOrientation; // [+|]1: Vertical bar, [-_]2: Horisontal line.
    private int ruleCursorLineStyle; // 0..4: Solid, dotted, dashed etc.
    public static boolean useBoldFonts;
    private static boolean antiAlias, keepAspect;

    /**
     * altMenuArmed is set when Alt goes down with no menu open and is cleared by any other key, so
     * that releasing Alt alone opens the menu. ctrlPressed and rightCtrl track a lone Ctrl press
     * in the same way.
     */
    private boolean altMenuArmed;
    private boolean ctrlPressed, rightCtrl;
    /**
     * suppressMenus turns off mouse selection, popups, hot spots, Shift+arrow marking and forced
     * frame selection. privateInsertMode makes insert mode follow setInsertMode only and ignore
     * the status line.
     */
    private boolean suppressMenus, privateInsertMode;

    /**
     * One list per screen row, indexed by row; null when no hot spots have been supplied.
     */
    private List<HotSpot>[] hotSpots;

    /**
     * markStarted stays set while Shift is held, so later Shift+arrow keys extend the same mark;
     * markVisible means a selection is shown.
     */
    private boolean markStarted, markVisible;
    /**
     * Selection in cells: x,y is the anchor cell and width,height are signed extents with an
     * exclusive far edge, so a width of -2 at x = 5 covers columns 3 and 4. An x of -1 means there
     * is no anchor.
     */
    private final Rectangle mark = new Rectangle(-1, 0, 0, 0);
    private boolean mouseDown;
    /**
     * Translucent fill and border used to draw the built-in selection over the text.
     */
    private static final Color markFill = new Color(178, 209, 239, 0x40),
                               markBorder = new Color(71, 161, 251, 0xe1);

    /**
     * When false, repaintComponent flushes pending repaints at once instead of leaving them to the
     * repaint manager.
     */
    private boolean normalPainting = true;

    /**
     * Picks the default family once per process: Monospaced if Plaf reports it, otherwise Courier.
     * It is synchronized so that concurrent first calls do not race on the shared field.
     */
    public static synchronized void initializeFonts()
    {
        if (fontFamily == null) {
            fontFamily = "Monospaced";
            if (!Plaf.hasFont(fontFamily))
                fontFamily = "Courier";
        }
    }

    /**
     * Builds the scroll pane and status line inside pane, wires the listeners and takes the
     * pending paint and mouse handlers. lastRow includes the status row and is stored minus one.
     * chars and attributes are kept as given, so later writes to them by the caller show on the
     * next repaint.
     */
    public TerminalWindow(Container f, Container pane, Color[] cgaColors,
                          String actionButton,
                          String insertLabel, String hostLabel,
                          String capsLockLabel, String numLockLabel,
                          int columns, int lastRow,
                          int cursorColumn, int cursorRow,
                          char[] chars, int[] attributes,
                          TerminalWindowListener listener)
    {
        setDoubleBuffered(true);
        // Enables delivery to the processXxxEvent overrides below even when no listeners are
        // registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                     AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        if (f instanceof JInternalFrame)
            ((JInternalFrame)f).addPropertyChangeListener(this);
        f.addComponentListener(this);
        paintHandler = pendingPaintHandler;
        pendingPaintHandler = null;
        if (paintHandler != null)
            if (paintHandler instanceof FieldPaintInterface)
                ((FieldPaintInterface)paintHandler).setComponent(this);
        frame = f;

        this.cgaColors = cgaColors;
        this.chars = chars;
        this.attributes = attributes;
        this.columns = columns;
        this.lastRow = lastRow - 1;
        this.cursorColumn = cursorColumn;
        this.cursorRow = cursorRow;
        this.listener = listener;

        mouseHandler = pendingMouseHandler;
        pendingMouseHandler = null;
        if (mouseHandler != null) {
            mouseHandler.setTerminalWindow(this);
            mouseHandler.updateMenus();
        }

        // Menus and mouse selection are turned off when the listener's class name ends in "r" or
        // "L".
        String name = listener.getClass().getName();
        suppressMenus = name.endsWith("r") || name.endsWith("L");

        scrollPane = new JScrollPane();
        scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        scrollPane.setViewportView(this);

        pane.setLayout(new BorderLayout());
        pane.add("Center", scrollPane);

        // Status line.
        ThinBorder border = new ThinBorder(1);
        infoLabel.setBorder(border);
        this.prefixLabel.setBorder(border);
        this.cursorPosLabel.setBorder(border);
        this.capsLockLabel.setBorder(border);
        this.numLockLabel.setBorder(border);
        this.insertLabel.setBorder(border);
        this.hostLabel.setBorder(border);
        this.actionButton.setText(actionButton);
        this.capsLockLabel.setText(capsLockLabel);
        this.numLockLabel.setText(numLockLabel);
        this.insertLabel.setText(insertLabel);
        this.hostLabel.setText(hostLabel);
        this.actionButton.addActionListener(this);
        this.actionButton.setMargin(new Insets(0, 0, 0, 0));

        // JPanel's own constructor calls this override when it installs its default layout, and it
        // runs again when TerminalLayout is set; each call gives the status bar mouse events and
        // the look and feel's control colour.
        JPanel statusLine = new JPanel() {
            public void setLayout(LayoutManager layout) {
                super.setLayout(layout);
                enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
                setBackground(UIManager.getColor("control"));
            }
        };

        statusLine.setLayout(new TerminalLayout());
        statusLine.add(infoLabel);
        statusLine.add(this.actionButton);
        statusLine.add(this.prefixLabel);
        statusLine.add(cursorPosLabel);
        statusLine.add(this.capsLockLabel);
        statusLine.add(this.numLockLabel);
        statusLine.add(this.insertLabel);
        statusLine.add(this.hostLabel);

        pane.add("South", statusLine);

        // Fills the status labels from the status text in chars before the first layout.
        repaintStatusLine();
        updateCursorLabel();

        initializeFonts(); // If not already initialized.
        // Palette entry 0 fills the area behind and around the grid.
        setBackground(cgaColors[0]);
        requestDefaultFocus();
        // Key events arriving through Plaf refresh the Caps Lock and Num Lock indicators in
        // keyPressed and keyReleased.
        Plaf.addKeyListener(this);
        updateLockLabels();
    }

    /**
     * buttonWidth is the widest of the button and indicator texts plus two spaces and 4 pixels,
     * and every indicator gets that width. positionWidth fits the sample " 00,000 ", matching the
     * format updateCursorLabel writes, and statusHeight is one text line plus 4.
     */
    private void measureStatus()
    {
        FontMetrics fm = infoLabel.getFontMetrics(infoLabel.getFont());
        String s;
        buttonWidth = (s = actionButton.getText()) != null ? fm.stringWidth(s) : 0;
        buttonWidth = Math.max(buttonWidth, (s = insertLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth = Math.max(buttonWidth, (s = hostLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth = Math.max(buttonWidth, (s = numLockLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth = Math.max(buttonWidth, (s = capsLockLabel.getText()) != null ? fm.stringWidth(s) : 0);
        buttonWidth = buttonWidth + fm.stringWidth(" ") * 2 + 4;
        positionWidth = fm.stringWidth(" 00,000 ") + 4;
        statusHeight = fm.getHeight() + 4;
    }

    public void dispose()
    {
    }
    
    /**
     * Applies packed options. font holds single-digit flags at positions 0 to 6 followed by the
     * point size after a colon, or from position 7. For example, "0011101:14" gives a blinking
     * cursor, a drawn outline, a vertical dotted rule cursor, plain weight, anti-aliasing and size
     * 14, while size 0 selects automatic sizing. antiAliasSize packs the cursor heights. Any parse
     * failure is caught and quietly ends the method.
     */
    public void setup(String font, String pcsFont, int antiAliasSize)
    {
    // A value up to 100 serves both modes. Otherwise, 0x3250 gives low byte 0x50 = 80 for the
    // normal height and 0x32 = 50 for insert; an insert byte of 0 or above 100 falls back to the
    // normal height.
    if (antiAliasSize <= 100)
        cursorHeightInsert = antiAliasSize;
    else if ((antiAliasSize & 0xff) > 0) {
        cursorHeightInsert = antiAliasSize >> 8;
        if ((antiAliasSize &= 0xff) > 100)
            antiAliasSize = 100;
        if (cursorHeightInsert == 0 || cursorHeightInsert > 100)
            cursorHeightInsert = antiAliasSize;
    }
    try {
        cursorNonBlinking = font.charAt(0) == '1';
        dontOutlineSpace = font.charAt(1) == '1';
        doRuleCursor = font.charAt(2) == '1';
        ruleCursorOrientation = font.charAt(3) - '0';
        ruleCursorLineStyle = font.charAt(4) - '0';
        useBoldFonts = font.charAt(5) == '1';
        int flags = font.charAt(6) - '0';
        antiAlias = (flags & 1) != 0;
        keepAspect = (flags & 2) != 0;
        // Without a colon, indexOf gives -1, so i becomes 0 and the size is read from position 7.
        int i = font.indexOf(':') + 1;
        if (i == 0)
            i = 7;
        int size = Integer.parseInt(font.substring(i));
        if (Plaf.hasFont(pcsFont)) // May throw exceptions which will be caught.
            fontFamily = pcsFont; // Otherwise we keep selected or default family.
        // Size 0 keeps a 16-point scalable font and clears the cached bounds so that fitFont
        // remeasures and derives the cell font. Otherwise the glyph size comes from the fixed
        // font, with a floor of 1.
        if (autoSize = size == 0) {
            scalableFont = new Font(fontFamily, useBoldFonts ? Font.BOLD : Font.PLAIN, 16);
            charBoundsWidth = 0.0;
        }
        else {
            scalableFont = null;
            Font f = new Font(fontFamily, useBoldFonts ? Font.BOLD : Font.PLAIN, size);
            FontMetrics fm = Plaf.getFontMetrics(this, f);
            glyphWidth = Math.max(fm.charWidth('W'), 1);
            glyphHeight = Math.max(fm.getHeight(), 1);
            ascent = fm.getAscent();
            setFont(f);
        }
        cursorHeight = antiAliasSize;
        fitFont(getSize());
    } catch(Exception e) {}
    }

    /**
     * Same settings as the string form, but taken from named fields. Here the cursor heights are
     * copied directly and failures are not caught.
     */
    public void setup(SetUp setup)
    {
        cursorHeight = setup.cursorHeight;
        cursorHeightInsert = setup.cursorHeightInsert;
        cursorNonBlinking = setup.isCursorNonBlinking;
        dontOutlineSpace = setup.dontOutlinePresentationSpace;
        doRuleCursor = setup.doRuleCursor;
        ruleCursorOrientation = setup.ruleCursorOrientation;
        ruleCursorLineStyle = setup.ruleCursorLineStyle;
        useBoldFonts = setup.useBoldFonts;
        antiAlias = setup.doAntiAlias;
        keepAspect = setup.doKeepAspect;
        if (Plaf.hasFont(setup.fontName))
            fontFamily = setup.fontName; // Otherwise we keep selected or default family.
        if (autoSize = setup.size == 0) {
            scalableFont = new Font(fontFamily, useBoldFonts ? Font.BOLD : Font.PLAIN, 16);
            charBoundsWidth = 0.0;
        }
        else {
            scalableFont = null;
            Font f = new Font(fontFamily, useBoldFonts ? Font.BOLD : Font.PLAIN, setup.size);
            FontMetrics fm = Plaf.getFontMetrics(this, f);
            glyphWidth = Math.max(fm.charWidth('W'), 1);
            glyphHeight = Math.max(fm.getHeight(), 1);
            ascent = fm.getAscent();
            setFont(f);
        }
        fitFont(getSize());
    }

    public boolean isFocusTraversable() { return true; }
    public boolean isManagingFocus() { return true; }

    /**
     * Sizes the component to the grid that fits the scroll pane's inner area. fitFont sets the
     * cell size for that area, so the returned size exceeds the viewport only when glyphs are
     * larger than the cells it allows. lastRow excludes the status row.
     */
    public Dimension getMinimumSize()
    {
        Dimension viewSize = scrollPane.getSize();
        Insets scroll = scrollPane.getInsets();
        // Account for the scroll pane borders.
        viewSize.width -= scroll.left + scroll.right;
        viewSize.height -= scroll.top + scroll.bottom;
        fitFont(viewSize); // Updates the cell size.
        return new Dimension(charWidth * columns, charHeight * lastRow);
    }

    public MouseInterface getMouseHandler()
    {
        return mouseHandler;
    }

    /**
     * x is a linear index into chars (row * columns + column); the method returns null when the
     * requested span runs past the buffer.
     */
    public String getTerminalContent(int x, int length)
    {
        return chars == null || chars.length < x + length ? null : new String(chars, x, length);
    }

    public int getScreenWidth()
    {
        return columns;
    }

    public int getTopMargin()
    {
        return topMargin;
    }

    public int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * Cell pitch in pixels, not the glyph width.
     */
    public int getcxFont()
    {
        return charWidth;
    }

    public int getcyFont()
    {
        return charHeight;
    }

    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }

    /**
     * Recomputes the cell size whenever Swing lays the component out, for example after the scroll
     * pane is resized.
     */
    public void doLayout()
    {
        fitFont(getSize());
    }

    /**
     * Sets charWidth and charHeight for a view of the given size and, in auto-size mode, derives a
     * font whose glyphs fill the cells. An empty size changes nothing, and any exception is
     * printed and leaves the previous values.
     */
    private void fitFont(Dimension size)
    {
        final int cx = size.width, cy = size.height;
        if (cx > 0 && cy > 0) try {
            if (autoSize) {
                Graphics2D g = (Graphics2D)getGraphics();
                // Keep-aspect example: 80 x 24 cells of 10 x 20 units in 800 x 600 pixels give sx
                // = 800 and sy = 480. Since 600 * 800 is not below 480 * 800, the width limits and
                // scale = 1, so glyphs are 10 x 20 and the grid uses 480 of the 600 rows.
                if (keepAspect) {
                    if (charBoundsWidth == 0.0) { // Not cached yet
                        Rectangle2D bounds =
                            scalableFont.getStringBounds("W", g.getFontRenderContext());
                        charBoundsWidth = bounds.getWidth();
                        charBoundsHeight = bounds.getHeight();
                    }
                    double scale = cx, sx = charBoundsWidth * columns, sy = charBoundsHeight * lastRow;
                    // cy / sy < cx / sx means the height is the tighter fit, so the height is used
                    // to scale.
                    if (cy * sx < sy * scale) {
                        scale = cy;
                        sx = sy;
                    }
                    scale /= sx;
                    glyphWidth = Math.max(1, (int)Math.floor(charBoundsWidth * scale));
                    glyphHeight = Math.max(1, (int)Math.floor(charBoundsHeight * scale));
                } else {
                    // Without keep-aspect, each glyph takes an even share of the area, for example
                    // 800 / 80 = 10 pixels wide.
                    glyphWidth = Math.max(1, cx / columns);
                    glyphHeight = Math.max(1, cy / lastRow);
                }
                Font f = Plaf.deriveFont(g, scalableFont, glyphWidth, glyphHeight);
                ascent = g.getFontMetrics(f).getAscent();
                g.dispose();
                setFont(f);
            }
            // A cell is never smaller than its glyph. With a fixed 9-pixel font in 960 pixels over
            // 80 columns, the cell is 12 wide and drawCell centres the glyph 1 pixel in.
            charWidth = Math.max(glyphWidth, cx / columns);
            charHeight = Math.max(glyphHeight, cy / lastRow);
            repaint();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Focus starts and stops the blinking cursor. On focus gain the enclosing internal frame is
     * also selected unless menus are suppressed, and a vetoed selection is ignored.
     */
    protected void processFocusEvent(FocusEvent e)
    {
        switch (e.getID()) {
        case FocusEvent.FOCUS_GAINED:
            setBlinking(true);
            if (!suppressMenus) {
                if (frame instanceof JInternalFrame) { // Stay selected...
                    JInternalFrame f = (JInternalFrame)frame;
                    if (!f.isSelected()) try {
                        f.setSelected(true);
                    } catch (PropertyVetoException vx) {}
                }
            }
            break;
        case FocusEvent.FOCUS_LOST:
            setBlinking(false);
            break;
        }
        super.processFocusEvent(e);
    }

    /**
     * The converse of the focus handling: when the internal frame becomes selected, this component
     * asks for focus so that keys reach the terminal.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (frame instanceof JInternalFrame) {
            String name = e.getPropertyName();
            if (JInternalFrame.IS_SELECTED_PROPERTY.equals(name) && (Boolean)e.getNewValue())
                requestFocus();
        }
    }

    /**
     * Once any key event is consumed, a pending lone Ctrl press is cancelled, so that Ctrl+C, for
     * example, does not also send the single-Ctrl key on release.
     */
    protected void processKeyEvent(KeyEvent e)
    {
        processKeyEvent0(e);
        if (e.isConsumed())
            ctrlPressed = rightCtrl = false;
    }

    /**
     * Shift+arrow selection. The first press starts a 1 x 1 mark on the cursor cell and reports
     * it, and later presses grow or shrink the signed width or height. When an extent would reach
     * zero it jumps to -2 or 2 and the anchor moves by one, keeping the starting cell inside:
     * width 1 at x = 10 plus Left gives x = 11 and width -2, covering columns 9 and 10.
     */
    private void adjustMark(int keyCode)
    {
        if (markStarted && markVisible) { // Followed by arrow key.
            int
                x = mark.width,
                y = mark.height;
            switch (keyCode) {
            case KeyEvent.VK_LEFT:
                if (--x == 0) {
                    x = -2;
                    ++mark.x;
                }
                break;
            case KeyEvent.VK_UP:
                if (--y == 0) {
                    y = -2;
                    ++mark.y;
                }
                break;
            case KeyEvent.VK_RIGHT:
                if (++x == 0) {
                    x = 2;
                    --mark.x;
                }
                break;
            case KeyEvent.VK_DOWN:
                if (++y == 0) {
                    y = 2;
                    --mark.y;
                }
                break;
            }
            // Passing mark.x + x makes moveMark recompute the width as x itself after clamping,
            // and true leaves the listener unreported.
            moveMark(mark.x + x, mark.y + y, true);
        } else { // Mark starts on cursor.
            mouseDown = false;
            removeMark();
            markStarted = markVisible = true;
            mark.x = cursorColumn;
            mark.y = cursorRow;
            mark.width = 1;
            mark.height = 1;
            repaint();
            repaintComponent(this);
            listener.onClipboard(8, mark);
        }
    }

    /**
     * Key filter behind processKeyEvent. Letters, digits and other printable characters go out as
     * characters on KEY_TYPED, while editing, function, navigation and keypad +/- keys go out
     * through listener.sendKey on KEY_PRESSED. Alt alone and the context-menu key open menus,
     * Shift+arrows mark text, and a Ctrl pressed and released alone is sent as a key.
     * checkPrintWindow can end handling early.
     */
    public  void processKeyEvent0(KeyEvent e)
    {
        if (e.isConsumed())
            return;
        int id = e.getID();
        final int keyCode = e.getKeyCode();
        final char keyChar = e.getKeyChar();
        boolean keyPressed = id == KeyEvent.KEY_PRESSED, isReleased = id == KeyEvent.KEY_RELEASED;
        boolean ctrl = e.isControlDown();
        final boolean shift = e.isShiftDown(), alt = e.isAltDown();

        // Releasing Shift ends the current keyboard mark, so the next Shift+arrow starts a new one
        // on the cursor.
        switch (keyCode) {
        case KeyEvent.VK_SHIFT:
            if (isReleased)
                markStarted = false;
            break;
        case KeyEvent.VK_ALT:
            // Alt pressed together with Ctrl never opens the menu.
            if (ctrl)
                altMenuArmed = false;
            else if (keyPressed)
                altMenuArmed = MenuSelectionManager.defaultManager().getSelectedPath().length == 0;
            else if (isReleased && altMenuArmed) {
                altMenuArmed = false;
                if (listener.onActivateMenu(shift)) {
                    e.consume();
                    return;
                }
            }
            break;
        default:
            altMenuArmed = false;
            break;
        }

        if (listener.checkPrintWindow(e)) // True if we have to ignore the rest of this event.
            return;

        // A Ctrl press is only remembered. If its release arrives while ctrlPressed is still set,
        // the release is handled below as a Ctrl key press with ctrl held and reaches sendKey
        // through the VK_CONTROL case; any other Ctrl event stops here.
        if (keyCode == KeyEvent.VK_CONTROL) {
            if (keyPressed) {
                ctrlPressed = true;
                rightCtrl = Plaf.isRightCtrl(e);
                return;
            }
            else if (isReleased && ctrlPressed) { // Single Ctrl key pressed.
                id = KeyEvent.KEY_PRESSED; // Control code to be emulated...
                ctrlPressed = ctrl = keyPressed = true;
                isReleased = false;
            }
            else
                return;
        }

        // Typed characters with Alt are menu mnemonics. Otherwise they are sent, except control
        // characters, which already went out on KEY_PRESSED, and a repeat of the last keypad + or
        // -.
        if (id == KeyEvent.KEY_TYPED) {
            if (!e.isActionKey() && !ctrl) {
                if (alt) {
                    if (listener.onActivateMenu(keyChar))
                        e.consume();
                } else {
                    e.consume();
                    if (!(keyChar == '\n' || keyChar == '\r' || keyChar == '\b' ||
                          keyChar == '\t' || keyChar == 27 || keyChar == 127 ||
                          keyChar == lastKeyChar ||
                          keyCode == KeyEvent.VK_ADD || keyCode == KeyEvent.VK_SUBTRACT)) {
                        e.consume();
                        sendChar(keyChar);
                    }
                }
                return;
            }
        } else if (keyPressed && keyCode != KeyEvent.VK_UNDEFINED) { // See (*) below
            lastKeyChar = 0; // Needed for numeric keypad keys.
            if (!(keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_BACK_SPACE ||
                  keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_ESCAPE ||
                  keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ADD ||
                  keyCode == KeyEvent.VK_SUBTRACT || keyCode == KeyEvent.VK_TAB ||
                  (keyCode < KeyEvent.VK_0 || keyCode > KeyEvent.VK_9) &&
                  (keyCode < KeyEvent.VK_A || keyCode > KeyEvent.VK_Z) && e.isActionKey()))
                return;
            e.consume();

            switch (keyCode) {
            case KeyEvent.VK_BACK_SPACE: case KeyEvent.VK_TAB: case KeyEvent.VK_ENTER:
            case KeyEvent.VK_CONTROL: case KeyEvent.VK_PAUSE: case KeyEvent.VK_ESCAPE:
            case KeyEvent.VK_PAGE_UP: case KeyEvent.VK_PAGE_DOWN:
            case KeyEvent.VK_END: case KeyEvent.VK_HOME:
            case KeyEvent.VK_F1: case KeyEvent.VK_F2: case KeyEvent.VK_F3:
            case KeyEvent.VK_F4: case KeyEvent.VK_F5: case KeyEvent.VK_F6:
            case KeyEvent.VK_F7: case KeyEvent.VK_F8: case KeyEvent.VK_F9:
            case KeyEvent.VK_F10: case KeyEvent.VK_F11: case KeyEvent.VK_F12:
            case KeyEvent.VK_DELETE: case KeyEvent.VK_SCROLL_LOCK: case KeyEvent.VK_INSERT:
            case KeyEvent.VK_F13: case KeyEvent.VK_F14: case KeyEvent.VK_F15:
            case KeyEvent.VK_F16: case KeyEvent.VK_F17: case KeyEvent.VK_F18:
            case KeyEvent.VK_F19: case KeyEvent.VK_F20: case KeyEvent.VK_F21:
            case KeyEvent.VK_F22: case KeyEvent.VK_F23: case KeyEvent.VK_F24:
                sendKey(e);
                break;
            case KeyEvent.VK_UP: // Shift extends the mark.
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
                // With Shift, the arrows extend the selection instead of moving the host cursor;
                // without it, any started keyboard mark ends.
                if (shift && !suppressMenus) {
                    adjustMark(keyCode);
                    e.consume();
                    break;
                }
                markStarted = false;
                sendKey(e);
                break;
            case KeyEvent.VK_SUBTRACT:
            case KeyEvent.VK_ADD:
                // The typed + or - that follows carries this same character and is skipped by the
                // KEY_TYPED test above.
                lastKeyChar = keyChar; // (*)
                sendKey(e);
                break;
            case KeyEvent.VK_CONTEXT_MENU: // Desktop menu.
                if (listener.onActivateMenu(true)) {
                    e.consume();
                    return;
                }
                break;
            }
            // Ctrl+letter control codes.
            if (!e.isConsumed() && ctrl && keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
                sendKey(e);
        } else if (isReleased && keyCode == KeyEvent.VK_PRINTSCREEN) {
            // PrintScreen is sent on its release event rather than on press.
            e.consume();
            sendKey(e);
        }
    }

    public Container getFrame()
    {
        return frame;
    }

    /**
     * Pixel position of the cursor cell's top-left corner, using the margins from the last paint.
     */
    public Point getCursorPoint()
    {
        return new Point(cursorColumn * charWidth + leftMargin, cursorRow * charHeight + topMargin);
    }

    /**
     * Mouse events go through handleMouse first and reach registered mouse listeners only when it
     * leaves them unconsumed.
     */
    protected void processMouseEvent(MouseEvent e)
    {
        handleMouse(e);
        if (!e.isConsumed())
            super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e)
    {
        handleMouse(e);
        if (!e.isConsumed())
            super.processMouseMotionEvent(e);
    }

    /**
     * Ignores the mouse until cells are measured (a charWidth of 0 would divide by zero), while
     * unfocused, and when menus are suppressed. The right button only opens the popup. Other
     * events go to the mouse handler if one is set, or else to the built-in selection. Afterwards,
     * if the event is not consumed and no drag is active, a hot spot under the pointer gets a hand
     * pointer on hover and is activated on click.
     */
    private void handleMouse(MouseEvent e)
    {
        if (charWidth == 0)
            return;
        if (!hasFocus())
            return;
        if (suppressMenus)
            return;
        final int id = e.getID();
        if (SwingUtilities.isRightMouseButton(e)) { // And/or Ctrl key etc.
            if (id == MouseEvent.MOUSE_PRESSED && (e.isPopupTrigger() || (e.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0))
                listener.onPopup(e);
            return;
        }
        if (mouseHandler != null)
            mouseHandler.handleMouseEvent(e);
        else {
            // Pixel to cell: subtract the margin and divide by the pitch, so x = 125 with margin 5
            // and 12-pixel cells is column 10.
            int x = (e.getX() - leftMargin) / charWidth, y = (e.getY() - topMargin) / charHeight;
            switch (id) {
            case MouseEvent.MOUSE_PRESSED:
                mouseDown = true;
                removeMark(); // Clear any previous selection.
                // A press outside the grid leaves no anchor, so the release and drag branches
                // below do nothing.
                if (x >= 0 && y >= 0 && x < columns && y < lastRow) {
                    mark.x = x;
                    mark.y = y;
                }
                else // Setting a negative coordinate indicates that no mark is set.
                    mark.x = -1;
                mark.width = 0;
                break;
            case MouseEvent.MOUSE_RELEASED:
                if (mark.x >= 0 && mouseDown) {
                    // A release without a drag moves the cursor to the clicked cell, but only if
                    // the listener accepts the move; a drag of zero width or height clears the
                    // mark.
                    if (!markVisible) { // A simple click.
                        if (listener.setCursor(mark.x, mark.y)) // The host may ignore out of field mouse click.
                            setCursor(mark.x, mark.y); // Cursor movement by mouse.
                   }
                   else if (mark.width == 0 || mark.height == 0)
                       removeMark();
                   else
                       dragMark(e);
                }
                mouseDown = false;
                break;
            case MouseEvent.MOUSE_DRAGGED:
                if (mark.x >= 0 && mouseDown)
                    dragMark(e);
                break;
            }
        }

        // Handle hot spots.
        if (e.isConsumed() || mouseDown)
            return;
        // y < lastRow keeps the index into hotSpots within the per-row array.
        int x = (e.getX() - leftMargin) / charWidth, y = (e.getY() - topMargin) / charHeight;
        if (x >= 0 && y >= 0 && y < lastRow &&
               (id == MouseEvent.MOUSE_ENTERED || id == MouseEvent.MOUSE_MOVED ||
                id == MouseEvent.MOUSE_CLICKED))
        {
            if (hotSpots != null)
                for (HotSpot hs : hotSpots[y])
                    if (hs.isInside(x)) {
                        if (id == MouseEvent.MOUSE_CLICKED) {
                            e.consume();
                            hs.activate(this);
                        }
                        else
                            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        return;
                    }
            // Outside any hot spot, a hand pointer set earlier goes back to the default.
            // setCursor(Cursor) is Component's pointer shape, unlike setCursor(int, int), which
            // moves the text cursor.
            if (id != MouseEvent.MOUSE_CLICKED && getCursor().equals(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)))
                setCursor(Cursor.getDefaultCursor());
        }
    }

    // Mouse released event or drag.
    private void dragMark(MouseEvent e)
    {
        // A pointer past the anchor is rounded up to the next cell edge so that the cell under it
        // is included. With 10-pixel cells, no margin and anchor column 2, x = 43 becomes 50,
        // which is column 5, giving width 3 over columns 2 to 4.
        final int withinCellX = mark.x * charWidth + leftMargin;
        final int withinCellY = mark.y * charHeight + topMargin;
        int x = e.getX(), y = e.getY();
        // Make fields inclusive to the last cell.
        if (x > withinCellX)
            x += charWidth - (x - withinCellX) % charWidth;
        if (y > withinCellY)
            y += charHeight - (y - withinCellY) % charHeight;
        x = (x - leftMargin) / charWidth;
        y = (y - topMargin) / charHeight;
        // Only the release reports the final mark to the listener; drags just make the mark
        // visible and repaint it.
        if (e.getID() == MouseEvent.MOUSE_RELEASED)
            moveMark(x, y, false);
        else {
            markVisible = true;
            moveMark(x, y, true);
        }
    }

    /**
     * Clears the selection, through the mouse handler when one is set. The built-in mark is reset,
     * repainted and reported with code 9 only when it was visible.
     */
    public void removeMark()
    {
        if (mouseHandler != null)
            mouseHandler.removeMark();
        else if (markVisible) {
            mark.x = -1;
            mark.y = 0;
            mark.width = 0;
            markVisible = false;
            repaint();
            repaintComponent(this);
            listener.onClipboard(9, null);
        }
    }

    /**
     * Field lookup through the paint handler; returns null unless the handler is a
     * FieldPaintInterface.
     */
    public FieldPaintInterface.Field probeHostField(int field) {
        return paintHandler instanceof FieldPaintInterface ?
            ((FieldPaintInterface)paintHandler).probe(field) :
            null;
    }

    /**
     * Clamps the far corner to the grid, where columns and lastRow are valid exclusive edges,
     * stores the signed extent from the anchor, and repaints only when the extent changed. With
     * isChanging false the selection is final and is passed to the listener with code 8 as the
     * mark object itself.
     */
    private void moveMark(int x, int y, boolean isChanging)
    {
        if (x < 0)
            x = 0; // Expand.
        if (x > columns)
            x = columns;  // Expand.
        if (y < 0)
            y = 0;
        if (y > lastRow)
            y = lastRow;

        int width = x - mark.x, height = y - mark.y;
        if (mark.width != width || mark.height != height) {
            mark.width = width;
            mark.height = height;
            repaint();
            repaintComponent(this);
        }
        if (!isChanging)
            listener.onClipboard(8, mark);
    }

    /**
     * Anchors at 0,0 and extends to the exclusive corner columns,lastRow, covering every screen
     * cell but not the status row, then reports the result.
     */
    public void selectAll()
    {
        mark.x = 0;
        mark.y = 0;
        mark.width = 0;
        markVisible = true;
        moveMark(columns, lastRow, false);
    }

    /**
     * Must be called before the window is constructed; see pendingPaintHandler.
     */
    public static void setPaintExit(PaintInterface paintHandler) {
        pendingPaintHandler = paintHandler;
    }

    public static void setMouseExit(MouseInterface mouseHandler) {
        pendingMouseHandler = mouseHandler;
    }

    /**
     * Paint order is the grid with backgrounds, text and block cursor, then the rule-cursor cross
     * hair in XOR, then the paint handler, then the mouse handler's overlay or the built-in
     * selection. Nothing is drawn before fitFont has set a cell width, and exceptions are printed
     * instead of leaving paint.
     */
    public void paint(Graphics g)
    {
        Plaf.setTextAntiAlias(g, antiAlias);
        try {
            if (charWidth > 0) {
                g.setFont(getFont());
                paintScreen(g);
                // The cross hair follows cursorBlinking (focus) rather than the blink phase, so it
                // stays steady. Orientation bit 1 draws the vertical line over the grid height,
                // and bit 2 draws the horizontal line just below the baseline.
                if (cursorBlinking)
                    if (doRuleCursor && ruleCursorOrientation > 0) { // Vertical and/or horizontal cross hair.
                        g.setXORMode(Color.white);
                        g.setColor(Color.black);
                        final int
                            x = cursorColumn * charWidth + leftMargin,
                            y = cursorRow * charHeight + topMargin +
                                // Below the baseline.
                                Math.min(ascent + 1, glyphHeight - 1);
                        if ((ruleCursorOrientation & 1) != 0)
                            drawRuleLine(g, x, topMargin, x, lastRow * charHeight + topMargin - 1, 0, 1);
                        if ((ruleCursorOrientation & 2) != 0)
                            drawRuleLine(g, leftMargin, y, columns * charWidth + leftMargin - 1, y, 1, 0);
                        g.setPaintMode();
                    }
                if (paintHandler != null)
                    paintHandler.paint(g, this, leftMargin, topMargin, charWidth, charHeight);
                if (mouseHandler != null)
                    mouseHandler.paint(g, this, leftMargin, topMargin, charWidth, charHeight);
                else if (markVisible) {
                    // Corners are normalised so that negative extents work, and the bottom edge
                    // stops at the glyph bottom of the last row. With cells of 10 x 20, glyph
                    // height 18, and a mark at 2,1 spanning 3 x 2, the rectangle sits at 20,20 and
                    // is 29 x 37.
                    final int
                        x = Math.min(mark.x, mark.x + mark.width) * charWidth + leftMargin,
                        y = Math.min(mark.y, mark.y + mark.height) * charHeight + topMargin,
                        width = Math.max(mark.x, mark.x + mark.width) * charWidth + leftMargin - x - 1,
                        height = Math.max(mark.y, mark.y + mark.height) * charHeight + topMargin - y -
                            charHeight + glyphHeight - 1;
                    g.setColor(markFill);
                    g.fillRect(x + 1, y + 1, width - 1, height - 1);
                    g.setColor(markBorder);
                    g.drawRect(x, y, width, height);
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Colour override for cell x,y supplied by the mouse handler, or null when there is none.
     */
    public Color getBackground(Color color, int x, int y) {
        return mouseHandler != null ? mouseHandler.getBackground(color, x, y) : null;
    }

    /**
     * Draws from x,y to x1,y1 in the chosen style. dx,dy is the unit step, (1,0) or (0,1), so only
     * one coordinate advances. Dotted draws 3 pixels every 6, dashed 6 pixels every 24, dot-dash
     * two 6-pixel strokes 9 apart every 24, and dot-dot-dash three 3-pixel strokes 6 apart every
     * 24. Segments are cut at the end point, and any other style draws nothing.
     */
    private void drawRuleLine(Graphics g, int x, int y, int x1, int y1, int dx, int dy)
    {
        switch (ruleCursorLineStyle) {
        case 0: // Solid cross hair.
            g.drawLine(x, y, x1, y1);
            break;
        case 1: // Dotted.
            int dx3 = 3 * dx, dy3 = 3 * dy;
            for (; x < x1 || y < y1; x += dx3 << 1, y += dy3 << 1)
                g.drawLine(x, y, Math.min(x + dx3 - dx, x1), Math.min(y + dy3 - dy, y1));
            break;
        case 2: // Dashed.
            int dx2 = 5 * dx, rdx = 5 * dx2 - dx, dy2 = 5 * dy, rdy = 5 * dy2 - dy;
            for (; x < x1 || y < y1; x += rdx, y += rdy)
                g.drawLine(x, y, Math.min(x + dx2, x1), Math.min(y + dy2, y1));
            break;
        case 3: // Dot-dash.
            int dx1 = 5 * dx, dxy = dx1 + dx * 4, rddx = 5 * dx1 - dx,
                dy1 = 5 * dy, dyy = dy1 + dy * 4, rddy = 5 * dy1 - dy;
            for (; x < x1 || y < y1; x += rddx, y += rddy) {
                g.drawLine(x, y, Math.min(x + dx1, x1), Math.min(y + dy1, y1));
                int nx = x + dxy, ny = y + dyy;
                if (nx <= x1 && ny <= y1)
                    g.drawLine(nx, ny, Math.min(nx + dx1, x1), Math.min(ny + dy1, y1));
            }
            break;
        case 4: // Dot-dot-dash.
            dx1 = 5 * dx; dxy = 6 * dx; rddx = 5 * dx1 - dx;
            dy1 = 5 * dy; dyy = 6 * dy; rddy = 5 * dy1 - dy;
            for (; x < x1 || y < y1; x += rddx, y += rddy) {
                g.drawLine(x, y, Math.min(x + dx + dx, x1), Math.min(y + dy + dy, y1));
                int nx = x + dxy, ny = y + dyy;
                if (nx <= x1 && ny <= y1) {
                    g.drawLine(nx, ny, Math.min(nx + dx + dx, x1), Math.min(ny + dy + dy, y1));
                    int nx2 = nx + dxy, ny2 = ny + dyy;
                    if (nx2 <= x1 && ny2 <= y1)
                        g.drawLine(nx2, ny2, Math.min(nx2 + dx + dx, x1), Math.min(ny2 + dy + dy, y1));
                }
            }
            break;
        }
    }
    
    /**
     * Fields from a FieldPaintInterface paint handler, or null with any other handler.
     */
    public FieldPaintInterface.Fields getFields(boolean backgroundOnly)
    {
        return paintHandler instanceof FieldPaintInterface ?
            ((FieldPaintInterface)paintHandler).getFields(backgroundOnly) : null;
    }

    /**
     * Paints only the cells inside the clip. Each visible row takes two passes, first all
     * backgrounds and then glyphs, underlines, hooks and the cursor, so a glyph that overhangs its
     * cell is not covered by the next cell's background. A hot spot found for a cell is reused for
     * the following columns as long as they stay inside it.
     */
    private void paintScreen(Graphics g)
    {
        int cx, cy;
        Rectangle clip = g.getClipBounds();
        cx = getWidth();
        cy = getHeight();
        if (clip == null)
            clip = new Rectangle(cx, cy);
        final int columns = this.columns, lastRow = this.lastRow;

        g.setColor(mouseHandler != null ?
                            mouseHandler.getBackground(cgaColors[0], -1, -1) : cgaColors[0]);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);

        // Compute margins. The clipped area may not be the entire view.
        final int screenWidth = this.columns * charWidth, screenHeight = this.lastRow * charHeight;
        // The margins centre the grid: an 800-pixel component showing 80 cells of 9 pixels gets a
        // left margin of 40.
        leftMargin = Math.max(0, (cx - screenWidth) / 2);
        topMargin = Math.max(0, (cy - screenHeight) / 2);
        if (paintHandler instanceof FieldPaintInterface) // For host field cursor probe.
            ((FieldPaintInterface)paintHandler).setDimensions(charWidth, charHeight, leftMargin, topMargin);
        if (mouseHandler != null) // For host field cursor probe.
            mouseHandler.setDimensions(charWidth, charHeight, leftMargin, topMargin, this.columns, this.lastRow);
        // First cell inside the clip, with the last one computed below and limited to the grid; dy
        // is the bottom glyph row, where underlines go.
        int x = Math.max(0, (clip.x - leftMargin) / charWidth),
            y = Math.max(0, (clip.y - topMargin) / charHeight),
            dy = glyphHeight - 1;
        char[] oneChar = new char[1];

        if (x < columns && y < lastRow) {
            int xLimit = Math.min((clip.x + clip.width - 1 - leftMargin) / charWidth, columns - 1);
            int yLimit = Math.min((clip.y + clip.height - 1 - topMargin) / charHeight, lastRow - 1);
            for (cy = y * charHeight + topMargin; y <= yLimit; y++) {
                List<HotSpot> hotSpotRow = hotSpots == null ? null : hotSpots[y];
                int p = x + y * columns, px = x * charWidth + leftMargin; // Reset for each row.
                HotSpot hotSpot = null;
                for (int i = x; i <= xLimit; i++) {
                    if (hotSpot != null && !hotSpot.isInside(i))
                        hotSpot = null;
                    if (hotSpot == null && hotSpotRow != null)
                        for (Iterator<HotSpot> it = hotSpotRow.iterator(); it.hasNext();) {
                            HotSpot hs = it.next();
                            if (hs.isInside(i)) {
                                hotSpot = hs;
                                break;
                            }
                        }
                    // The background is the high nibble (bits 4 to 7), and the listener may
                    // replace it for each cell.
                    int attr = attributes[p];
                    Color color = cgaColors[attr >> 4 & 0xf], bg; // Host-defined background, if any.
                    bg = listener.getBackground(color, i, y);
                    g.setColor(bg != null ? bg : color);
                    fillCharBackground(g, i, y, px, cy, charWidth, charHeight);
                    if (hotSpot != null)
                        hotSpot.fillCharBackground(g, i, y, px, cy, charWidth, glyphHeight, cgaColors);
                    px += charWidth;
                    ++p;
                }
                p = x + y * columns;
                px = x * charWidth + leftMargin;
                hotSpot = null;
                for (int i = x; i <= xLimit; i++) {
                    if (hotSpot != null && !hotSpot.isInside(i))
                        hotSpot = null;
                    if (hotSpot == null && hotSpotRow != null)
                        for (Iterator<HotSpot> it = hotSpotRow.iterator(); it.hasNext();) {
                            HotSpot hs = it.next();
                            if (hs.isInside(i)) {
                                hotSpot = hs;
                                break;
                            }
                        }
                    int attr = attributes[p];
                    // Equal foreground and background would make the text invisible, so the glyph
                    // and underline are skipped.
                    if ((attr & 0xf) != (attr >> 4 & 0xf)) {
                        g.setColor(cgaColors[attr & 0xf]);
                        if (hotSpot != null)
                            hotSpot.setTextColor(g, i, y, px, cy, charWidth, charHeight, cgaColors);
                        oneChar[0] = chars[p];
                        drawCell(g, oneChar, px, cy + ascent, p, i, y, cy);
                        if ((attr & ATTR_UNDERLINE) != 0)
                            g.drawLine(px, cy + dy, px + charWidth - 1, cy + dy);
                    }
                    if (hotSpot != null)
                        hotSpot.postPaint(g, i, y, px, cy, charWidth, charHeight);
                    postPaint(g, i, y, px, cy, charWidth, charHeight);
                    // Block cursor drawn in XOR over the bottom part of the glyph: a glyph height
                    // of 18 at 50 percent gives a 9-pixel bar, and the bar is never less than 1
                    // pixel.
                    if (cursorShown && i == cursorColumn && y == cursorRow) {
                        final int h = inInsertMode() ? cursorHeightInsert : cursorHeight;
                        final int hh = Math.max(1, glyphHeight * h / 100);
                        g.setXORMode(Color.white);
                        g.setColor(Color.black);
                        g.fillRect(px, cy + glyphHeight - hh, charWidth, hh);
                        g.setPaintMode();
                    }
                    px += charWidth;
                    ++p;
                }
                cy += charHeight;
            }
        }

        // Outline presentation space.
        if (!dontOutlineSpace) {
            // Drawn one pixel outside the grid, in palette colour 1.
            g.setColor(cgaColors[1]);
            g.drawRect(leftMargin - 1, topMargin - 1, screenWidth + 1, screenHeight + 1);
        }
    }

    /**
     * Public per-cell background hook whose default fills the whole cell.
     */
    public void fillCharBackground(Graphics g, int x, int y, int cx, int cy, int width, int height) {
        // width and height may differ from charWidth and charHeight.
        g.fillRect(cx, cy, width, height);
    }

    /**
     * Empty hook called after each cell's text and its hot spot's postPaint.
     */
    public void postPaint(Graphics g, int x, int y, int cx, int cy, int width, int height) {
    }

    /**
     * Draws box-drawing characters as lines that reach the cell edges, so strokes join across
     * neighbouring cells, and returns false for characters it does not draw so that drawCell draws
     * the glyph. Horizontal strokes sit at half the glyph height; vertical strokes sit at half the
     * cell width and span the whole cell height.
     */
    private boolean drawBoxChar(Graphics g, char ch, int p, int x, int y, int cx, int cy)
    {
        final int
            h = charWidth / 2,
            v = glyphHeight / 2,
            w = cx + charWidth,
            t = cy + charHeight;
        if (ch == '\u2572') {
            char box = 0;
            if (x < columns - 1 && chars[p + 1] == '\u2571') { // '/'
                if (y > 0 && chars[p - columns] == '\u2572' &&
                    y < lastRow - 1 && chars[p + columns] == '\u2572') // '\'
                    box = '\u251c';
                else if (y > 0 && chars[p - columns] == '\u2572')
                    box = '\u2514';
                else if (y < lastRow - 1 && chars[p + columns] == '\u2572')
                    box = '\u250c';
            }
            if (box == 0) {
                if (x > 0 && chars[p - 1] == '\u2571')
                    if (y > 0 && chars[p - columns] == '\u2572' &&
                        y < lastRow - 1 && chars[p + columns] == '\u2572')
                        box = '\u2524';
                    else if (y > 0 && chars[p - columns] == '\u2572')
                        box = '\u2518';
                    else if (y < lastRow - 1 && chars[p + columns] == '\u2572')
                        box = '\u2510';
                    else
                        box = '\u2502';
                else
                    box = '\u2502';
            }
            ch = box;
        }
        switch (ch) {
        case '\u2571': // /
        case '\u2500': // -
            g.drawLine(cx, cy + v, w, cy + v);
            break;
        case '\u2502': // |
            g.drawLine(cx + h, cy, cx + h, t);
            break;
        case '\u250c': // |-
            g.drawLine(cx + h, cy + v, w, cy + v);
            g.drawLine(cx + h, cy + v, cx + h, t);
            break;
        case '\u2510': // -|
            g.drawLine(cx, cy + v, cx + h, cy + v);
            g.drawLine(cx + h, cy + v, cx + h, t);
            break;
        case '\u2514': // |_
            g.drawLine(cx + h, cy, cx + h, cy + v);
            g.drawLine(cx + h, cy + v, w, cy + v);
            break;
        case '\u2518': // _|
            g.drawLine(cx + h, cy, cx + h, cy + v);
            g.drawLine(cx, cy + v, cx + h, cy + v);
            break;
        case '\u251c': //  |-
            g.drawLine(cx + h, cy, cx + h, t);
            g.drawLine(cx + h, cy + v, w, cy + v);
            break;
        case '\u2524': // -|
            g.drawLine(cx + h, cy, cx + h, t);
            g.drawLine(cx, cy + v, cx + h, cy + v);
            break;
        case '\u252c':
            g.drawLine(cx, cy + v, w, cy + v);
            g.drawLine(cx + h, cy, cx + h, cy + v);
            break;
        case '\u2534':
            g.drawLine(cx + h, cy, cx + h, cy + v);
            g.drawLine(cx, cy + v, w, cy + v);
            break;
        case '\u253c': //  -|-
            g.drawLine(cx, cy + v, w, cy + v);
            g.drawLine(cx + h, cy, cx + h, t);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Timer ticks flip the blink phase, which stays on when the cursor is set to non-blinking; the
     * status button sends a null key event to the listener.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() instanceof Timer) {
            cursorShown = !cursorShown || cursorNonBlinking;
            repaintCursor();
        } else
            sendKey((KeyEvent)null);
    }

    /**
     * Starts or stops blinking, showing the cursor at once when starting. Returns true only if the
     * state changed, in which case the cursor area has already been repainted and callers can skip
     * their own repaint.
     */
    private boolean setBlinking(boolean isShown)
    {
        if (cursorBlinking != isShown) {
            cursorBlinking = isShown;
            cursorShown = isShown;
            if (isShown)
                blinkTimer.start();
            else
                blinkTimer.stop();
            repaintCursor();
            return true;
        }
        return false;
    }

    public void setNormalPainting(boolean normalPainting) {
        this.normalPainting = normalPainting;
    }

    /**
     * Makes the repaint manager paint dirty regions now when normal painting is off and this is
     * the event thread; a NullPointerException from that call is ignored.
     */
    public void repaintComponent(JComponent c)
    {
        if (!normalPainting)
            if (EventQueue.isDispatchThread())
                try {
                    RepaintManager.currentManager(this).paintDirtyRegions();
                }
                catch (NullPointerException nx) {}
    }

    /**
     * Repaints the cursor cell with a pixel of slack on each side, or the whole column and/or row
     * strip when a rule cursor is drawn.
     */
    private void repaintCursor()
    {
        int cx = cursorColumn * charWidth - 1 + leftMargin, cy = cursorRow * charHeight + topMargin;
        if (doRuleCursor && ruleCursorOrientation > 0) { // Vertical and/or horizontal cross hair.
            if ((ruleCursorOrientation & 1) != 0)
            {
                repaint(cx, 0, charWidth + 2, getHeight());
                repaintComponent(this);
            }
            if ((ruleCursorOrientation & 2) != 0) {
                repaint(0, cy, getWidth(), charHeight);
                repaintComponent(this);
            }
        } else {
            repaint(cx, cy, charWidth + 2, charHeight);
            repaintComponent(this);
        }
    }
    
    /**
     * Moves the text cursor, where x may equal columns and y may equal lastRow. The old cell is
     * repainted before the move and the new one after it, and when blinking, restarting the cycle
     * shows the cursor at the new cell at once. The position label is refreshed even when nothing
     * moved.
     */
    public void setCursor(int x, int y)
    {
        if ((cursorColumn != x || cursorRow != y) && x <= columns && y <= lastRow) {
            boolean b = cursorBlinking;
            if (!setBlinking(false))
                repaintCursor(); // Hide old cursor.
            cursorColumn = x;  // Move...
            cursorRow = y;
            if (b) { // Show at new location.
                if (!setBlinking(true))
                    repaintCursor();
            } else
                repaintCursor();
        }
        updateCursorLabel();
    }

    /**
     * Shows the one-based position as two row digits and three column digits: zero-based row 4,
     * column 11 reads "05,012".
     */
    private void updateCursorLabel()
    {
        int x = cursorColumn + 1;
        int y = cursorRow + 1;
        char[] text = { '0', '0', ',', '0', '0', '0' };
        text[0] = (char)('0' + y / 10);
        text[1] = (char)('0' + y % 10);
        text[3] = (char)('0' + x / 100);
        text[4] = (char)('0' + x / 10 % 10);
        text[5] = (char)('0' + x % 10);
        cursorPosLabel.setText(new String(text));
        repaintComponent(cursorPosLabel);
    }
    
    /**
     * p0 and p1 are inclusive linear offsets into chars. A range within one row repaints just that
     * span plus 2 pixels on the left, so 165 to 170 with 80 columns is row 2, columns 5 to 10. A
     * range reaching the status row is cut at the last screen row and also refreshes the status
     * line, and one starting there only refreshes the status line.
     */
    public void repaintText(int p0, int p1)
    {
        try {
            final int columns = this.columns;
            int y0 = p0 / columns, y1 = p1 / columns;
            boolean statusLine = false;
            if (y1 >= lastRow) {
                y1 = lastRow - 1;
                if (y0 >= lastRow) {
                    repaintStatusLine();
                    return;
                }
                statusLine = true;
            }
            if (y0 == y1) 
                repaint(p0 % columns * charWidth + leftMargin - 2, y0 * charHeight + topMargin,
                        (p1 - p0 + 1) * charWidth + 2, charHeight);
             else 
                repaint(leftMargin, y0 * charHeight + topMargin,
                        columns * charWidth, (y1 - y0 + 1) * charHeight);
            repaintComponent(this);
            if (statusLine)
                repaintStatusLine();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Rebuilds the status line from the chars after the screen rows, with NULs read as spaces.
     * Text before a backslash goes to the prefix label. The action button is enabled unless " / "
     * appears, the insert and host indicators follow whether "<label>" with their own text
     * appears, and everything from the first '<' is dropped. A leading '@' is removed and shows
     * the SSL icon. With insert text "Ins", "A\Ready <Ins>" shows prefix "A" and info "Ready".
     */
    public void repaintStatusLine()
    {
        // Update status line.
        StringBuilder sb = new StringBuilder(columns);
        for (int p = columns * lastRow; p < chars.length; p++) {
            char c;
            sb.append((c = chars[p]) == 0 ? ' ' : c);
        }
        String message = sb.toString().trim();
        int i = message.indexOf('\\');
        if (i == -1)
            prefixLabel.setVisible(false);
        else {
            prefixLabel.setText(message.substring(0, i));
            prefixLabel.setVisible(true);
            message = message.substring(i + 1);
        }
        boolean canAction = message.indexOf(" / ") < 0,
                canInsert = message.indexOf("<" + insertLabel.getText() + ">") >= 0,
                canHost = message.indexOf("<" + hostLabel.getText() + ">") >= 0;
        if ((i = message.indexOf('<')) >= 0)
            message = message.substring(0, i).trim();

        // A leading '@' shows the SSL icon.
        Icon icon = null;
        if (message.startsWith("@")) {
            message = message.substring(1);
            if (sslIcon == null) {
                // Looked up on the class path first, then as a file name.
                URL url = getClass().getClassLoader().getResource("termssl.png");
                sslIcon = url != null ? new ImageIcon(url) : new ImageIcon("termssl.png");
            }
            icon = sslIcon;
        }
        infoLabel.setText(message);
        infoLabel.setIcon(icon);
        actionButton.setEnabled(canAction);
        if (!privateInsertMode)
            updateInsertMode(canInsert, true);
        hostLabel.setEnabled(canHost);
        repaintComponent(this);
    }
    
    /**
     * The lock state is the enabled state of the action button, which repaintStatusLine also sets
     * from the status text.
     */
    public void setLocked(boolean locked)
    {
        actionButton.setEnabled(locked);
    }
    
    public boolean isLocked()
    {
        return actionButton.isEnabled();
    }

    public void setUsePrivateInsertMode(boolean usePrivateInsertMode)
    {
        privateInsertMode = usePrivateInsertMode;
    }

    public void setInsertMode(boolean insert)
    {
        updateInsertMode(insert, false);
    }

    /**
     * Insert mode is stored as the insert indicator's enabled state. Status-line updates apply
     * only without private insert mode, and setInsertMode applies only with it. On a change,
     * blinking is stopped and restored so that the cursor is redrawn at its new height.
     */
    private void updateInsertMode(boolean insert, boolean fromStatusLine)
    {
        if ((privateInsertMode || fromStatusLine) && insert != inInsertMode()) {
            insertLabel.setEnabled(insert);
            boolean isShown = cursorBlinking;
            setBlinking(false);
            setBlinking(isShown); // Always a visible effect on cursor mode change.
        }
    }

    public boolean inInsertMode()
    {
        return insertLabel.isEnabled();
    }

    public void initialize()
    {
        if (mouseHandler != null)
            mouseHandler.initialize();
    }

    public void removeExcludedPopup()
    {
        if (mouseHandler != null)
            mouseHandler.removeExcludedPopup();
    }

    /**
     * The rightCtrl flag from the last Ctrl press is passed with every key.
     */
    private void sendKey(KeyEvent e)
    {
        listener.sendKey(e, rightCtrl);
    }

    public void sendHostKey(int key) {
        listener.sendHostKey(key);
    }
    
    /**
     * Returns the mouse handler's selection when one is set; otherwise the built-in mark object
     * itself, or null when no selection is shown.
     */
    public Rectangle getMark()
    {
        if (mouseHandler != null)
            return mouseHandler.getMark();
        return markVisible && mark.x >= 0 ? mark : null;
    }

    private void sendChar(char c)
    {
        listener.sendCharacter(c);
    }

    /**
     * Swaps in new buffers for a new screen geometry; lastRow again includes the status row and is
     * stored minus one. The selection is hidden, and laying out the scroll pane again lets the
     * view size and cells follow the new grid.
     */
    public void setScreenSize(int columns, int lastRow, char[] chars, int[] attributes)
    {
        try {
            markVisible = false;
            this.chars = chars;
            this.attributes = attributes;
            this.columns = columns;
            this.lastRow = lastRow - 1;
            scrollPane.doLayout(); // Adjust view size...
            scrollPane.repaint();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    // ComponentListener interface. Makes blinking cursor go away when terminal is hidden.
    public void componentHidden(ComponentEvent e)
    {
        // Stops the blink timer while the frame is hidden; gaining focus starts it again.
        setBlinking(false);
    }

    public void componentMoved(ComponentEvent e)
    {
    }

    public void componentResized(ComponentEvent e)
    {
    }

    public void componentShown(ComponentEvent e)
    {
    }

    /**
     * x,y is the baseline pixel position, i,j the cell and p its index, and cy the cell top used
     * by the box drawing. Characters from U+2500 to U+2572 are drawn as lines when drawBoxChar
     * handles them, and NUL and space draw nothing.
     */
    private void drawCell(Graphics g, char[] oneChar, int x, int y, int p, int i, int j,
                          int cy)
    {
        char c0 = oneChar[0];
        if (c0 >= '\u2500' && c0 <= '\u2572' && drawBoxChar(g, c0, p, i, j, x, cy))
            return;
        if (c0 != 0 && c0 != ' ')
            g.drawChars(oneChar, 0, 1, x + (charWidth - glyphWidth) / 2, y); // Centered in the cell.
    }

    // KeyListener interface.
    public void keyPressed(KeyEvent e)
    {
        // Refreshes the Caps Lock and Num Lock indicators after each key press or release this
        // listener receives.
        updateLockLabels();
    }

    public void keyReleased(KeyEvent e)
    {
        updateLockLabels();
    }

    public void keyTyped(KeyEvent e)
    {
    }

    private void updateLockLabels()
    {
        capsLockLabel.setEnabled(Plaf.getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
        numLockLabel.setEnabled(Plaf.getLockingKeyState(KeyEvent.VK_NUM_LOCK));
    }

    /**
     * Installs hot spots, one list per screen row; they are drawn on the next paint and checked on
     * mouse moves and clicks.
     */
    public void setup(List<HotSpot>[] hotSpots) {
        this.hotSpots = hotSpots;
    }


// Status line layout for TerminalWindow.
private class TerminalLayout implements LayoutManager
{
    // LayoutManager interface (no settable attributes).

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return minimumLayoutSize(parent);
    }

    /**
     * Measures the status texts as a side effect, so buttonWidth and the other metrics are ready
     * before layoutContainer. The height is one line plus borders, and the width is left to the
     * parent.
     */
    public Dimension minimumLayoutSize(Container parent)
    {
        measureStatus();
        return new Dimension(0, statusHeight + 1);
    }

    /**
     * Lays out, from left to right, the info label, action button, optional prefix, position, and
     * the Caps, Num, Insert and Host indicators, with 6-pixel gaps. The info label gets what
     * remains, at least 50: 800 usable pixels with buttonWidth 40, positionWidth 60 and no prefix
     * leave 800 - 200 - 60 - 36 = 504.
     */
    public void layoutContainer(Container parent)
    {
        int fixedWidth = 0;
        if (prefixLabel.isVisible())
            fixedWidth = prefixLabel.getPreferredSize().width + 12;
        Insets insets = parent.getInsets();
        int x = insets.left + 2, y = insets.top + 1;
        int w = parent.getWidth() - x - insets.right - 2;
        int h = statusHeight - y - insets.bottom - 1;
        int w1 = w - buttonWidth * 5 - positionWidth - fixedWidth - 12 * 3;
        if (w1 < 50)
            w1 = 50;
        // Extra space around the button for the Windows XP and Nimbus look and feels.
        int dithering = Plaf.isWindowsXPLF() ? 1 : Plaf.isNimbusLF() ? 2 : 0;
        infoLabel.setBounds(x, y, w1, h);
        x += w1 + 6;
        // dithering widens the button by 1 or 2 pixels on each side for those look and feels.
        actionButton.setBounds(x - dithering, y - dithering, buttonWidth + 2 * dithering, h + 2 * dithering);
        x += buttonWidth + 6;
        if (fixedWidth > 0) {
            prefixLabel.setBounds(x, y, fixedWidth - 6, h);
            x += fixedWidth;
        }
        cursorPosLabel.setBounds(x, y, positionWidth, h);
        x += positionWidth + 6;
        capsLockLabel.setBounds(x, y, buttonWidth, h);
        x += buttonWidth + 6;
        numLockLabel.setBounds(x, y, buttonWidth, h);
        x += buttonWidth + 6;
        insertLabel.setBounds(x, y, buttonWidth, h);
        x += buttonWidth + 6;
        hostLabel.setBounds(x, y, buttonWidth, h);
    }
}   //  TerminalLayout.

/**
 * Plain settings holder for setup(SetUp); a size of 0 selects automatic font sizing, and the
 * cursor heights are percentages of the glyph height.
 */
public static class SetUp
{
    public int cursorHeight, cursorHeightInsert;
    public boolean isCursorNonBlinking, dontOutlinePresentationSpace,
                   doRuleCursor;
    public int ruleCursorOrientation,
               ruleCursorLineStyle; // 0..4: Solid, dotted, dashed etc.
    public boolean useBoldFonts, doAntiAlias,
                   doKeepAspect;
    public int size;
    public String fontName;
}

}   //  TerminalWindow.
