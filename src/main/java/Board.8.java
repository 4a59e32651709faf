import javax.microedition.lcdui.Graphics;

public class Board {
    int value;
    boolean flag;
    int count;

    private static void readList(Unit in, Unit list) {
        Dispatcher.readBase(in, list);
        Unit first = (Unit) Dispatcher.readObject((byte) 97, true, in);
        list.slots[5] = first;
        Unit second = (Unit) Dispatcher.readObject((byte) 97, true, in);
        list.slots[6] = second;
        Unit third = (Unit) Dispatcher.readObject((byte) 68, true, in);
        list.slots[7] = third;
        short firstFlag = (short) (readBoolean(in) ? 1 : 0);
        list.shortSlots[1] = firstFlag;
        short secondFlag = (short) (readBoolean(in) ? 1 : 0);
        list.shortSlots[2] = secondFlag;
        // The read order is the stream layout: three objects, two flags, the item count, then the
        // capacity. The array is sized by capacity, so a count above capacity makes the loop below
        // overflow it.
        int itemCount = Dispatcher.readInt(in);
        list.intSlots[1] = itemCount;
        int capacity = Dispatcher.readInt(in);
        list.intSlots[0] = capacity;
        list.slots[4] = new Unit[list.intSlots[0]];
        for (int i = 0; i < list.intSlots[1]; i++) {
            Unit item = (Unit) Dispatcher.readObject((byte) 67, true, in);
            ((Unit[]) list.slots[4])[i] = item;
        }
        Dispatcher.finishRead(list);
    }

    public static void addSelectionBar(int row, int firstColumn, int lastColumn, Unit grid) {
        ((Unit[]) grid.slots[6])[grid.intSlots[0]] = new Unit(83);
        Dispatcher.copyStyle((Unit) grid.slots[12], ((Unit[]) grid.slots[6])[grid.intSlots[0]]);
        Unit bar = ((Unit[]) grid.slots[6])[grid.intSlots[0]];
        Engine.setPosition((short) (firstColumn * Helper.columnWidth(grid) - 1 + grid.offsetX),
                (short) (row * rowHeight(grid) - 1 + grid.offsetY), bar);
        Unit sizedBar = ((Unit[]) grid.slots[6])[grid.intSlots[0]];
        Engine.setSize((short) (Helper.columnWidth(grid) * (lastColumn - firstColumn + 1) + 2), (short) 2, sizedBar);
        Unit coloredBar = ((Unit[]) grid.slots[6])[grid.intSlots[0]];
        Dispatcher.setColor(Helper.rgb(0, 0, 0), coloredBar);
    }

    public static void setText(ByteText text, Unit label) {
        label.active = 0;
        Unit content = (Unit) label.slots[3];
        Engine.setText(new ByteText(text), content);
        Unit sizedContent = (Unit) label.slots[3];
        Engine.setSize(textWidth((Unit) label.slots[3]), (short) lineHeight((Unit) ((Unit) label.slots[3]).slots[3]),
                sizedContent);
        int mode;
        // Mode 2 means the text is wider than the box in slots[4]. The scroll position is reset
        // before scrolling starts.
        if (textWidth((Unit) label.slots[3]) > Engine.getWidth((Unit) label.slots[4])) {
            mode = 2;
        } else {
            mode = 1;
        }
        label.intSlots[1] = mode;
        if (label.intSlots[1] == 2) {
            // text is wider than its box: scroll it
            label.intSlots[0] = 0;
            startScrolling(label);
        } else {
            // Narrower text is centered. A box of 100 and text of 60 give an offset of 20.
            setTextOffset((short) ((Engine.getWidth((Unit) label.slots[4]) - textWidth((Unit) label.slots[3])) / 2), label);
        }
        Engine.setDirty(true, label);
    }

    public static void resetAll(Unit node) {
        short type;
        // Walks down the chain through slots[11] until a known type is found. Type 124 resets both
        // its branches (slots[11] and slots[14]) and then follows slots[18].
        while ((type = node.type) != 146) {
            if (type != 84) {
                if (type != 124) {
                    if (type != 228) {
                        node = (Unit) node.slots[11];
                        continue;
                    }
                    ((int[]) node.slots[7])[0] = 0;
                    ((int[]) node.slots[7])[1] = 0;
                    ((int[]) node.slots[7])[2] = 0;
                    return;
                }
                resetAll((Unit) node.slots[11]);
                resetAll((Unit) node.slots[14]);
                node = (Unit) node.slots[18];
                continue;
            }
            for (int i = 0; i < 3; i++) {
                Helper.setItemEnabled(i, true, node);
            }
            return;
        }
        // Type 146 sets every flag in its array to true, whatever the array's length.
        for (int i = 0; i < ((boolean[]) node.slots[3]).length; i++) {
            ((boolean[]) node.slots[3])[i] = true;
        }
    }

