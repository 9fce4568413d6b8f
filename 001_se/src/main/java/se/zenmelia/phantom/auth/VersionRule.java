package se.zenmelia.phantom.auth;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Contains a version specification and provides a way to check that the specification is satisfied
 * by a certain version.
 */
class VersionRule
{
    /**
     * A trailing "+" gives HIGHER, "*" gives ANY, and no suffix gives EXACT.
     */
    private final VersionMatch matchType;
    private final ArrayList<String>       segments =  new ArrayList<String>();

    /**
     * Constructs this object from a specification.
     *
     * @param version The specification string, of any valid format
     * @exception ParseException if the specification is erroneous
     */
    public VersionRule(String version) throws ParseException
    {
        try
        {
            int x = version.length() - 1;
            if (version.endsWith("+"))
            {
                matchType = VersionMatch.HIGHER;
                version   = version.substring(0, x);
            }
            else if (version.endsWith("*"))
            {
                matchType = VersionMatch.ANY;
                version   = version.substring(0, x);
            }
            else
            {
                matchType = VersionMatch.EXACT;
            }

            // Only one suffix is allowed, so "1.2+*" or "1+.2" is rejected after the last
            // character is stripped.
            if (version.contains("&") || version.contains("*") || version.contains("+"))
                throw new ParseException("Erroneous version specification: " + version, 0);

            // Split the version into segments
            StringTokenizer m = new StringTokenizer(version, ".-_");
            while (m.hasMoreTokens())
            {
                String str = m.nextToken();
                segments.add(str);
            }
        }
        catch (ParseException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            // Any other failure, such as a null string, is reported as a parse error.
            throw new ParseException("Cannot parse string " + version, 0);
        }
    }

    /**
     * Returns a segment of the version specification.
     *
     * @param x Which segment to return. Counting starts with 0.
     * @return The segment string, or "0" if there is no such segment
     */
    private String getSegment(int x)
    {
        // Missing segments read as "0", so "1.2" compares like "1.2.0" against longer versions.
        return (x < segments.size() ? segments.get(x) : "0");
    }

    /**
     * Returns the number of segments in this version specification.
     *
     * @return The number of segments
     */
    private int getSegmentCount()
    {
        return segments.size();
    }

    /**
     * Checks if this specification is satisfied by another specification.
     *
     * @param rq The other specification
     * @return true if this specification will match rq.
     * @throws ParseException
     */
    boolean isSatisfiedBy(VersionRule rq) throws ParseException
    {

        int count = segments.size();

        // Walk the segments and compare numerically
        for (int i = 0; i < count; i++)
        {
            int diff = 0;
            try
            {
                // Segments are compared as numbers where both parse, so "10" is above "9";
                // otherwise they are compared as strings.
                diff = Integer.parseInt(segments.get(i)) - Integer.parseInt(rq.getSegment(i));
            }
            catch (NumberFormatException e)
            {
                diff = segments.get(i).compareTo(rq.getSegment(i));
            }

            // The first differing segment decides: HIGHER accepts rq only when this segment is
            // lower, and any other difference rejects rq.
            if (diff < 0)
                return matchType == VersionMatch.HIGHER;
            else if (diff > 0)
                return false;
        }

        // With all segments of this spec equal, EXACT also needs rq to have the same segment
        // count, so "1.2" does not match "1.2.3".
        return (count == rq.getSegmentCount() || matchType != VersionMatch.EXACT);
    }

    /**
     * Checks if this specification is satisfied by a version string.
     *
     * @param version The version, such as the running Java's
     * @return true if this specification will match the version.
     * @throws ParseException if the version cannot be parsed
     */
    boolean matches(String version) throws ParseException
    {
        return isSatisfiedBy(new VersionRule(version));
    }
}
