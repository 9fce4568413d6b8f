/*
 * Wraps a string as a value object whose equality and hash depend only on the text (null included)
 * and whose toString returns that text.
 */
package se.zenmelia.phantom.client;

import java.util.Objects;

public class ComboString {
    public static final ComboString[] EMPTY = new ComboString[0];
    private final String text;

    public ComboString(String txt) {
        text = txt;
    }

    public String toString() {
        return text;
    }

    public boolean equals(Object o) {
        return o instanceof ComboString && Objects.equals(((ComboString)o).text, text);
    }

    public int hashCode() {
        return Objects.hash(text);
    }
}
