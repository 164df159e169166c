/*
 * Singleton text renderer that measures, wraps and draws char arrays, handing glyph drawing and
 * widths for its own font to the static methods of BitmapFont2. drawSystemText, drawScrollable and
 * drawOutlinedGlyph use the platform system font instead. In every wrapping and measuring method,
 * '&' and '|' force a line break. Glyph rows are 14 pixels apart, and system-font rows are
 * font.getHeight() apart. drawScrollable wraps and clips the text, then stores pageCount and draws
 * either a scroll bar or page arrows. loadFont fills the glyph tables that findGlyphOffset
 * searches.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    public static final Font font = Font.getFont(0, 0, 8);

    private static BitmapFont instance;

    /**
     * Four diagonal offsets, paired index by index with outlineDy, give one shadow pass each in
     * the outlined draws.
     */
    private int[] outlineDx = {1, 1, -1, -1};

    private int[] outlineDy = {1, -1, 1, -1};

    /**
     * Set from the font header; drawDigits moves every digit left by this many pixels.
     */
    public int leftPad;

    @SuppressWarnings("unused")
    private int ascent;

    /**
     * 30 until loadFont replaces it from the header; getLineSpacing adds 2 to it.
     */
    private int lineHeight;

    private int narrowWidth;

    private int wideWidth;

    private int glyphCount;

    @SuppressWarnings("unused")
    private int padding;

    private char[] glyphChars;

    /**
     * Start of each glyph's bytes in glyphBitmap, parallel to glyphChars.
     */
    private short[] glyphOffsets;

    private byte[] glyphBitmap;

    /**
     * Toggled on each drawPageArrows call that gets past its early return, so the arrows move 2
     * pixels outward on every other frame.
     */
    private boolean arrowFlip;

    public int lineCount;

    /**
     * Written only when drawScrollable's text is taller than its clip; otherwise it keeps its last
     * value.
     */
    public int pageCount;

    private int[] scratch;

    public static BitmapFont getInstance() {
        if (instance == null)
            instance = new BitmapFont();
        return instance;
    }


    private BitmapFont() {
        lineHeight = 30;
    }

    public final void release() {
    }

    public final int getLineSpacing() {
        return lineHeight + 2;
    }

    @SuppressWarnings("unused")
    private void loadFont(String resource) {
        // Header layout read in order: short glyph count, byte line height, skipped byte, short
        // wide width, byte leftPad, skipped byte, short narrow width, skipped int, then per glyph
        // a short char code followed by its bitmap bytes.
        try {
            DataInputStream dis = ImageUtil.openDataStream(resource);

            glyphCount = dis.readShort();
            glyphChars = new char[glyphCount];
            glyphOffsets = new short[glyphCount];

            lineHeight = dis.read();
            dis.read();

            wideWidth = dis.readShort();
            leftPad = dis.read();
            dis.read();

            narrowWidth = dis.readShort();

            // Sized for the worst case of every glyph being wide, then trimmed to the real total
            // at the end.
            byte[] bitmap = new byte[glyphCount * wideWidth];

            dis.readInt();

            short offset = 0;

            for (int i = 0; i < glyphCount; i++) {
                glyphChars[i] = (char) dis.readShort();

                // Each glyph's byte count is fixed by its code, not stored in the stream. For
                // example, with narrow 2 and wide 4, the codes 'A', 'B', then one above 127 give
                // offsets 0, 2, 4 and a total of 8.
                int width = isWide(glyphChars[i]) ? wideWidth : narrowWidth;
                dis.readFully(bitmap, offset, width);

                glyphOffsets[i] = offset;
                offset += (short) width;
            }

            // Any failure is swallowed here and in the outer catch, leaving the fields assigned so
            // far.
            try {
                dis.close();
            } catch (Exception e) {
            }

            glyphBitmap = new byte[offset];
            System.arraycopy(bitmap, 0, glyphBitmap, 0, offset);

        } catch (Exception e) {
        }
    }

    /**
     * Codes above 127 use wideWidth; ASCII uses narrowWidth.
     */
    private static boolean isWide(char ch) {
        return ch > '\u007f';
    }

    public static void drawRun(Graphics g, char[] text, int off, int len, int x, int y) {
        int end = off + len;

        // The pen advances by whatever BitmapFont2.drawChar returns for each character.
        for (int i = off; i < end; i++) {
            char ch = text[i];
            x += BitmapFont2.drawChar(g, ch, x, y);
        }
    }

    public final void drawText(Graphics g, char[] text, int x, int y) {
        drawRun(g, text, 0, text.length, x, y);
    }

    public final void drawCentered(Graphics g, char[] text, int off, int len, int width, int y) {
        // Centres the first len characters on x = 160; a width of 60 starts drawing at 130.
        int textWidth = measureRange(text, 0, len);
        int x = 160 - (textWidth >> 1);
        drawRun(g, text, 0, len, x, y);
    }

    public final void drawCenteredText(Graphics g, char[] text, int centerX, int y) {
        int textWidth = measureWidth(text);
        int x = centerX - (textWidth >> 1);
        drawRun(g, text, 0, text.length, x, y);
    }

    public final int measureHeight(char[] text, int maxWidth) {
        int lines = 0;
        int lineWidth = 0;

        // A new line is counted at each break character and before any character that would push
        // the line past maxWidth. For example, maxWidth 20 and three 8-pixel characters give 8,
        // 16, then a wrap, so the result is 2 × 14 = 28.
        for (int i = 0; i < text.length; i++) {
            char ch = text[i];

            if (ch != '&' && ch != '|') {
                int w = BitmapFont2.charWidth(ch);

                if (lineWidth + w > maxWidth) {
                    lines++;
                    lineWidth = 0;
                }

                lineWidth += w;
            } else {
                lines++;
                lineWidth = 0;
            }
        }

        return (lines + 1) * 14;
    }

    public final int drawWrapped(Graphics g, char[] text, int startX, int startY, int lineLimit) {
        int x = startX;
        int y = startY;

        // Widths below 50 are raised to 50, so the hard right limit is always at least startX +
        // 70.
        if (lineLimit < 50) {
            lineLimit = 50;
        }

        int right = startX + lineLimit + 20;
        // Soft limit: a space that crosses it starts a new line early unless it lies among the
        // last 6 characters.
        int rightEdge = right - BitmapFont2.probeWidth;
        int length = text.length;
        int margin = length - 6;

        for (int i = 0; i < length; i++) {
            char ch = text[i];

            if (ch == '&' || ch == '|') {
                x = startX;
                y += 14;
                continue;
            }

            int w = BitmapFont2.charWidth(ch);
            int nextX = x + w;

            // On a wrap, a space is drawn at startX but leaves the pen there so the next word
            // begins at the margin. Any other character is drawn at startX and advances normally.
            if (nextX > right || (ch == ' ' && nextX > rightEdge && i < margin)) {
                x = startX;
                y += 14;
                nextX = startX;
                if (ch != ' ') {
                    nextX = x + w;
                }
            }

            BitmapFont2.drawChar(g, ch, x, y);
            x = nextX;
        }

        // Height used, including the last row; a single unbroken row returns 14.
        return (y + 14) - startY;
    }

    // Wraps text with the system font from a fixed margin of 5; the position arguments are not used.
    public static int drawSystemText(Graphics g, char[] text, int x, int y, int maxWidth) {
        int lineWidth = 0;
        int penX = 5;
        int penY = 5;

        for (int i = 0; i < text.length; i++) {
            char ch = text[i];

            if (ch != '&' && ch != '|') {
                int w = font.charWidth(ch);

                if (lineWidth + w > maxWidth) {
                    lineWidth = 0;
                    penY += font.getHeight();
                    penX = 5;
                }

                g.drawChar(ch, penX, penY, 0);
                lineWidth += w;
                penX += w;
            } else {
                lineWidth = 0;
                penX = 5;
                penY += font.getHeight();
            }
        }

        // Height from the top margin to the bottom of the last row.
        return penY + font.getHeight() - 5;
    }

    public final int drawScrollable(Graphics g, char[] text, int startX, int clipY, int clipH, int startY,
                                     int clipX, int clipW, int charIdx, boolean drawArrows) {
        int availableWidth = 280;

        // Without arrows the text is indented 5 pixels; with them the scroll bar sits at x = 300.
        if (!drawArrows) {
            startX += 5;
        }

        int x = startX;
        int y = startY;

        // Rounded down to whole rows, so with clipH 100 and a 16-pixel font the clip is 96.
        int clipHeight = (clipH / font.getHeight()) * font.getHeight();
        g.setClip(0, clipY, 320, clipHeight);

        int lineWidth = 0;

        for (int i = 0; i < text.length; i++) {
            char ch = text[i];

            if (ch == '&' || ch == '|') {
                lineWidth = 0;
                x = startX;
                y += font.getHeight();
                continue;
            }

            int w = font.charWidth(ch);
            if (lineWidth + w > availableWidth) {
                lineWidth = 0;
                y += font.getHeight();
                x = startX;
            }

            drawOutlinedGlyph(g, ch, x, y, 0x6a5d57, 0xffffff);
            x += w;
            lineWidth += w;
        }

        g.setClip(0, 0, 320, 240);

        int totalHeight = (y + font.getHeight()) - startY;

        if (totalHeight > clipHeight) {
            pageCount = (totalHeight - clipHeight) / font.getHeight() + 1;

            if (pageCount * font.getHeight() < (totalHeight - clipHeight)) {
                pageCount++;
            }

            if (drawArrows) {
                // The current position is how many rows startY has been scrolled above clipY.
                drawScrollBar(g, 300, clipY + 10, clipHeight - 20, (clipY - startY) / font.getHeight(), pageCount);
            } else {
                drawPageArrows(g, startX, clipY, clipHeight, availableWidth,
                               (clipY - startY) / font.getHeight(), pageCount);
            }
        }

        return totalHeight;
    }

    public static void drawScrollBar(Graphics g, int x, int top, int height, int currentIndex, int totalPages) {
        // The track starts below the 7-pixel top arrow plus a 2-pixel gap, and trackHeight leaves
        // room for both arrows.
        int trackTop = top + 7 + 2;
        int trackHeight = height - 14 - 4;
        int innerX = x + 1;
        int thumbTop = 0;

        if (totalPages == 1) {
            return;
        }

        if (totalPages > 1) {
            // The 5-pixel thumb moves in proportion to the index. For example, with height 76 the
            // track is 58 and the range is 51; with 5 pages and index 2, thumbTop = top + 9 + 1 +
            // 25.
            thumbTop = trackTop + 1 + (trackHeight - 5 - 2) * currentIndex / (totalPages - 1);
        }

        // Vertices of an up triangle at the top and a down triangle at the bottom, each 7 wide.
        int[] coords = {
                x + 3, top, x, top + 7, x + 7, top + 7,
                x + 3, top + height - 2, x, top - 7 + height, x + 7, top - 7 + height
        };

        // Black covers the whole track and arrow outlines, then the lighter fill inset by 1 pixel
        // forms a border.
        g.setColor(0);
        g.fillRect(x, trackTop, 7, trackHeight);

        g.drawLine(coords[0], coords[1], coords[2], coords[3]);
        g.drawLine(coords[0], coords[1], coords[4], coords[5]);
        g.drawLine(coords[2], coords[3], coords[4], coords[5]);

        g.drawLine(coords[6], coords[7], coords[8], coords[9]);
        g.drawLine(coords[6], coords[7], coords[10], coords[11]);
        g.drawLine(coords[8], coords[9], coords[10], coords[11]);

        g.setColor(0xabd6bc);
        g.fillRect(innerX, trackTop + 1, 5, trackHeight - 2);

        g.setColor(0xf0f696);
        g.fillRect(innerX, thumbTop, 5, 5);
    }

    private void drawPageArrows(Graphics g, int x, int y, int height, int width, int current, int total) {
        if (total == 1) {
            return;
        }

        // Arrows sit 10 pixels outside the text box on each side.
        int leftX = x - 10;
        int rightX = x + width + 10;

        if (arrowFlip) {
            rightX += 2;
            leftX -= 2;
            arrowFlip = false;
        } else {
            arrowFlip = true;
        }

        g.setColor(0);

        // The left arrow shows only when scrolled past the first position, and the right arrow
        // only before the last.
        if (current > 0) {
            g.drawLine(leftX, y + (height >> 1), leftX + 9, y + (height >> 1) - 9);
            g.drawLine(leftX, y + (height >> 1), leftX + 9, y + (height >> 1) + 9);
            g.drawLine(leftX + 9, y + (height >> 1) - 9, leftX + 9, y + (height >> 1) + 9);
        }

        if (current < total - 1) {
            g.drawLine(rightX, y + (height >> 1) - 9, rightX + 9, y + (height >> 1));
            g.drawLine(rightX, y + (height >> 1) + 9, rightX + 9, y + (height >> 1));
            g.drawLine(rightX, y + (height >> 1) - 9, rightX, y + (height >> 1) + 9);
        }
    }

    public final void drawOutlined(Graphics g, char[] text, int x, int y, int textColor, int shadowColor) {
        int passes = outlineDx.length;
        int len = text.length;

        g.setColor(shadowColor);

        // Four diagonal shadow copies are drawn first so the text in textColor covers their
        // centres.
        for (int n = 0; n < passes; n++) {
            int ox = outlineDx[n];
            int oy = outlineDy[n];
            drawRun(g, text, 0, len, x + ox, y + oy);
        }

        g.setColor(textColor);
        drawRun(g, text, 0, len, x, y);
    }

    public static void drawGlyph(Graphics g, char ch, int x, int y, int shadowColor, int textColor) {
        // Colours pass through unchanged; note the argument order is shadow then text.
        BitmapFont2.drawCharShadow(g, ch, x, y, shadowColor, textColor);
    }

    private void drawOutlinedGlyph(Graphics g, char ch, int x, int y, int textColor, int shadowColor) {
        int passes = outlineDx.length;

        g.setColor(shadowColor);

        for (int n = 0; n < passes; n++) {
            int ox = outlineDx[n];
            int oy = outlineDy[n];
            // Anchor 0 is treated as TOP | LEFT by MIDP Graphics.
            g.drawChar(ch, x + ox, y + oy, 0);
        }

        g.setColor(textColor);
        g.drawChar(ch, x, y, 0);
    }

    public static void drawGlyphAt(Graphics g, char ch, int x, int y) {
        BitmapFont2.drawChar(g, ch, x, y);
    }

    public static int charWidth(char ch) {
        return BitmapFont2.charWidth(ch);
    }

    public final void drawAligned(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int width = measureRange(text.toCharArray(), 0, chars.length);

        // Anchors are MIDP Graphics flag sums: 17 HCENTER|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM, 36
        // LEFT|BOTTOM, 40 RIGHT|BOTTOM. Bottom anchors lift the text by one 14-pixel row, and any
        // other value draws at x, y unchanged.
        switch (anchor) {
            case 17:
                x -= (width >> 1);
                break;

            case 24:
                x -= width;
                break;

            case 33:
                x -= (width >> 1);
                y -= 14;
                break;

            case 36:
                y -= 14;
                break;

            case 40:
                x -= width;
                y -= 14;
                break;
        }

        drawRun(g, chars, 0, chars.length, x, y);
    }

    public final int measureWidth(char[] text) {
        return measureRange(text, 0, text.length);
    }

    public static int measureRange(char[] text, int off, int len) {
        int total = 0;
        int end = off + len;

        for (int i = off; i < end; i++) {
            total += BitmapFont2.charWidth(text[i]);
        }

        return total;
    }

    /**
     * Expects glyphChars in ascending order. Each round checks both ends and the midpoint, then
     * halves the range and also shrinks it by one at the far end. It returns -1 when the character
     * is absent.
     */
    private short findGlyphOffset(char ch) {
        int low = 0;
        int high = glyphCount - 1;

        while (low <= high) {
            if (glyphChars[low] == ch) {
                return glyphOffsets[low];
            }

            if (glyphChars[high] == ch) {
                return glyphOffsets[high];
            }

            int mid = (low + high) >> 1;

            if (glyphChars[mid] == ch) {
                return glyphOffsets[mid];
            }

            if (glyphChars[mid] > ch) {
                low++;
                high = mid - 1;
            } else {
                low = mid + 1;
                high--;
            }
        }

        return -1;
    }

    /**
     * Matches the 14-pixel row step used by the wrapping and measuring methods.
     */
    public static int getRowHeight() {
        return 14;
    }

    public final void drawNumber(Graphics g, int number, int x, int y) {
        int digits = ImageUtil.countDigits(number);
        // Digits sit 6 pixels apart and are drawn right to left from the last one. For example,
        // 345 at x = 10 puts '5' at 22, '4' at 16 and '3' at 10, each minus leftPad.
        int rightEdge = x + (digits - 1) * 6;
        drawDigits(g, number, rightEdge, y);
    }

    private void drawDigits(Graphics g, int number, int x, int y) {
        int startX = x - leftPad;

        // Zero gets its own case because the loop below would draw nothing for it.
        if (number == 0) {
            drawGlyphAt(g, '0', startX, y);
            return;
        }

        int n = number;

        while (n != 0) {
            char digit = (char) ('0' + (n % 10));
            drawGlyphAt(g, digit, startX, y);
            n /= 10;
            startX -= 6;
        }
    }
}
