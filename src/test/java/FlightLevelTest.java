import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level of type 1 (mode 42): rocks fall, then holding fire throws the hunter back. */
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
        assertTrue(s.resultsShown);
        assertTrue(energy > 0);
        assertEquals(1, s.continueLevel);
    }

    @Test
    public void aRestartAtTheBeaconDropsTheCommandItScheduled() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.newGame(0, 42);
        Emu.waitUntil(() -> 9 == s.currentActionType());
        Emu.key(Emu.SOFT_LEFT);
        Emu.choose(32);
        Emu.choose(38);
        Emu.waitFor(42);
        Emu.skipDialogs();
        // The rock waves last about 8 s; the beacon's command 28, 2.5 s after it, must not end them.
        Emu.waitUntil(() -> 4 == s.actionIndex);
        Thread.sleep(3000);
        assertEquals(4, s.actionIndex);
    }
}
