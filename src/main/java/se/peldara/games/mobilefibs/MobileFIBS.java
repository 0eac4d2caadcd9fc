/*
 * Builds the settings form, the three screens and the server connection once, then moves between
 * the screens on command. Each screen gets a command for each of the other two screens plus
 * Settings, and this object as its listener. Commands it does not know go on to the screen that
 * raised them. SettingsForm reaches the board and player list through the getters when the
 * settings are saved. destroyApp and quit close the session's connection when one is open.
 */
package se.peldara.games.mobilefibs;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the settings, the screens and the server connection,
 * and switches between the screens.
 */
public class MobileFIBS extends MIDlet implements CommandListener {

    /**
     * The running MIDlet, for the static display lookup
     */
    static MobileFIBS instance;

    private SettingsForm settingsForm;
    private TerminalScreen terminalView;
    private ServerConnection session;
    private PlayerListScreen playersView;
    private BackgammonScreen boardView;

    /**
     * Commands that lead from one screen to another
     */
    private static final Command terminalCommand =
        new Command("Terminal", Command.SCREEN, 10);
    private static final Command playersCommand =
        new Command("Players", Command.SCREEN, 11);
    private static final Command boardCommand =
        new Command("Board", Command.SCREEN, 12);
    private static final Command settingsCommand =
        new Command("Settings", Command.SCREEN, 13);

    public MobileFIBS() {
        // getDisplay reads this static, so it must be set before any screen asks for the display;
        // the last MIDlet constructed is the one used.
        instance = this;
    }

    static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    protected void startApp() {
        // startApp runs again when the MIDlet resumes after a pause; returning here keeps the
        // screens and the connection from being built a second time.
        if (terminalView != null) {
            return;
        }
        settingsForm = new SettingsForm(this);
        terminalView = new TerminalScreen(this);
        // The session is created after the terminal view and handed to it right away.
        session = new ServerConnection(this);
        terminalView.setConnection(session);
        playersView = new PlayerListScreen(this);
        boardView = new BackgammonScreen(this);

        // screens and commands are paired by index, so a screen's own command sits at the same
        // position as the screen.
        Displayable[] screens = { terminalView, playersView, boardView };
        Command[] commands = { terminalCommand, playersCommand, boardCommand };
        for (int i=0; i<screens.length; i++) {
            for (int j=0; j<commands.length; j++) {
                // Skips the command for the screen itself: the board gets Terminal and Players but
                // not Board.
                if (i != j) {
                    screens[i].addCommand(commands[j]);
                }
            }
            screens[i].addCommand(settingsCommand);
            // The last branch of commandAction casts the screen to CommandListener, so every
            // screen registered here must implement it.
            screens[i].setCommandListener(this);
        }
        getDisplay().setCurrent(terminalView);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // With no open connection, destroying the MIDlet does nothing to the session.
        if (session != null && session.connection != null) {
            session.disconnect();
        }
    }

    /**
     * Ends the program, closing an open connection
     */
    void quit() {
        // destroyApp is called by hand because the platform does not call it after
        // notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Switches screens; every other command goes to the screen's own listener
     */
    public void commandAction(Command c, Displayable d) {
        // Commands are matched by identity against the static instances, not by label.
        if (c == terminalCommand) {
            getDisplay().setCurrent(terminalView);
        } else if (c == playersCommand) {
            getDisplay().setCurrent(playersView);
        } else if (c == boardCommand) {
            getDisplay().setCurrent(boardView);
        } else if (c == settingsCommand) {
            // The current screen is passed along so that saving returns to it.
            settingsForm.open(d);
        } else {
            ((CommandListener) d).commandAction(c, d);
        }
    }

    SettingsForm getSettingsForm() {
        return settingsForm;
    }

    TerminalScreen getTerminalView() {
        return terminalView;
    }

    PlayerListScreen getPlayersView() {
        return playersView;
    }

    BackgammonScreen getBoardView() {
        return boardView;
    }

    ServerConnection getSession() {
        return session;
    }
}
