import java.io.InputStream;
import java.util.Vector;

/**
 * Static members of Dispatcher, part 4: the stream readers used when units are decoded, the
 * record writer, and the setters, refreshers and releasers the engine calls by name.
 */
public class Dispatcher
{
    // ---- reading and writing streams ----

    /**
     * Reads one byte. Kind 221 (a record buffer) and kind 39 (a byte buffer) read from the byte
     * array in slots[0] at their position (intSlots[1]) and move it on; past the end they give 0.
     * Kind 82 (an open resource file) reads straight from its InputStream into its 4-byte scratch
     * buffer and leaves the chunk offset to its caller. Every other reader (kind 162 resources and
     * the row readers built on them) reads through the resource file held in slots[1], which moves
     * on across numbered chunks.
     */
    public static byte readByte(Unit source)
    {
	byte[] one = new byte[1];
	readRaw(one, 1, source);
	return one[0];
    }

    /** Reads a big-endian 32-bit value: bytes 01 02 03 04 give 0x01020304. */
    public static int readInt(Unit source)
    {
	byte[] four;
	if (source.stateFlag == 82)
	{
	    four = (byte[]) source.slots[0];
	}
	else
	{
	    four = new byte[4];
	}
	readRaw(four, 4, source);
	return (four[0] & 255) << 24 | (four[1] & 255) << 16 | (four[2] & 255) << 8 | four[3] & 255;
    }

    private static void readRaw(byte[] dst, int length, Unit source)
    {
	switch (source.stateFlag)
	{
	case 39:
	case 221:
	{
	    byte[] data = (byte[]) source.slots[0];
	    // Kind 39 ends at its length in intSlots[0]; a record ends at its data end in intSlots[2].
	    int end = source.stateFlag == 39 ? source.intSlots[0] : source.intSlots[2];
	    for (int i = 0; i < length; i++)
	    {
		int pos = source.intSlots[1];
		if (data != null && pos >= 0 && pos < end && pos < data.length)
		{
		    dst[i] = data[pos];
		    source.intSlots[1] = pos + 1;
		}
		else
		{
		    dst[i] = 0;
		}
	    }
	    return;
	}
	case 82:
	{
	    InputStream in = (InputStream) source.slots[2];
	    int got = 0;
	    try
	    {
		while (in != null && got < length)
		{
		    int n = in.read(dst, got, length - got);
		    if (n < 0)
		    {
			break;
		    }
		    got += n;
		}
	    }
	    catch (Exception e)
	    {
	    }
	    // A short read leaves zeros, as a missing file does.
	    for (; got < length; got++)
	    {
		dst[got] = 0;
	    }
	    return;
	}
	default:
	    Engine.readBytes(dst, 0, length, (Unit) source.slots[1]);
	    return;
	}
    }

    /**
     * Writes length bytes of data at the position of a record (kind 221) and moves the position
     * on. The data end (intSlots[2] and intSlots[3]) only grows, so rewriting the checksum at 0
     * keeps it. The buffer grows when the data does not fit. A kind 39 buffer appends instead.
     */
    public static void write(byte[] data, int length, Unit target)
    {
	if (target.stateFlag == 39)
	{
	    for (int i = 0; i < length; i++)
	    {
		appendByte(data[i], target);
	    }
	    return;
	}
	byte[] buffer = (byte[]) target.slots[0];
	if (buffer == null)
	{
	    return;
	}
	int pos = target.intSlots[1];
	if (pos + length > buffer.length)
	{
	    byte[] grown = new byte[(pos + length) * 3 / 2];
	    System.arraycopy(buffer, 0, grown, 0, buffer.length);
	    buffer = grown;
	    target.slots[0] = grown;
	    target.intSlots[0] = grown.length;
	}
	System.arraycopy(data, 0, buffer, pos, length);
	pos += length;
	target.intSlots[1] = pos;
	if (pos > target.intSlots[2])
	{
	    target.intSlots[2] = pos;
	    target.intSlots[3] = pos;
	}
    }

