package se.peldara.games.mobilefibs;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.lorritra.BitmapFont;
import se.lorritra.OrientedGraphics;

/**
 * Implements a simple telnet-like Terminal screen for connecting to the server
 */
public class TerminalScreen extends PromptCanvas implements CommandListener {

    /**
     * Initialize the Terminal screen
     * @param application the application behind the screen
     */
    protected TerminalScreen(MobileFIBS application) {
        super(application,"Terminal", 'T');
        this.application = application;
        // Measured once so every wrapped line can reserve room for the trailing backslash.
        backslashWidth = font.charWidth('\\');
        width = getWidth();
        headerHeight = titleHeight();
        inputHeight = lineHeight + 1;
        // Whatever height is left after the title and the input line is split into whole text
        // rows. It must come out at least one, because printText and paintBackground take indexes
        // modulo visibleLines.
        maxLines = (getHeight()-headerHeight-inputHeight) / lineHeight;
        visibleLines = maxLines;
        lines = new String[visibleLines];
        for (int i=0; i<visibleLines; i++) {
            lines[i] = new String();
        }
        input = new StringBuffer();
        cursor = 0;
        // The key setup screen is static, so only the first terminal creates it, and its Done
        // command returns to that first instance.
        if (keySetupScreen == null) {
            keySetupScreen = new KeySetupScreen("Terminal",
                                                MobileFIBS.getDisplay(),
                                                this,
                                                actionNames,
                                                defaultKeyCodes);
        }
        // This is the same array the setup screen edits, so rebinding keys there takes effect here
        // without copying.
        this.keyCodes = keySetupScreen.getKeyCodes();

        addCommand(keySetupCommand);
        addCommand(loginCommand);
        addCommand(exitCommand);
    }

    /**
     * Setup the connection behind the terminal
     * @param connection The server connection
     */    
    public void setConnection(ServerConnection connection) {
        this.connection = connection;
    }

    /**
     * When no command was bound to the key
     * @param keyCode the key that was pressed
     */
    protected void handleKeyFallback(int keyCode) {
        // Any non-digit key ends a multi-tap sequence, so the next digit press starts a new
        // character.
        if (keyCode < Canvas.KEY_NUM0
            ||
            keyCode > Canvas.KEY_NUM9) {
            lastKey = -1;
        }
        // An empty line is never sent; the send key then falls through to the other branches.
        if (keyCode == keyCodes[SEND_INDEX] && input.length()>0) {
            submitLine(input.toString());
            input.delete(0, input.length());
            cursor = 0;
        } else if (keyCode == keyCodes[BACKSPACE_INDEX] && cursor>0) {
            cursor--;
            input.delete(cursor, cursor+1);
        } else if (keyCode == keyCodes[CURSOR_LEFT_INDEX] && cursor>0) {
            cursor--;
        } else if (keyCode == keyCodes[CURSOR_RIGHT_INDEX] && cursor<input.length()) {
            cursor++;
        } else if (keyCode == keyCodes[PREVIOUS_LINE_INDEX]) {
            // Steps back around the ten-slot ring; slots never filled are null and leave the input
            // empty.
            historyIndex--;
            if (historyIndex<0) {
                historyIndex = HISTORY_SIZE - 1;
            }
            input.delete(0, input.length());
            String old = history[historyIndex];
            if  (old != null) {
                input.append(old);
                cursor=old.length();
            } else {
                cursor=0;
            }
        } else if (keyCode == keyCodes[NEXT_LINE_INDEX]) {
            historyIndex++;
            if (historyIndex==HISTORY_SIZE) {
                historyIndex = 0;
            }
            input.delete(0, input.length());
            String old = history[historyIndex];
            if (old != null) {
                input.append(old);
                cursor=old.length();
            } else {
                cursor=0;
            }
        } else if (keyCode >= Canvas.KEY_NUM0
            &&
            keyCode <= Canvas.KEY_NUM9) {

            // Multi-tap without a timeout: repeating the same digit always cycles the character
            // just typed instead of adding one. With "abc2", presses give a, b, c, 2, then wrap
            // back to a.
            boolean append;
            if (lastKey != keyCode) {
                lastKey=keyCode;
                pressCount = 1;
                append = true;
            } else {
                append=false;
                pressCount++;
            }
            String letters = keyLetters[lastKey-Canvas.KEY_NUM0];
            if (pressCount>letters.length()) pressCount=1;
            char newChar = letters.charAt(pressCount-1);
            if (append) {
                input.insert(cursor, newChar);
                cursor++;
            } else {
                // Safe only because lastKey is reset by every non-digit key, so the cursor still
                // sits right after the character the first press inserted.
                input.setCharAt(cursor-1, newChar);
            }
        } else if (keyCode > 0) {
            input.insert(cursor, (char)keyCode);
            cursor++;
        }
        // Only the input row changes here, so only that strip is redrawn.
        repaintRegion(0,getHeight()-inputHeight,getWidth(), inputHeight);
    }

