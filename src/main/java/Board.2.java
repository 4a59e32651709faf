/**
 * Event routing is static and keyed only on the node's stateFlag. The instance fields take no part
 * in it.
 */
public class Board {

    int count;
    TextString current;
    TextString[] entries = new TextString[10];
    int[] entryValues = new int[10];
    boolean dirty;
    int position;
    int state;

    // Routes an event id to the handler of the node's current state; returns whether the event was consumed.
    public static boolean dispatchEvent(int id, Unit node) {
        boolean handled = false;
        switch (node.stateFlag) {
            case 4:
                handled = true;
                switch (id) {
                    case 6: {
                        if (Dispatcher.getKind((Unit) node.slots[0])
                                == 2) {
                            Helper.flushPending(node);
                        }
                        break;
                    }
                    case 11: {
                        Helper.finishTransition(node);
                        break;
                    }
                    case 16: {
                        Unit pair;
                        if ((pair = Helper.findByKey(Engine.getIndex((Unit) node.slots[2]), Dispatcher.getLimit((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))).result == 0) {
                            Dispatcher.relinkPair(7, 17, 8, -14, node);
                            Unit tile = (Unit) node.slots[0];
                            emitRef(Engine.resolveTarget(pair), 2, tile);
                        } else {
                            Engine.closeNode((Unit) node.slots[2]);
                        }
                        break;
                    }
                    case 17: {
                        Helper.flushPending(node);
                        break;
                    }
                    case 35: {
                        Engine.tryAction(3, node);
                        break;
                    }
                    case 36: {
                        Engine.tryAction(4, node);
                        break;
                    }
                    // Only the listed ids count as consumed in state 4. Every other id returns
                    // false without a fallback check.
                    default:
                        handled = false;
                }
                return handled;
            case 43:
            case 33:
            case 61: {
                return Helper.canApplyAction(id, node);
            }
            case 133: {
                handled = false;
                if (id == 97) {
                    handled = true;
                    Helper.removeFromList(node);
                    // The re-dispatch goes to this same node with -75, which is not 97, so it
                    // recurses only once. Its result is ignored and this branch always returns
                    // true.
                    dispatchEvent(-75, node);
                }
                if (!handled && !Helper.isPressed(id)) {
                    return false;
                }
                return true;
            }
            case 31: {
                handled = false;
                if (id == 80) {
                    Dispatcher.setActive(true, (Unit) node.slots[14]);
                    Dispatcher.relinkPair(7, 81, 3, 82, node);
                    handled = true;
                    Helper.compileStatement(node);
                } else if (id == 81 || id == 82) {
                    Helper.assignActions(node);
                    if (id == 81) {
                        Unit readout;
                        readout = (Unit) node.slots[14];
                        for (int slot = 0; slot < 12; ++slot) {
                            if (Helper.hasSlotOfType(slot, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                                // Readout values are stored one above what updateSlot takes, so a
                                // stored 3 is passed as 2. Only the 12 slots the board reports as
                                // typed are written.
                                Dispatcher.updateSlot(slot, ((Unit[]) readout.slots[16])[slot].intSlots[0] - 1, ((Unit[]) readout.slots[16])[slot].intSlots[1] - 1, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            }
                        }
                        Dispatcher.executeOpcode(32, ((Unit) node.slots[14]).intSlots[2], 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        Helper.clearState(node);
                        if ((Unit) node.slots[13] != null) {
                            Engine.refreshCursor((Unit) node.slots[13]);
                        }
                    }
                    // Both 81 and 82 end by deactivating the readout that id 80 activated.
                    Dispatcher.setActive(false, (Unit) node.slots[14]);
                    handled = true;
                    Helper.compileStatement(node);
                }
                if (!handled && !Helper.canApplyAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 141: {
                handled = false;
                if (id == 55) {
                    replaceChain(node, Engine.getGameRoot());
                    Dispatcher.relinkPair(7, 39, 1, 39, node);
                    ByteText str = new ByteText((ByteText) readSlot(5, (Unit) node.slots[6]));
                    selectRow(((Unit) node.slots[13]).intSlots[2], (Unit) node.slots[16]);
                    int user = Engine.getOffset(Dispatcher.classifyCode(((Unit) node.slots[16]).intSlots[0]));
                    int indexOfDelim = -1;
                    // Each pass searches from the start and replaces the first "[NB]" with one
                    // byte from user. The loop stops once no delimiter is left, which holds only
                    // if that byte never forms a new "[NB]".
                    do {
                        ByteText delimeter = new ByteText(Engine.stringToContext("[NB]"));
                        indexOfDelim = Dispatcher.indexOfBytes(delimeter, str);
                        if (indexOfDelim != -1) {
                            applyChange(indexOfDelim, new ByteText(user, (byte) 0), Helper.stringLength(delimeter.bytes), str);
                        }
                    } while (indexOfDelim != -1);
                    emitRef(str, 0, (Unit) node.slots[15]);
                    Engine.traverseTree((Unit) node.slots[15]);
                    handled = true;
                } else if (id == 39) {
                    if (node.stateFlag != 141) {
                        Dispatcher.resetLayers(node);
                    } else {
                        Dispatcher.finishSetup(node);
                    }
                    handled = true;
                } else {
                    int index = -1;
                    switch (id) {
                        case 41:
                            index = 0;
                            break;
                        case 42:
                            index = 1;
                            break;
                        case 43:
                            index = 2;
                            break;
                        case 44:
                            index = 3;
                            break;
                        case 45:
                            index = 4;
                            break;
                        case 46:
                            index = 5;
                            break;
                        case 47:
                            index = 6;
                            break;
                        case 48:
                            index = 7;
                            break;
                        case 49:
                            index = 8;
                            break;
                        case 50:
                            index = 9;
                            // The toggle arrays are addressed by one index from findIndex. Relics
                            // use it directly, machines subtract 6 and tasks subtract 15, so index
                            // 6 is machines[0] and index 16 is tasks[1]. This only lines up if
                            // findIndex numbers the relic entries first, then nine machine
                            // entries, then the tasks.
                            break;
                        case 51:
                            index = 10;
                            break;
                        case 52:
                            index = 11;
                            break;
                        default:
                            break;
                    }
                    // Ids 41 to 52 select rows 0 to 11, so the row is id - 41.
                    if (index != -1) {
                        selectRow(index, (Unit) node.slots[16]);
                        if (!isRowValid((Unit) node.slots[16])) {
                            Engine.refresh(2, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                            // Rewriting id feeds the isPressed test below. handled is already
                            // true, so the return value stays true.
                            id = 4;
                        }
                        handled = true;
                    }
                }
                // isPressed is tested before handled here, the reverse of the other states, so it
                // runs even for handled ids, with id already rewritten to 4 when the chosen row is
                // invalid.
                if (!Helper.isPressed(id) && !handled) {
                    return false;
                }
                return true;
            }
            case 72: {
                handled = false;
                if (id == 96) {
                    // The first two 96 events, with the counter at 0 and then 1, only emit an
                    // opcode and count. From the third on, the stats path runs and the counter is
                    // not raised again.
                    if (node.intSlots[5] < 2) {
                        emitRef(Helper.buildOpcode(node), 6, (Unit) node.slots[10]);
                        ++node.intSlots[5];
                        handled = true;
                    } else {
                        int code = classifyState((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        Unit stats;
                        stats = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1];
                        int index = Helper.mapCodeToIndex(code);
                        raiseMax(stats.intSlots[0], index, (int[]) stats.slots[2]);
                        int highestIndex = -1;
                        // chooseDuration results 0 to 3 map to 1 to 4. Any other result leaves -1,
                        // which is passed on to getOffset.
                        switch (Helper.chooseDuration((int[]) stats.slots[1])) {
                            case 0:
                                highestIndex = 1;
                                break;
                            case 1:
                                highestIndex = 2;
                                break;
                            case 2:
                                highestIndex = 3;
                                break;
                            case 3:
                                highestIndex = 4;
                        }
                        if (Engine.sumArray((int[]) stats.slots[2])
                                >= Engine.getOffset(highestIndex)) {
                            Engine.clearRange(highestIndex, (int[]) stats.slots[1]);
                        }
                        Engine.refresh(7, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                        // Both ids rewritten here leave handled false, so this branch reports
                        // whatever isPressed says for -12 or -35. The test needs exactly 5 after
                        // the increment, so it fires only on the count that reaches 5.
                        id = -12;
                        Unit container = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[15];
                        if (++container.intSlots[0] == 5
                                && Engine.isFlagged2((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[10])) {
                            id = -35;
                        }
                    }
                } else if (id == 100) {
                    // The same node is re-dispatched with the id stored in slot 8, and that nested
                    // result is the whole answer unless isPressed accepts 100.
                    handled = dispatchEvent(Helper.readFlagShort((Unit) node.slots[8]), node);
                }
                if (!handled && !Helper.isPressed(id)) {
                    return false;
                }
                return true;
            }
            case 139: {
                handled = true;
                Unit board = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                if (id == 11) {
                    Dispatcher.executeOpcode(28, Engine.resolveSlot(Engine.findNext(board)), 0, board);
                    Dispatcher.emitBranch(Engine.findNext(board));
                    Helper.finishTransition(node);
                } else if (id == 27) {
                    Dispatcher.emitBranch(Engine.findNext(board));
                    // Both counts must match, 1 and 2, before opcode 28 is sent and position 5 is
                    // restored. Otherwise emitLocal handles the turn.
                    if (Engine.getCount(Engine.findNext(board)) == 1
                            && Dispatcher.getCount(Engine.findNext(board)) == 2) {
                        Dispatcher.executeOpcode(28, Engine.resolveSlot(Engine.findNext(board)), 0, board);
                        Engine.restorePosition(5, node);
                    } else {
                        emitLocal(node);
                    }
                } else {
                    handled = false;
                }
                if (!handled) {
                    return false;
                }
                return true;
            }
            case 117: {
                handled = true;
                if (id == 27) {
                    // A count of 2 queues the node as pending. Any other count emits the branch
                    // first and then handles the turn.
                    if (Dispatcher.getCount(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))
                            == 2) {
                        addPending(node);
                    } else {
                        Dispatcher.emitBranch(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
                        handleTurn(node);
                    }
                } else if (id == 32) {
                    Helper.finishTransition(node);
                } else {
                    handled = false;
                }
                if (!handled) {
                    return false;
                }
                return true;
            }
            case 104: {
                handled = false;
                if (id == 83) {
                    Engine.refresh(10, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                    // handled stays false, so the result is canApplyAction(4, node) rather than
                    // for 83.
                    id = 4;
                } else if (id == 88) {
                    node.intSlots[5] = 1;
                    resetCounters((Unit) node.slots[10]);
                    refreshView((Unit) node.slots[15]);
                    Dispatcher.relinkPair(7, 81, 3, 87, node);
                    handled = true;
                } else if (id == 86 || id == 81) {
                    if (((Unit) node.slots[15]).shortSlots[2] == 0) {
                        int lastIndex = Dispatcher.lastIndex((Unit) node.slots[15]);
                        node.intSlots[5] = 1;
                        Dispatcher.setActive(true, (Unit) node.slots[15]);
                        Engine.applyAction(lastIndex == -1 ? 1 : 2,
                                (Unit) node.slots[15]);
                        Dispatcher.relinkPair(7, 81, 3, 87, node);
                    } else if ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11] != null) {
                        int lastIndex = Dispatcher.lastIndex((Unit) node.slots[15]);
                        int list = readLastIndex((Unit) node.slots[15]);
                        int action = ((Unit) node.slots[15]).intSlots[2];
                        if (Helper.matchesCode(action, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]) && Helper.hasRecordOfId(lastIndex, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]) && Helper.hasValueMatch(list, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                            Dispatcher.refresh(list, action, lastIndex, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Engine.refresh(11, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                            // Re-dispatching 4 reaches no branch of this state, so it only falls
                            // through to canApplyAction(4, node).
                            dispatchEvent(4, node);
                        } else {
                            refreshState(node);
                            Dispatcher.showMessage(mapSize((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11]), node);
                            Dispatcher.relinkPair(7, 85, 1, 85, node);
                        }
                    } else {
                        int lastIndex = Dispatcher.lastIndex((Unit) node.slots[15]);
                        int list = readLastIndex((Unit) node.slots[15]);
                        int action = ((Unit) node.slots[15]).intSlots[2];
                        // -1 from either lookup means no selection. Both must be present before
                        // the change is refreshed and the text is built.
                        if (lastIndex != -1 && list != -1) {
                            node.intSlots[5] = 0;
                            Dispatcher.refresh(list, action, lastIndex, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            // Each substitution call repeats with an empty body until it returns
                            // false, so every placeholder the call recognises is filled before the
                            // text is emitted.
                            ByteText str = new ByteText(Helper.loadEntry(47));
                            while (tryAddRef(str, action)) {
                            }
                            while (Engine.hasKeyword(str, list)) {
                            }
                            while (tryAddByteRef(str, lastIndex)) {
                            }
                            Engine.traverseTree((Unit) ((Unit) node.slots[15]).slots[17]);
                            emitRef(str, 6, (Unit) node.slots[10]);
                            Dispatcher.relinkPair(11, 83, 12, 88, node);
                        } else {
                            Engine.applyAction(lastIndex == -1 ? 1 : 2, (Unit) node.slots[15]);
                            Dispatcher.showMessage(48, node);
                            Dispatcher.relinkPair(7, 85, 1, 85, node);
                        }
                    }
                    // This append runs after all three branches above.
                    Dispatcher.appendIfNotEnd(Helper.loadEntry(99), (Unit) node.slots[12]);
                    handled = true;
                } else if (id == 85) {
                    resetCounters((Unit) node.slots[10]);
                    if (((Unit) node.slots[15]).shortSlots[2] != 0) {
                        Dispatcher.relinkPair(7, 81, 3, 87, node);
                    } else {
                        node.intSlots[5] = 1;
                        Helper.assignActions(node);
                    }
                    refreshView((Unit) node.slots[15]);
                    handled = true;
                } else if (id == 87) {
                    resetCounters((Unit) node.slots[10]);
                    refreshState(node);
                    Helper.assignActions(node);
                    Dispatcher.appendIfNotEnd(Helper.loadEntry(99), (Unit) node.slots[12]);
                } else if (id == 18 || id == 19 || id == 20) {
                    node.intSlots[2] = 1;
                    // Only 18, 19 and 20 reach here, giving modes 0, 1 and 2. The trailing 4 is
                    // never chosen.
                    int action = id == 18 ? 0 : id == 19 ? 1 : id == 20 ? 2 : 4;
                    Dispatcher.setPlaneMode(action, (Unit) node.slots[11]);
                }
                if (!handled && !Helper.canApplyAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 118: {
                handled = false;
                Unit enemy;
                enemy = (Unit) readSlot(6, (Unit) node.slots[6]);
                Unit monster;
                monster = (Unit) readSlot(7, (Unit) node.slots[6]);
                // id 0 never matches, even if a flag short reads 0, while -45 always matches.
                // After the copy the result is false unless slot 16 holds at least one child, and
                // then it is isPressed of the current child's flag.
                if (id != 0
                        && (id == -45 || id == Helper.readFlagShort(enemy) || id == Helper.readFlagShort(monster))) {
                    ByteText source = (ByteText) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[10]).slots[1];
                    Dispatcher.copyInto((ByteText) ((Unit[]) node.slots[15])[((Unit) node.slots[13]).intSlots[2]].slots[1], source);
                    if (((Unit) node.slots[16]).intSlots[1] > 0) {
                        int child = Helper.readFlagShort(Helper.getChild(((Unit) node.slots[16]).intSlots[2], (Unit) node.slots[16]));
                        handled = Helper.isPressed(child);
                    }
                } else {
                    handled = Helper.isPressed(id);
                }
                return handled;
            }
            case 124: {
                if (id == 18 || id == 19 || id == 20) {
                    int action = id == 18 ? 0 : id == 19 ? 1 : id == 20 ? 2 : 4;
                    node.intSlots[2] = 1;
                    setMode(1, (Unit) node.slots[17]);
                    Unit pending;
                    // Before the plane mode changes, a pending child already in state 4 whose
                    // first slot has kind 2 is flushed, as state 4 does on event 6.
                    if ((pending = (Unit) node.slots[19]).stateFlag == 4 && Dispatcher.getKind((Unit) pending.slots[0]) == 2) {
                        Helper.flushPending(pending);
                    }
                    Dispatcher.setPlaneMode(action, (Unit) node.slots[11]);
                } else if (id == -14) {
                    node.intSlots[2] = 3;
                }
                // Child 18 gets the event first. Child 19 sees it only if 18 declines, and
                // canApplyAction runs only if both decline.
                if (!dispatchEvent(id, (Unit) node.slots[18]) && !dispatchEvent(id, (Unit) node.slots[19]) && !Helper.canApplyAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 76: {
                handled = true;
                // As in state 217, the menu parts are shown and the command applied before the id
                // is examined, so unhandled ids still cause these effects.
                Unit menu;
                menu = (Unit) node.slots[5];
                Helper.setVisibleRecursive(true, (Unit) menu.slots[3]);
                Helper.setVisibleRecursive(true, (Unit) menu.slots[4]);
                Helper.applyCommand((Unit) node.slots[5]);
                Unit after;
                after = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                if (id == 30) {
                    Dispatcher.emitBranch(after);
                    emitOp(4, Engine.resolveSlot(after), node);
                } else if (id == 11) {
                    if (Dispatcher.getWidth(after) == 5) {
                        Dispatcher.emitBranch(after);
                    }
                    Engine.restorePosition(4, node);
                } else if (id == 9) {
                    Dispatcher.emitBranch(after);
                    emitOp(5, Engine.resolveSlot(after), node);
                } else if (id == 31) {
                    Dispatcher.emitBranch(after);
                    handleMode(node);
                } else if (id == 29) {
                    Unit next;
                    if (Dispatcher.getWidth(next = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) != 2) {
                        Dispatcher.emitBranch(next);
                        handleMode(node);
                    } else {
                        int index = ((Unit) node.slots[6]).intSlots[0];
                        int key;
                        if (Dispatcher.isSlotMarked(key = ((int[]) node.slots[7])[index], next)) {
                            if (Helper.countMisses(node) == 2) {
                                key = ((int[]) node.slots[7])[2];
                            } else if (Helper.countMisses(node) == 1) {
                                index = 0;
                                while (Dispatcher.isSlotMarked(key, next)) {
                                    index++;
                                    key = ((int[]) node.slots[7])[index];
                                }
                            }
                        }
                        Dispatcher.markSlot(key, next);
                        ((int[]) ((Unit) node.slots[6]).slots[7])[index] = 0;
                        Helper.setSlot(index, 0, (Unit) node.slots[6]);
                        Dispatcher.rearrangePieces((Unit) node.slots[6]);
                        Dispatcher.executeOpcode(6, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        Helper.applyCommand((Unit) node.slots[5]);
                        Dispatcher.emitBranch(next);
                        handleMode(node);
                    }
                } else {
                    handled = false;
                }
                if (!handled) {
                    return false;
                }
                return true;
            }
            case 92: {
                // The return value is taken from isPressed before the label, panel and slot
                // refreshes run. Those refreshes run for every id.
                boolean validMove = id == -48;
                boolean done = id == -55;
                boolean updated = Helper.isPressed(id);
                Helper.updateVolumeLabel(node);
                resetPanel(node);
                Helper.refreshSlot(node);
                Unit globals = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9];
                if (validMove) {
                    Helper.applySelection(1, globals);
                }
                if (done) {
                    Engine.notifyIfActive(700);
                }
                return updated;
            }
            case 164: {
                handled = false;
                boolean[] relics;
                relics = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[1];
                boolean[] machines;
                machines = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[2];
                boolean[] tasks;
                tasks = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[0];
                Unit organizer;
                organizer = getNodeAt(2, Helper.getChild(((Unit) node.slots[14]).intSlots[2],
                        (Unit) node.slots[14]));
                int index;
                index = Dispatcher.findIndex((Unit) node.slots[14], id);
                // Any id outside 56–78 leaves every array untouched, but compileStatement below
                // still runs for it.
                if (id >= 56 && id <= 78) {
                    boolean status = true;
                    if (id >= 56 && id <= 61) {
                        status = !relics[index];
                        relics[index] = status;
                    }
                    if (id >= 62 && id <= 70) {
                        status = !machines[index - 6];
                        machines[index - 6] = status;
                        Dispatcher.executeOpcode(34, index - 6, status
                                ? 1 : 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        Helper.clearState(node);
                        if ((Unit) node.slots[13] != null) {
                            Engine.refreshCursor((Unit) node.slots[13]);
                        }
                    }
                    if (id >= 71 && id <= 78) {
                        status = !tasks[index - 6 - 9];
                        tasks[index - 6 - 9] = status;
                    }
                    Dispatcher.selectTile(status ? 2 : 3, organizer);
                    handled = true;
                }
                Helper.compileStatement(node);
                if (!handled && !Helper.canApplyAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 175: {
                if (id == 4) {
                    Engine.refresh(11, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                }
                return Helper.isPressed(id);
            }
            case 171: {
                boolean success = Helper.isPressed(id);
                // For -48 and -49 the answer is replaced by whether -75 is pressed.
                if (id == -48 || id == -49) {
                    success = Helper.isPressed(-75);
                }
                return success;
            }
            case 196: {
                handled = false;
                if (id == 4) {
                    // handled stays false, so the result is isPressed(4) after the step.
                    Helper.step(5, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                } else if (id == 100) {
                    handled = dispatchEvent(Helper.readFlagShort((Unit) node.slots[8]), node);
                }
                if (!handled && !Helper.isPressed(id)) {
                    return false;
                }
                return true;
            }
            case 217: {
                handled = false;
                Unit root;
                // Menu parts 3 and 4 are shown and the command is applied on every event, even one
                // this state does not handle.
                root = (Unit) node.slots[5];
                Helper.setVisibleRecursive(true, (Unit) root.slots[3]);
                Helper.setVisibleRecursive(true, (Unit) root.slots[4]);
                Helper.applyCommand((Unit) node.slots[5]);
                if (id == 11) {
                    Engine.restorePosition(4, node);
                    handled = true;
                } else if (id == 91) {
                    Dispatcher.executeOpcode(4, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    resetCounters((Unit) node.slots[6]);
                    Unit board = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                    ByteText source = Helper.loadEntry(58);
                    int code = Dispatcher.classifyNode((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1]);
                    // The first matching test wins: code 0 gives entry 160, code 1 gives 182, then
                    // candidates 0, 1 and 2 are tried in turn. A false candidate 3 gives 56. If
                    // candidate 3 holds but 4 does not, the default entry 58 remains.
                    if (code == 0) {
                        source = Helper.loadEntry(160);
                    } else if (code == 1) {
                        source = Helper.loadEntry(182);
                    } else if (Engine.searchCandidate(0, board)) {
                        source = Helper.loadEntry(53);
                    } else if (Engine.searchCandidate(1, board)) {
                        source = new ByteText(Helper.loadEntry(54));
                        int value = board.intSlots[2];
                        while (tryAddByteRef(source, value)) {
                        }
                    } else if (Engine.searchCandidate(2, board)) {
                        source = Helper.loadEntry(55);
                    } else if (!Engine.searchCandidate(3, board)) {
                        source = Helper.loadEntry(56);
                    } else if (Engine.searchCandidate(4, board)) {
                        source = new ByteText(Helper.loadEntry(57));
                        int value = board.intSlots[0];
                        while (tryAddRef(source, value)) {
                        }
                        // A board value of -1 means absent. Slot 3 is preferred, filling the token
                        // with entry index+193. Otherwise slot 2 fills it with
                        // readChoice(index+22), except index 7, which uses 28, so index 3 gives
                        // 25.
                        if (board.intSlots[3] != -1) {
                            int index = board.intSlots[3];
                            int indexOfDelim = -1;
                            do {
                                ByteText delimeter = new ByteText(Helper.loadToken((byte) -75));
                                indexOfDelim = Dispatcher.indexOfBytes(delimeter, source);
                                if (indexOfDelim != -1) {
                                    applyChange(indexOfDelim, Helper.loadEntry(index + 193), Helper.stringLength(delimeter.bytes), source);
                                }
                            } while (indexOfDelim != -1);
                        } else if (board.intSlots[2] != -1) {
                            int index = board.intSlots[2];
                            int indexOfDelim = -1;
                            do {
                                ByteText delimeter = new ByteText(Helper.loadToken((byte) -75));
                                indexOfDelim = Dispatcher.indexOfBytes(delimeter, source);
                                if (indexOfDelim != -1) {
                                    applyChange(indexOfDelim, readChoice(index == 7
                                            ? 28 : index + 22), Helper.stringLength(delimeter.bytes), source);
                                }
                            } while (indexOfDelim != -1);
                        }
                    }
                    emitRef(source, 6, (Unit) node.slots[0]);
                    handled = true;
                    Dispatcher.relinkPair(7, 11, 1, 94, node);
                } else if (id == 92) {
                    resetCounters((Unit) node.slots[6]);
                    emitRef(Helper.loadEntry(43), 6, (Unit) node.slots[0]);
                    handled = true;
                    Dispatcher.relinkPair(11, 93, 12, 94, node);
                } else if (id == 94) {
                    resetCounters((Unit) node.slots[5]);
                    handled = true;
                    Helper.translate(node);
                }
                if (!handled) {
                    return false;
                }
                return true;
            }
            // This state consumes no event.
            case 36:
                return false;
            case 57: {
                handled = true;
                switch (id) {
                    case 11:
                        Engine.dismiss(node);
                        break;
                    case 37:
                        // Availability takes priority: the three opcodes are sent in this order
                        // and the node is closed. Otherwise a limit slot equal to the choice just
                        // dismisses the node, and only then is entry 141 shown.
                        if (isAvailable((Unit) node.slots[6])) {
                            Dispatcher.executeOpcode(31, Engine.getSlotId((Unit) node.slots[2]), ((Unit) node.slots[6]).intSlots[2], (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Dispatcher.executeOpcode(9, ((Unit) node.slots[6]).intSlots[2], 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Dispatcher.executeOpcode(12, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Dispatcher.close(node);
                            break;
                        }
                        if (Engine.getSlotId(Dispatcher.getLimit((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) == ((Unit) node.slots[6]).intSlots[2]) {
                            Engine.dismiss(node);
                            break;
                        }
                        emitRefAt(Helper.loadEntry(141), 3, 6, 2, (Unit) node.slots[0]);
                        Dispatcher.relinkPair(7, 38, 8, -14, node);
                        break;
                    case 38:
                        resetCounters((Unit) node.slots[0]);
                        Helper.assignActions(node);
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
            case 78: {
                handled = true;
                switch (id) {
                    case 7:
                        Engine.restorePosition(1, node);
                        break;
                    case 8:
                        Engine.restorePosition(11, node);
                        break;
                    case 9: {
                        int position;
                        // A count of exactly 1 restores position 5. Any other count restores
                        // position 10.
                        if (Engine.getCount(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) == 1) {
                            position = 5;
                        } else {
                            position = 10;
                        }
                        Engine.restorePosition(position, node);
                        break;
                    }
                    case 10:
                        Engine.restorePosition(9, node);
                        break;
                    case 12:
                        Engine.restorePosition(2, node);
                        break;
                    case 14:
                        // Event 14 toggles the panel: an open panel closes with mode 1, a closed
                        // one opens with mode 2, and each case relinks with its own first value.
                        if (Engine.isOpen((Unit) node.slots[5])) {
                            setMode(1, (Unit) node.slots[2]);
                            Dispatcher.close((Unit) node.slots[5]);
                            Dispatcher.relinkPair(0, 14, 8, -14, node);
                            break;
                        }
                        setMode(2, (Unit) node.slots[2]);
                        Helper.open((Unit) node.slots[5]);
                        Dispatcher.relinkPair(3, 14, 8, -14, node);
                        break;
                    case 33:
                        Dispatcher.setOption(1, (Unit) node.slots[2]);
                        break;
                    case 34:
                        Dispatcher.setOption(2, (Unit) node.slots[2]);
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
            case 228: {
                handled = false;
                // The event is forwarded only when the flag for the current index equals 1. It
                // goes to child slot 0 with the id mapped for that index, so the answer is the
                // child's.
                if (id == 26 && ((int[]) node.slots[7])[node.intSlots[0]] == 1) {
                    handled = dispatchEvent(((int[]) node.slots[6])[node.intSlots[0]], (Unit) node.slots[0]);
                }
                return handled;
            }
            // A state with no case of its own answers only whether the id is pressed.
            default:
                return Helper.isPressed(id);
        }
    }

}
