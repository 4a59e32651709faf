import java.util.Vector;

public class Board {
    int count;
    Entry[] entries = new Entry[10];
    boolean dirty;
    int current;

    // Follows the parent chain from node and reports whether ancestor is reached before the end (-1).
    public static boolean isReachable(short node, short ancestor) {
        short[] parents = Engine.parents;
        // Returns true without any lookup when node already equals ancestor. Every other visited
        // node must be a valid index into parents, or -1.
        for (; node != ancestor; node = parents[node]) {
            if (node == -1) {
                return false;
            }
        }
        return true;
    }

    public static void copyHeader(Unit src, Unit dst) {
        dst.x = Engine.nextShort(src);
        dst.y = Engine.nextShort(src);
        dst.width = Engine.nextShort(src);
        dst.height = Engine.nextShort(src);
        // Only bit 0 of the flag byte counts, so hidden is always 0 or 1. The five reads follow
        // the stream layout and must stay in this order.
        dst.hidden = (Dispatcher.readByte(src) & 1) != 0 ? (short) 1 : (short) 0;
    }

    public static void link(Unit child, Unit container) {
        if (container.hidden == 0) {
            if (!Engine.isAttached(container)) {
                Dispatcher.connect(child, (Unit) container.refs[0], container);
            } else {
                if ((Unit) container.refs[2] != null) {
                    container.refs[2] = child;
                } else {
                    container.refs[2] = child;
                }
            }
        }
    }

    public static void flushState(Unit unit) {
        replaceChain(unit, Engine.getGameRoot());
        replaceChain(Helper.getChild(unit.values[5], (Unit) unit.refs[13]), Engine.getGameRoot());
        Helper.setChildVisible(unit.values[5], true, (Unit) unit.refs[13]);
        Helper.setVisible(true, (Unit) unit.refs[13]);
        Helper.setVisible(true, (Unit) unit.refs[14]);
    }

    public static void initNode(Unit link, Unit first, Unit second, Unit third, Unit fourth, Unit unit) {
        // Slot order differs from parameter order: fourth goes to refs[1], second to refs[2],
        // third to refs[3].
        unit.refs[0] = first;
        unit.refs[2] = second;
        unit.refs[3] = third;
        unit.refs[1] = fourth;
        unit.values[0] = 12;
        unit.values[1] = 0;
        unit.refs[4] = link;
    }

    private static void cleanup(Unit unit) {
        Dispatcher.dispose(unit);
        if ((Unit) unit.refs[12] != null) {
            Dispatcher.insertChild(null, (Unit) unit.refs[12]);
        }
        if ((Unit) unit.refs[11] != null) {
            Engine.free((Unit) unit.refs[11]);
        }
        Engine.restore(Dispatcher.currentId());
    }

    private static void finalizeNode(Unit unit) {
        if ((Unit) unit.refs[13] != null) {
            // values[2] of refs[13] is kept in values[5] before the reference is dropped, because
            // flushState later uses values[5] as a child index.
            unit.values[5] = ((Unit) unit.refs[13]).values[2];
            unit.refs[13] = null;
        }
        cleanup(unit);
    }

    public static void handleCode(Unit unit) {
        switch (unit.kind) {
            case 61:
            case 33:
            case 104:
            case 31:
            case 43:
            case 164:
                Dispatcher.refresh();
                break;
            case 231:
                Engine.postEvent(-61, (Unit) ((Unit) unit.refs[9]).refs[6]);
                break;
            case 124:
                Dispatcher.refresh();
                break;
        }
    }

    /**
     * Table rows are 8 shorts wide, so row extra starts at extra * 8: fields 4 (adj), 6 (size) and
     * 7 are read from it. With flag set, the patch starts adj earlier and the result is offset +
     * size. Example: offset 100, adj 4, size 10 gives a patch at 96 and a return of 110; without
     * flag, 100 and 114.
     */
    public static short computeSlot(Unit src, Unit dst, int extra, short offset, short base, boolean flag) {
        short[] table = (short[]) src.refs[1];
        short size = table[(extra << 3) + 6];
        short adj = table[(extra << 3) + 4];
        if (flag) offset -= adj;
        patchJump(extra, dst, offset, base, size, table[(extra << 3) + 7], false, false, false, false, src);
        return (short) (offset + size + adj);
    }