    /**
     * Lets user save a line to history and send it to server
     * @param line The line to submit
     */
    private void submitLine(String line) {
        // Writes into a ring of HISTORY_SIZE slots, overwriting the oldest line once ten are
        // stored.
        history[historyNext++] = line;
        if (historyNext == HISTORY_SIZE) {
            historyNext=0;
        }
        // Points paging at the next free slot, so the first "previous line" press recalls the line
        // just sent.
        historyIndex=historyNext;
        printText(">" + line);
        sendLine(line);
    }

    /**
     * Send a line of text to the server
     * @param text The text to send
     */    
    protected void sendLine(String text) {
        if (connection!=null) {
            connection.queueWrite(text);
        } else {
            printText("[no connection]");
        }
    }

    /**
     * Print text on the terminal screen
     * @param text the text to print 
     */    
    public void printText(String text) {
        // Splits the text into screen-wide rows, newest row last. Rows that continue on the next
        // row end in a backslash. Empty text adds no rows and causes no repaint.
        int length = text.length();
        boolean needsRepaint = false;

        for (int i=0; i<length; ) {
            int end, low, high;

            // Binary search for the longest prefix that fits. low starts at 1, so each row takes
            // at least one character even if that is wider than the screen. This guarantees
            // progress.
            low=1;
            high = length-i;
            end = high;
            
            do {
                // Only a prefix shorter than the remaining text needs room for the backslash.
                int subWidth = font.substringWidth(text, i, end) +
                    (end!=length-i
                     ?
                     backslashWidth
                     :
                     0);

                if (subWidth > width) {
                    // too wide
                    high = end - 1;
                } else if (subWidth<=width) {
                    // OK, but we could possibly fit a longer string
                    low = end;
                }

                // Rounds the midpoint up so low can always advance. With ten characters left where
                // six fit, the tries are 10, 5, 7, 6, and the loop ends with end equal to low, 6.
                end = (1+low+high) / 2;
            } while ((high-low)>0);

            // Advances before writing, so currentLine always holds the newest row and the oldest
            // row is overwritten.
            currentLine = (currentLine+1) % visibleLines;
            lines[currentLine] = text.substring(i, i+end);
            if (end!=length-i) {
                lines[currentLine] = lines[currentLine] + "\\";
            }
            i+=end;
            needsRepaint=true;
        }
        if (needsRepaint) {
            refresh();
            markChanged();
        }
    }

