/*
 * Parses menu text in which a tilde marks the mnemonic character, and applies the result to Swing
 * buttons or AWT menu items.
 */
package se.zenmelia.phantom.client;

import java.awt.MenuItem;

import javax.swing.AbstractButton;

public class Mnemonic {

    private final String text;
    private final int mnemonicIndex;
    private final char mnemonic;

    public Mnemonic(String menuText) {
        String text;
        char mnemonic;
        int mnemonicIndex;

        // Whitespace-only text becomes empty; a null menuText throws here.
        if(menuText.trim().isEmpty()) {
            menuText = "";
        }
        mnemonic = 0;
        mnemonicIndex = menuText.indexOf('~');
        text = menuText;
        // Only the first tilde counts. "~File" gives text "File", mnemonic 'F' and index 0, which
        // is a position in the text with the tilde removed. "Save~" drops the tilde, keeps index
        // -1 and has no mnemonic.
        if(mnemonicIndex >= 0) {
            if(mnemonicIndex + 1 == text.length()) {
                text = text.substring(0, mnemonicIndex);
                mnemonicIndex = -1;
            } else {
                mnemonic = Character.toUpperCase(text.charAt(mnemonicIndex + 1));
                text = text.substring(0, mnemonicIndex) + text.substring(mnemonicIndex + 1);
            }
        }
        this.text = text;
        this.mnemonic = mnemonic;
        this.mnemonicIndex = mnemonicIndex;
    }

    public char getMnemonic() {
        return mnemonic;
    }

    public int getMnemonicIndex() {
        return mnemonicIndex;
    }

    public String getText() {
        return text;
    }

    void applyActionCommand(MenuItem menuItem) {
        if(mnemonic != 0) {
            menuItem.setActionCommand(String.valueOf(mnemonic));
        }
    }

    public void setMnemonic(AbstractButton button) {
        Plaf.plaf.setMnemonic(button, mnemonic, mnemonicIndex);
    }

    public char update(AbstractButton button) {
        // Empty text clears the button label to null rather than an empty string.
        button.setText(text.isEmpty()? null : text);
        setMnemonic(button);
        return mnemonic;
    }

}
