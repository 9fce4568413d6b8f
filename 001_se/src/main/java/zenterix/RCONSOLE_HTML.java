/*
 * Shows a web page inside a user window. Each create or update transaction carries one URL string.
 * The string is resolved and loaded into a read-only editor pane inside a scroll pane; if building
 * or loading the URL throws, a label with the error text is shown instead. Activated links then
 * navigate in place, and frame links are handed to the HTML document.
 */
package zenterix;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.PJScrollPane;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.client.Phantom;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

public class RCONSOLE_HTML extends PJUserWindow implements HyperlinkListener {
    private PJScrollPane scrollPane;
    private JEditorPane editorPane;

    public RCONSOLE_HTML(CUserWindow p_userWindow, byte[] p_settings) {
        super(p_userWindow, p_settings);
        
        setLayout(new java.awt.BorderLayout());

        scrollPane = new PJScrollPane(null, BorderFactory.createLoweredBevelBorder());
        scrollPane.setAutoscrolls(true);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        
        add(scrollPane,BorderLayout.CENTER);
    }
    
    @Override
    public void create(Transaction p_transaction) {
        update(p_transaction);
    }
    
    @Override
    public void update(Transaction p_transaction) {
        String url = p_transaction.readString();
        JComponent component;
        try {
            URL url2;
            
            // Under an applet the received string is resolved against the applet's document base,
            // so a relative path works. Otherwise it must be a complete URL, or construction
            // throws into the catch below.
            if (Phantom.isApplet()) {
                url2 = new URL(getUserWindow().getPhantomApplet().getDocumentBase(), url);
            } else {
                url2 = new URL(url);
            }
            // The JEditorPane(URL) constructor loads the page immediately. If it throws, the
            // editorPane field keeps the pane from the previous update.
            editorPane = new JEditorPane(url2);
            editorPane.setEditable(false);
            editorPane.setDragEnabled(true);
            editorPane.addHyperlinkListener(this);
            component = editorPane;
        } catch (Exception e) {
            component = new JLabel("Cannot load URL " + url + ": " + e);
        }
        // A fresh component replaces the viewport view on every update, whether it is a loaded
        // page or an error label.
        scrollPane.setViewportView(component);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent p_event) {
        HyperlinkEvent.EventType type = p_event.getEventType();
        
        if (type == HyperlinkEvent.EventType.ACTIVATED) {
            // A frame link is passed to the document so that only the target frame is reloaded.
            if (p_event instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)p_event;
                HTMLDocument doc = (HTMLDocument)editorPane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
                java.net.URL url = p_event.getURL();
                try {
                    editorPane.setPage(url);
                } catch(Exception e) {
                    // A failed navigation is only logged with its stack trace, and nothing is
                    // shown in the window.
                    getUserWindow().getPhantomApplet().logEvent("RCONSOLE_HTML: Error when processing hyperlink URL (" + url + "): " + Utilities.getStackTrace(e));
                }
            }
        }
    }
}
