/*
 * Follows the game from its opening splash (splashType 0), through the sound prompt, to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Loading, the opening splash, the sound prompt, then the main menu. */
public class StartTest {
    @Test
    public void startGoesFromSplashThroughSoundPromptToMainMenu() throws Exception {
        // Mode 23 only shows up here if this call is the one that launches the MIDlet.
        BattleScene s = Emu.start(23);
        assertEquals(0, s.splashType);
        Emu.waitFor(24);
        assertEquals(8, s.softKeyLabels[0]);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(17);
        assertTrue(BaseScreen.isSoundEnabled());
        // assertEquals on arrays compares identity, so the menu stack must hold the mainMenuIds
        // array itself.
        assertEquals(BattleScene.mainMenuIds, s.menuStack.peek());
    }
}
