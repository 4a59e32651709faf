import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest
{
    @Test
    public void backOpensThePauseMenuWhoseStandingsListCyclesThroughThePlayers()
    {
	Phone.startToMainMenu();
	Phone.newGame(2);
	Phone.press(Phone.BACK);
	assertEquals(3, Phone.menuId());
	assertEquals("Paused\nStandings\nSound: off\nVibration: off\nHelp\nMain menu\n", Phone.menuText());

	Phone.choose(13);
	assertEquals(7, Phone.state());
	assertEquals("Red|Money: $10000|Life tiles: 0|Family: 1", listText());
	Phone.press(Phone.RIGHT);
	assertEquals("Blue|Money: $10000|Life tiles: 0|Family: 1", listText());
	Phone.press(Phone.RIGHT);
	assertEquals("Red|Money: $10000|Life tiles: 0|Family: 1", listText());
	Phone.press(Phone.LEFT);
	assertEquals("Blue|Money: $10000|Life tiles: 0|Family: 1", listText());

	Phone.press(Phone.BACK);
	assertEquals(3, Phone.menuId());
	Phone.press(Phone.BACK);
	assertEquals(6, Phone.state());
    }

    private static String listText()
    {
	return ((TextLine) Phone.get(Phone.game, "listText")).text.toString();
    }
}
