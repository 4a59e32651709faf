/*
 * Runs the game's front end as a state machine: splash screens (states 1 and 2), image loading
 * (3), menus (5), the in-game controller (6), a browsable entry view (7) and a scrollable message
 * view (8). load() sets up text, fonts, sounds and a few menu images, restores saved data and
 * opens the first menu. After that, update() moves the timed and loading states forward,
 * handleKey() routes each key by state and paint() draws the current state and then the soft-key
 * icon bar. setMenu() rebuilds the one shared Board and enters state 5, and setState() picks the
 * icons, which in turn change getScreenHeight(). A static stack of working strings and the format
 * helpers build composed texts for other code.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class RaceGame extends GameEngine
{
	/**
	 * Position in this array is the index into images[], and code names images by that index: 5 is
	 * bg_menu, 14 is icon_life, 34 and 35 are the scroll arrows. State 3 walks the whole array to
	 * load every image still null.
	 */
	private static final String[] imageNames = {
		"junction1.png",
		"arrow_l.png",
		"arrow_r.png",
		"junction2.png",
		"bg_grass.png",
		"bg_menu.png",
		"box_bl.png",
		"box_br.png",
		"box_tl.png",
		"box_tr.png",
		"cars.png",
		"icon_back.png",
		"icon_cancel.png",
		"icon_info.png",
		"icon_life.png",
		"icon_money.png",
		"icon_ok.png",
		"icon_spin.png",
		"pegs.png",
		"port1.png",
		"port2.png",
		"port3.png",
		"port4.png",
		"select_l.png",
		"select_m.png",
		"select_r.png",
		"spinner.png",
		"stopsign.png",
		"text_lawsuit.png",
		"text_payday.png",
		"text_std.png",
		"tree1.png",
		"junction3.png",
		"junction4.png",
		"arrow_u.png",
		"arrow_d.png",
	};
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed game.
	 */
	private static RaceGame instance;

	/**
	 * 1 and 2 are splash screens, 3 is loading, 5 is a menu, 6 hands control to menuController, 7
	 * browses entries and 8 shows a message.
	 */
	private int state;
	private int menuId;
	private int messageId;
	/**
	 * Menu that the back key reopens from the message view, set by showMessage.
	 */
	private int returnMenuId;
	/**
	 * Menu that menu 8 returns to through option 32 or the back key.
	 */
	private int previousMenuId;
	/**
	 * -1 means no slot is chosen; slot menu options 34 to 38 set 0 to 4 before calling loadSlot.
	 */
	private int currentSlot = -1;
	private int playerCount;
	private int chosenColor;
	private int chosenCareer;
	/**
	 * Counts pages, not lines: paint starts drawing at (visibleLines - 1) * scrollOffset.
	 */
	private int scrollOffset;
	private int listIndex;
	/**
	 * -1 means no icon on that side; with both at -1 the icon bar is hidden and getScreenHeight
	 * gives the full canvas.
	 */
	private int leftIconIndex;
	private int rightIconIndex;
	private int loadIndex;

	private GameImage splashImage;
	private MenuController menuController = new MenuController();
	private TextLine listText;
	private TextLine messageText;
	private Board menu;
	private Dispatcher splashTimer;
	private Dispatcher blinkTimer;

	private boolean emulator;
	/**
	 * saveGame writes nothing until this is true; it is set when data loads or when a sound choice
	 * is made.
	 */
	private boolean saved;
	private boolean blinkOn;
	private boolean gameStarted;
	private boolean soundEnabled;
	boolean vibrationEnabled;
	boolean debugOverlay;
	/**
	 * The entry view sets this during its own paint so that the same paint skips the bar's fill
	 * and lines over the frame; paint clears it right after.
	 */
	boolean barDirty;

	// Stack of working strings used to build composite texts
	private static TextString[] stringStack = new TextString[16];
	/**
	 * -1 means the stack is empty; pushStringBuffer raises it before use.
	 */
	private static int stackTop;
	static TextString spaceText;
	private static TextString barText;

	BitmapFont font = new BitmapFont();
	BitmapFont smallFont = new BitmapFont();
	GameImage[] images = new GameImage[imageNames.length];
	/**
	 * Set in load; handleKey treats key -5 as okKey as well.
	 */
	int okKey;
	int backKey;

	static RaceGame getInstance()
	{
		return instance;
	}

	public RaceGame()
	{
		listText = new TextLine();
		messageText = new TextLine();
		splashTimer = new Dispatcher();
		menu = new Board();
		blinkTimer = new Dispatcher();
		instance = this;
		leftIconIndex = -1;
		rightIconIndex = -1;

		int i;
		for (i = 0; i < images.length; i++) {
			images[i] = null;
		}
		stackTop = -1;
	}

	/**
	 * Takes 14 pixels off for the icon bar whenever either icon is shown, e.g. 208 becomes 194, so
	 * content is laid out above the bar.
	 */
	public final int getScreenHeight()
	{
		int height = super.getScreenHeight();
		if (leftIconIndex == -1 && rightIconIndex == -1) {
			return height;
		}
		return height - 14;
	}

	public final int getFullHeight()
	{
		return super.getScreenHeight();
	}

	/**
	 * Session.init must come before loadHeader and before any Session.loadText, including the font
	 * and menu texts below. The value left in currentSlot chooses the first menu.
	 */
	public final void load()
	{
		String sku = GameEngine.getAppProperty("FGFW_SKU");
		if (sku != null && sku.equals("SKU_EMULATOR")) {
			emulator = true;
		}

		Session.init(FGApp.instance);

		byte[] header = loadResource("hdr");
		Session.loadHeader(header);

		currentSlot = -1;
		// A missing main record takes the saved path and asks Session for the slot. A present
		// record is decoded by loadGame. A negative slot stands for a slot encoded as -1 - n, and
		// the Session.setSlot call below undoes that.
		if (loadResource(null) == null) {
			// Without a main record the slot comes from Session.readSlot(-1), and saving is
			// switched on.
			saved = true;
			currentSlot = Session.readSlot(-1);
		}
		else {
			// The int that saveGame writes from Session.getLanguage() is read back here into
			// currentSlot.
			loadGame();
		}

		// e.g. a slot of -1 selects 0 and -3 selects 2.
		if (currentSlot < 0) {
			Session.setSlot(-1 - currentSlot);
		}
		else {
			Session.setSlot(currentSlot);
		}
		Session.setStage(1);

		font.load("font_small.png", "font_small.rff");
		smallFont.load("font_small.png", "font_small.rff");

		spaceText = new TextString(" ");
		barText = new TextString("|");

		okKey = -6;
		backKey = -7;

		loadSound("theme.ott", 1);
		loadSound("good.ott", 2);
		loadSound("win.ott", 3);
		loadSound("lose.ott", 4);
		loadSound("bad.ott", 5);
		loadSound("marry.ott", 6);
		loadSound("retire.ott", 8);
		loadSound("payday.ott", 7);

		// Only the menu background, the OK and cancel icons, the frame corners and the
		// selection-bar pieces are needed before state 3, which then skips these non-null entries.
		images[5] = GameImage.load("bg_menu.png");
		images[16] = GameImage.load("icon_ok.png");
		images[12] = GameImage.load("icon_cancel.png");
		images[8] = GameImage.load("box_tl.png");
		images[9] = GameImage.load("box_tr.png");
		images[6] = GameImage.load("box_bl.png");
		images[7] = GameImage.load("box_br.png");
		images[23] = GameImage.load("select_l.png");
		images[24] = GameImage.load("select_m.png");
		images[25] = GameImage.load("select_r.png");

		menuController.init();
		soundEnabled = false;

		// A negative slot opens the slot menu (9); otherwise the slot is cleared and menu 6 opens.
		if (currentSlot < 0) {
			setMenu(9);
		}
		else {
			currentSlot = -1;
			setMenu(6);
		}
	}

	/**
	 * Colors 0 to 3 map to text ids 46 to 49, the same ids that label menu 2's items; any other
	 * value gives null.
	 */
	public final TextString getColorName(int color)
	{
		if (color == 0) {
			return Session.loadText(46, null);
		}
		if (color == 1) {
			return Session.loadText(47, null);
		}
		if (color == 2) {
			return Session.loadText(48, null);
		}
		if (color == 3) {
			return Session.loadText(49, null);
		}
		return null;
	}

	public static TextString getText(int stringId)
	{
		return Session.loadText(stringId, null);
	}

	/**
	 * Only languages 1, 3 and 4 have their own folder; other languages use the root. The prefix
	 * applies to logo_life and to image 14.
	 */
	private static String getLanguagePrefix()
	{
		switch (Session.getLanguage()) {
			case 1: return "fr/";
			case 3: return "de/";
			case 4: return "es/";
			default: return "";
		}
	}

	/**
	 * Entering state 7 again lays out the new entry's text.
	 */
	private void setListIndex(int index)
	{
		listIndex = index;
		setState(7);
	}

	public final void setState(int newState)
	{
		// The message text is cleared only when leaving the message state, so a later message
		// never shows stale lines.
		// A new one is made, as paint may have put an option's lines in its place.
		if (state == 8) {
			messageText = new TextLine();
		}

		state = newState;

		switch (state) {
			// Starts the theme, which plays only if sound is on, and a 2000 ms timer that update()
			// watches to move on to state 2.
			case 1:
				playSound(1);
				splashImage = GameImage.load("logo_ea.png");
				splashTimer.start(2000);
				setIcons(-1, -1);
				break;

			case 2:
				splashImage = null;
				splashImage = GameImage.load("logo_hasbro.png");
				splashTimer.start(2000);
				setIcons(-1, -1);
				break;

			case 3:
				splashImage = null;
				splashImage = GameImage.load(getLanguagePrefix() + "logo_life.png");
				loadIndex = 0;
				setIcons(-1, -1);
				break;

			// The right icon also controls the back key: handleKey ignores back in a menu when
			// rightIconIndex is -1, as it is for menu 6 and for menu 9 before a game has started.
			case 5:
				switch (menuId) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 7:
					case 8:
					case 10:
						setIcons(16, 11);
						break;

					case 6:
						setIcons(16, -1);
						break;

					case 9:
						if (gameStarted) {
							setIcons(16, 11);
						}
						else {
							setIcons(16, -1);
						}
						break;

					default:
						setIcons(16, 12);
						break;
				}
				break;

			case 6:
				menuController.onEnter();
				break;

			case 7:
				TextString entryName = menuController.entries[listIndex].describe();
				listText.setText(entryName);
				// 12 pixels narrower than the screen, so the text fits inside the frame drawn by
				// paintFrame.
				int width = (getScreenWidth() - 12);
				listText.layout(font, width);
				setIcons(-1, 11);
				break;

			case 8:
				// Each message opens at its first page; with an option list open, the OK icon
				// closes it, otherwise the back icon is shown.
				scrollOffset = 0;
				if (menuController.open) {
					setIcons(16, -1);
				}
				else {
					setIcons(-1, 11);
				}
				break;
		}
	}

	/**
	 * Message 239 has the MIDlet-Version property put into it, or "???" when that is absent. The
	 * layout is 2 pixels narrower than the screen because paint draws it from x = 1.
	 */
	private void showMessage(int stringId, int menu)
	{
		TextString message;

		messageId = stringId;
		returnMenuId = menu;

		if (stringId == 239) {
			String version = GameEngine.getAppProperty("MIDlet-Version");
			if (version == null) {
				version = "???";
			}
			message = formatOne(stringId, new TextString(version));
		}
		else {
			message = Session.loadText(stringId, null);
		}

		messageText.setText(message);
		messageText.layout(font, (getScreenWidth() - 2));
		setState(8);
	}

	/**
	 * Each case starts with setMenuTitle, which clears the board, and then adds items that pair a
	 * text id with the option id handleKey switches on. Calling setMenu(menuId) again rebuilds the
	 * same menu, so toggle items get their new labels.
	 */
	public final void setMenu(int newMenuId)
	{
		int oldMenuId = menuId;
		menuId = newMenuId;

		switch (menuId) {
			case 0:
				setMenuTitle(109);
				addMenuItem(111, 1);
				if (menuController.hasSavedGame()) {
					addMenuItem(110, 12);
				}
				addMenuItem(113, 39);
				addMenuItem(130, 19);
				addMenuItem(112, 2);
				addMenuItem(114, 4);
				break;

			case 1:
				setMenuTitle(115);
				addMenuItem(116, 5);
				addMenuItem(117, 6);
				addMenuItem(118, 7);
				break;

			case 2:
				setMenuTitle(119);
				addMenuItem(46, 21);
				addMenuItem(47, 22);
				addMenuItem(48, 23);
				addMenuItem(49, 24);
				break;

			case 3:
				setMenuTitle(122);
				addMenuItem(123, 13);
				if (soundEnabled) {
					addMenuItem(127, 16);
				}
				else {
					addMenuItem(128, 15);
				}
				if (vibrationEnabled) {
					addMenuItem(247, 41);
				}
				else {
					addMenuItem(248, 40);
				}
				addMenuItem(130, 19);
				addMenuItem(109, 10);
				break;

			case 4:
				setMenuTitle(124);
				addMenuItem(125, 14);
				// currentSlot decides which option the item sends: with no slot it goes back to
				// the main menu (10).
				if (currentSlot == -1) {
					addMenuItem(126, 10);
				}
				else {
					addMenuItem(126, 33);
				}
				break;

			case 6:
				// From now on menu 9 shows the back icon, and loadSlot goes on to menu 10 instead
				// of 6.
				gameStarted = true;
				setMenuTitle(129);
				addMenuItem(126, 18);
				addMenuItem(125, 17);
				break;

			case 7:
				setMenuTitle(139);
				addMenuItem(140, 25);
				addMenuItem(141, 26);
				addMenuItem(142, 27);
				addMenuItem(143, 28);
				break;

			case 8:
				// oldMenuId is kept so the exit menu can return to the menu that opened it.
				previousMenuId = oldMenuId;
				setMenuTitle(244);
				addMenuItem(125, 29);
				addMenuItem(126, 32);
				break;

			case 9:
				setMenuTitle(131);
				addMenuItem(132, 34);
				addMenuItem(133, 35);
				addMenuItem(134, 36);
				addMenuItem(135, 37);
				addMenuItem(136, 38);
				break;

			case 10:
				setMenuTitle(113);
				if (soundEnabled) {
					addMenuItem(127, 16);
				}
				else {
					addMenuItem(128, 15);
				}
				if (vibrationEnabled) {
					addMenuItem(247, 41);
				}
				else {
					addMenuItem(248, 40);
				}
				break;
		}

		setState(5);
	}

	private void addMenuItem(int stringId, int optionId)
	{
		// Ids -1 and -2 take fixed English labels instead of Session text.
		if (stringId == -1) {
			menu.addItem(new TextString("Cheat is on"), optionId);
		}
		else if (stringId == -2) {
			menu.addItem(new TextString("Cheat is off"), optionId);
		}
		else {
			TextString text = Session.loadText(stringId, null);
			menu.addItem(text, optionId);
		}
	}

	private void setMenuTitle(int stringId)
	{
		menu.reset();
		// -1 leaves the menu without a title.
		if (stringId != -1) {
			TextString text = Session.loadText(stringId, null);
			menu.setTitle(text);
		}
	}

	/**
	 * If a saved game exists, the player first confirms in menu 4, whose option 14 clears
	 * gameInProgress and calls back in here. Otherwise the slot is applied, image 14 is reloaded
	 * with the prefix that may now differ, and the slot is cleared.
	 */
	private void loadSlot()
	{
		if (menuController.hasSavedGame()) {
			setMenu(4);
			return;
		}

		Session.setSlot(currentSlot);
		Session.setStage(1);

		if (images != null) {
			images[14] = GameImage.load(getLanguagePrefix() + imageNames[14]);
		}

		currentSlot = -1;

		if (gameStarted) {
			setMenu(10);
		}
		else {
			setMenu(6);
		}
	}

	public final void playSound(int sound)
	{
		if (!soundEnabled) {
			return;
		}

		super.playSound(sound);
	}

	/**
	 * Any Throwable from the vendor call is swallowed, linkage errors included, so vibration can
	 * only fail quietly.
	 */
	public static void vibrate()
	{
		try {
			DeviceControl.startVibra(99, 250L);
		} catch (Throwable t) {
		}
	}

	public final void handleKey(int key)
	{
		if (key == -5) {
			key = okKey;
		}

		// Star toggles the debug overlay only in the emulator build, and the key is still handled
		// by the current state afterwards.
		if (emulator && key == Canvas.KEY_STAR) {
			debugOverlay = !debugOverlay;
		}

		switch (state) {
			case 1:
			case 2:
				String sku = GameEngine.getAppProperty("FGFW_SKU");
				if (sku != null && sku.equals("SKU_EMULATOR")) {
					splashTimer.rewind(2000);
				}
				break;

			case 3:
				return;

			case 5:
				// Every key moves the selection first; OK then acts on the item that ends up
				// selected.
				menu.stepSelection(key);

				if (key == okKey) {
					int selected = menu.getSelected();
					switch (selected) {
						case 1:
							if (menuController.hasSavedGame()) {
								setMenu(4);
							}
							else {
								setMenu(1);
							}
							break;

						case 2:
							showMessage(239, menuId);
							break;

						case 4:
							setMenu(8);
							break;

						case 5:
							playerCount = 2;
							setMenu(2);
							break;

						case 6:
							playerCount = 3;
							setMenu(2);
							break;

						case 7:
							playerCount = 4;
							setMenu(2);
							break;

						case 10:
							setMenu(0);
							break;

						case 12:
							setState(6);
							break;

						case 13:
							setListIndex(0);
							break;

						case 14:
							if (currentSlot == -1) {
								setMenu(1);
							}
							else {
								menuController.gameInProgress = false;
								loadSlot();
							}
							break;

						// Toggle items rebuild the menu and then select the opposite item, so the
						// cursor stays on the toggle that replaced the one pressed.
						case 15:
							soundEnabled = true;
							playSound(2);
							setMenu(menuId);
							menu.setSelected(16);
							break;

						case 16:
							soundEnabled = false;
							setMenu(menuId);
							menu.setSelected(15);
							break;

						case 17:
							// Either sound choice starts the splash sequence at state 1 and turns
							// saving on.
							soundEnabled = true;
							setState(1);
							saved = true;
							break;

						case 18:
							soundEnabled = false;
							setState(1);
							saved = true;
							break;

						case 19:
							showMessage(241, menuId);
							break;

						case 21:
						case 22:
						case 23:
						case 24:
							// e.g. option 23 gives color 2.
							chosenColor = (selected - 21);
							setMenu(7);
							break;

						case 25:
						case 26:
						case 27:
						case 28:
							chosenCareer = (selected - 25);
							saveGame();
							// state is assigned directly here, so setState's state 6 branch
							// (menuController.onEnter) does not run before setChoices.
							state = 6;
							menuController.setChoices(playerCount, chosenColor, chosenCareer);
							break;

						case 29:
							GameEngine.quit();
							break;

						case 30:
							debugOverlay = true;
							setMenu(menuId);
							menu.setSelected(31);
							break;

						case 31:
							debugOverlay = false;
							setMenu(menuId);
							menu.setSelected(30);
							break;

						case 32:
							setMenu(previousMenuId);
							break;

						case 34:
							currentSlot = 0;
							loadSlot();
							break;

						case 35:
							currentSlot = 1;
							loadSlot();
							break;

						case 36:
							currentSlot = 2;
							loadSlot();
							break;

						case 37:
							currentSlot = 3;
							loadSlot();
							break;

						case 38:
							currentSlot = 4;
							loadSlot();
							break;

						case 39:
							setMenu(10);
							break;

						case 40:
							vibrationEnabled = true;
							vibrate();
							setMenu(menuId);
							menu.setSelected(41);
							break;

						case 41:
							vibrationEnabled = false;
							setMenu(menuId);
							menu.setSelected(40);
							break;
					}
				}

				// Back works only while the right icon is shown; see setState's state 5 icons.
				if (key == backKey && rightIconIndex != -1) {
					switch (menuId) {
						case 0:
							setMenu(8);
							break;

						case 1:
						case 4:
							if (currentSlot == -1) {
								setMenu(0);
							}
							else {
								setMenu(9);
							}
							break;

						case 2:
							setMenu(1);
							break;

						case 3:
							setState(6);
							break;

						case 7:
							setMenu(2);
							break;

						case 8:
							setMenu(previousMenuId);
							break;

						case 9:
							setMenu(10);
							break;

						case 10:
							setMenu(0);
							break;
					}
				}
				break;

			case 6:
				menuController.handleKey(key);
				return;

			case 7:
				if (key == backKey) {
					setMenu(3);
				}
				else if (key == Canvas.LEFT) {
					listIndex--;
					if (listIndex < 0) {
						// Left wraps from the first entry to the last, and Right wraps from the
						// last to the first.
						listIndex = menuController.entryCount - 1;
					}
					setListIndex(listIndex);
				}
				else if (key == Canvas.RIGHT) {
					listIndex++;
					if (listIndex >= menuController.entryCount) {
						listIndex = 0;
					}
					setListIndex(listIndex);
				}
				break;

			case 8:
				// With an option list open, Left and Right cycle its options and OK closes it and
				// opens the main menu; back is ignored until it is closed.
				if (menuController.open) {
					if (key == Canvas.LEFT) {
						menuController.optionMenu.selected--;
						if (menuController.optionMenu.selected < 0) {
							// The option list wraps using the board's itemCount. The scroll
							// resets because the new option has its own text.
							menuController.optionMenu.selected = ((Board) menuController.optionMenu).itemCount - 1;
						}
						scrollOffset = 0;
					}
					else if (key == Canvas.RIGHT) {
						menuController.optionMenu.selected++;
						if (menuController.optionMenu.selected >= ((Board) menuController.optionMenu).itemCount) {
							menuController.optionMenu.selected = 0;
						}
						scrollOffset = 0;
					}
					else if (key == okKey) {
						menuController.open = false;
						setMenu(0);
					}
				}

				if (key == backKey) {
					if (!menuController.open) {
						setMenu(returnMenuId);
					}
				}
				else if (key == Canvas.UP) {
					scrollOffset--;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
				else if (key == Canvas.DOWN) {
					// getMaxScroll is worked out from the current messageText, so the limit
					// follows whichever text paint last put there.
					scrollOffset++;
					int maxScroll = getMaxScroll();
					if (scrollOffset > maxScroll) {
						scrollOffset = maxScroll;
					}
				}
				break;
		}
	}

	public final void setIcons(int leftIndex, int rightIndex)
	{
		leftIconIndex = leftIndex;
		rightIconIndex = rightIndex;
	}

	public final void paint(Painter painter)
	{
		int width = getScreenWidth();
		int height = getScreenHeight();
		// The clip covers the full canvas so the icon bar below getScreenHeight can still be drawn.
		painter.setClip(0, 0, width, super.getScreenHeight());

		switch (state) {
			case 1:
			case 2:
			case 3:
				// The splash screens tile the menu background, which load() fetches before state 1
				// is reached.
				images[5].drawTiled(painter, 0, 0, getScreenWidth(), getScreenHeight());
				if (splashImage != null) {
					splashImage.drawAnchored(painter, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;

			case 5:
				menu.paint(painter);
				break;

			case 6:
				menuController.paint(painter);
				break;

			case 7:
				paintFrame(painter, false);

				font.alignment = 2;
				font.alignment = 2;
				font.drawLines(painter, listText, width / 2, 4);
				font.alignment = 0;

				// Puts the arrows just above the frame's bottom edge: 4 for the frame inset, 2 for
				// the border and 2 of padding.
				int arrowY = getScreenHeight() - 4 - 2 - images[2].getHeight() - 2;
				paintArrows(painter, arrowY);
				barDirty = true;
				break;

			case 8:
				int menuWidth = getScreenWidth();
				int menuHeight = getScreenHeight();
				OptionMenu optionMenu = menuController.optionMenu;

				if (menuController.open) {
					RaceGame currentGame = (RaceGame) GameEngine.getCurrent();
					BitmapFont menuFont = currentGame.font;

					painter.setColor(0xFFFFCC);
					painter.fillRect(0, 0, menuWidth, menuHeight);

					int titleY = 0;
					titleY += menuFont.lineHeight / 2;

					// Nothing else is drawn while no option title is selected
					if (optionMenu.selected < 0 || optionMenu.items[optionMenu.selected] == null) {
						break;
					}
					menuFont.alignment = 2;

					int titleWidth = menuFont.measureWidth(optionMenu.items[optionMenu.selected]);
					// 22 covers the two 11-pixel end caps that paintTitleBar draws around the
					// tiled middle.
					int barWidth = titleWidth + 22;
					int barX = (menuWidth - barWidth) / 2;

					int barY = titleY + (menuFont.lineHeight - 15) / 2;
					currentGame.paintTitleBar(painter, barX, barY, barWidth);

					if (((Board) optionMenu).itemCount > 1) {
						currentGame.paintArrows(painter, barY + (15 - currentGame.images[1].getHeight()) / 2);
					}

					menuFont.drawString(painter, optionMenu.items[optionMenu.selected], menuWidth / 2, titleY);
				}
				else {
					painter.setColor(0xFFFFFF);
					painter.fillRect(0, 0, menuWidth, menuHeight);
				}

				int visibleLines = menuHeight / this.font.lineHeight;
				int startLine = (visibleLines - 1) * scrollOffset;

				if (messageId == 240) {
					int messageX = menuWidth / 2;
					// Message 240 is centred both across and down the screen.
					int messageY = (menuHeight - messageText.pixelHeight) / 2;
					font.alignment = 2;
					font.drawLinesRange(painter, messageText, messageX, messageY, startLine, visibleLines);
					font.alignment = 0;
				}
				else if (menuController.open) {
					int x = menuWidth / 2;

					font.alignment = 2;
					// Takes the selected option's lines as the message, so scrolling and
					// getMaxScroll follow that option's text.
					messageText = menuController.optionMenu.lines[menuController.optionMenu.selected];
					font.drawLinesRange(painter, messageText, x, 20, startLine, visibleLines);
					font.alignment = 0;
				}
				else {
					font.drawLinesRange(painter, messageText, 1, 0, startLine, visibleLines);
				}
				break;
		}

		if (state == 3) {
			painter.setColor(0);
			int barY = height - 10;
			int barWidth = width - 10;
			// e.g. a 176-wide screen gives a 166-pixel bar, and after 18 of 36 images 83 pixels
			// are filled.
			int filledWidth = (barWidth * loadIndex) / imageNames.length;
			painter.drawRect(5, barY, barWidth, 5);
			painter.fillRect(5, barY, filledWidth, 5);
		}

		// The bar sits in the 14 pixels that getScreenHeight leaves out.
		int tabY = super.getScreenHeight() - 14;
		if (leftIconIndex != -1 || rightIconIndex != -1) {
			if (!barDirty) {
				painter.setColor(0x971168);
				painter.fillRect(0, tabY, width, 14);
				painter.setColor(0xFF21CD);
				painter.drawLine(0, tabY, width, tabY);
				painter.setColor(0x4B0831);
				painter.drawLine(0, tabY + 14, width, tabY + 14);
			}

			barDirty = false;

			int iconY = super.getScreenHeight() - 14 + 2;
			if (leftIconIndex != -1) {
				images[leftIconIndex].draw(painter, 2, iconY);
			}
			if (rightIconIndex != -1) {
				int screenWidth = getScreenWidth();
				int iconX = screenWidth - images[rightIconIndex].getWidth() - 2;
				images[rightIconIndex].draw(painter, iconX, iconY);
			}
		}

		if (state == 8) {
			GameImage upArrow = images[34];
			GameImage downArrow = images[35];

			int contentWidth = upArrow.getWidth() + downArrow.getWidth() + 2;
			int leftArrowX = (width - contentWidth) / 2;
			int rightArrowX = leftArrowX + upArrow.getWidth() + 2;
			int arrowY = tabY + (14 - upArrow.getHeight()) / 2;

			// Each arrow shows only when there is a page in its direction.
			if (scrollOffset > 0) {
				upArrow.draw(painter, leftArrowX, arrowY);
			}

			int maxScroll = getMaxScroll();
			if (scrollOffset < maxScroll) {
				downArrow.draw(painter, rightArrowX, arrowY);
			}
		}
	}

	private int getMaxScroll()
	{
		int visibleLines = getScreenHeight() / font.lineHeight;
		int maxScroll = visibleLines - 1;
		int totalLines = messageText.pixelHeight / font.lineHeight;
		int pageCount = totalLines / maxScroll;

		if (pageCount * maxScroll >= totalLines - 1) {
			pageCount--;
		}

		return pageCount;
	}

	/**
	 * The blink timer, shared by every caller, flips every 325 ms and moves both arrows 3 pixels
	 * inward, which makes them pulse.
	 */
	public final void paintArrows(Painter painter, int y)
	{
		if (blinkTimer.isExpired()) {
			blinkTimer.start(325);
			blinkOn = !blinkOn;
		}

		int x = getScreenWidth() - 8 - images[2].getWidth();
		int offset = 0;

		if (blinkOn) {
			offset = 3;
		}

		int leftX = offset + 8;
		int rightX = x - offset;

		images[1].draw(painter, leftX, y);
		images[2].draw(painter, rightX, y);
	}

	public final void paintFrameBorder(Painter painter)
	{
		paintFrame(painter, true);
	}

	/**
	 * With partial true the frame stops above the icon bar; otherwise it uses the full canvas. The
	 * corners sit 4 pixels in and take 8-pixel offsets. Two overlapping fills form a plus shape
	 * between them, and the lines draw the edges, with a black lowest line.
	 */
	private void paintFrame(Painter painter, boolean partial)
	{
		int width = getScreenWidth();
		int height = partial ? getScreenHeight() : super.getScreenHeight();

		images[5].drawTiled(painter, 0, 0, width, height);

		int innerHeight = height + 2;
		int bottomY = innerHeight - 4 - 8;
		int rightX = width - 4 - 8;
		int innerWidth = width - 8;
		int innerHeightTrimmed = innerHeight - 8;

		images[8].draw(painter, 4, 4);
		images[9].draw(painter, rightX, 4);
		images[6].draw(painter, 4, bottomY);
		images[7].draw(painter, rightX, bottomY);

		painter.setColor(0xFFFFCC);
		painter.fillRect(4, 12, innerWidth, innerHeightTrimmed - 16);
		painter.fillRect(12, 4, innerWidth - 16, innerHeightTrimmed);

		painter.setColor(0x7F8166);
		painter.drawLine(4, 12, 4, bottomY);
		painter.drawLine(rightX + 8 - 1, 12, rightX + 8 - 1, bottomY);
		painter.drawLine(12, 4, rightX, 4);
		painter.drawLine(12, (bottomY + 8) - 2, rightX, (bottomY + 8) - 2);

		painter.setColor(0);
		painter.drawLine(12, (bottomY + 8) - 1, rightX, (bottomY + 8) - 1);
	}

	/**
	 * Draws the left cap at x, the right cap 11 pixels before the end and tiles the middle piece
	 * 15 pixels high between them.
	 */
	public final void paintTitleBar(Painter painter, int x, int y, int width)
	{
		images[23].draw(painter, x, y);
		images[25].draw(painter, (x + width) - 11, y);
		images[24].drawTiled(painter, x + 11, y, width - 22, 15);
	}

	public final void update()
	{
		switch (state) {
			case 1:
				if (splashTimer.isExpired()) {
					setState(2);
				}
				break;

			case 2:
				if (splashTimer.isExpired()) {
					setState(3);
				}
				break;

			// One image per tick lets the progress bar in paint advance; once every name has been
			// handled the main menu opens.
			case 3:
				if (loadIndex >= imageNames.length) {
					setMenu(0);
				}
				else {
					if (images[loadIndex] == null) {
						String prefix = (loadIndex == 14) ? getLanguagePrefix() : "";
						String imageFile = prefix + imageNames[loadIndex];
						images[loadIndex] = GameImage.load(imageFile);
					}
					loadIndex++;
				}
				break;

			case 6:
				menuController.tick();
				break;
		}
	}

	/**
	 * Saves on every pause and pauses the controller only while it is running.
	 */
	public final void onPause()
	{
		saveGame();
		if (state == 6) {
			menuController.pause();
		}
	}

	/**
	 * Writes the language int, the vibration flag and then the controller's data, in the order
	 * loadGame reads them back. Nothing is written until saved is set, and any exception is
	 * dropped.
	 */
	public final void saveGame()
	{
		if (!saved) {
			return;
		}

		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(buffer);

			data.writeInt(Session.getLanguage());
			data.writeBoolean(vibrationEnabled);

			menuController.save(data);

			byte[] bytes = buffer.toByteArray();
			saveData(bytes);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Reads in saveGame's order. On an exception it returns false, and fields read before the
	 * failure keep their new values.
	 */
	private boolean loadGame()
	{
		try {
			byte[] bytes = loadResource(null);
			if (bytes == null) {
				return false;
			}

			ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
			DataInputStream data = new DataInputStream(buffer);

			currentSlot = data.readInt();
			vibrationEnabled = data.readBoolean();

			menuController.load(data);

			saved = true;
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reuses the slot's buffer once it exists and clears it before use. On overflow, stackTop is
	 * left at 16 after the fatal message.
	 */
	public static void pushStringBuffer()
	{
		stackTop++;
		if (stackTop >= 16) {
			GameEngine.showFatal("working string overflow.");
			return;
		}

		if (stringStack[stackTop] == null) {
			stringStack[stackTop] = new TextString(8, 0);
		}

		stringStack[stackTop].clear(0);
	}

	/**
	 * Returns a copy, so the slot's buffer can be reused by the next push.
	 */
	public static TextString popString()
	{
		if (stackTop < 0) {
			GameEngine.showFatal("working string overflow.");
			return null;
		}

		TextString result = stringStack[stackTop].copy();
		stackTop--;
		return result;
	}

	/**
	 * Every append goes to the buffer at the top of the stack, so pushStringBuffer must come
	 * first.
	 */
	public static void appendText(String text)
	{
		TextString textString = new TextString(text);
		appendString(textString);
	}

	public static void appendStringId(int stringId)
	{
		TextString str = Session.loadText(stringId, null);
		appendString(str);
	}

	public static void appendSpace()
	{
		appendString(spaceText);
	}

	public static void appendBar()
	{
		appendString(barText);
	}

	/**
	 * The buffer grows to at least 1024 characters: e.g. 10 held plus 5 new still asks for 1024.
	 * Only a longer total asks for exactly its own length.
	 */
	public static void appendString(TextString str)
	{
		int currentLength = stringStack[stackTop].getLength();
		int newLength = currentLength + str.getLength();
		int requiredCapacity = newLength;

		if (newLength < 1024) {
			requiredCapacity = 1024;
		}

		// A replacement buffer takes over the text already collected in this slot.
		if (stringStack[stackTop] == null || stringStack[stackTop].capacity() < requiredCapacity) {
			stringStack[stackTop] = new TextString(requiredCapacity, 0).append(stringStack[stackTop]);
		}

		stringStack[stackTop] = stringStack[stackTop].append(str);
	}

	/**
	 * The format text is loaded by id, and TextString.format fills in its arguments; formatTwo and
	 * formatThree work the same way with more arguments.
	 */
	public final TextString formatOne(int formatId, TextString argument)
	{
		TextString[] args = new TextString[1];
		args[0] = argument;

		TextString format = Session.loadText(formatId, null);
		return format.format(args);
	}

	public final TextString formatTwo(int formatId, TextString first, TextString second)
	{
		TextString[] args = new TextString[2];
		args[0] = first;
		args[1] = second;

		TextString format = Session.loadText(formatId, null);
		return format.format(args);
	}

	public final TextString formatThree(int formatId, TextString first, TextString second, TextString third)
	{
		TextString[] args = new TextString[3];
		args[0] = first;
		args[1] = second;
		args[2] = third;

		TextString format = Session.loadText(formatId, null);
		return format.format(args);
	}
}
