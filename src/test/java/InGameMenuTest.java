import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu resumes, shows help over the level, restarts after a confirmation, opens the options, and quits to the main menu. */
public class InGameMenuTest {
    @Test
    public void inGameMenuResumesRestartsShowsOptionsAndQuits() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.newGame(0, 42);
        assertEquals(12, s.softKeyLabels[0]);
        Emu.key(Emu.SOFT_LEFT);
        assertTrue(s.campaignMode);
        assertArrayEquals(BattleScene.inGameMenuIds, Emu.menu());
        int y = s.player.position[1];
        Thread.sleep(600);
        assertEquals(y, s.player.position[1]);
        // Help shows over the paused level; Back returns to the in-game menu.
        Emu.choose(27);
        assertTrue(s.menuPopupOpen);
        Emu.key(Emu.SOFT_RIGHT);
        assertFalse(s.menuPopupOpen);
        assertTrue(s.campaignMode);
        assertEquals(42, BattleScene.mode);
        assertEquals(42, s.pendingMode);
        assertArrayEquals(BattleScene.inGameMenuIds, Emu.menu());
        Emu.choose(19);
        assertFalse(s.campaignMode);
        // Restart asks first; its confirmation starts the level again from its briefing.
        Emu.key(Emu.SOFT_LEFT);
        Emu.choose(32);
        assertArrayEquals(BattleScene.restartMenuIds, Emu.menu());
        Emu.choose(38);
        Emu.waitFor(42);
        assertFalse(s.campaignMode);
        assertTrue(0 == s.topActionType() || s.dialogDepth > 0);
        Emu.skipDialogs();
        // With a level won, Reset progress is still left out of the in-game options.
        s.levelsWon = 1;
        Emu.key(Emu.SOFT_LEFT);
        Emu.choose(20);
        assertArrayEquals(new int[] {23, 25}, Emu.menu());
        Emu.key(Emu.SOFT_RIGHT);
        Emu.choose(21);
        Emu.choose(36);
        // Quitting a trial game passes the buy popup on its way to the main menu.
        Emu.waitFor(19);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(17);
        assertArrayEquals(BattleScene.mainMenuIds, Emu.menu());
    }

    @Test
    public void aFullShieldStaysFullThroughTheInGameHelpAndThrowsTheHunterBack() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.startTrial();
        Emu.newGame(0, 42);
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitUntil(() -> 65536 == s.hunterShield);
        Emu.display().keyReleased(Emu.FIRE);
        Emu.key(Emu.SOFT_LEFT);
        Emu.choose(27);
        assertEquals(27, s.popupTitleId);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.choose(19);
        assertEquals(65536, s.hunterShield);
        Emu.waitForResult();
        assertTrue(s.resultsShown);
    }
}
