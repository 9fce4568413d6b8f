/*
 * Shows an image named by a text, or a red error text when loading fails. setText passes the text
 * to applyText, which resets the display state and parses the flag characters before the first
 * space. When this component loads images itself, the name is handed to run, either on a new
 * thread when called on the event dispatch thread or directly on the calling thread. run asks the
 * IImageManager for the image and stores it with setImage. paint copies the shared state under the
 * object lock and draws through the static drawImage, which handles alignment, scaling and aspect
 * ratio.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.FilteredImageSource;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.zenmelia.phantom.common.Transaction;

/**
 * JComponent-implementation of an external image area.
 */
public class PJExternalImage extends JComponent implements Runnable
    {

    /**
     * Display options, all reset and reparsed from the text prefix by applyText; paint reads them
     * under the object lock.
     */
    private int alignment;
    private boolean scaleToFit;
    private boolean grayed;
    private boolean keepAspect;
    private Color background;
    // both potentially set in image maker thread, synch before reading
    private String errorMessage;
    private Image image;
    // config
    private IImageManager imageManager;
    /**
     * When true, applyText stores the file name but starts no load.
     */
    private boolean inline;
    // transient
    private String fileName;

    /**
     * Create new image area.
     * @param imageManager for conversions
     * @param text text or file name
     */
    public PJExternalImage(IImageManager imageManager, String text)
        {
        this.imageManager = imageManager;
        // Only an ImageManager instance makes this component load images itself. text must not be
        // null because isEmpty is called on it.
        inline = !(imageManager instanceof ImageManager);
        setText(text.isEmpty() ? null : text);
        }

    /**
     * Set new image callback manager.
     * @param imageManager for conversions
     * @param inline if true, images are not loaded by this component
     */
    public void setImageManager(IImageManager imageManager, boolean inline)
        {
        this.imageManager = imageManager;
        this.inline = inline;
        }
    /**
     * Read new text from a transaction.
     */
    void readText(Transaction transaction)
        {
        setText(transaction.readString());
        }
    /**
     * Return false.
     * @return false
     */
    @Override
    public boolean isFocusTraversable()
        {
        return false;
        }

    /**
     * Set new text. Potentially on other thread.
     * @param text
     */
    public void setText(String text)
        {
        // applyText returns true only off the event dispatch thread with a file to load; the load
        // then runs synchronously on the calling thread.
        if(applyText(text))
            run();
        }

    private synchronized boolean applyText(String text)
        {
        // Every call starts from the defaults, so options from an earlier text never carry over.
        errorMessage = null;
        alignment = 5; // middle center
        background = null;
        scaleToFit = false;
        grayed = false;
        keepAspect = false;
        image = null;
        // Null text leaves everything cleared and, when not inline, repaints at once.
        if(text != null)
            {
            // Flags are the characters before the first space, read only when that space is not at
            // index 0. "GS5 photo.png" sets grayed, scaleToFit, alignment 5 and file name
            // "photo.png"; without such a space the whole text is the file name.
            int flagIndex = text.indexOf(' ');
            if(flagIndex > 0)
                {
                for(int i=0; i<flagIndex; ++i)
                    {
                    char f = Character.toUpperCase(text.charAt(i));
                    switch(f)
                        {
                        case 'G':
                            grayed = true;
                            break;
                        case 'S':
                            scaleToFit = true;
                            break;
                        case 'K':
                            keepAspect = true;
                            break;
                        case 'B':
                            // The character after B is taken as a color index only if its code is
                            // 1 to 31, and is then consumed. i + 1 is at most the space index, so
                            // the read stays in range.
                            char c = text.charAt(i + 1);
                            if(c > 0 && c < 32)
                                {
                                background = ColorMapper.createColor(c);
                                ++i;
                                }
                            break;
                        default:
                            // Digits 1 to 9 pick the alignment used by drawImage; other characters
                            // are ignored.
                            if(f >= '1' && f <= '9')
                                alignment = f - '0';
                            break;
                        }
                    }
                text = text.substring(flagIndex + 1);
                }
            fileName = text;
            // load in a separate thread when on the event dispatch thread
            if(!inline)
                {
                if(EventQueue.isDispatchThread())
                    new Thread(this, "ExtIm").start();
                else
                    return true;
                }
            }
        else if(!inline)
            repaint();
        return false;
        }

    public synchronized String getFileName()
        {
        // Taking the name clears it, so a second run without a new setText loads nothing; a blank
        // name becomes null.
        String file = fileName;
        fileName = null;
        if(file != null)
            {
            file = file.trim();
            if(file.isEmpty())
                file = null;
            }
        return file;
        }


    // -- loader/rendering thread

    @Override
    public void run()
        {
        String file = getFileName();
        if(file != null)
            {
            final ImageIcon icon = imageManager.getImage(file);
            Image im = icon == null ? null : icon.getImage();
            // A missing icon, or a negative width (AWT's answer while the size is still unknown),
            // replaces the image with an error text naming the file.
            setImage(im, (im == null || im.getWidth(this) < 0) ? "Cannot load image: " + file : null);
            }
        }

    /**
     * Set the image, or an error text that replaces it.
     * @param im
     */
    public void setImage(Image im, String errorText)
        {
        // An error text always discards the image. Otherwise the gray filter follows the grayed
        // flag from the latest applyText.
        if(errorText != null)
            im = null;
        else if(grayed)
            im = createImage(new FilteredImageSource(im.getSource(), new GrayFilter(false, -200)));
        // Image and message are replaced together under the lock, so paint never sees one without
        // the other.
        synchronized(this)
            {
            this.image = im;
            errorMessage = errorText;
            }
        setToolTipText(errorText);
        repaint();
        }

    public Image getImage()
        {
        return image;
        }

    @Override
    public void paint(Graphics g)
        {
        Image localImage;
        boolean t_scaleToFit;
        boolean t_keepAspect;
        int t_alignment;
        Color localColor;
        String t_errorMessage;
        // Copy all display state under the lock and paint outside it, since the loader thread may
        // change the fields meanwhile.
        synchronized(this)
            {
            localImage = image;
            t_scaleToFit = scaleToFit;
            t_keepAspect = keepAspect;
            t_alignment = alignment;
            localColor = background;
            t_errorMessage = errorMessage;
            }
        int height = this.getHeight();
        int width = this.getWidth();
        // An error fills the whole area red and draws the message in white on the bottom line's
        // baseline.
        if(t_errorMessage != null)
            {
            g.setColor(Color.red);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.white);
            g.setFont(getFont());
            g.drawString(t_errorMessage, 0, height - g.getFontMetrics().getDescent());
            setToolTipText(t_errorMessage);
            }
        else
            {
            setToolTipText(null);
            // Without a B flag, the component's own background is painted.
            if(localColor == null)
                localColor = getBackground();
            drawImage(this, g, localImage, t_scaleToFit, t_keepAspect, t_alignment, localColor, width, height);
            }
        }

    /**
     * Fills with the background when it is non-null, then draws the image only when both its
     * dimensions are known and positive. Alignments 7, 8 and 9 are the top row from left to right,
     * 4 and 6 middle left and right, and 1, 2 and 3 the bottom row; anything else is centered.
     */
    static void drawImage(JComponent component, Graphics g, Image image, boolean scaleToFit, boolean keepAspect,
        int alignment, Color background, int width, int height)
        {
        if(background != null)
            {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
            }
        if(image != null)
            {
            int iw = image.getWidth(component);
            int ih = image.getHeight(component);
            if(iw > 0 && ih > 0)
                {
                int w = width, h = height;
                // The hints compare the full area, not the aspect-fitted size, with the image:
                // upscaling uses bicubic with antialiasing, downscaling uses bilinear, and any
                // size change adds quality rendering.
                if(scaleToFit && (g instanceof Graphics2D))
                    {
                    // selectively adjust quality
                    Graphics2D g2d = (Graphics2D)g;
                    if(w > iw || h > ih)
                        {
                        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        }
                    else
                        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    if(w != iw || h != ih)
                        {
                        // we are resampling - need best quality
                        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                        }
                    }
                // Without scaling, the image keeps its size and may overflow: a 140-pixel-wide
                // image centered in 100 pixels gets x = -20.
                if(!scaleToFit || keepAspect)
                    {
                    // no scaling, or fixed ratio scaling
                    if(scaleToFit) // calculate which side should be longest
                        {
                        // The smaller ratio makes both sides fit: an area of 200x100 and an image
                        // of 400x100 give ratios 0.5 and 1.0, so the image is drawn at 200x50, and
                        // centering puts it at y = 25.
                        float fw = (float)width / (float)iw;
                        float fh = (float)height / (float)ih;
                        float fkf = Math.min(fw, fh);
                        w = (int)(fkf * iw);
                        h = (int)(fkf * ih);
                        iw = w;
                        ih = h;
                        }
                    int x = 0, y = 0;
                    switch(alignment)
                        {
                        case 8:
                            x = (width - iw) / 2;
                            break;
                        case 9:
                            x = width - iw;
                            break;
                        case 4:
                            y = (height - ih) / 2;
                            break;
                        case 6:
                            x = width - iw;
                            y = (height - ih) / 2;
                            break;
                        case 1:
                            y = height - ih;
                            break;
                        case 2:
                            x = (width - iw) / 2;
                            y = height - ih;
                            break;
                        case 3:
                            x = width - iw;
                            y = height - ih;
                            break;
                        case 7:
                            break;
                        default:
                            x = (width - iw) / 2;
                            y = (height - ih) / 2;
                            break;
                        }
                    if(scaleToFit)
                        g.drawImage(image, x, y, w, h, component);
                    else
                        g.drawImage(image, x, y, component);
                    }
                else
                    // scale all to the desired size
                    g.drawImage(image, 0, 0, width, height, component);
                }
            }
        }

    }
