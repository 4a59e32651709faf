import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts FGApp in MicroEmulator, as the README does but without a window, and works the phone's
 * keys. Each test class runs in its own JVM, so each starts a new phone with an empty record store.
 */
final class Phone
{
    /**
     * Key codes as the canvas takes them in keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    static RaceGame game;

    static RaceGame start()
    {
	// 128 by 160 is the screen size that pixel and paint assume.
	Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160",
	    "FGApp", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
	// The game is read only once its screen exists.
	waitFor(() -> GameEngine.getCurrent() != null && GameEngine.getCurrent().screen != null);
	game = (RaceGame) GameEngine.getCurrent();
	// State 5 shows a menu; here it is the first start's language menu.
	waitFor(() -> state() == 5);
	return game;
    }

    // Ends the MIDlet and starts it again on the same phone, whose record store it keeps.
    static void restart() throws Exception
    {
	// The same record store stays in use, so the new start finds what was saved.
	FGApp.instance.destroyApp(true);
	waitFor(() -> !FGApp.instance.isGameRunning());
	new FGApp().startApp();
	// Waits for a new engine, not the one just destroyed.
	waitFor(() -> GameEngine.getCurrent() != game && GameEngine.getCurrent().screen != null);
	game = (RaceGame) GameEngine.getCurrent();
	waitFor(() -> state() == 5);
    }

    // Starts the engine MIDlet clue as the README does, without a window; returns its canvas.
    static GameCanvas2 startClue()
    {
	Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160",
	    "clue", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
	waitFor(() -> Engine.primaryClue != null && Display.getDisplay(Engine.primaryClue).getCurrent() != null);
	return (GameCanvas2) Display.getDisplay(Engine.primaryClue).getCurrent();
    }

    // Closes the screen that clue shows with back and asks for the screen of resource n: the tests'
    // own way to show another resource, which no path of the program takes (Helper.refreshPanel
    // runs only from the root's start, and Engine.execute case 185 throws in
    // Dispatcher.attachBuffers before it picks a screen). Only one screen opens in a run, so back
    // closes only once (Board.clearOverlay sets root shortSlots[2] and nothing else clears it):
    // it is cleared first.
    static void openClueScreen(GameCanvas2 canvas, int n)
    {
	Unit root = Engine.getGameRoot();
	// Board.clearOverlay sets this and nothing clears it, so without clearing it back would close
	// no second screen.
	root.shortSlots[2] = 0;
	canvas.keyPressed(BACK);
	canvas.keyReleased(BACK);
	// Back is taken on the MIDlet's thread, hence the wait.
	waitFor(() -> root.slots[5] == null);
	Unit session = (Unit) ((Unit) root.slots[9]).slots[12];
	// Mode n - 1 names resource n: for n = 7, mode 6.
	Helper.setSize(n - 1, session);
	Helper.refreshPanel(session);
    }

    // The colour (0xRRGGBB) of one pixel of a frame that clue's canvas paints.
    static int pixel(GameCanvas2 canvas, int x, int y)
    {
	// Each call paints a new frame, so it sees the latest state.
	Image image = Image.createImage(128, 160);
	canvas.paint(image.getGraphics());
	int[] pixels = new int[1];
	image.getRGB(pixels, 0, 128, x, y, 1, 1);
	// Drops the alpha byte so colours compare as 0xRRGGBB.
	return pixels[0] & 0xffffff;
    }

    // From the first start's language menu through the splash screens to the main menu, in English.
    static RaceGame startToMainMenu()
    {
	start();
	// The first item of each menu: English, then No to sound, so sound starts off.
	press(OK);
	press(OK);
	waitFor(() -> state() == 5 && menuId() == 0);
	return game;
    }

    // From the main menu through a new game of players players into play.
    static void newGame(int players)
    {
	// Opens the player count menu, which starts on 2 players.
	press(OK);
	for (int i = 2; i < players; i++)
	{
	    press(DOWN);
	}
	// Accepts the count, then the first car, then the first career.
	press(OK);
	press(OK);
	press(OK);
	waitFor(() -> state() == 6);
    }

    // From wherever the phone is into a new game of players players on a track of the given kinds.
    static void newGameOn(int players, int... kinds)
    {
	MenuController play = (MenuController) get(game, "menuController");
	synchronized (GameEngine.lock)
	{
	    // Changed under the loop's lock so no tick sees a half set up game.
	    play.setChoices(players, 0, 0);
	    byte[] track = new byte[kinds.length];
	    for (int i = 0; i < kinds.length; i++)
	    {
		track[i] = (byte) kinds[i];
	    }
	    set(play, "track", track);
	    set(game, "state", 6);
	}
	waitFor(() -> phase() == 0);
    }

    static int phase()
    {
	return (Integer) get(get(game, "menuController"), "phase");
    }

    static void spinAndWaitFor(int phase)
    {
	press(OK);
	waitFor(() -> phase() == phase);
    }

    static void press(int keyCode)
    {
	game.screen.keyPressed(keyCode);
	game.screen.keyReleased(keyCode);
    }

    static void waitFor(BooleanSupplier condition)
    {
	// Gives up after 20 seconds, polling every 10 ms.
	long end = System.currentTimeMillis() + 20000;
	while (!condition.getAsBoolean())
	{
	    if (System.currentTimeMillis() > end)
	    {
		throw new AssertionError("timed out waiting");
	    }
	    try
	    {
		Thread.sleep(10);
	    }
	    catch (InterruptedException e)
	    {
		throw new AssertionError(e);
	    }
	}
    }

    static int state()
    {
	return (Integer) get(game, "state");
    }

    static int menuId()
    {
	return (Integer) get(game, "menuId");
    }

    static Board menu()
    {
	return (Board) get(game, "menu");
    }

    // The labels of the menu on screen, one a line.
    static String menuText()
    {
	StringBuilder text = new StringBuilder(menu().title + "\n");
	for (int i = 0; i < menu().itemCount; i++)
	{
	    text.append(menu().items[i]).append('\n');
	}
	return text.toString();
    }

    // Selects the menu item with the given option id and presses OK.
    static void choose(int optionId)
    {
	// Presses Down until the cursor rests on the id.
	while (menu().getSelected() != optionId)
	{
	    press(DOWN);
	}
	press(OK);
    }

    // Paints one frame through the game's render hook and returns the screen.
    static int[] paint()
    {
	Image image = Image.createImage(128, 160);
	// Painted under the loop's lock so the game does not change in mid frame.
	synchronized (GameEngine.lock)
	{
	    Painter painter = new Painter();
	    painter.setGraphics(image.getGraphics());
	    game.paint(painter);
	}
	int[] pixels = new int[128 * 160];
	image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
	return pixels;
    }

    static Object get(Object owner, String name)
    {
	try
	{
	    // Only fields declared on the owner's own class are found. An inherited one ends in an
	    // AssertionError.
	    Field field = owner.getClass().getDeclaredField(name);
	    field.setAccessible(true);
	    return field.get(owner);
	}
	catch (ReflectiveOperationException e)
	{
	    throw new AssertionError(e);
	}
    }

    static void set(Object owner, String name, Object value)
    {
	try
	{
	    Field field = owner.getClass().getDeclaredField(name);
	    field.setAccessible(true);
	    field.set(owner, value);
	}
	catch (ReflectiveOperationException e)
	{
	    throw new AssertionError(e);
	}
    }
}
