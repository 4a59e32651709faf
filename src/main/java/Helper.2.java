import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Helper {

    SpriteData owner;
    int frameCount;
    int count;

    /**
     * Advances the unit's state, kept in intSlots[0], by one step for event i. State 2 runs its
     * whole build whatever i is.
     */
    public static void step(int i, Unit unit) {
        Unit other;
        switch(unit.intSlots[0]) {
            case 0:
                if(i == 0) {
                    Unit cursor = (Unit) unit.slots[1];
                    Helper.resetLength(cursor);
                    Helper.refreshRoot();
                    // A zero sum selects row 0 and resets the counter with 2. A nonzero sum moves
                    // to state 1 instead.
                    if(Engine.sumArray((int[]) ((Unit) unit.slots[1]).slots[2]) == 0) {
                        Board.selectRow(0, (Unit) unit.slots[1]);
                        Dispatcher.resetCounter2(2, unit);
                    } else {
                        unit.intSlots[0] = 1;
                    }
                } else {
                    Dispatcher.resetCounter2(2, unit);
                }
            break;
            case 1:
                Dispatcher.resetCounter2(i, unit);
            break;
            case 2: {
                int mode = Dispatcher.getMode(unit);
                Unit v = null;
                // v stays null for any mode other than 0 or 1 and is passed to initNode as it is.
                if(mode == 0) {
                    v = new Unit(163);
                } else if(mode == 1) {
                    v = new Unit(172);
                }
                Unit render = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                Unit board = (Unit) unit.slots[0];
                Unit secondModel = new Unit(137);
                int size = 2;
                int coords[] = new int[size];
                for(int j = 0; j < coords.length; j++) {
                    coords[j] = -1;
                }
                // Board values are read by position: indexes 0-1 are the coordinates, 2 and 4 go
                // to intSlots[0] and [2], 3 is the group count, and group records start at 5.
                // Every read after that advances a shared position, so the read order must match
                // the stored order. Unboxing throws if a slot is null or not an Integer.
                coords[0] = (Integer) Board.readSlot(0, (Unit) ((Unit) board.slots[0]).slots[0]);
                coords[1] = (Integer) Board.readSlot(1, (Unit) ((Unit) board.slots[0]).slots[0]);
                secondModel.slots[1] = coords;
                secondModel.intSlots[0] = (Integer) Board.readSlot(2, (Unit) ((Unit) board.slots[0]).slots[0]);
                int size2 = (Integer) Board.readSlot(3, (Unit) ((Unit) board.slots[0]).slots[0]);
                int pos = 5;
                secondModel.intSlots[2] = (Integer) Board.readSlot(4, (Unit) ((Unit) board.slots[0]).slots[0]);
                for(int groupIndex = 0; groupIndex < size2; groupIndex++) {
                    Unit group = new Unit(211);
                    for(int field = 0; field < 4; field++) {
                        // When field 3 is read, pos already points past the entry count, so the
                        // entries sit directly after it.
                        int s = (Integer) Board.readSlot(pos++, (Unit) ((Unit) board.slots[0]).slots[0]);
                        switch(field) {
                            case 0:
                                Engine.removeChildByType(s, group);
                            break;
                            case 1:
                                Board.setLimit(s, group);
                            break;
                            case 2:
                                Dispatcher.setValueByType(s, group);
                            break;
                            case 3:
                                if(s != 0) {
                                    // each entry takes three slots: value, flag, extra value
                                    for(int entryIndex = 0; entryIndex < s; entryIndex++) {
                                        int entryStart = pos;
                                        Unit entry = new Unit(210);
                                        Dispatcher.setValue(((Integer) Board.readSlot(pos, (Unit) ((Unit) board.slots[0]).slots[0])).intValue(), entry);
                                        int flag = ((Integer) Board.readSlot(pos + 1, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                                        // Only a stored 1 makes the entry active; any other value
                                        // gives 0.
                                        entry.active = flag != 1 ? (short) 0 : (short) 1;
                                        int entryValue = (Integer) Board.readSlot(entryStart + 2, (Unit) ((Unit) board.slots[0]).slots[0]);
                                        entry.intSlots[1] = entryValue;
                                        ((Vector) group.slots[2]).addElement(entry);
                                        pos += 3;
                                    }
                                }
                            break;
                        }
                    }
                    ((Vector) secondModel.slots[3]).addElement(group);
                }
                int dataStart = pos;
                int cols = ((Integer) Board.readSlot(dataStart++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                int rows = ((Integer) Board.readSlot(dataStart++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                Unit cellData = (Unit) Board.readSlot(dataStart++, (Unit) ((Unit) board.slots[0]).slots[0]);
                // Multiplication binds tighter than the shift, so this is cols * rows * 2; for
                // example, 3 columns and 4 rows give 24 ints. cellData.slots[0] must hold at least
                // that many values, or the copy below runs past its end.
                int cellCount = cols * rows << 1;
                int[] array = new int[cellCount];
                int idx = 0;
                for(idx = 0; idx < array.length; idx++) {
                    array[idx] = -1;
                }
                for(idx = 0; idx < cellCount; idx++) {
                    array[idx] = ((int[]) cellData.slots[0])[idx];
                }
                Unit secondModel2 = new Unit(array, rows, cols);
                secondModel.slots[0] = secondModel2;
                int symbolPos = dataStart;
                int symbols = ((Integer) Board.readSlot(symbolPos++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                // Each symbol record is laid out as: one value for the symbol unit, its line
                // variants, five slots per piece (a type then four values), then two attribute
                // sets of eight. A two-count symbol with two pieces therefore spans 1 + 10 + 10 +
                // 16 = 37 slots.
                for(int symbolIndex = 0; symbolIndex < symbols; symbolIndex++) {
                    Unit symbolUnit = new Unit(((Integer) Board.readSlot(symbolPos++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue(), 190);
                    ((Vector) secondModel.slots[2]).addElement(symbolUnit);
                    int symbolStart = symbolPos;
                    int variantCount = Helper.getCount(symbolUnit) == 2 ? 2 : 1;
                    for(int j = 0; j < variantCount; j++) {
                        int lineCount = Helper.getCount(symbolUnit) == 2 ? 5 : 6;
                        int symbolOffset = symbolStart;
                        boolean mirrored = variantCount == 1;
                        int[] symbolLines = new int[7];
                        for(int k0 = 0; k0 < symbolLines.length; k0++) {
                            symbolLines[k0] = -1;
                        }
                        int row = -1;
                        int ky = -1;
                        // The loop fills a 7-slot line array. A single 6-line variant skips index
                        // 1 and fills 0 and 2-6. Each 5-line variant of a two-count symbol jumps
                        // from 4 to 6 and fills 0-3 and 6. Slots left unfilled keep -1. Once row
                        // reaches lineCount, the && stops before ky is advanced again.
                        while(++row < lineCount && ++ky < 7) {
                            int rowValue = (Integer) Board.readSlot(symbolOffset + row, (Unit) ((Unit) board.slots[0]).slots[0]);
                            // skip the line slot that this variant leaves unset
                            if(mirrored) {
                                if(ky == 1) {
                                    ky = 2;
                                }
                            } else if(ky == 4) {
                                ky = 6;
                            }
                            symbolLines[ky] = rowValue;
                        }
                        ((int[][]) symbolUnit.slots[2])[j] = symbolLines;
                        symbolStart += lineCount;
                    }
                    for(int pieceIndex = 0; pieceIndex < Helper.getCount(symbolUnit); pieceIndex++) {
                        Unit piece = new Unit(107);
                        Unit board2 = (Unit) ((Unit) board.slots[0]).slots[0];
                        // The piece type sits at symbolStart and its four values in the next four
                        // slots; the step of 5 below moves past all of them.
                        int dataOffset = symbolStart + 1;
                        Dispatcher.setValueByType(((Integer) Board.readSlot(symbolStart, board2)).intValue(), piece);
                        for(int k = 0; k < 4; k++) {
                            int ptr = dataOffset + k;
                            int value = (Integer) Board.readSlot(ptr, (Unit) ((Unit) board.slots[0]).slots[0]);
                            ((int[]) piece.slots[2])[k] = value;
                        }
                        ((Unit[]) symbolUnit.slots[0])[pieceIndex] = piece;
                        Unit secondModel3 = new Unit(symbolUnit, piece, 97);
                        ((Vector) secondModel.slots[4]).addElement(secondModel3);
                        symbolStart += 5;
                    }
                    for(int attrSet = 0; attrSet < 2; attrSet++) {
                        int symbolOffset2 = symbolStart;
                        int[] attributes = new int[8];
                        for(int attrIndex = 0; attrIndex < attributes.length; attrIndex++) {
                            attributes[attrIndex] = -1;
                        }
                        for(int attrIndex = 0; attrIndex < 8; attrIndex++) {
                            int ptr2 = symbolOffset2 + attrIndex;
                            int value2 = (Integer) Board.readSlot(ptr2, (Unit) ((Unit) board.slots[0]).slots[0]);
                            attributes[attrIndex] = value2;
                        }
                        ((int[][]) symbolUnit.slots[1])[attrSet] = attributes;
                        symbolStart += 8;
                    }
                    symbolPos = symbolStart;
                }
                for(int n = 0; n < ((Vector) secondModel.slots[3]).size(); n++) {
                    Unit group = (Unit) ((Vector) secondModel.slots[3]).elementAt(n);
                    Unit point = Helper.makePoint(6, 9);
                    group.slots[0] = point;
                }
                for(int n = 0; n < ((Vector) secondModel.slots[3]).size(); n++) {
                    Unit group = (Unit) ((Vector) secondModel.slots[3]).elementAt(n);
                    Unit point = Helper.makePoint(
                            Engine.resolveSlot(group),
                            Helper.getValue(group)
                    );
                    group.slots[1] = point;
                }
                // board.intSlots[0] chooses the rule. With 0, groups at level 1 or 3 get 1 or 3
                // passed to setValueByType. With 1, every entry gets result 1, and levels 1 and 2
                // get 3 and 1. Any other value shuffles the groups.
                if(board.intSlots[0] == 0) {
                    Vector vector = (Vector) secondModel.slots[3];
                    int size3 = vector.size();
                    for(int k = 0; k < size3; k++) {
                        Unit symbol = (Unit) vector.elementAt(k);
                        if(Engine.getLevel(symbol) == 1) {
                            Dispatcher.setValueByType(1, symbol);
                        } else if(Engine.getLevel(symbol) == 3) {
                            Dispatcher.setValueByType(3, symbol);
                        }
                    }
                } else if(board.intSlots[0] == 1) {
                    Vector vector = (Vector) secondModel.slots[3];
                    int size3 = vector.size();
                    for(int x = 0; x < size3; x++) {
                        Unit symbol = (Unit) vector.elementAt(x);
                        Vector symbolSet = (Vector) symbol.slots[2];
                        int symbolSetSize = symbolSet.size();
                        for(int y = 0; y < symbolSetSize; y++) {
                            ((Unit) symbolSet.elementAt(y)).result = 1;
                        }
                        if(Engine.getLevel(symbol) == 1) {
                            Dispatcher.setValueByType(3, symbol);
                        } else if(Engine.getLevel(symbol) == 2) {
                            Dispatcher.setValueByType(1, symbol);
                        }
                    }
                } else {
                    // shuffle the slot values between random pairs
                    Vector vector = (Vector) secondModel.slots[3];
                    for(int k = 0; k < vector.size(); k++) {
                        int num1 = Engine.resolveSlot((Unit) vector.elementAt(k));
                        // The random partner may be the entry itself. num1 is read before the
                        // target is overwritten, so the two values really trade places.
                        int swapIndex = Helper.nextRandom() % vector.size();
                        Unit target = (Unit) vector.elementAt(k);
                        Dispatcher.setValueByType(Engine.resolveSlot((Unit) vector.elementAt(swapIndex)), target);
                        Dispatcher.setValueByType(num1, (Unit) vector.elementAt(swapIndex));
                    }
                }
                int level;
                if(board.intSlots[0] == 2 || board.intSlots[0] == 3 || board.intSlots[0] == 4) {
                    level = -1;
                    int size3 = ((Vector) secondModel.slots[3]).size();
                    // At least one group is required here; with none, the modulo divides by zero.
                    int candidate = Helper.nextRandom() % size3;
                    // This loop ends only if some group resolves to a slot other than 6; otherwise
                    // it never ends. Checking starts at candidate + 1, not at the random pick
                    // itself.
                    while(level == -1) {
                        candidate = (candidate + 1) % size3;
                        int slot = Engine.resolveSlot((Unit) ((Vector) secondModel.slots[3]).elementAt(candidate));
                        if(slot != 6) {
                            level = Engine.getLevel((Unit) ((Vector) secondModel.slots[3]).elementAt(candidate));
                        }
                    }
                    secondModel.intSlots[1] = level;
                    Board.currentState(secondModel);
                } else {
                    secondModel.intSlots[1] = ((Unit) secondModel.slots[0]).intSlots[1];
                    Board.currentState(secondModel);
                }
                // The state returned here is the one marked active. The calls in both branches
                // above run only after intSlots[1] holds the chosen level.
                Unit board3 = Board.currentState(secondModel);
                board3.active = (short) 1;
                for(int n = 0; n < ((Vector) secondModel.slots[2]).size(); n++) {
                    Unit symbolUnit = (Unit) ((Vector) secondModel.slots[2]).elementAt(n);
                    if(Helper.getCount(symbolUnit) == 2) {
                        Unit[] childArray = Helper.getChildArray(symbolUnit);
                        // For each of the two children, the child found by its resolved slot gets
                        // the index k in both intSlots[0] and intSlots[3].
                        for(int k = 0; k < 2; k++) {
                            Helper.findChildByType(Engine.resolveSlot(childArray[k]), symbolUnit).intSlots[0] = k;
                            Helper.findChildByType(Engine.resolveSlot(childArray[k]), symbolUnit).intSlots[3] = k;
                        }
                    }
                }
                Engine.initNode(secondModel, v, render);
                Unit item = Dispatcher.getItem(3, (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]);
                if(item.result != 0) {
                    Dispatcher.applyItem(item, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Dispatcher.executeOpcode(24, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                } else {
                    Dispatcher.executeOpcode(17, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                }
                // The next state follows render's index value: 6 leads to state 3, 0 to 5, 7 to 7,
                // and anything else to 4.
                if(Engine.getIndexValue(render) == 6) {
                    unit.intSlots[0] = 3;
                } else {
                    if(Engine.getIndexValue(render) == 0) {
                        unit.intSlots[0] = 5;
                    } else if(Engine.getIndexValue(render) == 7) {
                        unit.intSlots[0] = 7;
                    } else {
                        unit.intSlots[0] = 4;
                    }
                }
            }
            break;
            case 3:
                unit.intSlots[0] = 4;
                Dispatcher.executeOpcode(16, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
            break;
            case 4:
                // Event 7 clears the cursor but still reaches resetLayout below. Events 8, 10 and
                // 11 change state and return, and 9 does nothing.
                if(i == 7) {
                    other = (Unit) unit.slots[1];
                    other.intSlots[0] = -1;
                    other.intSlots[1] = -1;
                }
                if(i == 8) {
                    unit.intSlots[0] = 6;
                    return;
                }
                if(i == 10) {
                    unit.intSlots[0] = 5;
                    Dispatcher.executeOpcode(1, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    return;
                } else if(i == 11) {
                    unit.intSlots[0] = 7;
                    Dispatcher.executeOpcode(20, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    return;
                } else if(i != 9 && i != 10) {
                    Dispatcher.resetLayout(unit);
                }
            break;
            case 5:
                // Only event 11 leaves this state.
                if(i == 11) {
                    unit.intSlots[0] = 7;
                    Dispatcher.executeOpcode(20, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                }
            break;
            case 6:
                int[] intSlots = (int[]) ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1]).slots[2];
                int value = Engine.sumArray(intSlots);
                // A positive sum returns to state 1 and releases the node. Otherwise the layout
                // resets and the cursor's two slots go back to -1, staying in state 6.
                if(value > 0) {
                    unit.intSlots[0] = 1;
                    Dispatcher.executeOpcode(0, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Engine.releaseNode((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Helper.refreshRoot();
                    Helper.releaseOwned(unit);
                } else {
                    Helper.refreshRoot();
                    Dispatcher.resetLayout(unit);
                    other = (Unit) unit.slots[1];
                    other.intSlots[0] = -1;
                    other.intSlots[1] = -1;
                }
            break;
            case 7:
                // Only event 7 tears the node down and returns to state 0; other events are
                // ignored.
                if(i == 7) {
                    Dispatcher.executeOpcode(2, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Engine.releaseNode((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Helper.refreshRoot();
                    Helper.releaseOwned(unit);
                    other = (Unit) unit.slots[1];
                    other.intSlots[0] = -1;
                    other.intSlots[1] = -1;
                    unit.intSlots[0] = 0;
                }
            break;
        }
    }

    /**
     * Graphics.setColor takes red, green and blue each in 0-255 and throws
     * IllegalArgumentException outside that range.
     */
    public static void setColor2(int c2, int c3, int c4, Unit model) {
        ((Graphics) model.slots[1]).setColor(c2, c3, c4);
    }
}
