/*
 * Thin wrapper that forwards colour, line, rectangle and clip calls to whichever MIDP Graphics was
 * last passed to setGraphics.
 */
import javax.microedition.lcdui.Graphics;

final class Painter {
    /**
     * Must be set through setGraphics before any drawing or clip method runs, since each of them
     * uses it directly.
     */
    private Graphics graphics;


    public Painter() {
    }


    /**
     * Replaces the target for every later call; the Painter keeps no other state.
     */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
    }


    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }


    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }


    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }


    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }


    public final int getClipX() {
        return graphics.getClipX();
    }


    public final int getClipY() {
        return graphics.getClipY();
    }


    public final int getClipWidth() {
        return graphics.getClipWidth();
    }


    public final int getClipHeight() {
        return graphics.getClipHeight();
    }


    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }


    public final Graphics getGraphics() {
        return graphics;
    }
}
