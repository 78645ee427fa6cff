import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleScene extends BaseScreen
{
    /**
     * Shared scratch vector for fireAt and fireProjectile targets. It is overwritten by each
     * method that aims, so its value must be used before the next aim call.
     */
    public static int[] tempVec = new int[3];
    public static int[] scratchVec = new int[3];
    public static int[] workVec = new int[3];
    public static int[] tempRect = new int[4];
    public int flags;
    public int phase;
    public int step;
    public int frame;
    public int tick;
    public int counter;
    public int marker;
    public int shakeOffset;
    public int total;
    public int limit;
    public int amount;
    public int span;
    public int extent;
    public int cursor;
    public static boolean active;
    public static boolean locked;
    public static IntList sharedList = new IntList();
    public int timer;
    public int delay;
    public int selection;
    public Vector entities = new Vector<>();
    public Actor player;
    public Vector effects = new Vector<>();
    public Vector removals = new Vector<>();
    public short[] tileIds;
    public static int[] slots = new int[5];
    public short tileTotal;
    public short[] tileInfo;
    public int[] colors;
    public byte[] rawData;
    public byte[] rawFlags;
    public int capacity;
    public boolean[] switches;
    public short columns;
    public short rows;
    public int speed;
    public int interval;
    public byte[] blob;
    public Vector notices;
    public byte[] extraData;
    public static byte difficulty;
    public short[][][] frameData;
    public static int[] thresholds = new int[5];
    public static int[] bounds = new int[4];
    public static String[] labels;
    public String[][] texts;
    public boolean busy;
    public IntList workList;
    public boolean ready;
    public byte[][] chunks;
    public int[] indices;
    public int entryCount;
    public Vector entries;
    public int entryIndex;
    public int entryTimer;
    public IntList eventList;
    public int[] records;
    public int[] minValues;
    public int[] maxValues;
    public int[] stats;
    public int[] awards;
    public int[] levels;
    public byte[][] blocks;
    public byte[][] backupBlocks;
    public byte blockIndex;
    public int[] costs;
    public int[][] table;
    public int[][] nodeTable;
    public String[] names;
    public static int instances;
    public int actionIndex;
    public int[] actionStack;
    public int stageX;
    public int originX;
    public int originY;
    public int deltaX;
    public int deltaY;
    public Actor anchor;
    public int charge;
    public int[][] towerData;
    public int cursorColumn;
    public int cursorRow;
    public Actor[] towers;
    public Actor[][] towerGrid;
    public int buildCooldown;
    public int elapsed;
    public int towersLeft;
    public int spawnDuration;
    public int[][] spawnerData;
    public int spawnTimeLeft;
    public Actor[] spawners;
    public int[][] backLayer;
    public int[][] frontLayer;
    public int playerOffsetX;
    public int playerOffsetY;
    public Actor emitterSource;
    public int emitOffsetX1;
    public int emitOffsetY1;
    public int emitOffsetX2;
    public int emitOffsetY2;
    public int particleLife;
    public int emitInterval;
    public int particleSprite;
    public int emitSide;
    public int emitTimer;
    public Vector particles;
    public int[] bonusData;
    public int bonusDelay;
    public int bonusFireTimer;
    public Actor bonusDrop;
    public int[] bossData;
    public IntList chain;
    public int[] bossChallenge;
    public Actor boss;
    public int chainX;
    public int chainY;
    public int bossFireTimer;
    public int bossPhase;
    public int resumePhase;
    public static final int[][] presets;
    public static int[] currentPreset;

    /**
     * Adds 80 charge per 1000 units of i, truncated. For example, i = 50 adds 4 and i = 12 adds 0.
     * The message and effect fire only on the call that reaches maxCharge, because later calls
     * fail the outer check.
     */
    public final void regenEnergy(int i)
    {
        if (this.charge < BaseScreen.maxCharge) {
            this.charge = Math.min(this.charge + i * 80 / 1000, BaseScreen.maxCharge);
            if (BaseScreen.maxCharge == this.charge) {
                showMessage(text(198), 12);
                queueEffect(2000, -1, 39, 0, 0);
            }
        }
    }

    public final void drawEnergy(Graphics graphics)
    {
        BaseScreen.drawSprite(graphics, 979, this.charge % 2, BaseScreen.maxCharge - this.charge);
    }

    /**
     * Format is a short row count, then six ints per row. Column 0 is the spawn time compared with
     * elapsed. Column 1 is the tower lifetime. Columns 2 and 3 are the spawn point. Columns 4 and
     * 5 are the grid column (0..4) and row (0..2).
     */
    public final Object readGrid(DataInputStream dataInputStream) throws IOException {
        int[][] rows = new int[dataInputStream.readShort()][6];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < 6; j++)
                rows[i][j] = dataInputStream.readInt();
        }
        return rows;
    }

    public final void applyGrid(Object obj) {
        this.towerData = (int[][]) (int[][]) obj;
        // A cursor that is already placed survives a reload. Only a negative one is reset to
        // column 2, row 1, the centre of the 5x3 grid.
        if (this.cursorColumn < 0)
            this.cursorColumn = 2;
        if (this.cursorRow < 0)
            this.cursorRow = 1;
        this.towersLeft = this.towerData.length;
        this.towers = new Actor[this.towerData.length];
        this.towerGrid = new Actor[5][3];
        for (int i = 0; i < this.towers.length; i++)
            this.towers[i] = null;

        for (int i = 0; i < this.towerGrid.length; i++) {
            for (int j = 0; j < this.towerGrid[i].length; j++)
                this.towerGrid[i][j] = null;

        }
        this.elapsed = 0;
        this.buildCooldown = 0;
    }

    public final void releaseGrid() {
        for (int i = 0; i < this.towers.length; i++)
            removeActor(this.towers[i]);

        this.towerData = (int[][]) null;
        this.towerGrid = (Actor[][]) null;
        this.towers = null;
    }

    /**
     * Each slot in towers is filled by spawnTower and is not cleared again until releaseGrid. So
     * each row of towerData produces at most one tower per applyGrid.
     */
    public final void updateTowers(int dt) {
        elapsed += dt;
        for (int i = 0; i < (towerData).length; i++) {
            if (null == towers[i] && elapsed > towerData[i][0])
                spawnTower(i);
        }

        buildCooldown = Math.max(0, buildCooldown - dt);
        // Because of the else-if chain, one key is handled per update, and direction keys win over
        // key 8. The clamps keep the cursor inside towerGrid's 5 columns and 3 rows.
        if (isKeyPressed(2))
            cursorColumn = Math.max(cursorColumn - 1, 0);
        else if (isKeyPressed(5))
            cursorColumn = Math.min(cursorColumn + 1, 4);
        else if (isKeyPressed(1))
            cursorRow = Math.max(cursorRow - 1, 0);
        else if (isKeyPressed(6))
            cursorRow = Math.min(cursorRow + 1, 2);
        else if (isKeyPressed(8) && 0 == buildCooldown && canBuild()) {
            // canBuild has already confirmed that a settled tower sits under the cursor, so npc is
            // non-null here. The shot refreshes that tower's lifetime from column 1 of its row.
            int dx = cellToX(cursorColumn) - originX;
            int dy = cellToY(cursorRow) - originY;
            Actor npc = towerGrid[cursorColumn][cursorRow];
            tempVec[0] = player.position[0] + toWorldX(dx, dy);
            tempVec[1] = player.position[1] + toWorldY(dx, dy);
            tempVec[2] = 0;
            player.fireProjectile(0, tempVec, npc.id, 0);
            buildCooldown = 0;
            if (null != npc)
                npc.nHealth = towerData[npc.nPathIndex][1];
        }
        for (int i = 0; i < towers.length; i++) {
            Actor npc = towers[i];
            // Towers already at zero health are skipped. This keeps detachTower from running a
            // second time for the same tower.
            if (null == npc || npc.hasFlag(8) || 0 == npc.nHealth)
                continue;
            // Lifetime drains only while the tower is not moving. On expiry the tower flies back
            // to its spawn point, fires at the player and leaves the grid.
            if (0 == npc.nFlipTimer)
                npc.nHealth = Math.max(0, npc.nHealth - dt);
            if (0 == npc.nHealth) {
                int dx = towerData[npc.nPathIndex][2] - originX;
                int dy = towerData[npc.nPathIndex][3] - originY;
                npc.nFlipTimer = 2;
                npc.moveTo(player.position[0] + toWorldX(dx, dy), player.position[1] + toWorldY(dx, dy));
                npc.fireAt(player.position, 0);
                detachTower(npc, 3200);
            }
        }

    }

    public final void drawCursor(Graphics graphics) {
        BaseScreen.drawSprite(graphics, canBuild() ? 999 : 998, cellToX(cursorColumn), cellToY(cursorRow));
        drawPlayerShip(graphics);
    }

    /**
     * Centre of a grid column in screen units. Column 0 gives 39 and column 4 gives 199.
     */
    public final int cellToX(int i) {
        return 19 + i * 40 + 20;
    }

    /**
     * Centre of a grid row in screen units. Row 0 gives 20 and row 2 gives 118.
     */
    public final int cellToY(int i) {
        return -4 + i * 49 + 24;
    }

    public final void spawnTower(int i) {
        int[] cell = towerData[i];
        int dx = cell[2] - originX;
        int dy = cell[3] - originY;
        Actor npc = spawnActorAt(12, false, 0,
                player.position[0] + toWorldX(dx, dy), player.position[1] + toWorldY(dx, dy), 0);
        // nIdleFrames records the grid cell so that detachTower can clear it later. If two rows
        // name the same cell, the later tower takes the cell entry.
        towers[i] = npc;
        stats[6]++;
        npc.nPathIndex = i;
        npc.nHealth = cell[1];
        npc.nIdleFrames[0] = -1;
        npc.nIdleFrames[1] = -1;
        int column = cell[4];
        int row = cell[5];
        towerGrid[column][row] = npc;
        npc.nIdleFrames[0] = column;
        npc.nIdleFrames[1] = row;
        dx = cellToX(column) - originX;
        dy = cellToY(row) - originY;
        npc.nFlipTimer = 2;
        npc.moveTo(player.position[0] + toWorldX(dx, dy), player.position[1] + toWorldY(dx, dy));
    }

    public final void sellTower(Actor npc) {
        detachTower(npc, 1000);
        stats[5]++;
        BaseScreen.vibrate(700);
    }

    public final boolean canBuild() {
        Actor npc = towerGrid[cursorColumn][cursorRow];
        if (null != npc && 0 == npc.nFlipTimer)
            return true;
        return false;
    }

    /**
     * Must run once per tower. Each call lowers towersLeft, and when the count reaches zero a
     * single effect is queued with effectId as its first argument: 3200 on expiry, 1000 on sale.
     */
    public final void detachTower(Actor npc, int effectId) {
        int i = npc.nIdleFrames[0];
        int j = npc.nIdleFrames[1];
        if (i >= 0 && j >= 0)
            towerGrid[i][j] = null;
        towersLeft--;
        if (0 == towersLeft)
            queueEffect(effectId, -1, 28, 0, 0);
    }

    /**
     * Format is an int duration, a short row count, then five ints per row. Column 0 is the fire
     * interval. Columns 1 and 2 are the start point. Columns 3 and 4 are the end point. The
     * Object[] order must match what loadWaves unpacks.
     */
    public final Object readWaves(DataInputStream dataInputStream) throws IOException {
        int i = dataInputStream.readInt();
        int[][] rows = new int[dataInputStream.readShort()][];
        for (int j = 0; j < rows.length; j++) {
            rows[j] = new int[5];
            for (int k = 0; k < 5; k++)
                rows[j][k] = dataInputStream.readInt();

        }

        return new Object[]{
                new Integer(i), rows
        };
    }

    public final void loadWaves(Object obj) {
        spawnDuration = ((Integer) ((Object[]) (Object[]) obj)[0]).intValue();
        spawnerData = (int[][]) (int[][]) ((Object[]) (Object[]) obj)[1];
        spawnTimeLeft = spawnDuration;
        spawners = new Actor[spawnerData.length];
        for (int i = 0; i < spawners.length; i++) {
            int dx = spawnerData[i][1] - originX;
            int dy = spawnerData[i][2] - originY;
            spawners[i] = spawnActorAt(12, false, 0,
                    player.position[0] + toWorldX(dx, dy), player.position[1] + toWorldY(dx, dy), 0);
            int dx0 = spawnerData[i][3] - spawnerData[i][1];
            int dy0 = spawnerData[i][4] - spawnerData[i][2];
            // nPathIndex is reused as the countdown to the next shot and starts at the full
            // interval. Each spawner is sent from its start point toward its end point.
            spawners[i].nFlipTimer = 2;
            spawners[i].moveTo(spawners[i].position[0] + toWorldX(dx0, dy0), spawners[i].position[1] + toWorldY(dx0, dy0));
            spawners[i].nPathIndex = spawnerData[i][0];
        }

    }

    public final void allocLayers() {
        backLayer = buildLayer(6, 960);
        frontLayer = buildLayer(6, 961);
    }

    public final void freeSpawners() {
        for (int i = 0; i < spawners.length; i++)
            removeActor(spawners[i]);

        spawners = null;
        spawnerData = (int[][]) null;
    }

    public final void clearLayers() {
        backLayer = (int[][]) null;
        frontLayer = (int[][]) null;
    }

    public final void drawLayers(int i) {
        // The front factor (98304) is larger than the back factor (78643), so the front layer
        // scrolls further than the back one.
        scrollLayer(i, backLayer, BaseScreen.fixMul(327680, 78643), 960);
        scrollLayer(i, frontLayer, BaseScreen.fixMul(327680, 98304), 961);
    }

    public final void updateSpawners(int dt) {
        if (spawnTimeLeft > 0) {
            spawnTimeLeft = Math.max(0, spawnTimeLeft - dt);
            for (int i = 0; i < spawners.length; i++) {
                // Spawners count down only while they are not moving. Each shot aims 655360 up the
                // y axis from the spawner, and the interval is then reloaded.
                if (0 == spawners[i].nFlipTimer)
                    spawners[i].nPathIndex = Math.max(0, spawners[i].nPathIndex - dt);
                if (0 == spawners[i].nPathIndex) {
                    BaseScreen.copyVec(tempVec, spawners[i].position);
                    tempVec[1] -= 655360;
                    spawners[i].fireAt(tempVec, 0);
                    spawners[i].nPathIndex = spawnerData[i][0];
                }
            }

            if (0 == spawnTimeLeft)
                resetSpawners();
        } else if (0 == player.nFlipTimer) {
            int i;
            // The empty loop stops at the first spawner still moving. The stage advances only when
            // every spawner and the player have settled.
            for (i = 0; i < spawners.length && 0 == spawners[i].nFlipTimer; i++)
                ;
            if (spawners.length == i)
                requestNextAction();
        }
        // The player is steered while the wave runs and afterwards until settled.
        if (spawnTimeLeft > 0 || !isSettled(player))
            steerPlayer(180224);
    }

    public final void renderStage(Graphics graphics, byte byte0) {
        if (1 != byte0)
            return;
        enterScreenSpace(graphics);
        int i = 0;
        if (isShaking()) {
            i = toScreenY(0, shakeOffset, 0);
            // The same shake offset is applied to both axes. It is undone before enterWorldSpace
            // so that world drawing is not shifted.
            graphics.translate(i, i);
        }
        drawLayer(graphics, backLayer, 960);
        drawLayer(graphics, frontLayer, 961);
        if (isShaking())
            graphics.translate(-i, -i);
        enterWorldSpace(graphics);
    }

    public final void drawPanel(Graphics graphics) {
        drawPlayerShip(graphics);
    }

    public final void resetSpawners() {
        for (int i = 0; i < spawners.length; i++) {
            // This is the reverse of the move in loadWaves (start minus end), so spawners return
            // to their start points.
            int dx = spawnerData[i][1] - spawnerData[i][3];
            int dy = spawnerData[i][2] - spawnerData[i][4];
            spawners[i].nFlipTimer = 2;
            spawners[i].moveTo(spawners[i].position[0] + toWorldX(dx, dy), spawners[i].position[1] + toWorldY(dx, dy));
        }

    }

    public final void triggerWipe() {
        fade(1000, 39321);
    }

    public final void resetLevel() {
        flags |= 0x600000;
        currentPreset = presets[2];
        // Particles and the emitter are cleared after reloadLevel and before beginStage, so no
        // trail from the previous attempt carries over. If stats[8] is positive the whole run
        // restarts; otherwise the next action follows.
        reloadLevel();
        particles.removeAllElements();
        emitterSource = null;
        beginStage();
        if (stats[8] > 0) {
            restartAll();
            return;
        } else {
            advanceAction();
            return;
        }
    }

    public final void stopLevel() {
        unloadLevel();
        endStage();
        particles.removeAllElements();
        emitterSource = null;
    }

    public final void updateParticles(int dt)
    {
        hideScroller(dt);
        advanceParticles(dt);
        if(scrollToTarget(dt))
        {
            // When the view scrolls, particles are shifted by the same delta, so they stay in
            // place relative to the scrolled world.
            for(int i = 0; i < particles.size(); i++)
            {
                int particle[] = (int[])particles.elementAt(i);
                particle[0] += deltaX;
                particle[1] += deltaY;
            }

        }
    }

    public final void drawHud(Graphics graphics) {
        if (null == player || isScrollerOpen())
            return;
        if (0 == topActionType())
            return;
        drawBottomBar(graphics);
        paintCurrent(graphics);
        if (4 == currentActionType())
            return;
        // The bar edge moves 27 pixels between empty and full health. Full health gives clipY +
        // 317 and zero gives clipY + 290. maxHealth must be nonzero.
        int l = graphics.getClipY() + (290 + (27 * player.health) / player.type.maxHealth());
        drawBarSegment(graphics, 225, 303, graphics.getClipX(), l,
                        graphics.getClipWidth(), graphics.getClipHeight(), 389, 388);
    }

    public final void drawParticlesIfVisible(Graphics graphics, byte byte0) {
        if (1 != byte0)
            return;
        paintParticleList(graphics);
    }

    public final void startEmitter(Actor source, int offsetX1, int offsetY1, int offsetX2, int offsetY2, int sprite, int interval, int life, int prefill, int side)
    {
        emitterSource = source;
        emitOffsetX1 = offsetX1;
        emitOffsetY1 = offsetY1;
        emitOffsetX2 = offsetX2;
        emitOffsetY2 = offsetY2;
        particleSprite = sprite;
        emitInterval = interval;
        particleLife = life;
        emitSide = side;
        emitTimer = 0;
        int distance = 0;
        int age = 0;
        // pre-fill the trail up to the given distance behind the source
        for(int n = side + 1; distance < prefill; n++)
        {
            addParticle(n % 2, emitterSource.position[0], emitterSource.position[1] - distance, particleLife - age);
            distance = (age += emitInterval) * emitterSource.type.speed / 1000;
        }

    }

    public final void stopEmitter() {
        emitterSource = null;
    }

    /**
     * Particle layout is {x, y, sprite, remaining life}. i == 0 selects the first offset pair; any
     * other value selects the second.
     */
    public final void addParticle(int i, int j, int k, int l)
    {
        int i1 = j;
        int j1 = k;
        if(0 == i)
        {
            i1 += emitOffsetX1;
            j1 += emitOffsetY1;
        } else
        {
            i1 += emitOffsetX2;
            j1 += emitOffsetY2;
        }
        particles.addElement(new int[] {
            i1, j1, particleSprite, l
        });
    }

    public final void advanceParticles(int i)
    {
        for(int j = 0; j < particles.size(); j++)
        {
            int particle[] = (int[])particles.elementAt(j);
            particle[3] -= i;
            if(particle[3] <= 0)
                particles.removeElementAt(j--);
        }

        if(null == emitterSource)
        {
            return;
        } else
        {
            // emitTimer starts at 0, so a new emitter emits on its first update and then every
            // emitInterval, alternating sides.
            emitTimer = Math.max(0, emitTimer - i);
            if(0 == emitTimer)
            {
                addParticle(emitSide, emitterSource.position[0], emitterSource.position[1], particleLife);
                emitSide = (emitSide + 1) % 2;
                emitTimer = emitInterval;
            }
            return;
        }
    }

    public final void paintParticleList(Graphics g)
    {
        for(int j = 0; j < particles.size(); j++)
        {
            int particle[] = (int[])particles.elementAt(j);
            int k = toScreenX(particle[0], particle[1], 0);
            int l = toScreenY(particle[0], particle[1], 0);
            BaseScreen.drawSprite(g, particle[2], k, l);
        }

    }

    public final void flashScreen() {
        fade(1000, 39321);
    }

    public final void updateScroll(int i) {
        int j = BaseScreen.fixMul(327680, BaseScreen.toFixedRatio(0, i, 1000));
        anchor.position[1] -= j;
        // The player's y is pinned to the anchor. Heading is forced upward only when the player is
        // not in a scripted move.
        player.position[1] = anchor.position[1] + playerOffsetY;
        if (0 == player.nFlipTimer)
            player.setHeading(BaseScreen.directionOf(0, -1));
    }

    /**
     * Format is an int x offset from stageX, then a short delay before the drop appears.
     */
    public final Object readBonus(DataInputStream dataInputStream) throws IOException
    {
        int[] values = new int[2];
        values[0] = dataInputStream.readInt();
        values[1] = dataInputStream.readShort();
        return values;
    }

    public final void loadBonus(Object obj) {
        bonusData = (int[]) (int[]) obj;
        bonusDrop = null;
        bonusDelay = bonusData[1];
        bonusFireTimer = 1500;
    }

    public final void releaseBonus() {
        removeActor(bonusDrop);
        bonusDrop = null;
        bonusData = null;
    }

    public final void updateBonus(int i) {
        updateScroll(i);
        bonusFireTimer = Math.max(0, bonusFireTimer - i);
        if (null != bonusDrop) {
            // Collecting the drop ends the bonus. The return skips steering for that update.
            if (collides(bonusDrop, 30)) {
                stopEmitter();
                removeActor(bonusDrop);
                bonusDrop = null;
                requestNextAction();
                return;
            }
            // The drop fires 65536 down the y axis, and only while it is still above the player.
            if (0 == bonusFireTimer && bonusDrop.position[1] < player.position[1]) {
                BaseScreen.copyVec(tempVec, bonusDrop.position);
                tempVec[1] = tempVec[1] + 65536;
                bonusDrop.fireAt(tempVec, 0);
                bonusFireTimer = 1500;
            }
        }
        steerPlayer(90112 * 2);
        if (null == bonusDrop) {
            bonusDelay = Math.max(0, bonusDelay - i);
            if (0 == bonusDelay)
                createBonus();
        }
    }

    public final void createBonus() {
        int dy = toWorldY(0, 0 - originY);
        // The drop spawns 131072 above the top of the view, then moves 983040 down the y axis.
        bonusDrop = spawnActorAt(21, false, 0, stageX + playerOffsetX + bonusData[0], player.position[1] + dy - 131072, 0);
        startEmitter(bonusDrop, -19660, 26214, 19660, 26214, 361, 300, 4000, 655360, 0);
        bonusDrop.nFlipTimer = 2;
        bonusDrop.moveTo(bonusDrop.position[0], bonusDrop.position[1] + 983040);
    }

    /**
     * Format is an int spawn distance ahead of the anchor, a short multiplier for the timed phase,
     * and a byte and a short for createAnimState.
     */
    public final Object readBoss(DataInputStream dataInputStream) throws IOException {
        int[] values = new int[4];
        values[0] = dataInputStream.readInt();
        values[1] = dataInputStream.readShort();
        values[2] = dataInputStream.readByte();
        values[3] = dataInputStream.readShort();
        return values;
    }

    public final void loadBoss(Object obj) {
        bossData = (int[]) (int[]) obj;
        boss = spawnActorAt(22, false, 0, anchor.position[0], anchor.position[1] - bossData[0], 0);
        boss.setState(3);
        startEmitter(boss, -26214, 32768, 26214, 32768, 360, 600, 8000, 655360, 0);
        bossFireTimer = 2600;
        bossPhase = 0;
        bossChallenge = null;
    }

    public final void releaseBoss() {
        chain.clear();
        removeActor(boss);
        boss = null;
        bossData = null;
        bossChallenge = null;
    }

    public final void updateBoss(int dt) {
        // While flag 8 is clear, the boss moves by speed * dt / 1000 per update. The chain origin
        // follows it.
        if (!boss.hasFlag(8))
            boss.position[1] += BaseScreen.fixMul(boss.type.speed, BaseScreen.toFixedRatio(0, dt, 1000));
        chainX = boss.position[0] + 65536 + 256;
        chainY = boss.position[1];
        updateChain(dt);
        updateBossState(dt);
    }

    public final void drawBoss(Graphics g)
    {
        enterWorldSpace(g);

        int startX = chainX;
        int startY = chainY;

        g.setColor(0);

        // each chain segment is stored as a (length, angle) pair
        for(int i = 0; i < chain.count; i += 2)
        {
            int targetX = startX + BaseScreen.fixMul(BaseScreen.fixCos(chain.data[i + 1]), chain.data[i + 0]);
            int targetY = startY + BaseScreen.fixMul(BaseScreen.fixSin(chain.data[i + 1]), chain.data[i + 0]);

            int h1 = toScreenX(startX, startY, 0);
            int i1 = toScreenY(startX, startY, 0);
            int h2 = toScreenX(targetX, targetY, 0);
            int i2 = toScreenY(targetX, targetY, 0);

            g.drawLine(h1, i1, h2, i2);

            startX = targetX;
            startY = targetY;
        }

        if(!boss.hasFlag(8))
            BaseScreen.drawSprite(g, 35, screenXOf(boss.position), screenYOf(boss.position));

        enterScreenSpace(g);

        switch(bossPhase)
        {
        case 2:
            if(bossChallenge[5] != bossChallenge[0])
            {
                drawAnimation(g, bossChallenge, 133, 303, 3);
                // The filled width is the completed share of the bar. For example, [0] = 10, [5] =
                // 4 and an image width of 60 fill 36. The bar is centred on x = 115.
                int i = bossChallenge[0] - bossChallenge[5];
                int j = bossChallenge[0];
                short nHP = BaseScreen.imageWidth(442);
                drawBarSegment(g, 115, 281, 115-nHP/2, 0, (i * nHP)/j, g.getClipHeight(), 442, 441);
                return;
            }
            break;
        case 3:
            drawTimedState(g, bossChallenge);
            return;
        case 4:
        case 5:
        case 6:
            BaseScreen.drawSprite(g, 74, 119, 95);
            BaseScreen.drawText(g, text(6 != bossPhase ? 226 : 225), 2, 119, 95, 3, 10544895);
            break;
        default:
            break;
        }
    }

    public final boolean bossCrossedLine()
    {
        int i = boss.position[0] - player.position[0];
        int j = boss.position[0] - player.lastPosition[0];
        // A sign change in the x difference between the last and current player positions means
        // the player passed the boss's x on this update.
        if(BaseScreen.sign(i) != BaseScreen.sign(j))
            return true;
        else
            return false;
    }

    public final void trackBoss()
    {
        if(player.isStopped())
        {
            buildBossPath();
        }
        if(3 == bossPhase)
        {
            if(bossCrossedLine())
                reverseDirection(bossChallenge);
        }
        syncBossPosition();
    }

    public final void buildBossPath()
    {
        // Node 0 is the player's current position. Nodes 1 to 20 lie on a circle of radius 262144
        // around the boss, each stepped 21672 further in angle. Only nodes 0 and 1 carry flag 1.
        int length = 21;
        int nodes[][] = new int[length][5];
        nodes[0][0] = player.position[0];
        nodes[0][1] = player.position[1];
        nodes[0][2] = player.position[2];
        nodes[0][3] = 1;
        int centerX = boss.position[0];
        int centerY = boss.position[1];
        int deg = 0;
        // the remaining nodes lie on a circle around the boss
        for(byte node = 1; node <= length-1; node++)
        {
            int tx = centerX + BaseScreen.fixMul(262144, BaseScreen.fixCos(deg));
            int ty = centerY + BaseScreen.fixMul(262144, BaseScreen.fixSin(deg));
            deg -= 21672;
            nodes[node][0] = tx;
            nodes[node][1] = ty;
            nodes[node][2] = player.position[2];
            nodes[node][3] = 1 != node ? 0 : 1;
        }

        player.path = nodes;
        player.initPath();
        player.setHeading(player.pathHeading(0));
        player.startPath();
        player.nFlipTimer = 2;
    }

    public final boolean hasPath()
    {
        if(null != player.path && 0 == player.pathState(player.pathProgress))
            return true;
        else
            return false;
    }

    public final boolean bossInRange()
    {
        if(player.angle > 222822 &&
            player.angle < 393216)
            return true;
        else
            return false;
    }

    /**
     * The anchor moves onto the boss, and the path shifts by the same delta, so the orbit follows
     * a moving boss.
     */
    public final void syncBossPosition()
    {
        int i = boss.position[0] - anchor.position[0];
        int j = boss.position[1] - anchor.position[1];
        anchor.position[0] += i;
        anchor.position[1] += j;
        if(null != player.path)
        {
            for(int k = 0; k < player.path.length; k++)
            {
                player.path[k][0] += i;
                player.path[k][1] += j;
            }
        }
    }

    /**
     * Phases: 0 is the approach, with a shot every 2600. 1 is the orbit. 2 is the animation
     * challenge. 3 is the timed challenge. 4 and 5 are the exit after defeat. 6 waits on the
     * player state timer.
     */
    public final void updateBossState(int dt) {
        switch (bossPhase) {
        case 0:
            bossFireTimer = Math.max(0, bossFireTimer - dt);
            if (0 == bossFireTimer) {
                BaseScreen.copyVec(tempVec, boss.position);
                tempVec[1] = tempVec[1] + 65536;
                boss.fireAt(tempVec, 0);
                bossFireTimer = 2600;
            }
            updateScroll(dt);
            // Coming within 262144 of the boss centres the anchor on it and starts the orbit.
            if (BaseScreen.distance(player.position, boss.position) < 262144) {
                anchor.position[0] = boss.position[0];
                anchor.position[1] = boss.position[1];
                buildBossPath();
                resetPath();
                bossPhase = 1;
            }
            break;
        case 1:
            trackBoss();
            if (bossInRange()) {
                bossChallenge = createAnimState(bossData[3], bossData[2], 1);
                bossPhase = 2;
            }
            break;
        case 2:
            trackBoss();
            int rc = stepAnimation(dt, bossChallenge);
            if (1 == rc) {
                // The time limit is the whole travel time from node 1's path position to the end,
                // times 1000, times bossData[1]. For example, 10.0 units at speed 5.0 with a
                // multiplier of 3 gives 6000.
                bossChallenge = createTimedState(30, 180, BaseScreen.fixToInt(BaseScreen.fixDiv(player.pathLength - player.path[1][4], player.type.speed)) * 1000 * bossData[1], 250, bossData[1]);
                bossPhase = 3;
            } else if (2 == rc)
                setWeaponLevel(1);
            break;
        case 3:
            trackBoss();
            checkPathEnd();
            rc = updateTimedState(dt, bossChallenge);
            if (1 == rc) {
                bossPhase = 4;
                boss.setState(5);
                BaseScreen.vibrate(700);
                BaseScreen.setKeyMode(9);
                queueEffect(boss.stateDuration(5), -1, 37, 1500, 39321);
                queueEffect(boss.stateDuration(5), boss.id, 21, 25, 0);
                stopEmitter();
                resetPath();
            } else if (2 == rc) {
                resetPath();
                bossChallenge = createAnimState(bossData[3], bossData[2], 1);
                setWeaponLevel(2);
            }
            break;
        case 4:
            // The player and anchor are moved 327680 above the boss once the player stops or is
            // still in the first half of the path.
            if (player.isStopped() == true || player.pathProgress < player.pathLength / 2) {
                int j = anchor.position[0];
                int m = boss.position[1] - 327680;
                player.nFlipTimer = 2;
                player.moveTo(j + playerOffsetX, m);
                anchor.nFlipTimer = 2;
                anchor.moveTo(j, m - playerOffsetY);
                bossPhase = 5;
            }
            break;
        case 5:
            if (player.isStopped() == true)
                requestNextAction();
            break;
        case 6:
            trackBoss();
            if (0 == player.stateTimer)
                bossPhase = !bossInRange() ? 1 : resumePhase;
            break;
        default:
            break;
        }
        // Phases 4 and 5 keep key mode 9, which is set at defeat. Every other phase restores mode
        // 1 on each update.
        if (bossPhase < 4 || bossPhase == 6)
            BaseScreen.setKeyMode(1);
    }
}
