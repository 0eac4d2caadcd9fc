/*
 * Feeds server lines through Phone's loopback socket and checks what the terminal, the title marks
 * and the board make of them, or what the program sends back. All tests share one login within
 * this JVM, so each test waits on its own final line instead of on a fresh screen.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static se.peldara.games.mobilefibs.Phone.*;

import org.junit.Test;

public class ServerMessagesTest {
    @Test
    public void chatIsFormattedMutedAndChatterSkipped() throws Exception {
        login();
        // Only the chat codes 12 and 14 to 19 and the last line are expected on screen. The 13
        // line, the roll, Done. and the turn line do not show. The line between "3" and "4" is
        // kept off while muted.
        send("12 alice hello there", "14 bob psst", "15 carol nice roll", "16 dave hi you",
             "17 anyone here?", "18 quiet", "19 well played", "13 ping",
             "alice rolls 3 and 4.", "Done.", "It's your turn. Please roll or double",
             "3", "hidden while muted", "4", "Something else");
        waitForText("Something else");
        String screen = screenText();
        assertEquals("alice says hello there\nbob whispers psst\ncarol kibitzes nice roll\n"
                     + "You tell dave: hi you\nYou shout: anyone here?\nYou whisper: quiet\n"
                     + "You kibitz: well played\nSomething else\n",
                     screen.substring(screen.indexOf("alice says")));
    }

    @Test
    public void outputToAHiddenScreenMarksItInTheShownTitle() throws Exception {
        login();
        command(midlet.getTerminalView(), "Players");
        waitForScreen(midlet.getPlayersView());
        send("While the list is shown");
        // A server line that arrives while the list is shown sets the mark T, and coming back to
        // the terminal clears it.
        waitFor(() -> "T".equals(get(PromptCanvas.class, "marks")), "the mark");
        command(midlet.getPlayersView(), "Terminal");
        waitFor(() -> "".equals(get(PromptCanvas.class, "marks")), "the mark to go");
    }

    @Test
    public void boardStyleSetsPipsAndSendsTheToggles() throws Exception {
        login();
        // The first own-settings line (code 2) draws seven toggles after the boardstyle line and
        // turns on pips. The second, with other flags, draws only the boardstyle line and turns
        // pips off.
        send("2 someone 1 0 0 0 0 0 1 1 2 0 0 1 0 1500.00 1 1 0 1 0 UTC");
        expect("set boardstyle 3", "toggle autoboard", "toggle automove", "toggle moreboards",
               "toggle moves", "toggle notify", "toggle report", "toggle silent");
        assertEquals(true, get(midlet.getBoardView(), "showPips"));
        send("2 someone 0 1 0 1 0 0 1 1 2 0 1 0 1 1500.00 1 1 0 0 1 UTC");
        expect("set boardstyle 3");
        assertEquals(false, get(midlet.getBoardView(), "showPips"));
    }

    @Test
    public void linesAreSplitAcrossReadsAndMayOutgrowTheBuffer() throws Exception {
        login();
        // The first line arrives in two writes 300 ms apart, so the reader must hold "12 alice
        // spl" until the rest comes. The bob line carries a 230-character text, which the terminal
        // wraps with backslashes.
        raw("12 alice spl");
        Thread.sleep(300);
        raw("it line\r\n12 bob ");
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longText.append("long").append(i);
        }
        raw(longText + "\r\n");
        waitFor(() -> screenText().replace("\\\n", "").contains("bob says " + longText + "\n"),
                "the long line");
        assertFalse(screenText().contains("alice says spl\n"));
        waitForText("alice says split line");
    }
}
