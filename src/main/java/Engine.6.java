import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Engine {

	public static clue clueCache;
	public static int[] buffer2;
	public static Object lock;
	public static Unit currentFrame;
	public static int[] scratch;
	public static GameCanvas2 state;
	public static Unit boardNode;
	public static clue secondaryClue;

	public static int keyToAction(int key) {
		int v = 0;
		if (key == -9996) {
			v = 1;
		} else if (key == -9997) {
			v = 2;
		} else if (key == -9998) {
			v = 3;
		} else if (key == -9999) {
			v = 4;
		} else if (key == 99999) {
			v = 9;
		} else if (key == 99999) {
			v = 10;
		} else if (key == 42) {
			v = 16;
		} else if (key == 35) {
			v = 15;
		} else if (key == -5) {
			v = 7;
		} else if (key == -6) {
			v = 13;
		} else if (key == -7) {
			v = 14;
		} else if (key == 99999) {
			v = 0;
		} else if (key == 99999) {
			v = 0;
		} else if (key == 99999) {
			v = 0;
		} else if (key == 99999) {
			v = 0;
		} else if (key == 99999) {
			v = 0;
		} else if (key == 99999) {
			v = 0;
		} else if (key >= 48 && key <= 57) {
			v = key - 48 + 17;
		} else {
			switch (key) {
			case 35:
				v = 15;
				break;
			case 8:
				v = 10;
				break;
			case 42:
				v = 16;
				break;
			case 0:
				v = 0;
				break;
			default:
				if (key >= 48 && key <= 57) {
					v = key - 48 + 17;
				} else {
					switch (key) {
					case 35:
						v = 15;
						break;
					case 8:
						v = 10;
						break;
					case 42:
						v = 16;
						break;
					default:
						break;
					}
				}
				// unmapped keys fall back to the canvas game action
				if (v == 0) {
					try {
						switch (((Canvas) state).getGameAction(key)) {
						case 1:
							v = 1;
							break;
						case 2:
							v = 3;
							break;
						case 5:
							v = 4;
							break;
						case 6:
							v = 2;
							break;
						case 8:
							v = 7;
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return v;
	}

	public static boolean isMatching(Unit e) {
		return Helper.hasRecordOfId(resolveSlot((Unit) e.slots[8]), e);
	}

	public static ByteText resolveTarget(Unit v) {
		if (v.stateFlag == 210) {
			ByteText result = Helper.lookupEntry(v.intSlots[1]);
			if (v.active != 0) {
				tallyItems(-1, v.intSlots[1]);
			}
			return result;
		}
		int idx;
		// Entry index into the table in slots[2]: a nonzero count gives 2, then level 0 gives 0,
		// level 1 gives 3 and any other level gives 1.
		if (getCount((Unit) v.slots[1]) == 0) {
			if (Dispatcher.getLevel((Unit) v.slots[1]) == 0) {
				idx = 0;
			} else if (Dispatcher.getLevel((Unit) v.slots[1]) == 1) {
				idx = 3;
				tallyItems(resolveSlot((Unit) v.slots[1]), ((int[]) ((Unit) v.slots[1]).slots[2])[3]);
			} else {
				idx = 1;
			}
		} else {
			idx = 2;
		}
		return Helper.lookupEntry(((int[]) ((Unit) v.slots[1]).slots[2])[idx]);
	}

	public static void updateHighlight(Unit widget) {
		if ((Unit) widget.slots[5] != null) {
			boolean hasPrev = false;
			if (widget.intSlots[1] > 0) {
				short[] bf;
				short[] offsets = bf = new short[2];
				Unit slide1 = (Unit) widget.slots[7];
				Helper.computeSlideOffsets(offsets, Helper.pickAvailable(widget), false, slide1);
				boolean zero1;
				if (bf[0] == 0) {
					zero1 = true;
				} else {
					zero1 = false;
				}
				boolean p1 = zero1;
				boolean zero2;
				if (bf[1] == 0) {
					zero2 = true;
				} else {
					zero2 = false;
				}
				boolean p2 = zero2;
				Unit slide2 = (Unit) widget.slots[7];
				Helper.computeSlideOffsets(bf, Dispatcher.findLastHit(widget), true, slide2);
				boolean zero3;
				if (bf[0] == 0) {
					zero3 = true;
				} else {
					zero3 = false;
				}
				boolean p3 = zero3;
				boolean zero4;
				if (bf[1] == 0) {
					zero4 = true;
				} else {
					zero4 = false;
				}
				boolean p4 = zero4;
				// slots[5] and slots[6] are shown together, and only when there is content
				// (intSlots[1] > 0) and some slide offset is nonzero.
				if ((p1 != false) && (p2 != false) && (p3 != false) && (p4 != false)) {
					hasPrev = false;
				} else {
					hasPrev = true;
				}
			}
			Helper.setVisibleRecursive(hasPrev, (Unit) widget.slots[5]);
			Helper.setVisibleRecursive(hasPrev, (Unit) widget.slots[6]);
		}
	}

	public static void forwardLink(Unit pair, Unit stateHolder) {
		Board.link(pair, (Unit) stateHolder.slots[1]);
	}

	public static ByteText readToken(Unit tok) {
		byte[] buf = ((ByteText) tok.slots[1]).bytes;
		int matchLen = Helper.stringLength(((ByteText) tok.slots[0]).bytes);
		int bufLen = Helper.stringLength(((ByteText) tok.slots[1]).bytes);
		int i = tok.intSlots[0] - 1;
		boolean freshMatch = true;
		// The delimiter is slots[0] and the source is slots[1], scanned from the cursor in
		// intSlots[0]. With active == 0, a run of delimiters at the cursor is skipped as a whole.
		// Otherwise only one is skipped, so "a,,b" gives "a", then an empty token, then "b".
		while (i < bufLen) {
			i++;
			if (!matchBytes(buf, i, matchLen, tok)) {
				continue;
			}
			if ((tok.intSlots[0] != i) || (freshMatch == false)) {
				break;
			}
			if (tok.active == 0) {
				freshMatch = true;
			} else {
				freshMatch = false;
			}
			tok.intSlots[0] += matchLen;
			i += matchLen - 1;
		}
		ByteText found = new ByteText((ByteText) tok.slots[1], tok.intSlots[0], i - tok.intSlots[0]);
		// The cursor is left on the delimiter that ended the token, or on the end of the buffer,
		// so the next call starts by skipping it.
		tok.intSlots[0] = i;
		return found;
	}

	public static void advanceState(Unit node) {
		// Nodes with stateFlag 124 are passed over by following slots[19]. Flags 61 and 104 only
		// assign actions, while 31, 33, 43 and 164 also render.
		for (;;) {
			short sf = node.stateFlag;
			if ((sf == 61) || (sf == 104)) {
				Helper.assignActions(node);
				return;
			}
			if (sf != 78) {
				if ((sf == 33) || (sf == 31) || (sf == 43) || (sf == 164)) {
					break;
				}
				if (sf != 124) {
					Dispatcher.flushChildren(node);
					return;
				}
				node = (Unit) node.slots[19];
			} else {
				Unit e;
				if ((e = (Unit) node.slots[2]).intSlots[5] != 6) {
					Helper.setVisibleRecursive(true, (Unit) e.slots[11]);
				}
				Board.setMode(1, (Unit) node.slots[2]);
				Dispatcher.flushChildren(node);
				Helper.applyCommand((Unit) node.slots[6]);
				if (!Helper.hasPendingSegment((Unit) ((Unit) getGameRoot().slots[9]).slots[11])) {
					Board.dispatchEvent(2, (Unit) node.slots[4]);
				}
				return;
			}
		}
		Helper.assignActions(node);
		Dispatcher.renderByKind(node);
	}

	public static void setFlag(boolean on, Unit dest) {
		if (on) {
			Dispatcher.appendByte((byte) 1, dest);
		} else {
			Dispatcher.appendByte((byte) 0, dest);
		}
	}

	public static void restorePosition(int saved, Unit target) {
		short sf = target.stateFlag;
		if (sf != 78) {
			if ((sf != 139) && (sf != 57)) {
				if (sf != 117) {
					target.intSlots[0] = saved;
					Board.emitBranch(target);
					return;
				}
				Board.setMode(1, (Unit) target.slots[2]);
				Helper.setChannelType(resolveSlot(Dispatcher.getLimit((Unit) ((Unit) getGameRoot().slots[9]).slots[11])), target);
				target.intSlots[0] = saved;
				Board.emitBranch(target);
				return;
			}
			target.intSlots[0] = saved;
			Board.emitBranch(target);
			return;
		}
		// Every path ends by restoring intSlots[0] and emitting the branch. Flag 78 first
		// dispatches slots[5], and 117 first resets the mode and channel type.
		Dispatcher.dispatchOpcode((Unit) target.slots[5]);
		target.intSlots[0] = saved;
		Board.emitBranch(target);
	}

	public static void appendNode(Unit src, short c1, short c2, short c3, short c4, short[] cfg, Unit limit) {
		((Unit[]) limit.slots[9])[limit.intSlots[3]] = new Unit(83);
		Dispatcher.insertChild(src, ((Unit[]) limit.slots[9])[limit.intSlots[3]]);
		setPosition(c1, c2, ((Unit[]) limit.slots[9])[limit.intSlots[3]]);
		setSize(c3, c4, ((Unit[]) limit.slots[9])[limit.intSlots[3]]);
		Dispatcher.writeTriple(cfg, ((Unit[]) limit.slots[9])[limit.intSlots[3]]);
		limit.intSlots[3] += 1;
	}

	public static void freeTree(Unit node) {
		Unit children = (Unit) ((Unit) getGameRoot().slots[9]).slots[7];
		// Every call drops one reference. The children listed by fillSlots are released
		// recursively whether or not this node reached zero, and fillSlots must report at most 15.
		node.intSlots[1] -= 1;
		int refcount = node.intSlots[1];
		int count = Board.operandSize(node);
		if (refcount == 0) {
			Unit sub;
			if ((sub = (Unit) node.slots[0]) != null) {
				if ((isSatisfiable(sub) != false) || (Helper.hasPayload(sub) != false)) {
					Board.releaseState(sub);
				}
				node.slots[0] = null;
			}
			node.intSlots[1] = 0;
		}
		int[] refs = new int[15];
		int size = Dispatcher.fillSlots(count, refs);
		for (int j = 0; j < size; j++) {
			freeTree(getByIndex(refs[j], children));
		}
	}

	private static byte byteAt(int row, int col, Unit s) {
		return ((byte[][]) s.slots[1])[row][col];
	}

	public static short pieceKind(Unit sprite) {
		int charIdx = sprite.stateFlag;
		if (charIdx != 179) {
			return 3;
		}
		return 2;
	}

	private static void insertShifted(Unit holder, Unit item, int position) {
		Helper.setVisibleRecursive(true, item);
		int n = holder.intSlots[1];
		holder.intSlots[1] += 1;
		short cellSize = item.result;
		// The count is raised first, then entries from position upward each move down one cell.
		// With cellSize 20 and insertion at 1, the old entries at 1 and 2 go to y 40 and 60 and
		// the new item goes to y 20.
		while (n > position) {
			Dispatcher.storeChild(n, ((Unit[]) holder.slots[4])[n - 1], holder);
			setPosition((short) 0, (short) (n * cellSize), ((Unit[]) holder.slots[4])[n]);
			n--;
		}
		Dispatcher.storeChild(position, item, holder);
		setPosition((short) 0, (short) (cellSize * position), item);
		updateHighlight(holder);
		Dispatcher.layoutChildren(holder);
	}

	public static void initNode2(Unit widget, Unit parent, Unit node) {
		node.slots[0] = widget;
		node.slots[8] = null;
		node.slots[10] = new Unit[12];
		node.slots[6] = null;
		node.slots[9] = null;
		node.slots[7] = new Unit[48];
		node.slots[3] = widget;
		node.slots[5] = parent;
		// intSlots[2] records the length of the slots[10] array.
		node.intSlots[2] = 12;
		node.active = 9999;
		node.result = 9999;
		node.shortSlots[0] = 9999;
		node.shortSlots[1] = 9999;
		for (int i = 0; i < 48; i += 1) {
			((Unit[]) node.slots[7])[i] = null;
		}
		for (int i = 0; i < 12; i += 1) {
			((Unit[]) node.slots[10])[i] = null;
		}
	}

	public static void reset(Unit target) {
		Helper.removeFromList(target);
		Dispatcher.refreshView(target);
	}

	private static byte cellByte(int row, int col, Unit s) {
		return ((byte[][]) s.slots[0])[row][col];
	}

	public static void traverseTree(Unit sub) {
		for (;;) {
			// Chains through slots[2] are followed in the loop instead of by recursion, so only
			// branching nodes deepen the stack.
			switch (sub.stateFlag) {
			case 230:
				traverseTree((Unit) sub.slots[3]);
				sub = (Unit) sub.slots[2];
				break;
			case 202:
			case 193:
			case 84:
				sub = (Unit) sub.slots[2];
				break;
			case 123:
				traverseTree((Unit) sub.slots[2]);
				traverseTree((Unit) sub.slots[10]);
				traverseTree((Unit) sub.slots[16]);
				refreshLayout(sub);
				return;
			default:
				Board.relink(sub, (Unit) sub.slots[1]);
				if (isActive(sub)) {
					getGameRoot().shortSlots[1] = 1;
				}
				return;
			}
		}
	}

	public static int mapIndex(int p) {
		int out = -1;
		switch (p) {
		case 0:
			out = 0;
			break;
		case 1:
			out = 1;
			break;
		case 2:
			out = 2;
			break;
		case 3:
			out = 3;
			break;
		}
		return out;
	}

	private static void applyMove(Unit engine) {
		int dir;
		Unit cell = Helper.getChild(dir = ((Unit) engine.slots[14]).intSlots[2], (Unit) engine.slots[14]);
		int base = -3;
		Unit overlay = (Unit) Board.readSlot(4, (Unit) ((Unit) engine.slots[5]).slots[0]);
		// Directions equal to intSlots[5], [6] or [7] place the overlay 15 higher up the offset
		// scale: base 12 against -3.
		if ((dir == engine.intSlots[6]) || (dir == engine.intSlots[7]) || (dir == engine.intSlots[5])) {
			base = 12;
		}
		setPosition(overlay.cursor, (short) (Helper.sumOffsets(cell) + base - 22), overlay);
		updateBounds(cell, overlay);
	}

	public static int toOffset(int target) {
		int off = 0;
		if (target == 0) {
			off = 2;
		} else if (target == 1) {
			off = 4;
		} else if (target == 2) {
			off = 6;
		}
		return off;
	}

	public static void setPriority(short pr, Unit u) {
		u.shortSlots[5] = pr;
	}

	public static void spawnChildren(int idx, int axis, Unit mgr) {
		int sizeOffset;
		// A flagged index always uses offset 3. Otherwise axis 4 selects 1, and a matching axis
		// selects 2.
		if (((boolean[]) mgr.slots[3])[idx] == false) {
			if (axis == 4) {
				sizeOffset = 1;
			} else if (idx == axis) {
				sizeOffset = 2;
			} else {
				sizeOffset = 3;
			}
		} else {
			sizeOffset = 3;
		}
		Unit ctx = (Unit) Board.readSlot(sizeOffset, (Unit) ((Unit) mgr.slots[1]).slots[0]);
		Unit parent = Helper.lookupChild(idx, mgr);
		int count;
		// Index 1 owns three children and every other index owns two.
		if (idx == 1) {
			count = 3;
		} else {
			count = 2;
		}
		for (int slot = 0; slot < count; slot++) {
			Unit child;
			(child = Board.getNodeAt(slot, parent)).slots[3] = ctx;
			Dispatcher.selectTile(child.intSlots[0], child);
		}
	}

	private static void storeChild(int position, Unit node, Unit manager) {
		((Unit[]) manager.slots[0])[position] = node;
	}

	public static Unit pickOther(int key, int choice, Unit collection) {
		Unit found;
		if (collection.intSlots[0] == 2) {
			if (key == resolveSlot(((Unit[]) collection.slots[0])[0])) {
				found = ((Unit[]) collection.slots[0])[1];
			} else {
				found = ((Unit[]) collection.slots[0])[0];
			}
		} else {
			// The last entry whose key matches wins. With no match, index stays -1 and entries 0
			// and 1 are the candidates. Choice 3 takes the lower remaining index.
			int index = -1;
			int i = 0;
			while (i < 3) {
				if (resolveSlot(((Unit[]) collection.slots[0])[i]) == key) {
					index = i;
				}
				i++;
			}
			int first = 0;
			int second = 1;
			if (index == 0) {
				first = 1;
				second = 2;
			} else if (index == 1) {
				first = 0;
				second = 2;
			}
			int target;
			if (choice == 3) {
				target = first;
			} else {
				target = second;
			}
			found = ((Unit[]) collection.slots[0])[target];
		}
		return found;
	}

	public static int readBytes(byte[] dst, int offset, int length, Unit src) {
		int remaining = length;
		int pos = offset + length;
		// Reads across numbered resource chunks. When the current one is used up, the next index
		// is opened and reading carries on. Read errors are swallowed and the position still
		// advances, so the return value is always length.
		do {
			int available = src.intSlots[4] - src.intSlots[2];
			if (available <= 0) {
				Board.closeStream(src);
				src.intSlots[0] += 1;
				openResource(src.intSlots[0], src);
				available = src.intSlots[4];
			}
			int toRead = available;
			if (remaining < available) {
				toRead = remaining;
			}
			int count = toRead;
			try {
				int got = 0;
				for (;;) {
					// Output starts at offset, because pos - remaining equals offset on the first
					// pass.
					got += ((InputStream) src.slots[2]).read(dst, pos - remaining + got, count - got);
					if (got == count) {
						break;
					}
					if (got < 0) {
						throw new IOException();
					}
				}
			} catch (Exception ex) {
			}
			src.intSlots[2] += count;
		} while ((remaining -= count) > 0);
		return length;
	}

	public static void refresh(int counter, Unit gate) {
		Helper.step(counter, gate);
	}

	public static void applyVolume(Unit node) {
		// Wrappers with stateFlag 93 are followed through slots[0] until the node that owns the
		// player is reached.
		while (node.stateFlag == 93) {
			node = (Unit) node.slots[0];
		}
		// The lock taken here is released by decrementCounter, which runs even if the player call
		// throws.
		Dispatcher.acquireLock();
		try {
			if ((Unit) node.slots[0] != null) {
				VolumeControl vc;
				if ((vc = (VolumeControl) ((Player) ((Unit) node.slots[0]).slots[2]).getControl("VolumeControl")) != null) {
					Dispatcher.getCachedBuffer();
					// mask times cursor is scaled back by 2^16. Mask 32768 with cursor 2 gives 100
					// * 32768 * 2 >> 16 = 100.
					vc.setLevel((100 * node.mask * ((Unit) boardNode.slots[3]).cursor) >> 16);
				}
			}
		} catch (Exception ex) {
		}
		decrementCounter();
	}

	public static short[] getShorts(Unit src) {
		return (short[]) src.slots[0];
	}

	public static void openResource(int index, Unit source) {
		int per;
		// intSlots[1] is the total size and intSlots[3] the full chunk size. The last chunk gets
		// the remainder: total 2500 with per 1000 gives 1000, 1000 and 500 for indexes 0, 1 and 2.
		if ((per = source.intSlots[3]) > 0) {
			int chunk = source.intSlots[1] / per;
			int size;
			if (index < chunk) {
				size = per;
			} else {
				size = source.intSlots[1] - chunk * per;
			}
			source.intSlots[4] = size;
		}
		source.intSlots[2] = 0;
		ByteText pkgId = (ByteText) source.slots[1];
		ByteText path = cloneWith(new ByteText(index, (byte) 0).bytes, pkgId);
		String name = readString(path, 0, Helper.stringLength(path.bytes));
		InputStream is;
		// A missing resource leaves slots[2] null.
		if ((is = System.out.getClass().getResourceAsStream(name)) == null) {
			source.slots[2] = null;
			return;
		}
		source.slots[2] = is;
	}

	public static void drawOverlay(short secondWidth, short secondHeight, Unit host) {
		boolean opt;
		Unit box;
		if ((Unit[]) host.slots[4] != null) {
			box = ((Unit[]) host.slots[5])[0];
			// The box is shown only when both result and active are nonzero.
			if ((host.result == 0) || (host.active == 0)) {
				opt = false;
			} else {
				opt = true;
			}
			Helper.setVisibleRecursive(opt, box);
			if (host.result != 0) {
				if (host.active != 0) {
					setPosition((short) (0), (short) (0), ((Unit[]) host.slots[5])[0]);
					setSize(secondWidth, secondHeight, ((Unit[]) host.slots[5])[0]);
					setSize(secondWidth, secondHeight, ((Unit[]) host.slots[4])[0]);
				}
			}
		}
	}

	public static int sumArray(int[] arr) {
		int total = 0;
		// Exactly 12 entries are summed, matching the array made by allocCounts. A shorter array
		// throws.
		for (int i = 0; i < 12; i += 1) {
			total += arr[i];
		}
		return total;
	}

	public static Unit getGameRoot() {
		return (Unit) boardNode.slots[0];
	}

	public static void refreshCursor(Unit proto) {
		if (getItemIndex((Unit) ((Unit) getGameRoot().slots[9]).slots[11]) != -1) {
			Unit cursor = (Unit) proto.slots[0];
			Board.handleAction(getItemIndex((Unit) ((Unit) getGameRoot().slots[9]).slots[11]), cursor);
			Board.replaceChain((Unit) proto.slots[0], getGameRoot());
		}
	}

	public static void allocCounts(Unit engine) {
		engine.slots[1] = new int[12];
	}

	public static void markMatch(ByteText buf, ByteText search, int id, Unit engine) {
		int idx;
		if ((idx = Dispatcher.indexOfBytes(search, buf)) != -1) {
			Unit currentFrame = (Unit) engine.slots[0];
			Unit node = null;
			for (int i = 0; i < currentFrame.intSlots[0]; i += 1) {
				if (id == ((Unit[]) currentFrame.slots[0])[i].intSlots[0]) {
					node = ((Unit[]) currentFrame.slots[0])[i];
					break;
				}
			}
			int menuRole;
			int offset;
			if ((menuRole = resolveSlot(node)) == 7) {
				offset = 28;
			} else {
				offset = 22 + menuRole;
			}
			Board.insertBytes(idx, Board.readChoice(offset), Helper.stringLength(search.bytes), buf);
		}
	}

	public static void setActive(boolean flag, Unit source) {
		// Nothing happens unless the requested state differs from shortSlots[1].
		if ((flag != false)!=(source.shortSlots[1] != 0)) {
			if (flag == false) {
				if (source.shortSlots[2] != 0) {
					setVisibleFlag(false, source);
					scanChain(source, -125, 3, source);
				}
				Board.setFlags(false, false, true, source);
			}
			Unit other = source;
			source.shortSlots[1] = (short) (flag != false ? 1 : 0);
			int flagInt = flag != false ? 1 : 0;
			scanChain(other, -126, flagInt, source);
			if ((source.shortSlots[1] == 0) && (Dispatcher.isAttached(source) != false)) {
				Board.replaceChain(source, getGameRoot());
			}
		}
	}

	public static void queueSoundEvent(short kind, short volume, short tempo, clue state) {
		// While halted or suspended, every kind except 6 is dropped.
		if ((state.halted != false) || (state.suspended != false)) {
			if (kind != 6) {
				return;
			}
		}
		switch (kind) {
		case 5:
			state.halted = true;
			Dispatcher.isActive(Dispatcher.getCachedBuffer());
			playPause(Dispatcher.getCachedTable());
			long[] bundle;
			synchronized (bundle = state.events) {
				state.eventCount = 0;
			}
			break;
		case 6:
			Dispatcher.getCachedBuffer();
			break;
		}
		boolean flag = true;
		{
			long[] bundle;
			synchronized (bundle = state.events) {
				// Ordinary kinds stop at 6 queued events and kind 1 at 5, while kinds 5 and 6 may
				// fill up to 8. This keeps room for those two when the queue is busy, so the
				// events array needs at least 8 entries.
				switch (kind) {
				default:
					flag = state.eventCount < 6;
					break;
				case 1:
					flag = state.eventCount < 5;
					break;
				case 5:
				case 6:
					flag = state.eventCount < 8;
					break;
				}
				// kind, volume and tempo are packed into one queued event
				if (flag == true) {
					// The masks keep a negative volume or tempo from sign-extending into the
					// fields above it: volume lands in bits 32-47 and tempo in bits 16-31, with
					// the low 16 bits always zero. Kind 1, volume 80, tempo 120 packs as
					// 0x0001005000780000.
					bundle[state.eventCount++] = (long) kind << 48 | (long) volume << 32 & 0xffff00000000L | (long) tempo << 16 & 0xffff0000L;
				}
			}
		}
	}
}
