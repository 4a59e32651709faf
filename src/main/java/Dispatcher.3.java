import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static members of Dispatcher, part 3 (getCell .. pushQueue): resource handles, the visual tree
 * (insertChild), node set-up (initNode, initLayers), the script cells, the font metrics and the
 * field readers the engine calls by name. The instance half of Dispatcher.java is the countdown
 * timer and is not touched here.
 */
public class Dispatcher
{
    /** Resource ids carry their slot in bits 0 to 14 and the same number again from bit 15. */
    private static final int ID_STEP = 32769;

    /** First resource slot of the six style sprites (styles 0 to 5 use slots 17 to 22). */
    private static final int STYLE_BASE = 17;

    // ---- resources ----

    /**
     * Returns a counted handle to the resource with the given id from the game root's resource
     * cache (kind 26, in slots[9].slots[7]), loading it and its dependencies when needed. The
     * handle's slots[0] is the resource; Engine.freeTree drops the reference again.
     */
    public static Unit getSprite(int id)
    {
	Unit cache = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[7];
	return Engine.acquire(id, (short) 0, 0, cache);
    }

    /** Acquires a text or data bundle by id; the same counted handle getSprite gives. */
    public static Unit load(int id)
    {
	return getSprite(id);
    }

    /** Acquires a record table by id; the same counted handle getSprite gives. */
    public static Unit open(int id)
    {
	return getSprite(id);
    }

    /** Resource id of style 0 to 5: one sprite per style, in consecutive resource slots. */
    public static int getStyleCode(int style)
    {
	return (STYLE_BASE + style) * ID_STEP;
    }

    /**
     * Loads a library or a resource.
     * Kind 77 (the library, slots[0] its name) opens its file; the reader goes to slots[2] and
     * intSlots[0] tells whether it opened (1) or not (0).
     * Kind 162 (a resource, result its number, slots[0] the library) opens the numbered file
     * of the library through a kind 82 reader kept in slots[1] while it is read, reads the object
     * count and then each object as a kind byte followed by the object's fields (Board.decodeStep).
     * The object table goes to slots[3]; byte and array payloads (kind 18 wrappers) are stored as
     * the payload itself. active becomes 6 when the table is complete and 0 when the file is
     * missing.
     */
    public static void load(Unit unit)
    {
	if (unit.stateFlag == 77)
	{
	    Unit reader = new Unit((ByteText) unit.slots[0], 82);
	    unit.slots[2] = reader;
	    unit.intSlots[0] = reader.slots[2] != null ? 1 : 0;
	    return;
	}
	Unit library = (Unit) unit.slots[0];
	ByteText name = Engine.cloneWith(new ByteText(unit.result, (byte) 0).bytes, (ByteText) library.slots[0]);
	Unit reader = new Unit(name, 82);
	if (reader.slots[2] == null)
	{
	    unit.slots[3] = null;
	    unit.active = 0;
	    return;
	}
	unit.slots[1] = reader;
	int count = readInt(unit);
	if (count < 0)
	{
	    count = 0;
	}
	Object[] table = new Object[count];
	// The table is in place before the objects are read, so references to earlier objects of
	// the same resource resolve while later ones are decoded.
	unit.slots[3] = table;
	for (int i = 0; i < count; i++)
	{
	    int kind = readByte(unit) & 255;
	    Unit object = new Unit(kind);
	    Board.decodeStep(unit, object);
	    if (object.stateFlag == 18 && (Unit) object.slots[0] != null)
	    {
		table[i] = ((Unit) object.slots[0]).slots[0];
	    }
	    else
	    {
		table[i] = object;
	    }
	}
	Board.closeStream(reader);
	unit.slots[1] = null;
	unit.active = 6;
    }

    /**
     * Builds an image from the first length bytes of data (all of them when length is out of
     * range) into slots[0] of unit; it stays null when the bytes do not decode.
     */
    public static void load(byte[] data, int length, Unit unit)
    {
	Image image = null;
	if (data != null)
	{
	    if (length <= 0 || length > data.length)
	    {
		length = data.length;
	    }
	    try
	    {
		image = Image.createImage(data, 0, length);
	    }
	    catch (Exception e)
	    {
	    }
	}
	unit.slots[0] = image;
    }

