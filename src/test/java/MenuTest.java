import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu moves, selects and goes back; each depth keeps its selection. */
public class MenuTest {
    @Test
    public void menuMovesSelectsAndGoesBackKeepingEachDepthsSelection() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.LEFT);
        assertEquals(1, s.animTickBase);
        Emu.choose(20);
        // Erase progress (40) is left out while there is no progress to erase.
        assertArrayEquals(new int[] {23, 25}, Emu.menu());
        Emu.key(Emu.DOWN);
        assertEquals(1, s.animTickBase);
        Emu.key(Emu.SOFT_RIGHT);
        assertArrayEquals(BattleScene.bossDelays, Emu.menu());
        assertEquals(3, s.animTickBase);
        Emu.choose(20);
        assertEquals(0, s.animTickBase);
    }
}
