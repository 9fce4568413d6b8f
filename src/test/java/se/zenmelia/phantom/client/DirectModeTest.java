package se.zenmelia.phantom.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import org.junit.Test;

import se.zenmelia.phantom.common.ClientSessionManagerInterface;
import se.zenmelia.phantom.common.DirectInterface;
import se.zenmelia.phantom.common.FieldPaintInterface;
import se.zenmelia.phantom.common.MouseInterface;
import se.zenmelia.phantom.common.Transaction;

/**
 * A host program embeds the client and plays the server through DirectInterface.
 */
public class DirectModeTest {
    private final LinkedBlockingQueue<Integer> toServer = new LinkedBlockingQueue<>();
    private ClientSessionManagerInterface sessionManager;

    private final DirectInterface host = new DirectInterface() {
        public void sendDirectTransactionToClient(Transaction t) {
            sessionManager.sendDirectTransaction(t);
        }

        public void sendDirectTransactionToServer(Transaction t) {
            for (Transaction f; (f = t.readTransaction()) != null; ) {
                toServer.add(f.readByte());
            }
        }

        public void setSessionManager(ClientSessionManagerInterface sesman) {
            sessionManager = sesman;
        }

        public FieldPaintInterface getFieldPainter() {
            return null;
        }

        public MouseInterface getMouseHandler() {
            return null;
        }

        public boolean directCommunication() {
            return true;
        }

        public void setDirectCommunication(boolean state) {
        }
    };

    private static AbstractButton button(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && "Go".equals(((AbstractButton) child).getText()) && child.isShowing()) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? button((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The desktop's About and Quit reach the About box and the close request. */
    @Test
    public void hostPlaysServerWithoutSocket() throws Exception {
        String[] params = {"APP:demo"};
        Phantom phantom = new Phantom(host, params);
        Phantom.main(params, null, phantom);
        assertEquals(Integer.valueOf(1), toServer.poll(20, TimeUnit.SECONDS));

        // Runtime 1, a window with one button, unlock
        Transaction batch = new Transaction();
        batch.appendByte(1);
        batch.appendByte(1);
        batch.appendUShort(0);
        batch.appendString("Demo");
        Transaction panel = new Transaction();
        panel.appendByte(30);
        panel.appendByte(0x80);
        panel.appendLong(100);
        panel.appendString("Direct");
        panel.appendShort(0); // font
        panel.appendByte(0); // background
        for (int v : new int[] {1200, 300, 0, 0}) { // size, grid
            panel.appendShort(v);
        }
        panel.appendByte(0); // style
        panel.appendByte(0); // no menu bar
        panel.appendShort(0); // no pop-up menus
        panel.appendShort(1); // one control
        panel.appendByte(0xC4);
        panel.appendByte(0);
        panel.appendByte(0);
        panel.appendShort(0);
        panel.appendByte(0);
        for (int v : new int[] {8, 8, 50, 14, -1}) {
            panel.appendShort(v);
        }
        panel.appendByte(0);
        panel.appendString("Go");
        panel.appendByte(0);
        panel.appendShort(0x8000);
        panel.appendShort(-1);
        panel.appendByte(0);
        batch.append(panel);
        Transaction unlock = new Transaction();
        unlock.appendByte(11);
        batch.append(unlock);
        host.sendDirectTransactionToClient(batch);

        AbstractButton go = null;
        for (int i = 0; i < 100 && go == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                go = go != null ? go : button(w);
            }
        }
        AbstractButton pressed = go;
        EventQueue.invokeAndWait(pressed::doClick);
        Integer code;
        while ((code = toServer.poll(20, TimeUnit.SECONDS)) != null && code != 10) {
            assertTrue("unexpected frame " + code, code == 6 || code == 8 || code == 11);
        }
        assertEquals(Integer.valueOf(10), code);

        Transaction unlockAgain = new Transaction();
        unlockAgain.appendByte(11);
        host.sendDirectTransactionToClient(unlockAgain);

        // As a desktop's application menu would: About shows the About box, Quit asks the server
        // to close the window (an event of kind 7, code 11) and leaves the answer to it
        EventQueue.invokeAndWait(phantom::displayAboutBox);
        boolean about = false;
        for (Window w : Window.getWindows()) {
            about |= w.isShowing() && w instanceof javax.swing.JFrame && "ZendaTec Client".equals(((javax.swing.JFrame) w).getTitle());
        }
        assertTrue(about);
        IAppListener.QuitReply[] reply = new IAppListener.QuitReply[1];
        EventQueue.invokeAndWait(() -> reply[0] = phantom.requestQuit());
        assertEquals(IAppListener.QuitReply.IN_PROGRESS, reply[0]);
        while ((code = toServer.poll(20, TimeUnit.SECONDS)) != null && code != 11) {
        }
        assertEquals(Integer.valueOf(11), code);
    }
}
