/*
 * Group box control whose caption carries a mnemonic. create reads the caption, then an underline
 * mode byte, then a typeface byte from the transaction, in that order. setTextValue later replaces
 * both the caption and the key. The upper-cased mnemonic character is kept so findChild can claim
 * this control for a matching key. applyState then moves focus onward from the group box.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;

import se.zenmelia.phantom.common.Transaction;

class MnemonicGroupBox extends PControl {
    private PJGroupBox groupBox;
    private char mnemonicKey;

    @Override
    void create(PPanel panel, int controlIndex, Container container, Transaction trans, int minWidth) {
        super.create(panel, controlIndex, container, trans, minWidth);

        Mnemonic mnemonic = new Mnemonic(trans.readString());
        int iUnderlineMode = trans.readByte();
        int typeface = trans.readByte();

        // Stored upper-cased, the same form setTextValue stores, so both paths compare against one
        // form.
        mnemonicKey = Character.toUpperCase(mnemonic.getMnemonic());

        groupBox = new PJGroupBox(FontManager.getInstance(),
                typeface,
                iUnderlineMode,
                mnemonic.getText(),
                mnemonic.getMnemonicIndex());

        groupBox.setBackground(panel.getContainer().getBackground());

        initComponent(groupBox);
    }

    @Override
    void setTextValue(String txt) {
        Mnemonic mnemonic = new Mnemonic(txt);
        mnemonicKey = Character.toUpperCase(mnemonic.getMnemonic());
        groupBox.setTextAndMnemonic(mnemonic.getText(), mnemonic.getMnemonicIndex());
    }

    @Override
    PControl findChild(MnemonicKey key) {
        // Only a key matching this caption's mnemonic returns the control itself; every other key
        // yields null.
        if (!key.matches(mnemonicKey)) {
            return null;
        }
        return this;
    }

    @Override
    boolean applyState(boolean skipReturn) {
        return PFocusManager.focusNextComponent2(groupBox);
    }

    @Override
    public String getText(Rectangle clipRect) {
        return groupBox.getText();
    }

}
