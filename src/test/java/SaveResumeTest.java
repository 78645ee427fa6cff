import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: pausing saves to the record store and resumes into the menu; a retry starts at the checkpoint. */
public class SaveResumeTest {
    @Test
    public void pauseSavesAndRetryStartsAtTheCheckpoint() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.newGame(0, 42);
        for (int i = 0; i < 200 && 0 == s.counters2[8]; i++) {
            Thread.sleep(50);
        }
        int checkpoint = s.counters2[8];
        assertTrue(checkpoint > 0);
        org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet);
        app.pauseApp();
        Thread.sleep(300);
        app.startApp();
        Thread.sleep(300);
        assertTrue(s.campaignMode);
        // The next start reads back what the pause wrote.
        s.primaryStats = new int[16];
        s.loadRecord();
        assertEquals(checkpoint, s.primaryStats[8]);
        Emu.choose(19);
        Emu.waitForResult();
        assertArrayEquals(new int[] {33, 21}, Emu.menu());
        Emu.choose(33);
        Emu.waitFor(42);
        assertEquals(checkpoint + 1, s.actionIndex);
    }
}