    /**
     * Keeps a table of ints: kind 204 and kind 121 hold it in slots[0] and its length in
     * intSlots[0].
     */
    public static void loadTable(int[] data, Unit unit)
    {
	unit.slots[0] = data;
	unit.intSlots[0] = data == null ? 0 : data.length;
    }

    /**
     * Builds the image of a kind 160 unit from its assembled PNG bytes. When a palette is given,
     * its bytes go into the PLTE chunk reserved after the 33-byte signature and header (length,
     * type, data and CRC over type and data). The image goes to slots[1], or stays null when the
     * bytes do not decode.
     */
    public static void loadImage(byte[] data, byte[] palette, Unit unit)
    {
	if (palette != null && palette.length > 0 && 33 + 12 + palette.length <= data.length)
	{
	    int pos = 33;
	    int length = palette.length;
	    data[pos++] = (byte) (length >>> 24);
	    data[pos++] = (byte) (length >>> 16);
	    data[pos++] = (byte) (length >>> 8);
	    data[pos++] = (byte) length;
	    int typeStart = pos;
	    data[pos++] = 80;
	    data[pos++] = 76;
	    data[pos++] = 84;
	    data[pos++] = 69;
	    System.arraycopy(palette, 0, data, pos, length);
	    pos += length;
	    int crc = (int) Engine.crc32(data, typeStart, length + 4);
	    data[pos++] = (byte) (crc >>> 24);
	    data[pos++] = (byte) (crc >>> 16);
	    data[pos++] = (byte) (crc >>> 8);
	    data[pos] = (byte) crc;
	}
	Image image = null;
	try
	{
	    image = Image.createImage(data, 0, data.length);
	}
	catch (Exception e)
	{
	}
	unit.slots[1] = image;
    }

    /**
     * Reads one saved entry back, in the order Helper.writeInstruction wrote it. Kinds with no
     * fields of their own in the save (and the default layout) take what they can.
     */
    public static void parseNode(Unit source, Unit unit)
    {
	while (true)
	{
	    switch (unit.stateFlag)
	    {
	    case 37:
		unit.intSlots[0] = readByte(source);
		return;
	    case 87:
		unit.intSlots[1] = readByte(source);
		unit.intSlots[0] = readByte(source);
		return;
	    case 97:
		unit = (Unit) unit.slots[1];
		continue;
	    case 107:
		unit.intSlots[7] = readByte(source);
		unit.intSlots[5] = readByte(source);
		unit.intSlots[4] = readByte(source);
		unit.intSlots[1] = readByte(source);
		unit.intSlots[2] = readByte(source);
		unit.intSlots[6] = readByte(source);
		unit.intSlots[0] = readByte(source);
		unit.intSlots[3] = readByte(source);
		for (int i = 0; i < 3; i++)
		{
		    ((int[]) unit.slots[0])[i] = readByte(source);
		}
		return;
	    case 150:
		unit.intSlots[1] = readInt(source);
		unit.intSlots[0] = readByte(source);
		for (int i = 0; i < unit.intSlots[0]; i++)
		{
		    ((int[]) unit.slots[0])[i] = readInt(source);
		}
		return;
	    case 163:
	    case 172:
		unit.intSlots[0] = readInt(source);
		unit.intSlots[2] = readByte(source);
		unit.intSlots[3] = readByte(source);
		unit.intSlots[1] = unit.intSlots[0];
		return;
	    case 169:
		unit.intSlots[0] = readInt(source);
		unit.intSlots[1] = unit.intSlots[0];
		return;
	    case 167:
	    case 199:
	    {
		if (unit.stateFlag == 199)
		{
		    unit.intSlots[0] = readByte(source);
		}
		int[] values = (int[]) unit.slots[0];
		int n = unit.stateFlag == 199 ? 12 : 7;
		for (int i = 0; i < n; i++)
		{
		    values[i] = readByte(source);
		}
		if (unit.stateFlag == 167)
		{
		    unit.intSlots[0] = readByte(source);
		}
		return;
	    }
	    case 176:
		unit.intSlots[1] = readInt(source);
		unit.intSlots[0] = readByte(source);
		unit.active = (short) (readByte(source) != 0 ? 1 : 0);
		return;
	    case 206:
	    case 216:
	    {
		int[] values = (int[]) unit.slots[0];
		int n = unit.stateFlag == 206 ? 3 : 4;
		for (int i = 0; i < n; i++)
		{
		    values[i] = readByte(source);
		}
		return;
	    }
	    case 210:
		unit.intSlots[0] = readByte(source);
		unit.result = (short) (readByte(source) != 0 ? 1 : 0);
		return;
	    default:
		// Counters and other plain entries keep one int, saved as a full int.
		if (unit.intSlots != null && unit.intSlots.length > 0)
		{
		    unit.intSlots[0] = readInt(source);
		}
		return;
	    }
	}
    }

