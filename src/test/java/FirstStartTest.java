import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest
{
    @Test
    public void languageMenuThenSplashAndLoadingBarLeadToTheMainMenuInTheChosenLanguage()
    {
	Phone.start();
	assertEquals(9, Phone.menuId());
	assertEquals("Language\nEnglish\nFrançais\nItaliano\nDeutsch\nEspañol\n", Phone.menuText());

	Phone.press(Phone.DOWN);
	Phone.press(Phone.OK);
	assertEquals(6, Phone.menuId());
	assertEquals("Activer le son ?\nNon\nOui\n", Phone.menuText());

	Phone.press(Phone.DOWN);
	// Down then Fire picks "Oui", so sound ends up enabled.
	Phone.press(Phone.FIRE);
	assertEquals(1, Phone.state());
	Phone.waitFor(() -> Phone.state() == 2);
	// The loading bar's frame spans the screen less 5 pixels a side, 10 pixels above the bottom.
	// The screen is painted under the loop's lock while the state is 3, so loading cannot end first.
	int[][] loading = new int[1][];
	Phone.waitFor(() -> {
	    synchronized (GameEngine.lock)
	    {
		// Painted under the lock, so the state cannot move past 3 before the frame is taken.
		return Phone.state() == 3 && (loading[0] = Phone.paint()) != null;
	    }
	});
	// getRGB keeps alpha. The pixel is row 150 (160 - 10), column 5, so the index is 150 * 128 +
	// 5.
	assertEquals(0xff000000, loading[0][150 * 128 + 5]);

	Phone.waitFor(() -> Phone.state() == 5);
	assertEquals(0, Phone.menuId());
	assertEquals("Menu principal\nNouvelle partie\nOptions\nAide\nÀ propos\nQuitter\n", Phone.menuText());
	for (GameImage image : Phone.game.images)
	{
	    assertNotNull(Phone.get(image, "image"));
	}
	// The one Down chose the second language, index 1.
	assertEquals(1, Session.getLanguage());
	assertTrue((Boolean) Phone.get(Phone.game, "soundEnabled"));
    }
}
