/*
 * Types on the terminal through key events run on the display's event thread. It checks the edit
 * line, read by reflection from the field input, and the lines sent to the server. input() also
 * logs in and sets terminal, so each test calls it before anything else.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.peldara.games.mobilefibs.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import se.lorritra.BitmapFont;

public class TerminalTest {
    private TerminalScreen terminal;

    private String input() throws Exception {
        terminal = login().getTerminalView();
        return get(terminal, "input").toString();
    }

    private void type(int... keys) {
        for (int key : keys) {
            key(terminal, key);
        }
    }

    @Test
    public void typedKeysEditTheLineAndFireSendsIt() throws Exception {
        input();
        // Two presses of 2 give b; pressing 3 ends that letter and starts d; x is a plain
        // character and goes in directly.
        type(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3, 'x');
        assertEquals("bdx", input());
        // LEFT puts the cursor before x, so y is inserted there; RIGHT returns to the end for z.
        press(terminal, Canvas.LEFT);
        type('y');
        press(terminal, Canvas.RIGHT);
        type('z');
        assertEquals("bdyxz", input());

        // Binds the star key to action 1 of the key setup; afterwards star deletes the character
        // before the cursor, here the z.
        bind((KeySetupScreen) get(TerminalScreen.class, "keySetupScreen"), 1, Canvas.KEY_STAR);
        type(Canvas.KEY_STAR);
        assertEquals("bdyx", input());

        // Fire sends the line, echoes it as ">bdyx" and empties the edit line.
        press(terminal, Canvas.FIRE);
        expect("bdyx");
        waitForText(">bdyx");
        assertEquals("", input());
    }

    @Test
    public void multiTapCyclesTheDigitsLettersUntilAnotherKey() throws Exception {
        input();
        // Five presses of 2 cycle a, b, c, 2 and back to a. RIGHT ends that letter; then 2 and
        // five presses of 7 give a and 7, since 7 cycles p, q, r, s, 7.
        type(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2,
             Canvas.KEY_NUM2);
        assertEquals("a", input());
        press(terminal, Canvas.RIGHT);
        type(Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7,
             Canvas.KEY_NUM7, Canvas.KEY_NUM7);
        assertEquals("aa7", input());
        press(terminal, Canvas.FIRE);
        expect("aa7");
    }

    @Test
    public void historyKeepsTheLastTenLines() throws Exception {
        input();
        // Sends eleven lines, b to l; the history keeps only the last ten, so b drops out.
        for (char line = 'b'; line <= 'l'; line++) {
            type(line);
            press(terminal, Canvas.FIRE);
            expect("" + line);
        }
        press(terminal, Canvas.UP);
        assertEquals("l", input());
        press(terminal, Canvas.UP);
        assertEquals("k", input());
        press(terminal, Canvas.DOWN);
        assertEquals("l", input());
        StringBuilder recalled = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            press(terminal, Canvas.UP);
            recalled.append(input());
        }
        // Going up from k reaches c, the oldest line kept, and the next UP wraps round to l.
        assertEquals("kjihgfedcl", recalled.toString());
    }

    @Test
    public void longLinesWrapWithATrailingBackslash() throws Exception {
        input();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            text.append("word").append(i).append(' ');
        }
        // About 200 characters in one call must be split into rows ending in a backslash. Each row
        // must fit the screen width as the bitmap font measures it.
        terminal.printText(text.toString());
        String screen = screenText();
        assertFalse(screen.contains(text + "\n"));
        assertTrue(screen.replace("\\\n", "").contains(text + "\n"));
        for (String row : screen.split("\n")) {
            assertTrue(row, terminal.getWidth() >= BitmapFont.getInstance().stringWidth(row));
        }
    }
}
