/*
 * Wraps a font image and its glyph table for drawing and measuring text through FontRenderer,
 * which keeps one current font and drawing target shared by all callers. load must run first. Each
 * later method makes this font current before it uses the renderer, since another BitmapFont may
 * have changed it in between. alignment chooses the anchor for every draw: 0 is left, 2 is centre
 * and any other value is right.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private Image image;
    Object glyphs;
    int lineHeight;
    int alignment = 0;


    public BitmapFont() {
    }


    public final void load(String imageName, String dataFileName) {
        try {
            this.image = Image.createImage("/" + imageName);
        } catch (IOException exception) {
            GameEngine.showFatal("could not load font image: " + imageName);
        }
        byte[] bytes = GameEngine.getCurrent().loadResource(dataFileName);
        this.glyphs = FontRenderer.createFont(this.image, bytes);
        // lineHeight is read from the renderer's current font, so this font is made current just
        // before.
        FontRenderer.setFont(this.glyphs);
        this.lineHeight = FontRenderer.getLineHeight();
    }


    public final short[] getLineBreaks(TextString text, int pixelWidth) {
        short[] lineBreaks = null;
        FontRenderer.setFont(this.glyphs);
        try {
            // A null buffer is tried first; if that throws, the layout is retried into a
            // 1024-entry buffer, and a second failure reports a fatal error and returns null.
            lineBreaks = FontRenderer.getLineBreaks(text, null, pixelWidth, (short) 124);
        } catch (Exception e) {
            try {
                lineBreaks = new short[1024];
                FontRenderer.getLineBreaks(text, lineBreaks, pixelWidth, (short) 124);
            } catch (Exception unused) {
                lineBreaks = null;
                GameEngine.showFatal("maximum number of line breaks exceeded in FGFont.getLineBreaks");
            }
        }
        return lineBreaks;
    }


    private int getAnchor() {
        if (alignment == 0) {
            return Graphics.TOP | Graphics.LEFT;
        } else if (alignment == 2) {
            return Graphics.TOP | Graphics.HCENTER;
        } else {
            return Graphics.TOP | Graphics.RIGHT;
        }
    }


    public final void drawString(Painter painter, TextString text, int x, int y) {
        FontRenderer.setGraphics(painter.getGraphics());
        FontRenderer.setFont(this.glyphs);
        FontRenderer.drawString(text, x, y, getAnchor());
    }


    public final void drawWrapped(Painter painter, TextString text, int x, int y, int pixelWidth) {
        // Moves x to the anchor point: width 100 at x 10 gives x 60 for centre alignment, and
        // alignment 1 gives the right edge, 110, for the RIGHT anchor.
        if (this.alignment == 2) {
            x += pixelWidth / 2;
        } else if (this.alignment == 1) {
            x += pixelWidth;
        }
        FontRenderer.setGraphics(painter.getGraphics());
        FontRenderer.setFont(this.glyphs);
        short[] lineBreaks = getLineBreaks(text, pixelWidth);
        // Entry 0 of the break array holds the line count, so drawing starts at entry 1 and covers
        // every line.
        FontRenderer.drawLines(text, lineBreaks, 1, lineBreaks[0], x, y, getAnchor());
    }


    public final void drawLines(Painter painter, TextLine textLine, int x, int y) {
        drawLinesRange(painter, textLine, x, y, 0, -1);
    }


    public final void drawLinesRange(Painter painter, TextLine textLine, int x, int y, int startLine, int numLines) {
        FontRenderer.setGraphics(painter.getGraphics());
        FontRenderer.setFont(this.glyphs);

        // -1 asks for every line; the clamp below then trims it to the lines from startLine on.
        if (numLines == -1) {
            numLines = textLine.breaks[0];
        }

        short totalLines = textLine.breaks[0];
        // With 5 lines, startLine 3 and numLines 4, endLine is 6, so numLines becomes 2.
        int endLine = startLine + numLines - 1;
        if (endLine >= totalLines) {
            numLines = totalLines - startLine;
        }
        // Break entries begin at index 1, so startLine is moved up by one.
        FontRenderer.drawLines(textLine.text, textLine.breaks, startLine + 1, numLines, x, y, getAnchor());
    }


    public final int measureHeight(TextString text, int pixelWidth) {
        short[] lineBreaks = getLineBreaks(text, pixelWidth);
        // Height is the line count times lineHeight, so 3 lines of 12 pixels give 36.
        return lineBreaks[0] * this.lineHeight;
    }


    public final int measureWidth(TextString text) {
        FontRenderer.setFont(this.glyphs);
        return FontRenderer.stringWidth(text);
    }
}
