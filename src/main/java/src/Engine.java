import java.util.Vector;
import javax.microedition.lcdui.Image;

// Static helpers that test whether a node tree is satisfiable, route key events to nodes,
// set up child nodes and copy state between nodes.
public final class Engine {
    public static clue primaryClue;
    public static Assets assets;
    public static Image image;
    public static clue secondaryClue;
    public static int[] primaryValues;
    public static int[] secondaryValues;

    // ---- satisfiability check ----

    // A node succeeds when its required preconditions all hold; some
    // stateFlags chain to a single child, others to several.

    public static boolean isSatisfiable(Node node) {
        Node cur = node;
        // Flags that chain to exactly one child reassign cur and continue instead of recursing, so
        // long single-child chains do not deepen the call stack.
        while (true) {
            switch (cur.stateFlag) {
                case 8:
                case 71:
                    // The && chain short-circuits left to right. Slots 18, 17 and 19 are recursed
                    // into without a null check, so they must hold nodes whenever isReady passes.
                    return NodeEvents.isReady(cur) && isSatisfiable((Node) cur.slots[18]) && isSatisfiable(
                            (Node) cur.slots[17]) && isSatisfiable((Node) cur.slots[19]);
                case 1:
                case 30:
                    cur = (Node) cur.slots[1];
                    continue;
                case 31:
                    return isSatisfiable((Node) cur.slots[14]) && NodeRules.isFullyReady(cur);
                case 33:
                case 43:
                case 61:
                case 164:
                    return NodeRules.isFullyReady(cur);
                case 45:
                case 179:
                    return NodeEvents.isReady(cur);
                case 72:
                    // The null test on slots[5] comes first so the recursion never receives null.
                    // Slots 11 and 10 have no such guard and must be set.
                    return cur.slots[5] != null && isSatisfiable((Node) cur.slots[5]) && isSatisfiable(
                            (Node) cur.slots[11]) && isSatisfiable((Node) cur.slots[10]);
                case 74:
                case 84:
                    cur = (Node) cur.slots[1];
                    continue;
                case 88:
                case 99:
                case 133:
                case 223:
                    return cur.slots[5] != null && isSatisfiable((Node) cur.slots[5]);
                case 104:
                    return NodeRules.isFullyReady(cur) && isSatisfiable((Node) cur.slots[14]) && isSatisfiable(
                            (Node) cur.slots[15]);
                case 105:
                case 193:
                    return cur.slots[2] != null;
                case 123:
                    return isSatisfiable((Node) cur.slots[1]) && isSatisfiable((Node) cur.slots[4]) && isSatisfiable(
                            (Node) cur.slots[5]);
                case 124:
                    return NodeRules.isFullyReady(cur) && isSatisfiable((Node) cur.slots[14]) && isSatisfiable(
                            (Node) cur.slots[15]) && isSatisfiable((Node) cur.slots[18]) && isSatisfiable(
                            (Node) cur.slots[16]) && isSatisfiable((Node) cur.slots[17]);
                case 141:
                    return isSatisfiable((Node) cur.slots[15]) && cur.slots[5] != null && isSatisfiable(
                            (Node) cur.slots[5]);
                case 143:
                case 146:
                    cur = (Node) cur.slots[1];
                    continue;
                case 162:
                    // Only the low 8 bits of active are compared. For example, 262 casts to byte 6
                    // and passes.
                    return (byte) cur.active == 6;
                case 165:
                    cur = (Node) cur.slots[0];
                    continue;
                case 178:
                    return cur.slots[4] != null && isSatisfiable((Node) cur.slots[4]);
                case 180:
                    return cur.slots[0] != null && isSatisfiable((Node) cur.slots[0]);
                case 185:
                    // Before looking at its own child, this flag also requires the node at game
                    // root slots[9], then slots[12], then slots[0] to be satisfiable.
                    return isSatisfiable((Node) ((Node) ((Node) getGameRoot().slots[9]).slots[12]).slots[0]) && cur.slots[5] != null && isSatisfiable(
                            (Node) cur.slots[5]);
                case 186:
                    cur = (Node) cur.slots[1];
                    continue;
                case 189:
                    return isSatisfiable((Node) cur.slots[15]) && cur.slots[5] != null && isSatisfiable(
                            (Node) cur.slots[5]);
                case 196:
                    return isSatisfiable((Node) cur.slots[10]) && cur.slots[5] != null && isSatisfiable(
                            (Node) cur.slots[5]);
                case 201:
                    return isSatisfiable((Node) cur.slots[1]) && isSatisfiable((Node) cur.slots[4]) && isSatisfiable(
                            (Node) cur.slots[5]);
                case 202:
                    cur = (Node) cur.slots[1];
                    continue;
                case 205:
                    return cur.slots[0] != null && isSatisfiable((Node) cur.slots[0]);
                case 228:
                    cur = (Node) cur.slots[1];
                    continue;
                case 230:
                    return isSatisfiable((Node) cur.slots[1]) && isSatisfiable((Node) cur.slots[3]);
            }
            // Any flag not listed falls through to here: it succeeds only when slots[5] holds a
            // node and that node is itself satisfiable.
            Node next = (Node) cur.slots[5];
            return next != null && isSatisfiable(next);
        }
    }

