import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Graphics;

/**
 * The game's main screen: owns the actors, the level's tile layers and
 * regions, and saves/restores its state through the record store.
 */

public final class BattleScene extends BaseScreen {
    public static BattleScene instance;
    // shared scratch buffers for positions and bounds
    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] nextEffectPos = new int[3];
    public static int[] viewRect = new int[4];
    public static int[] objectRect = new int[4];
    public int flags;
    public int backgroundColor;
    public int focusX;
    public int focusY;
    public int lastCullX;
    public int lastCullY;
    public int shakeOffsetX;
    public int shakeOffsetY;
    public int shakeTime;
    public int shakeStrength;
    public int cameraLeft;
    public int cameraTop;
  public int viewWidth;
  public int viewHeight;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public static boolean immediateDraw;
    public static boolean depthSort;
    public static DrawBuffer drawQueue = new DrawBuffer();
    public int viewX;
    public int viewY;
    /**
     * 16 is the in-between mode, and neither update nor render runs a handler for it.
     */
    public static int mode = 16;
    /**
     * update runs only while this equals mode.
     */
    public int pendingMode = 16;
    public int[] modeArgs = null;
    public int[] pendingModeArgs = null;
    public boolean memoryFreed = false;
    public GameItem[] itemDefs;
    public int nextActorId;
    public Vector actors = new Vector();
    public Actor player;
    public Vector activeSprites = new Vector();
    public Vector bulletActors = new Vector();
    // start offset of each actor record inside recordStream
    public int[] recordOffsets;
    public DataInputStream recordStream;
    public static int[] queryBox = new int[5];
    public static int[] cellBox = new int[5];
    public static int[] overlapBox = new int[5];
    public short bgTileId;
    public short bgTileWidth;
    public short bgTileHeight;
    // three shorts per tile: x, y, image
    public short[] tileData;
    public int[] layerStarts;
    public byte[] layerFlags;
    public byte[] tileFlags;
    public int tileCount;
    public boolean[] tileVisible;
    public short regionGridWidth;
    public short regionGridHeight;
    public int tileWidth;
    public int tileHeight;
    public byte[] regionTypes;
    public Vector layers;
    // two bits per cell
    public byte[] collisionMap;
    /**
     * Set by isSolid to the type of the last cell it looked up.
     */
    public static byte cellType;
    public boolean hasTileMap;
    public static int collisionMode;
    public int bucketWidth;
    public int bucketHeight;
    public int[] groupBounds;
    public int[] groupGridSize;
    public short[][][] groupBuckets;
    public static int[] rectScratch = new int[5];
    public static int[] boundsScratch = new int[4];
    public static String[] strings;
    public String[][] stringTable;
    public static int selectedLang;
    public boolean languageChosen;
    // each frame: duration, background colour, image, text id, text colour
    public static final int[][] splashFrames = {{2000, 0, 1020, 194, 16777215}, {2000, 0, 1016, 194, 16777215},
            {2000, 16777215, 1019, 194, 16777215}};
    public static final int[][] outroFrames = {{2000, 0, 1020, 223, 16777215}};
    public int splashType;
    public int splashFrame;
    public int splashTimer;
    public static long frameTimeA = 0L;
  public static long frameTimeB = 0L;
    public static boolean timerActive;
    public int[][] splashData;
   private static final int[][] actionTable =
   {
         {
            4, 0, 0
         },
         {
            1, 0, 0
         }};
   private Stack actionStack;
    private Stack queuedActions;
   private byte[] entryIds;
   private byte[] entryStarts;
   private int[] entryIcons;
   private String[] entryTitles;
   private Vector choiceKinds;
   private Vector choiceTexts;
   private byte currentEntry;
   private byte currentChoice;
   private int entryFlagMask;
   private Vector pageLines;
   private byte pageStart;
   private byte pageEnd;
    public int letterboxHeight;
   public boolean scrollerActive;
    public int scrollerId;
   public boolean triggersLoaded;
   private DrawBuffer triggerOffsets;
   private DrawBuffer triggerData;
   private DrawBuffer opcodeOffsets;
   private DrawBuffer opcodeData;
   public DrawBuffer trackedActorIds;
   public boolean trackedIdsChanged;
   public byte[][] activeFlags;
    public int[] focusPoint;
    public int switchBits;
    public Vector messages;
    public int messageTimer;
    public int messageFlags;
    public DrawBuffer scheduledCommands;
   public int[] unhandledCommand;
    public int[] timers;
    public int[] activeStats;
    public int[] levelStats;
    public int[] secondaryStats;
    public int[] primaryStats;
    public byte[][] secondaryFlags;
    public byte[][] primaryFlags;
    public byte levelsWon;
    public int[] lastResult;
    public int[][] levelResults;
    public int[][] highScores;
    public String[] highScoreNames;
    public int[][] levels;
    public int[][] stageResources;
    public String[] levelNames;
    public String[] levelDescriptions;
    public int[][] difficultyTable;
    public byte continueLevel;
    public byte savedDifficulty;
    public byte currentLevel;
    public byte chosenDifficulty;
  public static int[] mainMenuIds = {99998, 99995, 34, 20, 27, 28, 18};
    public static int[] inGameMenuIds = {19, 20, 32, 27, 21};
    public static int[] levelLostMenuIds = {33, 21};
    public static int[] playMenuIds = {30, 31, 35};
    public static int[] difficultyMenuIds;
    public static int[] quitMenuIds;
    public static int[] restartMenuIds;
    public static int[] settingsMenuIds;
    public static final int[][] laidOutMenus;
    public static final int[][] menuLayouts;
    public Stack menuItemStack;
    public Stack menuStack;
    public int menuSelection;
    public int scrollTop;
    public int pendingCommand;
    public Vector menuTextLines;
    public Vector savedSelections;
    public long starStartTime;
    public int[] starX;
    public int[] starY;
    public int menuItemCount;
    public int menuFirstVisible;
    public static int pickupTimer;
    public int menuWidth;
    public int levelPhase;
    public Actor leader;
    public boolean hasTarget;
    public int unitsToFill;
    public int levelProgress;
    public Object[] actionArgs;
    public int[] actionTypes;
    public int actionIndex;
    public boolean actionPending;
    public int stageIndex;
    public int cameraY3;
    public int cameraTargetX2;
    public int cameraTargetY2;
	public int sceneOriginX;
    public int sceneOriginY;
	// called by actions to establish positions

	public int anchorX;
	public int anchorY;
	public int fieldWidth;
    public short[] sceneStarX;
    public short[] sceneStarY;
	public int backdropY;
	public int[][] floaters;
	public int scrollSpeed;
	// wave data

	public int[] waveX;
	public int[] waveSpeed;
	public short[] waveDelay;
	public int[] waveScrollSpeed;
	public boolean[] waveMarked;
    public Vector waveActors;
    public int waveIndex;
    public int scrollBoundX1;
    public int scrollBoundY1;
    public int scrollBoundX2;
    public int scrollBoundY2;
    public int deltaX;
    public int deltaY;
    public int[] bossParts;
    public Actor anchor;
    public int bossHealth;
    public int bossMaxHealth;
    public int bossPhase2;
    public int bossTimer;
    public boolean bossActive;
    public int charge;
    public int[][] towerData;
    public int cursorColumn;
    public int cursorRow;
    public Actor[] towers;
    public Actor[][] towerGrid;
    public int shotCooldown;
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
	public int waveTimer;
    public int bonusFireTimer;
    public Actor bonusDrop;
    public int[] bossData;
    public DrawBuffer chainSegments;
    public int[] bossChallenge;
    public Actor boss;
	public int hunterSpeed;
	public int hunterVelocity;
	public int hunterAccel;
	public int hunterShield;
	public boolean hunterDefeated;
    public int aimX;
    public int fixedSegments;
    public int chainStartX;
    public int chainStartY;
    public int chainPivotX;
    public int chainPivotY;
    public int chainEndX;
    public int chainEndY;
    public static int[] buttonGameActions;
    public static short[][] glyphs;
    public static short[] iconIds;
    public static short[][][] keySequences;
    public int dialogDepth;
    public int loadProgress;
    private int dialogMode;
    public boolean campaignMode;
    public int[] overlayMenuIds;
    public boolean menuPopupOpen;
    public static int[][] resultRows;
    public boolean resultsShown;
    public int confirmState;
    public Vector resultLabels;
    public Vector resultValues;
  public int popupBodyId;
    public Vector textLines;
  public int firstVisibleLine;
  public int linesPerPage;
  public int popupCommand;
  public int popupReturnMode;
  public int popupTitleId;
  public boolean popupUsesBodyId;
  public boolean allLevelsDone;
    public byte chosenLevel;
  public int[][] attackConditions;
  public int[][] attackResults;
  public Vector targetsInRange;
  public Vector previousTargets;
  public Actor alignedTarget;
  public Actor priorityTarget;
  public Actor firstNearTarget;
  public Actor lastNearTarget;
  public int effectCount;
  public long lastHitTime;
  public static int targetRange;
  public int[][] effectDefs;
  public int[][] effectSlots;
  public Actor redirectTarget;
    public static Frame[] descriptors;
    public static Palette[] jobs;
    public static final int[][] ARROW_LAYOUTS;
    public static final int[] LIFT_SETTINGS;
    public static int[] liftScales;
    public Actor[] liftedActors;
    public int bossPhase;
    public int jobTotal;
    public boolean liftSucceeded;
    public boolean liftFalling;
    public static int drawDepth;
    public static final int[][] TRANSFORMS;
    public static int[] currentTransform;


    static {
        int[] spareMenuIds = {29, 34, 20, 99999, 27, 28, 18};
        difficultyMenuIds = new int[]{76, 77, 78};
        quitMenuIds = new int[]{36, 22};
        restartMenuIds = new int[]{38, 22};
        settingsMenuIds = new int[]{40, 23, 25};
        // Each group's layout is the menuLayouts row with the same index, so both tables keep six
        // rows in the same order.
        laidOutMenus = new int[][]{playMenuIds, settingsMenuIds, quitMenuIds, restartMenuIds, difficultyMenuIds, levelLostMenuIds};
        menuLayouts = new int[][]{{0, 3, 10, 29}, {0, 16, 10, 20}, {1, -1, -1, 45}, {1, -1, -1, 45}, {0, 3, 10, 39},
                {0, -1, -1, 86}};
        pickupTimer = 0;
        // Five entries, in the same order as each row of glyphs.
        buttonGameActions = new int[]{1, 6, 2, 5, 8};
        String[] directionKeyLabels = {"2", "8", "4", "6", "5"};
        glyphs = new short[][]{{87, 78, 81, 84, 49}, {88, 79, 82, 85, 51}, {89, 80, 83, 86, 52}};
        iconIds = new short[]{75, 76, 77};
        resultRows = new int[][]{{1, 217, 218}, {2, 207, 208}, {8, 205, 206}, {16, 219, 220}, {32, 221, 222},
                {64, 209, 210}, {128, 211, 212}, {256, 213, 214}, {4, 215, 216}};
        ARROW_LAYOUTS = new int[][]{{47, 240, 434, 412, 45, 250, 0, -20, 46, 225},
                {47, 275, 434, 412, 45, 265, 0, 20, 46, 290},
                {30, 257, 433, 411, 40, 255, -20, 0, 15, 257}, {65, 257, 433, 411, 55, 255, 20, 0, 80, 257}};
        LIFT_SETTINGS = new int[]{16384, 196608, 131072, 7000};
        liftScales = new int[4];
        drawDepth = -1;
        TRANSFORMS = new int[][]{{988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453},
                {950332, 443147, -443147, 950332, 3712, -1731, 1731, 3712},
                {950332, 443147, -443147, 950332, 3712, -1731, 1731, 3712}};
        // This aliases the first row, so writes through currentTransform change TRANSFORMS[0].
        currentTransform = TRANSFORMS[0];
    }


    public BattleScene(MIDlet hostMidlet) {
        super(hostMidlet);
        actionStack = new Stack<>();
        queuedActions = new Stack<>();
        currentEntry = -1;
        letterboxHeight = 0;
        scrollerActive = true;
        scrollerId = -1;
        activeFlags = new byte[1][];
        scheduledCommands = new DrawBuffer();
        unhandledCommand = new int[5];
        timers = new int[5];
        levelStats = new int[16];
        secondaryStats = new int[16];
        primaryStats = new int[16];
        secondaryFlags = new byte[1][];
        primaryFlags = new byte[1][];
        levelsWon = 0;
        highScores = new int[0][2];
        highScoreNames = new String[0];
        menuItemStack = new Stack<>();
        menuStack = new Stack<>();
        menuSelection = 0;
        scrollTop = 0;
        pendingCommand = -1;
        menuTextLines = null;
        savedSelections = new Vector();
        starX = null;
        starY = null;
        unitsToFill = 0;
        levelProgress = 0;
        cursorColumn = -1;
        cursorRow = -1;
        particles = new Vector();
        chainSegments = new DrawBuffer();
        resultLabels = new Vector();
        resultValues = new Vector();
        allLevelsDone = false;
        chosenLevel = -1;
        effectDefs = null;
        effectSlots = null;
        redirectTarget = null;
    }


    public final void initialize() throws IOException {
        super.initialize();
        instance = this;
        initFonts();
        openDialogMode(null, null, 0);
        BaseScreen.beginProgress(true, 30, 240);
        BaseScreen.loadIndex(getClass().getResourceAsStream("/idx.all"));
        advanceLoadProgress(250);
        // every data section is read in order from one stream
        DataInputStream binStream = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        readAttackTables(binStream);
        advanceLoadProgress(300);
        BaseScreen.readGraphics(binStream);
        advanceLoadProgress(320);
        loadJobs(binStream);
        advanceLoadProgress(330);
        readEntries(binStream);
        advanceLoadProgress(340);
        loadItemDefs(binStream);
        advanceLoadProgress(400);
        readLevels(binStream);
        advanceLoadProgress(450);
        readEffectTables(binStream);
        advanceLoadProgress(500);
        readKeySequences(binStream);
        binStream.close();
        advanceLoadProgress(550);
        advanceLoadProgress(600);
        resetLevelResults();
        advanceLoadProgress(615);
        resetProgress();
        advanceLoadProgress(630);
        // Saved settings and state are restored before openSplash, so the scene is built from them.
        loadRecord();
        advanceLoadProgress(650);
        openSplash();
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
        // State is written first; then the keys and the sound are let go.
        saveRecord();
        releaseHeldKeys();
        BaseScreen.pauseSound(true);
        super.pauseGame();
    }


    public final synchronized void resumeGame() {
        super.resumeGame();
        // instance is set only in initialize, so a resume arriving before loading has finished
        // does nothing.
        if (null != instance && !campaignMode) {
            openMenu();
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
                    continueLevel = di.readByte();
                    savedDifficulty = di.readByte();
                    readScores(di);
                    readSaveSlot(di);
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
            dos.writeByte(continueLevel);
            dos.writeByte(savedDifficulty);
            writeScores(dos);
            writeSaveSlot(dos);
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
        enableTileMap();
    }


    public final void loadItemDefs(DataInputStream di) throws IOException {
        // The table is indexed by type. Types -1 and 77 are dropped, and every other type must lie
        // in 0..76 to fit.
        itemDefs = new GameItem[77];
        short count = di.readShort();
        for (int i = 0; i < count; i++) {
            GameItem itemDef;
            (itemDef = new GameItem()).read(di);
            if (-1 != itemDef.type && 77 != itemDef.type) {
                itemDefs[itemDef.type] = itemDef;
            }
        }
        GameItem.readShared(di);
    }


    public final GameItem getItemDef(int type) {
        // type must lie in 0..76; an undefined type gives null.
        return itemDefs[type];
    }


    public final void resetActors() {
        actors.removeAllElements();
        // Generated ids start at 1000, above every record id, which readActorRecord limits to
        // 0..254.
        nextActorId = 1000;
        activeSprites.removeAllElements();
        bulletActors.removeAllElements();
    }


    public final void clearActors() {
        actors.removeAllElements();
        activeSprites.removeAllElements();
        bulletActors.removeAllElements();
        player = null;
    }


    public final Actor findActorById(int actorId) {
        for (int i = 0; i < actors.size(); i++) {
            Actor candidate;
            if ((candidate = (Actor) actors.elementAt(i)).id == actorId) {
                return candidate;
            }
        }
        return null;
    }


    public final Actor findActorByType(int enType) {
        for (int i = 0; i < actors.size(); i++) {
            Actor candidate;
            if ((candidate = (Actor) actors.elementAt(i)).type.type == enType) {
                return candidate;
            }
        }
        return null;
    }


    /**
     * Returns null, using no id, when the type has no definition. Otherwise the actor goes into
     * actors and activeSprites, a player type replaces player, and type 3 is also listed in
     * bulletActors.
     */
    public final Actor spawnActor(int eType, boolean useGivenId, int id) {
        GameItem itemDef;
        if (null == (itemDef = getItemDef(eType))) {
            return null;
        }
        if (!useGivenId) {
            id = nextActorId++;
        }
        Actor newActor = new Actor(itemDef, id);
        actors.addElement(newActor);
        activeSprites.addElement(newActor);
        trackActor(newActor);
        if (newActor.type.isPlayer()) {
            player = newActor;
        }
        if (3 == newActor.type.type) {
            bulletActors.addElement(newActor);
        }
        return newActor;
    }


    public final Actor spawnActorWithData(int eType, boolean useGivenId, int givenId, int[] startPosition) {
        // A null position returns before spawnActor runs, so no id is used.
        if (null == startPosition) {
            return null;
        }
        Actor newActor = spawnActor(eType, useGivenId, givenId);
        if (null != newActor) {
            newActor.setPosition(startPosition);
        }
        return newActor;
    }


    public final Actor spawnActorAtActor(int eType, boolean useGivenId, int givenId, Actor positionSource) {
        // scratchA is shared and overwritten on every call, so the position must be consumed
        // before another spawn helper runs.
        positionSource.getPosition(scratchA, 0);
        return spawnActorWithData(eType, useGivenId, givenId, scratchA);
    }


    public final Actor spawnActorAt(int eType, boolean useGivenId, int givenId,
        int x, int y, int z) {
        scratchA[0] = x;
        scratchA[1] = y;
        scratchA[2] = z;
        return spawnActorWithData(eType, useGivenId, givenId, scratchA);
    }


    public final Actor spawnActorAndDrop(int eType, boolean useGivenId, int givenId, int[] startPosition) {
        Actor newActor = spawnActorWithData(eType, useGivenId, givenId, startPosition);
        if (null != newActor) {
            // The event for the actor's current state fires only after its position is set.
            scheduleCommand(newActor.getEventId(newActor.getState()), -1, 0, newActor.id, 0);
        }
        return newActor;
    }


    public final void removeActor(Actor actorToRemove) {
        if (null == actorToRemove) {
            return;
        }
        // The player is deactivated before the reference is cleared.
        if (actorToRemove == player) {
            BaseScreen.setGameplayActive(false);
            player = null;
        }
        actors.removeElement(actorToRemove);
        activeSprites.removeElement(actorToRemove);
        bulletActors.removeElement(actorToRemove);
        // Actors with flag 8 stay registered after they leave the lists.
        if (!actorToRemove.hasFlag(8)) {
            untrackActor(actorToRemove);
        }
    }


    /**
     * Records are packed back to back, and each one's start is kept in recordOffsets. For sizes
     * 10, 20 and 5 the offsets are 0, 10 and 30, and the packed buffer holds 35 bytes. Both the
     * count and every size are single unsigned bytes, so there are at most 255 records of at most
     * 255 bytes each.
     */
    public final void loadActorRecords(DataInputStream di) throws IOException {
        int count = di.readUnsignedByte();
        recordOffsets = new int[count];
        byte[][] records = new byte[count][];
        int total = 0;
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


    public final void unloadActorRecords() {
        recordOffsets = null;
        try {
            recordStream.close();
        } catch (Exception e) {
        }
    }


    public final Actor readActor(int recordId) {
        return readActorRecord(recordId, recordId);
    }


    /**
     * The record index is the actor id, so record ids run from 0 to 254, below the 1000 that
     * generated ids start from. Returns null when the record's type has no definition. If reading
     * fails part way, the actor already spawned is still returned, with only the fields read so
     * far applied.
     */
    private Actor readActorRecord(int unusedId, int recordId) {
        Actor newActor = null;
        try {
            DataInputStream di = recordStream;
            // The stream wraps a byte array, so reset returns it to the start and the skip then
            // lands on this record.
            di.reset();
            di.skip(recordOffsets[recordId]);
            int type = di.readUnsignedByte();
            GameItem itemDef = getItemDef(type);
            if (null != itemDef) {
                short first = di.readShort();
                short second = di.readShort();
                int x = offsetXFor(first, second);
                int y = offsetYFor(first, second);
                int angle = di.readUnsignedByte() * 51472;
                byte script = di.readByte();
                int flags = di.readInt();
                if ((newActor = spawnActorAt(type, true, recordId, x, y, 0)) != null) {
                    newActor.setHeading(angle);
                    newActor.scriptId = script;
                    // Flags from the record are added to those the actor already has, not put in
                    // their place.
                    newActor.flags |= flags;
                    // Definition flag bit 1 means a presence byte follows; when it is non-zero, an
                    // int is read and discarded before the trigger byte.
                    if ((itemDef.flags & 1) != 0 && di.readByte() != 0) {
                        di.readInt();
                        newActor.triggerValue = di.readByte();
                    }
                    if ((itemDef.flags & 2) != 0) {
                        byte entryCount = di.readByte();
                        for (int i = 0; i < entryCount; i++) {
                            switch (di.readByte()) {
                                case 0:
                                    newActor.readCondition(di);
                                    break;
                                case 1:
                                    newActor.readAction(di);
                                    break;
                                case 2:
                                    newActor.readArea(di);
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
        return newActor;
    }


    public final void removeActorsOfType(int eType) {
        int count = actors.size();
        // Walking backwards keeps the indices of elements not yet visited valid while elements are
        // removed.
        for (int i = count - 1; i >= 0; i--) {
            Actor candidate;
            if ((candidate = (Actor) actors.elementAt(i)).type.type == eType) {
                removeActor(candidate);
            }
        }
    }


    public final void enableTileMap() {
        hasTileMap = true;
    }


    public final void loadTileMap(int stageNum) {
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
            tileFlags = new byte[tileCount + 7 >> 3];
            for (int t = 0; t < tileData.length; t++) {
                tileData[t] = dis.readShort();
            }
            regionGridWidth = dis.readShort();
            regionGridHeight = dis.readShort();
            tileWidth = dis.readInt();
            tileHeight = dis.readInt();
            byte regionCount;
            // A count of zero or less, or an empty grid, reads no region block, and the region
            // arrays keep whatever they held before.
            if ((regionCount = dis.readByte()) > 0 && regionGridWidth > 0 && regionGridHeight > 0) {
                // Two bytes per region: its kind, then a byte set to zero.
                regionTypes = new byte[2 * regionCount];
                layers = new Vector(regionCount);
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
                        // Only kinds 1 and 2 add an entry, so layers lines up with regionTypes
                        // only when every region has one of those kinds.
                        layers.addElement(layer);
                    }
                    if (kind == 2) {
                        short[] rect = new short[4];
                        rect[0] = dis.readShort();
                        rect[1] = dis.readShort();
                        // Width and height are turned into the far corner, so the rect holds two
                        // corners, x0, y0, x1, y1.
                        rect[2] = (short) (dis.readShort() + rect[0]);
                        rect[3] = (short) (dis.readShort() + rect[1]);
                        layers.addElement(rect);
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
        }
        // This runs even when reading failed, so the view is set up from whatever was loaded.
        initBuckets(3, 80, 80);
        // Sized after loading because drawLayer clears and fills it per tile.
        tileVisible = new boolean[tileCount];
        if (bgTileId != -1) {
            bgTileWidth = BaseScreen.imageWidth(bgTileId);
            bgTileHeight = BaseScreen.imageHeight(bgTileId);
        }
        viewX = tileWidth;
        viewY = tileHeight;
        invalidateCollisionMap();
    }


    public final void unloadTileMap() {
        tileData = null;
        tileFlags = null;
        layerFlags = null;
        layerStarts = null;
        tileVisible = null;
        layers = null;
        regionTypes = null;
        collisionMap = null;
        hasTileMap = false;
    }


    public final void fillTileBounds(int tileIndex, int[] bounds) {
        // Three shorts per tile; the image at +2 is passed first, then x and y.
        int dataOffset = tileIndex * 3;
        BaseScreen.tileBounds(tileData[dataOffset + 2], tileData[dataOffset + 0], tileData[dataOffset + 1], bounds, 0);
    }


    /**
     * Draws the tile layer that belongs to the given draw pass; layer 0 also
     * repeats the background tile over the clip area.
     */
    public final void drawLayer(Graphics g, byte drawPass) {
        // Draw passes 0, 3 and 4 map to tile layers 0, 1 and 2; any other pass keeps 3 and draws
        // nothing.
        int tileLayer = 3;
        if (drawPass == 0) {
            tileLayer = 0;
        } else if (drawPass == 3) {
            tileLayer = 1;
        } else if (drawPass == 4) {
            tileLayer = 2;
        }
        if (tileLayer != 3 && getTileLayerState(tileLayer) == 0) {
            int x0 = g.getClipX();
            int y0 = g.getClipY();
            int x1 = x0 + g.getClipWidth();
            int y1 = y0 + g.getClipHeight();
            if (tileLayer == 0 && bgTileId != -1) {
                // floorDiv aligns the first background tile to the tile grid even for a negative
                // clip. With x0 = -5 and a width of 16 this starts at -16, not 0.
                int startX = BaseScreen.floorDiv(x0, bgTileWidth) * bgTileWidth;
                int startY = BaseScreen.floorDiv(y0, bgTileHeight) * bgTileHeight;
                for (int hx = startX; hx < x1; hx += bgTileWidth) {
                    for (int hy = startY; hy < y1; hy += bgTileHeight) {
                        queueDraw(g, bgTileId, hx, hy);
                    }
                }
            }
            int firstTile = layerStarts[tileLayer];
            int end = layerStarts[tileLayer + 1];
            int clearedCount = 0;
            // cleared eight at a time, the rest one by one
            while (clearedCount < tileCount - 8) {
                tileVisible[clearedCount++] = false;
                tileVisible[clearedCount++] = false;
                tileVisible[clearedCount++] = false;
                tileVisible[clearedCount++] = false;
                tileVisible[clearedCount++] = false;
                tileVisible[clearedCount++] = false;
                tileVisible[clearedCount++] = false;
                tileVisible[clearedCount++] = false;
            }
            for (; clearedCount < tileCount; clearedCount++) {
                tileVisible[clearedCount] = false;
            }
            markVisible(tileLayer, x0, y0, x1, y1, tileVisible);
            for (int tileIndex = firstTile; tileIndex < end; tileIndex++) {
                // Only tiles in this layer's range, marked visible and with a clear tile flag are
                // drawn.
                if (tileVisible[tileIndex] && getTileFlag(tileIndex) == 0) {
                    int index = tileIndex * 3;
                    queueDraw(g, tileData[index + 2], tileData[index + 0], tileData[index + 1]);
                }
            }
        }
    }


    public static final void setCollisionMode(int newCollisionMode) {
        collisionMode = newCollisionMode;
    }


    public final boolean isBlocked(int cellCol, int cellRow) {
        // Every cell type other than 3 counts as blocked.
        if (cellType != 3) {
            return true;
        }
        // Only the first matching pair of solid neighbours is tested. overlapBox and cellBox must
        // be filled before the call. This first test is overlapBox[0] + overlapBox[1] < cellBox[0]
        // + cellBox[3], a comparison against a 45-degree line; the other three are its mirror
        // images.
        if (isSolid(cellCol - 1, cellRow) && isSolid(cellCol, cellRow - 1)) {
            if (overlapBox[1] < cellBox[3] - overlapBox[0] + cellBox[0]) {
                return true;
            }
        } else if (isSolid(cellCol + 1, cellRow) && isSolid(cellCol, cellRow - 1)) {
            if (overlapBox[1] - cellBox[1] < overlapBox[2] - cellBox[0]) {
                return true;
            }
        } else if (isSolid(cellCol + 1, cellRow) && isSolid(cellCol, cellRow + 1)) {
            if (overlapBox[3] > cellBox[3] - overlapBox[2] + cellBox[0]) {
                return true;
            }
        } else if (isSolid(cellCol - 1, cellRow) && isSolid(cellCol, cellRow + 1)
                && overlapBox[3] - cellBox[1] > overlapBox[0] - cellBox[0]) {
            return true;
        }
        return false;
    }


    public final boolean overlapsCellShape(int col, int row) {
        int centerX = (queryBox[0] + queryBox[2]) / 2;
        int centerY = (queryBox[1] + queryBox[3]) / 2;
        // type 3 is a slope, oriented by its solid neighbours
        if (cellType == 3) {
            // cellType must be read before these neighbour checks, because each isSolid call
            // overwrites it. Each case compares a sum or difference of query coordinates against a
            // constant from the cell's corners, which gives a 45-degree edge. If a case's guard
            // fails, the general tests below decide.
            if (isSolid(col - 1, row) && isSolid(col, row - 1)) {
                if (centerX >= cellBox[0] && centerY >= cellBox[1]) {
                    if (queryBox[0] + centerY < cellBox[0] + cellBox[3]) {
                        return true;
                    }
                    return false;
                }
            } else if (isSolid(col + 1, row) && isSolid(col, row - 1)) {
                if (centerX < cellBox[2] && centerY >= cellBox[1]) {
                    if (-centerX + queryBox[1] < -cellBox[0] + cellBox[1]) {
                        return true;
                    }
                    return false;
                }
            } else if (isSolid(col + 1, row) && isSolid(col, row + 1)) {
                if (centerX < cellBox[2] && centerY < cellBox[3]) {
                    if (centerX + queryBox[3] > cellBox[0] + cellBox[3]) {
                        return true;
                    }
                    return false;
                }
            } else if (isSolid(col - 1, row) && isSolid(col, row + 1) && centerX >= cellBox[0] && centerY < cellBox[3]) {
                if (-queryBox[0] + centerY > -cellBox[0] + cellBox[1]) {
                    return true;
                }
                return false;
            }
        }
        // This is a hit when the overlap is tall enough compared with half the query width minus
        // the overlap width. Example: a query 10 wide with a 3 by 3 overlap gives 3 >= 5 - 3, so
        // it collides.
        if (overlapBox[3] - overlapBox[1] >= (queryBox[2] - queryBox[0]) / 2 - (overlapBox[2] - overlapBox[0])) {
            return true;
        }
        // Otherwise it is a hit only when the query centre lies in the overlap's column or row
        // band.
        if (centerX >= overlapBox[0] && centerX < overlapBox[2]) {
            return true;
        }
        if (centerY >= overlapBox[1] && centerY < overlapBox[3]) {
            return true;
        }
        return false;
    }


    public final boolean collides(int x, int y, int radius) {
        // Cleared first, so a miss, or a map without layers, reports type 0.
        cellType = 0;
        if (layers == null) {
            return false;
        }
        // The query is a square of side 2 * radius centred on the point.
        queryBox[0] = x - radius;
        queryBox[2] = x + radius;
        queryBox[1] = y - radius;
        queryBox[3] = y + radius;
        // Clamped to the map, so a box partly off the map tests only the cells inside it.
        int firstCol = Math.max(BaseScreen.floorDiv(queryBox[0], tileWidth), 0);
        int lastCol = Math.min(BaseScreen.floorDiv(queryBox[2], tileWidth), regionGridWidth - 1);
        int firstRow = Math.max(BaseScreen.floorDiv(queryBox[1], tileHeight), 0);
        int lastRow = Math.min(BaseScreen.floorDiv(queryBox[3], tileHeight), regionGridHeight - 1);
        for (int col = firstCol; col <= lastCol; col++) {
            for (int row = firstRow; row <= lastRow; row++) {
                if (isSolid(col, row)) {
                    cellBox[0] = col * tileWidth;
                    cellBox[2] = cellBox[0] + tileWidth;
                    cellBox[1] = row * tileHeight;
                    cellBox[3] = cellBox[1] + tileHeight;
                    if (BaseScreen.intersect(queryBox, cellBox, overlapBox)) {
                        // Mode 0 uses the plain cell test and mode 1 also shapes slopes. Any other
                        // mode never collides.
                        if (0 == collisionMode && isBlocked(col, row)) {
                            return true;
                        }
                        if (1 == collisionMode && overlapsCellShape(col, row)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    public final boolean isSolid(int col, int row) {
        // Any exception, including an index outside the map array, reads as not solid.
        try {
            buildCollisionMap();
            // This leaves the cell's type in the static cellType, which callers read after the
            // call.
            cellType = getCollision(col, row);
            if (0 == cellType) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    public final boolean traceLine(int[] from, int[] to, int[] hit, int[] unused, int mask) {
        int distance = BaseScreen.distance(from[0] - to[0], from[1] - to[1]);
        int stepSize = Math.min(tileWidth, tileHeight);
        // The step count is rounded up. Example: a distance of 50 with 16-pixel tiles gives 4
        // samples about 12 pixels apart. Sampling starts at step 1, so from itself is never
        // tested, and equal points give 0 steps and no hit.
        int steps = (distance + stepSize - 1) / stepSize;
        for (int step = 1; step <= steps; step++) {
            BaseScreen.interpolate(scratchA, from, to, 0, steps, step);
            // A mask of -1 accepts any solid cell; otherwise the cell type must share a bit with
            // the mask. Negative coordinates are clamped to column or row 0.
            if (isSolid(Math.max(BaseScreen.floorDiv(scratchA[0], tileWidth), 0), Math.max(BaseScreen.floorDiv(scratchA[1], tileHeight), 0)) && (-1 == mask || 0 != (mask & cellType))) {
                if (null != hit) {
                    // hit receives the first solid sample, not the exact edge.
                    BaseScreen.copyVector(hit, scratchA);
                }
                return true;
            }
        }
        return false;
    }


    public final void setRegionState(int layer, byte value) {
        // A state change alters which layers feed the collision map, so the cached map is dropped.
        regionTypes[2 * layer + 1] = value;
        invalidateCollisionMap();
    }


    public final byte getRegionState(int layer) {
        return regionTypes[2 * layer + 1];
    }


    public final void setTileLayerState(int item, byte value) {
        layerFlags[1 * item + 0] = value;
    }


    public final byte getTileLayerState(int item) {
        return layerFlags[1 * item + 0];
    }


    public final void setTileFlag(int item, byte value) {
        // There are eight flags per byte, so item 11 is bit 3 of byte 1. Values other than 0 and 1
        // leave the flag unchanged.
        if (value == 1) {
            tileFlags[item >> 3] |= 1 << (item & 7);
        }
        if (value == 0) {
            tileFlags[item >> 3] &= ~(1 << (item & 7));
        }
    }


    public final byte getTileFlag(int item) {
        if ((tileFlags[item >> 3] >> (item & 7) & 1) == 1) {
            return 1;
        }
        return 0;
    }


    public final void invalidateCollisionMap() {
        collisionMap = null;
    }


    private void buildCollisionMap() {
        // The map is built lazily and cached until invalidateCollisionMap drops it. isSolid
        // rebuilds it only after a layer state change.
        if (collisionMap != null) {
            return;
        }
        if (null == layers) {
            return;
        }
        // Four cells per byte, so a 20 by 15 map needs 75 bytes.
        int size = regionGridWidth * regionGridHeight >> 2;
        if (null == collisionMap) {
            collisionMap = new byte[size];
        }
        // type 1 layers carry a whole map, type 2 layers a solid rectangle
        for (int layer = 0; layer < layers.size(); layer++) {
            // Only the first active whole-map layer is used, and state 0 means active. If no such
            // layer is active, the map starts all empty.
            if (getRegionState(layer) == 0 && regionTypes[2 * layer + 0] == 1) {
                System.arraycopy((byte[]) layers.elementAt(layer), 0, collisionMap, 0, size);
                break;
            }
        }
        // Rectangles are applied after the base copy so the copy cannot overwrite them. Each one
        // is left, top, right, bottom in cells, with right and bottom exclusive, and marks its
        // cells as type 1.
        for (int layer = 0; layer < layers.size(); layer++) {
            if (getRegionState(layer) == 0 && regionTypes[2 * layer + 0] == 2) {
                short[] rect = (short[]) layers.elementAt(layer);
                fillCollision(rect[0], rect[1], rect[2], rect[3], (byte) 1);
            }
        }
    }


    public final void fillCollision(int left, int top, int right, int bottom, byte value) {
        for (int col = left; col < right; col++) {
            for (int row = top; row < bottom; row++) {
                int index = col + row * regionGridWidth;
                // Slot 0 of a byte holds bits 7 and 6, and slot 3 holds bits 1 and 0. Example:
                // index 6 is byte 1, slot 2, shift 2.
                int shift = 6 - ((index & 3) << 1);
                collisionMap[index >> 2] &= ~(3 << shift);
                // value must be 0 to 3, or it spills into the neighbouring cell's bits.
                collisionMap[index >> 2] |= value << shift;
            }
        }
    }


    private byte getCollision(int col, int row) {
        if (null == collisionMap) {
            return 0;
        }
        int index = col + row * regionGridWidth;
        // Shifting left by twice the slot moves this cell's two bits up to bits 7 and 6. The 0xff
        // mask drops the byte's sign extension, so the result is always 0 to 3. Example: index 5
        // is byte 1, slot 1, shift 2.
        return (byte) ((collisionMap[index >> 2] << ((index & 3) << 1) & 0xff) >> 6);
    }


    public final void initBuckets(int groupCount, int bucketWidth, int bucketHeight) {
        this.bucketWidth = bucketWidth;
        this.bucketHeight = bucketHeight;
        groupBounds = new int[4 * groupCount];
        groupGridSize = new int[2 * groupCount];
        groupBuckets = new short[groupCount][][];
        for (int group = 0; group < groupCount; group++) {
            buildBuckets(group);
        }
    }


    /**
     * Items of group g run from layerStarts[g] up to layerStarts[g + 1], so layerStarts needs one
     * more entry than there are groups.
     */
    public final void buildBuckets(int group) {
        int first = layerStarts[group];
        int end = layerStarts[group + 1];
        boundsScratch[0] = 0;
        boundsScratch[1] = 0;
        boundsScratch[2] = 0;
        boundsScratch[3] = 0;
        for (int item = first; item < end; item++) {
            fillTileBounds(item, rectScratch);
            BaseScreen.unionRect(boundsScratch, rectScratch);
        }
        int base = group * 4;
        groupBounds[base + 0] = boundsScratch[0];
        groupBounds[base + 1] = boundsScratch[1];
        groupBounds[base + 2] = boundsScratch[2];
        groupBounds[base + 3] = boundsScratch[3];
        int minX = boundsScratch[0];
        int minY = boundsScratch[1];
        int width = boundsScratch[2] - minX;
        int height = boundsScratch[3] - minY;
        int cols = (width + bucketWidth - 1) / bucketWidth;
        int bucketRows = (height + bucketHeight - 1) / bucketHeight;
        groupGridSize[group * 2 + 0] = cols;
        groupGridSize[group * 2 + 1] = bucketRows;
        // There are two passes. Counting items per bucket first lets each bucket array be
        // allocated at exact size before filling.
        short[] counts = new short[cols * bucketRows];
        for (int item = first; item < end; item++) {
            fillTileBounds(item, rectScratch);
            rectScratch[0] -= minX;
            rectScratch[1] -= minY;
            rectScratch[2] -= minX;
            rectScratch[3] -= minY;
            // Right and bottom are exclusive, hence the minus one. Example: with bucket width 32,
            // relative x 10 to 70 covers buckets 0, 1 and 2.
            for (int bx = rectScratch[0] / bucketWidth; bx <= (rectScratch[2] - 1) / bucketWidth; bx++) {
                for (int by = rectScratch[1] / bucketHeight; by <= (rectScratch[3] - 1) / bucketHeight; by++) {
                    counts[bx + by * cols]++;
                }
            }
        }
        groupBuckets[group] = new short[cols * bucketRows][];
        for (int bx = 0; bx < cols; bx++) {
            for (int by = 0; by < bucketRows; by++) {
                groupBuckets[group][bx + by * cols] = new short[counts[bx + by * cols]];
            }
        }
        for (int item = first; item < end; item++) {
            fillTileBounds(item, rectScratch);
            rectScratch[0] -= minX;
            rectScratch[1] -= minY;
            rectScratch[2] -= minX;
            rectScratch[3] -= minY;
            for (int bx = rectScratch[0] / bucketWidth; bx <= (rectScratch[2] - 1) / bucketWidth; bx++) {
                for (int by = rectScratch[1] / bucketHeight; by <= (rectScratch[3] - 1) / bucketHeight; by++) {
                    short[] bucket = groupBuckets[group][bx + by * cols];
                    // counts runs down from the bucket length to 1, so items land in ascending
                    // order from index 0 and every count ends at 0. Items are stored as short, so
                    // their indexes must stay below 32768.
                    bucket[bucket.length - counts[bx + by * cols]] = (short) item;
                    counts[bx + by * cols]--;
                }
            }
        }
    }


    public final void markVisible(int group, int left, int top, int right, int bottom, boolean[] visible) {
        // View edges become bucket indexes relative to the group's top-left corner, with an
        // exclusive end. Example: group left 64, bucket width 32, view 0 to 100 gives a first
        // index of -2, clamped to 0, and an end of 2.
        int firstCol = BaseScreen.floorDiv(left - groupBounds[group * 4 + 0], bucketWidth);
        int endCol = BaseScreen.floorDiv(right - 1 - groupBounds[group * 4 + 0], bucketWidth) + 1;
        int firstRow = BaseScreen.floorDiv(top - groupBounds[group * 4 + 1], bucketHeight);
        int endRow = BaseScreen.floorDiv(bottom - 1 - groupBounds[group * 4 + 1], bucketHeight) + 1;
        int cols = groupGridSize[group * 2 + 0];
        int bucketRows = groupGridSize[group * 2 + 1];
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (endCol >= cols) {
            endCol = cols;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (endRow >= bucketRows) {
            endRow = bucketRows;
        }
        for (int bx = firstCol; bx < endCol; bx++) {
            for (int by = firstRow; by < endRow; by++) {
                short[] bucket = groupBuckets[group][bx + by * cols];
                for (int k = 0; k < bucket.length; k++) {
                    // An item spanning several buckets is simply marked again. visible is indexed
                    // by item, so it must cover every item of the group.
                    visible[bucket[k]] = true;
                }
            }
        }
    }


    public final void loadLanguages() throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"));
        // The layout is a short language count, then for each language an int that is skipped,
        // followed by its string list.
        stringTable = new String[stream.readShort()][];
        for (int lang = 0; lang < stringTable.length; lang++) {
            stream.readInt();
            stringTable[lang] = BaseScreen.readStringArray(stream);
        }
        stream.close();
        languageChosen = true;
        while (!languageChosen) {
            pumpEvents();
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}
        }
        // After the choice only the selected table is kept. Clearing stringTable turns the
        // language menu's drawing and key handling into no-ops.
        strings = stringTable[selectedLang];
        stringTable = null;
    }


    public final void languageKeyPressed(int keyCode) {
        if (null == stringTable) {
            return;
        }
        // getGameAction is the MIDP Canvas mapping, where 1, 6 and 8 are UP, DOWN and FIRE.
        switch (getGameAction(keyCode)) {
            case 1:
                // Adding the length before the modulo keeps the index non-negative, so from 0 of 4
                // it wraps to 3.
                selectedLang = (selectedLang - 1 + stringTable.length) % stringTable.length;
                return;
            case 6:
                selectedLang = (selectedLang + 1) % stringTable.length;
                break;
            case 8:
                languageChosen = true;
                return;
            default:
                break;
        }
    }


    public final void drawLanguageMenu(Graphics g) {
        if (null == stringTable) {
            return;
        }
        if (null == stringTable[0]) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(0);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        int rowHeight = BaseScreen.fontHeight(0) + 4;
        // Centres the list vertically. Example: 4 languages with 16-pixel rows start 32 pixels
        // above the middle.
        int listTop = clipHeight / 2 - stringTable.length * rowHeight / 2;
        for (int lang = 0; lang < stringTable.length; lang++) {
            if (lang == selectedLang) {
                g.setColor(4220804);
                g.fillRect(clipX + (clipWidth - 80) / 2, clipY + listTop + lang * rowHeight, 80, rowHeight);
            }
            // Entry 1 of each table is drawn as the language's name.
            BaseScreen.drawText(g, stringTable[lang][1], 0, clipX + clipWidth / 2, clipY + listTop + lang * rowHeight + rowHeight / 2, 3, lang == selectedLang ? 0 : 4220804);
        }
    }


    public final String getString(int id) {
        // Reserved ids give fixed text whatever table is loaded; only 99999 depends on
        // selectedLang.
        if (id == 99999) {
            switch (selectedLang) {
                case 1:
                    return "Plus de Jeux".toUpperCase();
                case 2:
                    return "Altri Giochi".toUpperCase();
                case 3:
                    return "Mehr Spiele".toUpperCase();
                case 4:
                    return "M\u00e1s Juegos".toUpperCase();
                default:
                    return "GET MORE GAMES";
            }
        }
        if (id == 99998) {
            return "BUY GAME";
        }
        if (id == 99996) {
            return "MORE GAMES";
        }
        if (id == 99995) {
            return "START TRIAL";
        }
        if (id == 9998) {
            return "PRESS \"BUY NOW\" TO PURCHASE THE FULL VERSION. ACCESS REQUIRES WIRELESS WEB SERVICE";
        }
        if (id == 9996) {
            return "DO YOU WISH TO SEE MORE GAMES?";
        }
        if (id == 9995) {
            return "3 MINUTE FREE TRIAL";
        }
        if (id == 9994) {
            return "START TRIAL";
        }
        if (id == 9993) {
            return "MAIN MENU";
        }
        // Any other id needs strings to be loaded, and an id out of range gives null.
        if (id >= 0 && id < strings.length) {
            return strings[id];
        }
        return null;
    }


    public final void startSplash() {
        // modeArgs[0] picks the sequence: 0 is the opening splash and 1 is the outro. Other values
        // leave splashData unset.
        splashType = modeArgs[0];
        splashFrame = 0;
        splashTimer = 0;
        switch (splashType) {
            case 0:
                // Type 0 loads only when resource 14 is not requested. endSplash frees the same ids,
                // so the two lists must stay in step.
                if (0 == BaseScreen.resourceRequests[14]) {
                    BaseScreen.loadResource(14);
                    BaseScreen.loadResource(18);
                    BaseScreen.loadResource(3);
                    BaseScreen.loadResources(false, 0, 0);
                }
                splashData = splashFrames;
                return;
            case 1:
                BaseScreen.loadResource(14);
                BaseScreen.loadResources(false, 0, 0);
                splashData = outroFrames;
                break;
            default:
                break;
        }
    }


    public final void endSplash() {
        switch (splashType) {
            case 0:
                BaseScreen.freeResource(14);
                BaseScreen.freeResource(18);
                BaseScreen.freeResource(3);
                return;
            case 1:
                BaseScreen.freeResource(14);
                break;
            default:
                break;
        }
    }


    public final void updateSplash(int dt) {
        splashTimer += dt;
        // The timer restarts at 0, so any time past a frame's duration is dropped.
        if (splashTimer >= splashData[splashFrame][0]) {
            splashFrame++;
            splashTimer = 0;
            // Past the last frame, drawSplash draws nothing. Type 0 then requests the sound prompt
            // and type 1 finishes the outro.
            if (splashFrame == splashData.length) {
                switch (splashType) {
                    case 0:
                        requestMode(24, null);
                        return;
                    case 1:
                        BaseScreen.finishOutro();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    public final void drawSplash(Graphics g) {
        if (splashFrame >= splashData.length) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int centerX = clipX + clipWidth / 2;
        int centerY = clipY + clipHeight / 2;
        g.setColor(splashData[splashFrame][1]);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        BaseScreen.drawSprite(g, splashData[splashFrame][2], centerX, centerY);
        BaseScreen.drawLines(g, BaseScreen.wrapText(getString(splashData[splashFrame][3]), 0, clipWidth), 0, centerX, clipY + clipHeight, 33, splashData[splashFrame][4]);
    }


    private void enterSoundPrompt() {
        setSoftKeys(8, 9);
    }


    private void exitSoundPrompt() {
        pollEvent();
    }


    private void updateSoundPrompt() {
        if (isKeyPressed(-6)) {
            BaseScreen.setSoundEnabled(true);
            requestMode(17, null);
            return;
        }
        if (isKeyPressed(-7)) {
            requestMode(17, null);
        }
    }


    private void drawSoundPrompt(Graphics g) {
        drawStarField(g, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        BaseScreen.drawSprite(g, 787, BaseScreen.halfWidth, BaseScreen.halfHeight);
        BaseScreen.drawLines(g, BaseScreen.wrapText(getString(62), 2, 220), 2, BaseScreen.halfWidth, 191, 3, 10741503);
    }


    public final void freeMemory() {
        System.gc();
        memoryFreed = true;
    }


    public final void forceMode(int newMode) {
        mode = newMode;
        pendingMode = newMode;
    }


    // modes with bit 0x10 are menu screens, the others are gameplay
    public final void changeMode(int newMode, int[] args) {
        // Bit 0x40 is stripped, so 0x40 | 17 enters mode 17.
        int target = newMode & ~0x40;
        // While an overlay shows, the change is dropped rather than deferred.
        if (dialogDepth > 0) {
            return;
        }
        exitMode();
        // mode stays 16 until the new mode has been entered, so enterMode's handlers see neither
        // the old mode nor the new one.
        mode = 16;
        if (0 == (target & 0x10)) {
            // Gameplay modes need args, and args[0] indexes levelNames and levelDescriptions.
            openDialog(levelNames[args[0]], levelDescriptions[args[0]]);
            // memoryFreed is never cleared here, so this runs only before the first gameplay mode.
            if (!memoryFreed) {
                freeMemory();
            }
        }
        reset();
        // pendingMode is set to match the new mode so that update runs again.
        pendingMode = target;
        modeArgs = args;
        pendingModeArgs = args;
        enterMode(target);
        mode = target;
        if (0 == (target & 0x10)) {
            setReady(true);
        }
    }


    public final void requestMode(int newMode, int[] args) {
        // This only records the request. update is skipped until pendingMode equals mode again,
        // which happens through changeMode or forceMode.
        pendingMode = newMode;
        pendingModeArgs = args;
    }


    public final void reset() {
        super.reset();
        clearActions();
        flags = 0;
        clipX = 0;
        clipY = 0;
        focusX = 0;
        focusY = 0;
        lastCullX = -1;
        lastCullY = -1;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        viewWidth = clipW = BaseScreen.defaultViewWidth;
        viewHeight = clipH = BaseScreen.defaultViewHeight;
        refreshCamera();
        resetActors();
        resetTargets();
        clearScheduled();
        clearMenuCommand();
        // Drains every queued event so the next mode never sees input from the previous one.
        while (null != pollEvent()) {}
        campaignMode = false;
    }


    public final void enterMode(int newMode) {
        enableMessages();
        if (41 == newMode || 42 == newMode || 43 == newMode) {
            // stageIndex keeps the stage whose resources were loaded, so exitMode frees that same
            // set even if currentLevel changes meanwhile.
            stageIndex = currentLevel;
            for (int r = 0; r < stageResources[stageIndex].length; r++) {
                BaseScreen.loadResource(stageResources[stageIndex][r]);
            }
            BaseScreen.loadResources(true, 100, 700);
        }
        switch (newMode) {
            case 17:
                playStartScript();
                return;
            case 18:
                buildStatsMenu();
                return;
            case 19:
                initPopup();
                return;
            case 21:
                openHighScores();
                return;
            case 22:
                openLevelList();
                return;
            case 23:
                startSplash();
                return;
            case 24:
                enterSoundPrompt();
                break;
            case 41:
                initLevel();
                return;
            case 42:
                startScript();
                return;
            case 43:
                startScript();
                return;
            default:
                break;
        }
    }


    public final void exitMode() {
        // mode is still the old mode here, because changeMode sets it to 16 only after this call.
        if (41 == mode || 42 == mode || 43 == mode) {
            for (int r = 0; r < stageResources[stageIndex].length; r++) {
                BaseScreen.freeResource(stageResources[stageIndex][r]);
            }
        }
        switch (mode) {
            case 17:
                exitMenu();
                break;
            case 18:
                closeStatsMenu();
                break;
            case 19:
                clearMenu();
                break;
            case 21:
                resetScroll();
                break;
            case 22:
                clearSelection();
                break;
            case 23:
                endSplash();
                break;
            case 24:
                exitSoundPrompt();
                break;
            case 41:
                unloadLevel();
                break;
            case 42:
                stopLevel();
                break;
            case 43:
                stopLevel();
                break;
            default:
                break;
        }
        drawQueue.clear();
        disableMessages();
    }


    public final void keepMusicPlaying() {
        if (!canPlayMusic()) {
            return;
        }
        if (!BaseScreen.isSoundPlaying(15)) {
            BaseScreen.playSound(15);
        }
    }


    public final boolean canPlayMusic() {
        // Music plays only in menu modes other than 18 and 24, with no overlay, not suspended and
        // topActionType() not 1.
        if (topActionType() != 1 && !campaignMode && (mode & 0x10) != 0 && 18 != mode && 24 != mode && 0 == dialogDepth) {
            return true;
        }
        return false;
    }


    public final void update(int dt) {
        // A pending request freezes updates until it is applied.
        if (pendingMode != mode) {
            return;
        }
        if (dialogDepth > 0) {
            updateDialogInput();
            return;
        }
        if ((mode & 0x10) == 0) {
            // Play time accumulates only in gameplay modes.
            levelStats[0] += dt;
        }
        switch (mode) {
            case 18:
                updateStatsMenu();
                break;
            case 19:
                handlePopupKeys();
                break;
            case 21:
                handleHighScoreKeys();
                break;
            case 22:
                handleLevelListKeys();
                break;
            case 23:
                updateSplash(dt);
                break;
            case 24:
                updateSoundPrompt();
                break;
            case 41:
                updateLevel(dt);
                break;
            case 42:
                updateFlightLevel(dt);
                break;
            case 43:
                updateTowerLevel(dt);
                break;
            default:
                break;
        }
        keepMusicPlaying();
    }


    public final void render(Graphics g) {
        if (dialogDepth > 0) {
            paintDialog(g);
            return;
        }
        switch (mode) {
            case 17:
                drawMenu(g);
                return;
            case 18:
                paintStatsScreen(g);
                return;
            case 19:
                paintPopup(g);
                return;
            case 21:
                drawHighScores(g);
                return;
            case 22:
                drawLevelList(g);
                return;
            case 23:
                drawSplash(g);
                return;
            case 24:
                drawSoundPrompt(g);
                break;
            case 41:
                paintLevel(g);
                return;
            case 42:
                paintFlightLevel(g);
                return;
            case 43:
                paintTowerLevel(g);
                return;
            default:
                break;
        }
    }


    public final void renderLayer(Graphics g, byte layer) {
        if (dialogDepth <= 0) {
            switch (mode) {
                case 42:
                    paintPhase(g, layer);
                    return;
                case 43:
                    drawParticlesIfVisible(g, layer);
                    break;
                default:
                    break;
            }
        }
    }


    public final void drawLetterbox(Graphics g, int barHeight) {
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), barHeight);
        // The bottom bar is drawn only when topActionType() is not 0.
        if (0 != topActionType()) {
            g.fillRect(g.getClipX(), g.getClipY() + g.getClipHeight() - barHeight, g.getClipWidth(), barHeight);
        }
    }


    public final void drawScrollFrame(Graphics g, int centerX, int top, int bottom, int thumbTop, int thumbBottom, int width, boolean unused, boolean canScrollUp, boolean canScrollDown) {
        // Nothing is drawn when neither direction can scroll.
        if (!canScrollUp && !canScrollDown) {
            return;
        }
        if (canScrollUp) {
            BaseScreen.drawSprite(g, 786, centerX, top - 6);
        }
        if (canScrollDown) {
            BaseScreen.drawSprite(g, 783, centerX, bottom + 6);
        }
        int left = centerX - width / 2;
        g.setColor(10741503);
        g.drawRoundRect(left, top, width - 1, bottom - top - 1, 2, 2);
        // The thumb is inset 2 pixels inside the track outline.
        g.fillRect(left + 2, thumbTop + 2, width - 4, thumbBottom - thumbTop - 4);
    }


    public final void reloadMode() {
        if (41 == mode || 42 == mode || 43 == mode) {
            stopLevel();
            setSoftKeys(12, -1);
            loadTileMap(mode);
        }
        System.gc();
    }


    public final void endLevel(boolean won) {
        if (41 == mode || 42 == mode || 43 == mode) {
            pollEvent();
            if (won) {
                BaseScreen.playSound(21);
            } else {
                BaseScreen.playSound(7);
            }
        }
        if (hasHistory()) {
            clearActions();
        }
        recordAttempt(won);
        unlockNextLevel(won);
        if (won) {
            // Modes 41 to 43 all carry bit 0x20 (41 is 0x29), so a gameplay win requests result
            // screen 18 with argument 1.
            if (0 != (0x20 & mode)) {
                requestMode(18, new int[]{1});
            } else {
                startLevel();
                saveRecord();
            }
        } else {
            requestMode(18, new int[]{0});
        }
        // The level stops after the result is requested; the mode switch itself happens later.
        stopLevel();
    }


    public final void destroyEntity(Actor entity) {
        // Only classic mode is told of the destruction, but every mode disposes the entity: it
        // leaves with the next removeDead.
        switch (mode) {
            case 41:
                updateProgress(entity);
                break;
            default:
                break;
        }
        entity.flags |= 8;
    }


    public final boolean hasHistory() {
        if (actionStack.empty() && queuedActions.empty()) {
            return false;
        }
        return true;
    }

   final public void queueAction(final int actionId, final Object[] args)
   {
      queuedActions.push(new Object[]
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
      Object entryPayload = null;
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
            openNotice();
            break;
         default:
            return;
      }
      entry[0] = new Integer(actionId);
      entry[1] = new Integer(flagsValue);
      entry[2] = entryPayload;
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


   final public void tickInput(final int elapsedMs)
   {
      final int actionId = topActionType();
      switch (actionId)
      {
         case 0:
            handleKeys(elapsedMs);
            break;
         case 1:
            handleNoticeKeys();
            break;
         default:
            break;
      }
      if (queuedActions.empty())
      {
         return;
      }
      // Only the oldest queued action is retried, at most once per update. Later queued actions
      // wait behind it even if they could be pushed.
      final Object[] e = (Object[]) queuedActions.elementAt(0);
      final int queuedId = ((Integer) e[0]).intValue();
      if (canPush(queuedId))
      {
         pushAction(queuedId, (Object[]) e[1]);
         queuedActions.removeElementAt(0);
      }
   }


   private void drawStackedAction(final Graphics graphics, final int stackedActionId, final Object payload)
   {
      switch (stackedActionId)
      {
         case 0:
            drawEntry(graphics);
            break;
         case 1:
            drawNotice(graphics);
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
      int paintFrom;
      // find the topmost modal entry of this layer; painting starts there
      for (paintFrom = size - 1; paintFrom > 0; paintFrom--)
      {
         Object[] e = (Object[]) actionStack.elementAt(paintFrom);
         int flagsValue = ((Integer) e[1]).intValue();
         if (matchesFlags(flagsValue, mask) && 0 != (flagsValue & 1))
         {
            break;
         }
      }
      for (; paintFrom < size; paintFrom++)
      {
         final Object[] e = (Object[]) actionStack.elementAt(paintFrom);
         if (matchesFlags(((Integer) e[1]).intValue(), mask))
         {
            drawStackedAction(graphics, ((Integer) e[0]).intValue(), e[2]);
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
            closeNotice();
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


   final public void clearActions()
   {
      // Queued actions are dropped first, so they are never started. Each stacked entry then gets
      // its exit handling, from the top down.
      queuedActions.removeAllElements();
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
      entryIcons = new int[count];
      entryTitles = new String[count];
      for (byte i = 0; i < count; i++)
      {
         // Entries carry their own index j, so they may arrive in any order, but each j must lie
         // in 0 to count-1.
         final int j = stream.readInt();
         entryIcons[j] = stream.readShort();
         entryTitles[j] = getString(stream.readInt());
      }
      count = (byte) stream.readShort();
      entryIds = new byte[count];
      entryStarts = new byte[count + 1];
      choiceKinds = new Vector();
      choiceTexts = new Vector();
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
            choiceTexts.addElement(getString(stream.readInt()));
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
      entryFlagMask = 0;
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
         // entryFlagMask records the same two bits just set (196608 is 0x30000), so closeEntry clears
         // exactly those bits.
         entryFlagMask |= 196608;
         pageStart = 0;
         pageEnd = 0;
         pushSoftKeys(-1, -1);
         selectChoice(entryStarts[currentEntry]);
         int choiceTotal = entryStarts[currentEntry + 1] - entryStarts[currentEntry];
         // The left soft key shows 6 when the entry has several choices and 3 otherwise.
         setSoftKeys((1 < choiceTotal) ? 6 : 3, (pageEnd >= pageLines.size()) && (choiceTotal <= 1) ? -1 : 4);
         scrollPage(false, false);
         return true;
      }
      catch (Exception e1)
      {
         // Any failure while opening undoes the start and reports false.
         closeEntry();
         return false;
      }
   }


   public final void handleKeys(int elapsedMs)
   {
      if (currentEntry == -1)
      {
         return;
      }
      if (-1 != super.softKeyLabels[1] && isKeyDown(-7))
      {
         clearKeys();
         popAction();
      }
      else
         if ((((super.softKeyLabels[0] == 3) || (super.softKeyLabels[0] == 6)) && isKeyPressed(-6)) || isKeyPressed(8) || isKeyPressed(6))
         {
            // When game action 6 triggers the move, advance is false, so paging forward stops at
            // the last page instead of moving to the next choice.
            scrollPage(true, !isKeyPressed(6));
            clearKeys();
         }
         else
            if (isKeyPressed(1))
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
      // The choice kind is used as the index into entryIcons and entryTitles, so it must be a
      // valid entry index. An entryIcons value of -1 means no icon, and the text then starts at x
      // 10 instead of 50.
      int choiceKind = ((Integer) choiceKinds.elementAt(currentChoice)).intValue();
      int textHeight = BaseScreen.fontHeight(1);
      int icon;
      if (-1 != (icon = entryIcons[choiceKind]))
      {
         BaseScreen.drawSprite(graphics, icon, 7, 279);
         for (int k = pageStart; k < pageEnd; k++)
         {
            BaseScreen.drawText(graphics, (String) pageLines.elementAt(k), 1, 50, 233 + textHeight * (k - pageStart), 20, 10544895);
         }

      }
      else
         for (int l = pageStart; l < pageEnd; l++)
         {
            BaseScreen.drawText(graphics, (String) pageLines.elementAt(l), 1, 10, 233 + textHeight * (l - pageStart), 20, 10544895);
         }

      BaseScreen.drawText(graphics, entryTitles[choiceKind], 1, 7, 283, 6, 2031615);
      int linesPerPage = 52 / textHeight;
      // The line total is rounded up to whole pages. For example, 10 lines at 4 lines per page
      // gives 12, so the thumb starts at 237 + pageStart * 39 / 12.
      int roundedLines = ((pageLines.size() - 1) / linesPerPage + 1) * linesPerPage;
      if (linesPerPage < pageLines.size())
      {
         drawScrollFrame(graphics, 224, 237, 276, 237 + pageStart * (276 - 237) / roundedLines, 237 + (pageStart + linesPerPage) * (276 - 237) / roundedLines, 13, true, pageStart > 0, pageStart + linesPerPage <= pageLines.size() - 1);
      }
   }


   public final void closeEntry()
   {
      if (currentEntry == -1)
      {
         return;
      }
      scheduleCommand(0, -1, 4, entryIds[currentEntry], 0);
      popSoftKeys();
      currentEntry = -1;
      pageLines = null;
      flags &= ~entryFlagMask;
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
      if (pageLines.size() <= 52 / BaseScreen.fontHeight(1))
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
      pageLines = BaseScreen.wrapText((String) choiceTexts.elementAt(currentChoice), 1, width);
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
            pageEnd = ((byte) Math.min(pageLines.size(), pageStart + 52 / BaseScreen.fontHeight(1)));
         }
         else
            if (!forward && 0 != pageStart)
            {
               pageEnd = pageStart;
               pageStart = ((byte) Math.max(0, pageEnd - 52 / BaseScreen.fontHeight(1)));
            }

         boolean lastPage = ((pageEnd == pageLines.size()) && currentChoice >= entryStarts[currentEntry + 1] - 1);
         setSoftKeyLabel(0, lastPage ? 3 : 6);
         setSoftKeyLabel(1, lastPage ? -1 : 4);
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


   public final void openNotice()
   {
      BaseScreen.setOverlayActive(true);
      pushSoftKeys(-1, -1);
   }


   public final void closeNotice()
   {
      popSoftKeys();
   }


   public final void handleNoticeKeys()
   {
      if (!isKeyPressed(8))
      {
         return;
      }
      popAction();
      clearKeys();
   }


   public final void drawNotice(Graphics graphics)
   {
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(227), 2, BaseScreen.screenWidth), 2, BaseScreen.halfWidth, BaseScreen.halfHeight, 0x0002 | 0x0001, 0x000000);
   }


   public final void openScroller(int id)
   {
      scrollerId = id;
      flags |= 0x200;
      letterboxHeight = 0;
      scrollerActive = true;
      pushSoftKeys(-1, 4);
   }


   public final void closeScroller()
   {
      flags &= ~0x200;
      scheduleCommand(0, -1, 9, scrollerId, 0);
      scrollerId = -1;
      // active records whether soft keys are still pushed, so they are restored only once between
      // stopScroller and closeScroller.
      if (scrollerActive)
      {
         popSoftKeys();
      }
   }


   public final void stopScroller()
   {
      if (!scrollerActive)
      {
         return;
      }
      scrollerActive = false;
      popSoftKeys();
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
      // letterboxHeight is the slide progress, from 0 (closed) to 27 (fully open)
      if (scrollerActive)
      {
         if (letterboxHeight < 27)
         {
            letterboxHeight += Math.max((50 * elapsed) / 1000, 1);
         }
         if (letterboxHeight > 27)
         {
            letterboxHeight = 27;
         }
      }
      else
      {
         if (letterboxHeight > 0)
         {
            letterboxHeight -= Math.max((50 * elapsed) / 1000, 1);
         }
         // Once the slide is fully closed, the scroller itself is closed and the update is still
         // reported as handled.
         if (letterboxHeight <= 0)
         {
            letterboxHeight = 0;
            closeScroller();
            return true;
         }
      }
      // Key -7 while the scroller is active dismisses it and fires event 38 with the pending id.
      if (scrollerActive && isKeyPressed(-7))
      {
         clearScheduled();
         clearKeys();
         hideScroller();
         dispatchCommand(-1, 38, scrollerId, 0);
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
      drawLetterbox(graphics, letterboxHeight);
   }


   public final void initTriggers()
   {
      switchBits = 0;
      triggerOffsets = new DrawBuffer();
      triggerData = new DrawBuffer();
      opcodeOffsets = new DrawBuffer();
      opcodeData = new DrawBuffer();
      trackedActorIds = new DrawBuffer();
      triggersLoaded = true;
      focusPoint = new int[3];
      // focusPoint[2] starts at -1 and the other slots start at 0.
      focusPoint[2] = -1;
   }


   public final void releaseTriggers()
   {
      focusPoint = null;
      triggerOffsets = null;
      triggerData = null;
      opcodeOffsets = null;
      opcodeData = null;
      trackedActorIds = null;
      triggersLoaded = false;
   }


   /**
    * Builds the trigger tables. triggerOffsets lists each trigger's start offset in triggerData. triggerData holds
    * four header slots followed by a type-specific payload. opcodeOffsets holds, for each opcode, its
    * start offset in opcodeData. opcodeData holds each opcode byte followed by its operands.
    */
   public final void readTriggers(DataInputStream stream) throws IOException
   {
      int count = stream.readUnsignedByte();
      for (int index = 0; index < count; index++)
      {
         // a trigger record starts with four slots: type, fired flag, first and end opcode index
         int offset = triggerData.size;
         // The header slots are reserved now and filled only after the opcodes are read, because
         // the opcode range is known only then.
         triggerData.grow(4);
         byte type;
         switch (type = stream.readByte())
         {
            case 2:
               triggerData.add(stream.readUnsignedByte());
               triggerData.add(stream.readInt());
               triggerData.add(stream.readInt());
               break;
            case 3:
               {
                  int n = stream.readUnsignedByte();
                  triggerData.add(n);
                  for (int k = 0; k < n; k++)
                     triggerData.add(stream.readUnsignedByte());

                  break;
               }
            case 4:
            case 5:
               {
                  short cellX = stream.readShort();
                  short cellY = stream.readShort();
                  triggerData.add(offsetXFor(cellX, cellY));
                  triggerData.add(offsetYFor(cellX, cellY));
                  // The byte is doubled, then shifted left 12 bits, since * binds tighter than <<.
                  // For example, 5 is stored as 40960.
                  triggerData.add(stream.readUnsignedByte() * 2 << 12);
                  triggerData.add(stream.readUnsignedByte() * 2 << 12);
                  triggerData.add(stream.readUnsignedByte());
                  triggerData.add(stream.readUnsignedByte());
                  break;
               }
            case 6:
               triggerData.add(stream.readInt());
               break;
            default:
               break;
         }

         short opCount = stream.readShort();
         for (int opIndex = 0; opIndex < opCount; opIndex++)
         {
            opcodeOffsets.add(opcodeData.size);
            byte op = stream.readByte();
            opcodeData.add(op);
            switch (op)
            {
               case 1:
                  opcodeData.add(stream.readByte());
                  break;
               case 3:
               case 4:
               case 14:
               case 15:
                  opcodeData.add(stream.readByte());
                  break;
               case 5:
               case 6:
               case 12:
               case 13:
                  {
                     int n = stream.readUnsignedByte();
                     opcodeData.add(n);
                     for (int k = 0; k < n; k++)
                        opcodeData.add(stream.readUnsignedByte());

                     break;
                  }
               case 7:
                  opcodeData.add(stream.readUnsignedByte());
                  break;
               case 8:
                  opcodeData.add(stream.readUnsignedByte());
                  break;
               case 9:
               case 10:
                  {
                     int n = stream.readUnsignedByte();
                     opcodeData.add(n);
                     for (int k = 0; k < n; k++)
                        opcodeData.add(stream.readShort());

                     break;
                  }
               case 11:
                  {
                     opcodeData.add(stream.readInt());
                     int value = stream.readUnsignedByte();
                     // A stored byte of 255 is turned into -1.
                     opcodeData.add((255 == value) ? -1 : value);
                     opcodeData.add(stream.readUnsignedByte());
                     opcodeData.add(stream.readInt());
                     opcodeData.add(stream.readInt());
                     break;
                  }
               case 16:
               case 17:
               case 21:
                  opcodeData.add(stream.readShort());
                  opcodeData.add(stream.readByte());
                  break;
               case 18:
                  {
                     short cellX = stream.readShort();
                     short cellY = stream.readShort();
                     opcodeData.add(stream.readInt());
                     opcodeData.add(offsetXFor(cellX, cellY));
                     opcodeData.add(offsetYFor(cellX, cellY));
                     // The value is shifted left 12 bits, so 3 is stored as 12288.
                     opcodeData.add(stream.readShort() << 12);
                     break;
                  }
               case 19:
                  {
                     opcodeData.add(stream.readByte());
                     opcodeData.add(stream.readUnsignedByte());
                     opcodeData.add(stream.readInt());
                     opcodeData.add(stream.readByte());
                     int n = stream.readUnsignedByte();
                     opcodeData.add(n);
                     for (int k = 0; k < n; k++)
                        opcodeData.add(stream.readShort());

                     break;
                  }
               case 20:
                  opcodeData.add(stream.readUnsignedByte());
                  break;
               case 22:
                  opcodeData.add(stream.readByte());
                  break;
               case 24:
                  opcodeData.add(stream.readInt());
                  opcodeData.add(stream.readByte());
                  break;
               default:
                  break;
            }
         }
         triggerOffsets.add(offset);
         triggerData.data[offset + 0] = type;
         triggerData.data[offset + 1] = 0;
         // Slots 2 and 3 hold the half-open range of this trigger's opcodes in opcodeOffsets. For
         // example, if opcodeOffsets held 10 entries before a record with 3 opcodes, it now holds 13 and
         // the range is 10 to 13.
         triggerData.data[offset + 2] = opcodeOffsets.size - opCount;
         triggerData.data[offset + 3] = opcodeOffsets.size;
      }
   }


   public final void trackActor(Actor actor)
   {
      if (!triggersLoaded)
      {
         return;
      }
      if (actor.id != -1)
         trackedActorIds.put(actor.id);
   }


   public final void untrackActor(Actor actor)
   {
      if (!triggersLoaded)
      {
         return;
      }
      if (0 != (actor.type.flags & 8) && actor.id != -1)
      {
         // The result of the removal is ORed in, so flushPending runs type-3 triggers once for any
         // number of changes.
         trackedIdsChanged |= trackedActorIds.remove(actor.id);
      }
   }


   /**
    * Type-3 triggers are checked only after trackedActorIds has lost an id. Types 4 and 5 are checked on
    * every call.
    */
   public final void flushPending()
   {
      if (!triggersLoaded)
      {
         return;
      }
      if (trackedIdsChanged)
      {
         trackedIdsChanged = false;
         activateWhere((byte) 3);
      }
      activateWhere((byte) 4);
      activateWhere((byte) 5);
   }


   /**
    * Saves only the fired flag of each trigger, in triggerOffsets order. restoreTriggerFlags needs the same
    * triggers in the same order, so the saved array length must equal triggerOffsets.size.
    */
   public final void saveTriggerFlags()
   {
      activeFlags[0] = new byte[triggerOffsets.size];
      for (int index = 0; index < triggerOffsets.size; index++)
      {
         activeFlags[0][index] = ((byte) triggerData.data[triggerOffsets.data[index] + 1]);
      }
   }


   public final void restoreTriggerFlags()
   {
      if (activeFlags[0] == null)
      {
         return;
      }
      for (int index = 0; index < triggerOffsets.size; index++)
      {
         triggerData.data[triggerOffsets.data[index] + 1] = activeFlags[0][index];
      }
   }


   /**
    * Runs every trigger of the given type whose fired flag is still 0 and whose condition holds.
    * Triggers run in the order they were read.
    */
   public final void activateWhere(byte type)
   {
      if (!triggersLoaded)
      {
         return;
      }
      for (int index = 0; index < triggerOffsets.size; index++)
      {
         int offset;
         if ((triggerData.data[(offset = triggerOffsets.data[index]) + 0] != type) || (triggerData.data[offset + 1] != 0))
         {
            continue;
         }
         if (checkCondition(offset))
         {
            // The fired flag is set before the opcodes run, so a nested activateWhere started by
            // one of them cannot fire this trigger again. Each trigger fires at most once until
            // restoreTriggerFlags puts back a 0.
            triggerData.data[offset + 1] = 1;
            int start = triggerData.data[offset + 2];
            int end = triggerData.data[offset + 3];
            for (int j = start; j < end; j++)
               runOpcode(opcodeOffsets.data[j]);

         }
      }
   }


   /**
    * Tests the condition of the trigger at this triggerData offset. The payload starts 4 slots after
    * the offset. Type 1 always passes, and any type not listed never passes.
    */
   public final boolean checkCondition(int offset)
   {
      final int[] data;
      final int type = (data = triggerData.data)[offset + 0];
      int base = offset + 4;
      switch (type)
      {
         case 1:
            return true;
         case 2:
            // All three stored values must equal unhandledCommand[2] to unhandledCommand[4].
            if ((data[base + 0] == unhandledCommand[2]) && (data[base + 1] == unhandledCommand[3]) && (data[base + 2] == unhandledCommand[4]))
            {
               return true;
            }
            return false;
         case 6:
            // Passes only when every bit of the stored mask is also set in switchBits. A mask of 0
            // always passes.
            if (data[base] == (switchBits & data[base]))
            {
               return true;
            }
            return false;
         case 3:
            {
               if (null == trackedActorIds)
               {
                  return false;
               }
               // Every listed id must currently be in trackedActorIds.
               int n = data[base];
               for (int index = 0; index < n; index++)
               {
                  int id = data[base + 1 + index];
                  if (-1 == trackedActorIds.indexOf(id))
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
               int watchedId = data[base + 4];
               int skip = data[base + 5];
               final Vector sprites;
               int size = (sprites = activeSprites).size();
               for (int index = 0; index < size; index++)
               {
                  Actor actor = (Actor) sprites.elementAt(index);
                  // A watched id of 255 matches any actor, and an actor whose id equals skip is
                  // always ignored.
                  if ((255 != watchedId && actor.id != watchedId) || actor.id == skip)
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
                  // For a specific id, only the first matching actor is tested. Its result
                  // decides the whole condition.
                  if (255 != watchedId)
                  {
                     return false;
                  }
               }
               return false;
            }
      }
      return false;
   }


    // Runs one scripted action stored in the action buffer at the given offset.
    public final void runOpcode(int offset) {
        try {
            int[] data;
            // The first int at the offset is the opcode and its arguments follow it. Every
            // exception is caught below, so a bad offset, id or null buffer quietly turns the
            // action into a no-op.
            int op = (data = opcodeData.data)[offset + 0];
            int args = offset + 1;
            switch (op) {
                case 1:
                    setLocked(0 != data[args + 0]);
                    break;
                case 3:
                case 4:
                    // Opcode 3 sets state 0 and opcode 4 sets state 1.
                    setRegionState(data[args + 0], 3 == op ? (byte) 0 : (byte) 1);
                    break;
                case 5:
                    {
                        // Count followed by that many actor ids. Only ids whose actor is currently
                        // loaded are taken out of the active id list.
                        int count = data[args + 0];
                        for (int n = 0; n < count; n++) {
                            int id = data[args + 1 + n];
                            if (null != readActor(id)) {
                                trackedActorIds.remove(id);
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int count = data[args + 0];
                        for (int n = 0; n < count; n++) {
                            removeActorsOfType(data[args + 1 + n]);
                        }
                        break;
                    }
                case 7:
                case 8:
                    pushAction(0, new Object[]{new Integer(data[args + 0]), new Integer(0)});
                    break;
                case 9:
                case 10:
                    {
                        int count = data[args + 0];
                        for (int n = 0; n < count; n++) {
                            setTileFlag(data[args + 1 + n], 9 == op ? (byte) 0 : (byte) 1);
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
                                triggerData.data[triggerOffsets.data[id] + 1] &= ~1;
                            } else {
                                triggerData.data[triggerOffsets.data[id] + 1] |= 1;
                            }
                        }
                        break;
                    }
                case 14:
                case 15:
                    setTileLayerState(data[args + 0], 14 == op ? (byte) 0 : (byte) 1);
                    break;
                case 16:
                case 17:
                case 21:
                    getItemDef(data[args + 0]);
                    break;
                case 18:
                    break;
                case 20:
                    {
                        // The object's rectangle is stored at base+4 as x, y, width, height. The
                        // focus is its centre, so x 100 and width 30 give 115.
                        int base = triggerOffsets.data[data[args]];
                        focusPoint[0] = triggerData.data[base + 4 + 0] + triggerData.data[base + 4 + 2] / 2;
                        focusPoint[1] = triggerData.data[base + 4 + 1] + triggerData.data[base + 4 + 3] / 2;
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
                        activateWhere((byte) 6);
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
        if (!triggersLoaded) {
            return;
        }
        // The view spans the projected screen size plus 80 on each side of the projected point.
        // Nearby objects therefore stay marked visible slightly before they scroll on screen.
        viewRect[0] = offsetXFor(x, y) - offsetXFor(BaseScreen.screenWidth + 80, 0);
        viewRect[1] = offsetYFor(x, y) - offsetYFor(0, BaseScreen.screenHeight + 80);
        viewRect[2] = offsetXFor(x, y) + offsetXFor(BaseScreen.screenWidth + 80, 0);
        viewRect[3] = offsetYFor(x, y) + offsetYFor(0, BaseScreen.screenHeight + 80);
        for (int n = 0; n < triggerOffsets.size; n++) {
            int base = triggerOffsets.data[n];
            int[] data;
            switch ((data = triggerData.data)[base + 0]) {
                case 4:
                case 5:
                    objectRect[0] = data[base + 4 + 0];
                    objectRect[1] = data[base + 4 + 1];
                    objectRect[2] = objectRect[0] + data[base + 4 + 2];
                    objectRect[3] = objectRect[1] + data[base + 4 + 3];
                    // Bit 2 set means outside the view. Intersecting objects get it cleared, so
                    // they count as visible again.
                    if (BaseScreen.intersect(viewRect, objectRect, null)) {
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
        messages = new Vector();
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
        messages.addElement(BaseScreen.wrapText(text, 2, BaseScreen.screenWidth));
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


    public final void drawMessages(Graphics g) {
        if (messages != null && !messages.isEmpty()) {
            // Only the front message is drawn, and it is held back while a dialog is shown.
            if (!isDialogShown()) {
                drawMessage(g, (Vector) messages.elementAt(0), messageFlags);
            }
            return;
        }
    }


    public final void drawMessage(Graphics g, Vector lines, int flags) {
        // Flag 8 hides the message while busy. Flags 2, 1 and 4 pick the vertical position in that
        // priority, and the default is the top margin.
        if (0 != (flags & 8) && isBusy()) {
            return;
        }
        int x = g.getTranslateX() + BaseScreen.screenWidth / 2;
        int y;
        if (0 != (flags & 2)) {
            y = g.getTranslateY() + BaseScreen.topMargin + 37;
        } else if (0 != (flags & 1)) {
            y = g.getTranslateY() + BaseScreen.screenHeight - 40;
        } else if (0 != (flags & 4)) {
            y = g.getTranslateY() + BaseScreen.fontHeight(2);
        } else {
            y = g.getTranslateY() + BaseScreen.topMargin;
        }
        BaseScreen.drawLines(g, lines, 2, x, y, 65, 10741503);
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
        if ((actor = findActorById(target)) != null) {
            return actor.handleCommand(command, param, arg);
        }
        // A missing actor counts as handled, so a scheduled entry aimed at it is discarded rather
        // than retried.
        return true;
    }


    public final void updateScheduled(int elapsed) {
        int pos = 0;
        while (pos < scheduledCommands.size) {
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
                removeActor(findActorById(param));
                return true;
            case 1:
                if (0 == arg) {
                    openScroller(param);
                } else {
                    stopScroller();
                }
                return true;
            case 6:
                pushAction(0, new Object[]{new Integer(param), new Integer(0)});
                return true;
            case 7:
                {
                    Actor actor = readActor(param);
                    if (arg >= 0) {
                        BaseScreen.copyVector(actor.position, findActorById(arg).position);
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
                pushAction(param, new Object[]{new Integer(arg)});
                return true;
            case 22:
                applyPreset(param);
                return true;
            case 23:
            case 25:
                this.focusX = offsetXFor(param, arg);
                focusY = offsetYFor(param, arg);
                // 0x10000 marks the stored point as set. Command 23 also sets 0x20000. Command 24
                // clears both bits, while 26 clears only 0x10000.
                flags |= 0x10000;
                if (23 == command) {
                    flags |= 0x20000;
                }
                return true;
            case 24:
            case 26:
                flags &= ~0x10000;
                if (24 == command) {
                    flags &= ~0x20000;
                }
                return true;
            case 27:
                unitsToFill = param;
                break;
            case 29:
                popupCommand = param;
                popupReturnMode = resolveValue(arg);
                if (0 == popupCommand) {
                    // Wait mode 0 also queues command 40 with param 18 to the scene after 200.
                    scheduleCommand(200, -1, 40, 18, 0);
                }
                break;
            case 30:
                setLiftActor(arg, findActorById(param));
                return true;
            case 32:
                {
                    // Any existing type 13 actor is removed first, so at most one is created here.
                    removeActor(findActorByType(13));
                    Actor actor;
                    (actor = spawnActorAt(13, false, 0, this.focusX - cameraLeft, focusY - cameraTop, 0)).mode = 1;
                    actor.flags |= 0x12;
                    actor.setTarget(instance.findActorById(param), arg, -1);
                    return true;
                }
            case 34:
                removeActor(findActorByType(13));
                return true;
            case 35:
                // A checkpoint is only recorded when it is higher than the stored one, so reaching
                // an earlier one never overwrites progress.
                if (levelStats[8] < param) {
                    showMessageWithFlags(getString(196), 12);
                    saveTriggerFlags();
                    saveCheckpoint(param);
                }
                break;
            case 36:
                currentTransform[param] = arg;
                return true;
            case 37:
                setShake(param, arg);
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
        if (handleActionCommand(command, param, arg)) {
            return true;
        }
        unhandledCommand[2] = command;
        unhandledCommand[3] = param;
        unhandledCommand[4] = arg;
        activateWhere((byte) 2);
        return true;
    }


    public final void readSaveSlot(DataInputStream stream) throws IOException {
        levelsWon = stream.readByte();
        primaryStats = BaseScreen.readIntArray(stream);
        primaryFlags[0] = BaseScreen.readByteArray(stream);
        // An empty array on disk stands for null flags, which mirrors writeSaveSlot. Fields must
        // be read in the same order they are written.
        if (0 == primaryFlags[0].length) {
            primaryFlags[0] = null;
        }
    }


    public final void writeSaveSlot(DataOutputStream stream) throws IOException {
        stream.writeByte(levelsWon);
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
                // them change the slot. levelStats gets a copy of the first 16 values. Slots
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
        System.arraycopy(activeStats, 0, levelStats, 0, 16);
    }


    public final void syncStats(boolean restore) {
        // On a level change, the attempt count and checkpoint are reset and the stats are tagged
        // with the new level. restore copies the saved stats back. Otherwise the stats are reset
        // for a fresh run of the same level.
        if (levelStats[15] != currentLevel) {
            activeStats[8] = 0;
            levelStats[1] = 0;
            levelStats[15] = currentLevel;
            resetStats(levelStats);
            System.arraycopy(levelStats, 0, activeStats, 0, 16);
            return;
        }
        if (restore) {
            System.arraycopy(activeStats, 0, levelStats, 0, 16);
            return;
        }
        resetStats(levelStats);
        System.arraycopy(levelStats, 0, activeStats, 0, 16);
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
            levelStats[1]++;
        }
        activeStats[1] = levelStats[1];
        if (0 == getSlotIndex() && completed) {
            // Only slot 0 advances levelsWon, and taking the maximum keeps a replay of an
            // earlier level from lowering it.
            levelsWon = (byte) Math.max(levelsWon, currentLevel + 1);
        }
    }


    public final void saveCheckpoint(int checkpoint) {
        levelStats[8] = checkpoint;
        levelStats[13] = player.facing;
        // Index 8 holds the checkpoint, 13 the facing, 14 popupTitleId, and 11 and 12 the
        // position. Copying into activeStats makes the checkpoint part of the slot.
        levelStats[14] = popupTitleId;
        levelStats[11] = player.position[0];
        levelStats[12] = player.position[1];
        System.arraycopy(levelStats, 0, activeStats, 0, 16);
    }


    public final void restoreCheckpoint() {
        // popupTitleId is restored even when there is no player.
        popupTitleId = levelStats[14];
        if (null == player) {
            return;
        }
        player.facing = (short) levelStats[13];
        player.position[0] = levelStats[11];
        player.position[1] = levelStats[12];
    }


    public final void setLevelResult(int[] result) {
        if (null == lastResult) {
            lastResult = new int[2];
        }
        for (int n = 0; n < 2; n++) {
            lastResult[n] = result[n];
            levelResults[currentLevel][n] = result[n];
        }
        saveRecord();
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
        saveRecord();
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
        stageResources = new int[count][];
        levelNames = new String[count];
        levelDescriptions = new String[count];
        for (int n = 0; n < count; n++) {
            int type = stream.readInt();
            levelNames[n] = getString(stream.readInt());
            levelDescriptions[n] = getString(stream.readInt());
            levels[n] = new int[8];
            // Column 0 is the state passed to requestMode and column 1 the level index.
            levels[n][0] = 41 + type;
            levels[n][1] = n;
            levels[n][2] = stream.readInt();
            levels[n][3] = stream.readInt();
            levels[n][4] = stream.readInt();
            levels[n][5] = stream.readInt();
            levels[n][6] = stream.readInt();
            levels[n][7] = stream.readInt();
            stageResources[n] = new int[stream.readShort()];
            for (int k = 0; k < stageResources[n].length; k++) {
                stageResources[n][k] = stream.readInt();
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
        continueLevel = 0;
        currentLevel = 0;
        lastResult = null;
        // -1 means no forced level.
        chosenLevel = -1;
    }


    public final void startLevel() {
        if (-1 != chosenLevel) {
            requestMode(22, null);
            return;
        }
        loadLevel(false);
    }


    public final void loadLevel(boolean restore) {
        currentLevel = continueLevel;
        if (-1 != chosenLevel) {
            currentLevel = chosenLevel;
        }
        // Running past the last level marks all levels done and moves to state 21 with argument 1.
        if (currentLevel >= levels.length) {
            allLevelsDone = true;
            requestMode(21, new int[]{1});
            return;
        }
        int[] level;
        int state = (level = levels[currentLevel])[0];
        // The state receives the row without its state id, so stateArgs[0] is the level index.
        int[] stateArgs = new int[level.length - 1];
        System.arraycopy(level, 1, stateArgs, 0, stateArgs.length);
        requestMode(state, stateArgs);
        syncStats(restore);
    }


    public final int getDifficultyValue(int column) {
        // chosenDifficulty must be a valid row and column must be 0 to 6.
        return difficultyTable[chosenDifficulty][column];
    }


    public final void playLevelMusic(int index) {
        // Level music starts only when no checkpoint is stored, for example on a fresh start
        // rather than a resume.
        if (0 == levelStats[8]) {
            BaseScreen.playMusic(levels[currentLevel][4]);
        }
    }


    public final void unlockNextLevel(boolean completed) {
        // Only slot 0 unlocks levels, and taking the maximum never re-locks one.
        if (completed && 0 == getSlotIndex()) {
            continueLevel = (byte) Math.max(currentLevel + 1, continueLevel);
        }
    }


    public final void playStartScript() {
        if (null != pendingModeArgs) {
            resetMenu(pendingModeArgs);
        } else {
            resetMenu(mainMenuIds);
        }
        // chosenLevel is cleared only after the default script.
        if (pendingModeArgs == null) {
            chosenLevel = -1;
        }
    }


    public final void requestRestart() {
        reloadMode();
    }


    public final void drawMenuSelector(Graphics g, int x, int y) {
        int[] options = (int[]) menuItemStack.peek();
        BaseScreen.drawText(g, getString(options[menuSelection]), 2, x, y, 3, 9357270);
        int width = BaseScreen.stringWidth(2, getString(options[menuSelection]));
        // Arrows appear only when there is a previous or next option.
        if (menuSelection > 0) {
            BaseScreen.drawSprite(g, 784, x - width / 2, y);
        }
        if (menuSelection < options.length - 1) {
            BaseScreen.drawSprite(g, 785, x + width / 2, y);
        }
        switch (options[menuSelection]) {
            // These options also show the hint text from string 61.
            case -1:
            case 23:
            case 24:
            case 25:
            case 26:
                {
                    int centerX = BaseScreen.screenWidth / 2;
                    BaseScreen.drawLines(g, BaseScreen.wrapText(getString(61), 0, BaseScreen.screenWidth), 0, centerX, 266, 3, 10741503);
                    break;
                }
            default:
                break;
        }
    }


    public final void drawMenuList(Graphics g, int x, int y, int width, int height) {
        int[] options = (int[]) menuItemStack.peek();
        int lineHeight = BaseScreen.fontHeight(2);
        int visible;
        // visible is as many rows as fit, capped at the option count, and the block is centred.
        // For example, height 265 and line height 20 give 13 rows and top = y + 2.
        int top = y + (height - (visible = Math.min(height / lineHeight, options.length)) * lineHeight) / 2;
        // The scroll is clamped so the selected row is always within the visible window. With 13
        // visible rows and index 15, scroll is at least 3.
        this.scrollTop = Math.min(menuSelection, Math.max(this.scrollTop, menuSelection - visible + 1));
        int last = this.scrollTop + Math.min(visible, options.length - this.scrollTop) - 1;
        g.translate(0, top - this.scrollTop * lineHeight);
        for (int row = this.scrollTop; row <= last; row++) {
            drawMenuItem(g, getString(options[row]), 2, x + width / 2, row * lineHeight, row == menuSelection);
        }
        // This undoes the translation so later drawing is not shifted.
        g.translate(0, -top + this.scrollTop * lineHeight);
    }


    public final void drawMenuItem(Graphics g, String text, int font, int x, int y, boolean selected) {
        BaseScreen.drawText(g, text, font, x, y, 17, 9357270);
        if (selected) {
            int lineHeight = BaseScreen.fontHeight(font);
            int textWidth = BaseScreen.stringWidth(font, text);
            int left;
            int right = (left = x - textWidth / 2) + textWidth;
            // The selected row gets sprites just outside both ends of the text and lines above and
            // below it.
            BaseScreen.drawSprite(g, 799, left - BaseScreen.imageWidth(799) + 1, y + lineHeight / 2 + 1);
            BaseScreen.drawSprite(g, 798, right + BaseScreen.imageWidth(798) - 1, y + lineHeight / 2 + 1);
            g.setColor(10741503);
            g.drawLine(left, y + 1 + 1, right, y + 1 + 1);
            g.drawLine(left, y + 1 + 17, right, y + 1 + 17);
        }
    }


    public final void initStars() {
        starStartTime = BaseScreen.currentTime();
        starX = new int[120];
        starY = new int[120];
        firstVisibleLine = BaseScreen.screenWidth;
        linesPerPage = BaseScreen.screenHeight;
        // 120 stars are spread over a 240 by 320 area. drawStarField wraps them with modulo into
        // the area it is given.
        for (int n = 0; n < 120; n++) {
            starX[n] = BaseScreen.random(firstVisibleLine);
            starY[n] = BaseScreen.random(linesPerPage);
        }
    }


    public final void drawStarField(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        int offsetX = BaseScreen.fixedMul((int) (BaseScreen.currentTime() - starStartTime), 983);
        int offsetY = BaseScreen.fixedMul((int) (BaseScreen.currentTime() - starStartTime), 0);
        for (int n = 0; n < 120; n++) {
            setStarColor(g, n, 120);
            int starPosX = x + (starX[n] + offsetX) % width;
            int starPosY = y + (starY[n] + offsetY) % height;
            g.drawLine(starPosX, starPosY, starPosX, starPosY);
        }
    }


    public final void drawTitleBackground(Graphics g) {
        BaseScreen.drawSprite(g, 787, BaseScreen.halfWidth, BaseScreen.halfHeight);
    }


    public final void drawPanelBackground(Graphics g) {
        BaseScreen.drawSprite(g, 789, BaseScreen.halfWidth, BaseScreen.halfHeight);
    }


    public final void drawMenu(Graphics g) {
        // The lock is on this scene, so menu state changed under the same lock is not seen
        // half-updated while drawing.
        synchronized (this) {
            drawStarField(g, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            menuStack.peek();
            // With menu text present, the panel and list are drawn. Otherwise the title and
            // single-option selector are drawn.
            if (null != menuTextLines) {
                drawPanelBackground(g);
                BaseScreen.drawLines(g, menuTextLines, 2, 119, -2, 17, 10544895);
                drawMenuList(g, 20, 25, 200, 265);
            } else {
                drawTitleBackground(g);
                drawMenuSelector(g, 120, 294);
            }
        }
    }


    public final void handleKey(int key) {
        synchronized (this) {
            if (menuItemStack.empty()) {
                return;
            }

            int[] menuItems = (int[]) menuItemStack.peek();
            if (null == menuItems) {
                return;
            }

            // Up/down move the selection when text is shown or the inGameMenuIds menu is open;
            // otherwise left/right do.
            boolean vertical = !(null == menuTextLines && inGameMenuIds != (int[]) menuStack.peek());

            try {
                int gameAction = getGameAction(key);
                if (!menuPopupOpen) {
                    switch (gameAction) {
                        case UP:
                            if (vertical) {
                                menuSelection--;
                            }
                            break;
                        case LEFT:
                            if (!vertical) {
                                menuSelection--;
                            }
                            break;
                        case RIGHT:
                            if (!vertical) {
                                menuSelection++;
                            }
                            break;
                        case DOWN:
                            if (vertical) {
                                menuSelection++;
                            }
                            break;
                        case FIRE:
                            pendingCommand = menuItems[menuSelection];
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
                pendingCommand = menuItems[menuSelection];
            } else if (key == -7 && softKeyLabels[1] == 10 && !menuPopupOpen) {
                pendingCommand = 22;
            }

            // -1 means no command is pending.
            if (-1 != pendingCommand) {
                onMenuSelect();
            }

            if (menuItemStack.empty()) {
                return;
            }

            menuItems = (int[]) menuItemStack.peek();
            // Clamping also undoes an up/down step past either end, e.g. 3 entries and an index of
            // 3 becomes 2.
            menuSelection = Math.max(0, menuSelection);
            menuSelection = Math.min(menuSelection, menuItems.length - 1);

            updateSelection();
        }
    }


    public final void updateSelection() {
        int[] menuItems = (int[]) menuItemStack.peek();

        if (settingsMenuIds == (int[]) menuStack.peek()) {
            setSoftKeyLabel(0, 40 == menuItems[menuSelection] ? 3 : 16);
        }
    }


    /**
     * Each menu shows one id of a pair and the toggle commands swap it for the other. With sound
     * off every 23 becomes 24; with sound on every 24 becomes 23. 25/26 work the same way for
     * vibration.
     */
    public final void refreshToggleItems() {
        int staleId = 0;
        int shownId = 0;
        if (!isSoundEnabled()) {
            staleId = 23;
            shownId = 24;
        }
        if (isSoundEnabled()) {
            staleId = 24;
            shownId = 23;
        }
        replaceInAllStacks(staleId, shownId);
        // menuItemStack holds filtered copies, so settingsMenuIds itself is rewritten too, for the next
        // time it is pushed.
        replaceValue(staleId, shownId, settingsMenuIds);

        staleId = shownId = 0;
        if (!isVibrationEnabled()) {
            staleId = 25;
            shownId = 26;
        }
        if (isVibrationEnabled()) {
            staleId = 26;
            shownId = 25;
        }
        replaceInAllStacks(staleId, shownId);
        replaceValue(staleId, shownId, settingsMenuIds);
    }


    /**
     * Menu ids not listed here are always enabled.
     */
    public final boolean isItemEnabled(int id) {
        switch (id) {
            case 30:
                if (continueLevel > 0 && continueLevel < levels.length) {
                    return true;
                } else {
                    return false;
                }
            case 33:
                if (levelStats[8] > 0) {
                    return true;
                } else {
                    return false;
                }
            case 35:
                if (0 != levelsWon) {
                    return true;
                } else {
                    return false;
                }
            case 40:
                if (0 != levelsWon && !campaignMode) {
                    return true;
                } else {
                    return false;
                }
            default:
                return true;
        }
    }


    /**
     * Looks only at the filtered top menu, so disabled ids are never found. An empty menuItemStack
     * makes peek throw EmptyStackException.
     */
    public final boolean containsItem(int id) {
        int[] menuItems = (int[]) menuItemStack.peek();

        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] == id) {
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
        // selectedLang 0 or any unlisted value keeps the English property.
        switch (selectedLang) {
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
                requestMode(19, new int[]{45, 46, command, 17, 1});
                break;
            case 19:
                onMenuSelect();
                openMenu();
                break;
            case 20:
                pushMenu(settingsMenuIds);
                refreshToggleItems();
                break;
            case 21:
                pushMenu(quitMenuIds);
                break;
            case 22:
                // Back either changes state or leaves the menu. From the level menu it opens
                // playMenuIds instead of popping.
                if (chosenLevel != -1 && !campaignMode && mode != 18) {
                    requestMode(22, null);
                } else {
                    if (menuStack.peek() == difficultyMenuIds) {
                        pushMenuWithSound(playMenuIds);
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
                refreshToggleItems();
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
                refreshToggleItems();
                if (isVibrationEnabled()) {
                    vibrate(1000);
                }
                break;
            case 27:
                if (campaignMode) {
                    menuPopupOpen = true;
                    openMenu(27, 41, false);
                } else {
                    requestMode(19, new int[]{27, 41});
                }
                break;
            case 28:
                requestMode(19, new int[]{28, 42});
                break;
            case 29:
                pushMenu(playMenuIds);
                refreshToggleItems();
                break;
            case 30:
                selectSlot(0, true);
                chosenDifficulty = savedDifficulty;
                loadLevel(true);
                break;
            case 31:
                selectSlot(0, true);
                // Same range test as isItemEnabled(30): a valid continueLevel asks for confirmation
                // first, otherwise the level menu opens.
                if (continueLevel > 0 && continueLevel < levels.length) {
                    requestMode(19, new int[]{45, 47, 31, 17, 1});
                } else {
                    pushMenu(difficultyMenuIds);
                }
                break;
            case 32:
                System.out.println("MENU_RESTART_LEVEL");
                pushMenu(restartMenuIds);
                break;
            case 33:
                openMenu();
                popSoftKeys();
                loadLevel(true);
                resetMenuIndices();
                break;
            case 34:
                requestMode(21, null);
                break;
            case 35:
                System.out.println("MENU_REPLAY_MISSION");
                selectSlot(1, true);
                requestMode(22, null);
                break;
            case 36:
                requestMode(19, new int[]{99998, 9998, 99998, 17, 1});
                popAction();
                setBusy(true);
                break;
            case 37:
                requestMode(23, new int[]{1});
                break;
            case 38:
                System.out.println("MENU_RESTART_LEVEL_CONFIRM");
                openMenu();
                popSoftKeys();
                popAction();
                if (mode != 18) {
                    recordAttempt(false);
                }
                loadLevel(false);
                resetMenuIndices();
                break;
            case 40:
                requestMode(19, new int[]{45, 54, command, 17, 1});
                break;
            case 76:
            case 77:
            case 78:
                chosenDifficulty = (byte) menuSelection;
                if (chosenLevel != -1) {
                    loadLevel(false);
                } else {
                    startNewGame((byte) 0);
                }
                break;
            case 99995:
                requestMode(19, new int[]{99995, 9995, 99995, 17, 1});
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


    public final void startNewGame(byte n) {
        setBusy(true);
        resetProgress();
        resetLevelResults();
        setTransition(false, 0, 0);
        // chosenDifficulty must be copied into savedDifficulty before runScript starts.
        savedDifficulty = chosenDifficulty;
        loadLevel(false);
    }


    /**
     * Rewrites the stacked arrays in place. Source arrays on menuStack other than those passed
     * separately keep their old values.
     */
    public final void replaceInAllStacks(int from, int to) {
        for (int i = 0; i < menuItemStack.size(); i++) {
            replaceValue(from, to, (int[]) menuItemStack.elementAt(i));
        }
    }


    public final void replaceValue(int from, int to, int[] targetIds) {
        for (int i = 0; i < targetIds.length; i++) {
            if (targetIds[i] == from) {
                targetIds[i] = to;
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
        for (int i = 0; i < savedSelections.size(); i++) {
            savedSelections.setElementAt(new Integer(0), i);
        }
    }


    /**
     * setSize(5) keeps existing entries, so saved selections survive a reset. Only slots added as
     * null are set to 0.
     */
    public final void resetMenu(int[] menuIds) {
        menuStack.removeAllElements();
        menuItemStack.removeAllElements();
        scrollTop = 0;

        savedSelections.setSize(5);
        for (int i = 0; i < savedSelections.size(); i++) {
            if (null == savedSelections.elementAt(i)) {
                savedSelections.setElementAt(new Integer(0), i);
            }
        }

        pushMenu(menuIds);

        textLines = null;
    }


    /**
     * Each of the 5 slots in savedSelections keeps the last selection for one menu depth. Writing slot
     * menuItemStack.size() before the push and reading slot menuItemStack.size() after it means at most 4
     * menus can be stacked.
     */
    public final void pushMenu(int[] menuIds) {
        // The current selection is saved for the depth being left, then the selection last used at
        // the new depth is restored. A matching laidOutMenus entry overrides it below.
        savedSelections.setElementAt(new Integer(menuSelection), menuItemStack.size());
        // filterEnabled runs twice: first with null to count the enabled ids, then to fill an
        // array of exactly that length. menuItemStack gets the filtered copy and menuStack keeps the
        // source array.
        int[] useable = new int[filterEnabled(menuIds, null)];
        filterEnabled(menuIds, useable);
        menuItemStack.push(useable);
        menuStack.push(menuIds);
        scrollTop = 0;

        menuSelection = ((Integer) savedSelections.elementAt(menuItemStack.size())).intValue();

        menuTextLines = null;
        int i = 0;
        // Menus are matched by reference, so callers must pass the same static arrays, not copies.
        // A menuLayouts row holds: initial selection, two soft key labels (both -1 keeps the
        // current ones), and a text id (negative for no text).
        for (i = 0; i < laidOutMenus.length; i++) {
            if (menuIds == laidOutMenus[i]) {
                menuSelection = menuLayouts[i][0];
                if (menuLayouts[i][1] != -1 || menuLayouts[i][2] != -1) {
                    pushSoftKeys(menuLayouts[i][1], menuLayouts[i][2]);

                }
                if (menuLayouts[i][3] >= 0) {
                    menuTextLines = wrapText(getString(menuLayouts[i][3]), 2, 223);
                }
                break;
            }
        }

        if (restartMenuIds == menuIds) {
            showMessage(getString(!campaignMode && levelStats[8] <= 0 ? 49 : 48));
        }

        if (quitMenuIds == menuIds) {
            showMessage(getString(!campaignMode && levelStats[8] <= 0 ? 51 : 50));
        }

        updateSelection();
    }


    /**
     * Undoes pushMenu. It saves the selection for the depth being left, restores soft keys if the
     * popped menu had set them, and shows the parent's text again. Stack.peek throws
     * EmptyStackException when nothing is stacked.
     */
    public final void popMenu() {
        savedSelections.setElementAt(new Integer(menuSelection), menuItemStack.size());
        int[] closedMenu = (int[]) menuStack.peek();

        menuItemStack.pop();
        menuStack.pop();
        int[] parent = menuStack.isEmpty() ? null : (int[]) menuStack.peek();
        scrollTop = 0;

        menuTextLines = null;
        for (int i = 0; i < laidOutMenus.length; i++) {
            if (closedMenu == laidOutMenus[i]) {
                if (menuLayouts[i][1] != -1 || menuLayouts[i][2] != -1) {
                    popSoftKeys();
                }
            } else if (parent == laidOutMenus[i] && menuLayouts[i][3] >= 0) {
                menuTextLines = wrapText(getString(menuLayouts[i][3]), 2, 223);
            }
        }

        // After the pop, menuItemStack.size() is the parent's depth, so this restores the selection the
        // parent had when the child was opened.
        menuSelection = ((Integer) savedSelections.elementAt(menuItemStack.size())).intValue();

        textLines = null;
    }


    public final void pushMenuWithSound(int[] menuIds) {
        changeMode(17, null);
        pushMenu(menuIds);
    }


    /**
     * The timer never goes below 0; resetTimer sets it back to 1000.
     */
    public final void reduceTimer(int amount) {
        pickupTimer = Math.max(0, pickupTimer - amount);
    }


    public final void resetTimer() {
        pickupTimer = 1000;
    }


    public final void drawHud(Graphics g) {
        if (null != player && !isScrollerOpen() && !isLevelOver() && !campaignMode) {
            switch (levels[currentLevel][5]) {
                case 0:
                case 1:
                    drawHealthHud(g);
                    break;
                case 2:
                    drawRemainingHud(g);
                    break;
                case 3:
                    drawCountdownHud(g);
                    break;
                default:
                    break;
            }
            drawSprite(g, 391, 9, 313);
        }
    }


    public final void drawHealthHud(Graphics g) {
        drawSprite(g, 416, 120, 313);
        // The bar width is 167 * energy / max. E.g. 50 of 100 gives 83. maxEnergy must not be
        // zero.
        drawClippedBar(g, 121, 313, 38, 309, 167 * player.energy / player.type.maxEnergy, 9, 413, 414);
        if (1 == levels[currentLevel][5]) {
            drawText(g, "" + levelStats[7] + "/" + 3, 0, 281, 312, 3, 16777215);
            // blinks while the timer runs
            if (pickupTimer == 0 || 0 == pickupTimer / 100 % 2) {
                // The clip top moves up by 14 per counter step out of 3. E.g. a counter of 2 gives
                // 319 - 28 = 291, revealing more of the front image.
                drawClippedBar(g, 227, 298, 216, 319 - 42 * levelStats[7] / 3, 23, 42, 418, 417);
            }
        }
        // Scales levelProgress against its 655360 maximum to a slider position between 0 and 154.
        drawSlider(g, 437, 115, 297, 431, 432, 46, 298, fromFixed(fixedDiv(154 * levelProgress, 655360)));
    }


    public final void drawRemainingHud(Graphics g) {
        drawSprite(g, 416, 120, 313);
        // Inverse of the health bar: full energy gives 0 and zero energy gives 159.
        drawSlider(g, 437, 139, 313, 438, 439, 67, 313,
                159 * (player.type.maxEnergy - player.energy) / player.type.maxEnergy);
    }


    public final void drawCountdownHud(Graphics g) {
        drawSprite(g, 416, 120, 313);
        drawClippedBar(g, 125, 312, 20, 308, 211 * player.energy / player.type.maxEnergy, 9, 409, 410);
    }


    public final void drawSlider(Graphics g, int frameImage, int frameX, int frameY, int trackImage,
            int knobImage, int trackX, int trackY, int value) {
        drawSprite(g, frameImage, frameX, frameY);
        // The knob's width is subtracted so the knob is centred on value. The track image width is
        // the tile step and must not be zero.
        int length = value - imageWidth(knobImage) / 2;
        short step = imageWidth(trackImage);
        // viewRect holds the saved clip. Any nested saveClip using it would overwrite it before
        // restoreClip.
        saveClip(g, viewRect);
        g.setClip(trackX, g.getClipY(), length, g.getClipHeight());
        // the track is tiled up to the knob position
        for (int i = 0; i <= length / step; i++) {
            drawSprite(g, trackImage, trackX + i * step + step / 2, trackY);
        }
        restoreClip(g, viewRect);
        drawSprite(g, knobImage, trackX + length, trackY);
    }


    public final void drawClippedBar(Graphics g, int x, int y, int clipX, int clipY, int clipWidth,
            int clipHeight, int backImage, int frontImage) {
        saveClip(g, viewRect);
        drawSprite(g, backImage, x, y);
        // The clip offsets are relative to the clip in effect on entry, so only part of the front
        // image shows over the back image.
        g.setClip(g.getClipX() + clipX, g.getClipY() + clipY, clipWidth, clipHeight);
        drawSprite(g, frontImage, x, y);
        restoreClip(g, viewRect);
    }


    public final void initLevel() {
        currentTransform = TRANSFORMS[0];
        clipX = 0;
        clipY = 0;
        viewWidth = clipW;
        viewHeight = clipH;
        flags |= 0x1001;
        resetActors();
        resetTargets();
        initTriggers();
        resetCounters();
        releaseResources();
        loadResources(modeArgs[1]);
        advanceLoadProgress(800);
        try {
            // Loading errors are swallowed, so a broken level entry still goes on with partial
            // data. modeArgs[2] selects the entry in /Levels.bin.
            DataInputStream stream = openResource("/Levels.bin", modeArgs[2]);
            loadActorRecords(stream);
            advanceLoadProgress(850);
            readTriggers(stream);
            stream.close();
        } catch (Exception e) {
        }
        levelPhase = 0;
        unitsToFill = 0;
        levelProgress = 0;
        leader = null;
        hasTarget = false;
        advanceLoadProgress(900);
        setPhase((byte) 1);
        advanceLoadProgress(950);
        centerOnActors(true);
        updateCamera(0, false);
        advanceLoadProgress(1000);
        // The event is fired before saved progress is restored, and restoring happens only when
        // levelStats[8] is positive.
        dispatchCommand(-1, 35, levelStats[8], 0);
        if (levelStats[8] > 0) {
            restoreProgress();
        }
    }


    public final void activateLevel() {
        activate();
    }


    public final void restoreProgress() {
        restoreTriggerFlags();
        restoreCheckpoint();
    }


    public final void unloadLevel() {
        endScript();
        clearActors();
        clearTargets();
        releaseTriggers();
        releaseLiftedActors();
        unloadTileMap();
    }


    public final void updateLevel(int elapsed) {
        if (!hideHud) {
            reduceTimer(elapsed);
        }
        if (1 != levelPhase) {
            updatePlayerAttack(elapsed);
        }
        Vector sprites = activeSprites;
        // The size is read once. Actors must not be added or removed while looping; dead ones are
        // removed afterwards by removeDead.
        int size = sprites.size();
        for (int i = 0; i < size; i++) {
            Actor actor = (Actor) sprites.elementAt(i);
            if (actor != player && actor.intersects(player)) {
                switch (actor.type.type) {
                    case 0:
                        playSound(10);
                        player.addEnergy(fixedMul(actor.energy, getDifficultyValue(1)), false);
                        break;
                    // Type 44 gives no effect but still fires the event below.
                    case 44:
                        break;
                    default:
                        if (actor.hasFlag(32768)) {
                            resetTimer();
                            showMessageWithFlags(getString(199), 12);
                            levelStats[7]++;
                            break;
                        }
                        if (actor.hasState(12) && 1 == actor.type.team) {
                            destroyEntity(actor);
                            break;
                        }
                        // Actors matching no rule skip scheduleCommand.
                        continue;
                }
                scheduleCommand(0, -1, 0, actor.id, 0);
            }
        }
        removeDead();
        switch (levelPhase) {
            case 0:
                // The fight (phase 0) lasts while a target is in range or an attack is pending.
                if (!hasTargets() && 0 == effectCount) {
                    setPhase((byte) 1);
                }
                break;
            case 1:
                // A target in range starts the fight; the pilot goes on to the zone meanwhile.
                refreshTargets(elapsed);
                if (hasTargets()) {
                    setPhase((byte) 0);
                    break;
                }
                if (!isFlagSet(8)) {
                    updateLeader();
                }
                if (!player.isBusy()) {
                    player.setAction(21);
                    if (null != player.zone) {
                        int[] zoneCenter = player.zone.getCenter();
                        player.moveTo(zoneCenter[0], zoneCenter[1]);
                        return;
                    }
                }
                break;
            case 2:
                updateLiftChallenge(elapsed);
                updateRetreat(elapsed);
                break;
            default:
                break;
        }
    }


    public final void paintLevel(Graphics g) {
        paintLiftBars(g);
        if (!hideHud) {
            drawHud(g);
        }
    }


    public final void updateLeader() {
        if (null != player && null != player.zone && null != player.zone.area) {
            int[] area = player.zone.area[0];
            // The current leader is kept while it stays outside the area and lacks flag 8.
            if (null != leader && !traceLine(area, leader.position, null, null, 1) && !leader.hasFlag(8)) {
                return;
            }
            leader = null;
            hasTarget = false;
            Vector sprites = activeSprites;
            int size = sprites.size();
            // the first unit found outside the zone becomes the leader
            for (int i = 0; i < size; i++) {
                Actor actor = (Actor) sprites.elementAt(i);
                if (actor.type.isUnit() && !actor.hasFlag(8)) {
                    // hasTarget becomes true if any unit without flag 8 exists, even when none is
                    // outside the area.
                    hasTarget = true;
                    if (!traceLine(area, actor.position, null, null, 1)) {
                        leader = actor;
                        return;
                    }
                }
            }
        }
    }


    public final void updateProgress(Actor actor) {
        // unitsToFill 0 disables progress and also avoids dividing by zero. Each unit moves progress
        // by 10.0 / unitsToFill. E.g. unitsToFill 4 gives steps of 2.5 (163840), so 4 units fill or
        // empty it.
        if (0 != unitsToFill && actor.type.isUnit()) {
            // progress is a 16.16 fixed-point value between 0 and 10.0
            switch (levelPhase) {
                case 0:
                    levelProgress = Math.max(0, levelProgress - fixedDiv(655360, unitsToFill));
                    return;
                case 1:
                    levelProgress = Math.min(655360, levelProgress + fixedDiv(655360, unitsToFill));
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
                    actionArgs[i] = readWaves(stream);
                    break;
                case 1:
                    actionArgs[i] = readHunter(stream);
                    break;
                case 2:
                    actionArgs[i] = readGrid(stream);
                    break;
                case 3:
                    actionArgs[i] = readBonus(stream);
                    break;
                case 4:
                    actionArgs[i] = readBoss(stream);
                    break;
                case 5:
                    actionArgs[i] = new Integer(stream.readByte());
                    break;
                case 6:
                    actionArgs[i] = readSpawners(stream);
                    break;
                case 7:
                    actionArgs[i] = readMoveData(stream);
                    break;
                case 8:
                    actionArgs[i] = new int[]{stream.readInt(), stream.readInt(), stream.readInt()};
                    break;
                case 9:
                    actionArgs[i] = readLevelIndex(stream);
                    break;
                case 10:
                    actionArgs[i] = readSceneData(stream);
                    break;
                case 12:
                    actionArgs[i] = readIntPairs(stream);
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
        advanceLoadProgress(800);
        try {
            DataInputStream stream = openResource("/Levels.bin", modeArgs[2]);
            loadActionScript(stream);
            advanceLoadProgress(850);
            stream.close();
        } catch (Exception e) {
        }
        // Resources are reloaded only when the script names a set other than 0.
        if (0 != modeArgs[1]) {
            releaseResources();
            loadResources(modeArgs[1]);
        }
        // -1 means no action has started yet. endScript skips finishAction for it.
        actionIndex = -1;
        startActions();
    }


    public final void endScript() {
        removeActor(anchor);
        anchor = null;
        // A level that endLevel already stopped is stopped again on leaving its mode.
        if (null != actionArgs && actionIndex >= 0 && actionIndex < actionArgs.length) {
            finishAction(actionIndex);
        }
        if (hasTileMap) {
            unloadTileMap();
        }
        actionArgs = null;
        actionTypes = null;
        actionIndex = -1;
    }


    public final void updateScript(int elapsed) {
        // All pending actions are advanced within one frame before the current one runs.
        // advanceAction must eventually clear actionPending or this loop never ends.
        while (actionPending) {
            advanceAction();
        }
        updateAction(elapsed, actionIndex);
    }


    public final void paintScript(Graphics g) {
        if (null == player) {
            return;
        }
        paintAction(g, actionIndex);
    }


    public final void setScrollBounds(int x1, int y1, int x2, int y2) {
        scrollBoundX1 = offsetXFor(x1, y1);
        scrollBoundY1 = offsetYFor(x1, y1);
        scrollBoundX2 = offsetXFor(x2, y2);
        scrollBoundY2 = offsetYFor(x2, y2);
    }


    public final boolean scrollToTarget(int unusedDt) {
        if (null == anchor) {
            return false;
        }

        deltaX = 0;
        deltaY = 0;
        // Depending on which side of the bounds the anchor is, the view moves by the full
        // projected width and height of the bounds, one way or the other. Inside the bounds
        // nothing moves.
        if (anchor.position[1] < scrollBoundY2) {
            deltaX = scrollBoundX1 - scrollBoundX2;
            deltaY = scrollBoundY1 - scrollBoundY2;
        } else if (anchor.position[1] > scrollBoundY1) {
            deltaX = scrollBoundX2 - scrollBoundX1;
            deltaY = scrollBoundY2 - scrollBoundY1;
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
        moveEffects(dx, dy);
    }


    public final void resumeAtCheckpoint() {
        // Replays the first levelStats[8] actions and the saved variables, then continues with the
        // next action.
        for (int i = 0; i < levelStats[8]; i++) {
            fastForwardAction(i);
        }
        restoreTriggerFlags();
        actionIndex = levelStats[8];
        advanceAction();
    }


    /**
     * Adds 80 charge per 1000 units of elapsedMs, truncated. For example, elapsedMs = 50 adds 4 and 12 adds 0.
     * The message and effect fire only on the call that reaches maxCharge, because later calls
     * fail the outer check.
     */
    public final void regenCharge(int elapsedMs)
    {
        if (this.charge < BaseScreen.maxCharge) {
            this.charge = Math.min(this.charge + elapsedMs * 80 / 1000, BaseScreen.maxCharge);
            if (BaseScreen.maxCharge == this.charge) {
                showMessageWithFlags(getString(198), 12);
                scheduleCommand(2000, -1, 39, 0, 0);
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
        this.towerData = (int[][]) obj;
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
        this.shotCooldown = 0;
    }


    public final void releaseGrid() {
        for (int i = 0; i < this.towers.length; i++)
            removeActor(this.towers[i]);

        this.towerData = null;
        this.towerGrid = null;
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

        shotCooldown = Math.max(0, shotCooldown - dt);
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
        else if (isKeyPressed(8) && 0 == shotCooldown && canShootTower()) {
            // canShootTower has already confirmed that a settled tower sits under the cursor, so npc is
            // non-null here. The shot refreshes that tower's lifetime from column 1 of its row.
            int dx = cellToX(cursorColumn) - anchorX;
            int dy = cellToY(cursorRow) - anchorY;
            Actor npc = towerGrid[cursorColumn][cursorRow];
            scratchA[0] = player.position[0] + offsetXFor(dx, dy);
            scratchA[1] = player.position[1] + offsetYFor(dx, dy);
            scratchA[2] = 0;
            player.fireProjectile(0, scratchA, npc.id, 0);
            hitTower(npc);
            shotCooldown = 0;
            if (null != npc)
                npc.energy = towerData[npc.tag][1];
        }
        for (int i = 0; i < towers.length; i++) {
            Actor npc = towers[i];
            // Towers already at zero health are skipped. This keeps detachTower from running a
            // second time for the same tower.
            if (null == npc || npc.hasFlag(8) || 0 == npc.energy)
                continue;
            // Lifetime drains only while the tower is not moving. On expiry the tower flies back
            // to its spawn point, fires at the player and leaves the grid.
            if (0 == npc.moveMode)
                npc.energy = Math.max(0, npc.energy - dt);
            if (0 == npc.energy) {
                int dx = towerData[npc.tag][2] - anchorX;
                int dy = towerData[npc.tag][3] - anchorY;
                npc.moveMode = 2;
                npc.moveTo(player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy));
                npc.fireAt(player.position, 0);
                detachTower(npc, 3200);
            }
        }

    }


    public final void drawCursor(Graphics graphics) {
        BaseScreen.drawSprite(graphics, canShootTower() ? 999 : 998, cellToX(cursorColumn), cellToY(cursorRow));
        drawPlayerShip(graphics);
    }


    /**
     * Centre of a grid column in screen units. Column 0 gives 39 and column 4 gives 199.
     */
    public final int cellToX(int gridColumn) {
        return 19 + gridColumn * 40 + 20;
    }


    /**
     * Centre of a grid row in screen units. Row 0 gives 20 and row 2 gives 118.
     */
    public final int cellToY(int gridRow) {
        return -4 + gridRow * 49 + 24;
    }


    public final void spawnTower(int i) {
        int[] cell = towerData[i];
        int dx = cell[2] - anchorX;
        int dy = cell[3] - anchorY;
        Actor npc = spawnActorAt(12, false, 0,
                player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy), 0);
        // gridCell records the grid cell so that detachTower can clear it later. If two rows
        // name the same cell, the later tower takes the cell entry.
        towers[i] = npc;
        levelStats[6]++;
        npc.tag = i;
        npc.energy = cell[1];
        npc.gridCell[0] = -1;
        npc.gridCell[1] = -1;
        int column = cell[4];
        int row = cell[5];
        towerGrid[column][row] = npc;
        npc.gridCell[0] = column;
        npc.gridCell[1] = row;
        dx = cellToX(column) - anchorX;
        dy = cellToY(row) - anchorY;
        npc.moveMode = 2;
        npc.moveTo(player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy));
    }


    public final void hitTower(Actor npc) {
        detachTower(npc, 1000);
        levelStats[5]++;
        BaseScreen.vibrate(700);
    }


    public final boolean canShootTower() {
        Actor npc = towerGrid[cursorColumn][cursorRow];
        if (null != npc && 0 == npc.moveMode)
            return true;
        return false;
    }


    /**
     * Must run once per tower. Each call lowers towersLeft, and when the count reaches zero a
     * single command 28 is scheduled with commandDelay as its delay: 3200 on expiry, 1000 on sale.
     */
    public final void detachTower(Actor npc, int commandDelay) {
        int cellColumn = npc.gridCell[0];
        int cellRow = npc.gridCell[1];
        if (cellColumn >= 0 && cellRow >= 0)
            towerGrid[cellColumn][cellRow] = null;
        towersLeft--;
        if (0 == towersLeft)
            scheduleCommand(commandDelay, -1, 28, 0, 0);
    }


    /**
     * Format is an int duration, a short row count, then five ints per row. Column 0 is the fire
     * interval. Columns 1 and 2 are the start point. Columns 3 and 4 are the end point. The
     * Object[] order must match what loadSpawners unpacks.
     */
    public final Object readSpawners(DataInputStream dataInputStream) throws IOException {
        int durationMs = dataInputStream.readInt();
        int[][] rows = new int[dataInputStream.readShort()][];
        for (int j = 0; j < rows.length; j++) {
            rows[j] = new int[5];
            for (int k = 0; k < 5; k++)
                rows[j][k] = dataInputStream.readInt();

        }

        return new Object[]{
                new Integer(durationMs), rows
        };
    }


    public final void loadSpawners(Object obj) {
        spawnDuration = ((Integer) ((Object[]) obj)[0]).intValue();
        spawnerData = (int[][]) ((Object[]) obj)[1];
        spawnTimeLeft = spawnDuration;
        spawners = new Actor[spawnerData.length];
        for (int i = 0; i < spawners.length; i++) {
            int dx = spawnerData[i][1] - anchorX;
            int dy = spawnerData[i][2] - anchorY;
            spawners[i] = spawnActorAt(12, false, 0,
                    player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy), 0);
            int travelX = spawnerData[i][3] - spawnerData[i][1];
            int travelY = spawnerData[i][4] - spawnerData[i][2];
            // tag is reused as the countdown to the next shot and starts at the full
            // interval. Each spawner is sent from its start point toward its end point.
            spawners[i].moveMode = 2;
            spawners[i].moveTo(spawners[i].position[0] + offsetXFor(travelX, travelY), spawners[i].position[1] + offsetYFor(travelX, travelY));
            spawners[i].tag = spawnerData[i][0];
        }

    }


    public final void allocLayers() {
        backLayer = createFloaters(6, 960);
        frontLayer = createFloaters(6, 961);
    }


    public final void freeSpawners() {
        for (int i = 0; i < spawners.length; i++)
            removeActor(spawners[i]);

        spawners = null;
        spawnerData = null;
    }


    public final void clearLayers() {
        backLayer = null;
        frontLayer = null;
    }


    public final void updateLayers(int elapsedMs) {
        // The front factor (98304) is larger than the back factor (78643), so the front layer
        // scrolls further than the back one.
        moveFloaters(elapsedMs, backLayer, BaseScreen.fixedMul(327680, 78643), 960);
        moveFloaters(elapsedMs, frontLayer, BaseScreen.fixedMul(327680, 98304), 961);
    }


    public final void updateSpawners(int dt) {
        if (spawnTimeLeft > 0) {
            spawnTimeLeft = Math.max(0, spawnTimeLeft - dt);
            for (int i = 0; i < spawners.length; i++) {
                // Spawners count down only while they are not moving. Each shot aims 655360 up the
                // y axis from the spawner, and the interval is then reloaded.
                if (0 == spawners[i].moveMode)
                    spawners[i].tag = Math.max(0, spawners[i].tag - dt);
                if (0 == spawners[i].tag) {
                    BaseScreen.copyVector(scratchA, spawners[i].position);
                    scratchA[1] -= 655360;
                    spawners[i].fireAt(scratchA, 0);
                    spawners[i].tag = spawnerData[i][0];
                }
            }

            if (0 == spawnTimeLeft)
                resetSpawners();
        } else if (0 == player.moveMode) {
            int i;
            // The empty loop stops at the first spawner still moving. The stage advances only when
            // every spawner and the player have settled.
            for (i = 0; i < spawners.length && 0 == spawners[i].moveMode; i++)
                ;
            if (spawners.length == i)
                requestNextAction();
        }
        // The player is steered while the wave runs and afterwards until settled.
        if (spawnTimeLeft > 0 || !isSettled(player))
            steerPlayer(180224);
    }


    public final void renderStage(Graphics graphics, byte layerIndex) {
        if (1 != layerIndex)
            return;
        leaveViewSpace(graphics);
        int shakeOffset = 0;
        if (isShaking()) {
            shakeOffset = toScreenY(0, shakeOffsetY, 0);
            // The same shake offset is applied to both axes. It is undone before enterViewSpace
            // so that world drawing is not shifted.
            graphics.translate(shakeOffset, shakeOffset);
        }
        drawFloaters(graphics, backLayer, 960);
        drawFloaters(graphics, frontLayer, 961);
        if (isShaking())
            graphics.translate(-shakeOffset, -shakeOffset);
        enterViewSpace(graphics);
    }


    public final void drawPanel(Graphics graphics) {
        drawPlayerShip(graphics);
    }


    public final void resetSpawners() {
        for (int i = 0; i < spawners.length; i++) {
            // This is the reverse of the move in loadSpawners (start minus end), so spawners return
            // to their start points.
            int dx = spawnerData[i][1] - spawnerData[i][3];
            int dy = spawnerData[i][2] - spawnerData[i][4];
            spawners[i].moveMode = 2;
            spawners[i].moveTo(spawners[i].position[0] + offsetXFor(dx, dy), spawners[i].position[1] + offsetYFor(dx, dy));
        }

    }


    public final void triggerWipe() {
        setShake(1000, 39321);
    }


    public final void resetLevel() {
        flags |= 0x600000;
        currentTransform = TRANSFORMS[2];
        // Particles and the emitter are cleared after resetHud and before setupBackground, so no
        // trail from the previous attempt carries over. If levelStats[8] is positive the whole run
        // restarts; otherwise the next action follows.
        resetHud();
        particles.removeAllElements();
        emitterSource = null;
        setupBackground();
        if (levelStats[8] > 0) {
            resumeAtCheckpoint();
            return;
        } else {
            advanceAction();
            return;
        }
    }


    public final void stopLevel() {
        unloadLevel();
        releaseBackground();
        particles.removeAllElements();
        emitterSource = null;
    }


    public final void updateParticles(int dt)
    {
        updateScroller(dt);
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


    public final void paintTowerLevel(Graphics graphics) {
        if (null == player || isScrollerOpen())
            return;
        if (0 == topActionType())
            return;
        drawBottomBar(graphics);
        paintScript(graphics);
        if (4 == currentActionType())
            return;
        // The bar edge moves 27 pixels between empty and full health. Full health gives clipY +
        // 317 and zero gives clipY + 290. maxEnergy must be nonzero.
        int barTop = graphics.getClipY() + (290 + (27 * player.energy) / player.type.maxEnergy);
        drawClippedBar(graphics, 225, 303, graphics.getClipX(), barTop,
                        graphics.getClipWidth(), graphics.getClipHeight(), 389, 388);
    }


    public final void drawParticlesIfVisible(Graphics graphics, byte layerIndex) {
        if (1 != layerIndex)
            return;
        paintParticleList(graphics);
    }


    public final void startEmitter(Actor source, int offsetX1, int offsetY1, int offsetX2, int offsetY2, int sprite, int intervalMs, int life, int prefill, int side)
    {
        emitterSource = source;
        emitOffsetX1 = offsetX1;
        emitOffsetY1 = offsetY1;
        emitOffsetX2 = offsetX2;
        emitOffsetY2 = offsetY2;
        particleSprite = sprite;
        emitInterval = intervalMs;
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
     * Particle layout is {x, y, sprite, remaining life}. offsetPair == 0 selects the first offset pair; any
     * other value selects the second.
     */
    public final void addParticle(int offsetPair, int sourceX, int sourceY, int lifeMs)
    {
        int particleX = sourceX;
        int particleY = sourceY;
        if(0 == offsetPair)
        {
            particleX += emitOffsetX1;
            particleY += emitOffsetY1;
        } else
        {
            particleX += emitOffsetX2;
            particleY += emitOffsetY2;
        }
        particles.addElement(new int[] {
            particleX, particleY, particleSprite, lifeMs
        });
    }


    public final void advanceParticles(int elapsedMs)
    {
        for(int j = 0; j < particles.size(); j++)
        {
            int particle[] = (int[])particles.elementAt(j);
            particle[3] -= elapsedMs;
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
            emitTimer = Math.max(0, emitTimer - elapsedMs);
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
            int drawX = toScreenX(particle[0], particle[1], 0);
            int drawY = toScreenY(particle[0], particle[1], 0);
            BaseScreen.drawSprite(g, particle[2], drawX, drawY);
        }

    }


    public final void flashScreen() {
        setShake(1000, 39321);
    }


    public final void updateScroll(int elapsedMs) {
        int scrollStep = BaseScreen.fixedMul(327680, BaseScreen.fixRatio(0, elapsedMs, 1000));
        anchor.position[1] -= scrollStep;
        // The player's y is pinned to the anchor. Heading is forced upward only when the player is
        // not in a scripted move.
        player.position[1] = anchor.position[1] + playerOffsetY;
        if (0 == player.moveMode)
            player.setHeading(BaseScreen.direction(0, -1));
    }


    /**
     * Format is an int x offset from sceneOriginX + playerOffsetX, then a short delay before the drop appears.
     */
    public final Object readBonus(DataInputStream dataInputStream) throws IOException
    {
        int[] values = new int[2];
        values[0] = dataInputStream.readInt();
        values[1] = dataInputStream.readShort();
        return values;
    }


    public final void loadBonus(Object obj) {
        bonusData = (int[]) obj;
        bonusDrop = null;
        waveTimer = bonusData[1];
        bonusFireTimer = 1500;
    }


    public final void releaseBonus() {
        removeActor(bonusDrop);
        bonusDrop = null;
        bonusData = null;
    }


    public final void updateBonus(int elapsedMs) {
        updateScroll(elapsedMs);
        bonusFireTimer = Math.max(0, bonusFireTimer - elapsedMs);
        if (null != bonusDrop) {
            // Collecting the drop ends the bonus. The return skips steering for that update.
            if (player.collides(bonusDrop.position[0], bonusDrop.position[1], 30 << 12)) {
                stopEmitter();
                removeActor(bonusDrop);
                bonusDrop = null;
                requestNextAction();
                return;
            }
            // The drop fires 65536 down the y axis, and only while it is still above the player.
            if (0 == bonusFireTimer && bonusDrop.position[1] < player.position[1]) {
                BaseScreen.copyVector(scratchA, bonusDrop.position);
                scratchA[1] = scratchA[1] + 65536;
                bonusDrop.fireAt(scratchA, 0);
                bonusFireTimer = 1500;
            }
        }
        steerPlayer(90112 * 2);
        if (null == bonusDrop) {
            waveTimer = Math.max(0, waveTimer - elapsedMs);
            if (0 == waveTimer)
                createBonus();
        }
    }


    public final void createBonus() {
        int dy = offsetYFor(0, 0 - anchorY);
        // The drop spawns 131072 above the top of the view, then moves 983040 down the y axis.
        bonusDrop = spawnActorAt(21, false, 0, sceneOriginX + playerOffsetX + bonusData[0], player.position[1] + dy - 131072, 0);
        startEmitter(bonusDrop, -19660, 26214, 19660, 26214, 361, 300, 4000, 655360, 0);
        bonusDrop.moveMode = 2;
        bonusDrop.moveTo(bonusDrop.position[0], bonusDrop.position[1] + 983040);
    }


    /**
     * Format is an int spawn distance ahead of the anchor, a short multiplier for the timed phase,
     * and a byte and a short for createKeySequence.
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
        bossData = (int[]) obj;
        boss = spawnActorAt(22, false, 0, anchor.position[0], anchor.position[1] - bossData[0], 0);
        boss.setState(3);
        startEmitter(boss, -26214, 32768, 26214, 32768, 360, 600, 8000, 655360, 0);
        effectCount = 2600;
        bossPhase = 0;
        bossChallenge = null;
    }


    public final void releaseBoss() {
        BaseScreen.setKeyMode(1);
        chainSegments.clear();
        removeActor(boss);
        boss = null;
        bossData = null;
        bossChallenge = null;
    }


    public final void updateBoss(int dt) {
        // While flag 8 is clear, the boss moves by speed * dt / 1000 per update. The chain origin
        // follows it.
        if (!boss.hasFlag(8))
            boss.position[1] += BaseScreen.fixedMul(boss.type.speed, BaseScreen.fixRatio(0, dt, 1000));
        chainStartX = boss.position[0] + 65536 + 256;
        chainStartY = boss.position[1];
        advancePath(dt);
        updateBossState(dt);
    }


    public final void drawBoss(Graphics g)
    {
        enterViewSpace(g);

        int startX = chainStartX;
        int startY = chainStartY;

        g.setColor(0);

        // each chain segment is stored as a (length, angle) pair
        for(int i = 0; i < chainSegments.size; i += 2)
        {
            int targetX = startX + BaseScreen.fixedMul(BaseScreen.cos(chainSegments.data[i + 1]), chainSegments.data[i + 0]);
            int targetY = startY + BaseScreen.fixedMul(BaseScreen.sin(chainSegments.data[i + 1]), chainSegments.data[i + 0]);

            int fromX = toScreenX(startX, startY, 0);
            int fromY = toScreenY(startX, startY, 0);
            int toX = toScreenX(targetX, targetY, 0);
            int toY = toScreenY(targetX, targetY, 0);

            g.drawLine(fromX, fromY, toX, toY);

            startX = targetX;
            startY = targetY;
        }

        if(!boss.hasFlag(8))
            BaseScreen.drawSprite(g, 35, screenXOf(boss.position), screenYOf(boss.position));

        leaveViewSpace(g);

        switch(bossPhase)
        {
        case 2:
            if(bossChallenge[5] != bossChallenge[0])
            {
                drawKeySequence(g, bossChallenge, 133, 303, 3);
                // The filled width is the completed share of the bar. For example, [0] = 10, [5] =
                // 4 and an image width of 60 fill 36. The bar is centred on x = 115.
                int stepsDone = bossChallenge[0] - bossChallenge[5];
                int stepsTotal = bossChallenge[0];
                short barWidth = BaseScreen.imageWidth(442);
                drawClippedBar(g, 115, 281, 115-barWidth/2, 0, (stepsDone * barWidth)/stepsTotal, g.getClipHeight(), 442, 441);
                return;
            }
            break;
        case 3:
            drawPanel(g, bossChallenge);
            return;
        case 4:
        case 5:
        case 6:
            BaseScreen.drawSprite(g, 74, 119, 95);
            BaseScreen.drawText(g, getString(6 != bossPhase ? 226 : 225), 2, 119, 95, 3, 10544895);
            break;
        default:
            break;
        }
    }


    public final boolean bossCrossedLine()
    {
        int dxNow = boss.position[0] - player.position[0];
        int dxLast = boss.position[0] - player.lastPosition[0];
        // A sign change in the x difference between the last and current player positions means
        // the player passed the boss's x on this update.
        if(BaseScreen.sign(dxNow) != BaseScreen.sign(dxLast))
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
        int orbitAngle = 0;
        // the remaining nodes lie on a circle around the boss
        for(byte node = 1; node <= length-1; node++)
        {
            int tx = centerX + BaseScreen.fixedMul(262144, BaseScreen.cos(orbitAngle));
            int ty = centerY + BaseScreen.fixedMul(262144, BaseScreen.sin(orbitAngle));
            orbitAngle -= 21672;
            nodes[node][0] = tx;
            nodes[node][1] = ty;
            nodes[node][2] = player.position[2];
            nodes[node][3] = 1 != node ? 0 : 1;
        }

        player.path = nodes;
        player.initPath();
        player.setHeading(player.pathHeading(0));
        player.startPath();
        player.moveMode = 2;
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
        int shiftX = boss.position[0] - anchor.position[0];
        int shiftY = boss.position[1] - anchor.position[1];
        anchor.position[0] += shiftX;
        anchor.position[1] += shiftY;
        if(null != player.path)
        {
            for(int k = 0; k < player.path.length; k++)
            {
                player.path[k][0] += shiftX;
                player.path[k][1] += shiftY;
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
            effectCount = Math.max(0, effectCount - dt);
            if (0 == effectCount) {
                BaseScreen.copyVector(scratchA, boss.position);
                scratchA[1] = scratchA[1] + 65536;
                boss.fireAt(scratchA, 0);
                effectCount = 2600;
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
                bossChallenge = createKeySequence(bossData[3], bossData[2], 1);
                bossPhase = 2;
            }
            break;
        case 2:
            trackBoss();
            int rc = updateKeySequence(dt, bossChallenge);
            if (1 == rc) {
                // The time limit is the whole travel time from node 1's path position to the end,
                // times 1000, times bossData[1]. For example, 10.0 units at speed 5.0 with a
                // multiplier of 3 gives 6000.
                bossChallenge = createTimedState(30, 180, BaseScreen.fromFixed(BaseScreen.fixedDiv(player.pathLength - player.path[1][4], player.type.speed)) * 1000 * bossData[1], 250, bossData[1]);
                bossPhase = 3;
            } else if (2 == rc)
                failBossChallenge(1);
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
                scheduleCommand(boss.stateDuration(5), -1, 37, 1500, 39321);
                scheduleCommand(boss.stateDuration(5), boss.id, 21, 25, 0);
                stopEmitter();
                resetPath();
            } else if (2 == rc) {
                resetPath();
                bossChallenge = createKeySequence(bossData[3], bossData[2], 1);
                failBossChallenge(2);
            }
            break;
        case 4:
            // The player and anchor are moved 327680 above the boss once the player stops or is
            // still in the first half of the path.
            if (player.isStopped() == true || player.pathProgress < player.pathLength / 2) {
                int exitX = anchor.position[0];
                int exitY = boss.position[1] - 327680;
                player.moveMode = 2;
                player.moveTo(exitX + playerOffsetX, exitY);
                anchor.moveMode = 2;
                anchor.moveTo(exitX, exitY - playerOffsetY);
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
                bossPhase = !bossInRange() ? 1 : jobTotal;
            break;
        default:
            break;
        }
        // Phases 4 and 5 keep key mode 9, which is set at defeat. Every other phase restores mode
        // 1 on each update.
        if (bossPhase < 4 || bossPhase == 6)
            BaseScreen.setKeyMode(1);
    }


    public final void advancePath(int unusedDt) {
        this.chainPivotX = this.chainStartX;
        this.chainPivotY = this.chainStartY;
        int x = this.chainStartX;
        int y = this.chainStartY;
        int index = 0;
        int segmentIndex = 0;
        while (index < this.chainSegments.size) {
            int savedAngle = this.chainSegments.data[index + 1];
            if (segmentIndex >= this.fixedSegments) {
                this.chainSegments.data[index + 1] = BaseScreen.direction(this.player.position[0] - x, this.player.position[1] - y);
            }
            int endX = x + BaseScreen.fixedMul(BaseScreen.cos(this.chainSegments.data[index + 1]), this.chainSegments.data[index + 0]);
            int endY = y + BaseScreen.fixedMul(BaseScreen.sin(this.chainSegments.data[index + 1]), this.chainSegments.data[index + 0]);
            if (segmentIndex >= this.fixedSegments && isNear(this.anchor.position, 65536, x, y, endX, endY)) {
                this.chainSegments.data[index + 1] = savedAngle;
                this.fixedSegments = Math.max(segmentIndex, this.fixedSegments + 1);
                endX = x + BaseScreen.fixedMul(BaseScreen.cos(this.chainSegments.data[index + 1]), this.chainSegments.data[index + 0]);
                endY = y + BaseScreen.fixedMul(BaseScreen.sin(this.chainSegments.data[index + 1]), this.chainSegments.data[index + 0]);
                this.chainPivotX = endX;
                this.chainPivotY = endY;
            }
            y = endY;
            x = endX;
            index += 2;
            segmentIndex++;
        }
        this.chainEndX = x;
        this.chainEndY = y;
    }


    public final void checkPathEnd() {
        int dist = BaseScreen.distance(this.chainEndX - this.chainPivotX, this.chainEndY - this.chainPivotY);
        int targetDist = BaseScreen.distance(this.player.position[0] - this.chainPivotX, this.player.position[1] - this.chainPivotY);
        if (dist >= targetDist) {
            return;
        }
        appendPathPoints(targetDist - dist, 0 == this.chainSegments.size ? BaseScreen.direction(this.player.position[0] - this.chainEndX, this.player.position[1] - this.chainEndY) : this.chainSegments.data[(this.chainSegments.size - 2) + 1]);
    }


    public final void resetPath() {
        this.chainSegments.clear();
        this.fixedSegments = 0;
        this.chainPivotX = this.chainStartX;
        this.chainPivotY = this.chainStartY;
        this.chainEndX = this.chainStartX;
        this.chainEndY = this.chainStartY;
    }


    public final void appendPathPoints(int length, int value) {
        int steps = length / 13107;
        for (int k = 0; k < steps; k++) {
            this.chainSegments.add(13107);
            this.chainSegments.add(value);
        }
    }


    public final boolean isNear(int[] point, int radius, int x1, int y1, int x2, int y2) {
        if (BaseScreen.distance(point[0] - x1, (point[1] - 32768) - y1) < radius) {
            return true;
        }
        if (BaseScreen.distance(point[0] - x2, (point[1] - 32768) - y2) < radius) {
            return true;
        }
        return false;
    }


    public final void failBossChallenge(int resumePhase) {
        this.jobTotal = resumePhase;
        this.bossPhase = 6;
        this.player.stateTimer = 2500;
    }


    public final Object readIntPairs(DataInputStream dis) throws IOException {
        int[][] pairs = new int[dis.readShort()][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new int[2];
            pairs[i][0] = dis.readShort();
            pairs[i][1] = dis.readShort();
        }
        return pairs;
    }


    public final void placeMarkers(Object data) {
        int[][] markers = (int[][]) data;
        for (int k = 0; k < markers.length; k++) {
            int x = markers[k][0];
            int y = markers[k][1];
            spawnActorAt(71, false, 0, offsetXFor(x, y), offsetYFor(x, y), 0);
        }
        requestNextAction();
    }


    public final void restoreMarkers(Object data) {
        placeMarkers(data);
    }


    public final void readKeySequences(DataInputStream dis) throws IOException {
        keySequences = BaseScreen.readShortArray3(dis);
    }


    public static final void drawKeyIcon(Graphics g, int x, int y, int frame, int tintRow) {
        int halfW = BaseScreen.imageWidth(glyphs[tintRow][frame]) / 2;
        if (x + halfW > g.getClipX() + g.getClipWidth()) {
            x = (g.getClipX() + g.getClipWidth()) - halfW;
        }
        if (x - halfW < g.getClipX()) {
            x = g.getClipX() + halfW;
        }
        BaseScreen.drawSprite(g, iconIds[tintRow], x, y);
        BaseScreen.drawSprite(g, glyphs[tintRow][frame], x, y);
    }


    public static final boolean isBlinkOn() {
        if (BaseScreen.currentTime / 200L % 2L != 0L) {
            return true;
        }
        return false;
    }


    // State layout: [0] duration, [1] set, [2] sequence, [3] fixed sequence or -1 for random,
    // [4] phase, [5] time left, [6] progress, [7] mode.
    public static final int[] createKeySequence(int timeLimit, int sequenceSet, int timerMode) {
        int[] s = new int[8];
        s[0] = timeLimit;
        s[1] = sequenceSet;
        s[4] = 1;
        s[3] = -1;
        s[5] = timeLimit;
        s[7] = timerMode;
        return s;
    }


    public static final int[] createFixedKeySequence(int timeLimit, int sequenceSet, int fixedSequence, int timerMode) {
        int[] s = new int[8];
        s[0] = timeLimit;
        s[1] = sequenceSet;
        s[4] = 1;
        s[3] = fixedSequence;
        s[5] = timeLimit;
        s[7] = timerMode;
        return s;
    }


    public static final int updateKeySequence(int elapsed, int[] s) {
        int keyPhase = s[4];
        if (1 != keyPhase) {
            s[5] = Math.max(s[5] - elapsed, 0);
        }
        switch (keyPhase) {
            case 1:
                s[4]++;
                if (s[3] < 0) {
                    s[2] = BaseScreen.random(keySequences[s[1]].length);
                    break;
                }
                s[2] = s[3];
                break;
            case 2:
                s[4]++;
                if (1 != s[7]) {
                    s[5] = s[0];
                }
                break;
            case 3:
                if (0 == s[5]) {
                    s[4] = 6;
                    s[5] = s[0];
                    break;
                } else {
                    short[] frames = keySequences[s[1]][s[2]];
                    int frameIdx = s[6];
                    if (((BaseScreen) instance).isKeyPressed(buttonGameActions[frames[frameIdx]])) {
                        s[6] = s[6] + 1;
                        if (s[6] >= frames.length) {
                            s[4] = 5;
                            break;
                        } else {
                            s[4] = 2;
                            break;
                        }
                    }
                    break;
                }
            case 5:
                return 1;
            case 6:
                return 2;
        }
        return 0;
    }


    public static final int keySequenceOutcome(int[] s) {
        switch (s[4]) {
            case 5:
                return 1;
            case 6:
                return 2;
            default:
                return 0;
        }
    }


    public static final void drawKeySequence(Graphics g, int[] s, int x, int y, int flags) {
        if (0 == s[4] || 1 == s[4]) {
            return;
        }
        short[] frames = keySequences[s[1]][s[2]];
        int frameIdx = s[6];
        boolean blink = instance.campaignMode ? false : isBlinkOn();
        if (0 != (1 & flags)) {
            x -= ((frames.length * 32) / 2);
        }
        for (int k = 0; k < frames.length; k++) {
            int tint = 2;
            if (k == frameIdx) {
                if (3 == s[4] && blink) {
                    tint = 1;
                } else {
                    tint = 0;
                }
            } else if (k > frameIdx) {
                tint = 0;
            }
            drawKeyIcon(g, x + (k * 32), y, frames[k], tint);
        }
    }


    public final int[] createSwayState(int span, int period, int ticks) {
        int[] s = new int[5];
        s[0] = 500;
        s[1] = BaseScreen.random(100) > 49 ? span / 32 : (-span) / 32;
        s[2] = span;
        s[3] = period;
        s[4] = ticks;
        return s;
    }


    public final int updateSway(int dt, int[] s) {
        if (s[4] > 0) {
            s[4] = Math.max(0, s[4] - dt);
        }
        if (isKeyPressed(2)) {
            s[1] = s[1] - s[2];
        }
        if (isKeyPressed(5)) {
            s[1] = s[1] + s[2];
        }
        int damping = s[3];
        if (s[0] >= 500) {
            damping = -damping;
        }
        int sign = s[1] > 0 ? 1 : -1;
        s[1] = s[1] - (s[2] / damping);
        if (Math.abs(s[1]) > s[2]) {
            s[1] = sign * s[2];
        }
        s[0] = s[0] + (((s[1] * dt) / 1000));
        return clampSway(s);
    }


    public final int clampSway(int[] s) {
        if (s[0] <= 0 || s[0] >= 1000) {
            s[0] = Math.min(1000, Math.max(0, s[0]));
            return 2;
        }
        if (0 == s[4]) {
            return 1;
        }
        return 0;
    }


    public final int[] createTimedState(int speed, int drift, int ms, int threshold, int fill) {
        int[] s = new int[7];
        s[0] = 500;
        s[1] = speed;
        s[2] = drift;
        s[4] = ms;
        s[5] = ms;
        s[3] = threshold;
        s[6] = fill;
        return s;
    }


    public final int updateTimedState(int dt, int[] s) {
        if (isKeyPressed(2)) {
            s[0] = s[0] - s[1];
        } else if (isKeyPressed(5)) {
            s[0] = s[0] + s[1];
        } else {
            s[0] = s[0] - ((s[2] * dt) / 1000);
        }
        s[4] = Math.max(0, s[4] - dt);
        if (s[0] - s[3] < 0 || s[0] + s[3] > 1000) {
            s[0] = Math.min(1000, Math.max(0, s[0]));
            return 2;
        }
        if (0 == s[4]) {
            return 1;
        }
        return 0;
    }


    public final void reverseDirection(int[] s) {
        s[2] = -s[2];
    }


    public final void drawPanel(Graphics g, int[] s) {
        BaseScreen.drawSprite(g, 384, 119, 283);
        int w = BaseScreen.imageWidth(384);
        BaseScreen.drawSprite(g, 385, (119 - (w / 2)) + ((w * bossChallenge[0]) / 1000), 283);
        BaseScreen.drawSprite(g, s[2] > 0 ? 58 : 64, 79, 283);
        BaseScreen.drawSprite(g, s[2] < 0 ? 57 : 63, 160, 283);
        BaseScreen.drawSprite(g, 74, 119, 308);
        int unitsPassed = bossChallenge[6] - (bossChallenge[4] / (bossChallenge[5] / bossChallenge[6]));
        BaseScreen.drawText(g, BaseScreen.format(getString(224), new Object[] { new Integer(unitsPassed), new Integer(bossChallenge[6]) }), 2, 119, 308, 3, 10741503);
    }


    public final void openDialog(String title, String body) {
        openDialogMode(title, body, 1);
    }


    public final void openDialogMode(String title, String body, int mode) {
        int depth = this.dialogDepth;
        this.dialogDepth = depth + 1;
        if (depth == 0) {
            this.dialogMode = mode;
            if (this.dialogMode != 0) {
                BaseScreen.setGameplayActive(false);
            }
            this.firstVisibleLine = 0;
            this.linesPerPage = 217 / BaseScreen.fontHeight(1);
            if (body != null) {
                this.textLines = BaseScreen.wrapText(body, 1, 199);
            } else {
                this.textLines = null;
            }
            this.loadProgress = 0;
            pushSoftKeys(-1, -1);
        }
        if (this.dialogMode == 1) {
            super.displayMode = 1;
        }
        advanceLoadProgress(0);
    }


    public final void closeDialog(boolean keepOpen) {
        advanceLoadProgress(1000);
        if (keepOpen) {
            clearKeys();
        } else {
            popDialog();
        }
    }


    public final void advanceLoadProgress(int newProgress) {
        if (this.dialogDepth <= 0 || newProgress < this.loadProgress) {
            return;
        }
        this.loadProgress = newProgress;
        repaintNow();
    }


    public final void updateDialogInput() {
        super.idleTime = 0L;
        int lastPage = 1;
        if (null != this.textLines) {
            if (this.firstVisibleLine + this.linesPerPage < this.textLines.size()) {
                lastPage = 0;
            }
            if (isKeyPressed(1)) {
                this.firstVisibleLine -= this.linesPerPage;
                if (this.firstVisibleLine < 0) {
                    this.firstVisibleLine = 0;
                }
            } else if (isKeyPressed(6) || isKeyPressed(8) || isKeyPressed(-6)) {
                this.firstVisibleLine = lastPage != 0 ? this.firstVisibleLine : this.firstVisibleLine + this.linesPerPage;
            }
        }
        if (this.loadProgress >= 1000) {
            setSoftKeys(lastPage != 0 ? 3 : 6, lastPage != 0 ? -1 : 4);
            if (isKeyPressed(-8)) {
                clearKeys();
                popDialog();
                requestMode(17, null);
                return;
            } else if ((lastPage != 0 && (isKeyPressed(8) || isKeyPressed(-6))) || (super.softKeyLabels[1] == 4 && isKeyPressed(-7))) {
                super.clearKeys();
                popDialog();
                activateLevel();
            }
        }
    }


    public final void popDialog() {
        this.dialogDepth--;
        if (this.dialogDepth == 0) {
            this.textLines = null;
            if (this.dialogMode == 1) {
                super.displayMode = 1;
            }
            setSoftKeys(-1, -1);
        }
    }


    public final void paintDialog(Graphics g) {
        switch (this.dialogMode) {
            case 0:
                paintLoading(g);
                return;
            case 1:
                paintDialogPage(g);
                return;
            default:
                return;
        }
    }


    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        BaseScreen.drawText(g, getString(2), 0, g.getClipWidth() / 2, g.getClipHeight() / 2, 3, 16777215);
        g.setColor(16777215);
        int x = (BaseScreen.screenWidth - 84) / 2;
        int y = BaseScreen.screenHeight - 20;
        g.drawRect(x - 2, y - 2, 87, 7);
        g.fillRect(x, y, (84 * this.loadProgress) / 1000, 4);
    }


    private void paintDialogPage(Graphics g) {
        drawStarField(g, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        BaseScreen.drawSprite(g, 791, BaseScreen.halfWidth, 162);
        String name = levelNames[this.currentLevel].toUpperCase();
        BaseScreen.drawLines(g, BaseScreen.wrapText(name, 2, BaseScreen.screenWidth), 2, BaseScreen.halfWidth, 15, 3, 10544895);
        if (null != this.textLines && !this.textLines.isEmpty()) {
            int lineH = BaseScreen.fontHeight(1);
            for (int i = this.firstVisibleLine; i < Math.min(this.textLines.size(), this.firstVisibleLine + this.linesPerPage); i++) {
                BaseScreen.drawText(g, (String) this.textLines.elementAt(i), 1, 15, 57 + ((i - this.firstVisibleLine) * lineH), 20, 10544895);
            }
            int roundedLines = ((((this.textLines.size() - 1) / this.linesPerPage) + 1) * this.linesPerPage);
            if (1000 == this.loadProgress) {
                drawScrollFrame(g, 224, 63, 267, 63 + ((this.firstVisibleLine * 204) / roundedLines), 63 + (((this.firstVisibleLine + this.linesPerPage) * 204) / roundedLines), 10, true, this.firstVisibleLine > 0, this.firstVisibleLine + this.linesPerPage <= this.textLines.size() - 1);
            }
        }
        if (1000 != this.loadProgress) {
            BaseScreen.drawText(g, getString(85), 2, BaseScreen.halfWidth, 302, 17, 10544895);
            drawSlider(g, 795, 26, 301, 797, 796, 53, 301, (184 * this.loadProgress) / 1000);
        }
    }


    public final void openMenu() {
        toggleMenu(inGameMenuIds);
    }


    public final boolean canOpenMenu() {
        if (0 != (mode & 16) || this.dialogDepth > 0) {
            return false;
        }
        return true;
    }


    public final void toggleMenu(int[] menu) {
        if (!canOpenMenu()) {
            return;
        }
        this.textLines = null;
        this.overlayMenuIds = menu;
        this.campaignMode = !this.campaignMode;
        BaseScreen.setMenuShown(this.campaignMode);
        if (this.campaignMode) {
            pushSoftKeys(-1, -1);
            resetMenu(this.overlayMenuIds);
            return;
        }
        popMenu();
        popSoftKeys();
    }


    public final void updatePendingAction() {
        if (this.menuPopupOpen) {
            if (isBackPressed()) {
                clearMenu();
                this.menuPopupOpen = false;
                // The in-game menu shows no soft keys, as toggleMenu left them.
                setSoftKeys(-1, -1);
            }
            handlePopupKeys();
        }
    }


    public final void paintMenu(Graphics g) {
        if (!this.campaignMode) {
            return;
        }
        if (this.menuPopupOpen) {
            paintPopup(g);
            return;
        }
        BaseScreen.drawSprite(g, 788, 121, 154);
        if (null == this.textLines) {
            Vector lines = BaseScreen.wrapText(getString(60), 2, 232);
            for (int i = 0; i < lines.size(); i++) {
                BaseScreen.drawText(g, (String) lines.elementAt(i), 2, 119, 22 + ((i - lines.size()) + 1) * BaseScreen.fontHeight(2), 33, 10741503);
            }
        } else if (null != this.menuTextLines) {
            BaseScreen.drawLines(g, this.menuTextLines, 2, 119, 22, 33, 10741503);
        }
        if (this.textLines != null) {
            BaseScreen.drawLines(g, this.textLines, 0, BaseScreen.halfWidth, 135, 3, 10741503);
        }
        int listHeight = 0;
        if (this.textLines != null) {
            listHeight = this.textLines.size() * BaseScreen.fontHeight(0);
        }
        drawMenuList(g, 20, 25 + listHeight, 200, 265 - listHeight);
    }


    public final void buildStatsMenu() {
        super.displayMode = 2;
        this.resultsShown = this.modeArgs[0] != 0;
        this.confirmState = 0;
        if (!this.resultsShown) {
            pushSoftKeys(3, -1);
            resetMenu(levelLostMenuIds);
            return;
        }
        pushSoftKeys(15, -1);
        this.resultLabels.removeAllElements();
        this.resultValues.removeAllElements();
        int total = 2000;
        this.resultLabels.addElement(getString(204));
        this.resultValues.addElement(new StringBuffer().append("").append(2000).toString());
        int flagsMask = this.levels[this.currentLevel][6];
        for (int k = 0; k < resultRows.length; k++) {
            if (0 != (flagsMask & resultRows[k][0])) {
                int delta = 0;
                boolean show = true;
                switch (resultRows[k][0]) {
                    case 1:
                        this.resultValues.addElement(formatTime(this.levelStats[0], false, true, true, false));
                        delta = ((this.levels[this.currentLevel][7] - this.levelStats[0]) * 5) / 1000;
                        break;
                    case 2:
                        this.resultValues.addElement(new StringBuffer().append("").append(this.levelStats[4]).toString());
                        delta = this.levelStats[4] * -2;
                        break;
                    case 4:
                        this.resultValues.addElement(getString(76 + this.chosenDifficulty));
                        break;
                    case 8:
                        this.resultValues.addElement(new StringBuffer().append("").append(this.levelStats[5]).append("/").append(this.levelStats[6]).toString());
                        delta = this.levelStats[5] * 20;
                        break;
                    case 16:
                        this.resultValues.addElement(new StringBuffer().append("").append(this.levelStats[7]).append("/").append(3).toString());
                        delta = this.levelStats[7] * 200;
                        break;
                    case 32:
                        this.resultValues.addElement(new StringBuffer().append("").append(this.levelStats[4]).toString());
                        delta = this.levelStats[4] * -10;
                        break;
                    case 64:
                        this.resultValues.addElement(new StringBuffer().append("").append(this.levelStats[1]).toString());
                        delta = this.levelStats[1] * -100;
                        if (0 == this.levelStats[1]) {
                            show = false;
                            break;
                        }
                        break;
                    case 128:
                        this.resultValues.addElement(new StringBuffer().append("").append(this.levelStats[2]).toString());
                        delta = this.levelStats[2] * -50;
                        break;
                    case 256:
                        this.resultValues.addElement(new StringBuffer().append("").append(this.levelStats[3]).toString());
                        delta = this.levelStats[3] * -50;
                        break;
                }
                this.resultLabels.addElement(getString(resultRows[k][1]));
                if (show) {
                    if (4 == resultRows[k][0]) {
                        this.resultValues.addElement(new StringBuffer().append("x").append(this.difficultyTable[this.chosenDifficulty][4]).toString());
                    } else {
                        this.resultValues.addElement(new StringBuffer().append("").append(delta).toString());
                    }
                    this.resultLabels.addElement(getString(resultRows[k][2]));
                }
                total = 4 == resultRows[k][0] ? this.difficultyTable[this.chosenDifficulty][4] * total : total + delta;
            }
        }
        int max = Math.max(0, total);
        int extra = 0 == getSlotIndex() && this.currentLevel > 0 ? this.levelResults[this.currentLevel - 1][1] : 0;
        this.lastResult = getLastResult();
        this.lastResult[0] = max;
        this.lastResult[1] = extra + max;
        if (0 == getSlotIndex()) {
            setLevelResult(this.lastResult);
        }
        this.levelStats[15] = -1;
    }


    public final void closeStatsMenu() {
        if (!this.resultsShown) {
            popMenu();
        }
        this.confirmState = 0;
        popSoftKeys();
        BaseScreen.setGameplayActive(false);
    }


    public final void updateStatsMenu() {
        if (this.confirmState > 0) {
            if (isKeyPressed(-7) || isKeyPressed(-8)) {
                this.confirmState = 0;
                clearMenu();
                return;
            } else if (isKeyPressed(-6)) {
                switch (this.confirmState) {
                    case 1:
                        if (this.chosenLevel == -1) {
                            this.continueLevel = (byte) (this.continueLevel - 1);
                        }
                        loadLevel(false);
                        return;
                    case 2:
                        requestMode(17, null);
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        } else if (this.resultsShown) {
            if (isKeyPressed(-6) || isKeyPressed(8)) {
                startLevel();
                clearKeys();
                return;
            } else if (isKeyPressed(-8)) {
                clearKeys();
                if (0 == getSlotIndex() && this.continueLevel == this.levels.length) {
                    openMenu(45, 50, true);
                    this.confirmState = 2;
                    return;
                }
                requestMode(17, null);
                return;
            } else {
                return;
            }
        } else if (isKeyPressed(-8)) {
            openMenu(45, this.levelStats[8] > 0 ? 50 : 51, true);
            this.confirmState = 2;
            clearKeys();
        }
    }


    public final void paintStatsScreen(Graphics g) {
        if (this.confirmState > 0) {
            paintPopup(g);
            return;
        }
        drawStarField(g, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        BaseScreen.drawSprite(g, 789, BaseScreen.halfWidth, BaseScreen.halfHeight);
        if (!this.resultsShown) {
            paintDescription(g);
        } else {
            paintStatsList(g);
        }
    }


    public final void paintDescription(Graphics g) {
        if (null != this.menuTextLines) {
            if (null != this.textLines) {
                BaseScreen.drawLines(g, this.menuTextLines, 2, BaseScreen.halfWidth, 8, 3, 10544895);
            } else {
                BaseScreen.drawLines(g, this.menuTextLines, 2, BaseScreen.halfWidth, 99, 3, 10741503);
            }
        }
        if (this.textLines != null) {
            BaseScreen.drawLines(g, this.textLines, 0, BaseScreen.halfWidth, 135, 3, 10741503);
        }
        int textHeight = 0;
        if (this.textLines != null) {
            textHeight = this.textLines.size() * BaseScreen.fontHeight(0);
        }
        drawMenuList(g, 10, 135 + textHeight, 219, 163 - textHeight);
    }


    public final void paintStatsList(Graphics g) {
        BaseScreen.drawText(g, getString(201), 2, BaseScreen.halfWidth, 8, 3, 10544895);
        for (int i = 0; i < this.resultLabels.size(); i++) {
            BaseScreen.drawText(g, (String) this.resultLabels.elementAt(i), 0, 13, 43 + (i * 14), 6, 10544895);
            BaseScreen.drawText(g, (String) this.resultValues.elementAt(i), 0, 227, 43 + (i * 14), 10, 10544895);
        }
        g.setColor(10544895);
        g.drawLine(13, 227, 227, 227);
        BaseScreen.drawText(g, getString(202), 0, 15, 240, 6, 10544895);
        BaseScreen.drawText(g, new StringBuffer().append("").append(this.lastResult[0]).toString(), 0, 223, 240, 10, 10544895);
        if (0 == getSlotIndex()) {
            BaseScreen.drawText(g, getString(203), 0, 15, 254, 6, 10544895);
            BaseScreen.drawText(g, new StringBuffer().append("").append(this.lastResult[1]).toString(), 0, 223, 254, 10, 10544895);
        }
    }


    public final boolean canSkip() {
        return false;
    }


    public final void initPopup() {
        String version;
        this.popupBodyId = this.modeArgs[1];
        if (42 != this.popupBodyId) {
            setLines(getString(this.popupBodyId));
        } else {
            String ver = BaseScreen.midlet.getAppProperty("MIDlet-Version");
            if (null == ver) {
                version = "1.0";
            } else {
                version = ver;
            }
            setLines(BaseScreen.format(getString(this.popupBodyId), new Object[] { version }));
        }
        if (this.modeArgs.length > 2) {
            this.popupCommand = this.modeArgs[2];
        } else {
            this.popupCommand = -1;
        }
        if (this.modeArgs.length > 3) {
            this.popupReturnMode = this.modeArgs[3];
        } else {
            this.popupReturnMode = 17;
        }
        this.popupTitleId = this.modeArgs[0];
        this.popupUsesBodyId = false;
        if (this.modeArgs.length > 4) {
            this.popupUsesBodyId = this.modeArgs[4] != 0;
        }
        setSoftKeys();
    }


  /** Opens a popup menu: a title string, a body (string or literal id) and a "text" flag selecting which one is rendered. */
  public final void openMenu(int titleId, int bodyId, boolean useText) {
    popupTitleId = titleId;
    if (useText) {
      popupBodyId = bodyId;
    } else {
      setLines(getString(bodyId));
    }
    popupCommand = -1;
    popupReturnMode = 17;
    popupUsesBodyId = useText;
    setSoftKeys();
    beginDialog();
  }



  /** Picks the soft keys appropriate for the currently shown popup kind. */
  public final void setSoftKeys() {
    int leftLabel;
    leftLabel = canSkip() ? 15 : -1;
    final int rightLabel = canSkip() ? 18 : 10;
    if (-1 == popupCommand && !popupUsesBodyId) {
      setSoftKeys(textLines.size() > linesPerPage ? 6 : leftLabel, rightLabel);
      return;
    }
    switch (popupCommand) {
      case 99998: setSoftKeys(99998, 9993);
      return;
      case 99995: setSoftKeys(9994, 9993);
      return;
      default: setSoftKeys(8, 9);
    }
  }


  /** Wraps a long string into wrapped lines for the popup list. */
  public final void setLines(final String string) {
    if (null == string) {
      textLines = null;
      return;
    }
    firstVisibleLine = 0;
    // Lines per page are however many rows of font 1 fit in 252 pixels.
    linesPerPage = 252 / BaseScreen.fontHeight(1);
    textLines = BaseScreen.wrapText(string, 1, 205);
  }


  /** Closes the popup and clears its lines and the key state. */
  public final void clearMenu() {
    textLines = null;
    popupUsesBodyId = false;
    clearKeys();
  }



  /** Dispatches a navigation command coming from a popup (id of the destination). */
  public final void handleCommand(final int id) {
    switch (id) {
      case 99998: openLinkUrl();
      return;
      case 99997:
        // The trial's end leaves whatever is up: the loading screen and any entry, the briefing too.
        while (dialogDepth > 0)
          popDialog();
        clearActions();
        requestMode(19, new int[]{99998, 9998, 99998, 17, 1});
      break;
      case 34:
        highScores = new int[0][0];
        highScoreNames = new String[0];
        requestMode(21, null);
      return;
      case 31: pushMenuWithSound(difficultyMenuIds);
      return;
      case 18:
        System.out.println(new StringBuffer().append("seeMoreGames :").append(GameMidlet.seeMoreGames).toString());
        if (!GameMidlet.seeMoreGames) {
          requestMode(23, new int[]{1});
          return;
        }
        requestMode(19, new int[]{99996, 9996, 99996, 17, 1});
      return;
      case 99996: openGameUrl();
      return;
      case 62:
        runConfirmedAction();
        requestMode(popupReturnMode, null);
      return;
      case 40:
        // levelsWon 0 means no options are offered in the level list.
        levelsWon = 0;
        resetProgress();
        pushMenuWithSound(settingsMenuIds);
        break;
      case 99995:
        pushMenuWithSound(playMenuIds);
        // Records when this menu was entered and marks it loaded.
        frameTimeB = BaseScreen.currentTime();
        timerActive = true;
      return;
      default: break;
    }
  }


  /** Dispatches the "back/cancel" operation inside the popup, based on the popup kind. */
  public final void handleCancel(final int id) {
    switch (id) {
      case 99998: pushMenuWithSound(mainMenuIds);
      return;
      case 99996: requestMode(23, new int[]{1});
      return;
      case 40: pushMenuWithSound(settingsMenuIds);
      return;
      case 31: pushMenuWithSound(playMenuIds);
      return;
      default:
        if (canSkip())
          BaseScreen.leaveScreen();
        else
          requestMode(popupReturnMode, null);
    }
  }


  /** Handles key input while a popup is shown. */
  public final void handlePopupKeys() {
    if (isBackPressed()) {
      handleCancel(popupCommand);
    }
    if (-1 != popupCommand) {
      if (isKeyPressed(8) && !popupUsesBodyId || isKeyPressed(-6)) {
        handleCommand(popupCommand);
      }
      return;
    }
    if (canSkip() && 15 == super.softKeyLabels[0]
        && (isKeyPressed(8) || isKeyPressed(-6))) {
      requestMode(popupReturnMode, null);
    }
    scrollList();
  }


  /** True if one of the back keys (-7 or -8) was just pressed. */
  public final boolean isBackPressed() {
    if (isKeyPressed(-7) || isKeyPressed(-8))
      return true;
    return false;
  }


  /** Pages the popup text up or down. */
  public final void scrollList() {
    if (null == textLines)
      return;
    if (isKeyPressed(1)) {
      // Snaps to the start of the current page, then moves back one page, never below 0: step 13
      // with 8 lines per page gives 0, step 16 gives 8.
      firstVisibleLine = Math.max(0, linesPerPage * (firstVisibleLine / linesPerPage - 1));
      if (firstVisibleLine + linesPerPage < textLines.size()) {
        setSoftKeyLabel(0, 6);
        return;
      }
    } else if (isKeyPressed(6) || isKeyPressed(8) || isKeyPressed(-6)) {
      // Moves forward a page only if that page starts inside the list: 20 lines, 8 per page, step
      // 8 moves to 16, which is the last page, so the first soft key changes.
      final int nextStart = firstVisibleLine + linesPerPage < textLines.size() ? firstVisibleLine + linesPerPage : firstVisibleLine;
      final int leftLabel = canSkip() ? 15 : -1;
      if (nextStart + linesPerPage >= textLines.size()) {
        setSoftKeyLabel(0, leftLabel);
      }
      if (nextStart != firstVisibleLine)
        firstVisibleLine = nextStart;
    }
  }


  /** Draws the centered popup panel and its wrapped paragraphs. */
  public final void paintPopup(final Graphics graphics) {
    drawStarField(graphics, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    BaseScreen.drawSprite(graphics, 789, BaseScreen.halfWidth, BaseScreen.halfHeight);
    BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(popupTitleId), 2, BaseScreen.screenWidth), 2, BaseScreen.halfWidth, -2, 17, 0xA0E6FF);
    if (popupUsesBodyId) {
      BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(popupBodyId), 1, 217), 1, BaseScreen.halfWidth, BaseScreen.halfHeight, 3, 0xA0E6FF);
      return;
    }
    if (null == textLines)
      return;
    final int lineStep = BaseScreen.fontHeight(1);
    final int endLine = Math.min(textLines.size(), firstVisibleLine + linesPerPage);
    // Popups with a target center their visible lines on y = 160; the others start at the top
    // left.
    final int centerTop = BaseScreen.halfHeight - endLine * lineStep / 2;
    for (int i = firstVisibleLine; i < endLine; ++i) {
      if (-1 != popupCommand)
        BaseScreen.drawText(graphics, (String) textLines.elementAt(i), 1, 114, centerTop + (i - firstVisibleLine) * lineStep, 17, 0xA0E6FF);
      else
        BaseScreen.drawText(graphics, (String) textLines.elementAt(i), 1, 12, 34 + (i - firstVisibleLine) * lineStep, 20, 0xA0E6FF);
    }
    // The list length is rounded up to whole pages so the scroll bar thumb is one page tall: 20
    // lines at 8 per page count as 24.
    final int roundedLines = ((textLines.size() - 1) / linesPerPage + 1) * linesPerPage;
    final int barTop = 35 + firstVisibleLine * 243 / roundedLines;
    final int barBottom = 35 + (firstVisibleLine + linesPerPage) * 243 / roundedLines;
    if (linesPerPage < textLines.size()) {
      drawScrollFrame(graphics, 224, 35, 278, barTop, barBottom, 10, true, firstVisibleLine > 0, firstVisibleLine + linesPerPage <= textLines.size() - 1);
    }
  }




  /** Resets the selection, enters the last result once and sets the soft keys. */
  public final void openHighScores() {
    menuSelection = 0;
    // modeArgs[0] equal to 1 is a one-shot flag: the last result is entered once and the flag
    // is cleared.
    if (null != modeArgs && 1 == modeArgs[0]) {
      insertHighScore("", getLastResult());
      modeArgs[0] = 0;
    }
    setSoftKeys(highScores.length > 0 ? 13 : -1, allLevelsDone ? 17 : 10);
  }


  /** Resets the scrollable-list scrolling offsets. */
  public final void resetScroll() {
    menuSelection = 0;
    scrollTop = 0;
    clearKeys();
  }


  /** Handles the keys while the score list is on screen. */
  public final void handleHighScoreKeys() {
    if (isKeyPressed(-7) || isKeyPressed(-8)) {
      // After the last level the closing splash follows the score table.
      requestMode(allLevelsDone ? 23 : 17, allLevelsDone ? new int[]{1} : null);
      allLevelsDone = false;
    }
    else if (isKeyPressed(-6) && highScoreNames.length > 0) {
      requestMode(19, new int[]{45, 52, 34, 21, 1});
    }
  }


  /** Draws the numbered list of high scores. */
  public final void drawHighScores(final Graphics graphics) {
    drawStarField(graphics, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    BaseScreen.drawSprite(graphics, 789, BaseScreen.halfWidth, BaseScreen.halfHeight);
    BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(79), 2, BaseScreen.screenWidth), 2, BaseScreen.halfWidth, -2, 17, 0xA0E6FF);
    if (0 == highScores.length) {
      BaseScreen.drawLines(graphics, BaseScreen.wrapText(getString(55), 1, 233), 1, 119, 161, 3, 0xA0E6FF);
      return;
    }
    final Vector rankLines = new Vector();
    final Vector scoreLines = new Vector();
    for (int i = 0; i < highScores.length; ++i) {
      rankLines.addElement(new StringBuffer().append(Integer.toString(i + 1)).append(".").toString());
      scoreLines.addElement(Integer.toString(highScores[i][1]));
    }
    BaseScreen.drawLines(graphics, rankLines, 1, 14, 31, 20, 0xA0E6FF);
    BaseScreen.drawLines(graphics, scoreLines, 1, 29, 31, 20, 0xA0E6FF);
  }


  /** Opens the list of won levels for the player to choose one to replay. */
  public final void openLevelList() {
    chosenLevel = -1;
    setSoftKeys(3, 10);
    menuSelection = 0;
    scrollTop = 0;
    menuTextLines = BaseScreen.wrapText(getString(35), 2, 228);
  }


  /** Resets the current option-list selection. */
  public final void clearSelection() {
    menuSelection = 0;
    scrollTop = 0;
    clearKeys();
  }


  /** Handles navigation keys while the level list is on screen. */
  public final void handleLevelListKeys() {
    if (isKeyPressed(-7) || isKeyPressed(-8)) {
      pushMenuWithSound(playMenuIds);
      return;
    }
    if (isKeyPressed(1)) {
      --menuSelection;
    } else if (isKeyPressed(6)) {
      ++menuSelection;
    } else if ((isKeyPressed(8) || isKeyPressed(-6)) && menuSelection >= 0 && menuSelection < levelsWon) {
      clearKeys();
      chosenLevel = (byte) menuSelection;
      requestMode(17, difficultyMenuIds);
    }
    if (menuSelection < 0) {
      menuSelection = 0;
      return;
    }
    // With levelsWon 0 the selection ends at -1, so the confirm check above never passes.
    if (menuSelection > levelsWon - 1) {
      menuSelection = levelsWon - 1;
    }
  }


  /** Draws the scrollable list of levels with the selected one highlighted. */
  public final void drawLevelList(final Graphics graphics) {
    drawStarField(graphics, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    drawTitleBackground(graphics);
    BaseScreen.drawLines(graphics, menuTextLines, 2, BaseScreen.halfWidth, 0, 17, 0x8EC7D6);
    final int levelsWon = this.levelsWon;
    // Keeps the selection inside a 10-row window: selection 14 with top 0 moves the top to 5.
    scrollTop = Math.max(Math.min(menuSelection, scrollTop), menuSelection - 10 + 1);
    for (int i = scrollTop; i < scrollTop + Math.min(10, levelsWon); ++i) {
      drawMenuItem(graphics, levelDescriptions[i], 2, 115 + ((10 < levelsWon) ? 0 : 5), 45 + (i - scrollTop) * 24, i == menuSelection);
    }
    final int listSpan = levelsWon + 1;
    if (10 < levelsWon) {
      drawScrollFrame(graphics, 226, 36, 280, 36 + scrollTop * 244 / listSpan, 36 + (scrollTop + 10 + 1) * 244 / listSpan, 10, true, scrollTop > 0, scrollTop + 10 <= levelsWon - 1);
    }
  }


  /** Reads the target-pattern tables used to choose the player's attack. */
  public final void readAttackTables(final DataInputStream dataInputStream) throws IOException {
    // Two leading shorts are read and discarded to keep the stream aligned.
    dataInputStream.readShort();
    dataInputStream.readShort();
    final int rowCount = dataInputStream.readShort();
    attackResults = new int[rowCount][];
    attackConditions = new int[rowCount][];
    for (int i = 0; i < rowCount; ++i) {
      final int pairCount = dataInputStream.readShort();
      attackResults[i] = new int[pairCount];
      attackConditions[i] = new int[pairCount];
      for (int j = 0; j < pairCount; ++j) {
        // Entries are interleaved: the result mask first, then the condition mask.
        attackResults[i][j] = dataInputStream.readInt();
        attackConditions[i][j] = dataInputStream.readInt();
      }
    }
    targetsInRange = new Vector();
    previousTargets = new Vector();
  }


  /** Clears the current and previous target lists and recomputes the targeting range from the view size. */
  public final void resetTargets() {
    targetsInRange.removeAllElements();
    previousTargets.removeAllElements();
    effectCount = 0;
    lastHitTime = BaseScreen.currentTime();
    // The targeting range is half the length of the converted half-screen vector.
    targetRange = BaseScreen.distance(offsetXFor(-BaseScreen.halfWidth, BaseScreen.halfHeight),
        offsetYFor(-BaseScreen.halfWidth, BaseScreen.halfHeight)) / 2;
  }


  /** Empties both target lists and clears the cached auxiliary actors. */
  public final void clearTargets() {
    targetsInRange.removeAllElements();
    previousTargets.removeAllElements();
    alignedTarget = null;
    priorityTarget = null;
    firstNearTarget = null;
    lastNearTarget = null;
  }


  /** Refreshes the list of nearby targets and resolves the player's pending attack. */
  public final void updatePlayerAttack(final int stepMs) {
    if (null == player || isScrollerOpen())
      return;
    if (2 != player.state)
      return;
    if (player.hasFlag(8))
      return;
    if (!isCurrentRowValid())
      return;
    if (null != player.carrier)
      return;
    // Targets are refreshed every frame, even while an attack is pending.
    refreshTargets(stepMs);
    if (0 != effectCount) {
      updateAttack(stepMs);
      return;
    }
    if (isKeyPressed(8) && !player.hasFlag(128)) {
      pickAttack();
    }
  }


  /** True if any target is currently in range. */
  public final boolean hasTargets() {
    if (!targetsInRange.isEmpty())
      return true;
    return false;
  }


  /** Returns whether an actor is in range and the last hit is at least 1.5 seconds old. */
  public final boolean isReadyToFire(final Actor actor) {
    // Uses the same 1500 as the per-target delay, measured from the last hit time.
    if (BaseScreen.currentTime() - lastHitTime >= 1500L && targetsInRange.contains(actor))
      return true;
    return false;
  }


  /** Refreshes active effect targets and their remaining times. */
  public final void refreshTargets(final int stepMs) {
    final Vector activeSprites = this.activeSprites;
    final int size = activeSprites.size();
    // The lists are swapped rather than reallocated, so previousTargets holds last frame's targets while
    // targetsInRange is rebuilt.
    final Vector previous = this.previousTargets;
    this.previousTargets = this.targetsInRange;
    this.targetsInRange = previous;
    this.targetsInRange.removeAllElements();
    for (int i = 0; i < size; ++i) {
      final Actor actor = (Actor) activeSprites.elementAt(i);
      // A target must be targetable, lack flag 8, lie within targetRange of the player and have a
      // line trace returning 0.
      if (actor.type.isTargetable() && !actor.hasFlag(8)
          && BaseScreen.distance(this.player.position[0] - actor.position[0], this.player.position[1] - actor.position[1]) <= targetRange
          && 0 == actor.traceLine(actor.position, this.player.position, scratchA, -1, 2048)) {
        this.targetsInRange.addElement(actor);
        if (actor.hasTrait(10)) {
          // A target that was not in range last frame starts with its hit timer at zero;
          // afterwards the timer counts down by the elapsed time and never goes below zero.
          if (!this.previousTargets.contains(actor))
            actor.hitTimer = 0;
          actor.hitTimer = Math.max(actor.hitTimer - stepMs, 0);
        }
      }
    }
  }


  /** Builds the mask of the target configuration and returns the attack the attack tables give for it. */
  public final int chooseAttack() {
    final int targetCount = targetsInRange.size();
    // No target gives mask 4 directly, without consulting the tables.
    if (0 == targetCount)
      return 4;
    int targetMask = 0;
    for (int i = 0; i < targetCount; ++i) {
      final Actor target = (Actor) targetsInRange.elementAt(i);
      // Bit 1 marks a near target, bit 2 a far one. The first near target goes to firstNearTarget and any
      // later near ones overwrite lastNearTarget.
      final boolean near = BaseScreen.distance(player.position[0] - target.position[0], player.position[1] - target.position[1]) < 0x30000;
      // Only the first priority target is taken, because priorityTarget is set as soon as one is found.
      final boolean becomesPriority = null == priorityTarget && hasShotFrom(target.id);
      if (near) {
        if (null == firstNearTarget) {
          firstNearTarget = target;
        } else {
          lastNearTarget = target;
        }
        targetMask |= 1;
      } else {
        targetMask |= 2;
      }
      if (becomesPriority) {
        priorityTarget = target;
        // Bits 16/32 record whether the priority target is near or far, 64/128 whether another
        // target is aligned with it; the earlier bits are kept.
        final int withRange = targetMask | (near ? 16 : 32);
        boolean anyAligned = false;
        for (int j = 0; j < targetCount; ++j) {
          if (j != i) {
            final Actor actor = (Actor) targetsInRange.elementAt(j);
            // another target lies within about 45 degrees of the priority target's direction
            final boolean aligned = BaseScreen.cosAngle(player.position[0] - target.position[0], player.position[1] - target.position[1],
                player.position[0] - actor.position[0], player.position[1] - actor.position[1]) > 46333;
            if (aligned)
              alignedTarget = actor;
            anyAligned |= aligned;
          }
        }
        if (anyAligned) {
          targetMask = withRange | 64;
        } else {
          targetMask = withRange | 128;
        }
      }
    }
    // Bit 8 means no priority target was found.
    if (null == priorityTarget)
      targetMask |= 8;
    // The table row depends on the target count: one target uses row 0, two use row 1, three or
    // more use row 2.
    final int tableRow = Math.min(2, targetCount - 1);
    final int[] conditions = attackConditions[tableRow];
    final int[] results = attackResults[tableRow];
    for (int k = 0; k < conditions.length; ++k) {
      // The first entry whose condition includes every bit of the mask wins; its result mask picks
      // the action, and no match yields 0.
      if ((conditions[k] & targetMask) == targetMask)
        return pickBitByIndex(results[k]);
    }
    return 0;
  }


  /** Returns one of the set bits of the mask, chosen at random. */
  public final int pickBitByIndex(int n) {
    if (0 == n)
      return n;
    int bitCount = 0;
    // Counts the set bits; the loop stops once the shifted value is no longer positive.
    for (int i = n; i > 0; i >>= 1) {
      if (0 != (i & 0x1)) {
        ++bitCount;
      }
    }
    if (1 == bitCount)
      return n;
    // A random index among the set bits selects one: for 10 (bits 2 and 8) index 0 gives 2 and
    // index 1 gives 8.
    final int chosenIndex = BaseScreen.random(bitCount);
    int setBitsSeen = 0;
    int bit = 0;
    for (int i = n; i > 0; i >>= 1, ++bit) {
      if (0 != (i & 0x1)) {
        if (setBitsSeen++ == chosenIndex)
          return 1 << bit;
      }
    }
    return n;
  }


  /** Updates the active state of the selected compound attack. */
  public final void updateAttack(final int stepMs) {
    switch (effectCount) {
      case 4: case 8:
      // Actions 4 and 8 finish when no shot closes in on the player and its action time has run
      // out.
      if (allShotsReceding(player) && 0 == player.actionTime) {
        effectCount = 0;
        return;
      }
      break;
      case 32:
        // Action 32 strikes only once no shot closes in on the player: it faces the near target,
        // stuns it for 40 and clears the pending attack.
        if (allShotsReceding(player)) {
          player.faceTowards(firstNearTarget.position);
          applyEffect(9);
          firstNearTarget.stun(40);
          effectCount = 0;
        }
      break;
      default: break;
    }
  }


  /** Clears the pending attack. */
  public final void clearAttack() {
    effectCount = 0;
  }


  /** Starts the given player action and spawns its effect. */
  public final void applyEffect(final int playerAction) {
    player.setAction(playerAction);
    player.flags |= 0x80;
    final int effectRow = player.effectFor(playerAction);
    addEffectFull(effectRow, player.position, player.angle, 0, 0, player.id, -1, 0, -1, 3, 128);
  }


  /** Selects and applies the best action according to the detected targets. */
  public final void pickAttack() {
    // Cleared first because chooseAttack only fills these when they are null.
    alignedTarget = null;
    priorityTarget = null;
    firstNearTarget = null;
    lastNearTarget = null;
    effectCount = chooseAttack();
    // Cases 1, 2, 16 and 64 resolve at once and clear the pending attack; 4, 8 and 32 leave it set
    // so updateAttack finishes it on later frames.
    switch (effectCount) {
      case 1:
        player.faceTowards(firstNearTarget.position);
        applyEffect(9);
        firstNearTarget.stun(40);
        effectCount = 0;
      return;
      case 2:
        player.faceTowards(((Actor) targetsInRange.elementAt(0)).position);
        applyEffect(9);
        effectCount = 0;
      return;
      case 4:
        if (null != priorityTarget) {
          player.faceTowards(priorityTarget.position);
          player.queueAction(7);
          return;
        }
        player.setAction(7);
      return;
      case 8:
        player.faceTowards(priorityTarget.position);
        // The aligned target becomes the redirect target for the next deflected effect.
        redirectTarget = alignedTarget;
        player.queueAction(7);
      return;
      case 16:
        player.faceTowards(firstNearTarget.position);
        applyEffect(11);
        firstNearTarget.stun(40);
        lastNearTarget.stun(40);
        effectCount = 0;
      return;
      case 32:
        player.faceTowards(priorityTarget.position);
        player.queueAction(7);
      return;
      case 64:
        player.faceTowards(firstNearTarget.position);
        applyEffect(18);
        effectCount = 0;
        break;
      default: break;
    }
  }


  /** Gives a target a hit delay scaled by the number of targets and restarts the hit timer. */
  public final void setHitDelay(final Actor hitTarget) {
    // Each target in range adds 1500 to the delay: three targets give 4500.
    hitTarget.hitTimer = targetsInRange.size() * 0x5DC;
    lastHitTime = BaseScreen.currentTime();
  }


  /** Validates the current selected row before resolving the attack. */
  public final boolean isCurrentRowValid() {
    if (0 != levelPhase)
      return false;
    int n;
    // Column 5 of the current item row must be 0, 1 or 2 for the row to count as valid; any other
    // value blocks the attack.
    if (0 != levels[n = currentLevel][5]) {
      if (1 == levels[n][5]) {
        return true;
      }
      if (2 == levels[n][5])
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
    effectSlots = new int[16][];
    for (int i = 0; i < effectSlots.length; ++i) {
      effectSlots[i] = new int[15];
    }
    // Each row has 9 values; column 4 is stored as a short and all others as ints, so the read
    // order must match the stream.
    effectDefs = new int[dataInputStream.readShort()][9];
    for (int j = 0; j < effectDefs.length; ++j) {
      for (int k = 0; k < 9; ++k) {
        if (k != 4)
          effectDefs[j][k] = dataInputStream.readInt();
        else
          effectDefs[j][k] = dataInputStream.readShort();
      }
    }
  }


  /** Marks every effect slot free and drops the redirect target. */
  public final void freeEffectSlots() {
    for (int i = 0; i < effectSlots.length; ++i) {
      effectSlots[i][10] = -1;
    }
    redirectTarget = null;
  }


  /** Resets the effect grid. */
  public final void resetTables() {
    freeEffectSlots();
  }


  /** Resets the effect grid. */
  public final void refreshTables() {
    freeEffectSlots();
  }


  /** Adds a visual effect that may hit any actor. */
  public final void addEffect(final int effectIndex, final int[] source, final int heading, final int travelDist, final int heightGain, final int ownerId, final int leadDist, final int jobType, final int layerIndex) {
    addEffectFull(effectIndex, source, heading, travelDist, heightGain, ownerId, -1, leadDist, jobType, layerIndex, 0);
  }


  /** Adds a complete progressive visual effect to the grid. */
  public final void addEffectFull(final int effectIndex, final int[] source, final int heading, final int travelDist, final int heightGain, final int ownerId, final int onlyTargetId, final int leadDist, final int jobType, final int layerIndex,
      final int effectFlags) {
    int[] slotData = null;
    int i;
    for (i = 0; i < effectSlots.length; ++i) {
      slotData = effectSlots[i];
      // Column 10 equal to -1 marks a free slot; freeEffectSlots sets it on every slot.
      if (-1 == slotData[10]) {
        break;
      }
    }
    // All 16 slots busy: the effect is dropped without notice.
    if (i == effectSlots.length)
      return;
    BaseScreen.copyVector(slotData, source);
    final int travelSpeed = effectDefs[effectIndex][1];
    BaseScreen.polar(heading, travelSpeed);
    slotData[3] = BaseScreen.resultX;
    slotData[4] = BaseScreen.resultY;
    slotData[13] = slotData[2];
    if (0 != travelDist) {
      // The height velocity is the height change heightGain divided by the travel time, itself
      // the distance travelDist divided by the speed; column 13 becomes the start height plus
      // heightGain so the climb stops there.
      slotData[5] = BaseScreen.fixedDiv(heightGain, BaseScreen.fixedDiv(travelDist, travelSpeed));
      slotData[13] += heightGain;
    }
    slotData[11] = 0;
    slotData[8] = ownerId;
    slotData[9] = onlyTargetId;
    slotData[10] = effectIndex;
    slotData[12] = effectFlags;
    slotData[14] = layerIndex;
    // The effect is pre-advanced by the time needed to cover leadDist at the row speed: 200 with
    // speed 4000 gives 50. If that alone ends it, the slot is released at once.
    if (advanceEffect(slotData, 1000 * leadDist / travelSpeed)) {
      slotData[10] = -1;
    } else {
      slotData[6] = screenXOf(slotData);
      slotData[7] = screenYOf(slotData);
    }
    if (jobType >= 0) {
      startJob(jobType, slotData, slotData);
    }
  }


  /** Advances all active progressive effects by the elapsed time. */
  public final void stepEffects(final int stepMs) {
    for (int i = 0; i < effectSlots.length; ++i) {
      final int[] slotData;
      if (-1 != (slotData = effectSlots[i])[10]) {
        if (advanceEffect(slotData, stepMs)) {
          slotData[10] = -1;
        }
      }
    }
  }


  /** Moves the progressive effects together with the scene. */
  public final void moveEffects(final int shiftX, final int shiftY) {
    for (int i = 0; i < effectSlots.length; ++i) {
      final int[] slotData;
      if (-1 != (slotData = effectSlots[i])[10]) {
        slotData[0] += shiftX;
        slotData[1] += shiftY;
        // Effects keep their screen position in step with the scene: the stored screen point is
        // converted back, shifted by the same offset and clamped again.
        final int sceneX = offsetXFor(slotData[6], slotData[7]) + shiftX;
        final int sceneY = offsetYFor(slotData[6], slotData[7]) + shiftY;
        slotData[6] = toScreenX(sceneX, sceneY, 0);
        slotData[7] = toScreenY(sceneX, sceneY, 0);
      }
    }
  }


  /** Renders only the active effects assigned to the requested layer. */
  public final void drawEffectLayer(final Graphics graphics, final int layerIndex) {
    if (null == effectSlots)
      return;
    for (int i = 0; i < effectSlots.length; ++i) {
      final int[] slotData;
      if (-1 != (slotData = effectSlots[i])[10]) {
        if (layerIndex == slotData[14]) {
          drawEffect(slotData, graphics);
        }
      }
    }
  }


  /** Advances an effect, detecting impacts and spawning the next phase. */
  public final boolean advanceEffect(final int[] slotData, final int stepMs) {
    // Each slot holds position in 0-2, x/y/z velocity in 3-5 (per 1000 time units), screen x/y in
    // 6-7, the value passed as the tracer's actor argument in 8, the only actor id it may hit in 9
    // (-1 for any), the effect row in 10 (-1 when free), elapsed time in 11, flags in 12, the
    // height limit in 13 and the draw layer in 14.
    final int[] rowDef = effectDefs[slotData[10]];
    // Velocity is per 1000 time units: a velocity of 3000 over a step of 50 moves the position by
    // 150.
    nextEffectPos[0] = slotData[0] + stepMs * slotData[3] / 1000;
    nextEffectPos[1] = slotData[1] + stepMs * slotData[4] / 1000;
    nextEffectPos[2] = slotData[2] + stepMs * slotData[5] / 1000;
    final int heightLimit = slotData[13];
    // The height stops at the limit in column 13 in whichever direction it moves, so a rising or
    // falling effect never overshoots it.
    if (slotData[5] > 0 && nextEffectPos[2] > heightLimit) {
      nextEffectPos[2] = heightLimit;
    }
    if (slotData[5] < 0 && nextEffectPos[2] < heightLimit) {
      nextEffectPos[2] = heightLimit;
    }
    // Flag bit 2 skips hit detection entirely, so such an effect only ends when its lifetime runs
    // out.
    final Object hit = 0 != (0x2 & slotData[12]) ? null
        : findSpriteAt(slotData, nextEffectPos, scratchB, null, slotData[8], -1, 3, 1, true, true);
    boolean passed = null == hit;
    // An effect restricted to one actor id passes through every other actor it touches.
    if (null != hit && hit instanceof Actor && -1 != slotData[9] && slotData[9] != ((Actor) hit).id) {
      passed = true;
    }
    if (passed) {
      BaseScreen.copyVector(slotData, nextEffectPos);
      slotData[11] += stepMs;
      // The caller frees the slot once the elapsed time reaches the row's lifetime in column 8.
      return slotData[11] >= rowDef[8];
    }
    // The row gives a follow-up effect for an actor hit (column 2) and for any other hit (column
    // 3); a negative value spawns nothing.
    final int next = hit instanceof Actor ? rowDef[2] : rowDef[3];
    if (next >= 0) {
      startJob(next, scratchB, null);
    }
    if (hit instanceof Actor) {
      final Actor actor = (Actor) hit;
      if (actor.hasFlag(2097152)) {
        // the target deflects the effect back, toward the redirect target or at a random angle around half a turn
        final int speed = effectDefs[slotData[10]][1];
        if (null != redirectTarget) {
          BaseScreen.polar(BaseScreen.direction(redirectTarget.position[0] - player.position[0], redirectTarget.position[1] - player.position[1]), speed);
          slotData[3] = BaseScreen.resultX;
          slotData[4] = BaseScreen.resultY;
          redirectTarget = null;
        } else {
          final int angle = 205888 + BaseScreen.random(68156) - 34078;
          final int cos = BaseScreen.cos(angle);
          final int sin = BaseScreen.sin(angle);
          final int vx = slotData[3];
          final int vy = slotData[4];
          slotData[3] = BaseScreen.fixedMul(vx, cos) - BaseScreen.fixedMul(vy, sin);
          slotData[4] = BaseScreen.fixedMul(vx, sin) + BaseScreen.fixedMul(vy, cos);
        }
        // After deflection the player id goes to column 8 and bit 1 is set in the flags; the
        // height velocity is zeroed so it travels level.
        slotData[8] = player.id;
        slotData[12] |= 1;
        slotData[6] = screenXOf(slotData);
        slotData[7] = screenYOf(slotData);
        slotData[5] = 0;
        clearAttack();
        BaseScreen.playSound(17);
        // Returning false keeps the deflected effect alive in its slot.
        return false;
      }
      int hitDamage = rowDef[0];
      if (actor.type.isVulnerable()) {
        // Vulnerable actors take the row damage scaled by item column 2 of the current row.
        hitDamage = BaseScreen.fixedMul(hitDamage, getDifficultyValue(2));
      }
      if (instance.canTarget(actor) && hitDamage > 0) {
        actor.addEnergy(-hitDamage, true);
      }
      actor.reactToHit();
      dispatchCommand(-1, 11, actor.id, 0);
    }
    return true;
  }


    public final void drawEffect(int[] slotData, Graphics g) {
        int[] def = effectDefs[slotData[10]];
        scratchB[0] = screenXOf(slotData);
        scratchB[1] = screenYOf(slotData);
        int shape;
        if ((shape = def[4]) >= 0) {
            BaseScreen.drawSprite(g, shape, scratchB[0], scratchB[1]);
            return;
        }
        // This offset vector runs from the effect's anchor point at slotData[6], slotData[7] back to
        // its screen position.
        scratchA[0] = scratchB[0] - slotData[6];
        scratchA[1] = scratchB[1] - slotData[7];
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


    public final boolean hasShotFrom(int ownerId) {
        for (int k = 0; k < effectSlots.length; k++) {
            int[] slotData = effectSlots[k];
            // Entries with -1 in slot 10 are inactive and never match.
            if (-1 != slotData[10] && slotData[8] == ownerId) {
                return true;
            }
        }
        return false;
    }


    public final boolean allShotsReceding(Actor actor) {
        // With no active gates this returns true.
        for (int k = 0; k < effectSlots.length; k++) {
            int[] slotData = effectSlots[k];
            if (-1 != slotData[10] && !isShotReceding(slotData, actor)) {
                return false;
            }
        }
        return true;
    }


    public final boolean isShotReceding(int[] slotData, Actor actor) {
        // Both terms truncate toward zero, so offsets under 1000 in size shift nothing; the
        // shifted point then equals the effect's position and the check fails.
        scratchA[0] = slotData[0] + 1 * slotData[3] / 1000;
        scratchA[1] = slotData[1] + 1 * slotData[4] / 1000;
        scratchA[2] = slotData[2];
        int baseDist = BaseScreen.distance(actor.position, slotData);
        // Passes only when moving the effect's point along its offset takes it farther from the actor,
        // and the actor is more than 32768 from the effect.
        if (BaseScreen.distance(actor.position, scratchA) > baseDist && baseDist > 32768) {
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


    public static final void resetAllJobs() {
        for (int k = 0; k < jobs.length; k++) {
            jobs[k].reset();
        }
    }


    public static final void tickJobs(int stepMs) {
        int count = jobs.length;
        for (int k = 0; k < count; k++) {
            Palette job = jobs[k];
            // A frame whose update returns false frees its slot in the same tick.
            if (null != job.frame && !job.frame.update(job, stepMs)) {
                stopJob(k);
            }
        }
    }


    public static final void paintJobs(Graphics g, byte layer) {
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
    public static final int startJob(int type, int[] startPos, Object followPos) {
        for (int k = 0; k < jobs.length; k++) {
            Palette job = jobs[k];
            if (null == job.frame) {
                job.frame = descriptors[type];
                job.frame.start(job, startPos, followPos);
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


    public final void releaseLiftedActors() {
        liftedActors = null;
    }


    public final void resetLiftedActors() {
        liftedActors = null;
    }


    public final void startLiftChallenge() {
        levelPhase = 2;
        bossPhase = -1;
        liftedActors = new Actor[4];
        liftSucceeded = true;
        liftFalling = false;
        player.setFlag(3, false);
        player.mode = 1;
        // Every job value starts from 65536, the same value that lift is capped at.
        for (int k = 0; k < liftScales.length; k++) {
            liftScales[k] = 65536;
        }
    }


    public final void endLiftChallenge() {
        resetLiftedActors();
        player.setFlag(3, true);
        if (!liftSucceeded) {
            levelStats[3]++;
        }
        dispatchCommand(-1, 31, liftSucceeded ? 1 : 0, 0);
    }


    public final void setLiftActor(int index, Actor actor) {
        if (null == liftedActors) {
            // The first actor assigned starts the challenge; index must be 0..3.
            startLiftChallenge();
        }
        liftedActors[index] = actor;
        liftedActors[index].liftSpeed = 0;
        liftedActors[index].lift = 0;
        liftedActors[index].setFlag(2, false);
    }


    /**
     * bossPhase is -1 before the countdown starts, counts down once it runs, and reaching 0 means
     * the countdown is done. liftFalling switches to the fall phase and liftSucceeded records success.
     */
    public final void updateLiftChallenge(int delta) {
        if (null == liftedActors) {
            return;
        }
        if (bossPhase > 0) {
            bossPhase = Math.max(0, bossPhase - delta);
        }
        if (0 == bossPhase) {
            liftFalling = true;
        }
        if (liftFalling) {
            if (dropLiftedActors(delta)) {
                endLiftChallenge();
            }
            return;
        }
        int scaled = BaseScreen.fixRatio(0, delta, 1000);
        // Grows from 65536 toward liftSetting(2) as the countdown runs. For example, with liftSetting(2)
        // at 131072 and half the time gone it is 98304. bossPhase > 0 implies jobTotal >= bossPhase
        // > 0, so the division is safe.
        int progress = bossPhase > 0 ? 65536 + (liftSetting(2) - 65536) * (jobTotal - bossPhase) / jobTotal : 65536;
        // This stays 1 only while every slotted actor has some lift.
        int allLifted = 1;
        for (int k = 0; k < liftedActors.length; k++) {
            if (null != liftedActors[k]) {
                // Holding the slot's key lifts the actor, otherwise it sinks back
                if (isKeyDown(buttonGameActions[k])) {
                    liftedActors[k].lift = Math.min(65536, liftedActors[k].lift + liftSetting(0));
                    player.setAction(19);
                    player.faceTowards(liftedActors[k].position);
                } else {
                    liftedActors[k].lift = Math.max(0, liftedActors[k].lift
                            - BaseScreen.fixedMul(BaseScreen.fixedMul(liftedActors[k].type.sinkRate, progress), scaled));
                }
                liftedActors[k].position[2] = BaseScreen.fixedMul(liftedActors[k].lift, liftSetting(1));
                if (0 == liftedActors[k].lift) {
                    allLifted = 0;
                }
                // Once the countdown runs, any actor touching zero ends the challenge as a
                // failure; later slots are not updated this tick.
                if (bossPhase > 0 && 0 == liftedActors[k].lift) {
                    liftFalling = true;
                    liftSucceeded = false;
                    break;
                }
            }
        }
        // The countdown starts the first tick all slotted actors are off the ground.
        if (allLifted != 0 && bossPhase < 0) {
            jobTotal = BaseScreen.fixedMul(liftSetting(3), getDifficultyValue(5));
            bossPhase = jobTotal;
        }
    }


    public final void paintLiftBars(Graphics g) {
        if (null != liftedActors && !isTopInteractive() && !campaignMode) {
            if (bossPhase >= 0) {
                // Fill grows from 0 to 91 as the countdown elapses.
                drawClippedBar(g, 120, 5, 75, 0, (jobTotal - bossPhase) * 91 / jobTotal, g.getClipHeight(), 442, 441);
            }
            BaseScreen.drawSprite(g, 408, 47, 257);
            for (int k = 0; k < liftedActors.length; k++) {
                if (null != liftedActors[k]) {
                    int[] slot = ARROW_LAYOUTS[k];
                    // A zero size in ARROW_LAYOUTS means the bar spans the whole clip on that axis.
                    int x = 0 == slot[6] ? g.getClipX() : slot[4];
                    int y = 0 == slot[7] ? g.getClipY() : slot[5];
                    int w = 0 == slot[6] ? g.getClipWidth() : BaseScreen.fixedMul(liftedActors[k].lift, slot[6]);
                    int h = 0 == slot[7] ? g.getClipHeight() : BaseScreen.fixedMul(liftedActors[k].lift, slot[7]);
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
                    drawButton(g, slot[8], slot[9], k, isKeyDown(buttonGameActions[k]) ? 2 : 0);
                    drawClippedBar(g, slot[0], slot[1], x, y, w, h, slot[2], slot[3]);
                }
            }
        }
    }


    public final boolean dropLiftedActors(int delta) {
        int scaled = BaseScreen.fixRatio(0, delta, 1000);
        int anyAlive = 0;
        for (int k = 0; k < liftedActors.length; k++) {
            if (null != liftedActors[k]) {
                // Constant downward pull; lift is floored at 0, so a landed actor stays down.
                liftedActors[k].liftSpeed += BaseScreen.fixedMul(-642252, scaled);
                liftedActors[k].lift = Math.max(0, liftedActors[k].lift + BaseScreen.fixedMul(liftedActors[k].liftSpeed, scaled));
                liftedActors[k].position[2] = BaseScreen.fixedMul(liftedActors[k].lift, liftSetting(1));
                if (0 != liftedActors[k].lift) {
                    anyAlive = 1;
                }
            }
        }
        // True once every slotted actor has landed, which lets endLiftChallenge report the result.
        if (anyAlive == 0) {
            return true;
        }
        return false;
    }


    public final int liftSetting(int index) {
        return BaseScreen.fixedMul(liftScales[index], LIFT_SETTINGS[index]);
    }


    public final void updateScene(int delta) {
        BaseScreen.tickClock(delta);
        // Input is read only with no dialog open. Scripts and actors also need no interactive
        // screen on top and bit 0x10 of mode clear.
        if (0 == dialogDepth && !campaignMode) {
            tickInput(delta);
        }
        if (!campaignMode && 0 == dialogDepth && !isTopInteractive() && 0 == (0x10 & mode)) {
            updateScheduled(delta);
            tickActorList(delta);
        }
        if (!campaignMode && 0 == dialogDepth && 0 == (0x10 & mode) && isKeyPressed(-6)
                && super.softKeyLabels[0] == 12) {
            clearKeys();
            openMenu();
        }
        if (campaignMode) {
            updatePendingAction();
        } else if (!isTopInteractive() && (flags & 0x80000) == 0) {
            update(delta);
            if (0 == dialogDepth) {
                flushPending();
                tickJobs(delta);
                stepEffects(delta);
                updateMessages(delta);
            }
        }
        if (!campaignMode) {
            updateShake(delta);
            centerOnActors(false);
            updateCamera(delta, true);
            // Rebuild the list of actors near the view once the camera has moved far enough
            if (Math.abs(cameraLeft - lastCullX) > 40 || Math.abs(cameraTop - lastCullY) > 40) {
                activeSprites.removeAllElements();
                int centerX = cameraLeft + BaseScreen.screenWidth / 2;
                int centerY = cameraTop + BaseScreen.screenHeight / 2;
                int size = actors.size();
                for (int k = 0; k < size; k++) {
                    Actor actor = (Actor) actors.elementAt(k);
                    // Actor types with flag 0x20 are always kept active.
                    if (0 != (actor.type.flags & 0x20)) {
                        activeSprites.addElement(actor);
                    } else {
                        actor.getPosition(scratchA, 1);
                        // Distance beyond the screen edge. On a 240-wide screen, an actor 300
                        // right of cameraLeft gives 180 - 120 = 60 and stays active.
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
                updateVisibility(centerX, centerY);
                lastCullX = cameraLeft;
                lastCullY = cameraTop;
            }
        }
    }


    public final void applyPendingCommand(int delta) {
        if (-1 != pendingCommand) {
            onMenuCommand(pendingCommand);
            // -1 means no command, so each command runs once.
            pendingCommand = -1;
        }
        // modeArgs and pendingModeArgs are compared by reference.
        if (!isTopInteractive() && (pendingMode != mode || modeArgs != pendingModeArgs)) {
            changeMode(pendingMode, pendingModeArgs);
        }
    }


    public final void tickActorList(int delta) {
        if ((flags & 0x20000) != 0) {
            return;
        }
        Vector list;
        int size = (list = activeSprites).size();
        for (int k = 0; k < size; k++) {
            ((Actor) list.elementAt(k)).update(delta);
        }
    }


    public final void centerOnActors(boolean force) {
        if (!force && (flags & 0x10000) != 0) {
            return;
        }
        // Removes the previous shake offset, so with no focus actors the unshaken focus stays
        // where it was.
        int resultX = this.focusX - shakeOffsetX;
        int resultY = focusY - shakeOffsetY;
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
        int newX = resultX + shakeOffsetX;
        int newY = resultY + shakeOffsetY;
        this.focusX = newX;
        focusY = newY;
    }


    public final void refreshCamera() {
        centerOnActors(true);
        updateCamera(0, true);
    }


    public final void updateCamera(int delta, boolean flag) {
        // Places the focus point at the centre of a viewWidth by viewHeight view.
        int targetX = toScreenX(this.focusX, focusY, 0) - viewWidth / 2;
        int targetY = toScreenY(this.focusX, focusY, 0) - viewHeight / 2;
        if (targetX != cameraLeft || targetY != cameraTop || !flag) {
            cameraLeft = targetX;
            cameraTop = targetY;
        }
    }


    public final void setShakeOffset(int offX, int offY) {
        this.shakeOffsetX = offX;
        this.shakeOffsetY = offY;
    }


    public final void updateShake(int delta) {
        if (!isShaking()) {
            return;
        }
        shakeTime -= delta;
        // shakeTime is the remaining shake time and shakeStrength its strength.
        setShakeOffset(BaseScreen.random(shakeStrength) - shakeStrength / 2, BaseScreen.random(shakeStrength) - shakeStrength / 2);
        // The random offset is applied first, so the frame on which time runs out ends back at
        // zero offset.
        if (shakeTime <= 0) {
            setShakeOffset(0, 0);
        }
    }


    public final void setShake(int duration, int strength) {
        this.shakeTime = duration;
        this.shakeStrength = strength;
    }


    public final boolean isShaking() {
        if (shakeTime > 0) {
            return true;
        }
        return false;
    }


    public final boolean paintScene(Graphics g) {
        if (!languageChosen) {
            drawLanguageMenu(g);
            return false;
        }
        if (dialogDepth == 0 && 0 == (flags & 0x100000)) {
            // While a state change is pending, nothing is drawn and false is returned.
            if (!isTopInteractive() && mode != pendingMode) {
                return false;
            }
            if (!hasModalEntry()) {
                enterViewSpace(g);
                renderLayer(g, 0, true, false);
                renderLayer(g, 1, true, false);
                drawEffectLayer(g, 1);
                renderLayer(g, 2, true, false);
                // Layer 3 is the only one drawn with depth sorting.
                renderLayer(g, 3, true, true);
                drawEffectLayer(g, 3);
                renderLayer(g, 4, true, false);
                drawEffectLayer(g, 4);
                leaveViewSpace(g);
            }
            paintStack(g, 1);
        }
        if (!hasModalEntry()) {
            render(g);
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
                handleCommand(99997);
                timerActive = false;
            }
        }
        paintStack(g, 4);
        drawMessages(g);
        drawScroller(g);
        if (campaignMode) {
            paintMenu(g);
        }
        return true;
    }


    public final DrawBuffer renderLayer(Graphics g, int layer, boolean drawNow, boolean sortByDepth) {
        renderLayer(g, (byte) layer);
        // These statics carry drawNow and sortByDepth to queueDraw: drawNow alone draws at once, and any
        // other combination queues.
        immediateDraw = drawNow;
        depthSort = sortByDepth;
        drawQueue.clear();
        if (layer == 0 && (flags & 0x100) != 0) {
            g.setColor(backgroundColor);
            g.fillRect(cameraLeft, cameraTop, clipW, clipH);
        }
        if (hasTileMap) {
            drawLayer(g, (byte) layer);
        }
        Vector list;
        int size = (list = activeSprites).size();
        for (int k = 0; k < size; k++) {
            ((Actor) list.elementAt(k)).paint(g, (byte) layer);
        }
        paintJobs(g, (byte) layer);
        if (drawNow && sortByDepth) {
            // Each queued entry is eight ints.
            for (int k = 0; k < drawQueue.size; k += 8) {
                drawBuffered(g, drawQueue, k);
            }
        }
        return null;
    }


    // Draws the sprite at once or queues it with its clip, sorted by depth in sorted layers
    public static final void queueDraw(Graphics g, int frame, int x, int y) {
        if (immediateDraw && !depthSort) {
            BaseScreen.drawSprite(g, frame, x, y);
            return;
        }
        // -1 means no depth was set, so the sprite's y is used instead.
        if (-1 == drawDepth) {
            drawDepth = y;
        }
        int pos = drawQueue.size;
        if (depthSort) {
            // Inserts after every entry of equal or lower depth, so equal depths keep call order.
            for (pos = 0; pos < drawQueue.size && drawQueue.data[pos + 3] <= drawDepth; pos += 8) {}
        }
        drawQueue.insert(8, pos);
        drawQueue.data[pos++] = frame;
        drawQueue.data[pos++] = x;
        drawQueue.data[pos++] = y;
        drawQueue.data[pos++] = drawDepth;
        drawQueue.data[pos++] = g.getClipX();
        drawQueue.data[pos++] = g.getClipY();
        drawQueue.data[pos++] = g.getClipWidth();
        drawQueue.data[pos] = g.getClipHeight();
        // Reset so a set depth applies only to the next call.
        drawDepth = -1;
    }


    public final void drawBuffered(Graphics g, DrawBuffer buffer, int index) {
        int clipX0 = g.getClipX();
        int clipY0 = g.getClipY();
        int clipW0 = g.getClipWidth();
        int clipH0 = g.getClipHeight();
        g.clipRect(buffer.data[index + 4], buffer.data[index + 5], buffer.data[index + 6], buffer.data[index + 7]);
        BaseScreen.drawSprite(g, buffer.data[index + 0], buffer.data[index + 1], buffer.data[index + 2]);
        // Restores the caller's clip after each buffered draw.
        g.setClip(clipX0, clipY0, clipW0, clipH0);
    }


    public final void drawTexts(Graphics g, int unusedA, int unusedB, int unusedC, int unusedD, String[] texts) {
        if (null != texts[0]) {
            BaseScreen.drawText(g, texts[0], 2, 2, BaseScreen.screenHeight, 36, 10741503);
        }
        if (null != texts[1]) {
            BaseScreen.drawText(g, texts[1], 2, 238, BaseScreen.screenHeight, 40, 10741503);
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


    public final Object findSprite(int x, int y, int z, boolean searchMap, boolean searchActors, Actor exclude,
            int includeMask, int excludeMask) {
        if (searchActors) {
            Vector list;
            int size = (list = activeSprites).size();
            for (int k = 0; k < size; k++) {
                Actor other;
                if ((other = (Actor) list.elementAt(k)) != exclude && other.hasFlag(includeMask) && !other.hasFlag(excludeMask)
                        && other.containsPoint(x, y, z)) {
                    return other;
                }
            }
        }
        // A map hit returns the scene itself, so callers must tell it apart from an Actor.
        if (searchMap && hasTileMap && collides(x, y, z)) {
            return this;
        }
        return null;
    }


    public final Object findSpriteNear(Actor exclude, int includeMask, int excludeMask) {
        Vector list;
        int size = (list = activeSprites).size();
        // Only actors in activeSprites are searched, so actors culled from the view are never
        // found.
        for (int k = 0; k < size; k++) {
            Actor other;
            if ((other = (Actor) list.elementAt(k)) != exclude && other.hasFlag(includeMask) && !other.hasFlag(excludeMask)
                    && other.intersects(exclude)) {
                return other;
            }
        }
        return null;
    }


    public final Object findSpriteAt(int[] lineFrom, int[] lineEnd, int[] hitOut, int[] centreOut, int excludedId, int includeMask, int excludeMask,
            int cellMask, boolean searchActors, boolean searchMap) {
        // Here the actor flag comes before the map flag, the reverse of findSprite.
        if (searchActors) {
            Vector list;
            int size = (list = activeSprites).size();
            for (int k = 0; k < size; k++) {
                Actor actor;
                if ((actor = (Actor) list.elementAt(k)).id != excludedId && actor.hasFlag(includeMask) && !actor.hasFlag(excludeMask)
                        && actor.intersects(lineFrom, lineEnd, hitOut, centreOut)) {
                    return actor;
                }
            }
        }
        if (searchMap && hasTileMap && traceLine(lineFrom, lineEnd, hitOut, centreOut, cellMask)) {
            return this;
        }
        return null;
    }


    public final boolean containsPoint(int x, int y) {
        // The right and bottom edges are excluded.
        if (x >= cameraLeft && x < cameraLeft + viewWidth && y >= cameraTop && y < cameraTop + viewHeight) {
            return true;
        }
        return false;
    }


    public final boolean isInside(int[] pos) {
        return containsPoint(screenXOf(pos), screenYOf(pos));
    }


    // Tests the actor's centre and, depending on its shape, its edge points against the view
    public final boolean isOnScreen(Actor actor) {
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
        return BaseScreen.fromFixed(BaseScreen.fixedMul(x, currentTransform[0]) + BaseScreen.fixedMul(y, currentTransform[2]));
    }


    public static final int toScreenY(int x, int y, int z) {
        return BaseScreen.fromFixed(BaseScreen.fixedMul(x, currentTransform[1]) + BaseScreen.fixedMul(y, currentTransform[3]))
                - (z >> 12);
    }


    public static final int screenXOf(int[] pos) {
        return toScreenX(pos[0], pos[1], pos[2]);
    }


    public static final int screenYOf(int[] pos) {
        return toScreenY(pos[0], pos[1], pos[2]);
    }


    public static final int offsetXFor(int screenDx, int screenDy) {
        return BaseScreen.fixedMul(BaseScreen.toFixed(screenDx), currentTransform[4])
                + BaseScreen.fixedMul(BaseScreen.toFixed(screenDy), currentTransform[6]);
    }


    public static final int offsetYFor(int screenDx, int screenDy) {
        return BaseScreen.fixedMul(BaseScreen.toFixed(screenDx), currentTransform[5])
                + BaseScreen.fixedMul(BaseScreen.toFixed(screenDy), currentTransform[7]);
    }


    public final void leaveViewSpace(Graphics g) {
        // Undoes the translation made in enterViewSpace and resets the clip to the full screen.
        g.translate(cameraLeft - clipX, cameraTop - clipY);
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }


    public final void enterViewSpace(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate(clipX - cameraLeft, clipY - cameraTop);
    }


    public final void triggerPending() {
        if (isGameplayActive()) {
            pushAction(1, null);
        }
    }


    public final boolean isActive() {
        if (!campaignMode) {
            return true;
        }
        return false;
    }


    public final void dispatchKey(int key) {
        if (!languageChosen) {
            languageKeyPressed(key);
            return;
        }
        // Keys are handled only in state 17 when not busy, in state 18 with no frame flag and no
        // confirmation pending, or in campaign mode with no pending action.
        if (mode == 17 && !isBusy() || mode == 18 && !resultsShown && 0 == confirmState
                || campaignMode && !menuPopupOpen) {
            handleKey(key);
        }
    }


	public final void executeAction(int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					setupWaves(actionArgs[aIndex]);
					return;
				case 1:
					loadHunter(actionArgs[aIndex]);
					return;
				case 2:
					applyGrid(actionArgs[aIndex]);
					return;
				case 3:
					loadBonus(actionArgs[aIndex]);
					return;
				case 4:
					loadBoss(actionArgs[aIndex]);
					return;
				case 5:
					pushAction(0, new Object[]{actionArgs[aIndex], new Integer(0)});
					requestNextAction();
					return;
				case 6:
					loadSpawners(actionArgs[aIndex]);
					return;
				case 7:
					movePlayerTo(actionArgs[aIndex]);
					return;
				case 8:
					BaseScreen.copyVector(scratchA, player.position);
					scratchA[0] += ((int[]) actionArgs[aIndex])[0];
					scratchA[1] += ((int[]) actionArgs[aIndex])[1];
					addEffect(3, scratchA, BaseScreen.direction(0, 1), 0, 0, -1, 0, -1, 4);
					// a delayed key 28 moves the script on
					scheduleCommand(((int[]) actionArgs[aIndex])[2], -1, 28, 0, 0);
					return;
				case 9:
					loadLevel(actionArgs[aIndex]);
					return;
				case 10:
					initScene(actionArgs[aIndex]);
					return;
				case 11:
					// While the player has flag 8 this action returns without advancing the
					// script.
					if (player.hasFlag(8))
					{
						return;
					}
					showMessageWithFlags(getString(196), 12);
					saveCheckpoint(aIndex);
					requestNextAction();
					return;
				case 12:
					placeMarkers(actionArgs[aIndex]);
					return;
				case 13:
					switch (((int[]) actionArgs[aIndex])[0])
					{
						case 0:
							playLevelMusic(42);
							resetScroll();
							setupBackground();
							break;
						default:
							break;
					}
					clearKeys();
					requestNextAction();
					break;
				default:
					break;
			}
			return;
		}
	}


	public final void finishAction(int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					releaseWaves();
					return;
				case 1:
					releaseHunter();
					return;
				case 2:
					releaseGrid();
					return;
				case 3:
					releaseBonus();
					return;
				case 4:
					releaseBoss();
					return;
				case 6:
					freeSpawners();
					return;
				case 7:
					return;
				case 9:
					releaseContent();
					break;
				default:
					break;
			}
			return;
		}
	}


	/**
	 * Per-tick update of the running action, chosen by its type; indexes outside actionTypes are
	 * ignored.
	 */
	public final void updateAction(int tick, int aIndex)
	{
		// After endScript the index is -1, so a level that ended this frame runs no action.
		if (aIndex >= 0 && aIndex < actionTypes.length)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					tickWaves(tick);
					return;
				case 1:
					updateHunter(tick);
					return;
				case 2:
					updateTowers(tick);
					return;
				case 3:
					updateBonus(tick);
					return;
				case 4:
					updateBoss(tick);
					return;
				case 6:
					updateSpawners(tick);
					return;
				case 7:
					waitPlayerIdle(tick);
					return;
				case 8:
					updateDrift(tick);
					steerPlayer(180224);
					return;
				case 9:
					flushPendingAt(tick);
					break;
				default:
					break;
			}
			return;
		}
	}


	public final void paintAction(Graphics g, int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					drawWaveEnemies(g);
					return;
				case 1:
					drawHunter(g);
					return;
				case 2:
					drawCursor(g);
					return;
				case 3:
					return;
				case 4:
					drawBoss(g);
					return;
				case 6:
					drawSpawnerTime(g);
					break;
				default:
					break;
			}
			return;
		}
	}


	/**
	 * Applies an action's end result without playing it: the waves and boss variants set up, take
	 * the final scroll speed and release at once, and shiftPlayer moves the player instantly.
	 */
	public final void fastForwardAction(int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					startWaves(actionArgs[aIndex]);
					return;
				case 1:
					skipHunter(actionArgs[aIndex]);
					return;
				case 7:
					shiftPlayer(actionArgs[aIndex]);
					return;
				case 10:
					initSceneAgain(actionArgs[aIndex]);
					return;
				case 12:
					restoreMarkers(actionArgs[aIndex]);
					break;
				default:
					break;
			}
			return;
		}
	}


	public final int currentActionType()
	{
		if (actionIndex < 0 || actionIndex >= actionTypes.length)
		{
			return -1;
		}
		return actionTypes[actionIndex];
	}


	/**
	 * Finishes the current action before moving on. The start index must be -1 so the first call
	 * finishes nothing; past the last entry the scene is marked finished instead.
	 */
	public final void advanceAction()
	{
		if (actionIndex >= 0)
		{
			finishAction(actionIndex);
		}
		actionIndex++;
		actionPending = false;
		if (actionIndex < actionArgs.length)
		{
			executeAction(actionIndex);
			return;
		}
		endLevel(true);
	}


	/**
	 * Unlike currentActionType this has no range check, so actionIndex must already point at an
	 * entry.
	 */
	public final int activeActionType()
	{
		return actionTypes[actionIndex];
	}


	public final void requestNextAction()
	{
		actionPending = true;
	}


	public final boolean handleActionCommand(int scriptCommand, int state, int code)
	{
		if (null == actionTypes)
		{
			return false;
		}
		if (28 == scriptCommand)
		{
			requestNextAction();
			return true;
		}
		if (38 == scriptCommand)
		{
			runActionLoop();
			return true;
		}
		return false;
	}


	/**
	 * Input is read only while the player is not moving; key 2 gives -1 and wins over key 5. With
	 * fixed point 65536 = 1.0, 180224 is a 2.75 step.
	 */
	public final void steerPlayer(int stepX)
	{
		// maneuver the ship

		if (0 == player.moveMode && isActive())
		{
			int dir = 0;
			if (isKeyDown(2))
			{
				dir = -1;
			}
			else if (isKeyDown(5))
			{
				dir = 1;
			}
			if (0 != dir)
			{
				BaseScreen.playSound(20);
				player.moveMode = 2;
				player.moveTo(player.position[0] + stepX * dir, player.position[1]);
			}
		}
	}


	/**
	 * Only the bottom edge and, below the top of the screen, the left edge are tested; an image
	 * above or to the right of the screen counts as on-screen, so new floaters above the top are
	 * not recycled at once.
	 */
	public final boolean isImageOffScreen(int x, int y, int image)
	{
		if (y - BaseScreen.imageHeight(image) / 2 <= BaseScreen.screenHeight && (x + BaseScreen.imageWidth(image) / 2 >= 0 || y <= 0))
		{
			return false;
		}
		return true;
	}


	public final boolean isActorOffScreen(Actor actor, int margin)
	{
		int x = screenXOf(actor.position) - (cameraLeft - clipX);
		int y = screenYOf(actor.position) - (cameraTop - clipY);
		if (y - margin <= BaseScreen.screenHeight && (x + margin >= 0 || y <= 0))
		{
			return false;
		}
		return true;
	}


	public final Object readMoveData(DataInputStream stream) throws IOException
	{
		int[] values = new int[2];
		for (int n = 0; n < values.length; n++)
		{
			values[n] = stream.readInt();
		}
		return values;
	}


	/**
	 * Script positions are absolute; only the change from the last anchor is applied, turned into
	 * world units, so the anchor must be updated together with the move.
	 */
	public final void movePlayerTo(Object data)
	{
		int[] values = (int[]) data;
		int dx = values[0] - anchorX;
		int dy = values[1] - anchorY;
		anchorX = values[0];
		anchorY = values[1];
		player.moveMode = 2;
		player.moveTo(player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy));
	}


	public final void shiftPlayer(Object data)
	{
		int[] values = (int[]) data;
		int dx = values[0] - anchorX;
		int dy = values[1] - anchorY;
		anchorX = values[0];
		anchorY = values[1];
		player.position[0] = player.position[0] + offsetXFor(dx, dy);
		player.position[1] = player.position[1] + offsetYFor(dx, dy);
	}


	public final void waitPlayerIdle(int tick)
	{
		if (0 == player.moveMode)
		{
			requestNextAction();
		}
	}


	public final Object readLevelIndex(DataInputStream stream) throws IOException
	{
		return new Integer(stream.readInt());
	}


	public final void loadLevel(Object args)
	{
		int levelIndex = (Integer) args;
		resetActors();
		initTriggers();
		try
		{
			DataInputStream stream = BaseScreen.openResource("/Levels.bin", levelIndex);
			loadActorRecords(stream);
			readTriggers(stream);
			stream.close();
		}
		catch (Exception ex)
		{
		}
		setPhase((byte) 1);
		setReady(false);
		updateCamera(0, true);
		// As for a ground level, the start event runs the loaded level's first triggers.
		dispatchCommand(-1, 35, 0, 0);
	}


	public final void releaseContent()
	{
		unloadActorRecords();
		releaseTriggers();
		resetTargets();
		clearActors();
	}


	public final void flushPendingAt(int tick)
	{
		flushPending();
	}


	public final void runActionLoop()
	{
		clearKeys();
		requestNextAction();
		// Actions whose start calls requestNextAction (types 5, 11 and 13, and initScene) chain
		// here in one call; the loop stops at the first action that waits, or after the last one,
		// because advanceAction always clears actionPending.
		while (actionPending)
		{
			advanceAction();
		}
	}


	public final Object readSceneData(DataInputStream stream) throws IOException
	{
		int[] values = new int[3];
		for (int n = 0; n < 3; n++)
		{
			values[n] = stream.readInt();
		}
		return values;
	}


	public final void initScene(Object data)
	{
		int[] values = (int[]) data;
		anchorX = values[1];
		anchorY = values[2];
		anchor = spawnActorAt(13, false, 0, sceneOriginX, sceneOriginY, 0);
		anchor.layer = 1;
		// Offsets are taken from the 240 by 320 screen centre, so an anchor of (120, 160) puts the
		// actor on the ship's origin.
		playerOffsetX = offsetXFor(anchorX - BaseScreen.halfWidth, anchorY - BaseScreen.halfHeight);
		playerOffsetY = offsetYFor(anchorX - BaseScreen.halfWidth, anchorY - BaseScreen.halfHeight);
		spawnActorAt(values[0], false, 0, sceneOriginX + playerOffsetX, sceneOriginY + playerOffsetY, 0);
		player.setHeading(BaseScreen.direction(0, -1));
		player.setAction(0);
		setReady(true);
		updateCamera(0, false);
		requestNextAction();
	}


	public final void initSceneAgain(Object data)
	{
		initScene(data);
	}


	public final void setupBackground()
	{
		fieldWidth = toScreenX(offsetXFor(BaseScreen.screenWidth, BaseScreen.screenHeight), 0, 0);
		if (!hasTileMap)
		{
			initStarfield();
		}
		else
		{
			allocLayers();
		}
		clearKeys();
		flags |= 0x200001;
	}


	public final void startScene()
	{
		currentTransform = TRANSFORMS[1];
		resetHud();
		setupBackground();
		// A positive levelStats[8] is a checkpoint: resumeAtCheckpoint resumes there instead of starting the first action.
		if (levelStats[8] > 0)
		{
			resumeAtCheckpoint();
			return;
		}
		advanceAction();
	}


	public final void releaseBackground()
	{
		if (!hasTileMap)
		{
			releaseStarfield();
		}
		else
		{
			clearLayers();
		}
		releaseHud();
		clearTargets();
	}


	public final void updateBackground(int tick)
	{
		if (!hasTileMap)
		{
			updateStarfield(tick);
		}
		else
		{
			updateLayers(tick);
		}
		updateHud(tick);
	}


	public final void paintFlightLevel(Graphics g)
	{
		if (null == player)
		{
			return;
		}
		if (0 == topActionType())
		{
			return;
		}
		drawBottomBar(g);
		paintScript(g);
	}


	public final void paintPhase(Graphics g, byte phase)
	{
		if (0 != phase && 1 != phase)
		{
			return;
		}
		if (!hasTileMap)
		{
			paintStarfield(g, phase);
			return;
		}
		renderStage(g, phase);
	}


	public final void drawEnergyGauge(Graphics g)
	{
		// The gauge top runs from 285 at zero energy to 314 at full; maxEnergy must be nonzero.
		drawClippedBar(g, 223, 299, g.getClipX(), g.getClipY() + 285 + player.energy * 29 / player.type.maxEnergy,
				g.getClipWidth(), g.getClipHeight(), 1004, 1005);
	}


	public final void initStarfield()
	{
		scrollSpeed = 65536;
		backdropY = 0;
		createStars();
		floaters = createFloaters(6, 972);
	}


	public final void releaseStarfield()
	{
		clearStars();
		floaters = null;
	}


	public final void updateStarfield(int tick)
	{
		moveFloaters(tick, floaters, BaseScreen.fixedMul(scrollSpeed, 163840), 972);
		backdropY += BaseScreen.fixedMul(scrollSpeed, BaseScreen.fixRatio(0, tick, 1600));
		if (isImageOffScreen(0, toScreenY(0, backdropY, 0), 985))
		{
			// Once off screen the backdrop restarts with its centre half an image above the top.
			backdropY = offsetYFor(0, -BaseScreen.imageHeight(985) / 2);
		}
	}


	public final void paintStarfield(Graphics g, byte phase)
	{
		int offset = 0;
		if (isShaking())
		{
			offset = toScreenY(0, shakeOffsetY, 0);
			// The same offset is removed after drawing; painting in between relies on the shifted
			// origin.
			g.translate(offset, offset);
		}
		if (0 == phase)
		{
			drawStarField(g);
		}
		else if (1 == phase)
		{
			leaveViewSpace(g);
			BaseScreen.drawSprite(g, 985, toScreenX(0, backdropY, 0), toScreenY(0, backdropY, 0));
			drawFloaters(g, floaters, 972);
			enterViewSpace(g);
		}
		if (isShaking())
		{
			g.translate(-offset, -offset);
		}
	}


	public final void createStars()
	{
		sceneStarX = new short[400];
		sceneStarY = new short[400];
		for (int n = 0; n < 400; n++)
		{
			sceneStarX[n] = (short) BaseScreen.random(BaseScreen.screenWidth);
			sceneStarY[n] = (short) BaseScreen.random(BaseScreen.screenHeight);
		}
	}


	public final void clearStars()
	{
		sceneStarX = null;
		sceneStarY = null;
	}


	/**
	 * Only band starts get a colour; for 400 stars these are 0, 57, 114, 171, 228, 285 and 342,
	 * and the stars between keep the last colour set, since drawStarField visits them in order.
	 */
	public final void setStarColor(Graphics g, int star, int count)
	{
		if (0 == star)
		{
			g.setColor(11114751);
			return;
		}
		if (1 * count / 7 == star)
		{
			g.setColor(9601264);
			return;
		}
		if (2 * count / 7 == star)
		{
			g.setColor(16777215);
			return;
		}
		if (3 * count / 7 == star)
		{
			g.setColor(3613585);
			return;
		}
		if (4 * count / 7 == star)
		{
			g.setColor(4600996);
			return;
		}
		if (5 * count / 7 == star)
		{
			g.setColor(1048685);
			return;
		}
		if (6 * count / 7 == star)
		{
			g.setColor(13155327);
		}
	}


	public final void drawStarField(Graphics g)
	{
		g.setColor(0);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		for (int n = 0; n < 400; n++)
		{
			setStarColor(g, n, 400);
			int x = g.getClipX() + 0 + sceneStarX[n];
			int y = g.getClipY() + 0 + sceneStarY[n];
			g.drawLine(x, y, x, y);
		}
	}


	public final int[][] createFloaters(int count, int image)
	{
		int[][] items = new int[count][3];
		for (int n = 0; n < count; n++)
		{
			placeFloater(n, items, image, true);
		}
		return items;
	}


	public final void moveFloaters(int tick, int[][] items, int speed, int image)
	{
		int step = BaseScreen.fixedMul(speed, BaseScreen.fixRatio(0, tick, 1000));
		for (int n = 0; n < items.length; n++)
		{
			items[n][1] += step;
			if (isImageOffScreen(screenXOf(items[n]), screenYOf(items[n]), image))
			{
				respawnFloater(n, items, image);
			}
		}
	}


	public final void drawFloaters(Graphics g, int[][] items, int image)
	{
		for (int n = 0; n < items.length; n++)
		{
			BaseScreen.drawSprite(g, image, screenXOf(items[n]), screenYOf(items[n]));
		}
	}


	public final void respawnFloater(int slot, int[][] items, int image)
	{
		placeFloater(slot, items, image, false);
	}


	/**
	 * Initial floaters are spread evenly down the field; a respawn goes one image height above the
	 * topmost floater, or above 0 when none is higher.
	 */
	public final void placeFloater(int slot, int[][] items, int image, boolean initial)
	{
		int start = 0;
		if (initial)
		{
			start = slot * offsetYFor(0, BaseScreen.screenHeight) / (items.length + 1);
		}
		else
		{
			// above the topmost item
			for (int n = 0; n < items.length; n++)
			{
				start = Math.min(start, items[n][1]);
			}
		}
		int low = fieldWidth / 4;
		int high = fieldWidth * 3 / 4;
		int previous = 0 == slot ? 0 : BaseScreen.fromFixed(items[slot - 1][0] * 16);
		// Each x is 1/4 to 3/4 of fieldWidth past the previous slot's, wrapped; with fieldWidth
		// 240 that is 60 to 179 pixels, which keeps neighbours apart.
		int offset = BaseScreen.random(high - low) + low;
		items[slot][0] = BaseScreen.fixRatio(0, (previous + offset) % fieldWidth, 16);
		items[slot][1] = start - offsetYFor(0, BaseScreen.imageHeight(image));
		int x = screenXOf(items[slot]);
		int y = screenYOf(items[slot]);
		// A respawn still showing its bottom edge is moved up until it sits fully above the top of
		// the screen.
		if (!initial && y + BaseScreen.imageHeight(image) / 2 > 0)
		{
			items[slot][1] -= offsetYFor(x, y) - offsetYFor(x, -BaseScreen.imageHeight(image) / 2);
		}
	}


	public final Object readWaves(DataInputStream stream) throws IOException
	{
		short count;
		// Per wave: int x, int speed, short delay, int scroll speed, boolean marker. The count is
		// a signed short, so it must not be negative.
		int[] xs = new int[count = stream.readShort()];
		int[] speeds = new int[count];
		short[] delays = new short[count];
		int[] scrollSpeeds = new int[count];
		boolean[] marked = new boolean[count];
		for (int n = 0; n < count; n++)
		{
			xs[n] = stream.readInt();
			speeds[n] = stream.readInt();
			delays[n] = stream.readShort();
			scrollSpeeds[n] = stream.readInt();
			marked[n] = stream.readBoolean();
		}
		return new Object[]{xs, speeds, delays, scrollSpeeds, marked};
	}


	public final void setupWaves(Object data)
	{
		Object[] parts = (Object[]) data;
		waveX = (int[]) parts[0];
		waveSpeed = (int[]) parts[1];
		waveDelay = (short[]) parts[2];
		waveScrollSpeed = (int[]) parts[3];
		waveMarked = (boolean[]) parts[4];
		waveActors = new Vector();
		// -1 so the first spawn uses wave 0; the timer starts from wave 0's delay, or 0 when there
		// are no waves.
		waveIndex = -1;
		if (waveDelay.length > 0)
		{
			waveTimer = waveDelay[0];
		}
		else
		{
			waveTimer = 0;
		}
		bonusFireTimer = 2000;
	}


	public final void startWaves(Object data)
	{
		// Needs at least one wave, for the final scroll speed.
		setupWaves(data);
		scrollSpeed = waveScrollSpeed[waveScrollSpeed.length - 1];
		releaseWaves();
	}


	public final void releaseWaves()
	{
		for (int n = 0; n < waveActors.size(); n++)
		{
			removeActor((Actor) waveActors.elementAt(n));
		}
		waveActors = null;
		waveX = null;
		waveSpeed = null;
		waveDelay = null;
		waveScrollSpeed = null;
	}


	public final void tickWaves(int tick)
	{
		updateWaves(tick, false);
	}


	/**
	 * With autoHit every wave is destroyed on contact and no new wave, steering or bomb happens,
	 * so the waves clear out while the hunter shield is full.
	 */
	public final void updateWaves(int tick, boolean autoHit)
	{
		emitTimer = -1;
		for (int n = 0; n < this.waveActors.size(); n++)
		{
			if (updateWaveActor(tick, n, autoHit))
			{
				removeActor((Actor) this.waveActors.elementAt(n));
				// Steps back after removal so the element shifted into this slot is not skipped.
				this.waveActors.removeElementAt(n--);
			}
		}
		lockOnWave();
		waveTimer -= tick;
		if (waveTimer <= 0 && !autoHit)
		{
			spawnNextWave();
		}
		if (!autoHit)
		{
			steerPlayer(180224);
		}
		bonusFireTimer = Math.max(0, bonusFireTimer - tick);
		if (0 == bonusFireTimer && !autoHit)
		{
			BaseScreen.copyVector(scratchA, player.position);
			scratchA[0] += BaseScreen.random(262144) - 131072;
			// Every 2000 ms a projectile starts 5.0 units ahead of the player, within 2.0 to
			// either side.
			scratchA[1] += 327680;
			addEffectFull(6, scratchA, BaseScreen.direction(0, -1), BaseScreen.distance(player.position, scratchA), 0,
					player.id, -1, 0, -1, 4, 2);
			bonusFireTimer = 2000;
		}
		// Only a plain wave action (type 0) finishes itself here; during the hunter action (type 1)
		// the same waves run but the hunter code decides when to advance.
		if (0 == this.waveActors.size() && waveX.length == waveIndex && 0 == activeActionType() && 0 == player.moveMode)
		{
			requestNextAction();
		}
	}


	public final boolean updateWaveActor(int tick, int slot, boolean autoHit)
	{
		int step = BaseScreen.fixRatio(0, tick, 1000);
		Actor wave = (Actor) waveActors.elementAt(slot);
		if (emitTimer < 0 && wave.position[1] < player.position[1])
		{
			emitTimer = wave.tag;
		}
		wave.position[1] += BaseScreen.fixedMul(waveSpeed[wave.tag], step);
		if (autoHit || !wave.hasFlag(8) && player.collides(wave.position[0], wave.position[1], wave.type.sizeX))
		{
			wave.addEnergy(-1, true);
			if (!autoHit)
			{
				setShake(1000, 39321);
				player.addEnergy(-13, false);
				BaseScreen.playSound(player.type.hitSound);
				Actor spark = spawnActorAndDrop(7, false, 0, player.position);
				// Shares the player's position array, so the spark follows the player.
				spark.position = player.position;
			}
		}
		if (isActorOffScreen(wave, 16))
		{
			return true;
		}
		return false;
	}


	public final void drawWaveEnemies(Graphics g)
	{
		for (int n = 0; n < waveActors.size(); n++)
		{
			Actor wave = (Actor) waveActors.elementAt(n);
			// Same selection as lockOnWave, the first marked, unflagged wave above the player;
			// keep both in step so the marker shows the wave being aimed at.
			if (wave.position[1] < player.position[1] && waveMarked[wave.tag] && !wave.hasFlag(8))
			{
				enterViewSpace(g);
				BaseScreen.drawSprite(g, 999, screenXOf(wave.position), screenYOf(wave.position));
				leaveViewSpace(g);
				break;
			}
		}
		drawEnergyGauge(g);
	}


	public final void spawnNextWave()
	{
		// Clamped at the wave count: after the last wave the timer is not reloaded, so later calls
		// return here on every tick.
		waveIndex = Math.min(waveX.length, waveIndex + 1);
		if (waveX.length == waveIndex)
		{
			return;
		}
		int x = offsetXFor(anchorX, anchorY) + waveX[waveIndex];
		// Starts 8 screen pixels above the top edge so the wave scrolls in.
		int y = offsetYFor(toScreenX(x, 0, 0), -8);
		Actor wave = spawnActorAt(BaseScreen.random(2) > 0 ? 41 : 42, false, 0, x, y, 0);
		// The tag is the wave's index into waveSpeed and waveMarked.
		wave.tag = waveIndex;
		waveActors.addElement(wave);
		scrollSpeed = waveScrollSpeed[waveIndex];
		if (waveIndex + 1 < waveX.length)
		{
			waveTimer = waveDelay[waveIndex + 1];
		}
	}


	public final void lockOnWave()
	{
		if (!isKeyDown(8))
		{
			return;
		}
		for (int n = 0; n < waveActors.size(); n++)
		{
			Actor wave = (Actor) waveActors.elementAt(n);
			if (wave.position[1] < player.position[1] && waveMarked[wave.tag] && !wave.hasFlag(8))
			{
				player.fireAt(wave.position, 0);
				return;
			}
		}
	}


	public final Object readHunter(DataInputStream stream) throws IOException
	{
		int[] params = new int[3];
		for (int n = 0; n < params.length; n++)
		{
			params[n] = stream.readInt();
		}
		Object waves = readWaves(stream);
		return new Object[]{params, waves};
	}


	public final void loadHunter(Object data)
	{
		bossChallenge = (int[]) ((Object[]) data)[0];
		setupWaves(((Object[]) data)[1]);
		boss = spawnActorAt(11, false, 0, player.position[0], player.position[1] + bossChallenge[2], 0);
		player.shieldTime = 2000;
		hunterSpeed = 65536;
		hunterVelocity = 0;
		hunterAccel = 0;
		hunterShield = 0;
		hunterDefeated = false;
		effectCount = 0;
	}


	public final void skipHunter(Object data)
	{
		loadHunter(data);
		scrollSpeed = waveScrollSpeed[waveScrollSpeed.length - 1];
		releaseHunter();
	}


	public final void releaseHunter()
	{
		releaseWaves();
		removeActor(boss);
		boss = null;
	}


	public final void updateHunter(int tick)
	{
		if (hunterDefeated)
		{
			updateBossOutro(tick);
			return;
		}
		int step = BaseScreen.fixRatio(0, tick, 1000);
		if (hunterShield < 65536)
		{
			// charged while fire is held, drains otherwise
			if (isKeyDown(8))
			{
				// The charge per tick does not scale with tick length, only with the upgrade
				// level; the drain below does, at about 6553/65536, roughly 0.1 per second.
				int gain = BaseScreen.fixedMul(2162, instance.getDifficultyValue(6));
				hunterShield = Math.min(65536, hunterShield + gain);
				if (65536 == hunterShield)
				{
					// A full shield launches the hunter speed at 3.0 with -1.0 per second
					// deceleration; once the speed falls below 1.0 the next action is requested.
					hunterVelocity = 196608;
					hunterAccel = -65536;
					player.setState(10);
					showMessageWithFlags(getString(197), 12);
				}
			}
			else
			{
				hunterShield = Math.max(0, hunterShield - BaseScreen.fixedMul(step, 6553));
			}
		}
		hunterVelocity += BaseScreen.fixedMul(hunterAccel, step);
		hunterSpeed += BaseScreen.fixedMul(hunterVelocity, step);
		// The hunter closes on the player at the gap between bossChallenge[0] and the current speed;
		// reaching the player counts as defeat.
		int gap = bossChallenge[0] - hunterSpeed;
		scrollSpeed = BaseScreen.fixedMul(bossChallenge[1], hunterSpeed);
		boss.position[1] -= BaseScreen.fixedMul(step, gap);
		boss.position[0] = player.position[0];
		updateWaves(tick, hunterShield == 65536);
		if (boss.position[1] <= player.position[1])
		{
			hunterDefeated = true;
			removeActor(boss);
			boss = null;
			return;
		}
		if (65536 == hunterShield)
		{
			if (hunterVelocity < 0)
			{
				player.setState(1);
			}
			if (hunterSpeed < 65536)
			{
				requestNextAction();
			}
		}
		if (player.shieldTime > 0)
		{
			if (BaseScreen.distance(player.position, boss.position) < 1310720)
			{
				BaseScreen.playSound(0);
				boss.tag = 1;
				return;
			}
		}
		else
		{
			boss.tag = 0;
		}
	}


	public final void drawHunter(Graphics g)
	{
		if (hunterDefeated)
		{
			drawBossOutro(g);
			return;
		}
		if (hunterShield >= 65536)
		{
			return;
		}
		drawWaveEnemies(g);
		drawClippedBar(g, 221, 251, g.getClipX(), g.getClipY() + 279 - 55 * hunterShield / 65536, g.getClipWidth(),
				g.getClipHeight(), 1011, 1012);
		BaseScreen.drawSprite(g, 1013, 221, 277 - 53 * hunterShield / 65536);
		BaseScreen.drawSprite(g, isKeyDown(8) ? 56 : 55, 222, 212);
		int remaining = boss.position[1] - player.position[1];
		// bossChallenge[2] is both the starting distance and the divisor, so it must be nonzero; at
		// half the distance covered the bar is 48 of 96 pixels wide.
		drawClippedBar(g, 90, 17, 42, 0, (bossChallenge[2] - remaining) * 96 / bossChallenge[2], g.getClipHeight(), 442, 441);
		BaseScreen.drawText(g, getString(200), 0, 89, 27, 3, 16777215);
		if (isKeyDown(8) && BaseScreen.distance(player.position, boss.position) < 1310720)
		{
			if (0 == boss.tag)
			{
				return;
			}
			BaseScreen.drawText(g, getString(195), 2, 123, 159, 3, 16711680);
		}
	}


    /** True while a menu command is in progress; menu keys are then ignored. */
    public boolean busy;
    /** True while the level's HUD is hidden and its countdown held. */
    public boolean hideHud;

    /** Opens the game with the opening splash. */
    public final void openSplash() {
        requestMode(23, new int[]{0});
    }

    /** On pause the scene lets go of the keys: their release would not reach a hidden screen. */
    public final void releaseHeldKeys() {
        BaseScreen.releaseKeys();
    }

    /** Leaving the menus: the selection is kept for its depth, the stacks and text go. */
    public final void exitMenu() {
        savedSelections.setElementAt(new Integer(menuSelection), menuItemStack.size());
        menuItemStack.removeAllElements();
        menuStack.removeAllElements();
        menuTextLines = null;
    }

    /** A new mode starts with no menu command pending and none running. */
    public final void clearMenuCommand() {
        pendingCommand = -1;
        busy = false;
    }

    public final void setBusy(boolean on) {
        busy = on;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final boolean isDialogShown() {
        return dialogDepth > 0;
    }

    /** The script locks or unlocks the player's input. */
    public final void setLocked(boolean locked) {
        BaseScreen.setEnabled(!locked);
    }

    /** Selects the view transform of the given row. */
    public final void applyPreset(int row) {
        currentTransform = TRANSFORMS[row];
    }

    /** A script operand: values from 1000 up name a transform entry, smaller ones stand as they are. */
    public final int resolveValue(int value) {
        return value >= 1000 ? currentTransform[value - 1000] : value;
    }

    public final void onMenuSelect() {
        BaseScreen.playSound(9);
    }

    /** Turns the between-levels wipe on or off; while off the screen changes at once. */
    public final void setTransition(boolean on, int from, int to) {
        if (on) {
            flags |= 0x100000;
        } else {
            flags &= ~0x100000;
        }
    }

    /** True once the level has ended and its result is waiting. */
    public final boolean isLevelOver() {
        return pendingMode != mode;
    }

    /** A level starts with no pickups counted; the checkpoint in slot 8 stays. */
    public final void resetCounters() {
        for (int i = 0; i < 8; i++) {
            levelStats[i] = 0;
        }
        resetTimer();
    }

    /** Loads the images of resource set n. */
    public final void loadResources(int n) {
        stageIndex = n;
        for (int r = 0; r < stageResources[n].length; r++) {
            BaseScreen.loadResource(stageResources[n][r]);
        }
        BaseScreen.loadResources(true, 100, 700);
    }

    public final void releaseResources() {
        for (int r = 0; r < stageResources[stageIndex].length; r++) {
            BaseScreen.freeResource(stageResources[stageIndex][r]);
        }
    }

    /** Sets the level phase: 1 once the level is loaded and playing. */
    public final void setPhase(byte phase) {
        levelPhase = phase;
    }

    /** The level starts: the left soft key opens its menu, and the level-start triggers run. */
    public final void activate() {
        setSoftKeys(12, -1);
        activateWhere((byte) 1);
    }

    /**
     * Removes the actors that died or were collected during the update. The level is lost once the
     * player is dead; with the progress full it moves on to its last phase.
     */
    public final void removeDead() {
        for (int i = activeSprites.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) activeSprites.elementAt(i);
            if (actor != player && actor.hasFlag(8)) {
                removeActor(actor);
            }
        }
        if (null != player && player.hasFlag(8)) {
            // Phase 3 has no handler: the rest of this update leaves the released level alone.
            setPhase((byte) 3);
            endLevel(false);
        } else if (655360 == levelProgress) {
            setPhase((byte) 2);
        }
    }

    public final boolean isFlagSet(int mask) {
        return 0 != (switchBits & mask);
    }

    /** Phase 2: with no lift challenge running, the level is won once the player stands still. */
    public final void updateRetreat(int elapsed) {
        if (null == liftedActors && !player.isBusy() && pendingMode == mode) {
            endLevel(true);
        }
    }

    public final void drawPlayerShip(Graphics g) {
        if (null != player) {
            BaseScreen.drawSprite(g, 997, screenXOf(player.position), screenYOf(player.position));
        }
    }

    public final boolean isSettled(Actor actor) {
        return 0 == actor.moveMode;
    }

    /** A scene starts with an empty charge bar and no boss chain on the HUD. */
    public final void resetHud() {
        charge = 0;
        chainSegments.clear();
    }

    public final void releaseHud() {
        chainSegments.clear();
    }

    public final void updateHud(int tick) {
        regenCharge(tick);
    }

    public final void drawBottomBar(Graphics g) {
        BaseScreen.drawSprite(g, 390, BaseScreen.halfWidth, BaseScreen.screenHeight);
        drawEnergy(g);
    }

    /** Draws the time left of the spawner wave. */
    public final void drawSpawnerTime(Graphics g) {
        if (spawnDuration > 0) {
            drawClippedBar(g, 90, 17, 42, 0, spawnTimeLeft * 96 / spawnDuration, g.getClipHeight(), 442, 441);
        }
    }

    /** Action 8: the player drifts with the scroll while the fired effect runs. */
    public final void updateDrift(int tick) {
        player.position[1] -= BaseScreen.fixedMul(scrollSpeed, BaseScreen.fixRatio(0, tick, 1000));
    }

    /** The boss has reached the player: the level is lost. */
    public final void updateBossOutro(int tick) {
        if (0 == player.moveMode) {
            endLevel(false);
        }
    }

    public final void drawBossOutro(Graphics g) {
        BaseScreen.drawText(g, getString(200), 2, BaseScreen.halfWidth, BaseScreen.halfHeight, 3, 16777215);
    }

    /** Popup 62 confirmed: saved progress is erased. */
    public final void runConfirmedAction() {
        resetProgress();
        resetLevelResults();
        saveRecord();
    }

    /** True when the effect may hurt the actor. */
    public final boolean canTarget(Actor actor) {
        return !actor.hasFlag(8) && actor.type.isVulnerable();
    }

    public final void drawButton(Graphics g, int x, int y, int key, int frame) {
        BaseScreen.drawSprite(g, 900 + key * 3 + frame, x, y);
    }

    /** The loaded script starts its first action in the scene of the mode being entered. */
    public final void startActions() {
        if (42 == pendingMode) {
            startScene();
        } else {
            resetLevel();
        }
    }

    public final void updateFlightLevel(int dt) {
        updateScript(dt);
        // A level that has just ended has released what the rest of the update reads.
        if (pendingMode == mode) {
            updateBackground(dt);
        }
    }

    public final void updateTowerLevel(int dt) {
        updateScript(dt);
        if (pendingMode == mode) {
            updateParticles(dt);
        }
    }

    /** The mode is loaded and ready to play: the loading screen may be left. */
    public final void setReady(boolean ready) {
        BaseScreen.setGameplayActive(ready);
        if (ready) {
            advanceLoadProgress(1000);
        }
    }
}
