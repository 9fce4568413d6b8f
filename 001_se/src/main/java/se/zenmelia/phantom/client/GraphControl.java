/*
 * Shows a chart read from a transaction and prints it when activated. create and update2 hold this
 * control's monitor while reading, and readChart replaces the series style, marker, settings and
 * labels in stream order, building the CellComponent on the first read and rebuilding it
 * afterwards. onActivate prints through a print job and restores focus on every exit.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;

import javax.swing.JOptionPane;

import se.zenmelia.phantom.common.Transaction;

/**
 * Business graphics control.
 *
 * Shows a chart and can print it.
 */
class GraphControl extends PControl {
    int chartType;
    int chartVariant;
    GraphSeriesStyle seriesStyle;
    GraphDecoration markerStyle;
    GraphChartSettings chartSettings;
    GraphLabels labels;
    private CellComponent view;

    /**
     * Creates a graphics control.
     */
    GraphControl() {
    }

    /**
     * Creates the control and reads the chart definition.
     */
    @Override
    void create(PPanel panel, int sy, Container container, Transaction s, int options) {
        // Taken before the lock and before the superclass reads the stream.
        charWidth = panel.getAverageCharWidth();
        synchronized(this) {
            super.create(panel, sy, container, s, options);
            readChart(s);
        }
    }

    int charWidth;
    /**
     * Update a PControl.
     */
    @Override
    void update2(Transaction s) {
        synchronized(this) {
            super.update2(s);
            // Any leading byte other than 1 means no chart data follows and nothing more is read.
            if (s.readByte() == 1) {
                int subType = s.readByte();
                // Subtype 2 only relays out the existing view; every other subtype carries a full
                // chart definition.
                if (subType == 2) {
                    if (view != null) {
                        view.invalidateLayout();
                    }
                } else {
                    readChart(s);
                }
            }
        }
    }

    /**
     * Reads on full chart definition from provided streamer.
     * If there is no existing <code>CellComponent</code> create it - otherwise rebuild it and repaint.
     *
     * @param s streamer containing a chart definition.
     */
    private void readChart(Transaction s) {
        // The read order must match the sender: type, variant, series style, marker, settings,
        // labels.
        chartType = s.readByte();
        chartVariant = s.readByte();
        seriesStyle = new GraphSeriesStyle(s);
        markerStyle = new GraphDecoration(s);
        chartSettings = new GraphChartSettings(s);
        labels = new GraphLabels(s);
        if (view == null) {
            view = new CellComponent(this, panel, seriesStyle, markerStyle, chartSettings, labels);
            initComponent(view);
        } else {
            view.rebuild(seriesStyle, markerStyle, chartSettings, labels);
        }
        view.repaint();

    }

    /**
     * Prints the chart.
     */
    @Override
    void onActivate() {
        CellComponent view = this.view;
        if (view == null) {
            return;
        }
        PrintJob pjob = null;
        try {
            try {
                Frame frame = JOptionPane.getRootFrame();
                int flags = 2;
                boolean show = Phantom.doShowPrintDialogOnce();
                pjob = Plaf.getPrintJob(frame, "Business Graphics", flags, show);
                // A null job ends printing without drawing; the finally block still restores
                // focus.
                if (pjob == null) {
                    return;
                }
            } catch (Throwable t2) {
                getPhantomApplet().logInternalProgramError("PrintJob error", t2);
                if (pjob != null) {
                    pjob.end();
                }
                return;
            }
            Graphics g = null;
            try {

                g = pjob.getGraphics();
                if (g == null) {
                    getPhantomApplet().logEvent("PrintJob error: Graphics is null");
                } else {
                    // Drawing is shifted 20 units right and down, then painted within the full
                    // page size.
                    g.translate(20, 20);
                    Dimension d = pjob.getPageDimension();
                    view.paintWithin(g, (int) d.getWidth(), (int) d.getHeight());
                    g.dispose();
                }
            } catch (Throwable t) {
                getPhantomApplet().logInternalProgramError("PrintJob error", t);
                if (g != null) {
                    g.dispose();
                }
            }
            // Reached after a successful page and after a drawing error alike.
            pjob.end();
        } finally {
            Plaf.restorePrintFocus(view);
        }
    }
}
