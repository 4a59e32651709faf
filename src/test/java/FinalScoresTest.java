import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalScoresTest
{
    @Test
    public void theFinalScoresStartOnTheirFirstPageAfterAScrolledHelpPage()
    {
	Phone.startToMainMenu();
	Phone.choose(19);
	Phone.press(Phone.DOWN);
	Phone.press(Phone.BACK);
	Phone.newGame(2);
	MenuController play = (MenuController) Phone.get(Phone.game, "menuController");
	synchronized (GameEngine.lock)
	{
	    Phone.set(play, "track", new byte[] {0, MenuController.RETIRE});
	}
	Phone.press(Phone.OK);
	Phone.waitFor(() -> play.entries[0].finished);
	Phone.press(Phone.OK);
	Phone.waitFor(() -> Phone.state() == 8);
	assertEquals(0, Phone.get(Phone.game, "scrollOffset"));
    }
}
