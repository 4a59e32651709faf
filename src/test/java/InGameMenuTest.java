/*
 * Checks the pause menu that back opens during play and its standings screen, where Left and Right
 * step through the players and wrap around. It also checks that stepping on an empty Board keeps
 * the empty slot selected.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class InGameMenuTest
{
    /**
     * Fields split by |: in a new two-player game each player holds $10000 cash and nothing else.
     */
    private static final String RED = "Red: Doctor|Cash: $10000|Family: $0|Losses: $0|Score: $10000|0 life tiles|";
    private static final String BLUE = "Blue: Lawyer|Cash: $10000|Family: $0|Losses: $0|Score: $10000|0 life tiles|";

    @Test
    public void backOpensThePauseMenuWhoseStandingsListCyclesThroughThePlayers()
    {
	Phone.startToMainMenu();
	Phone.newGame(2);
	Phone.press(Phone.BACK);
	assertEquals(3, Phone.menuId());
	assertEquals("Paused\nStandings\nSound: off\nVibration: off\nHelp\nMain menu\n", Phone.menuText());

	// Option 13 opens the standings, state 7; with two players Right twice wraps back to Red, and
	// Left from Red wraps to Blue.
	Phone.choose(13);
	assertEquals(7, Phone.state());
	assertEquals(RED, listText());
	Phone.press(Phone.RIGHT);
	assertEquals(BLUE, listText());
	Phone.press(Phone.RIGHT);
	assertEquals(RED, listText());
	Phone.press(Phone.LEFT);
	assertEquals(BLUE, listText());

	// The first back returns to the pause menu (id 3), the second leaves it for play, state 6.
	Phone.press(Phone.BACK);
	assertEquals(3, Phone.menuId());
	Phone.press(Phone.BACK);
	assertEquals(6, Phone.state());
    }

    // A menu left empty by reset keeps its selection on the empty slot, whose id is -1.
    @Test
    public void upOnAnEmptyMenuKeepsTheSelectionOnTheEmptySlot()
    {
	Board menu = new Board();
	menu.reset();
	// Canvas.UP, the game action value, is passed here, not one of Phone's key codes.
	menu.stepSelection(Canvas.UP);
	assertEquals(-1, menu.getSelected());
    }

    private static String listText()
    {
	return ((TextLine) Phone.get(Phone.game, "listText")).text.toString();
    }
}
