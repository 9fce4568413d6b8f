/*
 * Prints a panel as a scaled wireframe drawing of its controls. collectControls walks the panel's
 * visible controls and builds a tree: one LeafNode per control and, for a tabbed control, a
 * ContainerNode whose children come from the selected tab's panel. printPage then picks one scale
 * factor that fits the window onto the printable area. It draws a title bar and a border, and
 * sends each node to a drawing routine that writes to the PrintSurface. collectControls must run
 * before printPage, because printPage reads page, title and font. The static settings stored by
 * setup are shared by every print; without setup they stay null and defaults apply.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

/**
 * Provides the 'print by component' functionality for a panel.
 */
public class UserExitPrint {

   /** light grey brush for background */
   private static final Color LIGHT_GRAY = new Color(200, 200, 200);

   /** cached light grey color */
   private static final int LIGHT_GRAY_RGB = LIGHT_GRAY.getRGB();

   /** black pen used mainly for drawing outlines of controls */
   private static final Color BLACK = Color.black;

   /** medium grey pen used for drawing outlines of disabled controls */
   private static final Color MEDIUM_GRAY = new Color(160, 160, 160);

   /**
    * Handed to the PrintSurface created in printPage.
    */
   private SessionManager sessionManager;

   /**
    * Root of the node tree, sized to the parent window's bounds. Its children stay in screen
    * coordinates until drawing scales them.
    */
   private ContainerNode page;

   /**
    * The window font shrunk by four points, used for the title bar and for the line height that
    * drives the layout.
    */
   private Font font;

   private PrintSurface printer;

   /**
    * Stays null when the parent window is not a dialog, frame or internal frame; printPage then
    * prints an empty title.
    */
   private String title;

   /**
    * Font height plus 2 in printer metrics. It is the title bar's height, and every top-level node
    * is shifted down by it.
    */
   private int lineHeight;

   /**
    * Page units per screen unit, the smaller of the horizontal and vertical ratios, so the whole
    * window fits.
    */
   private double scale;

   /**
    * Looked up with upper-cased keys, so entries must be stored under upper-case names.
    */
   private static Hashtable<String, String> overrides;

   /**
    * When set, replaces the font name of every node in createFont.
    */
   private static String fontOverride;

   /**
    * When set, replaces the font name of list box headers and cells.
    */
   private static String fontListOverride;

   /**
    * Appended to text that fitText has to shorten. Set only when the setting is exactly one
    * character long.
    */
   private static Character clipChar;

   /**
    * Execute a 'print by component' on this particular panel.
    * @param panel the panel to print
    */
   public static void performPrint(PPanel panel) {
      // A fresh instance per print keeps one print's tree and scale apart from another's. The
      // result of printPage is not used.
      UserExitPrint printer = new UserExitPrint();
      printer.collectControls(panel);
      printer.printPage();
   }

   public static void setup(Hashtable<String, String> overrides) {
      // Stores the table first, because lookupSetting reads it.
      UserExitPrint.overrides = overrides;
      UserExitPrint.fontOverride = lookupSetting("FontOverride");
      UserExitPrint.fontListOverride = lookupSetting("FontListOverride");

      String clipCharString = lookupSetting("ClipChar");
      // A missing or wrong-length ClipChar leaves any earlier clipChar in place rather than
      // clearing it.
      if (clipCharString != null && clipCharString.length() == 1) {
         clipChar = Character.valueOf(clipCharString.charAt(0));
      }

   }

   /**
    * Returns the setting for the key, or null if it is missing or empty.
    */
   private static String lookupSetting(String key) {
      // The key is upper-cased, and an empty value counts as missing; for example, "ClipChar"
      // reads entry "CLIPCHAR".
      String value = overrides.get(key.toUpperCase());
      if (value != null && value.length() == 0) {
         return null;
      }
      return value;
   }

   /**
    * Collect all the controls of the specified panel.
    */
   private void collectControls(PPanel panel) {
      // Kept for printPage, which builds the PrintSurface with it.
      sessionManager = panel.getSessionManager();

      // set up parent window and font
      Component parentWindow = panel.getFrame();

      if (parentWindow instanceof JDialog) {
         title = ((JDialog) parentWindow).getTitle();
      } else if (parentWindow instanceof JFrame) {
         title = ((JFrame) parentWindow).getTitle();
      } else if (parentWindow instanceof JInternalFrame) {
         title = ((JInternalFrame) parentWindow).getTitle();
      }

      // Label fonts print four points smaller; for example, a 12-point window font gives 8-point
      // title text.
      Font panelFont = parentWindow.getFont();
      font = new Font(panelFont.getName(), panelFont.getStyle(), panelFont.getSize() - 4);
      Rectangle parentBounds = parentWindow.getBounds();
      // The page origin is 0,0 and type 0, which matches no PrintNode type; only its width and
      // height are used, as the reference for the scale factor.
      page = new ContainerNode(0, 0, 0, parentBounds.width, parentBounds.height);

      // add each visible control to the page
      int count = panel.getControlCount();
      for (int i = 0; i < count; i++) {
         PControl panelControl = panel.getControl(i);

         // Visibility is checked only for top-level controls. collectTabs passes every control of
         // the selected tab.
         if (panelControl.getComponent().isVisible()) {
            collectControl(page, panelControl);
         }
      }
   }