    // ---- node set-up ----

    /**
     * Common set-up of a screen node: intSlots[0] is its screen number (channel), intSlots[1] the
     * resource id of its sprite (loaded later by Engine.initSlot / initLayers), intSlots[4] its
     * flag bits (start 0). The node starts visible and not focused.
     */
    public static void initNode(int channel, int spriteId, Unit node)
    {
	node.intSlots[0] = channel;
	node.intSlots[1] = spriteId;
	node.intSlots[4] = 0;
	node.shortSlots[0] = 0;
	node.active = 1;
    }

    /**
     * Two-step set-up of the screens that draw on layers (kinds 31, 33, 43, 61, 104, 124 and 164).
     * The first call (no sprite yet in slots[5]) acquires the sprite named in intSlots[1], as
     * Engine.initSlot does. Later calls resolve the base layer: slots[9] takes entry 0 of the
     * sprite's object table and the table's read position moves to 3, as for kinds 72 and 99.
     */
    public static void initLayers(Unit unit)
    {
	if ((Unit) unit.slots[5] == null)
	{
	    Engine.initSlot(unit);
	    return;
	}
	Unit table = (Unit) ((Unit) unit.slots[5]).slots[0];
	unit.slots[6] = table;
	unit.slots[9] = (Unit) Board.readSlot(0, table);
	table.intSlots[1] = 3;
    }

    /** Builds the children and sprites of a new node (Helper.initializeNode). */
    public static void init(Unit unit)
    {
	Helper.initializeNode(unit);
    }

    /** Resolves the slots of a node once its sprites are loaded (Helper.processState). */
    public static void prepareNode(Unit node)
    {
	Helper.processState(node);
    }

    /**
     * Kinds 8 and 71 (the board views): the parent screen goes to slots[3] and the board (kind 50)
     * to slots[5]; the view starts with no selected cell.
     */
    public static void link(Unit parent, Unit board, Unit unit)
    {
	unit.slots[3] = parent;
	unit.slots[5] = board;
	unit.intSlots[2] = -1;
    }

    /**
     * Attaches a board's own container (slots[2]) under unit. The board views (kinds 8 and 71)
     * then lay out their layers inside it (Board.updateLayout).
     */
    public static void linkNode(Unit unit, Unit node)
    {
	insertChild(unit, (Unit) node.slots[2]);
	if (node.stateFlag == 8 || node.stateFlag == 71)
	{
	    Board.updateLayout(node);
	}
    }

    // ---- the visual tree ----

    /**
     * Moves child under parent: it is first unlinked from its current parent (slots[1]), then
     * appended as the parent's last child. A null parent only detaches it.
     */
    public static void insertChild(Unit parent, Unit child)
    {
	Unit old = (Unit) child.slots[1];
	if (old != null)
	{
	    Engine.unlinkNode(child, old);
	    child.slots[1] = null;
	}
	if (parent != null)
	{
	    Helper.append(child, parent);
	    child.slots[1] = parent;
	}
    }

    /** The topmost ancestor of a node, following parents through slots[1]. */
    public static Unit getGameRootFromNode(Unit node)
    {
	while ((Unit) node.slots[1] != null)
	{
	    node = (Unit) node.slots[1];
	}
	return node;
    }

    /** The layer a node is drawn in: its parent in the visual tree. */
    public static Unit layerOf(Unit node)
    {
	return (Unit) node.slots[1];
    }

    /** Raises the redraw flag of the game root when the node is on screen. */
    public static void invalidate(Unit unit)
    {
	if (Engine.isActive(unit))
	{
	    Engine.getGameRoot().shortSlots[1] = 1;
	}
    }

