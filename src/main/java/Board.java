/*
 * Holds a ten-item menu list that it lays out and paints, together with a large set of static
 * routines that drive Unit nodes by their stateFlag: events go through dispatchEvent and
 * handleCode, keys through handleKey, setup through setupState, teardown through releaseState and
 * stream decoding through decodeStep. Units form trees with the parent in slots[1], the first
 * child in slots[3] and the next sibling in slots[0], and getParent and getNodeAt read these
 * links. Many routines reach shared game state through Engine.getGameRoot().slots[9], whose
 * slots[11] receives Dispatcher.executeOpcode calls and whose slots[12] receives Engine.refresh
 * calls. Text shown on screen is built by replacing marker bytes in a ByteText, calling a replace
 * routine again until it reports that no marker is left.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Menu list: an optional header text above up to ten labelled choices, each
// with an id, and the current selection. Also holds static helpers that work
// on Unit trees.
public class Board {
    /**
     * Optional header drawn above the list in the small font; null means no header is drawn and no
     * height is reserved for it in the layout.
     */
    TextString title;
    /**
     * Fixed capacity of ten; only entries 0 to itemCount-1 are filled, and paint walks just those.
     */
    TextString[] items;
    /**
     * Runs parallel to items, so ids[i] is the id reported for items[i]; getSelected reads it
     * through the selected index.
     */
    int[] ids;
    /**
     * Set by every change to header or items; paint recomputes listTop and headerHeight only while
     * it is set and clears it afterwards.
     */
    boolean dirty;
    /**
     * Number of filled entries, never above ten because addItem stops there.
     */
    int itemCount;
    /**
     * Holds an index into items, not an id; setSelected turns an id into this index.
     */
    int selected;
    /**
     * Cached y of the first row, valid only after a paint has run with dirty set.
     */
    int listTop;
    /**
     * Top margin of the header, set to 6 by the layout step in paint.
     */
    private int headerHeight;

    /**
     * Both arrays get their ten slots here; ids start at 0 rather than -1, so until reset runs,
     * getSelected on an empty board reports 0.
     */
    public Board() {
        this.items = new TextString[10];
        this.ids = new int[10];
    }

    /**
     * Clears the header and every slot and moves the selection back to the first row; dirty makes
     * the next paint lay the board out again.
     */
    public void reset() {
        this.title = (TextString) null;
        for (int i = 0; i < 10; i++) {
            this.items[i] = null;
            // An empty slot holds id -1, so after reset with no items getSelected returns -1.
            this.ids[i] = -1;
        }
        this.itemCount = 0;
        this.dirty = true;
        this.selected = 0;
    }

    /**
     * Items past the tenth are dropped without notice, and ids are not checked for duplicates, so
     * two rows may carry the same id.
     */
    public final void addItem(TextString item, int id) {
        if (this.itemCount >= 10) return;
        this.items[this.itemCount] = item;
        this.ids[this.itemCount] = id;
        this.itemCount++;
        this.dirty = true;
    }

    public final void setTitle(TextString header) {
        this.title = header;
        this.dirty = true;
    }

    /**
     * Linear search over the filled rows; with duplicate ids the first row wins, and an unknown id
     * leaves the selection where it was.
     */
    public final void setSelected(int id) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.ids[i] == id) {
                this.selected = i;
                return;
            }
        }
    }

    /**
     * After stepSelection the index lies in 0 to itemCount-1, or stays 0 when there are no items,
     * so ids is read inside its ten slots.
     */
    public final int getSelected() {
        return this.ids[this.selected];
    }

    // Up moves the selection up, Down moves it down; both wrap around.
    public void stepSelection(int key) {
        // Example with three items: Up from row 0 gives -1, which wraps to row 2. With no items
        // the max keeps the index at 0 instead of -1.
        if (key == Canvas.UP) {
            this.selected--;
            if (this.selected < 0) this.selected = Math.max(this.itemCount - 1, 0);
        }
        // Example with three items: Down from row 2 gives 3 and wraps to 0. With no items, 1 is
        // not below 0, so the index again returns to 0.
        if (key == Canvas.DOWN) {
            this.selected++;
            if (this.selected >= this.itemCount) this.selected = 0;
        }
    }

    /**
     * Both fonts come from the running RaceGame, so their alignment field is shared; each one is
     * set to 2 only around its own drawing and put back to 0 afterwards.
     */
    public void paint(Painter g) {
        int barX;
        RaceGame midlet = (RaceGame) GameEngine.getCurrent();
        BitmapFont itemFont = midlet.font;
        BitmapFont titleFont = midlet.smallFont;
        int screenWidth = midlet.getScreenWidth();
        int screenHeight = midlet.getScreenHeight();
        // Layout is recomputed only after the contents changed: the header and
        // the list are centred vertically together.
        if (this.dirty) {
            int infoHeight = 0;
            if (this.title != null) {
                // The header wraps within screenWidth - 12, matching the 6-pixel left edge it is
                // drawn at below.
                infoHeight = titleFont.measureHeight(this.title, screenWidth - 12);
            }
            this.headerHeight = 6;
            int listHeight = itemFont.lineHeight * this.itemCount;
            // Worked example: screen 200 high, header 30, lineHeight 15 and 4 items give
            // listHeight 60 and freeHeight 188 - 30 - 60 = 98, so listTop = 6 + 30 + 49 = 85. When
            // the content is taller than the screen, freeHeight goes negative and the list moves
            // up by half the excess.
            int freeHeight = (screenHeight - 12) - infoHeight - listHeight;
            this.listTop = this.headerHeight + infoHeight + freeHeight / 2;
            this.dirty = false;
        }
        // The frame border is drawn first so that header, bar and item text end up on top of it.
        midlet.paintFrameBorder(g);
        if (this.title != null) {
            titleFont.alignment = 2;
            // The header's top sits at headerHeight - 2, two pixels above the computed margin.
            titleFont.drawWrapped(g, this.title, 6, this.headerHeight - 2, screenWidth - 12);
            titleFont.alignment = 0;
        }
        itemFont.alignment = 2;
        // y starts at the cached listTop and grows by one lineHeight per row, so the rows are
        // stacked without gaps.
        for (int y = this.listTop, j = 0; j < this.itemCount; j++) {
            if (j == this.selected) {
                // The colour is set on g just before paintTitleBar, and only for the selected row.
                g.setColor(16711680);
                int itemWidth = itemFont.measureWidth(this.items[j]);
                // The bar reaches 15 pixels past the item text on each side of the centre.
                // Example: screenWidth 176 and text 40 wide give barX = 88 - 20 - 15 = 53 and a
                // bar width of 70.
                barX = (screenWidth / 2) - (itemWidth / 2) - 15;
                // The bar starts one pixel above the row's y.
                midlet.paintTitleBar(g, barX, y - 1, itemWidth + 30);
            }
            // Every row is drawn at the horizontal middle of the screen, with the alignment value
            // 2 that was set above.
            itemFont.drawString(g, this.items[j], screenWidth / 2, y);
            y += itemFont.lineHeight;
        }
        itemFont.alignment = 0;
    }

    // Board's static helpers on Unit trees (engine family).
    public static ByteText readChoice(int which) {
        Unit gameBuf = Dispatcher.acquireResource(5013657);
        Unit selectBuf = (Unit) gameBuf.slots[0];
        ByteText text = (ByteText) readSlot(which, selectBuf);
        Engine.freeTree(gameBuf);
        return text;
    }

    /**
     * Playback of the cached table is updated first, then that of unit.slots[0], and only then is
     * slots[0] detached from its parent.
     */
    public static void flush(Unit unit) {
        Engine.updatePlayback(Dispatcher.getCachedTable());
        Engine.updatePlayback((Unit) unit.slots[0]);
        Helper.reparentNode((Unit) null, (Unit) unit.slots[0]);
    }

    /**
     * Reads the entry of slots[16] chosen by intSlots[2]; the stored value is one-based, so a
     * stored 0 comes back as -1, which dispatchEvent state 104 treats as no choice.
     */
    public static int readLastIndex(Unit unit) {
        Unit[] items = (Unit[]) unit.slots[16];
        Unit item = items[unit.intSlots[2]];
        return item.intSlots[1] - 1;
    }

    /**
     * Raises the slot-4 flag on slots[15], deactivates it and lowers the flag again, so the
     * deactivation happens while the flag is set.
     */
    private static void refreshState(Unit unit) {
        Dispatcher.setFlagSlot4(true, (Unit) unit.slots[15]);
        Dispatcher.setActive(false, (Unit) unit.slots[15]);
        Dispatcher.setFlagSlot4(false, (Unit) unit.slots[15]);
    }

    /**
     * Lengths come from Helper.stringLength, so bytes past each text's length are not compared.
     * Two empty texts are equal, and different lengths return false before any byte is read.
     */
    public static boolean sameKey(ByteText k1, ByteText k2) {
        int k2Length = Helper.stringLength(k2.bytes);
        int k1Length = Helper.stringLength(k1.bytes);
        if (k1Length != k2Length) {
            return false;
        }
        byte[] k1Bytes = k1.bytes;
        for (int i = 0; i < k2Length; i++) {
            if (k2.bytes[i] != k1Bytes[i]) return false;
        }
        return true;
    }

    /**
     * entries holds three ints per index and only the second of them is written: index 2 writes
     * element 7.
     */
    public static void setEntry(Unit unit, int index, int lineEnd) {
        int[] entries = (int[]) unit.slots[0];
        entries[(index * 3) + 1] = lineEnd;
    }

    /**
     * Reads count varints in stream order; count 0 gives an empty array and reads nothing.
     */
    public static short[] readShorts(int count, Unit unit) {
        short[] r = new short[count];
        for (int i = 0; i < count; i++) {
            r[i] = Engine.readVarint(unit);
        }
        return r;
    }

    /**
     * The walk relies on the slots[10] chain reaching a node whose stateFlag is 137; the root
     * returned is that node's slots[0].
     */
    public static Unit findRoot(Unit unit) {
        // slots[10] is followed until a node with stateFlag 137 is reached.
        while (unit.stateFlag != 137) {
            unit = (Unit) unit.slots[10];
        }
        return (Unit) unit.slots[0];
    }

    /**
     * The text width of the active item is measured against the db in slots[3] and cut to a short.
     */
    public static short activeItemTextWidth(Unit unit) {
        Unit db = (Unit) unit.slots[3];
        Unit target = Dispatcher.getActiveItem(unit);
        int v = Engine.itemTextWidth(target, db);
        return (short) v;
    }

    /**
     * slots[17] is shown or hidden as a whole; only showing it also notifies the ancestor and runs
     * traverseTree.
     */
    public static void applyFlag(boolean show, Unit unit) {
        Helper.setVisibleRecursive(show, (Unit) unit.slots[17]);
        if (show) {
            Dispatcher.notifyAncestor((Unit) unit.slots[17]);
            Engine.traverseTree((Unit) unit.slots[17]);
        }
    }

    /**
     * When shortSlots[1] is set the width is read from slots[7]'s result field directly; otherwise
     * Engine.getWidth measures slots[7].
     */
    public static short readWidth(Unit unit) {
        short w = 0;
        if (unit.shortSlots[1] != 0) {
            Unit item = (Unit) unit.slots[7];
            w = item.result;
        } else {
            Unit itemDb = (Unit) unit.slots[7];
            w = Engine.getWidth(itemDb);
        }
        return w;
    }

    public static void relink(Unit unit, Unit parentDr) {
        Unit parent = (Unit) parentDr.slots[2];
        Unit target = (Unit) parentDr.slots[3];

        // Nothing moves when slots[2] and slots[3] are the same node. Otherwise the node is unlinked
        // before it is reinserted.
        if (parent == target) {
            return;
        }
        // After unlinking, Helper.append puts unit back under parentDr, so the node is not linked
        // twice.
        Engine.unlinkNode(unit, parentDr);
        Helper.append(unit, parentDr);
    }

    public static int findDepth(Unit unit) {
        Unit candidate = unit;
        int depth = 0;
        // Nodes with stateFlag 97 are skipped through slots[1] before intSlots[6] is read.
        while (candidate.stateFlag == 97) {
            candidate = (Unit) candidate.slots[1];
        }
        // intSlots[6] of the first node that is not kind 97 is the depth; handleMode uses it to
        // pick the record shown in phase 3.
        depth = candidate.intSlots[6];
        return depth;
    }