   /**
    * Maps the control's type code to a node, fills in its text, font and enabled state, and
    * appends it to parent. Codes not listed leave node null, so the control is not printed.
    */
   private void collectControl(ContainerNode parent, PControl panelControl) {
      // create element info object
      Component comp = panelControl.getComponent();
      Rectangle bounds = comp.getBounds();

      // get text from appropriate object, and create a print node
      String text = null;
      LeafNode node = null;

      switch (panelControl.getType()) {
         case 1:
         case 7:
            PJMuLineLabel label = (PJMuLineLabel) comp;
            text = label.getText();
            node = parent.newLeaf(PrintNode.LABEL, bounds);
            float halign = label.getHorizontalAlignment();
            // Maps the label's Swing alignment to the print codes: LEFT (2) gives 1 (left), RIGHT
            // (4) gives 2 (right), and anything else gives 3 (centre).
            node.setAlign(halign == 2f ? 1 : halign == 4f ? 2 : 3);
            // drawMultiLine needs the label itself so it can ask it for its wrapped lines.
            node.setPayload(label);
            break;
         case 2:
            node = parent.newLeaf(PrintNode.EDITOR, bounds);
            text = ((JTextField) comp).getText();
            break;
         case 3:
            node = parent.newLeaf(PrintNode.LIST, bounds);
            node.setPayload(((PJListBox) comp).getListBoxInfo());
            break;
         case 4:
            PJButton button = (PJButton) comp;
            node = parent.newLeaf(PrintNode.BUTTON, bounds);
            text = button.getText2();
            float align = button.getHorizontalAlignment();
            // Buttons map LEFT (2) to left, CENTER (0) to centre, and anything else to right.
            node.setAlign(align == 2f ? 1 : align == 0f ? 3 : 2);
            break;
         case 5:
            node = parent.newLeaf(PrintNode.CHECKBOX, bounds);
            PJCheckBox checkBox = (PJCheckBox) comp;
            text = checkBox.getText();
            // Flags are 1 for selected, 2 for indeterminate and 0 otherwise. drawLeaf only tests
            // for non-zero, so an indeterminate box prints as checked.
            node.setFlags(checkBox.isSelected() ? 1 : (checkBox.isIndeterminate() ? 2 : 0));
            break;
         case 6:
            node = parent.newLeaf(PrintNode.RADIOBUTTON, bounds);
            SelectableRadioButton radio = (SelectableRadioButton) comp;
            text = radio.getText();
            node.setFlags(radio.isSelected() ? 1 : 0);
            break;
         case 8:
            node = parent.newLeaf(PrintNode.LINE, bounds);
            // A group box becomes a LINE node with text, which drawLeaf draws as a labelled frame.
            // Code 10 gives a LINE without text, drawn as a plain outline.
            text = ((PJGroupBox) comp).getText();
            break;
         case 9:
            node = parent.newLeaf(PrintNode.COLORED_BOX, bounds);
            node.setPayload(comp.getBackground());
            break;
         case 10:
            node = parent.newLeaf(PrintNode.LINE, bounds);
            break;
         case 11:
            node = parent.newLeaf(PrintNode.IMAGE, bounds);
            node.setPayload(comp);
            break;
         case 12:
            node = parent.newLeaf(PrintNode.USER_WINDOW, bounds);
            text = "Userwindow";
            break;
         case 13:
            node = parent.newLeaf(PrintNode.PARAGRAPH, bounds);
            // Stores the text area's lines as the payload; the text stays null.
            collectTextLines(parent, node, comp);
            break;
         case 14:
            node = parent.newLeaf(PrintNode.EDITOR, bounds);
            // The combo box prints the current text of its editor field.
            text = ((JTextField) ((PJComboBox) comp).getEditor().getEditorComponent()).getText();
            break;
         case 15:
            node = parent.newLeaf(PrintNode.EDITOR, bounds);
            text = ((PJSpinButton) comp).getText();
            break;
         case 17:
            // The tab control builds and adds its own ContainerNode, so node stays null and the
            // common steps below are skipped.
            collectTabs(parent, panelControl);
            break;
      }

      if (node == null) {
         return;
      }

      // get font from appropriate object and set it
      Font f = comp.getFont();
      if (f != null) {
         node.applyFont(f);
      }
      // Types that set no text (list, colored box, image, paragraph, plain line) store null here;
      // their drawing routines do not read the text, or test it for null.
      node.setText(text);
      // A disabled control is stored as not highlighted, so drawLeaf draws it with the grey pen.
      node.setHighlighted(comp.isEnabled());
      parent.addChild(node);
   }

