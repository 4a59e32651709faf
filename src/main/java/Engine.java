import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and methods. Every caller shares the same fields, which get their
 * starting values the first time the class is used.
 */
public final class Engine {
    public static clue primaryClue;
    public static Object lock;
    public static short[] mappingTable;
    public static Core core;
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
    public static int[] pair;

    static {
        lock = new Object();
        // The array size must equal the last index written plus one. Any slot left unwritten stays
        // 0 and is read like a real entry.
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
        // The field is assigned only after every slot is filled, so code reading mainSequence
        // never sees a partly built array.
        mainSequence = sequence;
        interval = 2000;
        new Object();
        step = 1;
        pair = new int[2];
        enabled = true;
        state = 1;
        // The same size rule applies: 60 slots, indices 0 to 59 all written.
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
        buffer = new int[8];
        // The size 233 must cover the highest index written (232). Resizing without rewriting the
        // entries leaves zeros, which differ from the -1 used in many slots.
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

    public static Record lookupRecord(int index) {
        // The unit opened here is released below. release runs only if readSlot returns normally;
        // an exception from the cast or the read skips it.
        Unit unit = Dispatcher.open(5603499);
        Record record = (Record) Board.readSlot(index, (Unit) unit.slots[0]);
        release(unit);
        return record;
    }

    public static void applyPair(Unit unit, boolean flag, Unit target) {
        short[] values;
        // fillPair gets a fresh two-slot array. Any slot it does not write reaches Board.apply as
        // 0.
        Helper.fillPair(values = new short[2], unit, flag, target);
        Board.apply(values[0], values[1], target);
    }

    public static short resolveValue(Unit unit) {
        // tip 93 olan ara dugumleri atla
        for (; unit.type == 93; unit = (Unit) unit.slots[0]) {}
        // The value is read between prepare and complete, so they always run as a pair unless the
        // read itself throws.
        Dispatcher.prepare();
        short result = unit.value;
        complete();
        return result;
    }

    /**
     * Picks the entry of the Unit[] in slots[14] at position intSlots[4], so that index must lie
     * inside that array.
     */
    public static int rankOf(Unit unit) {
        // The byte cast applies to rank before the subtraction. For example, rank 1 gives 0, rank
        // 0 gives -1, and a rank of 200 first wraps to -56 and gives -57.
        return (byte) ((Unit[]) unit.slots[14])[unit.intSlots[4]].rank - 1;
    }

    /**
     * For type 205, the test is whether slots[0] is set. For any other type, it is whether state
     * is non-zero.
     */
    private static boolean hasLink(Unit unit) {
        if (unit.type == 205) {
            if (unit.slots[0] != null) {
                return true;
            }
            return false;
        }
        return unit.state != 0;
    }

    /**
     * Entries take three ints each, and only the first int of each group is written. Index 2
     * writes element 6, so slots[0] needs at least index*3+1 elements.
     */
    public static void setEntry(Unit unit, int index, int value) {
        ((int[]) unit.slots[0])[index * 3] = value;
    }

    /**
     * This walks the same type-93 chain as resolveValue, then returns slots[1] of the first unit
     * that is not type 93. The result may be null.
     */
    public static Unit childOf(Unit unit) {
        for (; unit.type == 93; unit = (Unit) unit.slots[0]) {}
        return (Unit) unit.slots[1];
    }

    /**
     * Type 211 stores the value in intSlots[0]. Every other type stores it in element 1 of the
     * int[] in slots[0], which must then have at least two elements.
     */
    public static void setValue(int value, Unit unit) {
        if (unit.type == 211) {
            unit.intSlots[0] = value;
            return;
        }
        ((int[]) unit.slots[0])[1] = value;
    }

    /**
     * Type 146 counts as ready only when intSlots[0] is exactly 2; other values such as 1 or 3
     * return false. Every other type is ready whenever delta is non-zero.
     */
    public static boolean isReady(Unit unit) {
        if (unit.type != 146) {
            return unit.delta != 0;
        }
        if (unit.intSlots[0] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Both slots[10] and slots[2] must hold units. The difference is taken as an int and then cut
     * to short. For example, positions 300 and 120 give 180, while a gap above 32767 wraps to a
     * negative value.
     */
    private static void updateDelta(short amount, Unit unit) {
        // The result of combine is also cut to short before it is stored in delta.
        unit.delta = (short) Dispatcher.combine(amount, (short) (((Unit) unit.slots[10]).position - ((Unit) unit.slots[2]).position));
    }

    /**
     * Only the first type-30 unit found is triggered. That is the unit itself if it already has
     * type 30.
     */
    public static void notifyRoot(Unit unit) {
        // tip 30 olan dugume ulasana kadar yukari cik
        while (true) {
            if (unit.type == 30) {
                Dispatcher.trigger((Unit) unit.slots[8]);
                return;
            }
            // This loop has no other exit. A null slots[4] before a type-30 unit throws
            // NullPointerException.
            unit = (Unit) unit.slots[4];
        }
    }

    public static byte[] dataOf(Unit unit) {
        if (unit.type == 111) {
            return (byte[]) unit.slots[0];
        }
        return (byte[]) unit.slots[0];
    }

    /**
     * Type 97 units are followed through slots[1], not slots[0] as in the type-93 walks. Mixing
     * the two chain kinds stops the walk at the first unit of the other type.
     */
    public static int resolveIndex(Unit unit) {
        for (; unit.type == 97; unit = (Unit) unit.slots[1]) {}
        // Returns intSlots[7] of the first unit that is not type 97, so that unit's intSlots needs
        // at least eight elements.
        return unit.intSlots[7];
    }
}
