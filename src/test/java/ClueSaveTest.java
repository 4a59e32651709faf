import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.ExtendedRecordListener;

// The engine MIDlet clue saves its record stores when the first screen's save item is chosen and
// when it is paused, and the next start reads them back.
public class ClueSaveTest
{
    private static byte[] entry(int index)
    {
	Unit store = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0];
	// A copy, so later saves cannot change what was captured.
	return ((byte[]) Dispatcher.getItem(index, store).slots[0]).clone();
    }

    // Set when the phone has stored a record added to a1. A save deletes a1, opens it anew (empty)
    // and only then adds the record, so a1 being listed is not enough.
    private static volatile boolean saved;

    private static final ExtendedRecordListener SAVES = new ExtendedRecordListener()
    {
	public void recordEvent(int type, long timestamp, RecordStore store, int recordId)
	{
	    try
	    {
		// |= keeps the flag set once seen; other events never clear it.
		saved |= type == RECORD_ADD && store.getName().equals("a1");
	    }
	    catch (RecordStoreException e)
	    {
		// The listener method cannot throw a checked exception, so the failure is wrapped.
		throw new AssertionError(e);
	    }
	}

	public void recordStoreEvent(int type, long timestamp, String name)
	{
	}

	public void recordAdded(RecordStore store, int recordId)
	{
	}

	public void recordChanged(RecordStore store, int recordId)
	{
	}

	public void recordDeleted(RecordStore store, int recordId)
	{
	}
    };

    @Test
    public void theSaveItemAndAPauseWriteTheStoreAndTheNextStartRestoresIt() throws Exception
    {
	GameCanvas2 canvas = Phone.startClue();
	clue midlet = Engine.primaryClue;
	Phone.waitFor(() -> Engine.getGameRoot().slots[5] != null);
	// Registered before any key, so the save the keys cause is seen.
	MIDletBridge.getRecordStoreManager().setRecordListener(SAVES);
	// Down twice to the third item (id -48: sound on), Select, then Down to the fourth (id -56:
	// save) and Select.
	for (int key : new int[] {-2, -2, -5, -2, -5})
	{
	    canvas.keyPressed(key);
	    canvas.keyReleased(key);
	    // The event queue takes only a few keys at a time.
	    Phone.waitFor(() -> midlet.eventCount == 0);
	}
	Phone.waitFor(() -> saved);
	// The settings (entry 0, its first byte the sound flag) and the session's pair (entry 2).
	byte[] settings = entry(0);
	byte[] pair = entry(2);
	// The pair's first byte must have been set.
	assertNotEquals(0, pair[0]);
	// Only sets phase; the frame loop stops on its next check.
	midlet.destroyApp(true);

	// The next start of the MIDlet on the same phone builds the game root anew and reads a1 (in
	// startApp, before it sets the canvas).
	((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	Phone.waitFor(() -> Engine.primaryClue != midlet && Display.getDisplay(Engine.primaryClue).getCurrent() != null);
	// 1: the sound flag chosen before the restart was read back.
	assertEquals(1, entry(0)[0]);
	assertArrayEquals(settings, entry(0));
	assertArrayEquals(pair, entry(2));

	// A pause writes the store again.
	RecordStore.deleteRecordStore("a1");
	// Cleared only after the delete, so just an add made by the pause counts.
	saved = false;
	// Called directly, as the phone would on an interruption.
	Engine.primaryClue.pauseApp();
	Phone.waitFor(() -> saved);
    }
}
