/*
 * Checks that the final scores open at scroll offset 0 even after a help page was scrolled. It
 * also checks that opening and closing help over a later lawsuit choice leaves that choice's text.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FinalScoresTest
{
    @Test
    public void theFinalScoresStartOnTheirFirstPageAfterAScrolledHelpPageAndLeaveTheNextLawsuitChoiceItsTexts()
    {
	Phone.startToMainMenu();
	Phone.choose(19);
	Phone.press(Phone.DOWN);
	Phone.press(Phone.BACK);
	Phone.newGame(2);
	MenuController play = (MenuController) Phone.get(Phone.game, "menuController");
	synchronized (GameEngine.lock)
	{
	    // The track is swapped under GameEngine.lock so the loop never sees it half set; its
	    // second space retires the first player.
	    Phone.set(play, "track", new byte[] {0, MenuController.RETIRE});
	}
	Phone.press(Phone.OK);
	Phone.waitFor(() -> play.entries[0].finished);
	Phone.press(Phone.OK);
	Phone.waitFor(() -> Phone.state() == 8);
	assertEquals(0, Phone.get(Phone.game, "scrollOffset"));
	Phone.paint();

	// A new game whose first spin sues; the help page is looked at while the choice is open.
	Phone.press(Phone.OK);
	// Eleven lawsuit spaces before the retire, so any spin from 1 to 10 stops on a lawsuit.
	int[] lawsuits = new int[12];
	Arrays.fill(lawsuits, MenuController.LAWSUIT);
	lawsuits[11] = MenuController.RETIRE;
	Phone.newGameOn(3, lawsuits);
	Phone.spinAndWaitFor(4);
	Phone.press(Phone.BACK);
	Phone.choose(19);
	Phone.press(Phone.BACK);
	Phone.press(Phone.BACK);
	assertEquals(6, Phone.state());
	assertEquals(play.entries[1].describe().toString(), play.optionMenu.lines[0].text.toString());
	Phone.paint();
    }
}