    /**
     * Asks for a redraw because node changed: the nearest ancestor that is on screen (node itself
     * included) raises the game root's redraw flag.
     */
    public static void notifyAncestor(Unit node)
    {
	for (Unit cur = node; cur != null; cur = (Unit) cur.slots[1])
	{
	    if (Engine.isActive(cur))
	    {
		Engine.getGameRoot().shortSlots[1] = 1;
		return;
	    }
	}
    }

    /** Re-attaches a rearranged holder to its parent (Engine.traverseTree) so it redraws. */
    public static void layoutChildren(Unit holder)
    {
	if ((Unit) holder.slots[1] != null)
	{
	    Engine.traverseTree(holder);
	}
	invalidate(holder);
    }

    /** Shows a row's status mark (its child 1) when flag is set. */
    public static void layoutChildren(Unit row, boolean flag, Unit unit)
    {
	layoutChildren(row, flag ? 1 : 0, unit);
    }

    /**
     * Shows the first count marks of a row (children 1 and on; child 0 is the row's label) and
     * hides the rest, then redraws the row.
     */
    public static void layoutChildren(Unit row, int count, Unit unit)
    {
	int children = Helper.countChildren(row);
	for (int i = 1; i < children; i++)
	{
	    Helper.setVisible(i <= count, Board.getNodeAt(i, row));
	}
	layoutChildren(row);
    }

    // ---- lists and items ----

    /**
     * Item index of a list: unit arrays (kinds 190, 102, 37 and 155 in slots[0]), vectors (kind
     * 137 groups, kind 10, kinds 144 and 226) or, for any other node, its index-th visual child.
     * Out-of-range indexes give null.
     */
    public static Unit getItem(int index, Unit list)
    {
	Object items = list.slots != null && list.slots.length > 0 ? list.slots[0] : null;
	switch (list.stateFlag)
	{
	case 137:
	    items = list.slots[3];
	    break;
	case 10:
	    items = list.slots[6];
	    break;
	default:
	    break;
	}
	if (items instanceof Unit[])
	{
	    Unit[] array = (Unit[]) items;
	    return index >= 0 && index < array.length ? array[index] : null;
	}
	if (items instanceof Vector)
	{
	    Vector vector = (Vector) items;
	    return index >= 0 && index < vector.size() ? (Unit) vector.elementAt(index) : null;
	}
	if (index < 0 || index >= Helper.countChildren(list))
	{
	    return null;
	}
	return Board.getNodeAt(index, list);
    }

    /** Same as getItem. */
    public static Unit getChild(int index, Unit list)
    {
	return getItem(index, list);
    }

    /**
     * Child index of a two-variant source: variant 0 reads the unit array in slots[0], variant 1
     * the one in slots[1]; a source without such arrays gives its index-th item.
     */
    public static Unit getChild(int index, int variant, Unit source)
    {
	Object items = source.slots[variant];
	if (items instanceof Unit[])
	{
	    Unit[] array = (Unit[]) items;
	    return index >= 0 && index < array.length ? array[index] : null;
	}
	return getItem(index, source);
    }

    /** The group (kind 211) of a game model whose slot number is slot, or null. */
    public static Unit getGroup(int slot, Unit model)
    {
	Vector groups = (Vector) model.slots[3];
	for (int i = 0; i < groups.size(); i++)
	{
	    Unit group = (Unit) groups.elementAt(i);
	    if (Engine.resolveSlot(group) == slot)
	    {
		return group;
	    }
	}
	return null;
    }

    /** The entry a queue (kind 226: vector in slots[0], position in intSlots[0]) is at, or null. */
    public static Unit getCurrent(Unit queue)
    {
	Vector entries = (Vector) queue.slots[0];
	int position = queue.intSlots[0];
	if (position < 0 || position >= entries.size())
	{
	    return null;
	}
	return (Unit) entries.elementAt(position);
    }

    /** Puts an entry taken with Engine.nextQueued back at the end of its queue. */
    public static void pushQueue(Unit entry, Unit queue)
    {
	if (entry == null)
	{
	    return;
	}
	Object items = queue.slots[0];
	if (items instanceof Vector)
	{
	    ((Vector) items).addElement(entry);
	    return;
	}
	Unit[] array = (Unit[]) items;
	int count = Helper.getCount(queue);
	if (count < array.length)
	{
	    array[count] = entry;
	    queue.intSlots[0] = count + 1;
	}
    }