    /**
     * Reads a reference to an object of a loaded resource. The index comes as a varint, -1 meaning
     * none. A shared reference (shared true) is preceded by a byte naming the resource that owns
     * the object: 0 for the one being read, n for its dependency n - 1 (slots[2] of a kind 162
     * resource). The object is taken from that resource's object table with Board.readSlot. Units
     * that are not of class type (checked with Board.isReachable; type 0 accepts any class) are
     * refused and give null. Arrays and texts are returned as they are.
     */
    public static Object readValue(byte type, boolean shared, Unit source)
    {
	short index = Engine.readVarint(source);
	Unit owner = resourceOf(source);
	if (shared)
	{
	    int dependency = readByte(source) & 255;
	    if (dependency > 0 && owner != null)
	    {
		Unit[] dependencies = (Unit[]) owner.slots[2];
		owner = dependencies != null && dependency <= dependencies.length ? dependencies[dependency - 1] : null;
	    }
	}
	if (index < 0 || owner == null || (Object[]) owner.slots[3] == null)
	{
	    return null;
	}
	Object value = Board.readSlot(index, owner);
	if (value instanceof Unit && type != 0 && !Board.isReachable(((Unit) value).stateFlag, (short) type))
	{
	    return null;
	}
	return value;
    }

    /**
     * Reads a reference that must be a unit (see readValue); anything else gives null.
     */
    public static Object readObject(byte type, boolean shared, Unit source)
    {
	Object value = readValue(type, shared, source);
	if (value instanceof Unit)
	{
	    return value;
	}
	return null;
    }

    // The resource whose object table a reader resolves against: a kind 162 resource reads for
    // itself, a row reader for the resource it was made for (slots[0]).
    private static Unit resourceOf(Unit source)
    {
	if (source.stateFlag == 162 && (Object[]) source.slots[3] != null)
	{
	    return source;
	}
	Object owner = source.slots[0];
	if (owner instanceof Unit && ((Unit) owner).stateFlag == 162)
	{
	    return (Unit) owner;
	}
	return source.stateFlag == 162 ? source : null;
    }

    /**
     * Reads the fields every container (class 188) shares: the header of a visual node. Lists
     * (kinds 42 and 131) read these before their own fields.
     */
    public static void readBase(Unit source, Unit unit)
    {
	Board.copyHeader(source, unit);
    }

    /**
     * Reads the part of a registered counter (class 96, and kind 29 built on it): its starting
     * count, kept in result, and its limit in intSlots[0].
     */
    public static void readFlagHeader(Unit source, Unit unit)
    {
	unit.result = Engine.readVarint(source);
	unit.intSlots[0] = readInt(source);
    }

    /** Reads three colour components, one unsigned byte each, into values[0..2]. */
    public static void readTriple(Unit source, short[] values)
    {
	for (int i = 0; i < 3; i++)
	{
	    values[i] = (short) (readByte(source) & 255);
	}
    }

    /**
     * Writes value in decimal at the end of the 16-byte buffer and returns the index of its first
     * character, so the text runs from there to index 15. A negative value gets a leading '-'.
     */
    public static int writeDecimal(byte[] buffer, int value)
    {
	long rest = value;
	boolean negative = rest < 0;
	if (negative)
	{
	    rest = -rest;
	}
	int pos = buffer.length;
	do
	{
	    buffer[--pos] = (byte) ('0' + (int) (rest % 10));
	    rest /= 10;
	} while (rest != 0);
	if (negative)
	{
	    buffer[--pos] = (byte) '-';
	}
	return pos;
    }

    /** Cuts trailing spaces off a zero-terminated text. */
    public static void trimTrailingSpaces(ByteText text)
    {
	int length = Helper.stringLength(text.bytes);
	while (length > 0 && text.bytes[length - 1] == 32)
	{
	    text.bytes[--length] = 0;
	}
    }

    // ---- refreshing ----

    // Raises the game root's redraw flag, as setPosition and setSize do for a node that is shown.
    private static void markChanged(Unit node)
    {
	if (node == null || Engine.isActive(node))
	{
	    Engine.getGameRoot().shortSlots[1] = 1;
	}
    }

