import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the ground level (mode 41) on Hard: the troopers' fire kills a pilot who does not fight
 * back; his own fire wins it, and fire while a trooper's shot flies starts the compound attack.
 */
public class ClassicLevelTest {
    @Test
    public void thePilotsFireWinsTheGroundLevel() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.pickLevel(3, 2, 2, 41);
        Emu.waitForResult();
        assertFalse(s.frameFlag);
        s.requestMode(17, null);
        Emu.waitFor(17);
        Emu.pickLevel(3, 2, 2, 41);
        for (int i = 0; i < 1000 && !s.hasGateFor(1) && !s.hasGateFor(3); i++) {
            Thread.sleep(10);
        }
        Emu.key(Emu.FIRE);
        assertEquals(7, s.player.action);
        assertTrue(4 == s.effectCount || 32 == s.effectCount);
        for (int i = 0; i < 300 && 18 != s.pendingMode; i++) {
            Emu.key(Emu.FIRE);
        }
        Emu.waitForResult();
        assertTrue(s.frameFlag);
    }
}
