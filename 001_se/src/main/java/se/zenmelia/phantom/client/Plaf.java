/*
 * Gathers platform-dependent behaviour for a Swing client behind static methods. Class loading
 * runs the static initializer once. It reads system properties, probes the Windows release, may
 * pin the Java 2D scale properties to 1 before it first asks for the default toolkit, copies the
 * desktop font hints, and starts a daemon thread that fills the font caches. The flags and hints
 * it leaves behind steer later helpers: applyRenderingHints feeds every text drawing path, and
 * updateLAF records the look and feel that the LF query methods read. The other methods handle
 * per-type print attributes, monitor bounds, focus, clipboard, global key listening and patterned
 * lines, markers and rectangles.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.JobAttributes;
import java.awt.KeyboardFocusManager;
import java.awt.PageAttributes;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Routines handling platform differences.
 */
public class Plaf
{
    /**
     * A nonzero value makes printWindow first try the printWindow method of the class it loads by
     * name; zero goes straight to ComponentPrinter2D.
     */
    public static byte printVer3;

    // Cached print attributes per print type
    private static final JobAttributes[] jobAttributes = new JobAttributes[5];
    /**
     * Both arrays are indexed by the print type constants below, so their length of 5 has to match
     * SCREEN_PRINT + 1; a null slot means that type has not printed yet.
     */
    private static final PageAttributes[] pageAttributes = new PageAttributes[5];

    /**
     * Print types used as indexes into jobAttributes and pageAttributes; getPrintJob returns null
     * for any value outside REPORT_PRINT..SCREEN_PRINT.
     */
    public static final int REPORT_PRINT = 0, HOST_PRINT = 1, COMPONENT_PRINT = 2, DISCRETE_PRINT = 3, SCREEN_PRINT = 4;

    /**
     * Line styles for bgLine and bgRect: LINE_SOLID draws a plain line, LINE_INVISIBLE draws
     * nothing, and each value from 1 to 7 selects linePatterns[value - 1].
     */
    public static final int LINE_SOLID = 0, LINE_ALTERNATE = 1, LINE_DOT = 2, LINE_SHORTDASH = 3,
            LINE_DASHDOT = 4, LINE_DOUBLEDOT = 5, LINE_LONGDASH = 6, LINE_DASHDOUBLEDOT = 7, LINE_INVISIBLE = 8;

    /**
     * The only instance the private constructor allows, created in the static initializer; the
     * non-static methods such as invokeAction, setMnemonic and getFocusOwner are called on it.
     */
    public static final Plaf plaf;
    /**
     * Read by getPrintJob: while true, the print dialog is shown even for jobs requested with
     * dialogOnce; togglePrintDialog flips it.
     */
    public static boolean usePrintDialog;
    
    public static final int MIN_JAVA_VERSION = 8, MAX_JAVA_VERSION = 25;

    /**
     * Raw values of java.vm.name, java.vendor and java.version; the first two fall back to
     * placeholder text when the property is absent.
     */
    public static final String javaName, javaVendor, javaVersion;

    /**
     * True when the parsed major version is 9 or higher; it picks the peer lookup path in getHWND
     * and decides whether disableIllegalAccessWarning is called.
     */
    public static final boolean isJava_9;

    /**
     * Major version parsed from java.version, with 8 substituted for "1.x" versions and for text
     * that fails to parse.
     */
    public static final int javaVer;

    /**
     * Set when either the VM name or sun.arch.data.model contains "64".
     */
    public static final boolean is64bit;

    /**
     * osName may be rewritten by the Windows probe to a more specific release name with the
     * bracketed ver output appended; osVersion becomes "11.0" when that probe finds release 11.
     */
    public static final String osName, osVersion;

    /**
     * The isWinN flags are threshold tests on one number, so a newer release also sets every older
     * flag; all are false off Windows or when both the probe and its fallback fail.
     */
    public static final boolean isWindows, isMac, isWin7, isWin8, isWin10, isWin11, isWinNext, isUnix, isARM64;

    /**
     * Mask that getKeyStroke and getKeyModifiersText put in place of Ctrl; it is only assigned on
     * Mac and stays 0 elsewhere.
     */
    private static int menuShortcutMask;

    /**
     * Look and feel categories stored in lafType by updateLAF.
     */
    public static final int LAF_WIN_STD=1,LAF_WIN_XP=2,LAF_METAL=3,LAF_MOTIF=4,LAF_GTK=5,LAF_NIMBUS=6,LAF_MAC=7;

    /**
     * Stays 0, which matches no LAF_ constant, until updateLAF is first called; a name updateLAF
     * does not recognise keeps the previous value.
     */
    private static int lafType;
    
    // Java 2D UI scaling factor from -Dsun.java2d.uiScale (Windows only), otherwise 0
    public static final double java2D_UIScale;

    /**
     * True only when the screen resolution differs from 96 DPI and scaling was not disabled; as
     * the resolution is only queried on Windows, it is false on every other platform.
     */
    private static final boolean javaScalingEnabled;

    /**
     * Defaults to 96 and is only replaced by the toolkit value on Windows; 96 is the baseline that
     * getSystemScaling and onAWTInit divide by.
     */
    private static int screenResolution = 96;

    /**
     * Copy of the desktop font hints, extended with fractional metrics and quality rendering when
     * Java scaling is on; null when the desktop offered none or the toolkit threw
     * HeadlessException.
     */
    private static Map<?,?> renderingHints;

    /**
     * Set when any desktop hint's key and value text together mention both "antialias" and "text";
     * when set, applyRenderingHints tells callers not to force extra antialiasing.
     */
    private static boolean antialiasedText;

    /**
     * Cache filled once by getAvailableFonts: sorted names whose fonts can show every printable
     * ASCII character.
     */
    public static String[] fonts;
    /**
     * Cache filled by getAvailableMonospacedFonts from the fonts list, holding only names that
     * pass its fixed-width test.
     */
    public static String[] monospacedFonts;
    
    /**
     * 1x1 volatile image created on the first getGraphics call and reused as the drawing surface
     * for every later one.
     */
    private static Image graphicsImage;

    /**
     * The default toolkit instance.<p>
     */
    public static final Toolkit toolkit;
    
    // The current overall scaling factor
    private static double effectiveScaling = 1;

    /**
     * Each '1' plots a pixel and each '0' skips one, and bgLine wraps its position with mark %
     * length; for example LINE_ALTERNATE uses "10", plotting every second pixel.
     */
    private static final String[] linePatterns = new String[] { "10", "111000", "111111000000",
            "111111110000011100000", "11100011100000000", "1111111111110000", "11111111000111000111000" };
    
    /**
     * Private, so plaf stays the only instance.
     */
    private Plaf()
    {
    }

