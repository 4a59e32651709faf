/**
 * Holds parallel sprite arrays: init stores data, flags and offsets, sets count to data's length,
 * allocates temp and scratch of that length, and resets slot and phase to -1.
 */
final class SpriteData {
    public int count;
    public byte[] data;
    public byte[] flags;
    public int[] offsets;
    public int[] temp;
    public int[] scratch;
    public byte slot;
    public byte phase;


    SpriteData(Helper owner) {
    }


    final void init(byte[] data, byte[] flags, int[] offsets) {
        this.count = data.length;
        this.data = data;
        this.flags = flags;
        this.offsets = offsets;
        this.temp = new int[this.count];
        this.scratch = new int[this.count];
        this.slot = -1;
        this.phase = -1;
    }
}
