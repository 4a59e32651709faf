import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The engine MIDlet clue's Helper statics that no key reaches, called in the running MIDlet. The
// check mark's label is a node of the screen it shows: gamelib30.0 is gamelib7.0 with a font of a
// space, '.' (6 pixels wide, pen moves 7) and '?' (2 wide, pen moves 3).
public class ClueHelperTest
{
    private static Unit label;

    @BeforeClass
    public static void start()
    {
	GameCanvas2 canvas = Phone.startClue();
	Unit root = Engine.getGameRoot();
	Phone.waitFor(() -> root.slots[5] != null);
	Phone.openClueScreen(canvas, 30);
	Phone.waitFor(() -> root.slots[5] != null);
	// The label is node 1 of the screen just opened; the test moves it into its own row.
	label = Board.getNodeAt(1, (Unit) root.slots[5]);
    }

    /**
     * Adds a bare node under parent and returns it.
     */
    private static Unit node(Unit parent)
    {
	Unit node = new Unit(0, 0, 3);
	Dispatcher.insertChild(parent, node);
	return node;
    }

    // A button group (kind 84) whose row 0 holds two nodes, the label and its mark. A check mark
    // writes "?" into the label, a blank when cleared; text that does not fit is cut down to
    // "...", and the label keeps its place in the row.
    @Test(timeout = 10000)
    public void aCheckMarkInALabelTooNarrowForItKeepsTheLabelInItsRow()
    {
	Unit group = new Unit((Unit) null, 84);
	Unit table = node(null);
	table.slots[3] = new Object[4];
	group.slots[1] = node(null);
	((Unit) group.slots[1]).slots[0] = table;
	group.slots[2] = node(null);
	node((Unit) group.slots[2]);
	Unit row = node(node((Unit) group.slots[2]));
	node(row);
	node(row);
	// Two nodes come before it, so the label sits at index 2, which the asserts check.
	Dispatcher.insertChild(row, label);
	node(row);

	// Narrower than the blank: none of it is left, so the label shows a single space.
	Engine.setPosition((short) -1, label.mask, label);
	Engine.setSize((short) -1, label.result, label);
	Helper.setCheckMark(0, false, group);
	assertEquals(label, Board.getNodeAt(2, row));
	// Only the first byte is checked.
	assertEquals(" ", new String(((ByteText) label.slots[6]).bytes, 0, 1));

	// No room at all: the "?" goes and the ellipsis is left.
	Engine.setPosition((short) 0, label.mask, label);
	Engine.setSize((short) 0, label.result, label);
	Helper.setCheckMark(0, true, group);
	assertEquals(label, Board.getNodeAt(2, row));
	assertEquals("...", new String(((ByteText) label.slots[6]).bytes, 0, Helper.stringLength(((ByteText) label.slots[6]).bytes)));
    }

    // The default text bundle is resource 156 (gamelib156.0: one text, "hi"), loaded here first: a
    // text is read from it through a counted handle, which is dropped again.
    @Test
    public void aTextOfTheDefaultBundleIsReadAndItsHandleDropped()
    {
	Unit bundle = Dispatcher.acquireResource(156 * 32769);
	// The bundle must have loaded before a text is read from it.
	Phone.waitFor(() -> Engine.isSatisfiable(bundle));
	ByteText text = Helper.loadDefaultText(0);
	assertEquals("hi", new String(text.bytes, 0, Helper.stringLength(text.bytes)));
	// Back to 1, the test's own acquisition, once the handle used for the read is dropped.
	assertEquals(1, bundle.intSlots[1]);
    }
}
