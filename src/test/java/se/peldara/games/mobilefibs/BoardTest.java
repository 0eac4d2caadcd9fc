/*
 * Drives the board screen of a logged-in session: lines are sent as the server, commands and keys
 * go to the screen, and the lines the client sends back are checked with expect and next. show
 * builds a board: line from a 26-entry position and waits until the screen holds it, so the keys
 * that follow act on that position. with derives positions from START. paint renders the board
 * off-screen on the event thread, and checker samples one point's pixel from it, turning the
 * coordinates when the board is rotated.
 */
package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.peldara.games.mobilefibs.Phone.*;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import se.lorritra.RotatableCanvas;

public class BoardTest {
    /** The opening position: ours positive, moving from 24 down to 1, with the bar at 25. */
    private static final int[] START =
        { 0, -2, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, -5, 5, 0, 0, 0, -3, 0, -5, 0, 0, 0, 0, 2, 0 };
    /**
     * Static and incremented on each show, so every board line sent in a run differs. Without it,
     * waiting for stateText would pass at once when the same position is sent twice.
     */
    private static int boards;
    private BackgammonScreen board;

    /** Logs in and starts a match, which sends the greeting and asks for the board. */
    private void match() throws Exception {
        board = login().getBoardView();
        // The prompt is static and shared by all screens, so one left open by the login would
        // swallow the board's keys.
        PromptCanvas.setContent(null, null, null);
        send("** You are now playing a 5 point match with alice");
        // The greeting is the default greeting text of the settings form.
        expect("kibitz Hello, good luck!", "board");
        waitForScreen(board);
    }

    /** Sends a board: line with us to move, and waits until the board holds it. */
    private void show(int[] points, int die1, int die2, int mayDouble, int moves)
            throws Exception {
        // boards++ fills one field so the line is unique; the other fixed fields never change
        // between calls.
        StringBuilder line = new StringBuilder("board:You:alice:5:" + boards++ + ":0");
        for (int count : points) {
            line.append(':').append(count);
        }
        // Only the dice, mayDouble and the number of moves vary; dice of 0 and 0 leave us to roll.
        String state = line + ":1:" + die1 + ":" + die2 + ":0:0:1:" + mayDouble
            + ":1:0:1:-1:0:25:0:0:0:0:" + moves + ":0:0:0";
        send(state);
        // Waiting on the screen's stateText, not on time, makes the next key press act on this
        // board.
        waitFor(() -> state.equals(get(board, "stateText")), "the board");
    }

    private static int[] with(int... changes) {
        // Cloned so START is never changed. Arguments are index, count pairs: with(25, 1, 22, -1)
        // puts one of ours on the bar and one of theirs on 22.
        int[] points = START.clone();
        for (int i = 0; i < changes.length; i += 2) {
            points[changes[i]] = changes[i + 1];
        }
        return points;
    }

    private void fire(int times) {
        for (int i = 0; i < times; i++) {
            press(board, Canvas.FIRE);
        }
    }

    /** Paints the board into an image on the event thread, where the screen paints too. */
    private int[] paint() throws Exception {
        Image image = Image.createImage(176, 176);
        // RotatableCanvas.paint is not public, so it is called by reflection.
        Method paint = RotatableCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        CountDownLatch painted = new CountDownLatch(1);
        // callSerially runs the paint on the event thread so it does not overlap the screen's own
        // painting.
        MobileFIBS.getDisplay().callSerially(() -> {
            try {
                paint.invoke(board, image.getGraphics());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            painted.countDown();
        });
        // Fails if the event thread did not run the paint within five seconds.
        assertTrue(painted.await(5, TimeUnit.SECONDS));
        int[] rgb = new int[176 * 176];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 176);
        return rgb;
    }

    /** The colour at the centre of a point's first checker, turned as the board is. */
    private int checker(int[] rgb, int point, boolean rotated) {
        // Point positions are unrotated; the check adds half a point's size to reach the middle of
        // its first checker.
        int size = (Short) get(board, "pointSize");
        int x = ((short[]) get(board, "pointX"))[point] + size / 2;
        int y = ((short[]) get(board, "pointY"))[point] + size / 2;
        // Rotated, unrotated (x, y) is read at row x, column 175 - y, the same quarter turn
        // OrientedGraphicsTest checks. For example (10, 20) reads rgb[10 * 176 + 155].
        return rgb[rotated ? x * 176 + 175 - y : y * 176 + x] & 0xffffff;
    }

