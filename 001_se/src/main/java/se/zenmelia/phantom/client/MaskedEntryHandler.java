package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.Transaction;

/**
 * Key handler for entering numeric fields with sign, decimals and grouping separators.
 */
class MaskedEntryHandler extends ClipboardHandler {
    private char groupSeparator;
    private char decimalChar;

    private String fractionTemplate = ""; // The separator + decimals (e.g. ".00")


    MaskedEntryHandler(JTextComponent t, Transaction s, int length, int flagByte2) {
        super(t, s, length, flagByte2);
        // Use the locale separators if none were given
        if (thousandSeparator == 0 && decimalSeparator == 0)
            loadSeparators();
        configure(thousandSeparator, decimalSeparator, maxLength, decimalCount);

        // Passing false locks the caret, so the field starts without the character at the caret
        // selected.
        setCaretLocked(false);
        // The component text at construction becomes the initial value, and its formatted form is
        // shown.
        setValue(new StringBuilder(t.getText()));
        super.setText(currentText());
    }


    /**
     * Sets up the separators, the formatted length and the template for the given
     * field length and number of decimals.
     */
    void configure(char thouSep, char decSep, int length, int decimals) {
        decimalChar = decSep;
        groupSeparator = thouSep;
        decimalCount = decimals;
        // Example with a sign flag, length 10, 2 decimals and grouping: 1 sign + 1 point + 2
        // decimals = 4; the 6 remaining digits make 10; one group separator makes 11; the final
        // increment gives 12.
        formattedLength = 0;

        // Make room for the +- placeholder:
        if (flags > 0) formattedLength++;

        // Make room for both the decimal point and the desimals:
        if (decimals > 0 && decimals < 0xff) {
            // Only reached for 1 to 254 decimals; with 0xff the decimals are not fixed and no room
            // is reserved.
            formattedLength++;
            formattedLength += decimals;
        }

        // Take the rest of the allowed digits:
        int allowedDigits = length - formattedLength;
        formattedLength += allowedDigits;

        // If grouping, we calculate the size with grouping separators included
        if (groupingEnabled) {
            // One separator for each full group of three after the first digit: 6 digits give
            // (6-1)/3 = 1, and 7 digits give 2.
            formattedLength += (allowedDigits - 1) / 3;
        } else {
            // A zero separator turns grouping off everywhere else in this class.
            groupSeparator = 0;
        }

        formattedLength++;

        int charIndex = 0;

        // Create a char array with size formattedLength, with the first character being a '0':
        template = new char[formattedLength];
        template[charIndex++] = '0';

        // Add a decimal separator and room for the decimals:
        if (decimals > 0 && decimals < 0xff) {
            template[charIndex++] = decimalChar;
            int len = decimals;
            while (len-- > 0) {
                template[charIndex++] = '0';
            }
        }

        // The decimal separator followed by zero decimals
        if (decimals > 0 && decimals < 0xff) {
            fractionTemplate = Character.toString(decimalChar);
            int len = decimals;
            while (len-- > 0) {
                fractionTemplate += '0';
            }
        }
        // The unused template slots stay '\0', which trim() removes, so '.' with 2 decimals gives
        // the initial digits "0.00".
        digits = new StringBuilder(new String(template).trim());
        displayText = new StringBuilder();
    }

    /**
     * Forwards the request to setValue
     */
    @Override
    boolean validateInput(StringBuilder newDigits) {
        return setValue(newDigits);
    }

