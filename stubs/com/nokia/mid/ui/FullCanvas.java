// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): a Canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		// before the subclass's field initialisers read getWidth() and getHeight()
		setFullScreenMode(true);
	}
}