   private void collectTabs(ContainerNode parent, PControl panelControl) {
      // Takes its bounds from the control's Bounds, whose cx and cy become width and height.
      ContainerNode node = new ContainerNode(PrintNode.CONTAINER, panelControl.bounds);
      JTabbedPane tabs = (JTabbedPane) panelControl.getComponent();
      int tabCount = tabs.getTabCount();
      Vector titles = new Vector(tabCount);

      for (int i = 0; i < tabCount; i++) {
         titles.addElement(tabs.getTitleAt(i));
      }
      node.setPayload(titles);
      // drawContainer uses this index to draw the selected tab raised and open toward the panel
      // below.
      node.setSelectedIndex(tabs.getSelectedIndex());
      node.applyFont(tabs.getFont());

      // now let's get the panel collected
      PPanel panel = ((TabbedNotebookControl) panelControl).getSelectedPanel();
      int controlCount = panel.getControlCount();
      for (int i = 0; i < controlCount; i++) {
         collectControl(node, panel.getControl(i));
      }
      parent.addChild(node);
   }

   /**
    * Splits the text area into its display lines, each without trailing line breaks, and stores
    * them as the node's payload. The parent argument is not used.
    */
   private void collectTextLines(ContainerNode parent, LeafNode node, Component comp) {
      node.applyFont(comp.getFont());
      JTextArea textArea = ((PJMLE) comp).getTextArea();
      String text = textArea.getText();
      int limit = text.length();
      int lineCount = textArea.getLineCount();
      Vector lines = new Vector(lineCount);
      for (int i = 0; i < lineCount; i++) {
         try {
            int start = textArea.getLineStartOffset(i);
            // The end offset includes the line's break characters, and the last line may end past
            // the text, so it is clamped to the text length.
            int end = textArea.getLineEndOffset(i);
            if (start >= end || start < 0) {
               continue; // occasionally have 0 length lines...?
            }

            if (end > limit) {
               end = limit;
            }
            // check last char and take off CR-LF at the end
            char ch = text.charAt(end - 1);
            while (end > start && (ch == '\r' || ch == '\n')) {
               end--;
               if (end > start) {
                  ch = text.charAt(end - 1);
               }
            }
            lines.addElement(text.substring(start, end));
         } catch (BadLocationException e) {
            // lines that cannot be located are skipped
         }
      }
      node.setPayload(lines);
   }

   /**
    * Print the page in a 'what you see is what you get' format. Strategies are: scale page the size of printable area, then
    * fit the printed window frame as closely as possible onto the remaining area.
    */
   private boolean printPage() {
      // Returns false and draws nothing when the printer cannot supply font metrics.
      printer = new PrintSurface(sessionManager, true);

      FontMetrics fm = printer.getFontMetrics(font);

      if (fm == null) {
         printer.close();
         return false;
      }

      // Leaves a 30-unit margin on each side, and reserves one title line of height below the top
      // margin.
      lineHeight = fm.getHeight() + 2;
      int printAreaWidth = printer.getPageWidth() - 60;
      int printAreaHeight = printer.getPageHeight() - 60 - lineHeight;

      // determine the scale factor
      double scaleX = (double) printAreaWidth / page.width;
      double scaleY = (double) printAreaHeight / page.height;
      // For example, an 800x600 window on a 540x700 area gives scaleX 0.675 and scaleY 1.17. The
      // smaller, 0.675, is used, giving a 540x405 drawing.
      scale = scaleX > scaleY ? scaleY : scaleX;

      int scaledWidth = (int) (page.width * scale);
      int scaledHeight = (int) (page.height * scale);

      // draw window title box
      drawRect(31, 31, scaledWidth - 1, lineHeight - 2, true, LIGHT_GRAY_RGB);
      drawLabel(32, 31, scaledWidth - 3, 1, title != null ? title : "", font);

      // draw border around entire window
      fillRect(30, 30, scaledWidth, scaledHeight);

      // for each item in list, draw appropriate image
      Enumeration enumNodes = page.children();
      while (enumNodes.hasMoreElements()) {
         PrintNode node = (PrintNode) enumNodes.nextElement();
         // Converts a top-level node to page coordinates once, in place. Container children are
         // converted inside drawContainer instead.
         node.scaleBounds();
         switch (node.type) {
            case PrintNode.CONTAINER:
               drawContainer((ContainerNode) node);
               break;
            default:
               drawLeaf((LeafNode) node);
               break;
         }
      }

      // test for blank space to the right or to the bottom
      if (scaledWidth < printAreaWidth) {

         // fill to right
         int x = scaledWidth + 1 + 30;
         int y = 30;
         fillBox(x, y, printAreaWidth - x, printAreaHeight - y);
      } else if (scaledHeight < printAreaHeight) {

         // fill to bottom
         int x = 30;
         int y = 31 + scaledHeight;
         fillBox(x, y, printAreaWidth - x, printAreaHeight - y);
      }

      printer.dispose();
      return true;
   }

