import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

// The engine MIDlet clue plays a sound of its sound set (gamelib3.0) when the first screen's sound
// item is chosen.
public class ClueSoundTest
{
    @Test
    public void choosingTheSoundItemStartsAnMmapiPlayerForSoundOneOfTheSet()
    {
	GameCanvas2 canvas = Phone.startClue();
	Phone.waitFor(() -> Engine.getGameRoot().slots[5] != null);
	// The sound set is reached through the root's slots 9, 9, 1 and 0; the keys wait until
	// Engine.isSatisfiable holds for it.
	Unit sounds = (Unit) ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9]).slots[1]).slots[0];
	Phone.waitFor(() -> Engine.isSatisfiable(sounds));
	// Down twice to the third item (id -48: sound on), then Select.
	for (int key : new int[] {-2, -2, -5})
	{
	    canvas.keyPressed(key);
	    canvas.keyReleased(key);
	    // The event queue takes only a few keys at a time.
	    Phone.waitFor(() -> Engine.primaryClue.eventCount == 0);
	}
	// The channel is the unit after the first entry of slot 1 of the cached buffer. Its slot 0
	// fills with a unit whose slot 2 holds the Player.
	Unit channel = Engine.getNext(((Unit[]) Dispatcher.getCachedBuffer().slots[1])[0]);
	// Without an audio line the emulator's MIDI player still reports STARTED (it prints that it
	// could not open a line).
	Phone.waitFor(() -> channel.slots[0] != null && ((Unit) channel.slots[0]).slots[2] != null
	    && ((Player) ((Unit) channel.slots[0]).slots[2]).getState() == Player.STARTED);
	// Slot 1 of that unit holds the content type the player was made for.
	assertEquals("audio/midi", ((Unit) channel.slots[0]).slots[1]);
    }
}
