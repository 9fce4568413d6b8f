/*
 * Provides a two-part file manager window: the upper half browses directories and files that the
 * server describes in transactions, and the lower half browses the local file system directly.
 * Toolbar buttons, popup items and the directory fields store an action string in the shared
 * command field; run() then dispatches it, usually on a new thread, to a handler that either sends
 * an opcode transaction to the server or acts on local files. Incoming transactions reach update()
 * as a sequence of opcode bytes, each followed by its own fields. Some opcodes refresh the server
 * views, and others ask the client to list, describe, create, rename, delete or stream local
 * files, each of which isInClientRoot limits to the opened client root. The chunked transfer
 * handlers keep their progress in the stream, file-name and byte-count fields between messages,
 * and create() must run before update() because it builds the components that update() writes
 * into.
 */
package zenterix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.zenmelia.phantom.client.AEvent;
import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.FontManager;
import se.zenmelia.phantom.client.PJEntryField;
import se.zenmelia.phantom.client.PJMenu;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.client.PMenu;
import se.zenmelia.phantom.client.PPanel;
import se.zenmelia.phantom.client.Phantom;
import se.zenmelia.phantom.client.Plaf;
import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.Transaction;

/**
 * The implementation class for user window type 2. This is a "file manager"
 * implementation that is used to navigate, read and write files on the server
 * and on the client
 */