    /**
     * Parses and formats the value. Returns <code>false</code> and marks the field invalid
     * if the value can't be accepted.
     */
    @Override
    boolean setValue(StringBuilder digits) {
        int signIndex = -1;
        int signChar = ' ';
        int decimalPointPosCount = 0;

        // A null or too long value is rejected before any state changes.
        if (digits == null || digits.length() > formattedLength) return false;

        displayText = new StringBuilder();

        // The text is flagged as changed even when the value later proves invalid.
        pendingFlags |= 1;

        String initialText = new String(digits).trim();

        StringBuilder sb = new StringBuilder(initialText);

        // A blank value is allowed:
        if (sb.length() < 1) {
            this.digits = new StringBuilder("");
            this.displayText = new StringBuilder("");
            invalid = false;
            return true;
        }


        // A '+' is looked for only when flag 2 allows it, and a '-' only when flag 1 allows it and
        // no '+' was found.
        if ((flags & 2) != 0) {
            signIndex = new String(sb).indexOf('+');
            signChar = '+';
        }
        if (signIndex < 0 && (flags & 1) != 0) {
            signIndex = new String(sb).indexOf('-');
            signChar = '-';
        }

        // The value is parsed only if there is no sign, the sign comes first, or leading zeros are
        // kept.
        if ((signIndex == -1) || leadingZeros || (signIndex == 0)) {
            if (signIndex >= 0) displayText.append((char) signChar);

            // Input starting with the decimal point, e.g. ".2", gets a leading zero.
            int leadingZero = 0;

            // Remove leading zeros, keeping the last character:
            while (leadingZero < sb.length() - 1 && ((sb.charAt(leadingZero) == '0') ||
                    ((groupSeparator != 0) && (sb.charAt(leadingZero) == groupSeparator)))) {
                // Leading zeros and group separators are blanked and then trimmed off, so "0,012"
                // becomes "12".
                sb.setCharAt(leadingZero, ' ');
                leadingZero++;
            }

            if (leadingZero > 0) {
                sb = new StringBuilder(new String(sb).trim());
            }

            if (sb.charAt(0) == decimalChar) {
                displayText.append('0');
            }

            // Keep the digits and decimal points, skip the sign and group separators
            for (int i = 0; i < sb.length(); i++) {
                char c = sb.charAt(i);
                if ((leadingZeros || signIndex == 0) && (c == signChar)) {
                    // The sign has already been added.
                } else if ((c == decimalChar)) {
                    displayText.append(c);
                    decimalPointPosCount++;
                } else {
                    if ((groupSeparator != 0) && (c == groupSeparator)) {
                    } else {
                        if ((c >= '0') && (c <= '9')) {
                            displayText.append(c);
                        } else {
                            // Any other character forces the count above 1, so the value is
                            // rejected below in the same way as a second decimal point.
                            decimalPointPosCount = 999;
                        }
                    }
                }
            }
        }

        if (decimalPointPosCount > 1) {
            this.invalid = true;
            // On rejection the cleaned input is kept as the digits and the field stays invalid.
            // This blocks the edit keys and typing until a valid value is set.
            this.digits = sb;
            return false;
        }

        // Create the masked text with the decimal point and group separators.
        normalizeText(true);

        // The formatted text, with separators added, must still fit the field.
        if (this.digits.length() > formattedLength) {
            invalid = true;
            this.digits = sb;
            return false;
        }

        invalid = false;
        return true;
    }

    /**
     * Appends the digits without group separators to the supplied StringBuilder.
     */
    @Override
    StringBuilder appendDigits(StringBuilder sb) {
        int index = 0;
        StringBuilder src = digits;
        int ofs = src.length();
        // Example: "1,234.50" appends "1234.50".
        while (ofs-- > 0) {
            if ((groupSeparator == 0) || ((src.charAt(index) != groupSeparator))) {
                sb.append(src.charAt(index));
            }
            ++index;
        }
        return sb;
    }

    /**
     * Returns a copy of the digits, or of the template if there are no digits.
     */
    @Override
    StringBuilder currentText() {
        StringBuilder sb;
        // A new builder is returned, so callers can change it without touching the digits.
        if (digits == null) {
            sb = new StringBuilder(new String(template).trim());
        } else {
            sb = new StringBuilder(new String(digits));
        }
        return sb;
    }

    /**
     * Sets the caret position and flags the caret as moved, if the position is within the digits.
     */
    @Override
    void setCaret(int pos) {
        // Positions outside 0..digits.length() are ignored, leaving the caret and the flags
        // unchanged.
        if ((pos < 0) || (pos > digits.length())) {
            return;
        }
        caretPosition = pos;
        pendingFlags |= 2;
    }

