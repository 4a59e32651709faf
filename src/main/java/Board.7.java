import java.io.InputStream;

public class Board {
    int mode;
    boolean enabled;
    int offset;
    int count;

    /**
     * Advances intSlots[4] at most one step per call. Units with stateFlag 232 go 2, 3, 5, 6; the
     * others go 2, 3, 4, 5, 6. Reaching 6 runs the opcode and sets the max lengths.
     */
    public static void updateState(Unit unit, Unit board, Unit node) {
        if (node.stateFlag == 232) {
            int result;
            if ((result = Dispatcher.getCount(unit)) == 2) {
                unit.intSlots[4] = 3;
                return;
            } else if (result == 3) {
                unit.intSlots[4] = 5;
                return;
            } else if (result == 5) {
                Unit gameState = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                Dispatcher.executeOpcode(14, Engine.resolveSlot(Dispatcher.selectSibling(unit, board)), 0, gameState);
                unit.intSlots[4] = 6;
                // unit drops to length 3 and intSlots[2] = 0 only when the sibling's count is
                // already 6.
                if (Dispatcher.getCount(Dispatcher.selectSibling(unit, board)) == 6) {
                    Helper.setMaxLength(3, unit);
                    unit.intSlots[2] = 0;
                }

                Unit sibling;
                Helper.setMaxLength(2, sibling = Dispatcher.selectSibling(unit, board));
                sibling.intSlots[1] = 2;
            }
        } else {
            int result;
            if ((result = Dispatcher.getCount(unit)) == 2) {
                unit.intSlots[4] = 3;
                return;
            } else if (result == 3) {
                unit.intSlots[4] = 4;
                return;
            } else if (result == 4) {
                unit.intSlots[4] = 5;
                return;
            } else if (result == 5) {
                Unit gameState = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                Dispatcher.executeOpcode(13, Engine.resolveSlot(Engine.pickOther(Engine.resolveSlot(unit), 3, board)), Engine.resolveSlot(Engine.pickOther(Engine.resolveSlot(unit), 4, board)), gameState);
                unit.intSlots[4] = 6;

                Unit[] children = Helper.getChildArray(board);
                for (int i = 0; i < Helper.getCount(board); ++i) {
                    Unit child;
                    // Children are matched by resolved slot, not by reference. The matching one
                    // gets length 1 and intSlots[1] = 1; every other child gets 2.
                    if (Engine.resolveSlot(child = children[i]) != Engine.resolveSlot(unit)) {
                        Helper.setMaxLength(2, child);
                    } else {
                        Helper.setMaxLength(1, unit);
                        unit.intSlots[1] = 1;
                    }
                }
            }
        }

    }

    public static boolean isReady(Unit unit) {
        // Both must hold; slots[4] is not checked once slots[1] fails.
        if (Engine.isSatisfiable((Unit) unit.slots[1]) && Engine.isSatisfiable((Unit) unit.slots[4])) {
            return true;
        } else {
            return false;
        }
    }

