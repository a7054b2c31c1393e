import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the one GameCanvas, runs its frames, and plays the sounds of the "/0" block.
 */
public final class Navigator extends MIDlet implements Runnable {
    public static Navigator instance;
    private static GameCanvas canvas;
    private static Thread thread;
    // The sound part of the "/0" block: a count byte, then a BE16 offset and length per sound.
    private static byte[] sounds;
    private static Player player;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
        thread = null;
        stop();
    }

    protected void destroyApp(boolean unconditional) {
        thread = null;
        stop();
    }

    public void run() {
        Thread current = Thread.currentThread();
        while (thread == current) {
            canvas.run();
        }
    }

    // Loads the "/0" block from the open stream; the title picture follows the sounds at 23864.
    public static void initialize() {
        GameCanvas.loadBlock(4221, 50242);
        sounds = new byte[23864];
        System.arraycopy(GameCanvas.dataBlock, 0, sounds, 0, 23864);
    }

    public static void play(int id) {
        play(id, false);
    }

    // Plays sound id, over and over when loop is set, while sound is on.
    public static void play(int id, boolean loop) {
        if (GameCanvas.settingValues[6] != 1 || sounds == null || id >= sounds[0]) {
            return;
        }
        stop();
        int entry = 1 + (id << 2);
        int offset = (sounds[entry] & 255) << 8 | sounds[entry + 1] & 255;
        int length = (sounds[entry + 2] & 255) << 8 | sounds[entry + 3] & 255;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds, offset, length), "audio/x-wav");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
