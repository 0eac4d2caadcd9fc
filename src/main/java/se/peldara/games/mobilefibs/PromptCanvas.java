package se.peldara.games.mobilefibs;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.lorritra.BitmapFont;
import se.lorritra.OrientedGraphics;
import se.lorritra.RotatableCanvas;

/**
 * Base class of the screens: draws their title bar and the program's one
 * prompt, which is shown over whichever screen is current.
 */
abstract class PromptCanvas extends RotatableCanvas {

    /**
     * The open prompt's text, null when no prompt is open
     */
    private static String promptText;
    private static String[] promptOptions;
    private static MenuListener promptListener;
    private static int promptSelected;

    /**
     * Letters of the screens that changed while they were not shown
     */
    private static String marks = "";

    private static final int PROMPT_MARGIN = 4;
    private static final int COLOR_WHITE = 0xffffff;
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_TITLE = 0x000080;

    private BitmapFont promptFont = BitmapFont.getInstance();
    private String title;
    private char key;

    /**
     * @param midlet the application behind the screen
     * @param title the title bar's text, or null for no title bar
     * @param key the screen's letter, shown in other title bars when it changes
     */
    PromptCanvas(MobileFIBS midlet, String title, char key) {
        this.title = title;
        this.key = key;
    }

    int titleHeight() {
        return title == null ? 0 : promptFont.getHeight() + 2;
    }

    protected abstract void paintBackground(OrientedGraphics g);

    protected abstract void handleKeyFallback(int keyCode);

    protected void paintOriented(OrientedGraphics g) {
        paintBackground(g);
        g.setFont(promptFont);
        if (title != null) {
            g.setColor(COLOR_TITLE);
            g.fillRect(0, 0, getWidth(), titleHeight());
            g.setColor(COLOR_WHITE);
            g.drawString(title, 1, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(marks, getWidth() - 1, 0, Graphics.TOP | Graphics.RIGHT);
        }
        if (promptText != null) {
            paintPrompt(g);
        }
    }

    private void paintPrompt(OrientedGraphics g) {
        int width = getWidth() - 2 * PROMPT_MARGIN;
        int lineHeight = promptFont.getHeight();
        Vector lines = wrap(promptText, width - 4);
        int optionCount = promptOptions == null ? 0 : promptOptions.length;
        int height = (lines.size() + optionCount) * lineHeight + 4;
        int y = Math.max(0, (getHeight() - height) / 2);

        g.setColor(COLOR_WHITE);
        g.fillRect(PROMPT_MARGIN, y, width, height);
        g.setColor(COLOR_BLACK);
        g.drawRect(PROMPT_MARGIN, y, width - 1, height - 1);
        y += 2;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), PROMPT_MARGIN + 2, y,
                         Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        for (int i = 0; i < optionCount; i++) {
            if (i == promptSelected) {
                g.fillRect(PROMPT_MARGIN + 1, y, width - 2, lineHeight);
                g.setColor(COLOR_WHITE);
            }
            g.drawString(promptOptions[i], PROMPT_MARGIN + 8, y,
                         Graphics.TOP | Graphics.LEFT);
            g.setColor(COLOR_BLACK);
            y += lineHeight;
        }
    }

    /**
     * Splits text at its line ends, and wraps each line at spaces to the width
     */
    private Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String rest = text.substring(start, end);
            while (promptFont.stringWidth(rest) > width) {
                int cut = rest.length() - 1;
                while (cut > 1 && promptFont.substringWidth(rest, 0, cut) > width) {
                    cut--;
                }
                int next = cut;
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                    next = space + 1;
                }
                lines.addElement(rest.substring(0, cut));
                rest = rest.substring(next);
            }
            lines.addElement(rest);
            start = end + 1;
        }
        return lines;
    }

    protected void keyPressed(int keyCode) {
        if (promptText == null) {
            handleKeyFallback(keyCode);
        } else if (promptOptions == null) {
            setContent(null, null, null);
        } else {
            int action = getGameAction(keyCode);
            if (action == UP && promptSelected > 0) {
                promptSelected--;
                refresh();
            } else if (action == DOWN && promptSelected < promptOptions.length - 1) {
                promptSelected++;
                refresh();
            } else if (action == FIRE) {
                String selected = promptOptions[promptSelected];
                MenuListener listener = promptListener;
                setContent(null, null, null);
                listener.onMenuSelected(selected);
            }
        }
    }

    /**
     * Opens the program's prompt over the screen that is shown; null text closes it.
     * @param text the text, lines split by '\n'
     * @param options the choices, or null for a notice that any key closes
     * @param listener gets the chosen option
     */
    static void setContent(String text, String[] options, MenuListener listener) {
        promptText = text;
        promptOptions = options;
        promptListener = listener;
        promptSelected = 0;
        refreshShown();
    }

    /**
     * Called when server output has changed the screen: marks it while it is not shown
     */
    void markChanged() {
        if (!isShown() && marks.indexOf(key) == -1) {
            marks = marks + key;
            refreshShown();
        }
    }

    protected void showNotify() {
        int index = marks.indexOf(key);
        if (index != -1) {
            marks = marks.substring(0, index) + marks.substring(index + 1);
        }
    }

    private static void refreshShown() {
        Displayable shown = MobileFIBS.getDisplay().getCurrent();
        if (shown instanceof PromptCanvas) {
            ((PromptCanvas) shown).refresh();
        }
    }
}
