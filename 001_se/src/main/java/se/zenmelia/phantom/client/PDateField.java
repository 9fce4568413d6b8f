package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.Transaction;

/**
 * The date field control.
 */

class PDateField extends ClipboardHandler {

	// --- Attributes ---

	/**
	 * Used to save backup format mask.
	 */

	private char[] formatPattern;

	/**
	 * The number of digits in the year (2 or 4).
	 */

	private int yearDigits;

	/**
	 * Last typed position.
	 */

	private int lastTypedPos;

	/**
	 * Prefix year-position (2-digit year).
	 */

	private int shortYearPos;

	/**
	 * Year-position (2 or 4-digit year).
	 */

	private int yearPos;

	/**
	 * Month-position.
	 */

	private int monthPos;

	/**
	 * Day-position.
	 */

	private int dayPos;

	/**
	 * The date separator.
	 */

	private char dateSeparator;

	/**
	 * The setup bytes of the field: the date format (0 = the locale's), the input mode (0 = six
	 * digits, otherwise eight), the separator (0 = the locale's) and the year below which a
	 * two-digit year lies in the 2000s (0 = none).
	 */

	private int format;

	private int mode;

	private char separator;

	private int yearBase;

	/**
	 * The number of digits typed at most.
	 */

	private int maxInput;

	// --- Class Level Structures ---

	/**
	 * Number of days in month table.
	 */

	private final static int[][] daysInMonthTable = {
			//
			{ 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }, // Regular
			{ 0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 } // Leap
	};

	// --- Constructors ---

	/**
	 * The date field constructor.
	 * 
	 * @param component
	 *            the text component
	 * @param transaction
	 *            the data
	 * @param control
	 *            the control
	 * @param documentFieldID
	 *            the field ID
	 */

	PDateField(JTextComponent component, Transaction transaction, int control,
			int documentFieldID) {

		super(component, transaction, control, documentFieldID);
		format = prefixWidth;
		mode = suffixWidth;
		yearBase = maxIntDigits;
		separator = decimalSeparator;

		// Clear data

		digits = null;
		displayText = null;

		// Reset common variables

		reset(false);

		// Supply defaults

		format--;

		if (format < 0) {
			format = LocaleInfo.dateFormat;
		}

		// Prepare field

		applyFormat(format, separator, yearBase);

		// Init the field

		setValue(new StringBuilder(component.getText()));

		super.setText(currentText());
	}

	/**
	 * Applies date formats.
	 * 
	 * @param dateFormat
	 *            desired date format
	 * @param dateDelimiter
	 *            date separator
	 * @param topYear
	 *            top year, if specified
	 * @return the full text size mask.
	 */

