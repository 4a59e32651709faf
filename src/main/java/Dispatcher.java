import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A countdown timer: start sets how long it runs, isExpired tells whether that time has passed.
 * A timer never started counts as expired.
 */
public class Dispatcher
{
    /**
     * Absolute time in System.currentTimeMillis terms. It is 0 until start, so a fresh timer reads
     * as expired.
     */
    private long deadline;

    public final void start(int ms)
    {
	// The sum is a long, so a large ms does not wrap. A negative ms gives a deadline already past.
	deadline = System.currentTimeMillis() + ms;
    }

    // Brings the deadline ms nearer, so a timer started with ms expires at once.
    public final void rewind(int ms)
    {
	// Rewinding by more than remains puts the deadline in the past, and the timer stays expired
	// until the next start.
	deadline -= ms;
    }

    public final boolean isExpired()
    {
	// >= makes a timer started with 0 expired within the same millisecond.
	return System.currentTimeMillis() >= deadline;
    }

    // The engine family's static members; the instances above are the other MIDlet's timers.

    /**
     * The thread whose lock depth is counted in Engine.lockDepths[1]; every other thread counts
     * in Engine.lockDepths[0]. Stays null until the render loop records itself, so all threads then
     * share counter 0.
     */
    public static Thread renderThread;

    /** The sound/vibration settings unit handed out by getCachedTable, made on first use. */
    private static Unit settingsTable;

    // ---- locking ----

    /**
     * Takes one level of the engine lock for the calling thread. Each call is paired with one
     * Engine.releaseLock, which drops the same counter.
     */
    public static void acquireLock()
    {
	// The counter is chosen by thread identity alone, so while renderThread is null every caller
	// lands on counter 0.
	final int counter = (Thread.currentThread() == renderThread) ? 1 : 0;
	// Nested calls raise the depth one each. A depth of 2 needs two Engine.releaseLock calls
	// before sync sees the counter at 0.
	++Engine.lockDepths[counter];
    }

    // ---- units ----

    /**
     * Sets the kind of unit and gives it fresh arrays of the given sizes: slots Object[],
     * shortSlots short[] and intSlots int[]. A count of 0 still gives an empty array.
     */
    public static void allocate(short kind, int slotCount, int shortCount, int intCount, Unit unit)
    {
	unit.stateFlag = kind;
	// Earlier arrays are replaced, not resized, so anything stored in them is dropped.
	unit.slots = new Object[slotCount];
	unit.shortSlots = new short[shortCount];
	unit.intSlots = new int[intCount];
    }

