import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class BattleScene extends BaseScreen {
    public static BattleScene instance;
    public static int[] tmpPoint = new int[3];
    public static int[] tmpDelta = new int[3];
    public static int[] tmpOrigin = new int[3];
    public static int[] viewRect = new int[4];
    public static int[] objectRect = new int[4];
    public int flagBits;
    public int stateFlags;
    public int xPos;
    public int yPos;
    public int layerIndex;
    public int camX;
    public int camY;
    public int scrollX;
    public int scrollY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int frameCounter;
    public static boolean linesVertical;
    public static boolean isMirrored;
    public static DrawBuffer sharedBuffer = new DrawBuffer();
    public int cursorX;
    public int cursorY;
    public int[] customScript = null;
    public SceneItem[] items;
    public Actor player;
    public static int[] slotIds = new int[5];
    public static int[] slotCounts = new int[5];
    public static int[] slotTimes = new int[5];
    public short mapWidth;
    public short mapHeight;
    public short tileCount;
    public short[] tileIds;
    public int[] tileData;
    public byte[] tileFlags;
    public byte[] tileLayers;
    public int tileTotal;
    public boolean[] tileMarks;
    public short tileStride;
    public static byte globalMode;
    public int sceneId;
    public boolean visibilityEnabled;
    private DrawBuffer objectIndex;
    private DrawBuffer objectData;
    private DrawBuffer actionData;
    public DrawBuffer activeIds;
    public byte[][] activeFlags;
    public int[] focusPoint;
    public int switchBits;
    public Vector messages;
    public int messageTimer;
    public int messageFlags;
    public DrawBuffer scheduledCommands;
    public int[] pendingCommand;
    public int[] timers;
    public int[] activeStats;
    public int[] workingStats;
    public int[] secondaryStats;
    public int[] primaryStats;
    public byte[][] secondaryFlags;
    public byte[][] primaryFlags;
    public byte savedProgress;
    public int[] lastResult;
    public int[][] levelResults;
    public int[][] highScores;
    public String[] highScoreNames;
    public int[][] levels;
    public int[][] levelExtras;
    public String[] levelNames;
    public String[] levelDescriptions;
    public int[][] difficultyTable;
    public byte unlockedLevel;
    public byte currentLevel;
    public byte difficulty;
    public static int[] defaultScript = {99998, 99995, 34, 20, 27, 28, 18};
    public Stack menuStack;
    public Stack screenStack;
    public int menuIndex;
    public int menuScroll;
    public Vector menuText;
    public long starStartTime;
    public int[] starX;
    public int[] starY;
    public int starAreaWidth;
    public int starAreaHeight;
    public int waitMode;
    public int waitValue;
    public int checkpointData;
    public boolean allLevelsDone;
    public byte forcedLevel;
    public static int[] globalVars;

    // Runs one scripted action stored in the action buffer at the given offset.
    public final void executeAction(int offset) {
        try {
            int[] data;
            // The first int at the offset is the opcode and its arguments follow it. Every
            // exception is caught below, so a bad offset, id or null buffer quietly turns the
            // action into a no-op.
            int op = (data = actionData.data)[offset + 0];
            int args = offset + 1;
            switch (op) {
                case 1:
                    setLocked(0 != data[args + 0]);
                    break;
                case 3:
                case 4:
                    // Opcode 3 sets state 0 and opcode 4 sets state 1.
                    setObjectState(data[args + 0], 3 == op ? (byte) 0 : (byte) 1);
                    break;
                case 5:
                    {
                        // Count followed by that many actor ids. Only ids whose actor is currently
                        // loaded are taken out of the active id list.
                        int count = data[args + 0];
                        for (int n = 0; n < count; n++) {
                            int id = data[args + 1 + n];
                            if (null != getLoadedActor(id)) {
                                activeIds.removeAt(activeIds.indexOf(id));
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int count = data[args + 0];
                        for (int n = 0; n < count; n++) {
                            despawnActor(data[args + 1 + n]);
                        }
                        break;
                    }
                case 7:
                case 8:
                    postEvent(0, new Object[]{new Integer(data[args + 0]), new Integer(0)});
                    break;
                case 9:
                case 10:
                    {
                        int count = data[args + 0];
                        for (int n = 0; n < count; n++) {
                            setSwitchState(data[args + 1 + n], 9 == op ? (byte) 0 : (byte) 1);
                        }
                        break;
                    }
                case 11:
                    // A negative first argument means dispatch now with the next four values.
                    // Otherwise the first argument is the delay for a scheduled entry.
                    if (data[args + 0] < 0) {
                        dispatchCommand(data[args + 1], data[args + 2], data[args + 3], data[args + 4]);
                        break;
                    }
                    scheduleCommand(data[args + 0], data[args + 1], data[args + 2], data[args + 3], data[args + 4]);
                    break;
                case 12:
                case 13:
                    {
                        int count = data[args + 0];
                        for (int n = 0; n < count; n++) {
                            int id = data[args + 1 + n];
                            // Opcode 12 clears bit 0 of each object's flag word and opcode 13 sets
                            // it.
                            if (12 == op) {
                                objectData.data[objectIndex.data[id] + 1] &= ~1;
                            } else {
                                objectData.data[objectIndex.data[id] + 1] |= 1;
                            }
                        }
                        break;
                    }
                case 14:
                case 15:
                    setEventState(data[args + 0], 14 == op ? (byte) 0 : (byte) 1);
                    break;
                case 16:
                case 17:
                case 21:
                    if (null != getItem(data[args + 0])) {
                        int index = 0;
                    }
                    break;
                case 18:
                    {
                        int first = 0;
                        int second = 0;
                        int third = 0;
                        int fourth = 0;
                        break;
                    }
                case 20:
                    {
                        // The object's rectangle is stored at base+4 as x, y, width, height. The
                        // focus is its centre, so x 100 and width 30 give 115.
                        int base = objectIndex.data[data[args]];
                        focusPoint[0] = objectData.data[base + 4 + 0] + objectData.data[base + 4 + 2] / 2;
                        focusPoint[1] = objectData.data[base + 4 + 1] + objectData.data[base + 4 + 3] / 2;
                        focusPoint[2] = 0;
                        break;
                    }
                case 22:
                    BaseScreen.playMusic(data[args + 0]);
                    break;
                case 24:
                    {
                        int mask = data[args + 0];
                        // Mode 0 clears the mask bits, 1 sets them and 2 toggles them. Any other
                        // mode changes nothing, but signal 6 is still raised.
                        switch (data[args + 1]) {
                            case 0:
                                switchBits &= ~mask;
                                break;
                            case 1:
                                switchBits |= mask;
                                break;
                            case 2:
                                switchBits ^= mask;
                                break;
                            default:
                                break;
                        }
                        signal((byte) 6);
                        break;
                    }
                default:
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Sets bit 2 on objects of type 4 and 5 that lie outside the view around the given point.
    public final void updateVisibility(int x, int y) {
        if (!visibilityEnabled) {
            return;
        }
        // The view spans the projected screen size plus 80 on each side of the projected point.
        // Nearby objects therefore stay marked visible slightly before they scroll on screen.
        viewRect[0] = projectX(x, y) - projectX(BaseScreen.screenWidth + 80, 0);
        viewRect[1] = projectY(x, y) - projectY(0, BaseScreen.screenHeight + 80);
        viewRect[2] = projectX(x, y) + projectX(BaseScreen.screenWidth + 80, 0);
        viewRect[3] = projectY(x, y) + projectY(0, BaseScreen.screenHeight + 80);
        for (int n = 0; n < objectIndex.count; n++) {
            int base = objectIndex.data[n];
            int[] data;
            switch ((data = objectData.data)[base + 0]) {
                case 4:
                case 5:
                    objectRect[0] = data[base + 4 + 0];
                    objectRect[1] = data[base + 4 + 1];
                    objectRect[2] = objectRect[0] + data[base + 4 + 2];
                    objectRect[3] = objectRect[1] + data[base + 4 + 3];
                    // Bit 2 set means outside the view. Intersecting objects get it cleared, so
                    // they count as visible again.
                    if (BaseScreen.intersects(viewRect, objectRect)) {
                        data[base + 1] &= ~2;
                        break;
                    }
                    data[base + 1] |= 2;
                    break;
                default:
                    break;
            }
        }
    }

    public final void enableMessages() {
        // A null list means messages are off, and showMessageWithFlags then drops new text.
        messages = new Vector<>();
    }

    public final void disableMessages() {
        messages = null;
    }

    public final void clearMessages() {
        if (messages != null) {
            messages.removeAllElements();
        }
        messageTimer = 0;
    }

    public final void showMessage(String text) {
        showMessageWithFlags(text, 0);
    }

    public final void showMessageWithFlags(String text, int flags) {
        if (null == messages) {
            return;
        }
        // The flags apply to whichever message is drawn, not only this one. Each new message also
        // restarts the 2000 timer for the message at the front.
        this.messageFlags = flags;
        messages.addElement(BaseScreen.wrapText(text, 2, 240));
        messageTimer = 2000;
    }

    public final void updateMessages(int elapsed) {
        if (messageTimer <= 0) {
            return;
        }
        messageTimer -= elapsed;
        if (messageTimer > 0) {
            return;
        }
        // When the timer runs out, the front message is dropped and the next one gets a full 2000
        // again.
        if (!messages.isEmpty()) {
            messages.removeElementAt(0);
        }
        if (!messages.isEmpty()) {
            messageTimer = 2000;
        }
    }

    public final void drawMessages(Painter g) {
        if (messages != null && !messages.isEmpty()) {
            // Only the front message is drawn, and it is held back while a dialog is shown.
            if (!isDialogShown()) {
                drawMessage(g, (Vector) messages.elementAt(0), messageFlags);
            }
            return;
        }
    }

    public final void drawMessage(Painter g, Vector lines, int flags) {
        // Flag 8 hides the message while busy. Flags 2, 1 and 4 pick the vertical position in that
        // priority, and the default is the top margin.
        if (0 != (flags & 8) && isBusy()) {
            return;
        }
        int x = g.getOriginX() + BaseScreen.screenWidth / 2;
        int y;
        if (0 != (flags & 2)) {
            y = g.getOriginY() + BaseScreen.topMargin + 37;
        } else if (0 != (flags & 1)) {
            y = g.getOriginY() + BaseScreen.screenHeight - 40;
        } else if (0 != (flags & 4)) {
            y = g.getOriginY() + BaseScreen.fontHeight(2);
        } else {
            y = g.getOriginY() + BaseScreen.topMargin;
        }
        BaseScreen.drawTextBlock(g, lines, 2, x, y, 65, 10741503, 0);
    }

    // Queues a command entry of five ints: delay, target, command, param, arg.
    public final void scheduleCommand(int delay, int target, int command, int param, int arg) {
        scheduledCommands.add(delay);
        scheduledCommands.add(target);
        scheduledCommands.add(command);
        scheduledCommands.add(param);
        scheduledCommands.add(arg);
    }

    // Target -1 is the scene itself, any other value an actor id.
    public final boolean dispatchCommand(int target, int command, int param, int arg) {
        if (target == -1) {
            return handleCommand(command, param, arg);
        }
        Actor actor;
        if ((actor = findActor(target)) != null) {
            return actor.handleCommand(command, param, arg);
        }
        // A missing actor counts as handled, so a scheduled entry aimed at it is discarded rather
        // than retried.
        return true;
    }

    public final void updateScheduled(int elapsed) {
        int pos = 0;
        while (pos < scheduledCommands.count) {
            int[] data;
            int delay;
            // A positive delay only counts down. The entry is dispatched on a later call once it
            // is zero or below. For example, 200 with steps of 120 gives 80, then -40, then
            // dispatch.
            if ((delay = (data = scheduledCommands.data)[pos + 0]) > 0) {
                data[pos + 0] = delay - elapsed;
            } else if (dispatchCommand(data[pos + 1], data[pos + 2], data[pos + 3], data[pos + 4])) {
                // pos is not advanced because the next entry has shifted into this position.
                scheduledCommands.removeRange(5, pos);
                continue;
            }
            pos += 5;
        }
        for (int n = 0; n < timers.length; n++) {
            // A timer fires command 5 with its own index once, when it crosses zero. It stays idle
            // until command 8 sets it again.
            if (timers[n] > 0) {
                timers[n] -= elapsed;
                if (timers[n] <= 0) {
                    dispatchCommand(-1, 5, n, 0);
                }
            }
        }
    }

    public final void clearScheduled() {
        scheduledCommands.clear();
        for (int n = 0; n < timers.length; n++) {
            timers[n] = 0;
        }
    }

    public final boolean handleCommand(int command, int param, int arg) {
        // Cases that break instead of returning also run the base handler. Anything still
        // unhandled is parked in pendingCommand and signalled with 2. This method always returns
        // true.
        switch (command) {
            case 0:
                removeActor(findActor(param));
                return true;
            case 1:
                if (0 == arg) {
                    beginSequence(param);
                } else {
                    endSequence();
                }
                return true;
            case 6:
                postEvent(0, new Object[]{new Integer(param), new Integer(0)});
                return true;
            case 7:
                {
                    Actor actor = getLoadedActor(param);
                    if (arg >= 0) {
                        BaseScreen.copyVector(actor.position, findActor(arg).position);
                    }
                    return true;
                }
            case 8:
                timers[param] = arg;
                return true;
            case 10:
                showMessage(getString(param));
                return true;
            case 21:
                postEvent(param, new Object[]{new Integer(arg)});
                return true;
            case 22:
                applyPreset(param);
                return true;
            case 23:
            case 25:
                this.xPos = projectX(param, arg);
                yPos = projectY(param, arg);
                // 0x10000 marks the stored point as set. Command 23 also sets 0x20000. Command 24
                // clears both bits, while 26 clears only 0x10000.
                flagBits |= 0x10000;
                if (23 == command) {
                    flagBits |= 0x20000;
                }
                return true;
            case 24:
            case 26:
                flagBits &= ~0x10000;
                if (24 == command) {
                    flagBits &= ~0x20000;
                }
                return true;
            case 27:
                super.storedParam = param;
                break;
            case 29:
                waitMode = param;
                waitValue = BaseScreen.resolveValue(arg);
                if (0 == waitMode) {
                    // Wait mode 0 also queues command 40 with param 18 to the scene after 200.
                    scheduleCommand(200, -1, 40, 18, 0);
                }
                break;
            case 30:
                assignActor(arg, findActor(param));
                return true;
            case 32:
                {
                    // Any existing type 13 actor is removed first, so at most one is created here.
                    removeActor(findActorOfType(13));
                    Actor actor;
                    (actor = spawnActor(13, false, 0, this.xPos - camX, yPos - camY, 0)).mode = 1;
                    actor.flags |= 0x12;
                    actor.setTarget(instance.findActor(param), arg, -1);
                    return true;
                }
            case 34:
                removeActor(findActorOfType(13));
                return true;
            case 35:
                // A checkpoint is only recorded when it is higher than the stored one, so reaching
                // an earlier one never overwrites progress.
                if (workingStats[8] < param) {
                    showMessageWithFlags(getString(196), 12);
                    prepareCheckpoint();
                    saveCheckpoint(param);
                }
                break;
            case 36:
                globalVars[param] = arg;
                return true;
            case 37:
                setCounter(param, arg);
                return true;
            case 39:
                setLocked(0 != param);
                return true;
            case 40:
                BaseScreen.playMusic(param);
                break;
            case 41:
                BaseScreen.setEnabled(false);
                return true;
            default:
                break;
        }
        if (handleBaseCommand(command, param, arg)) {
            return true;
        }
        pendingCommand[2] = command;
        pendingCommand[3] = param;
        pendingCommand[4] = arg;
        signal((byte) 2);
        return true;
    }

    public final void readSaveSlot(DataInputStream stream) throws IOException {
        savedProgress = stream.readByte();
        primaryStats = BaseScreen.readIntArray(stream);
        primaryFlags[0] = BaseScreen.readByteArray(stream);
        // An empty array on disk stands for null flags, which mirrors writeSaveSlot. Fields must
        // be read in the same order they are written.
        if (0 == primaryFlags[0].length) {
            primaryFlags[0] = null;
        }
    }

    public final void writeSaveSlot(DataOutputStream stream) throws IOException {
        stream.writeByte(savedProgress);
        BaseScreen.writeIntArray(stream, primaryStats);
        if (null != primaryFlags[0]) {
            BaseScreen.writeByteArray(stream, primaryFlags[0]);
            return;
        }
        BaseScreen.writeByteArray(stream, new byte[0]);
    }

    public final void selectSlot(int slot, boolean reset) {
        switch (slot) {
            case 0:
                // activeStats and activeFlags refer to the slot's own arrays, so writes through
                // them change the slot. workingStats gets a copy of the first 16 values. Slots
                // other than 0 and 1 keep the previous selection.
                activeStats = primaryStats;
                activeFlags = primaryFlags;
                break;
            case 1:
                activeStats = secondaryStats;
                activeFlags = secondaryFlags;
                break;
            default:
                break;
        }
        if (reset) {
            // Index 15 holds the level the stats belong to. Setting it to -1 makes the next
            // syncStats treat the stats as belonging to a different level.
            activeStats[15] = -1;
        }
        System.arraycopy(activeStats, 0, workingStats, 0, 16);
    }

    public final void syncStats(boolean restore) {
        // On a level change, the attempt count and checkpoint are reset and the stats are tagged
        // with the new level. restore copies the saved stats back. Otherwise the stats are reset
        // for a fresh run of the same level.
        if (workingStats[15] != currentLevel) {
            activeStats[8] = 0;
            workingStats[1] = 0;
            workingStats[15] = currentLevel;
            resetStats(workingStats);
            System.arraycopy(workingStats, 0, activeStats, 0, 16);
            return;
        }
        if (restore) {
            System.arraycopy(activeStats, 0, workingStats, 0, 16);
            return;
        }
        resetStats(workingStats);
        System.arraycopy(workingStats, 0, activeStats, 0, 16);
    }

    public final int getSlotIndex() {
        // This compares references, so it depends on selectSlot having aliased primaryStats.
        if (primaryStats == activeStats) {
            return 0;
        }
        return 1;
    }

    public final void resetStats(int[] stats) {
        // Indexes 1, 10 and 15 are kept. Index 1 counts uncompleted attempts and index 15 is the
        // owning level.
        stats[0] = 0;
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
        stats[7] = 0;
        stats[9] = 0;
        stats[13] = 0;
        stats[14] = 0;
        stats[11] = 0;
        stats[12] = 0;
        stats[8] = 0;
    }

    public final void recordAttempt(boolean completed) {
        if (!completed) {
            workingStats[1]++;
        }
        activeStats[1] = workingStats[1];
        if (0 == getSlotIndex() && completed) {
            // Only slot 0 advances savedProgress, and taking the maximum keeps a replay of an
            // earlier level from lowering it.
            savedProgress = (byte) Math.max(savedProgress, currentLevel + 1);
        }
    }

    public final void saveCheckpoint(int checkpoint) {
        workingStats[8] = checkpoint;
        workingStats[13] = player.facing;
        // Index 8 holds the checkpoint, 13 the facing, 14 checkpointData, and 11 and 12 the
        // position. Copying into activeStats makes the checkpoint part of the slot.
        workingStats[14] = checkpointData;
        workingStats[11] = player.position[0];
        workingStats[12] = player.position[1];
        System.arraycopy(workingStats, 0, activeStats, 0, 16);
    }

    public final void restoreCheckpoint() {
        // checkpointData is restored even when there is no player.
        checkpointData = workingStats[14];
        if (null == player) {
            return;
        }
        player.facing = (short) workingStats[13];
        player.position[0] = workingStats[11];
        player.position[1] = workingStats[12];
    }

    public final void setLevelResult(int[] result) {
        if (null == lastResult) {
            lastResult = new int[2];
        }
        for (int n = 0; n < 2; n++) {
            lastResult[n] = result[n];
            levelResults[currentLevel][n] = result[n];
        }
        saveRecords();
    }

    // Returns the rank the new score was placed at, or -1 if it did not make the table.
    public final int insertHighScore(String name, int[] score) {
        int rank = -1;
        int[][] newScores;
        // The table holds at most 5 entries and grows by one until that size is reached.
        String[] newNames = new String[(newScores = new int[Math.min(5, highScores.length + 1)][2]).length];
        int source = 0;
        for (int n = 0; n < newScores.length; n++) {
            // Only index 1 is compared. A new score goes below existing equal scores, and once it
            // is placed (source < n), the rest are copied unchanged. For example, [900, 500] plus
            // 500 gives rank 2. A full table with a lower score returns -1.
            if (source < highScores.length && (score[1] <= highScores[source][1] || source < n)) {
                newScores[n] = highScores[source];
                newNames[n] = highScoreNames[source];
                source++;
            } else {
                // The new row is a copy, while kept rows are the same arrays as before.
                copyInto(newScores[n], score);
                newNames[n] = name;
                rank = n;
            }
        }
        highScores = newScores;
        highScoreNames = newNames;
        saveRecords();
        return rank;
    }

    public final void copyInto(int[] target, int[] source) {
        // target.length elements are copied, so source must be at least that long.
        System.arraycopy(source, 0, target, 0, target.length);
    }

    public final int[] getLastResult() {
        // A fresh zero pair is returned so writeScores never writes null.
        if (null != lastResult) {
            return lastResult;
        }
        return new int[2];
    }

    public final void readScores(DataInputStream stream) throws IOException {
        // The order must match writeScores exactly.
        lastResult = BaseScreen.readIntArray(stream);
        highScores = BaseScreen.readIntMatrix(stream);
        highScoreNames = BaseScreen.readStringArray(stream);
        levelResults = BaseScreen.readIntMatrix(stream);
    }

    public final void writeScores(DataOutputStream stream) throws IOException {
        BaseScreen.writeIntArray(stream, getLastResult());
        BaseScreen.writeIntMatrix(stream, highScores);
        BaseScreen.writeStringArray(stream, highScoreNames);
        BaseScreen.writeIntMatrix(stream, levelResults);
    }

    public final void resetLevelResults() {
        // One row per level, so readLevels must have run first.
        levelResults = new int[levels.length][2];
    }

    public final void readLevels(DataInputStream stream) throws IOException {
        // Format: a short count, then per level a type int, name and description string ids, six
        // ints, a short extras count and the extras. After that comes a short row count for the
        // difficulty table, with 7 ints per row.
        short count = stream.readShort();
        levels = new int[count][];
        levelExtras = new int[count][];
        levelNames = new String[count];
        levelDescriptions = new String[count];
        for (int n = 0; n < count; n++) {
            int type = stream.readInt();
            levelNames[n] = getString(stream.readInt());
            levelDescriptions[n] = getString(stream.readInt());
            levels[n] = new int[8];
            // Column 0 is the state passed to changeState and column 1 the level index.
            levels[n][0] = 41 + type;
            levels[n][1] = n;
            levels[n][2] = stream.readInt();
            levels[n][3] = stream.readInt();
            levels[n][4] = stream.readInt();
            levels[n][5] = stream.readInt();
            levels[n][6] = stream.readInt();
            levels[n][7] = stream.readInt();
            levelExtras[n] = new int[stream.readShort()];
            for (int k = 0; k < levelExtras[n].length; k++) {
                levelExtras[n][k] = stream.readInt();
            }
        }
        difficultyTable = new int[stream.readShort()][7];
        for (int n = 0; n < difficultyTable.length; n++) {
            for (int k = 0; k < 7; k++) {
                difficultyTable[n][k] = stream.readInt();
            }
        }
    }

    public final void resetProgress() {
        unlockedLevel = 0;
        currentLevel = 0;
        lastResult = null;
        // -1 means no forced level.
        forcedLevel = -1;
    }

    public final void startLevel() {
        if (-1 != forcedLevel) {
            changeState(22, null);
            return;
        }
        loadLevel(false);
    }

    public final void loadLevel(boolean restore) {
        currentLevel = unlockedLevel;
        if (-1 != forcedLevel) {
            currentLevel = forcedLevel;
        }
        // Running past the last level marks all levels done and moves to state 21 with argument 1.
        if (currentLevel >= levels.length) {
            allLevelsDone = true;
            changeState(21, new int[]{1});
            return;
        }
        int[] level;
        int state = (level = levels[currentLevel])[0];
        // The state receives the row without its state id, so stateArgs[0] is the level index.
        int[] stateArgs = new int[level.length - 1];
        System.arraycopy(level, 1, stateArgs, 0, stateArgs.length);
        changeState(state, stateArgs);
        syncStats(restore);
    }

    public final int getDifficultyValue(int column) {
        // difficulty must be a valid row and column must be 0 to 6.
        return difficultyTable[difficulty][column];
    }

    public final void playLevelMusic(int index) {
        // Level music starts only when no checkpoint is stored, for example on a fresh start
        // rather than a resume.
        if (0 == workingStats[8]) {
            BaseScreen.playMusic(levels[currentLevel][4]);
        }
    }

    public final void unlockNextLevel(boolean completed) {
        // Only slot 0 unlocks levels, and taking the maximum never re-locks one.
        if (completed && 0 == getSlotIndex()) {
            unlockedLevel = (byte) Math.max(currentLevel + 1, unlockedLevel);
        }
    }

    public final void playStartScript() {
        if (null != customScript) {
            runScript(customScript);
        } else {
            runScript(defaultScript);
        }
        // forcedLevel is cleared only after the default script.
        if (customScript == null) {
            forcedLevel = -1;
        }
    }

    public final void requestRestart() {
        restartScene();
    }

    public final void drawMenuSelector(Painter g, int x, int y) {
        int[] options = (int[]) menuStack.peek();
        BaseScreen.drawString(g, getString(options[menuIndex]), 2, x, y, 3, 9357270);
        int width = BaseScreen.stringWidth(2, getString(options[menuIndex]));
        // Arrows appear only when there is a previous or next option.
        if (menuIndex > 0) {
            BaseScreen.drawSprite(g, 784, x - width / 2, y);
        }
        if (menuIndex < options.length - 1) {
            BaseScreen.drawSprite(g, 785, x + width / 2, y);
        }
        switch (options[menuIndex]) {
            // These options also show the hint text from string 61.
            case -1:
            case 23:
            case 24:
            case 25:
            case 26:
                {
                    int centerX = BaseScreen.screenWidth / 2;
                    BaseScreen.drawTextBlock(g, BaseScreen.wrapText(getString(61), 0, BaseScreen.screenWidth), 0, centerX, 266, 3, 10741503, 0);
                    break;
                }
            default:
                break;
        }
    }

    public final void drawMenuList(Painter g, int x, int y, int width, int height) {
        int[] options = (int[]) menuStack.peek();
        int lineHeight = BaseScreen.fontHeight(2);
        int visible;
        // visible is as many rows as fit, capped at the option count, and the block is centred.
        // For example, height 265 and line height 20 give 13 rows and top = y + 2.
        int top = y + (height - (visible = Math.min(height / lineHeight, options.length)) * lineHeight) / 2;
        // The scroll is clamped so the selected row is always within the visible window. With 13
        // visible rows and index 15, scroll is at least 3.
        this.menuScroll = Math.min(menuIndex, Math.max(this.menuScroll, menuIndex - visible + 1));
        int last = this.menuScroll + Math.min(visible, options.length - this.menuScroll) - 1;
        g.translate(0, top - this.menuScroll * lineHeight);
        for (int row = this.menuScroll; row <= last; row++) {
            drawMenuItem(g, getString(options[row]), 2, x + width / 2, row * lineHeight, row == menuIndex);
        }
        // This undoes the translation so later drawing is not shifted.
        g.translate(0, -top + this.menuScroll * lineHeight);
    }

    public final void drawMenuItem(Painter g, String text, int font, int x, int y, boolean selected) {
        BaseScreen.drawString(g, text, font, x, y, 17, 9357270);
        if (selected) {
            int lineHeight = BaseScreen.fontHeight(font);
            int textWidth = BaseScreen.stringWidth(font, text);
            int left;
            int right = (left = x - textWidth / 2) + textWidth;
            // The selected row gets sprites just outside both ends of the text and lines above and
            // below it.
            BaseScreen.drawSprite(g, 799, left - BaseScreen.spriteWidth(799) + 1, y + lineHeight / 2 + 1);
            BaseScreen.drawSprite(g, 798, right + BaseScreen.spriteWidth(798) - 1, y + lineHeight / 2 + 1);
            g.setColor(10741503);
            g.drawLine(left, y + 1 + 1, right, y + 1 + 1);
            g.drawLine(left, y + 1 + 17, right, y + 1 + 17);
        }
    }

    public final void initStars() {
        starStartTime = BaseScreen.currentTime();
        starX = new int[120];
        starY = new int[120];
        starAreaWidth = 240;
        starAreaHeight = 320;
        // 120 stars are spread over a 240 by 320 area. drawStarField wraps them with modulo into
        // the area it is given.
        for (int n = 0; n < 120; n++) {
            starX[n] = BaseScreen.random(starAreaWidth);
            starY[n] = BaseScreen.random(starAreaHeight);
        }
    }

    public final void drawStarField(Painter g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        int offsetX = BaseScreen.scrollOffset((int) (BaseScreen.currentTime() - starStartTime), 983);
        int offsetY = BaseScreen.scrollOffset((int) (BaseScreen.currentTime() - starStartTime), 0);
        for (int n = 0; n < 120; n++) {
            setGradientColor(g, n, 120);
            int starPosX = x + (starX[n] + offsetX) % width;
            int starPosY = y + (starY[n] + offsetY) % height;
            g.drawLine(starPosX, starPosY, starPosX, starPosY);
        }
    }

    public final void drawTitleBackground(Painter g) {
        BaseScreen.drawSprite(g, 787, 120, 160);
    }

    public final void drawPanelBackground(Painter g) {
        BaseScreen.drawSprite(g, 789, 120, 160);
    }

    public final void drawMenu(Painter g) {
        // The lock is on this scene, so menu state changed under the same lock is not seen
        // half-updated while drawing.
        synchronized (this) {
            drawStarField(g, 0, 0, 240, 320);
            screenStack.peek();
            Object previous = null;
            // With menu text present, the panel and list are drawn. Otherwise the title and
            // single-option selector are drawn.
            if (null != menuText) {
                drawPanelBackground(g);
                BaseScreen.drawTextLines(g, menuText, 2, 119, -2, 17, 10544895);
                drawMenuList(g, 20, 25, 200, 265);
            } else {
                drawTitleBackground(g);
                drawMenuSelector(g, 120, 294);
            }
        }
    }
}
