/*
 * Checks that pausing stores the game as one record of savefile and that resuming shows the pause
 * menu, whose option 10 leads to a main menu with Continue. A restart then reads the record back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseSaveTest
{
    @Test
    public void pauseSavesTheGameWhichTheMainMenuContinuesAndANewStartReloads() throws Exception
    {
	Phone.startToMainMenu();
	Phone.newGame(2);
	MenuController play = (MenuController) Phone.get(Phone.game, "menuController");
	// 4321 is not a starting score, so seeing it after the restart shows that it came from the
	// record.
	play.entries[1].baseScore = 4321;

	FGApp.instance.pauseApp();
	RecordStore store = RecordStore.openRecordStore("savefile", false);
	assertEquals(1, store.getNumRecords());
	store.closeRecordStore();
	FGApp.instance.startApp();
	// Resuming after a pause shows the pause menu (id 3), not the place where play was.
	assertEquals(3, Phone.menuId());

	Phone.choose(10);
	assertEquals("Main menu\nNew game\nContinue\nOptions\nHelp\nAbout\nExit\n", Phone.menuText());
	Phone.choose(12);
	assertEquals(6, Phone.state());

	// The next start of the MIDlet reads the game back, and the main menu offers it.
	FGApp.instance.pauseApp();
	Phone.restart();
	MenuController loaded = (MenuController) Phone.get(Phone.game, "menuController");
	assertEquals(2, loaded.entryCount);
	assertEquals(4321, loaded.entries[1].baseScore);
	assertTrue(loaded.hasSavedGame());
	// Menu 6 is the sound question that FirstStartTest meets after the language menu (id 9), which
	// is skipped here.
	assertEquals(6, Phone.menuId());
    }
}
