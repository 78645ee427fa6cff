import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: sound and vibration switch on and off, and the choice is kept across runs. */
public class OptionsTest {
    @Test
    public void optionsSwitchSoundAndVibrationAndKeepThemAcrossRuns() throws Exception {
        BattleScene s = Emu.toMainMenu();
        assertTrue(BaseScreen.isSoundEnabled());
        Emu.choose(20);
        Emu.choose(23);
        assertFalse(BaseScreen.isSoundEnabled());
        assertArrayEquals(new int[] {24, 25}, Emu.menu());
        Emu.choose(25);
        assertFalse(BaseScreen.isVibrationEnabled());
        Emu.choose(26);
        assertTrue(BaseScreen.isVibrationEnabled());
        Emu.choose(25);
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