    /** The media cache unit (kind 32), kept in Engine.boardNode.slots[3]; made on first use. */
    public static Unit getCachedBuffer()
    {
	// Read again after construction, because the constructor, not this method, stores the new
	// unit.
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
	// Made once and kept; every later call returns the same unit.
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
	    // A null buffer counts as full, so the first write allocates.
	    if (data == null || pos >= data.length)
	    {
		// Grows to twice the position plus one. At position 0 the new buffer has 2 bytes, at 7 it
		// has 16, so it always has room for pos.
		byte[] grown = new byte[(pos + 1) * 2];
		if (data != null)
		{
		    System.arraycopy(data, 0, grown, 0, data.length);
		}
		data = grown;
		unit.slots[0] = data;
		// Only a record keeps its capacity in intSlots[0]. For kind 39 that slot is the data
		// length, handled below.
		if (unit.stateFlag == 221)
		{
		    unit.intSlots[0] = data.length;
		}
	    }
	    data[pos] = value;
	    unit.intSlots[1] = pos + 1;
	    if (unit.stateFlag == 39)
	    {
		// A byte buffer's length only grows: writing inside existing data after a seek leaves it
		// as it was.
		if (unit.intSlots[1] > unit.intSlots[0])
		{
		    unit.intSlots[0] = unit.intSlots[1];
		}
	    }
	    else if (unit.intSlots[1] > unit.intSlots[2])
	    {
		// As in write: the data end moves in intSlots[2] and intSlots[3] together.
		unit.intSlots[2] = unit.intSlots[1];
		unit.intSlots[3] = unit.intSlots[1];
	    }
	    return;
	}
	default:
	{
	    Unit flag = unit;
	    // The chain must end at kind 203 or 178; the loop has no other stop.
	    while (flag.stateFlag != 203 && flag.stateFlag != 178)
	    {
		flag = (Unit) flag.slots[0];
	    }
	    if (flag.stateFlag == 203)
	    {
		// Any non-zero byte becomes 1. Kind 203 keeps the flag in active, kind 178 in intSlots[4].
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
	// length must not exceed bytes.length. Each byte goes through appendByte, so a flag unit ends
	// up holding only the last byte's value.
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
	// One extra byte holds the terminator: length 5 makes a 6-byte array. target.bytes is
	// replaced, not written into, so the old array is left as it was.
	byte[] copy = new byte[length + 1];
	System.arraycopy(bytes, offset, copy, 0, length);
	copy[length] = 0;
	target.bytes = copy;
    }

    /** Makes target a copy of the zero-terminated text of source. */
    public static void copyInto(ByteText source, ByteText target)
    {
	// Only the bytes before the terminator are copied; anything after it in source.bytes is
	// dropped.
	copyBytesInto(source.bytes, 0, Helper.stringLength(source.bytes), target);
    }

    /** Copies length bytes from source[sourceOffset] to target[targetOffset]. */
    public static void copy(byte[] target, byte[] source, int targetOffset, int sourceOffset, int length)
    {
	// Target comes first here but source first in System.arraycopy. Overlapping ranges of one
	// array copy correctly, as arraycopy allows.
	System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    /**
     * Removes count bytes at offset from the text, moving the rest (terminator included) left.
     * A count running past the end removes up to the end.
     */
    public static void removeBytes(int offset, int count, ByteText text)
    {
	int length = Helper.stringLength(text.bytes);
	// An offset outside the text or a count of 0 or less leaves the text unchanged.
	if (offset < 0 || offset >= length || count <= 0)
	{
	    return;
	}
	// Length 10, offset 7, count 5: the count becomes 3, and the copy then moves only the
	// terminator (10 - 7 - 3 + 1 = 1 byte).
	if (offset + count > length)
	{
	    count = length - offset;
	}
	// length - offset - count bytes follow the removed run, plus the terminator.
	System.arraycopy(text.bytes, offset + count, text.bytes, offset, length - offset - count + 1);
    }

    /**
     * Shows text in the label, unless the label already ends with exactly that text, so repeated
     * refreshes do not relayout an unchanged label.
     */
    public static void appendIfNotEnd(ByteText text, Unit label)
    {
	Unit target = label;
	// Kind 138 wraps its label, so first children are followed until a node that is not a wrapper
	// holds the text.
	while (target.stateFlag == 138)
	{
	    target = Board.getNodeAt(0, (Unit) target.slots[0]);
	}
	ByteText shown = (ByteText) target.slots[6];
	if (shown != null)
	{
	    int shownLength = Helper.stringLength(shown.bytes);
	    int length = Helper.stringLength(text.bytes);
	    // An empty text always matches, so it never replaces shown text. A text longer than the
	    // shown one cannot be its end and is always assigned.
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
	// The text goes to label itself, not to the unwrapped target.
	Engine.assignText(new ByteText(text), label);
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
	// An empty separator would match at every position without moving i on, so the loop below
	// would never end. The whole text counts as one field instead.
	if (sepLength == 0)
	{
	    return 1;
	}
	int fields = 0;
	boolean inField = false;
	int i = 0;
	while (i < length)
	{
	    // A separator cannot match when fewer than sepLength bytes remain.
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
		// With active 0, a leading separator or a run of them adds nothing. Otherwise each
		// separator that does not close a field adds an empty one: "a,,b" gives 2 fields with
		// active 0 and 3 otherwise. A trailing separator never adds a field.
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
	// The upper bound is applied first, so a negative max gives 0, not max.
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
    public static int stepToward(short amount, short gap)
    {
	// Only the size of amount counts; its sign is dropped. With amount -5: gap 3 gives 3, gap -8
	// gives -5, gap -2 gives -2, and gap 0 gives 0.
	int step = amount < 0 ? -amount : amount;
	if (gap >= 0)
	{
	    return gap < step ? gap : step;
	}
	return -gap < step ? gap : -step;
    }

    /**
     * Groups the twelve inventory slots into four kinds of three (0 to 3). Anything outside 0 to
     * 11 is kind 4, the value firstFilledSlotKind uses for "none".
     */
    public static int classifyCode(int code)
    {
	// Checked before dividing, because integer division would put -1 and -2 in kind 0.
	if (code < 0 || code >= 12)
	{
	    return 4;
	}
	// 0 to 2 give 0, 3 to 5 give 1, 6 to 8 give 2, 9 to 11 give 3.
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
	    // The largest int, so any score compares as too small.
	    return Integer.MAX_VALUE;
	}
    }

    // ---- scene tree ----

    /**
     * Moves a scroller (cursor = target offset, active = shown offset) one page on: the target
     * advances by the step in intSlots[2], kept within the span, and the view follows at once.
     */
    public static void adjustScroll(Unit scroller)
    {
	// The target is kept in 0 to the span before the short cast, so the cast does not wrap for
	// spans below 32768.
	scroller.cursor = (short) clamp(scroller.cursor + scroller.intSlots[2], Board.getSpan(scroller));
	Engine.tick(6, scroller);
    }

    /**
     * Steps the stage (intSlots[2]: 0, 1 or 2) of an item one place back or forward, wrapping
     * around, and applies it through Board.setStage.
     */
    public static void advanceStates(boolean forward, Unit item)
    {
	// Adding 2 is one step back modulo 3 without a negative remainder. Back from 0 gives (0 + 2) %
	// 3 = 2, forward from 2 gives 0.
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
	// The cell at the current position is only checked for the end mark; a -127 there does not
	// stop the loop, so the reader moves at least one cell unless it sits on -123. Positions past
	// the sequence read -123, so the loop always ends.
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
	// The length check keeps out units with 12 or fewer slots. A list already in place is kept.
	if (unit.slots.length > 12 && (Unit) unit.slots[12] == null)
	{
	    unit.slots[12] = new Unit(212);
	}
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
	// The sum is cut to short, so a total past 32767 wraps negative.
	state.result = (short) (state.result + Helper.readValue(item));
	item.result = 0;
    }

    /** Applies a script value to a list: it becomes the selected item (Helper.selectItem). */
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
    public static ByteText replaceIcons(ByteText text, Unit entry)
    {
	if (entry != null)
	{
	    int slot = Engine.resolveSlot(entry);
	    // The empty loop repeats while Board.replaceIcon returns true. A null entry returns the
	    // text unchanged.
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

    /** Two pieces merge when they are different pieces of the same kind on the same slot. */
    public static boolean canMerge(Unit source, Unit target, Unit board)
    {
	// Identity, not equality, rules out merging a piece with itself. resolveSlot runs only when
	// the cheaper checks pass.
	return source != target && source.stateFlag == target.stateFlag && board != null
		&& Engine.resolveSlot(source) == Engine.resolveSlot(target);
    }

    /** Cancels a screen: it is closed and its owner told with event -60. */
    public static void cancel(Unit node)
    {
	close(node);
	Board.handleCode((short) -60, node);
    }

    /** Cancel for kind 141, whose owner sits in slots[16]: the owner gets event -60 too. */
    public static void cancelSpecial(Unit node)
    {
	close(node);
	Board.handleCode((short) -60, (Unit) node.slots[16]);
    }

    // ---- text metrics and glyphs ----

    /**
     * Advance width of one character in a font (glyph table in slots[4], metrics in slots[3]:
     * eight shorts per glyph, [4] the left offset and [6] the full width). The first character
     * of a run leaves out its left offset. An unmapped character is 0 wide.
     */
    public static int charWidth(byte ch, boolean first, boolean last, Unit font)
    {
	int glyph = mapByte(Helper.sanitizeChar(ch, last), (Unit) font.slots[4]);
	// 255 is mapByte's value for no glyph.
	if (glyph == 255)
	{
	    return 0;
	}
	short[] metrics = (short[]) ((Unit) font.slots[3]).slots[1];
	// Glyph g's metrics start at g * 8: glyph 3 reads its width at 30 and its left offset at 28.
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
	    // glyph << 3 is glyph * 8, the eight-short layout charWidth also reads.
	    x = (short) (x - frames[(glyph << 3) + 4]);
	}
	Board.drawFrame(glyph, target, x, y, frames[(glyph << 3) + 6], frames[(glyph << 3) + 7], false, false, false, false, glyphs);
	// The pen moves on from the pulled-back x, so the first glyph's offset shifts everything drawn
	// after it too.
	return (short) (x + frames[(glyph << 3) + 6]);
    }

    /**
     * The node whose width bounds a text box: the parent it was inserted under (slots[1]), or
     * the box itself when it has none.
     */
    public static Unit frameOf(Unit box)
    {
	if ((Unit) box.slots[1] != null)
	{
	    return (Unit) box.slots[1];
	}
	return box;
    }

    // ---- drawing ----

    /** The Image a texture unit holds, looking through a kind 101 wrapper to its buffer. */
    private static Image imageOf(Unit texture)
    {
	// An Image in any slot is taken, lowest index first, before a wrapper is followed.
	for (int i = 0; i < texture.slots.length; i++)
	{
	    if (texture.slots[i] instanceof Image)
	    {
		return (Image) texture.slots[i];
	    }
	}
	// Recurses through slots[2] of each kind 101 wrapper in turn, to the end of the chain.
	if (texture.stateFlag == 101 && (Unit) texture.slots[2] != null)
	{
	    return imageOf((Unit) texture.slots[2]);
	}
	return null;
    }

    /**
     * Sprite transform for the flip bits a draw carries: bit 19 mirrors across, bit 20 mirrors
     * up and down, both together turn it half round.
     */
    private static int transformOf(int flags)
    {
	// 524288 is 1 << 19 and 1048576 is 1 << 20.
	boolean across = (flags & 524288) != 0;
	boolean upDown = (flags & 1048576) != 0;
	if (across && upDown)
	{
	    // These are the Sprite transform values Graphics.drawRegion takes: 3 is TRANS_ROT180, 2
	    // TRANS_MIRROR and 1 TRANS_MIRROR_ROT180.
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
    public static void drawImageRegion(Unit texture, short x, short y, short srcX, short srcY, short width, short height, int flags, Unit canvas)
    {
	Image image = imageOf(texture);
	if (image == null || width <= 0 || height <= 0)
	{
	    return;
	}
	Graphics g = (Graphics) canvas.slots[1];
	// The caller's clip is saved here and restored after the draw, so the clip set for this draw
	// does not stay on the shared Graphics.
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipW = g.getClipWidth();
	int clipH = g.getClipHeight();
	// clipRect intersects with the clip already set, so the draw never reaches outside what the
	// caller clipped to. The rectangle is used as stored, without the canvas offset.
	g.clipRect(canvas.cursor, canvas.mask, canvas.count, canvas.result);
	// Only the draw position gets the canvas offset. The source region must lie inside the image,
	// or Graphics.drawRegion throws IllegalArgumentException.
	g.drawRegion(image, srcX, srcY, width, height, transformOf(flags), x + canvas.priority, y + canvas.phase, Graphics.TOP | Graphics.LEFT);
	g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a region of image at (x, y) on target after cutting it to the target rectangle; the
     * source corner moves with the cut, so the visible part stays in place.
     */
    public static void drawRegion(Unit image, short x, short y, short srcX, short srcY, short width, short height, int flags, Unit target)
    {
	// The cut is done in offset canvas space and the offset is taken off again in the call below,
	// because drawImageRegion adds it back.
	int left = x + target.priority;
	int top = y + target.phase;
	int right = left + width;
	int bottom = top + height;
	if (left < target.cursor)
	{
	    // Cutting the left edge by d moves the source corner by d as well. A left of -3 against a
	    // cursor of 0 gives srcX + 3 and a width 3 smaller. A cut on the right or bottom edge only
	    // shortens the region.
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
	// A region lying wholly outside the target has nothing left after cutting.
	if (right <= left || bottom <= top)
	{
	    return;
	}
	drawImageRegion(image, (short) (left - target.priority), (short) (top - target.phase), srcX, srcY,
		(short) (right - left), (short) (bottom - top), flags, target);
    }

    /**
     * Draws the selection frame of a picker: the white frame box in slots[4] is placed at (x, y)
     * with the given size and shown.
     */
    public static void placeFrame(short x, short y, short width, short height, Unit host)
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
    public static void markCellEdge(int col, int row, int side, Unit board)
    {
	Unit map = (Unit) board.slots[5];
	int columns = map.intSlots[3];
	int rows = map.intSlots[0];
	if (col < 0 || row < 0 || col >= columns || row >= rows)
	{
	    return;
	}
	byte[] edges = (byte[]) board.slots[13];
	// A missing or too small grid is replaced by an empty one, so earlier marks are lost when the
	// board grows.
	if (edges == null || edges.length < columns * rows)
	{
	    edges = new byte[columns * rows];
	    board.slots[13] = edges;
	}
	// Side 0 sets value 1 and side 3 value 8, so a cell marked top and right holds 9. Column 2,
	// row 1 on a 5-column map is byte 7.
	edges[row * columns + col] |= (byte) (1 << side);
    }

    /** Ends a board outline pass: the outline layer is shown and the root repainted. */
    public static void drawFrame(Unit board)
    {
	Helper.setVisibleRecursive(true, (Unit) board.slots[12]);
	refresh();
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
	// The lock is taken before the try and released after the catch, so an exception from getState
	// never leaves the depth raised.
	acquireLock();
	// 0 is the value of Player.CLOSED. A missing player or a failed query therefore reads as a
	// closed one: check 0 gives true and check 1 false.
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
	Engine.releaseLock();
	if (check == 0)
	{
	    return state != Player.STARTED;
	}
	return state == Player.PREFETCHED;
    }

    // ---- game state ----

    /**
     * A stand-in for the report of a game event (opcode 0-34 and two values) sent off the phone:
     * the callers pass the game state (root.slots[9].slots[11], kind 112) together with values
     * read back from it (totalOf(statsOf(state)), getLevel(currentGroup(state))), no member of the
     * phone reads an opcode, and the fields of the state that Helper.writeNode saves are
     * set where they change. So the state is left as it is and only the redraw is asked for.
     */
    public static void executeOpcode(int opcode, int first, int second, Unit state)
    {
	refresh();
    }

    /**
     * Finishes a screen turn on a state unit: its script (slots[11]) moves to the next block and
     * the screen is redrawn.
     */
    public static void emitBranch(Unit state)
    {
	Unit script = (Unit) state.slots[11];
	// Only script kinds 163, 169 and 172 advance; any other unit in slots[11] only gets the
	// redraw.
	if (script != null && (script.stateFlag == 163 || script.stateFlag == 169 || script.stateFlag == 172))
	{
	    advanceToMark(script);
	}
	refresh();
    }

    /** The slot kind of inventory slot index, grouped as classifyCode does for firstFilledSlotKind. */
    public static int classifyNode(Unit inventory)
    {
	// intSlots[0] counts from 1 here: 1 gives code 0 and kind 0, while 0 gives code -1 and kind 4.
	return classifyCode(inventory.intSlots[0] - 1);
    }

    /** Whether the inventory holds at least one of item id (counts in slots[2]). */
    public static boolean contains(int id, Unit inventory)
    {
	int[] counts = (int[]) inventory.slots[2];
	// A negative or too large id counts as not held instead of throwing.
	return id >= 0 && id < counts.length && counts[id] > 0;
    }

    /** Current value of a value node (kind 156 keeps it in intSlots[0]). */
    public static short currentValue(Unit node)
    {
	return (short) node.intSlots[0];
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

    /** A screen node's own handling of an event: Board.dispatchEvent, keyed on its stateFlag. */
    public static boolean dispatch(Unit source, int code, int arg, Unit item)
    {
	return Board.dispatchEvent(code, item);
    }

    /** Ends a screen's activation: its state goes back to idle and the screen is redrawn. */
    public static void finish(Unit unit)
    {
	unit.intSlots[1] = 0;
	refresh();
    }

    /** Releases what a kind 117 screen looked up when it was built (slots[5] to slots[7]). */
    public static void complete(Unit unit)
    {
	if ((Unit) unit.slots[5] != null)
	{
	    Engine.freeTree((Unit) unit.slots[5]);
	}
	// slots[5] is cleared after freeing, so a second call does not free the tree again.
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
	// Int slots are reset only for a table whose slots[0] is an int[]. A unit array recurses into
	// each entry, and any other unit is left untouched.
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
		    // The entries must not lead back to this unit, or the recursion does not end.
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
	// Rows stack from y 0, each taking its item's result as its height. Heights 20 and 15 put the
	// items at 0 and 20, and a third would go at 35.
	for (int i = 0; i < list.intSlots[1]; i++)
	{
	    Unit item = ((Unit[]) list.slots[4])[i];
	    // insertChild first takes an item from any earlier parent, so reading a list again does
	    // not leave items under two parents.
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
	refresh();
    }

    /** Setup end for kind 141: the owner in slots[16] takes over again. */
    public static void finishSetup(Unit node)
    {
	close(node);
	Board.handleCode((short) 39, (Unit) node.slots[16]);
    }

    /** Shows a screen's pending children (its panel in slots[12]) and redraws. */
    public static void flushChildren(Unit node)
    {
	attachBuffers(node);
	refresh();
    }

    // ---- lists and lookups ----

    /** Index of the first item of list (items in slots[4], count intSlots[1]) with code, or -1. */
    public static int findIndex(Unit list, int code)
    {
	for (int i = 0; i < list.intSlots[1]; i++)
	{
	    if (Helper.findAncestorValue(((Unit[]) list.slots[4])[i]) == code)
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

    /**
     * The last shown item of a list (items in slots[4], count intSlots[1]); with none shown, the
     * last item, as Helper.selectMatching falls back to the first.
     */
    public static Unit findLastHit(Unit list)
    {
	Unit[] items = (Unit[]) list.slots[4];
	for (int i = list.intSlots[1] - 1; i >= 0; i--)
	{
	    if (items[i] != null && Helper.isVisible(items[i]))
	    {
		return items[i];
	    }
	}
	// The list must hold at least one item: with a count of 0 the fallback reads index -1.
	return items[list.intSlots[1] - 1];
    }

    /** The resource handle for code from the resource cache, acquiring it when it is not held. */
    public static Unit findNode(int code)
    {
	Unit cache = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[7];
	// & 0x7fff keeps bits 0 to 14, the slot part of an id. Id 557073 (17 * 32769) gives slot 17.
	Unit handle = ((Unit[]) cache.slots[1])[code & 0x7fff];
	// A cached handle that lost its link is not reused; a new one is acquired.
	if (handle != null && Engine.hasLink(handle))
	{
	    return handle;
	}
	return acquireResource(code);
    }

    /**
     * Writes the ids of the resources that resource id depends on into refs (at most
     * refs.length) and returns how many there are. The library (cache slots[0]) keeps them, when
     * its header has been read by Board.setupState, as an int[] in slots[2] of pairs: owner
     * resource number (bits 15 to 29 of an id), then the full id of one dependency. A library
     * without that table gives no dependencies.
     */
    public static int fillDependencies(int id, int[] refs)
    {
	Unit library = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[7]).slots[0];
	if (library == null || !(library.slots[2] instanceof int[]))
	{
	    return 0;
	}
	int[] table = (int[]) library.slots[2];
	// Bits 15 to 29 of the id: 557073 gives number 17.
	int number = (id & 0x3fff8000) >>> 15;
	int count = 0;
	// i + 1 < table.length skips a trailing unpaired entry. The count stops at refs.length, so any
	// further dependencies are not reported.
	for (int i = 0; i + 1 < table.length && count < refs.length; i += 2)
	{
	    if (table[i] == number)
	    {
		refs[count++] = table[i + 1];
	    }
	}
	return count;
    }

    /** The selected item of a list (items in slots[4], selection intSlots[2]), or null. */
    public static Unit getActiveItem(Unit list)
    {
	int selected = list.intSlots[2];
	if (selected < 0 || selected >= list.intSlots[1])
	{
	    return null;
	}
	return ((Unit[]) list.slots[4])[selected];
    }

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
    public static Unit acquireResource(int id)
    {
	Unit cache = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[7];
	return Engine.acquire(id, (short) 0, 0, cache);
    }

    /** Resource id of style 0 to 5: one sprite per style, in consecutive resource slots. */
    public static int getStyleCode(int style)
    {
	// Style 2 gives (17 + 2) * 32769 = 622611, slot 19 in both halves of the id. The style is not
	// range-checked.
	return (STYLE_BASE + style) * ID_STEP;
    }

    /**
     * Loads a library or a resource.
     * Kind 77 (the library, slots[0] its name) opens its file through a kind 82 reader kept in
     * slots[1] while Board.setupState reads the library header: intSlots[0] takes the header's
     * count and slots[2] the int[] table of (resource number, dependency) pairs that fillDependencies
     * searches. When the file is missing, slots[2] stays null and intSlots[0] 0.
     * Kind 162 (a resource, result its number, slots[0] the library) opens the numbered file
     * of the library through a kind 82 reader kept in slots[1] while it is read, reads the object
     * count and then each object as a kind byte followed by the object's fields (Board.decodeStep;
     * a font, kind 91, and a palette, kind 111, are read as the kind 18 reader reads its data,
     * Engine.loadArrays). The object table goes to slots[3]; byte payloads (kind 18 wrappers) are
     * stored as the payload itself, a text (kind 35: an int length and its bytes, a 0 among them)
     * as a ByteText and a short array (kind 52: an int count and the shorts) as a short[]. active
     * becomes 6 when the table is complete and 0 when the file is missing.
     */
    public static void load(Unit unit)
    {
	// Kind 77 is the library itself; every other kind here is a numbered resource of a library.
	if (unit.stateFlag == 77)
	{
	    Unit reader = new Unit((ByteText) unit.slots[0], 82);
	    // Cleared before the open check, so a missing file leaves no table from an earlier load.
	    unit.slots[2] = null;
	    unit.intSlots[0] = 0;
	    if (reader.slots[2] == null)
	    {
		return;
	    }
	    // readRaw's default case reads through slots[1], so setupState reading from unit reaches
	    // this file. The reader is taken away again after closing.
	    unit.slots[1] = reader;
	    Board.setupState(unit);
	    Board.closeStream(reader);
	    unit.slots[1] = null;
	    return;
	}
	Unit library = (Unit) unit.slots[0];
	ByteText name = Engine.cloneWith(new ByteText(unit.result, (byte) 0).bytes, (ByteText) library.slots[0]);
	Unit reader = new Unit(name, 82);
	if (reader.slots[2] == null)
	{
	    unit.slots[3] = null;
	    // A null table together with active 0 marks the missing file.
	    unit.active = 0;
	    return;
	}
	unit.slots[1] = reader;
	// Goes through readRaw's default case, that is, through the reader just placed in slots[1].
	int count = readInt(unit);
	// A negative count from a damaged file gives an empty table instead of a
	// NegativeArraySizeException.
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
	    // & 255 makes the kind 0 to 255 instead of a signed byte.
	    int kind = readByte(unit) & 255;
	    if (kind == 35)
	    {
		table[i] = new ByteText(Board.allocBytes(readInt(unit), unit));
		continue;
	    }
	    if (kind == 52)
	    {
		short[] values = new short[readInt(unit)];
		for (int j = 0; j < values.length; j++)
		{
		    values[j] = Helper.readShort(unit);
		}
		table[i] = values;
		continue;
	    }
	    Unit object = new Unit(kind);
	    if (kind == 91 || kind == 111)
	    {
		Engine.loadArrays(unit, object);
	    }
	    else
	    {
		Board.decodeStep(unit, object);
	    }
	    if (object.stateFlag == 18 && (Unit) object.slots[0] != null)
	    {
		table[i] = ((Unit) object.slots[0]).slots[0];
	    }
	    else
	    {
		table[i] = object;
	    }
	}
	// active becomes 6 only after every object is read, so a reader that sees 6 finds a complete
	// table.
	Board.closeStream(reader);
	unit.slots[1] = null;
	unit.active = 6;
    }

    /**
     * Sets up a drawing surface (kinds 204 and 121) from its bounds {x, y, width, height}: they
     * are kept as shorts in slots[0], which Engine.getShorts and the canvas read, and the clip
     * (cursor, mask, count, result) starts at them. intSlots[0], the count of black fade frames
     * the canvas still has to draw, starts at 0.
     */
    public static void loadTable(int[] data, Unit unit)
    {
	short[] bounds = new short[4];
	// Values are cut to short, so 70000 would become 4464. data must hold at least four values.
	for (int i = 0; i < 4; i++)
	{
	    bounds[i] = (short) data[i];
	}
	unit.slots[0] = bounds;
	unit.intSlots[0] = 0;
	Board.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], unit);
    }

    /**
     * Builds the image of a kind 160 unit (or, from the kept bytes of one, a kind 101) from its
     * assembled PNG bytes. When a palette is given (the bytes of a kind 111: its colours and the
     * CRC of the chunk's type and colours), it becomes the PLTE chunk after the 33-byte signature
     * and header. The image goes to slots[1], or stays null when the bytes do not decode; result
     * and active take its width and height.
     */
    public static void loadImage(byte[] data, byte[] palette, Unit unit)
    {
	// The chunk is written over the bytes from 33 on, not inserted, so data must already hold room
	// for it. 33 is the 8-byte PNG signature plus the 25-byte IHDR chunk: 4 bytes length, 4 type,
	// 13 data and 4 CRC.
	if (palette != null && palette.length > 0 && 33 + 12 + palette.length <= data.length)
	{
	    int pos = 33;
	    // The length field leaves out the 4-byte CRC that ends the palette bytes. 48 colour bytes
	    // plus the CRC give a length of 48.
	    int length = palette.length - 4;
	    // Big-endian, as PNG chunk lengths are.
	    data[pos++] = (byte) (length >>> 24);
	    data[pos++] = (byte) (length >>> 16);
	    data[pos++] = (byte) (length >>> 8);
	    data[pos++] = (byte) length;
	    // The ASCII bytes of the chunk type PLTE.
	    data[pos++] = 80;
	    data[pos++] = 76;
	    data[pos++] = 84;
	    data[pos++] = 69;
	    System.arraycopy(palette, 0, data, pos, palette.length);
	}
	Image image = null;
	try
	{
	    // createImage throws IllegalArgumentException for bytes that do not decode. The catch
	    // leaves image null.
	    image = Image.createImage(data, 0, data.length);
	}
	catch (Exception e)
	{
	}
	unit.slots[1] = image;
	// On failure, result and active keep whatever they held before.
	if (image != null)
	{
	    unit.result = (short) image.getWidth();
	    unit.active = (short) image.getHeight();
	}
    }

    /**
     * Reads one saved entry back, in the order Helper.writeNode wrote it. Kinds with no
     * fields of their own in the save (and the default layout) take what they can.
     */
    public static void parseNode(Unit source, Unit unit)
    {
	// The loop repeats only for kind 97, which is followed to the unit it wraps. Every other kind
	// returns after one pass.
	while (true)
	{
	    switch (unit.stateFlag)
	    {
	    case 37:
		// readByte is signed, so a saved 200 comes back as -56. Each field must be read in the
		// order it was written, or every later field shifts.
		unit.intSlots[0] = readByte(source);
		return;
	    case 39:
		unit.result = (short) readInt(source);
		// Reads as many bytes as the current length in intSlots[0], not a length from the save, so
		// slots[0] must already be that long.
		for (int i = 0; i < unit.intSlots[0]; i++)
		{
		    ((byte[]) unit.slots[0])[i] = readByte(source);
		}
		return;
	    case 87:
		unit.intSlots[1] = readByte(source);
		unit.intSlots[0] = readByte(source);
		return;
	    case 97:
		unit = (Unit) unit.slots[1];
		continue;
	    case 107:
		// The save order is 7, 5, 4, 1, 2, 6, 0, 3, matched read for read.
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
		// The count byte bounds the loop, so slots[0] must hold that many ints. A count above 127
		// reads negative and skips the loop.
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
		// The position starts equal to the block start.
		unit.intSlots[1] = unit.intSlots[0];
		return;
	    case 169:
		unit.intSlots[0] = readInt(source);
		unit.intSlots[1] = unit.intSlots[0];
		return;
	    case 167:
	    case 199:
	    {
		// Kind 199 has its int before its twelve values, kind 167 after its seven.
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
	// The first call only starts loading. The layer is resolved on a later call, once the sprite
	// is in slots[5].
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

    /**
     * Kinds 8 and 71 (the board views): the parent screen goes to slots[3] and the board (kind 50)
     * to slots[5]; the view starts with no selected cell.
     */
    public static void link(Unit parent, Unit board, Unit unit)
    {
	unit.slots[3] = parent;
	unit.slots[5] = board;
	// -1 means no cell is selected.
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
	// The old parent is left before the new one is joined, so a child never sits under two
	// parents. Moving a child under its current parent puts it last.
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

    /** Raises the redraw flag of the game root when the node is on screen. */
    public static void invalidate(Unit unit)
    {
	if (Engine.isActive(unit))
	{
	    refresh();
	}
    }

    /**
     * Asks for a redraw because node changed: the nearest ancestor that is on screen (node itself
     * included) raises the game root's redraw flag.
     */
    public static void notifyAncestor(Unit node)
    {
	// Only one refresh is raised, by the nearest ancestor on screen. A node with no ancestor on
	// screen raises none.
	for (Unit cur = node; cur != null; cur = (Unit) cur.slots[1])
	{
	    if (Engine.isActive(cur))
	    {
		refresh();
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
	// true shows child 1 and hides children 2 and on; false hides all of them.
	layoutChildren(row, flag ? 1 : 0, unit);
    }

    /**
     * Shows the first count marks of a row (children 1 and on; child 0 is the row's label) and
     * hides the rest, then redraws the row.
     */
    public static void layoutChildren(Unit row, int count, Unit unit)
    {
	int children = Helper.countChildren(row);
	// Starts at 1, so the label, child 0, is never hidden. A count of 2 on a row of 5 children
	// shows 1 and 2 and hides 3 and 4.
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
	// Units with no slots, or an empty slot array, start with no items. Kinds 137 and 10 read
	// their own slot instead.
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
	// Any other content falls back to the node's visual children.
	if (index < 0 || index >= Helper.countChildren(list))
	{
	    return null;
	}
	return Board.getNodeAt(index, list);
    }

    /**
     * Child index of a two-variant source: variant 0 reads the unit array in slots[0], variant 1
     * the one in slots[1]; a source without such arrays gives its index-th item.
     */
    public static Unit getChild(int index, int variant, Unit source)
    {
	// variant must be a valid slot index; it is not range-checked.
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
	// A full array drops the entry without a sign. The count comes from Helper.getCount and is
	// stored back in intSlots[0].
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
    public static int getPhase(Unit piece)
    {
	return piece.intSlots[4];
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

    /** Marks key on a piece: it takes the first of the three marks still unmarked (4). */
    public static void markSlot(int key, Unit piece)
    {
	int[] marks = (int[]) piece.slots[0];
	for (int i = 0; i < marks.length; i++)
	{
	    // 4 is the unmarked value, the same as classifyCode's "none". With no 4 left, the key is
	    // dropped.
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
	// Count 1 reads table[0]; 0, or a count past the table, gives 0.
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
	// Kind 97 chains are followed before the switch, so a wrapper never answers for itself.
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

    /** Kind code of the session: the resource of the screen for its mode (intSlots[0]), mode + 1. */
    public static int getKindCode(Unit session)
    {
	return session.intSlots[0] + 1;
    }

    /**
     * Handle of the session's text bundle: the first int of its pair (kind 199 in slots[1]), -1
     * until one is chosen and again after Engine.clearState.
     */
    public static int getHandle(Unit session)
    {
	return ((Unit) session.slots[1]).intSlots[0];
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
    public static Unit currentGroup(Unit state)
    {
	return Board.currentState((Unit) state.slots[10]);
    }

    /** Selected entry of the game state (cursor). */
    public static int getSelection(Unit state)
    {
	return state.cursor;
    }

    /** Player name of the game state (slots[6]); an empty text when none is set. */
    public static ByteText getName(Unit state)
    {
	Object name = state.slots[6];
	if (name instanceof ByteText)
	{
	    return (ByteText) name;
	}
	// A new empty text on each call; it is not stored in slots[6].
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

    /** The statistics counter under the game root (slots[9].slots[17], kind 55). */
    public static Unit getStats(Unit root)
    {
	return (Unit) ((Unit) root.slots[9]).slots[17];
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

    /**
     * Whether entry slot of a record store (kind 86) is filled: its buffer's flag (result), which a
     * save writes before the bytes and a start reads back, as Helper.step tests entry 3.
     */
    public static boolean isSlotFilled(int slot, Unit owner)
    {
	// getItem gives null for a slot out of range, so slot must be a valid index.
	return getItem(slot, owner).result != 0;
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
	// Rows are in intSlots[0] and columns in intSlots[3], as markCellEdge reads them. The bounds
	// check comes first, so Helper.lookupIndex only sees cells on the board.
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
	// An empty pattern matches at 0; a pattern longer than the text gives -1.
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

    /**
     * Glyph index of a byte in a font (kind 91) by its code-to-glyph table in slots[3], which
     * Board.decodeStep builds (kind 51): [0] the first code, [1] the count of codes, [2 + code -
     * first] the glyph or -1. 255 when the font has no glyph for the byte.
     */
    public static int mapByte(byte c, Unit font)
    {
	short[] lookup = (short[]) font.slots[3];
	// & 255 makes bytes 128 to 255 count as codes 128 to 255 instead of negative. With first code
	// 32, byte 65 reads lookup[2 + 33].
	int index = (c & 255) - lookup[0];
	// Negative entries mark codes inside the range that have no glyph.
	if (index < 0 || index >= lookup[1] || lookup[2 + index] < 0)
	{
	    return 255;
	}
	return lookup[2 + index];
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
	// Previous 65 and next 86 give key 65 << 8 | 86 = 16726.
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
	// A first map byte above 3 marks a font with kerning pairs. The pair table used is the map's
	// slots[1], which kerningIndex takes as its font argument.
	boolean kerned = map.slots[0] != null && ((byte[]) map.slots[0])[0] > 3;
	int end = start + length;
	int width = 0;
	byte previous = 0;
	for (int pos = start; pos < end; pos++)
	{
	    byte c = text.bytes[pos];
	    boolean lastChar = pos == end - 1;
	    width += Engine.lookupWidth(metrics, c, first && pos == start, lastChar, last, map);
	    // Pairs are looked up from the second byte of the run on, so its first byte is never
	    // kerned against text before start.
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
	    // Kind 82 reuses its scratch buffer, which must hold at least 4 bytes; other readers get a
	    // new array.
	    four = (byte[]) source.slots[0];
	}
	else
	{
	    four = new byte[4];
	}
	readRaw(four, 4, source);
	// & 255 stops sign extension: without it, a leading byte 0x80 would fill the top bits. Bytes
	// FF FF FF FE give -2.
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
		// Past the end the position stays put, so later reads keep returning 0 instead of moving
		// beyond the data.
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
		// A null stream reads as all zeros.
		while (in != null && got < length)
		{
		    // InputStream.read may return fewer bytes than asked. The loop repeats until length is
		    // reached or the stream ends with -1.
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
	    // Fills dst from offset 0.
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
	// A record without a buffer takes no data. Unlike appendByte, write does not allocate one.
	if (buffer == null)
	{
	    return;
	}
	int pos = target.intSlots[1];
	if (pos + length > buffer.length)
	{
	    // Grows to 1.5 times the needed end: position 100 and length 20 make a 180-byte buffer.
	    byte[] grown = new byte[(pos + length) * 3 / 2];
	    System.arraycopy(buffer, 0, grown, 0, buffer.length);
	    buffer = grown;
	    target.slots[0] = grown;
	    target.intSlots[0] = grown.length;
	}
	System.arraycopy(data, 0, buffer, pos, length);
	pos += length;
	target.intSlots[1] = pos;
	// Writing behind the current end, as when the checksum at 0 is rewritten, leaves the end where
	// it was.
	if (pos > target.intSlots[2])
	{
	    target.intSlots[2] = pos;
	    target.intSlots[3] = pos;
	}
    }

    /**
     * Reads a reference to an object of a loaded resource. The index comes as a varint, -1 meaning
     * none. A shared reference (shared true) has, after the index, a byte naming the resource that
     * owns the object: 0 for the one being read, n for its dependency n - 1 (slots[2] of a kind 162
     * resource). The object is taken from that resource's object table with Board.readSlot and
     * returned as it is: type names what the reader expects, not a unit kind (21 an image, kind
     * 160; 37 a sheet, 157; 112 a font, 91; 35 a text; 52 a short array; 67, a list item, an
     * interface type that no kind reaches in Engine.mappingTable), so the readers cast or test it.
     */
    public static Object readValue(byte type, boolean shared, Unit source)
    {
	// The index and the owner byte are both read before any null check, so the stream stays in
	// step even when null is returned.
	short index = Engine.readVarint(source);
	Unit owner = resourceOf(source);
	if (shared)
	{
	    int dependency = readByte(source) & 255;
	    // 0 keeps the resource being read, and n names dependencies[n - 1], so 1 is the first
	    // dependency. A number past the list gives null.
	    if (dependency > 0 && owner != null)
	    {
		Unit[] dependencies = (Unit[]) owner.slots[2];
		owner = dependencies != null && dependency <= dependencies.length ? dependencies[dependency - 1] : null;
	    }
	}
	// A negative index (-1 for none), no owner, or an owner whose table is not loaded yet gives
	// null.
	if (index < 0 || owner == null || (Object[]) owner.slots[3] == null)
	{
	    return null;
	}
	return Board.readSlot(index, owner);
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
	// A kind 162 without a table still comes back at the end, and readValue then turns it into
	// null.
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
	// Widened to long so that -2147483648 can be negated; as an int, its negation is still
	// negative. Example: -45 in a 16-byte buffer writes '-', '4', '5' into positions 13 to 15 and
	// returns 13.
	long rest = value;
	boolean negative = rest < 0;
	if (negative)
	{
	    rest = -rest;
	}
	int pos = buffer.length;
	// The do-while writes at least one digit, so 0 gives "0". The buffer needs at least 11 bytes
	// for the longest value, -2147483648.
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
	// 32 is the space byte. Each trailing space is overwritten with 0, so the terminator moves
	// left.
	while (length > 0 && text.bytes[length - 1] == 32)
	{
	    text.bytes[--length] = 0;
	}
    }

    // ---- refreshing ----

    // Raises the game root's redraw flag, as setPosition and setSize do for a node that is shown.
    private static void markChanged(Unit node)
    {
	// A null node still raises the flag.
	if (node == null || Engine.isActive(node))
	{
	    refresh();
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
	// An empty list ends with selection -1: a count of 0 sets intSlots[2] to -1 and copies it to
	// the last chosen index in intSlots[3].
	if (list.intSlots[2] >= list.intSlots[1])
	{
	    list.intSlots[2] = list.intSlots[1] - 1;
	    list.intSlots[3] = list.intSlots[2];
	}
	Engine.updateScrollArrows(list);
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
    public static void refreshLayerScreen(Unit screen)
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
     * amount the selected item lies outside it, then the scroll arrows are updated. A pane (kind
     * 131) has no selection: only its arrows are updated.
     */
    public static void updateScrollers(Unit list)
    {
	Unit view = (Unit) list.slots[7];
	// -1 makes the range test below fail for a pane.
	int selection = list.stateFlag == 131 ? -1 : list.intSlots[2];
	if (view != null && selection >= 0 && selection < list.intSlots[1])
	{
	    Unit item = ((Unit[]) list.slots[4])[selection];
	    if (item != null)
	    {
		short[] offsets = new short[2];
		Helper.computeSlideOffsets(offsets, item, false, view);
		// Nothing is marked changed when the item already lies inside the view.
		if (offsets[0] != 0 || offsets[1] != 0)
		{
		    // The offsets are added as Helper.computeSlideOffsets gave them, and each sum is cut
		    // to short.
		    view.limit = (short) (view.limit + offsets[0]);
		    view.shortSlots[0] = (short) (view.shortSlots[0] + offsets[1]);
		    markChanged(view);
		}
	    }
	}
	Engine.updateScrollArrows(list);
    }

    /** A scroll box (slots[1] the content) follows its content: the selection is kept in view. */
    public static void syncScroll(Unit box)
    {
	Unit content = (Unit) box.slots[1];
	// At least 8 slots are needed because updateScrollers reads slots[7]; content without an item
	// array is not scrolled.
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
	    // Every entry holding media is cleared, not only the first, and its use stamp goes back to
	    // 0.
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
    public static void releaseScreen(Unit screen)
    {
	Board.dispose(screen);
	// currentId is read after dispose, so it reports the screen now on top.
	Engine.setCurrentIndex(currentId());
    }

    /**
     * Removes one unit from another: from a unit array (slots[0]) its entry is cleared, from a
     * Vector (slots[0]) it is removed, and from a display container (slots[3]) it is detached.
     * Callers name the pair in either order, so the holder is the one that holds the other.
     */
    public static void removeChild(Unit first, Unit second)
    {
	// Tried first with first as the item and second as the holder, then the other way round, so
	// callers may name the pair in either order.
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
		// Only the first matching entry is cleared.
		if (entries[i] == item)
		{
		    entries[i] = null;
		    return true;
		}
	    }
	}
	// Vector.removeElement takes out the first occurrence and reports whether there was one.
	if (held instanceof Vector && ((Vector) held).removeElement(item))
	{
	    return true;
	}
	// A holder needs more than 3 slots to count as a display container.
	if (holder.slots.length > 3 && Board.getParent(item) == holder)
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
     * Sets the two soft keys of a screen (a text label and the event code each one sends) and
     * redraws. Screens built with their own pair (kinds 3 and 171) keep them in intSlots[8], [9]
     * (left) and intSlots[5], [6] (right), where they restore them from.
     */
    public static void setSoftKeys(int leftLabel, int leftCode, int rightLabel, int rightCode, Unit screen)
    {
	// Only these kinds, with at least ten int slots, store the keys; every screen is redrawn
	// either way.
	if ((screen.stateFlag == 3 || screen.stateFlag == 171) && screen.intSlots.length > 9)
	{
	    screen.intSlots[8] = leftLabel;
	    screen.intSlots[9] = leftCode;
	    screen.intSlots[5] = rightLabel;
	    screen.intSlots[6] = rightCode;
	}
	refresh();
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
	// An unchanged tile causes no redraw.
	if (node.intSlots[0] != tile)
	{
	    node.intSlots[0] = tile;
	    markChanged(node);
	}
    }

    /** Sets the frame a button shows (its phase) and redraws it when it changed. */
    public static void setFrame(short frame, Unit button)
    {
	// An unchanged frame causes no redraw.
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
	Engine.setPositionAndSize(rect[0], rect[1], rect[2], rect[3], node);
    }

    /**
     * Sets the colour of a coloured node: the three components go into its colour triple
     * (slots[2], as kind 83 keeps it), and the node is redrawn.
     */
    public static void writeTriple(short[] rgb, Unit node)
    {
	short[] colour = (short[]) node.slots[2];
	// A node without a triple gets one. The components are copied in, so later changes to rgb do
	// not reach the node.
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
	    // Offsets 4 and 5 count only while the payload is active.
	    if ((byte) payload.active != 0)
	    {
		x += values[4];
		y += values[5];
	    }
	    Engine.setPosition((short) x, (short) y, node);
	}
	else
	{
	    // cursor and mask are the node's x and y, as buildRect reads them. Undo saves the position
	    // into the offsets, not into the base in ints 0 and 1.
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
	// Three or more short slots mark a node that keeps its own flag.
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

    /**
     * Marks a node as being switched (bit 8 of intSlots[4], next to the 1, 2 and 4 flags the
     * constructors set) so the change that follows can tell it is a passing state.
     */
    public static void setFlagSlot4(boolean on, Unit node)
    {
	if (on)
	{
	    // Only the 8 bit changes; the 1, 2 and 4 bits keep their values.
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
	// A slots[4] item array wins over slots[0] when both exist. position must fit the array.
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

    /** Sets the caption of a table or toggle: its first label child gets the text. */
    public static void setLabelText(ByteText text, Unit owner)
    {
	Unit label = (Unit) owner.slots[3];
	if (label != null)
	{
	    Engine.assignText(new ByteText(text), label);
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
	// A node with 10 or fewer slots, or no box in slots[10], is its own box.
	Unit box = node.slots.length > 10 && (Unit) node.slots[10] != null ? (Unit) node.slots[10] : node;
	Engine.assignText(new ByteText(text), box);
	Helper.setVisibleRecursive(true, box);
	markChanged(box);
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
	// The position is matched as findIndex's code. A position matching no run falls back to the
	// first run.
	int run = findIndex(text, position);
	if (run < 0)
	{
	    run = 0;
	}
	// The run's byte indexes the style array, so it must be 0 to 127 and inside slots[4].
	return ((Unit[]) text.slots[4])[((byte[]) text.slots[2])[run]];
    }

    /**
     * Text entry id of a slot's category name: names start at entry 184, their alternative forms
     * at 193.
     */
    public static int textId(int slot, boolean alternate)
    {
	// Slot 4 gives 184 + 1 = 185. A slot of kind 4 gives 188, or 197 for the alternative form.
	return (alternate ? 193 : 184) + slotKind(slot);
    }

    /** Category of inventory slot slot, numbered as firstFilledSlotKind numbers them. */
    public static int slotKind(int slot)
    {
	// Slot 1 is code 0; slot 0 and slots past 12 fall into kind 4.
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

    // ---- game state ----

    /**
     * Text for the current stage of a piece: the category name of the entry it stands for (text
     * entries from 184 on, as Engine.replaceKeyword numbers them).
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
	// Only the predecessors are read; the distances are not needed to trace the route.
	int source = paths.intSlots[0];
	int count = paths.intSlots[1];
	// A target equal to the source has an empty route, so route is left untouched.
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
	    // A negative predecessor means the target was never reached.
	    if (node < 0 || length >= count)
	    {
		return;
	    }
	    chain[length++] = node;
	    node = previous[node];
	}
	// Predecessors 4 to 2 to 0, with source 0 and target 4, write 2 then 4 from route[start]. A
	// route array too short keeps only the first part.
	for (int i = 0; i < length && start + i < route.length; i++)
	{
	    route[start + i] = chain[length - 1 - i];
	}
    }

    /** Moves a unit's state machine (intSlots[0]) on to state next. */
    public static void setState(int next, Unit unit)
    {
	unit.intSlots[0] = next;
    }

    /** Rewinds the counter of the node a key event reached (Helper.rewind knows each kind). */
    public static void resetCounter(int key, Unit node)
    {
	Helper.rewind(node);
	markChanged(node);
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
    public static void closeAndConfirm(Unit node)
    {
	close(node);
	Board.handleCode(39, node);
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
	// Cell 7 on a 5-wide model is column 2, row 1: left is 2 cell widths and top is one row. The
	// model must be at least one cell wide, since width divides.
	int left = index % width * cellWidth;
	int top = index / width * cellHeight;
	int x = view.cursor;
	int y = Engine.getY(view);
	// The view is moved by as little as keeps the whole cell visible.
	if (left + x < 0)
	{
	    // x is the view's offset, so -left brings the cell's left edge to 0. Each axis moves only
	    // as far as needed.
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
	    Helper.setLooping(true, sound);
	}
    }

    /**
     * Waits until the other thread holds no engine lock (Engine.lockDepths counts per thread), so a
     * player is looked at between that thread's updates. Gives up after about half a second.
     */
    public static void sync()
    {
	// Each thread waits on the other counter: the render thread waits on counter 0, every other
	// thread on counter 1. While renderThread is null, nothing counts in 1, so the wait ends at
	// once.
	int other = Thread.currentThread() == renderThread ? 0 : 1;
	// 50 tries of 10 ms give the half-second limit. The method then returns whether or not the
	// counter has reached 0.
	for (int tries = 0; tries < 50 && Engine.lockDepths[other] > 0; tries++)
	{
	    try
	    {
		Thread.sleep(10L);
	    }
	    catch (InterruptedException e)
	    {
		// An interrupt ends the wait at once.
		return;
	    }
	}
    }

    /** Part i (0 to 2) of a three-part record (kind 206: int[3] in slots[0], -1 while unset). */
    public static int valueAt(int i, Unit parts)
    {
	return ((int[]) parts.slots[0])[i];
    }

    /** Gives a rectangle (kind 83) the colour 0xRRGGBB, as its colour triple in slots[2]. */
    public static void setColor(int rgb, Unit node)
    {
	// 0x336699 gives components 51, 102 and 153.
	writeTriple(Helper.makeShortVec3(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255), node);
    }

    /**
     * Whether the sound bank (kind 32) is held: no player may start while the engine MIDlet is
     * halted (a pause event is queued) or suspended. The answer is kept in the bank's active flag,
     * so the call made when a pause is queued marks the bank held at once.
     */
    public static boolean updateHeld(Unit sounds)
    {
	clue game = Engine.secondaryClue;
	// Set again on every call, so the flag clears once neither condition holds. A null
	// secondaryClue counts as not held.
	sounds.active = (short) (game != null && (game.halted || game.suspended) ? 1 : 0);
	return sounds.active != 0;
    }

    /**
     * Tells a root (kind 47 or 231) that one of its nodes is released: the node goes once into the
     * root's update queue (kind 144, a Vector in slots[0] of slots[6]) and the root is redrawn.
     */
    public static void signal(Unit owner, Unit node)
    {
	if (owner == null)
	{
	    return;
	}
	Vector queue = (Vector) ((Unit) owner.slots[6]).slots[0];
	// The contains check keeps the node in the queue once, however often it is signalled.
	if (!queue.contains(node))
	{
	    queue.addElement(node);
	}
	// Sets the owner's own redraw flag, not the game root's.
	owner.shortSlots[1] = 1;
    }

    /** Whether a group entry is open to the player: it is there and its state is not 0 (locked). */
    public static boolean isOpen(Unit group)
    {
	return group != null && Engine.getIndexValue(group) != 0;
    }

    /**
     * Adds value to an int list (kind 150: int[] in slots[0], last used index in intSlots[0]) unless
     * it is already there.
     */
    public static void addUniqueValue(int value, Unit list)
    {
	if (list == null)
	{
	    return;
	}
	int[] values = (int[]) list.slots[0];
	// intSlots[0] is the last used index, so it is scanned too (<=); the scan also stops at the
	// array's end. Last index 2 checks values 0 to 2.
	for (int i = 0; i <= list.intSlots[0] && i < values.length; i++)
	{
	    if (values[i] == value)
	    {
		return;
	    }
	}
	Engine.appendValue(value, list);
    }
}