    @Test
    public void aMatchStartOrLoadShowsTheBoard() throws Exception {
        match();
        assertTrue(commands(board).contains("Resign"));
        // After moving to another screen, a join message sends the greeting, asks for the board
        // and brings the board back into view.
        command(board, "Terminal");
        send("Player alice has joined you for a 3 point match.");
        expect("kibitz Hello, good luck!", "board");
        waitForScreen(board);
        command(board, "Players");
        // Loading a running match asks for the board without sending the greeting.
        send("Your running match was loaded.");
        expect("board");
        waitForScreen(board);
    }

    @Test
    public void theBoardIsDrawnWithPipsAndTurned() throws Exception {
        match();
        board.setShowPips(true);
        show(START, 6, 2, 0, 2);
        // Each side starts with 6*5 + 8*3 + 13*5 + 24*2 = 30 + 24 + 65 + 48 = 167 pips.
        assertEquals(167, get(board, "pipCountUs"));
        assertEquals(167, get(board, "pipCountThem"));
        int[] rgb = paint();
        // Point 6 holds our checkers, drawn white; point 1 holds two of theirs, drawn red.
        assertEquals(0xffffff, checker(rgb, 6, false));
        assertEquals(0xf04040, checker(rgb, 1, false));

        command(board, "Settings");
        ((ChoiceGroup) midlet.getSettingsForm().get(5)).setSelectedIndex(0, true);
        // Saving makes the board update its layout, so the next paint is turned.
        command(midlet.getSettingsForm(), "Save");
        rgb = paint();
        assertEquals(0xffffff, checker(rgb, 6, true));
        assertEquals(0xf04040, checker(rgb, 1, true));
        ((ChoiceGroup) midlet.getSettingsForm().get(5)).setSelectedIndex(0, false);
        // Unticked and saved again so the stored option does not carry into later starts.
        command(midlet.getSettingsForm(), "Save");
    }

    @Test
    public void aTurnRollsThenSendsThePlannedMoves() throws Exception {
        match();
        // With both dice 0 the first FIRE asks the server to roll.
        show(START, 0, 0, 0, 0);
        fire(1);
        expect("roll");
        show(START, 6, 2, 0, 2);
        fire(3);
        // Three presses play both dice and send the move; the larger die, 6, moves first.
        assertEquals("6 2", steps());
        int[] points = new int[26];
        points[13] = 1;
        points[2] = points[9] = points[10] = -2;
        // Our single checker on 13 can play only one die. 13-7 then 5 reaches 2, and 13-8 then 6
        // reaches 2, and 2 holds two of theirs; so only "move 13-7" is sent.
        show(points, 6, 5, 0, 2);
        fire(2);
        expect("move 13-7");
        assertEquals(0, ((short[]) get(board, "pointCounts"))[13]);
    }

    @Test
    public void doublesAreOfferedAndAnswered() throws Exception {
        match();
        show(START, 0, 0, 1, 0);
        command(board, "Double");
        expect("double");
        show(START, 3, 1, 1, 2);
        // Once the dice are rolled the Double command is gone.
        assertFalse(commands(board).contains("Double"));
        send("alice doubles. Type 'accept' or 'reject'.");
        waitFor(() -> "Accept/Reject".equals(prompt()), "the double");
        choose(board, "Accept");
        // The reply sent is the chosen option's text.
        expect("Accept");
    }

    @Test
    public void resigningAndResignationsAreAnswered() throws Exception {
        match();
        command(board, "Resign");
        assertEquals("Normal/Gammon/Backgammon/Cancel", prompt());
        choose(board, "Gammon");
        // Gammon is sent as "resign g".
        expect("resign g");
        send("alice wants to resign. You will win 2 points. Type 'accept' or 'reject'.");
        waitFor(() -> "Accept/Reject".equals(prompt()), "the offer");
        choose(board, "Reject");
        expect("Reject");
    }

    @Test
    public void theNextGameIsJoinedAndAWinEndsOurTurn() throws Exception {
        match();
        send("Type 'join' if you want to play the next game, type 'leave' if you don't.");
        waitFor(() -> "Join/Leave".equals(prompt()), "the next game");
        choose(board, "Leave");
        expect("Leave");
        send("You win the 5 point match 5-2 .");
        // After the win, a notice with no options is shown, and the Resign command goes away.
        waitFor(() -> "".equals(prompt()), "the notice");
        assertFalse(commands(board).contains("Resign"));
        // A notice without options is closed by any key.
        key(board, Canvas.KEY_NUM5);
        assertEquals(null, prompt());
    }

