/*
 * Shows a backgammon board on a phone canvas and lets the player plan a turn locally before
 * sending it to the game session. loadState parses a colon-separated board string into point
 * counts, dice, cube, scores and side/direction, then works out which points can move and picks a
 * selected point. paintBackground draws from those fields using the geometry that layoutBoard
 * computes from the screen and font size, redrawing only the parts that overlap the clip.
 * handleKeyFallback moves checkers on the local copy, records each source point, and finally
 * queues a "move" command. Undo reloads the saved state string. The menu commands queue double,
 * unwatch and resign commands on the midlet's session.
 */
package se.peldara.games.mobilefibs;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import se.lorritra.BitmapFont;
import se.lorritra.OrientedGraphics;

class BackgammonScreen extends PromptCanvas implements CommandListener, MenuListener {
// Commands
	private static final Command doubleCommand = new Command("Double", Command.SCREEN, 1);
	private static final Command resignCommand = new Command("Resign", Command.SCREEN, 2);
	private static final Command unwatchCommand = new Command("Unwatch", Command.SCREEN, 2);
	private static final Command keySetupCommand = new Command("Key Setup", Command.SCREEN, 30);

// Keys
	private static String[] keyLabels = new String[] {"Roll, Select & Done", "Undo", "Swap dice", "Left", "Right"};
	/**
	 * Default bindings, index-aligned with keyLabels and the ACTION_ constants; Undo and Swap
	 * start unbound until set in the key setup screen.
	 */
	private static int[] keyCodes = new int[] {Canvas.FIRE, KeySetupScreen.UNBOUND, KeySetupScreen.UNBOUND, Canvas.LEFT, Canvas.RIGHT};

// Key actions
	private static final int ACTION_ROLL = 0;
	private static final int ACTION_UNDO = 1;
	private static final int ACTION_SWAP = 2;
	private static final int ACTION_LEFT = 3;
	private static final int ACTION_RIGHT = 4;
	private static final int ACTION_DONE = 5; // invisible
	/**
	 * Key codes from keyMenu, indexed by the ACTION_ constants; handleKeyFallback compares
	 * incoming codes against these.
	 */
	private int[] keyActions;

// System dependencies
	private MobileFIBS midlet;
	private KeySetupScreen keyMenu;

// Appearance
	private BitmapFont font = BitmapFont.getInstance();
	private int width, height;
	private int fontHeight;
	private int topMargin = 1;
	private int gap = 1;

// Size of drawing units (may depend on available room on screen)
	private int textWidth;
	private int pointWidth;
	private short pointSize;
	private int checkerOffset;
	private int barWidth;
	private int columnWidth;

// Board geometry
	private int boardWidth;
	private int boardX;
	private int boardHeight;
	private int trayX;
	private int triangleHeight;
	private int opponentDiceX;
	private int diceX;
	private short boardTop;
	private int bottomY;
	private int topLabelY;
	private int bottomLabelY;
	private int diceY;

	/**
	 * Indexed 0..25 like pointCounts: 1..24 are the board points, while 0 and 25 share the bar
	 * column. pointStep is the signed distance between stacked checkers, positive (downward) for
	 * 0..12 and negative (upward) for 13..25.
	 */
	private short[] pointX = new short[26];
	private short[] pointY = new short[26];
	private short[] pointStep = new short[26];
	/**
	 * Start position and signed step for stacking borne-off checkers in the tray, from the top
	 * edge down or from the bottom edge up.
	 */
	private int topCheckerY, bottomCheckerY, topCheckerStep, bottomCheckerStep;

// Colors
	private final boolean hasColors;
	private final int colorFrame = 0x000000;
	private final int colorBoard;
	private final int colorLabel;
	private final int colorGray;
	private final int colorDarkPoint;
	private final int colorRed;
	private final int colorLight;
	private final int colorBlack;
	private final int colorDark;
	private final int colorHighlight;
	private final int colorMark;
	private final int colorWhite;
	private final int colorOutline;
	private final int colorAccent = 0x00dd00;

// Game state
	private String stateText;
	private String topName = "";
	private String bottomName = "";
	private String matchInfo = "";
	private short topScore, bottomScore;
	/**
	 * The sign gives the owner: positive counts are drawn light and negative red. A count times
	 * turnSide > 0 means the checkers belong to the side to move.
	 */
	private short[] pointCounts = new short[26];
	private short currentPlayer;
	private short[] diceRoll = new short[2];
	private short[] opponentDice = new short[2];
	private short cubeValue;
	private boolean cubeOnTop;
	private boolean cubeOnBottom;
	private short turnSide;
	private short direction;
	private short topHomeCount;
	private short bottomHomeCount;
	/**
	 * Moves allowed this turn; loadState forces it to 0 when no dice are shown or it is not our
	 * turn.
	 */
	private short movesLeft;

// Fixed points (depend on direction)
	private static int maxStack = 5;
	/**
	 * homeIndex is 25 when direction is 1 and 0 otherwise; barIndex is the opposite end.
	 */
	private int homeIndex;
	private int barIndex;
	private int topHomeIndex;
	private int bottomHomeIndex;
	private int topOffCount;
	private int bottomOffCount;
	private boolean showPips;
	private int pipCountUs;
	private int pipCountThem;
	
// Other flags
	private boolean canDouble;

// Move planning
	private int selectedPoint;
	private int movesMade;
	/**
	 * Source point of each planned move, up to four; move i uses die diceRoll[i % 2].
	 */
	private int moveHistory[] = new int[4];
	private boolean movable[] = new boolean[26];

