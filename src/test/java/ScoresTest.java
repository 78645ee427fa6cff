/*
 * Puts two scores in the table and opens the score list (mode 21). The left soft key there opens a
 * confirmation (mode 19): the right key backs out and keeps both rows, and the left key empties
 * the table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The score list, cleared after a confirmation. */
public class ScoresTest {
    @Test
    public void scoreListIsClearedAfterConfirmation() throws Exception {
        BattleScene s = Emu.toMainMenu();
        // Scores are added before the list opens, so it shows 2500 on top.
        s.insertHighScore("", new int[] {0, 1500});
        s.insertHighScore("", new int[] {0, 2500});
        Emu.choose(34);
        Emu.waitFor(21);
        assertEquals(2500, s.highScores[0][1]);
        assertEquals(13, s.softKeyLabels[0]);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(19);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(21);
        assertEquals(2, s.highScores.length);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(19);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(21);
        assertEquals(0, s.highScores.length);
    }
}
