import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The engine MIDlet clue, started as the README starts it, shows the screen of gamelib7.0 (made by
// the README's data format): once the first screen is closed, the session's mode 6 names resource
// 7, which the start's own step (Helper.refreshPanel) asks for and the next tick opens. The last
// test goes on to the empty resource 6.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineDrawingTest
{
    /**
     * The tests run by name, so the last one, which opens the empty resource 6, runs after those
     * that read resource 7.
     */
    private static GameCanvas2 canvas;

    @BeforeClass
    public static void start()
    {
	canvas = Phone.startClue();
	Unit root = Engine.getGameRoot();
	// Back can close only an open screen, so the first screen must show before openClueScreen. The
	// wait after it is for resource 7's screen.
	Phone.waitFor(() -> root.slots[5] != null);
	Phone.openClueScreen(canvas, 7);
	Phone.waitFor(() -> root.slots[5] != null);
    }

    private static int pixel(int x, int y)
    {
	return Phone.pixel(canvas, x, y);
    }

    // "HI HI" at (8, 8) in a font whose glyphs are cut from a white placeholder image: H is 6
    // pixels wide and moves the pen 7, so the column before I keeps the screen's blue.
    @Test
    public void aTextLineDrawsItsGlyphsInItsFont()
    {
	assertEquals(0xffffff, pixel(10, 10));
	assertEquals(0x004080, pixel(14, 10));
	assertEquals(0xffffff, pixel(15, 10));
    }

    // A red 24x16 placeholder image, shown through a frame of its sheet at (8, 40) and as a
    // region at (48, 40).
    @Test
    public void anImageDrawsThroughAFrameAndARegion()
    {
	assertEquals(0xff0000, pixel(10, 42));
	// The frame spans x 8 to 31 and the region starts at 48, so x 40 lies between them.
	assertEquals(0x004080, pixel(40, 42));
	assertEquals(0xff0000, pixel(50, 42));
    }

    // An 8x8 image of red, green, blue and white quarters as regions at (8, 80) flipped across
    // and at (24, 80) flipped up and down.
    @Test
    public void aFlippedRegionDrawsItsImageMirrored()
    {
	// The image has red and green above blue and white. Mirrored across, x 9 shows green and x 14
	// red. Upside down, the top row shows blue, then white.
	assertEquals(0x00ff00, pixel(9, 81));
	assertEquals(0xff0000, pixel(14, 81));
	assertEquals(0x0000ff, pixel(25, 81));
	assertEquals(0xffffff, pixel(30, 81));
    }

    // A red one-colour indexed image made again (kind 101) with a yellow palette, as a region at
    // (40, 80).
    @Test
    public void anImageMadeAgainWithAPaletteDrawsInItsColours()
    {
	assertEquals(0xffff00, pixel(42, 82));
    }

    // Resource 6 holds no object: nothing shows, and the MIDlet still takes keys and pauses and
    // resumes.
    @Test
    public void theEmptyScreenShowsNothingAndTheMidletKeepsRunning()
    {
	clue midlet = Engine.primaryClue;
	Unit root = Engine.getGameRoot();
	Phone.openClueScreen(canvas, 6);
	// Resource 6 holds no object, so root slot 5 never fills. The wait is on the resource itself.
	Phone.waitFor(() -> Engine.isSatisfiable((Unit) Helper.resolveTarget(root).slots[0]));
	canvas.keyPressed(Phone.DOWN);
	// The key is taken even with no screen, which shows as the queue draining.
	Phone.waitFor(() -> midlet.eventCount == 0);
	midlet.pauseApp();
	midlet.startApp();
	Phone.waitFor(() -> !midlet.halted);
	assertEquals(null, root.slots[5]);
    }
}
