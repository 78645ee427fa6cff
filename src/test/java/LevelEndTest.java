import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A won level shows its result and score, unlocks the next, and the last one ends in the score table and the closing splash. */
public class LevelEndTest {
    @Test
    public void wonLevelsShowResultsUnlockTheNextAndEndInTheScoreTableAndClosingSplash() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.newGame(0, 42);
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitForResult();
        Emu.display().keyReleased(Emu.FIRE);
        assertTrue(s.resultsShown);
        assertEquals(1, s.continueLevel);
        assertTrue(s.lastResult[0] > 0);
        assertTrue(s.resultLabels.size() > 2);
        // Continue starts the level just unlocked; the last one leads to the score table.
        s.continueLevel = 2;
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(41);
        Emu.skipDialogs();
        Emu.waitForResult();
        assertTrue(s.resultsShown);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(21);
        assertEquals(1, s.highScores.length);
        assertEquals(s.lastResult[1], s.highScores[0][1]);
        // Done after the last level: the closing splash, then the MIDlet ends.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitForExit();
        assertEquals(1, s.splashType);
        assertTrue(BaseScreen.exitRequested);
    }
}
