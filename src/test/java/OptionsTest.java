import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void soundAndVibrationTogglesFlipTheirLabelAndKeepTheCursor()
    {
	Phone.startToMainMenu();
	Phone.choose(39);
	assertEquals("Options\nSound: off\nVibration: off\n", Phone.menuText());

	Phone.choose(15);
	assertEquals("Options\nSound: on\nVibration: off\n", Phone.menuText());
	assertEquals(16, Phone.menu().getSelected());
	assertTrue((Boolean) Phone.get(Phone.game, "soundEnabled"));

	Phone.choose(40);
	assertEquals("Options\nSound: on\nVibration: on\n", Phone.menuText());
	assertEquals(41, Phone.menu().getSelected());
	assertTrue(Phone.game.vibrationEnabled);

	Phone.press(Phone.BACK);
	assertEquals(0, Phone.menuId());
    }
}
