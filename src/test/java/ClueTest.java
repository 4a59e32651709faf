/*
 * Drives the engine MIDlet clue through its loop ticks, its screen keys, its key queue, pausing
 * and resuming, its record store and its app properties, reading the live fields. One emulator and
 * one MIDlet, started once for the class, serve all the tests, and the class sets no method order.
 * Tests that need loaded resources or an open screen therefore wait for that state themselves.
 * Keys are taken on the MIDlet's own thread, so effects are waited for rather than read at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The engine MIDlet clue in MicroEmulator, as the README starts it but without a window.
public class ClueTest
{
    /**
     * Read after startClue returns, which waits until Engine.primaryClue is set, so it is never
     * null here.
     */
    private static clue midlet;
    private static GameCanvas2 canvas;

    /**
     * Runs once: every test works on this same phone, MIDlet and canvas.
     */
    @BeforeClass
    public static void start()
    {
	canvas = Phone.startClue();
	midlet = Engine.primaryClue;
    }

    /**
     * Only the bytes before Helper.stringLength's count become the String, decoded with the
     * platform's default charset.
     */
    private static String text(ByteText t)
    {
	return new String(t.bytes, 0, Helper.stringLength(t.bytes));
    }

    // The loop's tick opens the first screen once its resource (gamelib1.0) has loaded: the
    // screen of its table holds the other objects.
    @Test
    public void theLoopTicksTheMidlet()
    {
	// Waits until startTime is no longer -1L before reaching into the root's objects.
	Phone.waitFor(() -> midlet.startTime != -1L);
	Unit sprite = (Unit) Helper.resolveTarget(Engine.getGameRoot()).slots[0];
	// The first element of slots[3] is checked with instanceof before the cast, and its slots[3]
	// must be filled before stateFlag is read.
	Phone.waitFor(() -> Engine.isSatisfiable(sprite) && ((Object[]) ((Unit) sprite.slots[0]).slots[3])[0] instanceof Unit
	    && ((Unit) ((Object[]) ((Unit) sprite.slots[0]).slots[3])[0]).slots[3] != null);
	assertEquals(12, ((Unit) ((Object[]) ((Unit) sprite.slots[0]).slots[3])[0]).stateFlag);
    }

    /**
     * Each call paints a whole new 128x160 frame, so the colour read reflects the MIDlet's state
     * at that moment.
     */
    private static int pixel(int x, int y)
    {
	return Phone.pixel(canvas, x, y);
    }

    /**
     * One key stroke, press then release; the caller waits for its effect.
     */
    private static void press(int key)
    {
	canvas.keyPressed(key);
	canvas.keyReleased(key);
    }

    // The first screen shows its list items as a yellow and a red box; Down selects the second
    // item, which the screen scrolls into view, Up the first again, and back closes the screen.
    @Test
    public void keysMoveTheSelectionOfTheFirstScreenAndBackClosesIt()
    {
	Phone.waitFor(() -> Engine.getGameRoot().slots[5] != null);
	// Before any key, (30, 100) still shows the field's blue: the second item is not yet in view.
	assertEquals(0x004080, pixel(0, 0));
	assertEquals(0xffc000, pixel(64, 80));
	assertEquals(0x004080, pixel(30, 100));
	press(-2);
	Phone.waitFor(() -> pixel(30, 100) == 0xc02020);
	press(-1);
	Phone.waitFor(() -> pixel(30, 100) == 0x004080);
	// The screen is kept before back, because root.slots[5] turns null once it closes; its own
	// slots[1] is then checked to be cleared too.
	Unit screen = (Unit) Engine.getGameRoot().slots[5];
	press(-7);
	Phone.waitFor(() -> Engine.getGameRoot().slots[5] == null);
	assertEquals(null, screen.slots[1]);
    }

    @Test
    public void keyPressesStopQueueingAtFiveSoThatPauseAndResumeKeepRoom()
    {
	// The events lock is held through the burst, so the count read is the queue as the presses
	// left it: 7 presses, 5 counted, 2 dropped.
	synchronized (midlet.events)
	{
	    for (int i = 0; i < 7; i++)
	    {
		canvas.keyPressed(-1);
	    }
	    assertEquals(5, midlet.eventCount);
	}
	// Draining the queue here leaves it empty for whichever test runs next.
	Phone.waitFor(() -> midlet.eventCount == 0);
    }

    @Test
    public void hidingAndShowingTheCanvasPausesAndResumesTheMidlet()
    {
	canvas.hideNotify();
	assertTrue(midlet.hidden);
	canvas.showNotify();
	assertFalse(midlet.hidden);
	assertTrue(midlet.dirty);

	// A key pressed while suspended leaves eventCount as it was; both reads happen under the lock,
	// so no drain falls between them.
	midlet.pauseApp();
	assertTrue(midlet.halted && midlet.suspended);
	synchronized (midlet.events)
	{
	    int queued = midlet.eventCount;
	    canvas.keyPressed(-5);
	    assertEquals(queued, midlet.eventCount);
	}
	// suspended clears at once, but halted is cleared later on the MIDlet's thread, hence the
	// wait.
	midlet.startApp();
	assertFalse(midlet.suspended);
	Phone.waitFor(() -> !midlet.halted);
    }

    @Test
    public void aSavedRecordReadsBackAndAChangedOneFailsItsChecksum() throws Exception
    {
	// Board.writeInt puts 1234567 into the (byte) 1 Unit and Engine.closeStore saves it under
	// clue-test; a (byte) 0 Unit then reads it back, with result 1.
	Unit out = new Unit(Engine.textFromString("clue-test"), (byte) 1, 8);
	Board.writeInt(1234567, out);
	Engine.closeStore(out);
	Unit in = new Unit(Engine.textFromString("clue-test"), (byte) 0, 0);
	assertEquals(1, in.result);
	assertEquals(1234567, Dispatcher.readInt(in));

	// getNextRecordID() - 1 is the record just written; flipping the lowest bit of its last byte
	// makes the next read give result 0.
	RecordStore store = RecordStore.openRecordStore("clue-test", false);
	int id = store.getNextRecordID() - 1;
	byte[] record = store.getRecord(id);
	record[record.length - 1] ^= 1;
	store.setRecord(id, record, 0, record.length);
	store.closeRecordStore();
	assertEquals(0, new Unit(Engine.textFromString("clue-test"), (byte) 0, 0).result);
    }

    @Test
    public void appPropertiesComeFromTheSuiteAndAMissingOneReadsNull()
    {
	// MIDlet-Version comes from the manifest passed as --propertiesjad; a key that is absent reads
	// as the text NULL.
	assertEquals("1.0.0", text(Helper.readAppProperty(Engine.textFromString("MIDlet-Version"))));
	assertEquals("NULL", text(Helper.readAppProperty(Engine.textFromString("MG_Impl"))));
    }
}
