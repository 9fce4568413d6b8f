package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * Check box control.
 *
 */
class CheckBoxControl extends PControl implements FocusListener {
    private int selectionState;
    private boolean pendingChange;
    private PJCheckBox checkBox;
    private int linkedIndex;
    private char mnemonicKey;

    /**
     * PControl for check box.
     */
    CheckBoxControl() {
    }

    /**
     * Creates the check box from the transaction.
     */
    @Override
    void create(PPanel panel, int sy, Container container, Transaction s, int options) {
        super.create(panel, sy, container, s, options);

        // Built before the state fields are read because the label string comes first in the
        // stream.
        Mnemonic key = new Mnemonic(s.readString());
        // This byte is skipped and its value is not used.
        s.readByte();
        selectionState = s.readByte();
        boolean disabled = s.readBoolean();
        linkedIndex = s.readShort();
        checkBox = new PJCheckBox(null, selectionState, isEnabled(), disabled);
        mnemonicKey = key.update(checkBox);
        checkBox.addFocusListener(this);
        checkBox.setUserEventListener(this);
        initComponent(checkBox);
        // Under Nimbus the bounds grow by 2 pixels on each side, so the box keeps its usual
        // visible size.
        if (Plaf.isNimbusLF()) {
            bounds.x -= 2;
            bounds.y -= 2;
            bounds.cy += 4;
        }
    }

    @Override
    int getKind() {
        // Returns the tweak's default width when tweaks are set, otherwise 0.
        UITweaks tweaks = panel.getPhantomApplet().getTweaks();
        return (tweaks != null) ? tweaks.defaultWidth : 0;
    }

    /**
     * Set the label and mnemonic, for the check box.
     *
     * @param userString The user string to set.
     */
    @Override
    void setTextValue(String userString) {
        mnemonicKey = new Mnemonic(userString).update(checkBox);
    }

    /**
     * Update a PControl.
     */
    @Override
    void update2(Transaction s) {
        super.update2(s);
        selectionState = s.readByte();
        checkBox.setState(selectionState);
        // A refresh from the server makes the local state current, so no pending change remains to
        // report.
        pendingChange = false; // A refresh message, always match
    }

    /**
     * Write current text value into an append-transaction, set to reported status.
     *
     * @param s The transaction to append to.
     * @param e The event.
     */
    @Override
    void onEvent(Transaction s, AEvent e) {
        final int newState = checkBox.getSelectionState();
        // Also sent when unchanged but pending, so an event raised by a click is always answered
        // with the current state.
        if (newState != selectionState || pendingChange) {
            // Writes the control index followed by the new state byte.
            s.appendShort(getIndex());
            s.appendByte(newState);
            selectionState = newState;
            pendingChange = false;
        }
    }

    @Override
    boolean hasInternalFlag(int flag) {
        // Flag 8 is always reported, which matches the event type raised on a state change.
        if (flag == 8) {
            return true;
        } else {
            return super.hasInternalFlag(flag);
        }
    }

    /**
     * Handles an event created by the check box.
     */
    @Override
    public void notifyUserEvent(int code) {
        switch (code) {
            case 1:
                AEvent.sendControlEvent(this, 1, 1);
                break;
            case 4: // State Change
                // Marks the change so onEvent reports it even if the state has flipped back by
                // then.
                pendingChange = true;
                AEvent re = AEvent.createControlEvent(this, 8, 4);
                // Forced and run later so the event goes out after the check box has finished
                // updating its state.
                re.forceSend = re.doRunLater = true;
                re.issueEvent();
                break;
            case 5: // Popup Click
                pendingChange = true;
                AEvent.sendControlEvent(this, 16, 5);
                // -1 means no linked panel event.
                if (linkedIndex != -1) {
                    AEvent.sendPanelEvent(panel, linkedIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Notify the component that is has recive a focus lost.
     *
     * 1st, re-send report of current state, in case it have been pending change. 2nd, report focus lost, and only later
     * create a new event report on user state changes.
     */
    @Override
    public void focusLost(FocusEvent e) {
        // A pending user change is reported before focus lost, so the server sees the value first.
        boolean userChanged = isUserChanged();
        if (userChanged) {
            AEvent.sendControlEvent(this, 1, 1);
        }
        AEvent.sendControlEvent(this, 4, 3);
        setUserChanged(false);
    }

    /**
     * Notify the component that is has recive a focus gained.
     *
     * Reports the service of focus gain, and only later creates a new event report on user state changes.
     */
    @Override
    public void focusGained(FocusEvent e) {
        AEvent.sendControlEvent(this, 2, 2);
        setUserChanged(false);
    }

    /**
     * Returns this control if the search matches its mnemonic.
     *
     * @param s The mnemonic search.
     * @return This control, or null if the search did not match.
     */
    @Override
    PControl findChild(MnemonicKey s) {
        if (s.matches(mnemonicKey)) {
            return this;
        }
        return null;
    }

    /**
     * Invokes the check box action.
     *
     * @param newState the new state.
     * @return always true.
     */
    @Override
    boolean applyState(boolean newState) {
        // The action runs when newState is false, that is the action's argument is the inverse of
        // newState.
        Plaf.plaf.invokeAction(checkBox, newState == false);
        return true;
    }

    @Override
    public String getText(Rectangle bounds) {
        // Text form is a mark, "X" when selected, then a tab and the label.
        String marked = checkBox.isSelected() ? "X" : "";
        return marked + '\t' + checkBox.getText();
    }
}
