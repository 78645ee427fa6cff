import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/**
 * The ground level (mode 41) on Hard: the troopers' fire kills a pilot who does not fight
 * back; his own fire wins it, and fire while a trooper's shot flies starts the compound attack.
 * On the way the level's triggers and actor rules show what README's Playing section lists.
 */
public class ClassicLevelTest {
    @Test
    public void thePilotsFireWinsTheGroundLevel() throws Exception {
        BattleScene s = Emu.toMainMenu();
        // The opening page, the briefing's three pages and the word on the captives (dialog 3).
        assertEquals(5, Emu.pickLevel(3, 2, 2, 41));
        // The landing flare goes once the pilot has walked off; his first hit brings the hint and,
        // leaving him at 40 energy, gives him 10 back.
        assertNotNull(s.findActorById(7));
        for (int i = 0; i < 1000 && 100 == s.player.energy; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertNull(s.findActorById(7));
        assertEquals(50, s.player.energy);
        assertEquals(s.getString(241), ((Vector) s.messages.lastElement()).elementAt(0));
        Emu.waitForResult();
        assertFalse(s.resultsShown);
        s.requestMode(17, null);
        Emu.waitFor(17);
        Emu.pickLevel(3, 2, 2, 41);
        // The hint comes at each hit on the pilot (command 11 of his id) until he hits a trooper.
        s.messages.removeAllElements();
        s.dispatchCommand(-1, 11, 0, 0);
        s.dispatchCommand(-1, 11, 0, 0);
        s.dispatchCommand(-1, 11, 1, 0);
        s.dispatchCommand(-1, 11, 0, 0);
        assertEquals(2, s.messages.size());
        // The second trooper, wounded to 30 energy or less, runs off: gone, never marked dead.
        Actor wounded = s.findActorById(3);
        wounded.addEnergy(-40, true);
        for (int i = 0; i < 100 && null != s.findActorById(3); i++) {
            Thread.sleep(10);
        }
        assertNull(s.findActorById(3));
        assertFalse(wounded.hasFlag(8));
        // The captives wait out of sight; the first trooper takes aim (action 9) before he fires.
        assertNull(s.findActorById(5));
        boolean aimed = false;
        for (int i = 0; i < 1000 && !s.hasShotFrom(1) && !s.hasShotFrom(3); i++) {
            aimed |= 9 == s.findActorById(1).action;
            Thread.sleep(10);
        }
        assertTrue(aimed);
        Emu.key(Emu.FIRE);
        assertEquals(7, s.player.action);
        assertTrue(4 == s.effectCount || 32 == s.effectCount);
        // Near the beacon it blinks (state 1) and the captives come out, one running to the pilot,
        // one walking.
        boolean lit = false;
        boolean follows = false;
        boolean walks = false;
        for (int i = 0; i < 300 && 18 != s.pendingMode; i++) {
            Emu.key(Emu.FIRE);
            Actor beacon = s.findActorById(4);
            Actor captive = s.findActorById(5);
            lit |= null != beacon && 1 == beacon.state;
            follows |= null != captive && s.player == captive.carrier;
            captive = s.findActorById(6);
            walks |= null != captive && !captive.isStopped();
        }
        Emu.waitForResult();
        assertTrue(s.resultsShown);
        assertTrue(lit);
        assertTrue(follows);
        assertTrue(walks);
    }
}
