/*
 * Abstract game base that keeps key state, frame timing, random numbers, a fatal-error state, a
 * small sound table and a one-record save store. It calls empty hooks that a subclass fills in.
 * init must run first: it registers the instance as current, puts a GameCanvas on the display,
 * fills the key-code table and calls load. After that, the game thread calls updateFrame, which
 * runs update and then clears key hits, while the canvas calls drawFrame and the key handlers. The
 * shared static lock keeps these calls from overlapping with the MIDlet's lifecycle methods.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public abstract class GameEngine 
{
    /**
     * FGApp's lifecycle methods hold this lock, as do drawing, key handling and updates here, so
     * none of them overlap.
     */
    protected static final Object lock = new Object();
    private static GameEngine current = null;
    /**
     * keyDown, keyHit and keyCodes are parallel arrays, where entry i holds the state of the key
     * whose code is keyCodes[i]. keyHit stays set from a press until the end of the next update.
     */
    private boolean[] keyDown = new boolean[20];
    private boolean[] keyHit = new boolean[20];
    protected int[] keyCodes = new int[20];
    private boolean fatal = false;
    private String fatalMessage = null;
    public GameCanvas screen;
    public boolean rendering = false;
    /**
     * These stay -1 until setClipWidth and setClipHeight are called, and drawFrame clips to them.
     */
    private int clipWidth = -1;
    private int clipHeight = -1;
    private int screenWidth = -1;
    private int screenHeight = -1;
    private int randomSeed;
    private long lastTickTime;
    private long frameDelta;
    private Painter renderer = new Painter();
    public boolean finished;
    private boolean paused = false;
    /**
     * sounds and soundIds are parallel arrays with room for 16. soundCount is the next free entry,
     * and playingSound is the index of the last sound played, or -1.
     */
    private int soundCount;
    private int playingSound = -1;
    private Sound[] sounds = new Sound[16];
    private int[] soundIds = new int[16];

    public void load()
    {
    }

    public void handleKey(int key)
    {
    }

    public void paint(Painter painter)
    {
    }

    public void update()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    public static GameEngine getCurrent()
    {
        return current;
    }

    public static void showFatal(String message)
    {
        // This needs init to have set current. Only the first message is kept, and later calls
        // return at once.
        if(current.fatal)
        {
            return;
        }
        if(message == null)
        {
            current.fatalMessage = "Unspecified Fatal Error.";
        } else
        {
            current.fatalMessage = message;
        }
        current.fatal = true;
        try
        {
            // The throw and catch only print a stack trace that shows where the fatal call came
            // from. The message here is the one passed in, even when it is null.
            throw new RuntimeException("Fatal called: " + message);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final int getScreenWidth()
    {
        return screenWidth;
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    public static void quit()
    {
        try
        {
            FGApp.instance.destroyApp(true);
            FGApp.instance.notifyDestroyed();
        }
        catch(MIDletStateChangeException midletstatechangeexception) { }
    }

    // Linear congruential generator; yields a value in 0..32767.
    public final int nextRandom()
    {
        // The seed wraps modulo 2^32. Dividing by 0x10000 takes the high bits, the remainder keeps
        // 15 of them and the sign is dropped: a seed of 0x12345678 gives 0x1234, which is 4660.
        randomSeed = randomSeed * 1103515245 + 12345;
        final int i = (randomSeed / 0x10000) % 32768;
        return i >= 0 ? i : -i;
    }

    public GameEngine()
    {
	this.paused=false;
	this.playingSound=-1;
        // The seed comes from the clock, so the sequence differs between runs.
        randomSeed = (int)System.currentTimeMillis();
    }

    // Releasing a key clears the state of all keys.
    private void setKeyState(int keyCode, boolean pressed)
    {
        if(!pressed)
        {
            clearKeyStates();
        }
        // Every entry with a matching code is updated, so a code listed twice sets both entries.
        for(int i = 0; i < 20; i++)
        {
            if(keyCodes[i] == keyCode)
            {
                keyDown[i] = pressed;
                if(pressed)
                {
                    keyHit[i] = true;
                }
            }
        }
    }

    private void clearKeyStates()
    {
        for(int i = 0; i < 20; i++)
        {
            keyDown[i] = false;
        }

    }

    private void clearKeyHits()
    {
        for(int i = 0; i < 20; i++)
        {
            keyHit[i] = false;
        }
    }

    public final void init()
    {
        current = this;
        screen = new GameCanvas(this);
        FGApp.instance.display.setCurrent(screen);
        lastTickTime = System.currentTimeMillis();
        keyCodes[0] = Canvas.KEY_NUM1;
        keyCodes[1] = Canvas.KEY_NUM2;
        keyCodes[2] = Canvas.KEY_NUM3;
        keyCodes[3] = Canvas.KEY_NUM4;
        keyCodes[4] = Canvas.KEY_NUM5;
        keyCodes[5] = Canvas.KEY_NUM6;
        keyCodes[6] = Canvas.KEY_NUM7;
        keyCodes[7] = Canvas.KEY_NUM8;
        keyCodes[8] = Canvas.KEY_NUM9;
        keyCodes[9] = Canvas.KEY_NUM0;
        keyCodes[10] = Canvas.KEY_STAR;
        keyCodes[11] = Canvas.KEY_POUND;
        keyCodes[12] = Canvas.LEFT;
        keyCodes[13] = Canvas.RIGHT;
        keyCodes[14] = Canvas.UP;
        keyCodes[15] = Canvas.DOWN;
        // Entries 16 to 19 hold raw negative codes. Because the key handlers map -8 to -7 before
        // lookup, a -8 press lands on entry 17.
        keyCodes[16] = -6;
        keyCodes[17] = -7;
        keyCodes[18] = -5;
        keyCodes[19] = -8;
        clearKeyStates();
        clearKeyHits();
        screenWidth = 128;
        screenHeight = 160;
        soundCount = 0;
        load();
    }

    public static String getAppProperty(String propertyName)
    {
        return FGApp.instance.getAppProperty(propertyName);
    }

    public final void drawFrame(Graphics graphics)
    {
	if(this.paused) return;
	// Painting happens only while FGApp's loop has set rendering, so a repaint from anywhere else
	// draws nothing.
	if(!this.rendering) return;
        if(fatal)
        {
            graphics.setColor(0xffffff);
            // In the fatal state the area is just filled white, using the screen's width and the
            // clip's height.
            graphics.fillRect(0, 0, screenWidth, clipHeight);
            return;
        }
        synchronized(lock)
        {
            graphics.setClip(0, 0, clipWidth, clipHeight);
            renderer.setGraphics(graphics);
            paint(renderer);
        }
    }

    public final void handleKeyPressed(int keyCode)
    {
	if(this.paused) return;
	// Codes -10, -11 and 0 are ignored before the lock is taken.
	if(keyCode==-11 || keyCode==-10) return;
	if(keyCode==0) return;

	synchronized(lock)
	{
	    // Key code -8 is handled like -7.
	    if(keyCode==-8)
		keyCode=-7;
	    // Once the game is fatal, any key press quits the application.
	    if(fatal)
	    {
		GameEngine.quit();
                return;
	    }
	    setKeyState(keyCode, true);
	    handleKey(keyCode);
	}
    }

    public final void handleKeyReleased(int keyCode)
    {
	if(this.paused) return;
	if(keyCode==-11 || keyCode==-10) return;
	if(keyCode==0) return;

        synchronized(lock)
        {
	    if(keyCode==-8)
		keyCode=-7;
	    setKeyState(keyCode, false);
	}
    }

    public final void updateFrame()
    {
	if(this.paused) return;
        if(fatal)
        {
            showFatalAlert();
            return;
        }
        synchronized(lock)
        {
            frameDelta = System.currentTimeMillis() - lastTickTime;
            // When no time has passed since the last tick, the frame is skipped and key hits stay
            // in place for the next update.
            if(frameDelta <= 0L)
            {
                return;
            }
            lastTickTime = System.currentTimeMillis();
            update();
            // Hits are cleared after update, so each press shows up as a hit in one update.
            clearKeyHits();
            return;
        }
    }

    public final void pause()
    {
	if(this.paused) return;
	this.paused=true;
	onPause();	
    }

    public final void resume()
    {
	if(!this.paused) return;
	this.paused=false;
	// The clock is reset so that the time spent paused does not count toward the next frame delta.
	this.lastTickTime = System.currentTimeMillis();
    }

    public final void destroy()
    {
	// Setting finished ends FGApp's loop after its current frame.
	this.finished=true;
	onDestroy();	
    }

    public final void showFatalAlert()
    {
        final Alert alert = new Alert("Fatal");
        alert.setString(fatalMessage);
        // The loop below never ends, so the calling thread blocks here for good.
        alert.setTimeout(Alert.FOREVER);
        FGApp.instance.display.setCurrent(alert);
        do
        {
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception exception) { }
        } while(true);
    }

    // A null name reads the saved game from the record store.
    public final byte[] loadResource(String resourceName)
    {
	if(resourceName==null)
	{
	    RecordStore store=null;
	    try
	    {
		// Opening with false does not create the store, so a missing store throws and gives null.
		// Otherwise record 1 is returned if any record exists.
		store=RecordStore.openRecordStore("savefile", false);
		if(store.getNumRecords()>0)
		    return store.getRecord(1);
		else return null;
	    }
	    catch(Exception e)
	    {
		return null;
	    }
	    finally
	    {
		if(store!=null)
		{
		    try { store.closeRecordStore(); }
		    catch(Exception e) {}
		}
	    }
	}
        // Names are looked up from the root of the application's resources.
        final String s = "/" + resourceName;
        final InputStream inputStream;
        if((inputStream = getClass().getResourceAsStream(s)) == null)
        {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        try
        {
            final int available;
            // If available() reports nothing, the stream is read one byte at a time into a growing
            // buffer.
            if ((available = dataInputStream.available()) <= 0)
            {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                while ( (read = dataInputStream.read()) != -1)
                {
                    byteArrayOutputStream.write(read);
                }
                return byteArrayOutputStream.toByteArray();
            }
            final byte[] buff = new byte[available];
            dataInputStream.readFully(buff, 0, available);
            // available() may tell less than the whole size; then the rest is read on to the end.
            int read;
            if ((read = dataInputStream.read()) != -1)
            {
                final ByteArrayOutputStream rest = new ByteArrayOutputStream();
                rest.write(buff, 0, available);
                do rest.write(read); while ((read = dataInputStream.read()) != -1);
                return rest.toByteArray();
            }
            return buff;
        }
        catch(Exception ex)
        {
            // Any read error gives null, the same as a missing resource.
            return null;
        }
        finally
        {
            try { dataInputStream.close(); }
            catch(Exception e) {}
        }
    }

    public final void saveData(byte[] data)
    {
	RecordStore store=null;
	try
	{
	    // Opening with true creates the store on the first save. Record 1 is replaced if it exists
	    // and added otherwise, and errors are dropped silently.
	    store=RecordStore.openRecordStore("savefile", true);
	    if(hasRecord(store, 1))
		store.setRecord(1,data,0,data.length);
	    else store.addRecord(data,0,data.length);
	}
	catch(Exception exc) {}
	finally
	{
	    if(store!=null)
		try { store.closeRecordStore(); } catch(Exception e) {}
	}
    }

    private static boolean hasRecord(RecordStore store, int index)
    {
	try
	{
	    // Existence is judged by whether asking for the size of record 1 throws.
	    store.getRecordSize(1);
	    return true;
	}
	catch(Exception e)
	{
	    return false;
	}
    }

    public final void loadSound(String fileName, int id)
    {
        byte[] data;
        // A missing resource is skipped without error.
        if((data = loadResource(fileName)) == null)
        {
            return;
        }
        try
        {
            // If this fails, showFatal is called and the entry is not counted, so the next load
            // reuses it.
            sounds[soundCount] = new Sound(data, 1);
            sounds[soundCount].setGain(255);
        }
        catch(Exception exception)
        {
            showFatal(exception.toString());
            return;
        }
        soundIds[soundCount] = id;
        soundCount++;
    }

    public void playSound(int id)
    {
        int found = -1;
        // The first entry with the id wins, and an unknown id plays nothing.
        for(int i = 0; i < soundCount; i++)
        {
            if(soundIds[i] == id)
            {
                found = i;
                break;
            }
        }

        if(found == -1)
        {
            return;
        }
        sounds[found].play(1);
        playingSound = found;
    }

    public final void stopSound()
    {
        if(playingSound != -1)
        {
            // This stops only the sound that playSound started last.
            sounds[playingSound].stop();
        }
        playingSound = -1;
    }

    static int getClipWidth(GameEngine engine)
    {
        return engine.clipWidth;
    }

    /**
     * These static accessors set the clip size that drawFrame uses, and each setter returns the
     * value it stored.
     */
    static int setClipWidth(GameEngine engine, int width)
    {
        return engine.clipWidth = width;
    }

    static int setClipHeight(GameEngine engine, int height)
    {
        return engine.clipHeight = height;
    }
}
