// Stand-in for the device's vibration control, which no registry serves: the emulated phone has
// no vibrator, so a request only records how long it asked for.
package com.nokia.mid.ui;

public class DeviceControl
{
    private static long vibraUntil;

    public static void startVibra(int frequency, long duration)
    {
	vibraUntil = System.currentTimeMillis() + duration;
    }
}
