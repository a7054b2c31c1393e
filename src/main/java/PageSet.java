/**
 * One of the 22 players on the pitch: entry i is formation slot i % 11 (0 = keeper) of team
 * i / 11. Positions are map pixels times 16; homeAlong/homeAcross is the formation spot, homeAlong
 * along the team's attacking direction (-720 own goal line .. 720) and homeAcross across the pitch.
 */
public final class PageSet {
    // A 4-4-2 used until a formation has been copied.
    private static final short[] HOME = {-690, 0, -450, -190, -450, -64, -450, 64, -450, 190,
            -120, -190, -120, -64, -120, 64, -120, 190, 250, -60, 250, 60};

    int x, y, tx, ty, homeAlong, homeAcross, dir, run, anim, actionTimer, actionFrame, cooldown, hold, team, slot;
    boolean onPitch;
    Command squadPlayer;

    public static void init() {
        GameState.pitchPlayers = new PageSet[22];
        for (int i = 0; i < 22; i++) {
            GameState.pitchPlayers[i] = new PageSet();
        }
        if (Command.teamCounters == null) {
            Command.teamCounters = new int[5];
        }
    }

    public void load(int i) {
        team = i / 11;
        slot = i % 11;
        homeAlong = HOME[slot << 1];
        homeAcross = HOME[(slot << 1) + 1];
        dir = team << 2;
        onPitch = false;
        squadPlayer = null;
        actionTimer = actionFrame = cooldown = hold = run = anim = 0;
    }
}
