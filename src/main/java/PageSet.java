/** One of the 22 entries the match loads from "/v" at loading step 15. */
public final class PageSet {
    public static void init() { }

    public void load(int i) { }
}
