package se.zenmelia.phantom.common;

/**
 * Matches names against patterns the way Windows matches file names: '*' stands for any run of
 * characters and '?' for one character, without regard to case.
 */
public class WindowsLikeFilenameFilter {
    public static boolean isMatching(String name, String pattern) {
        return matches(name.toLowerCase(), 0, pattern.toLowerCase(), 0);
    }

    private static boolean matches(String name, int n, String pattern, int p) {
        for (; p < pattern.length(); p++, n++) {
            char c = pattern.charAt(p);
            if (c == '*') {
                for (int rest = n; rest <= name.length(); rest++) {
                    if (matches(name, rest, pattern, p + 1))
                        return true;
                }
                return false;
            }
            if (n >= name.length() || (c != '?' && c != name.charAt(n)))
                return false;
        }
        return n == name.length();
    }
}
