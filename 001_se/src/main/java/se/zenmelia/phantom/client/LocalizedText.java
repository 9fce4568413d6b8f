package se.zenmelia.phantom.client;

import java.util.HashMap;

import se.zenmelia.phantom.common.Transaction;

/**
 * Contains storage for text snippets with ID for a language that
 * is currently in use.
 *
 */
public class LocalizedText {
    /**
     * One static table is shared by the whole client, so a new load replaces the texts for every
     * user of it.
     */
    private static final HashMap<Integer, String> texts =
            new HashMap<Integer, String>();

    /**
     * Loads the table of localized texts.
     * @param t - the transaction to read from
     */
    static void load(final Transaction t) {
        final int textCount = t.readUShort();
        // Clearing first drops IDs that the new table does not contain.
        texts.clear();
        for (int i = 0; i < textCount; i ++) {
            final int id = t.readUShort();
            // A backslash in the received text stands for a line break.
            final String text = t.readString().replace('\\', '\n');
            texts.put(id, text);
        }
    }

    /**
     * Loads localized text and sets the connect message
     * from it.
     * @param p - the Phantom instance to set the connect message in
     * @param t - the transaction to read from
     */
    static void loadForPhantom(final Phantom p, final Transaction t) {
        load(t);
        // The connect text is read after load so it comes from the new table.
        p.setConnectText(LocalizedText.getText(13));
    }

    /**
     * Returns the localized text with the specified ID. If the text is
     * not found in the table of localized translations, the given default text
     * is what is returned.
     * @param id - the ID of the text to return
     * @param defaultText - the text to return if the ID was not found
     * @return the text, localized or not
     */
    public static final String getText(final int id, final String defaultText) {
        String text = texts.get(id);
        if (text == null) {
            // A missing ID yields this marker unless a default is given; an ID whose text is
            // present always wins over the default.
            text = "LocalizedText: ID=" + id + ": not found";
            if (defaultText != null) {
                text = defaultText;
            }
        }
        return text;
    }

    /** Returns the localized text with the specified ID or
     * a "not found" message if the ID was not found in the
     * table of localized texts currently in use.
     * @param id - the ID of the text to return
     * @return the text, localized or not
     */
    public static final String getText(final int id) {
        return getText(id, null);
    }
}