    /** The current target of a history list (head slots[0], tail slots[1]): its tail, or null. */
    public static Unit getTarget(Unit list)
    {
	return (Unit) list.slots[1];
    }

    /** Last chosen index of a list (kind 42 keeps it in intSlots[3]); -1 when there is none. */
    public static int lastIndex(Unit list)
    {
	return list.intSlots[3];
    }

    // ---- fields read by name ----

    /** Phase of a piece (kind 107, intSlots[4]): 2 to 6 as it moves through its turn. */
    public static int getCount(Unit piece)
    {
	return piece.intSlots[4];
    }

    /** Same as getCount: the phase of a piece. */
    public static int getWidth(Unit piece)
    {
	return getCount(piece);
    }

    /** Level of a piece (kind 107, intSlots[2]). */
    public static int getLevel(Unit piece)
    {
	return piece.intSlots[2];
    }

    /** A piece counts as enabled once it has a score (intSlots[5]). */
    public static boolean isEnabled(Unit piece)
    {
	return piece.intSlots[5] != 0;
    }

    /** Whether key is among the three marked keys of a piece (slots[0]; 4 means unmarked). */
    public static boolean isSlotMarked(int key, Unit piece)
    {
	int[] marks = (int[]) piece.slots[0];
	for (int i = 0; i < marks.length; i++)
	{
	    if (marks[i] == key)
	    {
		return true;
	    }
	}
	return false;
    }

    /** Marks key on a piece: it takes the first of the three marks still unmarked (4). */
    public static void markSlot(int key, Unit piece)
    {
	int[] marks = (int[]) piece.slots[0];
	for (int i = 0; i < marks.length; i++)
	{
	    if (marks[i] == 4)
	    {
		marks[i] = key;
		return;
	    }
	}
    }

    /** Value of a piece's table (slots[2], four ints) for counts 1 to 4. */
    public static int lookupTableValue(int count, Unit piece)
    {
	int[] table = (int[]) piece.slots[2];
	int index = count - 1;
	if (index < 0 || index >= table.length)
	{
	    return 0;
	}
	return table[index];
    }

    /**
     * Kind of an entry: a group (211) keeps it in intSlots[2] (9 meaning none), a stored triple
     * (206) in its third int, an entry pair (87) in intSlots[1]; a link (97) is followed through
     * slots[1]. Screens keep their screen number in intSlots[0].
     */
    public static int getKind(Unit unit)
    {
	while (unit.stateFlag == 97)
	{
	    unit = (Unit) unit.slots[1];
	}
	switch (unit.stateFlag)
	{
	case 211:
	case 206:
	case 87:
	    return Helper.readValue(unit);
	default:
	    return unit.intSlots[0];
	}
    }

    /** Kind code of the session (intSlots[1]). */
    public static int getKindCode(Unit session)
    {
	return session.intSlots[1];
    }

    /** Handle of the session's text bundle (intSlots[0]); -1 when none is open. */
    public static int getHandle(Unit session)
    {
	return session.intSlots[0];
    }

    /** Index of the session; -1 while it is not indexed. */
    public static int indexOf(Unit session)
    {
	return getHandle(session);
    }

    /** Kind of a panel made by createPanel: the kind it was made with (intSlots[0]). */
    public static int getPanelKind(Unit panel)
    {
	return panel.intSlots[0];
    }

    /** Mode of a game set-up (intSlots[1]): 0 builds the short script, 1 the long one. */
    public static int getMode(Unit unit)
    {
	return unit.intSlots[1];
    }

    /** The current group of the game state's model (Board.currentState of slots[10]). */
    public static Unit getLimit(Unit state)
    {
	return Board.currentState((Unit) state.slots[10]);
    }

    /** Selected entry of the game state (cursor). */
    public static int getSelection(Unit state)
    {
	return state.cursor;
    }

    /** Progress of the game state: its current group. */
    public static Unit progressOf(Unit state)
    {
	return getLimit(state);
    }

    /** Player name of the game state (slots[6]); an empty text when none is set. */
    public static ByteText getName(Unit state)
    {
	Object name = state.slots[6];
	if (name instanceof ByteText)
	{
	    return (ByteText) name;
	}
	return new ByteText((byte) 0);
    }