    public static boolean isAtTarget(Unit unit) {
        return unit.intSlots[6] == unit.intSlots[2];
    }

    public static void dispose(Unit unit) {
        // The player in slots[9].slots[11] is posted 26 unless its state is 6. The references are
        // cleared before close runs.
        if (((Unit) Engine.getRoot().slots[9]).slots[11] != null
                && Engine.getState((Unit) ((Unit) Engine.getRoot().slots[9]).slots[11]) != 6) {
            Dispatcher.post(26, 0, 0, (Unit) ((Unit) Engine.getRoot().slots[9]).slots[11]);
        }
        unit.slots[13] = null;
        release((Unit) unit.slots[11]);
        unit.slots[11] = null;
        release((Unit) unit.slots[12]);
        unit.slots[12] = null;
        release((Unit) unit.slots[10]);
        unit.slots[10] = null;
        Dispatcher.close(unit);
    }

    public static void sendActivation(boolean active, Unit unit) {
        int state;
        if (active) {
            state = 1;
        } else {
            state = 0;
        }
        Engine.sendMessage(unit, -128, state, unit);
    }

    public static void onAction(int action, Unit unit) {
        short type;
        boolean handled;
        // Types 61, 104 and 124 react to every action. Other types ignore action 2. handleAction
        // still runs in every case.
        if ((type = unit.type) != 61 && type != 104 && type != 124) {
            handled = action != 2;
        } else {
            handled = true;
        }
        if (handled && Helper.isVisible(unit) && Dispatcher.hasFocus(unit)) {
            Dispatcher.animate(7, 39, 8, -14, unit);
            ByteText name = new ByteText(Dispatcher.getName((Unit) ((Unit) Engine.getRoot().slots[9]).slots[11]));
            short kind;
            if ((kind = unit.type) != 61 && kind != 104 && kind != 124) {
                Unit box = (Unit) unit.slots[10];
                showPrompt(name, Dispatcher.getLabel(action), 6, 1, box);
            } else {
                Unit box = (Unit) unit.slots[10];
                showMessage(name, Dispatcher.getLabel(action), box);
            }
            Engine.show((Unit) unit.slots[10]);
            Dispatcher.setActive(false, (Unit) unit.slots[11]);
        }
        Helper.handleAction(action, unit);
    }

    public static void storeMax(int index, int candidate, int[] values) {
        // Ties and smaller candidates leave the stored value unchanged.
        if (candidate <= values[index]) {
            candidate = values[index];
        }
        values[index] = candidate;
    }

    public static void commitPending(Unit unit) {
        // Only a positive pending value is committed. The total gains the current stat minus the
        // pending amount, and -1 then marks it as consumed.
        if (((Unit) unit.slots[3]).intSlots[0] > 0) {
            Unit stats = new Unit(Dispatcher.getStats(Engine.getRoot()).intSlots[0], 55);
            stats.intSlots[0] = stats.intSlots[0] - ((Unit) unit.slots[3]).intSlots[0];
            Unit total = (Unit) unit.slots[2];
            int sum = total.intSlots[0] + stats.intSlots[0];
            total.intSlots[0] = sum;
            ((Unit) unit.slots[3]).intSlots[0] = -1;
        }
    }

    public static void fillRect(int x, int y, int width, int height, Unit unit) {
        ((Graphics) unit.slots[1]).fillRect(x, y, width, height);
    }

    public static void removeItem(Unit list, int index) {
        // Later items move up by one slot and are repositioned at index * height of the removed
        // item, which assumes all rows share that height.
        Helper.setVisible(false, ((Unit[]) list.slots[4])[index]);
        int count = list.intSlots[1];
        short itemHeight = ((Unit[]) list.slots[4])[index].height;
        // shift the following items up by one row
        for (; index < count - 1; index++) {
            Dispatcher.setItem(index, ((Unit[]) list.slots[4])[index + 1], list);
            Engine.setPosition((short) 0, (short) (index * itemHeight), ((Unit[]) list.slots[4])[index]);
        }
        // Only the count shrinks. The array keeps its length.
        list.intSlots[1] = count - 1;
        Engine.layout(list);
        Dispatcher.refresh(list);
    }

