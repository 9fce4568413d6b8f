/*
 * Wraps an AWT PrintJob and draws on its page Graphics, either from commands read out of a
 * Transaction or through direct calls to the same drawing methods, including painting a Swing
 * component. The constructor opens the job through Plaf.getPrintJob. If that fails or yields no
 * Graphics, the job stays null and isOpen reports false. Transaction type 253 draws one page: it
 * obtains a Graphics if needed, reads command codes until 0xFF, and hands each to a reader that
 * pulls its own arguments. It then disposes the Graphics, and type 254 ends the job. The current
 * colour is kept in a field so that fills with their own colour can restore it afterwards.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import se.zenmelia.phantom.common.Transaction;

class PrintSurface {

	/**
	 * Null means no job, in which case the page size and resolution read as 0 and isOpen is false.
	 */
	private PrintJob printJob;
	/**
	 * The current page's Graphics; it is null between pages once type 253 disposes it.
	 */
	private Graphics graphics;
	private Color color = Color.black;

	PrintSurface(SessionManager sessionManager, boolean isCharPrinter) {
		this(sessionManager, isCharPrinter, -1);
	}

	PrintSurface(SessionManager sessionManager, boolean isCharPrinter, int resolution) {
		try {
			printJob = Plaf.getPrintJob(JOptionPane.getRootFrame(), isCharPrinter ? "ZendaTec Print Window" : "ZendaTec Report", isCharPrinter ? 3 : 0, Phantom.doShowPrintDialogOnce(), resolution);
			// A null job from the dialog leaves the surface closed without logging.
			if (printJob != null) {
				graphics = printJob.getGraphics();
				// A job that gives no Graphics cannot be drawn on, so it is ended and dropped.
				if (graphics == null) {
					sessionManager.getPhantomApplet().logEvent("PrintJob error: Graphics is null");
					printJob.end();
					printJob = null;
				}
			}
		} catch (Throwable t) {
			// Any failure while opening is logged and leaves no job; callers learn of it through
			// isOpen.
			sessionManager.getPhantomApplet().logInternalProgramError("PrintJob error", t);
			printJob = null;
		}
	}

	int getPageHeight() {
		if (printJob != null) {
			return printJob.getPageDimension().height;
		} else {
			return 0;
		}
	}

	int getPageWidth() {
		if (printJob != null) {
			return printJob.getPageDimension().width;
		} else {
			return 0;
		}
	}

	int getPageResolution() {
		if (printJob != null) {
			return printJob.getPageResolution();
		} else {
			return 0;
		}
	}

	/**
	 * Style, size and RGB colour of the font a report page starts with.
	 */
	int getFontStyle() {
		// Valid only while a page Graphics exists, because it reads that Graphics' font without a
		// null check.
		return graphics.getFont().getStyle();
	}

	int getFontSize() {
		return graphics.getFont().getSize();
	}

	int getFontColor() {
		// Masks off the alpha byte; for example, opaque black 0xFF000000 gives 0.
		return color.getRGB() & 0xFFFFFF;
	}

	boolean isOpen() {
		if (printJob == null) {
			return false;
		} else {
			return true;
		}
	}

	void close() {
		if (printJob != null) {
			printJob = null;
		}
	}

	/**
	 * Always returns true; transaction types other than 253 and 254 are ignored.
	 */
	boolean processCommands(Transaction trans, int transType) {
		int fn;

		switch (transType) {
		case 253:
			// The Graphics is null at the start of every page after the first. If the job cannot
			// supply one, the rest of the transaction is skipped so the page's bytes are not
			// misread.
			if (graphics == null) {
				graphics = printJob.getGraphics();
				if (graphics == null) {
					trans.skipBytes(trans.getRemainingReadSize());
					break;
				}
			}
			fn = (int) trans.readByte();
			// A code with no case reads no arguments, so the next byte is taken as the next code.
			// Each reader must therefore consume exactly its own arguments.
			while (fn != 0xFF) {
				switch (fn) {
				case 0x01:
					readDrawLine(trans);
					break;
				case 0x02:
					readDrawRect(trans);
					break;
				case 0x03:
					readDrawText(trans);
					break;
				case 0x07:
					readFillRect(trans);
					break;
				case 0x08:
					readDrawOval(trans);
					break;
				case 0x09:
					readFillOval(trans);
					break;
				case 0x0A:
					readClearRect(trans);
					break;
				case 0x0B:
					readSetColor(trans);
					break;
				}
				fn = (int) trans.readByte();
			}
			// Disposing ends this page's Graphics; the next type 253 asks the job for a fresh one,
			// which for a PrintJob draws on the next page.
			graphics.dispose();
			graphics = null;
			break;
		case 254:
			printJob.end();
			break;
		}
		return true;
	}

	void dispose() {
		if (graphics != null) {
			graphics.dispose();
		}
		if (printJob != null) {
			printJob.end();
		}
	}

	// ================================

	void paintComponent(JComponent c, int x, int y, int w, int h) {
		// Nothing is painted when no page Graphics exists.
		if (graphics == null) {
			return;
		}

		// The clip, the translation and the component's bounds are all restored afterwards, so
		// surrounding drawing and the component's layout are unaffected. The bounds are set to w
		// by h so the component paints itself at the target size at the translated origin.
		Shape clip = graphics.getClip();

		graphics.setClip(x, y, w, h);
		graphics.translate(x, y);

		Rectangle r = c.getBounds();
		c.setBounds(x, y, w, h);

		c.paint(graphics);

		c.setBounds(r);
		graphics.translate(-x, -y);
		graphics.setClip(clip);
	}

	// ================================

	private void readDrawLine(Transaction trans) {
		// Java evaluates arguments left to right, so the stream order is x1, y1, x2, y2, width.
		this.drawLine(
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort()
		        );
	}

	void drawLine(int x1, int y1, int x2, int y2, int width) {
		// A width of 1 draws a thin line; any other width is drawn as a band of that width from
		// the first point to the second.
		if (width == 1) {
			graphics.drawLine(x1, y1, x2, y2);
		} else {
			if (x1 == x2) {
				// Example: from (10,50) to (10,20) with width 3, this fills x 10, y 20, 3 wide and
				// 30 tall.
				graphics.fillRect(x1, Math.min(y1, y2), width, Math.abs(y2 - y1));
			} else {
				graphics.fillRect(Math.min(x1, x2), y1, Math.abs(x2 - x1), width);
			}
		}
	}

	private void readDrawRect(Transaction trans) {
		this.drawRect(
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort()
		        );
	}

	void drawRect(int x, int y, int w, int h, int width) {
		if (width == 1) {
			graphics.drawRect(x, y, w, h);
		}
	}

	private void readDrawText(Transaction trans) {
		// The stream order is x, y, text, font family, size, style, alignment. drawTextNamed takes
		// size before style, while the Font constructor takes style before size.
		drawTextNamed(
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        trans.readString(),
		        trans.readString(),
		        (int) trans.readByte(),
		        (int) trans.readByte(),
		        (int) trans.readByte()
		        );
	}

	void drawTextNamed(int x, int y, String text, String fontFamily, int fontSize, int fontStyle, int alignment) {
		this.drawText(x, y, text, new Font(fontFamily, fontStyle, fontSize), alignment);
	}

	void drawText(int x, int y, String text, Font font, int alignment) {
		graphics.setFont(font);
		graphics.setColor(color);
		FontMetrics fm = graphics.getFontMetrics();

		switch (alignment) {
		case 0: //LEFT
			graphics.drawString(text, x, y);
			break;
		case 1: //RIGHT
			// With alignment 1, x is the right edge; a 40-pixel-wide text at x 100 starts at 60.
			// With alignment 2 it is centred on x and starts at 80. Any other value draws nothing.
			graphics.drawString(text, x - fm.stringWidth(text), y);
			break;
		case 2: //CENTER
			graphics.drawString(text, x - fm.stringWidth(text) / 2, y);
			break;
		}
	}

	private void readFillRect(Transaction trans) {
		// The fill colour is the fifth value read; Color(int) treats it as RGB with full opacity.
		this.fillRect(
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readLong()
		        );
	}

	void fillRect(int x, int y, int w, int h, int color) {
		// The fill uses its own colour, then the current drawing colour is restored so later lines
		// and text keep it.
		graphics.setColor(new Color(color));
		graphics.fillRect(x, y, w, h);
		graphics.setColor(this.color); // restore color
	}

	private void readDrawOval(Transaction trans) {
		this.drawOval(
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort()
		        );
	}

	void drawOval(int x, int y, int w, int h) {
		graphics.drawOval(x, y, w, h);
	}

	private void readFillOval(Transaction trans) {
		this.fillOval(
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readLong()
		        );
	}

	void fillOval(int x, int y, int w, int h, int color) {
		graphics.setColor(new Color(color));
		graphics.fillOval(x, y, w, h);
		graphics.setColor(this.color);
	}

	private void readClearRect(Transaction trans) {
		this.clearRect(
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort(),
		        (int) trans.readShort()
		        );
	}

	void clearRect(int x, int y, int w, int h) {
		// A print job's graphics clear to black; a cleared area of a page is white paper.
		fillRect(x, y, w, h, 0xFFFFFF);
	}

	private void readSetColor(Transaction trans) {
		this.setColor(new Color(trans.readLong()));
	}

	void setColor(Color color) {
		// Stored in the field so fills can restore it and getFontColor can report it.
		this.color = color;
		graphics.setColor(this.color);
	}

	// ================================

	FontMetrics getFontMetrics(Font font) {
		// Returns null without a job. Otherwise it obtains a page Graphics if needed and falls
		// back to the current font's metrics when no font is given.
		if (printJob == null) {
			return null;
		}
		if (graphics == null) {
			graphics = printJob.getGraphics();
		}
		FontMetrics fm = null;
		if (font != null) {
			fm = graphics.getFontMetrics(font);
		}
		if (fm == null) {
			fm = graphics.getFontMetrics();
		}
		return fm;
	}

}
