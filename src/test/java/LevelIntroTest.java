import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level opens on a page with its name and task; fire starts it. */
public class LevelIntroTest {
    @Test
    public void aLevelOpensOnItsNameAndTask() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.choose(31);
        Emu.choose(76);
        Emu.waitFor(42);
        assertTrue(s.dialogDepth > 0);
        int[] rgb = Emu.screen();
        int lit = 0;
        for (int k = 0; k < Emu.W * 80; k++) {
            lit += 0xFFA0E6FF == rgb[k] ? 1 : 0;
        }
        assertTrue(lit > 20);
        Emu.key(Emu.FIRE);
        assertEquals(0, s.dialogDepth);
    }
}