    public static void initSegments(Unit unit, int mode, Unit other) {
        // With stateFlag 84, only slots[2] is placed, and mode 4 gets a different y and height
        // from the other modes.
        if (other.stateFlag == 84) {
            Dispatcher.insertChild(unit, (Unit) other.slots[2]);
            Dispatcher.setPlaneMode(mode, other);
            if (mode != 4) {
                Engine.setPosition(((Unit) other.slots[2]).cursor, (short) 0, (Unit) other.slots[2]);
                Engine.setSize(Engine.getX((Unit) other.slots[2]), (short) 136, (Unit) other.slots[2]);
            } else {
                Engine.setPosition(((Unit) other.slots[2]).cursor, (short) 123, (Unit) other.slots[2]);
                Engine.setSize(Engine.getX((Unit) other.slots[2]), (short) 13, (Unit) other.slots[2]);
            }
        } else {
            Dispatcher.insertChild(unit, (Unit) other.slots[2]);
            ((Unit) other.slots[2]).priority = 1;
            short width = Engine.getX(unit);
            short height = unit.result;
            // Mode 0 takes 12 off the height.
            int margin = mode == 0 ? 12 : 0;
            Engine.setSize(width, (short) (height - margin), (Unit) other.slots[2]);

            // Builds four wrappers in slots[5], each hidden and holding one visible node from
            // slots[4]. Each node is attached to slots[3] and marked dirty before it is inserted
            // into its wrapper.
            for (int joinKey = 0; joinKey < 4; ++joinKey) {
                ((Unit[]) other.slots[5])[joinKey] = new Unit(188);
                ((Unit[]) other.slots[5])[joinKey].priority = 1;
                Helper.setVisibleRecursive(false, ((Unit[]) other.slots[5])[joinKey]);
                Dispatcher.insertChild((Unit) other.slots[2], ((Unit[]) other.slots[5])[joinKey]);
                ((Unit[]) other.slots[4])[joinKey] = new Unit(212);
                Engine.attachChild((Unit) other.slots[3], ((Unit[]) other.slots[4])[joinKey]);
                Engine.markDirty(((Unit[]) other.slots[4])[joinKey]);
                Helper.setVisibleRecursive(true, ((Unit[]) other.slots[4])[joinKey]);
                Dispatcher.insertChild(((Unit[]) other.slots[5])[joinKey], ((Unit[]) other.slots[4])[joinKey]);
            }

        }
    }

    /**
     * Follows slots[0] links from the head in slots[3]. Index 0 returns the head itself, and no
     * bound is checked.
     */
    public static Unit getNodeAt(int index, Unit unit) {
        Unit result = (Unit) unit.slots[3];

        for (int joinKey = 0; joinKey < index; ++joinKey) {
            result = (Unit) result.slots[0];
        }

        return result;
    }

    public static void refreshSlots(int slot, Unit unit) {
        // Stored indices are one-based and 0 means empty. After subtracting 1, both -1 and
        // anything from 6 up go to the null branch.
        int firstIndex = ((Unit[]) unit.slots[16])[slot].intSlots[0] - 1;
        boolean[] flags = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[1];

        int variant;
        Unit cell;
        if (firstIndex != -1 && firstIndex < 6) {
            cell = ((Unit[]) unit.slots[16])[slot];
            Unit source = (Unit) unit.slots[4];
            variant = 0;
            if (!flags[firstIndex] && unit.shortSlots[3] != 0) {
                variant = 1;
            }

            Helper.dispatchToSide(1, Dispatcher.getChild(firstIndex, variant, source), cell);
        } else {
            Helper.dispatchToSide(1, null, ((Unit[]) unit.slots[16])[slot]);
        }

        int secondIndex = ((Unit[]) unit.slots[16])[slot].intSlots[1] - 1;
        flags = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[2];
        if (secondIndex != -1 && secondIndex < 9) {
            cell = ((Unit[]) unit.slots[16])[slot];
            Unit table = (Unit) unit.slots[18];
            variant = 0;
            // This is the test above with its sense reversed. For the same flag value, variant 1
            // is picked here exactly when the first side picks 0, though it reads a different flag
            // array (slots[2] rather than slots[1]).
            if (flags[secondIndex] || unit.shortSlots[3] == 0) {
                ++variant;
            }

            Unit bound = null;
            if (secondIndex != -1 && secondIndex < 9) {
                bound = ((Unit[]) table.slots[4])[secondIndex];
                // table.slots[3] holds two entries per index, chosen by variant; secondIndex 4
                // with variant 1 reads entry 9.
                Helper.updateBounds(((Unit[]) table.slots[3])[(secondIndex * 2) + variant], bound);
            }

            Helper.dispatchToSide(2, bound, cell);
        } else {
            Helper.dispatchToSide(2, null, ((Unit[]) unit.slots[16])[slot]);
        }

    }

