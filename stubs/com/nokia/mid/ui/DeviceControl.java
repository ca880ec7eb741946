// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the vibrator, which does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {

	/**
	 * This is empty here, unlike the phone's, which runs the vibrator.
	 */
	public static void startVibra(int freq, long duration) {
	}
}
