import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with a bitmap font: an image holding the glyphs and a data file that places them.
 * The data file holds the line height (one byte), the first character and the glyph count (two
 * big-endian bytes each), then for each glyph its x and y in the image (two bytes each) and its
 * width and height (one byte each). Each glyph advances the pen by its width plus one pixel.
 */
final class FontRenderer
{
    // Single-byte texts are Windows-1252: codes 128-159 stand for these characters.
    private static final String CP1252 = "\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
	+ "\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";

    private static FontRenderer font;
    private static Graphics graphics;
    /**
     * At -1 no character counts as the break until getLineBreaks sets one. It then stays set, so
     * widths and drawing skip it afterwards.
     */
    private static short breakChar = -1;

    private Image image;
    private int lineHeight;
    private int first;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;

    static Object createFont(Image image, byte[] data)
    {
	FontRenderer f = new FontRenderer();
	f.image = image;
	// The line height is one unsigned byte, so 0-255 pixels.
	f.lineHeight = data[0] & 255;
	f.first = readShort(data, 1);
	int count = readShort(data, 3);
	f.glyphX = new short[count];
	f.glyphY = new short[count];
	f.glyphWidth = new byte[count];
	f.glyphHeight = new byte[count];
	// Glyph records start at byte 5 and take six bytes each; glyph 2, for example, is bytes 17-22.
	for (int i = 0, p = 5; i < count; i++, p += 6)
	{
	    f.glyphX[i] = (short) readShort(data, p);
	    f.glyphY[i] = (short) readShort(data, p + 2);
	    f.glyphWidth[i] = data[p + 4];
	    f.glyphHeight[i] = data[p + 5];
	}
	return f;
    }

    private static int readShort(byte[] data, int pos)
    {
	// Unsigned big-endian: bytes 0x01 and 0x2C give 300.
	return ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
    }

    static void setFont(Object f)
    {
	font = (FontRenderer) f;
    }

    static int getLineHeight()
    {
	return font.lineHeight;
    }

    static void setGraphics(Graphics g)
    {
	graphics = g;
    }

    static short mapChar(short ch)
    {
	if (ch >= 128 && ch < 160)
	{
	    return (short) CP1252.charAt(ch - 128);
	}
	// Codes outside 128-159 pass through unchanged.
	return ch;
    }

    // The glyph index of a character; characters the font lacks are shown as '?'.
    private static int glyph(int ch)
    {
	int i = ch - font.first;
	if (i < 0 || i >= font.glyphX.length)
	{
	    // The font must hold '?'; otherwise this index is out of range as well and the array
	    // access throws.
	    i = '?' - font.first;
	}
	return i;
    }

    private static int charWidth(int ch)
    {
	if (ch == breakChar)
	{
	    // The break character takes no width, so it never pushes a line over.
	    return 0;
	}
	// Glyphs are one pixel apart, so a 5-pixel glyph advances 6.
	return font.glyphWidth[glyph(ch)] + 1;
    }

    static int substringWidth(TextString text, int start, int length)
    {
	int width = 0;
	for (int i = start; i < start + length; i++)
	{
	    width += charWidth(text.charAt(i));
	}
	return width;
    }

    static int stringWidth(TextString text)
    {
	return substringWidth(text, 0, text.length);
    }

    /**
     * Wraps text to width pixels, at spaces where it can and inside a word that is wider than a
     * line; breakCharacter always ends a line. The result holds the line count, then the index
     * where each line starts, then the text length. With out null a new array is made; a given
     * array that is too short throws.
     */
    static short[] getLineBreaks(TextString text, short[] out, int width, short breakCharacter)
    {
	breakChar = breakCharacter;
	// There is at most one line per character, plus the last line.
	short[] starts = new short[text.length + 1];
	int lines = 0;
	int lineStart = 0;
	int lastSpace = -1;
	int lineWidth = 0;
	for (int i = 0; i < text.length; i++)
	{
	    int ch = text.charAt(i);
	    if (ch == breakCharacter)
	    {
		starts[lines++] = (short) lineStart;
		lineStart = i + 1;
		lastSpace = -1;
		lineWidth = 0;
		continue;
	    }
	    int w = charWidth(ch);
	    // A space never causes a break, so it may hang past the edge. A line's first character
	    // always stays, so every wrapped line holds at least one character.
	    if (lineWidth + w > width && ch != ' ' && i > lineStart)
	    {
		starts[lines++] = (short) lineStart;
		// Break after the last space on this line, or else inside the word at i. The width then
		// counts the characters carried to the new line.
		lineStart = lastSpace >= lineStart ? lastSpace + 1 : i;
		lastSpace = -1;
		lineWidth = substringWidth(text, lineStart, i - lineStart);
	    }
	    lineWidth += w;
	    if (ch == ' ')
	    {
		lastSpace = i;
	    }
	}
	// The last line is always recorded, so empty text gives {1, 0, 0}.
	starts[lines++] = (short) lineStart;
	if (out == null)
	{
	    out = new short[lines + 2];
	}
	out[0] = (short) lines;
	System.arraycopy(starts, 0, out, 1, lines);
	// This is the end of the last line. For "ab cd" wrapped after the space, the result is {2, 0,
	// 3, 5}.
	out[lines + 1] = text.length;
	return out;
    }

    static void drawString(TextString text, int x, int y, int anchor)
    {
	drawSubstring(text, 0, text.length, x, y, anchor);
    }

    // Draws lines first to first + count - 1 of breaks, one line height apart, leaving out the
    // spaces and break character at each line's end.
    static void drawLines(TextString text, short[] breaks, int first, int count, int x, int y, int anchor)
    {
	for (int k = first; k < first + count; k++)
	{
	    // breaks[0] holds the count, so the first line is k = 1, and breaks[k + 1] is where line k
	    // ends.
	    int end = breaks[k + 1];
	    // Trimming stops at the line start, so a line of only spaces draws nothing.
	    while (end > breaks[k] && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == breakChar))
	    {
		end--;
	    }
	    drawSubstring(text, breaks[k], end - breaks[k], x, y + (k - first) * font.lineHeight, anchor);
	}
    }

    private static void drawSubstring(TextString text, int start, int length, int x, int y, int anchor)
    {
	if ((anchor & Graphics.HCENTER) != 0)
	{
	    // Integer halving: a width of 25 shifts x left by 12.
	    x -= substringWidth(text, start, length) / 2;
	}
	else if ((anchor & Graphics.RIGHT) != 0)
	{
	    x -= substringWidth(text, start, length);
	}
	for (int i = start; i < start + length; i++)
	{
	    int ch = text.charAt(i);
	    if (ch == breakChar)
	    {
		continue;
	    }
	    int g = glyph(ch);
	    // A glyph of zero height, such as a space, only advances the pen.
	    if (font.glyphHeight[g] > 0)
	    {
		graphics.drawRegion(font.image, font.glyphX[g], font.glyphY[g], font.glyphWidth[g], font.glyphHeight[g], 0, x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    x += font.glyphWidth[g] + 1;
	}
    }
}
