/*
 * Keeps a text connection to a backgammon server and turns its replies into console text, player
 * list updates, board changes and prompts. connect() opens the stream on a background thread that
 * runs readLoop(). readLoop() polls the input, splits complete lines out of a growing byte buffer
 * and hands each one to the display event thread through run() and handleLine(). It waits until
 * each line is handled, so lines are processed one at a time and in order. handleLine() reads an
 * optional leading numeric code, then either acts on that code or matches the text against known
 * server messages. Replies and menu choices go through queueWrite() into pendingWrite, which
 * readLoop() sends on its next pass.
 */
package se.peldara.games.mobilefibs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

public class ServerConnection
    implements Runnable, MenuListener
{
    private static final int CLIENT_VERSION = 1005;

    /**
     * Numeric codes that may start a server line; handleLine() parses the leading number and
     * switches on it, and any other number, or none, goes to the text matching in its default
     * branch.
     */
    private static final int CODE_LOGIN_OK = 1;
    private static final int CODE_BOARD_STYLE = 2;
    private static final int CODE_MUTE_ON = 3;
    private static final int CODE_MUTE_OFF = 4;
    private static final int CODE_WHO_INFO = 5;
    private static final int CODE_WHO_END = 6;
    private static final int CODE_NOOP = 7;
    private static final int CODE_LOGOUT = 8;
    private static final int CODE_SAY = 9;
    private static final int CODE_SAY_OTHER = 10;
    private static final int CODE_SAY_LOCAL = 11;
    private static final int CODE_SAY_ECHO = 12;
    private static final int CODE_PING = 13;
    private static final int CODE_WHISPER = 14;
    private static final int CODE_KIBITZ = 15;
    private static final int CODE_TELL_SELF = 16;
    private static final int CODE_SHOUT_SELF = 17;
    private static final int CODE_WHISPER_SELF = 18;
    private static final int CODE_KIBITZ_SELF = 19;

    MobileFIBS midlet;
    TerminalScreen console;

    private Display display;
    StreamConnection connection;
    InputStream input;
    OutputStream outputStream;
    /**
     * Reset to false by connect() and set by the mute-off code; while output is suppressed, lines
     * that reach the default branch are printed only once this is true.
     */
    private boolean echoLines;
    private boolean suppressed = false;
    /**
     * Set when the login command is queued; a second "login:" prompt after that is treated as a
     * failed login, and readLoop() stops looking for the unterminated prompt once it is set.
     */
    private boolean loginSent;
    /**
     * Monitor for handing pendingLine from the reader thread to the event thread and back.
     */
    private Object lock = new Object();
    /**
     * Holds the one line waiting for the event thread; the reader thread sets it and run() clears
     * it to null when done.
     */
    private String pendingLine;
    /**
     * Commands waiting to be sent, joined by CR LF; readLoop() writes and clears it.
     */
    String pendingWrite;
    private int bytesSent = 0;
    private int bytesReceived = 0;

    /**
     * Consecutive values counting up from 0; STATE_OTHER has the same value as STATE_UNKNOWN.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = STATE_IDLE + 1;
    private static final int STATE_CONNECTED = STATE_CONNECTING + 1;
    private static final int STATE_LOGGING_IN = STATE_CONNECTED + 1;
    private static final int STATE_LOGGED_IN = STATE_LOGGING_IN + 1;
    private static final int STATE_PLAYING = STATE_LOGGED_IN + 1;
    private static final int STATE_WATCHING = STATE_PLAYING + 1;
    private static final int STATE_MATCH = STATE_WATCHING + 1;
    private static final int STATE_PAUSED = STATE_MATCH + 1;
    private static final int STATE_SAVED = STATE_PAUSED + 1;
    private static final int STATE_ENDED = STATE_SAVED + 1;
    private static final int STATE_RESIGNING = STATE_ENDED + 1;
    private static final int STATE_DOUBLING = STATE_RESIGNING + 1;
    private static final int STATE_JOINING = STATE_DOUBLING + 1;
    private static final int STATE_LEAVING = STATE_JOINING + 1;
    private static final int STATE_RESUMING = STATE_LEAVING + 1;
    private static final int STATE_LOADING = STATE_RESUMING + 1;
    private static final int STATE_CLOSING = STATE_LOADING + 1;
    private static final int STATE_ERROR = STATE_CLOSING + 1;
    private static final int STATE_UNKNOWN = STATE_ERROR + 1;
    private static final int STATE_OTHER = STATE_UNKNOWN;

    /**
     * Filled by splitLine() for the line being handled; player changes only when argsStartWith()
     * or matchesCommand() succeeds.
     */
    private String player;
    private String line;
    private String verb;
    private String args;

    ServerConnection(MobileFIBS midlet)
    {
        this.midlet = midlet;
        console = midlet.getTerminalView();
        display = MobileFIBS.getDisplay();
    }

    /**
     * Both flags are reset so a new session starts with login detection enabled and muted lines
     * not echoed.
     */
    void connect()
    {
        loginSent = false;
        echoLines = false;

        // The network work is done in a separate thread; lines are passed
        // to the application event thread, see run().
        new Thread() {
                public void run() {
                    try {
                        String server = midlet.getSettingsForm().getServer();
                        // If opening the connection or either stream fails, the error is printed
                        // and the thread ends without starting readLoop().
                        connection = (StreamConnection)Connector.open(server);
                        input = connection.openInputStream();
                        outputStream =
                            connection.openOutputStream();
                    } catch(IOException e) {
                        console.printText("Connect: " + e.toString());
                        return;
                    }
                    // Commands queued before the connection was ready are discarded here.
                    pendingWrite = null;
                    readLoop();
                }
            }.start();
    }

    /**
     * Closes input, output and connection in that order; an IOException is ignored.
     */
    void disconnect()
    {
        try {
            input.close();
            outputStream.close();
            connection.close();
        } catch(IOException e) {
        }
    }

    int getBytesReceived()
    {
        return bytesReceived;
    }

    int getBytesSent()
    {
        return bytesSent;
    }

    /**
     * Prompt buttons set up in handleLine() with this object as listener send their label, such as
     * "Accept", as a command on the next reader pass.
     */
    public void onMenuSelected(String text)
    {
        queueWrite(text);
    }

    /**
     * Runs on the event thread through run(). input must be non-empty, since charAt(0) is read;
     * lines from readLoop() always have at least one character.
     */
    public void handleLine(final String input)
    {
        int code = -1;
        String rest = input;

        // If first character is a number, parse it as a code.
        if(Character.isDigit(input.charAt(0))) {
            int space = input.indexOf(' ');
            String number;
            if(space == -1) {
                number = input;
            } else {
                number = input.substring(0, space);
            }
            try {
                code = Integer.parseInt(number);
                if(space != -1) {
                    rest = input.substring(space + 1);
                } else {
                    rest = "";
                }
            } catch(NumberFormatException e) {
            }
        }

        switch(code) {
        case CODE_LOGIN_OK:
            console.printText("Login successful.");
            break;

        case CODE_MUTE_ON:
            suppressed = true;
            break;

        case CODE_MUTE_OFF:
            suppressed = false;
            // From the first mute-off on, lines arriving while suppressed are echoed raw to the
            // console.
            echoLines = true;
            break;

        case CODE_NOOP:
        case CODE_PING:
            // ignore.
            break;

        case CODE_WHO_INFO:
            midlet.getPlayersView().updatePlayerLine(rest);
            break;

        case CODE_WHO_END:
            midlet.getPlayersView().refreshList();
            break;

        // rest is read as space-separated fields indexed 0 to 19; selected fields append toggle
        // commands after "set boardstyle 3", and the result is queued as one write. For fields "x
        // 1 0 ...", field 1 turns pip display on and field 2 being "0" appends "toggle autoboard".
        case CODE_BOARD_STYLE:
        {
            int pos = 0;
            StringBuffer out = new StringBuffer("set boardstyle 3");
            for(int i = 0; i <= 19; i++) {
                int space = rest.indexOf(' ', pos);
                if(space == -1) {
                    space = rest.length();
                }
                String value = rest.substring(pos, space);
                switch(i) {
                case 1:
                    midlet.getBoardView().setShowPips(value.equals("1"));
                    break;

                case 2:
                    if(value.equals("0")) {
                        out.append("\r\ntoggle autoboard");
                    }
                    break;

                case 4:
                    if(value.equals("0")) {
                        out.append("\r\ntoggle automove");
                    }
                    break;

                case 11:
                    if(value.equals("0")) {
                        out.append("\r\ntoggle moreboards");
                    }
                    break;

                case 12:
                    if(value.equals("1")) {
                        out.append("\r\ntoggle moves");
                    }
                    break;

                case 13:
                    if(value.equals("0")) {
                        out.append("\r\ntoggle notify");
                    }
                    break;

                case 18:
                    if(value.equals("1")) {
                        out.append("\r\ntoggle report");
                    }
                    break;

                case 19:
                    if(value.equals("0")) {
                        out.append("\r\ntoggle silent");
                    }
                    break;

                default:
                    break;
                }

                // Once the fields run out, pos stays at rest.length(), so the remaining fields
                // read as "" and match no condition.
                pos = Math.min(space + 1, rest.length());
            }
            queueWrite(out.toString());
            break;
        }

        case CODE_LOGOUT:
            midlet.getPlayersView().removePlayer(rest);
            break;

        case CODE_SAY:
        case CODE_SAY_LOCAL:
        case CODE_SAY_ECHO:
        case CODE_SAY_OTHER:
        {
            // For "alice hello there" this prints "alice says hello there"; with no space the
            // whole text is the name and the message is empty.
            int space = rest.indexOf(' ');
            console.printText(firstWord(rest, space) + " says " +
                              afterFirstWord(rest, space));
            break;
        }

        case CODE_WHISPER:
        {
            int space = rest.indexOf(' ');
            console.printText(firstWord(rest, space) + " whispers " +
                              afterFirstWord(rest, space));
            break;
        }

        case CODE_KIBITZ:
        {
            int space = rest.indexOf(' ');
            console.printText(firstWord(rest, space) + " kibitzes " +
                              afterFirstWord(rest, space));
            break;
        }

        case CODE_TELL_SELF:
        {
            // For "bob hi" this prints "You tell bob: hi".
            int space = rest.indexOf(' ');
            // Note: space includes the leading space which we preserve here
            console.printText("You tell " +
                              firstWord(rest, space) + ":" +
                              (space == -1 ? "" : rest.substring(space)));
            break;
        }

        case CODE_SHOUT_SELF:
            console.printText("You shout: " + rest);
            break;

        case CODE_WHISPER_SELF:
            console.printText("You whisper: " + rest);
            break;

        case CODE_KIBITZ_SELF:
            console.printText("You kibitz: " + rest);
            break;

        default:
            // calculate these in order to check for match set-up
            splitLine(rest);

            // Muted lines skip all the matching below, so prompts and board updates in them are
            // not acted on.
            if(suppressed) {
                // Suppress any other lines.
                if(echoLines) {
                    console.printText(rest);
                }
                break;
            }

            // The first prompt queues the login with the stored user and password; a second one
            // means that attempt failed, so the connection is closed.
            if(rest.equals("login:")) {
                if(loginSent) {
                    console.printText("Login failed!");
                    disconnect();
                } else {
                    loginSent = true;
                    SettingsForm form = midlet.getSettingsForm();
                    String user = form.getUser();
                    String password = form.getPassword();
                    queueWrite("login MobileFIBS 1008 " +
                               user + " " + password);
                }
            } else if(rest.startsWith("board:")) {
                midlet.getBoardView().loadState(rest);
            } else if(argsStartWith("wants to resume a saved match with you.") ||
                      argsStartWith("wants to play a")) {
                // player here is the first word of the line, set by whichever argsStartWith() call
                // matched.
                midlet.getPlayersView().showPlayerInfo(player, rest);
            } else if(rest.endsWith("Your running match was loaded.")) {
                queueWrite("board");
                midlet.getBoardView().setMyTurn(true);
                MobileFIBS.getDisplay().setCurrent(midlet.getBoardView());
            } else if(rest.startsWith("** You are now playing a") ||
                      matchesCommand("Player", "has joined you for a")) {
                // The kibitz setting is queued before the board request; both are joined into one
                // pendingWrite and sent in the same pass.
                queueWrite("kibitz " + midlet.getSettingsForm().getKibitz());
                queueWrite("board");
                midlet.getBoardView().setMyTurn(true);
                MobileFIBS.getDisplay().setCurrent(midlet.getBoardView());
            } else if(rest.endsWith("The game was saved.") ||
                      rest.startsWith("You win the ") ||
                      (argsStartWith("wins the ") &&
                       rest.indexOf("point match") != -1)) {
                // The result is shown without buttons, and the board's turn and watching flags are
                // cleared.
                PromptCanvas.setContent(rest, null, null);
                midlet.getBoardView().setMyTurn(false);
                midlet.getBoardView().setWatching(false);
            } else if(argsStartWith("doubles. Type 'accept' or 'reject'")) {
                PromptCanvas.setContent(rest,
                                        new String[] { "Accept", "Reject" },
                                        this);
            } else if(rest.startsWith("Type 'join' if you want to play the next game, type 'leave' if you don't.")) {
                PromptCanvas.setContent(rest,
                                        new String[] { "Join", "Leave"},
                                        this);
            } else if(argsStartWith("wants to resign. You will win")) {
                PromptCanvas.setContent(rest,
                                        new String[] { "Accept", "Reject" },
                                        this);
            } else if(rest.endsWith("wants to resign.")) {
                PromptCanvas.setContent(rest, null, null);
            } else if(rest.startsWith("You're now watching ")) {
                midlet.getBoardView().setWatching(true);
                MobileFIBS.getDisplay().setCurrent(midlet.getBoardView());
            } else if(rest.equals("You're not watching anymore.") ||
                      rest.startsWith("You stop watching ") ||
                      rest.startsWith("** You stop watching")) {
                midlet.getBoardView().setWatching(false);
            } else if(rest.equals("** You don't allow the use of the server's 'pip' command.")) {
                midlet.getBoardView().setShowPips(false);
                console.printText(rest);
            } else if(rest.equals("** You allow the use the server's 'pip' command.")) {
                midlet.getBoardView().setShowPips(true);
                console.printText(rest);
            } else if(argsStartWith("rolls ") || argsStartWith("moves ") ||
                      rest.startsWith("Bearing off:") ||
                      rest.startsWith("You roll ") ||
                      rest.startsWith("Please move ") ||
                      rest.startsWith("The only possible move is ") ||
                      rest.equals("Done.") ||
                      rest.startsWith("It's your turn. Please roll or double") ||
                      rest.startsWith("You accept the double. The cube shows") ||
                      rest.startsWith("Type 'join ") ||
                      rest.startsWith("points for ") ||
                      rest.startsWith("turn: ") ||
                      rest.endsWith("can't move.") ||
                      rest.equals("unlimited matchlength") ||
                      rest.equals("Value of 'boardstyle' set to 3.")) {
                // Ignore!
            } else {
                // Lines matching none of the patterns above are printed as they arrive.
                console.printText(rest);
            }
            break;
        }
    }

    private static String firstWord(String text, int space)
    {
        // Text before the index the caller found, or all of text when space is -1.
        return space == -1 ? text : text.substring(0, space);
    }

    private static String afterFirstWord(String text, int space)
    {
        // Text after the index the caller found, or "" when space is -1.
        return space == -1 ? "" : text.substring(space + 1);
    }

    /**
     * For "alice wants to play a 5 point match" verb is "alice" and args the rest; with no space
     * both stay "" while line holds the text.
     */
    private void splitLine(String rest)
    {
        line = rest;
        verb = "";
        args = "";
        int space = line.indexOf(' ');
        if(space != -1) {
            verb = line.substring(0, space);
            args = line.substring(space + 1);
        }
    }

    /**
     * On success player takes the first word, so a test like "alice rolls 3 and 5" against "rolls
     * " also records who spoke.
     */
    private boolean argsStartWith(String candidate)
    {
        if(args.startsWith(candidate)) {
            player = verb;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches lines shaped "<command> <name> <candidate>...", e.g. "Player bob has joined you for
     * a 3 point match" gives player "bob"; the verb must equal command exactly.
     */
    private boolean matchesCommand(String command, String candidate)
    {
        if(!command.equals(verb)) {
            return false;
        }
        int space = args.indexOf(' ');
        if(space == -1) {
            return false;
        }
        String name = args.substring(0, space);
        if(args.substring(space + 1).startsWith(candidate)) {
            player = name;
            return true;
        }
        return false;
    }

    /**
     * Called on the event thread by callSerially(); the finally block clears pendingLine and wakes
     * the reader even if handleLine() throws, otherwise readLoop() would wait forever.
     */
    public void run()
    {
        try {
            handleLine(pendingLine);
        } finally {
            synchronized(lock) {
                pendingLine = null;
                lock.notify();
            }
        }
    }

    /**
     * This thread handles the network connection with FIBS.
     */
    void readLoop()
    {
        // Polls with available() and a 200 ms sleep instead of blocking in read(), which lets the
        // same thread send queued writes on each pass.
        while(true) {
            int count = 0;
            try {
                // Reads no more than the free space left in buffer, so a read never runs past its
                // end.
                int available = Math.min(input.available(),
                                         bufferCapacity - bufferCount);
                if(available > 0) {
                    count = input.read(buffer, bufferCount, available);
                }
            } catch(IOException e) {
                console.printText("Read: " + e.toString());
                count = -1;
            }
            // A read error is handled like end of stream: the connection is closed and the loop
            // ends.
            if(count == -1 ) {
                // End-of-file
                disconnect();
                break;
            } else if(count > 0) {
                bufferCount += count;
                bytesReceived += count;

                // Lines end with a linefeed. Before login, the "login:"
                // prompt arrives without one and is matched separately.
                while(true) {
                    int lineStart = 0;
                    int lineLength = 0;
                    int lineEnd = 0;

                    int loginPrompt;
                    // The prompt is taken only at the start of the buffer and only before login is
                    // sent; it consumes exactly its six bytes.
                    if(!loginSent &&
                       (loginPrompt = matchLoginPrompt(buffer,
                                                       bufferCount)) != 0) {
                        lineStart = 0;
                        lineLength = loginPrompt;
                        lineEnd = loginPrompt;
                    } else {
                        // For "hello\r\nx" with bufferCount 8 the linefeed is at 6, so lineEnd is
                        // 7 and the line is "hello" once the carriage return is dropped; "x" is
                        // then moved to the front.
                        lineLength = indexOfByte(buffer, (byte) 10, bufferCount);
                        if(lineLength == -1) {
                            // not found
                            break;
                        }
                        lineEnd = lineStart + lineLength + 1;
                        --lineLength;  // drop the character before the linefeed
                    }

                    // Hand the line to the event thread and wait until it
                    // has been handled.
                    if(lineLength > 0) {
                        // Empty lines, such as a bare CR LF, are consumed without being handled.
                        // Bytes are decoded with the platform default encoding.
                        pendingLine = new String(buffer, 0, lineLength);
                        // callSerially() queues run() on the event thread. The wait below keeps
                        // only one line in flight, so pendingLine is not overwritten and lines
                        // stay in order. handleLine() also sets loginSent before this wait ends,
                        // so the next pass sees it.
                        display.callSerially(this);

                        synchronized(lock) {
                            while(pendingLine != null) {
                                try {
                                    lock.wait();
                                } catch(InterruptedException e) {
                                    throw new RuntimeException(e.toString());
                                }
                            }
                        }
                    }

                    // Drops the consumed bytes, including the linefeed, by shifting the remainder
                    // to index 0.
                    bufferCount -= lineEnd;
                    System.arraycopy(buffer, lineEnd, buffer, 0, bufferCount);
                }
            }

            // A buffer still full after line splitting holds no complete line, so it doubles (10,
            // 20, 40, ...) to give the next read room.
            if(bufferCount == bufferCapacity) {
                bufferCapacity *= 2;
                byte[] newBuffer = new byte[bufferCapacity];
                System.arraycopy(buffer, 0, newBuffer, 0, bufferCount);
                buffer = newBuffer;
            }

            // The queued commands are sent once per loop pass, ended with CR LF. bytesSent counts
            // those two bytes, so "board" adds 7.
            if(pendingWrite != null) {
                // Cleared before the write, so commands whose write fails are not retried;
                // getBytes() uses the platform default encoding.
                byte[] outBuffer = pendingWrite.getBytes();
                pendingWrite = null;
                try {
                    outputStream.write(outBuffer, 0, outBuffer.length);
                    outputStream.write(13);
                    outputStream.write(10);
                    outputStream.flush();
                    bytesSent += outBuffer.length + 2;
                } catch(IOException e) {
                    console.printText("Write: " + e.toString());
                }
            }

            try {
                Thread.sleep(200);
            } catch(InterruptedException e) {
                throw new RuntimeException("Interrupted");
            }
        }
    }

    /**
     * Linear scan of the first length bytes; returns the first position of ch or -1.
     */
    private int indexOfByte(byte [] buffer, byte ch, int length)
    {
        for(int i = 0; i < length; i++) {
            if(buffer[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    private int matchLoginPrompt(byte [] buffer, int length)
    {
        // Returns the prompt length 6 when the buffer starts with "login:", else 0, which
        // readLoop() takes as no match.
        if(length >= 6 &&
           buffer[0] == 'l' && buffer[1] == 'o' && buffer[2] == 'g' &&
           buffer[3] == 'i' && buffer[4] == 'n' && buffer[5] == ':') {
            return 6;
        } else {
            return 0;
        }
    }

    /**
     * Receive buffer: the bytes from index 0 up to bufferCount are data not yet split into lines;
     * readLoop() doubles it from 10 when full.
     */
    int bufferCapacity = 10;
    int bufferCount = 0;
    byte [] buffer = new byte[bufferCapacity];

    /**
     * Called from handleLine() and onMenuSelected(); queueing "kibitz x" then "board" leaves
     * "kibitz x\r\nboard", and readLoop() adds the final CR LF.
     */
    void queueWrite(String string)
    {
        // A command queued before the reader loop sends the pending ones joins them, each ended
        // with CR LF.
        if(pendingWrite == null) {
            pendingWrite = string;
        } else {
            pendingWrite = pendingWrite + "\r\n" + string;
        }
    }
}
