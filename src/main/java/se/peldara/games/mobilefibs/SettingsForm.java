/*
 * Keeps the server, login, texts and two option boxes in form fields and stores them as one record
 * through RmsUtils. The constructor appends the fields with their defaults and then loads the
 * stored record over them. open remembers the calling screen. Save writes the record, refreshes
 * the board layout and the player list, and returns to that screen. write and read use the same
 * field order, and the stored record depends on that order.
 */
package se.peldara.games.mobilefibs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import se.talvora.Persistable;
import se.toolkit.serial.midp.rms.RmsUtils;

/**
 * The settings: server, login, texts sent to other players, and board and list options.
 * They are stored in the record store and restored at the next start.
 */
public class SettingsForm extends Form implements Persistable, CommandListener {

    /**
     * Saved settings live under this name, so renaming it leaves the old record unread.
     */
    private static final String storeName = "settings_store";

    private static final Command saveCommand =
        new Command("Save", Command.OK, 1);

    private MobileFIBS midlet;
    private Displayable returnScreen;

    private TextField server =
        new TextField("Server", "socket://fibs.com:4321", 100, TextField.URL);
    private TextField user =
        new TextField("User", "", 30, TextField.ANY);
    private TextField password =
        new TextField("Password", "", 30, TextField.PASSWORD);
    private TextField kibitz =
        new TextField("Greeting", "Hello, good luck!", 100, TextField.ANY);
    private TextField decline =
        new TextField("Decline text", "Sorry, not now.", 100, TextField.ANY);
    /**
     * Index 0 is Rotate board and index 1 is List playing players; it is the sixth item appended,
     * so the form's index 5.
     */
    private ChoiceGroup options =
        new ChoiceGroup("Options", ChoiceGroup.MULTIPLE,
                        new String[] { "Rotate board", "List playing players" },
                        null);

    /**
     * These indexes must follow the order of the labels in the options array.
     */
    private static final int ROTATE_INDEX = 0;
    private static final int LIST_PLAYING_INDEX = 1;

    SettingsForm(MobileFIBS midlet) {
        super("Settings");
        this.midlet = midlet;
        append(server);
        append(user);
        append(password);
        append(kibitz);
        append(decline);
        append(options);
        addCommand(saveCommand);
        setCommandListener(this);
        // createIfNecessary is false, so on first run there is no store and the defaults stay. A
        // record that fails to read also leaves the fields as they were.
        RmsUtils.load(this, storeName, false);
    }

    /**
     * Shows the form; saving returns to the given screen
     * @param from the screen the settings were opened from
     */
    void open(Displayable from) {
        // returnScreen is set only here, so Save returns to the screen the form was last opened
        // from.
        returnScreen = from;
        MobileFIBS.getDisplay().setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // The record is written first, then the board layout and visible player list are
            // rebuilt on every save, whether or not an option changed.
            RmsUtils.save(this, storeName);
            midlet.getBoardView().updateLayout();
            midlet.getPlayersView().rebuildVisible();
            MobileFIBS.getDisplay().setCurrent(returnScreen);
        }
    }

    String getServer() {
        return server.getString();
    }

    String getUser() {
        return user.getString();
    }

    String getPassword() {
        return password.getString();
    }

    String getKibitz() {
        return kibitz.getString();
    }

    String getDecline() {
        return decline.getString();
    }

    boolean isRotated() {
        return options.isSelected(ROTATE_INDEX);
    }

    boolean isListPlaying() {
        return options.isSelected(LIST_PLAYING_INDEX);
    }

    /**
     * Order: server, user, password, greeting, decline text, rotate flag, list-playing flag; read
     * must consume exactly this order.
     */
    public void write(DataOutputStream ostream) throws IOException {
        ostream.writeUTF(getServer());
        ostream.writeUTF(getUser());
        ostream.writeUTF(getPassword());
        ostream.writeUTF(getKibitz());
        ostream.writeUTF(getDecline());
        ostream.writeBoolean(isRotated());
        ostream.writeBoolean(isListPlaying());
    }

    /**
     * If the record is shorter than expected, a read throws IOException partway. RmsUtils.load
     * then reads back the bytes written before, which resets any fields already changed.
     */
    public void read(DataInputStream istream) throws IOException {
        server.setString(istream.readUTF());
        user.setString(istream.readUTF());
        password.setString(istream.readUTF());
        kibitz.setString(istream.readUTF());
        decline.setString(istream.readUTF());
        options.setSelectedIndex(ROTATE_INDEX, istream.readBoolean());
        options.setSelectedIndex(LIST_PLAYING_INDEX, istream.readBoolean());
    }
}
