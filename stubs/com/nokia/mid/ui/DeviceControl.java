package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator is the
 * phone's own device, which the emulator does not have, so starting it does nothing here.
 */
public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
	}
}