    /**
     * Returns the caret position.
     */
    int getCaret() {
        return caretPosition;
    }

    @Override
    int pendingFlagsAndClear() {
        // Reading clears the flags, so each change is applied only once.
        int tempFlags = pendingFlags;
        pendingFlags = 0;
        return tempFlags;
    }

    boolean isReadOnly() {
        return readOnly;
    }

    @Override
    boolean isValid() {
        return !invalid;
    }

    /**
     * Handles the editing keys:<br>
     * <ol>
     * <li>BackSpace/Tab - moves the caret back one position and erases the character there.
     * <li>Delete - erases the character at the caret.
     * <li>Home/End - moves the caret to the start/end.
     * <li>Left/Right arrow - moves the caret, skipping group separators.
     * </ol>
     * Returns <code>true</code> if the key is rejected.
     */
    @Override
    boolean applyEditKey(int keyCode) {
        // With no digits every key is rejected, including the caret movement keys.
        if (digits.length() < 1) return true;

        switch (keyCode) {
            case KeyEvent.VK_DELETE:
                if (isReadOnly() || !isValid()) return true;
                if (caretPosition != digits.length()) {
                    deleteAtCaret();
                    pendingFlags |= 3;
                }
                break;

            case (KeyEvent.VK_BACK_SPACE):
                if (isReadOnly() || !isValid()) return true;
                if (caretPosition != 0) {
                    // Moves left first, stepping over a separator, and then deletes the character
                    // now at the caret.
                    applyEditKey(KeyEvent.VK_LEFT);
                    deleteAtCaret();
                    pendingFlags |= 3;
                }
                break;

            // Tab behaves exactly like Backspace.
            case (KeyEvent.VK_TAB):
                if (isReadOnly() || !isValid()) return true;
                if (caretPosition != 0) {
                    applyEditKey(KeyEvent.VK_LEFT);
                    deleteAtCaret();
                    pendingFlags |= 3;
                }
                break;

            case (KeyEvent.VK_LEFT):
                if (caretPosition > 0) {
                    --caretPosition;
                    // A group separator is stepped over, so the caret does not stop on one.
                    if (isSeparatorAt(caretPosition)) --caretPosition;
                    pendingFlags |= 2;
                }
                break;

            case (KeyEvent.VK_RIGHT):
                if (caretPosition < digits.length()) {
                    ++caretPosition;
                    if (isSeparatorAt(caretPosition)) ++caretPosition;
                    pendingFlags |= 2;
                }
                break;

            case (KeyEvent.VK_HOME):
                if (caretPosition > 0) {
                    caretPosition = 0;
                    pendingFlags |= 2;
                }
                break;

            case (KeyEvent.VK_END):
                if (caretPosition != digits.length()) {
                    caretPosition = digits.length();
                    pendingFlags |= 2;
                }
                break;

            default:
                // Unknown keys are not rejected, so they cause no beep.
                return false;
        }
        return false;
    }

