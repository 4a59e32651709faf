public final class Engine {
    public static clue clueCache;
    public static Object lock;
    public static GameCanvas2 state;
    public static clue secondaryClue;
    public static int[] buffer2;
    public static Unit currentNode;
    public static int[] scratch;

    /**
     * For stateFlag 216 the mode is element 3 of the int array in slots[0]. Otherwise it is
     * intSlots[0].
     */
    public static int getMode(Unit host) {
        return host.stateFlag != 216 ? host.intSlots[0] : ((int[]) host.slots[0])[3];
    }

    public static void processState(Unit host) {
        // Mode 12 leaves slot 4's node type unchanged.
        if (host.intSlots[0] != 12) {
            setNodeType(host.intSlots[0], (Unit) host.slots[4]);
        }
    }

    public static void tick(int delta, Unit host) {
        // A zero or negative delta still counts as one, so the accumulator always advances.
        if (delta <= 0) {
            delta = 1;
        }
        host.intSlots[6] += delta;
        // Delta is counted in sixths and only whole units move. The remainder stays in intSlots[6]
        // for the next tick, so accumulator 4 plus delta 5 moves 1 and keeps 3.
        delta = host.intSlots[6] / 6;
        host.intSlots[6] %= 6;
        // Only mode 1 moves the cursor by itself, at intSlots[2] per whole step, kept within the
        // span.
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
        // Clamped again because the span can shrink below a value reached in an earlier tick.
        host.active = (short) Dispatcher.clamp(host.active, Board.getSpan(host));
        Unit viewScroll9 = (Unit) host.slots[10];
        // The scroll view moves opposite to active and keeps its own vertical offset.
        setPosition((short) -host.active, ((Unit) host.slots[10]).mask, viewScroll9);
        // Slot 8 is shown only in modes 6 and 7.
        boolean flag = host.intSlots[3] == 6 || host.intSlots[3] == 7;
        Helper.setVisibleRecursive(flag, (Unit) host.slots[8]);
        if ((Unit) host.slots[11] != null) {
            if (host.intSlots[3] == 1 || host.intSlots[3] == 2) {
                Unit marker = (Unit) host.slots[11];
                int span = Board.getSpan(host);
                short markerX;
                // A zero span would divide by zero, so the marker is centred between result and
                // limit instead.
                if (span == 0) {
                    markerX = (short) ((host.result + host.limit) / 2
                            - host.active - ((Unit) host.slots[11]).count / 2);
                } else {
                    // Active 0 puts the marker at limit and active span puts it at result. With
                    // result 10, limit 110, span 50 and active 25 it lands at 60, then shifts by
                    // -active and half its own width.
                    markerX = (short) (host.result
                            + (host.limit - host.result) * (span - host.active) / span
                            - host.active - ((Unit) host.slots[11]).count / 2);
                }
                setPosition(markerX,
                        (short) (((Unit) host.slots[2]).result - ((Unit) host.slots[11]).result), marker);
            }
            Helper.setVisibleRecursive(host.intSlots[3] == 1 || host.intSlots[3] == 2, (Unit) host.slots[11]);
            // The rectangle is copied only when slot 11 exists as well.
            if (flag) {
                Dispatcher.setRect(
                        (short[]) Board
                                .readSlot(
                                        6,
                                        (Unit) ((Unit) host.slots[1]).slots[0]),
                        (Unit) host.slots[8]);
            }
        }
        if (host.intSlots[3] == 3) {
            // Mode 3 takes its box geometry from the entry of slots[14] at intSlots[4].
            host.count = ((Unit[]) host.slots[14])[host.intSlots[4]].count;
            host.mask = ((Unit[]) host.slots[14])[host.intSlots[4]].result;
            host.priority = ((Unit[]) host.slots[14])[host.intSlots[4]].cursor;
            host.phase = ((Unit[]) host.slots[14])[host.intSlots[4]].mask;
            // which side buttons are shown: 0 both, 1 left only, 2 right only
            int variant = 0;
            if (!Board.canSeek(1, host)) {
                variant = 2;
            }
            // This check runs last, so when neither direction can seek, only the left button is
            // shown.
            if (!Board.canSeek(0, host)) {
                variant = 1;
            }
            Unit limitNode = Dispatcher.getLimit(
                    (Unit) ((Unit) getGameRoot().slots[9]).slots[11]);
            short isDiscovered = Helper.findByKey(getIndex(host), limitNode).result;
            Unit panel = (Unit) host.slots[4];
            panel.active = (short) (isDiscovered == 0 ? 1 : 0);
            panel = (Unit) host.slots[4];
            int isSelected = ((Unit[]) host.slots[14])[host.intSlots[4]].cursor == host.priority
                    && ((Unit[]) host.slots[14])[host.intSlots[4]].mask == host.phase
                    && ((Unit[]) host.slots[14])[host.intSlots[4]].count == host.count
                    && ((Unit[]) host.slots[14])[host.intSlots[4]].result == host.mask ? 1 : 0;
            panel.result = (short) isSelected;
            Dispatcher.drawSprites((short) (host.priority - host.active - 7),
                    (short) (host.phase + ((Unit) host.slots[10]).mask - 7),
                    (short) (host.count + 14), (short) (host.mask + 14), host);
            panel = (Unit) host.slots[4];
            short baseX = (short) (host.priority - host.active);
            short baseY = (short) (host.phase + ((Unit) host.slots[10]).mask);
            short sprWidth = (short) host.count;
            short sprHeight = (short) host.mask;
            if (panel.intSlots[0] == 1) {
                short sprY = baseY;
                Unit target = Board.getTarget((Unit) panel.slots[2]);
                // When the target would stick out above the top, it is pinned so its top edge sits
                // at y = 0.
                if (target.mask + baseY < 0) {
                    sprY = (short) (-target.mask + ((Unit) panel.slots[2]).mask);
                }
                Unit part = (Unit) panel.slots[3];
                // Adding one makes the left button overlap the box's left edge by one pixel.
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
                // Each frame piece is traversed before its position and size are set.
                for (int i = 0; i < 8; i++) {
                    traverseTree(((Unit[]) panel.slots[7])[i]);
                }
                // lay out the eight frame pieces (corners, edges, bottom row) around the box
                setPosition(baseX, baseY, ((Unit[]) panel.slots[7])[0]);
                part = ((Unit[]) panel.slots[7])[1];
                setPosition((short) (baseX + ((Unit[]) panel.slots[7])[0].count), baseY, part);
                part = ((Unit[]) panel.slots[7])[1];
                // The top edge fills what the two top corners leave, e.g. width 100 with 8-wide
                // corners gives 84.
                setSize((short) (sprWidth - ((Unit[]) panel.slots[7])[0].count - ((Unit[]) panel.slots[7])[2].count),
                        ((Unit[]) panel.slots[7])[1].result, part);
                part = ((Unit[]) panel.slots[7])[2];
                setPosition(
                        (short) (baseX + ((Unit[]) panel.slots[7])[0].count + ((Unit[]) panel.slots[7])[1].count),
                        baseY, part);
                part = ((Unit[]) panel.slots[7])[3];
                setPosition(baseX, (short) (baseY + ((Unit[]) panel.slots[7])[0].result), part);
                part = ((Unit[]) panel.slots[7])[3];
                // The side edges fill the height left between the top corners and the bottom row.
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
                // The indicator stays on only if nothing has been discovered and the flag set
                // earlier this tick is still on.
                panel.active = (short) (isDiscovered == 0 && panel.active != 0 ? 1 : 0);
                Helper.setVisibleRecursive(panel.active != 0, (Unit) panel.slots[5]);
                short labelY = (short) (baseY + sprHeight - (((Unit) panel.slots[3]).result + 7));
                // The label sits above the bottom of the box but never higher than baseY plus the
                // left button's height.
                if (labelY < (short) (baseY + ((Unit) panel.slots[3]).result)) {
                    labelY = (short) (baseY + ((Unit) panel.slots[3]).result);
                }
                short labelX = (short) (baseX - 7);
                // Keeps the label from starting left of x = 0.
                if (labelX < 0) {
                    labelX = 0;
                }
                setPosition(labelX, labelY, (Unit) panel.slots[5]);
                // The part is attached before it is traversed and laid out below.
                Dispatcher.insertChild(Board.getTarget((Unit) panel.slots[5]),
                        (Unit) panel.slots[6]);
                traverseTree((Unit) panel.slots[6]);
                // The centre part shows only when the entry is selected, something is discovered
                // and slot 8's flag is clear.
                Helper.setVisibleRecursive(panel.result != 0 && isDiscovered != 0
                        && ((Unit) panel.slots[8]).intSlots[2] == 0, (Unit) panel.slots[6]);
                setPosition(
                        (short) (baseX + (sprWidth - ((Unit) panel.slots[6]).count) / 2),
                        (short) (baseY + (sprHeight - ((Unit) panel.slots[6]).result) / 2),
                        (Unit) panel.slots[6]);
            }
            traverseTree((Unit) panel.slots[2]);
        }
        // These four modes also notify the ancestor each tick.
        if (host.intSlots[3] == 9 || host.intSlots[3] == 5 || host.intSlots[3] == 4 || host.intSlots[3] == 8) {
            Dispatcher.notifyAncestor(host);
        }
        // Raises a flag on the game root and never clears it here.
        if (isActive((Unit) host.slots[2])) {
            getGameRoot().shortSlots[1] = 1;
        }
    }

    public static void setup(Unit host) {
        Board.initSlots2(host);
        Unit child = (Unit) Board.readSlot(-1, (Unit) host.slots[6]);
        // Slot 13 caches slot -1 of slot 6, read after the slots are initialised.
        host.slots[13] = child;
    }

    /**
     * Each byte is widened as unsigned 0-255 into one char. Only the local copy of off advances,
     * and a negative byteLen throws NegativeArraySizeException.
     */
    public static String readString(ByteText b, int off, int byteLen) {
        char[] buf = new char[byteLen];
        for (int i = 0; i < byteLen; i++) {
            buf[i] = (char) (b.data[off++] & 0xff);
        }
        return new String(buf);
    }

    public static void paint(Unit surface, Unit node) {
        switch (node.stateFlag) {
            case 212:
                Unit sub = (Unit) node.slots[2];
                if (sub == null) {
                    return;
                } else {
                    // Bits 16-17 encode the flip pair: 65536 when only phase is set, 131072 when
                    // only priority is set, 196608 when both are set.
                    int palette = Board.applyFlags(255 | (node.priority == 0
                                    ? node.phase == 0 ? 0 : 65536
                                    : node.phase == 0 ? 131072 : 196608),
                            node.limit != 0, node.shortSlots[0] != 0);
                    // Either transform flag sends the draw through paintPair. Otherwise a plain
                    // region copy is used.
                    if (node.limit != 0 || node.shortSlots[0] != 0) {
                        paintPair(sub, sub.result, sub.active, (short) 0, (short) 0, (short) 0, (short) 0, sub.result, sub.active,
                                node.cursor, node.mask, node.count, node.result, palette, surface);
                        return;
                    } else {
                        Dispatcher.drawRegion2(sub, node.cursor, node.mask,
                                (short) 0, (short) 0, node.count, node.result,
                                palette, surface);
                        return;
                    }
                }
            case 83: {
                // node rectangle in surface coordinates, clipped to the surface's bounds
                short rx1 = (short) (node.cursor + surface.priority);
                short ry1 = (short) (surface.phase + node.mask);
                short rw = node.count;
                short rh = node.result;
                Helper.setColor2(((short[]) node.slots[2])[0], ((short[]) node.slots[2])[1], ((short[]) node.slots[2])[2],
                        surface);
                short nx = rx1;
                int l1 = surface.cursor + surface.count;
                int l2 = nx + rw;
                int t1 = surface.mask + surface.result;
                int t2 = ry1 + rh;
                int l;

                // Left and top take the larger edge, right and bottom the smaller, which gives the
                // intersection of node and surface.
                if (surface.cursor > nx) nx = surface.cursor;
                short t = ry1;
                if (surface.mask > t) t = surface.mask;
                l = l1 < l2 ? l1 : l2;
                int r = t2 < t1 ? t2 : t1;
                Helper.setClipRect(nx, t, (short) (l - nx), (short) (r - t), surface);
                Board.drawFilledRect(nx, t, (short) (l - nx), (short) (r - t), surface);
                return;
            }
            case 21: {
                if ((Unit) node.slots[3] == null) {
                    return;
                } else {
                    Board.drawSprite(node.intSlots[0], surface, node.cursor, node.mask, node.count, node.result,
                            node.priority != 0, node.phase != 0, node.limit != 0, node.shortSlots[0] != 0,
                            (Unit) node.slots[3]);
                    return;
                }
            }
            case 89: {
                // An empty text (first byte 0) draws nothing.
                if (((ByteText) node.slots[6]).data[0] == 0) return;
                Unit viewScroll = (Unit) node.slots[3];
                if (viewScroll == null) {
                    return;
                }
                // A single pass covers the whole text when phase is 0 or there is at most one
                // line.
                if (node.phase == 0 || node.shortSlots[2] <= 1) {
                    if ((byte[]) node.slots[2] != null) {
                        Board.renderRange(surface, (ByteText) node.slots[6], 0, node.intSlots[0], node.cursor, node.mask, node.count, 0, 0,
                                ((short[]) node.slots[8])[0], node);
                    } else {
                        paintTextBlock((ByteText) node.slots[6], node.cursor, node.mask, node.count, node.result, viewScroll, (byte) node.shortSlots[0],
                                0, node.intSlots[0], ((short[]) node.slots[8])[0], surface);
                    }
                } else if ((byte[]) node.slots[2] != null) {
                    // each run record holds its end index in the high half and its start in the low half
                    int[] runs = (int[]) node.slots[7];
                    int runStart = node.shortSlots[1];
                    int runEnd = node.intSlots[0];
                    short drawX = (short) runs[runStart];
                    short posW = Helper.getStatusCode(node);
                    short y = node.mask;
                    // At least one run is drawn before the check. Runs continue until one starts
                    // at or after intSlots[0].
                    while (true) {
                        Board.renderRange(surface, (ByteText) node.slots[6], drawX, (runs[runStart] >> 16) - drawX + 1, node.cursor, y,
                                node.count, drawX, Helper.findIndex(drawX, node), ((short[]) node.slots[8])[runStart], node);
                        y = (short) (y + posW);
                        runStart++;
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
                    // Rows of the region hidden above the surface's top edge. When they cover more
                    // than the first line, probe skips that line and every further full line
                    // inside the overlap. For example, lineHeight 12, firstHeight 10 and overlap
                    // 30 skip 1 + 20/12 = 2 lines (22 rows), so drawing resumes on a partly hidden
                    // third line.
                    int overlap = vpTopAbs - regionTopAbs;
                    int probe = codeIndex;
                    int nextRunAbs = regionTopAbs;
                    if (overlap > 0) {
                        nextRunAbs += overlap;
                        if (overlap > firstHeight) {
                            probe = probe + 1 + (overlap - firstHeight) / lineHeight;
                            // Every line after the first skipped one is a full lineHeight tall.
                            firstHeight = lineHeight;
                        }
                    }
                    // Nothing is drawn when the first visible line lies past the last run.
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
                        // At least one line is drawn. The loop stops after the last run or once a
                        // line starts below the clipped bottom.
                        do {
                            boolean bandInside = fullyInB && lineTop >= clippedTopRel && lineBottom - 1 <= clippedBotRel;
                            surface.active = (short) (bandInside ? 1 : 0);
                            // Low half is the first index, high half the last (inclusive), so a
                            // run of 3..7 gives length 5.
                            int runFirst = regions[idx] & 65535;
                            int runLength = (regions[idx] >> 16) - runFirst + 1;
                            paintSegment(surface, (ByteText) node.slots[6], (short) (regionLeft + Board.scaledDelta(posH, posX, modes[idx])), curY,
                                    modes[idx], runFirst, runLength, viewScroll);
                            curY += lineHeight;
                            idx++;
                            lineTop = lineBottom;
                            lineBottom += lineHeight;
                        } while (idx < numRuns && lineTop <= clippedBotRel);
                        // Reset so later drawing on this surface does not inherit the flag of the
                        // last line.
                        surface.active = (short) (0);
                    }
                }
                return;
            }
            default: {
                short shiftX = (short) (node.cursor - node.limit);
                short shiftY = (short) (node.mask - node.shortSlots[0]);
                // Shifts the origin by the node's position minus its scroll offset. This must stay
                // paired with the reverse advance at the end.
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
                    int l1 = (clipX + clipW);
                    int l2 = (childX + childW);
                    int t1 = (clipY + clipH);
                    int t2 = (childY + node.result);
                    short l = childX;
                    if (clipX > l) {
                        l = clipX;
                    }
                    short t = childY;
                    if (clipY > t) {
                        t = clipY;
                    }
                    int r = l2;
                    if (l1 < r) {
                        r = l1;
                    }
                    int b = t2;
                    if (t1 < b) {
                        b = t1;
                    }
                    short width = (short) (r - l);
                    short height = (short) (b - t);
                    // Children are skipped when the intersection is empty. Otherwise the previous
                    // bounds are restored once they are drawn.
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
     * ranges[0] is the count and a nonzero ranges[6] turns on wrapping. With count 5, -1 becomes 4
     * when wrapping and 0 otherwise, and 5 becomes 0 when wrapping and 4 otherwise. With count 0
     * and no wrapping, a non-negative value returns -1.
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
}
