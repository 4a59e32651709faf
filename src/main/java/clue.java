import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The engine MIDlet. Its Unit (kind 119) runs the frame loop until phase is set; the canvas
 * queues key and visibility events in events, which Helper.flush hands to the engine each frame.
 */
public class clue extends MIDlet {
    public long startTime = -1L;
    public boolean phase;
    public boolean solved;
    public boolean failed;
    public boolean skipped;
    public boolean hidden;
    public boolean dirty;
    public boolean halted;
    public boolean suspended;
    // Packed events (kind, volume, tempo), see Engine.queueSoundEvent; room for 8.
    public long[] events = new long[8];
    public int eventCount;
    private Thread loop;

    protected void startApp() {
        Engine.primaryClue = this;
        Engine.secondaryClue = this;
        suspended = false;
        if (loop == null) {
            Display.getDisplay(this).setCurrent(new GameCanvas2());
            loop = new Thread(new Unit(this));
            loop.start();
        }
        dirty = true;
    }

    protected void pauseApp() {
        suspended = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The frame loop checks phase before each pass and stops.
        phase = true;
    }

    /** One frame of the MIDlet: asks for a repaint when the tree changed and the canvas shows. */
    public void tick() {
        if (hidden || suspended) {
            return;
        }
        Unit root = Engine.getGameRoot();
        if (dirty || root != null && root.shortSlots[1] != 0) {
            Displayable current = Display.getDisplay(this).getCurrent();
            if (current instanceof Canvas) {
                ((Canvas) current).repaint();
            }
        }
    }

    /** The canvas is shown again: everything is redrawn. */
    public void onShow() {
        hidden = false;
        dirty = true;
    }
}
