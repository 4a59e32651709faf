/*
 * Holds one MIDP image loaded from game resources and draws it whole, as one frame of a horizontal
 * strip, or tiled over an area. Frame and tile drawing go through drawClipped, which narrows the
 * Painter's clip to the target rectangle, draws, and then puts the previous clip back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImage {
    private Image image;


    private void createFromBytes(byte[] bytes) {
        try {
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            GameEngine.showFatal("Could not load image from FGData : " + e.toString());
        }
    }


    public static GameImage load(String name) {
        GameImage img = new GameImage();
        byte[] bytes;
        if ((bytes = GameEngine.getCurrent().loadResource(name)) == null) {
            GameEngine.showFatal("Could not load image: " + name);
        } else {
            img.createFromBytes(bytes);
        }
        return img;
    }


    public final int getWidth() {
        return image.getWidth();
    }


    public final int getHeight() {
        return image.getHeight();
    }


    public final void draw(Painter painter, int x, int y) {
        painter.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }


    public final void drawAnchored(Painter painter, int x, int y, int anchor) {
        painter.getGraphics().drawImage(image, x, y, anchor);
    }


    public final void drawFrame(Painter painter, int x, int y, int frameIndex, int totalFrames) {
        // Frames are equal-width columns: a 96-pixel strip of 4 frames gives 24-pixel frames, and
        // frame 2 starts at x 48.
        int frameWidth = getWidth() / totalFrames;
        drawClipped(painter, x, y, frameWidth * frameIndex, 0, frameWidth, getHeight());
    }


    private void drawClipped(Painter painter, int destX, int destY, int xOffset, int yOffset, int clipWidth, int clipHeight) {
        int oldClipX = painter.getClipX();
        int oldClipY = painter.getClipY();
        int oldClipWidth = painter.getClipWidth();
        int oldClipHeight = painter.getClipHeight();

        painter.setClip(destX, destY, clipWidth, clipHeight);
        // The image is drawn shifted left by xOffset so that only the wanted column falls inside
        // the clip at destX.
        painter.getGraphics().drawImage(image, destX - xOffset, destY, Graphics.TOP | Graphics.LEFT);
        // The previous clip is restored so later drawing is not confined to this rectangle.
        painter.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }


    public final void drawTiled(Painter painter, int x, int y, int totalWidth, int totalHeight) {
        int drawX = x;
        int tileWidth;
        // Fills the area column by column and crops the last tile: a 16-pixel image over width 40
        // draws tiles 16, 16 and 8 wide, and heights are split the same way.
        for (int remainingWidth = totalWidth; remainingWidth > 0; remainingWidth -= tileWidth) {
            int drawY = y;
            tileWidth = Math.min(getWidth(), remainingWidth);
            int tileHeight;
            for (int remainingHeight = totalHeight; remainingHeight > 0; remainingHeight -= tileHeight) {
                tileHeight = Math.min(getHeight(), remainingHeight);
                drawClipped(painter, drawX, drawY, 0, 0, tileWidth, tileHeight);
                drawY += tileHeight;
            }
            drawX += tileWidth;
        }
    }
}