   /**
    * Draws one leaf by type with the black pen, or with the grey pen while drawing a disabled
    * control, and restores black afterwards.
    */
   private void drawLeaf(LeafNode node) {
      if (!node.highlighted) {
         setPenColor(true);
      }

      switch (node.type) {
         case PrintNode.LABEL:
            drawMultiLine(node);
            break;
         case PrintNode.EDITOR:
            fillRect(node.x, node.y, node.width, node.height);
            // Editor text is inset one unit from the outline's left and top edges.
            drawText(node, 1, 1);
            break;
         case PrintNode.PARAGRAPH:
            drawWrappedText(node);
            break;
         case PrintNode.BUTTON:
            // Three outlines, each shifted by one unit, make the button's border look thick.
            fillRect(node.x - 1, node.y - 1, node.width, node.height);
            fillRect(node.x, node.y, node.width, node.height);
            fillRect(node.x + 1, node.y + 1, node.width, node.height);

            Font bf = node.createFont();
            FontMetrics metrics = printer.getFontMetrics(bf);
            int ascent = metrics.getAscent();
            // Centres the text vertically. drawLabel adds the ascent back, so the baseline lands
            // at y + height/2 + ascent/2; for example, y 100, height 20 and ascent 10 give offsetY
            // 105 and a baseline of 115.
            int offsetY = (node.y - ascent) + node.height / 2 + ascent / 2;
            drawLabel(node.x, offsetY, node.width, node.align, node.text, bf);
            break;
         case PrintNode.RADIOBUTTON:
            boolean isDot = node.flags != 0;
            // The radio mark is an 8-unit circle, filled when selected, with the text 10 units to
            // its right.
            drawSquare(node.x, node.y, 8, isDot);
            drawText(node, 10, 0);
            break;
         case PrintNode.CHECKBOX:
            boolean isChecked = node.flags != 0;
            // The 8-unit check box gets two diagonals forming a cross whenever flags is non-zero.
            fillRect(node.x, node.y, 8, 8);
            if (isChecked) {
               int x = node.x + 8;
               int y = node.y + 8;
               drawHLine(node.x + 1, node.y + 1, x, y);
               drawHLine(node.x + 1, y, x, node.y + 1);
            }
            drawText(node, 10, 0);
            break;
         case PrintNode.LIST:
            drawListBox(node);
            break;
         case PrintNode.COLORED_BOX:
            int rgb = ((Color) node.payload).getRGB();
            drawRect(node.x, node.y, node.width, node.height, true, rgb);
            break;
         case PrintNode.IMAGE:
            JComponent comp = (JComponent) node.payload;
            // The image component paints itself, scaled into the node's box.
            printer.paintComponent(comp, node.x, node.y, node.width, node.height);
            break;

         case PrintNode.USER_WINDOW:
            drawRect(node.x, node.y, node.width, node.height, true, LIGHT_GRAY_RGB);
            drawText(node);
            break;
         case PrintNode.LINE:
            // Without text the line prints as a plain outline; with text it prints as a labelled
            // frame.
            if (node.text == null || node.text.length() <= 0) {
               fillRect(node.x, node.y, node.width, node.height);
               break;
            }
            drawLabeledLine(node);
            break;
      }

      // restore the normal pen after a disabled control
      if (!node.highlighted) {
         setPenColor(false);
      }
   }

   /**
    * Draw text in one line at the predetermined size and location.
    */
   private void drawText(LeafNode node) {
      drawText(node, 0, 0);
   }

   /**
    * Draw text in one line at the predetermined size and location, indented by the given amounts.
    */
   private void drawText(LeafNode node, int leftIndent, int topIndent) {
      // Draws the node's single line of text, cut to the node's width, anchored at its left edge,
      // right edge or centre, with the baseline placed at the font size below the top.
      Font font = node.createFont();
      FontMetrics fm = printer.getFontMetrics(font);
      int alignmentOffset = alignOffset(node.align, node.width);
      String text = fitText(node.text, fm, node.width - leftIndent);
      int x = node.x + alignmentOffset + leftIndent;
      int y = node.y + font.getSize() + topIndent;
      // Passes the alignment as 0, 1 or 2, the print code minus one.
      printer.drawText(x, y, text, font, node.align - 1);
   }

   /**
    * Draws text with its top at y; the ascent is added to get the baseline. The text is cut to
    * width, and nothing is drawn when the font is null.
    */
   private void drawLabel(int x, int y, int width, int align, String text, Font f) {
      if (f == null) {
         return;
      }
      FontMetrics fm = printer.getFontMetrics(f);
      int alignmentOffset = alignOffset(align, width);
      y = y + fm.getAscent();
      text = fitText(text, fm, width);

      // Alignment 0, the list columns' default, prints as left.
      printer.drawText(x + alignmentOffset, y, text, f, Math.max(align - 1, 0));
   }

