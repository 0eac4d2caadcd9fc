/*
 * Checks that the MIDlet opens on the terminal with its six commands in this order, and that
 * Players, Board and Settings lead from screen to screen. Each switch is waited for by polling the
 * display.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static se.peldara.games.mobilefibs.Phone.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheTerminalWithItsCommandsAndTheWayToTheOtherScreens() throws Exception {
        MobileFIBS midlet = start();
        TerminalScreen terminal = midlet.getTerminalView();
        waitForScreen(terminal);
        assertEquals("Players;Board;Settings;Login;Exit;Key Setup;", commands(terminal));
        command(terminal, "Players");
        waitForScreen(midlet.getPlayersView());
        command(midlet.getPlayersView(), "Board");
        waitForScreen(midlet.getBoardView());
        command(midlet.getBoardView(), "Settings");
        waitForScreen(midlet.getSettingsForm());
    }
}