	private boolean myTurn;

	private boolean watching;
	/**
	 * Position of the colon that precedes the next token to read.
	 */
	private int parseIndex;

	public BackgammonScreen(MobileFIBS midlet) {
		super(midlet, null, 'B'); // no parent
		this.midlet = midlet;

		// keyMenu must exist before keyActions is read from it, and it keeps the user's bindings
		// for later key handling.
		keyMenu = new KeySetupScreen("Board", MobileFIBS.getDisplay(), this, keyLabels, keyCodes);
		keyActions = keyMenu.getKeyCodes();

		addCommand(keySetupCommand);
		updateLayout();

// Choose color scheme
		if(MobileFIBS.getDisplay().numColors() > 2) {
			hasColors = true;
		}
		else {
			hasColors = false;
		}

		if(hasColors) {
			colorBoard = 0x000000;
			colorLabel = 0xffffff;
			colorGray = 0x808080;
			colorDarkPoint = 0x303030;
			colorRed = 0xf04040;
			colorLight = 0xffffff;
			colorBlack = 0x000000;
			colorDark = 0xffffff;
			colorHighlight = 0x101040;
			colorMark = 0x606060;
			colorWhite = 0xffffff;
			colorOutline = 0xff3030;
		}
		else {
			colorBoard = 0xffffff;
			colorLabel = 0x000000;
			colorGray = 0x000000;
			colorDarkPoint = 0x000000;
			colorRed = 0x000000;
			colorLight = 0x000000;
			colorBlack = 0xffffff;
			colorDark = 0x000000;
			colorHighlight = 0x000000;
			colorMark = 0xffffff;
			colorWhite = 0x000000;
			colorOutline = 0xffffff;
		}
	}

	void setShowPips(boolean showPips) {
		this.showPips = showPips;
	}

	/**
	 * setMyTurn(true) and setWatching(true) each clear the other flag. The cross call always
	 * passes false, which only removes a command, so the calls do not recurse further.
	 */
	void setMyTurn(boolean myTurn) {
		this.myTurn = myTurn;
		if(myTurn) {
			addCommand(resignCommand);
			setWatching(false);
		}
		else {
			removeCommand(resignCommand);
		}
	}

	void setWatching(boolean watching) {
		this.watching = watching;
		if(watching) {
			addCommand(unwatchCommand);
			setMyTurn(false);
		}
		else {
			removeCommand(unwatchCommand);
		}
	}

