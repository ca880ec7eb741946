import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

	boolean quitRequested = false;
	
	static final int STATE_INIT = -1;
    static final int STATE_LOAD = 0;  // loading screen
    static final int STATE_MENU = 1;   // title screen, then main menu
    static final int STATE_HELP = 2;   // help text pages
    static final int STATE_CLEAR = 5;   // clear screen before loading a level
    static final int STATE_LEVEL_INFO = 6;	  // level info timer
    static final int STATE_PLAY = 7;  // game loop
    static final int STATE_LEVEL_DONE = 8;  // level completed
    static final int STATE_GAME_DONE = 9;   // game completed
    static final int STATE_NOTICE = 10;   // notice screen
    static final int STATE_OPTIONS = 11;  // in-game options
    static final int STATE_RETRY = 12;  // retry/back to title
    static final int STATE_LEVEL_LOAD = 21;  // level & map loading
	
    Renderer renderer;  // draws the screens and the level
    
	public int canvasWidth = this.getWidth();
	public int canvasHeight = this.getHeight();

	Thread gameThread;
	
	int lastKey;
	int pageIndex;

	boolean vibrationEnabled = false;
	boolean soundEnabled = true;

	// is calling option menu from level map 
	boolean fromOptions = false;

	static final int HIT_GOAL = 10;
	static final int MAX_POINTS = 10;
	
	int heading = 0;
	
	int cameraX = 0;
	int cameraY = 0;
	
	int prevPlayerX;  // player pos in previous frame
	int prevPlayerY;

	int playerX = 208;
	int playerY = 8 * 17 + 10;
	
	int deltaX = 0;  // player heading/movement delta (x/y)
	int deltaY = 0;

	// player damage counter
	int damage;
	
	// level completed/failed timer
	int phase;
	int phaseTimer;
		
	// enemies (amount and data)
	int enemyCount;
	Bull[] enemies = new Bull[10];
	Bull enemyTemplate = new Bull(this);
	
	int hitCount = 0;  // hit 10 points -> level completed
	int pointCount = 0;

	short[] pointCoords = new short[20];  // point x/y pairs

	// counters & timer
	int frameCount = 0;
	int animToggle = 0;
	int animFrame = 0;
	long levelStartTime;
	long previousFrameTime;
	long currentTime;
	long elapsedSeconds;

	// level number
	int level = 0;		  // currently loaded level

	int state = STATE_INIT;	  // game state/state machine
	int menuCursor = -1;  // selected menu entry

	int outroTimer = 0;
	int randomSeed = 0;

	// sound clips
	Sound[] sounds;
	Toro midlet;
	
	// ==================================================================
	// Simple pseudo-random generator used to place points and enemies
	// A simple as possible LCG
	// ------------------------------------------------------------------
	public int nextRandom() {
		// The int product and sum wrap silently, so the modulus 2^32 comes for free from Java's
		// 32-bit overflow. From a seed of 0, the first call returns 2531011.
		randomSeed *= 214013;  // recurrence:  X[n] = (aX[n-1] + b) mod 2^32   //
		randomSeed += 2531011;  // where X0, a, b < 2^32			
		return randomSeed;
	} 
	// ------------------------------------------------------------------
		
	void loadSounds() {
			
		// title music
		String soundData0 =
			"024A3A69D1BDC9BD7DA5B9D1C9BC0400AD18A2AC2702B02C92B027022C49C61A61981A81C49C8288C09B0AB08B126A0720A22C26C49C6288B12698718558560560698A22C49C41861C61A41661A61961561861661561581581A6288B12710618718690598698658558618598558560560698A22C49C41861C61A41661A61961561861661520000";

		// level start
		String soundData1 =
			"024A3A51D1BDC9BC04003D1C5585605605605605605605605605605605605605585985A05A05A05A05A05A05A05A05A05A0620620598552000";
			
		// last point collected (level completed)
		String soundData2 =
			"024A3A51D1BDC9BC04000F1C560558A2302AC22C00";
			
		// point collected
		String soundData3 =
			"024A3A51D1BDC9BC04000B1C4606A0A23000";
			
		String soundData4 =
			"024A3A51D1BDC9BC0400091C45AA22C000";

		// level failed
		String soundData5 =
			"024A3A51D1BDC9BC0400111CA22C4988158188116800";

		sounds = new Sound[6];

		// Each clip string is decoded twice, once for the constructor and once for init, and both
		// calls receive the same bytes.
		sounds[0] = new Sound(decodeHex(soundData0), Sound.FORMAT_TONE);
		sounds[0].init(decodeHex(soundData0), Sound.FORMAT_TONE);
		sounds[1] = new Sound(decodeHex(soundData1), Sound.FORMAT_TONE);
		sounds[1].init(decodeHex(soundData1), Sound.FORMAT_TONE);
		sounds[2] = new Sound(decodeHex(soundData2), Sound.FORMAT_TONE);
		sounds[2].init(decodeHex(soundData2), Sound.FORMAT_TONE);
		sounds[3] = new Sound(decodeHex(soundData3), Sound.FORMAT_TONE);
		sounds[3].init(decodeHex(soundData3), Sound.FORMAT_TONE);
		sounds[4] = new Sound(decodeHex(soundData4), Sound.FORMAT_TONE);
		sounds[4].init(decodeHex(soundData4), Sound.FORMAT_TONE);
		sounds[5] = new Sound(decodeHex(soundData5), Sound.FORMAT_TONE);
		sounds[5].init(decodeHex(soundData5), Sound.FORMAT_TONE);
			
		// (garbage collection)
		System.gc();
	}

	// Helper functions used by loadSounds()
	// convert a string of HEX numbers to a byte array
	private static byte[] decodeHex(String hex) {
		// Expects an even-length string of digits and uppercase A-F. Each pair becomes one byte,
		// with the high nibble first; for example, "1F" becomes 31.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			int byt = hex.charAt(i+1);
			int temp;
			
			if (byt >= '0' && byt <= '9') temp = byt - '0';
				else temp = byt - 'A' + 10;

			byt = hex.charAt(i);
			if (byt >= '0' && byt <= '9') bytes[i / 2] = (byte)(temp + (byt - '0') * 16);
				else bytes[i / 2] = (byte)(temp + (byt - 'A' + 10) * 16);
		}
		return bytes;
	}

	 // ------------------------------------------------------------------
	public void reset() {

	}

	void spawnPoint() {
		// generate random coordinates
		int newX = nextRandom() & 511;
		int newY = nextRandom() & 255;

		// Worked example: newX = 183 and newY = 126 give dist 0, which is accepted. newX = 0 gives
		// 183*183 = 33489 > 29200, which is rejected.
		int distX = 8 + newX - 191;
		int distY = 5 + newY - 131;
		int difX = distX * distX;
		int difY = distY * distY;

		int dist = difX + 4 * difY;
		// The loop has no retry limit. It ends only when a random draw lands inside the ellipse,
		// and every later nextRandom result depends on how many draws it used.
		while (dist > 14600 * 2) {
			newX = nextRandom() & 511;
			newY = nextRandom() & 255;

			distX = 8 + newX - 191;
			distY = 5 + newY - 131;
			difX = distX * distX;
			difY = distY * distY;

			dist = difX + 4 * difY;
		}

		// The ellipse keeps every stored x at 13 or more, so x never starts at 0 or below.
		// update() depends on this, because it marks a collected point by writing -1 over x.
		pointCoords[pointCount << 1] = (short) newX;		// x
		pointCoords[(pointCount << 1) + 1] = (short) newY;	// y

		// pointCoords holds 20 shorts, so pointCount must stay at or below 10. startLevel resets
		// it to 0 before spawning MAX_POINTS points.
		pointCount++;
	}

	// ------------------------------------------------------------------
	// Load level/init level data -> create new level

	private void startLevel() {

		// Puts the camera and player back at their start values so that a retry or the next level
		// never inherits the old position.
		cameraX = 191;  // center camera near player position
		cameraY = 131;

		playerX = 208;
		playerY = 146;
		
		// These counters are cleared before the points are spawned, because spawnPoint appends at
		// pointCount.
		pointCount = 0;
		hitCount = 0;
		phase = 0;
		phaseTimer = 0;

		// place the points
		for (int i = 0; i < MAX_POINTS; i++) {
			spawnPoint();
		}

		// enemies
		switch (level) {
			// levels 0 - 13

			case 0:
				// number of enemies
				enemyCount = 2;
				// Each enemy starts from Bull's own position and gets a random 0..15 offset on
				// each axis, or 0..31 for the third enemy, plus a heading of 0..15. The calls run
				// in a fixed order, so one seed always produces the same layout.
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 2;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 3;
				break;
					
			case 1:
				// number of enemies
				enemyCount = 2;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 2;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				break;
				
			case 2:
				// number of enemies
				enemyCount = 2;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 0;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				break;

			case 3:
				enemyCount = 2;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 0;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 11;
				break;
					
			case 4:
				enemyCount = 3;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 2;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 3;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 3;
				break;

			case 5:
				enemyCount = 3;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 2;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 3;
				break;

			case 6:
				enemyCount = 3;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 2;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 1;
				break;

			case 7:
				enemyCount = 3;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 0;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 9;
				break;

			case 8:
				enemyCount = 4;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 2;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 3;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 1;
				enemies[3] = new Bull(this);
				enemies[3].y += (nextRandom() & 15);
				enemies[3].x += (nextRandom() & 15);
				enemies[3].heading = (nextRandom() & 15);
				enemies[3].flags = 7;
				break;

			case 9:
				enemyCount = 4;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 2;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 1;
				enemies[3] = new Bull(this);
				enemies[3].y += (nextRandom() & 15);
				enemies[3].x += (nextRandom() & 15);
				enemies[3].heading = (nextRandom() & 15);
				enemies[3].flags = 7;
				break;

			case 10:
				enemyCount = 4;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 0;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 1;
				enemies[3] = new Bull(this);
				enemies[3].y += (nextRandom() & 15);
				enemies[3].x += (nextRandom() & 15);
				enemies[3].heading = (nextRandom() & 15);
				enemies[3].flags = 7;
				break;

			case 11:
				enemyCount = 4;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 0;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 1;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 1;
				enemies[3] = new Bull(this);
				enemies[3].y += (nextRandom() & 15);
				enemies[3].x += (nextRandom() & 15);
				enemies[3].heading = (nextRandom() & 15);
				enemies[3].flags = 3;
				break;

			case 12:
				enemyCount = 4;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 0;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 9;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 1;
				enemies[3] = new Bull(this);
				enemies[3].y += (nextRandom() & 15);
				enemies[3].x += (nextRandom() & 15);
				enemies[3].heading = (nextRandom() & 15);
				enemies[3].flags = 3;
				break;

			case 13:
				enemyCount = 4;
				enemies[0] = new Bull(this);
				enemies[0].y += (nextRandom() & 15);
				enemies[0].x += (nextRandom() & 15);
				enemies[0].heading = (nextRandom() & 15);
				enemies[0].flags = 8;
				enemies[1] = new Bull(this);
				enemies[1].y += (nextRandom() & 15);
				enemies[1].x += (nextRandom() & 15);
				enemies[1].heading = (nextRandom() & 15);
				enemies[1].flags = 9;
				enemies[2] = new Bull(this);
				enemies[2].y += (nextRandom() & 31);
				enemies[2].x += (nextRandom() & 31);
				enemies[2].heading = (nextRandom() & 15);
				enemies[2].flags = 1;
				enemies[3] = new Bull(this);
				enemies[3].y += (nextRandom() & 15);
				enemies[3].x += (nextRandom() & 15);
				enemies[3].heading = (nextRandom() & 15);
				enemies[3].flags = 3;
				break;
		}
		
		// The level clock starts only after all the random placement has finished.
		levelStartTime = System.currentTimeMillis();
	}

	// ==================================================================
	// Background thread: starts levels and drives the repaints
	// (the game logic itself runs from paint())

	public void run() {
		// The loop ends once gameThread is set to null, and it repaints synchronously every pass.
		// Game logic therefore runs inside paint() on the UI thread, while level start-up runs
		// here. A pass lasts about 66 ms, so the game runs at about 15 frames a second.
		while (gameThread != null) {
			long passStart = System.currentTimeMillis();
			Thread.yield();
			
			// show level message, display immediately
			if (state == STATE_LEVEL_INFO) {
				// The level-start jingle plays before the 1200 ms hold, so it sounds while the
				// level message is on screen.
				if (soundEnabled) sounds[1].play(1);
				
				levelStartTime = System.currentTimeMillis();
										
				// force load/prepare renderer
				if (renderer.ready == false) renderer.prepare();
				// The message frame is drawn before setLevel and the busy wait. The thread spins
				// without repainting, so this frame stays visible for the full 1.2 s.
				renderer.drawFrame();

				// pass the level number to the renderer
				renderer.setLevel(level);

				// wait timed message
				while ((System.currentTimeMillis() - levelStartTime) < 1200) {
				}

				// start loading level
				startLevel();
				
				// reset counter
				levelStartTime = System.currentTimeMillis();
				// currentTime is reset together with levelStartTime so that the first update()
				// measures its frame gap from the actual level start.
				currentTime = levelStartTime;
				
				// update state to level start!
				state = STATE_PLAY;
			}
			
			// This is checked on every pass, so a quit chosen from the menu takes effect within
			// one loop, and ends it.
			if (quitRequested) { midlet.destroyApp(false); return; }
			
			// force immediate repaint (one by one)
			this.repaint();
			// serviceRepaints blocks until paint() has finished, so update() never overlaps the
			// next pass of this loop.
			this.serviceRepaints();
			
			long rest = 66 - (System.currentTimeMillis() - passStart);
			try { Thread.sleep(rest > 1 ? rest : 1); } catch (InterruptedException ex) { }
		}
	}

	// ==================================================================
	// game logic, called once per painted frame while playing

	void update() {

		// animation frame counter (icons, graphics)
		if (animToggle == 0) {
			// animToggle flips every frame and animFrame flips every second frame. The icon
			// animation therefore runs at half the paint rate.
			animToggle = 1;
			if (animFrame == 0) animFrame = 1;
				else animFrame = 0;
		} else animToggle = 0;

		previousFrameTime = currentTime;
		currentTime = System.currentTimeMillis();
		// Whole seconds since the level start, truncated; for example, 2999 ms gives 2.
		elapsedSeconds = (currentTime - levelStartTime) / 1000;
		
		// (8 directions)
		if (lastKey == 4) {
			// While key 4 or 6 is held, heading turns one step per frame and wraps within 0..7,
			// which indexes delX and delY.
			heading--;
			if (heading < 0) heading = 7;
		}

		// (8 directions)
		if (lastKey == 6) {
			heading++;
			if (heading >= 8) heading = 0;
		}
		
		int i;
		int x, y, radius = -1;
		int posX, posY;
		int distX, distY;
		int difX, difY;
		int dif;

		for (i = 0; i < enemyCount; i++) {

			// move enemy
			enemies[i].update();
			
			// collision detection
			int[] enemyCollisionData = {
			// x, y offset, squared radius
				5, 13, 169,
				7, 22, 196,
				16, 20, 196,
				24, 22, 196,
				27, 12, 169,
				26, 5, 169,
				15, 4, 196,
				32, 6, 196
			};
			 		
			// halfHeading must stay within 0..7, because it selects one of the eight x, y, radius
			// triples below.
			int enemyHeading = enemies[i].halfHeading;

			x = enemyCollisionData[enemyHeading * 3];
			y = enemyCollisionData[enemyHeading * 3 + 1];
			radius = enemyCollisionData[enemyHeading * 3 + 2];

			// The offset moves the collision circle onto the enemy sprite's body for that heading.
			// The player's centre is taken at (playerX + 7, playerY + 10).
			posX = enemies[i].x + x;
			posY = enemies[i].y + y;

			// point to point distance (skip square root for comparision)
			distX = posX - playerX - 7;
			distY = posY - playerY - 10;
			difX = distX * distX;
			difY = distY * distY;

			// (squared distance, compared against radius^2)
			dif = (difX + difY);

			// Collision enemy vs player (2 circles collision)
			if (dif < radius && phase == 0) {
				// Each frame of contact adds 3. After 9 frames damage is 27, which is not
				// enough. The 10th frame brings it to 30 > 27 and the level fails.
				damage += 3;
				if (damage > 27) {
					phase = 2;
					phaseTimer = 0;
				}
				
				if (vibrationEnabled) {
					try {
						DeviceControl.startVibra(30, 20);
					} catch (Exception ex) { /* ignore exception if device/api does not support this! */ }
				}
			}
		}

		// Collision points vs player
		for (i = 0; i < pointCount; i++) {
			// A point with x of -1 has already been collected and is skipped. Points are never
			// removed, so the loop still covers all pointCount entries.
			if (pointCoords[i << 1] > 0) {
				posX = pointCoords[i << 1];
				// The -7 lifts the point's centre to match the player's reference position. A hit
				// needs a squared distance below 196, which means within 14 px.
				posY = pointCoords[(i << 1) + 1] - 7;

				difX = playerX - posX;
				difY = playerY - posY;

				// point to point distance (skip square root for distance comparision)
				x = difX * difX;
				y = difY * difY;
				dif = (x + y);
				
				// Collision point vs player (2 circles collision)
				if (dif < 196) {
					hitCount++;  // collect a point

					pointCoords[i << 1] = -1;

					// pick-up sound
					if (soundEnabled) {				
						// Collecting the 10th point plays the level-complete sound instead of the
						// usual pick-up sound.
						if (hitCount == HIT_GOAL) sounds[2].play(1);
						else sounds[3].play(1);
					}
										
					if (vibrationEnabled) {
						try {
							DeviceControl.startVibra(30, 20);
						} catch (Exception ex) { /* ignore exception if device/api does not support this! */ }
					}				
				}
			}
		}
		// --------------------------------------

		byte[] delX = {-2, -4, -2, 0, 2, 4, 2, 0};
		byte[] delY = { 2, 0, -2, -4, -2, 0, 2, 4};

		deltaX = delX[heading];
		deltaY = delY[heading];

		// move player
		if (phase == 0) {
			// The player stops moving once the level is won or lost, but the frames keep running so
			// the end timers can advance.
			playerX += deltaX;
			playerY += deltaY;
		}

		// Simple collision detection for map borders
		int dist = -1;

		// The playfield is an ellipse centred near (183, 121), using the player offset of 8, 10. The
		// test is dx*dx + 4*dy*dy <= 30784, which is about 175 px across and 88 px down from the
		// centre.
		distX = 8 + playerX - 191;
		distY = 10 + playerY - 131;
		difX = distX * distX;
		difY = distY * distY;

		dist = (difX + 4 * difY);
		// Each axis is undone separately, and only if undoing that axis moves the player closer to
		// the centre. This lets the player slide along the border instead of sticking to it.
		if (dist > 30784) {
			// check one axis movement at a time, move back
			// where undoing that axis brings the player closer

			// check horizontal
			distX = 8 + playerX - deltaX - 191;
			distY = 10 + playerY - 131;
			difX = distX * distX;
			difY = distY * distY;

			// This returns to the previous frame's position, which was inside the ellipse after
			// the last check. prevPlayerX and prevPlayerY must therefore be updated after this block,
			// never before it.
			if (dist > difX + 4 * difY) playerX = prevPlayerX;

			// check vertical
			distX = 8 + playerX - 191;
			distY = 10 + playerY - deltaY - 131;
			difX = distX * distX;
			difY = distY * distY;

			if (dist > difX + 4 * difY) playerY = prevPlayerY;
		}

		prevPlayerX = playerX;
		prevPlayerY = playerY;
		
		// The camera centres on the player and leads it by half the step. At heading 5 (deltaX = 4),
		// it looks 2 px further right.
		cameraX = playerX - canvasWidth / 2 + 8 + (deltaX >> 1);
		cameraY = playerY - canvasHeight / 2 + 10 + (deltaY >> 1);

		// restrict camera values to map area
		if (cameraX < 0) cameraX = 0;
		if (cameraY < 0) cameraY = 0;
		// The map is 384x232. These clamps stop the view from scrolling past the right or bottom
		// edge.
		if (cameraX > 384 - canvasWidth) cameraX = 384 - canvasWidth;
		if (cameraY > 232 - canvasHeight) cameraY = 232 - canvasHeight;

		renderer.updateView();
		
		// This is checked every frame, so phase stays 3 once 10 points are collected. A hit on the
		// same frame as a failure overrides phase 2.
		if (hitCount == HIT_GOAL) phase = 3;

		if (phase != 0) {
			// failed timer
			phaseTimer++;
			if (phase == 2) {  // level failed
				// The failure sound plays once, on the second end frame. After 11 frames the retry
				// screen opens and damage is cleared for the next attempt.
				if (phaseTimer == 2) {
					if (soundEnabled) sounds[5].play(1);
				}

				if (phaseTimer > 10) {
					state = STATE_RETRY;
					// reset damage counter
					damage = 0;
				}
			}
			// end game and show game message
			if (phase == 3) {  // level completed
				// The win screen holds for 15 frames before moving on. Level 13 is the last level
				// and leads to the end screen.
				if (phaseTimer > 14) {
					// end of game/congratulations
					if (level == 13) state = STATE_GAME_DONE;
					else state = STATE_LEVEL_DONE;
				}
			}
		}
		frameCount++;
	}
	
	public void keyPressed(int k) {
		// map the arrow keys to keypad keys
		if (k == -1)	k = Canvas.KEY_NUM2;
		if (k == -2) 	k = Canvas.KEY_NUM8;
		if (k == -3) 	k = Canvas.KEY_NUM4;
		if (k == -4)	k = Canvas.KEY_NUM6;
		// soft keys
		if (k == -6) k = Canvas.KEY_STAR;
		if (k == -7) k = Canvas.KEY_NUM5;
		
		// open the in-game options during a level
		if (state == STATE_PLAY && k == Canvas.KEY_STAR) {
			state = STATE_OPTIONS;
		}
		
		// stop intro sound on first keypress
		if (state == STATE_LOAD) {
			sounds[0].stop();
			state = STATE_MENU;
		} else {
		
			if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) {
				// keypad key 0-9
				lastKey = k - Canvas.KEY_NUM0;
			} else {
				lastKey = -1;
				// On the title screen a non-digit key is stored as 15. This keeps lastKey > 0, so
				// any key dismisses the title.
				if (state == STATE_MENU) lastKey = 15;
			}
		}
	}

	public void keyReleased(int k) {
		// Releasing any key clears input. Turning in update() therefore continues only while the
		// key is held down.
		lastKey = -1;
	}

	// ==================================================================
	// Main game canvas class constructor
	// ------------------------------------------------------------------
	
	public GameCanvas(Toro parent) {
		midlet = parent;
		
		// The renderer and sounds are set up before the thread starts, because run() and paint()
		// use both straight away.
		renderer = new Renderer(this, this.canvasWidth, this.canvasHeight);
		
		loadSounds();

		levelStartTime = System.currentTimeMillis();
		
		// Seed simple pseudo-random generator
		long seed = (levelStartTime / 10) & 31;
		for (int i = 0; i < seed; i++) {
			nextRandom();
		}
			
		gameThread = new Thread(this);
		gameThread.start();

		// (garbage collection)
		System.gc();
	}

	// ==================================================================

	public void paint(Graphics g) {
		
		renderer.graphics = g;
		
		renderer.graphics.setColor(0, 0, 0);
		// The clip is reset on every paint so that a clip left over from earlier drawing cannot
		// hide parts of this frame.
		renderer.graphics.setClip(0, 0, canvasWidth + 1, canvasHeight + 1);
		
		// use available smallest font
		renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		if (state == STATE_INIT) {

			// The first paint records the time used by the loading screen and starts the intro
			// music. play(2) repeats it twice.
			levelStartTime = System.currentTimeMillis();

			// trigger garbage collection
			System.gc();
			state = STATE_LOAD;

			if (soundEnabled) sounds[0].play(2);
			
		} else if (state == STATE_LOAD) {
			// loading screen
			renderer.drawLoading((int)(System.currentTimeMillis() - levelStartTime));
				
		} else if (state == STATE_MENU) {
			// menu
			
			if (menuCursor < 0) {
				renderer.clearScreen();
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				renderer.graphics.drawString(GameText.title, 5, 18, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				renderer.graphics.drawString(GameText.info1, 25, 46, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.drawString(GameText.info2, 25, 61, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.drawString(GameText.info3, 25, 76, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.drawString(GameText.info4, 25, 91, Graphics.TOP | Graphics.LEFT);

				if (lastKey > 0) {
					// (stop intro)
					if (soundEnabled) sounds[0].stop();

					menuCursor = 0;
					lastKey = -1;
				}
			
			} else {
				renderer.clearScreen();
				
				// "Start"
				if (menuCursor == 0) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				renderer.graphics.drawString(GameText.start, 27, 23, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
				// "Sound"
				if (menuCursor == 1) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if (soundEnabled) renderer.graphics.drawString(GameText.soundOn, 27, 38, Graphics.TOP | Graphics.LEFT);
					else renderer.graphics.drawString(GameText.soundOff, 27, 38, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
				// "Vibration"
				if (menuCursor == 2) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if (vibrationEnabled) renderer.graphics.drawString(GameText.vibrationOn, 27, 53, Graphics.TOP | Graphics.LEFT);
					else renderer.graphics.drawString(GameText.vibrationOff, 27, 53, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
				// "Help"
				if (menuCursor == 3) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				renderer.graphics.drawString(GameText.help, 27, 68, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
				// "Quit"
				if (menuCursor == 4) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				renderer.graphics.drawString(GameText.quit, 27, 83, Graphics.TOP | Graphics.LEFT);
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				// Rows are 15 px apart starting at y = 23, so 17 + cursor * 15 + 6 lines the arrow
				// up with the selected row.
				renderer.graphics.drawString(">", 22, 17 + menuCursor * 15 + 6, Graphics.TOP | Graphics.LEFT);
			}

			// Clearing this flag sends the help screen back to the main menu and not to the
			// in-game options.
			fromOptions = false;
			
			if (lastKey == 5) {
				lastKey = -1;
			
				switch (menuCursor) {
					case 0:  // start
						state = STATE_CLEAR;
						// free memory
						renderer.background = null;
						System.gc();
						break;
					case 1:
						// toggle sound
						soundEnabled = !soundEnabled;
						break;
					case 2:  // toggle vibration (alert)
						vibrationEnabled = !vibrationEnabled;
						break;
					case 3:  // help
						state = STATE_HELP;
						lastKey = -1;
						break;
					case 4:  // exit
						quitRequested = true;
						break;
				}
			
			} else {
				if (lastKey == 2) {
					menuCursor--;
					if (menuCursor < 0) menuCursor = 4;
					
					lastKey = -1;
				
				} else if (lastKey == 8) {
					menuCursor++;
					if (menuCursor > 4) menuCursor = 0;
					
					lastKey = -1;
				}
			}
						
		} else if (state == STATE_OPTIONS) {
			// ingame options
			
			fromOptions = true;
			
			renderer.clearScreen();
				
			// first entry: back to the game
			if (menuCursor == 0) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			renderer.graphics.drawString(GameText.start, 27, 23, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
			// "Sound"
			if (menuCursor == 1) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			if (soundEnabled) renderer.graphics.drawString(GameText.soundOn, 27, 38, Graphics.TOP | Graphics.LEFT);
				else renderer.graphics.drawString(GameText.soundOff, 27, 38, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
			// "Vibration"
			if (menuCursor == 2) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			if (vibrationEnabled) renderer.graphics.drawString(GameText.vibrationOn, 27, 53, Graphics.TOP | Graphics.LEFT);
				else renderer.graphics.drawString(GameText.vibrationOff, 27, 53, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
			// "Help"
			if (menuCursor == 3) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			renderer.graphics.drawString(GameText.help, 27, 68, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
			// "Back"
			if (menuCursor == 4) renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			renderer.graphics.drawString(GameText.back, 27, 83, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
			// menu cursor position
			renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			renderer.graphics.drawString(">", 22, 17 + menuCursor * 15 + 6, Graphics.TOP | Graphics.LEFT);
			
			if (lastKey == 5) {
				lastKey = -1;
			
				switch (menuCursor) {
					case 0:  // resume the game
						state = STATE_PLAY;
						break;
					case 1:
						// toggle sound
						soundEnabled = !soundEnabled;
						break;
					case 2:
						// vibration/alert
						vibrationEnabled = !vibrationEnabled;
						break;
					case 3:  // help text screen
						state = STATE_HELP;
						lastKey = -1;
						break;
					case 4:  // quit (return to main menu)
						state = STATE_MENU;
						lastKey = -1;
						break;
				}
			
			} else {
				if (lastKey == 2) {
					menuCursor--;
					if (menuCursor < 0) menuCursor = 4;
					
					lastKey = -1;
				
				} else if (lastKey == 8) {
					menuCursor++;
					if (menuCursor > 4) menuCursor = 0;
					
					lastKey = -1;
				}
			}
			
		} else if (state == STATE_HELP) {
			// help text screen
			renderer.clearScreen();
			
			// Each help page must have at least five strings. Any key moves to the next page, and
			// after the last page it returns to whichever menu opened help.
			String[] page = GameText.pages[pageIndex];
			renderer.graphics.drawString(page[0], 20, 25, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.drawString(page[1], 20, 43, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.drawString(page[2], 20, 61, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.drawString(page[3], 20, 79, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.drawString(page[4], 20, 97, Graphics.TOP | Graphics.LEFT);
			
			if (lastKey >= 0) {
				pageIndex++;
				if (pageIndex >= GameText.pages.length) {
					pageIndex = 0;
					if (!fromOptions) state = STATE_MENU;
						else state = STATE_OPTIONS;				
				}
				
				lastKey = -1;
			}
			
		} else if (state == STATE_CLEAR) {  // intro
			renderer.clearScreen();
							
			state = STATE_LEVEL_LOAD;  // trigger level loading

		} else if (state == STATE_LEVEL_LOAD) {  // initialize level
			levelStartTime = System.currentTimeMillis();
			
			// The level data is built in paint. The level start then continues on the game thread
			// through STATE_LEVEL_INFO.
			renderer.buildLevel();

			state = STATE_LEVEL_INFO;  // trigger level start			
			
		} else if (state == STATE_LEVEL_INFO) {  // level info
			renderer.clearScreen();
			renderer.graphics.drawString(GameText.level + (level + 1), canvasWidth / 2, canvasHeight / 2 - 16, Graphics.HCENTER | Graphics.TOP);

		} else if (state == STATE_LEVEL_DONE) {  // level/section completed
			
			if (level == 13) {
				state = STATE_GAME_DONE;
				
				levelStartTime = System.currentTimeMillis();
				currentTime = levelStartTime;
			
			} else {
				levelStartTime = System.currentTimeMillis();
				currentTime = levelStartTime;
				
				// half damage
				damage = damage >> 1;
				
				level++;
				state = STATE_LEVEL_LOAD;  // trigger level start
			}
			
		} else if (state == STATE_GAME_DONE) {  // congratulations/end of game reached
			renderer.drawOutro(outroTimer++);
			
			// The end screen closes on any key, or by itself after 161 frames, and the game
			// restarts from level 0.
			if (lastKey >= 0 || outroTimer > 80 * 2) {
				outroTimer = 0;

				level = 0;
				damage = 0;
				state = STATE_MENU;
				lastKey = -1;
				
			}
			
		} else if (state == STATE_NOTICE) {  // notice screen
			renderer.clearScreen();
			renderer.graphics.drawString(GameText.notice, canvasWidth / 2, canvasHeight / 2 - 16, Graphics.HCENTER | Graphics.TOP);
			if (lastKey >= 0) {
				state = STATE_MENU;
				lastKey = -1;
			}
		} else if (state == STATE_RETRY) {  // after defeat
			renderer.clearScreen();
			
			renderer.graphics.drawString(GameText.retry, 27, 37, Graphics.TOP | Graphics.LEFT);
			renderer.graphics.drawString(GameText.mainMenu, 27, 57, Graphics.TOP | Graphics.LEFT);
			// The two rows are 20 px apart, so the arrow sits at y = 37 or 57.
			renderer.graphics.drawString(">", 22, 37 + 20 * menuCursor, Graphics.TOP | Graphics.LEFT);
			
			if (lastKey == 5) {
				lastKey = -1;
			
				switch (menuCursor) {
					case 0:  // -> try again
						state = STATE_LEVEL_LOAD;  // trigger level loading
						break;			
					case 1:  // -> main menu
						state = STATE_MENU;					
						break;
				}
			
			} else {
				if (lastKey == 2) {
					menuCursor--;
					if (menuCursor < 0) menuCursor = 1;
					
					lastKey = -1;
				
				} else if (lastKey == 8) {
					menuCursor++;
					if (menuCursor > 1) menuCursor = 0;
					
					lastKey = -1;
				}
			}
			
		} else if (state == STATE_PLAY) {
			// run game logic
			update();
		}

		// The Graphics object is valid only during paint. Clearing it keeps the renderer from
		// drawing with it later.
		renderer.graphics = null;  // remove reference to paint Graphics object
	}
}
