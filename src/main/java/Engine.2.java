public final class Engine {
    public static int[] fieldBuffer;
    public static int[] scratch;
    public static int[] buffer2;

    public static Unit boardNode;
    public static short[] shortBuffer;

    public static Object lock;
    public static short lastWidth;
    public static clue clueCache;
    public static clue secondaryClue;
    public static GameCanvas2 state;

    public static boolean enabled = true;
    public static boolean dirty;

    /**
     * Runs the setup for unit chosen by its stateFlag. Kinds not listed take the default list
     * layout.
     */
    public static void execute(Unit unit) {
        switch (unit.stateFlag) {
        case 3:
        case 171: {
            Board.finishCall(unit);
            Dispatcher.updateLayout((Unit) unit.slots[13]);
            Unit model = (Unit) unit.slots[6];
            Unit selection = (Unit) Board.readSlot(5, model);
            loadFromContext((ByteText) Board.readSlot(unit.intSlots[10], model), selection);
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

            // Slots 5, 6 and 7 of the list hold the down/next arrow, the up/previous arrow and the
            // viewport. The other layout cases keep the same order.
            container.slots[5] = downArrow;
            container.slots[6] = upArrow;
            container.slots[7] = viewport;

            Unit child = ((Unit[]) container.slots[4])[0];
            Dispatcher.insertChild(viewport, child);

            // The child is sized to the full box before its payload is loaded and its row height
            // measured.
            setSize((short) containerWidth, (short) containerHeight, child);
            loadFromContext(payload, child);

            short itemHeight = Helper.getRowHeight(child);
            // Integer division drops a partial row. For example, height 100 and itemHeight 15 give
            // 6 rows, and the box shrinks to 90. An itemHeight of 0 throws.
            int visibleRows = containerHeight / itemHeight;
            // too many rows for the box: shrink to whole rows and show the scroll bar
            if (child.shortSlots[2] > visibleRows) {
                containerHeight = itemHeight * visibleRows;
                // containerWidth is narrowed in place by the bar width, so the child and viewport
                // sizes below use the narrowed width.
                setPosition((short) (containerWidth -= barWidth), (short) 0, scrollBar);
                setSize(barWidth, (short) containerHeight, scrollBar);
                setPosition((short) 0, (short) 0, upArrow);
                setPosition((short) 0, (short) (containerHeight - arrowHeight), downArrow);
                setSize((short) containerWidth, (short) containerHeight, child);
            }

            setSize((short) containerWidth, (short) containerHeight, viewport);
            Dispatcher.updateLayout(container);
            Dispatcher.relinkPair(unit.intSlots[8], unit.intSlots[9], unit.intSlots[5], unit.intSlots[6], unit);
            break;
        }
        case 20: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            Unit generation = (Unit) getGameRoot().slots[9];
            Unit defer = (Unit) generation.slots[10];
            // Entry -33 is removed only while the deferred flag is clear.
            if (!isFlagged2(defer)) {
                int index = Dispatcher.findIndex((Unit) unit.slots[13], -33);
                if (index >= 0) {
                    Board.removeItemAt((Unit) unit.slots[13], index);
                }
            }

            Helper.layoutRows((Unit) unit.slots[13], unit.intSlots[5]);

            // Cell size 21 forces the selection to 1 and refreshes the highlight.
            if (Helper.getCellSize(getGameRoot()) == 21) {
                unit.intSlots[5] = 1;
                Helper.setFlagAndRefresh(unit.intSlots[5], false, (Unit) unit.slots[13]);
                Unit list = (Unit) unit.slots[13];
                updateHighlight(list);
                Dispatcher.refreshEntries(list);
            }
            break;
        }
        case 31: {
            Board.resetAndMark(unit);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[14]);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[14]);
            // result is read as a signed byte, so -1 (or a stored 255) means unset and falls back
            // to the level derived from the limit.
            int level;
            if ((level = (byte) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).result) == -1) {
                level = getLevel(Dispatcher.getLimit((Unit) ((Unit) getGameRoot().slots[9]).slots[11]));
            }
            updateGain(level, (Unit) unit.slots[14]);
            Board.layoutLabels((Unit) unit.slots[14]);
            Board.initSegments((Unit) unit.slots[9], 0, (Unit) unit.slots[11]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[12]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);
            Helper.compileStatement(unit);
            Helper.clearState(unit);
            break;
        }
        case 33: {
            Board.resetAndMark(unit);
            break;
        }
        case 43: {
            Board.resetAndMark(unit);
            Board.initSegments((Unit) unit.slots[9], 1, (Unit) unit.slots[11]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[12]);
            // Each present type adds one to intSlots[6], starting from whatever value it already
            // holds.
            for (int i = 0; i < 6; i++) {
                boolean present;
                if (Helper.hasSlotOfType(i, (Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[10]) == null) {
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
            // A signed-byte -1 means no stored choice, and then the last child (count - 1) is
            // selected.
            if ((selected = (byte) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).active) == -1) {
                selected = ((Unit) unit.slots[17]).intSlots[1] - 1;
            }
            Helper.setFlagAndRefresh(selected, false, (Unit) unit.slots[17]);
            Helper.compileStatement(unit);
            Unit overlay = (Unit) unit.slots[15];
            overlay.slots[1] = (Unit) unit.slots[16];
            Board.refreshOverlay(overlay);
            Helper.applyColumn(((Unit) unit.slots[17]).intSlots[2], unit);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);
            break;
        }

        case 61:
        case 223: {
            Dispatcher.attachBuffers(unit);
            break;
        }

        case 72: {
            Dispatcher.attachBuffers(unit);
            // The value is lowered by one with a floor of 0 before buildOpcode reads it, then
            // raised again. So 0 ends as 1 and 3 stays 3.
            unit.intSlots[5] = unit.intSlots[5] - 1;
            if (unit.intSlots[5] == -1) {
                unit.intSlots[5] = 0;
            }

            Unit keys = (Unit) unit.slots[11];
            initNode((Unit) unit.slots[9], keys);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Unit target = (Unit) unit.slots[10];
            Board.applyChange(Helper.buildOpcode(unit), 6, target);
            unit.intSlots[5] = unit.intSlots[5] + 1;
            break;
        }

        // Builds the unit's node tree into fixed slots (1–17). The other cases read these slots
        // back by the same indices.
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

            linkNodes((Unit) unit.slots[14], (Unit) unit.slots[13], (Unit) unit.slots[6]);

            Unit orCard = new Unit(0x93);
            unit.slots[4] = orCard;

            Unit row = new Unit(0x70);
            unit.slots[11] = row;

            Unit toggle = new Unit(0x05);
            unit.slots[12] = toggle;
            Unit orLabel = new Unit((Unit) unit.slots[12], (Unit) unit.slots[11], 0xe1);
            unit.slots[16] = orLabel;

            Unit now = new Unit(0xb8);
            new Unit(computeJulianDay(new Unit(0xb8)) - computeJulianDay(now), ((int[]) now.slots[0])[3],
                    ((int[]) now.slots[0])[4], ((int[]) now.slots[0])[5]);

            Unit numLock = new Unit(0, 0x37);
            unit.slots[17] = numLock;

            // The table has 19 places. Each entry below is stored at the index given by its
            // operandSize, which must be 0–18. An entry with a repeated index replaces the earlier
            // one.
            unit.slots[3] = new Unit[19];

            Unit editor = new Unit(0x4f);
            unit.slots[2] = editor;

            int[] tileRow0 = new int[4];
            tileRow0[0] = 0x1a;
            tileRow0[1] = 0x19;
            tileRow0[2] = 0x18;
            tileRow0[3] = 0x17;
            Unit tiles = (Unit) unit.slots[2];
            // slots[1] gets a fresh four-element array, and intSlots[2] records its length.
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
            Helper.copyQuad(0x09, tileRow1, 0x01, entry1);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry1)] = entry1;

            int[] tileRow2 = new int[4];
            tileRow2[0] = 0x19;
            tileRow2[1] = 0x18;
            tileRow2[2] = 0x19;
            tileRow2[3] = 0x16;

            Unit entry2 = new Unit(0x2e);
            Helper.copyQuad(0x0a, tileRow2, 0x01, entry2);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry2)] = entry2;

            int[] tileRow3 = new int[4];
            tileRow3[0] = 0x19;
            tileRow3[1] = 0x18;
            tileRow3[2] = 0x19;
            tileRow3[3] = 0x17;

            Unit entry3 = new Unit(0x2e);
            Helper.copyQuad(0x0b, tileRow3, 0x01, entry3);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry3)] = entry3;

            int[] tileRow4 = new int[4];
            tileRow4[0] = 0x19;
            tileRow4[1] = 0x18;
            tileRow4[2] = 0x19;
            tileRow4[3] = 0x18;

            Unit entry4 = new Unit(0x2e);
            Helper.copyQuad(0x0c, tileRow4, 0x01, entry4);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry4)] = entry4;

            int[] tileRow5 = new int[4];
            tileRow5[0] = 0x19;
            tileRow5[1] = 0x18;
            tileRow5[2] = 0x1a;
            tileRow5[3] = 0x13;

            Unit entry5 = new Unit(0x2e);
            Helper.copyQuad(0x0d, tileRow5, 0x00, entry5);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry5)] = entry5;

            int[] tileRow6 = new int[4];
            tileRow6[0] = 0x12;
            tileRow6[1] = 0x12;
            tileRow6[2] = 0x14;
            tileRow6[3] = 0x15;

            Unit entry6 = new Unit(0x3b);
            Helper.copyQuad(0x0e, tileRow6, 0x00, entry6);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry6)] = entry6;

            int[] tileRow7 = new int[4];
            tileRow7[0] = 0x15;
            tileRow7[1] = 0x16;
            tileRow7[2] = 0x15;
            tileRow7[3] = 0x16;

            Unit entry7 = new Unit(0xc3);
            Helper.copyQuad(0x0f, tileRow7, 0x00, entry7);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry7)] = entry7;

            int[] tileRow8 = new int[4];
            tileRow8[0] = 0x14;
            tileRow8[1] = 0x15;
            tileRow8[2] = 0x14;
            tileRow8[3] = 0x15;

            Unit entry8 = new Unit(0x51);
            Helper.copyQuad(0x10, tileRow8, 0x00, entry8);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry8)] = entry8;

            int[] tileRow9 = new int[4];
            tileRow9[0] = 0x15;
            tileRow9[1] = 0x15;
            tileRow9[2] = 0x16;
            tileRow9[3] = 0x17;

            Unit entry9 = new Unit(0xcf);
            Helper.copyQuad(0x11, tileRow9, 0x00, entry9);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry9)] = entry9;

            int[] tileRow10 = new int[4];
            tileRow10[0] = 0x16;
            tileRow10[1] = 0x16;
            tileRow10[2] = 0x11;
            tileRow10[3] = 0x11;

            Unit entry10 = new Unit(0x26);
            Helper.copyQuad(0x12, tileRow10, 0x02, entry10);
            ((Unit[]) unit.slots[3])[Board.operandSize(entry10)] = entry10;

            Unit status = new Unit(0xb2);
            unit.slots[10] = status;
            break;
        }

        case 88: {
            Dispatcher.attachBuffers(unit);
            // The unit is queued only while intSlots[5] is positive.
            if (unit.intSlots[5] > 0) {
                Board.addPending(unit);
            }
            break;
        }

        case 92: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);
            clearLinks((Unit) ((Unit) getGameRoot().slots[9]).slots[9]);

            Unit options = (Unit) unit.slots[4];
            // Entry -43 is removed only when options exist and their operand size is 0x13.
            if (options != null && Board.operandSize(options) == 0x13) {
                int index = Dispatcher.findIndex((Unit) unit.slots[13], -43);
                if (index >= 0) {
                    Board.removeItemAt((Unit) unit.slots[13], index);
                }
            }

            Helper.updateVolumeLabel(unit);
            Board.resetPanel(unit);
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

        case 99: {
            Dispatcher.attachBuffers(unit);
            if (unit.intSlots[5] > 0) {
                Board.addPending(unit);
            }
            break;
        }

        case 104: {
            Dispatcher.attachBuffers(unit);

            Unit togglePayload = (Unit) unit.slots[12];
            initNode((Unit) unit.slots[9], togglePayload);
            Dispatcher.setLabelText(Helper.loadEntry(99), (Unit) unit.slots[12]);

            Unit dialogHost = (Unit) unit.slots[15];
            initNode((Unit) unit.slots[9], dialogHost);
            Helper.setVisibleRecursive(true, (Unit) unit.slots[15]);

            Unit host = (Unit) unit.slots[15];
            updateGain(getLevel(Dispatcher.getLimit((Unit) ((Unit) getGameRoot().slots[9]).slots[11])), host);

            Dispatcher.setFlagSlot4(false, (Unit) unit.slots[15]);
            Board.layoutLabels((Unit) unit.slots[15]);

            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[14]);
            Board.initSegments((Unit) unit.slots[9], 4, (Unit) unit.slots[11]);

            // 46 is used when there is no slot 11 entry. Otherwise the key comes from that entry,
            // and state is cleared only then.
            int messageKey = 46;
            if ((Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[11] != null) {
                messageKey = Board.mapSize((Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[11]);
                Helper.clearState(unit);
            }

            Dispatcher.showMessage(messageKey, unit);
            break;
        }

        case 116: {
            Board.finishCall(unit);
            break;
        }

        case 118: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            Unit selection = (Unit) Board.readSlot(5, (Unit) unit.slots[6]);
            unit.slots[16] = selection;

            Unit model = (Unit) unit.slots[6];
            // Unboxes the row count, so a missing value throws.
            int rowCount = (Integer) Board.readSlot(11, model);
            unit.slots[15] = new Unit[rowCount];
            unit.intSlots[6] = rowCount;

            // One empty text is shared by every row for both unused text positions.
            ByteText empty = new ByteText((byte) 0);
            for (int i = 0; i < rowCount; i++) {
                // Each field has four consecutive slots (titles 12–15, subtitles 16–19, details
                // 20–23, icons 24–27, values 28–31). Up to four rows therefore read without the
                // fields overlapping.
                ByteText title = (ByteText) Board.readSlot(i + 12, model);
                ByteText subtitle = (ByteText) Board.readSlot(i + 16, model);
                ByteText detail = (ByteText) Board.readSlot(i + 20, model);
                Unit icon = (Unit) ((Unit) Board.readSlot(i + 24, model)).slots[2];
                short[] values = (short[]) Board.readSlot(i + 28, model);
                ((Unit[]) unit.slots[15])[i] = new Unit(title, empty, detail, empty, values, subtitle, icon);
            }

            // keep only the rows whose names the game data lists, in its order
            Unit category = (Unit) ((Unit) getGameRoot().slots[9]).slots[10];
            ByteText[] names = (ByteText[]) category.slots[2];
            int nameCount = category.intSlots[2];
            // Kept rows follow the order of the names in the game data. Rows whose names are not
            // listed are dropped.
            Unit[] keep = new Unit[unit.intSlots[6]];
            int keepCount = 0;
            for (int j = 0; j < nameCount; j++) {
                Unit hit = Helper.findMatch((Unit[]) unit.slots[15], unit.intSlots[6], names[j]);
                if (hit != null) {
                    keep[keepCount++] = hit;
                }
            }
            for (int j = 0; j < unit.intSlots[6]; j++) {
                if (Helper.findMatch(keep, unit.intSlots[6], (ByteText) ((Unit[]) unit.slots[15])[j].slots[1]) == null) {
                    ((Unit[]) unit.slots[15])[j] = null;
                }
            }
            unit.slots[15] = null;
            unit.slots[15] = keep;
            unit.intSlots[6] = keepCount;

            Unit container = (Unit) unit.slots[13];
            int desired = unit.intSlots[6];
            int existing;
            // passes is the larger of the current and wanted child counts. Rows below desired get
            // new content, and any rows beyond it are removed.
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
                    // Removes from the end so earlier indices stay valid. For example, existing 5
                    // and desired 3 remove index 4, then index 3.
                    Board.removeItemAt(container, existing - removed - 1);
                    removed++;
                }
            }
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
            // Centres the arrows on the row. For example, rowY 10, cellHeight 40 and an arrow 16
            // high give y 22.
            int arrowY = rowY + (cellHeight - leftArrow.result) / 2;

            int left;
            // The viewport is one cell wide and centred. For example, width 240 and cellWidth 160
            // put it at x 40. The arrows sit just outside it on either side.
            setPosition((short) (left = (width - cellWidth) / 2), (short) 0, viewport);
            setSize(cellWidth, cellHeight, viewport);
            container.slots[5] = rightArrow;
            container.slots[6] = leftArrow;
            container.slots[7] = viewport;

            // The scroll bar spans the whole list, so the arrow positions are in list coordinates.
            setSize(width, height, scrollBar);
            setPosition((short) 0, (short) 0, scrollBar);

            setPosition((short) (left - arrowWidth), (short) arrowY, leftArrow);
            setPosition((short) (left + cellWidth), (short) arrowY, rightArrow);

            int count = container.intSlots[1];
            int x = 0;
            // Rows are placed left to right inside the viewport at x = i × cellWidth.
            for (int i = 0; i < count; i++) {
                Unit row = Helper.getChild(i, container);
                Dispatcher.insertChild(viewport, row);
                setPosition((short) x, rowY, row);
                x += cellWidth;

                // center text rows vertically
                Unit content;
                if ((content = Board.getNodeAt(0, row)) instanceof Unit && Board.isConnected(content.stateFlag, (short) 89)) {
                    Unit text = Board.getNodeAt(0, row);
                    short textY = (short) ((cellHeight - text.result) / 2);
                    // Keeps the text's x and changes only its y.
                    setPosition(text.cursor, textY, text);
                }
            }

            Dispatcher.updateLayout(container);
            Helper.setFlagAndRefresh(prevSel, false, container);
            break;
        }

        case 120: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);
            Helper.layoutRows((Unit) unit.slots[13], unit.intSlots[5]);
            break;
        }

        case 124: {
            Dispatcher.attachBuffers(unit);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[17]);
            Board.setMode(1, (Unit) unit.slots[17]);
            boolean cellSize33 = Helper.getCellSize(getGameRoot()) == 33;
            boolean cellSize19 = Helper.getCellSize(getGameRoot()) == 19;
            boolean cellSize35 = Helper.getCellSize(getGameRoot()) == 35;

            // shortSlots[1] is set to 1 at the end of this case. Later runs therefore reapply the
            // gain from shortSlots[2] instead of checking the cell size.
            if (unit.shortSlots[1] != 0) {
                updateGain(unit.shortSlots[2], (Unit) unit.slots[17]);
            } else if (cellSize33 || cellSize19 || cellSize35) {
                updateGain(((Unit) unit.slots[17]).cursor, (Unit) unit.slots[17]);
            }

            initNode((Unit) unit.slots[9], (Unit) unit.slots[14]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[15]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[18]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[16]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[12]);
            Board.initSegments((Unit) unit.slots[9], 4, (Unit) unit.slots[11]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);

            setNodeType(getIndexValue((Unit) ((Unit) getGameRoot().slots[9]).slots[11]), unit);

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
                Board.addPending(unit);
            }
            Helper.applySelection(0, (Unit) ((Unit) getGameRoot().slots[9]).slots[9]);
            break;
        }

        case 141: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            // The row with the fewest cells, and fewer than 4, becomes the selection. Ties keep
            // the earlier row. If no empty row has fewer than 4, intSlots[5] keeps its previous
            // value.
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
                    // The label number is r - 1, so row 3 is labelled 2.
                    appendBytes(new ByteText(r - 2 + 1, (byte) 0).bytes, label);

                    loadFromContext(label, labelNode);
                    Unit marked = rowNode;
                    // The mark is set before emitCheck reads the row.
                    rowNode.shortSlots[5] = 55;
                    Board.emitCheck(rowNode);
                }
            }

            Helper.setFlagAndRefresh(unit.intSlots[5], false, (Unit) unit.slots[13]);
            Unit list = (Unit) unit.slots[13];
            updateHighlight(list);
            Dispatcher.refreshEntries(list);
            traverseTree((Unit) unit.slots[13]);

            initNode((Unit) unit.slots[9], (Unit) unit.slots[15]);
            break;
        }

        case 156: {
            Unit sprite = Dispatcher.getSprite(2621520);
            unit.slots[4] = sprite;
            Unit spriteData = (Unit) ((Unit) unit.slots[4]).slots[0];
            int tripleIndex;
            // shortSlots[1] chooses between triple 7 and triple 6 of the sprite data.
            if (unit.shortSlots[1] != 0) {
                tripleIndex = 7;
            } else {
                tripleIndex = 6;
            }
            Dispatcher.writeTriple((short[]) Board.readSlot(tripleIndex, spriteData), (Unit) unit.slots[5]);

            short height;
            // Height is 12 per entry, so 5 entries give 60. Width is fixed at 120.
            setSize((short) 120, height = (short) (12 * unit.intSlots[0]), (Unit) unit.slots[5]);
            setSize((short) 120, height, unit);
            Dispatcher.insertChild(unit, (Unit) unit.slots[5]);
            break;
        }

        case 164: {
            Board.resetAndMark(unit);

            int firstPresent = -1;
            unit.intSlots[9] = 0;
            // Six slot types map to child ids 0x38 onwards. The count goes to intSlots[9] and the
            // first present child index to intSlots[6]. If none is present, the index stays -1.
            for (int i = 0; i < 6; i++) {
                boolean present;
                if (Helper.hasSlotOfType(i, (Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[10]) == null) {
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
            // Nine kinds map to ids 0x3e onwards. The count goes to intSlots[10] and the first
            // index to intSlots[7].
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
            // Eight levels (0–7) map to ids 0x47 onwards. The count goes to intSlots[8] and the
            // first index to intSlots[5].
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
            initNode((Unit) unit.slots[9], (Unit) unit.slots[12]);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Dispatcher.getItem(unit.intSlots[6], unit);
            Dispatcher.getItem(unit.intSlots[7], unit);
            Dispatcher.getItem(unit.intSlots[5], unit);

            // stack the visible entries, with a gap before the first entry of the second and third groups
            int rowCount = ((Unit) unit.slots[14]).intSlots[1];
            int y = 0;
            for (int i = 0; i < rowCount; i++) {
                Unit entry = Helper.getChild(i, (Unit) unit.slots[14]);
                setPosition((short) 0, (short) y, entry);
                // Inactive entries are positioned but add no height, so the visible ones close up.
                if (entry.shortSlots[1] != 0) {
                    if (i == unit.intSlots[7] || i == unit.intSlots[5]) {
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
            // Each group frame is 15 per active entry plus 2, so 4 entries give 62. The next
            // header sits 14 below the frame's bottom.
            setSize(node1.count, (short) (unit.intSlots[9] * 15 + 2), node1);
            setPosition(node2.cursor, (short) (14 + node1.mask + node1.result), node2);
            setSize(node3.count, (short) (unit.intSlots[10] * 15 + 2), node3);
            setPosition(node3.cursor, (short) (node2.mask + node2.result), node3);
            Unit firstKindRow = Helper.getChild(unit.intSlots[7], (Unit) unit.slots[14]);
            // The first row of the second and third groups moves down 15, matching the gap added
            // in the stacking loop.
            setPosition(firstKindRow.cursor, (short) (firstKindRow.mask + 15), firstKindRow);
            setPosition(node4.cursor, (short) (14 + node3.mask + node3.result), node4);
            setSize(node5.count, (short) (unit.intSlots[8] * 15 + 2), node5);
            setPosition(node5.cursor, (short) (node4.mask + node4.result), node5);
            Unit firstLevelRow = Helper.getChild(unit.intSlots[5], (Unit) unit.slots[14]);
            setPosition(firstLevelRow.cursor, (short) (firstLevelRow.mask + 15), firstLevelRow);

            int selected;
            // A stored -1 falls back to the first present slot-type entry found above.
            if ((selected = (byte) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).cursor) == -1) {
                selected = unit.intSlots[6];
            }
            Helper.setFlagAndRefresh(selected, false, (Unit) unit.slots[14]);
            refreshLinks(unit);
            Helper.compileStatement(unit);
            Helper.clearState(unit);
            break;
        }

        case 175: {
            Dispatcher.attachBuffers(unit);

            unit.intSlots[6] = 0;
            unit.intSlots[5] = 0;
            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Unit outputTable = (Unit) unit.slots[10];
            Dispatcher.setLabelText(Helper.loadEntry(2), outputTable);
            Board.addPending(unit);

            Dispatcher.resetState((Unit) unit.slots[14]);
            unit.intSlots[7] = 0;

            Unit stats = (Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[8];
            Unit levelLabel = ((Unit[]) unit.slots[13])[1];
            loadFromContext(Helper.readAppProperty(offsetBy(getLevel(stats), false)), levelLabel);

            Unit slotLabel = ((Unit[]) unit.slots[13])[0];
            int slotKey;
            // Same mapping as elsewhere: 7 gives 28, otherwise the value plus 22 (0 gives 22, 6
            // gives 28).
            if ((slotKey = resolveSlot(stats)) == 7) {
                slotKey = 28;
            } else {
                slotKey += 22;
            }
            loadFromContext(Board.readChoice(slotKey), slotLabel);

            Unit valueLabel = ((Unit[]) unit.slots[13])[2];
            // The value label key is 184 plus the stats value.
            loadFromContext(Helper.loadEntry(184 + Helper.getValue(stats)), valueLabel);

            Unit profile = (Unit) ((Unit) getGameRoot().slots[9]).slots[11];
            Dispatcher.layoutChildren(((Unit[]) unit.slots[15])[0], isMatching(profile), unit);
            Dispatcher.layoutChildren(((Unit[]) unit.slots[15])[1], Helper.getCount(profile), unit);
            Dispatcher.layoutChildren(((Unit[]) unit.slots[15])[2], Dispatcher.isReady(profile), unit);

            Unit destPassivePath = ((Unit[]) unit.slots[15])[3];
            boolean passivePath;
            // The passive path is shown only for state 6.
            if (Board.classifyState(profile) == 6) {
                passivePath = true;
            } else {
                passivePath = false;
            }
            Dispatcher.layoutChildren(destPassivePath, passivePath, unit);

            Board.setOrientation((Unit) Board.readSlot(4, (Unit) unit.slots[6]), 7);
            break;
        }

        // Reads the MG_Impl application property and trims and lower-cases it. It then selects the
        // flag bank by matching it against the four keys in container.slots.
        case 178: {
            Unit container = (Unit) unit.slots[0];
            ByteText rawKey = new ByteText(Helper.readAppProperty(stringToContext("MG_Impl")));
            new ByteText(Helper.readAppProperty(stringToContext("MG_Impl")));
            int inputLength = Helper.stringLength(rawKey.bytes);
            // Trimming example: "  ab \n" has length 6. The scans stop at start 2 and endIndex 3,
            // so the text is cut to the 2 bytes "ab".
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
                // endIndex stops at start, so a key with any visible character keeps at least one
                // byte. An all-whitespace key leaves start equal to inputLength and takes the
                // empty branch below.
                endIndex--;
            }

            // The copy is made only when something was actually trimmed from either end.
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
                    // The count is clamped to the bytes that remain after start.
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
                // Bytes are signed, so values of 128 and above are masked with 255 before the
                // range tests. Without the mask, 192 would read as -64 and never match.
                if (((currentCharacter = rawKey.bytes[characterOffset]) >= 65) && (currentCharacter <= 90)) {
                    rawKey.bytes[characterOffset] = (byte) ((currentCharacter - 65) + 97);
                } else if ((currentCharacter & 255) >= 192 && (currentCharacter & 255) <= 214) {
                    // Latin-1 192–214 shifts up by 32, so 192 becomes 224.
                    rawKey.bytes[characterOffset] = (byte) ((currentCharacter & 255) - 192 + 224);
                } else if ((currentCharacter & 255) >= 216 && (currentCharacter & 255) <= 222) {
                    // Latin-1 216–222 also shifts up by 32. Byte 215 falls between the two ranges
                    // and is left as is.
                    rawKey.bytes[characterOffset] = (byte) ((currentCharacter & 255) - 216 + 248);
                }
            }

            int flagMask;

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

            loadFlagBank(flagMask, unit);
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

        case 185: {
            Dispatcher.attachBuffers(unit);
            Unit profile = (Unit) ((Unit) getGameRoot().slots[9]).slots[12];
            Unit target = Helper.resolveTarget(getGameRoot());
            // The sprite is chosen from the profile's kind code and status code.
            Unit sprite = Dispatcher.getSprite(Board.selectedValue(Dispatcher.getKindCode(profile), Helper.getStatusCode(profile)));
            target.slots[0] = sprite;
            Helper.setSize(4, profile);
            break;
        }

        case 189: {
            Board.finishCall(unit);
            traverseTree((Unit) unit.slots[13]);

            Unit containerRow = (Unit) unit.slots[6];
            Unit firstLabel = (Unit) Board.readSlot(5, containerRow);
            Unit secondLabel = (Unit) Board.readSlot(6, containerRow);

            byte card = (byte) unit.intSlots[8];
            // Values are cut to a signed byte, so 200 is stored as -56.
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
            // The viewport is two cells wide. For example, width 240 and cellWidth 100 put it at x
            // 20, 200 wide.
            setSize((short) (cellWidth << 1), cellHeight, viewport);

            list.slots[5] = rightArrow;
            list.slots[6] = leftArrow;
            list.slots[7] = viewport;

            setSize(width, height, scrollBar);
            setPosition((short) 0, (short) 0, scrollBar);
            // Both arrows share the same centred x and differ only by node.
            setPosition((short) ((width - arrowWidth) / 2), (short) arrowY, leftArrow);
            setPosition((short) ((width - arrowWidth) / 2), (short) arrowY, rightArrow);

            int count = list.intSlots[1];
            int x = 0;
            for (int i = 0; i < count; i++) {
                Unit row = Helper.getChild(i, list);
                Dispatcher.insertChild(viewport, row);
                setPosition((short) x, rowY, row);
                if (i == 0) {
                    // The highlight is placed over the first cell and takes that row's width.
                    setPosition((short) x, highlight.mask, highlight);
                    setSize(row.count, highlight.result, highlight);
                }
                x += cellWidth;

                // center text rows vertically
                Unit content;
                if ((content = Board.getNodeAt(0, row)) instanceof Unit && Board.isConnected(content.stateFlag, (short) 89)) {
                    Unit text = Board.getNodeAt(0, row);
                    short textY = (short) ((cellHeight - text.result) / 2);
                    setPosition(text.cursor, textY, text);
                }
            }

            Dispatcher.updateLayout(list);
            Helper.setFlagAndRefresh(key, false, list);

            ByteText caption = (ByteText) Board.readSlot(unit.intSlots[7], containerRow);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[15]);
            Board.appendChild(caption, 2, (Unit) unit.slots[15]);
            break;
        }

        case 196: {
            Dispatcher.attachBuffers(unit);
            initNode((Unit) unit.slots[9], (Unit) unit.slots[10]);

            Unit target = (Unit) unit.slots[10];
            Board.initSegments(Helper.lookupEntry(((Unit) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[10]).intSlots[0]), 6, target);
            break;
        }
        default: {
            Board.finishCall(unit);
            Dispatcher.updateLayout((Unit) unit.slots[13]);
            traverseTree((Unit) unit.slots[15]);

            Unit overlay = (Unit) unit.slots[14];
            overlay.slots[1] = (Unit) unit.slots[13];
            Board.refreshOverlay(overlay);

            short kind;
            // Kind 151 only lays out segments, 208 fills the name and value rows, 213 fills the
            // statistics, and any other kind shows the MIDlet-Version property.
            if ((kind = unit.stateFlag) != 151) {
                if (kind != 208) {
                    if (kind != 213) {
                        Unit versionLabel = (Unit) Board.readSlot(7, (Unit) unit.slots[6]);
                        ByteText separator = new ByteText(stringToContext("."));
                        ByteText joined = new ByteText('\0');
                        appendBytes(separator.bytes, joined);
                        appendBytes(new ByteText('\0').bytes, joined);
                        appendBytes(separator.bytes, joined);
                        appendBytes(new ByteText().bytes, joined);
                        new ByteText(joined);
                        loadFromContext(new ByteText(new ByteText(Helper.readAppProperty(stringToContext("MIDlet-Version"))).bytes),
                                versionLabel);
                        Board.layoutSegments(unit);
                    } else {
                        // stack the rows and fill each text row with its statistic
                        short cursorY = 0;
                        // statIndex counts only the text rows, so label slot 19 + statIndex
                        // follows the text rows, not all rows.
                        int statIndex = 0;
                        for (int row = 0; row < ((Unit) unit.slots[13]).intSlots[1]; row++) {
                            Unit rowNode = ((Unit[]) ((Unit) unit.slots[13]).slots[4])[row];
                            setPosition(rowNode.cursor, cursorY, rowNode);

                            if (rowNode instanceof Unit && Board.isConnected(rowNode.stateFlag, (short) 89)) {
                                ByteText labelText = new ByteText((byte) 0);
                                appendBytes(((ByteText) Board.readSlot(statIndex + 19, (Unit) unit.slots[6])).bytes, labelText);

                                ByteText payload = new ByteText((byte) 0);
                                // different formats for specific rows
                                if (statIndex == 1) {
                                    appendBytes(new ByteText(((int[]) ((Unit) unit.slots[16]).slots[4])[1], (byte) 0).bytes, payload);
                                    appendBytes(stringToContext("/").bytes, payload);
                                    appendBytes(new ByteText((byte) ((Unit) unit.slots[16]).active, (byte) 0).bytes, payload);
                                } else if (statIndex == 2) {
                                    int pct = 0;
                                    // active is read as a signed byte. Only a positive count is
                                    // divided by, so zero or a wrapped value leaves pct at 0.
                                    if ((byte) ((Unit) unit.slots[16]).active > 0) {
                                        // Value and active give a 16.16 fixed-point quotient of 4
                                        // × value / active. For example, value 3 and active 4 give
                                        // 3 << 18 / 4 = 196608, which is 3.0. A value of 8192 or
                                        // more overflows the shift.
                                        pct = (((int[]) ((Unit) unit.slots[16]).slots[4])[1] << 2 << 16)
                                                / (byte) ((Unit) unit.slots[16]).active;
                                    }
                                    appendBytes(new ByteText(pct).bytes, payload);
                                    appendBytes(stringToContext("/").bytes, payload);
                                    appendBytes(new ByteText(4, (byte) 0).bytes, payload);
                                } else if (statIndex == 3) {
                                    Unit clock = (Unit) ((Unit) unit.slots[16]).slots[2];
                                    // intSlots[0] is taken as seconds, and the day part is
                                    // dropped. For example, 90061 s gives 3661 s into the day,
                                    // which is 1 hour and 1 minute, shown as "1:01".
                                    int hours = clock.intSlots[0] % 86400 / 3600;
                                    appendBytes(new ByteText(hours, (byte) 0).bytes, payload);
                                    appendBytes(stringToContext(":").bytes, payload);

                                    int minutes;
                                    if ((minutes = clock.intSlots[0] % 3600 / 60) < 10) {
                                        appendBytes(stringToContext("0").bytes, payload);
                                    }
                                    appendBytes(new ByteText(minutes, (byte) 0).bytes, payload);
                                } else if (statIndex == 4) {
                                    int total = ((int[]) ((Unit) unit.slots[16]).slots[4])[statIndex];
                                    // The total is seconds shown as m:ss. For example, 125 gives
                                    // "2:05". Minutes are not wrapped into hours.
                                    int minutes = total / 60;
                                    appendBytes(new ByteText(minutes, (byte) 0).bytes, payload);
                                    appendBytes(stringToContext(":").bytes, payload);

                                    int seconds;
                                    if ((seconds = total % 60) < 10) {
                                        appendBytes(stringToContext("0").bytes, payload);
                                    }
                                    appendBytes(new ByteText(seconds, (byte) 0).bytes, payload);
                                } else {
                                    appendBytes(new ByteText(((int[]) ((Unit) unit.slots[16]).slots[4])[statIndex], (byte) 0).bytes, payload);
                                }

                                appendBytes(payload.bytes, labelText);
                                loadFromContext(labelText, rowNode);
                                statIndex++;
                            }
                            // Every row, text or not, adds its height to the running y.
                            cursorY += rowNode.result;
                        }
                    }
                } else {
                    Unit nameRow = (Unit) Board.readSlot(6, (Unit) unit.slots[6]);
                    Unit valueRow = (Unit) Board.readSlot(7, (Unit) unit.slots[6]);
                    short rowWidth;
                    // rowWidth is slots[18].count minus slots[17].count plus 5. The value row is
                    // 10 narrower (5 + 2 + 3).
                    setSize(rowWidth = (short) (((Unit) unit.slots[18]).count - ((Unit) unit.slots[17]).count + 5),
                            ((Unit) unit.slots[13]).result, Board.getNodeAt(0, (Unit) unit.slots[13]));
                    setSize(rowWidth, nameRow.result, nameRow);
                    setSize((short) (rowWidth - 5 - 2 - 3), valueRow.result, valueRow);

                    Unit texts;
                    ByteText caption = (ByteText) Board.readSlot(15 + unit.intSlots[5],
                            (Unit) (texts = Dispatcher.getSprite(5046426)).slots[0]);
                    clearPending(texts);
                    loadFromContext(caption, valueRow);

                    Unit slotRow = (Unit) Board.readSlot(8, (Unit) unit.slots[6]);
                    Unit slotLabel = Board.getNodeAt(1, slotRow);
                    int slot;
                    int choiceKey;
                    // Slot 7 maps to choice 28, and other slots map to slot + 22. This means slot
                    // 6 and slot 7 both give 28.
                    if ((slot = unit.intSlots[5]) == 7) {
                        choiceKey = 28;
                    } else {
                        choiceKey = slot + 22;
                    }
                    loadFromContext(Board.readChoice(choiceKey), slotLabel);
                    Helper.resetContexts(Board.getNodeAt(0, slotRow), rowWidth, null);
                    Board.refreshOverlay((Unit) unit.slots[14]);
                    traverseTree((Unit) unit.slots[13]);
                }
            } else {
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
            // rowHeight comes from the last text row found. With no text row it stays 0, and the
            // division below throws.
            int childCount = list.intSlots[1];
            int bottom = 0;
            for (int i = 0; i < childCount; i++) {
                Unit child;
                int childBottom;
                if ((child = ((Unit[]) list.slots[4])[i]) instanceof Unit && Board.isConnected(child.stateFlag, (short) 89)) {
                    Unit textRow = ((Unit[]) list.slots[4])[i];
                    childBottom = textRow.mask + textRow.result;
                    rowHeight = Helper.getRowHeight(textRow);
                } else {
                    Unit other = ((Unit[]) list.slots[4])[i];
                    short top = other.mask;
                    childBottom = other.result + top;
                }
                if (childBottom > bottom) {
                    bottom = childBottom;
                }
            }

            // Example: height 100 and rowHeight 20 give 5 rows. A lowest edge of 130 gives 6 rows,
            // so the viewport shrinks to 100 high and narrows by barWidth for the scroll bar.
            int visibleRows = height / rowHeight;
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
            Board.refreshOverlay((Unit) unit.slots[14]);
            break;
        }
        }
    }
}