    /**
     * Runs once when the class is loaded. Most probes are wrapped so that a failing property,
     * command or toolkit call leaves a default in place instead of failing class initialization.
     * The scale properties are written before Toolkit.getDefaultToolkit is first called further
     * down.
     */
    static
    {
        String osn = System.getProperty("os.name", "OS?");
        String osv = System.getProperty("os.version", "0");
        // Lower-cased so that both architecture names match the two literal checks regardless of
        // case.
        String osa = System.getProperty("os.arch", "?").toLowerCase();
        isWindows = osn.startsWith("Windows");
        isMac = osn.startsWith("Mac OS X") || osn.toLowerCase().startsWith("macos");
        // Unix is inferred from the path separator for any OS that is neither Windows nor Mac.
        isUnix = !isWindows && !isMac && File.separatorChar == '/';
        isARM64 = osa.equals("arm64") || osa.equals("aarch64");
        
        // Stays 0 unless a Windows run carries a parseable sun.java2d.uiScale property.
        double scaling = 0;
        
        if (isWindows)
        {
            try
            {
                String property = System.getProperty("sun.java2d.uiScale");
                
                if (property != null)
                {
                    // A trailing percent sign marks a percentage: "150%" is cut to "150", parsed
                    // as 150.0 and divided by 100 to give 1.5, while "1.5" parses directly to the
                    // same value.
                    final boolean isPct = property.endsWith("%");
                    
                    if (isPct)
                    {
                        property = property.substring(0, property.length()-1).trim();
                    }
                    
                    scaling = Double.parseDouble(property);
                    
                    if (isPct)
                    {
                        scaling /= 100;  
                    }
                }
            }
            catch (Throwable e)
                {
                }
        }
        
        java2D_UIScale = scaling; // Accept also e.g. "100%" (-Dsun.java2d.uiScale=100%)

        // Scaling is always disabled on Mac, or when -Dnp.scaling.enabled=false is given
        boolean disable = isMac || "false".equalsIgnoreCase(System.getProperty("np.scaling.enabled"));

        // With a scale of at most 1, including the 0 left when the property is absent, the scale
        // properties are pinned to 1, which turns off the JDK's own UI scaling; Mac, Unix or
        // np.scaling.enabled=false skip this. A value such as 2 leaves them untouched.
        if ((java2D_UIScale <= 1) && !disable && !isUnix)
        {
            System.setProperty("sun.java2d.uiScale.enabled", "false");
            System.setProperty("sun.java2d.uiScale", "1");
            System.setProperty("sun.java2d.uiScaleX", "1");
            System.setProperty("sun.java2d.uiScaleY", "1");    
        }
        
        javaName = System.getProperty("java.vm.name", "JVM?");
        javaVendor = System.getProperty("java.vendor", "Vendor?");
        is64bit = javaName.contains("64") || System.getProperty("sun.arch.data.model", "?").contains("64");
        
        // Falls back to 8 both when parsing throws, leaving jv at 0, and when the leading number
        // is 1.
        int jv = 0;

        javaVersion = System.getProperty("java.version");

        try
        {
            // Only the text before the first dot is parsed: "1.8.0" yields 1, later mapped to 8,
            // while "17.0.2" yields 17 and "21" with no dot yields 21.
            int idx = javaVersion.indexOf('.');

            jv = Integer.parseInt(idx > 0 ? javaVersion.substring(0, idx) : javaVersion);
        }
        catch (Throwable e)
            {
                System.err.println("Java version \"" + javaVersion + "\" cannot be parsed"
                        + ", assuming Java 1.8");
            }

        if (jv <= 1)
        {
            jv = 8; // Java8 assumed
        }

        javaVer = jv;
        isJava_9 = jv >= 9;

        // Stays 0 off Windows, which leaves every isWinN flag false; on Windows it becomes 10, 11
        // or 12 from the ver output, or is parsed by the fallback below.
        float windowsVersion = 0;

        if (isWindows)
        {
            String s = null, cmd = "cmd.exe /c ver", r = "Failed running '" + cmd + "' command = ";

            // Labelled block so that a successful parse can break out past both the error report
            // and the fallback parse.
            versionCheck:
            {
                try
                {
                    Process process = new ProcessBuilder().command("cmd.exe", "/c", "ver").start();

                    try (InputStream is = process.getInputStream())
                    {
                        // Waits for the command to finish, then takes a single read of at most 256
                        // bytes; the version marker has to appear within that chunk.
                        process.waitFor();

                        byte[] buf = new byte[256];
                        int i, idx1, idx2;
                        
                        s = new String(buf, 0, is.read(buf));
                        
                        // The build number follows the 14-character marker "[Version 10.0.", so it
                        // runs from idx1 + 14 up to the next dot; for "[Version 10.0.22631.1]" the
                        // build text is "22631".
                        idx1 = s.indexOf("[Version 10.0.");
                        
                        if (idx1 > 0)
                        {
                            windowsVersion = 10; // 10 = actual minimum version

                            idx2 = s.indexOf('.', idx1 + 14);

                            if (idx2 > 0)
                            {
                                String buildText = s.substring(idx1 + 14, idx2);

                                i = buildText.indexOf('.');

                                int build = Integer.parseInt(i > 0 ? buildText.substring(0, i) : buildText);

                                // Server editions are told apart by the OS name. Their thresholds
                                // rename osName, but only the two highest raise windowsVersion, so
                                // lower server builds stay at 10; a server build below every
                                // threshold keeps its name and still gets the ver text appended.
                                if (osn.toLowerCase(Locale.ENGLISH).startsWith("windows server"))
                                {
                                    if (build >= 29660)
                                    {
                                        windowsVersion = 12;
                                        osn = "Windows Server 2028";
                                    }
                                    else if (build >= 26100) // Server 2025
                                    {
                                        windowsVersion = 11;
                                        osn = "Windows Server 2025";
                                    }
                                    else if (build >= 20348) // Server 2022
                                    {
                                        osn = "Windows Server 2022";
                                    }
                                    else if (build >= 17763) // Server 2019
                                    {
                                        osn = "Windows Server 2019";
                                    }
                                    else if (build >= 14393) // Server 2016
                                    {
                                        osn = "Windows Server 2016";
                                    }
                                }
                                else if (build >= 29660)
                                {
                                    windowsVersion = 12;
                                    osn = "Windows 12";
                                }
                                else if (build >= 22000) // At least build 22000
                                {
                                    windowsVersion = 11;
                                    osn = "Windows 11";
                                }
                                else
                                {
                                    // Desktop builds below 22000 stop here as release 10 with
                                    // osName unchanged; the fallback parse is skipped as well
                                    // because windowsVersion is already 10.
                                    break versionCheck; // Windows 10, nothing more to adjust
                                }

                                // Only release 11 rewrites osVersion; release 12 keeps the
                                // os.version property value.
                                if (windowsVersion == 11)
                                {
                                    osv = "11.0";
                                }

                                // When a closing bracket is present, the trimmed text from the
                                // marker onwards is appended, giving for example "Windows 11
                                // [Version 10.0.22631.1]".
                                i = s.indexOf(']');
                                
                                if (i > 0)
                                {
                                    osn += ' ' + s.substring(idx1).trim();
                                }
                                
                                break versionCheck; // Version successfully determined
                            }
                        }
                    }
                    
                    // Reached only when the marker or the dot after the build was missing, so the
                    // raw output is reported.
                    System.err.println(r + s);
                }
                catch (Throwable e)
                {
                    // The full stack trace goes into the report; if printing it fails too, only
                    // the exception's text is appended.
                    StringWriter sw = new StringWriter();

                    try
                    {
                        e.printStackTrace(new PrintWriter(sw));
                        
                        r += sw.toString();
                    }
                    catch (Throwable e2)
                        {
                            r += e;
                        }
                    
                    System.err.println(r);
                }

                if (windowsVersion == 0) // Failed retrieving actual version using 'cmd.exe /c ver'
                {
                    try
                    {
                        s = osn;
                        
                        // Any text with two or more dots is cut before its second dot, so
                        // "6.1.7601" would parse as 6.1; a failed parse leaves windowsVersion at
                        // 0.
                        int idx = s.indexOf('.');
                        
                        if (idx > 0)
                        {
                            idx = s.indexOf('.', idx + 1);

                            if (idx > 0)
                            {
                                s = s.substring(0, idx);
                            }
                        }

                        windowsVersion = Float.parseFloat(s);
                    }
                    catch (Throwable e)
                        {
                        }
                }
            }
        }

        // Thresholds compare the float, so 6.1 sets only isWin7 while 10 sets isWin7, isWin8 and
        // isWin10 together.
        isWin7 = windowsVersion >= 6.1f;
        isWin8 = windowsVersion >= 6.2f;
        isWin10 = windowsVersion >= 10;
        isWin11 = windowsVersion >= 11;
        isWinNext = windowsVersion > 11; // Windows 12 and above
        osName = osn;
        osVersion = osv;

        // hints stays null and javaScaling false if the toolkit throws HeadlessException; toolkit
        // keeps whatever instance was obtained before the failure.
        Map<Object,Object> hints = null;       
        Toolkit defaultToolkit = null;
        boolean javaScaling = false;
        
        try
        {
            defaultToolkit = Toolkit.getDefaultToolkit();
            
            if (isWindows)
            {
                // Only Windows replaces the 96 DPI default; for example 144 DPI later gives a
                // system scaling of 1.5.
                screenResolution = defaultToolkit.getScreenResolution();                
            }
            
            javaScaling = (screenResolution != 96) && !disable;
            
            // Desktop text hints are copied into a mutable map because extra keys are added to it
            // when Java scaling is on.
            Object hs = defaultToolkit.getDesktopProperty("awt.font.desktophints");
            
            if ((hs instanceof Map) && !((Map)hs).isEmpty())
            {
                Map<?,?> map = (Map<?,?>)hs;
                
                hints = new HashMap<>(map);
                
                if (javaScaling)
                {
                    hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                }

                // Key and value are joined and lower-cased before the test, so either part may
                // carry "antialias" or "text".
                for (Map.Entry<Object,Object> obj : hints.entrySet())
                {
                    String s = (obj.getKey().toString() + obj.getValue()).toLowerCase();

                    if (s.contains("antialias") && s.contains("text"))
                    {
                        antialiasedText = true;
                    }
                }
            }
        }
        catch (HeadlessException e)
            {
            }
        
        renderingHints = hints;
        toolkit = defaultToolkit;
        javaScalingEnabled = javaScaling;
        
        // Only on Java 9 or newer; the method itself further limits the work to versions below 16.
        if (isJava_9)
        {
            disableIllegalAccessWarning();
        }
        
        plaf = new Plaf();
        
        // Mac-only AWT properties for the screen menu bar, graphics and text antialiasing; a
        // failure is reported and the rest of the initializer continues.
        if (isMac)
        {
            try
            {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
                System.setProperty("apple.awt.textantialiasing", "on");
            }
            catch (Throwable e)
                {
                    System.err.println("Failed retrieving and setting system properties: " + e);
                }

            if (defaultToolkit != null)
            {
                // Used to map the Ctrl modifier to the platform's menu shortcut key
                menuShortcutMask = defaultToolkit.getMenuShortcutKeyMask();
            }
        }

        // Create the font lists in the background
        Thread t = new Thread(() -> getAvailableMonospacedFonts(), "PlafInit");

        // A daemon thread does not keep the JVM alive. A caller that needs the lists before it
        // finishes builds them on its own thread, with getAvailableFonts serialised by its class
        // lock.
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    public static boolean isJavaScalingEnabled()
    {
        return javaScalingEnabled;
    }
    
    /**
     * Derives scaling from the DPI only when Java scaling is enabled: 120 DPI gives 1.25 and 144
     * gives 1.5; otherwise the result is 1.
     */
    public static double getSystemScaling()
    {
        if (javaScalingEnabled)
        {
            return screenResolution / 96.0;
        }
        
        return 1;
    }
    
    /**
     * Stores the factor that scaleUp and scaleDown apply, with no checks; a value of 1, 0 or below
     * makes both of them leave rectangles unchanged.
     */
    public static void assignScaling(double scaling)
    {
        effectiveScaling = scaling;
    }
    
    public static double getEffectiveScaling()
    {
        return effectiveScaling;
    }
    
    // Disables the JDK warning "An illegal reflective access operation has occurred" (before Java 16)
    private static void disableIllegalAccessWarning()
    {
        // The body runs only below Java 16. It reaches the Unsafe singleton by reflection, finds
        // the static offset of the logger field in IllegalAccessLogger and writes null there; any
        // failure prints a stack trace and leaves the field as it was.
        if (javaVer < 16)
        try
        {
            Class<?> unsafecls  = Class.forName("sun.misc.Unsafe");
            Field theUnsafe     = unsafecls.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object usf          = theUnsafe.get(null);

            // public native void putObjectVolatile(Object obj, long offset, Object val);
            Method pObjVolati   = unsafecls.getDeclaredMethod("putObjectVolatile", Object.class, long.class, Object.class);
            // public native long staticFieldOffset(Field f);
            Method staticFldOff = unsafecls.getDeclaredMethod("staticFieldOffset", Field.class);
            Class<?> cls        = Class.forName("jdk.internal.module.IllegalAccessLogger");
            Field loggerField   = cls.getDeclaredField("logger");
            // A static field offset is used with the declaring Class object as base, which is why
            // cls is passed as the target to putObjectVolatile.
            long offset         = (long)staticFldOff.invoke(usf, loggerField);

            pObjVolati.invoke(usf, cls, offset, null);
        }
        catch (Throwable e)
        {
              System.err.println("Failed to disable warning message for \"An illegal reflective access operation\", see stack trace as follows:");
 
              e.printStackTrace(System.err);
        }
    }

    /**
     * On Mac a Ctrl bit in the modifiers is swapped for menuShortcutMask, so Ctrl+S becomes the
     * menu shortcut key plus S; other modifiers and other platforms pass through unchanged.
     */
    public static KeyStroke getKeyStroke(int keyCode, int modifiers)
    {
        if (isMac && ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0))
        {
            // Replace the Ctrl modifier with the menu shortcut key
            modifiers = (modifiers & ~InputEvent.CTRL_DOWN_MASK) | menuShortcutMask;
        }

        return KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    /**
     * Returns the first IPv4 address in resolver order, otherwise the first address of any kind;
     * an empty result becomes an UnknownHostException carrying the host name.
     */
    public static InetAddress preferIPv4(String host) throws UnknownHostException
    {
        InetAddress[] addr = InetAddress.getAllByName(host);

        if (addr.length > 0)
        {
            for (InetAddress a : addr)
            {
                if (a instanceof Inet4Address)
                {
                    return a;
                }
            }

            return addr[0]; // No Inet4Address present
        }

        throw new UnknownHostException(host);
    }

    public static InetAddress[] sortPreferIPv4(String host) throws UnknownHostException
    {
        return sortPreferIPv4(InetAddress.getAllByName(host));
    }

    /**
     * Sorts the given array in place and returns it. The key is true for non-IPv4 addresses and
     * false sorts before true, so IPv4 comes first; Arrays.sort on objects is stable, so resolver
     * order within each group is kept.
     */
    public static InetAddress[] sortPreferIPv4(InetAddress[] addr)
    {
        Arrays.sort(addr, Comparator.comparing(address -> !(address instanceof Inet4Address)));

        return addr;
    }
    
    /**
     * On Mac the Ctrl bit is replaced by the menu shortcut mask and no separator is added;
     * elsewhere a '+' is appended, giving text like "Ctrl+Shift+" ready for a key name.
     */
    public static String getKeyModifiersText(int modifiers)
    {
        if (isMac)
        {
            return InputEvent.getModifiersExText((modifiers & ~InputEvent.CTRL_DOWN_MASK) | menuShortcutMask);
        }

        return InputEvent.getModifiersExText(modifiers) + '+';
    }

    public static void togglePrintDialog()
    {
        usePrintDialog = !usePrintDialog;
    }

    public static boolean usePrintDialog()
    {
        return usePrintDialog;
    }

    /**
     * Passes -1, so the page orientation is reset to the print default.
     */
    public static PrintJob getPrintJob(Frame frame, String jobtitle, int reportNo, boolean dialogOnce)
    {
        return getPrintJob(frame, jobtitle, reportNo, dialogOnce, -1);
    }

    /**
     * Attributes are cached per print type, so settings chosen in a dialog carry over to the next
     * job of that type. The first job of each type always shows the dialog; with dialogOnce the
     * later ones show it only while the usePrintDialog toggle is on. A type outside 0..4 returns
     * null.
     */
    public static PrintJob getPrintJob(Frame frame, String jobtitle, int reportNo, boolean dialogOnce, int orientation)
    {
        if ((reportNo >= REPORT_PRINT) && (reportNo <= SCREEN_PRINT))
        {
            JobAttributes ja = jobAttributes[reportNo];

            if (ja == null)
            {
                ja = jobAttributes[reportNo] = new JobAttributes();
                dialogOnce = false;
            }

            PageAttributes pa = pageAttributes[reportNo];

            if (pa == null)
            {
                pa = pageAttributes[reportNo] = new PageAttributes();
                dialogOnce = false;
            }

            // 0 requests portrait, any positive value landscape and a negative value the default,
            // so the cached PageAttributes never keeps the orientation of an earlier job.
            if (orientation >= 0)
            {
                pa.setOrientationRequested(orientation == 0 ? PageAttributes.OrientationRequestedType.PORTRAIT
                        : PageAttributes.OrientationRequestedType.LANDSCAPE);
            }
            else
            {
                pa.setOrientationRequestedToDefault();
            }

            // The dialog is suppressed when the caller asks for it once and the usePrintDialog
            // toggle is off. It is shown when the caller passes false, or when the toggle is on.
            ja.setDialog(dialogOnce && !usePrintDialog() ? JobAttributes.DialogType.NONE : JobAttributes.DialogType.NATIVE);

            return Toolkit.getDefaultToolkit().getPrintJob(frame, jobtitle, ja, pa);
        }

        return null;
    }

    /**
     * Reads the look and feel's "control" colour, which is null when the current look and feel
     * does not define that key.
     */
    public static Color getControlBGColor()
    {
        return UIManager.getColor("control");
    }

    public static void setControlBGColor(Component c)
    {
        c.setBackground(getControlBGColor());
    }

    /**
     * Uses only the primary screen size reported by the toolkit; on Windows 1920x1080 gives a
     * 1920x1052 rectangle at the origin.
     */
    public static Rectangle getScreenRect()
    {
        Dimension p = Toolkit.getDefaultToolkit().getScreenSize();

        if (isWindows)
        {
            // Leave room for the task bar
            p.height -= 28;
        }
        
        return new Rectangle(0, 0, p.width, p.height);
    }

    /**
     * Returns the bounds of the first screen device whose rectangle contains the point, in the
     * order the environment lists them; with two side-by-side monitors 1920 pixels wide, x = 2000
     * picks the second.
     */
    public static Rectangle getDesktopBounds(int x, int y)
    {
        GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        for (GraphicsDevice gd : gds)
        {
            Rectangle r = gd.getDefaultConfiguration().getBounds();

            if (r.contains(x, y))
            {
                return r;
            }
        }

        return getScreenRect(); // Point outside all the bounds, fall back to the screen rectangle
    }

    /**
     * Looks up the monitor under the component's centre. A showing component uses its on-screen
     * location; otherwise its window's location is used together with that window's size. A null
     * component, or one with no window, yields getScreenRect.
     */
    public static Rectangle getDesktopBounds(Component c)
    {
        if (c != null)
        {
            Point p = null;

            if (c.isShowing())
            {
                p = c.getLocationOnScreen();
            }
            else
            {
                if (!(c instanceof Window))
                {
                    c = SwingUtilities.getWindowAncestor(c);
                }

                if (c != null)
                {
                    p = c.getLocation();
                }
            }

            if ((p != null) && (c != null))
            {
                return getDesktopBounds(p.x + (c.getWidth() / 2), p.y + (c.getHeight() / 2));
            }
        }

        return getScreenRect();
    }

    public static boolean isWindows()
    {
        return isWindows;
    }

    /**
     * Maps the look and feel's display name to a LAF_ constant. "Windows" becomes LAF_WIN_XP only
     * while the desktop property reports an active XP style theme, otherwise LAF_WIN_STD. A name
     * that matches no case and contains neither "Mac" nor "GTK" leaves lafType as it was.
     */
    public static void updateLAF(LookAndFeel laf)
    {
        final String lafName = laf.getName();
        
        switch (lafName)
        {
            case "Metal": lafType = LAF_METAL; break;
            case "Windows Classic": lafType = LAF_WIN_STD; break;
            case "Windows":
                lafType = LAF_WIN_STD;
                try
                {
                    Object xpstyle = Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
                    
                    if (Boolean.TRUE.equals(xpstyle))
                    {
                        lafType = LAF_WIN_XP;
                    }
                }
                catch (Throwable t)
                    {
                    }
                break;
            case "CDE/Motif": lafType = LAF_MOTIF; break;
            case "Nimbus": lafType = LAF_NIMBUS; break;
            default:
                if (lafName.contains("Mac"))
                {
                    lafType = LAF_MAC;
                }
                else if (lafName.contains("GTK"))
                {
                    lafType = LAF_GTK;
                }
                break;
        }
    }

    /**
     * Builds a multi-line report of the values detected at class load. Default scaling is the DPI
     * divided by 0.96 and truncated, so 144 DPI prints 150%, and the UI scale prints "n/a" when it
     * is 0.
     */
    public static String onAWTInit()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("\n-------------------");
        sb.append("\nOS name           = ").append(osName);
        sb.append("\nOS version        = ").append(osVersion);
        sb.append("\n64-bit VM         = ").append(is64bit);
        sb.append("\nJava vendor       = ").append(javaVendor);
        sb.append("\nJava name         = ").append(javaName);
        sb.append("\nJava version      = ").append(javaVersion);
        sb.append("\nMajor version     = ").append(javaVer);
        sb.append("\nJava 2D UI scale  = ");
        if (java2D_UIScale > 0)
        {
            sb.append(java2D_UIScale);
        }
        else
        {
            sb.append("n/a");
        }
        sb.append("\nScaling enabled   = ").append(javaScalingEnabled);
        sb.append("\nScreen resolution = ").append(screenResolution);
        sb.append("\nDefault scaling   = ").append((int)(screenResolution/0.96)).append('%');
        sb.append("\nAntialiased text  = ").append(antialiasedText);
        sb.append("\n\nRendering hints:");
        
        if (renderingHints == null)
        {
            sb.append(" none");
        }
        else for (Map.Entry<?,?> e : renderingHints.entrySet())
        {
            sb.append("\n  ").append(e.getKey()).append(" = ").append(e.getValue());
        }
        
        sb.append("\n-------------------\n");
        
        return sb.toString();
    }

