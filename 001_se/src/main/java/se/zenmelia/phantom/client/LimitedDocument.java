/*
 * Caps the length of a Swing text document. An insert that would pass maxLength keeps only the
 * leading characters that fit and beeps, and a maxLength of 0 means no limit.
 */
package se.zenmelia.phantom.client;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class LimitedDocument extends PlainDocument {
    private int maxLength;

    LimitedDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
        int currentLength = getLength();
        if (maxLength != 0 && s != null && currentLength + s.length() > maxLength) {
            // Example: with a limit of 10 and a length of 8, a 5-character insert keeps its first
            // 2 characters. When the document is already full, n is 0, so only the beep plays.
            int n = maxLength - currentLength;
            if (n > 0)
                super.insertString(offset, s.substring(0, n), a);
            Beep.INVALID.play();
        } else {
            super.insertString(offset, s, a);
        }
    }
}