    /** Asks for the whole screen to be drawn again. */
    public static void refresh()
    {
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    /**
     * Brings a list (items in slots[4], count in intSlots[1], selection in intSlots[2]) up to date
     * after items were moved or removed: a selection past the end falls back to the last item, the
     * scroll arrows are updated and the selection is scrolled into view.
     */
    public static void refresh(Unit list)
    {
	if (list.intSlots[2] >= list.intSlots[1])
	{
	    list.intSlots[2] = list.intSlots[1] - 1;
	    list.intSlots[3] = list.intSlots[2];
	}
	Engine.updateHighlight(list);
	updateScrollers(list);
	markChanged(list);
    }

    /**
     * Applies a chosen change to the game state: action is run as an opcode on the state with the
     * chosen value and record id, then the state is redrawn.
     */
    public static void refresh(int value, int action, int recordId, Unit state)
    {
	executeOpcode(action, value, recordId, state);
	refresh();
    }

    /**
     * Refreshes a screen of class 61 (kinds 61, 104, 124): its children are visited again so their
     * content follows the screen's state, and the screen is redrawn.
     */
    public static void refresh2(Unit screen)
    {
	Engine.traverseTree(screen);
	markChanged(screen);
    }

    /**
     * Marks every entry of a list: the selected one (intSlots[2]) as highlighted, the others
     * plain, then scrolls the selection into view.
     */
    public static void refreshEntries(Unit list)
    {
	Unit[] items = (Unit[]) list.slots[4];
	for (int i = 0; i < list.intSlots[1]; i++)
	{
	    if (items[i] != null)
	    {
		Board.setFlags(i == list.intSlots[2], false, true, items[i]);
	    }
	}
	updateScrollers(list);
    }

    /** Shows tile index again on a part whose tile set (slots[3]) was just replaced. */
    public static void refreshItem(int index, Unit part)
    {
	selectTile(index, part);
    }

    /** Lays a view out again after its content changed, and redraws it. */
    public static void refreshView(Unit view)
    {
	if (view == null)
	{
	    return;
	}
	Engine.traverseTree(view);
	markChanged(view);
    }

    /**
     * Re-arranges a menu panel (kind 228) after its mode or its entries changed: which of its two
     * end entries are shown follows the mode (Helper.updateMenuFocus), and the panel is redrawn.
     */
    public static void rearrangePieces(Unit menu)
    {
	if (menu.stateFlag == 228)
	{
	    Helper.updateMenuFocus(menu);
	}
	markChanged(menu);
    }

    /**
     * Keeps a list's selection (intSlots[2]) in view: the list view in slots[7] is scrolled by the
     * amount the selected item lies outside it, then the scroll arrows are updated.
     */
    public static void updateScrollers(Unit list)
    {
	Unit view = (Unit) list.slots[7];
	int selection = list.intSlots[2];
	if (view != null && selection >= 0 && selection < list.intSlots[1])
	{
	    Unit item = ((Unit[]) list.slots[4])[selection];
	    if (item != null)
	    {
		short[] offsets = new short[2];
		Helper.computeSlideOffsets(offsets, item, false, view);
		if (offsets[0] != 0 || offsets[1] != 0)
		{
		    view.limit = (short) (view.limit + offsets[0]);
		    view.shortSlots[0] = (short) (view.shortSlots[0] + offsets[1]);
		    markChanged(view);
		}
	    }
	}
	Engine.updateHighlight(list);
    }

    /** A scroll box (slots[1] the content) follows its content: the selection is kept in view. */
    public static void syncScroll(Unit box)
    {
	Unit content = (Unit) box.slots[1];
	if (content.slots.length > 7 && content.slots[4] instanceof Unit[])
	{
	    updateScrollers(content);
	}
	markChanged(box);
    }

    // ---- releasing ----

    /** Takes a node out of the tree and releases what it holds. */
    public static void release(Unit node)
    {
	insertChild(null, node);
	Board.releaseState(node);
    }

    /**
     * Drops a media unit from the player cache (kind 155: units in slots[0], use stamps in
     * slots[1]), freeing its entry.
     */
    public static void releaseNode(Unit media, Unit cache)
    {
	Unit[] entries = (Unit[]) cache.slots[0];
	for (int i = 0; i < entries.length; i++)
	{
	    if (entries[i] == media)
	    {
		entries[i] = null;
		((int[]) cache.slots[1])[i] = 0;
	    }
	}
    }

    /**
     * Releases the part of a screen all class 223 screens share (kinds 72, 88, 99, 133, 175, 185,
     * 196): it is disposed and the screen below it is restored.
     */
    public static void releaseResources2(Unit screen)
    {
	dispose(screen);
	Engine.restore(currentId());
    }

    /**
     * Removes one unit from another: from a unit array (slots[0]) its entry is cleared, from a
     * Vector (slots[0]) it is removed, and from a display container (slots[3]) it is detached.
     * Callers name the pair in either order, so the holder is the one that holds the other.
     */
    public static void removeChild(Unit first, Unit second)
    {
	if (!removeFrom(first, second))
	{
	    removeFrom(second, first);
	}
    }

    private static boolean removeFrom(Unit item, Unit holder)
    {
	if (item == null || holder == null)
	{
	    return false;
	}
	Object held = holder.slots.length > 0 ? holder.slots[0] : null;
	if (held instanceof Unit[])
	{
	    Unit[] entries = (Unit[]) held;
	    for (int i = 0; i < entries.length; i++)
	    {
		if (entries[i] == item)
		{
		    entries[i] = null;
		    return true;
		}
	    }
	}
	if (held instanceof Vector && ((Vector) held).removeElement(item))
	{
	    return true;
	}
	if (holder.slots.length > 3 && Board.getTarget(item) == holder)
	{
	    insertChild(null, item);
	    return true;
	}
	return false;
    }

    /** Detaches the first display child (slots[3]) of a container, if it has one. */
    public static void removeFirstChild(Unit container)
    {
	Unit first = (Unit) container.slots[3];
	if (first != null)
	{
	    insertChild(null, first);
	}
    }

    // ---- soft keys ----

    /**
     * The soft-key pair last set: left label, left code, right label, right code; and the screen
     * they belong to. Label 0 leaves that key empty.
     */
    private static final int[] softKeys = new int[4];
    private static Unit softKeyOwner;

    /**
     * Sets the two soft keys of a screen: a text label and the event code each one sends. Screens
     * built with their own pair (kinds 3 and 171) also keep it in intSlots[8], [9] (left) and
     * intSlots[5], [6] (right), where they restore it from.
     */
    public static void relinkPair(int leftLabel, int leftCode, int rightLabel, int rightCode, Unit screen)
    {
	softKeys[0] = leftLabel;
	softKeys[1] = leftCode;
	softKeys[2] = rightLabel;
	softKeys[3] = rightCode;
	softKeyOwner = screen;
	if ((screen.stateFlag == 3 || screen.stateFlag == 171) && screen.intSlots.length > 9)
	{
	    screen.intSlots[8] = leftLabel;
	    screen.intSlots[9] = leftCode;
	    screen.intSlots[5] = rightLabel;
	    screen.intSlots[6] = rightCode;
	}
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    // ---- drawing state ----

    /**
     * Draws a screen node by its kind: screens of class 33 (kinds 31, 43, 164) and 61 redraw their
     * children; any other node has its tree visited again. The screen is then redrawn.
     */
    public static void renderByKind(Unit node)
    {
	if (Board.isReachable(node.stateFlag, (short) 61))
	{
	    Engine.invalidateChildren(node);
	}
	else
	{
	    Engine.traverseTree(node);
	}
	markChanged(node);
    }

    /** Shows tile number tile of a tiled node (kind 21 and its like): kept in intSlots[0]. */
    public static void selectTile(int tile, Unit node)
    {
	if (node.intSlots[0] != tile)
	{
	    node.intSlots[0] = tile;
	    markChanged(node);
	}
    }

    /** Sets the frame a button shows (its phase) and redraws it when it changed. */
    public static void setFrame(short frame, Unit button)
    {
	if (button.phase != frame)
	{
	    button.phase = frame;
	    markChanged(button);
	}
    }

    /** Gives an image node (slots[1]) new image data, as kind 51 keeps its frame data. */
    public static void setImage(short[] image, Unit node)
    {
	node.slots[1] = image;
	markChanged(node);
    }

    /** Copies a rectangle {x, y, width, height} onto a node. */
    public static void setRect(short[] rect, Unit node)
    {
	Engine.setBounds2(rect[0], rect[1], rect[2], rect[3], node);
    }

    /**
     * Sets the colour of a coloured node: the three components go into its colour triple
     * (slots[2], as kind 83 keeps it), and the node is redrawn.
     */
    public static void writeTriple(short[] rgb, Unit node)
    {
	short[] colour = (short[]) node.slots[2];
	if (colour == null)
	{
	    colour = new short[3];
	    node.slots[2] = colour;
	}
	colour[0] = rgb[0];
	colour[1] = rgb[1];
	colour[2] = rgb[2];
	markChanged(node);
    }

    /** Sets a colour value on a node; the same as writeTriple. */
    public static void setValue(short[] rgb, Unit node)
    {
	writeTriple(rgb, node);
    }

    /**
     * The effects every visual node shares that no kind handles itself: on apply, the node moves
     * to the payload's position (slots[1] ints 0 and 1, plus the offsets in 4 and 5 while the
     * payload is active); on undo its position is written back into offsets 4 and 5.
     */
    public static void syncState(int op, boolean apply, Unit payload, Unit node)
    {
	int[] values = (int[]) payload.slots[1];
	if (values == null || values.length < 6)
	{
	    return;
	}
	if (apply)
	{
	    int x = values[0];
	    int y = values[1];
	    if ((byte) payload.active != 0)
	    {
		x += values[4];
		y += values[5];
	    }
	    Engine.setPosition((short) x, (short) y, node);
	}
	else
	{
	    values[4] = node.cursor;
	    values[5] = node.mask;
	}
    }

    /**
     * Sets the plane mode of a view (intSlots[0]): the view is redrawn, and for a kind 84 holder
     * the shown part (slots[2]) follows, mode 4 hiding it.
     */
    public static void setPlaneMode(int mode, Unit view)
    {
	view.intSlots[0] = mode;
	if (view.stateFlag == 84 && (Unit) view.slots[2] != null)
	{
	    Helper.setVisibleRecursive(mode != 4, (Unit) view.slots[2]);
	}
	markChanged(view);
    }

    // ---- state setters ----

    /**
     * Turns a node's active flag (shortSlots[1]) on or off. Nodes that keep such a flag go through
     * Engine.setActive, which tells the node's chain; others only record it in active.
     */
    public static void setActive(boolean on, Unit node)
    {
	if (node.shortSlots != null && node.shortSlots.length > 2)
	{
	    Engine.setActive(on, node);
	}
	else
	{
	    node.active = (short) (on ? 1 : 0);
	    markChanged(node);
	}
    }

    /** Enables or disables a node; Engine.setEnabled does the work. */
    public static void setEnabled(boolean enabled, Unit node)
    {
	Engine.setEnabled(enabled, node);
    }

    /**
     * Marks a node as being switched (bit 8 of intSlots[4], next to the 1, 2 and 4 flags the
     * constructors set) so the change that follows can tell it is a passing state.
     */
    public static void setFlagSlot4(boolean on, Unit node)
    {
	if (on)
	{
	    node.intSlots[4] = node.intSlots[4] | 8;
	}
	else
	{
	    node.intSlots[4] = node.intSlots[4] & ~8;
	}
    }

    /** Marks a data unit as changed (active), so it is written out at the next save. */
    public static void setToggle(boolean on, Unit unit)
    {
	unit.active = (short) (on ? 1 : 0);
    }

    /** Starts or stops a timed node; kind 230 also restarts its count when started. */
    public static void setRunning(boolean running, Unit unit)
    {
	unit.active = (short) (running ? 1 : 0);
	markChanged(unit);
    }

    /** Sets the chosen option of a node (intSlots[0]) and redraws it. */
    public static void setOption(int option, Unit node)
    {
	if (node.intSlots[0] != option)
	{
	    node.intSlots[0] = option;
	    markChanged(node);
	}
    }

    /**
     * Sets a node's mode. Units with their own mode handling go through Board.setMode; for the
     * current frame the mode is kept in intSlots[1] and, when redraw is set, the frame is redrawn.
     */
    public static void setMode(int mode, boolean redraw, Unit frame)
    {
	frame.intSlots[1] = mode;
	if (redraw)
	{
	    markChanged(frame);
	}
    }

    /** Sets a node's mode through Board.setMode, which undoes the old mode and enters the new one. */
    public static void setMode(int mode, Unit unit)
    {
	Board.setMode(mode, unit);
    }

    /**
     * Sets a script property: key 0 is the node's selection, key 13 its mode, any other key the
     * int slot of that number when the node has one.
     */
    public static void setProperty(int key, int value, Unit target)
    {
	if (key == 0)
	{
	    target.intSlots[2] = value;
	}
	else if (key == 13)
	{
	    target.intSlots[3] = value;
	}
	else if (key < target.intSlots.length)
	{
	    target.intSlots[key] = value;
	}
	markChanged(target);
    }

    /** Sets the first value of a pair (kind 87: intSlots[0]; kind 206: its first int). */
    public static void setFirst(int value, Unit pair)
    {
	if (pair.stateFlag == 206)
	{
	    ((int[]) pair.slots[0])[0] = value;
	    return;
	}
	pair.intSlots[0] = value;
    }

    /**
     * Sets a value unit's value. Kind 210 keeps it in intSlots[0]; the other kinds as
     * Engine.setValue does (kind 211 intSlots[0], otherwise the second int of slots[0]).
     */
    public static void setValue(int value, Unit unit)
    {
	if (unit.stateFlag == 210 || unit.stateFlag == 87)
	{
	    unit.intSlots[0] = value;
	    return;
	}
	Engine.setValue(value, unit);
	}

    /**
     * Sets the type a unit stands for, where Engine.resolveSlot reads it: kind 211 intSlots[1],
     * kind 87 intSlots[0], kind 206 its first int, kind 150 intSlots[1], any other intSlots[8].
     * Kind 97 passes it on to the unit it wraps.
     */
    public static void setValueByType(int type, Unit unit)
    {
	while (unit.stateFlag == 97)
	{
	    unit = (Unit) unit.slots[1];
	}
	switch (unit.stateFlag)
	{
	case 211:
	case 150:
	    unit.intSlots[1] = type;
	    return;
	case 87:
	    unit.intSlots[0] = type;
	    return;
	case 206:
	    ((int[]) unit.slots[0])[0] = type;
	    return;
	default:
	    unit.intSlots[8] = type;
	    return;
	}
    }

    /** Stores an item at position in a holder's unit array (slots[4] for lists, else slots[0]). */
    public static void storeChild(int position, Unit item, Unit holder)
    {
	if (holder.slots.length > 4 && holder.slots[4] instanceof Unit[])
	{
	    ((Unit[]) holder.slots[4])[position] = item;
	    return;
	}
	((Unit[]) holder.slots[0])[position] = item;
    }

    /** Puts an item at index of a list (slots[4]); the list is redrawn. */
    public static void setItem(int index, Unit item, Unit list)
    {
	((Unit[]) list.slots[4])[index] = item;
	markChanged(list);
    }

    /** Selects the element value of a node: its selection (intSlots[2]) and the committed one. */
    public static void select(int value, Unit node)
    {
	Helper.setFlagAndRefresh(value, false, node);
    }

    // ---- text ----

    /** Sets a label's text; Board.setText replaces the content and sizes the label to it. */
    public static void setText(ByteText text, Unit label)
    {
	Board.setText(text, label);
    }

    /** Sets the caption of a table or toggle: its first label child gets the text. */
    public static void setLabelText(ByteText text, Unit owner)
    {
	Unit label = (Unit) owner.slots[3];
	if (label != null)
	{
	    Engine.loadFromContext(new ByteText(text), label);
	}
	markChanged(owner);
    }

    /**
     * Shows message number key (a text entry) in a screen's message box (slots[10], or the node
     * itself when it has none).
     */
    public static void showMessage(int key, Unit node)
    {
	showMessage(Helper.loadEntry(key), node);
    }

    /** Shows a message text in a screen's message box, as showMessage(int, Unit) does. */
    public static void showMessage(ByteText text, Unit node)
    {
	Unit box = node.slots.length > 10 && (Unit) node.slots[10] != null ? (Unit) node.slots[10] : node;
	Engine.loadFromContext(new ByteText(text), box);
	Helper.setVisibleRecursive(true, box);
	markChanged(box);
    }

    /** Line table entries are three ints: start, end, width. This sets the end of line. */
    public static void setLineEnd(Unit lines, int line, int end)
    {
	Board.setEntry(lines, line, end);
    }

    public static void setLineEnd(Unit lines, int line, short end)
    {
	Board.setEntry(lines, line, end);
    }

    public static void setLineEnd(Unit lines, short line, int end)
    {
	Board.setEntry(lines, line, end);
    }

    /**
     * The style unit that applies at a text position: styled texts map each run (starts in
     * slots[9]) to a style in slots[4] through slots[2]; plain texts use their one style (slots[3]).
     */
    public static Unit styleAt(short position, Unit text)
    {
	if ((byte[]) text.slots[2] == null || (Unit[]) text.slots[4] == null)
	{
	    return (Unit) text.slots[3];
	}
	int run = findIndex(text, position);
	if (run < 0)
	{
	    run = 0;
	}
	return ((Unit[]) text.slots[4])[((byte[]) text.slots[2])[run]];
    }

    /**
     * Text entry id of a slot's category name: names start at entry 184, their alternative forms
     * at 193.
     */
    public static int textId(int slot, boolean alternate)
    {
	return (alternate ? 193 : 184) + slotKind(slot);
    }

    /** Category of inventory slot slot, numbered as chooseDuration numbers them. */
    public static int slotKind(int slot)
    {
	return classifyCode(slot - 1);
    }

    /** The selected index of a list or state (intSlots[2]). */
    public static int selectedIndex(Unit unit)
    {
	return unit.intSlots[2];
    }

    /** The stage a unit's process is in (intSlots[5]): 0 new, 1 running, 2 done. */
    public static int stateOf(Unit unit)
    {
	return unit.intSlots[5];
    }

    /** Byte size of one record of a layout (as Helper.computeSize gives it). */
    public static int sizeOf(Unit layout)
    {
	return Helper.computeSize(layout);
    }

    // ---- game state ----

    /**
     * Text for the current stage of a piece: the category name of the entry it stands for (text
     * entries from 184 on, as Engine.hasKeyword numbers them).
     */
    public static ByteText readSegment(Unit piece)
    {
	return new ByteText(Helper.loadEntry(184 + Engine.resolveSlot(piece)));
    }

    /** The other member of the board's pair or trio that the unit belongs to (Engine.pickOther). */
    public static Unit selectSibling(Unit unit, Unit board)
    {
	return Engine.pickOther(Engine.resolveSlot(unit), 0, board);
    }

    /**
     * Writes a readout into the state: the entry of type slot gets first as its level and second
     * as its value. Slots the state has no entry for are left alone.
     */
    public static void updateSlot(int slot, int first, int second, Unit state)
    {
	Unit entry = Helper.findChildByType(slot, state);
	if (entry == null)
	{
	    return;
	}
	// The level sits where Engine.getLevel reads it.
	switch (entry.stateFlag)
	{
	case 206:
	    ((int[]) entry.slots[0])[1] = first;
	    break;
	default:
	    entry.intSlots[0] = first;
	    break;
	}
	Board.setValue(second, entry);
    }

    /**
     * Fills route with the shortest path from the source of a path table (kind 114: distances in
     * slots[0], predecessors in slots[1], source in intSlots[0]) to target, starting at index
     * start. The source itself is not written; an unreachable target leaves route untouched.
     */
    public static void traceChain(int[] route, int target, int start, Unit paths)
    {
	int[] previous = (int[]) paths.slots[1];
	int source = paths.intSlots[0];
	int count = paths.intSlots[1];
	if (target < 0 || target >= count || target == source)
	{
	    return;
	}
	int[] chain = new int[count];
	int length = 0;
	int node = target;
	// Follows predecessors back to the source; more than count steps means there is no path.
	while (node != source)
	{
	    if (node < 0 || length >= count)
	    {
		return;
	    }
	    chain[length++] = node;
	    node = previous[node];
	}
	for (int i = 0; i < length && start + i < route.length; i++)
	{
	    route[start + i] = chain[length - 1 - i];
	}
    }

    /** Moves a unit's state machine (intSlots[0]) on to state next. */
    public static void resetCounter2(int next, Unit unit)
    {
	unit.intSlots[0] = next;
    }

    /** Rewinds the counter of the node a key event reached (Helper.rewind knows each kind). */
    public static void resetCounter(int key, Unit node)
    {
	Helper.rewind(node);
	markChanged(node);
    }

    /** Puts a unit back to its starting state (Helper.rewind). */
    public static void resetState(Unit unit)
    {
	Helper.rewind(unit);
    }

    /** Returns a unit's layout to its first state (intSlots[0] = 0) and redraws. */
    public static void resetLayout(Unit unit)
    {
	unit.intSlots[0] = 0;
	refresh();
    }

    /**
     * Ends a screen on its confirm event (39), for every kind but 141 (see finishSetup): the
     * screen is closed and the event goes on from it.
     */
    public static void resetLayers(Unit node)
    {
	close(node);
	Engine.postCode(39, node);
    }

    /** Advances a stepping unit by one step (Helper.step with event 0). */
    public static void step(Unit unit)
    {
	Helper.step(0, unit);
    }

    /** Marks every item of a node's entry list (slots[10], Vector in slots[3]) as handled. */
    public static void updateItems(Unit node)
    {
	Vector items = (Vector) ((Unit) node.slots[10]).slots[3];
	for (int i = 0; i < items.size(); i++)
	{
	    ((Unit) items.elementAt(i)).active = 0;
	}
	markChanged(node);
    }

    // ---- layout ----

    /**
     * Lays a list out after its items were placed: boards of kind 8 and 71 use Board.updateLayout;
     * lists with items (slots[4]) keep the selection in view and update their scroll arrows.
     */
    public static void updateLayout(Unit list)
    {
	if (list.stateFlag == 8 || list.stateFlag == 71)
	{
	    Board.updateLayout(list);
	}
	else if (list.slots.length > 7 && list.slots[4] instanceof Unit[])
	{
	    updateScrollers(list);
	}
	markChanged(list);
    }

    /**
     * Scrolls a board (model in slots[5], width in its intSlots[3]; view in slots[12]) so cell
     * index is inside the board's area.
     */
    public static void updateBounds(int index, Unit board)
    {
	Unit model = (Unit) board.slots[5];
	Unit view = (Unit) board.slots[12];
	if (model == null || view == null || index < 0)
	{
	    return;
	}
	int width = model.intSlots[3];
	int cellWidth = Helper.getSlotWidth(board);
	int cellHeight = Board.rowHeight(board);
	int left = index % width * cellWidth;
	int top = index / width * cellHeight;
	int x = view.cursor;
	int y = Engine.getY(view);
	// The view is moved by as little as keeps the whole cell visible.
	if (left + x < 0)
	{
	    x = -left;
	}
	else if (left + cellWidth + x > board.count)
	{
	    x = board.count - left - cellWidth;
	}
	if (top + y < 0)
	{
	    y = -top;
	}
	else if (top + cellHeight + y > board.result)
	{
	    y = board.result - top - cellHeight;
	}
	Engine.setPosition((short) x, (short) y, view);
    }

    // ---- sources and media ----

    /** Gives a node the unit it draws from (slots[3]); null takes it away. */
    public static void setSource(Unit source, Unit node)
    {
	node.slots[3] = source;
	markChanged(node);
    }

    /** Starts the sound a node (kind 30) plays when it is reached. */
    public static void trigger(Unit sound)
    {
	if (sound != null)
	{
	    Helper.setActive(true, sound);
	}
    }

    /**
     * Waits until the other thread holds no engine lock (Engine.pair counts per thread), so a
     * player is looked at between that thread's updates. Gives up after about half a second.
     */
    public static void sync()
    {
	int other = Thread.currentThread() == renderThread ? 0 : 1;
	for (int tries = 0; tries < 50 && Engine.pair[other] > 0; tries++)
	{
	    try
	    {
		Thread.sleep(10L);
	    }
	    catch (InterruptedException e)
	    {
		return;
	    }
	}
    }
}
