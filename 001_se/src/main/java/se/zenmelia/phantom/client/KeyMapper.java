/*
 * Translates AWT key events into compact integer codes and back. The low twelve bits of a code
 * hold a one-based position in keyCodes, and bits 0x1000, 0x2000 and 0x4000 flag Shift, Ctrl and
 * Alt. keyEventToCode builds such a code, while getKeyText and getKeyStroke decode it through
 * Plaf. getNavigationKeyCode uses a separate numbering for Enter, paging and function keys.
 */
package se.zenmelia.phantom.client;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.KeyStroke;

class KeyMapper {

    /**
     * Reverse lookup from a KeyEvent key code to its zero-based position in keyCodes, filled once
     * by the static block below.
     */
    private static final Hashtable<Integer, Integer> keyToIndex;
    /**
     * The order fixes the numbers stored in codes, so inserting or reordering entries changes the
     * meaning of codes already produced.
     */
    private static final int[] keyCodes = new int[] {
        KeyEvent.VK_F2,
        KeyEvent.VK_F3,
        KeyEvent.VK_F4,
        KeyEvent.VK_F5,
        KeyEvent.VK_F6,
        KeyEvent.VK_F7,
        KeyEvent.VK_F8,
        KeyEvent.VK_F9,
        KeyEvent.VK_F11,
        KeyEvent.VK_F12,
        KeyEvent.VK_ESCAPE,
        KeyEvent.VK_F1,
        KeyEvent.VK_F10,
        KeyEvent.VK_INSERT,
        KeyEvent.VK_DELETE,
        KeyEvent.VK_HOME,
        KeyEvent.VK_END,
        KeyEvent.VK_PAGE_UP,
        KeyEvent.VK_PAGE_DOWN,
        KeyEvent.VK_ENTER,
        KeyEvent.VK_A,
        KeyEvent.VK_B,
        KeyEvent.VK_C,
        KeyEvent.VK_D,
        KeyEvent.VK_E,
        KeyEvent.VK_F,
        KeyEvent.VK_G,
        KeyEvent.VK_H,
        KeyEvent.VK_I,
        KeyEvent.VK_J,
        KeyEvent.VK_K,
        KeyEvent.VK_L,
        KeyEvent.VK_M,
        KeyEvent.VK_N,
        KeyEvent.VK_O,
        KeyEvent.VK_P,
        KeyEvent.VK_Q,
        KeyEvent.VK_R,
        KeyEvent.VK_S,
        KeyEvent.VK_T,
        KeyEvent.VK_U,
        KeyEvent.VK_V,
        KeyEvent.VK_W,
        KeyEvent.VK_X,
        KeyEvent.VK_Y,
        KeyEvent.VK_Z,
        KeyEvent.VK_0, // digits 0-9
        KeyEvent.VK_1,
        KeyEvent.VK_2,
        KeyEvent.VK_3,
        KeyEvent.VK_4,
        KeyEvent.VK_5,
        KeyEvent.VK_6,
        KeyEvent.VK_7,
        KeyEvent.VK_8,
        KeyEvent.VK_9,
    };

    static {
        keyToIndex = new Hashtable<Integer, Integer>();
        for(int i = 0; i < keyCodes.length; i++) {
            keyToIndex.put(Integer.valueOf(keyCodes[i]), i);
        }
    }

    static int keyEventToCode(KeyEvent e) {
        Integer index;
        int keyCode;

        index = keyToIndex.get(e.getKeyCode());
        if(index == null) {
            return 0;
        }
        // Zero is kept for unmapped keys, hence the one-based code. Ctrl+A, at position 20, gives
        // 21 | 0x2000 = 0x2015.
        keyCode = index.intValue() + 1;
        if(e.isShiftDown()) {
            keyCode |= 0x1000;
        }
        if(e.isControlDown()) {
            keyCode |= 0x2000;
        }
        if(e.isAltDown()) {
            keyCode |= 0x4000;
        }
        return keyCode;   
    }

    static String getKeyText(int keyCode) {
        int index;

        index = keyCode & 0x0FFF;
        // Modifier bits are masked off first, so 0x2015 decodes to VK_A. Codes of zero or past the
        // end of the table give null.
        if(index == 0 || index > keyCodes.length) {
            return null;
        } else {
            String keyText;
            keyText = KeyEvent.getKeyText(keyCodes[index - 1]);
            if((keyCode & (0x1000 | 0x2000 | 0x4000)) != 0) {
                int modifiers;
                modifiers = 0;
                if((keyCode & 0x1000) != 0) {
                    modifiers |= InputEvent.SHIFT_DOWN_MASK;
                }
                if((keyCode & 0x2000) != 0) {
                    modifiers |= InputEvent.CTRL_DOWN_MASK;
                }
                if((keyCode & 0x4000) != 0) {
                    modifiers |= InputEvent.ALT_DOWN_MASK;
                }
                // Plaf supplies the modifier names, which are placed before the key's own name
                // with a space between them.
                keyText = Plaf.getKeyModifiersText(modifiers) + ' ' + keyText;
            }
            return keyText;
        }
    }

    static KeyStroke getKeyStroke(int keyCode) {
        int index;

        index = keyCode & 0x0FFF;
        if(index == 0 || index > keyCodes.length) {
            return null;
        } else {
            int modifiers;
            modifiers = 0;
            if((keyCode & 0x1000) != 0) {
                modifiers |= InputEvent.SHIFT_DOWN_MASK;
            }
            if((keyCode & 0x2000) != 0) {
                modifiers |= InputEvent.CTRL_DOWN_MASK;
            }
            if((keyCode & 0x4000) != 0) {
                modifiers |= InputEvent.ALT_DOWN_MASK;
            }
            // Same decoding as getKeyText, returned as a KeyStroke built by Plaf.
            return Plaf.getKeyStroke(keyCodes[index - 1], modifiers);
        }
    }

    static int getNavigationKeyCode(KeyEvent event, boolean enterNavigates) {
        int keyCode;

        // Any Ctrl or Alt combination is not a navigation key, whatever the key.
        if(event.isControlDown() || event.isAltDown()) {
            return 0;
        }

        keyCode = event.getKeyCode();
        if(keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) {
            // F1 to F12 map to 4 to 15, and with Shift to 16 to 27. Shift+F3 gives 4 + 2 + 12 =
            // 18.
            keyCode = 4 + (keyCode - KeyEvent.VK_F1);
            if(event.isShiftDown()) {
                keyCode += 12;
            }
            return keyCode;
        }

        if(keyCode >= KeyEvent.VK_F13 && keyCode <= KeyEvent.VK_F24) {
            // F13 to F24 map to 16 to 27, the same codes as Shift+F1 to Shift+F12, and Shift is
            // ignored for them.
            return 16 + (keyCode - KeyEvent.VK_F13);
        }

        // Past this point Shift disables the remaining keys. PageUp gives 2 and PageDown 3. Enter
        // gives 1, but only when enterNavigates is true.
        if(event.isShiftDown()) {
            return 0;
        }

        if(keyCode == KeyEvent.VK_PAGE_UP) {
            return 2;
        }
        if(keyCode == KeyEvent.VK_PAGE_DOWN) {
            return 3;
        }
        if(!enterNavigates) {
            return 0;
        }
        if(keyCode == KeyEvent.VK_ENTER) {
            return 1;
        }
        return 0;
    }

}
