import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Game screen that holds the popup menus, the option lists and the player's combat effects.
 */
public final class BattleScene extends BaseScreen {

  public static BattleScene instance;
  public static int[] scratch = new int[3];
  public static int[] scratchB = new int[3];
  public static int[] scratchC = new int[3];
  public static int[] scratchD = new int[4];
  public int dragStartX;
  public int cursorX;
  public int cursorY;
  public int cameraX;
  public int cameraY;
  public int cameraTargetX;
  public int cameraTargetY;
  public int flags;
  public int actorBase;
  public int bonus;
  public int lives;
  public int anchorX;
  public int[] customOrder = null;
  public boolean changedFlag = false;
  public ActorType[] entries;
  public int entryCount;
  public Vector actors = new Vector();
  public Actor player;
  public Vector activeSprites = new Vector();
  public short[] slotIds;
  public byte[] cellBytes;
  public int cellHeight;
  public byte[] animBytes;
  public static int alphaLevel;
  public int gridCellW;
  public int gridCellH;
  public int[] bestScores;
  public int[] gridDims;
  public short animFrames3[][][];
  public static int[] costTable = new int[5];
  public static int[] counters3 = new int[4];
  public static String[] labels;
  public static long frameTimeB = 0L;
  public static boolean loaded;
  public boolean activeFlag;
  public byte rawLevels[][];
  public byte difficulty;
  public int choices[][];
  public String[] choiceLabels;
  public int itemTable[][];
  public String[] itemNames;
  public byte currentIndex;
  public static int[] bossDelays = {99998, 99995, 34, 20, 27, 28, 18};
  public static int[] bossRoutes = {33, 21};
  public static int[] bossRoutes2 = {31};
  public static int[] levelMenuIds;
  public static int[] pathB;
  public static int[] loseMenuIds;
  public static int[] gameMenuIds;
  public static final int[][] directionTable;
  public static final int[][] neighborTable;
  public Stack argStack;
  public Stack callStack;
  public int animTickBase;
  public int scrollTop;
  public int lastTickIndex;
  public Vector dialogLines;
  public Vector eventsB;
  public long eventTime;
  public int slotsA[];
  public int slotsB[];
  public int slotCountA;
  public int slotCountB;
  public static int frameCounter;
  public int debugX;
  public int targets[];
  public int frameIndex;
  public Vector cachedMenu;
  public int animStep2;
  public int animMax;
  public int animX;
  public int alignFlags;
  public int animW;
  public boolean animFlagA;
  public boolean animFlagB;
  public byte animByte;
  public int[][] animGrid;
  public int[][] animGrid2;
  public Vector effectsA;
  public Vector effectsB;
  public Actor effectA;
  public Actor effectB;
  public Actor effectC;
  public Actor effectD;
  public int effectCount;
  public long effectTime;
  public static int effectLevel;
  public int[][] effectGrid;
  public int[][] effectGrid2;
  public Actor effectActor;

  /** Opens a popup menu: a title string, a body (string or literal id) and a "text" flag selecting which one is rendered. */
  public final void openMenu(int titleId, int bodyId, boolean useText) {
    animW = titleId;
    if (useText) {
      frameIndex = bodyId;
    } else {
      setLines(getString(bodyId));
    }
    animX = -1;
    alignFlags = 17;
    animFlagA = useText;
    setSoftKeys();
    ((BaseScreen) this).beginDialog();
  }


  /** Picks the soft keys appropriate for the currently shown popup kind. */
  public final void setSoftKeys() {
    int n9995;
    n9995 = canSkip() ? 15 : -1;
    final int n999S = canSkip() ? 18 : 10;
    if (-1 == animX && !animFlagA) {
      ((BaseScreen) this).setSoftKeyLabels(cachedMenu.size() > animMax ? 6 : n9995, n999S);
      return;
    }
    switch (animX) {
      case 99998: ((BaseScreen) this).setSoftKeyLabels(99998, 9993);
      return;
      case 99995: ((BaseScreen) this).setSoftKeyLabels(9994, 9993);
      return;
      default: ((BaseScreen) this).setSoftKeyLabels(8, 9);
    }
  }

  /** Wraps a long string into wrapped lines for the popup list. */
  public final void setLines(final String string) {
    if (null == string) {
      cachedMenu = null;
      return;
    }
    animStep2 = 0;
    // Lines per page are however many rows of font 1 fit in 252 pixels.
    animMax = 252 / BaseScreen.fontHeight(1);
    cachedMenu = BaseScreen.wrapText(string, 1, 205);
  }

