/*
 * Runs Toro in MicroEmulator's headless mode and checks it through the fields of its GameCanvas.
 * Each test starts the MIDlet in start(), waits for the loading state, then feeds keys with
 * press() and polls shared canvas fields with waitFor() while the game thread runs. Tests that
 * need exact frames call drive() to end the game thread and then call paint themselves, one frame
 * per call. Tests also write playerX and playerY directly to put the player on a point or a bull,
 * and stop() ends the game thread and the MIDlet unless a test already ended it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Each test starts Toro in MicroEmulator's headless mode, in this JVM, as the phone does.
public class ToroTest {

	Toro toro;
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		// The last argument names the MIDlet class to start, and "--rms memory" keeps the record
		// stores out of files. The cast to Toro in started() only works when the running MIDlet is
		// the same Toro class this test links against.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Toro"});
		started();
	}

	/**
	 * Also called after a restart within a test. Waiting for STATE_LOAD means the canvas and its
	 * game thread exist before any key is sent.
	 */
	void started() throws Exception {
		toro = (Toro) MIDletBridge.getCurrentMIDlet();
		canvas = toro.canvas;
		waitFor(() -> canvas.state == GameCanvas.STATE_LOAD);
	}

	// the next start would otherwise destroy this MIDlet into its own new record store
	@After
	public void stop() throws Exception {
		// Cleared first: as drive() shows, a null gameThread makes the game loop end.
		canvas.gameThread = null;
		// The quit and settings tests have already destroyed it, and destroying it twice must be
		// avoided.
		if (MIDletBridge.getCurrentMIDlet() == toro) MIDletBridge.getMIDletAccess(toro).destroyApp(true);
	}

	/**
	 * Polls every 5 ms and fails the test with "timed out" after 10 seconds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	// held until the game has taken the key, as a player holds it
	void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		// lastKey returns to -1 once the game has read the key; this waits at most 50 × 10 ms,
		// then releases anyway.
		for (int i = 0; i < 50 && canvas.lastKey != -1; i++) Thread.sleep(10);
		canvas.keyReleased(key);
	}

	/**
	 * The first key leaves the title screen; the second must leave the cursor on the first entry,
	 * Start.
	 */
	void openMenu() throws InterruptedException {
		press(Canvas.KEY_NUM1);
		press(Canvas.KEY_NUM5);
		assertEquals(0, canvas.menuCursor);
	}

	void play() throws InterruptedException {
		openMenu();
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.state == GameCanvas.STATE_PLAY);
	}

	/**
	 * Returns at once if the point was collected, since its x is then -1. The position is set
	 * again on every poll because the game keeps moving the player: a point at (100, 60) puts the
	 * player at (100, 53).
	 */
	void collect(int point) throws InterruptedException {
		int hits = canvas.hitCount;
		if (canvas.pointCoords[point << 1] < 0) return;
		waitFor(() -> {
			canvas.playerX = canvas.pointCoords[point << 1];
			canvas.playerY = canvas.pointCoords[(point << 1) + 1] - 7;
			return canvas.hitCount > hits;
		});
	}

	// the player stands on the bull's centre; the bull turns to face it and touches
	void touch(Bull bull) {
		// A bull at (100, 100) puts the player at (109, 106).
		canvas.playerX = bull.x + 16 - 7;
		canvas.playerY = bull.y + 16 - 10;
	}

	// stops the game thread; the test then paints one frame at a time
	Graphics drive() throws InterruptedException {
		// Joining after clearing the field guarantees no other thread changes the game while the
		// test paints.
		Thread thread = canvas.gameThread;
		canvas.gameThread = null;
		thread.join();
		return Image.createImage(canvas.canvasWidth, canvas.canvasHeight).getGraphics();
	}

	/**
	 * The same ellipse as Renderer.buildLevel: centre (191, 131), with dy weighted by 4. The
	 * offsets 8 and 10 are half the player's 16 × 20 sprite; the player at (183, 121) gives 0.
	 */
	static int playerBorder(GameCanvas c) {
		int dx = 8 + c.playerX - 191, dy = 10 + c.playerY - 131;
		return dx * dx + 4 * dy * dy;
	}

	/**
	 * 16 is half the bull's 32 × 32 sprite.
	 */
	static int bullBorder(Bull b) {
		int dx = 16 + b.x - 191, dy = 16 + b.y - 131;
		return dx * dx + 4 * dy * dy;
	}

	@Test
	public void startShowsLoadingThenTitleThenMenu() throws Exception {
		press(Canvas.KEY_NUM3);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
		press(Canvas.KEY_NUM0);
		// Key 0 changes no state, so a fixed sleep stands in for a condition.
		Thread.sleep(200);
		assertEquals(-1, canvas.menuCursor);
		press(-4);
		waitFor(() -> canvas.menuCursor == 0);
	}

	@Test
	public void mainMenuMovesWrapsAndToggles() throws Exception {
		openMenu();
		// Key 2 wraps the cursor from 0 to the last of five entries. Key -2 moves down, 4 → 0 → 1,
		// so 5 toggles sound. Then key 8 moves to 2, where -7 also selects.
		press(Canvas.KEY_NUM2);
		assertEquals(4, canvas.menuCursor);
		press(-2);
		press(-2);
		press(Canvas.KEY_NUM5);
		waitFor(() -> !canvas.soundEnabled);
		press(Canvas.KEY_NUM8);
		press(-7);
		waitFor(() -> canvas.vibrationEnabled);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.state == GameCanvas.STATE_PLAY);
	}

	@Test
	public void helpTurnsPagesBackToMainMenu() throws Exception {
		openMenu();
		// Three moves down reach Help at cursor 3.
		for (int i = 0; i < 3; i++) press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		for (int i = 1; i < GameText.pages.length; i++) {
			press(Canvas.KEY_NUM1);
			assertEquals(i, canvas.pageIndex);
			assertEquals(GameCanvas.STATE_HELP, canvas.state);
		}
		press(Canvas.KEY_NUM1);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
	}

	@Test
	public void settingsAreKeptToTheNextStart() throws Exception {
		// a new store leaves the defaults
		assertTrue(canvas.soundEnabled);
		assertFalse(canvas.vibrationEnabled);
		openMenu();
		// 8 and 5 turn sound off at cursor 1; 8 and 5 again turn vibration on at cursor 2.
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.vibrationEnabled);
		canvas.gameThread = null;
		MIDletBridge.getMIDletAccess(toro).destroyApp(true);

		// false makes the open fail unless destroyApp has already created the store.
		RecordStore prefs = RecordStore.openRecordStore("ToroPrefs", false);
		byte[] record = prefs.getRecord(1);
		prefs.closeRecordStore();
		// The first byte holds sound (0 = off) and the second holds vibration (1 = on).
		assertArrayEquals(new byte[] {0, 1}, new byte[] {record[0], record[1]});

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
		assertFalse(canvas.soundEnabled);
		assertTrue(canvas.vibrationEnabled);
	}

	@Test
	public void levelStartsScrollsAndCollectsAndHurts() throws Exception {
		openMenu();
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.state == GameCanvas.STATE_LEVEL_INFO);
		long shown = System.currentTimeMillis();
		waitFor(() -> canvas.state == GameCanvas.STATE_PLAY);
		// The level message must stay up for more than a second.
		assertTrue(System.currentTimeMillis() - shown > 1000);

		int cameraX = canvas.cameraX, bullX = canvas.enemies[0].x, bullY = canvas.enemies[0].y;
		canvas.keyPressed(Canvas.KEY_NUM4);
		waitFor(() -> canvas.heading == 6);
		canvas.keyReleased(Canvas.KEY_NUM4);
		// Also checks that the renderer's view has scrolled to the new camera position.
		waitFor(() -> canvas.cameraX != cameraX && canvas.renderer.view.scrollX == canvas.cameraX);
		waitFor(() -> canvas.enemies[0].x != bullX || canvas.enemies[0].y != bullY);

		collect(0);
		assertEquals(-1, canvas.pointCoords[0]);
		waitFor(() -> {
			touch(canvas.enemies[0]);
			return canvas.damage > 0;
		});

		// paused and resumed by the phone, the game goes on where it was
		MIDletBridge.getMIDletAccess(toro).pauseApp();
		MIDletBridge.getMIDletAccess(toro).startApp();
		assertSame(canvas, toro.canvas);
		assertEquals(GameCanvas.STATE_PLAY, canvas.state);
	}

	@Test
	public void levelsCompleteUpToTheEndScreen() throws Exception {
		play();
		for (int level = 0; level < 14; level++) {
			// Damage is added on the first and last levels so that halving is checked both on a
			// level change and at the end screen.
			if (level == 0 || level == 13) waitFor(() -> {
				touch(canvas.enemies[0]);
				return canvas.damage > 0;
			});
			for (int i = 0; i < GameCanvas.MAX_POINTS; i++) collect(i);
			// Phase 3 marks a completed level, as tenthPointCompletesAndHalvesDamage checks frame
			// by frame.
			waitFor(() -> canvas.phase == 3);
			int damage = canvas.damage;
			if (level < 13) {
				int next = level + 1;
				waitFor(() -> canvas.level == next);
				// Damage carries into the next level halved: 9 becomes 4.
				assertEquals(damage >> 1, canvas.damage);
				waitFor(() -> canvas.state == GameCanvas.STATE_PLAY);
			}
		}
		waitFor(() -> canvas.state == GameCanvas.STATE_GAME_DONE);
		press(Canvas.KEY_NUM1);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
		assertEquals(0, canvas.level);
		assertEquals(0, canvas.damage);
	}

	@Test
	public void failedLevelOffersRetryOrMainMenu() throws Exception {
		play();
		for (int round = 0; round < 2; round++) {
			waitFor(() -> {
				touch(canvas.enemies[0]);
				return canvas.state == GameCanvas.STATE_RETRY;
			});
			if (round == 0) {
				// The first failure is retried with 5 on Retry and restarts level 0; the second
				// picks Main menu with 8 then 5.
				press(Canvas.KEY_NUM5);
				waitFor(() -> canvas.state == GameCanvas.STATE_PLAY);
				assertEquals(0, canvas.level);
			}
		}
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.state == GameCanvas.STATE_MENU);
	}

	@Test
	public void inGameOptionsResumeToggleHelpAndBack() throws Exception {
		play();
		// Both * and key -6 open the options.
		press(Canvas.KEY_STAR);
		assertEquals(GameCanvas.STATE_OPTIONS, canvas.state);
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.state == GameCanvas.STATE_PLAY);
		press(-6);
		assertEquals(GameCanvas.STATE_OPTIONS, canvas.state);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		waitFor(() -> !canvas.soundEnabled);
		// From cursor 1, two moves down reach Help at 3.
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.state == GameCanvas.STATE_HELP);
		// help goes back to the options that opened it
		for (int i = 0; i < GameText.pages.length; i++) press(Canvas.KEY_NUM1);
		assertEquals(GameCanvas.STATE_OPTIONS, canvas.state);
		// The options keep cursor 3, so one move down reaches Main menu.
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		waitFor(() -> canvas.state == GameCanvas.STATE_MENU);
	}

	@Test
	public void quitSavesAndEndsTheMidlet() throws Exception {
		openMenu();
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		waitFor(() -> !canvas.soundEnabled);
		// From cursor 1, up twice wraps 1 → 0 → 4, to Quit.
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM5);
		Thread thread = canvas.gameThread;
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNotSame(toro, MIDletBridge.getCurrentMIDlet());
		RecordStore prefs = RecordStore.openRecordStore("ToroPrefs", false);
		// Quitting must have saved sound off before the MIDlet ended.
		assertEquals(0, prefs.getRecord(1)[0]);
		prefs.closeRecordStore();
	}

	@Test
	public void bullsTurnTheShorterWayAndAvoidingBullsSteerApart() throws Exception {
		Bull bull = new Bull(canvas);
		canvas.playerX = 0;  // far left: heading 0
		canvas.playerY = bull.y + 6;
		bull.heading = 14;
		// The heading steps once every two updates and wraps from 15 to 0, so going 14 → 15 → 0
		// takes four updates.
		for (int i = 0; i < 4; i++) bull.update();
		assertEquals(0, bull.heading);
		canvas.playerX = 400;  // far right: heading 8
		bull.heading = 11;
		// From 11 toward 8 the heading steps down: two updates give 10.
		bull.update();
		bull.update();
		assertEquals(10, bull.heading);

		// heading 12 is up; the other bull is up and to the right
		Bull other = new Bull(canvas);
		bull.x = 100;
		bull.y = 100;
		bull.heading = 12;
		bull.dx = 1;
		bull.dy = -3;
		bull.turnBias = 0;
		bull.flags = 1;
		other.x = 110;
		other.y = 90;
		canvas.enemies[0] = bull;
		canvas.enemies[1] = other;
		canvas.enemyCount = 2;
		canvas.playerX = 108;  // straight above: heading 12
		canvas.playerY = 0;
		// the turn the avoidance asks for shows at the next update
		bull.update();
		bull.update();
		assertEquals(13, bull.heading);
	}

	@Test
	public void playerBullsAndPointsStayInsideTheArena() throws Exception {
		play();
		Graphics g = drive();
		for (int i = 0; i < GameCanvas.MAX_POINTS; i++) {
			// Points must lie inside a smaller ellipse, 29200, measured from the centre of their
			// 16 × 10 sprite.
			int dx = 8 + canvas.pointCoords[i << 1] - 191, dy = 5 + canvas.pointCoords[(i << 1) + 1] - 131;
			assertTrue(dx * dx + 4 * dy * dy <= 29200);
		}
		int farthest = 0;
		for (int frame = 0; frame < 100; frame++) {
			canvas.paint(g);
			assertTrue(playerBorder(canvas) <= 30784);
			for (int i = 0; i < canvas.enemyCount; i++) assertTrue(bullBorder(canvas.enemies[i]) <= 27375);
			farthest = Math.max(farthest, playerBorder(canvas));
		}
		// Checks that the player actually came near the border in 100 frames, so the bound above
		// was tested, not just met.
		assertTrue(farthest > 28000);
	}

	@Test
	public void tenthPointCompletesAndHalvesDamage() throws Exception {
		play();
		Graphics g = drive();
		for (int frame = 0; frame < 100 && canvas.damage == 0; frame++) {
			touch(canvas.enemies[0]);
			canvas.paint(g);
		}
		assertTrue(canvas.damage > 0);
		for (int i = 0; i < GameCanvas.MAX_POINTS; i++) {
			if (canvas.pointCoords[i << 1] < 0) continue;
			canvas.playerX = canvas.pointCoords[i << 1];
			canvas.playerY = canvas.pointCoords[(i << 1) + 1] - 7;
			canvas.paint(g);
			// Phase stays 0 until the tenth point, then becomes 3 on the same frame.
			assertEquals(canvas.hitCount == 10 ? 3 : 0, canvas.phase);
		}
		assertEquals(10, canvas.hitCount);
		int damage = canvas.damage;
		// Fourteen frames after completion the state is STATE_LEVEL_DONE, and the next frame
		// starts level 1.
		for (int frame = 0; frame < 14; frame++) canvas.paint(g);
		assertEquals(GameCanvas.STATE_LEVEL_DONE, canvas.state);
		canvas.paint(g);
		assertEquals(1, canvas.level);
		assertEquals(damage >> 1, canvas.damage);
	}

	@Test
	public void tenthFrameOfContactFailsTheLevel() throws Exception {
		play();
		Graphics g = drive();
		for (int frame = 0; frame < 300 && canvas.phase == 0; frame++) {
			touch(canvas.enemies[0]);
			canvas.paint(g);
			// each bull touching adds 3; past 27 the level fails
			assertEquals(0, canvas.damage % 3);
			// One bull touching for ten frames adds 3 × 10 = 30, the first value past 27, and that
			// frame sets phase 2.
			assertEquals(canvas.damage > 27 ? 2 : 0, canvas.phase);
		}
		assertEquals(2, canvas.phase);
		// Eleven more frames reach the retry screen, with damage reset to 0.
		for (int frame = 0; frame < 11; frame++) canvas.paint(g);
		assertEquals(GameCanvas.STATE_RETRY, canvas.state);
		assertEquals(0, canvas.damage);
	}

	@Test
	public void tileMapViewWrapsPastEitherEdge() throws Exception {
		TileMapView view = new TileMapView();
		view.createBuffer(16, 16);
		// Four 8-pixel tiles in each direction make a 32-pixel square map.
		view.setMap(new byte[4 * 4], 4, 4, Image.createImage(200, 8), 25);
		// Scroll positions wrap modulo 32: -8 gives 24 and -1 gives 31.
		view.setScrollPosition(-8, -1);
		assertEquals(24, view.scrollX);
		assertEquals(31, view.scrollY);
		// 32 wraps to 0 and 40 to 8.
		view.setScrollPosition(32, 40);
		assertEquals(0, view.scrollX);
		assertEquals(8, view.scrollY);
	}
}
