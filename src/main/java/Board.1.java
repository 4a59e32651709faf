// Board's static helpers on Node trees (engine family), kept out of the build until the engine compiles.
public class Board {
    public static ByteText readChoice(int which) {
        Node gameBuf = Registry.getSprite(5013657);
        Node selectBuf = (Node) gameBuf.refs[0];
        ByteText text = (ByteText) readSlot(which, selectBuf);
        // The choice is read before the tree it came from is freed.
        Engine.freeTree(gameBuf);
        return text;
    }

    public static void flush(Node unit) {
        Engine.playPause(Registry.getCachedTable());
        Engine.playPause((Node) unit.refs[0]);
        Tools.reparentNode((Node) null, (Node) unit.refs[0]);
    }

    public static int readLastIndex(Node unit) {
        Node[] a16 = (Node[]) unit.refs[16];
        Node item = a16[unit.intSlots[2]];
        return item.intSlots[1] - 1;
    }

    private static void refreshState(Node unit) {
        // Slot 4 is set only while the node is deactivated, then cleared again.
        Registry.setFlagSlot4(true, (Node) unit.refs[15]);
        Registry.setActive(false, (Node) unit.refs[15]);
        Registry.setFlagSlot4(false, (Node) unit.refs[15]);
    }

    public static boolean sameKey(ByteText k1, ByteText k2) {
        int len1 = Tools.stringLength(k2.bytes);
        int len2 = Tools.stringLength(k1.bytes);
        // Lengths come from stringLength, so bytes past that length are never compared.
        if (len2 != len1) {
            return false;
        }
        byte[] b1 = k1.bytes;
        for (int i = 0; i < len1; i++) {
            if (k2.bytes[i] != b1[i]) return false;
        }
        return true;
    }

    public static void setEntry(Node unit, int index, int le) {
        int[] i10 = (int[]) unit.refs[0];
        // Each entry is three ints wide and this writes the second one. Example: index 2 writes
        // element 7.
        i10[(index * 3) + 1] = le;
    }

    public static short[] readShorts(int count, Node unit) {
        short[] r = new short[count];
        for (int i = 0; i < count; i++) {
            r[i] = Engine.readVarint(unit);
        }
        return r;
    }

    public static Node findRoot(Node unit) {
        // refs[10] is followed until a node with stateFlag 137 is reached.
        while (unit.stateFlag != 137) {
            unit = (Node) unit.refs[10];
        }
        Node rootInfo = (Node) unit.refs[0];
        return rootInfo;
    }

    public static short readShort(Node unit) {
        Node db = (Node) unit.refs[3];
        Node target = Registry.getActiveItem(unit);
        int v = Engine.setValue(target, db);
        return (short) v;
    }

    public static void applyFlag(boolean show, Node unit) {
        Tools.setVisibleRecursive(show, (Node) unit.refs[17]);
        // Ancestors are notified and the subtree traversed only when it is being shown.
        if (show) {
            Registry.notifyAncestor((Node) unit.refs[17]);
            Engine.traverseTree((Node) unit.refs[17]);
        }
    }

    public static short readWidth(Node unit) {
        short w = 0;
        if (unit.shortSlots[1] != 0) {
            Node item = (Node) unit.refs[7];
            w = item.result;
        } else {
            Node itemDb = (Node) unit.refs[7];
            w = Engine.getX(itemDb);
        }
        return w;
    }

    public static void relink(Node unit, Node parentDr) {
        Node parent = (Node) parentDr.refs[2];
        Node target = (Node) parentDr.refs[3];

        // Nothing moves when refs[2] and refs[3] are the same node. Otherwise the node is unlinked
        // before it is reinserted.
        if (parent == target) {
            return;
        }
        Engine.unlinkNode(unit, parentDr);
        Tools.insertAfter(unit, parentDr);
    }

    public static int findDepth(Node unit) {
        Node candidate = unit;
        int depth = 0;
        // Nodes with stateFlag 97 are skipped through refs[1] before intSlots[6] is read.
        while (candidate.stateFlag == 97) {
            candidate = (Node) candidate.refs[1];
        }
        depth = candidate.intSlots[6];
        return depth;
    }
}
