public class Helper {
    int frameCount;
    int colCount;
    boolean dirty;
    int count;
    /**
     * Builds a unit's children and sprites according to its stateFlag, then recurses into
     * initializeNode for each child made with a parent argument, so that child is set up the same
     * way. Children made with getSprite or with a bare type code are not recursed into. A flag
     * with no case falls to the default branch.
     */
    public static void initializeNode(Unit unit) {

        // initialise Unit
        switch (unit.stateFlag) {
            case 186, 1: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(491535);
                unit.slots[1] = new_unit;
            }
            break;
            case 8, 71: {
                // allocateBuffers runs before any slot of this unit is filled or read below.
                Dispatcher.allocateBuffers(unit);
                Unit new_unit;
                new_unit = Dispatcher.getSprite(327690);
                unit.slots[19] = new_unit;
                unit.slots[16] = new Unit[12];
                // A new array already holds null, so this loop and the similar ones below leave
                // the contents unchanged.
                for (int i = 0; i < ((Unit[]) unit.slots[16]).length; i++) {
                    ((Unit[]) unit.slots[16])[i] = null;
                }
                for (int j = 0; j < 12; j++) {
                    ((Unit[]) unit.slots[16])[j] = new Unit((Unit) unit.slots[3], 123);
                    initializeNode(((Unit[]) unit.slots[16])[j]);
                }
                new_unit = new Unit((Unit) unit.slots[3], 74);
                unit.slots[18] = new_unit;
                initializeNode((Unit) unit.slots[18]);
                new_unit = new Unit((Unit) unit.slots[3], 193);
                unit.slots[17] = new_unit;
                initializeNode((Unit) unit.slots[17]);
                // Length is slot 5's intSlots[3] times intSlots[0], for example 4 and 3 give 12
                // entries. Nothing in this case writes slot 5, so it must already hold a Unit
                // here. A zero factor gives an empty array, and a negative product throws
                // NegativeArraySizeException.
                unit.slots[24] = new Unit[((Unit) unit.slots[5]).intSlots[3] * ((Unit) unit.slots[5]).intSlots[0]];
                for (int k = 0; k < ((Unit[]) unit.slots[24]).length; k++) {
                    ((Unit[]) unit.slots[24])[k] = null;
                }
                // This Unit and the sprite in slot 20 are not passed to initializeNode.
                new_unit = new Unit(83);
                unit.slots[21] = new_unit;
                new_unit = Dispatcher.getSprite(524304);
                unit.slots[20] = new_unit;
                unit.slots[25] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[25]).length; i++) {
                    ((Unit[]) unit.slots[25])[i] = null;
                }
            }
            break;
            case 31: {
                initLayers(unit);
                Unit new_unit;
                // The game root's slot 9 must hold a Unit whose slot 11 is also a Unit, or the
                // casts fail before findRoot is called.
                new_unit = new Unit(unit, Board.findRoot((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]), 8);
                unit.slots[14] = new_unit;
                initializeNode((Unit) unit.slots[14]);
            }
            break;
            case 84: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(360459);
                unit.slots[1] = new_unit;
            }
            break;
            case 123: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(5144733);
                unit.slots[1] = new_unit;
                new_unit = Dispatcher.getSprite(2588751);
                unit.slots[4] = new_unit;
                new_unit = Dispatcher.getSprite(524304);
                unit.slots[5] = new_unit;
                new_unit = new Unit(188);
                unit.slots[2] = new_unit;
                new_unit = new Unit(212);
                unit.slots[13] = new_unit;
                new_unit = new Unit(212);
                unit.slots[14] = new_unit;
            }
            break;
            case 124: {
                initLayers(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 146);
                unit.slots[14] = new_unit;
                initializeNode((Unit) unit.slots[14]);
                new_unit = new Unit(unit, 202);
                unit.slots[15] = new_unit;
                initializeNode((Unit) unit.slots[15]);
                new_unit = new Unit(unit, 228);
                unit.slots[18] = new_unit;
                initializeNode((Unit) unit.slots[18]);
                new_unit = new Unit(unit, Board.findRoot((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]), 179);
                unit.slots[16] = new_unit;
                initializeNode((Unit) unit.slots[16]);
                // This reads the same game-root path used for findRoot in other cases. The two
                // parameters are read in this order and passed to the constructor for slot 17.
                Unit lookedUp = Dispatcher.lookupNode((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                int firstParam = Engine.readFirstParam(lookedUp);
                int secondParam = Engine.readSecondParam(lookedUp);
                new_unit = new Unit(unit, firstParam, secondParam);
                unit.slots[17] = new_unit;
                initializeNode((Unit) unit.slots[17]);
            }
            break;
            case 156: {
                Unit new_unit;
                new_unit = new Unit(83);
                unit.slots[5] = new_unit;
            }
            break;
            case 72: {
                // initSlot runs before children are attached to slots 11 and 10.
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 186);
                unit.slots[11] = new_unit;
                initializeNode((Unit) unit.slots[11]);
                new_unit = new Unit(unit, 230);
                unit.slots[10] = new_unit;
                initializeNode((Unit) unit.slots[10]);
            }
            break;
            case 175: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 186);
                unit.slots[10] = new_unit;
                initializeNode((Unit) unit.slots[10]);
                unit.slots[13] = new Unit[3];
                for (int i = 0; i < ((Unit[]) unit.slots[13]).length; i++) {
                    ((Unit[]) unit.slots[13])[i] = null;
                }
                unit.slots[11] = new Unit[3];
                for (int i = 0; i < ((Unit[]) unit.slots[11]).length; i++) {
                    ((Unit[]) unit.slots[11])[i] = null;
                }
                unit.slots[12] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[12]).length; i++) {
                    ((Unit[]) unit.slots[12])[i] = null;
                }
                unit.slots[15] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[15]).length; i++) {
                    ((Unit[]) unit.slots[15])[i] = null;
                }
            }
            break;
            // Returns with no initialisation at all, so unlike the default branch this flag never
            // reaches initSlot.
            case 105: {
                return;
            }
            // These flags get initLayers only. Returning here ends the method exactly as break
            // would.
            case 61, 43, 33: {
                initLayers(unit);
                return;
            }
            case 104: {
                initLayers(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 202);
                unit.slots[14] = new_unit;
                initializeNode((Unit) unit.slots[14]);
                new_unit = new Unit(unit, Board.findRoot((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]), 71);
                unit.slots[15] = new_unit;
                initializeNode((Unit) unit.slots[15]);
            }
            break;
            case 189, 141: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 230);
                unit.slots[15] = new_unit;
                initializeNode((Unit) unit.slots[15]);
            }
            break;
            case 185: {
                Engine.initSlot(unit);
                // This initialises a shared node reached from the game root, not this unit or a
                // new child. It runs again each time a unit with this flag is initialised.
                initializeNode((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[0]);
            }
            break;
            case 164: {
                initLayers(unit);
            }
            break;
            case 99, 88, 223, 133: {
                Engine.initSlot(unit);
            }
            break;
            case 180: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(0);
                unit.slots[0] = new_unit;
            }
            break;
            case 202: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(196614);
                unit.slots[1] = new_unit;
            }
            break;
            case 230: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(229383);
                unit.slots[1] = new_unit;
                // The child is parented on slot 0, which this case does not write, so slot 0 must
                // already be set.
                new_unit = new Unit((Unit) unit.slots[0], 193);
                unit.slots[3] = new_unit;
                initializeNode((Unit) unit.slots[3]);
            }
            break;
            case 193: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(262152);
                unit.slots[1] = new_unit;
                unit.slots[4] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[4]).length; i++) {
                    ((Unit[]) unit.slots[4])[i] = null;
                }
                unit.slots[5] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[5]).length; i++) {
                    ((Unit[]) unit.slots[5])[i] = null;
                }
                new_unit = new Unit(188);
                unit.slots[2] = new_unit;
            }
            break;
            case 30: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(1343529);
                unit.slots[1] = new_unit;
                unit.slots[7] = new Unit[8];
                for (int i = 0; i < ((Unit[]) unit.slots[7]).length; i++) {
                    ((Unit[]) unit.slots[7])[i] = null;
                }
            }
            break;
            case 178: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(32769);
                unit.slots[4] = new_unit;
            }
            break;
            case 146: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(163845);
                unit.slots[1] = new_unit;
                // Slot 3 holds a boolean[] here, not a Unit, so readers must cast it to boolean[].
                unit.slots[3] = new boolean[4];
                for (int i = 0; i < ((boolean[]) unit.slots[3]).length; i++) {
                    ((boolean[]) unit.slots[3])[i] = false;
                }
            }
            break;
            case 45: {
                Dispatcher.allocateBuffers(unit);
            }
            break;
            case 196: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 230);
                unit.slots[10] = new_unit;
                initializeNode((Unit) unit.slots[10]);
            }
            break;
            case 208: {
                Engine.initSlot(unit);
                Unit new_unit;
                // intSlots[5] is passed to getStyleCode as it is, and the sprite goes to slot 16.
                new_unit = Dispatcher.getSprite(Dispatcher.getStyleCode(unit.intSlots[5]));
                unit.slots[16] = new_unit;
            }
            break;
            case 201: {
                // A unit whose intSlots[0] is outside 0..7 keeps the initial value 172.
                int spriteId = 172;
                switch (unit.intSlots[0]) {
                    case 0 -> spriteId = 819225;
                    case 1 -> spriteId = 884763;
                    case 2 -> spriteId = 950301;
                    case 3 -> spriteId = 1015839;
                    case 4 -> spriteId = 1081377;
                    case 5 -> spriteId = 1146915;
                    case 6 -> spriteId = 1212453;
                    case 7 -> spriteId = 1277991;
                }
                Unit new_unit;
                new_unit = Dispatcher.getSprite(spriteId);
                unit.slots[1] = new_unit;
                // -1 means no style sprite, and slot 7 is then left as it was. The test only
                // rejects -1 and values of 6 or more, so values below -1 still reach getStyleCode.
                if (unit.intSlots[5] < 6 && unit.intSlots[5] != -1) {
                    new_unit = Dispatcher.getSprite(Dispatcher.getStyleCode(unit.intSlots[5]));
                    unit.slots[7] = new_unit;
                }
                new_unit = Dispatcher.getSprite(524304);
                unit.slots[6] = new_unit;
                // Like slot 0 in case 230, slot 3 is read but not written here, so it is a
                // precondition for both children.
                new_unit = new Unit((Unit) unit.slots[3], 30);
                unit.slots[4] = new_unit;
                initializeNode((Unit) unit.slots[4]);
                new_unit = new Unit((Unit) unit.slots[3], 193);
                unit.slots[5] = new_unit;
                initializeNode((Unit) unit.slots[5]);
            }
            break;
            case 165: {
                int spriteId = 3014748;
                // intSlots[0] of 0 or 1 picks a fixed sprite. Values 2..11 choose by intSlots[1]:
                // 2, then 1, then anything else. Outside 0..11 the initial value is kept, and it
                // equals the fallback of case 2.
                switch (unit.intSlots[0]) {
                    case 0 -> spriteId = 2883672;
                    case 1 -> spriteId = 2949210;
                    case 2 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3145824 : (unit.intSlots[1] == 1 ? 3080286 : 3014748);
                    case 3 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3342438 : (unit.intSlots[1] == 1 ? 3276900 : 3211362);
                    case 4 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3539052 : (unit.intSlots[1] == 1 ? 3473514 : 3407976);
                    case 5 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3735666 : (unit.intSlots[1] == 1 ? 3670128 : 3604590);
                    case 6 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3932280 : (unit.intSlots[1] == 1 ? 3866742 : 3801204);
                    case 7 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4128894 : (unit.intSlots[1] == 1 ? 4063356 : 3997818);
                    case 8 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4325508 : (unit.intSlots[1] == 1 ? 4259970 : 4194432);
                    case 9 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4522122 : (unit.intSlots[1] == 1 ? 4456584 : 4391046);
                    case 10 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4718736 : (unit.intSlots[1] == 1 ? 4653198 : 4587660);
                    case 11 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4915350 : (unit.intSlots[1] == 1 ? 4849812 : 4784274);
                }
                Unit new_unit;
                new_unit = Dispatcher.getSprite(spriteId);
                unit.slots[0] = new_unit;
            }
            break;
            case 228: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(425997);
                unit.slots[1] = new_unit;
                // Slots 7 and 6 hold int[] of length 3, with slot 7 starting at 1 and slot 6 at 0.
                // Readers must cast them to int[].
                unit.slots[7] = new int[3];
                for (int i = 0; i < 3; i++) {
                    ((int[]) unit.slots[7])[i] = 1;
                }
                unit.slots[6] = new int[3];
                for (int i = 0; i < 3; i++) {
                    ((int[]) unit.slots[6])[i] = 0;
                }
            }
            break;
            case 143: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(786456);
                unit.slots[1] = new_unit;
                unit.slots[4] = new Unit[6];
                for (int i = 0; i < ((Unit[]) unit.slots[4]).length; i++) {
                    ((Unit[]) unit.slots[4])[i] = null;
                }
                unit.slots[3] = new Unit[12];
                for (int i = 0; i < ((Unit[]) unit.slots[3]).length; i++) {
                    ((Unit[]) unit.slots[3])[i] = null;
                }
            }
            break;
            case 74: {
                Unit new_unit;
                new_unit = Dispatcher.getSprite(1376298);
                unit.slots[1] = new_unit;
                unit.slots[4] = new Unit[9];
                for (int i = 0; i < ((Unit[]) unit.slots[4]).length; i++) {
                    ((Unit[]) unit.slots[4])[i] = null;
                }
                unit.slots[3] = new Unit[18];
                for (int i = 0; i < ((Unit[]) unit.slots[3]).length; i++) {
                    ((Unit[]) unit.slots[3])[i] = null;
                }
            }
            break;
            case 179: {
                Dispatcher.allocateBuffers(unit);
                Unit new_unit;
                new_unit = Dispatcher.getSprite(5144733);
                unit.slots[17] = new_unit;
                // The same product sizes slots 8, 24 and 19, so those three arrays always have
                // equal length. Slot 5 must already hold a Unit, just as in the 8/71 case.
                int isAdjusted = ((Unit) unit.slots[5]).intSlots[3] * ((Unit) unit.slots[5]).intSlots[0];
                unit.slots[8] = new Unit[isAdjusted];
                for (int i = 0; i < ((Unit[]) unit.slots[8]).length; i++) {
                    ((Unit[]) unit.slots[8])[i] = null;
                }
                unit.slots[30] = new Unit[12];
                for (int i = 0; i < ((Unit[]) unit.slots[30]).length; i++) {
                    ((Unit[]) unit.slots[30])[i] = null;
                }
                unit.slots[27] = new Unit[12];
                for (int i = 0; i < ((Unit[]) unit.slots[27]).length; i++) {
                    ((Unit[]) unit.slots[27])[i] = null;
                }
                unit.slots[24] = new Unit[isAdjusted];
                for (int i = 0; i < ((Unit[]) unit.slots[24]).length; i++) {
                    ((Unit[]) unit.slots[24])[i] = null;
                }
                unit.slots[19] = new Unit[isAdjusted];
                for (int i = 0; i < ((Unit[]) unit.slots[19]).length; i++) {
                    ((Unit[]) unit.slots[19])[i] = null;
                }
                unit.slots[23] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[23]).length; i++) {
                    ((Unit[]) unit.slots[23])[i] = null;
                }
            }
            break;
            default: {
                Engine.initSlot(unit);
            }
            break;
        }
    }

    /**
     * Flags 71 and 8 are the pair handled together in initializeNode, and only they get an offset
     * of 15. For example, cursor 3 gives 18. The sum is computed as an int and narrowed back to
     * short, so a cursor above 32752 wraps negative: 32760 gives -32761.
     */
    public static short getAdjustedIndex(Unit unit) {
        return (unit.stateFlag == 71 || unit.stateFlag == 8)
                ? (short) (unit.cursor + 15) : unit.cursor;
    }

}
