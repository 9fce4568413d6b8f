/*
 * Shows one predefined element chosen by mode: a date or time text, a look-and-feel option-pane
 * icon, or a two-tone line or corner drawn over the label. The constructor fills the content once
 * through actionPerformed. Text modes then start a one-second Swing timer that calls
 * actionPerformed again to refresh the text, and dispose stops that timer. paint draws the line
 * modes as a line in one fixed color, one pixel away from a main line in the colorIndex color.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

import se.zenmelia.phantom.common.LocaleInfo;

public class PJUserWindowPredefined extends PJLabel implements ActionListener {
	// 1-9: time and date texts, 10-13: option pane icons, 14-28: line styles
	private final int mode;
	/**
	 * Color index for the main line in paint; zero or less falls back to a fixed default index.
	 */
	private final int colorIndex;
	/**
	 * Stays null until the first text update, so icon and line modes never create a timer.
	 */
	public Timer timer;

	public PJUserWindowPredefined(FontManager fontManager, int mode, int colorIndex) {
		super(fontManager);
		setOpaque(true);
		setHorizontalAlignment(mode<=9? SwingConstants.RIGHT : SwingConstants.LEFT);
		this.mode = mode;
		this.colorIndex = colorIndex;
		// Calling the listener directly gives the label its text or icon before it is first shown,
		// and for text modes starts the timer; the event argument is never read, so null is fine.
		actionPerformed(null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		String newText = null;
		String newIcon = null;
		switch (mode) {
		case 1:
			newText = LocaleInfo.getTimeHourMinute();
			break;
		case 2:
			newText = LocaleInfo.getTime();
			break;
		case 3:
			newText = LocaleInfo.getDateDayMonth();
			break;
		case 4:
			newText = LocaleInfo.getShortDate();
			break;
		case 5:
			newText = LocaleInfo.getDate();
			break;
		case 6:
			newText = Integer.toString(LocaleInfo.getDay(new Date()));
			break;
		case 7:
			newText = Integer.toString(LocaleInfo.getMonth(new Date()));
			break;
		case 8:
			// Two-digit year without padding: a year ending in 05 yields 5, not 05.
			newText = Integer.toString(LocaleInfo.getYear(new Date()) % 100);
			break;
		case 9:
			newText = Integer.toString(LocaleInfo.getYear(new Date()));
			break;
		case 10:
			newIcon = "information";
			break;
		case 11:
			newIcon = "warning";
			break;
		case 12:
			newIcon = "error";
			break;
		case 13:
			newIcon = "question";
			break;
		default:
			if (mode >= 14 && mode <= 28) {
				break;
			}
			// Any mode outside 1 to 28 shows this placeholder, and because it is text it also
			// starts the timer.
			newText = "<Error>";
		}

		if (newText != null) {
			// The timer is created once, on the first text update, and fires every 1000 ms with
			// this object as listener, so each tick re-reads the clock.
			if (timer == null) {
				timer = new javax.swing.Timer(1000, this);
				timer.start();
			}
			// Skips setText while the value is unchanged, e.g. within the same minute in
			// hour-minute mode, so a tick normally causes no repaint.
			if (!newText.equals(getText())) {
				setText(newText);
			}
		} else if (newIcon != null) {
			setVerticalAlignment(SwingConstants.TOP);
			// Mode 11 looks up the key OptionPane.warningIcon in the current look and feel; the
			// icon is pinned to the top of the label.
			setIcon(UIManager.getIcon("OptionPane." + newIcon + "Icon"));
		}

	}

	@Override
	public void paint(Graphics g) {
		// The label paints first, so the lines are drawn over its background.
		super.paint(g);
		g.setColor(ColorMapper.createColor(31));
		Color oc = ColorMapper.createColor(colorIndex > 0 ? colorIndex : 32);

		final int w = getWidth();
		final int h = getHeight();

		switch (mode) {
		case 14:
			// Each case draws the offset line in the first color and then the main line in oc;
			// e.g. mode 15 with h = 20 puts the offset line at y = 11 and the main line at y = 10.
			g.drawLine(0, +1, w, +1);
			g.setColor(oc);
			g.drawLine(0, 0, w, 0);
			break;
		case 15:
			g.drawLine(0, h / 2 + 1, w, h / 2 + 1);
			g.setColor(oc);
			g.drawLine(0, h / 2, w, h / 2);
			break;
		case 16:
			g.drawLine(0, h - 1, w, h - 1);
			g.setColor(oc);
			g.drawLine(0, h - 2, w, h - 2);
			break;
		case 17:
			g.drawLine(1, 0, 1, h);
			g.setColor(oc);
			g.drawLine(0, 0, 0, h);
			break;
		case 18:
			g.drawLine(w / 2 + 1, 0, w / 2 + 1, h);
			g.setColor(oc);
			g.drawLine(w / 2, 0, w / 2, h);
			break;
		case 19:
			// Right and bottom edges use w - 2 or h - 2 for the main line, because the last
			// visible column is w - 1 and the offset line takes it.
			g.drawLine(w - 1, 0, w - 1, h);
			g.setColor(oc);
			g.drawLine(w - 2, 0, w - 2, h);
			break;
		case 20:
			g.drawLine(1, 1, w, 1);
			g.drawLine(1, 2, 1, h);
			g.setColor(oc);
			g.drawLine(0, 0, w, 0);
			g.drawLine(0, 1, 0, h);
			break;
		case 21:
			g.drawLine(0, 1, w - 2, 1);
			g.drawLine(w - 1, 1, w - 1, h);
			g.setColor(oc);
			g.drawLine(0, 0, w - 2, 0);
			g.drawLine(w - 2, 1, w - 2, h);
			break;
		case 22:
			g.drawLine(1, 0, 1, h - 2);
			g.drawLine(1, h - 1, w, h - 1);
			g.setColor(oc);
			g.drawLine(0, 0, 0, h - 2);
			g.drawLine(1, h - 2, w, h - 2);
			break;
		case 23:
			g.drawLine(w - 1, 0, w - 1, h);
			g.drawLine(0, h - 1, w, h - 1);
			g.setColor(oc);
			g.drawLine(w - 2, 0, w - 2, h - 2);
			g.drawLine(0, h - 2, w - 2, h - 2);
			break;
		case 24:
			g.drawLine(0, 1, w, 1);
			g.drawLine(w / 2 + 1, 2, w / 2 + 1, h);
			g.setColor(oc);
			g.drawLine(0, 0, w, 0);
			g.drawLine(w / 2, 1, w / 2, h);
			break;
		case 25:
			g.drawLine(1, 0, 1, h);
			g.drawLine(2, h / 2 + 1, w, h / 2 + 1);
			g.setColor(oc);
			g.drawLine(0, 0, 0, h);
			g.drawLine(1, h / 2, w, h / 2);
			break;
		case 26:
			g.drawLine(w - 1, 0, w - 1, h);
			g.drawLine(0, h / 2 + 1, w - 2, h / 2 + 1);
			g.setColor(oc);
			g.drawLine(w - 2, 0, w - 2, h);
			g.drawLine(0, h / 2, w - 2, h / 2);
			break;
		case 27:
			g.drawLine(w / 2 + 1, 0, w / 2 + 1, h - 1);
			g.drawLine(0, h - 1, w, h - 1);
			g.setColor(oc);
			g.drawLine(w / 2, 0, w / 2, h - 2);
			g.drawLine(0, h - 2, w, h - 2);
			break;
		case 28:
			g.drawLine(w / 2 + 1, 0, w / 2 + 1, h);
			g.drawLine(0, h / 2 + 1, w, h / 2 + 1);
			g.setColor(oc);
			g.drawLine(w / 2, 0, w / 2, h);
			g.drawLine(0, h / 2, w, h / 2);
		}
	}

	@Override
	public boolean isFocusTraversable() {
		return false;
	}

	/**
	 * Swing timers keep firing until stopped; in icon and line modes the timer is null and this
	 * does nothing.
	 */
	public void dispose() {
        if (timer!= null) {
            timer.stop();
        }
	}

}
