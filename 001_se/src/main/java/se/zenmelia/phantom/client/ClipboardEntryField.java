/*
 * Entry field whose paste and cut go through a ClipboardHandler supplied by setClipboard, which
 * must be called before either action is used.
 */
package se.zenmelia.phantom.client;

class ClipboardEntryField extends PJEntryField {

    private ClipboardHandler clipboard;

    ClipboardEntryField(final PControl parent, final String value, final int maxLength) {
        super(parent, value, maxLength);
    }

    /**
     * Paste from clipboard.
     */
    @Override
    public void paste() {
        clipboard.paste();
    }

    /**
     * Cut to clipboard.
     */
    @Override
    public void cut() {
        // A read-only field refuses cut with the invalid beep and leaves the clipboard untouched;
        // paste has no such check here.
        if (readOnly) {
            Beep.INVALID.play(this);
            return;
        }
        clipboard.cut();
    }

    void setClipboard(final ClipboardHandler clipboard) {
        this.clipboard = clipboard;
    }
}
