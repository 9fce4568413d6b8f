/*
 * Prints one AWT component as a single page. render builds a PrinterJob with a new instance as its
 * Printable, reuses the print service and attributes kept in static fields from earlier calls,
 * shows the dialog when needed and starts printing. The job then calls print, which snapshots the
 * component into an image on the event thread through createPrintImage and draws it scaled to fit
 * the imageable area. print catches its own errors, so it records failure in printFailed, which
 * render turns into a false result.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;

/**
 * printing 2D graphics.
 */
public class ComponentPrinter2D implements Printable {
    private Component component;
    private PrinterJob printerJob;
    private boolean printFailed;

    /**
     * Shared by all render calls so that choices made in the first confirmed dialog carry over; it
     * is assigned only after the dialog returns true.
     */
    private static PrintRequestAttributeSet printAttributes;
    private static PrintService printService;

    /**
     * Print a component.
     * @param component the component to print
     */
    public static boolean render(LogEvent logEvent, Component component, boolean resetAttributesDefault) {
        try {
            ComponentPrinter2D componentPrinter = new ComponentPrinter2D();
            componentPrinter.component = component;
            componentPrinter.printerJob = PrinterJob.getPrinterJob();
            componentPrinter.printerJob.setPrintable(componentPrinter);
            if (printService != null) {
                componentPrinter.printerJob.setPrintService(printService);
            }

            // The first call always shows the dialog; later calls show it only when
            // resetAttributesDefault is false or Plaf.usePrintDialog() is true. A cancelled dialog
            // returns true, so cancelling is not reported as a failure.
            if (printAttributes == null) {
                HashPrintRequestAttributeSet newAttributes = new HashPrintRequestAttributeSet();
                if (!componentPrinter.printerJob.printDialog(newAttributes)) {
                    // User pressed "Canceled"
                    return true;
                }
                printAttributes = newAttributes;
            } else if ((!resetAttributesDefault || Plaf.usePrintDialog())
                       && !componentPrinter.printerJob.printDialog(printAttributes)) {
                // User pressed "Canceled"
                return true;
            }

            // Keeps the service the user picked so the next job starts on it.
            printService = componentPrinter.printerJob.getPrintService();
            componentPrinter.printerJob.print(printAttributes);
            // print() swallows its exceptions, so this flag is the only way a drawing failure
            // reaches the caller.
            if (componentPrinter.printFailed) {
                return false;
            }
            return true;
        } catch (PrinterAbortException x) {
            // Occurs when user press "Cancel" in the print stage.

        } catch (Throwable x) {
            // Other errors are logged and give false; a PrinterAbortException also gives false but
            // is not logged.
            logEvent.logInternalProgramError("PrinterJob error", x);
        }
        return false;
    }

    public static Image createPrintImage(Component component, Dimension componentSize) {
        // A one-element array lets the lambda hand the image back, since a lambda cannot assign to
        // a local variable.
        final Image[] image0 = new Image[1];
        Runnable createImage = () -> {
            synchronized (component.getTreeLock()) {
                // getSize(componentSize) fills the caller's Dimension, so print() learns the size
                // the image was made at; a zero width or height leaves the image null.
                Dimension compSize = component.getSize(componentSize);
                if (compSize.width > 0 && compSize.height > 0) {
                    image0[0] = component.createImage(compSize.width, compSize.height);
                    // Double buffering is turned off so printAll paints straight into the image
                    // graphics, then the earlier setting is put back.
                    boolean dbStatus = disableDoubleBuffering(component);
                    Graphics graphics = image0[0].getGraphics();
                    component.printAll(graphics);
                    restoreDoubleBuffering(component, dbStatus);
                    graphics.dispose();
                }
            }
        };

        // Painting runs on the event thread; invokeAndWait blocks until it is done, and any
        // exception from it makes the result null.
        if (EventQueue.isDispatchThread()) {
            createImage.run();
        } else {
            try {
                EventQueue.invokeAndWait(createImage);
            } catch (Exception exc) {
                return null;
            }
        }
        return image0[0];
    }

    /**
     * Print the component on a graphics object.
     * Called when there is a page that needs rendering.
     * @param graphics the graphics context
     * @param format the page format
     * @param pageIndex the page index
     * @return Printable.PAGE_EXISTS or Printable.NO_SUCH_PAGE.
     */
    public int print(Graphics graphics, PageFormat format, int pageIndex) {
        // Only page 0 exists, so later indexes end the job.
        if (pageIndex != 0) {
            return Printable.NO_SUCH_PAGE; // We have only one page to print
        }
        try {
            Graphics2D graphics2D = (Graphics2D) graphics;
            Dimension componentSize = new Dimension();
            Image image = createPrintImage(component, componentSize);
            if (image == null) {
                return Printable.NO_SUCH_PAGE;
            }
            AffineTransform transformer = new AffineTransform();
            transformer.setToTranslation(format.getImageableX(), format.getImageableY());

            double pgWidth = format.getImageableWidth();
            double pgHeight = format.getImageableHeight();

            double width = pgWidth;
            double imgWidth = componentSize.width;
            double height = pgHeight;
            double imgHeight = componentSize.height;
            // Picks the side that limits the fit by comparing aspect ratios through
            // cross-multiplication. For a 500x700 page and a 1000x500 image, 700*1000 is not less
            // than 500*500, so ratio = 500/1000 = 0.5 and the image prints at 500x250. For a
            // 400x1000 image, 700*400 < 1000*500, so ratio = 700/1000 = 0.7 and it prints at
            // 280x700.
            if (height * imgWidth < imgHeight * width) {
                width = height;
                imgWidth = imgHeight;
            }
            double ratio = width / imgWidth;
            // The translation was set first, so scaling happens about the imageable origin and the
            // image stays inside the margins.
            transformer.scale(ratio, ratio);
            graphics2D.drawImage(image, transformer, component);
            return PAGE_EXISTS;
        } catch (Throwable inexc) {
            // Returning NO_SUCH_PAGE ends the job, and the flag lets render report false.
            printFailed = true;
            return Printable.NO_SUCH_PAGE;
        }
    }

    /**
     * Returns the previous setting for restoreDoubleBuffering; non-JComponents are left alone and
     * report false.
     */
    static boolean disableDoubleBuffering(Component component) {
        boolean enabled = false;
        if (component instanceof JComponent) {
            JComponent jComp = (JComponent) component;
            enabled = jComp.isDoubleBuffered();
            jComp.setDoubleBuffered(false);
        }
        return enabled;
    }

    static void restoreDoubleBuffering(Component component, boolean enabled) {
        if (component instanceof JComponent) {
            ((JComponent) component).setDoubleBuffered(enabled);
        }
    }
}
