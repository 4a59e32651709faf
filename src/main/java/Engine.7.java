import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class Engine
{
	public static Object lock;

	public static Unit boardNode;
	public static clue secondaryClue;
	public static clue clueCache;
	public static GameCanvas2 state;

	public static int[] scratch;
	public static int[] buffer2;

	public static void applyBorderFlags(boolean flag, Unit node)
	{
		boolean active = flag && (node.active != 0);
		refreshNode((Unit)node.slots[12]);
		NodeHelper.setVisibleRecursive(active, (Unit)node.slots[12]);

		// The second border is hidden when active equals the difference of the two counts.
		active = flag && (node.active != (short)(((Unit)node.slots[10]).count - ((Unit)node.slots[2]).count));
		refreshNode((Unit)node.slots[13]);
		NodeHelper.setVisibleRecursive(active, (Unit)node.slots[13]);
	}

	/**
	 * Follows nodes of type 97 through slot 1 and returns the integer value
	 * held by the first node of another type.
	 */
	public static int resolveSlot(Unit node)
	{
		// A chain of type-97 nodes that loops back on itself never ends this loop.
		while(node.stateFlag != 211)
		{
			switch(node.stateFlag)
			{
				case 87:
					return node.intSlots[0];

				case 97:
					node = (Unit)node.slots[1];
					break;

				case 206:
					return ((int[])node.slots[0])[0];

				case 150:
					return node.intSlots[1];

				default:
					return node.intSlots[8];
			}
		}

		return node.intSlots[1];
	}

	public static void copyStyleFlags(Unit src, Unit dst)
	{
		NodeOps.copyHeader(src, dst);
		dst.slots[2] = (Unit)NodeKit.readValue((byte)21, true, src);

		byte b = NodeKit.readByte(src);

		// Bits 0 to 3 of the flag byte each become a 0/1 field. For example, b = 5 sets limit and
		// priority to 1.
		dst.limit = (short)(((b & 1) != 0) ? 1 : 0);
		dst.shortSlots[0] = (short)(((b & 2) != 0) ? 1 : 0);
		dst.priority = (short)(((b & 4) != 0) ? 1 : 0);
		dst.phase = (short)(((b & 8) != 0) ? 1 : 0);
	}

	public static short getX(Unit node)
	{
		return node.count;
	}

	public static short getY(Unit node)
	{
		return node.mask;
	}

	private static void attachToParent(Unit node)
	{
		NodeKit.prepareNode(node);

		if (getItemIndex((Unit)((Unit)getGameRoot().slots[9]).slots[11]) != -1)
		{
			NodeOps.handleAction(getItemIndex((Unit)((Unit)getGameRoot().slots[9]).slots[11]), node);
			return;
		}

		NodeKit.attachDefault(node);
	}

	public static ByteText cloneWith(byte[] bytes, ByteText src)
	{
		ByteText result = new ByteText(src.bytes);
		appendBytes(bytes, result);
		return result;
	}

	public static boolean hasKeyword(ByteText text, int type)
	{
		ByteText pattern = new ByteText(NodeHelper.byteToBuffer((byte)-76));
		int pos = NodeKit.indexOfBytes(pattern, text);

		if (pos != -1)
		{
			NodeOps.insertBytes(pos, NodeHelper.loadEntry(184 + type), NodeHelper.stringLength(pattern.bytes), text);
		}
		else
		{
			// The pattern object is reused for the second marker, so only one marker is replaced,
			// with the first one taking priority.
			NodeKit.copyInto(NodeHelper.byteToBuffer((byte)-70), pattern);

			pos = NodeKit.indexOfBytes(pattern, text);

			if (pos != -1)
			{
				NodeOps.insertBytes(pos, NodeHelper.loadEntry(193 + type), NodeHelper.stringLength(pattern.bytes), text);
			}
		}

		return pos != -1;
	}

	public static void setBounds2(short x, short y, short width, short height, Unit node)
	{
		// The root flag is checked both before and after the change, so it is raised whether the
		// node counts as active with its old or its new geometry.
		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}

		node.cursor = x;
		node.mask = y;
		node.count = width;
		node.result = height;

		updateVisibility(node);

		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static int getOffset(int index)
	{
		switch(index)
		{
			case 0:
				return 0;
			case 1:
				return 8;
			case 2:
				return 16;
			case 3:
				return 26;
			case 4:
				return 38;
			default:
				return -1;
		}
	}

	public static void setParent(Unit parent, Unit node)
	{
		if ((Unit)node.slots[3] != parent)
		{
			node.slots[3] = parent;

			// With a null parent the link is cleared, but the block is not re-encoded and the
			// mirror in slot 4 keeps its old value.
			if (parent == null)
			{
				return;
			}

			NodeHelper.encodeBlock(node);

			if (isActive(node))
			{
				getGameRoot().shortSlots[1] = 1;
			}

			if ((Unit[])node.slots[4] == null)
			{
				return;
			}

			((Unit[])node.slots[4])[0] = (Unit)node.slots[3];
		}
	}

	public static void setVisibleFlag(boolean visible, Unit node)
	{
		if (node.stateFlag == 142)
		{
			node.shortSlots[2] = (short) (visible ? 1 : 0);
		}
		else if ((Unit)node.slots[0] != null && ((Unit)node.slots[0]).shortSlots[1] != 0)
		{
			NodeOps.setActive(visible, (Unit)node.slots[0]);
		}
	}

	public static short readVarint(Unit node)
	{
		byte b = NodeKit.readByte(node);
		// Each byte carries seven value bits above a continuation flag in bit 0. The first byte is
		// shifted arithmetically, so a negative byte sign-extends the result until a later byte
		// overwrites those upper bits.
		int result = b >> 1;

		if ((b & 1) != 0)
		{
			b = NodeKit.readByte(node);
			// Bits 1 to 7 of the second byte land at bits 7 to 13. For the bytes 0x03 and 0x04: 3
			// >> 1 = 1, then (4 << 6) & ~0x7F = 256, giving 257.
			result = ((b << 6) & ~0x7F) | (result & 0x7F);

			if ((b & 1) != 0)
			{
				b = NodeKit.readByte(node);
				// The third byte lands at bit 14 and up, and the cast to short on return keeps
				// only its lowest two bits.
				result = ((b << 13) & ~0x3FFF) | (result & 0x3FFF);
			}
		}

		return (short)result;
	}

	public static void setEnabled(boolean enabled, Unit node)
	{
		Unit current = node;

		while (current.stateFlag != 138)
		{
			if (current.stateFlag == 203)
			{
				if (current.active != (enabled ? 1 : 0))
				{
					current.active = (short) (enabled ? 1 : 0);

					if (!enabled)
					{
						playPause(current);
					}
				}
				return;
			}

			current = (Unit)current.slots[0];
		}

		setActive(enabled, (Unit)current.slots[0]);
		NodeHelper.setVisibleRecursive(enabled, (Unit)current.slots[0]);
	}

	public static boolean containsNode(Unit unit, Unit sprite)
	{
		for(Unit sprite1 = unit; sprite1 != null; sprite1 = NodeOps.getTarget(sprite1))
		{
			if (sprite1 == sprite)
			{
				return true;
			}
		}

		return false;
	}

	public static void unlinkNode(Unit unit, Unit src)
	{
		Unit unit1 = (Unit)unit.slots[0];

		// The predecessor must be found while unit is still linked. Slot 3 of src is the list head
		// and slot 2 is the tail, with slot 0 linking each node to the next.
		Unit unit2 = NodeOps.findPrevious(unit, src);

		// When the tail is removed, its predecessor becomes the new tail, or null if the list is
		// now empty.
		if(unit1 == null)
		{
			src.slots[2] = unit2;
		}

		if(unit2 != null)
		{
			unit2.slots[0] = unit1;
		}
		else
		{
			src.slots[3] = unit1;
		}

		unit.slots[0] = null;

		if(isActive(unit))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static int offsetBy(int value, boolean flag)
	{
		if (flag)
		{
			return value + 34;
		}

		return value + 26;
	}

	public static int computeJulianDay(Unit unit)
	{
		int i = ((int[])unit.slots[0])[1];
		int j = ((int[])unit.slots[0])[0];

		// January and February count as months 13 and 14 of the previous year, so leap days fall
		// at the end of the shifted year.
		if (i < 3)
		{
			i += 12;
			j--;
		}

		// The term (153 * i - 457) / 5 counts the days before month i from March on. For i = 3 it
		// gives 0, and for i = 4 it gives (612 - 457) / 5 = 31. Index 0 holds the year, 1 the
		// month and 2 the day.
		return ((int[])unit.slots[0])[2] + (153 * i - 457) / 5 + 365 * j + j / 4 + 1721116;
	}

	public static void updateSelection(boolean flag, Unit unit)
	{
		if(flag == true)
		{
			int x = NodeOps.readShort((Unit)unit.slots[3]);

			unit.intSlots[1] = ((x > ((Unit)unit.slots[4]).count) ? 2 : 1);
		}
		else
		{
			unit.intSlots[1] = 0;
		}

		NodeHelper.setVisibleRecursive(unit.intSlots[1] != 0, (Unit)unit.slots[3]);
	}

	/*
	* Note that:
	* 0 == ASCII Char 'NUL', 13 == ASCII Char 'CR', 10 == ASCII Char 'LF', 
	* 32 == SPACE, 9 == ASCII Char 'HT', 29 == ASCII "Group Separator", 31 == ASCII "Unit Separator"
	* 0xAD (173) == Latin-1 Supplement, "Soft Hyphen"
	*/
	public static int charClass(byte c)
	{
		// The unsigned value is needed for the range tests below, because bytes from 128 up are
		// negative in Java. The 192..255 range is reached only through i.
		int i = c & 0xFF;

		if(c ==0)         return 14;   // NUL
		if(c ==32)        return 14;   // SPACE               - Invisible Whitespace Character
		if(c ==29)        return 14;   // GROUP SEPARATOR     - Invisible Whitespace Character

		if(c ==(byte)0xAD) return 14;  // Soft Hyphen
		if(c ==9)         return 14;   // Tab Character       - Invisible Whitespace Character
		if(c ==13)        return 30;   // CR (Return, ENTER)
		if(c ==10)        return 30;   // LF
		
		if(c ==13)        return 30;   // CR

		if(c ==31)        return 32;   // UNIT SEPARATOR
			
		if(i >47 && i <=57)   return 1156;  // Numeric Characters
		if(i >64 && i <=90)   return 644;   // Uppercase Latin Characters
		if(i >96 && i <=122)  return 644;   // Lowercase Latin Characters
		if(i >191 && i <=255) return 644;   // Upper range of ISO-8859-1
		return 2180; // Everything else
	}

	public static boolean isActive2(Unit unit)
	{
		if (unit.stateFlag != 226)
		{
			// The lock taken here is released by decrementCounter before returning. Both calls
			// must stay paired.
			NodeKit.acquireLock();

			boolean result = unit.cursor != 0;

			decrementCounter();
			return result;
		}

		return unit.result != 0 || unit.intSlots[1] == 0;
	}

	public static void clearChildren(int type, Unit unit)
	{
		while(unit.stateFlag != 56)
		{
			clearLinks(unit);
			unit = (Unit)unit.slots[1];
		}

		if((Unit)unit.slots[0] != null)
		{
			freeTree((Unit)unit.slots[0]);
			unit.slots[0] = null;
		}

		if(type != 172)
		{
			// The slot is refilled with a fresh sprite unless type is 172, in which case it stays
			// null.
			Unit sprite = NodeKit.getSprite(98307);
			unit.slots[0] = sprite;
		}
	}

	public static void setPosition(short x, short y, Unit node)
	{
		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}

		node.cursor = x;
		node.mask = y;

		updateVisibility(node);

		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static void setSize(short width, short height, Unit node)
	{
		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}

		node.count = width;
		node.result = height;

		updateVisibility(node);

		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static int lookupWidth(Unit map, byte c, boolean flag, boolean flag2, boolean flag3, Unit idrm)
	{
		short[] data = (short[])map.slots[1];

		int i = NodeKit.mapByte(NodeHelper.filterChar(c, flag2), idrm);

		// Index 255 marks a byte with no glyph, which has zero width.
		if (i == 255)
		{
			return 0;
		}

		// Each glyph has 8 shorts. For i = 3, the entries read are 26 or 30, plus 28 when flag is
		// false.
		int j = (flag2 && flag3) ? data[(i << 3) + 2] : data[(i << 3) + 6];

		if (!flag)
		{
			j += data[(i << 3) + 4];
		}

		return j;
	}

	private static void refreshItems(Unit unit)
	{
		int i = ((Unit)unit.slots[14]).intSlots[1];

		for (int j = 0; j < i; j++)
		{
			Unit sprite2 = NodeHelper.getChild(j, ((Unit)unit.slots[14]));

			boolean active = !isBlocked(sprite2);

			Unit sprite3 = NodeOps.getNodeAt(2, sprite2);

			applyFlags(sprite2, sprite3, active);
		}
	}

	public static void attachChild(Unit child, Unit parent)
	{
		parent.slots[2] = child;

		// The node is auto-sized from the child only while limit and shortSlots[0] are both zero.
		// markDirty sets both to 1, which turns this off.
		if((Unit)parent.slots[2] != null && parent.limit == 0 && parent.shortSlots[0] == 0)
		{
			setSize(((Unit)parent.slots[2]).result, ((Unit)parent.slots[2]).active, parent);
		}
	}

	public static void setMuted(boolean muted)
	{
		Unit node = (Unit)((Unit)getGameRoot().slots[9]).slots[9];
		node.active = (short) (muted ? 1 : 0);

		if (!muted)
		{
			playPause((Unit)node.slots[0]);
		}
	}

	public static boolean hasMatch(int type, Unit unit)
	{
		boolean result = (NodeHelper.isPlayable(unit) && NodeKit.isTerminal(unit)) &&
			(NodeHelper.isSelectable(type, (Unit)unit.slots[10]) || NodeHelper.isSelectable(type, (Unit)unit.slots[11]));

		return result;
	}

	public static Unit nextQueued(Unit unit)
	{
		// This is a ring buffer in which intSlots[0] is the count and intSlots[1] the read index.
		// There is no check for an empty queue, so the count can go negative.
		unit.intSlots[0]--;
		Unit result = ((Unit[])unit.slots[0])[unit.intSlots[1]];

		// The read index wraps at the array length. With a length of 4, index 3 advances to 0.
		unit.intSlots[1] = (unit.intSlots[1] + 1) % ((Unit[])unit.slots[0]).length;

		return result;
	}

	public static void adjustCounter(int type, int counter)
	{
		NodeHelper.applyFlag(type, counter + 1, (Unit)((Unit)((Unit)getGameRoot().slots[9]).slots[11]).slots[4]);
	}

	public static int pickValue(int id, int side, Unit node) {
		Unit entry = NodeOps.findById(id, (Unit)node.slots[10]);
		if(side == 1) {
		   return resolveSlot((Unit)entry.slots[1]);
		} else {
		   return resolveSlot((Unit)entry.slots[0]);
		}
	}
	
	private static void vibrateIfEnabled(int duration, Unit unit)
	{
		while(unit.stateFlag != 203)
		{
			unit = (Unit)unit.slots[0];
		}

		if(unit.active != 0)
		{
			Display display = Display.getDisplay((clue)boardNode.slots[5]);

			display.vibrate(duration);

			System.currentTimeMillis();
		}
	}

	public static boolean matchSuffix(ByteText suffix, int code)
	{
		ByteText pattern;

		int pos;

		// Code 7 maps to choice 28, and any other code maps to code + 22. The matched "label: "
		// prefix is replaced by an empty text.
		code = (code == 7) ? 28 : (code + 22);

		pattern = new ByteText(NodeOps.readChoice(code));

		appendBytes(stringToContext(": ").bytes, pattern);

		pos = NodeKit.indexOfBytes(pattern, suffix);

		if (pos != -1)
		{
			NodeOps.insertBytes(pos, new ByteText(stringToContext("")), NodeHelper.stringLength(pattern.bytes), suffix);
		}

		return pos != -1;
	}

	public static int getIndexValue(Unit unit)
	{
		switch(unit.stateFlag)
		{
			case 112:
			{
				return unit.intSlots[1];
			}

			case 125:
			{
				return ((int[])unit.slots[0])[unit.intSlots[0]];
			}
			default:
			{
				return unit.intSlots[0];
			}
		}
	}

	public static void incrementCounter(int type, Unit unit)
	{
		if (type == 5)
		{
			((int[])unit.slots[4])[5]++;
		}
		else if (type == 6)
		{
			((int[])unit.slots[4])[6]++;
		}
		else if (type == 7)
		{
			((int[])unit.slots[4])[7]++;
		}
	}
	
	// CRC-32 over length bytes starting at index 4.
	public static long crc32(byte bytes[], int offset, int length)
	{
	  long crcTab[] = new long[256];
	  long entry;
	  // The 256-entry table for the reflected polynomial 0xEDB88320 is rebuilt on every call.
	  for(int n = 0; n < 256; n++)
	   {
	       entry = n;
	       for(int bit = 0; bit < 8; bit++)
	       {
	           if((entry & 1) == 0)
	           {
	               entry >>= 1;
	           } else
	           {
	               entry = 0xEDB88320L ^ entry >> 1;
	           }
	       }
	       crcTab[n] = entry;
	   }
	   
	   long crc = 0xFFFFFFFFL;
	   for(int pos = 4; pos < length + 4; pos++)
	   {
	       // The & 255 masks off the sign extension of bytes above 127 before the table index is
	       // formed. Starting from 0xFFFFFFFF and shifting right keeps crc within 32 bits.
	       crc = ((long)crcTab[(int)(crc ^ (long)bytes[pos]) & 255] ^ crc >> 8);
	   }
	   
	   crc ^= 0xFFFFFFFFL;
	   return crc;
	}		

	public static boolean isFlagged2(Unit unit)
	{
		while(unit.stateFlag != 178)
		{
			if(unit.stateFlag == 203)
			{
				return unit.active != 0;
			}

			unit = (Unit)unit.slots[0];
		}

		return unit.intSlots[4] != 0;
	}

	public static byte[] readWriteRecord(ByteText name, byte[] data, int length, boolean write)
	{
		RecordStore store = null;

		String s = readString(name, 0, NodeHelper.stringLength(name.bytes));

		// Reset the record store if the data must be overwritten.
		if (write)
		{
			try
			{
				RecordStore.deleteRecordStore(s);
			}
			catch(Exception exception)
			{
			}
		}

		try
		{
			// Open new or existing record store.
			store = RecordStore.openRecordStore(s, write);

			// Write a new record to the end of the store.
			if (write)
			{
				// Write the whole array when no length has been specified.
				if (length == -1)
				{
					length = data.length;
				}

				store.addRecord(data, 0, length);
			}
			// Read the most recent record from the store.
			else
			{
				// Writing deletes the store first, so it holds just the record added last, and
				// getNextRecordID() - 1 is that record's id.
				int recordID = store.getNextRecordID() - 1;

				data = store.getRecord(recordID);
			}
		}
		catch (Exception exception)
		{
			// A failed read returns the caller's data array unchanged, while a failed write
			// returns null.
			if (write)
			{
				data = null;
			}
		}

		try
		{
			// Release potentially acquired resources.
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception exception)
		{
		}

		return data;
	}

	public static void initSlot(Unit unit)
	{
		Unit sprite = NodeKit.getSprite(unit.intSlots[1]);
		unit.slots[5] = sprite;

		unit.slots[6] = (Unit)((Unit)unit.slots[5]).slots[0];
	}

	public static short sumWidths(Unit unit)
	{
		Unit next = (Unit)unit.slots[1];

		// Each following node's limit is subtracted as overlap. For cursors 10 and 6 with a next
		// limit of 2, the sum is 10 + 6 - 2 = 14.
		return (next == null) ? unit.cursor : (short)(unit.cursor + sumWidths(next) - next.limit);
	}

	public static void resetSlots(Unit sprite)
	{
		NodeHelper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[0]);
		NodeHelper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[1]);
		NodeHelper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[2]);
		NodeHelper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[3]);
	}

	public static void alignTo(Unit source, int verticalAlign, int horizontalAlign)
	{
		Unit target = NodeOps.getTarget(source);

		short x = 0;
		short y = 0;

		short srcWidth = source.count;
		short srcHeight = source.result;

		short dstWidth = target.count;
		short dstHeight = target.result;

		// Vertical: 0 is top, 2 is centre and 1 is bottom. Horizontal: 3 is left, 2 is centre and
		// 4 is right. Any other value leaves the offset at 0.
		switch(verticalAlign)
		{
			case 0:
			{
				y = 0;
				break;
			}

			case 2:
			{
				// Each half is truncated separately. A target of 11 and a source of 4 give 5 - 2 =
				// 3.
				y = (short)(dstHeight / 2 - srcHeight / 2);
				break;
			}

			case 1:
			{
				y = (short)(dstHeight - srcHeight);
				break;
			}
		}

		switch(horizontalAlign)
		{
			case 2:
			{
				x = (short)(dstWidth / 2 - srcWidth / 2);
				break;
			}

			case 3:
			{
				x = 0;
				break;
			}

			case 4:
			{
				x = (short)(dstWidth - srcWidth);
				break;
			}
		}

		setPosition(x, y, source);
	}

	public static int getLevel(Unit unit)
	{
		switch(unit.stateFlag)
		{
			case 211:
			{
				return unit.intSlots[0];
			}

			case 206:
			{
				return ((int[])unit.slots[0])[1];
			}

			default:
			{
				return unit.intSlots[0];
			}
		}
	}

	public static short getF(Unit node)
	{
		return node.result;
	}

	private static void updateVisibility(Unit unit)
	{
		if (unit.stateFlag != 89)
		{
			return;
		}

		if(unit.phase != 0 && unit.shortSlots[3] != unit.count)
		{
			NodeHelper.encodeBlock(unit);
		}
	}

	public static boolean isOption()
	{
		return pickValue(1, 0, (Unit)((Unit)getGameRoot().slots[9]).slots[11]) == 1;
	}

	public static int getNonNegativeIndex(Unit unit)
	{
		while(unit.stateFlag == 112)
		{
			unit = (Unit)unit.slots[3];
		}

		// Negative values are clamped to 0.
		return (unit.intSlots[1] < 0) ? 0 : unit.intSlots[1];
	}

	public static byte getByteTag(Unit unit)
	{
		while(unit.stateFlag != 91)
		{
			if(unit.stateFlag != 51)
			{
				// Only type-51 nodes are followed. Any other type apart from 91 yields 0.
				return 0;
			}

			unit = (Unit)unit.slots[4];
		}

		return ((byte[])unit.slots[0])[3];
	}

	public static boolean testFlag(int type, Unit unit)
	{
		if (unit.stateFlag == 34)
		{
			return NodeOps.runCommand(type, unit);
		}

		boolean active = NodeOps.runCommand(type, unit);
		return active;
	}

	public static int getItemIndex(Unit node)
	{
		Unit list = (Unit)node.slots[9];
		int index = NodeKit.findFirstCandidate(list);

		return (index == -1) ? -1 : NodeOps.operandSize(((Unit[])list.slots[0])[index]);
	}

	public static boolean isEmptyNode(Unit node)
	{
		return ((Unit)node.slots[0] == null) && (NodeHelper.hasPayload(node) || (Unit)node.slots[3] != null);
	}

	public static void markDirty(Unit unit)
	{
		unit.limit = 1;
		unit.shortSlots[0] = 1;
	}

	// Follow slot 10 until a node of type 137 is reached.
	public static Unit findNext(Unit node)
	{
		while(node.stateFlag != 137)
		{
			node =  (Unit)node.slots[10];
		}

		int value = resolveSlot(NodeOps.currentState(node));

		// A resolved value of 6 means there is no child to look up.
		return (value == 6) ? null : NodeHelper.findChildByType(value, node);
	}

	public static void clearRange(int index, int[] destination)
	{
		int fromIndex = 0;
		int toIndex   = 0;

		switch(index)
		{
			// These are the ranges [0,2), [2,5), [5,8), [8,11) and [11,12). An index outside 0..4
			// clears nothing.
			case 0: {fromIndex = 0;  toIndex = 2; break;}
			case 1: {fromIndex = 2;  toIndex = 5; break;}
			case 2: {fromIndex = 5;  toIndex = 8; break;}
			case 3: {fromIndex = 8;  toIndex = 11; break;}
			case 4: {fromIndex = 11; toIndex = 12; break;}
		}

		for(int i = fromIndex; i < toIndex; i++)
		{
			destination[i] = 0;
		}
	}
	
	public static void setNames(ByteText string, ByteText string2, Unit unit)
	{
		ByteText string1 = new ByteText(string);
		unit.slots[1] = string1;

		ByteText string3 = new ByteText(string2);
		unit.slots[0] = string3;

		unit.active = 0;
	}

	public static boolean matchBytes(byte[] bytes, int offset, int length, Unit unit)
	{
		byte[] haystack = ((ByteText)unit.slots[0]).bytes;

		// The haystack must hold at least length bytes, and bytes must hold at least offset +
		// length.
		for(int i = 0; i < length; i++)
		{
			// Note how the offset gets added to support searches that don't start at the beginning of the array.
			if(bytes[i + offset] != haystack[i])
			{
				return false;
			}
		}

		return true;
	}
}