public class RCONSOLE_FILEMANAGER extends PJUserWindow
        implements ActionListener, Runnable, TreeSelectionListener
{

    /**
     * Header texts for the icon, name, size and modification-time columns; FileTableModel returns
     * them by index, so the array must keep the same four entries the model is constructed with.
     */
    private static final String[] columnNames = {"", "File name", "Size", "Last modified"};

    /**
     * F2 with no modifiers; configureTable removes this keystroke from both tables, and run()
     * removes it again under the "UI" command.
     */
    private static final KeyStroke renameKey = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    
    /**
     * Each field shows the path of the node selected in its tree, as written by resolveRootDir;
     * pressing Enter fires OPEN or OPEN2.
     */
    private JTextField serverDirField, clientDirField;
    private JTree serverTree, clientTree;
    private JTable serverTable, clientTable;
    /**
     * Kept to reach the panel for locking, message boxes and sending user-window events.
     */
    private final CUserWindow userWindow2;
    /**
     * Canonical path of the client root opened last; setClientTreeRoot sets it, refreshClient
     * rebuilds the tree from it and isInClientRoot bounds every server-requested local operation
     * by it. While it is null, every one of those checks fails.
     */
    private String rootDir;
    /**
     * Popup menu of the panel being built; buildUI replaces it before building the client panel,
     * so addToolbarButton always adds to the current panel's menu.
     */
    private JMenu popupMenu;
    /**
     * Upload source opened by the first sendFileChunk request and kept open across later requests
     * until all bytes are read or closeStreams runs.
     */
    private BufferedInputStream inputStream;
    /**
     * Download target opened by receiveFirstChunk and appended to by receiveNextChunk until
     * bytesTransferred equals fileSize.
     */
    private BufferedOutputStream outputStream;
    /**
     * Path of the file being transferred, kept for the error texts of later chunks.
     */
    private String currentFileName;
    /**
     * Expected total length and bytes handled so far for the current transfer; the chunk handlers
     * close the stream when the two become equal.
     */
    private long fileSize, bytesTransferred;
    /**
     * Separator reported by the server through opcode 18; getCurrentRootDir uses its first
     * character when it builds server paths.
     */
    private String remoteSeparator = "/";
    
    /**
     * Fixed at construction; when true, tooltips are plain text instead of HTML.
     */
    private final boolean applet;
    
    /**
     * Vertical split with the server panel on top and the client panel below; setBounds positions
     * it by hand because the window's layout is null.
     */
    private JSplitPane mainSplitPane;
    
    /**
     * Becomes true once the divider has been placed near the middle, so later resizes leave the
     * divider where the user put it.
     */
    private boolean dividerSet = false;
    
    /**
     * Loaded by loadIcons before buildUI. folderIcon and fileIcon also serve as markers in table
     * column 0, where code compares them by identity to tell folders from files.
     */
    private ImageIcon 
        openIcon, selectIcon, createIcon, refreshIcon, deleteIcon, 
        levelUpIcon, renameIcon, toServerIcon, toClientIcon, syncToServerIcon,
        syncToClientIcon, fileIcon, folderIcon; // Images

    /**
     * Creates a file manager and ties this to the specified user window
     *
     * @param userWindow2 The user window JAB
     * @param jabData The JAB
     */
    public RCONSOLE_FILEMANAGER(CUserWindow userWindow2, byte[] jabData)
    {
        super(userWindow2, jabData);
        this.userWindow2 = userWindow2;
        userWindow2.setTabHandled();
        applet = Phantom.isApplet();
    }

    @Override
    public void dispose()
    {
        // Closing the streams after disposal releases any file still open from an interrupted
        // transfer.
        super.dispose();
        closeStreams();
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        // Uses the command dispatch so that run() removes the F2 binding from both tables again,
        // because a look-and-feel update reinstalls the tables' default key bindings; invokeLater
        // runs it on the event thread after the update.
        command = "UI";
        EventQueue.invokeLater(this);
    }

    /**
     * Left empty because setBounds places mainSplitPane itself.
     */
    @Override
    public void doLayout()
    {
    }
    
    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        // Places the split pane one pixel beyond each edge so its own border falls outside the
        // visible area; for example, a width of 600 gives bounds -1, -1, 602.
        mainSplitPane.setBounds(-1, -1, width + 2, height + 2);
        if (!dividerSet)
        {
        
            // For a height of 400, pos is 196, which is over 50, so the divider is placed and the
            // flag set. For a height of 100, pos is 46, so nothing is placed and the next resize
            // tries again.
            int pos = height / 2 - 4;
            dividerSet = pos > 50;
            if (dividerSet)
                mainSplitPane.setDividerLocation(pos);
        
        }
    }
    
    @Override
    public boolean setFocus(KeyEvent focusKey)
    {
        // Reports the focus request as handled without moving focus.
        return true;
    }

    @Override
    public boolean isFocusTraversable()
    {
        return true;
    }

    @Override
    public boolean isManagingFocus()
    {
        return true;
    }

    @Override
    public void create(Transaction trans)
    {
        // Icons must exist before buildUI hands them to buttons and table rows, and the components
        // must exist before update writes into them.
        loadIcons();
        buildUI();
        // The creating transaction is parsed like any later update and may carry the same opcodes.
        update(trans);
    }

    @Override
    public void update(Transaction trans)
    {
        // A transaction holds records, each an opcode byte followed by that opcode's fields, and
        // the loop reads until none remain. An unlisted opcode consumes no fields, so its payload
        // bytes would be read as the next opcode.
        while (trans.getRemainingReadSize() > 0)
        {
            switch (trans.readByte())
            {
                // Opcode 0 replaces the server tree with a recursively read node tree and selects
                // its root, which fires valueChanged and asks for that directory's listing.
                case 0:
                    DefaultMutableTreeNode root = readTreeNode(trans);
                    serverTree.setModel(new DefaultTreeModel(root));
                    serverTree.setSelectionPath(new TreePath(root));
                    break;
                // Opcode 1 carries the listing for the server table.
                case 1:
                    updateFileList(trans);
                    break;
                // Opcode 2 sets the server directory field text.
                case 2:
                    serverDirField.setText(trans.readString());
                    break;
                case 3:
                    // Java evaluates arguments left to right, so old name, new name and directory
                    // flag are read in wire order.
                    updateRenamedEntry(serverTree, serverTable, trans.readString(),
                        trans.readString(), trans.readBoolean());
                    break;
                // Opcode 4 works like 0 but then selects the path string sent after the tree.
                case 4:
                    root = readTreeNode(trans);
                    serverTree.setModel(new DefaultTreeModel(root));
                    String sel = trans.readString();
                    if (!selectTreePath(serverTree, sel))
                    {
                        // If no or an invalid path was specified, select the root
                        serverTree.setSelectionPath(new TreePath(root));
                    }
                    break;
                case 5:
                    // Opcodes 5 and 17 ask for details of one local file; 17 also requests a CRC.
                    sendFileInfo(trans.readString(), false);
                    break;
                case 6:
                    // Opcodes 6 and 16 ask for a local directory listing; 16 adds a CRC per file.
                    sendFileList(trans.readString(), false);
                    break;
                case 7:
                    // Opcodes 7 to 10 create, rename and delete local entries or rebuild the
                    // client tree.
                    createDirectory(trans.readString());
                    break;
                case 8:
                    renameFile(trans.readString(), trans.readString());
                    break;
                case 9:
                    deleteFile(trans.readString());
                    break;
                case 10:
                    refreshClient();
                    break;
                case 11:
                    // Opcodes 11 to 13 drive a download: the first chunk opens the target, later
                    // chunks append and 13 closes any open stream.
                    receiveFirstChunk(trans);
                    break;
                case 12:
                    receiveNextChunk(trans);
                    break;
                case 13:
                    closeStreams();
                    break;
                case 14:
                    // Opcode 14 asks for the next block of an upload, or for the first block when
                    // it carries a file name.
                    sendFileChunk(trans);
                    break;
                case 15:
                    // Opcode 15 makes sure a local directory exists and reports the outcome.
                    ensureClientDirectory(trans.readString());
                    break;
                case 16:
                    sendFileList(trans.readString(), true);
                    break;
                case 17:
                    sendFileInfo(trans.readString(), true);
                    break;
                case 18:
                    remoteSeparator = trans.readString();
                    break;
            }
        }
    }

    private void loadIcons()
    {
        // Each icon is loaded once per window, and the same folderIcon and fileIcon instances are
        // reused for every table row.
        openIcon = getImage("Image/fileManager/open.gif", true);
        selectIcon = getImage("Image/fileManager/select.gif", true);
        createIcon = getImage("Image/fileManager/create.gif", true);
        refreshIcon = getImage("Image/fileManager/refresh.gif", true);
        deleteIcon = getImage("Image/fileManager/delete.gif", true);
        levelUpIcon = getImage("Image/fileManager/levelup.gif", true);
        renameIcon = getImage("Image/fileManager/rename.gif", true);
        toServerIcon = getImage("Image/fileManager/toserver.gif", true);
        toClientIcon = getImage("Image/fileManager/toclient.gif", true);
        syncToServerIcon = getImage("Image/fileManager/stoserver.gif", true);
        syncToClientIcon = getImage("Image/fileManager/stoclient.gif", true);
        folderIcon = getImage("Image/fileManager/folder.gif", true);
        fileIcon = getImage("Image/fileManager/file.gif", true);
    }
    
    /**
     * Registers one command as a toolbar button, when a toolbar panel is given, and always as a
     * popup menu item. Both share the command string and listener and are added to the same
     * enabler. internalSpace is the pixel gap before the button, and any value above 5 also starts
     * a new menu group with a separator, so 8 opens a group and 3 continues one.
     */
    private void addToolbarButton(JPanel toolbarPanel, int internalSpace,
        Font font, Icon icon, String name, char mnemonic, String toolTip,
        String command, ActionListener listener, DependentEnabler enabler)
    {
        
        // Update tool bar
        if (toolbarPanel != null) // Optionally use JPanel for toolbar
        {
            // The icon-only button carries the same command and tooltip as the menu item created
            // below.
            ToolButton button = new ToolButton(icon, name, toolTip, 
                command, listener, applet);
            toolbarPanel.add(new Spacer(internalSpace, 0));
            toolbarPanel.add(button);
            if (enabler != null)
                enabler.addDependent(button);
        }
        
        // Refresh, for example, is added with 8 and gets a separator before it in the menu, while
        // Up, added with 3, follows Select directly.
        if (internalSpace > 5)
            popupMenu.addSeparator();
        
        // Update pop-up menu.
        JMenuItem item = new JMenuItem(name, mnemonic);
        item.setActionCommand(command);
        item.addActionListener(listener);
        // A tooltip is set only when both name and text exist; the HTML form shows the name as a
        // bold heading above the text.
        if (name != null && toolTip != null)
        {
            item.setToolTipText(applet ? toolTip : 
                "<html><b>" + name + "</b><p>" + toolTip);
        }
        if (icon != null)
            item.setIcon(icon);
        if (enabler != null)
            enabler.addDependent(item);
        popupMenu.add(item);
        
    }
    
    /**
     * Gives the icon, size and date columns exact, non-resizable widths and leaves the name column
     * as the only flexible one. It returns a scroll pane wrapping the table.
     */
    private JScrollPane configureTable(JTable table, int colFileSizeWidth, 
        int colDateWidth)
    {
        
        // Drops the table's F2 keyboard action; run() repeats this after UI updates.
        table.unregisterKeyboardAction(renameKey);
        
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        TableColumnModel colModel = table.getColumnModel();
        table.setShowHorizontalLines(false);
        TableColumn col = colModel.getColumn(0);
        // The icon column is 32 pixels at scale 1, and 48 pixels at a scaling of 1.5.
        int iconWidth = (int)Math.round(32 * 
            Plaf.getEffectiveScaling());
        col.setResizable(false);
        col.setWidth(iconWidth);
        col.setMinWidth(iconWidth);
        col.setMaxWidth(iconWidth);
        col = colModel.getColumn(1);
        col.setResizable(true);
        // The name column stays at least two icon columns wide, for example 64 pixels at scale 1.
        col.setMinWidth(iconWidth * 2);
        col = colModel.getColumn(2);
        col.setResizable(false);
        col.setWidth(colFileSizeWidth);
        col.setMinWidth(colFileSizeWidth);
        col.setMaxWidth(colFileSizeWidth);
        // Sizes are right-aligned so the digits line up, and dates are centred.
        DefaultTableCellRenderer cellRend = new DefaultTableCellRenderer();
        cellRend.setHorizontalAlignment(SwingConstants.RIGHT);
        col.setCellRenderer(cellRend);
        col = colModel.getColumn(3);
        col.setResizable(false);
        col.setWidth(colDateWidth);
        col.setMinWidth(colDateWidth);
        col.setMaxWidth(colDateWidth);
        cellRend = new DefaultTableCellRenderer();
        cellRend.setHorizontalAlignment(SwingConstants.CENTER);
        col.setCellRenderer(cellRend);
        
        // Because every other column has a fixed width, the name column takes up the remaining
        // space.
        table.sizeColumnsToFit(1); // Resize the file name column
        return new JScrollPane(table);
        
    }
    
    /**
     * Builds two near-identical panels, each with a directory field, toolbar, tree and table in a
     * horizontal split. Server commands have plain names, and client commands end in 2 or are
     * TOSERVER and STOSERVER. Each panel gets its own enablers and popup menu, and both panels are
     * stacked in mainSplitPane.
     */
    private void buildUI()
    {
        PPanel ppc = userWindow2.getPPanel();
        Font font = ppc.getContainer().getFont();
        // The tree side of each horizontal split starts at a third of the panel width.
        int tableWidth = (ppc.getWidth() / 3);
        FontMetrics fm = getFontMetrics(font);
        // Column widths come from sample strings measured in the table font plus 6 pixels of
        // padding, so a full date and time or a nine-digit grouped size fits.
        int dateWidth = fm.stringWidth("0000-00-00 00:00:00 ") + 6;
        int fileSizeWidth = fm.stringWidth("123.000.000") + 6;
        FontManager fontMgr = FontManager.getInstance();
        // Row height is the larger of the font height plus two scaled pixels and 18 scaled pixels;
        // with a factor of 1 and a font height of 15 that gives max(17, 18) = 18.
        double scalingFactor = fontMgr.getImageScale() * fontMgr.getRatioY();
        int tableRowSize = Math.max(fm.getHeight() + (int)(2 * scalingFactor),
            (int)(18 * scalingFactor));
        int splitterSize = (int)(6 * scalingFactor);
        
        // Create server panel:
        // Directory and toolbar:
        JPanel northPanel = new JPanel(new BorderLayout());
        JLabel tempLabel = new JLabel("Directory");
        tempLabel.setFont(font);
        tempLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        northPanel.add(tempLabel, BorderLayout.WEST);
        serverDirField = new PJEntryField(userWindow2, "", 256); // Enclose with panel for 
        serverDirField.setFont(font);                            // extra space on the sides
        serverDirField.setActionCommand("OPEN");
        serverDirField.addActionListener(this);
        serverDirField.setToolTipText(applet ?
            "Current root directory for the server" :
            "<html><b>Server root directory</b><p>Enter a directory that will be used as the root<p>"
            + "directory for the server directory tree.<p><p>This entry field displays the currently selected<p>directory.");
        JPanel fieldPanel = new JPanel(new BorderLayout());
        fieldPanel.add(serverDirField, BorderLayout.CENTER);
        fieldPanel.add(new Spacer(0, 5), BorderLayout.NORTH);
        fieldPanel.add(new Spacer(0, 5), BorderLayout.SOUTH);
        northPanel.add(fieldPanel, BorderLayout.CENTER);
        // NoSel enables its items once the tree has a real directory selected, OneSel also needs
        // exactly one table row selected, and MultiSel needs at least one row.
        DependentEnabler enablerNoSel = new DependentEnabler(false, false);
        DependentEnabler enablerOneSel = new DependentEnabler(false, true);
        DependentEnabler enablerMultiSel = new DependentEnabler(true, false);
        FlowLayout layoutToolbar = new FlowLayout(FlowLayout.LEFT);
        layoutToolbar.setHgap(0);
        
        // Assigning the field here means every addToolbarButton call below adds to the server
        // menu.
        popupMenu = new PJMenu(userWindow2.getPPanel(), "");
        JPanel rootPanel = new JPanel(layoutToolbar);
        
        addToolbarButton(rootPanel, 3, font, openIcon, "Open", 'O', 
            "Opens the server directory as the root directory", "OPEN", this, 
            null);
        addToolbarButton(rootPanel, 3, font, selectIcon, "Select", 'S', 
            "Selects a server directory as the root directory", "SELECT", this, 
            null);
        addToolbarButton(rootPanel, 3, font, levelUpIcon, "Up", 'U', 
            "Opens the parent directory", "LEVELUP", this, 
            enablerNoSel);
        addToolbarButton(rootPanel, 8, font, refreshIcon, "Refresh", 'R', 
            "Refreshes the directory tree and listing", "REFRESH", this, 
            enablerNoSel);
        addToolbarButton(rootPanel, 8, font, createIcon, "Create", 'C', 
            "Creates a new directory on the server", "CREATE", this, 
            enablerNoSel);
        addToolbarButton(rootPanel, 3, font, renameIcon, "Rename", 'E', 
            "Renames the selected file in the list", "RENAME", this, 
            enablerOneSel);
        addToolbarButton(rootPanel, 3, font, deleteIcon, "Delete", 'D', 
            "Deletes selected file(s) in the list", "DELETE", this, 
            enablerMultiSel);
        addToolbarButton(rootPanel, 8, font, toClientIcon, "Copy To Client", 'P', 
            "Transfers a copy of the server file(s) to the client", "TOCLIENT", this, 
            enablerMultiSel);
        addToolbarButton(rootPanel, 3, font, syncToClientIcon, 
            "Synchronize To Client", 'Y', 
            "Synchronizes the server file(s) with the client by transferring only files "
            + "that differ", "STOCLIENT", this, 
            enablerMultiSel);
        // A null toolbar panel places Select all and Deselect all in the popup menu only.
        addToolbarButton(null, 8, font, null, "Select all", 'A', 
            "Selects all items in the list", "SELECTA", this, 
            enablerNoSel);
        addToolbarButton(null, 3, font, null, "Deselect all", 'L', 
            "Deselects all items in the list", "DELSELA", this, 
            enablerMultiSel);
        
        northPanel.add(rootPanel, BorderLayout.EAST);
        
        // The placeholder text begins and ends with "...", which getCurrentRootDir treats as no
        // directory, so dependent buttons stay disabled until the server sends a tree.
        serverTree = new PlaceholderTree(font, "...Please wait...", this,
            tableRowSize);
        JScrollPane treeScroll = new JScrollPane(serverTree);
        // Each bind call computes the enabled state at once, so buttons start in the right state.
        enablerNoSel.bindTree(serverTree);
        enablerOneSel.bindTree(serverTree);
        enablerMultiSel.bindTree(serverTree);
        serverTable = new JTable(new FileTableModel());
        serverTable.setFont(font);
        serverTable.setRowHeight(tableRowSize);
        JScrollPane tableScroll = configureTable(serverTable, 
            fileSizeWidth, dateWidth);
        enablerOneSel.bindTable(serverTable);
        enablerMultiSel.bindTable(serverTable);
        // The listener registers itself with the table in its constructor, so no reference is kept
        // here.
        new TableContextMenuListener(serverTable, popupMenu); // Handle events
        JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
            treeScroll, tableScroll);
        splitPanel.setDividerLocation(tableWidth);
        splitPanel.setOneTouchExpandable(true);
        splitPanel.setDividerSize(splitterSize);
        JPanel serverPanel = new JPanel(new BorderLayout());
        serverPanel.add(northPanel, BorderLayout.NORTH);
        serverPanel.add(splitPanel, BorderLayout.CENTER);
        
        // Create client panel:
        // Directory and toolbar:
        northPanel = new JPanel(new BorderLayout());
        tempLabel = new JLabel("Directory");
        tempLabel.setFont(font);
        tempLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        northPanel.add(tempLabel, BorderLayout.WEST);
        clientDirField = new PJEntryField(userWindow2, "", 256);
        clientDirField.setFont(font);
        clientDirField.setActionCommand("OPEN2");
        clientDirField.addActionListener(this);
        clientDirField.setToolTipText(applet ?
            "Current root directory for the client" :
            "<html><b>Client root directory</b><p>Enter a directory that will be used as the root" +
            "<p>directory for the client directory tree, i.e. the" +
            "<p>listing of files on this machine." +
            "<p><p>This entry field displays the currently selected" +
            "<p>directory.");
        fieldPanel = new JPanel(new BorderLayout());
        fieldPanel.add(clientDirField, BorderLayout.CENTER);
        fieldPanel.add(new Spacer(0, 5), BorderLayout.NORTH);
        fieldPanel.add(new Spacer(0, 5), BorderLayout.SOUTH);
        northPanel.add(fieldPanel, BorderLayout.CENTER);
        // New enablers for the client panel; the server panel's enablers keep their own bindings.
        enablerNoSel = new DependentEnabler(false, false);
        enablerOneSel = new DependentEnabler(false, true);
        enablerMultiSel = new DependentEnabler(true, false);
        layoutToolbar = new FlowLayout(FlowLayout.LEFT);
        layoutToolbar.setHgap(0);
        
        // Replaces the field with the client menu; the server table's listener keeps its reference
        // to the first menu.
        popupMenu = new PJMenu(userWindow2.getPPanel(), "");
        rootPanel = new JPanel(layoutToolbar);
        
        addToolbarButton(rootPanel, 3, font, openIcon, "Open", 'O', 
            "Opens the client directory as the root directory", "OPEN2", this, 
            null);
        addToolbarButton(rootPanel, 3, font, selectIcon, "Select", 'S', 
            "Selects a client directory as the root directory", "SELECT2", this, 
            null);
        addToolbarButton(rootPanel, 3, font, levelUpIcon, "Up", 'U', 
            "Opens the parent directory", "LEVELUP2", this, 
            enablerNoSel);
        addToolbarButton(rootPanel, 8, font, refreshIcon, "Refresh", 'R', 
            "Refreshes the directory tree and listing", "REFRESH2", this, 
            enablerNoSel);
        addToolbarButton(rootPanel, 8, font, createIcon, "Create", 'C', 
            "Creates a new directory on the client", "CREATE2", this, 
            enablerNoSel);
        addToolbarButton(rootPanel, 3, font, renameIcon, "Rename", 'E', 
            "Renames the selected file in the list", "RENAME2", this, 
            enablerOneSel);
        addToolbarButton(rootPanel, 3, font, deleteIcon, "Delete", 'D', 
            "Deletes selected file(s) in the list", "DELETE2", this, 
            enablerMultiSel);
        addToolbarButton(rootPanel, 8, font, toServerIcon, "Copy To Server", 'P', 
            "Transfers a copy of the client file(s) to the server", "TOSERVER", this, 
            enablerMultiSel);
        addToolbarButton(rootPanel, 3, font, syncToServerIcon, 
            "Synchronize To Server", 'Y', 
            "Synchronizes the client file(s) with the server by transferring only files "
            + "that differ", "STOSERVER", this, 
            enablerMultiSel);
        addToolbarButton(null, 8, font, null, "Select all", 'A', 
            "Selects all items in the list", "SELECTA2", this, 
            enablerNoSel);
        addToolbarButton(null, 3, font, null, "Deselect all", 'L', 
            "Deselects all items in the list", "DELSELA2", this, 
            enablerMultiSel);

        northPanel.add(rootPanel, BorderLayout.EAST);
        
        // The client tree shows this placeholder until openClientRoot builds a real tree.
        clientTree = new PlaceholderTree(font, "...Select a root directory...", this,
            tableRowSize);
        treeScroll = new JScrollPane(clientTree);
        enablerNoSel.bindTree(clientTree);
        enablerOneSel.bindTree(clientTree);
        enablerMultiSel.bindTree(clientTree);
        clientTable = new JTable(new FileTableModel());
        clientTable.setFont(font);
        clientTable.setRowHeight(tableRowSize);
        tableScroll = configureTable(clientTable, fileSizeWidth, dateWidth);
        tableScroll = new JScrollPane(clientTable);
        enablerOneSel.bindTable(clientTable);
        enablerMultiSel.bindTable(clientTable);
        new TableContextMenuListener(clientTable, popupMenu); // Handle events
        splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
            treeScroll, tableScroll);
        splitPanel.setDividerLocation(tableWidth);
        splitPanel.setOneTouchExpandable(true);
        splitPanel.setDividerSize(splitterSize);
        JPanel clientPanel = new JPanel(new BorderLayout());
        clientPanel.add(northPanel, BorderLayout.NORTH);
        clientPanel.add(splitPanel, BorderLayout.CENTER);
        
        // Create and display main window:
        mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
            serverPanel, clientPanel);
        mainSplitPane.setOneTouchExpandable(true);
        mainSplitPane.setDividerSize(splitterSize);
        // With no layout manager, only setBounds sizes and places the split pane.
        setLayout(null);
        add(mainSplitPane);

    }

    /**
     * Reads a name and a child count, then that many child nodes depth-first. A node without
     * children becomes a FolderNode, so it still shows as a folder. For example, "r", 2, "a", 0,
     * "b", 0 yields r holding FolderNodes a and b.
     */
    private DefaultMutableTreeNode readTreeNode(Transaction trans)
    {
        String name = trans.readString();
        int nodeCount = trans.readUShort();
        if (nodeCount == 0)
            return new FolderNode(name);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(name);
        for (int i = 0; i < nodeCount; i++)
            root.add(readTreeNode(trans));
        return root;
    }

    /**
     * Reads a count, then for each entry a name, a modification string and a directory flag, plus
     * a size string for files only. The table is then filled with directories first and files
     * after, each group in the order received.
     */
    private void updateFileList(Transaction trans)
    {
        // The count arrives through readLong and is narrowed to int before sizing the arrays.
        int totalCount = (int)trans.readLong();
        int dirCount = 0, fileCount = 0;
        // Both arrays get the full count because the split is not known until all entries are
        // read; only the first dirCount and fileCount slots are used.
        Object[] dirs = new Object[totalCount];
        Object[] files = new Object[totalCount];
        for (int i = 0; i < totalCount; i++)
        {
            String name = trans.readString();
            String lastModified = trans.readString();
            if (trans.readBoolean()) // Directory
                dirs[dirCount++] = new Object[] {folderIcon, name, "", lastModified};
            else // File
                files[fileCount++] = new Object[] {fileIcon, name, trans.readString(), lastModified};
        }
        DefaultTableModel model = (DefaultTableModel)serverTable.getModel();
        // Locks the model instance, the same lock FileTableModel.getValueAt takes, so a reader
        // never sees the table half rebuilt.
        synchronized (model)
        {
            model.setNumRows(0);
            for (int i = 0; i < dirCount; i++)
                model.addRow((Object[])dirs[i]); // Add directories
            for (int i = 0; i < fileCount; i++)
                model.addRow((Object[])files[i]); // Add files
        }
    }

    /**
     * Receives selection events from both trees. It resolves the selected path without showing
     * errors and mirrors it into the directory field. A server selection requests that listing
     * with opcode 0, and a client selection reads the local directory right away while the panel
     * is locked.
     */
    @Override
    public void valueChanged(TreeSelectionEvent event)
    {
        JTree tree = (JTree)event.getSource();
        String rootDir = resolveRootDir(tree, tree == serverTree ? serverDirField :
            clientDirField, false);
        // null means no selection or a placeholder node.
        if (rootDir == null) // In case of error (otherwise a value, i.e. not null)
            return;
        if (tree == serverTree) // Request files on the server
            sendCommand(0, rootDir);
        else // Display client files locally
        {
            lockPanel();
            populateFileTable(rootDir);
            unlockPanel();
        }
    }

    private void sendCommand(int command)
    {
        // Sends only the opcode byte.
        sendCommand(command, (String)null);
    }

    /**
     * Sends a command to the server in the form of a file manager transaction
     * with the specified parameter
     *
     * @param command The command code
     * @param param The parameter of the command
     */
    private void sendCommand(int command, String param)
    {
        // Writes one opcode byte and, when param is not null, one string.
        Transaction trans = new Transaction();
        trans.appendByte(command);
        if (param != null)
            trans.appendString(param);
        sendTransaction(trans);
    }

    private void sendCommand(int command, String[] fileNames)
    {
        // Writes the opcode, the name count through appendLong, then each name.
        Transaction trans = new Transaction();
        trans.appendByte(command);
        int fileCount = fileNames.length;
        trans.appendLong(fileCount);
        for (int i = 0; i < fileCount; i++)
            trans.appendString(fileNames[i]);
        sendTransaction(trans);
    }

    private void sendTransaction(Transaction trans)
    {
        // The panel is locked before every outgoing transaction, which is sent as user-window
        // event 6.
        userWindow2.getPPanel().setPanelLock(true);
        AEvent.sendUserWindowEvent(userWindow2, 6, false, false, trans);
    }

    private void showError(String error)
    {
        userWindow2.getPPanel().getSessionManager().messageBox(false, 
            3, 1, "File Manager", error);
    }

    private void lockPanel()
    {
        userWindow2.getPPanel().setPanelLock(true);
    }

    private void unlockPanel()
    {
        userWindow2.getPPanel().setPanelLock(false);
    }

    private static String formatSize(long size)
    {
        // Groups digits with the locale's thousands separator, or '.' when the locale gives 0. For
        // 1234567 the loop inserts at index 4 ("1234.567") and then at index 1 ("1.234.567"),
        // moving leftward so earlier insertions do not shift later positions.
        char thousNumSep = LocaleInfo.thousandSeparator;
        if (thousNumSep == 0)
            thousNumSep = '.';
        String sizeStr = Long.toString(size);
        for (int i = sizeStr.length() - 3; i > 0; i -= 3)
            sizeStr = sizeStr.substring(0, i) + thousNumSep + sizeStr.substring(i);
        return sizeStr;
    }

    private void setClientTreeRoot(String rootDir, String selectNode)
    {
        // The root node's label is the full rootDir, so paths built from the tree are absolute.
        DefaultMutableTreeNode tree = buildDirTree(rootDir, rootDir);
        clientTree.setModel(new DefaultTreeModel(tree));
        this.rootDir = rootDir;
        // The selection fires valueChanged, which fills the client table; when selectNode is
        // missing or no longer exists, the root is selected instead.
        if (selectNode == null || !selectTreePath(clientTree, selectNode))
            clientTree.setSelectionPath(new TreePath(tree)); // Select the root
    }

    /**
     * Recursively scans rootDir and keeps only subdirectories, sorted with the default locale's
     * Collator, joining child paths with "/". The whole subtree is read in one pass. A directory
     * that has no subdirectories, cannot be listed or is not a directory gets a FolderNode.
     */
    private DefaultMutableTreeNode buildDirTree(String rootDir, String label)
    {
        DefaultMutableTreeNode rootNode = null;
        String[] fileNames = new File(rootDir).list();
        if (fileNames != null)
        {
            Arrays.sort(fileNames, java.text.Collator.getInstance());
            for (int i = 0; i < fileNames.length; i++)
            {
                String entryName = rootDir + "/" + fileNames[i];
                if (new File(entryName).isDirectory())
                {
                    DefaultMutableTreeNode subNode = buildDirTree(entryName, fileNames[i]);
                    // The node is created only when the first subdirectory turns up, so empty
                    // directories fall through to FolderNode.
                    if (rootNode == null)
                        rootNode = new DefaultMutableTreeNode(label);
                    rootNode.add(subNode);
                }
            }
        }
        return rootNode == null ? new FolderNode(label) : rootNode;
    }

    /**
     * Lists every entry in rootDir, sorted with the locale Collator, and builds rows with an icon
     * marker, the name, a grouped size for files and a locale date and time. A directory that
     * cannot be listed yields an empty table, and folders are added before files.
     */
    private void populateFileTable(String rootDir)
    {
        // Read all files in given directory
        String[] fileNames = new File(rootDir).list();
        
        if (fileNames != null)
            Arrays.sort(fileNames, java.text.Collator.getInstance());
        
        int totalCount = fileNames == null ? 0 : fileNames.length;
        Object[] files = new Object[totalCount];
        for (int i = 0; i < totalCount; i++)
        {
            Object[] columns = new Object[] { "", fileNames[i], "", "-"};
            files[i] = columns;
            File file = new File(rootDir + "/" + fileNames[i]);
            long lastModified = file.lastModified();
            // lastModified returns 0 when the time cannot be read, in which case the "-" default
            // stays.
            if (lastModified > 0)
            {
                Date date = new Date(lastModified);
                columns[3] = LocaleInfo.getDate(date) + " " +
                    LocaleInfo.getTime(date);
            }
            if (file.isDirectory())
                columns[0] = folderIcon;
            else
            {
                columns[0] = fileIcon;
                long fileSize = file.length();
                if (fileSize >= 0)
                    columns[2] = formatSize(fileSize);
            }
        }
        DefaultTableModel model = (DefaultTableModel)clientTable.getModel();
        synchronized (model)
        {
            model.setNumRows(0); // Clear table
            for (int i = 0; i < totalCount; i++)
            {
                Object[] columns = (Object[])files[i];
                // Comparing against the icon instances splits the rows into folders and files
                // while keeping the sorted order within each group.
                if (columns[0] == folderIcon)
                    model.addRow(columns);
            }
            for (int i = 0; i < totalCount; i++)
            {
                Object[] columns = (Object[])files[i];
                if (columns[0] == fileIcon)
                    model.addRow(columns);
            }
        }
    }

    /**
     * Returns the name column of the only selected row. It shows an error and returns null when no
     * row or more than one row is selected. The view row index is used on the model directly,
     * since the tables install no sorter.
     */
    private String selectedFileName(JTable table)
    {
        int rowIndex = table.getSelectedRow();
        if (rowIndex == -1)
        {
            showError("No file is selected!");
            return null;
        }
        if (table.getSelectedRowCount() > 1)
        {
            showError("Just one file must be selected!");
            return null;
        }
        return (String)table.getModel().getValueAt(rowIndex, 1);
    }

    /**
     * Returns the names of all selected rows in selection order, or shows an error and returns
     * null when none is selected.
     */
    private String[] selectedFileNames(JTable table)
    {
        int[] selRows = table.getSelectedRows();
        int count = selRows.length;
        if (count == 0)
        {
            showError("No file is selected!");
            return null;
        }
        String[] names = new String[count];
        TableModel model = table.getModel();
        for (int i = 0; i < count; i++)
            names[i] = (String)model.getValueAt(selRows[i], 1);
        return names;
    }

    /**
     * For a directory, it renames the child of the selected tree node, which is the folder being
     * listed, and notifies the model so the tree repaints. It then updates the table row if the
     * single selected row still shows oldName. selectedFileName shows an error box when the
     * selection is not exactly one row, and any exception is swallowed, leaving the display as it
     * was.
     */
    private void updateRenamedEntry(JTree tree, JTable table,
        String oldName, String newName, boolean isDirectory)
    {
        try
        {

            if (isDirectory)
            {
                TreePath selPath = tree.getSelectionPath();
                if (selPath != null && selPath.getPathCount() > 0)
                {
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selPath.getLastPathComponent();
                    int nodeCount = parent.getChildCount();
                    for (int i = 0; i < nodeCount; i++)
                    {
                        DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
                        if (((String)child.getUserObject()).equals(oldName))
                        {
                            child.setUserObject(newName);
                            // DefaultTreeModel stores newName as the node value and fires a
                            // node-changed event.
                            tree.getModel().valueForPathChanged(new TreePath(child.getPath()),
                                newName);
                            break;
                        }
                    }
                }
            }

            String oldFileName = selectedFileName(table);
            if (oldFileName != null && oldFileName.equals(oldName))
            {
                TableModel model = table.getModel();
                synchronized (model)
                {
                    model.setValueAt(newName, table.getSelectedRow(), 1);
                }
            }
            
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Walks from the root, matching path components against child names and accepting '/' or '\'
     * as separators, so paths of either system parse alike. For root "C:\data" and path
     * "C:\data\a/b", the remainder "\a/b" loses its leading separator, then "a" and "b" are
     * matched. It returns true after selecting, expanding and scrolling to the node, and false if
     * a component is missing or an exception occurs.
     */
    private boolean selectTreePath(JTree tree, String path)
    {
        try
        {

            DefaultMutableTreeNode subNode = (DefaultMutableTreeNode)tree.getModel().getRoot();

            // First, skip the root to accomodate client/server differences
            String rootNodeText = (String)subNode.getUserObject();
            // The root label is stripped first. An empty path skips the walk and selects the root,
            // while a non-empty path with a different prefix fails.
            if (path.startsWith(rootNodeText))
                path = path.substring(rootNodeText.length());
            else if (path.length() != 0)
                return false;

            if (path.length() != 0)
            {
        
                char directiveSep = path.charAt(0);
                if (directiveSep == '\\' || directiveSep == '/')
                    path = path.substring(1);

                while (path.length() != 0)
                {
                    int linuxSepPos = path.indexOf('/');
                    int windowsSepPos = path.indexOf('\\');

                    // Takes the nearer separator: the backslash when there is no slash or it comes
                    // first; in "a\b/c" that is index 1.
                    if (linuxSepPos == -1 || (windowsSepPos < linuxSepPos && windowsSepPos != -1))
                        linuxSepPos = windowsSepPos;

                    String subDir = linuxSepPos == -1 ? path : path.substring(0, linuxSepPos);

                    boolean foundSubDir = false;
                    int childCount = subNode.getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        DefaultMutableTreeNode child = (DefaultMutableTreeNode)subNode.getChildAt(i);
                        if (((String)child.getUserObject()).equals(subDir))
                        {
                            subNode = child;
                            foundSubDir = true;
                            break;
                        }
                    }
                    if (!foundSubDir)
                        return false;

                    path = path.substring(subDir.length());
                    if (path.length() == 0)
                        break;

                    directiveSep = path.charAt(0);
                    if (directiveSep == '\\' || directiveSep == '/')
                    {
                        path = path.substring(1);
                        if (path.length() == 0)
                            break;
                    }

                }
            }

            // Leftover text means a component could not be consumed.
            if (path.length() != 0) // If still path left, directory specified didn't exist
                return false;

            TreePath pathObj = new TreePath(subNode.getPath());
            tree.setSelectionPath(pathObj);
            tree.expandPath(pathObj);
            tree.scrollPathToVisible(pathObj);
            return true;

        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Checks that a directory can be resolved, showing an error otherwise, and then selects the
     * parent of the selected node, whose listing valueChanged then loads. It shows an error when
     * the root is already selected and ignores exceptions.
     */
    private void goUp(JTree tree, JTextField rootDirField)
    {
        try
        {

            if (resolveRootDir(tree, rootDirField, true) == null) // Resolve nothing, make sure root directory is OK
                return;
            TreePath path = tree.getSelectionPath();
            if (path == null)
                return;
            int pathCount = path.getPathCount();
            if (pathCount <= 1)
            {
                showError("The root is already selected!");
                return;
            }
            // The last path component is the selected node, so index pathCount - 2 is its parent.
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)path.getPathComponent(pathCount - 2);
            path = new TreePath(parentNode.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Both paths are made canonical, so "." and ".." segments and links are resolved before
     * comparing. The target must equal the root or start with the root plus a separator: with root
     * /home/u/share, /home/u/share/x passes but /home/u/shared/x does not. It returns false when
     * no root is open or a path cannot be resolved.
     */
    private boolean isInClientRoot(File file)
    {
        if (rootDir == null)
            return false;
        try
        {
            String base = new File(rootDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // A root such as "/" already ends in a separator, so none is added twice.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Replies with opcode 8, or 23 when a CRC is wanted. Status byte 2 means outside the root or
     * missing. Otherwise it sends 1 for a directory or 0 for a file, followed by the path, a
     * 64-bit length, whole seconds of modification time narrowed to int, and for 23 a CRC that is
     * 0 for directories.
     */
    private void sendFileInfo(String fullFileName, boolean sendCrc)
    {
        File file = new File(fullFileName);
        Transaction trans = new Transaction();
        trans.appendByte(sendCrc ? 23 : 8);
        if (!isInClientRoot(file) || !file.exists())
            trans.appendByte(2); // Does not exist
        else
        {
            boolean isDir = file.isDirectory();
            trans.appendByte(isDir ? 1 : 0);
            trans.appendString(fullFileName);
            trans.appendLong64(file.length());
            // Milliseconds become whole seconds, so 5500 becomes 5.
            trans.appendLong((int)(file.lastModified() / 1000));
            if (sendCrc)
                trans.appendLong(isDir ? 0 : computeCrc(file));
        }
        sendTransaction(trans);
    }

    /**
     * Joins the labels along the selected path with '/', turns backslashes into '/', then replaces
     * every '/' with the server separator's first character or the local File.separatorChar. With
     * root "/data" and child "docs" it yields "/data/docs" on a '/' system. It returns null with
     * no selection or for a placeholder node.
     */
    public String getCurrentRootDir(JTree tree)
    {
        // First get the root dir of current selection
        TreePath path = tree.getSelectionPath();
        if (path == null)
            return null;
        Object[] nodes = path.getPath();
        if (nodes == null)
            return null;
        int nodeCount = nodes.length;
        if (nodeCount <= 0)
            return null;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < nodeCount; i++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes[i];
            if (i > 0)
            {
                int bufLen = buffer.length();
                // Skips the joining slash when the text already ends with one, so a root labelled
                // "/" does not produce "//".
                if (bufLen > 0 && buffer.charAt(bufLen - 1) != '/')
                    buffer.append('/');
            }
            buffer.append(((String)node.getUserObject()).replace('\\', '/')); // Replace '\\' with '/'
        }
        String fileName = buffer.toString();
        fileName = fileName.replace('/', tree == serverTree ? remoteSeparator.charAt(0) :
            File.separatorChar);
        // Placeholder labels such as "...Please wait..." start and end with "...", and they are
        // reported as no directory.
        if (fileName.startsWith("...") && fileName.endsWith("...")) // Temporary node
            fileName = null;
        return fileName;
    }

    /**
     * Wraps getCurrentRootDir. On success it writes the path into the field so the field matches
     * the selection, and on failure it optionally shows an error. The local rootDir hides the
     * field of the same name.
     */
    private String resolveRootDir(JTree tree, JTextField rootDirField,
        boolean errorIfInvalid)
    {

        String rootDir = getCurrentRootDir(tree);
        if (rootDir == null) // Error, no root directory could be derived
        {
            if (errorIfInvalid)
                showError("Please select a root directory.");
        }
        else
            // Valid, update root directory field with resolved root
            // directory to be consistent with user's entry
            rootDirField.setText(rootDir);
        return rootDir;
    
    }

    /**
     * Writes a count, then for each name the name and a byte: 1 for a directory, or 0 followed by
     * a 64-bit length, seconds of modification time as int and, when asked, a CRC. Names are
     * resolved against rootDir, and a null array writes a count of 0.
     */
    private void writeFileEntries(Transaction trans, String rootDir,
        String[] fileNames, boolean sendRawCrc)
    {
        int totalCount = fileNames == null ? 0 : fileNames.length;
        trans.appendLong(totalCount);
        for (int i = 0; i < totalCount; i++)
        {
            String fileName = fileNames[i];
            File file = new File(rootDir, fileName);
            trans.appendString(fileName);
            if (file.isDirectory())
                trans.appendByte(1);
            else
            {
                trans.appendByte(0);
                trans.appendLong64(file.length());
                long lastModified = file.lastModified();
                // A zero time is sent as 0, and any other time is converted from milliseconds to
                // seconds.
                if (lastModified > 0)
                    lastModified /= 1000;
                trans.appendLong((int)lastModified);
                if (sendRawCrc)
                    trans.appendLong(computeCrc(file));
            }
        }
    }

    /**
     * Replies with opcode 10, or 20 with CRCs. A directory outside the client root, or one that
     * cannot be listed, is reported as an empty listing instead of an error.
     */
    private void sendFileList(String rootDir, boolean sendRawCrc)
    {

        File dir = new File(rootDir);
        String[] fileNames = isInClientRoot(dir) ? dir.list() : null;
        if (fileNames != null)
            Arrays.sort(fileNames, java.text.Collator.getInstance());
        
        Transaction trans = new Transaction();
        trans.appendByte(sendRawCrc ? 20 : 10);
        writeFileEntries(trans, rootDir, fileNames, sendRawCrc);
        sendTransaction(trans);
        
    }

    /**
     * Resolves fullDirName against the selected client directory. It then checks in turn that the
     * target is inside the root, that the name is unused and that mkdir succeeds, and rebuilds the
     * client tree on success.
     */
    private void createDirectory(String fullDirName)
    {
        String rootDir = resolveRootDir(clientTree, clientDirField, true); // Make sure root directory is OK
        if (rootDir == null)
            return;
        File dir = new File(rootDir, fullDirName);
        if (!isInClientRoot(dir))
        {
            showError("Couldn't create the directory \"" + fullDirName + "\" in \"" +
                rootDir + "\"!");
            return;
        }
        if (dir.exists())
        {
            showError("The name specified for the directory already exists!");
            return;
        }
        // mkdir creates only the last path component, so a missing parent makes it fail.
        if (!dir.mkdir())
        {
            showError("Couldn't create the directory \"" + fullDirName + "\" in \"" +
                rootDir + "\"!");
            return;
        }
        refreshClient();
    }

    /**
     * Resolves both names against the selected client directory. Both must stay inside the root,
     * the source must exist and the target must not before renameTo is tried. On success the tree
     * and table entries are updated using the new file's final name component.
     */
    private void renameFile(String oldName, String newName)
    {
        String rootDir = resolveRootDir(clientTree, clientDirField, true); // Make sure root directory is OK
        if (rootDir == null)
            return;
        File oldFile = new File(rootDir, oldName);
        File newFile = new File(rootDir, newName);
        if (!isInClientRoot(oldFile) || !isInClientRoot(newFile))
        {
            showError("Error renaming file \"" + oldFile.getPath() + "\" to \"" +
                newFile.getPath() + "\"!");
            return;
        }
        if (!oldFile.exists())
        {
            showError("The file \"" + oldFile.getPath() + "\" doesn' exist!");
            return;
        }
        if (newFile.exists())
        {
            showError("Cannot rename file \"" + oldFile.getPath() + "\" to \"" +
                newFile.getPath() + "\" because the file name is in use!");
            return;
        }
        if (!oldFile.renameTo(newFile))
        {
            showError("Error renaming file \"" + oldFile.getPath() + "\" to \"" +
                newFile.getPath() + "\"!");
            return;
        }
        updateRenamedEntry(clientTree, clientTable, oldName, newFile.getName(), 
            newFile.isDirectory());
    }

    private void deleteFile(String fullFileName)
    {
        // Replies with opcode 14 and an empty string after a deletion, or with the path when the
        // target is outside the root or the deletion fails. File.delete removes only files and
        // empty directories.
        File file = new File(fullFileName);
        sendCommand(14, 
            isInClientRoot(file) && file.delete() ? "" : fullFileName);
    }

    /**
     * Replies with opcode 18 and an empty message when the directory exists or was created. A
     * message is sent when the target is outside the root, is an existing file or cannot be
     * created, or when an exception occurs.
     */
    private void ensureClientDirectory(String fullDirName)
    {
        try
        {
            String message;
            File f = new File(fullDirName);
            if (!isInClientRoot(f))
                message = "Error creating client directory \"" +
                    fullDirName + "\"!";
            else if (f.exists())
                message = f.isDirectory() ? "" :
                    "Directory flag mismatch on client, directory \"" +
                    fullDirName + "\" is a file!";
            else
                message = f.mkdir() ? "" : "Error creating client directory \"" +
                    fullDirName + "\"!";
            sendCommand(18, message);
        }
        catch (Throwable t)
        {
            sendCommand(18, "Error creating " +
                "client directory \"" + fullDirName + "\": " + t);
        }
    }

    /**
     * Reads the target path, the 64-bit total size and the first block, whose length comes from
     * readUShort. It then creates or truncates the target file and writes the block. If that block
     * completes the file, for example a size of 0 with an empty block, the stream is closed at
     * once. Every chunk is answered with opcode 15 and either an empty string or an error text.
     */
    private void receiveFirstChunk(Transaction trans)
    {
        currentFileName = trans.readString();
        fileSize = trans.readLong64();
        bytesTransferred = 0;
        int numBytes = trans.readUShort();
        byte[] buffer = trans.readBytes(numBytes);
        try
        {
            // The root check runs before FileOutputStream, so no file outside the root is created
            // or truncated.
            if (!isInClientRoot(new File(currentFileName)))
                throw new IOException("Path is outside the client root directory");
            outputStream = new BufferedOutputStream(new FileOutputStream(currentFileName));
            outputStream.write(buffer);
            bytesTransferred += numBytes;
            if (bytesTransferred == fileSize)
            {
                outputStream.close();
                outputStream = null;
            }
            sendCommand(15, "");
        }
        catch (Throwable t)
        {
            closeStreams();
            sendCommand(15, "Error writing file \"" +
                currentFileName + "\" on client: " + t);
        }
    }

    /**
     * Appends a block to the stream opened by receiveFirstChunk; if none is open, the write throws
     * and the error reply is sent.
     */
    private void receiveNextChunk(Transaction trans)
    {
        int numBytes = trans.readUShort();
        byte[] buffer = trans.readBytes(numBytes);
        try
        {
            outputStream.write(buffer);
            bytesTransferred += numBytes;
            // For a 7000-byte file sent in 3072-byte chunks, the total reaches 3072, 6144 and then
            // 7000, so the stream closes after the third chunk.
            if (bytesTransferred == fileSize)
            {
                outputStream.close();
                outputStream = null;
            }
            sendCommand(15, "");
        }
        catch (Throwable t)
        {
            closeStreams();
            sendCommand(15, "Error writing file \"" +
                currentFileName + "\" on client: " + t);
        }
    }

    /**
     * Closes and clears both streams and ignores close errors, so it can be called at any time,
     * even with nothing open.
     */
    private void closeStreams()
    {
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Throwable t)
            {
            }
            outputStream = null;
        }
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Throwable t)
            {
            }
            inputStream = null;
        }
    }

    /**
     * The server pulls uploads block by block: a non-empty name opens that file and starts over,
     * and an empty name continues the open one. Each call reads up to 3072 bytes and replies with
     * opcode 19 plus the total size for the first block, or 16 otherwise, followed by the byte
     * count and the bytes. Errors are answered with opcode 17.
     */
    private void sendFileChunk(Transaction trans)
    {
        String fullFileName = trans.readString();
        try
        {
            boolean firstBlock = false;
            if (fullFileName.length() > 0)
            {
                currentFileName = fullFileName;
                if (!isInClientRoot(new File(fullFileName)))
                    throw new IOException("Path is outside the client root directory");
                inputStream = new BufferedInputStream(new FileInputStream(
                    fullFileName));
                // The file's own length is used as the size to send.
                fileSize = new File(fullFileName).length(); // Length of file
                bytesTransferred = 0;
                firstBlock = true;
            }
            // The buffer is sized to the bytes still due, so a 7000-byte file goes out as 3072,
            // 3072 and 856. A zero-length file skips the read and sends a single empty block.
            byte[] buffer = new byte[(int)Math.min(3072, fileSize - bytesTransferred)];
            // Read next block
            int bytesRead = fileSize == 0 ? 0 : inputStream.read(buffer);
            // A file that holds fewer bytes than its recorded length ends the upload with an EOF
            // error.
            if (bytesRead < 0) // Check for EOF
                throw new EOFException();
            bytesTransferred += bytesRead;
            if (bytesTransferred == fileSize) // EOF, close stream
            {
                inputStream.close();
                inputStream = null;
            }
            Transaction trans2 = new Transaction();
            if (firstBlock)
            {
                trans2.appendByte(19);
                trans2.appendLong64(fileSize);
            }
            else
                trans2.appendByte(16);
            trans2.appendUShort(bytesRead);
            // Only bytesRead bytes are appended, since read may return fewer than the buffer
            // holds.
            trans2.append(buffer, bytesRead);
            sendTransaction(trans2);
        }
        catch (Throwable t)
        {
            closeStreams();
            sendCommand(17, "Error reading file \"" +
                currentFileName + "\" on client: " + t);
        }
    }

    /**
     * Computes a CRC32 over file.length() bytes read in 4096-byte blocks and returns the low 32
     * bits as an int. Any failure, including a file shorter than its length, yields 0, which is
     * also the value sent for directories.
     */
    private int computeCrc(File file)
    {
        try
        {
            BufferedInputStream fs = null;
            try
            {
                fs = new BufferedInputStream(new FileInputStream(file));
                long size = file.length();
                CRC32 crc = new CRC32();
                byte[] buffer = new byte[4096];
                while (size > 0)
                {
                    int numBytes = fs.read(buffer);
                    if (numBytes < 0)
                        throw new EOFException();
                    crc.update(buffer, 0, numBytes);
                    size -= numBytes;
                }
                fs.close();
                fs = null;
                return (int)crc.getValue();
            }
            catch (Throwable t)
            {
                if (fs != null)
                {
                    try
                    {
                        fs.close();
                    }
                    catch (Throwable t2)
                    {
                    }
                }
                // The inner handler exists to close the stream; the rethrown exception reaches the
                // outer handler, which returns 0.
                throw t; // Forward
            }
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    /**
     * Holds the action string the next run() call dispatches; actionPerformed and updateUI set it
     * before run() starts.
     */
    private String command;

    /**
     * Handles the tool bar, menu and entry field commands
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // SELECT2 runs right here because browseClientRoot opens a modal file dialog; every other
        // command starts a new "FileMgr" thread that runs run().
        command = event.getActionCommand();
        if (command.equals("SELECT2"))
            browseClientRoot();
        else
            (new Thread(this, "FileMgr")).start();
    }

    private void openServerDirectory()
    {
        // Sends opcode 1 with the typed server path, or shows an error when the field is empty.
        String rootDir = serverDirField.getText();
        if (rootDir.length() == 0)
        {
            showError("Please enter a server directory.");
            return;
        }
        sendCommand(1, rootDir);
    }

    private void selectServerRoot()
    {
        // Sends opcode 2 with no parameter.
        sendCommand(2);
    }

    private void levelUpServer()
    {
        goUp(serverTree, serverDirField);
    }

    private void refreshServer()
    {
        // Sends opcode 3 only when a server directory is selected; the resolved path only updates
        // the field.
        String rootDir = resolveRootDir(serverTree, serverDirField, true);
        if (rootDir != null)
            sendCommand(3);
    }

    private void createServerDirectory()
    {
        // Needs a selected server directory and then sends opcode 4 with no parameter.
        String rootDir = resolveRootDir(serverTree, serverDirField, true);
        if (rootDir == null)
            return;
        sendCommand(4);
    }

    private void renameServerFile()
    {
        // Needs a selected server directory and exactly one selected row, then sends opcode 5 with
        // that name.
        String rootDir = resolveRootDir(serverTree, serverDirField, true);
        if (rootDir == null)
            return;
        String selFile = selectedFileName(serverTable);
        if (selFile == null)
            return;
        sendCommand(5, selFile);
    }

    private void deleteServerFiles()
    {
        // Sends opcode 6 with every selected server file name.
        String rootDir = resolveRootDir(serverTree, serverDirField, true);
        if (rootDir == null)
            return;
        String[] selFiles = selectedFileNames(serverTable);
        if (selFiles == null)
            return;
        sendCommand(6, selFiles);
    }

    private void transferToClient(boolean sync)
    {
        // Both trees must have a directory selected and at least one server row must be selected.
        // The payload is opcode 7, or 22 for sync, then a count of file count plus 2, because the
        // client directory and local separator come before the names in the same string list; 3
        // files give a count of 5.
        String serverRoot = resolveRootDir(serverTree, serverDirField, true);
        if (serverRoot == null)
            return;
        String rootDir = resolveRootDir(clientTree, clientDirField, true);
        if (rootDir == null)
            return;
        String[] selFiles = selectedFileNames(serverTable);
        if (selFiles == null)
            return;
        Transaction trans = new Transaction();
        trans.appendByte(sync ? 22 : 7);
        int fileCount = selFiles.length;
        trans.appendLong(fileCount + 2);
        trans.appendString(rootDir);
        trans.appendString(File.separator);
        for (int i = 0; i < fileCount; i++)
            trans.appendString(selFiles[i]);
        sendTransaction(trans);
    }

    private void openClientRoot()
    {
        // Checks that the typed path is not empty, exists and is a directory, and makes it
        // canonical. It then shows the canonical path and rebuilds the tree with the root
        // selected. Every exit unlocks the panel and returns focus to the field.
        lockPanel();
        String rootDir = clientDirField.getText();
        if (rootDir.length() == 0)
        {
            showError("Please enter a root directory!");
            unlockPanel();
            clientDirField.requestFocus();
            return;
        }
        File rootFile = new File(rootDir);
        try
        {
            if (!rootFile.exists())
            {
                showError("The directory \"" + rootDir + "\" does not exist!");
                unlockPanel();
                clientDirField.requestFocus();
                return;
            }
            // The canonical form matches what isInClientRoot computes for the root.
            rootDir = rootFile.getCanonicalPath();
            rootFile = new File(rootDir);
        }
        catch (IOException e)
        {
            showError("Error getting directory information for \"" + rootDir +
                "\": " + e);
            unlockPanel();
            clientDirField.requestFocus();
            return;
        }
        if (!rootFile.isDirectory())
        {
            showError("The directory \"" + rootDir + "\" is a file, not a directory!");
            unlockPanel();
            clientDirField.requestFocus();
            return;
        }
        clientDirField.setText(rootDir);
        setClientTreeRoot(rootDir, null); // Don't select any folder
        unlockPanel();
        clientDirField.requestFocus();
    }

    

    private void browseClientRoot()
    {
        // Opens a file dialog, and show blocks until it closes. If a plain file is picked, its
        // parent directory becomes the root, and openClientRoot then checks and displays it.
        // Cancelling leaves getFile null and only unlocks the panel.
        FileDialog dialog = new FileDialog(JOptionPane.getRootFrame(), 
            "Select local file for client root directory", 
            FileDialog.LOAD);
        dialog.show();
        lockPanel();
        String rootDir = dialog.getFile();
        if (rootDir == null || rootDir.length() == 0)
        {
            unlockPanel();
            clientDirField.requestFocus();
            return;
        }
        File rootFile = new File(dialog.getDirectory(), rootDir);
        if (!rootFile.exists())
        {
            showError("Selected file \"" + rootDir + "\" cannot not be found!");
            unlockPanel();
            clientDirField.requestFocus();
            return;
        }
        try
        {
            rootDir = rootFile.getCanonicalPath();
            if (!rootFile.isDirectory())
                rootDir = rootFile.getParent();
        }
        catch (IOException e)
        {
            showError("Selected file \"" + rootDir + "\" cannot not be " +
                "found: " + e);
            unlockPanel();
            clientDirField.requestFocus();
            return;
        }
        clientDirField.setText(rootDir);
        openClientRoot(); // Show it in the client tree
    }

    private void levelUpClient()
    {
        // Moves the client selection to the parent, whose listing valueChanged reloads, then
        // returns focus to the field.
        goUp(clientTree, clientDirField);
        clientDirField.requestFocus();
    }

    private void refreshClient()
    {
        // Rebuilds the client tree from the stored root and reselects the current directory if it
        // still exists; opcode 10 and createDirectory also call it.
        String rootDir = resolveRootDir(clientTree, clientDirField, true);
        if (rootDir == null)
            return;
        // this.rootDir is the opened root, while the local rootDir is the current selection to
        // restore.
        setClientTreeRoot(this.rootDir, rootDir);
        clientDirField.requestFocus();
    }

    private void createClientFolder()
    {
        // Sends opcode 11 with the selected local directory path.
        String rootDir = resolveRootDir(clientTree, clientDirField, true);
        if (rootDir == null)
            return;
        sendCommand(11, rootDir);
    }

    private void renameClientFile()
    {
        // Sends opcode 12 with the selected local directory and the single selected name.
        String rootDir = resolveRootDir(clientTree, clientDirField, true);
        if (rootDir == null)
            return;
        String selFile = selectedFileName(clientTable);
        if (selFile == null)
            return;
        Transaction trans = new Transaction();
        trans.appendByte(12);
        trans.appendString(rootDir);
        trans.appendString(selFile);
        sendTransaction(trans);
    }

    private void deleteClientFiles()
    {
        // Sends opcode 13 with the local directory, the local separator and entries for each
        // selected name, without CRCs.
        String rootDir = resolveRootDir(clientTree, clientDirField, true);
        if (rootDir == null)
            return;
        String[] selFiles = selectedFileNames(clientTable);
        if (selFiles == null)
            return;
        Transaction trans = new Transaction();
        trans.appendByte(13);
        trans.appendString(rootDir);
        trans.appendString(File.separator);
        writeFileEntries(trans, rootDir, selFiles, false);
        sendTransaction(trans);
    }

    private void transferToServer(boolean sync)
    {
        // Both trees need a selected directory. The payload is opcode 9, or 21 for sync, then the
        // local directory, the local separator and an entry per selected file, with a CRC for each
        // file when syncing.
        String serverRoot = resolveRootDir(serverTree, serverDirField, true);
        if (serverRoot == null)
            return;
        String rootDir = resolveRootDir(clientTree, clientDirField, true);
        if (rootDir == null)
            return;
        String[] selFiles = selectedFileNames(clientTable);
        if (selFiles == null)
            return;
        Transaction trans = new Transaction();
        trans.appendByte(sync ? 21 : 9);
        trans.appendString(rootDir);
        trans.appendString(File.separator);
        writeFileEntries(trans, rootDir, selFiles, sync);
        sendTransaction(trans);
    }

    @Override
    public void run()
    {
        // Any exception from a handler is shown as an error naming the command, and the panel is
        // unlocked so it does not stay locked.
        try
        {
            // Server
            if (command.equals("OPEN"))
                openServerDirectory();
            else if (command.equals("SELECT"))
                selectServerRoot();
            else if (command.equals("LEVELUP"))
                levelUpServer();
            else if (command.equals("REFRESH"))
                refreshServer();
            else if (command.equals("CREATE"))
                createServerDirectory();
            else if (command.equals("RENAME"))
                renameServerFile();
            else if (command.equals("DELETE"))
                deleteServerFiles();
            else if (command.equals("TOCLIENT"))
                transferToClient(false);
            else if (command.equals("STOCLIENT"))
                transferToClient(true);
            else if (command.equals("SELECTA"))
                serverTable.addRowSelectionInterval(0, serverTable.getRowCount() - 1);
            else if (command.equals("DELSELA"))
                serverTable.clearSelection();
            // Client
            else if (command.equals("OPEN2"))
                openClientRoot();
            else if (command.equals("LEVELUP2"))
                levelUpClient();
            else if (command.equals("REFRESH2"))
                refreshClient();
            else if (command.equals("CREATE2"))
                createClientFolder();
            else if (command.equals("RENAME2"))
                renameClientFile();
            else if (command.equals("DELETE2"))
                deleteClientFiles();
            else if (command.equals("TOSERVER"))
                transferToServer(false);
            else if (command.equals("STOSERVER"))
                transferToServer(true);
            else if (command.equals("SELECTA2"))
                clientTable.addRowSelectionInterval(0, clientTable.getRowCount() - 1);
            else if (command.equals("DELSELA2"))
                clientTable.clearSelection();
            else if (command.equals("UI"))
            {
                // Removes F2 again after a look-and-feel update, matching configureTable.
                serverTable.unregisterKeyboardAction(renameKey);
                clientTable.unregisterKeyboardAction(renameKey);
            }
        }
        catch (Throwable t)
        {
            showError("The function " + command + " couldn't be performed: " + t);
            unlockPanel();
        }
    }
    
    /**
     * Icon button that cannot become the default button of its root pane, with a margin of 2 under
     * the Windows XP look and feel and 0 otherwise.
     */
    private static class ToolButton extends JButton
    {
        
        private ToolButton(Icon icon, String name, String toolTip, String command,
            ActionListener listener, boolean isApplet)
        {
            super(icon);
            setDefaultCapable(false);
            int insets = Plaf.isWindowsXPLF() ? 2 : 0;
            setMargin(new Insets(insets, insets, insets, insets));
            setActionCommand(command);
            if (toolTip != null && name != null)
                setToolTipText(isApplet ? toolTip :
                    "<html><b>" + name + "</b><p>" + toolTip);
            addActionListener(listener);

        }
        
    }
    
    /**
     * A context-menu press shows the panel's popup at the pointer. A left double-click on a single
     * folder row appends that folder's name to the directory field's path and selects the matching
     * tree node, which lists it.
     */
    private class TableContextMenuListener extends MouseAdapter
    {
        
        private JMenu popupMenu;
        private JTable table;
        
        private TableContextMenuListener(JTable table, JMenu popupMenu)
        {
            this.table = table;
            this.popupMenu = popupMenu;
            table.addMouseListener(this);
        }

        @Override
        public void mousePressed(MouseEvent ev)
        {
            // Events already consumed by another listener are ignored.
            if (ev.isConsumed())
                return;
            if (Plaf.isContextMenu(ev))
            {
                ev.consume();
                PMenu.showPopupMenu(userWindow2.getPPanel(), popupMenu.getPopupMenu(),
                    ev.getComponent(), ev.getX(), ev.getY());
            }
            else if (ev.getClickCount() == 2 && (ev.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 &&
                table.getSelectedRowCount() == 1)
            {
                int rowIndex = table.getSelectedRow();
                if (rowIndex >= 0)
                {
                    // Is this a folder?
                    TableModel model = table.getModel();
                    if (model.getValueAt(rowIndex, 0) == folderIcon)
                    {
                        // From server or client table?
                        JTree tree;
                        JTextField rootDirField;
                
                        if (table == serverTable)
                        {
                            tree = serverTree;
                            rootDirField = serverDirField;
                        }
                        else
                        {
                            tree = clientTree;
                            rootDirField = clientDirField;
                        }
                        
                        // Refreshes the field from the current selection first, so the appended
                        // name builds on the directory being listed.
                        if (resolveRootDir(tree, rootDirField, false) == null)
                            return;
                        String fullDirName = rootDirField.getText();
                        // A field of "/data" becomes "/data/docs" for a row named "docs".
                        if (!fullDirName.endsWith("/") && !fullDirName.endsWith("\\"))
                            fullDirName += "/";
                        fullDirName += (String)model.getValueAt(rowIndex, 1);
                        selectTreePath(tree, fullDirName);
                    }
                }
            }
        }

    }
    
    /**
     * Keeps a group of buttons and menu items enabled according to the tree selection and the
     * table selection. The state is recomputed on tree selection changes, table selection changes
     * and table model changes, such as a replaced listing.
     */
    private class DependentEnabler implements ListSelectionListener,
        TableModelListener, TreeSelectionListener
    {
        
        private boolean requiresSelection, requiresSingleSelection;
        private JTree tree;
        private JTable table;
        private final Vector<JComponent> dependents = new Vector<JComponent>();
        
        private DependentEnabler(boolean requiresSelection,
            boolean requiresSingleSelection)
        {
            this.requiresSelection = requiresSelection;
            this.requiresSingleSelection = requiresSingleSelection;
        }
        
        private void bindTree(JTree tree)
        {
            this.tree = tree;
            tree.addTreeSelectionListener(this);
            updateEnabled();
        }
        
        private void bindTable(JTable table)
        {
            this.table = table;
            table.getSelectionModel().addListSelectionListener(this);
            table.getModel().addTableModelListener(this);
            updateEnabled();
        }
        
        private void addDependent(JComponent dependent)
        {
            dependents.addElement(dependent);
        }
        
        @Override
        public void valueChanged(ListSelectionEvent event)
        {
            updateEnabled();
        }
        
        @Override
        public void tableChanged(TableModelEvent event)
        {
            updateEnabled();
        }
        
        @Override
        public void valueChanged(TreeSelectionEvent event)
        {
            updateEnabled();
        }
        
        private void updateEnabled()
        {
            // The base condition is a real directory selected in the tree; with no tree bound,
            // everything stays disabled.
            boolean enable = tree == null ? false : getCurrentRootDir(tree) != null;
            if (requiresSelection || requiresSingleSelection)
            {
                int selCount = table == null ? 0 : table.getSelectedRowCount();
                // With two rows selected, a OneSel group turns off; with none selected, a MultiSel
                // group turns off.
                if (requiresSelection && selCount == 0)
                    enable = false;
                else if (requiresSingleSelection && selCount != 1)
                    enable = false;
            }
            // Every dependent gets the same state.
            for (Enumeration<JComponent> en = dependents.elements(); en.hasMoreElements(); )
                en.nextElement().setEnabled(enable);
        }
        
    }
    
    /**
     * Invisible component of fixed size used as a gap in toolbars and above and below the
     * directory fields. Its minimum size equals its preferred size, so layouts do not shrink it.
     */
    private static class Spacer extends JComponent
    {

        private int width, height;
        
        private Spacer(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
        
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(width, height);
        }
        
        @Override
        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }
        
    }

    private static class FileTableModel extends DefaultTableModel
    {
        
        private FileTableModel()
        {
            // The model starts with no rows and four columns, matching columnNames.
            super(0, 4);
        }
        
        @Override
        public String getColumnName(int column)
        {
            return columnNames[column];
        }
        
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // No cell can be edited.
            return false;
        }
        
        @Override
        public Class<?> getColumnClass(int column)
        {
            // The class comes from row 0, so column 0 reports ImageIcon and JTable draws it with
            // its icon renderer instead of as text.
            return getValueAt(0, column).getClass();
        }
        
        @Override
        public synchronized Object getValueAt(int row, int column)
        {
            return super.getValueAt(row, column);
        }

    }
    
    /**
     * Tree that starts with a single FolderNode showing the given text, allows single selection
     * only and selects that node. The listener is added after the initial selection, so the
     * placeholder fires no selection event.
     */
    private static class PlaceholderTree extends JTree
    {
        
        private PlaceholderTree(Font font, String text, TreeSelectionListener
            listener, int treeRowSize)
        {
            setFont(font);
            setRowHeight(treeRowSize);
            FolderNode tempRoot = new FolderNode(text);
            setModel(new DefaultTreeModel(tempRoot));
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            setSelectionPath(new TreePath(tempRoot));
            addTreeSelectionListener(listener);
        }
        
        /**
         * Full override, no expansions
         */
        @Override
        public boolean hasBeenExpanded(TreePath path)
        {
            // Reports every path as already expanded, whatever its expansion history.
            return true;
        }
        
    }
    
    /**
     * Reports itself as never a leaf, so childless directories still show as folders.
     */
    private static class FolderNode extends DefaultMutableTreeNode
    {
        
        private FolderNode(String text)
        {
            super(text);
        }
        
        @Override
        public boolean isLeaf()
        {
            return false;
        }
        
    }

}
