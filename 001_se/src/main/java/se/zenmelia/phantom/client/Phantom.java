package se.zenmelia.phantom.client;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.auth.AuthCB;
import se.zenmelia.phantom.common.ControlPanel;
import se.zenmelia.phantom.common.DirectInterface;
import se.zenmelia.phantom.common.ILogConsole;
import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.TerminalWindowListener;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

public class Phantom extends JApplet
        implements ActionListener, PropertyChangeListener, VetoableChangeListener,
        Runnable, AuthCB, IAppListener, IPhantomFontScaling, LogEvent, ILogConsole,
        ZendaTecConstants {
    protected static boolean isApplet;
    static boolean skipVersionCheck;
    private static FontMetrics messageBoxFontMetrics;
    private static boolean showPrintDialogOnce;
    private static ImageIcon defaultIcon;
    private static final ArrayList<ImageIcon> defaultIcons = new ArrayList<>();
    static ImageIcon defaultLogo;
    static String userPropertiesPath;
    static boolean settingsSaveDisabled;
    static boolean verbose;
    static String jnlpRef;
    static boolean f10Disabled;
    static boolean f22Disabled;
    boolean sslEnabled;
    protected Container connectFrame;
    protected JLabel connectText;
    private String connectTitle;
    private Container dialogParent;
    private final ImageManager imageManager;
    protected SessionManager sessionManager;
    private URL codeBase;
    PSocket socket;
    private String[] hosts = new String[]{"localhost"};
    private int[] ports = new int[]{789};
    private int hostIndex;
    private DesktopPane desktopPane;
    private Container desktopContent;
    protected Color appBgColor;
    protected String[] applicationParameters;
    private String exitMessageText = LocalizedTextStrings.get(5);
    private String connectErrors;
    private long lastSendTime;
    private String ddeName;
    private DirectInterface directInterface;
    private DirectTransactionQueue directConnection;
    boolean exitRequested;
    private int dragMode;
    private TraceInterface traceInterface;
    // Made with the client, so that the -X parameters of startClient reach it
    private final Auth auth = new Auth(this);
    private String originalServer;
    int editMode;
    private int messageBoxCount;
    private boolean dragDropEnabled = true;
    boolean jnlpMode;
    protected boolean isFrameLess;
    ISystem systemIntegration;
    boolean webSocketMode;
    String webSocketUri = "/ZendaTecClient.ws";
    boolean multipleTerminals;
    boolean reconnecting;
    private boolean sessionWasLocked;
    public static final boolean isParallelRun;
    private boolean initStarted = false;
    private boolean lafSet;
    private JProgressBar progressBar;
    private static JFrame aboutFrame;
    private boolean exitInProgress;
    private long reconnectStart;
    private Timer reconnectTimer;
    private boolean reconnectPending;
    private boolean messageBoxDisplayed;
    private JInternalFrame internalFrame;
    private PPanel currentPanel;
    boolean inactiveFlag;
    private UITweaks tweaks;
    private final ArrayList<Window> openWindows = new ArrayList<>();

    static {
        Plaf plaf = Plaf.plaf;
        String msg = Utilities.enableUnlimitedCryptography();
        if (msg != null) System.err.println(msg);
        isApplet = true;
        boolean parallel = false;
        try {
            parallel = System.getProperty("EDITOR_PARALLEL") != null;
        } catch (Throwable ignored) {
        }
        isParallelRun = parallel;
    }

    protected static String onAWTInit() {
        return Plaf.onAWTInit();
    }

    public static void main(String[] args) {
        main(args, null);
    }

    public static void main(String[] args, TraceInterface info) {
        String[] parameters = expandParameterFiles(args);
        isApplet = false;
        main(parameters, info, new Phantom(null, parameters));
    }

    protected static void main(String[] args, TraceInterface info, Phantom phantom) {
        isApplet = false;
        phantom.configureMacLaf();
        startClient(args, info, phantom);
    }

    private void configureMacLaf() {
        if (Plaf.isMac) try {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "ZendaTec");
            System.setProperty("apple.awt.application.name", "ZendaTec");
            setLAF("MAC");
        } catch (Throwable ignored) {
        }
    }

    private static void startClient(String[] args, TraceInterface info, Phantom phantom) {
        String[] parameters = expandParameterFiles(args);
        try {
            phantom.setTraceInterface(info);
            for (int i = 0, max = parameters.length; i < max; i++) {
                String parameter = parameters[i];
                if (parameter.length() > 2) {
                    char char0 = parameter.charAt(0);
                    if ((char0 == '-' || char0 == '/') && parameter.charAt(1) == 'X') {
                        phantom.auth.initParams(parameter.substring(2));
                    }
                }
            }
            phantom.initStuff(null);
        } catch (Exception e) {
            System.out.println("Failure starting client: " + e);
            e.printStackTrace();
        }
    }

    public static boolean doShowPrintDialogOnce() {
        return showPrintDialogOnce;
    }

    public Phantom() {
        this(null, null);
    }

    public Phantom(DirectInterface directInterface, String[] applicationParameters) {
        // Control characters in the parameters are replaced by spaces
        if (applicationParameters != null)
            for (int i = applicationParameters.length; --i >= 0; ) {
                applicationParameters[i] = applicationParameters[i].replace('\r', ' ').replace('\n', ' ')
                        .replace('\t', ' ').replace('\f', ' ').replace('\u000B', ' ').replace('\b', ' ').trim();
            }
        this.applicationParameters = applicationParameters;
        if (directInterface != null) {
            isApplet = false;
            this.directInterface = directInterface;
            directInterface.setDirectCommunication(true);
        }
        if (!isApplet) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (!exitInProgress) {
                    logConsole("ZendaTec Client process exiting");
                    notifyServerExit();
                }
            }));
        }
        logConsole('\n' + getAppletInfo());
        if (!isEditor()) {
            String systemInfo = getSystemInfo();
            if (systemInfo != null) logConsole('\n' + systemInfo);
        }
        getParameters();
        imageManager = new ImageManager(this, codeBase); // Sets up the image delivery service.
        FontManager fm = FontManager.getInstance();
        if (!"0".equals(getStringParameter("SCALEIMAGES"))) {
            fm.init(imageManager);
        }
        imageManager.setResourceURL(getStringParameter("RESURL"));

        userPropertiesPath = Utilities.getUserPrivateDirectory(false);
        if (userPropertiesPath == null) {
            exitForSecurity("User's home directory couldn't be retrieved.");
            return;
        }
        logConsole("User private directory is " + userPropertiesPath);
        userPropertiesPath += ".ZendaTec.properties";
        if (defaultIcon == null) {
            double scale = fm.getImageScale();
            ArrayList<ImageIcon> icons = new ArrayList<>();
            ImageIcon icon = loadScaledIcon("PH_10.gif", scale);
            if (icon != null) icons.add(icon);
            icon = loadScaledIcon("PH16_10.gif", scale);
            if (icon != null) icons.add(icon);
            setDefaultIcons(icons);
        }
        if (defaultLogo == null) {
            defaultLogo = imageManager.getImage("zendatec.png", false);
            if (defaultLogo.getIconWidth() <= 0) defaultLogo = null;
        }
    }

    private ImageIcon loadScaledIcon(String fileName, double scale) {
        URL url = getClass().getClassLoader().getResource(fileName);
        ImageIcon icon = new ImageIcon(url);
        if (icon.getIconWidth() <= 0) return null;
        return scaleIcon(icon, scale);
    }

    private ImageIcon scaleIcon(final ImageIcon icon, final double scale) {
        return Math.round(scale * 10) == 10 ? icon : new ImageIcon(icon.getImage().getScaledInstance(
                (int) Math.ceil(icon.getIconWidth() * scale), (int) Math.ceil(icon.getIconHeight() * scale),
                Image.SCALE_SMOOTH));
    }

    protected String getSystemInfo() {
        return onAWTInit();
    }

    void notifyServerExit() {
        PSocket s = socket;
        if (s != null && !s.isClosed()) {
            Transaction message = new Transaction();
            message.appendByte(2);
            s.send(message, false);
            disconnectSocket();
        }
    }

    private void disconnectSocket() {
        stopReconnectTimer();
        if (socket != null) {
            socket.close();
        }
    }

    public void setTraceInterface(TraceInterface interface1) {
        traceInterface = interface1;
    }

    public TraceInterface getTraceInterface() {
        return traceInterface;
    }

    public static boolean isApplet() {
        return isApplet;
    }

    @Override
    public void start() {
        super.start();
        if (!isVisible()) {
            setVisible(true);
            repaint();
        }
    }

    @Override
    public void stop() {
        JInternalFrame frame = internalFrame;
        if (frame != null) synchronized (frame) {
            frame.setVisible(false);
            frame.notifyAll();
        }
        notifyServerExit();
        super.stop();
    }

    @Override
    public void destroy() {
        exitMessage(null);
        super.destroy();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        DesktopPane pane = desktopPane;
        if (pane != null) {
            pane.setBounds(0, 0, width, height);
        }
        Container content = desktopContent;
        if (content != null) {
            content.setBounds(0, 0, width, height);
        }
    }

    @Override
    public String getAppletInfo() {
        return "ZendaTec Client 8.00 (Build 8791).\r\n(C) Copyright Example Software Ltd, 2026.";
    }

    @Override
    public URL getDocumentBase() {
        return isApplet ? (initStarted ? super.getDocumentBase() : null) : imageManager.getResourceURL();
    }

    @Override
    public URL getCodeBase() {
        return isApplet ? (initStarted ? super.getCodeBase() : null) : imageManager.getResourceURL();
    }

    @Override
    public Image getImage(URL url) {
        return getImage(url, false);
    }

    @Deprecated
    public Image getImage(URL url, boolean internalPath) {
        ImageIcon icon = imageManager.getImage(url);
        if (icon == null) {
            return isApplet && initStarted ? super.getImage(url) : null;
        }
        return icon.getImage();
    }

    @Override
    public Image getImage(URL directory, String filename) {
        return getImage(directory, filename, false);
    }

    @Deprecated
    public Image getImage(URL directory, String filename, boolean internalDir) {
        // Retrieves the image using an absolute URL built from the directory URL and the filename.
        URL url = directory;
        if (filename != null) {
            try {
                url = new URL(directory, filename);
            } catch (MalformedURLException e) {
                logEvent("Failed loading image \"" + filename + "\" from URL " + directory);
                return ImageManager.placeholderIcon.getImage();
            }
        }
        ImageIcon image = imageManager.getImage(url);
        if (image == null) {
            return isApplet && initStarted ? super.getImage(directory, filename) : null;
        }
        return image.getImage();
    }

    public ImageIcon getImage(String path) {
        return imageManager.getImage(path);
    }

    public ImageIcon getImage(String path, boolean reportWhenMissing) {
        return imageManager.getImage(path, reportWhenMissing);
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return isApplet && initStarted ? super.getAudioClip(url) : null;
    }

    @Override
    public void play(URL url) {
        if (isApplet) {
            super.play(url);
        } else {
            AudioInputStream audio = null;
            try {
                audio = AudioSystem.getAudioInputStream(url);
                Clip clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, audio.getFormat()));
                clip.open(audio);
                clip.start();
            } catch (Throwable t) {
                if (audio != null) try {
                    audio.close();
                } catch (IOException ignored) {
                }
                t.printStackTrace();
            }
        }
    }

    @Override
    public void play(URL directory, String filename) {
        try {
            play(new URL(directory, filename));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override // Initializes the applet.
    public void init() {
        super.init();
        // Host is where the applet was downloaded from, port is the code base port.
        // If the port is not specified, it is set to 80 for http and 443 for https.
        try {
            codeBase = super.getCodeBase();
        } catch (Throwable e) {
        }
        if (codeBase == null) {
            codeBase = super.getDocumentBase();
        }
        hosts[0] = codeBase.getHost();
        String protocol = codeBase.getProtocol();
        boolean isSSL = protocol.equalsIgnoreCase("https");
        int port = codeBase.getPort(); // (-1) if not specified
        if (port <= 0)
            if (isSSL) {
                port = 443;
            } else if (protocol.equalsIgnoreCase("http")) {
                port = 80;
            }
        if (port > 0) ports[0] = port;
        if (isSSL) {
            sslEnabled = true;
        }

        getParameters();
        if (isApplet)
            imageManager.setBaseUrl(codeBase);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        if (appBgColor != null) setBackground(appBgColor);
        if (appBgColor != null) contentPane.setBackground(appBgColor);
        createAppletDesktopPane(contentPane);
    }

    protected void createAppletDesktopPane(Container contentPane) {
        desktopPane = new DesktopPane(sessionManager, null, false);
        if (appBgColor != null) desktopPane.setBackground(appBgColor);
        contentPane.add("Center", desktopPane);
        focusDesktop();
        startInit();
    }

    protected void startInit() {
        synchronized (defaultIcons) {
            if (initStarted) return;
            initStarted = true;
        }
        Thread thread = new Thread(this, "InitClient");
        thread.start();
    }

    public void run() {
        initStuff(this);
    }

    public DesktopPane getDesktopPane() {
        return desktopPane;
    }

    public DesktopPane createDesktop() {
        DesktopPane desktop = new DesktopPane(sessionManager);
        Container desktopScrollPanel = desktop.getScrollPanel();
        if (appBgColor != null) desktop.setBackground(appBgColor);
        Container content = new JPanel(new BorderLayout());
        content.add("Center", desktopScrollPanel);
        setDesktopContainer(content);
        return desktop;
    }

    public void setDesktopContainer(Container container) {
        // Remove previous (if exists)
        if (desktopContent != null) desktopPane.remove(desktopContent);
        desktopContent = container;
        if (appBgColor != null) desktopContent.setBackground(appBgColor);
        desktopContent.setBounds(0, 0, desktopPane.getWidth(), desktopPane.getHeight());

        desktopPane.add(desktopContent, 0);
    }

    public String getMessageOnExit() {
        return exitMessageText;
    }

    public void setMessageAtExit(String message) {
        exitMessageText = message;
    }

    protected void initDefaultFontScale(FontManager fm) {
        FontManager.getInstance().initFont(null);
    }

    // Reads the client's startup parameters.
    protected void getParameters() {
        if (getValueParameter("SSL") == 1) sslEnabled = true;

        jnlpMode = getValueParameter("JNLP") == 1;
        if (jnlpMode) {
            isApplet = false;
        }
        jnlpRef = getStringParameter("jnlp_ref");

        String param = getStringParameter("NOBEEP");
        if (param != null) Beep.parse(param);

        param = getStringParameter("BGCLR");
        if (param != null) {
            try {
                ScaledUIDefaults.accentColor = Color.decode(param);
                logConsole("BGCLR = " + ScaledUIDefaults.accentColor);
            } catch (NumberFormatException e) {
                logConsole("BGCLR ignored: " + e.getMessage());
            }
        }
        FontManager fm = FontManager.getInstance();
        boolean scaleSet = false;
        param = getStringParameter("FONT");
        if (param != null) {
            if (param.toUpperCase().startsWith("SCALE:")) {
                fm.initFont(param.substring(6));
                scaleSet = true;
            } else {
                logConsole("Invalid FONT parameter, only FONT:SCALE:value is supported: " + param);
            }
        } else {
            param = getStringParameter("SCALE");
            if (param != null) {
                fm.initFont(param);
                scaleSet = true;
            }
        }
        if (!scaleSet && !isEditor()) initDefaultFontScale(fm);

        String[] hostArray = getStringParameterArray("HOST");
        if (hostArray != null && hostArray.length > 0) {
            hosts = hostArray;
        }
        int[] portArray = getValuesParameter("PORT");
        if (portArray != null && portArray.length > 0) {
            ports = portArray;
        }

        param = getStringParameter("VERBOSE");
        verbose |= "1".equals(param);
        Utilities.isVerbose = verbose;

        // A WS value of the form "protocol:uri" also sets the WebSocket URI.
        if ((param = getStringParameter("WS")) != null && !param.isEmpty()) {
            int index = param.indexOf(':');
            if (index > 0) {
                String uri = param.substring(index + 1).trim();
                String _uri = uri.toLowerCase();
                if (!_uri.endsWith(".ws") && !_uri.endsWith(".wss")) {
                    logConsole("Invalid WebSocket parameter ignored: " + param);
                } else {
                    this.webSocketUri = uri;
                    param = param.substring(0, index);
                }
            }
            webSocketMode = true;
            logConsole("Using " + param + " WebSocket to URI " + webSocketUri);
        }

        int dragParam = getValueParameter("DRAG");
        if (dragParam == 1 || dragParam == 2) {
            dragMode = dragParam;
        }
        param = getStringParameter("DRAGDROP");
        if (param != null) {
            dragDropEnabled = param.equals("1");
        }
        param = getStringParameter("LAF");
        if (param != null && !param.isEmpty()) {
            setLAF(param);
        } else if (ScaledUIDefaults.accentColor != null) {
            setLAF("");
        }
        showPrintDialogOnce = getValueParameter("PRTDLG") == 1;

        param = getStringParameter("EDIT");
        int editParam = param == null ? 2 : getValueParameter("EDIT");
        editMode = editParam >= 0 && editParam <= 2 ? editParam : 2;

        try {
            String color = getStringParameter("APPBGCOLOR");
            if (color.startsWith("#")) {
                color = color.substring(1);
            }
            int i = Integer.parseInt(color, 16);
            if (i >= 0) {
                appBgColor = new Color(i);
                setBackground(appBgColor);
            }
        } catch (Exception e) {
            // No valid color given: use the look-and-feel's desktop background.
            try {
                Color appBgDefaultColor = UIManager.getDefaults().getColor("Desktop.background");
                if (appBgDefaultColor != null) setBackground(appBgColor = appBgDefaultColor);
            } catch (Throwable ignored) {
            }
        }

        try {
            Plaf.printVer3 = (byte) Integer.parseInt(getStringParameter("PRTV3"));
        } catch (Exception ignored) {
        }

        param = getStringParameter("POPMENU");
        if ("1".equals(param)) PJPopupMenu.reverseOrder = true;

        LocalizedTextStrings.setup(getStringParameter("LANG"), this);
        exitMessageText = LocalizedTextStrings.get(5);

        param = getStringParameter("MULTTERM");
        multipleTerminals = "1".equals(param);

        param = getStringParameter("SAVESETTINGS");
        settingsSaveDisabled = "0".equals(param);

        param = getStringParameter("F10");
        f10Disabled = "0".equals(param);

        param = getStringParameter("F22");
        f22Disabled = "0".equals(param);
    }

    protected int setLAF(String laf) {
        if (lafSet) return -2;
        // The start's default (null) leaves the choice open for the server's name (code 6).
        lafSet = laf != null;
        String os = UIManager.getSystemLookAndFeelClassName();
        if (laf != null) switch (laf.toLowerCase()) {
            case "metal":
            case "jlf":
                os = UIManager.getCrossPlatformLookAndFeelClassName();
                break;
            case "":
            case "system":
            case "windows":
                break;
            default:
                os = laf;
        }
        ArrayList<String> classNames = new ArrayList<>();
        StringTokenizer token = new StringTokenizer(os, ":,");
        while (token.hasMoreTokens()) {
            os = token.nextToken().toLowerCase();
            if ("mac".equals(os) || "com.sun.java.swing.plaf.mac.maclookandfeel".equals(os)) os = "mac os x";
            boolean isWindows = os.equals("windows");
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                String className = info.getClassName();
                String name = info.getName().toLowerCase();
                if (!classNames.contains(className) && (os.equalsIgnoreCase(className) || name.contains(os) && !isWindows || isWindows && !name.contains("classic")))
                    classNames.add(className);
            }
        }
        FontManager fm = FontManager.getInstance();
        for (String fullClassName : classNames) {
            int laf2 = setLAFClass(fm, fullClassName, this, false, 0);
            if (laf2 >= 0) return laf2;
        }
        return -1;
    }

    public static int setLAFClass(String fullClassName, IPhantomFontScaling task, boolean showAlways) {
        return setLAFClass(FontManager.getInstance(), fullClassName, task, showAlways);
    }

    public static int setLAFClass(FontManager fm, String fullClassName, IPhantomFontScaling task, boolean showAlways) {
        return setLAFClass(fm, fullClassName, task, showAlways, 0);
    }

    public static int setLAFClass(final FontManager fm, final String fullClassName, final IPhantomFontScaling task,
                                  final boolean showAlways, final double uiImageScale) {
        final int[] result = {-1};
        _runInAWT("setLAFClass", () -> {
            ColorMapper.clearCache();
            fm.resetFonts();
            UITweaks ui = null;
            synchronized (defaultIcons) {
                try {
                    double scale = uiImageScale == 0 ? fm.getScaling() : uiImageScale;
                    LookAndFeel laf;
                    switch (fullClassName) {
                        case "javax.swing.plaf.nimbus.NimbusLookAndFeel":
                            laf = new NimbusLAF(scale == 1 ? null : fm.DEFAULT);
                            UIManager.setLookAndFeel(laf);
                            break;
                        case "javax.swing.plaf.metal.MetalLookAndFeel":
                            laf = new MetalLAF(scale);
                            UIManager.setLookAndFeel(laf);
                            break;
                        default:
                            UIManager.setLookAndFeel(fullClassName);
                            laf = UIManager.getLookAndFeel();
                            break;
                    }
                    synchronized (laf.getDefaults()) {
                        ui = Plaf.initializeLAF(laf, scale);
                    }
                } catch (Throwable t) {
                    if (showAlways) {
                        System.err.println("Failed setting Look-and-Feel: " + fullClassName);
                        t.printStackTrace(System.err);
                    }
                    return;
                }
            }
            if (task != null && ui != null) {
                task.onUITweaks(ui);
            }
            result[0] = ui != null ? 1 : 0;
            Set<Window> cdwFrames = task == null ? null : task.getEditorWindows();
            Frame rootFrame = JOptionPane.getRootFrame();
            for (Window window : Window.getWindows()) {
                if (cdwFrames == null || !cdwFrames.contains(window)) {
                    SwingUtilities.updateComponentTreeUI(window);
                    if (rootFrame == window) rootFrame = null;
                }
            }
            if (rootFrame != null && (cdwFrames == null || !cdwFrames.contains(rootFrame))) {
                SwingUtilities.updateComponentTreeUI(rootFrame);
            }
            if (task instanceof JApplet && cdwFrames == null)
                SwingUtilities.updateComponentTreeUI((JApplet) task);
        });
        if (result[0] > 0)
            System.out.println("Setting Look-and-Feel " + UIManager.getLookAndFeel().getName() + " (" + fullClassName + ')');
        return result[0];
    }

    private void initAuth() {
        String error = null;
        try {
            setConnectText("Java deployment");
            if (!ControlPanel.initDeployData(this))
                error = "";
        } catch (Throwable e) {
            error = ": " + Utilities.getStackTrace(e);
        }
        if (error != null)
            logConsole("Failed loading Java deployment properties" + error);

        ControlPanel.processProxyParam(this, getStringParameter("PROXY"), isApplet, verbose);
    }

    protected void initStuff(Container testFrame) {
        setLAF(null);
        JRootPane rp = getRootPane();
        Container parent = null;
        isApplet = false;
        desktopPane = null;

        rp.removeAll();
        rp.setVisible(false);

        try {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } catch (SecurityException ignored) {
        }
        dialogParent = parent;
        sessionManager = createSessionManager(parent);
        if (desktopPane != null) {
            desktopPane.setSessionManager(sessionManager);
        }
        if (directInterface != null) {
            directInterface.setSessionManager(getSessionManager());
            TerminalWindow.setPaintExit(directInterface.getFieldPainter());
            TerminalWindow.setMouseExit(directInterface.getMouseHandler());
            createDirectConnection();
            initAuth();
        } else {
            createConnectWindow(false);
            initAuth();
            if (!skipVersionCheck) {
                if (Plaf.isWinNext) {
                    exitMessage("ZendaTec does not yet support this Windows version. Press OK to exit.");
                    return;
                } else if (Plaf.javaVer > 25 || Plaf.javaVer < 8) {
                    exitMessage("ZendaTec Client does not support this Java version " + Plaf.javaVer +
                            ", only Java versions " + 8 + " through " + 25 + " are fully supported.");
                    return;
                }
            }
            if (Plaf.isMac) {
                ImageIcon icon = defaultIcon;
                if (defaultIcons != null && defaultIcons.size() > 1) icon = defaultIcons.get(1);
                Image image = icon != null ? icon.getImage() : null;
                try {
                    systemIntegration = SystemIntegrationFactory.create(image, this);
                } catch (Throwable ignored) {
                }
                if (systemIntegration == null && Plaf.javaVer >= 17) try {
                    systemIntegration = Plaf9.init(image, this);
                } catch (Throwable ignored) {
                }
            }
            connectSocket();
        }

        // Sets the keyboard focus support.
        runInAWT(this, "init", () -> {
            try {
                FocusManager.setCurrentManager(new PFocusManager(this));
            } catch (Throwable t) {
                sessionManager.messageBox(false, 4, 1,
                        "Insufficient applet authorization",
                        "The client applet does not have sufficient Java privileges to run. Please close the browser and correct the problem.", false);
                exitMessage(null);
            }
        });
    }

    protected SessionManager createSessionManager(Container dialogParent2) {
        return new SessionManager(this, dialogParent2);
    }

    protected Window createConnectFrame(boolean reconnecting) {
        String title = LocalizedTextStrings.get(reconnecting ? 26 : 0);
        Window parent = getTopmostWindow();
        return parent == null ? new JFrame(title) : new JDialog(parent, title);
    }

    protected void disposeConnectFrame(Window frame) {
        if (frame != null) {
            stopReconnectTimer();
            frame.dispose();
            ISystem sys = systemIntegration;
            if (sys != null) {
                sys.exiting();
            }
            try {
                System.exit(0);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void addToPanel(Component label, JPanel panel, GridBagLayout layout, GridBagConstraints c) {
        layout.setConstraints(label, c);
        panel.add(label);
    }

    void setProgress(final int deltaOrValue) {
        runInAWT(this, "setProgress", () -> {
            JProgressBar pb = progressBar;
            if (pb != null) {
                if (pb.isIndeterminate()) {
                    pb.setIndeterminate(false);
                }
                pb.setValue(deltaOrValue < 0 ? -deltaOrValue : pb.getValue() + deltaOrValue);
            }
        });
    }

    int getProgress() {
        JProgressBar pb = progressBar;
        return pb == null ? 0 : pb.getValue();
    }

    private void createConnectWindow(boolean reconnecting) {
        runInAWT(this, "createConnectWindow", () -> {
            Window frame = createConnectFrame(reconnecting);
            if (reconnecting) try {
                frame.setAlwaysOnTop(true);
            } catch (Exception ignored) {
            }
            Plaf.setIconImages(frame, defaultIcons);
            connectFrame = frame;
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    onNewWindow(frame);
                }

                @Override
                public void windowClosing(WindowEvent e) {
                    disposeConnectFrame((Window) connectFrame);
                    connectFrame = null;
                    exitMessage(null);
                }
            });
            Container contentPane = ((RootPaneContainer) frame).getContentPane();
            Rectangle db = Plaf.getDesktopBounds(null);
            contentPane.add("Center", createConnectPanel(true, reconnecting));
            double sX = imageManager.getScaleX(), sY = imageManager.getScaleY();
            // Fixed width, the height is computed from the content.
            int w = (int) Math.ceil(550 * sX), h = Math.max((int) (20 * sY), contentPane.getPreferredSize().height);
            h += (int) (48 * sY);
            h = Math.min(h, db.height - (int) (50 * sY));
            connectFrame.setBounds((db.width - (int) (500 * sX)) / 2 + db.x, (db.height - h) / 2 + db.y, w, h);

            showConnectFrame(connectFrame);
            connectFrame.repaint();
            connectFrame.update(connectFrame.getGraphics());
        });
    }

    protected void showConnectFrame(Container connectFrame) {
        Window dialog = null;
        if (connectFrame instanceof Window) {
            dialog = (Window) connectFrame;
            try {
                dialog.setAlwaysOnTop(true);
            } catch (Throwable ignored) {
            }
        }
        connectFrame.setVisible(true);
        if (dialog != null) {
            dialog.toFront();
            dialog.requestFocus();
            try {
                dialog.setAlwaysOnTop(false);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void displayAboutBox() {
        if (aboutFrame != null) return;
        aboutFrame = new JFrame("ZendaTec Client");
        try {
            aboutFrame.setAlwaysOnTop(true);
        } catch (Exception ignored) {
        }
        Container contentPane = aboutFrame.getContentPane();
        aboutFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        contentPane.add("Center", createConnectPanel(false, false));
        Rectangle db = Plaf.getDesktopBounds(null);
        FontManager fm = FontManager.getInstance();
        double scaling = fm.getScaling();
        Dimension dim = contentPane.getPreferredSize();
        // Fixed width, the height is computed from the content.
        int w = (int) Math.ceil(550 * scaling), h = contentPane.getPreferredSize().height;
        h = Math.min(db.height - (int) Math.ceil(50 * scaling),
                Math.max(dim.height + (int) Math.ceil(20 * scaling),
                        Math.max((int) Math.ceil(20 * scaling), h) + (int) Math.ceil(48 * scaling)));
        aboutFrame.setBounds((db.width - w) / 2 + db.x, (db.height - h) / 2 + db.y, w, h);

        aboutFrame.setVisible(true);
        aboutFrame.toFront();
        aboutFrame.repaint();
        aboutFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                aboutFrame = null;
            }
        });
    }

    @Override
    public IAppListener.QuitReply requestQuit() {
        if (aboutFrame != null) aboutFrame.dispose();
        Container c = connectFrame;
        if (c != null) {
            if (c instanceof Window) {
                disposeConnectFrame((Window) c);
                connectFrame = null;
                exitMessage(null);
                return IAppListener.QuitReply.OK;
            }
            return IAppListener.QuitReply.CANCEL;
        }
        PPanel activePanel = getActivePanel();
        if (activePanel == null) return IAppListener.QuitReply.CANCEL;
        activePanel.onCloseWindow();
        return IAppListener.QuitReply.IN_PROGRESS;
    }

    private JPanel createConnectPanel(boolean addProgressBar, boolean reconnecting) {
        final GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout) {
            @Override
            public void paintComponent(Graphics g) {
                int h = getHeight();
                Rectangle r = new Rectangle(0, 0, getWidth(), h);
                GradientPaint gp = new GradientPaint(0, 0, new Color(0x798BA5), 0, h, new Color(0xDEE3E9));
                ((Graphics2D) g).setPaint(gp);
                ((Graphics2D) g).fill(r);
            }
        };
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        double sX = imageManager.getScaleX(), sY = imageManager.getScaleY();
        int m = (int) Math.ceil(32 * sY);

        // Logo image
        ImageIcon logo = null;
        String url = getStringParameter("LOGO");
        if (url != null && url.length() > 0) {
            logo = imageManager.getImage(url, false);
        }
        if (logo == null || logo.getIconHeight() <= 0) logo = defaultLogo;
        final int gap = (int) Math.ceil(14 * sY);
        int w = logo.getIconWidth(), h = logo.getIconHeight();
        if (w > 0 && h > 0) {
            FontManager fm = FontManager.getInstance();
            double v = Math.ceil(400 * fm.getScaling());
            int targetSize = (int) v, max = Math.max(w, h);
            if (max > targetSize) {
                // Shrinks a logo larger than the scaled maximum size.
                v = targetSize / (double) max;
                logo.setImage(logo.getImage().getScaledInstance((int) Math.ceil(w * v), (int) Math.ceil(h * v), Image.SCALE_SMOOTH));
            }
            m = gap;
            int mX = (int) Math.ceil(75 * sX);
            addToPanel(Box.createVerticalStrut(m), panel, layout, c);
            JLabel label = new JLabel(logo, JLabel.CENTER);
            label.setBorder(BorderFactory.createEmptyBorder(0, mX, 0, mX));
            label.setVerticalTextPosition(JLabel.TOP);
            addToPanel(label, panel, layout, c);
        }
        addToPanel(Box.createVerticalStrut(m), panel, layout, c);

        FontManager fm = FontManager.getInstance();
        if (addProgressBar) {
            connectText = new JLabel(LocalizedTextStrings.get(reconnecting ? 27 : 1), JLabel.CENTER) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension dim = super.getPreferredSize();
                    int TEXTWIDTH = (int) Math.round(400 * sX);
                    return new Dimension(TEXTWIDTH, dim.height);
                }
            };
            connectText.setFont(fm.getFont(20492));
            connectText.setForeground(Color.darkGray);
            addToPanel(connectText, panel, layout, c);
            addToPanel(Box.createVerticalStrut(gap), panel, layout, c);
        }
        String info = getAppletInfo().replace("(R)", "\u00AE").replace("(C)", "\u00A9");
        int offset = info.indexOf('\r');
        JLabel label = new JLabel(info.substring(0, offset), JLabel.CENTER);
        label.setFont(fm.getFont(16396));
        label.setForeground(Color.gray);
        addToPanel(label, panel, layout, c);
        addToPanel(Box.createVerticalStrut((int) Math.round(2 * sY)), panel, layout, c);
        JLabel label2 = new JLabel(info.substring(offset + 2), JLabel.CENTER);
        label2.setFont(fm.getFont(16393));
        label2.setForeground(Color.gray);
        addToPanel(label2, panel, layout, c);

        if (addProgressBar) {
            if (sslEnabled) connectText.setIcon(imageManager.getImage("cssl.png", false));

            addToPanel(Box.createVerticalStrut(gap), panel, layout, c);
            progressBar = new JProgressBar(0, 100) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension dim = super.getPreferredSize();
                    dim.height = Math.max(dim.height, gap);
                    return dim;
                }
            };
            progressBar.setIndeterminate(true);
            addToPanel(progressBar, panel, layout, c);
            addToPanel(Box.createVerticalStrut((int) Math.round(8 * sY)), panel, layout, c);
        }
        return panel;
    }

    public void setConnectText(String text) {
        try {
            if (isApplet) showStatus(connectTitle == null ? text : connectTitle + " - " + text);
            JLabel ct = connectText;
            if (ct != null) {
                ct.setText(text);
                ct.setToolTipText(text);
            }
        } catch (Exception ignored) {
        }
    }

    public void addConnectTitle(String connectTitle) {
        this.connectTitle = connectTitle;
        String title = LocalizedTextStrings.get(0) + " - " + connectTitle;
        Container connectFrame = this.connectFrame;
        if (connectFrame instanceof JFrame) ((JFrame) connectFrame).setTitle(title);
        else if (connectFrame instanceof JDialog) ((JDialog) connectFrame).setTitle(title);
        else if (connectFrame instanceof JInternalFrame) ((JInternalFrame) connectFrame).setTitle(title);
    }

    public void removeConnectWindow() {
        stopReconnectTimer();
        if (connectFrame != null) {
            runInAWT(this, "removeConnectWindow", () -> {
                if (isApplet && isVisible()) showStatus(connectTitle == null ? "" : connectTitle);
                if (connectFrame != null) {
                    if (connectFrame instanceof Window) ((Window) connectFrame).dispose();
                    else {
                        ((JInternalFrame) connectFrame).dispose();
                        desktopPane.remove(connectFrame);
                        desktopPane.repaint();
                    }
                    connectFrame = null;
                    connectText = null;
                }
            });
        }
    }

    // Connects to the first reachable host and sends the startup parameters to the server.
    private void connectSocket() {
        createSocket(null);
    }

    // Load balancing: redirects the connection to another server.
    public void redirectSocket(String host) {
        originalServer = getCurrentHost() + ':' + getCurrentPort();
        int separator = host.lastIndexOf(':');
        hosts = new String[]{host.substring(0, separator)};
        ports = new int[]{Integer.parseInt(host.substring(separator + 1))};
        hostIndex = 0;
        String message = "Load balance redirection to " + host;
        logConsole(message);
        if (createSocket(message)) {
            ImageManager im = imageManager;
            if (im != null) im.setResourceURL(getStringParameter("RESURL"));
        }
    }

    public boolean createSocket(String previousErrors) {
        int hostCount = hosts.length;
        int portCount = ports.length;
        if (hostCount != portCount && hostCount != 1 && portCount != 1) {
            exitMessage(LocalizedTextStrings.get(11));
            return false;
        }
        int max = Math.max(hostCount, portCount);
        if (previousErrors != null) {
            if (!previousErrors.endsWith("!") && !previousErrors.endsWith(".")) {
                previousErrors += '.';
            }
            connectErrors += previousErrors + "\n\n";
        } else {
            connectErrors = "";
        }
        notifyServerExit();

        for (String message = LocalizedTextStrings.get(hostIndex == 0 ? 2 : 3); hostIndex < max; message = LocalizedTextStrings.get(3)) {
            String host = hosts[Math.min(hostIndex, hostCount - 1)];
            int port = ports[Math.min(hostIndex, portCount - 1)];
            hostIndex++;
            String line = host + ':' + port;
            String error;
            error = LocalizedTextStrings.get(7) + " \"" + line + "\": \n";
            connectErrors += error;
            try {
                setConnectText(message + " - " + line);
                logConsole(message + ' ' + line);
                if (socket != null) {
                    socket.close();
                }
                socket = new PSocket(this, host, port, sslEnabled);
                setConnectText(LocalizedTextStrings.get(4));
                logConsole("Connected to " + line);
                setProgress(10);

                String name = getStringParameter("DDE");
                if (name != null) {
                    int len = name.length();
                    if (len > 0 && len <= 8) ddeName = name;
                }
                name = getStringParameter("APP");
                String accNbr = getStringParameter("HOSTID");
                char hostId = accNbr == null || accNbr.length() != 1 ? 0 : accNbr.toUpperCase().charAt(0);

                imageManager.setResourceURL(getStringParameter("RESURL"));

                // Passes on parameters and initiates the session.
                initiateServer(name, hostId);
                setProgress(5);
                return true;
            } catch (IOException ioEx) {
                error = ioEx.toString();
            } catch (SecurityException secEx) {
                error = Utilities.getStackTrace(secEx);
            }
            error = LocalizedTextStrings.get(8) + ": " + error + ".\n\n";
            connectErrors += error;
        }
        showMessageDialog(dialogParent, LocalizedTextStrings.get(6) + "\n\n" + connectErrors +
                LocalizedTextStrings.get(9), LocalizedTextStrings.get(0), JOptionPane.WARNING_MESSAGE);
        exitMessage(null);
        return false;
    }

    public boolean createDirectConnection() {
        directConnection = new DirectTransactionQueue(directInterface);

        String name = getStringParameter("DDE");
        if (name != null) {
            int len = name.length();
            if (len > 0 && len <= 8) ddeName = name;
        }
        name = getStringParameter("APP");
        String alphaHostId = getStringParameter("HOSTID");
        char hostId = alphaHostId == null || alphaHostId.length() != 1 ? 0 : alphaHostId.toUpperCase().charAt(0);

        imageManager.setResourceURL(getStringParameter("RESURL"));
        // Passes on parameters and initiates the session.
        initiateServer(name, hostId);
        return true;
    }

    public Applet getPhantomApplet() {
        return this;
    }

    public URL getPhantomCodeBase() {
        return codeBase;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    // Sends a transaction over the socket or the direct connection.
    public void sendTransaction(Transaction tran) {
        sendRequest(tran, false);
    }

    boolean sendRequest(Transaction tran, boolean alwaysThrottle) {
        if (directInterface != null) {
            directConnection.enqueue(tran);
        } else {
            PSocket s = socket;
            if (s == null) {
                return false;
            }
            lastSendTime = System.currentTimeMillis();
            if (alwaysThrottle) {
                return s.send(tran, true);
            } else {
                s.enqueue(tran);
            }
        }
        return true;
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    void exitForSecurity(String errorMsg) {
        String msg = "The Client cannot start due to security restrictions in the Java environment!";
        if (errorMsg != null) msg += "\n\nDetails: " + errorMsg;
        exitMessage(msg);
    }

    public void exitMessage(String msg) {
        if (exitMessage0(msg) == 0 && !isApplet) {
            ISystem sys = systemIntegration;
            if (sys != null) {
                sys.exiting();
            }
            try {
                System.exit(0);
            } catch (Throwable ignored) {
            }
        }
    }

    protected JPanel createAppletPanel() {
        // Stacks the components vertically, centered in the panel.
        final LayoutManager lm = new LayoutManager() {
            public void addLayoutComponent(String name, Component comp) {
            }

            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(0, 0);
            }

            public Dimension preferredLayoutSize(Container parent) {
                return parent.getPreferredSize();
            }

            public void removeLayoutComponent(Component comp) {
            }

            public void layoutContainer(Container p) {
                Component[] children = p.getComponents();
                int maxWidth = 0, h = 0;
                for (Component cx : children) {
                    Dimension dim = cx.getPreferredSize();
                    maxWidth = Math.max(maxWidth, dim.width);
                    h += dim.height;
                }
                int W = p.getWidth();
                int y = (p.getHeight() - h) / 2;
                for (Component cx : children) {
                    Dimension dim = cx.getPreferredSize();
                    int w = dim.width, ch = dim.height;
                    cx.setBounds((W - w) / 2, y, w, ch);
                    y += dim.height;
                }
            }
        };

        JPanel panel = new JPanel(lm);
        return panel;
    }

    protected JPanel createImagePanel(JLabel label, boolean addDelay) {
        JPanel panel = createAppletPanel();
        JLabel lab1 = new JLabel(defaultLogo != null && defaultLogo.getIconWidth() > 0 ?
                defaultLogo : defaultIcon);
        panel.add(lab1);
        panel.add(Box.createVerticalStrut((int) (8 * imageManager.getScaleY())));

        FontManager fm = FontManager.getInstance();
        label.setFont(fm.getFont(20492));
        label.setForeground(Color.gray);
        if (appBgColor != null) panel.setBackground(appBgColor);
        panel.add(label);
        panel.setSize(getSize());
        return panel;
    }

    protected int exitMessage0(String message) {
        progressBar = null;
        reconnectPending = false;
        reconnecting = false;
        stopReconnectTimer();
        if (exitInProgress) return 1;
        exitInProgress = true;
        boolean requested = exitRequested;
        exitRequested = true;
        PFocusManager.clearSelectedMenuPath();
        try {
            notifyServerExit();
        } catch (Throwable t) {
            if (!reconnecting) t.printStackTrace(System.err);
        }
        if (directConnection != null) directConnection.stop();
        if (requested) return 1;
        int r = 0;
        imageManager.closeResourceJars();
        if (message != null && (!isApplet || isVisible())) {
            logConsole('\n' + message);
            showMessageDialog(dialogParent, message, LocalizedTextStrings.get(10),
                    JOptionPane.ERROR_MESSAGE);
        }
        removeConnectWindow();

        TraceInterface trace = traceInterface;
        if (trace != null) r = trace.onExit(message);

        if (!isApplet) try {
            sessionManager.closeAllWindows();
        } catch (Throwable ignored) {
        }
        else {
            Runnable exit = () -> {
                desktopPane = null;
                desktopContent = null;
                setContentPane(createImagePanel(new JLabel(LocalizedTextStrings.get(19)), true));
                GlassPane.setWaitCursor(this, false);
            };
            if (EventQueue.isDispatchThread()) exit.run();
            else EventQueue.invokeLater(exit);
        }
        return r;
    }

    private Timer getReconnectTimer() {
        return reconnectTimer;
    }

    private synchronized void stopReconnectTimer() {
        Timer reconnectTimer = this.reconnectTimer;
        if (reconnectTimer != null && (exitRequested || !reconnectPending)) {
            this.reconnectTimer = null;
            reconnecting = false;
            reconnectTimer.stop();
        }
    }

    boolean startReconnect() {
        if (exitRequested || exitInProgress || sessionManager == null || isEditor()) return false;
        final String token = isParallelRun ? null : sessionManager.reconnectToken;
        if (token == null) return false;
        final boolean[] ok = {false};
        synchronized (ok) {
            if (reconnecting) return true;
            else reconnecting = true;
        }
        if (connectFrame == null) {
            socket.markReconnecting();
            final String host = socket.host;

            final long timeout = Integer.parseInt(token.substring(0, token.indexOf(','))) * 1000L;
            disconnectSocket();
            reconnectTimer = new Timer(200, (ActionEvent e) -> {
                if (exitInProgress) {
                    stopReconnectTimer();
                    return;
                }
                if (exitRequested) {
                    stopReconnectTimer();
                    exitMessage(LocalizedTextStrings.get(28));
                    return;
                }
                JProgressBar bar = progressBar;
                if (bar != null && !exitInProgress && !exitRequested) {
                    int value = (int) Math.max(0, timeout - System.currentTimeMillis() + reconnectStart);
                    bar.setValue(value);
                }
            });
            sessionWasLocked = sessionManager.isSessionLocked();
            sessionManager.setLock();
            createConnectWindow(true);
            JProgressBar bar = progressBar;
            if (bar == null) return false;
            bar.setIndeterminate(false);
            bar.setMinimum(0);
            bar.setMaximum((int) timeout);
            bar.setValue((int) timeout);
            Thread thread = new Thread(() -> {
                boolean notify = true;
                try {
                    Timer timer = getReconnectTimer();
                    if (timer == null) return;
                    reconnectStart = System.currentTimeMillis();
                    timer.start();
                    long waitMS = 1000; // Wait 1s at first, growing by 500ms up to 5s
                    while (timer.isRunning()) {
                        if (exitRequested) return;
                        Throwable cause = null;
                        try {
                            if (!exitRequested && !exitInProgress && timer.isRunning()) {
                                long elapsed = System.currentTimeMillis() - reconnectStart;
                                if (elapsed > timeout) {
                                    exitMessage(LocalizedTextStrings.get(29).replace("{}", host));
                                    return;
                                }
                                bar.setValue(Math.max(0, (int) (timeout - elapsed)));
                                if (notify) {
                                    notify = false;
                                    synchronized (ok) {
                                        ok[0] = true;
                                        ok.notifyAll();
                                    }
                                }
                                reconnectPending = true;

                                if (PSocket.debugLog) {
                                    int ms = (int) ((timeout - elapsed) / 100);
                                    logConsole(String.format("Reconnect: attempting to contact server %s, %d.%d seconds remaining",
                                            host, ms / 10, ms % 10));
                                }
                                PSocket newSocket = new PSocket(socket);
                                if (newSocket.reconnect(sessionManager)) {
                                    socket = newSocket;
                                    reconnectPending = false;
                                    stopReconnectTimer();
                                    if (PSocket.debugLog) logConsole("Reconnected to " + host);
                                    return;
                                }
                                reconnectPending = false;
                            } else {
                                disconnectSocket();
                                return;
                            }
                        } catch (IOException ex) {
                            reconnectPending = false;
                            long remaining = timeout - System.currentTimeMillis() + reconnectStart;
                            if (remaining < 0) {
                                stopReconnectTimer();
                                return;
                            }
                            long millis = Math.max(Math.min(remaining, waitMS), 300);
                            waitMS = Math.min(5000, waitMS + 500);
                            try {
                                Thread.sleep(millis);
                            } catch (Exception ignored) {
                            }
                        } catch (Throwable t) {
                            cause = t;
                        }
                        if (cause != null) {
                            logInternalProgramError(cause);
                            exitMessage(LocalizedTextStrings.get(28) + ": " + cause);
                            return;
                        }
                        if (notify) {
                            notify = false;
                            synchronized (ok) {
                                ok.notifyAll();
                            }
                        }
                    }
                } finally {
                    if (notify) synchronized (ok) {
                        ok.notifyAll();
                    }
                }
            }, "Reconnect");
            thread.setDaemon(true);
            synchronized (ok) {
                thread.start();
                try {
                    ok.wait();
                } catch (Exception ignored) {
                }
            }
        }
        return ok[0];
    }

    protected void sessionReconnected() {
        String message = LocalizedTextStrings.get(32).replace("{}", getCurrentHost() + ':' + getCurrentPort());
        socket.markConnected();
        removeConnectWindow();
        if (!sessionWasLocked) sessionManager.clearLock();
        logEvent(message);
    }

    protected void initiateServer(String appName, int hostId) {
        Transaction message = new Transaction();
        message.appendByte(1);
        message.appendLong(8);
        message.appendByte(hostId);
        message.appendString(appName == null ? "" : appName);
        message.appendString(Plaf.javaVersion);
        message.appendString(Plaf.javaVendor);
        message.appendString(Plaf.osName);
        message.appendString(Plaf.osVersion);
        int hints = jnlpMode ? 4 : 0;
        message.appendByte(hints);
        String connectProtocol = webSocketMode ? "ws" : "http";
        if (sslEnabled) connectProtocol += 's';

        Rectangle desktopBounds = Plaf.getScreenRect();
        final String CLIENT_PROPERTY_PREFIX = "zendatec.";
        message.appendString(CLIENT_PROPERTY_PREFIX + "client.screenresolution=" +
                desktopBounds.x + ',' + desktopBounds.y + ',' + desktopBounds.width + ',' + desktopBounds.height);
        message.appendString(CLIENT_PROPERTY_PREFIX + "client.version=" + "8.00 (Build 8791)");
        message.appendString(CLIENT_PROPERTY_PREFIX + "resource.url=" + imageManager.getResourceURL());
        message.appendString(CLIENT_PROPERTY_PREFIX + "server.host=" + getCurrentHost() + ':' + getCurrentPort());
        message.appendString(CLIENT_PROPERTY_PREFIX + "server.protocol=" + connectProtocol);

        if (originalServer != null)
            message.appendString(CLIENT_PROPERTY_PREFIX + "server.redirected=" + originalServer);

        if (multipleTerminals)
            message.appendString(CLIENT_PROPERTY_PREFIX + "client.multiple.terminal=1");
        try {
            Properties systemProperties = System.getProperties();
            for (Enumeration<?> e = systemProperties.propertyNames(); e.hasMoreElements(); ) {
                String property = (String) e.nextElement();
                try {
                    String value = systemProperties.getProperty(property);
                    message.appendString(property + '=' + value);
                } catch (SecurityException ignored) {
                }
            }
        } catch (SecurityException ignored) {
        }
        if (!settingsSaveDisabled) {
            Properties properties = new Properties();
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(userPropertiesPath))) {
                properties.load(in);
                String key;
                for (Enumeration<Object> e = properties.keys(); e.hasMoreElements(); ) {
                    try {
                        key = (String) e.nextElement();
                        if (!key.isEmpty())
                            message.appendString("PROP_" + key + '=' + properties.getProperty(key).trim());
                    } catch (SecurityException ignored) {
                    }
                }
            } catch (IOException | SecurityException ignored) {
            }
        }
        message.appendString("");
        message.appendUShort(0);

        // User variables: each name listed in USERVAR is sent as $name with the value of parameter $name.
        String uservar = getStringParameter("USERVAR");
        if (uservar != null && !uservar.isEmpty()) {
            StringTokenizer st = new StringTokenizer(uservar, ",:", false);
            for (int c = st.countTokens(), i = 0; i < c; i++) {
                String name = st.nextToken();
                if (!name.isEmpty()) {
                    name = '$' + name;
                    String value = getStringParameter(name);
                    message.appendString(name);
                    message.appendString(value == null ? "" : value);
                }
            }
        }
        message.appendString("");

        // Fonts available on the client desktop
        String[] fonts = Plaf.getAvailableFonts();
        for (String font : fonts) {
            message.appendString(font);
        }
        message.appendString("");

        sendRequest(message, true);
    }

    // Retrieves the first string parameter found for "name".
    public String getStringParameter(String name) {
        if (applicationParameters != null) {
            for (String sx : applicationParameters) {
                int sep = sx.indexOf(':');
                if (sep > 0 && sx.substring(0, sep).trim().equalsIgnoreCase(name)) {
                    return sx.substring(sep + 1).trim();
                }
            }
        }
        return null;
    }

    // Retrieves the strings contained in a parameter.
    // Takes into account both comma and colon separators.
    public String[] getStringParameterArray(String parameter) {
        String value = getStringParameter(parameter);
        try {
            StringTokenizer st = new StringTokenizer(value, ",:", false);
            final int c = st.countTokens();
            String array[] = new String[c];
            for (int i = 0; i < c; i++) {
                array[i] = st.nextToken().trim();
            }
            return array;
        } catch (Throwable t) {
            return null;
        }
    }

    // Parses an integer parameter, -1 when it is missing or invalid.
    public int getValueParameter(String parameterName) {
        String valueText = getStringParameter(parameterName);
        try {
            return Integer.parseInt(valueText);
        } catch (Throwable t) {
            return -1;
        }
    }

    // Parses a comma or colon separated list of integers, null when it is missing or invalid.
    public int[] getValuesParameter(String parameterName) {
        String t = getStringParameter(parameterName);
        try {
            StringTokenizer st = new StringTokenizer(t, ",:", false);
            final int c = st.countTokens();
            int array[] = new int[c];
            for (int i = 0; i < c; i++) {
                array[i] = Integer.parseInt(st.nextToken().trim());
            }
            return array;
        } catch (Throwable t2) {
            return null;
        }
    }

    @Override
    public void logEvent(String message) {
        logEvent(message, 4);
    }

    public void logEvent(String message, int level) {
        logConsole(message);
        PSocket socket2 = socket;
        if (socket2 != null && !socket2.isClosed()) {
            Transaction tran = new Transaction();
            tran.appendByte(6);
            tran.appendByte(level >= 1 && level <= 4 ? level : 1);
            tran.appendString(message);
            socket2.send(tran, true);
        }

        TraceInterface trace = traceInterface;
        if (trace != null) trace.onLogEvent(message);
    }

    @Override
    public void logInternalProgramError(Throwable t) {
        logInternalProgramError(null, t);
    }

    @Override
    public void logInternalProgramError(String loc, Throwable t) {
        String pref = LocalizedText.getText(10) + ' ';
        if (loc != null) pref += loc + ": ";
        logEvent(pref + Utilities.getStackTrace(t), 4);
    }

    public boolean isMessageBoxDisplayed() {
        return messageBoxDisplayed;
    }

    public int showOptionDialog(Component parent, Object[] message, String title,
                                int optionButtons, int iconSymbol, Icon icons, Object[] selectableValues, Object buttonText) {
        return showOptionDialog0(parent, message, null, title,
                optionButtons, iconSymbol, icons, selectableValues, buttonText);
    }

    public int showOptionDialog(Component parent, String message, String title,
                                int optionButtons, int iconSymbol, Icon icons, Object[] selectableValues, Object buttonText) {
        return showOptionDialog0(parent, null, message, title,
                optionButtons, iconSymbol, icons, selectableValues, buttonText);
    }

    protected int showOptionDialog0(Component parent, Object[] messageArray, String message, String title,
                                    int optionButtons, int iconSymbol, Icon icons, Object[] selectableValues, Object buttonText) {
        messageBoxCount++;
        onMessageBoxCountChanged();
        if (sessionManager.focusManager != null)
            sessionManager.focusManager.clearTypeAhead();
        messageBoxDisplayed = true;
        if (messageBoxFontMetrics == null) {
            JOptionPane tempO = new JOptionPane();
            Graphics g = Plaf.getGraphics(tempO);
            Plaf.setTextAntiAlias(g, true);
            messageBoxFontMetrics = tempO.getFontMetrics(tempO.getFont());
            g.dispose();
        }
        double sX = imageManager.getScaleX();
        final int panelWidth = Math.max((int) (250 * sX), messageBoxFontMetrics.stringWidth(title) + (int) (40 * sX));
        // Last line of the message, keeps the dialog wide enough for the title
        Component lastLine = new JComponent() {
            @Override public Dimension getMinimumSize() {
                return new Dimension(panelWidth, 1);
            }
            @Override public Dimension getPreferredSize() {
                return getMinimumSize();
            }
        };
        if (message != null) messageArray = (new PJMuLineLabel(message)).getLineStrings(
                Math.min(Math.max(panelWidth,
                                Toolkit.getDefaultToolkit().getScreenSize().width/2),
                        (int) (550*sX)));
        int length = messageArray.length;
        Object[] messageObject = new Object[length+1];
        System.arraycopy(messageArray, 0, messageObject, 0, length);
        messageObject[length] = lastLine;
        if (iconSymbol != JOptionPane.QUESTION_MESSAGE)
            Beep.MSGBOX.play();
        int reply = -9999;

        if (sessionManager != null && !isEditor()) sessionManager.selectTopmostPanel();
        if (parent == null) {
            parent = connectFrame;
            if (parent == null || !parent.isVisible()) parent = JOptionPane.getRootFrame();
        }
        TraceInterface trace = traceInterface;
        if (trace != null) reply = trace.onShowOptionDialog(parent, message, title,
                optionButtons, iconSymbol, icons, selectableValues, buttonText);
        if (reply == -9999) {
            reply = _showOptionDialog(parent, messageObject, title,
                    optionButtons, iconSymbol, icons, selectableValues, buttonText);
        }
        sendKeepAlive();
        if (trace != null) {
            trace.onOptionDialogReply(reply);
        }
        messageBoxDisplayed = false;
        messageBoxCount--;
        onMessageBoxCountChanged();
        return reply;
    }

    protected static void fixMessageBox(Container container) {
        if (container instanceof JComponent) ((JComponent) container)
                .setFont(FontManager.getInstance().DEFAULT);
        for (Component cx : container.getComponents()) {
            if (cx instanceof Container) fixMessageBox((Container) cx);
        }
    }

    protected int _showOptionDialog(Component parent, Object message, String title, int optionButtons,
                                    int iconSymbol, Icon icons, Object[] selectableValues, Object buttonText) {
        return MessageDialog.showDialogAndGetChoice(this, parent, message, title,
                optionButtons, iconSymbol, icons, selectableValues, buttonText);
    }

    public int getMessageBoxCount() {
        return messageBoxCount;
    }

    protected void onMessageBoxCountChanged() {

    }

    public void showMessageDialog(Component parent, String message, String title, int iconSymbol) {
        showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                iconSymbol, null, null, null);
    }

    public void showMessageDialog(Component parent, String message, String title, int iconSymbol, Icon icon) {
        showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                iconSymbol, icon, null, null);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getSource() instanceof JOptionPane) {
            Component c = (Component) e.getSource();
            do {
                c = c.getParent();
                if (c == null) {
                    return;
                }
            } while (!(c instanceof JInternalFrame));
            JInternalFrame f = (JInternalFrame) c;
            if (!f.isVisible()) return;
            String property = e.getPropertyName();
            if (property.equals(JOptionPane.VALUE_PROPERTY) ||
                    property.equals(JOptionPane.INPUT_VALUE_PROPERTY)) {
                try {
                    f.setClosed(true);
                } catch (PropertyVetoException ignored) {
                }
                f.setVisible(false);
                synchronized (f) {
                    f.notifyAll();
                }
            }
        }
    }

    public void vetoableChange(PropertyChangeEvent evt)
            throws PropertyVetoException {
        if (JInternalFrame.IS_MAXIMUM_PROPERTY.equals(evt.getPropertyName())) {
            boolean propMaxValue = ((Boolean) evt.getNewValue()).booleanValue();
            JInternalFrame frame = (JInternalFrame) evt.getSource();
            if (propMaxValue && !frame.isMaximizable())
                throw new PropertyVetoException("", evt);
        }
    }

    void sendKeepAlive() {
        if (sessionManager != null && System.currentTimeMillis() - lastSendTime > 20000L) {
            Transaction message = new Transaction();
            message.appendByte(8);
            sendRequest(message, true);
        }
    }

    String getDdeName() {
        return ddeName;
    }

    void focusDesktop() {
        if (desktopPane != null) {
            PFocusManager.setFocus(desktopPane);
        }
    }

    int getDragMode() {
        return dragMode;
    }

    String getCurrentHost() {
        int i = 0;
        if (hostIndex > 0 && hostIndex <= hosts.length) i = hostIndex - 1;
        return hosts[i];
    }

    int getCurrentPort() {
        int i = 0;
        if (hostIndex > 0 && hostIndex <= ports.length) i = hostIndex - 1;
        return ports[i];
    }

    public Properties getSystemProperties() {
        try {
            return System.getProperties();
        } catch (Throwable t) {
            return null;
        }
    }

    public String[] getAuth(final boolean isServer, final boolean isProxy,
                            final String fromHost, final String scheme, final String realm,
                            final String pathToPfx, final String defaultUser, final String defaultPassword) {
        final int[] okCancel = new int[1];
        final String[] answer = new String[2];
        Runnable prompt = () -> {
            String title = fromHost == null ? "Certificate password" :
                    isProxy ? "Proxy authentication" : "Server authentication";

            Color labelColor = ColorMapper.createColor(17);
            Color valueColor = ColorMapper.createColor(21);
            Font font = FontManager.getInstance().DEFAULT;

            int z = 0;
            Insets insets = new Insets(z, z, z, z);
            JTextField host = null;
            JTextField passwordField = new JPasswordField(defaultPassword != null ? defaultPassword : "", 20);
            WideCaret.installOn(passwordField);
            passwordField.addActionListener(this);
            passwordField.setMargin(insets);
            passwordField.setFont(font);
            Component[] objectLines;
            if (fromHost == null) {
                JComponent bar = new JPanel();
                JLabel label;
                bar.add(label = new JLabel("Password"));
                label.setForeground(labelColor);
                label.setFont(font);
                bar.add(Box.createHorizontalStrut(8));
                bar.add(passwordField);

                JLabel label0, label1, label2;
                objectLines = new Component[]{
                        label0 = new JLabel("Please enter the password for the certificate file"),
                        label1 = new JLabel('"' + pathToPfx + "\"."),
                        Box.createVerticalStrut(8),
                        label2 = new JLabel("If you press Cancel, the certificate will not be used."),
                        Box.createVerticalStrut(8),
                        bar
                };
                label0.setForeground(labelColor);
                label0.setFont(font);
                label1.setForeground(labelColor);
                label1.setFont(font);
                label2.setForeground(labelColor);
                label2.setFont(font);
            } else {
                int rows = realm != null ? 5 : 4; // with or without realm
                JComponent names = new JPanel(new GridLayout(rows, 1, 0, 8));
                JComponent values = new JPanel(new GridLayout(rows, 1, 0, 8));

                JLabel label;
                names.add(label = new JLabel(isProxy ? "Proxy" : "Server"));
                label.setForeground(labelColor);
                label.setFont(font);

                JLabel label2;
                values.add(label2 = new JLabel(fromHost));
                label2.setForeground(valueColor);
                label2.setFont(font);
                names.add(label = new JLabel("Scheme"));
                label.setForeground(labelColor);
                label.setFont(font);

                JLabel label3, label4, label5;
                values.add(label3 = new JLabel(scheme));
                label3.setForeground(valueColor);
                label3.setFont(font);
                if (realm != null) {
                    names.add(label4 = new JLabel("Realm"));
                    label4.setForeground(labelColor);
                    label4.setFont(font);
                    values.add(label5 = new JLabel(realm));
                    label5.setForeground(valueColor);
                    label5.setFont(font);
                }
                names.add(label = new JLabel("User ID") {
                    @Override
                    public Dimension getPreferredSize() {
                        return new Dimension(0, passwordField.getPreferredSize().height);
                    }
                });
                label.setForeground(labelColor);
                label.setFont(font);
                host = new JTextField(defaultUser != null ? defaultUser : "", 20);
                WideCaret.installOn(host);
                host.setMargin(insets);
                host.addActionListener(this);
                host.setFont(font);
                values.add(host);

                JLabel label0, label1;
                names.add(label0 = new JLabel("Password"));
                label0.setForeground(labelColor);
                label0.setFont(font);
                values.add(passwordField);

                JComponent box = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 8));
                box.add(names);
                box.add(values);

                String server = isServer ? "secure " : "";
                server += isProxy ? "proxy" : "server";
                objectLines = new Component[]{
                        label1 = new JLabel("The " + server + " requires you to log on."),
                        box
                };
                label1.setForeground(labelColor);
                label1.setFont(font);
            }
            Object[] options = {"OK", "Cancel"};
            final JTextField gotFocus = host != null ? host : passwordField;
            // Retries to focus the first field while the dialog is opening.
            EventQueue.invokeLater(new Runnable() {
                private int retry = 50;

                public void run() {
                    gotFocus.grabFocus();
                    if (!gotFocus.hasFocus() && --retry >= 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                        new Thread(this, "FocusMsgBox").start();
                    }
                }
            });
            okCancel[0] = showOptionDialog(
                    sessionManager != null ? sessionManager.getMessageBoxParent() :
                            JOptionPane.getRootFrame(),
                    objectLines,
                    title, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);
            if (okCancel[0] == 0) {
                if (host != null) answer[0] = host.getText();
                answer[1] = passwordField.getText();
            }
        };
        if (EventQueue.isDispatchThread()) prompt.run();
        else try {
            EventQueue.invokeAndWait(prompt);
        } catch (Throwable t) {
            logConsole("Failed getAuth: " + t);
            return null;
        }
        return okCancel[0] == 0 ? answer : null;
    }

    public void actionPerformed(ActionEvent event) {
        Component src = (Component) event.getSource();
        if (src instanceof JComponent) {
            JButton b = ((JComponent) src).getRootPane().getDefaultButton();
            if (b != null) {
                b.requestFocus();
                b.doClick();
            }
        }
    }

    protected void onTerminalWindowDisplayed(PPanel panel, Terminal terminal) {

    }

    // ILogConsole
    public void logConsole(String line) {
        System.out.println(line);
    }

    public boolean isEditor() {
        return false;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    protected void notifyModalPanelCreation(JDialog window) {
    }

    protected void adjustPanelPosition(JDialog dialog, PPanel panel, Rectangle bounds) {
    }

    protected void _setClosingWindow(Window window, boolean closing) {
    }

    // Return a TerminalWindow for the main Terminal
    protected TerminalWindow createTerminalWindow(Container borderPanel, Container bodyPanel, Color[] colors1,
                                                  String fontName, String fontAppendix, String alphaHostId,
                                                  String lastConnect, String transCode, int columns, int rows,
                                                  int allTypeCharWidth, int oldTypeCharWidth,
                                                  char[] oldTypeFont, int[] specialTypeMap, TerminalWindowListener listener) {
        return new TerminalWindow(borderPanel, bodyPanel, colors1, fontName, fontAppendix, alphaHostId,
                lastConnect, transCode, columns, rows, allTypeCharWidth, oldTypeCharWidth,
                oldTypeFont, specialTypeMap, listener);
    }

    PPanel replaceCurrentPanel(PPanel pPanel) {
        PPanel panel = this.currentPanel;
        this.currentPanel = pPanel;
        return panel;
    }

    public boolean isDragDropEnabled() {
        return dragDropEnabled;
    }

    public static void setDefaultIcons(ArrayList<ImageIcon> icons) {
        setDefaultIcons(icons.toArray(new ImageIcon[icons.size()]));
    }

    public static void setDefaultIcons(ImageIcon... icons) {
        if (icons.length > 0) {
            defaultIcon = icons[0];
            ArrayList<ImageIcon> list = new ArrayList<>();
            for (ImageIcon ix : icons)
                if (ix != null && ix.getIconWidth() > 0 && ix.getImage() != null) list.add(ix);
            if (!list.isEmpty()) {
                synchronized (defaultIcons) {
                    defaultIcons.clear();
                    defaultIcons.addAll(list);
                }
            }
        }
    }

    public static ImageIcon getDefaultIcon() {
        return defaultIcon;
    }

    public static ArrayList<ImageIcon> getDefaultIcons() {
        return defaultIcons;
    }

    public static ArrayList<? extends Image> getDefaultImages() {
        ArrayList<Image> list = new ArrayList<>();
        if (defaultIcon != null) {
            Image image = defaultIcon.getImage();
            if (image != null) list.add(image);
        }
        for (ImageIcon icon : defaultIcons) {
            if (icon != null && icon != defaultIcon) {
                Image image = icon.getImage();
                if (image != null) list.add(image);
            }
        }
        return list;
    }

    private PPanel getActivePanel() {
        if (sessionManager.getApplicationPanel() != null)
            return sessionManager.getApplicationPanel();
        try {
            SessionManager.Session session = sessionManager.getSession(0);
            return session.getPanel(session.getPanelCount() - 1);
        } catch (Throwable e) {
            return null;
        }
    }

    static boolean isContextMenuEvent(java.awt.event.KeyEvent e) {
        return f22Disabled && e.getKeyCode() == KeyEvent.VK_F10 ? false : Plaf.isContextMenu(e);
    }

    protected boolean isClientSessionLocked(PPanel panel) {
        return false;
    }

    protected void onNextDialogOwner(JFrame framex, JDialog ownerx) {

    }

    public static void _runInAWT(String message, Runnable task) {
        runInAWT(null, message, task);
    }

    public static void runInAWT(Phantom i, String message, Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(task);
        } catch (InvocationTargetException e) {
            if (i != null) i.logInternalProgramError(message, e);
            else {
                if (message != null) System.err.println("Location: " + message);
                e.printStackTrace(System.err);
            }
        } catch (InterruptedException ignored) {
        }
    }

    public void onUITweaks(UITweaks ui) {
        this.tweaks = ui;
    }

    @Override
    public UITweaks getTweaks() {
        return this.tweaks;
    }

    public Set<Window> getEditorWindows() {
        return null;
    }

    protected void onNewWindow(Window window) {
        synchronized (openWindows) {
            openWindows.add(window);
        }
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                synchronized (openWindows) {
                    openWindows.remove(window);
                }
            }
        });
    }

    protected Window getTopmostWindow() {
        synchronized (openWindows) {
            return openWindows.isEmpty() ? null : openWindows.get(0);
        }
    }

    protected void onPopupMenuSoon() {
    }

    protected void onPopupMenuDisposed() {
    }

    // Replaces each "@file" argument by the lines of that file.
    private static String[] expandParameterFiles(String[] args) throws RuntimeException {
        ArrayList<String> parameters = null;
        if (args != null) for (int i = 0, max = args.length; i < max; i++) {
            final String argument = args[i];
            if (argument != null && argument.startsWith("@")) {
                File file = new File(argument.substring(1)).getAbsoluteFile();
                if (!file.isFile()) throw new RuntimeException("Invalid file parameter (file not found): " + argument);
                else {
                    if (parameters == null) {
                        parameters = new ArrayList<>();
                        for (int j = 0; j < i; j++) parameters.add(args[j]);
                    }
                    try {
                        parameters.addAll(Files.readAllLines(file.toPath()));
                    } catch (IOException | InvalidPathException t) {
                        throw new RuntimeException("Failed reading parameter file " + file);
                    }
                }
            } else if (parameters != null) {
                parameters.add(argument);
            }
        }
        return parameters != null ? parameters.toArray(new String[parameters.size()]) : args;
    }
}
