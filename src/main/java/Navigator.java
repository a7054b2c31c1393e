import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game and plays its sounds. */
public final class Navigator extends MIDlet {
    public static Navigator instance;

    public static void initialize() { }
    public static void play(int id) { }
    public static void play(int id, boolean flag) { }
    public static void stop() { }

    protected void startApp() { }
    protected void pauseApp() { }
    protected void destroyApp(boolean unconditional) { }
}
