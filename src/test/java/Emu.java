import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

/** The game in MicroEmulator's headless host at 240x320, started once per test JVM. */
final class Emu {
    static final int W = 240, H = 320;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MIDlet midlet;

    /** Starts the MIDlet and waits until the game has loaded and shows mode 'until' (16 = any). */
    static synchronized BattleScene start(int until) throws InterruptedException {
        if (null == midlet) {
            Headless.main(new String[] {"--resizableDevice", "" + W, "" + H, "--rms", "memory",
                    "--appclassloader", "system", "GameMidlet", "--propertiesjad", "src/main/jad/Game.jad"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        waitFor(until);
        return BattleScene.instance;
    }

    /** Waits (at most 20 s) until the game runs the given mode. */
    static void waitFor(int mode) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            BattleScene s = BattleScene.instance;
            if (null != s && BattleScene.mode == mode && s.pendingMode == mode) {
                Thread.sleep(120);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("mode " + mode + " never came; now " + BattleScene.mode);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases one key as the keypad sends it, then lets the frame loop run. */
    static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(90);
        display().keyReleased(keyCode);
        Thread.sleep(90);
    }

    /** Presses a key and keeps it down for ms, as a player holds fire. */
    static void hold(int keyCode, int ms) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(ms);
        display().keyReleased(keyCode);
        Thread.sleep(90);
    }

    static int[] menu() {
        return (int[]) BattleScene.instance.menuItemStack.peek();
    }

    /** Moves the menu selection onto item id with the direction keys the menu uses, then selects it. */
    static void choose(int id) throws InterruptedException {
        BattleScene s = BattleScene.instance;
        int i = 0;
        while (menu()[i] != id) {
            i++;
        }
        boolean vertical = null != s.menuTextLines || BattleScene.inGameMenuIds == s.menuStack.peek();
        for (int n = 0; n < 20 && s.menuSelection != i; n++) {
            key(s.menuSelection < i ? (vertical ? DOWN : RIGHT) : (vertical ? UP : LEFT));
        }
        if (s.menuSelection != i) {
            throw new AssertionError("cannot reach item " + id + " in mode " + BattleScene.mode + ", busy " + s.isBusy());
        }
        key(FIRE);
        Thread.sleep(150);
    }

    /** From the main menu: START TRIAL, then its popup's START TRIAL, back to the menu with New game. */
    static void startTrial() throws InterruptedException {
        choose(99995);
        waitFor(19);
        key(SOFT_LEFT);
        waitFor(17);
    }

    /** New game at difficulty 0, 1 or 2; returns once the level plays, its briefing closed. */
    static void newGame(int difficulty, int mode) throws InterruptedException {
        choose(31);
        choose(76 + difficulty);
        waitFor(mode);
        skipDialogs();
    }

    /**
     * From the main menu with `unlocked` levels won: START TRIAL, Replay a mission, a level and a
     * difficulty; returns once the level plays, with the number of pages its dialogs showed.
     */
    static int pickLevel(int unlocked, int level, int difficulty, int mode) throws InterruptedException {
        BattleScene.instance.levelsWon = (byte) unlocked;
        startTrial();
        choose(35);
        waitFor(22);
        for (int i = 0; i < level; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(17);
        choose(76 + difficulty);
        waitFor(mode);
        return skipDialogs();
    }

    /** Waits (at most 30 s) until the level has ended and its result screen shows. */
    static void waitForResult() throws InterruptedException {
        for (int i = 0; i < 600 && 18 != BattleScene.instance.pendingMode; i++) {
            Thread.sleep(50);
        }
        waitFor(18);
    }

    /** Waits for the closing splash, then (at most 5 s) for the game to end. */
    static void waitForExit() throws InterruptedException {
        waitFor(23);
        for (int i = 0; i < 100 && !BaseScreen.exitRequested; i++) {
            Thread.sleep(50);
        }
    }

    /** Pages through the level's opening page and the briefing with fire until the level runs; returns the pages. */
    static int skipDialogs() throws InterruptedException {
        BattleScene s = BattleScene.instance;
        int i = 0;
        for (; i < 40 && (s.dialogDepth > 0 || 0 == s.topActionType()); i++) {
            key(FIRE);
        }
        return i;
    }

    /** From the sound prompt, or from where an earlier test in this JVM left the game, to the main menu. */
    static BattleScene toMainMenu() throws InterruptedException {
        if (null == midlet) {
            start(24);
            key(SOFT_LEFT);
        } else {
            BattleScene.instance.requestMode(17, null);
        }
        waitFor(17);
        return BattleScene.instance;
    }

    /** Waits (at most 40 s) until the condition holds. */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out in mode " + BattleScene.mode + ", action " + BattleScene.instance.actionIndex);
        }
    }

    /** Addresses the MIDlet hands to platformRequest, recorded in place of opening them. */
    static final java.util.Vector requests = new java.util.Vector();

    /** Puts a recorder in front of the emulator's platformRequest; the rest goes on to the emulator. */
    static void recordPlatformRequests() throws Exception {
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Object common = f.get(null);
        java.lang.reflect.Field c = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        c.setAccessible(true);
        final Object context = c.get(common);
        c.set(common, java.lang.reflect.Proxy.newProxyInstance(Emu.class.getClassLoader(),
                new Class[] {org.microemu.EmulatorContext.class}, (proxy, method, args) -> {
                    if ("platformRequest".equals(method.getName())) {
                        requests.addElement(args[0]);
                        return Boolean.FALSE;
                    }
                    return method.invoke(context, args);
                }));
    }

    /** The device screen as last painted, W*H pixels 0xAARRGGBB. */
    static int[] screen() {
        Image img = ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[W * H];
        img.getRGB(rgb, 0, W, 0, 0, W, H);
        return rgb;
    }
}
