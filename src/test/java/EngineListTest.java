import org.junit.BeforeClass;
import org.junit.Test;

// Screens with lists, made by the README's data format, opened as EngineDrawingTest opens its own:
// the first screen is closed and the session's mode N - 1 names resource N (gamelib8.0 to
// gamelib12.0). Each shows a blue field and items 100 pixels high: yellow, red and green boxes.
public class EngineListTest
{
    private static final int YELLOW = 0xffff00, RED = 0xff0000, GREEN = 0x00ff00, WHITE = 0xffffff,
	FIELD = 0x004080;

    private static GameCanvas2 canvas;
    /**
     * One MIDlet serves all tests. openClueScreen clears the back flag each time, so the tests may
     * run in any order.
     */
    private static Unit root;

    @BeforeClass
    public static void start()
    {
	canvas = Phone.startClue();
	root = Engine.getGameRoot();
	Phone.waitFor(() -> root.slots[5] != null);
    }

    private static void open(int n)
    {
	Phone.openClueScreen(canvas, n);
	Phone.waitFor(() -> root.slots[5] != null);
    }

    private static void press(int key)
    {
	canvas.keyPressed(key);
	canvas.keyReleased(key);
    }

    // The keys are taken on the MIDlet's own thread: waits for the pixel to turn the colour.
    private static void expect(int colour, int x, int y)
    {
	Phone.waitFor(() -> Phone.pixel(canvas, x, y) == colour);
    }

    // The background rectangle comes before the list in the table: Down still scrolls the list.
    @Test
    public void downMovesAListThatIsNotTheScreensFirstObject()
    {
	open(8);
	// y 70 lies in the first item (0 to 99) until Down brings the red second item there.
	expect(YELLOW, 10, 70);
	press(Phone.DOWN);
	expect(RED, 10, 70);
    }

    // Each box is an item's content at (4, 4): it is drawn at its item and scrolls with it.
    @Test
    public void anItemsContentIsDrawnWithItsItem()
    {
	open(9);
	// Three items of 100 pixels do not fit the 160-pixel screen, so the list must scroll to show
	// them all.
	expect(RED, 10, 120);
	press(Phone.DOWN);
	press(Phone.DOWN);
	// After two Downs, the green third item's box reaches y 100.
	expect(GREEN, 10, 100);
    }

    // White arrows at (100, 2) and (100, 150), shown while the list goes past the screen and
    // hidden when all its items fit (gamelib12.0: the same list with only the yellow item).
    @Test
    public void aListWithArrowsLoadsAndMovesAndItsArrowsHideWhenAllItemsFit()
    {
	open(10);
	// Points 4 pixels inside each arrow.
	expect(WHITE, 104, 4);
	expect(WHITE, 104, 152);
	press(Phone.DOWN);
	expect(RED, 10, 70);
	expect(WHITE, 104, 112);
	press(Phone.UP);
	expect(YELLOW, 10, 70);
	open(12);
	expect(YELLOW, 10, 70);
	// With the single item fitting, both arrow places show the field.
	expect(FIELD, 104, 4);
	expect(FIELD, 104, 152);
    }

    // A pane (kind 131) has no selection: Down scrolls it to each item below, Up back.
    @Test
    public void aPaneScrollsThroughItsItems()
    {
	open(11);
	// With no selection to move first, each Down scrolls one item.
	press(Phone.DOWN);
	press(Phone.DOWN);
	expect(GREEN, 10, 100);
	press(Phone.UP);
	press(Phone.UP);
	expect(YELLOW, 10, 60);
    }
}