/**
 * Event routing is static and keyed only on the node's stateFlag. The instance fields take no part
 * in it.
 */
    // Routes an event id to the handler of the node's current state; returns whether the event was consumed.
    public static boolean dispatchEvent(int id, Unit node) {
        boolean handled = false;
        switch (node.stateFlag) {
            // In state 4 an event counts as handled unless the id reaches the default branch.
            case 4:
                handled = true;
                switch (id) {
                    case 6: {
                        // Pending time is committed on id 6 only when slots[0] is of kind 2; id 17
                        // commits without that test.
                        if (Dispatcher.getKind((Unit) node.slots[0])
                                == 2) {
                            Board.commitPending(node);
                        }
                        break;
                    }
                    case 11: {
                        Helper.finishTransition(node);
                        break;
                    }
                    case 16: {
                        Unit pair;
                        // The entry of the current group whose level equals the index of slots[2]
                        // is looked up. A result of 0 sets the soft keys and shows the resolved
                        // target's text in slots[0] with kind 2; any other result closes slots[2].
                        if ((pair = Board.findById(Engine.getIndex((Unit) node.slots[2]), Dispatcher.currentGroup((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))).result == 0) {
                            Dispatcher.setSoftKeys(7, 17, 8, -14, node);
                            Unit tile = (Unit) node.slots[0];
                            showDefaultText(Engine.resolveTarget(pair), 2, tile);
                        } else {
                            Engine.closeNode((Unit) node.slots[2]);
                        }
                        break;
                    }
                    case 17: {
                        Board.commitPending(node);
                        break;
                    }
                    case 35: {
                        // Ids 35 and 36 try actions 3 and 4 on the node.
                        Engine.tryAction(3, node);
                        break;
                    }
                    case 36: {
                        Engine.tryAction(4, node);
                        break;
                    }
                    default:
                        handled = false;
                }
                return handled;
            // States 43, 33 and 61 leave every id to Helper.handleAction.
            case 43:
            case 33:
            case 61: {
                return Helper.handleAction(id, node);
            }
            case 133: {
                handled = false;
                // Id 97 unregisters the node and sends -75 to the same node. That nested call
                // finds no 97 and answers with handleGlobalCode(-75), whose result is ignored; 97
                // itself is always reported handled.
                if (id == 97) {
                    handled = true;
                    Helper.unregister(node);
                    dispatchEvent(-75, node);
                }
                if (!handled && !Helper.handleGlobalCode(id)) {
                    return false;
                }
                return true;
            }
            case 31: {
                handled = false;
                // Id 80 opens the readout in slots[14] and swaps the soft keys to the 81/82 pair.
                if (id == 80) {
                    Dispatcher.setActive(true, (Unit) node.slots[14]);
                    Dispatcher.setSoftKeys(7, 81, 3, 82, node);
                    handled = true;
                    Helper.rebuildText(node);
                } else if (id == 81 || id == 82) {
                    // Ids 81 and 82 both reassign actions and close the readout; only 81 writes
                    // the readout's values back to the board.
                    Helper.assignActions(node);
                    if (id == 81) {
                        Unit readout;
                        readout = (Unit) node.slots[14];
                        // The readout keeps each of the 12 slots one-based, so 1 is subtracted
                        // from both values before updateSlot; slots the board lacks are skipped.
                        for (int slot = 0; slot < 12; ++slot) {
                            if (Helper.hasSlotOfType(slot, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                                Dispatcher.updateSlot(slot, ((Unit[]) readout.slots[16])[slot].intSlots[0] - 1, ((Unit[]) readout.slots[16])[slot].intSlots[1] - 1, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            }
                        }
                        // Opcode 32 goes out after all slots are written, carrying the readout's
                        // intSlots[2].
                        Dispatcher.executeOpcode(32, ((Unit) node.slots[14]).intSlots[2], 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        Helper.clearState(node);
                        // The cursor is refreshed only when slots[13] holds one.
                        if ((Unit) node.slots[13] != null) {
                            Engine.refreshCursor((Unit) node.slots[13]);
                        }
                    }
                    Dispatcher.setActive(false, (Unit) node.slots[14]);
                    handled = true;
                    Helper.rebuildText(node);
                }
                // Ids this state does not take go to Helper.handleAction.
                if (!handled && !Helper.handleAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 141: {
                handled = false;
                if (id == 55) {
                    // The root's focus chain is pointed at this node before its text is built.
                    replaceChain(node, Engine.getGameRoot());
                    Dispatcher.setSoftKeys(7, 39, 1, 39, node);
                    // The template is slot 5 of slots[6]; placeholders are replaced in the new
                    // ByteText built from it.
                    ByteText str = new ByteText((ByteText) readSlot(5, (Unit) node.slots[6]));
                    // The row stored in slots[13].intSlots[2] is selected first, so the number put
                    // in for "[NB]" belongs to that row; an out-of-range row leaves slots[16]'s
                    // row unchanged.
                    selectRow(((Unit) node.slots[13]).intSlots[2], (Unit) node.slots[16]);
                    // The number is getOffset of the code that classifyCode gives for the row now
                    // selected.
                    int number = Engine.getOffset(Dispatcher.classifyCode(((Unit) node.slots[16]).intSlots[0]));
                    int indexOfDelim = -1;
                    // Each pass searches from the start and replaces the first "[NB]" with the
                    // decimal text of number. The loop stops once no placeholder is left, which
                    // holds only if that text never forms a new "[NB]".
                    do {
                        ByteText placeholder = new ByteText(Engine.textFromString("[NB]"));
                        indexOfDelim = Dispatcher.indexOfBytes(placeholder, str);
                        if (indexOfDelim != -1) {
                            // The span replaced is the placeholder's own length, so the whole
                            // "[NB]" goes.
                            insertText(indexOfDelim, new ByteText(number, (byte) 0), Helper.stringLength(placeholder.bytes), str);
                        }
                    } while (indexOfDelim != -1);
                    // The finished text goes to the message tile in slots[15] with kind 0 and icon
                    // 6, and that tile's tree is traversed.
                    showDefaultText(str, 0, (Unit) node.slots[15]);
                    Engine.traverseTree((Unit) node.slots[15]);
                    handled = true;
                } else if (id == 39) {
                    if (node.stateFlag != 141) {
                        Dispatcher.closeAndConfirm(node);
                    } else {
                        Dispatcher.finishSetup(node);
                    }
                    handled = true;
                } else {
                    // Ids 41 to 52 pick rows 0 to 11 in order, e.g. 45 selects row 4; any other id
                    // leaves index at -1 and selects nothing.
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
                    if (index != -1) {
                        selectRow(index, (Unit) node.slots[16]);
                        // isSlotSet reads slots[1] of slots[16] at the selected row; a row whose
                        // entry is not 1 triggers refresh 2 on the session.
                        if (!isSlotSet((Unit) node.slots[16])) {
                            Engine.refresh(2, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                            // Rewriting id feeds the handleGlobalCode test below. handled is already
                            // true, so the return value stays true.
                            id = 4;
                        }
                        handled = true;
                    }
                }
                // handleGlobalCode is tested before handled here, the reverse of the other states, so it
                // runs even for handled ids, with id already rewritten to 4 when the chosen row is
                // invalid.
                if (!Helper.handleGlobalCode(id) && !handled) {
                    return false;
                }
                return true;
            }
            case 72: {
                handled = false;
                // Id 96 counts its passes in intSlots[5]: the first two show a hint in slots[10],
                // the third and later ones store the result.
                if (id == 96) {
                    if (node.intSlots[5] < 2) {
                        showDefaultText(Helper.buildHintText(node), 6, (Unit) node.slots[10]);
                        ++node.intSlots[5];
                        handled = true;
                    } else {
                        // The combination index 0 to 6 from the board's three parts is mapped and
                        // stored in stats slots[2] at stats.intSlots[0], keeping the larger of the
                        // old and the new value.
                        int code = getCombinationIndex((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        Unit stats;
                        stats = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1];
                        int index = Helper.mapCodeToIndex(code);
                        storeMax(stats.intSlots[0], index, (int[]) stats.slots[2]);
                        int highestIndex = -1;
                        // firstFilledSlotKind results 0 to 3 map to 1 to 4. Any other result leaves -1,
                        // which is passed on to getOffset.
                        switch (Helper.firstFilledSlotKind((int[]) stats.slots[1])) {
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
                        // When the sum of the stats array reaches getOffset(highestIndex),
                        // clearRange is applied to stats.slots[1] from highestIndex.
                        if (Engine.sumArray((int[]) stats.slots[2])
                                >= Engine.getOffset(highestIndex)) {
                            Engine.clearRange(highestIndex, (int[]) stats.slots[1]);
                        }
                        // Refresh 7 on the session runs in this branch whether or not the range
                        // was cleared.
                        Engine.refresh(7, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                        // Both ids rewritten here leave handled false, so this branch reports
                        // whatever handleGlobalCode says for -12 or -35. The test needs exactly 5 after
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
                    // result is the whole answer unless handleGlobalCode accepts 100.
                    handled = dispatchEvent(Helper.findAncestorValue((Unit) node.slots[8]), node);
                }
                if (!handled && !Helper.handleGlobalCode(id)) {
                    return false;
                }
                return true;
            }
            case 139: {
                handled = true;
                // board is the game state in holder slot 11; findNext reads the current step from
                // it each time it is called.
                Unit board = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                // Id 11 sends opcode 28 for the current step's slot, emits its branch and finishes
                // the transition.
                if (id == 11) {
                    Dispatcher.executeOpcode(28, Engine.resolveSlot(Engine.findNext(board)), 0, board);
                    Dispatcher.emitBranch(Engine.findNext(board));
                    Helper.finishTransition(node);
                } else if (id == 27) {
                    // The branch is emitted before the count and phase are read.
                    Dispatcher.emitBranch(Engine.findNext(board));
                    // The count must be 1 and the phase 2 before opcode 28 is sent and position 5 is
                    // restored. Otherwise emitLocal handles the turn.
                    if (Engine.getCount(Engine.findNext(board)) == 1
                            && Dispatcher.getPhase(Engine.findNext(board)) == 2) {
                        Dispatcher.executeOpcode(28, Engine.resolveSlot(Engine.findNext(board)), 0, board);
                        Engine.restorePosition(5, node);
                    } else {
                        emitLocal(node);
                    }
                } else {
                    // Ids other than 11 and 27 are declined, with no global fallback.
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
                    // A phase of 2 queues the node as pending. Any other phase emits the branch
                    // first and then handles the turn.
                    if (Dispatcher.getPhase(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))
                            == 2) {
                        // enqueue adds the node to the root's queue only if it is not already
                        // there.
                        enqueue(node);
                    } else {
                        Dispatcher.emitBranch(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
                        handleTurn(node);
                    }
                } else if (id == 32) {
                    // Id 32 finishes the transition; state 117 declines other ids.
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
                    // handled stays false, so the result is Helper.handleAction(4, node) rather than
                    // for 83.
                    id = 4;
                } else if (id == 88) {
                    // Id 88 marks intSlots[5], closes the box in slots[10], redraws slots[15] and
                    // sets the 81/87 soft keys.
                    node.intSlots[5] = 1;
                    disable((Unit) node.slots[10]);
                    Dispatcher.refreshView((Unit) node.slots[15]);
                    Dispatcher.setSoftKeys(7, 81, 3, 87, node);
                    handled = true;
                } else if (id == 86 || id == 81) {
                    // When slots[15]'s shortSlots[2] is 0 the list is opened: action 1 if no
                    // choice is made yet (lastIndex -1), else action 2.
                    if (((Unit) node.slots[15]).shortSlots[2] == 0) {
                        int lastIndex = Dispatcher.lastIndex((Unit) node.slots[15]);
                        node.intSlots[5] = 1;
                        Dispatcher.setActive(true, (Unit) node.slots[15]);
                        Dispatcher.applyAction(lastIndex == -1 ? 1 : 2,
                                (Unit) node.slots[15]);
                        Dispatcher.setSoftKeys(7, 81, 3, 87, node);
                    } else if ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11] != null) {
                        // With a script in the board's slots[11], the choice is applied only if
                        // the action, the last index and the list end all match it; then refresh
                        // 11 and the nested dispatch follow.
                        int lastIndex = Dispatcher.lastIndex((Unit) node.slots[15]);
                        int list = readLastIndex((Unit) node.slots[15]);
                        int action = ((Unit) node.slots[15]).intSlots[2];
                        if (Helper.matchesCode(action, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]) && Helper.hasValue(lastIndex, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]) && Helper.hasEndValue(list, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                            Dispatcher.refresh(list, action, lastIndex, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Engine.refresh(11, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                            // Re-dispatching 4 reaches no branch of this state, so it only falls
                            // through to Helper.handleAction(4, node).
                            dispatchEvent(4, node);
                        } else {
                            // A mismatch resets slots[15], shows the message keyed by the script's
                            // intSlots[3] and sets the single-choice 85 soft keys.
                            refreshState(node);
                            Dispatcher.showMessage(getMessageKey((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11]), node);
                            Dispatcher.setSoftKeys(7, 85, 1, 85, node);
                        }
                    } else {
                        // Without a script both the choice and the list value must be set; then
                        // intSlots[5] goes back to 0 and the board is refreshed with them.
                        int lastIndex = Dispatcher.lastIndex((Unit) node.slots[15]);
                        int list = readLastIndex((Unit) node.slots[15]);
                        int action = ((Unit) node.slots[15]).intSlots[2];
                        if (lastIndex != -1 && list != -1) {
                            node.intSlots[5] = 0;
                            Dispatcher.refresh(list, action, lastIndex, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            // Entry 47 is the template; each loop calls its replacer until it
                            // reports no marker left, filling the action name, the keyword and the
                            // icon in turn.
                            ByteText str = new ByteText(Helper.loadEntry(47));
                            while (replaceToken(str, action)) {
                            }
                            while (Engine.replaceKeyword(str, list)) {
                            }
                            while (replaceIcon(str, lastIndex)) {
                            }
                            // slots[15]'s slots[17] tree is traversed before the text shows in the
                            // box in slots[10].
                            Engine.traverseTree((Unit) ((Unit) node.slots[15]).slots[17]);
                            showDefaultText(str, 6, (Unit) node.slots[10]);
                            Dispatcher.setSoftKeys(11, 83, 12, 88, node);
                        } else {
                            // A missing choice or list value shows message 48 instead.
                            Dispatcher.applyAction(lastIndex == -1 ? 1 : 2, (Unit) node.slots[15]);
                            Dispatcher.showMessage(48, node);
                            Dispatcher.setSoftKeys(7, 85, 1, 85, node);
                        }
                    }
                    // Entry 99 is appended to slots[12] after every 86/81 path.
                    Dispatcher.appendIfNotEnd(Helper.loadEntry(99), (Unit) node.slots[12]);
                    handled = true;
                } else if (id == 85) {
                    // Id 85 closes the box; the list then either gets its 81/87 keys back or, when
                    // not yet open, is marked and given actions.
                    disable((Unit) node.slots[10]);
                    if (((Unit) node.slots[15]).shortSlots[2] != 0) {
                        Dispatcher.setSoftKeys(7, 81, 3, 87, node);
                    } else {
                        node.intSlots[5] = 1;
                        Helper.assignActions(node);
                    }
                    Dispatcher.refreshView((Unit) node.slots[15]);
                    handled = true;
                } else if (id == 87) {
                    // Id 87 does not set handled, so after the reset Helper.handleAction also
                    // receives 87.
                    disable((Unit) node.slots[10]);
                    refreshState(node);
                    Helper.assignActions(node);
                    Dispatcher.appendIfNotEnd(Helper.loadEntry(99), (Unit) node.slots[12]);
                } else if (id == 18 || id == 19 || id == 20) {
                    // Ids 18, 19 and 20 select plane modes 0, 1 and 2 of slots[11]; handled stays
                    // false, so Helper.handleAction receives the id too.
                    node.intSlots[2] = 1;
                    int action = id == 18 ? 0 : id == 19 ? 1 : id == 20 ? 2 : 4;
                    Dispatcher.setPlaneMode(action, (Unit) node.slots[11]);
                }
                if (!handled && !Helper.handleAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 118: {
                handled = false;
                Unit enemy;
                // The two ids compared below come from slots 6 and 7 of slots[6], through
                // findAncestorValue.
                enemy = (Unit) readSlot(6, (Unit) node.slots[6]);
                Unit monster;
                monster = (Unit) readSlot(7, (Unit) node.slots[6]);
                // id 0 never matches, even if a flag short reads 0, while -45 always matches.
                // After the copy the result is false unless slot 16 holds at least one child, and
                // then it is handleGlobalCode of the current child's flag.
                if (id != 0
                        && (id == -45 || id == Helper.findAncestorValue(enemy) || id == Helper.findAncestorValue(monster))) {
                    ByteText source = (ByteText) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[10]).slots[1];
                    // The text in holder slot 10's slots[1] is copied into the entry of slots[15]
                    // chosen by slots[13].intSlots[2].
                    Dispatcher.copyInto((ByteText) ((Unit[]) node.slots[15])[((Unit) node.slots[13]).intSlots[2]].slots[1], source);
                    if (((Unit) node.slots[16]).intSlots[1] > 0) {
                        int child = Helper.findAncestorValue(Helper.getChild(((Unit) node.slots[16]).intSlots[2], (Unit) node.slots[16]));
                        handled = Helper.handleGlobalCode(child);
                    }
                } else {
                    handled = Helper.handleGlobalCode(id);
                }
                return handled;
            }
            case 124: {
                // Ids 18 to 20 mark intSlots[2], switch slots[17] to mode 1, commit pending time
                // on slots[19] if it is a state-4 node whose slots[0] is kind 2, and set the plane
                // mode.
                if (id == 18 || id == 19 || id == 20) {
                    int action = id == 18 ? 0 : id == 19 ? 1 : id == 20 ? 2 : 4;
                    node.intSlots[2] = 1;
                    setMode(1, (Unit) node.slots[17]);
                    Unit pending;
                    if ((pending = (Unit) node.slots[19]).stateFlag == 4 && Dispatcher.getKind((Unit) pending.slots[0]) == 2) {
                        Board.commitPending(pending);
                    }
                    Dispatcher.setPlaneMode(action, (Unit) node.slots[11]);
                } else if (id == -14) {
                    // Id -14 sets intSlots[2] to 3 and, like every id, is then offered to the
                    // children.
                    node.intSlots[2] = 3;
                }
                // Child 18 gets the event first. Child 19 sees it only if 18 declines, and
                // Helper.handleAction runs only if both decline.
                if (!dispatchEvent(id, (Unit) node.slots[18]) && !dispatchEvent(id, (Unit) node.slots[19]) && !Helper.handleAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 76: {
                handled = true;
                Unit menu;
                // Before the id is read, both parts of the menu in slots[5] are shown and its
                // command is applied, so this runs even for ids the state declines.
                menu = (Unit) node.slots[5];
                Helper.setVisibleRecursive(true, (Unit) menu.slots[3]);
                Helper.setVisibleRecursive(true, (Unit) menu.slots[4]);
                Helper.applyCommand((Unit) node.slots[5]);
                Unit after;
                // after is the current step of the board, read once here and reused for ids 30,
                // 11, 9 and 31.
                after = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                // Id 30 emits the branch and then emitOp sends opcode 28 before going back to
                // position 4; id 9 does the same with position 5.
                if (id == 30) {
                    Dispatcher.emitBranch(after);
                    emitOp(4, Engine.resolveSlot(after), node);
                } else if (id == 11) {
                    // Id 11 emits the branch only at phase 5 and returns to position 4 in either
                    // case.
                    if (Dispatcher.getPhase(after) == 5) {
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
                    // Id 29 at any phase other than 2 behaves as id 31.
                    if (Dispatcher.getPhase(next = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) != 2) {
                        Dispatcher.emitBranch(next);
                        handleMode(node);
                    } else {
                        // At phase 2 the key is taken from slots[7] at the index held by slots[6].
                        int index = ((Unit) node.slots[6]).intSlots[0];
                        int key;
                        // A key the step already holds is replaced: with two missing the third key
                        // is used and index is kept; with one missing the first key from 0 upward
                        // that is not held is taken and index follows it.
                        if (Dispatcher.hasItem(key = ((int[]) node.slots[7])[index], next)) {
                            if (Helper.countMissing(node) == 2) {
                                key = ((int[]) node.slots[7])[2];
                            } else if (Helper.countMissing(node) == 1) {
                                index = 0;
                                while (Dispatcher.hasItem(key, next)) {
                                    index++;
                                    key = ((int[]) node.slots[7])[index];
                                }
                            }
                        }
                        // The chosen key is marked on the step, its index entry is cleared, the
                        // pieces are rearranged and opcode 6 goes out before the menu command runs
                        // again.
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
                // The return value is taken from handleGlobalCode before the label, panel and slot
                // refreshes run. Those refreshes run for every id.
                boolean validMove = id == -48;
                boolean done = id == -55;
                boolean updated = Helper.handleGlobalCode(id);
                Helper.updateVolumeLabel(node);
                Helper.resetPanel(node);
                Helper.refreshSlot(node);
                // globals is holder slot 9, the node that playEffect receives elsewhere in this
                // class too.
                Unit globals = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9];
                // Id -48 plays effect 1 and id -55 notifies 700, both after the refreshes.
                if (validMove) {
                    Helper.playEffect(1, globals);
                }
                if (done) {
                    Engine.notifyIfActive(700);
                }
                return updated;
            }
            case 164: {
                handled = false;
                boolean[] relics;
                // relics, machines and tasks are the board's flag arrays in slots 1, 2 and 0.
                relics = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[1];
                boolean[] machines;
                machines = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[2];
                boolean[] tasks;
                tasks = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[0];
                Unit organizer;
                // organizer is child 2 of the current child of slots[14]; its tile shows the new
                // state.
                organizer = getNodeAt(2, Helper.getChild(((Unit) node.slots[14]).intSlots[2],
                        (Unit) node.slots[14]));
                int index;
                index = Dispatcher.findIndex((Unit) node.slots[14], id);
                // Any id outside 56–78 leaves every array untouched, but rebuildText below
                // still runs for it.
                if (id >= 56 && id <= 78) {
                    boolean status = true;
                    // The offsets 6 and 15 mean one list with six relic rows, then nine machine
                    // rows, then the tasks. Example: index 8 toggles machines[2] and index 17
                    // toggles tasks[2].
                    if (id >= 56 && id <= 61) {
                        status = !relics[index];
                        relics[index] = status;
                    }
                    if (id >= 62 && id <= 70) {
                        status = !machines[index - 6];
                        machines[index - 6] = status;
                        // Machine toggles also send opcode 34 with the machine index and 1 or 0,
                        // then clear state and refresh the cursor.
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
                    // Tile 2 shows a flag now set, tile 3 one now cleared.
                    Dispatcher.selectTile(status ? 2 : 3, organizer);
                    handled = true;
                }
                // The text is rebuilt for every id, before the fallback runs.
                Helper.rebuildText(node);
                if (!handled && !Helper.handleAction(id, node)) {
                    return false;
                }
                return true;
            }
            case 175: {
                // Id 4 refreshes the session with 11 before the global handler sees it.
                if (id == 4) {
                    Engine.refresh(11, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                }
                return Helper.handleGlobalCode(id);
            }
            case 171: {
                boolean success = Helper.handleGlobalCode(id);
                // For -48 and -49 the answer is replaced by whether the global handler takes -75.
                if (id == -48 || id == -49) {
                    success = Helper.handleGlobalCode(-75);
                }
                return success;
            }
            case 196: {
                handled = false;
                if (id == 4) {
                    // handled stays false, so the result is handleGlobalCode(4) after the step.
                    Helper.step(5, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                } else if (id == 100) {
                    // Id 100 re-dispatches with the value from slots[8], as state 72 does.
                    handled = dispatchEvent(Helper.findAncestorValue((Unit) node.slots[8]), node);
                }
                if (!handled && !Helper.handleGlobalCode(id)) {
                    return false;
                }
                return true;
            }
            case 217: {
                handled = false;
                Unit root;
                // As in state 76, the parts of slots[5] are shown and its command is applied
                // before the id is read.
                root = (Unit) node.slots[5];
                Helper.setVisibleRecursive(true, (Unit) root.slots[3]);
                Helper.setVisibleRecursive(true, (Unit) root.slots[4]);
                Helper.applyCommand((Unit) node.slots[5]);
                // Id 11 returns to position 4.
                if (id == 11) {
                    Engine.restorePosition(4, node);
                    handled = true;
                } else if (id == 91) {
                    // Id 91 sends opcode 4, closes slots[6] and builds a message from the
                    // session's classification and the board's candidates.
                    Dispatcher.executeOpcode(4, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    disable((Unit) node.slots[6]);
                    Unit board = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                    ByteText source = Helper.loadEntry(58);
                    int code = Dispatcher.classifyNode((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1]);
                    // The first test that holds picks the entry: class 0 gives 160, class 1 gives
                    // 182, candidates 0, 1 and 2 give 53, 54 and 55, a missing candidate 3 gives
                    // 56, and candidate 4 gives 57. If candidate 3 exists and 4 does not, 58
                    // stays.
                    if (code == 0) {
                        source = Helper.loadEntry(160);
                    } else if (code == 1) {
                        source = Helper.loadEntry(182);
                    } else if (Engine.hasCandidate(0, board)) {
                        source = Helper.loadEntry(53);
                    } else if (Engine.hasCandidate(1, board)) {
                        source = new ByteText(Helper.loadEntry(54));
                        int value = board.intSlots[2];
                        // Entry 54 gets the icon from the board's intSlots[2].
                        while (replaceIcon(source, value)) {
                        }
                    } else if (Engine.hasCandidate(2, board)) {
                        source = Helper.loadEntry(55);
                    } else if (!Engine.hasCandidate(3, board)) {
                        source = Helper.loadEntry(56);
                    } else if (Engine.hasCandidate(4, board)) {
                        source = new ByteText(Helper.loadEntry(57));
                        int value = board.intSlots[0];
                        // Entry 57 gets the name for the board's intSlots[0]; then each marker
                        // byte -75 is replaced.
                        while (replaceToken(source, value)) {
                        }
                        // intSlots[3] takes precedence and its entry index + 193 is put in.
                        // Otherwise intSlots[2] gives a choice text, 7 mapping to 28 and any other
                        // n to n + 22.
                        if (board.intSlots[3] != -1) {
                            int index = board.intSlots[3];
                            int indexOfDelim = -1;
                            do {
                                ByteText token = new ByteText(Helper.textFromByte((byte) -75));
                                indexOfDelim = Dispatcher.indexOfBytes(token, source);
                                if (indexOfDelim != -1) {
                                    insertText(indexOfDelim, Helper.loadEntry(index + 193), Helper.stringLength(token.bytes), source);
                                }
                            } while (indexOfDelim != -1);
                        } else if (board.intSlots[2] != -1) {
                            int index = board.intSlots[2];
                            int indexOfDelim = -1;
                            do {
                                ByteText token = new ByteText(Helper.textFromByte((byte) -75));
                                indexOfDelim = Dispatcher.indexOfBytes(token, source);
                                if (indexOfDelim != -1) {
                                    insertText(indexOfDelim, readChoice(index == 7
                                            ? 28 : index + 22), Helper.stringLength(token.bytes), source);
                                }
                            } while (indexOfDelim != -1);
                        }
                    }
                    // Whatever text was picked is shown in slots[0] with kind 6 and icon 6.
                    showDefaultText(source, 6, (Unit) node.slots[0]);
                    handled = true;
                    Dispatcher.setSoftKeys(7, 11, 1, 94, node);
                } else if (id == 92) {
                    // Id 92 closes slots[6] and shows entry 43 with the 93/94 soft keys.
                    disable((Unit) node.slots[6]);
                    showDefaultText(Helper.loadEntry(43), 6, (Unit) node.slots[0]);
                    handled = true;
                    Dispatcher.setSoftKeys(11, 93, 12, 94, node);
                } else if (id == 94) {
                    // Id 94 closes slots[5] and translates the node.
                    disable((Unit) node.slots[5]);
                    handled = true;
                    Helper.translate(node);
                }
                if (!handled) {
                    return false;
                }
                return true;
            }
            // State 36 declines every id.
            case 36:
                return false;
            case 57: {
                handled = true;
                switch (id) {
                    case 11:
                        // Id 11 closes the node.
                        Dispatcher.close(node);
                        break;
                    case 37:
                        // A step that is available sends opcodes 31, 9 and 12 in that order and
                        // closes.
                        if (isAvailable((Unit) node.slots[6])) {
                            Dispatcher.executeOpcode(31, getValue((Unit) node.slots[2]), ((Unit) node.slots[6]).intSlots[2], (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Dispatcher.executeOpcode(9, ((Unit) node.slots[6]).intSlots[2], 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Dispatcher.executeOpcode(12, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                            Dispatcher.close(node);
                            break;
                        }
                        // If the current group's value already equals the step's intSlots[2], the
                        // node just closes; otherwise entry 141 is shown with kind 3, icon 6 and
                        // hAlign 2.
                        if (getValue(Dispatcher.currentGroup((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) == ((Unit) node.slots[6]).intSlots[2]) {
                            Dispatcher.close(node);
                            break;
                        }
                        positionItem(Helper.loadEntry(141), 3, 6, 2, (Unit) node.slots[0]);
                        Dispatcher.setSoftKeys(7, 38, 8, -14, node);
                        break;
                    case 38:
                        // Id 38 closes the message tile and reassigns actions.
                        disable((Unit) node.slots[0]);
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
                    // Ids 7, 8, 10 and 12 return to the fixed positions 1, 11, 9 and 2.
                    case 7:
                        Engine.restorePosition(1, node);
                        break;
                    case 8:
                        Engine.restorePosition(11, node);
                        break;
                    case 9: {
                        int position;
                        // Id 9 returns to position 5 when the current step's count is 1, else to
                        // 10.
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
                        // Id 14 toggles slots[5]: an open one closes and slots[2] goes to mode 1,
                        // a closed one opens and slots[2] goes to mode 2; the first soft key
                        // follows the new state.
                        if (Engine.isOpen((Unit) node.slots[5])) {
                            setMode(1, (Unit) node.slots[2]);
                            Dispatcher.close((Unit) node.slots[5]);
                            Dispatcher.setSoftKeys(0, 14, 8, -14, node);
                            break;
                        }
                        setMode(2, (Unit) node.slots[2]);
                        Helper.open((Unit) node.slots[5]);
                        Dispatcher.setSoftKeys(3, 14, 8, -14, node);
                        break;
                    case 33:
                        // Ids 33 and 34 select tiles 1 and 2 of slots[2].
                        Dispatcher.selectTile(1, (Unit) node.slots[2]);
                        break;
                    case 34:
                        Dispatcher.selectTile(2, (Unit) node.slots[2]);
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
            case 228: {
                handled = false;
                // Id 26 passes on only when slots[7] marks the entry at intSlots[0]; the id sent
                // to slots[0] is the one slots[6] holds at that index.
                if (id == 26 && ((int[]) node.slots[7])[node.intSlots[0]] == 1) {
                    handled = dispatchEvent(((int[]) node.slots[6])[node.intSlots[0]], (Unit) node.slots[0]);
                }
                return handled;
            }
            // A state with no case of its own answers only whether the global handler takes the id.
            default:
                return Helper.handleGlobalCode(id);
        }
    }

	/**
	 * Direction 0 asks whether position intSlots[4] can move forward within intSlots[1] entries,
	 * direction 1 whether it can move back. Example with 5 entries: position 3 may go forward, 4
	 * may not; any other direction returns false.
	 */
	public static boolean canSeek(int direction, Unit node) {
		switch(direction) {
			case 0:
				if(node.intSlots[4] < node.intSlots[1] - 1) {
					return true;
				}
				break;
			case 1:
				if(node.intSlots[4] > 0) {
					return true;
				}
		}
		return false;
	}

	public static void releaseState(Unit node) {
		// Each state drops what it holds: children are detached with Dispatcher.insertChild(null,
		// ...), owned trees are freed, child states are released recursively and slots are nulled
		// so they are not reached again.
		switch(node.stateFlag) {
			case 1:
			case 186:
			{
				// Kinds 1 and 186 unregister, zero the count in intSlots[1], drop slots[3], detach
				// slots[2] and free the tree in slots[1].
				Helper.unregister(node);
				node.intSlots[1] = 0;
				node.slots[3] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}
				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 3:
			case 171:
			case 181:
			{
				// Kinds 3, 171 and 181 drop slots[13] before cleanup disposes the node.
				node.slots[13] = null;
				cleanup(node);
				return;
			}
			case 8:
			case 71:
			{
				int i;
				// slots[25] must hold at least four nodes; each is detached before the array is
				// dropped.
				for(i = 0; i < 4; ++i) {
					Dispatcher.insertChild(null, ((Unit[])node.slots[25])[i]);
				}
				node.slots[25] = null;
				Engine.freeTree((Unit)node.slots[20]);
				node.slots[13] = null;
				node.slots[14] = null;
				if((Unit)node.slots[21] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[21]);
					node.slots[21] = null;
				}
				node.slots[15] = null;
				Dispatcher.insertChild(null, (Unit)node.slots[22]);
				node.slots[22] = null;
				if((Unit)node.slots[23] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[23]);
					node.slots[23] = null;
				}

				// The twelve child states in slots[16] are released one by one, skipping empty
				// entries.
				for(i = 0; i < 12; ++i) {
					if(((Unit[])node.slots[16])[i] != null) {
						releaseState(((Unit[])node.slots[16])[i]);
						((Unit[])node.slots[16])[i] = null;
					}
				}

				node.slots[16] = null;
				if((Unit)node.slots[18] != null) {
					releaseState((Unit)node.slots[18]);
					node.slots[18] = null;
				}

				// The cell count is columns (intSlots[3]) times rows (intSlots[0]) of slots[5], as
				// in paintCells; each cell in slots[24] gets attachChild and insertChild with null
				// and is cleared.
				for(i = 0; i < ((Unit)node.slots[5]).intSlots[3] * ((Unit)node.slots[5]).intSlots[0]; ++i) {
					if((Unit[])node.slots[24] != null && ((Unit[])node.slots[24])[i] != null) {
						Engine.attachChild(null, ((Unit[])node.slots[24])[i]);
						Dispatcher.insertChild(null, ((Unit[])node.slots[24])[i]);
						((Unit[])node.slots[24])[i] = null;
					}
				}

				node.slots[24] = null;
				if((Unit)node.slots[17] != null) {
					releaseState((Unit)node.slots[17]);
					node.slots[17] = null;
				}

				if((Unit)node.slots[11] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[11]);
				}

				// The tree in slots[19] is freed after the child states are gone, then Helper
				// releases the node's resources.
				Engine.freeTree((Unit)node.slots[19]);
				Helper.releaseResources(node);
				return;
			}
			case 14:
			case 151:
			case 213:
			{
				// Kinds 14, 151 and 213 release the child in slots[14] first, then dispose the
				// node itself through cleanup.
				releaseState((Unit)node.slots[14]);
				node.slots[14] = null;
				node.slots[13] = null;
				cleanup(node);
				return;
			}
			case 15:
			{
				// Kind 15 detaches itself from its parent and drops its three slots.
				Dispatcher.insertChild(null, node);
				node.slots[0] = null;
				node.slots[2] = null;
				node.slots[1] = null;
				return;
			}
			case 20:
			{
				finalizeNode(node);
				return;
			}
			case 30:
			{
				node.slots[5] = null;
				node.slots[4] = null;
				node.slots[3] = null;
				node.slots[6] = null;
				node.slots[7] = null;
				Unit playback;
				// Playback is updated and unregistered only when slots[8] holds one.
				if((playback = (Unit)node.slots[8]) != null) {
					Engine.updatePlayback(playback);
					Helper.unregister(playback);
				}

				node.slots[8] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 31:
			{
				if((Unit)node.slots[14] != null) {
					releaseState((Unit)node.slots[14]);
					node.slots[14] = null;
				}

				Helper.releaseLists(node);
				return;
			}
			case 33:
			{
				Helper.releaseLists(node);
				return;
			}
			case 43:
			{
				// Kind 43 releases its entry arrays before its lists.
				releaseEntries(node);
				node.slots[15] = null;
				Helper.releaseLists(node);
				return;
			}
			case 45:
			{
				Helper.releaseResources(node);
				return;
			}
			case 61:
			{
				Helper.releaseResources(node);
				return;
			}
			case 72:
			{
				// Kind 72 releases its two children, releases its screen and flushes holder slot
				// 9.
				releaseState((Unit)node.slots[11]);
				node.slots[11] = null;
				releaseState((Unit)node.slots[10]);
				node.slots[10] = null;
				Dispatcher.releaseScreen(node);
				flush((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[9]);
				return;
			}
			case 74:
			{
				node.slots[4] = null;
				node.slots[3] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 84:
			{
				Helper.unregister(node);
				node.slots[3] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 88:
			case 99:
			case 223:
			{
				// Kinds 88, 99 and 223 only release their screen.
				Dispatcher.releaseScreen(node);
				return;
			}
			case 104:
			{
				releaseState((Unit)node.slots[14]);
				node.slots[14] = null;
				releaseState((Unit)node.slots[15]);
				node.slots[15] = null;
				Helper.releaseResources(node);
				return;
			}
			case 105:
			{
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				return;
			}
			case 116:
			{
				cleanup(node);
				return;
			}
			case 118:
			{
				if((Unit[])node.slots[15] != null) {
					// Kind 118 clears intSlots[6] entries of slots[15] before finalizing, which
					// records slots[13]'s index.
					for(int i = 0; i < node.intSlots[6]; ++i) {
						((Unit[])node.slots[15])[i] = null;
					}
				}

				node.slots[15] = null;
				node.intSlots[6] = 0;
				node.slots[16] = null;
				finalizeNode(node);
				return;
			}
			case 123:
			{
				if((Unit)node.slots[19] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[19]);
					node.slots[19] = null;
				}

				if((Unit)node.slots[13] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[13]);
					Engine.attachChild(null, (Unit)node.slots[13]);
					node.slots[13] = null;
				}

				if((Unit)node.slots[14] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[14]);
					Engine.attachChild(null, (Unit)node.slots[14]);
					node.slots[14] = null;
				}

				if((Unit)node.slots[16] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[16]);
					node.slots[16] = null;
				}

				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				Engine.freeTree((Unit)node.slots[4]);
				Engine.freeTree((Unit)node.slots[5]);
				return;
			}
			case 124:
			{
				if((Unit)node.slots[19] != null) {
					// Kind 124 clears slots[19] and releases four children; slots[17]'s active
					// value is copied to shortSlots[2] before slots[17] itself is released.
					Dispatcher.clearSlots((Unit)node.slots[19]);
					node.slots[19] = null;
				}

				releaseState((Unit)node.slots[14]);
				node.slots[14] = null;
				releaseState((Unit)node.slots[15]);
				node.slots[15] = null;
				releaseState((Unit)node.slots[18]);
				node.slots[18] = null;
				releaseState((Unit)node.slots[16]);
				node.slots[16] = null;
				node.shortSlots[2] = ((Unit)node.slots[17]).active;
				releaseState((Unit)node.slots[17]);
				node.slots[17] = null;
				// The root child is looked up before updatePlayback and flush run, and that same
				// reference is what gets flushed.
				Unit rootChild = (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[9];
				Engine.updatePlayback(Dispatcher.getCachedTable());
				flush(rootChild);
				Helper.releaseResources(node);
				// Refresh 9 on the session runs last, after the resources are released.
				Engine.refresh(9, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[12]);
				return;
			}
			case 133:
			{
				// Kind 133 flushes holder slot 9 before releasing its screen.
				flush((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[9]);
				Dispatcher.releaseScreen(node);
				return;
			}
			case 141:
			{
				releaseState((Unit)node.slots[15]);
				node.slots[15] = null;
				finalizeNode(node);
				return;
			}
			case 143:
			{
				node.slots[4] = null;
				node.slots[3] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 146:
			{
				node.slots[3] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 156:
			{
				Dispatcher.insertChild(null, (Unit)node.slots[5]);
				node.slots[5] = null;
				Engine.freeTree((Unit)node.slots[4]);
				node.slots[4] = null;
				return;
			}
			case 162:
			{
				// A kind-162 node with a payload is removed from the board node's vector; either
				// way active is cleared.
				if(Helper.hasPayload(node)) {
					((Vector)Engine.boardNode.slots[6]).removeElement(node);
					node.active = 0;
					return;
				}

				node.slots[3] = null;
				node.active = 0;
				return;
			}
			case 164:
			{
				Helper.releaseLists(node);
				return;
			}
			case 165:
			{
				Engine.freeTree((Unit)node.slots[0]);
				node.slots[0] = null;
				return;
			}
			case 175:
			{
				Helper.unregister(node);
				// Kind 175 releases slots[10] and clears its three-entry arrays in slots 13 and 11
				// and its four-entry array in slots 12.
				releaseState((Unit)node.slots[10]);
				node.slots[10] = null;

				int i;
				for(i = 0; i < 3; ++i) {
					((Unit[])node.slots[13])[i] = null;
					((Unit[])node.slots[11])[i] = null;
				}

				node.slots[13] = null;
				node.slots[11] = null;

				for(i = 0; i < 4; ++i) {
					((Unit[])node.slots[12])[i] = null;
				}

				node.slots[12] = null;

				for(i = 0; i < 4; ++i) {
					node.slots[15] = null;
				}

				Unit child;
				// The child in slots[14] is updated and unregistered only when present.
				if((child = (Unit)node.slots[14]) != null) {
					Engine.updatePlayback(child);
					Helper.unregister(child);
				}

				Dispatcher.releaseScreen(node);
				flush((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[9]);
				return;
			}
			case 179:
			{
				if((Unit)node.slots[21] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[21]);
					node.slots[21] = null;
				}

				if((Unit)node.slots[29] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[29]);
					node.slots[29] = null;
				}

				if((Unit)node.slots[22] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[22]);
					node.slots[22] = null;
				}

				// Kind 179 walks every cell of slots[8] and slots[24]; cells of slots[24] also get
				// attachChild with null.
				for(int i = 0; i < ((Unit)node.slots[5]).intSlots[3] * ((Unit)node.slots[5]).intSlots[0]; ++i) {
					if((Unit[])node.slots[8] != null && ((Unit[])node.slots[8])[i] != null) {
						Dispatcher.insertChild(null, ((Unit[])node.slots[8])[i]);
						((Unit[])node.slots[8])[i] = null;
					}

					if((Unit[])node.slots[24] != null && ((Unit[])node.slots[24])[i] != null) {
						Dispatcher.insertChild(null, ((Unit[])node.slots[24])[i]);
						Engine.attachChild(null, ((Unit[])node.slots[24])[i]);
						((Unit[])node.slots[24])[i] = null;
					}
				}

				if((Unit[])node.slots[19] != null) {
					for(int i = 0; i < ((Unit)node.slots[5]).intSlots[3] * ((Unit)node.slots[5]).intSlots[0]; ++i) {
						if(((Unit[])node.slots[19])[i] != null) {
							Dispatcher.insertChild(null, ((Unit[])node.slots[19])[i]);
							((Unit[])node.slots[19])[i] = null;
						}

						node.intSlots[5] = 0;
					}
				}

				if((Unit[])node.slots[23] != null) {
					// slots[23] holds four nodes when present.
					for(int i = 0; i < 4; ++i) {
						if(((Unit[])node.slots[23])[i] != null) {
							Dispatcher.insertChild(null, ((Unit[])node.slots[23])[i]);
							((Unit[])node.slots[23])[i] = null;
						}
					}

					node.slots[23] = null;
				}

				// slots[27] and slots[30] hold twelve entries each, and either array may be
				// absent.
				for(int i = 0; i < 12; ++i) {
					if((Unit[])node.slots[27] != null && ((Unit[])node.slots[27])[i] != null) {
						Dispatcher.insertChild(null, ((Unit[])node.slots[27])[i]);
						((Unit[])node.slots[27])[i] = null;
					}

					if((Unit[])node.slots[30] != null && ((Unit[])node.slots[30])[i] != null) {
						Dispatcher.insertChild(null, ((Unit[])node.slots[30])[i]);
						((Unit[])node.slots[30])[i] = null;
					}
				}

				node.slots[8] = null;
				node.slots[24] = null;
				node.slots[19] = null;
				node.slots[27] = null;
				node.slots[30] = null;
				if((Unit)node.slots[11] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[11]);
				}

				Engine.freeTree((Unit)node.slots[17]);
				Helper.releaseResources(node);
				return;
			}
			case 185:
			{
				Dispatcher.releaseScreen(node);
				Unit holder;
				// Kind 185 releases the state held in holder slot 12's slots[0] and then drops it.
				releaseState((Unit)(holder = (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[12]).slots[0]);
				if((Unit)holder.slots[0] != null) {
					holder.slots[0] = null;
				}

				return;
			}
			case 189:
			{
				if((Unit)node.slots[15] != null) {
					releaseState((Unit)node.slots[15]);
					node.slots[15] = null;
				}

				finalizeNode(node);
				return;
			}
			case 193:
			{
				for(int i = 0; i < 4; ++i) {
					if(((Unit[])node.slots[4])[i] != null) {
						Dispatcher.insertChild(null, ((Unit[])node.slots[4])[i]);
						((Unit[])node.slots[4])[i] = null;
					}

					if(((Unit[])node.slots[5])[i] != null) {
						Dispatcher.insertChild(null, ((Unit[])node.slots[5])[i]);
						((Unit[])node.slots[5])[i] = null;
					}
				}

				node.slots[4] = null;
				node.slots[5] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 196:
			{
				releaseState((Unit)node.slots[10]);
				node.slots[10] = null;
				Dispatcher.releaseScreen(node);
				flush((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[9]);
				return;
			}
			case 201:
			{
				// Kind 201 detaches its optional nodes first, unregisters, releases its child
				// states in slots 5 and 4, then frees the trees in slots 7, 6 and 1.
				if((Unit)node.slots[9] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[9]);
					node.slots[9] = null;
				}

				if((Unit)node.slots[12] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[12]);
					node.slots[12] = null;
				}

				if((Unit)node.slots[13] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[13]);
					node.slots[13] = null;
				}

				Helper.unregister(node);
				releaseState((Unit)node.slots[5]);
				node.slots[5] = null;
				releaseState((Unit)node.slots[4]);
				node.slots[4] = null;
				if((Unit)node.slots[11] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[11]);
					node.slots[11] = null;
				}

				if((Unit)node.slots[7] != null) {
					Engine.freeTree((Unit)node.slots[7]);
				}

				node.slots[14] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[6]);
				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 202:
			{
				node.slots[3] = null;
				node.slots[4] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 208:
			{
				if((Unit)node.slots[17] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[17]);
				}

				Engine.freeTree((Unit)node.slots[16]);
				releaseState((Unit)node.slots[14]);
				node.slots[14] = null;
				node.slots[13] = null;
				cleanup(node);
				return;
			}
			case 228:
			{
				node.slots[3] = null;
				node.slots[4] = null;
				node.slots[5] = null;
				node.slots[7] = null;
				node.slots[6] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			case 230:
			{
				// Kind 230 releases its child state, clears slots[0] of slot 10 of its layout,
				// detaches slots[2] and frees slots[1].
				if((Unit)node.slots[3] != null) {
					releaseState((Unit)node.slots[3]);
					node.slots[3] = null;
				}

				((Unit)readSlot(10, (Unit)((Unit)node.slots[1]).slots[0])).slots[0] = null;
				if((Unit)node.slots[2] != null) {
					Dispatcher.insertChild(null, (Unit)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((Unit)node.slots[1]);
				return;
			}
			default:
				// Any other kind is finalized, which saves slots[13]'s index and disposes the
				// node.
				finalizeNode(node);
		}

	}

	/**
	 * Lowers intSlots[1] by amount but not below 0: 10 and 4 give 6, 3 and 5 give 0. A negative
	 * amount raises the value.
	 */
	public static void decrementClamped(int amount, Unit obj) {
		int next;
		if(obj.intSlots[1] - amount < 0) {
			next = 0;
		} else {
			next = obj.intSlots[1] - amount;
		}

		obj.intSlots[1] = next;
	}

	/**
	 * Reads a unit's fields from source in the order its stateFlag's stream layout gives. Every
	 * case returns after its reads except 129, which makes a kind-18 child and loops once more to
	 * decode into it.
	 */
	public static void decodeStep( Unit source, Unit unit )
	{
		while( true )
		{
			switch( unit.stateFlag )
			{
				case 18:
				{
					// Kind 18 replaces slots[0] with the arrays loaded for it.
					Unit loaded = Engine.loadArrays( source, (Unit) unit.slots[0] );
					unit.slots[0] = loaded;
					return;
				}
				case 21:
				{
					unit.slots[2] = null;
					Engine.copyStyleFlags( source, unit );
					// Kind 21 reads a type-37 value and a tile number; the tile is selected after
					// it is stored in intSlots[0].
					Unit value = (Unit) Dispatcher.readValue( (byte) 37, true, source );
					unit.slots[3] = value;
					int tile = Dispatcher.readInt( source );
					unit.intSlots[0] = tile;
					Dispatcher.selectTile( unit.intSlots[0], unit );
					return;
				}
				case 29:
				{
					Dispatcher.readFlagHeader( source, unit );
					// Kind 29 reads its flag header and then a short array of type 89.
					short[] arrayData = (short[]) Dispatcher.readValue( (byte) 89, false, source );
					unit.slots[2] = arrayData;
					return;
				}
				case 42:
				{
					readList( source, unit );
					int flagIndex = Dispatcher.readInt( source );
					// The int after the list is a flag index and a byte follows it; a negative
					// index sets no flag.
					unit.shortSlots[3] = Dispatcher.readByte( source );
					if( flagIndex >= 0 )
					{
						Helper.setFlagAndRefresh( flagIndex, false, unit );
					}
					return;
				}
				case 51:
				{
					// The frame set (type 112) comes before the target (type 37) in the stream.
					Unit frameSet = (Unit) Dispatcher.readValue( (byte) 112, true, source );
					unit.slots[4] = frameSet;
					Unit frameTarget = (Unit) Dispatcher.readValue( (byte) 37, true, source );
					unit.slots[3] = frameTarget;
					Unit frames;
					// The table is built only when the frame set exists and its kind derives from
					// 91; instanceof is false for null, so a missing set is skipped.
					if( ( frames = (Unit) unit.slots[4] ) instanceof Unit && isReachable( frames.stateFlag, (short) 91 ) )
					{
						( (Unit) unit.slots[3] ).slots[1] = (short[]) ( (Unit) unit.slots[4] ).slots[2];
						// The target now holds the same short array as the frame set's slots[2],
						// so both see the same entries.
						short[] arrayData = (short[]) ( (Unit) unit.slots[3] ).slots[1];
						// Entries are eight shorts long; field 7 of each, read as unsigned, is its
						// id.
						int entryCount = ( (short[]) ( (Unit) unit.slots[3] ).slots[1] ).length >> 3;
						Unit frameData;
						// build the id-to-entry lookup table once
						if( ( (short[]) ( frameData = (Unit) unit.slots[4] ).slots[3] )[1] == 0 )
						{
							// The ids of the first and last entries give the range, so the entries
							// are expected in id order. Example: ids 65 and 67 in entries 0 and 1
							// give lookup {65, 3, 0, -1, 1}.
							int first = arrayData[7] & 255;
							int last = arrayData[( entryCount - 1 << 3 ) + 7] & 255;
							short[] lookup = (short[]) frameData.slots[3];
							for( int id = first; id <= last; id++ )
							{
								lookup[id + 2 - first] = -1;
							}
							for( int entry = 0; entry < entryCount; entry++ )
							{
								lookup[2 + ( arrayData[( entry << 3 ) + 7] & 255 ) - first] = (short) entry;
							}
							lookup[0] = (short) first;
							lookup[1] = (short) ( last - first + 1 );
						}
					}

					// Three optional type-67 nodes follow. cursor and mask are read only when
					// slots[2] exists and active and result only when slots[1] exists, so the
					// stream carries those bytes only for present nodes.
					unit.slots[0] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					unit.slots[2] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					if( (Unit) unit.slots[2] != null )
					{
						unit.cursor = Dispatcher.readByte(source);
						unit.mask = Dispatcher.readByte(source);
					}
					unit.slots[1] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					if( (Unit) unit.slots[1] != null )
					{
						unit.active = Dispatcher.readByte(source);
						unit.result = Dispatcher.readByte(source);
					}
					return;
				}
				case 83:
					// Kind 83 reads the header and a triple into the short array in slots[2].
					copyHeader( source, unit );
					Dispatcher.readTriple( source, (short[]) unit.slots[2] );
					return;
				case 89:
				{
					copyHeader( source, unit );
					unit.slots[6] = null;
					// Kind 89 reads its text and stores its length in intSlots[0], which maskText
					// uses as the number of mask characters.
					ByteText text = (ByteText) Dispatcher.readValue( (byte) 35, false, source );
					unit.slots[6] = text;
					int size = Helper.stringLength( ( (ByteText) unit.slots[6] ).bytes );
					unit.intSlots[0] = size;
					Unit style = (Unit) Dispatcher.readValue( (byte) 36, false, source );
					unit.slots[3] = style;
					unit.shortSlots[0] = Dispatcher.readByte(source);
					short styleCount;
					// With more than one style, slots[4] holds all of them, the first being the
					// one already read into slots[3].
					if( ( styleCount = Engine.readVarint( source ) ) > 1 )
					{
						unit.slots[4] = new Unit[styleCount];
						( (Unit[]) unit.slots[4] )[0] = (Unit) unit.slots[3];
						for( int styleIndex = 1; styleIndex < styleCount; styleIndex++ )
						{
							( (Unit[]) unit.slots[4] )[styleIndex] = (Unit) Dispatcher.readValue( (byte) 36, false, source );
						}
						Helper.simplifyTags( unit );
					}
					// A set priority flag masks the text at once, keeping the plain text in
					// slots[5].
					unit.priority = readFlag( source ) ? ( (short) 1 ) : ( (short) 0 );
					if( unit.priority != 0 )
					{
						maskText( unit );
					}
					// This varint is read only to keep later reads in step; its value is not kept.
					Engine.readVarint( source );
					unit.phase = readFlag( source ) ? ( (short) 1 ) : ( (short) 0 );
					Helper.layoutText( unit );
					return;
				}
				case 96:
					Dispatcher.readFlagHeader( source, unit );
					return;
				case 101:
				{
					// Kind 101 takes result and active from the type-21 buffer and decodes an
					// image with a type-33 value before the buffer is stored.
					Unit buffer = (Unit) Dispatcher.readValue( (byte) 21, true, source );
					unit.result = buffer.result;
					unit.active = buffer.active;
					Helper.decodeImage( buffer, (Unit) Dispatcher.readValue( (byte) 33, false, source ), unit );
					unit.slots[2] = buffer;
					return;
				}
				case 129:
				{
					String mimeType;
					// Codes 2, 9, 11, 12 and any unknown code give "Undefined", and code 3 gives
					// an empty string.
					switch( Dispatcher.readInt( source ) )
					{
						case 0:
							mimeType = "audio/x-wav";
							break;
						case 1:
							mimeType = "audio/midi";
							break;
						case 2:
							mimeType = "Undefined";
							break;
						case 3:
							mimeType = "";
							break;
						case 4:
							mimeType = "audio/aac";
							break;
						case 5:
							mimeType = "audio/x-tone-seq";
							break;
						case 6:
							mimeType = "application/x-smaf";
							break;
						case 7:
							mimeType = "text/x-imelody";
							break;
						case 8:
							mimeType = "audio/mpeg";
							break;
						case 9:
							mimeType = "Undefined";
							break;
						case 10:
							mimeType = "audio/amr";
							break;
						case 11:
							mimeType = "Undefined";
							break;
						case 12:
							mimeType = "Undefined";
							break;
						default:
							mimeType = "Undefined";
							break;
					}
					unit.slots[0] = new Unit( 18 );
					( (Unit) unit.slots[0] ).slots[1] = mimeType;
					// continue decoding with the newly created child
					unit = (Unit) unit.slots[0];
					continue;
				}
				case 131:
					readList( source, unit );
					return;
				case 142:
					copyHeader( source, unit );
					// Kind 142 reads its header, a type-67 node, a flag, a byte and a varint in
					// that order.
					unit.slots[4] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					unit.shortSlots[1] = readFlag( source ) ? ( (short) 1 ) : ( (short) 0 );
					unit.shortSlots[4] = Dispatcher.readByte( source );
					unit.shortSlots[5] = Engine.readVarint( source );
					return;
				case 157:
				{
					// Kind 157 reads a type-52 short table and then a type-21 buffer.
					short[] table = (short[]) Dispatcher.readValue( (byte) 52, false, source );
					unit.slots[1] = table;
					Unit buffer = (Unit) Dispatcher.readValue( (byte) 21, true, source );
					unit.slots[0] = buffer;
					return;
				}
				case 160:
				{
					// Kind 160 builds one byte array from several stream chunks; the data length,
					// palette count, extra length and keep flag come first.
					int dataLength = Dispatcher.readInt( source );
					short paletteCount = Engine.readVarint( source );
					short extraLength = Engine.readVarint( source );
					boolean keepData = readFlag( source );
					int headerSize = 33;
					// The palette takes three bytes per entry plus 12 when present. Example: 16
					// entries give paletteSize 60 and headerSize 93.
					int paletteSize = paletteCount * 3;
					if( paletteCount > 0 )
					{
						paletteSize += 12;
						headerSize = paletteSize + 33;
					}
					if( extraLength > 0 )
					{
						// An extra chunk adds extraLength + 12 to the header and takes extraLength
						// + 4 from the data.
						headerSize += extraLength + 12;
						dataLength -= extraLength + 4;
					}
					// assemble the image buffer from the header and data chunks
					byte[] imageData = new byte[headerSize + ( dataLength + 4 - 21 + 10 + 4 )];
					// 17 bytes are read first; the offset then moves past paletteSize bytes.
					int offset = readInto( source, 17, imageData, Helper.writeLowBytes( "", imageData, 0 ) ) + paletteSize;
					if( extraLength > 0 )
					{
						// The extra chunk starts with two zero bytes and its length as a
						// big-endian 16-bit value, followed by extraLength + 4 bytes from the
						// stream.
						int pos = offset;
						imageData[pos++] = (byte) 0;
						imageData[pos++] = (byte) 0;
						imageData[pos++] = (byte) ( extraLength >>> 8 );
						imageData[pos++] = (byte) extraLength;
						offset = readInto( source, extraLength + 4, imageData, Helper.writeLowBytes( "", imageData, pos ) );
					}
					// Evaluated innermost first: 4 bytes at offset, a writeLowBytes call,
					// dataLength - 21 more bytes, and a final writeLowBytes. Each call returns the
					// offset where the next one writes.
					Helper.writeLowBytes( "", imageData, readInto( source, dataLength - 21, imageData, Helper.writeLowBytes( "", imageData, readInto( source, 4, imageData, offset ) ) ) );
					Unit palette;
					// The palette value is optional; without it loadImage gets null.
					if( ( palette = (Unit) Dispatcher.readValue( (byte) 33, false, source ) ) != null )
					{
						Dispatcher.loadImage( imageData, Engine.dataOf( palette ), unit );
					}
					else
					{
						Dispatcher.loadImage( imageData, null, unit );
					}
					// Without the keep flag slots[0] ends up null, so only loadImage sees the
					// bytes.
					if( !keepData )
					{
						imageData = null;
					}
					unit.slots[0] = imageData;
					return;
				}
				case 192:
					copyHeader( source, unit );
					return;
				case 212:
					Engine.copyStyleFlags( source, unit );
					return;
				case 215:
				{
					// Kind 215 reads a word count into intSlots[1], then four bytes per word from
					// the source's slots[1].
					unit.intSlots[1] = Dispatcher.readInt( source );
					int wordCount;
					byte[] raw;
					Engine.readBytes( raw = new byte[( wordCount = unit.intSlots[1] ) << 2], 0, wordCount << 2, (Unit) source.slots[1] );
					int[] words = new int[wordCount];
					int wordIndex = 0;
					int pos = 0;
					int end = wordCount << 2;
					// pack each four bytes into one big-endian int
					while( pos < end )
					{
						// Only the lower three bytes are masked, since the top byte's sign bits
						// are shifted out by << 24. Example: FF 80 00 01 gives 0xFF800001.
						int high = ( raw[pos + 1] & 255 ) << 16 | raw[pos] << 24 | ( raw[pos + 2] & 255 ) << 8;
						words[wordIndex] = high | raw[pos + 3] & 255;
						pos += 4;
						wordIndex++;
					}
					unit.slots[0] = words;
					return;
				}
				case 226:
				{
					// Kind 226 reads a selection, a flag and an int, then empties the vector in
					// slots[0] and reads size nodes into it; active is cleared last.
					int selection = Dispatcher.readInt( source );
					unit.intSlots[2] = selection;
					unit.result = readFlag( source ) ? ( (short) 1 ) : ( (short) 0 );
					unit.intSlots[1] = Dispatcher.readInt( source );
					Vector list = (Vector) unit.slots[0];
					int size = Dispatcher.readInt( source );
					list.removeAllElements();
					list.ensureCapacity( size );
					for( int entry = 0; entry < size; entry++ )
					{
						list.addElement( (Unit) Dispatcher.readValue( (byte) 0, true, source ) );
					}
					unit.active = 0;
					return;
				}
				default:
					// Any other kind reads only the common header.
					copyHeader( source, unit );
					return;
			}
		}
	}
	/**
	 * Redraws a board's cells for index. Pending work is cleared first; a new index updates the
	 * bounds, and kinds 8 and 71 also shift the grid layer so it lines up with slots[12].
	 */
	public static void paintCells(int index, Unit unit)
	{
		short type = unit.stateFlag;
		if( type == 8 || type == 71 )
		{
			Dispatcher.clearPending( unit );
		}
		else
		{
			Dispatcher.clearPending( unit );
		}
		if( unit.intSlots[2] != index )
		{
			unit.intSlots[2] = index;
			type = unit.stateFlag;
			if( type == 8 || type == 71 )
			{
				Dispatcher.updateBounds( index, unit );
				Unit gridLayer = (Unit)unit.slots[22];
				// The shift is minus the distance to the next cell edge. Example: cell width 16
				// and cursor 40 give 40 % 16 = 8 and x = -(16 - 8) = -8.
				short xx = ((short) -(Helper.getSlotWidth( unit ) - ((Unit)unit.slots[12]).cursor % Helper.getSlotWidth( unit )) );
				short yy = ((short) -(rowHeight( unit ) - Engine.getY( ((Unit)unit.slots[12]) ) % rowHeight( unit )) );
				Engine.setPosition( xx, yy, gridLayer );
			}
			else
			{
				Dispatcher.updateBounds( index, unit );
			}
		}
		type = unit.stateFlag;
		if( type == 179 )
		{
			// For kind 179 each cell that has a slot shows either its slots[8] node or its
			// slots[24] node, chosen by the game state's flag; flagged valid cells take
			// slots[31]'s colour and flagged invalid ones the vector 255, 255, 255.
			for( int row = 0; row < ((Unit)unit.slots[5]).intSlots[0]; ++row )
			{
				for( int col = 0; col < ((Unit)unit.slots[5]).intSlots[3]; ++col )
				{
					int indexData = Helper.lookupIndex( col, row, (Unit) unit.slots[5] );
					if( hasSlot( indexData, unit ) )
					{
						// indexNode is row-major, col + row * columns.
						int indexNode = col + row * ((Unit) unit.slots[5]).intSlots[3];
						if( Dispatcher.isValidCell( col, row, index, unit ) )
						{
							Unit gameState = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
							if( Helper.isFlagEnabled( index, gameState ) )
							{
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[24])[indexNode] );
								Dispatcher.writeTriple( (short[])unit.slots[31], ((Unit[]) unit.slots[8])[indexNode] );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[8])[indexNode] );
							}
							else
							{
								// Unflagged valid cells hang under slots[14], unflagged invalid
								// ones under slots[13].
								Engine.attachChild( (Unit) unit.slots[14], ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[8])[indexNode] );
							}
						}
						else
						{
							Unit gameState = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
							indexData = Helper.lookupIndex( col, row, (Unit) unit.slots[5] );
							// Invalid cells check the flag of their own lookup index, while valid
							// cells check the flag at index.
							if( Helper.isFlagEnabled( indexData, gameState ) )
							{
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[24])[indexNode] );
								Dispatcher.writeTriple( Helper.makeShortVec3( 255, 255, 255 ), ((Unit[]) unit.slots[8])[indexNode] );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[8])[indexNode] );
							}
							else
							{
								Engine.attachChild( (Unit) unit.slots[13], ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[8])[indexNode] );
							}
						}
					}
				}
			}
		}
		else if( type != 45 && unit.shortSlots[2] == 0 )
		{
			// Other kinds except 45, with shortSlots[2] 0, add a background node for each valid
			// cell at col * width + count and row * height + priority, coloured from getPalette.
			for( int row = 0; row < ((Unit)unit.slots[5]).intSlots[0]; ++row )
			{
				for( int col = 0; col < ((Unit)unit.slots[5]).intSlots[3]; ++col )
				{
					if( Dispatcher.isValidCell( col, row, index, unit ) )
					{
						Engine.appendNode( (Unit) unit.slots[12], ((short) (col * Helper.getSlotWidth( unit ) + unit.count)), ((short) (row * rowHeight( unit ) + unit.priority)), Helper.getSlotWidth( unit ), rowHeight( unit ), getPalette( unit ), unit );
					}
				}
			}
		}
		// Each valid cell gets a border on each side whose neighbour is not valid, unless both the
		// cell and that neighbour are flagged in slots[5]. markCellEdge codes the sides as 2 left,
		// 3 right, 0 top and 1 bottom.
		for( int row = 0; row < ((Unit)unit.slots[5]).intSlots[0]; ++row )
		{
			for( int col = 0; col < ((Unit)unit.slots[5]).intSlots[3]; ++col )
			{
				if( Dispatcher.isValidCell( col, row, index, unit ) )
				{
					if( !Dispatcher.isValidCell( col - 1, row, index, unit ) &&
							( !isFlagAt( col - 1, row, (Unit) unit.slots[5] ) || !isFlagAt( col, row, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.markCellEdge( col, row, 2, unit );
						// A border is borderWidth thick, centred on the edge and extended by
						// borderWidth so that corners meet.
						Engine.appendNode( (Unit) unit.slots[12],
								((short) (col * Helper.getSlotWidth( unit ) + unit.count - Engine.borderWidth( unit ) / 2)),
								((short) (row * rowHeight( unit ) + unit.priority - Engine.borderWidth( unit ) / 2)), Engine.borderWidth( unit ),
								((short) (rowHeight( unit ) + Engine.borderWidth( unit ))), Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					if( !Dispatcher.isValidCell( col + 1, row, index, unit ) &&
							( !isFlagAt( col + 1, row, (Unit) unit.slots[5] ) || !isFlagAt( col, row, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.markCellEdge( col, row, 3, unit );
						Engine.appendNode( (Unit) unit.slots[12], ((short) (col * Helper.getSlotWidth( unit ) + unit.count +
								Helper.getSlotWidth( unit ) - Engine.borderWidth( unit ) / 2)), ((short) (row * rowHeight( unit ) + unit.priority -
								Engine.borderWidth( unit ) / 2)), Engine.borderWidth( unit ), ((short) (rowHeight( unit ) + Engine.borderWidth( unit ))), Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					if( !Dispatcher.isValidCell( col, row - 1, index, unit ) &&
							( !isFlagAt( col, row - 1, (Unit) unit.slots[5] ) || !isFlagAt( col, row, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.markCellEdge( col, row, 0, unit );
						Engine.appendNode( (Unit) unit.slots[12],
								((short) (col * Helper.getSlotWidth( unit ) + unit.count - Engine.borderWidth( unit ) / 2)),
								((short) (row * rowHeight( unit ) + unit.priority - Engine.borderWidth( unit ) / 2)),
								((short) (Helper.getSlotWidth( unit ) + Engine.borderWidth( unit ))), Engine.borderWidth( unit ),
								Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					if( !Dispatcher.isValidCell( col, row + 1, index, unit ) &&
							( !isFlagAt( col, row + 1, (Unit) unit.slots[5] ) || !isFlagAt( col, row, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.markCellEdge( col, row, 1, unit );
						Engine.appendNode( (Unit) unit.slots[12], ((short) (col * Helper.getSlotWidth( unit ) + unit.count -
								Engine.borderWidth( unit ) / 2)), ((short) (row * rowHeight( unit ) + unit.priority + rowHeight( unit ) -
								Engine.borderWidth( unit ) / 2)), ((short) (Helper.getSlotWidth( unit ) + Engine.borderWidth( unit ))),
								Engine.borderWidth( unit ), Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					type = unit.stateFlag;
					if( type == 8 || type == 71 )
					{
						// For kinds 8 and 71, a flagged cell next to a flagged cell outside the
						// region gets a marker; below is checked first, then above, left and
						// right, and a cell with none of these is skipped.
						if( isFlagAt( col, row, (Unit) unit.slots[5] ) )
						{
							int offsetX;
							int offsetY;
							boolean horizontal;
							if( isFlagAt( col, row + 1, (Unit) unit.slots[5] ) &&
									!Dispatcher.isValidCell( col, row + 1, index, unit ) )
							{
								offsetX = 0;
								offsetY = rowHeight( unit );
								horizontal = true;
							}
							else if( isFlagAt( col, row - 1, (Unit) unit.slots[5] ) &&
									!Dispatcher.isValidCell( col, row - 1, index, unit ) )
							{
								horizontal = true;
								offsetX = 0;
								offsetY = 0;
							}
							else if( isFlagAt( col - 1, row, (Unit) unit.slots[5] ) &&
									!Dispatcher.isValidCell( col - 1, row, index, unit ) )
							{
								horizontal = false;
								offsetX = 0;
								offsetY = Engine.borderWidth( unit ) / 2;
							}
							else
							{
								if( !isFlagAt( col + 1, row, (Unit) unit.slots[5] ) ||
										Dispatcher.isValidCell( col + 1, row, index, unit ) )
								{
									continue;
								}
								horizontal = false;
								offsetX = Helper.getSlotWidth( unit );
								offsetY = Engine.borderWidth( unit ) / 2;
							}
							// Each marker is three nodes: two short ticks and a line one pixel
							// wide along the shared edge.
							Engine.appendNode( (Unit) unit.slots[12], ((short) (col * Helper.getSlotWidth( unit ) + unit.count +
									offsetX + ((!horizontal) ? (-4) : Engine.borderWidth( unit )) / 2)), ((short) (row *
									rowHeight( unit ) + unit.priority + offsetY - ((!horizontal) ? 0 : 4) / 2)),
									((short) ((!horizontal) ? 4 : 1)), ((short) ((!horizontal) ? 1 : 4)),
									Helper.makeShortVec3( 255, 255, 255 ), unit );
							Engine.appendNode( (Unit) unit.slots[12], ((short) ((col + ((!horizontal) ? 0 : 1)) *
									Helper.getSlotWidth( unit ) + unit.count + offsetX - ((!horizontal) ? 4 : Engine.borderWidth( unit )) / 2)),
									((short) ((row + ((!horizontal) ? 1 : 0)) * rowHeight( unit ) + unit.priority + offsetY - 2)), ((short) ((!horizontal) ? 4 : 1)),
									((short) ((!horizontal) ? 1 : 4)), Helper.makeShortVec3( 255, 255, 255 ), unit );
							Engine.appendNode( (Unit) unit.slots[12], ((short) (col * Helper.getSlotWidth( unit ) + unit.count + offsetX)),
									((short) (row * rowHeight( unit ) + unit.priority + offsetY)), ((!horizontal) ? 1 : Helper.getSlotWidth( unit )),
									((!horizontal) ? rowHeight( unit ) : 1), Helper.makeShortVec3( 255, 255, 255 ), unit );
						}
					}
				}
			}
		}
		// The frame is drawn after all cell nodes are added.
		Dispatcher.drawFrame( unit );
	}
	/**
	 * Reads from the Object[] in slots[3]. Example: with cursor 3, readSlot(-1) returns element 3
	 * and leaves the cursor at 4; any other index leaves the cursor alone.
	 */
	public static Object readSlot( int slotIndex, Unit unit )
	{
		// -1 means take the next slot and advance the cursor
		if( slotIndex == -1 )
		{
			int cursor = unit.intSlots[1];
			unit.intSlots[1] = cursor + 1;
			slotIndex = cursor;
		}
		return ((Object[]) unit.slots[3])[slotIndex];
	}
	/**
	 * The scan runs once per clear: shortSlots[2] is set afterwards and must go back to 0 before
	 * the overlay is scanned again. Without an overlay the flag is still set.
	 */
	public static void clearOverlay()
	{
		Unit root = Engine.getGameRoot();
		if( root.shortSlots[2] == 0 )
		{
			Unit overlay = (Unit) root.slots[5];
			if( overlay != null )
			{
				Engine.scanChain( overlay, -115, -1, overlay );
			}
			root.shortSlots[2] = 1;
		}
	}
	/**
	 * Position of entry among its parent's children, counting from 0; -1 when it has no parent or
	 * is not found.
	 */
	public static int indexOfEntry( Unit entry )
	{
		boolean found = false;
		int index = -1;
		Unit target = getParent( entry );
		if( target != null )
		{
			short count = Helper.countChildren( target );
			for( int i = 0; i < count && !found; ++i )
			{
				if( getNodeAt( i, target ) == entry )
				{
					index = i;
					found = true;
				}
			}
		}
		return index;
	}

  /**
   * The kind code is stored first and then drives icon placement, root placement and bar
   * content.
   */
  private static void positionItem(ByteText text, int kind, int icon, int hAlign, Unit unit)
  {
    unit.intSlots[0] = kind;
    Engine.setEnabled(true, unit);
    if (unit.intSlots[0] == 0)
    {
      Dispatcher.notifyAncestor((Unit)unit.slots[3]);
    }
    else if ((unit.intSlots[0] == 3) || (unit.intSlots[0] == 7) || (unit.intSlots[0] == 9) || (unit.intSlots[0] == 8))
    {
      // Kinds 3, 7, 8 and 9 show the icon in slots[3] above the parent's result line: 24 pixels up
      // for hAlign 0 or 1, 37 for hAlign 2. Example: parent.result 100 and hAlign 2 give y 63.
      Unit parent = getParent((Unit)unit.slots[2]);
      int iconY = parent.result;
      switch (hAlign)
      {
        case 0: iconY -= 24; break;
        case 1: iconY -= 24; break;
        case 2: iconY -= 37; break;
      }

      Helper.setVisibleRecursive(true, (Unit)unit.slots[3]);
      Unit iconNode = (Unit)unit.slots[3];
      Engine.centerAt(Engine.getWidth(parent), (short)iconY, iconNode);
    }
    int rootX = 0;
    // Kinds 1, 5 and 6 go to x 2, kind 4 to the right edge and kinds 0, 2, 3, 7, 8 and 9 are
    // centred, all for a 124-pixel-wide box. Example: parent width 176 gives 26 centred and 50 on
    // the right; any other kind gets x 0.
    switch (kind)
    {
      case 6:
        rootX = 2;
        break;
      case 1:
        rootX = 2;
        break;
      case 5:
        rootX = 2;
        break;
      case 4:
        rootX = Engine.getWidth(getParent((Unit)unit.slots[2])) - 124 - 2;
        break;
      case 9:
      case 7:
      case 8:
      case 3:
        rootX = (Engine.getWidth(getParent((Unit)unit.slots[2])) - 124) / 2;
        break;
      case 0:
      case 2:
        rootX = (Engine.getWidth(getParent((Unit)unit.slots[2])) - 124) / 2;
    }

    Engine.setPosition((short)rootX, Engine.getY((Unit)unit.slots[2]), (Unit)unit.slots[2]);

    // The label is slot 1 of the layout in slots[1], sized to 106 by 12 and given the text.
    Unit label = (Unit)readSlot(1, (Unit)((Unit)unit.slots[1]).slots[0]);
    unit.slots[5] = label;
    Engine.setSize((short)106, (short)12, (Unit)unit.slots[5]);
    Engine.assignText(new ByteText(text), (Unit)unit.slots[5]);

    Unit actionRow = getNodeAt(4, (Unit)unit.slots[2]);
    Unit firstChild = getNodeAt(0, actionRow);

    // shortSlots[2] of the label, times 12, is compared with 44. Under 44 the action row is
    // centred in a 44-pixel band starting at y 16; otherwise it is 36 high at y 16. Example: 2
    // rows give 24 pixels, offset 10 and y 26.
    short rowCount = ((Unit)unit.slots[5]).shortSlots[2];
    if (rowCount * 12 < 44) {
      int offset = (44 - rowCount * 12) / 2;
      int rowY = offset + 16;
      Engine.setSize(Engine.getWidth(actionRow), (short)(rowCount * 12), actionRow);
      Engine.setPosition(actionRow.cursor, (short)rowY, actionRow);
      Engine.setSize(Engine.getWidth(firstChild), (short)(rowCount * 12), firstChild);
    }
    else {
      Engine.setPosition(actionRow.cursor, (short)16, actionRow);
      Engine.setSize(Engine.getWidth(actionRow), (short)36, actionRow);
      Engine.setSize(Engine.getWidth(firstChild), (short)36, firstChild);
    }

    Unit style = (Unit)readSlot(7, (Unit)((Unit)unit.slots[1]).slots[0]);
    Unit secondStyle = (Unit)readSlot(9, (Unit)((Unit)unit.slots[1]).slots[0]);

    Engine.setParent(style, (Unit)unit.slots[5]);
    // The second style is swapped only when it differs; the instruction reruns, and an active
    // label marks the root changed.
    if (((Unit[])label.slots[4])[1] != secondStyle) {
      ((Unit[])label.slots[4])[1] = secondStyle;
      Engine.runInstruction(label);
      if (Engine.isActive(label)) {
        Engine.getGameRoot().shortSlots[1] = 1;
      }
    }
    Dispatcher.updateLayout((Unit)unit.slots[4]);

    Unit gridNode = (Unit)((Unit)unit.slots[4]).slots[6];
    Engine.setActive(((Unit)((Unit)unit.slots[4]).slots[6]).shortSlots[1] == 0, gridNode);

    Unit pageNode = (Unit)((Unit)unit.slots[4]).slots[6];
    Engine.setActive(((Unit)((Unit)unit.slots[4]).slots[6]).shortSlots[1] == 0, pageNode);

    // Children 0 and 1 of the bar in slots[6] are its ground and its text.
    Unit barGround = getNodeAt(0, (Unit)unit.slots[6]);
    Unit barColor = getNodeAt(1, (Unit)unit.slots[6]);

    Helper.setVisibleRecursive(true, (Unit)unit.slots[6]);
    // Kind 0 shows the bar with both children hidden, and kinds 2 and 3 hide the whole bar.
    switch (kind)
    {
      case 0:
        Helper.setVisibleRecursive(false, barColor);
        Helper.setVisibleRecursive(false, barGround);
        break;
      case 1:
      case 4:
      case 5:
        // Icon 7 maps to choice 28 and any other icon to icon+22, so icon 3 gives 25.
        int choice = icon == 7 ? 28 : icon + 22;
        Engine.assignText(readChoice(choice), barColor);
        break;
      case 2:
      case 3:
        Helper.setVisibleRecursive(false, (Unit)unit.slots[6]);
        break;
      case 7:
        // Kinds 7, 9 and 8 use slots 3, 5 and 6 of the layout; kind 6 uses entry 119.
        Engine.assignText((ByteText)readSlot(3, (Unit)((Unit)unit.slots[1]).slots[0]), barColor);
        break;
      case 9:
        Engine.assignText((ByteText)readSlot(5, (Unit)((Unit)unit.slots[1]).slots[0]), barColor);
        break;
      case 8:
        Engine.assignText((ByteText)readSlot(6, (Unit)((Unit)unit.slots[1]).slots[0]), barColor);
        break;
      case 6:
        Engine.assignText(Helper.loadEntry(119), barColor);
    }

    // The text is sized to its own width, the ground is 4 wider and 2 taller, and the bar takes
    // the ground's size. Example: text 50 by 10 gives a ground of 54 by 12.
    Engine.setSize(((short[])barColor.slots[8])[0], barColor.result, barColor);
    Engine.setPosition((short)2, Engine.getY(barColor), barColor);
    Engine.setSize((short)(((short[])barColor.slots[8])[0] + 4), (short)(barColor.result + 2), barGround);
    Engine.setSize(Engine.getWidth(barGround), barGround.result, (Unit)unit.slots[6]);
    Engine.setPosition((short)6, Engine.getY((Unit)unit.slots[6]), (Unit)unit.slots[6]);
  }

  /**
   * Routes a key by the panel's stateFlag. Cases that break out of the switch return true; the
   * others return their own answer.
   */
  public static boolean handleKey(int key, Unit panel)
  {
    int handledFlag;
    switch (panel.stateFlag)
    {
    case 8:
    case 71:
      // Kinds 8 and 71 take keys only while shortSlots[2] is set. Keys 3 and 4 set stage 1 or 2 on
      // the current cell, keys 1 and 2 step its states back or forward, and each refreshes that
      // cell's slots.
      int dField = panel.shortSlots[2];
      if (dField != 0) {
        switch (key)
        {
        case 3:
        setStage(1, ((Unit[])panel.slots[16])[panel.intSlots[2]]);
        refreshSlots(panel.intSlots[2], panel);
          return true;
        case 4:
          setStage(2, ((Unit[])panel.slots[16])[panel.intSlots[2]]);
          refreshSlots(panel.intSlots[2], panel);
          return true;
        case 1:
          Dispatcher.advanceStates(false, ((Unit[])panel.slots[16])[panel.intSlots[2]]);
          refreshSlots(panel.intSlots[2], panel);
          return true;
        case 2:
          Dispatcher.advanceStates(true, ((Unit[])panel.slots[16])[panel.intSlots[2]]);
          refreshSlots(panel.intSlots[2], panel);
          return true;
        }
      }
      return false;
    case 31:
      boolean handled = false;
      // Directions go to the list in slots[14] only while it is closed and the box in slots[10] is
      // inactive: key 3 sends 2, 1 sends 0, 2 sends 1 and 4 sends 3.
      if ((((Unit)panel.slots[14]).shortSlots[2] == 0) && (((Unit)panel.slots[10]).active == 0)) {
        switch (key)
        {
        case 3:
          Engine.sendDirectionKey(2, (Unit)panel.slots[14]);
          handled = true;
          break;
        case 1:
          Engine.sendDirectionKey(0, (Unit)panel.slots[14]);
          handled = true;
          break;
        case 2:
          Engine.sendDirectionKey(1, (Unit)panel.slots[14]);
          handled = true;
          break;
        case 4:
          Engine.sendDirectionKey(3, (Unit)panel.slots[14]);
          handled = true;
        }
      }
      // slots[10] gets the first chance, then slots[14]. rebuildText follows any success.
      if (!handled) {
        handled = handleKey(key, (Unit)panel.slots[10]);
      }
      if (!handled) {
        handled = handleKey(key, (Unit)panel.slots[14]);
      }
      if (handled) {
        Helper.rebuildText(panel);
      }
      // A key nobody took still counts when Helper.canUse accepts it for the panel.
      if ((handled) || (Helper.canUse(key, panel))) break;
      return false;
    case 196:
      // Kind 196 forwards keys only while its box in slots[10] is active.
      int consumed = (((Unit)panel.slots[10]).active != 0) && (handleKey(key, (Unit)panel.slots[10])) ? 1 : 0;
      return consumed != 0;
    case 141:
      return handleKey(key, (Unit)panel.slots[15]);
    case 104:
      boolean tabHandled = false;
      if ((((Unit)panel.slots[15]).shortSlots[2] == 0) && (((Unit)panel.slots[10]).active == 0))
        switch (key)
        {
        case 3:
          Engine.sendDirectionKey(2, (Unit)panel.slots[15]);
          tabHandled = true;
          break;
        case 1:
          Engine.sendDirectionKey(0, (Unit)panel.slots[15]);
          tabHandled = true;
          break;
        case 2:
          Engine.sendDirectionKey(1, (Unit)panel.slots[15]);
          tabHandled = true;
          break;
        case 4:
          Engine.sendDirectionKey(3, (Unit)panel.slots[15]);
          tabHandled = true;
        }
      // Keys the tab did not take reach slots[15] only in mode 1 with the box inactive.
      if ((!tabHandled) && (panel.intSlots[5] == 1) && (((Unit)panel.slots[10]).active == 0)) {
        tabHandled = handleKey(key, (Unit)panel.slots[15]);
      }
      if ((tabHandled) || (Helper.canUse(key, panel))) break;
      return false;
    case 76:
      return handleKey(key, (Unit)panel.slots[6]);
    case 189:
      return handleKey(key, (Unit)panel.slots[15]);
    case 217:
      return handleKey(key, (Unit)panel.slots[6]);
    case 43:
    case 61:
      return Helper.canUse(key, panel);
    case 72:
      boolean childHandled = false;
      // Kind 72 forwards to its box only while that box is active.
      if ((((Unit)panel.slots[10]).active != 0) && (handleKey(key, (Unit)panel.slots[10]))) {
        childHandled = true;
      }
      return childHandled;
    case 228:
      boolean modeChanged = false;
      switch (key)
      {
      case 1:
      case 2:
        if (Engine.isFlagged(panel))
        {
          int dir = key == 2 ? 1 : 0;
          // Keys 1 and 2 move intSlots[0] within 0 to 2. It goes to 0 when moving back from 0 or
          // when two slots are free, to 2 when moving forward from 2, stays at 1 when moving
          // forward from 1 with one free slot, and otherwise steps by one mod 3. Example: 2 back
          // gives 1, 0 forward gives 1.
          if ((dir == 0) && (panel.intSlots[0] == 0) || (Dispatcher.countFreeSlots(panel) == 2))
            panel.intSlots[0] = 0;
          else if ((dir != 0) && (panel.intSlots[0] == 2) || (Dispatcher.countFreeSlots(panel) == 2))
          {
            panel.intSlots[0] = 2;
          }
          else
          {
            int half = dir != 0 ? 1 : -1;
            if ((dir != 0) && (Dispatcher.countFreeSlots(panel) == 1) && (panel.intSlots[0] == 1))
              panel.intSlots[0] = 1;
            else {
              panel.intSlots[0] = ((panel.intSlots[0] + half) % 3);
            }
          }
          Dispatcher.rearrangePieces(panel);
          modeChanged = true;
        } break;
      }
      return modeChanged;
    case 230:
      boolean navHandled = false;
      if (panel.active != 0)
      {
        // Keys 1, 2, 5 and 6 go to handleEvent as code -119; any other key is taken without action
        // while the panel is active.
        navHandled = (key == 1) || (key == 2) || (key == 5) || (key == 6) ? handleEvent((Unit)panel.slots[2], -119, key, (Unit)panel.slots[4]) : true;
      }
      return navHandled;
    case 33:
      return Helper.canUse(key, panel);
    case 124:
      boolean forwarded = false;
      // Kind 124 offers keys only when slots[19] is in mode 3: first to the active box in
      // slots[10], then to slots[19], then to slots[11].
      if (((Unit)panel.slots[19]).intSlots[1] == 3) {
        handledFlag = (((Unit)panel.slots[10]).active == 0) || (!handleKey(key, (Unit)panel.slots[10])) ? 0 : 1;
        forwarded = handledFlag != 0; if (handledFlag == 0) {
          forwarded = handleKey(key, (Unit)panel.slots[19]);
        }
        if (!forwarded) {
          forwarded = handleKey(key, (Unit)panel.slots[11]);
        }
      }
      if ((forwarded) || (Helper.canUse(key, panel))) break;
      return false;
    case 57:
      handledFlag = 0;
      // Directions move slots[6] and update the submenu only while the message tile in slots[0] is
      // inactive.
      if (((Unit)panel.slots[0]).active == 0) {
        switch (key)
        {
        default:

          break;
        case 1:
          Engine.sendDirectionKey(0, (Unit)panel.slots[6]);
          Helper.updateSubmenu(panel);
          handledFlag = 1;
          break;
        case 2:
          Engine.sendDirectionKey(1, (Unit)panel.slots[6]);
          Helper.updateSubmenu(panel);
          handledFlag = 1;
          break;
        case 3:
          Engine.sendDirectionKey(2, (Unit)panel.slots[6]);
          Helper.updateSubmenu(panel);
          handledFlag = 1;
          break;
        case 4:
          Engine.sendDirectionKey(3, (Unit)panel.slots[6]);
          Helper.updateSubmenu(panel);
          handledFlag = 1;
        }

      }

      return (handledFlag != 0);
    case 164:
      return Helper.canUse(key, panel);
    default:
      return false;
    }



    // Reached only by the cases above that break out of the switch.
    return true;
  }

  /**
   * Unsets the toggle of each of the intSlots[0] labels in slots[0]; a count of 0 does nothing.
   */
  public static void clearToggles(Unit labelArray)
  {
    int i = 0;
    while (i < labelArray.intSlots[0])
    {
      Dispatcher.setToggle(false, ((Unit[])labelArray.slots[0])[i]);

      i++;
    }
  }

  /**
   * Distance from the bottom of the active item to the matching item's start. Example: active item
   * at 40 and 12 high with the match at 30 gives 22.
   */
  public static short getItemOffset(Unit record) {
    Unit queueItem = Dispatcher.getActiveItem(record);
    int activeOffset = Helper.absoluteOffset(queueItem);
    short activeEnd = (short)(activeOffset + queueItem.result);
    int matchOffset = Helper.absoluteOffset(Helper.selectMatching(record));
    return (short)(activeEnd - matchOffset);
  }

  /**
   * Puts name into the label of the entry selected by focus and lays the entry's row out again;
   * the label is detached while it is measured and put back where it was.
   */
  public static void layoutEntry(int focus, ByteText name, Unit old) {
    int targetIndex = Engine.toOffset(focus);

    Unit list = (Unit)old.slots[2];

    Unit frameNode = getNodeAt(targetIndex, list);
    Unit labelNode = getNodeAt(6, frameNode);
    int selected = indexOfEntry(labelNode);
    Unit editText = getParent(labelNode);
    // The label's index and parent are saved first, so it can be reinserted at the same place.
    Dispatcher.insertChild(null, labelNode);
    Engine.assignText(new ByteText(name), labelNode);

    Helper.buildRecord(Engine.getWidth(frameNode), frameNode.result);

    // Row height is twice the label's status code plus 2. Example: 5 gives 12.
    int rowH = 2 * Helper.getStatusCode(labelNode) + 1 + 1;
    computeTotals(old);

    // The frame keeps its width and takes rowH as its height.
    short[] frameSize = Helper.buildRecord(Engine.getWidth(frameNode), frameNode.result);
    short frameW = frameSize[0];

    Engine.setSize(frameW, (short)rowH, frameNode);

    Unit replaceNode = getNodeAt(1, (Unit)old.slots[2]);
    short[] frameCursorArr = Helper.buildRecord(frameNode.cursor, Engine.getY(frameNode));
    short frameCursX = frameCursorArr[0];

    short[] replaceCursorArr = Helper.buildRecord(replaceNode.cursor, Engine.getY(replaceNode));
    short[] replaceSizeArr = Helper.buildRecord(Engine.getWidth(replaceNode), replaceNode.result);
    // The frame sits right below child 1 of the list: that child's y plus its height.
    short frameCursY = (short)(replaceCursorArr[1] + replaceSizeArr[1]);
    Engine.setPosition(frameCursX, frameCursY, frameNode);

    Unit leftNode = getNodeAt(0, frameNode);
    Unit rightNode = getNodeAt(1, frameNode);
    Unit dateLabel = getNodeAt(2, frameNode);
    Unit timeLabel = getNodeAt(3, frameNode);
    Unit arrowLabel = getNodeAt(4, frameNode);
    Unit editButton = getNodeAt(5, frameNode);

    short dateW = Helper.buildRecord(Engine.getWidth(dateLabel), dateLabel.result)[0];
    // The date label fills the row minus the heights of the left node and the arrow; the time
    // label does the same with the right node and the edit button.
    short availableH = (short)(rowH - (Helper.buildRecord(Engine.getWidth(leftNode), leftNode.result)[1] + Helper.buildRecord(Engine.getWidth(arrowLabel), arrowLabel.result)[1]));
    Engine.setSize(dateW, availableH, dateLabel);

    Engine.setPosition(Helper.buildRecord(dateLabel.cursor, Engine.getY(dateLabel))[0], Helper.buildRecord(Engine.getWidth(leftNode), leftNode.result)[1], dateLabel);

    short timeW = Helper.buildRecord(Engine.getWidth(timeLabel), timeLabel.result)[0];
    short timeAvailableH = (short)(rowH - (Helper.buildRecord(Engine.getWidth(rightNode), rightNode.result)[1] + Helper.buildRecord(Engine.getWidth(editButton), editButton.result)[1]));
    Engine.setSize(timeW, timeAvailableH, timeLabel);

    Engine.setPosition(Helper.buildRecord(Engine.getWidth(dateLabel), dateLabel.result)[0], Helper.buildRecord(Engine.getWidth(rightNode), rightNode.result)[1], timeLabel);

    short[] arrowCursorArr = Helper.buildRecord(arrowLabel.cursor, Engine.getY(arrowLabel));
    short arrowCursX = arrowCursorArr[0];

    short leftCursorY = (short)(Helper.buildRecord(Engine.getWidth(leftNode), leftNode.result)[1] + Helper.buildRecord(Engine.getWidth(dateLabel), dateLabel.result)[1]);
    Engine.setPosition(arrowCursX, leftCursorY, arrowLabel);

    short[] btnCursorArr = Helper.buildRecord(editButton.cursor, Engine.getY(editButton));
    short btnCursX = btnCursorArr[0];

    short rightCursorY = (short)(Helper.buildRecord(Engine.getWidth(rightNode), rightNode.result)[1] + Helper.buildRecord(Engine.getWidth(timeLabel), timeLabel.result)[1]);
    Engine.setPosition(btnCursX, rightCursorY, editButton);

    Dispatcher.insertChild(editText, labelNode);
    // The label is moved back before its old sibling unless it had been the last child, where
    // reinsertion already puts it.
    if ((selected != -1) && (selected != Helper.countChildren(editText) - 1))
      Helper.moveBefore(labelNode, getNodeAt(selected, editText), editText);
    short labelX = Helper.buildRecord(labelNode.cursor, Engine.getY(labelNode))[0];
    short labelFrameH = Helper.buildRecord(Engine.getWidth(labelNode), labelNode.result)[1];
    // The label is centred vertically: row 12 and label 8 give y 2.
    int labelY = (rowH - labelFrameH) / 2;
    Engine.setPosition(labelX, (short)labelY, labelNode);
  }

  /**
   * Sets a node up by its stateFlag when it is first shown.
   */
  public static void setupState(Unit parent)
  {
    int index;
    switch (parent.stateFlag)
    {
    case 77:
      // A kind-162 reader reads the parent's stream in slots[1]. The first int is read and
      // dropped, the second is the count, then a varint gives the list length; the array has one
      // spare element, left 0.
      Unit reader = new Unit(162);
      reader.slots[1] = (Unit)parent.slots[1];
      int countToken = Dispatcher.readInt(reader);
      parent.intSlots[0] = 0;
      countToken = Dispatcher.readInt(reader);
      parent.intSlots[0] = countToken;
      short listLen = Engine.readVarint(reader);
      parent.slots[2] = new int[listLen + 1];
      index = 0;
      while (index < listLen) {
        int token = Dispatcher.readInt(reader);
        ((int[])parent.slots[2])[index] = token;

        index++;
      }

      break;
    case 78:
      ByteText levelText = new ByteText(newEntryAt(10));
      // The level of the current group replaces each level marker in entry 10.
      int level = Engine.getLevel(Dispatcher.currentGroup((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]));
      // repeat until the call reports nothing left to do
      while (substituteNextLevel(levelText, level)) {
      }
      Dispatcher.appendIfNotEnd(levelText, (Unit)parent.slots[3]);
      Engine.setEnabled(true, (Unit)parent.slots[1]);
      break;
    case 36:
      break;
    case 139:
      ByteText iconText = new ByteText(newEntryAt(11));
      Unit currentGroup = Dispatcher.currentGroup((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
      int groupIcon = Engine.resolveSlot(currentGroup);
      // repeat until the call reports nothing left to do
      while (replaceIcon(iconText, groupIcon)) {
      }
      Dispatcher.appendIfNotEnd(iconText, (Unit)parent.slots[3]);
      break;
    case 167:
      ((int[])parent.slots[0])[0] = 1;
      ((int[])parent.slots[0])[1] = 1;
      ((int[])parent.slots[0])[2] = 1;
      ((int[])parent.slots[0])[3] = 1;
      ((int[])parent.slots[0])[4] = 1;
      ((int[])parent.slots[0])[5] = 1;
      ((int[])parent.slots[0])[6] = -1;
      // Six counters start at 1 with -1 after them, and intSlots[0] points at that -1, so
      // advanceState's decrement does nothing until the index is moved.
      parent.intSlots[0] = 6;
      break;
    case 4:
      Helper.rebuildText(parent);
      break;
    case 217:
      Unit panel = (Unit)parent.slots[6];
      // Children 1 to 6 of the panel's slots[2] are shown, in the order 2, 1, 4, 3, 6, 5.
      for (int i = 0; i < 3; i++)
      {
        Unit splitA = getNodeAt((i << 1) + 2, (Unit)panel.slots[2]);
        Helper.setVisibleRecursive(true, splitA);
        Unit splitB = getNodeAt((i << 1) + 1, (Unit)panel.slots[2]);
        Helper.setVisibleRecursive(true, splitB);
      }

      Unit origin = (Unit)parent.slots[6];
      // The panel's origin goes to 0 and its three slots are marked 1 with codes 2, 91 and 92.
      origin.result = 0;
      origin.cursor = 0;
      int slotIndex = 0;
      int slotValue = 1;
      ((int[])((Unit)parent.slots[6]).slots[7])[slotIndex] = slotValue;
      Helper.setSlot(0, 2,
        (Unit)parent.slots[6]);
      slotIndex = 1;
      slotValue = 1;
      ((int[])((Unit)parent.slots[6]).slots[7])[slotIndex] = slotValue;
      Helper.setSlot(1, 91,
        (Unit)parent.slots[6]);
      slotIndex = 2;
      slotValue = 1;
      ((int[])((Unit)parent.slots[6]).slots[7])[slotIndex] = slotValue;
      Helper.setSlot(2, 92,
        (Unit)parent.slots[6]);

      Unit rec = (Unit)parent.slots[3];
      ByteText entryText = Helper.loadEntry(98);
      Dispatcher.appendIfNotEnd(entryText, rec);
      disable((Unit)parent.slots[5]);
      break;
    case 57:
      // The submenu is shown for the gain update and the submenu refresh, then hidden again.
      Helper.setVisibleRecursive(true, (Unit)parent.slots[6]);

      Unit submenu = (Unit)parent.slots[6];
      Engine.updateGain(Engine.getLevel(Dispatcher.currentGroup((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11])), submenu);
      Helper.updateSubmenu(parent);

      Helper.setVisibleRecursive(false, (Unit)parent.slots[6]);
      break;
    case 117:
      // The node starts inactive with an empty queue and enters mode 3 before its command is
      // dispatched.
      parent.active = 0;
      Helper.drainQueue(parent);
      parent.intSlots[1] = 3;
      Helper.dispatchCommand(parent);
      break;
    default:
      // Any other kind fills entry 11 with the icon of the board's base value, appends it to
      // slots[3], redraws and closes slots[5].
      ByteText newText = new ByteText(newEntryAt(11));
      int baseLevel = Engine.getBaseValue((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
      int icon = Engine.mapIndex(baseLevel);
      // repeat until the call reports nothing left to do
      while (replaceIcon(newText, icon)) {
      }
      Dispatcher.appendIfNotEnd(newText, (Unit)parent.slots[3]);
      Dispatcher.refreshView(parent);
      disable((Unit)parent.slots[5]);
    }
  }

  public static void setOrientation(Unit parent, int orientation)
  {
    // Orientation codes map to alignTo pairs: 0 to (0,3), 1 to (0,2), 2 to (0,4), 3 to (2,3), 4 to
    // (2,2), 5 to (2,4), 6 to (1,3), 7 to (1,2), 8 to (1,4); other codes change nothing.
    switch (orientation)
    {
    case 1:
      Engine.alignTo(parent, 0, 2);
      break;
    case 2:
      Engine.alignTo(parent, 0, 4);
      break;
    case 8:
      Engine.alignTo(parent, 1, 4);
      break;
    case 4:
      Engine.alignTo(parent, 2, 2);
      break;
    case 6:
      Engine.alignTo(parent, 1, 3);
      break;
    case 5:
      Engine.alignTo(parent, 2, 4);
      break;
    case 3:
      Engine.alignTo(parent, 2, 3);
      break;
    case 0:
      Engine.alignTo(parent, 0, 3);
      break;
    case 7:
      Engine.alignTo(parent, 1, 2);
    }
  }

    /**
     * Tries three groups of codes in turn, each only if the earlier one did not match: target
     * actions, items of the panel's list, then game settings. Codes that chain call handleCode
     * again with another code.
     */
    public static boolean handleCode(int widgetId, Unit panel) {
        boolean handled = true;
        Unit sourceCell = (Unit) panel.slots[0];
        // -61 opens the list's target and -62 refreshes its status; both count as handled even
        // with no target.
        if (widgetId == -61) {
            Unit target;
            if ((target = Dispatcher.getTarget(sourceCell)) != null) {
                Helper.open(target);
            }
        } else if (widgetId == -62) {
            Unit target;
            if ((target = Dispatcher.getTarget(sourceCell)) != null) {
                Helper.refreshStatus(target);
            }
        } else {
            handled = false;
        }
        boolean result = handled;
        if (!handled) {
            boolean matched = true;
            Unit first = (Unit) panel.slots[0];
            switch (widgetId) {
                case -75:
                    processSelectEvent(panel);
                    break;
                case -74: {
                    // The zero ends the list, so -11, -10, -4 and -9 are created and appended in
                    // that order before the target is shown.
                    int[] codes = new int[]{-11, -10, -4, -9, 0};
                    for (int i = 0; codes[i] != 0; i++) {
                        appendNode(createByCode(codes[i], panel), (Unit) panel.slots[0]);
                    }
                    Engine.showItem(Dispatcher.getTarget((Unit) panel.slots[0]), panel);
                    break;
                }
                case -73: {
                    // -73 empties the queue first, then appends and shows a new -11 item.
                    Helper.drainQueue(first);
                    Unit item = createByCode(-11, panel);
                    appendNode(item, (Unit) panel.slots[0]);
                    Engine.showItem(item, panel);
                    break;
                }
                case -72: {
                    Unit target;
                    // -72 links the target into slots[1] unless its kind is 35.
                    if ((target = Dispatcher.getTarget((Unit) panel.slots[0])) != null && Dispatcher.getKind(target) != 35) {
                        link(target, (Unit) panel.slots[1]);
                    }
                    break;
                }
                case -60:
                    processSelectEvent(panel);
                    break;
                case -47:
                    Helper.drainQueue(first);
                    break;
                default: {
                    Unit item;
                    // createByCode falls back to Helper.buildMenuItem, so this branch fails only
                    // when that gives null; only then do the settings codes below run.
                    if ((item = createByCode(widgetId, panel)) != null) {
                        appendNode(item, (Unit) panel.slots[0]);
                        Engine.showItem(item, panel);
                        break;
                    }
                    matched = false;
                    break;
                }
            }
            result = matched;
        }
        if (!result) {
            Unit root = Engine.getGameRoot();
            Unit settings = (Unit) ((Unit) root.slots[9]).slots[15];
            boolean matched = true;
            switch (widgetId) {
                case -81: {
                    // -81 chains to -32 while the session holds a handle, else sets mode 0 and
                    // chains to 4.
                    if (Dispatcher.getHandle((Unit) ((Unit) root.slots[9]).slots[12]) != -1) {
                        Board.handleCode(-32, panel);
                        break;
                    }
                    Engine.setMode(0, (Unit) ((Unit) root.slots[9]).slots[12]);
                    Board.handleCode(4, panel);
                    break;
                }
                case -66: {
                    // -66 clears the root state and shows a fresh -11 item through -73.
                    Engine.clearState(root);
                    Board.handleCode(-73, panel);
                    break;
                }
                case -65: {
                    Engine.setMode(1, (Unit) ((Unit) root.slots[9]).slots[12]);
                    Board.handleCode(4, panel);
                    break;
                }
                case -64: {
                    Unit target;
                    if ((target = Dispatcher.getTarget((Unit) panel.slots[0])) != null) {
                        Dispatcher.release(target);
                    }
                    break;
                }
                case -63: {
                    Engine.setMode(0, (Unit) ((Unit) root.slots[9]).slots[12]);
                    Board.handleCode(4, panel);
                    break;
                }
                case -59:
                    Engine.resetStore(root);
                    break;
                case -58:
                    // -58 and -57 set the settings node's active to 0 and 1; -56 and -55 set the
                    // cached table's option; -49 and -48 turn sound off and on.
                    settings.active = 0;
                    break;
                case -57:
                    settings.active = 1;
                    break;
                case -56:
                    Engine.setOption(false, Dispatcher.getCachedTable());
                    break;
                case -55:
                    Engine.setOption(true, Dispatcher.getCachedTable());
                    break;
                case -49:
                    Engine.setSoundOn(false);
                    break;
                case -48:
                    Engine.setSoundOn(true);
                    break;
                case 6: {
                    // Code 6 resets the layout, empties the queue and appends a new -11 item.
                    Dispatcher.resetLayout((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                    Board.handleCode(-47, panel);
                    Board.handleCode(-11, panel);
                    break;
                }
                case 54: {
                    Engine.setMode(3, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                    Board.handleCode(-73, panel);
                    break;
                }
                case 93: {
                    Engine.setMode(8, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                    Board.handleCode(4, panel);
                    break;
                }
                default:
                    matched = false;
                    break;
            }
            result = matched;
        }
        return result;
    }

    public static boolean isSlotSet(Unit panel) {
        int[] slots = (int[]) panel.slots[1];
        int index = panel.intSlots[0];
        return slots[index] == 1;
    }

    /**
     * Builds the node for a code; the constructor arguments are passed as they stand. Codes -14,
     * -13, 2 and 4 empty the queue first through code -47.
     */
    public static Unit createByCode(int widgetId, Unit panel) {
        Unit created = null;
        Unit session = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12];
        switch (widgetId) {
            case -43:
                created = new Unit(27, 2457675, -66, -60, 10);
                break;
            case -32:
                created = new Unit(26, 2457675, -65, -63, 9);
                break;
            case -31:
                created = new Unit(25, 2457675, 6, -60, 8);
                break;
            case -30:
                created = new Unit(24, 2457675, -59, -60, 7);
                break;
            case -29:
                created = new Unit(9, 2097216, 14);
                break;
            case -28:
                created = new Unit(10, 2162754, 151);
                break;
            case -27:
                created = new Unit(11, 2129985, 151);
                break;
            case -26:
                created = new Unit(16, 2293830, 191);
                break;
            case -24:
                created = new Unit(15, 2555982, 213);
                break;
            case -23:
                created = new Unit(14, 2195523, 5, 208, (byte) 0);
                break;
            case -22:
                created = new Unit(14, 2195523, 4, 208, (byte) 0);
                break;
            case -21:
                created = new Unit(14, 2195523, 3, 208, (byte) 0);
                break;
            case -20:
                created = new Unit(14, 2195523, 2, 208, (byte) 0);
                break;
            case -19:
                created = new Unit(14, 2195523, 1, 208, (byte) 0);
                break;
            case -18:
                created = new Unit(14, 2195523, 0, 208, (byte) 0);
                break;
            case -17:
                created = new Unit(13, 2228292, 95);
                break;
            case -16:
                created = new Unit(12, 2261061, 183);
                break;
            case -15:
                created = new Unit(17, 2359368, 92);
                break;
            case -14:
                Board.handleCode(-47, panel);
                created = new Unit(19, 2424906, 120);
                break;
            case -13:
                Board.handleCode(-47, panel);
                created = new Unit(124);
                break;
            case -12: {
                // -12 appends a kind-20 node to the panel's list, puts the session in mode 0 and
                // returns a kind-141 node built on the session's slots[1].
                Unit owner = (Unit) panel.slots[0];
                appendNode(new Unit(8, 2326599, 20), owner);
                Engine.setMode(0, session);
                created = new Unit((Unit) session.slots[1], 141);
                break;
            }
            case -11:
                created = new Unit(8, 2326599, 20);
                break;
            case -10:
                created = new Unit(3, 2031678, 3000, 133, (byte) 0);
                break;
            case -9:
                created = new Unit(5, 2392137, -48, 11, -49, 12, 3, 14, 171);
                break;
            case -4:
                created = new Unit(2, 2064447, 6000, 99, (byte) 0);
                break;
            case 1:
                created = new Unit(185);
                break;
            case 2:
                Board.handleCode(-47, panel);
                created = new Unit(104);
                break;
            case 4: {
                Board.handleCode(-47, panel);
                Unit current = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12];
                created = null;
                // Code 4 picks by the session's slot: 1 or 6 give the kind-20 node when the stats
                // sum is 0 or less and the kind-141 node otherwise; 2 gives 185, 3 gives 196, 4
                // gives 124 or 104 by readiness, 5 gives 175 and 7 gives 72. Any other slot leaves
                // null for buildMenuItem.
                if (Engine.resolveSlot(current) != 1 && Engine.resolveSlot(current) != 6) {
                    if (Engine.resolveSlot(current) == 2) {
                        created = new Unit(185);
                    } else if (Engine.resolveSlot(current) == 3) {
                        created = new Unit(196);
                    } else if (Engine.resolveSlot(current) == 4) {
                        if (Helper.isReady((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                            created = new Unit(124);
                        } else {
                            created = new Unit(104);
                        }
                    } else if (Engine.resolveSlot(current) == 5) {
                        created = new Unit(175);
                    } else if (Engine.resolveSlot(current) == 7) {
                        created = new Unit(72);
                    }
                } else {
                    int[] arr = (int[]) ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1]).slots[2];
                    if (Engine.sumArray(arr) <= 0) {
                        created = new Unit(8, 2326599, 20);
                    } else {
                        created = new Unit((Unit) current.slots[1], 141);
                    }
                }
                break;
            }
            case 18:
                created = new Unit(31);
                break;
            case 19:
                created = new Unit(43);
                break;
            case 20:
                created = new Unit(164);
                break;
            case 22:
                // Codes 22 to 24 drop the list's first entry and then build what 18 to 20 build.
                Dispatcher.removeFirstChild((Unit) panel.slots[0]);
                created = createByCode(18, panel);
                break;
            case 23:
                Dispatcher.removeFirstChild((Unit) panel.slots[0]);
                created = createByCode(19, panel);
                break;
            case 24:
                Dispatcher.removeFirstChild((Unit) panel.slots[0]);
                created = createByCode(20, panel);
                break;
            default:
                break;
        }

        // codes not handled here are built as menu items
        if (created == null) {
            created = Helper.buildMenuItem(widgetId, panel);
        }

        return created;
    }

    /**
     * Byte 1 of the header's byte array, sign-extended to int.
     */
    public static int getHeaderByte(Unit unit) {
        Unit header = (Unit) unit.slots[4];
        byte[] bytes = (byte[]) header.slots[0];
        return bytes[1];
    }

    /**
     * Writes four labels into the modal and lays it out again; the bar is detached while measured
     * and put back at its old place, as in layoutEntry.
     */
    public static void relayout(ByteText barLabel, ByteText cancelLabel, ByteText topLabel, ByteText bottomLabel, Unit modal) {
        Engine.setEnabled(true, modal);
        Unit innerBox = getNodeAt(0, (Unit) modal.slots[2]);
        Unit bar = getNodeAt(4, innerBox);
        int barIndex = indexOfEntry(bar);
        Unit barOriginalParent = getParent(bar);
        Dispatcher.insertChild(null, bar);
        Engine.assignText(new ByteText(barLabel), bar);
        Helper.buildRecord(Engine.getWidth(innerBox), innerBox.result);
        // The inner box is 4 times the bar's status code plus 2 high. Example: 3 gives 14.
        int yPos = 4 * Helper.getStatusCode(bar) + 1 + 1;
        computeTotals(modal);
        Engine.setSize(Helper.buildRecord(Engine.getWidth(innerBox), innerBox.result)[0], (short) yPos, innerBox);
        Unit cancel = getNodeAt(0, innerBox);
        Unit label = getNodeAt(1, innerBox);
        Unit barLabelNode = getNodeAt(2, innerBox);
        Unit cancelLabelNode = getNodeAt(3, innerBox);
        Engine.setSize(Helper.buildRecord(Engine.getWidth(barLabelNode), barLabelNode.result)[0], (short) (yPos - Helper.buildRecord(Engine.getWidth(cancel), cancel.result)[1]), barLabelNode);
        Engine.setPosition(Helper.buildRecord(barLabelNode.cursor, Engine.getY(barLabelNode))[0], Helper.buildRecord(Engine.getWidth(cancel), cancel.result)[1], barLabelNode);
        Engine.setSize(Helper.buildRecord(Engine.getWidth(cancelLabelNode), cancelLabelNode.result)[0], (short) (yPos - Helper.buildRecord(Engine.getWidth(label), label.result)[1]), cancelLabelNode);
        Dispatcher.insertChild(barOriginalParent, bar);
        // restore the bar's original position among its siblings
        if (barIndex != -1 && barIndex != Helper.countChildren(barOriginalParent) - 1) {
            Helper.moveBefore(bar, getNodeAt(barIndex, barOriginalParent), barOriginalParent);
        }

        // The bar is centred vertically in yPos, and the frame starts at yPos.
        Engine.setPosition(Helper.buildRecord(bar.cursor, Engine.getY(bar))[0], (short) ((yPos - Helper.buildRecord(Engine.getWidth(bar), bar.result)[1]) / 2), bar);
        Unit frame = getNodeAt(1, (Unit) modal.slots[2]);
        Engine.setPosition(Helper.buildRecord(frame.cursor, Engine.getY(frame))[0], (short) yPos, frame);
        setLabel(0, cancelLabel, modal);
        setLabel(1, topLabel, modal);
        setLabel(2, bottomLabel, modal);
        // A modal with result set keeps copies of the three labels in slots 3 to 5.
        if (modal.result != 0) {
            modal.slots[3] = null;
            modal.slots[4] = null;
            modal.slots[5] = null;
            modal.slots[3] = new ByteText(cancelLabel);
            modal.slots[4] = new ByteText(topLabel);
            modal.slots[5] = new ByteText(bottomLabel);
        }

        Dispatcher.rearrangePieces(modal);
    }

    /**
     * Handles a code sent to target, by target's kind: 142 handles activation, 42 and 131 pass on
     * to Helper.handleEvent, 12 runs the chain codes, and any other kind declines.
     */
    public static boolean handleEvent(Unit panel, int code, int arg, Unit target) {
        short kind;
        if ((kind = target.stateFlag) != 142) {
            if (kind != 131) {
                if (kind != 42) {
                    if (kind != 12) {
                        return false;
                    }
                    boolean handled;
                    switch (code) {
                        // -118 detaches the panel from its parent.
                        case -118:
                            Dispatcher.insertChild(null, panel);
                            handled = true;
                            break;
                        case -117: {
                            Unit root = Engine.getGameRoot();
                            // -117 restores the chain by root.shortSlots[6]: mode 1 takes the top
                            // from root.slots[5], sends -116 to it and records target there; other
                            // modes take the top from target.slots[4], and mode 2 detaches it. A
                            // parentless target goes under the top's parent. Then target takes the
                            // focus chain and mode and intSlots[1] return to 0.
                            byte mode = (byte) root.shortSlots[6];
                            Unit top;
                            if (mode == 1) {
                                top = (Unit) root.slots[5];
                            } else {
                                top = (Unit) target.slots[4];
                            }
                            Unit sibling = null;
                            if (top != null) {
                                if (getParent(target) == null) {
                                    sibling = getParent(top);
                                }
                                if (mode == 1) {
                                    Engine.scanChain(top, -116, -1, target);
                                    root.slots[5] = target;
                                } else if (mode == 2) {
                                    Dispatcher.insertChild(null, top);
                                }
                                if (sibling != null) {
                                    Dispatcher.insertChild(sibling, target);
                                }
                            }
                            root.intSlots[1] = 0;
                            replaceChain(target, Engine.getGameRoot());
                            root.shortSlots[6] = 0;
                            handled = true;
                            break;
                        }
                        case -116: {
                            Unit next;
                            // -116 walks from panel to target along slots[4], clearing each link
                            // and sending -118 to the next node.
                            for (Unit node = panel; node != target; node = next) {
                                next = (Unit) node.slots[4];
                                node.slots[4] = null;
                                Engine.scanChain(node, -118, -1, next);
                            }
                            handled = true;
                            break;
                        }
                        case -115:
                            // -115 passes up while target has a previous node in slots[4],
                            // detaching target on the way. Otherwise the chain in root.slots[5] is
                            // unwound to target with -116 and target becomes the head; a head with
                            // its own slots[4] gets mode 1 and -117, else the root takes focus,
                            // slots[5] is cleared and the head detached.
                            if ((Unit) target.slots[4] != null) {
                                Dispatcher.insertChild(null, target);
                                Engine.scanChain(panel, code, arg, (Unit) target.slots[4]);
                            } else {
                                Unit root = Engine.getGameRoot();
                                Engine.scanChain((Unit) root.slots[5], -116, -1, target);
                                root.slots[5] = target;
                                root.shortSlots[6] = 0;
                                Unit current = Engine.getGameRoot();
                                Unit head = (Unit) current.slots[5];
                                Unit stack = (Unit) head.slots[4];
                                if (stack != null) {
                                    Unit state = Engine.getGameRoot();
                                    state.shortSlots[6] = 1;
                                    replaceChain(state, Engine.getGameRoot());
                                    Engine.scanChain((Unit) state.slots[5], -117, -3, stack);
                                } else {
                                    replaceChain(current, Engine.getGameRoot());
                                    current.slots[5] = null;
                                    Dispatcher.insertChild(null, head);
                                }
                            }
                            handled = true;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                    return handled;
                }
                if (-124 == code) {
                    // -124 finds the child containing the panel, sets that child's flag, multiple
                    // when bit 2 of shortSlots[3] is set, and sends -111.
                    for (int i = 0; i < target.intSlots[1]; i++) {
                        if (Engine.containsNode(panel, Helper.getChild(i, target))) {
                            boolean multi;
                            if (((byte) target.shortSlots[3] & 4) != 0) {
                                multi = true;
                            } else {
                                multi = false;
                            }
                            Helper.setFlagAndRefresh(i, multi, target);
                            Engine.scanChain(target, -111, arg, target);
                            break;
                        }
                    }
                }
                return Helper.handleEvent(panel, code, arg, target);
            }
            return Helper.handleEvent(panel, code, arg, target);
        }
        boolean handled;
        // Kind 142 takes codes -121 to -119 only with arg 5: -121 deactivates, -120 and -119
        // activate.
        if (code >= -121 && code <= -119 && arg == 5) {
            setActive(code != -121, target);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Walks the children of list from slots[3] and returns the one before stop. Example with A, B,
     * C: stop C gives B, stop A gives null, and a stop not in the list gives C.
     */
    public static Unit findPrevious(Unit stop, Unit list) {
        Unit lastNonMatch = null;

        for (Unit cursor = (Unit) list.slots[3]; cursor != null && stop != cursor; cursor = (Unit) cursor.slots[0]) {
            lastNonMatch = cursor;
        }

        return lastNonMatch;
    }

    /**
     * The op is held in phase as a byte; only nodes whose kind derives from 142 are processed, and
     * -1 means nothing to do.
     */
    public static void processOp(Unit root) {
        if (root instanceof Unit && isReachable(root.stateFlag, (short) 142)) {
            byte op;
            if ((op = (byte) root.phase) == -1) {
                return;
            }

            if (op == -5) {
                refreshMarker(root, true);
                return;
            }

            if (op == -4) {
                refreshMarker(root, false);
                return;
            }

            if (op == -6) {
                // Ops -6, -10 and -11 lay the node out only when shortSlots[1] is set, with a
                // background width chosen by the check flag in shortSlots[3].
                if (root.shortSlots[1] != 0) {
                    short checked = root.shortSlots[3];
                    int width = checked != 0 ? 115 : 84;
                    Helper.layoutBackground(root, width, 1, false, true);
                    Helper.drawIconSet(getNodeAt(3, root), checked != 0, false, false, false);
                    attachIndicator(root);
                }

                return;
            }

            if (op == -10) {
                if (root.shortSlots[1] != 0) {
                    short checked = root.shortSlots[3];
                    boolean disabled = Engine.isDisabled(root);
                    int width = checked != 0 ? 120 : 69;
                    Engine.setSize((short) 120, Helper.buildRecord(Engine.getWidth(root), root.result)[1], root);
                    Helper.layoutBackground(root, width, 0, disabled, false);
                    Helper.drawIconSet(getNodeAt(1, root), checked != 0, disabled, false, false);
                }

                return;
            }

            if (op == -7) {
                Helper.setVisibleRecursive(root.shortSlots[1] != 0, root);
                return;
            }

            // Ops -8 and -9 pick tile 0 to 3 from the op and the shortSlots[2] flag, then show or
            // hide the node.
            if (op == -8 || op == -9) {
                Unit payload = getNodeAt(0, root);
                byte phase = (byte) root.phase;
                if (root.shortSlots[1] != 0) {
                    if (root.shortSlots[2] != 0) {
                        if (phase == -8) {
                            Dispatcher.selectTile(1, payload);
                        } else {
                            Dispatcher.selectTile(3, payload);
                        }
                    } else if (phase == -8) {
                        Dispatcher.selectTile(0, payload);
                    } else {
                        Dispatcher.selectTile(2, payload);
                    }
                }

                Helper.setVisibleRecursive(root.shortSlots[1] != 0, root);
                return;
            }

            if (op == -11 && root.shortSlots[1] != 0) {
                short checked = root.shortSlots[3];
                int width = checked != 0 ? 128 : 90;
                Unit bar = getNodeAt(1, root);
                boolean highlighted = false;
                boolean barHighlighted = false;
                // A node whose ancestor value is 55 is drawn highlighted, both background and bar.
                if (Helper.findAncestorValue(root) == 55) {
                    highlighted = true;
                    barHighlighted = true;
                }

                Helper.layoutBackground(root, width, 0, highlighted, false);
                Helper.drawIconSet(bar, checked != 0, false, barHighlighted, false);
                Unit listView = getNodeAt(2, root);
                // The list is placed right after the bar, and each of its items shows tile 1 when
                // checked, 0 when not.
                Engine.setPosition((short) (bar.cursor + Engine.getWidth(bar)), Engine.getY(listView), listView);
                int selected = checked != 0 ? 1 : 0;

                for (int i = 0; i < Helper.countChildren(listView); ++i) {
                    Dispatcher.selectTile(selected, getNodeAt(i, listView));
                }

                attachIndicator(root);
            }
        }
    }

    private static void processSelectEvent(Unit panel) {
        Unit dropdown = (Unit) panel.slots[0];
        // The dropdown's first entry is removed and the next target, if any, is shown.
        Dispatcher.removeFirstChild(dropdown);
        Unit selected;
        if ((selected = Dispatcher.getTarget(dropdown)) != null) {
            Engine.showItem(selected, panel);
        }
    }

    public static void moveSelection(int step, Unit list) {
        // Kind 131 scroll lists look for the first item (step 1) or the last item (other steps)
        // that is visible and would slide in that direction; the axis is chosen by shortSlots[1].
        // Nothing found means nothing moves.
        if (list.stateFlag == 131) {
            int cur = -1;
            short[] amounts = new short[2];
            Unit[] items = (Unit[]) list.slots[4];
            if (step == 1) {
                for (int i = 0; i < list.intSlots[1]; ++i) {
                    Helper.computeSlideOffsets(amounts, items[i], true, (Unit) list.slots[7]);
                    if ((list.shortSlots[1] != 0 && amounts[1] > 0 || list.shortSlots[1] == 0 && amounts[0] > 0) && Engine.isVisible(items[i])) {
                        cur = i;
                        break;
                    }
                }
            } else {
                for (int i = list.intSlots[1] - 1; i >= 0; --i) {
                    Helper.computeSlideOffsets(amounts, items[i], false, (Unit) list.slots[7]);
                    if ((list.shortSlots[1] != 0 && amounts[1] < 0 || list.shortSlots[1] == 0 && amounts[0] < 0) && Engine.isVisible(items[i])) {
                        cur = i;
                        break;
                    }
                }
            }

            if (cur >= 0) {
                Unit obj = items[cur];
                // Text items of kind 89 scroll by step times their status code; other items are
                // scrolled into view.
                if (obj instanceof Unit && isReachable(obj.stateFlag, (short) 89)) {
                    advance((short) 0, (short) (step * Helper.getStatusCode(items[cur])), (Unit) list.slots[7]);
                } else {
                    Unit targetBox = (Unit) list.slots[7];
                    Unit item = items[cur];
                    boolean positive = step == 1;
                    Engine.scrollTo(item, positive, targetBox);
                }

                Dispatcher.updateScrollers(list);
                Engine.scanChain(list, -111, 0, list);
            }
            return;
        }

        int prev = list.intSlots[2];
        int cur = prev;
        int count = list.intSlots[1];
        // For other lists, wrap lets the index go round and skip passes over items whose
        // shortSlots[1] is 0.
        boolean wrap = hasPrimaryFlag(list);
        boolean skip = hasSecondaryFlag(list);

        do {
            // Example with 5 items, at 4, step 1, no wrap: cur 5 wraps to 0, which differs from
            // next, so it goes back to 4 and the walk stops at the end.
            int next = cur += step;
            if (cur < 0) {
                cur = count - 1;
            }

            if (cur >= count) {
                cur = 0;
            }

            if (wrap) {
                if (cur == prev) {
                    break;
                }
            } else if (cur != next) {
                // without wrapping, stay on the last reachable entry
                cur = next - step;
                // A walk stopped at the edge on a skipped item returns to the current selection.
                if (skip && ((Unit[]) list.slots[4])[cur].shortSlots[1] == 0) {
                    cur = list.intSlots[2];
                }
                break;
            }
        } while (skip && ((Unit[]) list.slots[4])[cur].shortSlots[1] == 0);

        if (list.intSlots[3] != list.intSlots[2]) {
            list.intSlots[2] = list.intSlots[3];
        }

        // selectItem gets the index found by the walk.
        Helper.selectItem(cur, true, true, false, list);
    }

    public static void updateState(Unit unit, Unit board, Unit node) {
        // Steps a turn through its phases: kind 232 goes 2, 3, 5 and then 6, other kinds 2, 3, 4,
        // 5 and then 6.
        if (node.stateFlag == 232) {
            int result;
            if ((result = Dispatcher.getPhase(unit)) == 2) {
                unit.intSlots[4] = 3;
                return;
            } else if (result == 3) {
                unit.intSlots[4] = 5;
                return;
            } else if (result == 5) {
                Unit gameState = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                // Phase 5 of kind 232 sends opcode 14 with the sibling's slot before the lengths
                // are set.
                Dispatcher.executeOpcode(14, Engine.resolveSlot(Dispatcher.selectSibling(unit, board)), 0, gameState);
                unit.intSlots[4] = 6;
                // unit drops to length 3 and intSlots[2] = 0 only when the sibling's phase is
                // already 6.
                if (Dispatcher.getPhase(Dispatcher.selectSibling(unit, board)) == 6) {
                    Helper.setMaxLength(3, unit);
                    unit.intSlots[2] = 0;
                }

                Unit sibling;
                Helper.setMaxLength(2, sibling = Dispatcher.selectSibling(unit, board));
                sibling.intSlots[1] = 2;
            }
        } else {
            int result;
            if ((result = Dispatcher.getPhase(unit)) == 2) {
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
                // Phase 5 of other kinds sends opcode 13 with the slots of the players picked by 3
                // and 4, then caps every other child at 2 and this unit at 1.
                Dispatcher.executeOpcode(13, Engine.resolveSlot(Engine.pickOther(Engine.resolveSlot(unit), 3, board)), Engine.resolveSlot(Engine.pickOther(Engine.resolveSlot(unit), 4, board)), gameState);
                unit.intSlots[4] = 6;

                Unit[] children = Helper.getChildArray(board);
                for (int i = 0; i < Helper.getCount(board); ++i) {
                    Unit child;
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
        // Ready only when slots[1] and slots[4] are both satisfiable.
        if (Engine.isSatisfiable((Unit) unit.slots[1]) && Engine.isSatisfiable((Unit) unit.slots[4])) {
            return true;
        } else {
            return false;
        }
    }

    public static void initSegments(Unit unit, int mode, Unit other) {
        // Kind 84 inserts its area under unit and sets its plane mode; mode 4 is a 13-pixel strip
        // at y 123 and any other mode fills 136 pixels from y 0, so both end at 136.
        if (other.stateFlag == 84) {
            Dispatcher.insertChild(unit, (Unit) other.slots[2]);
            Dispatcher.setPlaneMode(mode, other);
            if (mode != 4) {
                Engine.setPosition(((Unit) other.slots[2]).cursor, (short) 0, (Unit) other.slots[2]);
                Engine.setSize(Engine.getWidth((Unit) other.slots[2]), (short) 136, (Unit) other.slots[2]);
            } else {
                Engine.setPosition(((Unit) other.slots[2]).cursor, (short) 123, (Unit) other.slots[2]);
                Engine.setSize(Engine.getWidth((Unit) other.slots[2]), (short) 13, (Unit) other.slots[2]);
            }
        } else {
            Dispatcher.insertChild(unit, (Unit) other.slots[2]);
            ((Unit) other.slots[2]).priority = 1;
            short width = Engine.getWidth(unit);
            short height = unit.result;
            // Other kinds size the area to unit, 12 pixels shorter in mode 0, and build four
            // hidden kind-188 holders, each carrying a kind-212 node.
            int margin = mode == 0 ? 12 : 0;
            Engine.setSize(width, (short) (height - margin), (Unit) other.slots[2]);

            for (int i = 0; i < 4; ++i) {
                ((Unit[]) other.slots[5])[i] = new Unit(188);
                ((Unit[]) other.slots[5])[i].priority = 1;
                Helper.setVisibleRecursive(false, ((Unit[]) other.slots[5])[i]);
                Dispatcher.insertChild((Unit) other.slots[2], ((Unit[]) other.slots[5])[i]);
                ((Unit[]) other.slots[4])[i] = new Unit(212);
                Engine.attachChild((Unit) other.slots[3], ((Unit[]) other.slots[4])[i]);
                Engine.markDirty(((Unit[]) other.slots[4])[i]);
                Helper.setVisibleRecursive(true, ((Unit[]) other.slots[4])[i]);
                Dispatcher.insertChild(((Unit[]) other.slots[5])[i], ((Unit[]) other.slots[4])[i]);
            }

        }
    }

    /**
     * Follows the first-child link in slots[3] and then index next-sibling links in slots[0].
     * Example: index 2 is the third child; an index past the last child reaches null.
     */
    public static Unit getNodeAt(int index, Unit unit) {
        Unit result = (Unit) unit.slots[3];

        for (int i = 0; i < index; ++i) {
            result = (Unit) result.slots[0];
        }

        return result;
    }

    public static void refreshSlots(int slot, Unit unit) {
        // The cell's two values are one-based, with 0 meaning empty; the first one must be below 6
        // and the second below 9.
        int firstIndex = ((Unit[]) unit.slots[16])[slot].intSlots[0] - 1;
        boolean[] flags = (boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[1];

        int variant;
        Unit cell;
        if (firstIndex != -1 && firstIndex < 6) {
            cell = ((Unit[]) unit.slots[16])[slot];
            Unit source = (Unit) unit.slots[4];
            variant = 0;
            // The first side uses variant 1 when the flag in the board's slots[1] is false and
            // shortSlots[3] is set.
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
            // The second side uses variant 1 when the flag in slots[2] is set or shortSlots[3] is
            // 0; table.slots[3] holds two entries per value, so value 4 with variant 1 reads entry
            // 9.
            if (flags[secondIndex] || unit.shortSlots[3] == 0) {
                ++variant;
            }

            Unit bound = null;
            if (secondIndex != -1 && secondIndex < 9) {
                bound = ((Unit[]) table.slots[4])[secondIndex];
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
            // The zero byte itself is copied. Example: "ab", 0, "cd" with length 5 copies 3 bytes.
            dest[destPos + i] = src[srcPos + i];
            if (src[srcPos + i] == 0) {
                break;
            }
        }

    }

    /**
     * Stage 0 finishes the turn. Another stage places the popup in slots[19], sets the flags and
     * labels of both lists, and finishes the turn only when coming from stage 0.
     */
    public static void setStage(int stage, Unit unit) {
        int previousStage = unit.intSlots[2];
        unit.intSlots[2] = stage;
        if (unit.intSlots[2] == 0) {
            Helper.finishTurn(unit);
        } else {
            Dispatcher.insertChild(getParent((Unit) unit.slots[2]), (Unit) unit.slots[19]);
            // Centers slots[19] horizontally on slots[2]: cursor 10 with widths 100 and 20
            // gives x 50. y is the sum of the two getY values minus 2.
            Engine.setPosition((short) (((Unit) unit.slots[2]).cursor + (Engine.getWidth((Unit) unit.slots[2]) - Engine.getWidth((Unit) unit.slots[19])) / 2), (short) (Engine.getY((Unit) unit.slots[2]) + Engine.getY((Unit) unit.slots[10]) - 2), (Unit) unit.slots[19]);
            Helper.setFlagAndRefresh(unit.intSlots[0], false, (Unit) unit.slots[6]);
            if (unit.intSlots[0] == 0) {
                // Label text is refreshed only for entry 0, with the base chosen by the stage.
                setLabelText((Unit) unit.slots[6], unit.intSlots[0], true, unit.intSlots[2] == 1 ? 1 : 0, unit);
            }

            Helper.setFlagAndRefresh(unit.intSlots[1], false, (Unit) unit.slots[7]);
            if (unit.intSlots[1] == 0) {
                setLabelText((Unit) unit.slots[7], unit.intSlots[1], false, unit.intSlots[2] == 1 ? 0 : 1, unit);
            }

            if (previousStage == 0) {
                Helper.finishTurn(unit);
            }
        }

        // Both side layouts and the whole layout are refreshed for every stage.
        Helper.layoutCentered(2, (Unit) unit.slots[14], unit);
        Helper.layoutCentered(1, (Unit) unit.slots[13], unit);
        Engine.refreshLayout(unit);
    }

    public static int getSpan(Unit unit) {
        // The difference of the two widths, cut to a short.
        return (short) (Engine.getWidth((Unit) unit.slots[10]) - Engine.getWidth((Unit) unit.slots[2]));
    }

    /**
     * Draws text from start for length bytes across the rows in layout, changing font per row;
     * slots[9] holds row start offsets and slots[2] each row's font index, and the row reached is
     * returned.
     */
    public static int renderRange(Unit unit, ByteText text, int start, int length, short width, short height, short scale, int origin, int rowIndex, short spacing, Unit layout) {
        int pos = start;
        int row = rowIndex;
        int end = start + length;
        Unit font = ((Unit[]) layout.slots[4])[((byte[]) layout.slots[2])[rowIndex]];
        short x = (short) (width + alignOffset((byte) layout.shortSlots[0], scale, spacing));
        boolean first = true;

        int count;
        while (pos < end) {
            // Example with origin equal to start 4, length 10 and rows starting at 10 and 18: the
            // first pass draws 6 bytes, the next row gives 8, cut to the 4 left.
            count = ((short[]) layout.slots[9])[row + 1] - origin;
            if (count > 0) {
                int baselineOffset = Engine.getByteTag((Unit) layout.slots[3]) - Engine.getByteTag(font);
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
                // Segments after the first subtract the kerning of their first glyph, field 4 of
                // eight in the font's metrics; glyph 255 has none.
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
                        int glyphIndex = Dispatcher.mapByte(Helper.sanitizeChar(ch, lastChar), glyphTable);
                        if (glyphIndex != 255) {
                            kerning = metricValues[(glyphIndex * 8) + 4];
                        }
                    }
                }

                Engine.paintSegment(text, x, (short) (height + baselineOffset), segmentWidth, (short) getHeaderByte(font), font, (byte) layout.shortSlots[0], pos, count, (short) (segmentWidth - kerning), unit);
                // x advances by the full width, while paintSegment gets the width minus kerning.
                x += segmentWidth;
                first = false;
                pos += count;
            }

            if (pos >= end) {
                break;
            }

            origin = ((short[]) layout.slots[9])[++row];
            font = ((Unit[]) layout.slots[4])[((byte[]) layout.slots[2])[row]];
        }

        return row;
    }

    /**
     * Advances a state node one step; default kinds pass the step to their current child and then
     * mark no current child with -1.
     */
    public static void advanceState(Unit unit) {
        switch (unit.stateFlag) {
            case 48:
                unit.active = 0;
                return;
            case 163:
                // Kinds 163 and 172 reset their timer (8 and 10) and count a step; 172 first moves
                // to its mark when the timer is 0.
                unit.intSlots[3] = 8;
                unit.intSlots[2] += 1;
                return;
            case 167:
                // Kind 167 lowers the counter at intSlots[0] while it is positive, then points
                // back at entry 6.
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
                // Kind 176 works in two phases: the first call loads slots[0][1] and sends opcode
                // 21, later calls send opcode 10.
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
                advanceState(((Unit[]) unit.slots[0])[unit.intSlots[0]]);
                unit.intSlots[0] = -1;
        }
    }

    public static void closeStream(Unit unit) {
        // A failure to close is printed and not passed on; slots[2] is cleared either way.
        try {
            ((InputStream) unit.slots[2]).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        unit.slots[2] = null;
    }

    public static void handleMode(Unit unit) {
        Unit current;
        // Phases 3, 4 and 5 differ only in which record they draw. Any unlisted phase goes
        // straight to Engine.refreshLayout.
        switch (Dispatcher.getPhase((current = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])))) {
            case 2:
                // Phase 2 reloads the three stats, closes slots[0], sets mode 8 and lays out the
                // modal with the record's title and three state labels.
                reloadStats(unit);
                disable((Unit) unit.slots[0]);
                setMode(8, (Unit) unit.slots[2]);
                relayout(Helper.loadRecordValue(0, current), Helper.loadRecordValue(Helper.mapStateIndex(((int[]) unit.slots[7])[0], false), current), Helper.loadRecordValue(Helper.mapStateIndex(((int[]) unit.slots[7])[1], false), current), Helper.loadRecordValue(Helper.mapStateIndex(((int[]) unit.slots[7])[2], false), current), (Unit) unit.slots[6]);
                disable((Unit) unit.slots[5]);
                break;
            case 3:
                disable((Unit) unit.slots[6]);
                ByteText depthText = Helper.loadRecordValue(Helper.mapStateIndex(findDepth(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])), true), current);
                setMode(5, (Unit) unit.slots[2]);
                showText(depthText, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
                break;
            case 4:
                disable((Unit) unit.slots[6]);
                ByteText text = Helper.loadRecordValue(6, current);
                setMode(5, (Unit) unit.slots[2]);
                showText(text, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
                break;
            case 5:
                disable((Unit) unit.slots[6]);
                ByteText text2 = Helper.loadRecordValue(7, current);
                setMode(5, (Unit) unit.slots[2]);
                showText(text2, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
        }

        Engine.refreshLayout(unit);
    }

    /**
     * hAlign 0 places the icon 24 pixels up.
     */
    public static void showText(ByteText text, int kind, int icon, Unit target) {
        positionItem(text, kind, icon, 0, target);
    }

    private static void computeTotals(Unit unit) {
        Unit first = getNodeAt(0, (Unit) unit.slots[2]);
        Unit second = getNodeAt(1, (Unit) unit.slots[2]);
        Unit list = (Unit) unit.slots[2];
        // The selected entry comes from intSlots[0] through Engine.toOffset.
        Unit selected = getNodeAt(Engine.toOffset(unit.intSlots[0]), list);
        Unit last = getNodeAt(7, (Unit) unit.slots[2]);
        Unit target = (Unit) unit.slots[2];
        Unit container = (Unit) unit.slots[2];
        // The container's height is the sum of the heights of the four shown entries.
        Engine.setSize(Helper.buildRecord(Engine.getWidth(container), container.result)[0],
                (short) (Helper.buildRecord(Engine.getWidth(first), first.result)[1] + Helper.buildRecord(Engine.getWidth(second), second.result)[1] + Helper.buildRecord(Engine.getWidth(selected), selected.result)[1]
                + Helper.buildRecord(Engine.getWidth(last), last.result)[1]), target);
    }

    /**
     * Kind 30 stores the mode and shows slots[2] for any nonzero mode. Other kinds undo the old
     * mode, apply the new one and store it in intSlots[3]; a repeated mode skips the undo.
     */
    public static void setMode(int newMode, Unit unit) {
        if (unit.stateFlag == 30) {
            unit.intSlots[0] = newMode;
            if (unit.intSlots[0] == 0) {
                Helper.setVisibleRecursive(false, (Unit) unit.slots[2]);
            } else {
                Helper.setVisibleRecursive(true, (Unit) unit.slots[2]);
            }

        } else {
            if (unit.intSlots[3] != newMode) {
                switch (unit.intSlots[3]) {
                    case 0:
                        Helper.setVisibleRecursive(true, (Unit) unit.slots[2]);
                        Unit list;
                        Unit owner;
                        // Leaving mode 0 moves the list in slots[9] to the front of its owner's
                        // children when the owner's slots[2] and slots[3] differ, and marks the
                        // root changed for an active list.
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
                        // Case 1 falls through to the break, so only the border flags are undone.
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

            switch (newMode) {
                case 0:
                    Helper.setVisibleRecursive(false, (Unit) unit.slots[2]);
                    Engine.traverseTree((Unit) unit.slots[9]);
                    break;
                case 1:
                    // Mode 1 sets the border flags and falls into mode 2, which puts slots[4] in
                    // mode 0. Mode 3 puts slots[4] in mode 1 and falls through to show slots[5],
                    // as modes 4, 5, 8 and 9 do.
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

            unit.intSlots[3] = newMode;
        }
    }

    public static void updateLayout(Unit unit) {
        // The board layer in slots[2] is 128 wide at y 20, or at y 0 for kind 71, with boardHeight
        // as height.
        Dispatcher.insertChild((Unit) unit.slots[2], (Unit) unit.slots[11]);
        short y = 20;
        if (unit.stateFlag == 71) {
            y = 0;
        }

        Engine.setPosition((short) 0, y, (Unit) unit.slots[2]);
        Engine.setSize((short) 128, boardHeight(unit), (Unit) unit.slots[2]);
        Engine.setPosition((short) 0, (short) 0, (Unit) unit.slots[11]);
        Engine.setSize((short) 128, boardHeight(unit), (Unit) unit.slots[11]);
        Dispatcher.insertChild((Unit) unit.slots[2], (Unit) unit.slots[22]);
        Engine.setPosition((short) 0, (short) 20, (Unit) unit.slots[22]);
        Dispatcher.insertChild((Unit) unit.slots[12], (Unit) unit.slots[21]);
        relink((Unit) unit.slots[11], (Unit) unit.slots[2]);
        initSegments((Unit) unit.slots[12], 2, (Unit) unit.slots[17]);
        Dispatcher.insertChild((Unit) unit.slots[2], (Unit) unit.slots[23]);
        // slots[23] goes to the right edge of the layer, 6 pixels down.
        Engine.setPosition((short) (Engine.getWidth((Unit) unit.slots[2]) - Engine.getWidth((Unit) unit.slots[23])), (short) 6, (Unit) unit.slots[23]);
    }

    public static void applyChange(int value, int unitIndex, Unit unit) {
        // Only value 10 tries the best line.
        if (value == 10) {
            Helper.tryFindBestLine(unitIndex, false, (Unit) unit.slots[11]);
        }

    }

    public static void refreshCurrent(Unit unit) {
        // Entry 0 of the layout becomes slots[11]; modes 6 and 7 use entry 2 for its bounds and
        // the others entry 1, and mode 6 alone sets priority 1.
        Unit current = (Unit) readSlot(0, (Unit) ((Unit) unit.slots[7]).slots[0]);
        unit.slots[11] = current;
        boolean expanded = unit.intSlots[3] == 6 || unit.intSlots[3] == 7;
        int highlight = unit.intSlots[3] == 6 ? 1 : 0;
        Unit selected;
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
    public static int applyFlags(int value, boolean flipX, boolean flipY) {
        int bits = 0;
        if (flipX) {
            bits = 524288;
        }

        if (flipY) {
            bits |= 1048576;
        }

        // Bits 19 and 20 are cleared before the new ones are OR-ed in, so a false flag turns its
        // bit off rather than leaving it set. For example, value 0x180005 with flipX true and
        // flipY false gives 0x080005.
        value &= -1572865;
        value |= bits;
        return value;
    }

    public static void fillGrid(boolean flag, Unit unit) {
        // The flag is stored first because selectFrame reads it for each cell.
        unit.shortSlots[3] = (short) (flag ? 1 : 0);
        int columns = ((Unit) unit.slots[5]).intSlots[3];

        for (int row = 0; row < ((Unit) unit.slots[5]).intSlots[0]; ++row) {
            for (int column = 0; column < ((Unit) unit.slots[5]).intSlots[3]; ++column) {
                int index;
                if ((index = Helper.lookupIndex(column, row, (Unit) unit.slots[5])) >= 0 && !isSpecialTile(column, row, (Unit) unit.slots[5])) {
                    // slots[24] is row-major: with 4 columns, row 2, column 1 is cell 9. Cells
                    // with a negative index or that hold a special tile (8 to 11) are left unchanged.
                    Engine.attachChild(selectFrame(index, unit), ((Unit[]) unit.slots[24])[column + (row * columns)]);
                }
            }
        }

        // Each of the 12 slots the board has is reset, refreshed and traversed.
        for (int slot = 0; slot < 12; ++slot) {
            if (Helper.hasSlotOfType(slot, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                Helper.resetCellBounds(slot, unit);
                refreshSlots(slot, unit);
                Engine.traverseTree(((Unit[]) unit.slots[16])[slot]);
            }
        }

    }

    public static int selectRow(int row, Unit unit) {
        // Rows outside 0 to 11 are ignored and the current row is returned. Example: 12 leaves the
        // row as it was.
        if (row >= 0 && row < 12) {
            unit.intSlots[0] = row;
        }

        return unit.intSlots[0];
    }

    public static void handleTurn(Unit unit) {
        Unit current;
        // Phases 2 and 6 show the step's segment and the answer part.
        if (Dispatcher.getPhase(current = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) == 2 || Dispatcher.getPhase(current) == 6) {
            ByteText text = Dispatcher.readSegment(current);
            showText(text, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[1]);
        } else if (Dispatcher.getPhase(current) == 3) {
            // Phase 3 disables the answer part, enters mode 6 and unloads the layer before the
            // counter and channel use the step's value.
            Engine.setEnabled(false, (Unit) unit.slots[1]);
            setMode(6, (Unit) unit.slots[2]);
            Helper.unloadLayer((Unit) unit.slots[3]);
            int offset = getValue(current);
            // Phases 3 and 4 adjust the counter by the table value keyed by that same number.
            Engine.adjustCounter(offset, Dispatcher.lookupTableValue(3, current));
            Helper.setChannelType(offset, unit);
        } else if (Dispatcher.getPhase(current) == 4) {
            setMode(7, (Unit) unit.slots[2]);
            ByteText text = Dispatcher.readSegment(current);
            showText(text, 5, getValue(current), (Unit) unit.slots[0]);
            int offset = getValue(current);
            Engine.adjustCounter(offset, Dispatcher.lookupTableValue(4, current));
            Helper.setChannelType(offset, unit);
        } else if (Dispatcher.getPhase(current) == 5) {
            // Phase 5 enters mode 5, sets the channel from the slot, shows the answer part and
            // empties the queue.
            setMode(5, (Unit) unit.slots[2]);
            Helper.setChannelType(Engine.resolveSlot(current), unit);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[1]);
            Helper.drainQueue(unit);
        }

        Engine.refreshLayout(unit);
    }

    /**
     * Four default nodes built from fixed arguments; the order of the assignments does not matter.
     */
    public static Unit[] createDefaults() {
        Unit[] defaults;
        (defaults = new Unit[4])[0] = new Unit(51, 39);
        defaults[1] = new Unit(37, 39);
        defaults[3] = new Unit(400, 39);
        defaults[2] = new Unit(13, 39);
        return defaults;
    }

    /**
     * Reads a list: header, two type-97 nodes, a type-68 node, two flags, item count and capacity,
     * then the items. The count must not exceed the capacity that sizes the array.
     */
    private static void readList(Unit in, Unit list) {
        Board.copyHeader(in, list);
        Unit first = (Unit) Dispatcher.readObject((byte) 97, true, in);
        list.slots[5] = first;
        Unit second = (Unit) Dispatcher.readObject((byte) 97, true, in);
        list.slots[6] = second;
        Unit third = (Unit) Dispatcher.readObject((byte) 68, true, in);
        list.slots[7] = third;
        short firstFlag = (short) (readFlag(in) ? 1 : 0);
        list.shortSlots[1] = firstFlag;
        short secondFlag = (short) (readFlag(in) ? 1 : 0);
        list.shortSlots[2] = secondFlag;
        int itemCount = Dispatcher.readInt(in);
        list.intSlots[1] = itemCount;
        int capacity = Dispatcher.readInt(in);
        list.intSlots[0] = capacity;
        list.slots[4] = new Unit[list.intSlots[0]];
        for (int i = 0; i < list.intSlots[1]; i++) {
            Unit item = (Unit) Dispatcher.readObject((byte) 67, true, in);
            ((Unit[]) list.slots[4])[i] = item;
        }
        // finishRead runs after all items are in.
        Dispatcher.finishRead(list);
    }

    /**
     * A 2-pixel bar across the columns firstColumn to lastColumn, one pixel past each end and one
     * above the row. Example: width 16, columns 1 to 3, count 0: x 15, width 50.
     */
    public static void addSelectionBar(int row, int firstColumn, int lastColumn, Unit grid) {
        ((Unit[]) grid.slots[6])[grid.intSlots[0]] = new Unit(83);
        Dispatcher.copyStyle((Unit) grid.slots[12], ((Unit[]) grid.slots[6])[grid.intSlots[0]]);
        Unit bar = ((Unit[]) grid.slots[6])[grid.intSlots[0]];
        Engine.setPosition((short) (firstColumn * Helper.getSlotWidth(grid) - 1 + grid.count),
                (short) (row * rowHeight(grid) - 1 + grid.priority), bar);
        Engine.setSize((short) (Helper.getSlotWidth(grid) * (lastColumn - firstColumn + 1) + 2), (short) 2, bar);
        Dispatcher.setColor(Helper.rgb(0, 0, 0), bar);
    }

    /**
     * Sets the label's text and size; text wider than the box scrolls (mode 2), otherwise it is
     * centred (mode 1). Example: box 100 and text 60 give offset 20.
     */
    public static void setText(ByteText text, Unit label) {
        label.active = 0;
        Unit content = (Unit) label.slots[3];
        Engine.assignText(new ByteText(text), content);
        Engine.setSize(textWidth((Unit) label.slots[3]), (short) getHeaderByte((Unit) ((Unit) label.slots[3]).slots[3]),
                content);
        int mode;
        if (textWidth((Unit) label.slots[3]) > Engine.getWidth((Unit) label.slots[4])) {
            mode = 2;
        } else {
            mode = 1;
        }
        label.intSlots[1] = mode;
        if (label.intSlots[1] == 2) {
            // text is wider than its box: scroll it
            label.intSlots[0] = 0;
            startScrolling(label);
        } else {
            setTextOffset((short) ((Engine.getWidth((Unit) label.slots[4]) - textWidth((Unit) label.slots[3])) / 2), label);
        }
        Engine.setDirty(true, label);
    }

    /**
     * Walks down slots[11] until a kind it resets: 146 marks every flag, 84 sets three check
     * marks, 228 clears three values, and 124 resets slots[11] and slots[14] before going on with
     * slots[18].
     */
    public static void resetAll(Unit node) {
        short type;
        while ((type = node.stateFlag) != 146) {
            if (type != 84) {
                if (type != 124) {
                    if (type != 228) {
                        node = (Unit) node.slots[11];
                        continue;
                    }
                    ((int[]) node.slots[7])[0] = 0;
                    ((int[]) node.slots[7])[1] = 0;
                    ((int[]) node.slots[7])[2] = 0;
                    return;
                }
                resetAll((Unit) node.slots[11]);
                resetAll((Unit) node.slots[14]);
                node = (Unit) node.slots[18];
                continue;
            }
            for (int i = 0; i < 3; i++) {
                Helper.setCheckMark(i, true, node);
            }
            return;
        }
        for (int i = 0; i < ((boolean[]) node.slots[3]).length; i++) {
            ((boolean[]) node.slots[3])[i] = true;
        }
    }

    public static boolean isAtTarget(Unit unit) {
        // True when intSlots[6] has reached intSlots[2].
        return unit.intSlots[6] == unit.intSlots[2];
    }

    public static void dispose(Unit unit) {
        // Opcode 26 is sent unless the board is missing or its index value is 6; the three child
        // nodes are then released and the node closed.
        if (((Unit) Engine.getGameRoot().slots[9]).slots[11] != null
                && Engine.getIndexValue((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]) != 6) {
            Dispatcher.executeOpcode(26, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
        }
        unit.slots[13] = null;
        Engine.release((Unit) unit.slots[11]);
        unit.slots[11] = null;
        Engine.release((Unit) unit.slots[12]);
        unit.slots[12] = null;
        Engine.release((Unit) unit.slots[10]);
        unit.slots[10] = null;
        Dispatcher.close(unit);
    }

    public static void sendActivation(boolean active, Unit unit) {
        int state;
        if (active) {
            state = 1;
        } else {
            state = 0;
        }
        // Sends -128 with 1 or 0 to the node itself.
        Engine.scanChain(unit, -128, state, unit);
    }

    public static void onAction(int action, Unit unit) {
        short type;
        boolean handled;
        // Kinds 61, 104 and 124 show any action, other kinds skip action 2, and the prompt appears
        // only for a visible, focused unit. Helper.handleAction runs for every action.
        if ((type = unit.stateFlag) != 61 && type != 104 && type != 124) {
            handled = action != 2;
        } else {
            handled = true;
        }
        if (handled && Helper.isVisible(unit) && Dispatcher.hasFocus(unit)) {
            Dispatcher.setSoftKeys(7, 39, 8, -14, unit);
            ByteText name = new ByteText(Dispatcher.getName((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
            short kind;
            if ((kind = unit.stateFlag) != 61 && kind != 104 && kind != 124) {
                Unit box = (Unit) unit.slots[10];
                showPrompt(name, Helper.loadText(action), 6, 1, box);
            } else {
                Unit box = (Unit) unit.slots[10];
                showMessage(name, Helper.loadText(action), box);
            }
            Helper.open((Unit) unit.slots[10]);
            Dispatcher.setActive(false, (Unit) unit.slots[11]);
        }
        Helper.handleAction(action, unit);
    }

    public static void storeMax(int index, int candidate, int[] values) {
        // Keeps the larger value: values[i] 5 with candidate 3 stays 5, with 8 becomes 8.
        if (candidate <= values[index]) {
            candidate = values[index];
        }
        values[index] = candidate;
    }

    public static void commitPending(Unit unit) {
        // Only a positive mark counts. Example: if stats.intSlots[0] is 1000 after construction
        // and the mark is 400, 600 is added to the total in slots[2], and the mark becomes -1 so
        // it is not counted twice.
        if (((Unit) unit.slots[3]).intSlots[0] > 0) {
            Unit stats = new Unit(Dispatcher.getStats(Engine.getGameRoot()).intSlots[0], 55);
            stats.intSlots[0] = stats.intSlots[0] - ((Unit) unit.slots[3]).intSlots[0];
            Unit total = (Unit) unit.slots[2];
            int sum = total.intSlots[0] + stats.intSlots[0];
            total.intSlots[0] = sum;
            ((Unit) unit.slots[3]).intSlots[0] = -1;
        }
    }

    /**
     * Draws on the Graphics held in slots[1], with whatever colour it has set.
     */
    public static void fillRect(int x, int y, int width, int height, Unit unit) {
        ((Graphics) unit.slots[1]).fillRect(x, y, width, height);
    }

    /**
     * Hides the item and moves each later one up. Example: removing 1 of 4 with height 12 puts
     * item 2 at y 12 and item 3 at y 24.
     */
    public static void removeItem(Unit list, int index) {
        Helper.setVisible(false, ((Unit[]) list.slots[4])[index]);
        int count = list.intSlots[1];
        // The removed item's height is used for all rows, so items are expected to have equal
        // height.
        short itemHeight = ((Unit[]) list.slots[4])[index].result;
        // shift the following items up by one row
        for (; index < count - 1; index++) {
            Dispatcher.setItem(index, ((Unit[]) list.slots[4])[index + 1], list);
            Engine.setPosition((short) 0, (short) (index * itemHeight), ((Unit[]) list.slots[4])[index]);
        }
        list.intSlots[1] = count - 1;
        Engine.layout(list);
        Dispatcher.refresh(list);
    }

    /**
     * Splits the text in slots[1] at the separator in slots[0], from position intSlots[0].
     * maxItems 0 or less gives null; otherwise maxItems must be at least the number of tokens
     * left.
     */
    public static ByteText[] splitMasked(Unit tokens, int maxItems) {
        ByteText[] result = null;
        if (maxItems > 0) {
            result = new ByteText[maxItems];
            int i = 0;
            while (true) {
                int found = 0;
                ByteText text = (ByteText) tokens.slots[1];
                int pos = tokens.intSlots[0];
                int lenText = Helper.stringLength(text.bytes);
                int lenSep = Helper.stringLength(((ByteText) tokens.slots[0]).bytes);
                int contiguous = 1;
                // With active 0, runs of separators are skipped; with active set, a second
                // separator in a row counts as a field. The loop ends when only separators remain.
                for (; pos < lenText && found == 0; pos += lenSep) {
                    if (Engine.matchBytes(text.bytes, pos, lenSep, tokens)) {
                        if (contiguous != 0) {
                            if (tokens.active == 0) {
                                contiguous = 1;
                            } else {
                                contiguous = 0;
                            }
                        } else {
                            found = 1;
                        }
                    } else {
                        found = 1;
                    }
                }
                if (found == 0) {
                    return result;
                }
                ByteText token = new ByteText(Engine.readToken(tokens));
                // Leading and trailing spaces are trimmed from each token.
                while (Helper.stringLength(token.bytes) > 0 && token.bytes[0] == 32) {
                    Dispatcher.removeBytes(0, 1, token);
                }
                Dispatcher.trimTrailingSpaces(token);
                result[i++] = new ByteText(token);
            }
        }
        return result;
    }

    public static void enable(Unit unit) {
        // Enables the node and then activates it, which queues it or finishes it.
        Engine.setEnabled(true, unit);
        Board.activate(unit);
    }

    public static void updateState(Unit unit) {
        short type;
        // The list kinds set mode 4 on slots[11] when intSlots[2] is 2 and update through Helper;
        // kind 57 updates its submenu first; kind 179 shows its parts and the lock state of
        // intSlots[2].
        if ((type = unit.stateFlag) != 61 && type != 33 && type != 104 && type != 124 && type != 31 && type != 43
                && type != 164) {
            if (type != 57) {
                if (type != 179) {
                    Engine.update(unit);
                    return;
                }
                Helper.refresh(unit);
                Helper.setVisible(true, (Unit) unit.slots[11]);
                Helper.setVisible(true, (Unit) unit.slots[25]);
                Unit player = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                Helper.setVisible(isUnlocked(unit.intSlots[2], player), (Unit) unit.slots[20]);
                return;
            }
            updateState((Unit) unit.slots[6]);
            Engine.update(unit);
            return;
        }
        if (unit.intSlots[2] == 2) {
            Board.setMode(4, (Unit) unit.slots[11]);
        }
        Helper.update(unit);
    }

    public static void drawFrame(int frame, Unit target, short x, short y, short areaWidth, short areaHeight,
            boolean alignRight, boolean alignBottom, boolean flipX, boolean flipY, Unit sheet) {
        // The anchor sets bit 16 for bottom and bit 17 for right, giving 0, 65536, 131072 or
        // 196608, and is combined with 0xff for applyFlags.
        int anchor;
        if (!alignRight) {
            if (alignBottom) {
                anchor = 65536;
            } else {
                anchor = 0;
            }
        } else if (alignBottom) {
            anchor = 196608;
        } else {
            anchor = 131072;
        }
        int transform = applyFlags(0xff | anchor, flipX, flipY);
        // eight shorts per frame: source x, y, width, height, offset x, y, full width, height
        short[] frames = (short[]) sheet.slots[1];
        short drawX;
        if (alignRight) {
            // Right alignment: x 10, full width 40, offset 5 and width 20 give 10 + 40 - 5 - 20 =
            // 25; bottom alignment works the same way in y.
            int right = x + frames[(frame << 3) + 6];
            int shifted = right - frames[(frame << 3) + 4];
            drawX = (short) (shifted - frames[(frame << 3) + 2]);
        } else {
            drawX = (short) (x + frames[(frame << 3) + 4]);
        }
        short drawY;
        if (alignBottom) {
            int bottom = y + frames[(frame << 3) + 7];
            int shifted = bottom - frames[(frame << 3) + 5];
            drawY = (short) (shifted - frames[(frame << 3) + 3]);
        } else {
            drawY = (short) (y + frames[(frame << 3) + 5]);
        }
        // Unflipped frames are drawn as one region. Flipped frames are tiled within the given
        // area, with offsets taken relative to x and y.
        if (!flipX && !flipY) {
            Unit image = (Unit) sheet.slots[0];
            short srcX = frames[frame << 3];
            short srcY = frames[(frame << 3) + 1];
            short srcWidth = frames[(frame << 3) + 2];
            Dispatcher.drawRegion(image, drawX, drawY, srcX, srcY, srcWidth, frames[(frame << 3) + 3], transform, target);
            return;
        }
        Unit image = (Unit) sheet.slots[0];
        short fullWidth = frames[(frame << 3) + 6];
        short fullHeight = frames[(frame << 3) + 7];
        short srcX = frames[frame << 3];
        short srcY = frames[(frame << 3) + 1];
        short srcWidth = frames[(frame << 3) + 2];
        Engine.blitTiles(image, fullWidth, fullHeight, (short) (drawX - x), (short) (drawY - y), srcX, srcY,
                srcWidth, frames[(frame << 3) + 3], x, y, areaWidth, areaHeight, transform, target);
    }

    public static Unit obtainPanel(int kind, Unit root) {
        // A board script forces kind 2. The panel is created when missing and replaced when its
        // kind differs, so the same kind keeps the old panel.
        if (((Unit) ((Unit) root.slots[9]).slots[11]).slots[11] != null) {
            kind = 2;
        }
        if (((Unit) root.slots[9]).slots[0] == null) {
            Unit holder = (Unit) root.slots[9];
            Unit panel = Dispatcher.createPanel(kind);
            holder.slots[0] = panel;
        } else if (Dispatcher.getPanelKind((Unit) ((Unit) root.slots[9]).slots[0]) != kind) {
            ((Unit) root.slots[9]).slots[0] = null;
            Unit holder = (Unit) root.slots[9];
            Unit panel = Dispatcher.createPanel(kind);
            holder.slots[0] = panel;
        }
        return (Unit) ((Unit) root.slots[9]).slots[0];
    }

    private static void stepUntilIdle(Unit unit) {
        // At least one step runs; stepping stops when there is no current item or its index value
        // is 0.
        do {
            Dispatcher.step(unit);
        } while (Dispatcher.getCurrent(unit) != null && Engine.getIndexValue(Dispatcher.getCurrent(unit)) != 0);
    }

    private static short boardHeight(Unit unit) {
        if (unit.stateFlag == 71) {
            return 123;
        }
        return 109;
    }

    private static void updateAvailability(Unit unit) {
        ((Unit) unit.slots[6]).result = 1;
        // For each of three keys the panel state is 0 with icon 0 when owned, 1 with icon 29 when
        // not.
        for (int i = 0; i < 3; i++) {
            Unit inventory = Engine.getInventory((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
            boolean owned = Dispatcher.contains(((int[]) unit.slots[7])[i], inventory);
            Unit panel = (Unit) unit.slots[6];
            int state;
            if (owned) {
                state = 0;
            } else {
                state = 1;
            }
            ((int[]) panel.slots[7])[i] = state;
            Unit iconPanel = (Unit) unit.slots[6];
            int icon;
            if (owned) {
                icon = 0;
            } else {
                icon = 29;
            }
            Helper.setItemIcon(i, icon, iconPanel);
        }
    }

    public static Unit getSelectedItem(Unit list) {
        return Dispatcher.getItem(list.intSlots[1], list);
    }

    public static void initSlots(Unit unit) {
        Unit panel;
        // Slot 0 goes to slots[9]; the cursor is then set to 3, so readSlot(-1) takes slot 3 and
        // leaves the cursor at 4.
        Unit first = (Unit) readSlot(0, panel = (Unit) unit.slots[6]);
        unit.slots[9] = first;
        panel.intSlots[1] = 3;
        ByteText text = (ByteText) readSlot(-1, (Unit) unit.slots[6]);
        unit.slots[10] = text;
        Unit sprite = Dispatcher.acquireResource(65538);
        unit.slots[11] = sprite;
        if (unit.shortSlots[1] != 0) {
            Unit extra = (Unit) readSlot(18, (Unit) ((Unit) unit.slots[11]).slots[0]);
            unit.slots[12] = extra;
        }
    }

    public static short rowHeight(Unit grid) {
        // Kind 179 rows are 6 high, all others 12.
        if (grid.stateFlag != 179) {
            return 12;
        }
        return 6;
    }

    private static void setActiveRecursive(boolean active, Unit node) {
        short type;
        // Leaf kinds 192, 212, 83, 89 and 21 have no children and get no event; others recurse
        // first, then send -122. A node being deactivated that is the root's focus head also moves
        // the focus chain.
        if ((type = node.stateFlag) != 192 && type != 212 && type != 83 && type != 89 && type != 21) {
            for (Unit child = (Unit) node.slots[3]; child != null; child = (Unit) child.slots[0]) {
                setActiveRecursive(active, child);
            }
            Unit root;
            if (!active && (root = Engine.getGameRoot()).slots[4] == node) {
                replaceChain(root, Engine.getGameRoot());
            }
            int state;
            if (active) {
                state = 1;
            } else {
                state = 0;
            }
            Engine.scanChain(node, -122, state, node);
            return;
        }
        Unit root;
        if (!active && (root = Engine.getGameRoot()).slots[4] == node) {
            replaceChain(root, Engine.getGameRoot());
        }
    }

    public static int getPanelFrame(Unit unit) {
        if (unit.stateFlag == 172) {
            return 179;
        }
        return 157;
    }

    public static void layoutScrollBar(Unit unit) {
        Unit content;
        // The bar is the content height minus its two end pieces. Example: 100 - (8 + 8) = 84. It
        // shows only when the list has items and is taller than its view.
        short barHeight = (short) ((content = getNodeAt(1, (Unit) unit.slots[1])).result
                - (getNodeAt(0, content).result + getNodeAt(1, content).result));
        Engine.setSize(Engine.getWidth((Unit) unit.slots[2]), barHeight, (Unit) unit.slots[2]);
        if (((Unit) unit.slots[1]).intSlots[1] != 0
                && Engine.getHeight((Unit) unit.slots[1]) > getViewHeight((Unit) unit.slots[1])) {
            Helper.setVisible(true, unit);
            Dispatcher.syncScroll(unit);
            return;
        }
        Helper.setVisible(false, unit);
    }

    public static int colorFor(int kind, int level) {
        // Kinds 0 and 1 ignore level; kinds 2 to 7 and 9 to 11 test level 2, then 1, then take a
        // third value; kind 8 tests 0 first. Other kinds keep the first value.
        int color = 3014748;
        switch (kind) {
            case 0:
                color = 2916441;
                break;
            case 1:
                color = 2981979;
                break;
            case 2:
                if (level == 2) {
                    color = 3178593;
                    break;
                }
                if (level == 1) {
                    color = 3113055;
                    break;
                }
                color = 3047517;
                break;
            case 3:
                if (level == 2) {
                    color = 3375207;
                    break;
                }
                if (level == 1) {
                    color = 3309669;
                    break;
                }
                color = 3244131;
                break;
            case 4:
                if (level == 2) {
                    color = 3571821;
                    break;
                }
                if (level == 1) {
                    color = 3506283;
                    break;
                }
                color = 3440745;
                break;
            case 5:
                if (level == 2) {
                    color = 3768435;
                    break;
                }
                if (level == 1) {
                    color = 3702897;
                    break;
                }
                color = 3637359;
                break;
            case 6:
                if (level == 2) {
                    color = 3965049;
                    break;
                }
                if (level == 1) {
                    color = 3899511;
                    break;
                }
                color = 3833973;
                break;
            case 7:
                if (level == 2) {
                    color = 4161663;
                    break;
                }
                if (level == 1) {
                    color = 4096125;
                    break;
                }
                color = 4030587;
                break;
            case 8:
                if (level == 0) {
                    color = 4227201;
                    break;
                }
                if (level == 1) {
                    color = 4292739;
                    break;
                }
                color = 4358277;
                break;
            case 9:
                if (level == 2) {
                    color = 4554891;
                    break;
                }
                if (level == 1) {
                    color = 4489353;
                    break;
                }
                color = 4423815;
                break;
            case 10:
                if (level == 2) {
                    color = 4751505;
                    break;
                }
                if (level == 1) {
                    color = 4685967;
                    break;
                }
                color = 4620429;
                break;
            case 11:
                if (level == 2) {
                    color = 4948119;
                    break;
                }
                if (level == 1) {
                    color = 4882581;
                    break;
                }
                color = 4817043;
                break;
            default:
                break;
        }
        return color;
    }

    public static short alignOffset(byte mode, short size, short content) {
        // Mode 0 gives 0, mode 1 half the free space, any other mode all of it. Example: size 100
        // and content 40 give 30 or 60.
        int offset = 0;
        if (mode != 0) {
            offset = (short) (size - content);
            if (mode == 1) {
                // centered
                offset >>= 1;
            }
        }
        return (short) offset;
    }

    public static void updateSlotIcon(int slot, Unit panel) {
        Unit owner = (Unit) panel.slots[0];
        Unit root = Engine.getGameRoot();
        // Slots 0 and 1 show their icons in holder slots 15 and 16 when filled; slot 2 refreshes
        // the session panel.
        switch (slot) {
            case 0:
                {
                    Unit icon = (Unit) ((Unit) root.slots[9]).slots[15];
                    Helper.setVisible(Dispatcher.isSlotFilled(0, owner), icon);
                    return;
                }
            case 1:
                {
                    Unit icon = (Unit) ((Unit) root.slots[9]).slots[16];
                    Helper.setVisible(Dispatcher.isSlotFilled(1, owner), icon);
                    return;
                }
            case 2:
                Helper.refreshPanel((Unit) ((Unit) root.slots[9]).slots[12]);
                break;
            default:
                break;
        }
    }

    public static Unit getParent(Unit unit) {
        return (Unit) unit.slots[1];
    }

    public static void alignHeader(Unit unit) {
        // Wide settings move the title one more pixel left.
        boolean wide = Engine.isWide(Dispatcher.getSettings());
        Unit title = (Unit) readSlot(6, (Unit) unit.slots[6]);
        int offset = -55;
        if (wide) {
            offset = -56;
        }
        Engine.setOffset((short) offset, title);
        Dispatcher.invalidate(unit);
    }

    public static boolean hasPrimaryFlag(Unit unit) {
        // Bit 0 of shortSlots[3]; moveSelection treats it as wrap.
        return ((byte) unit.shortSlots[3] & 1) != 0;
    }

    public static void refreshSlots(Unit root) {
        // Only the root kind 231 is refreshed; the store is opened with 0 before the slot icons
        // are updated and with 1 afterwards.
        if (root.stateFlag != 231) {
            return;
        }
        Board.handleCode(-64, (Unit) ((Unit) root.slots[9]).slots[6]);
        Unit panel = (Unit) ((Unit) root.slots[9]).slots[5];
        Engine.openOrSaveStore(0, (Unit) panel.slots[0]);
        for (int i = 0; i < 3; i++) {
            updateSlotIcon(i, panel);
        }
        // The sound set (resource 3) that Helper.playEffect plays from is asked for.
        Engine.clearChildren(0, (Unit) ((Unit) root.slots[9]).slots[9]);
        Engine.openOrSaveStore(1, (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]);
    }

    public static boolean hasSecondaryFlag(Unit unit) {
        // Bit 1 of shortSlots[3]; moveSelection treats it as skip.
        return ((byte) unit.shortSlots[3] & 2) != 0;
    }

    public static int getCombinationIndex(Unit unit) {
        // Index from the three parts: none 0, one 1, first and third 2, first and second 3, second
        // and third 4, all three 5, or 6 when slots[3].intSlots[0] is 0 or 3.
        boolean first = Helper.hasPartOne(unit);
        boolean second = Board.hasSecondaryFlag(unit);
        boolean third = Dispatcher.hasPartThree(unit);
        int index = 0;
        if (first && second && third) {
            if (((Unit) unit.slots[3]).intSlots[0] != 0 && ((Unit) unit.slots[3]).intSlots[0] != 3) {
                index = 5;
            } else {
                index = 6;
            }
        } else if (first && second) {
            index = 3;
        } else if (first && third) {
            index = 2;
        } else if (second && third) {
            index = 4;
        } else if (first || second || third) {
            index = 1;
        }
        return index;
    }

    public static void insertText(int offset, ByteText source, int fieldLength, ByteText target) {
        int length;
        // A source shorter than the field is copied in full, then the remaining fieldLength -
        // length bytes starting at offset + length are passed to removeBytes.
        if ((length = Helper.stringLength(source.bytes)) < fieldLength) {
            // Example in "a[NB]b" with field 4 at offset 1: source "7" gives "a7b", "1234" gives
            // "a1234b", and "12345" copies four bytes and inserts the fifth to give "a12345b".
            for (int i = 0; i < length; i++) {
                target.bytes[offset + i] = source.bytes[i];
            }
            Dispatcher.removeBytes(offset + length, fieldLength - length, target);
            return;
        }
        for (int i = 0; i < fieldLength; i++) {
            target.bytes[offset + i] = source.bytes[i];
        }
        // the rest of the source is inserted, shifting the target's tail
        for (int i = fieldLength; i < length; i++) {
            int pos = offset + i;
            byte value = source.bytes[i];
            int end = Helper.stringLength(target.bytes);
            if (pos <= end) {
                // Each inserted byte grows the target by one and shifts the tail right.
                Helper.ensureCapacity(end + 1, target);
                end++;
                for (; end > pos; end--) {
                    target.bytes[end] = target.bytes[end - 1];
                }
                target.bytes[pos] = value;
            }
        }
    }

    // Follows the parent chain from node and reports whether ancestor is reached before the end (-1).
    public static boolean isReachable(short node, short ancestor) {
        // Engine.mappingTable gives each kind's parent; a node equal to ancestor returns true at
        // once.
        short[] parents = Engine.mappingTable;
        for (; node != ancestor; node = parents[node]) {
            if (node == -1) {
                return false;
            }
        }
        return true;
    }

    public static void copyHeader(Unit src, Unit dst) {
        dst.cursor = Engine.readVarint(src);
        dst.mask = Engine.readVarint(src);
        dst.count = Engine.readVarint(src);
        dst.result = Engine.readVarint(src);
        // Only bit 0 of the flag byte counts, so active is always 0 or 1. The five reads follow
        // the stream layout and must stay in this order.
        dst.active = (Dispatcher.readByte(src) & 1) != 0 ? (short) 1 : (short) 0;
    }

    public static void link(Unit child, Unit container) {
        // Only a container with active 0 takes the child; when it is not attached, the child is
        // connected through its slots[0].
        if (container.active == 0) {
            if (!Dispatcher.isAttached(container)) {
                Dispatcher.connect(child, (Unit) container.slots[0], container);
            } else {
                if ((Unit) container.slots[2] != null) {
                    container.slots[2] = child;
                } else {
                    container.slots[2] = child;
                }
            }
        }
    }

    public static void flushState(Unit unit) {
        // Both the node and the current child of slots[13] (index intSlots[5]) take the focus
        // chain, then the list and slots[14] are shown.
        replaceChain(unit, Engine.getGameRoot());
        replaceChain(Helper.getChild(unit.intSlots[5], (Unit) unit.slots[13]), Engine.getGameRoot());
        Helper.setChildVisible(unit.intSlots[5], true, (Unit) unit.slots[13]);
        Helper.setVisible(true, (Unit) unit.slots[13]);
        Helper.setVisible(true, (Unit) unit.slots[14]);
    }

    public static void initNode(Unit link, Unit first, Unit second, Unit third, Unit fourth, Unit unit) {
        // Slot order differs from parameter order: fourth goes to slots[1], second to slots[2],
        // third to slots[3].
        unit.slots[0] = first;
        unit.slots[2] = second;
        unit.slots[3] = third;
        unit.slots[1] = fourth;
        unit.intSlots[0] = 12;
        unit.intSlots[1] = 0;
        unit.slots[4] = link;
    }

    private static void cleanup(Unit unit) {
        // Disposal runs first, and the current index is set from Dispatcher.currentId() last.
        Board.dispose(unit);
        if ((Unit) unit.slots[12] != null) {
            Dispatcher.insertChild(null, (Unit) unit.slots[12]);
        }
        if ((Unit) unit.slots[11] != null) {
            Engine.freeTree((Unit) unit.slots[11]);
        }
        Engine.setCurrentIndex(Dispatcher.currentId());
    }

    private static void finalizeNode(Unit unit) {
        if ((Unit) unit.slots[13] != null) {
            // intSlots[2] of slots[13] is kept in intSlots[5] before the reference is dropped, because
            // flushState later uses intSlots[5] as a child index.
            unit.intSlots[5] = ((Unit) unit.slots[13]).intSlots[2];
            unit.slots[13] = null;
        }
        cleanup(unit);
    }

    public static void handleCode(Unit unit) {
        // The list kinds and 124 refresh the dispatcher; root 231 sends -61 to holder slot 6.
        switch (unit.stateFlag) {
            case 61:
            case 33:
            case 104:
            case 31:
            case 43:
            case 164:
                Dispatcher.refresh();
                break;
            case 231:
                Board.handleCode(-61, (Unit) ((Unit) unit.slots[9]).slots[6]);
                break;
            case 124:
                Dispatcher.refresh();
                break;
        }
    }

    /**
     * Table rows are 8 shorts wide, so frame's row starts at frame * 8: fields 4 (adj), 6 (size) and
     * 7 are read from it. With flag set, the patch starts adj earlier and the result is offset +
     * size. Example: offset 100, adj 4, size 10 gives a patch at 96 and a return of 110; without
     * flag, 100 and 114.
     */
    public static short computeSlot(Unit src, Unit dst, int frame, short offset, short base, boolean flag) {
        short[] table = (short[]) src.slots[1];
        short size = table[(frame << 3) + 6];
        short adj = table[(frame << 3) + 4];
        if (flag) offset -= adj;
        drawFrame(frame, dst, offset, base, size, table[(frame << 3) + 7], false, false, false, false, src);
        return (short) (offset + size + adj);
    }

    public static void releaseEntries(Unit unit) {
        if ((Unit[]) unit.slots[14] != null) {
            // When intSlots[5] is 0, one slot is still cleared, so slots[14] and slots[18] need at
            // least max(1, intSlots[5]) entries. Each slot is detached from its parent before its
            // state is released.
            for (int i = 0; i < ((unit.intSlots[5] == 0) ? 1 : unit.intSlots[5]); i++) {
                Dispatcher.insertChild(null, ((Unit[]) unit.slots[14])[i]);
                releaseState(((Unit[]) unit.slots[14])[i]);
                ((Unit[]) unit.slots[14])[i] = null;
                Dispatcher.insertChild(null, ((Unit[]) unit.slots[18])[i]);
                ((Unit[]) unit.slots[18])[i] = null;
            }
            unit.slots[14] = null;
            unit.slots[18] = null;
        }
    }

    public static void finishCall(Unit unit) {
        // The node closes; when shortSlots[1] is set, slots[12] is put under slots[9]. Label 16
        // then gets the text kept in slots[10].
        Dispatcher.close(unit);
        if (unit.shortSlots[1] != 0) {
            Dispatcher.insertChild((Unit) unit.slots[9], (Unit) unit.slots[12]);
        }
        Unit label = (Unit) readSlot(16, (Unit) ((Unit) unit.slots[11]).slots[0]);
        Engine.assignText(new ByteText((ByteText) unit.slots[10]), label);
    }

    public static void setTextOffset(short offset, Unit unit) {
        // Example with text 80 wide: offset -81 starts the 2000 wait and sets active, -80 does
        // not.
        unit.result = offset;
        Engine.setPosition(unit.result, Engine.getY((Unit) unit.slots[3]), (Unit) unit.slots[3]);
        if (unit.result < (-activeItemTextWidth((Unit) unit.slots[3]))) {
            unit.intSlots[0] = 2000;
            unit.active = 1;
        }
    }

    public static void setActive(boolean visible, Unit unit) {
        // Acts only on units with shortSlots[1] set, and only when the requested value differs from
        // shortSlots[2].
        if ((unit.shortSlots[1] != 0) && ((visible ? 1 : 0) != unit.shortSlots[2])) {
            Engine.setVisibleFlag(visible, unit);
            Engine.scanChain(unit, -125, visible ? 1 : 0, unit);
        }
    }

    public static void setFlags(boolean flag1, boolean flag2, boolean flag3, Unit unit) {
        if (unit.shortSlots[1] != 0) {
            // shortSlots[3] and event -127 change only when flag1 differs from the stored value. Event
            // -124 is sent whenever flag1 and flag2 are both true, even with no change.
            if ((flag1 ? 1 : 0) != unit.shortSlots[3]) {
                unit.shortSlots[3] = (short) (flag1 ? 1 : 0);
                Engine.scanChain(unit, -127, flag1 ? 1 : 0, unit);
            }
            if (flag1 && flag2) {
                Engine.scanChain(unit, -124, flag3 ? 1 : 0, unit);
            }
        }
    }

    public static void maskText(Unit unit) {
        if (unit.priority == 0) {
            return;
        }
        if ((ByteText) unit.slots[6] == null) {
            return;
        }
        // The plain text is kept in slots[5]. The masked text holds intSlots[0] copies of byte 42
        // ('*'), and is empty when intSlots[0] is 0 or negative.
        unit.slots[5] = (ByteText) unit.slots[6];
        ByteText masked = new ByteText((byte) 0);
        ByteText maskChar = Helper.textFromByte((byte) 42);
        int i = 0;
        while (i < unit.intSlots[0]) {
            Engine.appendBytes(maskChar.bytes, masked);
            i++;
        }
        unit.slots[6] = masked;
    }

    public static void layoutSegments(Unit unit) {
        // Segments are stacked from y 0. Example: heights 10 and 12 give y 0 and 10, with a total
        // of 22.
        short size = 0;
        int i = 0;
        while (i < ((Unit) unit.slots[13]).intSlots[1]) {
            Unit segment = ((Unit[]) ((Unit) unit.slots[13]).slots[4])[i];
            Engine.setPosition(segment.cursor, size, segment);
            size += segment.result;
            i++;
        }
    }

    /**
     * Puts the resolved head of src into dst.slots[4] and passes Helper.transfer the new chain
     * length minus the old one. Both counts include the starting node, so a new chain of 3
     * replacing one of 5 passes -2.
     */
    public static void replaceChain(Unit src, Unit dst) {
        Unit head = findTarget(src);
        // The old head must be read before dst.slots[4] is overwritten, or the old length could not
        // be counted.
        Unit prevLast = (Unit) dst.slots[4];
        dst.slots[4] = head;
        int newLength = 0;
        Unit curr = head;
        while (true) {
            newLength++;
            Unit next = getParent(curr);
            if (next == null) break;
            curr = next;
        }
        int oldLength = 0;
        curr = prevLast;
        while (true) {
            oldLength++;
            Unit next = getParent(curr);
            if (next == null) break;
            curr = next;
        }
        Helper.transfer(prevLast, head, newLength - oldLength);
    }

    public static void setClamped(short w, Unit unit) {
        // Example: 300 becomes 255 and -5 becomes 0; the level is read after the value is stored.
        if (w > 255) w = 255;
        if (w < 0) w = 0;
        unit.result = w;
        unit.cursor = Engine.levelOf(unit);
        for (int i = 0; i <= 0; i++) {
            Engine.update(((Unit[]) unit.slots[1])[0]);
        }
    }

    public static void processItem(Unit src, Unit dst, Unit extra) {
        // State 0 sets step 1; state 1 sets step 2 and merges when allowed; other states change
        // nothing.
        switch (Dispatcher.stateOf(src)) {
            case 0:
                src.intSlots[5] = 1;
                break;
            case 1:
                src.intSlots[5] = 2;
                if (Dispatcher.canMerge(src, dst, extra)) {
                    Helper.merge(src, dst, extra);
                }
                break;
        }
    }

    public static void markChanged(boolean flag, Unit unit) {
        Unit next;
        Unit last = unit;
        // Follows getParent to the last node. The change is recorded only when that chain ends at
        // the game root.
        while (true) {
            next = getParent(last);
            if (next == null) break;
            last = next;
        }
        // The root's shortSlots[1] is set only for active units, but setActiveRecursive runs for
        // every unit that reaches the root.
        if (last == Engine.getGameRoot()) {
            if (Engine.isActive(unit)) {
                Engine.getGameRoot().shortSlots[1] = 1;
            }
            setActiveRecursive(flag, unit);
        }
    }

    public static int operandSize(Unit unit) {
        // Fixed sizes for the timer kinds, intSlots[1] for the listed list kinds and intSlots[0]
        // otherwise.
        switch (unit.stateFlag) {
            case 16:
            case 38:
            case 46:
            case 59:
            case 81:
            case 195:
            case 207:
                return unit.intSlots[1];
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
                return unit.intSlots[0];
            default:
                return unit.intSlots[0];
        }
    }

    public static void dispatch(Unit unit) {
        // Mode 1 steps a ready node; mode 4 deactivates and finishes a finished node, and kind 117
        // also completes.
        switch (unit.intSlots[1]) {
            case 1:
                if (Helper.isReady(unit)) {
                    updateStep(unit);
                }
                break;
            case 4:
                if (Dispatcher.isFinished(unit)) {
                    switch (unit.stateFlag) {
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
     * Kinds 204 and 121 shift their base position. Others shift limit and shortSlots[0], and mark the
     * game root as changed when active.
     */
    public static void advance(short dx, short dy, Unit unit) {
        switch (unit.stateFlag) {
            case 204:
            case 121:
                unit.priority += dx;
                unit.phase += dy;
                break;
            default:
                unit.limit += dx;
                unit.shortSlots[0] += dy;
                if (Engine.isActive(unit)) {
                    Engine.getGameRoot().shortSlots[1] = 1;
                    break;
                } else {
                    break;
                }
        }
    }

    public static ByteText newEntryAt(int slot) {
        Unit root = Dispatcher.acquireResource(2752596);
        Unit entries = (Unit) root.slots[0];
        // The entry is read before Engine.freeTree releases the loaded root.
        ByteText text = (ByteText) readSlot(slot, entries);
        Engine.freeTree(root);
        return text;
    }

    public static boolean containsKind(int kind, Unit unit) {
        // True when any item of slots[10]'s vector has the kind.
        int i = 0;
        while (i < ((Vector) ((Unit) unit.slots[10]).slots[3]).size()) {
            if (Dispatcher.getKind((Unit) ((Vector) ((Unit) unit.slots[10]).slots[3]).elementAt(i)) == kind) return true;
            i++;
        }
        return false;
    }

    /**
     * Writes big-endian: 0x01020304 goes out as 01 02 03 04. Kind 39 writes the high short first.
     * Other kinds reuse slots[1] as a scratch buffer, which must hold at least 4 bytes.
     */
    public static void writeInt(int value, Unit unit) {
        if (unit.stateFlag == 39) {
            Engine.writeShort((short) (value >> 16), unit);
            Engine.writeShort((short) value, unit);
        } else {
            byte[] bytes = (byte[]) unit.slots[1];
            bytes[0] = (byte) (255 & (value >> 24));
            bytes[1] = (byte) (255 & (value >> 16));
            bytes[2] = (byte) (255 & (value >> 8));
            bytes[3] = (byte) (255 & value);
            Dispatcher.write(bytes, 4, unit);
        }
    }

    public static boolean hasWide() {
        // True when the board's pick for (1, 0) is 6.
        if (Engine.pickValue(1, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]) == 6) {
            return true;
        }
        return false;
    }

    public static byte[] allocBytes(int len, Unit unit) {
        // Reads exactly len bytes from the stream in slots[1].
        byte[] blob = new byte[len];
        Engine.readBytes(blob, 0, len, (Unit) unit.slots[1]);
        return blob;
    }

    /**
     * Kind 142 steps once to slots[4], and only when shortSlots[1] is set and slots[4] is non-null. Kind
     * 42 recurses into the slots[4] element at intSlots[2], with -1 meaning no selection, so nested
     * 42 units resolve all the way down. Other kinds return unchanged.
     */
    private static Unit findTarget(Unit unit) {
        switch (unit.stateFlag) {
            case 142:
                if (unit.shortSlots[1] != 0 && (Unit) unit.slots[4] != null) {
                    unit = (Unit) unit.slots[4];
                }
                break;
            case 42:
                if (unit.intSlots[2] != -1) {
                    unit = findTarget(((Unit[]) unit.slots[4])[unit.intSlots[2]]);
                }
                break;
        }
        return unit;
    }

    public static boolean isSpecialTile(int x, int y, Unit grid) {
        // tileAt is asked up to four times, once per special value.
        if (Helper.tileAt(x, y, grid) == 8) {
            return true;
        }
        if (Helper.tileAt(x, y, grid) == 9) {
            return true;
        }
        if (Helper.tileAt(x, y, grid) == 10) {
            return true;
        }
        if (Helper.tileAt(x, y, grid) == 11) {
            return true;
        }
        return false;
    }

    public static boolean isFlagAt(int x, int y, Unit unit) {
        if ((y >= 0) && (y < unit.intSlots[0])) {
            if ((x < 0) || (x >= unit.intSlots[3])) {
                return false;
            }
            // Cells are stored row by row, intSlots[3] cells per row and intSlots[2] ints per cell,
            // and the test reads the cell's second int. Example: width 10, 3 ints per cell, x 2, y
            // 1 gives cell 12 and index 37. Coordinates outside the grid return false instead of
            // indexing.
            if (((int[]) unit.slots[4])[(unit.intSlots[2] * ((y * unit.intSlots[3]) + x)) + 1] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static Unit findById(int id, Unit owner) {
        // Unlike findByCode, the loop goes on after a match, so the last item with the level is
        // returned; none gives null.
        Unit found = null;
        int i = 0;
        while (i < ((Vector) owner.slots[3]).size()) {
            if (Engine.getLevel((Unit) ((Vector) owner.slots[3]).elementAt(i)) == id) {
                found = (Unit) ((Vector) owner.slots[3]).elementAt(i);
            }
            i++;
        }
        return found;
    }

    private static void setLabelText(Unit owner, int index, boolean alternate, int base, Unit source) {
        // Alternate texts use base + 20, the others base + 22. Example: base 1 reads slot 23, or
        // 21 when alternate.
        Unit label = getNodeAt(0, Helper.getChild(index, owner));
        ByteText text = (ByteText) readSlot(base + 22, (Unit) ((Unit) source.slots[4]).slots[0]);
        if (alternate) {
            text = (ByteText) readSlot(base + 20, (Unit) ((Unit) source.slots[4]).slots[0]);
        }
        Engine.assignText(text, label);
    }

    // True when the group bits of the type are 0x30000 or 0x20000.
    public static boolean isGroupType(int type) {
        // Example: 0x20005 has group 0x20000 and gives true; 0x50000 gives false.
        int group = type & 0x70000;
        return group == 196608 || group == 131072;
    }

    private static void refreshMarker(Unit unit, boolean highlight) {
        // Selected markers are 92 wide, others 84; the highlight shows only when not selected.
        if (unit.shortSlots[1] != 0) {
            short selected = unit.shortSlots[3];
            int frame = selected != 0 ? 92 : 84;
            Engine.setSize((short) frame, Helper.buildRecord(Engine.getWidth(unit), unit.result)[1], unit);
            Helper.layoutBackground(unit, frame, 0, false, true);
            Unit child = getNodeAt(1, unit);
            Helper.drawIconSet(child, selected != 0, false, false, highlight && selected == 0);
            attachIndicator(unit);
        }
    }

    public static Unit selectFrame(int index, Unit unit) {
        Unit frame;
        // slots[15] is used only when the root's flag at index is false and shortSlots[3] is set. Every
        // other case uses slots[14].
        if (!((boolean[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[0])[index] && unit.shortSlots[3] != 0) {
            frame = (Unit) unit.slots[15];
        } else {
            frame = (Unit) unit.slots[14];
        }
        return frame;
    }

    public static boolean readFlag(Unit unit) {
        // Any nonzero byte reads as true.
        return Dispatcher.readByte(unit) != 0;
    }

    public static void showDefaultText(ByteText text, int kind, Unit target) {
        // Icon 6 goes to positionItem, where it is used only for kinds 1, 4 and 5.
        showText(text, kind, 6, target);
    }

    public static void activate(Unit unit) {
        // Soft keys are set first. Kind 78 is ready when slots[5].intSlots[0] is nonzero, kinds 57
        // and 117 always; a ready node is queued and put in mode 4, where dispatch finishes it
        // later.
        Dispatcher.setSoftKeys(4, 0, 8, -14, unit);
        boolean ready;
        switch (unit.stateFlag) {
            case 78:
                ready = ((Unit) unit.slots[5]).intSlots[0] != 0;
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
            unit.intSlots[1] = 4;
            return;
        }
        Dispatcher.finish(unit);
    }

    public static void enqueue(Unit unit) {
        // The root's queue in slots[6] gets the node only once.
        Unit queue = (Unit) Engine.getGameRoot().slots[6];
        if (((Vector) queue.slots[0]).indexOf(unit) < 0) {
            ((Vector) queue.slots[0]).addElement(unit);
        }
    }

    private static void attachIndicator(Unit unit) {
        // The indicator is slot 22 of the resource, placed 8 pixels in from the right and 3 up
        // from the bottom, tinted and bound before the resource tree is freed.
        Unit resource = Dispatcher.acquireResource(65538);
        Unit entries = (Unit) resource.slots[0];
        Unit layer = getParent(unit);
        Unit indicator = (Unit) readSlot(22, entries);
        Engine.setPosition((short) (unit.cursor + Engine.getWidth(unit) - 8), (short) (Helper.bottomOf(unit) - 3), indicator);
        Helper.setTint(Dispatcher.colorOf(unit), indicator);
        Dispatcher.insertChild(layer, indicator);
        Engine.bind(unit, indicator);
        Engine.freeTree(resource);
    }

    public static void setBounds(short x, short y, short width, short height, Unit unit) {
        // The base in priority and phase is added to x and y.
        unit.cursor = (short) (x + unit.priority);
        unit.mask = (short) (y + unit.phase);
        unit.count = width;
        unit.result = height;
    }

    public static Unit findByCode(int code, Unit owner) {
        // Returns the first item whose code matches, or null.
        Unit found = null;
        for (int i = 0; i < ((Vector) owner.slots[0]).size(); i++) {
            if (Engine.codeOf((Unit) ((Vector) owner.slots[0]).elementAt(i)) == code) {
                found = (Unit) ((Vector) owner.slots[0]).elementAt(i);
                break;
            }
        }
        return found;
    }

    private static void appendNode(Unit node, Unit list) {
        // slots[0] is the head and slots[1] the tail. A new node points back to the old tail through
        // its slots[4], and intSlots[0] counts the nodes.
        if ((Unit) list.slots[0] == null) {
            list.slots[0] = node;
            list.slots[1] = node;
        } else {
            node.slots[4] = (Unit) list.slots[1];
            list.slots[1] = node;
        }
        list.intSlots[0] = list.intSlots[0] + 1;
    }

    public static boolean canAccept(int id, Unit unit) {
        // Accepted only when ready and finished and either list in slots 10 or 11 has the code.
        boolean accepted = false;
        if (Helper.isReady(unit) && Dispatcher.isFinished(unit)) {
            accepted = Engine.hasCode(id, (Unit) unit.slots[10]) || Engine.hasCode(id, (Unit) unit.slots[11]);
        }
        return accepted;
    }

    public static void showSelection(Unit unit) {
        // A current item in state 1 gets its code appended before the text is shown.
        Unit item = Engine.current((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
        ByteText text = new ByteText(Engine.labelOf(item));
        if (Dispatcher.stateOf(item) == 1) {
            Engine.appendNumber(text, Engine.codeOf(item));
        }
        Unit target = (Unit) unit.slots[0];
        showText(text, 1, Engine.codeOf(item), target);
        Helper.refresh(unit);
    }

    public static boolean replaceToken(ByteText text, int id) {
        // Marker -81 takes the short name; only when it is absent is marker -80 tried with the
        // long name. The return tells whether one was replaced, so callers loop until false.
        ByteText token = new ByteText(Helper.textFromByte((byte) -81));
        int index;
        if ((index = Dispatcher.indexOfBytes(token, text)) != -1) {
            replaceAt(index, Helper.wrap(Engine.nameOf(id, false)), Helper.wrap(token.bytes), text);
        } else {
            Dispatcher.copyInto(Helper.textFromByte((byte) -80), token);
            if ((index = Dispatcher.indexOfBytes(token, text)) != -1) {
                replaceAt(index, Helper.wrap(Engine.nameOf(id, true)), Helper.wrap(token.bytes), text);
            }
        }
        return index != -1;
    }

    public static void reset(Unit unit) {
        // Kind 230 stops and sets 10, kind 202 hides two parts, and others stop and reset to 0.
        switch (unit.stateFlag) {
            case 230:
                Dispatcher.setRunning(false, unit);
                unit.intSlots[0] = 10;
                break;
            case 202:
                Helper.setVisible(false, (Unit) unit.slots[3]);
                Helper.setVisible(false, (Unit) unit.slots[4]);
                break;
            default:
                Dispatcher.setRunning(false, unit);
                unit.intSlots[0] = 0;
                break;
        }
    }

    public static int resolveId(Unit unit) {
        // The code of slots[1] and its offset look up an entry in the table in slots[0].
        int offset = Dispatcher.offsetOf((Unit) unit.slots[1]);
        Unit table = (Unit) unit.slots[0];
        return Engine.codeOf(Engine.lookup(Engine.codeOf((Unit) unit.slots[1]), offset, table));
    }

    private static void selectTab(int index, int tab, Unit unit) {
        // Opcode 5 with the tab goes out before the index is set.
        Dispatcher.executeOpcode(5, tab, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
        Engine.setIndex(index, unit);
    }

    public static void setValue(int value, Unit unit) {
        // Mirrors getValue: intSlots[2] for 211, intSlots[1] for 87, element 2 of slots[0]'s array
        // otherwise.
        switch (unit.stateFlag) {
            case 211:
                unit.intSlots[2] = value;
                break;
            case 87:
                unit.intSlots[1] = value;
                break;
            default:
                ((int[]) unit.slots[0])[2] = value;
                break;
        }
    }

    public static boolean hasSlot(int index, Unit unit) {
        // Kind 179 tests slots[30] for a non-negative index; others test the link of slots[16]'s
        // entry.
        if (unit.stateFlag != 179) {
            return Engine.hasLink(((Unit[]) unit.slots[16])[index]);
        }
        return index >= 0 && ((Unit[]) unit.slots[30])[index] != null;
    }

    public static void closeMenu(Unit unit) {
        // Effect 2 on holder slot 9 plays after closing.
        Dispatcher.close(unit);
        Helper.playEffect(2, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9]);
    }

    private static int readInto(Unit unit, int length, byte[] bytes, int offset) {
        // Example: offset 0 and length 17 return 17, the start of the next chunk.
        Engine.readBytes(bytes, offset, length, (Unit) unit.slots[1]);
        return offset + length;
    }

    public static short[] getPalette(Unit unit) {
        return (short[]) readSlot(0, (Unit) ((Unit) unit.slots[19]).slots[0]);
    }

    public static short getHeight(Unit unit) {
        // Kind 71 is its layer's height minus the margin; others take slots[11]'s height.
        if (unit.stateFlag == 71) {
            return (short) (((Unit) unit.slots[2]).result - Dispatcher.marginOf(unit));
        }
        return ((Unit) unit.slots[11]).result;
    }

    public static boolean replaceIcon(ByteText text, int icon) {
        ByteText token = new ByteText(Helper.textFromByte((byte) -79));
        int index;
        if ((index = Dispatcher.indexOfBytes(token, text)) != -1) {
            // Example: icon 3 becomes choice 25 and icon 7 choice 28.
            if (icon == 7) {
                icon = 28;
            } else {
                icon += 22;
            }
            replaceAt(index, readChoice(icon), Helper.wrap(token.bytes), text);
        }
        return index != -1;
    }

    // Lazily creates the shared cache node.
    public static Unit getCache() {
        Unit shared = Engine.shared;
        if ((Unit) shared.slots[1] == null) {
            Unit cache = new Unit(134);
            shared.slots[1] = cache;
        }
        return (Unit) shared.slots[1];
    }

    public static short getWidth(Unit unit) {
        // Kind 71 measures slots[2], others slots[11].
        if (unit.stateFlag == 71) {
            return Engine.getWidth((Unit) unit.slots[2]);
        }
        return Engine.getWidth((Unit) unit.slots[11]);
    }

    public static boolean isUnlocked(int id, Unit unit) {
        // Code 6 means not unlocked; any other code asks whether that entry is open.
        int code;
        if ((code = Engine.codeOf(findById(id, (Unit) unit.slots[10]))) != 6) {
            return Dispatcher.isOpen(Helper.find(code, (Unit) unit.slots[10]));
        }
        return false;
    }

    public static void hide(Unit unit) {
        unit.active = 1;
        if (unit.active == 0) {
            for (int i = 0; i < 4; i++) {
                Helper.setVisible(false, ((Unit[]) unit.slots[5])[i]);
            }
        }
    }

    /**
     * The group of the model (kind 137) whose level equals the model's current level in
     * intSlots[1], or null when no group in slots[3] has that level.
     */
    public static Unit currentState(Unit model) {
        Vector groups = (Vector) model.slots[3];
        for (int i = 0; i < groups.size(); i++) {
            Unit group = (Unit) groups.elementAt(i);
            if (Engine.getLevel(group) == model.intSlots[1]) {
                return group;
            }
        }
        return null;
    }

    /**
     * Reads the third field of a step, the one setValue writes: intSlots[2] for kind 211,
     * intSlots[1] for kind 87 and element 2 of the int[] in slots[0] otherwise. Kind 97 links are
     * followed through slots[1] first, as resolveSlot does.
     */
    public static int getValue(Unit unit) {
        while (unit.stateFlag == 97) {
            unit = (Unit) unit.slots[1];
        }
        switch (unit.stateFlag) {
            case 211:
                return unit.intSlots[2];
            case 87:
                return unit.intSlots[1];
            default:
                return ((int[]) unit.slots[0])[2];
        }
    }

    /** A step is available when it resolves to a real slot; 6 means it has none. */
    public static boolean isAvailable(Unit step) {
        return Engine.resolveSlot(step) != 6;
    }

    /**
     * Before a stats record (kind 225) is written, time still pending in slots[3] is added to the
     * clock in slots[2]. The pending mark then restarts at the current time, so the same span is
     * not counted again by a later commit.
     */
    public static void adjustCounter(Unit stats) {
        if (((Unit) stats.slots[3]).intSlots[0] > 0) {
            commitPending(stats);
            ((Unit) stats.slots[3]).intSlots[0] = Dispatcher.getStats(Engine.getGameRoot()).intSlots[0];
        }
    }

    /** Marks or unmarks a node of the focus path, through the focus flag that setFlags keeps. */
    public static void setMarked(boolean marked, Unit node) {
        setFlags(marked, false, false, node);
    }

    /**
     * Kind 198 is the sound node: whatever it plays is stopped and detached. Any other node is a
     * loaded resource and drops what it read, so it is loaded again on its next use.
     */
    public static void clear(Unit unit) {
        switch (unit.stateFlag) {
            case 198:
                flush(unit);
                break;
            default:
                unit.slots[2] = null;
                break;
        }
    }

    /**
     * The turn of a kind-139 node: the current step's segment is shown in the message tile in
     * slots[0] with the step's slot, the answer part in slots[1] is shown and the update is
     * finished.
     */
    public static void emitLocal(Unit unit) {
        Unit current = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
        ByteText text = Dispatcher.readSegment(current);
        showText(text, 1, Engine.resolveSlot(current), (Unit) unit.slots[0]);
        Helper.setVisibleRecursive(true, (Unit) unit.slots[1]);
        Engine.refreshLayout(unit);
    }

    /** Sends opcode 28 for the slot, then goes back to the saved position op. */
    public static void emitOp(int op, int slot, Unit unit) {
        Unit board = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
        Dispatcher.executeOpcode(28, slot, 0, board);
        Engine.restorePosition(op, unit);
    }

    /** The layer of a board view (kind 8 or 71) that holds its pieces and labels. */
    public static Unit getTable(Unit view) {
        return (Unit) view.slots[12];
    }

    /** The visible height of a list: that of its viewport in slots[7], or its own without one. */
    public static short getViewHeight(Unit list) {
        Unit viewport = (Unit) list.slots[7];
        if (viewport == null) {
            return list.result;
        }
        return viewport.result;
    }

    /**
     * A grid cell (kind 50) takes part in the plain links when it lies on the board and is not
     * one of the special tiles 8 to 11.
     */
    public static boolean isOpenCell(int x, int y, Unit grid) {
        if (y < 0 || y >= grid.intSlots[0] || x < 0 || x >= grid.intSlots[3]) {
            return false;
        }
        return !isSpecialTile(x, y, grid);
    }

    /** A grid cell (kind 50) on the board that holds one of the special tiles 8 to 11. */
    public static boolean isPathCell(int x, int y, Unit grid) {
        if (y < 0 || y >= grid.intSlots[0] || x < 0 || x >= grid.intSlots[3]) {
            return false;
        }
        return isSpecialTile(x, y, grid);
    }

    /**
     * Board views (kinds 8 and 71) fill their grid again, keeping the flag in shortSlots[3].
     * Scroll overlays (kind 15) lay their bar out again.
     */
    public static void layoutLabels(Unit unit) {
        switch (unit.stateFlag) {
            case 8:
            case 71:
                fillGrid(unit.shortSlots[3] != 0, unit);
                break;
            case 15:
                layoutScrollBar(unit);
                break;
        }
    }

    /** The size of the script in intSlots[3] is the key of the message shown for it. */
    public static int getMessageKey(Unit script) {
        return script.intSlots[3];
    }

    /** Reads the three statistics of the mode (kind 76) in slots[7] again. */
    public static void reloadStats(Unit unit) {
        for (int i = 0; i < 3; i++) {
            ((int[]) unit.slots[7])[i] = Dispatcher.valueAt(i, Engine.statsOf((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
        }
    }

    /** The layered panels attach their buffers and mark the screen for a redraw when shown. */
    public static void resetAndMark(Unit panel) {
        Dispatcher.attachBuffers(panel);
        Dispatcher.invalidate(panel);
    }

    /** Closes a message box, so its next use starts from nothing shown. */
    public static void disable(Unit box) {
        Engine.setEnabled(false, box);
    }

    /** Label index of the frame (child 1 of slots[2]) shows text. */
    public static void setLabel(int index, ByteText text, Unit modal) {
        Unit frame = getNodeAt(1, (Unit) modal.slots[2]);
        Unit label = getNodeAt(index, frame);
        Engine.assignText(new ByteText(text), label);
    }

    /** Scrolling starts with the text at the left edge of its box. */
    public static void startScrolling(Unit label) {
        setTextOffset((short) 0, label);
    }

    /** Replaces the next level marker with the level number; false when none is left. */
    public static boolean substituteNextLevel(ByteText text, int level) {
        ByteText token = new ByteText(Helper.textFromByte((byte) -74));
        int index;
        if ((index = Dispatcher.indexOfBytes(token, text)) != -1) {
            replaceAt(index, new ByteText(level, (byte) 0), Helper.wrap(token.bytes), text);
        }
        return index != -1;
    }

    /**
     * Pixel width of a text node's whole text in its font, measured on one line. Containers of
     * kind 138 are passed through to their first child, as assignText does.
     */
    public static short textWidth(Unit text) {
        while (text.stateFlag == 138) {
            text = getNodeAt(0, (Unit) text.slots[0]);
        }
        // Without text or font the width is 0.
        if ((ByteText) text.slots[6] == null || (Unit) text.slots[3] == null) {
            return 0;
        }
        return (short) Helper.measureRun((ByteText) text.slots[6], text.intSlots[0], (Unit) text.slots[3]);
    }

    /**
     * A ready mode leaves state 1 for state 2. A panel (kind 179) steps the mode it holds in
     * slots[19].
     */
    public static void updateStep(Unit unit) {
        if (unit.stateFlag == 179) {
            if ((Unit) unit.slots[19] != null) {
                updateStep((Unit) unit.slots[19]);
            }
            return;
        }
        Helper.advanceState(2, unit);
    }

    /** Replaces the token found at index in text by replacement (insertText over the token's length). */
    public static void replaceAt(int index, ByteText replacement, ByteText token, ByteText text) {
        // The span replaced is the token's length.
        insertText(index, replacement, Helper.stringLength(token.bytes), text);
    }

    /**
     * A resource id made of two parts: the high part goes to bits 15 and up (the bank acquire reads
     * as height), the low part to bits 0 to 14 (the slot in the cache).
     */
    public static int combine(int high, int low) {
        // Example: combine(2, 5) is 65541; a low part of 0x8001 keeps only 1.
        return high << 15 | low & 0x7fff;
    }

    /** The player's name followed by the action's label, as one text. */
    private static ByteText nameAndLabel(ByteText name, ByteText label) {
        // The label bytes are appended to a new text made from the name.
        return Engine.appendBytes(label.bytes, new ByteText(name));
    }

    /**
     * Shows the player's name and an action's label in a prompt box, placed as showText places a
     * text (kind and icon as given), and makes the box visible.
     */
    public static void showPrompt(ByteText name, ByteText label, int kind, int icon, Unit box) {
        showText(nameAndLabel(name, label), kind, icon, box);
        Helper.setVisibleRecursive(true, box);
    }

    /** Shows the player's name and an action's label as the message of a message box. */
    public static void showMessage(ByteText name, ByteText label, Unit box) {
        Dispatcher.showMessage(nameAndLabel(name, label), box);
    }
}
