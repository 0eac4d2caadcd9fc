package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static se.peldara.games.mobilefibs.Phone.*;

import org.junit.Test;

public class LoginTest {
    @Test
    public void answersThePromptWithTheSettingsLoginLine() throws Exception {
        start();
        text(1, "alice");
        text(2, "secret");
        connect();
        expect("login MobileFIBS 1008 alice secret");
        send("1 alice 1041253132 localhost");
        waitForText("Login successful.");
        send("login:");
        waitForText("Login failed!");
        assertEquals("<closed>", next());
    }
}
