import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound and vibration switch on and off (no sound plays while off), and the choice is kept across runs. */
public class OptionsTest {
    @Test
    public void optionsSwitchSoundAndVibrationAndKeepThemAcrossRuns() throws Exception {
        BattleScene s = Emu.toMainMenu();
        assertTrue(BaseScreen.isSoundEnabled());
        // The menu music starts once its player is made.
        for (int i = 0; i < 40 && !BaseScreen.isSoundPlaying(15); i++) {
            Thread.sleep(50);
        }
        assertTrue(BaseScreen.isSoundPlaying(15));
        Emu.choose(20);
        Emu.choose(23);
        assertFalse(BaseScreen.isSoundEnabled());
        assertFalse(BaseScreen.isSoundPlaying(15));
        assertArrayEquals(new int[] {24, 25}, Emu.menu());
        Emu.choose(25);
        assertFalse(BaseScreen.isVibrationEnabled());
        Emu.choose(26);
        assertTrue(BaseScreen.isVibrationEnabled());
        Emu.choose(25);
        // Changing lane in a flight level would play sound 20.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.startTrial();
        Emu.newGame(0, 42);
        Emu.key(Emu.RIGHT);
        assertNull(BaseScreen.currentPlayer);
        // Pausing the MIDlet saves; the next start reads the record back.
        org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
        Thread.sleep(300);
        BaseScreen.setSoundEnabled(true);
        BaseScreen.toggleVibration();
        s.loadRecord();
        assertFalse(BaseScreen.isSoundEnabled());
        assertFalse(BaseScreen.isVibrationEnabled());
    }
}
