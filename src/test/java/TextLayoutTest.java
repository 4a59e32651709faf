import static org.junit.Assert.assertArrayEquals;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLayoutTest
{
    @BeforeClass
    public static void loadFont() throws Exception
    {
	DataInputStream in = new DataInputStream(TextLayoutTest.class.getResourceAsStream("/font_small.rff"));
	byte[] data = new byte[in.available()];
	in.readFully(data);
	FontRenderer.setFont(FontRenderer.createFont(null, data));
    }

    // Letters are 5 pixels and a space 3, each with a 1-pixel gap: "aaa " is 22 pixels wide.
    @Test
    public void linesBreakAtTheLastSpaceThatFitsAndAtEveryBar()
    {
	assertArrayEquals(new short[] {3, 0, 4, 8, 10}, FontRenderer.getLineBreaks(new TextString("aaa bbb|cc"), null, 30, (short) 124));
    }

    @Test
    public void aWordWiderThanTheLineIsCutWhereTheLineIsFull()
    {
	assertArrayEquals(new short[] {2, 0, 5, 7}, FontRenderer.getLineBreaks(new TextString("aaaaaaa"), null, 30, (short) 124));
    }
}
