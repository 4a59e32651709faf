/*
 * Full-screen canvas that passes painting and key events to a GameEngine and pauses or resumes the
 * application when it is hidden or shown. Key codes go through getGameAction first, which keeps
 * the game's own codes unchanged. Any exception from the game is printed and reported through
 * showFatal.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {
    public final void paint(Graphics graphics) {
        try {
            this.game.drawFrame(graphics);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameEngine.showFatal(exception.toString());
        }
    }


    private final GameEngine game;


    public GameCanvas(GameEngine game) {
        this.game = game;

        // A clip width of -1 means the screen size is not yet known, so the canvas goes full
        // screen and records its own size; sizeChanged keeps it current afterwards.
        if (GameEngine.getClipWidth(this.game) == -1) {
            setFullScreenMode(true);
            GameEngine.setClipWidth(this.game, getWidth());
            GameEngine.setClipHeight(this.game, getHeight());
        }

    }


    protected final void sizeChanged(int width, int height) {
        GameEngine.setClipWidth(this.game, width);
        GameEngine.setClipHeight(this.game, height);

    }


    protected final void keyPressed(int keyCode) {

        try {
            keyCode = getGameAction(keyCode);
        } catch (Exception exception) {
            return;
        }

        try {
            this.game.handleKeyPressed(keyCode);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameEngine.showFatal(exception.toString());
        }

    }


    protected final void keyReleased(int keyCode) {

        try {
            keyCode = getGameAction(keyCode);
        } catch (Exception exception) {
            return;
        }

        try {
            this.game.handleKeyReleased(keyCode);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameEngine.showFatal(exception.toString());
        }

    }


    public final void hideNotify() {

        try {
            // Pauses only when not already paused, so repeated hide events do not pause twice.
            if (!FGApp.instance.isPaused()) {
                FGApp.instance.pauseApp();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            GameEngine.showFatal(exception.toString());
        }

    }


    public final void showNotify() {

        try {
            // Resumes only when paused while a game is running, so showing the canvas again does
            // not restart an application that has no game in progress.
            if (FGApp.instance.isPaused() && FGApp.instance.isGameRunning()) {
                FGApp.instance.startApp();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            GameEngine.showFatal(exception.toString());
        }

    }


    public final int getGameAction(int keyCode) {
        // A key code found among the first 20 entries of keyCodes is returned as it is, so
        // game-defined keys bypass the platform's action mapping.
        for (int k = 0; k < 20; k++) {
            if (this.game.keyCodes[k] == keyCode) {
                return keyCode;
            }
        }
        return super.getGameAction(keyCode);
    }
}
