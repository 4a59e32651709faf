import javax.microedition.media.Player;

public class Helper {
    SpriteData owner;
    int index;
    int frameCount;
    int colCount;
    boolean active;
    int baseScore;
    int count;
    int ammo;
    boolean looping;
    boolean dirty2;
    int[] counters;
    private Context context;

    /*
     * Applies the visual state for the given item index to a container node.
     * Updates flags, repositions the side nodes, and refreshes visibility based on selection.
     */
    public static void applyTrackState(int index, Unit unit) {
        Unit row = Board.getNodeAt(Engine.toOffset(index), (Unit) unit.slots[2]);
        // Flag 128 marks the selected item only when its entry in slots[7] is 1; every other item
        // gets 120.
        int flag = 120;
        if (unit.counters[0] == index && ((int[]) unit.slots[7])[index] == 1) {
            flag = 128;
        }
        int iconSlot = 3;
        int frameSlot = 5;
        if (((int[]) unit.slots[7])[index] == 1) {
            if (unit.counters[0] == index) {
                iconSlot = 1;
                frameSlot = 5;
            } else {
                iconSlot = 2;
                frameSlot = 6;
            }
            // The row's contents stay visible only for the selected item whose entry is 1.
            setVisibleRecursive(unit.counters[0] == index, row);
        } else {
            setVisibleRecursive(false, row);
        }
        Unit icon = (Unit) Board.readSlot(iconSlot, (Unit) ((Unit) unit.slots[1]).slots[0]);
        Unit label;
        Engine.setGain((Unit) Board.readSlot(frameSlot, (Unit) ((Unit) unit.slots[1]).slots[0]), label = Board.getNodeAt(6, row));
        if (unit.counters[0] == index) {
            // The offset is the status code times 2, plus 2; a status of 3 puts both cursors 8
            // below the row's y. The sum is cast to short.
            int offset = getStatusCode(label) * 2 + 1 + 1;
            Unit upper = Board.getNodeAt(3, (Unit) unit.slots[2]);
            Engine.moveCursor(upper.cursor, (short) (Engine.getY(row) + offset), upper);
            setVisibleRecursive(false, Board.getNodeAt(5, (Unit) unit.slots[2]));
            Unit lower = Board.getNodeAt(7, (Unit) unit.slots[2]);
            Engine.moveCursor(lower.cursor, (short) (Engine.getY(row) + offset), lower);
        }
        setFlagAt(row, flag, icon);
    }

    /*
     * Applies the effect for the given node. For states 8 and 71 it is applied
     * only while the third short slot is zero.
     */
    public static boolean checkToneState(int index, boolean flag, Unit unit) {
        short state;
        if ((state = unit.stateFlag) != 8 && state != 71) {
            return Engine.applyEffect(index, flag, unit);
        }
        boolean applied;
        // For states 8 and 71 a nonzero third short suppresses the effect and reports false.
        if (unit.shortSlots[2] != 0) {
            applied = false;
        } else {
            applied = Engine.applyEffect(index, flag, unit);
        }
        return applied;
    }

