/*
 * Checks the key setup screens. A key bound to an action is stored and read back by a new screen
 * of the same name. A key moved to another action leaves the first with none, and Clear Key and
 * Default Keys work. A record that fails to read keeps the defaults.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static se.peldara.games.mobilefibs.Phone.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import se.talvora.Persistable;
import se.toolkit.serial.midp.rms.RmsUtils;

public class KeySetupTest {
    /**
     * The key code shown for an action with no key bound.
     */
    private static final int NO_KEY = 100000;

    @Test
    public void aPickedActionTakesTheNextKeyAndIsRestoredAtTheNextStart() throws Exception {
        TerminalScreen terminal = start().getTerminalView();
        command(terminal, "Key Setup");
        KeySetupScreen setup = (KeySetupScreen) get(TerminalScreen.class, "keySetupScreen");
        waitForScreen(setup);
        bind(setup, 1, Canvas.KEY_STAR);
        waitForScreen(setup);
        assertEquals("Backspace: ASTERISK", setup.getString(1));
        command(setup, "Done");
        waitForScreen(terminal);

        // A new screen named "Terminal" reads the stored record, as the next start would.
        KeySetupScreen restored = new KeySetupScreen("Terminal", MobileFIBS.getDisplay(),
            terminal, (String[]) get(TerminalScreen.class, "actionNames"),
            (int[]) get(TerminalScreen.class, "defaultKeyCodes"));
        assertEquals(Canvas.KEY_STAR, restored.getKeyCodes()[1]);
        // Actions not rebound keep their default keys: action 0 stays on the terminal's FIRE key.
        assertEquals(terminal.getKeyCode(Canvas.FIRE), restored.getKeyCodes()[0]);
    }

    @Test
    public void aKeyBindsOneActionAndIsClearedOrReset() throws Exception {
        PlayerListScreen list = start().getPlayersView();
        KeySetupScreen setup = (KeySetupScreen) get(list, "menu");
        int fire = list.getKeyCode(Canvas.FIRE);
        // Binding the FIRE key to action 1 takes it from action 0, which then shows "none".
        bind(setup, 1, fire);
        int[] codes = setup.getKeyCodes();
        assertEquals(NO_KEY, codes[0]);
        assertEquals(fire, codes[1]);
        assertEquals("Select: none", setup.getString(0));
        setup.setSelectedIndex(1, true);
        command(setup, "Clear Key");
        // codes is the array the screen returned earlier, and Clear Key changes it in place.
        assertEquals(NO_KEY, codes[1]);
        command(setup, "Default Keys");
        assertEquals(fire, codes[0]);
        assertEquals(list.getKeyCode(Canvas.UP), codes[1]);
    }

    @Test
    public void aRecordThatFailsToReadLeavesTheKeysAsTheyWere() throws Exception {
        PlayerListScreen list = start().getPlayersView();
        // Stores a record of a single int under the name the Player List key setup reads, which
        // that screen cannot read as its keys.
        RmsUtils.save(new Persistable() {
            public void write(DataOutputStream out) throws IOException {
                out.writeInt(Canvas.KEY_NUM1);
            }

            public void read(DataInputStream in) {
            }
        }, "keySetup_store_Player List");
        KeySetupScreen setup = new KeySetupScreen("Player List", MobileFIBS.getDisplay(), list,
            (String[]) get(PlayerListScreen.class, "keyLabels"),
            (int[]) get(PlayerListScreen.class, "keyCodes"));
        // Action 0 still has its default key after the failed read.
        assertEquals(list.getKeyCode(Canvas.FIRE), setup.getKeyCodes()[0]);
    }
}