	private void layoutBoard() {
		width = getWidth();
		height = getHeight();
		fontHeight = font.getHeight();
		textWidth = font.stringWidth("8") + 2;
		pointWidth = textWidth;

		// Height must hold 10 point sizes (two triangles of maxStack checkers) plus 3 text rows.
		// Width must hold 12 columns plus the bar (13 units), two side columns and two gaps.
		short maxByHeight = (short)((height - topMargin - 3 * fontHeight) / 10);
		short maxByWidth = (short)((width - 2 * pointWidth - 2 * gap) / 13);
		pointSize = maxByWidth < maxByHeight ? maxByWidth : maxByHeight;

// Narrow the side columns to the point size if points would be wider
		if(pointSize > pointWidth) {
			maxByWidth = (short)((width - 2 * gap) / 15);
			pointSize = maxByWidth < maxByHeight ? maxByWidth : maxByHeight;
			pointWidth = pointSize;
			textWidth = pointWidth;
		}

		// Thickness of a borne-off checker in the tray, about a third of a point; 11 gives 4.
		checkerOffset = (pointSize + 2) / 3;

		columnWidth = pointSize;
		barWidth = pointSize;
		// Continuing the example: 22 + 2 + 11 + 132 = 167, so boardX = (176 - 167)/2 = 4.
		boardWidth = 2 * pointWidth + 2 * gap + barWidth + 12 * columnWidth;
		boardX = (width - boardWidth) / 2;
		trayX = boardX + boardWidth - pointWidth;

		triangleHeight = maxStack * pointSize;
		boardHeight = 2 * triangleHeight + fontHeight;

		opponentDiceX = boardX + pointWidth + gap + 3 * columnWidth;
		diceX = boardX + pointWidth + gap + barWidth + 9 * columnWidth;

		// The board plus the two label rows are centered vertically, and bottomY marks where the
		// label area starts.
		int contentHeight = boardHeight + topMargin + 2 * fontHeight;
		boardTop = (short)((height - contentHeight) / 2);
		bottomY = boardTop + boardHeight + topMargin;
		topLabelY = bottomY;
		bottomLabelY = topLabelY + fontHeight;

		// The dice sit in the one-text-row strip between the top and bottom triangles.
		diceY = boardTop + triangleHeight;

		for(int i = 0; i <= 12; i++) {
			pointY[i] = boardTop;
			pointStep[i] = pointSize;
		}
		for(int i = 13; i <= 25; i++) {
			pointY[i] = (short)(boardTop + boardHeight - pointSize);
			pointStep[i] = (short)-pointSize;
		}

		topCheckerY = boardTop;
		bottomCheckerY = boardTop + boardHeight - checkerOffset;
		topCheckerStep = checkerOffset;
		bottomCheckerStep = -checkerOffset;

		// Points 0 and 25 are both drawn centered in the bar column.
		pointX[0] = pointX[25] = (short)(boardX + pointWidth + gap + 6 * columnWidth + (barWidth - pointSize) / 2);

		// Column (12 - i) puts point 1 at the rightmost column, past the bar, and point 12 at the
		// leftmost. Point 25 - i shares the same x in the other row.
		for(int i = 1; i <= 6; i++) {
			pointX[i] = pointX[25 - i] = (short)(boardX + pointWidth + gap + (12 - i) * columnWidth + barWidth);
		}
		for(int i = 7; i <= 12; i++) {
			pointX[i] = pointX[25 - i] = (short)(boardX + pointWidth + gap + (12 - i) * columnWidth);
		}
	}

