/*
 * HTML editor kit that renders documents in a chosen font, text colour, background colour and
 * alignment, and draws images through an image manager. getStyleSheet builds one base sheet shared
 * by all instances, and createDefaultDocument layers a per-document sheet on top of it with
 * alignment, background and body font rules. getViewFactory swaps each image view for a
 * ManagedImageView.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.StyleSheet;

class StyledHtmlKit extends HTMLEditorKit {

    /**
     * Built lazily on the first getStyleSheet call: it holds the margin reset, with the standard
     * HTMLEditorKit sheet linked in.
     */
    private static StyleSheet baseStyleSheet;
    private final IImageManager imageManager;
    private final Font font;
    private final Color textColor;
    private final Color backgroundColor;
    private final int alignment;

    StyledHtmlKit(final IImageManager imageManager, final Font font, final Color textColor,
            final Color backgroundColor, final int alignment) {
        this.imageManager = imageManager;
        this.font = font;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.alignment = alignment;
    }

    @Override
    public StyleSheet getStyleSheet() {
        // Locking on the class stops two kits from both seeing null and building separate shared
        // sheets.
        synchronized (StyledHtmlKit.class) {
            if (baseStyleSheet == null) {
                baseStyleSheet = new StyleSheet();
                final StringReader reader = new StringReader(
                        // Remove the default margins of <p> and <body>
                        "p{margin:0}body{margin:0}");
                // If parsing these fixed rules throws, the error is swallowed and the sheet is
                // kept without the margin reset.
                try {
                    baseStyleSheet.loadRules(reader, null);
                } catch (Throwable ignore) {
                }
                baseStyleSheet.addStyleSheet(super.getStyleSheet());
            }
        }
        return baseStyleSheet;
    }

    @Override
    public ViewFactory getViewFactory() {
        // Each call returns a new factory that delegates to HTMLFactory and replaces only
        // ImageView results, so images load through imageManager while other elements keep their
        // standard views.
        return new HTMLFactory() {
            @Override
            public View create(final Element element) {
                View view = super.create(element);
                if (view instanceof ImageView) {
                    view = new ManagedImageView(imageManager, element);
                }
                return view;
            }
        };
    }

    @SuppressWarnings("resource")
    @Override
    public Document createDefaultDocument() {
        // A fresh sheet per document links the shared base, so rules added below stay local to
        // this document and leave baseStyleSheet unchanged.
        final StyleSheet sheet = new StyleSheet();
        sheet.addStyleSheet(getStyleSheet());

        String alignValue = null;
        // Only codes 0 and 4 produce an alignment; any other value adds no rule. For example,
        // alignment 4 loads p{text-align:right}body{text-align:right}.
        switch (alignment) {
            case 0: // center
                alignValue = "center";
                break;
            case 4: // right
                alignValue = "right";
                break;
        }

        if (alignValue != null) {
            try {
                sheet.loadRules(new StringReader("p{text-align:" + alignValue + "}body{text-align:" + alignValue + '}'),
                        null);
            } catch (IOException ignore) {
            }
        }
        final HTMLDocument doc = new HTMLDocument(sheet);
        // A non-negative priority makes the document load asynchronously, and MAX_VALUE gives it
        // the highest priority; unknown tags are dropped rather than kept when parsing.
        doc.setAsynchronousLoadPriority(Integer.MAX_VALUE);
        doc.setPreservesUnknownTags(false);
        final StyleSheet styleSheet = doc.getStyleSheet();
        if (backgroundColor != null) {
            final StringBuilder builder = new StringBuilder("body{");
            builder.append("background-color:#");
            int color;
            // Each channel is padded to two hex digits, so Color(10, 200, 5) becomes #0ac805.
            if ((color = backgroundColor.getRed()) < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(color));
            if ((color = backgroundColor.getGreen()) < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(color));
            if ((color = backgroundColor.getBlue()) < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(color)).append(";}");
            styleSheet.addRule(builder.toString());
        }
        // The font and text-colour rule comes after the background rule; with a null font and a
        // null colour it is just body{}.
        styleSheet.addRule(buildBodyRule(font, textColor));
        return doc;
    }

    /** Build body rule. */
    private static String buildBodyRule(final Font font, final Color color) {
        final StringBuilder builder = new StringBuilder("body{");
        if (font != null) {
            // The size is written in points from Font.getSize, so a bold 12-point Dialog font
            // gives font-family:'Dialog';font-size:12pt;font-weight:700;
            builder.append("font-family:'").append(font.getFamily()).append("';font-size:").append(font.getSize())
                    .append("pt;");
            if (font.isBold()) {
                builder.append("font-weight:700;");
            }
            if (font.isItalic()) {
                builder.append("font-style:italic;");
            }
        }
        if (color != null) {
            builder.append("color:#");
            int c;
            if ((c = color.getRed()) < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(c));
            if ((c = color.getGreen()) < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(c));
            if ((c = color.getBlue()) < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(c)).append(";");
        }
        return builder.append("}").toString();
    }
}
