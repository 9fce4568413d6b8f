package se.zenmelia.phantom.client;

class MnemonicKey {
	
    char code;
    PControl target;
    // Set when a second control matches: the key no longer names one control
    boolean consumed;

    MnemonicKey(char code) {
        this.code = code;
    }

    boolean matches(char keyChar) {
        return keyChar == code;
    }

    /**
     * Returns whether root has a matching child. Binding a different control later marks the key
     * consumed, so fire passes true to applyState.
     */
    boolean apply(PControl root) {
        PControl control = root.findChild(this);
        if (control != null) {
            if (this.target == null)
                this.target = control;
            else
                consumed = this.target != control;
            return true;
        }
        return false;
    }

    boolean fire(boolean simulateAltKeyPress) {
        if (target == null)
            return false;
        return target.applyState(consumed || simulateAltKeyPress);
    }

}
