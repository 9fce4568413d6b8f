/*
 * Tabbed notebook control that builds one page per tab, each hosting its own PPanel inside a
 * scroll pane. It keeps the selected index, tab colors and the bold selected-tab font in step.
 * create reads the tab count and option bits, then tab titles, the initial selection and page
 * contents up to a 0xFF terminator. update2 later reads page content, selection, retitles and
 * per-page state updates in a fixed order. User selection changes arrive through stateChanged,
 * which moves focus and defers the selectedTab update and server event to run on the event queue;
 * keyboard and mouse paths refuse disabled pages.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.zenmelia.phantom.common.Transaction;

class TabbedNotebookControl extends PControl implements Runnable, ChangeListener, INotebookController, KeyPressedListener {

    /**
     * Shared by every instance; when false, updateTabsLook leaves tab background colors untouched.
     */
    static boolean tabColoringEnabled = true;
    /**
     * Indexed by bits 3-4 of the first option byte, so values 0 to 3 pick top, bottom, left and
     * right.
     */
    private static final byte[] tabPlacements = {JTabbedPane.TOP, JTabbedPane.BOTTOM, JTabbedPane.LEFT, JTabbedPane.RIGHT};

    private int tabCount;
    /**
     * Index the control treats as current; run() compares it with the pane's index to detect a
     * user change before sending an event.
     */
    private int selectedTab;
    private TabPage[] tabs;
    private PJTabbedPane tabbedPane;
    /**
     * When true, tabs show a TabLabel component instead of a pane title, and title, enabled look
     * and color go through that label.
     */
    private boolean customTabLabels;
    private boolean boldTabs;
    private Color foreground;
    private Font baseFont;
    private Font boldFont;


    @Override
    public void create(PPanel panel, int itemNo, Container container, Transaction t, int minWidth) {
        super.create(panel, itemNo, container, t, minWidth);

        // Option bits: 1 bevel border on pages, 2 bold selected tab, 4 scrolling tab layout, bits
        // 3-4 tab placement. Example: 0x0E gives bold tabs, scroll layout and placement index 1,
        // which is bottom.
        tabCount = t.readByte();
        int opt1 = t.readByte();
        boldTabs = (opt1 & 2) != 0;
        // Nimbus also forces custom labels, even without bold tabs.
        customTabLabels = boldTabs || Plaf.isNimbusLF();
        tabs = new TabPage[tabCount];

        boolean bevel = (opt1 & 1) != 0;

        tabbedPane = new PJTabbedPane(
                this,
                tabPlacements[(opt1 >> 3) & 3],
                (opt1 & 4) != 0 ? javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT : javax.swing.JTabbedPane.WRAP_TAB_LAYOUT);

        // Each TabPage reads its own title string, so all titles come before the selected index in
        // the transaction.
        for (int tab = 0; tab < tabCount; tab++) {
            tabs[tab] = new TabPage(panel, this, tabbedPane, t, tab, bevel);
        }

        selectedTab = t.readByte();

        // Page contents follow until a 0xFF terminator
        while (true) {
            int createdPageNo = t.readByte();
            if (createdPageNo == 0xFF) {
                break;
            }
            // The low 7 bits give the page index, and the whole byte is passed on so loadContent
            // can test the high bit. Example: 0x82 loads page 2 as a message-only page.
            tabs[createdPageNo & 0x7F].loadContent(t, createdPageNo);
        }

        // Listeners are attached only after all pages are added, so selection changes made while
        // building the pane never reach stateChanged.
        tabbedPane.addChangeListener(this);
        panel.addKeyPressedListener(this);

        initComponent(tabbedPane);

        // Fonts are taken from the pane after initComponent; labels created earlier had no
        // boldFont, so their minimum widths are recomputed here.
        if (boldTabs) {
            baseFont = tabbedPane.getFont();
            boldFont = baseFont.deriveFont(baseFont.getStyle() | Font.BOLD);
            for (TabPage tab : tabs) {
                tab.tabLabel.updateMinWidth();
            }
        }

        // Kept as the enabled color that setEnabledLook restores for plain titles.
        foreground = tabbedPane.getForeground();

        // selectedTab already holds this index, so if the pane change reaches stateChanged, the
        // deferred run() sees no difference and sends no event.
        selectTab(selectedTab);
    }

    @Override
    public FontManager getFontManager() {
        return FontManager.getInstance();
    }

    @Override
    public Rectangle getTabBox() {
        // Spans from the first tab label to the last, widened by the Nimbus tab content margins;
        // needs at least one tab and custom labels, since tabLabel is only set for those.
        TabPage.TabLabel first = tabs[0].tabLabel;
        TabPage.TabLabel last = tabs[tabs.length - 1].tabLabel;

        Insets margin = (Insets) UIManager.get("TabbedPane:TabbedPaneTab.contentMargins");
        // The left edge is moved out by the margin and one more pixel, then clamped at 0.
        int x = first.getX() - margin.left - 1;
        return new Rectangle(Math.max(x, 0), first.getY() - margin.top,
                last.getX() - margin.left + last.getWidth() - 1, first.getHeight() + margin.top + margin.bottom);
    }

    private void selectTab(int tabNo) {
        tabbedPane.setSelectedIndex(tabNo);
        updateTabsLook();
    }

    @Override
    public void updateTabsLook() {
        // Only the classic Windows look, not XP style, gets per-tab backgrounds: the control color
        // on the selected tab and a darker shade on the others.
        if (tabColoringEnabled && Plaf.isWindowsLF() && !Plaf.isWindowsXPLF()) {
            Color bg1 = Plaf.getControlBGColor();
            Color bg2 = bg1.darker();
            for (int tabNo = tabCount; --tabNo >= 0; ) {
                tabbedPane.setBackgroundAt(tabNo, tabNo == selectedTab ? bg1 : bg2);
            }
        }
        if (boldTabs) {
            for (int tabNo = tabCount; --tabNo >= 0; ) {
                tabs[tabNo].tabLabel.setFont(tabNo == selectedTab ? boldFont : baseFont);
            }
        }
    }

    @Override
    boolean isLayoutExcluded(Component comp) {
        // Each page's own panel container is kept out of the host panel's layout.
        for (TabPage tab : tabs) {
            if (comp == tab.panel.getContainer()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearTextBinding() {
        super.clearTextBinding();
        // Releases each page's panel frame and references, then stops key press delivery from the
        // host panel; the pages are unusable afterwards.
        for (int tabNo = 0; tabNo < tabCount; tabNo++) {
            tabs[tabNo].dispose();
        }
        panel.removeKeyPressedListener(this);
    }

    @Override
    public void onLoad() {
        for (int tabNo = 0; tabNo < tabCount; tabNo++) {
            tabs[tabNo].refreshPanel();
        }
    }

    @Override
    public void update2(Transaction t) {
        // Read order: common control data, a counted list of page contents, the selected tab (0xFF
        // keeps it), title changes up to 0xFF, then per-page state updates up to 0xFF.
        updateFromTransaction(t);

        int moreDeleted;
        int ordinal;

        ordinal = t.readByte();
        while (--ordinal >= 0) {
            int tabNo = t.readByte();
            // Same high-bit rule as in create: the low 7 bits pick the page.
            tabs[tabNo & 0x7F].loadContent(t, tabNo);
        }
        int activeTabOrdinal = t.readByte();
        if (activeTabOrdinal != 0xFF) {
            // Set before selectTab so the deferred run() sees no change and does not echo the
            // server's own selection back as an event.
            selectedTab = activeTabOrdinal;
            selectTab(activeTabOrdinal);
        }

        do {
            moreDeleted = t.readByte();
            if (moreDeleted == 0xFF) {
                break;
            }
            Mnemonic mnemonic = new Mnemonic(t.readString());
            // Only the mnemonic's text is used for the tab title.
            tabs[moreDeleted].setTitle(mnemonic.getText());

        } while (true);

        do {
            int moreLeft = t.readByte();
            if (moreLeft == 0xFF) {
                break;
            }
            tabs[moreLeft].applyPanelUpdate(t);
        } while (true);
    }

    @Override
    public void onEvent(Transaction t, AEvent aEvent) {

        // The selected page writes its index and its panel's update into a scratch transaction.
        // Its content is copied out, framed by this control's index and a 0xFF end byte, only when
        // the size check below passes.
        Transaction tr = new Transaction();
        tabs[selectedTab].collectUpdate(tr, aEvent);

        if (tr.getSize() == 7) {
            return;
        }
        t.appendShort(getIndex());
        t.appendDataFromTransaction(tr);
        t.appendByte(0xFF);
    }

    @Override
    boolean handleKeyFlag(int aKeyFlag) {
        return tabs[selectedTab].isControlEnabled(aKeyFlag);
    }

    @Override
    boolean handleKeyState(int aKeyState) {
        return tabs[selectedTab].handlesKey(aKeyState);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // A negative index means no tab is selected, so there is nothing to focus.
        if (tabbedPane.getSelectedIndex() < 0) {
            return;
        }

        Component tabContents = tabbedPane.getSelectedComponent();
        tabbedPane.grabFocus();
        // Missing or non-JComponent page content falls back to the pane itself, which keeps the
        // JComponent cast below valid.
        if ((tabContents == null) || !(tabContents instanceof JComponent)) {
            tabContents = tabbedPane;
        }

        getPPanel().setMostRecentFocus(tabContents);

        PControl control = PFocusManager.getPControl(tabContents);
        if (control != null) {
            PFocusManager.focusControl(control);
        } else {
            PFocusManager.setFocus((JComponent) tabContents);
        }

        // The selectedTab update and server event run later on the event queue through run(),
        // after this focus work.
        EventQueue.invokeLater(this);

    }

    @Override
    public void run() {
        try {

            int selected = tabbedPane.getSelectedIndex();
            // Only a real change updates the tab looks, makes the new page the active sub-panel
            // and issues event code 5 carrying the new index.
            if (selected != selectedTab) {
                selectedTab = selected;
                updateTabsLook();

                PPanel pTemp = getPPanel();
                pTemp.setActiveSubPanel(getSelectedPanel());

                AEvent aEvent = new AEvent(pTemp, 5, getIndex());
                aEvent.eventValue = selectedTab;
                aEvent.issueEvent();
            }
        } catch (Throwable t) {
            getPhantomApplet().logInternalProgramError(t);
        }
    }

    @Override
    public void processKeyPressed(KeyEvent e, PControl control) {
        // Keys bound to an enabled action of the panel are left to that action.
        int code = KeyMapper.keyEventToCode(e);
        if (code > 0) {
            if (panel.hasEnabledKeyAction(code)) {
                return;
            }
        }

        int nPages = tabbedPane.getTabCount();
        if (nPages == 1) {
            return;
        }

        int ccode = e.getKeyCode();

        int move = 0;
        // Ctrl+Tab moves forward and Ctrl+Shift+Tab back unless the notebook itself has focus, and
        // any other Ctrl key ends here. Multi-line edits and list boxes keep their own keys unless
        // Alt is held.
        if (e.isControlDown() && !(control instanceof TabbedNotebookControl)) {
            if (ccode != KeyEvent.VK_TAB) {
                return;
            }
            move = e.isShiftDown() ? -1 : +1;
        } else if ((control instanceof CMLE || control instanceof CListBox) && !e.isAltDown()) {
            return;
        }
        // Page Up moves back and Page Down forward for any key press that got this far.
        if (ccode == KeyEvent.VK_PAGE_UP) {
            move = -1;
        } else if (ccode == KeyEvent.VK_PAGE_DOWN) {
            move = +1;
        }

        if (move == 0) {
            return;
        }
        // Skip disabled pages, stopping when back at the current page
        int oldTab = tabbedPane.getSelectedIndex();
        int newTab = oldTab;
        while (true) {
            // Adding nPages keeps the sum non-negative when moving back. Example: 4 pages, at page
            // 0, move -1 gives (0+4-1)%4 = 3. Pages without a panel are accepted, and arriving
            // back at the start means no other page is enabled.
            newTab = (newTab + nPages + move) % nPages;
            PPanel panel = tabs[newTab].panel;
            if (panel != null && !panel.isEnabled()) {
                if (newTab == oldTab) {
                    break;
                }
            } else {
                break;
            }
        }

        if (newTab != oldTab) {
            tabbedPane.grabFocus();
            selectTab(newTab);
        }
        // The key is consumed even when no other page could be selected.
        e.consume();
    }

    void dispatchToTab(int tabNo, int evtReason, int evtValue) {
        // An out-of-range tab number is caught and ignored, so nothing is forwarded.
        TabPage tab = null;
        try {
            tab = tabs[tabNo];
        } catch (Exception ignored) {
        }
        if (tab != null) {
            tab.forwardControlEvent(evtReason, evtValue);
        }
    }

    int getSelectedTab() {
        return selectedTab;
    }

    PPanel getSelectedPanel() {
        return tabs[selectedTab].getPanel();
    }

    void activateSelectedControl(int ctrlNo) {
        tabs[selectedTab].activateControl(ctrlNo);
    }

    void dispatchToSelectedTab(int ctrlNo, int textIndex) {
        tabs[selectedTab].setControlValue(ctrlNo, textIndex);
    }

    @Override
    public PControl findChild(MnemonicKey mk) {
        // Mnemonic lookups search only the visible page's controls.
        return getSelectedPanel().findShortcutControl(mk);
    }

    void setPanelEnabled(PPanel panel, boolean enabled) {
        for (TabPage tab : tabs) {
            // Compared by identity, so only the page owning the given panel changes its look.
            if (tab.panel == panel) {
                tab.setEnabledLook(enabled);
            }
        }
    }

    @Override
    public void setForeground(Color color) {
        // Remembered so setEnabledLook can restore this color on plain titles.
        foreground = color;
        for (TabPage tab : tabs) {
            tab.setForegroundColor(color);
        }
    }

    @Override
    public String getText(Rectangle clipRect) {
        TabPage tab = tabs[selectedTab];
        // The result is the selected tab's title, a CRLF, then the page panel's text inside
        // clipRect.
        String s = tab.getTitle() + "\r\n";
        if (tab.panel != null) {
            s += tab.panel.getTextInRectangle(clipRect);
        }
        return s;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!e.isConsumed()) {
            Object obj = e.getSource();
            if (obj instanceof Component) {
                Component cmp = (Component) obj;
                boolean nestedComp = false;

                // nestedComp is set only when the source is inside the pane, and such a point is
                // converted into pane coordinates first.
                if (cmp == tabbedPane || (nestedComp = tabbedPane.isAncestorOf(cmp))) {
                    Point pt = new Point(e.getX(), e.getY());
                    if (nestedComp) {
                        pt = SwingUtilities.convertPoint(cmp, pt, tabbedPane);
                    }
                    // Only an Integer result is a page index. A click on another page selects it
                    // if enabled or beeps if disabled, and both are consumed; clicks on the
                    // current tab or elsewhere go to default handling.
                    obj = tabbedPane.getPageIndexOrButton(pt.x, pt.y);
                    if (obj instanceof Integer) {
                        int pgIndex = (Integer) obj;
                        if (pgIndex != selectedTab) {
                            if(!tabs[pgIndex].panel.isEnabled()) {
                                Beep.MOUSE.play(cmp);
                            } else {
                                selectTab(pgIndex);
                            }
                            e.consume();
                            return;
                        }
                    }
                }
            }
        }
        super.mousePressed(e);
    }

    /**
     * One notebook page. It holds its own PPanel with the notebook as host control and a scroll
     * pane around the panel content. Its title lives either in a TabLabel or in the pane's own
     * title.
     */
    private class TabPage {
        private TabbedNotebookControl owner;
        private PPanel panel;
        private JPanel viewContent;
        private int index;
        private PJScrollPane scrollPane;
        private boolean laidOut;
        private TabLabel tabLabel;

        private TabPage(PPanel panel, TabbedNotebookControl owner, JTabbedPane pane, Transaction t, int index, boolean bevel) {
            this.owner = owner;
            this.index = index;

            Mnemonic label = new Mnemonic(t.readString());
            // The page panel shares the session and panel index of the host panel.
            this.panel = new PPanel(panel.getSessionManager(), panel.getSession(), panel.getPanelIndex());
            this.panel.setHostControl(this.owner);

            String str = label.getText();
            if (customTabLabels) {
                // A placeholder JPanel holds the tab's slot until loadContent swaps in the scroll
                // pane.
                pane.addTab(null,new JPanel());
                tabLabel = new TabLabel(str);
                pane.setTabComponentAt(this.index, tabLabel);
            } else {
                pane.addTab(str,new JPanel());
            }


            scrollPane = new PJScrollPane(this.panel, bevel ? BorderFactory.createBevelBorder(BevelBorder.LOWERED) : null);
            viewContent = scrollPane.getPanel();
            if (viewContent instanceof PJPanel) {
                ((PJPanel)viewContent).enableEventForwarding();
            }
            laidOut = false;
        }

        private void loadContent(Transaction t, int tabNo) {
            // High bit set: the page only shows a message text
            if ((tabNo & 0x80) != 0) {
                JLabel L = new JLabel(t.readString());
                viewContent.add(L);
                L.setBounds(10, 10, 300, 40);
            } else {
                TraceInterface traceInterface = panel.getPhantomApplet().getTraceInterface();
                if (traceInterface != null) {
                    traceInterface.onPanelCreation(panel, Integer.toString(index));
                }
                panel.readPanelLayout(t, viewContent);
                panel.createControls(t, viewContent);
                setEnabledLook(panel.isEnabled());
                if (traceInterface != null) {
                    traceInterface.onPanelDisplayed(panel);
                }
            }
            // The placeholder is replaced only on the first content load. The scroll pane is first
            // given the placeholder's bounds and laid out, unless the panel is still being
            // created.
            if (!laidOut) {
                laidOut = true;
                if (!panel.isCreateInProgress()) {
                    Rectangle bounds = tabbedPane.getComponentAt(index).getBounds();
                    scrollPane.setBounds(bounds);
                    scrollPane.invalidate();
                    scrollPane.doLayout();
                    scrollPane.revalidate();
                }
                tabbedPane.setComponentAt(index, scrollPane);
            }
        }

        private void dispose() {
            panel.closePanelFrame();
            // Methods that use panel must not be called on this page after dispose.
            owner = null;
            panel = null;
            viewContent = null;
        }

        private void refreshPanel() {
            panel.initControls();
        }

        private void applyPanelUpdate(Transaction t) {
            panel.readStateUpdate(t);
        }

        private void collectUpdate(Transaction t, AEvent aEvent) {
            t.appendByte(index);
            panel.issueUpdate(aEvent, t);
        }

        private boolean isControlEnabled(int flag) {
            return panel.hasEnabledKeyAction(flag);
        }

        private boolean handlesKey(int keyState) {
            return panel.hasKeyAction(keyState);
        }

        private void forwardControlEvent(int evtReason, int evtValue) {
            panel.setControlFocus(evtReason, evtValue);
        }

        private void activateControl(int ctrlNo) {
            panel.getControl(ctrlNo).onActivate();
        }

        private void setControlValue(int ctrlNo, int textIndex) {
            panel.getControl(ctrlNo).onSelect(textIndex);
        }

        private PPanel getPanel() {
            return panel;
        }

        private void setTitle(String title) {
            if (customTabLabels) {
                tabLabel.setText(title);
            } else {
                tabbedPane.setTitleAt(index, title);
            }
        }

        private String getTitle() {
            return customTabLabels ? tabLabel.getText() : tabbedPane.getTitleAt(index);
        }

        private void setEnabledLook(boolean enabled) {
            if (customTabLabels) {
                tabLabel.setEnabled(enabled);
            } else {
                // Plain titles use the inactive text color for disabled pages and the notebook's
                // remembered foreground for enabled ones.
                tabbedPane.setForegroundAt(index, enabled ? foreground : SystemColor.textInactiveText);
            }
        }

        private void setForegroundColor(Color color) {
            if (customTabLabels) {
                tabLabel.setForeground(color);
            } else if (isEnabled()) {
                tabbedPane.setForegroundAt(index, color);
            }
        }

        private class TabLabel extends JLabel {

            /**
             * -1 means no minimum; getPreferredSize widens to this value only when it exceeds the
             * normal width.
             */
            private int minWidth = -1;

            private TabLabel(String title) {
                super(title, JLabel.CENTER);
                enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            }

            @Override
            protected void processMouseEvent(MouseEvent e) {
                // Presses are consumed and handled here: a disabled page beeps instead of being
                // selected.
                if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                    e.consume();
                    if (!panel.isEnabled()) {
                        Beep.MOUSE.play(this);
                    } else {
                        selectTab(index);
                    }
                } else {
                    super.processMouseEvent(e);
                }
            }

            private void updateMinWidth() {
                int tabPlacement = tabbedPane.getTabPlacement();
                if (tabPlacement == JTabbedPane.LEFT && tabPlacement == JTabbedPane.RIGHT) {
                    minWidth = -1;
                    String txt = getText();
                    if (txt != null && boldFont != null) {
                        minWidth = Plaf.getFontMetrics(this, boldFont).stringWidth(txt);
                    }
                }
            }

            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                if (minWidth > size.width) {
                    size.width = minWidth;
                }
                return size;
            }

            @Override
            public void setText(String text) {
                super.setText(text);
                updateMinWidth();
            }
        }
    }
}
