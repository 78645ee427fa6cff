import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleScene extends BaseScreen {
    public static BattleScene instance;

    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] scratchC = new int[3];
    public static int[] scratchD = new int[4];

    public int flags;
    public int anchorX;
    public int anchorY;
    public int actorBase;
    public int dragStartX;
    public int baseX2;
    public int cursorX;
    public int cursorY;
    public int cameraX2;
    public int cameraY2;
    public int cameraTargetY;
    public int cellCount;

    public static int softKeyCode = 16;
    public int cellSizeCur = 16;
    public int[] customOrder = null;
    public int[] levelCounts = null;
    public boolean dirty = false;

    public Actor player;
    public static int[] queryBox = new int[5];
    public static int[] queryTotals = new int[5];

    public short selectedSlot;
    public short[] slotIds;
    public byte[] cellBits;
    public byte[] animData;
    public static byte dialogState;

    public boolean hasPending;
    public boolean dirty2;

    public Vector itemVector;
    public int[] counters2;
    public int[] palette;

    public int[][] choiceIds;
    public int[][] choices;

    public String[] choiceLabels;
    public int[][] itemTable;
    public int[][] itemCosts;
    public String[] itemNames;
    public String[] itemDescs;
    public int[][] rowData;

    public byte itemIndex;
    public byte pendingKind;
    public byte currentIndex;
    public byte lastIndex;
    public static int[] bossDelays = { 99998, 99995, 34, 20, 27, 28, 18 };
    public static int[] bossTypes = { 19, 20, 27, 21 };
    public static int[] bossRoutes = { 33, 21 };
    public static int[] bossRoutes2 = { 31 };

    public static int[] pathB;

    public static int[] loseMenuIds;
    public Vector dialogLines;
    public Actor anchor;
    public DrawBuffer bossCursor;

    public int[] barStats;
    public int routeLen;
    public int shieldMax;
    public int doorState;
    public int doorTimer;
    public int doorX;
    public int doorY;
    public int endPathY;
    public int bossState;

    public int exitH;
    public static int[] animFrameMap;
    public static short[][] glyphs;
    public static short[] glyphBase;
    public static short[][][] animFrames4;

    public int dialogDepth;
    public int dialogTimer;
    private int dialogMode;
    public boolean campaignMode;

    public int[] dataRows;
    public boolean actionPending2;

    public static int[][] frameTable;

    public boolean frameFlag;
    public int confirmState;
    public Vector frameListA;
    public Vector frameListB;
    public int frameIndex;

    public Vector cachedMenu;
    public int animStep2;
    public int animMax;
    public int animX;
    public int alignFlags;
    public int animW;
    public boolean animFlagA;
    public byte animByte;

    public final void advancePath(int p) {
        this.doorTimer = this.shieldMax;
        this.doorX = this.doorState;
        int x = this.shieldMax;
        int y = this.doorState;
        int index = 0;
        int cx = 0;
        while (index < this.bossCursor.size) {
            int savedAngle = this.bossCursor.data[index + 1];
            if (cx >= this.routeLen) {
                this.bossCursor.data[index + 1] = BaseScreen.angleTo(this.player.position[0] - x, this.player.position[1] - y);
            }
            int ofsx = x + BaseScreen.fixedMul(BaseScreen.cosine(this.bossCursor.data[index + 1]), this.bossCursor.data[index + 0]);
            int ofsy = y + BaseScreen.fixedMul(BaseScreen.sine(this.bossCursor.data[index + 1]), this.bossCursor.data[index + 0]);
            if (cx >= this.routeLen && isNear(this.anchor.position, 65536, x, y, ofsx, ofsy)) {
                this.bossCursor.data[index + 1] = savedAngle;
                this.routeLen = Math.max(cx, this.routeLen + 1);
                ofsx = x + BaseScreen.fixedMul(BaseScreen.cosine(this.bossCursor.data[index + 1]), this.bossCursor.data[index + 0]);
                ofsy = y + BaseScreen.fixedMul(BaseScreen.sine(this.bossCursor.data[index + 1]), this.bossCursor.data[index + 0]);
                this.doorTimer = ofsx;
                this.doorX = ofsy;
            }
            y = ofsy;
            x = ofsx;
            index += 2;
            cx++;
        }
        this.doorY = x;
        this.endPathY = y;
    }

    public final void checkPathEnd() {
        int dist = BaseScreen.distance(this.doorY - this.doorTimer, this.endPathY - this.doorX);
        int targetDist = BaseScreen.distance(this.player.position[0] - this.doorTimer, this.player.position[1] - this.doorX);
        if (dist >= targetDist) {
            return;
        }
        appendPathPoints(targetDist - dist, 0 == this.bossCursor.size ? BaseScreen.angleTo(this.player.position[0] - this.doorY, this.player.position[1] - this.endPathY) : this.bossCursor.data[(this.bossCursor.size - 2) + 1]);
    }

    public final void resetPath() {
        this.bossCursor.clear();
        this.routeLen = 0;
        this.doorTimer = this.shieldMax;
        this.doorX = this.doorState;
        this.doorY = this.shieldMax;
        this.endPathY = this.doorState;
    }

    public final void appendPathPoints(int length, int value) {
        int steps = length / 13107;
        for (int k = 0; k < steps; k++) {
            this.bossCursor.add(13107);
            this.bossCursor.add(value);
        }
    }

    public final boolean isNear(int[] point, int radius, int x1, int y1, int x2, int y2) {
        int d1;
        if ((d1 = BaseScreen.distance(point[0] - x1, (point[1] - 32768) - y1)) < radius) {
            return true;
        }
        int d2;
        if ((d2 = BaseScreen.distance(point[0] - x2, (point[1] - 32768) - y2)) < radius) {
            return true;
        }
        return false;
    }

    public final void setWeaponLevel(int exitH) {
        this.exitH = exitH;
        this.bossState = 6;
        this.player.timer = 2500;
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
            spawnActorAt(71, false, 0, spawnAngle(x, y), spawnPosition(x, y), 0);
        }
        requestNextAction();
    }

    public final void restoreMarkers(Object data) {
        placeMarkers(data);
    }

    public final void readAnimFrames(DataInputStream dis) throws IOException {
        animFrames4 = BaseScreen.readShortArray3(dis);
    }

    public static final void drawSpriteFrame(GameGraphics g, int x, int y, int frame, int part) {
        int halfW = BaseScreen.spriteWidth(glyphs[part][frame]) / 2;
        if (x + halfW > g.getClipX() + g.getClipWidth()) {
            x = (g.getClipX() + g.getClipWidth()) - halfW;
        }
        if (x - halfW < g.getClipX()) {
            x = g.getClipX() + halfW;
        }
        BaseScreen.drawSprite(g, glyphBase[part], x, y);
        BaseScreen.drawSprite(g, glyphs[part][frame], x, y);
    }

    public static final boolean isBlinkOn() {
        if (BaseScreen.currentTime / 200L % 2L != 0L) {
            return true;
        }
        return false;
    }

    // State layout: [0] duration, [1] set, [2] sequence, [3] fixed sequence or -1 for random,
    // [4] phase, [5] time left, [6] progress, [7] mode.
    public static final int[] createAnimState(int speed, int start, int dir) {
        int[] s = new int[8];
        s[0] = speed;
        s[1] = start;
        s[4] = 1;
        s[3] = -1;
        s[5] = speed;
        s[7] = dir;
        return s;
    }

    public static final int[] createAnimStateWithDir(int speed, int start, int dir, int mode) {
        int[] s = new int[8];
        s[0] = speed;
        s[1] = start;
        s[4] = 1;
        s[3] = dir;
        s[5] = speed;
        s[7] = mode;
        return s;
    }

    public static final int stepAnimation(int elapsed, int[] s) {
        int mode = s[4];
        if (1 != mode) {
            s[5] = Math.max(s[5] - elapsed, 0);
        }
        switch (mode) {
            case 1:
                s[4]++;
                if (s[3] < 0) {
                    s[2] = BaseScreen.random(animFrames4[s[1]].length);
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
                    short[] frames = animFrames4[s[1]][s[2]];
                    int frameIdx = s[6];
                    if (((BaseScreen) instance).isKeyPressed(animFrameMap[frames[frameIdx]])) {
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

    public static final int getAnimOutcome(int[] s) {
        switch (s[4]) {
            case 5:
                return 1;
            case 6:
                return 2;
            default:
                return 0;
        }
    }

    public static final void drawAnimation(GameGraphics g, int[] s, int x, int y, int flags) {
        if (0 == s[4] || 1 == s[4]) {
            return;
        }
        short[] frames = animFrames4[s[1]][s[2]];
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
            drawSpriteFrame(g, x + (k * 32), y, frames[k], tint);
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
        if (((BaseScreen) this).isKeyPressed(2)) {
            s[1] = s[1] - s[2];
        }
        if (((BaseScreen) this).isKeyPressed(5)) {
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

    public final int[] createTimedState(int speed, int v, int ms, int threshold, int fill) {
        int[] s = new int[7];
        s[0] = 500;
        s[1] = speed;
        s[2] = v;
        s[4] = ms;
        s[5] = ms;
        s[3] = threshold;
        s[6] = fill;
        return s;
    }

    public final int updateTimedState(int dt, int[] s) {
        if (((BaseScreen) this).isKeyPressed(2)) {
            s[0] = s[0] - s[1];
        } else if (((BaseScreen) this).isKeyPressed(5)) {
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

    public final void drawPanel(GameGraphics g, int[] s) {
        BaseScreen.drawSprite(g, 384, 119, 283);
        int w = BaseScreen.spriteWidth(384);
        BaseScreen.drawSprite(g, 385, (119 - (w / 2)) + ((w * barStats[0]) / 1000), 283);
        BaseScreen.drawSprite(g, s[2] > 0 ? 58 : 64, 79, 283);
        BaseScreen.drawSprite(g, s[2] < 0 ? 57 : 63, 160, 283);
        BaseScreen.drawSprite(g, 74, 119, 308);
        int value2 = barStats[6] - (barStats[4] / (barStats[5] / barStats[6]));
        BaseScreen.drawText(g, BaseScreen.format(getText(224), new Object[] { new Integer(value2), new Integer(barStats[6]) }), 2, 119, 308, 3, 10741503);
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
            this.animStep2 = 0;
            this.animMax = 217 / BaseScreen.fontHeight(1);
            if (body != null) {
                this.cachedMenu = BaseScreen.wrapText(body, 1, 199);
            } else {
                this.cachedMenu = null;
            }
            this.dialogTimer = 0;
            ((BaseScreen) this).pushSoftKeys(-1, -1);
        }
        if (this.dialogMode == 1) {
            super.displayMode = 1;
        }
        advanceDialog(0);
    }

    public final void closeDialog(boolean immediate) {
        advanceDialog(1000);
        if (immediate) {
            ((BaseScreen) this).consumeKeys();
        } else {
            popDialog();
        }
    }

    public final void advanceDialog(int timer) {
        if (this.dialogDepth <= 0 || timer < this.dialogTimer) {
            return;
        }
        this.dialogTimer = timer;
        ((BaseScreen) this).repaintNow();
    }

    public final void updateDialogInput() {
        super.idleTime = 0L;
        int lastPage = 1;
        if (null != this.cachedMenu) {
            if (this.animStep2 + this.animMax < this.cachedMenu.size()) {
                lastPage = 0;
            }
            if (((BaseScreen) this).isKeyPressed(1)) {
                this.animStep2 -= this.animMax;
                if (this.animStep2 < 0) {
                    this.animStep2 = 0;
                }
            } else if (((BaseScreen) this).isKeyPressed(6) || ((BaseScreen) this).isKeyPressed(8) || ((BaseScreen) this).isKeyCodePressed(-6)) {
                this.animStep2 = lastPage != 0 ? this.animStep2 : this.animStep2 + this.animMax;
            }
        }
        if (this.dialogTimer >= 1000) {
            ((BaseScreen) this).setSoftKeys(lastPage != 0 ? 3 : 6, lastPage != 0 ? -1 : 4);
            if (((BaseScreen) this).isKeyCodePressed(-8)) {
                ((BaseScreen) this).consumeKeys();
                popDialog();
                gotoScreen(17, (int[]) null);
                return;
            } else if ((lastPage != 0 && (((BaseScreen) this).isKeyPressed(8) || ((BaseScreen) this).isKeyCodePressed(-6))) || (super.softKeyIds[1] == 4 && ((BaseScreen) this).isKeyCodePressed(-7))) {
                super.resetKeyState();
                popDialog();
                resumeGame();
            }
        }
    }

    public final void popDialog() {
        this.dialogDepth--;
        if (this.dialogDepth == 0) {
            this.cachedMenu = null;
            if (this.dialogMode == 1) {
                super.displayMode = 1;
            }
            ((BaseScreen) this).setSoftKeys(-1, -1);
        }
    }

    public final void paintScreen(GameGraphics g) {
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

    private void paintLoading(GameGraphics g) {
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        BaseScreen.drawText(g, getText(2), 0, g.getClipWidth() / 2, g.getClipHeight() / 2, 3, 16777215);
        g.setColor(16777215);
        int x = (BaseScreen.screenWidth - 84) / 2;
        int y = BaseScreen.screenHeight - 20;
        g.drawRect(x - 2, y - 2, 87, 7);
        g.fillRect(x, y, (84 * this.dialogTimer) / 1000, 4);
    }

    private void paintDialogPage(GameGraphics g) {
        drawStars(g, 0, 0, 240, 320);
        BaseScreen.drawSprite(g, 791, 120, 162);
        String name = itemNames[this.currentIndex].toUpperCase();
        BaseScreen.drawLines(g, BaseScreen.wrapText(name, 2, 240), 2, 120, 15, 3, 10544895);
        if (null != this.cachedMenu && !this.cachedMenu.isEmpty()) {
            int lineH = BaseScreen.fontHeight(1);
            for (int i = this.animStep2; i < Math.min(this.cachedMenu.size(), this.animStep2 + this.animMax); i++) {
                BaseScreen.drawText(g, (String) this.cachedMenu.elementAt(i), 1, 15, 57 + ((i - this.animStep2) * lineH), 20, 10544895);
            }
            int pages = ((((this.cachedMenu.size() - 1) / this.animMax) + 1) * this.animMax);
            if (1000 == this.dialogTimer) {
                drawScrollBar(g, 224, 63, 267, 63 + ((this.animStep2 * 204) / pages), 63 + (((this.animStep2 + this.animMax) * 204) / pages), 10, true, this.animStep2 > 0, this.animStep2 + this.animMax <= this.cachedMenu.size() - 1);
            }
        }
        if (1000 != this.dialogTimer) {
            BaseScreen.drawText(g, getText(85), 2, 120, 302, 17, 10544895);
            drawProgressBar(g, 795, 26, 301, 797, 796, 53, 301, (184 * this.dialogTimer) / 1000);
        }
    }

    public final void openMenu() {
        toggleMenu(bossTypes);
    }

    public final boolean canOpenMenu() {
        if (0 != (softKeyCode & 16) || this.dialogDepth > 0) {
            return false;
        }
        return true;
    }

    public final void toggleMenu(int[] menu) {
        if (!canOpenMenu()) {
            return;
        }
        this.cachedMenu = null;
        this.dataRows = menu;
        this.campaignMode = !this.campaignMode;
        BaseScreen.setMenuShown(this.campaignMode);
        if (this.campaignMode) {
            ((BaseScreen) this).pushSoftKeys(-1, -1);
            resetMenu(this.dataRows);
            return;
        }
        popMenu();
        ((BaseScreen) this).popSoftKeys();
    }

    public final void updatePendingAction() {
        if (this.actionPending2) {
            if (isPopupFinished()) {
                closePopup();
                this.actionPending2 = false;
            }
            updatePopup();
        }
    }

    public final void paintMenu(GameGraphics g) {
        if (!this.campaignMode) {
            return;
        }
        if (this.actionPending2) {
            paintPopup(g);
            return;
        }
        BaseScreen.drawSprite(g, 788, 121, 154);
        if (null == this.cachedMenu) {
            Vector lines = BaseScreen.wrapText(getText(60), 2, 232);
            for (int i = 0; i < lines.size(); i++) {
                BaseScreen.drawText(g, (String) lines.elementAt(i), 2, 119, 22 + ((i - lines.size()) + 1) * BaseScreen.fontHeight(2), 33, 10741503);
            }
        } else if (null != this.dialogLines) {
            BaseScreen.drawLines(g, this.dialogLines, 2, 119, 22, 33, 10741503);
        }
        if (this.cachedMenu != null) {
            BaseScreen.drawLines(g, this.cachedMenu, 0, 120, 135, 3, 10741503);
        }
        int listHeight = 0;
        if (this.cachedMenu != null) {
            listHeight = this.cachedMenu.size() * BaseScreen.fontHeight(0);
        }
        drawChoices(g, 20, 25 + listHeight, 200, 265 - listHeight);
    }

    public final void buildStatsMenu() {
        super.displayMode = 2;
        this.frameFlag = this.customOrder[0] != 0;
        this.confirmState = 0;
        if (!this.frameFlag) {
            ((BaseScreen) this).pushSoftKeys(3, -1);
            resetMenu(bossRoutes);
            return;
        }
        ((BaseScreen) this).pushSoftKeys(15, -1);
        this.frameListA.removeAllElements();
        this.frameListB.removeAllElements();
        int total = 2000;
        this.frameListA.addElement(getText(204));
        Vector vector = this.frameListB;
        StringBuffer append = new StringBuffer().append("");
        vector.addElement(append.append(2000).toString());
        int flagsMask = this.itemTable[this.currentIndex][6];
        for (int k = 0; k < frameTable.length; k++) {
            if (0 != (flagsMask & frameTable[k][0])) {
                int delta = 0;
                boolean show = true;
                switch (frameTable[k][0]) {
                    case 1:
                        this.frameListB.addElement(formatValue(this.counters2[0], false, true, true, false));
                        delta = ((this.itemTable[this.currentIndex][7] - this.counters2[0]) * 5) / 1000;
                        break;
                    case 2:
                        this.frameListB.addElement(new StringBuffer().append("").append(this.counters2[4]).toString());
                        delta = this.counters2[4] * -2;
                        break;
                    case 4:
                        this.frameListB.addElement(getText(76 + this.lastIndex));
                        break;
                    case 8:
                        this.frameListB.addElement(new StringBuffer().append("").append(this.counters2[5]).append("/").append(this.counters2[6]).toString());
                        delta = this.counters2[5] * 20;
                        break;
                    case 16:
                        this.frameListB.addElement(new StringBuffer().append("").append(this.counters2[7]).append("/").append(3).toString());
                        delta = this.counters2[7] * 200;
                        break;
                    case 32:
                        this.frameListB.addElement(new StringBuffer().append("").append(this.counters2[4]).toString());
                        delta = this.counters2[4] * -10;
                        break;
                    case 64:
                        this.frameListB.addElement(new StringBuffer().append("").append(this.counters2[1]).toString());
                        delta = this.counters2[1] * -100;
                        if (0 == this.counters2[1]) {
                            show = false;
                            break;
                        }
                        break;
                    case 128:
                        this.frameListB.addElement(new StringBuffer().append("").append(this.counters2[2]).toString());
                        delta = this.counters2[2] * -50;
                        break;
                    case 256:
                        this.frameListB.addElement(new StringBuffer().append("").append(this.counters2[3]).toString());
                        delta = this.counters2[3] * -50;
                        break;
                }
                this.frameListA.addElement(getText(frameTable[k][1]));
                if (show) {
                    if (4 == frameTable[k][0]) {
                        this.frameListB.addElement(new StringBuffer().append("x").append(this.rowData[this.lastIndex][4]).toString());
                    } else {
                        this.frameListB.addElement(new StringBuffer().append("").append(delta).toString());
                    }
                    this.frameListA.addElement(getText(frameTable[k][2]));
                }
                total = 4 == frameTable[k][0] ? this.rowData[this.lastIndex][4] * total : total + delta;
            }
        }
        int max = Math.max(0, total);
        int extra = 0 == currentVarSet() && this.currentIndex > 0 ? this.choiceIds[this.currentIndex - 1][1] : 0;
        this.palette = getPosition();
        this.palette[0] = max;
        this.palette[1] = extra + max;
        if (0 == currentVarSet()) {
            setPosition(this.palette);
        }
        this.counters2[15] = -1;
    }

    public final void closeStatsMenu() {
        if (!this.frameFlag) {
            popMenu();
        }
        this.confirmState = 0;
        ((BaseScreen) this).popSoftKeys();
        BaseScreen.setGameplayActive(false);
    }

    public final void updateStatsMenu() {
        if (this.confirmState > 0) {
            if (((BaseScreen) this).isKeyCodePressed(-7) || ((BaseScreen) this).isKeyCodePressed(-8)) {
                this.confirmState = 0;
                closePopup();
                return;
            } else if (((BaseScreen) this).isKeyCodePressed(-6)) {
                switch (this.confirmState) {
                    case 1:
                        if (this.animByte == -1) {
                            this.itemIndex = (byte) (this.itemIndex - 1);
                        }
                        runScript(false);
                        return;
                    case 2:
                        queueScreen(17, null);
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        } else if (this.frameFlag) {
            if (((BaseScreen) this).isKeyCodePressed(-6) || ((BaseScreen) this).isKeyPressed(8)) {
                startScript();
                ((BaseScreen) this).consumeKeys();
                return;
            } else if (((BaseScreen) this).isKeyCodePressed(-8)) {
                ((BaseScreen) this).consumeKeys();
                if (0 == currentVarSet() && this.itemIndex == this.itemTable.length) {
                    showConfirm(45, 50, true);
                    this.confirmState = 2;
                    return;
                }
                queueScreen(17, null);
                return;
            } else {
                return;
            }
        } else if (((BaseScreen) this).isKeyCodePressed(-8)) {
            showConfirm(45, this.counters2[8] > 0 ? 50 : 51, true);
            this.confirmState = 2;
            ((BaseScreen) this).consumeKeys();
        }
    }

    public final void paintStatsScreen(GameGraphics g) {
        if (this.confirmState > 0) {
            paintPopup(g);
            return;
        }
        drawStars(g, 0, 0, 240, 320);
        BaseScreen.drawSprite(g, 789, 120, 160);
        if (!this.frameFlag) {
            paintDescription(g);
        } else {
            paintStatsList(g);
        }
    }

    public final void paintDescription(GameGraphics g) {
        if (null != this.dialogLines) {
            if (null != this.cachedMenu) {
                BaseScreen.drawLines(g, this.dialogLines, 2, 120, 8, 3, 10544895);
            } else {
                BaseScreen.drawLines(g, this.dialogLines, 2, 120, 99, 3, 10741503);
            }
        }
        if (this.cachedMenu != null) {
            BaseScreen.drawLines(g, this.cachedMenu, 0, 120, 135, 3, 10741503);
        }
        int i = 0;
        if (this.cachedMenu != null) {
            i = this.cachedMenu.size() * BaseScreen.fontHeight(0);
        }
        drawChoices(g, 10, 135 + i, 219, 163 - i);
    }

    public final void paintStatsList(GameGraphics g) {
        BaseScreen.drawText(g, getText(201), 2, 120, 8, 3, 10544895);
        for (int i = 0; i < this.frameListA.size(); i++) {
            BaseScreen.drawText(g, (String) this.frameListA.elementAt(i), 0, 13, 43 + (i * 14), 6, 10544895);
            BaseScreen.drawText(g, (String) this.frameListB.elementAt(i), 0, 227, 43 + (i * 14), 10, 10544895);
        }
        g.setColor(10544895);
        g.drawLine(13, 227, 227, 227);
        BaseScreen.drawText(g, getText(202), 0, 15, 240, 6, 10544895);
        BaseScreen.drawText(g, new StringBuffer().append("").append(this.palette[0]).toString(), 0, 223, 240, 10, 10544895);
        if (0 == currentVarSet()) {
            BaseScreen.drawText(g, getText(203), 0, 15, 254, 6, 10544895);
            BaseScreen.drawText(g, new StringBuffer().append("").append(this.palette[1]).toString(), 0, 223, 254, 10, 10544895);
        }
    }

    public final boolean canSkip() {
        return false;
    }

    public final void loadSettings() {
        String version;
        this.frameIndex = this.customOrder[1];
        if (42 != this.frameIndex) {
            setPopupText(getText(this.frameIndex));
        } else {
            String ver = BaseScreen.midlet.getAppProperty("MIDlet-Version");
            if (null == ver) {
                version = "1.0";
            } else {
                version = ver;
            }
            setPopupText(BaseScreen.format(getText(this.frameIndex), new Object[] { version }));
        }
        if (this.customOrder.length > 2) {
            this.animX = this.customOrder[2];
        } else {
            this.animX = -1;
        }
        if (this.customOrder.length > 3) {
            this.alignFlags = this.customOrder[3];
        } else {
            this.alignFlags = 17;
        }
        this.animW = this.customOrder[0];
        this.animFlagA = false;
        if (this.customOrder.length > 4) {
            this.animFlagA = this.customOrder[4] != 0;
        }
        showPopup();
    }
}
