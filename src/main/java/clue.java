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
        // Both engine references point at this MIDlet.
        Engine.primaryClue = this;
        Engine.secondaryClue = this;
        suspended = false;
        // Only the first start builds the tree and the thread; later starts only resume.
        if (loop == null) {
            // The board (kind 10) holds the root in slots[0], this MIDlet in slots[5] and the
            // loader queue in slots[6]; the surface (kind 121) holds the screen bounds and, while
            // painting, the Graphics. Both exist before the root (kind 231) builds its tree and
            // before the canvas reads the surface.
            Engine.boardNode = new Unit(10);
            Engine.boardNode.slots[5] = this;
            Engine.currentNode = new Unit(new int[] {0, 0, 128, 160}, 121);
            new Unit(231);
            Display.getDisplay(this).setCurrent(new GameCanvas2());
            // The loop starts last, after the canvas is current.
            loop = new Thread(new Unit(this));
            loop.start();
        } else if (halted) {
            // Resumed after a pause: event 6 ends the halt that pauseApp began.
            Engine.queueSoundEvent((short) 6, (short) 0, (short) 0, this);
        }
        // Forces a repaint on the next tick.
        dirty = true;
    }

    protected void pauseApp() {
        // The sounds are halted (event 5) as on any interruption, then events are dropped until
        // startApp runs again.
        Helper.startClue(this);
        suspended = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The frame loop checks phase before each pass and stops.
        phase = true;
    }

    /**
     * One frame of the MIDlet: opens the first screen once its resource has loaded, and asks for a
     * repaint when the tree changed and the canvas shows.
     */
    public void tick() {
        // While hidden or paused the whole frame is skipped, screen opening included.
        if (hidden || suspended) {
            return;
        }
        Unit root = Engine.getGameRoot();
        Helper.openScreen(root);
        // && binds first: root is checked for null before its slot is read, and dirty alone
        // repaints. dirty is not cleared here.
        if (dirty || root != null && root.shortSlots[1] != 0) {
            Displayable current = Display.getDisplay(this).getCurrent();
            // Only a Canvas can be repainted.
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
