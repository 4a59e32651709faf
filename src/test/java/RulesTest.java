/*
 * Plays single rules, each on a short track set through Phone.newGameOn, in one MIDlet started
 * once for the class. Each test checks the money, spaces, penalties and rankings the rule leaves.
 * The shared play reference is replaced after the saved-game test restarts the MIDlet, since the
 * new game has its own controller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of play, each on a track made for it; the player at the keys spins, then the others.
public class RulesTest
{
    private static MenuController play;

    @BeforeClass
    public static void startPhone()
    {
	Phone.startToMainMenu();
	play = (MenuController) Phone.get(Phone.game, "menuController");
    }

    // The start reads the record store; a record cut short leaves no game to continue.
    @Test
    public void aSavedGameThatBreaksOffIsNotOfferedToContinue() throws Exception
    {
	// A plain space then a retire; saveGame writes record 1, which is then cut to its first 25
	// bytes.
	Phone.newGameOn(2, 0, MenuController.RETIRE);
	Phone.game.saveGame();
	RecordStore store = RecordStore.openRecordStore("savefile", false);
	store.setRecord(1, store.getRecord(1), 0, 25);
	store.closeRecordStore();
	Phone.restart();
	play = (MenuController) Phone.get(Phone.game, "menuController");
	// After the restart the start shows menu 6, and the cut record is not offered to continue.
	assertEquals(6, Phone.menuId());
	assertFalse(play.hasSavedGame());
    }

    @Test
    public void paydayPaysTheSalaryAndShowsItsBanner()
    {
	int[] kinds = new int[12];
	Arrays.fill(kinds, MenuController.PAYDAY);
	kinds[11] = MenuController.RETIRE;
	// Every space is a payday, so any spin lands on one: the first player's 10000 becomes 15000, a
	// salary of 5000.
	Phone.newGameOn(2, kinds);
	Phone.spinAndWaitFor(3);
	assertEquals(15000, play.entries[0].baseScore);
	assertEquals(29, Phone.get(play, "banner"));
    }

    @Test
    public void aStopSignEndsTheMoveWhateverTheSpinAndMarriesThePlayer()
    {
	// The stop sign sits on space 1, so any spin from 1 to 10 ends there, and extraPoints goes
	// from 0 to 1.
	Phone.newGameOn(2, 0, MenuController.STOP, 0, 0, 0, 0, 0, 0, 0, 0, 0, MenuController.RETIRE);
	Phone.spinAndWaitFor(3);
	assertEquals(1, play.entries[0].space);
	assertEquals(1, play.entries[0].extraPoints);
    }

    @Test
    public void aLawsuitLetsThePlayerChooseWhoPays()
    {
	int[] kinds = new int[12];
	Arrays.fill(kinds, MenuController.LAWSUIT);
	kinds[11] = MenuController.RETIRE;
	Phone.newGameOn(3, kinds);
	Phone.spinAndWaitFor(4);
	assertEquals("Blue|Green", play.optionMenu.items[0] + "|" + play.optionMenu.items[1]);
	// Right moves from Blue to Green, so entries[2] pays the 5000 and Blue pays nothing; the
	// spinner goes from 10000 to 15000.
	Phone.press(Phone.RIGHT);
	Phone.press(Phone.OK);
	assertEquals(3, Phone.phase());
	assertEquals(15000, play.entries[0].baseScore);
	assertEquals(0, play.entries[1].penalty);
	assertEquals(5000, play.entries[2].penalty);
    }

    @Test
    public void whenEveryoneHasRetiredTheLifeTilesShowTheirWorthAndTheTotalsRankThePlayers()
    {
	Phone.newGameOn(2, 0, MenuController.RETIRE);
	// Blue, entries[1], is given one life tile with a tally of 1 before Red's spin, which retires
	// Red first.
	play.entries[1].awards[4] = 1;
	play.entries[1].tally = 1;
	Phone.spinAndWaitFor(3);
	assertTrue(play.entries[0].finished);
	Phone.press(Phone.OK);
	Phone.waitFor(() -> Phone.state() == 8);
	// Once every player has retired, no saved game is left and the option lines rank the players.
	assertTrue(play.open);
	assertFalse(play.hasSavedGame());
	assertEquals("1. Blue|2. Red", play.optionMenu.items[0] + "|" + play.optionMenu.items[1]);
	// Blue retired second (bonus $30000) with a tile worth $50000; Red retired first ($40000).
	assertTrue(play.optionMenu.lines[0].text.toString().endsWith("|1 life tiles: $50000|Score: $90000"));
	// Red: 10000 + 40000 = 50000; Blue: 10000 + 30000 + 50000 = 90000, so Blue ranks first.
	assertTrue(play.optionMenu.lines[1].text.toString().endsWith("|0 life tiles: $0|Score: $50000"));
	// OK from the ranking returns to the main menu.
	Phone.press(Phone.OK);
	assertEquals(0, Phone.menuId());
    }
}
