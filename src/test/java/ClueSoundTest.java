import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.Headless;

// The engine MIDlet clue plays a sound of its sound set (gamelib3.0) when the first screen's sound
// item is chosen.
public class ClueSoundTest
{
    @Test
    public void choosingTheSoundItemStartsAnMmapiPlayerForSoundOneOfTheSet()
    {
	Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160",
	    "clue", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
	Phone.waitFor(() -> Engine.primaryClue != null && Engine.getGameRoot() != null && Engine.getGameRoot().slots[5] != null);
	Unit sounds = (Unit) ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9]).slots[1]).slots[0];
	Phone.waitFor(() -> Engine.isSatisfiable(sounds));
	GameCanvas2 canvas = (GameCanvas2) Display.getDisplay(Engine.primaryClue).getCurrent();
	// Down twice to the third item (id -48: sound on), then Select.
	for (int key : new int[] {-2, -2, -5})
	{
	    canvas.keyPressed(key);
	    canvas.keyReleased(key);
	}
	Unit channel = Engine.getNext(((Unit[]) Dispatcher.getCachedBuffer().slots[1])[0]);
	// Without an audio line the emulator's MIDI player still reports STARTED (it prints that it
	// could not open a line).
	Phone.waitFor(() -> channel.slots[0] != null && ((Unit) channel.slots[0]).slots[2] != null
	    && ((Player) ((Unit) channel.slots[0]).slots[2]).getState() == Player.STARTED);
	assertEquals("audio/midi", ((Unit) channel.slots[0]).slots[1]);
    }
}
