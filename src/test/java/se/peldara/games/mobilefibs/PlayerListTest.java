/*
 * Drives the player list screen through the Phone helpers against the loopback server. Each test
 * logs in, shows the list, feeds it a batch of who lines closed by "6", and then checks the names
 * shown, how keys move the selection and what Fire and the prompts send back. The list's state is
 * read by reflection from its fields visiblePlayers, playerCount, selectedIndex and scrollOffset.
 * All tests in the class share one MIDlet and one connection, so players() first returns the list
 * to a known state.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.peldara.games.mobilefibs.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class PlayerListTest {
    /**
     * Set by players(), which every test calls before touching it.
     */
    private PlayerListScreen list;

    /** Logs in, shows the player list and sends who lines for a few players. */
    private void players(boolean listPlaying) throws Exception {
        // login() returns at once when a connection is already open, so a later test reuses the
        // session and the players an earlier test left.
        login();
        list = midlet.getPlayersView();
        ((ChoiceGroup) midlet.getSettingsForm().get(5)).setSelectedIndex(1, listPlaying);
        // An earlier test may have left the list showing, and the switch is only made from another
        // screen.
        if (MobileFIBS.getDisplay().getCurrent() != list) {
            command(MobileFIBS.getDisplay().getCurrent(), "Players");
            waitForScreen(list);
        }
        // With playing players hidden, only alice and carol are shown: bob and dave name each
        // other in the third field, fred's fifth field is 0 and erin's sixth is 1.
        send("5 carol - - 1 0 1620.50 800 0 1041253132 localhost - -",
             "5 alice - - 1 0 1500.00 120 0 1041253132 localhost - -",
             "5 bob dave - 0 0 1700.00 900 0 1041253132 localhost - -",
             "5 dave bob - 0 0 1710.00 900 0 1041253132 localhost - -",
             "5 erin - - 1 1 1400.00 10 0 1041253132 localhost - -",
             "5 fred - - 0 0 1400.00 10 0 1041253132 localhost - -", "6");
        // Waits for the batch to arrive, so that rebuildVisible below works on the new players.
        waitFor(() -> (Integer) get(list, "playerCount") > 0, "the list");
        list.rebuildVisible();
        // Starts the test with no open prompt, which prompt() detects through promptText being
        // null.
        PromptCanvas.setContent(null, null, null);
        // Presses UP rather than setting the index, so the selection reaches row 0 (alice) the way
        // a user would move it.
        while (selected() > 0) {
            press(list, Canvas.UP);
        }
    }

    /**
     * Returns the visible names in list order, joined by spaces, e.g. "alice carol". Names
     * starting with z are skipped, because the filler players from upDownAndPagesMoveTheSelection
     * stay in the list for the rest of this JVM.
     */
    private String visible() {
        RbNode[] nodes = (RbNode[]) get(list, "visiblePlayers");
        StringBuilder names = new StringBuilder();
        // Only the first playerCount slots are rows; the array may be longer.
        for (int i = 0; i < (Integer) get(list, "playerCount"); i++) {
            if (!nodes[i].key.startsWith("z")) {
                names.append(nodes[i].key).append(' ');
            }
        }
        return names.toString().trim();
    }

    /**
     * An index into visiblePlayers, as the check on carol further down uses it.
     */
    private int selected() {
        return (Integer) get(list, "selectedIndex");
    }

    @Test
    public void readyPlayersAreListedInOrderAndLeave() throws Exception {
        players(false);
        assertEquals("alice carol", visible());
        // Code 8 is a logout, and alice's row only goes once the closing "6" has been handled.
        send("8 alice alice logs out.", "6");
        waitFor(() -> visible().equals("carol"), "alice to go");
        send("5 alice - - 1 0 1500.00 120 0 1041253132 localhost - -", "6");
        waitFor(() -> visible().equals("alice carol"), "alice to come back");

        // Who lines with fewer fields still add players; abe and dan sort in around alice and
        // carol.
        send("5 abe - - 1 0 1 1 x", "5 dan - - 1 0 1 1 x", "6");
        waitFor(() -> visible().equals("abe alice carol dan"), "abe and dan");
        command(list, "Terminal");
        waitForScreen(midlet.getTerminalView());
        // While the terminal is shown, aaron and cathy join, abe's fifth field turns 0 and alice
        // logs out. The last line, a code 12 chat, reaches the terminal, and waitForText uses it
        // to know that every line before it has been handled.
        send("5 aaron - - 1 0 1 1 x", "6", "5 cathy - - 1 0 1 1 x", "6",
             "5 abe - - 0 0 1 1 x", "6", "8 alice alice logs out.", "12 dan bye");
        waitForText("dan says bye");
        command(midlet.getTerminalView(), "Players");
        waitFor(() -> visible().equals("aaron carol cathy dan"), "the changes made while hidden");
        // After these changes the selection sits on carol, at index 1.
        assertEquals("carol", ((RbNode[]) get(list, "visiblePlayers"))[selected()].key);
        // Puts the list back to alice and carol so later tests see the rows players() expects.
        send("8 aaron aaron logs out.", "8 cathy cathy logs out.", "8 dan dan logs out.",
             "5 alice - - 1 0 1500.00 120 0 1041253132 localhost - -", "6");
        waitFor(() -> visible().equals("alice carol"), "the list as it was");

        // Saving the listing option rebuilds the list at once, adding bob and dave.
        command(list, "Settings");
        waitForScreen(midlet.getSettingsForm());
        ((ChoiceGroup) midlet.getSettingsForm().get(5)).setSelectedIndex(1, true);
        command(midlet.getSettingsForm(), "Save");
        waitForScreen(list);
        assertEquals("alice bob carol dave", visible());
    }

    @Test
    public void upDownAndPagesMoveTheSelection() throws Exception {
        players(false);
        // Adds the 24 ready players z10 to z33, giving at least 26 rows so a page move has room;
        // visible() hides them.
        for (int i = 10; i < 34; i++) {
            send("5 z" + i + " - - 1 0 1 1 x");
        }
        send("6");
        waitFor(() -> (Integer) get(list, "playerCount") >= 26, "the new players");
        int count = (Integer) get(list, "playerCount");
        press(list, Canvas.DOWN);
        press(list, Canvas.DOWN);
        assertEquals(2, selected());
        press(list, Canvas.UP);
        assertEquals(1, selected());
        // RIGHT moves the offset and the selection to min(20, count - 20): with 26 rows both
        // become 6, with 40 or more both become 20.
        press(list, Canvas.RIGHT);
        assertEquals(Math.min(20, count - 20), get(list, "scrollOffset"));
        assertEquals(Math.min(20, count - 20), selected());
        // LEFT returns the offset to 0 but keeps the selection where RIGHT put it.
        press(list, Canvas.LEFT);
        assertEquals(0, get(list, "scrollOffset"));
        assertEquals(Math.min(20, count - 20), selected());
    }

    @Test
    public void fireOnAReadyPlayerInvites() throws Exception {
        players(false);
        // Row 0 is alice, who is ready, so Fire offers an invitation with a match length.
        press(list, Canvas.FIRE);
        assertEquals("1/3/5/7/Unlimited/Resume/Cancel", prompt());
        choose(list, "5");
        expect("invite alice 5");
        press(list, Canvas.FIRE);
        choose(list, "Unlimited");
        expect("invite alice unlimited");
        // Resume and Cancel together send a single line, the invite without a length, and
        // afterwards no prompt stays open.
        press(list, Canvas.FIRE);
        choose(list, "Resume");
        press(list, Canvas.FIRE);
        choose(list, "Cancel");
        expect("invite alice");
        assertEquals(null, prompt());
    }

    @Test
    public void invitationsAreJoinedOrDeclined() throws Exception {
        players(false);
        // The invitation's prompt shows carol's rating taken from her who line.
        send("carol wants to play a 5 point match with you.");
        waitFor(() -> "Join/Decline/Dismiss".equals(prompt()), "the invitation");
        assertTrue(((String) get(PromptCanvas.class, "promptText")).contains("Rating: 1620.50"));
        choose(list, "Join");
        expect("join carol");
        // gina sends no who line, yet her invitation still gets a prompt, and Decline answers her
        // with a tell.
        send("gina wants to resume a saved match with you.");
        choose(list, "Decline");
        expect("tell gina Sorry, not now.");
        // DOWN reaches carol at row 1; her earlier invitation puts Join ahead of the invite
        // lengths.
        press(list, Canvas.DOWN);
        press(list, Canvas.FIRE);
        assertEquals("Join/1/3/5/7/Unlimited/Resume/Cancel", prompt());
        choose(list, "Join");
        expect("join carol");
    }

    @Test
    public void playingPlayersAreWatched() throws Exception {
        // With playing players listed, the rows run alice, bob, carol, dave, so DOWN reaches bob.
        players(true);
        press(list, Canvas.DOWN);
        press(list, Canvas.FIRE);
        choose(list, "Watch");
        expect("watch bob");
        BackgammonScreen board = midlet.getBoardView();
        // The board opens only after the server confirms the watch, and it carries Unwatch until
        // the server confirms the stop.
        send("You're now watching bob.");
        waitForScreen(board);
        assertTrue(commands(board).contains("Unwatch"));
        command(board, "Unwatch");
        expect("unwatch");
        send("You stop watching bob.");
        waitFor(() -> !commands(board).contains("Unwatch"), "Unwatch to go");
        assertFalse(commands(board).contains("Resign"));
    }
}
