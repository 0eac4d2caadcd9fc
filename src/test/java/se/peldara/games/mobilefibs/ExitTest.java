/*
 * Logs in, chooses the terminal's Exit command and expects the server end to see the connection
 * closed.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static se.peldara.games.mobilefibs.Phone.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitClosesTheOpenConnection() throws Exception {
        login();
        command(midlet.getTerminalView(), "Exit");
        assertEquals("<closed>", next());
    }
}
