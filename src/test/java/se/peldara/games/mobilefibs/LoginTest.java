/*
 * Checks the login exchange with a server end played by the test. The first login prompt is
 * answered with the stored user and password, and a second one reports failure and closes the
 * connection. A refused connection is printed on the terminal.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static se.peldara.games.mobilefibs.Phone.*;

import java.net.ServerSocket;

import org.junit.Test;

public class LoginTest {
    @Test
    public void answersThePromptWithTheSettingsAndFailsOnASecondPrompt() throws Exception {
        start();
        // Items 1 and 2 of the settings form are the user and password fields.
        text(1, "alice");
        text(2, "secret");
        connect();
        expect("login MobileFIBS 1008 alice secret");
        send("1 alice 1041253132 localhost");
        waitForText("Login successful.");
        // A login prompt after a successful login means the server refused; the client prints a
        // failure and closes the connection.
        send("login:");
        waitForText("Login failed!");
        assertEquals("<closed>", next());
    }

    @Test
    public void aRefusedConnectionIsPrinted() throws Exception {
        start();
        int port;
        // The port is bound and closed at once, so connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Item 0 is the server field, pointed at the closed port.
        text(0, "socket://127.0.0.1:" + port);
        command(midlet.getTerminalView(), "Login");
        waitFor(() -> screenText().contains("Connect: "), "the connect error");
    }
}
