package se.zenmelia.phantom.client;

class MnemonicKey {
	
    char key;
    PControl control;
    boolean ambiguous;

    MnemonicKey(char key) {
        this.key = key;
    }

    boolean matches(char keyChar) {
        return keyChar == key;
    }

    /**
     * Returns whether root has a matching child. Binding a different control later marks the key
     * ambiguous, so trigger passes true to applyState.
     */
    boolean bind(PControl root) {
        PControl control = root.findChild(this);
        if (control != null) {
            if (this.control == null)
                this.control = control;
            else
                ambiguous = this.control != control;
            return true;
        }
        return false;
    }

    boolean trigger(boolean simulateAltKeyPress) {
        if (control == null)
            return false;
        return control.applyState(ambiguous || simulateAltKeyPress);
    }

}
