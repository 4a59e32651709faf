/*
 * Walks the new-game menus from the main menu into play. It then checks the players, cars and
 * careers that were set, the stored game, the first board painted and one spin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void menusOneTwoAndSevenSetUpPlayersCarsAndCareersAndTheSpinnerMovesTheCar()
    {
	Phone.startToMainMenu();
	// Each choose moves down to an option id, then presses OK: 6 sets three players, 22 gives the
	// first player colour 1, and 26 sets a career.
	Phone.choose(1);
	assertEquals("How many players?\n2 players\n3 players\n4 players\n", Phone.menuText());
	Phone.choose(6);
	assertEquals("Choose your car\nRed\nBlue\nGreen\nYellow\n", Phone.menuText());
	Phone.choose(22);
	assertEquals("Choose a career\nDoctor\nLawyer\nTeacher\nArtist\n", Phone.menuText());
	Phone.choose(26);
	assertEquals(6, Phone.state());

	MenuController play = (MenuController) Phone.get(Phone.game, "menuController");
	assertEquals(3, play.entryCount);
	assertEquals(1, play.entries[0].entity.color);
	assertEquals(0, play.entries[1].entity.color);
	assertEquals(2, play.entries[2].entity.color);
	assertEquals(1, play.entries[0].titleIndex);
	// The default track has 40 spaces, and entering play has already stored a game to continue.
	assertEquals(40, ((byte[]) Phone.get(play, "track")).length);
	assertTrue(play.hasSavedGame());

	Phone.waitFor(() -> (Integer) Phone.get(play, "phase") == 0);
	// The board shows the grass around the track and the blue player's portrait above it.
	int[] screen = Phone.paint();
	// Indexes are y * 128 + x on the 128-pixel-wide screen, and each pixel is ARGB with full
	// alpha.
	assertEquals(0xff4caf50, screen[140 * 128 + 1]);
	assertEquals(0xff1565c0, screen[2 * 128 + 2]);
	Phone.press(Phone.OK);
	// The wait ends once the car has moved and has no steps left, so spin is final; from space 0
	// the car moves at most spin spaces.
	Phone.waitFor(() -> play.entries[0].space > 0 && (Integer) Phone.get(play, "stepsLeft") == 0);
	int spin = (Integer) Phone.get(play, "spin");
	assertTrue(spin >= 1 && spin <= 10);
	assertTrue(play.entries[0].space <= spin);
    }
}
