import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 9: a level of type 2 (mode 43): without the shield the hunter reaches the player. */
public class TowerLevelTest {
    @Test
    public void theHunterReachingThePlayerLosesTheLevel() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.pickLevel(2, 1, 0, 43);
        assertEquals(1, s.currentLevel);
        Emu.waitForResult();
        assertFalse(s.frameFlag);
        assertEquals(0, s.itemIndex);
    }
}
