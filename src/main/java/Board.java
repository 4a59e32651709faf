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

}
