import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Static members of Dispatcher, part 2 (acquireLock .. getCachedTable). These serve the engine
 * family; the instance half of Dispatcher.java is the countdown timer and is not touched here.
 */
public class Dispatcher
{
    /**
     * The thread whose lock depth is counted in Engine.pair[1]; every other thread counts in
     * Engine.pair[0]. Stays null until the render loop records itself, so all threads then share
     * counter 0.
     */
    public static Thread renderThread;

    /** The sound/vibration settings unit handed out by getCachedTable, made on first use. */
    private static Unit settingsTable;

    /** Events sent through executeOpcode, oldest first, as {opcode, first, second} triples. */
    private static final Vector opcodeLog = new Vector(0, 16);

    /** The log keeps at most this many events; the oldest is dropped first. */
    private static final int OPCODE_LOG_LIMIT = 64;

    // ---- locking ----

    /**
     * Takes one level of the engine lock for the calling thread. Each call is paired with one
     * Engine.decrementCounter, which drops the same counter.
     */
    public static void acquireLock()
    {
	final int n = (Thread.currentThread() == renderThread) ? 1 : 0;
	++Engine.pair[n];
    }

    /** Opens a player-list update; Engine.endUpdate closes it. */
    public static void beginUpdate()
    {
	acquireLock();
    }

    // ---- units ----

    /**
     * Sets the kind of unit and gives it fresh arrays of the given sizes: slots Object[],
     * shortSlots short[] and intSlots int[]. A count of 0 still gives an empty array.
     */
    public static void allocate(short kind, int slotCount, int shortCount, int intCount, Unit unit)
    {
	unit.stateFlag = kind;
	unit.slots = new Object[slotCount];
	unit.shortSlots = new short[shortCount];
	unit.intSlots = new int[intCount];
    }

    /** The media cache unit (kind 32), kept in Engine.boardNode.slots[3]; made on first use. */
    public static Unit getCachedBuffer()
    {
	if ((Unit) Engine.boardNode.slots[3] == null)
	{
	    // The kind 32 constructor stores itself in boardNode.slots[3].
	    new Unit(32);
	}
	return (Unit) Engine.boardNode.slots[3];
    }

    /**
     * The settings unit whose slots[0] chain ends at the kind 203 flag unit that
     * Engine.isFlagged2, vibrateIfEnabled and updatePlayback walk to. Made on first use as kind
     * 158.
     */
    public static Unit getCachedTable()
    {
	if (settingsTable == null)
	{
	    settingsTable = new Unit(158);
	}
	return settingsTable;
    }

    // ---- byte streams ----

    /**
     * Writes one byte at the stream position and moves it on. Kind 39 is a byte buffer
     * (slots[0], length intSlots[0], position intSlots[1]); kind 221 is a record buffer
     * (slots[0], capacity intSlots[0], position intSlots[1], end of data intSlots[2]). Both grow
     * when full. A flag unit (a chain through slots[0] that ends at kind 203 or 178) takes the
     * byte as its on/off flag instead.
     */
    public static void appendByte(byte value, Unit unit)
    {
	switch (unit.stateFlag)
	{
	case 39:
	case 221:
	{
	    int pos = unit.intSlots[1];
	    byte[] data = (byte[]) unit.slots[0];
	    if (data == null || pos >= data.length)
	    {
		byte[] grown = new byte[(pos + 1) * 2];
		if (data != null)
		{
		    System.arraycopy(data, 0, grown, 0, data.length);
		}
		data = grown;
		unit.slots[0] = data;
		if (unit.stateFlag == 221)
		{
		    unit.intSlots[0] = data.length;
		}
	    }
	    data[pos] = value;
	    unit.intSlots[1] = pos + 1;
	    if (unit.stateFlag == 39)
	    {
		if (unit.intSlots[1] > unit.intSlots[0])
		{
		    unit.intSlots[0] = unit.intSlots[1];
		}
	    }
	    else if (unit.intSlots[1] > unit.intSlots[2])
	    {
		unit.intSlots[2] = unit.intSlots[1];
	    }
	    return;
	}
	default:
	{
	    Unit flag = unit;
	    while (flag.stateFlag != 203 && flag.stateFlag != 178)
	    {
		flag = (Unit) flag.slots[0];
	    }
	    if (flag.stateFlag == 203)
	    {
		flag.active = (short) (value != 0 ? 1 : 0);
	    }
	    else
	    {
		flag.intSlots[4] = value != 0 ? 1 : 0;
	    }
	    return;
	}
	}
    }

