// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound): the tone player, which plays
// nothing here. The tone data is not decoded.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	/**
	 * This is empty, so no tone ever plays, unlike the phone's Sound.
	 */
	public void play(int loop) {
	}

	public void stop() {
	}
}