    /*
     * Prefetches the player of a sound resource into the shared media cache if needed
     * and starts it, retrying up to 20 times if starting fails.
     */
    @SuppressWarnings("unused")
	private static void startPlayback(Unit unit) {
        // State 93 nodes are wrappers, so the chain is followed through slots[0] until the first
        // node of another state, which owns the media entry.
        while (unit.stateFlag == 93) {
            unit = (Unit) unit.slots[0];
        }
        Unit media = (Unit) unit.slots[0];
        // 200 and 300 are the Player REALIZED and PREFETCHED states; caching happens only while
        // the player is REALIZED, and getPlayerState reports 0 when there is no player.
        if (getPlayerState(media) == 200 && (((Player) media.slots[2]) != null || createAndRealizePlayer(media))) {
            Unit cachedBuffer = Dispatcher.getCachedBuffer();
            // The first pass may take an empty cache slot; after a failed prefetch this drops to
            // 0, so the retry frees resources by evicting an existing entry instead.
            int useFreeSlot = 1;
            int done = 0;
            // Repeats until a pass ends without throwing; a pass that finds no usable slot also
            // ends the loop, leaving the player unprefetched.
            while (done == 0) {
                // Every acquireLock here is balanced by an Engine.decrementCounter on the path
                // that leaves its block, including the break out of the found block and the break
                // to prefetched.
                Dispatcher.acquireLock();
                prefetched: {
                    try {
                        // A player already PREFETCHED keeps its cache slot and skips slot
                        // selection.
                        if (((Player) media.slots[2]).getState() != 300) {
                            Unit cache = (Unit) cachedBuffer.slots[0];
                            String type = (String) media.slots[1];
                            int allowFree = useFreeSlot;
                            int oldestStamp = Integer.MAX_VALUE;
                            int oldestSlot = -1;
                            int typeFull = 0;
                            Unit[] entries = (Unit[]) cache.slots[0];
                            int oldestSameStamp = Integer.MAX_VALUE;
                            int oldestSameSlot = -1;
                            short sameCount = 0;
                            Dispatcher.acquireLock();
                            int slotIndex = 0;
                            while (true) {
                                int slot;
                                // Picks a free cache slot, or else the least recently used one to evict
                                found: {
                                    if (slotIndex < Engine.lastWidth) {
                                        if (entries[slotIndex] == null) {
                                            if (allowFree != 0 && typeFull == 0) {
                                                Engine.decrementCounter();
                                                slot = slotIndex;
                                                break found;
                                            }
                                        } else if (((String) entries[slotIndex].slots[1]) == type) {
                                            sameCount++;
                                        }
                                        // Caps cached players per content type at 2 MIDI and 16
                                        // WAV or AMR. Once the count seen so far in the scan
                                        // reaches the cap, later free slots are refused and
                                        // eviction is limited to the same type.
                                        if (type.equals("audio/midi")) {
                                            if (sameCount == 2) {
                                                typeFull = 1;
                                            }
                                        } else if (type.equals("audio/x-wav")) {
                                            if (sameCount == 16) {
                                                typeFull = 1;
                                            }
                                        } else if (type.equals("audio/amr") && sameCount == 16) {
                                            typeFull = 1;
                                        }
                                        if (entries[slotIndex] != null && ((String) entries[slotIndex].slots[1]) == type && ((int[]) cache.slots[1])[slotIndex] < oldestSameStamp) {
                                            oldestSameStamp = ((int[]) cache.slots[1])[slotIndex];
                                            oldestSameSlot = slotIndex;
                                        }
                                        // The oldest entry of any type is tracked only while the
                                        // type is below its cap.
                                        if (((int[]) cache.slots[1])[slotIndex] < oldestStamp && typeFull == 0 && entries[slotIndex] != null) {
                                            oldestStamp = ((int[]) cache.slots[1])[slotIndex];
                                            oldestSlot = slotIndex;
                                        }
                                        slotIndex++;
                                        continue;
                                    }
                                    // At the cap, the oldest player of the same type is evicted,
                                    // so other types keep their slots.
                                    if (typeFull != 0) {
                                        oldestSlot = oldestSameSlot;
                                    }
                                    if (oldestSlot != -1) {
                                        Unit evicted = entries[oldestSlot];
                                        int bank = 0;
                                        // Only bank 0 is checked: an entry that is the current
                                        // head of that bank goes through releaseMedia, and any
                                        // other entry goes through closeStore.
                                        while (true) {
                                            if (bank > 0) {
                                                Engine.closeStore(evicted);
                                                break;
                                            }
                                            if (((Unit) Engine.getNext(((Unit[]) Dispatcher.getCachedBuffer().slots[1])[bank]).slots[0]) == evicted) {
                                                releaseMedia(evicted);
                                                break;
                                            }
                                            bank++;
                                        }
                                    }
                                    Engine.decrementCounter();
                                    // -1 here means the cache had no free slot and nothing
                                    // evictable, which ends the search without a prefetch.
                                    slot = oldestSlot;
                                }
                                if (slot == -1) {
                                    break;
                                }
                                ((Player) media.slots[2]).prefetch();
                                Unit target = (Unit) cachedBuffer.slots[0];
                                Dispatcher.acquireLock();
                                ((Unit[]) target.slots[0])[slot] = media;
                                // Stamps come from a counter that only grows, so a lower stamp
                                // means an older entry. For example, with the counter at 7, the
                                // slot is stamped 7 and the counter becomes 8.
                                int[] stamps = (int[]) target.slots[1];
                                int stamp = target.counters[0];
                                target.counters[0] = stamp + 1;
                                stamps[slot] = stamp;
                                Engine.decrementCounter();
                                break prefetched;
                            }
                        }
                        done = 1;
                    } catch (Throwable unused) {
                        useFreeSlot = 0;
                    }
                }
                Engine.decrementCounter();
            }
        }
        Dispatcher.acquireLock();
        try {
            // The player is started only once it is PREFETCHED, the node's result is 0 and the
            // shared buffer is not active.
            if (getPlayerState(media) == 300 && unit.result == 0 && !Dispatcher.isActive(Dispatcher.getCachedBuffer())) {
                Engine.applyVolume(unit);
                if (unit.cursor != 0) {
                    unit.cursor = 0;
                }
                ((Player) media.slots[2]).start();
            }
        } catch (Throwable unused) {
            // counters[0] is never reset here, so a node gets at most 20 retries in total. Each
            // retry recurses while this call's lock is still held, and the lock is released as the
            // calls unwind.
            if (unit.counters[0] < 20) {
                unit.counters[0] = unit.counters[0] + 1;
                startPlayback(unit);
            }
        }
        Engine.decrementCounter();
    }