    /** Writes the first length bytes of bytes, in order. */
    public static void appendBytes(byte[] bytes, int length, Unit unit)
    {
	for (int i = 0; i < length; i++)
	{
	    appendByte(bytes[i], unit);
	}
    }

    /** Closes a stream unit: record stores are written back, media and file streams released. */
    public static void close(Unit unit)
    {
	switch (unit.stateFlag)
	{
	case 18:
	case 221:
	    Engine.closeStore(unit);
	    return;
	case 82:
	    Board.closeStream(unit);
	    return;
	default:
	    // Screen nodes: the open flag in shortSlots[1] (set by their constructors) is cleared
	    // and the node is hidden.
	    if (unit.shortSlots.length > 1)
	    {
		unit.shortSlots[1] = 0;
	    }
	    Helper.setVisibleRecursive(false, unit);
	    return;
	}
    }

    // ---- text ----

    /**
     * Makes target hold length bytes of bytes from offset, followed by a terminating 0.
     */
    public static void copyBytesInto(byte[] bytes, int offset, int length, ByteText target)
    {
	byte[] copy = new byte[length + 1];
	System.arraycopy(bytes, offset, copy, 0, length);
	copy[length] = 0;
	target.bytes = copy;
    }

    /** Makes target a copy of the zero-terminated text of source. */
    public static void copyInto(ByteText source, ByteText target)
    {
	copyBytesInto(source.bytes, 0, Helper.stringLength(source.bytes), target);
    }

    /** Same as copyInto: target gets its own copy of source's text. */
    public static void copyText(ByteText source, ByteText target)
    {
	copyInto(source, target);
    }

    /** Same as copyInto: target gets its own copy of source's text. */
    public static void copy(ByteText source, ByteText target)
    {
	copyInto(source, target);
    }

