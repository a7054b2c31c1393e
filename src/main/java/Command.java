/** A squad player. */
public final class Command {
    public static byte[] buffer;
    public static int[] teamCounters;
    public byte[] ids = new byte[6];
    public String label;
    public int mask;
    public int flag;
    public int level;
    public int baseOffset;
    public byte state;
    public boolean selected;
    public Command partner;
    public int swapState;
    public int side;
    public int number;
    public int code;
    public int listIndex;
    public int slotIndex;
    public int primaryRole;
    public int secondaryRole;

    public Command(int code) {
        this.code = code;
    }
}
