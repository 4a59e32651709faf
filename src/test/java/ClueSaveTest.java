import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// The engine MIDlet clue saves its record stores when the first screen's save item is chosen and
// when it is paused, and the next start reads them back.
public class ClueSaveTest
{
    private static byte[] entry(int index)
    {
	Unit store = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0];
	return ((byte[]) Dispatcher.getItem(index, store).slots[0]).clone();
    }

    private static boolean saved()
    {
	return RecordStore.listRecordStores() != null && Arrays.asList(RecordStore.listRecordStores()).contains("a1");
    }

    @Test
    public void theSaveItemAndAPauseWriteTheStoreAndTheNextStartRestoresIt() throws Exception
    {
	GameCanvas2 canvas = Phone.startClue();
	clue midlet = Engine.primaryClue;
	Phone.waitFor(() -> Engine.getGameRoot().slots[5] != null);
	// Down twice to the third item (id -48: sound on), Select, then Down to the fourth (id -56:
	// save) and Select.
	for (int key : new int[] {-2, -2, -5, -2, -5})
	{
	    canvas.keyPressed(key);
	    canvas.keyReleased(key);
	    // The event queue takes only a few keys at a time.
	    Phone.waitFor(() -> midlet.eventCount == 0);
	}
	Phone.waitFor(ClueSaveTest::saved);
	// The settings (entry 0, its first byte the sound flag) and the session's pair (entry 2).
	byte[] settings = entry(0);
	byte[] pair = entry(2);
	assertNotEquals(0, pair[0]);
	midlet.destroyApp(true);

	// The next start of the MIDlet on the same phone builds the game root anew and reads a1.
	((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	Phone.waitFor(() -> Engine.primaryClue != midlet && Display.getDisplay(Engine.primaryClue).getCurrent() != null);
	assertEquals(1, entry(0)[0]);
	assertArrayEquals(settings, entry(0));
	assertArrayEquals(pair, entry(2));

	// A pause writes the store again.
	RecordStore.deleteRecordStore("a1");
	Engine.primaryClue.pauseApp();
	Phone.waitFor(ClueSaveTest::saved);
    }
}
