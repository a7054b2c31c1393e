import javax.microedition.lcdui.Image;

/**
 * A bitmap font: a glyph page and a frame table with an (x, y, width, height) record of
 * bytesPerValue-byte values per glyph.
 */
public final class Animation {
    public byte[][] frameData;
    public int frame;
    public int frameOffset;
    public int frameBase;
    public int bytesPerValue;
    private final byte[] frameTable;
    private final Image[] pages;
    private Image page;

    public Animation(int pageCount, byte[] frameTable, Object unused) {
        this.frameTable = frameTable;
        frameData = new byte[pageCount][];
        pages = new Image[pageCount];
    }

    public void setFrames(int index, Image sheet) {
        pages[index] = sheet;
    }

    public void select(int index) {
        page = pages[index];
        frameBase = 0;
        bytesPerValue = 1;
    }

    public int frameWidth(int index, int f) {
        return frameTable[(f << 2) + 2] & 255;
    }

    public int frameHeight(int index, int f) {
        return frameTable[(f << 2) + 3] & 255;
    }

    // Draws the frame at frameOffset with its top-left at (x, y), inside the caller's clip.
    public void draw(int x, int y, int transform, boolean mirror) {
        int o = frameOffset;
        GameCanvas.graphics.drawRegion(page, frameTable[o] & 255, frameTable[o + 1] & 255, frameTable[o + 2] & 255,
                frameTable[o + 3] & 255, mirror ? 2 : transform, x, y, 20);
    }
}