   /**
    * Draws a label line by line, wrapping it the way the label wraps it on screen. Nodes without a
    * label payload fall back to a single line.
    */
   private void drawMultiLine(LeafNode node) {
      // multiline labels are drawn line by line
      if (!(node.payload instanceof PJMuLineLabel)) {
         drawText(node);
         return;
      }

      // The node's width is converted back to screen units so the label breaks its text where it
      // does on screen; for example, at scale 0.5 a 100-unit node asks for 200-pixel lines.
      String[] lineList = ((PJMuLineLabel) node.payload).getLineStrings(unscale(node.width));
      if (lineList == null || lineList.length == 0) {
         return;
      }
      Font f = node.createFont();
      int lineHeight = printer.getFontMetrics(f).getHeight();
      // Limits the lines to what the box can hold; for example, a height of 26 and a 10-point font
      // allow (26+4)/10 = 3 lines.
      int plannedCount = (node.height + 4) / f.getSize();
      int lineCount = plannedCount < lineList.length ? plannedCount : lineList.length;
      for (int i = 0; i < lineCount; i++) {
         drawLabel(node.x, node.y + lineHeight * i, node.width, node.align, lineList[i], f);
      }
   }

   /**
    * Turns an alignment code into an x offset within the width: 1 gives 0, 2 gives the full width,
    * 3 gives half, and any other code gives 0.
    */
   private int alignOffset(int alignment, int width) {
      switch (alignment) {
         case 1:
            return 0;
         case 2:
            return width;
         case 3:
            return width / 2;
      }
      return 0;
   }

   /**
    * Outlines the list box, then fills its columns left to right, each with an optional underlined
    * header and then rows from the first visible line until the box's bottom.
    */
   private void drawListBox(LeafNode node) {
      // print a simple box and examine the contents of the array
      int x = node.x;
      int maxY = node.y + node.height;
      fillRect(x, node.y, node.width, node.height);

      // for each column vector, draw a line between columns and all the strings in order
      ListBoxInfo listBoxInfo = (ListBoxInfo) node.payload;
      Iterator it = listBoxInfo.columns.iterator();
      while (it.hasNext()) {
         ListBoxInfo.ListBoxInfoColumn column = (ListBoxInfo.ListBoxInfoColumn) it.next();
         int cellWidth = scaleWidth(column.width);
         if (!it.hasNext()) {
            // The last column takes whatever width is left. For example, with x 100, width 300,
            // column widths 200 and 150 and scale 0.5, the first column gets 100 and the last gets
            // 300 - 100 = 200.
            cellWidth = node.width - (x - node.x);
         }
         int y = node.y;

         // draw header cell (if any) and underline
         if (column.header != null) {
            ListBoxInfo.ListBoxInfoCell headerCell = column.header;
            Font headerFont = headerCell.font;
            // The header font is four points smaller, like other print fonts, with the list font
            // override applied when set.
            int fontSize = headerFont.getSize() - 4;
            String fontName = headerFont.getName();
            if (fontListOverride != null) {
               fontName = fontListOverride;
            }
            Font font = new Font(fontName, headerFont.getStyle(), fontSize);
            drawLabel(x, y, cellWidth - 2, headerCell.adjust, headerCell.text, font);
            y += printer.getFontMetrics(font).getHeight();
            // A zero-height outline draws the underline just above the first row.
            drawRect(x, y - 1, cellWidth, 0, false, 1);
         }

         int rowCount = column.cells.size();
         // for each row, if selected, shade background then draw string
         for (int i = listBoxInfo.firstVisibleLine; i < rowCount; i++) {
            ListBoxInfo.ListBoxInfoCell cell = column.cells.get(i);
            Font cellFont = cell.font;
            int fontSize = cellFont.getSize() - 4;
            String name = cellFont.getName();
            if (fontListOverride != null) {
               name = fontListOverride;
            }
            Font font = new Font(name, cellFont.getStyle(), fontSize);
            FontMetrics metrics = printer.getFontMetrics(font);
            // Falls back to the font size as row height when the printer returns no metrics.
            int cellHeight = fontSize;
            if (metrics != null) {
               cellHeight = metrics.getHeight();
            } else {
               System.out.println("ERROR FontMetrics null " + font);
            }

            // Stops this column at the first row that would extend past the box's bottom.
            if (y + cellHeight > maxY) {
               break;
            }

            if (cell.isSelected) {
               drawRect(x + 1, y, cellWidth - 1, cellHeight, true, LIGHT_GRAY_RGB);
            }
            drawLabel(x, y, cellWidth - 2, cell.adjust, cell.text, font);
            y += cellHeight;
         }
         x += cellWidth;
      }
   }

