/*
 * Stand-in for the Nokia UI API's Sound, a phone's own tone player, which no registry serves.
 * The game uses it only where the Mobile Media API is missing; MicroEmulator has that API, so
 * this plain stand-in keeps the tune and plays nothing. Not packed into the MIDlet jar.
 */
package com.nokia.mid.sound;

public class Sound
{
	private byte[] data;
	private int type;

	public Sound(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}
