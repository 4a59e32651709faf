public class Board
{
  int dirty;
  boolean count;
  int count2;

  /**
   * The kind code in width is stored first and then drives icon placement, root placement and bar
   * content.
   */
  private static void positionItem(ByteText state, int width, int stage, int hAlign, Unit unit)
  {
    unit.intSlots[0] = width;
    Dispatcher.setEnabled(true, unit);
    if (unit.intSlots[0] == 0)
    {
      Dispatcher.notifyAncestor((Unit)unit.slots[3]);
    }
    else if ((unit.intSlots[0] == 3) || (unit.intSlots[0] == 7) || (unit.intSlots[0] == 9) || (unit.intSlots[0] == 8))
    {
      Unit targetPanel = getTarget((Unit)unit.slots[2]);
      int iconX = targetPanel.result;
      // hAlign 0 and 1 shift the icon 24 back and 2 shifts it 37. Other values leave it at the
      // target's result.
      switch (hAlign)
      {
        case 0: iconX -= 24; break;
        case 1: iconX -= 24; break;
        case 2: iconX -= 37; break;
      }

      Helper.setVisibleRecursive(true, (Unit)unit.slots[3]);
      Unit iconWidth = (Unit)unit.slots[3];
      Engine.applyValue(Engine.getX(targetPanel), (short)iconX, iconWidth);
    }
    int iconY = 0;
    // Kinds 6, 1 and 5 sit at 2. Kind 4 sits against the far edge: target width minus 124, minus
    // 2. The other listed kinds are centred, so a width of 240 gives (240-124)/2 = 58. Unlisted
    // kinds stay at 0.
    switch (width)
    {
      case 6:
        iconY = 2;
        break;
      case 1:
        iconY = 2;
        break;
      case 5:
        iconY = 2;
        break;
      case 4:
        iconY = Engine.getX(getTarget((Unit)unit.slots[2])) - 124 - 2;
        break;
      case 9:
      case 7:
      case 8:
      case 3:
        iconY = (Engine.getX(getTarget((Unit)unit.slots[2])) - 124) / 2;
        break;
      case 0:
      case 2:
        iconY = (Engine.getX(getTarget((Unit)unit.slots[2])) - 124) / 2;
    }

    Unit rootSizeX = (Unit)unit.slots[2];
    Engine.setPosition((short)iconY, Engine.getY((Unit)unit.slots[2]), rootSizeX);

    Unit buttonRender = (Unit)readSlot(1, (Unit)((Unit)unit.slots[1]).slots[0]);
    unit.slots[5] = buttonRender;
    Engine.setSize((short)106, (short)12, (Unit)unit.slots[5]);
    Unit labelText = (Unit)unit.slots[5];
    Engine.loadFromContext(new ByteText(state), labelText);

    Unit actionRow = getNodeAt(4, (Unit)unit.slots[2]);
    Unit firstSizeCtrl = getNodeAt(0, actionRow);

    short rowCount = ((Unit)unit.slots[5]).shortSlots[2];
    // Label rows are 12 units tall inside a 44-unit band that starts at 16. Up to 3 rows, the
    // action row shrinks to rowCount*12 and is centred in that band. For example, 2 rows give
    // height 24 and offset (44-24)/2 = 10, so it sits at 26. At 4 rows or more, it takes a fixed
    // 36 at 16. Zero rows give height 0 at 38.
    if (rowCount * 12 < 44) {
      int dSubTabIndex = (44 - rowCount * 12) / 2;
      int dSubTabPos = dSubTabIndex + 16;
      Engine.setSize(Engine.getX(actionRow), (short)(rowCount * 12), actionRow);
      Engine.setPosition(actionRow.cursor, (short)dSubTabPos, actionRow);
      Engine.setSize(Engine.getX(firstSizeCtrl), (short)(rowCount * 12), firstSizeCtrl);
    }
    else {
      Engine.setPosition(actionRow.cursor, (short)16, actionRow);
      Engine.setSize(Engine.getX(actionRow), (short)36, actionRow);
      Engine.setSize(Engine.getX(firstSizeCtrl), (short)36, firstSizeCtrl);
    }

    Unit categoryCount = (Unit)readSlot(7, (Unit)((Unit)unit.slots[1]).slots[0]);
    Unit moodCount = (Unit)readSlot(9, (Unit)((Unit)unit.slots[1]).slots[0]);

    Engine.setParent(categoryCount, (Unit)unit.slots[5]);
    Unit labelRoot = (Unit)unit.slots[5];
    // The second entry is replaced and invalidated only when it differs. The game-root flag is
    // raised only when the label is active.
    if (((Unit[])labelRoot.slots[4])[1] != moodCount) {
      ((Unit[])labelRoot.slots[4])[1] = moodCount;
      Helper.invalidate(labelRoot);
      if (Engine.isActive(labelRoot)) {
        Engine.getGameRoot().shortSlots[1] = 1;
      }
    }
    Dispatcher.updateLayout((Unit)unit.slots[4]);

    Unit gridNode = (Unit)((Unit)unit.slots[4]).slots[6];
    Engine.setActive(((Unit)((Unit)unit.slots[4]).slots[6]).shortSlots[1] == 0, gridNode);

    Unit pageNode = (Unit)((Unit)unit.slots[4]).slots[6];
    Engine.setActive(((Unit)((Unit)unit.slots[4]).slots[6]).shortSlots[1] == 0, pageNode);

    Unit barGround = getNodeAt(0, (Unit)unit.slots[6]);
    Unit barColor = getNodeAt(1, (Unit)unit.slots[6]);

    // The bar is shown first so that the switch can hide it again or fill it.
    Helper.setVisibleRecursive(true, (Unit)unit.slots[6]);
    switch (width)
    {
      case 0:
        Helper.setVisibleRecursive(false, barColor);
        Helper.setVisibleRecursive(false, barGround);
        break;
      case 1:
      case 4:
      case 5:
        // Stage 7 maps to choice 28 and any other stage to stage+22, so stage 3 gives 25.
        int screenX = stage == 7 ? 28 : stage + 22;
        Engine.loadFromContext(readChoice(screenX), barColor);
        break;
      case 2:
      case 3:
        Helper.setVisibleRecursive(false, (Unit)unit.slots[6]);
        break;
      case 7:
        Engine.loadFromContext((ByteText)readSlot(3, (Unit)((Unit)unit.slots[1]).slots[0]), barColor);
        break;
      case 9:
        Engine.loadFromContext((ByteText)readSlot(5, (Unit)((Unit)unit.slots[1]).slots[0]), barColor);
        break;
      case 8:
        Engine.loadFromContext((ByteText)readSlot(6, (Unit)((Unit)unit.slots[1]).slots[0]), barColor);
        break;
      case 6:
        Engine.loadFromContext(Helper.loadEntry(119), barColor);
    }

    // The bar is sized to its content. The ground is 4 wider and 2 taller, with the bar at 2, so
    // content of 50x10 gives a ground of 54x12. The root then takes the ground's size. This runs
    // even when the bar was hidden and nothing was loaded.
    Engine.setSize(((short[])barColor.slots[8])[0], barColor.result, barColor);
    Engine.setPosition((short)2, Engine.getY(barColor), barColor);
    Engine.setSize((short)(((short[])barColor.slots[8])[0] + 4), (short)(barColor.result + 2), barGround);
    Unit rootSize = (Unit)unit.slots[6];
    Engine.setSize(Engine.getX(barGround), barGround.result, rootSize);
    Unit rootPosition = (Unit)unit.slots[6];
    Engine.setPosition((short)6, Engine.getY((Unit)unit.slots[6]), rootPosition);
  }

  /**
   * Returns whether the key was consumed. A break out of the switch reaches the final return true.
   * Unknown states consume nothing.
   */
  public static boolean handleKey(int lowerLimit, Unit frac)
  {
    int controllerIndex;
    switch (frac.stateFlag)
    {
    case 8:
    case 71:
      // Only while shortSlots[2] is nonzero, and always on the child indexed by intSlots[2]. Keys
      // 3 and 4 set stage 1 and 2. Keys 1 and 2 advance backward and forward.
      int dField = frac.shortSlots[2];
      if (dField != 0) {
        switch (lowerLimit)
        {
        case 3:
        int newStageIndex = 1;
        setStage(newStageIndex, ((Unit[])frac.slots[16])[frac.intSlots[2]]);
        refreshSlots(frac.intSlots[2], frac);
          return true;
        case 4:
          int newStageIndex2 = 2;
          setStage(newStageIndex2, ((Unit[])frac.slots[16])[frac.intSlots[2]]);
          refreshSlots(frac.intSlots[2], frac);
          return true;
        case 1:
          Dispatcher.advanceStates(false, ((Unit[])frac.slots[16])[frac.intSlots[2]]);
          refreshSlots(frac.intSlots[2], frac);
          return true;
        case 2:
          int delta2 = 1;
          Dispatcher.advanceStates(delta2 > 0, ((Unit[])frac.slots[16])[frac.intSlots[2]]);
          refreshSlots(frac.intSlots[2], frac);
          return true;
        }
      }
      return false;
    case 31:
      boolean handled = false;
      // Key k selects state k-1 (1 to 0, 4 to 3). This applies only while this selector is idle
      // and slots[10] is inactive.
      if ((((Unit)frac.slots[14]).shortSlots[2] == 0) && (((Unit)frac.slots[10]).active == 0)) {
        switch (lowerLimit)
        {
        case 3:
          Engine.testState(2, (Unit)frac.slots[14]);
          handled = true;
          break;
        case 1:
          Engine.testState(0, (Unit)frac.slots[14]);
          handled = true;
          break;
        case 2:
          Engine.testState(1, (Unit)frac.slots[14]);
          handled = true;
          break;
        case 4:
          Engine.testState(3, (Unit)frac.slots[14]);
          handled = true;
        }
      }
      // slots[10] gets the first chance, then slots[14]. compileStatement follows any success.
      if (!handled) {
        handled = handleKey(lowerLimit, (Unit)frac.slots[10]);
      }
      if (!handled) {
        handled = handleKey(lowerLimit, (Unit)frac.slots[14]);
      }
      if (handled) {
        Helper.compileStatement(frac);
      }
      if ((handled) || (Helper.matchesEither(lowerLimit, frac))) break;
      return false;
    case 196:
      int frac2 = (((Unit)frac.slots[10]).active != 0) && (handleKey(lowerLimit, (Unit)frac.slots[10])) ? 1 : 0;
      return frac2 != 0;
    case 141:
      return handleKey(lowerLimit, (Unit)frac.slots[15]);
    case 104:
      boolean tabHandled = false;
      if ((((Unit)frac.slots[15]).shortSlots[2] == 0) && (((Unit)frac.slots[10]).active == 0))
        switch (lowerLimit)
        {
        case 3:
          Engine.testState(2, (Unit)frac.slots[15]);
          tabHandled = true;
          break;
        case 1:
          Engine.testState(0, (Unit)frac.slots[15]);
          tabHandled = true;
          break;
        case 2:
          Engine.testState(1, (Unit)frac.slots[15]);
          tabHandled = true;
          break;
        case 4:
          Engine.testState(3, (Unit)frac.slots[15]);
          tabHandled = true;
        }
      // Falls back to slots[15] only when intSlots[5] is 1 and slots[10] is inactive.
      if ((!tabHandled) && (frac.intSlots[5] == 1) && (((Unit)frac.slots[10]).active == 0)) {
        tabHandled = handleKey(lowerLimit, (Unit)frac.slots[15]);
      }
      if ((tabHandled) || (Helper.matchesEither(lowerLimit, frac))) break;
      return false;
    case 76:
      return handleKey(lowerLimit, (Unit)frac.slots[6]);
    case 189:
      return handleKey(lowerLimit, (Unit)frac.slots[15]);
    case 217:
      return handleKey(lowerLimit, (Unit)frac.slots[6]);
    case 43:
    case 61:
      return Helper.matchesEither(lowerLimit, frac);
    case 72:
      boolean childHandled = false;
      if ((((Unit)frac.slots[10]).active != 0) && (handleKey(lowerLimit, (Unit)frac.slots[10]))) {
        childHandled = true;
      }
      return childHandled;
    case 228:
      boolean modeChanged = false;
      switch (lowerLimit)
      {
      case 1:
      case 2:
        if (Engine.isFlagged(frac))
        {
          int dir = lowerLimit == 2 ? 1 : 0;
          // When countFreeSlots reports 2, the mode is forced to 0 whatever the direction.
          if ((dir == 0) && (frac.intSlots[0] == 0) || (Dispatcher.countFreeSlots(frac) == 2))
            frac.intSlots[0] = 0;
          else if ((dir != 0) && (frac.intSlots[0] == 2) || (Dispatcher.countFreeSlots(frac) == 2))
          {
            frac.intSlots[0] = 2;
          }
          else
          {
            int half = dir != 0 ? 1 : -1;
            // With one free slot, stepping forward from 1 keeps the mode at 1.
            if ((dir != 0) && (Dispatcher.countFreeSlots(frac) == 1) && (frac.intSlots[0] == 1))
              frac.intSlots[0] = 1;
            else {
              // Java % keeps the sign, but stepping back from 0 is caught above, so key 1 only
              // moves 2 to 1 and 1 to 0, and key 2 moves 0 to 1 and 1 to 2.
              frac.intSlots[0] = ((frac.intSlots[0] + half) % 3);
            }
          }
          Dispatcher.rearrangePieces(frac);
          modeChanged = true;
        } break;
      }
      return modeChanged;
    case 230:
      boolean navHandled = false;
      if (frac.active != 0)
      {
        // Keys 1, 2, 5 and 6 move the selection. Any other key counts as consumed while the unit
        // is active.
        navHandled = (lowerLimit == 1) || (lowerLimit == 2) || (lowerLimit == 5) || (lowerLimit == 6) ? moveSelection((Unit)frac.slots[2], -119, lowerLimit, (Unit)frac.slots[4]) : true;
      }
      return navHandled;
    case 33:
      return Helper.matchesEither(lowerLimit, frac);
    case 124:
      boolean forwarded = false;
      // Children are consulted only when slots[19] is in state 3, in the order slots[10] (if
      // active), slots[19], slots[11].
      if (((Unit)frac.slots[19]).intSlots[1] == 3) {
        controllerIndex = (((Unit)frac.slots[10]).active == 0) || (!handleKey(lowerLimit, (Unit)frac.slots[10])) ? 0 : 1;
        forwarded = controllerIndex != 0; if (controllerIndex == 0) {
          forwarded = handleKey(lowerLimit, (Unit)frac.slots[19]);
        }
        if (!forwarded) {
          forwarded = handleKey(lowerLimit, (Unit)frac.slots[11]);
        }
      }
      if ((forwarded) || (Helper.matchesEither(lowerLimit, frac))) break;
      return false;
    case 57:
      controllerIndex = 0;
      // Keys 1 to 4 select states 0 to 3 on slots[6] and refresh the submenu. This happens only
      // while slots[0] is inactive.
      if (((Unit)frac.slots[0]).active == 0) {
        switch (lowerLimit)
        {
        default:

          break;
        case 1:
          Engine.testState(0, (Unit)frac.slots[6]);
          Helper.updateSubmenu(frac);
          controllerIndex = 1;
          break;
        case 2:
          Engine.testState(1, (Unit)frac.slots[6]);
          Helper.updateSubmenu(frac);
          controllerIndex = 1;
          break;
        case 3:
          Engine.testState(2, (Unit)frac.slots[6]);
          Helper.updateSubmenu(frac);
          controllerIndex = 1;
          break;
        case 4:
          Engine.testState(3, (Unit)frac.slots[6]);
          Helper.updateSubmenu(frac);
          controllerIndex = 1;
        }

      }

      return (controllerIndex != 0);
    case 164:
      return Helper.matchesEither(lowerLimit, frac);
    default:
      return false;
    }



    return true;
  }

  /**
   * Clears the first intSlots[0] toggles of slots[0]. A count of 0 does nothing.
   */
  public static void clearToggles(Unit labelArray)
  {
    int targetPanel = 0;
    while (targetPanel < labelArray.intSlots[0])
    {
      Dispatcher.setToggle(false, ((Unit[])labelArray.slots[0])[targetPanel]);

      targetPanel++;
    }
  }

  /**
   * The active item's offsets plus its result, minus the available item's offsets, truncated to
   * short. For example, 30+12-10 = 32.
   */
  public static short getItemOffset(Unit record) {
    Unit queueItem = Dispatcher.getActiveItem(record);
    int sum1 = Helper.sumOffsets(queueItem);
    short total1 = (short)(sum1 + queueItem.result);
    int sum0 = Helper.sumOffsets(Helper.pickAvailable(record));
    short total0 = (short)(total1 - sum0);
    return total0;
  }

  public static void layoutEntry(int focus, ByteText name, Unit old) {
    int targetIndex = Engine.toOffset(focus);

    Unit list = (Unit)old.slots[2];

    Unit frameNode = getNodeAt(targetIndex, list);
    Unit labelNode = getNodeAt(6, frameNode);
    int selected = indexOfEntry(labelNode);
    Unit editText = getTarget(labelNode);
    // The label is detached before it is retitled. Its index is taken first so that it can be
    // reattached at the same place.
    Dispatcher.insertChild(null, labelNode);
    Unit labelRoot = labelNode;
    Engine.loadFromContext(new ByteText(name), labelRoot);

    Helper.buildRecord(Engine.getX(frameNode), frameNode.result);

    // Row height is twice the status code plus 2, so status 3 gives 8.
    int rowH = 2 * Helper.getStatusCode(labelNode) + 1 + 1;
    computeTotals(old);

    short[] frameSizeArr2 = Helper.buildRecord(Engine.getX(frameNode), frameNode.result);
    short frameW = frameSizeArr2[0];

    Engine.setSize(frameW, (short)rowH, frameNode);

    Unit replaceNode = getNodeAt(1, (Unit)old.slots[2]);
    short[] frameCursorArr = Helper.buildRecord(frameNode.cursor, Engine.getY(frameNode));
    short frameCursX = frameCursorArr[0];

    short[] replaceCursorArr = Helper.buildRecord(replaceNode.cursor, Engine.getY(replaceNode));
    short[] replaceSizeArr = Helper.buildRecord(Engine.getX(replaceNode), replaceNode.result);
    // The frame goes directly below replaceNode: its position plus its height.
    short frameCursY = (short)(replaceCursorArr[1] + replaceSizeArr[1]);
    Engine.setPosition(frameCursX, frameCursY, frameNode);

    Unit leftNode = getNodeAt(0, frameNode);
    Unit rightNode = getNodeAt(1, frameNode);
    Unit dateLabel = getNodeAt(2, frameNode);
    Unit timeLabel = getNodeAt(3, frameNode);
    Unit arrowLabel = getNodeAt(4, frameNode);
    Unit editButton = getNodeAt(5, frameNode);

    short dateW = Helper.buildRecord(Engine.getX(dateLabel), dateLabel.result)[0];
    // The date label fills the row less the heights of the left node and the arrow.
    short availableH = (short)(rowH - (Helper.buildRecord(Engine.getX(leftNode), leftNode.result)[1] + Helper.buildRecord(Engine.getX(arrowLabel), arrowLabel.result)[1]));
    Engine.setSize(dateW, availableH, dateLabel);

    Engine.setPosition(Helper.buildRecord(dateLabel.cursor, Engine.getY(dateLabel))[0], Helper.buildRecord(Engine.getX(leftNode), leftNode.result)[1], dateLabel);

    short timeW = Helper.buildRecord(Engine.getX(timeLabel), timeLabel.result)[0];
    short availableH2 = (short)(rowH - (Helper.buildRecord(Engine.getX(rightNode), rightNode.result)[1] + Helper.buildRecord(Engine.getX(editButton), editButton.result)[1]));
    Engine.setSize(timeW, availableH2, timeLabel);

    Engine.setPosition(Helper.buildRecord(Engine.getX(dateLabel), dateLabel.result)[0], Helper.buildRecord(Engine.getX(rightNode), rightNode.result)[1], timeLabel);

    Unit arrowNodeTarget = arrowLabel;
    short[] arrowCursorArr = Helper.buildRecord(arrowNodeTarget.cursor, Engine.getY(arrowNodeTarget));
    short arrowCursX = arrowCursorArr[0];

    short leftCursorY = (short)(Helper.buildRecord(Engine.getX(leftNode), leftNode.result)[1] + Helper.buildRecord(Engine.getX(dateLabel), dateLabel.result)[1]);
    Engine.setPosition(arrowCursX, leftCursorY, arrowLabel);

    Unit btnNodeTarget = editButton;
    short[] btnCursorArr = Helper.buildRecord(btnNodeTarget.cursor, Engine.getY(btnNodeTarget));
    short btnCursX = btnCursorArr[0];

    short rightCursorY = (short)(Helper.buildRecord(Engine.getX(rightNode), rightNode.result)[1] + Helper.buildRecord(Engine.getX(timeLabel), timeLabel.result)[1]);
    Engine.setPosition(btnCursX, rightCursorY, editButton);

    // This reattaches the label. moveBefore restores the old index, except when the label was not
    // found (-1) or would already be last.
    Dispatcher.insertChild(editText, labelNode);
    if ((selected != -1) && (selected != Helper.countChildren(editText) - 1))
      Helper.moveBefore(labelNode, getNodeAt(selected, editText), editText);
    Unit posNode = labelNode;
    short labelYStart = Helper.buildRecord(posNode.cursor, Engine.getY(posNode))[0];
    Unit sizeNode2 = labelNode;
    short labelFrameH = Helper.buildRecord(Engine.getX(sizeNode2), sizeNode2.result)[1];
    // The label is centred in the row. A row of 8 with a label of 4 gives 2.
    int labelH = (rowH - labelFrameH) / 2;
    int labelYOffset = labelH;
    Unit posNode2 = labelNode;
    Engine.setPosition(labelYStart, (short)labelYOffset, posNode2);
  }

  public static void setupState(Unit parent)
  {
    int inCol;
    switch (parent.stateFlag)
    {
    case 77:
      Unit inRow = new Unit(162);
      inRow.slots[1] = (Unit)parent.slots[1];
      // The first int is read and discarded. intSlots[0] takes the second.
      int countToken = Dispatcher.readInt(inRow);
      parent.intSlots[0] = 0;
      countToken = Dispatcher.readInt(inRow);
      parent.intSlots[0] = countToken;
      short listLen = Engine.readVarint(inRow);
      // The array has one extra trailing element, which stays 0.
      parent.slots[2] = new int[listLen + 1];
      inCol = 0;
      while (inCol < listLen) {
        int token = Dispatcher.readInt(inRow);
        ((int[])parent.slots[2])[inCol] = token;

        inCol++;
      }

      break;
    case 78:
      ByteText levelText = new ByteText(newEntryAt(10));
      int level = Engine.getLevel(Dispatcher.getLimit((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]));
      // repeat until the call reports nothing left to do
      while (substituteNextLevel(levelText, level)) {
      }
      Dispatcher.appendIfNotEnd(levelText, (Unit)parent.slots[3]);
      Dispatcher.setEnabled(true, (Unit)parent.slots[1]);
      break;
    case 36:
      break;
    case 139:
      ByteText newText2 = new ByteText(newEntryAt(11));
      int row2 = Dispatcher.getLimit((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
      int col2 = Engine.resolveSlot(row2);
      // repeat until the call reports nothing left to do
      while (substituteNext(newText2, col2)) {
      }
      Dispatcher.appendIfNotEnd(newText2, (Unit)parent.slots[3]);
      break;
    case 167:
      ((int[])parent.slots[0])[0] = 1;
      ((int[])parent.slots[0])[1] = 1;
      ((int[])parent.slots[0])[2] = 1;
      ((int[])parent.slots[0])[3] = 1;
      ((int[])parent.slots[0])[4] = 1;
      ((int[])parent.slots[0])[5] = 1;
      ((int[])parent.slots[0])[6] = -1;
      // Matches the six entries set to 1 above.
      parent.intSlots[0] = 6;
      break;
    case 4:
      Helper.compileStatement(parent);
      break;
    case 217:
      Unit panel = (Unit)parent.slots[6];
      for (int i = 0; i < 3; i++)
      {
        // For i = 0, 1 and 2, this shows children 2, 4, 6 and 1, 3, 5.
        Unit splitA = getNodeAt((i << 1) + 2, (Unit)panel.slots[2]);
        Helper.setVisibleRecursive(true, splitA);
        Unit splitB = getNodeAt((i << 1) + 1, (Unit)panel.slots[2]);
        Helper.setVisibleRecursive(true, splitB);
      }

      Unit origin = (Unit)parent.slots[6];
      origin.result = 0;
      origin.cursor = 0;
      int slotIndex = 0;
      int slotValue = 1;
      ((int[])((Unit)parent.slots[6]).slots[7])[slotIndex] = slotValue;
      Helper.setSlot(0, 2,
        (Unit)parent.slots[6]);
      slotIndex = 1;
      slotValue = 1;
      ((int[])((Unit)parent.slots[6]).slots[7])[slotIndex] = slotValue;
      Helper.setSlot(1, 91,
        (Unit)parent.slots[6]);
      slotIndex = 2;
      slotValue = 1;
      ((int[])((Unit)parent.slots[6]).slots[7])[slotIndex] = slotValue;
      Helper.setSlot(2, 92,
        (Unit)parent.slots[6]);

      Unit rec = (Unit)parent.slots[3];
      short l2 = 98;
      ByteText entryText = Helper.loadEntry(l2);
      Dispatcher.appendIfNotEnd(entryText, rec);
      resetCounters((Unit)parent.slots[5]);
      break;
    case 57:
      // The submenu is shown while the level is applied and refreshed, then hidden again.
      Helper.setVisibleRecursive(true, (Unit)parent.slots[6]);

      Unit submenu = (Unit)parent.slots[6];
      Engine.applyLevel(Engine.getLevel(Dispatcher.getLimit((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11])), submenu);
      Helper.updateSubmenu(parent);

      Helper.setVisibleRecursive(false, (Unit)parent.slots[6]);
      break;
    case 117:
      // Cleared before the queue is drained and the command is dispatched in state 3.
      parent.active = 0;
      Helper.drainQueue(parent);
      parent.intSlots[1] = 3;
      Helper.dispatchCommand(parent);
      break;
    default:
      ByteText newText = new ByteText(newEntryAt(11));
      int row = Engine.getBaseValue((Unit)((Unit)Engine.getGameRoot().slots[9]).slots[11]);
      int col = Engine.resolveSlot(row);
      // repeat until the call reports nothing left to do
      while (substituteNext(newText, col)) {
      }
      Dispatcher.appendIfNotEnd(newText, (Unit)parent.slots[3]);
      refreshView(parent);
      resetCounters((Unit)parent.slots[5]);
    }
  }

  public static void setOrientation(Unit parent, int orientation)
  {
    // Maps 0 to 8 onto alignTo pairs: 0 to (0,3), 1 to (0,2), 2 to (0,4), 3 to (2,3), 4 to (2,2),
    // 5 to (2,4), 6 to (1,3), 7 to (1,2), 8 to (1,4). Other values do nothing.
    switch (orientation)
    {
    case 1:
      Engine.alignTo(parent, 0, 2);
      break;
    case 2:
      Engine.alignTo(parent, 0, 4);
      break;
    case 8:
      Engine.alignTo(parent, 1, 4);
      break;
    case 4:
      Engine.alignTo(parent, 2, 2);
      break;
    case 6:
      Engine.alignTo(parent, 1, 3);
      break;
    case 5:
      Engine.alignTo(parent, 2, 4);
      break;
    case 3:
      Engine.alignTo(parent, 2, 3);
      break;
    case 0:
      Engine.alignTo(parent, 0, 3);
      break;
    case 7:
      Engine.alignTo(parent, 1, 2);
    }
  }

}
