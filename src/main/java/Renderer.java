import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the loading screen, the scrolling arena with its sprites, the HUD and the end screen
public class Renderer {

	GameCanvas canvas;
	int width;
	int height;

	Graphics graphics;  // paint's Graphics, set and cleared by GameCanvas.paint
	Image background;   // loading screen picture
	boolean ready = false;  // set by prepare()

	int level;
	byte[] map;  // 48 x 29 tiles, row order
	TileMapView view;
	Image tiles;
	Image bullImage;
	Image playerImage;
	Image pointImage;

	public Renderer(GameCanvas canvas, int width, int height) {
		this.canvas = canvas;
		this.width = width;
		this.height = height;
		background = loadImage("/title.png");
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			// The checked exception becomes an unchecked one that carries the resource name, so a
			// missing image stops the game.
			throw new RuntimeException(name);
		}
	}

	void clearScreen() {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0, 0, 0);
	}

	void drawLoading(int time) {
		clearScreen();
		graphics.drawImage(background, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

		// the bar under the picture fills over the first two seconds
		if (time > 2000) time = 2000;
		// The picture is centred, so this puts the bar 8 pixels below its bottom edge.
		int barY = (height + background.getHeight()) / 2 + 8;
		graphics.drawRect(width / 4, barY, width / 2, 6);
		// Halving first keeps the product small. With width 128 at one second, 64 * 1000 / 2000 =
		// 32 pixels of a 64-pixel bar are filled.
		graphics.fillRect(width / 4, barY, width / 2 * time / 2000, 6);
	}

	// floor (tile 0) inside the border ellipse of GameCanvas.update, barrier (tile 1) outside
	void buildLevel() {
		map = new byte[48 * 29];
		for (int row = 0; row < 29; row++) {
			for (int col = 0; col < 48; col++) {
				// TileMapView draws the columns from 24 on mirrored: they hold column 47 - col
				int x = (col < 24 ? col : 47 - col) * 8 + 4;
				int dx = 8 + x - 191;
				int dy = 10 + row * 8 + 4 - 131;
				map[col + row * 48] = (byte) (dx * dx + 4 * dy * dy <= 30784 ? 0 : 1);
			}
		}
	}

	void prepare() {
		tiles = loadImage("/tiles.png");
		bullImage = loadImage("/bull.png");
		playerImage = loadImage("/player.png");
		pointImage = loadImage("/point.png");
		view = new TileMapView();
		view.createBuffer(width, height);
		ready = true;
	}

	// shows the level message now, from the game thread
	void drawFrame() {
		// serviceRepaints blocks until paint has run, so the graphics field is set while drawing.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	void setLevel(int level) {
		this.level = level;
		view.setMap(map, 48, 29, tiles, 25);
	}

	void updateView() {
		view.setScrollPosition(canvas.cameraX, canvas.cameraY);
		view.paint(graphics);

		// The sprite frame is chosen by the column offset: frame n of a sheet starts at n times
		// the frame width.
		for (int i = 0; i < canvas.pointCount; i++) {
			// collected points have x = -1
			if (canvas.pointCoords[i << 1] > 0) {
				view.drawSprite(pointImage, canvas.animFrame * 16, 0, 16, 10, graphics,
						canvas.pointCoords[i << 1], canvas.pointCoords[(i << 1) + 1]);
			}
		}
		for (int i = 0; i < canvas.enemyCount; i++) {
			Bull bull = canvas.enemies[i];
			view.drawSprite(bullImage, bull.halfHeading * 32, 0, 32, 32, graphics, bull.x, bull.y);
		}
		view.drawSprite(playerImage, canvas.heading * 16, 0, 16, 20, graphics, canvas.playerX, canvas.playerY);

		// HUD: level, points, seconds and the damage bar (the level fails past 27)
		graphics.setClip(0, 0, width, height);
		// The level is counted from 0 and shown from 1.
		graphics.drawString(GameText.level + (level + 1) + "  " + canvas.hitCount + "/" + GameCanvas.HIT_GOAL
				+ "  " + canvas.elapsedSeconds, 2, 2, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(255, 0, 0);
		// The bar is one pixel wide per point of damage.
		graphics.fillRect(2, 16, canvas.damage, 3);
	}

	// end screen: the bull runs across under the message as frame goes from 0 to 160
	void drawOutro(int frame) {
		clearScreen();
		graphics.drawString(GameText.congratulations, width / 2, height / 2 - 16, Graphics.HCENTER | Graphics.TOP);
		// The bull moves from x = -32 at frame 0 to x = width at frame 160, so it starts and ends
		// off screen. With width 128, frame 80 gives x = 48.
		int x = frame * (width + 32) / 160 - 32;
		// The clip is one 32-pixel frame wide, so only one frame of the sheet shows.
		graphics.setClip(x, height / 2 + 8, 32, 32);
		// frame 4 of the sheet faces right
		graphics.drawImage(bullImage, x - 4 * 32, height / 2 + 8, Graphics.TOP | Graphics.LEFT);
	}
}
