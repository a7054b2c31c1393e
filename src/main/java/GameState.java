import javax.microedition.lcdui.Image;

/** The match engine: loads the match, plays it with the keys and draws it. */
public final class GameState {
    public static int scrollX;
    public static int scrollY;
    public static Image[][] fieldImages;
    public static Image[][] markerImages;
    public static Image[][] teamImages;
    public static byte[] fieldData;
    public static byte[] markerData;
    public static byte[][] teamImageData;
    public static int[] teamColors;
    public static Image overlayImage;
    public static PageSet[] entries;
    public static int[] scores;
    public static int mode;
    public static int matchFlags;
    public static int[] statistics;
    public static Command[] eventPlayers;
    public static byte[] eventData;
    public static int[] eventCounts;
    public static int clock;
    public static int elapsed;
    public static int period;
    public static int ticks;
    public static Object currentMatch;
    public static Object pendingTarget;
    public static int pendingCount;
    public static Object cachedState;
    public static Object cachedData;
    public static Command selectedUnit;
    public static int activeTeam;
    public static int selectedSlot;
    public static Command[] lineup;
    public static boolean lineupChanged;
    public static byte[] lineupSlots;
    public static int phase;
    public static int[] counters;
    public static boolean ended;
    public static boolean interrupted;
    public static boolean autoMode;
    public static boolean paused;
    public static int resultCode;
    public static int resultType;
    public static int resultFlags;
    public static int stageIndex;
    public static int lastStageIndex;
    public static int stageMarker;
    public static int highlightColor;
    public static int pitchType;
    public static int initialBallAngle;
    public static int initialBallZ;
    public static int initialBallTimer;
    public static int round;
    public static int roundCount;
    public static int[][] roundConditions;
    public static int distance;
    public static int angle;
    public static int[] results;
    public static int bestTime;
    public static int distanceScore;
    public static int angleScore;
    public static int timeScore;
    public static int baseScore;
    public static int position;
    public static int positionScore;
    public static int conditionScore;
    public static int difficultyScore;
    public static int totalScore;
    public static int progressStage;
    public static int progressStep;
    public static int progressTime;

    public static byte[] readBytes(int pos, int n) { return null; }
    public static Image readTable(int pos, int n) { return null; }
    public static Image[] loadImageSet(int pos, int n) { return null; }
    public static Image[] loadBlockImages(int pos, int n) { return null; }
    public static Image[] cutFrames(int dst, int src, int len, int k) { return null; }
    public static void loadPitch() { }
    public static void loadPlayers() { }
    public static void resetMatch(boolean b) { }
    public static void loadBall() { }
    public static void loadGoals() { }
    public static void loadCrowd() { }
    public static void loadSprites() { }
    public static void loadShadows() { }
    public static void loadEffects() { }
    public static void loadFonts() { }
    public static void loadIcons() { }
    public static void initCamera() { }
    public static void initPlayers() { }
    public static void initTeams() { }
    public static void initBall() { }
    public static void initKickOff(int team) { }
    public static void initHud() { }
    public static void update() { }
    public static void render() { }
    public static void drawScene() { }
    public static void drawFrame(int x, int y, int f) { }
    public static void drawIcon(int x, int y) { }
    public static void reset() { }
    public static void stop() { }
    public static void setActive(boolean b) { }
    public static void save() { }
    public static void finishRound() { }
    public static void nextStage() { }
    public static void endGame() { }
    public static void finish() { }
    public static String resultText() { return ""; }
    public static String formatTime(int t) { return ""; }
    public static void assignUnit(int team, Command p, byte code) { }
    public static void applyExchange(Command c) { }
    public static void applySubstitution(Command c) { }
    public static void applyRotation(Command c) { }
    public static void refresh(boolean b) { }
    public static void setSubstitute(Command c) { }
}
