package se.zenmelia.phantom.client;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;

/**
 * <p>
 * Hyperlink.
 *
 * <p>
 * All text that starts with any of the strings defined by {@link #initialize(String, boolean)}
 * will be considered to be a hyperlink, if other than a space or null follows directly after
 * the matching string. The link ends at the first space or null.
 */
public class Hyperlink extends HotSpot
{
   // The prefixes that start a hyperlink
   private ArrayList<String> strings;

   @Override
   public void initialize(String specification, boolean isDefault)
   {
      // A link is active from the start only when this is the default hot spot.
      active = isDefault;

      strings = new ArrayList<>();
      StringTokenizer pst = new StringTokenizer(specification, ",", false);
      while (pst.hasMoreTokens())
      {
         String part = pst.nextToken().trim();
         if (part.length() > 0)
            strings.add(part);
      }
   }

   @Override
   public boolean continueChecking(char[] stringBufferC, char thisChar, int startingAt, int testMaxLength)
   {
      // Scanning continues until a space or a NUL character ends the candidate link.
      if (thisChar != ' ' && thisChar != '\000')
         return true;
      return false;
   }

   @Override
   public int check(char[] stringBufferC, List<HotSpot> textVector, int startingAt, int testMaxLength)
   {
      // Only the characters between startingAt and testMaxLength are examined.
      String baseString = new String(stringBufferC).substring(startingAt, testMaxLength);
      int baseStringLength = baseString.length();
      for (String part : strings)
      {
         int partLength = part.length();
         // A prefix on its own, or a prefix followed by a space or NUL, is not a link.
         if (baseString.startsWith(part) && baseStringLength > partLength &&
               baseString.charAt(partLength) != ' ' &&
               baseString.charAt(partLength) != '\000')
         {
            int testStringLength = baseStringLength;
            int aPos = baseString.indexOf('\000');
            if (aPos > 0)
               testStringLength = aPos;
            aPos = baseString.indexOf(' ');
            if (aPos > 0 && aPos < testStringLength)
               testStringLength = aPos;
            addHotSpot(new Hyperlink(), stringBufferC, textVector, startingAt, testStringLength);
            // The returned position is just past the link; returning startingAt unchanged means
            // nothing matched.
            return startingAt + testStringLength;
         }
      }

      return startingAt;
   }

   @Override
   public void activate(TerminalWindow targetWindow)
   {
      try
      {
         // A text that is not a valid URL, or a failure to open it, only gives a beep.
         Plaf.showDocument(new URL(text));
      }
      catch (Throwable e)
      {
         // Activate beep on failure to start web page
         Beep.TERMINAL.play(targetWindow);
      }
   }

}