	protected void paintBackground(OrientedGraphics g) {
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipRight = clipX + clipWidth;
		int clipBottom = clipY + clipHeight;

		g.setFont(font);

// Print labels in bottom area
		if(clipBottom > bottomY - topMargin) {
			g.setColor(colorBoard);
			g.fillRect(0, bottomY - topMargin, getWidth(), getHeight() - (bottomY - topMargin));
			if(turnSide == -1) {
				g.setColor(colorRed);
			}
			else {
				g.setColor(colorLight);
			}
			g.drawString(topName, 0, topLabelY, Graphics.LEFT | Graphics.TOP);
			if(turnSide == -1) {
				g.setColor(colorLight);
			}
			else {
				g.setColor(colorRed);
			}
			g.drawString(bottomName, 0, bottomLabelY, Graphics.LEFT | Graphics.TOP);
			g.setColor(colorLabel);

			int scoreX = Math.max(font.stringWidth(topName), font.stringWidth(bottomName)) + 4;
			g.drawString("" + topScore, scoreX, topLabelY, Graphics.LEFT | Graphics.TOP);
			g.drawString("" + bottomScore, scoreX, bottomLabelY, Graphics.LEFT | Graphics.TOP);
			if(!"9999".equals(matchInfo)) {
				scoreX += 4 + Math.max(font.stringWidth("" + topScore),
					font.stringWidth("" + bottomScore));
				g.drawString(matchInfo, scoreX, (topLabelY + bottomLabelY) / 2,
					Graphics.LEFT | Graphics.TOP);
			}
			if(showPips) {
				// The pip difference (them minus us) sits at the right edge between the rows, with
				// the two pip counts to its left.
				String pipDiff = "" + (pipCountThem - pipCountUs);
				g.drawString(pipDiff, width, (topLabelY + bottomLabelY) / 2,
					Graphics.RIGHT | Graphics.TOP);
				int pipX = width - font.stringWidth(pipDiff) - 4;
				g.drawString("" + pipCountUs, pipX, topLabelY, Graphics.RIGHT | Graphics.TOP);
				g.drawString("" + pipCountThem, pipX, bottomLabelY, Graphics.RIGHT | Graphics.TOP);
			}
		}

// Top area
		if(hasColors) {

	// Empty board area
			g.setColor(colorAccent);
			g.fillRect(0, boardTop, getWidth(), boardHeight);

	// Filler
			g.setColor(colorFrame);
			g.fillRect(0, 0, getWidth(), boardTop);
			g.fillRect(0, 0, boardX + pointWidth - pointSize, bottomY);
			g.fillRect(boardX + pointWidth, 0, gap, bottomY);
			g.fillRect(boardX + pointWidth + gap + 6 * columnWidth, 0, barWidth, bottomY);
			g.fillRect(boardX + pointWidth + gap + 12 * columnWidth + barWidth, 0, gap, bottomY);
			int x = boardX + pointWidth + gap + 12 * columnWidth + barWidth + gap + pointSize;
			g.fillRect(x, 0, width - x, bottomY);
		}
		else {
			g.setColor(colorBoard);
			g.fillRect(0, 0, getWidth(), bottomY);
			g.setColor(colorFrame);
			g.drawLine(boardX, boardTop - 1, boardX + boardWidth - 1, boardTop - 1);
			g.drawLine(boardX, bottomY - 1, boardX + boardWidth - 1, bottomY - 1);
			g.drawLine(boardX, boardTop, boardX, bottomY - 1);
			g.drawLine(boardX + pointWidth, boardTop, boardX + pointWidth, bottomY - 1);

			g.drawRect(boardX + pointWidth + gap + 6 * columnWidth, boardTop,
				barWidth - 1, boardHeight - 1);

			int x = boardX + pointWidth + gap + 12 * columnWidth + barWidth;
			g.drawLine(x, boardTop, x, bottomY - 1);

			x = boardX + 2 * pointWidth + gap + 12 * columnWidth + barWidth + gap;
			g.drawLine(x, boardTop, x, bottomY - 1);
		}

// Draw top triangles
		if(clipY < boardTop + triangleHeight) {
			int x = boardX + pointWidth + gap;
			for(int k = 0; k < 12; k++) {
				if(k == 6) {
					x += barWidth;
				}
				if(x >= clipRight) {
					break;
				}
				if(x + columnWidth > clipX) {
					if((k & 1) == 0) {
						g.setColor(colorGray);
					}
					else {
						g.setColor(colorDarkPoint);
					}
					drawTriangle(g, x, boardTop, columnWidth, triangleHeight);
				}
				x += columnWidth;
			}
		}

// Draw bottom triangles
		if(clipBottom >= boardTop + boardHeight - triangleHeight) {
			int x = boardX + pointWidth + gap;
			for(int k = 0; k < 12; k++) {
				if(k == 6) {
					x += barWidth;
				}
				if(x >= clipRight) {
					break;
				}
				if(x + columnWidth > clipX) {
					// Bottom colors use the opposite parity, so the two triangles facing each
					// other in a column differ.
					if((k & 1) == 0) {
						g.setColor(colorDarkPoint);
					}
					else {
						g.setColor(colorGray);
					}
					drawTriangle(g, x, boardTop + boardHeight, columnWidth, -triangleHeight);
				}
				x += columnWidth;
			}
		}

// Left of board
		if(boardX + pointWidth > clipX) {
			String cubeText = "" + cubeValue;
			boolean wide;
			int cubeSize;
			if(font.stringWidth(cubeText) + 2 > textWidth) {
				wide = true;
				cubeSize = cubeText.length() * fontHeight + 2;
			}
			else {
				wide = false;
				cubeSize = fontHeight + 2;
			}
			int cubeY;
			if(cubeOnTop && !cubeOnBottom) {
				cubeY = boardTop + boardHeight - cubeSize;
			}
			else if(cubeOnBottom && !cubeOnTop) {
				cubeY = boardTop;
			}
			else {
				cubeY = boardTop + (boardHeight - cubeSize) / 2;
			}
			g.setColor(colorWhite);
			g.fillRect(boardX, cubeY, textWidth, cubeSize);
			g.setColor(colorOutline);
			if(wide) {
				for(int k = 0; k < cubeText.length(); k++) {
					g.drawChar(cubeText.charAt(k),
						boardX + textWidth / 2, cubeY + 1 + k * fontHeight,
						Graphics.HCENTER | Graphics.TOP);
				}
			}
			else {
				g.drawString(cubeText,
					boardX + textWidth / 2, cubeY + 1,
					Graphics.HCENTER | Graphics.TOP);
			}
		}

// Checkers
		for(int i = 0; i <= 25; i++) {
			boolean white;
			int count = pointCounts[i];
			if(count == 0) {
				continue;
			}
			else if(count > 0) {
				g.setColor(colorLight);
				white = true;
			}
			else {
				g.setColor(colorRed);
				white = false;
				count = -count;
			}

			short x = pointX[i];
			int y = pointY[i];
			short step = pointStep[i];
			// Only the first maxStack checkers are drawn. Larger stacks get their count on top:
			// after five steps, y - 3 * step lands on the third (middle) checker.
			for(int k = 0; k < count && k < maxStack; k++) {
				if(hasColors || white) {
					g.fillArc(x, y, pointSize, pointSize, 0, 360);
				}
				else {
					g.drawArc(x, y, pointSize - 1, pointSize - 1, 0, 360);
				}
				y += step;
			}
			if(count > maxStack) {
				g.setColor(colorBlack);
				String countText = "" + count;
				g.drawString(countText, x + (pointSize - font.stringWidth(countText)) / 2,
					y - step * 3 + (pointSize - fontHeight) / 2,
					Graphics.LEFT | Graphics.TOP);
			}
		}

// Draw borne-off checkers
		if(clipRight > trayX) {
			int yTop, stepTop;
			if(topHomeIndex == 0) {
				yTop = topCheckerY;
				stepTop = topCheckerStep;
			}
			else {
				yTop = bottomCheckerY;
				stepTop = bottomCheckerStep;
			}
			g.setColor(colorLight);
			for(int i = 0; i < topOffCount; i++) {
				g.fillArc(trayX, yTop, pointSize, checkerOffset, 0, 360);
				yTop += stepTop;
			}

			int yBottom, stepBottom;
			if(bottomHomeIndex == 0) {
				yBottom = topCheckerY;
				stepBottom = topCheckerStep;
			}
			else {
				yBottom = bottomCheckerY;
				stepBottom = bottomCheckerStep;
			}
			g.setColor(colorRed);
			for(int i = 0; i < bottomOffCount; i++) {
				g.fillArc(trayX, yBottom, pointSize, checkerOffset, 0, 360);
				yBottom += stepBottom;
			}
		}

// Dice
		g.setColor(colorDark);
		if(opponentDice[0] != 0) {
			g.drawString(opponentDice[0] + " " + opponentDice[1], opponentDiceX, diceY,
				Graphics.HCENTER | Graphics.TOP);
		}
		if(diceRoll[0] != 0) {
			g.drawString(diceRoll[0] + " " + diceRoll[1], diceX, diceY,
				Graphics.HCENTER | Graphics.TOP);
		}
		else if(turnSide == currentPlayer && myTurn) {
			g.drawString("roll", diceX, diceY,
				Graphics.HCENTER | Graphics.TOP);
		}

// Selected
		if(movesMade < movesLeft && myTurn) {
			short x = pointX[selectedPoint];
			short y = pointY[selectedPoint];
			short step = pointStep[selectedPoint];
			int count = pointCounts[selectedPoint];
			if(count < 0) {
				count = -count;
			}
			if(count > maxStack) {
				count = maxStack;
			}
			y += step * (count - 1);
			g.setColor(colorHighlight);
			g.drawRect(x, y, pointSize - 1, pointSize - 1);
			g.setColor(colorMark);
			g.drawRect(x + 1, y + 1, pointSize - 3, pointSize - 3);
		}
	}

// Draw triangle from upper left corner.
// A negative height draws it upward from y.
	private void drawTriangle(OrientedGraphics g, int x, int y, int w, int h) {
		if(hasColors) {
			int dir = 1;
			if(h < 0) {
				h = -h;
				dir = -1;
				y--;
			}
			int acc = 0;
			int full = h * 2;
			int wide = w;
			for(int k = 0; k < h; k++) {
				acc += w;
				if(acc >= full) {
					acc -= full;
					wide -= 2;
					x++;
				}
				g.drawLine(x, y + k * dir, x + wide - 1, y + k * dir);
			}
		}
		else {
			// The two sides run from the top corners to the apex, and the end is pulled one pixel
			// back toward y so the lines stay within h rows.
			int endOffset = h;
			if(h > 0) {
				endOffset--;
			}
			else {
				endOffset++;
			}
			g.drawLine(x, y, x + w / 2, y + endOffset);
			g.drawLine(x + w - 1, y, x + w - w / 2 - 1, y + endOffset);
		}
	}

// Refresh point triangle
	private void refreshPoint(int index) {
		short x = pointX[index];
		short y = pointY[index];
		// For upward stacks pointY is the bottom checker's top, so the triangle begins
		// triangleHeight - pointSize above it.
		if(pointStep[index] > 0) {
			repaintRegion(x, y, columnWidth, triangleHeight);
		}
		else {
			repaintRegion(x, y + pointSize - triangleHeight, columnWidth, triangleHeight);
		}
	}

// Refresh tray for borne-off white checkers
	private void repaintWhiteTray() {
		repaintRegion(trayX, boardTop, pointWidth, boardHeight);
	}

// Refresh tray for borne-off black checkers
	private void repaintBlackTray() {
		repaintRegion(trayX, boardTop, pointWidth, boardHeight);
	}