    public static ByteText[] splitMasked(Unit levelObject, int maxItems) {
        ByteText[] result = null;
        // With maxItems of zero or less, null is returned rather than an empty array.
        if (maxItems > 0) {
            result = new ByteText[maxItems];
            int i = 0;
            while (true) {
                int found = 0;
                ByteText text = (ByteText) levelObject.slots[1];
                int inData = levelObject.intSlots[0];
                int lenText = Helper.stringLength(text.bytes);
                int lenSep = Helper.stringLength(((ByteText) levelObject.slots[0]).bytes);
                int contiguous = 1;
                // Steps through the text one separator length at a time. While active is 0, runs
                // of separators are skipped; otherwise a second consecutive separator counts as a
                // token start. A non-separator also counts.
                for (; inData < lenText && found == 0; inData += lenSep) {
                    if (Engine.matchBytes(text.bytes, inData, lenSep, levelObject)) {
                        if (contiguous != 0) {
                            if (levelObject.active == 0) {
                                contiguous = 1;
                            } else {
                                contiguous = 0;
                            }
                        } else {
                            found = 1;
                        }
                    } else {
                        found = 1;
                    }
                }
                if (found == 0) {
                    return result;
                }
                // Leading spaces (byte 32) are removed one byte at a time before trailing spaces
                // are trimmed.
                ByteText ns = new ByteText(Engine.readToken(levelObject));
                // Each pass re-reads the scan position from intSlots[0] and the separator from
                // slots[0]; the only way out of this loop is the return when no token start is
                // found.
                while (Helper.stringLength(ns.bytes) > 0 && ns.bytes[0] == 32) {
                    Dispatcher.copyBytes(0, 1, ns);
                }
                Dispatcher.trimTrailingSpaces(ns);
                result[i++] = new ByteText(ns);
            }
        }
        return result;
    }

    public static void enable(Unit unit) {
        setEnabled(true, unit);
        Dispatcher.activate(unit);
    }

    public static void updateState(Unit unit) {
        short type;
        if ((type = unit.type) != 61 && type != 33 && type != 104 && type != 124 && type != 31 && type != 43
                && type != 164) {
            if (type != 57) {
                if (type != 179) {
                    Engine.update(unit);
                    return;
                }
                Helper.refresh(unit);
                Helper.setVisible(true, (Unit) unit.slots[11]);
                Helper.setVisible(true, (Unit) unit.slots[25]);
                Unit player = (Unit) ((Unit) Engine.getRoot().slots[9]).slots[11];
                Helper.setVisible(isUnlocked(unit.intSlots[2], player), (Unit) unit.slots[20]);
                return;
            }
            // Type 57 updates its child in slots[6] before itself.
            updateState((Unit) unit.slots[6]);
            Engine.update(unit);
            return;
        }
        // Mode 2 also switches slots[11] to 4 before the common update.
        if (unit.intSlots[2] == 2) {
            Dispatcher.setMode(4, (Unit) unit.slots[11]);
        }
        Helper.update(unit);
    }

