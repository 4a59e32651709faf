/*
 * Builds and runs game-state records. Every constructor begins each path with Dispatcher.allocate,
 * passing a layout kind and three counts, then fills slots, shortSlots, intSlots and the short
 * fields for that kind, often creating child Units, setting back-links or calling Engine, Board,
 * Helper and Dispatcher to finish. The kind given to allocate is not always the argument: 27 kind
 * values, including 1, 4 and 8, all allocate as 103. Several constructors reach into
 * Engine.getGameRoot().slots[9] and its slots 11, 15 or 16, so that structure must exist first.
 * run is a timed loop for a unit whose slots[0] holds a clue, as kind 119 leaves it, ticking the
 * Engine each pass and the clue when a pass ran over Engine.frameBudget. Across the constructors,
 * the three counts after the kind cover the highest slots, shortSlots and intSlots index each
 * branch then uses, so keep them in step when adding an index.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run can drive its loop on a thread; its public fields are handed, through
 * this, to Engine, Board, Helper and Dispatcher calls during construction.
 */
public final class Unit implements Runnable {

    /**
     * Object slots whose content depends on kind: units, arrays, vectors, texts or a clue. Each
     * use casts to the type the constructor stored, so reading a slot as another type throws
     * ClassCastException.
     */
    public Object[] slots;

