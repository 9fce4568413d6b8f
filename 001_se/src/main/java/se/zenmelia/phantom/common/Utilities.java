package se.zenmelia.phantom.common;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * Static helpers shared by the client's parts.
 */
public class Utilities {
    public static boolean isVerbose;

    /**
     * Allows the strongest TLS ciphers.
     *
     * @return An error message, or null
     */
    public static String enableUnlimitedCryptography() {
        try {
            Security.setProperty("crypto.policy", "unlimited");
            return null;
        } catch (Throwable t) {
            return "Unlimited cryptography could not be enabled: " + t;
        }
    }

    /**
     * The user's private directory, ending with a separator; null if the user's home is unknown.
     */
    public static String getUserPrivateDirectory() {
        return getUserPrivateDirectory(true);
    }

    /**
     * @param create Creates the directory when it is missing
     */
    public static String getUserPrivateDirectory(boolean create) {
        try {
            String home = System.getProperty("user.home");
            if (home == null || home.isEmpty())
                return null;
            File dir = new File(home, ".zendatec");
            if (create && !dir.isDirectory() && !dir.mkdirs())
                return null;
            return dir.getPath() + File.separator;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String getHTMLString(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "<br>");
    }

    /**
     * Bytes of an HTTP header text.
     */
    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    public static String getHostName(InetAddress address) {
        return address.getHostName();
    }

    public static boolean isLocalhost(String host) {
        return host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1")
                || host.equals("[::1]");
    }

    /**
     * True for an intranet host: a name without a domain, or an address of a private network.
     */
    public static boolean isLocalAddress(String host) {
        if (host.indexOf('.') < 0 && host.indexOf(':') < 0)
            return true;
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress())
                    return true;
            }
        } catch (UnknownHostException | SecurityException e) {
        }
        return false;
    }

    /**
     * @param ext A file name or its extension, in upper case
     */
    public static boolean isJarOrZip(String ext) {
        return ext.endsWith("JAR") || ext.endsWith("ZIP");
    }

    /**
     * Splits a command line at spaces; double quotes keep spaces inside an argument.
     */
    public static String[] parseArgs(String command) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (arg == null)
                    arg = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (arg != null)
                    args.add(arg.toString());
                arg = null;
            } else {
                if (arg == null)
                    arg = new StringBuilder();
                arg.append(c);
            }
        }
        if (arg != null)
            args.add(arg.toString());
        return args.toArray(new String[0]);
    }

    /**
     * Gives the tool tip to the parts of a compound component, so that it shows over all of it.
     */
    public static void setToolTipText(JComponent c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JComponent) {
                ((JComponent) child).setToolTipText(text);
                setToolTipText((JComponent) child, text);
            }
        }
    }

    public static void disposeInternalFrame(JInternalFrame frame) {
        frame.dispose();
    }
}