    public static void drawFrame(int frame, Unit target, short x, short y, short areaWidth, short areaHeight,
            boolean alignRight, boolean alignBottom, boolean flipX, boolean flipY, Unit sheet) {
        // The anchor sets bit 16 for bottom and bit 17 for right, giving 0, 65536, 131072 or
        // 196608, and is combined with 0xff for transformFor.
        int anchor;
        if (!alignRight) {
            if (alignBottom) {
                anchor = 65536;
            } else {
                anchor = 0;
            }
        } else if (alignBottom) {
            anchor = 196608;
        } else {
            anchor = 131072;
        }
        int transform = transformFor(0xff | anchor, flipX, flipY);
        // eight shorts per frame: source x, y, width, height, offset x, y, full width, height
        short[] frames = (short[]) sheet.slots[1];
        short drawX;
        // Right-aligned frames are placed from the far edge: x + fullWidth - offsetX - width. With
        // x 10, full width 40, offset 5 and width 20, drawX is 25.
        if (alignRight) {
            int right = x + frames[(frame << 3) + 6];
            int shifted = right - frames[(frame << 3) + 4];
            drawX = (short) (shifted - frames[(frame << 3) + 2]);
        } else {
            drawX = (short) (x + frames[(frame << 3) + 4]);
        }
        short drawY;
        if (alignBottom) {
            int bottom = y + frames[(frame << 3) + 7];
            int shifted = bottom - frames[(frame << 3) + 5];
            drawY = (short) (shifted - frames[(frame << 3) + 3]);
        } else {
            drawY = (short) (y + frames[(frame << 3) + 5]);
        }
        if (!flipX && !flipY) {
            Unit image = (Unit) sheet.slots[0];
            short srcX = frames[frame << 3];
            short srcY = frames[(frame << 3) + 1];
            short srcWidth = frames[(frame << 3) + 2];
            Dispatcher.drawRegion(image, drawX, drawY, srcX, srcY, srcWidth, frames[(frame << 3) + 3], transform, target);
            return;
        }
        // Flipped frames go through the clipped path, which takes the draw position relative to x
        // and y plus the full frame size.
        Unit image = (Unit) sheet.slots[0];
        short fullWidth = frames[(frame << 3) + 6];
        short fullHeight = frames[(frame << 3) + 7];
        short srcX = frames[frame << 3];
        short srcY = frames[(frame << 3) + 1];
        short srcWidth = frames[(frame << 3) + 2];
        Engine.drawRegionClipped(image, fullWidth, fullHeight, (short) (drawX - x), (short) (drawY - y), srcX, srcY,
                srcWidth, frames[(frame << 3) + 3], x, y, areaWidth, areaHeight, transform, target);
    }

    public static Unit obtainPanel(int kind, Unit root) {
        // A non-null slots[11] on the player forces kind 2. A cached panel of another kind is
        // dropped and rebuilt.
        if (((Unit) ((Unit) root.slots[9]).slots[11]).slots[11] != null) {
            kind = 2;
        }
        if (((Unit) root.slots[9]).slots[0] == null) {
            Unit holder = (Unit) root.slots[9];
            Unit panel = Dispatcher.createPanel(kind);
            holder.slots[0] = panel;
        } else if (Dispatcher.getPanelKind((Unit) ((Unit) root.slots[9]).slots[0]) != kind) {
            ((Unit) root.slots[9]).slots[0] = null;
            Unit holder = (Unit) root.slots[9];
            Unit panel = Dispatcher.createPanel(kind);
            holder.slots[0] = panel;
        }
        return (Unit) ((Unit) root.slots[9]).slots[0];
    }

    private static void stepUntilIdle(Unit unit) {
        // Steps at least once, then keeps stepping while a current entry exists with a nonzero
        // status.
        do {
            Dispatcher.step(unit);
        } while (Dispatcher.getCurrent(unit) != null && getStatus(Dispatcher.getCurrent(unit)) != 0);
    }

    private static short getIcon(Unit unit) {
        if (unit.type == 71) {
            return 123;
        }
        return 109;
    }

    private static void updateAvailability(Unit unit) {
        ((Unit) unit.slots[6]).height = 1;
        for (int i = 0; i < 3; i++) {
            Unit inventory = Engine.getInventory((Unit) ((Unit) Engine.getRoot().slots[9]).slots[11]);
            boolean owned = Dispatcher.contains(((int[]) unit.slots[7])[i], inventory);
            Unit panel = (Unit) unit.slots[6];
            int state;
            if (owned) {
                state = 0;
            } else {
                state = 1;
            }
            ((int[]) panel.slots[7])[i] = state;
            Unit iconPanel = (Unit) unit.slots[6];
            int icon;
            if (owned) {
                icon = 0;
            } else {
                icon = 29;
            }
            Helper.setItemIcon(i, icon, iconPanel);
        }
    }

    public static Unit getSelectedItem(Unit list) {
        return getItem(list.intSlots[1], list);
    }

    public static void initSlots2(Unit unit) {
        Unit panel;
        Unit first = (Unit) readSlot(0, panel = (Unit) unit.slots[6]);
        unit.slots[9] = first;
        panel.intSlots[1] = 3;
        ByteText text = (ByteText) readSlot(-1, (Unit) unit.slots[6]);
        unit.slots[10] = text;
        Unit sprite = Dispatcher.getSprite(65538);
        unit.slots[11] = sprite;
        if (unit.shortSlots[1] != 0) {
            Unit extra = (Unit) readSlot(18, (Unit) ((Unit) unit.slots[11]).slots[0]);
            unit.slots[12] = extra;
        }
    }

