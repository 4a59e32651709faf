// Stand-in for the device's ringtone player, which no registry serves: the emulated phone has no
// ringtone player, so a tune is taken and nothing sounds.
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type)
    {
    }

    public void setGain(int gain)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}
