package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Glyph drawing for the game's text, done with the MIDP system font in 14-pixel rows; '&' and '|'
 * break a line.
 */
public final class BitmapFont2 {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Width of a wide glyph: wrapping keeps this much room before the right edge.
	 */
	public static int probeWidth = FONT.charWidth('W');

	public static int charWidth(char ch) {
		return FONT.charWidth(ch);
	}

	/**
	 * Draws in the current colour with its top-left at x, y; returns the advance.
	 */
	public static int drawChar(Graphics g, char ch, int x, int y) {
		g.setFont(FONT);
		g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
		return FONT.charWidth(ch);
	}

	/**
	 * The glyph over its shadow, one pixel down and right.
	 */
	public static void drawCharShadow(Graphics g, char ch, int x, int y, int textColor, int shadowColor) {
		g.setColor(shadowColor);
		drawChar(g, ch, x + 1, y + 1);
		g.setColor(textColor);
		drawChar(g, ch, x, y);
	}

	/**
	 * Wraps text within width from x; a shadow colour of -1 draws no shadow, and centred centres
	 * each line in the width. Returns the height used.
	 */
	public static int drawWrapped(Graphics g, char[] text, int x, int y, int width, int textColor, int shadowColor,
			boolean centred) {
		int length = text.length;
		int lineY = y;
		int start = 0;
		while (start < length) {
			// One line: up to a break character or the last glyph that fits, at least one glyph.
			int end = start;
			int lineWidth = 0;
			while (end < length && text[end] != '&' && text[end] != '|') {
				int w = FONT.charWidth(text[end]);
				if (lineWidth + w > width && end > start) {
					break;
				}
				lineWidth += w;
				end++;
			}
			int next = end;
			if (end < length && (text[end] == '&' || text[end] == '|')) {
				next = end + 1;
			} else if (end < length) {
				// Break at the last space of the line when there is one.
				for (int i = end - 1; i > start; i--) {
					if (text[i] == ' ') {
						end = i;
						next = i + 1;
						break;
					}
				}
			}
			int penX = x;
			if (centred) {
				penX = x + (width - FONT.charsWidth(text, start, end - start) >> 1);
			}
			for (int i = start; i < end; i++) {
				char ch = text[i];
				if (shadowColor != -1) {
					drawCharShadow(g, ch, penX, lineY, textColor, shadowColor);
				} else {
					g.setColor(textColor);
					drawChar(g, ch, penX, lineY);
				}
				penX += FONT.charWidth(ch);
			}
			lineY += 14;
			start = next;
		}
		return lineY - y;
	}
}
