import java.util.Vector;

/**
 * Static helpers that write Unit trees into an output unit and build the text rows for a
 * selection.
 */
public class Helper {
        ScrollBar display;
        int leftPane;
        int lines;
        int textCount;
        int rightPane;
        int visibleLen;
        boolean hasDiff;
        int selected;
        int pauseCount;
        int[] values;

        // Writes the node u (and chained nodes) into h, depending on the node's kind.
        public static void writeInstruction(Unit h, Unit u) {
            // The loop lets kinds 97 and 112 move on to a chained node with continue instead of a
            // nested call, so long chains do not deepen the stack. Every other kind returns after
            // writing. Each byte value is narrowed with (byte), which keeps the low 8 bits, so 300
            // is written as 44. Any Unit reaching this method, including units taken from slots,
            // must be non-null, because u.stateFlag is read first.
            while (true) {
                switch (u.stateFlag) {
                    case 37:
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        return;
                    case 39: {
                        seekTo(0, u);
                        int flag;
                        if (u.result != 0) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        Board.writeInt(flag, h);
                        Dispatcher.appendBytes((byte[]) u.slots[0], getLength(u), h);
                        // active is cleared only after the bytes have been appended, so a failure
                        // part way through leaves it set.
                        u.active = 0;
                        return;
                    }
                    case 48: {
                        int count;
                        // The count byte is written before the elements, and the loop runs the
                        // full getCount times even when the byte wraps. For example, 200 entries
                        // are written as byte -56, and all 200 still follow. Each unit taken with
                        // nextQueued is pushed back with pushQueue after it is written.
                        Dispatcher.appendByte((byte) (count = getCount((Unit) u.slots[1])), h);
                        for (int i = 0; i < count; i++) {
                            Unit next;
                            writeInstruction(h,
                                    next = Engine.nextQueued((Unit) u.slots[1]));
                            Dispatcher.pushQueue(next, (Unit) u.slots[1]);
                        }
                        return;
                    }
                    case 87:
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        return;
                    case 97:
                        u = (Unit) u.slots[1];
                        continue;
                    case 107:
                        // Fields go out in the fixed order 7, 5, 4, 1, 2, 6, 0, 3, followed by
                        // three entries of slots[0]. The order is part of the output, so
                        // reordering these calls changes the bytes written.
                        Dispatcher.appendByte((byte) u.intSlots[7], h);
                        Dispatcher.appendByte((byte) u.intSlots[5], h);
                        Dispatcher.appendByte((byte) u.intSlots[4], h);
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[2], h);
                        Dispatcher.appendByte((byte) u.intSlots[6], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        Dispatcher.appendByte((byte) u.intSlots[3], h);
                        for (int i = 0; i < 3; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 112: {
                        // The write order is: child slots[10], four bytes, child slots[3], then 6,
                        // 9 and 12 flags from slots[1], slots[2] and slots[0], then children
                        // slots[4], slots[5], slots[9] and slots[8]. The flag arrays must hold at
                        // least that many entries, and each of these child slots must be non-null.
                        writeInstruction(h, (Unit) u.slots[10]);
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.active, h);
                        Dispatcher.appendByte((byte) u.cursor, h);
                        Dispatcher.appendByte((byte) u.result, h);
                        writeInstruction(h, (Unit) u.slots[3]);
                        boolean[] flags = (boolean[]) u.slots[1];
                        for (int i = 0; i < 6; i++) {
                            Engine.setFlag(flags[i], h);
                        }
                        boolean[] flags2 = (boolean[]) u.slots[2];
                        for (int i = 0; i < 9; i++) {
                            Engine.setFlag(flags2[i], h);
                        }
                        boolean[] flags3 = (boolean[]) u.slots[0];
                        for (int i = 0; i < 12; i++) {
                            Engine.setFlag(flags3[i], h);
                        }
                        writeInstruction(h, (Unit) u.slots[4]);
                        writeInstruction(h, (Unit) u.slots[5]);
                        writeInstruction(h, (Unit) u.slots[9]);
                        writeInstruction(h, (Unit) u.slots[8]);
                        // Only slots[11] may be null. When it is set, it is written next through
                        // the loop rather than through a nested call.
                        if ((Unit) u.slots[11] != null) {
                            u = (Unit) u.slots[11];
                            continue;
                        }
                        return;
                    }
                    case 137:
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        for (int i = 0; i < ((Vector) u.slots[3]).size(); i++) {
                            writeInstruction(h, (Unit)
                                    ((Vector) u.slots[3]).elementAt(i));
                        }
                        for (int i = 0; i < ((Vector) u.slots[4]).size(); i++) {
                            writeInstruction(h, (Unit)
                                    ((Vector) u.slots[4]).elementAt(i));
                        }
                        return;
                    case 144:
                        for (int i = 0; i < ((Vector) u.slots[0]).size(); i++) {
                            writeInstruction(h, (Unit)
                                    ((Vector) u.slots[0]).elementAt(i));
                        }
                        return;
                    case 150:
                        // The count goes out as a byte from intSlots[0], and the loop also runs
                        // intSlots[0] times. slots[0] therefore needs at least that many ints. A
                        // zero or negative count writes no ints.
                        Board.writeInt(u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        for (int i = 0; i < u.intSlots[0]; i++) {
                            Board.writeInt(((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 163:
                        Board.writeInt(u.intSlots[0], h);
                        Dispatcher.appendByte((byte) u.intSlots[2], h);
                        Dispatcher.appendByte((byte) u.intSlots[3], h);
                        return;
                    case 167:
                        for (int i = 0; i < 7; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        return;
                    case 169:
                        Board.writeInt(u.intSlots[0], h);
                        return;
                    case 172:
                        Board.writeInt(u.intSlots[0], h);
                        Dispatcher.appendByte((byte) u.intSlots[2], h);
                        Dispatcher.appendByte((byte) u.intSlots[3], h);
                        return;
                    case 174: {
                        // These settings come from the game root rather than from u, and all of
                        // them are read before the first write. The fixed values that follow (byte
                        // 0, false, two zero shorts and two ints of 1) fill their positions in the
                        // output.
                        Unit settings = (Unit)
                                ((Unit) Engine.getGameRoot().slots[9]).slots[9];
                        short activeFlag = settings.active;
                        short value = Engine.readValue((Unit) settings.slots[0]);
                        boolean flagged = Engine.isFlagged2(Dispatcher.getCachedTable());
                        Engine.setFlag(activeFlag != 0, h);
                        Engine.writeShort(value, h);
                        Dispatcher.appendByte((byte) 0, h);
                        Engine.setFlag(false, h);
                        Engine.writeShort((short) 0, h);
                        Engine.writeShort((short) 0, h);
                        Engine.setFlag(flagged, h);
                        Board.writeInt(1, h);
                        Board.writeInt(1, h);
                        Engine.setFlag(u.active != 0, h);
                        writeInstruction(h, (Unit) u.slots[0]);
                        int[] first = (int[]) u.slots[2];
                        for (int i = 0; i < 12; i++) {
                            Dispatcher.appendByte((byte) first[i], h);
                        }
                        int[] second = (int[]) u.slots[1];
                        for (int i = 0; i < 12; i++) {
                            Dispatcher.appendByte((byte) second[i], h);
                        }
                        // Marks the output with setToggle after the last field, as kind 225 also
                        // does.
                        Dispatcher.setToggle(true, h);
                        return;
                    }
                    case 176:
                        Board.writeInt(u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        Engine.setFlag(u.active != 0, h);
                        return;
                    case 199:
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        for (int i = 0; i < 12; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 206:
                        for (int i = 0; i < 3; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 210:
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        Engine.setFlag(u.result != 0, h);
                        return;
                    case 216:
                        for (int i = 0; i < 4; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 225:
                        // adjustCounter runs before u.active and the other fields are read, so the
                        // values written are the ones left after it runs.
                        Board.adjustCounter(u);
                        Dispatcher.appendByte((byte) u.active, h);
                        Board.writeInt(((Unit) u.slots[2]).intSlots[0], h);
                        for (int i = 0; i < 8; i++) {
                            Board.writeInt(((int[]) u.slots[4])[i], h);
                        }
                        Dispatcher.setToggle(true, h);
                        return;
                    default:
                        // Any kind not listed writes child slots[0], then every unit in the vector
                        // slots[2], then one byte and one flag.
                        writeInstruction(h, (Unit) u.slots[0]);
                        for (int i = 0; i < ((Vector) u.slots[2]).size(); i++) {
                            writeInstruction(h, (Unit)
                                    ((Vector) u.slots[2]).elementAt(i));
                        }
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Engine.setFlag(u.active != 0, h);
                        return;
                }
            }
        }

        /**
         * Rebuilds the label text for h according to its kind. Kinds 43 and 164 and the default
         * clear the layer in slots[12] before appending to it. Kind 4 clears nothing and appends
         * to slots[3]. Each while loop with an empty body repeats its call until the call returns
         * false.
         */
        public static void compileStatement(Unit h) {
            switch (h.stateFlag) {
                case 43: {
                    int idx2 = ((Unit) h.slots[17]).intSlots[2];
                    unloadLayer((Unit) h.slots[12]);
                    if (((Unit) h.slots[10]).active == 0) {
                        // Phase 7 uses template 9 as it is. Any other phase uses template 8 with
                        // idx2 filled in. When slots[10].active is non-zero, nothing is appended
                        // and clearState is not called, but the layer has already been unloaded.
                        if ((byte) getChild(idx2, (Unit) h.slots[17]).phase != 7) {
                            ByteText name = new ByteText(
                                    (ByteText) Board.readSlot(8, (Unit) h.slots[6]));
                            while (Board.tryAddByteRef(name, idx2)) {
                                ;
                            }
                            Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                        } else {
                            Dispatcher.appendIfNotEnd(new ByteText((ByteText) Board.readSlot(9, (Unit) h.slots[6])),
                                    (Unit) h.slots[12]);
                        }

                        clearState(h);
                    }
                    return;
                }

                case 164: {
                    unloadLayer((Unit) h.slots[12]);
                    int slotIndex = ((Unit) h.slots[14]).intSlots[2];
                    short kind = readFlagShort(
                            getChild(slotIndex, (Unit) h.slots[14]));
                    // Kinds 56–61, 62–70 and 71–78 select the flag arrays slots[1], slots[2] and
                    // slots[0] of the locals unit under the game root. slotIndex is reduced by 0,
                    // 6 and 15 to index them; for example, slotIndex 17 reads entry 2 of slots[0].
                    // A false flag picks the lower template (9, 11 or 13) and a true flag the
                    // higher one (10, 12 or 14). Kinds outside all three ranges leave the layer
                    // empty.
                    if (kind >= 56
                            && kind <= 61) {

                        int entry = 10;
                        if (!((boolean[])
                                ((Unit)
                                        ((Unit)
                                                Engine.getGameRoot().slots[9]).slots[11]).slots[
                                        1])[slotIndex]) {
                            entry = 9;
                        }
                        ByteText name = new ByteText((ByteText) Board.readSlot(entry, (Unit) h.slots[6]));
                        while (Board.tryAddByteRef(name, slotIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                        return;
                    }
                    if (kind >= 62
                            && kind <= 70) {

                        int offsetIndex = slotIndex - 6;
                        int entry = 12;
                        if (!((boolean[])
                                ((Unit)
                                        ((Unit)
                                                Engine.getGameRoot().slots[9]).slots[11]).slots[
                                        2])[offsetIndex]) {
                            entry = 11;
                        }
                        ByteText name = new ByteText((ByteText) Board.readSlot(entry, (Unit) h.slots[6]));
                        while (Engine.hasKeyword(name, offsetIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                        return;
                    }
                    if (kind >= 71
                            && kind <= 78) {

                        int offsetIndex = slotIndex - 6 - 9;
                        int entry = 14;
                        if (!((boolean[])
                                ((Unit)
                                        ((Unit)
                                                Engine.getGameRoot().slots[9]).slots[11]).slots[
                                        0])[offsetIndex]) {
                            entry = 13;
                        }
                        ByteText name = new ByteText((ByteText)
                                Board.readSlot(entry, (Unit) h.slots[6]));
                        while (Board.tryAddRef(name, offsetIndex)) {
                        }
                        Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                    }
                    return;
                }

                case 4: {
                    int varIndex;
                    // varIndex is assigned before getLimit is evaluated, since Java evaluates
                    // arguments left to right. A non-zero result picks entry 13; otherwise entry
                    // 12 is used.
                    if (findByKey(varIndex = Engine.getIndex((Unit) h.slots[2]),
                            Dispatcher.getLimit((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])).result != 0) {
                        ByteText indexedNameExt = new ByteText(Board.newEntryAt(13));
                        storeEntry(indexedNameExt, varIndex);
                        Dispatcher.appendIfNotEnd(indexedNameExt, (Unit) h.slots[3]);
                        return;
                    }
                    ByteText eName = new ByteText(Board.newEntryAt(12));
                    storeEntry(eName, varIndex);
                    Dispatcher.appendIfNotEnd(eName, (Unit) h.slots[3]);
                    return;
                }

                default: {
                    unloadLayer((Unit) h.slots[12]);
                    // The default kind branches on the current entry. A shortSlots[2] of 0 uses
                    // template 17. Otherwise the entry's type in intSlots[2] decides: 1 chooses
                    // template 15 or 18, and 2 chooses template 16 or 19. Any other type appends
                    // nothing.
                    if (((Unit) h.slots[14]).shortSlots[2] == 0) {
                        ByteText indexedName = new ByteText((ByteText) Board.readSlot(17, (Unit) h.slots[6]));
                        int varIndex = ((Unit) h.slots[14]).intSlots[2];
                        while (Board.tryAddRef(indexedName, varIndex)) {
                            ;
                        }
                        Unit locals = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                        // When the flag is set, a space and then entry 100 + index are appended;
                        // for example, index 3 adds entry 103.
                        if (isFlagEnabled(((Unit) h.slots[14]).intSlots[2], locals)) {
                            Engine.appendChars(Engine.fromString(" ").chars, indexedName);
                            Engine.appendChars(loadEntry(100 + ((Unit) h.slots[14]).intSlots[2]).chars, indexedName);
                        }
                        Dispatcher.appendIfNotEnd(indexedName, (Unit) h.slots[12]);
                        return;
                    }
                    Unit cRef;
                    if ((cRef = (Unit) h.slots[14]).shortSlots[2] != 0
                            && ((Unit[]) cRef.slots[16])[cRef.intSlots[2]].intSlots[2] == 1) {
                        int suffixIdx;
                        // -1 means there is no last index, and template 18 filled with the
                        // variable index is used instead.
                        if ((suffixIdx = Dispatcher.lastIndex((Unit) h.slots[14])) != -1) {
                            ByteText eName = new ByteText((ByteText) Board.readSlot(15, (Unit) h.slots[6]));
                            while (Board.tryAddByteRef(eName, suffixIdx)) {
                                ;
                            }
                            Dispatcher.appendIfNotEnd(eName, (Unit) h.slots[12]);
                            return;
                        }
                        ByteText indexedNameExt = new ByteText((ByteText) Board.readSlot(18, (Unit) h.slots[6]));
                        int varIndex = ((Unit) h.slots[14]).intSlots[2];
                        while (Board.tryAddRef(indexedNameExt, varIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(indexedNameExt, (Unit) h.slots[12]);
                        return;
                    }
                    Unit cRef2;
                    if ((cRef2 = (Unit) h.slots[14]).shortSlots[2] != 0
                            && ((Unit[]) cRef2.slots[16])[cRef2.intSlots[2]].intSlots[2] == 2) {
                        int cVarIdx;
                        // As above, -1 falls through to template 19 filled with the variable
                        // index.
                        if ((cVarIdx = Board.readLastIndex((Unit) h.slots[14])) != -1) {
                            ByteText eName2 = new ByteText((ByteText) Board.readSlot(16, (Unit) h.slots[6]));
                            while (Engine.hasKeyword(eName2, cVarIdx)) {
                                ;
                            }
                            Dispatcher.appendIfNotEnd(eName2, (Unit) h.slots[12]);
                            return;
                        }
                        ByteText indexedGlobal = new ByteText((ByteText) Board.readSlot(19, (Unit) h.slots[6]));
                        int varIndex = ((Unit) h.slots[14]).intSlots[2];
                        while (Board.tryAddRef(indexedGlobal, varIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(indexedGlobal, (Unit) h.slots[12]);
                    }
                    return;
                }
            }
        }

        /**
         * Computes the root's X plus the root's summed width, minus the width of the available
         * node. For example, 10 + 240 − 100 = 150. The result is narrowed to short.
         */
        public static short computeWidth(Unit h) {
            Unit rt = Dispatcher.getGameRootFromNode(h);
            short scrW = Engine.sumWidths(rt);
            return (short) (Engine.getX(rt) + scrW - Engine.sumWidths(pickAvailable(h)));
        }

        /**
         * Rebuilds one row per entry for idx. Each row is a label and an item, stored in
         * slots[16], slots[18] and slots[14].
         */
        public static void allocateLocals(int idx, Unit h) {
            Board.clearSlots2(h);
            // Phase 7 forces idx to 7. That index takes the count without a type match, and its
            // placeholder uses template 14.
            if ((byte) getChild(idx, (Unit) h.slots[17]).phase == 7) {
                idx = 7;
            }
            int hasType;
            if (findChildByType(idx, (Unit)
                    ((Unit) ((Unit)
                            Engine.getGameRoot().slots[9]).slots[11]).slots[10]) == null) {
                hasType = 0;
            } else {
                hasType = 1;
            }
            // intSlots[5] is only written here; otherwise it keeps whatever value clearSlots2
            // left.
            if (hasType != 0 || idx == 7) {
                h.intSlots[5] = getCount(Board.getNodeAt(idx, (Unit)
                        ((Unit) ((Unit)
                                Engine.getGameRoot().slots[9]).slots[11]).slots[4]));
            }
            boolean highlight = false;
            short y = 0;
            Unit container = Board.getEntryAt(0, (Unit) h.slots[16]);
            Unit padType = (Unit) Board.readSlot(5, (Unit) ((Unit) h.slots[5]).slots[0]);
            int numChildren;
            // At least one row is always built: a zero count gives a single row from the template.
            if (h.intSlots[5] == 0) {
                numChildren = 1;
            } else {
                numChildren = h.intSlots[5];
            }

            Unit child;
            (child = (Unit) h.slots[16]).intSlots[0] = numChildren;
            Unit[] resized = new Unit[child.intSlots[0]];
            int minTB;
            // Keeps the first min(new, old) entries, so shrinking drops the tail and growing
            // leaves the new entries null.
            if (child.intSlots[0] < child.intSlots[1]) {
                minTB = child.intSlots[0];
            } else {
                minTB = child.intSlots[1];
            }
            for (int i = 0; i < minTB; i++) {
                resized[i] = ((Unit[]) child.slots[4])[i];
            }
            child.slots[4] = resized;
            ((Unit) h.slots[16]).intSlots[1] = numChildren;

            h.slots[14] = new Unit[numChildren];
            for (int i1 = 0; i1 < ((Unit[]) h.slots[14]).length; i1++) {
                ((Unit[]) h.slots[14])[i1] = null;
            }

            h.slots[18] = new Unit[numChildren];
            for (int j = 0; j < ((Unit[]) h.slots[18]).length; j++) {
                ((Unit[]) h.slots[18])[j] = null;
            }

            for (int k = 0; k < numChildren; k++) {
                ByteText contText;
                if (h.intSlots[5] == 0) {
                    int entry;
                    if (idx == 7) {
                        entry = 14;
                    } else {
                        entry = 13;
                    }
                    ByteText text = new ByteText(
                            (ByteText) Board.readSlot(entry,
                                    (Unit) ((Unit) h.slots[5]).slots[0]));
                    contText = text;
                    while (Board.tryAddByteRef(text, idx)) {
                        ;
                    }
                } else {
                    Unit sysUnit = (Unit) ((Unit) ((Unit)
                            Engine.getGameRoot().slots[9]).slots[11]).slots[4];
                    ByteText text = new ByteText(
                            lookupEntry(((int[]) Board.getNodeAt(idx, sysUnit).slots[0])[h.intSlots[5] - k - 1]));
                    contText = text;
                    Engine.matchSuffix(text, idx);
                    // Index 7 has no type child, so attachSlots is skipped for it.
                    if (idx != 7) {
                        Dispatcher.attachSlots(text, findChildByType(idx, (Unit)
                                ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
                    }
                }
                Unit label = new Unit(89);

                Unit[] nodeStage;
                (nodeStage = new Unit[2])[0] = (Unit) Board.readSlot(10,
                        (Unit) ((Unit) h.slots[5]).slots[0]);
                nodeStage[1] = (Unit) Board.readSlot(11,
                        (Unit) ((Unit) h.slots[5]).slots[0]);

                if ((Unit[]) label.slots[4] != null) {
                    label.slots[4] = null;
                }
                label.slots[3] = nodeStage[0];
                Unit[] pool2 = new Unit[2];
                for (int ii = 0; ii < 2; ii++) {
                    pool2[ii] = nodeStage[ii];
                }
                label.slots[4] = pool2;
                createUnitTree(label);
                // Any active label sets shortSlots[1] of the game root to 1.
                if (Engine.isActive(label)) {
                    Engine.getGameRoot().shortSlots[1] = 1;
                }
                Engine.setSize(computeOffsets(Engine.getX(padType), padType.result)[0],
                        computeOffsets(Engine.getX(padType), padType.result)[1], label);
                // Phase is forced to 1, and the tree is rebuilt because the phase is then
                // non-zero.
                if (1 != label.phase) {
                    label.phase = 1;
                    if (label.phase != 0) {
                        createUnitTree(label);
                    }
                    if (Engine.isActive(label)) {
                        Engine.getGameRoot().shortSlots[1] = 1;
                    }
                }
                Engine.setText(contText, label);

                // Row k is stored at the same index in slots[16], slots[18] and slots[14]. The
                // item is added to the container before its label, and both use the row offset y.
                Dispatcher.storeChild(k, label, (Unit) h.slots[16]);
                ((Unit[]) h.slots[18])[k] = label;
                Unit item = new Unit(label.shortSlots[2], highlight);
                ((Unit[]) h.slots[14])[k] = item;
                prepareNode(item);
                Engine.execute(item);
                Engine.setCacheTable((short) 0, y, item);
                Dispatcher.addChild(container, item);
                Dispatcher.addChild(container, label);
                Engine.setCacheTable((short) 7, y, label);

                boolean padMode;
                // highlight alternates starting from false, so rows 0, 2, 4 get false and rows 1,
                // 3 get true.
                if (!highlight) {
                    padMode = true;
                } else {
                    padMode = false;
                }
                highlight = padMode;
                // y grows by each item's result, so every row starts below the previous one. For
                // example, heights 12 and 14 place rows at 0, 12 and 26.
                y += item.result;
            }
            Unit itemClass = (Unit) h.slots[16];
            // Highlight, scrollers and label layout are updated once, after all rows are in place.
            Engine.updateHighlight(itemClass);
            Dispatcher.updateScrollers(itemClass);
            Board.layoutLabels((Unit) h.slots[15]);
        }

        /**
         * Sets intSlots[0] to level when that level's count in slots[0] is positive, and to 6
         * otherwise. level must be within the bounds of slots[0].
         */
        public static void buildNode(int level, Unit toNode) {
            if (((int[]) toNode.slots[0])[level] > 0) {
                toNode.intSlots[0] = level;
                return;
            }
            toNode.intSlots[0] = 6;
        }

    }