    public static void clearSlots(Unit unit) {
        if ((Unit[]) unit.refs[14] != null) {
            // When values[5] is 0, one slot is still cleared, so refs[14] and refs[18] need at
            // least max(1, values[5]) entries. Each slot is detached from its parent before its
            // state is released.
            for (int i = 0; i < ((unit.values[5] == 0) ? 1 : unit.values[5]); i++) {
                Dispatcher.insertChild(null, ((Unit[]) unit.refs[14])[i]);
                releaseState(((Unit[]) unit.refs[14])[i]);
                ((Unit[]) unit.refs[14])[i] = null;
                Dispatcher.insertChild(null, ((Unit[]) unit.refs[18])[i]);
                ((Unit[]) unit.refs[18])[i] = null;
            }
            unit.refs[14] = null;
            unit.refs[18] = null;
        }
    }

    public static void finishCall(Unit unit) {
        Dispatcher.close(unit);
        if (unit.state[1] != 0) {
            Dispatcher.insertChild((Unit) unit.refs[9], (Unit) unit.refs[12]);
        }
        Unit label = (Unit) readSlot(16, (Unit) ((Unit) unit.refs[11]).refs[0]);
        Engine.loadFromContext(new ByteText((ByteText) unit.refs[10]), label);
    }

    public static void setWidth(short w, Unit unit) {
        unit.height = w;
        Unit unit1 = (Unit) unit.refs[3];
        Engine.setPosition(unit.height, Engine.topOf((Unit) unit.refs[3]), unit1);
        if (unit.height < (-readShort((Unit) unit.refs[3]))) {
            unit.values[0] = 2000;
            unit.hidden = 1;
        }
    }

    public static void setActive(boolean i, Unit unit) {
        // Acts only on units with state[1] set, and only when the requested value differs from
        // state[2].
        if ((unit.state[1] != 0) && ((i ? 1 : 0) != unit.state[2])) {
            Engine.setEnabled(i, unit);
            Engine.sendEvent(unit, -125, i ? 1 : 0, unit);
        }
    }

    public static void setFlags(boolean flag1, boolean flag2, boolean flag3, Unit unit) {
        if (unit.state[1] != 0) {
            // state[3] and event -127 change only when flag1 differs from the stored value. Event
            // -124 is sent whenever flag1 and flag2 are both true, even with no change.
            if ((flag1 ? 1 : 0) != unit.state[3]) {
                unit.state[3] = (short) (flag1 ? 1 : 0);
                Engine.sendEvent(unit, -127, flag1 ? 1 : 0, unit);
            }
            if (flag1 && flag2) {
                Engine.sendEvent(unit, -124, flag3 ? 1 : 0, unit);
            }
        }
    }

    public static void copyPool(Unit unit) {
        if (unit.baseX == 0) {
            return;
        }
        if ((ByteText) unit.refs[6] == null) {
            return;
        }
        // The previous pool is kept in refs[5]. The new pool holds values[0] copies of the text,
        // and is empty when values[0] is 0 or negative.
        unit.refs[5] = (ByteText) unit.refs[6];
        ByteText pool = new ByteText((byte) 0);
        ByteText copy = Helper.text((byte) 42);
        int i = 0;
        while (i < unit.values[0]) {
            Engine.append(copy.data, pool);
            i++;
        }
        unit.refs[6] = pool;
    }

    public static void layoutSegments(Unit unit) {
        short size = 0;
        int i = 0;
        // Segments stack downwards from 0, keeping their own x. Each y is the sum of the heights
        // above it: heights 10 and 20 put the third segment at 30.
        while (i < ((Unit) unit.refs[13]).values[1]) {
            Unit segment = ((Unit[]) ((Unit) unit.refs[13]).refs[4])[i];
            Engine.setPosition(segment.x, size, segment);
            size += segment.height;
            i++;
        }
    }

    /**
     * Puts the resolved head of src into dst.refs[4] and passes Helper.transfer the new chain
     * length minus the old one. Both counts include the starting node, so a new chain of 3
     * replacing one of 5 passes -2.
     */
    public static void replaceChain(Unit src, Unit dst) {
        Unit head = findTarget(src);
        // The old head must be read before dst.refs[4] is overwritten, or the old length could not
        // be counted.
        Unit prevLast = (Unit) dst.refs[4];
        dst.refs[4] = head;
        int newLength = 0;
        Unit curr = head;
        while (true) {
            newLength++;
            Unit next = getTarget(curr);
            if (next == null) break;
            curr = next;
        }
        int oldLength = 0;
        curr = prevLast;
        while (true) {
            oldLength++;
            Unit next = getTarget(curr);
            if (next == null) break;
            curr = next;
        }
        Helper.transfer(prevLast, head, newLength - oldLength);
    }

