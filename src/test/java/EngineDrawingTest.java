import static org.junit.Assert.assertEquals;


import org.junit.BeforeClass;
import org.junit.Test;

// The engine MIDlet clue, started as the README starts it, shows the screen of gamelib7.0 (made by
// the README's data format): once the first screen is closed, the session's mode 6 names resource
// 7, which the start's own step (Helper.refreshPanel) asks for and the next tick opens.
public class EngineDrawingTest
{
    private static GameCanvas2 canvas;

    @BeforeClass
    public static void start()
    {
	canvas = Phone.startClue();
	Unit root = Engine.getGameRoot();
	Phone.waitFor(() -> root.slots[5] != null);
	canvas.keyPressed(Phone.BACK);
	canvas.keyReleased(Phone.BACK);
	Phone.waitFor(() -> root.slots[5] == null);
	Unit session = (Unit) ((Unit) root.slots[9]).slots[12];
	Helper.setSize(6, session);
	Helper.refreshPanel(session);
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
	assertEquals(0x004080, pixel(40, 42));
	assertEquals(0xff0000, pixel(50, 42));
    }
}