    /**
     * Inserts or overwrites a character at the caret position.
     *
     * @param keyCode - The keycode of the character to overwrite/insert.
     * @param insert  - if true, data will be inserted.
     * @return <code>true</code> if the character is rejected.
     */
    @Override
    boolean insertChar(int keyCode, boolean insert) {
        boolean badChar = false;

        if (isReadOnly() || !isValid()) return true;

        // Enter is ignored without a beep.
        if (keyCode == '\n')
            return false;

        // A decimal key moves the caret past the decimal point, if there is one.
        // Without a decimal point it is rejected when the number of decimals is 0-254.
        if ((keyCode == decimalChar) || (keyCode == 0x2c) || (keyCode == LocaleInfo.decimalSeparator)) {
            // Both ',' and the locale decimal separator act as the decimal key. Example: in
            // "12.50" the caret moves to 3, just after the point.
            if (digits.toString().indexOf(decimalChar) >= 0) {
                int i = 1 + digits.toString().indexOf(decimalChar);
                if (i != caretPosition) {
                    caretPosition = i;
                    pendingFlags |= 2;
                }
                return false;
            }
            // With 0xff decimals the point is not fixed, so it falls through and can be typed as a
            // character.
            if (decimalCount >= 0 && decimalCount < 255) {
                return true;
            }
        }

        if (((keyCode >= '0') && (keyCode <= '9')) || (keyCode == '+') ||
                (keyCode == '-') ||
                (keyCode == decimalChar)) {

            if ((keyCode == '+') && ((flags & 2) == 0)) {
                // A plus sign is not permitted in this field.
                return true;
            }

            if ((keyCode == '-') && ((flags & 1) == 0)) {
                // A minus sign is not permitted in this field.
                return true;
            }

            int digitsLength = digits.length();

            // Nothing is typed after the last decimal, and a group separator can't be overwritten.
            if ((digitsLength > 0) && (caretPosition == digitsLength) && (this.decimalCount > 0) && (this.decimalCount < 0xff)) {
                return false;
            } else if (caretPosition != digitsLength) {
                if ((groupSeparator != 0) &&
                        (digits.charAt(caretPosition) == groupSeparator)) {
                    return true;
                }
            }


            String stringInProgress = digits.toString();
            // Step 1 - make sure that leading zero's and polarity signs are
            //			accounted for.
            int value = stringInProgress.length();
            // An empty field starts from the template without its first zero and inserts at 0: 2
            // decimals give ".00", and no decimals give "".
            if (value == 0) {
                stringInProgress = new String(template).substring(1).trim();
                value = stringInProgress.length();
                insert = true;
                caretPosition = 0;
            }
            char digitInProgress = '\0', c2 = '0', polarity = '\0';
            int pos = caretPosition;

            if (value > pos) {
                digitInProgress = stringInProgress.charAt(pos);
            }

            if (value == 0)
                c2 = 0;
            else
                c2 = stringInProgress.charAt(0);

            // If the first character is a sign, then we
            // save that sign and prune it off for now.
            if ((c2 == '+') || (c2 == '-')) {
                // Nothing can be typed before the sign
                if (pos == 0)
                    return true;

                // From here pos and value refer to the text without the sign.
                polarity = c2;
                pos--;
                value--;
                if (value == 0) {
                    stringInProgress = "";
                    c2 = 0;
                } else {
                    stringInProgress = stringInProgress.substring(1);
                    c2 = stringInProgress.charAt(0);
                }
            }

            // Step 2 - now we can start accounting and checking for
            // illegal cases
            if (keyCode == '0') {
                // A zero is not accepted as the first digit, unless it is
                // directly before the decimal point.
                if ((value > 0) && (pos == 0) && (c2 != decimalChar))
                    return true;

                // A zero is not accepted after a single leading zero.
                if ((value > 0) && (pos == 1) && (c2 == '0'))
                    return true;
            }

            // A sign can only be typed first, and gets a leading zero before a decimal point
            int rightInsert = 0;
            if (keyCode == '+' || keyCode == '-') {
                if (caretPosition != 0) {
                    return true;
                }
                if (polarity != 0) {
                    return true;
                }
                // A zero is added before a leading point, so '-' on ".50" gives "-0.50";
                // rightInsert then moves the caret past that zero as well.
                if (c2 == decimalChar) {
                    stringInProgress = '0' + stringInProgress;
                    value++;
                    rightInsert = 1;
                }
            }

            // A single leading zero is overwritten
            if ((pos == 1) && (c2 == '0')) {
                // Example: with "0.50" and the caret after the zero, typing 7 replaces it and
                // gives "7.50".
                insert = false;
                pos--;
                --caretPosition;
                digitInProgress = c2;
            }

            // At the decimal point we must insert.
            if (digitInProgress == decimalChar) {
                insert = true;
            }

            // Decimals are overwritten
            if (decimalCount < 0xff) {
                int dpp = stringInProgress.indexOf(decimalChar);
                if ((dpp != -1) && (pos > dpp)) {
                    insert = false;
                }
            }

            // Construct proposed string, without separators.
            digits = new StringBuilder("" + (polarity != 0 ? "" + polarity : "") + stringInProgress);
            // Separators are stripped here: displayText is rebuilt without them and the caret is
            // mapped onto it.
            pos = caretWithoutSeparators();

            //Handle Integers
            if (decimalCount == 0 || decimalCount == 0xff) {
                if (pos == displayText.length()) {
                    insert = true;
                }
            }

            // Nothing is inserted when the field is full
            if (insert && (displayText.length() >= maxLength)) {
                // maxLength counts the sign and decimal point in displayText, and a key dropped
                // here is not reported as rejected.
                return false;
            } else {
                if (insert) {
                    displayText.insert(pos, (char) keyCode);
                } else {
                    displayText.setCharAt(pos, (char) keyCode);
                }

                normalizeText(true);
            }

            // The caret is mapped back into the formatted text, one past the new character.
            adjustCaret(pos + 1 + rightInsert);

            pendingFlags |= 3;
            return false;
        } else {
            badChar = true;
        }

        return badChar;
    }

