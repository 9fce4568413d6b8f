/*
 * Bootstraps a client program: it reads a local package file (client.pkg) and a remote one fetched
 * over HTTP(S), compares the listed sizes and timestamps, downloads changed files, deletes dropped
 * ones, and then launches a chosen class in a child JVM. The static initializer probes the JVM,
 * OS, display scaling and fonts before any window is built. runProgram parses the arguments,
 * builds the AWT window and runs checkPackageFile, whose steps must run in order because each one
 * fills state the next reads. The worker thread polls boolean flags that the AWT listener
 * callbacks set, sleeping 100 ms between checks.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.auth.AuthCB;
import se.zenmelia.phantom.auth.JavaVersion;

/**
 * Extends Panel so the instance itself can be placed in the frame as the download progress bar
 * (see createBarPanel and paint). The listener interfaces route button, key, mouse and window
 * events into the flags the worker loops poll. AuthCB lets Auth call back into getAuth for
 * credential dialogs.
 */
public class ZendaTecStarter extends Panel implements ActionListener,
                                                        WindowListener,
                                                        KeyListener,
                                                        MouseListener,
                                                        AuthCB {
    static final String VERSION         = ", Version 7.60";
    static final String COPYRIGHT       =
    "\n" +
    "\n" +
    "(C) Copyright Example Vendor Ltd, 2023.\n" +
    "All rights reserved.\n";

    static final String OK = "OK";
    static final String CANCEL = "Cancel";

    static final String javaName;
    static final String javaVendor;
    static final String javaVersion;
    /**
     * Major Java version taken from java.version. For example, "17.0.2" gives 17 and "21" gives
     * 21. "1.8.0_381" parses to 1, and the static block then forces any value of 1 or less to 8.
     */
    static final int javaVer;
    static final boolean is64bit;
    static final String osName;
    static final String osVersion;
    /**
     * These flags are cumulative thresholds on osVer. Windows 10 (osVer 10.0) sets isWin7, isWin8
     * and isWin10 but not isWin11. isWin12 needs a value strictly above 11, which the detection
     * below never assigns. On non-Windows systems osVer stays 0, so all of them are false.
     */
    static final boolean isWindows, isMac, isWin7, isWin8, isWin10, isWin11, isWin12;
    public static final boolean isUnix;
    /**
     * Scale parsed from the sun.java2d.uiScale property, with a percent suffix divided by 100. For
     * example, "150%" gives 1.5 and "2" gives 2.0. It stays 0 when the property is absent or
     * unparsable.
     */
    public static final double java2D_UIScale;

    /**
     * True only when the toolkit reports a screen resolution other than 96 dpi and
     * np.scaling.enabled is not "false". createWindow derives the window and font scale from it.
     */
    private static final boolean isJavaScalingEnabled;

    private static final String ENABLE_SCALING = "sun.java2d.uiScale.enabled";
    private static final String UI_SCALE = "sun.java2d.uiScale";
    private static final String UI_SCALE_X = "sun.java2d.uiScaleX";
    private static final String UI_SCALE_Y = "sun.java2d.uiScaleY";
    /**
     * Starts at 96 and is replaced by the toolkit's reported resolution. It stays 96 when the
     * toolkit call throws HeadlessException.
     */
    private static int defaultScreenResolution = 96; // 100%
    /**
     * Copy of the desktop font hints, possibly extended for scaling. It is null when the toolkit
     * offers none or the toolkit is headless. onAWTInit prints it.
     */
    private static Map<?, ?> defaultDesktopRenderingHints;
    private static boolean hasDefaultAntialiasingRenderingHints;

    /**
     * Looks up a name collected by the static initializer. The fonts set is declared before the
     * static block, so it already exists when the block fills it. Only fonts that can display
     * every character from '!' to '~' are present.
     */
    private static boolean hasFont(String name) {
        return fonts.contains(name);
    }

    // Filled in static init.
    private static final HashSet<String> fonts = new HashSet<>();

    static {
        // Example: "125%" has its suffix stripped to "125", which parses to 125.0 and divides to
        // 1.25. Any parse error is swallowed, leaving d at 0.
        double d = 0.0D;
        try {
            String p = System.getProperty(UI_SCALE);
            if (p != null) {
                boolean percent = p.endsWith("%");
                if (percent) {
                    p = p.substring(0, p.length() - 1).trim();
                }
                d = Double.parseDouble(p);
                if (percent) {
                    d /= 100.0D;
                }
            }
        } catch (Throwable ignored) {
        }
        java2D_UIScale = d; // Note: 0 means not set, see also isJavaScalingEnabled.

        // np.scaling.enabled set to "false" (any case) turns off the override below and also keeps
        // isJavaScalingEnabled false.
        boolean disableFix = "false".equalsIgnoreCase(System.getProperty("np.scaling.enabled"));
        // With no scale property (0) or a scale of at most 100%, Java2D UI scaling is switched off
        // by forcing all four properties to 1. This sits ahead of the first Toolkit call further
        // down, so the values are in place before this class creates the AWT toolkit.
        if (java2D_UIScale <= 1.0D && !disableFix) {
            // Disable scaling if logical scale factor <= 100% and fix not disabled.
            System.setProperty(ENABLE_SCALING, "false");
            System.setProperty(UI_SCALE, "1");
            System.setProperty(UI_SCALE_X, "1");
            System.setProperty(UI_SCALE_Y, "1");
        }

        javaName = System.getProperty("java.vm.name", "JVM?");
        javaVendor = System.getProperty("java.vendor", "Vendor?");
        // Counts as 64-bit if the VM name mentions "64" or the data model property is exactly
        // "64".
        is64bit = javaName.contains("64") || "64".equals(System.getProperty("sun.arch.data.model"));

        int v = 0;
        javaVersion = System.getProperty("java.version");
        try {
            // Only the part before the first dot is parsed. If java.version is missing, the
            // resulting exception is caught and v stays 0, which the sanity step turns into 8.
            int i = javaVersion.indexOf('.');
            v = Integer.parseInt(i > 0 ? javaVersion.substring(0, i) : javaVersion);
        } catch (Throwable t) {
            System.err.println("Java version \"" + javaVersion + "\" cannot be parsed, assuming Java 1.8");
        }
        if (v <= 1) {
            // Sanity.
            v = 8;
        }
        javaVer = v;

        String osNameVal = System.getProperty("os.name", "OS?");
        String osVersionVal = System.getProperty("os.version", "0");

        isWindows = 0 <= osNameVal.indexOf("Windows");
        isMac = osNameVal.startsWith("Mac OS X") || osNameVal.toLowerCase().startsWith("macos");
        // Unix means neither Windows nor macOS, with '/' as the file separator.
        isUnix = !isWindows && !isMac && File.separatorChar == '/';

        // Remains 0 except on Windows, where it is filled from the ver command or from os.version.
        float osVer = 0.0F;
        if (isWindows) {
            String cmd = "Failed running 'cmd.exe /c ver' command = ";
            boolean isWin11Found = false;
            try {
                // The output of "cmd.exe /c ver" is taken from one read of at most 256 bytes after
                // the process ends. Any failure, including a read that returns nothing, lands in
                // the Throwable handler below and is only logged.
                Process proc = new ProcessBuilder().command("cmd.exe", "/c", "ver").start();
                String s;
                try (InputStream in = proc.getInputStream()) {
                    proc.waitFor();
                    byte[] buf = new byte[256];
                    int len = in.read(buf);
                    s = new String(buf, 0, len);
                    // The offset 14 is the length of "[Version 10.0.", so the substring up to the
                    // next dot is the build number. Example: "[Version 10.0.22631.2861]" yields
                    // build 22631, which is at least 22000 and so selects Windows 11. The
                    // condition x > 0 means the marker cannot be the very first text.
                    int x = s.indexOf("[Version 10.0.");
                    if (x > 0) {
                        int dot = s.indexOf('.', x + 14);
                        // Windows 11 reports version 10.0 with a build number of 22000 or higher.
                        if (dot > 0 && Float.parseFloat(s.substring(x + 14, dot)) >= 22000.0F) {
                            osVer = 11.0F;
                            osNameVal = "Windows 11";
                            osVersionVal = "11.0";
                            if (s.indexOf(']') > 0) {
                                // Appends the bracketed version text, trimmed of the trailing line
                                // break, to the OS name, for example "Windows 11 [Version
                                // 10.0.22631.2861]".
                                osNameVal += ' ' + s.substring(x).trim();
                            }
                            isWin11Found = true;
                        }
                    }
                }
                if (!isWin11Found) {
                    System.err.println(cmd + s);
                }
            } catch (Throwable t) {
                System.err.println(cmd + t);
            }

            if (!isWin11Found) {
                try {
                    // Keeps only major.minor from os.version before parsing. For example,
                    // "6.1.7601" becomes "6.1", which sets isWin7. "10.0" parses directly to 10.
                    // An unparsable value leaves osVer at 0.
                    String s = osVersionVal;
                    int dot1 = s.indexOf('.');
                    if (dot1 > 0) {
                        int dot2 = s.indexOf('.', dot1 + 1);
                        if (dot2 > 0) {
                            s = s.substring(0, dot2);
                        }
                    }
                    osVer = Float.parseFloat(s);
                } catch (Throwable ignored) {
                }
            }
        }

        isWin7 = osVer >= 6.1F;
        isWin8 = osVer >= 6.2F;
        isWin10 = osVer >= 10.0F;
        isWin11 = osVer >= 11.0F;
        isWin12 = osVer > 11.0F;

        osName = osNameVal;
        osVersion = osVersionVal;

        Map<Object, Object> hints = null;

        boolean scalingEnabled = false;
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // True screen resolution, e.g. 96 with 100% scaling.
            defaultScreenResolution = toolkit.getScreenResolution();

            // Trust our disable fix if set by property.
            scalingEnabled = defaultScreenResolution != 96 && !disableFix;
            Object obj = toolkit.getDesktopProperty("awt.font.desktophints");
            if (obj instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) obj;
                if (!map.isEmpty()) {
                    // The toolkit's map is copied so the extra hints added below do not alter the
                    // toolkit's own desktop property.
                    hints = new HashMap<>(map);
                    if (scalingEnabled) {
                        hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    }
                    // Check for any antialiasing mention containing 'text'.
                    for (Iterator<?> it = hints.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
                        String s = (e.getKey().toString() + e.getValue()).toLowerCase();
                        if (s.contains("antialias") && s.contains("text")) {
                            hasDefaultAntialiasingRenderingHints = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (HeadlessException ignore) {
        }
        defaultDesktopRenderingHints = hints;
        isJavaScalingEnabled = scalingEnabled;

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The labelled block lets the character test skip a font entirely. A font failing any
        // printable ASCII character is never added, so hasFont falls back along the chain in
        // createWindow.
        for (Font font : env.getAllFonts()) {
            nameLoop:
            {
                for (char c = '!'; c < 127; c++) {
                    if (!font.canDisplay(c)) {
                        break nameLoop;
                    }
                }
                // Add only fully ASCII-printing fonts.
                fonts.add(font.getFamily());
                fonts.add(font.getFontName());
                fonts.add(font.getName());
            }
        }
    }

    /**
     * Assembles a diagnostic report from the values the static initializer computed. Default
     * scaling is the resolution divided by 0.96. For example, 96 dpi gives 100% and 144 dpi gives
     * 150%.
     */
    private static String onAWTInit() {
        StringBuilder sb = new StringBuilder("\n-------------------")
                .append("\nOS name           = ").append(osName)
                .append("\nOS version        = ").append(osVersion)
                .append("\n64-bit VM         = ").append(is64bit)
                .append("\nJava vendor       = ").append(javaVendor)
                .append("\nJava name         = ").append(javaName)
                .append("\nJava version      = ").append(javaVersion)
                .append("\nMajor version     = ").append(javaVer)
                .append("\nJava 2D UI scale  = ");
        if (java2D_UIScale > 0) {
            sb.append(java2D_UIScale);
        } else {
            sb.append("n/a");
        }
        sb.append("\nScaling enabled   = ").append(isJavaScalingEnabled)
        .append("\nScreen resolution = ").append(defaultScreenResolution)
        .append("\nDefault scaling   = ").append((int) (defaultScreenResolution / 0.96D)).append('%')
        .append("\nAntialiased text  = ").append(hasDefaultAntialiasingRenderingHints)
        .append("\n\nRendering hints:");
        if (defaultDesktopRenderingHints == null) {
            sb.append(" none");
        } else {
            for (Iterator<?> it = defaultDesktopRenderingHints.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
                sb.append("\n  ").append(entry.getKey()).append(" = ").append(entry.getValue());
            }
        }

        sb.append("\n-------------------\n");
        return sb.toString();
    }

    private static final String APPLICATIONPROPERTIESFILE = "applications.pkg";
    private static final String LOCALPROPERTIESFILE = "client.pkg";

    /**
     * Searched in this order under java.home/bin; the first file that exists is used. The Windows
     * executables come first, then "jre" before "java". If none is found, runProcess uses the bare
     * name "java".
     */
    private static final String[] javaPgms = {
        "jre.exe", "jrew.exe",  // 0-1
        "java.exe", "javaw.exe",  // 2-3
        "jre", "java" // 4-5
    };

    /**
     * A flat array of status code and reason text pairs. getWWWRC scans it two entries at a time,
     * so the pairs must stay adjacent and in code/text order.
     */
    private static final Object[] wwwRC = {
        301, "Moved Permanently",
        303, "See Other",
        304, "Not Modified",
        305, "Use Proxy",
        307, "Temporary Redirect",
        401, "Unauthorized",
        402, "Payment Required",
        403, "Forbidden",
        404, "Not Found",
        406, "Not Acceptable",
        407, "Proxy Authentication Required",
        410, "Gone",
        500, "Internal Server Error",
        503, "Service Unavailable"
    };

    /**
     * Set in main before use. httpString seeds userUrl. sslClass is appended to the restart class
     * name and to the redirection key. sslClass2 is appended to message text. Both suffixes are
     * empty in this entry point.
     */
    static String httpString;
    static String sslClass, sslClass2;
    static String prgmName;

    final static Color standardBackgroundColor = SystemColor.control;

    /**
     * Both are set in createWindow and then read by every dialog and NLabel. They must be
     * initialised before any messageBox or getAuth call builds components.
     */
    private static float scale;
    private static Font scaledFont;

    private Frame frame;
    private Image defaultIcon;
    // Holds the Cancel and OK buttons.
    private Panel buttonPanel;
    // Progress bar panel while downloading.
    private Panel barPanel;
    private Button cancelBut;
    /**
     * Set by the Cancel button, Esc and window closing, and polled by every wait loop.
     * processDialog clears it on entry and again after a cancelled dialog. As a result, closing a
     * message box does not by itself end the run.
     */
    private boolean doCancel;

    /**
     * Holds "", "APP_SELECTED" or "SERVER_ENTERED", telling keyPressed which pending prompt the
     * Enter key confirms.
     */
    private String okAction = "";

    /**
     * Cleared only when -a arguments include an "app:" entry and the start class is the Phantom
     * client. getStartApplication can then skip the application list.
     */
    private boolean doDisplayAppList = true;
    private final List msgList = new List(8);
    /**
     * Gates storeLocalPackageFile. It is set whenever the local file list, fileServer or
     * redirection changes, and cleared only after a successful write.
     */
    private boolean isLocalPackageModified;
    private Properties packageDefinition;
    private Properties localPackageDefinition;
    /**
     * Both tables map a relative file name to {size, timestamp}. findOutDifference compares them
     * entry by entry.
     */
    private Hashtable<String, long[]> serverFileObjects = new Hashtable();
    private Hashtable<String, long[]> clientFileObjects = new Hashtable();

    /**
     * Candidate server base URLs from the fileServer value. The list only grows, and
     * loadPackageFile walks it with a remembered index.
     */
    private ArrayList<String> urls = new ArrayList<>();
    private String userUrl;
    /**
     * The server string as typed by the user or read from fileServer, before splitting.
     * storeLocalPackageFile prefers it when writing fileServer back.
     */
    private String userUrlNoTouch;
    
    /**
     * URL of the remote client.pkg currently in use. It is null until a server answers, and it is
     * reset to null on redirection or before prompting the user.
     */
    URL baseUrl;
    private String promptedServerName;
    private String serverName;
    private String protocol;
    private int serverPort;
    private boolean servEntered;
    private boolean appSelected;
    
    private ArrayList<String> filesToUpdate = new ArrayList<>();
    private ArrayList<String> filesToDelete = new ArrayList<>();

    private long totalSize;
    private boolean starterClassUpdated;
    
    private String startClass;
    private String classPath;
    private String[] startArgs;
    /**
     * Starts at -1, so the first setProgress(0) counts as a change and draws the bar.
     */
    private int progress = -1;
    private int textWidth = -1;
    /**
     * Set when a downloaded starter class differs in size from its package entry. checkPackageFile
     * then waits for the user to cancel, which ends the run with code 1.
     */
    private boolean isWrongStarterClassSize;
    
    se.zenmelia.phantom.auth.Auth auth;

    private String proxyHost;
    private String proxyPort;
    private String clientJVMParams;
    private String requiredJavaVersion;
    /**
     * Dialog result: -2 while waiting, -1 after cancel or close, otherwise the index of the
     * pressed button.
     */
    private int msgButton;

    /**
     * runProgram always ends in System.exit, so nothing after it in main would run.
     */
    public static void main(String[] args) {
        displayVersion("");
        httpString = "http://";
        sslClass = sslClass2 = "";
        new ZendaTecStarter().runProgram(args);
    }

    /**
     * The underline repeats '-' once per character of the plain-text title, so it matches the
     * title's width in monospaced console output.
     */
    static void displayVersion(String extMode) {
        prgmName = "ZendaTec\u00ae Starter" + extMode + VERSION;
        final String txt = "ZendaTec(R) Starter" + extMode + VERSION;
        final int LEN = txt.length();
        final StringBuilder sb = new StringBuilder(LEN);
        for (int j = LEN; --j >= 0; ) {
            sb.append('-');
        }
        System.out.println("\n" + txt + '\n' + sb + COPYRIGHT);
        onAWTInit();
    }

    /**
     * Repeats finalization plus GC while free memory keeps growing, and stops at the first round
     * that frees nothing more.
     */
    private static void fullGC() {
        // Save some intermediate extra memory
        Runtime rt = Runtime.getRuntime();
        for (long l = rt.freeMemory(); ; ) {
            long l2 = l;
            rt.runFinalization();
            rt.gc();
            l = rt.freeMemory();
            if (l <= l2) {
                break;
            }
        }
    }

    /**
     * Parses the options, then runs the package update and launch. The process exit code is 0 only
     * when the client started and ended normally.
     */
    void runProgram(String[] args) {
        auth = new Auth(this);
        // With redirects disabled, a 3xx reply reaches openStream as its own status code. It is
        // then reported as an IOException such as "Moved Permanently" instead of being followed.
        HttpURLConnection.setFollowRedirects(false);
        URLConnection.setDefaultAllowUserInteraction(true);
        userUrl = httpString;
        createWindow();

        int argCount = args.length;
        for (int c = 0; c < argCount; c++) {
            String arg = args[c];
            // Empty arguments are skipped.
            if (arg.length() == 0)
                ;
            else if (arg.charAt(0) == '-' || arg.charAt(0) == '/') {
                arg = arg.substring(1).toUpperCase();
                if (arg.startsWith("X")) {
                    // Any option beginning with X passes the rest of the original argument, after
                    // its two-character prefix and with case preserved, to Auth. saveParameters
                    // produces exactly this form for child processes.
                    auth.initParams(args[c].substring(2));
                } else if (arg.equals("CP")) {
                    // An option missing its value prints the syntax and stops parsing, but the
                    // update still runs with whatever was parsed.
                    if (++c == argCount) {
                        displaySyntax();
                        break;
                    }
                    addMessage("Classpath: " + (classPath = args[c]));
                } else if (arg.equals("C")) {
                    if (++c == argCount) {
                        displaySyntax();
                        break;
                    }
                    addMessage("Start class: " + (startClass = args[c]));
                } else if (arg.equals("J")) {
                    if (++c == argCount) {
                        displaySyntax();
                        break;
                    }
                    addMessage("JVM parameters: " + (clientJVMParams = args[c]));
                } else if (arg.equals("A")) {
                    if (++c == argCount) {
                        displaySyntax();
                        break;
                    }
                    addMessage("Program arguments:");
                    startArgs = new String[argCount - c];
                    int h = 0;
                    for (int c2 = 0; c < argCount; c++, c2++) {
                        addMessage(" > " + (startArgs[c2] = args[c]));
                        if (args[c].toLowerCase().startsWith("app:"))
                            h = 1;
                    }
                    // startClass is read at this point, so the list is suppressed only when -c
                    // comes before -a. Example: "-c se.zenmelia.phantom.client.Phantom -a app:x"
                    // sets doDisplayAppList to false.
                    if ("se.zenmelia.phantom.client.Phantom".equals(startClass) && h != 0) {
                        doDisplayAppList = false;
                    }
                    break;
                }
            } else if (c != 0) {
                displaySyntax();
                break;
            }
        }

        int rc;
        if (!initSSL()) {
            rc = 1;
        } else {
            rc = checkPackageFile(args);
        }
        System.exit(rc);
    }

    /**
     * Always succeeds here. When it returns false, runProgram exits with code 1 without touching
     * the package files.
     */
    boolean initSSL() {
        return true;
    }

    private void createWindow() {
        frame = new Frame(prgmName);
        frame.setLayout(new BorderLayout());
        frame.setBackground(standardBackgroundColor);
        // Uses the first installed font of the chain. "sans-serif" is the logical fallback when
        // none of the named fonts passed the ASCII test.
        String fontName = hasFont("Segoe UI") ? "Segoe UI" : hasFont("Arial") ? "Arial" :
                          hasFont("Helvetica") ? "Helvetica" : "sans-serif";
        // Example: 120 dpi with scaling enabled gives a scale of 1.25, a 15-point font and a 625
        // by 500 window. Without scaling, everything uses factor 1.
        scale = isJavaScalingEnabled ? (defaultScreenResolution / 96.0F) : 1.0F;
        scaledFont = new Font(fontName, Font.PLAIN, Math.round(12.0F * scale));
        frame.setFont(scaledFont);
        try {
            // The icon is looked up by file name in the working directory. Any failure just leaves
            // the default icon.
            defaultIcon = java.awt.Toolkit.getDefaultToolkit().getImage("ZendaTecStarter.gif");
            if (defaultIcon != null) {
                frame.setIconImage(defaultIcon);
            }
        } catch (Throwable ignored) {
        }

        Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        int width = Math.round(500.0F * scale);
        int height = Math.round(400.0F * scale);
        frame.setBounds((screenSize.width - width) / 2, (screenSize.height - height) / 2, width, height);
        cancelBut = new Button("   Cancel   ");
        cancelBut.addActionListener(this);
        cancelBut.addKeyListener(this);
        cancelBut.setFont(scaledFont);

        buttonPanel = new Panel();
        buttonPanel.setBackground(standardBackgroundColor);
        buttonPanel.setFont(scaledFont);
        buttonPanel.add(cancelBut);

        Panel nbp = new Panel(new BorderLayout());
        nbp.setFont(scaledFont);
        Label nb = new Label("Starter messages:");
        nb.setFont(scaledFont);
        nbp.add("North", nb);
        nbp.setBackground(standardBackgroundColor);

        msgList.setFont(scaledFont);
        msgList.addKeyListener(this);
        nbp.add("Center", msgList);
        frame.add("North", nbp);

        frame.add("South", buttonPanel);
        frame.addWindowListener(this);

        // Shown on the event thread. The window is kept always-on-top for 300 ms so it comes in
        // front of other windows, then released.
        EventQueue.invokeLater(() -> {
            frame.setVisible(true);
            frame.toFront();
            refreshFrame();
            try {
                frame.setAlwaysOnTop(true);
                Thread.sleep(300L);
                frame.setAlwaysOnTop(false);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Runs the pipeline: read the local list, load the remote package, size memory, build both
     * file tables, diff, download, delete, and pick the application. Each step needs the previous
     * one's success. Most steps also stop on cancel, but storeLocalPackageFile runs after a cancel
     * too, so entries recorded before the cancel are persisted.
     */
    private int checkPackageFile(String[] args) {
        boolean ok = loadLocalPackageFile();

        if (ok) {
            ok = storeLocalPackageFile();
        }

        if (ok && !doCancel) {
            ok = loadPackageFile();
        }

        if (ok && !doCancel) {
            ok = getMemory();
        }

        if (ok && !doCancel) {
            ok = createFileObjects(localPackageDefinition, clientFileObjects, true);
        }
        if (ok && !doCancel) {
            ok = createFileObjects(packageDefinition, serverFileObjects, false);
        }

        if (ok && !doCancel) {
            ok = findOutDifference();
        }

        if (ok) {
            ok = storeLocalPackageFile();
        }

        if (ok && !doCancel) {
            ok = fetchFiles();
        }

        if (ok) {
            ok = storeLocalPackageFile();
        }

        if (ok && !doCancel) {
            ok = deleteFiles();
        }

        if (ok) {
            ok = storeLocalPackageFile();
        }

        if (doCancel && ok) {
            addMessage("ZendaTec Starter" + sslClass2 + " operation was cancelled by user");
        }

        // Selection is skipped when starter classes changed (the starter restarts instead), or
        // when the list is suppressed and a class path is already known.
        if (ok && !doCancel && !starterClassUpdated && (doDisplayAppList || classPath == null)) {
            ok = getStartApplication();
        }

        // On failure the window stays up until the user cancels or closes it, so the message list
        // remains readable. The method then returns 1.
        if (!ok) {
            while (!doCancel) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }
            return 1;
        }

        // doCancel is reset so the size warning stays visible until the user cancels. Since
        // doCancel is then true, neither the restart nor startClient runs, and the method returns
        // 1.
        if (isWrongStarterClassSize) {
            doCancel = false;
            while (!doCancel) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }
        }
        closeFrame();

        // Relaunches the starter class itself with the original arguments plus the auth
        // parameters. A null class path means only the current java.class.path is used.
        if (!doCancel && starterClassUpdated) {
            System.out.println("The ZendaTec Starter class(es) were updated, restarting...");
            String[] args2 = addStarterArguments(args);
            ok = runProcess(null, "ZendaTecStarter" + sslClass, args2, null);
        }

        if (ok && !doCancel && !starterClassUpdated) {
            startClient();
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * A readable client.pkg is loaded as is. If opening fails, a new file containing only
     * file.count=0 is written and the definition is marked modified. A file that opens but cannot
     * be parsed, or a failed write, returns false.
     */
    private boolean loadLocalPackageFile() {
        addMessage("Loading local package file client.pkg");
        localPackageDefinition = new Properties();
        File f = new File(LOCALPROPERTIESFILE);

        try {
            try (FileInputStream fis = new FileInputStream(f)) {
                addMessage("Using local package file " + LOCALPROPERTIESFILE);
                try {
                    localPackageDefinition.load(fis);
                } catch (Exception e) {
                    messageBox("Error reading the client package file: " + e);
                    return false;
                }
            }
        } catch (Exception e) {
            isLocalPackageModified = true;
            addMessage("Creating local package file client.pkg.");

            try {
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
                    localPackageDefinition.put("file.count", "0");
                    localPackageDefinition.store(bos, "This is the ZendaTec Starter" + sslClass2 + " Package Definition file.");
                }
            } catch (Exception ex) {
                messageBox("Error writing the client package file: " + ex);
                return false;
            }
        }

        return true;
    }

    private boolean getMemory() {
        // Applies only when no JVM parameters were given and the vendor name starts with "sun". A
        // local "memory" entry overrides the server's value.
        if (clientJVMParams == null && System.getProperty("java.vendor").toLowerCase().startsWith("sun")) {
            String memSpec = localPackageDefinition.getProperty("memory");
            if (memSpec == null) {
                memSpec = packageDefinition.getProperty("memory");
            }

            if (memSpec != null) {
                try {
                    // Example: memory=512 becomes "-Xmx512m". Values under 8, or text that is not
                    // a number, fail the pipeline.
                    int megs = Integer.parseInt(memSpec);
                    if (megs < 8) {
                        addMessage("Memory specification error (" + megs + " is too low value, minimum is 8)");
                        return false;
                    }

                    clientJVMParams = "-Xmx" + megs + "m";
                    addMessage("Using " + megs + " MB memory for the client");
                } catch (Exception e) {
                    addMessage("Memory specification error (" + memSpec + ")");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Rewrites client.pkg from the current state. It does nothing while nothing changed or before
     * any server was reached.
     */
    private boolean storeLocalPackageFile() {
        if (!isLocalPackageModified) {
            return true;
        } else if (baseUrl == null) {
            return true;
        } else {
            Properties newLocalPackageDefinition = new Properties();
            String fileStr;
            if (userUrlNoTouch != null) {
                fileStr = userUrlNoTouch;
            } else if (promptedServerName != null) {
                fileStr = promptedServerName;
            } else {
                fileStr = baseUrl.toExternalForm();
                int idx = fileStr.lastIndexOf(47);
                if (idx >= 0) {
                    fileStr = fileStr.substring(0, idx);
                }
            }

            addMessage("Writing new local package definition file (file server '" + fileStr + "')");
            newLocalPackageDefinition.put("fileServer", fileStr);
            userUrl = fileStr;
            newLocalPackageDefinition.put("file.count", Integer.toString(clientFileObjects.size()));
            int i = 1;

            // Entries are renumbered from 1 in the table's iteration order. They use the
            // "size,timestamp,name" form that addFileObject parses back, so the numbering can
            // change between runs.
            for (Map.Entry<String, long[]> entry : clientFileObjects.entrySet()) {
                long[] val = entry.getValue();
                newLocalPackageDefinition.put("file." + i++, val[0] + "," + val[1] + "," + entry.getKey());
            }

            if (localPackageDefinition != null) {
                Enumeration<?> propertyNames = localPackageDefinition.keys();

                while (propertyNames.hasMoreElements()) {
                    String propertyName = (String) propertyNames.nextElement();
                    // Any other local settings, such as memory, are carried over. Old fileServer
                    // and file.* keys (including file.count) are dropped because they were just
                    // rewritten.
                    if (!propertyName.equals("fileServer") && !propertyName.startsWith("file.") && !propertyName.startsWith("#")) {
                        String val = localPackageDefinition.getProperty(propertyName);
                        if (val != null) {
                            newLocalPackageDefinition.put(propertyName, val);
                        }
                    }
                }
            }

            try {
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(LOCALPROPERTIESFILE))) {
                    newLocalPackageDefinition.store(bos, "This is the ZendaTec Starter" + sslClass2 + " Package Definition file.");
                    isLocalPackageModified = false;
                }
                return true;
            } catch (Exception e) {
                messageBox("Error creating the package file: " + e);
                return false;
            }
        }
    }

    /**
     * Removes files that are listed locally but no longer offered by the server. A file already
     * gone counts as deleted. Any existing file that cannot be deleted aborts with a message, and
     * the stored list keeps it.
     */
    private boolean deleteFiles() {
        if (!filesToDelete.isEmpty()) {
            addMessage("Deleting files.");

            for (String path : filesToDelete) {
                try {
                    addMessage("Deleting " + path);
                    File f = new File(path);
                    if (f.exists() && !f.delete()) {
                        messageBox("Unable to delete file " + path);
                        return false;
                    }

                    clientFileObjects.remove(path);
                    isLocalPackageModified = true;
                } catch (Exception e) {
                    messageBox("Unable to delete files: " + e);
                    return false;
                }
            }
        }

        return true;
    }

    private boolean getStartApplication() {
        if (startClass == null) {
            startClass = packageDefinition.getProperty("programClassName");
        }

        if (classPath == null) {
            classPath = packageDefinition.getProperty("classPath");
        }

        // Runs before the check so that program arguments from the server package are in place
        // even when applications.pkg is not read.
        buildStartArgs();
        if (startClass == null || startClass.length() <= 0 || classPath == null || classPath.length() <= 0) {
            try {
                URL appURL = new URL(baseUrl, APPLICATIONPROPERTIESFILE);
                Properties apps = new Properties();

                try (BufferedInputStream bis = new BufferedInputStream(openStream(appURL))) {
                    apps.load(bis);
                }

                if (startClass == null || startClass.length() <= 0) {
                    startClass = apps.getProperty("programClassName");
                    if (startClass == null || startClass.length() <= 0) {
                        messageBox("No start class definition found in " + appURL);
                        return false;
                    }
                }

                if (classPath == null || classPath.length() <= 0) {
                    classPath = apps.getProperty("classPath");
                }

                // With the list suppressed and both values known, nothing else is read and the
                // method falls through to return true.
                if (!doDisplayAppList && startClass != null && startClass.length() > 0 && classPath != null && classPath.length() > 0) {
                    // ... Do nothing.
                } else {
                    String appStr = apps.getProperty("apps");
                    if (appStr == null) {
                        messageBox("No applications found in 'apps' in " + appURL);
                        return false;
                    }

                    // Application IDs may be separated by commas, spaces or both. Each ID needs a
                    // non-empty ".text" entry; startClass, jvmParams and javaVersion are optional
                    // per application.
                    StringTokenizer tz = new StringTokenizer(appStr, ", ");
                    int cnt = tz.countTokens();
                    if (cnt == 0) {
                        messageBox("No applications specified in 'apps' in " + appURL);
                        return false;
                    }

                    String[] text = new String[cnt];
                    String[] id = new String[cnt];
                    String[] startClas = new String[cnt];
                    String[] jVMPrms = new String[cnt];
                    String[] jVers = new String[cnt];

                    for (int c = 0; c < cnt; c++) {
                        String name = tz.nextToken();
                        text[c] = apps.getProperty(name + ".text");
                        if (text[c] == null || text[c].length() == 0) {
                            messageBox("Application ID " + name + " has no text!");
                            return false;
                        }

                        id[c] = name;
                        startClas[c] = apps.getProperty(name + ".startClass");
                        jVMPrms[c] = apps.getProperty(name + ".jvmParams");
                        jVers[c] = apps.getProperty(name + ".javaVersion");
                    }

                    int appId = 0;
                    // A single application is taken without showing the list.
                    if (cnt == 1) {
                        appSelected = true;
                    } else {
                        Panel abp = new Panel();
                        abp.setLayout(new BorderLayout());
                        abp.setBackground(standardBackgroundColor);
                        abp.setFont(scaledFont);
                        Label l = new Label("Select application to run and press OK.", Label.CENTER);
                        l.setFont(scaledFont);
                        l.setBackground(standardBackgroundColor);
                        abp.add("North", l);

                        // Between 4 and 10 visible rows. The OK button is placed before Cancel,
                        // and both Enter and a double-click also confirm.
                        List appList = new List(Math.max(4, Math.min(cnt, 10)));
                        appList.setFont(scaledFont);
                        for (int i = 0; i < cnt; i++) {
                            appList.add(text[i]);
                        }

                        if (cnt > 0) {
                            appList.select(0);
                        }
                        appList.addKeyListener(this);
                        appList.addMouseListener(this);
                        abp.add("Center", appList);
                        frame.add("Center", abp);

                        Button okButT = new Button("    OK    ");
                        okButT.setFont(scaledFont);
                        okAction = "APP_SELECTED";
                        okButT.setActionCommand(okAction);
                        okButT.addActionListener(this);
                        okButT.addKeyListener(this);
                        buttonPanel.add(okButT, 0);

                        refreshFrame();
                        appList.requestFocus();

                        while (!doCancel && !appSelected) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        frame.remove(abp);

                        abp.remove(l);
                        l = null;
                        appList.removeKeyListener(this);
                        okAction = "";
                        buttonPanel.remove(okButT);
                        okButT.removeActionListener(this);
                        okButT.removeKeyListener(this);
                        okButT = null;
                        // The selection is read only after the loop ends. No selection gives -1,
                        // which is treated as a cancel.
                        appId = appList.getSelectedIndex();
                        abp.remove(appList);
                    }

                    if (appId < 0) {
                        doCancel = true;
                    }

                    if (doCancel) {
                        return true;
                    }

                    String appText = text[appId];
                    requiredJavaVersion = jVers[appId];
                    String appStartClas = startClas[appId];
                    if (appStartClas != null && !appStartClas.isEmpty()) {
                        startClass = appStartClas;
                    }

                    String appJvmPrms = jVMPrms[appId];
                    if (appJvmPrms != null && !appJvmPrms.isEmpty()) {
                        clientJVMParams = appJvmPrms;
                    }

                    String aid = id[appId];
                    int vargsLen = 0;

                    String arg;
                    // Reads ID.pgmarg.1, .2 and so on, up to the first missing or empty entry. For
                    // example, entries 1, 2 and 4 yield just the first two. The chosen
                    // application's arguments replace any from -a.
                    for (int i = 1; (arg = apps.getProperty(aid + ".pgmarg." + i)) != null && arg.length() != 0; ++i) {
                        ++vargsLen;
                    }

                    String[] argsOut = new String[vargsLen];

                    for (int i = 0; i < vargsLen; i++) {
                        argsOut[i] = apps.getProperty(aid + ".pgmarg." + (i + 1));
                    }

                    startArgs = argsOut;
                    if (requiredJavaVersion != null && !requiredJavaVersion.isEmpty()) {
                        String jvmVersResult = System.getProperty("java.version");
                        try {
                            // The check is delegated to JavaVersion using the running VM's
                            // java.version. A mismatch, or a version string JavaVersion cannot
                            // parse, stops the run with a dialog.
                            if (!new JavaVersion(requiredJavaVersion).matches(jvmVersResult)) {
                                String err = "The selected application \"" + appText + "\" requires the current Java version \"" +
                                        jvmVersResult + "\" to match any of the required version(s) \"" + requiredJavaVersion + "\" to run.";
                                addMessage(err);
                                messageBox("Java version", err);
                                return false;
                            }
                        } catch (Exception e) {
                            String err = "Error parsing the Java version " + requiredJavaVersion + ": " + e.getMessage() +
                                    ".\n\nPress OK to exit.";
                            addMessage(err);
                            messageBox("Java version", err);
                            return false;
                        }
                    }

                    return true;
                }
            } catch (IOException e) {
                addMessage("No applications: Loading applications.pkg: " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * Both give the same result here: saveParameters prepends the auth parameters.
     */
    String[] addClientArguments(String[] args) {
        return saveParameters(args);
    }

    String[] addStarterArguments(String[] args) {
        return saveParameters(args);
    }

    private boolean startClient() {
        addMessage("Starting the client...");
        if (startClass == null || startClass.length() <= 0) {
            messageBox("No starting class specified in the package file.");
            return false;
        } else {
            addMessage("Start class: " + startClass);
            if (classPath == null || classPath.length() <= 0) {
                messageBox("No class path specified in the package file.");
                return false;
            } else {
                addMessage("Class path: " + classPath);
                // Nothing after this point reads the package state. Dropping these references lets
                // fullGC reclaim them before the child JVM is started.
                packageDefinition = null;
                localPackageDefinition = null;
                serverFileObjects = null;
                clientFileObjects = null;
                baseUrl = null;
                filesToUpdate = null;
                filesToDelete = null;

                startArgs = addClientArguments(startArgs);
                // Placeholder and replacement pairs. Matching is on the uppercased argument, so
                // case does not matter, and only the first occurrence per placeholder is replaced.
                // Example: "host=@**servername@:@**serverport@" becomes "host=srv:443". A missing
                // proxy yields an empty string.
                String[] sub = {
                        "@**SERVERNAME@", serverName,
                        "@**SERVERPORT@", Integer.toString(serverPort),
                        "@**PROXY@", proxyHost == null ? "" : proxyHost + ':' + proxyPort,
                        "@**PROTOCOL@", protocol
                    };

                for (int i = 0; i < startArgs.length; i++) {
                    for (int k = 0; k < sub.length; k += 2) {
                        String repl = sub[k];
                        String with = sub[k + 1];
                        String t = startArgs[i];
                        int idx = t.toUpperCase().indexOf(repl);
                        if (idx >= 0) {
                            startArgs[i] = t.substring(0, idx) + with + t.substring(idx + repl.length());
                        }
                    }
                }

                fullGC();
                return runProcess(classPath, startClass, startArgs, clientJVMParams);
            }
        }
    }

    /**
     * Used only when -a gave no arguments. Reads pgmarg.1 upward from the server package, up to
     * the first missing or empty entry.
     */
    private void buildStartArgs() {
        String[] args = startArgs;
        if (args == null) {
            int cnt = 0;

            String arg;
            for (int c = 1; (arg = packageDefinition.getProperty("pgmarg." + c)) != null && arg.length() != 0; ++c) {
                ++cnt;
            }

            args = new String[cnt];

            for (int i = 0; i < cnt; i++) {
                args[i] = packageDefinition.getProperty("pgmarg." + (i + 1));
            }
        }
        startArgs = args;
    }

    /**
     * Loops until a package loads or the user cancels, so it only ever returns true. Candidate
     * servers come from fileServer. Because urls only grows and lastServerIdx remembers the last
     * slot tried, each pass tries only servers added since the previous pass. A redirection
     * rewrites the current slot and retries it. When nothing loads, the user is asked for a new
     * address.
     */
    private boolean loadPackageFile() {
        int lastServerIdx = -1;

        while (true) {
            boolean cont = false;
            if (baseUrl != null) {
                try {
                    if (startLoadingRemotePackageFile(0, 0)) {
                        saveNewUserURL();
                        if (checkForRedirection()) {
                            cont = true;
                        }
                    }
                } catch (Exception e) {
                    messageBox("Error loading package file: " + e);
                }
            } else {
                // userUrlNoTouch and promptedServerName keep the first value seen, so
                // storeLocalPackageFile writes back the text as given and not a single split-out
                // server.
                String fileStr = localPackageDefinition.getProperty("fileServer");
                if (userUrlNoTouch == null) {
                    userUrlNoTouch = fileStr;
                }

                if (fileStr != null && !fileStr.isEmpty()) {
                    checkForMultipleServers(fileStr);
                    if (promptedServerName == null) {
                        promptedServerName = fileStr;
                    }

                    int size = urls.size();

                    for (int idx = lastServerIdx + 1; idx < size; idx++) {
                        lastServerIdx = idx;
                        userUrl = urls.get(idx);
                        // A trailing slash is removed so that appending "/client.pkg" never
                        // produces a double slash.
                        if (userUrl.endsWith("/")) {
                            userUrl = userUrl.substring(0, userUrl.length() - 1);
                        }

                        String urlStr = userUrl + '/' + LOCALPROPERTIESFILE;
                        try {
                            baseUrl = new URL(urlStr);
                            if (startLoadingRemotePackageFile(idx, size)) {
                                saveNewUserURL();
                                if (checkForRedirection()) {
                                    cont = true;
                                    String newFileStr = localPackageDefinition.getProperty("fileServer");
                                    urls.set(idx, newFileStr);
                                    // Setting the index back by one makes the for loop of the next
                                    // pass start at this same slot, now holding the redirected
                                    // address.
                                    lastServerIdx = idx - 1;
                                    break;
                                }
                                return true;
                            }
                        } catch (Exception e) {
                            if (idx < size - 1) {
                                addMessage("Error loading package file from " + urlStr + ", trying next server.");
                            } else {
                                messageBox("Error loading package file: " + e);
                            }
                        }
                    }
                }
            }

            if (!cont) {
                askUserForFileServerAddress();
                if (doCancel) {
                    return true;
                }
            }
        }
    }

    private String checkForProxyServer(String servers) {
        String res = servers;
        if (!servers.toLowerCase().startsWith("proxy:")) {
            return servers;
        }
        int bidx = servers.indexOf(' ');
        if (bidx < 0) {
            return servers;
        }
        String proxy = servers.substring("proxy:".length(), bidx);
        int cidx = proxy.indexOf(':');
        if (cidx <= 0 || cidx == proxy.length() - 1) {
            return servers;
        }
        proxyHost = proxy.substring(0, cidx);
        proxyPort = proxy.substring(cidx + 1);
        Properties p = System.getProperties();
        p.put("http.proxyHost", proxyHost);
        p.put("http.proxyPort", proxyPort);
        p.put("https.proxyHost", proxyHost);
        p.put("https.proxyPort", proxyPort);
        res = servers.substring(bidx + 1).trim();
        return res;
    }

    private void checkForMultipleServers(String servers) {
        String thisServer = checkForProxyServer(servers);
        StringTokenizer st = new StringTokenizer(thisServer, ",");
        String prot = null;

        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            int idx = t.indexOf("://");
            if (prot == null && idx >= 0) {
                prot = t.substring(0, idx + 3);
            }

            if (prot != null && idx < 0) {
                t = prot + t;
            }

            urls.add(t);
        }
    }

    /**
     * Loads the package and records the host, port and scheme. A failure on a server that is not
     * the last in the list is only logged. The last one, or a call with size 0, shows a dialog.
     */
    private boolean startLoadingRemotePackageFile(int serverIdx, int size) {
        addMessage("Loading remote package file " + baseUrl);

        try {
            try (BufferedInputStream bis = new BufferedInputStream(openStream(baseUrl))) {
                packageDefinition = new Properties();
                packageDefinition.load(bis);
                saveServerInfo(baseUrl);
            }

            return true;
        } catch (Exception e) {
            if (serverIdx < size - 1) {
                addMessage("Error loading package file from " + baseUrl + ", trying next server.");
            } else {
                messageBox("Error loading package file: " + e);
            }

            return false;
        }
    }

    private void saveNewUserURL() {
        String baseurl = baseUrl.toExternalForm();
        int idx = baseurl.lastIndexOf(47);
        if (idx > 0 && baseurl.charAt(idx - 1) != '/') {
            userUrl = baseurl.substring(0, idx);
        }
    }

    private boolean checkForRedirection() {
        String redirect = packageDefinition.getProperty("redirection" + sslClass);
        if (redirect != null) {
            try {
                baseUrl = new URL(baseUrl, redirect);
                localPackageDefinition.put("fileServer", baseUrl.toExternalForm());
                addMessage("Redirection of package file to " + baseUrl);
                isLocalPackageModified = true;
                baseUrl = null;
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    private InputStream openStream(URL baseURL) throws IOException {
        URL curURL = baseURL;
        URLConnection connection = curURL.openConnection();
        // HTTPS through a proxy is authorised against a CONNECT request, and everything else
        // against GET. Any credentials Auth already has are sent up front.
        String method = proxyHost != null && curURL.getProtocol().equalsIgnoreCase("https") ? "CONNECT" : "GET";
        String authStr = auth.getAuthString(method, curURL, proxyHost);
        if (authStr != null) {
            // Check if Proxy is used
            if (proxyHost == null) {
                connection.setRequestProperty("Authorization", authStr);
            } else {
                connection.setRequestProperty("Proxy-Authorization", authStr);
            }
        }
        try {
            connection.connect();
        } catch (NullPointerException npe) {
            throw new FileNotFoundException("Host connection failed: " + curURL);
        }
        connectLoop:
        for (; ; ) {
            // Header field 0 is the status line, for example "HTTP/1.1 401 Unauthorized", whose
            // second token is the code. A null line (a non-HTTP URL) or an unparsable one ends the
            // loop and returns the stream.
            String code = connection.getHeaderField(0);
            if (code == null) {
                break;
            }
            StringTokenizer codeTz = new StringTokenizer(code, " ", false);
            int rc = -1;
            try {
                codeTz.nextToken();
                rc = Integer.parseInt(codeTz.nextToken());
            } catch (Exception e) {
                break;
            }
            switch (rc) {
                case 200: // Success
                    break connectLoop;
                case 407: // Proxy Authentication Required
                    if (curURL.getProtocol().equalsIgnoreCase("https")) {
                        break connectLoop;
                    }
                    // Auth builds a new answer for the challenge, possibly by calling back into
                    // getAuth. A null answer means no credentials, which aborts. The connection is
                    // reopened with the header, and reading its status line on the next pass makes
                    // it connect.
                    authStr = auth.getAuthString("GET", connection, proxyHost);
                    if (authStr == null) {
                        throw new IOException("Proxy Authentication failed");
                    }
                    disconnectURLConnection(connection);
                    connection = curURL.openConnection();
                    connection.setRequestProperty("Proxy-Authorization", authStr);
                    continue;
                case 401: // Unauthorized
                    authStr = auth.getAuthString("GET", connection, null);
                    if (authStr == null) {
                        throw new IOException("Authentication failed");
                    }
                    disconnectURLConnection(connection);
                    connection = curURL.openConnection();
                    connection.setRequestProperty("Authorization", authStr);
                    continue;
            }
            // Any other code disconnects and throws with the reason text. For example, 404 gives
            // "Not Found" and 418 gives "Response code: 418".
            disconnectURLConnection(connection);
            String s1 = getWWWRC(rc);
            if (s1 == null) {
                s1 = "Response code: " + rc;
            }
            throw new IOException("Server returned HTTP response: " + s1 + ", for URL: " + curURL.toExternalForm());
        }
        return connection.getInputStream();
    }

    private static String getWWWRC(int rc) {
        for (int i = 0; i < wwwRC.length; i += 2) {
            if (((Integer) wwwRC[i]).intValue() == rc) {
                return (String) wwwRC[i + 1];
            }
        }
        return null;
    }

    /**
     * Non-HTTP connections fail the cast, and that failure is ignored.
     */
    private void disconnectURLConnection(URLConnection connection) {
        try {
            ((HttpURLConnection) connection).disconnect();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prepends "-X" plus the auth parameters, for example ["-Xabc", "a1"]. This is the same form
     * runProgram parses and runProcess keeps off the console. Returns the input unchanged when
     * Auth has no parameters.
     */
    private String[] saveParameters(String[] args) {
        String params = auth.getParams();
        if (params != null) {
            int len = args.length;
            String[] newArgs = new String[len + 1];
            newArgs[0] = "-X" + params;
            System.arraycopy(args, 0, newArgs, 1, len);
            args = newArgs;
        }

        return args;
    }

    /**
     * Shows an editable URL field with an OK button placed before Cancel, and blocks the worker
     * thread until OK, Enter or a cancel. The field text is stored as fileServer even after a
     * cancel, and loadPackageFile then returns on doCancel.
     */
    private void askUserForFileServerAddress() {
        baseUrl = null;
        Panel p = new Panel(new BorderLayout());
        p.setBackground(standardBackgroundColor);
        Label l = new Label("Enter the URL where ZendaTec Starter" + sslClass2 + " can be found.", Label.CENTER);
        l.setBackground(standardBackgroundColor);
        p.add("North", l);
        String initurl = userUrlNoTouch == null ? userUrl : userUrlNoTouch;
        TextField tf = new TextField(initurl, 60);
        tf.addKeyListener(this);
        p.add("Center", tf);
        p.add("South", new Label(""));
        frame.add("Center", p);

        Button okBut = new Button("    OK    ");
        okAction = "SERVER_ENTERED";
        okBut.setActionCommand(okAction);
        okBut.addActionListener(this);
        okBut.addKeyListener(this);
        buttonPanel.add(okBut, 0);

        refreshFrame();
        tf.requestFocus();
        tf.setCaretPosition(0);
        if (initurl != null)
            tf.setCaretPosition(initurl.length());

        servEntered = false;

        while (!doCancel && !servEntered) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }

        String newUserURL = tf.getText();
        userUrlNoTouch = newUserURL;
        okAction = "";
        okBut.removeActionListener(this);
        buttonPanel.remove(okBut);
        okBut = null;
        frame.remove(p);
        refreshFrame();
        localPackageDefinition.remove("fileserver");
        localPackageDefinition.put("fileServer", newUserURL);
        isLocalPackageModified = true;
    }

    private void saveServerInfo(URL baseURL) {
        serverPort = baseURL.getPort();
        protocol = baseURL.getProtocol();
        serverName = baseURL.getHost();
        // When the URL has no explicit port, the scheme's default is used: http gives 80 and https
        // gives 443. Other schemes keep -1.
        if (serverPort < 0) {
            String s = baseURL.toString().toLowerCase();
            if (s.startsWith("http:")) {
                serverPort = 80;
            } else if (s.startsWith("https:")) {
                serverPort = 443;
            }
        }

        promptedServerName = null;
    }

    /**
     * A local file.count that is missing or invalid leaves the local table empty, so every server
     * file is downloaded. In the server package the same problem is fatal.
     */
    private boolean createFileObjects(Properties sourcePackageDefinition, Hashtable<String, long[]> targetFileObjects, boolean isLocal) {
        String resultStr = sourcePackageDefinition.getProperty("file.count", "");
        int fileCount = -1;

        try {
            fileCount = Integer.parseInt(resultStr);
        } catch (Exception ignored) {
        }

        if (fileCount < 0) {
            if (isLocal) {
                return true;
            } else {
                messageBox("Invalid entry \"file.count\" in the package file");
                return false;
            }
        } else {
            for (int i = 0; i < fileCount; i++) {
                if (!addFileObject("file." + (i + 1), sourcePackageDefinition, targetFileObjects, isLocal)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Each entry reads "size,timestamp,name". For example, "2048,5,lib/a.jar" maps lib/a.jar to
     * {2048, 5}. Local entries that are bad are dropped and the definition is marked modified, so
     * the rewritten file omits them. Server entries that are bad stop the run.
     */
    private boolean addFileObject(String key, Properties sourcePackageDefinition, Hashtable<String, long[]> targetFileObjects, boolean isLocal) {
        String fileStr = sourcePackageDefinition.getProperty(key);
        if (fileStr == null) {
            if (isLocal) {
                isLocalPackageModified = true;
                return true;
            } else {
                messageBox("Item '" + key + "' not found in the package definition.");
                return false;
            }
        } else {
            StringTokenizer tz = new StringTokenizer(fileStr, ",", false);
            if (tz.countTokens() != 3) {
                if (isLocal) {
                    isLocalPackageModified = true;
                    return true;
                } else {
                    messageBox("Item '" + key + "' has invalid format in the package definition (3 tokens required).");
                    return false;
                }
            } else {
                long size = 0L;
                long tstamp = 0L;
                long actualFileSize = 0L;
                String name = null;

                try {
                    size = Long.valueOf(tz.nextToken().trim());
                    tstamp = Long.valueOf(tz.nextToken().trim());
                    name = tz.nextToken().trim();
                    if (isLocal) {
                        // The recorded local size is replaced by the size on disk, which
                        // File.length reports as 0 for a missing file. A file that was deleted or
                        // changed locally therefore mismatches the server entry and is downloaded
                        // again.
                        actualFileSize = new File(name).length();
                        if (actualFileSize >= 0L) {
                            size = actualFileSize;
                        }
                    }
                } catch (Exception e) {
                    if (isLocal) {
                        isLocalPackageModified = true;
                        return true;
                    } else {
                        messageBox("Item '" + key + "' has invalid format in the package definition (invalid size or modification time).");
                        return false;
                    }
                }

                if (!isInWorkingDirectory(name)) {
                    if (isLocal) {
                        isLocalPackageModified = true;
                        return true;
                    } else {
                        messageBox("Item '" + key + "' has an invalid file name in the package definition.");
                        return false;
                    }
                }

                targetFileObjects.put(name, new long[]{size, tstamp});
                return true;
            }
        }
    }

    /**
     * Resolves against the working directory and collapses "..". For example, "lib/../x.jar"
     * passes, while "../x.jar", an absolute path elsewhere, and "" or "." (the directory itself)
     * fail. Paths the platform cannot parse also fail.
     */
    private static boolean isInWorkingDirectory(String name) {
        try {
            Path base = Paths.get("").toAbsolutePath().normalize();
            Path target = Paths.get(name).toAbsolutePath().normalize();
            return !target.equals(base) && target.startsWith(base);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean findOutDifference() {
        for (Map.Entry<String, long[]> entry : serverFileObjects.entrySet()) {
            String fileNm = entry.getKey();
            long[] val = entry.getValue();
            long[] lVal = clientFileObjects.get(fileNm);
            // A server file is queued when it is absent locally or differs in size or timestamp.
            // Its server size is added to totalSize, which is the denominator for download
            // progress.
            if (lVal == null || lVal[0] != val[0] || lVal[1] != val[1]) {
                filesToUpdate.add(fileNm);
                totalSize += val[0];
                if (isStarterClass(fileNm)) {
                    starterClassUpdated = true;
                }
            }
        }

        for (String oldFile : clientFileObjects.keySet()) {
            // Local-only files are queued for deletion unless they are starter classes or already
            // gone.
            if (serverFileObjects.get(oldFile) == null && !isStarterClass(oldFile) && new File(oldFile).exists()) {
                filesToDelete.add(oldFile);
            }
        }

        return true;
    }

    private boolean fetchFiles() {
        long getBufLen = 0L;
        int c = 1;
        int cnt = filesToUpdate.size();
        createBarPanel();
        refreshFrame();
        if (cnt > 0) {
            addMessage("Downloading files...");

            for (String itemt : filesToUpdate) {
                if (doCancel) {
                    break;
                }

                long[] val = serverFileObjects.get(itemt);
                addMessage("File " + c + " of " + cnt + ": " + itemt + " (size " + val[0] + ")");

                try {
                    String str = baseUrl.toExternalForm();
                    str = str.substring(0, str.lastIndexOf(47));
                    getBufLen = fetchFile(c, cnt, new URL(str + '/' + itemt), itemt, getBufLen, val[0]);
                    clientFileObjects.put(itemt, val);
                    isLocalPackageModified = true;
                    c++;
                } catch (Exception e) {
                    messageBox("Error downloading file " + itemt + ": " + e);
                    return false;
                }
            }
        }

        if (!doCancel) {
            setProgress(100);
        }
        removeBarPanel();
        return true;
    }

    private long fetchFile(int idx, int all, URL URL, String targetFileName, long bufLen, long size) throws Exception {
        int c = (int) bufLen;
        addMessage("Downloading: " + targetFileName + " (" + idx + " of " + all + ")");
        String tmpFileName = "download.$$$";
        // The temporary file goes into the target's own directory, so the final rename stays
        // within one directory. Missing directories are created first.
        int dir = targetFileName.replace(File.separatorChar, '/').lastIndexOf(47);
        if (dir >= 0) {
            String dirName = targetFileName.substring(0, dir);
            tmpFileName = dirName + "/" + tmpFileName;
            File f = new File(dirName.replace('/', File.separatorChar));
            if ((!f.exists() || !f.isDirectory()) && !f.mkdirs()) {
                throw new IOException("Directory " + dirName + " for file " + targetFileName + " couldn't be created");
            }
        }

        File fn = new File(tmpFileName);
        BufferedOutputStream outStream = null;
        try (BufferedInputStream in = new BufferedInputStream(openStream(URL))) {
            int d;
            try (BufferedOutputStream out = outStream = new BufferedOutputStream(new FileOutputStream(tmpFileName))) {
                while ((d = in.read()) >= 0) {
                    if (doCancel) {
                        break;
                    }

                    out.write(d);
                    ++c;
                    // Progress is updated every 256 bytes from the running total. For example,
                    // totalSize 10000 and c 5120 give 51%.
                    if ((c & 255) == 0) {
                        int percent = 100 * c / (int) totalSize;
                        if (progress != percent) {
                            setProgress(percent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any error the partial temporary file is deleted and the exception propagates to
            // fetchFiles, which shows it and stops.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ignored) {
                }
            }
            fn.delete();
            throw e;
        }

        if (doCancel) {
            addMessage("File " + idx + " of " + all + ": " + targetFileName + " -- download cancelled");
            fn.delete();
        } else {
            // The old file is deleted before the rename, and failure of either step aborts.
            File f2 = new File(targetFileName);
            if (f2.exists() && !f2.delete()) {
                throw new IOException("Failed deleting local file " + targetFileName);
            }

            if (!fn.renameTo(f2)) {
                throw new IOException("Failed renaming temporary file " + fn + " to " + targetFileName);
            }

            // The bytes of this file alone are the running total minus the starting count. A size
            // mismatch only warns, except for starter classes, which set isWrongStarterClassSize.
            long l = c - bufLen;
            if (l != size) {
                addMessage("Warning: " + targetFileName + ": downloaded " + l + " bytes, but " + size + " was expected!");
                if (isStarterClass(targetFileName)) {
                    isWrongStarterClassSize = true;
                }
            }
        }

        return c;
    }

    /**
     * Values above 100 are clamped, and only changes redraw. The worker thread paints directly
     * when the panel already has a Graphics context, and otherwise asks for a repaint.
     */
    private void setProgress(int val) {
        if (val > 100) {
            val = 100;
        }

        if (progress != val) {
            progress = val;
            Panel bp = barPanel;
            if (bp != null) {
                Graphics g = bp.getGraphics();
                if (g == null) {
                    bp.repaint();
                } else {
                    paintNoErase(g);
                }
            }
        }
    }

    private void createBarPanel() {
        // The instance itself becomes the center component. Because progress starts at -1,
        // setProgress(0) draws the empty bar.
        barPanel = this;
        barPanel.setBackground(standardBackgroundColor);
        frame.add(barPanel, "Center");
        setProgress(0);
    }

    private void removeBarPanel() {
        Panel bp = barPanel;
        if (bp != null) {
            barPanel = null;
            frame.remove(bp);
        }
    }

    @Override
    public void paint(Graphics g) {
        // Clears the panel and redraws the bar, but only while it is the active bar panel.
        if (g != null && barPanel != null) {
            Dimension d = getSize();
            g.setColor(getBackground());
            g.fillRect(0, 0, d.width, d.height);
            paintNoErase(g);
        }
    }

    private void paintNoErase(Graphics g) {
        Panel bp = barPanel;
        if (bp != null) {
            // The width of "W100%W" is measured once and reserved on the right for the percentage
            // text.
            if (textWidth < 0) {
                FontMetrics fm = g.getFontMetrics();
                textWidth = fm.stringWidth("W100%W");
            }

            Color bg = bp.getBackground();
            Dimension d = bp.getSize();
            int h = d.height;
            int x = d.width - textWidth;
            int l = 26;
            int t = (d.height - l) / 2;
            g.setColor(Color.gray);
            g.draw3DRect(3, 3 + t, x - 6, l - 6, false);
            g.draw3DRect(4, 4 + t, x - 8, l - 8, false);
            g.setColor(Color.blue);
            // Segments 3 px wide are drawn every 4 px, from x=6 up to p. For example, width 500
            // with textWidth 60 gives x=440. At 50%, p = 50*436/100 - 3 = 215, so 53 segments are
            // drawn (x=6 through 214).
            int p = progress * (x - 4) / 100 - 3;

            for (int c = 6; c < p; c += 4) {
                g.fillRect(c, 6 + t, 3, l - 11);
            }

            g.setColor(bg);
            g.fillRect(x + 8, 0, textWidth, h);
            g.setColor(Color.black);
            int prog = progress;
            if (prog < 0) {
                prog = 0;
            }

            g.drawString(prog + "%", x + 8, h - t - 8);
        }
    }

    /**
     * Case-insensitive test on forward-slash paths. It matches .class files under EXTRA/, under
     * the auth package directory, or named starting with ZENDATECSTARTER. Changes to these trigger
     * a restart, and they are never deleted.
     */
    private boolean isStarterClass(String fileName) {
        fileName = fileName.toUpperCase();
        boolean yes = fileName.endsWith(".CLASS") &&
                   (fileName.startsWith("EXTRA/") ||
                    fileName.startsWith("SE/ZENMELIA/PHANTOM/AUTH/") ||
                    fileName.startsWith("ZENDATECSTARTER"));
        return yes;
    }

    /**
     * Builds the command line: the Java executable, the class path, the JVM options split on
     * spaces, the start class, then the program arguments. Returns true only when the child exits
     * with 0.
     */
    private boolean runProcess(String classPath, String startClass, String[] args, String jvmParams) {
        String javaPgm = "java";
        char s = File.separatorChar;
        String cpOpt = "-classpath";
        String javaPath = System.getProperty("java.home") + s + "bin" + s;

        for (String name : javaPgms) {
            String tmp = javaPath + name;
            File f = new File(tmp);
            if (f.exists()) {
                javaPgm = tmp;
                break;
            }
        }

        String fullClassPath = System.getProperty("java.class.path");
        char pathS = File.pathSeparatorChar;
        if (classPath != null) {
            // Slashes and backslashes become the local separator, and ';' becomes the path
            // separator. The result is prepended to the current class path. On Unix,
            // "lib\a.jar;lib/b.jar" becomes "lib/a.jar:lib/b.jar:" followed by the current path.
            fullClassPath = classPath.replace('/', s).replace('\\', s).replace(';', pathS) + pathS + fullClassPath;
        }

        ArrayList<String> argTz = new ArrayList<>();
        int startIdx;
        argTz.add(javaPgm);
        argTz.add(cpOpt);
        argTz.add(fullClassPath);

        if (jvmParams != null) {
            StringTokenizer st = new StringTokenizer(jvmParams, " ", false);

            while (st.hasMoreTokens()) {
                argTz.add(st.nextToken());
            }
        }

        // Marks where the start class begins, so only program arguments, and not JVM options, are
        // checked for the -X prefix.
        startIdx = argTz.size();
        argTz.add(startClass);
        argTz.addAll(Arrays.asList(args));
        String[] allArgs = argTz.toArray(new String[argTz.size()]);

        System.out.println("Starting new Java Process with arguments:");

        // Program arguments starting with -X carry authentication parameters and are not printed.
        for (int i = 0; i < allArgs.length; i++) {
            if (i < startIdx || !allArgs[i].startsWith("-X")) {
                System.out.println(" > " + allArgs[i]);
            }
        }

        try {
            // The child's stderr is merged into stdout and copied line by line to this console by
            // a separate thread while this one waits for the exit code.
            Process pp = new ProcessBuilder(allArgs).redirectErrorStream(true).start();
            new Thread(() -> {
                System.out.println("---");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(pp.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        System.out.println(inputLine);
                    }
                } catch (Exception e) {
                    //ignore.
                }
            }).start();

            int stat = pp.waitFor();
            if (stat == 0) {
                return true;
            } else {
                System.out.println("Process return code: " + stat);
                return false;
            }
        } catch (Throwable t) {
            String err = "Running child process error: " + t;
            System.out.println(err);
            messageBox(err);
            return false;
        }
    }

    private void displaySyntax() {
        System.out.println("Syntax: java ZendaTecStarter" + sslClass + " [URL] [-J \"clientJVMparams\"] [-c startClass] [-a arg1 [arg2]]");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        // Matched by substring because the button's default command is its padded label "   Cancel
        // ". Dialog buttons use "BUT:n" commands, which never match here. Their index becomes
        // msgButton, with OK at index 0.
        if (action.indexOf(CANCEL) >= 0) {
            doCancel = true;
        } else if (action.equals("APP_SELECTED")) {
            appSelected = true;
        } else if (action.equals("SERVER_ENTERED")) {
            servEntered = true;
        } else if (action.startsWith("BUT:")) {
            msgButton = Integer.parseInt(action.substring(4));
        }
    }

    @Override
    public void windowClosing(WindowEvent e) {
        doCancel = true;
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // Esc (character 27) cancels from any component that has this listener.
        if (e.getKeyChar() == '\033') {
            if (cancelBut != null) {
                cancelBut.requestFocus();
            }

            doCancel = true;
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Enter confirms the pending prompt first. Only when no prompt is active does it choose
        // the first button of an open dialog (msgButton -2 becomes 0).
        if (e.getKeyChar() == '\n') {
            if (okAction.equals("APP_SELECTED")) {
                appSelected = true;
            } else if (okAction.equals("SERVER_ENTERED")) {
                servEntered = true;
            } else if (msgButton == -2) {
                msgButton = 0;
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A double-click in the application list counts as OK.
        if (e.getClickCount() > 1) {
            appSelected = true;
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Echoes to the console and scrolls the list to the newest entry.
     */
    void addMessage(String s) {
        System.out.println(s);
        msgList.add(s);
        msgList.makeVisible(msgList.getItemCount() - 1);
        msgList.repaint();
    }

    private void refreshFrame() {
        Frame f = frame;
        if (f != null) {
            // Every descendant is invalidated under the AWT tree lock, then validated and
            // repainted bottom-up, so newly added prompt panels get laid out.
            synchronized (f.getTreeLock()) {
                f.invalidate();
                invalidateContainer(f);

            }
        }
    }

    private static void invalidateContainer(Container container) {
        for (Component child : container.getComponents()) {
            child.invalidate();
            if (child instanceof Container) {
                invalidateContainer((Container) child);
            }
        }
        container.validate();
        container.repaint();
    }

    private void closeFrame() {
        Frame f = frame;
        if (f != null) {
            frame = null;
            f.setVisible(false);
            f.dispose();
        }
    }

    /**
     * Word-wraps greedily to 400 px using the window's font metrics. A single word wider than the
     * limit gets a line of its own. Strings are returned unwrapped once the frame has been closed.
     */
    String[] wrapStrings(String... strings) {
        final int maxWidth = 400; // Maximum line width in pixels.
        Frame f = frame;
        if (f == null) {
            return strings;
        }
        FontMetrics fm = f.getComponent(0).getFontMetrics(scaledFont);
        ArrayList<String> asList = new ArrayList<>();
        for (String s : strings) {
            if (fm.stringWidth(s) <= maxWidth) {
                asList.add(s);
            } else {
                String s2 = "";
                for (StringTokenizer stringz = new StringTokenizer(s, " "); stringz.hasMoreElements(); ) {
                    String add = s2;
                    if (!add.isEmpty()) {
                        add += ' ';
                    }
                    String t = stringz.nextToken();
                    if (fm.stringWidth(add + t) <= maxWidth) {
                        s2 = add + t;
                    } else if (add.isEmpty()) {
                        asList.add(t);
                    } else {
                        asList.add(add);
                        s2 = t;
                    }
                }
                if (!s2.isEmpty()) {
                    asList.add(s2);
                }
            }
        }
        return asList.toArray(new String[asList.size()]);
    }
    
    void messageBox(String s) {
        messageBox(prgmName, s);
    }
    
    /**
     * Logs the text, then shows it wrapped in a dialog with one OK button and waits for it.
     */
    void messageBox(String title, String s) {
        addMessage(s);
        messageBox(title, wrapStrings(s), OK);
    }
    
    int messageBox(String title, String[] strings, String... buttons) {
        return messageBox(title, strings, strings.length, buttons);
    }

    int messageBox(String title, String[] strings, int center, String... buttons) {
        // The title may be null; displayDialog then uses the program name.
        NLabel[] labels = new NLabel[center + 2];
        labels[0] = new NLabel("");
        labels[center + 1] = new NLabel("");
        for (int i = 0; i < center; i++) {
            labels[i + 1] = new NLabel(strings[i]);
        }
        Window dlg = displayDialog(frame, title, labels, buttons);
        int ret = processDialog(dlg);
        disposeDialog(dlg);
        return ret;
    }

    /**
     * Falls back to the main frame as parent, or to a standalone Frame once that is closed. The
     * two-argument Dialog constructor makes a modeless dialog, so setVisible returns and
     * processDialog does the waiting. The dialog is centered on screen and at least 100 px wide at
     * scale 1.
     */
    Window displayDialog(Window parent, String title, Component[] component, String... buttons) {
        if (title == null) {
            title = prgmName;
        }
        if (parent == null) {
            parent = frame;
        }
        Window dialog = parent == null ? new Frame(title) : new Dialog(parent, title);
        if (defaultIcon != null) {
            dialog.setIconImage(defaultIcon);
        }
        dialog.setFont(scaledFont);
        dialog.setLayout(new BorderLayout());
        dialog.setBackground(standardBackgroundColor);
        dialog.addWindowListener(this);
        dialog.add("West", new NLabel(""));
        dialog.add("East", new NLabel(""));
        {
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER; // add() -> end-of-line
            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.WEST;
            Panel msg = new Panel(gbl);
            msg.setFont(scaledFont);
            for (Component c : component) {
                gbl.setConstraints(c, gbc);
                msg.add(c);
            }
            dialog.add("Center", msg);
        }
        Panel buttonRealPanel = new Panel(new FlowLayout(FlowLayout.CENTER,
                 Math.round(8 * scale), Math.round(16 * scale)));
        buttonRealPanel.setFont(scaledFont);
        for (int i = 0; i < buttons.length; i++) {
            Button b = new Button("    " + buttons[i] + "    ");
            b.setFont(scaledFont);
            b.setActionCommand("BUT:" + i);
            b.addActionListener(this);
            b.addKeyListener(this);
            buttonRealPanel.add(b);
        }
        dialog.add("South", buttonRealPanel);
        dialog.pack();
        {
            // Center dialog to screen.
            Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mSize = dialog.getSize();
            int minW = Math.round(100 * scale);
            if (mSize.width < minW) {
                mSize.width = minW;
            }
            dialog.setBounds((screen.width - mSize.width) / 2,
                             (screen.height - mSize.height) / 2,
                             mSize.width, mSize.height);
        }
        dialog.setVisible(true);
        dialog.toFront();
        return dialog;
    }

    /**
     * Uses -2 as the sentinel and clears doCancel first, so an earlier cancel does not close this
     * dialog at once. A cancel or close yields -1 and is cleared again, so it does not end the
     * run.
     */
    int processDialog(Window dlg) {
        msgButton = -2;
        doCancel = false;
        while (!doCancel && msgButton == -2) {
            synchronized (this) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (doCancel) {
            doCancel = false;
            msgButton = -1;
        }
        return msgButton;
    }

    void disposeDialog(Window dlg) {
        dlg.setVisible(false);
        dlg.dispose();
    }
    
    /**
     * Credential prompt called from Auth. With no server it asks only for a certificate password,
     * and the user ID in the result is null. Otherwise it shows server or proxy, scheme, optional
     * realm, user ID and password. Returns {user, password} after OK, or null after Cancel or
     * close.
     */
    @Override
    public String[] getAuth(boolean secureServer, boolean proxy, String server, String scheme, String realm, String certFile, String usPro, String keyStSt) {
        String type = server == null ? "Certificate password" : (proxy ? "Proxy authentication" : "Server authentication");
        TextField usTf = null;
        TextField tf = new TextField(keyStSt != null ? keyStSt : "", 20);
        tf.setFont(scaledFont);
        tf.addKeyListener(this);
        tf.setEchoChar('*');
        Component[] certLabels;
        if (server == null) {
            // Certificate Login Dialog.
            NLabel l1 = new NLabel("Password  ", tf);
            Panel sp = new Panel();
            sp.setFont(scaledFont);
            sp.add(l1);
            sp.add(tf);
            certLabels = new Component[]{
                new NLabel(""),
                new NLabel("Please enter the password for the certificate file"),
                new NLabel("\"" + certFile + "\"."),
                new NLabel(""),
                new NLabel("If you press Cancel, the certificate will not be used."),
                new NLabel(""),
                sp
            };
        } else {
            // Server Authentication Box Dialog.
            String dt;
            // One grid row each for server, scheme, user ID and password, plus one for the realm
            // when present. Both columns must have the same count to stay aligned.
            int lineN = realm == null ? 4 : 5;
            Panel p1 = new Panel(new GridLayout(lineN, 1, 0, Math.round(8 * scale)));
            p1.setFont(scaledFont);
            Panel p2 = new Panel(new GridLayout(lineN, 1, 0, Math.round(8 * scale)));
            p2.setFont(scaledFont);
            p1.add(new NLabel(proxy ? "Proxy" : "Server", tf));
            p2.add(new NLabel(server, tf));
            p1.add(new NLabel("Scheme", tf));
            p2.add(new NLabel(scheme, tf));
            if (realm != null) {
                p1.add(new NLabel("Realm", tf));
                p2.add(new NLabel(realm, tf));
            }
            p1.add(new NLabel("User ID", tf));
            usTf = new TextField(usPro == null ? "" : usPro, 20);
            usTf.setFont(scaledFont);
            usTf.addKeyListener(this);
            p2.add(usTf);
            p1.add(new NLabel("Password  ", tf));
            p2.add(tf);
            Panel p2p3 = new Panel(new FlowLayout(FlowLayout.CENTER, 2 * Math.round(8 * scale), Math.round(8 * scale)));
            p2p3.setFont(scaledFont);
            p2p3.add(p1);
            p2p3.add(p2);
            dt = (secureServer ? "secure " : "") + (proxy ? "proxy" : "server");
            certLabels = new Component[]{
                new NLabel(""),
                new NLabel("The " + dt + " requires you to log on."),
                p2p3
            };
        }
        Window dlg = displayDialog(frame, type, certLabels, OK, CANCEL);
        int ret = processDialog(dlg);
        disposeDialog(dlg);
        if (ret != 0) {
            // Cancel/X/Fail pressed in authentication dialog.
            return null;
        }
        String[] up = new String[2];
        up[0] = usTf == null ? null : usTf.getText();
        up[1] = tf.getText();
        return up;
    }

    /**
     * Label with a fixed height: that of its companion component when one is given, otherwise the
     * font height plus 1. Preferred size equals minimum size, so the grid layouts use this height.
     */
    private static class NLabel extends Label {

        private final Component labelFor;

        private NLabel(String text) {
            this(text, null);
        }

        // The label height follows the preferred height of labelFor when one is given.
        private NLabel(String text, Component labelFor) {
            super(text);
            this.labelFor = labelFor;
            setFont(scaledFont);
        }

        @Override
        public Dimension getMinimumSize() {
            Dimension size = super.getMinimumSize();
            size.height = labelFor != null ? labelFor.getPreferredSize().height : getFontMetrics(scaledFont).getHeight() + 1;
            return size;
        }

        @Override
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }
}