    /**
     * Paint the terminal screen
     * @param g Graphics abstraction
     */ 
    protected void paintBackground(OrientedGraphics g) {
        int y1 = g.getClipY();

        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(0,headerHeight,getWidth(),getHeight()-headerHeight);
        g.setColor(0x000000);
        int y=getHeight()-inputHeight;

        // Draws from the newest row at the bottom upward and stops once rows fall above the clip
        // area.
        for (int i=0; i<maxLines && y > y1; i++) {
            int line = (currentLine-i+visibleLines) % visibleLines;
            g.drawString(lines[line], 0, y, Graphics.BOTTOM|Graphics.LEFT);
            y-=lineHeight;
        }
        g.drawLine(0,getHeight()-inputHeight,getWidth(), getHeight()-inputHeight);
        // The cursor is a 2-pixel box between the two halves of the input. The text after it is
        // shifted 4 pixels to clear the box.
        String beforeCursor = input.toString().substring(0,cursor);
        g.drawString(beforeCursor, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        int beforeCursorWidth = font.stringWidth(beforeCursor);
        g.drawRect(beforeCursorWidth, getHeight()-lineHeight, 2, lineHeight-1);
        g.drawString(input.toString().substring(cursor, input.length()),
                     4+beforeCursorWidth,
                     getHeight(),
                     Graphics.BOTTOM|Graphics.LEFT);
    }

    /**
     * Handles commands from the displayed menu
     * @param c the defined Command
     * @param d the screen we are
     */ 
    public void commandAction(Command c, Displayable d) {
        if (c==keySetupCommand) {
            MobileFIBS.getDisplay().setCurrent(keySetupScreen);
        } else if (c==loginCommand) {
            if (connection!=null) {
                connection.connect();
            } else {
                printText("[no connection]");
            }
        } else if (c==exitCommand) {
            application.quit();
        }
    }

    /**
     * Login to server
     */
    private static final Command loginCommand =
        new Command("Login", Command.SCREEN, '1');

    /**
     * Exit FIBS Mobile
     */
    private static final Command exitCommand =
        new Command("Exit", Command.EXIT, '2');

    /**
     * Configure key bindings
     */
    private static final Command keySetupCommand =
        new Command("Key Setup", Command.SCREEN, '3');

    /**
     * Names of the different actions to configure
     */    
    private static String[] actionNames = {
        "Send",
        "Backspace",
        "Cursor left",
        "Cursor right",
        "Previous line",
        "Next line"
    };
    
    /**
     * Default game actions for the different actions
     */    
    private static int[] defaultKeyCodes = {
        Canvas.FIRE, KeySetupScreen.UNBOUND,
        Canvas.LEFT, Canvas.RIGHT,
        Canvas.UP, Canvas.DOWN
    };

    /**
     * Index in array for the send action
     */    
    private static final int SEND_INDEX = 0;
    
    /**
     * Index in array for the backspace action
     */    
    private static final int BACKSPACE_INDEX = 1;
    
    /**
     * Index in array for the cursor left action
     */    
    private static final int CURSOR_LEFT_INDEX = 2;
    
    /**
     * Index in array for the cursor right action
     */    
    private static final int CURSOR_RIGHT_INDEX = 3;
    
    /**
     * Index in array for the previous line action
     */    
    private static final int PREVIOUS_LINE_INDEX = 4;
    
    /**
     * Index in array for the next line action
     */
    private static final int NEXT_LINE_INDEX = 5;
    
    /**
     * Number of actions to store key codes for
     */    
    private static final int ACTION_COUNT = 6;

    /**
     * Configured key codes for the different actions
     */    
    private int[] keyCodes;
    
    /**
     * We keep a reference to FIBS Mobile
     */    
    private MobileFIBS application;
    
    /**
     * The key setup screen
     */    
    private static KeySetupScreen keySetupScreen;

    /**
     * Number of visible lines on screen
     */    
    private int visibleLines;
    
    /**
     * Server responses formatted for the screen
     */    
    private String[] lines;
    
    /**
     * Current line on screen to write to
     */    
    private int currentLine = 0;

    /**
     * User input line
     */    
    private StringBuffer input;
    
    /**
     * Cursor position for user input line
     */    
    private int cursor;
    
    /**
     * Size of history of user issued commands
     */    
    private static final int HISTORY_SIZE = 10;
    
    /**
     * The history of user issued user commands
     */    
    private String[] history = new String[HISTORY_SIZE];
    
    /**
     * Index for paging in history of user issued commands
     */    
    private int historyIndex;
    
    /**
     * Next index in array for history of user issued comands to write to
     */    
    private int historyNext;

    /**
     * The server connection behind the terminal
     */    
    private ServerConnection connection;

    /**
     * Font for screen
     */    
    private BitmapFont font = BitmapFont.getInstance();
    
    /**
     * Height for font lines
     */    
    private int lineHeight = font.getHeight();
    
    /**
     * Width of screen
     */    
    private int width;
    
    /**
     * Height of header line
     */    
    private int headerHeight;
    
    /**
     * Height of input line
     */    
    private int inputHeight;
    
    /**
     * Maximum number of lines on screen
     */    
    private int maxLines;
    
    /**
     * Width of backslash, used for wrapping lines with \
     */    
    private int backslashWidth;

    /**
     * Alphabet with latin letters on numeric keys
     */    
    private String[] keyLetters = {".,?!0+-:\"';_",
                                   " 1$",
                                   "abc2",
                                   "def3",
                                   "ghi4",
                                   "jkl5",
                                   "mno6",
                                   "pqrs7",
                                   "tuv8",
                                   "wxyz9"};
    /**
     * Last pressed key
     */    
    private int lastKey=-1;
    
    /**
     * Number of times the last key was pressed
     */    
    private int pressCount;
}
