/** A squad player. */
public final class Command {
    public static byte[] buffer;
    public static int[] teamCounters;
    /**
     * Skill values by index as the match code reads them: 0 running speed, 1 shooting, 2 passing
     * accuracy, 3 tackling, 4 keeping the ball in a tackle (halved there), 5 goalkeeping.
     */
    public byte[] skills = new byte[6];
    public String playerName;
    public int positionMask;
    public int extraPositions;
    public int level;
    public int baseOffset;
    /**
     * Bit 8 marks a booking and bit 16 a sending off; GameState.initPlayers keeps only the low
     * three bits between matches.
     */
    public byte cardState;
    public boolean unavailable;
    public Command partner;
    public int swapState;
    public int side;
    public int playersIndex;
    public int code;
    public int listIndex;
    public int slotIndex;
    public int primaryRole;
    public int secondaryRole;

    public Command(int code) {
        this.code = code;
    }
}
