/*
 * Maps server font numbers to scaled AWT fonts and supplies line metrics for them, through one
 * shared instance. getFont splits a 16-bit number into one of six family slots chosen at
 * construction, a style and a size. It applies the display scaling set by initFont and any ratio
 * scaling, then caches the result. A server-sent list read by substituteFonts overrides entries
 * that use the same number layout. Server-sent metrics, stored per font, take precedence over
 * local FontMetrics in the height, ascent, descent and width getters, and getAllFontMetrics writes
 * local metrics in the record layout readFontMetrics reads. Changes to scaling, substitutions or
 * an enabled ratio clear the cache and rebuild DEFAULT from number 10; Font objects handed out
 * earlier keep their old settings.
 */
package se.zenmelia.phantom.client;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import se.zenmelia.phantom.common.Transaction;

public class FontManager {

	/**
	 * Created when the class loads, so its constructor runs with scaling 1.0 until initFont is
	 * called.
	 */
	private static final FontManager instance = new FontManager();
	/**
	 * Keyed by font description plus current scaling and never cleared.
	 */
	private static final HashMap<String,Integer> lowerCaseWidthCache = new HashMap<String,Integer>();
	
	/**
	 * True only after setFontRatio enables a ratio other than 100% on either axis; deriveScaled
	 * then stretches fonts by ratioX and ratioY.
	 */
	private boolean ratioScaling;
	private double ratioX = 1.0;
	private double ratioY = 1.0;
	private double scaling = 1.0;
	private double imageScale = 1.0;
	/**
	 * Built lazily by buildTextAttributes and nulled by resetFonts so it follows the current
	 * scaling.
	 */
	private Map<TextAttribute,Object> textAttributes;
	