    /**
     * Removes the characters between <code>selStart</code> and <code>selEnd</code>, where <code>selEnd</code> is
     * exclusive.
     *
     * @param selStart - Includes this char
     * @param selEnd   - The position of first char that won't be removed.
     */
    @Override
    boolean deleteRange(int selStart, int selEnd) {
        return deleteRangeCore(selStart, selEnd, true);
    }

    /**
     * The heart of {@link #deleteRange deleteRange}.
     *
     * @param normalize Passed to {@link #normalizeText normalizeText} at the end.
     */
    boolean deleteRangeCore(int selStart, int selEnd, boolean normalize) {
        // Selecting the whole text clears the field to blank.
        if ((selEnd - selStart) == textLength()) {
            setValue(new StringBuilder(""));
            return true;
        }

        // A range that starts on a group separator starts one later, so the separator is kept.
        if (selStart < digits.length() && (groupSeparator != 0) && digits.charAt(selStart) == groupSeparator) {
            selStart++;
        }

        caretPosition = selStart;

        // Count the characters to remove, without group separators
        int nch = 0;
        for (int i = selStart; i < selEnd; i++) {
            if (digits.charAt(i) != groupSeparator) nch++;
        }

        int delStart = caretWithoutSeparators();
        int delEnd = delStart + nch;
        int dectrl = displayText.toString().indexOf(decimalChar);

        // Removed decimals are replaced by zeros
        StringBuilder sb2 = new StringBuilder("");
        // Example: deleting "4.5" from "1,234.56" drops the 4, keeps the point and turns the 5
        // into 0, giving "123.06".
        for (int i = 0; i < displayText.length(); i++) {
            if ((i < delStart) || (i >= delEnd)) {
                sb2.append(displayText.charAt(i));
            } else if ((dectrl > 0) && (decimalCount > 0) && (decimalCount < 0xff) && (i >= dectrl)) {
                if (i == dectrl)
                    sb2.append(decimalChar);
                else
                    sb2.append('0');
            }
        }

        if (sb2.length() == 0) {
            // When nothing is left the field falls back to the template, e.g. "0.00".
            displayText = new StringBuilder(new String(template).trim());
        } else {
            displayText = sb2;
        }

        normalizeText(normalize);
        adjustCaret(delStart);

        pendingFlags |= 3;
        return true;
    }

    /**
     * Replaces the range by the characters in <code>sb</code>.
     */
    @Override
    boolean replaceRange(StringBuilder sb, int minRemove, int maxRemove) {
        // Kept so the digits can be restored if a character of the new text is refused.
        String oldDigits = digits.toString();
        if (displayText == null)
            displayText = new StringBuilder(new String(template).trim());

        // A decimal point in the new text is only allowed when the replaced range covers the
        // current one, minRemove <= dc < maxRemove.
        int ndc = sb.toString().indexOf(decimalChar);
        int dc = displayText.toString().indexOf(decimalChar);

        // Don't insert multiple radix characters:
        if (ndc != -1 && (maxRemove <= dc || minRemove > dc)) {
            return false;
        }

        // Don't insert more decimals than allowed:
        if (ndc != -1 && (sb.length() - (ndc + 1)) > decimalCount) {
            // Example with 2 decimals: "1.234" has 3 digits after the point and is refused.
            return false;
        }

        // The text is not normalized here, so no zero is placed before a leading point while the
        // new text is still going in.
        if (!deleteRangeCore(minRemove, maxRemove, false)) return false;

        digits = displayText;
        boolean insert = true;

        for (int i = 0; i < sb.length(); i++) {
            // Each character goes in at the caret, which insertChar advances.
            if (insertChar((int) sb.charAt(i), insert)) {
                digits = new StringBuilder(oldDigits);
                return false;
            }
            insert = true;
        }

        return true;
    }

