/*
 * Receives print commands from the host, opens a local AWT print job when one is needed and draws
 * each batch of host print lines on it in a monospaced font. handlePrintCommand uses the command
 * byte to decide whether to open a job, arm an end timer or end the job, then hands the rest of
 * the transaction to printLines. printLines checks the batch size against the page, may ask the
 * user how to go on, and draws the characters on fixed-pitch steps. The job, the timer and the
 * cancelled flag persist between commands; every access to the timer is synchronized on this
 * object, and endPrintJob notifies the session manager each time it runs.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import se.zenmelia.phantom.common.Transaction;

/**
 * Renders print data sent by the host on a local print job.
 */
class HostPrinter implements ActionListener {
    /**
     * Supplies the session manager used for dialogs and for job-end notification, and the error
     * logging.
     */
    private Phantom phantom;
    /** The current print job, or null */
    private PrintJob printJob;
    /** If not null, ends the print job when it fires. */
    private Timer timer;
    /**
     * Set when the user chooses to print despite a size warning; later batches then skip the
     * page-size check until actionPerformed clears it.
     */
    private boolean cancelled;
    /** Reusable buffer holding the character being printed. */
    private final char[] charBuffer = new char[1];
    /**
     * Holds the lines of the current batch; it is cleared and refilled on each printLines call.
     */
    private final Vector<PrintLine> lines = new Vector<PrintLine>();

    HostPrinter(final Phantom phantom) {
        this.phantom = phantom;
    }

    /** Stops printing and ends the current print job. */
    void stopPrinting() {
        // A null event works here because actionPerformed never reads its argument.
        actionPerformed(null);
    }

    /** Handles a print command received from the host.
     * @param transaction - the transaction to handle
     */
    void handlePrintCommand(final Transaction transaction) {
        try {
            // The labelled block lets command 1 skip opening a job, while commands 0 and 3 fall
            // through to the code that opens one.
            selectJob: {
                switch (transaction.readByte()) {
                case 0:
                    break;
                // Prints into the current job without opening one; if there is no job, the data is
                // discarded and endPrintJob runs.
                case 1:
                    break selectJob;
                // With an armed timer the job ends when the timer fires, otherwise it ends at
                // once; no line data is read.
                case 2:
                    synchronized (this) {
                        if (timer != null) {
                            timer.start();
                            return;
                        }
                    }
                    endPrintJob();
                    return;
                // Replaces any existing timer with one whose delay is given in seconds, so 30
                // gives 30000 ms; the timer starts only on a later command 2.
                case 3:
                    synchronized (this) {
                        if (timer != null) {
                            timer.stop();
                        }
                        timer = new Timer(transaction.readUShort() * 1000, this);
                    }
                    break;
                default:
                    return;
                }
                // The job is opened once and reused by later batches until it is ended.
                if (printJob == null) {
                    printJob = Plaf.getPrintJob(JOptionPane.getRootFrame(),
                            "Host Print", 1,
                            Phantom.doShowPrintDialogOnce()
                            );
                }
            }
            if (printJob != null) {
                printLines(transaction);
            } else {
                // Consumes the unread line data so that nothing from this command stays in the
                // transaction.
                transaction.readBytes(transaction.getRemainingReadSize());
                endPrintJob();
            }
        } catch (final Throwable t) {
            // Any failure, including one while drawing, ends the job before it is logged.
            stopPrinting();
            phantom.logInternalProgramError("PrintJob error", t);
        }
    }

    /** Ends the current print job.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        synchronized (this) {
            if (timer != null) {
                timer.stop();
            }
        }
        endPrintJob();
        // Clearing cancelled makes the next job run the size check again.
        cancelled = false;
    }

    /** Ends the current print job, if any, and notifies the session manager.
     */
    private void endPrintJob() {
        synchronized (this) {
            if (printJob != null) {
                // Errors from end() are ignored so that printJob is still reset and the session
                // manager is still notified.
                try {
                    printJob.end();
                } catch (final Throwable t) {
                }
                printJob = null;
            }
        }
        phantom.getSessionManager().printJobEnded();
    }

