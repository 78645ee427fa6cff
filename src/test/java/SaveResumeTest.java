import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pausing saves to the record store and resumes into the menu; a retry starts at the checkpoint; Continue game starts the saved level after a new start. */
public class SaveResumeTest {
    @Test
    public void pauseSavesAndRetryStartsAtTheCheckpoint() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.newGame(0, 42);
        for (int i = 0; i < 200 && 0 == s.levelStats[8]; i++) {
            Thread.sleep(50);
        }
        int checkpoint = s.levelStats[8];
        assertTrue(checkpoint > 0);
        org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet);
        app.pauseApp();
        Thread.sleep(300);
        app.startApp();
        Thread.sleep(300);
        assertTrue(s.campaignMode);
        // The next start reads back what the pause wrote; the running game keeps its own slot.
        int[] slot = s.primaryStats;
        s.primaryStats = new int[16];
        s.loadRecord();
        assertEquals(checkpoint, s.primaryStats[8]);
        s.primaryStats = slot;
        Emu.choose(19);
        Emu.waitForResult();
        assertArrayEquals(new int[] {33, 21}, Emu.menu());
        Emu.choose(33);
        Emu.waitFor(42);
        assertEquals(checkpoint + 1, s.actionIndex);
        // Won, then the game is left and started again: Play offers Continue game, which starts
        // the next level.
        Emu.skipDialogs();
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitForResult();
        Emu.display().keyReleased(Emu.FIRE);
        s.continueLevel = 0;
        s.loadRecord();
        Emu.key(-8);
        Emu.waitFor(17);
        Emu.startTrial();
        assertArrayEquals(BattleScene.playMenuIds, Emu.menu());
        Emu.choose(30);
        Emu.waitFor(43);
        assertEquals(1, s.currentLevel);
    }
}