    /**
     * Formats the display text with the sign, the group separators and the decimals,
     * and stores it as the digits.
     */
    private void normalizeText(boolean allowImpliedZero) {

        String initialText = displayText.toString();
        String polarity = "";
        String decimalPart = "";
        int value = initialText.length();
        char firstDigit = 0;

        if (value > 0) {
            firstDigit = initialText.charAt(0);
            if ((firstDigit == '+') || (firstDigit == '-')) {
                polarity = "" + firstDigit;
                value--;
                if (value > 0) {
                    initialText = initialText.substring(1);
                } else {
                    initialText = "";
                }
            }
        }

        if (initialText.indexOf(decimalChar) != -1) {
            int dpp = initialText.indexOf(decimalChar);
            boolean dpAtZero = (dpp == 0);

            // A leading point gets a zero only when allowed, so ".5" becomes "0.5".
            if (dpAtZero && allowImpliedZero) {
                initialText = "0" + initialText;
                ++dpp;
            }

            value = initialText.length();
            if (value > dpp) {
                decimalPart = initialText.substring(dpp);
                initialText = initialText.substring(0, dpp);
            } else {
                decimalPart = fractionTemplate;
            }
        }
        if (groupSeparator != 0) {
            if (value > 0) {
                StringBuilder sb1 = new StringBuilder(initialText);
                // Separators are inserted from the right so earlier indices stay valid. "1234567"
                // gets one at 4, then at 1, giving "1,234,567"; index 0 is skipped, so "123456"
                // gives "123,456".
                int incorMaskStart = initialText.length() % 3;
                int h = (initialText.length() / 3) - 1;
                while (h >= 0) {
                    int t = (h * 3) + incorMaskStart;
                    if (t > 0) {
                        sb1.insert(t, groupSeparator);
                    }
                    h--;
                }

                initialText = sb1.toString();
            }
        }

        // With no decimals the decimal part is dropped.
        if (decimalCount != 0) {
            initialText = initialText + decimalPart;
        }

        digits = new StringBuilder(polarity + initialText);
        // After this, digits and displayText share one builder.
        displayText = digits;
    }

    /**
     * Checks if there is a group separator at the position.
     */
    boolean isSeparatorAt(int pos) {
        if (pos < digits.length()) {

            if (digits.charAt(pos) == groupSeparator)
                return true;
        }

        return false;
    }


    //--------------------------------------------------------------------------------