    // ---- event dispatch ----

    public static boolean tryAction(int key, Node unit) {
        switch (unit.stateFlag) {
            case 4: {
                boolean selfIsOpt = NodeRules.getKind((Node) unit.slots[0]) == 2;
                // A unit whose first slot has kind 2, or whose first slot is active, never handles
                // keys here.
                if (selfIsOpt || ((Node) unit.slots[0]).active != 0) {
                    return false;
                }
                switch (key) {
                    case 3:
                    case 4: {
                        NodeRules.finishRender((Node) unit.slots[2]);
                        Node opt = (Node) unit.slots[2];
                        // key 3 moves the selection back, key 4 moves it forward
                        switch (key == 4 ? 0 : 1) {
                            case 1:
                                opt.intSlots[4]--;
                                // The selection index is clamped into the range 0 to
                                // intSlots[1]-1. With 5 options, moving forward from 4 stays at 4,
                                // and moving back from 0 stays at 0.
                                if (opt.intSlots[4] < 0) {
                                    opt.intSlots[4] = 0;
                                }
                                break;
                            default:
                                opt.intSlots[4]++;
                                if (opt.intSlots[4] >= opt.intSlots[1]) {
                                    opt.intSlots[4] = opt.intSlots[1] - 1;
                                }
                                break;
                        }
                        NodeQueries.updateSelection(unit);
                        return true;
                    }
                }
                return false;
            }
            case 31:
            case 33:
            case 43:
            case 61:
            case 104:
            case 164:
                return NodeEvents.isAccessible(key, unit);

            case 72: {
                return ((Node) unit.slots[10]).active != 0 && tryAction(key, (Node) unit.slots[10]);
            }
            case 78: {
                // When slots[5] reports 0, keys 3 and 4 first apply action 0 to slots[2]. The key
                // is then always forwarded to slots[5].
                if (((Node) unit.slots[5]).intSlots[0] == 0) {
                    switch (key) {
                        case 3:
                        case 4:
                            NodeRules.applyAction(0, (Node) unit.slots[2]);
                            break;
                    }
                }
                return tryAction(key, (Node) unit.slots[5]);
            }
            case 84: {
                if (unit.active != 0) {
                    switch (key) {
                        case 18:
                        case 19:
                        case 20:
                            // Keys 18 to 20 map to indexes 0 to 2. The key counts as handled even
                            // when the mask entry is set and nothing is dispatched.
                            int idx = key - 18;
                            if (!((boolean[]) unit.slots[3])[idx]) {
                                Node parent = (Node) unit.slots[0];
                                NodeEvents.dispatchEvent(NodeQueries.readFlagShort(NodeQueries.lookupChild(idx, unit)), parent);
                            }
                            return true;
                    }
                }
                return false;
            }
            case 88:
            case 99:
            case 133:
                return false;
            case 124: {
                boolean sub = false;
                // Children are tried only while slots[19] reports state 3, in the order slots[10],
                // slots[19], slots[11]. The first one that handles the key wins, and only after
                // that does the node's own accessibility check run.
                if (((Node) unit.slots[19]).intSlots[1] == 3) {
                    sub = (((Node) unit.slots[10]).active != 0 && tryAction(
                            key, (Node) unit.slots[10]));
                    if (!sub) {
                        sub = tryAction(key, (Node) unit.slots[19]);
                    }
                    if (!sub) {
                        sub = tryAction(key, (Node) unit.slots[11]);
                    }
                }
                if (sub || NodeEvents.isAccessible(key, unit)) {
                    return true;
                }
                return false;
            }
            case 141:
                return tryAction(key, (Node) unit.slots[15]);
            case 146:
                if (readFlag(unit)) {
                    int slotIdx = -1;
                    // Keys 1 to 4 pick neighbour slots 1, 5, 7 and 3. Any other key leaves slotIdx
                    // at -1 and is ignored.
                    switch (key) {
                        case 1:
                            slotIdx = 1;
                            break;
                        case 2:
                            slotIdx = 5;
                            break;
                        case 3:
                            slotIdx = 7;
                            break;
                        case 4:
                            slotIdx = 3;
                            break;
                    }
                    if (slotIdx != -1) {
                        Node neighbor = (Node) NodeEvents.readSlot(
                                slotIdx, (Node) ((Node) unit.slots[1]).slots[0]);
                        // A neighbour is dispatched to only when its shortSlots[1] is nonzero.
                        if (neighbor.shortSlots[1] != 0) {
                            Node parent = (Node) unit.slots[0];
                            return NodeEvents.dispatchEvent(NodeQueries.readFlagShort(neighbor), parent);
                        }
                    }
                }
                return false;
            case 189:
                return tryAction(key, (Node) unit.slots[15]);
            case 196: {
                return ((Node) unit.slots[10]).active != 0 && tryAction(key, (Node) unit.slots[10]);
            }
            case 230: {
                boolean handled = false;
                if (unit.active != 0) {
                    switch (key) {
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                            handled = NodeEvents.handleEvent(
                                    (Node) unit.slots[2], -121, key, (Node) unit.slots[4]);
                            break;
                    }
                }
                return handled;
            }
            default:
                return false;
        }
    }

