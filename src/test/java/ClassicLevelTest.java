import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: a level of type 0 (mode 41): the walk to the beacon is won on Easy and lost on Hard. */
public class ClassicLevelTest {
    @Test
    public void bringingInTheCaptivesWinsAndTheTroopersFireLoses() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.pickLevel(3, 2, 0, 41);
        Emu.waitForResult();
        assertTrue(s.frameFlag);
        s.requestMode(17, null);
        Emu.waitFor(17);
        Emu.pickLevel(3, 2, 2, 41);
        Emu.waitForResult();
        assertFalse(s.frameFlag);
    }
}
