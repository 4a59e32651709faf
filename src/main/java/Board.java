// Menu list: an optional header text above up to ten labelled choices, each
// with an id, and the current selection. Also holds static helpers that work
// on Node trees.
public class Board {
    Label current;
    Label[] slots;
    int[] counts;
    boolean dirty;
    int count;
    int count2;
    int mode;
    private int headerHeight;

    public Board() {
        this.slots = new Label[10];
        this.counts = new int[10];
    }

    public void reset() {
        this.current = (Label) null;
        for (int i = 0; i < 10; i++) {
            this.slots[i] = null;
            // An empty slot holds id -1, so after reset with no items selectedValue returns -1.
            this.counts[i] = -1;
        }
        this.count = 0;
        this.dirty = true;
        this.count2 = 0;
    }

    public final void addItem(Label item, int id) {
        // Items past the tenth are dropped silently.
        if (this.count >= 10) return;
        this.slots[this.count] = item;
        this.counts[this.count] = id;
        this.count++;
        this.dirty = true;
    }

    public final void setHeader(Label header) {
        this.current = header;
        this.dirty = true;
    }

    public final void selectValue(int val) {
        // If no item has this id, the selection is left unchanged.
        for (int i = 0; i < this.count; i++) {
            if (this.counts[i] == val) {
                this.count2 = i;
                return;
            }
        }
    }

    public final int selectedValue() {
        return this.counts[this.count2];
    }

    // Key 1 moves the selection up, key 6 moves it down; both wrap around.
    public void moveSelection(int key) {
        if (key == 1) {
            this.count2--;
            if (this.count2 < 0) this.count2 = this.count - 1;
        }
        if (key == 6) {
            this.count2++;
            if (this.count2 >= this.count) this.count2 = 0;
        }
    }

    public void draw(Painter g) {
        int centerX;
        MainScreen midlet = (MainScreen) App.getCurrent();
        BitmapFont smallFont = midlet.font;
        BitmapFont largeFont = midlet.smallFont;
        int screenWidth = midlet.getScreenWidth();
        int screenHeight = midlet.getScreenHeight();
        // Layout is recomputed only after the contents changed: the header and
        // the list are centred vertically together.
        if (this.dirty) {
            int infoHeight = 0;
            if (this.current != null) {
                infoHeight = largeFont.measureHeight(this.current, screenWidth - 12);
            }
            this.headerHeight = 6;
            int listHeight = smallFont.lineHeight * this.count;
            // The list's top edge sits below the margin and header, plus half the leftover height.
            // Example: screen height 320, header 40, five lines of 20 leave 308-40-100 = 168, so
            // the list starts at 6+40+84 = 130. If the contents are taller than the screen, the
            // leftover is negative and the list starts higher.
            int freeHeight = (screenHeight - 12) - infoHeight - listHeight;
            this.mode = this.headerHeight + infoHeight + freeHeight / 2;
            this.dirty = false;
        }
        midlet.paintFrameBorder(g);
        if (this.current != null) {
            largeFont.alignment = 2;
            largeFont.drawWrapped(g, this.current, 6, this.headerHeight - 2, screenWidth - 12);
            largeFont.alignment = 0;
        }
        smallFont.alignment = 2;
        for (int i = this.mode, j = 0; j < this.count; j++) {
            if (j == this.count2) {
                g.setColor(16711680);
                int itemWidth = smallFont.measureWidth(this.slots[j]);
                // The bar is 30 pixels wider than the item and starts 15 left of it. Example:
                // screen width 320 and item width 60 give x = 115 and a bar 90 wide.
                centerX = (screenWidth / 2) - (itemWidth / 2) - 15;
                midlet.paintTitleBar(g, centerX, i - 1, itemWidth + 30);
            }
            smallFont.drawString(g, this.slots[j], screenWidth / 2, i);
            i += smallFont.lineHeight;
        }
        // Both fonts are shared, so their alignment is set back to 0 after drawing.
        smallFont.alignment = 0;
    }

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
