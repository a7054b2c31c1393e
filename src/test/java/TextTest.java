/*
 * Checks `stringWidth` and `textHeight` against glyph sizes read straight from the font resource,
 * then draws a string onto a black image and checks that its lit pixels span exactly the measured
 * box.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TextTest {
    @Test
    public void drawTextLaysGlyphsOutAsWideAndHighAsMeasured() throws Exception {
        if (Driver.fork()) {
            return;
        }
        Driver.start();
        Driver.toMainMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        // The small font's glyph order and its (x, y, w, h) records, as the boot reads them.
        byte[] font = new byte[1282];
        DataInputStream in = new DataInputStream(TextTest.class.getResourceAsStream("/0"));
        in.readFully(font);
        // Width starts at 1 and each glyph adds its width minus 1, while a space adds 3; for "Ab
        // 1" that is 1 + (wA − 1) + (wb − 1) + 3 + (w1 − 1).
        int width = 1;
        for (char c : "Ab 1".toCharArray()) {
            int glyph = c == ' ' ? -1 : new String(font, 647, 127, "ISO-8859-1").indexOf(c);
            width += glyph < 0 ? 4 - 1 : (font[774 + glyph * 4 + 2] & 255) - 1;
        }
        // The line height is the height byte of the first glyph record.
        int height = font[774 + 3] & 255;
        assertEquals(width, GameCanvas.stringWidth("Ab 1"));
        // The '|' character splits lines: three lines of height plus a 4-pixel gap, without the
        // last gap.
        assertEquals(3 * (height + 4) - 4, GameCanvas.textHeight("a|b|c"));

        Image image = Image.createImage(220, 176);
        // Pointing the static `GameCanvas.graphics` at this image makes `drawText` render into it.
        GameCanvas.graphics = image.getGraphics();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 220, 176);
        GameCanvas.drawText("Ab 1", 110, 88, 3);
        int[] rgb = new int[220 * 176];
        image.getRGB(rgb, 0, 220, 0, 0, 220, 176);
        int left = 220, right = -1, top = 176, bottom = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                left = Math.min(left, i % 220);
                right = Math.max(right, i % 220);
                top = Math.min(top, i / 220);
                bottom = Math.max(bottom, i / 220);
            }
        }
        assertEquals(width, right - left + 1);
        assertEquals(height, bottom - top + 1);
        // With anchor 3, the text's left edge sits half its width left of x = 110.
        assertEquals(110 - (width >> 1), left);
    }
}
