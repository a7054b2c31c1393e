import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode, as the README does, and presses its keys. */
final class Driver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--resizableDevice", "220", "176", "--appclassloader", "system", "Navigator",
                    "--propertiesjad", "src/main/jad/football.jad"});
            long end = System.currentTimeMillis() + 10000;
            while (Navigator.instance == null || !(Display.getDisplay(Navigator.instance).getCurrent() instanceof GameCanvas)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the MIDlet did not start");
                }
                Thread.sleep(20);
            }
            canvas = (GameCanvas) Display.getDisplay(Navigator.instance).getCurrent();
        }
        return canvas;
    }

    // Holds a key for a few frames, then lets it go.
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static void press(int key, int times) throws InterruptedException {
        while (times-- > 0) {
            press(key);
        }
    }

    // Waits until the current state is the given one, or fails after the timeout.
    static void await(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.screenHeight != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.screenHeight + " instead of " + state);
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }
}
