package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;

/**
 * An icon resource that paints a scaled version of another icon, caching the enabled and disabled
 * renderings.
 */
class ScaledIcon extends IconUIResource {

    /**
     * Bicubic scaling by the same factor on both axes.
     */
    private final AffineTransformOp scaleOp;

    /**
     * Cached scaled rendering used for the normal (enabled) state.
     */
    private SoftReference<ImageIcon> enabledIconCache = new SoftReference<>(null);

    /**
     * Cached scaled rendering used when an {@link AbstractButton} is disabled, as derived by the
     * current look and feel.
     */
    private SoftReference<ImageIcon> disabledIconCache = new SoftReference<>(null);

    /**
     * The scaling factor used to create this icon, related to 100%. (1 means original size, 1.5 =
     * 150%, etc.)
     */
    final double scale;

    /** The width of the scaled icon, in pixels */
    int scaledWidth;

    /** The height of the scaled icon, in pixels */
    int scaledHeight;

    /** The width of the original icon, in pixels */
    int sourceWidth;

    /** The height of the original icon, in pixels */
    int sourceHeight;

    /** The original, unscaled icon */
    final Icon sourceIcon;

    /**
     * Creates a scaled icon from the given icon, which must not be an instance of {@link NpIcon}.
     * 
     * @param icon The original icon object to be scaled.
     * @param scale Scaling factor, such as 1.0, 1.5, etc.
     */
    ScaledIcon(Icon icon, double scale) {
        super(icon);
        // This check runs only when assertions are enabled.
        assert !(icon instanceof NpIcon) : "Icon is a: " + icon.getClass().getName();
        this.sourceIcon = icon;
        this.scale = scale;
        scaleOp = new AffineTransformOp(AffineTransform.getScaleInstance(scale, scale), AffineTransformOp.TYPE_BICUBIC);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // getIconWidth and getIconHeight also fill sourceWidth and sourceHeight, which
        // renderScaledImage needs. They must therefore run before any rendering.
        paintScaled(c, g, x, y, getIconWidth(), getIconHeight());
    }

    /**
     * Paint a scaled version of the original icon. Renderings are only cached when
     * <i>sourceIcon</i> is an {@link ImageIcon}. A disabled {@link AbstractButton} gets the disabled
     * look that the current look and feel derives from the scaled image.
     * 
     * @param c The component painting here
     * @param g Graphics
     * @param x Horizontal offset
     * @param y Vertical offset
     * @param w The scaled width
     * @param h The scaled height
     */
    void paintScaled(Component c, Graphics g, int x, int y, int w, int h) {
        // A zero or negative scaled size paints the source unscaled.
        if (w <= 0 || h <= 0) {
            // Nothing to scale; paint the source as is.
            sourceIcon.paintIcon(c, g, x, y);
            return;
        }

        // Components that are not buttons are always treated as enabled.
        boolean enabled = !(c instanceof AbstractButton) || c.isEnabled();
        ImageIcon scaledIcon = enabled ? enabledIconCache.get() : disabledIconCache.get();
        
        if (scaledIcon == null) {
            scaledIcon = new ImageIcon(renderScaledImage(c, w, h));

            // Only cache when the source is an ImageIcon
            if (this.sourceIcon instanceof ImageIcon) {
                if (enabled) {
                    // Soft references let the garbage collector drop a cached rendering under
                    // memory pressure; it is rebuilt on the next paint.
                    enabledIconCache = new SoftReference<>(scaledIcon);
                } else {
                    if (c instanceof JComponent) {
                        // Let the look and feel derive the disabled look.
                        scaledIcon = (ImageIcon) UIManager.getLookAndFeel().getDisabledIcon((JComponent) c, scaledIcon);
                    }
                    disabledIconCache = new SoftReference<>(scaledIcon);
                }

            }
        }

        scaledIcon.paintIcon(c, g, x, y);
    }

    /**
     * Render a scaled version of the original icon by painting it into an image of the source size
     * and scaling that image.
     * 
     * @param c The component painting here
     * @param w The scaled width
     * @param h The scaled height
     * @return An image representing the original, but scaled
     */
    private BufferedImage renderScaledImage(Component c, int w, int h) {
        // The source is painted at its own size and then scaled into a w by h image. For example,
        // 16x16 at scale 1.5 gives 24x24.
        BufferedImage scaledImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = null;
        try {
            BufferedImage srcImage = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_ARGB);
        	g2d = srcImage.createGraphics();
        	sourceIcon.paintIcon(c, g2d, 0, 0);
        	// The first graphics is disposed before the variable is reused; the finally block
        	// covers only the second one.
        	g2d.dispose();
        	
        	g2d = scaledImage.createGraphics();
            g2d.drawImage(srcImage, scaleOp, 0, 0);
        } finally {
            if (g2d != null) {
                g2d.dispose();
            }
        }
        return scaledImage;
    }

    /**
     * @return Width of the scaled icon, which may be different from the source icon
     */
    @Override
    public int getIconWidth() {
        // Computed once the result is positive. Rounding gives 15 x 1.5 = 22.5, which becomes 23.
        // A zero-width source is re-queried on every call.
        if (scaledWidth <= 0) {
            sourceWidth = sourceIcon.getIconWidth();
            scaledWidth = (int) Math.round(sourceWidth * scale);
        }
        return scaledWidth;
    }

    /**
     * @return Height of the scaled icon, which may be different from the source icon
     */
    @Override
    public int getIconHeight() {
        if (scaledHeight <= 0) {
            sourceHeight = sourceIcon.getIconHeight();
            scaledHeight = (int) Math.round(sourceHeight * scale);
        }
        return scaledHeight;
    }

}
