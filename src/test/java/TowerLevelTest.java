import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level of type 2 (mode 43): without the shield the hunter reaches the player; the tower
 * grid, the bonus pod and the boss are played through the keys.
 */
public class TowerLevelTest {
    @Test
    public void theHunterReachingThePlayerLosesTheLevel() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.pickLevel(2, 1, 0, 43);
        assertEquals(1, s.currentLevel);
        // With marked rocks on screen the in-game menu is drawn whole, its right half too.
        Emu.waitUntil(() -> 0 == s.currentActionType() && !s.waveActors.isEmpty());
        Thread.sleep(1000);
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
        assertFalse(s.resultsShown);
        assertEquals(0, s.continueLevel);
        // The score list then offers Back, not the Done that ends the game after the last level.
        Emu.toMainMenu();
        Emu.choose(34);
        Emu.waitFor(21);
        assertEquals(10, s.softKeyLabels[1]);
    }

    @Test
    public void theCursorAndFireShootDownTheDronesOfTheGrid() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.pickLevel(2, 1, 0, 43);
        Emu.waitUntil(() -> 2 == s.currentActionType() && null != s.towerGrid[4][1] && 0 == s.towerGrid[4][1].moveMode);
        // The drones sit at the ends of the middle row; the cursor keeps its cell from an earlier grid.
        for (int column : new int[] {0, 4}) {
            while (s.cursorColumn != column) {
                Emu.key(s.cursorColumn < column ? Emu.RIGHT : Emu.LEFT);
            }
            Emu.key(Emu.FIRE);
        }
        Emu.waitUntil(() -> 6 == s.currentActionType());
        assertEquals(2, s.levelStats[5]);
    }

    @Test
    public void steeringIntoTheBonusPodThenTheKeysAndAGaugeDefeatTheBossAndWin() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.pickLevel(2, 1, 0, 43);
        // Fire is held through the rocks, the grid and the hunter until the bonus pod shows, one
        // lane left. It comes down from the top: it is not caught where it appears, but steered into.
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitUntil(() -> null != s.bonusDrop);
        Emu.display().keyReleased(Emu.FIRE);
        assertEquals(3, s.currentActionType());
        Emu.key(Emu.LEFT);
        Emu.waitUntil(() -> 4 == s.currentActionType());
        Emu.waitUntil(() -> 2 == s.bossPhase && 3 == s.bossChallenge[4]);
        int[] keys = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT, Emu.FIRE};
        for (short k : BattleScene.keySequences[s.bossChallenge[1]][s.bossChallenge[2]]) {
            Emu.key(keys[k]);
        }
        Emu.waitUntil(() -> 3 == s.bossPhase);
        while (3 == s.bossPhase) {
            Emu.key(s.bossChallenge[0] < 500 ? Emu.RIGHT : Emu.LEFT);
        }
        assertEquals(4, s.bossPhase);
        Emu.waitForResult();
        assertTrue(s.resultsShown);
    }
}