    /** Copies length bytes from source[sourceOffset] to target[targetOffset]. */
    public static void copy(byte[] target, byte[] source, int targetOffset, int sourceOffset, int length)
    {
	System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    /**
     * Removes count bytes at offset from the text, moving the rest (terminator included) left.
     * A count running past the end removes up to the end.
     */
    public static void copyBytes(int offset, int count, ByteText text)
    {
	int length = Helper.stringLength(text.bytes);
	if (offset < 0 || offset >= length || count <= 0)
	{
	    return;
	}
	if (offset + count > length)
	{
	    count = length - offset;
	}
	// length - offset - count bytes follow the removed run, plus the terminator.
	System.arraycopy(text.bytes, offset + count, text.bytes, offset, length - offset - count + 1);
    }

    /**
     * Replaces the first occurrence of marker in text by replacement. Returns whether the marker
     * was found.
     */
    public static boolean concat(ByteText text, ByteText marker, ByteText replacement)
    {
	return Engine.matchAndCopy(text, marker, replacement);
    }

    /**
     * Shows text in the label, unless the label already ends with exactly that text, so repeated
     * refreshes do not relayout an unchanged label.
     */
    public static void appendIfNotEnd(ByteText text, Unit label)
    {
	Unit target = label;
	while (target.stateFlag == 138)
	{
	    target = Board.getNodeAt(0, (Unit) target.slots[0]);
	}
	ByteText shown = (ByteText) target.slots[6];
	if (shown != null)
	{
	    int shownLength = Helper.stringLength(shown.bytes);
	    int length = Helper.stringLength(text.bytes);
	    if (shownLength >= length)
	    {
		boolean same = true;
		for (int i = 0; i < length; i++)
		{
		    if (shown.bytes[shownLength - length + i] != text.bytes[i])
		    {
			same = false;
			break;
		    }
		}
		if (same)
		{
		    return;
		}
	    }
	}
	Engine.loadFromContext(new ByteText(text), label);
    }

    /**
     * Number of fields in a tokenizer (kind 218: text in slots[1], separator in slots[0]). Runs
     * of separators count once while active is 0, matching Board.splitMasked. Empty text has 0.
     */
    public static int count(Unit tokens)
    {
	byte[] text = ((ByteText) tokens.slots[1]).bytes;
	byte[] separator = ((ByteText) tokens.slots[0]).bytes;
	int length = Helper.stringLength(text);
	int sepLength = Helper.stringLength(separator);
	if (length == 0)
	{
	    return 0;
	}
	if (sepLength == 0)
	{
	    return 1;
	}
	int fields = 0;
	boolean inField = false;
	int i = 0;
	while (i < length)
	{
	    boolean atSeparator = i + sepLength <= length;
	    for (int j = 0; atSeparator && j < sepLength; j++)
	    {
		if (text[i + j] != separator[j])
		{
		    atSeparator = false;
		}
	    }
	    if (atSeparator)
	    {
		if (!inField && tokens.active != 0)
		{
		    // An empty field between two separators counts when runs are not skipped.
		    fields++;
		}
		inField = false;
		i += sepLength;
	    }
	    else
	    {
		if (!inField)
		{
		    fields++;
		    inField = true;
		}
		i++;
	    }
	}
	return fields;
    }

    // ---- numbers ----

    /** Keeps value within 0 to max. */
    public static int clamp(int value, int max)
    {
	if (value > max)
	{
	    value = max;
	}
	if (value < 0)
	{
	    value = 0;
	}
	return value;
    }

    /**
     * One step of at most amount toward a remaining gap: the gap itself when it is smaller, so a
     * move never overshoots. The sign follows the gap.
     */
    public static int combine(short amount, short gap)
    {
	int step = amount < 0 ? -amount : amount;
	if (gap >= 0)
	{
	    return gap < step ? gap : step;
	}
	return -gap < step ? gap : -step;
    }

    /**
     * Groups the twelve inventory slots into four kinds of three (0 to 3). Anything outside 0 to
     * 11 is kind 4, the value chooseDuration uses for "none".
     */
    public static int classifyCode(int code)
    {
	if (code < 0 || code >= 12)
	{
	    return 4;
	}
	return code / 3;
    }

    /**
     * Price of an upgrade tier: 1 to 4 cost 10, 25, 50 and 100 points. A tier outside that range
     * can never be afforded.
     */
    public static int costOf(int tier)
    {
	switch (tier)
	{
	case 1:
	    return 10;
	case 2:
	    return 25;
	case 3:
	    return 50;
	case 4:
	    return 100;
	default:
	    return Integer.MAX_VALUE;
	}
    }

    // ---- scene tree ----

    /** Adds item to container's display children. */
    public static void addChild(Unit container, Unit item)
    {
	insertChild(container, item);
    }

    /** Activates a node: Board.activate plays its opening animation and queues or finishes it. */
    public static void activate(Unit unit)
    {
	Board.activate(unit);
    }

    /** Closes a screen node after releasing its resources (Board.dispose does both). */
    public static void dispose(Unit unit)
    {
	Board.dispose(unit);
    }

    /**
     * Moves a scroller (cursor = target offset, active = shown offset) one page on: the target
     * advances by the step in intSlots[2], kept within the span, and the view follows at once.
     */
    public static void adjustScroll(Unit scroller)
    {
	scroller.cursor = (short) clamp(scroller.cursor + scroller.intSlots[2], Board.getSpan(scroller));
	Engine.tick(6, scroller);
    }

    /**
     * Steps the stage (intSlots[2]: 0, 1 or 2) of an item one place back or forward, wrapping
     * around, and applies it through Board.setStage.
     */
    public static void advanceStates(boolean forward, Unit item)
    {
	int stage = (item.intSlots[2] + (forward ? 1 : 2)) % 3;
	Board.setStage(stage, item);
    }

    /**
     * Moves a script reader (intSlots[0] = start of the current block, intSlots[1] = position)
     * on to the next block, which starts at a -127 cell. At the end marker -123 it stays there.
     */
    public static void advanceToMark(Unit script)
    {
	int pos = script.intSlots[1];
	int cell = getCell(pos, script);
	while (cell != -123)
	{
	    pos++;
	    cell = getCell(pos, script);
	    if (cell == -127)
	    {
		break;
	    }
	}
	script.intSlots[0] = pos;
	script.intSlots[1] = pos;
    }

    /**
     * Gives a board unit (kinds 8, 71, 45, 179) the child arrays its setup fills: four hidden
     * marker units in slots[25] for kinds 8 and 71, and an empty child list in slots[12] when
     * there is none yet.
     */
    public static void allocateBuffers(Unit unit)
    {
	if (unit.stateFlag == 8 || unit.stateFlag == 71)
	{
	    Unit[] markers = new Unit[4];
	    for (int i = 0; i < 4; i++)
	    {
		markers[i] = new Unit(83);
	    }
	    unit.slots[25] = markers;
	}
	if (unit.slots.length > 12 && (Unit) unit.slots[12] == null)
	{
	    unit.slots[12] = new Unit(212);
	}
    }

    /**
     * Sets the two soft-key labels and codes of a screen (same layout as relinkPair: left label,
     * left code, right label, right code) and plays the screen's opening animation from its
     * current position, so the bar slides in with the new labels.
     */
    public static void animate(int leftLabel, int leftCode, int rightLabel, int rightCode, Unit unit)
    {
	relinkPair(leftLabel, leftCode, rightLabel, rightCode, unit);
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    /** Selects an action in a panel (kept in intSlots[2]) and updates the panel. */
    public static void applyAction(int action, Unit panel)
    {
	panel.intSlots[2] = action;
	Helper.update(panel);
    }

    /** Uses an inventory item on the game state: its value is added to the state's score. */
    public static void applyItem(Unit item, Unit state)
    {
	state.result = (short) (state.result + Helper.readValue(item));
	item.result = 0;
    }

    /** Applies a script value to a child node: it becomes the node's selected index. */
    public static void applyValue(int value, Unit unit)
    {
	Helper.setFlagAndRefresh(value, false, unit);
    }

    /**
     * Attaches a screen node's display parts: its panel (slots[12]) goes under its parent layer
     * (slots[9]) and is shown.
     */
    public static void attachBuffers(Unit unit)
    {
	if ((Unit) unit.slots[12] != null)
	{
	    insertChild((Unit) unit.slots[9], (Unit) unit.slots[12]);
	    Helper.setVisibleRecursive(true, (Unit) unit.slots[12]);
	}
    }

    /** Attaches a node to the game root when it has no place of its own. */
    public static void attachDefault(Unit node)
    {
	insertChild(Engine.getGameRoot(), node);
    }

    /**
     * Replaces each -79 marker in text by the name of the entry it refers to, then returns the
     * text.
     */
    public static ByteText attachSlots(ByteText text, Unit entry)
    {
	if (entry != null)
	{
	    int slot = Engine.resolveSlot(entry);
	    while (Board.replaceIcon(text, slot))
	    {
	    }
	}
	return text;
    }

    /** The rectangle of a payload: {x, y, width, height}. */
    public static short[] buildRect(Unit payload)
    {
	short[] rect = new short[4];
	rect[0] = payload.cursor;
	rect[1] = payload.mask;
	rect[2] = payload.count;
	rect[3] = payload.result;
	return rect;
    }

    /** Two pieces merge when they are of the same kind and the target cell is free. */
    public static boolean canMerge(Unit source, Unit target, Unit board)
    {
	return source != target && source.stateFlag == target.stateFlag && board != null
		&& Engine.resolveSlot(source) == Engine.resolveSlot(target);
    }

    /** Cancels a screen: it is closed and its owner told with event -60. */
    public static void cancel(Unit node)
    {
	close(node);
	Engine.postCode((short) -60, node);
    }

    /** Cancel for kind 141, whose owner sits in slots[16]: the owner gets event -60 too. */
    public static void cancelSpecial(Unit node)
    {
	close(node);
	Engine.postCode((short) -60, (Unit) node.slots[16]);
    }

    // ---- text metrics and glyphs ----

    /**
     * Advance width of one character in a font (glyph table in slots[4], metrics in slots[3]:
     * eight shorts per glyph, [4] the left offset and [6] the full width). The first character
     * of a run leaves out its left offset. An unmapped character is 0 wide.
     */
    public static int charWidth(byte ch, boolean first, boolean last, Unit font)
    {
	int glyph = mapByte(Helper.filterChar(ch, last), (Unit) font.slots[4]);
	if (glyph == 255)
	{
	    return 0;
	}
	short[] metrics = (short[]) ((Unit) font.slots[3]).slots[1];
	int width = metrics[glyph * 8 + 6];
	if (first)
	{
	    width -= metrics[glyph * 8 + 4];
	}
	return width;
    }

    /**
     * Draws glyph number glyph of a glyph sheet (frames in slots[1], eight shorts each) at the
     * pen position and returns the pen moved past it. The first glyph of a run is pulled left by
     * its own offset so the text starts flush.
     */
    public static short drawGlyph(Unit glyphs, Unit target, int glyph, short penX, short y, boolean first)
    {
	short[] frames = (short[]) glyphs.slots[1];
	short x = penX;
	if (first)
	{
	    x = (short) (x - frames[(glyph << 3) + 4]);
	}
	Board.drawFrame(glyph, target, x, y, frames[(glyph << 3) + 6], frames[(glyph << 3) + 7], false, false, false, false, glyphs);
	return (short) (x + frames[(glyph << 3) + 6]);
    }

    /** The frame node of a text box: its own slots[3] font frame, used for its width. */
    public static Unit frameOf(Unit box)
    {
	return (Unit) box.slots[2];
    }

    // ---- drawing ----

    /** The Image a texture unit holds, looking through a kind 101 wrapper to its buffer. */
    private static Image imageOf(Unit texture)
    {
	if (texture.stateFlag == 101)
	{
	    texture = (Unit) texture.slots[2];
	}
	for (int i = 0; i < texture.slots.length; i++)
	{
	    if (texture.slots[i] instanceof Image)
	    {
		return (Image) texture.slots[i];
	    }
	}
	return null;
    }

    /**
     * Sprite transform for the flip bits a draw carries: bit 19 mirrors across, bit 20 mirrors
     * up and down, both together turn it half round.
     */
    private static int transformOf(int flags)
    {
	boolean across = (flags & 524288) != 0;
	boolean upDown = (flags & 1048576) != 0;
	if (across && upDown)
	{
	    return 3;
	}
	if (across)
	{
	    return 2;
	}
	if (upDown)
	{
	    return 1;
	}
	return 0;
    }

    /**
     * Copies a width x height region at (srcX, srcY) of texture to (x, y) on canvas. The canvas
     * offset (priority, phase) is added to the position, and drawing is clipped to the canvas
     * rectangle (cursor, mask, count, result). The canvas Graphics is in slots[1].
     */
    public static void drawRegion2(Unit texture, short x, short y, short srcX, short srcY, short width, short height, int flags, Unit canvas)
    {
	Image image = imageOf(texture);
	if (image == null || width <= 0 || height <= 0)
	{
	    return;
	}
	Graphics g = (Graphics) canvas.slots[1];
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipW = g.getClipWidth();
	int clipH = g.getClipHeight();
	g.clipRect(canvas.cursor, canvas.mask, canvas.count, canvas.result);
	g.drawRegion(image, srcX, srcY, width, height, transformOf(flags), x + canvas.priority, y + canvas.phase, Graphics.TOP | Graphics.LEFT);
	g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a region of image at (x, y) on target after cutting it to the target rectangle; the
     * source corner moves with the cut, so the visible part stays in place.
     */
    public static void drawRegion(Unit image, short x, short y, short srcX, short srcY, short width, short height, int flags, Unit target)
    {
	int left = x + target.priority;
	int top = y + target.phase;
	int right = left + width;
	int bottom = top + height;
	if (left < target.cursor)
	{
	    srcX = (short) (srcX + target.cursor - left);
	    left = target.cursor;
	}
	if (top < target.mask)
	{
	    srcY = (short) (srcY + target.mask - top);
	    top = target.mask;
	}
	if (right > target.cursor + target.count)
	{
	    right = target.cursor + target.count;
	}
	if (bottom > target.mask + target.result)
	{
	    bottom = target.mask + target.result;
	}
	if (right <= left || bottom <= top)
	{
	    return;
	}
	drawRegion2(image, (short) (left - target.priority), (short) (top - target.phase), srcX, srcY,
		(short) (right - left), (short) (bottom - top), flags, target);
    }

    /**
     * Draws the selection frame of a picker: the white frame box in slots[4] is placed at (x, y)
     * with the given size and shown.
     */
    public static void drawSprites(short x, short y, short width, short height, Unit host)
    {
	Unit frame = (Unit) host.slots[4];
	Engine.setPosition(x, y, frame);
	Engine.setSize(width, height, frame);
	Helper.setVisibleRecursive(true, frame);
    }

    /**
     * Marks one side of a board cell as an outline edge (0 top, 1 bottom, 2 left, 3 right). The
     * sides are kept as bits per cell in the map's side grid, which is made on first use.
     */
    public static void drawCell(int col, int row, int side, Unit board)
    {
	Unit map = (Unit) board.slots[5];
	int columns = map.intSlots[3];
	int rows = map.intSlots[0];
	if (col < 0 || row < 0 || col >= columns || row >= rows)
	{
	    return;
	}
	byte[] edges = (byte[]) board.slots[13];
	if (edges == null || edges.length < columns * rows)
	{
	    edges = new byte[columns * rows];
	    board.slots[13] = edges;
	}
	edges[row * columns + col] |= (byte) (1 << side);
    }

    /** Ends a board outline pass: the outline layer is shown and the root repainted. */
    public static void drawFrame(Unit board)
    {
	Helper.setVisibleRecursive(true, (Unit) board.slots[12]);
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    /** Tint of a piece: white while it is active, grey otherwise. */
    public static int colorOf(Unit piece)
    {
	if (piece.active != 0)
	{
	    return Helper.rgb(255, 255, 255);
	}
	return Helper.rgb(128, 128, 128);
    }

    /** Gives the new bar the colour triple of the grid's style unit. */
    public static void copyStyle(Unit style, Unit target)
    {
	writeTriple((short[]) style.slots[2], target);
    }

    // ---- media ----

    /**
     * Tests a track's player: check 0 is whether it has stopped playing (not STARTED), check 1
     * whether it is stopped but ready to start again (PREFETCHED).
     */
    public static boolean checkPlayer(byte check, Unit track)
    {
	acquireLock();
	int state = 0;
	try
	{
	    if ((Player) track.slots[2] != null)
	    {
		state = ((Player) track.slots[2]).getState();
	    }
	}
	catch (Exception e)
	{
	}
	Engine.decrementCounter();
	if (check == 0)
	{
	    return state != Player.STARTED;
	}
	return state == Player.PREFETCHED;
    }

    // ---- game state ----

    /**
     * Records a game event (opcode and its two values) for the game state. The newest
     * OPCODE_LOG_LIMIT events are kept, and the state is marked for the next refresh.
     */
    public static void executeOpcode(int opcode, int first, int second, Unit state)
    {
	int[] event = new int[3];
	event[0] = opcode;
	event[1] = first;
	event[2] = second;
	synchronized (opcodeLog)
	{
	    if (opcodeLog.size() >= OPCODE_LOG_LIMIT)
	    {
		opcodeLog.removeElementAt(0);
	    }
	    opcodeLog.addElement(event);
	}
	if (state != null && Engine.getGameRoot() != null)
	{
	    Engine.getGameRoot().shortSlots[1] = 1;
	}
    }

    /** Runs the state step of a queued unit (Board.dispatch). */
    public static void dispatchOpcode(Unit unit)
    {
	Board.dispatch(unit);
    }

    /**
     * Finishes a screen turn on a state unit: its script (slots[11]) moves to the next block and
     * the screen is redrawn.
     */
    public static void emitBranch(Unit state)
    {
	Unit script = (Unit) state.slots[11];
	if (script != null && (script.stateFlag == 163 || script.stateFlag == 169 || script.stateFlag == 172))
	{
	    advanceToMark(script);
	}
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    /** The slot kind of inventory slot index, grouped as classifyCode does for chooseDuration. */
    public static int classifyNode(Unit inventory)
    {
	return classifyCode(inventory.intSlots[0] - 1);
    }

    /** Whether the inventory holds at least one of item id (counts in slots[2]). */
    public static boolean contains(int id, Unit inventory)
    {
	int[] counts = (int[]) inventory.slots[2];
	return id >= 0 && id < counts.length && counts[id] > 0;
    }

    /** Current value of a value node (kind 156 keeps it in intSlots[0]). */
    public static short currentValue(Unit node)
    {
	return (short) node.intSlots[0];
    }

    /** The settings unit that options are written to. */
    public static Unit currentUnit()
    {
	return getCachedTable();
    }

    /** Kind of the screen on top of the game root (slots[5]), or -1 when none is open. */
    public static int currentId()
    {
	Unit top = (Unit) Engine.getGameRoot().slots[5];
	if (top == null)
	{
	    return -1;
	}
	return top.stateFlag;
    }

    /** Makes a picker panel of the given kind: a kind 201 unit whose intSlots[0] is the kind. */
    public static Unit createPanel(int kind)
    {
	return new Unit(Engine.getGameRoot(), kind, 0);
    }

    /** Number of empty entries (slots[6] and slots[7]) of a menu unit: 0, 1 or 2. */
    public static int countFreeSlots(Unit menu)
    {
	int free = 0;
	if (menu.slots[6] == null)
	{
	    free++;
	}
	if (menu.slots[7] == null)
	{
	    free++;
	}
	return free;
    }

    // ---- screens ----

    /** Default event handling of a screen node, after its own case: Helper.handleAction. */
    public static boolean dispatch(Unit source, int code, int arg, Unit item)
    {
	return Helper.handleAction(code, item);
    }

    /** Ends a screen's activation: its state goes back to idle and the screen is redrawn. */
    public static void finish(Unit unit)
    {
	unit.intSlots[1] = 0;
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    /** Releases what a kind 117 screen looked up when it was built (slots[5] to slots[7]). */
    public static void complete(Unit unit)
    {
	if ((Unit) unit.slots[5] != null)
	{
	    Engine.freeTree((Unit) unit.slots[5]);
	}
	unit.slots[5] = null;
	unit.slots[6] = null;
	unit.slots[7] = null;
    }

    /** Clears the highlight of the previous selection: the four markers in slots[25] are hidden. */
    public static void clearPending(Unit board)
    {
	Unit[] markers = (Unit[]) board.slots[25];
	if (markers != null)
	{
	    for (int i = 0; i < markers.length; i++)
	    {
		if (markers[i] != null)
		{
		    Helper.setVisibleRecursive(false, markers[i]);
		}
	    }
	}
    }

    /**
     * Resets a table unit: an int[] in slots[0] and every int slot go back to -1 (unset); a
     * Unit[] in slots[0] has each entry cleared the same way.
     */
    public static void clearSlots(Unit unit)
    {
	if (unit.slots.length > 0 && unit.slots[0] instanceof int[])
	{
	    int[] values = (int[]) unit.slots[0];
	    for (int i = 0; i < values.length; i++)
	    {
		values[i] = -1;
	    }
	    for (int i = 0; i < unit.intSlots.length; i++)
	    {
		unit.intSlots[i] = -1;
	    }
	}
	else if (unit.slots.length > 0 && unit.slots[0] instanceof Unit[])
	{
	    Unit[] entries = (Unit[]) unit.slots[0];
	    for (int i = 0; i < entries.length; i++)
	    {
		if (entries[i] != null)
		{
		    clearSlots(entries[i]);
		}
	    }
	}
    }

    /** Links child into a container that is not attached yet: kept in slots[2] and put under parent. */
    public static void connect(Unit child, Unit parent, Unit container)
    {
	container.slots[2] = child;
	insertChild(parent, child);
    }

    /**
     * Lays out a list after its items were read: each item goes under the list, one row below
     * the other, and the list is laid out.
     */
    public static void finishRead(Unit list)
    {
	short y = 0;
	for (int i = 0; i < list.intSlots[1]; i++)
	{
	    Unit item = ((Unit[]) list.slots[4])[i];
	    insertChild(list, item);
	    Engine.setPosition((short) 0, y, item);
	    y = (short) (y + item.result);
	}
	Engine.layout(list);
    }

    /** Completes an options screen before its choice is applied: it is closed and redrawn. */
    public static void finishRender(Unit options)
    {
	close(options);
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    /** Setup end for kind 141: the owner in slots[16] takes over again. */
    public static void finishSetup(Unit node)
    {
	close(node);
	Engine.postCode((short) 39, (Unit) node.slots[16]);
    }

    /** Shows a screen's pending children (its panel in slots[12]) and redraws. */
    public static void flushChildren(Unit node)
    {
	attachBuffers(node);
	Engine.getGameRoot().shortSlots[1] = 1;
    }

    // ---- lists and lookups ----

    /** Index of the first item of list (items in slots[4], count intSlots[1]) with code, or -1. */
    public static int findIndex(Unit list, int code)
    {
	for (int i = 0; i < list.intSlots[1]; i++)
	{
	    if (Helper.readFlagShort(((Unit[]) list.slots[4])[i]) == code)
	    {
		return i;
	    }
	}
	return -1;
    }

    /** Index of the first entry of a candidate list (slots[0], count intSlots[0]) that is ready, or -1. */
    public static int findFirstCandidate(Unit list)
    {
	Unit[] entries = (Unit[]) list.slots[0];
	for (int i = 0; i < list.intSlots[0]; i++)
	{
	    if (entries[i] != null && Engine.hasLink(entries[i]))
	    {
		return i;
	    }
	}
	return -1;
    }

    /** Index of the last selected entry of a widget's list (slots[14], count intSlots[1]), or -1. */
    public static int findLastHit(Unit widget)
    {
	Unit[] entries = (Unit[]) widget.slots[14];
	for (int i = widget.intSlots[1] - 1; i >= 0; i--)
	{
	    if (entries[i] != null && entries[i].result != 0)
	    {
		return i;
	    }
	}
	return -1;
    }

    /** The resource handle for code from the resource cache, acquiring it when it is not held. */
    public static Unit findNode(int code)
    {
	Unit cache = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[7];
	Unit handle = ((Unit[]) cache.slots[1])[code & 0x7fff];
	if (handle != null && Engine.hasLink(handle))
	{
	    return handle;
	}
	return getSprite(code);
    }

    /**
     * Writes the ids of the resources that resource id depends on into refs and returns how many
     * there are. The library (cache slots[0]) lists them after each resource's offset: a count,
     * then the ids.
     */
    public static int fillSlots(int id, int[] refs)
    {
	Unit library = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[7]).slots[0];
	int[] table = (int[]) library.slots[2];
	int index = (id & 0x3fff8000) >>> 15;
	int count = 0;
	if (table != null && index + 1 < table.length)
	{
	    // Entries after the offset table hold, per resource, a count and its dependency ids.
	    int at = table[table.length - 1];
	    for (int i = 0; i < index && at > 0 && at < table.length; i++)
	    {
		at += 1 + table[at];
	    }
	    if (at > 0 && at < table.length)
	    {
		count = table[at];
		if (count > refs.length)
		{
		    count = refs.length;
		}
		for (int i = 0; i < count; i++)
		{
		    refs[i] = table[at + 1 + i];
		}
	    }
	}
	return count;
    }

    /** The queue item currently being served by a record (slots[2] queue, intSlots[0] position). */
    public static Unit getActiveItem(Unit record)
    {
	return ((Unit[]) record.slots[2])[record.intSlots[0]];
    }
}
