package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API, which no registry serves. The phone's speaker is its own
 * device, which the emulator does not have, so a Sound keeps its tune and plays nothing here.
 */
public class Sound
{
	private byte[] data;

	private int type;

	public Sound(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void play(int loops)
	{
	}

	public void stop()
	{
	}
}
