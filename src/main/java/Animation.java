import javax.microedition.lcdui.Image;

/** A bitmap font: one glyph page and a 4-value (x, y, w, h) record per glyph. */
public final class Animation {
    public byte[][] frameData;
    public int frame;
    public int frameOffset;
    public int frameBase;
    public int frameStride;

    public Animation(int pages, byte[] frameTable, Object unused) {
        frameData = new byte[pages][];
    }

    public void setFrames(int page, Image sheet) { }
    public void select(int page) { }
    public int frameWidth(int page, int frame) { return 0; }
    public int frameHeight(int page, int frame) { return 0; }
    public void draw(int x, int y, int t, boolean flip) { }
}
