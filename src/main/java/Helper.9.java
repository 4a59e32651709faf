/**
 * Helper members, part B: visibility of display nodes, text lookups, small value builders and
 * per-kind refresh and release steps. Several of them hand the work to an existing member that
 * already does it.
 */
public class Helper {

    // ---- visibility ----

    /**
     * Shows or hides one display node through its visible flag in active. The game root is marked
     * for repaint when the node is drawn before or after the change, as setPosition does.
     */
    public static void setVisible(boolean show, Unit node) {
        short flag = (short) (show ? 1 : 0);
        if (node.active == flag) {
            return;
        }
        if (Engine.isActive(node)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
        node.active = flag;
        if (Engine.isActive(node)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    /**
     * Shows or hides a widget. Wrapper kinds pass the call on to their display parts, following the
     * same slots traverseTree walks; any other node is shown or hidden itself.
     */
    public static void setVisibleRecursive(boolean show, Unit node) {
        while (node != null) {
            switch (node.stateFlag) {
                case 230:
                    setVisibleRecursive(show, (Unit) node.slots[3]);
                    node = (Unit) node.slots[2];
                    break;
                case 202:
                case 193:
                case 84:
                    node = (Unit) node.slots[2];
                    break;
                case 123:
                    setVisibleRecursive(show, (Unit) node.slots[2]);
                    setVisibleRecursive(show, (Unit) node.slots[10]);
                    setVisibleRecursive(show, (Unit) node.slots[16]);
                    return;
                default:
                    setVisible(show, node);
                    return;
            }
        }
    }

    /** Shows or hides entry index of a list. */
    public static void setChildVisible(int index, boolean show, Unit list) {
        setVisible(show, getChild(index, list));
    }

    /**
     * Kind 146 is a direction pad: its neighbour entries 1, 3, 5 and 7 (the ones keys 1 to 4 reach)
     * are shown only while they are enabled (shortSlots[1]).
     */
    public static void refreshVisibility(Unit node) {
        Unit entries = (Unit) ((Unit) node.slots[1]).slots[0];
        for (int slot = 1; slot < 9; slot += 2) {
            Unit neighbor = (Unit) Board.readSlot(slot, entries);
            if (neighbor != null) {
                setVisibleRecursive(neighbor.shortSlots[1] != 0, neighbor);
            }
        }
    }

    /** Focus is set the same way Board.setActive sets it, through event -125. */
    public static void setFocused(boolean focused, Unit node) {
        Board.setActive(focused, node);
    }

    /** The loop flag of a track; setLooping stores it in active and applies it to the player. */
    public static void setActive(boolean looping, Unit node) {
        setLooping(looping, node);
    }

    /**
     * Records whether the panel's two buttons are centred under slot 19. Kept in shortSlots[2]; the
     * root repaints when the panel is drawn.
     */
    public static void setCentered(boolean centered, Unit panel) {
        short flag = (short) (centered ? 1 : 0);
        if (panel.shortSlots[2] != flag) {
            panel.shortSlots[2] = flag;
            if (Engine.isActive(panel)) {
                Engine.getGameRoot().shortSlots[1] = 1;
            }
        }
    }

    /** Opens a screen node: the counterpart of Dispatcher.close. */
    public static void open(Unit unit) {
        if (unit.shortSlots.length > 1) {
            unit.shortSlots[1] = 1;
        }
        setVisibleRecursive(true, unit);
        Board.enqueue(unit);
    }

    // ---- text ----

    /** A one-byte marker text, as textFromByte builds it. */
    public static ByteText loadToken(byte value) {
        return textFromByte(value);
    }

    /** A JAD/manifest property; "NULL" when it is missing. */
    public static ByteText lookup(ByteText name) {
        return readAppProperty(name);
    }

    /** Message texts share the entry table of loadEntry (ids 119, 120 to 125 and up). */
    public static ByteText lookupText(int id) {
        return loadEntry(id);
    }

    /** Item and record entries come from the default text bundle. */
    public static ByteText lookupEntry(int id) {
        return loadDefaultText(id);
    }

    /** Length of a zero-terminated byte string. */
    public static int sizeOf(byte[] bytes) {
        return stringLength(bytes);
    }

    /** Wraps zero-terminated bytes as a text. */
    public static ByteText wrap(byte[] bytes) {
        return new ByteText(bytes);
    }

    /** Maps a character for drawing; a soft hyphen shows only at the end of a run. */
    public static byte mapChar(byte ch, boolean last) {
        return sanitizeChar(ch, last);
    }

    /**
     * Writes the low byte of each character of text into buffer from offset and returns the offset
     * just past it. Used to put chunk headers into an image buffer.
     */
    public static int writeUtf16(String text, byte[] buffer, int offset) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = (byte) text.charAt(i);
        }
        return offset + length;
    }

    /**
     * Splits a text of kind 89 that has several styles (slots[4]) into style runs. A byte 31 (unit
     * separator) followed by a style index switches the style; both bytes are taken out of the text.
     * slots[2] gets the style of each run and slots[9] the start of each run, with one extra start
     * at the end. A text with one style only, or no text, keeps slots[2] null.
     */
    public static void simplifyTags(Unit unit) {
        ByteText text = (ByteText) unit.slots[6];
        Unit[] styles = (Unit[]) unit.slots[4];
        if (text == null || styles == null || styles.length < 2) {
            unit.slots[2] = null;
            unit.slots[9] = null;
            return;
        }
        int length = stringLength(text.bytes);
        byte[] runStyles = new byte[length + 1];
        short[] runStarts = new short[length + 2];
        int runs = 0;
        int out = 0;
        byte style = 0;
        runStyles[0] = 0;
        runStarts[0] = 0;
        runs = 1;
        for (int in = 0; in < length; in++) {
            byte b = text.bytes[in];
            if (b == 31 && in + 1 < length) {
                int next = text.bytes[++in] & 0xff;
                // A digit names the style by its character, any other byte by its value.
                if (next >= 48 && next <= 57) {
                    next -= 48;
                }
                if (next >= styles.length) {
                    next = 0;
                }
                style = (byte) next;
                // A switch at the start of the current run replaces that run's style.
                if (runStarts[runs - 1] == out) {
                    runStyles[runs - 1] = style;
                } else if (runStyles[runs - 1] != style) {
                    runStyles[runs] = style;
                    runStarts[runs] = (short) out;
                    runs++;
                }
                continue;
            }
            text.bytes[out++] = b;
        }
        text.bytes[out] = 0;
        unit.intSlots[0] = out;
        runStarts[runs] = (short) out;
        byte[] styleTable = new byte[runs];
        short[] startTable = new short[runs + 1];
        System.arraycopy(runStyles, 0, styleTable, 0, runs);
        System.arraycopy(runStarts, 0, startTable, 0, runs + 1);
        unit.slots[2] = styleTable;
        unit.slots[9] = startTable;
    }

    /**
     * Lays a text node out again after its text changed. Other kinds are refreshed through their
     * first child until a text is reached.
     */
    public static void refreshRoot(Unit target) {
        while (target.stateFlag == 138) {
            target = Board.getNodeAt(0, (Unit) target.slots[0]);
        }
        if (target.stateFlag == 89) {
            encodeBlock(target);
        }
        if (Engine.isActive(target)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    /** Marks the whole game root for repaint. */
    public static void refreshRoot() {
        Engine.getGameRoot().shortSlots[1] = 1;
    }

    // ---- values and geometry ----

    /** An r, g, b colour triple as the fill nodes keep it. */
    public static short[] makeShortVec3(int r, int g, int b) {
        short[] vec = new short[3];
        vec[0] = (short) r;
        vec[1] = (short) g;
        vec[2] = (short) b;
        return vec;
    }

    /** Packs r, g, b into 0xRRGGBB. */
    public static int rgb(int r, int g, int b) {
        return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
    }

    /** A width and height pair. */
    public static short[] measureBox(short width, short height) {
        return buildRecord(width, height);
    }

    /** How far an item lies outside the viewport limit, as computeSlideOffsets works it out. */
    public static void measureOffset(short[] amounts, Unit item, boolean wantLast, Unit limit) {
        computeSlideOffsets(amounts, item, wantLast, limit);
    }

    /** The node's y on screen: its own y plus every parent's, less their scroll offsets. */
    public static int sumOffsets(Unit node) {
        return absoluteOffset(node);
    }

    /** The first shown item of a list that sits in the list's viewport. */
    public static Unit pickAvailable(Unit list) {
        return selectMatching(list);
    }

    /** The command code of a button node (kind 142 keeps it in shortSlots[5]). */
    public static short readFlagShort(Unit node) {
        return findAncestorValue(node);
    }

    /** Row idx of a kind-84 button group: the row under the group's second child. */
    public static Unit lookupChild(int idx, Unit group) {
        Unit list = Board.getNodeAt(1, (Unit) group.slots[2]);
        return Board.getNodeAt(Engine.mapIndex(idx), list);
    }

    /** The cell's entry index, or -1 for an empty cell. */
    public static int regionAt(int x, int y, Unit grid) {
        return lookupIndex(x, y, grid);
    }

    /**
     * The cell type, the second int of a cell (stride intSlots[2], row width intSlots[3]). Cells
     * outside the board read as 0.
     */
    public static int tileAt(int x, int y, Unit grid) {
        if (y < 0 || y >= grid.intSlots[0] || x < 0 || x >= grid.intSlots[3]) {
            return 0;
        }
        return ((int[]) grid.slots[4])[grid.intSlots[2] * (y * grid.intSlots[3] + x) + 1];
    }

    /**
     * Registers key code key in group group of the game root. The table (one int per key code, 0
     * meaning no group) is kept in root.slots[7] and made on first use.
     */
    public static void registerRoot(int key, int group, Unit root) {
        int[] table = (int[]) root.slots[7];
        if (table == null || table.length <= key) {
            int[] grown = new int[key + 1 > 32 ? key + 1 : 32];
            if (table != null) {
                System.arraycopy(table, 0, grown, 0, table.length);
            }
            table = grown;
            root.slots[7] = table;
        }
        table[key] = group;
    }

    // ---- matching ----

    /** Either of the two key lists of the node (slots[10], slots[11]) accepts the key. */
    public static boolean matchesEither(int key, Unit node) {
        return canUse(key, node);
    }

    /** The held item (slots[11] of the player) accepts action code. */
    public static boolean matchesCode(int code, Unit player) {
        Unit held = (Unit) player.slots[11];
        if (held == null) {
            return false;
        }
        return Engine.codeOf(held) == code;
    }

    // ---- per-kind steps ----

    /** The checkbox label of a row: frame icons chosen by its four states. */
    public static void styleLabel(Unit label, boolean checked, boolean disabled, boolean highlighted, boolean marked) {
        drawIconSet(label, checked, disabled, highlighted, marked);
    }

    /** Same icon set as styleLabel, for a marker's child. */
    public static void setStates(Unit node, boolean selected, boolean disabled, boolean highlighted, boolean marked) {
        drawIconSet(node, selected, disabled, highlighted, marked);
    }

    /** A kind-84 button group entry: setCheckMark stores the flag and redraws its row. */
    public static void setItemEnabled(int index, boolean enabled, Unit group) {
        setCheckMark(index, enabled, group);
    }

    /**
     * Shows icon frame icon on row index of a panel: the row's icon node takes that tile.
     */
    public static void setItemIcon(int index, int icon, Unit panel) {
        Unit row = Board.getNodeAt(Engine.toOffset(index), (Unit) panel.slots[2]);
        Unit iconNode = Board.getNodeAt(0, row);
        Dispatcher.selectTile(icon, iconNode);
        if (Engine.isActive(iconNode)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    /** Puts icon on a row and gives the row's label the flag as its frame. */
    public static void setFlagAt(Unit row, int flag, Unit icon) {
        Engine.setParent(icon, Board.getNodeAt(0, row));
        Unit label = Board.getNodeAt(6, row);
        if (label.shortSlots[0] != flag) {
            label.shortSlots[0] = (short) flag;
            if (Engine.isActive(label)) {
                Engine.getGameRoot().shortSlots[1] = 1;
            }
        }
    }

    /** The effect of change 10 on the board in slots[11]; the result is not needed there. */
    public static void renderItem(int index, boolean flag, Unit board) {
        checkToneState(index, flag, board);
    }

    /** A cursor goes back to its first mode with nothing selected. */
    public static void resetLength(Unit cursor) {
        resetMode(cursor);
    }

    /** Initialises a freshly built item the way initializeNode does for its kind. */
    public static void prepareNode(Unit item) {
        initializeNode(item);
    }

    /** Part 5 of a kind-78 screen is built without its parts; they are set up here. */
    public static void prepareUnit(Unit part) {
        initializeNode(part);
    }

    /** Shows the parts of a panel that belong to its mode once slot 19 has been rebuilt. */
    public static void relayout(Unit panel) {
        Engine.applyPanelMode(panel);
    }

    /** Takes a unit out of the update queue of the game root. */
    public static void removeFromList(Unit unit) {
        unregister(unit);
    }

    /**
     * Sets up a root unit (kinds 47 and 231) before its children are built: the update queue
     * (kind 144, a Vector in slots[0]) goes into slots[6], and the repaint flag (shortSlots[1]) is
     * raised so the first frame is drawn.
     */
    public static void setupAll(Unit root) {
        Unit registry = new Unit(144);
        root.slots[6] = registry;
        root.intSlots[1] = 0;
        root.shortSlots[1] = 1;
    }

    /** Frees what a screen still holds once its own parts are gone. */
    public static void releaseResources(Unit node) {
        unregister(node);
        if ((Unit) node.slots[10] != null) {
            Board.releaseState((Unit) node.slots[10]);
            node.slots[10] = null;
        }
        if ((Unit) node.slots[6] != null) {
            Engine.freeTree((Unit) node.slots[6]);
            node.slots[6] = null;
        }
        if ((Unit) node.slots[2] != null) {
            Dispatcher.insertChild(null, (Unit) node.slots[2]);
            node.slots[2] = null;
        }
    }

    /** Screens with item lists (31, 33, 43, 164) drop both lists, then the common resources. */
    public static void refreshLists(Unit node) {
        if ((Unit) node.slots[11] != null) {
            Board.releaseState((Unit) node.slots[11]);
            node.slots[11] = null;
        }
        if ((Unit) node.slots[12] != null) {
            Board.releaseState((Unit) node.slots[12]);
            node.slots[12] = null;
        }
        releaseResources(node);
    }

    /**
     * Puts media on a sound channel, or clears the channel when media is null. Wrapper nodes (kind
     * 93) are followed to the node that holds the media, as startPlayback does.
     */
    public static void reparentNode(Unit media, Unit channel) {
        while (channel.stateFlag == 93) {
            channel = (Unit) channel.slots[0];
        }
        // Same lock pairing as setLooping, so the player thread never sees a half-made change.
        Dispatcher.acquireLock();
        channel.slots[0] = media;
        Engine.decrementCounter();
    }

    /** Resets a node to its first frame: counters at 0 and the node rewound. */
    public static void resetNode(Unit node) {
        node.cursor = 0;
        node.result = 0;
        if (node.intSlots.length > 0) {
            node.intSlots[0] = 0;
        }
        if (Engine.isActive(node)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    /** Re-applies the panel's mode to its display parts (kinds 92 and 202). */
    public static void resetPanel(Unit node) {
        Unit panel = (Unit) node.slots[2];
        if (panel == null) {
            return;
        }
        setVisibleRecursive(true, panel);
        Engine.traverseTree(panel);
    }

    /** Shows the slot row of the node in slots[13] at its current slot (kind 92). */
    public static void refreshSlot(Unit node) {
        Unit rows = (Unit) node.slots[13];
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.intSlots[1]; i++) {
            setVisibleRecursive(i == node.intSlots[5], getChild(i, rows));
        }
    }

    /** Refreshes the profile panel: its sprite is chosen again from kind and status. */
    public static void refreshPanel(Unit profile) {
        Unit target = resolveTarget(Engine.getGameRoot());
        Engine.freeTree((Unit) target.slots[0]);
        Unit sprite = Dispatcher.getSprite(Board.selectedValue(Dispatcher.getKindCode(profile), getStatusCode(profile)));
        target.slots[0] = sprite;
        Engine.getGameRoot().shortSlots[1] = 1;
    }

    /** The unit that shows the profile sprite: the header unit under root.slots[9]. */
    public static Unit resolveTarget(Unit root) {
        return (Unit) ((Unit) root.slots[9]).slots[8];
    }

    /** Stores a size mode in the profile and refreshes its panel. */
    public static void setSize(int size, Unit profile) {
        if (profile.intSlots[0] != size) {
            profile.intSlots[0] = size;
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    /** Switches the sound unit to track mode, the same way applySelection picks a track. */
    public static void setMode(int mode, Unit sound) {
        applySelection(mode, sound);
    }

    /** Clears the layer: every child it holds is detached. */
    public static void unloadLayer(Unit layer) {
        Unit child;
        while ((child = (Unit) layer.slots[3]) != null) {
            Dispatcher.insertChild(null, child);
            if ((Unit) layer.slots[3] == child) {
                // insertChild did not unlink it, so it is taken off the list here.
                Engine.unlinkNode(child, layer);
            }
        }
        if (Engine.isActive(layer)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    /** Kind 179: shows the row of its current slot and hides the others. */
    public static void refresh(Unit unit) {
        Unit[] rows = (Unit[]) unit.slots[16];
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                setVisibleRecursive(i == unit.intSlots[2], rows[i]);
            }
        }
    }

    /** Screens update their item list in slots[11] and then themselves. */
    public static void update(Unit unit) {
        if ((Unit) unit.slots[11] != null) {
            Engine.update((Unit) unit.slots[11]);
        }
        Engine.update(unit);
    }

    /** Gives bound the size of source. */
    public static void updateBounds(Unit source, Unit bound) {
        if (bound == null) {
            return;
        }
        Engine.setSize(Engine.getX(source), source.result, bound);
    }

    /** Moves the option's marker to the entry in intSlots[4]. */
    public static void updateSelection(Unit unit) {
        Unit option = (Unit) unit.slots[2];
        Unit list = (Unit) unit.slots[1];
        Unit entry = getChild(option.intSlots[4], list);
        Unit marker = (Unit) unit.slots[3];
        Engine.setPosition(marker.cursor, Engine.getY(entry), marker);
    }

    /** Row bounds of a slot: the slot's frame goes back to the grid origin. */
    public static void resetCellBounds(int slot, Unit board) {
        Unit cell = ((Unit[]) board.slots[16])[slot];
        Engine.setPosition(board.count, board.priority, cell);
    }

    /** The state unit moves to the translated text of the node's current entry. */
    public static void translate(Unit node) {
        ByteText text = new ByteText(loadEntry(44));
        Board.showDefaultText(text, 6, (Unit) node.slots[0]);
        Dispatcher.relinkPair(11, 93, 12, 94, node);
    }

    /** Saves every record store held in the data unit's table (kind 86 entries). */
    public static void saveGame(Unit root) {
        Unit[] table = (Unit[]) ((Unit) root.slots[9]).slots[3];
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i].stateFlag == 86) {
                Engine.openOrSaveStore(1, table[i]);
            }
        }
    }

    /** Merges source into target: target takes the source's value and the source is emptied. */
    public static void merge(Unit source, Unit target, Unit board) {
        target.intSlots[0] = target.intSlots[0] + source.intSlots[0];
        source.intSlots[0] = 0;
        source.intSlots[5] = 0;
        Board.enqueue(board);
    }

    /**
     * The focus chain in dst.slots[4] changed from the chain at oldHead to the one at newHead; delta
     * is the new length minus the old. The old chain loses focus and the new one gains it.
     */
    public static void transfer(Unit oldHead, Unit newHead, int delta) {
        if (oldHead == newHead) {
            return;
        }
        for (Unit p = oldHead; p != null; p = Board.getTarget(p)) {
            Board.setActive(false, p);
        }
        for (Unit p = newHead; p != null; p = Board.getTarget(p)) {
            Board.setActive(true, p);
        }
        if (delta != 0) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }
}
