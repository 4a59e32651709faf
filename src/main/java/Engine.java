import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Engine {
    public static clue primaryClue;
    public static Object lock;
    public static short[] mappingTable;
    public static Dispatcher context;
    public static Graphics graphics;
    public static int interval;
    public static Image image;
    public static short state;
    public static clue secondaryClue;
    public static boolean enabled;
    public static int[] secondSequence;
    public static Unit firstUnit;
    public static Unit secondUnit;
    public static int step;
    public static int[] mainSequence;
    public static int[] buffer;
    public static boolean active = true;
    public static Unit thirdUnit;
    public static int[] lockDepths;
    public static int[] fieldBuffer;
    public static int[] scratch;
    /** Holds the queue of deferred resource loads in slot 6. */
    public static Unit boardNode;
    public static short[] shortBuffer;
    /** Size of the media cache (kind 155): the 16 players startPlayback lets one type keep. */
    public static short cacheCapacity = 16;
    public static boolean dirty;
    public static Unit currentNode;
    public static int depth;
    public static Unit currentFrame;
    /** Whether to request a garbage collection before loading a resource. */
    public static boolean forceGc;
    public static Unit rootNode;
    public static int[] codes;
    public static int[] values;

    static {
        lock = new Object();
        // Each constant table is filled into a local array and only then stored in its static
        // field, so the field goes from null straight to the finished array.
        int[] sequence = new int[114];
        sequence[0] = -128;
        sequence[1] = -127;
        sequence[2] = -126;
        sequence[3] = 170;
        sequence[4] = -124;
        sequence[5] = -127;
        sequence[6] = -126;
        sequence[7] = 170;
        sequence[8] = -125;
        sequence[9] = 10;
        sequence[10] = 0;
        sequence[11] = -124;
        sequence[12] = -127;
        sequence[13] = -126;
        sequence[14] = 171;
        sequence[15] = -125;
        sequence[16] = 10;
        sequence[17] = 0;
        sequence[18] = -124;
        sequence[19] = -127;
        sequence[20] = -126;
        sequence[21] = 172;
        sequence[22] = -125;
        sequence[23] = 10;
        sequence[24] = 0;
        sequence[25] = -125;
        sequence[26] = 10;
        sequence[27] = 2;
        sequence[28] = -124;
        sequence[29] = -127;
        sequence[30] = -126;
        sequence[31] = 173;
        sequence[32] = -125;
        sequence[33] = 10;
        sequence[34] = 0;
        sequence[35] = -125;
        sequence[36] = 10;
        sequence[37] = 2;
        sequence[38] = -124;
        sequence[39] = -127;
        sequence[40] = -126;
        sequence[41] = 174;
        sequence[42] = -125;
        sequence[43] = 10;
        sequence[44] = 0;
        sequence[45] = -125;
        sequence[46] = 10;
        sequence[47] = 2;
        sequence[48] = -124;
        sequence[49] = -127;
        sequence[50] = -126;
        sequence[51] = 175;
        sequence[52] = -125;
        sequence[53] = 10;
        sequence[54] = 0;
        sequence[55] = -125;
        sequence[56] = 10;
        sequence[57] = 2;
        sequence[58] = -124;
        sequence[59] = -127;
        sequence[60] = -126;
        sequence[61] = 176;
        sequence[62] = -125;
        sequence[63] = 10;
        sequence[64] = 0;
        sequence[65] = -125;
        sequence[66] = 10;
        sequence[67] = 1;
        sequence[68] = -125;
        sequence[69] = 10;
        sequence[70] = 2;
        sequence[71] = -124;
        sequence[72] = -127;
        sequence[73] = -126;
        sequence[74] = 177;
        sequence[75] = -125;
        sequence[76] = 0;
        sequence[77] = 3;
        sequence[78] = -125;
        sequence[79] = 10;
        sequence[80] = 0;
        sequence[81] = -125;
        sequence[82] = 10;
        sequence[83] = 1;
        sequence[84] = -125;
        sequence[85] = 10;
        sequence[86] = 2;
        sequence[87] = -124;
        sequence[88] = -127;
        sequence[89] = -126;
        sequence[90] = 178;
        sequence[91] = -125;
        sequence[92] = 0;
        sequence[93] = 3;
        sequence[94] = -125;
        sequence[95] = 13;
        sequence[96] = 0;
        sequence[97] = -125;
        sequence[98] = 13;
        sequence[99] = 1;
        sequence[100] = -125;
        sequence[101] = 13;
        sequence[102] = 2;
        sequence[103] = -125;
        sequence[104] = 10;
        sequence[105] = 0;
        sequence[106] = -125;
        sequence[107] = 10;
        sequence[108] = 1;
        sequence[109] = -125;
        sequence[110] = 10;
        sequence[111] = 2;
        sequence[112] = -124;
        sequence[113] = -123;
        mainSequence = sequence;
        // Plain starting values for the shared fields; none of them is derived from the tables
        // built around them.
        interval = 2000;
        new Object();
        step = 1;
        // One nesting counter per thread role; releaseLock decrements the entry for the calling
        // thread, and both counters start at 0.
        lockDepths = new int[2];
        enabled = true;
        state = 1;
        // Built the same way as mainSequence: a local array of 60 entries, filled in order and
        // published at the end of the block.
        int[] second = new int[60];
        second[0] = -128;
        second[1] = -127;
        second[2] = -126;
        second[3] = 150;
        second[4] = -125;
        second[5] = 0;
        second[6] = 1;
        second[7] = -124;
        second[8] = -127;
        second[9] = -126;
        second[10] = 151;
        second[11] = -125;
        second[12] = 0;
        second[13] = 0;
        second[14] = -124;
        second[15] = -127;
        second[16] = -126;
        second[17] = 152;
        second[18] = -125;
        second[19] = 0;
        second[20] = 2;
        second[21] = -124;
        second[22] = -127;
        second[23] = -126;
        second[24] = 153;
        second[25] = -125;
        second[26] = 0;
        second[27] = 1;
        second[28] = -124;
        second[29] = -127;
        second[30] = -126;
        second[31] = 154;
        second[32] = -125;
        second[33] = 0;
        second[34] = 0;
        second[35] = -124;
        second[36] = -127;
        second[37] = -126;
        second[38] = 155;
        second[39] = -125;
        second[40] = 0;
        second[41] = 3;
        second[42] = -124;
        second[43] = -127;
        second[44] = -126;
        second[45] = 156;
        second[46] = -125;
        second[47] = 0;
        second[48] = 3;
        second[49] = -125;
        second[50] = 13;
        second[51] = 0;
        second[52] = -125;
        second[53] = 13;
        second[54] = 1;
        second[55] = -125;
        second[56] = 13;
        second[57] = 2;
        second[58] = -124;
        second[59] = -123;
        secondSequence = second;
        // 0..90 derece icin 1024 ile olceklenmis sinus tablosu; hicbir alana atanmiyor
        int[] sineTable = new int[91];
        sineTable[0] = 0;
        sineTable[1] = 18;
        sineTable[2] = 36;
        sineTable[3] = 54;
        sineTable[4] = 71;
        sineTable[5] = 89;
        sineTable[6] = 107;
        sineTable[7] = 125;
        sineTable[8] = 143;
        sineTable[9] = 160;
        sineTable[10] = 178;
        sineTable[11] = 195;
        sineTable[12] = 213;
        sineTable[13] = 230;
        sineTable[14] = 248;
        sineTable[15] = 265;
        sineTable[16] = 282;
        sineTable[17] = 299;
        sineTable[18] = 316;
        sineTable[19] = 333;
        sineTable[20] = 350;
        sineTable[21] = 367;
        sineTable[22] = 384;
        sineTable[23] = 400;
        sineTable[24] = 416;
        sineTable[25] = 433;
        sineTable[26] = 449;
        sineTable[27] = 465;
        sineTable[28] = 481;
        sineTable[29] = 496;
        sineTable[30] = 512;
        sineTable[31] = 527;
        sineTable[32] = 543;
        sineTable[33] = 558;
        sineTable[34] = 573;
        sineTable[35] = 587;
        sineTable[36] = 602;
        sineTable[37] = 616;
        sineTable[38] = 630;
        sineTable[39] = 644;
        sineTable[40] = 658;
        sineTable[41] = 672;
        sineTable[42] = 685;
        sineTable[43] = 698;
        sineTable[44] = 711;
        sineTable[45] = 724;
        sineTable[46] = 737;
        sineTable[47] = 749;
        sineTable[48] = 761;
        sineTable[49] = 773;
        sineTable[50] = 784;
        sineTable[51] = 796;
        sineTable[52] = 807;
        sineTable[53] = 818;
        sineTable[54] = 828;
        sineTable[55] = 839;
        sineTable[56] = 849;
        sineTable[57] = 859;
        sineTable[58] = 868;
        sineTable[59] = 878;
        sineTable[60] = 887;
        sineTable[61] = 896;
        sineTable[62] = 904;
        sineTable[63] = 912;
        sineTable[64] = 920;
        sineTable[65] = 928;
        sineTable[66] = 935;
        sineTable[67] = 943;
        sineTable[68] = 949;
        sineTable[69] = 956;
        sineTable[70] = 962;
        sineTable[71] = 968;
        sineTable[72] = 974;
        sineTable[73] = 979;
        sineTable[74] = 984;
        sineTable[75] = 989;
        sineTable[76] = 994;
        sineTable[77] = 998;
        sineTable[78] = 1002;
        sineTable[79] = 1005;
        sineTable[80] = 1008;
        sineTable[81] = 1011;
        sineTable[82] = 1014;
        sineTable[83] = 1016;
        sineTable[84] = 1018;
        sineTable[85] = 1020;
        sineTable[86] = 1022;
        sineTable[87] = 1023;
        sineTable[88] = 1023;
        sineTable[89] = 1024;
        sineTable[90] = 1024;
        // Eight-entry scratch array, created empty here; the block gives it no contents.
        buffer = new int[8];
        // 233 entries filled one by one and then published as mappingTable; entries set to -1 and
        // entries with other values are mixed through the table.
        short[] table = new short[233];
        table[0] = -1;
        table[1] = 186;
        table[2] = -1;
        table[3] = 181;
        table[4] = 36;
        table[5] = -1;
        table[6] = -1;
        table[7] = -1;
        table[8] = 45;
        table[9] = -1;
        table[10] = -1;
        table[11] = -1;
        table[12] = 188;
        table[13] = -1;
        table[14] = 151;
        table[15] = -1;
        table[16] = -1;
        table[17] = -1;
        table[18] = -1;
        table[19] = -1;
        table[20] = 127;
        table[21] = 212;
        table[22] = -1;
        table[23] = -1;
        table[24] = -1;
        table[25] = -1;
        table[26] = -1;
        table[27] = 166;
        table[28] = -1;
        table[29] = 96;
        table[30] = 105;
        table[31] = 33;
        table[32] = -1;
        table[33] = 61;
        table[34] = 197;
        table[35] = -1;
        table[36] = 103;
        table[37] = 222;
        table[38] = 16;
        table[39] = -1;
        table[40] = -1;
        table[41] = -1;
        table[42] = 131;
        table[43] = 33;
        table[44] = -1;
        table[45] = 105;
        table[46] = 16;
        table[47] = 188;
        table[48] = 170;
        table[49] = -1;
        table[50] = -1;
        table[51] = -1;
        table[52] = 90;
        table[53] = -1;
        table[54] = -1;
        table[55] = -1;
        table[56] = -1;
        table[57] = 36;
        table[58] = 109;
        table[59] = 16;
        table[60] = -1;
        table[61] = 223;
        table[62] = -1;
        table[63] = -1;
        table[64] = -1;
        table[65] = -1;
        table[66] = -1;
        table[67] = -1;
        table[68] = -1;
        table[69] = -1;
        table[70] = -1;
        table[71] = 8;
        table[72] = 223;
        table[73] = 170;
        table[74] = 105;
        table[75] = 109;
        table[76] = 36;
        table[77] = -1;
        table[78] = 36;
        table[79] = 166;
        table[80] = -1;
        table[81] = 16;
        table[82] = 2;
        table[83] = 192;
        table[84] = 105;
        table[85] = -1;
        table[86] = -1;
        table[87] = -1;
        table[88] = 223;
        table[89] = 192;
        table[90] = -1;
        table[91] = 94;
        table[92] = 127;
        table[93] = -1;
        table[94] = -1;
        table[95] = 127;
        table[96] = 103;
        table[97] = -1;
        table[98] = -1;
        table[99] = 88;
        table[100] = -1;
        table[101] = 160;
        table[102] = -1;
        table[103] = -1;
        table[104] = 61;
        table[105] = 103;
        table[106] = -1;
        table[107] = -1;
        table[108] = -1;
        table[109] = -1;
        table[110] = -1;
        table[111] = -1;
        table[112] = -1;
        table[113] = -1;
        table[114] = -1;
        table[115] = -1;
        table[116] = 223;
        table[117] = 36;
        table[118] = 127;
        table[119] = -1;
        table[120] = 127;
        table[121] = 204;
        table[122] = -1;
        table[123] = 105;
        table[124] = 61;
        table[125] = -1;
        table[126] = -1;
        table[127] = 116;
        table[128] = -1;
        table[129] = -1;
        table[130] = -1;
        table[131] = 188;
        table[132] = -1;
        table[133] = 88;
        table[134] = -1;
        table[135] = -1;
        table[136] = -1;
        table[137] = -1;
        table[138] = -1;
        table[139] = 36;
        table[140] = -1;
        table[141] = 127;
        table[142] = 188;
        table[143] = 105;
        table[144] = -1;
        table[145] = -1;
        table[146] = 105;
        table[147] = -1;
        table[148] = 188;
        table[149] = -1;
        table[150] = -1;
        table[151] = 181;
        table[152] = -1;
        table[153] = -1;
        table[154] = -1;
        table[155] = -1;
        table[156] = 188;
        table[157] = -1;
        table[158] = -1;
        table[159] = -1;
        table[160] = 60;
        table[161] = -1;
        table[162] = -1;
        table[163] = 169;
        table[164] = 33;
        table[165] = 7;
        table[166] = -1;
        table[167] = 73;
        table[168] = -1;
        table[169] = 170;
        table[170] = -1;
        table[171] = 3;
        table[172] = 169;
        table[173] = -1;
        table[174] = -1;
        table[175] = 223;
        table[176] = 170;
        table[177] = -1;
        table[178] = -1;
        table[179] = 45;
        table[180] = -1;
        table[181] = 116;
        table[182] = -1;
        table[183] = 127;
        table[184] = -1;
        table[185] = 223;
        table[186] = 105;
        table[187] = -1;
        table[188] = 192;
        table[189] = 127;
        table[190] = -1;
        table[191] = 127;
        table[192] = 103;
        table[193] = 105;
        table[194] = -1;
        table[195] = 16;
        table[196] = 223;
        table[197] = -1;
        table[198] = -1;
        table[199] = -1;
        table[200] = -1;
        table[201] = 105;
        table[202] = 105;
        table[203] = -1;
        table[204] = -1;
        table[205] = -1;
        table[206] = -1;
        table[207] = 16;
        table[208] = 151;
        table[209] = -1;
        table[210] = -1;
        table[211] = -1;
        table[212] = 192;
        table[213] = 151;
        table[214] = -1;
        table[215] = -1;
        table[216] = -1;
        table[217] = 36;
        table[218] = -1;
        table[219] = -1;
        table[220] = -1;
        table[221] = 2;
        table[222] = -1;
        table[223] = 188;
        table[224] = -1;
        table[225] = -1;
        table[226] = 103;
        table[227] = -1;
        table[228] = 105;
        table[229] = 222;
        table[230] = 105;
        table[231] = 47;
        table[232] = 109;
        mappingTable = table;
    }

    /**
     * Reads entry index of the record table held by a fixed resource, with the resource's handle
     * kept only for the duration of the read; the record object itself is returned to the caller.
     */
    public static Record lookupRecord(int index) {
        // The unit opened here is released below. freeTree runs only if readSlot returns normally;
        // an exception from the cast or the read skips it.
        Unit unit = Dispatcher.acquireResource(5603499);
        Record record = (Record) Board.readSlot(index, (Unit) unit.slots[0]);
        freeTree(unit);
        return record;
    }

    /**
     * Slides target by the offsets computed for bringing unit into view, with flag passed straight
     * to Helper.computeSlideOffsets as its direction choice.
     */
    public static void applyPair(Unit unit, boolean flag, Unit target) {
        short[] values;
        // computeSlideOffsets gets a fresh two-slot array. Any slot it does not write reaches
        // setPosition as 0.
        Helper.computeSlideOffsets(values = new short[2], unit, flag, target);
        // Both offsets become target's new x and y through setPosition, so a redraw is flagged
        // when target is drawn.
        Engine.setPosition(values[0], values[1], target);
    }

    /**
     * Returns the mask field of the first unit in the slots[0] chain that is not a kind-93
     * wrapper.
     */
    public static short resolveValue(Unit unit) {
        // Skips the kind-93 nodes in between.
        for (; unit.stateFlag == 93; unit = (Unit) unit.slots[0]) {}
        // The value is read between acquireLock and releaseLock, so they always run as a pair
        // unless the read itself throws.
        Dispatcher.acquireLock();
        short result = unit.mask;
        releaseLock();
        return result;
    }

    /**
     * The cast applies to rank before the subtraction, so a stored rank of 255 reads as -1 and
     * gives -2, and a rank of 0 gives -1; the entry is the one at index intSlots[4] of the Unit[]
     * in slots[14].
     */
    public static int rankOf(Unit unit) {
        return (byte) ((Unit[]) unit.slots[14])[unit.intSlots[4]].rank - 1;
    }

    /**
     * acquire uses this to decide whether a cached handle can be reused: a kind-205 cache entry
     * counts as linked only while it still holds its resource in slots[0].
     */
    public static boolean hasLink(Unit unit) {
        if (unit.stateFlag == 205) {
            if (unit.slots[0] != null) {
                return true;
            }
            return false;
        }
        // Every other kind counts as linked when its active field is nonzero.
        return unit.active != 0;
    }

    /**
     * Entries in the int[] of slots[0] are three ints wide and only the first int of an entry is
     * written, so index 2 writes element 6.
     */
    public static void setEntry(Unit unit, int index, int value) {
        ((int[]) unit.slots[0])[index * 3] = value;
    }

    /**
     * Skips kind-93 wrappers along slots[0] and returns slots[1] of the first unit of another
     * kind.
     */
    public static Unit childOf(Unit unit) {
        for (; unit.stateFlag == 93; unit = (Unit) unit.slots[0]) {}
        return (Unit) unit.slots[1];
    }

    /**
     * Pixel width of an item's text (slots[6]) in a font, as Board.activeItemTextWidth reads it for
     * a label; no item has no width.
     */
    public static int itemTextWidth(Unit item, Unit font) {
        // A missing item or an item with no text in slots[6] gives 0 without calling
        // Dispatcher.measure.
        if (item == null || (ByteText) item.slots[6] == null) {
            return 0;
        }
        return Dispatcher.measure((ByteText) item.slots[6], font);
    }

    /**
     * Kind 211 units keep the value in intSlots[0], where getLevel reads it back; every other kind
     * keeps it in element 1 of the int[] in slots[0].
     */
    public static void setValue(int value, Unit unit) {
        if (unit.stateFlag == 211) {
            unit.intSlots[0] = value;
            return;
        }
        ((int[]) unit.slots[0])[1] = value;
    }

    /**
     * Kind 146 is ready only when intSlots[0] holds 2; every other kind is ready while active is
     * nonzero, which is the test applyToChildren uses before painting a child.
     */
    public static boolean isReady(Unit unit) {
        if (unit.stateFlag != 146) {
            return unit.active != 0;
        }
        if (unit.intSlots[0] == 2) {
            return true;
        }
        return false;
    }

    /**
     * The span is the width (count) of slots[10] minus the width of slots[2], cut to short: widths
     * 200 and 128 give 72, and stepToward moves amount toward that span.
     */
    private static void updateDelta(short amount, Unit unit) {
        // The result of stepToward is also cut to short before it is stored in delta.
        unit.active = (short) Dispatcher.stepToward(amount, (short) (((Unit) unit.slots[10]).count - ((Unit) unit.slots[2]).count));
    }

    public static void notifyRoot(Unit unit) {
        // Climbs until it reaches a kind-30 node.
        while (true) {
            if (unit.stateFlag == 30) {
                // The climb follows slots[4] and needs a kind-30 unit somewhere above; reaching a
                // unit with a null slots[4] before one throws. The kind-30 unit's slots[8] is what
                // gets triggered.
                Dispatcher.trigger((Unit) unit.slots[8]);
                return;
            }
            unit = (Unit) unit.slots[4];
        }
    }

    /**
     * Kind 111 and every other kind return the same byte[] from slots[0].
     */
    public static byte[] dataOf(Unit unit) {
        if (unit.stateFlag == 111) {
            return (byte[]) unit.slots[0];
        }
        return (byte[]) unit.slots[0];
    }

    /**
     * Follows kind-97 pairs through slots[1] and returns intSlots[7] of the first other unit;
     * checkEntries uses it to turn an entry into the index of its group.
     */
    public static int resolveIndex(Unit unit) {
        for (; unit.stateFlag == 97; unit = (Unit) unit.slots[1]) {}
        return unit.intSlots[7];
    }

    /**
     * Runs the setup step of a screen or part by kind: most cases first call Board.finishCall,
     * Board.resetAndMark or Dispatcher.attachBuffers, then attach their parts to the layer in
     * slots[9] through attachParts and lay out their lists. Each case reads fixed slots and
     * intSlots, so a unit must have the slot layout of its kind. Kinds not named fall to the
     * default case, which lays out a text page with a scroll bar.
     */
    public static void execute(Unit unit) {
        switch (unit.stateFlag) {
        // Scrolling list in a box: the list (child 0 of the container) is sized to the container,
        // and when it has more rows than fit, the box is cut to whole rows and a scroll bar column
        // is taken from the right edge.
        case 3:
        case 171: {
            Board.finishCall(unit);
            Dispatcher.updateLayout((Unit) unit.slots[13]);
            Unit model = (Unit) unit.slots[6];
            Unit selection = (Unit) Board.readSlot(5, model);
            assignText((ByteText) Board.readSlot(unit.intSlots[10], model), selection);
            ByteText payload = (ByteText) Board.readSlot(unit.intSlots[7], model);

            Unit container = (Unit) unit.slots[13];
            Unit viewport = Board.getNodeAt(0, container);
            Unit scrollBar = Board.getNodeAt(1, container);
            Unit upArrow = Board.getNodeAt(0, scrollBar);
            Unit downArrow = Board.getNodeAt(1, scrollBar);

            short width = container.count;
            short height = container.result;
            short barWidth = upArrow.count;
            short arrowHeight = upArrow.result;

            int containerWidth = width;
            int containerHeight = height;

            // Slots 5, 6 and 7 of the container hold the down arrow, the up arrow and the
            // viewport; updateScrollArrows reads the arrows from slots 5 and 6 and the sliding
            // part from slot 7.
            container.slots[5] = downArrow;
            container.slots[6] = upArrow;
            container.slots[7] = viewport;

            // The first child of the container is the list that moves inside the viewport, so it
            // is re-parented into the viewport before it is sized.
            Unit child = ((Unit[]) container.slots[4])[0];
            Dispatcher.insertChild(viewport, child);

            setSize((short) containerWidth, (short) containerHeight, child);
            assignText(payload, child);

            short itemHeight = Helper.getStatusCode(child);
            // Integer division gives whole rows only: a 100-high box with 16-high rows fits 6
            // rows, and a seventh partial row is not counted.
            int visibleRows = containerHeight / itemHeight;
            // too many rows for the box: shrink to whole rows and show the scroll bar
            if (child.shortSlots[2] > visibleRows) {
                // With 6 visible rows of 16 the box becomes 96 high, the list loses the bar's
                // width, and the down arrow is placed arrowHeight above the new bottom.
                containerHeight = itemHeight * visibleRows;
                setPosition((short) (containerWidth -= barWidth), (short) 0, scrollBar);
                setSize(barWidth, (short) containerHeight, scrollBar);
                setPosition((short) 0, (short) 0, upArrow);
                setPosition((short) 0, (short) (containerHeight - arrowHeight), downArrow);
                setSize((short) containerWidth, (short) containerHeight, child);
            }

            // The viewport always takes the final box size, whether or not the scroll bar was
            // needed.
            setSize((short) containerWidth, (short) containerHeight, viewport);
            Dispatcher.updateLayout(container);
            Dispatcher.setSoftKeys(unit.intSlots[8], unit.intSlots[9], unit.intSlots[5], unit.intSlots[6], unit);
            break;
        }
        // Menu page: an entry with id -33 is removed unless the flag found through slots[10] of
        // the game data is on, then rows are laid out from the stored selection.
        case 20: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            Unit generation = (Unit) getGameRoot().slots[9];
            Unit defer = (Unit) generation.slots[10];
            // isFlagged2 walks slots[0] to a kind 203 or 178 unit; when that flag is off, the -33
            // entry is taken out before rows are laid out, and nothing happens when findIndex
            // finds no such entry.
            if (!isFlagged2(defer)) {
                int index = Dispatcher.findIndex((Unit) unit.slots[13], -33);
                if (index >= 0) {
                    Board.removeItem((Unit) unit.slots[13], index);
                }
            }

            Helper.layoutRows((Unit) unit.slots[13], unit.intSlots[5]);

            // With a cell size of 21 the selection is forced to entry 1, and the arrows and
            // entries of the list are refreshed so they match the new selection.
            if (Helper.getCellSize(getGameRoot()) == 21) {
                unit.intSlots[5] = 1;
                Helper.setFlagAndRefresh(unit.intSlots[5], false, (Unit) unit.slots[13]);
                Unit list = (Unit) unit.slots[13];
                updateScrollArrows(list);
                Dispatcher.refreshEntries(list);
            }
            break;
        }
        case 31: {
            Board.resetAndMark(unit);
            // Parts are attached to the layer in slots[9] in a fixed order: slot 14 first, then
            // the segments of slot 11, then slots 12 and 10, so later parts are inserted after
            // earlier ones.
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[14]);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[14]);
            // result is read as a signed byte, so -1 (or a stored 255) means unset and falls back
            // to the level of the current group.
            int level;
            if ((level = (byte) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).result) == -1) {
                level = getLevel(Dispatcher.currentGroup((Unit) ((Unit) getGameRoot().slots[9]).slots[11]));
            }
            // updateGain stores the level in the cursor of slot 14 and redraws it before the
            // labels are laid out from it.
            updateGain(level, (Unit) unit.slots[14]);
            Board.layoutLabels((Unit) unit.slots[14]);
            Board.initSegments((Unit) unit.slots[9], 0, (Unit) unit.slots[11]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[12]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);
            Helper.rebuildText(unit);
            Helper.clearState(unit);
            break;
        }
        case 33: {
            Board.resetAndMark(unit);
            break;
        }
        // Type picker: each of the six types is enabled when the progress data has a child of that
        // type, and the stored choice selects one entry.
        case 43: {
            Board.resetAndMark(unit);
            Board.initSegments((Unit) unit.slots[9], 1, (Unit) unit.slots[11]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[12]);
            // intSlots[6] grows by one for each type that is present; setActive then shows or
            // hides the matching child of slots[17].
            for (int i = 0; i < 6; i++) {
                boolean present;
                if (Helper.findChildByType(i, (Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[10]) == null) {
                    present = false;
                } else {
                    present = true;
                }
                if (present) {
                    unit.intSlots[6] = unit.intSlots[6] + 1;
                }
                setActive(present, Helper.getChild(i, (Unit) unit.slots[17]));
            }
            int selected;
            // The stored choice is read as a signed byte, so -1 (or a stored 255) means unset and
            // selects the last entry of slots[17], its count minus one.
            if ((selected = (byte) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).active) == -1) {
                selected = ((Unit) unit.slots[17]).intSlots[1] - 1;
            }
            Helper.setFlagAndRefresh(selected, false, (Unit) unit.slots[17]);
            Helper.rebuildText(unit);
            Unit overlay = (Unit) unit.slots[15];
            // The overlay's slots[1] must point at slots[16] before Board.layoutScrollBar reads
            // it.
            overlay.slots[1] = (Unit) unit.slots[16];
            Board.layoutScrollBar(overlay);
            Helper.applyColumn(((Unit) unit.slots[17]).intSlots[2], unit);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);
            break;
        }

        // These two kinds only need their buffers attached; the rest of their setup happens
        // elsewhere.
        case 61:
        case 223: {
            Dispatcher.attachBuffers(unit);
            break;
        }

        case 72: {
            Dispatcher.attachBuffers(unit);
            // The value is lowered by one with a floor of 0 before buildHintText reads it, then
            // raised again. So 0 ends as 1 and 3 stays 3.
            unit.intSlots[5] = unit.intSlots[5] - 1;
            if (unit.intSlots[5] == -1) {
                unit.intSlots[5] = 0;
            }

            // The key row (slots[11]) and the text box (slots[10]) are attached before the hint
            // text is built, so buildHintText sees them in place.
            Unit keys = (Unit) unit.slots[11];
            attachParts((Unit) unit.slots[9], keys);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Unit target = (Unit) unit.slots[10];
            Board.showDefaultText(Helper.buildHintText(unit), 6, target);
            unit.intSlots[5] = unit.intSlots[5] + 1;
            break;
        }

        // Builds a fresh screen: every part is a new Unit of a fixed kind stored in its own slot,
        // so running this case again replaces every part rather than reusing them.
        case 85: {
            Unit dialog = new Unit(0xc6);
            unit.slots[9] = dialog;
            Unit overlay = new Unit(0xae);
            unit.slots[15] = overlay;
            Unit cardLayout = new Unit(0x1a);
            unit.slots[7] = cardLayout;
            Unit header = new Unit(0xb4);
            unit.slots[8] = header;
            Unit label = new Unit(0x3f);
            unit.slots[5] = label;
            Unit footer = new Unit(0x7d);
            unit.slots[1] = footer;

            new Unit(40);

            Unit cards = new Unit(0x1b);
            unit.slots[14] = cards;

            Unit controllerCard = new Unit(0xe3);
            unit.slots[13] = controllerCard;

            Unit animationCard = new Unit(0x22);
            unit.slots[6] = animationCard;

            // slots[6] is a kind-34 unit, so linkUnits stores the card stack (slots[14]) in its
            // slots[0] and the controller card (slots[13]) in its slots[1].
            linkUnits((Unit) unit.slots[14], (Unit) unit.slots[13], (Unit) unit.slots[6]);

            Unit orCard = new Unit(0x93);
            unit.slots[4] = orCard;

            Unit row = new Unit(0x70);
            unit.slots[11] = row;

            Unit toggle = new Unit(0x05);
            unit.slots[12] = toggle;
            Unit orLabel = new Unit((Unit) unit.slots[12], (Unit) unit.slots[11], 0xe1);
            unit.slots[16] = orLabel;

            // computeJulianDay turns each date unit into a day number, so the first argument is
            // the count of whole days between the two date units.
            Unit now = new Unit(0xb8);
            new Unit(computeJulianDay(new Unit(0xb8)) - computeJulianDay(now), ((int[]) now.slots[0])[3],
                    ((int[]) now.slots[0])[4], ((int[]) now.slots[0])[5]);

            Unit numLock = new Unit(0, 0x37);
            unit.slots[17] = numLock;

            // Room for 19 entries, each filed at the index Board.operandSize gives it, so every
            // operandSize used here must be below 19.
            unit.slots[3] = new Unit[19];

            Unit editor = new Unit(0x4f);
            unit.slots[2] = editor;

            int[] tileRow0 = new int[4];
            tileRow0[0] = 0x1a;
            tileRow0[1] = 0x19;
            tileRow0[2] = 0x18;
            tileRow0[3] = 0x17;
            // The editor in slots[2] gets its own four-element copy of row 0, with its length in
            // intSlots[2]; the old array is dropped first.
            Unit tiles = (Unit) unit.slots[2];
            tiles.slots[1] = null;
            tiles.slots[1] = new int[0x04];
            tiles.intSlots[2] = 0x04;
            for (int i = 0x00; i < 0x04; i = i + 0x01) {
                ((int[]) tiles.slots[1])[i] = tileRow0[i];
            }

            int[] tileRow1 = new int[0x04];
            tileRow1[0] = 0x19;
            tileRow1[1] = 0x18;
            tileRow1[2] = 0x19;
            tileRow1[3] = 0x15;

            Unit entry1 = new Unit(0x2e);
            // Each entry gets an id, its four tile values and a flag of 0, 1 or 2 through
            // Helper.initQuad, and is then filed under its operandSize.
            Helper.initQuad(0x09, tileRow1, 0x01, entry1);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry1)] = entry1;

            int[] tileRow2 = new int[4];
            tileRow2[0] = 0x19;
            tileRow2[1] = 0x18;
            tileRow2[2] = 0x19;
            tileRow2[3] = 0x16;

            Unit entry2 = new Unit(0x2e);
            Helper.initQuad(0x0a, tileRow2, 0x01, entry2);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry2)] = entry2;

            int[] tileRow3 = new int[4];
            tileRow3[0] = 0x19;
            tileRow3[1] = 0x18;
            tileRow3[2] = 0x19;
            tileRow3[3] = 0x17;

            Unit entry3 = new Unit(0x2e);
            Helper.initQuad(0x0b, tileRow3, 0x01, entry3);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry3)] = entry3;

            int[] tileRow4 = new int[4];
            tileRow4[0] = 0x19;
            tileRow4[1] = 0x18;
            tileRow4[2] = 0x19;
            tileRow4[3] = 0x18;

            Unit entry4 = new Unit(0x2e);
            Helper.initQuad(0x0c, tileRow4, 0x01, entry4);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry4)] = entry4;

            int[] tileRow5 = new int[4];
            tileRow5[0] = 0x19;
            tileRow5[1] = 0x18;
            tileRow5[2] = 0x1a;
            tileRow5[3] = 0x13;

            Unit entry5 = new Unit(0x2e);
            Helper.initQuad(0x0d, tileRow5, 0x00, entry5);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry5)] = entry5;

            int[] tileRow6 = new int[4];
            tileRow6[0] = 0x12;
            tileRow6[1] = 0x12;
            tileRow6[2] = 0x14;
            tileRow6[3] = 0x15;

            Unit entry6 = new Unit(0x3b);
            Helper.initQuad(0x0e, tileRow6, 0x00, entry6);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry6)] = entry6;

            int[] tileRow7 = new int[4];
            tileRow7[0] = 0x15;
            tileRow7[1] = 0x16;
            tileRow7[2] = 0x15;
            tileRow7[3] = 0x16;

            Unit entry7 = new Unit(0xc3);
            Helper.initQuad(0x0f, tileRow7, 0x00, entry7);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry7)] = entry7;

            int[] tileRow8 = new int[4];
            tileRow8[0] = 0x14;
            tileRow8[1] = 0x15;
            tileRow8[2] = 0x14;
            tileRow8[3] = 0x15;

            Unit entry8 = new Unit(0x51);
            Helper.initQuad(0x10, tileRow8, 0x00, entry8);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry8)] = entry8;

            int[] tileRow9 = new int[4];
            tileRow9[0] = 0x15;
            tileRow9[1] = 0x15;
            tileRow9[2] = 0x16;
            tileRow9[3] = 0x17;

            Unit entry9 = new Unit(0xcf);
            Helper.initQuad(0x11, tileRow9, 0x00, entry9);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry9)] = entry9;

            int[] tileRow10 = new int[4];
            tileRow10[0] = 0x16;
            tileRow10[1] = 0x16;
            tileRow10[2] = 0x11;
            tileRow10[3] = 0x11;

            Unit entry10 = new Unit(0x26);
            Helper.initQuad(0x12, tileRow10, 0x02, entry10);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry10)] = entry10;

            // The status unit is created last and stored in slots[10].
            Unit status = new Unit(0xb2);
            unit.slots[10] = status;
            break;
        }

        // The unit is queued with Board.enqueue only while intSlots[5] is positive; zero or
        // negative leaves it unqueued.
        case 88: {
            Dispatcher.attachBuffers(unit);
            if (unit.intSlots[5] > 0) {
                Board.enqueue(unit);
            }
            break;
        }

        // Options page: the sound unit that setSoundOn switches (slots[9] of the game data) loses
        // its links, the -43 entry is removed when slots[4] has operandSize 0x13, and labels and
        // rows are refreshed.
        case 92: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);
            clearLinks((Unit) ((Unit) getGameRoot().slots[9]).slots[9]);

            Unit options = (Unit) unit.slots[4];
            // A null slots[4] skips the removal, and findIndex returning a negative index leaves
            // the list unchanged.
            if (options != null && Board.operandSize(options) == 0x13) {
                int index = Dispatcher.findIndex((Unit) unit.slots[13], -43);
                if (index >= 0) {
                    Board.removeItem((Unit) unit.slots[13], index);
                }
            }

            Helper.updateVolumeLabel(unit);
            Helper.resetPanel(unit);
            Helper.refreshSlot(unit);
            Helper.layoutRows((Unit) unit.slots[13], unit.intSlots[5]);
            break;
        }

        case 95: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);
            Helper.layoutRows((Unit) unit.slots[13], unit.intSlots[5]);

            Unit model = (Unit) unit.slots[6];
            Unit selection = (Unit) Board.readSlot(5, model);
            traverseTree(selection);
            break;
        }

        // Same queueing rule as kind 88: enqueue only with a positive intSlots[5].
        case 99: {
            Dispatcher.attachBuffers(unit);
            if (unit.intSlots[5] > 0) {
                Board.enqueue(unit);
            }
            break;
        }

        case 104: {
            Dispatcher.attachBuffers(unit);

            // The toggle is attached before its label is set, and the label text is entry 99 from
            // Helper.loadEntry.
            Unit togglePayload = (Unit) unit.slots[12];
            attachParts((Unit) unit.slots[9], togglePayload);
            Dispatcher.setLabelText(Helper.loadEntry(99), (Unit) unit.slots[12]);

            Unit dialogHost = (Unit) unit.slots[15];
            attachParts((Unit) unit.slots[9], dialogHost);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[15]);

            Unit host = (Unit) unit.slots[15];
            // The gain comes from the level of the current group, not from a stored value.
            updateGain(getLevel(Dispatcher.currentGroup((Unit) ((Unit) getGameRoot().slots[9]).slots[11])), host);

            Dispatcher.setFlagSlot4(false, (Unit) unit.slots[15]);
            Board.layoutLabels((Unit) unit.slots[15]);

            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[14]);
            Board.initSegments((Unit) unit.slots[9], 4, (Unit) unit.slots[11]);

            // Message 46 is used when the held item (slots[11] of the progress unit) is null;
            // otherwise Board.getMessageKey picks the message and the unit's state is cleared
            // first.
            int messageKey = 46;
            if ((Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[11] != null) {
                messageKey = Board.getMessageKey((Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[11]);
                Helper.clearState(unit);
            }

            Dispatcher.showMessage(messageKey, unit);
            break;
        }

        case 116: {
            Board.finishCall(unit);
            break;
        }

        // Product list: rows are built from the model, filtered and reordered by the names in the
        // game data, then laid out side by side one cell wide with arrows left and right.
        case 118: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            Unit selection = (Unit) Board.readSlot(5, (Unit) unit.slots[6]);
            unit.slots[16] = selection;

            Unit model = (Unit) unit.slots[6];
            // Slot 11 of the model holds the row count, and the title, subtitle, detail, icon and
            // values of row i sit in slots 12, 16, 20, 24 and 28 plus i, so the count must stay at
            // 4 or below for these blocks to stay apart.
            int rowCount = (Integer) Board.readSlot(11, model);
            unit.slots[15] = new Unit[rowCount];
            unit.intSlots[6] = rowCount;

            // One shared empty text fills the two text fields each row does not use.
            ByteText empty = new ByteText((byte) 0);
            for (int i = 0; i < rowCount; i++) {
                ByteText title = (ByteText) Board.readSlot(i + 12, model);
                ByteText subtitle = (ByteText) Board.readSlot(i + 16, model);
                ByteText detail = (ByteText) Board.readSlot(i + 20, model);
                Unit icon = (Unit) ((Unit) Board.readSlot(i + 24, model)).slots[2];
                short[] values = (short[]) Board.readSlot(i + 28, model);
                ((Unit[]) unit.slots[15])[i] = new Unit(title, empty, detail, empty, values, subtitle, icon);
            }

            // keep only the rows whose names the game data lists, in its order
            Unit category = (Unit) ((Unit) getGameRoot().slots[9]).slots[10];
            // The names in slots[2] and their count in intSlots[2] set which rows are kept and in
            // what order.
            ByteText[] names = (ByteText[]) category.slots[2];
            int nameCount = category.intSlots[2];
            Unit[] keep = new Unit[unit.intSlots[6]];
            int keepCount = 0;
            for (int j = 0; j < nameCount; j++) {
                // Rows are kept in the order of the names, not the model order; a name with no
                // matching row adds nothing.
                Unit hit = Helper.findMatch((Unit[]) unit.slots[15], unit.intSlots[6], names[j]);
                if (hit != null) {
                    keep[keepCount++] = hit;
                }
            }
            // Rows that did not make it into keep are cleared in the old array before the array
            // itself is replaced.
            for (int j = 0; j < unit.intSlots[6]; j++) {
                if (Helper.findMatch(keep, unit.intSlots[6], (ByteText) ((Unit[]) unit.slots[15])[j].slots[1]) == null) {
                    ((Unit[]) unit.slots[15])[j] = null;
                }
            }
            unit.slots[15] = null;
            unit.slots[15] = keep;
            // From here intSlots[6] is the number of kept rows, which may be smaller than the
            // model's count.
            unit.intSlots[6] = keepCount;

            Unit container = (Unit) unit.slots[13];
            int desired = unit.intSlots[6];
            int existing;
            // passes is the larger of the wanted and existing row counts: rows below desired get
            // their icon attached, rows past it are removed.
            int passes = existing = container.intSlots[1];
            if (desired > existing) {
                passes = desired;
            }
            int removed = 0;

            for (int i = 0; i < passes; i++) {
                if (i < desired) {
                    Unit centre = Board.getNodeAt(0, Board.getNodeAt(0, Helper.getChild(i, container)));
                    attachChild((Unit) ((Unit[]) unit.slots[15])[i].slots[0], centre);
                } else {
                    // existing - removed - 1 is always the current last row: with 5 existing rows
                    // and 3 wanted, rows 4 and then 3 are removed.
                    Board.removeItem(container, existing - removed - 1);
                    removed++;
                }
            }
            // The container's count now matches the kept rows, which the layout loop below relies
            // on.
            container.intSlots[1] = desired;

            Helper.layoutRows((Unit) unit.slots[16], 0);

            int prevSel = unit.intSlots[5];

            Unit viewport = Board.getNodeAt(0, container);
            Unit scrollBar = Board.getNodeAt(1, container);
            Unit first = Helper.getChild(0, container);
            Unit leftArrow = Board.getNodeAt(0, scrollBar);
            Unit rightArrow = Board.getNodeAt(1, scrollBar);

            short width = container.count;
            short height = container.result;
            short cellWidth = first.count;
            short cellHeight = first.result;
            short rowY = first.mask;
            short arrowWidth = leftArrow.count;
            // Arrows are centred on the row: a row at y 10 that is 40 high with a 16-high arrow
            // gives arrow y 22.
            int arrowY = rowY + (cellHeight - leftArrow.result) / 2;

            int left;
            // The viewport is one cell wide and centred: width 176 with cells 120 wide gives left
            // 28, and the arrows sit just outside it on both sides.
            setPosition((short) (left = (width - cellWidth) / 2), (short) 0, viewport);
            setSize(cellWidth, cellHeight, viewport);
            container.slots[5] = rightArrow;
            container.slots[6] = leftArrow;
            container.slots[7] = viewport;

            setSize(width, height, scrollBar);
            setPosition((short) 0, (short) 0, scrollBar);

            setPosition((short) (left - arrowWidth), (short) arrowY, leftArrow);
            setPosition((short) (left + cellWidth), (short) arrowY, rightArrow);

            int count = container.intSlots[1];
            int x = 0;
            // Rows are placed side by side inside the viewport, each one cell width to the right
            // of the last, so scrolling moves by whole cells.
            for (int i = 0; i < count; i++) {
                Unit row = Helper.getChild(i, container);
                Dispatcher.insertChild(viewport, row);
                setPosition((short) x, rowY, row);
                x += cellWidth;

                // center text rows vertically
                Unit content;
                if ((content = Board.getNodeAt(0, row)) instanceof Unit && Board.isReachable(content.stateFlag, (short) 89)) {
                    Unit text = Board.getNodeAt(0, row);
                    short textY = (short) ((cellHeight - text.result) / 2);
                    setPosition(text.cursor, textY, text);
                }
            }

            Dispatcher.updateLayout(container);
            // The selection saved before the rebuild is restored on the rebuilt list.
            Helper.setFlagAndRefresh(prevSel, false, container);
            break;
        }

        case 120: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);
            Helper.layoutRows((Unit) unit.slots[13], unit.intSlots[5]);
            break;
        }

        // Layer screen: attaches its parts, reapplies a stored gain, and replaces its panel in
        // slots[19] by the kind the progress index selects.
        case 124: {
            Dispatcher.attachBuffers(unit);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[17]);
            Board.setMode(1, (Unit) unit.slots[17]);
            boolean cellSize33 = Helper.getCellSize(getGameRoot()) == 33;
            boolean cellSize19 = Helper.getCellSize(getGameRoot()) == 19;
            boolean cellSize35 = Helper.getCellSize(getGameRoot()) == 35;

            // After the first run (shortSlots[1] set) the stored level in shortSlots[2] is
            // reapplied; on the first run only cell sizes 33, 19 and 35 reapply slot 17's own
            // cursor.
            if (unit.shortSlots[1] != 0) {
                updateGain(unit.shortSlots[2], (Unit) unit.slots[17]);
            } else if (cellSize33 || cellSize19 || cellSize35) {
                updateGain(((Unit) unit.slots[17]).cursor, (Unit) unit.slots[17]);
            }

            attachParts((Unit) unit.slots[9], (Unit) unit.slots[14]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[15]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[18]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[16]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[12]);
            Board.initSegments((Unit) unit.slots[9], 4, (Unit) unit.slots[11]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);

            // setNodeType disposes the old panel in slots[19] and builds the one selected by the
            // progress index.
            setNodeType(getIndexValue((Unit) ((Unit) getGameRoot().slots[9]).slots[11]), unit);

            // Marks the first run as done, so later runs take the stored level path.
            unit.shortSlots[1] = 1;
            break;
        }

        case 127: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);
            break;
        }

        case 133: {
            Dispatcher.attachBuffers(unit);
            if (unit.intSlots[5] > 0) {
                Board.enqueue(unit);
            }
            // Sound effect 0 of the sound unit plays once the page is set up.
            Helper.playEffect(0, (Unit) ((Unit) getGameRoot().slots[9]).slots[9]);
            break;
        }

        // Save slot list of twelve rows: an empty row shows its cells, a used row shows the text
        // of model slot 6 followed by its number.
        case 141: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            // fewest starts at 4, so only an empty row whose count is below 4 can become the
            // selection in intSlots[5], and the smallest such count wins.
            int fewest = 0x04;
            for (int r = 0; r < 0x0c; r = r + 0x01) {
                Board.selectRow(r, (Unit) unit.slots[16]);
                boolean allEmpty = !Board.isSlotSet((Unit) unit.slots[16]);
                Unit rowNode = Helper.getChild(r, (Unit) unit.slots[13]);

                if (allEmpty) {
                    Unit cells = Board.getNodeAt(2, rowNode);
                    Unit source = (Unit) unit.slots[16];
                    int cnt;
                    if ((cnt = ((int[]) source.slots[2])[source.intSlots[0]]) < fewest) {
                        unit.intSlots[5] = r;
                        fewest = cnt;
                    }
                    for (int cell = 0; cell < cnt; cell++) {
                        Helper.setVisibleRecursive(true, Board.getNodeAt(cell, cells));
                    }
                } else {
                    Unit labelNode = Board.getNodeAt(1, rowNode);

                    ByteText label = new ByteText(((ByteText) Board.readSlot(6, (Unit) unit.slots[6])).bytes);
                    // The row number appended is r - 1, so row 2 shows 1 and row 0 shows -1.
                    appendBytes(new ByteText(r - 2 + 1, (byte) 0).bytes, label);

                    assignText(label, labelNode);
                    // The mark is set before invalidate reads the row.
                    rowNode.shortSlots[5] = 55;
                    Dispatcher.invalidate(rowNode);
                }
            }

            // The chosen empty row is selected, then arrows and entries are refreshed and the list
            // relinked.
            Helper.setFlagAndRefresh(unit.intSlots[5], false, (Unit) unit.slots[13]);
            Unit list = (Unit) unit.slots[13];
            updateScrollArrows(list);
            Dispatcher.refreshEntries(list);
            traverseTree((Unit) unit.slots[13]);

            attachParts((Unit) unit.slots[9], (Unit) unit.slots[15]);
            break;
        }

        // Sprite strip: the strip uses triple 7 of the sprite data when shortSlots[1] is set,
        // otherwise triple 6.
        case 156: {
            Unit sprite = Dispatcher.acquireResource(2621520);
            unit.slots[4] = sprite;
            Unit spriteData = (Unit) ((Unit) unit.slots[4]).slots[0];
            int tripleIndex;
            if (unit.shortSlots[1] != 0) {
                tripleIndex = 7;
            } else {
                tripleIndex = 6;
            }
            Dispatcher.writeTriple((short[]) Board.readSlot(tripleIndex, spriteData), (Unit) unit.slots[5]);

            short height;
            // Both the strip and the unit become 120 wide and 12 pixels high per entry: 5 entries
            // give a height of 60.
            setSize((short) 120, height = (short) (12 * unit.intSlots[0]), (Unit) unit.slots[5]);
            setSize((short) 120, height, unit);
            Dispatcher.insertChild(unit, (Unit) unit.slots[5]);
            break;
        }

        // Filter page with three groups of toggles: types, kinds and levels, each shown only when
        // the progress data holds it, stacked with gaps and framed.
        case 164: {
            Board.resetAndMark(unit);

            // Types 0 to 5 map to children with ids 0x38 to 0x3d (56 to 61); the first present
            // child goes to intSlots[6] and the count to intSlots[9].
            int firstPresent = -1;
            unit.intSlots[9] = 0;
            for (int i = 0; i < 6; i++) {
                boolean present;
                if (Helper.findChildByType(i, (Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[10]) == null) {
                    present = false;
                } else {
                    present = true;
                }
                int childIndex = Dispatcher.findIndex((Unit) unit.slots[14], i + 0x38);
                if (firstPresent == -1 && present) {
                    firstPresent = childIndex;
                }
                if (present) {
                    unit.intSlots[9] = unit.intSlots[9] + 1;
                }
                setActive(present, Helper.getChild(childIndex, (Unit) unit.slots[14]));
            }
            unit.intSlots[6] = firstPresent;

            int firstKind = -1;
            unit.intSlots[10] = 0;
            // Kinds 0 to 8 map to ids 0x3e to 0x46 (62 to 70); the first present child goes to
            // intSlots[7] and the count to intSlots[10].
            for (int i = 0; i < 9; i++) {
                boolean has = Board.containsKind(i, (Unit) ((Unit) getGameRoot().slots[9]).slots[11]);
                int childIndex = Dispatcher.findIndex((Unit) unit.slots[14], i + 0x3e);
                if (firstKind == -1 && has) {
                    firstKind = childIndex;
                }
                if (has) {
                    unit.intSlots[10] = unit.intSlots[10] + 1;
                }
                setActive(has, Helper.getChild(childIndex, (Unit) unit.slots[14]));
            }
            unit.intSlots[7] = firstKind;

            int firstLevel = -1;
            unit.intSlots[8] = 0;
            // Levels 0 to 7 map to ids 0x47 to 0x4e (71 to 78); the first present child goes to
            // intSlots[5] and the count to intSlots[8]. These id ranges are the ones isBlocked
            // tests.
            for (int i = 0; i <= 7; i++) {
                boolean has = Helper.hasLevel(i, (Unit) ((Unit) getGameRoot().slots[9]).slots[11]);
                int childIndex = Dispatcher.findIndex((Unit) unit.slots[14], i + 0x47);
                if (firstLevel == -1 && has) {
                    firstLevel = childIndex;
                }
                if (has) {
                    unit.intSlots[8] = unit.intSlots[8] + 1;
                }
                setActive(has, Helper.getChild(childIndex, (Unit) unit.slots[14]));
            }
            unit.intSlots[5] = firstLevel;

            Board.initSegments((Unit) unit.slots[9], 2, (Unit) unit.slots[11]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[12]);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Dispatcher.getItem(unit.intSlots[6], unit);
            Dispatcher.getItem(unit.intSlots[7], unit);
            Dispatcher.getItem(unit.intSlots[5], unit);

            // stack the visible entries, with a gap before the first entry of the second and third groups
            int rowCount = ((Unit) unit.slots[14]).intSlots[1];
            int y = 0;
            for (int i = 0; i < rowCount; i++) {
                Unit entry = Helper.getChild(i, (Unit) unit.slots[14]);
                setPosition((short) 0, (short) y, entry);
                // Only shown entries take height; hidden ones keep their place in the list but add
                // nothing to y.
                if (entry.shortSlots[1] != 0) {
                    if (i == unit.intSlots[7] || i == unit.intSlots[5]) {
                        // A gap of 15 comes before the first kind and the first level, which is
                        // where the frame titles sit.
                        y += 15;
                    }
                    y += Helper.getChild(i, (Unit) unit.slots[14]).result;
                }
                Helper.setVisibleRecursive(entry.shortSlots[1] != 0, entry);
            }

            Unit frame = Board.getNodeAt(0, (Unit) unit.slots[14]);
            Unit node1 = Board.getNodeAt(1, frame);
            Unit node2 = Board.getNodeAt(2, frame);
            Unit node3 = Board.getNodeAt(3, frame);
            Unit node4 = Board.getNodeAt(4, frame);
            Unit node5 = Board.getNodeAt(5, frame);
            // Each frame is 15 pixels per present entry plus 2: three present types give a frame
            // 47 high.
            setSize(node1.count, (short) (unit.intSlots[9] * 15 + 2), node1);
            // Each frame title sits 14 below the bottom of the frame above it, and the next frame
            // starts right below its title.
            setPosition(node2.cursor, (short) (14 + node1.mask + node1.result), node2);
            setSize(node3.count, (short) (unit.intSlots[10] * 15 + 2), node3);
            setPosition(node3.cursor, (short) (node2.mask + node2.result), node3);
            Unit firstKindRow = Helper.getChild(unit.intSlots[7], (Unit) unit.slots[14]);
            setPosition(firstKindRow.cursor, (short) (firstKindRow.mask + 15), firstKindRow);
            setPosition(node4.cursor, (short) (14 + node3.mask + node3.result), node4);
            setSize(node5.count, (short) (unit.intSlots[8] * 15 + 2), node5);
            setPosition(node5.cursor, (short) (node4.mask + node4.result), node5);
            Unit firstLevelRow = Helper.getChild(unit.intSlots[5], (Unit) unit.slots[14]);
            setPosition(firstLevelRow.cursor, (short) (firstLevelRow.mask + 15), firstLevelRow);

            int selected;
            // The stored cursor is read as a signed byte; -1 means none stored and selects the
            // first present type.
            if ((selected = (byte) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).cursor) == -1) {
                selected = unit.intSlots[6];
            }
            Helper.setFlagAndRefresh(selected, false, (Unit) unit.slots[14]);
            refreshItems(unit);
            Helper.rebuildText(unit);
            Helper.clearState(unit);
            break;
        }

        // Statistics summary: fills the level, slot and value labels from the player's stats, then
        // lays out four badge rows.
        case 175: {
            Dispatcher.attachBuffers(unit);

            unit.intSlots[6] = 0;
            unit.intSlots[5] = 0;
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Unit outputTable = (Unit) unit.slots[10];
            Dispatcher.setLabelText(Helper.loadEntry(2), outputTable);
            Board.enqueue(unit);

            Helper.rewind((Unit) unit.slots[14]);
            unit.intSlots[7] = 0;

            Unit stats = (Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[8];
            Unit levelLabel = ((Unit[]) unit.slots[13])[1];
            assignText(Helper.loadEntry(offsetBy(getLevel(stats), false)), levelLabel);

            Unit slotLabel = ((Unit[]) unit.slots[13])[0];
            int slotKey;
            // Slot 7 maps to choice 28 and any other slot to slot + 22, as markMatch and
            // stripLabelPrefix do: slot 3 gives choice 25.
            if ((slotKey = resolveSlot(stats)) == 7) {
                slotKey = 28;
            } else {
                slotKey += 22;
            }
            assignText(Board.readChoice(slotKey), slotLabel);

            Unit valueLabel = ((Unit[]) unit.slots[13])[2];
            // Entries from 184 are indexed by the stat value, the same base replaceKeyword uses
            // for its first token.
            assignText(Helper.loadEntry(184 + Helper.readValue(stats)), valueLabel);

            Unit profile = (Unit) ((Unit) getGameRoot().slots[9]).slots[11];
            Dispatcher.layoutChildren(((Unit[]) unit.slots[15])[0], isMatching(profile), unit);
            Dispatcher.layoutChildren(((Unit[]) unit.slots[15])[1], Helper.getCount(profile), unit);
            Dispatcher.layoutChildren(((Unit[]) unit.slots[15])[2], Dispatcher.isReady(profile), unit);

            Unit destPassivePath = ((Unit[]) unit.slots[15])[3];
            boolean passivePath;
            // The fourth badge is on only when the combination index is 6.
            if (Board.getCombinationIndex(profile) == 6) {
                passivePath = true;
            } else {
                passivePath = false;
            }
            Dispatcher.layoutChildren(destPassivePath, passivePath, unit);

            Board.setOrientation((Unit) Board.readSlot(4, (Unit) unit.slots[6]), 7);
            break;
        }

        // Reads the MG_Impl application property, trims and lower-cases it, and picks the purchase
        // mode whose stored name equals it.
        case 178: {
            Unit container = (Unit) unit.slots[0];
            ByteText rawKey = new ByteText(Helper.readAppProperty(textFromString("MG_Impl")));
            new ByteText(Helper.readAppProperty(textFromString("MG_Impl")));
            int inputLength = Helper.stringLength(rawKey.bytes);
            int start = 0;
            int endIndex = inputLength - 1;
            byte character;

            // trim spaces, tabs and line breaks at both ends
            while ((start < inputLength)
                    && ((((character = rawKey.bytes[start]) == 32) || (character == 9)) || ((character == 10) || (character == 13)))) {
                start++;
            }

            while ((endIndex > start)
                    && ((((character = rawKey.bytes[endIndex]) == 32) || (character == 9)) || ((character == 10) || (character == 13)))) {
                endIndex--;
            }

            // A copy is made only when something was trimmed; a start past the text gives an empty
            // key, and a count that runs past the end is cut to the remaining bytes.
            if ((start > 0) || (endIndex < (inputLength - 1))) {
                int trimmedLength = endIndex - start + 1;
                int index = start;
                int count = trimmedLength;
                int length = Helper.stringLength(rawKey.bytes);
                ByteText trimmed;
                if (start >= length) {
                    trimmed = new ByteText((byte) 0);
                } else {
                    int trailing = length - start;
                    if ((trimmedLength < 0) || (trimmedLength > trailing)) {
                        count = trailing;
                    }
                    trimmed = new ByteText(rawKey, index, count);
                }
                Dispatcher.copyInto(trimmed, rawKey);
            }

            int normalizedLength = Helper.stringLength(rawKey.bytes);

            // lower-case ASCII and Latin-1 letters
            for (int characterOffset = 0; characterOffset < normalizedLength; characterOffset++) {
                byte currentCharacter;
                if (((currentCharacter = rawKey.bytes[characterOffset]) >= 65) && (currentCharacter <= 90)) {
                    // 'A' to 'Z' move up by 32 to 'a' to 'z', and Latin-1 192 to 214 and 216 to
                    // 222 move up by 32 as well; 215 lies between the ranges and is left alone.
                    rawKey.bytes[characterOffset] = (byte) ((currentCharacter - 65) + 97);
                } else if ((currentCharacter & 255) >= 192 && (currentCharacter & 255) <= 214) {
                    rawKey.bytes[characterOffset] = (byte) ((currentCharacter & 255) - 192 + 224);
                } else if ((currentCharacter & 255) >= 216 && (currentCharacter & 255) <= 222) {
                    rawKey.bytes[characterOffset] = (byte) ((currentCharacter & 255) - 216 + 248);
                }
            }

            int flagMask;

            // The key is compared with the names in slots 0, 1, 3 and 2, giving modes 0, 1, 2 and
            // 3 in that order; no match gives mode 0.
            if (Board.sameKey((ByteText) container.slots[0], rawKey)) {
                flagMask = 0;
            } else if (Board.sameKey((ByteText) container.slots[1], rawKey)) {
                flagMask = 1;
            } else if (Board.sameKey((ByteText) container.slots[3], rawKey)) {
                flagMask = 2;
            } else if (Board.sameKey((ByteText) container.slots[2], rawKey)) {
                flagMask = 3;
            } else {
                flagMask = 0;
            }

            // setPurchaseMode may lower the mode to 0 again when no owned item is a listed
            // product.
            setPurchaseMode(flagMask, unit);
            break;
        }

        case 181: {
            Board.finishCall(unit);
            Dispatcher.updateLayout((Unit) unit.slots[13]);
            break;
        }

        case 183:
        case 191: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);
            Helper.layoutRows((Unit) unit.slots[13], unit.intSlots[5]);
            break;
        }

        // Loads the sprite chosen by the session's kind and status code and stores it in slot 0 of
        // the target the game root resolves to.
        case 185: {
            Dispatcher.attachBuffers(unit);
            Unit profile = (Unit) ((Unit) getGameRoot().slots[9]).slots[12];
            Unit target = Helper.resolveTarget(getGameRoot());
            Unit sprite = Dispatcher.acquireResource(Board.combine(Dispatcher.getKindCode(profile), Helper.getStatusCode(profile)));
            target.slots[0] = sprite;
            Helper.setSize(4, profile);
            break;
        }

        // Two-column card picker: both labels get event ids from the stored counts, then the list
        // is laid out two cells wide with the highlight on the first cell.
        case 189: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            Unit containerRow = (Unit) unit.slots[6];
            Unit firstLabel = (Unit) Board.readSlot(5, containerRow);
            Unit secondLabel = (Unit) Board.readSlot(6, containerRow);

            // Both counts are narrowed to a byte before being stored as event ids, so values above
            // 127 wrap negative.
            byte card = (byte) unit.intSlots[8];
            firstLabel.shortSlots[5] = card;

            byte active = (byte) unit.intSlots[6];
            secondLabel.shortSlots[5] = active;

            Unit list = (Unit) unit.slots[13];
            int key = unit.intSlots[5];

            Unit viewport = Board.getNodeAt(0, list);
            Unit scrollBar = Board.getNodeAt(1, list);
            Unit highlight = Board.getNodeAt(0, viewport);
            Unit firstCell = Helper.getChild(0, list);
            Unit leftArrow = Board.getNodeAt(0, scrollBar);
            Unit rightArrow = Board.getNodeAt(1, scrollBar);

            short width = list.count;
            short height = list.result;
            short cellWidth = firstCell.count;
            short cellHeight = firstCell.result;
            short rowY = firstCell.mask;
            short arrowWidth = leftArrow.count;
            int arrowY = rowY + (cellHeight - leftArrow.result) / 2;

            // the viewport shows two cells side by side
            setPosition((short) ((width - (cellWidth << 1)) / 2), (short) 0, viewport);
            // The viewport is two cells wide and centred: width 176 with cells 60 wide gives x 28.
            setSize((short) (cellWidth << 1), cellHeight, viewport);

            list.slots[5] = rightArrow;
            list.slots[6] = leftArrow;
            list.slots[7] = viewport;

            setSize(width, height, scrollBar);
            setPosition((short) 0, (short) 0, scrollBar);
            // Both arrows get the same centred x: width 176 with a 16-wide arrow gives 80.
            setPosition((short) ((width - arrowWidth) / 2), (short) arrowY, leftArrow);
            setPosition((short) ((width - arrowWidth) / 2), (short) arrowY, rightArrow);

            int count = list.intSlots[1];
            int x = 0;
            for (int i = 0; i < count; i++) {
                Unit row = Helper.getChild(i, list);
                Dispatcher.insertChild(viewport, row);
                setPosition((short) x, rowY, row);
                // Only the first cell sets the highlight's position and width; the highlight keeps
                // its own y and height.
                if (i == 0) {
                    setPosition((short) x, highlight.mask, highlight);
                    setSize(row.count, highlight.result, highlight);
                }
                x += cellWidth;

                // center text rows vertically
                Unit content;
                if ((content = Board.getNodeAt(0, row)) instanceof Unit && Board.isReachable(content.stateFlag, (short) 89)) {
                    Unit text = Board.getNodeAt(0, row);
                    short textY = (short) ((cellHeight - text.result) / 2);
                    setPosition(text.cursor, textY, text);
                }
            }

            Dispatcher.updateLayout(list);
            // The stored selection is applied after the layout, then the caption from model slot
            // intSlots[7] is shown in slots[15].
            Helper.setFlagAndRefresh(key, false, list);

            ByteText caption = (ByteText) Board.readSlot(unit.intSlots[7], containerRow);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[15]);
            Board.showDefaultText(caption, 2, (Unit) unit.slots[15]);
            break;
        }

        case 196: {
            Dispatcher.attachBuffers(unit);
            attachParts((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Unit target = (Unit) unit.slots[10];
            // The default text shown is chosen by intSlots[0] of the progress unit's slots[10].
            Board.showDefaultText(Helper.loadDefaultText(((Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[10]).intSlots[0]), 6, target);
            break;
        }
        // Text pages: kind 151 and any kind not named lay out segments, 208 builds a detail panel
        // and 213 a statistics list; all then fit the list in slots[13] into its box, with a
        // scroll bar when the content is taller than the box.
        default: {
            Board.finishCall(unit);
            Dispatcher.updateLayout((Unit) unit.slots[13]);
            traverseTree((Unit) unit.slots[15]);

            Unit overlay = (Unit) unit.slots[14];
            overlay.slots[1] = (Unit) unit.slots[13];
            Board.layoutScrollBar(overlay);

            short kind;
            if ((kind = unit.stateFlag) != 151) {
                if (kind != 208) {
                    if (kind != 213) {
                        Unit versionLabel = (Unit) Board.readSlot(7, (Unit) unit.slots[6]);
                        ByteText separator = new ByteText(textFromString("."));
                        ByteText joined = new ByteText('\0');
                        appendBytes(separator.bytes, joined);
                        appendBytes(new ByteText('\0').bytes, joined);
                        appendBytes(separator.bytes, joined);
                        appendBytes(new ByteText().bytes, joined);
                        new ByteText(joined);
                        // The version label shows the MIDlet-Version application property.
                        assignText(new ByteText(new ByteText(Helper.readAppProperty(textFromString("MIDlet-Version"))).bytes),
                                versionLabel);
                        Board.layoutSegments(unit);
                    } else {
                        // stack the rows and fill each text row with its statistic
                        short cursorY = 0;
                        int statIndex = 0;
                        for (int row = 0; row < ((Unit) unit.slots[13]).intSlots[1]; row++) {
                            Unit rowNode = ((Unit[]) ((Unit) unit.slots[13]).slots[4])[row];
                            setPosition(rowNode.cursor, cursorY, rowNode);

                            if (rowNode instanceof Unit && Board.isReachable(rowNode.stateFlag, (short) 89)) {
                                ByteText labelText = new ByteText((byte) 0);
                                appendBytes(((ByteText) Board.readSlot(statIndex + 19, (Unit) unit.slots[6])).bytes, labelText);

                                ByteText payload = new ByteText((byte) 0);
                                // different formats for specific rows
                                if (statIndex == 1) {
                                    // Row 1 shows element 1 of the stats array, a slash, then the
                                    // active count read as a signed byte.
                                    appendBytes(new ByteText(((int[]) ((Unit) unit.slots[16]).slots[4])[1], (byte) 0).bytes, payload);
                                    appendBytes(textFromString("/").bytes, payload);
                                    appendBytes(new ByteText((byte) ((Unit) unit.slots[16]).active, (byte) 0).bytes, payload);
                                } else if (statIndex == 2) {
                                    int pct = 0;
                                    if ((byte) ((Unit) unit.slots[16]).active > 0) {
                                        // Row 2 shifts element 1 left by 18 before dividing by the
                                        // active count: a value of 3 with a count of 4 gives
                                        // 196608, which new ByteText(int) then formats; a count of
                                        // 0 or less leaves 0.
                                        pct = (((int[]) ((Unit) unit.slots[16]).slots[4])[1] << 2 << 16)
                                                / (byte) ((Unit) unit.slots[16]).active;
                                    }
                                    appendBytes(new ByteText(pct).bytes, payload);
                                    appendBytes(textFromString("/").bytes, payload);
                                    appendBytes(new ByteText(4, (byte) 0).bytes, payload);
                                } else if (statIndex == 3) {
                                    Unit clock = (Unit) ((Unit) unit.slots[16]).slots[2];
                                    // Seconds of the day become hours and minutes: 45000 gives 12
                                    // and 30, and minutes below 10 get a leading 0, so 3 minutes
                                    // print as 03.
                                    int hours = clock.intSlots[0] % 86400 / 3600;
                                    appendBytes(new ByteText(hours, (byte) 0).bytes, payload);
                                    appendBytes(textFromString(":").bytes, payload);

                                    int minutes;
                                    if ((minutes = clock.intSlots[0] % 3600 / 60) < 10) {
                                        appendBytes(textFromString("0").bytes, payload);
                                    }
                                    appendBytes(new ByteText(minutes, (byte) 0).bytes, payload);
                                } else if (statIndex == 4) {
                                    // Element 4 holds seconds, shown as minutes and two-digit
                                    // seconds: 125 gives 2:05.
                                    int total = ((int[]) ((Unit) unit.slots[16]).slots[4])[statIndex];
                                    int minutes = total / 60;
                                    appendBytes(new ByteText(minutes, (byte) 0).bytes, payload);
                                    appendBytes(textFromString(":").bytes, payload);

                                    int seconds;
                                    if ((seconds = total % 60) < 10) {
                                        appendBytes(textFromString("0").bytes, payload);
                                    }
                                    appendBytes(new ByteText(seconds, (byte) 0).bytes, payload);
                                } else {
                                    // Every other row prints its stats element as a plain number.
                                    appendBytes(new ByteText(((int[]) ((Unit) unit.slots[16]).slots[4])[statIndex], (byte) 0).bytes, payload);
                                }

                                appendBytes(payload.bytes, labelText);
                                assignText(labelText, rowNode);
                                // statIndex only advances on text rows, so non-text rows do not
                                // use up a statistic.
                                statIndex++;
                            }
                            // Every row, text or not, moves the next row down by its own height.
                            cursorY += rowNode.result;
                        }
                    }
                } else {
                    Unit nameRow = (Unit) Board.readSlot(6, (Unit) unit.slots[6]);
                    Unit valueRow = (Unit) Board.readSlot(7, (Unit) unit.slots[6]);
                    short rowWidth;
                    // The row width is the width of slot 18 minus the width of slot 17 plus 5, and
                    // the value row is 10 narrower than that.
                    setSize(rowWidth = (short) (((Unit) unit.slots[18]).count - ((Unit) unit.slots[17]).count + 5),
                            ((Unit) unit.slots[13]).result, Board.getNodeAt(0, (Unit) unit.slots[13]));
                    setSize(rowWidth, nameRow.result, nameRow);
                    setSize((short) (rowWidth - 5 - 2 - 3), valueRow.result, valueRow);

                    Unit texts;
                    ByteText caption = (ByteText) Board.readSlot(15 + unit.intSlots[5],
                            (Unit) (texts = Dispatcher.acquireResource(5046426)).slots[0]);
                    // The caption's resource is released with freeTree right after its text is
                    // read, as lookupRecord does.
                    freeTree(texts);
                    assignText(caption, valueRow);

                    Unit slotRow = (Unit) Board.readSlot(8, (Unit) unit.slots[6]);
                    Unit slotLabel = Board.getNodeAt(1, slotRow);
                    int slot;
                    int choiceKey;
                    // Slot 7 maps to choice 28 and any other slot to slot + 22.
                    if ((slot = unit.intSlots[5]) == 7) {
                        choiceKey = 28;
                    } else {
                        choiceKey = slot + 22;
                    }
                    assignText(Board.readChoice(choiceKey), slotLabel);
                    Helper.resetContexts(Board.getNodeAt(0, slotRow), rowWidth, null);
                    Board.layoutScrollBar((Unit) unit.slots[14]);
                    traverseTree((Unit) unit.slots[13]);
                }
            } else {
                // Kind 151 only lays out its segments before the shared list fitting below.
                Board.layoutSegments(unit);
            }

            Unit list = (Unit) unit.slots[13];
            Unit viewport = Board.getNodeAt(0, list);
            Unit scrollBar = Board.getNodeAt(1, list);
            Unit upArrow = Board.getNodeAt(0, scrollBar);
            Unit downArrow = Board.getNodeAt(1, scrollBar);

            short width = list.count;
            short height = list.result;
            short barWidth = upArrow.count;
            short arrowHeight = upArrow.result;
            int viewWidth = width;
            int viewHeight = height;

            list.slots[5] = downArrow;
            list.slots[6] = upArrow;
            list.slots[7] = viewport;

            // find the row height and the lowest child edge
            short rowHeight = 0;
            int childCount = list.intSlots[1];
            int bottom = 0;
            for (int i = 0; i < childCount; i++) {
                Unit child;
                int childBottom;
                if ((child = ((Unit[]) list.slots[4])[i]) instanceof Unit && Board.isReachable(child.stateFlag, (short) 89)) {
                    Unit textRow = ((Unit[]) list.slots[4])[i];
                    childBottom = textRow.mask + textRow.result;
                    // rowHeight keeps the status code of the last text row, and the visible-row
                    // count below divides by it, so the list needs at least one text row.
                    rowHeight = Helper.getStatusCode(textRow);
                } else {
                    Unit other = ((Unit[]) list.slots[4])[i];
                    short top = other.mask;
                    // Non-text children count by their bottom edge only, so they can still make
                    // the content taller than the box.
                    childBottom = other.result + top;
                }
                if (childBottom > bottom) {
                    bottom = childBottom;
                }
            }

            int visibleRows = height / rowHeight;
            // With a box 100 high, rows 16 high and content ending at 130, 8 rows are needed and 6
            // fit, so the view is cut to 96 and the bar is shown.
            if (bottom / rowHeight > visibleRows) {
                viewHeight = rowHeight * visibleRows;
                viewWidth = width - barWidth;
                setPosition((short) (width - barWidth), (short) 0, scrollBar);
                setSize(barWidth, (short) viewHeight, scrollBar);
                setPosition((short) 0, (short) 0, upArrow);
                setPosition((short) 0, (short) (viewHeight - arrowHeight), downArrow);
            }

            setSize((short) viewWidth, (short) viewHeight, viewport);
            Dispatcher.updateLayout(list);
            Board.layoutScrollBar((Unit) unit.slots[14]);
            break;
        }
        }
    }

    /**
     * Kind 216 keeps the mode in element 3 of the int[] in slots[0]; every other kind keeps it in
     * intSlots[0].
     */
    public static int getMode(Unit host) {
        return host.stateFlag != 216 ? host.intSlots[0] : ((int[]) host.slots[0])[3];
    }

    public static void processState(Unit host) {
        // Mode 12 leaves the panel in slots[4] as it is; any other mode rebuilds it through
        // setNodeType.
        if (host.intSlots[0] != 12) {
            setNodeType(host.intSlots[0], (Unit) host.slots[4]);
        }
    }

    /**
     * Moves a scroll host on by one frame: the target cursor may drift, active eases toward it,
     * the scrolled view and markers follow, and in mode 3 a frame is drawn around the selected
     * entry.
     */
    public static void tick(int delta, Unit host) {
        // Zero or negative deltas count as 1, so every call moves time on.
        if (delta <= 0) {
            delta = 1;
        }
        // Time gathers in intSlots[6] and only whole sixths are spent: two calls of 4 make 8, one
        // step with 2 left over.
        host.intSlots[6] += delta;
        delta = host.intSlots[6] / 6;
        host.intSlots[6] %= 6;
        // In mode 1 the target cursor drifts by the step count times the speed in intSlots[2],
        // clamped to the span.
        if (host.intSlots[3] == 1) {
            host.cursor = (short) Dispatcher.clamp(host.cursor + delta * host.intSlots[2], Board.getSpan(host));
        }
        if (host.active != host.cursor) {
            // ease `active` toward `cursor` at `delta` steps per tick, snapping onto cursor when crossed
            short step = (short) (host.cursor < host.active ? -1 : 1);
            host.active += step * delta;
            if ((step > 0 && host.active > host.cursor) || (step < 0 && host.active < host.cursor)) {
                host.active = host.cursor;
            }
        }
        // Clamped after easing, so active never leaves the span even if the cursor was set outside
        // it.
        host.active = (short) Dispatcher.clamp(host.active, Board.getSpan(host));
        Unit scrollView = (Unit) host.slots[10];
        // The scroll view moves left by active and keeps its own y.
        setPosition((short) -host.active, ((Unit) host.slots[10]).mask, scrollView);
        // Modes 6 and 7 show the slots[8] part; every other mode hides it.
        boolean flag = host.intSlots[3] == 6 || host.intSlots[3] == 7;
        Helper.setVisibleRecursive(flag, (Unit) host.slots[8]);
        if ((Unit) host.slots[11] != null) {
            if (host.intSlots[3] == 1 || host.intSlots[3] == 2) {
                Unit marker = (Unit) host.slots[11];
                int span = Board.getSpan(host);
                short markerX;
                // With no span the marker is centred between result and limit; otherwise it slides
                // from limit at active 0 to result at active equal to span, then is offset by
                // active and half its width.
                if (span == 0) {
                    markerX = (short) ((host.result + host.limit) / 2
                            - host.active - ((Unit) host.slots[11]).count / 2);
                } else {
                    markerX = (short) (host.result
                            + (host.limit - host.result) * (span - host.active) / span
                            - host.active - ((Unit) host.slots[11]).count / 2);
                }
                setPosition(markerX,
                        (short) (((Unit) host.slots[2]).result - ((Unit) host.slots[11]).result), marker);
            }
            Helper.setVisibleRecursive(host.intSlots[3] == 1 || host.intSlots[3] == 2, (Unit) host.slots[11]);
            if (flag) {
                Dispatcher.setRect(
                        (short[]) Board
                                .readSlot(
                                        6,
                                        (Unit) ((Unit) host.slots[1]).slots[0]),
                        (Unit) host.slots[8]);
            }
        }
        // Mode 3 copies the selected entry's width, height, x and y into count, mask, priority and
        // phase, which the frame and panel layout below use.
        if (host.intSlots[3] == 3) {
            host.count = ((Unit[]) host.slots[14])[host.intSlots[4]].count;
            host.mask = ((Unit[]) host.slots[14])[host.intSlots[4]].result;
            host.priority = ((Unit[]) host.slots[14])[host.intSlots[4]].cursor;
            host.phase = ((Unit[]) host.slots[14])[host.intSlots[4]].mask;
            // which side buttons are shown: 0 both, 1 left only, 2 right only
            int variant = 0;
            // When both directions fail, variant 1 wins, since that test runs last.
            if (!Board.canSeek(1, host)) {
                variant = 2;
            }
            if (!Board.canSeek(0, host)) {
                variant = 1;
            }
            Unit group = Dispatcher.currentGroup(
                    (Unit) ((Unit) getGameRoot().slots[9]).slots[11]);
            // The result of the entry matching this host's rank in the current group; 0 marks it
            // as not discovered, which turns the panel on.
            short isDiscovered = Board.findById(rankOf(host), group).result;
            Unit panel = (Unit) host.slots[4];
            panel.active = (short) (isDiscovered == 0 ? 1 : 0);
            panel = (Unit) host.slots[4];
            int isSelected = ((Unit[]) host.slots[14])[host.intSlots[4]].cursor == host.priority
                    && ((Unit[]) host.slots[14])[host.intSlots[4]].mask == host.phase
                    && ((Unit[]) host.slots[14])[host.intSlots[4]].count == host.count
                    && ((Unit[]) host.slots[14])[host.intSlots[4]].result == host.mask ? 1 : 0;
            panel.result = (short) isSelected;
            // The frame reaches 7 pixels past the entry on every side, so it is 14 wider and 14
            // taller.
            Dispatcher.placeFrame((short) (host.priority - host.active - 7),
                    (short) (host.phase + ((Unit) host.slots[10]).mask - 7),
                    (short) (host.count + 14), (short) (host.mask + 14), host);
            panel = (Unit) host.slots[4];
            short baseX = (short) (host.priority - host.active);
            short baseY = (short) (host.phase + ((Unit) host.slots[10]).mask);
            short sprWidth = host.count;
            short sprHeight = host.mask;
            if (panel.intSlots[0] == 1) {
                short sprY = baseY;
                Unit target = Board.getParent((Unit) panel.slots[2]);
                // When the target's y plus baseY would be negative, the side buttons move to a y
                // that cancels the target's offset instead.
                if (target.mask + baseY < 0) {
                    sprY = (short) (-target.mask + ((Unit) panel.slots[2]).mask);
                }
                Unit part = (Unit) panel.slots[3];
                setPosition((short) (baseX - ((Unit) panel.slots[3]).count + 1), sprY, part);
                setPosition((short) (baseX + sprWidth), sprY, (Unit) panel.slots[4]);
                if (variant == 0) {
                    Helper.setVisibleRecursive(true, (Unit) panel.slots[3]);
                    Helper.setVisibleRecursive(true, (Unit) panel.slots[4]);
                } else if (variant == 1) {
                    Helper.setVisibleRecursive(true, (Unit) panel.slots[3]);
                    Helper.setVisibleRecursive(false, (Unit) panel.slots[4]);
                } else if (variant == 2) {
                    Helper.setVisibleRecursive(false, (Unit) panel.slots[3]);
                    Helper.setVisibleRecursive(true, (Unit) panel.slots[4]);
                }
                for (int i = 0; i < 8; i++) {
                    traverseTree(((Unit[]) panel.slots[7])[i]);
                }
                // lay out the eight frame pieces (corners, edges, bottom row) around the box
                setPosition(baseX, baseY, ((Unit[]) panel.slots[7])[0]);
                part = ((Unit[]) panel.slots[7])[1];
                setPosition((short) (baseX + ((Unit[]) panel.slots[7])[0].count), baseY, part);
                part = ((Unit[]) panel.slots[7])[1];
                // The top edge fills the width left between the two top corners: an entry 100 wide
                // with corners 8 wide gives 84.
                setSize((short) (sprWidth - ((Unit[]) panel.slots[7])[0].count - ((Unit[]) panel.slots[7])[2].count),
                        ((Unit[]) panel.slots[7])[1].result, part);
                part = ((Unit[]) panel.slots[7])[2];
                setPosition(
                        (short) (baseX + ((Unit[]) panel.slots[7])[0].count + ((Unit[]) panel.slots[7])[1].count),
                        baseY, part);
                part = ((Unit[]) panel.slots[7])[3];
                setPosition(baseX, (short) (baseY + ((Unit[]) panel.slots[7])[0].result), part);
                part = ((Unit[]) panel.slots[7])[3];
                setSize(((Unit[]) panel.slots[7])[3].count,
                        (short) (sprHeight - ((Unit[]) panel.slots[7])[0].result - ((Unit[]) panel.slots[7])[7].result), part);
                part = ((Unit[]) panel.slots[7])[4];
                setPosition((short) (baseX + sprWidth - ((Unit[]) panel.slots[7])[4].count),
                        (short) (baseY + ((Unit[]) panel.slots[7])[2].result), part);
                part = ((Unit[]) panel.slots[7])[4];
                setSize(((Unit[]) panel.slots[7])[4].count,
                        (short) (sprHeight - ((Unit[]) panel.slots[7])[2].result - ((Unit[]) panel.slots[7])[7].result), part);
                part = ((Unit[]) panel.slots[7])[5];
                setPosition(baseX,
                        (short) (baseY + ((Unit[]) panel.slots[7])[0].result
                                + ((Unit[]) panel.slots[7])[3].result),
                        part);
                part = ((Unit[]) panel.slots[7])[6];
                setPosition((short) (baseX + ((Unit[]) panel.slots[7])[5].count),
                        (short) (baseY + ((Unit[]) panel.slots[7])[0].result
                                + ((Unit[]) panel.slots[7])[3].result),
                        part);
                part = ((Unit[]) panel.slots[7])[6];
                setSize(
                        (short) (sprWidth - ((Unit[]) panel.slots[7])[5].count
                                - ((Unit[]) panel.slots[7])[7].count),
                        ((Unit[]) panel.slots[7])[6].result, part);
                part = ((Unit[]) panel.slots[7])[7];
                setPosition(
                        (short) (baseX + ((Unit[]) panel.slots[7])[5].count
                                + ((Unit[]) panel.slots[7])[6].count),
                        (short) (baseY + ((Unit[]) panel.slots[7])[0].result
                                + ((Unit[]) panel.slots[7])[3].result),
                        part);
                traverseTree((Unit) panel.slots[5]);
                // active stays on only when the entry is not discovered and it was already on.
                panel.active = (short) (isDiscovered == 0 && panel.active != 0 ? 1 : 0);
                Helper.setVisibleRecursive(panel.active != 0, (Unit) panel.slots[5]);
                // The label sits 7 above the bottom inside the button height, but never above the
                // button's bottom and never left of x 0.
                short labelY = (short) (baseY + sprHeight - (((Unit) panel.slots[3]).result + 7));
                if (labelY < (short) (baseY + ((Unit) panel.slots[3]).result)) {
                    labelY = (short) (baseY + ((Unit) panel.slots[3]).result);
                }
                short labelX = (short) (baseX - 7);
                if (labelX < 0) {
                    labelX = 0;
                }
                setPosition(labelX, labelY, (Unit) panel.slots[5]);
                Dispatcher.insertChild(Board.getParent((Unit) panel.slots[5]),
                        (Unit) panel.slots[6]);
                traverseTree((Unit) panel.slots[6]);
                // The centred badge in slots[6] shows only when the panel is selected, the entry
                // is discovered and slot 8's intSlots[2] is 0.
                Helper.setVisibleRecursive(panel.result != 0 && isDiscovered != 0
                        && ((Unit) panel.slots[8]).intSlots[2] == 0, (Unit) panel.slots[6]);
                setPosition(
                        (short) (baseX + (sprWidth - ((Unit) panel.slots[6]).count) / 2),
                        (short) (baseY + (sprHeight - ((Unit) panel.slots[6]).result) / 2),
                        (Unit) panel.slots[6]);
            }
            traverseTree((Unit) panel.slots[2]);
        }
        // Modes 4, 5, 8 and 9 notify an ancestor on every tick.
        if (host.intSlots[3] == 9 || host.intSlots[3] == 5 || host.intSlots[3] == 4 || host.intSlots[3] == 8) {
            Dispatcher.notifyAncestor(host);
        }
        // A redraw is flagged whenever the scrolled part is drawn, since it may have moved.
        if (isActive((Unit) host.slots[2])) {
            getGameRoot().shortSlots[1] = 1;
        }
    }

    public static void setup(Unit host) {
        Board.initSlots(host);
        // After Board.initSlots, model slot -1 is taken as the unit's list and stored in
        // slots[13], the slot the layout cases of execute read.
        Unit child = (Unit) Board.readSlot(-1, (Unit) host.slots[6]);
        host.slots[13] = child;
    }

    /**
     * Widens each byte as an unsigned value (0 to 255) into a char, so byte -23 becomes char 233;
     * exactly byteLen chars are read from off, with no stop at a zero byte.
     */
    public static String readString(ByteText b, int off, int byteLen) {
        char[] buf = new char[byteLen];
        for (int i = 0; i < byteLen; i++) {
            buf[i] = (char) (b.bytes[off++] & 0xff);
        }
        return new String(buf);
    }

    /**
     * Draws node onto surface, whose cursor, mask, count and result give the clip rectangle and
     * whose priority and phase give the drawing origin. Picture, fill, frame and text kinds draw
     * themselves; any other kind shifts the origin by its position minus its scroll offset and
     * draws its ready children.
     */
    public static void paint(Unit surface, Unit node) {
        switch (node.stateFlag) {
            case 212:
                Unit sub = (Unit) node.slots[2];
                if (sub == null) {
                    return;
                } else {
                    // Transform bits come from priority and phase: neither gives 0, phase alone
                    // 65536, priority alone 131072, both 196608, and each is ORed with 255 before
                    // Board.applyFlags adds the two tiling flags.
                    int transform = Board.applyFlags(255 | (node.priority == 0
                                    ? node.phase == 0 ? 0 : 65536
                                    : node.phase == 0 ? 131072 : 196608),
                            node.limit != 0, node.shortSlots[0] != 0);
                    // Either transform flag sends the draw through blitTiles. Otherwise a plain
                    // region copy is used.
                    if (node.limit != 0 || node.shortSlots[0] != 0) {
                        // The picture's own size (result and active) is the tile size, and the
                        // node's rectangle is the area tiled.
                        blitTiles(sub, sub.result, sub.active, (short) 0, (short) 0, (short) 0, (short) 0, sub.result, sub.active,
                                node.cursor, node.mask, node.count, node.result, transform, surface);
                        return;
                    } else {
                        Dispatcher.drawImageRegion(sub, node.cursor, node.mask,
                                (short) 0, (short) 0, node.count, node.result,
                                transform, surface);
                        return;
                    }
                }
            case 192:
                // A plain node has no children or scroll offset (see Board.setActiveRecursive): it
                // draws nothing.
                return;
            case 83: {
                // node rectangle in surface coordinates, clipped to the surface's bounds
                short nodeX = (short) (node.cursor + surface.priority);
                short nodeY = (short) (surface.phase + node.mask);
                short rw = node.count;
                short rh = node.result;
                // The fill colour is the three shorts in slots[2], set before the clip.
                Helper.setColor(((short[]) node.slots[2])[0], ((short[]) node.slots[2])[1], ((short[]) node.slots[2])[2],
                        surface);
                short left = nodeX;
                int surfaceRight = surface.cursor + surface.count;
                int nodeRight = left + rw;
                int surfaceBottom = surface.mask + surface.result;
                int nodeBottom = nodeY + rh;
                int right;

                // The node's rectangle is cut to the surface's: a node from x 10 to 50 on a
                // surface from 20 to 40 fills 20 to 40.
                if (surface.cursor > left) left = surface.cursor;
                short top = nodeY;
                if (surface.mask > top) top = surface.mask;
                right = surfaceRight < nodeRight ? surfaceRight : nodeRight;
                int bottom = nodeBottom < surfaceBottom ? nodeBottom : surfaceBottom;
                Helper.setClipRect(left, top, (short) (right - left), (short) (bottom - top), surface);
                Board.fillRect(left, top, (short) (right - left), (short) (bottom - top), surface);
                return;
            }
            case 21: {
                if ((Unit) node.slots[3] == null) {
                    return;
                } else {
                    // A frame with no source picture in slots[3] draws nothing; otherwise all four
                    // style flags are passed on as booleans.
                    Board.drawFrame(node.intSlots[0], surface, node.cursor, node.mask, node.count, node.result,
                            node.priority != 0, node.phase != 0, node.limit != 0, node.shortSlots[0] != 0,
                            (Unit) node.slots[3]);
                    return;
                }
            }
            case 89: {
                // An empty text, whose first byte is 0, draws nothing.
                if (((ByteText) node.slots[6]).bytes[0] == 0) return;
                Unit viewScroll = (Unit) node.slots[3];
                if (viewScroll == null) {
                    return;
                }
                // Single-line texts (phase 0, or at most one line) are drawn in one call: with run
                // data in slots[2] through renderRange, otherwise through paintSegment.
                if (node.phase == 0 || node.shortSlots[2] <= 1) {
                    if ((byte[]) node.slots[2] != null) {
                        Board.renderRange(surface, (ByteText) node.slots[6], 0, node.intSlots[0], node.cursor, node.mask, node.count, 0, 0,
                                ((short[]) node.slots[8])[0], node);
                    } else {
                        paintSegment((ByteText) node.slots[6], node.cursor, node.mask, node.count, node.result, viewScroll, (byte) node.shortSlots[0],
                                0, node.intSlots[0], ((short[]) node.slots[8])[0], surface);
                    }
                } else if ((byte[]) node.slots[2] != null) {
                    // each run record holds its end index in the high half and its start in the low half
                    int[] runs = (int[]) node.slots[7];
                    int runStart = node.shortSlots[1];
                    int runEnd = node.intSlots[0];
                    // A run record of 0x000A0003 draws characters 3 to 10, eight of them, starting
                    // at x 3 as well.
                    short drawX = (short) runs[runStart];
                    short posW = Helper.getStatusCode(node);
                    short y = node.mask;
                    while (true) {
                        Board.renderRange(surface, (ByteText) node.slots[6], drawX, (runs[runStart] >> 16) - drawX + 1, node.cursor, y,
                                node.count, drawX, Helper.findIndex(drawX, node), ((short[]) node.slots[8])[runStart], node);
                        // Each further run is one line lower, by the height Helper.getStatusCode
                        // gives the node.
                        y = (short) (y + posW);
                        runStart++;
                        // Stops once the next run starts at or past intSlots[0], the text length
                        // assignText stores.
                        if ((short) runs[runStart] >= runEnd) {
                            break;
                        }
                        drawX = (short) runs[runStart];
                    }
                } else {
                    // clipped multi-line path: lines above or below the surface's bounds are skipped,
                    // and surface.active marks a line that lies wholly inside them
                    int[] regions = (int[]) node.slots[7];
                    short numRuns = node.shortSlots[2];
                    short regionLeft = node.cursor;
                    short posY = node.mask;
                    short posX = node.count;
                    short regionTop = node.result;
                    short codeIndex = node.shortSlots[1];
                    byte posH = (byte) node.shortSlots[0];
                    short[] modes = (short[]) node.slots[8];
                    if (viewScroll == null) {
                        return;
                    }
                    // The line height comes from the font header, and the first line may be
                    // shorter by Helper.getFirstByte.
                    int lineHeight = Board.getHeaderByte(viewScroll);
                    int firstHeight = lineHeight - Helper.getFirstByte(viewScroll);
                    short vpLeftX = (short) (regionLeft + surface.priority);
                    short vpTopY = surface.phase;
                    short regionTopAbs = (short) (posY + vpTopY);
                    boolean fullyInB = vpLeftX >= surface.cursor
                            && (short) (vpLeftX + posX - 1) <= (short) (surface.cursor + surface.count - 1);
                    short vpTopAbs = surface.mask;
                    short vpBotAbs = (short) (surface.mask + surface.result - 1);
                    short regionBotAbs = (short) (regionTopAbs + regionTop - 1);
                    // overlap is how far the surface top lies below the text top; whole lines
                    // above the surface are skipped.
                    int overlap = vpTopAbs - regionTopAbs;
                    int probe = codeIndex;
                    int nextRunAbs = regionTopAbs;
                    if (overlap > 0) {
                        nextRunAbs += overlap;
                        if (overlap > firstHeight) {
                            probe = probe + 1 + (overlap - firstHeight) / lineHeight;
                            firstHeight = lineHeight;
                        }
                    }
                    // When the skip passes the last line, nothing is drawn.
                    if (probe <= numRuns - 1) {
                        short clampEnd = regionBotAbs;
                        if (regionBotAbs > vpBotAbs) {
                            clampEnd = vpBotAbs;
                        }
                        int skipped = (probe - codeIndex) * lineHeight;
                        short curY = (short) (regionTopAbs - surface.phase + skipped);
                        int clippedTopRel = nextRunAbs - vpTopY;
                        int clippedBotRel = clampEnd - vpTopY;
                        int idx = probe;
                        int lineTop = posY + skipped;
                        int lineBottom = lineTop + firstHeight;
                        do {
                            // A line counts as wholly inside when the text fits the surface
                            // horizontally and the line lies between the clipped top and bottom.
                            boolean bandInside = fullyInB && lineTop >= clippedTopRel && lineBottom - 1 <= clippedBotRel;
                            surface.active = (short) (bandInside ? 1 : 0);
                            // Each region packs its end in the high half and its start in the low
                            // half, as the runs above do.
                            int runFirst = regions[idx] & 65535;
                            int runLength = (regions[idx] >> 16) - runFirst + 1;
                            paintSegment(surface, (ByteText) node.slots[6], (short) (regionLeft + Board.alignOffset(posH, posX, modes[idx])), curY,
                                    modes[idx], runFirst, runLength, viewScroll);
                            curY += lineHeight;
                            idx++;
                            lineTop = lineBottom;
                            lineBottom += lineHeight;
                        } while (idx < numRuns && lineTop <= clippedBotRel);
                        surface.active = (short) (0);
                    }
                }
                return;
            }
            default: {
                // The shift is position minus scroll offset (limit and shortSlots[0]); the
                // matching advance at the end undoes it, so siblings draw from the same origin.
                short shiftX = (short) (node.cursor - node.limit);
                short shiftY = (short) (node.mask - node.shortSlots[0]);
                Board.advance(shiftX, shiftY, surface);
                if (node.priority != 0) {
                    // draw the children only inside the intersection of the current bounds and the node's rectangle
                    short clipX = (short) (surface.cursor - surface.priority);
                    short clipY = (short) (surface.mask - surface.phase);
                    short clipW = surface.count;
                    short clipH = surface.result;
                    short childX = node.limit;
                    short childY = node.shortSlots[0];
                    short childW = node.count;
                    int clipRight = (clipX + clipW);
                    int childRight = (childX + childW);
                    int clipBottom = (clipY + clipH);
                    int childBottom = (childY + node.result);
                    short l = childX;
                    if (clipX > l) {
                        l = clipX;
                    }
                    short t = childY;
                    if (clipY > t) {
                        t = clipY;
                    }
                    int r = childRight;
                    if (clipRight < r) {
                        r = clipRight;
                    }
                    int b = childBottom;
                    if (clipBottom < b) {
                        b = clipBottom;
                    }
                    short width = (short) (r - l);
                    short height = (short) (b - t);
                    // An empty intersection skips the children; otherwise the surface bounds are
                    // narrowed for them and restored after.
                    if (width > 0 && height > 0) {
                        Board.setBounds(l, t, width, height, surface);
                        applyToChildren(surface, node);
                        Board.setBounds(clipX, clipY, clipW, clipH, surface);
                    }
                } else {
                    applyToChildren(surface, node);
                }
                Board.advance((short) -shiftX, (short) -shiftY, surface);
                return;
            }
        }
    }

    /**
     * Wraps or clamps value into 0 to lo - 1, with lo from ranges[0]: a nonzero ranges[6] wraps
     * (with lo 5, -1 gives 4 and 5 gives 0), and zero clamps (-1 gives 0 and 5 gives 4).
     */
    public static int wrapIndex(int value, short[] ranges) {
        int lo = ranges[0];
        int hi = ranges[6];
        if (value < 0) {
            return hi != 0 ? lo - 1 : 0;
        }
        if (value >= lo) {
            return hi != 0 ? 0 : lo - 1;
        }
        return value;
    }

    /**
     * Adds the drawn parts of node to the layer unit by kind and resets what that kind keeps for a
     * fresh showing; kinds 74 and 143 add nothing, and kinds not named add slots[2].
     */
    public static void attachParts(Unit unit, Unit node)
    {
        switch (node.stateFlag)
        {
            case 1:
            case 186:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                node.intSlots[0] = 0;
                setPosition((short)0, (short)(160 - ((Unit)node.slots[4]).result - 12), (Unit)node.slots[4]);
                return;

            case 74:
            case 143:
                return;

            case 45:
                Dispatcher.linkNode(unit, node);
                return;

            case 228:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                // A kind-228 part starts disabled with intSlots[0] at 0, and its menu focus is
                // recomputed.
                Engine.setEnabled(false, node);
                node.intSlots[0] = 0;
                Helper.updateMenuFocus(node);
                return;

            case 201:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                // Scroll host: a new fill node 128 wide covers the box's height, cursor is set to
                // the scrollable extent (content width minus box width), and active starts at 0.
                node.slots[9] = new Unit(83);
                setPosition((short)0, ((Unit)node.slots[2]).mask, (Unit)node.slots[9]);
                setSize((short)128, ((Unit)node.slots[2]).result, (Unit)node.slots[9]);
                Dispatcher.insertChild(unit, (Unit)node.slots[9]);
                Helper.setVisibleRecursive(true, (Unit)node.slots[9]);
                node.cursor = (short)(((Unit)node.slots[10]).count - ((Unit)node.slots[2]).count);
                node.active = 0;

                if ((Unit)node.slots[11] != null)
                {
                    short x = (short)(node.limit + ((Unit)node.slots[11]).count / 2);

                    // When the content fits the box, the marker is centred between limit and
                    // result instead of starting at limit.
                    if (((Unit)node.slots[10]).count <= ((Unit)node.slots[2]).count)
                        x = (short)((node.limit + node.result) / 2 + ((Unit)node.slots[11]).count / 2);

                    setPosition(x, (short)(((Unit)node.slots[2]).result - ((Unit)node.slots[11]).result), (Unit)node.slots[11]);
                }

                Board.enqueue(node);
                Dispatcher.insertChild((Unit)node.slots[2], (Unit)node.slots[12]);
                // The side arrows sit 2 pixels in from each edge, raised by their own height minus
                // 7 from the content bottom.
                setPosition((short)2, (short)(((Unit)node.slots[10]).result - (((Unit)node.slots[12]).result - 8 + 1)), (Unit)node.slots[12]);
                Dispatcher.insertChild((Unit)node.slots[2], (Unit)node.slots[13]);
                setPosition((short)(((Unit)node.slots[2]).count - ((Unit)node.slots[13]).count - 2),
                           (short)(((Unit)node.slots[10]).result - (((Unit)node.slots[13]).result - 8 + 1)),
                           (Unit)node.slots[13]);
                // The host's own content part and its segments are attached inside the box, not to
                // the outer layer.
                attachParts((Unit)node.slots[2], (Unit)node.slots[4]);
                Board.initSegments((Unit)node.slots[2], 1, (Unit)node.slots[5]);
                return;

            case 202:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Helper.resetPanel(node);
                return;

            case 179:
                // The board area is fixed at 144 by 120 at offset (-8, 8).
                setPosition((short)-8, (short)8, (Unit)node.slots[2]);
                setSize((short)144, (short)120, (Unit)node.slots[2]);
                Unit target = Board.getParent((Unit)Board.readSlot(5, (Unit)((Unit)node.slots[1]).slots[0]));
                Dispatcher.insertChild(target, (Unit)node.slots[11]);
                setSize(target.count, target.result, (Unit)node.slots[11]);
                Dispatcher.linkNode(unit, node);
                Dispatcher.insertChild((Unit)node.slots[2], (Unit)node.slots[29]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[29]);
                // A new picture node (kind 212) goes into slot 21 and under slots[28]; the colour
                // in slot 18 is set to 0, 0, 0.
                node.slots[21] = new Unit(212);
                Dispatcher.insertChild((Unit)node.slots[28], (Unit)node.slots[21]);
                Dispatcher.writeTriple(Helper.makeShortVec3(0, 0, 0), (Unit)node.slots[18]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[20]);
                return;

            case 230:
                // Segments are built before the part is inserted and hidden; slots[4] then points
                // at the same part.
                Board.initSegments(unit, 0, (Unit)node.slots[3]);
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[2]);
                node.slots[4] = node.slots[2];
                return;

            default:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                return;

            case 30:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                // Kind 30 parts start hidden together with slots 6 and 5.
                Helper.setVisibleRecursive(false, (Unit)node.slots[2]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[6]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[5]);
                return;

            case 123:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                ((Unit)node.slots[2]).priority = 1;

                // The focus layer in slots[19] is attached only when intSlots[2] is nonzero, but
                // the buttons are always put inside it.
                if (node.intSlots[2] != 0)
                    Dispatcher.insertChild(unit, (Unit)node.slots[19]);

                node.active = 1;
                Helper.setFlagAndRefresh(node.intSlots[0], false, (Unit)node.slots[6]);
                Helper.setFlagAndRefresh(node.intSlots[1], false, (Unit)node.slots[7]);
                Dispatcher.insertChild((Unit)node.slots[19], (Unit)node.slots[11]);
                Dispatcher.insertChild((Unit)node.slots[19], (Unit)node.slots[12]);
                Helper.updateFocusCells(false, node);
                Helper.setVisibleRecursive(false, (Unit)node.slots[18]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[9]);
                return;

            case 146:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Helper.refreshVisibility(node);
                return;

            case 8:
            case 71:
                Dispatcher.linkNode(unit, node);

                // The four markers in slots[25] are put under slots[12] and hidden, and the whole
                // node starts hidden too.
                for (int i = 0; i < 4; i++)
                {
                    Dispatcher.insertChild((Unit)node.slots[12], ((Unit[])node.slots[25])[i]);
                    Helper.setVisibleRecursive(false, ((Unit[])node.slots[25])[i]);
                }

                Helper.setVisibleRecursive(false, node);
                return;
        }
    }

    /**
     * Offers the event to node, then to each unit Board.getParent returns, until one consumes it
     * or the chain ends at null. A unit consumes the event when its own case or Board.handleEvent
     * reports true.
     */
    public static void scanChain(Unit unit, int code, int arg, Unit node)
    {
       while (true)
       {
           Unit item = node;
           boolean processed = false;
           int idx;
           boolean animRunning;

           // These drawing and leaf kinds never take an event themselves and go straight to
           // Board.handleEvent.
           switch (item.stateFlag)
           {
               case 42:
               case 47:
               case 12:
               case 21:
               case 83:
               case 89:
               case 212:
               case 188:
               case 192:
               case 156:
               case 131:
               case 142:

               case 148:
                   processed = false;
                   break;

               default:
                   processed = Dispatcher.dispatch(unit, code, arg, item);
                   break;

               // Code -56 saves; any other code is answered as the default kinds do, by
               // Board.dispatchEvent (an id of the settings panel, Helper.handleGlobalCode).
               case 231:
                   if (code == -56)
                   {
                       Helper.saveGame(item);
                       processed = true;
                   }
                   else
                       processed = Dispatcher.dispatch(unit, code, arg, item);

                   break;

               case 118:
                   processed = Dispatcher.dispatch(unit, code, arg, item);

                   // Code -127 with arg 1 comes from an entry row; the detail view is filled only
                   // when that row is the list's selected child.
                   if (code == -127 && arg == 1)
                   {
                       idx = ((Unit)item.slots[13]).intSlots[2];

                       // A selection of -1 means nothing is selected, and a different row leaves
                       // the view as it is.
                       if (idx == -1 || unit != Helper.getChild(idx, (Unit)item.slots[13]));
                       else
                       {
                           // fill the detail view from the chosen entry
                           Unit entry = ((Unit[])item.slots[15])[idx];
                           Unit parent = (Unit)item.slots[6];
                           Unit field = (Unit)Board.readSlot(32, parent);
                           Dispatcher.writeTriple((short[])entry.slots[4], field);
                           field = (Unit)Board.readSlot(9, parent);
                           assignText(new ByteText((ByteText)entry.slots[3]), field);
                           field = (Unit)Board.readSlot(10, parent);
                           assignText(new ByteText((ByteText)entry.slots[2]), field);
                           Unit firstMark = (Unit)Board.readSlot(6, parent);
                           Unit secondMark = (Unit)Board.readSlot(7, parent);
                           Unit badge = (Unit)((Unit)getGameRoot().slots[9]).slots[10];

                           // Both marks are first taken out of the button list, each from index 0,
                           // so they can be put back fresh.
                           if (Engine.isActive(firstMark))
                               Board.removeItem((Unit)item.slots[16], 0);

                           if (Engine.isActive(secondMark))
                               Board.removeItem((Unit)item.slots[16], 0);

                           byte firstCode = 0;

                           // The buy mark (-38) appears only when the flag is on, the store mode
                           // (intSlots[4]) is 2 or 3, the MG_BUYURI_ property named after the
                           // entry is set, and the store's intSlots[0] is not 2.
                           if (Engine.isFlagged2(badge) && hasSpecialLink(badge))
                           {
                               ByteText text = (ByteText)entry.slots[1];
                               boolean found = hasValidName(Helper.readAppProperty(cloneWith(text.bytes, textFromString("MG_BUYURI_"))));

                               if (badge.intSlots[0] == 2)
                                   found = false;

                               if (found)
                               {
                                   Board.getCache();
                                   firstCode = -38;
                               }
                           }

                           firstMark.shortSlots[5] = firstCode;
                           boolean firstAttached = false;

                           if (firstCode != 0)
                           {
                               Unit list = (Unit)item.slots[16];
                               firstAttached = true;
                               insertShifted(list, firstMark, 0);
                           }

                           byte secondCode = 0;

                           // The second mark is -39 when a valid MG_CATURI_ property exists, else
                           // -34 unless the mode is 2, which leaves no mark.
                           if (Engine.isFlagged2(badge))
                           {
                               boolean matched = false;

                               if (hasSpecialLink(badge))
                               {
                                   ByteText text = (ByteText)entry.slots[1];
                                   boolean found = hasValidName(Helper.readAppProperty(cloneWith(text.bytes, textFromString("MG_CATURI_"))));

                                   if (badge.intSlots[1] == 2)
                                       found = false;

                                   if (found)
                                   {
                                       Board.getCache();
                                       secondCode = -39;
                                       matched = true;
                                   }
                               }

                               if (!matched)
                               {
                                   if (badge.intSlots[4] == 2)
                                       secondCode = 0;
                                   else
                                       secondCode = -34;
                               }
                           }

                           secondMark.shortSlots[5] = secondCode;

                           // The second mark goes after the first when the first was added,
                           // otherwise at the top.
                           if (secondCode != 0)
                               insertShifted((Unit)item.slots[16], secondMark, firstAttached ? 1 : 0);

                           // With at least one mark the first takes focus and slot 8 is enabled;
                           // with none, slot 8 is disabled.
                           if (((Unit)item.slots[16]).intSlots[1] > 0)
                           {
                               Helper.setFlagAndRefresh(0, true, (Unit)item.slots[16]);
                               Board.setFlags(true, false, true, Helper.getChild(0, (Unit)item.slots[16]));

                               if (((Unit)item.slots[16]).intSlots[1] > 1)
                                   Board.setFlags(false, false, true, Helper.getChild(1, (Unit)item.slots[16]));

                               Engine.setEnabled(true, (Unit)item.slots[8]);
                           }
                           else
                               Engine.setEnabled(false, (Unit)item.slots[8]);

                           selectEntry(Helper.getChild(0, (Unit)item.slots[16]), item);
                       }
                   }

                   break;

               case 92:
                   if (code == -111)
                       Helper.rebuildText(item);

                   processed = Dispatcher.dispatch(unit, code, arg, item);
                   break;

               case 43:
                   animRunning = false;

                   // Only while slots[10] is inactive does this page handle the event itself.
                   if (((Unit)item.slots[10]).active == 0)
                   {
                       Board.handleEvent(unit, code, arg, (Unit)item.slots[16]);

                       if (code == -111)
                       {
                           // Runs only when the event came from slots[17]. Its intSlots[2] picks
                           // the column whose entry rows are rebuilt and is copied as a byte into
                           // the root progress unit's active field.
                           if (unit == (Unit)item.slots[17])
                           {
                               Helper.buildEntryRows(((Unit)item.slots[17]).intSlots[2], item);
                               Dispatcher.updateLayout((Unit)item.slots[16]);
                               Helper.rebuildText(item);
                               ((Unit)((Unit)getGameRoot().slots[9]).slots[11]).active = (byte)((Unit)item.slots[17]).intSlots[2];
                           }

                           // Any -111 is consumed here, whichever unit sent it.
                           Dispatcher.adjustScroll((Unit)item.slots[15]);
                           animRunning = true;
                       }
                   }

                   if (animRunning)
                       processed = true;
                   else
                       processed = Dispatcher.dispatch(unit, code, arg, item);

                   break;

               case 164:
                   // -111 reapplies the filter marks and the overlay, then stores the list's
                   // selection as a byte in the player's cursor, where execute kind 164 reads it
                   // back.
                   if (code == -111)
                   {
                       refreshItems(item);
                       Helper.rebuildText(item);
                       applyMove(item);
                       ((Unit)((Unit)getGameRoot().slots[9]).slots[11]).cursor = (byte)((Unit)item.slots[14]).intSlots[2];
                   }

                   processed = Dispatcher.dispatch(unit, code, arg, item);
                   break;

               case 14:
               case 151:
               case 208:
               case 213:
                   boolean running = false;

                   // On these text pages -111 only adjusts the scroll and is consumed.
                   if (code == -111)
                   {
                       Dispatcher.adjustScroll((Unit)item.slots[14]);
                       running = true;
                   }

                   if (running)
                       processed = true;
                   else
                       processed = Dispatcher.dispatch(unit, code, arg, item);

                   break;
           }

           // A consumed event ends the walk; otherwise Board.handleEvent is tried on the same
           // unit, and only then does the walk move to the parent.
           if (processed);
           else if (Board.handleEvent(unit, code, arg, item));
           else
           {
               // pass the event on to the next unit up the chain
               node = Board.getParent(item);

               if (node != null)
                   continue;

               return;
           }

           return;
       }
    }

    /**
     * Both branches read active, so every kind counts as flagged when active is nonzero.
     */
    public static boolean isFlagged(Unit unit)
    {
        switch (unit.stateFlag)
        {
            case 228:
                return unit.active != 0 ? true : false;

            default:
                return unit.active != 0 ? true : false;
        }
    }

    /**
     * Moves a board's selection to cell value; kind 179 boards also clear their old connectors and
     * draw the route to value, and every kind ends by painting the cells.
     */
    public static void rerouteEdges(int value, Unit unit)
    {
        switch (unit.stateFlag)
        {
            case 45:
                Board.paintCells(value, unit);
                return;

            case 179:
                Board.paintCells(value, unit);

                if ((Unit[])unit.slots[19] != null)
                {
                    // Removes every connector in slots[19], up to rows times columns of slots[5],
                    // and resets the connector count.
                    for (int i = 0; i < ((Unit)unit.slots[5]).intSlots[3] * ((Unit)unit.slots[5]).intSlots[0]; i++)
                    {
                        if (((Unit[])unit.slots[19])[i] != null)
                        {
                            Dispatcher.insertChild(null, ((Unit[])unit.slots[19])[i]);
                            ((Unit[])unit.slots[19])[i] = null;
                        }

                        unit.intSlots[5] = 0;
                    }
                }

                if ((Unit[])unit.slots[23] != null)
                {
                    for (int j = 0; j < 4; j++)
                    {
                        if (((Unit[])unit.slots[23])[j] != null)
                            Dispatcher.insertChild(null, ((Unit[])unit.slots[23])[j]);
                    }
                }

                int length = 0;

                if ((Unit)unit.slots[22] != null)
                    Dispatcher.insertChild(null, (Unit)unit.slots[22]);

                // A route is drawn only when value differs from the level of the current group.
                if (getLevel(Dispatcher.currentGroup((Unit)((Unit)getGameRoot().slots[9]).slots[11])) != value)
                {
                    Unit grid = (Unit)unit.slots[5];
                    int level = getLevel(Dispatcher.currentGroup((Unit)((Unit)getGameRoot().slots[9]).slots[11]));
                    boolean sameLevel = false;

                    // The path object wraps the weight matrix of slots[5]; computeShortestPaths
                    // runs only when its stored source differs from the level.
                    Unit paths = new Unit((int[][])grid.slots[5]);

                    if (paths.intSlots[0] == level)
                        sameLevel = true;

                    if (!sameLevel)
                    {
                        paths.intSlots[0] = level;
                        computeShortestPaths(paths);
                    }

                    int[] route = new int[paths.intSlots[1]];

                    // 1000 marks unused route entries; traceChain fills the route for value, and
                    // the first 1000 left is its end.
                    for (int j = 0; j < paths.intSlots[1]; j++)
                        route[j] = 1000;

                    Dispatcher.traceChain(route, value, 0, paths);
                    Dispatcher.clearSlots(paths);

                    // the route ends at the first unused entry
                    while (route[length] != 1000)
                        length++;

                    byte col = -1;
                    byte row = -1;
                    byte backCol = -1;
                    byte backRow = -1;

                    int step = length;
                    Unit progress = (Unit)((Unit)getGameRoot().slots[9]).slots[11];

                    // intSlots[6] starts at the route's last cell; the walk may move it to the
                    // previous cell depending on the slot and flag tests.
                    unit.intSlots[6] = route[length - 1];

                    // walk the route backwards, drawing a connector for each leg
                    do {
                        int prev;

                        if (--step == 0)
                            prev = value;
                        else
                            prev = route[step - 1];

                        int cur = route[step];

                        if (unit.intSlots[6] == cur && (!Board.hasSlot(cur, unit) || Helper.isFlagEnabled(cur, progress)))
                        {
                            if (Board.hasSlot(prev, unit) && prev != unit.intSlots[2] && !Helper.isFlagEnabled(prev, progress))
                                unit.intSlots[6] = cur;
                            else
                                unit.intSlots[6] = prev;
                        }

                        byte lastCol = col;
                        byte lastRow = row;
                        col = linkCol(cur, prev, (Unit)unit.slots[5]);
                        row = linkRow(cur, prev, (Unit)unit.slots[5]);

                        // A leg that turns needs two connectors forming an L, chosen by which side
                        // the last point was on; a straight leg needs one.
                        if ((col != backCol || row != backRow) && col != -1 && row != -1 && backCol != -1 && backRow != -1)
                        {
                            if (col != backCol && row != backRow)
                            {
                                if (lastCol == backCol && lastRow > backRow || lastCol == backCol && lastRow < backRow)
                                {
                                    Helper.drawConnector(col, row, backCol, row, unit);
                                    Helper.drawConnector(backCol, backRow, backCol, row, unit);
                                }
                                else
                                {
                                    Helper.drawConnector(col, row, col, backRow, unit);
                                    Helper.drawConnector(backCol, backRow, col, backRow, unit);
                                }
                            }
                            else if (col != backCol || row != backRow)
                                Helper.drawConnector(col, row, backCol, backRow, unit);
                        }

                        backCol = linkCol(prev, cur, (Unit)unit.slots[5]);
                        backRow = linkRow(prev, cur, (Unit)unit.slots[5]);

                        Helper.drawConnector(col, row, backCol, backRow, unit);

                        // At the first leg an arrow from slots[23] is placed: index 1 or 3 when
                        // the leg runs along a column, 0 or 2 along a row, with a half-cell offset
                        // toward the leg.
                        if (step == 0)
                        {
                            int direction = 1;
                            int offsetx = 0;
                            int offsety = 0;

                            if (backCol == col)
                            {
                                if (backRow < row)
                                {
                                    direction = 1;
                                    offsety = -Board.rowHeight(unit);
                                }
                                else
                                {
                                    direction = 3;
                                    offsety = Board.rowHeight(unit);
                                }
                            }
                            else if (backRow == row)
                            {
                                if (backCol < col)
                                {
                                    direction = 0;
                                    offsetx = -Helper.getSlotWidth(unit);
                                }
                                else
                                {
                                    direction = 2;
                                    offsetx = Helper.getSlotWidth(unit);
                                }
                            }

                            Dispatcher.insertChild((Unit)unit.slots[12], ((Unit[])unit.slots[23])[direction]);

                            // The arrow is centred in its cell, shifted by half the offset, with
                            // odd sizes pulled back one pixel.
                            int x = backCol * Helper.getSlotWidth(unit) + unit.count + (Helper.getSlotWidth(unit) - ((Unit[])unit.slots[23])[direction].count + offsetx) / 2 -
                                    ((Unit[])unit.slots[23])[direction].count % 2;

                            int y = backRow * Board.rowHeight(unit) + unit.priority + (Board.rowHeight(unit) - ((Unit[])unit.slots[23])[direction].result + offsety) / 2 -
                                    ((Unit[])unit.slots[23])[direction].result % 2;

                            setPosition((short)x, (short)y, ((Unit[])unit.slots[23])[direction]);
                        }
                    } while (step > 0);

                    // A complete board detaches the marker in slots[22]; otherwise the marker is
                    // centred in the cell of intSlots[2].
                    if (Helper.isComplete(unit))
                        Dispatcher.insertChild(null, (Unit)unit.slots[22]);
                    else
                    {
                        Dispatcher.insertChild(((Unit[])unit.slots[30])[unit.intSlots[2]], (Unit)unit.slots[22]);
                        Helper.setVisibleRecursive(true, (Unit)unit.slots[22]);

                        int x = (((Unit[])unit.slots[30])[unit.intSlots[2]].count - ((Unit)unit.slots[22]).count) / 2;
                        int y = (((Unit[])unit.slots[30])[unit.intSlots[2]].result - ((Unit)unit.slots[22]).result) / 2;
                        setPosition((short)x, (short)y, (Unit)unit.slots[22]);
                    }
                }

                Helper.renderLine(unit);
                return;

            default:
                // Other kinds store value as the player's result byte unless value is already the
                // current cell.
                if (unit.intSlots[2] != value)
                    ((Unit)((Unit)getGameRoot().slots[9]).slots[11]).result = (byte)value;
        }

        Board.paintCells(value, unit);
    }

    private static boolean hasSpecialLink(Unit unit)
    {
        // Store modes 2 and 3 allow the special link marks; any other mode does not.
        if (unit.intSlots[4] == 2)
            return true;

        if (unit.intSlots[4] == 3)
            return true;

        return false;
    }

    public static void clearLinks(Unit unit)
    {
        // Stops playback for slots[0] before detaching it from its parent.
        updatePlayback((Unit)unit.slots[0]);
        Helper.reparentNode(null, (Unit)unit.slots[0]);
    }

    public static ByteText textFromString(String str) {
        // Each char keeps only its low byte, so only Latin-1 text survives as it is: char 233
        // becomes byte -23.
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); ++i) {
            bytes[i] = (byte) str.charAt(i);
        }
        ByteText bt = new ByteText((byte) 0);
        Dispatcher.copyBytesInto(bytes, 0, bytes.length, bt);
        return bt;
    }
    public static void applyFlags(Unit item, Unit marker, boolean valid) {
        // Tile 0 to 3: plus 1 when not valid, plus 2 when attached, so a valid attached item gets
        // 2 and an invalid detached one 1.
        int tile = valid ? 0 : 1;
        tile += (Dispatcher.isAttached(item)) ? 2 : 0;
        Dispatcher.selectTile(tile, marker);
    }
    // Repeats a texture cell over the given area, clipped to the canvas rectangle, optionally mirrored.
    public static void blitTiles(final Unit texture, final short tileW, final short tileH, final short originX, final short originY, final short frameX, final short frameY, final short frameWidth, final short frameHeight, final short areaX, final short areaY, final short areaWidth, final short areaHeight, final int transform, final Unit canvas) {
        // Mirroring changes which part of each tile is taken, not where it is drawn.
        final boolean mirror_h = Board.isGroupType(transform);
        final boolean mirror_v = Helper.isStereoMode(transform);
        final short offsetX = canvas.priority;
        final short offsetY = canvas.phase;
        short rectX0 = (short) (areaX + offsetX);
        short rectY0 = (short) (areaY + offsetY);
        short clipLeft = canvas.cursor;
        short clipTop = canvas.mask;
        int clipRight = clipLeft + canvas.count;
        int rectX2 = rectX0 + areaWidth;
        int clipBottom = clipTop + canvas.result;
        int rectY2 = rectY0 + areaHeight;
        // The area is cut to the canvas clip: an area from 10 to 50 on a clip from 20 to 40 keeps
        // 20 to 40.
        if (clipLeft > rectX0) rectX0 = clipLeft;
        if (clipTop > rectY0) rectY0 = clipTop;
        if (clipRight < rectX2) rectX2 = clipRight;
        if (clipBottom < rectY2) rectY2 = clipBottom;
        final short clipRegionW = (short) (rectX2 - rectX0);
        final short clipRegionH = (short) (rectY2 - rectY0);
        // Nothing is drawn when the clipped area is empty.
        if (clipRegionW <= 0 || clipRegionH <= 0) {
            return;
        }
        // Source coordinates are the clipped area relative to the canvas origin, so they line up
        // with areaX and areaY.
        final int srcX0 = rectX0 - offsetX;
        final int srcX1 = srcX0 + clipRegionW;
        final int srcY0 = rectY0 - offsetY;
        final int srcY1 = srcY0 + clipRegionH;
        for (int dirtyY = srcY0; dirtyY < srcY1; ) {
            // After clipping, dirtyY never falls below areaY, so this remainder is never negative,
            // and tileH must be nonzero. Each pass ends at the next tile edge or at the clip edge.
            // With tileH 16, areaY 0 and rows 10 to 40, the passes cover 6, 16 and 8 rows.
            final int unalignedOffsetY = (dirtyY - areaY) % tileH;
            final int finalRegionH = (tileH < unalignedOffsetY + (srcY1 - dirtyY)) ? tileH : (unalignedOffsetY + (srcY1 - dirtyY));
            final int regionH = finalRegionH - unalignedOffsetY;
            final int unclippedTileOffsetYIntoTexture = originY - unalignedOffsetY;
            final int clippedTileOffsetYIntoTexture = unclippedTileOffsetYIntoTexture < 0 ? 0 : unclippedTileOffsetYIntoTexture;
            final int unclippedPixelOffsetYIntoTile = unalignedOffsetY - originY;
            int clippedPixelOffsetYIntoTile = unclippedPixelOffsetYIntoTile < 0 ? 0 : unclippedPixelOffsetYIntoTile;
            final int unalignedFinalRegionH = frameHeight < (finalRegionH - originY) ? frameHeight : (finalRegionH - originY);
            final int regionHUnclippedBottom = unalignedFinalRegionH - clippedPixelOffsetYIntoTile;
            final int regionHUnclippedTop = regionHUnclippedBottom < 0 ? 0 : regionHUnclippedBottom;
            // When mirrored, the offset into the tile is counted from the far side: frameHeight
            // minus the visible height.
            if (mirror_v) {
                clippedPixelOffsetYIntoTile = frameHeight - unalignedFinalRegionH;
            }
            for (int dirtyX = srcX0; dirtyX < srcX1; ) {
                // Same tile-edge rule as the rows, using tileW: with tileW 16 and areaX 0, columns
                // 10 to 40 are drawn in passes of 6, 16 and 8.
                final int unalignedOffsetX = (dirtyX - areaX) % tileW;
                final int finalRegionW = (tileW < unalignedOffsetX + (srcX1 - dirtyX)) ? tileW : (unalignedOffsetX + (srcX1 - dirtyX));
                final int regionW = finalRegionW - unalignedOffsetX;
                final int unclippedTileOffsetXIntoTexture = originX - unalignedOffsetX;
                final int clippedTileOffsetXIntoTexture = unclippedTileOffsetXIntoTexture < 0 ? 0 : unclippedTileOffsetXIntoTexture;
                final int unclippedPixelOffsetXIntoTile = unalignedOffsetX - originX;
                int clippedPixelOffsetXIntoTile = unclippedPixelOffsetXIntoTile < 0 ? 0 : unclippedPixelOffsetXIntoTile;
                final int unalignedFinalRegionW = frameWidth < (finalRegionW - originX) ? frameWidth : (finalRegionW - originX);
                final int regionWUnclippedBottom = unalignedFinalRegionW - clippedPixelOffsetXIntoTile;
                final int regionWUnclippedTop = regionWUnclippedBottom < 0 ? 0 : regionWUnclippedBottom;
                // Same mirroring rule as the vertical case, using frameWidth and the visible width.
                if (mirror_h) {
                    clippedPixelOffsetXIntoTile = frameWidth - unalignedFinalRegionW;
                }
                // active is raised for each drawImageRegion call and dropped only after the whole area
                // is drawn.
                canvas.active = 1;
                Dispatcher.drawImageRegion(texture, (short) (dirtyX + clippedTileOffsetXIntoTexture), (short) (dirtyY + clippedTileOffsetYIntoTexture), (short) (frameX + clippedPixelOffsetXIntoTile), (short) (frameY + clippedPixelOffsetYIntoTile), (short) regionWUnclippedTop, (short) regionHUnclippedTop, transform, canvas);
                dirtyX += regionW;
            }
            dirtyY += regionH;
        }
        canvas.active = 0;
    }
    /**
     * currentFrame must be set before this is called; setMode is given false as its second
     * argument.
     */
    public static void setCurrentIndex(final int index) {
        // setMode is skipped when intSlots[1] already equals index.
        if (currentFrame.intSlots[1] != index) {
            Dispatcher.setMode(index, false, currentFrame);
        }
    }
    /**
     * A nonzero save writes the store's children to a record when any of them is active; zero
     * reads them back when the record store exists. Both paths return true.
     */
    public static boolean openOrSaveStore(int save, final Unit store) {
        if (save != 0) {
            // Nothing is written when no child is active, and the counter stays as it was.
            boolean anyActive = false;
            for (int i = 0; i < store.intSlots[0]; ++i) {
                if (((Unit[]) store.slots[0])[i].active != 0) {
                    anyActive = true;
                    break;
                }
            }
            if (anyActive) {
                // The writer is sized by Helper.computeSize, with byte 1 selecting write mode.
                final Unit writer = new Unit((ByteText) store.slots[1], (byte) 1, Helper.computeSize(store));
                // Save layout is the constant header, then the incremented counter, then one entry
                // per child, and the load branch reads them back in that order. A counter of 4
                // becomes 5 in both the store and the record.
                Board.writeInt(806014976, writer);
                int counter = store.intSlots[1];
                store.intSlots[1] = ++counter;
                Board.writeInt(counter, writer);
                for (int j = 0; j < store.intSlots[0]; ++j) {
                    Helper.writeNode(writer, ((Unit[]) store.slots[0])[j]);
                }
                // closeStore finishes the writer, which adds the checksum and writes the record.
                closeStore(writer);
            }
            return true;
        }
        final ByteText name = (ByteText) store.slots[1];
        RecordStore recordStore = null;
        boolean exists = true;
        try {
            // The store is opened without being created only to test that it exists, then closed
            // straight away.
            recordStore = RecordStore.openRecordStore(readString(name, 0, Helper.stringLength(name.bytes)), false);
        }
        catch (Exception ex) {
            exists = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            exists = false;
        }
        if (exists) {
            final Unit reader = new Unit((ByteText) store.slots[1], (byte) 0, Helper.computeSize(store));
            // The children are cleared before reading, so a missing or mismatched record leaves
            // them cleared.
            Dispatcher.clearSlots(store);
            // A record is read only when the reader holds a record whose checksum matched and it
            // starts with the same header constant the save writes.
            if (hasPending(reader) && Dispatcher.readInt(reader) == 806014976) {
                store.intSlots[1] = Dispatcher.readInt(reader);
                for (int k = 0; k < store.intSlots[0]; ++k) {
                    Dispatcher.parseNode(reader, ((Unit[]) store.slots[0])[k]);
                }
            }
            closeStore(reader);
        }
        return true;
    }
    
    public static void setBounds(final short x, final short y, final short width, final short height, final Unit node) {
        // Writes x, y, width and height into elements 4 to 7 of the int[] in slots[1]; applyEffect
        // op 14 uses it to save a rectangle.
        final int[] array = (int[]) node.slots[1];
        array[4] = x;
        array[5] = y;
        array[6] = width;
        array[7] = height;
    }
    /**
     * Refreshes a unit by kind: list screens flush their state, others replace their chain on the
     * game root, refresh their layer, or attach to the parent; kind 124 refreshes itself and then
     * its panel in slots[19].
     */
    public static void runInstruction(Unit unit) {
        while (true) {
            switch (unit.stateFlag) {
                case 141:
                case 183:
                case 189:
                case 191:
                case 127:
                case 120:
                case 20:
                case 95:
                    Board.flushState(unit);
                    return;

                case 116:
                case 133:
                case 88:
                case 196:
                case 99:
                case 223:
                case 175:
                case 72:
                    Board.replaceChain(unit, getGameRoot());
                    return;

                case 185:
                    Board.dispatchEvent((short) 4, unit);
                    return;

                case 124:
                    Dispatcher.refreshLayerScreen(unit);
                    // The loop runs again on the panel, so a kind-124 unit needs a panel of a kind
                    // that returns.
                    unit = (Unit) unit.slots[19];
                    break;

                case 61:
                case 104:
                    Dispatcher.refreshLayerScreen(unit);
                    return;

                case 181:
                case 171:
                case 151:
                case 3:
                case 14:
                case 208:
                case 213:
                    Board.replaceChain(unit, getGameRoot());
                    Board.replaceChain((Unit) unit.slots[13], getGameRoot());
                    return;

                case 118:
                    Board.flushState(unit);
                    Board.replaceChain((Unit) unit.slots[16], getGameRoot());
                    return;

                case 33:
                case 31:
                    attachToParent(unit);
                    return;

                case 43:
                    attachToParent(unit);
                    if (((Unit) unit.slots[10]).active == 0) {
                        Dispatcher.renderByKind(unit);
                    }
                    return;

                case 164:
                    attachToParent(unit);
                    refreshItems(unit);
                    if (((Unit) unit.slots[10]).active == 0) {
                        Dispatcher.renderByKind(unit);
                    }
                    return;

                case 92:
                    Board.flushState(unit);
                    Helper.rebuildText(unit);
                    return;
                default:
                    final short stateFlag = unit.stateFlag;
                    boolean initState;
                    // Kinds 139 and 117 refresh their view only while their linked unit's cursor
                    // equals its active; kind 217 always refreshes; every other kind runs
                    // Helper.initNodeState.
                    if (stateFlag != 139 && stateFlag != 117) {
                        initState = (stateFlag != 217);
                    }
                    else {
                        final Unit linked = (Unit) unit.slots[2];
                        initState = (linked.cursor != linked.active);
                    }
                    if (initState) {
                        Helper.initNodeState(unit);
                    }
                    else {
                        Dispatcher.refreshView(unit);
                    }
                    return;
            }
        }
    }
    private static boolean hasValidName(final ByteText name) {
        // A valid name is non-empty and is neither "NULL" nor "null".
        return Helper.stringLength(name.bytes) > 0 && !Board.sameKey(textFromString("NULL"), name) && !Board.sameKey(textFromString("null"), name);
    }
    public static Unit loadArrays(final Unit source, final Unit target) {
        // Fills target's arrays from the source stream by kind; every kind reads its header bytes
        // into slots[0].
        switch (target.stateFlag) {
            case 91: {
                target.slots[2] = (short[]) Dispatcher.readValue((byte) 52, false, source);
                target.slots[3] = new short[Dispatcher.readInt(source)];
                target.slots[0] = Board.allocBytes(17, source);
                // A header version byte above 3 means a pair table follows: a count, then one
                // int[] per pair, which paintSegment reads as kerning.
                if (((byte[]) target.slots[0])[0] > 3) {
                    target.active = Helper.readShort(source);
                    if (target.active > 0) {
                        target.slots[1] = new int[target.active][];
                    }
                    for (int i = 0; i < target.active; ++i) {
                        ((int[][]) target.slots[1])[i] = (int[]) Dispatcher.readValue((byte) 111, false, source);
                    }
                    break;
                }
                break;
            }
            case 111: {
                // Kind 111 reads a count of three-byte records plus 4 bytes: a count of 10 reads
                // 34 bytes.
                target.slots[0] = Board.allocBytes(Helper.readShort(source) * 3 + 4, source);
                break;
            }
            default: {
                target.slots[0] = Board.allocBytes(Dispatcher.readInt(source), source);
                break;
            }
        }
        return target;
    }
    /**
     * Counts which of six choice names occur in the text of textId, then applies a flag for each
     * counted bucket from intSlots[0] on.
     */
    public static void tallyItems(final int category, final int textId) {
        final Unit root = getGameRoot();
        final Unit tally = (Unit) ((Unit) root.slots[9]).slots[4];
        final ByteText lookupEntry = Helper.loadDefaultText(textId);
        Helper.resetBuffers(tally);
        boolean unmatched = true;
        if (category != 7) {
            for (int i = 0; i < 6; ++i) {
                // A bucket counts when its choice text occurs anywhere in the entry text.
                if (Dispatcher.indexOfBytes(Board.readChoice((i == 7) ? 28 : (i + 29)), lookupEntry) != -1) {
                    ++((int[]) tally.slots[0])[i];
                    unmatched = false;
                }
            }
        }
        // Bucket 6 counts entries that matched no other bucket, and every entry when category is 7.
        if (unmatched) {
            ++((int[]) tally.slots[0])[6];
        }
        // Each nonzero bucket from intSlots[0] on is applied once, with intSlots[0] moved past it;
        // bucket 6 is applied as target 7.
        while (true) {
            int nextTarget;
            for (nextTarget = tally.intSlots[0]; nextTarget < 7; ++nextTarget) {
                if (((int[]) tally.slots[0])[nextTarget] != 0) {
                    break;
                }
            }
            if (nextTarget >= 7) {
                break;
            }
            final Unit list = (Unit) ((Unit) ((Unit) root.slots[9]).slots[11]).slots[4];
            nextTarget = -1;
            for (int i = tally.intSlots[0]; i < 7; ++i) {
                if (((int[]) tally.slots[0])[i] != 0) {
                    nextTarget = ((i == 6) ? 7 : i);
                    tally.intSlots[0] = i + 1;
                    break;
                }
            }
            Helper.applyFlag(nextTarget, textId, list);
        }
    }

  
    public static void initTables(final Unit unit) {
        // Board parts come from the resource in slots[1]: slots 0 to 2, then twelve entries from
        // slot 27.
        unit.slots[2] = (Unit) Board.readSlot(0, (Unit) ((Unit) unit.slots[1]).slots[0]);
        unit.slots[11] = (Unit) Board.readSlot(1, (Unit) ((Unit) unit.slots[1]).slots[0]);
        Helper.setVisibleRecursive(true, (Unit) unit.slots[11]);
        unit.slots[12] = (Unit) Board.readSlot(2, (Unit) ((Unit) unit.slots[1]).slots[0]);
        for (int i = 0; i < 12; ++i) {
            ((Unit[]) unit.slots[10])[i] = (Unit) Board.readSlot(i + 27, (Unit) ((Unit) unit.slots[1]).slots[0]);
        }
        // The panel in slots[4] is processed last, after all parts are in place.
        Helper.processState((Unit) unit.slots[4]);
    }

 
    public static void paintSegment(final ByteText text, final short x, final short y, final short width, final short height, final Unit block, final byte align, final int start, final int count, final short textWidth, final Unit target) {
        // A text starting with 0 at start draws nothing.
        if (text.bytes[start] == 0) {
            return;
        }
        final short left = (short) (x + target.priority);
        final short top = (short) (y + target.phase);
        final short clipX = target.cursor;
        final short clipY = target.mask;
        final short clipWidth = target.count;
        final short clipHeight = target.result;
        // A segment wholly inside the clip sets target.active; one wholly outside returns, and a
        // partial one draws with active left 0.
        if (left >= clipX && top >= clipY && (short) (left + width - 1) <= (short) (clipX + clipWidth - 1) && (short) (top + height - 1) <= (short) (clipY + clipHeight - 1)) {
            target.active = 1;
        }
        else {
            if (left + width <= clipX || top + height <= clipY || clipX + clipWidth <= left || clipY + clipHeight <= top) {
                return;
            }
        }
        // Board.alignOffset shifts x inside width by the alignment; target.active is cleared
        // afterwards.
        paintSegment(target, text, (short) (x + Board.alignOffset(align, width, textWidth)), y, textWidth, start, count, block);
        target.active = 0;
    }

    public static void writeShort(final short value, final Unit unit) {
        // High byte first: 0x1234 appends 0x12 and then 0x34.
        Dispatcher.appendByte((byte) (value >> 8), unit);
        Dispatcher.appendByte((byte) value, unit);
    }
    // Dijkstra over the weight matrix in slot 2 (-1 = no edge); distances in slot 0, predecessors in slot 1.
    public static void computeShortestPaths(final Unit graph) {
        final int[] visited = new int[graph.intSlots[1]];
        for (int i = 0; i < graph.intSlots[1]; ++i) {
            visited[i] = 0;
        }
        ((int[]) graph.slots[0])[graph.intSlots[0]] = 0;
        int allVisited;
        do {
            allVisited = 1;
            for (int j = 0; j < graph.intSlots[1]; ++j) {
                if (visited[j] != 1) {
                    allVisited = 0;
                    break;
                }
            }
            if (allVisited != 0) {
                return;
            }
            int nearest = -1;
            // Only unvisited nodes with a distance below 1001 can be picked. Every node must
            // therefore reach a distance under 1001 before the loop ends; otherwise nearest stays -1
            // and visited[-1] throws.
            int min = 1001;
            for (int i = 0; i < graph.intSlots[1]; ++i) {
                if (visited[i] != 1 && ((int[]) graph.slots[0])[i] < min) {
                    min = ((int[]) graph.slots[0])[i];
                    nearest = i;
                }
            }
            visited[nearest] = 1;
            for (int neighbor = 0; neighbor < graph.intSlots[1]; ++neighbor) {
                // A weight of -1 means no edge; a shorter distance also records nearest as the
                // predecessor in slots[1].
                if (((int[][]) graph.slots[2])[nearest][neighbor] != -1 && visited[neighbor] != 1) {
                    final int distance = ((int[]) graph.slots[0])[nearest] + ((int[][]) graph.slots[2])[nearest][neighbor];
                    if (distance < ((int[]) graph.slots[0])[neighbor]) {
                        ((int[]) graph.slots[0])[neighbor] = distance;
                        ((int[]) graph.slots[1])[neighbor] = nearest;
                    }
                }
            }
        } while (true);
    }

    public static void releaseLock() {
        final int[] depths = Engine.lockDepths;
        // Counter 1 belongs to the frame loop thread (Dispatcher.renderThread, recorded by
        // Unit.run) and counter 0 to every other thread, as in Dispatcher.acquireLock.
        final int index = (Thread.currentThread() == Dispatcher.renderThread)?1:0;
        --depths[index];
    }

    public static boolean replacePlaceholder(final ByteText text, final ByteText placeholder, final ByteText replacement) {
        // Only the first occurrence is replaced, and the placeholder's length is what gets
        // overwritten.
        final int index = Dispatcher.indexOfBytes(placeholder, text);
        if (index != -1) {
            Board.insertText(index, replacement, Helper.stringLength(placeholder.bytes), text);
        }
        return index != -1;
    }
    public static boolean isBlocked(final Unit node) {
        // The node's id is looked up among the children of its grandparent, and its index there
        // selects the table entry.
        final Unit target = Board.getParent(Board.getParent(node));
        final boolean[] array = (boolean[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[1];
        final boolean[] array2 = (boolean[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[2];
        final boolean[] array3 = (boolean[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[0];
        final short eventId = Helper.findAncestorValue(node);
        final int index = Dispatcher.findIndex(target, eventId);
        boolean allowed = false;
        // Flags 56–61, 62–70 and 71–78 select tables of 6, 9 and 8 entries, so index is
        // shifted by 0, 6 and 15. Any other flag leaves allowed false, so the method returns true.
        if (eventId >= 56 && eventId <= 61) {
            allowed = array[index];
        }
        else if (eventId >= 62 && eventId <= 70) {
            allowed = array2[index - 6];
        }
        else if (eventId >= 71 && eventId <= 78) {
            // The third table starts after 6 + 9 entries, so child index 15 maps to entry 0.
            allowed = array3[index - 6 - 9];
        }
        return !allowed;
    }
    public static void assignText(final ByteText text, Unit target) {
        // Kind-138 wrappers are followed through the first child of their slots[0] to the unit
        // that holds the text.
        while (target.stateFlag == 138) {
            target = Board.getNodeAt(0, (Unit) target.slots[0]);
        }
        target.slots[6] = text;
        // The length is recomputed, then masking, tags and the root layout are brought up to date
        // in that order.
        target.intSlots[0] = Helper.stringLength(((ByteText) target.slots[6]).bytes);
        Board.maskText(target);
        Helper.simplifyTags(target);
        Helper.refreshRoot(target);
        target.shortSlots[1] = ((0 >= target.shortSlots[2] && target.shortSlots[2] > 0) ? ((short)(target.shortSlots[2] - 1)) : 0);
        // A redraw is flagged when the target is drawn.
        if (isActive(target)) {
            getGameRoot().shortSlots[1] = 1;
        }
    }
   
    public static void closeStore(final Unit unit) {
        // Kind 18 closes its media player under the engine lock; other kinds finish a record
        // buffer once.
        if (unit.stateFlag == 18) {
            if ((Player) unit.slots[2] == null) {
                return;
            }
            Dispatcher.acquireLock();
            // The node is released from the cache buffer before its player is closed; close errors
            // are ignored.
            Dispatcher.releaseNode(unit, (Unit) Dispatcher.getCachedBuffer().slots[0]);
            try {
                ((Player) unit.slots[2]).close();
            }
            catch (Exception ex) {}
            unit.slots[2] = null;
            releaseLock();
        }
        else {
            // active marks a buffer already closed, so a second call does nothing.
            if (unit.active != 0) {
                return;
            }
            unit.active = 1;
            if ((byte[]) unit.slots[0] == null) {
                return;
            }
            // Writing buffers (cursor byte nonzero) get a CRC-32 over the bytes after the first
            // four, written at position 0 once intSlots[1] is reset.
            if ((byte)unit.cursor != 0) {
                final int value = (int)crc32((byte[]) unit.slots[0], 4, unit.intSlots[2] - 4);
                unit.intSlots[1] = 0;
                Board.writeInt(value, unit);
                // The record store is replaced with the first intSlots[2] bytes of the buffer.
                readWriteRecord((ByteText)unit.slots[2], (byte[]) unit.slots[0], unit.intSlots[2], true);
            }
            // Both references are dropped, so the buffer cannot be written again.
            unit.slots[0] = null;
            unit.slots[2] = null;
        }
    }

    public static void notifyIfActive(final int duration) {
        // Vibrates for duration milliseconds only when the cached option flag is on.
        if (isFlagged2(Dispatcher.getCachedTable())) {
            vibrateIfEnabled(duration, Dispatcher.getCachedTable());
        }
    }
	
    public static void updateBounds(final Unit start, final Unit overlay) {
        Unit target = start;
        Unit list = null;
        // Climbs to the nearest list (kind 42 or below, as Board.isReachable tests); none found
        // changes nothing.
        while (target != null) {
            if (target instanceof Unit && Board.isReachable(target.stateFlag, (short)42)) {
                list = target;
                break;
            }
            target = Board.getParent(target);
        }
        if (list != null) {
            int none = -1;
            int first;
            int last = first = none;
            // With intSlots[1] of 5, lastIndex is 4. The front scan checks children 0 to 3 and the back
            // scan checks 4 down to 1.
            final int lastIndex = list.intSlots[1] - 1;
            for (int i = 0; i < lastIndex; ++i) {
                if (first == -1 && Helper.getChild(i, list).shortSlots[1] != 0) {
                    first = i;
                }
                if (last == -1 && Helper.getChild(lastIndex - i, list).shortSlots[1] != 0) {
                    last = lastIndex - i;
                }
                if ((first | last) != none) {
                    break;
                }
            }
            // Child 0 of overlay shows only when the first flagged child is not at intSlots[2] and
            // the first and last differ. When no child is flagged, both are -1, so both children
            // are hidden.
            Helper.setVisibleRecursive(list.intSlots[2] != first && first != last, Board.getNodeAt(0, overlay));
            Helper.setVisibleRecursive(list.intSlots[2] != last && first != last, Board.getNodeAt(1, overlay));
        }
    }
    private static Unit getByIndex(final int index, final Unit table) {
        // Only the low 15 bits select the entry: 0x18005 gives 5, the same slot acquire uses.
        return ((Unit[]) table.slots[1])[index & Short.MAX_VALUE];
    }  

	/**
	 * Maps a key code to an action: -9996 to -9999 give 1 to 4, -5 gives 7, -6 13, -7 14, * 16, #
	 * 15, digits 0 to 9 give 17 to 26, and other keys fall back to the canvas game action.
	 */
	public static int keyToAction(int key) {
		int action = 0;
		if (key == -9996) {
			action = 1;
		} else if (key == -9997) {
			action = 2;
		} else if (key == -9998) {
			action = 3;
		} else if (key == -9999) {
			action = 4;
		} else if (key == 99999) {
			action = 9;
		} else if (key == 99999) {
			action = 10;
		} else if (key == Canvas.KEY_STAR) {
			action = 16;
		} else if (key == Canvas.KEY_POUND) {
			action = 15;
		} else if (key == -5) {
			action = 7;
		} else if (key == -6) {
			action = 13;
		} else if (key == -7) {
			action = 14;
		} else if (key == 99999) {
			action = 0;
		} else if (key == 99999) {
			action = 0;
		} else if (key == 99999) {
			action = 0;
		} else if (key == 99999) {
			action = 0;
		} else if (key == 99999) {
			action = 0;
		} else if (key == 99999) {
			action = 0;
		} else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			// KEY_NUM5 (53) gives 22.
			action = key - Canvas.KEY_NUM0 + 17;
		} else {
			switch (key) {
			case Canvas.KEY_POUND:
				action = 15;
				break;
			case 8:
				action = 10;
				break;
			case Canvas.KEY_STAR:
				action = 16;
				break;
			case 0:
				action = 0;
				break;
			default:
				if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
					action = key - Canvas.KEY_NUM0 + 17;
				} else {
					switch (key) {
					case Canvas.KEY_POUND:
						action = 15;
						break;
					case 8:
						action = 10;
						break;
					case Canvas.KEY_STAR:
						action = 16;
						break;
					default:
						break;
					}
				}
				// unmapped keys fall back to the canvas game action
				if (action == 0) {
					// Errors from the display or its current screen are caught and leave action 0.
					try {
						switch (((Canvas) Display.getDisplay((clue) boardNode.slots[5]).getCurrent()).getGameAction(key)) {
						case Canvas.UP:
							action = 1;
							break;
						case Canvas.LEFT:
							action = 3;
							break;
						case Canvas.RIGHT:
							action = 4;
							break;
						case Canvas.DOWN:
							action = 2;
							break;
						case Canvas.FIRE:
							action = 7;
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return action;
	}

	public static boolean isMatching(Unit e) {
		// True when the stats unit's slot value is among the player's values.
		return Helper.hasValue(resolveSlot((Unit) e.slots[8]), e);
	}

	public static ByteText resolveTarget(Unit v) {
		// Kind 210 shows its text and may tally it; other kinds pick text entry 2 when counted,
		// else 0, 3 or 1 by level.
		if (v.stateFlag == 210) {
			ByteText result = Helper.loadDefaultText(v.intSlots[1]);
			if (v.active != 0) {
				tallyItems(-1, v.intSlots[1]);
			}
			return result;
		}
		int idx;
		if (getCount((Unit) v.slots[1]) == 0) {
			if (Dispatcher.getLevel((Unit) v.slots[1]) == 0) {
				idx = 0;
			} else if (Dispatcher.getLevel((Unit) v.slots[1]) == 1) {
				idx = 3;
				// Level 1 also tallies the item under its slot and the id at entry 3.
				tallyItems(resolveSlot((Unit) v.slots[1]), ((int[]) ((Unit) v.slots[1]).slots[2])[3]);
			} else {
				idx = 1;
			}
		} else {
			idx = 2;
		}
		return Helper.loadDefaultText(((int[]) ((Unit) v.slots[1]).slots[2])[idx]);
	}

	public static void updateScrollArrows(Unit widget) {
		// Shows both arrows only when scrolling to the first or last item would move the view;
		// with no items both hide.
		if ((Unit) widget.slots[5] != null) {
			boolean showIndicators = false;
			if (widget.intSlots[1] > 0) {
				short[] offsets = new short[2];
				Unit slide1 = (Unit) widget.slots[7];
				Helper.computeSlideOffsets(offsets, Helper.selectMatching(widget), false, slide1);
				boolean firstXZero;
				if (offsets[0] == 0) {
					firstXZero = true;
				} else {
					firstXZero = false;
				}
				boolean firstYZero;
				if (offsets[1] == 0) {
					firstYZero = true;
				} else {
					firstYZero = false;
				}
				Unit slide2 = (Unit) widget.slots[7];
				Helper.computeSlideOffsets(offsets, Dispatcher.findLastHit(widget), true, slide2);
				boolean lastXZero;
				if (offsets[0] == 0) {
					lastXZero = true;
				} else {
					lastXZero = false;
				}
				boolean lastYZero;
				if (offsets[1] == 0) {
					lastYZero = true;
				} else {
					lastYZero = false;
				}
				// All four offsets being 0 means everything already fits, so the arrows hide.
				if ((firstXZero != false) && (firstYZero != false) && (lastXZero != false) && (lastYZero != false)) {
					showIndicators = false;
				} else {
					showIndicators = true;
				}
			}
			Helper.setVisibleRecursive(showIndicators, (Unit) widget.slots[5]);
			Helper.setVisibleRecursive(showIndicators, (Unit) widget.slots[6]);
		}
	}

	public static void forwardLink(Unit pair, Unit stateHolder) {
		// Links pair to the unit in slots[1] of the state holder.
		Board.link(pair, (Unit) stateHolder.slots[1]);
	}

	/**
	 * Returns the text from intSlots[0] up to the next separator. Separators at the start are
	 * skipped: with active 0 all of them, otherwise one, so "a,,b" gives "a" then "b", or "a", an
	 * empty token and "b".
	 */
	public static ByteText readToken(Unit tokens) {
		byte[] buf = ((ByteText) tokens.slots[1]).bytes;
		int matchLen = Helper.stringLength(((ByteText) tokens.slots[0]).bytes);
		int bufLen = Helper.stringLength(((ByteText) tokens.slots[1]).bytes);
		int i = tokens.intSlots[0] - 1;
		boolean freshMatch = true;
		while (i < bufLen) {
			i++;
			// A non-matching position just moves on; the loop stops at the end of the text.
			if (!matchBytes(buf, i, matchLen, tokens)) {
				continue;
			}
			// A separator found after some text, or a second one once only one may be skipped,
			// ends the token.
			if ((tokens.intSlots[0] != i) || (freshMatch == false)) {
				break;
			}
			if (tokens.active == 0) {
				freshMatch = true;
			} else {
				freshMatch = false;
			}
			tokens.intSlots[0] += matchLen;
			i += matchLen - 1;
		}
		ByteText found = new ByteText((ByteText) tokens.slots[1], tokens.intSlots[0], i - tokens.intSlots[0]);
		// intSlots[0] is left on the ending separator, which the next call skips.
		tokens.intSlots[0] = i;
		return found;
	}

	/**
	 * Moves a screen on to its next state by kind: 61 and 104 assign actions, 78 applies its
	 * command and may dispatch, list kinds assign actions and render, 124 steps to its panel,
	 * others flush.
	 */
	public static void advanceState(Unit node) {
		for (;;) {
			short sf = node.stateFlag;
			if ((sf == 61) || (sf == 104)) {
				Helper.assignActions(node);
				return;
			}
			if (sf != 78) {
				if ((sf == 33) || (sf == 31) || (sf == 43) || (sf == 164)) {
					break;
				}
				if (sf != 124) {
					Dispatcher.flushChildren(node);
					return;
				}
				node = (Unit) node.slots[19];
			} else {
				Unit e;
				// The slots[11] part of the board is shown unless its mode is 6.
				if ((e = (Unit) node.slots[2]).intSlots[5] != 6) {
					Helper.setVisibleRecursive(true, (Unit) e.slots[11]);
				}
				Board.setMode(1, (Unit) node.slots[2]);
				Dispatcher.flushChildren(node);
				Helper.applyCommand((Unit) node.slots[6]);
				// Event 2 goes to slots[4] only when no segment is pending.
				if (!Helper.hasPendingSegment((Unit) ((Unit) getGameRoot().slots[9]).slots[11])) {
					Board.dispatchEvent(2, (Unit) node.slots[4]);
				}
				return;
			}
		}
		Helper.assignActions(node);
		Dispatcher.renderByKind(node);
	}

	public static void setFlag(boolean on, Unit dest) {
		// Appends one byte, 1 for true and 0 for false.
		if (on) {
			Dispatcher.appendByte((byte) 1, dest);
		} else {
			Dispatcher.appendByte((byte) 0, dest);
		}
	}

	/**
	 * Restores position saved to intSlots[0] and emits a branch; kind 78 dispatches slots[5] first
	 * and kind 117 resets its channel type.
	 */
	public static void restorePosition(int saved, Unit target) {
		short sf = target.stateFlag;
		if (sf != 78) {
			if ((sf != 139) && (sf != 57)) {
				if (sf != 117) {
					target.intSlots[0] = saved;
					Dispatcher.emitBranch(target);
					return;
				}
				Board.setMode(1, (Unit) target.slots[2]);
				Helper.setChannelType(resolveSlot(Dispatcher.currentGroup((Unit) ((Unit) getGameRoot().slots[9]).slots[11])), target);
				target.intSlots[0] = saved;
				Dispatcher.emitBranch(target);
				return;
			}
			target.intSlots[0] = saved;
			Dispatcher.emitBranch(target);
			return;
		}
		Board.dispatch((Unit) target.slots[5]);
		target.intSlots[0] = saved;
		Dispatcher.emitBranch(target);
	}

	public static void appendNode(Unit layer, short x, short y, short width, short height, short[] color, Unit grid) {
		((Unit[]) grid.slots[9])[grid.intSlots[3]] = new Unit(83);
		Dispatcher.insertChild(layer, ((Unit[]) grid.slots[9])[grid.intSlots[3]]);
		setPosition(x, y, ((Unit[]) grid.slots[9])[grid.intSlots[3]]);
		setSize(width, height, ((Unit[]) grid.slots[9])[grid.intSlots[3]]);
		Dispatcher.writeTriple(color, ((Unit[]) grid.slots[9])[grid.intSlots[3]]);
		// The count moves on only after the node is placed, coloured and inserted.
		grid.intSlots[3] += 1;
	}

	public static void freeTree(Unit node) {
		Unit children = (Unit) ((Unit) getGameRoot().slots[9]).slots[7];
		// Every call drops one reference. The children listed by Dispatcher.fillDependencies are
		// released recursively whether or not this node reached zero, and it must report at most 15.
		node.intSlots[1] -= 1;
		int refcount = node.intSlots[1];
		int count = Board.operandSize(node);
		if (refcount == 0) {
			Unit sub;
			if ((sub = (Unit) node.slots[0]) != null) {
				// The resource is released only when it is satisfiable or carries a payload; the
				// reference is dropped either way.
				if ((isSatisfiable(sub) != false) || (Helper.hasPayload(sub) != false)) {
					Board.releaseState(sub);
				}
				node.slots[0] = null;
			}
			node.intSlots[1] = 0;
		}
		int[] refs = new int[15];
		// Dependencies come from the operand size read before the release, so they are found even
		// after slots[0] is cleared.
		int size = Dispatcher.fillDependencies(count, refs);
		for (int j = 0; j < size; j++) {
			freeTree(getByIndex(refs[j], children));
		}
	}

	private static byte linkCol(int from, int to, Unit map) {
		// Reads element [from][to] of the byte table in slots[1]; linkRow reads the same pair from
		// slots[0].
		return ((byte[][]) map.slots[1])[from][to];
	}

	public static short borderWidth(Unit grid) {
		// Kind 179 boards use 2 and every other kind 3.
		int kind = grid.stateFlag;
		if (kind != 179) {
			return 3;
		}
		return 2;
	}

	/**
	 * Inserts item at position and moves later items one index and one cell height down: inserting
	 * at 0 into two items puts them at y 1 × h and 2 × h.
	 */
	private static void insertShifted(Unit holder, Unit item, int position) {
		Helper.setVisibleRecursive(true, item);
		int index = holder.intSlots[1];
		// The count grows before the shift, so the last index used is the old count.
		holder.intSlots[1] += 1;
		short cellSize = item.result;
		while (index > position) {
			Dispatcher.storeChild(index, ((Unit[]) holder.slots[4])[index - 1], holder);
			setPosition((short) 0, (short) (index * cellSize), ((Unit[]) holder.slots[4])[index]);
			index--;
		}
		Dispatcher.storeChild(position, item, holder);
		setPosition((short) 0, (short) (cellSize * position), item);
		// The arrows and layout are refreshed after the insert.
		updateScrollArrows(holder);
		Dispatcher.layoutChildren(holder);
	}

	public static void initNode2(Unit widget, Unit parent, Unit node) {
		// 9999 marks the four short fields as unset, and both arrays start with only nulls.
		node.slots[0] = widget;
		node.slots[8] = null;
		node.slots[10] = new Unit[12];
		node.slots[6] = null;
		node.slots[9] = null;
		node.slots[7] = new Unit[48];
		node.slots[3] = widget;
		node.slots[5] = parent;
		node.intSlots[2] = 12;
		node.active = 9999;
		node.result = 9999;
		node.shortSlots[0] = 9999;
		node.shortSlots[1] = 9999;
		for (int i = 0; i < 48; i += 1) {
			((Unit[]) node.slots[7])[i] = null;
		}
		for (int i = 0; i < 12; i += 1) {
			((Unit[]) node.slots[10])[i] = null;
		}
	}

	public static void reset(Unit target) {
		// Unregisters the unit before its view is refreshed.
		Helper.unregister(target);
		Dispatcher.refreshView(target);
	}

	private static byte linkRow(int from, int to, Unit map) {
		return ((byte[][]) map.slots[0])[from][to];
	}

	/**
	 * Relinks a part and its sub-parts: 230 relinks slot 3 then follows slot 2; 202, 193 and 84
	 * follow slot 2; 123 relinks three parts and lays out; others relink to their parent.
	 */
	public static void traverseTree(Unit sub) {
		for (;;) {
			switch (sub.stateFlag) {
			case 230:
				traverseTree((Unit) sub.slots[3]);
				sub = (Unit) sub.slots[2];
				break;
			case 202:
			case 193:
			case 84:
				sub = (Unit) sub.slots[2];
				break;
			case 123:
				traverseTree((Unit) sub.slots[2]);
				traverseTree((Unit) sub.slots[10]);
				traverseTree((Unit) sub.slots[16]);
				refreshLayout(sub);
				return;
			default:
				Board.relink(sub, (Unit) sub.slots[1]);
				// A redraw is flagged when the relinked part is drawn.
				if (isActive(sub)) {
					getGameRoot().shortSlots[1] = 1;
				}
				return;
			}
		}
	}

	public static int mapIndex(int p) {
		// 0 to 3 map to themselves; anything else gives -1.
		int out = -1;
		switch (p) {
		case 0:
			out = 0;
			break;
		case 1:
			out = 1;
			break;
		case 2:
			out = 2;
			break;
		case 3:
			out = 3;
			break;
		}
		return out;
	}

	private static void applyMove(Unit engine) {
		int dir;
		// The selected cell of slots[14] is the one the overlay follows.
		Unit cell = Helper.getChild(dir = ((Unit) engine.slots[14]).intSlots[2], (Unit) engine.slots[14]);
		int base = -3;
		Unit overlay = (Unit) Board.readSlot(4, (Unit) ((Unit) engine.slots[5]).slots[0]);
		// A cell that starts a group (first type, kind or level) gets 12, others -3, and both are
		// lowered by 22.
		if ((dir == engine.intSlots[6]) || (dir == engine.intSlots[7]) || (dir == engine.intSlots[5])) {
			base = 12;
		}
		setPosition(overlay.cursor, (short) (Helper.absoluteOffset(cell) + base - 22), overlay);
		updateBounds(cell, overlay);
	}

	public static int toOffset(int target) {
		// 0 gives 2, 1 gives 4, 2 gives 6, and anything else 0.
		int off = 0;
		if (target == 0) {
			off = 2;
		} else if (target == 1) {
			off = 4;
		} else if (target == 2) {
			off = 6;
		}
		return off;
	}

	public static void setEventId(short eventId, Unit node) {
		node.shortSlots[5] = eventId;
	}

	public static void restyleRow(int idx, int axis, Unit mgr) {
		int sizeOffset;
		// A blocked row (true in slots[3]) always uses style 3; otherwise axis 4 uses 1, the row
		// equal to axis 2, and others 3.
		if (((boolean[]) mgr.slots[3])[idx] == false) {
			if (axis == 4) {
				sizeOffset = 1;
			} else if (idx == axis) {
				sizeOffset = 2;
			} else {
				sizeOffset = 3;
			}
		} else {
			sizeOffset = 3;
		}
		Unit ctx = (Unit) Board.readSlot(sizeOffset, (Unit) ((Unit) mgr.slots[1]).slots[0]);
		Unit parent = Helper.lookupChild(idx, mgr);
		int count;
		// Row 1 has three cells; every other row two.
		if (idx == 1) {
			count = 3;
		} else {
			count = 2;
		}
		for (int slot = 0; slot < count; slot++) {
			Unit child;
			(child = Board.getNodeAt(slot, parent)).slots[3] = ctx;
			Dispatcher.selectTile(child.intSlots[0], child);
		}
	}

	private static void storeChild(int position, Unit node, Unit manager) {
		((Unit[]) manager.slots[0])[position] = node;
	}

	public static Unit pickOther(int key, int choice, Unit collection) {
		Unit found;
		// In a pair, returns the entry whose slot is not key.
		if (collection.intSlots[0] == 2) {
			if (key == resolveSlot(((Unit[]) collection.slots[0])[0])) {
				found = ((Unit[]) collection.slots[0])[1];
			} else {
				found = ((Unit[]) collection.slots[0])[0];
			}
		} else {
			int index = -1;
			int i = 0;
			// index keeps the last match; no match leaves index -1, which uses entries 0 and 1.
			while (i < 3) {
				if (resolveSlot(((Unit[]) collection.slots[0])[i]) == key) {
					index = i;
				}
				i++;
			}
			int first = 0;
			int second = 1;
			if (index == 0) {
				first = 1;
				second = 2;
			} else if (index == 1) {
				first = 0;
				second = 2;
			}
			int target;
			// Choice 3 takes the first of the two others, any other choice the second.
			if (choice == 3) {
				target = first;
			} else {
				target = second;
			}
			found = ((Unit[]) collection.slots[0])[target];
		}
		return found;
	}

	/**
	 * Reads length bytes into dst at offset, opening the next numbered chunk when one runs out;
	 * the return is length whether or not the data ran out.
	 */
	public static int readBytes(byte[] dst, int offset, int length, Unit src) {
		int remaining = length;
		int pos = offset + length;
		int count;
		do {
			// Bytes left in the chunk: size in intSlots[4] minus position in intSlots[2].
			int available = src.intSlots[4] - src.intSlots[2];
			if (available <= 0) {
				Board.closeStream(src);
				src.intSlots[0] += 1;
				openResource(src.intSlots[0], src);
				// Past the last chunk there is nothing left to read.
				if ((InputStream) src.slots[2] == null) {
					break;
				}
				available = src.intSlots[4];
			}
			int toRead = available;
			if (remaining < available) {
				toRead = remaining;
			}
			count = toRead;
			try {
				int got = 0;
				for (;;) {
					// The read repeats until count bytes arrive; a negative result raises
					// IOException, which is caught, and the position still moves on by count.
					got += ((InputStream) src.slots[2]).read(dst, pos - remaining + got, count - got);
					if (got == count) {
						break;
					}
					if (got < 0) {
						throw new IOException();
					}
				}
			} catch (Exception ex) {
			}
			src.intSlots[2] += count;
		} while ((remaining -= count) > 0);
		return length;
	}

	public static void refresh(int counter, Unit gate) {
		// Steps the gate by counter through Helper.step.
		Helper.step(counter, gate);
	}

	public static void applyVolume(Unit node) {
		while (node.stateFlag == 93) {
			node = (Unit) node.slots[0];
		}
		// The lock taken here is released by releaseLock, which runs even if the player call
		// throws.
		Dispatcher.acquireLock();
		try {
			if ((Unit) node.slots[0] != null) {
				VolumeControl vc;
				if ((vc = (VolumeControl) ((Player) ((Unit) node.slots[0]).slots[2]).getControl("VolumeControl")) != null) {
					Dispatcher.getCachedBuffer();
					// mask and the master level in boardNode.slots[3] are factors where 257 stands
					// for full, as levelOf gives them: 257 and 128 give 100 × 257 × 128 >> 16 =
					// 50.
					vc.setLevel((100 * node.mask * ((Unit) boardNode.slots[3]).cursor) >> 16);
				}
			}
		} catch (Exception ex) {
		}
		releaseLock();
	}

	public static short[] getShorts(Unit src) {
		return (short[]) src.slots[0];
	}

	/**
	 * Sets up chunk index of a split resource: the path is the package text in slots[1] followed
	 * by index, and the chunk size goes into intSlots[4].
	 */
	public static void openResource(int index, Unit source) {
		int per;
		if ((per = source.intSlots[3]) > 0) {
			// With 2500 bytes in chunks of 1000, chunks 0 and 1 hold 1000 and chunk 2 holds 500.
			int chunk = source.intSlots[1] / per;
			int size;
			if (index < chunk) {
				size = per;
			} else {
				size = source.intSlots[1] - chunk * per;
			}
			source.intSlots[4] = size;
		}
		// The position is reset before the stream is opened.
		source.intSlots[2] = 0;
		ByteText pkgId = (ByteText) source.slots[1];
		ByteText path = cloneWith(new ByteText(index, (byte) 0).bytes, pkgId);
		String name = readString(path, 0, Helper.stringLength(path.bytes));
		InputStream is;
		// A missing resource leaves slots[2] null, which readBytes treats as no more data.
		if ((is = Engine.class.getResourceAsStream(name)) == null) {
			source.slots[2] = null;
			return;
		}
		source.slots[2] = is;
	}

	public static void drawOverlay(short secondWidth, short secondHeight, Unit host) {
		boolean opt;
		Unit box;
		if ((Unit[]) host.slots[4] != null) {
			box = ((Unit[]) host.slots[5])[0];
			// The overlay box shows only when both result and active are nonzero, and only then is
			// it resized.
			if ((host.result == 0) || (host.active == 0)) {
				opt = false;
			} else {
				opt = true;
			}
			Helper.setVisibleRecursive(opt, box);
			if (host.result != 0) {
				if (host.active != 0) {
					setPosition((short) (0), (short) (0), ((Unit[]) host.slots[5])[0]);
					setSize(secondWidth, secondHeight, ((Unit[]) host.slots[5])[0]);
					setSize(secondWidth, secondHeight, ((Unit[]) host.slots[4])[0]);
				}
			}
		}
	}

	public static int sumArray(int[] arr) {
		int total = 0;
		// Adds the first 12 entries, so arr needs at least 12.
		for (int i = 0; i < 12; i += 1) {
			total += arr[i];
		}
		return total;
	}

	public static Unit getGameRoot() {
		// The game root is slots[0] of boardNode.
		return (Unit) boardNode.slots[0];
	}

	public static void refreshCursor(Unit proto) {
		// Acts only when the player has a candidate item; Board.onAction then runs on the cursor
		// and its chain is replaced on the game root.
		if (getItemIndex((Unit) ((Unit) getGameRoot().slots[9]).slots[11]) != -1) {
			Unit cursor = (Unit) proto.slots[0];
			Board.onAction(getItemIndex((Unit) ((Unit) getGameRoot().slots[9]).slots[11]), cursor);
			Board.replaceChain((Unit) proto.slots[0], getGameRoot());
		}
	}

	public static void allocCounts(Unit engine) {
		// A fresh 12-entry count table, all zero.
		engine.slots[1] = new int[12];
	}

	public static void markMatch(ByteText buf, ByteText search, int id, Unit engine) {
		int idx;
		// Nothing happens when search does not occur in buf.
		if ((idx = Dispatcher.indexOfBytes(search, buf)) != -1) {
			Unit table = (Unit) engine.slots[0];
			Unit node = null;
			for (int i = 0; i < table.intSlots[0]; i += 1) {
				if (id == ((Unit[]) table.slots[0])[i].intSlots[0]) {
					node = ((Unit[]) table.slots[0])[i];
					break;
				}
			}
			int menuRole;
			int offset;
			// Menu role 7 maps to choice 28 and any other role to role + 22.
			if ((menuRole = resolveSlot(node)) == 7) {
				offset = 28;
			} else {
				offset = 22 + menuRole;
			}
			Board.insertText(idx, Board.readChoice(offset), Helper.stringLength(search.bytes), buf);
		}
	}

	public static void setActive(boolean flag, Unit source) {
		// Acts only when the shown flag changes; hiding first drops visibility, sends -125 and
		// clears the flags.
		if ((flag != false)!=(source.shortSlots[1] != 0)) {
			if (flag == false) {
				if (source.shortSlots[2] != 0) {
					setVisibleFlag(false, source);
					scanChain(source, -125, 3, source);
				}
				Board.setFlags(false, false, true, source);
			}
			source.shortSlots[1] = (short) (flag != false ? 1 : 0);
			int flagInt = flag != false ? 1 : 0;
			// -126 reports the new state with arg 1 for shown and 0 for hidden.
			scanChain(source, -126, flagInt, source);
			// A hidden unit still attached has its chain replaced on the game root.
			if ((source.shortSlots[1] == 0) && (Dispatcher.isAttached(source) != false)) {
				Board.replaceChain(source, getGameRoot());
			}
		}
	}

	public static void queueSoundEvent(short kind, short volume, short tempo, clue state) {
		// While halted or suspended, only kind 6 is still handled.
		if ((state.halted != false) || (state.suspended != false)) {
			if (kind != 6) {
				return;
			}
		}
		switch (kind) {
		case 5:
			// Kind 5 halts at once, updates the held bank and stops playback, and drops every
			// queued event.
			state.halted = true;
			Dispatcher.updateHeld(Dispatcher.getCachedBuffer());
			updatePlayback(Dispatcher.getCachedTable());
			long[] bundle;
			synchronized (bundle = state.events) {
				state.eventCount = 0;
			}
			break;
		case 6:
			Dispatcher.getCachedBuffer();
			break;
		}
		boolean hasRoom = true;
		{
			long[] bundle;
			synchronized (bundle = state.events) {
				switch (kind) {
				default:
					// Limits leave room for later kinds: ordinary events queue while fewer than 6
					// are waiting, kind 1 below 5, kinds 5 and 6 below 8.
					hasRoom = state.eventCount < 6;
					break;
				case 1:
					hasRoom = state.eventCount < 5;
					break;
				case 5:
				case 6:
					hasRoom = state.eventCount < 8;
					break;
				}
				// kind, volume and tempo are packed into one queued event
				if (hasRoom == true) {
					// Kind goes to bits 48 and up, volume to bits 32 to 47 and tempo to bits 16 to
					// 31: kind 1, volume 2, tempo 3 pack to 0x0001000200030000.
					bundle[state.eventCount++] = (long) kind << 48 | (long) volume << 32 & 0xffff00000000L | (long) tempo << 16 & 0xffff0000L;
				}
			}
		}
	}

	public static void applyBorderFlags(boolean flag, Unit node)
	{
		// The left arrow (slot 12) shows when flag is set and active is not 0; the right arrow
		// (slot 13) shows when active is not at the far end.
		boolean active = flag && (node.active != 0);
		refreshNode((Unit)node.slots[12]);
		Helper.setVisibleRecursive(active, (Unit)node.slots[12]);

		active = flag && (node.active != (short)(((Unit)node.slots[10]).count - ((Unit)node.slots[2]).count));
		refreshNode((Unit)node.slots[13]);
		Helper.setVisibleRecursive(active, (Unit)node.slots[13]);
	}

	/**
	 * Follows nodes of type 97 through slot 1 and returns the integer value
	 * held by the first node of another type.
	 */
	public static int resolveSlot(Unit node)
	{
		// Kind 211 ends the walk with intSlots[1]; kinds 87, 206 and 150 return their own fields,
		// kind 97 moves on, and any other kind returns intSlots[8].
		while(node.stateFlag != 211)
		{
			switch(node.stateFlag)
			{
				case 87:
					return node.intSlots[0];

				case 97:
					node = (Unit)node.slots[1];
					break;

				case 206:
					return ((int[])node.slots[0])[0];

				case 150:
					return node.intSlots[1];

				default:
					return node.intSlots[8];
			}
		}

		return node.intSlots[1];
	}

	public static void copyStyleFlags(Unit src, Unit dst)
	{
		// The header is copied first, then the picture reference and the flag byte are read from
		// src.
		Board.copyHeader(src, dst);
		dst.slots[2] = (Unit)Dispatcher.readValue((byte)21, true, src);

		byte flags = Dispatcher.readByte(src);

		// Bits 0 to 3 of the flag byte each become a 0/1 field. For example, flags = 5 sets limit and
		// priority to 1.
		dst.limit = (short)(((flags & 1) != 0) ? 1 : 0);
		dst.shortSlots[0] = (short)(((flags & 2) != 0) ? 1 : 0);
		dst.priority = (short)(((flags & 4) != 0) ? 1 : 0);
		dst.phase = (short)(((flags & 8) != 0) ? 1 : 0);
	}

	public static short getWidth(Unit node)
	{
		return node.count;
	}

	public static short getY(Unit node)
	{
		return node.mask;
	}

	private static void attachToParent(Unit node)
	{
		// Processes the state, then either runs the player's candidate item on the node or
		// attaches it by default.
		Helper.processState(node);

		if (getItemIndex((Unit)((Unit)getGameRoot().slots[9]).slots[11]) != -1)
		{
			Board.onAction(getItemIndex((Unit)((Unit)getGameRoot().slots[9]).slots[11]), node);
			return;
		}

		Dispatcher.attachDefault(node);
	}

	public static ByteText cloneWith(byte[] bytes, ByteText src)
	{
		// Builds a new ByteText from src's bytes and appends bytes to it.
		ByteText result = new ByteText(src.bytes);
		appendBytes(bytes, result);
		return result;
	}

	public static boolean replaceKeyword(ByteText text, int type)
	{
		// Tries the first one-byte token and, if absent, the second, replacing it with entry 184 +
		// type or 193 + type.
		ByteText pattern = new ByteText(Helper.textFromByte((byte)-76));
		int pos = Dispatcher.indexOfBytes(pattern, text);

		if (pos != -1)
		{
			Board.insertText(pos, Helper.loadEntry(184 + type), Helper.stringLength(pattern.bytes), text);
		}
		else
		{
			Dispatcher.copyInto(Helper.textFromByte((byte)-70), pattern);

			pos = Dispatcher.indexOfBytes(pattern, text);

			if (pos != -1)
			{
				Board.insertText(pos, Helper.loadEntry(193 + type), Helper.stringLength(pattern.bytes), text);
			}
		}

		return pos != -1;
	}

	public static void setPositionAndSize(short x, short y, short width, short height, Unit node)
	{
		// Checked both before and after the change, so a node drawn at either time flags a redraw.
		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}

		node.cursor = x;
		node.mask = y;
		node.count = width;
		node.result = height;

		// Text nodes rewrap when their width changed.
		rewrapIfResized(node);

		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static int getOffset(int index)
	{
		// 0 to 4 give 0, 8, 16, 26 and 38; anything else -1.
		switch(index)
		{
			case 0:
				return 0;
			case 1:
				return 8;
			case 2:
				return 16;
			case 3:
				return 26;
			case 4:
				return 38;
			default:
				return -1;
		}
	}

	public static void setParent(Unit parent, Unit node)
	{
		// Acts only when the parent changes; a null parent clears it without layout.
		if ((Unit)node.slots[3] != parent)
		{
			node.slots[3] = parent;

			if (parent == null)
			{
				return;
			}

			Helper.layoutText(node);

			if (isActive(node))
			{
				getGameRoot().shortSlots[1] = 1;
			}

			if ((Unit[])node.slots[4] == null)
			{
				return;
			}

			((Unit[])node.slots[4])[0] = (Unit)node.slots[3];
		}
	}

	public static void setVisibleFlag(boolean visible, Unit node)
	{
		// Kind 142 buttons keep visibility in shortSlots[2]; others pass it to slots[0] when that
		// one is focused.
		if (node.stateFlag == 142)
		{
			node.shortSlots[2] = (short) (visible ? 1 : 0);
		}
		else if ((Unit)node.slots[0] != null && ((Unit)node.slots[0]).shortSlots[1] != 0)
		{
			Board.setActive(visible, (Unit)node.slots[0]);
		}
	}

	public static short readVarint(Unit node)
	{
		// The low bit of each byte says another byte follows, the first byte gives 7 bits: bytes
		// 0x05 then 0x02 give 2 | 128 = 130.
		byte b = Dispatcher.readByte(node);
		int result = b >> 1;

		if ((b & 1) != 0)
		{
			b = Dispatcher.readByte(node);
			result = ((b << 6) & ~0x7F) | (result & 0x7F);

			if ((b & 1) != 0)
			{
				b = Dispatcher.readByte(node);
				// A third byte adds bits from 14 up; the result is cut to short.
				result = ((b << 13) & ~0x3FFF) | (result & 0x3FFF);
			}
		}

		return (short)result;
	}

	public static void setEnabled(boolean enabled, Unit node)
	{
		Unit current = node;

		// Walks slots[0] to a kind 203 flag or a kind 138 wrapper; a flag switched off stops
		// playback.
		while (current.stateFlag != 138)
		{
			if (current.stateFlag == 203)
			{
				if (current.active != (enabled ? 1 : 0))
				{
					current.active = (short) (enabled ? 1 : 0);

					if (!enabled)
					{
						updatePlayback(current);
					}
				}
				return;
			}

			current = (Unit)current.slots[0];
		}

		// At a wrapper, the wrapped unit in slots[0] is enabled or disabled and shown or hidden to
		// match.
		setActive(enabled, (Unit)current.slots[0]);
		Helper.setVisibleRecursive(enabled, (Unit)current.slots[0]);
	}

	public static boolean containsNode(Unit node, Unit ancestor)
	{
		// True when ancestor is node itself or any unit on its parent chain.
		for(Unit cur = node; cur != null; cur = Board.getParent(cur))
		{
			if (cur == ancestor)
			{
				return true;
			}
		}

		return false;
	}

	public static void unlinkNode(Unit node, Unit list)
	{
		Unit next = (Unit)node.slots[0];

		// The predecessor must be found while node is still linked. Slot 3 of list is the list head
		// and slot 2 is the tail, with slot 0 linking each node to the next.
		Unit previous = Board.findPrevious(node, list);

		if(next == null)
		{
			list.slots[2] = previous;
		}

		if(previous != null)
		{
			previous.slots[0] = next;
		}
		else
		{
			list.slots[3] = next;
		}

		node.slots[0] = null;

		if(isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static int offsetBy(int value, boolean flag)
	{
		// true adds 34 and false 26.
		if (flag)
		{
			return value + 34;
		}

		return value + 26;
	}

	public static int computeJulianDay(Unit unit)
	{
		int i = ((int[])unit.slots[0])[1];
		int j = ((int[])unit.slots[0])[0];

		// January and February count as months 13 and 14 of the year before, so the month term
		// grows in step through the year.
		if (i < 3)
		{
			i += 12;
			j--;
		}

		// Day from element 2, month term (153 × m - 457) / 5, 365 days a year, one extra every
		// fourth year.
		return ((int[])unit.slots[0])[2] + (153 * i - 457) / 5 + 365 * j + j / 4 + 1721116;
	}

	public static void updateSelection(boolean flag, Unit unit)
	{
		if(flag == true)
		{
			// Mode 2 when the active item's text is wider than slots[4], else 1; false clears it
			// to 0, and the item shows only when the mode is nonzero.
			int x = Board.activeItemTextWidth((Unit)unit.slots[3]);

			unit.intSlots[1] = ((x > ((Unit)unit.slots[4]).count) ? 2 : 1);
		}
		else
		{
			unit.intSlots[1] = 0;
		}

		Helper.setVisibleRecursive(unit.intSlots[1] != 0, (Unit)unit.slots[3]);
	}

	/*
	* Note that:
	* 0 == ASCII Char 'NUL', 13 == ASCII Char 'CR', 10 == ASCII Char 'LF', 
	* 32 == SPACE, 9 == ASCII Char 'HT', 29 == ASCII "Group Separator", 31 == ASCII "Unit Separator"
	* 0xAD (173) == Latin-1 Supplement, "Soft Hyphen"
	*/
	public static int charClass(byte c)
	{
		int i = c & 0xFF;

		if(c ==0)         return 14;   // NUL
		if(c ==32)        return 14;   // SPACE               - Invisible Whitespace Character
		if(c ==29)        return 14;   // GROUP SEPARATOR     - Invisible Whitespace Character

		if(c ==(byte)0xAD) return 14;  // Soft Hyphen
		if(c ==9)         return 14;   // Tab Character       - Invisible Whitespace Character
		if(c ==13)        return 30;   // CR (Return, ENTER)
		if(c ==10)        return 30;   // LF
		
		if(c ==13)        return 30;   // CR

		if(c ==31)        return 32;   // UNIT SEPARATOR
			
		// Digits give 1156, Latin letters and Latin-1 from 192 give 644, and other bytes 2180.
		if(i >47 && i <=57)   return 1156;  // Numeric Characters
		if(i >64 && i <=90)   return 644;   // Uppercase Latin Characters
		if(i >96 && i <=122)  return 644;   // Lowercase Latin Characters
		if(i >191 && i <=255) return 644;   // Upper range of ISO-8859-1
		return 2180; // Everything else
	}

	public static boolean isActive2(Unit unit)
	{
		// Kinds other than 226 read cursor under the engine lock.
		if (unit.stateFlag != 226)
		{
			// The lock taken here is released by releaseLock before returning. Both calls
			// must stay paired.
			Dispatcher.acquireLock();

			boolean result = unit.cursor != 0;

			releaseLock();
			return result;
		}

		// Kind 226 counts as active when result is set or intSlots[1] is 0.
		return unit.result != 0 || unit.intSlots[1] == 0;
	}

	public static void clearChildren(int type, Unit unit)
	{
		// Clears links along slots[1] until a kind-56 unit, whose resource in slots[0] is then
		// released.
		while(unit.stateFlag != 56)
		{
			clearLinks(unit);
			unit = (Unit)unit.slots[1];
		}

		if((Unit)unit.slots[0] != null)
		{
			freeTree((Unit)unit.slots[0]);
			unit.slots[0] = null;
		}

		// Type 172 leaves the unit empty; any other type loads a fixed resource into slots[0].
		if(type != 172)
		{
			Unit sprite = Dispatcher.acquireResource(98307);
			unit.slots[0] = sprite;
		}
	}

	public static void setPosition(short x, short y, Unit node)
	{
		// Redraw flagged before and after, as setPositionAndSize does.
		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}

		node.cursor = x;
		node.mask = y;

		rewrapIfResized(node);

		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static void setSize(short width, short height, Unit node)
	{
		// Same redraw rule as setPosition.
		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}

		node.count = width;
		node.result = height;

		rewrapIfResized(node);

		if (isActive(node))
		{
			getGameRoot().shortSlots[1] = 1;
		}
	}

	public static int lookupWidth(Unit metrics, byte c, boolean first, boolean lastChar, boolean last, Unit charMap)
	{
		short[] data = (short[])metrics.slots[1];

		// Mapped index 255 means no glyph, so the character has no width.
		int i = Dispatcher.mapByte(Helper.sanitizeChar(c, lastChar), charMap);

		if (i == 255)
		{
			return 0;
		}

		// Each glyph has 8 shorts. For i = 3, the entries read are 26 or 30, plus 28 when first is
		// false.
		int j = (lastChar && last) ? data[(i << 3) + 2] : data[(i << 3) + 6];

		if (!first)
		{
			j += data[(i << 3) + 4];
		}

		return j;
	}

	private static void refreshItems(Unit unit)
	{
		// Updates the marker of each child in slots[14]: unblocked items get the valid tile.
		int count = ((Unit)unit.slots[14]).intSlots[1];

		for (int j = 0; j < count; j++)
		{
			Unit item = Helper.getChild(j, ((Unit)unit.slots[14]));

			boolean active = !isBlocked(item);

			Unit marker = Board.getNodeAt(2, item);

			applyFlags(item, marker, active);
		}
	}

	public static void attachChild(Unit child, Unit parent)
	{
		// The child is stored first; unless a tiling flag (limit or shortSlots[0]) fixes the size,
		// the parent takes the child's size from its result and active.
		parent.slots[2] = child;

		if((Unit)parent.slots[2] != null && parent.limit == 0 && parent.shortSlots[0] == 0)
		{
			setSize(((Unit)parent.slots[2]).result, ((Unit)parent.slots[2]).active, parent);
		}
	}

	public static void setSoundOn(boolean soundOn)
	{
		Unit node = (Unit)((Unit)getGameRoot().slots[9]).slots[9];
		// The sound unit's active holds the sound setting.
		node.active = (short) (soundOn ? 1 : 0);

		if (!soundOn)
		{
			updatePlayback((Unit)node.slots[0]);
		}
		else
		{
			// Turning sound on (Board passes true for -48) plays sound 1 of the set, as the options
			// page (kind 92) does on -48.
			Helper.playEffect(1, node);
		}
	}

	public static boolean hasMatch(int type, Unit unit)
	{
		// True when the unit is complete, terminal and routes type through slots[10] or slots[11].
		boolean result = (Helper.isComplete(unit) && Dispatcher.isTerminal(unit)) &&
			(Helper.routeKey(type, (Unit)unit.slots[10]) || Helper.routeKey(type, (Unit)unit.slots[11]));

		return result;
	}

	public static Unit nextQueued(Unit unit)
	{
		// Circular queue: count in intSlots[0], head in intSlots[1], wrapping at the array length,
		// so head 7 of 8 goes to 0.
		unit.intSlots[0]--;
		Unit result = ((Unit[])unit.slots[0])[unit.intSlots[1]];

		unit.intSlots[1] = (unit.intSlots[1] + 1) % ((Unit[])unit.slots[0]).length;

		return result;
	}

	public static void adjustCounter(int type, int counter)
	{
		// The flag is applied with counter + 1 to the player's list in slots[4].
		Helper.applyFlag(type, counter + 1, (Unit)((Unit)((Unit)getGameRoot().slots[9]).slots[11]).slots[4]);
	}

	public static int pickValue(int id, int side, Unit node) {
		// side 1 reads the slot of the found entry's second part, any other side the first.
		Unit entry = Board.findById(id, (Unit)node.slots[10]);
		if(side == 1) {
		   return resolveSlot((Unit)entry.slots[1]);
		} else {
		   return resolveSlot((Unit)entry.slots[0]);
		}
	}
	
	private static void vibrateIfEnabled(int duration, Unit unit)
	{
		// Follows slots[0] to the kind 203 flag; the device vibrates only when it is on.
		while(unit.stateFlag != 203)
		{
			unit = (Unit)unit.slots[0];
		}

		if(unit.active != 0)
		{
			Display display = Display.getDisplay((clue)boardNode.slots[5]);

			display.vibrate(duration);

			System.currentTimeMillis();
		}
	}

	public static boolean stripLabelPrefix(ByteText suffix, int code)
	{
		ByteText pattern;

		int pos;

		// Code 7 maps to choice 28 and any other to code + 22; the label and ": " are removed from
		// suffix.
		code = (code == 7) ? 28 : (code + 22);

		pattern = new ByteText(Board.readChoice(code));

		appendBytes(textFromString(": ").bytes, pattern);

		pos = Dispatcher.indexOfBytes(pattern, suffix);

		if (pos != -1)
		{
			Board.insertText(pos, new ByteText(textFromString("")), Helper.stringLength(pattern.bytes), suffix);
		}

		return pos != -1;
	}

	public static int getIndexValue(Unit unit)
	{
		// Kind 112 gives intSlots[1]; kind 125 the count of its current index; others intSlots[0].
		switch(unit.stateFlag)
		{
			case 112:
			{
				return unit.intSlots[1];
			}

			case 125:
			{
				return ((int[])unit.slots[0])[unit.intSlots[0]];
			}
			default:
			{
				return unit.intSlots[0];
			}
		}
	}

	public static void incrementCounter(int type, Unit unit)
	{
		// Only types 5, 6 and 7 count, each in its own element of slots[4]; other types change
		// nothing.
		if (type == 5)
		{
			((int[])unit.slots[4])[5]++;
		}
		else if (type == 6)
		{
			((int[])unit.slots[4])[6]++;
		}
		else if (type == 7)
		{
			((int[])unit.slots[4])[7]++;
		}
	}
	
	// CRC-32 over length bytes starting at index 4.
	public static long crc32(byte bytes[], int offset, int length)
	{
	  // The table is built on every call from the polynomial 0xEDB88320.
	  long crcTab[] = new long[256];
	  long entry;
	  for(int n = 0; n < 256; n++)
	   {
	       entry = n;
	       for(int bit = 0; bit < 8; bit++)
	       {
	           if((entry & 1) == 0)
	           {
	               entry >>= 1;
	           } else
	           {
	               entry = 0xEDB88320L ^ entry >> 1;
	           }
	       }
	       crcTab[n] = entry;
	   }
	   
	   long crc = 0xFFFFFFFFL;
	   for(int pos = 4; pos < length + 4; pos++)
	   {
	       // bytes[pos] is sign-extended, but only the low 8 bits of the index are used.
	       crc = (crcTab[(int)(crc ^ (long)bytes[pos]) & 255] ^ crc >> 8);
	   }
	   
	   crc ^= 0xFFFFFFFFL;
	   return crc;
	}		

	public static boolean isFlagged2(Unit unit)
	{
		// A kind 203 flag gives its active; a kind 178 store gives its mode in intSlots[4].
		while(unit.stateFlag != 178)
		{
			if(unit.stateFlag == 203)
			{
				return unit.active != 0;
			}

			unit = (Unit)unit.slots[0];
		}

		return unit.intSlots[4] != 0;
	}

	public static byte[] readWriteRecord(ByteText name, byte[] data, int length, boolean write)
	{
		RecordStore store = null;

		String s = readString(name, 0, Helper.stringLength(name.bytes));

		// Reset the record store if the data must be overwritten.
		if (write)
		{
			try
			{
				RecordStore.deleteRecordStore(s);
			}
			catch(Exception exception)
			{
			}
		}

		try
		{
			// Open new or existing record store.
			store = RecordStore.openRecordStore(s, write);

			// Write a new record to the end of the store.
			if (write)
			{
				// Write the whole array when no length has been specified.
				if (length == -1)
				{
					length = data.length;
				}

				store.addRecord(data, 0, length);
			}
			// Read the most recent record from the store.
			else
			{
				// The newest record is the one before getNextRecordID: with ids 1 to 3 used, 3 is
				// read.
				int recordID = store.getNextRecordID() - 1;

				data = store.getRecord(recordID);
			}
		}
		catch (Exception exception)
		{
			// A failed write returns null; a failed read returns data as it was passed in.
			if (write)
			{
				data = null;
			}
		}

		try
		{
			// Release potentially acquired resources.
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception exception)
		{
		}

		return data;
	}

	public static void initSlot(Unit unit)
	{
		// The resource with id intSlots[1] goes to slots[5] and its data to slots[6].
		Unit sprite = Dispatcher.acquireResource(unit.intSlots[1]);
		unit.slots[5] = sprite;

		unit.slots[6] = (Unit)((Unit)unit.slots[5]).slots[0];
	}

	public static short sumWidths(Unit unit)
	{
		Unit next = (Unit)unit.slots[1];

		// Adds each next unit's cursor minus its limit: 10, then 20 with limit 3, gives 27.
		return (next == null) ? unit.cursor : (short)(unit.cursor + sumWidths(next) - next.limit);
	}

	public static void resetSlots(Unit sprite)
	{
		// Hides all four markers in slots[25].
		Helper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[0]);
		Helper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[1]);
		Helper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[2]);
		Helper.setVisibleRecursive(false, ((Unit[])sprite.slots[25])[3]);
	}

	public static void alignTo(Unit source, int verticalAlign, int horizontalAlign)
	{
		Unit target = Board.getParent(source);

		short x = 0;
		short y = 0;

		short srcWidth = source.count;
		short srcHeight = source.result;

		short dstWidth = target.count;
		short dstHeight = target.result;

		// Vertical 0 is top, 1 bottom and 2 centre; horizontal 2 is centre, 3 left and 4 right;
		// other values leave 0. A 20-high source centred in 100 gets y 40.
		switch(verticalAlign)
		{
			case 0:
			{
				y = 0;
				break;
			}

			case 2:
			{
				y = (short)(dstHeight / 2 - srcHeight / 2);
				break;
			}

			case 1:
			{
				y = (short)(dstHeight - srcHeight);
				break;
			}
		}

		switch(horizontalAlign)
		{
			case 2:
			{
				x = (short)(dstWidth / 2 - srcWidth / 2);
				break;
			}

			case 3:
			{
				x = 0;
				break;
			}

			case 4:
			{
				x = (short)(dstWidth - srcWidth);
				break;
			}
		}

		setPosition(x, y, source);
	}

	public static int getLevel(Unit unit)
	{
		// Kind 206 reads element 1 of its int[]; every other kind intSlots[0].
		switch(unit.stateFlag)
		{
			case 211:
			{
				return unit.intSlots[0];
			}

			case 206:
			{
				return ((int[])unit.slots[0])[1];
			}

			default:
			{
				return unit.intSlots[0];
			}
		}
	}

	public static short getHeight(Unit node)
	{
		return node.result;
	}

	private static void rewrapIfResized(Unit unit)
	{
		// Only kind-89 text rewraps, and only with wrapping on (phase) and a width that differs
		// from the last wrapped width in shortSlots[3].
		if (unit.stateFlag != 89)
		{
			return;
		}

		if(unit.phase != 0 && unit.shortSlots[3] != unit.count)
		{
			Helper.layoutText(unit);
		}
	}

	public static boolean isOption()
	{
		// True when the first entry of the player's value 1 is 1.
		return pickValue(1, 0, (Unit)((Unit)getGameRoot().slots[9]).slots[11]) == 1;
	}

	public static int getNonNegativeIndex(Unit unit)
	{
		// Follows kind 112 through slots[3]; a negative index gives 0.
		while(unit.stateFlag == 112)
		{
			unit = (Unit)unit.slots[3];
		}

		return (unit.intSlots[1] < 0) ? 0 : unit.intSlots[1];
	}

	public static byte getByteTag(Unit unit)
	{
		// Follows kind 51 through slots[4] to a kind 91 unit and returns byte 3 of its header; any
		// other kind gives 0.
		while(unit.stateFlag != 91)
		{
			if(unit.stateFlag != 51)
			{
				return 0;
			}

			unit = (Unit)unit.slots[4];
		}

		return ((byte[])unit.slots[0])[3];
	}

	public static boolean handleCode(int code, Unit unit)
	{
		if (unit.stateFlag == 34)
		{
			// Both branches call Board.handleCode.
			return Board.handleCode(code, unit);
		}

		return Board.handleCode(code, unit);
	}

	public static int getItemIndex(Unit node)
	{
		Unit list = (Unit)node.slots[9];
		// No candidate gives -1; otherwise the candidate's operand size is returned.
		int index = Dispatcher.findFirstCandidate(list);

		return (index == -1) ? -1 : Board.operandSize(((Unit[])list.slots[0])[index]);
	}

	public static boolean isEmptyNode(Unit node)
	{
		// Empty means no resource in slots[0] but a payload or slots[3] still set.
		return ((Unit)node.slots[0] == null) && (Helper.hasPayload(node) || (Unit)node.slots[3] != null);
	}

	public static void markDirty(Unit unit)
	{
		// Sets both tiling flags, which make paint tile the picture and stop attachChild resizing
		// the parent.
		unit.limit = 1;
		unit.shortSlots[0] = 1;
	}

	// Follow slot 10 until a node of type 137 is reached.
	public static Unit findNext(Unit node)
	{
		while(node.stateFlag != 137)
		{
			node =  (Unit)node.slots[10];
		}

		// Value 6 means none and gives null.
		int value = resolveSlot(Board.currentState(node));

		return (value == 6) ? null : Helper.findChildByType(value, node);
	}

	public static void clearRange(int index, int[] destination)
	{
		int fromIndex = 0;
		int toIndex   = 0;

		// Groups: 0 clears 0 and 1, 1 clears 2 to 4, 2 clears 5 to 7, 3 clears 8 to 10, 4 clears
		// 11; other indexes clear nothing.
		switch(index)
		{
			case 0: {fromIndex = 0;  toIndex = 2; break;}
			case 1: {fromIndex = 2;  toIndex = 5; break;}
			case 2: {fromIndex = 5;  toIndex = 8; break;}
			case 3: {fromIndex = 8;  toIndex = 11; break;}
			case 4: {fromIndex = 11; toIndex = 12; break;}
		}

		for(int i = fromIndex; i < toIndex; i++)
		{
			destination[i] = 0;
		}
	}
	
	public static void initTokenizer(ByteText text, ByteText separator, Unit tokens)
	{
		// Both texts are copied, and active 0 makes readToken skip every leading separator.
		tokens.slots[1] = new ByteText(text);

		tokens.slots[0] = new ByteText(separator);

		tokens.active = 0;
	}

	public static boolean matchBytes(byte[] bytes, int offset, int length, Unit tokens)
	{
		// Compares length bytes of bytes from offset with the separator.
		byte[] separator = ((ByteText)tokens.slots[0]).bytes;

		// The separator must hold at least length bytes, and bytes must hold at least offset +
		// length.
		for(int i = 0; i < length; i++)
		{
			// Note how the offset gets added to support searches that don't start at the beginning of the array.
			if(bytes[i + offset] != separator[i])
			{
				return false;
			}
		}

		return true;
	}

// Static helpers that test whether a node tree is satisfiable, route key events to nodes,
// set up child nodes and copy state between nodes.

    // ---- satisfiability check ----

    // A node succeeds when its required preconditions all hold; some
    // stateFlags chain to a single child, others to several.

    public static boolean isSatisfiable(Unit node) {
        Unit cur = node;
        while (true) {
            // Pass-through kinds follow one slot and loop; composite kinds need every part; kinds
            // not named need slots[5].
            switch (cur.stateFlag) {
                case 8:
                case 71:
                    return Board.isReady(cur) && isSatisfiable((Unit) cur.slots[18]) && isSatisfiable(
                            (Unit) cur.slots[17]) && isSatisfiable((Unit) cur.slots[19]);
                case 1:
                case 30:
                    cur = (Unit) cur.slots[1];
                    continue;
                case 31:
                    return isSatisfiable((Unit) cur.slots[14]) && Dispatcher.isFullyReady(cur);
                case 33:
                case 43:
                case 61:
                case 164:
                    return Dispatcher.isFullyReady(cur);
                case 45:
                case 179:
                    return Board.isReady(cur);
                case 72:
                    return cur.slots[5] != null && isSatisfiable((Unit) cur.slots[5]) && isSatisfiable(
                            (Unit) cur.slots[11]) && isSatisfiable((Unit) cur.slots[10]);
                case 74:
                case 84:
                    cur = (Unit) cur.slots[1];
                    continue;
                case 88:
                case 99:
                case 133:
                case 223:
                    return cur.slots[5] != null && isSatisfiable((Unit) cur.slots[5]);
                case 104:
                    return Dispatcher.isFullyReady(cur) && isSatisfiable((Unit) cur.slots[14]) && isSatisfiable(
                            (Unit) cur.slots[15]);
                case 105:
                case 193:
                    return cur.slots[2] != null;
                case 123:
                    return isSatisfiable((Unit) cur.slots[1]) && isSatisfiable((Unit) cur.slots[4]) && isSatisfiable(
                            (Unit) cur.slots[5]);
                case 124:
                    return Dispatcher.isFullyReady(cur) && isSatisfiable((Unit) cur.slots[14]) && isSatisfiable(
                            (Unit) cur.slots[15]) && isSatisfiable((Unit) cur.slots[18]) && isSatisfiable(
                            (Unit) cur.slots[16]) && isSatisfiable((Unit) cur.slots[17]);
                case 141:
                    return isSatisfiable((Unit) cur.slots[15]) && cur.slots[5] != null && isSatisfiable(
                            (Unit) cur.slots[5]);
                case 143:
                case 146:
                    cur = (Unit) cur.slots[1];
                    continue;
                case 162:
                    // Kind 162 resources are satisfied when active (as a byte) is 6.
                    return (byte) cur.active == 6;
                case 165:
                    cur = (Unit) cur.slots[0];
                    continue;
                case 178:
                    return cur.slots[4] != null && isSatisfiable((Unit) cur.slots[4]);
                case 180:
                    return cur.slots[0] != null && isSatisfiable((Unit) cur.slots[0]);
                case 185:
                    return isSatisfiable((Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[12]).slots[0]) && cur.slots[5] != null && isSatisfiable(
                            (Unit) cur.slots[5]);
                case 186:
                    cur = (Unit) cur.slots[1];
                    continue;
                case 189:
                    return isSatisfiable((Unit) cur.slots[15]) && cur.slots[5] != null && isSatisfiable(
                            (Unit) cur.slots[5]);
                case 196:
                    return isSatisfiable((Unit) cur.slots[10]) && cur.slots[5] != null && isSatisfiable(
                            (Unit) cur.slots[5]);
                case 201:
                    return isSatisfiable((Unit) cur.slots[1]) && isSatisfiable((Unit) cur.slots[4]) && isSatisfiable(
                            (Unit) cur.slots[5]);
                case 202:
                    cur = (Unit) cur.slots[1];
                    continue;
                case 205:
                    return cur.slots[0] != null && isSatisfiable((Unit) cur.slots[0]);
                case 228:
                    cur = (Unit) cur.slots[1];
                    continue;
                case 230:
                    return isSatisfiable((Unit) cur.slots[1]) && isSatisfiable((Unit) cur.slots[3]);
            }
            Unit next = (Unit) cur.slots[5];
            return next != null && isSatisfiable(next);
        }
    }

    // ---- event dispatch ----

    public static boolean tryAction(int key, Unit unit) {
        switch (unit.stateFlag) {
            case 4: {
                // Options of kind 2, or active ones, do not take the key.
                boolean selfIsOpt = Dispatcher.getKind((Unit) unit.slots[0]) == 2;
                if (selfIsOpt || ((Unit) unit.slots[0]).active != 0) {
                    return false;
                }
                switch (key) {
                    case 3:
                    case 4: {
                        Dispatcher.finishRender((Unit) unit.slots[2]);
                        Unit opt = (Unit) unit.slots[2];
                        // key 3 moves the selection back, key 4 moves it forward
                        switch (key == 4 ? 0 : 1) {
                            case 1:
                                opt.intSlots[4]--;
                                if (opt.intSlots[4] < 0) {
                                    opt.intSlots[4] = 0;
                                }
                                break;
                            default:
                                opt.intSlots[4]++;
                                // The selection stays within 0 to count - 1 of slots[2]'s entries.
                                if (opt.intSlots[4] >= opt.intSlots[1]) {
                                    opt.intSlots[4] = opt.intSlots[1] - 1;
                                }
                                break;
                        }
                        // Helper.updateSelection runs after every change.
                        Helper.updateSelection(unit);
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
                return Helper.handleAction(key, unit);

            case 72: {
                return ((Unit) unit.slots[10]).active != 0 && tryAction(key, (Unit) unit.slots[10]);
            }
            case 78: {
                if (((Unit) unit.slots[5]).intSlots[0] == 0) {
                    switch (key) {
                        case 3:
                        case 4:
                            Dispatcher.applyAction(0, (Unit) unit.slots[2]);
                            break;
                    }
                }
                return tryAction(key, (Unit) unit.slots[5]);
            }
            case 84: {
                if (unit.active != 0) {
                    switch (key) {
                        case 18:
                        case 19:
                        case 20:
                            // Keys 18 to 20 choose rows 0 to 2; blocked rows send nothing but the
                            // key is still consumed.
                            int idx = key - 18;
                            if (!((boolean[]) unit.slots[3])[idx]) {
                                Unit parent = (Unit) unit.slots[0];
                                Board.dispatchEvent(Helper.findAncestorValue(Helper.lookupChild(idx, unit)), parent);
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
                // Mode 3 passes the key to the scrolled part, then the panel, then slots[11],
                // stopping at the first taker.
                if (((Unit) unit.slots[19]).intSlots[1] == 3) {
                    sub = (((Unit) unit.slots[10]).active != 0 && tryAction(
                            key, (Unit) unit.slots[10]));
                    if (!sub) {
                        sub = tryAction(key, (Unit) unit.slots[19]);
                    }
                    if (!sub) {
                        sub = tryAction(key, (Unit) unit.slots[11]);
                    }
                }
                if (sub || Helper.handleAction(key, unit)) {
                    return true;
                }
                return false;
            }
            case 141:
                return tryAction(key, (Unit) unit.slots[15]);
            case 146:
                if (isReady(unit)) {
                    int slotIdx = -1;
                    switch (key) {
                        // Keys 1 to 4 map to neighbour slots 1, 5, 7 and 3.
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
                        Unit neighbor = (Unit) Board.readSlot(
                                slotIdx, (Unit) ((Unit) unit.slots[1]).slots[0]);
                        // Only a focused neighbour takes the key, by sending its id to the parent.
                        if (neighbor.shortSlots[1] != 0) {
                            Unit parent = (Unit) unit.slots[0];
                            return Board.dispatchEvent(Helper.findAncestorValue(neighbor), parent);
                        }
                    }
                }
                return false;
            case 189:
                return tryAction(key, (Unit) unit.slots[15]);
            case 196: {
                return ((Unit) unit.slots[10]).active != 0 && tryAction(key, (Unit) unit.slots[10]);
            }
            case 230: {
                boolean handled = false;
                // Kind 230 forwards keys 1, 2, 5 and 6 as event -121 only while active.
                if (unit.active != 0) {
                    switch (key) {
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                            handled = Board.handleEvent(
                                    (Unit) unit.slots[2], -121, key, (Unit) unit.slots[4]);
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

    public static int findIndex(ByteText lc, Unit unit) {
        // Measures the whole of lc in the unit's font.
        return Helper.measureRun(lc, Helper.stringLength(lc.bytes), unit);
    }

    // ---- initNode ----

    public static void initNode(Unit parent, Unit fx, Unit unit) {
        if (unit.stateFlag == 112) {
            unit.slots[10] = parent;
            unit.slots[3] = new Unit((int[]) ((Unit) unit.slots[10]).slots[1], 176);

            // Six types, nine kinds and twelve levels all start allowed; isBlocked reads these
            // tables.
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

            // The group list starts with type 7, then each op type other than 6.
            unit.slots[4] = new Unit(144);
            ((Vector) ((Unit) unit.slots[4]).slots[0]).addElement(
                    new Unit(7, 150));

            Vector ops = (Vector) ((Unit) unit.slots[10]).slots[3];
            i = 0;
            while (i < ops.size()) {
                if (resolveSlot((Unit) ops.elementAt(i)) != 6) {
                    ((Vector) ((Unit) unit.slots[4]).slots[0]).addElement(
                            new Unit(resolveSlot((Unit) ops.elementAt(i)), 150));
                }
                i++;
            }

            unit.slots[5] = new Unit(48);
            unit.slots[9] = new Unit(37);
            storeChild(2, (Unit) unit.slots[3], (Unit) unit.slots[9]);
            storeChild(0, (Unit) unit.slots[5], (Unit) unit.slots[9]);

            unit.slots[11] = fx;
            if ((Unit) unit.slots[11] != null) {
                storeChild(1, (Unit) unit.slots[11], (Unit) unit.slots[9]);
            } else {
                // With no effect unit, the game data's default goes in position 1.
                storeChild(1, (Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[15]).slots[0], (Unit) unit.slots[9]);
            }

            unit.slots[7] = new Unit[2];
            i = 0;
            while (i < ((Unit[]) unit.slots[7]).length) {
                ((Unit[]) unit.slots[7])[i] = null;
                i++;
            }
            ((Unit[]) unit.slots[7])[0] = (Unit) unit.slots[9];

            unit.slots[6] = new Unit(229);
            ((Unit[]) unit.slots[7])[1] = (Unit) unit.slots[6];

            unit.slots[8] = new Unit(206);
            // -1 marks no stored choice, as getBaseValue and hasCandidate read it.
            unit.active = -1;
            unit.cursor = -1;
            unit.result = -1;
        } else {
            unit.slots[1] = parent;
            unit.slots[0] = fx;
        }
    }

    public static void appendValue(int val, Unit unit) {
        ((int[]) unit.slots[0])[++unit.intSlots[0]] = val;
    }

    // ---- findBestLine ----

    public static boolean findBestLine(int direction, boolean move, Unit unit) {
        int step = 1;
        int idxStart = 0;
        int idxEnd = 0;
        int bestDistance = ((Unit) unit.slots[5]).intSlots[0];
        switch (direction) {
            case 0:
                step = -1;
                idxEnd = 0;
                idxStart = ((Unit) unit.slots[5]).intSlots[0] - 1;
                break;
            case 1:
                idxStart = 0;
                idxEnd = ((Unit) unit.slots[5]).intSlots[0] - 1;
                break;
            case 2:
                step = -1;
                idxEnd = 0;
                idxStart = ((Unit) unit.slots[5]).intSlots[3] - 1;
                bestDistance = ((Unit) unit.slots[5]).intSlots[3];
                break;
            case 3:
                idxStart = 0;
                idxEnd = ((Unit) unit.slots[5]).intSlots[3] - 1;
                bestDistance = ((Unit) unit.slots[5]).intSlots[3];
                break;
        }

        int bestTile = -1;
        int lines = (direction == 1 || direction == 0)
                ? ((Unit) unit.slots[5]).intSlots[3]
                : ((Unit) unit.slots[5]).intSlots[0];
        int line = 0;
        while (line < lines) {
            boolean started = false;
            int searchStart = -1;
            int span = (direction == 1 || direction == 0)
                    ? ((Unit) unit.slots[5]).intSlots[0]
                    : ((Unit) unit.slots[5]).intSlots[3];
            int tile = -1;
            int pos = idxStart;
            do {
                int cell = (direction == 1 || direction == 0)
                        ? Helper.lookupIndex(line, pos, (Unit) unit.slots[5])
                        : Helper.lookupIndex(pos, line, (Unit) unit.slots[5]);
                if (!started) {
                    started = cell == unit.intSlots[2];
                } else {
                    if (cell == unit.intSlots[2]) {
                        searchStart = pos;
                        span = (direction == 1 || direction == 0)
                                ? ((Unit) unit.slots[5]).intSlots[0]
                                : ((Unit) unit.slots[5]).intSlots[3];
                        tile = -1;
                    } else if (cell != unit.intSlots[2] && cell != -1 && cell != 8 && cell != 9 && cell != 10 && cell != 11) {
                        int distance = pos - searchStart;
                        if (distance < 0) {
                            distance = -distance;
                        }
                        if (distance < span) {
                            tile = cell;
                            distance = pos - searchStart;
                            if (distance < 0) {
                                distance = -distance;
                            }
                            span = distance;
                        }
                    }
                }
                pos = pos + step;
            } while (direction == 0 || direction == 2 ? pos > idxEnd : pos < idxEnd);
            // bestDistance starts at the line length, so only a closer cell replaces it.
            if (span < bestDistance) {
                bestDistance = span;
                bestTile = tile;
            }
            line++;
        }

        boolean resolved = bestTile != -1;
        if (resolved && move) {
            rerouteEdges(bestTile, unit);
        }
        return resolved;
    }

    // ---- actor list helpers ----

    private static void applyToChildren(Unit payload, Unit unit) {
        // Walks the child list from slots[3] along slots[0]; later children draw on top of earlier
        // ones.
        Unit cursor = (Unit) unit.slots[3];
        while (cursor != null) {
            if (isReady(cursor)) {
                paint(payload, cursor);
            }
            cursor = (Unit) cursor.slots[0];
        }
    }

    public static void applyEffect(int op, boolean apply, Unit payload, Unit unit) {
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
                return;
            case 21:
                if (op == 7) {
                    if (apply) {
                        int[] buf = (int[]) unit.slots[4];
                        int i = 0;
                        while (i <= 0) {
                            buf[0] = ((int[]) payload.slots[1])[0];
                            // A nonzero active byte adds the offset stored in element 4.
                            if ((byte) payload.active != 0) {
                                buf[0] = buf[0] + ((int[]) payload.slots[1])[4];
                            }
                            i++;
                        }
                        Dispatcher.selectTile(buf[0], unit);
                    } else {
                        int[] saved = new int[1];
                        saved[0] = unit.intSlots[0];
                        int i = 0;
                        while (i <= 0) {
                            ((int[]) payload.slots[1])[4] = saved[0];
                            i++;
                        }
                    }
                } else {
                    Dispatcher.syncState(op, apply, payload, unit);
                }
                return;
            case 83:
                switch (op) {
                    case 8:
                        if (apply) {
                            int[] rgb = (int[]) payload.slots[1];
                            short[] out = new short[3];
                            // With the offset on, each channel adds its offset and wraps to 0 to
                            // 255: 200 plus 100 gives 44.
                            if ((byte) payload.active != 0) {
                                out[0] = (short) ((byte) (rgb[0] + rgb[4]) & 0xFF);
                                out[1] = (short) ((byte) (rgb[1] + rgb[5]) & 0xFF);
                                out[2] = (short) ((byte) (rgb[2] + rgb[6]) & 0xFF);
                            } else {
                                out[0] = (short) ((byte) rgb[0] & 0xFF);
                                out[1] = (short) ((byte) rgb[1] & 0xFF);
                                out[2] = (short) ((byte) rgb[2] & 0xFF);
                            }
                            Dispatcher.writeTriple(out, unit);
                        } else {
                            // Undo saves the current colour as the offsets in elements 4 to 6.
                            short[] child = (short[]) unit.slots[2];
                            int[] rgb = (int[]) payload.slots[1];
                            rgb[4] = child[0];
                            rgb[5] = child[1];
                            rgb[6] = child[2];
                        }
                        break;
                    default:
                        Dispatcher.syncState(op, apply, payload, unit);
                        break;
                }
                return;
            case 89:
            case 192:
            case 212:
                Dispatcher.syncState(op, apply, payload, unit);
                return;
            default:
                if (apply) {
                    switch (op) {
                        case 14:
                            short[] rect = Dispatcher.buildRect(payload);
                            short px = rect[0];
                            short py = rect[1];
                            short w = rect[2];
                            short h = rect[3];
                            // The old position is read before setPositionAndSize runs, so the advance uses
                            // the change from it. For example, going from (10,20) to (15,18)
                            // advances by (5,-2).
                            short ox = unit.cursor;
                            short oy = unit.mask;
                            // The old position is read before this call so the advance uses the
                            // change.
                            setPositionAndSize(px, py, w, h, unit);
                            Board.advance((short) (px - ox), (short) (py - oy), unit);
                            return;
                    }
                } else {
                    switch (op) {
                        case 14:
                            // Undo stores the current rectangle into the payload.
                            setBounds(unit.cursor, unit.mask, unit.count, unit.result, payload);
                            return;
                    }
                }
                Dispatcher.syncState(op, apply, payload, unit);
                return;
        }
    }

    public static void refreshDisplay(Unit unit) {
        // Switches to mode 1, applies action 5, then restores position 4.
        Board.setMode(1, (Unit) unit.slots[2]);
        Dispatcher.applyAction(5, (Unit) unit.slots[2]);
        restorePosition(4, unit);
    }

/*
 * Static helpers for node layout, text rendering, resource loading, media
 * playback and the product store. All methods here are static.
 */

	/**
	 * Draws {@code count} characters of {@code text} starting at {@code start}
	 * (all remaining characters when negative), together with the block's
	 * background and its two attached child nodes.
	 */
	private static void paintSegment(Unit target, ByteText text, short x, short y, short width, int start, int count,
			Unit block) {
		// The background is stretched to the header's line height minus its type byte.
		if ((Unit) block.slots[0] != null) {
			Unit background = (Unit) block.slots[0];
			setBounds(x, y, width,
					(short) (((byte[]) ((Unit) block.slots[4]).slots[0])[1] - Helper.getTypeByte((Unit) block.slots[4])),
					background);
			paint(target, (Unit) block.slots[0]);
		}
		Unit font = (Unit) block.slots[4];
		Unit glyphs = (Unit) block.slots[3];
		short penX = x;
		int remaining = count;
		if (count != 0) {
			if (count < 0) {
				remaining = Helper.stringLength(text.bytes) - start;
			}
			int pos = start;
			boolean first = true;
			if (((byte[]) font.slots[0])[0] > 3) {
				// Kerned font: the pen advances by the pair table between neighbouring characters.
				int next = start + 1;
				byte raw = text.bytes[start];
				boolean last;
				if (remaining == 1) {
					last = true;
				} else {
					last = false;
				}
				byte current = Helper.sanitizeChar(raw, last);
				// Each character is drawn once the next is known, so the pair offset can be added
				// after it.
				for (; remaining > 1; remaining--) {
					byte previous = current;
					int index = next;
					next++;
					byte rawNext = text.bytes[index];
					boolean lastNext;
					if (remaining == 2) {
						lastNext = true;
					} else {
						lastNext = false;
					}
					byte mapped;
					current = mapped = Helper.sanitizeChar(rawNext, lastNext);
					int glyph;
					if (previous != 0 && (glyph = Dispatcher.mapByte(previous, font)) != 255) {
						penX = Dispatcher.drawGlyph(glyphs, target, glyph, penX, y, first);
						first = false;
						int pair;
						// Column 1 of the pair entry is added to the pen.
						if ((pair = Dispatcher.kerningIndex((short) previous, (short) mapped, font)) != -1) {
							penX += ((int[][]) font.slots[1])[pair][1];
						}
					}
				}
				int glyph;
				if (current != 0 && (glyph = Dispatcher.mapByte(current, font)) != 255) {
					Dispatcher.drawGlyph(glyphs, target, glyph, penX, y, first);
				}
			} else {
				do {
					int index = pos;
					pos++;
					byte raw = text.bytes[index];
					boolean last;
					if (remaining == 1) {
						last = true;
					} else {
						last = false;
					}
					byte mapped;
					int glyph;
					if ((mapped = Helper.sanitizeChar(raw, last)) != 0 && (glyph = Dispatcher.mapByte(mapped, font)) != 255) {
						penX = Dispatcher.drawGlyph(glyphs, target, glyph, penX, y, first);
						first = false;
					}
				} while (--remaining != 0);
			}
		}
		// The two extra bars take their offsets and heights from the block's fields as signed
		// bytes.
		if ((Unit) block.slots[2] != null) {
			setBounds(x, (short) (y + (byte) block.cursor), width, (byte) block.mask, (Unit) block.slots[2]);
			paint(target, (Unit) block.slots[2]);
		}
		if ((Unit) block.slots[1] != null) {
			setBounds(x, (short) (y + (byte) block.active), width, (byte) block.result, (Unit) block.slots[1]);
			paint(target, (Unit) block.slots[1]);
		}
	}

	/**
	 * Replaces the panel in slot 19 with a new one built from the given variant.
	 */
	private static void setNodeType(int variant, Unit panel) {
		int fresh;
		// fresh is 1 when no panel existed; only a replacement is shown straight away.
		if ((Unit) panel.slots[19] == null) {
			fresh = 1;
		} else {
			fresh = 0;
		}
		if ((Unit) panel.slots[19] != null) {
			Board.dispose((Unit) panel.slots[19]);
			panel.slots[19] = null;
		}
		switch (variant) {
			case 1:
				{
					Unit created = new Unit(panel, (Unit) panel.slots[10], (Unit) panel.slots[17], (Unit) panel.slots[12],
							(Unit) panel.slots[18], (Unit) panel.slots[11], (Unit) panel.slots[15], 217);
					panel.slots[19] = created;
					break;
				}
			case 2:
				{
					Unit created = new Unit(panel, (Unit) panel.slots[10], (Unit) panel.slots[17], (Unit) panel.slots[12],
							(Unit) panel.slots[18], (Unit) panel.slots[11], (Unit) panel.slots[15], 76);
					panel.slots[19] = created;
					break;
				}
			case 4:
				{
					Unit created = new Unit(panel, (Unit) panel.slots[10], (Unit) panel.slots[17], (Unit) panel.slots[12],
							(Unit) panel.slots[15], (Unit) panel.slots[14], (Unit) panel.slots[11], 78);
					panel.slots[19] = created;
					break;
				}
			case 5:
				{
					Unit created = new Unit(panel, (Unit) panel.slots[10], (Unit) panel.slots[17], (Unit) panel.slots[12],
							(Unit) panel.slots[11], 117);
					panel.slots[19] = created;
					break;
				}
			case 9:
				{
					Unit created = new Unit(panel, (Unit) panel.slots[10], (Unit) panel.slots[17], (Unit) panel.slots[12],
							(Unit) panel.slots[11], 4);
					panel.slots[19] = created;
					break;
				}
			case 10:
				{
					Unit created = new Unit(panel, (Unit) panel.slots[10], (Unit) panel.slots[17], (Unit) panel.slots[12],
							(Unit) panel.slots[11], 139);
					panel.slots[19] = created;
					break;
				}
			case 11:
				{
					Unit created = new Unit(panel, (Unit) panel.slots[10], (Unit) panel.slots[17], (Unit) panel.slots[12],
							(Unit) panel.slots[16], (Unit) panel.slots[15], (Unit) panel.slots[11], 57);
					panel.slots[19] = created;
					break;
				}
			default:
				break;
		}
		Helper.initializeNode((Unit) panel.slots[19]);
		Engine.applyPanelMode(panel);
		if (fresh == 0) {
			showItem((Unit) panel.slots[19], panel);
		}
	}

	/**
	 * Shows the parts of the panel that belong to its current mode and centres
	 * the two buttons when both are attached to the panel.
	 */
	public static void applyPanelMode(Unit panel) {
		// Mode 0 leaves the panel as it is; mode 1 shows the first pair of parts, mode 2 the
		// second.
		if (panel.intSlots[2] != 0) {
			runInstruction((Unit) panel.slots[19]);
			boolean second;
			if (panel.intSlots[2] == 2) {
				second = true;
			} else {
				second = false;
			}
			Helper.setVisible(second, (Unit) panel.slots[18]);
			Helper.setVisible(second, (Unit) panel.slots[9]);
			boolean first;
			if (panel.intSlots[2] == 1) {
				first = true;
			} else {
				first = false;
			}
			Helper.setVisible(first, (Unit) panel.slots[17]);
			Helper.setVisible(first, (Unit) panel.slots[8]);
			assignText(new ByteText(Dispatcher.getText((Unit) panel.slots[16])), (Unit) panel.slots[15]);
			Helper.setVisible(false, (Unit) panel.slots[16]);
			Helper.setVisible(false, (Unit) panel.slots[10]);
			// Both buttons move into the panel only when neither is detached.
			if (!isDetached((Unit) panel.slots[11]) && !isDetached((Unit) panel.slots[12])) {
				Dispatcher.insertChild((Unit) panel.slots[19], (Unit) panel.slots[11]);
				Dispatcher.insertChild((Unit) panel.slots[19], (Unit) panel.slots[12]);
			}
			if (Board.getParent((Unit) panel.slots[11]) == (Unit) panel.slots[19]
					&& Board.getParent((Unit) panel.slots[12]) == (Unit) panel.slots[19]) {
				Helper.setCentered(true, panel);
				Unit leftButton = (Unit) panel.slots[11];
				setPosition((short) ((((Unit) panel.slots[19]).count - ((Unit) panel.slots[11]).count) / 2),
						(short) (((Unit) panel.slots[17]).mask
								+ (((Unit) panel.slots[17]).result - ((Unit) panel.slots[11]).result) / 2),
						leftButton);
				Unit rightButton = (Unit) panel.slots[12];
				setPosition((short) ((((Unit) panel.slots[19]).count - ((Unit) panel.slots[12]).count) / 2),
						(short) (((Unit) panel.slots[17]).mask
								+ (((Unit) panel.slots[17]).result - ((Unit) panel.slots[12]).result) / 2),
						rightButton);
			}
		}
	}

	public static void invalidateChildren(Unit group) {
		// Runs the instruction of each member in order.
		for (int index = 0; index < group.intSlots[0]; index++) {
			runInstruction(((Unit[]) group.slots[6])[index]);
		}
	}

	/**
	 * Returns a counted handle to the resource with the given id, creating and
	 * loading it together with its dependencies when it is not cached yet.
	 */
	public static Unit acquire(int id, short priority, int mode, Unit cache) {
		int[] dependencies = new int[15];
		int dependencyCount = Dispatcher.fillDependencies(id, dependencies);
		Unit cached;
		Unit handle = cached = getByIndex(id, cache);
		int reused;
		if (cached != null && hasLink(cached)) {
			reused = 1;
		} else {
			reused = 0;
		}
		Unit resource;
		if (reused == 0) {
			Unit owner = (Unit) cache.slots[0];
			Unit created = new Unit(162);
			created.slots[0] = owner;
			// Bits 15 to 29 of id go into result: 0x18005 gives 3.
			created.result = (short) ((id & 0x3fff8000) >>> 15);
			resource = created;
			created.intSlots[5] = dependencyCount;
			created.slots[2] = new Unit[created.intSlots[5]];
		} else {
			resource = (Unit) cached.slots[0];
		}
		// Dependencies are acquired first, raising their counts; a new resource keeps their
		// resources in slots[2].
		for (int index = 0; index < dependencyCount; index++) {
			Unit dependency = acquire(dependencies[index], priority, mode, cache);
			if (reused == 0) {
				((Unit[]) resource.slots[2])[index] = (Unit) dependency.slots[0];
			}
		}
		// Not ready and not queued: cache.active 0 queues it, anything else loads now, and active
		// 1 marks it pending.
		if (!isReady(resource) && !Helper.isQueued(resource)) {
			int deferred;
			if (cache.active == 0) {
				deferred = 1;
			} else {
				deferred = 0;
			}
			if (forceGc) {
				Runtime.getRuntime().gc();
			}
			if (deferred != 0) {
				Vector queue = (Vector) boardNode.slots[6];
				resource.active = 1;
				queue.addElement(resource);
			} else {
				resource.active = 1;
				Dispatcher.load(resource);
			}
		}
		if (reused == 0) {
			// Entries sit at the low 15 bits of id, the same slot getByIndex reads.
			int slot = id & 0x7fff;
			Unit entry;
			if ((entry = ((Unit[]) cache.slots[1])[slot]) == null) {
				entry = new Unit(205);
				((Unit[]) cache.slots[1])[slot] = entry;
			}
			entry.slots[0] = resource;
			entry.intSlots[0] = id;
			handle = entry;
		}
		// Every call adds one reference, so each acquire needs one freeTree.
		handle.intSlots[1] = handle.intSlots[1] + 1;
		return handle;
	}

	public static void release(Unit node) {
		// Kind 112 is disposed; other kinds signal their owner.
		if (node.stateFlag == 112) {
			Board.dispose(node);
			return;
		}
		Dispatcher.signal(Helper.findOwner((Unit) node.slots[8]), node);
	}

	/**
	 * Checks the entries of slot 10 for the condition selected by {@code query}
	 * and records the matching type, index or slot values in the node's ints.
	 */
	public static boolean checkEntries(int query, Unit state) {
		// -1 means no result in all three fields.
		state.intSlots[3] = -1;
		state.intSlots[0] = -1;
		state.intSlots[2] = -1;
		for (int index = 0; index < ((Vector) ((Unit) state.slots[10]).slots[3]).size(); index++) {
			Unit entry;
			int type;
			if ((type = resolveSlot(entry = (Unit) ((Vector) ((Unit) state.slots[10]).slots[3]).elementAt(index))) != 6) {
				// Query 0 is true when some type is not complete (value 2).
				if (query == 0) {
					int complete;
					if (Engine.getIndexValue(Helper.findChildByType(type, (Unit) state.slots[10])) == 2) {
						complete = 1;
					} else {
						complete = 0;
					}
					if (complete == 0) {
						return true;
					}
				} else if (query == 1 && getIndexValue(Helper.findChildByType(type, (Unit) state.slots[10])) == 2) {
					state.intSlots[2] = type;
					return true;
				}
			}
			// Query 2 is true when some group has a member with result 0 and active set.
			if (query == 2) {
				Vector members = (Vector) Dispatcher.getGroup(resolveIndex(entry), (Unit) state.slots[10]).slots[2];
				int member = 0;
				while (true) {
					int allDone;
					if (member < members.size()) {
						Unit item;
						if ((item = (Unit) members.elementAt(member)).result != 0 || item.active == 0) {
							member++;
							continue;
						}
						allDone = 0;
					} else {
						allDone = 1;
					}
					if (allDone == 0) {
						return true;
					}
					break;
				}
			} else if (query == 3) {
				int primary = Helper.getEndValue(resolveIndex(entry), 0, state);
				int secondary = pickValue(resolveIndex(entry), 0, state);
				// Query 3 is true when an entry has an end value other than 9 or -1, or a value
				// other than 6 or -1.
				if (primary != 9 && primary != -1 || secondary != 6 && secondary != -1) {
					return true;
				}
			} else if (query == 4) {
				int primary = Helper.getEndValue(resolveIndex(entry), 0, state);
				int secondary = pickValue(resolveIndex(entry), 0, state);
				// Query 4 records the first changed end or value and the entry's index.
				if (primary != 9 && primary != -1 && primary != Helper.getEndValue(resolveIndex(entry), 1, state)) {
					state.intSlots[3] = primary;
					int entryIndex = resolveIndex(entry);
					state.intSlots[0] = entryIndex;
					return true;
				}
				if (secondary != 6 && secondary != -1 && secondary != pickValue(resolveIndex(entry), 1, state)) {
					state.intSlots[2] = secondary;
					int entryIndex = resolveIndex(entry);
					state.intSlots[0] = entryIndex;
					return true;
				}
			}
		}
		return false;
	}

	public static void selectCurrent(int value, Unit owner) {
		// Selects value in the entry at the owner's selection.
		Dispatcher.select(value, ((Unit[]) owner.slots[16])[owner.intSlots[2]]);
	}

	/**
	 * Walks up from a node of kind 231 to its parent and rebuilds the store
	 * screen; any other kind just clears its counters.
	 */
	public static void resetStore(Unit node) {
		while (true) {
			short kind;
			if ((kind = node.stateFlag) != 231) {
				if (kind != 85) {
					// Other kinds zero their counters and slot 2's count.
					for (int index = 0; index < ((int[]) node.slots[4]).length; index++) {
						((int[]) node.slots[4])[index] = 0;
					}
					((Unit) node.slots[2]).intSlots[0] = 0;
					return;
				}
				Board.clear((Unit) ((Unit) node.slots[5]).slots[0]);
				if ((Unit) node.slots[11] != null) {
					Board.dispose((Unit) node.slots[11]);
					node.slots[11] = null;
				}
				Unit header = new Unit(112);
				node.slots[11] = header;
				if ((Unit) node.slots[12] != null) {
					Board.dispose((Unit) node.slots[12]);
					node.slots[12] = null;
				}
				// Every part is new, so the old ones are disposed first.
				Unit list = new Unit(5);
				node.slots[12] = list;
				node.slots[16] = null;
				Unit frame = new Unit((Unit) node.slots[12], (Unit) node.slots[11], 225);
				node.slots[16] = frame;
				node.slots[15] = null;
				Unit footer = new Unit(174);
				node.slots[15] = footer;
				Unit items;
				Board.dispose((Unit) (items = (Unit) node.slots[12]).slots[1]);
				items.slots[1] = null;
				Unit table = new Unit((int[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[15]).slots[1],
						(int[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[15]).slots[2]);
				items.slots[1] = table;
				return;
			}
			node = (Unit) node.slots[9];
		}
	}

	public static void onClosed(Unit source, Unit screen) {
		short kind;
		// Kinds 189, 141 and 118 adjust the dialog after closing; others only hide.
		if ((kind = screen.stateFlag) != 189) {
			if (kind != 141) {
				if (kind != 118) {
					Board.hide(source);
					return;
				}
				Board.hide(source);
				if ((Unit) screen.slots[16] != null) {
					Unit dialog = Dispatcher.acquireResource(65538);
					Unit button = (Unit) Board.readSlot(22, (Unit) dialog.slots[0]);
					// Kind 118 hides the dialog button when at most one entry is left.
					if (((Unit) screen.slots[16]).intSlots[1] <= 1) {
						Helper.setVisible(false, button);
					} else {
						Helper.setVisible(true, button);
					}
					refreshScreen(dialog);
				}
				return;
			}
			Board.hide(source);
			if (((Unit) screen.slots[13]).intSlots[2] == 0) {
				Unit first = Helper.getChild(0, (Unit) screen.slots[13]);
				Unit dialog;
				Unit button;
				setPosition((button = (Unit) Board.readSlot(22, (Unit) (dialog = Dispatcher.acquireResource(65538)).slots[0])).cursor,
						(short) (Helper.bottomOf(first) + 12), button);
				refreshScreen(dialog);
				alignBelow(first, button);
			}
			return;
		}
		if (source instanceof Unit && Board.isReachable(source.stateFlag, (short) 142)) {
			Unit marker = Board.getNodeAt(0, Board.getNodeAt(0, (Unit) screen.slots[13]));
			Unit list = (Unit) screen.slots[13];
			int index;
			if (((Unit) screen.slots[13]).intSlots[2] > 0) {
				index = 1;
			} else {
				index = 0;
			}
			setPosition(Helper.getChild(index, list).cursor, marker.mask, marker);
			Helper.setVisible(source.shortSlots[1] != 0, source);
		}
	}

	public static short getValue(Unit node) {
		// A focused node gives its current value, else its base value.
		if (node.shortSlots[1] != 0) {
			return Dispatcher.currentValue(node);
		}
		return Helper.baseValue(node);
	}

	public static boolean handleKey(int key, Unit node) {
		short kind;
		// Every kind passes the key to Helper.handleKey with true.
		if ((kind = node.stateFlag) != 8 && kind != 71) {
			return Helper.handleKey(key, true, node);
		}
		return Helper.handleKey(key, true, node);
	}

	/**
	 * Walks up to the nearest media node and restarts, rewinds or stops its
	 * player once playback reaches the end.
	 */
	public static void updatePlayback(Unit node) {
		while (true) {
			short kind;
			// Kind 93 and unknown kinds follow slots[0]; 226 stops; 140 acts on its track; 203
			// resets every bank.
			if ((kind = node.stateFlag) != 93) {
				if (kind != 226) {
					if (kind != 140) {
						if (kind != 203) {
							node = (Unit) node.slots[0];
							continue;
						}
						resetAt(0, node);
						return;
					}
					Unit track;
					if ((track = (Unit) node.slots[0]) != null) {
						if ((Player) track.slots[2] == null) {
							return;
						}
						Dispatcher.sync();
						// Let the last few milliseconds of the clip play out.
						if (((Player) track.slots[2]).getMediaTime() > ((Player) track.slots[2]).getDuration() - 240L) {
							try {
								Thread.sleep(240L);
							} catch (Exception ignored) {}
						}
						if (Dispatcher.checkPlayer((byte) 0, track)) {
							// A holder neither playing nor looping is just repainted.
							if (!Helper.isPlaying(node) && !isLooping(node)) {
								repaint();
								return;
							}
							// checkPlayer(1) chooses between a full restart at the holder's volume
							// and a rewind.
							if (Dispatcher.checkPlayer((byte) 1, track)) {
								Dispatcher.sync();
								node.cursor = 0;
								Unit owner = (Unit) node.slots[0];
								Dispatcher.sync();
								stopPlayback(owner);
								Helper.rewind(owner);
								repaint();
								restart(node);
								Helper.setLooping(node.active != 0, node);
								repaint();
							} else {
								Helper.rewind(track);
								node.cursor = 0;
							}
						} else {
							Dispatcher.sync();
							stopped: {
								try {
									// Otherwise the player is stopped if playing and its media
									// time set to 0.
									if (!Helper.isPlaying(node)) {
										repaint();
										break stopped;
									}
									((Player) ((Unit) node.slots[0]).slots[2]).stop();
									node.cursor = 1;
								} catch (Throwable ignored) {}
								repaint();
							}
							try {
								node.cursor = 0;
								((Player) track.slots[2]).setMediaTime(0L);
							} catch (Throwable ignored) {}
						}
						repaint();
					}
					return;
				}
				node.intSlots[2] = 0;
				node.result = 1;
				return;
			}
			node = (Unit) node.slots[0];
		}
	}

	/**
	 * Sets the store mode, loading the configured product list and the owned
	 * items on first use, and falls back to mode 0 when none of the owned items
	 * is a listed product.
	 */
	public static void setPurchaseMode(int mode, Unit store) {
		store.intSlots[4] = mode;
		if (isFlagged2(store)) {
			if ((ByteText[]) store.slots[2] == null) {
				ByteText products = new ByteText(Helper.readAppProperty(textFromString("MG_PRODUCTS")));
				int count = 0;
				// MG_PRODUCTS is a comma-separated list; an empty or NULL value leaves no
				// products.
				if (hasValidName(products)) {
					ByteText separator = new ByteText(textFromString(","));
					Unit tokens = new Unit(products, separator);
					ByteText[] parts = Board.splitMasked(tokens, count = Dispatcher.count(tokens));
					store.slots[2] = parts;
				}
				if (store.intSlots[4] == 2) {
					ByteText[] copy = new ByteText[count];
					int kept = 0;
					for (int index = 0; index < count; index++) {
						copy[index] = null;
						copy[kept++] = ((ByteText[]) store.slots[2])[index];
					}
					store.slots[2] = null;
					store.slots[2] = copy;
					count = kept;
				}
				// intSlots[2] and intSlots[5] both hold the product count.
				store.intSlots[2] = count;
				store.intSlots[5] = count;
			}
			if ((ByteText[]) store.slots[3] == null) {
				// Owned items come from slot 0 of the resource in slots[4], also comma-separated.
				ByteText owned = (ByteText) Board.readSlot(0, (Unit) ((Unit) store.slots[4]).slots[0]);
				ByteText separator = new ByteText(textFromString(","));
				Unit tokens = new Unit(owned, separator);
				int ownedCount = Dispatcher.count(tokens);
				store.intSlots[3] = ownedCount;
				ByteText[] parts = Board.splitMasked(tokens, store.intSlots[3]);
				store.slots[3] = parts;
			}
			int matched;
			search: {
				if (store.intSlots[2] > 0) {
					for (int ownedIndex = 0; ownedIndex < store.intSlots[3]; ownedIndex++) {
						ByteText item = ((ByteText[]) store.slots[3])[ownedIndex];
						for (int productIndex = 0; productIndex < store.intSlots[2]; productIndex++) {
							if (Board.sameKey(((ByteText[]) store.slots[2])[productIndex], item)) {
								matched = 1;
								break search;
							}
						}
					}
				}
				matched = 0;
			}
			// No owned item matching a listed product drops the mode to 0, as does an empty list.
			if (matched == 0) {
				store.intSlots[4] = 0;
			}
		}
	}

	/** Appends the zero-terminated {@code suffix} to the text of {@code target}. */
	public static ByteText appendBytes(byte[] suffix, ByteText target) {
		// Appending a text to itself returns it unchanged.
		if (target.bytes == suffix) {
			return target;
		}
		int length;
		int suffixLength;
		Helper.ensureCapacity((length = Helper.stringLength(target.bytes)) + (suffixLength = Helper.stringLength(suffix)), target);
		// suffixLength + 1 copies the ending zero too.
		Dispatcher.copy(target.bytes, suffix, length, 0, suffixLength + 1);
		return target;
	}

	// ---- shared state ----

	/**
	 * Minimum gap in milliseconds between two passes of a task's own work in Unit.run. The loop
	 * sleeps 100 ms, so a normal pass is longer than this and the work runs every pass; only a
	 * pass cut short (an early wake-up) is skipped.
	 */
	public static int frameBudget;
	/** Seed holder for Helper.nextRandom: a kind 55 unit whose intSlots[0] is the state. */
	public static Unit randomState;
	/** Two-slot holder whose slots[1] keeps the cache node Board.getCache makes on first use. */
	public static Unit shared;

	static {
		frameBudget = 60;
		// The generator is seeded from the clock, so each run shuffles differently.
		randomState = new Unit((int) System.currentTimeMillis(), 55);
		// The shared cache holder starts empty.
		shared = new Unit(197);
	}

	/**
	 * A node counts as active, that is drawn, when it and every node above it are shown (active
	 * set) and the parent chain ends at the game root. The root itself always counts as drawn.
	 */
	public static boolean isActive(Unit node) {
		Unit root = getGameRoot();
		// Kinds whose slots[1] holds something other than a parent (kind 174 keeps an int[] there)
		// are not in the visual tree, so they are not drawn.
		for (Unit cur = node; cur != null; cur = cur.slots.length > 1 && cur.slots[1] instanceof Unit ? (Unit) cur.slots[1] : null) {
			if (cur == root) {
				return true;
			}
			if (cur.active == 0) {
				return false;
			}
		}
		return false;
	}

	/** Whether an item is shown: its visible flag in active is set. */
	public static boolean isVisible(Unit item) {
		return item.active != 0;
	}

	/** Whether a node has been taken out of the visual tree: it has no parent. */
	public static boolean isDetached(Unit node) {
		return !Dispatcher.isAttached(node);
	}

	/** Whether a screen node is open: Helper.open sets shortSlots[1] and Dispatcher.close clears it. */
	public static boolean isOpen(Unit node) {
		// Units with fewer than two shorts count as closed.
		return node.shortSlots.length > 1 && node.shortSlots[1] != 0;
	}

	/**
	 * Whether a button (kind 142) is greyed out. Its flag sits in shortSlots[0], the one short the
	 * loader and setActive leave free; [1] is focus, [2] visibility and [3] the checked state.
	 */
	public static boolean isDisabled(Unit button) {
		return button.shortSlots[0] != 0;
	}

	/** Whether a record buffer (kind 221) holds a record whose checksum matched (result 1). */
	public static boolean hasPending(Unit record) {
		return record.result != 0;
	}

	/**
	 * Whether a track holder loops. Wrappers of kind 93 are followed to the holder, whose active
	 * holds the loop flag Helper.setLooping stores. Read under the engine lock.
	 */
	public static boolean isLooping(Unit node) {
		while (node.stateFlag == 93) {
			node = (Unit) node.slots[0];
		}
		Dispatcher.acquireLock();
		// Read under the engine lock.
		boolean looping = node.active != 0;
		releaseLock();
		return looping;
	}

	// ---- geometry ----

	/** Moves a title sideways to offset and keeps its row. */
	public static void setOffset(short offset, Unit title) {
		setPosition(offset, getY(title), title);
	}

	/**
	 * Centres an icon across a panel of the given width and puts it at y. With a width of 128 and
	 * an icon 24 wide, x is 52.
	 */
	public static void centerAt(short width, short y, Unit icon) {
		// Width 128 with an icon 24 wide gives x 52.
		setPosition((short) ((width - icon.count) / 2), y, icon);
	}

	/**
	 * Centres below under above and keeps it clear of above's bottom edge. For example, above at
	 * x 10 and 100 wide with below 40 wide gives x 40.
	 */
	public static void alignBelow(Unit above, Unit below) {
		short x = (short) (above.cursor + (above.count - below.count) / 2);
		short y = below.mask;
		short bottom = (short) (above.mask + above.result);
		// below is pushed down to above's bottom edge when it sits higher.
		if (y < bottom) {
			y = bottom;
		}
		setPosition(x, y, below);
	}

	/**
	 * Lays out the rows of a list one under the other in order, each as tall as its own height,
	 * and makes the list as tall as the rows it counts (intSlots[1]).
	 */
	public static void layout(Unit list) {
		Unit[] rows = (Unit[]) list.slots[4];
		short y = 0;
		for (int index = 0; index < list.intSlots[1]; index++) {
			Unit row = rows[index];
			// Null rows are skipped and take no height.
			if (row == null) {
				continue;
			}
			setPosition(row.cursor, y, row);
			y += row.result;
		}
		setSize(list.count, y, list);
	}

	/** Scrolls box by the amounts that bring item into view; positive aligns the far edge. */
	public static void scrollTo(Unit item, boolean positive, Unit box) {
		short[] amounts = new short[2];
		Helper.computeSlideOffsets(amounts, item, positive, box);
		// Nothing moves when both amounts are 0.
		if (amounts[0] != 0 || amounts[1] != 0) {
			Board.advance(amounts[0], amounts[1], box);
		}
	}

	/**
	 * Moves a scroll host's target by steps times its speed (intSlots[2]), kept within the span,
	 * then runs one tick so its view and markers follow. A step of 0 only lays the host out again.
	 */
	public static void advance(int steps, Unit host) {
		if (steps != 0) {
			// Steps of 0 skip the move but still run a tick.
			host.cursor = (short) Dispatcher.clamp(host.cursor + steps * host.intSlots[2], Board.getSpan(host));
		}
		tick(0, host);
	}

	// ---- display updates ----

	/** Asks for a new frame: the MIDlet repaints its canvas on its next pass (clue.tick). */
	public static void repaint() {
		// Nothing happens before the MIDlet is set.
		if (secondaryClue != null) {
			secondaryClue.dirty = true;
		}
	}

	/** Redraws a node in place: the root repaints when the node is drawn. */
	public static void refreshNode(Unit node) {
		// A null node does nothing.
		if (node == null) {
			return;
		}
		rewrapIfResized(node);
		if (isActive(node)) {
			getGameRoot().shortSlots[1] = 1;
		}
	}

	/** Marks a label for redrawing once its text offset or scrolling changed. */
	public static void setDirty(boolean changed, Unit label) {
		if (changed) {
			refreshNode(label);
		}
	}

	/**
	 * Lays a panel out for its current stage: kind 123 panels show the parts of their mode
	 * (intSlots[2]); every panel is then redrawn.
	 */
	public static void refreshLayout(Unit panel) {
		if (panel.stateFlag == 123) {
			// Only kind 123 reapplies its mode.
			applyPanelMode(panel);
		}
		refreshNode(panel);
	}

	/**
	 * Ends work on a screen resource taken with Dispatcher.acquireResource: the change is drawn on the
	 * next frame and the counted handle is released.
	 */
	public static void refreshScreen(Unit handle) {
		getGameRoot().shortSlots[1] = 1;
		// The redraw is flagged before the handle is released.
		freeTree(handle);
	}

	/**
	 * Brings a unit up to date. Sound wrappers and holders (kinds 93 and 140) take the master
	 * volume again; any other unit runs its update instruction.
	 */
	public static void update(Unit unit) {
		switch (unit.stateFlag) {
			case 93:
			case 140:
				applyVolume(unit);
				return;
			default:
				runInstruction(unit);
				return;
		}
	}

	/**
	 * Stores a level in a node (cursor) and redraws it; passing the node's own cursor reapplies
	 * the stored level.
	 */
	public static void updateGain(int level, Unit node) {
		node.cursor = (short) level;
		refreshNode(node);
	}

	/**
	 * Makes target show what source shows. A picture holder (kind 212 and below) passes on its
	 * picture (slots[2]) and its four style flags; any other source is the picture itself. The
	 * target is sized from the picture unless its size is fixed.
	 */
	public static void copyInto(Unit source, Unit target) {
		// Holders copy their four style flags; others are the picture themselves.
		if (Board.isReachable(source.stateFlag, (short) 212)) {
			target.limit = source.limit;
			target.shortSlots[0] = source.shortSlots[0];
			target.priority = source.priority;
			target.phase = source.phase;
			attachChild((Unit) source.slots[2], target);
		} else {
			attachChild(source, target);
		}
		refreshNode(target);
	}

	/** Keeps an indicator shown exactly while the node it belongs to is shown. */
	public static void bind(Unit owner, Unit indicator) {
		// Shown exactly while owner.active is set.
		Helper.setVisibleRecursive(owner.active != 0, indicator);
	}

	/** Hides a list whose choice was taken, so it no longer takes keys. */
	public static void closeNode(Unit list) {
		Helper.setVisibleRecursive(false, list);
	}

	/** Shows the item that has just become the current card of a panel. */
	public static void showItem(Unit item, Unit panel) {
		// The item's instruction runs before it is redrawn.
		runInstruction(item);
		refreshNode(item);
	}

	// ---- codes and events ----

	/** Moves a direction pad one step: direction 0 to 3 is key 1 to 4 of tryAction. */
	public static void sendDirectionKey(int direction, Unit pad) {
		// Direction 0 to 3 sends keys 1 to 4.
		tryAction(direction + 1, pad);
	}

	// ---- the session, the player and their records ----

	/** Sets the mode of the session unit (kind 5, intSlots[0]). */
	public static void setMode(int mode, Unit session) {
		session.intSlots[0] = mode;
	}

	/**
	 * Starts the session over: mode 0, no totals in the shared count table and no stored choices
	 * in its pair (kind 199).
	 */
	public static void clearState(Unit root) {
		Unit session = (Unit) ((Unit) root.slots[9]).slots[12];
		setMode(0, session);
		Unit pair = (Unit) session.slots[1];
		// A null pair leaves only the mode reset.
		if (pair != null) {
			int[] totals = (int[]) pair.slots[2];
			for (int index = 0; index < totals.length; index++) {
				totals[index] = 0;
			}
			int[] choices = (int[]) pair.slots[0];
			for (int index = 0; index < choices.length; index++) {
				// -1 marks each choice unset.
				choices[index] = -1;
			}
			pair.intSlots[0] = -1;
			pair.intSlots[1] = -1;
		}
	}

	/** Sets the selected position of a list (intSlots[2]) and redraws it. */
	public static void setIndex(int index, Unit list) {
		list.intSlots[2] = index;
		refreshNode(list);
	}

	/** The selected position of a list (intSlots[2]); -1 when nothing is selected. */
	public static int getIndex(Unit list) {
		return list.intSlots[2];
	}

	/** The player's stats unit (slots[8]). */
	public static Unit statsOf(Unit player) {
		return (Unit) player.slots[8];
	}

	/** The player's inventory (slots[5]), whose counts Dispatcher.contains reads. */
	public static Unit getInventory(Unit player) {
		return (Unit) player.slots[5];
	}

	/** The player's current id set (slots[9]), which Dispatcher.hasItem searches. */
	public static Unit getCurrent(Unit player) {
		return (Unit) player.slots[9];
	}

	/** The item the player holds (slots[11]); null when none. */
	public static Unit current(Unit player) {
		return (Unit) player.slots[11];
	}

	/** Drops the item the player holds, after its opcode has been sent. */
	public static void releaseNode(Unit player) {
		player.slots[11] = null;
	}

	/**
	 * The player's level (result, a signed byte). When it is unset (-1) the level of the current
	 * group is used instead.
	 */
	public static int getBaseValue(Unit player) {
		int level;
		// A level byte of -1 falls back to the current group's level.
		if ((level = (byte) player.result) == -1) {
			level = getLevel(Dispatcher.currentGroup(player));
		}
		return level;
	}

	/**
	 * Whether message candidate index applies to the player: 0 and 1 test the two tracked ids
	 * (intSlots[3] and [2]), 2 and 3 the two stored choices (cursor and active, signed bytes) and
	 * 4 the id in intSlots[0]. Each counts as set when it is not negative.
	 */
	public static boolean hasCandidate(int index, Unit player) {
		int value;
		switch (index) {
			case 0:
				value = player.intSlots[3];
				break;
			case 1:
				value = player.intSlots[2];
				break;
			case 2:
				value = (byte) player.cursor;
				break;
			case 3:
				value = (byte) player.active;
				break;
			case 4:
				value = player.intSlots[0];
				break;
			default:
				value = -1;
				break;
		}
		// Unset values and unknown indexes, both -1, give false.
		return value >= 0;
	}

	/**
	 * The code of a unit. Pairs (kind 97) are followed to their second part; groups, steps and
	 * pieces give their type as resolveSlot reads it, symbols and items their id (intSlots[0]).
	 */
	public static int codeOf(Unit unit) {
		// Kind 97 pairs are followed to their second part first.
		while (unit.stateFlag == 97) {
			unit = (Unit) unit.slots[1];
		}
		switch (unit.stateFlag) {
			case 87:
			case 107:
			case 150:
			case 206:
			case 211:
				return resolveSlot(unit);
			default:
				return unit.intSlots[0];
		}
	}

	/** The code of a symbol (kind 190 keeps the id it was made with in intSlots[0]). */
	public static int getCode(Unit symbol) {
		if (symbol.stateFlag == 190) {
			return symbol.intSlots[0];
		}
		// Other symbols use codeOf.
		return codeOf(symbol);
	}

	/** The name text of an item: the text entry of its code. */
	public static ByteText labelOf(Unit item) {
		return Helper.loadDefaultText(codeOf(item));
	}

	/**
	 * The name put in place of a name token: the entry at id + 193 for the second token, the
	 * choice text (id + 22, or 28 for id 7) for the first.
	 */
	public static byte[] nameOf(int id, boolean second) {
		if (second) {
			return Helper.loadEntry(193 + id).bytes;
		}
		// Id 7 maps to choice 28, others to id + 22.
		return Board.readChoice(id == 7 ? 28 : id + 22).bytes;
	}

	/** Whether a unit answers to key: its code is key. */
	public static boolean hasCode(int key, Unit unit) {
		// A null unit never matches.
		return unit != null && codeOf(unit) == key;
	}

	/** How many times a piece (kind 107) has been counted (intSlots[7]); 0 when never. */
	public static int getCount(Unit piece) {
		return piece.intSlots[7];
	}

	// ---- setup ----

	/**
	 * Links a unit to its two partners. The panel (kind 34) keeps the card stack in slots[0] and
	 * the controller in slots[1]. Board views keep the parent screen in slots[0] and slots[3] and
	 * the board in slots[5], with no cell selected.
	 */
	public static void linkUnits(Unit first, Unit second, Unit unit) {
		if (unit.stateFlag == 34) {
			unit.slots[0] = first;
			unit.slots[1] = second;
			return;
		}
		// Other kinds link both partners through Dispatcher.link.
		unit.slots[0] = first;
		Dispatcher.link(first, second, unit);
	}

	/**
	 * Gets a timer pair (kind 225) ready: both timers start at 0 and the eight stored values at
	 * -1, meaning unset.
	 */
	public static void prepare(Unit pair) {
		((Unit) pair.slots[2]).intSlots[0] = 0;
		((Unit) pair.slots[3]).intSlots[0] = 0;
		int[] values = (int[]) pair.slots[4];
		for (int index = 0; index < values.length; index++) {
			values[index] = -1;
		}
	}

	/**
	 * Adds a unit to the update registry of the game root (slots[6], a Vector in slots[0]). A place
	 * emptied by Helper.unregister is reused; a unit already listed is not added again.
	 */
	public static void register(Unit unit) {
		Unit registry = (Unit) getGameRoot().slots[6];
		Vector list = (Vector) registry.slots[0];
		// Already listed units are not added again.
		if (list.indexOf(unit) >= 0) {
			return;
		}
		// A null place left by Helper.unregister is reused first.
		int hole = list.indexOf(null);
		if (hole >= 0) {
			list.setElementAt(unit, hole);
		} else {
			list.addElement(unit);
		}
	}

	/**
	 * Turns only group index of a 12-entry table on: its range (as clearRange numbers them) is
	 * set to 1 and every other range to 0. Index 0 leaves entries 0 and 1 on.
	 */
	public static void fillSlots(int index, int[] table) {
		// Every other group is cleared first.
		for (int group = 0; group < 5; group++) {
			if (group != index) {
				clearRange(group, table);
			}
		}
		int[] on = new int[table.length];
		for (int i = 0; i < on.length; i++) {
			on[i] = 1;
		}
		clearRange(index, on);
		for (int i = 0; i < table.length; i++) {
			// clearRange zeroes exactly the entries of the group, so a 0 left in a copy
			// filled with 1 marks the entries to switch on.
			if (on[i] == 0) {
				table[i] = 1;
			}
		}
	}

	/** Adds one tile of kind index to a tile set (kind 125, counts in slots[0]). */
	public static void setTile(int index, Unit tiles) {
		((int[]) tiles.slots[0])[index] += 1;
	}

	/**
	 * The 16.16 volume factor of a media cache for its volume in result (0 to 255). A volume of
	 * 255 gives 257, so 100 × 255 × 257 >> 16 = 100.
	 */
	public static short levelOf(Unit cache) {
		// A volume of 128 gives 129.
		return (short) (((cache.result & 0xFF) << 16) / (255 * 255));
	}

	/**
	 * The cached node a pool (kind 102) hands out when it is full: the last stored node, which is
	 * taken out of the pool. An empty place gives a fresh node.
	 */
	public static Unit createNode(Unit pool) {
		Unit[] nodes = (Unit[]) pool.slots[0];
		int last = pool.intSlots[0] - 1;
		Unit node = null;
		// Takes the last stored node and removes it from the pool.
		if (last >= 0) {
			node = nodes[last];
			nodes[last] = null;
			pool.intSlots[0] = last;
		}
		// An empty pool or null place gives a new kind-216 node.
		if (node == null) {
			node = new Unit(216);
		}
		return node;
	}

	/**
	 * The node position of entry index in a row where each entry takes two nodes (icon then
	 * text); -1 for a negative index.
	 */
	public static int toNodeIndex(int index) {
		if (index < 0) {
			return -1;
		}
		// Entry 3 starts at node 6.
		return index * 2;
	}

	/**
	 * The frame a packed frame table stores for frame: with a header (data[0] entries from short
	 * 8) the frame is looked up there, clamped to the header; without one it is used as it is.
	 */
	public static int frameIndex(int frame, short[] data) {
		int headerLength = data[0];
		// No header means the frame is used as given.
		if (headerLength <= 0) {
			return frame;
		}
		if (frame < 0) {
			frame = 0;
		}
		// Frames past the header clamp to its last entry: frame 9 of 4 reads entry 3.
		if (frame >= headerLength) {
			frame = headerLength - 1;
		}
		return data[8 + frame];
	}

	// ---- sound ----

	/** The holder under a chain of kind 93 wrappers: the first unit that is not kind 93. */
	public static Unit getNext(Unit wrapper) {
		// Returns the first unit that is not kind 93.
		while (wrapper.stateFlag == 93) {
			wrapper = (Unit) wrapper.slots[0];
		}
		return wrapper;
	}

	/** Stops the player of a track; player errors are ignored. */
	public static void stopPlayback(Unit track) {
		Dispatcher.acquireLock();
		try {
			// A null track or player is skipped; errors are ignored.
			if (track != null && (Player) track.slots[2] != null) {
				((Player) track.slots[2]).stop();
			}
		} catch (Throwable ignored) {
		}
		releaseLock();
	}

	/**
	 * Starts a holder's track again from the beginning at the holder's volume; player errors are
	 * ignored.
	 */
	public static void restart(Unit holder) {
		Unit track = (Unit) holder.slots[0];
		// The volume is applied before the player restarts.
		applyVolume(holder);
		Dispatcher.acquireLock();
		try {
			if (track != null && (Player) track.slots[2] != null) {
				((Player) track.slots[2]).setMediaTime(0L);
				((Player) track.slots[2]).start();
				holder.cursor = 0;
			}
		} catch (Throwable ignored) {
		}
		releaseLock();
	}

	/**
	 * Brings every sound bank from index on in line with the sound flag: each bank's holder runs
	 * updatePlayback.
	 */
	public static void resetAt(int index, Unit flag) {
		Unit[] banks = (Unit[]) Dispatcher.getCachedBuffer().slots[1];
		// Each bank from index on runs updatePlayback; null banks are skipped.
		for (int bank = index; bank < banks.length; bank++) {
			if (banks[bank] != null) {
				updatePlayback(banks[bank]);
			}
		}
	}

	// ---- the frame loop and its events ----

	/**
	 * The upkeep the frame loop (Unit.run) does on every pass, under the engine lock it has just
	 * taken: the oldest resource waiting in the loader queue (boardNode.slots[6], filled by
	 * acquire while the cache defers loads) is loaded, so deferred loads finish one per pass in
	 * the background. The lock is released before returning.
	 */
	public static void tick() {
		try {
			// A null boardNode or empty queue only releases the lock.
			Vector queue = boardNode == null ? null : (Vector) boardNode.slots[6];
			if (queue != null && !queue.isEmpty()) {
				Unit pending = (Unit) queue.elementAt(0);
				// Removed before loading, so a failed load is not retried.
				queue.removeElementAt(0);
				Dispatcher.load(pending);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Hands one queued event (see queueSoundEvent) to the engine; Helper.flush calls it for each
	 * event in queue order. Kinds 1 and 2 are a key press and release, whose code is high and low
	 * put together: it is turned into an action (keyToAction) and offered to the screen on top of
	 * the game root, a press to Board.handleKey and a release to tryAction, as kind 230 takes
	 * them. A key the screen does not take goes as event -119 (press) or -121 (release) up the
	 * focus chain (root slots[4]), where a list moves its selection; a back key (action 14)
	 * pressed closes the top with -115 (Board.clearOverlay). Kind 6 ends a pause that kind 5
	 * began, so the sounds may start again; kind 7 (canvas shown again) and a key ask for a full
	 * redraw. The pause (kind 5, whose halt was applied when it was queued) sends -56 to the game
	 * root, which saves the record stores.
	 */
	public static void trigger(short kind, short high, short low, clue game) {
		switch (kind) {
		case 1:
		case 2: {
			// The halves form the key code: high 0 with low 53 gives 53, high -1 with low 0xfffb
			// gives -5.
			int action = keyToAction(high << 16 | low & 0xffff);
			Unit root = getGameRoot();
			Unit top = (Unit) root.slots[5];
			if (action != 0 && top != null) {
				// A press goes to Board.handleKey and a release to tryAction; only an unhandled
				// key goes on.
				if (kind == 1 ? !Board.handleKey(action, top) : !tryAction(action, top)) {
					if (kind == 1 && action == 14) {
						Board.clearOverlay();
					} else if ((Unit) root.slots[4] != null) {
						scanChain(top, kind == 1 ? -119 : -121, action, (Unit) root.slots[4]);
						// Select released on a focused list item sends the item's id up the chain.
						if (kind == 2 && action == 7 && ((Unit) root.slots[4]).stateFlag == 142) {
							scanChain(top, Helper.findAncestorValue((Unit) root.slots[4]), action, (Unit) root.slots[4]);
						}
					}
				}
				// Any key with an action asks for a redraw.
				game.dirty = true;
			}
			break;
		}
		case 5:
			// A pause sends -56 from the game root.
			scanChain(getGameRoot(), -56, 0, getGameRoot());
			break;
		case 6:
			game.halted = false;
			// The bank is no longer held once the MIDlet is neither halted nor suspended.
			if (!Dispatcher.updateHeld(Dispatcher.getCachedBuffer())) {
				updatePlayback(Dispatcher.getCachedTable());
			}
			game.dirty = true;
			break;
		case 7:
			game.dirty = true;
			break;
		default:
			break;
		}
	}

	/** Sum of the parts of a three-part record (kind 206); parts still unset (-1) count nothing. */
	public static int totalOf(Unit parts) {
		int[] values = (int[]) parts.slots[0];
		int total = 0;
		for (int i = 0; i < values.length; i++) {
			// Unset parts (-1) add nothing.
			if (values[i] != -1) {
				total += values[i];
			}
		}
		return total;
	}

	/**
	 * Sets the option flag (the kind 203 unit at the end of the table's slots[0] chain, which
	 * isFlagged2, vibrateIfEnabled and updatePlayback read) and brings the sound banks in line.
	 */
	public static void setOption(boolean on, Unit table) {
		Unit flag = table;
		// Follows slots[0] to the kind 203 flag.
		while (flag.stateFlag != 203) {
			flag = (Unit) flag.slots[0];
		}
		flag.active = (short) (on ? 1 : 0);
		// Brings playback in line with the new flag.
		updatePlayback(flag);
	}

	/**
	 * Makes entry the selected mark of an item (its list in slots[16]): the list's selection index
	 * (intSlots[2]) points at it and the item is redrawn. A null entry (empty list) clears it.
	 */
	public static void selectEntry(Unit entry, Unit item) {
		Unit list = (Unit) item.slots[16];
		int index = -1;
		// A null entry leaves the index -1.
		for (int i = 0; entry != null && i < list.intSlots[1]; i++) {
			if (Helper.getChild(i, list) == entry) {
				index = i;
				break;
			}
		}
		list.intSlots[2] = index;
		if (entry != null) {
			refreshNode(entry);
		}
		refreshNode(item);
	}

	/** Whether a candidate's parent is the filter node; no filter accepts every candidate. */
	public static boolean matches(Unit parent, Unit filter) {
		return filter == null || parent == filter;
	}

	/**
	 * The entry offset places after the entry with the given code in a table (entries in the Unit[]
	 * of slots[0], count intSlots[0]), wrapping around; null when no entry has the code.
	 */
	public static Unit lookup(int code, int offset, Unit table) {
		Unit[] entries = (Unit[]) table.slots[0];
		int count = table.intSlots[0];
		for (int i = 0; i < count; i++) {
			if (entries[i] != null && codeOf(entries[i]) == code) {
				// Negative offsets wrap too: index 0 with offset -1 among 5 entries gives 4.
				int at = (i + offset) % count;
				return entries[at < 0 ? at + count : at];
			}
		}
		return null;
	}

	/** Whether the wide layout is chosen: the settings' layout flag (active, options -58/-57). */
	public static boolean isWide(Unit settings) {
		// Nonzero active chooses the wide layout.
		return settings.active != 0;
	}

	/** Appends the decimal digits of number to text. */
	public static void appendNumber(ByteText text, int number) {
		// The digits are appended after the existing text.
		appendBytes(new ByteText(number, (byte) 0).bytes, text);
	}
}