    @Test
    public void theBarMovesFirstAndAHitSendsTheBlotToItsBar() throws Exception {
        match();
        // One of ours is on the bar at 25; 22 holds a single opposing checker.
        show(with(25, 1, 19, -4, 22, -1), 3, 1, 0, 2);
        fire(1);
        short[] counts = (short[]) get(board, "pointCounts");
        assertEquals(1, counts[22]);
        // The 3 enters from the bar onto 22, hitting the blot: ours now holds 22 and their checker
        // sits on their bar at 0.
        assertEquals(-1, counts[0]);
        fire(2);
        // Then the 1 plays 24-23, and the third press sends both steps.
        expect("move bar-22 24-23");
    }

    @Test
    public void bearingOffWaitsUntilAllCheckersAreHome() throws Exception {
        match();
        int[] points = new int[26];
        points[6] = 5;
        points[8] = 1;
        points[20] = -15;
        show(points, 6, 5, 0, 2);
        fire(3);
        // A checker on 8 is still outside home, so the 6 takes it 8-2 and the 5 plays 6-1 instead
        // of bearing off.
        expect("move 8-2 6-1");
        points = new int[26];
        points[3] = 2;
        points[20] = -15;
        show(points, 3, 1, 0, 2);
        fire(3);
        // All checkers are home, so the 3 bears off from 3 and the 1 plays 3-2.
        expect("move 3-off 3-2");
        points = new int[26];
        points[6] = points[2] = 1;
        points[1] = -2;
        show(points, 5, 4, 0, 2);
        fire(3);
        // 6-1 is blocked by their two on 1, so the 4 plays 6-2. Then the 5 bears off from 2, since
        // no checker of ours stands on 5 or higher.
        expect("move 6-2 2-off");
    }

    @Test
    public void leftAndRightChooseAmongMovablePointsAndUndoClearsThePlan() throws Exception {
        match();
        show(START, 6, 2, 0, 2);
        for (int i = 0; i < 3; i++) {
            press(board, Canvas.RIGHT);
        }
        // Left and right visit only points whose checkers can move, in the order these assertions
        // fix.
        assertEquals(24, get(board, "selectedPoint"));
        press(board, Canvas.LEFT);
        assertEquals(8, get(board, "selectedPoint"));
        press(board, Canvas.LEFT);
        assertEquals(13, get(board, "selectedPoint"));
        press(board, Canvas.RIGHT);
        assertEquals(8, get(board, "selectedPoint"));

        // Action 1 of the board's key menu is bound to 0. FIRE moves a checker off 8 (3 to 2), and
        // 0 puts it back and clears the planned moves.
        bind((KeySetupScreen) get(board, "keyMenu"), 1, Canvas.KEY_NUM0);
        fire(1);
        assertEquals(2, ((short[]) get(board, "pointCounts"))[8]);
        key(board, Canvas.KEY_NUM0);
        assertEquals(3, ((short[]) get(board, "pointCounts"))[8]);
        assertEquals(0, get(board, "movesMade"));
    }

    @Test
    public void theLargerDieMovesFirstUnlessSwapped() throws Exception {
        match();
        show(START, 2, 5, 0, 2);
        fire(3);
        // With dice 2 and 5 the larger die, 5, is played first.
        assertEquals("5 2", steps());
        bind((KeySetupScreen) get(board, "keyMenu"), 2, Canvas.KEY_POUND);
        show(START, 2, 5, 0, 2);
        // Action 2 is bound to #. Pressed on a fresh board, it makes the smaller die go first.
        key(board, Canvas.KEY_POUND);
        fire(3);
        assertEquals("2 5", steps());
    }

    /** The pips of each step of the next move sent, from a move such as "move 13-8 8-5". */
    private static String steps() throws InterruptedException {
        // "move 13-8 8-5" gives "5 3"; both ends must be numbers, so this is used only for moves
        // without bar or off.
        String[] move = next().split(" ");
        StringBuilder steps = new StringBuilder();
        for (int i = 1; i < move.length; i++) {
            String[] ends = move[i].split("-");
            steps.append(i > 1 ? " " : "")
                .append(Integer.parseInt(ends[0]) - Integer.parseInt(ends[1]));
        }
        return steps.toString();
    }
}
