// Stand-in for the device's vibration control, which no registry serves: it hands the request to
// MIDP's Display.vibrate for the running MIDlet.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
	// Frequency is ignored, unlike on Nokia devices.
	Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration);
    }
}
