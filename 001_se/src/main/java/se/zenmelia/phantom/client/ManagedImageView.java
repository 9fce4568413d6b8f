package se.zenmelia.phantom.client;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

/**
 * Shows the image of an HTML img tag, loaded through the client's image manager instead of from a
 * URL, so that images of the resource jar and the resource URL can be used.
 */
class ManagedImageView extends View {
    private final ImageIcon icon;

    ManagedImageView(IImageManager imageManager, Element element) {
        super(element);
        Object src = element.getAttributes().getAttribute(HTML.Attribute.SRC);
        ImageIcon image = src == null ? null : imageManager.getImage(src.toString());
        icon = image != null && image.getIconWidth() > 0 ? image : null;
    }

    @Override
    public float getPreferredSpan(int axis) {
        if (icon == null) {
            return 0;
        }
        return axis == X_AXIS ? icon.getIconWidth() : icon.getIconHeight();
    }

    @Override
    public void paint(Graphics g, Shape a) {
        if (icon != null) {
            Rectangle r = a.getBounds();
            icon.paintIcon(getContainer(), g, r.x, r.y);
        }
    }

    @Override
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        if (pos < getStartOffset() || pos > getEndOffset()) {
            throw new BadLocationException(pos + " not in range " + getStartOffset() + "," + getEndOffset(), pos);
        }
        Rectangle r = a.getBounds();
        if (pos == getEndOffset()) {
            r.x += r.width;
        }
        r.width = 0;
        return r;
    }

    @Override
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        Rectangle r = a.getBounds();
        bias[0] = Position.Bias.Forward;
        return x < r.x + r.width / 2 ? getStartOffset() : getEndOffset();
    }
}