    // ---- routing helpers ----

    public static int findIndex(TextData lc, Node unit) {
        // The run is measured over the string length of lc.bytes.
        return NodeQueries.measureRun(lc, NodeQueries.stringLength(lc.bytes), unit);
    }

    // ---- initNode ----

    public static void initNode(Node parent, Node fx, Node unit) {
        if (unit.stateFlag == 112) {
            // The parent must be stored in slots[10] before slots[3] is built, because that
            // construction reads the parent's slots[1].
            unit.slots[10] = parent;
            unit.slots[3] = new Node((int[]) ((Node) unit.slots[10]).slots[1], 176);

            boolean[] mask = new boolean[6];
            int i = 0;
            while (i < 6) {
                mask[i] = true;
                i++;
            }
            unit.slots[1] = mask;

            boolean[] filled = new boolean[9];
            i = 0;
            while (i < 9) {
                filled[i] = true;
                i++;
            }
            unit.slots[2] = filled;

            boolean[] present = new boolean[12];
            i = 0;
            while (i < 12) {
                present[i] = true;
                i++;
            }
            unit.slots[0] = present;

            // The list always begins with entry 7. Each op of the parent is appended unless it
            // resolves to 6, in the parent's order.
            unit.slots[4] = new Node(144);
            ((Vector) ((Node) unit.slots[4]).slots[0]).addElement(
                    new Node(7, 150));

            Vector ops = (Vector) ((Node) unit.slots[10]).slots[3];
            i = 0;
            while (i < ops.size()) {
                if (resolveSlot((Node) ops.elementAt(i)) != 6) {
                    ((Vector) ((Node) unit.slots[4]).slots[0]).addElement(
                            new Node(resolveSlot((Node) ops.elementAt(i)), 150));
                }
                i++;
            }

            unit.slots[5] = new Node(48);
            unit.slots[9] = new Node(37);
            storeChild(2, (Node) unit.slots[3], (Node) unit.slots[9]);
            storeChild(0, (Node) unit.slots[5], (Node) unit.slots[9]);

            unit.slots[11] = fx;
            // When no fx is given, child 1 of slots[9] comes from the game root at slots[9], then
            // slots[15], then slots[0].
            if ((Node) unit.slots[11] != null) {
                storeChild(1, (Node) unit.slots[11], (Node) unit.slots[9]);
            } else {
                storeChild(1, (Node) ((Node) ((Node) getGameRoot().slots[9]).slots[15]).slots[0], (Node) unit.slots[9]);
            }

            unit.slots[7] = new Node[2];
            i = 0;
            while (i < ((Node[]) unit.slots[7]).length) {
                ((Node[]) unit.slots[7])[i] = null;
                i++;
            }
            ((Node[]) unit.slots[7])[0] = (Node) unit.slots[9];

            unit.slots[6] = new Node(229);
            ((Node[]) unit.slots[7])[1] = (Node) unit.slots[6];

            unit.slots[8] = new Node(206);
            unit.active = -1;
            unit.cursor = -1;
            unit.result = -1;
        } else {
            // Other flags use a different layout: slots[1] holds the parent and slots[0] holds fx.
            unit.slots[1] = parent;
            unit.slots[0] = fx;
        }
    }

