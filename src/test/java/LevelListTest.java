import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level list offers the unlocked levels and starts the one picked. */
public class LevelListTest {
    @Test
    public void pickingAnUnlockedLevelStartsIt() throws Exception {
        BattleScene s = Emu.toMainMenu();
        s.levelsWon = 2;
        Emu.startTrial();
        Emu.choose(35);
        Emu.waitFor(22);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        // Only two levels are unlocked, so the selection stops at the second.
        assertEquals(1, s.menuSelection);
        Emu.key(Emu.FIRE);
        Emu.waitFor(17);
        Emu.choose(77);
        Emu.waitFor(43);
        assertEquals(1, s.currentLevel);
        assertEquals(1, s.chosenDifficulty);
    }
}
