import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class BattleScene extends BaseScreen {
    /**
     * These are shared scratch arrays: each call overwrites them, so they carry no state between
     * calls.
     */
    public static int[] samplePoint = new int[3];
    public static int[] startPoint = new int[3];
    public static int[] endPoint = new int[3];
    public static int[] rectBuffer = new int[4];
    public int tick;
    public int elapsed;
    public int scrollX;
    public int scrollY;
    public int focusX;
    public int focusY;
    public int dragX;
    public int dragY;
    public int originX;
    public int originY;
    public int offsetX;
    public int offsetY;
    public int viewX;
    public int viewY;
    public int velocityX;
    public int velocityY;
    public int homeX;
    public int homeY;
    public static boolean speedUp;
    public static DrawBuffer drawQueue = new DrawBuffer();
    public int currentId;
    /**
     * 16 is the in-between mode, and neither update nor render runs a handler for it.
     */
    public static int mode = 16;
    /**
     * update runs only while this equals mode.
     */
    public int pendingMode = 16;
    public int[] modeArgs = null;
    public int[] pendingArgs = null;
    public boolean memoryFreed = false;
    public GameItem[] levels;
    public int levelCount;
    public Vector actors = new Vector();
    public DataInputStream dataIn;
    public static int[] queryBox = new int[5];
    public static int[] cellBox = new int[5];
    public static int[] overlapBox = new int[5];
    public short mapId;
    public int[] groupStarts;
    public byte[] itemStates;
    public byte[] itemFlags;
    public int flagCount;
    public boolean[] groupVisible;
    public short mapColumns;
    public short mapRows;
    public int tileWidth;
    public int tileHeight;
    // two bytes per layer: type, then state
    public byte[] layerInfo;
    public Vector layers;
    // two bits per cell
    public byte[] collisionMap;
    /**
     * Set by isSolid to the type of the last cell it looked up.
     */
    public static byte cellType;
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
    public int[][] splashData;
    private Stack backStack;
    private Stack forwardStack;
    public int menuIndex;
    public DrawBuffer overlayBuffer;
    public int[] timeCounters;
    public int[][] stageResources;
    public String[] stateTitles;
    public String[] stateSubtitles;
    public byte difficulty;
    public byte selectedStage;
    public byte stageVariant;
    public static int[] menuItemIds = {19, 20, 27, 21};
    public static int[] extraItemIds = {31};
    public static int[] bonusIds;
    public static int[] flagIds;
    public static final int[][] layoutTable;
    public static final int[][] stageTable;
    public Stack undoStack;
    public Stack redoStack;
    public int historyIndex;
    public int historyLimit;
    public int stageIndex;
    public int cursorX;
    public int cursorY;
    public int[] cursorPath;
    public Entity selectedEntity;
    public int overlayTimer;
    public boolean suspended;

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
        int lastCol = Math.min(BaseScreen.floorDiv(queryBox[2], tileWidth), mapColumns - 1);
        int firstRow = Math.max(BaseScreen.floorDiv(queryBox[1], tileHeight), 0);
        int lastRow = Math.min(BaseScreen.floorDiv(queryBox[3], tileHeight), mapRows - 1);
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
                        if (0 == collisionMode && overlapsCell(col, row)) {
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
            BaseScreen.interpolate(samplePoint, from, to, 0, steps, step);
            // A mask of -1 accepts any solid cell; otherwise the cell type must share a bit with
            // the mask. Negative coordinates are clamped to column or row 0.
            if (isSolid(Math.max(BaseScreen.floorDiv(samplePoint[0], tileWidth), 0), Math.max(BaseScreen.floorDiv(samplePoint[1], tileHeight), 0)) && (-1 == mask || 0 != (mask & cellType))) {
                if (null != hit) {
                    // hit receives the first solid sample, not the exact edge.
                    BaseScreen.copyPoint(hit, samplePoint);
                }
                return true;
            }
        }
        return false;
    }

    public final void setLayerState(int layer, byte value) {
        // A state change alters which layers feed the collision map, so the cached map is dropped.
        layerInfo[2 * layer + 1] = value;
        invalidateCollisionMap();
    }

    public final byte getLayerState(int layer) {
        return layerInfo[2 * layer + 1];
    }

    public final void setItemState(int item, byte value) {
        itemStates[1 * item + 0] = value;
    }

    public final byte getItemState(int item) {
        return itemStates[1 * item + 0];
    }

    public final void setItemFlag(int item, byte value) {
        // There are eight flags per byte, so item 11 is bit 3 of byte 1. Values other than 0 and 1
        // leave the flag unchanged.
        if (value == 1) {
            itemFlags[item >> 3] |= 1 << (item & 7);
        }
        if (value == 0) {
            itemFlags[item >> 3] &= ~(1 << (item & 7));
        }
    }

    public final byte getItemFlag(int item) {
        if ((itemFlags[item >> 3] >> (item & 7) & 1) == 1) {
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
        int size = mapColumns * mapRows >> 2;
        if (null == collisionMap) {
            collisionMap = new byte[size];
        }
        // type 1 layers carry a whole map, type 2 layers a solid rectangle
        for (int layer = 0; layer < layers.size(); layer++) {
            // Only the first active whole-map layer is used, and state 0 means active. If no such
            // layer is active, the map starts all empty.
            if (getLayerState(layer) == 0 && layerInfo[2 * layer + 0] == 1) {
                System.arraycopy((byte[]) layers.elementAt(layer), 0, collisionMap, 0, size);
                break;
            }
        }
        // Rectangles are applied after the base copy so the copy cannot overwrite them. Each one
        // is left, top, right, bottom in cells, with right and bottom exclusive, and marks its
        // cells as type 1.
        for (int layer = 0; layer < layers.size(); layer++) {
            if (getLayerState(layer) == 0 && layerInfo[2 * layer + 0] == 2) {
                short[] rect = (short[]) layers.elementAt(layer);
                fillCollision(rect[0], rect[1], rect[2], rect[3], (byte) 1);
            }
        }
    }

    public final void fillCollision(int left, int top, int right, int bottom, byte value) {
        for (int col = left; col < right; col++) {
            for (int row = top; row < bottom; row++) {
                int index = col + row * mapColumns;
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
        int index = col + row * mapColumns;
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
     * Items of group g run from groupStarts[g] up to groupStarts[g + 1], so groupStarts needs one
     * more entry than there are groups.
     */
    public final void buildBuckets(int group) {
        int first = groupStarts[group];
        int end = groupStarts[group + 1];
        boundsScratch[0] = 0;
        boundsScratch[1] = 0;
        boundsScratch[2] = 0;
        boundsScratch[3] = 0;
        for (int item = first; item < end; item++) {
            getItemRect(item, rectScratch);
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
            getItemRect(item, rectScratch);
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
            getItemRect(item, rectScratch);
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
            stringTable[lang] = BaseScreen.readStrings(stream);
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

    public final void drawLanguageMenu(Surface surface) {
        if (null == stringTable) {
            return;
        }
        if (null == stringTable[0]) {
            return;
        }
        int clipX = surface.getClipX();
        int clipY = surface.getClipY();
        int clipWidth = surface.getClipWidth();
        int clipHeight = surface.getClipHeight();
        surface.setColor(0);
        surface.fillRect(clipX, clipY, clipWidth, clipHeight);
        int rowHeight = BaseScreen.fontHeight(0) + 4;
        // Centres the list vertically. Example: 4 languages with 16-pixel rows start 32 pixels
        // above the middle.
        int listTop = clipHeight / 2 - stringTable.length * rowHeight / 2;
        for (int lang = 0; lang < stringTable.length; lang++) {
            if (lang == selectedLang) {
                surface.setColor(4220804);
                surface.fillRect(clipX + (clipWidth - 80) / 2, clipY + listTop + lang * rowHeight, 80, rowHeight);
            }
            // Entry 1 of each table is drawn as the language's name.
            BaseScreen.drawText(surface, stringTable[lang][1], 0, clipX + clipWidth / 2, clipY + listTop + lang * rowHeight + rowHeight / 2, 3, lang == selectedLang ? 0 : 4220804);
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
                // Type 0 loads only when resource 14 is not cached. endSplash frees the same ids,
                // so the two lists must stay in step.
                if (0 == BaseScreen.resourceCache[14]) {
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
            // and type 1 finishes the intro.
            if (splashFrame == splashData.length) {
                switch (splashType) {
                    case 0:
                        requestMode(24, null);
                        return;
                    case 1:
                        BaseScreen.finishIntro();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void drawSplash(Surface surface) {
        if (splashFrame >= splashData.length) {
            return;
        }
        int clipX = surface.getClipX();
        int clipY = surface.getClipY();
        int clipWidth = surface.getClipWidth();
        int clipHeight = surface.getClipHeight();
        int centerX = clipX + clipWidth / 2;
        int centerY = clipY + clipHeight / 2;
        surface.setColor(splashData[splashFrame][1]);
        surface.fillRect(clipX, clipY, clipWidth, clipHeight);
        BaseScreen.drawImage(surface, splashData[splashFrame][2], centerX, centerY);
        BaseScreen.drawText(surface, BaseScreen.wrapText(getString(splashData[splashFrame][3]), 0, clipWidth), 0, centerX, clipY + clipHeight, 33, splashData[splashFrame][4]);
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

    private void drawSoundPrompt(Surface surface) {
        drawBackground(surface, 0, 0, 240, 320);
        BaseScreen.drawImage(surface, 787, 120, 160);
        BaseScreen.drawText(surface, BaseScreen.wrapText(getString(62), 2, 220), 2, 120, 191, 3, 10741503);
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
        if (overlayTimer > 0) {
            return;
        }
        exitMode();
        // mode stays 16 until the new mode has been entered, so enterMode's handlers see neither
        // the old mode nor the new one.
        mode = 16;
        if (0 == (target & 0x10)) {
            // Gameplay modes need args, and args[0] indexes stateTitles and stateSubtitles.
            setTitle(stateTitles[args[0]], stateSubtitles[args[0]]);
            // memoryFreed is never cleared here, so this runs only before the first gameplay mode.
            if (!memoryFreed) {
                freeMemory();
            }
        }
        reset();
        // pendingMode is set to match the new mode so that update runs again.
        pendingMode = target;
        modeArgs = args;
        pendingArgs = args;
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
        pendingArgs = args;
    }

    public final void reset() {
        super.reset();
        stopActions();
        tick = 0;
        velocityX = 0;
        velocityY = 0;
        scrollX = 0;
        scrollY = 0;
        focusX = -1;
        focusY = -1;
        dragX = 0;
        dragY = 0;
        viewX = homeX = BaseScreen.defaultViewX;
        viewY = homeY = BaseScreen.defaultViewY;
        resetCamera();
        resetActors();
        resetEffects();
        resetHistory();
        resetScore();
        // Drains every queued event so the next mode never sees input from the previous one.
        while (null != pollEvent()) {}
        suspended = false;
    }

    public final void enterMode(int newMode) {
        prepareMode();
        if (41 == newMode || 42 == newMode || 43 == newMode) {
            // stageIndex keeps the stage whose resources were loaded, so exitMode frees that same
            // set even if selectedStage changes meanwhile.
            stageIndex = selectedStage;
            for (int r = 0; r < stageResources[stageIndex].length; r++) {
                BaseScreen.loadResource(stageResources[stageIndex][r]);
            }
            BaseScreen.loadResources(true, 100, 700);
        }
        switch (newMode) {
            case 17:
                enterMenu();
                return;
            case 18:
                enterResult();
                return;
            case 19:
                enterOptions();
                return;
            case 21:
                enterHelp();
                return;
            case 22:
                enterAbout();
                return;
            case 23:
                startSplash();
                return;
            case 24:
                enterSoundPrompt();
                break;
            case 41:
                enterClassic();
                return;
            case 42:
                enterTimeAttack();
                return;
            case 43:
                enterSurvival();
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
                exitResult();
                break;
            case 19:
                exitOptions();
                break;
            case 21:
                exitHelp();
                break;
            case 22:
                exitAbout();
                break;
            case 23:
                endSplash();
                break;
            case 24:
                exitSoundPrompt();
                break;
            case 41:
                exitClassic();
                break;
            case 42:
                exitTimeAttack();
                break;
            case 43:
                exitSurvival();
                break;
            default:
                break;
        }
        drawQueue.clear();
        cleanupMode();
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
        // screenLayout not 1.
        if (screenLayout() != 1 && !suspended && (mode & 0x10) != 0 && 18 != mode && 24 != mode && 0 == overlayTimer) {
            return true;
        }
        return false;
    }

    public final void update(int dt) {
        // A pending request freezes updates until it is applied.
        if (pendingMode != mode) {
            return;
        }
        if (overlayTimer > 0) {
            updateOverlay();
            return;
        }
        if ((mode & 0x10) == 0) {
            // Play time accumulates only in gameplay modes.
            timeCounters[0] += dt;
        }
        switch (mode) {
            case 18:
                updateResult();
                break;
            case 19:
                updateOptions();
                break;
            case 21:
                updateHelp();
                break;
            case 22:
                updateAbout();
                break;
            case 23:
                updateSplash(dt);
                break;
            case 24:
                updateSoundPrompt();
                break;
            case 41:
                updateClassic(dt);
                break;
            case 42:
                updateTimeAttack(dt);
                break;
            case 43:
                updateSurvival(dt);
                break;
            default:
                break;
        }
        keepMusicPlaying();
    }

    public final void render(Surface surface) {
        if (overlayTimer > 0) {
            drawOverlay(surface);
            return;
        }
        switch (mode) {
            case 17:
                drawMenu(surface);
                return;
            case 18:
                drawResult(surface);
                return;
            case 19:
                drawOptions(surface);
                return;
            case 21:
                drawHelp(surface);
                return;
            case 22:
                drawAbout(surface);
                return;
            case 23:
                drawSplash(surface);
                return;
            case 24:
                drawSoundPrompt(surface);
                break;
            case 41:
                drawClassic(surface);
                return;
            case 42:
                drawTimeAttack(surface);
                return;
            case 43:
                drawSurvival(surface);
                return;
            default:
                break;
        }
    }

    public final void renderLayer(Surface surface, byte layer) {
        if (overlayTimer <= 0) {
            switch (mode) {
                case 42:
                    drawTimeAttackLayer(surface, layer);
                    return;
                case 43:
                    drawSurvivalLayer(surface, layer);
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawLetterbox(Surface surface, int barHeight) {
        surface.setColor(0);
        surface.fillRect(surface.getClipX(), surface.getClipY(), surface.getClipWidth(), barHeight);
        // The bottom bar is drawn only when screenLayout is not 0.
        if (0 != screenLayout()) {
            surface.fillRect(surface.getClipX(), surface.getClipY() + surface.getClipHeight() - barHeight, surface.getClipWidth(), barHeight);
        }
    }

    public final void drawScrollFrame(Surface surface, int centerX, int top, int bottom, int thumbTop, int thumbBottom, int width, boolean unused, boolean canScrollUp, boolean canScrollDown) {
        // Nothing is drawn when neither direction can scroll.
        if (!canScrollUp && !canScrollDown) {
            return;
        }
        if (canScrollUp) {
            BaseScreen.drawImage(surface, 786, centerX, top - 6);
        }
        if (canScrollDown) {
            BaseScreen.drawImage(surface, 783, centerX, bottom + 6);
        }
        int left = centerX - width / 2;
        surface.setColor(10741503);
        surface.drawRoundRect(left, top, width - 1, bottom - top - 1, 2, 2);
        // The thumb is inset 2 pixels inside the track outline.
        surface.fillRect(left + 2, thumbTop + 2, width - 4, thumbBottom - thumbTop - 4);
    }

    public final void reloadMode() {
        if (41 == mode || 42 == mode || 43 == mode) {
            stopLevel();
            setSoftKeys(12, -1);
            loadLevel(mode);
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
        if (hasActions()) {
            stopActions();
        }
        recordResult(won);
        updateProgress(won);
        if (won) {
            // Modes 41 to 43 all carry bit 0x20 (41 is 0x29), so a gameplay win requests result
            // screen 18 with argument 1.
            if (0 != (0x20 & mode)) {
                requestMode(18, new int[]{1});
            } else {
                advanceLevel();
                saveProgress();
            }
        } else {
            requestMode(18, new int[]{0});
        }
        // The level stops after the result is requested; the mode switch itself happens later.
        stopLevel();
    }

    public final void destroyEntity(Entity entity) {
        // Only classic mode is told of the destruction, but every mode disposes the entity.
        switch (mode) {
            case 41:
                classicEntityDestroyed(entity);
                break;
            default:
                break;
        }
        disposeEntity(entity);
    }

    public final boolean hasHistory() {
        if (backStack.empty() && forwardStack.empty()) {
            return false;
        }
        return true;
    }
}