	int applyFormat(int dateFormat, char dateDelimiter, int topYear) {

		// Init the control data

		maxInput = mode == 0 ? 6 : 8;
		// Separators add two characters, so a six-digit input gives 8 and an eight-digit input
		// gives 10.
		formattedLength = maxInput + 2; // With separators.
		yearBase = topYear;

		// A positive year base always forces the 10-character form with a four-digit year,
		// whatever the mode.
		if (yearBase > 0) {
			formattedLength = 10;
		}

		pendingFlags = 0;
		caretPosition = 0;

		digits = null;

		lastTypedPos = -1;
		readOnly = false;
		invalid = false;
		yearDigits = 2;

		dateSeparator = dateDelimiter;

		// Only a full length of 10 or more selects a four-digit year; otherwise the year stays at
		// two digits.
		if (formattedLength >= 10) {
			yearDigits = 4;
		}

		// A zero delimiter falls back to the locale separator, so the mask and pattern never keep
		// the placeholder dots.
		if (dateSeparator == '\0') {
			dateSeparator = LocaleInfo.dateSeparator;
		}

		// Create the field mask and format

		switch (dateFormat) {

		case 1: // Day, month, year
			// With a four-digit year starting at 6, the last two year digits sit at 8;
			// shortYearPos 4 is the year's index in the six-character input, which has no
			// separators.
			shortYearPos = 4;
			yearPos = 6;
			monthPos = 3;
			dayPos = 0;
			template = yearDigits == 4 ? "00.00.0000".toCharArray()
					: "00.00.00".toCharArray();
			template[2] = dateSeparator;
			template[5] = dateSeparator;
			formatPattern = yearDigits == 4 ? "DD.MM.CCYY".toCharArray()
					: "DD.MM.YY".toCharArray();
			formatPattern[2] = dateSeparator;
			formatPattern[5] = dateSeparator;
			break;

		case 2: // Year, month, day
			shortYearPos = 0;
			yearPos = 0;
			// The month and day shift right by two when the year has four digits, e.g. month at 5
			// and day at 8 in "CCYY.MM.DD".
			monthPos = 3 + yearDigits - 2;
			dayPos = 6 + yearDigits - 2;
			template = yearDigits == 4 ? "0000.00.00".toCharArray()
					: "00.00.00".toCharArray();
			// The separator always sits just before the month and the day, so it is placed
			// relative to those positions.
			template[monthPos - 1] = dateSeparator;
			template[dayPos - 1] = dateSeparator;
			formatPattern = yearDigits == 4 ? "CCYY.MM.DD".toCharArray()
					: "YY.MM.DD".toCharArray();
			formatPattern[monthPos - 1] = dateSeparator;
			formatPattern[dayPos - 1] = dateSeparator;
			break;

		default: // Month, day, year
			shortYearPos = 4;
			yearPos = 6;
			monthPos = 0;
			dayPos = 3;
			template = yearDigits == 4 ? "00.00.0000".toCharArray()
					: "00.00.00".toCharArray();
			template[2] = dateSeparator;
			template[5] = dateSeparator;
			formatPattern = yearDigits == 4 ? "MM.DD.CCYY".toCharArray()
					: "MM.DD.YY".toCharArray();
			formatPattern[2] = dateSeparator;
			formatPattern[5] = dateSeparator;
			break;
		}

		// The field starts out showing the trimmed mask, and the display text shares this same
		// builder.
		digits = new StringBuilder(new String(template).trim());
		displayText = digits;

		return formattedLength;
	}

	/**
	 * Determines if the current position is pointing to a date separator
	 * character.
	 * 
	 * @param position
	 *            the position to check
	 * @return true if at separator, otherwise false
	 */

	private boolean isSeparatorAt(int position) {

		if (position < digits.length()) {
			return digits.charAt(position) == dateSeparator;
		}

		return false;
	}

	/**
	 * Checks the correctness of a date.
	 * 
	 * @param dateBuffer
	 *            a string representing a date
	 * @return true if data is valid, otherwise false
	 */

	boolean isCompleteValidDateText(StringBuilder dateBuffer) {

		String date = new String(dateBuffer);

		// Check length and correct separators

		int length = date.length();

		// The buffer must reach past the end of every part before any substring is taken, so a
		// short buffer is rejected rather than throwing.
		if (length >= yearPos + yearDigits && length >= monthPos + 2
				&& length >= dayPos + 2) {

			// Check various specs.

			int year = 0;
			int month = 0;
			int day = 0;

			try {
				// Parse needed fields

				year = Integer.parseInt(date.substring(yearPos, yearPos
						+ yearDigits));
				// A part that fails to parse leaves its value at 0; month 0 or day 0 then pass the
				// range checks below.
				month = Integer.parseInt(date.substring(monthPos, monthPos + 2));
				day = Integer.parseInt(date.substring(dayPos, dayPos + 2));

			} catch (NumberFormatException t) {
			}

			if (year >= 0 && month >= 0 && day >= 0) {
				return isValidDate(year, month, day);
			}
		}

		return false;
	}

	/**
	 * Checks if date is valid.
	 * 
	 * @param year
	 *            the date year
	 * @param month
	 *            the month
	 * @param day
	 *            the day
	 * @return true if OK, otherwise false
	 */

