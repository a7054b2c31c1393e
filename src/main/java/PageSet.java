/**
 * One of the 22 players on the pitch: entry i is formation slot i % 11 (0 = keeper) of team
 * i / 11. Positions are map pixels times 16; hu/hv is the formation spot, hu along the team's
 * attacking direction (-720 own goal line .. 720) and hv across the pitch.
 */
public final class PageSet {
    // A 4-4-2 used until a formation has been copied.
    private static final short[] HOME = {-690, 0, -450, -190, -450, -64, -450, 64, -450, 190,
            -120, -190, -120, -64, -120, 64, -120, 190, 250, -60, 250, 60};

    int x, y, tx, ty, hu, hv, dir, run, anim, act, af, wait, hold, team, slot;
    boolean on;
    Command cmd;

    public static void init() {
        GameState.entries = new PageSet[22];
        for (int i = 0; i < 22; i++) {
            GameState.entries[i] = new PageSet();
        }
        if (Command.teamCounters == null) {
            Command.teamCounters = new int[5];
        }
    }

    public void load(int i) {
        team = i / 11;
        slot = i % 11;
        hu = HOME[slot << 1];
        hv = HOME[(slot << 1) + 1];
        dir = team << 2;
        on = false;
        cmd = null;
        act = af = wait = hold = run = anim = 0;
    }
}