    public static short rowHeight(Unit grid) {
        // Type 179 rows are 6 pixels high and all others 12. addSelectionBar depends on this
        // value.
        if (grid.type != 179) {
            return 12;
        }
        return 6;
    }

    private static void setActiveRecursive(boolean active, Unit node) {
        short type;
        // Children, linked through slots[0], are switched before their parent. The listed types
        // get no message, but deactivating any node that holds the root's focus in slots[4] still
        // resets focus.
        if ((type = node.type) != 192 && type != 212 && type != 83 && type != 89 && type != 21) {
            for (Unit child = (Unit) node.slots[3]; child != null; child = (Unit) child.slots[0]) {
                setActiveRecursive(active, child);
            }
            Unit root;
            if (!active && (root = Engine.getRoot()).slots[4] == node) {
                resetFocus(root, Engine.getRoot());
            }
            int state;
            if (active) {
                state = 1;
            } else {
                state = 0;
            }
            Engine.sendMessage(node, -122, state, node);
            return;
        }
        Unit root;
        if (!active && (root = Engine.getRoot()).slots[4] == node) {
            resetFocus(root, Engine.getRoot());
        }
    }

    public static int getPanelFrame(Unit unit) {
        if (unit.type == 172) {
            return 179;
        }
        return 157;
    }

    public static void layoutScrollBar(Unit unit) {
        Unit content;
        short barHeight = (short) ((content = getChildAt(1, (Unit) unit.slots[1])).height
                - (getChildAt(0, content).height + getChildAt(1, content).height));
        Engine.setSize(Engine.getWidth((Unit) unit.slots[2]), barHeight, (Unit) unit.slots[2]);
        // Shown only when the flag is set and the content is taller than the view. The bar height
        // is the content height minus its first two children.
        if (((Unit) unit.slots[1]).intSlots[1] != 0
                && Engine.getContentHeight((Unit) unit.slots[1]) > getViewHeight((Unit) unit.slots[1])) {
            Helper.setVisible(true, unit);
            Dispatcher.syncScroll(unit);
            return;
        }
        Helper.setVisible(false, unit);
    }

    public static int colorFor(int kind, int level) {
        int color = 3014748;
        // An unknown kind keeps the first color. A level other than 1 or 2 takes each case's last
        // value, except in case 8, which tests level 0 first.
        switch (kind) {
            case 0:
                color = 2916441;
                break;
            case 1:
                color = 2981979;
                break;
            case 2:
                if (level == 2) {
                    color = 3178593;
                    break;
                }
                if (level == 1) {
                    color = 3113055;
                    break;
                }
                color = 3047517;
                break;
            case 3:
                if (level == 2) {
                    color = 3375207;
                    break;
                }
                if (level == 1) {
                    color = 3309669;
                    break;
                }
                color = 3244131;
                break;
            case 4:
                if (level == 2) {
                    color = 3571821;
                    break;
                }
                if (level == 1) {
                    color = 3506283;
                    break;
                }
                color = 3440745;
                break;
            case 5:
                if (level == 2) {
                    color = 3768435;
                    break;
                }
                if (level == 1) {
                    color = 3702897;
                    break;
                }
                color = 3637359;
                break;
            case 6:
                if (level == 2) {
                    color = 3965049;
                    break;
                }
                if (level == 1) {
                    color = 3899511;
                    break;
                }
                color = 3833973;
                break;
            case 7:
                if (level == 2) {
                    color = 4161663;
                    break;
                }
                if (level == 1) {
                    color = 4096125;
                    break;
                }
                color = 4030587;
                break;
            case 8:
                if (level == 0) {
                    color = 4227201;
                    break;
                }
                if (level == 1) {
                    color = 4292739;
                    break;
                }
                color = 4358277;
                break;
            case 9:
                if (level == 2) {
                    color = 4554891;
                    break;
                }
                if (level == 1) {
                    color = 4489353;
                    break;
                }
                color = 4423815;
                break;
            case 10:
                if (level == 2) {
                    color = 4751505;
                    break;
                }
                if (level == 1) {
                    color = 4685967;
                    break;
                }
                color = 4620429;
                break;
            case 11:
                if (level == 2) {
                    color = 4948119;
                    break;
                }
                if (level == 1) {
                    color = 4882581;
                    break;
                }
                color = 4817043;
                break;
            default:
                break;
        }
        return color;
    }

