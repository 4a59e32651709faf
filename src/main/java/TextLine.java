/**
 * Caches the wrapped layout of one TextString for a given width. setText clears any earlier
 * layout. layout then fills breaks from the font, records the widest line's pixel width in
 * maxWidth, sets pixelHeight to the line count times the font's lineHeight and lineOffset to half
 * the width, and marks the line ready. BitmapFont.drawLinesRange reads breaks, so layout must run
 * before the line is drawn.
 */
final class TextLine {
    boolean ready;
    TextString text;
    short[] breaks;
    int lineOffset;
    int maxWidth;
    int pixelHeight;


    public TextLine() {
    }


    public final void setText(TextString newText) {
        this.ready = false;
        this.text = newText;
        this.breaks = null;
        this.maxWidth = 0;
        this.pixelHeight = 0;
        this.lineOffset = 0;
    }


    public final void layout(BitmapFont bitmapFont, int useWidth) {
        this.breaks = bitmapFont.getLineBreaks(this.text, useWidth);
        FontRenderer.setFont(bitmapFont.glyphs);
        short[] tmpBreaks = bitmapFont.getLineBreaks(this.text, useWidth);
        int lineWidth = 0;

        // tmpBreaks[0] holds the line count, followed by the start index of each line
        for (int k = 1; k <= tmpBreaks[0]; ++k) {
            short start = tmpBreaks[k];
            short end = tmpBreaks[k + 1];
            int currentWidth = FontRenderer.substringWidth(this.text, start, end - start);
            if (currentWidth > lineWidth) {
                lineWidth = currentWidth;
            }
        }

        this.maxWidth = lineWidth;
        this.pixelHeight = this.breaks[0] * bitmapFont.lineHeight;
        this.lineOffset = useWidth / 2;
        this.ready = true;
    }
}
