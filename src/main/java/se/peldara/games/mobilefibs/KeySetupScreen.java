package se.peldara.games.mobilefibs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import se.talvora.Persistable;
import se.toolkit.serial.midp.rms.RmsUtils;

/**
 * This screen lets users specify the key bindings for actions on the Keypad.
 *
 * Selecting an action waits for a key press to bind to it. The screen
 * also offers the following actions:
 *
 * <ul>
 * <li>"Clear Key": Unbind the current selected action.
 * <li>"Default Keys": Revert to the default key bindings.
 * <li>"Done": Return to the screen that was originally passed in the constructor.
 * </ul>
 */
class KeySetupScreen extends List
                     implements Persistable, CommandListener {

    /**
     * Sentinel value to signal unbound key.
     */
    public static final int UNBOUND = -1;

    /**
     * Internal sentinel value to signal no key code.
     */
    private static final int NO_KEY = 100000;

    // Prefix for the RMS store name.
    private static String storagePrefix = "keySetup_store";

    /**
     * Saves the bindings and returns to the previous screen.
     */
    private static final Command doneCommand =
        new Command("Done", Command.BACK, 1);

    /**
     * The function associated with this command unbinds the current
     * selected action.
     */
    private static final Command clearCommand =
        new Command("Clear Key", Command.SCREEN, 2);

    /**
     * Reverts to the default key bindings.
     */
    private static final Command defaultsCommand =
        new Command("Default Keys", Command.SCREEN, 3);

    private String screenName;
    private Display display;
    private Displayable returnScreen;
    private String[] actionNames;
    private int[] defaultKeyCodes;
    private int actionCount;
    private int[] keyCodes;
    private boolean modified;

    /**
     * One capture canvas is shared by all setup screens, so only one key can be captured at a
     * time.
     */
    private static KeyCaptureCanvas keyCapture = new KeyCaptureCanvas();

    /**
     * Creates a new <code>KeySetupScreen</code> with the given name and
     * actions.
     *
     * @param screenName The name of the screen, used in the title and store name.
     * @param display The display to show screens on.
     * @param returnScreen The screen to return to when done.
     * @param actionNames The names of the actions.
     * @param defaultKeyCodes The default game actions for the actions.
     */
    KeySetupScreen(String screenName, Display display,
                   Displayable returnScreen, String[] actionNames,
                   int[] defaultKeyCodes) {
        // IMPLICIT means selecting a row fires List.SELECT_COMMAND, which starts key capture.
        super(screenName + " Key Setup", List.IMPLICIT);

        this.screenName = screenName;
        this.display = display;
        this.returnScreen = returnScreen;
        this.actionNames = actionNames;
        this.defaultKeyCodes = defaultKeyCodes;

        this.actionCount = actionNames.length;
        this.keyCodes = new int[actionCount];

        for (int i=0; i<actionCount; i++) {
            // Placeholder rows let refreshLabel call set on every index.
            append("", null);
        }

        addCommand(clearCommand);
        addCommand(defaultsCommand);
        addCommand(doneCommand);
        setCommandListener(this);

        // If no stored data, this ensures that we have something
        // valid in the store.
        resetToDefaults();

        // Attempts to restore the rms store.
        RmsUtils.load(this, storagePrefix + "_" + screenName, false);

        refreshAll();
    }

    /**
     * Returns the configured key codes.
     *
     * @return The key codes.
     */
    int[] getKeyCodes() {
        // The live array is returned; bindKey, clearBinding and read all write into it in place.
        return keyCodes;
    }

    private void refreshAll() {
        for (int i=0; i<actionCount; i++) {
            refreshLabel(i);
        }
    }

    private void refreshLabel(int index) {
        String keyName;

        // NO_KEY marks an action with no key; unbound defaults map to it as well.
        if (keyCodes[index] == NO_KEY) {
            keyName = "none";
        } else {
            try {
                // Canvas.getKeyName throws IllegalArgumentException for codes the device does not
                // know, such as a stored code from another device.
                keyName = keyCapture.getKeyName(keyCodes[index]);
            } catch (IllegalArgumentException e) {
                keyName = "?";
            }
        }

        set(index, actionNames[index] + ": " + keyName, null);
    }

    private void clearBinding(int index) {
        keyCodes[index] = NO_KEY;
        refreshLabel(index);
        modified = true;
    }

    private void resetToDefaults() {
        // Default codes must match the action names one for one.
        if (defaultKeyCodes.length != actionCount)
            throw new IllegalArgumentException("default keys"
                                               + " have wrong length");

        for (int i=0; i<actionCount; i++) {
            if (defaultKeyCodes[i] == UNBOUND) {
                keyCodes[i] = NO_KEY;
            } else {
                try {
                    // Defaults are game actions, so they are turned into this device's key codes.
                    // An action the device lacks is left unbound.
                    keyCodes[i] = keyCapture.getKeyCode(defaultKeyCodes[i]);
                } catch (IllegalArgumentException e) {
                    keyCodes[i] = NO_KEY;
                }
            }
        }
    }

    private void bindKey(int action, int keyCode) {
        // Binding the key an action already has changes nothing and does not set modified.
        if (keyCodes[action] == keyCode) return;

        int i=0;
        modified=true;

        // Remove all previous bindings for that key.
        while (i<actionCount) {
            if (keyCodes[i] == keyCode) {
                keyCodes[i] = NO_KEY;
                refreshLabel(i);
            }
            i++;
        }

        keyCodes[action] = keyCode;
        refreshLabel(action);
    }

    /**
     * Handles commands from the displayed menu.
     *
     * @param c the defined <code>Command</code>
     *
     * @param d the <code>Displayable</code> on which this event has occurred
     */
    public void commandAction(Command c, Displayable d) {
        if (c==List.SELECT_COMMAND) {
            // The owner and index must be set before the canvas is shown, because paint reads
            // both.
            keyCapture.startCapture(this, getSelectedIndex());
            display.setCurrent(keyCapture);
        } else if (c==clearCommand) {
            clearBinding(getSelectedIndex());
        } else if (c==defaultsCommand) {
            resetToDefaults();
            refreshAll();
        } else if (c==doneCommand) {
            // Save data persistently.
            RmsUtils.save(this, storagePrefix + "_" + screenName);

            display.setCurrent(returnScreen);
        }
    }

    public void read(DataInputStream dis) throws IOException {
        // Reads exactly actionCount ints in action order, the layout that write produces. A record
        // saved with a different number of actions will not line up.
        for (int i=0; i<actionCount; i++) {
            keyCodes[i]=dis.readInt();
        }
    }

    public void write(DataOutputStream dos) throws IOException {
        for (int i=0; i<actionCount; i++) {
            dos.writeInt(keyCodes[i]);
        }
    }

    static class KeyCaptureCanvas extends Canvas {
        KeySetupScreen owner;
        int actionIndex;

        void startCapture(KeySetupScreen owner, int actionIndex) {
            this.owner = owner;
            this.actionIndex = actionIndex;
        }

        protected void paint(Graphics g) {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(0x000000);

            int lineHeight = Font.getDefaultFont().getHeight();
            g.drawString(owner.actionNames[actionIndex],
                         getWidth() / 2,
                         (getHeight() - lineHeight) / 2,
                         Graphics.TOP | Graphics.HCENTER);
        }

        protected void keyPressed(int keyCode) {
            // Any key the canvas receives is bound, and the list is shown again at once.
            owner.bindKey(actionIndex, keyCode);
            owner.display.setCurrent(owner);
        }
    }

}
