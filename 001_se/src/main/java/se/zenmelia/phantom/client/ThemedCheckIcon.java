/*
 * Maps defaults keys to icon kinds and paints each kind with Graphics2D primitives sized from the
 * icon's scale. When the component type does not suit the kind, it falls back to the wrapped
 * icon's painting. paintScaled dispatches on the kind to the draw methods. Toggle buttons get a
 * HoverAnimator on their first paint, which moves the border color over timer ticks and repaints.
 * Each later paint reads that color back from the button's client property.
 */
package se.zenmelia.phantom.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Paints check box, radio button, menu check and submenu arrow icons in a uniform style.
 */
class ThemedCheckIcon extends ScaledIcon {
    private static final Color LIGHT_BORDER = new Color(0xE8E8E8);
    private static final Color WHITE_FILL = Color.WHITE;
    private static final Color CHECK_FILL = new Color(0xCCE4F7);
    private static final Color ARMED_BORDER = new Color(0x005499);
    private static final Color MARK_COLOR = new Color(0x333333);
    private static final Color HOVER_COLOR = new Color(0x78D7);
    private static final Color ARROW_COLOR = new Color(0xA09F9E);
    private static final Color ARROW_SHADOW = new Color(0x3A3A38);

    /**
     * The kinds are 1 radio button, 2 check box, 3 submenu arrow, 4 menu check and 5 radio menu
     * item, as assigned by iconTypeOf.
     */
    final int kind;

    /**
     * Tracks hover for one toggle button. Step runs between 0 and 10 on 25 ms timer ticks, and the
     * color moves between the mark color and the hover color, repainting on each change. Hiding or
     * disabling the button resets it.
     */
    private static class HoverAnimator extends MouseAdapter implements ComponentListener, ChangeListener {
        private final JToggleButton button;
        private Timer timer;
        private int step;
        private Color color = MARK_COLOR;

        private HoverAnimator(JToggleButton button) {
            this.button = button;
            button.addMouseListener(this);
            button.addComponentListener(this);
            button.addChangeListener(this);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Any running timer is stopped before a new one starts, so only one timer drives step.
            Timer temp = timer;
            if (temp != null) {
                temp.stop();
                timer = null;
            }
            if (button.isEnabled()) {
                // The first step is taken at once so the change shows without waiting a tick. From
                // step 0 the hover color is reached after nine more ticks, about 225 ms.
                // Re-entering at 10 pushes step to 11, which still paints the hover color.
                if (step == 0) {
                    ++step;
                    updateColor();
                }
                timer = new Timer(25, ev -> {
                    if (++step >= 10) {
                        Timer temp1 = timer;
                        if (temp1 != null) {
                            temp1.stop();
                            timer = null;
                        }
                    }
                    updateColor();
                });
                timer.start();
            }
        }


        @Override
        public void mouseExited(MouseEvent e) {
            Timer temp = timer;
            if (temp != null) {
                temp.stop();
                timer = null;
            }
            if (button.isEnabled()) {
                // Leaving steps back down the same way. When step drops below 0, the tick calls
                // reset, which sets step to 0 and stops the timer.
                if(step > 0) {
                    --step;
                    updateColor();
                }
                if (step > 0) {
                    timer = new Timer(25, ev -> {
                        if (--step >= 0) {
                            updateColor();
                        } else {
                            reset();
                        }
                    });
                    timer.start();
                }
            }
        }

        private void reset() {
            step = 0;
            Timer temp = timer;
            if (temp != null) {
                temp.stop();
                timer = null;
            }
            setColor(MARK_COLOR);
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            reset();
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // Any change event from a disabled or hidden button drops the hover state at once.
            if (!button.isEnabled() || !button.isVisible()) {
                reset();
            }
        }

        @Override
        public void componentShown(ComponentEvent e) {

        }

        @Override
        public void componentResized(ComponentEvent e) {

        }

        @Override
        public void componentMoved(ComponentEvent e) {

        }

        private void updateColor() {
            // Between the ends, the blend percentage is step * 10; for example, step 4 passes 40
            // to UIScaler.blendColor.
            setColor(step <= 0 ? MARK_COLOR :
                         step >= 10 ? HOVER_COLOR :
                         UIScaler.blendColor(HOVER_COLOR, MARK_COLOR, step * 100 / 10));
        }

        private void setColor(Color color) {
            // Repaints only when the color actually changes.
            if (!this.color.equals(color)) {
                this.color = color;
                button.repaint();
            }
        }
    }

    static int iconTypeOf(String key, boolean useSystemIcons) {
        // Kept system icons always map to 0, so no themed painting is used.
        return useSystemIcons ? 0 :
                switch(key) {
                    case "CheckBox.icon" -> 2;
                    case "RadioButton.icon" -> 1;
                    case "Menu.arrowIcon" -> 3;
                    case "MenuItem.checkIcon" -> 4;
                    case "RadioButtonMenuItem.checkIcon" -> 5;
                    default -> 0;
                };
    }

