/*
 * Draws a host-driven text screen in a TerminalWindow and sends the user's input back. An update
 * is a series of command bytes: 15 brings a full screen with its size, cursor, characters and
 * attributes, and 19 brings a palette. The chars and attributes arrays are shared with the
 * terminal window, so a size change must allocate new arrays and hand them over through
 * setScreenSize. Key codes, typed characters and host keys go out as small transactions tagged 0,
 * 1 and 3, with 2 for a null key event. Clipboard actions and cursor moves from the window are
 * refused with a beep.
 */
package zenterix;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import se.zenmelia.phantom.client.AEvent;
import se.zenmelia.phantom.client.Beep;
import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.LocalizedText;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.client.Terminal;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.TerminalWindowListener;
import se.zenmelia.phantom.common.Transaction;

public class RCONSOLE_TERMINAL extends PJUserWindow implements MouseListener, TerminalWindowListener {
    private Color[] palette;
    private int columns = 80;
    private int rows = 25;
    /**
     * 2000 cells is the default 80 columns times 25 rows.
     */
    private char[] chars = new char[2000];
    private int[] attributes = new int[2000];
    private TerminalWindow terminalWindow;

    public RCONSOLE_TERMINAL(CUserWindow userWindow, byte[] settings) {
        super(userWindow, settings);
        palette = Terminal.createCGAColors();
        terminalWindow = new TerminalWindow(this, this, palette, LocalizedText.getText(23), LocalizedText.getText(22), LocalizedText.getText(21), LocalizedText.getText(46), LocalizedText.getText(47), columns, rows, 0, 0, chars, attributes, this);
        // No cursor or font flags and automatic size (0) to fit the view; no font name keeps the
        // selected or default family; a full-height cursor.
        terminalWindow.setup("0000000:0", "", 100);
        terminalWindow.addMouseListener(this);
        clearScreen();
    }

    @Override
    public void dispose() {
        terminalWindow.removeMouseListener(this);
        terminalWindow.dispose();
    }
    
    @Override
    public boolean setFocus(KeyEvent keyEvent) {
        terminalWindow.requestFocus();
        terminalWindow.grabFocus();
        return true;
    }

    @Override
    public boolean isFocusTraversable() {
        return true;
    }

    @Override
    public boolean isManagingFocus() {
        return true;
    }

    @Override
    public void create(Transaction p_transaction) {
        update(p_transaction);
    }

    @Override
    public synchronized void update(Transaction p_transaction) {
        // Only commands 15 and 19 read a payload; any other byte consumes just itself.
        while (p_transaction.getRemainingReadSize() > 0) {
            int cmd = p_transaction.readByte();
            switch (cmd) {
                case 15:
                    readScreen(p_transaction);
                    break;
                case 19:
                    readPalette(p_transaction);
                    break;
            }
        }
    }

    private void readPalette(Transaction p_transaction) {
        int all = p_transaction.readByte();
        // A zero flag means no colours follow, and the current palette stays.
        if (all == 0) {
            return;
        }
        for (int i = 0; i < 16; i++) {
            // Read 3 bytes per High Color pixel
            int r1 = (p_transaction.readUShort() | (p_transaction.readByte() << 16));
            palette[i] = new Color(r1);
        }
        // Entries 16 and 17 are optional. If the data ends after the first sixteen colours, the
        // Terminal defaults are used.
        if (p_transaction.getRemainingReadSize() == 0) {
            palette[16] = Terminal.COLOR_16;
            palette[17] = Terminal.COLOR_17;
        } else {
            // Read 3 bytes per High Color pixel
            for (int i = 16; i < 18; i++) {
                int r1 = (p_transaction.readUShort() | (p_transaction.readByte() << 16));
                palette[i] = new Color(r1);
            }
        }
        if (terminalWindow != null) {
            terminalWindow.repaint();
        }
    }

