// Stand-in for the device's full-screen canvas API, which no registry serves: a MIDP Canvas
// that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
	setFullScreenMode(true);
    }
}
