// Menu list: an optional header text above up to ten labelled choices, each
// with an id, and the current selection. Also holds static helpers that work
// on Node trees.
public class Board {
    TextString title;
    TextString[] items;
    int[] counts;
    boolean dirty;
    int itemCount;
    int selected;
    int mode;
    private int headerHeight;

    public Board() {
        this.items = new TextString[10];
        this.counts = new int[10];
    }

    public void reset() {
        this.title = (TextString) null;
        for (int i = 0; i < 10; i++) {
            this.items[i] = null;
            // An empty slot holds id -1, so after reset with no items getSelected returns -1.
            this.counts[i] = -1;
        }
        this.itemCount = 0;
        this.dirty = true;
        this.selected = 0;
    }

    public final void addItem(TextString item, int id) {
        // Items past the tenth are dropped silently.
        if (this.itemCount >= 10) return;
        this.items[this.itemCount] = item;
        this.counts[this.itemCount] = id;
        this.itemCount++;
        this.dirty = true;
    }

    public final void addText(TextString header) {
        this.title = header;
        this.dirty = true;
    }

    public final void setSelected(int val) {
        // If no item has this id, the selection is left unchanged.
        for (int i = 0; i < this.itemCount; i++) {
            if (this.counts[i] == val) {
                this.selected = i;
                return;
            }
        }
    }

    public final int getSelected() {
        return this.counts[this.selected];
    }

    // Key 1 moves the selection up, key 6 moves it down; both wrap around.
    public void setStyle(int key) {
        if (key == 1) {
            this.selected--;
            if (this.selected < 0) this.selected = this.itemCount - 1;
        }
        if (key == 6) {
            this.selected++;
            if (this.selected >= this.itemCount) this.selected = 0;
        }
    }

    public void paint(Painter g) {
        int centerX;
        RaceGame midlet = (RaceGame) GameEngine.getCurrent();
        BitmapFont smallFont = midlet.font;
        BitmapFont largeFont = midlet.smallFont;
        int screenWidth = midlet.getScreenWidth();
        int screenHeight = midlet.getScreenHeight();
        // Layout is recomputed only after the contents changed: the header and
        // the list are centred vertically together.
        if (this.dirty) {
            int infoHeight = 0;
            if (this.title != null) {
                infoHeight = largeFont.measureHeight(this.title, screenWidth - 12);
            }
            this.headerHeight = 6;
            int listHeight = smallFont.lineHeight * this.itemCount;
            // The list's top edge sits below the margin and header, plus half the leftover height.
            // Example: screen height 320, header 40, five lines of 20 leave 308-40-100 = 168, so
            // the list starts at 6+40+84 = 130. If the contents are taller than the screen, the
            // leftover is negative and the list starts higher.
            int freeHeight = (screenHeight - 12) - infoHeight - listHeight;
            this.mode = this.headerHeight + infoHeight + freeHeight / 2;
            this.dirty = false;
        }
        midlet.paintFrameBorder(g);
        if (this.title != null) {
            largeFont.alignment = 2;
            largeFont.drawWrapped(g, this.title, 6, this.headerHeight - 2, screenWidth - 12);
            largeFont.alignment = 0;
        }
        smallFont.alignment = 2;
        for (int i = this.mode, j = 0; j < this.itemCount; j++) {
            if (j == this.selected) {
                g.setColor(16711680);
                int itemWidth = smallFont.measureWidth(this.items[j]);
                // The bar is 30 pixels wider than the item and starts 15 left of it. Example:
                // screen width 320 and item width 60 give x = 115 and a bar 90 wide.
                centerX = (screenWidth / 2) - (itemWidth / 2) - 15;
                midlet.paintTitleBar(g, centerX, i - 1, itemWidth + 30);
            }
            smallFont.drawString(g, this.items[j], screenWidth / 2, i);
            i += smallFont.lineHeight;
        }
        // Both fonts are shared, so their alignment is set back to 0 after drawing.
        smallFont.alignment = 0;
    }

}
