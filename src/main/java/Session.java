import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Serves the game's texts by id in the language of the chosen slot. The resource hdr names the
 * language of each slot, one code a line; the texts of slot code c for stage s are in the resource
 * c_s.txt, one text a line as id=text, in Windows-1252, with | for a line break.
 */
final class Session
{
    private static MIDlet midlet;
    private static String[] languages;
    private static int slot;
    private static byte[] texts;
    private static int[] textStart;
    private static int[] textLength;

    static void init(MIDlet app)
    {
	midlet = app;
    }

    /**
     * Slot i is the i-th non-blank line of hdr; blank lines are squeezed out in place, so their
     * order is kept.
     */
    static void loadHeader(byte[] header)
    {
	String[] lines = split(header, 0, header.length);
	int count = 0;
	for (int i = 0; i < lines.length; i++)
	{
	    if (lines[i].length() > 0)
	    {
		lines[count++] = lines[i];
	    }
	}
	languages = new String[count];
	System.arraycopy(lines, 0, languages, 0, count);
    }

    /**
     * Splits data from from up to, but not including, to at each '\n', trimming every line, which
     * also drops a '\r'. A trailing newline yields a last empty line.
     */
    private static String[] split(byte[] data, int from, int to)
    {
	int count = 1;
	for (int i = from; i < to; i++)
	{
	    if (data[i] == '\n')
	    {
		count++;
	    }
	}
	String[] lines = new String[count];
	int start = from;
	// i runs up to to inclusive so the last line counts even without a newline.
	for (int n = 0, i = from; i <= to; i++)
	{
	    if (i == to || data[i] == '\n')
	    {
		lines[n++] = new String(data, start, i - start).trim();
		start = i + 1;
	    }
	}
	return lines;
    }

    /**
     * The slot whose language the phone is set to, as -1 - slot, so the caller can tell it from a
     * slot the player chose; notFound when no slot has that language.
     */
    static int readSlot(int notFound)
    {
	String locale = System.getProperty("microedition.locale");
	for (int i = 0; locale != null && i < languages.length; i++)
	{
	    // Only the lower-cased locale is compared, so codes in hdr must be lower case to match;
	    // the first matching slot wins.
	    if (locale.toLowerCase().startsWith(languages[i]))
	    {
		return -1 - i;
	    }
	}
	return notFound;
    }

    static void setSlot(int newSlot)
    {
	slot = newSlot;
    }

    static int getLanguage()
    {
	return slot;
    }

    // Loads the texts of the current slot for the given stage.
    static void setStage(int stage)
    {
	// slot must already be a non-negative slot index; the -1 - slot form from readSlot throws
	// here.
	texts = read("/" + languages[slot] + "_" + stage + ".txt");
	textStart = new int[0];
	textLength = new int[0];
	int start = 0;
	for (int i = 0; i <= texts.length; i++)
	{
	    if (i < texts.length && texts[i] != '\n')
	    {
		continue;
	    }
	    // Drops the '\r' of a CRLF line so it is not part of the text.
	    int end = i > start && texts[i - 1] == '\r' ? i - 1 : i;
	    int eq = start;
	    while (eq < end && texts[eq] != '=')
	    {
		eq++;
	    }
	    // Lines without '=' are skipped; an id that is not a number throws NumberFormatException.
	    if (eq < end)
	    {
		int id = Integer.parseInt(new String(texts, start, eq - start).trim());
		if (id >= textStart.length)
		{
		    int[] grownStart = new int[id + 1];
		    int[] grownLength = new int[id + 1];
		    System.arraycopy(textStart, 0, grownStart, 0, textStart.length);
		    System.arraycopy(textLength, 0, grownLength, 0, textLength.length);
		    // Ids missing below the new one get length -1, so loadText returns null for them. A
		    // repeated id keeps its last line.
		    for (int k = textStart.length; k < id; k++)
		    {
			grownLength[k] = -1;
		    }
		    textStart = grownStart;
		    textLength = grownLength;
		}
		textStart[id] = eq + 1;
		// The text is raw, not trimmed: for "12=Hi" at offset 0 it starts at 3 with length 2.
		textLength[id] = end - eq - 1;
	    }
	    start = i + 1;
	}
    }

    private static byte[] read(String name)
    {
	try
	{
	    InputStream in = midlet.getClass().getResourceAsStream(name);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    for (int n; (n = in.read(buffer)) > 0; )
	    {
		out.write(buffer, 0, n);
	    }
	    in.close();
	    return out.toByteArray();
	}
	catch (Exception e)
	{
	    // A missing or unreadable resource leaves no texts, so every loadText then returns null.
	    GameEngine.showFatal("could not load texts: " + name);
	    return new byte[0];
	}
    }

    /**
     * Text id of the current slot and stage, pointing into the loaded texts; reuse, when given,
     * is pointed there instead of a new string. An id the texts lack gives null.
     */
    static TextString loadText(int id, TextString reuse)
    {
	// id must not be negative.
	if (id >= textStart.length || textLength[id] < 0)
	{
	    return null;
	}
	TextString text = reuse != null ? reuse : new TextString();
	text.data = texts;
	text.offset = textStart[id];
	text.length = (short) textLength[id];
	text.encoding = 1;
	return text;
    }
}