  /** Closes the popup and clears its lines and the key state. */
  public final void clearMenu() {
    cachedMenu = null;
    animFlagA = false;
    ((BaseScreen) this).clearKeys();
  }


  /** Dispatches a navigation command coming from a popup (id of the destination). */
  public final void handleCommand(final int id) {
    switch (id) {
      case 99998: openLinkUrl();
      return;
      case 99997: queueCommand(19, new int[]{99998, 9998, 99998, 17, 1});
      break;
      case 34:
        choices = new int[0][0];
        choiceLabels = new String[0];
        queueCommand(21, null);
      return;
      case 31: openSubmenu(17, levelMenuIds);
      return;
      case 18:
        System.out.println(new StringBuffer().append("seeMoreGames :").append(StarWars.seeMoreGames).toString());
        if (!StarWars.seeMoreGames) {
          queueCommand(23, new int[]{1});
          return;
        }
        queueCommand(19, new int[]{99996, 9996, 99996, 17, 1});
      return;
      case 99996: openGameUrl();
      return;
      case 62:
        BaseScreen.runConfirmedAction();
        queueCommand(alignFlags, null);
      return;
      case 40:
        // Difficulty 0 means no options are offered in the level list.
        difficulty = 0;
        resetScript();
        pushMenuWithSound(gameMenuIds);
        break;
      case 99995:
        pushMenuWithSound(bossRoutes2);
        // Records when this menu was entered and marks it loaded.
        frameTimeB = BaseScreen.currentTime();
        loaded = true;
      return;
      default: break;
    }
  }

  /** Dispatches the "back/cancel" operation inside the popup, based on the popup kind. */
  public final void handleCancel(final int id) {
    switch (id) {
      case 99998: pushMenuWithSound(bossDelays);
      return;
      case 99996: queueCommand(23, new int[]{1});
      return;
      case 40: pushMenuWithSound(gameMenuIds);
      return;
      case 31: pushMenuWithSound(bossRoutes2);
      return;
      default:
        if (canSkip())
          BaseScreen.leaveScreen();
        else
          queueCommand(alignFlags, null);
    }
  }

  /** Handles key input while a popup is shown. */
  public final void handleMenuKeys() {
    if (isBackPressed()) {
      handleCancel(animX);
    }
    if (-1 != animX) {
      if (((BaseScreen) this).isActionPressed(8) && !animFlagA || ((BaseScreen) this).isKeyPressed(-6)) {
        handleCommand(animX);
      }
      return;
    }
    if (canSkip() && 15 == super.softKeyLabels[0]
        && (((BaseScreen) this).isActionPressed(8) || ((BaseScreen) this).isKeyPressed(-6))) {
      queueCommand(alignFlags, null);
    }
    scrollList();
  }

  /** True if one of the back keys (-7 or -8) was just pressed. */
  public final boolean isBackPressed() {
    if (((BaseScreen) this).isKeyPressed(-7) || ((BaseScreen) this).isKeyPressed(-8))
      return true;
    return false;
  }

  /** Pages the popup text up or down. */
  public final void scrollList() {
    if (null == cachedMenu)
      return;
    if (((BaseScreen) this).isActionPressed(1)) {
      // Snaps to the start of the current page, then moves back one page, never below 0: step 13
      // with 8 lines per page gives 0, step 16 gives 8.
      animStep2 = Math.max(0, animMax * (animStep2 / animMax - 1));
      if (animStep2 + animMax < cachedMenu.size()) {
        ((BaseScreen) this).setSoftKeyLabel(0, 6);
        return;
      }
    } else if (((BaseScreen) this).isActionPressed(6) || ((BaseScreen) this).isActionPressed(8) || ((BaseScreen) this).isKeyPressed(-6)) {
      // Moves forward a page only if that page starts inside the list: 20 lines, 8 per page, step
      // 8 moves to 16, which is the last page, so the first soft key changes.
      final int n99 = animStep2 + animMax < cachedMenu.size() ? animStep2 + animMax : animStep2;
      final int n10262 = canSkip() ? 15 : -1;
      if (n99 + animMax >= cachedMenu.size()) {
        ((BaseScreen) this).setSoftKeyLabel(0, n10262);
      }
      if (n99 != animStep2)
        animStep2 = n99;
    }
  }

