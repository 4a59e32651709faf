import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Engine {

    public static clue clueCache;
    public static Object lock;
    public static GameCanvas2 state;
    public static short lastWidth;
    public static clue secondaryClue;
    public static boolean dirty;
    public static int[] scratch;
    public static Unit currentFrame;
    public static int[] fieldBuffer;
    public static int[] buffer2;

    public static ByteText stringToContext(String str) {
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); ++i) {
            // Each char is cut to its low 8 bits, so characters above 255 lose their high bits.
            bytes[i] = (byte) str.charAt(i);
        }
        ByteText bt = new ByteText((byte) 0);
        Dispatcher.copyBytesInto(bytes, 0, bytes.length, bt);
        return bt;
    }
    public static void applyFlags(Unit state, Unit canvas, boolean valid) {
        // The tile index runs 0 to 3: 1 when not valid, plus 2 when attached. Invalid and attached
        // gives 3.
        int offsetY = valid ? 0 : 1;
        offsetY += (Dispatcher.isAttached(state)) ? 2 : 0;
        Dispatcher.selectTile(offsetY, canvas);
    }
    // Repeats a texture cell over the given area, clipped to the canvas rectangle, optionally mirrored.
    public static void blitTiles(final Unit texture, final short tileW, final short tileH, final short originX, final short originY, final short destX, final short destY, final short length, final short data, final short dataX, final short dataY, final short tileDataW, final short tileDataH, final int clipX, final Unit canvas) {
        final boolean mirror_h = Board.isWordType(clipX);
        final boolean mirror_v = Helper.isStereoMode(clipX);
        final short offsetX = canvas.priority;
        final short offsetY = canvas.phase;
        // Coordinates are truncated to short, so sums beyond 32767 wrap.
        short rectX0 = (short) (dataX + offsetX);
        short rectY0 = (short) (dataY + offsetY);
        short r0 = canvas.cursor;
        short r1 = canvas.mask;
        int r2 = r0 + canvas.count;
        int rectX2 = rectX0 + tileDataW;
        int r3 = r1 + canvas.result;
        int rectY2 = rectY0 + tileDataH;
        // These four comparisons intersect the area with the canvas rectangle (cursor, mask,
        // count, result). An empty intersection returns before anything is drawn.
        if (r0 > rectX0) rectX0 = r0;
        if (r1 > rectY0) rectY0 = r1;
        if (r2 < rectX2) rectX2 = r2;
        if (r3 < rectY2) rectY2 = r3;
        final short clipRegionW = (short) (rectX2 - rectX0);
        final short clipRegionH = (short) (rectY2 - rectY0);
        if (clipRegionW <= 0 || clipRegionH <= 0) {
            return;
        }
        final int srcX0 = rectX0 - offsetX;
        final int srcX1 = srcX0 + clipRegionW;
        final int srcY0 = rectY0 - offsetY;
        final int srcY1 = srcY0 + clipRegionH;
        for (int dirtyY = srcY0; dirtyY < srcY1; ) {
            // After clipping, dirtyY never falls below dataY, so this remainder is never negative,
            // and tileH must be nonzero. Each pass ends at the next tile edge or at the clip edge.
            // With tileH 16, dataY 0 and rows 10 to 40, the passes cover 6, 16 and 8 rows.
            final int unalignedOffsetY = (dirtyY - dataY) % tileH;
            final int finalRegionH = (tileH < unalignedOffsetY + (srcY1 - dirtyY)) ? tileH : (unalignedOffsetY + (srcY1 - dirtyY));
            final int regionH = finalRegionH - unalignedOffsetY;
            final int unclippedTileOffsetYIntoTexture = originY - unalignedOffsetY;
            final int clippedTileOffsetYIntoTexture = unclippedTileOffsetYIntoTexture < 0 ? 0 : unclippedTileOffsetYIntoTexture;
            final int unclippedPixelOffsetYIntoTile = unalignedOffsetY - originY;
            int clippedPixelOffsetYIntoTile = unclippedPixelOffsetYIntoTile < 0 ? 0 : unclippedPixelOffsetYIntoTile;
            final int unalignedFinalRegionH = data < (finalRegionH - originY) ? data : (finalRegionH - originY);
            final int regionHUnclippedBottom = unalignedFinalRegionH - clippedPixelOffsetYIntoTile;
            final int regionHUnclippedTop = regionHUnclippedBottom < 0 ? 0 : regionHUnclippedBottom;
            // When mirrored, the offset into the tile is counted from the far side: data minus the
            // visible height.
            if (mirror_v) {
                clippedPixelOffsetYIntoTile = data - unalignedFinalRegionH;
            }
            for (int dirtyX = srcX0; dirtyX < srcX1; ) {
                final int unalignedOffsetX = (dirtyX - dataX) % tileW;
                final int finalRegionW = (tileW < unalignedOffsetX + (srcX1 - dirtyX)) ? tileW : (unalignedOffsetX + (srcX1 - dirtyX));
                final int regionW = finalRegionW - unalignedOffsetX;
                final int unclippedTileOffsetXIntoTexture = originX - unalignedOffsetX;
                final int clippedTileOffsetXIntoTexture = unclippedTileOffsetXIntoTexture < 0 ? 0 : unclippedTileOffsetXIntoTexture;
                final int unclippedPixelOffsetXIntoTile = unalignedOffsetX - originX;
                int clippedPixelOffsetXIntoTile = unclippedPixelOffsetXIntoTile < 0 ? 0 : unclippedPixelOffsetXIntoTile;
                final int unalignedFinalRegionW = length < (finalRegionW - originX) ? length : (finalRegionW - originX);
                final int regionWUnclippedBottom = unalignedFinalRegionW - clippedPixelOffsetXIntoTile;
                final int regionWUnclippedTop = regionWUnclippedBottom < 0 ? 0 : regionWUnclippedBottom;
                // Same mirroring rule as the vertical case, using length and the visible width.
                if (mirror_h) {
                    clippedPixelOffsetXIntoTile = length - unalignedFinalRegionW;
                }
                // active is raised for each drawRegion2 call and dropped only after the whole area
                // is drawn.
                canvas.active = 1;
                Dispatcher.drawRegion2(texture, (short) (dirtyX + clippedTileOffsetXIntoTexture), (short) (dirtyY + clippedTileOffsetYIntoTexture), (short) (destX + clippedPixelOffsetXIntoTile), (short) (destY + clippedPixelOffsetYIntoTile), (short) regionWUnclippedTop, (short) regionHUnclippedTop, clipX, canvas);
                dirtyX += regionW;
            }
            dirtyY += regionH;
        }
        canvas.active = 0;
    }
    public static void setCurrentIndex(final int n) {
        // setMode is skipped when intSlots[1] already equals n.
        if (currentFrame.intSlots[1] != n) {
            Dispatcher.setMode(n, false, currentFrame);
        }
    }
    public static boolean openOrSaveStore(int n, final Unit unit) {
        if (n != 0) {
            boolean b = false;
            // Nothing is written unless at least one child is active, and the method returns true
            // either way.
            for (int i = 0; i < unit.intSlots[0]; ++i) {
                if (((Unit[]) unit.slots[0])[i].active != 0) {
                    b = true;
                    break;
                }
            }
            if (b) {
                final Unit unit2 = new Unit((ByteText) unit.slots[1], (byte) 1, Helper.computeSize(unit));
                // Save layout is the constant header, then the incremented counter, then one entry
                // per child, and the load branch reads them back in that order. A counter of 4
                // becomes 5 in both the unit and the record.
                Board.writeInt(806014976, unit2);
                int n2 = unit.intSlots[1];
                unit.intSlots[1] = ++n2;
                Board.writeInt(n2, unit2);
                for (int j = 0; j < unit.intSlots[0]; ++j) {
                    Helper.writeInstruction(unit2, ((Unit[]) unit.slots[0])[j]);
                }
                closeStore(unit2);
            }
            return true;
        }
        final ByteText byteText = (ByteText) unit.slots[1];
        RecordStore recordStore = null;
        boolean b2 = true;
        try {
            // Opening with createIfNecessary false only tests whether the store exists. If opening
            // or closing fails, loading is skipped.
            recordStore = RecordStore.openRecordStore(readString(byteText, 0, Helper.stringLength(byteText.bytes)), false);
        }
        catch (Exception ex5) {
            b2 = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            b2 = false;
        }
        if (b2) {
            final Unit loadArrays = new Unit((ByteText) unit.slots[1], (byte) 0, Helper.computeSize(unit));
            // clearSlots runs before the header check, so it runs even when the header does not
            // match or no data is pending.
            Board.clearSlots(unit);
            if (hasPending(loadArrays) && Dispatcher.readInt(loadArrays) == 806014976) {
                unit.intSlots[1] = Dispatcher.readInt(loadArrays);
                for (int k = 0; k < unit.intSlots[0]; ++k) {
                    Dispatcher.parseNode(loadArrays, ((Unit[]) unit.slots[0])[k]);
                }
            }
            closeStore(loadArrays);
        }
        return true;
    }
    
    public static void setBounds(final short n, final short n2, final short n3, final short n4, final Unit unit) {
        final int[] array = (int[]) unit.slots[1];
        // The int array in slot 1 needs at least 8 entries; bounds go to indices 4 to 7.
        array[4] = n;
        array[5] = n2;
        array[6] = n3;
        array[7] = n4;
    }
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
                    Dispatcher.refresh2(unit);
                    // Only this case loops: it continues with the unit in slot 19, which must not
                    // be null.
                    unit = (Unit) unit.slots[19];
                    break;

                case 61:
                case 104:
                    Dispatcher.refresh2(unit);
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
                    Dispatcher.loadFlags(unit);
                    return;
                default:
                    final short stateFlag = unit.stateFlag;
                    boolean b;
                    // For 139 and 117 the outcome depends on whether slot 2's cursor differs from
                    // its active value. 217 always refreshes the view, and every other flag
                    // initializes node state.
                    if (stateFlag != 139 && stateFlag != 117) {
                        b = (stateFlag != 217);
                    }
                    else {
                        final Unit unit2 = (Unit) unit.slots[2];
                        b = (unit2.cursor != unit2.active);
                    }
                    if (b) {
                        Helper.initNodeState(unit);
                    }
                    else {
                        Dispatcher.refreshView(unit);
                    }
                    return;
            }
        }
    }
    private static boolean hasValidName(final ByteText byteText) {
        // A name is rejected when it is empty or equals "NULL" or "null".
        return Helper.stringLength(byteText.bytes) > 0 && !Board.sameKey(stringToContext("NULL"), byteText) && !Board.sameKey(stringToContext("null"), byteText);
    }
    public static Unit loadArrays(final Unit unit, final Unit unit2) {
        switch (unit2.stateFlag) {
            case 91: {
                unit2.slots[2] = (short[]) Dispatcher.readValue((byte) 52, false, unit);
                unit2.slots[3] = new short[Dispatcher.readInt(unit)];
                unit2.slots[0] = Board.allocBytes(17, unit);
                // The fields after the 17-byte block are read only when its first byte exceeds 3,
                // and reads must follow the order they were written in. With a count of 0 or less,
                // slot 1 is not assigned.
                if (((byte[]) unit2.slots[0])[0] > 3) {
                    unit2.active = readShort(unit);
                    if (unit2.active > 0) {
                        unit2.slots[1] = new int[unit2.active][];
                    }
                    for (int i = 0; i < unit2.active; ++i) {
                        ((int[][]) unit2.slots[1])[i] = (int[]) Dispatcher.readValue((byte) 111, false, unit);
                    }
                    break;
                }
                break;
            }
            case 111: {
                // A count of 10 gives a 34-byte block.
                unit2.slots[0] = Board.allocBytes(readShort(unit) * 3 + 4, unit);
                break;
            }
            default: {
                unit2.slots[0] = Board.allocBytes(Dispatcher.readInt(unit), unit);
                break;
            }
        }
        return unit2;
    }
    public static void tallyItems(final int n, final int n2) {
        final Unit root = getGameRoot();
        final Unit unit = (Unit) ((Unit) root.slots[9]).slots[4];
        final ByteText lookupEntry = Helper.lookupEntry(n2);
        Helper.resetBuffers(unit);
        boolean b = true;
        if (n != 7) {
            for (int i = 0; i < 6; ++i) {
                if (Dispatcher.indexOfBytes(Board.readChoice((i == 7) ? 28 : (i + 29)), lookupEntry) != -1) {
                    final int[] array = (int[]) unit.slots[0];
                    final int n3 = i;
                    ++array[n3];
                    b = false;
                }
            }
        }
        // Bucket 6 counts entries that matched no other bucket, and every entry when n is 7.
        if (b) {
            ++((int[]) unit.slots[0])[6];
        }
        while (true) {
            int nextTarget;
            // intSlots[0] is a resume point. Buckets before it are not looked at again, and each
            // pass moves it past the bucket it handled; bucket 6 is passed on as 7.
            for (nextTarget = unit.intSlots[0]; nextTarget < 7; ++nextTarget) {
                if (((int[]) unit.slots[0])[nextTarget] != 0) {
                    break;
                }
            }
            if (nextTarget >= 7) {
                break;
            }
            final Unit unit2 = (Unit) ((Unit) ((Unit) root.slots[9]).slots[11]).slots[4];
            nextTarget = -1;
            for (int i = unit.intSlots[0]; i < 7; ++i) {
                if (((int[]) unit.slots[0])[i] != 0) {
                    nextTarget = ((i == 6) ? 7 : i);
                    unit.intSlots[0] = i + 1;
                    break;
                }
            }
            Helper.applyFlag(nextTarget, n2, unit2);
        }
    }

  
    public static void initTables(final Unit unit) {
        unit.slots[2] = (Unit) Board.readSlot(0, (Unit) ((Unit) unit.slots[1]).slots[0]);
        unit.slots[11] = (Unit) Board.readSlot(1, (Unit) ((Unit) unit.slots[1]).slots[0]);
        Helper.setVisibleRecursive(true, (Unit) unit.slots[11]);
        unit.slots[12] = (Unit) Board.readSlot(2, (Unit) ((Unit) unit.slots[1]).slots[0]);
        // slots[10] needs room for 12 entries, filled from source slots 27 to 38.
        for (int n2 = 0; n2 < 12; ++n2) {
            ((Unit[]) unit.slots[10])[n2] = (Unit) Board.readSlot(n2 + 27, (Unit) ((Unit) unit.slots[1]).slots[0]);
        }
        Helper.processState((Unit) unit.slots[4]);
    }

 
    public static void paintSegment(final ByteText byteText, final short n, final short n2, final short n3, final short n4, final Unit unit, final byte b, final int n5, final int n6, final short n7, final Unit unit2) {
        if (byteText.bytes[n5] == 0) {
            return;
        }
        final short n8 = (short) (n + unit2.priority);
        final short n9 = (short) (n2 + unit2.phase);
        final short cursor = unit2.cursor;
        final short mask = unit2.mask;
        final short n10 = unit2.count;
        final short n11 = unit2.result;
        // A segment wholly inside the canvas rectangle sets active; one wholly outside returns; a
        // partial overlap is drawn with active unchanged. Right and bottom edges are inclusive, so
        // x 10 with width 5 spans 10 to 14.
        if (n8 >= cursor && n9 >= mask && (short) (n8 + n3 - 1) <= (short) (cursor + n10 - 1) && (short) (n9 + n4 - 1) <= (short) (mask + n11 - 1)) {
            unit2.active = 1;
        }
        else {
            if (n8 + n3 <= cursor || n9 + n4 <= mask || cursor + n10 <= n8 || mask + n11 <= n9) {
                return;
            }
        }
        paintSegment(unit2, byteText, (short) (n + Board.scaledDelta(b, n3, n7)), n2, n7, n5, n6, unit);
        unit2.active = 0;
    }

    public static void writeShort(final short value, final Unit unit) {
        // Written big-endian: 0x1234 goes out as 0x12, then 0x34.
        Dispatcher.appendByte((byte) (value >> 8), unit);
        Dispatcher.appendByte((byte) value, unit);
    }
    // Dijkstra over the weight matrix in slot 2 (-1 = no edge); distances in slot 0, predecessors in slot 1.
    public static void computeShortestPaths(final Unit unit) {
        final int[] array = new int[unit.intSlots[1]];
        for (int i = 0; i < unit.intSlots[1]; ++i) {
            array[i] = 0;
        }
        ((int[]) unit.slots[0])[unit.intSlots[0]] = 0;
        int n;
        do {
            // The loop ends only when every node is marked visited.
            n = 1;
            for (int j = 0; j < unit.intSlots[1]; ++j) {
                if (array[j] != 1) {
                    n = 0;
                    break;
                }
            }
            if (n != 0) {
                return;
            }
            int n2 = -1;
            // Only unvisited nodes with a distance below 1001 can be picked. Every node must
            // therefore reach a distance under 1001 before the loop ends; otherwise n2 stays -1
            // and array[-1] throws.
            int min = 1001;
            for (int i = 0; i < unit.intSlots[1]; ++i) {
                if (array[i] != 1 && ((int[]) unit.slots[0])[i] < min) {
                    min = ((int[]) unit.slots[0])[i];
                    n2 = i;
                }
            }
            final int n3 = n2;
            array[n3] = 1;
            for (int n4 = 0; n4 < unit.intSlots[1]; ++n4) {
                // A weight of -1 means no edge, and visited nodes are never relaxed again.
                if (((int[][]) unit.slots[2])[n3][n4] != -1 && array[n4] != 1) {
                    final int n5 = ((int[]) unit.slots[0])[n3] + ((int[][]) unit.slots[2])[n3][n4];
                    if (n5 < ((int[]) unit.slots[0])[n4]) {
                        ((int[]) unit.slots[0])[n4] = n5;
                        ((int[]) unit.slots[1])[n4] = n3;
                    }
                }
            }
        } while (true);
    }

    public static void decrementCounter() {
        final int[] buffer2 = Engine.buffer2;
        // Counter 1 belongs to the GameCanvas2.renderState thread and counter 0 to every other
        // thread.
        final int n = (Thread.currentThread() == GameCanvas2.renderState)?1:0;
        --buffer2[n];
    }

    public static boolean matchAndCopy(final ByteText byteText, final ByteText byteText2, final ByteText byteText3) {
        final int indexOfBytes = Dispatcher.indexOfBytes(byteText2, byteText);
        if (indexOfBytes != -1) {
            Board.insertBytes(indexOfBytes, byteText3, Helper.stringLength(byteText2.bytes), byteText);
        }
        return indexOfBytes != -1;
    }
    public static boolean isBlocked(final Unit unit) {
        final Unit target = Board.getTarget(Board.getTarget(unit));
        final boolean[] array = (boolean[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[1];
        final boolean[] array2 = (boolean[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[2];
        final boolean[] array3 = (boolean[]) ((Unit) ((Unit) getGameRoot().slots[9]).slots[11]).slots[0];
        final short flagShort = Helper.readFlagShort(unit);
        final int findIndex = Dispatcher.findIndex(target, flagShort);
        boolean b = false;
        // Flags 56–61, 62–70 and 71–78 select tables of 6, 9 and 8 entries, so findIndex is
        // shifted by 0, 6 and 15. Any other flag leaves b false, so the method returns true.
        if (flagShort >= 56 && flagShort <= 61) {
            b = array[findIndex];
        }
        else if (flagShort >= 62 && flagShort <= 70) {
            b = array2[findIndex - 6];
        }
        else if (flagShort >= 71 && flagShort <= 78) {
            b = array3[findIndex - 6 - 9];
        }
        return !b;
    }
    public static void loadFromContext(final ByteText byteText, Unit target) {
        // Descends through child 0 while stateFlag is 138, so the fields below are set on the
        // first unit with another flag.
        while (target.stateFlag == 138) {
            target = Board.getNodeAt(0, (Unit) target.slots[0]);
        }
        target.slots[6] = byteText;
        target.intSlots[0] = Helper.stringLength(((ByteText) target.slots[6]).bytes);
        Board.copyPool(target);
        Helper.simplifyTags(target);
        Helper.refreshRoot(target);
        target.shortSlots[1] = ((0 >= target.shortSlots[2] && target.shortSlots[2] > 0) ? ((short)(target.shortSlots[2] - 1)) : 0);
        if (isActive(target)) {
            getGameRoot().shortSlots[1] = 1;
        }
    }
   
    public static void closeStore(final Unit unit) {
        // Units with stateFlag 18 hold a Player. Once closed, slot 2 is null, so later calls
        // return without decrementing the counter again.
        if (unit.stateFlag == 18) {
            if ((Player) unit.slots[2] == null) {
                return;
            }
            // Failures from close are ignored, so the slot is still cleared and the counter still
            // decremented.
            Dispatcher.acquireLock();
            Dispatcher.releaseNode(unit, (Unit) Dispatcher.getCachedBuffer().slots[0]);
            try {
                ((Player) unit.slots[2]).close();
            }
            catch (Exception ex) {}
            unit.slots[2] = null;
            decrementCounter();
        }
        else {
            // active marks the store as already closed, so a second call returns at once. It is
            // set before the buffer check, so a store without a buffer is marked too.
            if (unit.active != 0) {
                return;
            }
            unit.active = 1;
            if ((byte[]) unit.slots[0] == null) {
                return;
            }
            if ((byte)unit.cursor != 0) {
                // The checksum covers the buffer from byte 4 up to intSlots[2], leaving out the
                // first four bytes. intSlots[1] is set to 0 just before writeInt, and the checksum
                // write relies on that reset.
                final int value = (int)crc32((byte[]) unit.slots[0], 4, unit.intSlots[2] - 4);
                unit.intSlots[1] = 0;
                Board.writeInt(value, unit);
                readWriteRecord((ByteText)unit.slots[2], (byte[]) unit.slots[0], unit.intSlots[2], true);
            }
            unit.slots[0] = null;
            unit.slots[2] = null;
        }
    }

    public static void notifyIfActive(final int n) {
        if (isFlagged2(Dispatcher.getCachedTable())) {
            vibrateIfEnabled(n, Dispatcher.getCachedTable());
        }
    }
	
    public static void updateBounds(final Unit unit, final Unit unit2) {
        Unit target = unit;
        Unit unit3 = null;
        while (target != null) {
            if (target instanceof Unit && Board.isConnected(((Unit)target).stateFlag, (short)42)) {
                unit3 = target;
                break;
            }
            target = Board.getTarget(target);
        }
        if (unit3 != null) {
            int intSlot = -1;
            int n4;
            int n = n4 = intSlot;
            // With intSlots[1] of 5, n2 is 4. The front scan checks children 0 to 3 and the back
            // scan checks 4 down to 1.
            final int n2 = unit3.intSlots[1] - 1;
            for (int i = 0; i < n2; ++i) {
                if (n4 == -1 && Helper.getChild(i, unit3).shortSlots[1] != 0) {
                    n4 = i;
                }
                if (n == -1 && Helper.getChild(n2 - i, unit3).shortSlots[1] != 0) {
                    n = n2 - i;
                }
                // -1 OR any value is -1, so this breaks only once both the first and the last
                // flagged child have been found.
                if ((n4 | n) != intSlot) {
                    break;
                }
            }
            // Child 0 of unit2 shows only when the first flagged child is not at intSlots[2] and
            // the first and last differ. When no child is flagged, both are -1, so both children
            // are hidden.
            Helper.setVisibleRecursive(unit3.intSlots[2] != n4 && n4 != n, Board.getNodeAt(0, unit2));
            Helper.setVisibleRecursive(unit3.intSlots[2] != n && n4 != n, Board.getNodeAt(1, unit2));
        }
    }
    private static Unit getByIndex(final int n, final Unit unit) {
        // Masking with Short.MAX_VALUE clears the sign bit, so 0x8005 reads index 5 and -1 reads
        // index 32767.
        return ((Unit[]) unit.slots[1])[n & Short.MAX_VALUE];
    }  
}
