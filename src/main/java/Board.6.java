public class Board {
    int count;
    boolean dirty;
    int count2;

    public static boolean handleCode(int widgetId, Unit panel) {
        boolean handled = true;
        Unit sourceCell = (Unit) panel.slots[0];
        if (widgetId == -61) {
            Unit target;
            if ((target = Dispatcher.getTarget(sourceCell)) != null) {
                openTarget(target);
            }
        } else if (widgetId == -62) {
            Unit target;
            if ((target = Dispatcher.getTarget(sourceCell)) != null) {
                Helper.refreshStatus(target);
            }
        } else {
            handled = false;
        }
        boolean result = handled;
        if (!handled) {
            boolean matched = true;
            Unit first = (Unit) panel.slots[0];
            switch (widgetId) {
                case -75:
                    processSelectEvent(panel);
                    break;
                case -74: {
                    int[] codes = new int[]{-11, -10, -4, -9, 0};
                    // The trailing 0 is the sentinel. It must stay last, or the loop runs past the
                    // array.
                    for (int i = 0; codes[i] != 0; i++) {
                        appendNode(createByCode(codes[i], panel), (Unit) panel.slots[0]);
                    }
                    Engine.showItem(Dispatcher.getTarget((Unit) panel.slots[0]), panel);
                    break;
                }
                case -73: {
                    // The queue is drained before the new item is built, so the appended item
                    // starts from the drained state.
                    drainQueue(first);
                    Unit item = createByCode(-11, panel);
                    appendNode(item, (Unit) panel.slots[0]);
                    Engine.showItem(item, panel);
                    break;
                }
                case -72: {
                    Unit target;
                    // Targets of kind 35 are never linked.
                    if ((target = Dispatcher.getTarget((Unit) panel.slots[0])) != null && getKind(target) != 35) {
                        linkTo(target, (Unit) panel.slots[1]);
                    }
                    break;
                }
                case -60:
                    processSelectEvent(panel);
                    break;
                case -47:
                    drainQueue(first);
                    break;
                default: {
                    Unit item;
                    // Any code no earlier case matched is tried through createByCode, whose
                    // fallback builds a menu item. So the third switch below sees a code only when
                    // both createByCode and that fallback give null. Codes 6, 54 and 93 reach it
                    // only that way.
                    if ((item = createByCode(widgetId, panel)) != null) {
                        appendNode(item, (Unit) panel.slots[0]);
                        Engine.showItem(item, panel);
                        break;
                    }
                    matched = false;
                    break;
                }
            }
            result = matched;
        }
        if (!result) {
            Unit root = Engine.getGameRoot();
            // Read before the switch, so whenever this stage is reached, root.slots[9] must hold a
            // Unit whose slots[15] is a Unit, even for codes that never use it.
            Unit settings = (Unit) ((Unit) root.slots[9]).slots[15];
            boolean matched = true;
            switch (widgetId) {
                case -81: {
                    // When the session is already indexed, code -32 is posted instead of resetting
                    // the mode.
                    if (Dispatcher.indexOf((Unit) ((Unit) root.slots[9]).slots[12]) != -1) {
                        Engine.postCode(-32, panel);
                        break;
                    }
                    Engine.setMode(0, (Unit) ((Unit) root.slots[9]).slots[12]);
                    Engine.postCode(4, panel);
                    break;
                }
                case -66: {
                    Engine.clearState(root);
                    // -73 is a code this method handles in its second stage by draining the queue
                    // and appending a fresh -11 item.
                    Engine.postCode(-73, panel);
                    break;
                }
                case -65: {
                    Engine.setMode(1, (Unit) ((Unit) root.slots[9]).slots[12]);
                    Engine.postCode(4, panel);
                    break;
                }
                case -64: {
                    Unit target;
                    if ((target = Dispatcher.getTarget((Unit) panel.slots[0])) != null) {
                        Dispatcher.release(target);
                    }
                    break;
                }
                case -63: {
                    Engine.setMode(0, (Unit) ((Unit) root.slots[9]).slots[12]);
                    Engine.postCode(4, panel);
                    break;
                }
                case -59:
                    Helper.applyRoot(root);
                    break;
                case -58:
                    settings.mode = 0;
                    break;
                case -57:
                    settings.mode = 1;
                    break;
                case -56:
                    Engine.setOption(false, Dispatcher.currentUnit());
                    break;
                case -55:
                    Engine.setOption(true, Dispatcher.currentUnit());
                    break;
                case -49:
                    Engine.setActive(false);
                    break;
                case -48:
                    Engine.setActive(true);
                    break;
                case 6: {
                    Dispatcher.resetLayout((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                    Engine.postCode(-47, panel);
                    Engine.postCode(-11, panel);
                    break;
                }
                case 54: {
                    Engine.setMode(3, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                    Engine.postCode(-73, panel);
                    break;
                }
                case 93: {
                    Engine.setMode(8, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]);
                    Engine.postCode(4, panel);
                    break;
                }
                default:
                    matched = false;
                    break;
            }
            result = matched;
        }
        return result;
    }

    public static boolean isSlotSet(Unit panel) {
        int[] slots = (int[]) panel.slots[1];
        int index = panel.intSlots[0];
        // intSlots[0] must be a valid index into the int array in slots[1].
        return slots[index] == 1;
    }

    public static Unit createByCode(int widgetId, Unit panel) {
        Unit created = null;
        Unit session = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12];
        switch (widgetId) {
            case -43:
                created = new Unit(27, 2457675, -66, -60, 10);
                break;
            case -32:
                created = new Unit(26, 2457675, -65, -63, 9);
                break;
            case -31:
                created = new Unit(25, 2457675, 6, -60, 8);
                break;
            case -30:
                created = new Unit(24, 2457675, -59, -60, 7);
                break;
            case -29:
                created = new Unit(9, 2097216, 14);
                break;
            case -28:
                created = new Unit(10, 2162754, 151);
                break;
            case -27:
                created = new Unit(11, 2129985, 151);
                break;
            case -26:
                created = new Unit(16, 2293830, 191);
                break;
            case -24:
                created = new Unit(15, 2555982, 213);
                break;
            case -23:
                created = new Unit(14, 2195523, 5, 208, (byte) 0);
                break;
            case -22:
                created = new Unit(14, 2195523, 4, 208, (byte) 0);
                break;
            case -21:
                created = new Unit(14, 2195523, 3, 208, (byte) 0);
                break;
            case -20:
                created = new Unit(14, 2195523, 2, 208, (byte) 0);
                break;
            case -19:
                created = new Unit(14, 2195523, 1, 208, (byte) 0);
                break;
            case -18:
                created = new Unit(14, 2195523, 0, 208, (byte) 0);
                break;
            case -17:
                created = new Unit(13, 2228292, 95);
                break;
            case -16:
                created = new Unit(12, 2261061, 183);
                break;
            case -15:
                created = new Unit(17, 2359368, 92);
                break;
            case -14:
                // Posting -47 first drains the queue before the new item is built. Cases 2 and 4
                // do the same.
                Engine.postCode(-47, panel);
                created = new Unit(19, 2424906, 120);
                break;
            case -13:
                Engine.postCode(-47, panel);
                created = new Unit(124);
                break;
            case -12: {
                Unit owner = (Unit) panel.slots[0];
                // Appends a default -11 style item to the owner and resets the mode before
                // building from the session.
                appendNode(new Unit(8, 2326599, 20), owner);
                Engine.setMode(0, session);
                created = new Unit((Unit) session.slots[1], 141);
                break;
            }
            case -11:
                created = new Unit(8, 2326599, 20);
                break;
            case -10:
                created = new Unit(3, 2031678, 3000, 133, (byte) 0);
                break;
            case -9:
                created = new Unit(5, 2392137, -48, 11, -49, 12, 3, 14, 171);
                break;
            case -4:
                created = new Unit(2, 2064447, 6000, 99, (byte) 0);
                break;
            case 1:
                created = new Unit(185);
                break;
            case 2:
                Engine.postCode(-47, panel);
                created = new Unit(104);
                break;
            case 4: {
                Engine.postCode(-47, panel);
                Unit current = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12];
                created = null;
                // Types 1 and 6 choose by the session's array total: a total of zero or less gives
                // the same item as code -11. Types not listed here leave created null, so the
                // menu-item fallback builds it.
                if (Engine.getType(current) != 1 && Engine.getType(current) != 6) {
                    if (Engine.getType(current) == 2) {
                        created = new Unit(185);
                    } else if (Engine.getType(current) == 3) {
                        created = new Unit(196);
                    } else if (Engine.getType(current) == 4) {
                        if (Helper.isReady((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                            created = new Unit(124);
                        } else {
                            created = new Unit(104);
                        }
                    } else if (Engine.getType(current) == 5) {
                        created = new Unit(175);
                    } else if (Engine.getType(current) == 7) {
                        created = new Unit(72);
                    }
                } else {
                    int[] arr = (int[]) ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1]).slots[2];
                    if (Engine.sumArray(arr) <= 0) {
                        created = new Unit(8, 2326599, 20);
                    } else {
                        created = new Unit((Unit) current.slots[1], 141);
                    }
                }
                break;
            }
            case 18:
                created = new Unit(31);
                break;
            case 19:
                created = new Unit(43);
                break;
            case 20:
                created = new Unit(164);
                break;
            case 22:
                // The first child is removed before delegating to code 18. The recursion is one
                // level deep because 18 to 20 don't recurse. Cases 23 and 24 pair with 19 and 20
                // the same way.
                Dispatcher.removeFirstChild((Unit) panel.slots[0]);
                created = createByCode(18, panel);
                break;
            case 23:
                Dispatcher.removeFirstChild((Unit) panel.slots[0]);
                created = createByCode(19, panel);
                break;
            case 24:
                Dispatcher.removeFirstChild((Unit) panel.slots[0]);
                created = createByCode(20, panel);
                break;
            default:
                break;
        }

        // codes not handled here are built as menu items
        if (created == null) {
            created = Helper.buildMenuItem(widgetId, panel);
        }

        return created;
    }

    public static int getHeaderByte(Unit unit) {
        Unit header = (Unit) unit.slots[4];
        byte[] bytes = (byte[]) header.slots[0];
        // The byte is sign-extended, so the result lies in -128 to 127. The array needs at least
        // two entries.
        return bytes[1];
    }

    public static void relayout(ByteText barLabel, ByteText cancelLabel, ByteText topLabel, ByteText bottomLabel, Unit modal) {
        Dispatcher.setEnabled(true, modal);
        Unit innerBox = getNodeAt(0, (Unit) modal.slots[2]);
        Unit bar = getNodeAt(4, innerBox);
        int barIndex = indexOfEntry(bar);
        Unit barOriginalParent = getTarget(bar);
        // The bar is detached while text and sizes are recomputed, then put back under its
        // original parent.
        Dispatcher.insertChild(null, bar);
        Engine.setText(new ByteText(barLabel), bar);
        Helper.toPair(Engine.getWidth(innerBox), innerBox.result);
        // Four line heights plus two, e.g. a line height of 12 gives a yPos of 50.
        int yPos = 4 * Helper.getLineHeight(bar) + 1 + 1;
        computeTotals(modal);
        Engine.setSize(Helper.toPair(Engine.getWidth(innerBox), innerBox.result)[0], (short) yPos, innerBox);
        Unit cancel = getNodeAt(0, innerBox);
        Unit label = getNodeAt(1, innerBox);
        Unit barLabelNode = getNodeAt(2, innerBox);
        Unit cancelLabelNode = getNodeAt(3, innerBox);
        Engine.setSize(Helper.toPair(Engine.getWidth(barLabelNode), barLabelNode.result)[0], (short) (yPos - Helper.toPair(Engine.getWidth(cancel), cancel.result)[1]), barLabelNode);
        Engine.setPosition(Helper.toPair(barLabelNode.cursor, Engine.getTop(barLabelNode))[0], Helper.toPair(Engine.getWidth(cancel), cancel.result)[1], barLabelNode);
        Engine.setSize(Helper.toPair(Engine.getWidth(cancelLabelNode), cancelLabelNode.result)[0], (short) (yPos - Helper.toPair(Engine.getWidth(label), label.result)[1]), cancelLabelNode);
        Dispatcher.insertChild(barOriginalParent, bar);
        // restore the bar's original position among its siblings
        if (barIndex != -1 && barIndex != Helper.childCount(barOriginalParent) - 1) {
            Helper.moveBefore(bar, getNodeAt(barIndex, barOriginalParent), barOriginalParent);
        }

        // Centers the bar vertically in yPos, e.g. a yPos of 50 and a bar height of 20 give a top
        // of 15.
        Engine.setPosition(Helper.toPair(bar.cursor, Engine.getTop(bar))[0], (short) ((yPos - Helper.toPair(Engine.getWidth(bar), bar.result)[1]) / 2), bar);
        Unit frame = getNodeAt(1, (Unit) modal.slots[2]);
        Engine.setPosition(Helper.toPair(frame.cursor, Engine.getTop(frame))[0], (short) yPos, frame);
        setLabel(0, cancelLabel, modal);
        setLabel(1, topLabel, modal);
        setLabel(2, bottomLabel, modal);
        // With a nonzero result the labels are kept as fresh copies in slots 3 to 5, so later
        // changes to the arguments don't reach the modal.
        if (modal.result != 0) {
            modal.slots[3] = null;
            modal.slots[4] = null;
            modal.slots[5] = null;
            ByteText temp = new ByteText(cancelLabel);
            modal.slots[3] = temp;
            temp = new ByteText(topLabel);
            modal.slots[4] = temp;
            temp = new ByteText(bottomLabel);
            modal.slots[5] = temp;
        }

        Dispatcher.rearrangePieces(modal);
    }

    public static boolean handleEvent(Unit panel, int code, int arg, Unit target) {
        short kind;
        // Dispatch is by the target's stateFlag. 142 handles state codes, 131 goes straight to the
        // generic handler, 42 adds click selection, and 12 manages the slots[4] stack. Any other
        // flag returns false.
        if ((kind = target.stateFlag) != 142) {
            if (kind != 131) {
                if (kind != 42) {
                    if (kind != 12) {
                        return false;
                    }
                    boolean handled;
                    switch (code) {
                        case -118:
                            Dispatcher.insertChild(null, panel);
                            handled = true;
                            break;
                        case -117: {
                            Unit root = Engine.getGameRoot();
                            // shortSlots[6] is narrowed to a byte and acts as the mode. 1 takes
                            // the top from root.slots[5] and makes target the new root.slots[5]. 2
                            // detaches the top. Any other value only relinks.
                            byte s = (byte) root.shortSlots[6];
                            Unit top;
                            if (s == 1) {
                                top = (Unit) root.slots[5];
                            } else {
                                top = (Unit) target.slots[4];
                            }
                            Unit sibling = null;
                            if (top != null) {
                                // The top's target is carried over only when target has none of
                                // its own.
                                if (getTarget(target) == null) {
                                    sibling = getTarget(top);
                                }
                                if (s == 1) {
                                    Engine.sendEvent(top, -116, -1, target);
                                    root.slots[5] = target;
                                } else if (s == 2) {
                                    Dispatcher.insertChild(null, top);
                                }
                                if (sibling != null) {
                                    Dispatcher.insertChild(sibling, target);
                                }
                            }
                            // Both root counters are reset after every -117, whichever mode ran.
                            root.intSlots[1] = 0;
                            processOp2(target, Engine.getGameRoot());
                            root.shortSlots[6] = 0;
                            handled = true;
                            break;
                        }
                        case -116: {
                            Unit next;
                            // Walks the slots[4] chain from panel up to target, unlinking each
                            // node before telling it to detach with -118. target must be reachable
                            // on this chain, or node becomes null.
                            for (Unit node = panel; node != target; node = next) {
                                next = (Unit) node.slots[4];
                                node.slots[4] = null;
                                Engine.sendEvent(node, -118, -1, next);
                            }
                            handled = true;
                            break;
                        }
                        case -115:
                            if ((Unit) target.slots[4] != null) {
                                Dispatcher.insertChild(null, target);
                                Engine.sendEvent(panel, code, arg, (Unit) target.slots[4]);
                            } else {
                                Unit root = Engine.getGameRoot();
                                Engine.sendEvent((Unit) root.slots[5], -116, -1, target);
                                root.slots[5] = target;
                                root.shortSlots[6] = 0;
                                Unit current = Engine.getGameRoot();
                                Unit head = (Unit) current.slots[5];
                                Unit stack = (Unit) head.slots[4];
                                if (stack != null) {
                                    Unit state = Engine.getGameRoot();
                                    state.shortSlots[6] = 1;
                                    processOp2(state, Engine.getGameRoot());
                                    Engine.sendEvent((Unit) state.slots[5], -117, -3, stack);
                                } else {
                                    processOp2(current, Engine.getGameRoot());
                                    current.slots[5] = null;
                                    Dispatcher.insertChild(null, head);
                                }
                            }
                            handled = true;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                    return handled;
                }
                // After a -124 click selects the first item containing panel, the event still
                // falls through to the generic handler.
                if (-124 == code) {
                    for (int i = 0; i < target.intSlots[1]; i++) {
                        if (Engine.contains(panel, Helper.itemAt(i, target))) {
                            boolean multi;
                            // Bit 4 of the low byte of shortSlots[3] turns the click into a
                            // multi-selection.
                            if (((byte) target.shortSlots[3] & 4) != 0) {
                                multi = true;
                            } else {
                                multi = false;
                            }
                            Helper.selectItem(i, multi, target);
                            Engine.sendEvent(target, -111, arg, target);
                            break;
                        }
                    }
                }
                return Helper.handleEvent(panel, code, arg, target);
            }
            return Helper.handleEvent(panel, code, arg, target);
        }
        boolean handled;
        // Codes -121, -120 and -119 apply only with arg 5. -121 applies false and the other two
        // apply true.
        if (code >= -121 && code <= -119 && arg == 5) {
            applyState(code != -121, target);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public static Unit findPrevious(Unit stop, Unit list) {
        Unit lastNonMatch = null;

        // Returns the node just before stop in the slots[0] chain starting at slots[3]. It returns
        // the last node when stop is absent, and null when the list is empty or stop is first.
        for (Unit cursor = (Unit) list.slots[3]; cursor != null && stop != cursor; cursor = (Unit) cursor.slots[0]) {
            lastNonMatch = cursor;
        }

        return lastNonMatch;
    }

    public static void processOp(Unit root) {
        if (root instanceof Unit && isKind(((Unit) root).stateFlag, (short) 142)) {
            byte op;
            // Only units of kind 142 are handled here. Phase -1 means nothing to draw.
            if ((op = (byte) root.phase) == -1) {
                return;
            }

            if (op == -5) {
                emitCheck(root, true);
                return;
            }

            if (op == -4) {
                emitCheck(root, false);
                return;
            }

            if (op == -6) {
                if (root.shortSlots[1] != 0) {
                    short checked = root.shortSlots[3];
                    int glyph = checked != 0 ? 115 : 84;
                    Helper.drawGlyph(root, glyph, 1, false, true);
                    Helper.styleLabel(getNodeAt(3, root), checked != 0, false, false, false);
                    emitRecord(root);
                }

                return;
            }

            if (op == -10) {
                if (root.shortSlots[1] != 0) {
                    short checked = root.shortSlots[3];
                    boolean disabled = Engine.isDisabled(root);
                    int glyph = checked != 0 ? 120 : 69;
                    Engine.setSize((short) 120, Helper.toPair(Engine.getWidth(root), root.result)[1], root);
                    Helper.drawGlyph(root, glyph, 0, disabled, false);
                    Helper.styleLabel(getNodeAt(1, root), checked != 0, disabled, false, false);
                }

                return;
            }

            if (op == -7) {
                Helper.setVisibleRecursive(root.shortSlots[1] != 0, root);
                return;
            }

            if (op == -8 || op == -9) {
                Unit payload = getNodeAt(0, root);
                byte phase = (byte) root.phase;
                if (root.shortSlots[1] != 0) {
                    if (root.shortSlots[2] != 0) {
                        // Tile index: phase -8 uses 0 or 1 and phase -9 uses 2 or 3. The higher
                        // one is used when shortSlots[2] is set.
                        if (phase == -8) {
                            Dispatcher.selectTile(1, payload);
                        } else {
                            Dispatcher.selectTile(3, payload);
                        }
                    } else if (phase == -8) {
                        Dispatcher.selectTile(0, payload);
                    } else {
                        Dispatcher.selectTile(2, payload);
                    }
                }

                Helper.setVisibleRecursive(root.shortSlots[1] != 0, root);
                return;
            }

            if (op == -11 && root.shortSlots[1] != 0) {
                short checked = root.shortSlots[3];
                int glyph = checked != 0 ? 128 : 90;
                Unit bar = getNodeAt(1, root);
                boolean highlighted = false;
                boolean barHighlighted = false;
                if (Helper.getStyle(root) == 55) {
                    highlighted = true;
                    barHighlighted = true;
                }

                Helper.drawGlyph(root, glyph, 0, highlighted, false);
                Helper.styleLabel(bar, checked != 0, false, barHighlighted, false);
                Unit listView = getNodeAt(2, root);
                // The list starts right after the bar, e.g. a bar at 10 with width 40 puts it at
                // 50.
                Engine.setPosition((short) (bar.cursor + Engine.getWidth(bar)), Engine.getTop(listView), listView);
                // Every tile in the list mirrors the checked state.
                int selected = checked != 0 ? 1 : 0;

                for (int i = 0; i < Helper.childCount(listView); ++i) {
                    Dispatcher.selectTile(selected, getNodeAt(i, listView));
                }

                emitRecord(root);
            }
        }
    }

    private static void processSelectEvent(Unit panel) {
        Unit dropdown = (Unit) panel.slots[0];
        // The dropdown's first child is removed before its current target is shown.
        Dispatcher.removeFirstChild(dropdown);
        Unit selected;
        if ((selected = Dispatcher.getTarget(dropdown)) != null) {
            Engine.showItem(selected, panel);
        }
    }

    public static void moveSelection(int step, Unit evt) {
        if (evt.stateFlag == 131) {
            int cur = -1;
            short[] amounts = new short[2];
            Unit[] items = (Unit[]) evt.slots[4];
            // A step other than 1 searches backward. shortSlots[1] picks which offset is tested:
            // nonzero uses amounts[1], zero uses amounts[0]. Only visible items qualify.
            if (step == 1) {
                for (int i = 0; i < evt.intSlots[1]; ++i) {
                    Helper.measureOffset(amounts, items[i], true, (Unit) evt.slots[7]);
                    if ((evt.shortSlots[1] != 0 && amounts[1] > 0 || evt.shortSlots[1] == 0 && amounts[0] > 0) && Engine.isVisible(items[i])) {
                        cur = i;
                        break;
                    }
                }
            } else {
                for (int i = evt.intSlots[1] - 1; i >= 0; --i) {
                    Helper.measureOffset(amounts, items[i], false, (Unit) evt.slots[7]);
                    if ((evt.shortSlots[1] != 0 && amounts[1] < 0 || evt.shortSlots[1] == 0 && amounts[0] < 0) && Engine.isVisible(items[i])) {
                        cur = i;
                        break;
                    }
                }
            }

            if (cur >= 0) {
                Unit obj = items[cur];
                if (obj instanceof Unit && isKind(((Unit) obj).stateFlag, (short) 89)) {
                    // Kind 89 items scroll by whole lines, e.g. step -1 with a line height of 16
                    // moves by -16.
                    advance((short) 0, (short) (step * Helper.getLineHeight(items[cur])), (Unit) evt.slots[7]);
                } else {
                    Unit targetBox = (Unit) evt.slots[7];
                    Unit item = items[cur];
                    boolean positive = step == 1;
                    Engine.scrollTo(item, positive, targetBox);
                }

                Dispatcher.updateScrollers(evt);
                Engine.sendEvent(evt, -111, 0, evt);
            }
            return;
        }

        int prev = evt.intSlots[2];
        int cur = prev;
        int count = evt.intSlots[1];
        boolean wrap = isWrapping(evt);
        boolean skip = skipsDisabled(evt);

        do {
            // next keeps the unwrapped index, e.g. count 5, cur 4, step 1 gives next 5 and cur 0.
            // The difference between the two is how the non-wrapping branch detects that it
            // crossed an end.
            int next = cur += step;
            if (cur < 0) {
                cur = count - 1;
            }

            if (cur >= count) {
                cur = 0;
            }

            if (wrap) {
                // A full cycle back to the starting index means every other entry was skipped, so
                // the selection stays where it was.
                if (cur == prev) {
                    break;
                }
            } else if (cur != next) {
                // without wrapping, stay on the last reachable entry
                cur = next - step;
                if (skip && ((Unit[]) evt.slots[4])[cur].shortSlots[1] == 0) {
                    cur = evt.intSlots[2];
                }
                break;
            }
        } while (skip && ((Unit[]) evt.slots[4])[cur].shortSlots[1] == 0);

        // cur was computed from the old intSlots[2]. This only syncs intSlots[2] to intSlots[3]
        // before select is called with cur.
        if (evt.intSlots[3] != evt.intSlots[2]) {
            evt.intSlots[2] = evt.intSlots[3];
        }

        Helper.select(cur, true, true, false, evt);
    }
}
