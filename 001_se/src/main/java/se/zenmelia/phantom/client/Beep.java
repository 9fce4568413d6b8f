package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.StringTokenizer;

/**
 * Known beep types
 */
public enum Beep
{
    MSGBOX,
    INVALID,
    MOUSE,
    HOST,
    HOST_ERR,
    TERMINAL,
    SERVER;

    /**
     * One bit per beep, by ordinal; a set bit means disabled. The mask is shared across all beeps.
     */
    private static int disabledMask;

    /**
     * Plays this beep.
     */
    public void play()
    {
        play(null);
    }

    /**
     * Plays this beep on a specific component.
     *
     * @param component  The component on which the beep should be played.
     */
    public void play(Component component)
    {
        if (isEnabled())
            (component != null ? component.getToolkit() : Toolkit.getDefaultToolkit()).beep();
    }

    /**
     * Enables/disables this beep.
     *
     * @param enable     true if this beep should be enabled
     */
    public void enable(boolean enable)
    {
        int mask = (1 << ordinal());
        if (enable)
            disabledMask &= ~mask;
        else
            disabledMask |= mask;
    }

    /**
     * Checks if this beep is enabled.
     *
     * @return true if this beep is enabled, false otherwise.
     */
    public boolean isEnabled()
    {
        return (disabledMask & (1 << ordinal())) == 0;
    }

    /**
     * Parses a string containing a colon-separated list of beep types, and disables all valid beeps listed.
     *
     * @param list  The string to parse
     */
    public static void parse(String list)
    {
        // Names are matched in upper case, so "host_err" disables HOST_ERR.
        StringTokenizer st = new StringTokenizer(list.toUpperCase(), ":");
        if (st.hasMoreTokens())
        {
            while (st.hasMoreTokens())
            {
                String key = st.nextToken().trim();

                if (key.equals("*"))
                {
                    // "*" sets every bit and stops parsing the rest of the list.
                    disabledMask = -1;
                    System.out.println("All beeps disabled");
                    return;
                }

                try
                {
                    // Turn off this beep
                    disabledMask |= (1 << valueOf(key).ordinal());
                }
                catch (Throwable t)
                {
                    System.err.println("Ignoring invalid beep type: \"" + key + '"');
                }
            }
        }

        // Builds one summary line: the disabled beeps, then the enabled ones.
        String allow = null;
        String disallow = null;
        if (disabledMask == 0)
        {
             allow = "All beeps enabled";
        }
        else
        {
            for (Beep b : Beep.values())
            {
                if ((disabledMask & (1 << b.ordinal())) != 0)
                {
                    if (allow == null)
                        allow = "Disabled beep: " + b;
                    else
                        allow += ", " + b;
                }
                else
                {
                    if (disallow == null)
                        disallow = " - enabled: " + b;
                    else
                        disallow += ", " + b;
                }
            }
            if (disallow != null)
                allow += disallow;
        }
        System.out.println(allow);
    }
}
