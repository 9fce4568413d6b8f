/*
 * Finds trigger words in terminal text and turns each matching span into a hotspot that sends a
 * host key code when activated. initialize parses a configuration string into trigger entries,
 * check matches a word against them and creates a new hotspot that carries the key, and activate
 * sends that key, playing a beep if sending fails.
 */
package se.zenmelia.phantom.client;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;

/**
 * A hotspot that sends a host key when activated.
 *
 */
public class KeyHotSpot extends HotSpot {
    /**
     * Each entry holds the key code as its first char, followed by the trigger text, so key 5 with
     * "OK" is stored as (char) 5 + "OK".
     */
    private ArrayList<String> keys;
    /** Key to send when triggered. */
    protected int sendKey;

    @Override
    public void initialize(final String data, final boolean active) {
        this.active = active;
        keys = new ArrayList<String>();
        final StringTokenizer parser = new StringTokenizer(data, "\u00A7");
        while (parser.hasMoreTokens()) {
            final String elem = parser.nextToken().trim();
            if (elem.length() == 0 || elem.charAt(0) != '|') {
                continue;
            }
            final int end = elem.indexOf('|', 1);
            if (end < 0) {
                continue;
                }
            int key;
            try {
                key = Integer.parseInt(elem.substring(1, end));
                if (key <= 0) {
                    continue;
                }
                final StringTokenizer parser2 = new StringTokenizer(elem.substring(end + 1).trim(), ",");
                while (parser2.hasMoreTokens()) {
                    final String item2 = parser2.nextToken().trim();
                    if (item2.length() == 0) {
                        continue;
                    }
                    // For key 20, a trigger with exactly one '#' expands to the numbers 1 to 24
                    // with key codes 20 to 43, so "F#" gives F1 with 20 up to F24 with 43, plus
                    // F01 to F09; a key-20 trigger with no '#' or with several adds nothing.
                    if (key == 20) {
                        // A single '#' is replaced by the numbers 1 to 24
                        int i = item2.indexOf('#');
                        if (i >= 0 && item2.indexOf('#', i + 1) < 0) {
                            String prefix2 = item2.substring(0, i);
                            final String postfix2 = item2.substring(i + 1);
                            for (i = 1; i < 25; i ++) {
                                // Key increases by 1 per number
                                keys.add((char) (key + i - 1) + prefix2 + i + postfix2);
                                if (i <= 9) {
                                    // Also the zero-padded form
                                    keys.add((char) (key + i - 1) + prefix2 + '0' + i + postfix2);
                                }
                            }
                        }
                    } else {
                        keys.add((char) key + item2);
                    }
                }
            } catch (final Exception ex) {
                continue;
            }
        }
    }

    @Override
    public void onCreate(final HotSpot target) {
        // Only the key code is copied from the target, not the trigger list.
        sendKey = ((KeyHotSpot) target).sendKey;
    }

    @Override
    public boolean continueChecking(final char[] text, final char endChar, final int wordStartInText,
            final int wordEndInText) {
        // A word ends at a space or at a NUL character.
        return endChar != ' ' && endChar != 0;
    }

    @Override
    public int check(final char[] text, final List<HotSpot> hotSpots, final int wordStartInText, final int wordEndInText) {
        String word = new String(text).substring(wordStartInText, wordEndInText);
        int adjust = word.length();
        // The first entry in insertion order whose text starts the word wins.
        for (String trigger : keys) {
            if (!word.startsWith(trigger.substring(1))) {
                continue;
            }
            // The hotspot is cut off before a NUL or a double space, whichever comes first, so
            // "SAVE  x" covers only "SAVE".
            int e = word.indexOf((char) 0);
            if (e > 0) {
                adjust = e;
            }
            e = word.indexOf("  ");
            if (e > 0 && e < adjust) {
                adjust = e;
            }
            final KeyHotSpot hotSpot = new KeyHotSpot();
            hotSpot.sendKey = trigger.charAt(0);
            addHotSpot(hotSpot, text, hotSpots, wordStartInText, adjust);
            return wordStartInText + adjust;
        }
        // With no match, the start position is returned unchanged.
        return wordStartInText;
    }

    @Override
    public void activate(final TerminalWindow terminal) {
        try {
            // Any failure while sending is turned into the terminal beep instead of being thrown.
            terminal.sendHostKey(sendKey);
        } catch (final Throwable t) {
            Beep.TERMINAL.play(terminal);
        }
    }

}
