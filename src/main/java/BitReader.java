import java.util.Random;

/** The shared random source and two small integer helpers. */
public final class BitReader {
    private static final Random random = new Random();

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }

    // A uniform value in 0..n-1.
    public static int nextInt(int n) {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    public static int magnitude(int v) {
        return v < 0 ? -v : v;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }
}
