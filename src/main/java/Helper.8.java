import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.media.Player;

public class Helper {
    Entity entity;
    int level;
    int stage;
    int round;
    boolean finished;
    int time;
    int titleIndex;
    int baseScore;
    int penalty;
    boolean flagged;
    int tally;
    int bonusIndex;
    boolean evenSlot;
    int slot;
    int group;
    boolean active;
    int extraPoints;
    int bonusPoints;
    boolean completed;
    int score;
    int totalScore;
    int[] awards;
    private Game game;

    private static Unit createPair(int first, int second) {
        Unit node = new Unit(87);
        Dispatcher.setFirst(first, node);
        Board.setSecond(second, node);
        return node;
    }

    public static void postToggleCode(Unit node) {
        short flag = ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[15]).value;
        Unit target = (Unit) Board.readSlot(7, (Unit) node.slots[6]);
        int code = -57;
        // The code is posted before the node is closed.
        if (flag != 0) {
            code = -58;
        }
        Engine.postCode((short) code, target);
        Dispatcher.close(node);
    }

    public static void resetTree(Unit node) {
        // Null children are skipped; type-226 children are walked recursively and type-96 children
        // rewound.
        for (int index = 0; index < ((Vector) node.slots[0]).size(); index++) {
            Unit child;
            if ((child = (Unit) ((Vector) node.slots[0]).elementAt(index)) != null) {
                if (child instanceof Unit && Board.isType(child.stateFlag, (short) 96)) {
                    rewind(child);
                } else if (child instanceof Unit && Board.isType(child.stateFlag, (short) 226)) {
                    resetTree(child);
                }
            }
        }
    }

    public static boolean containsKind(int kind, Unit node) {
        for (int index = 0; index < ((Vector) ((Unit) node.slots[10]).slots[3]).size(); index++) {
            if (Engine.getKind((Unit) ((Vector) ((Unit) node.slots[10]).slots[3]).elementAt(index)) == kind) {
                return true;
            }
        }
        return false;
    }

    public static ByteString loadText(int index) {
        Unit source = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12];
        Unit bundle = Dispatcher.load(Board.combine(Dispatcher.getHandle(source), getSecondaryId(source)));
        ByteString text = (ByteString) Board.readSlot(index, (Unit) bundle.slots[0]);
        Engine.release(bundle);
        return text;
    }

    public static boolean handleAction(int code, Unit node) {
        boolean handled = false;
        // -60 cancels only when slots[10] holds a nonzero value and does not count as handled; 39
        // always cancels and counts. State 141 uses the special cancel.
        if (code == -60) {
            if (((Unit) node.slots[10]).value != 0) {
                if (node.stateFlag != 141) {
                    Dispatcher.cancel(node);
                } else {
                    Dispatcher.cancelSpecial(node);
                }
            }
        } else if (code == 39) {
            if (node.stateFlag != 141) {
                Dispatcher.cancel(node);
            } else {
                Dispatcher.cancelSpecial(node);
            }
            handled = true;
        } else if (code == 100) {
            handled = Board.dispatch(getActionCode((Unit) node.slots[8]), node);
        }
        // Unhandled codes still return true when isHandledCode accepts them.
        if (!handled && !isHandledCode(code)) {
            return false;
        }
        return true;
    }

    /** Reads a big-endian 16-bit value. */
    public static short readShort(Unit stream) {
        // The left operand is evaluated first, so the first byte read is the high one; masking the
        // second keeps its sign bits out. Bytes 0x12, 0x34 give 0x1234.
        return (short) (Dispatcher.readByte(stream) << 8 | Dispatcher.readByte(stream) & 0xff);
    }

    private static void prepareSlots(Unit node) {
        Board.prepare(node);
        Unit first = (Unit) Board.readSlot(-1, (Unit) node.slots[6]);
        node.slots[13] = first;
        Unit second = (Unit) Board.readSlot(15, (Unit) ((Unit) node.slots[11]).slots[0]);
        node.slots[14] = second;
    }

    /** Length of a zero-terminated byte string. */
    public static int cStringLength(byte[] bytes) {
        int length;
        // The array must contain a zero byte, or the loop runs off its end; a leading zero gives
        // 0.
        for (length = 0; bytes[length] != 0; length++) {}
        return length;
    }

    public static void updateVisibility(Unit node) {
        if (node.intSlots[2] == 0) {
            Dispatcher.setSource(null, (Unit) node.slots[19]);
            setVisible(true, (Unit) node.slots[16]);
            setVisible(true, (Unit) node.slots[10]);
            setFocused(false, node);
            Engine.invalidate((Unit) node.slots[10]);
            Engine.invalidate((Unit) node.slots[16]);
            return;
        }
        setVisible(true, (Unit) node.slots[19]);
    }

    public static boolean isComplete(Unit node) {
        short type;
        // Walks up slots[14] only through type-31 nodes; any other type outside the listed set
        // counts as complete at once, and a listed type is complete only when its counter has
        // reached its target.
        for (; (type = node.stateFlag) != 36 && type != 4 && type != 57 && type != 76 && type != 78 && type != 139 && type != 217
                && type != 117; node = (Unit) node.slots[14]) {
            if (type != 31) {
                return true;
            }
        }
        Unit counter = (Unit) node.slots[2];
        if (counter.targetValue == counter.value) {
            return true;
        }
        return false;
    }

    public static void rewind(Unit node) {
        short type;
        // Types 96 and 29 zero their counter; 169, 163 and 172 restore intSlots[1] from
        // intSlots[0] only when the cell reads -124; others reset the node in slots[13], if any.
        if ((type = node.stateFlag) != 96 && type != 29) {
            if (type != 169 && type != 163 && type != 172) {
                if ((Unit) node.slots[13] != null) {
                    resetNode((Unit) node.slots[13]);
                }
                return;
            }
            if (Dispatcher.getCell(node.intSlots[1], node) == -124) {
                node.intSlots[1] = node.intSlots[0];
            }
            return;
        }
        node.counter = 0;
    }

    /** Maps control and special characters to printable ones or to 0. */
    public static byte sanitizeChar(byte ch, boolean showSoftHyphen) {
        int code;
        // 10, 13, 29, 31 and 255 become 0; 160 (no-break space) and 30 become a space; 173 (soft
        // hyphen) becomes '-' or 0; other bytes pass through.
        if ((code = ch & 0xff) != 10 && code != 13 && code != 31 && code != 29 && code != 255) {
            if (code != 160 && code != 30) {
                if (code == 173) {
                    if (showSoftHyphen) {
                        ch = 45;
                    } else {
                        ch = 0;
                    }
                }
            } else {
                ch = 32;
            }
        } else {
            ch = 0;
        }
        return ch;
    }

    public static void submit(Unit node) {
        Unit target = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
        Dispatcher.send(22, Engine.getIndex((Unit) node.slots[2]), 0, target);
        Board.reset((Unit) node.slots[0]);
        finishRequest(node);
    }

    private static void primeEngine(Unit atom) {
        Engine.mod(atom);
        Unit targetRect = (Unit) Board.readSlot(-1, (Unit) atom.slots[6]);
        atom.slots[15] = targetRect;
        Unit secondRect = new Unit(Board.getNodeAt(2, (Unit) atom.slots[13]), 15);
        atom.slots[14] = secondRect;
        processState((Unit) atom.slots[14]);
    }

    public static void buildText(Unit node) {
        ByteString text = new ByteString(Board.allocate(11));
        int selection = Engine.mapValue(Dispatcher.getSelection((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
        while (Board.appendNext(text, selection)) {}
        Dispatcher.setText(text, (Unit) node.slots[3]);
    }

    /** Appends an item to a linked list whose tail is in slot 2 and head in slot 3. */
    public static void append(Unit item, Unit list) {
        Unit tail = (Unit) list.slots[2];
        // The item becomes the tail, so its link is cleared; an empty list also takes it as head.
        item.slots[0] = null;
        if (tail != null) {
            tail.slots[0] = item;
        } else {
            list.slots[3] = item;
        }
        list.slots[2] = item;
        if (Engine.isActive(item)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    private static void disableEntry() {
        Dispatcher.setEnabled(false, Dispatcher.getChild(3, (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]));
    }

    public static Unit findByCode(int code, Unit node) {
        Unit found = null;
        for (int index = 0; index < ((Vector) node.slots[2]).size(); index++) {
            if (Engine.getCode((Unit) ((Vector) node.slots[2]).elementAt(index)) == code) {
                found = (Unit) ((Vector) node.slots[2]).elementAt(index);
                break;
            }
        }
        return found;
    }

    public static byte getTypeByte(Unit node) {
        short type;
        // Type-51 nodes are skipped through slots[4]; type 91 yields byte 2 of its data; any other
        // type yields 0 when slots[2] is set, otherwise recurses into slots[3].
        for (; (type = node.stateFlag) != 91; node = (Unit) node.slots[4]) {
            if (type != 51) {
                byte result;
                if ((byte[]) node.slots[2] != null) {
                    result = 0;
                } else {
                    result = getTypeByte((Unit) node.slots[3]);
                }
                return result;
            }
        }
        return ((byte[]) node.slots[0])[2];
    }

    public static void unregister(Unit node) {
        Unit registry;
        int index;
        if ((index = ((Vector) (registry = (Unit) Engine.getGameRoot().slots[6]).slots[0]).indexOf(node)) >= 0) {
            ((Vector) registry.slots[0]).setElementAt(null, index);
            registry.value = 1;
        }
    }

    public static Unit nextNode(Unit node) {
        Unit pool = (Unit) node.slots[1];
        int full;
        if (pool.intSlots[0] == ((Unit[]) pool.slots[0]).length) {
            full = 1;
        } else {
            full = 0;
        }
        Unit result;
        if (full == 0) {
            result = new Unit(216);
        } else {
            initNode(result = Engine.createNode((Unit) node.slots[1]));
        }
        return result;
    }

    public static boolean canUse(int key, Unit node) {
        int allowed = 0;
        if (isComplete(node) && Dispatcher.isReady(node)) {
            if (!Board.contains(key, (Unit) node.slots[10]) && !Board.contains(key, (Unit) node.slots[11])) {
                allowed = 0;
            } else {
                allowed = 1;
            }
        }
        if (allowed != 0) {
            return true;
        }
        return false;
    }

    /** Moves an item in front of another one in the same linked list. */
    public static void insertBefore(Unit item, Unit next, Unit list) {
        // Nothing moves when head equals tail (at most one item) or the item is its own successor.
        if ((Unit) list.slots[2] != (Unit) list.slots[3] && item != next) {
            // Detached first so the predecessor search cannot return the item itself; no
            // predecessor means next was the head.
            Engine.detach(item, list);
            Unit previous = Board.findBefore(next, list);
            item.slots[0] = next;
            if (previous != null) {
                previous.slots[0] = item;
                return;
            }
            list.slots[3] = item;
        }
    }

    public static int getEndValue(int key, int side, Unit node) {
        Unit range = Board.find(key, (Unit) node.slots[10]);
        if (side == 1) {
            return readValue((Unit) range.slots[1]);
        }
        return readValue((Unit) range.slots[0]);
    }

    public static int computeSize(Unit node) {
        short type;
        if ((type = node.stateFlag) != 39) {
            if (type != 82) {
                // Containers cost 8 plus their first intSlots[0] children; type 39 costs 4 plus
                // its length. Two type-39 children of length 3 give 8 + 7 + 7 = 22.
                int size = 8;
                for (int index = 0; index < node.intSlots[0]; index++) {
                    size += computeSize(((Unit[]) node.slots[0])[index]);
                }
                return size;
            }
            return node.intSlots[1];
        }
        return 4 + getLength(node);
    }

    /** Linear congruential generator on the shared random state. */
    public static int nextRandom() {
        int seed = Engine.randomState.intSlots[0];
        int[] state = Engine.randomState.intSlots;
        // Only the low 32 bits of next become the new state; the result is the part above bit 32,
        // masked non-negative. From seed 0, next is 2531011, the result is 0 and the state becomes
        // 2531011.
        long next = seed * 214013L + 2531011L;
        int result = (int) (next >> 32) & 0x7fffffff;
        state[0] = (int) next;
        return result;
    }

    public static void releaseCurrent(Unit node) {
        Unit owner;
        if (Dispatcher.getHandle(node) != -1 && (Unit) (owner = findOwner(Engine.getGameRoot())).slots[0] != null) {
            Engine.release((Unit) owner.slots[0]);
            // Cleared so a later call does not release the same unit again.
            owner.slots[0] = null;
        }
    }

    public static int countMissing(Unit node) {
        // Counts down from 3 for each of the three ids in slots[7] found in the current set; the
        // result is 0 to 3.
        int missing = 3;
        for (int index = 0; index < 3; index++) {
            Unit current = Engine.getCurrent((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
            if (Dispatcher.hasItem(((int[]) node.slots[7])[index], current)) {
                missing--;
            }
        }
        return missing;
    }

    public static void initQuad(int kind, int[] values, int flags, Unit node) {
        node.intSlots[1] = kind;
        node.slots[0] = new int[4];
        node.intSlots[0] = 4;
        node.intSlots[2] = flags;
        // values needs at least four entries; they are copied, so later changes to values do not
        // reach the node.
        for (int index = 0; index < 4; index++) {
            ((int[]) node.slots[0])[index] = values[index];
        }
    }

    public static void resetMode(Unit node) {
        if (node.stateFlag == 112) {
            node.intSlots[1] = 6;
            return;
        }
        int mode;
        if (node.intSlots[0] == -1) {
            mode = 2;
        } else {
            mode = node.intSlots[0];
        }
        node.intSlots[0] = mode;
        node.intSlots[1] = -1;
    }

    public static Unit selectMatching(Unit node) {
        Unit[] candidates = (Unit[]) node.slots[4];
        for (int index = 0; index < node.intSlots[1]; index++) {
            if (Engine.isActive(candidates[index])) {
                Unit filter = (Unit) node.slots[7];
                if (Engine.matches(Board.parentOf(candidates[index]), filter)) {
                    return candidates[index];
                }
            }
        }
        // With no active matching candidate the first is returned, so the array must not be empty.
        return candidates[0];
    }

    public static void assignSlot(int slot, Unit source, Unit owner) {
        Unit target = (Unit) owner.slots[13];
        // Slot 2 targets slots[14], any other slot slots[13]; a null source only hides the target.
        if (slot == 2) {
            target = (Unit) owner.slots[14];
        }
        if (source != null) {
            Engine.copyInto(source, target);
            Dispatcher.setSource((Unit) owner.slots[2], target);
            setVisible(true, target);
            bindSlot(slot, target, owner);
            return;
        }
        setVisible(false, target);
    }

    public static boolean isPlaying(Unit node) {
        Unit sound;
        if ((sound = (Unit) node.slots[0]) != null && (Player) sound.slots[2] != null) {
            // The state query runs under the lock, and the lock is released before returning.
            Dispatcher.lock();
            boolean playing;
            // 400 is the started state of a media player
            if (sound != null && getPlayerState(sound) == 400) {
                playing = true;
            } else {
                playing = false;
            }
            Engine.unlock();
            return playing;
        }
        return false;
    }

    public static short absoluteOffset(Unit node) {
        Unit parent;
        if ((parent = (Unit) node.slots[1]) == null) {
            return node.offset;
        }
        // Each level adds its offset and subtracts the parent's shortSlots[0]; the sum wraps to
        // short.
        return (short) (node.offset + absoluteOffset(parent) - parent.shortSlots[0]);
    }

    public static boolean isLinked(Unit node) {
        if (node.stateFlag == 162) {
            if ((byte) node.value != 6 && (byte) node.value != 0) {
                return true;
            }
            return false;
        }
        if ((Unit) node.slots[1] != null) {
            return true;
        }
        return false;
    }

    /** Unpacks one frame of 8- or 16-bit values from packed short data. */
    public static void readFrame(int frame, int[] out, int offset, short[] data) {
        short headerLength = data[0];
        short bytesPerValue = data[2];
        short count = data[1];
        // data[0] is the header length in shorts, data[1] the value count, data[2] bytes per
        // value; packed values start at short index 8 + header length.
        int start = 8 + headerLength;
        int position = Engine.frameIndex(frame, data) * bytesPerValue * count;
        // For 16-bit data the byte offset becomes a short index with start folded in; for 8-bit
        // data position stays a byte offset and start is added on each read.
        if (bytesPerValue > 1) {
            position = (position >> 1) + start;
        }
        for (int index = 0; index < count; index++) {
            short value;
            if (bytesPerValue == 2) {
                value = data[position];
            } else {
                // Two bytes per short, high byte first: even positions shift by 8, odd by 0, and
                // the byte cast sign-extends. Position 3 reads the low byte of data[start + 1].
                value = (byte) (data[start + (position >> 1)] >> ((~position & 1) << 3));
            }
            position++;
            // out must have room for count values from offset.
            out[index + offset] = value;
        }
    }

    public static int readValue(Unit node) {
        short type;
        if ((type = node.stateFlag) != 211) {
            if (type != 87) {
                return ((int[]) node.slots[0])[2];
            }
            return node.intSlots[1];
        }
        return node.intSlots[2];
    }

    public static int getLength(Unit node) {
        if (node.stateFlag == 39) {
            return node.intSlots[0];
        }
        int length;
        if ((int[]) node.slots[0] == null) {
            length = 0;
        } else {
            length = ((int[]) node.slots[0]).length;
        }
        return length;
    }

    public static void attachIfGroup(Unit item, Unit group) {
        if (group.stateFlag != 101) {
            return;
        }
        attach((Unit) group.slots[2], item, group);
    }

    public static int firstInt(Unit node) {
        short type;
        if ((type = node.stateFlag) != 190) {
            if (type != 102) {
                return node.intSlots[0];
            }
            return node.intSlots[0];
        }
        return node.intSlots[0];
    }

    public static Unit findOwner(Unit node) {
        for (; node.stateFlag == 231; node = (Unit) ((Unit) node.slots[9]).slots[14]) {}
        return (Unit) node.slots[5];
    }

    public static void markPath(Unit from, Unit to, int balance) {
        if (from == to) {
            return;
        }
        int nextBalance = balance;
        Unit marked = null;
        // Negative balance means from is that many levels below to, positive means to is deeper,
        // zero steps both; balance must equal the real depth difference or the walks never meet.
        if (balance <= 0) {
            // Marks are cleared on the from side going up; on the to side they are set after the
            // recursive call returns, so from the meeting point downward.
            Board.setMarked(false, from);
            from = Board.parentOf(from);
            nextBalance = balance + 1;
            if (from == to) {
                Board.setMarked(true, to);
            }
        }
        if (balance >= 0) {
            marked = to;
            to = Board.parentOf(to);
            nextBalance--;
        }
        markPath(from, to, nextBalance);
        if (marked != null) {
            Board.setMarked(true, marked);
        }
    }

    public static void addProgress(int amount, Unit node) {
        node.intSlots[6] = node.intSlots[6] + amount;
        // Triggers only when progress strictly exceeds the limit: with limit 10, reaching 10 does
        // nothing. Later calls dispatch again; unregister then finds nothing.
        if (node.intSlots[6] > node.intSlots[5]) {
            unregister(node);
            Board.dispatch(-75, node);
        }
    }

    public static boolean hasValue(int value, Unit node) {
        if (Engine.getValue((Unit) findEntry((Unit) node.slots[10]).slots[1]) == value) {
            return true;
        }
        return false;
    }

    public static void clearAndUpdate(Unit node) {
        Board.clear((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9]);
        Board.update(node);
    }

    public static boolean hasEndValue(int value, Unit node) {
        if (readValue((Unit) findEntry((Unit) node.slots[10]).slots[1]) == value) {
            return true;
        }
        return false;
    }

    /** Grows the buffer in steps of 16 bytes and copies the zero-terminated content. */
    public static void ensureCapacity(int length, ByteString text) {
        if (length + 1 > text.bytes.length) {
            byte[] old = text.bytes;
            // + binds tighter than >> and <<, so the size is ((length + 1) / 16 + 1) * 16: length
            // 20 gives 32, length 15 also 32, always a multiple of 16 above length + 1.
            text.bytes = new byte[(length + 1 >> 4) + 1 << 4];
            byte[] grown = text.bytes;
            int index = 0;
            // Copies up to and including the first zero byte, which the old buffer must hold. A
            // buffer already large enough is left as is and never shrinks.
            while (true) {
                byte ch;
                grown[index] = ch = old[index];
                if (ch == 0) {
                    return;
                }
                index++;
            }
        }
    }

    public static ByteString loadDefaultText(int index) {
        Unit bundle = Dispatcher.load(5111964);
        ByteString text = (ByteString) Board.readSlot(index, (Unit) bundle.slots[0]);
        Engine.release(bundle);
        return text;
    }

    /** Returns the cell stored at the given position, or -1 when it is empty. */
    public static int cellAt(int x, int y, Unit grid) {
        int cell;
        // Cells are stored plus one so 0 means empty. Index is stride intSlots[2] times (y * row
        // width intSlots[3] + x): stride 2, width 10, x 3, y 1 gives 26. Coordinates are not
        // checked.
        if ((cell = ((int[]) grid.slots[4])[grid.intSlots[2] * (y * grid.intSlots[3] + x)]) == 0) {
            return -1;
        }
        return cell - 1;
    }

    public static void startClue(clue target) {
        long now = System.currentTimeMillis();
        // -1 marks an unset start time, so only the first call records it.
        if (target.startTime == -1L) {
            target.startTime = now;
        }
        if (!target.solved && !target.failed && !target.skipped && !target.hidden) {
            Engine.trigger((short) 5, (short) 0, (short) 0, target);
        }
    }

    public Helper(Game game) {
        this.game = game;
        awards = new int[5];
    }

    public void reset() {
        time = 0;
        baseScore = 10000;
        titleIndex = -1;
        flagged = false;
        finished = false;
        penalty = 0;
        tally = 0;
        active = false;
        extraPoints = 0;
        bonusPoints = 0;
        bonusIndex = -1;
        completed = false;
        score = 0;
        totalScore = 0;
        evenSlot = true;
        group = -1;
        for (int index = 0; index < 5; index++) {
            awards[index] = 0;
        }
    }

    public void assign(int slot, int group) {
        this.slot = slot;
        evenSlot = false;
        if (this.slot % 2 == 0) {
            evenSlot = true;
        }
        this.group = group;
    }

    public void complete() {
        completed = true;
        computeScore();
    }

    public void computeTotal() {
        totalScore = score;
        for (int index = 0; index < 5; index++) {
            // Award i counts 10000 * (i + 1): awards {1, 0, 2, 0, 0} on score 5000 give 75000.
            // Uses score as it stands, so computeScore must run first.
            totalScore += awards[index] * 10000 * (index + 1);
        }
    }

    public void computeScore() {
        // Base 10000, no bonus, one extra point and penalty 2500 give 17500.
        score = baseScore;
        if (bonusIndex != -1) {
            score += Game.bonusValues[bonusIndex];
        }
        score += extraPoints * 10000;
        score += bonusPoints * 10000;
        score -= penalty;
    }

    public Text describe() {
        computeScore();
        int position = -1;
        for (int index = 0; index < game.playerCount; index++) {
            if (game.results[index] == this) {
                position = index;
                break;
            }
        }
        TextBuilder.begin();
        TextBuilder.append(game.getPlayerName(position));
        if (titleIndex != -1) {
            TextBuilder.appendText(": ");
            TextBuilder.appendString(Game.getTitleStringIds()[titleIndex]);
        }
        TextBuilder.newLine();
        TextBuilder.appendString(91);
        TextBuilder.appendSeparator();
        TextBuilder.append(game.formatScore(baseScore));
        TextBuilder.newLine();
        if (bonusIndex != -1) {
            TextBuilder.appendString(92);
            TextBuilder.appendSeparator();
            TextBuilder.append(game.formatScore(Game.bonusValues[bonusIndex]));
            TextBuilder.newLine();
        }
        TextBuilder.appendString(93);
        TextBuilder.appendSeparator();
        TextBuilder.append(game.formatScore((extraPoints + bonusPoints) * 10000));
        TextBuilder.newLine();
        TextBuilder.appendString(94);
        TextBuilder.appendSeparator();
        TextBuilder.append(game.formatScore(penalty));
        TextBuilder.newLine();
        if (!game.showTotals) {
            TextBuilder.appendString(95);
            TextBuilder.appendSeparator();
            TextBuilder.append(game.formatScore(score));
            TextBuilder.newLine();
            String count = new StringBuffer().append("").append(tally).toString();
            Text countText = new Text(count);
            TextBuilder.append(game.texts.format(60, countText));
            TextBuilder.newLine();
        } else {
            String count = new StringBuffer().append("").append(tally).toString();
            Text countText = new Text(count);
            TextBuilder.append(game.texts.format(60, countText));
            TextBuilder.appendText(": ");
            // totalScore is not recomputed here; it reflects the last computeTotal call.
            TextBuilder.append(game.formatScore(totalScore - score));
            TextBuilder.newLine();
            TextBuilder.appendString(95);
            TextBuilder.appendSeparator();
            TextBuilder.append(game.formatScore(totalScore));
        }
        return TextBuilder.build();
    }

    public void write(DataOutputStream stream) throws IOException {
        // Field order must match read exactly; the entity is stored by its index in the game.
        stream.writeInt(game.indexOfEntity(entity));
        stream.writeInt(level);
        stream.writeInt(stage);
        stream.writeInt(round);
        stream.writeBoolean(finished);
        stream.writeInt(time);
        stream.writeInt(titleIndex);
        stream.writeInt(baseScore);
        stream.writeInt(penalty);
        stream.writeBoolean(flagged);
        stream.writeInt(tally);
        stream.writeInt(bonusIndex);
        stream.writeBoolean(evenSlot);
        stream.writeBoolean(active);
        stream.writeInt(extraPoints);
        stream.writeInt(bonusPoints);
        stream.writeBoolean(completed);
        stream.writeInt(score);
        stream.writeInt(totalScore);
        stream.writeInt(slot);
        stream.writeInt(group);
        for (int index = 0; index < 5; index++) {
            stream.writeInt(awards[index]);
        }
    }

    public void read(DataInputStream stream) throws IOException {
        // Reads in the order write emits; change both together.
        int entityIndex = stream.readInt();
        entity = game.entityAt(entityIndex);
        level = stream.readInt();
        stage = stream.readInt();
        round = stream.readInt();
        finished = stream.readBoolean();
        time = stream.readInt();
        titleIndex = stream.readInt();
        baseScore = stream.readInt();
        penalty = stream.readInt();
        flagged = stream.readBoolean();
        tally = stream.readInt();
        bonusIndex = stream.readInt();
        evenSlot = stream.readBoolean();
        active = stream.readBoolean();
        extraPoints = stream.readInt();
        bonusPoints = stream.readInt();
        completed = stream.readBoolean();
        score = stream.readInt();
        totalScore = stream.readInt();
        slot = stream.readInt();
        group = stream.readInt();
        for (int index = 0; index < 5; index++) {
            awards[index] = stream.readInt();
        }
    }
}