    public static void appendValue(int val, Node unit) {
        ((int[]) unit.slots[0])[++unit.intSlots[0]] = val;
    }

    // ---- findBestLine ----

    public static boolean findBestLine(int direction, boolean move, Node unit) {
        int step = 1;
        int idxStart = 0;
        int idxEnd = 0;
        int bestDistance = ((Node) unit.slots[5]).intSlots[0];
        // Directions 0 and 1 scan along rows whose width is intSlots[0], and there are intSlots[3]
        // of them. Directions 2 and 3 scan columns of height intSlots[3]. Directions 0 and 2 step
        // backward from the far end.
        switch (direction) {
            case 0:
                step = -1;
                idxEnd = 0;
                idxStart = ((Node) unit.slots[5]).intSlots[0] - 1;
                break;
            case 1:
                idxStart = 0;
                idxEnd = ((Node) unit.slots[5]).intSlots[0] - 1;
                break;
            case 2:
                step = -1;
                idxEnd = 0;
                idxStart = ((Node) unit.slots[5]).intSlots[3] - 1;
                bestDistance = ((Node) unit.slots[5]).intSlots[3];
                break;
            case 3:
                idxStart = 0;
                idxEnd = ((Node) unit.slots[5]).intSlots[3] - 1;
                bestDistance = ((Node) unit.slots[5]).intSlots[3];
                break;
        }

        int bestTile = -1;
        int lines = (direction == 1 || direction == 0)
                ? ((Node) unit.slots[5]).intSlots[3]
                : ((Node) unit.slots[5]).intSlots[0];
        int line = 0;
        while (line < lines) {
            boolean started = false;
            int searchStart = -1;
            int span = (direction == 1 || direction == 0)
                    ? ((Node) unit.slots[5]).intSlots[0]
                    : ((Node) unit.slots[5]).intSlots[3];
            int tile = -1;
            int v = idxStart;
            do {
                int t = (direction == 1 || direction == 0)
                        ? NodeQueries.lookupIndex(line, v, (Node) unit.slots[5])
                        : NodeQueries.lookupIndex(v, line, (Node) unit.slots[5]);
                if (!started) {
                    // Scanning ignores every cell until the first occurrence of the target value
                    // intSlots[2]. A line without the target never yields a tile.
                    started = t == unit.intSlots[2];
                } else {
                    // Each later occurrence of the target restarts the search, so the candidate
                    // kept is the one nearest the most recent occurrence seen in scan order.
                    if (t == unit.intSlots[2]) {
                        searchStart = v;
                        span = (direction == 1 || direction == 0)
                                ? ((Node) unit.slots[5]).intSlots[0]
                                : ((Node) unit.slots[5]).intSlots[3];
                        tile = -1;
                    } else if (t != unit.intSlots[2] && t != -1 && t != 8 && t != 9 && t != 10 && t != 11) {
                        int d = v - searchStart;
                        if (d < 0) {
                            d = -d;
                        }
                        if (d < span) {
                            tile = t;
                            d = v - searchStart;
                            if (d < 0) {
                                d = -d;
                            }
                            span = d;
                        }
                    }
                }
                v = v + step;
            } while (direction == 0 || direction == 2 ? v > idxEnd : v < idxEnd);
            // Ties keep the earlier line because the comparison is strict. bestDistance starts at
            // the line length, so a line only wins if its nearest tile is closer than that.
            if (span < bestDistance) {
                bestDistance = span;
                bestTile = tile;
            }
            line++;
        }

        // The result is true whenever a tile was found, even when move is false and nothing is
        // rerouted.
        boolean resolved = bestTile != -1;
        if (resolved && move) {
            rerouteEdges(bestTile, unit);
        }
        return resolved;
    }

    // ---- actor list helpers ----

    private static void applyToChildren(Node payload, Node unit) {
        Node cursor = (Node) unit.slots[3];
        while (cursor != null) {
            if (readFlag(cursor)) {
                paint(payload, cursor);
            }
            cursor = (Node) cursor.slots[0];
        }
    }

