import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode, as the README does, and presses its keys. */
final class Driver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;

    // Starts the MIDlet. With a home folder (game.home) the record stores are files there and
    // outlive the run; otherwise they are in memory.
    static GameCanvas start() throws Exception {
        return start("src/main/jad/football.jad");
    }

    static GameCanvas start(String jad) throws Exception {
        String home = System.getProperty("game.home");
        if (home != null) {
            System.setProperty("user.home", home);
        }
        Headless.main(new String[] {"--rms", home == null ? "memory" : "file", "--resizableDevice", "220", "176",
                "--appclassloader", "system", "Navigator", "--propertiesjad", jad});
        long end = System.currentTimeMillis() + 10000;
        while (Navigator.instance == null || !(Display.getDisplay(Navigator.instance).getCurrent() instanceof GameCanvas)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return canvas = (GameCanvas) Display.getDisplay(Navigator.instance).getCurrent();
    }

    // The game's statics live as long as the JVM, so each run of it gets a JVM of its own. In the
    // test JVM this runs the calling test method again in a new JVM and returns true; in that JVM
    // it returns false and the test goes on.
    static boolean fork() throws Exception {
        if (System.getProperty("game.test") != null) {
            return false;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        session(null, caller.getClassName(), caller.getMethodName());
        return true;
    }

    // Runs one method of a test class in a JVM of its own, with its record stores in home (or in
    // memory when home is null), and fails when it fails.
    static void session(String home, String test, String method) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dgame.test=1",
                "-Dgame.home=" + (home == null ? "" : home), "-cp", System.getProperty("java.class.path"), "Driver", test,
                method).inheritIO().start();
        if (!p.waitFor(300, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(method + " did not end");
        }
        if (p.exitValue() != 0) {
            throw new AssertionError(method + " failed");
        }
    }

    static String home() throws Exception {
        return Files.createTempDirectory("game").toString();
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("game.home").length() == 0) {
            System.clearProperty("game.home");
        }
        // The emulator logs what the game throws while it paints and goes on: such a run fails too.
        final PrintStream err = System.err;
        final StringBuffer log = new StringBuffer();
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                log.append((char) b);
            }
        }, true));
        int status = 0;
        try {
            Class<?> c = Class.forName(args[0]);
            Method m = c.getDeclaredMethod(args[1]);
            m.setAccessible(true);
            m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            status = 1;
        }
        if (log.indexOf("Exception") >= 0 || log.indexOf("Error") >= 0) {
            err.println("the game threw");
            status = 1;
        }
        System.exit(status);
    }

    // A private static field of the game, read as the screens see it.
    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // The first start: language, controls and sound questions, disclaimer, title.
    static void toMainMenu() throws Exception {
        await(0, 10000);
        press(FIRE);
        await(2, 3000);
        press(FIRE);
        await(1, 3000);
        press(FIRE);
        await(4, 3000);
        await(3, 6000);
        press(FIRE);
        await(5, 3000);
    }

    // Fire until the kick-off has been taken and the clock runs.
    static void kickOff() throws Exception {
        for (int i = 0; i < 40 && GameState.resultCode == 0; i++) {
            press(FIRE);
        }
        if (GameState.resultCode == 0) {
            throw new AssertionError("no kick-off");
        }
    }

    // Holds a key for a few frames, then lets it go. A key let go before the game draws its next
    // frame is never seen, so on a busy machine each half lasts at least two frames.
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        frames();
        canvas.keyReleased(key);
        frames();
    }

    private static void frames() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        int frame = GameCanvas.tickCount + 2;
        Thread.sleep(150);
        while (GameCanvas.tickCount < frame && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static void press(int key, int times) throws InterruptedException {
        while (times-- > 0) {
            press(key);
        }
    }

    // Waits until the current state is the given one, or fails after the timeout.
    static void await(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.currentState + " instead of " + state);
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }
}