    public static void setClamped(short w, Unit unit) {
        // Clamps to 0..255, so 300 becomes 255 and -5 becomes 0. The loop body runs exactly once,
        // on element 0.
        if (w > 255) w = 255;
        if (w < 0) w = 0;
        unit.height = w;
        unit.x = Engine.levelOf(unit);
        for (int i = 0; i <= 0; i++) {
            Engine.update(((Unit[]) unit.refs[1])[0]);
        }
    }

    public static void processItem(Unit src, Unit dst, Unit extra) {
        switch (Dispatcher.stateOf(src)) {
            case 0:
                src.values[5] = 1;
                break;
            case 1:
                src.values[5] = 2;
                if (Dispatcher.canMerge(src, dst, extra)) {
                    Helper.merge(src, dst, extra);
                }
                break;
        }
    }

    public static void markChanged(boolean flag, Unit unit) {
        Unit next;
        Unit last = unit;
        // Follows getTarget to the last node. The change is recorded only when that chain ends at
        // the game root.
        while (true) {
            next = getTarget(last);
            if (next == null) break;
            last = next;
        }
        // The root's state[1] is set only for active units, but applyFlag2 runs for every unit
        // that reaches the root.
        if (last == Engine.getGameRoot()) {
            if (Engine.isActive(unit)) {
                Engine.getGameRoot().state[1] = 1;
            }
            applyFlag2(flag, unit);
        }
    }

    public static int operandSize(Unit unit) {
        switch (unit.kind) {
            case 16:
            case 38:
            case 46:
            case 59:
            case 81:
            case 195:
            case 207:
                return unit.values[1];
            case 48:
                return 0;
            case 163:
            case 169:
            case 172:
                return 4;
            case 167:
                return 1;
            case 176:
                return 2;
            case 205:
                return unit.values[0];
            default:
                return unit.values[0];
        }
    }

