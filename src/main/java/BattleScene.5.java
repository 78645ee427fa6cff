import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class BattleScene extends BaseScreen {
    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] scratchC = new int[3];
    public static int[] barColors = new int[4];
    public static int[] scratchD = new int[4];

    public int flags;
    public int anchorX;
    public int anchorY;
    public int actorBase;
    public int cameraX;
    public int cameraY;
    public int dragStartX;
    public int baseX2;
    public int cursorX;
    public int cursorY;
    public int cooldown;
    public int cameraX2;
    public int cameraY2;
    public int cameraTargetX;
    public int cameraTargetY;
    public int lastY;
    public int hitIndex;
    public int frameCount;
    public static boolean soundEnabled;
    public int bonus;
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
    public short lastKey;
    public int[] gridStarts;
    public byte[] cellBytes;
    public short cellRows;
    public int cellWidth;
    public int cellHeight;
    public byte[] animBytes;
    public Vector animFrames2;
    public byte[] animData;
    public static byte dialogState;
    public boolean hasPending;
    public static int alphaLevel;
    public int gridCellW;
    public int gridCellH;
    public int[] bestScores;
    public int[] gridDims;
    public short[][][] animFrames3;
    public static int[] costTable = new int[5];
    public static int[] counters3 = new int[4];
    public String[][] labelText;
    public static int languageIndex;
    public boolean dirty2;
    public static final int[][] menuData = {{2000, 0, 1020, 194, 16777215}, {2000, 0, 1016, 194, 16777215},
            {2000, 16777215, 1019, 194, 16777215}};
    public int[] counters2;
    public byte difficulty;
    public int[][] itemTable;
    public String[] itemDescs;
    public byte itemIndex;
    public byte pendingKind;
    public byte currentIndex;
    public byte lastIndex;
    public static int[] bossTypes = {19, 20, 27, 21};
    public static int[] bossRoutes2 = {31};
    public static int[] levelMenuIds;
    public static int[] pathB;
    public static int[] loseMenuIds;
    public static int[] gameMenuIds;
    public static final int[][] defaultMenuA;
    public static final int[][] defaultMenuB;
    public Stack argStack;
    public Stack callStack;
    public int animTickBase;
    public int scrollTop;
    public int pendingCommand;
    public Vector dialogLines;
    public Vector eventsB;
    public static int debugLevel;
    public int debugX;
    public Actor leader;
    public boolean hasTarget;
    public int modeValue;
    public int savedIndex;
    public Object[] actionArgs;
    public int[] actionTypes;
    public int actionIndex;
    public boolean actionPending;
    public int baseX;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public int deltaX;
    public int deltaY;
    public Actor anchor;
    public boolean campaignMode;
    public boolean pendingExit;
    public Vector cachedMenu;
    public byte animByte;
    public static final int[][] jobTable2;
    public static int[] activeRow;

    public final void handleKey(int key) {
        synchronized (this) {
            if (argStack.empty()) {
                return;
            }

            int[] args = (int[]) argStack.peek();
            if (null == args) {
                return;
            }

            // Up/down move the selection when text is shown or the bossTypes menu is open;
            // otherwise left/right do.
            boolean vertical = !(null == dialogLines && bossTypes != (int[]) callStack.peek());

            try {
                int gameAction = getGameAction(key);
                if (!pendingExit) {
                    switch (gameAction) {
                        case UP:
                            if (vertical) {
                                animTickBase--;
                            }
                            break;
                        case LEFT:
                            if (!vertical) {
                                animTickBase--;
                            }
                            break;
                        case RIGHT:
                            if (!vertical) {
                                animTickBase++;
                            }
                            break;
                        case DOWN:
                            if (vertical) {
                                animTickBase++;
                            }
                            break;
                        case FIRE:
                            pendingCommand = args[animTickBase];
                            break;
                        default:
                            break;
                    }
                }
            } catch (IllegalArgumentException e) {
            }

            if (key == -8) {
                if (containsItem(19)) {
                    pendingCommand = 19;
                } else if (containsItem(18)) {
                    pendingCommand = 18;
                } else if (containsItem(22)) {
                    pendingCommand = 22;
                } else if (softKeyLabels[1] == 10) {
                    pendingCommand = 22;
                }
            } else if (key == -6 && (softKeyLabels[0] == 3 || softKeyLabels[0] == 16)) {
                pendingCommand = args[animTickBase];
            } else if (key == -7 && softKeyLabels[1] == 10 && !pendingExit) {
                pendingCommand = 22;
            }

            // -1 means no command is pending.
            if (-1 != pendingCommand) {
                onMenuSelect();
            }

            if (argStack.empty()) {
                return;
            }

            args = (int[]) argStack.peek();
            // Clamping also undoes an up/down step past either end, e.g. 3 entries and an index of
            // 3 becomes 2.
            animTickBase = Math.max(0, animTickBase);
            animTickBase = Math.min(animTickBase, args.length - 1);

            updateSelection();
        }
    }

    public final void updateSelection() {
        int[] args = (int[]) argStack.peek();

        if (gameMenuIds == (int[]) callStack.peek()) {
            setSoftKeyLabel(0, 40 == args[animTickBase] ? 3 : 16);
        }
    }

    /**
     * Each menu shows one id of a pair and the toggle commands swap it for the other. With sound
     * off every 23 becomes 24; with sound on every 24 becomes 23. 25/26 work the same way for
     * vibration.
     */
    public final void swapSoftKeys() {
        int key1 = 0;
        int key2 = 0;
        if (!isSoundEnabled()) {
            key1 = 23;
            key2 = 24;
        }
        if (isSoundEnabled()) {
            key1 = 24;
            key2 = 23;
        }
        replaceInAllStacks(key1, key2);
        // argStack holds filtered copies, so gameMenuIds itself is rewritten too, for the next
        // time it is pushed.
        replaceValue(key1, key2, gameMenuIds);

        key1 = key2 = 0;
        if (!isVibrationEnabled()) {
            key1 = 25;
            key2 = 26;
        }
        if (isVibrationEnabled()) {
            key1 = 26;
            key2 = 25;
        }
        replaceInAllStacks(key1, key2);
        replaceValue(key1, key2, gameMenuIds);
    }

    /**
     * Menu ids not listed here are always enabled.
     */
    public final boolean isItemEnabled(int id) {
        switch (id) {
            case 30:
                if (itemIndex > 0 && itemIndex < itemTable.length) {
                    return true;
                } else {
                    return false;
                }
            case 33:
                if (counters2[8] > 0) {
                    return true;
                } else {
                    return false;
                }
            case 35:
                if (0 != difficulty) {
                    return true;
                } else {
                    return false;
                }
            case 40:
                if (0 != difficulty && !campaignMode) {
                    return true;
                } else {
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * Looks only at the filtered top menu, so disabled ids are never found. An empty argStack
     * makes peek throw EmptyStackException.
     */
    public final boolean containsItem(int id) {
        int[] args = (int[]) argStack.peek();

        for (int i = 0; i < args.length; i++) {
            if (args[i] == id) {
                return true;
            }
        }

        return false;
    }

    public final void openLinkUrl() {
        String link = "";
        String token = "Link";
        try {
            link = midlet.getAppProperty(token);
            System.out.println("Link: " + link);
        } catch (Exception e) {
            System.out.println("EX get app property");
        }

        // In MIDP, platformRequest returns true when the MIDlet must exit before the request can
        // be handled, so exit is flagged.
        try {
            if (midlet.platformRequest(link)) {
                exitRequested = true;
            }
        } catch (Exception e) {
            System.out.println("EX platform request");
        }
    }

    public final void openGameUrl() {
        String link = "";
        String token = "GameUrl-en";
        try {
            link = midlet.getAppProperty(token);
            System.out.println("Link: " + link);
        } catch (Exception e) {
            System.out.println("EX get app property");
        }

        try {
            if (midlet.platformRequest(link)) {
                exitRequested = true;
            }
        } catch (Exception e) {
            System.out.println("EX platform request");
        }
    }

    public final void openLocalizedUrl() {
        String link = "";
        String token = "GameUrl-en";
        // languageIndex 0 or any unlisted value keeps the English property.
        switch (languageIndex) {
            case 1:
                token = "GameUrl-fr";
                break;
            case 2:
                token = "GameUrl-it";
                break;
            case 3:
                token = "GameUrl-de";
                break;
            case 4:
                token = "GameUrl-es";
                break;
        }
        try {
            link = midlet.getAppProperty(token);
            System.out.println("Link: " + link);
        } catch (Exception e) {
            System.out.println("EX get app property");
        }

        try {
            if (midlet.platformRequest(link)) {
                exitRequested = true;
            }
        } catch (Exception e) {
            System.out.println("EX platform request");
        }
    }

    public final void onMenuCommand(int command) {
        switch (command) {
            case 18:
                changeState(19, new int[]{45, 46, command, 17, 1});
                break;
            case 19:
                onMenuSelect();
                openMenu();
                break;
            case 20:
                pushMenu(gameMenuIds);
                swapSoftKeys();
                break;
            case 21:
                pushMenu(pathB);
                break;
            case 22:
                // Back either changes state or leaves the menu. From the level menu it opens
                // bossRoutes2 instead of popping.
                if (animByte != -1 && !campaignMode && softKeyCode != 18) {
                    changeState(22, null);
                } else {
                    if (callStack.peek() == levelMenuIds) {
                        pushMenuWithSound(bossRoutes2);
                    } else {
                        popMenu();
                    }
                }
                break;
            case 23:
            // 23 and 24 are the two labels of the same sound toggle. The sound plays after the
            // switch, and only when sound ended up enabled.
            case 24:
                toggleSound();
                swapSoftKeys();
                if (isSoundEnabled()) {
                    if (!campaignMode) {
                        playSound(15);
                    } else {
                        playSound(11);
                    }
                }
                break;
            case 25:
            case 26:
                toggleVibration();
                swapSoftKeys();
                if (isVibrationEnabled()) {
                    vibrate(1000);
                }
                break;
            case 27:
                if (campaignMode) {
                    pendingExit = true;
                    showPrompt(27, 41, false);
                } else {
                    changeState(19, new int[]{27, 41});
                }
                break;
            case 28:
                changeState(19, new int[]{28, 42});
                break;
            case 29:
                pushMenu(bossRoutes2);
                swapSoftKeys();
                break;
            case 30:
                setPlayMode(0, true);
                lastIndex = pendingKind;
                runScript(true);
                break;
            case 31:
                setPlayMode(0, true);
                // Same range test as isItemEnabled(30): a valid itemIndex asks for confirmation
                // first, otherwise the level menu opens.
                if (itemIndex > 0 && itemIndex < itemTable.length) {
                    changeState(19, new int[]{45, 47, 31, 17, 1});
                } else {
                    pushMenu(levelMenuIds);
                }
                break;
            case 32:
                System.out.println("MENU_RESTART_LEVEL");
                pushMenu(loseMenuIds);
                break;
            case 33:
                openMenu();
                restoreSoftKeys();
                runScript(true);
                resetMenuIndices();
                break;
            case 34:
                changeState(21, null);
                break;
            case 35:
                System.out.println("MENU_REPLAY_MISSION");
                setPlayMode(1, true);
                changeState(22, null);
                break;
            case 36:
                changeState(19, new int[]{99998, 9998, 99998, 17, 1});
                popAction();
                setBusy(true);
                break;
            case 37:
                changeState(23, new int[]{1});
                break;
            case 38:
                System.out.println("MENU_RESTART_LEVEL_CONFIRM");
                openMenu();
                restoreSoftKeys();
                popAction();
                if (softKeyCode != 18) {
                    advanceFrame(false);
                }
                runScript(false);
                resetMenuIndices();
                break;
            case 40:
                changeState(19, new int[]{45, 54, command, 17, 1});
                break;
            case 76:
            case 77:
            case 78:
                lastIndex = (byte) animTickBase;
                if (animByte != -1) {
                    runScript(false);
                } else {
                    restartLevel((byte) 0);
                }
                break;
            case 99995:
                changeState(19, new int[]{99995, 9995, 99995, 17, 1});
                break;
            case 99998:
                openLinkUrl();
                break;
            case 99999:
                openLocalizedUrl();
                break;
            default:
                break;
        }
        return;
    }

    public final void restartLevel(byte n) {
        setBusy(true);
        resetScript();
        resetChoiceIds();
        setTransition(false, 0, 0);
        // lastIndex must be copied into pendingKind before runScript starts.
        pendingKind = lastIndex;
        runScript(false);
    }

    /**
     * Rewrites the stacked arrays in place. Source arrays on callStack other than those passed
     * separately keep their old values.
     */
    public final void replaceInAllStacks(int from, int to) {
        for (int i = 0; i < argStack.size(); i++) {
            replaceValue(from, to, (int[]) argStack.elementAt(i));
        }
    }

    public final void replaceValue(int from, int to, int[] s) {
        for (int i = 0; i < s.length; i++) {
            if (s[i] == from) {
                s[i] = to;
            }
        }
    }

    /**
     * With filtered null this only counts. Otherwise filtered needs room for that count, in the
     * original order.
     */
    public final int filterEnabled(int[] array, int[] filtered) {
        int i, n = 0;

        for (i = 0; i < array.length; i++) {
            if (isItemEnabled(array[i])) {
                if (filtered != null) {
                    filtered[n] = array[i];
                }
                n++;
            }
        }

        return n;
    }

    public final void resetMenuIndices() {
        for (int i = 0; i < eventsB.size(); i++) {
            eventsB.setElementAt(new Integer(0), i);
        }
    }

    /**
     * setSize(5) keeps existing entries, so saved selections survive a reset. Only slots added as
     * null are set to 0.
     */
    public final void resetMenu(int[] args) {
        callStack.removeAllElements();
        argStack.removeAllElements();
        scrollTop = 0;

        eventsB.setSize(5);
        for (int i = 0; i < eventsB.size(); i++) {
            if (null == eventsB.elementAt(i)) {
                eventsB.setElementAt(new Integer(0), i);
            }
        }

        pushMenu(args);

        cachedMenu = null;
    }

    /**
     * Each of the 5 slots in eventsB keeps the last selection for one menu depth. Writing slot
     * argStack.size() before the push and reading slot argStack.size() after it means at most 4
     * menus can be stacked.
     */
    public final void pushMenu(int[] args) {
        // The current selection is saved for the depth being left, then the selection last used at
        // the new depth is restored. A matching defaultMenuA entry overrides it below.
        eventsB.setElementAt(new Integer(animTickBase), argStack.size());
        // filterEnabled runs twice: first with null to count the enabled ids, then to fill an
        // array of exactly that length. argStack gets the filtered copy and callStack keeps the
        // source array.
        int[] useable = new int[filterEnabled(args, null)];
        filterEnabled(args, useable);
        argStack.push(useable);
        callStack.push(args);
        scrollTop = 0;

        animTickBase = ((Integer) eventsB.elementAt(argStack.size())).intValue();

        dialogLines = null;
        int i = 0;
        // Menus are matched by reference, so callers must pass the same static arrays, not copies.
        // A defaultMenuB row holds: initial selection, two soft key labels (both -1 keeps the
        // current ones), and a text id (negative for no text).
        for (i = 0; i < defaultMenuA.length; i++) {
            if (args == defaultMenuA[i]) {
                animTickBase = defaultMenuB[i][0];
                if (defaultMenuB[i][1] != -1 || defaultMenuB[i][2] != -1) {
                    setSoftKeys(defaultMenuB[i][1], defaultMenuB[i][2]);

                }
                if (defaultMenuB[i][3] >= 0) {
                    dialogLines = wrapText(getText(defaultMenuB[i][3]), 2, 223);
                }
                break;
            }
        }

        if (loseMenuIds == args) {
            showInfo(getText(!campaignMode && counters2[8] <= 0 ? 49 : 48));
        }

        if (pathB == args) {
            showInfo(getText(!campaignMode && counters2[8] <= 0 ? 51 : 50));
        }

        updateSelection();
    }

    /**
     * Undoes pushMenu. It saves the selection for the depth being left, restores soft keys if the
     * popped menu had set them, and shows the parent's text again. Stack.peek throws
     * EmptyStackException when nothing is stacked.
     */
    public final void popMenu() {
        eventsB.setElementAt(new Integer(animTickBase), argStack.size());
        int[] args = (int[]) callStack.peek();

        argStack.pop();
        callStack.pop();
        int[] parent = callStack.isEmpty() ? null : (int[]) callStack.peek();
        scrollTop = 0;

        dialogLines = null;
        for (int i = 0; i < defaultMenuA.length; i++) {
            if (args == defaultMenuA[i]) {
                if (defaultMenuB[i][1] != -1 || defaultMenuB[i][2] != -1) {
                    restoreSoftKeys();
                }
            } else if (parent == defaultMenuA[i] && defaultMenuB[i][3] >= 0) {
                dialogLines = wrapText(getText(defaultMenuB[i][3]), 2, 223);
            }
        }

        // After the pop, argStack.size() is the parent's depth, so this restores the selection the
        // parent had when the child was opened.
        animTickBase = ((Integer) eventsB.elementAt(argStack.size())).intValue();

        cachedMenu = null;
    }

    public final void pushMenuWithSound(int[] args) {
        setState(17, (int[]) null);
        pushMenu(args);
    }

    /**
     * The timer never goes below 0; resetTimer sets it back to 1000.
     */
    public final void reduceTimer(int amount) {
        debugLevel = Math.max(0, debugLevel - amount);
    }

    public final void resetTimer() {
        debugLevel = 1000;
    }

    public final void drawHud(GraphicsContext gc) {
        if (null != player && !isDialogOpen() && !isLevelOver() && !campaignMode) {
            switch (itemTable[currentIndex][5]) {
                case 0:
                case 1:
                    drawHealthHud(gc);
                    break;
                case 2:
                    drawRemainingHud(gc);
                    break;
                case 3:
                    drawCountdownHud(gc);
                    break;
                default:
                    break;
            }
            drawImage(gc, 391, 9, 313);
        }
    }

    public final void drawHealthHud(GraphicsContext gc) {
        drawImage(gc, 416, 120, 313);
        // The bar width is 167 * energy / max. E.g. 50 of 100 gives 83. getMaxEnergy() must not be
        // zero.
        drawClippedBar(gc, 121, 313, 38, 309, 167 * player.energy / player.template.getMaxEnergy(), 9, 413, 414);
        if (1 == itemTable[currentIndex][5]) {
            drawString(gc, "" + counters2[7] + "/" + 3, 0, 281, 312, 3, 16777215);
            // blinks while the timer runs
            if (debugLevel == 0 || 0 == debugLevel / 100 % 2) {
                // The clip top moves up by 14 per counter step out of 3. E.g. a counter of 2 gives
                // 319 - 28 = 291, revealing more of the front image.
                drawClippedBar(gc, 227, 298, 216, 319 - 42 * counters2[7] / 3, 23, 42, 418, 417);
            }
        }
        // Scales savedIndex against its 655360 maximum to a slider position between 0 and 154.
        drawSlider(gc, 437, 115, 297, 431, 432, 46, 298, fixedToInt(fixedDiv(154 * savedIndex, 655360)));
    }

    public final void drawRemainingHud(GraphicsContext gc) {
        drawImage(gc, 416, 120, 313);
        // Inverse of the health bar: full energy gives 0 and zero energy gives 159.
        drawSlider(gc, 437, 139, 313, 438, 439, 67, 313,
                159 * (player.template.getMaxEnergy() - player.energy) / player.template.getMaxEnergy());
    }

    public final void drawCountdownHud(GraphicsContext gc) {
        drawImage(gc, 416, 120, 313);
        drawClippedBar(gc, 125, 312, 20, 308, 211 * player.energy / player.template.getMaxEnergy(), 9, 409, 410);
    }

    public final void drawSlider(GraphicsContext gc, int frameImage, int frameX, int frameY, int trackImage,
            int knobImage, int trackX, int trackY, int value) {
        drawImage(gc, frameImage, frameX, frameY);
        // The knob's width is subtracted so the knob is centred on value. The track image width is
        // the tile step and must not be zero.
        int length = value - getImageWidth(knobImage) / 2;
        short step = getImageWidth(trackImage);
        // barColors holds the saved clip. Any nested saveClip using it would overwrite it before
        // restoreClip.
        saveClip(gc, barColors);
        gc.setClip(trackX, gc.getClipX(), length, gc.getClipHeight());
        // the track is tiled up to the knob position
        for (int i = 0; i <= length / step; i++) {
            drawImage(gc, trackImage, trackX + i * step + step / 2, trackY);
        }
        restoreClip(gc, barColors);
        drawImage(gc, knobImage, trackX + length, trackY);
    }

    public final void drawClippedBar(GraphicsContext gc, int x, int y, int clipX, int clipY, int clipWidth,
            int clipHeight, int backImage, int frontImage) {
        saveClip(gc, barColors);
        drawImage(gc, backImage, x, y);
        // The clip offsets are relative to the clip in effect on entry, so only part of the front
        // image shows over the back image.
        gc.setClip(gc.getClipX() + clipX, gc.getClipY() + clipY, clipWidth, clipHeight);
        drawImage(gc, frontImage, x, y);
        restoreClip(gc, barColors);
    }

    public final void initLevel() {
        activeRow = jobTable2[0];
        cameraTargetY = 0;
        lastY = 0;
        cameraY2 = hitIndex;
        cameraTargetX = frameCount;
        flags |= 0x1001;
        resetActors();
        resetEffects();
        resetTriggers();
        resetCounters();
        releaseResources();
        loadResources(customOrder[1]);
        setLoadingProgress(800);
        try {
            // Loading errors are swallowed, so a broken level entry still goes on with partial
            // data. customOrder[2] selects the entry in /Levels.bin.
            DataInputStream stream = openResource("/Levels.bin", customOrder[2]);
            loadLevel(stream);
            setLoadingProgress(850);
            loadLevelExtras(stream);
            stream.close();
        } catch (Exception e) {
        }
        debugX = 0;
        modeValue = 0;
        savedIndex = 0;
        leader = null;
        hasTarget = false;
        setLoadingProgress(900);
        setPhase((byte) 1);
        setLoadingProgress(950);
        initView(true);
        setFocus(0, false);
        setLoadingProgress(1000);
        // The event is fired before saved progress is restored, and restoring happens only when
        // counters2[8] is positive.
        triggerEvent(-1, 35, counters2[8], 0);
        if (counters2[8] > 0) {
            restoreProgress();
        }
    }

    public final void activateLevel() {
        activate();
    }

    public final void restoreProgress() {
        restoreVars();
        restoreUnits();
    }

    public final void unloadLevel() {
        releaseScript();
        releaseActors();
        releaseEffects();
        releaseTriggers();
        releaseCounters();
        flushPending();
    }

    public final void updateLevel(int elapsed) {
        if (!hideHud) {
            reduceTimer(elapsed);
        }
        if (1 != debugX) {
            updateActors(elapsed);
        }
        Vector sprites = activeSprites;
        // The size is read once. Actors must not be added or removed while looping; dead ones are
        // removed afterwards by removeDead.
        int size = sprites.size();
        for (int i = 0; i < size; i++) {
            Actor actor = (Actor) sprites.elementAt(i);
            if (actor != player && actor.intersects(player)) {
                switch (actor.template.type) {
                    case 0:
                        playSound(10);
                        player.addEnergy(fixedMul(actor.energy, getModifier(1)), false);
                        break;
                    // Type 44 gives no effect but still fires the event below.
                    case 44:
                        break;
                    default:
                        if (actor.hasFlag(32768)) {
                            resetTimer();
                            showNotice(getText(199), 12);
                            counters2[7]++;
                            break;
                        }
                        if (actor.hasState(12) && 1 == actor.getTeam()) {
                            collect(actor);
                            break;
                        }
                        // Actors matching no rule skip fireEvent.
                        continue;
                }
                fireEvent(0, -1, 0, actor.id, 0);
            }
        }
        removeDead();
        switch (debugX) {
            case 1:
                if (!isFlagSet(8)) {
                    updateLeader();
                }
                if (!player.isBusy()) {
                    player.setAction(21);
                    if (null != player.zone) {
                        player.moveTo(player.zone.getCenter());
                        return;
                    }
                }
                break;
            case 2:
                updateRetreat(elapsed);
                break;
            default:
                break;
        }
    }

    public final void paintLevel(GraphicsContext gc) {
        paintWorld(gc);
        if (!hideHud) {
            drawHud(gc);
        }
    }

    public final void updateLeader() {
        if (null != player && null != player.zone && null != player.zone.area) {
            int[] area = player.zone.area[0];
            // The current leader is kept while it stays outside the area and lacks flag 8.
            if (null != leader && !isInside(area, leader.position, null, null, 1) && !leader.hasFlag(8)) {
                return;
            }
            leader = null;
            hasTarget = false;
            Vector sprites = activeSprites;
            int size = sprites.size();
            // the first unit found outside the zone becomes the leader
            for (int i = 0; i < size; i++) {
                Actor actor = (Actor) sprites.elementAt(i);
                if (actor.template.isUnit() && !actor.hasFlag(8)) {
                    // hasTarget becomes true if any unit without flag 8 exists, even when none is
                    // outside the area.
                    hasTarget = true;
                    if (!isInside(area, actor.position, null, null, 1)) {
                        leader = actor;
                        return;
                    }
                }
            }
        }
    }

    public final void updateProgress(Actor actor) {
        // modeValue 0 disables progress and also avoids dividing by zero. Each unit moves progress
        // by 10.0 / modeValue. E.g. modeValue 4 gives steps of 2.5 (163840), so 4 units fill or
        // empty it.
        if (0 != modeValue && actor.template.isUnit()) {
            // progress is a 16.16 fixed-point value between 0 and 10.0
            switch (debugX) {
                case 0:
                    savedIndex = Math.max(0, savedIndex - fixedDiv(655360, modeValue));
                    return;
                case 1:
                    savedIndex = Math.min(655360, savedIndex + fixedDiv(655360, modeValue));
                    break;
                default:
                    break;
            }
        }
    }

    public final void loadActionScript(DataInputStream stream) throws IOException {
        short x1 = stream.readShort();
        short y1 = stream.readShort();
        short x2 = stream.readShort();
        short y2 = stream.readShort();
        // an all-zero rectangle means the default scroll bounds
        if (0 == x1 && 0 == y1 && 0 == x2 && 0 == y2) {
            setScrollBounds(120, 160, 120, 160);
        } else {
            setScrollBounds(x1, y1, x2, y2);
        }
        // Each entry is an int type followed by a type-specific payload. Types without a case (11
        // and unknown values) are read as having no payload. An entry that does carry one would
        // misalign every entry after it.
        short count = stream.readShort();
        actionArgs = new Object[count];
        actionTypes = new int[count];
        for (int i = 0; i < count; i++) {
            actionTypes[i] = stream.readInt();
            actionArgs[i] = null;
            switch (actionTypes[i]) {
                case 0:
                    actionArgs[i] = readMoveCommand(stream);
                    break;
                case 1:
                    actionArgs[i] = readSpawnCommand(stream);
                    break;
                case 2:
                    actionArgs[i] = readDialogCommand(stream);
                    break;
                case 3:
                    actionArgs[i] = readCameraCommand(stream);
                    break;
                case 4:
                    actionArgs[i] = readWaitCommand(stream);
                    break;
                case 5:
                    actionArgs[i] = new Integer(stream.readByte());
                    break;
                case 6:
                    actionArgs[i] = readEffectCommand(stream);
                    break;
                case 7:
                    actionArgs[i] = readScriptObject(stream);
                    break;
                case 8:
                    actionArgs[i] = new int[]{stream.readInt(), stream.readInt(), stream.readInt()};
                    break;
                case 9:
                    actionArgs[i] = readAnimCommand(stream);
                    break;
                case 10:
                    actionArgs[i] = readSoundCommand(stream);
                    break;
                case 12:
                    actionArgs[i] = readFlagCommand(stream);
                    break;
                case 13:
                    actionArgs[i] = new int[]{stream.readInt()};
                    break;
                default:
                    break;
            }
        }
    }

    public final void startScript() {
        setLoadingProgress(800);
        try {
            DataInputStream stream = openResource("/Levels.bin", customOrder[2]);
            loadActionScript(stream);
            setLoadingProgress(850);
            stream.close();
        } catch (Exception e) {
        }
        // Resources are reloaded only when the script names a set other than 0.
        if (0 != customOrder[1]) {
            releaseResources();
            loadResources(customOrder[1]);
        }
        // -1 means no action has started yet. endScript skips finishAction for it.
        actionIndex = -1;
        startActions();
    }

    public final void endScript() {
        removeActor(anchor);
        anchor = null;
        if (actionIndex >= 0 && actionIndex < actionArgs.length) {
            finishAction(actionIndex);
        }
        if (hasPending) {
            flushPending();
        }
        actionArgs = null;
        actionTypes = null;
    }

    public final void updateScript(int elapsed) {
        // All pending actions are advanced within one frame before the current one runs.
        // advanceAction must eventually clear actionPending or this loop never ends.
        while (actionPending) {
            advanceAction();
        }
        runAction(elapsed, actionIndex);
    }

    public final void paintScript(GraphicsContext gc) {
        if (null == player) {
            return;
        }
        paintAction(gc, actionIndex);
    }

    public final void setScrollBounds(int x1, int y1, int x2, int y2) {
        baseX = projectX(x1, y1);
        boundTop = projectY(x1, y1);
        boundRight = projectX(x2, y2);
        boundBottom = projectY(x2, y2);
    }

    public final boolean scrollToTarget(int key) {
        if (null == anchor) {
            return false;
        }

        deltaX = 0;
        deltaY = 0;
        // Depending on which side of the bounds the anchor is, the view moves by the full
        // projected width and height of the bounds, one way or the other. Inside the bounds
        // nothing moves.
        if (anchor.position[1] < boundBottom) {
            deltaX = baseX - boundRight;
            deltaY = boundTop - boundBottom;
        } else if (anchor.position[1] > boundTop) {
            deltaX = boundRight - baseX;
            deltaY = boundBottom - boundTop;
        }
        if (0 == deltaX && 0 == deltaY) {
            return false;
        }
        scrollBy(deltaX, deltaY);
        return true;
    }

    /**
     * Actors and map are shifted by the same amount, so their relative positions stay unchanged.
     */
    public final void scrollBy(int dx, int dy) {
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).translate(dx, dy);
        }
        scrollMap(dx, dy);
    }

    public final void restartAll() {
        // Replays the first counters2[8] actions and the saved variables, then continues with the
        // next action.
        for (int i = 0; i < counters2[8]; i++) {
            restoreAction(i);
        }
        restoreVars();
        actionIndex = counters2[8];
        advanceAction();
    }

}
