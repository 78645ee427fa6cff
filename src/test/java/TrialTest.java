import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** START TRIAL runs the three-minute trial, whose end brings the buy popup over any screen, a level's opening page too; BUY GAME and MORE GAMES open the descriptor's addresses. */
public class TrialTest {
    @Test
    public void trialEndsInTheBuyPopupAndTheShopAddressesAreOpened() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.recordPlatformRequests();
        assertFalse(BattleScene.timerActive);
        Emu.startTrial();
        assertTrue(BattleScene.timerActive);
        Emu.choose(31);
        Emu.choose(76);
        Emu.waitFor(42);
        // The level opens on its page with its name and task, the loading bar under them.
        assertTrue(s.dialogDepth > 0);
        int[] rgb = Emu.screen();
        int lit = 0;
        for (int k = 0; k < Emu.W * 80; k++) {
            lit += 0xFFA0E6FF == rgb[k] ? 1 : 0;
        }
        assertTrue(lit > 20);
        // Three minutes pass while that page is up: the clock offset is moved as if the trial had
        // run that long.
        BattleScene.frameTimeB -= 180000L;
        Emu.waitFor(19);
        assertFalse(BattleScene.timerActive);
        assertEquals(99998, s.popupCommand);
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(Emu.midlet.getAppProperty("Link"), Emu.requests.lastElement());
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(17);
        Emu.choose(18);
        Emu.waitFor(19);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(19);
        assertEquals(99996, s.popupCommand);
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(Emu.midlet.getAppProperty("GameUrl-en"), Emu.requests.lastElement());
        assertEquals(2, Emu.requests.size());
    }
}