	boolean isValidDate(int year, int month, int day) {

		// -- Check month range

		if (month > 0) {

			int daysInMonth = getDaysInMonth(year, month);

			if (day > 0) {
				// A month above 12 gives zero days, which fails here only when the day is
				// positive.
				return daysInMonth > 0 && day <= daysInMonth;
			}
		}

		// A month or day of zero is treated as not yet entered and accepted.
		return true;
	}

	/**
	 * Determines validity of the date.
	 * 
	 * @param buffer
	 *            the date buffer to check
	 * @param acceptEndOfField
	 *            not used
	 * @param position
	 *            position of digit
	 * @return true if valid, otherwise false
	 */

	private boolean isValidDigitAt(StringBuilder buffer,
			boolean acceptEndOfField, int position) {

		boolean validDigitAt = false;

		if (position == monthPos) {

			// The first month digit may only be 0 or 1; the second must then give 01 to 09 or 10
			// to 12.
			if (buffer.charAt(position) >= '0'
					&& buffer.charAt(position) <= '1') {
				validDigitAt = true;
			}

		} else if (position == monthPos + 1) {

			if (buffer.charAt(position - 1) == '0'
					&& buffer.charAt(position) >= '1'
					&& buffer.charAt(position) <= '9') {
				validDigitAt = true;
			}

			else if (buffer.charAt(position - 1) == '1'
					&& buffer.charAt(position) >= '0'
					&& buffer.charAt(position) <= '2') {
				validDigitAt = true;
			}

		} else if (position == dayPos) {

			// The day tens digit is 0 to 3; the units digit then limits the day to 01 to 31
			// without checking the month.
			if (buffer.charAt(position) >= '0'
					&& buffer.charAt(position) <= '3') {
				validDigitAt = true;
			}

		} else if (position == dayPos + 1) {

			if (buffer.charAt(position - 1) == '0'
					&& buffer.charAt(position) >= '1'
					&& buffer.charAt(position) <= '9') {
				validDigitAt = true;
			}

			else if (buffer.charAt(position - 1) >= '1'
					&& buffer.charAt(position - 1) <= '2'
					&& buffer.charAt(position) >= '0'
					&& buffer.charAt(position) <= '9') {
				validDigitAt = true;
			}

			else if (buffer.charAt(position - 1) == '3'
					&& buffer.charAt(position) >= '0'
					&& buffer.charAt(position) <= '1') {
				validDigitAt = true;
			}

		} else {

			// A two-digit year takes any digits, at any position that is not part of the month or
			// day.
			if (yearDigits == 2) {
				if (buffer.charAt(position) >= '0'
						&& buffer.charAt(position) <= '9') {
					validDigitAt = true;
				}
			}

			else if (position == yearPos) {
				// A four-digit year must start with 19 or 20.
				if (buffer.charAt(position) >= '1'
						&& buffer.charAt(position) <= '2') {
					validDigitAt = true;
				}
			}

			else if (position == yearPos + 1) {
				if (buffer.charAt(position - 1) == '1'
						&& buffer.charAt(position) == '9') {
					validDigitAt = true;
				} else if (buffer.charAt(position - 1) == '2'
						&& buffer.charAt(position) == '0') {
					validDigitAt = true;
				}
			}

			else if (position == yearPos + 2) {
				// Without a year base, the last two year digits are free. With one, a 19xx year
				// must be at or above the base and a 20xx year below it, e.g. base 50 allows 1950
				// to 1999 and 2000 to 2049.
				if (yearBase == 0) {
					if (buffer.charAt(position) >= '0'
							&& buffer.charAt(position) <= '9') {
						validDigitAt = true;
					}
				} else {

					if (buffer.charAt(position) >= '0'
							&& buffer.charAt(position) <= '9') {

						char[] year = getYearLimits();

						// Only the tens digit is tested here against the limits; the exact bound
						// is checked at the next position.
						if (buffer.charAt(position - 1) == '9'
								&& buffer.charAt(position) >= year[0]
								&& buffer.charAt(position) <= year[2]) {
							validDigitAt = true;
						}

						if (buffer.charAt(position - 1) == '0'
								&& buffer.charAt(position) >= year[4]
								&& buffer.charAt(position) <= year[6]) {
							validDigitAt = true;
						}
					}
				}
			}

			else if (position == yearPos + 3) {

				if (yearBase == 0) {
					if (buffer.charAt(position) >= '0'
							&& buffer.charAt(position) <= '9') {
						validDigitAt = true;
					}
				} else {
					if (buffer.charAt(position) >= '0'
							&& buffer.charAt(position) <= '9') {

						int year = (buffer.charAt(position - 1) - '0') * 10
								+ (buffer.charAt(position) - '0');

						if (buffer.charAt(position - 2) == '9'
								&& year >= yearBase && year <= 99) {
							validDigitAt = true;
						}

						if (buffer.charAt(position - 2) == '0' && year >= 0
								&& year < yearBase) {
							validDigitAt = true;
						}
					}
				}
			}
		}

		return validDigitAt;
	}