	/**
	 * Keyed by the masked 16-bit number; entries that fell back to DEFAULT hold that Font, so the
	 * map must be cleared whenever DEFAULT is rebuilt.
	 */
	private final HashMap<Integer,Font> fontCache = new HashMap<Integer,Font>();
	private final HashMap<Font,Font> derivedFontCache = new HashMap<Font,Font>();
	/**
	 * Server-sent metrics keyed by Font.hashCode(), each {height, ascent, descent, average width};
	 * null until resetFonts or readFontMetrics creates it.
	 */
	private HashMap<Integer,int[]> metricsByFont;
	/**
	 * Null when no substitution is active, so lookups can skip it.
	 */
	private HashMap<Integer,StyledFont> substitutions;
	/**
	 * Family names for font indexes 1 to 6; slots 1, 4 and 5 share the monospaced choice and slot
	 * 6 serves font number 10.
	 */
	private final String[] fontNames;
	/**
	 * Font for number 10, also returned for number 0 and for numbers whose index is out of range.
	 */
	public Font DEFAULT;
	
	
	/**
	 * Each slot takes the first listed family that Plaf reports as installed, ending at a logical
	 * font name.
	 */
	public FontManager() {
		String M, S, T;
		M = "Courier New";
		if (!Plaf.hasFont(M)) {
			M = "Courier";
			if (!Plaf.hasFont(M))
				M = "monoSpaced";
		}
		S = "Helvetica";
		if (!Plaf.hasFont(S))
			S = "SansSerif";
		T = "Times New Roman";
		if (!Plaf.hasFont(T)) {
			T = "Times Roman";
			if (!Plaf.hasFont(T)) {
				T = "TimesRoman";
				if (!Plaf.hasFont(T))
					T = "Serif";
			}
		}
		String D = "Dialog";
		if (!Plaf.hasFont(D))
			D = S;
		fontNames = new String[] { M, S, T, M, M, D };
		
		// Must follow fontNames, since getFont(10) builds from slot 6.
		DEFAULT = getFont(10);
	}
	
	
	public static FontManager getInstance() {
		return instance;
	}

	
	/**
	 * Kerning is on only when scaling is above 1, and zero tracking is added only below 1.75; at
	 * scaling 1 or less the map is empty.
	 */
	private Map<TextAttribute,Object> buildTextAttributes() {
		if (textAttributes == null) {
			HashMap<TextAttribute,Object> attr = new HashMap<TextAttribute,Object>();
			if (scaling > 1) {
				attr.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
				if (scaling < 1.75F)
					attr.put(TextAttribute.TRACKING, -0.0F);
			}
			textAttributes = Collections.unmodifiableMap(attr);
		}
		return textAttributes;
	}
	
	
	/**
	 * Ratio transform first, when enabled, then the shared attributes; e.g. ratioX 1.2 and ratioY
	 * 1.0 widen glyphs by 20% without changing height.
	 */
	Font deriveScaled(Font font) {
		if (ratioScaling) {
			AffineTransform xform = new AffineTransform();
			xform.setToScale(ratioX, ratioY);
			font = font.deriveFont(xform);
		}
		return font.deriveFont(buildTextAttributes());
	}
	
	
	/**
	 * Checks the cache, then substitutions, then decodes the number; whatever results, including a
	 * DEFAULT fallback, is cached under the masked number.
	 */
	public synchronized Font getFont(final int srvrFontNumber) {
		final int i = srvrFontNumber & 0xFFFF;
		if (i == 0)
			return DEFAULT;

		Integer key = i;
		Font font = fontCache.get(key);
		if (font == null) {
			if (substitutions != null) {
				StyledFont sf = substitutions.get(key);
				if (sf != null)
					font = sf.font;
			}
			if (font == null) {
				// Bit 0-7 (mask 0x00FF) - Font size
				// Bit 8-13 (mask 0x3F00) - Font index, starting at one (1); font number 10 uses index 6
				// Bit 14 (mask 0x4000)	- Bold
				// Bit 15 (mask 0x8000)	- Italic
				final int size = i & 0xFF;
				// Example: 0x420C gives size 12, index 2 and bold, so createFont(1, BOLD, 12) uses
				// the sans-serif slot at point size 16 when scaling is 1.
				final int fontIx = (i >> 8) & 63;
				final int fontStyle = ((i & 0x4000) != 0? Font.BOLD : 0) | ((i & 0x8000) != 0? Font.ITALIC : 0);
				// Any number other than 10 whose index is 0 or above 6 falls back to DEFAULT.
				final int askedIx = (i == 10? 6 : fontIx);

				if (askedIx > 0 && askedIx <= 6)
					font = createFont(askedIx - 1, fontStyle, size);
				if (font == null)
					font = DEFAULT;	// default is already prepared, scaled and styled
			}
			fontCache.put(key, font);
		}
		return font;
	}
	
	
	/**
	 * Returns the fontStyleIndex of the substitution for this number, or 0 when none; number 0 is
	 * looked up as 10, the key DEFAULT is built from.
	 */
	public synchronized int getFontHeightOffset(int srvrFontNumber) {
		int i = srvrFontNumber & 0xFFFF;
		int result = 0;
		if (substitutions != null) {
			if (i == 0)
				i = 10;
			StyledFont sf = substitutions.get(i);
			if (sf != null)
				result = sf.fontStyleIndex;
		}
		return result;
	}
	
	
	/**
	 * Results are not cached; index 0 or above 4 gives DEFAULT. Example: 0x0052 gives size 10 and
	 * index 2, so slot 2 plain at point size 14 when scaling is 1.
	 */
	public synchronized Font getBGFont(final int s) {
		final int i = s & 0xFFFF;
		if (i == 0)
			return DEFAULT;

		// Bit 0-2 (mask 0x0007) - Font index, starting at one (1); index 4 is always bold
		// Bit 3-12 (mask 0x1FF8) - Font size
		// Bit 14 (mask 0x4000) - Bold
		// Bit 15 (mask 0x8000) - Italic
		final int size = (i >> 3) & 0x03FF;
		final int fontIx = i & 0x0007;
		final int fontStyle = (fontIx == 0x0000 || fontIx == 0x0004? Font.BOLD : ((i & 0x4000) != 0? Font.BOLD : 0) | ((i & 0x8000) != 0? Font.ITALIC : 0));

		Font font = DEFAULT;
		if (fontIx > 0 && fontIx <= 4)
			font = createFont(fontIx - 1, fontStyle, size);
		return font;
	}
	
	
	/**
	 * Prefers the server-sent value for this exact font and falls back to local metrics; ascent,
	 * descent and width follow the same rule.
	 */
	public int getFontHeight(final FontMetrics fm) {
		final int[] result = findMetrics(fm);
		return (result != null? result[0] : fm.getHeight());
	}
	
	
	public int getFontAscent(final FontMetrics fm) {
		final int[] result = findMetrics(fm);
		return (result != null? result[1] : fm.getAscent());
	}
	
	
	public int getFontDescent(final FontMetrics fm) {
		final int[] result = findMetrics(fm);
		return (result != null? result[2] : fm.getDescent());
	}
	
	
	public int getLowerCaseAverageCharWidth(final FontMetrics fm) {
		final int[] result = findMetrics(fm);
		if (result != null)
			return result[3];

		final Font font = fm.getFont();
		final String key = font.toString() + '\t' + scaling;
		synchronized(lowerCaseWidthCache) {
			Integer value = lowerCaseWidthCache.get(key);
			if (value != null)
				return value;
			// The sample has 39 characters, so a total width of 273 pixels gives 7.
			final int avg = fm.stringWidth("abcdefghijklmnopqrstuvwxyz 0123456789MW") / 39;
			lowerCaseWidthCache.put(key, avg);
			return avg;
		}
	}
	
	
	/**
	 * Leaves an empty metrics map, so the getters use local metrics; textAttributes is nulled
	 * before DEFAULT is rebuilt so the new DEFAULT gets attributes for the current scaling.
	 */
	public synchronized void resetFonts() {
		metricsByFont = new HashMap<Integer,int[]>();
		substitutions = null;
		fontCache.clear();
		derivedFontCache.clear();
		textAttributes = null;
		DEFAULT = getFont(10);
	}
	
	
	/**
	 * Reads records until a size byte of 0: size 1 starts a metrics block, any other size is
	 * followed by a flags byte and a counted list of candidates, each with size, flags, name and
	 * height offset.
	 */
	public synchronized void substituteFonts(final Phantom phantom, Transaction T) {
		if (phantom.isEditor())
			T.skipBytes(5);

		final StringBuilder sb = new StringBuilder();
		// Replaced at once, so getFont calls made while reading see only records read so far.
		substitutions = new HashMap<Integer,StyledFont>();
		while (true) {
			final int size = T.readByte();
			if (size == 0) {
				if (sb.length() > 0)
					phantom.logEvent("\nFont substitution list:" + sb.append('\n'));
				if (substitutions.isEmpty())
					substitutions = null;
				// Clearing before rebuilding DEFAULT lets number 10 pick up its substitution, if
				// any.
				fontCache.clear();
				derivedFontCache.clear();
				DEFAULT = getFont(10);
				return;
			}
			if (size == 1) {
				readFontMetrics(T);
				continue;
			}
			final int fontFlags = T.readByte();
			int bestSize = 0, bestFontFlags = 0, bestFontHeightOffset = 0;
			String fontName = null;
			final int n = T.readByte();
			String otherFonts = "";
			// Candidates: the first one available on this system is used
			for (int j = 0; j < n; j++) {
				final int candidateSize = T.readUShort();
				final int candidateFlags = T.readByte();
				final String candidateName = T.readString();
				final int candidateHeightOffset = T.readShort();
				// Unmatched names and those after the first match go into otherFonts, which is
				// logged only when nothing matched.
				if (fontName == null && Plaf.hasFont(candidateName)) {
					bestSize = candidateSize;
					bestFontFlags = candidateFlags;
					fontName = candidateName;
					bestFontHeightOffset = candidateHeightOffset;
				}
				else {
					if (!otherFonts.isEmpty())
						otherFonts = otherFonts + ',';
					otherFonts = otherFonts + candidateName;
				}
			}
			// The low four bits are also used to index fontNames, from 1, with 0 naming the default
			// font as number 10 does; a value above 6 would go past its six slots.
			final int fontIndex = fontFlags & 0xF;
			final String fontIndexName = fontNames[(fontIndex == 0 ? 6 : fontIndex) - 1];
			if (fontName != null) {
				sb.append("\n - Font index ").append(fontIndex).append(" \"").append(fontIndexName).append("\" ").append(size);
				// Same key getFont uses: size 12 with flags 0x42 gives index 2 and bold, key
				// 0x420C; flag bits 4 and 5 are ignored.
				int key = size | fontIndex << 8;
				if ((fontFlags & 0x40) != 0) {
					key |= 0x4000;
					sb.append(" Bold");
				}
				if ((fontFlags & 0x80) != 0) {
					key |= 0x8000;
					sb.append(" Italic");
				}
				// Example: bestSize 11 at scaling 1.5 gives 17 (16.5 rounded).
				final int scaledSize = scaleSize(bestSize);
				sb.append(" -> \"").append(fontName).append("\" ");
				// Sizes of 400 and above are given in hundredths
				if (bestSize >= 400) {
					sb.append(bestSize / 100.0F);
					if (scaledSize != bestSize)
						sb.append(" scaled ").append(scaledSize / 100.0F);
				}
				else {
					sb.append(bestSize);
					if (scaledSize != bestSize)
						sb.append(" scaled ").append(scaledSize);
				}
				if ((bestFontFlags & 0x4000) != 0)
					sb.append(" Bold");
				if ((bestFontFlags & 0x8000) != 0)
					sb.append(" Italic");
				if (bestFontHeightOffset != 0) {
					sb.append(", font height offset ").append(bestFontHeightOffset);
					// Only the scaled offset is stored.
					final int scaledOffset = scaleSize(bestFontHeightOffset);
					if (scaledOffset != bestFontHeightOffset) {
						sb.append(" scaled ").append(scaledOffset);
						bestFontHeightOffset = scaledOffset;
					}
				}
				substitutions.put(key, new StyledFont(phantom, this, fontName, scaledSize, bestFontFlags, bestFontHeightOffset));
				continue;
			}
			String tried = otherFonts + ". Available fonts: ";
			for (String available : Plaf.getAvailableFonts())
				tried = tried + "\n - " + available;
			phantom.logEvent("Font substitution for font index " + fontIndex + " (" + fontIndexName + ") size " + size + " not in font list: tried font names " + tried);
		}
	}
	
	
	/**
	 * One record per distinct font for number 10 and for indexes 1 to 6, sizes 4 to 24, plain,
	 * bold and italic (the style step stops after 0x8000, so no bold-italic), then the 0xFFFF end
	 * marker.
	 */
	public void getAllFontMetrics(Transaction T) {
		HashSet<String> done = new HashSet<String>();
		appendFontMetrics(done, T, 10);
		for (int ix = 1; ix <= 6; ix++)
			for (int size = 4; size <= 24; size++)
				for (int style = 0; style <= 0x8000; style += 0x4000)
					appendFontMetrics(done, T, size | ix << 8 | style);
		T.appendUShort(0xFFFF);
	}
	
	
	private void appendFontMetrics(HashSet<String> done, Transaction T, int fontNumber) {
		Font font = getFont(fontNumber);
		// Numbers resolving to the same Font, such as DEFAULT fallbacks, are sent once.
		if (!done.add(font.toString()))
			return;
		FontMetrics fm = Plaf.getFontMetrics(font);
		T.appendUShort(fontNumber);
		T.appendByte(fm.getHeight());
		T.appendByte(fm.getAscent());
		T.appendByte(fm.getDescent());
		// Unlike getLowerCaseAverageCharWidth this samples 36 characters, and each value goes into
		// one byte.
		T.appendByte(fm.stringWidth("abcdefghijklmnopqrstuvwxyz0123456789") / 36);
	}
	
	
	/**
	 * Reads 16-bit numbers, each followed by four bytes in appendFontMetrics order, until 0xFFFF.
	 */
	private void readFontMetrics(Transaction T) {
		metricsByFont = new HashMap<Integer,int[]>();
		while (true) {
			int fontNumber = T.readUShort();
			if (fontNumber == 0xFFFF) {
				// Fonts cached while reading may predate substitutions later in the list, so they
				// are dropped.
				fontCache.clear();
				derivedFontCache.clear();
				return;
			}
			Font font = getFont(fontNumber);
			int[] metrics = { T.readByte(), T.readByte(), T.readByte(), T.readByte() };
			// Numbers mapping to one font share an entry and the first one read wins.
			Integer key = font.hashCode();
			if (metricsByFont.get(key) == null)
				metricsByFont.put(key, metrics);
		}
	}
	
	
	private int[] findMetrics(FontMetrics fm) {
		// A local copy keeps the null check and lookup on the same map if another thread replaces
		// it.
		HashMap<Integer,int[]> metrics = metricsByFont;
		if (metrics == null)
			return null;
		return metrics.get(fm.getFont().hashCode());
	}
	
	
	/**
	 * Percentages outside 1 to 1000 become 100, and enabling with both at 100 counts as disabling;
	 * e.g. x=120, y=80 gives ratios 1.2 and 0.8 and rebuilds the cache.
	 */
	public synchronized void setFontRatio(int x, int y, boolean enable) {
		if (x <= 0 || x > 1000)
			x = 100;
		if (y <= 0 || y > 1000)
			y = 100;
		if (enable && (x != 100 || y != 100)) {
			System.out.println("Server enables ratio font scaling: x=" + x + "%, y=" + y + '%');
			ratioX = x / 100.0;
			ratioY = y / 100.0;
			ratioScaling = true;
			fontCache.clear();
			derivedFontCache.clear();
			DEFAULT = getFont(10);
		}
		else {
			ratioY = 1.0;
			ratioX = 1.0;
			if (ratioScaling) {
				ratioScaling = false;
				System.out.println("Server disables ratio font scaling");
			}
		}
	}
	
	
	private Font createFont(final int fontNameIndex, final int fontStyle, final int size) {
		// Point size is round((size + 4) * scaling); size 10 at scaling 1.5 gives 21.
		return deriveScaled(new Font(fontNames[fontNameIndex], fontStyle, scaleHeightOffset(size)));
	}
	
	
	private int scaleHeightOffset(final int size) {
		return (int)Math.round((size + 4) * scaling);
	}
	
	
	private int scaleSize(final int size) {
		return (int)Math.round(size * scaling);
	}
	

