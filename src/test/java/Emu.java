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

    /** The device screen as last painted, W*H pixels 0xAARRGGBB. */
    static int[] screen() {
        Image img = ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[W * H];
        img.getRGB(rgb, 0, W, 0, 0, W, H);
        return rgb;
    }
}