    /** Reads print lines from the transaction and draws them on the print job. */
    private void printLines(final Transaction cmd) {
        // This origin is added to every line offset; all coordinates are in page units of 1/72
        // inch.
        final int xPos = cmd.readUShort();
        final int yPos = cmd.readUShort();
        final int fullWidth;
        final int fullHeight;
        final int lineCount = cmd.readUShort();
        lines.removeAllElements();
        int width = 0;
        int height = 0;
        for (int i = 0; i < lineCount; i ++) {
            final PrintLine line = new PrintLine();
            line.xOffset = cmd.readUShort() + xPos;
            line.yOffset = cmd.readUShort() + yPos;
            line.style = cmd.readByte();
            line.pitch = cmd.readByte();
            line.text = cmd.readString();
            // Estimates the right edge, with pitch as characters per 72 units: pitch 12 with 80
            // characters at x 0 gives 6 * 80 = 480.
            width = Math.max(line.xOffset + 72 / line.pitch * line.text.length(), width);
            // Height uses only the top of the lowest line, not its font height.
            height = Math.max(line.yOffset, height);
            lines.addElement(line);
        }
        if (!cancelled) {
            final Dimension pageDimension = printJob.getPageDimension();
            fullHeight = pageDimension.height;
            fullWidth = pageDimension.width;
            // The <= means content whose lowest line starts exactly at the page height counts as
            // not fitting.
            if (fullWidth < width || fullHeight <= height) {
                String portraitText = LocalizedText.getText(32);
                String landscapeText = LocalizedText.getText(33);
                // On a page that is not taller than it is wide, the two labels trade places, so
                // portraitText then holds the text for id 33.
                if (pageDimension.height <= pageDimension.width) {
                    final String t = portraitText;
                    portraitText = landscapeText;
                    landscapeText = t;
                }
                String sizeMessage;
                // If the content does not fit even with width and height swapped, text 35 is used
                // with portraitText; otherwise text 34 gets portraitText in its first '#' and
                // landscapeText in its second.
                if (fullWidth < height || fullHeight <= width) {
                    sizeMessage = LocalizedText.getText(35) + " " + portraitText + ".";
                } else {
                    sizeMessage = LocalizedText.getText(34) + " ";
                    int i = sizeMessage.indexOf('#');
                    if (i >= 0) {
                        sizeMessage = sizeMessage.substring(0, i)
                             + portraitText + sizeMessage.substring(i + 1);
                        i = sizeMessage.indexOf('#');
                        if (i >= 0) {
                            sizeMessage = sizeMessage.substring(0, i)
                                    + landscapeText + sizeMessage.substring(i + 1);
                        }
                    }
                }
                final String title = LocalizedText.getText(36);
                String message = LocalizedText.getText(37) + sizeMessage + LocalizedText.getText(38);
                // The first '#' receives the page size and the second the content size; if the
                // message has no '#', no dialog appears and printing goes on.
                final int i = message.indexOf('#');
                if (i >= 0) {
                    message = message.substring(0, i)
                            + describeSize(fullWidth, fullHeight) + message.substring(i + 1);
                    final int j = message.indexOf('#');
                    message = message.substring(0, j) + describeSize(width, height)
                            + message.substring(j + 1);
                    final int answer = phantom.getSessionManager().messageBox(true, 2,
                            6, title, message, false);
                    // Answer 4 ends this job and asks for a new one, returning if none is given;
                    // answer 5 prints anyway and skips later checks; any other answer ends the
                    // job.
                    if (answer == 4) {
                        actionPerformed(null);
                        printJob = Plaf.getPrintJob(JOptionPane.getRootFrame(),
                                "Host Print", 1, false);
                        if (printJob == null) {
                            return;
                        }
                    } else if (answer == 5) {
                        cancelled = true;
                    } else {
                        actionPerformed(null);
                        return;
                    }
                }
            }
        }
        final Graphics graphics = printJob.getGraphics();
        if (graphics == null) {
            return;
        }
        {
            graphics.setColor(Color.black);
            final String fontName = Plaf.getPrintFontName("Monospaced");
            Font f = null;
            int fontHeight = 0;
            int charWidth = 0;
            int pitch = 0;
            boolean isBold = false;
            for (int i = 0; i < lineCount; i ++) {
                final PrintLine rec = lines.elementAt(i);
                final int curPitch = rec.pitch;
                final int style = rec.style;
                final String text = rec.text;
                final boolean curBold = (style & 1) != 0;
                // The font is rebuilt only when the pitch or boldness differs from the previous
                // line.
                if (f == null || curPitch != pitch || curBold != isBold) {
                    charWidth = 72 / curPitch;
                    int j = charWidth;
                    // Starts at the character width in points and grows one point at a time; the
                    // graphics keeps the last size whose wider of W and M, times pitch, stays
                    // within 72, so pitch 10 allows glyphs up to 7 units wide.
                    do {
                        // Increase the size until the font no longer fits the pitch
                        f = new Font(fontName, curBold ? Font.BOLD : Font.PLAIN, j);
                        final FontMetrics metrics = graphics.getFontMetrics(f);
                        if (Math.max(metrics.charWidth('W'), metrics.charWidth('M'))
                                * curPitch > 72) {
                            pitch = curPitch;
                            isBold = curBold;
                            break;
                        }
                        graphics.setFont(f);
                        fontHeight = metrics.getAscent();
                        j ++;
                    } while (true);
                }
                final int xOffset = rec.xOffset;
                // Adding the ascent turns the line's top offset into a text baseline.
                final int yOffset = rec.yOffset + fontHeight;
                final int len = text.length();
                int x = xOffset;
                // Each character is drawn on a fixed charWidth step so that columns line up
                // whatever the font's own advance is.
                for (int j = 0; j < len; j ++) {
                    charBuffer[0] = text.charAt(j);
                    graphics.drawChars(charBuffer, 0, 1, x, yOffset);
                    x += charWidth;
                }
                // Style value 4 draws an underline 3 units below the baseline, len * charWidth
                // long.
                if ((style & 4) != 0) {
                    // Underlined
                    graphics.drawLine(xOffset, yOffset + 1 + 2, xOffset + len * charWidth,
                            yOffset + 1 + 2);
                }
            }
        }
        graphics.dispose();
    }

    /**
     * Converts 1/72-inch units to millimetres and inches, so 612 x 792 gives " 216 x 279 mm -- 8.5
     * x 11.0 in".
     */
    private String describeSize(final int px, final int py) {
        final float x = px / 72f;
        final float y = py / 72f;
        return " " + Math.round(x * 25.4f) + " x " + Math.round(y * 25.4f) + " mm -- "
                + (Math.round(x * 10) / 10f)
                + " x " + (Math.round(y * 10) / 10f) + " in";
    }

    /**
     * One host line: its offsets already include the batch origin, style bit value 1 selects bold
     * and 4 underline, and 72 / pitch gives the character advance.
     */
    private class PrintLine {
        private int xOffset;
        private int yOffset;
        private int style;
        private int pitch;
        private String text;
    }
}