   /**
    * Draws a tab control: the tab strip first, then every child positioned below it, then the
    * frame around the panel.
    */
   private void drawContainer(ContainerNode node) {
      Font font = node.createFont();
      FontMetrics fm = printer.getFontMetrics(font);
      int tabHeight = fm.getHeight();

      int left = node.x;
      int top = node.y;
      int selectedIndex = node.selectedIndex;
      int selectedTabLeft = -1;
      int selectedTabRight = -1;

      Vector titles = (Vector) node.payload;
      int count = titles.size();
      for (int i = 0; i < count; i++) {
         String text = (String) titles.elementAt(i);
         // Each tab is as wide as its title plus 6, and tabs sit edge to edge starting from the
         // container's left.
         int tabWidth = fm.stringWidth(text) + 6;
         drawBoxEdges(left, top, tabWidth, tabHeight + 2, PrintNode.TOP + PrintNode.LEFT + PrintNode.RIGHT);
         if (i == selectedIndex) {
            // A second outline, one unit inside and one unit higher, marks the selected tab. Its
            // extent is recorded so the line below can leave a gap there.
            drawBoxEdges(left + 1, top - 1, tabWidth - 2, tabHeight + 3, PrintNode.TOP + PrintNode.LEFT + PrintNode.RIGHT);
            selectedTabLeft = left;
            selectedTabRight = left + tabWidth;
         }
         drawLabel(left + 2, top + 1, tabWidth, node.align, text, font);
         left += tabWidth;
      }
      int topLineY = top + (tabHeight + 2);

      // draw bottom portion of tabbed rectangle
      int rectHeight = node.height - topLineY + node.y;

      // draw a series of controls
      Enumeration enumNodes = node.children();
      while (enumNodes.hasMoreElements()) {
         PrintNode child = (PrintNode) enumNodes.nextElement();
         // Children hold coordinates relative to the tab panel. They are scaled without a margin,
         // then shifted by the container's page origin and moved below the tab strip.
         child.x = scaleWidth(child.x) + node.x;
         child.y = scaleHeight(child.y) + node.y + tabHeight + 2;
         child.width = scaleWidth(child.width);
         child.height = scaleHeight(child.height);
         if (child.type == PrintNode.CONTAINER) {
            drawContainer((ContainerNode) child);
         } else {
            drawLeaf((LeafNode) child);
         }
      }
      left = node.x;
      int right = left + node.width;
      // The line under the tabs skips the selected tab's span. With no tab selected, both ends are
      // -1 and the two segments together cover the full width.
      drawHLine(left, topLineY, selectedTabLeft, topLineY);
      drawHLine(selectedTabRight, topLineY, right, topLineY);
      drawBoxEdges(node.x, topLineY, node.width, rectHeight, PrintNode.LEFT + PrintNode.RIGHT + PrintNode.BOTTOM);
   }

   /**
    * Draws a group-box frame. The top edge has a 5-unit stub on the left, then the label, then a
    * segment that reaches the right corner.
    */
   private void drawLabeledLine(LeafNode node) {
      // draw a separator line with an associated text label
      int x = node.x;
      int y = node.y;
      int maxX = x + node.width;
      int lineWidth = 5;
      int rightIndent = 5;
      int labelSpace = 5;
      // Room for the label is the width minus the stub, the right indent and 5 units of space on
      // each side of the label, which is width - 20. Boxes 25 units wide or less get no top edge.
      int minimumWidth = node.width - lineWidth - rightIndent - (labelSpace * 2);
      if (minimumWidth > 5) {
         Font font = node.createFont();
         FontMetrics fm = printer.getFontMetrics(font);
         int height = fm.getHeight();

         String text = fitText(node.text, fm, minimumWidth);

         int adjustedWidth = fm.stringWidth(text);
         if (adjustedWidth < minimumWidth) {
            // The unused label room is added to the right indent. For example, width 100 gives
            // room 80; a 50-unit label makes rightIndent 35, so the right segment runs from x+65
            // to x+100.
            rightIndent += (minimumWidth - adjustedWidth);
         }
         // Raising the label by a third of its height places it across the line.
         drawLabel(x + lineWidth + labelSpace, y - height / 3, node.width, 1, node.text, font);
         drawHLine(x, y, x + lineWidth, y);
         drawHLine(maxX, y, maxX - rightIndent, y);
      }
      // draw the sides and the bottom
      drawBoxEdges(x, y, node.width, node.height, PrintNode.LEFT + PrintNode.RIGHT + PrintNode.BOTTOM);
   }

