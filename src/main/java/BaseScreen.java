import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The engine under BattleScene: the frame loop, key state, soft keys, drawing of images and text
 * by id, 16.16 fixed-point maths, resources, sound, vibration and the loading progress.
 * Numbers marked "fixed" are 16.16 (65536 = 1.0); angles are fixed radians.
 */
public abstract class BaseScreen extends Canvas implements Runnable {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static final int halfWidth = screenWidth / 2;
    public static final int halfHeight = screenHeight / 2;
    // size of the game view
    public static final int defaultViewWidth = screenWidth;
    public static final int defaultViewHeight = screenHeight;
    // baseline of the default message line
    public static final int topMargin = 24;
    public static final int maxCharge = 1000;

    public static MIDlet midlet;
    public static BaseScreen screen;
    public static boolean exitRequested;
    // time the game finished loading, set by the game
    public static long readyTime;
    // game clock in ms, advanced by tickClock
    public static long currentTime;
    public static int resultX;
    public static int resultY;

    // soft key label string ids, left then right, -1 for none
    public int[] softKeyLabels = {-1, -1};
    public Stack softKeyStack = new Stack();
    public boolean suspended;
    public long idleTime;
    // false while the game's script has switched input off (setEnabled)
    public static boolean enabled = true;
    // 1 normally, 9 while a defeat plays out: keys other than the soft keys are then ignored
    public static int keyMode = 1;
    // true while a level is being played; false while a dialog or result screen holds it
    public static boolean gameplayActive;
    // written by the game, not read by the engine
    public int displayMode;
    public int pendingState;

    // key bits: game action a is bit a, key code -k (soft keys) is bit 16 + k
    private static int keysPressed;
    private static int keysHeld;
    private static int keysPending;
    private static final Vector keyQueue = new Vector();
    private boolean pauseRequested;
    private Thread loop;

    public static Font[] fonts;
    public static final Random rng = new Random();

    // resources from /idx.all: path, size, load requests and the loaded image
    public static String[] resourceNames;
    public static short[] resourceSizes;
    public static int[] resourceRequests;
    public static Image[] resourceImages;
    // graphics table: 7 shorts per image id: resource, x, y, width, height, anchor x, anchor y
    public static short[] graphics;

    public static boolean soundOn;
    public static boolean vibrationOn = true;
    public static boolean soundPaused;
    public static final Hashtable players = new Hashtable();
    public static Player currentPlayer;

    public static boolean progressShown = true;
    public static int progress;
    public static int progressFrom;
    public static int progressTo;

    public BaseScreen(MIDlet owner) {
        midlet = owner;
        screen = this;
    }

    public abstract void updateScene(int dt);

    public abstract void applyPendingCommand(int dt);

    public abstract boolean paintScene(Graphics g);

    public abstract void dispatchKey(int keyCode);

    /** Draws the soft key labels, left then right (null for none). */
    public abstract void drawTexts(Graphics g, int unusedA, int unusedB, int unusedC, int unusedD, String[] texts);

    public abstract String getString(int id);

    /** Loads the game's strings, which everything read after them may name. */
    public abstract void loadLanguages() throws IOException;

    public void initialize() throws IOException {
        setFullScreenMode(true);
        rng.setSeed(System.currentTimeMillis());
        clearKeys();
        loadLanguages();
    }

    public void pauseGame() {
        suspended = true;
        pauseSound(true);
        clearKeys();
    }

    public void resumeGame() {
        suspended = false;
        pauseSound(false);
        clearKeys();
    }

    public void reset() {
        clearKeys();
        softKeyStack.removeAllElements();
        softKeyLabels[0] = -1;
        softKeyLabels[1] = -1;
        idleTime = 0L;
    }

