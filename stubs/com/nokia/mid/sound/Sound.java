// Stand-in for the device's ringtone player, which no registry serves: it keeps the tune's bytes
// and its playing state, but the emulated phone makes no sound.
package com.nokia.mid.sound;

public class Sound
{
    private final byte[] data;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
	this.data = data;
    }

    public void setGain(int gain)
    {
	this.gain = gain;
    }

    public void play(int loops)
    {
	playing = data.length > 0 && gain > 0;
    }

    public void stop()
    {
	playing = false;
    }
}