   /**
    * Outlines the paragraph and prints its stored lines, one per text height, breaking any line
    * wider than the box.
    */
   private void drawWrappedText(LeafNode node) {
      fillRect(node.x, node.y, node.width, node.height);
      font = node.createFont();
      FontMetrics fm = printer.getFontMetrics(font);
      int textHeight = fm.getHeight();
      int y = node.y;
      Enumeration enumLines = ((Vector) node.payload).elements();

      while (enumLines.hasMoreElements()) {
         String line = (String) enumLines.nextElement();
         if (fm.stringWidth(line) > node.width) {
            char[] charArray = line.toCharArray();
            int offset = 0;
            int len = charArray.length;
            while (len > 0) {
               // Drops characters from the end until the rest fits, prints that piece, and
               // continues after it. If not even one character fits, the remainder of the line is
               // dropped.
               while (len > 0 && fm.charsWidth(charArray, offset, len) > node.width) {
                  len--;
               }
               if (len > 0) {
                  drawLabel(node.x, y, node.width, 1, new String(charArray, offset, len), font);
                  y += textHeight;
                  offset += len;
                  len = charArray.length - offset;
               }
            }
         } else {
            drawLabel(node.x, y, node.width, 1, line, font);
         }
         y += textHeight;
      }
   }

   /**
    * Equivalent to drawLine with the foreground color set accordingly.
    */
   private void drawHLine(int x1, int y1, int x2, int y2) {
      // Draws a line between any two points, not just horizontal ones; drawBoxEdges uses it for
      // vertical edges too.
      printer.drawLine(x1, y1, x2, y2, 1);
   }

   /**
    * Draws a rectangle with the current pen.
    * @param x     starting point
    * @param y     starting point
    * @param w     width
    * @param h     height
    */
   private void fillRect(int x, int y, int w, int h) {
      // Only the outline is drawn; filled areas go through drawRect with filled set to true.
      drawRect(x, y, w, h, false, 1);
   }

   private void drawRect(int x, int y, int w, int h, boolean filled, int clr) {
      if (filled) {
         printer.fillRect(x, y, w, h, clr);
      } else {
         printer.drawRect(x, y, w, h, clr);
      }
   }

   /**
    * Draws an area without fill color.
    * @param x     starting point
    * @param y     starting point
    * @param w     width
    * @param h     height
    * @param edges a bitwise OR of the desired edge constants
    */
   private void drawBoxEdges(int x, int y, int w, int h, int edges) {
      // The edges are bit flags. For example, TOP+LEFT+RIGHT (7) draws three sides and leaves the
      // bottom open, as the tabs need.
      if ((edges & PrintNode.LEFT) == PrintNode.LEFT) {
         drawHLine(x, y, x, y + h);
      }
      if ((edges & PrintNode.RIGHT) == PrintNode.RIGHT) {
         drawHLine(x + w, y, x + w, y + h);
      }
      if ((edges & PrintNode.TOP) == PrintNode.TOP) {
         drawHLine(x, y, x + w, y);
      }
      if ((edges & PrintNode.BOTTOM) == PrintNode.BOTTOM) {
         drawHLine(x, y + h, x + w, y + h);
      }
   }

   /**
    * Draws the mark of a radio button, filled when selected.
    */
   private void drawSquare(int left, int top, int size, boolean isFilled) {
      // The mark is drawn as a circle even though the method is named drawSquare.
      if (isFilled) {
         printer.fillOval(left, top, size, size, 0);
      } else {
         printer.drawOval(left, top, size, size);
      }
   }

   /**
    * Fills the blank area beside the printed window.
    * @param x     starting point
    * @param y     starting point
    * @param w     width
    * @param h     height
    */
   private void fillBox(int x, int y, int w, int h) {
      // Clears the area so that nothing shows beside the scaled window.
      printer.clearRect(x, y, w, h);
   }

   private void setPenColor(boolean isHighlighted) {
      // true selects medium grey, which drawLeaf uses for disabled controls; false restores black.
      if (isHighlighted) {
         printer.setColor(MEDIUM_GRAY);
      } else {
         printer.setColor(BLACK);
      }
   }

   /**
    * Scales an x coordinate based on the scaling factor.
    */
   private int scaleX(int x) {
      // Adds the 30-unit left margin; for example, x 200 at scale 0.675 gives 165.
      return (int) (x * scale + 30.0);
   }

   private int scaleXWithOffset(int x) {
      // Applied to y coordinates: the margin plus the title bar height. For example, y 100, scale
      // 0.675 and lineHeight 14 give 111.
      return (int) (x * scale + 30.0 + lineHeight);
   }

   /**
    * Scales a width based on the scaling factor.
    */
   private int scaleWidth(int x) {
      // Truncates, so widths can shrink by up to one unit.
      return (int) (x * scale);
   }

   /**
    * Scales a height based on the scaling factor. Can be used for y coordinates.
    */
   private int scaleHeight(int y) {
      return (int) (y * scale);
   }

   /**
    * Scales a distance back to its original dimension. Can be used for x coordinates and widths.
    */
   private int unscale(int x) {
      // for converting printer to screen width
      return (int) (x / scale);
   }