	public void commandAction(Command command, Displayable source) {
		if(command == keySetupCommand) {
			MobileFIBS.getDisplay().setCurrent(keyMenu);
		}
		else if(command == doubleCommand) {
			midlet.getSession().queueWrite("double");
		}
		else if(command == unwatchCommand) {
			midlet.getSession().queueWrite("unwatch");
		}
		else if(command == resignCommand) {
			// The answer comes back through onMenuSelected, which turns it into "resign n",
			// "resign g" or "resign b". Cancel or any other text sends nothing.
			String[] options = new String[] {
				"Normal",
				"Gammon",
				"Backgammon",
				"Cancel"
			};
			PromptCanvas.setContent("How do you want to resign?", options, this);
		}
	}

	public void onMenuSelected(String selection) {
		String text = null;
		if("Normal".equals(selection)) {
			text = "resign n";
		}
		else if("Gammon".equals(selection)) {
			text = "resign g";
		}
		else if("Backgammon".equals(selection)) {
			text = "resign b";
		}
		if(text != null) {
			midlet.getSession().queueWrite(text);
		}
	}

	void updateLayout() {
		// Orientation is set from the settings form before the geometry is recomputed and the
		// canvas repainted.
		if(midlet.getSettingsForm().isRotated()) {
			setOrientation(ORIENTATION_ROTATED);
		}
		else {
			setOrientation(ORIENTATION_NORMAL);
		}
		layoutBoard();
		refresh();
	}

