import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// The engine MIDlet clue saves its record stores when paused, and the next start reads them back.
public class ClueSaveTest
{
    private static Unit store(int entry)
    {
	return Dispatcher.getItem(entry, (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]);
    }

    @Test
    public void aPauseSavesAndTheNextStartRestores() throws Exception
    {
	Phone.startClue();
	clue midlet = Engine.primaryClue;
	// A selection (kind 37, value 42) is written into entry 2 of the first store.
	Unit node = new Unit(112);
	node.slots[1] = new Unit(37);
	((Unit) node.slots[1]).intSlots[0] = 42;
	Helper.resetSelection(node);

	midlet.pauseApp();
	Phone.waitFor(() -> RecordStore.listRecordStores() != null && Arrays.asList(RecordStore.listRecordStores()).contains("a1"));
	midlet.destroyApp(true);

	// The next start of the MIDlet on the same phone builds the game root anew and reads a1.
	((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	Phone.waitFor(() -> Engine.primaryClue != midlet && Display.getDisplay(Engine.primaryClue).getCurrent() != null);
	assertEquals(42, ((byte[]) store(2).slots[0])[0]);
    }
}
