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
        assertEquals(27, s.popupTitleId);
        // The text is longer than a page: down moves one page on and the scroll bar follows.
        assertTrue(s.textLines.size() > s.linesPerPage);
        Emu.key(Emu.DOWN);
        assertEquals(s.linesPerPage, s.firstVisibleLine);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(17);
        Emu.choose(28);
        Emu.waitFor(19);
        String text = "";
        for (int i = 0; i < s.textLines.size(); i++) {
            text += s.textLines.elementAt(i) + " ";
        }
        assertTrue(text, text.contains(Emu.midlet.getAppProperty("MIDlet-Version")));
    }
}
