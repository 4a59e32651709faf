/*
 * Runs the game as a MIDlet. The constructor makes a RaceGame, startApp starts a game thread or
 * resumes the running one, and pauseApp and destroyApp forward to the game under GameEngine.lock.
 * run loops over update, repaint and a 10 ms sleep until the game reports finished, and any
 * exception shows a fatal alert.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FGApp extends MIDlet implements Runnable
{
    protected Display display;
    private GameEngine game;
    private Thread gameThread;
    private boolean paused;
    public static FGApp instance;

    public FGApp()
    {
	instance=this;
	display=Display.getDisplay(this);
	game=new RaceGame();
	paused=true;
    }

    public void startApp()
    {
	try
	{
	    synchronized (GameEngine.lock)
	    {
		paused=false;
		// A live thread means the app is returning from a pause, and starting another thread here
		// would run two loops on one game.
		if(gameThread!=null && gameThread.isAlive())
		{
		    game.resume();
		    return;
		}
		gameThread=new Thread(this);
		gameThread.start();
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    GameEngine.showFatal(e.toString());
	    game.showFatalAlert();
	}
    }

    public final boolean isGameRunning()
    {
	return gameThread!=null && gameThread.isAlive();	
    }

    public void pauseApp()
    {
	try
	{
	    synchronized (GameEngine.lock)
	    {
		paused=true;
		game.pause();
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    GameEngine.showFatal(e.toString());
	    game.showFatalAlert();
	}
    }

    public final boolean isPaused()
    {
	return paused;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
	synchronized (GameEngine.lock)
	{
	    game.destroy();
	}
    }

    public void run()
    {
	try
	{
	    game.init();
	    while(true)
	    {
		game.updateFrame();
		// drawFrame draws only while rendering is set, and serviceRepaints waits for the paint to
		// finish, so all drawing happens inside this window.
		game.rendering=true;
		game.screen.repaint();
		game.screen.serviceRepaints();
		game.rendering=false;
		Thread.sleep(10);
		if (game.finished) break;
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    GameEngine.showFatal(e.toString());
	    game.showFatalAlert();
	}
    }

}
