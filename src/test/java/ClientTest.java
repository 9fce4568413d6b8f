import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import se.zenmelia.phantom.client.PJMuLineLabel;
import se.zenmelia.phantom.client.Phantom;

/**
 * Runs the client, as a user starts it, against the stand-in server and its scripts. The client's
 * JVM is driven by Driver, which acts in the windows as a user would.
 */
public class ClientTest {
    private Path home;

    /**
     * Starts the client. With driver.panel set, it fills in the entry field of panel.txt, presses
     * the button and closes the window; with driver.press set, it presses the button of that text
     * in the first dialog that shows one; with driver.label set, it reports that label once shown.
     */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            Thread user = new Thread(() -> {
                try {
                    String press = System.getProperty("driver.press");
                    if (press != null) {
                        Component button = await(button(press));
                        EventQueue.invokeLater(() -> ((AbstractButton) button).doClick());
                    }
                    String text = System.getProperty("driver.label");
                    if (text != null) {
                        await(c -> c instanceof javax.swing.JLabel && text.equals(((javax.swing.JLabel) c).getText()));
                        System.out.println("LABEL " + text);
                    }
                    if (System.getProperty("driver.windows") != null) {
                        windows();
                    }
                    if (System.getProperty("driver.controls") != null) {
                        controls();
                    }
                    if (System.getProperty("driver.lists") != null) {
                        lists();
                    }
                    if (System.getProperty("driver.userwindows") != null) {
                        Component page = await(c -> c instanceof JEditorPane && ((JEditorPane) c).getPage() != null);
                        System.out.println("PAGE " + ((JEditorPane) page).getPage());
                        Component bar = await(c -> c instanceof JProgressBar && ((JProgressBar) c).getValue() == 8000);
                        System.out.println("PROGRESS " + ((JProgressBar) bar).getValue());
                        Component swatch = await(c -> c.getClass().getName().equals("javax.swing.JLabel") && ((JLabel) c).isOpaque()
                                && !c.getBackground().equals(Color.red));
                        System.out.println("SWATCH " + swatch.getBackground());
                        Robot robot = new Robot();
                        clickAt(robot, await(c -> c.getClass().getSimpleName().equals("TerminalWindow")));
                        keys(robot, KeyEvent.VK_X);
                    }
                    if (System.getProperty("driver.charts") != null) {
                        await(c -> c.getClass().getSimpleName().equals("CellComponent"));
                        Thread.sleep(1000);
                        List<Component> charts = all(c -> c.getClass().getSimpleName().equals("CellComponent"));
                        // The XY chart is the last one, at the bottom right
                        charts.sort((a, b) -> a.getLocationOnScreen().y + a.getLocationOnScreen().x
                                - b.getLocationOnScreen().y - b.getLocationOnScreen().x);
                        // The bar chart's legend lists South first: the top swatch of its rightmost coloured column
                        Component bars = charts.get(0);
                        BufferedImage image = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
                        SwingUtilities.invokeAndWait(() -> bars.paint(image.getGraphics()));
                        int swatch = 0;
                        for (int x = 0; x < image.getWidth(); x++) {
                            for (int y = image.getHeight() - 1; y >= 0; y--) {
                                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                                swatch = rgb == 0x0000FF || rgb == 0xFF00FF ? rgb : swatch;
                            }
                        }
                        System.out.printf("LEGEND %06x%n", swatch);
                        clickAt(new Robot(), charts.get(3));
                        // The server then prints the chart
                        while (true) {
                            pressPrint();
                        }
                    }
                    if (System.getProperty("driver.bars") != null) {
                        Component button = await(c -> c instanceof AbstractButton
                                && c.getParent().getClass().getSimpleName().equals("PJBarVisualComponent"));
                        // The window shows before the server's unlock (11) arrives
                        Thread.sleep(1000);
                        click(button);
                        await(c -> c instanceof JLabel && "Button pressed".equals(((JLabel) c).getText()));
                        System.out.println("MESSAGE Button pressed");
                    }
                    String folder = System.getProperty("driver.files");
                    if (folder != null) {
                        Robot robot = new Robot();
                        robot.setAutoDelay(20);
                        await(c -> c instanceof JTree);
                        Thread.sleep(1000);
                        List<Component> fields = all(c -> c instanceof JTextField);
                        fields.sort((a, b) -> a.getLocationOnScreen().y - b.getLocationOnScreen().y);
                        ((JTextField) fields.get(1)).setText("");
                        clickAt(robot, fields.get(1));
                        for (char ch : folder.toCharArray()) {
                            EventQueue.invokeAndWait(() -> ((JTextField) fields.get(1)).replaceSelection(String.valueOf(ch)));
                        }
                        keys(robot, KeyEvent.VK_ENTER);
                        Thread.sleep(500);
                        List<Component> trees = all(c -> c instanceof JTree);
                        trees.sort((a, b) -> a.getLocationOnScreen().y - b.getLocationOnScreen().y);
                        JTree clientTree = (JTree) trees.get(1);
                        java.awt.Rectangle row = clientTree.getRowBounds(0);
                        clickAt(robot, clientTree, (int) row.getCenterX(), (int) row.getCenterY(), InputEvent.BUTTON1_DOWN_MASK);
                    }
                    if (System.getProperty("driver.print") != null) {
                        // F7 prints the window, F8 calls the user exit, OK lets the server print; the first job
                        // of each kind asks for the printer
                        Robot robot = new Robot();
                        Component field = await(c -> c instanceof JTextField);
                        Thread.sleep(1000);
                        clickAt(robot, field);
                        keys(robot, KeyEvent.VK_F7);
                        pressPrint();
                        Thread.sleep(1000);
                        clickAt(robot, field);
                        keys(robot, KeyEvent.VK_F8);
                        pressPrint();
                        Thread.sleep(1000);
                        click(await(button("OK")));
                        while (true) {
                            pressPrint();
                        }
                    }
                    if (System.getProperty("driver.terminal") != null) {
                        Robot robot = new Robot();
                        robot.setAutoDelay(30);
                        // The terminal takes the focus when it opens, with the cursor in the field
                        await(c -> c.getClass().getSimpleName().equals("TerminalWindow"));
                        Thread.sleep(1000);
                        // The digit is refused: the field takes letters only
                        type(robot, "bo1b");
                        keys(robot, KeyEvent.VK_ENTER);
                    }
                    if (System.getProperty("driver.desktop") != null) {
                        desktop();
                    }
                    if (System.getProperty("driver.panel") != null) {
                        Component field = await(c -> c instanceof JTextField);
                        Thread.sleep(1000);
                        EventQueue.invokeAndWait(() -> {
                            ((JTextField) field).setText("Bob");
                            ((AbstractButton) find(Window.getWindows(), button("Greet"))).doClick();
                        });
                        Component label = await(c -> c instanceof PJMuLineLabel && ((PJMuLineLabel) c).getText().startsWith("Hello"));
                        System.out.println("LABEL " + ((PJMuLineLabel) label).getText());
                        Frame frame = (Frame) javax.swing.SwingUtilities.getWindowAncestor(label);
                        EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            user.setDaemon(true);
            user.start();
            Phantom.main(args);
        }

        /** windows.txt as a user goes through it: a shortcut, a pop-up item, two boxes, typing while locked, help, a dialog, Quit. */
        static void windows() throws Exception {
            Robot robot = new Robot();
            robot.setAutoDelay(50);
            Component field = await(c -> c instanceof JTextField);
            Thread.sleep(1000);
            keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_F5);
            clickAt(robot, field, field.getWidth() / 2, field.getHeight() / 2, InputEvent.BUTTON3_DOWN_MASK);
            click(await(button("Paste it")));
            click(await(button("OK")));
            click(await(button("No")));
            // The session is locked for four seconds now: the keys wait and are replayed at the unlock
            Thread.sleep(500);
            clickAt(robot, field);
            keys(robot, KeyEvent.VK_Z);
            keys(robot, KeyEvent.VK_E);
            keys(robot, KeyEvent.VK_D);
            keys(robot, KeyEvent.VK_ALT, KeyEvent.VK_G);
            Component help = await(c -> c instanceof JEditorPane && ((JEditorPane) c).getPage() != null);
            System.out.println("HELP " + ((JEditorPane) help).getPage());
            // The first dialog shows after 42 copied the field
            await(button("Close"));
            System.out.println("CLIPBOARD " + Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            for (int dialog = 0; dialog < 2; dialog++) {
                Component button = await(button("Close"));
                // The dialog shows before the server's unlock (11) arrives
                Thread.sleep(500);
                click(button);
                while (button.isShowing()) {
                    Thread.sleep(100);
                }
            }
            // The field's focus event, once the dialogs are gone, comes before Quit's
            await(c -> c == field && c.isFocusOwner());
            JMenuBar bar = ((JFrame) SwingUtilities.getWindowAncestor(field)).getJMenuBar();
            // Check, the separator, Quit
            click(bar.getMenu(0).getItem(2));
        }

        /** desktop.txt: selects the first session's frame, then closes the desktop once the second session is gone. */
        static void desktop() throws Exception {
            await(c -> c instanceof JInternalFrame && "Session two".equals(((JInternalFrame) c).getTitle()));
            Component one = await(c -> c instanceof JInternalFrame && "Session one".equals(((JInternalFrame) c).getTitle()));
            Thread.sleep(1000);
            EventQueue.invokeAndWait(() -> {
                try {
                    ((JInternalFrame) one).setSelected(true);
                } catch (java.beans.PropertyVetoException e) {
                    throw new IllegalStateException(e);
                }
            });
            while (find(Window.getWindows(), c -> c instanceof JInternalFrame && c.isShowing()
                    && "Session two".equals(((JInternalFrame) c).getTitle())) != null) {
                Thread.sleep(200);
            }
            System.out.println("LAF " + UIManager.getLookAndFeel().getName());
            Window frame = SwingUtilities.getWindowAncestor(one);
            EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }

        /** controls.txt: reports the last field's text, types into each field, steps the spin button, clicks the check box, a radio button and the link, presses OK twice. */
        static void controls() throws Exception {
            Robot robot = new Robot();
            robot.setAutoDelay(30);
            await(c -> c instanceof JTextArea);
            Thread.sleep(1000);
            List<Component> fields = all(c -> c instanceof JTextField);
            fields.sort((a, b) -> a.getLocationOnScreen().y != b.getLocationOnScreen().y
                    ? a.getLocationOnScreen().y - b.getLocationOnScreen().y : a.getLocationOnScreen().x - b.getLocationOnScreen().x);
            System.out.println("PARTIAL " + ((JTextField) fields.get(fields.size() - 1)).getText());
            type(robot, fields.get(0), "bob");
            type(robot, fields.get(1), "pw");
            clickAt(robot, fields.get(2));
            keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
            // The plus sign takes Shift
            keys(robot, KeyEvent.VK_SHIFT, KeyEvent.VK_EQUALS);
            type(robot, "98765,4");
            type(robot, fields.get(3), "24122026");
            // The '-' is refused when the focus leaves, and the focus comes back to the box with its text selected
            type(robot, fields.get(4), "kiwi-");
            clickAt(robot, fields.get(5));
            Thread.sleep(500);
            await(c -> c == fields.get(4) && c.isFocusOwner());
            keys(robot, KeyEvent.VK_END);
            keys(robot, KeyEvent.VK_BACK_SPACE);
            clickAt(robot, fields.get(5));
            for (int i = 0; i < 6; i++) {
                keys(robot, KeyEvent.VK_DOWN);
            }
            clickAt(robot, await(button("Three states")));
            clickAt(robot, await(button("Blue")));
            // The link is the label's text after "Call the "
            JEditorPane link = (JEditorPane) await(c -> c instanceof JEditorPane);
            java.awt.FontMetrics metrics = link.getFontMetrics(link.getFont());
            clickAt(robot, link, metrics.stringWidth("Call the serv"), metrics.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
            Component area = await(c -> c instanceof JTextArea);
            clickAt(robot, area);
            keys(robot, KeyEvent.VK_END);
            type(robot, " more");
            Component ok = await(button("OK"));
            click(ok);
            await(c -> c instanceof JTextField && "UPDATED".equals(((JTextField) c).getText()));
            click(ok);
        }

        /** lists.txt: sorts by the first column, changes the page, selects a leaf, edits a cell, presses OK twice; reports the tree's selected row. */
        static void lists() throws Exception {
            Robot robot = new Robot();
            robot.setAutoDelay(30);
            JTree tree = (JTree) await(c -> c instanceof JTree);
            Thread.sleep(1000);
            List<Component> headers = all(c -> c.getClass().getSimpleName().equals("CellLabel"));
            headers.sort((a, b) -> a.getLocationOnScreen().x - b.getLocationOnScreen().x);
            clickAt(robot, headers.get(0));
            Thread.sleep(500);
            JTabbedPane tabs = (JTabbedPane) await(c -> c instanceof JTabbedPane);
            java.awt.Rectangle tab = tabs.getBoundsAt(1);
            clickAt(robot, tabs, (int) tab.getCenterX(), (int) tab.getCenterY(), InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(500);
            java.awt.Rectangle leaf = tree.getRowBounds(3);
            clickAt(robot, tree, (int) leaf.getCenterX(), (int) leaf.getCenterY(), InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(500);
            // The second row of the second column, in display order: Banana's quantity after the sort
            int qtyX = headers.get(1).getLocationOnScreen().x;
            List<Component> cells = all(c -> c.getClass().getSimpleName().equals("CellView") && c.getLocationOnScreen().x >= qtyX);
            cells.sort((a, b) -> a.getLocationOnScreen().y - b.getLocationOnScreen().y);
            type(robot, cells.get(1), "42");
            keys(robot, KeyEvent.VK_TAB);
            Component ok = await(button("OK"));
            Thread.sleep(500);
            click(ok);
            Thread.sleep(1500);
            System.out.println("TREE " + tree.getMinSelectionRow());
            click(ok);
        }

        /** Presses Print in the next print dialog and waits until the dialog is gone. */
        static void pressPrint() throws InterruptedException {
            Component print = await(button("Print"));
            Thread.sleep(500);
            click(print);
            while (print.isShowing()) {
                Thread.sleep(100);
            }
        }

        /** A button or menu item of that text. */
        static Predicate<Component> button(String text) {
            return c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText().trim());
        }

        static List<Component> all(Predicate<Component> wanted) {
            List<Component> found = new ArrayList<>();
            find(Window.getWindows(), c -> {
                if (c.isShowing() && wanted.test(c)) {
                    found.add(c);
                }
                return false;
            });
            return found;
        }

        static void clickAt(Robot robot, Component c) {
            clickAt(robot, c, c.getWidth() / 2, c.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
        }

        /** Clicks with the button at the point x, y of the component. */
        static void clickAt(Robot robot, Component c, int x, int y, int button) {
            Point p = c.getLocationOnScreen();
            robot.mouseMove(p.x + x, p.y + y);
            robot.mousePress(button);
            robot.mouseRelease(button);
        }

        /** Clicks into the component and types the text's letters, digits, commas and spaces. */
        static void type(Robot robot, Component c, String text) {
            clickAt(robot, c);
            type(robot, text);
        }

        static void type(Robot robot, String text) {
            for (char ch : text.toCharArray()) {
                keys(robot, ch == ',' ? KeyEvent.VK_COMMA : KeyEvent.getExtendedKeyCodeForChar(ch));
            }
        }

        static void keys(Robot robot, int... codes) {
            for (int code : codes) {
                robot.keyPress(code);
            }
            for (int i = codes.length - 1; i >= 0; i--) {
                robot.keyRelease(codes[i]);
            }
        }

        static void click(Component button) {
            EventQueue.invokeLater(() -> ((AbstractButton) button).doClick());
        }

        static Component await(Predicate<Component> wanted) throws InterruptedException {
            for (Component found = null; ; Thread.sleep(200)) {
                found = find(Window.getWindows(), c -> c.isShowing() && wanted.test(c));
                if (found != null) {
                    return found;
                }
            }
        }

        static Component find(Component[] components, Predicate<Component> wanted) {
            for (Component c : components) {
                if (wanted.test(c)) {
                    return c;
                }
                if (c instanceof Container) {
                    Component found = find(((Container) c).getComponents(), wanted);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    /** A stand-in server process and what it printed. */
    static class Server {
        final Process process;
        final BufferedReader out;
        final int port;

        Server(String script, String... options) throws Exception {
            this(new String[0], script, options);
        }

        Server(String[] jvm, String script, String... options) throws Exception {
            List<String> args = new ArrayList<>(Arrays.asList(jvm));
            args.addAll(Arrays.asList("StandInServer", "0", script));
            args.addAll(Arrays.asList(options));
            process = java(args.toArray(new String[0]));
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            port = Integer.parseInt(out.readLine().substring("listening on ".length()));
        }

        String log() throws Exception {
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            StringBuilder frames = new StringBuilder();
            for (String line; (line = out.readLine()) != null; ) {
                frames.append(line).append('\n');
            }
            return frames.toString();
        }
    }

    @Before
    public void setUp() throws Exception {
        home = Files.createTempDirectory("home");
    }

    private static Process java(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Runs the client with its own home folder; returns what it printed, after its exit code. */
    private String client(String[] jvm, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(jvm));
        cmd.add("-Duser.home=" + home);
        cmd.add("ClientTest$Driver");
        cmd.addAll(Arrays.asList(args));
        File out = new File(home.toFile(), "client.log");
        List<String> all = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        all.addAll(cmd);
        Process p = new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        return p.exitValue() + "\n" + Files.readString(out.toPath());
    }

    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format(" %02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static Path script(String text) throws Exception {
        Path p = Files.createTempFile("script", ".txt");
        Files.writeString(p, text);
        return p;
    }

    /** The startup, a window from the server, an event with the typed text, its answer, the close. */
    @Test
    public void panelExchangeWithStandInServer() throws Exception {
        Server server = new Server("stubs/scripts/panel.txt");
        String out = client(new String[] {"-Ddriver.panel=1"}, "-XS,files.test,ann,secret", "HOST:localhost",
                "PORT:" + server.port, "APP:demo");
        String log = server.log();

        assertTrue(log, log.contains("< 1 00 00 00 08 00 08 64 65 6d 6f "));
        // Button 3 pressed (kind 4, value 0) after entry field 1 changed to "Bob"; a locking event
        assertTrue(log, log.contains("< 10 01 00 00 00 00 64 00 01 06 42 6f 62 ff ff 04 00 03 00 00\n"));
        // The entry field's event mask is 0: it sends no focus events
        assertFalse(log, log.contains("04 00 01 00 02"));
        assertTrue(out, out.contains("LABEL Hello from the stand-in server"));
        // The close request (kind 7), then the client's goodbye after the server ended the session
        assertTrue(log, log.contains("< 11 01 00 00 00 00 64 ff ff 07 ff ff\n< 2\n"));
        assertTrue(out, out.startsWith("0\n"));
    }

    /**
     * A shortcut and a pop-up item reach the server as menu events (kinds 3 and 6),
     * the question's answer as reply 3/0, keys typed while locked after the unlock, the clipboard both ways,
     * a modal dialog's button.
     */
    @Test
    public void windowsMenusBoxesAndLock() throws Exception {
        HttpServer http = helpPages();
        Server server = new Server("stubs/scripts/windows.txt");
        String out = client(new String[] {"-Ddriver.windows=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo", "TYPEAH:1");
        String log = server.log();
        // The font substitutions are logged to the server, font 6 by its own name
        assertTrue(log, log.contains(hex(" - Font index 6 \"Dialog\" 12 -> \"DejaVu Sans\" 14")));
        // The entry field's event mask asks for focus events (value 2), sent without a lock (code 11)
        assertTrue(log, log.contains("< 11 01 00 00 00 00 64 ff ff 04 00 01 00 02\n"));
        assertTrue(log, log.contains("< 10 01 00 00 00 00 64 ff ff 03 03 e9\n"));
        assertTrue(log, log.contains("< 10 01 00 00 00 00 64 ff ff 06 00 00 00 01"));
        assertTrue(log, log.contains("< 3 00 00 00 02 00 05\n"));
        assertTrue(log, log.contains(" 00 01 06 7a 65 64 ff ff 04 00 01 00 03\n< 10 01 00 00 00 00 64 ff ff 04 00 02 00 00\n"));
        assertTrue(log, log.contains("< 3 00 00 00 17 01 2a" + hex("clipped by the server") + "\n"));
        assertTrue(out, out.contains("HELP http://localhost:8000/help/index.html"));
        // 42 copied the entry field's text; the dialog's button came from panel 1 (id 101)
        assertTrue(out, out.contains("CLIPBOARD zed"));
        assertTrue(log, log.contains("< 10 01 01 00 00 00 65 ff ff 04 00 00 00 00\n"));
        assertTrue(log, log.contains("< 10 01 01 00 00 00 66 ff ff 04 00 00 00 00\n"));
        assertTrue(log, log.contains("< 10 01 00 00 00 00 64 ff ff 03 03 ea\n< 2\n"));
        assertTrue(out, out.startsWith("0\n"));
        http.stop(0);
    }

    /** The help pages, from stubs/fileserver as the scripts' comments serve them. */
    private static HttpServer helpPages() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        http.createContext("/", x -> {
            byte[] page = Files.readAllBytes(Path.of("stubs/fileserver", x.getRequestURI().getPath()));
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        http.start();
        return http;
    }

    /**
     * The user windows of package zenterix, found by name (mark bit 0x02), show their data and
     * updates; a key in the terminal view goes back as a user-window event.
     */
    @Test
    public void userWindowsByName() throws Exception {
        HttpServer http = helpPages();
        Server server = new Server("stubs/scripts/userwindows.txt");
        String out = client(new String[] {"-Ddriver.userwindows=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        http.stop(0);
        assertTrue(out, out.contains("PAGE http://localhost:8000/help/index.html"));
        assertTrue(out, out.contains("PROGRESS 8000"));
        assertTrue(out, out.contains("SWATCH java.awt.Color[r=0,g=255,b=0]"));
        assertTrue(log, log.contains("< 11 01 00 00 00 00 64 ff ff 04 00 03 00 06 01 02 78\n< 2\n"));
    }

    /** Four charts are drawn, the bar chart's legend in its series' colours; a click in the XY chart sends "series x y" (series 0: not on a point); 36 prints it. */
    @Test
    public void chartClick() throws Exception {
        Server server = new Server("stubs/scripts/charts.txt");
        String out = client(new String[] {"-Ddriver.charts=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        assertTrue(log, log.matches("(?s).*< 10 01 00 00 00 01 f4 ff ff 04 00 03 00 00 [0-9a-f]{2} 30 20 3[0-9] .*"));
        assertTrue(out, out.startsWith("0\n"));
        // South's magenta beside South's name
        assertTrue(out, out.contains("LEGEND ff00ff"));
    }

    /** The tool bar's button sends its item index as a user-window event; the server's update changes the message. */
    @Test
    public void toolBarButton() throws Exception {
        Server server = new Server("stubs/scripts/bars.txt");
        String out = client(new String[] {"-Ddriver.bars=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        assertTrue(log, log.contains("< 10 01 00 00 00 02 58 ff ff 04 00 00 00 02\n"));
        assertTrue(out, out.contains("MESSAGE Button pressed"));
    }

    /**
     * On the folder the user opened, the server creates a folder, writes a file in a chunk,
     * asks for its CRC32, reads it back and lists the folder.
     */
    @Test
    public void fileManagerOnClientFolder() throws Exception {
        Path folder = Files.createTempDirectory("fm-client");
        String text = Files.readString(Path.of("stubs/scripts/filemanager.txt")).replace("/tmp/fm-client", folder.toString());
        Server server = new Server(script(text).toString());
        client(new String[] {"-Ddriver.files=" + folder}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        assertTrue(Files.isDirectory(folder.resolve("made-by-server")));
        assertEquals("hello world", Files.readString(folder.resolve("hello.txt")));
        assertTrue(log, log.contains(" 04 00 00 00 06 0f 00\n"));
        // Answer 23: a file (0), its path, 11 bytes, a time, and CRC32("hello world")
        assertTrue(log, log.matches("(?s).* 04 00 00 00 06 17 00 .* 00 00 00 00 00 00 00 0b .. .. .. .. 0d 4a 11 85\n.*"));
        assertTrue(log, log.contains(" 04 00 00 00 06 13 00 00 00 00 00 00 00 0b 00 0b" + hex("hello world") + "\n"));
    }

    /**
     * A local program's connection to the tunnel's port travels through the session as channel
     * 1: open, its bytes, the server's answer back to it, the server's close, then the list and the port's close.
     */
    @Test
    public void portTunnelThroughSession() throws Exception {
        Server server = new Server("stubs/scripts/tunnel.txt");
        StringBuilder got = new StringBuilder();
        Thread program = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 9876)) {
                    s.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                    got.append(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    return;
                } catch (Exception e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e2) {
                        return;
                    }
                }
            }
        });
        program.start();
        String out = client(new String[0], "HOST:localhost", "PORT:" + server.port, "APP:demo");
        program.join(5000);
        String log = server.log();
        assertEquals("hello tunnel", got.toString());
        // In this order; a user-window event (11) of the tunnel view may come between them
        assertTrue(log, log.matches("(?s).*< 83 01 01 12" + hex("localhost") + " 94 4d\n.*< 83 02 01 04" + hex("ping") + "\n.*< 83 04 01\n.*"));
        // The tunnel list: one tunnel, port 9876 to localhost
        assertTrue(log, log.contains(" 01 01 94 4d 12" + hex("localhost") + " ff "));
        assertTrue(out, out.contains("Socket tunnel to localhost:9876 closed"));
    }

    /**
     * On the printer stand-in (CUPS with cups-pdf, as .ci/run sets it up): the window print
     * (key and code 35), the user exit's page of the panel's controls, a host print of two lines
     * in one job that ends after its delay, and a report page; each lands as a PDF under ~/PDF.
     */
    @Test
    public void printsLandAsPdf() throws Exception {
        org.junit.Assume.assumeTrue("a default printer and pdftotext", javax.print.PrintServiceLookup.lookupDefaultPrintService() != null
                && new File("/usr/bin/pdftotext").canExecute());
        Path pdf = Path.of(System.getProperty("user.home"), "PDF");
        long since = System.currentTimeMillis();
        Server server = new Server("stubs/scripts/print.txt");
        String out = client(new String[] {"-Ddriver.print=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        // The report: opened (2, with the font list), started (9), a page (10), closed (5)
        assertTrue(log, log.matches("(?s).*< 3 00 00 .. .. 02 02 .*\n< 3 00 00 00 02 02 09\n< 3 00 00 00 02 02 0a\n< 3 00 00 00 02 02 05\n.*"));
        assertTrue(out, out.startsWith("0\n"));
        Thread.sleep(5000);
        StringBuilder texts = new StringBuilder();
        int windows = 0;
        try (java.util.stream.Stream<Path> files = Files.list(pdf)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.getLastModifiedTime(f).toMillis() >= since - 1000) {
                    Process p = new ProcessBuilder("pdftotext", f.toString(), "-").start();
                    String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    texts.append(f.getFileName()).append(":\n").append(text).append('\n');
                    windows += f.getFileName().toString().startsWith("Java_Printing") ? 1 : 0;
                }
            }
        }
        String all = texts.toString();
        assertEquals(all, 2, windows);
        // The user exit draws the title, the labels, the field's text and the list's rows
        assertTrue(all, all.matches("(?s).*ZendaTec_Print_Window[^\n]*:\nPrint demo\\s+Name:.*"));
        assertTrue(all, all.contains("Ann Example") && all.contains("First row\nSecond row") && all.contains("Group"));
        assertTrue(all, all.matches("(?s).*Host_Print[^\n]*:\nHost print, line one\\s+Host print, line two.*"));
        assertTrue(all, all.matches("(?s).*ZendaTec_Report[^\n]*:\nReport page.*centred.*"));
    }

    /**
     * A host screen with an input field; the field's text and Enter go back as code 5,
     * the host's text lands on the screen, and 16/6 rewrites the settings file that the next start sends.
     */
    @Test
    public void terminalScreenAndSettingsWrite() throws Exception {
        Server server = new Server("stubs/scripts/terminal.txt");
        String out = client(new String[] {"-Ddriver.terminal=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        // Field update (5/6): sequence 0, one field, its text with the rest of the field's dots; then Enter (5/0, key 10)
        assertTrue(log, log.contains("< 5 06 00 00 01 00 35 00 00 14" + hex("bob.......") + " ff ff\n< 5 00 00 0a\n"));
        // No mark; the window's geometry from code 43 (the height with the scroll bar's 16)
        assertTrue(log, log.contains("< 3 00 00 00 0f 05 00 00 00 00 00 00 00 64 00 64 02 80 01 3c\n< 3 00 00 00 02 06 00\n"));
        assertTrue(out, out.startsWith("0\n"));
        // MULTTERM:1: the terminal in the panel's own frame on the desktop
        server = new Server("stubs/scripts/terminal.txt");
        out = client(new String[] {"-Ddriver.terminal=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo", "MULTTERM:1");
        log = server.log();
        assertTrue(log, log.contains("< 5 06 00 00 01 00 35 00 00 14" + hex("bob.......") + " ff ff\n< 5 00 00 0a\n"));
        assertTrue(out, out.startsWith("0\n"));
        Server next = new Server("stubs/scripts/end.txt");
        client(new String[0], "HOST:localhost", "PORT:" + next.port, "APP:demo");
        log = next.log();
        assertTrue(log, log.contains(hex("PROP_term.font=Monospaced")) && log.contains(hex("PROP_term.size=14")));
    }

    /** Sessions in the application desktop's frames; selecting another session's frame sends 20. */
    @Test
    public void desktopSessions() throws Exception {
        Server server = new Server("stubs/scripts/desktop.txt");
        String out = client(new String[] {"-Ddriver.desktop=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo",
                "LAF:nimbus", "SCALE:150");
        String log = server.log();
        assertTrue(log, log.contains("< 20 00 00 00 00 0b\n"));
        assertTrue(out, out.contains("LAF Nimbus"));
        assertTrue(log, log.contains("< 11 00 00 ff ff 07 ff ff\n< 2\n"));
    }

    /**
     * What is typed, picked and clicked reaches the server as each control
     * writes it; the link calls a server object; an update changes a field.
     */
    @Test
    public void controlsSendTheirValues() throws Exception {
        Server server = new Server("stubs/scripts/controls.txt");
        String out = client(new String[] {"-Ddriver.controls=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        // Upper case; a password; the amount's sign and digits and its formatted text; the date's digits and
        // its text in the locale's day-month-year order with '-'
        assertTrue(log, log.contains(" 00 01 06" + hex("BOB") + " "));
        assertTrue(log, log.contains(" 00 03 04" + hex("pw") + " "));
        assertTrue(log, log.contains(" 00 05 28" + hex("+98765,40\u0000+98.765,40") + " "));
        assertTrue(log, log.contains(" 00 07 1e" + hex("241220\u000024-12-20") + " "));
        // The combo box's typed text upper-cased, and its change reported after the refused '-';
        // the spin button six steps down from 5 in 0..10 wraps to 10
        assertTrue(log, log.contains(" 00 08 01 08" + hex("KIWI") + " "));
        assertTrue(log, log.contains(" ff ff 04 00 08 00 01\n"));
        assertTrue(log, log.contains(" 00 09 01 04" + hex("10") + " "));
        // The three-state box clicked (value 4); Blue chosen takes Red's selection
        assertTrue(log, log.contains(" 04 00 0a 00 04\n"));
        assertTrue(log, log.contains(" 00 0c 00 ff ff 04 00 0c 00 01\n"));
        assertTrue(log, log.contains(" 00 0d 01 ff ff 04 00 0d 00 01\n"));
        assertTrue(log, log.contains("< 81 00 18" + hex("DEMO.GREETER") + " 00 09 00\n"));
        assertTrue(log, log.contains(" 00 11 1a" + hex("Line one more")));
        assertTrue(log, log.contains(" ff ff 04 00 15 00 00\n"));
        // The date field whose text holds only day and month shows it
        assertTrue(out, out.contains("PARTIAL 24-12\n"));
        assertTrue(out, out.startsWith("0\n"));
    }

    /**
     * A sort, a page change (kind 5), a tree selection and a cell edit reach the server;
     * the server's update adds a leaf to the tree and selects it.
     */
    @Test
    public void listNotebookAndTree() throws Exception {
        Server server = new Server("stubs/scripts/lists.txt");
        String out = client(new String[] {"-Ddriver.lists=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        assertTrue(log, log.contains(" ff ff 05 00 01 00 01\n"));
        // The tree's selection: one node, id 4
        assertTrue(log, log.contains(" 00 02 01 04 ff ff 04 "));
        // After sorting apple, Banana, Cherry, the second row is Banana (row 2); its quantity edited in column 1
        assertTrue(log, log.contains(" 00 00 00 00 00 01 00 02 00 10 00 01 00 02 04" + hex("42") + " ff ff"));
        // Leaf C, the fifth row
        assertTrue(out, out.contains("TREE 4\n"));
        assertTrue(out, out.startsWith("0\n"));
    }

    /** An unreachable entry and a refusing server pass the client on; a redirect sends it elsewhere. */
    @Test
    public void backupServersAndRedirect() throws Exception {
        Server refusing = new Server("stubs/scripts/refuse.txt");
        Server taking = new Server("stubs/scripts/end.txt");
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Path params = Files.createTempFile("params", ".txt");
        Files.writeString(params, "HOST:localhost\nPORT:" + closed + "," + refusing.port + "," + taking.port + "\n");
        String out = client(new String[0], "@" + params, "APP:demo");
        assertTrue(out, out.startsWith("0\n"));
        assertTrue(refusing.log().contains("< 1 "));
        assertTrue(taking.log().contains("< 1 "));

        Server target = new Server("stubs/scripts/end.txt");
        Server balancer = new Server(script("wait 1\nsend 26 str:\"localhost:" + target.port + "\"\nwait 2\nend\n").toString());
        out = client(new String[0], "HOST:localhost", "PORT:" + balancer.port, "APP:demo");
        assertTrue(out, out.startsWith("0\n"));
        assertTrue(balancer.log().contains("< 1 "));
        String log = target.log();
        assertTrue(log, log.contains(hex("zendatec.server.redirected=localhost:" + balancer.port)));
    }

    /** Keep-alive, renegotiate, timing and inactivity answers; a dropped connection is taken up with the token. */
    @Test
    public void keepAliveAndReconnect() throws Exception {
        Server server = new Server("stubs/scripts/session.txt");
        String out = client(new String[] {"-Ddriver.press=OK"}, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        assertTrue(out, out.startsWith("0\n"));
        assertTrue(log, log.contains("< 8\n< 25\n< 80 00\n< 80 01 00 00 "));
        assertTrue(log, log.contains("\n< 23\n"));
        // After the drop: the token on the new connection, then the batch queued meanwhile
        assertTrue(log, log.contains("dropped\nclosed\nconnected\n< 51" + hex("\u001430,token-1") + "\n< 6 "));
        assertTrue(out, out.contains("Reconnecting to ZendaTec Server localhost:" + server.port + " successful"));
    }

    /** An unknown certificate is accepted permanently in its dialog, and trusted on the next start. */
    @Test
    public void tlsWithAcceptedCertificate() throws Exception {
        File keyStore = new File(home.toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        String[] tls = {"-Djavax.net.ssl.keyStore=" + keyStore, "-Djavax.net.ssl.keyStorePassword=secret"};

        Server server = new Server(tls, "stubs/scripts/end.txt", "TLS");
        String out = client(new String[] {"-Ddriver.press=Permanently"}, "HOST:localhost", "PORT:" + server.port, "APP:demo", "SSL:1");
        assertTrue(out, out.startsWith("0\n") && out.contains("accepted permanently"));
        assertTrue(server.log().contains("< 1 "));
        assertTrue(new File(home.toFile(), ".zendatec/cacerts/accept_1.cer").isFile());

        server = new Server(tls, "stubs/scripts/end.txt", "TLS");
        out = client(new String[0], "HOST:localhost", "PORT:" + server.port, "APP:demo", "SSL:1");
        assertTrue(out, out.startsWith("0\n") && out.contains("permanently accepted"));
        assertTrue(server.log().contains("< 1 "));
    }

    /** A proxy's Digest challenge is answered with the -X credentials, and the tunnel carries the session. */
    @Test
    public void httpProxyWithDigestLogin() throws Exception {
        Server server = new Server("stubs/scripts/end.txt");
        List<String> requests = new ArrayList<>();
        ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread proxyThread = new Thread(() -> {
            try {
                for (boolean challenged = false; ; challenged = true) {
                    Socket c = proxy.accept();
                    InputStream in = c.getInputStream();
                    StringBuilder request = new StringBuilder();
                    while (request.indexOf("\r\n\r\n") < 0) {
                        request.append((char) in.read());
                    }
                    requests.add(request.toString());
                    OutputStream out = c.getOutputStream();
                    if (!challenged) {
                        out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"px\", "
                                + "nonce=\"n0nce\", qop=\"auth\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        c.close();
                        continue;
                    }
                    out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    Socket target = new Socket(InetAddress.getLoopbackAddress(), server.port);
                    Thread up = new Thread(() -> {
                        try {
                            in.transferTo(target.getOutputStream());
                        } catch (Exception e) {
                        }
                    });
                    up.start();
                    target.getInputStream().transferTo(out);
                    c.close();
                    return;
                }
            } catch (Exception e) {
            }
        });
        proxyThread.start();
        String out = client(new String[0], "-XP,127.0.0.1,ann,secret", "HOST:standin.test", "PORT:" + server.port, "APP:demo",
                "PROXY:127.0.0.1:" + proxy.getLocalPort());
        proxy.close();
        assertTrue(out, out.startsWith("0\n"));
        assertTrue(server.log().contains("< 1 "));
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("CONNECT standin.test:" + server.port + " HTTP/1.0\r\n\r\n"));
        String auth = requests.get(1);
        assertTrue(auth, auth.contains("Proxy-Authorization: digest username=\"ann\", realm=\"px\", nonce=\"n0nce\", uri=\"/\""));
        String cnonce = auth.replaceAll("(?s).*cnonce=\"([^\"]*)\".*", "$1");
        String response = auth.replaceAll("(?s).*response=\"([^\"]*)\".*", "$1");
        String ha1 = md5("ann:px:secret"), ha2 = md5("CONNECT:/");
        assertEquals(md5(ha1 + ":n0nce:00000001:" + cnonce + ":auth:" + ha2), response);
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** The session over WebSocket: base64 text frames up, binary (encrypted, compressed) frames down. */
    @Test
    public void webSocketTransport() throws Exception {
        Server server = new Server("stubs/scripts/panel.txt", "WS");
        String out = client(new String[] {"-Ddriver.panel=1"}, "HOST:localhost", "PORT:" + server.port, "APP:demo", "WS:ws");
        String log = server.log();
        assertTrue(log, log.contains("< 10 01 00 00 00 00 64 00 01 06 42 6f 62 ff ff 04 00 03 00 00\n"));
        assertTrue(out, out.contains("LABEL Hello from the stand-in server"));
        assertTrue(out, out.startsWith("0\n"));
    }

    /** The keys of the user's settings file go up in the startup, unless SAVESETTINGS:0. */
    @Test
    public void settingsFileReachesServer() throws Exception {
        Files.createDirectories(home.resolve(".zendatec"));
        Files.writeString(home.resolve(".zendatec/.ZendaTec.properties"), "font.size=14\n");
        Server server = new Server("stubs/scripts/end.txt");
        client(new String[0], "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        assertTrue(log, log.contains(hex("PROP_font.size=14")));

        server = new Server("stubs/scripts/end.txt");
        client(new String[0], "HOST:localhost", "PORT:" + server.port, "APP:demo", "SAVESETTINGS:0");
        log = server.log();
        assertTrue(log, log.contains("< 1 ") && !log.contains(hex("PROP_font.size")));
    }

    /** A jar from the server, in one chunk, holds the user window that the panel then shows; a cached one is reused. */
    @Test
    public void clientJarFromServer() throws Exception {
        String[] label = {"-Ddriver.label=Hello from a client jar"};
        Server server = new Server("stubs/scripts/clientjars.txt");
        String out = client(label, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        // Entry 0 of 487 bytes asked for, its chunk acknowledged
        assertTrue(log, log.contains("< 82 00 00 01 e7 00 01 00 00\n< 82 02\n"));
        assertTrue(out, out.startsWith("0\n") && out.contains("LABEL Hello from a client jar"));

        // Cached: kept under the private directory, and not asked for again when size and CRC match
        String script = Files.readString(Path.of("stubs/scripts/clientjars.txt")).replace("bool:0", "bool:1");
        server = new Server(script(script).toString());
        client(label, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        assertTrue(server.log().contains("< 82 00 00 01 e7 00 01 00 00\n< 82 02\n"));
        assertTrue(Files.size(home.resolve(".zendatec/demo/demo-hello.jar")) == 487);
        String noChunk = script.replaceAll("(?s)send 82 u8:1.*?wait 82\n", "");
        server = new Server(script(noChunk).toString());
        out = client(label, "HOST:localhost", "PORT:" + server.port, "APP:demo");
        assertTrue(server.log().contains("< 82 00 00 00 00 00 00\n"));
        assertTrue(out, out.contains("LABEL Hello from a client jar"));
    }

    /** A command run, and a script written to its file and run; each answers 3/4 with exit code, output and errors. */
    @Test
    public void localCommands() throws Exception {
        Path file = home.resolve("job.sh");
        Server server = new Server(script("wait 1\nsend 28 u16:0 bool:0 str:\"echo \\\"two words\\\"\"\nwait 3\n"
                + "send 28 u16:1 bool:0 str:\"sh " + file + "\" str:\"echo out; echo err >&2; exit 3\"\nwait 3\n"
                + "send 2 u8:0\nwait 2\nend\n").toString());
        client(new String[0], "HOST:localhost", "PORT:" + server.port, "APP:demo");
        String log = server.log();
        assertTrue(log, log.contains("< 3 00 00 00 11 04 00 00 00 00" + hex("\u0014two words\n\u0000") + "\n"));
        assertTrue(log, log.contains("< 3 00 00 00 0f 04 00 00 00 03" + hex("\u0008out\n\u0008err\n") + "\n"));
        assertFalse(Files.exists(file));
    }

    /** On a system without the DDE library the client answers DDE at start and code 39 with 3/3 "not activated". */
    @Test
    public void ddeNotActivatedHere() throws Exception {
        Server server = new Server(script("wait 1\nsend 1 u8:1 u16:0 str:\"Demo\"\nwait 3\nsend 39 u8:2 str:\"topic\"\n"
                + "wait 3\nsend 2 u8:0\nwait 2\nend\n").toString());
        String out = client(new String[0], "HOST:localhost", "PORT:" + server.port, "APP:demo", "DDE:TEST");
        String log = server.log();
        assertTrue(out, out.startsWith("0\n"));
        assertTrue(log, log.contains("< 3 00 00 00 05 03 00 00 00 00\n< 3 00 00 00 05 03 00 00 00 00\n"));
    }

    /** The applet, started by the stand-in applet host, takes host and port from its code base and connects. */
    @Test
    public void appletConnectsToCodeBase() throws Exception {
        Server server = new Server("stubs/scripts/end.txt");
        Process applet = java("-Duser.home=" + home, "AppletHost", "http://localhost:" + server.port + "/");
        assertTrue(applet.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, applet.exitValue());
        assertTrue(server.log().contains(hex("zendatec.server.host=localhost:" + server.port)));
    }
}
