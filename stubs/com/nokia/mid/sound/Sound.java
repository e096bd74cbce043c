/*
 * Stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The speaker is the phone's device: play prints what the phone would play.
 */
package com.nokia.mid.sound;

public class Sound {
	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		System.out.println("Sound.play: " + data.length + " bytes of tone");
	}
}
