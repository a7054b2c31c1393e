/*
 * Builds and draws a scrolling background for a 99-column by 43-row tile map (4257 cells). The
 * constructor loads 16x16 tile images, a tile index and transform for each cell, and block images
 * picked by settingValues[14], then creates a 240x160 off-screen buffer used as a ring. renderView
 * turns GameState.scrollX/scrollY into a tile window, redraws only newly exposed tiles into the
 * buffer through drawTileRange, and copies the buffer to GameCanvas.graphics in up to four wrapped
 * pieces. clampViewport keeps the scroll inside the range whose windows stay within the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    public static final byte[] spareBuffer;
    private static final int[] blockOffsets;
    /**
     * Background pattern of 4x4 entries, indexed by (row mod 4) * 4 + (col mod 4); it is used only
     * when variantKind is 0.
     */
    private static final byte[] subTileIndex;
    private static final byte[] subTileTransforms;
    /**
     * Maps settingValues[14] (0 to 4) to variantKind 0, 1 or 2.
     */
    private static final byte[] tileVariant;
    private static Image[] tileImages;
    /**
     * One byte per map cell, row-major with a stride of 99; an index of 255 means the cell has no
     * overlay tile.
     */
    private static byte[] tileIndices;
    private static byte[] tileTransforms;
    private static Image[] blockImages;
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * Window bounds of the buffer's contents, with exclusive ends. Starting at all zero makes
     * renderView's overlap test fail, so the first call redraws everything.
     */
    private static int cachedCol0;
    private static int cachedCol1;
    private static int cachedRow0;
    private static int cachedRow1;
    
    static {
        spareBuffer = new byte[18];
        // Variant k passes entries k and k+3 to loadBlockImages.
        blockOffsets = new int[] { 36233, 37021, 37772, 788, 751, 827 };
        subTileIndex = new byte[] { 0, 1, 0, 1, 1, 2, 1, 3, 0, 1, 0, 1, 1, 3, 1, 2 };
        subTileTransforms = new byte[] { 0, 0, 2, 1, 6, 0, 5, 0, 1, 1, 3, 0, 5, 0, 6, 0 };
        tileVariant = new byte[] { 1, 0, 2, 0, 1 };
    }
    
    public TileMap() {
        GameCanvas.openResource("/w");
        final Image sheet;
        // Only the leftmost 16 pixels of each 16-pixel row are cut, so tile index n comes from
        // sheet y = 16n.
        final int rowCount = (sheet = GameCanvas.loadImage(0, 5290)).getHeight() / 16;
        TileMap.tileImages = new Image[rowCount];
        for (int row = 0; row < rowCount; ++row) {
            TileMap.tileImages[row] = Image.createImage(sheet, 0, row << 4, 16, 16, 0);
        }
        TileMap.tileIndices = GameCanvas.readBytes(5290, 4257);
        TileMap.tileTransforms = GameCanvas.readBytes(9547, 4257);
        final byte variantKind = TileMap.tileVariant[GameCanvas.settingValues[14]];
        TileMap.blockImages = GameState.loadBlockImages(TileMap.blockOffsets[variantKind], TileMap.blockOffsets[variantKind + 3]);
        GameCanvas.releaseBuffers();
        // 240x160 holds 15 by 10 tiles, which is the largest window renderView computes.
        TileMap.mapGraphics = (TileMap.mapImage = Image.createImage(240, 160)).getGraphics();
        TileMap.cachedCol0 = 0;
        TileMap.cachedRow0 = 0;
        TileMap.cachedCol1 = 0;
        TileMap.cachedRow1 = 0;
    }
    
    /**
     * renderView and drawTileRange dereference these fields, so the constructor must run again
     * before drawing. Passing false keeps the tile sheet.
     */
    public static final void releaseImages(final boolean includeTiles) {
        TileMap.tileIndices = null;
        TileMap.tileTransforms = null;
        if (includeTiles) {
            TileMap.tileImages = null;
        }
        TileMap.blockImages = null;
        TileMap.mapImage = null;
        TileMap.mapGraphics = null;
    }
    
    /**
     * At 792 and 378 the window starts at column 0 and row 0. At -572 it spans columns 85 to 99,
     * and at -174 rows 34 to 43, which are the map's far edges.
     */
    public static final void clampViewport() {
        if (GameState.scrollX > 792) {
            GameState.scrollX = 792;
        }
        else if (GameState.scrollX < -572) {
            GameState.scrollX = -572;
        }
        if (GameState.scrollY > 378) {
            GameState.scrollY = 378;
        }
        else if (GameState.scrollY < -174) {
            GameState.scrollY = -174;
        }
    }
    
    // Draws the given tile range into the 240x160 off-screen buffer, which wraps around like a ring.
    // The map is 99 tiles wide.
    private static final void drawTileRange(final int firstCol, final int firstRow, final int lastCol, final int lastRow) {
        if (firstCol == lastCol || firstRow == lastRow) {
            return;
        }
        final int startCol = firstCol;
        final int startRow = firstRow;
        // For non-negative values, (16 * lastCol + 15) / 16 equals lastCol, so colCount = lastCol
        // - firstCol and lastCol is exclusive.
        final int colCount = ((lastCol << 4) + 15) / 16 - startCol;
        int rowsLeft = ((lastRow << 4) + 15) / 16 - startRow;
        // Pattern position comes from the map coordinate mod 4, so a cell gets the same block each
        // time it is redrawn.
        int patternRow = firstRow % 4;
        int patternBase = patternRow << 2;
        final int patternCol0 = firstCol % 4;
        final byte variantKind = tileVariant[GameCanvas.settingValues[14]];
        // Each cell always lands at (16c mod 240, 16r mod 160), so new strips line up with cached
        // ones. For example, column 17 goes to x 32.
        final int startX = (startCol << 4) % 240;
        int y = (startRow << 4) % 160;
        int cell = startCol + startRow * 99;
        while (rowsLeft-- > 0) {
            int x = startX;
            int patternCol = patternCol0;
            int colsLeft = colCount;
            while (colsLeft-- > 0) {
                if (variantKind == 0 && TileMap.subTileTransforms[patternBase + patternCol] != 0) {
                    // The subTileTransforms entry is passed as the drawRegion transform.
                    TileMap.mapGraphics.drawRegion(TileMap.blockImages[TileMap.subTileIndex[patternBase + patternCol]], 0, 0, 16, 16, TileMap.subTileTransforms[patternBase + patternCol], x, y, 20);
                }
                else {
                    int block;
                    if (variantKind == 0) {
                        block = TileMap.subTileIndex[patternBase + patternCol];
                    }
                    else {
                        // For non-zero variants, the block depends only on the pattern row and is
                        // drawn without a transform.
                        block = patternRow;
                    }
                    TileMap.mapGraphics.drawImage(TileMap.blockImages[block], x, y, 20);
                }
                // The mask turns the signed byte into 0 to 255.
                final int tile = TileMap.tileIndices[cell] & 0xFF;
                if (255 != tile) {
                    TileMap.mapGraphics.drawRegion(TileMap.tileImages[tile], 0, 0, 16, 16, TileMap.tileTransforms[cell], x, y, 20);
                }
                ++cell;
                x += 16;
                if (x >= 240) {
                    x -= 240;
                }
                if (++patternCol >= 4) {
                    patternCol = 0;
                }
            }
            // Skips the rest of the map row to reach the next row's firstCol.
            cell += 99 - colCount;
            y += 16;
            if (y >= 160) {
                y -= 160;
            }
            ++patternRow;
            patternBase += 4;
            if (patternRow >= 4) {
                patternRow = 0;
                patternBase = 0;
            }
        }
    }
    
    public static final void renderView() {
        // Example: at scrollX 700, col0 = 92/16 = 5 and col2 = 327/16 = 20, which gives 15
        // columns.
        final int col0 = (792 - GameState.scrollX) / 16;
        final int row0 = (378 - GameState.scrollY) / 16;
        final int col2 = (1027 - GameState.scrollX) / 16;
        final int row2 = (529 - GameState.scrollY) / 16;
        updateCache: {
            if (col0 == TileMap.cachedCol0 && row0 == TileMap.cachedRow0 && col2 == TileMap.cachedCol1 && row2 == TileMap.cachedRow1) {
                break updateCache;
            }
            drawMissing: {
                // When the new view overlaps the cached one, only the uncovered strips are redrawn.
                if (col0 < TileMap.cachedCol1 && col2 > TileMap.cachedCol0 && row0 < TileMap.cachedRow1 && row2 > TileMap.cachedRow0) {
                    // The first strip covers rows the cache lacks at the top or bottom, across the
                    // full width. The second covers the remaining rows at the left or right edge.
                    // When scrolling right by one column, the first call is empty and the second
                    // draws from cachedCol1 to col2.
                    int stripRow0;
                    int stripRow1;
                    if (row0 < TileMap.cachedRow0) {
                        drawTileRange(col0, row0, col2, TileMap.cachedRow0);
                        stripRow0 = TileMap.cachedRow0;
                        stripRow1 = row2;
                    }
                    else {
                        drawTileRange(col0, TileMap.cachedRow1, col2, row2);
                        stripRow0 = row0;
                        stripRow1 = TileMap.cachedRow1;
                    }
                    if (col0 < TileMap.cachedCol0) {
                        drawTileRange(col0, stripRow0, TileMap.cachedCol0, stripRow1);
                        break drawMissing;
                    }
                    drawTileRange(TileMap.cachedCol1, stripRow0, col2, stripRow1);
                    break drawMissing;
                }
                drawTileRange(col0, row0, col2, row2);
            }
            TileMap.cachedCol0 = col0;
            TileMap.cachedCol1 = col2;
            TileMap.cachedRow0 = row0;
            TileMap.cachedRow1 = row2;
        }
        // offsetX is the screen x where buffer x 0 lands. For scrollX 700, -92 % 240 = -92, plus
        // 240 gives 148, so buffer x 92 maps to screen x 0.
        int offsetX = (GameState.scrollX - 792) % 240;
        if (offsetX < 0) {
            offsetX += 240;
        }
        int offsetY = (GameState.scrollY - 378) % 160;
        if (offsetY < 0) {
            offsetY += 160;
        }
        // The visible area runs from screen x 0 to 220 and y 20 to 156; leftWidth and topHeight
        // are the buffer parts placed right of and below the wrap point.
        final int leftWidth = 220 - offsetX;
        final int topHeight = 136 - offsetY;
        final int srcX = 240 - offsetX;
        final int srcY = 160 - offsetY;
        final int destY = offsetY + 20;
        final int destX = offsetX;
        // Copy the wrapped buffer to the screen in up to four quadrants.
        if (topHeight >= 0) {
            if (leftWidth >= 0) {
                // Anchors 20, 24, 36 and 40 are top-left, top-right, bottom-left and bottom-right,
                // all at (destX, destY), so the four pieces meet at the wrap point.
                GameCanvas.graphics.drawRegion(TileMap.mapImage, 0, 0, leftWidth, topHeight, 0, destX, destY, 20);
            }
            GameCanvas.graphics.drawRegion(TileMap.mapImage, srcX, 0, destX, topHeight, 0, destX, destY, 24);
        }
        if (leftWidth >= 0) {
            GameCanvas.graphics.drawRegion(TileMap.mapImage, 0, srcY, leftWidth, offsetY, 0, destX, destY, 36);
        }
        GameCanvas.graphics.drawRegion(TileMap.mapImage, srcX, srcY, destX, offsetY, 0, destX, destY, 40);
    }
}