    /*
     * Maps two sets of coordinates to identifiers and compares them.
     * Returns true if both resolve to the same target index.
     */
    public static boolean sameRange(int x1, int y1, int x2, int y2, Unit unit) {
        if (lookupIndex(x1, y1, unit) == lookupIndex(x2, y2, unit)) {
            return true;
        }
        return false;
    }

    /*
     * Processes input events such as layout updates, enabling, selection and movement.
     * Updates visuals and triggers callbacks based on event type and key.
     */
    public static boolean handleEvent(Unit source, int event, int key, Unit unit) {
        if (event == -114) {
            Dispatcher.updateLayout(unit);
            return true;
        }
        // Both side nodes are enabled from the key, and slots[6] is used whenever slots[5] is set.
        // The event is never reported as handled.
        if (event == -128) {
            if (((Unit) unit.slots[5]) != null) {
                boolean enabled = key != 0;
                Board.setFlags(enabled, false, true, (Unit) unit.slots[5]);
                Board.setFlags(enabled, false, true, (Unit) unit.slots[6]);
            }
            return false;
        }
        if (event == -125) {
            boolean inFirst = ((Unit) unit.slots[5]) != null && Engine.containsNode(source, (Unit) unit.slots[5]);
            boolean inSecond = ((Unit) unit.slots[6]) != null && Engine.containsNode(source, (Unit) unit.slots[6]);
            if ((key == 0 || 3 == key) && (inFirst || inSecond)) {
                Engine.scanChain(unit, -111, 1, unit);
            }
        } else if (event == -121 || event == -120 || event == -119) {
            int step = 0;
            // A nonzero shortSlots[1] makes keys 1 and 2 step through the items; otherwise keys 3
            // and 4 do.
            if (unit.shortSlots[1] != 0) {
                if (key == 1) {
                    step = -1;
                } else if (key == 2) {
                    step = 1;
                }
            } else if (key == 3) {
                step = -1;
            } else if (key == 4) {
                step = 1;
            }
            if (step != 0) {
                // With no items, a step key is still consumed.
                if (unit.counters[1] <= 0) {
                    return true;
                }
                if (((Unit) unit.slots[5]) != null) {
                    // A step of +1 activates slots[5] and a step of -1 activates slots[6].
                    // Activation is true for -120 and -119 but false for -121.
                    Unit target = step == 1 ? (Unit) unit.slots[5] : (Unit) unit.slots[6];
                    Board.setActive(-121 != event, target);
                } else if (-121 == event) {
                    Engine.scanChain(unit, -111, 1, unit);
                }
                // Only -119 actually moves the selection.
                if (event == -119) {
                    short state = unit.stateFlag;
                    Board.moveSelection(step, unit);
                }
                return true;
            }
            // Looks for an item whose key matches and selects it
            boolean handled = false;
            // State 131 has no shortcut search.
            if (unit.stateFlag != 131) {
                boolean isEnabled = Board.isEnabled(unit);
                int item = 0;
                while (item < unit.counters[1]) {
                    Unit entry = ((Unit[]) unit.slots[4])[item];
                    // Only the low byte of shortSlots[4] is compared with the key, so 0x141
                    // matches key 65. When the node is enabled, entries with shortSlots[1] equal
                    // to 0 are skipped.
                    if (entry.shortSlots[1] == 0 && isEnabled || key != ((byte) entry.shortSlots[4])) {
                        item++;
                        continue;
                    }
                    selectItem(item, true, true, true, unit);
                    Board.setActive(event != -121, entry);
                    handled = true;
                    break;
                }
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }

    /*
     * Passes a key to the node, or to its sub-nodes, depending on the node type.
     * Returns true when the key was handled.
     */
    public static boolean isSelectable(int key, Unit unit) {
		
        switch (unit.stateFlag) {
            case 31:
			case 33:
			case 43:
			case 61:
			case 104:
            case 164:
                return Engine.hasMatch(key, unit);
            case 72:
            case 196: {
                // The sub-node is consulted only while it is active.
                boolean handled = ((Unit) unit.slots[10]).active != 0 && isSelectable(key, (Unit) unit.slots[10]);
                return handled;
            }
            case 78:
                // Keys 3 and 4 dispatch 33 and 34 only while the counter of slots[5] is 0.
                if (((Unit) unit.slots[5]).counters[0] == 0) {
                    switch (key) {
                        case 3:
                            Board.dispatchEvent(33, unit);
                            return true;
                        case 4:
                            Board.dispatchEvent(34, unit);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            case 124: {
                boolean handled = false;
                // Sub-nodes are tried only in mode 3, in the order slots[10], slots[19],
                // slots[11]. The node's own match is checked last.
                if (((Unit) unit.slots[19]).counters[1] == 3) {
                    boolean first = ((Unit) unit.slots[10]).active != 0 && isSelectable(key, (Unit) unit.slots[10]);
                    handled = first;
                    if (!first) {
                        handled = isSelectable(key, (Unit) unit.slots[19]);
                    }
                    if (!handled) {
                        handled = isSelectable(key, (Unit) unit.slots[11]);
                    }
                }
                if (handled || Engine.hasMatch(key, unit)) {
                    return true;
                }
                return false;
            }
            case 141:
            case 189:
                if (isSelectable(key, (Unit) unit.slots[15])) {
                    return true;
                }
                return false;
            case 230:
                if (unit.active != 0) {
                    // Keys 1, 2, 5 and 6 are forwarded as event -120. Any other key is swallowed
                    // and reported as handled.
                    return (key == 1 || key == 2 || key == 5 || key == 6) ? Board.handleEvent((Unit) unit.slots[2], -120, key, (Unit) unit.slots[4]) : true;
                }
                return false;
        }
        return false;
    }
    /*
     * Maps a mode and a flag to a state index, or 0 when no mapping applies.
     */
    public static int mapStateIndex(int mode, boolean flag) {
        // For example, (0,false) gives 1, (1,true) gives 4, (2,false) gives 5, and (2,true) or any
        // other mode gives 0.
        if (mode == 0) {
            return flag ? 2 : 1;
        } else if (mode == 1) {
            return flag ? 4 : 3;
        } else if (mode != 2 || flag) {
            return 0;
        } else {
            return 5;
        }
    }
    /*
     * Counts how many child nodes exist in the given branch unit.
     */
    public static short countChildren(Unit unit) {
        // Counts the links through slots[0] starting at slots[3], and returns 0 when there is no
        // child. The short wraps past 32767.
        Unit child = (Unit) unit.slots[3];
        short s = 0;
        while (child != null) {
            child = (Unit) child.slots[0];
            s = (short) (s + 1);
        }
        return s;
    }
    /*
     * Stores the flag for the given index, toggles its mark and writes "?" or a blank
     * into its label, shortening the text with "..." when it is too wide.
     */
    public static void setCheckMark(int index, boolean checked, Unit unit) {
        ((boolean[]) unit.slots[3])[index] = checked;
        Engine.spawnChildren(index, unit.counters[0], unit);
        Unit list = Board.getNodeAt(1, (Unit) unit.slots[2]);
        Unit row = Board.getNodeAt(Engine.mapIndex(index), list);
        int shift = 0;
        // For indices 0 and 2, the label and mark sit one position earlier in the row.
        if (index == 0) {
            shift = -1;
        } else if (index == 2) {
            shift = -1;
        }
        Unit label = Board.getNodeAt(shift + 3, row);
        Unit mark = Board.getNodeAt(shift + 3 + 1, row);
        // The mark is shown only while the flag is false.
        setVisibleRecursive(!((boolean[]) unit.slots[3])[index], mark);
        ByteText text = new ByteText((byte) 0);
        if (((boolean[]) unit.slots[3])[index]) {
            Dispatcher.copyInto(Engine.stringToContext("?"), text);
        } else {
            Dispatcher.copyInto(Engine.stringToContext(" "), text);
        }
        short maxWidth = buildRecord(Engine.getX(label), label.result)[0];
        ByteText shown = new ByteText(text);
        Unit target = Board.getTarget(label);
        // The label's parent and position are saved before it is detached for measuring, so it can
        // be put back in the same place afterwards.
        int indexOfEntry = Board.indexOfEntry(label);
        Dispatcher.insertChild(null, label);
        Engine.loadFromContext(new ByteText(shown), label);
        int width = ((short[]) label.slots[8])[0];
        // Text wider than maxWidth is trimmed of trailing spaces and given "..."; text that is
        // only blanks becomes a single space instead.
        if (width > maxWidth) {
            Dispatcher.trimTrailingSpaces(shown);
            if (shown.bytes[0] == 0) {
                Engine.appendBytes(Engine.stringToContext(" ").bytes, shown);
                return;
            }
            Engine.appendBytes(Engine.stringToContext("...").bytes, shown);
            Engine.loadFromContext(new ByteText(shown), label);
            short s = ((short[]) label.slots[8])[0];
            // One character ahead of the ellipsis is removed per pass. The loop uses >=, so the
            // final width ends strictly below maxWidth.
            while (s >= maxWidth) {
                Dispatcher.copyBytes(stringLength(shown.bytes) - 4, 1, shown);
                Engine.loadFromContext(new ByteText(shown), label);
                s = ((short[]) label.slots[8])[0];
            }
            // While the byte at length minus 2 is a space (32), it is removed.
            for (int last = stringLength(shown.bytes) - 2; shown.bytes[last] == 32; last = stringLength(shown.bytes) - 2) {
                Dispatcher.copyBytes(stringLength(shown.bytes) - 2, 1, shown);
            }
        }
        Engine.loadFromContext(new ByteText(shown), label);
        Dispatcher.insertChild(target, label);
        // Reinsertion appends at the end, so the label is moved back unless it was last or was not
        // found.
        if (indexOfEntry != -1 && indexOfEntry != countChildren(target) - 1) {
            moveBefore(label, Board.getNodeAt(indexOfEntry, target), target);
        }
    }
    /*
     * Retrieves the state of the player associated with the given node,
     * or returns 0 if no player exists.
     */
    private static int getPlayerState(Unit unit) {
        // A missing player also yields 0, the same value as Player.CLOSED.
        Dispatcher.acquireLock();
        int state = 0;
        if (((Player) unit.slots[2]) != null) {
            state = ((Player) unit.slots[2]).getState();
        }
        Engine.decrementCounter();
        return state;
    }
    /*
     * Links the action pair that fits the node type and the current game state.
     */
    public static void assignActions(Unit unit) {
        switch (unit.stateFlag) {
            case 4:
                Dispatcher.relinkPair(7, 16, 1, 11, unit);
                break;
            case 31:
                Dispatcher.relinkPair(10, 80, 1, -60, unit);
                break;
            case 57:
                if (isPlayable(unit)) {
                    Dispatcher.relinkPair(6, 37, 1, 11, unit);
                    break;
                } else {
                    Dispatcher.relinkPair(4, 0, 8, -14, unit);
                    break;
                }
            case 76:
                // The order of these tests matters. Width 3 wins first, then width 5 when enabled,
                // then width 2, then any enabled node, then width 5 when disabled. For example,
                // width 5 gives 9 when enabled and 30 when disabled.
                Unit next = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                if (Dispatcher.getWidth(next) == 3) {
                    Dispatcher.relinkPair(7, 31, 8, -14, unit);
                    return;
                } else if (Dispatcher.getWidth(next) == 5 && Dispatcher.isEnabled(next)) {
                    Dispatcher.relinkPair(7, 9, 8, -14, unit);
                    return;
                } else if (Dispatcher.getWidth(next) == 2) {
                    Dispatcher.relinkPair(7, 26, 1, 11, unit);
                    return;
                } else if (Dispatcher.isEnabled(next)) {
                    Dispatcher.relinkPair(7, 29, 8, -14, unit);
                    return;
                } else if (Dispatcher.getWidth(next) == 5) {
                    Dispatcher.relinkPair(7, 30, 8, -14, unit);
                    return;
                } else {
                    Dispatcher.relinkPair(7, 11, 8, -14, unit);
                    return;
                }
            case 78:
                // State 78 relinks only when slots[0] is inactive; otherwise the current pair is
                // kept.
                if (((Unit) unit.slots[0]).active == 0) {
                    Dispatcher.relinkPair(0, 14, 8, -14, unit);
                    break;
                }
                break;
            case 104:
                if (((Unit) unit.slots[10]).active != 0) {
                    if (!hasPendingSegment((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                        Dispatcher.relinkPair(7, 85, 8, -14, unit);
                        break;
                    } else {
                        Dispatcher.relinkPair(7, 85, 1, -13, unit);
                        break;
                    }
                } else if (hasPendingSegment((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                    Dispatcher.relinkPair(10, 86, 1, -13, unit);
                    break;
                } else {
                    Dispatcher.relinkPair(10, 86, 8, -14, unit);
                    break;
                }
            case 117:
                if (unit.active != 0) {
                    Dispatcher.relinkPair(4, 0, 8, -14, unit);
                    return;
                } else if (Dispatcher.isEnabled(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))) {
                    Dispatcher.relinkPair(7, 27, 8, -14, unit);
                    return;
                } else {
                    Dispatcher.relinkPair(7, 32, 8, -14, unit);
                    return;
                }
            case 124:
                // State 124 keeps whatever pair is already linked.
                return;
            case 139:
                if (Dispatcher.isEnabled(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))) {
                    Dispatcher.relinkPair(7, 27, 8, -14, unit);
                    return;
                } else {
                    Dispatcher.relinkPair(7, 11, 8, -14, unit);
                    return;
                }
            case 164:
                Dispatcher.relinkPair(7, 56, 1, -60, unit);
                break;
            case 217:
                Dispatcher.relinkPair(7, 26, 1, 11, unit);
                break;
            default:
                Dispatcher.relinkPair(4, 0, 1, -60, unit);
                break;
        }
    }
    /*
     * Initializes nodes and state data depending on type and layout configuration.
     * Sets visibility, activation, and populates related subcomponents.
     */
    public static void initNodeState(Unit unit) {
        switch (unit.stateFlag) {
            case 4:
            case 36:
            case 76:
            case 78:
			case 117:
            case 139:
            case 217:
                Dispatcher.relinkPair(4, 0, 8, -14, unit);
                Board.addPending(unit);
                // counters[1] is set to 1 after the node is queued with addPending.
                unit.counters[1] = 1;
                return;
            case 31:
                Dispatcher.relinkPair(4, 0, 4, 0, unit);
                return;
            case 33:
            case 43:
            case 61:
            case 164:
                Dispatcher.relinkPair(4, 0, 4, 0, unit);
                return;
            case 57:
                setVisibleRecursive(true, (Unit) unit.slots[6]);
                Dispatcher.relinkPair(4, 0, 8, -14, unit);
                Board.addPending(unit);
                unit.counters[1] = 1;
                // The child in slots[6] is initialised by the same rules as its parent.
                initNodeState((Unit) unit.slots[6]);
                Board.resetCounters((Unit) unit.slots[5]);
                return;
            case 104: {
                // Cell sizes 29, 30 and 36 map to plane modes 0, 1 and 2. Any other size leaves
                // the node untouched, so mode 3 is never passed on.
                boolean sizeIs29 = getCellSize(Engine.getGameRoot()) == 29;
                boolean sizeIs30 = getCellSize(Engine.getGameRoot()) == 30;
                boolean sizeIs36 = getCellSize(Engine.getGameRoot()) == 36;
                if (sizeIs29 || sizeIs30 || sizeIs36) {
                    Dispatcher.relinkPair(4, 0, 4, 0, unit);
                    unit.counters[2] = 2;
                    int planeMode = 3;
                    if (sizeIs29) {
                        planeMode = 0;
                    } else if (sizeIs30) {
                        planeMode = 1;
                    } else if (sizeIs36) {
                        planeMode = 2;
                    }
                    Dispatcher.setPlaneMode(planeMode, (Unit) unit.slots[11]);
                }
                return;
            }
            case 124: {
                boolean sizeIs29 = getCellSize(Engine.getGameRoot()) == 29;
                boolean sizeIs30 = getCellSize(Engine.getGameRoot()) == 30;
                boolean sizeIs36 = getCellSize(Engine.getGameRoot()) == 36;
                if (sizeIs29 || sizeIs30 || sizeIs36) {
                    Dispatcher.relinkPair(4, 0, 4, 0, unit);
                    unit.counters[2] = 2;
                    int planeMode = 3;
                    if (sizeIs29) {
                        planeMode = 0;
                    } else if (sizeIs30) {
                        planeMode = 1;
                    } else if (sizeIs36) {
                        planeMode = 2;
                    }
                    Dispatcher.setPlaneMode(planeMode, (Unit) unit.slots[11]);
                    Engine.traverseTree((Unit) unit.slots[11]);
                }
                return;
            }
            case 146:
                // Runs only on the first call; setting counters[0] to 2 makes later calls skip it.
                if (unit.counters[0] == 0) {
                    applyCommand(unit);
                    unit.counters[0] = 2;
                    refreshVisibility(unit);
                }
                return;
            case 179:
                setVisibleRecursive(false, (Unit) unit.slots[11]);
                setVisibleRecursive(true, (Unit) unit.slots[29]);
                setVisibleRecursive(false, (Unit) unit.slots[25]);
                Board.updateStep(unit);
                return;
            default:
                return;
        }
    }
}
