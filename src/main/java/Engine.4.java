public final class Engine
{
    public static int[] fieldBuffer;
    public static int[] scratch;
    public static int[] buffer2;
    public static int depth;
    public static GameCanvas2 state;
    public static Object lock;
    public static clue clueCache;
    public static clue secondaryClue;
    public static short[] shortBuffer;
    public static boolean dirty;

    /**
     * Attaches node's children under unit according to node.stateFlag. Types 74 and 143 attach
     * nothing; every other type inserts at least slots[2] or links node.
     */
    public static void applyOpcode(Unit unit, Unit node)
    {
        switch (node.stateFlag)
        {
            case 1:
            case 186:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                node.intSlots[0] = 0;
                // Sets y = 160 - result - 12; for example, a result of 20 gives 128.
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
                Dispatcher.setEnabled(false, node);
                node.intSlots[0] = 0;
                Helper.updateMenuFocus(node);
                return;

            case 201:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                node.slots[9] = new Unit(83);
                setPosition((short)0, ((Unit)node.slots[2]).mask, (Unit)node.slots[9]);
                setSize((short)128, ((Unit)node.slots[2]).result, (Unit)node.slots[9]);
                Dispatcher.insertChild(unit, (Unit)node.slots[9]);
                Helper.setVisibleRecursive(true, (Unit)node.slots[9]);
                // cursor holds how far slots[10] exceeds slots[2] in count. It is zero or negative
                // when slots[10] fits.
                node.cursor = (short)(((Unit)node.slots[10]).count - ((Unit)node.slots[2]).count);
                node.active = 0;

                if ((Unit)node.slots[11] != null)
                {
                    // slots[11] sits at limit plus half its count. When slots[10] fits within
                    // slots[2], it moves to the midpoint of limit and result plus that half
                    // instead.
                    short x = (short)(node.limit + ((Unit)node.slots[11]).count / 2);

                    if (((Unit)node.slots[10]).count <= ((Unit)node.slots[2]).count)
                        x = (short)((node.limit + node.result) / 2 + ((Unit)node.slots[11]).count / 2);

                    setPosition(x, (short)(((Unit)node.slots[2]).result - ((Unit)node.slots[11]).result), (Unit)node.slots[11]);
                }

                Board.addPending(node);
                Dispatcher.insertChild((Unit)node.slots[2], (Unit)node.slots[12]);
                // Sets y = slots[10].result - slots[12].result + 7; for example, 50 and 10 give
                // 47.
                setPosition((short)2, (short)(((Unit)node.slots[10]).result - (((Unit)node.slots[12]).result - 8 + 1)), (Unit)node.slots[12]);
                Dispatcher.insertChild((Unit)node.slots[2], (Unit)node.slots[13]);
                // Uses the same y rule; x keeps slots[13] 2 inside the right edge of slots[2]'s
                // count.
                setPosition((short)(((Unit)node.slots[2]).count - ((Unit)node.slots[13]).count - 2),
                           (short)(((Unit)node.slots[10]).result - (((Unit)node.slots[13]).result - 8 + 1)),
                           (Unit)node.slots[13]);
                // Recurses for slots[4] with slots[2] as the parent, after slots[12] and slots[13]
                // are placed in it.
                applyOpcode((Unit)node.slots[2], (Unit)node.slots[4]);
                Board.initSegments((Unit)node.slots[2], 1, (Unit)node.slots[5]);
                return;

            case 202:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Helper.resetPanel(node);
                return;

            case 179:
                setPosition((short)-8, (short)8, (Unit)node.slots[2]);
                setSize((short)144, (short)120, (Unit)node.slots[2]);
                Unit target = Board.getTarget((Unit)Board.readSlot(5, (Unit)((Unit)node.slots[1]).slots[0]));
                Dispatcher.insertChild(target, (Unit)node.slots[11]);
                setSize(target.count, target.result, (Unit)node.slots[11]);
                Dispatcher.linkNode(unit, node);
                Dispatcher.insertChild((Unit)node.slots[2], (Unit)node.slots[29]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[29]);
                // Each call replaces slots[21] with a new unit.
                node.slots[21] = new Unit(212);
                Dispatcher.insertChild((Unit)node.slots[28], (Unit)node.slots[21]);
                Dispatcher.setValue(Helper.makeShortVec3(0, 0, 0), (Unit)node.slots[18]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[20]);
                return;

            case 230:
                Board.initSegments(unit, 0, (Unit)node.slots[3]);
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[2]);
                // From here on, slots[4] refers to the same unit as slots[2].
                node.slots[4] = node.slots[2];
                return;

            default:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                return;

            case 30:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[2]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[6]);
                Helper.setVisibleRecursive(false, (Unit)node.slots[5]);
                return;

            case 123:
                Dispatcher.insertChild(unit, (Unit)node.slots[2]);
                ((Unit)node.slots[2]).priority = 1;

                // slots[19] itself is attached only when intSlots[2] is nonzero, but slots[11] and
                // slots[12] always go into it.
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

                // slots[25] must hold at least four units. Each is attached hidden, and then node
                // itself is hidden.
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
     * Offers the event to node, then to each unit Board.getTarget returns, until one consumes it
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

               // These types never dispatch for themselves. The event goes straight to
               // Board.handleEvent and then up the chain.
               case 148:
                   processed = false;
                   break;

               default:
                   processed = Dispatcher.dispatch(unit, code, arg, item);
                   break;

               // Consumes only code -56, after saving. Any other code falls through to
               // handleEvent.
               case 231:
                   if (code == -56)
                   {
                       Helper.saveGame(item);
                       processed = true;
                   }

                   break;

               case 118:
                   processed = Dispatcher.dispatch(unit, code, arg, item);

                   // The refill runs only for -127 with arg 1. It also needs the slots[13] list to
                   // have a selection (intSlots[2] not -1) and the event source to be that
                   // selected child.
                   if (code == -127 && arg == 1)
                   {
                       idx = ((Unit)item.slots[13]).intSlots[2];

                       if (idx == -1 || unit != Helper.getChild(idx, (Unit)item.slots[13]));
                       else
                       {
                           // fill the detail view from the chosen entry
                           Unit entry = ((Unit[])item.slots[15])[idx];
                           Unit parent = (Unit)item.slots[6];
                           Unit field = (Unit)Board.readSlot(32, parent);
                           Dispatcher.setValue((short[])entry.slots[4], field);
                           field = (Unit)Board.readSlot(9, parent);
                           loadFromContext(new ByteText((ByteText)entry.slots[3]), field);
                           field = (Unit)Board.readSlot(10, parent);
                           loadFromContext(new ByteText((ByteText)entry.slots[2]), field);
                           Unit firstMark = (Unit)Board.readSlot(6, parent);
                           Unit secondMark = (Unit)Board.readSlot(7, parent);
                           Unit badge = (Unit)((Unit)getRootUnit().slots[9]).slots[10];

                           // Each active mark is removed from index 0 of slots[16], so both come
                           // out whatever their order.
                           if (Engine.isActive(firstMark))
                               Board.removeItemAt((Unit)item.slots[16], 0);

                           if (Engine.isActive(secondMark))
                               Board.removeItemAt((Unit)item.slots[16], 0);

                           byte firstCode = 0;

                           // The first mark gets -38 only when all of these hold: badge is
                           // flagged, hasSpecialLink holds, the MG_BUYURI_ property for this entry
                           // exists, and badge.intSlots[0] is not 2.
                           if (Engine.isFlagged2(badge) && hasSpecialLink(badge))
                           {
                               ByteText text = (ByteText)entry.slots[1];
                               boolean found = isPresent(Helper.readAppProperty(lookupKey(text.data, stringToContext("MG_BUYURI_"))));

                               if (badge.intSlots[0] == 2)
                                   found = false;

                               if (found)
                               {
                                   Board.getSharedBuffer();
                                   firstCode = -38;
                               }
                           }

                           firstMark.shortSlots[5] = firstCode;
                           boolean firstAttached = false;

                           if (firstCode != 0)
                           {
                               Unit list = (Unit)item.slots[16];
                               firstAttached = true;
                               attachMark(list, firstMark, 0);
                           }

                           byte secondCode = 0;

                           // The second mark gets -39 when the MG_CATURI_ property exists and
                           // badge.intSlots[1] is not 2. Otherwise it gets -34, or 0 when
                           // badge.intSlots[4] is 2.
                           if (Engine.isFlagged2(badge))
                           {
                               boolean matched = false;

                               if (hasSpecialLink(badge))
                               {
                                   ByteText text = (ByteText)entry.slots[1];
                                   boolean found = isPresent(Helper.readAppProperty(lookupKey(text.data, stringToContext("MG_CATURI_"))));

                                   if (badge.intSlots[1] == 2)
                                       found = false;

                                   if (found)
                                   {
                                       Board.getSharedBuffer();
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

                           // The second mark goes after the first when the first was attached,
                           // else at the front.
                           if (secondCode != 0)
                               attachMark((Unit)item.slots[16], secondMark, firstAttached ? 1 : 0);

                           // slots[8] is enabled only when at least one mark is in the list. The
                           // first child is selected either way.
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
                       Dispatcher.loadFlags(item);

                   processed = Dispatcher.dispatch(unit, code, arg, item);
                   break;

               case 43:
                   animRunning = false;

                   // While slots[10] is inactive, the event goes first to slots[16]. Code -111 is
                   // then consumed here and never reaches the unit's own dispatch.
                   if (((Unit)item.slots[10]).active == 0)
                   {
                       Board.handleEvent(unit, code, arg, (Unit)item.slots[16]);

                       if (code == -111)
                       {
                           // Runs only when the event came from slots[17]. Its intSlots[2] sizes
                           // the locals and is copied as a byte into the root progress unit's
                           // active field.
                           if (unit == (Unit)item.slots[17])
                           {
                               Helper.allocateLocals(((Unit)item.slots[17]).intSlots[2], item);
                               Dispatcher.updateLayout((Unit)item.slots[16]);
                               Helper.compileStatement(item);
                               ((Unit)((Unit)getRootUnit().slots[9]).slots[11]).active = (byte)((Unit)item.slots[17]).intSlots[2];
                           }

                           Dispatcher.adjustScroll((Unit)item.slots[15]);
                           animRunning = true;
                       }
                   }

                   if (animRunning)
                       processed = true;
                   else
                       processed = Dispatcher.dispatch(unit, code, arg, item);

                   break;

               // On -111 the items are refreshed, compiled and moved before the root progress
               // cursor is set. Unlike type 43, dispatch still runs for every code.
               case 164:
                   if (code == -111)
                   {
                       refreshItems(item);
                       Helper.compileStatement(item);
                       applyMove(item);
                       ((Unit)((Unit)getRootUnit().slots[9]).slots[11]).cursor = (byte)((Unit)item.slots[14]).intSlots[2];
                   }

                   processed = Dispatcher.dispatch(unit, code, arg, item);
                   break;

               case 14:
               case 151:
               case 208:
               case 213:
                   boolean running = false;

                   // These types always consume -111 after scrolling slots[14].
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

           // A consumed event ends the walk; only an unconsumed one moves to the next target.
           if (processed);
           else if (Board.handleEvent(unit, code, arg, item));
           else
           {
               // pass the event on to the next unit up the chain
               node = Board.getTarget(item);

               if (node != null)
                   continue;

               return;
           }

           return;
       }
    }

    /**
     * A nonzero active counts as flagged for every type.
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

    public static void rerouteEdges(int value, Unit unit)
    {
        switch (unit.stateFlag)
        {
            case 45:
                Board.paintCells(value, unit);
                return;

            case 179:
                Board.paintCells(value, unit);

                // Releases the per-cell units so the array can be refilled; there are grid
                // intSlots[3] × intSlots[0] of them. intSlots[5] is reset only when the array
                // exists and that product is positive.
                if ((Unit[])unit.slots[19] != null)
                {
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

                // A route is drawn only when the current level differs from value. Otherwise only
                // the clearing above and renderLine run.
                if (getLevel(Dispatcher.getLimit((Unit)((Unit)getRootUnit().slots[9]).slots[11])) != value)
                {
                    Unit grid = (Unit)unit.slots[5];
                    int level = getLevel(Dispatcher.getLimit((Unit)((Unit)getRootUnit().slots[9]).slots[11]));
                    boolean sameLevel = false;

                    Unit paths = new Unit((int[][])grid.slots[5]);

                    if (paths.intSlots[0] == level)
                        sameLevel = true;

                    // The path table is recomputed only when its stored level differs from the
                    // current one.
                    if (!sameLevel)
                    {
                        paths.intSlots[0] = level;
                        computeShortestPaths(paths);
                    }

                    // 1000 marks an entry traceChain left unfilled; the counting loop below stops
                    // at the first such entry.
                    int[] route = new int[paths.intSlots[1]];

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
                    Unit progress = (Unit)((Unit)getRootUnit().slots[9]).slots[11];

                    // route[length - 1] is the route's far end, so this read needs traceChain to
                    // have written at least one step.
                    unit.intSlots[6] = route[length - 1];

                    // walk the route backwards, drawing a connector for each leg
                    do {
                        int prev;

                        if (--step == 0)
                            prev = value;
                        else
                            prev = route[step - 1];

                        int cur = route[step];

                        // intSlots[6] starts at the route's end. It steps back to prev only while
                        // the cell it holds is undefined or already flagged in progress. It stays
                        // on cur when prev is a defined, unflagged cell other than intSlots[2].
                        if (unit.intSlots[6] == cur && (!Board.isDefined(cur, unit) || Helper.isFlagEnabled(cur, progress)))
                        {
                            if (Board.isDefined(prev, unit) && prev != unit.intSlots[2] && !Helper.isFlagEnabled(prev, progress))
                                unit.intSlots[6] = cur;
                            else
                                unit.intSlots[6] = prev;
                        }

                        byte lastCol = col;
                        byte lastRow = row;
                        col = lookupAltTable(cur, prev, (Unit)unit.slots[5]);
                        row = lookupTable(cur, prev, (Unit)unit.slots[5]);

                        // col/row is where this leg leaves cur, and backCol/backRow is where the
                        // previous leg entered the same cell. A -1 on either side, as on the first
                        // pass, means no joint is drawn.
                        if ((col != backCol || row != backRow) && col != -1 && row != -1 && backCol != -1 && backRow != -1)
                        {
                            // Both coordinates differ, so the joint is an L of two connectors.
                            // When the earlier leg stayed in one column (lastCol == backCol, rows
                            // differ) the corner goes at (backCol, row); otherwise it goes at
                            // (col, backRow).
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

                        backCol = lookupAltTable(prev, cur, (Unit)unit.slots[5]);
                        backRow = lookupTable(prev, cur, (Unit)unit.slots[5]);

                        Helper.drawConnector(col, row, backCol, backRow, unit);

                        if (step == 0)
                        {
                            int direction = 1;
                            int offsetx = 0;
                            int offsety = 0;

                            // Picks the slots[23] arrow by where backCol/backRow lies relative to
                            // col/row: 1 for a smaller row, 3 for a larger row, 0 for a smaller
                            // column, 2 for a larger column. The offset is one cell toward that
                            // side. If neither column nor row matches, index 1 is kept with no
                            // offset.
                            if (backCol == col)
                            {
                                if (backRow < row)
                                {
                                    direction = 1;
                                    offsety = -Board.cellSize(unit);
                                }
                                else
                                {
                                    direction = 3;
                                    offsety = Board.cellSize(unit);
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

                            // Centres the arrow in the backCol cell, shifted by half the offset,
                            // minus the width's parity. With slot width 16, arrow count 7, backCol
                            // 2, unit.count 4 and offsetx -16: 32 + 4 + (-7/2 = -3) - 1 = 32,
                            // since Java division truncates toward zero.
                            int x = backCol * Helper.getSlotWidth(unit) + unit.count + (Helper.getSlotWidth(unit) - ((Unit[])unit.slots[23])[direction].count + offsetx) / 2 -
                                    ((Unit[])unit.slots[23])[direction].count % 2;

                            int y = backRow * Board.cellSize(unit) + unit.priority + (Board.cellSize(unit) - ((Unit[])unit.slots[23])[direction].result + offsety) / 2 -
                                    ((Unit[])unit.slots[23])[direction].result % 2;

                            setPosition((short)x, (short)y, ((Unit[])unit.slots[23])[direction]);
                        }
                    } while (step > 0);

                    // Once the board is complete, the marker in slots[22] stays detached.
                    // Otherwise it is centred in slots[30][intSlots[2]]; for example, a cell count
                    // of 20 and a marker count of 8 give x = 6.
                    if (Board.isComplete(unit))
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

            // Types other than 45 and 179 leave the switch and reach the paintCells call below.
            // Those two paint inside their own case and return.
            default:
                if (unit.intSlots[2] != value)
                    ((Unit)((Unit)getRootUnit().slots[9]).slots[11]).result = (byte)value;
        }

        Board.paintCells(value, unit);
    }

    /**
     * True only for intSlots[4] values 2 and 3.
     */
    private static boolean hasSpecialLink(Unit unit)
    {
        if (unit.intSlots[4] == 2)
            return true;

        if (unit.intSlots[4] == 3)
            return true;

        return false;
    }

    /**
     * slots[0] is paused before reparentNode is given null for it.
     */
    public static void clearLinks(Unit unit)
    {
        playPause((Unit)unit.slots[0]);
        Helper.reparentNode(null, (Unit)unit.slots[0]);
    }
}
