import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class BattleScene extends BaseScreen
{
   public static int[] scratchA = new int[3];
   public static int[] scratchB = new int[3];
   public static int[] scratchC = new int[3];
   public static int[] scratchD = new int[4];
   public int flags;
   public int anchorX;
   public int anchorY;
   public int dragStartX;
   public int cursorX;
   public int cursorY;
   public int cameraX2;
   public int cameraY2;
   public int cameraTargetX;
   public int cameraTargetY;
   public int lastY;
   public int hitIndex;
   public int frameCount;
   public static boolean paused;
   public static boolean soundEnabled;
   public static Cache globalPos = new Cache();
   public int bonus;
   public int cellCount;
   public static int softKeyCode = 16;
   public int cellSizeCur = 16;
   public int[] customOrder = null;
   public int[] levelCounts = null;
   public boolean dirty = false;
   public GameItem[] entries;
   public int entryCount;
   public Vector actors = new Vector();
   public Actor player;
   public Vector activeSprites = new Vector();
   public Vector deadSprites = new Vector();
   public short[] costs;
   public DataInputStream input;
   public short cellFlags;
   final public void queueAction(final int actionId, final Object[] args)
   {
      forwardStack.push(new Object[]
         {new Integer(actionId), args});
   }

   /**
    * Stack entries are {action id, table flags, payload}. actionTable rows are {flags, state set
    * on push, state set on pop}, and a state of 0 leaves pendingState unchanged. A push that is
    * refused now is queued and retried by update.
    */
   final public void pushAction(final int actionId, final Object[] args)
   {
      if (!canPush(actionId))
      {
         queueAction(actionId, args);
         return;
      }
      Object[] entry = new Object[3];
      Object args2 = null;
      int flagsValue = actionTable[actionId][0];
      switch (actionId)
      {
         case 0:
            // If the entry cannot begin, nothing is pushed.
            if (!beginEntry(args))
            {
               return;
            }
            break;
         case 1:
            startEntry();
            break;
         default:
            return;
      }
      entry[0] = new Integer(actionId);
      entry[1] = new Integer(flagsValue);
      entry[2] = args2;
      actionStack.push(entry);
      if (0 != actionTable[actionId][1])
      {
         super.pendingState = actionTable[actionId][1];
      }
      // Clears the keys so the key that started the action does not also act on the new top entry.
      clearKeys();
   }

   final public int topActionType()
   {
      if (actionStack.empty())
      {
         return -1;
      }
      return ((Integer) ((Object[]) actionStack.peek())[0]).intValue();
   }

   final public boolean hasModalEntry()
   {
      final int size = actionStack.size();
      for (int index = 0; index < size; index++)
      {
         final Object[] e = (Object[]) actionStack.elementAt(index);
         if (0 != (((Integer) e[1]).intValue() & 1))
         {
            return true;
         }
      }
      return false;
   }

   final public boolean isTopInteractive()
   {
      if (!actionStack.empty() && (((Integer) ((Object[]) actionStack.peek())[1]).intValue() & 2) == 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Pushing is refused while dialogDepth is above 0 or while the same action id is already on the
    * stack.
    */
   private boolean canPush(final int actionId)
   {
      if (dialogDepth > 0)
      {
         return false;
      }
      final int size = actionStack.size();
      for (int index = 0; index < size; index++)
      {
         final Object[] e = (Object[]) actionStack.elementAt(index);
         final int flagsValue = ((Integer) e[1]).intValue();
         if (actionId == ((Integer) e[0]).intValue())
         {
            return false;
         }
         // An action whose table flags include bit 4 is refused while any entry is on the stack.
         // The second half of the test is always true in that case, so such an action can only
         // start on an empty stack.
         if (0 != (4 & actionTable[actionId][0]) && (0 == (flagsValue & 2) || 0 != actionTable[actionId][0]))
         {
            return false;
         }
      }
      return true;
   }

   final public void update(final int keyCode)
   {
      final int actionId = topActionType();
      switch (actionId)
      {
         case 0:
            handleKeys(keyCode);
            break;
         case 1:
            pressBack();
            break;
         default:
            break;
      }
      if (forwardStack.empty())
      {
         return;
      }
      // Only the oldest queued action is retried, at most once per update. Later queued actions
      // wait behind it even if they could be pushed.
      final Object[] e = (Object[]) forwardStack.elementAt(0);
      final int actionId2 = ((Integer) e[0]).intValue();
      if (canPush(actionId2))
      {
         pushAction(actionId2, (Object[]) e[1]);
         forwardStack.removeElementAt(0);
      }
   }

   private void runCommand(final Graphics graphics, final int commandId, final Object payload)
   {
      switch (commandId)
      {
         case 0:
            drawEntry(graphics);
            break;
         case 1:
            drawTitle(graphics);
            break;
         default:
            break;
      }
   }

   /**
    * Mask 1 selects entries without bit 4 and mask 4 selects entries with bit 4. Any other mask
    * selects nothing.
    */
   final public boolean matchesFlags(final int value, final int mask)
   {
      switch (mask)
      {
         case 1:
            return 0 == (value & 4);
         case 4:
            return 0 != (value & 4);
         default:
            return false;
      }
   }

   final public void paintStack(final Graphics graphics, final int mask)
   {
      final int size = actionStack.size();
      if (0 == size)
      {
         return;
      }
      int index1 = 0;
      int index2 = 0;
      int index3;
      // find the topmost modal entry of this layer; painting starts there
      for (index3 = size - 1; index3 > 0; index3--)
      {
         Object[] e = (Object[]) actionStack.elementAt(index3);
         int flagsValue = ((Integer) e[1]).intValue();
         if (matchesFlags(flagsValue, mask) && 0 != (flagsValue & 1))
         {
            break;
         }
      }
      for (; index3 < size; index3++)
      {
         final Object[] e = (Object[]) actionStack.elementAt(index3);
         if (matchesFlags(((Integer) e[1]).intValue(), mask))
         {
            runCommand(graphics, ((Integer) e[0]).intValue(), e[2]);
         }
      }
   }

   final public void popAction()
   {
      exitAction(actionStack.empty() ? null : (Object[]) actionStack.pop());
   }

   final public void exitAction(final Object[] entry)
   {
      if (null == entry)
      {
         return;
      }
      final int actionId = ((Integer) entry[0]).intValue();
      final int flagsValue = ((Integer) entry[1]).intValue();
      if (0 != actionTable[actionId][2])
      {
         super.pendingState = actionTable[actionId][2];
      }
      switch (actionId)
      {
         case 0:
            closeEntry();
            break;
         case 1:
            finishEntry();
            break;
      }
   }

   /**
    * Removes only the topmost entry with this id. Its exit handling runs before it leaves the
    * stack.
    */
   final public void removeAction(final int actionId)
   {
      for (int index = actionStack.size() - 1; index >= 0; index--)
      {
         final Object[] e = (Object[]) actionStack.elementAt(index);
         if (actionId == ((Integer) e[0]).intValue())
         {
            exitAction(e);
            actionStack.removeElementAt(index);
            return;
         }
      }
   }

   final public void clearAll()
   {
      // Queued actions are dropped first, so they are never started. Each stacked entry then gets
      // its exit handling, from the top down.
      forwardStack.removeAllElements();
      while (!actionStack.empty())
      {
         popAction();
      }
   }

   public final void readEntries(DataInputStream stream) throws IOException
   {
      // Counts are read as shorts but kept as bytes, so they must stay at or below 127.
      // entryStarts is also a byte array, so the total number of choices has the same limit.
      byte count = (byte) stream.readShort();
      entryFlags = new int[count];
      entryTitles = new String[count];
      for (byte i = 0; i < count; i++)
      {
         // Entries carry their own index j, so they may arrive in any order, but each j must lie
         // in 0 to count-1.
         final int j = stream.readInt();
         entryFlags[j] = (int) stream.readShort();
         entryTitles[j] = loadString(stream.readInt());
      }
      count = (byte) stream.readShort();
      entryIds = new byte[count];
      entryStarts = new byte[count + 1];
      choiceKinds = new Vector();
      choiceLabels2 = new Vector();
      for (int i = 0; i < count; i++)
      {
         entryIds[i] = stream.readByte();
         byte choiceCount = (byte) stream.readShort();
         if (0 == i)
         {
            entryStarts[i] = 0;
         }
         // entryStarts is a running sum of choice counts. For example, counts 2 and 3 give 0, 2,
         // 5, and entry i owns choices entryStarts[i] to entryStarts[i+1]-1.
         entryStarts[i + 1] = (byte) (entryStarts[i] + choiceCount);
         for (byte k = 0; k < choiceCount; k++)
         {
            choiceKinds.addElement(new Integer(stream.readInt()));
            choiceLabels2.addElement(loadString(stream.readInt()));
         }

      }

   }

   public final boolean beginEntry(Object[] args)
   {
      // Only one entry can be open at a time.
      if (currentEntry != -1)
      {
         return false;
      }
      saveCount = 0;
      byte entryId = (byte) ((Integer) args[0]).intValue();
      int extra = ((Integer) args[1]).intValue();
      currentEntry = -1;
      for (int j = 0; j < entryIds.length; j++)
      {
         if (entryIds[j] != entryId)
         {
            continue;
         }
         currentEntry = (byte) j;
         break;
      }

      if (-1 == currentEntry)
      {
         return false;
      }
      try
      {
         flags |= 0x10000;
         flags |= 0x20000;
         // saveCount records the same two bits just set (196608 is 0x30000), so closeEntry clears
         // exactly those bits.
         saveCount |= 196608;
         pageStart = 0;
         pageEnd = 0;
         pushSoftKeys(-1, -1);
         selectChoice(entryStarts[currentEntry]);
         int j = entryStarts[currentEntry + 1] - entryStarts[currentEntry];
         // The left soft key shows 6 when the entry has several choices and 3 otherwise.
         setSoftKeys((1 < j) ? 6 : 3, (pageEnd >= pageLines.size()) && (j <= 1) ? -1 : 4);
         scrollPage(false, false);
         return true;
      }
      catch (Exception e1)
      {
         // Any failure while opening undoes the start and reports false.
         popAction();
         return false;
      }
   }

   public final void handleKeys(int keyCode)
   {
      if (currentEntry == -1)
      {
         return;
      }
      if (-1 != super.softKeys[1] && isKeyDown(-7))
      {
         clearKeys();
         popAction();
      }
      else
         if ((((super.softKeys[0] == 3) || (super.softKeys[0] == 6)) && isKeyPressed(-6)) || isGameActionPressed(8) || isGameActionPressed(6))
         {
            // When game action 6 triggers the move, advance is false, so paging forward stops at
            // the last page instead of moving to the next choice.
            scrollPage(true, !isGameActionPressed(6));
            clearKeys();
         }
         else
            if (isGameActionPressed(1))
            {
               scrollPage(false, false);
               clearKeys();
            }

   }

   public final void drawEntry(Graphics graphics)
   {
      if (currentEntry == -1)
      {
         return;
      }
      BaseScreen.drawSprite(graphics, 790, 119, 256);
      // The choice kind is used as the index into entryFlags and entryTitles, so it must be a
      // valid entry index. An entryFlags value of -1 means no icon, and the text then starts at x
      // 10 instead of 50.
      int j = ((Integer) choiceKinds.elementAt(currentChoice)).intValue();
      int i = ((int) (BaseScreen.getLineHeight(1)));
      int icon;
      if (-1 != (icon = ((int) (entryFlags[j]))))
      {
         BaseScreen.drawSprite(graphics, icon, 7, 279);
         for (int k = pageStart; k < pageEnd; k++)
         {
            BaseScreen.drawString(graphics, (String) pageLines.elementAt(k), 1, 50, 233 + i * (k - pageStart), 20, 10544895);
         }

      }
      else
         for (int l = pageStart; l < pageEnd; l++)
         {
            BaseScreen.drawString(graphics, (String) pageLines.elementAt(l), 1, 10, 233 + i * (l - pageStart), 20, 10544895);
         }

      BaseScreen.drawString(graphics, entryTitles[j], 1, 7, 283, 6, 2031615);
      int l = 52 / i;
      // The line total is rounded up to whole pages. For example, 10 lines at 4 lines per page
      // gives 12, so the thumb starts at 237 + pageStart * 39 / 12.
      int i1 = ((pageLines.size() - 1) / l + 1) * l;
      if (l < pageLines.size())
      {
         drawScrollBar(graphics, 224, 237, 276, 237 + pageStart * (276 - 237) / i1, 237 + (pageStart + l) * (276 - 237) / i1, 13, true, pageStart > 0, pageStart + l <= pageLines.size() - 1);
      }
   }

   public final void closeEntry()
   {
      if (currentEntry == -1)
      {
         return;
      }
      queueEffect(0, -1, 4, entryIds[currentEntry], 0);
      restoreSoftKeys();
      currentEntry = -1;
      pageLines = null;
      flags &= ~saveCount;
   }

   public final void layoutPage()
   {
      if (currentEntry == -1)
      {
         return;
      }
      pageStart = 0;
      pageEnd = 0;
      // Choices of a kind other than 0 wrap to a narrower width.
      int width = isPlainEntry() ? 207 : 167;
      loadText(width);
      // text fits on one page: no scroll bar, so use its width too
      if (pageLines.size() <= 52 / BaseScreen.getLineHeight(1))
      {
         loadText(width += 14);
      }
      scrollPage(true, true);
   }

   public final boolean isPlainEntry()
   {
      if (0 == ((Integer) choiceKinds.elementAt(currentChoice)).intValue())
      {
         return true;
      }
      return false;
   }

   public final void loadText(int width)
   {
      pageLines = BaseScreen.wrapText((String) choiceLabels2.elementAt(currentChoice), 1, width);
   }

   public final void scrollPage(boolean forward, boolean advance)
   {
      if (currentEntry == -1)
      {
         return;
      }
      if (pageLines != null)
      {
         if (forward && ((pageEnd != pageLines.size()) || advance))
         {
            pageStart = pageEnd;
            // A page holds 52 / line height lines, for example 4 lines when the height is 13.
            // pageStart and pageEnd are bytes, so the wrapped text must stay within 127 lines.
            pageEnd = ((byte) Math.min((int) (pageLines.size()), (int) (pageStart + 52 / BaseScreen.getLineHeight(1))));
         }
         else
            if (!forward && 0 != pageStart)
            {
               pageEnd = pageStart;
               pageStart = ((byte) Math.max(0, pageEnd - 52 / BaseScreen.getLineHeight(1)));
            }

         boolean lastPage = ((pageEnd == pageLines.size()) && currentChoice >= entryStarts[currentEntry + 1] - 1);
         setSoftKey(0, lastPage ? 3 : 6);
         setSoftKey(1, lastPage ? -1 : 4);
      }
      // An empty window means the text is used up, so the next choice is shown.
      if (advance && pageStart == pageEnd)
      {
         selectChoice((byte) (currentChoice + 1));
      }
   }

   public final boolean selectChoice(byte choice)
   {
      currentChoice = choice;
      // Moving past the entry's last choice ends the entry.
      if (currentChoice < entryStarts[currentEntry + 1])
      {
         layoutPage();
         return true;
      }
      else
      {
         popAction();
         return false;
      }

   }

   public final void startEntry()
   {
      BaseScreen.setOverlayActive(true);
      pushSoftKeys(-1, -1);
   }

   public final void finishEntry()
   {
      restoreSoftKeys();
   }

   public final void pressBack()
   {
      if (!isGameActionPressed(8))
      {
         return;
      }
      popAction();
      clearKeys();
   }

   public final void drawTitle(Graphics graphics)
   {
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 240, 320);
      BaseScreen.drawLines(graphics, BaseScreen.wrapText(loadString(227), 2, 240), 2, 120, 160, 0x0002 | 0x0001, 0x000000);
   }

   public final void openScroller(int id)
   {
      pendingId = id;
      flags |= 0x200;
      mode = 0;
      active = true;
      pushSoftKeys(-1, 4);
   }

   public final void closeScroller()
   {
      flags &= ~0x200;
      queueEffect(0, -1, 9, pendingId, 0);
      pendingId = -1;
      // active records whether soft keys are still pushed, so they are restored only once between
      // stopScroller and closeScroller.
      if (active)
      {
         restoreSoftKeys();
      }
   }

   public final void stopScroller()
   {
      if (!active)
      {
         return;
      }
      active = false;
      restoreSoftKeys();
   }

   public final void hideScroller()
   {
      BaseScreen.setOverlayActive(false);
      stopScroller();
   }

   public final boolean isScrollerOpen()
   {
      if (0x200 == (0x200 & flags))
      {
         return true;
      }
      return false;
   }

   /**
    * Each update moves the slide 50 steps per second and always at least 1. For example, an
    * elapsed time of 100 ms moves it 5 steps.
    */
   private boolean updateScroller(int elapsed)
   {
      if (!isScrollerOpen())
      {
         return false;
      }
      // mode is the slide progress, from 0 (closed) to 27 (fully open)
      if (active)
      {
         if (mode < 27)
         {
            mode += Math.max((50 * elapsed) / 1000, 1);
         }
         if (mode > 27)
         {
            mode = 27;
         }
      }
      else
      {
         if (mode > 0)
         {
            mode -= Math.max((50 * elapsed) / 1000, 1);
         }
         // Once the slide is fully closed, the scroller itself is closed and the update is still
         // reported as handled.
         if (mode <= 0)
         {
            mode = 0;
            closeScroller();
            return true;
         }
      }
      // Key -7 while the scroller is active dismisses it and fires event 38 with the pending id.
      if (active && isKeyPressed(-7))
      {
         clearEffects();
         clearKeys();
         hideScroller();
         fireEvent(-1, 38, pendingId, 0);
      }
      return true;
   }

   public final void drawScroller(Graphics graphics)
   {
      if (!isScrollerOpen())
      {
         return;
      }
      paintScroller(graphics);
   }

   public final void paintScroller(Graphics graphics)
   {
      drawFade(graphics, mode);
   }

   public final void initCaches()
   {
      flagBits = 0;
      cacheA = new Cache();
      cacheB = new Cache();
      cacheC = new Cache();
      cacheD = new Cache();
      bgLayer = new Cache();
      hidden = true;
      counters = new int[3];
      // counters[2] starts at -1 and the other counters start at 0.
      counters[2] = -1;
   }

   public final void releaseCaches()
   {
      counters = null;
      cacheA = null;
      cacheB = null;
      cacheC = null;
      cacheD = null;
      bgLayer = null;
      hidden = false;
   }

   /**
    * Builds the trigger tables. cacheA lists each trigger's start offset in cacheB. cacheB holds
    * four header slots followed by a type-specific payload. cacheC holds, for each opcode, its
    * start offset in cacheD. cacheD holds each opcode byte followed by its operands.
    */
   public final void readSequences(DataInputStream stream) throws IOException
   {
      int count = stream.readUnsignedByte();
      for (int index = 0; index < count; index++)
      {
         // a trigger record starts with four slots: type, fired flag, first and end opcode index
         int offset = cacheB.size;
         // The header slots are reserved now and filled only after the opcodes are read, because
         // the opcode range is known only then.
         cacheB.grow(4);
         byte type;
         switch (type = stream.readByte())
         {
            case 2:
               cacheB.add(stream.readUnsignedByte());
               cacheB.add(stream.readInt());
               cacheB.add(stream.readInt());
               break;
            case 3:
               {
                  int n = stream.readUnsignedByte();
                  cacheB.add(n);
                  for (int k = 0; k < n; k++)
                     cacheB.add(stream.readUnsignedByte());

                  break;
               }
            case 4:
            case 5:
               {
                  short cellX = stream.readShort();
                  short cellY = stream.readShort();
                  cacheB.add(toWorldX(cellX, cellY));
                  cacheB.add(toWorldY(cellX, cellY));
                  // The byte is doubled, then shifted left 12 bits, since * binds tighter than <<.
                  // For example, 5 is stored as 40960.
                  cacheB.add(stream.readUnsignedByte() * 2 << 12);
                  cacheB.add(stream.readUnsignedByte() * 2 << 12);
                  cacheB.add(stream.readUnsignedByte());
                  cacheB.add(stream.readUnsignedByte());
                  break;
               }
            case 6:
               cacheB.add(stream.readInt());
               break;
            default:
               break;
         }

         short opCount = stream.readShort();
         for (int i1 = 0; i1 < opCount; i1++)
         {
            cacheC.add(cacheD.size);
            byte op = stream.readByte();
            cacheD.add(op);
            switch (op)
            {
               case 1:
                  cacheD.add(stream.readByte());
                  break;
               case 3:
               case 4:
               case 14:
               case 15:
                  cacheD.add(stream.readByte());
                  break;
               case 5:
               case 6:
               case 12:
               case 13:
                  {
                     int n = stream.readUnsignedByte();
                     cacheD.add(n);
                     for (int k = 0; k < n; k++)
                        cacheD.add(stream.readUnsignedByte());

                     break;
                  }
               case 7:
                  cacheD.add(stream.readUnsignedByte());
                  break;
               case 8:
                  cacheD.add(stream.readUnsignedByte());
                  break;
               case 9:
               case 10:
                  {
                     int n = stream.readUnsignedByte();
                     cacheD.add(n);
                     for (int k = 0; k < n; k++)
                        cacheD.add(stream.readShort());

                     break;
                  }
               case 11:
                  {
                     cacheD.add(stream.readInt());
                     int value = stream.readUnsignedByte();
                     // A stored byte of 255 is turned into -1.
                     cacheD.add((255 == value) ? -1 : value);
                     cacheD.add(stream.readUnsignedByte());
                     cacheD.add(stream.readInt());
                     cacheD.add(stream.readInt());
                     break;
                  }
               case 16:
               case 17:
               case 21:
                  cacheD.add(stream.readShort());
                  cacheD.add(stream.readByte());
                  break;
               case 18:
                  {
                     short cellX = stream.readShort();
                     short cellY = stream.readShort();
                     cacheD.add(stream.readInt());
                     cacheD.add(toWorldX(cellX, cellY));
                     cacheD.add(toWorldY(cellX, cellY));
                     // The value is shifted left 12 bits, so 3 is stored as 12288.
                     cacheD.add(stream.readShort() << 12);
                     break;
                  }
               case 19:
                  {
                     cacheD.add(stream.readByte());
                     cacheD.add(stream.readUnsignedByte());
                     cacheD.add(stream.readInt());
                     cacheD.add(stream.readByte());
                     int n = stream.readUnsignedByte();
                     cacheD.add(n);
                     for (int k = 0; k < n; k++)
                        cacheD.add(stream.readShort());

                     break;
                  }
               case 20:
                  cacheD.add(stream.readUnsignedByte());
                  break;
               case 22:
                  cacheD.add(stream.readByte());
                  break;
               case 24:
                  cacheD.add(stream.readInt());
                  cacheD.add(stream.readByte());
                  break;
               default:
                  break;
            }
         }
         cacheA.add(offset);
         cacheB.data[offset + 0] = type;
         cacheB.data[offset + 1] = 0;
         // Slots 2 and 3 hold the half-open range of this trigger's opcodes in cacheC. For
         // example, if cacheC held 10 entries before a record with 3 opcodes, it now holds 13 and
         // the range is 10 to 13.
         cacheB.data[offset + 2] = cacheC.size - opCount;
         cacheB.data[offset + 3] = cacheC.size;
      }
   }

   public final void markVisited(Actor actor)
   {
      if (!hidden)
      {
         return;
      }
      if (actor.id != -1)
         bgLayer.put(actor.id);
   }

   public final void checkFlagged(Actor actor)
   {
      if (!hidden)
      {
         return;
      }
      if (0 != (actor.definition.flags & 8) && actor.id != -1)
      {
         // The result of the removal is ORed in, so flushPending runs type-3 triggers once for any
         // number of changes.
         changedFlag |= bgLayer.remove(actor.id);
      }
   }

   /**
    * Type-3 triggers are checked only after bgLayer has lost an id. Types 4 and 5 are checked on
    * every call.
    */
   public final void flushPending()
   {
      if (!hidden)
      {
         return;
      }
      if (changedFlag)
      {
         changedFlag = false;
         activateWhere((byte) 3);
      }
      activateWhere((byte) 4);
      activateWhere((byte) 5);
   }

   /**
    * Saves only the fired flag of each trigger, in cacheA order. restoreState needs the same
    * triggers in the same order, so the saved array length must equal cacheA.size.
    */
   public final void saveState()
   {
      rawLevels[0] = new byte[cacheA.size];
      for (int index = 0; index < cacheA.size; index++)
      {
         rawLevels[0][index] = ((byte) cacheB.data[cacheA.data[index] + 1]);
      }
   }

   public final void restoreState()
   {
      if (rawLevels[0] == null)
      {
         return;
      }
      for (int index = 0; index < cacheA.size; index++)
      {
         cacheB.data[cacheA.data[index] + 1] = ((int) (rawLevels[0][index]));
      }
   }

   /**
    * Runs every trigger of the given type whose fired flag is still 0 and whose condition holds.
    * Triggers run in the order they were read.
    */
   public final void activateWhere(byte type)
   {
      if (!hidden)
      {
         return;
      }
      for (int index = 0; index < cacheA.size; index++)
      {
         int offset;
         if ((cacheB.data[(offset = cacheA.data[index]) + 0] != type) || (cacheB.data[offset + 1] != 0))
         {
            continue;
         }
         if (checkCondition(offset))
         {
            // The fired flag is set before the opcodes run, so a nested activateWhere started by
            // one of them cannot fire this trigger again. Each trigger fires at most once until
            // restoreState puts back a 0.
            cacheB.data[offset + 1] = 1;
            int start = cacheB.data[offset + 2];
            int end = cacheB.data[offset + 3];
            for (int j = start; j < end; j++)
               runOpcode(cacheC.data[j]);

         }
      }
   }

   /**
    * Tests the condition of the trigger at this cacheB offset. The payload starts 4 slots after
    * the offset. Type 1 always passes, and any type not listed never passes.
    */
   public final boolean checkCondition(int offset)
   {
      final int[] data;
      final int type = (data = cacheB.data)[offset + 0];
      int base = offset + 4;
      switch (type)
      {
         case 1:
            return true;
         case 2:
            // All three stored values must equal errorArgs[2] to errorArgs[4].
            if ((data[base + 0] == errorArgs[2]) && (data[base + 1] == errorArgs[3]) && (data[base + 2] == errorArgs[4]))
            {
               return true;
            }
            return false;
         case 6:
            // Passes only when every bit of the stored mask is also set in flagBits. A mask of 0
            // always passes.
            if (data[base] == (flagBits & data[base]))
            {
               return true;
            }
            return false;
         case 3:
            {
               if (null == bgLayer)
               {
                  return false;
               }
               // Every listed id must currently be in bgLayer.
               int n = data[base];
               for (int index = 0; index < n; index++)
               {
                  int id = data[base + 1 + index];
                  if (-1 == bgLayer.indexOf(id))
                  {
                     return false;
                  }
               }
               return true;
            }
         case 4:
         case 5:
            {
               // 4 fires when an actor enters the area, 5 when it leaves
               int x1 = data[base + 0];
               int y1 = data[base + 1];
               int w1 = data[base + 2];
               int h1 = data[base + 3];
               int kind = data[base + 4];
               int skip = data[base + 5];
               final Vector sprites;
               int size = (sprites = activeSprites).size();
               for (int index = 0; index < size; index++)
               {
                  Actor actor = (Actor) sprites.elementAt(index);
                  // A kind of 255 matches any actor, and an actor whose id equals skip is always
                  // ignored.
                  if ((255 != kind && actor.id != kind) || actor.id == skip)
                  {
                     continue;
                  }
                  int[] posA = actor.lastPosition;
                  int[] posB = actor.position;
                  // The area is half-open: x1 and y1 are inside, while x1 + w1 and y1 + h1 are
                  // outside.
                  int inA = posA[0] >= x1 && posA[1] >= y1 && posA[0] < x1 + w1 && posA[1] < y1 + h1 ? 1 : 0;
                  int inB = posB[0] >= x1 && posB[1] >= y1 && posB[0] < x1 + w1 && posB[1] < y1 + h1 ? 1 : 0;
                  if (type == 4 ? (inB != 0 && inA == 0) : (inB == 0 && inA != 0))
                  {
                     return true;
                  }
                  // For a specific kind, only the first matching actor is tested. Its result
                  // decides the whole condition.
                  if (255 != kind)
                  {
                     return false;
                  }
               }
               return false;
            }
      }
      return false;
   }

   private static final int[][] actionTable =
   {
         {
            4, 0, 0
         },
         {
            1, 0, 0
         }};
   private Stack actionStack;
   private Stack forwardStack;
   private byte[] entryIds;
   private byte[] entryStarts;
   private int[] entryFlags;
   private String[] entryTitles;
   private Vector choiceKinds;
   private Vector choiceLabels2;
   private byte currentEntry;
   private byte currentChoice;
   private int saveCount;
   private Vector pageLines;
   private byte pageStart;
   private byte pageEnd;
   public int mode;
   public boolean active;
   public int pendingId;
   public boolean hidden;
   private Cache cacheA;
   private Cache cacheB;
   private Cache cacheC;
   private Cache cacheD;
   public Cache bgLayer;
   public boolean changedFlag;
   public byte[][] rawLevels;
   public int[] counters;
   public int flagBits;
   public int[] errorArgs;
   public int[][] itemCosts;
   public String[] itemNames;
   public int dialogDepth;
}
