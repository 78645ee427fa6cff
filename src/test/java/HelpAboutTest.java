import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help and about popups, paged with a scroll bar; about shows the MIDlet version. */
public class HelpAboutTest {
    @Test
    public void helpPagesItsTextAndAboutShowsTheVersion() throws Exception {
        BattleScene s = Emu.toMainMenu();
        Emu.choose(27);
        Emu.waitFor(19);
        assertEquals(27, s.animW);
        // The text is longer than a page: down moves one page on and the scroll bar follows.
        assertTrue(s.cachedMenu.size() > s.animMax);
        Emu.key(Emu.DOWN);
        assertEquals(s.animMax, s.animStep2);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(17);
        Emu.choose(28);
        Emu.waitFor(19);
        String text = "";
        for (int i = 0; i < s.cachedMenu.size(); i++) {
            text += s.cachedMenu.elementAt(i) + " ";
        }
        assertTrue(text, text.contains(Emu.midlet.getAppProperty("MIDlet-Version")));
    }
}
