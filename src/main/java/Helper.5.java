public class Helper {
    SpriteData owner;
    int frameCount;
    int x;
    int baseScore;
    int y;
    int angle;
    int count;
    boolean dirty2;

    public static void encodeBlock(Unit self) {
        // Phase 0 lays the text out as one line. It stores the line count 1 and a single width in
        // slots[8].
        if (self.phase == 0) {
            self.shortSlots[2] = 1;
            ByteText byteText = (ByteText) self.slots[6];
            int max = self.intSlots[0];
            if (byteText != null && (Unit) self.slots[3] != null) {
                Unit data = (Unit) self.slots[3];
                // Trailing bytes 32 and 29 are trimmed only when limit is 0, and the shorter
                // length is written back to intSlots[0].
                if (self.limit == 0) {
                    // drop trailing spaces and separators
                    while (max > 0 && (byteText.bytes[max - 1] == 32 || byteText.bytes[max - 1] == 29)) {
                        --max;
                    }
                    self.intSlots[0] = max;
                }

                short[] widths = new short[1];
                if ((byte[]) self.slots[2] != null) {
                    short total;
                    // With no style units, or with a length of 0, the width is 0. The sum is cast
                    // to short, so totals above 32767 wrap.
                    if ((Unit[]) self.slots[4] != null && max != 0) {
                        int count = 0;
                        int end = max - 1;
                        // With styled runs, slots[2] maps each run to an index into the style
                        // units in slots[4], and slots[9] holds the start of each run. The style
                        // changes whenever i reaches the next run start.
                        int first = findIndex((short) 0, self);
                        Unit unit = ((Unit[]) self.slots[4])[((byte[]) self.slots[2])[first]];
                        int index;
                        short nextStart = ((short[]) self.slots[9])[index = first + 1];

                        for (int i = 0; i <= end; i++) {
                            if (i >= nextStart) {
                                unit = ((Unit[]) self.slots[4])[((byte[]) self.slots[2])[index]];
                                nextStart = ((short[]) self.slots[9])[++index];
                            }

                            byte b = byteText.bytes[i];
                            boolean isFirst = i == 0;
                            boolean isLast = i == end;
                            count += TextKit.charWidth(b, isFirst, isLast, unit);
                        }

                        total = (short) count;
                    } else {
                        total = 0;
                    }

                    widths[0] = total;
                } else {
                    widths[0] = (short) measureRun(byteText, max, data);
                }

                self.slots[8] = widths;
            } else if (byteText == null) {
                self.intSlots[0] = 0;
            }
            return;
        }

        // wrap the text into lines no wider than the current width
        short width = Ui.widthOf(self);
        Unit data = (Unit) self.slots[3];
        // When the text has styled runs but no style units, the layout is left as it was.
        if ((byte[]) self.slots[2] != null && (Unit[]) self.slots[4] == null) {
            return;
        }

        if (width != 0 && data != null) {
            Unit lineCursor = new Unit(192, 192, 215);
            ByteText byteText = (ByteText) self.slots[6];
            short lineCount = 1;
            int state = 4;
            short breakAt = -1;
            int run = 0;
            int breakWidth = 0;
            boolean forced = false;
            short back = 0;
            reserveLines(lineCursor, 2);
            Ui.setLineStart(lineCursor, 0, 0);
            short pos = 0;
            byte next = byteText.bytes[0];
            Unit nextStyle = TextKit.styleAt((short) 0, self);
            int nextFlags = Ui.charFlags(next);
            // An empty text still gets a closed line 0 and a start for line 1. This gives lastLine
            // 1, the same line count that phase 0 sets.
            if (next == 0) {
                Widgets.setLineEnd(lineCursor, 0, 0);
                Ui.setLineStart(lineCursor, 1, 1);
                lineCount = 2;
            }
            while (next != 0) {
                byte current = next;
                int flags = nextFlags;
                byte following;
                next = following = byteText.bytes[pos + 1];
                nextFlags = Ui.charFlags(following);
                Unit style = nextStyle;
                nextStyle = TextKit.styleAt((short) (pos + 1), self);
                boolean fits = true;
                int withCurrent;
                // The fit test measures the byte as if it ended the line. At exactly the full
                // width it fits only when the next byte has flag 8, so a line may fill the width
                // only if a flag-8 break follows.
                if ((withCurrent = run + TextKit.charWidth(current, run == 0, true, style)) > width) {
                    fits = false;
                } else if (withCurrent == width) {
                    fits = (nextFlags & 8) != 0;
                }
                // The running width adds the byte as a non-final character, which can differ from
                // the width measured for the fit test.
                run += TextKit.charWidth(current, run == 0, false, style);
                boolean breakFound = false;
                // For a 13,10 pair the 13 is not handled on its own. Setting forced makes a 0x10
                // break on the following byte back up two bytes, so both bytes drop off the line.
                if (current == 13 && following == 10) {
                    forced = true;
                } else {
                    if ((flags & 0x10) != 0) {
                        short skip = (short) ((forced ? 1 : 0) + 1);
                        // Break bytes next to each other add to back, so a run of them is removed
                        // from the end of the line. For example, flag-8 bytes at 9 and 10 give
                        // breakAt 10 and back 2.
                        if (state == 1 && breakAt == pos - skip) {
                            back += skip;
                        } else {
                            back = skip;
                        }
                        state = 0;
                        breakFound = true;
                    } else if (state > 0 && (flags & 8) != 0) {
                        // Byte -83 counts as a flag-8 break only while it still fits. Its skip is
                        // 0, so it stays on the line.
                        if (current != -83 || fits) {
                            int skip = 1;
                            if (current == -83) {
                                skip = 0;
                            }
                            if (state == 1 && breakAt == pos - 1) {
                                back += skip;
                            } else {
                                back = (short) skip;
                            }
                            state = 1;
                            breakFound = true;
                        }
                    } else if (state >= 3 && (flags & 0x20) != 0) {
                        state = 3;
                        back = 1;
                        breakFound = true;
                    }

                    if (fits) {
                        // A break between a flag-4 byte and a following flag-2 byte keeps both
                        // bytes (back 0).
                        if (state >= 2 && (flags & 4) != 0 && (nextFlags & 2) != 0) {
                            state = 2;
                            back = 0;
                            breakFound = true;
                        }

                        // The byte before the terminator always ends a line. When it is not itself
                        // a break, back is 0 and nothing is trimmed.
                        if (state != 0 && following == 0) {
                            state = 0;
                            if (!breakFound) {
                                back = 0;
                            }

                            breakFound = true;
                        }
                    } else if (state == 4) {
                        breakAt = (short) (pos - 1);
                        breakWidth = run - TextKit.charWidth(current, run == 0, false, style);
                    }

                    if (breakFound) {
                        breakAt = pos;
                        breakWidth = run;
                    }

                    // Both a hard break and an overflow cut at breakAt. pos jumps back there, so
                    // the bytes after the break are measured again on the new line once pos++
                    // runs.
                    if (state == 0 || !fits) {
                        pos = breakAt;
                        byte last = byteText.bytes[breakAt];
                        Unit lastStyle = TextKit.styleAt(breakAt, self);

                        // This loop walks breakAt back over the back bytes and subtracts their
                        // widths. The line ends on the last byte kept, and the next line starts at
                        // pos + 1. The >= 0 guard stops a read at index -1.
                        while (pos - back < breakAt) {
                            breakWidth = breakWidth - TextKit.charWidth(last, breakWidth == 0, false, lastStyle);
                            if (--breakAt >= 0) {
                                last = byteText.bytes[breakAt];
                                lastStyle = TextKit.styleAt(breakAt, self);
                            }
                        }

                        // On a non-empty line the last kept byte is measured again as a final
                        // character, so the stored width matches how the line ends.
                        if (breakAt > lineStart(lineCursor, lineCount - 1)) {
                            int trimmed = breakWidth - TextKit.charWidth(last, breakWidth == 0, false, lastStyle);
                            breakWidth = trimmed + TextKit.charWidth(last, trimmed == 0, true, lastStyle);
                        }

                        reserveLines(lineCursor, lineCount + 1);
                        ((int[]) lineCursor.slots[0])[(lineCount - 1) * 3 + 2] = breakWidth;
                        Widgets.setLineEnd(lineCursor, lineCount - 1, breakAt);
                        Ui.setLineStart(lineCursor, lineCount, pos + 1);
                        lineCount++;
                        next = byteText.bytes[pos + 1];
                        nextStyle = TextKit.styleAt((short) (pos + 1), self);
                        nextFlags = Ui.charFlags(next);
                        breakAt = -1;
                        run = 0;
                        forced = false;
                        state = 4;
                        back = 0;
                    }
                }

                pos++;
            }

            // The last break starts a record at the terminator. The record added here is a
            // sentinel with end -1. lastLine therefore equals the number of real lines, and
            // lineWidths holds one width per real line.
            reserveLines(lineCursor, lineCount + 1);
            Ui.setLineStart(lineCursor, lineCount, pos);
            Widgets.setLineEnd(lineCursor, lineCount, -1);
            int lastLine;
            int[] lines = new int[(lastLine = lineCount - 1) + 1];

            // low half holds the line start, high half the second field of the line record
            for (int i = 0; i <= lastLine; i++) {
                // The short cast sign-extends, but the next statement replaces the whole high
                // half, so only the low 16 bits of the start remain.
                lines[i] = (short) lineStart(lineCursor, i) | lines[i] & ~0xffff;
                lines[i] = ((int[]) lineCursor.slots[0])[i * 3 + 1] << 16 | lines[i] & 0xffff;
            }

            short[] lineWidths = new short[lastLine];

            for (int i = 0; i < lastLine; i++) {
                lineWidths[i] = (short) ((int[]) lineCursor.slots[0])[i * 3 + 2];
            }

            self.slots[7] = lines;
            self.slots[8] = lineWidths;
            self.shortSlots[3] = width;
            self.shortSlots[2] = (short) lastLine;
            // Height leaves out the spacing after the last line. For example, 3 lines of height 12
            // with spacing 2 give 34.
            Ui.setSize(width, (short) (lastLine * lineHeight(self) - lineSpacing(self)), self);
        }
    }

    public static int measureRun(ByteText source, int byteCount, Unit layout) {
        return TextKit.measureRange(source, 0, byteCount, true, true, layout);
    }

    public static void applyCommand(Unit self) {
        short i = self.stateFlag;
        if (i != 146) {
            if (i != 202) {
                if (i != 224) {
                    // idle holds only when intSlots[0] is 0 or 1 and intSlots[1] is at most 0.
                    boolean idle = !(self.intSlots[0] != 0 && self.intSlots[0] != 1 || self.intSlots[1] > 0);
                    self.active = (short) (idle ? 1 : 0);
                    return;
                }

                Widgets.reset((Unit) self.slots[0]);
                Unit script;
                resetCursor(script = (Unit) ((Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[11]);
                // run the script until its end marker
                while (TextKit.scriptByte(script.intSlots[1], script) != -124) {
                    int position;
                    script.intSlots[1] = position = script.intSlots[1] + 1;
                    int op = TextKit.scriptByte(position, script);
                    if (op == -125) {
                        int keyPosition;
                        script.intSlots[1] = keyPosition = script.intSlots[1] + 1;
                        int key = TextKit.scriptByte(keyPosition, script);
                        int valuePosition;
                        script.intSlots[1] = valuePosition = script.intSlots[1] + 1;
                        int value = TextKit.scriptByte(valuePosition, script);
                        Unit target;
                        // A target whose stateFlag is not 124 only gets the property. A 124 target
                        // also passes key 0 and key 13 on to the units in its slots 14 and 18.
                        if ((target = (Unit) self.slots[0]).stateFlag != 124) {
                            Widgets.setProperty(key, value, target);
                            continue;
                        }
                        Widgets.setProperty(key, value, target);
                        if (key == 0) {
                            TextKit.applyValue(value, (Unit) target.slots[14]);
                        } else if (key == 13) {
                            TextKit.applyValue(value, (Unit) target.slots[18]);
                        }
                        continue;
                    }
                    if (op == -126) {
                        Unit panel = (Unit) self.slots[1];
                        clearLayout(panel);
                        Ui.setActive(false, panel);
                        Unit messagePanel = (Unit) self.slots[1];
                        int textPosition;
                        script.intSlots[1] = textPosition = script.intSlots[1] + 1;
                        Widgets.showMessage(lookupText(TextKit.scriptByte(textPosition, script)), messagePanel);
                    }
                }

                return;
            }

            int selected = Ui.selectedIndex((Unit) ((Unit) Ui.root().slots[9]).slots[11]);
            self.intSlots[0] = selected;
            Unit field = (Unit) self.slots[4];
            ByteText text = new ByteText(self.intSlots[0], (byte) 0);
            Ui.append(Ui.text(":").bytes, text);
            Ui.append(new ByteText(0, (byte) 0).bytes, text);
            Ui.append(new ByteText(0, (byte) 0).bytes, text);
            Ui.setText(new ByteText(text), field);
            return;
        }

        Unit button = (Unit) Widgets.childAt(3, (Unit) ((Unit) self.slots[1]).slots[0]);
        Unit player;
        // When flag 1 is clear and a selection exists, the button shows frame 12 for kind 2 and
        // frame 9 for any other kind. Pair 3/4 is enabled in both cases.
        boolean pairedKind = Ui.selection((Unit) (player = (Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[10]) != null
                && Ui.kindOf(Ui.selection((Unit) player.slots[10])) == 2;
        boolean showPaired = pairedKind && !((boolean[]) self.slots[3])[1];
        Unit playerAgain;
        boolean otherKind = Ui.selection((Unit) (playerAgain = (Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[10]) != null
                && Ui.kindOf(Ui.selection((Unit) playerAgain.slots[10])) != 2;
        boolean showOther = otherKind && !((boolean[]) self.slots[3])[1];
        boolean enableSecond = !((boolean[]) self.slots[3])[2];
        boolean enableThird = !((boolean[]) self.slots[3])[3];
        boolean enableFirst = !((boolean[]) self.slots[3])[0];
        if (showPaired) {
            Ui.setFrame((short) 12, button);
        } else if (showOther) {
            Ui.setFrame((short) 9, button);
        }

        setButtonPair(3, 4, showOther || showPaired, self);
        setButtonPair(7, 8, enableThird, self);
        setButtonPair(5, 6, enableSecond, self);
        setButtonPair(1, 2, enableFirst, self);
    }

    public static boolean hasPendingSegment(Unit self) {
        if (((Unit) self.slots[3]).intSlots[0] != 2) {
            return true;
        }
        return false;
    }

    public static ByteText buildOpcode(Unit self) {
        ByteText byteText = null;
        int level = Widgets.level((Unit) ((Unit) Ui.root().slots[9]).slots[11]);
        // Case 0 picks a text by state. A unit in slots[11] gives 180 for stateFlag 172 and 158
        // otherwise. Level 6 gives 125. Any other level gives 120 + level, so level 2 gives 122.
        switch (self.intSlots[5]) {
            case 0: {
                int textId;
                if ((Unit) ((Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[11] != null) {
                    if (((Unit) ((Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[11]).stateFlag == 172) {
                        textId = 180;
                    } else {
                        textId = 158;
                    }
                } else if (level == 6) {
                    textId = 125;
                } else {
                    textId = level + 120;
                }

                byteText = lookupText(textId);
                break;
            }
            case 1: {
                int affordable = -1;
                Unit inventory = (Unit) ((Unit) ((Unit) Ui.root().slots[9]).slots[12]).slots[1];
                int[] counts;
                int tier;
                // pickSlot results 0 to 3 map to tiers 1 to 4, and any other result maps to -1.
                switch (pickSlot(counts = (int[]) ((Unit) ((Unit) Ui.root().slots[9]).slots[15]).slots[1])) {
                    case 0:
                        tier = 1;
                        break;
                    case 1:
                        tier = 2;
                        break;
                    case 2:
                        tier = 3;
                        break;
                    case 3:
                        tier = 4;
                        break;
                    default:
                        tier = -1;
                        break;
                }

                int candidate = tier;
                // The current slot's own amount is left out of the sum, and the level bonus is
                // added before comparing with the cost.
                if (Ui.sum((int[]) inventory.slots[2]) - ((int[]) inventory.slots[2])[inventory.intSlots[0]] + bonusFor(level) >= Ui.costOf(tier)) {
                    affordable = tier;
                }

                byteText = lookupText(127);
                // A unit in slots[11] takes priority over the affordable and cost messages. After
                // it come the affordable message, then the cost message, then text 127.
                if ((Unit) ((Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[11] != null) {
                    int textId;
                    if (((Unit) ((Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[11]).stateFlag == 172) {
                        textId = 181;
                    } else {
                        textId = 159;
                    }

                    byteText = lookupText(textId);
                    break;
                }

                if (affordable != -1) {
                    ByteText message = new ByteText(lookupText(126));
                    byteText = message;
                    // Tier 1 gives label 17, and each higher tier gives the next label.
                    ByteText itemName = Widgets.label(affordable + 17 - 1);
                    Ui.concat(message, new ByteText(symbolText((byte) -78)), itemName);
                    break;
                }

                int slotKind = pickSlot(counts);
                int slot = 0;
                boolean allFilled;
                // The scan looks for a slot of the same kind that is empty, or for the current
                // slot when the level gives no bonus. Checking all 12 without a match means every
                // slot is filled.
                while (true) {
                    if (slot >= 12) {
                        allFilled = true;
                        break;
                    }
                    if (slotKind == TextKit.slotKind(slot)) {
                        int currentLevel = Widgets.level((Unit) ((Unit) Ui.root().slots[9]).slots[11]);
                        if (((int[]) inventory.slots[2])[slot] == 0 && slot != inventory.intSlots[0]
                                || slot == inventory.intSlots[0] && bonusFor(currentLevel) == 0) {
                            allFilled = false;
                            break;
                        }
                    }
                    slot++;
                }

                if (!allFilled && candidate != -1) {
                    int cost = Ui.costOf(candidate);
                    ByteText message = new ByteText(lookupText(129));
                    ByteText prefix = new ByteText(symbolText((byte) -72));
                    ByteText amount = new ByteText(Ui.text(""));
                    byte[] digits = new byte[16];
                    int start;
                    // writeDigits returns the index where the digits start in the 16-byte buffer.
                    // The bytes from there to the end are appended.
                    TextKit.appendBytes(digits, start = TextKit.writeDigits(digits, cost), 16 - start, amount);
                    Ui.concat(message, prefix, amount);
                    byteText = message;
                }
                break;
            }
            default:
                break;
        }

        return byteText;
    }

    public static void renderLine(Unit self) {
        // Only indices 0 to 11 are rendered. Any other index leaves the view untouched.
        if (self.intSlots[2] >= 0 && self.intSlots[2] < 12) {
            ByteText byteText = new ByteText(lookupText(Ui.textId(self.intSlots[2], false)));
            short maxWidth = Ui.widthOf(Widgets.frameOf((Unit) self.slots[26]));
            Unit font = (Unit) ((Unit) self.slots[26]).slots[3];
            // Shortening starts when the text is wider than maxWidth, but the trim loop stops only
            // once the text is narrower than maxWidth.
            if (Ui.measure(byteText, font) > maxWidth) {
                TextKit.shorten(byteText);
                if (byteText.bytes[0] != 0) {
                    // cut characters before the ellipsis until the text fits
                    Ui.append(Ui.text("...").bytes, byteText);
                    for (int measured = Ui.measure(byteText, font); measured >= maxWidth; measured = Ui.measure(byteText, font)) {
                        TextKit.delete(textLength(byteText.bytes) - 4, 1, byteText);
                    }
                    while (byteText.bytes[textLength(byteText.bytes) - 2] == 32) {
                        TextKit.delete(textLength(byteText.bytes) - 2, 1, byteText);
                    }
                } else {
                    // If shorten leaves nothing, the text becomes a single space instead of an
                    // ellipsis.
                    Ui.append(Ui.text(" ").bytes, byteText);
                }
            }
            Ui.setText(byteText, (Unit) self.slots[26]);
            setVisible(true, (Unit) self.slots[25]);
            Unit player = (Unit) ((Unit) Ui.root().slots[9]).slots[11];
            if (hasEntry(self.intSlots[2], player)) {
                Unit items = (Unit) ((Unit) ((Unit) Ui.root().slots[9]).slots[11]).slots[10];
                int category;
                if ((category = Ui.category(Widgets.itemAt(self.intSlots[2], items))) != -1 && category != 6) {
                    short[] image = (short[]) Widgets.childAt(category + 20, (Unit) ((Unit) self.slots[1]).slots[0]);
                    setVisible(true, (Unit) self.slots[18]);
                    TextKit.setImage(image, (Unit) self.slots[18]);
                    Unit icon = (Unit) self.slots[21];
                    Ui.setIcon(TextKit.iconFor(category, 0, (Unit) self.slots[4]), icon);
                    setVisible(true, (Unit) self.slots[21]);
                    Unit iconView = (Unit) self.slots[21];
                    // The icon is centered in slots[28]. For example, widths 40 and 16 give x 12.
                    Ui.setPosition((short) ((Ui.widthOf((Unit) self.slots[28]) - Ui.widthOf((Unit) self.slots[21])) / 2), (short) 0, iconView);
                    Unit owner = (Unit) ((Unit) Ui.root().slots[9]).slots[11];
                    setVisible(Widgets.isAvailable(self.intSlots[2], owner), (Unit) self.slots[20]);
                    return;
                }

                setVisible(false, (Unit) self.slots[21]);
                setVisible(false, (Unit) self.slots[18]);
                setVisible(false, (Unit) self.slots[20]);
                return;
            }

            // The row in slots[25] stays visible without an entry only when it is pinned.
            if (!Widgets.isPinned(self)) {
                setVisible(false, (Unit) self.slots[25]);
            }

            setVisible(false, (Unit) self.slots[21]);
            setVisible(false, (Unit) self.slots[18]);
            setVisible(false, (Unit) self.slots[20]);
        }
    }

    public static void releaseBuffer(Unit source, Unit layout, Unit target) {
        TextKit.load((byte[]) source.slots[0], Ui.sizeOf(layout), target);
        target.slots[0] = null;
    }

    public static void resetContexts(Unit panel, int size, Unit context) {
        Unit part0 = Widgets.part(0, panel);
        Unit part1 = Widgets.part(1, panel);
        Unit part2 = Widgets.part(2, panel);
        Unit part3 = Widgets.part(3, panel);
        Unit part4 = Widgets.part(4, panel);
        Unit part5 = Widgets.part(5, panel);
        // A size of 0 or less skips resizing, and a null context skips reassignment.
        if (size > 0) {
            Ui.setSize((short) size, splitSize(Ui.widthOf(panel), panel.baseScore)[1], panel);
            // Parts are paired 0/1, 2/3 and 4/5. The first part of a pair is narrowed by its
            // partner's split, and the partner is then placed after it. Each resize comes before
            // the matching placement because the placement reads the new width.
            Ui.setSize((short) (size - splitSize(Ui.widthOf(part1), part1.baseScore)[0]), splitSize(Ui.widthOf(part0), part0.baseScore)[1], part0);
            Ui.setPosition(splitSize(Ui.widthOf(part0), part0.baseScore)[0], splitSize(part1.cursor, Ui.heightOf(part1))[1], part1);
            Ui.setSize((short) (size - splitSize(Ui.widthOf(part3), part3.baseScore)[0]), splitSize(Ui.widthOf(part2), part2.baseScore)[1], part2);
            Ui.setPosition(splitSize(Ui.widthOf(part2), part2.baseScore)[0], splitSize(part3.cursor, Ui.heightOf(part3))[1], part3);
            Ui.setSize((short) (size - splitSize(Ui.widthOf(part5), part5.baseScore)[0]), splitSize(Ui.widthOf(part4), part4.baseScore)[1], part4);
            Ui.setPosition(splitSize(Ui.widthOf(part4), part4.baseScore)[0], splitSize(part5.cursor, Ui.heightOf(part5))[1], part5);
        }

        if (context != null) {
            part0.slots[3] = context;
            TextKit.refreshItem(part0.intSlots[0], part0);
            part1.slots[3] = context;
            TextKit.refreshItem(part1.intSlots[0], part1);
            part2.slots[3] = context;
            TextKit.refreshItem(part2.intSlots[0], part2);
            part3.slots[3] = context;
            TextKit.refreshItem(part3.intSlots[0], part3);
            part4.slots[3] = context;
            TextKit.refreshItem(part4.intSlots[0], part4);
            part5.slots[3] = context;
            TextKit.refreshItem(part5.intSlots[0], part5);
        }
    }

    public static void setTableEntry(int index, int value, Unit unit) {
        // intSlots[1] is reset on every write. The value is cast to short, so values outside the
        // short range wrap.
        unit.intSlots[1] = 0;
        short[] table = (short[]) unit.slots[8];
        table[index] = (short) value;
    }
}
