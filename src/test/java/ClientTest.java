import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

import se.zenmelia.phantom.client.PJMuLineLabel;
import se.zenmelia.phantom.client.Phantom;

/**
 * Runs the client, as a user starts it, against the stand-in server playing stubs/scripts/panel.txt.
 * The client's JVM is driven by Driver, which types into the window and clicks as a user would.
 */
public class ClientTest {

    /** Starts the client, then fills in the entry field, presses the button and closes the window. */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            Thread user = new Thread(() -> {
                try {
                    Frame frame = null;
                    while (frame == null) {
                        Thread.sleep(200);
                        for (Window w : Window.getWindows()) {
                            if (w instanceof Frame && w.isShowing() && "Phantom demo".equals(((Frame) w).getTitle())) {
                                frame = (Frame) w;
                            }
                        }
                    }
                    Thread.sleep(1000);
                    Frame f = frame;
                    EventQueue.invokeAndWait(() -> {
                        ((JTextField) find(f, c -> c instanceof JTextField)).setText("Bob");
                        ((AbstractButton) find(f, c -> c instanceof AbstractButton
                                && "Greet".equals(((AbstractButton) c).getText()))).doClick();
                    });
                    Component label = null;
                    while (label == null) {
                        Thread.sleep(200);
                        label = find(f, c -> c instanceof PJMuLineLabel
                                && ((PJMuLineLabel) c).getText().startsWith("Hello"));
                    }
                    System.out.println("LABEL " + ((PJMuLineLabel) label).getText());
                    EventQueue.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            user.setDaemon(true);
            user.start();
            Phantom.main(args);
        }

        static Component find(Container c, Predicate<Component> wanted) {
            for (Component child : c.getComponents()) {
                if (wanted.test(child)) {
                    return child;
                }
                if (child instanceof Container) {
                    Component found = find((Container) child, wanted);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    private static Process java(String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private static String finish(Process p) throws Exception {
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** J03 and J10: the startup, a window from the server, an event with the typed text, its answer, the close. */
    @Test
    public void panelExchangeWithStandInServer() throws Exception {
        Process server = java("StandInServer", "0", "stubs/scripts/panel.txt");
        BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String listening = serverOut.readLine();
        String port = listening.substring("listening on ".length());
        Process client = java("ClientTest$Driver", "-XS,files.test,ann,secret", "HOST:localhost", "PORT:" + port, "APP:demo");
        String clientOut = finish(client);
        StringBuilder frames = new StringBuilder();
        for (String line; (line = serverOut.readLine()) != null; ) {
            frames.append(line).append('\n');
        }
        server.waitFor(10, TimeUnit.SECONDS);
        String log = frames.toString();

        assertTrue(log, log.contains("< 1 00 00 00 08 00 08 64 65 6d 6f "));
        // Button 3 pressed (kind 4, value 0) after entry field 1 changed to "Bob"; a locking event
        assertTrue(log, log.contains("< 10 01 00 00 00 00 64 00 01 06 42 6f 62 ff ff 04 00 03 00 00\n"));
        assertTrue(clientOut, clientOut.contains("LABEL Hello from the stand-in server"));
        // The close request (kind 7), then the client's goodbye after the server ended the session
        assertTrue(log, log.contains("< 11 01 00 00 00 00 64 ff ff 07 ff ff\n< 2\n"));
        assertEquals(clientOut, 0, client.exitValue());
        assertEquals(log, 0, server.exitValue());
    }
}
