/*
 * Checks that a game paused while a lawsuit choice is open asks that choice again once a new
 * MIDlet in the same emulator continues it. OK with the selection unmoved makes the first listed
 * player, Blue, pay.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class LawsuitContinueTest
{
    @Test
    public void continueAfterAPauseDuringALawsuitChoiceAsksAgainAndOkResolvesIt() throws Exception
    {
	Phone.startToMainMenu();
	Phone.newGame(3);
	RaceGame first = Phone.game;
	MenuController play = (MenuController) Phone.get(first, "menuController");
	// Every space before the last is a lawsuit, so the first spin ends on one; phase 4 is where
	// the choice waits.
	byte[] track = new byte[12];
	Arrays.fill(track, (byte) MenuController.LAWSUIT);
	track[11] = MenuController.RETIRE;
	synchronized (GameEngine.lock)
	{
	    Phone.set(play, "track", track);
	}
	Phone.press(Phone.OK);
	Phone.waitFor(() -> (Integer) Phone.get(play, "phase") == 4);

	// The paused MIDlet is left and started again in the same phone, whose record store it keeps.
	FGApp.instance.pauseApp();
	FGApp.instance.destroyApp(true);
	((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	Phone.waitFor(() -> GameEngine.getCurrent() != first);
	Phone.game = (RaceGame) GameEngine.getCurrent();
	Phone.waitFor(() -> Phone.state() == 5);
	// OK passes the start in state 5 until the main menu (id 0) shows; option 12 there continues
	// the saved game.
	Phone.press(Phone.OK);
	Phone.waitFor(() -> Phone.state() == 5 && Phone.menuId() == 0);
	Phone.choose(12);

	MenuController next = (MenuController) Phone.get(Phone.game, "menuController");
	assertEquals("Blue|Green", next.optionMenu.items[0] + "|" + next.optionMenu.items[1]);
	Phone.press(Phone.OK);
	// Phase 3 and Blue's 5000 penalty show that the choice was settled.
	assertEquals(3, Phone.get(next, "phase"));
	assertEquals(5000, next.entries[1].penalty);
    }
}
