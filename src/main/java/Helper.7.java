import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Helper {

    SpriteData owner;
    int index, frameCount, colCount, columnIndex;
    int baseScore;
    int count, ammo;
    int count2, limit;
    boolean dirty2;
    int[] counters;

        public static void computeSlideOffsets(short[] data, Unit list, boolean wantLast, Unit limit) {
                int ofsX = 0;
                int ofsY = 0;

                int tmpPosX = 0;
                int tmpPosY = 0;

                Unit p;
                // Walks up the target chain from list and sums each node's offset against its own
                // origin. The walk stops at limit or at the end of the chain.
                for (p = Board.getTarget(list); p != null && p != limit; p = Board.getTarget(p)) {
                        tmpPosX += p.cursor - p.limit;
                        tmpPosY += Engine.getY(p) - p.shortSlots[0];
                }

                // the limit was not found among the targets
                if (p != null) {
                        tmpPosX += list.cursor - limit.limit;
                        tmpPosY += Engine.getY(list) - limit.shortSlots[0];

                        boolean horizontal_overflow = (Engine.getX(list) > limit.count);
                        boolean vertical_overflow = (list.result > limit.result);

                        if (horizontal_overflow) {
                                // When list is wider than limit, wantLast aligns the far edge.
                                // Otherwise the near edge is aligned.
                                ofsX = wantLast ? (tmpPosX + (Engine.getX(list) - limit.count)) : tmpPosX;
                        } else {
                                // The two checks can both fire, and the far-edge test wins. With
                                // tmpPosX = 15, width 10 and limit.count 20, ofsX = 15 + (10 - 20)
                                // = 5. With tmpPosX = -5, ofsX stays -5.
                                if (tmpPosX < 0) {
                                        ofsX = tmpPosX;
                                }
                                if (tmpPosX + (Engine.getX(list) - limit.count) > 0) {
                                        ofsX = tmpPosX + (Engine.getX(list) - limit.count);
                                }
                        }

                        if (vertical_overflow) {
                                ofsY = wantLast ? tmpPosY + (list.result - limit.result) : (tmpPosY);
                        } else {
                                if (tmpPosY < 0) {
                                        ofsY = tmpPosY;
                                }
                                if (tmpPosY + (list.result - limit.result) > 0) {
                                        ofsY = tmpPosY + (list.result - limit.result);
                                }
                        }

                } else {
                        data[0] = 0;
                        data[1] = 0;
                        return;
                }

                // Offsets are narrowed to short, so values outside the short range wrap.
                data[0] = (short) ofsX;
                data[1] = (short) ofsY;
        }

        public static int chooseDuration(int[] flags) {
                int res = 4;
                // flags needs at least 12 entries. The first nonzero index i selects
                // classifyCode(i - 1), so index 0 passes -1. If all entries are zero the result is
                // 4.
                for (int i = 0; i < 12; i++) {
                        if (flags[i] != 0) {
                                res = Dispatcher.classifyCode(i - 1);
                                break;
                        }
                }

                return res;
        }

        public static int mapCodeToIndex(int key) {

                // Keys outside 0..6 map to 0, the same as key 0. Keys 2..4 collapse to 2, so the
                // later keys shift down by two.
                int ext = 0;
                switch (key) {
                    case 0:
                        ext = 0;
                        break;
                    case 1:
                        ext = 1;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        ext = 2;
                        break;
                    case 5:
                        ext = 3;
                        break;
                    case 6:
                        ext = 4;
                        break;
                }

                return ext;
        }

        public static void refreshStatus(Unit node) {
                // These are the flags that advanceState leaves alone, plus 124. All of them share
                // the icon-box refresh.
                if (node.stateFlag == 61
                        || node.stateFlag == 33
                        || node.stateFlag == 104
                        || node.stateFlag == 124
                        || node.stateFlag == 31
                        || node.stateFlag == 43
                        || node.stateFlag == 164) {
                        Unit iconBox = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        // Opcode 25 is sent only when the icon box is present and its index value
                        // is not already 6.
                        if (iconBox != null && Engine.getIndexValue(iconBox) != 6) {
                                Dispatcher.executeOpcode(25, 0, 0, iconBox);
                        }
                } else {
                        if (node.stateFlag == 231) {
                                Engine.testFlag(-62, (Unit) ((Unit) ((Unit) node.slots[9]).slots[6]));
                        }
                }

        }

        public static short getStatusCode(Unit root) {
                Unit child = (Unit) root.slots[3];
                return (short) Board.getHeaderByte(child);
        }

        public static void finishTransition(Unit list) {
                // Every branch ends with restorePosition(4, list).
                if (list.stateFlag == 139) {
                        Dispatcher.emitBranch(Engine.findNext((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])));
                        Engine.restorePosition(4, list);
                } else {
                        if (list.stateFlag != 4) {
                                Unit tmp = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                                // Opcode 28 is issued only when the next item's count is 6. It
                                // must come before emitBranch for the same item.
                                if (Dispatcher.getCount(Engine.findNext(tmp)) == 6) {
                                        Dispatcher.executeOpcode(28, Engine.resolveSlot(Engine.findNext(tmp)), 0, tmp);
                                }
                                Dispatcher.emitBranch(Engine.findNext(tmp));
                                setVisibleRecursive(true, (Unit) list.slots[1]);
                                Engine.restorePosition(4, list);
                        } else {
                                Unit header = (Unit) list.slots[3];
                                unloadLayer(header);
                                Board.setMode(0x01, (Unit) (list.slots[2]));
                                Dispatcher.applyAction(5, (Unit) (list.slots[2]));
                                Engine.restorePosition(4, list);
                        }
                }
        }

        public static void advanceState(int offset, Unit node) {
                switch (node.stateFlag) {
                    case 61:
                    case 33:
                    case 104:
                    case 31:
                    case 43:
                    case 164:
                        break;
                    // 124 recurses into slots[19] first, then traverses slots[15]. It skips the
                    // state write done by the default branch.
                    case 124:
                        advanceState(offset, (Unit) (node.slots[19]));
                        node = (Unit) (node.slots[15]);
                        Engine.traverseTree(node);
                        return;
                    default:
                        if (offset == 2) {
                                Dispatcher.setEnabled(true, (Unit) (node.slots[1]));
                                if (node.stateFlag == 78) {
                                        Unit tmp2 = (Unit) (node.slots[2]);
                                        if (tmp2.intSlots[5] != 6) {
                                                setVisibleRecursive(false, (Unit) (tmp2.slots[11]));
                                        }
                                        Board.setMode(0x04, (Unit) (node.slots[2]));
                                }
                        }
                        // All other flags end with intSlots[1] = 2 and re-init of
                        // slots[2].slots[5], whatever the offset.
                        node.intSlots[1] = 2;
                        Board.initSlots((Unit) ((Unit) node.slots[2]).slots[5]);
                }
        }

        public static void applyFlag(int search, int slot, Unit limit) {
                Dispatcher.addUniqueValue(slot, Board.findByKey(search, limit));
        }

        public static ByteText loadRecordValue(int column, Unit cursor) {

                // Column 7 is tallied before its text is loaded. The row comes from
                // slots[1].intSlots[0] in the table in slots[0].slots[1].
                if (column == 7) {
                        Engine.tallyItems(
                                Engine.resolveSlot((Unit) cursor.slots[1]),
                                ((int[][]) ((Unit) cursor.slots[0]).slots[1]) [((Unit) cursor.slots[1]).intSlots[0]][column]);
                }

                ByteText buf = new ByteText(lookupEntry(((int[][]) ((Unit) cursor.slots[0]).slots[1]) [((Unit) cursor.slots[1]).intSlots[0]][column]));

                buf = Dispatcher.attachSlots(buf, cursor);

                return buf;
        }

        public static Unit findChildByType(int search, Unit context) {
                while (context.stateFlag != 137)
                        if (context.stateFlag != 112) {
                                Unit result = null;
                                for (int j = 0; j < context.intSlots[0]; j++) {
                                        if (Engine.resolveSlot(((Unit[]) (context.slots[0])) [j]) == search) {
                                                result = ((Unit[]) (context.slots[0])) [j];
                                        }
                                }

                                return result;
                        } else
                                context = (Unit) context.slots[10];

                Unit result = null;
                // For a 137 node the Vector in slots[4] is scanned and the first match is
                // returned.
                for (int j = 0; j < ((Vector) context.slots[4]).size(); j++) {
                        if (Engine.resolveSlot((Unit) ((Vector) context.slots[4]).elementAt(j)) == search) {
                                result = (Unit) ((Vector) context.slots[4]).elementAt(j);
                                break;
                        }
                }

                return result;
        }

        public static void applySelection(int r, Unit node) {
                if (node.active != 0) {
                        Unit b = (Unit) (node.slots[0]);
                        Unit m = (Unit) (node.slots[1]);

                        int slot;

                        // r outside 0..2 gives slot -1, which is passed on to readSlot unchanged.
                        switch (r) {
                            case 0:
                                slot = 0;
                                break;
                            case 1:
                                slot = 1;
                                break;
                            case 2:
                                slot = 2;
                                break;
                            default:
                                slot = -1;
                                break;
                        }

                        reparentNode((Unit) (Board.readSlot(slot, (Unit) ((Unit) m.slots[0]).slots[0])), b);
                        // Looping is turned off before playback starts.
                        setLooping(false, (Unit) (node.slots[0]));
                        startPlayback((Unit) (node.slots[0]));
                }
        }

        private static Unit getCurrentChild(Unit cursor) {
                return Board.findById(cursor.intSlots[2], cursor);
        }

        // Finds the entry whose scaled start (hdr[8 + n] << hdr[4]) covers k, trying the cached
        // entry hdr[7] and its successor first; retries with hdr[6] when k lies before the first entry.
        public static int searchOffsetIndex(int k, short[] hdr) {

                while (true) {
                        if (hdr[7] != -1) {
                                int pos = hdr[7];
                                int ptr = pos + 1;
                                // The successor index wraps to 0 past the last entry. Here 0 means
                                // "no successor", so the last entry covers every k at or above its
                                // start.
                                int new_pos = ptr < hdr[0] ? ptr : 0;

                                if (((hdr[8 + pos] << hdr[4]) <= k)
                                        && (new_pos == 0 || ((hdr[8 + new_pos] << hdr[4]) > k))) {
                                        return pos;
                                }

                                int nnew_pos = (new_pos + 1) < hdr[0] ? (new_pos + 1) : 0;
                                // This checks the cached entry's successor, which suits callers
                                // that move forward one entry at a time. On a hit the cache moves
                                // to it.
                                if (((hdr[8 + new_pos] << hdr[4]) <= k)
                                        && (nnew_pos == 0 || ((hdr[8 + nnew_pos] << hdr[4]) > k))) {
                                        hdr[7] = (short) new_pos;
                                        return new_pos;
                                }
                        }

                        // Binary search. For starts 0, 10, 20 with shift 0 and k = 15, mid goes 1,
                        // 2, 1, the loop ends with l = 1, and 1 is returned.
                        int l = 0;
                        int midPtr = hdr[0] >> 1;
                        int endPtr = hdr[0] - 1;

                        while (endPtr != l) {
                                int t = (hdr[8 + midPtr] << hdr[4]);

                                if (t < k) {
                                        l = midPtr;
                                        int delta = (endPtr - midPtr) >> 1;
                                        // The step is at least 1, so mid always moves forward even
                                        // when end - mid is 1.
                                        midPtr = midPtr + (delta > 0 ? delta : 1);
                                } else if (t > k) {
                                        endPtr = midPtr - 1;
                                        int delta = (endPtr - l) >> 1;
                                        midPtr = endPtr - delta;
                                } else {
                                        hdr[7] = (short) midPtr;
                                        return midPtr;
                                }
                        }

                        // l = 0 is ambiguous. It is a real hit only when k is at or past the first
                        // entry's start.
                        if (l != 0 || (hdr[8] << hdr[4]) <= k) {
                                hdr[7] = (short) l;
                                return l;
                        }

                        hdr[7] = -1;
                        // This returns -1 when there is no fallback key, or when k already equals
                        // it. Without this the retry loop would never end.
                        if (hdr[6] == 0 || hdr[6] == k) {
                                return -1;
                        }

                        // Retries the whole search with the fallback key. The cache has already
                        // been cleared, so the search runs from scratch.
                        k = hdr[6];
                }
        }

        public static void seekTo(int pos, Unit node) {
                if (node.stateFlag == 39) {
                        node.intSlots[1] = pos;
                } else {

                        int new_pos;
                        int new_off;

                        int row_size = computeSize(node);

                        int hdr_size = node.intSlots[3];
                        // A position at or past the end is clamped to the end of data. With
                        // row_size 100 and hdr_size 32, pos 40 gives block 1 at offset 8, and pos
                        // 150 gives block 3 at offset 4.
                        if (pos >= row_size) {
                                new_pos = (row_size - 1) / hdr_size;
                                new_off = row_size - new_pos * hdr_size;
                        } else {
                                new_pos = pos / hdr_size;
                                new_off = pos % hdr_size;
                        }

                        // reopen the block unless the target lies ahead in the one already open
                        if (!(new_pos == node.intSlots[0] && new_off >= node.intSlots[2])) {
                                node.intSlots[0] = new_pos;
                                Board.closeStream(node);
                                Engine.openResource(node.intSlots[0], node);
                        } else {
                                new_off -= node.intSlots[2];
                        }

                        int txtOfs = 0;
                        int currsz = -1;

                        try {
                                // skip() may skip fewer bytes than asked. The loop repeats until
                                // the target is reached, or until skip returns 0 at the end of the
                                // stream.
                                while ((txtOfs < new_off) && (currsz != 0)) {
                                        currsz = (int) ((InputStream) node.slots[2]).skip(new_off - txtOfs);
                                        txtOfs += currsz;
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }

                        // Only the bytes actually skipped are added. After an exception the stored
                        // offset still matches the stream.
                        node.intSlots[2] = node.intSlots[2] + txtOfs;
                }
        }

        public static short getSlotWidth(Unit list) {
                return (short) (list.stateFlag == 179 ? 6 : 12);
        }

        public static short getSlotHeight(Unit list) {
                return (short) (list.stateFlag == 179 ? 0 : 82);
        }

        public static void setChannelType(int val, Unit list) {
                setVisibleRecursive(true, (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[8]));
                Unit channel = (Unit) (list.slots[2]);
                // Any previous child in slots[11] is detached first, so at most one is attached.
                if ((Unit) (channel.slots[11]) != null) {
                        Dispatcher.insertChild(null, (Unit) (channel.slots[11]));
                        channel.slots[11] = null;
                }
                // Values below 6 other than -1 select a style. The sprite is rebuilt only when the
                // value changes, otherwise the current one is refreshed.
                if (val < 6 && val != -1) {
                        if (channel.intSlots[5] != val) {
                                Engine.freeTree((Unit) (channel.slots[7]));
                                Unit dt = Dispatcher.getSprite(Dispatcher.getStyleCode(val));
                                channel.slots[7] = dt;
                        } else {
                                Board.refreshCurrent(channel);
                        }
                }

                // The value is stored even when it is -1 or 6 and above. Those values leave the
                // existing sprite untouched.
                channel.intSlots[5] = val;
                list.active = 1;
                Board.addPending(list);
        }

        // wraps a single byte as zero-terminated text
        public static ByteText textFromByte(byte value) {
                byte[] bytes = new byte[2];
                bytes[0] = value;
                bytes[1] = 0;
                return new ByteText(bytes);
        }

        public static void drawIconSet(Unit page, boolean flagA, boolean flagB, boolean flagC, boolean flagD) {

                Unit sprite = Dispatcher.getSprite(5144733);
                Unit icons = (Unit) (sprite.slots[0]);

                Unit icon0 = (Unit) (Board.readSlot(0, icons));
                Unit icon4 = (Unit) (Board.readSlot(4, icons));
                Unit icon5 = (Unit) (Board.readSlot(5, icons));
                Unit icon3 = (Unit) (Board.readSlot(3, icons));

                if (flagA) {
                        Engine.setParent(icon0, page);
                } else {
                        if (flagC) {
                                Engine.setParent(icon5, page);
                        } else {
                                Engine.setParent(icon4, page);
                        }
                }

                // flagB can attach icon0 a second time after flagA has already done so.
                if (flagB) {
                        Engine.setParent(icon0, page);
                }

                if (flagD) {
                        Engine.setParent(icon3, page);
                }

                Engine.setPosition((short) 2, Engine.getY(page), page);
                Engine.freeTree(sprite);
        }

        public static void layoutCentered(int dir, Unit c, Unit p) {
                int dir2 = 1;
                int factor = 1;

                // Direction 2 mirrors the horizontal shift and triples the parent-width factor.
                if (dir == 2) {
                        dir2 = -1;
                        factor = 3;
                }

                int ofsY = ((Unit) p.slots[2]).result - 36;
                int ofsY2 = -12 + ((Unit) p.slots[2]).result - c.result;

                // The lower of the two offsets is used. With parent result 100 and child result
                // 30, 64 beats 58.
                ofsY = ofsY > ofsY2 ? ofsY : ofsY2;

                if (p.intSlots[2] == 0) {
                        Engine.setPosition(
                                (short) ((factor * Engine.getX((Unit) p.slots[2]) / 2 - Engine.getX(c)) / 2 + (dir2 * 41) / 2),
                                (short) (ofsY),
                                c);
                } else {
                        Engine.setPosition(
                                (short) (((Engine.getX((Unit) p.slots[2]) - (dir2 * Engine.getX((Unit) p.slots[19]) / 2) - Engine.getX(c)) / 2)),
                                (short) (ofsY),
                                c);
                }
        }

        public static void updateVolumeLabel(Unit page) {
                final boolean muted = ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9]).active != 0;
                final Unit volue = (Unit) (Board.readSlot(5, (Unit) page.slots[6]));
                // Priority -49 is used when muted and -48 otherwise.
                Engine.setPriority((short) (muted ? -49 : -48), volue);
                Dispatcher.loadFlags(page);
        }

        public static Unit[] getChildArray(Unit list) {
                return (Unit[]) list.slots[0];
        }

        public static void resetBuffers(Unit list) {
                // 147 zeros the whole array and resets its count. 216 fills with -1. Other flags
                // fill only the first intSlots[1] entries of both arrays with 1000.
                switch (list.stateFlag) {
                    case 147:
                        for (int i = 0; i < ((int[]) list.slots[0]).length; i++) {
                                ((int[]) list.slots[0]) [i] = 0;
                        }
                        list.intSlots[0] = 0;
                        break;
                    case 216:
                        for (int i = 0; i < ((int[]) list.slots[0]).length; i++) {
                                ((int[]) list.slots[0]) [i] = -1;
                        }
                        break;
                    default:
                        for (int i = 0; i < (list.intSlots[1]); i++) {
                                ((int[]) list.slots[0]) [i] = 1000;
                        }

                        for (int i = 0; i < (list.intSlots[1]); i++) {
                                ((int[]) list.slots[1]) [i] = 1000;
                        }
                        break;
                }
        }

        public static void setSlot(int slot, int v, Unit obj) {
                ((int[]) (obj.slots[6])) [slot] = v;
        }

        public static void selectItem(int newSelection, boolean s1, boolean s2, boolean s3, Unit node) {
                int prev_selection = node.intSlots[2];
                node.intSlots[2] = newSelection;
                // The previous item is cleared only if it was a valid, different index.
                // newSelection itself is not range-checked.
                if ((prev_selection >= 0) && (prev_selection != newSelection)
                        && (prev_selection < node.intSlots[1])) {
                        Board.setFlags(false, false, true, ((Unit[]) (node.slots[4])) [prev_selection]);
                }

                Unit e = ((Unit[]) (node.slots[4])) [newSelection];
                Engine.process(e, false, (Unit) (node.slots[7]));
                Board.setFlags(true, s2, s3, e);
                Dispatcher.updateScrollers(node);
                if (s1) {
                        Board.replaceChain(e, Engine.getGameRoot());
                }

                // intSlots[3] mirrors the committed selection and is written last.
                node.intSlots[3] = node.intSlots[2];
        }

        public static void setMaxLength(int newMax, Unit sp) {
                sp.intSlots[7] = newMax;
        }

        public static void dispatchCommand(Unit node) {
                switch (node.stateFlag) {
                    case 217:
                        assignActions(node);
                        Board.resetCounters((Unit) node.slots[0]);
                        node = (Unit) (node.slots[6]);
                        Board.drawFilledRect(
                                Board.newEntryAt(16),
                                Board.newEntryAt(17),
                                Board.newEntryAt(18),
                                Board.newEntryAt(19),
                                node);
                        break;
                    case 139:
                        assignActions(node);
                        Board.emitLocal(node);
                        break;
                    case 117:
                        assignActions(node);
                        Board.handleTurn(node);
                        break;
                    case 76:
                        assignActions(node);
                        Board.handleMode(node);
                        break;
                    default:
                        // assignActions runs first for every flag.
                        assignActions(node);
                        break;
                }

        }

        public static void updateSubmenu(Unit node) {
                ByteText txt = loadEntry(100 + (((Unit) (node.slots[6]))).intSlots[2]);
                Unit inDevice = (Unit) (((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
                // A disabled entry shows text entry 9 in place of entry 100 + index.
                if (!isFlagEnabled((((Unit) (node.slots[6]))).intSlots[2], inDevice)) {
                        txt = Board.newEntryAt(9);
                }
                Dispatcher.appendIfNotEnd(txt, (Unit) (node.slots[3]));
        }

        public static void handleKeyEvent(int down, Unit node) {
                // Climbs through slots[3] while the nodes have stateFlag 112, and resets the
                // counter on the first node that does not. If slots[10] becomes null first, no
                // reset happens.
                while ((Unit) (node.slots[10]) != null) {
                        if (down == 14) {
                                Dispatcher.updateItems(node);
                        } else {
                                if (down == 16) {
                                        Vector itemMenu = (Vector) ((Unit) (node.slots[10])).slots[3];
                                        for (int i = 0; i < itemMenu.size(); i++) {
                                                ((Unit) itemMenu.elementAt(i)).active = 1;
                                        }
                                }
                        }

                        node = (Unit) (node.slots[3]);
                        if (node.stateFlag != 112) {
                                Dispatcher.resetCounter(down, node);
                                break;
                        }

                }
        }

        public static void resetSelection(Unit node) {
                // Selection fields are cleared to -1 only in mode 1.
                if (node.intSlots[0] == 1) {
                        Unit neg = (Unit) (node.slots[1]);
                        neg.intSlots[0] = -1;
                        neg.intSlots[1] = -1;
                }

                Unit di = Dispatcher.getItem(2, (Unit) (((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]));
                writeInstruction(di, (Unit) node.slots[1]);
                Dispatcher.setToggle(true, di);
        }

        public static void layoutRows(Unit sp, int event) {
                Unit list = Board.getNodeAt(0, sp);
                short w = Engine.getX(sp);
                int h = sp.result;
                sp.slots[7] = list;
                int count = sp.intSlots[1];
                Unit sample = getChild(0, sp);
                short childHeight = (sample.result);
                // When the rows don't fit, the height is cut down to whole rows. With h = 100, row
                // 30 and 5 rows, h becomes 90. Items are still placed at every multiple of the row
                // height.
                if (count * childHeight > h) {
                        h = h / childHeight * childHeight;
                }

                Engine.setSize(w, (short) h, list);
                int total_offset_y = 0;
                for (int i = 0; i < count; i++) {
                        Unit item = getChild(i, sp);
                        Engine.setPosition((short) 0, (short) total_offset_y, item);
                        Dispatcher.insertChild(list, item);
                        total_offset_y += childHeight;
                }

                Dispatcher.updateLayout(sp);
                setFlagAndRefresh(event, false, sp);
        }

        public static void setLooping(boolean value, Unit node) {
                // Nodes with stateFlag 93 are wrappers, and the player holder sits under the
                // innermost non-93 node.
                while (node.stateFlag == 93) {
                        node = (Unit) (node.slots[0]);
                }

                // acquireLock is paired with decrementCounter at the end. The player call's
                // exception is swallowed so the pair always completes.
                Dispatcher.acquireLock();

                node.active = (short) (value ? 1 : 0);

                if ((Unit) (node.slots[0]) != null) {
                        if ((Player) ((Unit) (node.slots[0])).slots[2] != null) {
                                try {
                                        ((Player) ((Unit) (node.slots[0])).slots[2]).setLoopCount(value ? -1 : 1);
                                } catch (Exception e) {
                                }
                        }
                }
                Engine.decrementCounter();

        }

        public static void updateMenuFocus(Unit list) {
                boolean pos0 = true;
                boolean pos2 = true;

                if (list.intSlots[0] != 0) {
                        if (list.intSlots[0] == 2 || (list.intSlots[0] == 1 && Dispatcher.countFreeSlots(list) == 1)) {
                                pos0 = true;
                                pos2 = false;
                        }
                } else {
                        pos0 = false;
                        pos2 = true;
                }

                // Two free slots hide both entries, overriding the choices made above.
                if (Dispatcher.countFreeSlots(list) == 2) {
                        pos0 = false;
                        pos2 = false;
                }

                Unit group = Board.getNodeAt(0x08, (Unit) (list.slots[2]));
                Unit list20 = Board.getNodeAt(0, group);
                Unit list22 = Board.getNodeAt(1, group);

                setVisibleRecursive(pos0, list20);
                setVisibleRecursive(pos2, list22);
        }

        public static boolean isStereoMode(int outFlags) {
                // Bits 16–18 form a 3-bit field. Only the values 1 and 3 count as stereo.
                switch (outFlags & 0x70000) {
                    case 0x10000:
                    case 0x30000:
                        return true;
                    default:
                        return false;
                }
        }

        private static void setChannelPair(int c1, int c0, boolean st, Unit node) {

                Engine.setActive(st, (Unit) (Board.readSlot(c1, (Unit) (((Unit) (node.slots[1])).slots[0]))));

                Unit b = (Unit) (Board.readSlot(c0, (Unit) (((Unit) (node.slots[1])).slots[0])));
                setVisibleRecursive(st, b);
                Engine.setActive(st, b);
        }

        public static void initSprite(int channel, int status, int type, int x, int y, int size, int width, int data, Unit node) {
                Dispatcher.initNode(channel, status, node);
                node.shortSlots[1] = 1;
                node.intSlots[4] = 2;
                node.intSlots[10] = type;
                node.intSlots[7] = (x);
                node.intSlots[9] = (y);
                node.intSlots[6] = (width);
                node.intSlots[8] = (size);
                node.intSlots[5] = data;
                // This overwrites the 1 set earlier. Channels 4 and 0x14 end with 0.
                node.shortSlots[1] = (short) (channel != 4 && channel != 0x14 ? 1 : 0);
        }

        public static short[] makePoint(short x, short y) {
                short[] point = new short[2];
                point[0] = x;
                point[1] = y;
                return point;
        }

        private static void ensureCapacity(Unit node, int newSize) {
                int lastSize = getLength(node);
                int incSize = node.intSlots[0];
                // The target capacity is the larger of the current length and three times newSize.
                // With length 10, newSize 5 and intSlots[0] = 8, k is 15, the array grows to 18,
                // and intSlots[1] becomes 15.
                int k = lastSize > newSize * 3 ? lastSize : newSize * 3;
                int total_size = k;
                int reqSize = k;

                int d;
                int u;

                if ((d = getLength(node)) < (u = total_size)) {
                        if (u - d < incSize) {
                                u = d + incSize;
                        }

                        int[] ar = new int[u];
                        int i = 0;
                        // Only the first intSlots[1] values are carried over. The rest of the new
                        // array starts at 0.
                        while (i < node.intSlots[1]) {
                                ar[i] = ((int[]) (node.slots[0])) [i];
                                i++;
                        }
                        node.slots[0] = ar;
                }
                // intSlots[1] is set to the tripled target even when no reallocation happened.
                node.intSlots[1] = reqSize;
        }

        public static void updateFocusCells(boolean active, Unit level) {
                // Nothing changes unless both cells currently target slots[19].
                if (Board.getTarget((Unit) (level.slots[11])) != (Unit) (level.slots[19])
                        || Board.getTarget((Unit) (level.slots[12])) != (Unit) (level.slots[19])) {
                        return;
                }

                Unit ss = (Unit) (level.slots[12]);
                setVisibleRecursive(
                        active && level.intSlots[2] == 0x01,
                        ss);
                Unit at = ((Unit) (level.slots[11]));
                setVisibleRecursive(
                        active && level.intSlots[2] == 0x02,
                        at);
        }

        public static ByteText readAppProperty(ByteText name) {
                Unit holder = new Unit(52);
                String key = Engine.readString(name, 0, stringLength(name.bytes));
                ByteText target = (ByteText) holder.slots[0];

                String prop_val = null;

                try {
                        prop_val = ((MIDlet) Engine.clueCache).getAppProperty(key);
                } catch (Exception e) {
                }

                // A missing property, or one that throws, becomes the literal text "NULL". Callers
                // never receive a null value.
                if (prop_val == null) {
                        prop_val = "NULL";
                }

                Dispatcher.copyInto(Engine.stringToContext(prop_val), target);
                return (ByteText) holder.slots[0];
        }

        public static boolean createAndRealizePlayer(Unit cursor) {
                // Same lock and counter pairing as setLooping. Throwable is caught so the counter
                // is always decremented.
                Dispatcher.acquireLock();
                try {
                        InputStream input = new ByteArrayInputStream(Engine.getData((Unit) (cursor.slots[0])));

                        cursor.slots[2] = Manager.createPlayer(input, (String) cursor.slots[1]);
                        ((Player) (cursor.slots[2])).realize();
                } catch (Throwable e) {

                    // On failure, whatever player is in slot 2 is closed and the slot cleared. A
                    // false result therefore always means slot 2 is null.
                    if ((Player) (cursor.slots[2]) != null) {
                            ((Player) (cursor.slots[2])).close();
                    }
                    cursor.slots[2] = null;
                }
                Engine.decrementCounter();
                return (Player) (cursor.slots[2]) != null;
        }

    }
