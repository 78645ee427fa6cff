import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menus move, select and go back one step at a time; each depth keeps its selection. */
public class MenuTest {
    @Test
    public void menuMovesSelectsAndGoesBackKeepingEachDepthsSelection() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.LEFT);
        assertEquals(1, s.menuSelection);
        Emu.choose(20);
        // Erase progress (40) is left out while there is no progress to erase.
        assertArrayEquals(new int[] {23, 25}, Emu.menu());
        Emu.key(Emu.DOWN);
        assertEquals(1, s.menuSelection);
        Emu.key(Emu.SOFT_RIGHT);
        assertArrayEquals(BattleScene.mainMenuIds, Emu.menu());
        assertEquals(3, s.menuSelection);
        Emu.choose(20);
        assertEquals(0, s.menuSelection);
        // Back from the trial's Play menu and from its difficulty menu each go one step back, and
        // the main menu comes back on the item that opened the trial.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.startTrial();
        Emu.choose(31);
        assertArrayEquals(BattleScene.difficultyMenuIds, Emu.menu());
        Emu.key(Emu.SOFT_RIGHT);
        assertArrayEquals(new int[] {31}, Emu.menu());
        Emu.key(Emu.SOFT_RIGHT);
        assertArrayEquals(BattleScene.mainMenuIds, Emu.menu());
        assertEquals(1, s.menuSelection);
        assertEquals(-1, s.softKeyLabels[1]);
    }
}