    // Copies at most length bytes, stopping after the first zero byte.
    public static void copyUntilZero(byte[] dest, byte[] src, int destPos, int srcPos, int length) {
        for (int i = 0; i < length; ++i) {
            dest[destPos + i] = src[srcPos + i];
            // The zero byte is copied before stopping, so dest ends with it. Indices outside
            // either array throw ArrayIndexOutOfBoundsException.
            if (src[srcPos + i] == 0) {
                break;
            }
        }

    }

    public static void setStage(int stage, Unit unit) {
        // The previous stage is read before the overwrite, so finishTurn also runs on a change
        // from stage 0 to a nonzero stage, after repositioning.
        int previousStage = unit.intSlots[2];
        unit.intSlots[2] = stage;
        if (unit.intSlots[2] == 0) {
            Helper.finishTurn(unit);
        } else {
            Dispatcher.insertChild(getTarget((Unit) unit.slots[2]), (Unit) unit.slots[19]);
            // Centers slots[19] horizontally on slots[2]: cursor 10 with getX values 100 and 20
            // gives x 50. y is the sum of the two getY values minus 2.
            Engine.setPosition((short) (((Unit) unit.slots[2]).cursor + (Engine.getX((Unit) unit.slots[2]) - Engine.getX((Unit) unit.slots[19])) / 2), (short) (Engine.getY((Unit) unit.slots[2]) + Engine.getY((Unit) unit.slots[10]) - 2), (Unit) unit.slots[19]);
            Helper.setFlagAndRefresh(unit.intSlots[0], false, (Unit) unit.slots[6]);
            if (unit.intSlots[0] == 0) {
                // Only a slot value of 0 patches. The last argument is 1 in stage 1 for slots[6],
                // and the slots[7] call gets the opposite.
                patchJump((Unit) unit.slots[6], unit.intSlots[0], true, unit.intSlots[2] == 1 ? 1 : 0, unit);
            }

            Helper.setFlagAndRefresh(unit.intSlots[1], false, (Unit) unit.slots[7]);
            if (unit.intSlots[1] == 0) {
                patchJump((Unit) unit.slots[7], unit.intSlots[1], false, unit.intSlots[2] == 1 ? 0 : 1, unit);
            }

            if (previousStage == 0) {
                Helper.finishTurn(unit);
            }
        }

        Helper.layoutCentered(2, (Unit) unit.slots[14], unit);
        Helper.layoutCentered(1, (Unit) unit.slots[13], unit);
        Engine.refreshLayout(unit);
    }

    public static int getSpan(Unit unit) {
        // The difference is cast to short, so it wraps to 16 bits before being returned as an int.
        return (short) (Engine.getX((Unit) unit.slots[10]) - Engine.getX((Unit) unit.slots[2]));
    }

