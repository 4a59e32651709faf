/*
 * Full-screen canvas that passes show, hide and key events to Engine.secondaryClue and paints into
 * a shared 128x160 offscreen image, which it then copies to the screen. Under Engine.lock, paint
 * sets bounds from four shorts of Engine.currentNode, read on the first paint only, clears that
 * area when asked, and calls Engine.paint. Afterwards the dirty flag of secondaryClue sets
 * Engine.enabled and the root's second short slot.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends FullCanvas
{
    private short clipY;
    private short clipWidth;
    private short clipHeight;
    private Unit renderState;
    private boolean initialized;
    private short clipX;
    public int frameTicks;

    public GameCanvas2()
    {
	// The image and its Graphics are static and made only once, so every canvas draws into the
	// same buffer.
	if (Engine.image == null)
	{
	    Engine.image = Image.createImage(128, 160);
	    Engine.graphics = Engine.image.getGraphics();
	}
	this.renderState = Engine.currentNode;
    }

    public final void hideNotify()
    {		
	Helper.initTimestamp(Engine.secondaryClue);
	Engine.secondaryClue.hidden = true;
    }

    public final void showNotify()
    {
	Engine.secondaryClue.onShow();
	Engine.queueSoundEvent((short) 7, (short) 0, (short) 0, Engine.secondaryClue);
    }

    public final void sizeChanged(int width, int height)
    {
    }

    public final void keyPressed(int key)
    {
	// The key code is split into its high and low 16 bits, so for key -1 both halves are -1.
	Engine.queueSoundEvent((short) 1, (short) (key >> 16), (short) key, Engine.secondaryClue);
    }

    public final void keyReleased(int key)
    {
	Engine.queueSoundEvent((short) 2, (short) (key >> 16), (short) key, Engine.secondaryClue);
    }

    public final void paint(final Graphics graphics)
    {
	final Graphics bufferGraphics = Engine.graphics;
	synchronized (Engine.lock)
	{
	    if (!this.initialized)
	    {
		final short[] shorts = Engine.getShorts(Engine.currentNode);
		this.clipX = shorts[0];
		this.clipY = shorts[1];
		this.clipWidth = shorts[2];
		this.clipHeight = shorts[3];
		this.initialized = true;
	    }
	    Board.setBounds(this.clipX, this.clipY, this.clipWidth, this.clipHeight, this.renderState);
	    this.renderState.slots[1] = bufferGraphics;
	    final Unit currentNode = Engine.currentNode;
	    // A positive counter clears the area once per paint and counts down until it reaches zero.
	    if (currentNode.intSlots[0] > 0)
	    {
		currentNode.intSlots[0] = currentNode.intSlots[0] - 1;
		final short[] vec3 = Helper.makeShortVec3(0, 0, 0);
		final short x = Engine.getShorts(Engine.currentNode)[0];
		final short y = Engine.getShorts(Engine.currentNode)[1];
		final short width = Engine.getShorts(Engine.currentNode)[2];
		final short height = Engine.getShorts(Engine.currentNode)[3];
		// The current colour is saved here and restored after the fill, keeping only its low 24
		// bits.
		final int color = ((Graphics) currentNode.slots[1]).getColor();
		Helper.setClipRect(x, y, width, height, currentNode);
		Helper.setColor(vec3[0], vec3[1], vec3[2], currentNode);
		Board.fillRect(x, y, width, height, currentNode);
		((Graphics) currentNode.slots[1]).setColor(color & 0xFFFFFF);
	    }
	    Engine.paint(currentNode, Engine.getGameRoot());
	    // This slot is reset on every paint and is set to 1 below only when secondaryClue was
	    // dirty and the board node's first slot is active.
	    Engine.getGameRoot().shortSlots[1] = 0;
	}
	Engine.enabled = false;
	if (Engine.secondaryClue.dirty)
	{
	    Engine.enabled = true;
	    if (Engine.isActive((Unit) Engine.boardNode.slots[0]))
	    {
		Engine.getGameRoot().shortSlots[1] = 1;
	    }
	    Engine.secondaryClue.dirty = false;
	}
	// The buffer is drawn from the top-left corner.
	graphics.drawImage(Engine.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
