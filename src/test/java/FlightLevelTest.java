import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: a level of type 1 (mode 42): rocks fall, then holding fire throws the hunter back. */
public class FlightLevelTest {
    @Test
    public void holdingFireChargesTheShieldAndWins() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.newGame(0, 42);
        assertEquals(0, s.currentLevel);
        int energy = s.player.energy;
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitForResult();
        Emu.display().keyReleased(Emu.FIRE);
        assertTrue(s.frameFlag);
        assertTrue(energy > 0);
        assertEquals(1, s.itemIndex);
    }
}