	/**
	 * Returns the limit-year.
	 * 
	 * @return the limiting year
	 */

	private char[] getYearLimits() {

		char[] year = new char[8];

		// The layout is base, "99", "00" and base minus one, two characters each, so index 0 and 2
		// bound the 19xx tens digit and 4 and 6 bound the 20xx tens digit. A base of 50 gives
		// "50990049".
		year[0] = (char) ('0' + yearBase / 10);
		year[1] = (char) ('0' + yearBase % 10);
		year[2] = '9';
		year[3] = '9';
		year[4] = '0';
		year[5] = '0';
		year[6] = (char) ('0' + (yearBase - 1) / 10);
		year[7] = (char) ('0' + (yearBase - 1) % 10);

		return year;
	}

	/**
	 * Determines if the buffer contains only digits and the date separator.
	 * 
	 * @param buffer
	 *            string buffer to inspect
	 * @return true if only digits and separator
	 */

	private boolean isDigitsOrSeparator(StringBuilder buffer) {

		String text = new String(buffer);
		char[] charArray = text.toCharArray();

		for (int index = 0; index < charArray.length; index++) {
			if (charArray[index] != dateSeparator
					&& !Character.isDigit(charArray[index])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the number of days in a month for a specific year.
	 * 
	 * @param year
	 *            the year
	 * @param month
	 *            the month
	 */

	private int getDaysInMonth(int year, int month) {
		// The first table column is zero, so months index from 1 and anything outside 1 to 12
		// yields 0.
		return month > 0 && month < 13 ? daysInMonthTable[isLeapYear(year)][month]
				: 0;
	}

	/**
	 * Determines if an year is a Leap Year.
	 * 
	 * @param year
	 *            the year
	 * @return 1 if leap year, otherwise 0
	 */

	private int isLeapYear(int year) {
		// Gregorian rule: every fourth year, except centuries not divisible by 400.
		return (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 1 : 0;
	}

	/**
	 * Checks validity of the current content.
	 */

	@Override
	boolean setValue(StringBuilder txt) {

		String prefix = new String();

		// Does content exist?

		if (txt == null) {
			return false;
		}

		// Check content

		String text = new String(txt).trim();
		StringBuilder textBuffer = new StringBuilder(text);
		// The field text is rebuilt from scratch, so a rejected input leaves it empty rather than
		// keeping the old value.
		this.digits = new StringBuilder();

		if (textBuffer.length() == 0) {
			invalid = false;
			pendingFlags = pendingFlags | 1;
			return true;
		}

		// Check size and characters

		if (textBuffer.length() <= maxInput && isDigitsOrSeparator(textBuffer)) {

			// Content is OK

			invalid = false;
			pendingFlags = pendingFlags | 1;

			// With a year base, the century is taken from the two-digit year: below the base gives
			// 20, otherwise 19. A year that fails to parse counts as 0 and gets 20.
			if (yearBase > 0 && text.length() >= shortYearPos + 2) {
				// Get century "CC"
				String year = text
						.substring(shortYearPos, shortYearPos + 2);
				int helpYear = 0;
				try {
					helpYear = Integer.parseInt(year);
				} catch (NumberFormatException nfe) {
				}
				if (helpYear < yearBase) {
					prefix = "20";
				} else {
					prefix = "19";
				}
			}

			int position = 0;

			// Build full text from date format pattern
			for (int help = 0; help < formatPattern.length
					&& position < textBuffer.length(); help++) {
				if (formatPattern[help] == dateSeparator) {
					this.digits.append(dateSeparator);
				} else if ((yearBase > 0) && (formatPattern[help] == 'C')) {
					this.digits.append(prefix);
					// The century pair "CC" is filled from the two-character prefix, so the second
					// C is skipped.
					help++; // skip next position
				} else {
					// Input characters are copied in order for every non-separator, non-century
					// pattern slot, so input that already holds separators ends up misaligned.
					this.digits.append(textBuffer.charAt(position++));
				}
			}

			// The rebuilt text must exactly fill the full length, e.g. 6 input digits and 2
			// separators give 8.
			if (this.digits.length() != formattedLength) {
				invalid = true;
				return false;
			}

			// Field is VALID - no error

			return true;

		}

		// Content (digits) is false

		return false;
	}

	/**
	 * Checks input correctness.
	 * 
	 * @param buffer
	 *            a string contaning a date
	 */

	@Override
	boolean validateInput(StringBuilder buffer) {
		// Input from outside must always form a complete valid date.
		return acceptValue(buffer, true);
	}

	/**
	 * Determines that a buffer is acceptable.
	 * 
	 * @param buffer
	 *            the string buffer
	 * @param requireValidDate
	 *            forces a validation check
	 * @return true if date has been accepted, otherwise false
	 */

	private boolean acceptValue(StringBuilder buffer, boolean requireValidDate) {

		if (buffer != null && buffer.length() <= formattedLength) {

			// Ensure that number is OK

			if (requireValidDate) {
				if (!isCompleteValidDateText(buffer)) {
					return false;
				}
			}

			invalid = false;
			pendingFlags = pendingFlags | 1;
			// The accepted buffer becomes the field text itself, not a copy.
			digits = buffer;

			return true;
		}

		return false;
	}

	/**
	 * Set the current caret position
	 */

	@Override
	void setCaret(int h) {

		// Valid range ?

		if ((h >= 0) && (h <= formattedLength) && h <= digits.length()) {
			caretPosition = h;
			pendingFlags = pendingFlags | 2;
			// A caret moved directly breaks any run of typed digits.
			lastTypedPos = -1;
		}

	}

	/**
	 * Returns the current input value as a character string. This string has no
	 * mask elements and is used when data is to be copied to the
	 * PhantomDocument.
	 * 
	 * @param builder
	 *            string buffer with a date in the display format
	 * @return the date in the buffer without any separators
	 */

	@Override
	StringBuilder appendDigits(StringBuilder builder) {

		for (int index = 0; index < digits.length(); index++) {

			// With a year base, the century digits are left out, so the value keeps a two-digit
			// year.
			if ((!isSeparatorAt(index))
					&& (yearBase <= 0 || ((index != yearPos) && (index != yearPos + 1)))) {

				builder.append(digits.charAt(index));
			}
		}

		return builder;
	}

	/**
	 * Returns the contents as a formatted string of characters with proper mask
	 * elements and is used when data should be displayed to the user.
	 * 
	 * @return formatted date string
	 */

	@Override
	StringBuilder currentText() {

		StringBuilder builder;

		// Build field depending on content

		if (digits == null) {
			builder = new StringBuilder(new String(template).trim());
		} else {
			builder = new StringBuilder(new String(digits));
		}

		return builder;
	}

	/**
	 * Returns the cursor position in relation to the text.
	 * 
	 * @return the caret position
	 */

	int getCaretPos() {
		return caretPosition;
	}

	/**
	 * Returns caret information for the host component.
	 * 
	 * @return caret, select information
	 */

	@Override
	int packedCaret() {

		int select = currentText().length();
		int caret = getCaretPos();
		// The selection covers one character after the caret when the caret is not already at the
		// end; the caret goes in the low byte and the selection end in the next byte.
		int type = caret + (select > caret ? 1 : 0);

		if (select < type) {
			return 0;
		}

		return caret | (type << 8);
	}

	/**
	 * Returns status of content.
	 * 
	 * @return status
	 */

	@Override
	int pendingFlagsAndClear() {
		int status = pendingFlags;
		pendingFlags = 0;
		return status;
	}

	/**
	 * Determines if the content is locked from editing.
	 * 
	 * @return true if locked, otherwise false
	 */

	boolean isLocked() {
		return readOnly;
	}

	/**
	 * Determines if the content is valid.
	 * 
	 * @return true if valid, otherwise false
	 */

	@Override
	boolean isValid() {
		return !invalid;
	}

	/**
	 * Determines if it is possible to lose focus.
	 * 
	 * @return true if focus can be lost
	 */

	@Override
	public boolean isDeFocusAllowed(KeyEvent keyEvent, PControl control) {

		// Allow de-focus if field is valid

		if (digits != null && digits.length() != 0) {

			// If field is not valid

			return isCompleteValidDateText(digits);

		}

		return true;
	}

	/**
	 * Action from control keys.
	 * 
	 * @param keyCode
	 *            the key code
	 * @return true if action should be consumed
	 */

	@Override
	boolean applyEditKey(int keyCode) {

		// Is field empty ?

		if (digits.length() == 0) {
			return false; // No reason to interfere
		}

		lastTypedPos = -1;
		boolean consume = false;

		switch (keyCode) {

		case KeyEvent.VK_BACK_SPACE:

			// When the field is locked or invalid, editing keys are consumed without changing
			// anything.
			if (isLocked() || !isValid()) {
				return true;
			}

			clearCurrentDigit();

			if (getCaretPos() != 0) {
				moveCaret(KeyEvent.VK_LEFT);
			}

			// Signal change of content

			pendingFlags = pendingFlags | 3;
			break;

		case KeyEvent.VK_END:

			// Scroll to eot

			if (getCaretPos() < formattedLength) {
				caretPosition = formattedLength;
				pendingFlags = pendingFlags | 2;
			}

			break;

		case KeyEvent.VK_HOME:

			// Scroll to bot

			if (getCaretPos() > 0) {
				caretPosition = 0;
				pendingFlags = pendingFlags | 2;
			}

			break;

		case KeyEvent.VK_LEFT:

			// Scroll left

			if (getCaretPos() > 0) {

				// Left and right step over a separator, so the caret always lands on a digit.
				if (isSeparatorAt(caretPosition - 1)) {
					caretPosition--;
				}

				caretPosition--;
				pendingFlags = pendingFlags | 2;
			}
			break;

		case KeyEvent.VK_RIGHT:

			// Scroll right

			if (getCaretPos() < digits.length()) {

				if (isSeparatorAt(caretPosition + 1)) {
					caretPosition++;
				}

				caretPosition++;
				pendingFlags = pendingFlags | 2;
			}
			break;

		case KeyEvent.VK_DELETE:

			// Delete char

			if (isLocked() || !isValid()) {
				return true;
			}

			if (getCaretPos() != digits.length()) {

				if (!isSeparatorAt(caretPosition)) {
					clearCurrentDigit();
					moveCaret(KeyEvent.VK_RIGHT);
				}

				pendingFlags = pendingFlags | 3;
			}
			break;
		}

		return consume;
	}

	/**
	 * Action from ordinary keys.
	 * 
	 * @param key
	 *            the character key
	 * @param silent
	 *            not used
	 * @return true if invalid key
	 */

	@Override
	boolean insertChar(int key, boolean silent) {

		boolean invalidKey = false;

		// Ignore digits if locked or invalid

		if (!isLocked() && isValid() && key >= '0' && key <= '9') {

			// Ignore enter

			if (key == '\n') {
				return false;
			}

			// Make local full copy

			displayText = new StringBuilder(digits.toString());

			if (displayText.length() == 0) {
				displayText.append(new String(template).trim());
			}

			// Make sure caret is in valid range

			if (caretPosition < formattedLength && !isSeparatorAt(caretPosition)) {

				// The digit is tried on a copy first; the field text changes only if the copy
				// passes the checks.
				displayText.setCharAt(getCaretPos(), (char) key);

				// Do a test of the "digit" carried out

				boolean typeTest = lastTypedPos == getCaretPos() - 1;

				if (isValidDigitAt(displayText, typeTest, getCaretPos())) {

					// Add digit

					if (isSeparatorAt(lastTypedPos + 1 + 1)) {
						lastTypedPos++;
					}

					lastTypedPos = lastTypedPos + 1;

					// Set new digit and update text

					if (!acceptValue(displayText, false)) {
						invalidKey = true;
						// The typed digit was never written to the field text, so this resets the
						// character at the caret to the mask character.
						digits.setCharAt(getCaretPos(), template[getCaretPos()]);
					} else {
						moveCaret(KeyEvent.VK_RIGHT);
						pendingFlags = pendingFlags | 3;
					}

				}

				else {
					invalidKey = true;
				}

			}

			else {
				invalidKey = true;
			}
		}

		else {
			invalidKey = true;
		}

		return invalidKey;
	}

	/**
	 * Delete marking field.
	 * 
	 * @param beginIndex
	 *            first position
	 * @param endIndex
	 *            last position
	 * @return true if drop is consumed
	 */

	@Override
	boolean deleteRange(int beginIndex, int endIndex) {

		// Only deleting the whole field is handled; partial ranges are left to the caller.
		if (endIndex - beginIndex == maxLength) {
			digits = new StringBuilder("");
			setCaret(0);
			return true;
		}

		return false;
	}

	/**
	 * Insert text in field.
	 * 
	 * @param buffer
	 *            the string to insert
	 * @param beginIndex
	 *            start position
	 * @param endIndex
	 *            end position
	 * @return true if action is accepted
	 */

	@Override
	boolean replaceRange(StringBuilder buffer, int beginIndex, int endIndex) {

		setCaret(beginIndex);

		int loop = 0;

		// On an empty field, the count comes from the mask length, bounded by the buffer length,
		// instead of the given range.
		if (currentText().length() == 0) {
			loop = Math.min(new String(template).trim().length(), buffer.length());
		}

		else {
			loop = endIndex - beginIndex;
		}

		for (int help = 0; help < loop; help++) {
			// Insertion stops at the first rejected character, and any digits already placed stay
			// in the field.
			if (insertChar(buffer.charAt(help), true)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determines if the element is a Multi Line field.
	 * 
	 * @return always return false
	 */

	@Override
	boolean supportsSelection() {
		return false;
	}

	// --- Internal Methods ---

	/**
	 * Moves the caret one digit left or right, stepping over a separator, as the arrow keys do;
	 * the run of typed digits goes on.
	 */

	private void moveCaret(int keyCode) {
		int typedPos = lastTypedPos;
		applyEditKey(keyCode);
		lastTypedPos = typedPos;
	}

	/**
	 * Clears a single digit from field.
	 */

	private void clearCurrentDigit() {

		if (caretPosition == digits.length()) {
			return;
		}

		digits.setCharAt(caretPosition, '0');

		// Once all digits are back to zeros, the field counts as empty and the caret returns to
		// the start.
		if (digits.toString().equals(new String(template).trim())) {

			// Field is reset

			digits = new StringBuilder("");
			setCaret(0);
		}

	}
}
