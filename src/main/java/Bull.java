/**
 * Steers one enemy each tick. update picks one of four target directions from the player's offset
 * and eases a 16-step heading toward it. It can nudge that heading away from nearby enemies, then
 * moves by the heading's table step and pulls back any step that leaves the elliptical arena.
 * Other enemies read its dx and dy in their own avoidance checks.
 */
public class Bull
{
	GameCanvas canvas;

	int x = 200, y = 70;
	int dx, dy;
	int halfHeading;
	int heading;
	/**
	 * Collects turn nudges; the heading moves one step only once this passes ±1, so a single nudge
	 * does nothing.
	 */
	int turnBias;

	// Behaviour bits: 1 = avoid other enemies, 2 = slow when animToggle is 0,
	// 4 = slow when animToggle is not 0, 8 = extra half-speed step
	int flags;

	/**
	 * Step for each heading 0–15: heading 8 moves (3,1) and heading 4 moves (-1,3).
	 */
	byte[] xOffsets = new byte[] {-3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2};
	byte[] yOffsets = new byte[] {-1, 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2, -3, -4, -3, -2};


	Bull(GameCanvas canvas)
	{
		this.canvas = canvas;
	}


	void update()
	{
		int targetHeading;
		// This is the vector from the bull's centre to the player's centre. For example, playerX 100
		// and x 60 give 100+8-60-16 = 32.
		int tdx = canvas.playerX + 8 - x - 16;
		int tdy = canvas.playerY + 10 - y - 16;
		if ((tdx<0?-tdx:tdx) > (tdy<0?-tdy:tdy)) {
			if (tdx > 0) targetHeading = 8;
			else targetHeading = 0;
		} else {
			if (tdy > 0) targetHeading = 4;
			else targetHeading = 12;
		}
		// Turns the shorter way round the circle: heading 2 with target 12 compares 10 against 6,
		// so turnBias falls and heading wraps down through 0.
		if (targetHeading > heading) {
			if (targetHeading - heading < 16 - targetHeading + heading) {
				turnBias++;
			} else {
				turnBias--;
			}
		} else if (targetHeading < heading) {
			if (heading - targetHeading < 16 - heading + targetHeading) {
				turnBias--;
			} else {
				turnBias++;
			}
		}
		if (turnBias > 1) {
			heading++;
			turnBias = 0;
		} else if (turnBias < -1) {
			heading--;
			turnBias = 0;
		}
		if ((flags & 1) != 0)
		{
			int testX, testY;
			int dist, oldDist;
			int nextHeading, prevHeading;
			int nextDist, prevDist;
			for (int c = 0; c < canvas.enemyCount; c++)
			{
				if (canvas.enemies[c] == this)
					continue;
				testX = x - canvas.enemies[c].x;
				testY = y - canvas.enemies[c].y;
				oldDist = testX*testX + testY*testY;
				if (oldDist < 676)  // 26²
				{
					testX = x + dx - canvas.enemies[c].x - canvas.enemies[c].dx;
					testY = y + dy - canvas.enemies[c].y - canvas.enemies[c].dy;
					dist = testX*testX + testY*testY;
					if (dist < oldDist)
					{
						// Tries the headings one step either side and nudges by 2 toward the one
						// whose step ends farther from the other enemy. The nudge takes effect on
						// the next update.
						nextHeading = (heading >= 15) ? 0 : heading + 1;
						testX = x + xOffsets[nextHeading] - canvas.enemies[c].x - canvas.enemies[c].dx;
						testY = y + yOffsets[nextHeading] - canvas.enemies[c].y - canvas.enemies[c].dy;
						nextDist = testX*testX + testY*testY;

						prevHeading = (heading <= 0) ? 15 : heading - 1;
						testX = x + xOffsets[prevHeading] - canvas.enemies[c].x - canvas.enemies[c].dx;
						testY = y + yOffsets[prevHeading] - canvas.enemies[c].y - canvas.enemies[c].dy;
						prevDist = testX*testX + testY*testY;

						if (nextDist > prevDist)
							turnBias += 2;
						else if (nextDist < prevDist)
							turnBias -= 2;
					}
				}
			}
		}

		// The turn above can leave heading at -1 or 16.
		if (heading < 0)
			heading = 15;
		else if (heading > 15)
			heading = 0;

		halfHeading = heading >> 1;
		dx = xOffsets[heading];
		dy = yOffsets[heading];

		if ((flags & 8) != 0)
		{
			// Moves each part one toward zero, then halves it: 3 becomes 1, -3 becomes -1 and ±1
			// becomes 0.
			int diagX = dx;
			int diagY = dy;
			if (diagX > 0) diagX--;
			if (diagX < 0) diagX++;
			if (diagY > 0) diagY--;
			if (diagY < 0) diagY++;
			x += diagX>>1; y += diagY>>1;
		}
		if ((flags & 2) != 0 && canvas.animToggle == 0)
		{
			if (dx > 0) dx--;
			if (dx < 0) dx++;
			if (dy > 0) dy--;
			if (dy < 0) dy++;
		}
		if ((flags & 4) != 0 && canvas.animToggle != 0)
		{
			if (dx > 0) dx--;
			if (dx < 0) dx++;
			if (dy > 0) dy--;
			if (dy < 0) dy++;
		}
		x += dx;
		y += dy;

		// Outside the elliptical arena: undo each axis step that moves farther out
		{
			int xdelta = 16+x-191;
			int ydelta = 16+y-131;
			int dist = xdelta*xdelta + 4*ydelta*ydelta;
			if (dist > 27375)
			{
				// Undoes the x step if the spot without it lies farther in; the y check then uses
				// the corrected x.
				xdelta = 16+x-dx-191;
				ydelta = 16+y-131;
				if (dist > xdelta*xdelta + 4*ydelta*ydelta)
					x -= dx;
				xdelta = 16+x-191;
				ydelta = 16+y-dy-131;
				if (dist > xdelta*xdelta + 4*ydelta*ydelta)
					y -= dy;
			}
		}
	}
}
