/*
 * Fills in every settings field, saves, and checks that the board's orientation and the list's
 * playing filter change at once. It then builds a second SettingsForm, which must read the saved
 * values back. With --rms memory the record store lasts only for this JVM, so that second form
 * stands for a later start.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.peldara.games.mobilefibs.Phone.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void savedSettingsApplyAtOnceAndAreRestoredAtTheNextStart() throws Exception {
        MobileFIBS midlet = start();
        SettingsForm form = midlet.getSettingsForm();
        command(midlet.getTerminalView(), "Settings");
        waitForScreen(form);
        text(0, "socket://localhost:4321");
        text(1, "bob");
        text(2, "pw");
        text(3, "have fun");
        text(4, "not now");
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(1, true);
        command(form, "Save");
        waitForScreen(midlet.getTerminalView());
        assertEquals(1, get(midlet.getBoardView(), "orientation"));
        assertEquals(true, get(midlet.getPlayersView(), "listPlaying"));

        SettingsForm restored = new SettingsForm(midlet);
        assertEquals("socket://localhost:4321", restored.getServer());
        assertEquals("bob pw have fun not now", restored.getUser() + " " + restored.getPassword()
                     + " " + restored.getKibitz() + " " + restored.getDecline());
        assertTrue(restored.isRotated() && restored.isListPlaying());
    }
}