    /**
     * Draws text from start to start + length across consecutive rows of layout, each row with its
     * own font, and returns the row index where drawing ended.
     */
    public static int renderRange(Unit unit, ByteText text, int start, int length, short width, short height, short scale, int origin, int rowIndex, short spacing, Unit layout) {
        int pos = start;
        int row = rowIndex;
        int end = start + length;
        Unit font = ((Unit[]) layout.slots[4])[((byte[]) layout.slots[2])[rowIndex]];
        short x = (short) (width + scaledDelta((byte) layout.shortSlots[0], scale, spacing));
        boolean first = true;

        int count;
        while (pos < end) {
            // A row's characters run from origin up to the next row's start in slots[9]. Rows with
            // no characters draw nothing but still advance.
            count = ((short[]) layout.slots[9])[row + 1] - origin;
            if (count > 0) {
                int baselineOffset = Engine.getByteTag((Unit) layout.slots[3]) - Engine.getByteTag(font);
                // Clamps the segment to the range end: with 10 characters left in the row but only
                // 4 before end, count becomes 4.
                if (pos + count > end) {
                    count = end - pos;
                }

                Unit segmentFont = font;
                int segmentStart = pos;
                int segmentLength = count;
                boolean last;
                if (pos + count >= end) {
                    last = true;
                } else {
                    last = false;
                }

                short segmentWidth = (short) Dispatcher.measureText(text, segmentStart, segmentLength, last, first, segmentFont);
                short kerning = 0;
                // Only segments after the first get a kerning adjustment, taken from entry 4 of
                // the glyph's 8-short metrics record. A mapped index of 255 leaves it at 0.
                if (!first) {
                    Unit fontNode = font;
                    byte ch = text.bytes[pos];
                    boolean lastChar;
                    if (pos == end - 1) {
                        lastChar = true;
                    } else {
                        lastChar = false;
                    }

                    Unit glyphTable = (Unit) fontNode.slots[4];
                    Unit metrics = (Unit) fontNode.slots[3];
                    if (glyphTable.stateFlag == 91) {
                        short[] metricValues = (short[]) metrics.slots[1];
                        int glyphIndex = Dispatcher.mapByte(Helper.filterChar(ch, lastChar), glyphTable);
                        if (glyphIndex != 255) {
                            kerning = metricValues[(glyphIndex * 8) + 4];
                        }
                    }
                }

                Engine.drawClipped(text, x, (short) (height + baselineOffset), segmentWidth, (short) getHeaderByte(font), font, (byte) layout.shortSlots[0], pos, count, (short) (segmentWidth - kerning), unit);
                x += segmentWidth;
                first = false;
                pos += count;
            }

            if (pos >= end) {
                break;
            }

            // origin moves to the start of the next row, so the next count is that row's own
            // length.
            origin = ((short[]) layout.slots[9])[++row];
            font = ((Unit[]) layout.slots[4])[((byte[]) layout.slots[2])[row]];
        }

        return row;
    }