    /** Text of a label: kind 89 keeps it in slots[6], text holders in slots[0]. */
    public static ByteText getText(Unit label)
    {
	Object text = label.stateFlag == 89 ? label.slots[6] : label.slots[0];
	if (text instanceof ByteText)
	{
	    return (ByteText) text;
	}
	return new ByteText((byte) 0);
    }

    /** The statistics counter under the game root (slots[9].slots[8]). */
    public static Unit getStats(Unit root)
    {
	return (Unit) ((Unit) root.slots[9]).slots[8];
    }

    /** The display settings unit (game root slots[9].slots[15]). */
    public static Unit getSettings()
    {
	return (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[15];
    }

    /** The sound unit (game root slots[9].slots[9]); its slots[0] holds the players. */
    public static Unit getPlayerRoot()
    {
	return (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9];
    }

    /**
     * The unit whose two parameters size the details panel: the current group of the game state's
     * model.
     */
    public static Unit lookupNode(Unit state)
    {
	return getLimit(state);
    }

    /** Whether the game state is ready: its active byte is set. */
    public static boolean isReady(Unit state)
    {
	return state.active != 0;
    }

    /** Whether a node's run is over: it is no longer active. */
    public static boolean isFinished(Unit unit)
    {
	return unit.active == 0;
    }

    /** Whether the game state has reached its last level (6). */
    public static boolean isTerminal(Unit state)
    {
	return Engine.getIndexValue(state) == 6;
    }

    /** A screen is fully ready when its sprite (slots[5]) is loaded. */
    public static boolean isFullyReady(Unit node)
    {
	return (Unit) node.slots[5] != null && Engine.isSatisfiable((Unit) node.slots[5]);
    }

    /** Whether a node hangs in the visual tree (has a parent in slots[1]). */
    public static boolean isAttached(Unit node)
    {
	return (Unit) node.slots[1] != null;
    }

    /** Whether a node holds the game root's focus (root slots[4]). */
    public static boolean hasFocus(Unit node)
    {
	return Engine.getGameRoot().slots[4] == node;
    }

    /** Whether a line view keeps its row (slots[25]) shown without an entry: flag bit 1. */
    public static boolean isPinned(Unit self)
    {
	return (self.intSlots[4] & 1) != 0;
    }

    /** Whether id is one of the ids held by a set (int[] in slots[0]). */
    public static boolean hasItem(int id, Unit set)
    {
	int[] ids = (int[]) set.slots[0];
	for (int i = 0; i < ids.length; i++)
	{
	    if (ids[i] == id)
	    {
		return true;
	    }
	}
	return false;
    }

    /** Whether entry slot of an owner's unit array (slots[4]) is set. */
    public static boolean isSlotFilled(int slot, Unit owner)
    {
	Unit[] entries = (Unit[]) owner.slots[4];
	return slot >= 0 && slot < entries.length && entries[slot] != null;
    }

    /** Whether the third part (flag bit 4 of shortSlots[3]) is present. */
    public static boolean hasPartThree(Unit unit)
    {
	return ((byte) unit.shortSlots[3] & 4) != 0;
    }

    /** Scroll offset of a list (intSlots[0]). */
    public static int offsetOf(Unit list)
    {
	return list.intSlots[0];
    }

    /** Top margin of a kind 71 view: the y of its cell layer (slots[11]). */
    public static int marginOf(Unit view)
    {
	return Engine.getY((Unit) view.slots[11]);
    }

    /** Icon image of a category (two variants each) from a sprite's object table. */
    public static Unit iconFor(int category, int variant, Unit sprite)
    {
	return (Unit) Board.readSlot(category * 2 + variant, (Unit) sprite.slots[0]);
    }

    /** Label of an action: entry of the session's text bundle. */
    public static ByteText getLabel(int action)
    {
	return Helper.loadText(action);
    }

    /** Label number n of the default texts. */
    public static ByteText label(int n)
    {
	return Helper.loadDefaultText(n);
    }

    /** Rebuilds a page's labels after one of its flags changed (Helper.compileStatement). */
    public static void loadFlags(Unit page)
    {
	Helper.compileStatement(page);
    }

    /** Sends an event to the game state; it is handled at once as an opcode. */
    public static void post(int op, int first, int second, Unit state)
    {
	executeOpcode(op, first, second, state);
    }

    // ---- scripts ----

    /**
     * Cell at position of a script. Kind 172 runs the main sequence, every other script kind the
     * second one. Positions outside the sequence read as its end mark, -123.
     */
    public static int getCell(int position, Unit script)
    {
	int[] cells = script.stateFlag == 172 ? Engine.mainSequence : Engine.secondSequence;
	if (position < 0 || position >= cells.length)
	{
	    return -123;
	}
	return cells[position];
    }

    // ---- grid ----

    /**
     * Whether the cell (col, row) of a board view lies on its board (slots[5]) and belongs to
     * region index. Cells outside the board are never valid.
     */
    public static boolean isValidCell(int col, int row, int index, Unit view)
    {
	Unit board = (Unit) view.slots[5];
	if (row < 0 || row >= board.intSlots[0] || col < 0 || col >= board.intSlots[3])
	{
	    return false;
	}
	return Helper.lookupIndex(col, row, board) == index;
    }

    // ---- text ----

    /** Position of the first occurrence of pattern in text, or -1. */
    public static int indexOfBytes(ByteText pattern, ByteText text)
    {
	int patternLength = Helper.stringLength(pattern.bytes);
	int textLength = Helper.stringLength(text.bytes);
	for (int start = 0; start + patternLength <= textLength; start++)
	{
	    int i = 0;
	    while (i < patternLength && text.bytes[start + i] == pattern.bytes[i])
	    {
		i++;
	    }
	    if (i == patternLength)
	    {
		return start;
	    }
	}
	return -1;
    }

    /** Same as indexOfBytes. */
    public static int indexOf(ByteText pattern, ByteText text)
    {
	return indexOfBytes(pattern, text);
    }

    /**
     * Glyph index of a byte in a font's character map (kind 91, codes in slots[2] in glyph
     * order), or 255 when the font has no glyph for it.
     */
    public static int mapByte(byte c, Unit font)
    {
	short[] codes = (short[]) font.slots[2];
	int code = c & 255;
	if (codes != null)
	{
	    for (int i = 0; i < codes.length && i < 255; i++)
	    {
		if ((codes[i] & 255) == code)
		{
		    return i;
		}
	    }
	}
	return 255;
    }

    /**
     * Index of the kerning pair (previous, next) in a font's pair table (slots[1]; each entry
     * starts with the two codes packed as previous << 8 | next), or -1.
     */
    public static int kerningIndex(short previous, short next, Unit font)
    {
	int[][] pairs = (int[][]) font.slots[1];
	if (pairs == null)
	{
	    return -1;
	}
	int key = (previous & 255) << 8 | next & 255;
	for (int i = 0; i < pairs.length; i++)
	{
	    if (pairs[i] != null && pairs[i][0] == key)
	    {
		return i;
	    }
	}
	return -1;
    }

    /** Width of a whole text in a font. */
    public static int measure(ByteText text, Unit font)
    {
	return measureText(text, 0, Helper.stringLength(text.bytes), true, true, font);
    }

    /**
     * Width of length bytes of text from start in a font (glyph metrics in slots[3], character
     * map in slots[4]). last tells that the run ends the text, so its final glyph is measured
     * without trailing advance; first that it begins it, so its first glyph gets no bearing.
     * Kerned fonts add their pair adjustments.
     */
    public static int measureText(ByteText text, int start, int length, boolean last, boolean first, Unit font)
    {
	Unit metrics = (Unit) font.slots[3];
	Unit map = (Unit) font.slots[4];
	boolean kerned = map.slots[0] != null && ((byte[]) map.slots[0])[0] > 3;
	int end = start + length;
	int width = 0;
	byte previous = 0;
	for (int pos = start; pos < end; pos++)
	{
	    byte c = text.bytes[pos];
	    boolean lastChar = pos == end - 1;
	    width += Engine.lookupWidth(metrics, c, first && pos == start, lastChar, last, map);
	    if (kerned && pos > start)
	    {
		int pair = kerningIndex(previous, c, map);
		if (pair != -1)
		{
		    width += ((int[][]) map.slots[1])[pair][1];
		}
	    }
	    previous = c;
	}
	return width;
    }
}
