import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's main screen: owns the actors, the level's tile layers and
 * regions, and saves/restores its state through the record store.
 */
public final class BattleScene extends BaseScreen {
    public static BattleScene instance;
    // shared scratch buffers for positions and bounds
    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] scratchC = new int[3];
    public static int[] scratchD = new int[4];
    public static int[] scratchE = new int[4];
    public int frameCount;
    public int tickCount;
    public int stateId;
    public int nextStateId;
    public int stateTime;
    public int selectionIndex;
    public int selectionCount;
    public int scrollOffset;
    public int screenShakeX;
    public int screenShakeY;
    public int score;
    public int highScore;
    public int lives;
    public int credits;
    public int bonusCounter;
    public int comboCounter;
    public int damageTimer;
    public int respawnTimer;
    public static boolean paused;
    public static boolean soundEnabled;
    public static DrawBuffer globalPos = new DrawBuffer();
    public int viewX;
    public int viewY;
    public static int cellSizeMax = 16;
    public int cellSizeCur = 16;
    public int[] customOrder = null;
    public int[] levelCounts = null;
    public boolean levelExitFlag = false;
    public GameItem[] itemDefs;
    public int nextActorId;
    public Vector actors = new Vector<>();
    public Actor playerActor;
    public Vector spawnedActors = new Vector<>();
    public Vector bulletActors = new Vector<>();
    // start offset of each actor record inside recordStream
    public short[] recordOffsets;
    public DataInputStream recordStream;
    public static int[] queryBox = new int[5];
    public static int[] refBounds = new int[5];
    public static int[] curBounds = new int[5];
    public short bgTileId;
    public short bgTileWidth;
    public short bgTileHeight;
    // three shorts per tile: x, y, image
    public short[] tileData;
    public int[] layerStarts;
    public byte[] layerFlags;
    public byte[] tileBits;
    public int tileCount;
    public boolean[] tileVisible;
    public short regionGridWidth;
    public short regionGridHeight;
    public int levelStartX;
    public int levelStartY;
    public byte[] regionTypes;
    public Vector regionData;
    public byte[] regionBuffer;
    public static byte collisionMode;
    public boolean refreshRequested;
    public static int alphaLevel;
    public int viewMarginX;
    public int viewMarginY;
    public int[] spawnQueue;
    public int[] spawnTimes;
    public short[][][] frameTables;
    public static int[] hudBox = new int[5];
    public static int[] hudColors = new int[4];
    public static String[] textLines;
    public String[][] dialogPages;
    public static int textSpeed;
    public boolean dialogOpen;
    public static final int[][] LEVEL_PROPERTY = {{2000, 0, 1020, 194, 16777215}, {2000, 0, 1016, 194, 16777215},
            {2000, 16777215, 1019, 194, 16777215}};
    public static final int[][] FINAL_PROPERTY = {{2000, 0, 1020, 223, 16777215}};
    public int textX;
    public int textY;
    public int textWidth;
    public static long lastFrameTime = 0L;
    public static long pauseStartTime = 0L;
    public static boolean timerRunning;
    public int[][] textLayout;
    private static final int[][] STEP_TABLE = {{4, 0, 0}, {1, 0, 0}};
    private Stack chapterRef;
    private Stack chapterSel;
    private byte[] selectedMenu;
    private byte[] highlightChapterID;
    private int[] highlightChapter;
    private String[] selectedMenuTitle;
    private Vector menuContent;
    private Vector FlashButton2;
    private byte pointer2;
    private byte pointer1;
    private int menuIndex;
    private Vector FlashRectangle;
    private byte flashState;
    private byte flashTimer;
    public int menuDepth;
    public boolean menuVisible;
    public int menuFocus;
    public boolean menuLocked;
    private DrawBuffer menuBuffer;
    private DrawBuffer titleBuffer;
    private DrawBuffer hintBuffer;
    private DrawBuffer popupBuffer;
    public DrawBuffer hudBuffer;
    public boolean hudDirty;
    public byte[][] mapLayers;
    public int[] mapPalette;
    public int mapLayerCount;
    public Vector pendingEvents;
    public int eventCursor;
    public int eventDelay;
    public DrawBuffer eventBuffer;
    public int[] eventArgs;
    public int[] eventResults;
    public int[] eventStack;
    public int[] varValues;
    public int[] varMins;
    public int[] varMaxes;
    public byte[][] saveSlots;
    public byte[][] loadSlots;
    public byte slotIndex;
    public int[] unlockMask;
    public int[][] missionGoals;
    public int[][] missionProgress;
    public String[] missionNames;
    public int[][] shopPrices;
    public int[][] shopStock;
    public String[] shopNames;
    public String[] shopDescriptions;
    public int[][] shopOffsets;
    public byte phase;
    public byte pendingKind;
    public byte difficulty;
    public byte controlScheme;
    public static int[] mainMenuIds = {99998, 99995, 34, 20, 27, 28, 18};
    public static int[] pauseMenuIds = {19, 20, 27, 21};
    public static int[] optionMenuIds = {33, 21};
    public static int[] quitMenuIds = {31};
    public static int[] levelMenuIds;
    public static int[] soundMenuIds;
    public static int[] vibraMenuIds;
    public static int[] helpMenuIds;
    public static final int[][] MENU_GROUPS;
    public static final int[][] MENU_LAYOUTS;
    public Stack menuStack;
    public Stack menuHistory;
    public int menuX;
    public int menuY;
    public int menuResult;
    public Vector menuOptions;
    public Vector menuLabels;
    public long menuOpenTime;
    public int[] menuItemIds;
    public int[] menuItemStates;
    public int menuItemCount;
    public int menuFirstVisible;
    public static int menuBlinkPhase;
    public int menuWidth;
    public int menuHeight;
    public Actor targetActor;
    public boolean targetLocked;
    public int targetX;
    public int targetY;
    public Object[] eventParams;
    public int[] eventIds;
    public int eventCount;
    public boolean eventRunning;
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int cameraSpeedX;
    public int cameraSpeedY;
    public int cameraMinX;
    public int cameraMinY;
    public Actor cameraActor;
    public int cameraMode;
    public short[] pathXs;
    public short[] pathYs;
    public int pathLength;
    public int[][] pathNodes;
    public int pathIndex;
    public int[] waveIds;
    public int[] waveTimes;
    public short[] waveCounts;
    public int[] waveFlags;
    public boolean[] waveDone;
    public Vector waveActors;
    public int waveIndex;
    public int waveTimer;
    public int waveTotal;
    public int waveKills;
    public int[] bossParts;
    public Actor bossActor;
    public int bossHealth;
    public int bossMaxHealth;
    public int bossPhase;
    public int bossTimer;
    public boolean bossActive;
    public int bossAttack;
    public int[][] bossPatterns;
    public int lockedTargetId;
    public int lockedTargetSlot;
    public Actor[] turretActors;
    public Actor[][] formationActors;
    public int formationX;
    public int formationY;
    public int formationSize;
    public int formationTimer;
    public int[][] formationOffsets;
    public int escortCount;
    public Actor[] escortActors;
    public int[][] escortOffsets;
    public int[][] escortTargets;
    public int escortIndex;
    public int escortTimer;
    public Actor wingmanActor;
    public int wingmanX;
    public int wingmanY;
    public int wingmanState;
    public int wingmanTimer;
    public int radarX;
    public int radarY;
    public int radarRange;
    public int radarScale;
    public int radarTimer;
    public Vector radarBlips;
    public int[] radarColors;
    public int hitCount;
    public int shotCount;
    public Actor lastHitActor;
    public int[] hitBox;
    public DrawBuffer hitBuffer;
    public int[] aimBox;
    public Actor aimTarget;
    public int aimX;
    public int aimY;
    public int aimTimer;
    public int shieldLevel;
    public int shieldMax;
    public int energyLevel;
    public int energyMax;
    public int weaponLevel;
    public int weaponType;
    public int weaponCooldown;
    public static int[] directionKeys;
    public static short[][] iconFrames;
    public static short[] iconIds;
    public static short[][][] iconTables;
    public int progressBase;
    public int progressValue;
    private int progressTarget;
    public boolean resumeBlocked;
    public int[] progressSteps;
    public boolean progressVisible;
    public static final int[][] FLAG_TEXTS;
    public boolean achievementShown;
    public int achievementIndex;
    public Vector achievementQueue;
    public Vector messageQueue;
    public int messageTimer;
    public Vector messageLines;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageHeight;
    public int messageColor;
    public boolean messageVisible;
    public boolean messageUrgent;
    public byte messageType;
    public int[][] effectPositions;
    public int[][] effectTimers;
    public Vector explosions;
    public Vector debrisList;
    public Actor leftWingActor;
    public Actor rightWingActor;
    public Actor shieldActor;
    public Actor trailActor;
    public int trailLength;
    public long levelStartTime;
    public static int levelTimeLimit;
    public int[][] bestTimes;
    public int[][] bestScores;
    public Actor focusActor;
    public static Animation[] animations;
    public static EffectSprite[] effects;
    public static final int[][] ARROW_LAYOUTS;
    public static final int[] SPEED_LIMITS;
    public static int[] speedValues;
    public Actor[] lockOnActors;
    public int lockOnCount;
    public int lockOnTimer;
    public boolean lockOnActive;
    public boolean lockOnReady;
    public static int selectedTransform;
    public static final int[][] TRANSFORMS;
    public static int[] currentTransform;

    static {
        int[] spareMenuIds = {29, 34, 20, 99999, 27, 28, 18};
        levelMenuIds = new int[]{76, 77, 78};
        soundMenuIds = new int[]{36, 22};
        vibraMenuIds = new int[]{38, 22};
        helpMenuIds = new int[]{40, 23, 25};
        // Each group's layout is the MENU_LAYOUTS row with the same index, so both tables keep six
        // rows in the same order.
        MENU_GROUPS = new int[][]{quitMenuIds, helpMenuIds, soundMenuIds, vibraMenuIds, levelMenuIds, optionMenuIds};
        MENU_LAYOUTS = new int[][]{{0, 3, 10, 29}, {0, 16, 10, 20}, {1, -1, -1, 45}, {1, -1, -1, 45}, {0, 3, 10, 39},
                {0, -1, -1, 86}};
        menuBlinkPhase = 0;
        // Five entries, in the same order as each row of iconFrames.
        directionKeys = new int[]{1, 6, 2, 5, 8};
        String[] directionKeyLabels = {"2", "8", "4", "6", "5"};
        iconFrames = new short[][]{{87, 78, 81, 84, 49}, {88, 79, 82, 85, 51}, {89, 80, 83, 86, 52}};
        iconIds = new short[]{75, 76, 77};
        FLAG_TEXTS = new int[][]{{1, 217, 218}, {2, 207, 208}, {8, 205, 206}, {16, 219, 220}, {32, 221, 222},
                {64, 209, 210}, {128, 211, 212}, {256, 213, 214}, {4, 215, 216}};
        ARROW_LAYOUTS = new int[][]{{47, 240, 434, 412, 45, 250, 0, -20, 46, 225},
                {47, 275, 434, 412, 45, 265, 0, 20, 46, 290},
                {30, 257, 433, 411, 40, 255, -20, 0, 15, 257}, {65, 257, 433, 411, 55, 255, 20, 0, 80, 257}};
        SPEED_LIMITS = new int[]{16384, 196608, 131072, 7000};
        speedValues = new int[4];
        selectedTransform = -1;
        TRANSFORMS = new int[][]{{988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453},
                {950332, 443147, -443147, 950332, 3712, -1731, 1731, 3712},
                {950332, 443147, -443147, 950332, 3712, -1731, 1731, 3712}};
        // This aliases the first row, so writes through currentTransform change TRANSFORMS[0].
        currentTransform = TRANSFORMS[0];
    }

    public BattleScene(MIDlet imp) {
        super(imp);
        new Vector<>();
        chapterRef = new Stack<>();
        chapterSel = new Stack<>();
        pointer2 = -1;
        menuDepth = 0;
        menuVisible = true;
        menuFocus = -1;
        mapLayers = new byte[1][];
        eventBuffer = new DrawBuffer();
        eventArgs = new int[5];
        eventResults = new int[5];
        varValues = new int[16];
        varMins = new int[16];
        varMaxes = new int[16];
        saveSlots = new byte[1][];
        loadSlots = new byte[1][];
        slotIndex = 0;
        missionProgress = new int[0][2];
        missionNames = new String[0];
        menuStack = new Stack<>();
        menuHistory = new Stack<>();
        menuX = 0;
        menuY = 0;
        menuResult = -1;
        menuOptions = null;
        menuLabels = new Vector<>();
        menuItemIds = null;
        menuItemStates = null;
        targetX = 0;
        targetY = 0;
        lockedTargetId = -1;
        lockedTargetSlot = -1;
        radarBlips = new Vector<>();
        hitBuffer = new DrawBuffer();
        achievementQueue = new Vector<>();
        messageQueue = new Vector<>();
        messageUrgent = false;
        messageType = -1;
        bestTimes = null;
        bestScores = null;
        focusActor = null;
    }

    public final void initialize() throws IOException {
        super.initialize();
        instance = this;
        initFonts();
        showLoading((String) null, (String) null, 0);
        BaseScreen.beginProgress(true, 30, 240);
        BaseScreen.loadIndex(getClass().getResourceAsStream("/idx.all"));
        setProgress(250);
        // every data section is read in order from one stream
        DataInputStream binStream = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        readHeaderData(binStream);
        setProgress(300);
        BaseScreen.readGraphics(binStream);
        setProgress(320);
        readScriptData(binStream);
        setProgress(330);
        readEntries(binStream);
        setProgress(340);
        loadLevels(binStream);
        setProgress(400);
        readStageData(binStream);
        setProgress(450);
        readEffectData(binStream);
        setProgress(500);
        readTextData(binStream);
        binStream.close();
        setProgress(550);
        setProgress(600);
        resetChoiceIds();
        setProgress(615);
        resetScript();
        setProgress(630);
        // Saved settings and state are restored before initScene, so the scene is built from them.
        loadRecord();
        setProgress(650);
        initScene();
        // prefetch sounds
        BaseScreen.prefetchSound(7);
        BaseScreen.prefetchSound(9);
        BaseScreen.prefetchSound(6);
        BaseScreen.prefetchSound(14);
        BaseScreen.prefetchSound(18);
        BaseScreen.prefetchSound(3);
        BaseScreen.advanceProgress(true, 650, 1000);
        BaseScreen.readyTime = BaseScreen.currentTime();
        closeDialog(false);
        initStars();
    }

    public final void pauseGame() {
        // State is written before the scene is released, while the values it saves still exist.
        saveRecord();
        releaseScene();
        BaseScreen.pauseSound(true);
        super.pauseGame();
    }

    public final synchronized void resumeGame() {
        super.resumeGame();
        // instance is set only in initialize, so a resume arriving before loading has finished
        // does nothing.
        if (null != instance && !resumeBlocked) {
            onResume();
        }
    }

    public final void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("starwars", true);
            byte[] data = null;
            try {
                data = rs.getRecord(1);
            } catch (Exception e) {
            }
            rs.closeRecordStore();
            if (null != data) {
                DataInputStream di = new DataInputStream(new ByteArrayInputStream(data));
                // record format version
                if (0x1B == di.readByte()) {
                    BaseScreen.readSettings(di);
                    phase = di.readByte();
                    pendingKind = di.readByte();
                    readChoices(di);
                    readState(di);
                }
                di.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fields are written in exactly the order loadRecord reads them, after the same leading format
     * byte; a change to either side needs the same change to the other.
     */
    public final void saveRecord() {
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bao);
            dos.writeByte(0x1B);
            BaseScreen.writeSettings(dos);
            dos.writeByte(phase);
            dos.writeByte(pendingKind);
            writeChoices(dos);
            writeState(dos);
            byte[] data = bao.toByteArray();
            try {
                // The whole store is dropped and rebuilt, so the single record added below is the
                // store's first and gets id 1, which is the id loadRecord reads. Failure here is
                // expected when no store exists yet.
                RecordStore.deleteRecordStore("starwars");
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore("starwars", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void requestReload() {
        setRefreshFlag();
    }

    public final void loadLevels(DataInputStream di) throws IOException {
        // The table is indexed by type. Types -1 and 77 are dropped, and every other type must lie
        // in 0..76 to fit.
        itemDefs = new GameItem[77];
        short count = di.readShort();
        for (int i = 0; i < count; i++) {
            GameItem kk;
            (kk = new GameItem()).read(di);
            if (-1 != kk.type && 77 != kk.type) {
                itemDefs[kk.type] = kk;
            }
        }
        GameItem.readShared(di);
    }

    public final GameItem getLevelInfo(int type) {
        // type must lie in 0..76; an undefined type gives null.
        return itemDefs[type];
    }

    public final void resetActors() {
        actors.removeAllElements();
        // Generated ids start at 1000, above every record id, which readActorRecord limits to
        // 0..254.
        nextActorId = 1000;
        spawnedActors.removeAllElements();
        bulletActors.removeAllElements();
    }

    public final void clearActors() {
        actors.removeAllElements();
        spawnedActors.removeAllElements();
        bulletActors.removeAllElements();
        playerActor = null;
    }

    public final Actor findActorById(int en) {
        for (int i = 0; i < actors.size(); i++) {
            Actor ken;
            if ((ken = (Actor) actors.elementAt(i)).id == en) {
                return ken;
            }
        }
        return null;
    }

    public final Actor findActorByType(int enType) {
        for (int i = 0; i < actors.size(); i++) {
            Actor ken;
            if ((ken = (Actor) actors.elementAt(i)).item.type == enType) {
                return ken;
            }
        }
        return null;
    }

    /**
     * Returns null, using no id, when the type has no definition. Otherwise the actor goes into
     * actors and spawnedActors, a player type replaces playerActor, and type 3 is also listed in
     * bulletActors.
     */
    public final Actor spawnActor(int eType, boolean a_withId, int id) {
        GameItem kk;
        if (null == (kk = getLevelInfo(eType))) {
            return null;
        }
        if (!a_withId) {
            id = nextActorId++;
        }
        Actor ken = new Actor(kk, id);
        actors.addElement(ken);
        spawnedActors.addElement(ken);
        registerActor(ken);
        if (ken.item.isPlayer()) {
            playerActor = ken;
        }
        if (3 == ken.item.type) {
            bulletActors.addElement(ken);
        }
        return ken;
    }

    public final Actor spawnActorWithData(int eType, boolean a_withId, int en, int[] datas) {
        // A null position returns before spawnActor runs, so no id is used.
        if (null == datas) {
            return null;
        }
        Actor ken = spawnActor(eType, a_withId, en);
        if (null != ken) {
            ken.setPosition(datas);
        }
        return ken;
    }

    public final Actor spawnActorCopy(int eType, boolean a_withId, int en, Actor particle) {
        // scratchA is shared and overwritten on every call, so the position must be consumed
        // before another spawn helper runs.
        particle.getPosition(scratchA, 0);
        return spawnActorWithData(eType, a_withId, en, scratchA);
    }

    public final Actor spawnActorAt(int eType, boolean a_withId, int en,
        int x, int y, int z) {
        scratchA[0] = x;
        scratchA[1] = y;
        scratchA[2] = z;
        return spawnActorWithData(eType, a_withId, en, scratchA);
    }

    public final Actor spawnActorAndDrop(int eType, boolean a_withId, int en, int[] datas) {
        Actor ken = spawnActorWithData(eType, a_withId, en, datas);
        if (null != ken) {
            // The event for the actor's current state fires only after its position is set.
            fireEvent(ken.getEventId(ken.getState()), -1, 0, ken.id, 0);
        }
        return ken;
    }

    public final void removeActor(Actor ken) {
        if (null == ken) {
            return;
        }
        // The player is deactivated before the reference is cleared.
        if (ken == playerActor) {
            setPlayerActive(false);
            playerActor = null;
        }
        actors.removeElement(ken);
        spawnedActors.removeElement(ken);
        bulletActors.removeElement(ken);
        // Actors with flag 8 stay registered after they leave the lists.
        if (!ken.hasFlag(8)) {
            unregisterActor(ken);
        }
    }

    /**
     * Records are packed back to back, and each one's start is kept in recordOffsets. For sizes
     * 10, 20 and 5 the offsets are 0, 10 and 30, and the packed buffer holds 35 bytes. Both the
     * count and every size are single unsigned bytes, so there are at most 255 records of at most
     * 255 bytes each.
     */
    public final void loadTileData(DataInputStream di) throws IOException {
        int count = di.readUnsignedByte();
        recordOffsets = new short[count];
        byte[][] records = new byte[count][];
        short total = 0;
        for (int i = 0; i < count; i++) {
            int size = di.readUnsignedByte();
            recordOffsets[i] = total;
            records[i] = new byte[size];
            di.readFully(records[i]);
            total += size;
        }
        byte[] all = new byte[total];
        for (int i = 0; i < count; i++) {
            System.arraycopy(records[i], 0, all, recordOffsets[i], records[i].length);
        }
        // This trailing short is consumed only to leave the stream at the next section.
        di.readShort();
        recordStream = new DataInputStream(new ByteArrayInputStream(all));
    }

    public final void unloadTileData() {
        recordOffsets = null;
        try {
            recordStream.close();
        } catch (Exception e) {
        }
    }

    public final Actor readActor(int en) {
        return readActorRecord(en, en);
    }

    /**
     * The record index is the actor id, so record ids run from 0 to 254, below the 1000 that
     * generated ids start from. Returns null when the record's type has no definition. If reading
     * fails part way, the actor already spawned is still returned, with only the fields read so
     * far applied.
     */
    private Actor readActorRecord(int en, int id1) {
        int recordIndex = id1;
        Actor ken = null;
        try {
            DataInputStream di = recordStream;
            // The stream wraps a byte array, so reset returns it to the start and the skip then
            // lands on this record.
            di.reset();
            di.skip(recordOffsets[recordIndex]);
            int type = di.readUnsignedByte();
            GameItem kk = getLevelInfo(type);
            if (null != kk) {
                short first = di.readShort();
                short second = di.readShort();
                int x = toWorldX(first, second);
                int y = toWorldY(first, second);
                int rotZ = 0;
                int angle = di.readUnsignedByte() * 51472;
                byte script = di.readByte();
                int flags = di.readInt();
                if ((ken = spawnActorAt(type, true, id1, x, y, 0)) != null) {
                    ken.setAngle(angle);
                    ken.scriptId = script;
                    // Flags from the record are added to those the actor already has, not put in
                    // their place.
                    ken.flags |= flags;
                    // Definition flag bit 1 means a presence byte follows; when it is non-zero, an
                    // int is read and discarded before the trigger byte.
                    if ((kk.flags & 1) != 0 && di.readByte() != 0) {
                        di.readInt();
                        ken.triggerValue = di.readByte();
                    }
                    if ((kk.flags & 2) != 0) {
                        byte entryCount = di.readByte();
                        for (int i = 0; i < entryCount; i++) {
                            switch (di.readByte()) {
                                case 0:
                                    ken.readCondition(di);
                                    break;
                                case 1:
                                    ken.readAction(di);
                                    break;
                                case 2:
                                    ken.readTarget(di);
                                    break;
                                // An unknown entry tag reads no payload, so any data it carries
                                // would be taken as the next tag.
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return ken;
    }

    public final void removeActorsOfType(int eType) {
        int count = actors.size();
        // Walking backwards keeps the indices of elements not yet visited valid while elements are
        // removed.
        for (int i = count - 1; i >= 0; i--) {
            Actor ken;
            if ((ken = (Actor) actors.elementAt(i)).id == eType) {
                removeActor(ken);
            }
        }
    }

    public final void setRefreshFlag() {
        refreshRequested = true;
    }

    public final void loadLevel(int stageNum) {
        try {
            DataInputStream dis = BaseScreen.openResource("/Levels.bin", stageNum);
            bgTileId = dis.readShort();
            layerStarts = new int[4];
            layerFlags = new byte[3];
            for (int p = 0; p < 3; p++) {
                // Layer starts are running totals. Counts 5, 3 and 4 give starts 0, 5, 8 and 12
                // and a tileCount of 12, so layer p spans [layerStarts[p], layerStarts[p + 1]).
                layerStarts[p + 1] = tileCount = layerStarts[p] + dis.readShort();
                layerFlags[p * 1 + 0] = 0;
            }
            tileData = new short[tileCount * 3];
            // One bit per tile, rounded up; 12 tiles take (12 + 7) >> 3 = 2 bytes.
            tileBits = new byte[tileCount + 7 >> 3];
            for (int t = 0; t < tileData.length; t++) {
                tileData[t] = dis.readShort();
            }
            regionGridWidth = dis.readShort();
            regionGridHeight = dis.readShort();
            levelStartX = dis.readInt();
            levelStartY = dis.readInt();
            byte regionCount;
            // A count of zero or less, or an empty grid, reads no region block, and the region
            // arrays keep whatever they held before.
            if ((regionCount = dis.readByte()) > 0 && regionGridWidth > 0 && regionGridHeight > 0) {
                // Two bytes per region: its kind, then a byte set to zero.
                regionTypes = new byte[2 * regionCount];
                regionData = new Vector<>(regionCount);
                for (int r = 0; r < regionCount; r++) {
                    int slot = r * 2;
                    byte kind;
                    regionTypes[slot + 0] = kind = dis.readByte();
                    regionTypes[slot + 1] = 0;
                    // kind 1: cell mask, kind 2: rectangle
                    if (kind == 1 && regionGridWidth > 0 && regionGridHeight > 0) {
                        // A quarter byte per cell, so a 10 by 8 grid takes 20 bytes.
                        byte[] layer = new byte[regionGridWidth * regionGridHeight >> 2];
                        dis.readFully(layer);
                        // Only kinds 1 and 2 add an entry, so regionData lines up with regionTypes
                        // only when every region has one of those kinds.
                        regionData.addElement(layer);
                    }
                    if (kind == 2) {
                        short[] rect = new short[4];
                        rect[0] = dis.readShort();
                        rect[1] = dis.readShort();
                        // Width and height are turned into the far corner, so the rect holds two
                        // corners, x0, y0, x1, y1.
                        rect[2] = (short) (dis.readShort() + rect[0]);
                        rect[3] = (short) (dis.readShort() + rect[1]);
                        regionData.addElement(rect);
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
        }
        // This runs even when reading failed, so the view is set up from whatever was loaded.
        configureView(3, 80, 80);
        // Sized after loading because drawLayer clears and fills it per tile.
        tileVisible = new boolean[tileCount];
        if (bgTileId != -1) {
            bgTileWidth = BaseScreen.imageWidth(bgTileId);
            bgTileHeight = BaseScreen.imageHeight(bgTileId);
        }
        viewX = levelStartX;
        viewY = levelStartY;
        onLevelLoaded();
    }

    public final void unloadLevel2() {
        tileData = null;
        tileBits = null;
        layerFlags = null;
        layerStarts = null;
        tileVisible = null;
        regionData = null;
        regionTypes = null;
        regionBuffer = null;
        refreshRequested = false;
    }

    public final void fillTileRow(int tid, int[] bounds) {
        // Three shorts per tile; the image at +2 is passed first, then x and y.
        int number = tid * 3;
        BaseScreen.tileBounds(tileData[number + 2], tileData[number + 0], tileData[number + 1], bounds, 0);
    }

    /**
     * Draws the tile layer that belongs to the given draw pass; layer 0 also
     * repeats the background tile over the clip area.
     */
    public final void drawLayer(RenderContext g, byte nSW) {
        // Draw passes 0, 3 and 4 map to tile layers 0, 1 and 2; any other pass keeps 3 and draws
        // nothing.
        int id = 3;
        if (nSW == 0) {
            id = 0;
        } else if (nSW == 3) {
            id = 1;
        } else if (nSW == 4) {
            id = 2;
        }
        if (id != 3 && layerFlag(id) == 0) {
            int x0 = g.getClipX();
            int y0 = g.getClipY();
            int x1 = x0 + g.getClipWidth();
            int y1 = y0 + g.getClipHeight();
            if (id == 0 && bgTileId != -1) {
                // floorDiv aligns the first background tile to the tile grid even for a negative
                // clip. With x0 = -5 and a width of 16 this starts at -16, not 0.
                int startX = BaseScreen.floorDiv(x0, bgTileWidth) * bgTileWidth;
                int limitX = x1;
                int startY = BaseScreen.floorDiv(y0, bgTileHeight) * bgTileHeight;
                int limitY = y1;
                for (int hx = startX; hx < limitX; hx += bgTileWidth) {
                    for (int hy = startY; hy < limitY; hy += bgTileHeight) {
                        drawTile(g, bgTileId, hx, hy);
                    }
                }
            }
            int startLayer = layerStarts[id];
            int end = layerStarts[id + 1];
            int countCs = 0;
            // cleared eight at a time, the rest one by one
            while (countCs < tileCount - 8) {
                tileVisible[countCs++] = false;
                tileVisible[countCs++] = false;
                tileVisible[countCs++] = false;
                tileVisible[countCs++] = false;
                tileVisible[countCs++] = false;
                tileVisible[countCs++] = false;
                tileVisible[countCs++] = false;
                tileVisible[countCs++] = false;
            }
            for (; countCs < tileCount; countCs++) {
                tileVisible[countCs] = false;
            }
            collectVisibleTiles(id, x0, y0, x1, y1, tileVisible);
            for (int jl = startLayer; jl < end; jl++) {
                // Only tiles in this layer's range, marked visible and with a clear tile flag are
                // drawn.
                if (tileVisible[jl] && tileFlag(jl) == 0) {
                    int index = jl * 3;
                    drawTile(g, tileData[index + 2], tileData[index + 0], tileData[index + 1]);
                }
            }
        }
    }

    public static final void setAlpha(int AL) {
        alphaLevel = AL;
    }

    public final boolean isBlocked(int nDir0, int nDir1) {
        // Every mode other than 3 counts as blocked.
        if (collisionMode != 3) {
            return true;
        }
        // Only the first matching pair of solid neighbours is tested. curBounds and refBounds must
        // be filled before the call. This first test is curBounds[0] + curBounds[1] < refBounds[0]
        // + refBounds[3], a comparison against a 45-degree line; the other three are its mirror
        // images.
        if (isSolid(nDir0 - 1, nDir1) && isSolid(nDir0, nDir1 - 1)) {
            if (curBounds[1] < refBounds[3] - curBounds[0] + refBounds[0]) {
                return true;
            }
        } else if (isSolid(nDir0 + 1, nDir1) && isSolid(nDir0, nDir1 - 1)) {
            if (curBounds[1] - refBounds[1] < curBounds[2] - refBounds[0]) {
                return true;
            }
        } else if (isSolid(nDir0 + 1, nDir1) && isSolid(nDir0, nDir1 + 1)) {
            if (curBounds[3] > refBounds[3] - curBounds[2] + refBounds[0]) {
                return true;
            }
        } else if (isSolid(nDir0 - 1, nDir1) && isSolid(nDir0, nDir1 + 1)
                && curBounds[3] - refBounds[1] > curBounds[0] - refBounds[0]) {
            return true;
        }
        return false;
    }
}