    /**
     * Small numeric state; many node kinds set index 1 to 1 right after Dispatcher.initNode, and
     * some set it back to 0.
     */
    public short[] shortSlots;
    /**
     * Numeric state per kind. Index 4 often carries bit values 1, 2 or 4, set by OR in some kinds
     * and by plain assignment in others. run keeps the previous pass time in index 0.
     */
    public int[] intSlots;
    public short stateFlag;
    /**
     * Kind 32 stores its level index here, kind 112 sets -1, and the record-store constructor
     * stores its mode byte here before switching on it.
     */
    public short cursor;
    /**
     * Outcome or marker per kind: 1 or 0 for the record-store constructor, 255 for kind 32, -1 for
     * kind 112 and 1 for kind 30.
     */
    public short result;
    public short count;
    /**
     * Set to -1 alongside active = 1 by the node kinds 188, 12, 42, 131, 142, 148 and 156.
     */
    public short phase;
    /**
     * Set to 1 by most kinds that touch it, 0 by kind 162 and -1 by kind 112.
     */
    public short active;
    public short limit;
    public short mask;
    public short priority;
    // The 1-based place of an entry in its owner's entry table (kind 201's slots[14]).
    public short rank;

/**
 * Needs slots[0] to hold a clue, as both kind 119 constructors leave it. slots[0] is reread each
 * pass, so a different clue stored there takes over on the next pass.
 */
public final void run() {
        try {
            // Millisecond time is cut to int. The subtraction below still gives the right gap
            // across a wrap, because int arithmetic is modulo 2^32.
            // The loop thread is the one whose engine lock depth is counted apart
            // (Engine.lockDepths[1]).
            Dispatcher.renderThread = Thread.currentThread();
            // Stamping intSlots[0] before the loop makes the first pass measure its gap from here
            // rather than from zero.
            int now = (int)System.currentTimeMillis();
            intSlots[0] = now;
            // The loop ends when the clue's phase is true at the top of a pass; an interrupt
            // during sleep also ends run, since the catch swallows it.
            while (true) {
                clue task = (clue)slots[0];
                if (task.phase) {
                    break;
                }
                now = (int)System.currentTimeMillis();
                int deltaTime = now - intSlots[0];
                // acquireLock is called before Engine.tick on every pass, whether or not the clue
                // step below runs.
                Dispatcher.acquireLock();
                Engine.tick();
                // The clue step runs only for a slow pass: with a frameBudget of 120, a gap of 130
                // ms since the last stamp flushes and ticks the clue, while 105 ms does not. Each
                // pass sleeps 100 ms, so the gap is never much under 100.
                if (deltaTime > Engine.frameBudget) {
                    clue current = (clue)slots[0];
                    long lastTime = intSlots[0];
                    // remember the first frame time only once
                    if (current.startTime == -1L) {
                        // startTime uses -1 as its unset mark. The value stored is the previous
                        // pass stamp widened from int to long, so it is the start of the first
                        // slow pass, and a wrapped stamp is stored as a negative number.
                        current.startTime = lastTime;
                    }
                    // flush runs before tick, both on the clue read from slots[0] at this point.
                    Helper.flush((clue)slots[0]);
                    ((clue)slots[0]).tick();
                }
                // Restamped after every pass, slow or not, so deltaTime always spans one pass and
                // overruns never add up across passes.
                intSlots[0] = now;
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {}
    }

/**
 * Selects by kind. 190 gives a Unit array of value plus two int-array tables. 55 stores value only.
 * 39 gives a byte buffer of value. 102 gives a list of value entries. Any other kind gives 20 ints
 * set to -1.
 */
public Unit(int value, int kind) {
        if (kind != 190) {
            if (kind != 55) {
                if (kind != 39) {
                    if (kind != 102) {
                        // Unmatched kinds allocate as 150 and keep value in intSlots[1], not in
                        // index 0 as kinds 39, 55 and 190 do.
                        Dispatcher.allocate((short)150, 1, 0, 2, this);
                        slots[0] = null;
                        intSlots[1] = value;
                        slots[0] = new int[20];
                        // All 20 entries start at -1; intSlots[0] is not written on this path.
                        for (int i = 0; i < ((int[])slots[0]).length; i = i + 1) {
                            ((int[])slots[0])[i] = -1;
                        }
                        return;
                    }
                    // Kind 102 keeps the last index in intSlots[2]: value 3 gives 2, and value 0
                    // gives -1 with an empty list.
                    Dispatcher.allocate((short)102, 1, 0, 3, this);
                    slots[0] = null;
                    intSlots[2] = -1;
                    intSlots[2] = (value - 1);
                    // value must not be negative, or the array allocation throws. The last index,
                    // value - 1, is kept in intSlots[2].
                    Unit[] list = new Unit[value];
                    // Each entry is first set to a new kind 216 unit, whose constructor makes an
                    // int[4] and calls Helper.resetBuffers on it.
                    for (int i = 0; i < value; i = i + 1) {
                        list[i] = new Unit(216);
                    }
                    slots[0] = list;
                    // This pass sets every entry back to null, so the list reaches callers with no
                    // units in it and entries must be filled before any is read.
                    for (int i = 0; i < ((Unit[])slots[0]).length; i = i + 1) {
                        ((Unit[])slots[0])[i] = null;
                    }
                    return;
                }
                // Kind 39: a negative value throws NegativeArraySizeException at the byte array,
                // and zero gives an empty buffer.
                Dispatcher.allocate((short)39, 1, 0, 2, this);
                slots[0] = null;
                intSlots[0] = value;
                // intSlots[0] records the buffer length, value.
                slots[0] = new byte[value];
                return;
            }
            // Kind 55 holds only a number; kind 225 builds two of these with value 0, and the
            // four-int constructor also allocates as 55.
            Dispatcher.allocate((short)55, 0, 0, 1, this);
            intSlots[0] = value;
            return;
        }
        // Kind 190: slots[0] gets value unit entries, slots[1] two int rows and slots[2] seven,
        // all null until filled elsewhere.
        Dispatcher.allocate((short)190, 3, 0, 1, this);
        slots[1] = null;
        slots[2] = null;
        slots[0] = null;
        intSlots[0] = value;
        // The array length comes from intSlots[0], so value must be set there first.
        slots[0] = new Unit[intSlots[0]];
        for (int i = 0; i < ((Unit[])slots[0]).length; i = i + 1) {
            ((Unit[])slots[0])[i] = null;
        }
        slots[1] = new int[2][];
        for (int i = 0; i < ((int[][])slots[1]).length; i = i + 1) {
            ((int[][])slots[1])[i] = null;
        }
        slots[2] = new int[7][];
        for (int i = 0; i < ((int[][])slots[2]).length; i = i + 1) {
            ((int[][])slots[2])[i] = null;
        }
    }

/**
 * Switches on kind. Values with no case of their own fall to kind 232, which sets no
 * fields.
 */
public Unit(int kind) {
        // Every case starts with Dispatcher.allocate, and the kind passed there can differ from
        // the argument: 82 and 221 allocate as 2, 165 as 7 and 176 as 170.
        switch (kind) {
        case 0:
            Dispatcher.allocate((short)0, 0, 0, 0, this);
            break;
        case 1:
        case 4:
        case 8:
        case 30:
        case 36:
        case 45:
        case 57:
        case 71:
        case 74:
        case 76:
        case 78:
        case 84:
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
        case 228:
        case 230:
            // These 27 kind values share the bare kind 103 layout and set nothing else. Other
            // constructors give many of the same numbers fuller layouts, such as 4, 117 and 139
            // with five parts, or 30, 84 and 228 with a parent.
            Dispatcher.allocate((short)103, 0, 0, 0, this);
            break;
        case 2:
        case 82:
        case 221:
            Dispatcher.allocate((short)2, 0, 0, 0, this);
            break;
        case 3:
        case 14:
        case 20:
        case 33:
        case 61:
        case 88:
        case 92:
        case 95:
        case 99:
        case 116:
        case 118:
        case 120:
        case 127:
        case 133:
        case 141:
        case 151:
        case 156:
        case 171:
        case 181:
        case 183:
        case 188:
        case 189:
        case 191:
        case 208:
        case 213:
        case 223:
            // Another shared layout: these 26 kind values allocate as 188 with active 1 and phase
            // -1. The three-argument and other constructors build full nodes for many of the same
            // numbers.
            Dispatcher.allocate((short)188, 4, 1, 0, this);
            active = 1;
            phase = -1;
            break;
        case 5: {
            Dispatcher.allocate((short)5, 2, 0, 1, this);
            intSlots[0] = 0;
            // Kind 5 needs the game root's slots[9] to hold a unit whose slots[15] holds a unit
            // with int arrays in slots 1 and 2. Those arrays go to the kind 199 constructor, which
            // keeps them as they are.
            Unit pair = new Unit((int[])((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[15]).slots[1],
                    (int[])((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[15]).slots[2]);
            slots[1] = pair;
            break;
        }
        case 7:
        case 165:
            Dispatcher.allocate((short)7, 0, 0, 0, this);
            break;
        case 9:
            Dispatcher.allocate((short)9, 0, 0, 0, this);
            break;
        case 10: {
            Dispatcher.allocate((short)10, 7, 0, 1, this);
            // Vector(0, 32) starts with no capacity and grows by 32 elements each time it fills.
            Vector list = new Vector(0, 32);
            slots[6] = list;
            break;
        }
        case 12:
            Dispatcher.allocate((short)12, 5, 1, 0, this);
            active = 1;
            phase = -1;
            break;
        case 13:
            Dispatcher.allocate((short)13, 0, 0, 0, this);
            break;
        case 16:
            Dispatcher.allocate((short)16, 1, 0, 3, this);
            slots[0] = null;
            intSlots[1] = 19;
            break;
        case 17:
            Dispatcher.allocate((short)17, 0, 0, 0, this);
            break;
        case 18: {
            Dispatcher.allocate((short)18, 3, 0, 0, this);
            // Kind 18 holds an empty String in slots[1] and a kind 194 child in slots[0]; kind 129
            // wraps one of these.
            String text = new String();
            slots[1] = text;
            Unit child = new Unit(194);
            slots[0] = child;
            break;
        }
        case 19: {
            Dispatcher.allocate((short)19, 4, 0, 0, this);
            // Kind 19 ends with NULL in slots[0], static in slots[1], wapstatic in slots[2] and
            // wap in slots[3]; kind 178 keeps one of these in its slots[0].
            ByteText text = new ByteText(Engine.textFromString("static"));
            slots[1] = text;
            text = new ByteText(Engine.textFromString("wap"));
            slots[3] = text;
            text = new ByteText(Engine.textFromString("wapstatic"));
            slots[2] = text;
            new ByteText(Engine.textFromString(""));
            text = new ByteText(Engine.textFromString("NULL"));
            slots[0] = text;
            break;
        }
        case 21:
            // Kind 21 gets a one-entry int array in slots[4], starting at 0.
            Dispatcher.allocate((short)21, 5, 1, 1, this);
            active = 1;
            slots[4] = new int[1];
            break;
        case 22:
            Dispatcher.allocate((short)22, 0, 0, 0, this);
            break;
        case 23:
            Dispatcher.allocate((short)23, 0, 0, 0, this);
            break;
        case 26: {
            Dispatcher.allocate((short)26, 2, 0, 0, this);
            slots[1] = null;
            ByteText empty = new ByteText((byte) 0);
            // The library name is the text gamelib joined to an empty text by Engine.cloneWith and
            // handed to the kind 77 constructor, which copies it and calls Dispatcher.load.
            Unit library = new Unit(Engine.cloneWith(Engine.textFromString("gamelib").bytes, empty), 77);
            slots[0] = library;
            // All 172 entries start null.
            slots[1] = new Unit[172];
            break;
        }
        case 27: {
            Dispatcher.allocate((short)27, 6, 0, 1, this);
            // Kind 27: the kind 148 child gets a back-link to this unit in its slots[4], which
            // fits the five slots kind 148 allocates; kind 79 sets the same link.
            Unit first = new Unit(148);
            slots[4] = first;
            // The kind 182 child holds empty unit arrays of nine and four entries.
            Unit second = new Unit(182);
            slots[5] = second;
            intSlots[0] = 0;
            ((Unit)slots[4]).slots[4] = this;
            break;
        }
        case 29:
            Dispatcher.allocate((short)29, 3, 0, 1, this);
            // Kinds 29 and 96 register this unit with Engine right after allocation, before any
            // slot is filled.
            Engine.register(this);
            break;
        case 31:
            Dispatcher.allocate((short)31, 15, 1, 5, this);
            // Kind 31 marks itself with bit value 4 in intSlots[4] by OR, so bits initNode left
            // there stay, then runs opcode 8 on the root's slots[9].slots[11] unit. Kinds 43, 104
            // and 164 follow the same pattern with their own initNode values and opcodes.
            Dispatcher.initNode(29, 2588751, this);
            intSlots[4] = (intSlots[4] | 4);
            Dispatcher.executeOpcode(8, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
            break;
        case 32: {
            Dispatcher.allocate((short)32, 2, 0, 0, this);
            slots[1] = null;
            // Kind 32 starts result at 255 and holds a kind 155 table sized by
            // Engine.cacheCapacity.
            result = 255;
            Unit table = new Unit(155);
            slots[0] = table;
            // cursor takes the slot index from Engine.levelOf before this unit is stored in
            // Engine.boardNode.slots[3].
            this.cursor = Engine.levelOf(this);
            Engine.boardNode.slots[3] = this;
            Unit[] children = new Unit[1];
            // The loop runs only for i = 0, so children holds one kind 93 unit, which in turn
            // holds a kind 140 child.
            for (int i = 0; i <= 0; i = i + 1) {
                children[0] = new Unit(93);
            }
            slots[1] = children;
            break;
        }
        case 34:
            Dispatcher.allocate((short)34, 2, 0, 0, this);
            break;
        case 37:
            // Kind 37: three null unit entries and intSlots[0] at -1.
            Dispatcher.allocate((short)37, 1, 0, 1, this);
            slots[0] = null;
            intSlots[0] = -1;
            slots[0] = new Unit[3];
            for (int i = 0; i < ((Unit[])slots[0]).length; i = i + 1) {
                ((Unit[])slots[0])[i] = null;
            }
            break;
        case 38:
            Dispatcher.allocate((short)38, 1, 0, 3, this);
            slots[0] = null;
            // Kinds 16, 38, 46, 59, 81, 195 and 207 share this exact body: one null slot and
            // intSlots[1] = 19, with the other two ints not written here.
            intSlots[1] = 19;
            break;
        case 40:
            Dispatcher.allocate((short)40, 0, 0, 0, this);
            break;
        case 42:
            // Kind 42 writes shortSlots[1] twice, so it ends at 0, while shortSlots[3] stays 1 and
            // intSlots 2 and 3 start at -1.
            Dispatcher.allocate((short)42, 8, 4, 4, this);
            active = 1;
            phase = -1;
            shortSlots[1] = 1;
            intSlots[2] = -1;
            intSlots[3] = -1;
            shortSlots[3] = 1;
            shortSlots[1] = 0;
            break;
        case 43:
            Dispatcher.allocate((short)43, 19, 1, 7, this);
            Dispatcher.initNode(30, 2621520, this);
            slots[14] = null;
            slots[18] = null;
            // Kind 43 clears slots 14 and 18 and sets intSlots[6] to 6 before setting its bit.
            intSlots[6] = 6;
            intSlots[4] = (intSlots[4] | 4);
            Dispatcher.executeOpcode(11, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
            break;
        case 44:
            Dispatcher.allocate((short)44, 0, 0, 0, this);
            break;
        case 46:
            Dispatcher.allocate((short)46, 1, 0, 3, this);
            slots[0] = null;
            intSlots[1] = 19;
            break;
        case 47:
            Dispatcher.allocate((short)47, 9, 7, 2, this);
            // Kinds 47 and 231 both run Helper.setupAll right after allocation; kind 231 allocates
            // one more slot, for the child it stores in slots[9].
            Helper.setupAll(this);
            break;
        case 48: {
            Dispatcher.allocate((short)48, 2, 0, 0, this);
            // Kind 48 holds a kind 102 list of three entries, all null, and an empty text from
            // Engine.textFromString.
            Unit list = new Unit(3, 102);
            slots[1] = list;
            ByteText text = Engine.textFromString("");
            slots[0] = text;
            break;
        }
        case 49:
            Dispatcher.allocate((short)49, 0, 0, 0, this);
            break;
        case 51:
            Dispatcher.allocate((short)51, 5, 0, 0, this);
            break;
        case 52: {
            Dispatcher.allocate((short)52, 1, 0, 0, this);
            ByteText empty = new ByteText((byte) 0);
            slots[0] = empty;
            break;
        }
        case 56:
            Dispatcher.allocate((short)56, 1, 0, 0, this);
            break;
        case 58:
            Dispatcher.allocate((short)58, 0, 0, 0, this);
            break;
        case 59:
            Dispatcher.allocate((short)59, 1, 0, 3, this);
            slots[0] = null;
            intSlots[1] = 19;
            break;
        case 60:
            Dispatcher.allocate((short)60, 1, 0, 0, this);
            slots[0] = null;
            break;
        case 62:
            Dispatcher.allocate((short)62, 0, 0, 0, this);
            break;
        case 63: {
            Dispatcher.allocate((short)63, 2, 0, 0, this);
            ByteText empty = new ByteText((byte)0);
            ByteText prefix = new ByteText(Engine.cloneWith(Engine.textFromString("a").bytes, empty));
            // Kind 63 builds two units whose names join new ByteText(1, 0) and new ByteText(2, 0)
            // to a prefix holding a, each with its own Board.createDefaults() result.
            Unit first = new Unit(Engine.cloneWith(new ByteText(1, (byte)0).bytes, prefix), Board.createDefaults());
            slots[0] = first;
            Unit second = new Unit(Engine.cloneWith(new ByteText(2, (byte)0).bytes, prefix), Board.createDefaults());
            slots[1] = second;
            break;
        }
        case 65:
            Dispatcher.allocate((short)65, 0, 0, 0, this);
            break;
        case 66:
            Dispatcher.allocate((short)66, 0, 0, 0, this);
            break;
        case 67:
            Dispatcher.allocate((short)67, 0, 0, 0, this);
            break;
        case 70:
            Dispatcher.allocate((short)70, 0, 0, 0, this);
            break;
        case 72:
            Dispatcher.allocate((short)72, 12, 1, 6, this);
            // Kind 72 starts intSlots[5] at 0 and ORs in bit value 4, with no opcode run.
            Dispatcher.initNode(32, 2687058, this);
            intSlots[5] = 0;
            intSlots[4] = (intSlots[4] | 4);
            break;
        case 73:
            Dispatcher.allocate((short)73, 0, 0, 0, this);
            break;
        case 75:
            Dispatcher.allocate((short)75, 0, 0, 0, this);
            break;
        case 79: {
            Dispatcher.allocate((short)79, 3, 0, 3, this);
            slots[1] = null;
            slots[2] = null;
            Unit child = new Unit(148);
            slots[0] = child;
            ((Unit)slots[0]).slots[4] = this;
            slots[2] = new int[13];
            break;
        }
        case 81:
            Dispatcher.allocate((short)81, 1, 0, 3, this);
            slots[0] = null;
            intSlots[1] = 19;
            break;
        case 83:
            Dispatcher.allocate((short)83, 3, 0, 0, this);
            active = 1;
            slots[2] = new short[3];
            break;
        case 85:
            Dispatcher.allocate((short)85, 18, 0, 0, this);
            break;
        case 87:
            Dispatcher.allocate((short)87, 0, 0, 2, this);
            intSlots[1] = -1;
            intSlots[0] = -1;
            break;
        case 89: {
            // Kind 89 clears five slots, stores an empty text in slots[6] and sets shortSlots[0]
            // to 0 and shortSlots[2] to 1.
            Dispatcher.allocate((short)89, 10, 4, 1, this);
            active = 1;
            slots[7] = null;
            slots[8] = null;
            slots[9] = null;
            slots[2] = null;
            slots[4] = null;
            shortSlots[0] = 0;
            ByteText empty = new ByteText((byte) 0);
            slots[6] = empty;
            shortSlots[2] = 1;
            break;
        }
        case 90: {
            Dispatcher.allocate((short)90, 1, 0, 0, this);
            ByteText empty = new ByteText((byte) 0);
            slots[0] = empty;
            break;
        }
        case 91:
            Dispatcher.allocate((short)91, 4, 0, 0, this);
            slots[3] = null;
            slots[0] = null;
            slots[1] = null;
            break;
        case 93: {
            Dispatcher.allocate((short)93, 1, 0, 0, this);
            Unit child = new Unit(140);
            slots[0] = child;
            break;
        }
        case 94:
            Dispatcher.allocate((short)94, 0, 0, 0, this);
            break;
        case 96:
            Dispatcher.allocate((short)96, 2, 0, 1, this);
            Engine.register(this);
            break;
        case 101:
            Dispatcher.allocate((short)101, 3, 0, 0, this);
            slots[0] = null;
            break;
        case 104:
            Dispatcher.allocate((short)104, 16, 1, 6, this);
            Dispatcher.initNode(33, 2719827, this);
            // Kind 104 sets intSlots[5] to 2, where kind 72 uses 0.
            intSlots[5] = 2;
            intSlots[4] = (intSlots[4] | 4);
            Dispatcher.executeOpcode(19, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
            break;
        case 106:
            Dispatcher.allocate((short)106, 0, 0, 0, this);
            break;
        case 107: {
            // Kind 107 sets seven of its nine ints to -1 and intSlots 5 and 7 to 0.
            Dispatcher.allocate((short)107, 3, 0, 9, this);
            slots[0] = null;
            slots[1] = null;
            slots[2] = null;
            intSlots[8] = -1;
            intSlots[7] = 0;
            intSlots[5] = 0;
            intSlots[4] = -1;
            intSlots[1] = -1;
            intSlots[2] = -1;
            intSlots[6] = -1;
            intSlots[0] = -1;
            intSlots[3] = -1;
            slots[0] = new int[3];
            slots[1] = new int[3];
            // slots[0] becomes {4, 4, 4}.
            for (int i = 0; i < 3; i = i + 1) {
                ((int[])slots[0])[i] = 4;
            }
            intSlots[6] = -1;
            // slots[1] starts as {0, 1, 2}.
            for (int i = 0; i < 3; i = i + 1) {
                ((int[])slots[1])[i] = i;
            }
            // shuffle the order
            int[] order = (int[])slots[1];
            // Each step swaps two entries, so the result stays an order of 0, 1 and 2. With random
            // picks 2, 0, 1: {0, 1, 2} becomes {2, 1, 0}, then {1, 2, 0}, then {1, 0, 2}.
            for (int i = 0; i < 3; i = i + 1) {
                int held = order[i];
                int other;
                order[i] = order[other = Helper.nextRandom() % 3];
                order[other] = held;
            }
            // slots[2] has four entries, all -1.
            slots[2] = new int[4];
            for (int i = 0; i < ((int[])slots[2]).length; i = i + 1) {
                ((int[])slots[2])[i] = -1;
            }
            break;
        }
        case 108:
            Dispatcher.allocate((short)108, 0, 0, 0, this);
            break;
        case 109:
            Dispatcher.allocate((short)109, 0, 0, 0, this);
            break;
        case 111:
            Dispatcher.allocate((short)111, 1, 0, 0, this);
            slots[0] = null;
            break;
        case 112:
            // Kind 112 sets intSlots[1] to 6 and slots[7] to null, along with the -1 fields.
            Dispatcher.allocate((short)112, 12, 0, 4, this);
            slots[7] = null;
            intSlots[1] = 6;
            intSlots[3] = -1;
            intSlots[0] = -1;
            intSlots[2] = -1;
            active = -1;
            this.cursor = -1;
            result = -1;
            // The -1 fields above are set before resetGameState runs on this unit.
            Helper.resetGameState(this);
            break;
        case 113:
            Dispatcher.allocate((short)113, 0, 0, 0, this);
            break;
        case 119: {
            Dispatcher.allocate((short)119, 1, 0, 1, this);
            // Kind 119 makes a fresh clue, while the clue constructor wraps a given one; either
            // way slots[0] holds what run needs.
            clue game = new clue();
            slots[0] = game;
            break;
        }
        case 122:
            Dispatcher.allocate((short)122, 0, 0, 0, this);
            break;
        case 124:
            Dispatcher.allocate((short)124, 20, 3, 5, this);
            Dispatcher.initNode(34, 2752596, this);
            // Kind 124 assigns 4 outright rather than ORing, so any bits initNode set in
            // intSlots[4] are replaced.
            intSlots[4] = 4;
            break;
        case 125:
            Dispatcher.allocate((short)125, 1, 0, 1, this);
            slots[0] = null;
            intSlots[0] = -1;
            // Kind 125: nine ints, then Engine.setTile is called for 8, 7, 6, 4 and 2 in that
            // order, each time with this unit.
            slots[0] = new int[9];
            Engine.setTile(8, this);
            Engine.setTile(7, this);
            Engine.setTile(6, this);
            Engine.setTile(4, this);
            Engine.setTile(2, this);
            break;
        case 126:
            Dispatcher.allocate((short)126, 0, 0, 0, this);
            break;
        case 129: {
            Dispatcher.allocate((short)129, 1, 0, 0, this);
            Unit child = new Unit(18);
            slots[0] = child;
            break;
        }
        case 131:
            Dispatcher.allocate((short)131, 8, 3, 2, this);
            active = 1;
            phase = -1;
            shortSlots[1] = 1;
            break;
        case 132:
            Dispatcher.allocate((short)132, 0, 0, 0, this);
            // Kind 132 holds no state; it registers five key groups on the game root, pairing 7
            // and 13 with 5 and 9, 10 and 14 with 6.
            Helper.registerKeyGroup(7, 5, Engine.getGameRoot());
            Helper.registerKeyGroup(13, 5, Engine.getGameRoot());
            Helper.registerKeyGroup(9, 6, Engine.getGameRoot());
            Helper.registerKeyGroup(10, 6, Engine.getGameRoot());
            Helper.registerKeyGroup(14, 6, Engine.getGameRoot());
            break;
        case 134:
            Dispatcher.allocate((short)134, 0, 0, 0, this);
            break;
        case 137: {
            Dispatcher.allocate((short)137, 5, 0, 3, this);
            // Kind 137: ten-capacity vectors in slots 3 and 4, a two-capacity one in slots[2],
            // intSlots[1] = 8 and the other two ints -1.
            intSlots[1] = 8;
            intSlots[2] = -1;
            intSlots[0] = -1;
            Vector list = new Vector(10);
            slots[3] = list;
            list = new Vector(10);
            slots[4] = list;
            list = new Vector(2);
            slots[2] = list;
            break;
        }
        case 138:
            Dispatcher.allocate((short)138, 1, 0, 0, this);
            break;
        case 140:
            Dispatcher.allocate((short)140, 2, 0, 1, this);
            mask = 255;
            break;
        case 142:
            // Kind 142 allocates six shorts and sets only shortSlots[4], to -1.
            Dispatcher.allocate((short)142, 5, 6, 0, this);
            active = 1;
            phase = -1;
            shortSlots[4] = -1;
            break;
        case 144: {
            Dispatcher.allocate((short)144, 1, 0, 0, this);
            Vector list = new Vector(10);
            slots[0] = list;
            break;
        }
        case 147:
            Dispatcher.allocate((short)147, 1, 0, 1, this);
            slots[0] = null;
            intSlots[0] = -1;
            // Kinds 147 and 216 and the int[][] constructor make their arrays first and then call
            // Helper.resetBuffers, so the arrays exist when it runs.
            slots[0] = new int[7];
            Helper.resetBuffers(this);
            break;
        case 148:
            Dispatcher.allocate((short)148, 5, 1, 0, this);
            active = 1;
            phase = -1;
            break;
        case 152:
            Dispatcher.allocate((short)152, 0, 0, 0, this);
            break;
        case 153:
            Dispatcher.allocate((short)153, 0, 0, 0, this);
            break;
        case 155:
            Dispatcher.allocate((short)155, 2, 0, 1, this);
            // Both arrays take Engine.cacheCapacity as read now; a later change to it does not
            // resize them.
            slots[0] = new Unit[Engine.cacheCapacity];
            slots[1] = new int[Engine.cacheCapacity];
            break;
        case 157:
            Dispatcher.allocate((short)157, 2, 0, 0, this);
            break;
        case 158: {
            Dispatcher.allocate((short)158, 1, 0, 0, this);
            Unit child = new Unit(203);
            slots[0] = child;
            break;
        }
        case 160:
            Dispatcher.allocate((short)160, 2, 0, 0, this);
            slots[0] = null;
            break;
        case 162:
            // Kind 162 is the only case here that sets active to 0.
            Dispatcher.allocate((short)162, 5, 0, 6, this);
            active = 0;
            break;
        case 163:
            Dispatcher.allocate((short)163, 0, 0, 4, this);
            intSlots[3] = 8;
            break;
        case 164:
            Dispatcher.allocate((short)164, 15, 1, 11, this);
            Dispatcher.initNode(36, 2818134, this);
            intSlots[4] = (intSlots[4] | 4);
            Dispatcher.executeOpcode(27, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
            break;
        case 166:
            Dispatcher.allocate((short)166, 0, 0, 0, this);
            break;
        case 167:
            Dispatcher.allocate((short)167, 1, 0, 1, this);
            // Kind 167: seven ints all -1, and intSlots[0] = 6, the last index of that array, all
            // set before Board.setupState runs.
            slots[0] = null;
            intSlots[0] = 6;
            slots[0] = new int[7];
            for (int i = 0; i < ((int[])slots[0]).length; i = i + 1) {
                ((int[])slots[0])[i] = -1;
            }
            Board.setupState(this);
            break;
        case 168:
            Dispatcher.allocate((short)168, 0, 0, 0, this);
            break;
        case 169:
            Dispatcher.allocate((short)169, 0, 0, 2, this);
            break;
        case 170:
        case 176:
            Dispatcher.allocate((short)170, 0, 0, 0, this);
            break;
        case 172:
            Dispatcher.allocate((short)172, 0, 0, 4, this);
            intSlots[3] = 10;
            break;
        case 173:
            Dispatcher.allocate((short)173, 0, 0, 0, this);
            break;
        case 174: {
            Dispatcher.allocate((short)174, 3, 0, 1, this);
            active = 1;
            // Kind 174 holds a kind 167 child, twelve zeros in slots[2] and twelve ones in
            // slots[1].
            Unit child = new Unit(167);
            slots[0] = child;
            int[] zeros = new int[12];
            for (int i = 0; i < 12; i = i + 1) {
                zeros[i] = 0;
            }
            slots[2] = zeros;
            int[] ones = new int[12];
            for (int i = 0; i < 12; i = i + 1) {
                ones[i] = 1;
            }
            // Engine.fillSlots gets the ones array before it is stored in slots[1], so whatever it
            // writes into that array is what slots[1] ends up holding.
            Engine.fillSlots(0, ones);
            slots[1] = ones;
            break;
        }
        case 175:
            Dispatcher.allocate((short)175, 16, 1, 8, this);
            Dispatcher.initNode(37, 2850903, this);
            // Kind 175 clears four slots and sets intSlots[6] to 0 before ORing in bit value 4.
            slots[13] = null;
            slots[11] = null;
            slots[12] = null;
            slots[15] = null;
            intSlots[6] = 0;
            intSlots[4] = (intSlots[4] | 4);
            break;
        case 177:
            Dispatcher.allocate((short)177, 0, 0, 0, this);
            break;
        case 178: {
            Dispatcher.allocate((short)178, 5, 0, 6, this);
            slots[2] = null;
            slots[3] = null;
            intSlots[4] = 0;
            // Kind 178 holds a kind 19 text set in slots[0] and an empty text in slots[1]; slots 2
            // and 3 stay null.
            Unit hosts = new Unit(19);
            slots[0] = hosts;
            ByteText empty = new ByteText((byte) 0);
            slots[1] = empty;
            break;
        }
        case 180:
            Dispatcher.allocate((short)180, 1, 0, 0, this);
            break;
        case 182:
            Dispatcher.allocate((short)182, 3, 0, 0, this);
            slots[1] = null;
            slots[2] = null;
            // Kind 182 holds room for nine units in slots[1] and four in slots[2], all null.
            slots[1] = new Unit[9];
            slots[2] = new Unit[4];
            break;
        case 184: {
            Dispatcher.allocate((short)184, 1, 0, 0, this);
            // Calendar's month field starts at 0, hence the + 1, and field 11 is the hour of day
            // on the 24-hour clock.
            slots[0] = new int[6];
            // year, month, day, hour, minute, second
            Calendar now = Calendar.getInstance();
            ((int[])slots[0])[1] = now.get(2) + 1;
            ((int[])slots[0])[2] = now.get(5);
            ((int[])slots[0])[0] = now.get(1);
            ((int[])slots[0])[3] = now.get(11);
            ((int[])slots[0])[4] = now.get(12);
            ((int[])slots[0])[5] = now.get(13);
            break;
        }
        case 185:
            Dispatcher.allocate((short)185, 10, 1, 5, this);
            // Kind 185 ORs in bit value 1 and kind 196 bit value 2, where the other initNode kinds
            // in this constructor use 4.
            Dispatcher.initNode(35, 2785365, this);
            intSlots[4] = (intSlots[4] | 1);
            break;
        case 187:
            Dispatcher.allocate((short)187, 0, 0, 0, this);
            break;
        case 192:
            Dispatcher.allocate((short)192, 2, 0, 0, this);
            active = 1;
            break;
        case 194:
            Dispatcher.allocate((short)194, 1, 0, 0, this);
            break;
        case 195:
            Dispatcher.allocate((short)195, 1, 0, 3, this);
            slots[0] = null;
            intSlots[1] = 19;
            break;
        case 196:
            Dispatcher.allocate((short)196, 11, 1, 5, this);
            Dispatcher.initNode(31, 2654289, this);
            intSlots[4] = (intSlots[4] | 2);
            break;
        case 197:
            Dispatcher.allocate((short)197, 2, 0, 0, this);
            break;
        case 198: {
            Dispatcher.allocate((short)198, 2, 0, 0, this);
            Unit child = new Unit(56);
            slots[1] = child;
            // Kind 198 needs Dispatcher.getCachedBuffer().slots[1] to be a Unit array with at
            // least one entry; its first entry is shared, not copied, into slots[0].
            Unit first = ((Unit[])Dispatcher.getCachedBuffer().slots[1])[0];
            slots[0] = first;
            active = 1;
            // setFlag runs last, after this unit's slots and active are set.
            Engine.setFlag(true, Dispatcher.getCachedTable());
            break;
        }
        case 200:
            Dispatcher.allocate((short)200, 0, 0, 0, this);
            break;
        case 203:
            Dispatcher.allocate((short)203, 0, 0, 0, this);
            break;
        case 205:
            Dispatcher.allocate((short)205, 1, 0, 2, this);
            intSlots[0] = 172;
            break;
        case 206:
            Dispatcher.allocate((short)206, 1, 0, 0, this);
            slots[0] = null;
            // Kind 206: three ints, all -1.
            slots[0] = new int[3];
            for (int i = 0; i < ((int[])slots[0]).length; i = i + 1) {
                ((int[])slots[0])[i] = -1;
            }
            break;
        case 207:
            Dispatcher.allocate((short)207, 1, 0, 3, this);
            slots[0] = null;
            intSlots[1] = 19;
            break;
        case 210:
            Dispatcher.allocate((short)210, 0, 0, 2, this);
            intSlots[0] = -1;
            intSlots[1] = -1;
            break;
        case 211: {
            // Kind 211: intSlots 0, 1 and 2 start at -1, 6 and 9, with a ten-capacity vector in
            // slots[2].
            Dispatcher.allocate((short)211, 3, 0, 3, this);
            intSlots[0] = -1;
            intSlots[1] = 6;
            intSlots[2] = 9;
            Vector list = new Vector(10);
            slots[2] = list;
            break;
        }
        case 212:
            Dispatcher.allocate((short)212, 3, 1, 0, this);
            active = 1;
            break;
        case 215:
            Dispatcher.allocate((short)215, 1, 0, 2, this);
            slots[0] = null;
            // Kind 215 here stores 32 in intSlots[0] and leaves slots[0] null; the three-argument
            // constructor's kind 215 takes both from its arguments.
            intSlots[0] = 32;
            break;
        case 216:
            Dispatcher.allocate((short)216, 1, 0, 0, this);
            slots[0] = null;
            slots[0] = new int[4];
            Helper.resetBuffers(this);
            break;
        case 220:
            Dispatcher.allocate((short)220, 0, 0, 0, this);
            break;
        case 222:
            Dispatcher.allocate((short)222, 0, 0, 0, this);
            break;
        case 226: {
            Dispatcher.allocate((short)226, 1, 0, 3, this);
            // Kind 226 starts intSlots[1] at 65536 and intSlots[0] at 0, with a vector that grows
            // by 32.
            intSlots[1] = 65536;
            intSlots[0] = 0;
            Vector list = new Vector(0, 32);
            slots[0] = list;
            break;
        }
        case 227:
            Dispatcher.allocate((short)227, 2, 0, 1, this);
            break;
        case 229:
            Dispatcher.allocate((short)229, 0, 0, 0, this);
            break;
        case 231: {
            Dispatcher.allocate((short)231, 10, 7, 2, this);
            Helper.setupAll(this);
            int now = (int)System.currentTimeMillis();
            // The start time is stored in Engine.boardNode before child 85 is created and before
            // Engine.execute and Board.refreshSlots run.
            Engine.boardNode.intSlots[0] = now;
            Unit child = new Unit(85);
            slots[9] = child;
            // Engine.execute gets the child through slots[9], so the child must be stored there
            // first.
            Engine.execute((Unit)slots[9]);
            Board.refreshSlots(this);
            break;
        }
        default:
            Dispatcher.allocate((short)232, 0, 0, 0, this);
            break;
        }
    }

/**
 * Selects by kind. Most kinds pass arg1 and arg2 to initNode. Kinds 165 and 215 store them
 * directly instead.
 */
public Unit(int arg1, int arg2, int kind) {
        // Most kinds here build a node: allocate, initNode with arg1 and arg2, then shortSlots[1]
        // = 1 and intSlots[4] = 2. These assign intSlots[4] outright, replacing what initNode left
        // there, unlike the OR used in the one-argument constructor.
        switch (kind) {
        case 3:
        case 171:
        case 181:
            // Kinds 3, 171 and 181 share the 181 layout with 14 slots.
            Dispatcher.allocate((short)181, 14, 2, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 14:
            Dispatcher.allocate((short)14, 16, 2, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 20:
            Dispatcher.allocate((short)20, 15, 2, 6, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 31:
        case 33:
        case 43:
        case 164:
            // Kinds 31, 33, 43 and 164 allocate as 33 and stop after initNode, leaving shortSlots
            // and intSlots as initNode leaves them.
            Dispatcher.allocate((short)33, 14, 1, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            break;
        case 61:
        case 104:
        case 124:
            // Kinds 61, 104 and 124 do the same under kind 61.
            Dispatcher.allocate((short)61, 14, 1, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            break;
        case 92:
            Dispatcher.allocate((short)92, 15, 2, 6, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 95:
            Dispatcher.allocate((short)95, 15, 2, 6, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 116:
            Dispatcher.allocate((short)116, 13, 2, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 118:
            // Kind 118 ends with shortSlots[1] at 0, since it is set to 1 and then to 0, and with
            // slots[15] null.
            Dispatcher.allocate((short)118, 17, 2, 7, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            slots[15] = null;
            shortSlots[1] = 0;
            break;
        case 120:
            Dispatcher.allocate((short)120, 15, 2, 6, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 127:
        case 141:
        case 189:
            Dispatcher.allocate((short)127, 15, 2, 6, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 151:
        case 208:
            Dispatcher.allocate((short)151, 16, 2, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 165:
            // This kind 165 allocates as 165 and keeps the raw pair; the one-argument
            // constructor's kind 165 allocates as 7 and stores nothing.
            Dispatcher.allocate((short)165, 1, 0, 2, this);
            intSlots[0] = arg1;
            intSlots[1] = arg2;
            break;
        case 183:
            Dispatcher.allocate((short)183, 15, 2, 6, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 191:
            Dispatcher.allocate((short)191, 15, 2, 6, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            break;
        case 213: {
            Dispatcher.allocate((short)213, 17, 2, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            // Kind 213 needs the game root's slots[9].slots[16] to hold a Unit and shares it in
            // its own slots[16].
            Unit target = (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[16];
            slots[16] = target;
            break;
        }
        case 215:
            Dispatcher.allocate((short)215, 1, 0, 2, this);
            slots[0] = null;
            intSlots[0] = arg2;
            // An arg1 of 0 leaves slots[0] null and a negative arg1 throws
            // NegativeArraySizeException; arg2 goes to intSlots[0] either way.
            if (arg1 != 0) {
                slots[0] = new int[arg1];
            }
            break;
        default:
            // Unlisted kinds allocate as 223 with ten slots and run only initNode.
            Dispatcher.allocate((short)223, 10, 1, 5, this);
            Dispatcher.initNode(arg1, arg2, this);
            break;
        }
    }

/**
 * Selects by kind. Kinds 99, 88 and 133 store arg3 in intSlots[5]. Kind 99 also keeps half of it,
 * for example 9 / 2 = 4, rounded toward zero.
 */
public Unit(int channel, int spriteId, int arg3, int kind, byte marker) {
        // Kinds other than 99, 88 and 208 allocate as 133. There intSlots[4] is assigned 1 and
        // then ORed with 1, which leaves 1.
        if (kind != 99) {
            if (kind != 88) {
                if (kind != 208) {
                    Dispatcher.allocate((short)133, 10, 1, 7, this);
                    Dispatcher.initNode(channel, spriteId, this);
                    intSlots[5] = arg3;
                    intSlots[4] = 1;
                    intSlots[4] = (intSlots[4] | 1);
                    return;
                }
                // Kind 208 is the only path here that sets shortSlots[1] and puts 2 in
                // intSlots[4].
                Dispatcher.allocate((short)208, 19, 2, 6, this);
                Dispatcher.initNode(channel, spriteId, this);
                shortSlots[1] = 1;
                intSlots[4] = 2;
                intSlots[5] = arg3;
                return;
            }
            Dispatcher.allocate((short)88, 10, 1, 7, this);
            Dispatcher.initNode(channel, spriteId, this);
            intSlots[5] = arg3;
            intSlots[4] = 1;
            return;
        }
        // Kind 99 allocates nine ints so intSlots[7] can hold arg3 / 2; an arg3 of -9 gives -4.
        Dispatcher.allocate((short)99, 12, 1, 9, this);
        Dispatcher.initNode(channel, spriteId, this);
        intSlots[5] = arg3;
        intSlots[4] = 1;
        intSlots[7] = arg3 / 2;
    }

/**
 * Kinds 121 and 176 get their own layouts; any other kind allocates as 204 and passes data to
 * Dispatcher.loadTable.
 */
public Unit(int[] data, int kind) {
        if (kind != 121) {
            if (kind != 176) {
                Dispatcher.allocate((short)204, 1, 0, 1, this);
                Dispatcher.loadTable(data, this);
                return;
            }
            // Kind 176 keeps the caller's array itself, with intSlots[0] = 0 and intSlots[1] =
            // data[0]. data must be non-null with at least one entry, or reading data[0] throws.
            Dispatcher.allocate((short)176, 1, 0, 2, this);
            slots[0] = data;
            intSlots[0] = 0;
            intSlots[1] = ((int[])slots[0])[0];
            return;
        }
        Dispatcher.allocate((short)121, 2, 0, 1, this);
        Dispatcher.loadTable(data, this);
        // Graphics3D.getInstance returns the M3G rendering singleton; its result is not kept here.
        Graphics3D.getInstance();
    }

public Unit(int days, int hours, int minutes, int seconds) {
        Dispatcher.allocate((short)55, 0, 0, 1, this);
        // total seconds, capped
        int total;
        // For example days 1, hours 2, minutes 3, seconds 4 give 86400 + 7200 + 180 + 4 = 93784.
        // Any total at or above 8639999 is stored as 8639999.
        if ((total = hours * 3600 + days * 86400 + minutes * 60 + seconds) >= 8639999) {
            total = 8639999;
        }
        intSlots[0] = total;
    }

public Unit(int arg1, int arg2, int arg3, int arg4, int arg5) {
        Dispatcher.allocate((short)189, 16, 2, 9, this);
        // initNode gets arg1 and the fixed value 2457675. arg3, arg4 and arg5 go to intSlots 8, 6
        // and 7, and shortSlots[1] ends at 0 after being set to 1.
        Dispatcher.initNode(arg1, 2457675, this);
        shortSlots[1] = 1;
        intSlots[4] = 2;
        intSlots[8] = arg3;
        intSlots[6] = arg4;
        intSlots[7] = arg5;
        shortSlots[1] = 0;
    }

public Unit(int value, boolean flag) {
        // Kind 156: value in intSlots[0], and the flag as 1 or 0 in shortSlots[1].
        Dispatcher.allocate((short)156, 6, 2, 1, this);
        active = 1;
        phase = -1;
        intSlots[0] = value;
        shortSlots[1] = (short)(flag ? 1 : 0);
    }

public Unit(int[] first, int[] second) {
        // Kind 199 keeps both arrays without copying them and adds twelve ints set to -1; kind 5
        // builds one of these.
        Dispatcher.allocate((short)199, 3, 0, 2, this);
        slots[0] = null;
        slots[1] = first;
        slots[2] = second;
        intSlots[0] = -1;
        intSlots[1] = -1;
        slots[0] = new int[12];
        for (int i = 0; i < ((int[])slots[0]).length; i = i + 1) {
            ((int[])slots[0])[i] = -1;
        }
    }

public Unit(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int kind) {
        // Kind 3 passes arg3 to arg8 to Helper.buildNode in order. Any other kind allocates as 171
        // and passes arg7 and arg8 first, then arg3 to arg6. Both use 2392137 as the second value.
        if (kind == 3) {
            Dispatcher.allocate((short)3, 14, 2, 11, this);
            Helper.buildNode(arg1, 2392137, arg3, arg4, arg5, arg6, arg7, arg8, this);
            return;
        }
        Dispatcher.allocate((short)171, 14, 2, 11, this);
        Helper.buildNode(arg1, 2392137, arg7, arg8, arg3, arg4, arg5, arg6, this);
    }

public Unit(ByteText name, int kind) {
        // Kind 77 copies the name and calls Dispatcher.load with slots[2] still null; any other
        // kind allocates as 82 and opens a resource by path.
        if (kind == 77) {
            Dispatcher.allocate((short)77, 3, 0, 1, this);
            slots[2] = null;
            ByteText copy = new ByteText(name);
            slots[0] = copy;
            Dispatcher.load(this);
            return;
        }
        Dispatcher.allocate((short)82, 3, 0, 5, this);
        // slots[0] is a four-byte buffer; slots[1] holds the path text that copyInto fills below.
        slots[0] = new byte[4];
        ByteText path = new ByteText((byte)0);
        slots[1] = path;
        ByteText target = (ByteText)slots[1];
        ByteText slash = Helper.textFromByte((byte)47);
        ByteText joined = Engine.cloneWith(name.bytes, slash);
        // The path is built as "." + "/" + name, joined by Engine.cloneWith.
        Dispatcher.copyInto(Engine.cloneWith(Helper.textFromByte((byte)46).bytes, joined), target);
        Engine.openResource(0, this);
        // openResource leaves slots[2] null when the file cannot be opened. The unit then stays with
        // only its path and a 4-byte buffer.
        if ((InputStream)slots[2] != null) {
            // 4096 goes into intSlots[1] and intSlots[4] before the two reads, so readInt runs
            // with those values in place; both are replaced once the header is read.
            intSlots[1] = 4096;
            intSlots[4] = intSlots[1];
            int first = Dispatcher.readInt(this);
            int second = Dispatcher.readInt(this);
            // intSlots[2] moves forward by 8 after the two readInt calls.
            intSlots[2] = intSlots[2] + 8;
            // first becomes second when first is 0 or larger than second. For example, 0 and 500
            // give 500, 800 and 500 give 500, and 300 and 500 keep 300. The result goes to
            // intSlots 3 and 4, and second to intSlots[1].
            if (first == 0 || second < first) {
                first = second;
            }
            intSlots[4] = first;
            intSlots[1] = second;
            intSlots[3] = first;
            // setChunkIndex(0) runs last, once intSlots 1, 3 and 4 hold the header values.
            Helper.setChunkIndex(0, this);
        }
    }

public Unit(int[] cells, int width, int height) {
        // Kind 50: slots[4] is the caller's cells array, read with a stride of intSlots[2] = 2, so
        // cell (x, y) starts at 2 * (y * width + x). intSlots[0] is the height, intSlots[3] the
        // width and intSlots[1] the marked region, starting at -1.
        Dispatcher.allocate((short)50, 6, 0, 4, this);
        slots[4] = null;
        slots[5] = null;
        slots[0] = null;
        slots[1] = null;
        slots[2] = null;
        slots[3] = null;
        slots[4] = cells;
        intSlots[2] = 2;
        intSlots[0] = height;
        intSlots[3] = width;
        intSlots[1] = -1;
        // slots[5] is a 12 by 12 int table, all -1 until the connect calls and the diagonal pass
        // below.
        slots[5] = new int[12][12];
        for (int i = 0; i < ((int[][])slots[5]).length; i = i + 1) {
            for (int j = 0; j < ((int[][])slots[5])[i].length; j = j + 1) {
                ((int[][])slots[5])[i][j] = -1;
            }
        }
        // slots[0] to slots[3] are 12 by 12 byte tables, all -1; slots[2] and slots[3] are later
        // averaged into slots[0] and slots[1].
        slots[0] = new byte[12][12];
        for (int i = 0; i < ((byte[][])slots[0]).length; i = i + 1) {
            for (int j = 0; j < ((byte[][])slots[0])[i].length; j = j + 1) {
                ((byte[][])slots[0])[i][j] = -1;
            }
        }
        slots[1] = new byte[12][12];
        for (int i = 0; i < ((byte[][])slots[1]).length; i = i + 1) {
            for (int j = 0; j < ((byte[][])slots[1])[i].length; j = j + 1) {
                ((byte[][])slots[1])[i][j] = -1;
            }
        }
        slots[2] = new byte[12][12];
        for (int i = 0; i < ((byte[][])slots[2]).length; i = i + 1) {
            for (int j = 0; j < ((byte[][])slots[2])[i].length; j = j + 1) {
                ((byte[][])slots[2])[i][j] = -1;
            }
        }
        slots[3] = new byte[12][12];
        for (int i = 0; i < ((byte[][])slots[3]).length; i = i + 1) {
            for (int j = 0; j < ((byte[][])slots[3])[i].length; j = j + 1) {
                ((byte[][])slots[3])[i][j] = -1;
            }
        }
        // x runs to width - 2 and y to height - 2, so the last column and row are reached only as
        // a right or lower neighbour. A grid one cell wide or high runs no pass.
        for (int x = 0; x < intSlots[3] - 1; x = x + 1) {
            for (int y = 0; y < intSlots[0] - 1; y = y + 1) {
                if (Board.isOpenCell(x, y, this)) {
                    // A right-hand open neighbour is joined when the edge is not blocked and
                    // lookupIndex gives both cells an index of 0 or more.
                    if (Board.isOpenCell(x + 1, y, this) && !Helper.isBlocked(x, y, x + 1, y, this)
                            && Helper.lookupIndex(x + 1, y, this) >= 0 && Helper.lookupIndex(x, y, this) >= 0) {
                        Helper.connect(x, y, x + 1, y, this);
                    }
                    // For the lower open neighbour the lower cell is passed first to connect,
                    // while the path-cell case below passes the upper cell first.
                    if (Board.isOpenCell(x, y + 1, this) && !Helper.isBlocked(x, y, x, y + 1, this)
                            && Helper.lookupIndex(x, y + 1, this) >= 0 && Helper.lookupIndex(x, y, this) >= 0) {
                        Helper.connect(x, y + 1, x, y, this);
                    }
                }
                // cells of type 2 mark the current region
                int marked;
                // Inside the loop x and y are always in range, so the test comes down to whether
                // the cell's second int is 2. For width 5, cell (3, 1) reads cells[2 * (1 * 5 + 3)
                // + 1], which is cells[17].
                if (y >= 0 && y < intSlots[0]) {
                    if (x >= 0 && x < intSlots[3]) {
                        if (((int[])slots[4])[intSlots[2] * (y * intSlots[3] + x) + 1] == 2) {
                            marked = 1;
                        } else {
                            marked = 0;
                        }
                    } else {
                        marked = 0;
                    }
                } else {
                    marked = 0;
                }
                // Each marked cell overwrites intSlots[1], so the last one in scan order, x outer
                // and y inner, wins; with none it stays -1.
                if (marked != 0) {
                    int region = Helper.lookupIndex(x, y, this);
                    intSlots[1] = region;
                }
                // Path cells are joined to the right and below in the same way. A pair that is
                // both open and path reaches connect twice.
                if (Board.isPathCell(x, y, this) && Board.isPathCell(x + 1, y, this) && !Helper.isBlocked(x, y, x + 1, y, this)
                        && Helper.lookupIndex(x + 1, y, this) >= 0 && Helper.lookupIndex(x, y, this) >= 0) {
                    Helper.connect(x, y, x + 1, y, this);
                }
                if (Board.isPathCell(x, y, this) && Board.isPathCell(x, y + 1, this) && !Helper.isBlocked(x, y, x, y + 1, this)
                        && Helper.lookupIndex(x, y + 1, this) >= 0 && Helper.lookupIndex(x, y, this) >= 0) {
                    Helper.connect(x, y, x, y + 1, this);
                }
            }
        }
        // After all joins, each diagonal entry of slots[5] is set to 0, and each slots[0] and
        // slots[1] entry is averaged with its slots[2] or slots[3] partner where that partner is
        // not -1.
        for (int i = 0; i < 12; i = i + 1) {
            ((int[][])slots[5])[i][i] = 0;
            for (int j = 0; j < 12; j = j + 1) {
                // The average rounds toward zero: 6 and 3 give 4, and a slots[0] entry still at -1
                // with a partner of 5 gives (5 - 1) / 2 = 2.
                if (((byte[][])slots[2])[i][j] != -1) {
                    ((byte[][])slots[0])[i][j] = (byte)((((byte[][])slots[2])[i][j] + ((byte[][])slots[0])[i][j]) / 2);
                }
                if (((byte[][])slots[3])[i][j] != -1) {
                    ((byte[][])slots[1])[i][j] = (byte)((((byte[][])slots[3])[i][j] + ((byte[][])slots[1])[i][j]) / 2);
                }
            }
        }
    }

public Unit(ByteText name, byte mode, int size) {
        // Mode 0 reads and checks the stored record, modes 1 and 2 make an empty buffer for
        // writing, and any other mode stops after the name copy with result still 0.
        Dispatcher.allocate((short)221, 3, 0, 4, this);
        slots[1] = new byte[4];
        cursor = mode;
        intSlots[3] = -1;
        ByteText copy = new ByteText(name);
        slots[2] = copy;
        switch ((byte)cursor) {
        case 0:
            // Always true here, since intSlots[3] was just set to -1.
            if (intSlots[3] < 0) {
                ByteText storeName = (ByteText)slots[2];
                int recordSize = 0;
                RecordStore store = null;
                try {
                    // openRecordStore with true creates the store if it is missing. The size taken
                    // is that of the record with id getNextRecordID() - 1; an empty store gives id
                    // 0, which throws and leaves the size at 0.
                    RecordStore opened = RecordStore.openRecordStore(Engine.readString(storeName, 0, Helper.stringLength(storeName.bytes)), true);
                    store = opened;
                    recordSize = opened.getRecordSize(opened.getNextRecordID() - 1);
                } catch (Exception e) {}
                // Errors in opening or sizing are swallowed, and the store is closed whenever it
                // was opened.
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {}
                if (recordSize > 0) {
                    intSlots[3] = recordSize;
                }
            }
            // With no record size found, intSlots[0] stays -1, no buffer is made and result ends
            // at 0.
            intSlots[0] = intSlots[3];
            if (intSlots[0] > 0) {
                slots[0] = new byte[intSlots[0]];
            }
            if ((byte[])slots[0] != null) {
                // readWriteRecord replaces the buffer with the bytes it returns; null gives length
                // -1 and result 0.
                byte[] bytes = Engine.readWriteRecord((ByteText)slots[2], null, 0, false);
                slots[0] = bytes;
                int length;
                if ((byte[])slots[0] == null) {
                    length = -1;
                } else {
                    // The record length goes to intSlots 0, 2 and 3, and intSlots[1] is set to 4,
                    // past the first four bytes.
                    intSlots[0] = ((byte[])slots[0]).length;
                    intSlots[3] = intSlots[0];
                    int total;
                    intSlots[2] = total = intSlots[0];
                    intSlots[1] = 4;
                    length = total;
                }
                if (length != -1) {
                    // the first four bytes hold a checksum of the rest
                    int valid;
                    // For a 10-byte record the CRC covers bytes 4 to 9, six bytes; a record of
                    // four bytes or fewer gets result 0 without a check.
                    if (intSlots[3] > 4) {
                        // The long from Engine.crc32 is cut to int, keeping its low 32 bits for
                        // the compare.
                        int sum = (int)Engine.crc32((byte[])slots[0], 4, intSlots[2] - 4);
                        // intSlots[1] is 0 only around this readInt, so the stored value comes
                        // from the start of the record; it is then set back to 4.
                        intSlots[1] = 0;
                        int stored = Dispatcher.readInt(this);
                        intSlots[1] = 4;
                        if (sum == stored) {
                            valid = 1;
                        } else {
                            valid = 0;
                        }
                    } else {
                        valid = 0;
                    }
                    result = (short)valid;
                    return;
                }
            }
            result = 0;
            return;
        case 1:
        case 2:
            // Modes 1 and 2 reserve the four leading bytes that mode 0 checks: size 20 gives a
            // 24-byte buffer with intSlots 1, 2 and 3 at 4 and result 1.
            intSlots[0] = size + 4;
            slots[0] = new byte[intSlots[0]];
            intSlots[3] = 4;
            intSlots[1] = 4;
            intSlots[2] = 4;
            result = 1;
            break;
        default:
            break;
        }
    }

public Unit(ByteText first, ByteText second) {
        // Kind 218 hands both texts and this unit to Engine.initTokenizer.
        Dispatcher.allocate((short)218, 2, 0, 1, this);
        Engine.initTokenizer(first, second, this);
    }

public Unit(clue game) {
        // Kind 119 around a given clue, the layout run expects in slots[0].
        Dispatcher.allocate((short)119, 1, 0, 1, this);
        slots[0] = game;
    }

public Unit(int[][] grid) {
        // Kind 114 keeps the caller's grid as is in slots[2] and sizes two int arrays from
        // intSlots[1] = 12 before Helper.resetBuffers runs.
        Dispatcher.allocate((short)114, 3, 0, 2, this);
        slots[2] = null;
        slots[0] = null;
        slots[1] = null;
        slots[2] = grid;
        intSlots[1] = 12;
        intSlots[0] = -1;
        slots[0] = new int[intSlots[1]];
        slots[1] = new int[intSlots[1]];
        Helper.resetBuffers(this);
    }

public Unit(Unit first, Unit second, int kind) {
        // Unlisted kinds allocate as 45 and link the pair through Engine.linkUnits.
        if (kind != 71) {
            if (kind != 97) {
                if (kind != 224) {
                    if (kind != 8) {
                        if (kind != 179) {
                            if (kind != 225) {
                                Dispatcher.allocate((short)45, 13, 2, 5, this);
                                Engine.linkUnits(first, second, this);
                                return;
                            }
                            // Kind 225 stores second in slots[0] and first in slots[1], then two
                            // kind 55 values starting at 0 and eight ints. Engine.prepare runs
                            // only after all five slots are set.
                            Dispatcher.allocate((short)225, 5, 0, 1, this);
                            slots[4] = null;
                            slots[1] = first;
                            slots[0] = second;
                            Unit firstTimer = new Unit(0, 55);
                            slots[2] = firstTimer;
                            Unit secondTimer = new Unit(0, 55);
                            slots[3] = secondTimer;
                            slots[4] = new int[8];
                            Engine.prepare(this);
                            return;
                        }
                        // Kind 179 links through Engine.linkUnits first and then clears slots 19,
                        // 23, 24, 27 and 30, so anything linkUnits put at those indexes does not
                        // remain.
                        Dispatcher.allocate((short)179, 32, 2, 7, this);
                        Engine.linkUnits(first, second, this);
                        slots[19] = null;
                        slots[23] = null;
                        slots[30] = null;
                        slots[27] = null;
                        slots[24] = null;
                        intSlots[6] = -1;
                        return;
                    }
                    // Kinds 8 and 71 link through Dispatcher.link with 26 slots.
                    Dispatcher.allocate((short)8, 26, 4, 5, this);
                    Dispatcher.link(first, second, this);
                    return;
                }
                // Kinds 224 and 97 only hold the pair, first in slots[0] and second in slots[1].
                Dispatcher.allocate((short)224, 2, 0, 0, this);
                slots[0] = first;
                slots[1] = second;
                return;
            }
            Dispatcher.allocate((short)97, 2, 0, 0, this);
            slots[0] = first;
            slots[1] = second;
            return;
        }
        // Kind 71 also sets shortSlots[4] to 1 and shortSlots[3] to 0 after linking.
        Dispatcher.allocate((short)71, 26, 5, 5, this);
        Dispatcher.link(first, second, this);
        shortSlots[4] = 1;
        shortSlots[3] = 0;
    }

public Unit(Unit parent, int kind) {
        // Most kinds keep parent in slots[0]; kind 15 keeps it in slots[2] and kind 141 in
        // slots[16]. Unlisted kinds allocate as 105.
        switch (kind) {
        case 1:
            Dispatcher.allocate((short)1, 5, 0, 2, this);
            slots[0] = parent;
            intSlots[1] = 0;
            break;
        case 15:
            Dispatcher.allocate((short)15, 3, 0, 0, this);
            slots[2] = parent;
            break;
        case 30:
            Dispatcher.allocate((short)30, 9, 0, 1, this);
            slots[0] = parent;
            slots[7] = null;
            intSlots[0] = 0;
            active = 1;
            result = 1;
            break;
        case 74:
            Dispatcher.allocate((short)74, 5, 0, 0, this);
            slots[0] = parent;
            slots[4] = null;
            slots[3] = null;
            break;
        case 84:
            // Kind 84: active 1, intSlots[0] = 4 and three false flags in slots[3].
            Dispatcher.allocate((short)84, 4, 0, 1, this);
            slots[0] = parent;
            slots[3] = null;
            active = 1;
            intSlots[0] = 4;
            slots[3] = new boolean[3];
            for (int i = 0; i < ((boolean[])slots[3]).length; i = i + 1) {
                ((boolean[])slots[3])[i] = false;
            }
            break;
        case 123:
            Dispatcher.allocate((short)123, 20, 0, 3, this);
            slots[0] = parent;
            intSlots[2] = 0;
            intSlots[0] = 0;
            intSlots[1] = 0;
            break;
        case 141:
            Dispatcher.allocate((short)141, 17, 2, 6, this);
            // Kind 141 builds a node with fixed initNode values; intSlots[4] is set to 2 and then
            // ORed with 2, which leaves 2.
            Dispatcher.initNode(28, 2490444, this);
            shortSlots[1] = 1;
            intSlots[4] = 2;
            slots[16] = parent;
            intSlots[4] = (intSlots[4] | 2);
            break;
        case 143:
            Dispatcher.allocate((short)143, 5, 0, 0, this);
            slots[0] = parent;
            slots[4] = null;
            slots[3] = null;
            break;
        case 146:
            Dispatcher.allocate((short)146, 4, 0, 1, this);
            slots[0] = parent;
            slots[3] = null;
            intSlots[0] = 0;
            break;
        case 186:
            Dispatcher.allocate((short)186, 5, 0, 2, this);
            slots[0] = parent;
            intSlots[1] = 0;
            break;
        case 193:
            Dispatcher.allocate((short)193, 6, 0, 0, this);
            slots[0] = parent;
            slots[4] = null;
            slots[5] = null;
            active = 1;
            break;
        case 202:
            Dispatcher.allocate((short)202, 5, 0, 1, this);
            slots[0] = parent;
            intSlots[0] = -1;
            break;
        case 228:
            // Kind 228 clears slots 6 and 7 and starts intSlots[0] at 0; kind 230 starts it at 10.
            Dispatcher.allocate((short)228, 8, 0, 1, this);
            slots[0] = parent;
            slots[7] = null;
            slots[6] = null;
            intSlots[0] = 0;
            break;
        case 230:
            Dispatcher.allocate((short)230, 7, 0, 1, this);
            slots[0] = parent;
            intSlots[0] = 10;
            break;
        default:
            Dispatcher.allocate((short)105, 3, 0, 0, this);
            slots[0] = parent;
            break;
        }
    }

public Unit(ByteText text1, ByteText text2, ByteText text3, ByteText text4, short[] values, ByteText text5, Unit owner) {
        // Kind 6 keeps copies of text1, text5 and text3 in slots 1, 2 and 3, copies the first
        // three values into slots[4] and shares owner in slots[0]. values needs at least three
        // entries, and later changes to the caller's array do not reach the copy.
        Dispatcher.allocate((short)6, 5, 0, 0, this);
        ByteText first = new ByteText(text1);
        slots[1] = first;
        new ByteText(text2);
        ByteText fifth = new ByteText(text5);
        slots[2] = fifth;
        new ByteText(text4);
        ByteText third = new ByteText(text3);
        slots[3] = third;
        short[] copy;
        (copy = new short[3])[0] = values[0];
        copy[1] = values[1];
        copy[2] = values[2];
        slots[4] = copy;
        slots[0] = owner;
    }

private Unit(ByteText name, Unit[] entries) {
        // Kind 86 copies the name but keeps the caller's entries array itself in slots[0], with
        // intSlots[0] = 4.
        Dispatcher.allocate((short)86, 2, 0, 2, this);
        slots[0] = null;
        ByteText copy = new ByteText(name);
        slots[1] = copy;
        intSlots[0] = 4;
        slots[0] = entries;
    }

/**
 * Kinds 78 and 57 pass part7 to Board.initNode and keep part6 in slot 5. The other kinds pass part6
 * and keep part7 in slot 5.
 */
public Unit(Unit part1, Unit part2, Unit part3, Unit part4, Unit part5, Unit part6, Unit part7, int kind) {
        // Each kind pairs an opcode with a Board mode: 78 runs opcode 12 then mode 1, 57 opcode 30
        // then mode 9, 217 opcode 3 then mode 4, and other kinds allocate as 76 and use opcode 7
        // with mode 8. setMode reads slots[2], which none of this constructor's own lines write,
        // so it must hold a Unit once Board.initNode has run.
        if (kind != 78) {
            if (kind != 217) {
                if (kind != 57) {
                    Dispatcher.allocate((short)76, 8, 0, 2, this);
                    Board.initNode(part1, part2, part3, part4, part6, this);
                    slots[7] = null;
                    slots[6] = part5;
                    slots[5] = part7;
                    Unit target = (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11];
                    // The default kind passes the total of the stats of the root's
                    // slots[9].slots[11] unit to opcode 7, then copies three per-index values of
                    // those stats into slots[7]; the stats are read again after the opcode has
                    // run.
                    Dispatcher.executeOpcode(7, Engine.totalOf(Engine.statsOf((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11])), 0, target);
                    slots[7] = new int[3];
                    for (int i = 0; i < 3; i = i + 1) {
                        ((int[])slots[7])[i] = Dispatcher.valueAt(i, Engine.statsOf((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]));
                    }
                    Board.setMode(8, (Unit)slots[2]);
                    return;
                }
                Dispatcher.allocate((short)57, 7, 0, 2, this);
                Board.initNode(part1, part2, part3, part4, part7, this);
                slots[6] = part5;
                slots[5] = part6;
                Dispatcher.executeOpcode(30, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
                Board.setMode(9, (Unit)slots[2]);
                return;
            }
            Dispatcher.allocate((short)217, 7, 0, 2, this);
            Board.initNode(part1, part2, part3, part4, part6, this);
            slots[6] = part5;
            slots[5] = part7;
            Dispatcher.executeOpcode(3, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
            Board.setMode(4, (Unit)slots[2]);
            return;
        }
        Dispatcher.allocate((short)78, 7, 0, 2, this);
        Board.initNode(part1, part2, part3, part4, part7, this);
        slots[6] = part5;
        slots[5] = part6;
        Dispatcher.executeOpcode(12, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
        // Kind 78 also runs Helper.initializeNode on part5, through slots[6], after the opcode.
        Helper.initializeNode((Unit)slots[6]);
        Board.setMode(1, (Unit)slots[2]);
    }

public Unit(Unit part1, Unit part2, Unit part3, Unit part4, Unit part5, int kind) {
        // Kinds 139, 4 and 117 each run an opcode and set a Board mode; other kinds allocate as 36
        // and stop after Board.initNode.
        if (kind != 139) {
            if (kind != 4) {
                if (kind != 117) {
                    Dispatcher.allocate((short)36, 5, 0, 2, this);
                    Board.initNode(part1, part2, part3, part4, part5, this);
                    return;
                }
                Dispatcher.allocate((short)117, 8, 0, 2, this);
                Board.initNode(part1, part2, part3, part4, part5, this);
                Dispatcher.executeOpcode(15, 0, 0, (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
                Board.setMode(5, (Unit)slots[2]);
                // 2752596 is the value kind 124 passes to Dispatcher.initNode. The found unit must
                // be non-null with a Unit in slots[0], from which Board.readSlot takes entries 23
                // and 22 for slots 6 and 7.
                Unit node = Dispatcher.findNode(2752596);
                slots[5] = node;
                Unit firstChild = (Unit)Board.readSlot(23, (Unit)((Unit)slots[5]).slots[0]);
                slots[6] = firstChild;
                Unit secondChild = (Unit)Board.readSlot(22, (Unit)((Unit)slots[5]).slots[0]);
                slots[7] = secondChild;
                return;
            }
            Dispatcher.allocate((short)4, 5, 0, 2, this);
            Board.initNode(part1, part2, part3, part4, part5, this);
            // Kind 4 sets mode 3 before its opcode, the reverse order of 139 and 117; opcode 23
            // gets the level of the root unit's current group.
            Board.setMode(3, (Unit)slots[2]);
            Unit target = (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11];
            Dispatcher.executeOpcode(23, Engine.getLevel(Dispatcher.currentGroup((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11])), 0, target);
            return;
        }
        Dispatcher.allocate((short)139, 5, 0, 2, this);
        Board.initNode(part1, part2, part3, part4, part5, this);
        Unit target = (Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11];
        // Kind 139 passes the stats total, as kind 76 does, but to opcode 29.
        Dispatcher.executeOpcode(29, Engine.totalOf(Engine.statsOf((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11])), 0, target);
        Board.setMode(5, (Unit)slots[2]);
    }

public Unit(Unit owner, int value, int bound) {
        // Kind 201 keeps owner in both slots[0] and slots[3], value in intSlots[0] and bound in
        // intSlots[5], with intSlots 2 and 3 at 0 and slots[14] null; rank is not set here.
        Dispatcher.allocate((short)201, 15, 0, 7, this);
        slots[0] = owner;
        slots[14] = null;
        intSlots[0] = value;
        intSlots[5] = bound;
        intSlots[3] = 0;
        slots[3] = owner;
        intSlots[2] = 0;
    }
}