    public static void advanceState(Unit unit) {
        switch (unit.stateFlag) {
            case 48:
                unit.active = 0;
                return;
            case 163:
                unit.intSlots[3] = 8;
                unit.intSlots[2] += 1;
                return;
            case 167:
                // The counter at the current index never drops below zero.
                if (((int[]) unit.slots[0])[unit.intSlots[0]] > 0) {
                    ((int[]) unit.slots[0])[unit.intSlots[0]] -= 1;
                }

                unit.intSlots[0] = 6;
                return;
            case 172:
                if (unit.intSlots[3] == 0) {
                    Dispatcher.advanceToMark(unit);
                }

                unit.intSlots[3] = 10;
                unit.intSlots[2] += 1;
                return;
            case 176:
                unit.active = 0;
                // The first call moves intSlots[0] from 0 to 1, records slots[0][1] and sends
                // opcode 21. Every later call sets it to 2 and sends opcode 10.
                if (unit.intSlots[0] == 0) {
                    unit.intSlots[0] = 1;
                    unit.intSlots[1] = ((int[]) unit.slots[0])[1];
                    Dispatcher.executeOpcode(21, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                } else {
                    unit.intSlots[0] = 2;
                    Dispatcher.executeOpcode(10, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                }

                return;
            default:
                // Any other kind forwards to the child picked by intSlots[0], then sets
                // intSlots[0] to -1.
                advanceState(((Unit[]) unit.slots[0])[unit.intSlots[0]]);
                unit.intSlots[0] = -1;
        }
    }

    public static void closeStream(Unit unit) {
        try {
            ((InputStream) unit.slots[2]).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The slot is cleared even when close throws. A null slot throws NullPointerException
        // inside the try, which is caught and printed like any other failure.
        unit.slots[2] = null;
    }

    public static void handleMode(Unit unit) {
        Unit current;
        // Widths 3, 4 and 5 differ only in which record they draw. Any unlisted width goes
        // straight to finishUpdate.
        switch (Dispatcher.getWidth((current = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])))) {
            case 2:
                refreshFlags(unit);
                resetCounters((Unit) unit.slots[0]);
                setMode(8, (Unit) unit.slots[2]);
                relayout(Helper.loadRecordValue(0, current), Helper.loadRecordValue(Helper.mapStateIndex(((int[]) unit.slots[7])[0], false), current), Helper.loadRecordValue(Helper.mapStateIndex(((int[]) unit.slots[7])[1], false), current), Helper.loadRecordValue(Helper.mapStateIndex(((int[]) unit.slots[7])[2], false), current), (Unit) unit.slots[6]);
                resetCounters((Unit) unit.slots[5]);
                break;
            case 3:
                resetCounters((Unit) unit.slots[6]);
                ByteText depthText = Helper.loadRecordValue(Helper.mapStateIndex(findDepth(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])), true), current);
                setMode(5, (Unit) unit.slots[2]);
                drawRange(depthText, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
                break;
            case 4:
                resetCounters((Unit) unit.slots[6]);
                ByteText text = Helper.loadRecordValue(6, current);
                setMode(5, (Unit) unit.slots[2]);
                drawRange(text, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
                break;
            case 5:
                resetCounters((Unit) unit.slots[6]);
                ByteText text2 = Helper.loadRecordValue(7, current);
                setMode(5, (Unit) unit.slots[2]);
                drawRange(text2, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
        }

        Helper.finishUpdate(unit);
    }

    public static void drawRange(ByteText text, int corners, int slot, Unit target) {
        positionItem(text, corners, slot, 0, target);
    }

    private static void computeTotals(Unit unit) {
        Unit first = getNodeAt(0, (Unit) unit.slots[2]);
        Unit second = getNodeAt(1, (Unit) unit.slots[2]);
        Unit list = (Unit) unit.slots[2];
        Unit selected = getNodeAt(Engine.toOffset(unit.intSlots[0]), list);
        Unit last = getNodeAt(7, (Unit) unit.slots[2]);
        Unit target = (Unit) unit.slots[2];
        Unit container = (Unit) unit.slots[2];
        // The container's height is the sum of the heights of the four shown entries.
        Engine.setSize(Helper.measureBox(Engine.getX(container), container.result)[0],
                (short) (Helper.measureBox(Engine.getX(first), first.result)[1] + Helper.measureBox(Engine.getX(second), second.result)[1] + Helper.measureBox(Engine.getX(selected), selected.result)[1]
                + Helper.measureBox(Engine.getX(last), last.result)[1]), target);
    }

    public static void setMode(int newMode, Unit unit) {
        int var2 = newMode;
        // Units with stateFlag 30 keep their mode in intSlots[0] and only toggle slots[2]; the
        // branch below keeps it in intSlots[3].
        if (unit.stateFlag == 30) {
            unit.intSlots[0] = newMode;
            if (unit.intSlots[0] == 0) {
                Helper.setVisibleRecursive(false, (Unit) unit.slots[2]);
            } else {
                Helper.setVisibleRecursive(true, (Unit) unit.slots[2]);
            }

        } else {
            if (unit.intSlots[3] != var2) {
                // Undoes what the old mode did. Leaving 0 shows slots[2] again, leaving 3, 4, 5, 8
                // or 9 hides slots[5], and leaving 1 clears the border flags and then breaks.
                switch (unit.intSlots[3]) {
                    case 0:
                        Helper.setVisibleRecursive(true, (Unit) unit.slots[2]);
                        Unit list;
                        Unit owner;
                        // Pushes list onto the front of the chain held in owner.slots[3], unless
                        // owner.slots[2] and owner.slots[3] are already the same node.
                        if ((Unit) (owner = (Unit) (list = (Unit) unit.slots[9]).slots[1]).slots[2] != (Unit) owner.slots[3]) {
                            Engine.unlinkNode(list, owner);
                            list.slots[0] = owner.slots[3];
                            owner.slots[3] = list;
                        }

                        if (Engine.isActive(list)) {
                            Engine.getGameRoot().shortSlots[1] = 1;
                        }
                        break;
                    case 1:
                        Engine.applyBorderFlags(false, unit);
                    case 2:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                        Helper.setVisibleRecursive(false, (Unit) unit.slots[5]);
                }
            }

            // This runs after the switch above has undone the old mode. The new mode is stored
            // only at the end, so that switch could still read the old one. Cases fall through:
            // mode 1 also sets the child in slots[4] to mode 0, and mode 3 sets it to 1 and then
            // shows slots[5] like modes 4, 5, 8 and 9. Modes 6 and 7 change nothing here.
            switch (var2) {
                case 0:
                    Helper.setVisibleRecursive(false, (Unit) unit.slots[2]);
                    Engine.traverseTree((Unit) unit.slots[9]);
                    break;
                case 1:
                    Engine.applyBorderFlags(true, unit);
                case 2:
                    setMode(0, (Unit) unit.slots[4]);
                    break;
                case 3:
                    setMode(1, (Unit) unit.slots[4]);
                case 4:
                case 5:
                case 8:
                case 9:
                    Helper.setVisibleRecursive(true, (Unit) unit.slots[5]);
                case 6:
                case 7:
            }

            unit.intSlots[3] = var2;
        }
    }

    public static void updateLayout(Unit unit) {
        Dispatcher.insertChild((Unit) unit.slots[2], (Unit) unit.slots[11]);
        short y = 20;
        // stateFlag 71 puts slots[2] at the top instead of 20 down.
        if (unit.stateFlag == 71) {
            y = 0;
        }

        Engine.setPosition((short) 0, y, (Unit) unit.slots[2]);
        Engine.setSize((short) 128, pickGlyph(unit), (Unit) unit.slots[2]);
        Engine.setPosition((short) 0, (short) 0, (Unit) unit.slots[11]);
        Engine.setSize((short) 128, pickGlyph(unit), (Unit) unit.slots[11]);
        Dispatcher.insertChild((Unit) unit.slots[2], (Unit) unit.slots[22]);
        Engine.setPosition((short) 0, (short) 20, (Unit) unit.slots[22]);
        Dispatcher.insertChild((Unit) unit.slots[12], (Unit) unit.slots[21]);
        relink((Unit) unit.slots[11], (Unit) unit.slots[2]);
        initSegments((Unit) unit.slots[12], 2, (Unit) unit.slots[17]);
        Dispatcher.insertChild((Unit) unit.slots[2], (Unit) unit.slots[23]);
        // Right-aligns slots[23] within slots[2], 6 from the top.
        Engine.setPosition((short) (Engine.getX((Unit) unit.slots[2]) - Engine.getX((Unit) unit.slots[23])), (short) 6, (Unit) unit.slots[23]);
    }

    public static void applyChange(int value, int unitIndex, Unit unit) {
        // Values other than 10 are ignored.
        if (value == 10) {
            Helper.renderItem(unitIndex, false, (Unit) unit.slots[11]);
        }

    }

    public static void refreshCurrent(Unit unit) {
        Unit current = (Unit) readSlot(0, (Unit) ((Unit) unit.slots[7]).slots[0]);
        unit.slots[11] = current;
        // Mode 6 both expands and highlights; mode 7 only expands.
        boolean expanded = unit.intSlots[3] == 6 || unit.intSlots[3] == 7;
        int highlight = unit.intSlots[3] == 6 ? 1 : 0;
        Unit selected;
        // The priority and the root's shortSlots[1] change only when the highlight differs from
        // the current priority.
        if ((selected = (Unit) unit.slots[11]).priority != highlight) {
            selected.priority = (short) highlight;
            if (Engine.isActive(selected)) {
                Engine.getGameRoot().shortSlots[1] = 1;
            }
        }

        Helper.updateBounds((Unit) readSlot(expanded ? 2 : 1, (Unit) ((Unit) unit.slots[7]).slots[0]), (Unit) ((Unit) unit.slots[11]).slots[2]);
        Dispatcher.insertChild((Unit) unit.slots[2], (Unit) unit.slots[11]);
        Engine.advance(0, unit);
    }

    // Bits 19 and 20 of value carry the two flags.
    public static int applyFlags(int value, boolean flag1, boolean flag2) {
        int bits = 0;
        if (flag1) {
            bits = 524288;
        }

        if (flag2) {
            bits |= 1048576;
        }

        // Bits 19 and 20 are cleared before the new ones are OR-ed in, so a false flag turns its
        // bit off rather than leaving it set. For example, value 0x180005 with flag1 true and
        // flag2 false gives 0x080005.
        value &= -1572865;
        value |= bits;
        return value;
    }

    public static void fillGrid(boolean flag, Unit unit) {
        // refreshSlots reads shortSlots[3], so it is stored before the slot loop below.
        unit.shortSlots[3] = (short) (flag ? 1 : 0);
        int columns = ((Unit) unit.slots[5]).intSlots[3];

        for (int row = 0; row < ((Unit) unit.slots[5]).intSlots[0]; ++row) {
            for (int column = 0; column < ((Unit) unit.slots[5]).intSlots[3]; ++column) {
                int index;
                if ((index = Helper.lookupIndex(column, row, (Unit) unit.slots[5])) >= 0 && !isTypeKind(column, row, (Unit) unit.slots[5])) {
                    // slots[24] is row-major: with 4 columns, row 2, column 1 is cell 9. Cells
                    // with a negative index or that pass the kind test are left unchanged.
                    Engine.attachChild(pickChild(index, unit), ((Unit[]) unit.slots[24])[column + (row * columns)]);
                }
            }
        }

        // There are twelve slots, matching the 0 to 11 range that selectRow accepts.
        for (int slot = 0; slot < 12; ++slot) {
            if (Helper.hasSlotOfType(slot, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                Helper.resetCellBounds(slot, unit);
                refreshSlots(slot, unit);
                Engine.traverseTree(((Unit[]) unit.slots[16])[slot]);
            }
        }

    }

    public static int selectRow(int row, Unit unit) {
        // Out-of-range rows keep the previous selection, which is returned either way.
        if (row >= 0 && row < 12) {
            unit.intSlots[0] = row;
        }

        return unit.intSlots[0];
    }

    public static void handleTurn(Unit unit) {
        Unit current;
        if (Dispatcher.getCount(current = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) == 2 || Dispatcher.getCount(current) == 6) {
            ByteText text = Dispatcher.readSegment(current);
            drawRange(text, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[1]);
        } else if (Dispatcher.getCount(current) == 3) {
            Dispatcher.setEnabled(false, (Unit) unit.slots[1]);
            setMode(6, (Unit) unit.slots[2]);
            Helper.unloadLayer((Unit) unit.slots[3]);
            int offset = computeOffset(current);
            // Counts 3 and 4 adjust the counter by the table value keyed by that same number.
            Engine.adjustCounter(offset, Dispatcher.lookupTableValue(3, current));
            Helper.setChannelType(offset, unit);
        } else if (Dispatcher.getCount(current) == 4) {
            setMode(7, (Unit) unit.slots[2]);
            ByteText text = Dispatcher.readSegment(current);
            drawRange(text, 5, computeOffset(current), (Unit) unit.slots[0]);
            int offset = computeOffset(current);
            Engine.adjustCounter(offset, Dispatcher.lookupTableValue(4, current));
            Helper.setChannelType(offset, unit);
        } else if (Dispatcher.getCount(current) == 5) {
            setMode(5, (Unit) unit.slots[2]);
            Helper.setChannelType(Engine.resolveSlot(current), unit);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[1]);
            Helper.drainQueue(unit);
        }

        Helper.finishUpdate(unit);
    }

    public static Unit[] createDefaults() {
        Unit[] defaults;
        (defaults = new Unit[4])[0] = new Unit(51, 39);
        defaults[1] = new Unit(37, 39);
        defaults[3] = new Unit(400, 39);
        // Entries are filled out of order, but all four are set before return.
        defaults[2] = new Unit(13, 39);
        return defaults;
    }
}
