/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * The backlight and the vibrator are the phone's devices: each call prints what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
	}
}