   /**
    * Shortens text until it fits the width, and appends the clip character when it is set. For
    * example, with 6-unit characters, "abcdef" in width 25 cuts to "abcd" (24 units); with a clip
    * character it cuts two more, to "ab" plus that character.
    */
   private String fitText(String text, FontMetrics fm, int width) {
      int len = text.length();
      if (len == 0) {
         return "";
      }

      char[] charArray = text.toCharArray();
      int charsWidth = fm.charsWidth(charArray, 0, len);

      // Text narrower than the width is returned unchanged.
      if (charsWidth < width) {
         return text;
      }
      while (charsWidth > width && len > 0) {
         len--;
         charsWidth = fm.charsWidth(charArray, 0, len);
      }
      // reserve some extra space for the clip character
      if (clipChar != null) {
         len = len - 2;
      }
      if (len <= 0) {
         return "";
      }
      String clippedText = new String(charArray, 0, len);
      if (clipChar != null) {
         clippedText += clipChar.charValue();
      }
      return clippedText;
   }

   /**
    * A drawable control. It keeps the control's screen bounds until they are scaled, plus its
    * text, check state, alignment and font.
    */
   private class LeafNode extends PrintNode {

      private String text;

      /** selection state for radio buttons and check boxes */
      private int flags;

      private LeafNode(int type, Rectangle bounds) {
         super();
         this.type = type;
         this.x = bounds.x;
         this.y = bounds.y;
         this.width = bounds.width;
         this.height = bounds.height;
         text = "";
      }

      private void setText(String s) {
         text = s;
      }

      private void setFlags(int flags) {
         this.flags = flags;
      }

      private void setAlign(int align) {
         this.align = align;
      }
   }

   /**
    * A node with ordered children. It serves as the page root and as each tab control.
    */
   private class ContainerNode extends PrintNode {

      private Vector<PrintNode> children = new Vector<>();

      private ContainerNode(int type, int x, int y, int width, int height) {
         super();
         this.type = type;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
      }

      private ContainerNode(int type, Bounds bounds) {
         super();
         this.type = type;
         this.x = bounds.x;
         this.y = bounds.y;
         this.width = bounds.cx;
         this.height = bounds.cy;
      }

      /**
       * Only creates the leaf; the caller must still call addChild, as collectControl does at its
       * end.
       */
      private LeafNode newLeaf(int type, Rectangle bounds) {
         return new LeafNode(type, bounds);
      }

      private void addChild(PrintNode child) {
         children.addElement(child);
      }

      private Enumeration<PrintNode> children() {
         return children.elements();
      }
   }

   /**
    * Common drawing data for nodes. Its type constants differ from the control type codes handled
    * in collectControl.
    */
   private abstract class PrintNode {

      // printable types
      protected final static int EDITOR = 2;

      protected final static int LABEL = 1;

      protected final static int BUTTON = 3;

      protected final static int CHECKBOX = 4;

      protected final static int RADIOBUTTON = 5;

      static final int PARAGRAPH = 6;

      static final int LIST = 7;

      static final int LINE = 8;

      static final int CONTAINER = 14;

      static final int COLORED_BOX = 9;

      private static final int IMAGE = 10;

      static final int USER_WINDOW = 13;

      // edges of a box
      static final int LEFT = 1;

      static final int RIGHT = 2;

      static final int TOP = 4;

      static final int BOTTOM = 8;

      static final int LEFT_ALIGN = 1;

      /** node type */
      protected int type;

      protected int x;

      protected int y;

      /** the width of the node */
      protected int width;

      /** the height of the node */
      protected int height;

      /** selected tab index for containers */
      protected int selectedIndex;

      /** false when the control is disabled */
      protected boolean highlighted;

      /**
       * Type-specific data: the label, list info, color, component, list of lines or tab titles,
       * depending on type.
       */
      protected Object payload;

      // for recreating the font
      protected String fontName = "SansSerif";

      protected int fontSize = 14;

      protected int fontStyle = Font.PLAIN;

      protected int align = PrintNode.LEFT_ALIGN;

      protected void setSelectedIndex(int index) {
         this.selectedIndex = index;
      }

      protected void setHighlighted(boolean b) {
         highlighted = b;
      }

      protected void setPayload(Object o) {
         this.payload = o;
      }

      /**
       * Fetch font details and store in print line structure.
       * @param f the font object to apply
       */
      protected void applyFont(Font f) {
         fontName = f.getName();
         fontSize = f.getSize();
         fontStyle = f.getStyle();
      }

      /**
       * Reconstruct a font from its properties.
       */
      protected Font createFont() {
         // The override replaces the stored name permanently, and the size is reduced by four; for
         // example, 14 becomes 10.
         if (UserExitPrint.fontOverride != null) {
            fontName = UserExitPrint.fontOverride;
         }
         return new Font(fontName, fontStyle, fontSize - 4);
      }

      /**
       * Must run only once per node, because it overwrites the screen coordinates with page
       * coordinates in place; a second call would scale them again.
       */
      protected void scaleBounds() {
         x = scaleX(x);
         y = scaleXWithOffset(y);
         width = scaleWidth(width);
         height = scaleHeight(height);
      }
   }
}
