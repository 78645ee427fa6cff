import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Battle screen: scrolls a view over the map, culls actors to those near the view, draws layered
 * sprites with optional depth sorting, and runs a four-slot lift challenge stored in the job
 * fields.
 */
public final class BattleScene extends BaseScreen {
    /**
     * Shared scratch buffers, overwritten by many methods here, so their contents last only until
     * the next such call.
     */
    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] scratchC = new int[3];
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
    public int cameraX2;
    public int cameraY2;
    public int cameraTargetX;
    public int cameraTargetY;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public static boolean paused;
    public static boolean soundEnabled;
    public static DrawBuffer globalPos = new DrawBuffer();
    public int bonus;
    public static int softKeyCode = 16;
    public int cellSizeCur = 16;
    public int[] customOrder = null;
    public int[] levelCounts = null;
    public Vector actors = new Vector<>();
    public Actor player;
    public Vector activeSprites = new Vector<>();
    public Vector deadSprites = new Vector<>();
    public boolean hasPending;
    public static int alphaLevel;
    public static int[] counters3 = new int[4];
    public static String[] labels;
    public String[][] labelText;
    public static int languageIndex;
    public boolean loaded;
    public static final int[][] menuData = {{2000, 0, 1020, 194, 16777215}, {2000, 0, 1016, 194, 16777215},
            {2000, 16777215, 1019, 194, 16777215}};
    public static final int[][] menuDataAlt = {{2000, 0, 1020, 223, 16777215}};
    public int menuCursor;
    public int animStep;
    public int animTicks;
    public static long frameTimeA = 0L;
    public static long frameTimeB = 0L;
    public static boolean timerActive;
    public int pendingId;
    public boolean hidden;
    public int[] counters2;
    public String[] itemNames;
    public String[] itemDescs;
    public byte itemIndex;
    public int pendingCommand;
    public int debugX;
    public int activeGroup;
    public Actor leader;
    public boolean hasTarget;
    public int modeValue;
    public int savedIndex;
    public Object[] actionArgs;
    public int[] actionTypes;
    public int actionIndex;
    public boolean actionPending;
    public int[] intsA;
    public static int[] animFrameMap;
    public int dialogDepth;
    public boolean campaignMode;
    public boolean actionPending2;
    public boolean frameFlag;
    public int confirmState;
    public int[][] effectGrid;
    public int[][] effectGrid2;
    public static Frame[] descriptors;
    public static Palette[] jobs;
    public static int[][] jobTable;
    public static int[] jobLimits;
    public static int[] jobCounts;
    public Actor[] jobActors;
    public int jobIndex;
    public int jobTotal;
    public boolean jobFlagA;
    public boolean jobFlagB;
    public static int drawDepth;
    public static int[] activeRow;

    public final void drawTileMarker(int[] tile, Painter g) {
        int[] def = effectGrid[tile[10]];
        scratchB[0] = screenXOf(tile);
        scratchB[1] = screenYOf(tile);
        int shape;
        if ((shape = def[4]) >= 0) {
            BaseScreen.drawSprite(g, shape, scratchB[0], scratchB[1]);
            return;
        }
        // This offset vector runs from the tile's anchor point at tile[6], tile[7] back to its
        // screen position.
        scratchA[0] = scratchB[0] - tile[6];
        scratchA[1] = scratchB[1] - tile[7];
        int distSq = scratchA[0] * scratchA[0] + scratchA[1] * scratchA[1];
        // def[5] is compared with a squared distance, so it holds the squared maximum length.
        int limitSq = def[5];
        // Clamp the marker line to the configured maximum length
        if (distSq > limitSq) {
            int distRoot = BaseScreen.sqrt(distSq);
            int limitRoot = BaseScreen.sqrt(limitSq);
            scratchA[0] = BaseScreen.scale(0, scratchA[0], 0, distRoot, limitRoot);
            scratchA[1] = BaseScreen.scale(0, scratchA[1], 0, distRoot, limitRoot);
        }
        // Four copies shifted one pixel each way, in def[7], then the centre line in def[6] drawn
        // over them, give a one-pixel outline.
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        g.setColor(def[7]);
        for (int k = 0; k < offsets.length; k++) {
            g.drawLine(scratchB[0] - scratchA[0] + offsets[k][0], scratchB[1] - scratchA[1] + offsets[k][1],
                    scratchB[0] + offsets[k][0], scratchB[1] + offsets[k][1]);
        }
        g.setColor(def[6]);
        g.drawLine(scratchB[0] - scratchA[0], scratchB[1] - scratchA[1], scratchB[0], scratchB[1]);
    }

    public final boolean hasGateFor(int value) {
        for (int k = 0; k < effectGrid2.length; k++) {
            int[] gate = effectGrid2[k];
            // Entries with -1 in slot 10 are inactive and never match.
            if (-1 != gate[10] && gate[8] == value) {
                return true;
            }
        }
        return false;
    }

    public final boolean gatesSatisfied(Actor actor) {
        // With no active gates this returns true.
        for (int k = 0; k < effectGrid2.length; k++) {
            int[] gate = effectGrid2[k];
            if (-1 != gate[10] && !gateCheck(gate, actor)) {
                return false;
            }
        }
        return true;
    }

    public final boolean gateCheck(int[] gate, Actor actor) {
        // Both terms truncate toward zero, so offsets under 1000 in size shift nothing; the
        // shifted point then equals the gate and the check fails.
        scratchA[0] = gate[0] + 1 * gate[3] / 1000;
        scratchA[1] = gate[1] + 1 * gate[4] / 1000;
        scratchA[2] = gate[2];
        int baseValue = BaseScreen.distance(actor.position, gate);
        int shiftedValue;
        // Passes only when moving the gate point along its offset takes it farther from the actor,
        // and the actor is more than 32768 from the gate.
        if ((shiftedValue = BaseScreen.distance(actor.position, scratchA)) > baseValue && baseValue > 32768) {
            return true;
        }
        return false;
    }

    public static final void loadJobs(DataInputStream stream) throws IOException {
        // The pool has 128 fixed slots, created before the descriptor count is read.
        jobs = new Palette[128];
        for (int k = 0; k < jobs.length; k++) {
            jobs[k] = new Palette();
        }
        // readShort is signed, so the count must lie in 0..32767.
        descriptors = new Frame[stream.readShort()];
        for (int k = 0; k < descriptors.length; k++) {
            descriptors[k] = new Frame();
            descriptors[k].load(stream);
        }
    }

    public static final void updateJobs() {
        for (int k = 0; k < jobs.length; k++) {
            jobs[k].reset();
        }
    }

    public static final void tickJobs(int value) {
        int count = jobs.length;
        for (int k = 0; k < count; k++) {
            Palette job = jobs[k];
            // A frame whose update returns false frees its slot in the same tick.
            if (null != job.frame && !job.frame.update(job, value)) {
                stopJob(k);
            }
        }
    }

    public static final void paintJobs(Painter g, byte layer) {
        if (null == jobs) {
            return;
        }
        for (int k = 0; k < jobs.length; k++) {
            Palette job = jobs[k];
            if (null != job.frame) {
                job.frame.paint(job, g, layer);
            }
        }
    }

    /**
     * Takes the first free slot; returns -1 when all 128 are busy, which stopJob and getJob
     * accept.
     */
    public static final int startJob(int type, int[] data, Object obj) {
        for (int k = 0; k < jobs.length; k++) {
            Palette job = jobs[k];
            if (null == job.frame) {
                job.frame = descriptors[type];
                job.frame.start(job, data, obj);
                return k;
            }
        }
        return -1;
    }

    public static final void stopJob(int index) {
        if (index == -1) {
            return;
        }
        jobs[index].reset();
    }

    public static final Palette getJob(int index) {
        if (index == -1) {
            return null;
        }
        // A slot freed since it was started yields null, so old indices are checked here.
        if (null == jobs[index].frame) {
            return null;
        }
        return jobs[index];
    }

    public final void releaseJobs() {
        jobActors = null;
    }

    public final void resetJobActors() {
        jobActors = null;
    }

    public final void initJobs() {
        debugX = 2;
        jobIndex = -1;
        jobActors = new Actor[4];
        jobFlagA = true;
        jobFlagB = false;
        player.setFlag(3, false);
        player.setMode(1);
        // Every job value starts from 65536, the same value that lift is capped at.
        for (int k = 0; k < jobCounts.length; k++) {
            jobCounts[k] = 65536;
        }
    }

    public final void finishJobs() {
        resetJobActors();
        player.setFlag(3, true);
        if (!jobFlagA) {
            counters2[3]++;
        }
        postMessage(-1, 31, jobFlagA ? 1 : 0, 0);
    }

    public final void setJobActor(int index, Actor actor) {
        if (null == jobActors) {
            // The first actor assigned starts the challenge; index must be 0..3.
            initJobs();
        }
        jobActors[index] = actor;
        jobActors[index].liftSpeed = 0;
        jobActors[index].lift = 0;
        jobActors[index].setFlag(2, false);
    }

    /**
     * jobIndex is -1 before the countdown starts, counts down once it runs, and reaching 0 means
     * the countdown is done. jobFlagB switches to the fall phase and jobFlagA records success.
     */
    public final void advanceJobs(int delta) {
        if (null == jobActors) {
            return;
        }
        if (jobIndex > 0) {
            jobIndex = Math.max(0, jobIndex - delta);
        }
        if (0 == jobIndex) {
            jobFlagB = true;
        }
        if (jobFlagB) {
            if (decayJobs(delta)) {
                finishJobs();
            }
            return;
        }
        int scaled = BaseScreen.ratio(0, delta, 1000);
        // Grows from 65536 toward jobValue(2) as the countdown runs. For example, with jobValue(2)
        // at 131072 and half the time gone it is 98304. jobIndex > 0 implies jobTotal >= jobIndex
        // > 0, so the division is safe.
        int progress = jobIndex > 0 ? 65536 + (jobValue(2) - 65536) * (jobTotal - jobIndex) / jobTotal : 65536;
        // Despite its name, this stays 1 only while every slotted actor has some lift.
        int allZero = 1;
        for (int k = 0; k < jobActors.length; k++) {
            if (null != jobActors[k]) {
                // Holding the slot's key lifts the actor, otherwise it sinks back
                if (((BaseScreen) this).isKeyHeld(animFrameMap[k])) {
                    jobActors[k].lift = Math.min(65536, jobActors[k].lift + jobValue(0));
                    player.setAction(19);
                    player.lookAt(jobActors[k].position);
                } else {
                    jobActors[k].lift = Math.max(0, jobActors[k].lift
                            - BaseScreen.fixedMul(BaseScreen.fixedMul(jobActors[k].type.sinkRate, progress), scaled));
                }
                jobActors[k].position[2] = BaseScreen.fixedMul(jobActors[k].lift, jobValue(1));
                if (0 == jobActors[k].lift) {
                    allZero = 0;
                }
                // Once the countdown runs, any actor touching zero ends the challenge as a
                // failure; later slots are not updated this tick.
                if (jobIndex > 0 && 0 == jobActors[k].lift) {
                    jobFlagB = true;
                    jobFlagA = false;
                    break;
                }
            }
        }
        // The countdown starts the first tick all slotted actors are off the ground.
        if (allZero != 0 && jobIndex < 0) {
            jobTotal = BaseScreen.fixedMul(jobValue(3), getSetting(5));
            jobIndex = jobTotal;
        }
    }

    public final void paintJobBar(Painter g) {
        if (null != jobActors && !isTopInteractive() && !campaignMode) {
            if (jobIndex >= 0) {
                // Fill grows from 0 to 91 as the countdown elapses.
                drawBar(g, 120, 5, 75, 0, (jobTotal - jobIndex) * 91 / jobTotal, g.getClipHeight(), 442, 441);
            }
            BaseScreen.drawSprite(g, 408, 47, 257);
            for (int k = 0; k < jobActors.length; k++) {
                if (null != jobActors[k]) {
                    int[] slot = jobTable[k];
                    // A zero size in jobTable means the bar spans the whole clip on that axis.
                    int x = 0 == slot[6] ? g.getClipX() : slot[4];
                    int y = 0 == slot[7] ? g.getClipY() : slot[5];
                    int w = 0 == slot[6] ? g.getClipWidth() : BaseScreen.fixedMul(jobActors[k].lift, slot[6]);
                    int h = 0 == slot[7] ? g.getClipHeight() : BaseScreen.fixedMul(jobActors[k].lift, slot[7]);
                    // Negative sizes are flipped so the bar grows left or up from slot[4],
                    // slot[5].
                    if (w < 0) {
                        x += w;
                        w = -w;
                    }
                    if (h < 0) {
                        y += h;
                        h = -h;
                    }
                    drawButton(g, slot[8], slot[9], k, ((BaseScreen) this).isKeyHeld(animFrameMap[k]) ? 2 : 0);
                    drawBar(g, slot[0], slot[1], x, y, w, h, slot[2], slot[3]);
                }
            }
            return;
        }
    }

    public final boolean decayJobs(int delta) {
        int scaled = BaseScreen.ratio(0, delta, 1000);
        int anyAlive = 0;
        for (int k = 0; k < jobActors.length; k++) {
            if (null != jobActors[k]) {
                // Constant downward pull; lift is floored at 0, so a landed actor stays down.
                jobActors[k].liftSpeed += BaseScreen.fixedMul(-642252, scaled);
                jobActors[k].lift = Math.max(0, jobActors[k].lift + BaseScreen.fixedMul(jobActors[k].liftSpeed, scaled));
                jobActors[k].position[2] = BaseScreen.fixedMul(jobActors[k].lift, jobValue(1));
                if (0 != jobActors[k].lift) {
                    anyAlive = 1;
                }
            }
        }
        // True once every slotted actor has landed, which lets finishJobs report the result.
        if (anyAlive == 0) {
            return true;
        }
        return false;
    }

    public final int jobValue(int index) {
        return BaseScreen.fixedMul(jobCounts[index], jobLimits[index]);
    }

    public final void updateScene(int delta) {
        BaseScreen.tickClock(delta);
        // Input is read only with no dialog open. Scripts and actors also need no interactive
        // screen on top and bit 0x10 of softKeyCode clear.
        if (0 == dialogDepth && !campaignMode) {
            tickInput(delta);
        }
        if (!campaignMode && 0 == dialogDepth && !isTopInteractive() && 0 == (0x10 & softKeyCode)) {
            tickScripts(delta);
            tickActorList(delta);
        }
        if (!campaignMode && 0 == dialogDepth && 0 == (0x10 & softKeyCode) && ((BaseScreen) this).isKeyPressed(-6)
                && super.stateStack[0] == 12) {
            ((BaseScreen) this).clearKeys();
            openMenu();
        }
        if (campaignMode) {
            tickCampaign();
        } else if (!isTopInteractive() && (flags & 0x80000) == 0) {
            tickWorld(delta);
            if (0 == dialogDepth) {
                tickTriggers(delta);
                tickJobs(delta);
                tickEffects(delta);
                tickAnimations(delta);
            }
        }
        if (!campaignMode) {
            updateShake(delta);
            centerOnActors(false);
            updateCamera(delta, true);
            // Rebuild the list of actors near the view once the camera has moved far enough
            if (Math.abs(cameraX2 - cameraX) > 40 || Math.abs(cameraY2 - cameraY) > 40) {
                activeSprites.removeAllElements();
                int centerX = cameraX2 + BaseScreen.screenWidth / 2;
                int centerY = cameraY2 + BaseScreen.screenHeight / 2;
                int size = actors.size();
                for (int k = 0; k < size; k++) {
                    Actor actor = (Actor) actors.elementAt(k);
                    // Actor types with flag 0x20 are always kept active.
                    if (0 != (actor.type.flags & 0x20)) {
                        activeSprites.addElement(actor);
                    } else {
                        actor.getPosition(scratchA, 1);
                        // Distance beyond the screen edge. On a 240-wide screen, an actor 300
                        // right of cameraX2 gives 180 - 120 = 60 and stays active.
                        int dx = Math.abs(scratchA[0] - centerX) - BaseScreen.screenWidth / 2;
                        int dy = Math.abs(scratchA[1] - centerY) - BaseScreen.screenHeight / 2;
                        if (dx <= 80 && dy <= 80) {
                            // Renderflag 0x40 marks an actor culled by this pass.
                            actor.renderFlags &= ~0x40;
                            activeSprites.addElement(actor);
                        } else {
                            actor.renderFlags |= 0x40;
                        }
                    }
                }
                updateVisibleArea(centerX, centerY);
                cameraX = cameraX2;
                cameraY = cameraY2;
            }
        }
    }

    public final void applyPendingCommand(int delta) {
        if (-1 != pendingCommand) {
            runCommand(pendingCommand);
            // -1 means no command, so each command runs once.
            pendingCommand = -1;
        }
        // customOrder and levelCounts are compared by reference.
        if (!isTopInteractive() && (cellSizeCur != softKeyCode || customOrder != levelCounts)) {
            enterState(cellSizeCur, levelCounts);
        }
    }

    public final void tickActorList(int delta) {
        if ((flags & 0x20000) != 0) {
            return;
        }
        Vector list;
        int size = (list = activeSprites).size();
        for (int k = 0; k < size; k++) {
            Actor actor;
            (actor = (Actor) list.elementAt(k)).update(delta);
        }
    }

    public final void centerOnActors(boolean force) {
        if (!force && (flags & 0x10000) != 0) {
            return;
        }
        // Removes the previous shake offset, so with no focus actors the unshaken focus stays
        // where it was.
        int resultX = this.anchorY - dragStartX;
        int resultY = actorBase - baseX2;
        int weight = 0;
        scratchA[0] = 0;
        scratchA[1] = 0;
        int size = actors.size();
        // Weighted average of the focus actors' positions; a kind 13 actor takes the focus alone
        for (int k = 0; k < size; k++) {
            Actor actor;
            byte w;
            if ((w = (actor = (Actor) actors.elementAt(k)).focusWeight) != 0) {
                weight += w;
                int ax = actor.position[0];
                int ay = actor.position[1];
                if (actor.hasState(14)) {
                    ax += offsetXFor(actor.type.offsetX, actor.type.offsetY);
                    ay += offsetYFor(actor.type.offsetX, actor.type.offsetY);
                }
                if (13 == actor.type.kind) {
                    // A kind 13 actor replaces the sum with its own position at weight 1.
                    weight = 1;
                    if (null != actor.carrier && 0 == actor.carrierMode && actor.carrier.hasState(14)) {
                        ax += offsetXFor(actor.carrier.type.offsetX, actor.carrier.type.offsetY);
                        ay += offsetYFor(actor.carrier.type.offsetX, actor.carrier.type.offsetY);
                    }
                    scratchA[0] = ax;
                    scratchA[1] = ay;
                    break;
                }
                scratchA[0] += w * ax;
                scratchA[1] += w * ay;
            }
        }
        // Weights 1 and 3 at x 0 and 100 give 300 / 4 = 75. If the weights sum to zero the
        // previous focus is kept.
        if (weight != 0) {
            resultX = scratchA[0] / weight;
            resultY = scratchA[1] / weight;
        }
        int newX = resultX + dragStartX;
        int newY = resultY + baseX2;
        this.anchorY = newX;
        actorBase = newY;
    }

    public final void refreshCamera() {
        centerOnActors(true);
        updateCamera(0, true);
    }

    public final void updateCamera(int delta, boolean flag) {
        // Places the focus point at the centre of a cameraTargetX by cameraTargetY view.
        int targetX = toScreenX(this.anchorY, actorBase, 0) - cameraTargetX / 2;
        int targetY = toScreenY(this.anchorY, actorBase, 0) - cameraTargetY / 2;
        if (targetX != cameraX2 || targetY != cameraY2 || !flag) {
            cameraX2 = targetX;
            cameraY2 = targetY;
        }
    }

    public final void setOffset(int offX, int offY) {
        this.dragStartX = offX;
        this.baseX2 = offY;
    }

    public final void updateShake(int delta) {
        if (!isShaking()) {
            return;
        }
        cursorX -= delta;
        // cursorX is the remaining shake time and cursorY its strength.
        setOffset(BaseScreen.random(cursorY) - cursorY / 2, BaseScreen.random(cursorY) - cursorY / 2);
        // The random offset is applied first, so the frame on which time runs out ends back at
        // zero offset.
        if (cursorX <= 0) {
            setOffset(0, 0);
        }
    }

    public final void setShake(int duration, int strength) {
        this.cursorX = duration;
        this.cursorY = strength;
    }

    public final boolean isShaking() {
        if (cursorX > 0) {
            return true;
        }
        return false;
    }

    public final boolean paintScene(Painter g) {
        if (!loaded) {
            paintLoading(g);
            return false;
        }
        if (dialogDepth == 0 && 0 == (flags & 0x100000)) {
            // While a state change is pending, nothing is drawn and false is returned.
            if (!isTopInteractive() && softKeyCode != cellSizeCur) {
                return false;
            }
            if (!hasModalEntry()) {
                drawOffscreen(g);
                renderLayer(g, 0, true, false);
                renderLayer(g, 1, true, false);
                paintLayerOverlay(g, 1);
                renderLayer(g, 2, true, false);
                // Layer 3 is the only one drawn with depth sorting.
                renderLayer(g, 3, true, true);
                paintLayerOverlay(g, 3);
                renderLayer(g, 4, true, false);
                paintLayerOverlay(g, 4);
                drawViewport(g);
            }
            paintStage(g, 1);
        }
        if (!hasModalEntry()) {
            paintInterface(g);
        }
        if (timerActive) {
            long now = BaseScreen.currentTime();
            // While suspended the elapsed time is frozen
            if (campaignMode || super.suspended) {
                // frameTimeB holds the offset between clock and elapsed time; updating it while
                // suspended keeps the elapsed time frozen.
                frameTimeB = now - frameTimeA;
            }
            frameTimeA = now - frameTimeB;
            // After 180000 ms (three minutes) the event fires once and the timer stops.
            if (frameTimeA > 180000L) {
                raiseEvent(99997);
                timerActive = false;
            }
        }
        paintStage(g, 4);
        paintHud(g);
        paintEffects(g);
        if (campaignMode) {
            paintCampaign(g);
        }
        return true;
    }

    public final DrawBuffer renderLayer(Painter g, int layer, boolean flag1, boolean flag2) {
        prepareLayer(g, (byte) layer);
        Object unused = null;
        // These statics carry flag1 and flag2 to queueDraw: flag1 alone draws at once, and any
        // other combination queues.
        paused = flag1;
        soundEnabled = flag2;
        globalPos.clear();
        if (layer == 0 && (flags & 0x100) != 0) {
            g.setColor(anchorX);
            g.fillRect(cameraX2, cameraY2, clipW, clipH);
        }
        if (hasPending) {
            paintMap(g, (byte) layer);
        }
        Vector list;
        int size = (list = activeSprites).size();
        for (int k = 0; k < size; k++) {
            ((Actor) list.elementAt(k)).paint(g, (byte) layer);
        }
        paintJobs(g, (byte) layer);
        if (flag1 && flag2) {
            // Each queued entry is eight ints.
            for (int k = 0; k < globalPos.length; k += 8) {
                drawBuffered(g, globalPos, k);
            }
        }
        return null;
    }

    // Draws the sprite at once or queues it with its clip, sorted by depth in sorted layers
    public static final void queueDraw(Painter g, int frame, int x, int y) {
        if (paused && !soundEnabled) {
            BaseScreen.drawSprite(g, frame, x, y);
            return;
        }
        // -1 means no depth was set, so the sprite's y is used instead.
        if (-1 == drawDepth) {
            drawDepth = y;
        }
        int pos = globalPos.length;
        if (soundEnabled) {
            // Inserts after every entry of equal or lower depth, so equal depths keep call order.
            for (pos = 0; pos < globalPos.length && globalPos.data[pos + 3] <= drawDepth; pos += 8) {}
        }
        globalPos.insert(8, pos);
        globalPos.data[pos++] = frame;
        globalPos.data[pos++] = x;
        globalPos.data[pos++] = y;
        globalPos.data[pos++] = drawDepth;
        globalPos.data[pos++] = g.getClipX();
        globalPos.data[pos++] = g.getClipY();
        globalPos.data[pos++] = g.getClipWidth();
        globalPos.data[pos] = g.getClipHeight();
        // Reset so a set depth applies only to the next call.
        drawDepth = -1;
    }

    public final void drawBuffered(Painter g, DrawBuffer buffer, int index) {
        int clipX0 = g.getClipX();
        int clipY0 = g.getClipY();
        int clipW0 = g.getClipWidth();
        int clipH0 = g.getClipHeight();
        g.clipRect(buffer.data[index + 4], buffer.data[index + 5], buffer.data[index + 6], buffer.data[index + 7]);
        BaseScreen.drawSprite(g, buffer.data[index + 0], buffer.data[index + 1], buffer.data[index + 2]);
        // Restores the caller's clip after each buffered draw.
        g.setClip(clipX0, clipY0, clipW0, clipH0);
    }

    public final void drawTexts(Painter g, int unusedA, int unusedB, int unusedC, int unusedD, String[] texts) {
        if (null != texts[0]) {
            BaseScreen.drawText(g, texts[0], 2, 2, 320, 36, 10741503);
        }
        if (null != texts[1]) {
            BaseScreen.drawText(g, texts[1], 2, 238, 320, 40, 10741503);
        }
    }

    /**
     * Each field is padded to two digits and milliseconds to three, all separated by colons.
     * 3723004 gives 01:02:03:004. A field is not wrapped unless the larger field is shown, so
     * minutes alone give 62.
     */
    public final String formatTime(int time, boolean showHours, boolean showMinutes, boolean showSeconds,
            boolean showMillis) {
        String s = "";
        if (showHours) {
            int part;
            if ((part = time / 3600000) < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(part).toString();
            if (showMinutes) {
                s = new StringBuffer().append(s).append(":").toString();
            }
            time %= 3600000;
        }
        if (showMinutes) {
            int part;
            if ((part = time / 60000) < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(part).toString();
            if (showSeconds) {
                s = new StringBuffer().append(s).append(":").toString();
            }
            time %= 60000;
        }
        if (showSeconds) {
            int part;
            if ((part = time / 1000) < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(part).toString();
            if (showMillis) {
                s = new StringBuffer().append(s).append(":").toString();
            }
            time %= 1000;
        }
        if (showMillis) {
            int part = time;
            if (time < 10) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            if (part < 100) {
                s = new StringBuffer().append(s).append("0").toString();
            }
            s = new StringBuffer().append(s).append(part).toString();
        }
        return s;
    }

    public final Object findSprite(int x, int y, int z, boolean searchList, boolean checkSelf, Actor exclude,
            int flagA, int flagB) {
        if (checkSelf) {
            Vector list;
            int size = (list = activeSprites).size();
            for (int k = 0; k < size; k++) {
                Actor other;
                if ((other = (Actor) list.elementAt(k)) != exclude && other.hasTag(flagA) && !other.hasTag(flagB)
                        && other.containsPoint(x, y, z)) {
                    return other;
                }
            }
        }
        // A map hit returns the scene itself, so callers must tell it apart from an Actor.
        if (searchList && hasPending && mapContains(x, y, z)) {
            return this;
        }
        return null;
    }

    public final Object findSpriteNear(Actor exclude, int flagA, int flagB) {
        Vector list;
        int size = (list = activeSprites).size();
        // Only actors in activeSprites are searched, so actors culled from the view are never
        // found.
        for (int k = 0; k < size; k++) {
            Actor other;
            if ((other = (Actor) list.elementAt(k)) != exclude && other.hasTag(flagA) && !other.hasTag(flagB)
                    && other.overlaps(exclude)) {
                return other;
            }
        }
        return null;
    }

    public final Object findSpriteAt(int[] p1, int[] p2, int[] p3, int[] p4, int exclude, int flagA, int flagB,
            int extra, boolean searchList, boolean checkSelf) {
        // Here searchList governs actors and checkSelf the map, the reverse of findSprite.
        if (searchList) {
            Vector list;
            int size = (list = activeSprites).size();
            for (int k = 0; k < size; k++) {
                Actor actor;
                if ((actor = (Actor) list.elementAt(k)).id != exclude && actor.hasTag(flagA) && !actor.hasTag(flagB)
                        && actor.intersects(p1, p2, p3, p4)) {
                    return actor;
                }
            }
        }
        if (checkSelf && hasPending && mapIntersects(p1, p2, p3, p4, extra)) {
            return this;
        }
        return null;
    }

    public final boolean containsPoint(int x, int y) {
        // The right and bottom edges are excluded.
        if (x >= cameraX2 && x < cameraX2 + cameraTargetX && y >= cameraY2 && y < cameraY2 + cameraTargetY) {
            return true;
        }
        return false;
    }

    public final boolean isInside(int[] pos) {
        return containsPoint(screenXOf(pos), screenYOf(pos));
    }

    // Tests the actor's centre and, depending on its shape, its edge points against the view
    public final boolean hasLineOfSight(Actor actor) {
        if (actor.hasState(1)) {
            // k = 0 tests the centre. For shape 0, k = 1..4 test +x, -x, +y and -y at distance
            // sizeX. For shapes 1 and 2 they test the four corners (±sizeX, ±sizeY). Other shapes
            // test the centre every time.
            for (int k = 0; k < 5; k++) {
                actor.getPosition(scratchA, 0);
                if (k > 0) {
                    int ring = (k - 1) / 2;
                    int sign = (k - 1) % 2;
                    switch (actor.type.shape) {
                        case 0:
                            scratchA[0] += actor.type.sizeX * (1 - ring) * (1 - 2 * sign);
                            scratchA[1] += actor.type.sizeX * ring * (1 - 2 * sign);
                            break;
                        case 1:
                        case 2:
                            scratchA[0] += actor.type.sizeX * (1 - 2 * ring);
                            scratchA[1] += actor.type.sizeY * (1 - 2 * sign);
                            break;
                        default:
                            break;
                    }
                }
                if (isInside(scratchA)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Projects world coordinates to the screen with the active view matrix
    public static final int toScreenX(int x, int y, int z) {
        return BaseScreen.fromFixed(BaseScreen.fixedMul(x, activeRow[0]) + BaseScreen.fixedMul(y, activeRow[2]));
    }

    public static final int toScreenY(int x, int y, int z) {
        return BaseScreen.fromFixed(BaseScreen.fixedMul(x, activeRow[1]) + BaseScreen.fixedMul(y, activeRow[3]))
                - (z >> 12);
    }

    public static final int screenXOf(int[] pos) {
        return toScreenX(pos[0], pos[1], pos[2]);
    }

    public static final int screenYOf(int[] pos) {
        return toScreenY(pos[0], pos[1], pos[2]);
    }

    public static final int offsetXFor(int a, int b) {
        return BaseScreen.fixedMul(BaseScreen.toFixed(a), activeRow[4])
                + BaseScreen.fixedMul(BaseScreen.toFixed(b), activeRow[6]);
    }

    public static final int offsetYFor(int a, int b) {
        return BaseScreen.fixedMul(BaseScreen.toFixed(a), activeRow[5])
                + BaseScreen.fixedMul(BaseScreen.toFixed(b), activeRow[7]);
    }

    public final void drawViewport(Painter g) {
        // Undoes the translation made in drawOffscreen and resets the clip to the full screen.
        g.translate(cameraX2 - clipX, cameraY2 - clipY);
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }

    public final void drawOffscreen(Painter g) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate(clipX - cameraX2, clipY - cameraY2);
    }

    public final void triggerPending() {
        if (isReady()) {
            postEvent(1, (Object[]) null);
        }
    }

    public final boolean isActive() {
        if (!campaignMode) {
            return true;
        }
        return false;
    }

    public final void handleState(int key) {
        if (!loaded) {
            handleLoadingKey(key);
            return;
        }
        // Keys are handled only in state 17 when not busy, in state 18 with no frame flag and no
        // confirmation pending, or in campaign mode with no pending action.
        if (softKeyCode == 17 && !isBusy() || softKeyCode == 18 && !frameFlag && 0 == confirmState
                || campaignMode && !actionPending2) {
            processKey(key);
        }
    }
}
