/*
 * Checks how ByteText formats fixed-point numbers and how it compares and slices byte texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ByteTextTest
{
    private static String text(ByteText t)
    {
	return new String(t.bytes, 0, Helper.stringLength(t.bytes));
    }

    @Test
    public void fixedPointValuesShowTwoDecimalsCutNotRounded()
    {
	// 0x18000 is 1.5 times 65536, so it shows as 1.50.
	assertEquals("1.50", text(new ByteText(0x18000)));
	// The fraction 0xFFFF/65536 is almost 1, yet it shows .99 because it is cut.
	assertEquals("-2.99", text(new ByteText(-(0x20000 + 0xFFFF))));
    }

    @Test
    public void textsAreEqualByTheirBytesUpToTheEnd()
    {
	ByteText a = Engine.textFromString("abc");
	// The bytes after the 0 terminator are ignored in the comparison.
	assertEquals(a, new ByteText(new byte[] {'a', 'b', 'c', 0, 'x'}));
	assertEquals("bc", text(new ByteText(a, 1, 2)));
	assertNotEquals(a, Engine.textFromString("abd"));
    }
}