    ThemedCheckIcon(boolean useSystemIcons, int kind, Icon orgIcon, double scale) {
        super(orgIcon, scale);
        this.kind = kind;
    }

    @Override
    void paintScaled(Component c, Graphics g, int x, int y, int width, int height) {
        // An empty area goes straight to the base painting.
        if (width <= 0 || height <= 0) {
            super.paintScaled(c, g, x, y, width, height);
        } else {
            Graphics2D g2 = (Graphics2D) g;
            // The hints are saved before anti-aliasing is turned on, and finally restores them,
            // including after the early returns.
            RenderingHints old = g2.getRenderingHints();
            Plaf.setAntiAlias(g, true);
            try {
                switch (kind) {
                    case 1 -> {
                        if (c instanceof JToggleButton) {
                            paintRadioButton((JToggleButton) c, g2, x, y, width, height);
                            return;
                        }
                    }
                    case 2 -> {
                        if (c instanceof JToggleButton) {
                            paintCheckBox((JToggleButton) c, g2, x, y, width, height);
                            return;
                        }
                    }
                    case 3 -> {
                        if (c instanceof JMenuItem) {
                            paintArrow((JMenuItem) c, g2, x, y, width, height, c.isEnabled());
                            return;
                        }
                    }
                    case 4 -> {
                        if (c instanceof JMenuItem) {
                            paintMenuCheck((JMenuItem) c, g2, x, y, width, height);
                            return;
                        }
                    }
                    case 5 -> {
                        if (c instanceof JMenuItem) {
                            paintRadioMenuItem((JMenuItem) c, g2, x, y, width, height);
                            return;
                        }
                    }
                }
            } finally {
                g2.setRenderingHints(old);
            }
            // This is reached only when the kind is unknown or the component is not the type that
            // kind needs, so the base icon is painted instead.
            super.paintScaled(c, g, x, y, width, height);
        }
    }

    private void paintArrow(JMenuItem item, Graphics2D g2, int x, int y, int width, int height, boolean enabled) {
        // The arrow is drawn only for a JMenu whose popup has at least one visible child;
        // otherwise nothing is painted.
        if (item instanceof JMenu) {
            JPopupMenu pop = ((JMenu) item).getPopupMenu();
            if (pop != null) {
                for (Component kid : pop.getComponents()) {
                    if (kid.isVisible()) {
                        // Draws a right-pointing chevron whose tip sits one pixel inside the right
                        // edge, with half-height diff = round(4 * scale), e.g. 6 at scale 1.5. It
                        // is stroked at offsets 0 and -2 in the arrow color and at -1 in the
                        // shadow color.
                        int vCenter = y + height / 2;
                        int border = x + width - 1;
                        int diff = (int) Math.round(4 * scale);
                        int left = border - diff;

                        int[] arr1 = {left, border, left};
                        int[] arr2 = {vCenter - diff, vCenter, vCenter + diff};

                        g2.setColor(tintColor(ARROW_COLOR, enabled));
                        g2.drawPolyline(arr1, arr2, 3);
                        g2.translate(-2, 0);
                        g2.drawPolyline(arr1, arr2, 3);
                        g2.translate(1, 0);
                        g2.setColor(tintColor(ARROW_SHADOW, enabled));
                        g2.drawPolyline(arr1, arr2, 3);
                        return;
                    }
                }
            }
        }
    }

    private void paintMenuCheck(JMenuItem item, Graphics2D g2, int x, int y, int width, int height) {
        drawCheckBox(g2, x, y, width, height, item.isSelected() ? 1 : 0, false, item.isEnabled(), MARK_COLOR);
    }

    private void paintRadioMenuItem(JMenuItem item, Graphics2D g2, int x, int y, int width, int height) {
        drawRadioButton(g2, x, y, width, height, item.isSelected(), false, item.isEnabled(), MARK_COLOR);
    }

    private void paintCheckBox(JToggleButton b, Graphics2D g2, int x, int y, int width, int height) {
        // The state comes from an IThirdState button; otherwise it is 1 when the button is
        // selected and 0 when not. The hover animator's color becomes the border.
        drawCheckBox(g2, x, y, width, height,
                b instanceof IThirdState ? ((IThirdState) b).getSelectionState() : b.isSelected() ? 1 : 0,
                b.getModel().isArmed(), b.isEnabled(), animatorColor(b));
    }

    private void paintRadioButton(JToggleButton b, Graphics2D g2, int x, int y, int width, int height) {
        drawRadioButton(g2, x, y, width, height, b.isSelected(), b.getModel().isArmed(), b.isEnabled(), animatorColor(b));
    }