	protected void handleKeyFallback(int keyCode) {
		// Keys do nothing unless the side to move is the local side.
		if(currentPlayer != turnSide) {
			return;
		}
		// The fire key has three roles, tried in order: roll when no dice are shown, move the
		// selected checker while moves remain, otherwise send the planned moves.
		if(keyCode == keyActions[ACTION_ROLL]) {
			if(currentPlayer == turnSide && diceRoll[0] == 0) {
				midlet.getSession().queueWrite("roll");
			}
			else if(currentPlayer == turnSide && movesMade < movesLeft
				&& movable[selectedPoint]) {
				// The owner's sign equals turnSide, so subtracting it removes one checker.
				// Example: direction -1, point 8 and die 3 give target 5.
				pointCounts[selectedPoint] -= turnSide;
				int previous = selectedPoint;
				refreshPoint(selectedPoint);
				int target = selectedPoint + direction * diceRoll[movesMade % 2];
				if(target >= 1 && target <= 24) {
					// isMovable only allows targets with at most one opposing checker, so this is
					// a hit. Our home index is where the hit checker is stored, for example a -1
					// on 14 goes to pointCounts[25] when direction is 1.
					if(pointCounts[target] * turnSide < 0) {
	
	// Send to bar
						pointCounts[homeIndex] += pointCounts[target];
						pointCounts[target] = 0;
						refreshPoint(homeIndex);
					}
					pointCounts[target] += turnSide;
					refreshPoint(target);
				}
				else {
					// A target off the board bears the checker off and adds it to the tray count
					// chosen by turnSide.
					if(turnSide == 1) {
						topOffCount++;
						repaintWhiteTray();
					}
					else {
						bottomOffCount++;
						repaintBlackTray();
					}
				}

// Record move
				moveHistory[movesMade++] = selectedPoint;

				// After each move, movability is recomputed for the next die and the nearest
				// movable point within 1..24 is selected.
				if(movesMade < movesLeft) {

// Select another square
					computeMovable();
					selectMovable(selectedPoint, 1, 24);
				}

// Selection might have changed
				if(selectedPoint != previous) {
					refreshPoint(selectedPoint);
				}
			}
			else if(currentPlayer == turnSide) {

// Send the move sequence when all checkers are placed or none can move further
				StringBuffer buffer = new StringBuffer("move");
				for(int i = 0; i < movesMade; i++) {
					String from;
					if(moveHistory[i] == barIndex) {
						from = "bar";
					}
					else {
						from = "" + moveHistory[i];
					}
					buffer.append(" " + from + "-");
					int to = moveHistory[i] + direction * diceRoll[i % 2];
					String toText;
					if(to >= 1 && to <= 24) {
						toText = "" + to;
					}
					else {
						toText = "off";
					}
					buffer.append(toText);
				}
				midlet.getSession().queueWrite(buffer.toString());
				return;
			}
		}
		else if(keyCode == keyActions[ACTION_UNDO]) {

// Reload the last state to undo planned moves
			loadState(stateText);
		}
		else if(keyCode == keyActions[ACTION_SWAP] && movesMade == 0) {
			int previous = selectedPoint;
			swapDice();

// Select another square
			computeMovable();
			// If no point can move after the swap, the swap is undone. On success, the dice area
			// six columns around diceX is repainted.
			if(selectMovable(selectedPoint, 1, 24)) {
				repaintRegion(diceX - 3 * columnWidth, boardTop + triangleHeight,
					6 * columnWidth, fontHeight);
			}
			else {
				swapDice();
				computeMovable();
			}

// Selection might have changed
			if(selectedPoint != previous) {
				refreshPoint(previous);
				refreshPoint(selectedPoint);
			}
		}
		else if(keyCode == keyActions[ACTION_LEFT]) {
			if(selectedPoint < 1 || selectedPoint > 24) {
				return;
			}

// Calculate starting point
			int start;
			if(selectedPoint <= 12) {
				start = selectedPoint;
			}
			else {
				start = 26 - selectedPoint;
			}
			for(int i = start; i <= 12; i++) {
				int mirror = 25 - i;
				if(i != selectedPoint && movable[i]) {
					refreshPoint(selectedPoint);
					selectedPoint = i;
					refreshPoint(selectedPoint);
				}
				else if(movable[mirror]) {
					refreshPoint(selectedPoint);
					selectedPoint = mirror;
					refreshPoint(selectedPoint);
				}
				else {
					continue;
				}
				break;
			}
		}
		else if(keyCode == keyActions[ACTION_RIGHT]) {
			if(selectedPoint < 1 || selectedPoint > 24) {
				return;
			}

// Calculate starting point
			int start;
			// Right walks the same zigzag in reverse. From 3 it tries 23, then 2. From 22 it first
			// tries 3 in the same column.
			if(selectedPoint <= 12) {
				start = selectedPoint - 1;
			}
			else {
				start = 25 - selectedPoint;
			}
			for(int i = start; i >= 1; i--) {
				int mirror = 25 - i;
				if(mirror != selectedPoint && movable[mirror]) {
					refreshPoint(selectedPoint);
					selectedPoint = mirror;
					refreshPoint(selectedPoint);
				}
				else if(movable[i]) {
					refreshPoint(selectedPoint);
					selectedPoint = i;
					refreshPoint(selectedPoint);
				}
				else {
					continue;
				}
				break;
			}
		}
	}

// Check if a checker on the given point may be moved with the current die.
	private boolean isMovable(int point) {
		if(movesMade == movesLeft) {
			return false;
		}
		if(pointCounts[point] * turnSide <= 0) {
			return false;
		}
		if(pointCounts[barIndex] != 0 && point != barIndex) {
			return false;
		}
		int target = point + diceRoll[movesMade % 2] * direction;
		if(target >= 1 && target <= 24) {
			if(pointCounts[target] * turnSide >= -1) {
				return true;
			}
		}
		else {

// Check bearing off rule
			int from, to;
			// Bearing off requires every own checker to be in the home board, so points 1..18 (or
			// 24..7) are scanned.
			if(direction == 1) {
				from = 1;
				to = 19;
			}
			else {
				from = 24;
				to = 6;
			}
			for(int j = from; j != to; j += direction) {
				if(pointCounts[j] * turnSide > 0) {
					return false;
				}
			}
			// An exact roll always bears off. An overshoot, such as 22 + 5 = 27 with direction 1,
			// is allowed only if no own checker is on a higher point, 19..21 here.
			if(target == homeIndex) {
				return true;
			}

// Find highest checker
			for(int j = direction == 1 ? 19 : 6; j != point; j += direction) {
				if(pointCounts[j] * turnSide > 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

// Compute all movable squares
	private void computeMovable() {
		// Walks from the bar end toward home, covering 25 entries, then clears the home slot.
		for(int point = barIndex; point != homeIndex; point += direction) {
			movable[point] = isMovable(point);
		}
		movable[homeIndex] = false;
	}

// Swap the two dice
	private void swapDice() {
		short first = diceRoll[0];
		diceRoll[0] = diceRoll[1];
		diceRoll[1] = first;
	}

// Select the movable point nearest to the given one within [low, high]
	private boolean selectMovable(int point, int low, int high) {
		// Searches outward from the point, checking the lower side first at each distance. It
		// leaves selectedPoint unchanged and returns false when nothing in range is movable.
		for(int k = 0; point - k >= low || point + k <= high; k++) {
			if((point - k) >= low && movable[point - k]) {
				selectedPoint = point - k;
				return true;
			}
			if(point + k <= high && movable[point + k]) {
				selectedPoint = point + k;
				return true;
			}
		}
		return false;
	}

// Set state from a colon-separated board string and redraw.
	void loadState(String state) {
		// The text is kept for undo. Parsing starts at the first colon, so anything before it is
		// skipped, and every token read must be followed by another colon.
		stateText = state;
		parseIndex = stateText.indexOf(':');
		topName = nextToken();
		bottomName = nextToken();
		matchInfo = nextToken();
		topScore = Short.parseShort(nextToken());
		bottomScore = Short.parseShort(nextToken());
		for(int i = 0; i < 26; i++) {
			pointCounts[i] = Short.parseShort(nextToken());
		}
		currentPlayer = Short.parseShort(nextToken());
		for(int i = 0; i < 2; i++) {
			diceRoll[i] = Short.parseShort(nextToken());
		}
		for(int i = 0; i < 2; i++) {
			opponentDice[i] = Short.parseShort(nextToken());
		}
		cubeValue = Short.parseShort(nextToken());
		cubeOnTop = nextToken().equals("1");
		cubeOnBottom = nextToken().equals("1");
		nextToken(); // ignored
		turnSide = Short.parseShort(nextToken());
		direction = Short.parseShort(nextToken());
		nextToken();
		nextToken();
		topHomeCount = Short.parseShort(nextToken());
		bottomHomeCount = Short.parseShort(nextToken());
		nextToken();
		nextToken();
		movesLeft = Short.parseShort(nextToken());
		homeIndex = direction == 1 ? 25 : 0;
		barIndex = direction == 1 ? 0 : 25;
		// Tray ends follow both direction and turnSide; the off counts are swapped below when
		// turnSide is -1.
		if((direction == 1 && turnSide == 1) || (direction == -1 && turnSide == -1)) {
			topHomeIndex = 25;
			bottomHomeIndex = 0;
		}
		else {
			topHomeIndex = 0;
			bottomHomeIndex = 25;
		}
		if(turnSide == 1) {
			topOffCount = topHomeCount;
			bottomOffCount = bottomHomeCount;
		}
		else {
			topOffCount = bottomHomeCount;
			bottomOffCount = topHomeCount;
		}
		// Our pips are distances to homeIndex and theirs to barIndex, their home end. Example: two
		// own checkers on 20 with homeIndex 25 give 10 pips.
		pipCountUs = 0;
		pipCountThem = 0;
		for(int i = 0; i <= 25; i++) {
			int count = pointCounts[i];
			if(count * turnSide > 0) {
				pipCountUs += Math.abs(count * (i - homeIndex));
			}
			else if(count != 0) {
				pipCountThem += Math.abs(count * (i - barIndex));
			}
		}
		if(diceRoll[0] == 0 || currentPlayer != turnSide) {
			movesLeft = 0;
		}
		// Doubling is offered only on our move, before rolling, with the cube on top.
		canDouble = currentPlayer == turnSide && cubeOnTop && diceRoll[0] == 0;
		movesMade = 0;

// Compute initial selected square
		if(currentPlayer == turnSide && movesLeft > 0) {

// Order dice so that the largest makes the first move
			if(diceRoll[0] < diceRoll[1]) {
				swapDice();
			}

			computeMovable();
			if(!selectMovable(selectedPoint, 0, 25)) {

// First turn could not be done. Try using the other die
				swapDice();
				computeMovable();
				selectMovable(selectedPoint, 0, 25);
			}
		}
		if(canDouble && myTurn) {
			addCommand(doubleCommand);
		}
		else {
			removeCommand(doubleCommand);
		}
		refresh();
		markChanged();
	}

// Skip to next colon-delimited token
	private String nextToken() {
		// Returns the text between the colon at parseIndex and the next one, leaving parseIndex on
		// that next colon.
		int index = parseIndex;
		parseIndex = stateText.indexOf(':', parseIndex + 1);
		return stateText.substring(index + 1, parseIndex);
	}
}