    /**
     * Records the LAF type first, so the LF query methods are already current when LafTweakFactory
     * builds the tweaks.
     */
    public static UITweaks initializeLAF(LookAndFeel laf, double uiScaledUpFactor)
    {
        updateLAF(laf);

        return LafTweakFactory.getTweaks(laf, uiScaledUpFactor, true);
    }
    
    /**
     * True for both Windows categories, the classic one and the XP style one.
     */
    public static boolean isWindowsLF()
    {
        return (lafType == LAF_WIN_STD) || (lafType == LAF_WIN_XP);
    }

    public static boolean isWindowsXPLF()
    {
        return lafType == LAF_WIN_XP;
    }

    public static boolean isMetalLF()
    {
        return lafType == LAF_METAL;
    }

    public static boolean isGTKLF()
    {
        return lafType == LAF_GTK;
    }

    public static boolean isMotifLF()
    {
        return lafType == LAF_MOTIF;
    }

    public static boolean isNimbusLF()
    {
        return lafType == LAF_NIMBUS;
    }

    public static boolean isMacLF()
    {
        return lafType == LAF_MAC;
    }
    
    public static int getLAF()
    {
        return lafType;
    }
    
    /**
     * Double-checked: the list is built once under the class lock. Family names, font names and
     * logical names all go into one set, so duplicates collapse; the set is then filtered and
     * sorted with an English Collator.
     */
    public static String[] getAvailableFonts()
    {
        if (fonts == null) synchronized (Plaf.class)
        {
            if (fonts == null)
            {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                HashSet<String> set = new HashSet<>();
                
                for (Font font : ge.getAllFonts())
                {
                    set.add(font.getFamily());
                    set.add(font.getFontName());
                    set.add(font.getName());
                }

                for (Iterator<String> it = set.iterator(); it.hasNext();)
                {
                    Font f = new Font(it.next(), Font.PLAIN, 16);

                    // Scans the printable ASCII range 33 to 126 and removes the name at the first
                    // character its plain 16-point font cannot show, through the iterator so the
                    // set is not changed behind the loop.
                    for (int i = 33; i < 127; i++)
                    {
                        if (!f.canDisplay(i))
                        {
                            it.remove();
                            break;
                        }
                    }
                }

                String[] s = set.toArray(new String[set.size()]);
                Arrays.sort(s, Collator.getInstance(Locale.ENGLISH));
                
                fonts = s;
            }
        }
        
        return fonts;
    }

