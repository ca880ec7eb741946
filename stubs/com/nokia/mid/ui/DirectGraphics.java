// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): image drawing with a manipulation,
// done through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	// manipulation 8192 flips the image horizontally, 0 draws it as it is
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		// Only 8192 (horizontal flip) is mapped. A vertical flip or rotation draws unchanged here,
		// unlike on Nokia phones.
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				manipulation == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
