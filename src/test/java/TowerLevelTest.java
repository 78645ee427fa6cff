import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: a level of type 2 (mode 43): without the shield the hunter reaches the player. */
public class TowerLevelTest {
    @Test
    public void theHunterReachingThePlayerLosesTheLevel() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.pickLevel(2, 1, 0, 43);
        assertEquals(1, s.currentLevel);
        // With marked rocks on screen the in-game menu is drawn whole, its right half too.
        Thread.sleep(3000);
        Emu.key(Emu.SOFT_LEFT);
        Thread.sleep(300);
        int[] rgb = Emu.screen();
        int lit = 0;
        for (int y = 115; y < 195; y++) {
            for (int x = 125; x < Emu.W; x++) {
                lit += 0xFFA3E6FF == rgb[y * Emu.W + x] ? 1 : 0;
            }
        }
        assertTrue(lit > 20);
        Emu.choose(19);
        Emu.waitForResult();
        assertFalse(s.frameFlag);
        assertEquals(0, s.itemIndex);
    }
}