    /**
     * Exact, case-sensitive match against the filtered list, so a font lacking any printable ASCII
     * character counts as absent; the first call may build that list.
     */
    public static boolean hasFont(String name)
    {
        String[] fonts = getAvailableFonts();

        for (String s : fonts)
        {
            if (s.equals(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the cache into a local once and uses no lock, so two threads may build the list at the
     * same time, and the last assignment stays. A name is kept only if its bold 16-point font
     * shows the whole test string, 'l' and 'W' have equal widths, and ten dots measure the same as
     * ten W's.
     */
    public static String[] getAvailableMonospacedFonts()
    {
        String[] mono = monospacedFonts;

        if (mono == null)
        {
            String[] fonts = getAvailableFonts();
            String[] pass = new String[fonts.length];
            int count = 0;
            FontMetrics fm;
            
            for (int i = 0, len = fonts.length; i < len; i++)
            {
                String name = fonts[i];
                
                if ((name.indexOf("Gothic") >= 0) || (name.indexOf("Mincho") >= 0))
                {
                    continue; // Skip Japanese fonts
                }
                
                Font f = new Font(name, Font.BOLD, 16);
                
                // canDisplayUpTo returns -1 only when every character can be shown, so a font
                // missing any of the test letters is excluded.
                if ((f.canDisplayUpTo("abcABC123+-*\u00e5\u00e4\u00f6\u00c5\u00c4\u00d6") < 0) // Test basic Swedish
                    && ((fm = getFontMetrics(f)).charWidth('l') == fm.charWidth('W'))
                    && (fm.stringWidth("..........") == fm.stringWidth("WWWWWWWWWW"))) // assume monospaced
                {
                    pass[count++] = name;
                }
            }
            
            // pass is sized for the case where every name passes; only the count filled entries
            // are copied into the exact-size result.
            mono = new String[count];
            System.arraycopy(pass, 0, mono, 0, count);
            monospacedFonts = mono;
        }
        
        return mono;
    }

    /**
     * Measures with a throwaway Graphics from the shared 1x1 image and disposes it after use; a
     * HeadlessException falls back to the toolkit's metrics.
     */
    public static FontMetrics getFontMetrics(Font font)
    {
        try
        {
            Graphics2D g = getGraphics();
            FontMetrics fm = g.getFontMetrics(font);
            
            g.dispose();
            
            return fm;
        }
        catch (HeadlessException e)
            {
                return Toolkit.getDefaultToolkit().getFontMetrics(font); // AWT possibly not fully initialized
            }
    }
    
    /**
     * A null component uses the image-based metrics; otherwise the component's own, with the same
     * headless fallback.
     */
    public static FontMetrics getFontMetrics(Component c, Font font)
    {
        try
        {
            return c == null ? getFontMetrics(font) : c.getFontMetrics(font);
        }
        catch (HeadlessException e)
            {
                return Toolkit.getDefaultToolkit().getFontMetrics(font); // AWT possibly not fully initialized
            }
    }

    /**
     * When printVer3 is nonzero, first calls a static printWindow(Component) on the class named by
     * replacing ".Plaf" with ".dde.DDEServer" in this class's name. Only a Boolean TRUE result
     * ends there; false, null or any throwable moves on to ComponentPrinter2D, whose exceptions go
     * to the log.
     */
    public static void printWindow(LogEvent log, Component component, boolean fullPage)
    {
        if (!(printVer3 == 0)) // Try to call the DDE handler as first attempt
        {
            try
            {
                Class<?> cls = Class.forName(Plaf.class.getName().replace(".Plaf", ".dde.DDEServer"));
                Method mtd = cls.getMethod("printWindow", Component.class);
                Object success = mtd.invoke(null, component);
                
                if (Boolean.TRUE.equals(success))
                {
                    return;
                }
            }
            catch (Throwable t)
               {
               }
        }
        
        try // Fall back to printing with ComponentPrinter2D
        {
            if (!ComponentPrinter2D.render(log, component, fullPage))
            {
                return;
            }
        }
        catch (Throwable t)
           {
               log.logInternalProgramError("Error printing", t);
           }
    }
    
    /**
     * grabFocus moves focus unconditionally; then mnemonics are switched on globally in UIManager
     * unless already TRUE, and any failure there is ignored.
     */
    public static void setFocus(JComponent c)
    {
        c.grabFocus();
        
        try
        {
            Object b = UIManager.get("Button.showMnemonics");
            
            if (!Boolean.TRUE.equals(b))
            {
                UIManager.put("Button.showMnemonics", Boolean.TRUE);
            }
        }
        catch (Throwable t)
            {
            }
    }

    /**
     * A window is returned as itself; any other component yields its window ancestor, or null when
     * it has none.
     */
    public static Window getWindowForComponent(Component c)
    {
        return c instanceof Window ? (Window)c : SwingUtilities.windowForComponent(c);
    }
    
    /**
     * Application-wide focus owner, unlike findFocusOwner, which limits the answer to one
     * container.
     */
    public Component getFocusOwner()
    {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

    /**
     * Returns the focus owner only when it is c or lies inside c, using the window's most recent
     * focus owner when the window currently holds no focus; null when c is null, is not in its
     * window, or contains no focus owner.
     */
    public static Component findFocusOwner(Container c)
    {
        if (c != null)
        {
            Window window = getWindowForComponent(c);

            if ((window != null) && ((window == c) || window.isAncestorOf(c)))
            {
                Component focusOwner = window.getFocusOwner();

                if (focusOwner == null)
                {
                    focusOwner = window.getMostRecentFocusOwner();
                }

                if ((focusOwner != null) && ((c == focusOwner) || c.isAncestorOf(focusOwner)))
                {
                    return focusOwner;
                }
            }
        }

        return null;
    }

    /**
     * mailto URLs go to the mail client and all others to the browser through Desktop. URI syntax
     * or I/O errors return false at once; any other failure, such as an unsupported desktop
     * action, falls back to explorer.exe, but only on Windows.
     */
    public static boolean showDocument(URL url)
    {
        boolean mail = "mailto".equalsIgnoreCase(url.getProtocol());
        
        try
        {
            try
            {
                Desktop desktop = Desktop.getDesktop();
                URI uri = url.toURI();
                
                if (mail)
                {
                    desktop.mail(uri);
                }
                else
                {
                    desktop.browse(uri);
                }
    
                return true;
            }
            catch (URISyntaxException | IOException e)
                {
                    return false;
                }
            catch (Throwable e)
            {
                if (!isWindows)
                {
                    return false;
                }

                // Fall back to Windows Explorer
                Process proc = new ProcessBuilder("explorer.exe", url.toExternalForm()).start();
                
                try
                {
                    // exitValue throws while the process is still running, which counts as
                    // success; a finished process counts as success for any non-negative exit
                    // code.
                    int result = proc.exitValue();
                    
                    if (result >= 0)
                    {
                        return true;
                    }
                }
                catch (IllegalThreadStateException t)
                    {
                        return true; // Still running
                    }
            }

            // Reached only on Windows when explorer has already exited with a negative code.
            return false;
        }
        catch (Throwable e)
            {
                return false;
            }
    }

    /**
     * Focus moves to the button first; with accelerator set, doClick is queued so it runs after
     * the events already waiting rather than inside the current one. Without accelerator only the
     * focus moves.
     */
    public void invokeAction(AbstractButton ab, boolean accelerator)
    {
        ab.grabFocus(); // Focus may still be on a text field
        
        if (accelerator)
        {
            EventQueue.invokeLater(() -> ab.doClick());
        }
    }

    /**
     * Sets the mnemonic of a button and the index of the character to underline.
     * @param ab
     * @param mnemonic
     * @param mnemonicIdx
     */
    public void setMnemonic(AbstractButton ab, char mnemonic, int mnemonicIdx)
    {
        ab.setMnemonic((int) mnemonic);
        ab.setDisplayedMnemonicIndex(mnemonicIdx);
    }

    /**
     * Draws with the shared rendering hints; text that is null, empty or only spaces draws
     * nothing.
     */
    public static void drawString(Graphics g, String text, int x, int y)
    {
        drawStringUnderlineCharAt(g, text, -1, x, y);
    }
    
    /**
     * Same as drawString, but the Graphics keeps its own hints.
     */
    public static void drawString2(Graphics g, String text, int x, int y)
    {
        drawStringUnderlineCharAt2(g, text, -1, x, y);
    }

    /**
     *@throws NullPointerException if graphics object is null
     */
    public static void drawStringUnderlineCharAt(Graphics g, String text, int underlinedIndex, int x, int y)
    {
        if ((text != null) && (text.length() > 0))
        {
            boolean apply = false;
            
            // Scans from the end and stops at the first non-space, so "  ab" is drawn while "   "
            // returns at once.
            for (int i = text.length() - 1; i >= 0; i--)
            {
                if (text.charAt(i) != ' ') // Don't bother applying hints if only spaces are present
                {
                    apply = true;
                    break;
                }
            }
            
            if (!apply)
            {
                return;
            }
            
            // The current hints are saved and restored after drawing, so the desktop hints and any
            // forced antialiasing affect only this string.
            if (g instanceof Graphics2D)
            {
                Graphics2D g2 = (Graphics2D)g;
                RenderingHints hints = g2.getRenderingHints();
                
                if (applyRenderingHints(g2))
                {
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                }

                BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, underlinedIndex, x, y);

                g2.setRenderingHints(hints);
                
                return;
            }
            
            // A plain Graphics is drawn without any hints.
            BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, underlinedIndex, x, y);
        }
    }

    /**
     * Same blank-text check as drawStringUnderlineCharAt, but it never touches rendering hints.
     */
    public static void drawStringUnderlineCharAt2(Graphics g, String text, int underlinedIndex, int x, int y)
    {
        if ((text != null) && (text.length() > 0))
        {
            boolean apply = false;
            
            for (int i = text.length() - 1; i >= 0; i--)
            {
                if (text.charAt(i) != ' ') // Don't bother drawing if only spaces are present
                {
                    apply = true;
                    break;
                }
            }
            
            if (!apply)
            {
                return;
            }

            BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, underlinedIndex, x, y);
        }
    }
    
    /**
     * Copies the desktop font hints onto g2 when there are any, then tells the caller whether to
     * force text antialiasing, fractional metrics and quality rendering itself: true only when the
     * desktop hints did not already enable text antialiasing.
     */
    private static boolean applyRenderingHints(Graphics2D g2)
    {
        if (renderingHints != null)
        {
            g2.setRenderingHints(renderingHints); // Desktop font hints
        }

        return !antialiasedText;
    }

    /**
     * Creates the 1x1 volatile image on first use and caches it. Each call returns a new Graphics
     * with hints applied, which the caller has to dispose, as getFontMetrics does.
     */
    public static Graphics2D getGraphics()
    {
        Image graphicsImage = Plaf.graphicsImage;

        if (graphicsImage == null)
        {
            graphicsImage = Plaf.graphicsImage = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration().createCompatibleVolatileImage(1, 1);
        }

        Graphics2D g2 = (Graphics2D)graphicsImage.getGraphics();
        
        if (applyRenderingHints(g2))
        {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }

        return g2;
    }
    
    /**
     * c.getGraphics is null for a component that is not yet displayable, and then the image-based
     * Graphics is returned instead.
     */
    public static Graphics2D getGraphics(JComponent c)
    {
        Graphics gr = c.getGraphics();
        
        return gr instanceof Graphics2D ? getGraphics(gr) : getGraphics();
    }
    
    /**
     * Applies the shared hints to the given Graphics in place and returns that same object; a
     * plain Graphics yields null.
     */
    public static Graphics2D getGraphics(Graphics g)
    {
        if (g instanceof Graphics2D)
        {
            Graphics2D g2 = (Graphics2D)g;
            
            if (applyRenderingHints(g2))
            {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            }
            
            return g2;
        }
        
        return null;
    }
    
    /**
     * Toolkit failures, such as a key with no locking state, are reported as false.
     */
    public static boolean getLockingKeyState(int keyCode)
    {
        try
        {
            return Toolkit.getDefaultToolkit().getLockingKeyState(keyCode);
        }
        catch (Throwable t)
            {
            }
        
        return false;
    }

    /**
     * Any failure is ignored, so the key state may simply stay as it was.
     */
    public static void setLockingKeyState(int keyCode, boolean state)
    {
        try
        {
            Toolkit.getDefaultToolkit().setLockingKeyState(keyCode, state);
        }
        catch (Throwable t)
            {
            }
    }

    public static PKeyEvent copyKeyEvent(Component target, KeyEvent ke)
    {
        return new PKeyEvent(target, ke);
    }

    /**
     * Registers a global key listener; the returned object is passed to removeKeyListener.
     */
    public static Object addKeyListener(KeyListener kl)
    {
        KeyEventForwarder forwarder = new KeyEventForwarder(kl);

        // KEY_EVENT_MASK limits the forwarder to key events, which the toolkit reports from any
        // component.
        Toolkit.getDefaultToolkit().addAWTEventListener(forwarder, AWTEvent.KEY_EVENT_MASK);

        return forwarder;
    }
    
    /**
     * Takes the object returned by addKeyListener; null is ignored.
     */
    public static void removeKeyListener(Object forwarder)
    {
        if (forwarder != null)
        {
            Toolkit.getDefaultToolkit().removeAWTEventListener((AWTEventListener)forwarder);
        }            
    }

    /**
     * Prefers the native maximized state. If the toolkit does not support it, or the check throws,
     * the frame is sized to the monitor under its centre instead.
     */
    public static void maximize(Frame f)
    {
        try
        {
            Toolkit tk = Toolkit.getDefaultToolkit();

            if (tk.isFrameStateSupported(Frame.MAXIMIZED_BOTH))
            {
                f.setExtendedState(Frame.MAXIMIZED_BOTH);
                return;
            }
        }
        catch (Throwable t)
            {
            }

        f.setBounds(getDesktopBounds(f));
    }

    /**
     * Masks with both bits, so a frame maximized in only one direction also counts.
     */
    public static boolean isMaximized(Frame f)
    {
        return ((f.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0);
    }

    public static Rectangle getNormalBounds(JInternalFrame jif)
    {
        return jif.getNormalBounds();
    }

    /**
     * Divides each field in place by the effective scaling, rounding to nearest: with 1.5, x 150
     * becomes 100 and width 301 becomes 201. Returns the same rectangle.
     */
    public static Rectangle scaleDown(Rectangle r)
    {
        double f = getEffectiveScaling();
        
        if ((f > 0) && (f != 1))
        {
            r.x = (int)Math.round(r.x / f);
            r.y = (int)Math.round(r.y / f);
            r.width = (int)Math.round(r.width / f);
            r.height = (int)Math.round(r.height / f);
        }

        return r;
    }

    /**
     * Multiplies each field in place, rounding to nearest: with 1.5, width 201 becomes 302, so a
     * round trip through scaleDown can end one pixel off.
     */
    public static Rectangle scaleUp(Rectangle r)
    {
        double f = getEffectiveScaling();

        if ((f > 0) && (f != 1))
        {
            r.x = (int)Math.round(r.x * f);
            r.y = (int)Math.round(r.y * f);
            r.width = (int)Math.round(r.width * f);
            r.height = (int)Math.round(r.height * f);
        }

        return r;
    }

    /**
     * Only the key location is tested, so any key code at a right-side or numpad location returns
     * true.
     */
    public static boolean isRightCtrl(KeyEvent ke)
    {
        return (ke.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) || (ke.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD);
    }
    
    /**
     * Checks the filtered font list, so "Courier New" counts only if it can show all printable
     * ASCII characters; the first call may build that list.
     */
    public static String getPrintFontName(String defaultName)
    {
        String printFont = "Monospaced";
        
        if (hasFont("Courier New"))
        {
            printFont = "Courier New";
        }
        
        return printFont;
    }

    /**
     * Shows the component's window and requests focus for the component, directly on the event
     * thread or queued from any other thread; null is ignored.
     */
    public static void restorePrintFocus(Component c)
    {
        if (c == null)
        {
            return;
        }

        Runnable r = () ->
            {
                Component tc = c;
                Window w = null;

                if (tc instanceof Window)
                {
                    w = (Window)tc;
                }
                else
                {
                    w = SwingUtilities.windowForComponent(tc);
                }

                if (w != null)
                {
                    w.show();
                    tc.requestFocus();
                }
                else
                {
                    tc.requestFocus();
                }
            };

        if (EventQueue.isDispatchThread())
        {
            r.run();
        }
        else
        {
            EventQueue.invokeLater(r);
        }
    }
    
    /**
     * Scales the font so the bounds of "W" fill the given box: with "W" measured 10 by 12 and a
     * box of 20 by 24, both scale factors are 2. A non-2D Graphics or any other failure returns
     * null.
     */
    public static Font deriveFont(Graphics g, Font font, int maxWidth, int maxHeight)
    {
        try
        {
            Rectangle2D r2d = font.getStringBounds("W", ((Graphics2D)g).getFontRenderContext());
            AffineTransform at = new AffineTransform();
         
            at.setToScale(maxWidth / r2d.getWidth(), maxHeight / r2d.getHeight());
            return font.deriveFont(at);
        }
        catch (Throwable t)
            {
            }

        return null;
    }

    /**
     * Returns the previous shape antialiasing state so the caller can restore it. Enabling also
     * turns on fractional metrics and quality rendering; disabling resets antialiasing and metrics
     * to default but leaves the rendering hint as it was. Failures, including a non-2D Graphics,
     * return false.
     */
    public static boolean setAntiAlias(Graphics g, boolean enable)
    {
        boolean antiAliased = false;

        try
        {
            Graphics2D g2 = (Graphics2D)g;

            antiAliased = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
                .equals(RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, enable ? RenderingHints.VALUE_ANTIALIAS_ON :
                RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, enable ? RenderingHints.VALUE_FRACTIONALMETRICS_ON :
                RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
            
            if (enable)
            {
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            }
        }
        catch (Throwable t)
            {
            }

        return antiAliased;
    }

    /**
     * Acts only when applyRenderingHints returns true, a call which also copies the desktop hints
     * onto the Graphics. When the desktop already antialiases text nothing else changes and false
     * is returned; otherwise it returns the previous text antialiasing state and sets the hints as
     * setAntiAlias does for shapes.
     */
    public static boolean setTextAntiAlias(Graphics g, boolean enable)
    {
        boolean antiAliased = false;

        try
        {
            Graphics2D g2 = (Graphics2D)g;
            
            if (applyRenderingHints(g2))
            {
                antiAliased = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)
                    .equals(RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, enable ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
                    RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, enable ? RenderingHints.VALUE_FRACTIONALMETRICS_ON :
                    RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
                
                if (enable)
                {
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                }
            }
        }
        catch (Throwable t)
            {
            }

        return antiAliased;
    }

    /**
     * Draws a line pixel by pixel in the given style and returns the pattern position for the next
     * segment. Steps follow the longer axis, giving max(|dx|, |dy|) + 1 pixels each rounded from
     * the exact line. An out-of-range pattern draws a solid line and returns mark unchanged.
     */
    public static int bgLine(Graphics g, int x1, int y1, int x2, int y2, int pattern, int mark)
    {
        if (pattern != LINE_INVISIBLE)
        {
            if ((pattern <= 0) || (pattern > LINE_INVISIBLE))
            {
                g.drawLine(x1, y1, x2, y2);
                return mark;
            }

            int dx = x2 - x1, dy = y2 - y1;            
            int n = Math.max(Math.abs(dx), Math.abs(dy));
            String ptn = linePatterns[pattern - 1];
            int len = ptn.length();
            int x = x1, y = y1;

            // The last pixel's mark is returned without advancing, so a segment starting at that
            // pixel repeats its position. With "10" from (0,0) to (4,0) and mark 0, x = 0, 2 and 4
            // are plotted and 4 is returned. A zero-length line plots one pixel and breaks before
            // any division by n.
            for (int i = 0; ; mark++)
            {
                if (ptn.charAt(mark % len) == '1')
                {
                    g.drawLine(x, y, x, y);
                }
                
                if ((x == x2) && (y == y2))
                {
                    break;
                }

                i++;
                x = x1 + (int)Math.round(i * dx / (double)n);
                y = y1 + (int)Math.round(i * dy / (double)n);
            }
        }
        
        return mark;
    }

    /**
     * Draws a small marker symbol centered at the given point.
     * @param g
     * @param x0
     * @param y0
     * @param mark
     * @param fgcolor1 fill color of the square marker, may be null
     */
    public static void bgMark(Graphics g, int x0, int y0, int mark, Color fgcolor1)
    {
        // Each case draws a shape of about seven pixels around (x0, y0) in the current colour;
        // case 6 fills the diamond and then falls into case 2 to outline it, and marks outside
        // 0..9 draw nothing.
        switch (mark)
        {
            case 0: // cross
                g.drawLine(x0 - 3, y0 - 3, x0 + 3, y0 + 3);
                g.drawLine(x0 - 3, y0 + 3, x0 + 3, y0 - 3);
                break;
            case 1: // plus
                g.drawLine(x0, y0 - 3, x0, y0 + 3);
                g.drawLine(x0 - 3, y0, x0 + 3, y0);
                break;
            case 6: // filled diamond
                g.fillPolygon(new int[] { x0 - 4, x0, x0 + 4, x0 }, new int[] { y0, y0 - 4, y0, y0 + 4 }, 4);
                // fall through
            case 2: // diamond
                g.drawPolygon(new int[] { x0 - 4, x0, x0 + 4, x0 }, new int[] { y0, y0 - 4, y0, y0 + 4 }, 4);
                break;
            case 3: // square
                // drawRect covers 7 pixels, so the fill starts one pixel in and covers the 5
                // pixels inside the outline; the previous colour is restored afterwards.
                g.drawRect(x0 - 3, y0 - 3, 6, 6);
                if (fgcolor1 != null)
                {
                    Color color = g.getColor();

                    g.setColor(fgcolor1);
                    g.fillRect(x0 - 2, y0 - 2, 5, 5);
                    g.setColor(color);
                }
                break;
            case 4: // asterisk
                g.drawLine(x0 - 3, y0, x0 + 4, y0);
                g.drawLine(x0 - 2, y0 - 3, x0 - 1, y0 - 3);
                g.drawLine(x0 + 2, y0 - 3, x0 + 3, y0 - 3);
                g.drawLine(x0 - 2, y0 + 3, x0 - 1, y0 + 3);
                g.drawLine(x0 + 2, y0 + 3, x0 + 3, y0 + 3);
                g.drawLine(x0 - 1, y0 - 2, x0 + 2, y0 + 2);
                g.drawLine(x0 - 1, y0 + 2, x0 + 2, y0 - 2);
                break;
            case 5: // cross and plus
                g.drawLine(x0 - 3, y0, x0 + 3, y0);
                g.drawLine(x0, y0 - 3, x0, y0 + 3);
                g.drawLine(x0 - 3, y0 - 3, x0 + 3, y0 + 3);
                g.drawLine(x0 - 3, y0 + 3, x0 + 3, y0 - 3);
                break;
            case 7:
                g.fillRect(x0 - 3, y0 - 3, 7, 7);
                break;
            case 8:
                g.drawOval(x0 - 3, y0 - 3, 6, 6);
                break;
            case 9:
                g.fillOval(x0 - 2, y0 - 2, 5, 5);
                break;
        }
    }
    
    /**
     * Negative sizes are allowed: x2 and y2 come from the signed size and the fill starts at the
     * smaller corner. The four border segments share one mark, so a dashed pattern runs on around
     * the corners. With a border, x = 10 and width 5 put the border at x 10 and 15 and the fill at
     * 11 to 14.
     */
    public static void bgRect(Graphics g, int x, int y, int width, int height, int borderIndex, Color borderColor,
            int fillIndex, Color fillColor, Color backgroundColor)
    {
        if ((width != 0) && (height != 0))
        {
            int x2 = x + width;
            int y2 = y + height;
            
            width = Math.abs(width);
            height = Math.abs(height);

            if (borderIndex != LINE_INVISIBLE)
            {
                g.setColor(borderColor);

                int mark = 0;
                
                mark = bgLine(g, x, y, x2, y, borderIndex, mark);
                mark = bgLine(g, x2, y, x2, y2, borderIndex, mark);
                mark = bgLine(g, x2, y2, x, y2, borderIndex, mark);
                mark = bgLine(g, x, y2, x, y, borderIndex, mark);
                
                // Compensate for the extra width or height by 1 pixel
                width--;
                height--;
            }

            if ((width > 0) && (height > 0))
            {
                // Only a fillIndex of 15 selects fillColor; every other value fills with
                // backgroundColor. Without a border the fill keeps the full width and height,
                // still starting one pixel past the smaller corner.
                g.setColor(fillIndex == 15 ? fillColor : backgroundColor);
                g.fillRect(Math.min(x, x2) + 1, Math.min(y, y2) + 1, width, height);
            }
        }
    }

    /**
     * A consumed event never counts; otherwise the context-menu key, or Shift+F10 with neither
     * Ctrl nor Alt, does.
     */
    public static boolean isContextMenu(KeyEvent ke)
    {
        if (!ke.isConsumed())
        {
            return (ke.getKeyCode() == 525) // CONTEXT_MENU
                || ((ke.getKeyCode() == KeyEvent.VK_F10) && ke.isShiftDown() && !ke.isControlDown() && !ke.isAltDown());
        }

        return false;
    }
    
    /**
     * Press, release and click events are all accepted, each counting when it is a popup trigger
     * or carries the middle or right button mask.
     */
    public static boolean isContextMenu(MouseEvent me)
    {
        int id = me.getID();
        
        return ((id == MouseEvent.MOUSE_PRESSED) || (id == MouseEvent.MOUSE_RELEASED) || (id == MouseEvent.MOUSE_CLICKED))
            && (me.isPopupTrigger() || ((me.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0));
    }

    public static void setIconImage(Container c, ImageIcon ii)
    {
        setIconImages(c, ii);
    }
    
    public static void setIconImages(Container c, ArrayList<ImageIcon> list)
    {
        setIconImages(c, list.toArray(new ImageIcon[list.size()]));
    }
    
    /**
     * An internal frame takes the first icon with a positive size; a window takes the images of
     * all such icons in order. Null icons are skipped and any failure is ignored.
     */
    public static void setIconImages(Container c, ImageIcon... iia)
    {
        try
        {
            if (c instanceof JInternalFrame)
            {
                JInternalFrame jif = (JInternalFrame)c;

                for (ImageIcon ii : iia)
                {
                    if ((ii != null) && (ii.getIconWidth() > 0) && (ii.getIconHeight() > 0))
                    {
                        jif.setFrameIcon(ii);
                        break;
                    }
                }
            }
            else if (c instanceof Window)
            {
                ArrayList<Image> list = new ArrayList<>();
                
                for (ImageIcon ii : iia)
                {
                    if ((ii != null) && (ii.getIconWidth() > 0) && (ii.getIconHeight() > 0))
                    {
                        Image img = ii.getImage();

                        if (img != null)
                        {
                            list.add(img);
                        }
                    }
                }
                
                ((Window)c).setIconImages(list);
            }
        }
        catch (Throwable e)
            {
            }
    }

    /**
     * An internal frame gets only the first image, wrapped as its icon, and an empty list leaves
     * it unchanged; a window receives the whole list.
     */
    public static void setIconImages(Container c, List<Image> list)
    {
        if (c instanceof JInternalFrame)
        {
            if (!list.isEmpty())
            {
                JInternalFrame jif = (JInternalFrame)c;

                jif.setFrameIcon(new ImageIcon(list.get(0)));
            }
        }
        else if (c instanceof Window)
        {
            ((Window)c).setIconImages(list);
        }
    }
    
    /**
     * Returns null when the clipboard is empty, holds no string or cannot be read.
     */
    public static String getClipboardString()
    {
        String text = null;

        try
        {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

            if (t != null)
            {
                text = (String)t.getTransferData(DataFlavor.stringFlavor);
            }
        }
        catch (Throwable e)
            {
            }

        return text;
    }

    public static boolean setClipboard(String text)
    {
        return setClipboard(text, null);
    }

    public static boolean setClipboard(Image image)
    {
        return setClipboard(null, image);
    }

    /**
     * Places both parts on the system clipboard at once with no owner; returns false if the
     * clipboard is unavailable or refuses the contents.
     */
    public static boolean setClipboard(String text, Image image)
    {
        ClipboardTransferable transferable = new ClipboardTransferable(text, image);
            
        try
        {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
            
            return true;
        }
        catch (Throwable e)
            {
            }
        
        return false;
    }

    public static Transferable createTransferable(String text, Image image)
    {
        return new ClipboardTransferable(text, image);
    }
    
    /**
     * Immutable pair of an optional text and an optional image placed on the clipboard together.
     */
    static class ClipboardTransferable implements Transferable
    {
        private final String text;
        private final Image image;

        ClipboardTransferable(String text, Image image)
        {
            this.text = text;
            this.image = image;
        }
        
        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            // With only an image it lists imageFlavor alone; in every other case stringFlavor
            // comes first, followed by imageFlavor when an image is present.
            return image == null ? new DataFlavor[] { DataFlavor.stringFlavor } :
                text == null ? new DataFlavor[] { DataFlavor.imageFlavor } :
                    new DataFlavor[] { DataFlavor.stringFlavor, DataFlavor.imageFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return (text != null) && DataFlavor.stringFlavor.equals(flavor)
                || (image != null) && DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flav) throws IOException, UnsupportedFlavorException
        {
            // A known flavor whose part is absent throws IOException; an unknown flavor throws
            // UnsupportedFlavorException.
            if (DataFlavor.stringFlavor.equals(flav))
            {
                if (text == null)
                {
                    throw new IOException("No String present");
                }
                return text;
            }
            else if (DataFlavor.imageFlavor.equals(flav))
            {
                if (image == null)
                {
                    throw new IOException("No Image present");
                }
                return image;
            }
            
            throw new UnsupportedFlavorException(flav);
        }
    }

    /**
     * Returns the native window handle of the component's window, or 0. It is only attempted below
     * Java 16, and only a peer of class sun.awt.windows.WWindowPeer yields a value, read under the
     * window's tree lock. Any reflective failure prints a stack trace and returns 0.
     */
    public static long getHWND(Component c)
    {
        long hwnd = 0;
        
        if (javaVer < 16) // Only attempted before Java 16
        {
            Window window = getWindowForComponent(c);

            if (window != null) try
            {
                Object cp = null;

                if (isJava_9)
                {
                    // On Java 9 and newer the component accessor and its getPeer method are looked
                    // up once and kept in static fields; if the accessor is null, the lookup runs
                    // again on the next call.
                    if (getPeerMethod == null)
                    {
                        Class<?> accessor = Class.forName("sun.awt.AWTAccessor");
                        Method method = accessor.getDeclaredMethod("getComponentAccessor");
                        
                        componentAccessor = method.invoke(null);
                        
                        if (componentAccessor != null)
                        {
                            getPeerMethod = componentAccessor.getClass().getMethod("getPeer", Component.class);
                            getPeerMethod.setAccessible(true);
                        }
                    }

                    if (getPeerMethod != null)
                    {
                        cp = getPeerMethod.invoke(componentAccessor, window);
                    }
                }
                else
                {
                    cp = c.getClass().getMethod("getPeer").invoke(window);
                }
    
                if (cp != null)
                {
                    Class<?> cls = cp.getClass();
                    
                    if (cls.getName().equals("sun.awt.windows.WWindowPeer"))
                    {
                        synchronized (window.getTreeLock())
                        {
                            Method hwndMethod = cls.getMethod("getHWnd");
                            
                            hwnd = ((Number)hwndMethod.invoke(cp)).longValue();
                        }
                    }
                }
            }
            catch (Throwable e)
               {
                   e.printStackTrace(System.err);
               }
        }
        
        return hwnd;
    }

    /**
     * Cached by getHWND on its first Java 9 or newer call, together with getPeerMethod.
     */
    private static Object componentAccessor;

    /**
     * Made accessible once at lookup so later calls can invoke it directly.
     */
    private static Method getPeerMethod;
    
    /**
     * Adapts a KeyListener to the toolkit's AWT event listener interface; the same object serves
     * as the handle that removeKeyListener takes.
     */
    private static class KeyEventForwarder implements AWTEventListener
    {
        private final KeyListener listener;

        private KeyEventForwarder(KeyListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void eventDispatched(AWTEvent ae)
        {
            // Dispatches by event id to the matching KeyListener method; any other id is ignored.
            if (ae instanceof KeyEvent) switch (ae.getID())
            {
                    case KeyEvent.KEY_PRESSED:
                        listener.keyPressed((KeyEvent)ae);
                        break;
                    case KeyEvent.KEY_RELEASED:
                        listener.keyReleased((KeyEvent)ae);
                        break;
                    case KeyEvent.KEY_TYPED:
                        listener.keyTyped((KeyEvent)ae);
                        break;
            }
        }
    }
}
