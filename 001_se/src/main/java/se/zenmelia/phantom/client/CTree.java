/*
 * Shows a tree described by the server in a scrollable Swing tree and keeps it in step with
 * records read from a Transaction. create reads style bits and three icon sets, builds the widget
 * and scroll pane, then calls applyUpdates. applyUpdates loops over typed records until a zero
 * byte; a record can be a whole node tree, a selection, new icon sets, expansion changes, style
 * flags, or a change to the root's attributes and children. TNode objects parse themselves
 * recursively and register in nodesById, so later records can find them by id. User selection
 * changes set selectionChanged and fire control events, and onEvent then writes the selected node
 * ids back.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.zenmelia.phantom.common.Transaction;

public class CTree extends PControl implements FocusListener, TreeSelectionListener {
    /**
     * Set by user selection changes and by command 6; onEvent writes the selection only while this
     * is true and then clears it, and update2 clears it after a server update.
     */
    private boolean selectionChanged;
    private TreeScrollPane scrollPane;
    private TreeWidget tree;
    private ImageIcon[] rootIcons;
    private ImageIcon[] branchIcons;
    private ImageIcon[] leafIcons;
    private TNode rootNode;
    private DefaultTreeModel treeModel;
    /**
     * Filled as nodes are parsed, so that selection and expansion records can look nodes up by id;
     * the root is added by applyUpdates, children by TNode.
     */
    private final HashMap<Integer,TNode> nodesById=new HashMap<Integer,TNode> ();
    /**
     * Guards color forwarding in TreeScrollPane until create has configured the tree; it is set
     * just before initComponent, so colors applied from there on reach the tree and its renderer.
     */
    private boolean initialized;
    /**
     * True while update2 applies server records, so valueChanged ignores the selection events that
     * the update itself causes.
     */
    private boolean applyingServerUpdate;
    /**
     * Starts with a model whose root is null; applyUpdates installs the real model when a type 1
     * record arrives.
     */
    private static class TreeWidget extends JTree {
        private TreeWidget() {
            super(new DefaultTreeModel (null));        
        }
    }

    /**
     * Draws each node with its own text, icon and tooltip, and falls back to the scroll pane's
     * tooltip when the node has none.
     */
    public static class Renderer extends DefaultTreeCellRenderer {
        private final JScrollPane scrollPane;
        public Renderer(JScrollPane scrollPane) {
            this.scrollPane=scrollPane;
        }
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets colors, selection state and a default icon first; the
            // values below then override text and icon.
            super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
            String tooltip=null;
            String text=null;
            ImageIcon icon=null;
            if (value instanceof TNode) {
                TNode n=(TNode)value;
                tooltip=n.tooltip;
                icon=n.getIcon(expanded);
                text=n.text;
            }
            setFont(tree.getFont());
            setText(text);
            // When the node yields no icon, the default icon chosen by the superclass call stays
            // in place.
            if (icon!=null) {
                setIcon(icon);
            }
            // Empty tooltips were stored as null by TNode, so those nodes also take the scroll
            // pane's tooltip.
            if (tooltip==null) {
                tooltip=scrollPane.getToolTipText();
            }
            setToolTipText(tooltip);
            return this;
        }
    }
    
    /**
     * Forwards color and font to the tree, so styling applied to the control's outer component
     * reaches the tree; the getters report the tree's values.
     */
    private class TreeScrollPane extends JScrollPane {
        private TreeScrollPane(TreeWidget tree) {
            super(tree);
            getHorizontalScrollBar().setUnitIncrement(16);
            getVerticalScrollBar().setUnitIncrement(16);
            // Lets the pane process mouse and motion events even when no listener is registered on
            // it.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }
        @Override
        public void setForeground(Color fg) {
            if (initialized) {
                tree.setForeground(fg);
                TreeCellRenderer ren=tree.getCellRenderer();
                // The renderer keeps its own color for unselected rows, so it must be updated too
                // or those rows keep the old color.
                if (ren instanceof DefaultTreeCellRenderer) {
                    ((DefaultTreeCellRenderer)ren).setTextNonSelectionColor(fg);
                }
            }
        }
        @Override
        public void setBackground(Color bg) {
            if (initialized) {
                tree.setBackground(bg);
                TreeCellRenderer ren=tree.getCellRenderer();
                if (ren instanceof DefaultTreeCellRenderer) {
                    ((DefaultTreeCellRenderer)ren).setBackgroundNonSelectionColor(bg);
                }
            }
        }
        @Override
        public void setFont(Font f) {
            tree.setFont(f);
        }
        @Override
        public Color getForeground() {
            return tree.getForeground();
        }
        @Override
        public Color getBackground() {
            return tree.getBackground();
        }
        @Override
        public Font getFont() {
            return tree.getFont();
        }
    }
    
    /**
     * A node whose id, text, tooltip and optional icon pair come from the stream; owner gives
     * access to the tree widget, icon sets and id map.
     */
    public static class TNode extends DefaultMutableTreeNode {
        private String tooltip;
        private String text;
        private ImageIcon[] icons;
        private final int nodeId;
        private final CTree owner;

        /**
         * Reads id, text, tooltip, icon spec and child count, then builds each child recursively,
         * so the stream lists a node's own fields before its subtree. Children are registered in
         * owner.nodesById here; the caller registers this node itself.
         */
        private TNode(CTree owner,TNode parent,Transaction transaction) {
            this.owner=owner;
            nodeId=transaction.readUnsigned();
            text=transaction.readString();
            tooltip=transaction.readString();
            if (tooltip!=null && tooltip.length()==0) {
                tooltip=null;
            }
            icons=owner.readIcons(transaction);
            int n=transaction.readUnsigned();
            while (n-->0) {
                TNode child=new TNode(owner,this,transaction);
                add(child);
                owner.nodesById.put(child.nodeId,child);
            }
        }
        /**
         * Builds a node with id 0 and no owner or icons, so getIcon returns null for it and the
         * renderer keeps its default icon.
         */
        public TNode(String text) {
            this.nodeId=0;
            owner=null;
            this.text=text;
        }
        private DefaultTreeModel getTreeModel() {
            DefaultTreeModel ret=(DefaultTreeModel)owner.tree.getModel();
            return ret;
        }
        /**
         * type is a bit mask: 0x02 rereads text, tooltip and icons and tells the model; 0x04
         * replaces the child list; 0x08 applies changes to named children only when 0x04 is clear.
         * For example 0x0A updates the attributes and then single children.
         */
        private void applyChange(int type,Transaction transaction) {
            // attributes changed
            if ((type&0x02)!=0) {
                text=transaction.readString();
                tooltip=transaction.readString();
                icons=owner.readIcons(transaction);
                ((DefaultTreeModel)owner.tree.getModel()).nodeChanged(this);
            }
            // full child list, or changes to single children
            if ((type&0x04)!=0) {
                applyChildren(transaction);
            } else if ((type&0x08)!=0) {
                applyChildChanges(transaction);
            }
        }
        /**
         * Each entry starts with a byte: 1 means a new child, parsed in full and appended; any
         * other value is a change mask for an existing child whose id follows. Children named
         * nowhere in the list are removed afterwards. With children 5, 6, 7 and a list naming 6 as
         * changed and 9 as new, the result is 6, 9.
         */
        private void applyChildren(Transaction transaction) {
            HashMap<Integer,TNode> nodes=new HashMap<Integer,TNode>(getChildCount());
            // children stays null on a node that never had a child.
            if (children!=null) {
                for (Object n:children) {
                    TNode node=(TNode)n;
                    nodes.put(node.nodeId,node);
                }
            }
            int n=transaction.readUnsigned();
            while (--n>=0) {
                int type=transaction.readByte();
                if (type==1) {
                    TNode child=new TNode(owner,this,transaction);
                    add(child);
                    owner.nodesById.put(child.nodeId,child);
                    // The model must hear of each insertion with the child's index, or the view
                    // does not show it.
                    getTreeModel().nodesWereInserted(this,new int[]{children.indexOf(child)});
                } else {
                    int nodeId=transaction.readUnsigned();
                    // Taking the child out of the map marks it as kept, so the removal loop below
                    // skips it.
                    TNode child=nodes.remove(nodeId);
                    child.applyChange(type,transaction);
                }
            }
            // children not mentioned in the update are removed
            for (Integer id:nodes.keySet()) {
                TNode child=nodes.get(id);
                // The index is taken before removal, since nodesWereRemoved needs the child's
                // former position.
                int index=children.indexOf(child);
                remove(child);
                getTreeModel().nodesWereRemoved(this,new int[]{index},new Object[]{child});
            }
        }
        @SuppressWarnings("unchecked")
        private TNode findChild(int id) {
            for (Object c:children) {
                TNode child=(TNode)c;
                if (child.nodeId==id) {
                    return child;
                }
            }
            return null;
        }
        /**
         * Each entry is a change mask byte and a child id; this list adds or removes no direct
         * child.
         */
        private void applyChildChanges(Transaction transaction) {
            int n=transaction.readUnsigned();
            while (--n>=0) {
                int type=transaction.readByte();
                int nodeId=transaction.readUnsigned();
                findChild(nodeId).applyChange(type,transaction);
            }
        }
        /**
         * The node's own pair wins, index 0 collapsed and 1 expanded; otherwise the owner's set
         * for its kind is used. The leaf check comes first, so a root without children takes the
         * leaf icon, and leaves always use slot 0.
         */
        private ImageIcon getIcon(boolean expanded) {
            ImageIcon icon;
            if (icons!=null) {
                icon=icons[expanded?1:0];
            } else if (owner==null) {
                icon=null;
            } else if (isLeaf()) {
                icon=owner.leafIcons!=null?owner.leafIcons[0]:null;
            } else if (isRoot()) {
                icon=owner.rootIcons!=null?owner.rootIcons[expanded?1:0]:null;
            } else {
                icon=owner.branchIcons!=null?owner.branchIcons[expanded?1:0]:null;
            }
            return icon;
        }
        /**
         * Writes the subtree depth first, each node's text preceded by one tab per level; a child
         * of the root gets one tab, a grandchild two.
         */
        private void appendText(StringBuilder sb,int level) {
            int n=level;
            while (--n>=0) {
                sb.append('\t');
            }
            sb.append(text);
            if (children!=null) {
                for (Object child:children) {
                    ((TNode)child).appendText(sb,level+1);
                }
            }
        }
        /**
         * Descendants are expanded before this node, so the whole subtree ends up open.
         */
        private void expandAll() {
            if (children!=null) {
                for (Object child:children) {
                    ((TNode)child).expandAll();
                }
            }
            owner.tree.expandPath(getTreePath());
        }
        /**
         * Descendants are collapsed before this node, so they stay collapsed when this node is
         * opened again.
         */
        private void collapseAll() {
            if (children!=null) {
                for (Object child:children) {
                    ((TNode)child).collapseAll();
                }
            }
            owner.tree.collapsePath(getTreePath());
        }
        private TreePath getTreePath() {
            TreePath ret=new TreePath(getPath());
            return ret;
        }
    }

    @Override
    void create(PPanel panel,int index,Container parentContainer,
                Transaction transaction,int ctlType) {
        super.create(panel,index,parentContainer,transaction,ctlType);
        setMarkingAllowed(false);
        // Bits: 0x03 selection mode, 0x04 border, 0x08 vertical bar always, 0x10 horizontal bar
        // always, 0x20 root visible, 0x40 root handles, 0x80 double click toggles.
        int pattribs=transaction.readLong();
        // Icon sets come in the order root, branch, leaf; each may be null.
        rootIcons=readIcons(transaction);
        branchIcons=readIcons(transaction);
        leafIcons=readIcons(transaction);
        tree=new TreeWidget();
        tree.setExpandsSelectedPaths(true);
        // A count of 0 means clicks never toggle a node; 2 lets a double click expand or collapse
        // it.
        tree.setToggleClickCount((pattribs&0x80)!=0?2:0);
        int mode;
        // For example 0x61 gives contiguous selection with the root visible and root handles
        // shown; a value of 3 in the low bits falls back to single selection.
        if ((pattribs&3)==1) {
            mode=TreeSelectionModel.CONTIGUOUS_TREE_SELECTION;
        } else if ((pattribs&3)==2) {
            mode=TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
        } else {
            mode=TreeSelectionModel.SINGLE_TREE_SELECTION;
        }
        tree.getSelectionModel().setSelectionMode(mode);
        tree.setRootVisible((pattribs&0x20)!=0);
        tree.setShowsRootHandles((pattribs&0x40)!=0);
        scrollPane=new TreeScrollPane(tree);
        scrollPane.setHorizontalScrollBarPolicy((pattribs&0x10)==0?
                                                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED:
                                                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy((pattribs&0x08)==0?
                                              JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED:
                                              JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            Renderer ren=new Renderer(scrollPane);
        tree.setCellRenderer(ren);
        tree.setEditable(false);
        tree.addMouseListener(clickListener);
        tree.addFocusListener(this);
        // The initial records are applied before the selection listener is added, so the initial
        // selection sends no event.
        applyUpdates(transaction);
        tree.addTreeSelectionListener(this);
        ToolTipManager.sharedInstance().registerComponent(tree);
        if ((pattribs&0x04)==0) {
            PJEntryField.removeBorder(scrollPane);
        } else {
            if (Plaf.isWin7==true && Plaf.isWindowsXPLF()==true) {
                scrollPane.setBorder(new EtchedBorder(ColorMapper.createColor(31),
                                                      ColorMapper.createColor(32)));
            }
        }
        // A row height of 0 lets each row take its renderer's preferred height.
        tree.setRowHeight(0);
        initialized=true;
        initComponent(scrollPane);
        adjustForNimbus();
    }
    /**
     * Reads records until a zero type byte. Types 1 and 16 to 19 are handled here; any other type
     * is a change mask for the root and needs a root from an earlier type 1 record.
     */
    private void applyUpdates(Transaction transaction) {
        while (true) {
            int upType=transaction.readByte();
            if (upType==0) {
                break ;
            } else if (upType==1) {
                // new set of items
                rootNode=new TNode(this,null,transaction);
                nodesById.put(rootNode.nodeId,rootNode);
                treeModel=new DefaultTreeModel (rootNode);
                tree.setModel(treeModel);
                // A fresh selection model drops the old selection. The configured selection mode
                // is carried over.
                DefaultTreeSelectionModel selModel=new DefaultTreeSelectionModel ();
                // Type 1 records also start a fresh selection model, so the selection mode must be
                // copied over by hand.
                selModel.setSelectionMode(tree.getSelectionModel().getSelectionMode());
                tree.setSelectionModel(selModel);
            } else if (upType==16) {
                // selection
                int scnt=transaction.readUnsigned();
                TreePath[] paths=new TreePath[scnt];
                for (int i=0;i<scnt;++i) {
                    int nodeId=transaction.readUnsigned();
                    TreePath path=nodesById.get(nodeId).getTreePath();
                    paths[i]=path;
                }
                tree.setSelectionPaths(paths);
            } else if (upType==17) {
                rootIcons=readIcons(transaction);
                branchIcons=readIcons(transaction);
                leafIcons=readIcons(transaction);
            } else if (upType==18) {
                applyExpansionChanges(transaction);
            } else if (upType==19) {
                applyStyleFlags(transaction.readUnsigned());
            } else {
                // skip the node id, the change applies to the root
                transaction.readUnsigned();
                rootNode.applyChange(upType,transaction);
            }
        }
    }

    /**
     * Uses the same bits as create for click count, selection mode, root visibility and root
     * handles; the border and scroll bar bits are not applied here.
     */
    private void applyStyleFlags(int pattribs) {
        tree.setToggleClickCount((pattribs&0x80)!=0?2:0);
        int mode;
        if ((pattribs&3)==1) {
            mode=TreeSelectionModel.CONTIGUOUS_TREE_SELECTION;
        } else if ((pattribs&3)==2) {
            mode=TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
        } else {
            mode=TreeSelectionModel.SINGLE_TREE_SELECTION;
        }
        tree.getSelectionModel().setSelectionMode(mode);
        tree.setRootVisible((pattribs&0x20)!=0);
        tree.setShowsRootHandles((pattribs&0x40)!=0);
        tree.repaint();
    }

    /**
     * Reads pairs of action byte and node id until a zero byte: 1 collapses, 2 collapses the
     * subtree, 3 expands, 4 expands the subtree. Other actions are read with their id and ignored.
     */
    private void applyExpansionChanges(Transaction transaction) {
        while (true) {
            int type=transaction.readByte();
            if (type==0) {
                break ;
            }
            int nodeId=transaction.readUnsigned();
            TNode node=nodesById.get(nodeId);
            switch (type) {
                case 1:
                    tree.collapsePath(node.getTreePath());
                    break ;
                case 2:
                    node.collapseAll();
                    break ;
                case 3:
                    tree.expandPath(node.getTreePath());
                    break ;
                case 4:
                    node.expandAll();
                    break ;
            }
        }
    }

    /**
     * Returns null for an empty string. A single name fills both slots, so the collapsed and
     * expanded icons match; "x\ty" gives x for collapsed and y for expanded.
     */
    private ImageIcon[] readIcons(Transaction transaction) {
        ImageIcon[] ret=null;
        String icons=transaction.readString();
        if (icons.isEmpty()==false) {
            // one icon, or normal and expanded icons separated by a tab
            ret=new ImageIcon[2];
            int pos=icons.indexOf('\t');
            ImageManager imgMgr=getPhantomApplet().getImageManager();
            if (pos<0) {
                ret[0]=ret[1]=imgMgr.getImage(icons,true);
            } else {
                ret[0]=imgMgr.getImage(icons.substring(0,pos),true);
                ret[1]=imgMgr.getImage(icons.substring(pos+1),true);
            }
        }
        return ret;
    }

    /**
     * Only double clicks send a control event, marked to be forced and run later; single clicks
     * send nothing here.
     */
    private final MouseAdapter clickListener=new MouseAdapter () {
        
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount()==2) {
                AEvent evt=AEvent.createControlEvent(CTree.this,16,5);
                evt.forceSend=true;
                evt.doRunLater=true;
                evt.issueEvent();
            }
        }
    };
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        if (applyingServerUpdate==false) {
            selectionChanged=true;
            AEvent.sendControlEvent(this,32,6);
        }
    }
    @Override
    void update2(Transaction transaction) {
        updateFromTransaction(transaction);
        applyingServerUpdate=true;
        applyUpdates(transaction);
        // Clearing here keeps a selection that the server has just set from being reported back on
        // the next event.
        selectionChanged=false;
        applyingServerUpdate=false;
    }
    @Override
    boolean isKeyConsumed(KeyEvent evt) {
        tree.requestFocus();
        return true;
    }
    @Override
    void onEvent(Transaction transaction,AEvent evt) {
        // Writes the control index, then the count and ids of the selected nodes, or a count of 0
        // when nothing is selected.
        if (selectionChanged!=false) {
            transaction.appendShort(getIndex());
            TreePath[] paths=tree.getSelectionPaths();
            if (paths!=null) {
                transaction.appendUnsigned(paths.length);
                for (TreePath path:paths) {
                    transaction.appendUnsigned(((TNode)path.getLastPathComponent()).nodeId);
                }
            } else {
                transaction.appendUnsigned(0);
            }
            selectionChanged=false;
        }
    }
    @Override
    boolean hasInternalFlag(int flag) {
        return flag==8||super.hasInternalFlag(flag);
    }
    @Override
    public void notifyUserEvent(int commandId) {
        // Command 4 mirrors the double click event, 5 sends it without the forced flags, and 6
        // acts like a user selection change so onEvent reports the selection; other ids are
        // ignored.
        switch (commandId) {
            case 4: {
                AEvent evt=AEvent.createControlEvent(this,8,4);
                evt.forceSend=true;
                evt.doRunLater=true;
                evt.issueEvent();
                break ;
            }
            case 5: {
                AEvent.sendControlEvent(this,16,5);
                break ;
            }
            case 6: {
                selectionChanged=true;
                AEvent.sendControlEvent(this,32,6);
                break ;
            }
        }
    }
    @Override
    public void focusLost(FocusEvent e) {
        AEvent.sendControlEvent(this,4,3);
    }
    @Override
    public void focusGained(FocusEvent e) {
        AEvent.sendControlEvent(this,2,2);
    }
    @Override
    public String getText(Rectangle marked) {
        StringBuilder sb=new StringBuilder () ;
        if (rootNode!=null) {
            rootNode.appendText(sb,0);
        }
        return sb.toString();
    }
}
