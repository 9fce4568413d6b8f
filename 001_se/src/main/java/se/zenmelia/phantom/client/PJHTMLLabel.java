/*
 * Shows read-only HTML in a JEditorPane that sits inside a layout-less panel. The pane's editor
 * kit is built from the label's font, colors and text style, so changing any of those replaces the
 * whole pane. doLayout places the pane at the top, center or bottom of the panel according to its
 * preferred height. Hyperlink events go to the listener given at construction.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkListener;

/**
 * Swing-based PHTMLLabel component implementation using JEditorPane internally.
 */
public class PJHTMLLabel extends JPanel
    {

    private JEditorPane editorPane;
    private final int verticalAlign;
    private String html;
    private final HyperlinkListener linkListener;
    private final IImageManager imageManager;
    // style/state
    private int textStyle;
    private Font labelFont;
    // optional colors
    private Color labelForeground;
    private Color labelBackground;

    public PJHTMLLabel(HyperlinkListener linkListener, IImageManager imageManager, String initialText, int textStyle,
        int verticalAlign, Font labelFont, Color labelForeground, Color labelBackground)
        {
        // With a null layout, doLayout places the single editor pane by hand.
        super(null);
        this.linkListener = linkListener;
        this.imageManager = imageManager;
        html = initialText;
        this.textStyle = textStyle;
        this.verticalAlign = verticalAlign;
        this.labelFont = labelFont;
        this.labelForeground = labelForeground;
        this.labelBackground = labelBackground;
        buildEditor();
        }

    /**
     * Each call makes a new pane whose StyledHtmlKit takes the current font, colors and style. The
     * stored html is reloaded with an "<html>" prefix, so content survives a rebuild.
     */
    private void buildEditor()
        {
        editorPane = new JEditorPane();
        editorPane.setFont(labelFont);
        editorPane.setEditorKit(new StyledHtmlKit(imageManager, labelFont, labelForeground, labelBackground, textStyle));
        editorPane.setEditable(false);
        editorPane.setOpaque(false);
        editorPane.setMargin(new Insets(0, 0, 0, 0));
        editorPane.setBorder(null);
        editorPane.setText("<html>" + html);
        if(linkListener != null)
            editorPane.addHyperlinkListener(linkListener);
        add(editorPane);
        }

    @Override
    public void doLayout()
        {
        Dimension ps = editorPane.getPreferredSize();
        int y = 0, h = getHeight();
        // Centering 40 pixels of content in 100 gives y 30 and height 40. Bottom only moves y down
        // by the gap. Any other value keeps the pane at the top with the full height.
        switch (verticalAlign)
            {
            case 0: // center
                if(ps.height < h)
                    {
                    y = (h - ps.height) / 2;
                    h = ps.height;
                    }
                break;
            case 3: // bottom
                if(ps.height < h)
                    y = h - ps.height;
                break;
            }
        editorPane.setBounds(0, y, getWidth(), h);
        }

    void setHtml(String htmlText)
        {
        // Kept so that a rebuild after a color or font change shows the same text.
        html = htmlText;
        editorPane.setText("<html>" + htmlText);
        }

    String getHtml()
        {
        return html;
        }

    /**
     * Override to recreate editor with new properties.
     */
    @Override
    public void setForeground(Color fg)
        {
        // The old pane is removed before the rebuild so the panel keeps a single child. doLayout
        // is called directly so the new pane gets bounds.
        labelForeground = fg;
        if(editorPane != null)
            remove(editorPane);
        super.setForeground(fg);
        buildEditor();
        doLayout();
        }

    @Override
    public void setBackground(Color bg)
        {
        // The same rebuild as setForeground, driven by the background color.
        labelBackground = bg;
        if(editorPane != null)
            remove(editorPane);
        super.setBackground(bg);
        buildEditor();
        doLayout();
        }

    @Override
    public void setFont(Font font)
        {
        // The same rebuild, driven by the font; the new kit takes the font.
        labelFont = font;
        if(editorPane != null)
            remove(editorPane);
        super.setFont(font);
        buildEditor();
        doLayout();
        }

    }
