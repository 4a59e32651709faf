/*
 * Checks that help scrolls one step per key and stops at its last page, and that About shows the
 * version 1.0.0. Back from either returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessagesTest
{
    @Test
    public void helpScrollsPageByPageAndAboutShowsTheSuiteVersion()
    {
	Phone.startToMainMenu();
	Phone.choose(19);
	assertEquals(8, Phone.state());
	assertTrue(messageText().startsWith("Goal|Retire with the highest score."));
	Phone.press(Phone.DOWN);
	Phone.press(Phone.DOWN);
	Phone.press(Phone.DOWN);
	Phone.press(Phone.DOWN);
	// Four Downs reach the last offset, which is at least 1; a fifth leaves it there, and Up steps
	// back by one.
	int last = (Integer) Phone.get(Phone.game, "scrollOffset");
	assertTrue(last >= 1);
	Phone.press(Phone.DOWN);
	assertEquals(last, Phone.get(Phone.game, "scrollOffset"));
	Phone.press(Phone.UP);
	assertEquals(last - 1, Phone.get(Phone.game, "scrollOffset"));
	Phone.press(Phone.BACK);
	assertEquals(0, Phone.menuId());

	Phone.choose(2);
	assertEquals("Race through life|Version 1.0.0||A board game for two to four players.", messageText());
	Phone.press(Phone.BACK);
	assertEquals(0, Phone.menuId());
    }

    private static String messageText()
    {
	return ((TextLine) Phone.get(Phone.game, "messageText")).text.toString();
    }
}
