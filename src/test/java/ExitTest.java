import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu, past its questions and the closing splash, ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAfterTheClosingSplash() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.choose(18);
        Emu.waitFor(19);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(19);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitForExit();
        assertEquals(1, s.splashType);
        assertTrue(BaseScreen.exitRequested);
    }
}
