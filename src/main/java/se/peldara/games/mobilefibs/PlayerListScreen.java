/*
 * Shows the server's players in a scrollable, selectable list and turns a selection into invite,
 * join, watch or decline commands. Player lines from the server go through updatePlayerLine and
 * removePlayer into a red-black tree ordered by name. Players that should appear are copied in
 * tree order into visiblePlayers, and that copy is rebuilt only when listChanged is set.
 * updatePlayerLine, removePlayer, rebuildVisible and the key handler share selectedIndex and
 * scrollOffset, and these keep the same player selected as rows come and go. A row's menu reply is
 * turned into a command and queued on the session.
 */
package se.peldara.games.mobilefibs;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import se.lorritra.BitmapFont;
import se.lorritra.OrientedGraphics;

class PlayerListScreen extends PromptCanvas implements CommandListener,
		MenuListener {
	private MobileFIBS midlet;
	/**
	 * onMenuSelected turns these labels into server commands, and Dismiss and Cancel send nothing.
	 */
	private static final String[] watchMenuItems = { "Dismiss", "Watch" };
	private static final String[] inviteMenuItems = { "1", "3", "5", "7",
			"Unlimited", "Resume", "Cancel" };
	private static final String[] inviteReplyItems = { "Join", "Decline",
			"Dismiss" };
	private static final String[] joinMenuItems = { "Join", "1", "3", "5", "7",
			"Unlimited", "Resume", "Cancel" };
	
	private static final Command keySetupCommand = new Command("Key Setup",
		Command.SCREEN, 30);
	private static String[] keyLabels = { "Select", "Up", "Down", "Page up",
			"Page down" };
	/**
	 * The default keys, in the same order as the ACTION_ indexes below. The user can rebind them
	 * through KeySetupScreen.
	 */
	private static int[] keyCodes = { Canvas.FIRE, Canvas.UP, Canvas.DOWN,
			Canvas.LEFT, Canvas.RIGHT };
	private static final int ACTION_SELECT = 0;
	private static final int ACTION_UP = 1;
	private static final int ACTION_DOWN = 2;
	private static final int ACTION_PAGE_UP = 3;
	private static final int ACTION_PAGE_DOWN = 4;
	private static final int ACTION_SETUP = 5;
	/**
	 * The key codes for each action, taken from the key setup screen and indexed by the ACTION_
	 * constants.
	 */
	private int[] actionKeys;
	private KeySetupScreen menu;

	private BitmapFont font = BitmapFont.getInstance();
	private int lineHeight = font.getHeight();

	private static final int COLOR_WHITE = 0xffffff;
	private static final int COLOR_BLACK = 0;
	private static final int COLOR_HIGHLIGHT = 0x800020;

	private int canvasWidth;
	private int canvasHeight;
	private int rowsPerPage;
	private int listTop;

	private RedBlackTree players = new RedBlackTree();
	/**
	 * A single node used for lookups by name, with only its key set, so that no node is allocated
	 * for each search.
	 */
	private RbNode lookupPlayer = new RbNode();
	private int playerCount;
	/**
	 * Only the first playerCount entries are valid, and they are in the tree's name order.
	 */
	private RbNode[] visiblePlayers = new RbNode[0];
	/**
	 * Set when a player joins or leaves the listed set. The array is rebuilt only later, when
	 * refreshList runs while the screen is visible.
	 */
	private boolean listChanged;

	private int scrollOffset = 0;
	private int selectedIndex = 0;

	private boolean visible;
	private String inviteTarget;
	private boolean listPlaying;
	

	/**
	 * Field indexes of a player line. The parse loop runs up to KIND_OTHER, so it reads seven
	 * fields, and field 2 is ignored.
	 */
	private static final int KIND_NORMAL = 0;
	private static final int KIND_CHALLENGE = 1;
	private static final int KIND_CANCELLED = 3;
	private static final int KIND_PLAYING = 4;
	private static final int KIND_WATCHED = 5;
	private static final int KIND_OTHER = 6;
	private static final int KIND_LAST = KIND_OTHER;

	PlayerListScreen(MobileFIBS midlet) {
		super(midlet, "Player List", 'P');
		this.midlet = midlet;
		menu = new KeySetupScreen("Player List", MobileFIBS.getDisplay(), 
			this, keyLabels, keyCodes);
		actionKeys = menu.getKeyCodes();
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		listTop = lineHeight + 2;
		// For example, a height of 160 with lineHeight 12 gives listTop 14, so (160-14)/12 = 12
		// rows.
		rowsPerPage = (canvasHeight - listTop) / lineHeight;
		listPlaying = midlet.getSettingsForm().isListPlaying();
		addCommand(keySetupCommand);
	}

	void updatePlayerLine(String message) {
		RbNode player = null;
		int position = 0;
		int fieldEnd;
		boolean wasListed = false;

		// A list changed since it was last built is rebuilt first, so that the selection below
		// is compared with the rows as they are now
		if (listChanged && playerCount > 0)
			rebuildVisible();
		// Each of the seven fields must be followed by a space. Otherwise indexOf returns -1 and
		// substring throws.
		for (int i = 0; i <= KIND_OTHER; i++) {
			fieldEnd = message.indexOf(' ', position);
			String field = message.substring(position, fieldEnd);
			switch (i) {
			case 0: // name
				lookupPlayer.key = field;
				player = players.findNode(lookupPlayer);
				if (player == null) {
					player = new RbNode();
					player.key = field;
					players.insert(player);
				} else {
					// Listing status is recorded before the fields are overwritten, so that a
					// change can be detected. A new player counts as not listed.
					wasListed = isListed(player);
				}
				break;
			case 1: // opponent
				if ("-".equals(field)) {
					player.opponent = null;
				} else {
					player.opponent = field;
				}
				break;
			case 3: // ready
				player.ready = field.equals("1");
				break;
			case 4: // away
				player.away = field.equals("1");
				break;
			case 5: // rating
				player.rating = field;
				break;
			case 6: // experience
				player.experience = field;
				break;
			}
			position = fieldEnd + 1;
		}

		// A player can be invited only when ready, not away and not in a match. Losing that state
		// also clears the invitedUs highlight.
		boolean listed = player.opponent == null && player.ready
				&& !player.away;
		player.invitable = listed;
		if (!listed)
			player.invitedUs = false;

		boolean nowListed = isListed(player);

		// Keep the selection on the same player when the visible list changes
		if (nowListed != wasListed) {
			listChanged = true;
			// If the player sorts before the selected row, that row moves by one. For example,
			// with "m" selected at index 4, listing "c" moves "m" to index 5, so selectedIndex
			// becomes 5.
			if (playerCount > 0
					&& RbNode.compareKeys(player, visiblePlayers[selectedIndex]) < 0) {
				if (nowListed && !wasListed) {
					++selectedIndex;
				} else { // !nowListed && wasListed
					--selectedIndex;
				}
			}
		} else {
			// Listing status is unchanged, so only this row needs repainting, which repaintChanged
			// does.
			player.changed = true;
		}
	}

	private boolean isListed(RbNode node) {
		// Players in a match are shown only when the "list playing" setting is on.
		return node.invitable || (node.opponent != null && listPlaying);
	}

	/**
	 * While the screen is hidden nothing is drawn. Pending changes wait until showNotify calls
	 * this.
	 */
	void refreshList() {
		if (visible) {
			if (listChanged) {
				rebuildVisible();
			} else {
				repaintChanged();
			}
		}
	}

	protected void showNotify() {
		super.showNotify();
		
		visible = true;
		refreshList();
	}

	protected void hideNotify() {
		visible = false;
	}

	void rebuildVisible() {
		// The setting is read again here, so a change to it takes effect on the next rebuild.
		listPlaying = midlet.getSettingsForm().isListPlaying();
		playerCount = 0;
		RedBlackTree.NodeIterator it = players.iterator();
		while (it.hasNext()) {
			RbNode node = it.next();
			if (isListed(node)) {
				// The array grows by 30 slots when full, copying the entries it already holds.
				if (playerCount == visiblePlayers.length) {
					RbNode[] newPlayers = new RbNode[playerCount + 30];
					System.arraycopy(visiblePlayers, 0, newPlayers, 0,
							playerCount);
					visiblePlayers = newPlayers;
				}
				visiblePlayers[playerCount] = node;
				++playerCount;
			}
		}

		if (playerCount == 0) {
			selectedIndex = 0;
			scrollOffset = 0;
		} else {
			// Clamps the selection and scroll to the new size. For example, with 20 players, 12
			// rows and scrollOffset 15, the offset becomes 8. A selection of 5 then pulls it to 5.
			if (selectedIndex >= playerCount)
				selectedIndex = playerCount - 1;
			if (scrollOffset > playerCount - rowsPerPage) {
				scrollOffset = playerCount - rowsPerPage;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
			if (selectedIndex < scrollOffset) {
				scrollOffset = selectedIndex;
			} else if (selectedIndex >= scrollOffset + rowsPerPage) {
				scrollOffset = selectedIndex - rowsPerPage + 1;
			}
		}

		listChanged = false;
		refresh();
	}

	private void repaintChanged() {
		// Repaints only those rows on the current page that updatePlayerLine marked.
		// paintBackground clears the mark.
		for (int i = scrollOffset; i < playerCount
				&& i - scrollOffset < rowsPerPage; ++i) {
			if (visiblePlayers[i].changed) {
				repaintRegion(0, listTop + (i - scrollOffset) * lineHeight,
						canvasWidth, lineHeight);
			}
		}
	}

	void removePlayer(String message) {
		String name = message.substring(0, message.indexOf(' '));
		lookupPlayer.key = name;
		// Rebuilt first so that the comparison below is made against the current rows.
		if (listChanged && playerCount > 0)
			rebuildVisible();
		RbNode node = players.remove(lookupPlayer);
		// Returns null for an unknown name, and then nothing is changed beyond the refresh.
		if (playerCount > 0 && node != null && isListed(node)) {
			listChanged = true;
			if (RbNode.compareKeys(node, visiblePlayers[selectedIndex]) < 0) {
				--selectedIndex;
			}
		}
		refreshList();
	}

	/**
	 * Marks the sender as having invited us, so the row is highlighted and selecting it offers
	 * Join. Rating and experience are added only for players in the tree.
	 */
	void showPlayerInfo(String name, String info) {
		lookupPlayer.key = name;
		RbNode node = players.findNode(lookupPlayer);
		StringBuffer buffer = new StringBuffer(info);
		if (node != null) {
			buffer.append("\nRating: " + node.rating);
			buffer.append("\nExperience: " + node.experience);
			node.invitedUs = true;
		}

		inviteTarget = name;
		setContent(buffer.toString(), inviteReplyItems, this);
	}

	/**
	 * Each command is addressed to inviteTarget, which is set when the prompt was opened.
	 */
	public void onMenuSelected(String selected) {
		String serverCommand = null;
		if ("1".equals(selected) || "3".equals(selected)
				|| "5".equals(selected) || "7".equals(selected)) {
			serverCommand = "invite " + inviteTarget + " " + selected;
		} else if ("Unlimited".equals(selected)) {
			serverCommand = "invite " + inviteTarget + " unlimited";
		} else if ("Resume".equals(selected)) {
			serverCommand = "invite " + inviteTarget;
		} else if ("Watch".equals(selected)) {
			serverCommand = "watch " + inviteTarget;
		} else if ("Join".equals(selected)) {
			serverCommand = "join " + inviteTarget;
		} else if ("Decline".equals(selected)) {
			serverCommand = "tell " + inviteTarget + " "
					+ midlet.getSettingsForm().getDecline();
		}

		if (serverCommand != null) {
			midlet.getSession().queueWrite(serverCommand);
		}
	}

	protected void paintBackground(OrientedGraphics g) {
		int clipY = g.getClipY();
		int yEnd = clipY + g.getClipHeight();

		g.setFont(font);

		g.setColor(COLOR_WHITE);
		// Clears the list area below listTop. Rows are then drawn only where they meet the clip
		// area.
		g.fillRect(0, listTop, getWidth(), getHeight() - listTop);

		int y = listTop;
		for (int i = scrollOffset; i < playerCount && i - scrollOffset < rowsPerPage
				&& y < yEnd; y += lineHeight, ++i) {
			if (y + lineHeight <= clipY) {
				continue; // Skip rows above the clip area
			}

			RbNode node = visiblePlayers[i];

			int lineColor = node.invitedUs ? COLOR_HIGHLIGHT : COLOR_BLACK;
			// The selected row is drawn inverted, in white on its own colour.
			if (i != selectedIndex) {
				g.setColor(lineColor);
			} else {
				g.setColor(lineColor);
				g.fillRect(0, y, canvasWidth, lineHeight);
				g.setColor(COLOR_WHITE);
			}

			g.drawString(node.key, 0, y, Graphics.LEFT | Graphics.TOP);
			// The right column shows the opponent for a player in a match, and the rating
			// otherwise.
			g.drawString(node.opponent == null ? node.rating : node.opponent,
					canvasWidth, y, Graphics.RIGHT | Graphics.TOP);
			node.changed = false;
		}
	}

	/**
	 * Keys are ignored when the list is empty, since visiblePlayers[selectedIndex] would not be
	 * valid.
	 */
	protected void handleKeyFallback(int keyCode) {
		if (playerCount == 0) {
			return;
		}

		if (keyCode == actionKeys[ACTION_SELECT]) {
			RbNode node = visiblePlayers[selectedIndex];
			StringBuffer buffer = new StringBuffer();
			if (node.invitable) {
				buffer.append("Invite ");
			}
			buffer.append(node.key);
			buffer.append("\nRating: " + node.rating);
			buffer.append("\nExperience: " + node.experience);
			String[] items = null;
			// A player who invited us gets Join. Other invitable players get the match lengths,
			// and players in a match get Watch. Anyone else gets no menu items.
			if (node.invitable && node.invitedUs) {
				items = joinMenuItems;
			} else if (node.invitable) {
				items = inviteMenuItems;
			} else if (node.opponent != null) {
				buffer.append("\nPlaying against " + node.opponent);
				items = watchMenuItems;
			}

			inviteTarget = node.key;
			setContent(buffer.toString(), items, this);
		} else if (keyCode == actionKeys[ACTION_UP]) {
			if (selectedIndex > 0) {
				--selectedIndex;
			}
			if (selectedIndex < scrollOffset) {
				// Scrolls back by two thirds of a page. For example, with 12 rows, scrollOffset 10
				// and selection 9, the offset becomes 9-8=1.
				scrollOffset = selectedIndex - rowsPerPage * 2 / 3;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				refresh();
			} else {
				// Repaints the newly selected row and the row below it, which was the previous
				// selection.
				repaintRegion(0, listTop + (selectedIndex - scrollOffset)
						* lineHeight, canvasWidth, lineHeight * 2);
			}
		} else if (keyCode == actionKeys[ACTION_PAGE_UP]) {
			scrollOffset -= rowsPerPage;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			// Keeps the selection on the page that is now shown.
			if (selectedIndex >= scrollOffset + rowsPerPage) {
				selectedIndex = scrollOffset + rowsPerPage - 1;
			}
			refresh();
		} else if (keyCode == actionKeys[ACTION_DOWN]) {
			if (selectedIndex < playerCount - 1) {
				++selectedIndex;
			}
			if (selectedIndex >= scrollOffset + rowsPerPage) {
				// This branch is reached only when playerCount exceeds rowsPerPage, so the clamp
				// below never goes negative.
				scrollOffset += rowsPerPage * 2 / 3;
				if (scrollOffset + rowsPerPage > playerCount) {
					scrollOffset = playerCount - rowsPerPage;
				}
				refresh();
			} else {
				// Repaints the previous row and the newly selected one.
				repaintRegion(0, listTop + (selectedIndex - scrollOffset - 1)
						* lineHeight, canvasWidth, lineHeight * 2);
			}
		} else if (keyCode == actionKeys[ACTION_PAGE_DOWN]) {
			scrollOffset += rowsPerPage;
			if (scrollOffset > playerCount - rowsPerPage) {
				scrollOffset = playerCount - rowsPerPage;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
			// Keeps the selection on the page that is now shown.
			if (selectedIndex < scrollOffset) {
				selectedIndex = scrollOffset;
			}
			refresh();
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Opens the key setup screen. The new bindings are read back through actionKeys, which the
		// constructor took from it.
		if (c == keySetupCommand) {
			MobileFIBS.getDisplay().setCurrent(menu);
		}
	}
}