  /** Draws the centered popup panel and its wrapped paragraphs. */
  public final void drawMenu(final GraphicsContext graphics) {
    drawStars(graphics, 0, 0, 240, 320);
    BaseScreen.drawSprite(graphics, 789, 120, 160);
    BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(animW), 2, 240), 2, 120, -2, 17, 0xA0E6FF);
    if (animFlagA) {
      BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(frameIndex), 1, 217), 1, 120, 160, 3, 0xA0E6FF);
      return;
    }
    if (null == cachedMenu)
      return;
    final int aP = BaseScreen.fontHeight(1);
    final int min = Math.min(cachedMenu.size(), animStep2 + animMax);
    // Popups with a target center their visible lines on y = 160; the others start at the top
    // left.
    final int ap = 160 - min * aP / 2;
    for (int i = animStep2; i < min; ++i) {
      if (-1 != animX)
        BaseScreen.drawString(graphics, (String) cachedMenu.elementAt(i), 1, 114, ap + (i - animStep2) * aP, 17, 0xA0E6FF);
      else
        BaseScreen.drawString(graphics, (String) cachedMenu.elementAt(i), 1, 12, 34 + (i - animStep2) * aP, 20, 0xA0E6FF);
    }
    // The list length is rounded up to whole pages so the scroll bar thumb is one page tall: 20
    // lines at 8 per page count as 24.
    final int n2 = ((cachedMenu.size() - 1) / animMax + 1) * animMax;
    final int n3 = 35 + animStep2 * 243 / n2;
    final int n4 = 35 + (animStep2 + animMax) * 243 / n2;
    if (animMax < cachedMenu.size()) {
      drawScrollBar(graphics, 224, 35, 278, n3, n4, 10, true, animStep2 > 0, animStep2 + animMax <= cachedMenu.size() - 1);
    }
  }



  /** Resets the selection, shows a pending message once and sets the soft keys. */
  public final void resetChoices() {
    animTickBase = 0;
    // customOrder[0] equal to 1 is a one-shot flag: the message shows once and the flag is
    // cleared.
    if (null != customOrder && 1 == customOrder[0]) {
      showMessageStyled("", getPosition());
      customOrder[0] = 0;
    }
    ((BaseScreen) this).setSoftKeyLabels(choices.length > 0 ? 13 : -1, animFlagB ? 17 : 10);
  }

  /** Resets the scrollable-list scrolling offsets. */
  public final void resetScroll() {
    animTickBase = 0;
    scrollTop = 0;
    ((BaseScreen) this).clearKeys();
  }

  /** Handles navigation keys while a popup list is on screen. */
  public final void handleDialogKeys() {
    if (((BaseScreen) this).isKeyPressed(-7) || ((BaseScreen) this).isKeyPressed(-8)) {
      animFlagB = false;
      queueCommand(17, null);
    }
    else if (((BaseScreen) this).isKeyPressed(-6) && choiceLabels.length > 0) {
      queueCommand(19, new int[]{45, 52, 34, 21, 1});
    }
  }

  /** Draws the numbered list of choices with their values. */
  public final void drawChoices(final GraphicsContext graphics) {
    drawStars(graphics, 0, 0, 240, 320);
    BaseScreen.drawSprite(graphics, 789, 120, 160);
    BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(79), 2, 240), 2, 120, -2, 17, 0xA0E6FF);
    if (0 == choices.length) {
      BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(55), 1, 233), 1, 119, 161, 3, 0xA0E6FF);
      return;
    }
    final Vector vector = new Vector();
    final Vector vector2 = new Vector();
    for (int i = 0; i < choices.length; ++i) {
      vector.addElement(new StringBuffer().append(Integer.toString(i + 1)).append(".").toString());
      vector2.addElement(Integer.toString(choices[i][1]));
    }
    BaseScreen.drawLines(graphics, vector, 1, 14, 31, 20, 0xA0E6FF);
    BaseScreen.drawLines(graphics, vector2, 1, 29, 31, 20, 0xA0E6FF);
  }

  /** Opens the list of selectable options of the current level for the player to choose one. */
  public final void openChoices() {
    animByte = -1;
    ((BaseScreen) this).setSoftKeyLabels(3, 10);
    animTickBase = 0;
    scrollTop = 0;
    dialogLines = BaseScreen.wrapText(getString(35), 2, 228);
  }

  /** Resets the current option-list selection. */
  public final void clearSelection() {
    animTickBase = 0;
    scrollTop = 0;
    ((BaseScreen) this).clearKeys();
  }

  /** Handles navigation keys while the level options are on screen. */
  public final void handleChoiceKeys() {
    if (((BaseScreen) this).isKeyPressed(-7) || ((BaseScreen) this).isKeyPressed(-8)) {
      pushMenuWithSound(bossRoutes2);
      return;
    }
    if (((BaseScreen) this).isActionPressed(1)) {
      --animTickBase;
    } else if (((BaseScreen) this).isActionPressed(6)) {
      ++animTickBase;
    } else if ((((BaseScreen) this).isActionPressed(8) || ((BaseScreen) this).isKeyPressed(-6)) && animTickBase >= 0 && animTickBase < difficulty) {
      ((BaseScreen) this).clearKeys();
      animByte = (byte) animTickBase;
      queueCommand(17, levelMenuIds);
    }
    if (animTickBase < 0) {
      animTickBase = 0;
      return;
    }
    // With difficulty 0 the selection ends at -1, so the confirm check above never passes.
    if (animTickBase > difficulty - 1) {
      animTickBase = difficulty - 1;
    }
  }

  /** Draws the scrollable list of item names with the selected one highlighted. */
  public final void drawChoiceList(final GraphicsContext graphics) {
    drawStars(graphics, 0, 0, 240, 320);
    drawOutro(graphics);
    BaseScreen.drawLines(graphics, dialogLines, 2, 120, 0, 17, 0x8EC7D6);
    final int difficulty = (int) this.difficulty;
    // Keeps the selection inside a 10-row window: selection 14 with top 0 moves the top to 5.
    scrollTop = Math.max(Math.min(animTickBase, scrollTop), animTickBase - 10 + 1);
    for (int i = scrollTop; i < scrollTop + Math.min(10, difficulty); ++i) {
      drawLabel(graphics, itemNames[i], 2, 115 + ((10 < difficulty) ? 0 : 5), 45 + (i - scrollTop) * 24, i == animTickBase);
    }
    final int n2 = difficulty + 1;
    if (10 < difficulty) {
      drawScrollBar(graphics, 226, 36, 280, 36 + scrollTop * 244 / n2, 36 + (scrollTop + 10 + 1) * 244 / n2, 10, true, scrollTop > 0, scrollTop + 10 <= difficulty - 1);
    }
  }

  /** Reads the target-pattern tables used to choose the player's attack. */
  public final void readAnimGrids(final DataInputStream dataInputStream) throws IOException {
    // Two leading shorts are read and discarded to keep the stream aligned.
    dataInputStream.readShort();
    dataInputStream.readShort();
    final int short1 = dataInputStream.readShort();
    animGrid2 = new int[short1][];
    animGrid = new int[short1][];
    for (int i = 0; i < short1; ++i) {
      final int short2 = dataInputStream.readShort();
      animGrid2[i] = new int[short2];
      animGrid[i] = new int[short2];
      for (int j = 0; j < short2; ++j) {
        // Entries are interleaved: the result mask first, then the condition mask.
        animGrid2[i][j] = dataInputStream.readInt();
        animGrid[i][j] = dataInputStream.readInt();
      }
    }
    effectsA = new Vector();
    effectsB = new Vector();
  }

  /** Clears the current and previous target lists and recomputes the targeting range from the view size. */
  public final void resetEffects() {
    effectsA.removeAllElements();
    effectsB.removeAllElements();
    effectCount = 0;
    effectTime = BaseScreen.currentTime();
    // The targeting range is half the length of the converted half-screen vector.
    effectLevel = BaseScreen.length(spawnAngle(-BaseScreen.halfWidth, BaseScreen.halfHeight),
        spawnDistance(-BaseScreen.halfWidth, BaseScreen.halfHeight)) / 2;
  }

  /** Empties both target lists and clears the cached auxiliary actors. */
  public final void clearEffectLists() {
    effectsA.removeAllElements();
    effectsB.removeAllElements();
    effectA = null;
    effectB = null;
    effectC = null;
    effectD = null;
  }

  /** Refreshes the list of nearby targets and resolves the player's pending attack. */
  public final void updatePlayerEffects(final int n) {
    if (null == player || isScrollerOpen())
      return;
    if (2 != player.state)
      return;
    if (player.hasFlag(8))
      return;
    if (!isCurrentRowValid())
      return;
    if (null != player.attachment)
      return;
    // Targets are refreshed every frame, even while an attack is pending.
    refreshEffects(n);
    if (0 != effectCount) {
      updateEffectState(n);
      return;
    }
    if (((BaseScreen) this).isActionPressed(8) && !player.hasFlag(128)) {
      pickEffect();
    }
  }

  /** True if any target is currently in range. */
  public final boolean hasEffects() {
    if (!effectsA.isEmpty())
      return true;
    return false;
  }

  /** Returns whether an actor is in range and the last hit is at least 1.5 seconds old. */
  public final boolean isRecentlyTargeted(final Actor actor) {
    // Uses the same 1500 as the per-target delay, measured from the last hit time.
    if (BaseScreen.currentTime() - effectTime >= 1500L && effectsA.contains(actor))
      return true;
    return false;
  }

  /** Refreshes active effect targets and their remaining times. */
  public final void refreshEffects(final int n) {
    final Vector activeSprites = this.activeSprites;
    final int size = activeSprites.size();
    // The lists are swapped rather than reallocated, so effectsB holds last frame's targets while
    // effectsA is rebuilt.
    final Vector previous = this.effectsB;
    this.effectsB = this.effectsA;
    this.effectsA = previous;
    this.effectsA.removeAllElements();
    for (int i = 0; i < size; ++i) {
      final Actor actor = (Actor) activeSprites.elementAt(i);
      // A target must be targetable, lack flag 8, lie within effectLevel of the player and have a
      // line trace returning 0.
      if (actor.current.isTargetable() && !actor.hasFlag(8)
          && BaseScreen.length(this.player.pos[0] - actor.pos[0], this.player.pos[1] - actor.pos[1]) <= effectLevel
          && 0 == actor.traceLine(actor.pos, this.player.pos, scratch, -1, 2048)) {
        this.effectsA.addElement(actor);
        if (actor.hasTrait(10)) {
          // A target that was not in range last frame starts with its hit timer at zero;
          // afterwards the timer counts down by the elapsed time and never goes below zero.
          if (!this.effectsB.contains(actor))
            actor.hitTimer = 0;
          actor.hitTimer = Math.max(actor.hitTimer - n, 0);
        }
      }
    }
  }

  /** Builds the bitmask of the player state and target configuration. */
  public final int computeEffectMask() {
    final int n = effectsA.size();
    // No target gives mask 4 directly, without consulting the tables.
    if (0 == n)
      return 4;
    int n2 = 0;
    for (int i = 0; i < n; ++i) {
      final Actor target = (Actor) effectsA.elementAt(i);
      // Bit 1 marks a near target, bit 2 a far one. The first near target goes to effectC and any
      // later near ones overwrite effectD.
      final boolean near = BaseScreen.length(player.pos[0] - target.pos[0], player.pos[1] - target.pos[1]) < 0x30000;
      // Only the first priority target is taken, because effectB is set as soon as one is found.
      final boolean b = null == effectB && isPriorityTarget(target.id);
      if (near) {
        if (null == effectC) {
          effectC = target;
        } else {
          effectD = target;
        }
        n2 |= 1;
      } else {
        n2 |= 2;
      }
      if (b) {
        effectB = target;
        // Bits 16/32 record whether the priority target is near or far, 64/128 whether another
        // target is aligned with it; the earlier bits are kept.
        final int withRange = n2 | (near ? 16 : 32);
        boolean b2 = false;
        for (int j = 0; j < n; ++j) {
          if (j != i) {
            final Actor actor = (Actor) effectsA.elementAt(j);
            // another target lies within about 45 degrees of the priority target's direction
            final boolean aligned = BaseScreen.cosAngle(player.pos[0] - target.pos[0], player.pos[1] - target.pos[1],
                player.pos[0] - actor.pos[0], player.pos[1] - actor.pos[1]) > 46333;
            if (aligned)
              effectA = actor;
            b2 |= aligned;
          }
        }
        if (b2) {
          n2 = withRange | 64;
        } else {
          n2 = withRange | 128;
        }
      }
    }
    // Bit 8 means no priority target was found.
    if (null == effectB)
      n2 |= 8;
    // The table row depends on the target count: one target uses row 0, two use row 1, three or
    // more use row 2.
    final int min = Math.min(2, n - 1);
    final int[] array = animGrid[min];
    final int[] array2 = animGrid2[min];
    for (int k = 0; k < array.length; ++k) {
      // The first entry whose condition includes every bit of the mask wins; its result mask picks
      // the action, and no match yields 0.
      if ((array[k] & n2) == n2)
        return pickBitByIndex(array2[k]);
    }
    return 0;
  }

  /** Returns one of the set bits of the mask, chosen at random. */
  public final int pickBitByIndex(int n) {
    if (0 == n)
      return n;
    int n2 = 0;
    // Counts the set bits; the loop stops once the shifted value is no longer positive.
    for (int i = n; i > 0; i >>= 1) {
      if (0 != (i & 0x1)) {
        ++n2;
      }
    }
    if (1 == n2)
      return n;
    // A random index among the set bits selects one: for 10 (bits 2 and 8) index 0 gives 2 and
    // index 1 gives 8.
    final int aF = BaseScreen.random(n2);
    int n3 = 0;
    int bit = 0;
    for (int i = n; i > 0; i >>= 1, ++bit) {
      if (0 != (i & 0x1)) {
        if (n3++ == aF)
          return 1 << bit;
      }
    }
    return n;
  }

  /** Updates the active state of the selected compound attack. */
  public final void updateEffectState(final int n) {
    switch (effectCount) {
      case 4: case 8:
      // Actions 4 and 8 finish when the player is ready and its action time has run out.
      if (isTargetReady(player) && 0 == player.actionTime) {
        effectCount = 0;
        return;
      }
      break;
      case 32:
        // Action 32 strikes only once the player is ready: it faces the near target, stuns it for
        // 40 and clears the pending attack.
        if (isTargetReady(player)) {
          player.faceTowards(effectC.pos);
          applyEffect(9);
          effectC.stun(40);
          effectCount = 0;
        }
      break;
      default: break;
    }
  }

  /** Clears the pending attack. */
  public final void clearEffectCount() {
    effectCount = 0;
  }

  /** Starts the given player action and spawns its effect. */
  public final void applyEffect(final int n) {
    player.setAction(n);
    player.flags |= 0x80;
    final int c = player.effectFor(n);
    spawnEffect(c, player.id, 6, 128, 0);
  }

  /** Selects and applies the best action according to the detected targets. */
  public final void pickEffect() {
    // Cleared first because computeEffectMask only fills these when they are null.
    effectA = null;
    effectB = null;
    effectC = null;
    effectD = null;
    effectCount = computeEffectMask();
    // Cases 1, 2, 16 and 64 resolve at once and clear the pending attack; 4, 8 and 32 leave it set
    // so updateEffectState finishes it on later frames.
    switch (effectCount) {
      case 1:
        player.faceTowards(effectC.pos);
        applyEffect(9);
        effectC.stun(40);
        effectCount = 0;
      return;
      case 2:
        player.faceTowards(((Actor) effectsA.elementAt(0)).pos);
        applyEffect(9);
        effectCount = 0;
      return;
      case 4:
        if (null != effectB) {
          player.faceTowards(effectB.pos);
          player.queueAction(7);
          return;
        }
        player.setAction(7);
      return;
      case 8:
        player.faceTowards(effectB.pos);
        // The aligned target becomes the redirect target for the next deflected effect.
        effectActor = effectA;
        player.queueAction(7);
      return;
      case 16:
        player.faceTowards(effectC.pos);
        applyEffect(11);
        effectC.stun(40);
        effectD.stun(40);
        effectCount = 0;
      return;
      case 32:
        player.faceTowards(effectB.pos);
        player.queueAction(7);
      return;
      case 64:
        player.faceTowards(effectC.pos);
        applyEffect(18);
        effectCount = 0;
        break;
      default: break;
    }
  }

  /** Gives a target a hit delay scaled by the number of targets and restarts the hit timer. */
  public final void setHitDelay(final Actor effectB) {
    // Each target in range adds 1500 to the delay: three targets give 4500.
    effectB.hitTimer = effectsA.size() * 0x5DC;
    effectTime = BaseScreen.currentTime();
  }

  /** Validates the current selected row before resolving the attack. */
  public final boolean isCurrentRowValid() {
    if (0 != debugX)
      return false;
    int n;
    // Column 5 of the current item row must be 0, 1 or 2 for the row to count as valid; any other
    // value blocks the attack.
    if (0 != itemTable[n = currentIndex][5]) {
      if (1 == itemTable[n][5]) {
        return true;
      }
      if (2 == itemTable[n][5])
        return true;
      return false;
    }
    return true;
  }

  /** Same check as isCurrentRowValid. */
  public final boolean isRowValid() {
    return isCurrentRowValid();
  }

  /** Reads the compound reference tables of the impact system. */
  public final void readEffectTables(final DataInputStream dataInputStream) throws IOException {
    effectGrid2 = new int[16][];
    for (int i = 0; i < effectGrid2.length; ++i) {
      effectGrid2[i] = new int[15];
    }
    // Each row has 9 values; column 4 is stored as a short and all others as ints, so the read
    // order must match the stream.
    effectGrid = new int[dataInputStream.readShort()][9];
    for (int j = 0; j < effectGrid.length; ++j) {
      for (int k = 0; k < 9; ++k) {
        if (k != 4)
          effectGrid[j][k] = dataInputStream.readInt();
        else
          effectGrid[j][k] = (int) dataInputStream.readShort();
      }
    }
  }

  /** Marks every effect slot free and drops the redirect target. */
  public final void resetEffectGrid() {
    for (int i = 0; i < effectGrid2.length; ++i) {
      effectGrid2[i][10] = -1;
    }
    effectActor = null;
  }

  /** Resets the effect grid. */
  public final void resetTables() {
    resetEffectGrid();
  }

  /** Resets the effect grid. */
  public final void refreshTables() {
    resetEffectGrid();
  }

  /** Adds a visual effect that may hit any actor. */
  public final void addEffect(final int n, final int[] array, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
    addEffectFull(n, array, n2, n3, n4, n5, -1, n6, n7, n8, 0);
  }

  /** Adds a complete progressive visual effect to the grid. */
  public final void addEffectFull(final int effectIndex, final int[] source, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8,
      final int n9) {
    int[] array = null;
    int i;
    for (i = 0; i < effectGrid2.length; ++i) {
      array = effectGrid2[i];
      // Column 10 equal to -1 marks a free slot; resetEffectGrid sets it on every slot.
      if (-1 == array[10]) {
        break;
      }
    }
    // All 16 slots busy: the effect is dropped without notice.
    if (i == effectGrid2.length)
      return;
    BaseScreen.copyVector(array, source);
    final int n11 = effectGrid[effectIndex][1];
    BaseScreen.polar(n, n11);
    array[3] = BaseScreen.resultX;
    array[4] = BaseScreen.resultY;
    array[13] = array[2];
    if (0 != n2) {
      // The height velocity is the height change n3 divided by the travel time, itself the
      // distance n2 divided by the speed; column 13 becomes the start height plus n3 so the climb
      // stops there.
      array[5] = BaseScreen.div(n3, BaseScreen.div(n2, n11));
      array[13] += n3;
    }
    array[11] = 0;
    array[8] = n4;
    array[9] = n5;
    array[10] = effectIndex;
    array[12] = n9;
    array[14] = n8;
    // The effect is pre-advanced by the time needed to cover n6 at the row speed: n6 = 200 with
    // speed 4000 gives 50. If that alone ends it, the slot is released at once.
    if (advanceEffect(array, 1000 * n6 / n11)) {
      array[10] = -1;
    } else {
      array[6] = computeX(array);
      array[7] = computeY(array);
    }
    if (n7 >= 0) {
      chainEffect(n7, array, array);
    }
  }

  /** Advances all active progressive effects by the elapsed time. */
  public final void stepEffects(final int n) {
    for (int i = 0; i < effectGrid2.length; ++i) {
      final int[] array;
      if (-1 != (array = effectGrid2[i])[10]) {
        if (advanceEffect(array, n)) {
          array[10] = -1;
        }
      }
    }
  }

  /** Moves the progressive effects together with the scene. */
  public final void moveEffects(final int n, final int n2) {
    for (int i = 0; i < effectGrid2.length; ++i) {
      final int[] array;
      if (-1 != (array = effectGrid2[i])[10]) {
        array[0] += n;
        array[1] += n2;
        // Effects keep their screen position in step with the scene: the stored screen point is
        // converted back, shifted by the same offset and clamped again.
        final int xyImpl = spawnAngle(array[6], array[7]) + n;
        final int n5 = spawnDistance(array[6], array[7]) + n2;
        array[6] = clampX(xyImpl, n5, 0);
        array[7] = clampY(xyImpl, n5, 0);
      }
    }
  }

  /** Renders only the active effects assigned to the requested layer. */
  public final void drawEffectLayer(final GraphicsContext graphics, final int n) {
    if (null == effectGrid2)
      return;
    for (int i = 0; i < effectGrid2.length; ++i) {
      final int[] array;
      if (-1 != (array = effectGrid2[i])[10]) {
        if (n == array[14]) {
          drawEffect(array, graphics);
        }
      }
    }
  }

  /** Advances an effect, detecting impacts and spawning the next phase. */
  public final boolean advanceEffect(final int[] array, final int n) {
    // Each slot holds position in 0-2, x/y/z velocity in 3-5 (per 1000 time units), screen x/y in
    // 6-7, the value passed as the tracer's actor argument in 8, the only actor id it may hit in 9
    // (-1 for any), the effect row in 10 (-1 when free), elapsed time in 11, flags in 12, the
    // height limit in 13 and the draw layer in 14.
    final int[] array2 = effectGrid[array[10]];
    // Velocity is per 1000 time units: a velocity of 3000 over a step of 50 moves the position by
    // 150.
    scratchC[0] = array[0] + n * array[3] / 1000;
    scratchC[1] = array[1] + n * array[4] / 1000;
    scratchC[2] = array[2] + n * array[5] / 1000;
    final int n8 = array[13];
    // The height stops at the limit in column 13 in whichever direction it moves, so a rising or
    // falling effect never overshoots it.
    if (array[5] > 0 && scratchC[2] > n8) {
      scratchC[2] = n8;
    }
    if (array[5] < 0 && scratchC[2] < n8) {
      scratchC[2] = n8;
    }
    // Flag bit 2 skips hit detection entirely, so such an effect only ends when its lifetime runs
    // out.
    final Object hit = 0 != (0x2 & array[12]) ? null
        : traceHit(array, scratchC, scratchB, null, array[8], -1, 3, 1, true, true);
    boolean passed = null == hit;
    // An effect restricted to one actor id passes through every other actor it touches.
    if (null != hit && hit instanceof Actor && -1 != array[9] && array[9] != ((Actor) hit).id) {
      passed = true;
    }
    if (passed) {
      BaseScreen.copyVector(array, scratchC);
      array[11] += n;
      // The caller frees the slot once the elapsed time reaches the row's lifetime in column 8.
      return array[11] >= array2[8];
    }
    // The row gives a follow-up effect for an actor hit (column 2) and for any other hit (column
    // 3); a negative value spawns nothing.
    final int next = hit instanceof Actor ? array2[2] : array2[3];
    if (next >= 0) {
      chainEffect(next, scratchB, null);
    }
    if (hit instanceof Actor) {
      final Actor actor = (Actor) hit;
      if (actor.hasFlag(2097152)) {
        // the target deflects the effect back, toward the redirect target or at a random angle around half a turn
        final int speed = effectGrid[array[10]][1];
        if (null != effectActor) {
          BaseScreen.polar(BaseScreen.angleOf(effectActor.pos[0] - player.pos[0], effectActor.pos[1] - player.pos[1]), speed);
          array[3] = BaseScreen.resultX;
          array[4] = BaseScreen.resultY;
          effectActor = null;
        } else {
          final int angle = 205888 + BaseScreen.random(68156) - 34078;
          final int cos = BaseScreen.cos(angle);
          final int sin = BaseScreen.sin(angle);
          final int vx = array[3];
          final int vy = array[4];
          array[3] = BaseScreen.mul(vx, cos) - BaseScreen.mul(vy, sin);
          array[4] = BaseScreen.mul(vx, sin) + BaseScreen.mul(vy, cos);
        }
        // After deflection the player id goes to column 8 and bit 1 is set in the flags; the
        // height velocity is zeroed so it travels level.
        array[8] = player.id;
        array[12] |= 1;
        array[6] = computeX(array);
        array[7] = computeY(array);
        array[5] = 0;
        clearEffectCount();
        BaseScreen.playSound(17);
        // Returning false keeps the deflected effect alive in its slot.
        return false;
      }
      int n14 = array2[0];
      if (actor.current.isVulnerable()) {
        // Vulnerable actors take the row damage scaled by item column 2 of the current row.
        n14 = BaseScreen.mul(n14, getRowValue(2));
      }
      if (instance.canTarget(actor) && n14 > 0) {
        actor.addHealth(-n14, true);
      }
      actor.reactToHit();
      checkCondition(-1, 11, actor.id, 0);
    }
    return true;
  }
}