    public static void dispatch(Unit unit) {
        switch (unit.values[1]) {
            case 1:
                if (Helper.isReady(unit)) {
                    updateStep(unit);
                }
                break;
            case 4:
                if (Dispatcher.isFinished(unit)) {
                    switch (unit.kind) {
                        case 117:
                            Helper.deactivate(unit);
                            Dispatcher.finish(unit);
                            Dispatcher.complete(unit);
                            break;
                        default:
                            Helper.deactivate(unit);
                            Dispatcher.finish(unit);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Kinds 204 and 121 shift their base position. Others shift offsetX and state[0], and mark the
     * game root as changed when active.
     */
    public static void advance(short by, short by2, Unit unit) {
        switch (unit.kind) {
            case 204:
            case 121:
                unit.baseX += by;
                unit.baseY += by2;
                break;
            default:
                unit.offsetX += by;
                unit.state[0] += by2;
                if (Engine.isActive(unit)) {
                    Engine.getGameRoot().state[1] = 1;
                    break;
                } else {
                    break;
                }
        }
    }

    public static ByteText newEntryAt(int slot) {
        Unit root = Dispatcher.load(2752596);
        Unit entries = (Unit) root.refs[0];
        // The entry is read before Engine.free releases the loaded root.
        ByteText text = (ByteText) readSlot(slot, entries);
        Engine.free(root);
        return text;
    }

    public static boolean containsKind(int kind, Unit unit) {
        int i = 0;
        while (i < ((Vector) ((Unit) unit.refs[10]).refs[3]).size()) {
            if (Helper.kindOf((Unit) ((Vector) ((Unit) unit.refs[10]).refs[3]).elementAt(i)) == kind) return true;
            i++;
        }
        return false;
    }

    /**
     * Writes big-endian: 0x01020304 goes out as 01 02 03 04. Kind 39 writes the high short first.
     * Other kinds reuse refs[1] as a scratch buffer, which must hold at least 4 bytes.
     */
    public static void writeInt(int value, Unit unit) {
        if (unit.kind == 39) {
            Engine.writeShort((short) (value >> 16), unit);
            Engine.writeShort((short) value, unit);
        } else {
            byte[] bytes = (byte[]) unit.refs[1];
            bytes[0] = (byte) (255 & (value >> 24));
            bytes[1] = (byte) (255 & (value >> 16));
            bytes[2] = (byte) (255 & (value >> 8));
            bytes[3] = (byte) (255 & value);
            Dispatcher.write(bytes, 4, unit);
        }
    }

    public static boolean hasWide() {
        if (Helper.cellAt(1, 0, (Unit) ((Unit) Engine.getGameRoot().refs[9]).refs[11]) == 6) {
            return true;
        }
        return false;
    }

    public static byte[] allocBytes(int len, Unit unit) {
        byte[] blob = new byte[len];
        Engine.read(blob, 0, len, (Unit) unit.refs[1]);
        return blob;
    }

    /**
     * Kind 142 steps once to refs[4], and only when state[1] is set and refs[4] is non-null. Kind
     * 42 recurses into the refs[4] element at values[2], with -1 meaning no selection, so nested
     * 42 units resolve all the way down. Other kinds return unchanged.
     */
    private static Unit findTarget(Unit unit) {
        switch (unit.kind) {
            case 142:
                if (unit.state[1] != 0 && (Unit) unit.refs[4] != null) {
                    unit = (Unit) unit.refs[4];
                }
                break;
            case 42:
                if (unit.values[2] != -1) {
                    unit = findTarget(((Unit[]) unit.refs[4])[unit.values[2]]);
                }
                break;
        }
        return unit;
    }

    public static boolean isTypeKind(int kind, int type, Unit unit) {
        if (Helper.tileAt(kind, type, unit) == 8) {
            return true;
        }
        if (Helper.tileAt(kind, type, unit) == 9) {
            return true;
        }
        if (Helper.tileAt(kind, type, unit) == 10) {
            return true;
        }
        if (Helper.tileAt(kind, type, unit) == 11) {
            return true;
        }
        return false;
    }

    public static boolean isFlagAt(int x, int y, Unit unit) {
        if ((y >= 0) && (y < unit.values[0])) {
            if ((x < 0) || (x >= unit.values[3])) {
                return false;
            }
            // Cells are stored row by row, values[3] cells per row and values[2] ints per cell,
            // and the test reads the cell's second int. Example: width 10, 3 ints per cell, x 2, y
            // 1 gives cell 12 and index 37. Coordinates outside the grid return false instead of
            // indexing.
            if (((int[]) unit.refs[4])[(unit.values[2] * ((y * unit.values[3]) + x)) + 1] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static Unit findById(int id, Unit owner) {
        Unit found = null;
        int i = 0;
        while (i < ((Vector) owner.refs[3]).size()) {
            // Scans the whole list, so the last match wins. Returns null when nothing matches.
            if (Engine.keyOf((Unit) ((Vector) owner.refs[3]).elementAt(i)) == id) {
                found = (Unit) ((Vector) owner.refs[3]).elementAt(i);
            }
            i++;
        }
        return found;
    }

    private static void setLabelText(Unit owner, int index, boolean alternate, int base, Unit source) {
        Unit label = getNodeAt(0, Helper.getChild(index, owner));
        ByteText text = (ByteText) readSlot(base + 22, (Unit) ((Unit) source.refs[4]).refs[0]);
        if (alternate) {
            text = (ByteText) readSlot(base + 20, (Unit) ((Unit) source.refs[4]).refs[0]);
        }
        Engine.loadFromContext(text, label);
    }

    // True when the group bits of the type are 0x30000 or 0x20000.
    public static boolean isGroupType(int type) {
        int group = type & 0x70000;
        return group == 196608 || group == 131072;
    }

    private static void refreshMarker(Unit unit, boolean highlight) {
        if (unit.state[1] != 0) {
            short selected = unit.state[3];
            int frame = selected != 0 ? 92 : 84;
            Engine.setFrame((short) frame, Helper.measure(Engine.widthOf(unit), unit.height)[1], unit);
            Helper.configure(unit, frame, 0, false, true);
            Unit child = getNodeAt(1, unit);
            Helper.setStates(child, selected != 0, false, false, highlight && selected == 0);
            attachIndicator(unit);
        }
    }

    public static Unit selectFrame(int index, Unit unit) {
        Unit frame;
        // refs[15] is used only when the root's flag at index is false and state[3] is set. Every
        // other case uses refs[14].
        if (!((boolean[]) ((Unit) ((Unit) Engine.getGameRoot().refs[9]).refs[11]).refs[0])[index] && unit.state[3] != 0) {
            frame = (Unit) unit.refs[15];
        } else {
            frame = (Unit) unit.refs[14];
        }
        return frame;
    }

    public static boolean readFlag(Unit unit) {
        return Dispatcher.readByte(unit) != 0;
    }

    public static void showDefaultText(ByteText text, int mode, Unit target) {
        showText(text, mode, 6, target);
    }

    public static void activate(Unit unit) {
        // Kinds that are ready are queued and set to state 4, which dispatch later completes. All
        // others finish at once.
        Dispatcher.animate(4, 0, 8, -14, unit);
        boolean ready;
        switch (unit.kind) {
            case 78:
                ready = ((Unit) unit.refs[5]).values[0] != 0;
                break;
            case 57:
            case 117:
                ready = true;
                break;
            default:
                ready = false;
                break;
        }
        if (ready) {
            enqueue(unit);
            unit.values[1] = 4;
            return;
        }
        Dispatcher.finish(unit);
    }

    public static void enqueue(Unit unit) {
        Unit queue = (Unit) Engine.getGameRoot().refs[6];
        // A unit is queued at most once.
        if (((Vector) queue.refs[0]).indexOf(unit) < 0) {
            ((Vector) queue.refs[0]).addElement(unit);
        }
    }

    private static void attachIndicator(Unit unit) {
        Unit resource = Dispatcher.load(65538);
        Unit entries = (Unit) resource.refs[0];
        Unit layer = Dispatcher.layerOf(unit);
        Unit indicator = (Unit) readSlot(22, entries);
        // The indicator sits 8 left of the unit's right edge and 3 above its bottom. The resource
        // is freed only after the indicator is inserted and bound.
        Engine.setPosition((short) (unit.x + Engine.widthOf(unit) - 8), (short) (Helper.bottomOf(unit) - 3), indicator);
        Helper.setTint(Dispatcher.colorOf(unit), indicator);
        Dispatcher.insertChild(layer, indicator);
        Engine.bind(unit, indicator);
        Engine.free(resource);
    }

    public static void setBounds(short x, short y, short width, short height, Unit unit) {
        unit.x = (short) (x + unit.baseX);
        unit.y = (short) (y + unit.baseY);
        unit.width = width;
        unit.height = height;
    }

    public static Unit findByCode(int code, Unit owner) {
        Unit found = null;
        // Stops at the first match, unlike findById, which keeps the last.
        for (int i = 0; i < ((Vector) owner.refs[0]).size(); i++) {
            if (Engine.codeOf((Unit) ((Vector) owner.refs[0]).elementAt(i)) == code) {
                found = (Unit) ((Vector) owner.refs[0]).elementAt(i);
                break;
            }
        }
        return found;
    }

    private static void appendNode(Unit node, Unit list) {
        // refs[0] is the head and refs[1] the tail. A new node points back to the old tail through
        // its refs[4], and values[0] counts the nodes.
        if ((Unit) list.refs[0] == null) {
            list.refs[0] = node;
            list.refs[1] = node;
        } else {
            node.refs[4] = (Unit) list.refs[1];
            list.refs[1] = node;
        }
        list.values[0] = list.values[0] + 1;
    }

    public static boolean canAccept(int id, Unit unit) {
        boolean accepted = false;
        // False unless the unit is both ready and finished.
        if (Helper.isReady(unit) && Dispatcher.isFinished(unit)) {
            accepted = Engine.contains(id, (Unit) unit.refs[10]) || Engine.contains(id, (Unit) unit.refs[11]);
        }
        return accepted;
    }

    public static void showSelection(Unit unit) {
        Unit item = Engine.current((Unit) ((Unit) Engine.getGameRoot().refs[9]).refs[11]);
        ByteText text = new ByteText(Engine.labelOf(item));
        if (Dispatcher.stateOf(item) == 1) {
            Engine.appendNumber(text, Engine.codeOf(item));
        }
        Unit target = (Unit) unit.refs[0];
        showText(text, 1, Engine.codeOf(item), target);
        Helper.refresh(unit);
    }

    public static boolean replaceToken(ByteText text, int id) {
        ByteText token = new ByteText(Helper.text((byte) -81));
        int index;
        // The second token is tried only when the first is absent, and its name is built with the
        // opposite flag. Only the occurrence at the found index is replaced.
        if ((index = Dispatcher.indexOf(token, text)) != -1) {
            replaceAt(index, Helper.wrap(Engine.nameOf(id, false)), Helper.wrap(token.data), text);
        } else {
            Dispatcher.copy(Helper.text((byte) -80), token);
            if ((index = Dispatcher.indexOf(token, text)) != -1) {
                replaceAt(index, Helper.wrap(Engine.nameOf(id, true)), Helper.wrap(token.data), text);
            }
        }
        return index != -1;
    }

    public static void reset(Unit unit) {
        switch (unit.kind) {
            case 230:
                Dispatcher.setRunning(false, unit);
                unit.values[0] = 10;
                break;
            case 202:
                Helper.setVisible(false, (Unit) unit.refs[3]);
                Helper.setVisible(false, (Unit) unit.refs[4]);
                break;
            default:
                Dispatcher.setRunning(false, unit);
                unit.values[0] = 0;
                break;
        }
    }

    public static int resolveId(Unit unit) {
        int offset = Dispatcher.offsetOf((Unit) unit.refs[1]);
        Unit table = (Unit) unit.refs[0];
        return Engine.codeOf(Engine.lookup(Engine.codeOf((Unit) unit.refs[1]), offset, table));
    }

    private static void selectTab(int index, int tab, Unit unit) {
        Dispatcher.post(5, tab, 0, (Unit) ((Unit) Engine.getGameRoot().refs[9]).refs[11]);
        Engine.setIndex(index, unit);
    }

    public static void setValue(int value, Unit unit) {
        switch (unit.kind) {
            case 211:
                unit.values[2] = value;
                break;
            case 87:
                unit.values[1] = value;
                break;
            default:
                ((int[]) unit.refs[0])[2] = value;
                break;
        }
    }

    public static boolean hasSlot(int index, Unit unit) {
        if (unit.kind != 179) {
            return Engine.isValid(((Unit[]) unit.refs[16])[index]);
        }
        return index >= 0 && ((Unit[]) unit.refs[30])[index] != null;
    }

    public static void closeMenu(Unit unit) {
        Dispatcher.close(unit);
        Helper.setMode(2, (Unit) ((Unit) Engine.getGameRoot().refs[9]).refs[9]);
    }

    private static int readInto(Unit unit, int length, byte[] bytes, int offset) {
        Engine.read(bytes, offset, length, (Unit) unit.refs[1]);
        return offset + length;
    }

    public static short[] getPalette(Unit unit) {
        return (short[]) readSlot(0, (Unit) ((Unit) unit.refs[19]).refs[0]);
    }

    public static short getHeight(Unit unit) {
        if (unit.kind == 71) {
            return (short) (((Unit) unit.refs[2]).height - Dispatcher.marginOf(unit));
        }
        return ((Unit) unit.refs[11]).height;
    }

    public static boolean replaceIcon(ByteText text, int icon) {
        ByteText token = new ByteText(Helper.text((byte) -79));
        int index;
        if ((index = Dispatcher.indexOf(token, text)) != -1) {
            // Icon 7 maps to 28 and every other icon is raised by 22, so 3 becomes 25.
            if (icon == 7) {
                icon = 28;
            } else {
                icon += 22;
            }
            replaceAt(index, textFor(icon), Helper.wrap(token.data), text);
        }
        return index != -1;
    }

    // Lazily creates the shared cache node.
    public static Unit getCache() {
        Unit shared = Engine.shared;
        // Built once with kind 134. Later calls return the same node.
        if ((Unit) shared.refs[1] == null) {
            Unit cache = new Unit(134);
            shared.refs[1] = cache;
        }
        return (Unit) shared.refs[1];
    }

    public static short getWidth(Unit unit) {
        if (unit.kind == 71) {
            return (short) Engine.widthOf((Unit) unit.refs[2]);
        }
        return Engine.widthOf((Unit) unit.refs[11]);
    }

    public static boolean isUnlocked(int id, Unit unit) {
        int code;
        // A code of 6 always counts as locked.
        if ((code = Engine.codeOf(findById(id, (Unit) unit.refs[10]))) != 6) {
            return Dispatcher.isOpen(Helper.find(code, (Unit) unit.refs[10]));
        }
        return false;
    }

    public static void hide(Unit unit) {
        unit.hidden = 1;
        if (unit.hidden == 0) {
            for (int i = 0; i < 4; i++) {
                Helper.setVisible(false, ((Unit[]) unit.refs[5])[i]);
            }
        }
    }
}