    public static short alignOffset(byte mode, short size, short content) {
        // Mode 0 gives 0, mode 1 gives half the difference, and any other mode gives the full
        // difference. With size 100 and content 40 these are 0, 30 and 60. Content larger than
        // size gives a negative offset.
        int offset = 0;
        if (mode != 0) {
            offset = (short) (size - content);
            if (mode == 1) {
                // centered
                offset >>= 1;
            }
        }
        return (short) offset;
    }

    public static void updateSlotIcon(int slot, Unit panel) {
        Unit owner = (Unit) panel.slots[0];
        Unit root = Engine.getRoot();
        switch (slot) {
            case 0:
                {
                    Unit icon = (Unit) ((Unit) root.slots[9]).slots[15];
                    Helper.setVisible(Dispatcher.isSlotFilled(0, owner), icon);
                    return;
                }
            case 1:
                {
                    Unit icon = (Unit) ((Unit) root.slots[9]).slots[16];
                    Helper.setVisible(Dispatcher.isSlotFilled(1, owner), icon);
                    return;
                }
            case 2:
                Helper.refreshPanel((Unit) ((Unit) root.slots[9]).slots[12]);
                break;
            default:
                break;
        }
    }

    public static Unit getContent(Unit unit) {
        return (Unit) unit.slots[1];
    }

    public static void alignHeader(Unit unit) {
        boolean wide = Engine.isWide(Dispatcher.getSettings());
        Unit title = (Unit) readSlot(6, (Unit) unit.slots[6]);
        // A wide layout moves the title one pixel further, to -56.
        int offset = -55;
        if (wide) {
            offset = -56;
        }
        Engine.setOffset((short) offset, title);
        Dispatcher.invalidate(unit);
    }

    public static boolean hasPrimaryFlag(Unit unit) {
        // Only the low byte of shortSlots[3] is tested. Bit 0 is the primary flag and bit 1 the
        // secondary.
        return ((byte) unit.shortSlots[3] & 1) != 0;
    }

    public static void refreshSlots(Unit root) {
        if (root.type != 231) {
            return;
        }
        Engine.sendCommand(-64, (Unit) ((Unit) root.slots[9]).slots[6]);
        Unit panel = (Unit) ((Unit) root.slots[9]).slots[5];
        for (int i = 0; i < 3; i++) {
            updateSlotIcon(i, panel);
        }
        Engine.setState(1, (Unit) ((Unit) ((Unit) Engine.getRoot().slots[9]).slots[5]).slots[0]);
    }

    public static boolean hasSecondaryFlag(Unit unit) {
        return ((byte) unit.shortSlots[3] & 2) != 0;
    }

    public static int getCombinationIndex(Unit unit) {
        boolean first = Helper.hasPartOne(unit);
        boolean second = Engine.hasPartTwo(unit);
        boolean third = Dispatcher.hasPartThree(unit);
        int index = 0;
        // Index 6 when all three parts are present and slots[3] holds 0 or 3, and 5 otherwise.
        // Pairs give 3, 2 and 4, a single part gives 1, and none gives 0.
        if (first && second && third) {
            if (((Unit) unit.slots[3]).intSlots[0] != 0 && ((Unit) unit.slots[3]).intSlots[0] != 3) {
                index = 5;
            } else {
                index = 6;
            }
        } else if (first && second) {
            index = 3;
        } else if (first && third) {
            index = 2;
        } else if (second && third) {
            index = 4;
        } else if (first || second || third) {
            index = 1;
        }
        return index;
    }

    public static void insertText(int offset, ByteText source, int fieldLength, ByteText target) {
        int length;
        // A source shorter than the field is copied in full, then the remaining fieldLength -
        // length bytes starting at offset + length are passed to copyBytes.
        if ((length = Helper.stringLength(source.bytes)) < fieldLength) {
            for (int i = 0; i < length; i++) {
                target.bytes[offset + i] = source.bytes[i];
            }
            Dispatcher.copyBytes(offset + length, fieldLength - length, target);
            return;
        }
        for (int i = 0; i < fieldLength; i++) {
            target.bytes[offset + i] = source.bytes[i];
        }
        // the rest of the source is inserted, shifting the target's tail
        for (int i = fieldLength; i < length; i++) {
            int pos = offset + i;
            byte value = source.bytes[i];
            int end = Helper.stringLength(target.bytes);
            if (pos <= end) {
                Helper.ensureLength(end + 1, target);
                end++;
                for (; end > pos; end--) {
                    target.bytes[end] = target.bytes[end - 1];
                }
                target.bytes[pos] = value;
            }
        }
    }
}
