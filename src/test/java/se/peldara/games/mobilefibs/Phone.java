package se.peldara.games.mobilefibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, with a server socket on loopback that
 * stands where the game server would, and drives it as a user does. Each test class runs in a
 * JVM of its own, so every class starts the program afresh.
 */
public final class Phone {
    static MobileFIBS midlet;
    private static ServerSocket listener;
    private static OutputStream toClient;
    static BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public static MobileFIBS start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                                         MobileFIBS.class.getName() });
            waitFor(() -> MobileFIBS.instance != null
                    && MobileFIBS.getDisplay().getCurrent() != null, "the MIDlet to start");
            midlet = MobileFIBS.instance;
            listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            listener.setSoTimeout(5000);
        }
        return midlet;
    }

    /** Sets a text field of the settings form, as the user types it. */
    static void text(int item, String value) {
        ((TextField) midlet.getSettingsForm().get(item)).setString(value);
    }

    /** Starts the program, chooses Login and answers the login prompt with code 1. */
    static MobileFIBS login() throws Exception {
        if (toClient != null) {
            return midlet;
        }
        connect();
        assertTrue(next().startsWith("login MobileFIBS 1008 "));
        send("1 someone 1041253132 localhost");
        waitForText("Login successful.");
        return midlet;
    }

    /** Chooses Login and takes the connection on the server side, greeting with "login:". */
    static void connect() throws Exception {
        start();
        text(0, "socket://127.0.0.1:" + listener.getLocalPort());
        command(midlet.getTerminalView(), "Login");
        Socket socket = listener.accept();
        toClient = socket.getOutputStream();
        BufferedReader in = new BufferedReader(
            new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(line);
                }
                received.add("<closed>");
            } catch (Exception e) {
                received.add("<closed>");
            }
        });
        reader.setDaemon(true);
        reader.start();
        raw("login:");
    }

    static void raw(String text) throws Exception {
        toClient.write(text.getBytes(StandardCharsets.ISO_8859_1));
        toClient.flush();
    }

    /** Sends server lines, each ended with CR LF. */
    static void send(String... lines) throws Exception {
        for (String line : lines) {
            raw(line + "\r\n");
        }
    }

    /** The next line the program sent to the server. */
    static String next() throws InterruptedException {
        String line = received.poll(5, TimeUnit.SECONDS);
        if (line == null) {
            fail("nothing reached the server");
        }
        return line;
    }

    static void expect(String... lines) throws InterruptedException {
        for (String line : lines) {
            assertEquals(line, next());
        }
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static void waitForText(String line) throws InterruptedException {
        waitFor(() -> screenText().contains(line + "\n"), "terminal line " + line);
    }

    static void waitForScreen(Displayable screen) throws InterruptedException {
        waitFor(() -> MobileFIBS.getDisplay().getCurrent() == screen, "screen " + screen);
    }

    /** The terminal's rows, oldest first, each ended with a line feed. */
    static String screenText() {
        TerminalScreen terminal = midlet.getTerminalView();
        String[] lines = (String[]) get(terminal, "lines");
        int current = (Integer) get(terminal, "currentLine");
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= lines.length; i++) {
            text.append(lines[(current + i) % lines.length]).append('\n');
        }
        return text.toString();
    }

    /** The labels of a screen's commands. */
    static String commands(Displayable screen) {
        StringBuilder labels = new StringBuilder();
        for (Object c : (Vector<?>) invoke(screen, Displayable.class, "getCommands")) {
            labels.append(((Command) c).getLabel()).append(';');
        }
        return labels.toString();
    }

    /** Picks a command from a screen's menu. */
    static void command(Displayable screen, String label) {
        for (Object c : (Vector<?>) invoke(screen, Displayable.class, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                Object listener = invoke(screen, Displayable.class, "getCommandListener");
                ((javax.microedition.lcdui.CommandListener) listener)
                    .commandAction((Command) c, screen);
                return;
            }
        }
        fail("no command " + label + " in " + commands(screen));
    }

    /** Presses a game action's key on a screen. */
    static void press(PromptCanvas screen, int gameAction) {
        key(screen, screen.getKeyCode(gameAction));
    }

    /** Presses a key on a screen, on the event thread as the device does. */
    static void key(PromptCanvas screen, int keyCode) {
        CountDownLatch done = new CountDownLatch(1);
        MobileFIBS.getDisplay().callSerially(() -> {
            try {
                screen.keyPressed(keyCode);
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks an action on a key setup screen and presses the key to bind to it. */
    static void bind(KeySetupScreen setup, int action, int keyCode) throws InterruptedException {
        setup.setSelectedIndex(action, true);
        setup.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, setup);
        KeySetupScreen.KeyCaptureCanvas capture =
            (KeySetupScreen.KeyCaptureCanvas) get(KeySetupScreen.class, "keyCapture");
        waitForScreen(capture);
        capture.keyPressed(keyCode);
    }

    /** The open prompt's options, joined, or null without a prompt. */
    static String prompt() {
        if (get(PromptCanvas.class, "promptText") == null) {
            return null;
        }
        String[] options = (String[]) get(PromptCanvas.class, "promptOptions");
        return options == null ? "" : String.join("/", options);
    }

    /** Moves the prompt's highlight down to the option and picks it with Fire. */
    static void choose(PromptCanvas screen, String option) throws InterruptedException {
        waitFor(() -> prompt() != null, "a prompt");
        String[] options = (String[]) get(PromptCanvas.class, "promptOptions");
        for (int i = 0; !options[i].equals(option); i++) {
            press(screen, Canvas.DOWN);
        }
        press(screen, Canvas.FIRE);
    }

    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Object target, Class<?> type, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
