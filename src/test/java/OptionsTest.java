import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void soundAndVibrationTogglesFlipTheirLabelKeepTheCursorAndTunesPlayOnlyWithSoundOn() throws Exception
    {
	Phone.startToMainMenu();
	// Sound was left off at the start, so the splash screen's theme did not play.
	assertEquals(-1, tunePlayed());
	Phone.choose(39);
	assertEquals("Options\nSound: off\nVibration: off\n", Phone.menuText());

	Phone.choose(15);
	assertEquals("Options\nSound: on\nVibration: off\n", Phone.menuText());
	assertEquals(16, Phone.menu().getSelected());
	assertTrue((Boolean) Phone.get(Phone.game, "soundEnabled"));
	// With sound on, turning it on plays its tune, good.ott.
	assertEquals(2, tunePlayed());

	Phone.choose(40);
	assertEquals("Options\nSound: on\nVibration: on\n", Phone.menuText());
	assertEquals(41, Phone.menu().getSelected());
	assertTrue(Phone.game.vibrationEnabled);

	Phone.press(Phone.BACK);
	assertEquals(0, Phone.menuId());
    }

    // The id of the tune GameEngine last handed to Sound.play, or -1 when it played none.
    private static int tunePlayed() throws Exception
    {
	Field playing = GameEngine.class.getDeclaredField("playingSound");
	Field ids = GameEngine.class.getDeclaredField("soundIds");
	playing.setAccessible(true);
	ids.setAccessible(true);
	int index = playing.getInt(Phone.game);
	return index == -1 ? -1 : ((int[]) ids.get(Phone.game))[index];
    }
}