    private static Color tintColor(Color base, boolean enabled) {
        // Enabled colors pass through unchanged. When disabled, white becomes the light border
        // color and any other color becomes a light gray.
        return enabled ? base : base.equals(Color.WHITE) ? LIGHT_BORDER : blendColor(base, false, true, 50);
    }

    /**
     * Converts the color to gray using the 0.3/0.59/0.11 weighted sum divided by 3, then moves it
     * pct percent toward white or black, clamped to 0..255, keeping alpha. For example, a sum of
     * 150 gives 50, and 50 percent lighter gives 255 - 205 * 50 / 100 = 153.
     */
    private static Color blendColor(Color base, boolean disabled, boolean lighter, int pct) {
        if (disabled) {
            return base;
        }
        double temp = base.getRed() * 0.3 + base.getGreen() * 0.59 + base.getBlue() * 0.11;
        int value = (int)(temp / 3);
        if (lighter) {
            value = 255 - (255 - value) * (100 - pct) / 100;
        } else {
            value = value * (100 - pct) / 100;
        }
        if (value < 0) value = 0;
        if (value > 255) value = 255;
        return new Color(value, value, value, base.getAlpha());
    }

    private void drawCheckBox(Graphics2D g, int x, int y, int width, int height, int state, boolean armed, boolean enabled, Color border) {
        // The box is 13 units scaled, clamped to the area and centred vertically. Scale 1.5 gives
        // 20 pixels (19.5 rounded), and a height of 24 then moves y down by 2.
        int size = (int) Math.round(13 * scale);
        size = Math.min(size, width);
        size = Math.min(size, height);
        y += (height - size) / 2;

        border = tintColor((armed ? ARMED_BORDER : border), enabled);

        g.setColor(border);
        g.drawRect(x, y, size - 1, size - 1);
        g.setColor(tintColor((armed ? CHECK_FILL : WHITE_FILL), enabled));
        g.fillRect(x + 1, y + 1, size - 2, size - 2);

        // State 1 strokes a check mark whose points are laid out on the 13-unit box and scaled.
        // State 2 fills an inner square with a 50 percent blend of border and white, adding a
        // raised edge and one more inset square above scale 1. Any other state leaves the box
        // empty.
        if (state == 1) {
            Stroke before = g.getStroke();
            g.setStroke(new BasicStroke((float) (1.25 * scale), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
            g.setColor(border);
            Path2D.Double path = new Path2D.Double(Path2D.Double.WIND_NON_ZERO, 3);
            path.moveTo(x + 2.0 * scale, y + 6.9 * scale);
            path.lineTo(x + 5.0 * scale, y + 10.4 * scale);
            path.lineTo(x + 10.6 * scale, y + 3.6 * scale);
            g.draw(path);
            g.setStroke(before);
        } else if (state == 2) {
            g.setColor(tintColor(UIScaler.blendColor(border, Color.WHITE, 50), enabled));
            g.fillRect(x + 3, y + 3, size - 6, size - 6);
            g.fill3DRect(x + 3, y + 3, size - 7, size - 7, true);
            if (scale > 1) {
                g.fill3DRect(x + 4, y + 4, size - 9, size - 9, true);
            }
        }
    }

    private void drawRadioButton(Graphics2D g, int x, int y, int width, int height, boolean selected, boolean armed, boolean enabled, Color border) {
        // Uses the same sizing as the check box. The selected dot is inset by round(3 * scale), so
        // at scale 1 a 13-pixel button gets a 7-pixel dot.
        int size = (int) Math.round(13 * scale);
        size = Math.min(size, width);
        size = Math.min(size, height);
        y += (height - size) / 2;

        border = tintColor((armed ? ARMED_BORDER : border), enabled);

        g.setColor(border);
        g.fillOval(x, y, size, size);
        g.setColor(tintColor((armed ? CHECK_FILL : WHITE_FILL), enabled));
        g.fillOval(x + 1, y + 1, size - 2, size - 2);

        if (selected) {
            int diff = (int) Math.round(3 * scale);
            g.setColor(border);
            g.fillOval(x + diff, y + diff, size - diff * 2, size - diff * 2);
        }
    }

    private static Color animatorColor(JToggleButton b) {
        // The animator is created on each button's first paint and kept in its np.color client
        // property. Its listeners are therefore registered once, and later paints reuse its
        // current color.
        Object o = b.getClientProperty("np.color");
        if (o instanceof HoverAnimator) {
            return ((HoverAnimator)o).color;
        }
        HoverAnimator anim = new HoverAnimator(b);
        b.putClientProperty("np.color", anim);
        return anim.color;
    }
}