    /**
     * Deletes the character at the caret position in the text.
     */
    private boolean deleteAtCaret() {
        int dpp = digits.toString().indexOf(decimalChar);
        // The decimal point itself is not deleted, except a trailing point when the decimals are
        // not fixed.
        if (dpp != -1 && caretPosition == dpp) {
            if (decimalCount != 0xff || (caretPosition + 1) != digits.length()) {
                return false;
            }
        }

        int pos = caretWithoutSeparators();

        if (pos >= 0 || dpp > 1) {
            // The characters after pos move left by one; the last one is then padded or cut below.
            for (int i = pos; i < displayText.length() - 1; i++) {
                displayText.setCharAt(i, displayText.charAt(i + 1));
            }
        }

        // Handles: .100 -> .10
        if (((decimalCount > 0 && decimalCount < 0xff) || displayText.toString().indexOf(decimalChar) != -1)) {
            // Example: deleting the 2 in "1.25" shifts it to "1.55", and the last place becomes
            // '0', giving "1.50", so the decimal width stays fixed.
            if (pos > displayText.toString().indexOf(decimalChar) && decimalCount < 0xff) {
                displayText.setCharAt(displayText.length() - 1, '0');
            }
            else if ((displayText.length() > 1 && pos >= 0 || dpp > 1)) displayText.setLength(displayText.length() - 1);
            else displayText.setCharAt(pos, '0');
        } else if (pos < 0 && dpp <= 1 && (decimalCount != 0))
            displayText.setCharAt(pos, (char) 0x30);
        else {
            displayText.setLength(displayText.length() - 1);
        }

        int xpos = 0;

        int l = displayText.length();
        if (l > 0 && (displayText.charAt(xpos) == '+' || displayText.charAt(xpos) == '-')) {
            xpos++;
        }

        // A lone sign gets a '0' after it.
        if (l != 0 && xpos == l) {
            displayText.insert(xpos, '0');
            l = displayText.length();
        }

        if (l > 0) {
            // A leading point gets a '0' before it.
            if (displayText.charAt(xpos) == decimalChar) {
                String s = displayText.toString().substring(xpos);
                for (int i = 0; i < s.length() - 1; i++) {
                    displayText.setCharAt(xpos + 1 + i, s.charAt(i + 1));
                }
                displayText.insert(xpos, '0');
            }

        }

        if (displayText.toString().trim().length() < xpos) displayText.append('0');

        normalizeText(true);

        // The caret stays at the deleted position, mapped past any separators.
        adjustCaret(pos);
        return true;
    }

    //--------------------------------------------------------------------------------

    @Override
    int packedCaret() {
        int caretIndex = getCaret();
        int logicalTextLength = currentText().length();
        // A caret beyond the text packs to 0, which puts the caret at the start with no selection.
        if (logicalTextLength < caretIndex) return 0;

        int adjustedIndex = caretIndex;

        // A digit or sign at the caret is selected
        if (logicalTextLength > caretIndex && !isCaretLocked()) {
            // When unlocked, a digit or sign at the caret is selected so the next key replaces it.
            // Example: caret 2 packs to 2 | (3 << 8) = 770.
            char caretChar = digits.charAt(caretIndex);
            if (Character.isDigit(caretChar) || caretChar == '-' || caretChar == '+') {
                ++adjustedIndex;
            }
        }
        return caretIndex | (adjustedIndex << 8);
    }

    @Override
    boolean supportsSelection() {
        return true;
    }

    /**
     * Copies the digits without group separators to the display text and returns the caret
     * position in it.
     */
    private int caretWithoutSeparators() {
        int xpos = 0;
        int corr = caretPosition;
        // This also rebuilds displayText without separators. Example: "1,234" with caret 3 gives
        // displayText "1234" and returns 2.
        displayText = new StringBuilder("");
        for (int i = 0; i < digits.length(); i++) {
            if ((groupSeparator != 0) && (digits.charAt(xpos) == groupSeparator)) {
                xpos++;
                if (i < caretPosition) --corr;
            } else {
                displayText.append(digits.charAt(xpos++));
            }
        }

        return corr;
    }

    /**
     * Sets the caret, skipping the group separators.
     *
     * @param pos The caret position without group separators
     */
    private void adjustCaret(int pos) {
        int xpos = 0;
        caretPosition = pos;
        int vislen = digits.length();
        int visc = 0;
        for (int i = 0; i < vislen; i++) {
            // Each separator before the position pushes the caret one to the right, so position 2
            // in "1,234" becomes 3, between '2' and '3'.
            if ((caretPosition < vislen) && (groupSeparator != 0) && (digits.charAt(xpos) == groupSeparator)) {
                if (visc < caretPosition) caretPosition++;
            }
            visc++;
            xpos++;
        }

        // A caret that lands on a separator moves past it.
        if ((caretPosition < vislen) && (groupSeparator != 0) && (digits.charAt(caretPosition) == groupSeparator)) {
            caretPosition++;
        }
    }

    /**
     * Retrieves the decimal and grouping separators.
     */
    void loadSeparators() {
        thousandSeparator = LocaleInfo.thousandSeparator;
        decimalSeparator = LocaleInfo.decimalSeparator;
    }
}
