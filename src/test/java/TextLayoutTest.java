import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// Text through the font RaceGame loads at the start, laid out and drawn as its screens do.
public class TextLayoutTest
{
    @BeforeClass
    public static void startPhone()
    {
	// The font and screen exist only once the phone has started.
	Phone.start();
    }

    private static short[] layout(String text)
    {
	TextLine line = new TextLine();
	line.setText(new TextString(text));
	line.layout(Phone.game.font, 30);
	return line.breaks;
    }

    // Letters are 5 pixels and a space 3, each with a 1-pixel gap: "aaa " is 22 pixels wide.
    @Test
    public void linesBreakAtTheLastSpaceThatFitsAndAtEveryBar()
    {
	// Line count, line starts, then text length: "aaa bbb" needs 40 pixels, so "bbb" starts at 4.
	assertArrayEquals(new short[] {3, 0, 4, 8, 10}, layout("aaa bbb|cc"));
    }

    @Test
    public void aWordWiderThanTheLineIsCutWhereTheLineIsFull()
    {
	// Five letters fill the 30 pixels exactly, so the cut is at 5.
	assertArrayEquals(new short[] {2, 0, 5, 7}, layout("aaaaaaa"));
    }

    // Text taken from the middle of a char array, and an argument built up by append as the
    // working strings are, put into a format.
    @Test
    public void textFromACharArrayStartsAtItsStartAndAnAppendedArgumentIsInsertedAsIs()
    {
	assertEquals("bc", new TextString("abcd".toCharArray(), 1, 2).toString());
	TextString name = new TextString(8, 0).append(new TextString("xy"));
	assertEquals("<xy>", new TextString("<\\0>").format(new TextString[] {name}).toString());
    }

    // The language menu's title, "Language", is centred at the top: its "L" covers x 40-44, y 4-10.
    @Test
    public void theMenuTitleIsDrawnInTheFontsGlyphs()
    {
	// Pixel at x 40, row 7 of a 128-pixel-wide screen.
	assertEquals(0xff000000, Phone.paint()[7 * 128 + 40]);
    }
}
