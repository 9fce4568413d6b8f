/*
 * Combines a PJEntryField with a pair of arrow buttons into a spin control that steps either an
 * integer or an index into a label list, wrapping around at both ends. Button clicks, held presses
 * (a Swing timer that repeats and speeds up), up/down arrow keys and the mouse wheel all end in
 * adjust. For numeric spinners adjust reparses the text; it then snaps to the step grid, writes
 * the new text and notifies the UserEventListener. A control built with a non-negative index has
 * no buttons; when it gains focus it makes itself the master of the control at that index in its
 * PPanel, so that control's buttons and wheel drive it.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.zenmelia.phantom.common.Utilities;

public class PJSpinButton extends JComponent
        implements ActionListener, FocusListener, KeyListener, MouseWheelListener, DocumentListener {
    private JButton m_upButton;
    private JButton m_downButton;
    /**
     * Each arrow button sits in its own null-layout panel that shows only half of the button;
     * doLayout sizes both so the two halves stack into one column.
     */
    private JPanel m_upPanel;
    private JPanel m_downPanel;
    private JPanel m_buttonPanel;
    private PJEntryField m_textField;
    private int m_minValue;
    private int m_maxValue = 100;
    private int m_step = 1;
    /**
     * Current position: the integer itself for numeric spinners, or the index into m_labels
     * otherwise.
     */
    private int m_value;
    private String[] m_labels;
    /**
     * Resolved from m_partnerIndex on the first focusGained and kept afterwards; keyPressed sends
     * arrow keys to it instead of to this control.
     */
    private PJSpinButton m_partner;
    private boolean m_numeric = true;
    private boolean m_accelerate = true;
    private boolean m_zeroPadded;
    private boolean m_repeating;
    /**
     * Direction for timer ticks, whose event source is neither button; set by SpinArrowButton on
     * mouse press.
     */
    private int m_lastDirection;
    private Timer m_timer;
    /**
     * Timer ticks since the delay last changed; actionPerformed uses it to decide when to halve
     * the delay.
     */
    private int m_counter;
    private int m_partnerIndex;
    /**
     * Set by a focused partner; while non-null, button and wheel input adjust the master instead
     * of this control.
     */
    private PJSpinButton m_master;
    private PPanel m_panel;
    private UserEventListener m_listener;
    /**
     * Package-visible flag that is true only while adjust runs on a label-list spinner.
     */
    boolean m_inside;
    private int m_buttonWidth;
    /**
     * Integer scale of at least 1; drawArrow uses it to size and shift the arrow triangles.
     */
    private int m_scale;
    /**
     * Re-entrancy guards for getFont, getForeground and getBackground: AWT asks the parent when
     * the text field has no value of its own, and the parent is this component, so the nested call
     * returns the JComponent value instead of recursing.
     */
    private volatile boolean m_fontLocked;
    private volatile boolean m_foregroundLocked;
    private volatile boolean m_backgroundLocked;
    private static final Color ARROW_COLOR1 = new Color(0x8B9195);
    private static final Color ARROW_COLOR2 = new Color(0xA7ABB2);

    /**
     * A negative index gives the control its own arrow buttons; any other index leaves it without
     * buttons, borrowing the partner found at that index.
     */
    public PJSpinButton(PControl parent, int columns, String label, int index, PPanel panel, boolean hasBorder,
            double scale) {
        m_partnerIndex = index;
        m_panel = panel;
        // The cast truncates, so a scale of 1.5 gives 1 and 2.0 gives 2.
        m_scale = Math.max(1, (int) scale);
        m_textField = new PJEntryField(parent, label, columns);
        add(m_textField);
        m_textField.addKeyListener(this);
        if (!hasBorder) {
            m_textField.removeBorder();
        }
        if (index < 0) {
            m_buttonPanel = new JPanel(null);
            m_upButton = new SpinArrowButton(1);
            m_upButton.addActionListener(this);
            m_upPanel = new JPanel(null);
            m_upPanel.add(m_upButton);
            m_buttonPanel.add(m_upPanel);
            // Any direction other than 1 draws a downward arrow, so 5 marks the down button.
            m_downButton = new SpinArrowButton(5);
            m_downButton.addActionListener(this);
            m_downPanel = new JPanel(null);
            m_downPanel.add(m_downButton);
            m_buttonPanel.add(m_downPanel);
            add(m_buttonPanel);
        }
        // One timer serves both buttons: the first tick comes 500 ms after the press, then one
        // every 100 ms. Ticks reach actionPerformed with the timer as source.
        m_timer = new Timer(100, this);
        m_timer.setInitialDelay(500);
        addMouseWheelListener(this);
        // Button width follows the scroll bar width from the UI defaults, or a fresh JScrollBar
        // when none is set. It is scaled, then rounded down to an even number, e.g. 15 at 1.5
        // gives 22.5, rounded to 23 and then trimmed to 22.
        m_buttonWidth = UIManager.getDefaults().getInt("ScrollBar.width");
        if (m_buttonWidth <= 0) {
            m_buttonWidth = new JScrollBar().getPreferredSize().width;
        }
        m_buttonWidth = (int) Math.round(m_buttonWidth * scale);
        if ((m_buttonWidth & 0x1) != 0) {
            m_buttonWidth--;
        }
        if (Plaf.isWindowsXPLF()) {
            m_buttonWidth--;
        }
    }

    /**
     * Listeners are attached to the text field, which is the part that actually receives key
     * focus.
     */
    @Override
    public synchronized void addKeyListener(KeyListener listener) {
        m_textField.addKeyListener(listener);
    }

    void setEventListener(UserEventListener listener) {
        m_listener = listener;
        // Every change to the document text, including those made by setText, reaches fireChanged
        // once this is registered.
        m_textField.getDocument().addDocumentListener(this);
    }

    void bindFocusListener(FocusListener listener) {
        m_textField.addFocusListener(listener);
    }

    /**
     * Returns -1 for numeric spinners, otherwise the current label index.
     */
    int getIndex() {
        return m_numeric ? -1 : m_value;
    }

    /**
     * Resets the value to min without touching the text; a step of zero or less leaves the
     * previous step in place.
     */
    void setRange(int min, int max, int step) {
        m_minValue = min;
        m_maxValue = max;
        if (step > 0) {
            m_step = step;
        }
        m_value = m_minValue;
    }

    void setItems(String[] items) {
        setItems(items, 0);
    }

    /**
     * Switches to label mode with range 0..items.length-1, or 0..0 for an empty array.
     */
    void setItems(String[] items, int index) {
        m_labels = items;
        m_value = index;
        m_numeric = false;
        m_minValue = 0;
        m_maxValue = Math.max(items.length - 1, 0);
    }

    public PJEntryField getTextField() {
        return m_textField;
    }

    void setNumeric(boolean numeric) {
        m_numeric = numeric;
    }

    public void setHorizontalAlignment(int alignment) {
        m_textField.setHorizontalAlignment(alignment);
    }

    int getAlignment() {
        return m_textField.getHorizontalAlignment();
    }

    void setZeroPadded(boolean zeroPadded) {
        m_zeroPadded = zeroPadded;
    }

    /**
     * With zero padding and alignment 4, zeros go between the sign and the digits up to the column
     * count: "7" in 3 columns gives "007", and "-5" in 4 columns gives "-005". The '-' is counted
     * once in the buffer and once in length, which the <= offsets. Other alignments pad with
     * trailing spaces.
     */
    void setText(String value) {
        if (m_zeroPadded) {
            StringBuilder buffer = new StringBuilder();
            int columns = m_textField.getColumns();
            if (getAlignment() == 4) {
                int length = value.length();
                if (length > 0 && value.charAt(0) == '-') {
                    buffer.append('-');
                    while (buffer.length() + length <= columns) {
                        buffer.append('0');
                    }
                    buffer.append(value.substring(1));
                } else {
                    while (buffer.length() + length < columns) {
                        buffer.append('0');
                    }
                    buffer.append(value);
                }
            } else {
                buffer.append(value);
                while (buffer.length() < columns) {
                    buffer.append(' ');
                }
            }
            value = buffer.toString();
        }
        // Writing only on change avoids needless document events and their notifications; the
        // caret is then reset so no text stays selected.
        if (!value.equals(m_textField.getText())) {
            m_textField.setText(value);
            m_textField.select(0, 0);
        }
    }

    String getText() {
        return m_textField.getText();
    }

    @Override
    public void setFont(Font font) {
        m_textField.setFont(font);
    }

    /**
     * See m_fontLocked; the colour getters below follow the same pattern.
     */
    @Override
    public Font getFont() {
        if (m_fontLocked) {
            return super.getFont();
        }
        m_fontLocked = true;
        Font font = m_textField.getFont();
        m_fontLocked = false;
        return font;
    }

    @Override
    public void setForeground(Color color) {
        m_textField.setForeground(color);
    }

    @Override
    public void setBackground(Color color) {
        m_textField.setBackground(color);
    }

    @Override
    public Color getForeground() {
        if (m_foregroundLocked) {
            return super.getForeground();
        }
        m_foregroundLocked = true;
        Color color = m_textField.getForeground();
        m_foregroundLocked = false;
        return color;
    }

    @Override
    public Color getBackground() {
        if (m_backgroundLocked) {
            return super.getBackground();
        }
        m_backgroundLocked = true;
        Color color = m_textField.getBackground();
        m_backgroundLocked = false;
        return color;
    }

    void setColumns(int columns) {
        m_textField.setColumns(columns);
    }

    /**
     * Field width plus a 2-pixel gap plus the up button's width. A buttonless control adds only
     * the gap.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension ds1 = m_textField.getPreferredSize();
        Dimension ds2 = (m_upButton != null) ? m_upButton.getPreferredSize() : new Dimension(0, 0);
        return new Dimension(ds1.width + 2 + ds2.width, Math.max(ds1.height, ds2.height));
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Each arrow button is given the full control height and clipped by its half-height panel. The
     * down button is shifted up by halfHeight so only its lower half shows: for height 21,
     * halfHeight is 10, the up panel shows rows 0-9 and the down panel at y=10 shows button rows
     * 10-20.
     */
    @Override
    public void doLayout() {
        int width = getWidth();
        int height = getHeight();
        if (Plaf.isNimbusLF()) {
            if (m_buttonPanel != null) {
                // Nimbus widens the button column by 6 and shifts the clip panels 2 pixels left,
                // with the total width grown by 4 to make room.
                width += 4;
                int scrollbarWidth = m_buttonWidth + 6;
                int fieldWidth = width - scrollbarWidth;
                int halfHeight = height / 2;
                m_textField.setBounds(0, 0, fieldWidth, height);
                m_buttonPanel.setBounds(fieldWidth, 0, scrollbarWidth, height);
                m_upPanel.setBounds(-2, 0, scrollbarWidth, halfHeight);
                m_upButton.setBounds(0, 0, scrollbarWidth, height);
                m_downPanel.setBounds(-2, halfHeight, scrollbarWidth, height - halfHeight);
                m_downButton.setBounds(0, -halfHeight, scrollbarWidth, height);
            } else {
                m_textField.setBounds(0, 0, width, height);
            }
        } else {
            // Under Metal a disabled control leaves a 1-pixel gap at the field's right and bottom
            // edges; setEnabled invalidates so this is recomputed.
            int gap = (isEnabled() || !Plaf.isMetalLF()) ? 0 : 1;
            if (m_buttonPanel != null) {
                int fieldWidth = width - m_buttonWidth;
                int fullHeight = height;
                if (Plaf.isMetalLF()) {
                    height--;
                    fieldWidth--;
                }
                int halfHeight = height / 2;
                // Under Windows XP the buttons are enlarged by one pixel on each side and moved up
                // one pixel inside their panels.
                int delta = Plaf.isWindowsXPLF() ? 1 : 0;
                m_textField.setBounds(0, 0, fieldWidth - gap, fullHeight - gap);
                m_buttonPanel.setBounds(fieldWidth, 0, m_buttonWidth, height);
                m_upPanel.setBounds(0, 0, m_buttonWidth, halfHeight);
                m_upButton.setBounds(0, -delta, m_buttonWidth + delta, height + delta * 2);
                m_downPanel.setBounds(0, halfHeight, m_buttonWidth, height - halfHeight);
                m_downButton.setBounds(0, -halfHeight - delta, m_buttonWidth + delta, height + delta * 2);
            } else {
                m_textField.setBounds(0, 0, width - gap, height - gap);
            }
        }
    }

    void startRepeat() {
        if (!m_repeating) {
            m_repeating = true;
            m_timer.start();
        }
    }

    /**
     * Restores the 100 ms delay and clears the counter, undoing any acceleration from the last
     * hold.
     */
    void stopRepeat() {
        if (m_repeating) {
            m_repeating = false;
            m_timer.stop();
            m_timer.setDelay(100);
            m_counter = 0;
        }
    }

    /**
     * Stops the timer before the component leaves the hierarchy, so no ticks arrive afterwards.
     */
    @Override
    public void removeNotify() {
        stopRepeat();
        super.removeNotify();
    }

    /**
     * Does nothing while disabled. Numeric spinners reparse the text first. Unparsable text
     * restarts at min, and an upward step then becomes zero so the result is min itself. With step
     * 5 and min 0, a value of 7 first snaps down to 5, then moves by one step.
     */
    void adjust(int direction) {
        if (!isEnabled()) {
            return;
        }
        if (!m_numeric) {
            m_inside = true;
        }
        if (m_numeric) {
            String value = getText();
            try {
                m_value = Integer.parseInt(value);
            } catch (NumberFormatException exc) {
                m_value = m_minValue;
                if (direction > 0) {
                    direction = 0;
                }
            }
        }
        if (m_step > 1) {
            m_value -= (m_value - m_minValue) % m_step;
        }
        m_value += m_step * direction;
        // Highest grid value within the range: min 0, max 12, step 5 gives 10. Going past either
        // end wraps, so stepping up from 10 gives 0 and stepping down from 0 gives 10.
        int max = m_maxValue - (m_maxValue - m_minValue) % m_step;
        if (m_value < m_minValue) {
            m_value = max;
        }
        if (m_value > max) {
            m_value = m_minValue;
        }
        if (m_numeric) {
            setText(Integer.toString(m_value));
        } else if (m_value < m_labels.length) {
            setText(m_labels[m_value]);
        }
        // This notification comes in addition to the document events fired by setText, so one step
        // can notify more than once.
        if (m_listener != null) {
            m_listener.notifyUserEvent(1);
        }
        m_textField.grabFocus();
        m_inside = false;
    }

    /**
     * Handles both button clicks and timer ticks. With acceleration on, each time counter × delay
     * reaches 2000 ms the delay halves: 20 ticks at 100 ms give 50 ms, then 40 ticks at 50 ms give
     * 25 ms.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (m_accelerate && ++m_counter * m_timer.getDelay() >= 2000) {
            m_timer.setDelay(m_timer.getDelay() / 2);
            m_counter = 0;
        }
        Object source = event.getSource();
        int direction = (source == m_upButton) ? 1 : ((source == m_downButton) ? -1 : m_lastDirection);
        m_lastDirection = direction;
        if (m_master != null) {
            m_master.adjust(direction);
        } else {
            adjust(direction);
        }
    }

    @Override
    public void keyPressed(KeyEvent event) {
        int direction = 0;
        // Key codes 38 and 40 are the up and down arrow keys; any other key returns without
        // effect.
        switch (event.getKeyCode()) {
            case 38:
                direction = 1;
                break;
            case 40:
                direction = -1;
                break;
            default:
                return;
        }
        if (m_partner != null) {
            m_partner.adjust(direction);
        } else {
            adjust(direction);
        }
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }

    @Override
    public void keyReleased(KeyEvent event) {
    }

    /**
     * Only acts when Plaf.findFocusOwner finds a focus owner for this control. A negative rotation
     * steps up, and each notch makes one adjust call. The event is consumed so an enclosing scroll
     * pane does not scroll as well.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        if (Plaf.findFocusOwner(this) == null) {
            return;
        }
        int notches = event.getWheelRotation();
        if (notches == 0) {
            return;
        }
        int count = Math.abs(notches);
        int direction = (notches < 0) ? 1 : -1;
        PJSpinButton target = this;
        if (m_master != null) {
            target = m_master;
        }
        while (count-- > 0) {
            target.adjust(direction);
        }
        event.consume();
    }

    @Override
    public void focusLost(FocusEvent event) {
        if (m_partner != null) {
            m_partner.setMaster((PJSpinButton) null);
        }
    }

    /**
     * Only controls built with a non-negative index look up a partner; the cast expects the found
     * control's component to be a PJSpinButton.
     */
    @Override
    public void focusGained(FocusEvent event) {
        if (m_partnerIndex >= 0) {
            if (m_partner == null) {
                PControl control = m_panel.getControl(m_partnerIndex);
                if (control != null) {
                    m_partner = (PJSpinButton) control.getComponent();
                }
            }
            if (m_partner != null) {
                m_partner.setMaster(this);
            }
        }
    }

    void setMaster(PJSpinButton master) {
        m_master = master;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real state change, and passes it on to the text field and any arrow
        // buttons.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            m_textField.setEnabled(enabled);
            // Spin buttons driven by a partner have no arrow buttons of their own.
            if (m_upButton != null) {
                m_upButton.setEnabled(enabled);
                m_downButton.setEnabled(enabled);
            }
            if (Plaf.isMetalLF()) {
                invalidate();
            }
        }
    }

    @Override
    public void grabFocus() {
        m_textField.grabFocus();
    }

    @Override
    public void requestFocus() {
        m_textField.requestFocus();
    }

    void fireChanged() {
        if (m_listener != null) {
            m_listener.notifyUserEvent(1);
        }
    }

    @Override
    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * Sets the tip on this component and also hands it to Utilities.setToolTipText.
     */
    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        Utilities.setToolTipText(this, text);
    }

    public void itemStateChanged(ItemEvent event) {
        fireChanged();
    }

    /**
     * Insert, remove and attribute changes all map to the same notification.
     */
    @Override
    public void changedUpdate(DocumentEvent event) {
        fireChanged();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        fireChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        fireChanged();
    }

    /**
     * A JButton that paints its own arrow on top of the normal button face; enableEvents turns on
     * mouse events so processEvent sees press and release.
     */
    private class SpinArrowButton extends JButton {
        private final int m_direction;

        private SpinArrowButton(int direction) {
            m_direction = direction;
            enableEvents(16L);
        }

        @Override
        public void paintComponent(Graphics canvas) {
            super.paintComponent(canvas);
            canvas.setColor(isEnabled() ? PJSpinButton.ARROW_COLOR1 : PJSpinButton.ARROW_COLOR2);
            drawArrow(canvas);
        }

        /**
         * Draws a bar plus a triangle of scale+2 rows, each row 2i+2 pixels wide. Positions add
         * getBounds, so the down button's negative y from doLayout lifts its drawing into the
         * visible half. Height 21, scale 1, no look-and-feel offsets: the up arrow's bar is at row
         * 9 with its tip at row 4, and the down arrow's bar is at row 11 with its tip at row 16.
         */
        private void drawArrow(Graphics canvas) {
            Rectangle bounds = getBounds();
            int x = bounds.x + bounds.width / 2 - 1;
            int delta = Plaf.isWindowsXPLF() ? 1 : 0;
            int offset = Plaf.isNimbusLF() ? 1 : delta;
            int factor = (Plaf.isWindowsLF() && !Plaf.isWindowsXPLF()) ? 1 : 0;
            int y1 = 0;
            int y2;
            if (m_direction == 1) {
                y1 = bounds.y + (bounds.height + delta) / 2 - 1;
                y2 = bounds.y + (bounds.height + delta * 3) / 4 + offset - PJSpinButton.this.m_scale / 2 - 1;
            } else {
                y1 = bounds.y + bounds.height;
                y2 = bounds.y + (bounds.height + delta * 3) / 4 + bounds.height - offset + factor
                        + PJSpinButton.this.m_scale / 2;
            }
            canvas.drawLine(bounds.x + 2, y1, bounds.x + bounds.width - 3, y1);
            for (int i = PJSpinButton.this.m_scale + 1; i >= 0; i--) {
                int dy = (m_direction == 1) ? i : -i;
                canvas.drawLine(x - i, y2 + dy, x + i + 1, y2 + dy);
            }
        }

        /**
         * Kept out of the focus cycle so keyboard focus stays on the text field.
         */
        @Override
        public boolean isFocusTraversable() {
            return false;
        }

        /**
         * Runs after normal processing: ID 501 (mouse pressed) records the direction and starts
         * the repeat timer, and 502 (mouse released) stops it.
         */
        @Override
        protected void processEvent(AWTEvent event) {
            super.processEvent(event);
            int id = event.getID();
            if (id == 501) {
                PJSpinButton.this.m_lastDirection = (m_direction == 1) ? 1 : -1;
                PJSpinButton.this.startRepeat();
            } else if (id == 502) {
                PJSpinButton.this.stopRepeat();
            }
        }
    }
}
