/*
 * Checks that the main menu's exit item asks first: option 32 goes back to the main menu, and
 * option 29 ends the game and marks it finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitAsksFirstAndYesEndsTheMidlet()
    {
	Phone.startToMainMenu();
	Phone.choose(4);
	assertEquals("Exit the game?\nYes\nNo\n", Phone.menuText());
	Phone.choose(32);
	assertEquals(0, Phone.menuId());

	Phone.choose(4);
	Phone.choose(29);
	Phone.waitFor(() -> !FGApp.instance.isGameRunning());
	assertTrue(Phone.game.finished);
    }
}