    public final void run() {
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
            exitRequested = true;
        }
        progressShown = false;
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            if (pauseRequested != suspended) {
                if (pauseRequested) {
                    pauseGame();
                } else {
                    resumeGame();
                }
                last = start;
            }
            if (!suspended) {
                int dt = (int) (start - last);
                idleTime += dt;
                synchronized (keyQueue) {
                    keysPressed = keysPending;
                    keysPending = 0;
                }
                while (!keyQueue.isEmpty()) {
                    int code = ((Integer) keyQueue.elementAt(0)).intValue();
                    keyQueue.removeElementAt(0);
                    dispatchKey(code);
                }
                updateScene(dt);
                applyPendingCommand(dt);
                progressShown = false;
                repaintNow();
            }
            last = start;
            long wait = 40L - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
            }
        }
        if (!suspended) {
            pauseGame();
        }
        midlet.notifyDestroyed();
    }

    protected void showNotify() {
        pauseRequested = false;
        if (null == loop) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void hideNotify() {
        pauseRequested = true;
    }

    protected final void paint(Graphics g) {
        if (progressShown) {
            drawProgress(g);
            return;
        }
        // Each frame starts from a black screen: scenes without a backdrop draw over it.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintScene(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        String[] labels = new String[2];
        for (int i = 0; i < 2; i++) {
            labels[i] = -1 == softKeyLabels[i] ? null : getString(softKeyLabels[i]);
        }
        drawTexts(g, 0, 0, 0, 0, labels);
    }

    public static final void repaintNow() {
        screen.repaint();
        screen.serviceRepaints();
    }

    // ---- keys ----

    private int keyBits(int code) {
        int bits = code < 0 && code > -16 ? 1 << (16 - code) : 0;
        try {
            int action = getGameAction(code);
            if (action > 0 && action < 16) {
                bits |= 1 << action;
            }
        } catch (IllegalArgumentException e) {
        }
        return bits;
    }

    private static int bit(int key) {
        return key < 0 ? 1 << (16 - key) : 1 << key;
    }

    protected final void keyPressed(int code) {
        int bits = keyBits(code);
        if (!enabled || 9 == keyMode) {
            bits &= 0xFFFF0000;
        }
        synchronized (keyQueue) {
            keysPending |= bits;
            keysHeld |= bits;
            keyQueue.addElement(new Integer(code));
        }
        idleTime = 0L;
    }

    protected final void keyReleased(int code) {
        int bits = keyBits(code);
        synchronized (keyQueue) {
            keysHeld &= ~bits;
        }
    }

    /** True if the key went down since the last frame: a game action (> 0) or a soft key code (< 0). */
    public static final boolean isKeyPressed(int key) {
        return 0 != (keysPressed & bit(key));
    }

    /** True while the game action or soft key is held down. */
    public static final boolean isKeyDown(int key) {
        return 0 != (keysHeld & bit(key));
    }

    /** Lets go of every key, as when the screen is hidden and no release can arrive. */
    public static final void releaseKeys() {
        clearKeys();
        keysHeld = 0;
    }

    /** Forgets the presses not yet handled; a key still held down stays held. */
    public static final void clearKeys() {
        synchronized (keyQueue) {
            keysPressed = 0;
            keysPending = 0;
            keyQueue.removeAllElements();
        }
    }

    /** Takes the oldest key press not yet handled, or null. */
    public final Object pollEvent() {
        synchronized (keyQueue) {
            if (keyQueue.isEmpty()) {
                return null;
            }
            Object code = keyQueue.elementAt(0);
            keyQueue.removeElementAt(0);
            return code;
        }
    }

    /** Hands the queued key presses to the game at once, for waits outside the frame loop. */
    public final void pumpEvents() {
        Object code;
        while (null != (code = pollEvent())) {
            dispatchKey(((Integer) code).intValue());
        }
    }

    public static final void setEnabled(boolean on) {
        enabled = on;
        clearKeys();
    }

    public static final void setKeyMode(int mode) {
        keyMode = mode;
    }

    public static final void setGameplayActive(boolean active) {
        gameplayActive = active;
    }

    public static final boolean isGameplayActive() {
        return gameplayActive;
    }

    /** The in-game menu opens or closes: presses meant for what was shown before are dropped. */
    public static final void setMenuShown(boolean shown) {
        clearKeys();
    }

    /** A dialog entry or scroller starts or ends over the scene: presses not yet handled are dropped. */
    public static final void setOverlayActive(boolean active) {
        clearKeys();
    }

    /** A popup has opened: the key that opened it must not also answer it. */
    public static final void beginDialog() {
        clearKeys();
    }

    /** Leaves the popup screen for the main menu. */
    public static final void leaveScreen() {
        clearKeys();
        ((BattleScene) screen).requestMode(17, null);
    }

    /** The closing splash has ended: the game quits. */
    public static final void finishOutro() {
        exitRequested = true;
    }

    // ---- soft keys ----

    public final void setSoftKeys(int left, int right) {
        softKeyLabels[0] = left;
        softKeyLabels[1] = right;
    }

    public final void setSoftKeyLabel(int side, int label) {
        softKeyLabels[side] = label;
    }

    public final void pushSoftKeys(int left, int right) {
        softKeyStack.push(new int[]{softKeyLabels[0], softKeyLabels[1]});
        setSoftKeys(left, right);
    }

    public final void popSoftKeys() {
        if (!softKeyStack.empty()) {
            int[] saved = (int[]) softKeyStack.pop();
            setSoftKeys(saved[0], saved[1]);
        }
    }

    // ---- fonts and text ----

    public static final void initFonts() {
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    }

    public static final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final int stringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    // Top of a block of the given height for a MIDP vertical anchor (TOP, VCENTER, BOTTOM, BASELINE).
    private static int blockTop(int font, int y, int anchor, int height) {
        if (0 != (anchor & Graphics.BOTTOM)) {
            return y - height;
        }
        if (0 != (anchor & Graphics.VCENTER)) {
            return y - height / 2;
        }
        if (0 != (anchor & Graphics.BASELINE)) {
            return y - fonts[font].getBaselinePosition();
        }
        return y;
    }

    private static int hAnchor(int anchor) {
        return 0 != (anchor & Graphics.HCENTER) ? Graphics.HCENTER : 0 != (anchor & Graphics.RIGHT) ? Graphics.RIGHT : Graphics.LEFT;
    }

    public static final void drawText(Graphics g, String text, int font, int x, int y, int anchor, int color) {
        g.setFont(fonts[font]);
        g.setColor(color);
        g.drawString(text, x, blockTop(font, y, anchor, fontHeight(font)), hAnchor(anchor) | Graphics.TOP);
    }

    /** Draws lines one font height apart; the anchor places the whole block. */
    public static final void drawLines(Graphics g, Vector lines, int font, int x, int y, int anchor, int color) {
        int h = fontHeight(font);
        int top = blockTop(font, y, anchor, lines.size() * h);
        g.setFont(fonts[font]);
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, top + i * h, hAnchor(anchor) | Graphics.TOP);
        }
    }

    /** Splits text into lines no wider than width, at spaces and at '\n'. */
    public static final Vector wrapText(String text, int font, int width) {
        Vector lines = new Vector();
        Font f = fonts[font];
        int start = 0;
        int length = text.length();
        while (start <= length) {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? length : newline;
            while (end - start > 1 && f.substringWidth(text, start, end - start) > width) {
                int cut = text.lastIndexOf(' ', end - 1);
                if (cut <= start) {
                    // a word wider than the line is cut where it stops fitting
                    cut = end - 1;
                    while (cut > start + 1 && f.substringWidth(text, start, cut - start) > width) {
                        cut--;
                    }
                }
                end = cut;
            }
            lines.addElement(text.substring(start, end));
            start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            if (end == length) {
                break;
            }
        }
        return lines;
    }

    /** Replaces {0}, {1}, ... in pattern by the matching argument. */
    public static final String format(String pattern, Object[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = '{' == c ? pattern.indexOf('}', i) : -1;
            if (close > i + 1) {
                try {
                    out.append(args[Integer.parseInt(pattern.substring(i + 1, close))]);
                    i = close + 1;
                    continue;
                } catch (RuntimeException e) {
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    // ---- images ----

    /**
     * /idx.all: short count, then per resource: UTF path of a PNG, short width, short height,
     * byte flags (1 = resident: loaded now and kept). A missing PNG becomes a blank image of that size.
     */
    public static final void loadIndex(InputStream in) throws IOException {
        DataInputStream di = new DataInputStream(in);
        int count = di.readShort();
        resourceNames = new String[count];
        resourceSizes = new short[count * 2];
        resourceRequests = new int[count];
        resourceImages = new Image[count];
        for (int i = 0; i < count; i++) {
            resourceNames[i] = di.readUTF();
            resourceSizes[i * 2] = di.readShort();
            resourceSizes[i * 2 + 1] = di.readShort();
            if (0 != (di.readByte() & 1)) {
                resourceRequests[i] = 1;
            }
        }
        di.close();
        loadResources(progressShown, progress, progressTo);
    }

    /**
     * Graphics table, read from /bin.all: short count, then per image id seven shorts:
     * resource, x, y, width, height (the region of the resource), anchor x, anchor y (the point of
     * the region drawn at the given position).
     */
    public static final void readGraphics(DataInputStream di) throws IOException {
        graphics = new short[di.readShort() * 7];
        for (int i = 0; i < graphics.length; i++) {
            graphics[i] = di.readShort();
        }
    }

    /** Asks for a resource; loadResources loads it. */
    public static final void loadResource(int id) {
        resourceRequests[id]++;
    }

    public static final void freeResource(int id) {
        if (resourceRequests[id] > 0 && 0 == --resourceRequests[id]) {
            resourceImages[id] = null;
        }
    }

    /** Loads every asked-for resource not yet loaded, moving the progress bar from..to if shown. */
    public static final void loadResources(boolean shown, int from, int to) {
        int count = 0;
        for (int i = 0; i < resourceRequests.length; i++) {
            if (resourceRequests[i] > 0 && null == resourceImages[i]) {
                count++;
            }
        }
        int done = 0;
        for (int i = 0; i < resourceRequests.length; i++) {
            if (resourceRequests[i] > 0 && null == resourceImages[i]) {
                try {
                    resourceImages[i] = Image.createImage(resourceNames[i]);
                } catch (IOException e) {
                    resourceImages[i] = placeholder(i);
                }
                if (shown) {
                    setProgress(from + (to - from) * ++done / count);
                }
            }
        }
    }

    /** The art is missing: a blank sheet of the resource's size, each image on it outlined in grey. */
    private static Image placeholder(int resource) {
        int w = resourceSizes[resource * 2];
        int h = resourceSizes[resource * 2 + 1];
        int[] rgb = new int[w * h];
        for (int k = 0; null != graphics && k < graphics.length; k += 7) {
            if (graphics[k] == resource && graphics[k + 3] > 1 && graphics[k + 4] > 1) {
                int x0 = graphics[k + 1], y0 = graphics[k + 2], x1 = x0 + graphics[k + 3] - 1, y1 = y0 + graphics[k + 4] - 1;
                for (int x = x0; x <= x1; x++) {
                    rgb[y0 * w + x] = rgb[y1 * w + x] = 0xFF808080;
                }
                for (int y = y0; y <= y1; y++) {
                    rgb[y * w + x0] = rgb[y * w + x1] = 0xFF808080;
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Draws image id with its anchor point at x, y; nothing if its resource is not loaded. */
    public static final void drawSprite(Graphics g, int id, int x, int y) {
        int k = id * 7;
        Image image = resourceImages[graphics[k]];
        if (null != image) {
            g.drawRegion(image, graphics[k + 1], graphics[k + 2], graphics[k + 3], graphics[k + 4], Sprite.TRANS_NONE,
                    x - graphics[k + 5], y - graphics[k + 6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Bounds {left, top, right, bottom} of image id drawn at x, y, into out from index off. */
    public static final void tileBounds(int id, int x, int y, int[] out, int off) {
        int k = id * 7;
        out[off] = x - graphics[k + 5];
        out[off + 1] = y - graphics[k + 6];
        out[off + 2] = out[off] + graphics[k + 3];
        out[off + 3] = out[off + 1] + graphics[k + 4];
    }

    public static final short imageWidth(int id) {
        return graphics[id * 7 + 3];
    }

    public static final short imageHeight(int id) {
        return graphics[id * 7 + 4];
    }

    public static final void saveClip(Graphics g, int[] clip) {
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    // ---- packed files and arrays ----

    /**
     * Packed file: int count, int size of each entry, then the entries one after another.
     * Returns a stream at the start of entry index; the caller closes it.
     */
    public static final DataInputStream openResource(String name, int index) throws IOException {
        DataInputStream di = new DataInputStream(screen.getClass().getResourceAsStream(name));
        int count = di.readInt();
        long skip = 0;
        for (int i = 0; i < count; i++) {
            int size = di.readInt();
            if (i < index) {
                skip += size;
            }
        }
        while (skip > 0) {
            long n = di.skip(skip);
            if (n <= 0) {
                throw new EOFException(name);
            }
            skip -= n;
        }
        return di;
    }

    // Arrays are an int length then the elements; matrices an int row count then each row.
    public static final byte[] readByteArray(DataInputStream di) throws IOException {
        byte[] a = new byte[di.readInt()];
        di.readFully(a);
        return a;
    }

    public static final void writeByteArray(DataOutputStream out, byte[] a) throws IOException {
        out.writeInt(a.length);
        out.write(a);
    }

    public static final int[] readIntArray(DataInputStream di) throws IOException {
        int[] a = new int[di.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = di.readInt();
        }
        return a;
    }

    public static final void writeIntArray(DataOutputStream out, int[] a) throws IOException {
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    public static final int[][] readIntMatrix(DataInputStream di) throws IOException {
        int[][] m = new int[di.readInt()][];
        for (int i = 0; i < m.length; i++) {
            m[i] = readIntArray(di);
        }
        return m;
    }

    public static final void writeIntMatrix(DataOutputStream out, int[][] m) throws IOException {
        out.writeInt(m.length);
        for (int i = 0; i < m.length; i++) {
            writeIntArray(out, m[i]);
        }
    }

    public static final short[][][] readShortArray3(DataInputStream di) throws IOException {
        short[][][] a = new short[di.readInt()][][];
        for (int i = 0; i < a.length; i++) {
            a[i] = new short[di.readInt()][];
            for (int j = 0; j < a[i].length; j++) {
                a[i][j] = new short[di.readInt()];
                for (int k = 0; k < a[i][j].length; k++) {
                    a[i][j][k] = di.readShort();
                }
            }
        }
        return a;
    }

    // strings are UTF (DataOutputStream.writeUTF)
    public static final String[] readStringArray(DataInputStream di) throws IOException {
        String[] a = new String[di.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = di.readUTF();
        }
        return a;
    }

    public static final void writeStringArray(DataOutputStream out, String[] a) throws IOException {
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeUTF(a[i]);
        }
    }

    // settings: boolean sound on, boolean vibration on
    public static final void readSettings(DataInputStream di) throws IOException {
        soundOn = di.readBoolean();
        vibrationOn = di.readBoolean();
    }

    public static final void writeSettings(DataOutputStream out) throws IOException {
        out.writeBoolean(soundOn);
        out.writeBoolean(vibrationOn);
    }

    // ---- sound and vibration ----

    public static final boolean isSoundEnabled() {
        return soundOn;
    }

    public static final void setSoundEnabled(boolean on) {
        soundOn = on;
        if (!on) {
            stopSound();
        }
    }

    public static final boolean isVibrationEnabled() {
        return vibrationOn;
    }

    public static final void toggleSound() {
        setSoundEnabled(!soundOn);
    }

    public static final void toggleVibration() {
        vibrationOn = !vibrationOn;
    }

    public static final void vibrate(int ms) {
        if (vibrationOn) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    /** Sound id n is the MIDI file /snd{n}.mid; a missing file stays silent. */
    public static final Player prefetchSound(int id) {
        Integer key = new Integer(id);
        Player p = (Player) players.get(key);
        if (null == p) {
            InputStream in = screen.getClass().getResourceAsStream("/snd" + id + ".mid");
            if (null == in) {
                return null;
            }
            try {
                p = Manager.createPlayer(in, "audio/midi");
                p.realize();
                p.prefetch();
                players.put(key, p);
            } catch (Exception e) {
                return null;
            }
        }
        return p;
    }

    public static final void playSound(int id) {
        playSound(id, 1);
    }

    public static final void playMusic(int id) {
        playSound(id, -1);
    }

    private static void playSound(int id, int loops) {
        if (!soundOn || soundPaused) {
            return;
        }
        stopSound();
        Player p = prefetchSound(id);
        if (null != p) {
            try {
                p.setLoopCount(loops);
                p.start();
                currentPlayer = p;
            } catch (Exception e) {
            }
        }
    }

    private static void stopSound() {
        if (null != currentPlayer) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
            currentPlayer = null;
        }
    }

    public static final boolean isSoundPlaying(int id) {
        Player p = (Player) players.get(new Integer(id));
        return null != p && p == currentPlayer && Player.STARTED == p.getState();
    }

    /** Stops the sound while paused; no sound starts until unpaused. */
    public static final void pauseSound(boolean paused) {
        soundPaused = paused;
        if (paused) {
            stopSound();
        }
    }

    // ---- loading progress (per mille, 1000 = done) ----

    /** Starts a loading step that moves the bar from..to (loadIndex fills it). */
    public static final void beginProgress(boolean shown, int from, int to) {
        progressShown = shown;
        progressFrom = from;
        progressTo = to;
        setProgress(from);
    }

    public static final void setProgress(int permille) {
        progress = permille;
        if (progressShown) {
            repaintNow();
        }
    }

    /** Moves the bar from..to in ten steps. */
    public static final void advanceProgress(boolean shown, int from, int to) {
        progressShown = shown;
        for (int i = 0; i <= 10; i++) {
            setProgress(from + (to - from) * i / 10);
        }
    }

    private static void drawProgress(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(10741503);
        g.drawRect(20, 290, 200, 6);
        g.fillRect(22, 292, 196 * Math.max(0, Math.min(progress, 1000)) / 1000, 3);
    }

    // ---- time ----

    public static final long currentTime() {
        return System.currentTimeMillis();
    }

    public static final void tickClock(int dt) {
        currentTime += dt;
    }

    // ---- fixed-point maths and geometry ----

    public static final int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static final int toFixed(int a) {
        return a << 16;
    }

    public static final int fromFixed(int a) {
        return a >> 16;
    }

    /** (value - lo) / (hi - lo) as fixed. */
    public static final int fixRatio(int lo, int value, int hi) {
        return (int) (((long) (value - lo) << 16) / (hi - lo));
    }

    /** Maps value from the range a0..a1 onto b0..b1. */
    public static final int scale(int a0, int value, int b0, int a1, int b1) {
        return b0 + (int) ((long) (value - a0) * (b1 - b0) / (a1 - a0));
    }

    /** Integer square root. */
    public static final int sqrt(long n) {
        long r = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    public static final int sin(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static final int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }

    /** Angle of the vector dx, dy (atan2), fixed radians in 0..2 pi, as record angles run. */
    public static final int direction(int dx, int dy) {
        if (0 == dx && 0 == dy) {
            return 0;
        }
        double ax = Math.abs((double) dx);
        double ay = Math.abs((double) dy);
        double z = ax > ay ? ay / ax : ax / ay;
        // atan(z) on 0..1 to within 0.004 rad
        double a = z * (Math.PI / 4 + 0.273 * (1 - z));
        if (ay > ax) {
            a = Math.PI / 2 - a;
        }
        if (dx < 0) {
            a = Math.PI - a;
        }
        return (int) ((dy < 0 ? 2 * Math.PI - a : a) * 65536.0);
    }

    /** Cosine of the angle between two vectors, fixed. */
    public static final int cosAngle(int ax, int ay, int bx, int by) {
        long lengths = (long) distance(ax, ay) * distance(bx, by);
        if (0 == lengths) {
            return 0;
        }
        return (int) (((double) ax * bx + (double) ay * by) * 65536.0 / lengths);
    }

    /** Sets resultX, resultY to the vector of the given angle and length. */
    public static final void polar(int angle, int length) {
        resultX = fixedMul(cos(angle), length);
        resultY = fixedMul(sin(angle), length);
    }

    public static final int distance(int dx, int dy) {
        return sqrt((long) dx * dx + (long) dy * dy);
    }

    public static final int distance(int[] a, int[] b) {
        return distance(a[0] - b[0], a[1] - b[1]);
    }

    public static final int floorDiv(int a, int b) {
        int q = a / b;
        return 0 != a % b && (a ^ b) < 0 ? q - 1 : q;
    }

    public static final int sign(int a) {
        return a > 0 ? 1 : a < 0 ? -1 : 0;
    }

    /** Returns 0..n-1. */
    public static final int random(int n) {
        return n > 0 ? rng.nextInt(n) : 0;
    }

    /** Copies x, y, z. */
    public static final void copyVector(int[] to, int[] from) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    /** out = a + (b - a) * (t - lo) / (hi - lo), per component. */
    public static final void interpolate(int[] out, int[] a, int[] b, int lo, int hi, int t) {
        int n = Math.min(out.length, Math.min(a.length, b.length));
        for (int i = 0; i < n; i++) {
            out[i] = scale(lo, t, a[i], hi, b[i]);
        }
    }

    // Rectangles are {left, top, right, bottom}, right and bottom exclusive.
    /** True if a and b overlap; the overlap goes to out unless out is null. */
    public static final boolean intersect(int[] a, int[] b, int[] out) {
        int left = Math.max(a[0], b[0]);
        int top = Math.max(a[1], b[1]);
        int right = Math.min(a[2], b[2]);
        int bottom = Math.min(a[3], b[3]);
        if (left >= right || top >= bottom) {
            return false;
        }
        if (null != out) {
            out[0] = left;
            out[1] = top;
            out[2] = right;
            out[3] = bottom;
        }
        return true;
    }

    /** Grows a to cover b; an empty a takes b. */
    public static final void unionRect(int[] a, int[] b) {
        boolean empty = a[2] <= a[0] && a[3] <= a[1];
        a[0] = empty ? b[0] : Math.min(a[0], b[0]);
        a[1] = empty ? b[1] : Math.min(a[1], b[1]);
        a[2] = empty ? b[2] : Math.max(a[2], b[2]);
        a[3] = empty ? b[3] : Math.max(a[3], b[3]);
    }
}