	public void initFont(String param) {
		initFont(param, true);
	}
	
	
	/**
	 * Defaults to the system percentage; a non-integer parameter is reported and that default
	 * kept.
	 */
	public void initFont(String param, boolean verbose) {
		int percent = (int)(Plaf.getSystemScaling() * 100);
		if (param != null) {
			try { percent = Integer.parseInt(param); }
			catch (NumberFormatException e) { System.err.println("Ignoring invalid FONT/SCALE value parameter \"" + param + "\" (range 50-800): not an integer value"); }
		}
		initFont(percent, verbose, false);
	}

	
	public void initFont(int percent, boolean verbose, boolean isGraphics2D) {
		int systemPercent = (int)(Plaf.getSystemScaling() * 100);
		// Values outside 50 to 800 fall back to the system percentage, with 0 taken silently as a
		// request for it.
		if (percent < 50 || percent > 800) {
			if (percent != 0)
				System.err.println("Ignoring invalid FONT/SCALE value parameter \"" + percent + "\" (range 50-800), system scale of " + systemPercent + "% will be used");
			percent = systemPercent;
		}
		// When Java 2D already applies a UI scale above 1 outside Graphics2D use, scaling is
		// relative to the system percentage: 200% with system 150% gives 1.333, otherwise 2.0.
		int scale = (isGraphics2D || Plaf.java2D_UIScale <= 1.0? 100 : systemPercent);
		imageScale = scaling = (double)percent / scale;
		if (!isGraphics2D)
			Plaf.assignScaling(scaling);
		if (verbose)
			System.out.println("Display scaling = " + percent + "%, effective = " + (int)(scaling * 100D) + '%');
		
		// Must follow the scaling assignment, since it rebuilds attributes and DEFAULT from it.
		resetFonts();
	}
	
	
	/**
	 * Uses whatever imageScale the last initFont call set, for both axes.
	 */
	public void init(ImageManager im) {
		im.setImageScaling(imageScale, imageScale);
	}
	

	public double getImageScale() {
		return imageScale;
	}
	
	
	public double getRatioX() {
		return ratioX;
	}
	
	
	public double getRatioY() {
		return ratioY;
	}
	
	
	boolean isRatioScaling() {
		return ratioScaling;
	}
	
	
	public double getScaling() {
		return scaling;
	}
}
