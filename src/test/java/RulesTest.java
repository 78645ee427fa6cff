/*
 * Starts the emulator once and waits at the sound prompt (mode 24), then calls BattleScene's
 * methods directly on the shared running scene. Each test sets the fields it needs and puts back
 * the ones it changed, so the game and later tests still find the prompt unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the game rests on, checked on the running game while it waits at the sound prompt. */
public class RulesTest {
    /**
     * The one scene all tests share, set before any of them runs.
     */
    static BattleScene s;

    @BeforeClass
    public static void start() throws Exception {
        s = Emu.start(24);
    }

    @Test
    public void scoreTableKeepsTheFiveBestWithNewEqualScoresBelow() {
        s.highScores = new int[0][];
        s.highScoreNames = new String[0];
        // insertHighScore returns the row it used, or -1 when the score is left out. The second
        // 500 lands at row 2, below 900 and below the earlier 500. With 900, 700, 600, 500, 500
        // filling all five rows, 100 is refused.
        assertEquals(0, s.insertHighScore("", new int[] {0, 500}));
        assertEquals(0, s.insertHighScore("", new int[] {0, 900}));
        assertEquals(2, s.insertHighScore("", new int[] {0, 500}));
        s.insertHighScore("", new int[] {0, 700});
        s.insertHighScore("", new int[] {0, 600});
        assertEquals(-1, s.insertHighScore("", new int[] {0, 100}));
        assertEquals(5, s.highScores.length);
        assertEquals(900, s.highScores[0][1]);
        assertEquals(500, s.highScores[4][1]);
    }

    @Test
    public void reservedStringIdsNeedNoTableAndUnknownIdsGiveNull() {
        assertEquals("BUY GAME", s.getString(99998));
        BattleScene.selectedLang = 1;
        assertEquals("PLUS DE JEUX", s.getString(99999));
        // The language is set back so later lookups get the default strings.
        BattleScene.selectedLang = 0;
        assertEquals("GET MORE GAMES", s.getString(99999));
        assertNull(s.getString(100000));
    }

    @Test
    public void menuItemsAreOfferedOnlyWhenTheyCanWork() {
        int[] ids = {30, 31, 33, 35, 40};
        int[] out = new int[ids.length];
        s.continueLevel = 0;
        s.levelsWon = 0;
        s.levelStats[8] = 0;
        // filterEnabled copies the ids that can work into out and returns how many there are; out
        // may be null when only the count is wanted. With no level to continue, none won and no
        // checkpoint in levelStats[8], only 31 is left.
        assertEquals(1, s.filterEnabled(ids, out));
        assertEquals(31, out[0]);
        s.continueLevel = 1;
        s.levelsWon = 1;
        s.levelStats[8] = 2;
        assertEquals(5, s.filterEnabled(ids, out));
        assertArrayEquals(ids, out);
        // A continueLevel equal to the number of levels removes one item.
        s.continueLevel = (byte) s.levels.length;
        assertEquals(4, s.filterEnabled(ids, null));
        s.continueLevel = 0;
        s.levelsWon = 0;
        s.levelStats[8] = 0;
    }

    @Test
    public void scheduledCommandRunsOnTheCallAfterItsDelayIsUsedUp() {
        s.unitsToFill = 0;
        s.scheduleCommand(200, -1, 27, 3 << 16, 0);
        // The delay is 200: the first call leaves 80 and the second uses it up, yet only the third
        // call runs command 27, which writes 3.0 into unitsToFill.
        s.updateScheduled(120);
        s.updateScheduled(120);
        assertEquals(0, s.unitsToFill);
        s.updateScheduled(120);
        assertEquals(3 << 16, s.unitsToFill);
        s.unitsToFill = 0;
    }

    @Test
    public void aRuleRemovingItsActorLeavesTheSceneActorLoopWhole() {
        Actor gone = new Actor(s.getItemDef(2), 98);
        Actor next = new Actor(s.getItemDef(2), 99);
        gone.rules.addElement(new int[] {0, 0, 100, 0});
        gone.rules.addElement(new int[] {1, 8, 0, 0});
        s.actors.addElement(gone);
        s.actors.addElement(next);
        s.activeSprites.addElement(gone);
        s.activeSprites.addElement(next);
        // One of gone's rules removes it, yet next is still ticked by the full 40. The removal
        // only shows after updateScheduled(0) runs.
        s.tickActorList(40);
        assertEquals(40, next.animTime);
        s.updateScheduled(0);
        assertFalse(s.actors.contains(gone));
        s.removeActor(next);
    }

    @Test
    public void tileRecordsPastThirtyTwoKilobytesKeepTheirOffsets() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bytes.write(200);
        for (int i = 0; i < 200; i++) {
            byte[] record = new byte[200];
            record[0] = (byte) i;
            bytes.write(200);
            bytes.write(record);
        }
        bytes.write(new byte[2]);
        // The stream holds 1 + 200 × 201 = 40201 bytes. The byte 199 appears only as the first
        // data byte of the last record, at 40001, so reading 199 proves that offset survived past
        // 32767.
        s.loadActorRecords(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        s.recordStream.reset();
        s.recordStream.skip(s.recordOffsets[199]);
        assertEquals(199, s.recordStream.readUnsignedByte());
        s.unloadActorRecords();
    }

    @Test
    public void modeRequestWaitsForTheFrameAndAChangeUnderADialogIsDropped() throws Exception {
        s.dialogDepth = 1;
        // While a dialog is open the change is dropped, and the mode stays 24.
        s.changeMode(21, null);
        assertEquals(24, BattleScene.mode);
        s.dialogDepth = 0;
        s.requestMode(0x40 | 21, null);
        assertEquals(24, BattleScene.mode);
        // A request is not applied at once; the frame loop carries it out later. The scene is then
        // taken back to the prompt for the next test.
        Emu.waitFor(21);
        s.requestMode(24, null);
        Emu.waitFor(24);
    }
}
