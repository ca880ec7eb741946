/*
 * Draws a tile map that scrolls in both directions and wraps around at the map edges. createBuffer
 * must run first: it sizes an off-screen ring buffer of 8-pixel tiles that is one or two tiles
 * larger than the view. setMap then loads the map and fills that buffer. Each scroll call wraps
 * the pixel position, finds the buffer cell that holds the top-left visible tile, and calls
 * updateBuffer, which redraws only the cells whose cached tile value has changed. paint copies the
 * buffer to the screen in up to four clipped pieces so that the ring's seam lines up, and
 * drawSprite uses the same scroll position to turn map coordinates into screen coordinates.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling tile map drawn through a wrap-around 8x8 tile buffer
public class TileMapView {
    /**
     * One byte per map tile, stored row by row and read at index x + y * mapWidth.
     */
    byte[] tileIndices;

    int mapWidth;
    int mapHeight;
    int tileOffsetX;
    int tileOffsetY;

    Image buffer;
    Graphics bufferGraphics;
    /**
     * Holds the value last drawn into each buffer cell, row by row; -1 marks a cell that must be
     * redrawn.
     */
    int[] tileCache;
    int bufferTilesWide;
    int bufferTilesHigh;
    /**
     * The buffer column and row that hold the top-left visible map tile, i.e. the current start of
     * the ring.
     */
    int bufferOffsetX;
    int bufferOffsetY;

    Image tileSheet;
    int sheetColumns;

    /**
     * Pixel position of the view's top-left corner, kept within 0 to map size * 8 - 1.
     */
    int scrollX;
    int scrollY;
    int viewWidth;
    int viewHeight;

    public void createBuffer(int x, int y) {
        scrollX = 0;
        scrollY = 0;
        viewWidth = x;
        viewHeight = y;

        // Gives the view's width in tiles, rounded up, plus one spare tile, so a partial-tile
        // scroll never runs past the buffer edge; for example 176 gives 22 + 1 = 23 and 100 gives
        // 12 + 2 = 14.
        bufferTilesWide = (x / 8) + ((x % 8) == 0 ? 1 : 2);
        bufferTilesHigh = (y / 8) + ((y % 8) == 0 ? 1 : 2);
        tileCache = new int[bufferTilesWide * bufferTilesHigh];

        buffer = Image.createImage(bufferTilesWide * 8, bufferTilesHigh * 8);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Requires createBuffer to have run first, since it writes into tileCache.
     */
    public void setMap(byte[] t, int mw, int mh, Image tiles, int columns) {
        tileIndices = t;
        mapWidth = mw;
        mapHeight = mh;
        tileSheet = tiles;
        sheetColumns = columns;
        tileOffsetX = 0;
        tileOffsetY = 0;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        // we'll need to invalidate the entire cache
        for(int i = 0; i < tileCache.length; i++)
            tileCache[i] = -1;
        // No real tile value is negative (0-255, possibly with 4096 added), so after the reset
        // updateBuffer redraws every cell.
        updateBuffer();
    }

    /**
     * Wraps the position onto the map, so on a 40-tile-wide map (320 px) both -8 and 632 become
     * 312.
     */
    public void setScrollPosition(int x, int y) {
        while(x < 0) x += (mapWidth << 3);
        while(y < 0) y += (mapHeight << 3);
        while(x >= (mapWidth << 3)) x -= (mapWidth << 3);
        while(y >= (mapHeight << 3)) y -= (mapHeight << 3);

        scrollX = x;
        scrollY = y;
        tileOffsetX = (x >> 3);
        tileOffsetY = (y >> 3);
        // Example: with 23 buffer columns, scrollX 170 gives tile 21 in buffer column 21, and
        // scrollX 190 gives tile 23 in column 0.
        bufferOffsetX = (x >> 3) % bufferTilesWide;
        bufferOffsetY = (y >> 3) % bufferTilesHigh;
        updateBuffer();
    }

    /**
     * Limits the position so that the view stays inside the map instead of wrapping.
     */
    public void clampScrollPosition(int x, int y) {
        if(x < 0) x = 0;
        else if(x >= (mapWidth << 3) - viewWidth)
            x = (mapWidth << 3) - viewWidth;
        if(y < 0) y = 0;
        else if(y >= (mapHeight << 3) - viewHeight)
            y = (mapHeight << 3) - viewHeight;
        setScrollPosition(x, y);
    }

    public void centerOn(int x, int y) {
        setScrollPosition(x - (viewWidth / 2),
                          y - (viewHeight / 2));
    }

    public void centerOnClamped(int x, int y) {
        clampScrollPosition(x - (viewWidth / 2),
                            y - (viewHeight / 2));
    }

    public void updateBuffer() {
        // The map column that belongs in buffer column 0: with tileOffsetX 20, 23 columns and
        // bufferOffsetX 20, it is 23; buffer columns 0-19 then hold tiles 23-42, and the pass at
        // bufferOffsetX restarts at tile 20.
        int x = tileOffsetX + (bufferTilesWide - bufferOffsetX);
        int y = tileOffsetY + (bufferTilesHigh - bufferOffsetY);
        int mi = 0;
        if(y < 0) y += mapHeight;
        if(y >= mapHeight) y -= mapHeight;
        if(x < 0) x += mapWidth;
        if(x >= mapWidth) x -= mapWidth;
        for(int bj = 0; bj < bufferTilesHigh; bj++) {
            // At the ring's start row, y drops back to tileOffsetY; rows above it hold the rows
            // that follow the bottom of the view.
            if(bj == bufferOffsetY) {
                y -= bufferTilesHigh;
                if(y < 0) y += mapHeight;
            }
            int bi = 0;
            int bi_max = bufferOffsetX;
            for(int pass = 0; pass < 2; ++pass) {
                // first pass fills the buffer columns before the wrap offset, second pass the rest
                while(bi < bi_max) {
                    int tileX = x;
                    // Java bytes are signed, so the value is shifted into 0-255 below.
                    int c = tileIndices[x + y * mapWidth];
                    x++;
                    if(x >= mapWidth) x -= mapWidth;
                    if(c < 0) c += 256;
                    // the 4096 bit marks mirrored tiles (map columns from 24 on)
                    if(tileX >= 24) {
                        c |= 4096;
                    }
                    // When the cell already shows this value it is skipped, which saves a redraw
                    // on every call.
                    if(tileCache[mi++] == c) {
                        bi++;
                        continue;
                    }
                    tileCache[mi - 1] = c;
                    int col = c & 0xFF;
                    if(tileX >= 24) {
                        bufferGraphics.
                            setClip(bi * 8, bj * 8, 8, 8);
                        // 8192 draws the tile flipped horizontally
                        DirectUtils.getDirectGraphics(bufferGraphics)
                            .drawImage(tileSheet,
                                       (bi << 3)
                                       + ((col % sheetColumns) << 3)
                                       - 192,
                                       (bj << 3) - ((col / sheetColumns) << 3),
                                       Graphics.LEFT | Graphics.TOP,
                                       8192);
                    }
                    else {
                        bufferGraphics.
                            setClip(bi * 8, bj * 8, 8, 8);
                        // The clip confines drawing to the cell, and the sheet is shifted so the
                        // chosen tile lands in it; with 10 sheet columns, tile 13 sits at (24, 8)
                        // in the sheet, so the sheet is drawn at (bi*8 - 24, bj*8 - 8).
                        bufferGraphics.drawImage(tileSheet,
                                                 (bi << 3) - ((col % sheetColumns) << 3),
                                                 (bj << 3) - ((col / sheetColumns) << 3),
                                                 Graphics.LEFT | Graphics.TOP);
                    }
                    bi++;
                }
                if(pass == 0) {
                    // Moves x back by one buffer width, to the tile that belongs at bufferOffsetX.
                    x -= bufferTilesWide;
                    if(x < 0) x += mapWidth;
                    bi_max = bufferTilesWide;
                }
                else {
                    // After the second pass x is back at its starting column, ready for the next
                    // row.
                    y++;
                    if(y >= mapHeight) y -= mapHeight;
                }
            }
        }
    }

    public void paintToImage(Image i) {
        paint(i.getGraphics());
    }

    public void paint(Graphics g) {
        // The sub-tile pixel offset within the first visible tile.
        int scrolledX = scrollX % 8;
        int scrolledY = scrollY % 8;
        // Pixels from the view's left edge to the buffer's right edge; with 23 columns,
        // bufferOffsetX 20 and scrollX % 8 = 3, this is 24 - 3 = 21, leaving 155 of a 176-pixel
        // view for the wrapped part.
        int rightWidth = (bufferTilesWide - bufferOffsetX) * 8 - scrolledX;
        int rightHeight = (bufferTilesHigh - bufferOffsetY) * 8 - scrolledY;
        int leftWidth = viewWidth - rightWidth;
        int leftHeight = viewHeight - rightHeight;
        int destX = -(bufferOffsetX * 8) - scrolledX;
        int destY = -(bufferOffsetY * 8) - scrolledY;
        if(bufferOffsetY == 0) {
            if(bufferOffsetX == 0) {
                // there's no wrap
                g.setClip(0, 0, viewWidth, viewHeight);
                g.drawImage(buffer, destX, destY, Graphics.LEFT | Graphics.TOP);
            }
            else {
                // wraps on the right
                g.setClip(0, 0, rightWidth, viewHeight);
                g.drawImage(buffer, destX, destY, Graphics.LEFT | Graphics.TOP);
                g.setClip(rightWidth, 0, leftWidth, viewHeight);
                // The wrapped part starts at buffer x 0, so it is drawn with the buffer's left
                // edge at rightWidth.
                g.drawImage(buffer, rightWidth, destY, Graphics.LEFT | Graphics.TOP);
            }
        }
        else {
            if(bufferOffsetX == 0) {
                // wraps around the bottom
                g.setClip(0, 0, viewWidth, rightHeight);
                g.drawImage(buffer, destX, destY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, rightHeight, viewWidth, leftHeight);
                g.drawImage(buffer, destX, rightHeight, Graphics.LEFT | Graphics.TOP);
            }
            else {
                // wraps in both dimensions
                g.setClip(0, 0, rightWidth, rightHeight);
                g.drawImage(buffer, destX, destY, Graphics.LEFT | Graphics.TOP);
                g.setClip(rightWidth, 0, leftWidth, rightHeight);
                g.drawImage(buffer, rightWidth, destY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, rightHeight, rightWidth, leftHeight);
                g.drawImage(buffer, destX, rightHeight, Graphics.LEFT | Graphics.TOP);
                g.setClip(rightWidth, rightHeight, leftWidth, leftHeight);
                g.drawImage(buffer, rightWidth, rightHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * After this call, createBuffer and setMap must run again before any other method is used.
     */
    public void release() {
        tileIndices = null;
        tileCache = null;
        tileSheet = null;
        bufferGraphics = null;
        buffer = null;
    }

    public void drawSprite(Image s, int sx, int sy, int sw, int sh,
                              Graphics g, int dx, int dy) {
        // paint leaves a partial clip set, so the clip is reset to the full view before narrowing
        // it to the sprite.
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(dx - scrollX, dy - scrollY, sw, sh);
        // Shifts the source image so that its (sx, sy) corner lands at the sprite's screen
        // position, where the clip keeps only an sw by sh area.
        g.drawImage(s, dx - sx - scrollX, dy - sy - scrollY,
                    Graphics.TOP | Graphics.LEFT);
    }
}