    private synchronized void clearScreen() {
        int size = chars.length;
        for (int i = 0; i < size; i++) {
            chars[i] = ' ';
            attributes[i] = 2;
        }
        terminalWindow.repaint();
    }

    
    private synchronized void resizeScreen(int p_columns, int p_rows) {
        // New arrays are created only when the size changes; otherwise the existing arrays are
        // overwritten in place. The new arrays are blanked before they are passed to the window.
        if ((p_columns != columns) || (p_rows != rows)) {
            columns = p_columns;
            rows = p_rows;
            int size = columns * rows;
            chars = new char[size];
            attributes = new int[size];
            clearScreen();
            terminalWindow.setScreenSize(columns, rows, chars, attributes);
        }
    }

    private synchronized void readScreen(Transaction p_transaction) {
        int p_columns = p_transaction.readByte();
        int p_rows = p_transaction.readByte();
        int cursorX = p_transaction.readByte();
        int cursorY = p_transaction.readByte();
        int size = p_columns * p_rows;
        resizeScreen(p_columns, p_rows);
        // The string must hold at least columns times rows characters, such as 2000 for 80×25, or
        // getChars throws.
        p_transaction.readString().getChars(0, size, chars, 0);
        byte[] screenAttr = p_transaction.readBytes(size);
        // Convert server side attributes to client side attributes.
        for (int i = 0; i < size; i++) {
            byte b = screenAttr[i];
            // This keeps the low 7 bits and moves bit 7 to bit 10 (0x80 << 3 = 0x400). For
            // example, the byte 0x85 becomes 0x405.
            attributes[i] = ((b & 0x7F) | ((b << 3) & 0x400));
        }
        terminalWindow.setCursor(cursorX, cursorY);
        terminalWindow.repaintStatusLine();
        terminalWindow.repaint();
    }

    private void sendTransaction(Transaction transaction) {
        // Every outgoing input record is sent as user window event 6 with the transaction
        // attached.
        AEvent.sendUserWindowEvent(getUserWindow(), 6, false, false, transaction);
    }

    @Override
    public void sendKey(KeyEvent keyEvent, boolean isRepeat) {
        Transaction transaction = new Transaction();
        if (keyEvent == null) {
            transaction.appendByte(2);
        } else {                                     
            transaction.appendByte(0);
            int keyCode = keyEvent.getKeyCode();
            // Modifiers are set in the top bits: Shift 0x2000, Ctrl 0x4000 and Alt 0x8000. For
            // example, Ctrl+C (key code 0x43) is sent as 0x4043.
            if (keyEvent.isShiftDown()) {
                keyCode |= 0x2000;
            }
            if (keyEvent.isControlDown()) {
                keyCode |= 0x4000;
            }
            if (keyEvent.isAltDown()) {
                keyCode |= 0x8000;
            }
            transaction.appendUShort(keyCode);
        }
        sendTransaction(transaction);
    }
    
    @Override
    public void sendHostKey(int key) {
        Transaction transaction = new Transaction();
        transaction.appendByte(3);
        transaction.appendByte(key);
        sendTransaction(transaction);
    }
    
    @Override
    public void sendCharacter(char ch) {
        Transaction transaction = new Transaction();
        transaction.appendByte(1);
        char[] chars = new char[1];
        chars[0] = ch;
        transaction.appendString(new String(chars));
        sendTransaction(transaction);
    }
    
    @Override
    public boolean setCursor(int x, int y) {
        // Moving the cursor from the client is not supported: the terminal beeps and reports
        // failure.
        Beep.TERMINAL.play(terminalWindow);
        return false;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // A press that nothing else has consumed pulls keyboard focus to the terminal.
        if (!event.isConsumed()) {
            setFocus(null);
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void onClipboard(int keyCode, Rectangle mark) {
        // Clipboard keys only beep and clear the current selection mark.
        Beep.TERMINAL.play(terminalWindow);
        terminalWindow.removeMark();
    }

    @Override
    public boolean onPopup(MouseEvent event) {
        return false;
    }

    @Override
    public boolean checkPrintWindow(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onActivateMenu(boolean p_activate) {
        return false;
    }

    @Override
    public boolean onActivateMenu(char p_acceleratorKey) {
        return false;
    }

    @Override
    public Color getBackground(Color p_default, int p_clientX, int p_clientY) {
        return null;
    }
}