    public static void applyEffect(int op, boolean apply, Node payload, Node unit) {
        switch (unit.stateFlag) {
            case 1:
            case 4:
            case 8:
            case 29:
            case 30:
            case 36:
            case 45:
            case 57:
            case 71:
            case 74:
            case 76:
            case 78:
            case 84:
            case 96:
            case 103:
            case 105:
            case 117:
            case 123:
            case 139:
            case 143:
            case 146:
            case 179:
            case 186:
            case 193:
            case 201:
            case 202:
            case 217:
            case 226:
            case 228:
            case 230:
                // These flags take no part in effects, and every op is ignored for them.
                return;
            case 21:
                if (op == 7) {
                    if (apply) {
                        // The single-pass loop writes the base value, plus the offset in [4] when
                        // the payload is active, then selects that tile.
                        int[] buf = (int[]) unit.slots[4];
                        int i = 0;
                        while (i <= 0) {
                            buf[0] = ((int[]) payload.slots[1])[0];
                            if ((byte) payload.active != 0) {
                                buf[0] = buf[0] + ((int[]) payload.slots[1])[4];
                            }
                            i++;
                        }
                        NodeRules.selectTile(buf[0], unit);
                    } else {
                        // Undo writes the unit's intSlots[0] into the payload's offset [4].
                        int[] saved = new int[1];
                        saved[0] = unit.intSlots[0];
                        int i = 0;
                        while (i <= 0) {
                            ((int[]) payload.slots[1])[4] = saved[0];
                            i++;
                        }
                    }
                } else {
                    NodeRules.syncState(op, apply, payload, unit);
                }
                return;
            case 83:
                switch (op) {
                    case 8:
                        if (apply) {
                            int[] rgb = (int[]) payload.slots[1];
                            short[] out = new short[3];
                            if ((byte) payload.active != 0) {
                                // Base plus offset is kept to 0 through 255 by the byte cast and
                                // mask. For example, 200 + 100 = 300 becomes 44.
                                out[0] = (short) ((byte) (rgb[0] + rgb[4]) & 0xFF);
                                out[1] = (short) ((byte) (rgb[1] + rgb[5]) & 0xFF);
                                out[2] = (short) ((byte) (rgb[2] + rgb[6]) & 0xFF);
                            } else {
                                out[0] = (short) ((byte) rgb[0] & 0xFF);
                                out[1] = (short) ((byte) rgb[1] & 0xFF);
                                out[2] = (short) ((byte) rgb[2] & 0xFF);
                            }
                            NodeRules.writeTriple(out, unit);
                        } else {
                            // Undo copies the unit's stored triple back into offsets 4 to 6 of the
                            // payload, leaving the base values in 0 to 2 untouched.
                            short[] child = (short[]) unit.slots[2];
                            int[] rgb = (int[]) payload.slots[1];
                            rgb[4] = child[0];
                            rgb[5] = child[1];
                            rgb[6] = child[2];
                        }
                        break;
                    default:
                        NodeRules.syncState(op, apply, payload, unit);
                        break;
                }
                return;
            case 89:
            case 192:
            case 212:
                NodeRules.syncState(op, apply, payload, unit);
                return;
            default:
                if (apply) {
                    switch (op) {
                        case 14:
                            short[] rect = NodeRules.buildRect(payload);
                            short px = rect[0];
                            short py = rect[1];
                            short w = rect[2];
                            short h = rect[3];
                            // The old position is read before setBounds2 runs, so the advance uses
                            // the change from it. For example, going from (10,20) to (15,18)
                            // advances by (5,-2).
                            short ox = unit.cursor;
                            short oy = unit.mask;
                            setBounds2(px, py, w, h, unit);
                            NodeEvents.advance((short) (px - ox), (short) (py - oy), unit);
                            return;
                    }
                } else {
                    switch (op) {
                        case 14:
                            // Undo copies the unit's stored bounds back onto the payload.
                            setBounds(unit.cursor, unit.mask, unit.count, unit.result, payload);
                            return;
                    }
                }
                NodeRules.syncState(op, apply, payload, unit);
                return;
        }
    }

    public static void refreshDisplay(Node unit) {
        // The mode is set first, then action 5 is applied to the same child, and only then is
        // position 4 restored.
        NodeEvents.setMode(1, (Node) unit.slots[2]);
        NodeRules.applyAction(5, (Node) unit.slots[2]);
        restorePosition(4, unit);
    }

}
